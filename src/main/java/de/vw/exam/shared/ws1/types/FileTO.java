/*
 * Carries a file's content as a DataHandler, set at construction and returned unchanged.
 */
package de.vw.exam.shared.ws1.types;

import javax.activation.DataHandler;

public class FileTO {

	private final DataHandler fileContent;

	public FileTO(DataHandler fileContent) {
		this.fileContent = fileContent;
	}

	public DataHandler getFileContent() {
		return fileContent;
	}
}

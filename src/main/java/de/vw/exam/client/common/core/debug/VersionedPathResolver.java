package de.vw.exam.client.common.core.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Finds the code file of a model element through the version mapping that the synced code holds
 * for a ModelConfiguration: "versionmapping_&lt;configUuid&gt;.properties" in the code folder, with
 * lines "elementUuid=relative/path.py".
 */
public class VersionedPathResolver {

	private final File mappingFile;

	public VersionedPathResolver(String codePath, String configUuid) {
		// Only the file is fixed here; it is read again on every lookup, so a later sync is seen
		// without a new resolver.
		this.mappingFile = new File(codePath, "versionmapping_" + configUuid + ".properties");
	}

	/**
	 * @return the element's file relative to the code folder, or defaultPath when it has no entry
	 * @throws FileNotFoundException when the code holds no mapping for the config
	 */
	public String getVersionedPath(String elementUuid, String defaultPath) throws FileNotFoundException {
		Properties mapping = new Properties();
		try (InputStream in = new FileInputStream(mappingFile)) {
			mapping.load(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A uuid without an entry gives defaultPath, which may itself be null.
		return mapping.getProperty(elementUuid, defaultPath);
	}
}

/*
 * Names of the directories and file that code sync treats specially.
 */
package de.vw.exam.client.execution.codesync;

public interface CodeSyncConstants {
	String MODULES_DIRECTORY = "modules";
	String PRUNNER_DIRECTORY = "pRunner";
	String INIT_PY_FILE_NAME = "__init__.py";
}

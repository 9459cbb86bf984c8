/*
 * Maps a model element's UUID to the absolute path of its synced code file, using the project's
 * CODESYNCHPATH and CONFIG_UUID settings.
 */
package de.vw.exam.client.execution.codesync;

import de.vw.exam.client.common.core.debug.VersionedPathResolver;
import de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.core.resources.IProject;

public class CodeSyncUtil {
	
	private CodeSyncUtil() {
		// intentionally left blank
	}
	
	public static String getCodeFileAbsolutePath(String elementUUID, IProject project) throws FileNotFoundException {
		String codeSyncTargetPathStr = ProjectConfigurationHelper.get(project, "CODESYNCHPATH");
		final String modelConfigUUID = ProjectConfigurationHelper.get(project, "CONFIG_UUID");
		VersionedPathResolver vcHelper = new VersionedPathResolver(codeSyncTargetPathStr, modelConfigUUID);
		// The second argument is passed as null; a null result is reported as a
		// FileNotFoundException instead of building a path.
		final String relPath = vcHelper.getVersionedPath(elementUUID, null);
		if (relPath == null) {
			throw new FileNotFoundException("No Version Suffix found in VersionMapping for Element with UUID" + elementUUID);
		}
		// File resolves the relative path against the configured directory; if that directory is
		// itself relative, getAbsolutePath resolves it against the working directory.
		return new File(codeSyncTargetPathStr, relPath).getAbsolutePath();
	}

}

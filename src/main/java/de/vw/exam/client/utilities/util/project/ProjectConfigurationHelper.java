package de.vw.exam.client.utilities.util.project;

import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

/**
 * Reads the project settings file, a properties file in the project folder.
 */
public final class ProjectConfigurationHelper {

	public static final String CONFIGURATION_FILE = "project.properties";

	private ProjectConfigurationHelper() {
	}

	public static File getConfigurationFile(IProject project) {
		// getLocation is null for a project that does not exist, which makes this throw
		// NullPointerException.
		return new File(project.getLocation().toFile(), CONFIGURATION_FILE);
	}

	public static String get(IProject project, String key) {
		return readExamPropertyFromConfigurationFile(project, key);
	}

	/**
	 * @return the value, or null when the key or the file is missing
	 */
	public static String readExamPropertyFromConfigurationFile(IProject project, String key) {
		Properties properties = new Properties();
		// No caching: each call rereads the file, so edits to it show at once.
		try (InputStream in = new FileInputStream(getConfigurationFile(project))) {
			properties.load(in);
		} catch (IOException e) {
			Log.logger(ProjectConfigurationHelper.class).error("Cannot read project settings: " + e);
			return null;
		}
		return properties.getProperty(key);
	}
}

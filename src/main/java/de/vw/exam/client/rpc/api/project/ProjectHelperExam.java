/*
 * Lists the workspace projects that have a project.properties file in their folder, or only the
 * open ones among them, and reads single settings from that file. The workspace root is static and
 * must be set through setWorkspaceRoot before either list method runs; otherwise getProjects is
 * called on null and throws NullPointerException.
 */
package de.vw.exam.client.rpc.api.project;

import de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;

/**
 * The projects of the workspace that hold the project settings file.
 */
public final class ProjectHelperExam {

	private static volatile IWorkspaceRoot workspaceRoot;

	private ProjectHelperExam() {
	}

	public static void setWorkspaceRoot(IWorkspaceRoot root) {
		workspaceRoot = root;
	}

	public static IProject[] getAllEXAMProjects() {
		return Arrays.stream(workspaceRoot.getProjects())
				.filter(p -> ProjectConfigurationHelper.getConfigurationFile(p).isFile())
				.toArray(IProject[]::new);
	}

	public static IProject[] getOpenEXAMProjects() {
		return Arrays.stream(getAllEXAMProjects()).filter(IProject::isOpen).toArray(IProject[]::new);
	}

	public static String getProjectProperty(IProject project, String key) {
		return ProjectConfigurationHelper.get(project, key);
	}
}

package de.vw.exam.client.common.adapter;

import org.eclipse.core.resources.IProject;

/**
 * Opens and closes a project the way the client does, telling the project lifecycle listeners.
 */
public interface IProjectAdapter {

	void openProject(IProject project);

	void closeProject(IProject project, boolean save);
}

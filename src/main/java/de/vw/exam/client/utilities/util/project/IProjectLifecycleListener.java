package de.vw.exam.client.utilities.util.project;

import org.eclipse.core.resources.IProject;

/**
 * Told by the {@link ProjectLifecycleNotifier} when a project is created, opened, closed or deleted.
 */
public interface IProjectLifecycleListener {

	void projectCreated(IProject project);

	void projectOpened(IProject project);

	void projectClosed(IProject project);

	/**
	 * Does nothing by default, so listeners need not handle deletion.
	 */
	default void projectDeleted(IProject project) {
	}
}

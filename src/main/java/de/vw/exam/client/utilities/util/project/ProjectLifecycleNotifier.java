/*
 * Calls each registered listener in registration order when a project opens or closes, and keeps a
 * listener registered twice only once. Each fire iterates a snapshot of the copy-on-write list, so
 * an unregister during a call applies from the next fire. A listener that throws stops the loop,
 * and the listeners after it are not told.
 */
package de.vw.exam.client.utilities.util.project;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

/**
 * Tells the registered listeners of opened and closed projects. A listener may unregister while it
 * is told.
 */
public final class ProjectLifecycleNotifier {

	private static final CopyOnWriteArrayList<IProjectLifecycleListener> LISTENERS = new CopyOnWriteArrayList<>();

	private ProjectLifecycleNotifier() {
	}

	public static void register(IProjectLifecycleListener listener) {
		LISTENERS.addIfAbsent(listener);
	}

	public static void unregister(IProjectLifecycleListener listener) {
		LISTENERS.remove(listener);
	}

	public static void fireProjectOpened(IProject project) {
		for (IProjectLifecycleListener listener : LISTENERS) {
			listener.projectOpened(project);
		}
	}

	public static void fireProjectClosed(IProject project) {
		for (IProjectLifecycleListener listener : LISTENERS) {
			listener.projectClosed(project);
		}
	}
}

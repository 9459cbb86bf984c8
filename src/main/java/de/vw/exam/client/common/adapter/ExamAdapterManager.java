package de.vw.exam.client.common.adapter;

import org.eclipse.core.runtime.Adapters;

public final class ExamAdapterManager {

	private ExamAdapterManager() {
	}

	/**
	 * @return the adapter of the given type for the object, or null
	 */
	public static <T> T getAdapter(Object adaptable, Class<T> type) {
		// Adapters.adapt returns the object itself when it already is a T.
		return Adapters.adapt(adaptable, type);
	}
}

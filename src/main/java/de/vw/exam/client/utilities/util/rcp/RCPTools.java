package de.vw.exam.client.utilities.util.rcp;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class RCPTools {

	private RCPTools() {
	}

	/**
	 * @return the active shell, or null; call it on the UI thread
	 */
	public static Shell getActiveShell() {
		// Display.getDefault creates a display when none exists yet.
		return Display.getDefault().getActiveShell();
	}
}

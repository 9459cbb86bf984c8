package de.vw.exam.client.utilities.util.util;

import de.vw.exam.shared.common.util.StringUtil;

public final class Util {

	private Util() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		// A string of only spaces is not empty.
		return StringUtil.isEmpty(s);
	}
}

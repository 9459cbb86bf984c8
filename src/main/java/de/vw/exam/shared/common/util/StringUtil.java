package de.vw.exam.shared.common.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		// Whitespace counts as content: " " is not empty.
		return s == null || s.isEmpty();
	}
}

package de.vw.exam.shared.ws1.types;

/**
 * Rights a user may hold.
 */
public enum FunctionalRight {
	SYNCHRONIZE_CODE
}

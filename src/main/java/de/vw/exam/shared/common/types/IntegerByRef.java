package de.vw.exam.shared.common.types;

/**
 * A mutable int, e.g. for a result set inside a lambda.
 */
public class IntegerByRef {

	private int value;

	public IntegerByRef(int value) {
		this.value = value;
	}

	public void set(int value) {
		this.value = value;
	}

	public int toInteger() {
		return value;
	}
}

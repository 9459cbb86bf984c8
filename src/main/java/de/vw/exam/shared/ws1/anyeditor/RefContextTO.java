package de.vw.exam.shared.ws1.anyeditor;

/**
 * Wraps the object that the server loaded.
 */
public class RefContextTO {

	private final Object contextResident;

	public RefContextTO(Object contextResident) {
		this.contextResident = contextResident;
	}

	public Object getContextResident() {
		return contextResident;
	}
}

package de.vw.exam.shared.ws1.base;

/**
 * Base class of the transfer objects of model elements.
 */
public class ModelElementTO {

	private final String uuid;

	public ModelElementTO(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}

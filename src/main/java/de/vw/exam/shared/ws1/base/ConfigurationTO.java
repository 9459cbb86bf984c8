package de.vw.exam.shared.ws1.base;

/**
 * A ModelConfiguration, known by its uuid.
 */
public class ConfigurationTO {

	private final String uuid;

	public ConfigurationTO(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}

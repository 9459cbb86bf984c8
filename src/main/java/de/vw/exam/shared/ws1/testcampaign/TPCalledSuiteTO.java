package de.vw.exam.shared.ws1.testcampaign;

import de.vw.exam.shared.ws1.base.ConfigurationTO;

/**
 * A suite called by a test campaign, with its ModelConfiguration or null.
 */
public class TPCalledSuiteTO {

	private final ConfigurationTO config;

	public TPCalledSuiteTO(ConfigurationTO config) {
		this.config = config;
	}

	public ConfigurationTO getConfig() {
		return config;
	}
}

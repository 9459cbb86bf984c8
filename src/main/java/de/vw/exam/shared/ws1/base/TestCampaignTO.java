/*
 * Holds a test campaign's id, fixed at construction.
 */
package de.vw.exam.shared.ws1.base;

public class TestCampaignTO {

	private final String id;

	public TestCampaignTO(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

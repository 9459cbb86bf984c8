package de.vw.exam.shared.ws1.testcampaign;

import java.util.List;

/**
 * A test campaign with the suites it calls.
 */
public class TPTestCampaignCTO {

	private final List<TPCalledSuiteTO> calls;

	public TPTestCampaignCTO(List<TPCalledSuiteTO> calls) {
		this.calls = calls;
	}

	public List<TPCalledSuiteTO> getCalls() {
		return calls;
	}
}

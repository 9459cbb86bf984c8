package de.vw.exam.client.common.core.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Lets one code synchronization run at a time: every CodesyncRule conflicts with every other.
 */
public class CodesyncRule implements ISchedulingRule {

	@Override
	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Any two instances conflict, so jobs each given a new CodesyncRule still run one after
		// another.
		return rule instanceof CodesyncRule;
	}
}

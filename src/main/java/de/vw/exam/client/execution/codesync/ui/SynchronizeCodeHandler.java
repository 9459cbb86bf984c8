/*
 * Eclipse command handler that checks the user's code-synchronization functional right and, if
 * granted, schedules a background sync job; otherwise it returns without any message.
 */
package de.vw.exam.client.execution.codesync.ui;

import de.vw.exam.client.common.core.job.CodesyncRule;
import de.vw.exam.client.execution.codesync.SynchronizeCodeJob;
import de.vw.exam.client.utilities.util.functionalrights.FunctionalRightHelper;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SynchronizeCodeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (!FunctionalRightHelper.hasFunctionalRight(FunctionalRight.SYNCHRONIZE_CODE)) {
			return null;
		}
		SynchronizeCodeJob job = new SynchronizeCodeJob();
		// Eclipse never runs two jobs with conflicting scheduling rules at once.
		job.setRule(new CodesyncRule());
		// Scheduling is asynchronous, so the handler returns before synchronization finishes.
		job.schedule();
		return null;
	}

}

/*
 * Starts a full code synchronization job for users who hold the SYNCHRONIZE_CODE functional right,
 * and does nothing for other users.
 */
package de.vw.exam.client.execution.codesync.ui;

import de.vw.exam.client.execution.codesync.SynchronizeAllCodeJob;
import de.vw.exam.client.utilities.util.functionalrights.FunctionalRightHelper;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SynchronizeAllHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if( !FunctionalRightHelper.hasFunctionalRight(FunctionalRight.SYNCHRONIZE_CODE)) {
            return null;
        }
        SynchronizeAllCodeJob job = new SynchronizeAllCodeJob();
        // Marks the job as user-initiated, so the platform shows its progress to the user.
        job.setUser(true);

        job.schedule();
        return null;
    }
}

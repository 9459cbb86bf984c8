/*
 * Starts a code synchronization for the test campaign selected in the UI, provided the user holds
 * the SYNCHRONIZE_CODE functional right. execute reads the current selection, gets a campaign id
 * from getCampaignId and schedules a SynchronizeCampaignJob under a CodesyncRule. Without a
 * campaign id nothing is scheduled.
 */
package de.vw.exam.client.execution.codesync.ui;

import de.vw.exam.client.common.core.job.CodesyncRule;
import de.vw.exam.client.execution.codesync.SynchronizeCampaignJob;
import de.vw.exam.client.utilities.util.functionalrights.FunctionalRightHelper;
import de.vw.exam.shared.ws1.base.TestCampaignTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class SynchronizeCampaignHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        if( !FunctionalRightHelper.hasFunctionalRight(FunctionalRight.SYNCHRONIZE_CODE)) {
            return null;
        }

        // Throws an ExecutionException when the event carries no current selection.
        ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
        String campaignId = getCampaignId(sel);

        if(campaignId!=null){
            SynchronizeCampaignJob job = new SynchronizeCampaignJob(campaignId);

            job.setRule(new CodesyncRule());

            job.schedule();
        }

        return null;
    }

    private static String getCampaignId(ISelection sel){
        if (sel.isEmpty()) {
            return null;
        }
        if(sel instanceof IStructuredSelection){
            // Only the first selected element is examined; if it is not a TestCampaignTO, null is
            // returned and execute schedules nothing.
            Object obj = ((IStructuredSelection) sel).getFirstElement();
            if(obj instanceof TestCampaignTO){
                return ((TestCampaignTO) obj).getId();
            }
        }
        return null;
    }
}

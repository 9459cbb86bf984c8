/*
 * Runs an incremental code sync for all ModelConfigurations referenced by the suite calls of one
 * test campaign. run loads the campaign from the server and collects the configuration UUIDs. It
 * then hands them to a new CodeSync, maps each kind of caught failure to an ERROR status, and logs
 * the elapsed time.
 */
package de.vw.exam.client.execution.codesync;

import de.vw.exam.client.execution.codesync.internal.CodeSyncPlugin;
import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.PerformMeasureUtil;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.testcampaign.TPCalledSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job for synchronizing the code of a test campaign.
 */
public class SynchronizeCampaignJob extends SynchronizeCodeJob {

	private final String campaignId;

	/**
	 * CTor.
	 * 
	 * @param campaignId
	 *            ID (UUID) of test campaign which should be synchronized.
	 */
	public SynchronizeCampaignJob(String campaignId) {
		super("Synchronize Campaign");
		this.campaignId = campaignId;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		final long start = System.currentTimeMillis();
		PerformMeasureUtil.start("Synchronize Code");
		IStatus status;
		boolean success = false;
		try {
			// Six units: this job's step plus the five worked(1) calls CodeSync makes on a full
			// run.
			monitor.beginTask(getName(), 6);

			ExamServer server = getServerConnection(monitor);
			monitor.subTask("Collecting required ModelConfigurations...");
			List<String> configUUIDs = getConfigUUIDs(server);
			monitor.worked(1);
			CodeSync sync = new CodeSync();
			// Returns OK_STATUS whenever it returns normally, also when the warning dialog was
			// declined and nothing was written; failures arrive as exceptions.
			status = sync.doIncrementalCodeSync(server, configUUIDs, monitor);
			success = true;
		} catch (RemoteException e) {
			status = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Server communication error synchronizing code.", e);
		} catch (IOException e) {
			status = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "IO error writing code files.", e);
		} catch (CancellationException e) {
			// Must precede the RuntimeException catch, since CancellationException is a subclass;
			// cancelling gets its own message this way.
			status = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Code synchronization canceled.", e);
		} catch (RuntimeException e) {
			status = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Internal error synchronizing code.", e);
		} catch (ExamException e) {
			// The exception's own message becomes the status text.
			status = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, e.getMessage(), e);
		} finally {
			// success is set only after doIncrementalCodeSync returns, so every caught exception
			// leads to the error log text.
			if (success) {
				if (Log.tracer(this).isInfo()) {
					Log.logger(this).info("Code Synchronization successfully finished.");
				}
			} else if (Log.tracer(this).isError()) {
				Log.logger(this).error(
					"Code Synchronization finished with errors. Your local code may be corrupt. " +
					"Code sychronization must be repeated when the problem is solved.");
			}
			monitor.done();
		}
		PerformMeasureUtil.stop("Synchronize Code");

		final long end = System.currentTimeMillis();
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		// Subtracting the raw zone offset makes the default-zone formatter print the elapsed
		// milliseconds as a clock time; for example 65,250 ms gives 00:01:05.250.
		final String duration = timeFormat.format(new Date(end - start - TimeZone.getDefault().getRawOffset()));
		Log.logger(this).info("Codesync took " + duration);
		return status;
	}

	private List<String> getConfigUUIDs(ExamServer server) throws RemoteException, ExamException {
		RefContextTO ctx = server.testCampaign().load(campaignId);
		// The cast expects a test campaign as context resident; anything else throws
		// ClassCastException, which run reports as an internal error.
		TPTestCampaignCTO cto = (TPTestCampaignCTO) ctx.getContextResident();
		// Suites without a configuration are skipped; a configuration used by several suites is
		// added once per suite, so the list can hold duplicates.
		List<String> uuids = new ArrayList<>(cto.getCalls().size());
		for (TPCalledSuiteTO suite : cto.getCalls()) {
			ConfigurationTO config = suite.getConfig();
			if (config != null) {
				uuids.add(config.getUuid());
			}
		}
		return uuids;
	}
}

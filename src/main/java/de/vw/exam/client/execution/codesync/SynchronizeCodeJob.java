/*
 * Runs one incremental code synchronization as a background Eclipse job. run first gets the server
 * connection through getServerConnection and then hands it, with the showWarnings flag, to a new
 * CodeSync. Each expected failure becomes an ERROR status instead of an exception. The outcome is
 * then logged, the monitor is closed and the elapsed time is written to the log.
 */
package de.vw.exam.client.execution.codesync;

import de.vw.exam.client.execution.codesync.internal.CodeSyncPlugin;
import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.PerformMeasureUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SynchronizeCodeJob extends Job {

    /**
     * Passed unchanged to CodeSync; the constructors without this argument set it to true.
     */
    private final boolean showWarnings;

    public SynchronizeCodeJob(boolean showWarnings) {
        super("Synchronize Code");
        this.showWarnings = showWarnings;
    }

    public SynchronizeCodeJob() {
        super("Synchronize Code");
        showWarnings = true;
    }

    public SynchronizeCodeJob(String name, boolean showWarnings) {
        super(name);
        this.showWarnings = showWarnings;
    }

    public SynchronizeCodeJob(String name) {
        super(name);
        showWarnings = true;
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        long start = System.currentTimeMillis();
        
        PerformMeasureUtil.start("Synchronize Code");
        IStatus result;
        boolean success = false;
        try {
            // Six work units are reserved in total; getServerConnection reports one of them.
            monitor.beginTask(getName(), 6);
            ExamServer server = getServerConnection(monitor);
            CodeSync sync = new CodeSync(showWarnings);
            result = sync.doIncrementalCodeSync(server, monitor);
            success = true;
        } catch (RemoteException e) {
            result = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Server communication error synchronizing code.", e);
        } catch (IOException e) {
            result = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "IO error writing code files.", e);
        } catch (CancellationException e) {
            result = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Code synchronization canceled.", e);
        } catch (RuntimeException e) {
            result = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, "Internal error synchronizing code.", e);
        } catch (ExamException e) {
            result = new Status(IStatus.ERROR, CodeSyncPlugin.PLUGIN_ID, e.getMessage(), e);
        } finally {
            // success is set only after doIncrementalCodeSync returns, so every caught exception
            // leads to the error log entry.
            if (success) {
                if (Log.tracer(this).isInfo()) {
                    Log.logger(this).info("Code Synchronization successfully finished.");
                }
            } else {
                if (Log.tracer(this).isError()) {
                    Log.logger(this).error("Code Synchronization finished with errors. Your local code may be corrupt. Code sychronization must be repeated when the problem is solved.");
                }
            }
            monitor.done();
        }

        PerformMeasureUtil.stop("Synchronize Code");
        long end = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        // Subtracting the default zone's raw offset cancels the local-time shift that
        // SimpleDateFormat applies, so the clock fields show the elapsed time; 83,500 ms prints as
        // 00:01:23.500, and durations of a day or more wrap around.
        String duration = sdf.format(new Date(end - start - TimeZone.getDefault().getRawOffset()));
        Log.logger(this).info("Codesync took " + duration);
        
        return result;
    }

    /**
     * Reports one work unit on success; a missing connection is thrown unchecked, and run turns it
     * into an error status.
     */
    protected static ExamServer getServerConnection(IProgressMonitor monitor) {
        monitor.subTask("Connect to Server");
        ExamServer server = ExamServerRepo.INSTANCE.getSafe();
        if (server != null) {
            monitor.worked(1);
            return server;
        }
        throw new RuntimeException("Cannot Synchronize Code. Not Connected.");
    }

    /**
     * Membership is by type, so any CodeSyncJobFamily instance selects these jobs when joining or
     * cancelling them through the job manager.
     */
    @Override
    public boolean belongsTo(Object family) {
        return family instanceof CodeSyncJobFamily;
    }
}

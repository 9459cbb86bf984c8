/*
 * Synchronizes code for every EXAM project with CODESYNCHAUTO set to true, one project at a time,
 * driven by project lifecycle callbacks. run closes all open projects, swaps the plug-in's
 * lifecycle registration for this job's own, and opens the first auto-sync project. projectOpened
 * runs a SynchronizeCodeJob and waits for it, then closes the project. projectClosed moves the
 * index on and opens the next one. run just polls until the index passes the last project or
 * initialized is cleared.
 */
package de.vw.exam.client.execution.codesync;

import de.vw.exam.client.common.adapter.ExamAdapterManager;
import de.vw.exam.client.common.adapter.IProjectAdapter;
import de.vw.exam.client.common.core.job.CodesyncRule;
import de.vw.exam.client.execution.codesync.internal.CodeSyncPlugin;
import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.client.utilities.util.functionalrights.FunctionalRightHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.IProjectLifecycleListener;
import de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import java.util.Arrays;

public class SynchronizeAllCodeJob extends Job implements
		IProjectLifecycleListener {

	/**
	 * projects is filled by run; currentProjectIndex is advanced by nextProject for skipped
	 * projects and by projectClosed for handled ones.
	 */
	private IProject[] projects = null;
	/**
	 * volatile so run's polling loop sees the changes the callbacks make.
	 */
	private volatile int currentProjectIndex = 0;
	/**
	 * Gate for the callbacks: set in run before registering, and cleared at the end of the list,
	 * on cancel and when run exits.
	 */
	private volatile boolean initialized = false;
	private IProgressMonitor monitor = null;
	private Job currentJob = null;

	public SynchronizeAllCodeJob() {
		super("Auto Synchronize Code");
	}

	@Override
	public void projectCreated(IProject project) {
		// IGNORE

	}

	@Override
	public void projectOpened(IProject project) {
		// Opens seen outside an active run are ignored and the project is left open.
		if (!this.initialized) {
			return;
		}
		try {
			if (!FunctionalRightHelper
					.hasFunctionalRight(FunctionalRight.SYNCHRONIZE_CODE)) {
				return;
			}

			this.currentJob = new SynchronizeCodeJob();
			this.currentJob.setRule(new CodesyncRule());
			currentJob.schedule(2000);
			monitor.subTask("... synchronize "
					+ project.getName());

			try {
				// join blocks this callback until the sync job ends, so the project is closed only
				// afterwards.
				this.currentJob.join();
			} catch (InterruptedException e) {
				Log.logger(this).debug(Arrays.toString(e.getStackTrace()));
			}

		} finally {
			// Runs also when the functional right is missing or the join is interrupted, so a
			// project opened during a run is always closed again.
			IProjectAdapter projectAdapter = ExamAdapterManager
					.getAdapter(project, IProjectAdapter.class);
			monitor.subTask("... close "
					+ project.getName());
			projectAdapter.closeProject(project, false);
		}
	}

	@Override
	public void projectClosed(IProject project) {
		// Incremented before the initialized check, so closes seen outside an active run still
		// move the index.
		this.currentProjectIndex++;
		if (!this.initialized) {
			return;
		}
		this.monitor.worked(1);
		this.nextProject();

	}

	@Override
	protected void canceling() {
		// Stops further callbacks; run's polling loop then exits because initialized is false.
		ProjectLifecycleNotifier.unregister(this);
		this.initialized = false;

		if (this.currentJob != null) {
			this.currentJob.cancel();
		}

	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.monitor = monitor;

		// All open projects are closed first so that each project can be opened on its own below.
		for (IProject project : ProjectHelperExam.getOpenEXAMProjects()) {
			IProjectAdapter projectAdapter = ExamAdapterManager
					.getAdapter(project, IProjectAdapter.class);
			projectAdapter.closeProject(project, false);
		}

		// the plug-in is unregistered from project life cycle events while
		// the projects are opened and closed, and registered again afterwards.
		CodeSyncPlugin bundle = CodeSyncPlugin.getDefault();
		ProjectLifecycleNotifier.unregister(bundle);

		try {
			this.initialized = true;
			// initialized is set before registering so the first callbacks are not ignored.
			ProjectLifecycleNotifier.register(this);
			this.projects = ProjectHelperExam.getAllEXAMProjects();
			this.monitor.beginTask("Autosynchronize code", projects.length);

			nextProject();

			if (this.currentProjectIndex < this.projects.length) {
				// Polls once a second until the callbacks reach the end of the list or canceling
				// clears initialized.
				while (this.initialized
						&& this.currentProjectIndex < this.projects.length) {
					Thread.sleep(1000);
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Restores the plug-in's registration and removes this job's, also after an
			// interruption.
			ProjectLifecycleNotifier.register(bundle);
			ProjectLifecycleNotifier.unregister(this);
			this.initialized = false;
		}

		return Status.OK_STATUS;
	}

	private void nextProject() {

		// parseBoolean gives false for a missing or non-"true" value, so such projects are skipped
		// and each counts one unit of work. The first auto-sync project is opened and the loop
		// stops there.
		while (this.currentProjectIndex < this.projects.length) {
			IProject project = this.projects[this.currentProjectIndex];
			String autosynch = ProjectConfigurationHelper
					.readExamPropertyFromConfigurationFile(project,
							"CODESYNCHAUTO");
			if (Boolean.parseBoolean(autosynch)) {
				monitor.subTask("... open "
						+ project.getName());
				IProjectAdapter projectAdapter = ExamAdapterManager
						.getAdapter(project, IProjectAdapter.class);

				projectAdapter.openProject(project);
				break;
			}
			this.currentProjectIndex++;
			this.monitor.worked(1);
		}

		// Reaching the end unregisters this job and clears initialized, which lets run's polling
		// loop exit.
		if (this.currentProjectIndex >= this.projects.length) {
			ProjectLifecycleNotifier.unregister(this);
			this.initialized = false;
		}
	}

}

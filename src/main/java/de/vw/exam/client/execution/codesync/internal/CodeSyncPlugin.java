/*
 * Activates the code synchronization bundle and, while it is active, listens to project lifecycle
 * events so that opening a project can start a code sync automatically. start registers the plugin
 * with ProjectLifecycleNotifier, and stop unregisters it before the shared instance is cleared.
 * Only projectOpened does any work; the other callbacks and earlyStartup are empty.
 */
package de.vw.exam.client.execution.codesync.internal;

import de.vw.exam.client.common.core.job.CodesyncRule;
import de.vw.exam.client.execution.codesync.SynchronizeCodeJob;
import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.client.utilities.util.functionalrights.FunctionalRightHelper;
import de.vw.exam.client.utilities.util.plugin.AbstractBasicUIPlugin;
import de.vw.exam.client.utilities.util.project.IProjectLifecycleListener;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CodeSyncPlugin extends AbstractBasicUIPlugin implements IProjectLifecycleListener, IStartup {

    // The plug-in ID
    public static final String PLUGIN_ID = "de.vw.exam.client.execution.codesync";

    // The shared instance
    private static CodeSyncPlugin plugin;

    /**
     * The constructor
     */
    public CodeSyncPlugin() {
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        ProjectLifecycleNotifier.register(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        ProjectLifecycleNotifier.unregister(this);
        plugin = null;
        super.stop(context);
    }

    @Override
    public void projectClosed(IProject project) {
        // not needed
    }

    @Override
    public void projectOpened(IProject project) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a null or any
        // other property value turns the automatic sync off.
        String codesynchAtProjectOpen = ProjectHelperExam.getProjectProperty(project, "CODESYNCHATPROJECTOPEN");
        if (Boolean.parseBoolean(codesynchAtProjectOpen)) {
            // Even with the property set, users without this right get no automatic sync.
            if(FunctionalRightHelper.hasFunctionalRight(FunctionalRight.SYNCHRONIZE_CODE)) { 
                //do codesync only for users who have its functional right
                SynchronizeCodeJob job = new SynchronizeCodeJob();

                // Runs under a CodesyncRule, the same rule the campaign handler uses, so that rule
                // decides whether this job may overlap other sync jobs.
                job.setRule(new CodesyncRule());

                job.schedule();
            }
        }
    }

    @Override
    public void projectCreated(IProject project) {
        // not needed
    }

    @Override
    public void projectDeleted(IProject project) {
        // not needed
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static CodeSyncPlugin getDefault() {
        // Null before the activator is constructed and after stop has run.
        return plugin;
    }

    @Override
    public void earlyStartup() {
        // nothing to do
    }
}

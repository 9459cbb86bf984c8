/*
 * Stand-in for the desktop client that loads the plug-in (its workbench and workspace need OSGi):
 * a workspace of folder projects (each subfolder with a project.properties), the project adapter,
 * a workbench site and page whose openEditor prints what it opens, and a main that starts the
 * plug-in as Eclipse does, then runs the actions of its command line through the handlers that
 * plugin.xml names, printing each job's result and each dialog, which it answers.
 */
package de.vw.exam.stub;

import de.vw.exam.client.common.adapter.IProjectAdapter;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.shared.ws1.base.TestCampaignTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host implements IProjectAdapter {

    private static final String COMMAND = "de.vw.exam.client.execution.codesync.";
    private static final Set<String> ACTIONS = Set.of("open", "close", "answer", "sync", "sync-campaign", "sync-all",
            "open-code");

    /** The lines the host printed. */
    public final List<String> out = new CopyOnWriteArrayList<>();
    private final FolderExamServer server;
    private final Map<String, IProject> projects = new TreeMap<>();
    private final Set<String> open = ConcurrentHashMap.newKeySet();
    private final URL bundle = Host.class.getProtectionDomain().getCodeSource().getLocation();
    private Display display;
    private IWorkbenchSite site;
    private String answer = "OK";
    private int jobs;

    public Host(File workspace, FolderExamServer server) {
        this.server = server;
        for (File folder : workspace.listFiles(File::isDirectory)) {
            projects.put(folder.getName(), proxy(IProject.class, (m, a) -> {
                switch (m.getName()) {
                case "getName":
                    return folder.getName();
                case "getLocation":
                    return org.eclipse.core.runtime.Path.fromOSString(folder.getAbsolutePath());
                case "isOpen":
                    return open.contains(folder.getName());
                // getAdapter gives this host only for IProjectAdapter and null for any other type,
                // where an Eclipse project can adapt to many more.
                case "getAdapter":
                    return a[0] == IProjectAdapter.class ? this : null;
                // Any IProject method other than getName, getLocation, isOpen and getAdapter
                // throws UnsupportedOperationException here, while Eclipse's IProject implements
                // them all.
                default:
                    throw new UnsupportedOperationException(m.getName());
                }
            }));
        }
        // This workspace root answers every call, whatever the method, with the array of folder
        // projects, unlike Eclipse's IWorkspaceRoot, whose other methods return other types.
        ProjectHelperExam.setWorkspaceRoot(proxy(IWorkspaceRoot.class, (m, a) -> projects.values().toArray(new IProject[0])));
        ExamServerRepo.INSTANCE.setServer(server);
    }

    /**
     * Usage: Host WORKSPACE SERVER ACTION... with the actions open P, close P, answer BUTTON|close-window,
     * sync, sync-campaign ID, sync-all, open-code UUID KIND [ID].
     */
    public static void main(String[] args) throws Exception {
        new Host(new File(args[0]), new FolderExamServer(new File(args[1]))).run(Arrays.copyOfRange(args, 2, args.length));
    }

    /**
     * Starts the plug-in and runs the actions, on this thread as the UI thread.
     */
    public void run(String... actions) throws Exception {
        display = Display.getDefault();
        // Every call on this page, not only openEditor, casts its first argument to IEditorInput,
        // prints it and returns null, whereas Eclipse's openEditor returns the opened editor part.
        IWorkbenchPage page = proxy(IWorkbenchPage.class, (m, a) -> {
            IEditorInput input = (IEditorInput) a[0];
            print("editor " + a[1] + " " + input.getClass().getSimpleName() + " " + input.getToolTipText());
            return null;
        });
        // Any site method other than getPage returns the active shell here, unlike Eclipse's
        // IWorkbenchSite, whose methods each return their own kind of object.
        site = proxy(IWorkbenchSite.class, (m, a) -> "getPage".equals(m.getName()) ? page : display.getActiveShell());
        Listener dialogs = event -> answer((Shell) event.widget);
        display.addFilter(SWT.Show, dialogs);
        IJobChangeListener listener = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                synchronized (Host.this) {
                    jobs++;
                }
            }

            @Override
            public void done(IJobChangeEvent event) {
                String message = event.getResult().getMessage();
                Throwable error = event.getResult().getException();
                print("job " + event.getJob().getName() + ": " + message
                        + (error == null || message.equals(error.getMessage()) ? "" : " (" + error.getMessage() + ")"));
                synchronized (Host.this) {
                    jobs--;
                    Host.this.notifyAll();
                }
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        Manifest manifest = new Manifest(new URL(bundle, "META-INF/MANIFEST.MF").openStream());
        AbstractUIPlugin plugin = (AbstractUIPlugin) create(manifest.getMainAttributes().getValue("Bundle-Activator"));
        // Every BundleContext method returns null in this stub, so the plug-in starts without the
        // bundle, services and properties that an OSGi framework would hand it.
        BundleContext context = proxy(BundleContext.class, (m, a) -> null);
        plugin.start(context);
        String startup = attribute("startup", "class", null, null);
        ((IStartup) (startup.equals(plugin.getClass().getName()) ? plugin : create(startup))).earlyStartup();
        Exception[] failure = new Exception[1];
        boolean[] done = new boolean[1];
        new Thread(() -> {
            try {
                perform(actions);
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done[0] = true;
                display.wake();
            }
        }).start();
        try {
            while (!done[0]) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } finally {
            display.removeFilter(SWT.Show, dialogs);
            Job.getJobManager().removeJobChangeListener(listener);
            plugin.stop(context);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void perform(String... actions) throws Exception {
        for (int i = 0; i < actions.length; i++) {
            switch (actions[i]) {
            case "open":
                openProject(project(actions[++i]));
                break;
            case "close":
                closeProject(project(actions[++i]), false);
                break;
            case "answer":
                answer = actions[++i];
                break;
            case "sync":
                execute("synchronizeCode", StructuredSelection.EMPTY);
                break;
            case "sync-campaign":
                execute("synchronizeCampaign", new StructuredSelection(new TestCampaignTO(actions[++i])));
                break;
            case "sync-all":
                execute("synchronizeAll", StructuredSelection.EMPTY);
                break;
            case "open-code":
                String uuid = actions[++i];
                ElementKind kind = ElementKind.valueOf(actions[++i]);
                String id = i + 1 < actions.length && !ACTIONS.contains(actions[i + 1]) ? actions[++i] : "";
                IStructuredSelection selection = new StructuredSelection(new BrowserElementTO(uuid, id, kind));
                PropertyTester tester = (PropertyTester) create(attribute("propertyTester", "class", null, null));
                if (tester.test(selection.toList(), attribute("propertyTester", "properties", null, null), new Object[0], null)) {
                    execute("openCode", selection);
                } else {
                    print("Open Code is not enabled for " + kind);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + actions[i]);
            }
            synchronized (this) {
                while (jobs > 0) {
                    wait();
                }
            }
        }
    }

    private void execute(String command, IStructuredSelection selection) throws Exception {
        IHandler handler = (IHandler) create(attribute("handler", "class", "commandId", COMMAND + command));
        EvaluationContext context = new EvaluationContext(null, selection.toList());
        context.addVariable("selection", selection);
        context.addVariable("activeSite", site);
        display.syncExec(() -> {
            try {
                handler.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
            } catch (Exception e) {
                print("error " + e.getMessage());
            }
        });
    }

    @Override
    public void openProject(IProject project) {
        open.add(project.getName());
        server.selectConfiguration(ProjectConfigurationHelper.get(project, "CONFIG_UUID"));
        print("opened " + project.getName());
        ProjectLifecycleNotifier.fireProjectOpened(project);
    }

    @Override
    public void closeProject(IProject project, boolean save) {
        open.remove(project.getName());
        print("closed " + project.getName());
        ProjectLifecycleNotifier.fireProjectClosed(project);
    }

    private IProject project(String name) {
        IProject project = projects.get(name);
        if (project == null) {
            throw new IllegalArgumentException("No project " + name);
        }
        return project;
    }

    private void answer(Shell shell) {
        StringBuilder text = new StringBuilder("dialog " + shell.getText());
        List<Button> buttons = new ArrayList<>();
        collect(shell, text, buttons);
        if (answer.equals("close-window")) {
            print(text + " [close-window]");
            display.asyncExec(shell::close);
            return;
        }
        Button button = buttons.stream().filter(b -> b.getText().replace("&", "").equals(answer)).findFirst()
                .orElse(buttons.get(0));
        print(text + " [" + button.getText() + "]");
        display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
    }

    private static void collect(Composite parent, StringBuilder text, List<Button> buttons) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label && !((Label) child).getText().isEmpty()) {
                text.append(": ").append(((Label) child).getText());
            } else if (child instanceof Button) {
                buttons.add((Button) child);
            } else if (child instanceof Composite) {
                collect((Composite) child, text, buttons);
            }
        }
    }

    private void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    private String attribute(String tag, String name, String key, String value) throws Exception {
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new URL(bundle, "plugin.xml").openStream()).getElementsByTagName(tag);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (key == null || value.equals(element.getAttribute(key))) {
                return element.getAttribute(name);
            }
        }
        throw new IllegalStateException("plugin.xml has no " + tag + " " + value);
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "equals":
                return p == a[0];
            case "hashCode":
                return System.identityHashCode(p);
            case "toString":
                return type.getSimpleName();
            default:
                return answer.apply(m, a);
            }
        }));
    }
}

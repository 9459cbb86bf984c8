/*
 * Resolves the selected browser element to its code file and opens that file in the PyDev Python
 * editor. execute takes the element from getSelectedElement, requires a BrowserElementTO with a
 * uuid, and resolves the path through CodeSyncUtil against the single open EXAM project. It checks
 * that the file exists before opening it. A missing uuid, an unresolvable path or a missing file
 * is reported in an information dialog and ends the command without an error.
 */
package de.vw.exam.client.execution.codesync.ui;

import de.vw.exam.client.common.adapter.ExamAdapterManager;
import de.vw.exam.client.common.adapter.IElementTOAdapter;
import de.vw.exam.client.execution.codesync.CodeSyncUtil;
import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.python.pydev.shared_ui.editor_input.PydevFileEditorInput;

/**
 * Open the source code for a {@link ModelElementTO} selected in the current active browser view.
 */
public class OpenCodeHandler extends AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        ModelElementTO elm = getSelectedElement(event);
        String uuid = null;
        // Elements that an adapter supplies but that are not BrowserElementTO instances end here
        // without any message.
        if (elm instanceof BrowserElementTO) {
            uuid = ((BrowserElementTO) elm).getUuid();
        } else {
            return null;
        }

        if (StringUtil.isEmpty(uuid)) {
            MessageDialog.openInformation(HandlerUtil.getActiveSite(event).getShell(), "Selected element has no own code", "There is no code for the entity you selected.");
            return null;
        }

        IProject[] openEXAMProjects = ProjectHelperExam.getOpenEXAMProjects();

        // The path is resolved against one project, so zero or several open EXAM projects abort
        // the command with an unchecked exception instead of a dialog.
        if (openEXAMProjects.length != 1) {
            throw new RuntimeException("There should be exactly one open EXAM project but there are " + openEXAMProjects.length);
        }

        IProject project = openEXAMProjects[0];

        String fullName;
        try {
            fullName = CodeSyncUtil.getCodeFileAbsolutePath(uuid, project);
        } catch (FileNotFoundException e) {
            MessageDialog.openInformation(HandlerUtil.getActiveSite(event).getShell(), "Code file does not exist",
                "Could not find required file to find the code for the entity you selected: " + e.getMessage());
            return null;
        }

        // A path that resolved is still checked on disk, and a missing file gets its own dialog
        // naming the absolute path.
        File file = new File(fullName);
        if (!file.exists()) {
            MessageDialog.openInformation(HandlerUtil.getActiveSite(event).getShell(), "Code file does not exist",
                "There is no code for the entity you selected: " + file.getAbsolutePath());
            return null;
        }

        PydevFileEditorInput editorInput = new PydevFileEditorInput(file);
        try {
            // The editor id picks the PyDev Python editor explicitly; a PartInitException is
            // rethrown as an ExecutionException for the command framework.
            HandlerUtil.getActiveSite(event).getPage().openEditor(editorInput, "org.python.pydev.editor.PythonEditor");
        } catch (PartInitException e) {
            throw new ExecutionException("Could not open editor", e);
        }

        return null;
    }

    /**
     * @return the {@link ModelElementTO} for the currently selected object in the currently active browser view, or
     *         null.
     */
    private static ModelElementTO getSelectedElement(final ExecutionEvent event) throws ExecutionException {
        // The checked variant throws an ExecutionException when the event has no current selection
        // instead of returning null.
        ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) sel;
            if (!structuredSelection.isEmpty()) {
                // Only the first element counts; other objects are converted through a registered
                // IElementTOAdapter if there is one, and otherwise null is returned.
                Object obj = structuredSelection.getFirstElement();
                if (obj instanceof ModelElementTO) {
                    return (ModelElementTO) obj;
                } else {
                    IElementTOAdapter adapter =
                        ExamAdapterManager.getAdapter(obj, IElementTOAdapter.class);
                    if (adapter != null) {
                        return adapter.adapt(obj);
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Stand-in for PyDev's PydevFileEditorInput, which no registry serves: an editor input over a file
 * on disk.
 */
package org.python.pydev.shared_ui.editor_input;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class PydevFileEditorInput implements IEditorInput {

    private final File file;

    public PydevFileEditorInput(File file) {
        this.file = file;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return file.getAbsolutePath();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}

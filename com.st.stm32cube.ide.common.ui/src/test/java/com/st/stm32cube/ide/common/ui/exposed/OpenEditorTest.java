/*
 * Creates a workspace project over a temp folder holding a short main.c and checks each
 * UiHelper.openEditor overload by reading the active editor's selection. The line forms select a
 * whole line without its newline, and the offset form selects the given range. Invalid arguments
 * must open no editor, and a line past the end is written to the Eclipse log. AddressTest and
 * LinkWidgetTest reuse the helpers here for project creation, selection and log capture.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class OpenEditorTest {

    private static Path folder;
    private static IProject project;
    private static IFile file;

    /** A workspace project whose location is the given folder outside the workspace. */
    static IProject createProject(String name, Path location) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProjectDescription description = workspace.newProjectDescription(name);
        // The project's location is the folder itself, so files written there belong to the
        // project without being copied.
        description.setLocationURI(location.toUri());
        IProject newProject = workspace.getRoot().getProject(name);
        newProject.create(description, null);
        newProject.open(null);
        return newProject;
    }

    static IWorkbenchPage page() {
        // Needs a running workbench with an active window; otherwise this call chain throws.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** The selection of the active editor, which must show the expected file. */
    static ITextSelection selectionIn(IFile expected) {
        // The cast and the equality check fail the test when the active editor is not a text
        // editor on that file.
        ITextEditor editor = (ITextEditor) page().getActiveEditor();
        assertEquals(expected, editor.getEditorInput().getAdapter(IFile.class));
        return (ITextSelection) editor.getSelectionProvider().getSelection();
    }

    static void assertSelected(IFile expected, int offset, int length) {
        ITextSelection selection = selectionIn(expected);
        assertEquals(offset + ":" + length, selection.getOffset() + ":" + selection.getLength());
    }

    /** What the action writes to the Eclipse log, as plug-in id and message. */
    static List<String> logged(Runnable action) {
        List<String> logged = new ArrayList<>();
        // Records the plug-in id and message of each status logged while the action runs; removing
        // the listener in finally keeps later logs out even when the action throws.
        ILogListener listener = (status, plugin) -> logged.add(status.getPlugin() + ": " + status.getMessage());
        Platform.addLogListener(listener);
        try {
            action.run();
        } finally {
            Platform.removeLogListener(listener);
        }
        return logged;
    }

    @BeforeAll
    static void createSource() throws Exception {
        folder = Files.createTempDirectory("editor");
        Files.writeString(folder.resolve("main.c"), "int a;\nint main(void) {\n    return a;\n}\n");
        project = createProject("editor", folder);
        file = project.getFile("main.c");
    }

    @Test
    public void eachFormSelectsTheAskedLineOrRange() {
        String path = folder.resolve("main.c").toString();

        assertTrue(UiHelper.openEditor(file, 2));
        assertSelected(file, 7, 16);
        assertTrue(UiHelper.openEditor(path, 3));
        // 24 is 7 + 16 + 1, and "    return a;" is 13 characters long.
        assertSelected(file, 24, 13);
        UiHelper.openEditor(project, "main.c", 1);
        assertSelected(file, 0, 6);
        UiHelper.openEditor(path, 11, 4);
        assertSelected(file, 11, 4);
    }

    @Test
    public void mistakesOpenNothing() throws Exception {
        // Editors are closed without saving, so the final null check sees only what these calls
        // opened.
        page().closeAllEditors(false);
        Path outside = Files.createTempFile("outside", ".c");

        assertFalse(UiHelper.openEditor(file, 0));
        assertFalse(UiHelper.openEditor((IFile) null, 1));
        UiHelper.openEditor((IProject) null, "main.c", 1);
        UiHelper.openEditor(project, null, 1);
        assertFalse(UiHelper.openEditor(folder.resolve("missing.c").toString(), 1));
        // A file that lies in no workspace project is not opened, even by its path.
        assertFalse(UiHelper.openEditor(outside.toString(), 1));
        UiHelper.openEditor(outside.toString(), 0, 1);
        assertNull(page().getActiveEditor());

        assertEquals(List.of("com.st.stm32cube.ide.common.ui: Failed to open editor"),
                logged(() -> assertFalse(UiHelper.openEditor(file, 6))));
    }
}

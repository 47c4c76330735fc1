/*
 * Exercises StructuredViewerItemClipboardCopier on SWT tables and trees inside a fresh shell:
 * selected rows become lines of double-quoted cells separated by semicolons, with inner quotes
 * doubled. Before each test the clipboard holds "earlier", so a run that copies nothing shows up
 * as that text still being there. With 2500 selected rows the copier opens a native save dialog
 * instead. A background thread drives that dialog with xdotool, once typing a file path and once
 * pressing Escape.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ClipboardCopierTest {

    /**
     * Rows end with the platform separator, while a line break inside a cell stays a bare \n.
     */
    private static final String NL = System.lineSeparator();

    private Shell shell;
    private Clipboard clipboard;

    /** Makes the test shell the active one, which parents the copier's file dialog. */
    private void activate() {
        // Spinning the event loop afterwards gives the window manager time to make the shell
        // active before a dialog opens.
        shell.forceActive();
        LinkWidgetTest.spin(300);
    }

    @BeforeEach
    void open() {
        shell = new Shell(Display.getCurrent());
        shell.open();
        activate();
        clipboard = new Clipboard(shell.getDisplay());
        // The seed text that the tests expect to survive when nothing is copied.
        clipboard.setContents(new Object[] { "earlier" }, new Transfer[] { TextTransfer.getInstance() });
    }

    @AfterEach
    void close() {
        clipboard.dispose();
        shell.dispose();
    }

    private Object copied() {
        return clipboard.getContents(TextTransfer.getInstance());
    }

    /**
     * Row i reads r<i> and c<i>, so row 2499 is copied as "r2499";"c2499".
     */
    private TableViewer table(int rows) {
        TableViewer viewer = new TableViewer(shell, SWT.MULTI);
        Table table = viewer.getTable();
        new TableColumn(table, SWT.NONE);
        new TableColumn(table, SWT.NONE);
        for (int i = 0; i < rows; i++) {
            new TableItem(table, SWT.NONE).setText(new String[] { "r" + i, "c" + i });
        }
        return viewer;
    }

    @Test
    public void selectedRowsOfTableAndTreeAreCopiedAsQuotedCells() {
        TableViewer tableViewer = table(0);
        // The cells hold a quote, a semicolon, a line break and an empty string, the cases the
        // quoting must handle.
        new TableItem(tableViewer.getTable(), SWT.NONE).setText(new String[] { "a\"b", "x;y" });
        new TableItem(tableViewer.getTable(), SWT.NONE).setText(new String[] { "line\nbreak", "" });
        tableViewer.getTable().selectAll();
        new StructuredViewerItemClipboardCopier(tableViewer, clipboard).run();
        // a"b becomes "a""b", x;y stays one quoted cell so its semicolon is not a separator, and
        // the empty cell becomes "".
        assertEquals("\"a\"\"b\";\"x;y\"" + NL + "\"line\nbreak\";\"\"" + NL, copied());

        TreeViewer treeViewer = new TreeViewer(shell, SWT.MULTI);
        Tree tree = treeViewer.getTree();
        new TreeColumn(tree, SWT.NONE);
        new TreeColumn(tree, SWT.NONE);
        TreeItem item = new TreeItem(tree, SWT.NONE);
        item.setText(new String[] { "t\"1", "u;2" });
        // This second item is not selected, so only the first tree row is copied.
        new TreeItem(tree, SWT.NONE).setText(new String[] { "skipped", "row" });
        tree.setSelection(item);
        new StructuredViewerItemClipboardCopier(treeViewer, clipboard).run();
        assertEquals("\"t\"\"1\";\"u;2\"" + NL, copied());
    }

    @Test
    public void withNothingSelectedTheClipboardKeepsItsText() {
        new StructuredViewerItemClipboardCopier(table(3), clipboard).run();
        assertEquals("earlier", copied());
    }

    /**
     * Runs xdotool with the arguments and kills it after 60 seconds; its exit code is not checked.
     */
    private static void xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroy();
        }
    }

    /** Answers the native file dialog of the copier with xdotool: the path, or Escape when it is null. */
    private static Thread answerFileDialog(Path path) {
        // run() blocks the UI thread in the dialog, so the dialog is answered from another thread.
        // search --sync waits for the window with the copier's title and focuses it, and ctrl+l
        // lets a full path be typed. An exception here ends only this thread, not the test.
        Thread answer = new Thread(() -> {
            try {
                xdotool("search", "--sync", "--name", "^Save selection to file$", "windowfocus", "sleep", "1");
                if (path == null) {
                    xdotool("key", "Escape");
                } else {
                    xdotool("key", "ctrl+l", "sleep", "0.5", "type", path.toString());
                    xdotool("sleep", "0.5", "key", "Return");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answer.start();
        return answer;
    }

    @Test
    public void moreThanThousandRowsGoToTheFileTheUserPicks() throws Exception {
        TableViewer viewer = table(2500);
        viewer.getTable().selectAll();
        Path folder = Files.createTempDirectory("export");
        Path file = folder.resolve("rows.csv");

        Thread answer = answerFileDialog(file);
        new StructuredViewerItemClipboardCopier(viewer, clipboard).run();
        // Joining after run returns makes sure xdotool has finished before the file is read.
        answer.join();
        List<String> lines = Files.readAllLines(file);
        assertEquals(2500, lines.size());
        assertEquals("\"r0\";\"c0\"", lines.get(0));
        assertEquals("\"r2499\";\"c2499\"", lines.get(2499));

        // Activated again so that the second dialog is parented to the test shell.
        activate();
        answer = answerFileDialog(null);
        new StructuredViewerItemClipboardCopier(viewer, clipboard).run();
        answer.join();
        // After Escape the folder still holds only rows.csv and the clipboard keeps its seed, so
        // cancelling writes nothing anywhere.
        assertEquals(List.of(file), Files.list(folder).toList());
        assertEquals("earlier", copied());
    }
}

package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ThreadHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * A class to perform and configure copy of selected elements of
 * a StructuredViewer (or its subclasses) into the active Clipboard.
 * <br>This class works under the assumption that the StructuredViewer used is made of
 * columns-organized elements.
 * 
 *
 */
public class StructuredViewerItemClipboardCopier extends Action {

    private final StructuredViewer fViewer;
    private final Clipboard fClipboard;
    /**
     * Cells are joined with semicolons, and every cell is quoted by csvCorrectify, so a semicolon
     * inside a cell does not split it.
     */
    private final String DELIMITER = ";";
    /**
     * This is the platform line separator, so the same selection produces CRLF lines on Windows
     * and LF lines elsewhere.
     */
    private final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Constructor for StructuredViewerItemClipboardCopier
     * 
     * @param viewer
     *        StructuredViewer to copy items from.
     * @param clipboard
     *        Clipboard to use to copy items to it.
     */
    public StructuredViewerItemClipboardCopier(StructuredViewer viewer, Clipboard clipboard) {
        fViewer = viewer;
        fClipboard = clipboard;
    }

    @Override
    public void run() {
        super.run();

        if (fViewer == null || fClipboard == null) {
            System.out.println("Failed to copy items to clipboard");
            return;
        }

        Item[] selectedItems = null;
        int columnCount = 0;

        // Viewers that are neither TreeViewer nor TableViewer leave selectedItems null, so run
        // does nothing.
        if (fViewer instanceof TreeViewer) {
            Tree tree = ((TreeViewer) fViewer).getTree();
            selectedItems = tree.getSelection();
            columnCount = tree.getColumnCount();
        } else if (fViewer instanceof TableViewer) {
            Table table = ((TableViewer) fViewer).getTable();
            selectedItems = table.getSelection();
            columnCount = table.getColumnCount();
        }

        if (selectedItems != null) {
            // More than 1000 selected items go to a file the user picks, not to the clipboard.
            // Exactly 1000 items are still copied to the clipboard.
            if (selectedItems.length > 1000) {
                try {
                    doFileExport(selectedItems, columnCount);
                } catch (IOException e) {
                    MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Failed to write copied selection to file");
                }
            } else {
                doCopyToClipboard(selectedItems, columnCount, fClipboard);
            }
        }
    }

    /**
     * Ask the user for a file and write the given items into it, one line per item.
     * 
     * @param items the items to export
     * @param columnCount the number of columns of each item
     * @throws IOException if the file cannot be written
     */
    private void doFileExport(Item[] items, int columnCount) throws IOException {
        // The path is kept in a list because the lambda cannot assign a local variable. The list
        // stays empty when the dialog is dismissed, and then no file is written.
        List<String> answer = new ArrayList<>();

        ThreadHelper.runInUiThreadSync(() -> {
            FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
            dialog.setText("Save selection to file");
            String selectedPath = dialog.open();
            if (selectedPath != null) {
                answer.add(selectedPath);
            }
        });

        if (!answer.isEmpty()) {
            String filePath = answer.get(0);
            // FileWriter creates or truncates the file before any line is written.
            FileWriter writer = new FileWriter(new File(filePath));

            try {
                Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                IRunnableWithProgress fileWriterWork = new IRunnableWithProgress() {
                    public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
                        int lastProc = -1;
                        progress.beginTask("Writing file " + filePath, 100);

                        try {
                            for (int i = 0; i < items.length; i += 1000) {
                                final int start = i;
                                /*
                                 * GUI elements cannot be accessed by another thread: use runInUiThreadSync to write
                                 * data to a separate StringBuffer
                                 */
                                StringBuffer buf = new StringBuffer();
                                ThreadHelper.runInUiThreadSync(() -> {
                                    // Each chunk holds at most 1000 lines. The last chunk stops at
                                    // items.length.
                                    for (int k = 0; k < 1000 && k < items.length - start; k++) {
                                        buf.append(joinColumns(items[start + k], columnCount) + LINE_SEPARATOR);
                                    }
                                });
                                
                                writer.write(buf.toString());
                                
                                // Progress uses the index at the start of each chunk. With 2500
                                // items the values are 0, 40 and 80, so 1, 40 and 40 units are
                                // reported. Cancel is checked only when the percentage rises: with
                                // 1,000,000 items that happens once every ten chunks.
                                int newProc = i * 100 / items.length;
                                if (newProc > lastProc) {
                                    progress.worked(newProc - lastProc);
                                    lastProc = newProc;

                                    if (progress.isCanceled()) {
                                        /* Cancel writing thread */
                                        return;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Couldn't write selection to file");
                        }
                    }
                };
                // Passing fork=true runs the work outside the UI thread, which is why each chunk
                // reads items through runInUiThreadSync. Passing cancelable=true shows the Cancel
                // button. The call returns only after the work has finished.
                new ProgressMonitorDialog(shell).run(true, true, fileWriterWork);
            } catch (InvocationTargetException | InterruptedException e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e);
            }
            
            // This runs after the progress dialog returns, including when the write was cancelled,
            // so a cancelled export leaves a partial file.
            try {
                writer.flush();
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Copy the given items into the clipboard, one line per item.
     * 
     * @param items the items to copy
     * @param columnCount the number of columns of each item
     * @param clipboard the clipboard
     */
    private void doCopyToClipboard(Item[] items, int columnCount, Clipboard clipboard) {
        StringBuffer stringBuffer = new StringBuffer("");
        
        for (int i = 0; i < items.length; i++) {
            stringBuffer.append(joinColumns(items[i], columnCount));
            stringBuffer.append(LINE_SEPARATOR);
        }

        // The buffer is empty only when no item is selected. Items with zero columns still add a
        // line separator.
        if (stringBuffer.length() > 0) {
            // Set data into clipboard
            Object[] data = { stringBuffer.toString() };
            Transfer[] transfer = { TextTransfer.getInstance() };
            fClipboard.setContents(data, transfer);
        }
    }

    /** 
     * 
     * @param item the item
     * @param columnCount the number of columns
     * @return 
     *      the String representation of the item
     */
    private String joinColumns(Item item, int columnCount) {
        // With columnCount 0 the result is an empty string. Items that are neither TreeItem nor
        // TableItem give null.
        String[] columns = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            if (item instanceof TreeItem) {
                columns[i] = csvCorrectify(((TreeItem) item).getText(i));
            } else if (item instanceof TableItem) {
                columns[i] = csvCorrectify(((TableItem) item).getText(i));
            } else {
                return null;
            }
        }
        return String.join(DELIMITER, columns);
    }

    /**
     * Assure the cell appears in one row, so that in a csv file it
     * appears indeed as one cell and not on multiple (wrongly formatted)
     * cells.
     * 
     * @param text
     * @return the corrected string
     */
    private String csvCorrectify(String text) {
        /* Make sure any double quotes present in the text is doubled */
        String corrected = text.replaceAll("\"", "\"\"");

        /* Put the entire text between double quotes */
        corrected = "\"" + corrected + "\"";
        
        // Embedded quotes are doubled and the whole cell is wrapped in quotes, so a"b becomes
        // "a""b". Line breaks stay inside the quoted cell.
        return corrected;
    }
}

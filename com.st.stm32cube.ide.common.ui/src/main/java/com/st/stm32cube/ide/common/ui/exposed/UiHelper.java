package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.ui.Activator;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.Addr2line;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This helper defines some useful (frequently used) UI widgets
 * 
 *
 */
public class UiHelper {

    private static final String EMPTY_STRING = ""; 
    
    /**
     * Create a clickable link widget
     *
     * @param parentComposite
     *            parent composite of the link.
     * @param style
     *            style to be applied to the link.
     */
    public static Link createClickableLinkWidget(Composite parentComposite, int style) {
        Link link = new Link(parentComposite, style);

        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For a Link, e.text carries the href of the clicked anchor.
                UiHelper.openExternalBrowser(e.text);
            }
        });

        return link;
    }

    /**
     * Open an external browser
     *
     * @param urlAddress
     *            the input URL as a String object.
     *
     */
    public static void openExternalBrowser(String urlAddress) {
        /* Get the uri out of it */
        URL url;
        try {
            // A malformed or null address is only logged. No browser opens.
            url = new URL(urlAddress);
            openExternalBrowser(url);
        } catch (MalformedURLException e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.common.ui",
                    "Failed to open URL: " + urlAddress));
        }
    }

    /**
     * Open an external browser
     * 
     * @param url
     *            the input URL as a URL object.
     */
    public static void openExternalBrowser(URL url) {
        try {
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
        } catch (PartInitException e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.common.ui",
                    "Failed to open URL: " + url));
        }
    }

    /**
     * Retrieve the binary filename from the launch configuration and open the related binary file in an editor. 
     * 
     * @param config
     *            the Launch Configuration
     * @param address
     *            the runtime address
     */
    public static void openEditorOnAddress(ILaunchConfiguration config, long address) {

        String elfPath = EMPTY_STRING;
        String project = EMPTY_STRING;
        try {
            elfPath = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", EMPTY_STRING);

            if (elfPath != null) {
                // With the second argument true, undefined variables raise an exception. The catch
                // below handles it by logging and returning.
                elfPath = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(elfPath,
                        true);
            }

            project = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING);

            // A relative program path is resolved against the project location. If the project
            // path is unknown, the path stays relative.
            if (!new Path(elfPath).isAbsolute()) {
                IPath projectPath = ProjectHelper.getProjectPath(project).orElse(null);
                if (projectPath != null) {
                    elfPath = projectPath.append(elfPath).toOSString();
                }
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
                    "openEditorOnAddress " + Long.toHexString(address), "Binary path not found"));
            return;
        }

        if (openEditorOnAddressInElf(null, elfPath, address) == false) {
            // The address is shown as hex without leading zeros, so 134218752 appears as
            // 0x8000400.
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Open editor failed",
                    "No sourcefile available for address: 0x" + Long.toHexString(address));
        }
    }

    /**
     * Delegate to addr2line to retrieve the filename and line number for the given address
     * and open the related file in an editor
     * 
     * @param config
     *            the Build Configuration, possibly null
     * @param elfPath
     *            the elf file path
     * @param address
     *            the runtime address
     * @return true when the editor was opened, false otherwise
     */
    public static boolean openEditorOnAddressInElf(IConfiguration config, String elfPath, long address) {

        String lineInfo = EMPTY_STRING;
        try {
            String toolchainPath = MCUExternalToolsPlugin.getCompilerLocation(null);
            // Without a build configuration the arm-none-eabi- prefix is assumed. The tool then
            // resolves to arm-none-eabi-addr2line inside the toolchain folder. An empty prefix
            // gives plain addr2line.
            String prefix = (config == null) ? "arm-none-eabi-"
                    : BuildSetupUtilities.getPrefix(config).orElse(EMPTY_STRING);
            String toolPath = Paths
                    .get(toolchainPath, (prefix + "addr2line"))
                    .normalize()
                    .toString();

            Addr2line addr2line = new Addr2line(toolPath, elfPath);
            try {
                lineInfo = addr2line.getLine(new Addr32(address));
            } finally {
                addr2line.dispose();
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
                    "openEditorOnAddress " + Long.toHexString(address), "Failed to execute addr2line"));
            return false;
        }

        if (lineInfo == null) {
            return false;
        }

        try {
            // The last colon is used because Windows paths contain a drive colon. For example,
            // C:\src\main.c:42 splits into C:\src\main.c and 42. An index of 0 or below means
            // there is no colon, or nothing comes before it.
            int separatorIndex = lineInfo.lastIndexOf(':');
            if (separatorIndex <= 0) {
                return false;
            }

            String fileName = lineInfo.substring(0, separatorIndex);
            String lineNo = lineInfo.substring(separatorIndex + 1);

            // addr2line reports ?? when it cannot resolve the file or the line.
            if (fileName.equals("??") || lineNo.equals("??")) {
                return false;
            }

            // Text after the line number is cut off, so "42 (discriminator 3)" becomes 42.
            int spaceIndex = lineNo.indexOf(' ');
            if (spaceIndex > 0) {
                lineNo = lineNo.substring(0, spaceIndex);
            }

            // A non-numeric line throws NumberFormatException, which is logged below and gives
            // false.
            int lineNumber = Integer.parseInt(lineNo);

            File file = new File(fileName);
            if (file.exists()) {
                return UiHelper.openEditor(fileName, lineNumber);
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
                    "openEditorOnAddress " + lineInfo, "Parsing of line information failed"));
        }
        return false;
    }

    /**
     * Open an editor on a specific project file (supposed to be a code source
     * file) and move the cursor in a specific position
     * 
     * @param project
     *            the project where the file to edit resides
     * @param fileName
     *            the file name
     * @param line
     *            the line where the cursor shall be placed
     */
    public static void openEditor(IProject project, String fileName, int line) {
        if ((project == null) || (fileName == null)) {
            return;
        }

        IFile fileToOpen = project.getFile(fileName);
        if (fileToOpen != null) {
            openEditor(fileToOpen, line);
        }
    }

    /**
     * Open an editor on a specific file and move the cursor in a specific
     * position
     * 
     * @param filePath
     *            the absolute file path with its name
     * @param line
     *            the line where the cursor shall be placed. A negative number
     *            or 0 means no editor is opened.
     */
    public static boolean openEditor(String filePath, int line) {
        IFile file = getFile(filePath);

        if (file == null) {
            return false;
        }

        return openEditor(file, line);
    }

    /**
     * Open an editor on a specific file and move the cursor in a specific
     * position
     *
     * @param file
     *            the file to open
     * @param line
     *            the line where the cursor shall be placed. A negative number
     *            or 0 means no editor is opened.
     *
     * @return true when opening is done, false otherwise
     * 
     */
    public static boolean openEditor(IFile file, int line) {
        // Lines start at 1, so line 1 maps to document line 0. Zero and negative lines open
        // nothing.
        if ((file == null) || (line < 1)) {
            return false;
        }

        try {
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return false;
            }

            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                return false;
            }

            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return false;
            }

            IEditorPart editor = IDE.openEditor(page, file);
            // An editor that is not a text editor stays open, but the method still returns false.
            if ((line > 0) && (editor instanceof ITextEditor)) {
                ITextEditor textEditor = (ITextEditor)editor;
                IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());
                if (document == null) {
                    return false;
                }

                // A line past the end of the document throws, which is logged below and gives
                // false.
                IRegion regionInfo = document.getLineInformation(line - 1);
                textEditor.selectAndReveal(regionInfo.getOffset(), regionInfo.getLength());
                return true;
            }
        } catch (Exception e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", e, "Failed to open editor");
            return false;
        }

        return false;
    }

    /**
     * Open an editor on a specific file at a specific position and select
     * (highlight) a given part
     * 
     * @param filePath
     *            the absolute file path with its name
     * @param offset
     *            selection offset
     * @param length
     *            selection length
     */
    public static void openEditor(String filePath, int offset, int length) {
        if (filePath == null) {
            return;
        }

        IFile file = getFile(filePath);

        if (file == null) {
            return;
        }

        try {
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return;
            }

            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                return;
            }

            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return;
            }

            IEditorPart editor = IDE.openEditor(page, file);
            if (editor instanceof ITextEditor) {
                ITextEditor textEditor = (ITextEditor)editor;
                IDocument document = textEditor.getDocumentProvider().getDocument(editor.getEditorInput());
                if (document == null) {
                    return;
                }

                // The offset and length are passed through unchecked.
                textEditor.selectAndReveal(offset, length);
            }
        } catch (PartInitException partInitException) {
            // no valid editor to open!
            MCULoggerPlugin.logException("com.st.stm32cube.ide.common.ui", partInitException, "Failed to open editor");
        }
    }
    
    
    /**
     * Get the IFile associated to given file path
     * @param filePath the path of the file
     * @return the corresponding IFile.
     */
    private static IFile getFile(String filePath) {
        // Only files that exist on disk and map to a workspace resource are found. When several
        // resources share one location, the first is returned.
        if (filePath == null) {
            return null;
        }
            File file = new File(filePath);
        if (file.exists()) {
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
            if (files.length>0) {
                return files[0];
            }
        }
     return null;
    }

}

/*
 * Checks that a link made by UiHelper and openExternalBrowser hand URLs to the system browser. The
 * result is seen through a file, named by an environment variable, that the browser writes each
 * URL to. A malformed address must only be logged, leaving that file absent.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class LinkWidgetTest {

    /**
     * Read when the class loads; without the variable, Paths.get gets null and class
     * initialisation fails.
     */
    private static final Path BROWSER_LOG = Paths.get(System.getenv("STUB_BROWSER_LOG"));

    /** Runs the event loop for the given time, so that the stand-in browser can write. */
    static void spin(long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                // With no event pending, a 20 ms no-op timer wakes sleep so the end time is
                // checked again.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    private static String browsed() throws Exception {
        return Files.exists(BROWSER_LOG) ? Files.readString(BROWSER_LOG) : "";
    }

    @Test
    public void clickedAnchorOpensItsUrlInTheExternalBrowser() throws Exception {
        Files.deleteIfExists(BROWSER_LOG);
        Shell shell = new Shell(Display.getCurrent());
        Link link = UiHelper.createClickableLinkWidget(shell, SWT.NONE);
        link.setText("<a href=\"https://example.com/first\">one</a> <a href=\"https://example.com/second?a=1\">two</a>");

        Event click = new Event();
        // For a Link selection, the event text carries the href of the clicked anchor; this
        // simulates a click on the second one.
        click.text = "https://example.com/second?a=1";
        link.notifyListeners(SWT.Selection, click);

        // The browser runs outside this process, so the file is polled up to 100 times, 100 ms
        // apart, about ten seconds in all.
        for (int i = 0; i < 100 && browsed().isEmpty(); i++) {
            spin(100);
        }
        assertEquals("https://example.com/second?a=1\n", browsed());
        shell.dispose();
    }

    @Test
    public void malformedAddressIsOnlyLogged() throws Exception {
        Files.deleteIfExists(BROWSER_LOG);
        assertEquals(List.of("com.st.stm32cube.ide.common.ui: Failed to open URL: no-scheme/page"),
                OpenEditorTest.logged(() -> UiHelper.openExternalBrowser("no-scheme/page")));
        // Waits a second so that a late browser write would appear before the file's absence is
        // checked.
        spin(1000);
        assertFalse(Files.exists(BROWSER_LOG));
    }
}

/*
 * Stand-in for the IDE's thread helper: only the members that the common UI plug-in calls.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

    /**
     * Run the runnable on the SWT UI thread and wait until it has run. On the UI thread it runs at once.
     */
    public static void runInUiThreadSync(Runnable runnable) {
        Display.getDefault().syncExec(runnable);
    }
}

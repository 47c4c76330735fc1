/*
 * Stand-in for the IDE's logger bundle: only the members that the common UI plug-in calls.
 * It writes each error to the Eclipse log under the plug-in id it is given.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin {

    public static void logException(String pluginId, Throwable e, String message) {
        Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message, e));
    }

    public static void logException(String pluginId, Throwable e) {
        logException(pluginId, e, String.valueOf(e.getMessage()));
    }
}

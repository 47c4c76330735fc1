/*
 * Stand-in for the IDE's toolchain bundle: only the members that the common UI plug-in calls.
 * The GNU ARM tools are those of this machine, found on the PATH.
 */
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class MCUExternalToolsPlugin {

    private static final String TOOL = "arm-none-eabi-addr2line";

    /**
     * @param config the build configuration, or null for the default toolchain
     * @return the folder of the GNU ARM tools, or null when none is on the PATH
     */
    public static String getCompilerLocation(IConfiguration config) {
        for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(folder, TOOL).canExecute()) {
                return folder;
            }
        }
        return null;
    }
}

/*
 * Stand-in for the IDE's build-setup bundle: only the members that the common UI plug-in calls.
 */
package com.st.stm32cube.ide.mcu.build.setup;

import java.util.Optional;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class BuildSetupUtilities {

    private static final String COMPILER = "gcc";

    /**
     * @return the toolchain prefix of the configuration, taken from the command of its C compiler
     *         (arm-none-eabi-gcc gives arm-none-eabi-); empty when it has no gcc command
     */
    public static Optional<String> getPrefix(IConfiguration config) {
        ITool compiler = config.getToolFromInputExtension("c");
        String command = (compiler == null) ? "" : compiler.getToolCommand();
        if (!command.endsWith(COMPILER)) {
            return Optional.empty();
        }
        return Optional.of(command.substring(0, command.length() - COMPILER.length()));
    }
}

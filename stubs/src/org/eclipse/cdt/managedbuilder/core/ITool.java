/*
 * Stand-in for CDT's managed build tool, which no registry serves: only the members that
 * BuildSetupUtilities reads.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {

    /**
     * @return the command that runs the tool, such as arm-none-eabi-gcc
     */
    String getToolCommand();
}

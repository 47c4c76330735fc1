/*
 * Stand-in for CDT's managed build configuration, which no registry serves: only the members
 * that BuildSetupUtilities reads. A calling plug-in hands its configuration in.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

    /**
     * @return the tool that builds files of that extension, or null
     */
    ITool getToolFromInputExtension(String sourceExtension);
}

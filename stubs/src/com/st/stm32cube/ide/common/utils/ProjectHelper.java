/*
 * Stand-in for the IDE's project helper: only the members that the common UI plug-in calls.
 */
package com.st.stm32cube.ide.common.utils;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ProjectHelper {

    /**
     * @return the location of the workspace project of that name, empty when there is none
     */
    public static Optional<IPath> getProjectPath(String projectName) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        return project.exists() ? Optional.ofNullable(project.getLocation()) : Optional.empty();
    }
}

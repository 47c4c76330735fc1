/*
 * Stand-in for CDT's process factory, which lives in CDT's native bundle that no registry serves:
 * only the members that CDT's Addr2line calls. It starts the process with the JDK.
 */
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

public class ProcessFactory {

    private static final ProcessFactory INSTANCE = new ProcessFactory();

    public static ProcessFactory getFactory() {
        return INSTANCE;
    }

    public Process exec(String[] cmdarray, String[] envp) throws IOException {
        return Runtime.getRuntime().exec(cmdarray, envp);
    }
}

/*
 * Assembles and links a three-instruction ARM program with the GNU tools on the PATH, registers
 * its folder as a workspace project, then checks that UiHelper maps code addresses back to source
 * lines by opening prog.s on the matching line. Addresses go in either with an ELF path or through
 * a launch configuration built as a dynamic proxy, and a build configuration may supply the tool
 * prefix. An address outside the program returns false. When it is reached through a launch
 * configuration, it also shows an error dialog, which a timer finds, records and closes.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AddressTest {

    private static final String SOURCE = " .syntax unified\n .thumb\n .global _start\n_start:\n"
            + " movs r0, #1\n movs r1, #2\n b _start\n";
    /**
     * Lies beyond the three instructions linked from 0x08000000, so no source line matches it.
     */
    private static final long OUTSIDE = 0x09000000L;

    private static Path elf;
    private static IFile source;

    /**
     * Runs the command in the folder with this process's output and fails the test unless it exits
     * with 0, so a missing assembler or linker stops the setup.
     */
    private static void run(Path folder, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /** The program's three instructions at 0x08000000, 0x08000002 and 0x08000004 stand on lines 5 to 7. */
    @BeforeAll
    static void buildFirmware() throws Exception {
        Path folder = Files.createTempDirectory("firmware");
        Files.writeString(folder.resolve("prog.s"), SOURCE);
        // -g keeps line information in the object, which is what lets an address be traced back to
        // a line of prog.s.
        run(folder, "arm-none-eabi-as", "-g", "-o", "prog.o", folder.resolve("prog.s").toString());
        // Placing the text section at 0x08000000 fixes the instruction addresses that every test
        // relies on.
        run(folder, "arm-none-eabi-ld", "-Ttext=0x08000000", "-o", "prog.elf", "prog.o");
        elf = folder.resolve("prog.elf");
        // The project's location is the temp folder, so prog.s is a workspace file that
        // selectionIn can compare with the editor input.
        source = OpenEditorTest.createProject("firmware", folder).getFile("prog.s");
    }

    private static void assertLine(int line) {
        assertEquals(line - 1, OpenEditorTest.selectionIn(source).getStartLine());
    }

    /** A launch configuration of the caller, answering the given string attributes. */
    private static ILaunchConfiguration launchConfiguration(Map<String, String> attributes) {
        // Every call is answered as a string attribute read: args[0] is the key and args[1] the
        // default returned for absent keys, so only calls of that shape get a meaningful answer.
        return (ILaunchConfiguration) Proxy.newProxyInstance(AddressTest.class.getClassLoader(),
                new Class<?>[] { ILaunchConfiguration.class },
                (proxy, method, args) -> attributes.getOrDefault(args[0], (String) args[1]));
    }

    /**
     * Concatenates the text of all labels below the parent, depth first, so the dialog message can
     * be compared whatever composites wrap it.
     */
    private static String labels(Composite parent) {
        String text = "";
        for (Control child : parent.getChildren()) {
            text += child instanceof Label ? ((Label) child).getText()
                    : child instanceof Composite ? labels((Composite) child) : "";
        }
        return text;
    }

    @Test
    public void withoutConfigurationTheSourceLinesOpen() {
        assertTrue(UiHelper.openEditorOnAddressInElf(null, elf.toString(), 0x08000000L));
        assertLine(5);
        assertTrue(UiHelper.openEditorOnAddressInElf(null, elf.toString(), 0x08000002L));
        assertLine(6);
    }

    @Test
    public void theConfigurationGivesTheToolPrefix() {
        // Each lambda is a configuration whose C tool command is the given string;
        // BuildSetupUtilities turns arm-none-eabi-gcc into the prefix arm-none-eabi-, and
        // no-such-gcc into no-such-, which names no addr2line.
        IConfiguration arm = extension -> () -> "arm-none-eabi-gcc";
        IConfiguration other = extension -> () -> "no-such-gcc";

        assertTrue(UiHelper.openEditorOnAddressInElf(arm, elf.toString(), 0x08000004L));
        assertLine(7);

        // The logged address is in hex, without 0x or leading zeros.
        assertEquals(List.of("openEditorOnAddress 8000004: Failed to execute addr2line"), OpenEditorTest
                .logged(() -> assertFalse(UiHelper.openEditorOnAddressInElf(other, elf.toString(), 0x08000004L))));
    }

    @Test
    public void launchConfigurationProgramIsFoundInItsProject() {
        // Only the program name and project attributes are set; every other attribute read falls
        // back to the default its caller passes.
        UiHelper.openEditorOnAddress(launchConfiguration(Map.of("org.eclipse.cdt.launch.PROGRAM_NAME", "prog.elf",
                "org.eclipse.cdt.launch.PROJECT_ATTR", "firmware")), 0x08000002L);
        assertLine(6);
    }

    @Test
    public void addressOutsideTheProgramOpensNothing() {
        assertFalse(UiHelper.openEditorOnAddressInElf(null, elf.toString(), OUTSIDE));

        Display display = Display.getCurrent();
        List<String> shown = new ArrayList<>();
        // openEditorOnAddress does not return while the dialog is open, so the answer is scheduled
        // first: a timer that runs inside the dialog's event loop, checks every 100 ms for a shell
        // whose data is a MessageDialog, records its title and labels and closes it.
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.getData() instanceof MessageDialog) {
                        shown.add(shell.getText() + ": " + labels(shell));
                        shell.close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, answer);
        UiHelper.openEditorOnAddress(launchConfiguration(Map.of("org.eclipse.cdt.launch.PROGRAM_NAME", elf.toString())),
                OUTSIDE);
        // The dialog prints the address as 0x9000000, with its leading zero dropped.
        assertEquals(List.of("Open editor failed: No sourcefile available for address: 0x9000000"), shown);
    }
}

/*
 * Runs each command-line tool on fresh copies of the stub modules, one folder per test, then
 * compares what the tool printed to standard output and standard error with expected text and
 * inspects the files it wrote. copy fills a folder and returns its file: address; run swaps both
 * standard streams for buffers around a tool and keeps their text in out and err for the asserts.
 * ModuleContext caches loaded modules by address for the life of the JVM, so giving each test its
 * own folder keeps one test's modules from being served to another.
 */
package com.selvatec.principia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * Runs each tool as a user does, on copies of the modules in stubs/. The working folder is
 * target/.
 */
public class ToolsTest {

    /** The modules that the module server serves. */
    static final File MODULES = new File("../../stubs/modules/principia/0_00_50");

    /**
     * Standard output text of the last run call that returned normally; err holds standard error
     * the same way.
     */
    private String out;

    private String err;

    /**
     * Copies the modules into a folder.
     *
     * @return  file: address of the folder, ending with '/'.
     */
    static String copy(File folder) throws Exception {
        // Files.copy does not create the target's parent folders, so the folder must exist first.
        folder.mkdirs();
        for (File file : MODULES.listFiles()) {
            // REPLACE_EXISTING lets the test run again over copies left under target/ by an
            // earlier run.
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
        // reduceToBasicRules refuses to write over an existing file, and makeReducedModule and
        // main both expect a tool to create this one.
        new File(folder, "prophilbert1_1.00.00_1.00.00.qedeq").delete();
        // File.toURI ends the address with '/' only for an existing directory, which mkdirs has
        // just made sure of.
        return folder.getAbsoluteFile().toURI().toString();
    }

    /**
     * The old streams are restored in finally, so a throwing tool cannot leave later tests writing
     * into these buffers.
     */
    private void run(Runnable tool) {
        final PrintStream o = System.out;
        final PrintStream e = System.err;
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final ByteArrayOutputStream be = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before toString reads it.
        System.setOut(new PrintStream(bo, true));
        System.setErr(new PrintStream(be, true));
        try {
            tool.run();
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        out = bo.toString();
        err = be.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void checkModule() throws Exception {
        final String m = copy(new File("check"));
        // The list mixes valid modules, three faulty ones, an address without rule version and an
        // absent file, so the tool must carry on past each failure.
        run(() -> CheckModule.main(new String[] {"-l", "1", m + "proptheo1_1.00.00_1.00.00.qedeq",
            m + "properror1_1.00.00_1.00.00.qedeq", m + "properror2_1.00.00_1.00.00.qedeq",
            m + "properror3_1.00.00_1.00.00.qedeq", m + "proptheo2_1.00.00_1.00.00.qedeq",
            m + "predtheo1_1.00.00_1.00.00.qedeq", m + "prophilbert1_1.00.00_1.02.00.qedeq",
            m + "nothing.qedeq", m + "missing_1.00.00_1.00.00.qedeq"}));
        // Only the four valid modules are reported as checked, in the given order.
        assertEquals("checked:\n  " + m + "proptheo1_1.00.00_1.00.00.qedeq\nchecked:\n  " + m
            + "proptheo2_1.00.00_1.00.00.qedeq\nchecked:\n  " + m
            + "predtheo1_1.00.00_1.00.00.qedeq\nchecked:\n  " + m
            + "prophilbert1_1.00.00_1.02.00.qedeq\n", out);
        // propaxiom is imported by several of these modules but is logged at most once, because a
        // loaded module is kept in memory; indexOf and lastIndexOf agree only for one or no
        // occurrence.
        assertEquals(err, err.indexOf("propaxiom"), err.lastIndexOf("propaxiom"));
        // Row 10, column 12 is where the comma after the line number 2 is missing; the message
        // echoes that line and puts a caret under the column.
        assertTrue(err, err.contains("properror1_1.00.00_1.00.00.qedeq:10:12:\n',' or ')' expected\n"
            + "    LINE(2 IMPL(IMPL(OR(A, A), A), IMPL(IMPL(A, OR(A, A)), IMPL(A, A))), SUBST(1, B, "
            + "OR(A, A), C, A)),\n           ^\n"));
        assertTrue(err, err.contains("properror2_1.00.00_1.00.00.qedeq:12:13:\n"
            + "formula does not follow by MP\n"));
        // SYLL is refused because the file name gives rule version 1.00.00.
        assertTrue(err, err.contains("properror3_1.00.00_1.00.00.qedeq:15:25:\n"
            + "rule SYLL needs rule version 1.02.00\n"));
        // These come from loadModule's address check and from opening a file that is not there.
        assertTrue(err, err.contains("module address without rule version: " + m + "nothing.qedeq"));
        assertTrue(err, err.contains("missing_1.00.00_1.00.00.qedeq (No such file or directory)"));
    }

    @Test
    public void makeHtmlModule() throws Exception {
        final String m = copy(new File("html"));
        // Log level 0 keeps loading silent, so the failure message is the last text on standard
        // error.
        run(() -> MakeHtmlModule.main(new String[] {"-l", "0", m + "predtheo1_1.00.00_1.00.00.qedeq",
            m + "properror1_1.00.00_1.00.00.qedeq"}));
        assertEquals("", out);
        assertTrue(err, err.endsWith("creation of html file failed for:\n  " + m
            + "properror1_1.00.00_1.00.00.qedeq\n"));
        final String html = read(new File("html/predtheo1_1.00.00_1.00.00.html"));
        assertTrue(html, html.contains("<tr><td>pr</td><td>predaxiom_1.00.00_1.00.00.qedeq</td></tr>"));
        assertTrue(html, html.contains("<tr><td>2</td><td>(&forall;x P(x) &rarr; &forall;y P(y))"
            + "</td><td>GEN(1, y)</td></tr>"));
        // A module that fails to load leaves no HTML file.
        assertFalse(new File("html/properror1_1.00.00_1.00.00.html").exists());
    }

    @Test
    public void makeCompressedModule() throws Exception {
        final String m = copy(new File("compress"));
        run(() -> MakeCompressedModule.main(new String[] {m + "prophilbert3_1.00.00_1.02.00.qedeq"}));
        assertEquals("compressed:\n  " + m + "prophilbert3_1.00.00_1.02.00.qedeq\n", out);
        final String text = read(new File("compress/prophilbert3_1.00.00_1.02.00.qedeq"));
        assertTrue(text, text.contains("PROOF(\n"
            + "    LINE(1, IMPL(A, OR(A, A)), INST(pa.ax2, B, A)),\n"
            + "    LINE(2, IMPL(OR(A, A), A), ADD(pa.ax1)),\n"
            + "    LINE(5, IMPL(A, A), SYLL(1, 2)))),\n"));
        assertTrue(text, text.contains("PROOF(\n"
            + "    LINE(2, IMPL(A, A), ADD(h3)),\n"
            + "    LINE(3, OR(NOT(A), A), DEF(2, pa.def1)))))\n"));
        // The rewritten file must still pass the checker.
        assertTrue(CheckModule.checkModule(m + "prophilbert3_1.00.00_1.02.00.qedeq"));
    }

    @Test
    public void makeReducedModule() throws Exception {
        final String m = copy(new File("reduce"));
        final String[] args = {m + "prophilbert1_1.00.00_1.02.00.qedeq"};
        run(() -> MakeReducedModule.main(args));
        assertEquals("created:\n  " + args[0] + "\n", out);
        final String text = read(new File("reduce/prophilbert1_1.00.00_1.00.00.qedeq"));
        assertFalse(text, text.contains("INST") || text.contains("SYLL"));
        assertTrue(text, text.contains("    LINE(3_4, IMPL(IMPL(A, OR(A, A)), IMPL(A, A)), "
            + "DEF(3_3, pa.def1)),\n    LINE(3, IMPL(A, A), MP(1, 3_4)))),\n"));
        assertTrue(CheckModule.checkModule(m + "prophilbert1_1.00.00_1.00.00.qedeq"));
        // The 1.00.00 file now exists, so reduceToBasicRules throws and nothing reaches standard
        // output.
        run(() -> MakeReducedModule.main(args));
        assertEquals("", out);
        assertTrue(err, err.contains("exists already"));
        assertTrue(err, err.endsWith("creation of rule reduced module file failed for:\n  " + args[0]
            + "\n"));
    }

    @Test
    public void main() throws Exception {
        // The path mirrors ModuleContext's buffer layout, buffer folder then host then path, so
        // Main's web addresses find these copies and nothing is fetched.
        final File buffer = new File(
            "com/selvatec/principia/buffer/www.principia-modules.example/principia/0_00_50");
        copy(buffer);
        // Any copied HTML files are removed, so the exists checks below show that Main wrote them.
        for (File file : buffer.listFiles()) {
            if (file.getName().endsWith(".html")) {
                file.delete();
            }
        }
        run(() -> Main.main(new String[0]));
        final String a = "  http://www.principia-modules.example/principia/0_00_50/";
        assertEquals("checked:\n" + a + "proptheo1_1.00.00_1.00.00.qedeq\ncompressed:\n" + a
            + "prophilbert3_1.00.00_1.02.00.qedeq\ncreated:\n" + a
            + "prophilbert1_1.00.00_1.02.00.qedeq\n", out);
        assertTrue(err, err.contains("properror3_1.00.00_1.00.00.qedeq:15:25:"));
        // Main must have written these HTML files and the rule reduced prophilbert1 module into
        // the buffer folder.
        for (String name : new String[] {"proptheo1_1.00.00_1.00.00.html",
                "proptheo2_1.00.00_1.00.00.html", "predaxiom_1.00.00_1.00.00.html",
                "predtheo1_1.00.00_1.00.00.html", "prophilbert1_1.00.00_1.00.00.qedeq"}) {
            assertTrue(name, new File(buffer, name).exists());
        }
    }

}

/*
 * Feeds the checker small modules, each written to a file under rules/, that each break one rule,
 * and expects loading to fail with a given description at a given place. refused wraps the items
 * in a module that imports the stub propaxiom and predaxiom modules, then matches the error's
 * description and the text at its column against the expected marker. The remaining tests cover
 * duplicate names, self import, the log level check, and a reduction that lacks the axiom it
 * needs.
 */
package com.selvatec.principia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvatec.principia.io.ParsingException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Each rule refuses a wrong line at the offending element.
 */
public class RulesTest {

    /**
     * file: address of the stub module folder, ending with '/', put into the import strings.
     */
    private static final String MODULES = new File("../../stubs/modules/principia/0_00_50")
        .getAbsoluteFile().toURI().toString();

    /**
     * Numbers the files of refused, so each call writes and loads a module at a new address.
     */
    private static int count = 0;

    /**
     * Loads a module of rule version 1.01.00 with the given items, which import propaxiom as pa
     * and predaxiom as pr, and expects an error at the place where marker stands.
     */
    private static void refused(String items, String marker, String description)
            throws Exception {
        // The file name sets rule version 1.01.00, which accepts INST but not SYLL.
        final File file = new File("rules/m" + ++count + "_1.00.00_1.01.00.qedeq");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("MODULE(IMPORTS(IMPORT(pa, \"" + MODULES
            + "propaxiom_1.00.00_1.00.00.qedeq\"), IMPORT(pr, \"" + MODULES
            + "predaxiom_1.00.00_1.00.00.qedeq\")),\n" + items + ")").getBytes("UTF-8"));
        try {
            ModuleContext.loadModule(file.toURI().toString());
            fail("no error: " + items);
        } catch (ParsingException e) {
            assertEquals(items, description, e.getDescription());
            // Columns are 1-based, so an error at column 12 must find the marker at index 11 of
            // the echoed line.
            assertTrue(e.getLine(), e.getLine().substring(e.getColumn() - 1).startsWith(marker));
        }
    }

    private static String proof(String formula, String lines) {
        return "PROPOSITION(p, " + formula + ", PROOF(" + lines + "))";
    }

    @Test
    public void propositionalRules() throws Exception {
        refused(proof("IMPL(A, B)", "LINE(1, IMPL(A, B), ADD(pa.def1))"), "pa.def1",
            "axiom or proposition expected");
        refused(proof("A", "LINE(1, IMPL(A, OR(A, B)), ADD(pa.ax2)), LINE(2, A, MP(1, 1))"),
            "MP(1, 1)", "MP does not apply to lines 1 and 1");
        refused(proof("IMPL(B, OR(B, A))", "LINE(1, IMPL(A, OR(A, B)), ADD(pa.ax2)), "
            + "LINE(2, IMPL(B, OR(B, A)), SUBST(1, B, A, A, B)), LINE(3, IMPL(B, OR(B, A)), "
            + "SUBST(1, A, B))"), "IMPL(B, OR(B, A)), SUBST(1, A, B)",
            "formula does not follow by SUBST");
        refused(proof("A", "LINE(1, IMPL(B, OR(B, A)), INST(pa.ax2, A, B))"),
            "IMPL(B, OR(B, A)), INST", "formula does not follow by INST");
        refused(proof("OR(NOT(A), B)", "LINE(1, IMPL(A, OR(A, B)), ADD(pa.ax2)), "
            + "LINE(2, OR(NOT(A), OR(A, B)), DEF(1, pa.def1)), LINE(3, OR(NOT(A), B), DEF(1, pa.def1))"),
            "OR(NOT(A), B), DEF", "formula does not follow by DEF");
        refused(proof("IMPL(A, A)", "LINE(1, IMPL(A, OR(A, A)), INST(pa.ax2, B, A)), "
            + "LINE(2, IMPL(OR(A, A), A), ADD(pa.ax1)), LINE(3, IMPL(A, A), SYLL(1, 2))"),
            "SYLL(1, 2)", "rule SYLL needs rule version 1.02.00");
        // The axiom q stands after the proposition, and at the marker it is still unknown.
        refused(proof("A", "LINE(1, A, ADD(q))") + ", AXIOM(q, A)", "q)",
            "unknown reference: q");
        refused(proof("IMPL(A, B)", "LINE(1, IMPL(A, OR(A, B)), ADD(pa.ax2))"), "IMPL(A, OR",
            "last line is not the proposition's formula");
    }

    @Test
    public void predicateRules() throws Exception {
        // In each of these axioms the marker is the argument of the wrong kind.
        refused("AXIOM(a, FORALL(P, A))", "P, A)", "subject variable expected");
        refused("AXIOM(a, IMPL(P(X), A))", "X), A)", "subject variable expected");
        refused("AXIOM(a, IMPL(x, A))", "x, A)", "formula expected");
        // GEN over y is refused because y is free in the antecedent P(y).
        refused(proof("A", "LINE(1, IMPL(P(y), EXISTS(x, P(x))), ADD(pr.pax2)), "
            + "LINE(2, IMPL(P(y), FORALL(y, EXISTS(x, P(x)))), GEN(1, y))"), "GEN",
            "y is free in P(y)");
        // PART over y is refused because y is free in the consequent P(y).
        refused(proof("A", "LINE(1, IMPL(FORALL(x, P(x)), P(y)), ADD(pr.pax1)), "
            + "LINE(2, IMPL(EXISTS(y, FORALL(x, P(x))), P(y)), PART(1, y))"), "PART",
            "y is free in P(y)");
        final String pax1 = "LINE(1, IMPL(FORALL(x, P(x)), P(y)), ADD(pr.pax1)), ";
        // Replacing P(z) by Q(x) puts x under FORALL(x, ...).
        refused(proof("A", pax1 + "LINE(2, IMPL(FORALL(x, Q(x)), Q(x)), SUBST(1, P(z), Q(x)))"),
            "SUBST", "substitution would bind x");
        // P(y) would become EXISTS(y, R(y, y)), so the y put in for z is captured.
        refused(proof("A", pax1 + "LINE(2, A, SUBST(1, P(z), EXISTS(y, R(z, y))))"), "SUBST",
            "substitution would bind y");
        refused(proof("A", pax1 + "LINE(2, IMPL(FORALL(x, AND(P(x), Q(y))), AND(P(y), Q(y))), "
            + "SUBST(1, P(z), AND(P(z), Q(y)))), LINE(3, A, SUBST(2, y, x))"), "SUBST(2",
            "substitution would bind x");
    }

    @Test
    public void modules() throws Exception {
        refused("AXIOM(a, A), AXIOM(a, B)", "a, B)", "name is not unique: a");
        // No mkdirs here: rules/ exists from the refused call above.
        final File file = new File("rules/self_1.00.00_1.00.00.qedeq");
        Files.write(file.toPath(), "MODULE(IMPORTS(IMPORT(s, \"self_1.00.00_1.00.00.qedeq\")), AXIOM(a, A))"
            .getBytes("UTF-8"));
        try {
            ModuleContext.loadModule(file.toURI().toString());
            fail();
        } catch (ParsingException e) {
            assertTrue(e.getDescription(), e.getDescription().startsWith("module imports itself"));
        }
        try {
            ModuleContext.setLogLevel(-1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("log level must not be negative: -1", e.getMessage());
        }
    }

    @Test
    public void reductionNeedsAxiom() throws Exception {
        // Rule version 1.02.00 permits SYLL, so loading succeeds and the failure comes from the
        // reduction.
        final File file = new File("rules/syll_1.00.00_1.02.00.qedeq");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("MODULE(IMPORTS(IMPORT(t1, \"" + MODULES
            + "proptheo1_1.00.00_1.00.00.qedeq\")), PROPOSITION(p, IMPL(A, A), PROOF("
            + "LINE(1, IMPL(A, A), ADD(t1.theo2)), LINE(2, IMPL(A, A), SYLL(1, 1)))))")
            .getBytes("UTF-8"));
        try {
            ModuleContext.reduceToBasicRules(file.toURI().toString());
            fail();
        } catch (ParsingException e) {
            assertEquals("SYLL needs the axiom IMPL(IMPL(A, B), IMPL(OR(C, A), OR(C, B))) in this "
                + "module or its imports", e.getDescription());
        }
        // The error comes before anything is written, so no reduced file is left behind.
        assertTrue(!new File("rules/syll_1.00.00_1.00.00.qedeq").exists());
    }

}

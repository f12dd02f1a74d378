package com.selvatec.principia.module;

import com.selvatec.principia.io.ParsingException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module: its text read into elements, its imports, and its items checked.
 */
public class Module {

    /** The rules of derivation and the rule version each needs. */
    private static final String[] RULES = {"ADD", "1.00.00", "MP", "1.00.00", "SUBST", "1.00.00",
        "DEF", "1.00.00", "GEN", "1.00.00", "PART", "1.00.00", "INST", "1.01.00",
        "SYLL", "1.02.00"};

    /** The axiom that SYLL is reduced with. */
    private static final String AX4 = "IMPL(IMPL(A, B), IMPL(OR(C, A), OR(C, B)))";

    /** The definition that SYLL is reduced with. */
    private static final String DEF1 = "IMPL(A, B), OR(NOT(A), B)";

    /** Address of the module. */
    final String address;

    /** Local copy of the module. */
    final File file;

    /** Rule version, from the address. */
    final String ruleVersion;

    /** Lines of the text, for error messages. */
    private String[] lines = new String[0];

    /** The one element of the module's text. */
    private Element root;

    /** Imported modules by label. */
    private final Map imports = new LinkedHashMap();

    /** Checked items by name. */
    private final Map items = new HashMap();

    /**
     * Constructor.
     *
     * @param   address     Address of the module.
     * @param   file        Local copy of the module.
     * @param   ruleVersion Rule version of the module.
     */
    Module(String address, File file, String ruleVersion) {
        this.address = address;
        this.file = file;
        this.ruleVersion = ruleVersion;
    }

    /**
     * Get the local copy of the module.
     *
     * @return  Local file.
     */
    public File getFile() {
        return file;
    }

    /**
     * Get the one element of the module's text: MODULE(...).
     *
     * @return  Root element.
     */
    public Element getElement() {
        return root;
    }

    /**
     * Reads the text, loads the imports and checks the items.
     *
     * @param   text    Text of the local copy.
     * @throws  IOException         An import could not be read.
     * @throws  ParsingException    Something is wrong in the text, or in an import.
     */
    void load(String text) throws IOException, ParsingException {
        // The limit -1 keeps trailing empty lines, and \r?\n also splits CRLF text, so lines[row -
        // 1] matches the parser's rows.
        lines = text.split("\r?\n", -1);
        root = new Parser(this, text).parse();
        expect(root, "MODULE", -1);
        int first = 0;
        // IMPORTS is taken only as the first argument and only as a name; in any other place it
        // fails the kind check below.
        if (root.get(0).getName().equals("IMPORTS") && !root.get(0).isString()) {
            first = 1;
            expect(root.get(0), "IMPORTS", -1);
            for (int i = 0; i < root.get(0).size(); i++) {
                final Element imp = root.get(0).get(i);
                expect(imp, "IMPORT", 2);
                final String label = name(imp.get(0));
                if (!imp.get(1).isString()) {
                    throw error(imp.get(1), "address expected");
                }
                if (imports.containsKey(label)) {
                    throw error(imp.get(0), "label is not unique: " + label);
                }
                // A relative import address is resolved against this module's address.
                final String a = new URL(new URL(address), imp.get(1).getName()).toExternalForm();
                // LOADING holds the modules still being loaded, so an import cycle of any length
                // is reported here.
                if (ModuleContext.LOADING.contains(a)) {
                    throw error(imp.get(1), "module imports itself: " + a);
                }
                // The LinkedHashMap keeps import order, which is also the order in which find
                // searches.
                imports.put(label, ModuleContext.loadModule(a));
            }
        }
        for (int i = first; i < root.size(); i++) {
            final Element item = root.get(i);
            final String kind = item.isString() ? "" : item.getName();
            if (!kind.equals("AXIOM") && !kind.equals("DEFINITION")
                    && !kind.equals("PROPOSITION")) {
                throw error(item, "AXIOM, DEFINITION or PROPOSITION expected");
            }
            // Gives AXIOM(name, formula), DEFINITION(name, formula, formula) and PROPOSITION(name,
            // formula, proof).
            expect(item, kind, kind.equals("AXIOM") ? 2 : 3);
            final String name = name(item.get(0));
            if (items.containsKey(name)) {
                throw error(item.get(0), "name is not unique: " + name);
            }
            Logic.checkFormula(this, item.get(1));
            if (kind.equals("DEFINITION")) {
                Logic.checkFormula(this, item.get(2));
            } else if (kind.equals("PROPOSITION")) {
                checkProof(item);
            }
            // An item is registered only after its check, so a proof can reference earlier items
            // but not itself.
            items.put(name, item);
        }
    }

    /**
     * Checks the proof of a proposition.
     *
     * @param   proposition PROPOSITION(name, formula, PROOF(...)).
     * @throws  ParsingException    The proof is wrong.
     */
    private void checkProof(Element proposition) throws ParsingException {
        final Element proof = proposition.get(2);
        // With -1 the proof has at least one line, so formula is non-null at the final comparison.
        expect(proof, "PROOF", -1);
        final Map formulas = new HashMap();
        Element formula = null;
        for (int i = 0; i < proof.size(); i++) {
            final Element line = proof.get(i);
            expect(line, "LINE", 3);
            final String label = name(line.get(0));
            if (formulas.containsKey(label)) {
                throw error(line.get(0), "label is not unique: " + label);
            }
            formula = line.get(1);
            Logic.checkFormula(this, formula);
            if (!derive(line.get(2), formulas, formula).equals(formula)) {
                throw error(formula, "formula does not follow by " + line.get(2).getName());
            }
            // A line is registered after its check, so it can never refer to itself or to later
            // lines.
            formulas.put(label, formula);
        }
        if (!formula.equals(proposition.get(1))) {
            throw error(formula, "last line is not the proposition's formula");
        }
    }

    /**
     * Applies the rule of a proof line.
     *
     * @param   reason      The rule with its arguments.
     * @param   formulas    The formulas of the earlier lines by label.
     * @param   formula     The line's formula.
     * @return  What the rule gives; for DEF the line's formula if it follows.
     * @throws  ParsingException    The rule can not be applied.
     */
    private Element derive(Element reason, Map formulas, Element formula)
            throws ParsingException {
        final String rule = reason.isString() ? "" : reason.getName();
        int k = 0;
        while (k < RULES.length && !RULES[k].equals(rule)) {
            k += 2;
        }
        if (k >= RULES.length) {
            throw error(reason, "unknown rule: " + rule);
        }
        // Lexical comparison: a module with rule version 1.01.00 may use INST but not SYLL.
        if (ruleVersion.compareTo(RULES[k + 1]) < 0) {
            throw error(reason, "rule " + rule + " needs rule version " + RULES[k + 1]);
        }
        final boolean pairs = rule.equals("SUBST") || rule.equals("INST");
        final int n = reason.size();
        // SUBST and INST take a reference plus variable and formula pairs, so an odd count of at
        // least 3. ADD takes 1 argument and every other rule takes 2.
        if (pairs ? n < 3 || n % 2 == 0 : n != (rule.equals("ADD") ? 1 : 2)) {
            throw error(reason, "wrong number of arguments for " + rule);
        }
        if (rule.equals("ADD") || rule.equals("INST")) {
            final Element item = item(reason.get(0));
            if (item.getName().equals("DEFINITION")) {
                throw error(reason.get(0), "axiom or proposition expected");
            }
            return rule.equals("ADD") ? item.get(1) : substitute(reason, item.get(1));
        }
        final Element f = line(formulas, reason.get(0));
        if (rule.equals("SUBST")) {
            return substitute(reason, f);
        }
        if (rule.equals("DEF")) {
            final Element definition = item(reason.get(1));
            if (!definition.getName().equals("DEFINITION")) {
                throw error(reason.get(1), "definition expected");
            }
            // When the formulas are not alike, this returns f, which then differs from the line's
            // formula and fails the check in checkProof.
            return Logic.defAlike(f, formula, definition) ? formula : f;
        }
        if (rule.equals("MP") || rule.equals("SYLL")) {
            final Element g = line(formulas, reason.get(1));
            final boolean mp = rule.equals("MP");
            // MP(l1, l2) with l1 = A and l2 = IMPL(A, B) gives B. SYLL(l1, l2) with IMPL(A, B) and
            // IMPL(B, C) gives IMPL(A, C).
            if (!g.getName().equals("IMPL") || !mp && !f.getName().equals("IMPL")
                    || !g.get(0).equals(mp ? f : f.get(1))) {
                throw error(reason, rule + " does not apply to lines " + reason.get(0) + " and "
                    + reason.get(1));
            }
            return mp ? g.get(1) : implication(f.get(0), g.get(1));
        }
        // GEN or PART
        final Element x = reason.get(1);
        if (!Logic.isSubjectVariable(x)) {
            throw error(x, "subject variable expected");
        }
        if (!f.getName().equals("IMPL")) {
            throw error(reason, rule + " needs an implication");
        }
        final boolean gen = rule.equals("GEN");
        if (Logic.isFree(x.getName(), f.get(gen ? 0 : 1))) {
            throw error(reason, x + " is free in " + f.get(gen ? 0 : 1));
        }
        final List args = new ArrayList();
        args.add(x);
        args.add(f.get(gen ? 1 : 0));
        final Element q = new Element(gen ? "FORALL" : "EXISTS", args);
        return gen ? implication(f.get(0), q) : implication(q, f.get(1));
    }

    /**
     * Makes the implication IMPL(f, g).
     *
     * @param   f   Premise.
     * @param   g   Conclusion.
     * @return  IMPL(f, g).
     */
    private static Element implication(Element f, Element g) {
        final List args = new ArrayList();
        args.add(f);
        args.add(g);
        return new Element("IMPL", args);
    }

    /**
     * Substitutes the variable and formula pairs that follow the first argument of SUBST or INST.
     *
     * @param   reason  SUBST(i, v1, f1, ...) or INST(ref, v1, f1, ...).
     * @param   f       Formula to substitute in.
     * @return  The new formula.
     * @throws  ParsingException    A pair is wrong, or a variable would become bound.
     */
    private Element substitute(Element reason, Element f) throws ParsingException {
        final Map map = new HashMap();
        for (int i = 1; i < reason.size(); i += 2) {
            final Element v = reason.get(i);
            final Element by = reason.get(i + 1);
            if (Logic.isSubjectVariable(v)) {
                if (!Logic.isSubjectVariable(by)) {
                    throw error(by, "subject variable expected");
                }
            } else {
                if (!Logic.isVariable(v)) {
                    throw error(v, "variable expected");
                }
                Logic.checkFormula(this, v);
                for (int j = 0; j < v.size(); j++) {
                    // Parameters must be distinct, since P(x, x) could not map x to two different
                    // arguments.
                    if (v.args.lastIndexOf(v.get(j)) != j) {
                        throw error(v.get(j), "subject variables must be distinct");
                    }
                }
                Logic.checkFormula(this, by);
            }
            // Keys are names only, so P and P(x) in one reason count as the same variable.
            if (map.put(v.getName(), new Element[] {v, by}) != null) {
                throw error(v, "variable is substituted twice: " + v.getName());
            }
        }
        return Logic.substitute(this, reason, f, map, new ArrayList());
    }

    /**
     * Finds the item that a reference names: an item of this module before the current one, or
     * label.name of an imported module.
     *
     * @param   ref Reference.
     * @return  The item.
     * @throws  ParsingException    There is no such item.
     */
    private Element item(Element ref) throws ParsingException {
        final String name = name(ref);
        Element item = (Element) items.get(name);
        final int dot = name.indexOf('.');
        // A local item wins over label.name. items holds only items already checked, and an import
        // only its own items, not those it imports.
        if (item == null && dot > 0 && imports.containsKey(name.substring(0, dot))) {
            item = (Element) ((Module) imports.get(name.substring(0, dot))).items.get(
                name.substring(dot + 1));
        }
        if (item == null) {
            throw error(ref, "unknown reference: " + name);
        }
        return item;
    }

    /**
     * Finds the formula of an earlier proof line.
     *
     * @param   formulas    Formulas of the earlier lines by label.
     * @param   ref         Label.
     * @return  The formula.
     * @throws  ParsingException    There is no such line.
     */
    private Element line(Map formulas, Element ref) throws ParsingException {
        final Element formula = (Element) formulas.get(name(ref));
        if (formula == null) {
            throw error(ref, "no earlier line with label " + ref);
        }
        return formula;
    }

    /**
     * Checks that an element is a name without arguments.
     *
     * @param   e   Element.
     * @return  The name.
     * @throws  ParsingException    It is no name.
     */
    private String name(Element e) throws ParsingException {
        if (e.isString() || e.size() > 0) {
            throw error(e, "name expected");
        }
        return e.getName();
    }

    /**
     * Checks that an element has a name and a number of arguments.
     *
     * @param   e       Element.
     * @param   name    Expected name.
     * @param   size    Expected number of arguments, -1 for at least one.
     * @throws  ParsingException    It has not.
     */
    private void expect(Element e, String name, int size) throws ParsingException {
        if (e.isString() || !e.getName().equals(name)
                || (size < 0 ? e.size() == 0 : e.size() != size)) {
            throw error(e, name + (size < 0 ? " with arguments" : " with " + size + " arguments")
                + " expected");
        }
    }

    /**
     * Makes the error for an element of this module.
     *
     * @param   e           Offending element.
     * @param   description What is wrong.
     * @return  The error.
     */
    ParsingException error(Element e, String description) {
        return error(e.row, e.column, description);
    }

    /**
     * Makes the error for a position in this module's text.
     *
     * @param   row         Row, 1-based.
     * @param   column      Column, 1-based.
     * @param   description What is wrong.
     * @return  The error.
     */
    ParsingException error(int row, int column, String description) {
        // An element made without a position has row 0 and so gets an empty line text.
        return new ParsingException(file.getPath(), row, column,
            row > 0 && row <= lines.length ? lines[row - 1] : "", description);
    }

    /**
     * In every proof drops the lines whose formula an earlier line already has, pointing their
     * references at that line, then the lines that the last line does not need.
     */
    void compress() {
        for (int n = 0; n < root.size(); n++) {
            if (!root.get(n).getName().equals("PROPOSITION")) {
                continue;
            }
            // The proof's argument list is changed in place.
            final List proof = root.get(n).get(2).args;
            final Map first = new HashMap();
            final Map replaced = new HashMap();
            final List kept = new ArrayList();
            for (int i = 0; i < proof.size(); i++) {
                final Element line = (Element) proof.get(i);
                final Element reason = line.get(2);
                // References are redirected before the duplicate check, so kept lines point only
                // at the first line with each formula.
                for (int j = 0; j < lineReferences(reason); j++) {
                    final Object label = replaced.get(reason.get(j).getName());
                    if (label != null) {
                        // The new label element has no position.
                        reason.args.set(j, new Element((String) label));
                    }
                }
                // Keyed by formula, and keys are equal when written alike.
                final String label = (String) first.get(line.get(1));
                if (label == null) {
                    first.put(line.get(1), line.get(0).getName());
                    kept.add(line);
                } else {
                    replaced.put(line.get(0).getName(), label);
                }
            }
            final List needed = new ArrayList();
            // The last line may itself be a duplicate, so the needed line is found through its
            // formula.
            needed.add(first.get(((Element) proof.get(proof.size() - 1)).get(1)));
            // Goes backwards because references point only at earlier lines, so a line's use is
            // known before the line is reached. Removing at i leaves the lower indices valid.
            for (int i = kept.size() - 1; i >= 0; i--) {
                final Element line = (Element) kept.get(i);
                if (needed.contains(line.get(0).getName())) {
                    for (int j = 0; j < lineReferences(line.get(2)); j++) {
                        needed.add(line.get(2).get(j).getName());
                    }
                } else {
                    kept.remove(i);
                }
            }
            proof.clear();
            proof.addAll(kept);
        }
    }

    /**
     * Get the number of arguments of a rule that are labels of proof lines.
     *
     * @param   reason  Rule with its arguments.
     * @return  Number of leading arguments that are labels.
     */
    private static int lineReferences(Element reason) {
        // ADD and INST refer to items. MP and SYLL refer to two lines; SUBST, DEF, GEN and PART
        // refer to one line as their first argument.
        final String rule = reason.getName();
        if (rule.equals("ADD") || rule.equals("INST")) {
            return 0;
        }
        return rule.equals("MP") || rule.equals("SYLL") ? 2 : 1;
    }

    /**
     * Replaces every line of INST and SYLL by lines of the rules of version 1.00.00 with the
     * same result.
     *
     * @throws  ParsingException    Axiom or definition for SYLL are missing.
     */
    void reduce() throws ParsingException {
        for (int n = 0; n < root.size(); n++) {
            if (!root.get(n).getName().equals("PROPOSITION")) {
                continue;
            }
            final List proof = root.get(n).get(2).args;
            final Map formulas = new HashMap();
            final StringBuffer text = new StringBuffer("PROOF(");
            for (int i = 0; i < proof.size(); i++) {
                final Element line = (Element) proof.get(i);
                final String l = line.get(0).getName();
                final Element reason = line.get(2);
                // Formulas are registered before expansion, so a SYLL sees the formulas of the
                // original lines it names.
                formulas.put(l, line.get(1));
                if (reason.getName().equals("INST")) {
                    // INST(ref, pairs) becomes l_1 = ADD(ref) followed by l = SUBST(l_1, pairs).
                    final List args = new ArrayList(reason.args);
                    args.set(0, new Element(l + "_1"));
                    text.append("LINE(" + l + "_1, " + item(reason.get(0)).get(1) + ", ADD("
                        + reason.get(0) + ")), LINE(" + l + ", " + line.get(1) + ", "
                        + new Element("SUBST", args) + "), ");
                } else if (reason.getName().equals("SYLL")) {
                    // The SYLL premises are IMPL(f, g) in the first line and IMPL(g, h) in the
                    // second.
                    final Element f = ((Element) formulas.get(reason.get(0).getName())).get(0);
                    final Element g = ((Element) formulas.get(reason.get(0).getName())).get(1);
                    final Element h = ((Element) formulas.get(reason.get(1).getName())).get(1);
                    final String ng = "OR(NOT(" + f + "), " + g + ")";
                    final String nh = "OR(NOT(" + f + "), " + h + ")";
                    // l_1 is AX4, and l_2 applies A:=g, B:=h, C:=NOT(f). l_3 applies MP with
                    // IMPL(g, h) to give IMPL(OR(NOT(f), g), OR(NOT(f), h)). l_4 uses DEF1 to turn
                    // both into IMPL(IMPL(f, g), IMPL(f, h)), and MP with IMPL(f, g) then gives
                    // the line's formula.
                    text.append("LINE(" + l + "_1, " + AX4 + ", ADD(" + find("AXIOM", AX4, n, reason)
                        + ")), LINE(" + l + "_2, IMPL(IMPL(" + g + ", " + h + "), IMPL(" + ng + ", "
                        + nh + ")), SUBST(" + l + "_1, A, " + g + ", B, " + h + ", C, NOT(" + f
                        + "))), LINE(" + l + "_3, IMPL(" + ng + ", " + nh + "), MP(" + reason.get(1)
                        + ", " + l + "_2)), LINE(" + l + "_4, IMPL(IMPL(" + f + ", " + g + "), IMPL("
                        + f + ", " + h + ")), DEF(" + l + "_3, " + find("DEFINITION", DEF1, n, reason)
                        + ")), LINE(" + l + ", " + line.get(1) + ", MP(" + reason.get(0) + ", " + l
                        + "_4)), ");
                } else {
                    text.append(line + ", ");
                }
            }
            // Drops the last ", ". The proof has at least one line, so there is always one to
            // drop.
            text.setLength(text.length() - 2);
            final List lines = new Parser(this, text.append(')').toString()).parse().args;
            proof.clear();
            proof.addAll(lines);
        }
    }

    /**
     * Finds an item by its formulas among this module's items before a given one and the items
     * of the direct imports.
     *
     * @param   kind        AXIOM or DEFINITION.
     * @param   formulas    The item's formulas as they are written.
     * @param   before      Index of the item that needs it.
     * @param   at          Report a missing item at this element.
     * @return  Reference to the item: its name, or label.name.
     * @throws  ParsingException    There is no such item.
     */
    private String find(String kind, String formulas, int before, Element at)
            throws ParsingException {
        // Only items before the proposition are searched, then each direct import in import order.
        for (int i = 0; i < before; i++) {
            if (is(root.get(i), kind, formulas)) {
                return root.get(i).get(0).getName();
            }
        }
        for (Iterator it = imports.keySet().iterator(); it.hasNext(); ) {
            final String label = (String) it.next();
            final Element imported = ((Module) imports.get(label)).root;
            for (int i = 0; i < imported.size(); i++) {
                if (is(imported.get(i), kind, formulas)) {
                    return label + "." + imported.get(i).get(0);
                }
            }
        }
        throw error(at, "SYLL needs the " + kind.toLowerCase() + " " + formulas
            + " in this module or its imports");
    }

    /**
     * Is an item of a kind, with these formulas?
     *
     * @param   item        Item, or the imports.
     * @param   kind        AXIOM or DEFINITION.
     * @param   formulas    The item's formulas as they are written.
     * @return  Is it?
     */
    private static boolean is(Element item, String kind, String formulas) {
        // Compares the whole written item, so the formulas text must use the one-line spacing of
        // Element.toString.
        return item.toString().equals(kind + "(" + item.get(0) + ", " + formulas + ")");
    }

}

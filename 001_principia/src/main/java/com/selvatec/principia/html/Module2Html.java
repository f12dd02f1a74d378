package com.selvatec.principia.html;

import com.selvatec.principia.io.ParsingException;
import com.selvatec.principia.module.Element;
import com.selvatec.principia.module.Module;
import com.selvatec.principia.module.ModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a module as an html page beside its local copy.
 */
public class Module2Html {

    /** Operators of formulas. */
    private static final String[] OPERATORS = {"NOT", "OR", "AND", "IMPL", "EQUI", "FORALL",
        "EXISTS"};

    /** Their symbols. */
    private static final String[] SYMBOLS = {"&not;", " &or; ", " &and; ", " &rarr; ", " &harr; ",
        "&forall;", "&exist;"};

    /** The loaded module. */
    private final Module module;

    /**
     * Loads the module.
     *
     * @param   address Address of the module.
     * @throws  IOException         The module or an import could not be read.
     * @throws  ParsingException    Something is wrong in the module or an import.
     */
    public Module2Html(String address) throws IOException, ParsingException {
        module = ModuleContext.loadModule(address);
    }

    /**
     * Writes NAME_VERSION_RULEVERSION.html beside the module's local copy: the module's name,
     * its imports, its axioms, definitions and propositions, and each proof as a table.
     *
     * @throws  IOException Writing failed.
     */
    public void writeModule() throws IOException {
        final String file = module.getFile().getName();
        // Assumes the local copy's name ends with .qedeq; a shorter name makes substring throw.
        final String name = file.substring(0, file.length() - ".qedeq".length());
        final StringBuffer out = new StringBuffer("<html>\n<head><meta charset=\"UTF-8\"><title>"
            + name + "</title></head>\n<body>\n<h1>" + name + "</h1>\n");
        final Element root = module.getElement();
        for (int i = 0; i < root.size(); i++) {
            final Element item = root.get(i);
            if (item.getName().equals("IMPORTS")) {
                out.append("<h2>Imports</h2>\n<table border=\"1\">\n");
                for (int j = 0; j < item.size(); j++) {
                    // Each import is IMPORT(label, address). Only the address is escaped, and &
                    // goes first so that the &lt; made next is not turned into &amp;lt;.
                    out.append("<tr><td>" + item.get(j).get(0) + "</td><td>"
                        + item.get(j).get(1).getName().replaceAll("&", "&amp;").replaceAll("<",
                        "&lt;") + "</td></tr>\n");
                }
                out.append("</table>\n");
                continue;
            }
            // The kind is shown with only its first letter upper case, so PROPOSITION becomes
            // "Proposition", followed by the item's name.
            out.append("<h2>" + item.getName().charAt(0) + item.getName().substring(1)
                .toLowerCase() + " " + item.get(0) + "</h2>\n<p>" + formula(item.get(1)));
            if (item.getName().equals("DEFINITION")) {
                // A definition shows both of its formulas joined by the defining equivalence sign.
                out.append(" &nbsp;:&hArr;&nbsp; " + formula(item.get(2)));
            }
            out.append("</p>\n");
            if (item.getName().equals("PROPOSITION")) {
                // The proof is the third argument. Each LINE(label, formula, reason) becomes one
                // table row.
                final Element proof = item.get(2);
                out.append("<table border=\"1\">\n<tr><th>label</th><th>formula</th>"
                    + "<th>reason</th></tr>\n");
                for (int j = 0; j < proof.size(); j++) {
                    out.append("<tr><td>" + proof.get(j).get(0) + "</td><td>"
                        + formula(proof.get(j).get(1)) + "</td><td>" + proof.get(j).get(2)
                        + "</td></tr>\n");
                }
                out.append("</table>\n");
            }
        }
        // The page is written into the directory of the local copy and replaces any earlier page
        // of the same name.
        final OutputStream stream = new FileOutputStream(new File(module.getFile().getParentFile(),
            name + ".html"));
        try {
            // The stream is closed in finally, so it is closed even when writing fails.
            stream.write(out.append("</body>\n</html>\n").toString().getBytes("UTF-8"));
        } finally {
            stream.close();
        }
    }

    /**
     * Writes a formula with logical symbols.
     *
     * @param   f   Checked formula.
     * @return  Html text.
     */
    private static String formula(Element f) {
        // Searches from the end. Indices into OPERATORS and SYMBOLS must stay aligned, and k ends
        // at -1 when the name is no operator.
        int k = OPERATORS.length - 1;
        while (k >= 0 && !OPERATORS[k].equals(f.getName())) {
            k--;
        }
        if (k == 0) {
            // NOT is a prefix without parentheses, so NOT(A) gives "&not;A".
            return SYMBOLS[0] + formula(f.get(0));
        }
        if (k >= 5) {
            // FORALL and EXISTS are printed as symbol, bound variable, space and body, so
            // FORALL(x, P(x)) gives "&forall;x P(x)".
            return SYMBOLS[k] + f.get(0) + " " + formula(f.get(1));
        }
        if (k > 0) {
            // Binary operators are always parenthesised, so IMPL(A, B) gives "(A &rarr; B)".
            return "(" + formula(f.get(0)) + SYMBOLS[k] + formula(f.get(1)) + ")";
        }
        // Variables and predicates are written as in the module.
        return f.toString();
    }

}

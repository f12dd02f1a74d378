package com.selvatec.principia.module;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a module's text: a name with its arguments, or a string. Formulas, proof lines
 * and reasons are elements too; two elements are equal when they are written alike.
 */
public class Element {

    /** The name, or the text of a string. */
    private final String name;

    /** Is this element a string? */
    private final boolean string;

    /** The arguments, empty where there are none. */
    final List args;

    /** Row of the element's first character, 1-based; 0 for a made element. */
    final int row;

    /** Column of the element's first character, 1-based; 0 for a made element. */
    final int column;

    /**
     * Constructor.
     *
     * @param   name    Name, or text of the string.
     * @param   string  Is this element a string?
     * @param   args    Arguments.
     * @param   row     Row of the first character.
     * @param   column  Column of the first character.
     */
    Element(String name, boolean string, List args, int row, int column) {
        this.name = name;
        this.string = string;
        this.args = args;
        this.row = row;
        this.column = column;
    }

    /**
     * Makes an element with a name and arguments, but without a position.
     *
     * @param   name    Name.
     * @param   args    Arguments.
     */
    Element(String name, List args) {
        this(name, false, args, 0, 0);
    }

    /**
     * Makes a name without arguments and without a position.
     *
     * @param   name    Name.
     */
    Element(String name) {
        this(name, new ArrayList());
    }

    /**
     * Get the name, or the text of a string.
     *
     * @return  Name or text.
     */
    public String getName() {
        return name;
    }

    /**
     * Is this element a string?
     *
     * @return  Is it a string?
     */
    public boolean isString() {
        return string;
    }

    /**
     * Get the number of arguments.
     *
     * @return  Number of arguments.
     */
    public int size() {
        return args.size();
    }

    /**
     * Get an argument.
     *
     * @param   i   Index of the argument, starting with 0.
     * @return  The argument.
     */
    public Element get(int i) {
        return (Element) args.get(i);
    }

    /**
     * Writes the element as it is written in a module. With an indent the arguments of MODULE,
     * IMPORTS and PROOF stand each on a line of its own.
     *
     * @param   out     Write here.
     * @param   indent  Indent of the current line, or null for one line.
     */
    void write(StringBuffer out, String indent) {
        if (string) {
            // A string is written back between double quotes, so "A" and the name A never compare
            // equal.
            out.append('"').append(name).append('"');
            return;
        }
        out.append(name);
        if (args.isEmpty()) {
            return;
        }
        // Only with an indent, and only for MODULE, IMPORTS and PROOF, does each argument go on
        // its own line.
        final boolean block = indent != null
            && (name.equals("MODULE") || name.equals("IMPORTS") || name.equals("PROOF"));
        out.append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                // In block layout no space follows the comma, because a newline comes next.
                out.append(block ? "," : ", ");
            }
            if (block) {
                out.append("\n").append(indent).append("  ");
            }
            get(i).write(out, block ? indent + "  " : indent);
        }
        out.append(')');
    }

    public String toString() {
        final StringBuffer out = new StringBuffer();
        // The one-line form, such as IMPL(A, B), is what equals and hashCode compare. Because args
        // is a mutable list, changing it changes the hash of an element already used as a map key.
        write(out, null);
        return out.toString();
    }

    public boolean equals(Object obj) {
        // Equality ignores row and column, so a parsed element equals a made one written alike.
        return obj instanceof Element && toString().equals(obj.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

}

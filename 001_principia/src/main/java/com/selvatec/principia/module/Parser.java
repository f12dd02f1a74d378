package com.selvatec.principia.module;

import com.selvatec.principia.io.ParsingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the one element of a module's text.
 */
final class Parser {

    /** The module, for its error messages. */
    private final Module module;

    /** The text. */
    private final String text;

    /** Position of the next character. */
    private int pos = 0;

    /** Row of the next character, 1-based. */
    private int row = 1;

    /** Column of the next character, 1-based. */
    private int column = 1;

    /**
     * Constructor.
     *
     * @param   module  Module whose text this is.
     * @param   text    Text to read.
     */
    Parser(Module module, String text) {
        this.module = module;
        this.text = text;
    }

    /**
     * Reads the text, which must hold exactly one element.
     *
     * @return  The element.
     * @throws  ParsingException    Syntax error.
     */
    Element parse() throws ParsingException {
        final Element element = element();
        skipSpace();
        // Anything but white space after the element is an error at its first character.
        if (pos < text.length()) {
            throw module.error(row, column, "end of file expected");
        }
        return element;
    }

    /**
     * Reads an element: a name with its arguments in brackets, or a string.
     *
     * @return  The element.
     * @throws  ParsingException    Syntax error.
     */
    private Element element() throws ParsingException {
        skipSpace();
        final int r = row;
        final int c = column;
        // A string has no escapes: the next '"' always closes it. It may span lines, and next()
        // keeps row and column right.
        if (pos < text.length() && text.charAt(pos) == '"') {
            next();
            final int start = pos;
            while (pos < text.length() && text.charAt(pos) != '"') {
                next();
            }
            if (pos >= text.length()) {
                // Reported at the opening quote, not at the end of the text.
                throw module.error(r, c, "string is not closed");
            }
            next();
            // Example: for the text "ab" in quotes, start is 1 and pos ends at 4, so substring(1,
            // 3) gives the two letters without quotes.
            return new Element(text.substring(start, pos - 1), true, new ArrayList(), r, c);
        }
        final int start = pos;
        // Names take letters, digits, '_' and '.', so "pa.ax2", "3_4" and "1" are all names.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
            next();
        }
        if (pos == start) {
            throw module.error(r, c, "name or string expected");
        }
        final String name = text.substring(start, pos);
        final List args = new ArrayList();
        skipSpace();
        // A name without '(' has no arguments. "()" is refused, since each argument must be a name
        // or string.
        if (pos < text.length() && text.charAt(pos) == '(') {
            do {
                next();
                args.add(element());
                skipSpace();
            } while (pos < text.length() && text.charAt(pos) == ',');
            if (pos >= text.length() || text.charAt(pos) != ')') {
                // Reported at the current character, not at the element's start. Example:
                // properror1 at 10:12 in ToolsTest.
                throw module.error(row, column, "',' or ')' expected");
            }
            next();
        }
        return new Element(name, false, args, r, c);
    }

    /**
     * Skips white space.
     */
    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            next();
        }
    }

    /**
     * Moves to the next character.
     */
    private void next() {
        // Called only while pos is inside the text. Every character but '\n', tab and '\r'
        // included, counts as one column.
        if (text.charAt(pos) == '\n') {
            row++;
            column = 1;
        } else {
            column++;
        }
        pos++;
    }

}

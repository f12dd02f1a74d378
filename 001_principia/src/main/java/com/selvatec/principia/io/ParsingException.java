package com.selvatec.principia.io;

/**
 * Something is wrong in a module's text, syntax or proof. Knows the position of the offending
 * element in the module's local copy.
 */
public class ParsingException extends Exception {

    /** Path of the module's local copy. */
    private final String address;

    /** Row of the offending element, 1-based. */
    private final int row;

    /** Column of the offending element, 1-based. */
    private final int column;

    /** Text of the offending element's line. */
    private final String line;

    /** What is wrong. */
    private final String description;

    /**
     * Constructor.
     *
     * @param   address     Path of the module's local copy.
     * @param   row         Row of the offending element, 1-based.
     * @param   column      Column of the offending element, 1-based.
     * @param   line        Text of that line.
     * @param   description What is wrong.
     */
    public ParsingException(String address, int row, int column, String line,
            String description) {
        // The message reads "path:row:column: description". An element made without a position
        // reports row and column 0.
        super(address + ":" + row + ":" + column + ": " + description);
        this.address = address;
        this.row = row;
        this.column = column;
        this.line = line;
        this.description = description;
    }

    /**
     * Get path of the module's local copy.
     *
     * @return  Path.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get row of the offending element.
     *
     * @return  Row, 1-based.
     */
    public int getRow() {
        return row;
    }

    /**
     * Get column of the offending element.
     *
     * @return  Column, 1-based.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Get the text of the offending element's line.
     *
     * @return  Line text.
     */
    public String getLine() {
        return line;
    }

    /**
     * Get what is wrong.
     *
     * @return  Short description.
     */
    public String getDescription() {
        return description;
    }

}

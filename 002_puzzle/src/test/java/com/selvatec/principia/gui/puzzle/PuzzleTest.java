/*
 * Plays the puzzle by dispatching mouse presses to the field on the event thread, aimed at cell
 * centres worked out with the field's own cell size. After five of six moves the title must be
 * unchanged, and after the sixth the goal title and a ToInfinityAndBeyond frame must appear. Two
 * further tests check that closing the window ends every RollingMessages$Mover thread and that the
 * stars change between paints.
 */
package com.selvatec.principia.gui.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Plays the puzzle with mouse events, and watches the reward's stars. Needs a display (Xvfb).
 */
public class PuzzleTest {

    private Component field;

    private int cell;

    /**
     * Disposes every frame after each test, so the solve test's frame search sees only frames from
     * its own run.
     */
    @After
    public void dispose() {
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /** Presses a mouse button on the middle of a cell. */
    private void press(int column, int row, int button) throws Exception {
        // Pressing at the cell centre makes Field's division return that cell: with cell 40,
        // column 8 gives x 340, and 340 / 40 = 8. invokeAndWait finishes each press before the
        // next.
        SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new MouseEvent(field,
            MouseEvent.MOUSE_PRESSED, 0, 0, column * cell + cell / 2, row * cell + cell / 2, 1,
            false, button)));
    }

    /** Lifts the piece at one cell, turns it, and sets it down with that part on another cell. */
    private void move(int column, int row, int turns, int toColumn, int toRow) throws Exception {
        press(column, row, MouseEvent.BUTTON1);
        for (int i = 0; i < turns; i++) {
            // Right presses turn the lifted piece; Field keeps the held point under the mouse.
            press(column, row, MouseEvent.BUTTON3);
        }
        // Field rounds the drop, so the held cell lands on toColumn, toRow.
        press(toColumn, toRow, MouseEvent.BUTTON1);
    }

    @Test
    public void solve() throws Exception {
        final Puzzle puzzle = new Puzzle();
        puzzle.show();
        field = puzzle.getContentPane().getComponent(0);
        // Same formula as Field.cell(), so presses hit the intended cells.
        cell = Math.min(field.getWidth() / 17, field.getHeight() / 10);
        move(8, 3, 1, 1, 3);
        move(11, 1, 0, 2, 5);
        move(8, 6, 1, 1, 4);
        move(13, 5, 0, 5, 4);
        move(15, 2, 1, 5, 2);
        assertEquals("Belege alle grauen Felder.", puzzle.getTitle());
        move(5, 2, 0, 4, 3);
        assertEquals("Das Ziel ist erreicht.", puzzle.getTitle());
        assertTrue(Arrays.toString(Frame.getFrames()),
            Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof ToInfinityAndBeyond));
    }

    @Test
    public void closingEndsTheStrips() throws Exception {
        final Puzzle puzzle = new Puzzle();
        puzzle.show();
        SwingUtilities.invokeAndWait(() -> puzzle.dispatchEvent(
            new WindowEvent(puzzle, WindowEvent.WINDOW_CLOSING)));
        assertFalse(puzzle.isDisplayable());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to two seconds for each matching thread before asserting it has ended.
            if (thread.getClass().getName().endsWith("RollingMessages$Mover")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void starsMove() throws Exception {
        final Component stars = new ToInfinityAndBeyond().getContentPane().getComponent(0);
        final BufferedImage before = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        final BufferedImage after = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        stars.paint(before.getGraphics());
        // The stars must move in these 300 ms for the two images to differ.
        Thread.sleep(300);
        stars.paint(after.getGraphics());
        assertFalse(Arrays.equals(before.getRGB(0, 0, 400, 400, null, 0, 400),
            after.getRGB(0, 0, 400, 400, null, 0, 400)));
    }

}

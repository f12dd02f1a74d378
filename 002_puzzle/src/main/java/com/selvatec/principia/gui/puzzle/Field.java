package com.selvatec.principia.gui.puzzle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Puzzle field: a grey target of 4 rows of 5 cells at the left, to be covered by the coloured
 * pieces that lie to its right. A left click lifts a piece, which then follows the mouse, and
 * sets it down on the cells under it; a right click turns the lifted piece. When the pieces cover
 * the target, the goal is reached and ToInfinityAndBeyond opens.
 */
class Field
    extends JComponent
{
/**
 * 17 by 10 cells hold the 5 by 4 target at column 1 and the pieces from column 8 on. The test
 * works out its cell size from these same two numbers.
 */
private static final int COLUMNS = 17;
private static final int ROWS = 10;
/** Upper left cell of the target. */
private static final int TARGET_COLUMN = 1;
private static final int TARGET_ROW = 3;
private final JFrame frame;
/**
 * Pieces are painted in list order, so a later piece lies on top. Five pieces of four cells each
 * make the 20 cells of the target.
 */
private final List pieces = new ArrayList();
/** The piece that follows the mouse, or null. */
private Piece lifted = null;
private int mouseX;
private int mouseY;
/** Where the lifted piece is held, from its upper left corner in pixels. */
private int grabX;
private int grabY;

    Field(final JFrame frame, final int x, final int y, final int width, final int height)
    {
        this.frame = frame;
        reshape(x, y, width, height);
        pieces.add(new Piece(Color.red, new int[] {0, 0, 0, 1, 0, 2, 1, 1}, 8, 1));
        pieces.add(new Piece(Color.magenta, new int[] {0, 0, 1, 0, 2, 0, 1, 1}, 11, 1));
        pieces.add(new Piece(Color.orange, new int[] {0, 1, 1, 1, 2, 1, 2, 0}, 8, 5));
        pieces.add(new Piece(Color.blue, new int[] {1, 0, 1, 1, 1, 2, 0, 2}, 12, 5));
        pieces.add(new Piece(Color.green, new int[] {0, 1, 0, 0, 1, 2, 1, 1}, 15, 1));
        final MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(final MouseEvent e)
            {
                pressed(e);
            }

            // The lifted piece follows plain moves between clicks, and only a press sets it down.
            public void mouseMoved(final MouseEvent e)
            {
                mouseX = e.getX();
                mouseY = e.getY();
                if (lifted != null)
                {
                    frame.repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * Side of a cell in pixels, following the current size.
     */
    private int cell()
    {
        // At least 1, so the divisions in pressed never divide by zero on a tiny field. Example:
        // 850 by 520 pixels gives min(50, 52) = 50.
        return Math.max(1, Math.min(getSize().width / COLUMNS, getSize().height / ROWS));
    }

    private void pressed(final MouseEvent e)
    {
        final int cell = cell();
        mouseX = e.getX();
        mouseY = e.getY();
        if (SwingUtilities.isRightMouseButton(e))
        {
            if (lifted != null)
            {
                // turn by 90 degrees clockwise, the held point staying under the mouse
                final int x = grabX;
                // A held point grabX, grabY maps to rows * cell - grabY, grabX. Example: 3 rows,
                // cell 50, held at 10, 120 becomes 30, 10.
                grabX = lifted.turn() * cell - grabY;
                grabY = x;
            }
        }
        else if (lifted == null)
        {
            // Searches from the end, where the piece painted last lies, and stops at the first
            // hit.
            for (int i = pieces.size() - 1; i >= 0 && lifted == null; i--)
            {
                final Piece piece = (Piece) pieces.get(i);
                if (piece.covers(mouseX / cell, mouseY / cell))
                {
                    lifted = piece;
                    // The grab offset keeps the piece from jumping its corner to the mouse when
                    // lifted.
                    grabX = mouseX - piece.column * cell;
                    grabY = mouseY - piece.row * cell;
                }
            }
        }
        else
        {
            // Rounds the corner to the nearest cell. Example: cell 50, corner at 70 pixels gives
            // column 1.
            final int column = Math.round((float) (mouseX - grabX) / cell);
            final int row = Math.round((float) (mouseY - grabY) / cell);
            // If the piece does not fit, it stays lifted and the click only repaints.
            if (fits(column, row))
            {
                lifted.column = column;
                lifted.row = row;
                lifted = null;
                // Checked only when a piece is set down. Lifted is null by now, so covered counts
                // every piece.
                if (solved())
                {
                    frame.setTitle("Das Ziel ist erreicht.");
                    new ToInfinityAndBeyond().show();
                }
            }
        }
        frame.repaint();
    }

    /**
     * Can the lifted piece be set down here: inside the field and on no other piece?
     */
    private boolean fits(final int column, final int row)
    {
        // Every cell must lie inside the 17 by 10 field, not merely inside the target.
        for (int k = 0; k < lifted.cells.length; k += 2)
        {
            final int c = column + lifted.cells[k];
            final int r = row + lifted.cells[k + 1];
            if (c < 0 || r < 0 || c >= COLUMNS || r >= ROWS || covered(c, r))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Is a cell covered by a piece that is set down?
     */
    private boolean covered(final int column, final int row)
    {
        for (int i = 0; i < pieces.size(); i++)
        {
            // The lifted piece is skipped, so it can be set back on or across its own old place.
            if (pieces.get(i) != lifted && ((Piece) pieces.get(i)).covers(column, row))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is no grey cell of the target left?
     */
    private boolean solved()
    {
        for (int c = TARGET_COLUMN; c < TARGET_COLUMN + 5; c++)
        {
            for (int r = TARGET_ROW; r < TARGET_ROW + 4; r++)
            {
                if (!covered(c, r))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public void paint(final Graphics g)
    {
        final int cell = cell();
        g.setColor(Color.darkGray);
        g.fillRect(0, 0, getSize().width, getSize().height);
        g.setColor(Color.black);
        // Only the grid area is black. The rest of a field of another shape stays dark grey.
        g.fillRect(0, 0, COLUMNS * cell, ROWS * cell);
        g.setColor(Color.lightGray);
        g.fillRect(TARGET_COLUMN * cell, TARGET_ROW * cell, 5 * cell, 4 * cell);
        for (int i = 0; i < pieces.size(); i++)
        {
            final Piece piece = (Piece) pieces.get(i);
            if (piece != lifted)
            {
                paint(g, piece, piece.column * cell, piece.row * cell, cell);
            }
        }
        if (lifted != null)
        {
            // Drawn last and at its pixel position, not snapped, so it lies over the other pieces.
            paint(g, lifted, mouseX - grabX, mouseY - grabY, cell);
        }
    }

    private void paint(final Graphics g, final Piece piece, final int x, final int y, final int cell)
    {
        for (int k = 0; k < piece.cells.length; k += 2)
        {
            g.setColor(piece.color);
            g.fillRect(x + piece.cells[k] * cell, y + piece.cells[k + 1] * cell, cell, cell);
            g.setColor(Color.black);
            // cell - 1, because drawRect covers one pixel more than its size, so the outline stays
            // inside the cell.
            g.drawRect(x + piece.cells[k] * cell, y + piece.cells[k + 1] * cell, cell - 1, cell - 1);
        }
    }

    /**
     * A piece: its cells as column and row pairs from its upper left corner, and that corner's
     * cell in the field.
     */
    private static class Piece
    {
    private final Color color;
    private final int[] cells;
    private int column;
    private int row;

        private Piece(final Color color, final int[] cells, final int column, final int row)
        {
            this.color = color;
            // The array is kept as given and turned in place by turn.
            this.cells = cells;
            this.column = column;
            this.row = row;
        }

        private boolean covers(final int c, final int r)
        {
            for (int k = 0; k < cells.length; k += 2)
            {
                if (column + cells[k] == c && row + cells[k + 1] == r)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns the cells by 90 degrees clockwise.
         *
         * @return  number of rows before the turn
         */
        private int turn()
        {
            int rows = 0;
            for (int k = 1; k < cells.length; k += 2)
            {
                // Row offsets must not be negative. The turn keeps them so, since each new column
                // lies in 0 to rows - 1.
                rows = Math.max(rows, cells[k] + 1);
            }
            for (int k = 0; k < cells.length; k += 2)
            {
                final int c = cells[k];
                // Example: with 3 rows, cell 0, 0 becomes 2, 0.
                cells[k] = rows - 1 - cells[k + 1];
                cells[k + 1] = c;
            }
            return rows;
        }
    }
}

/*
 * Opens a 600 by 445 window with absolute positioning that holds a Field, a yellow label and two
 * RollingMessages strips, and plays a MIDI sequence loaded from the classpath. The constructor
 * lays everything out once, starts both strips, and then tries to start the music. The repaint
 * override works the same layout out again from the current frame size, so the parts follow a
 * resize. Closing the window closes the sequencer and disposes the frame; the strips' mover
 * threads run only while their component is displayable, so disposing the frame ends them.
 */
package com.selvatec.principia.gui.puzzle;

import com.selvatec.principia.log.Trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Puzzle
    extends JFrame
{
private final Field field;
private final RollingMessages teamNames;
private final RollingMessages instructions;
private final JLabel label;
/** Null when no sequencer could be had; closing the window closes it. */
private Sequencer sequencer;
    public Puzzle()
    {
	    setSize(new Dimension(600, 445));
	    getContentPane().setLayout(null);
		// addNotify makes the frame displayable now, so the strips added below can create their
		// offscreen images in start(); without it createImage returns null and start() reports its
		// IllegalArgumentException.
		addNotify();
        field = new Field(this, 30, 20, 540, 320);
	    getContentPane().add(field);
		teamNames = new RollingMessages(new String[] { "Tom Sample",
                                                  "Ann Example"
                                                }
                                  );
		instructions = new RollingMessages("Die graue Fl\u00e4che muss mit den bunten Teilen gef\u00fcllt werden. " +
                                   "Dabei k\u00f6nnen die Teile mit einem linken Mausklick angehoben und abgesetzt werden. " +
				                   "Ein angehobenenes Teil kann durch einen rechten Mausklick gedreht werden. " +
				                   "Wenn alle Teile ihre Endposition eingenommen haben und alles Grau verschwunden" +
				                   " ist, dann ist das Ziel erreicht...                             ");

		// With the field at x=30 and 540 wide, teamNames spans 420..570 and ends at the field's
		// right edge; instructions runs from 30 with width 310, leaving room for the label and
		// teamNames.
		teamNames.reshape(30 + (int)field.getSize().getWidth() - 150, 360, 150, 30);
		instructions.reshape(30, 360, (int)field.getSize().getWidth() - 230, 30);
		getContentPane().add(teamNames);
		getContentPane().add(instructions);
		// start() must come after both the reshape, which sets the size the strip's image is built
		// from, and the add to the content pane.
		teamNames.start();
		instructions.start();
		label = new JLabel("Team");
		label.setForeground(Color.yellow);
		label.reshape(30 + (int)field.getSize().getWidth() - 200, 359, 70, 30);
		getContentPane().add(label);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (sequencer != null)
				{
					sequencer.close();
				}
				dispose();
			}
		});
	    setTitle("Belege alle grauen Felder.");
	    getContentPane().repaint();

		final String METHOD = "Constructor";
        try {
            // Every failure here is only traced and the window keeps working without music;
            // sequencer stays null if getSequence or getSequencer throws.
            Sequence sequence = MidiSystem.getSequence(this.getClass().getResource("/com/selvatec/principia/resources/slow_drag_joplin.mid"));
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(sequence);
            sequencer.start();
        } catch (MalformedURLException e) {
            Trace.trace(this, METHOD, e);
        } catch (IOException e) {
            Trace.trace(this, METHOD, e);
        } catch (MidiUnavailableException e) {
            Trace.trace(this, METHOD, e);
        } catch (InvalidMidiDataException e) {
            Trace.trace(this, METHOD, e);
        }
        catch (RuntimeException e)
        {
            Trace.trace(this, METHOD, e);
        }
    }

    public static final void main(final String[] args)
    {
        Puzzle puzzle = new Puzzle();
        puzzle.show();
    }

    public void repaint()
    {
        int w = getSize().width; int h = getSize().height - 45;
        // Keeps a 1/20 margin and gives the field 18/20 of the width and 16/20 of the height minus
        // 45; at the initial 600 by 445, w=600 and h=400 give 30, 20, 540, 320 as in the
        // constructor, the label at 370,359, teamNames at 420,360 and instructions 310 wide at
        // 30,360.
        field.reshape(w / 20, h / 20, (w * 18) / 20, (h * 16) / 20);
        label.reshape(w / 20 + (int)field.getSize().getWidth() - 200 , ((h * 18) / 20)-1, 70, 30);
        teamNames.reshape(w / 20 + (int)field.getSize().getWidth() - 150 , (h * 18) / 20, 150, 30);
        instructions.reshape(w / 20, (h * 18) / 20, (int)field.getSize().getWidth() - 230, 30);
		super.repaint();
    }

} // end Puzzle

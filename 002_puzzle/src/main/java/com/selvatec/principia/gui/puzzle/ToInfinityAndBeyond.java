/*
 * Opens a 400 by 400 window with absolute positioning, fills it with a Stars component, calls its
 * init() and then start(), and plays a MIDI sequence loaded from the classpath. Closing the window
 * closes the sequencer if one was obtained and then disposes the frame. main only builds and shows
 * the window, printing any exception thrown during construction.
 */
package com.selvatec.principia.gui.puzzle;

import com.selvatec.principia.log.Trace;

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

public class ToInfinityAndBeyond
    extends JFrame
{
private final Stars field;
Sequencer sequencer;
    public ToInfinityAndBeyond()
    {
		// Label passed to Trace for every failure caught in this constructor.
		final String METHOD = "Constructor";
        setSize(new Dimension(400, 400));
	    getContentPane().setLayout(null);
		// addNotify makes the frame displayable before the Stars component is added and started.
		addNotify();
        field = new Stars();
        field.setSize(400, 400);
	    getContentPane().add(field);
        this.addWindowListener(new WindowAdapter() 
                {
                    @Override
                    public void windowClosing(WindowEvent e) 
                    {
                        // no sequencer if MIDI was unavailable
                        if (sequencer != null)
                        {
                            sequencer.close();
                        }
                        dispose();
                    }
                }
                              );

	    setTitle("To Infinity And Beyond.");
	    getContentPane().repaint();
        field.init();
        field.start();
        // Every failure is only traced, and the window stays up without sound; sequencer stays
        // null if getSequence or getSequencer throws.
        try {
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
        try {
            final ToInfinityAndBeyond infinity = new ToInfinityAndBeyond();
            infinity.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Draws all text once into an offscreen image in start() and lets paint() copy that image at an
 * offset of -position. Scrolling is therefore only the Mover thread changing position and calling
 * repaint(). The component must be sized through reshape and added to a displayable container
 * before start(), because both the image size and createImage depend on that. The mover thread and
 * painting share position and offscreen, and a null offscreen makes paint fall back to a plain
 * background fill.
 */
package com.selvatec.principia.gui.puzzle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JComponent;

/**
 * Strip that draws a slice of a pre-rendered offscreen image, moved by a Mover thread. With down,
 * the messages scroll upward one row at a time with pauses and loop until the window is disposed;
 * otherwise one message scrolls left once and then disappears.
 */
class RollingMessages
	extends JComponent
{
private int width;
private int height;
private Image im = null;
private Graphics offscreen = null;
/**
 * Scroll offset in pixels, vertical when down and horizontal otherwise; each mover step adds delta
 * to it.
 */
private int position = 0;

/**
 * Baseline offsets of the text inside a row, used by every drawString in start().
 */
private int xoff = 5, yoff = 17;

private Mover mover;

final String messages[];
final boolean down;
final int delta;
final int screenWidth;
int messageLength = 0;

    RollingMessages(String messages[])
    {
        this.messages = messages;
        down = true;
        delta = 2;
        screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    RollingMessages(String message)
    {
        messages = new String[] {message};
        down = false;
        delta = 2;
        screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    }

	void start()
	{
		try
		{
			width = getSize().width;
			height = getSize().height;
			if (down)
			{
				// Row 0 stays empty, rows 1 to n hold the messages and row n+1 repeats the first
				// message, so the wrap in Mover can jump back to row 1 with no visible change; two
				// messages of height 30 give an image 120 pixels tall.
				im = createImage(width, (messages.length + 2) * height);
                if (im == null)
                {
                    throw new IllegalArgumentException("call \"start()\" after adding instance to contentPane");
                }
    			offscreen = im.getGraphics();
			    offscreen.setColor(Color.gray);
			    offscreen.fillRect(0, 0, width, (messages.length + 3) * height);
			    offscreen.setColor(Color.yellow);

			    for (int i = 0; i < messages.length; i++)
                {
                    offscreen.drawString(messages[i], xoff, yoff + (i + 1) * height);
                }
    			offscreen.drawString(messages[0], xoff, yoff + (messages.length + 1) * height);
	   		}
	   		else
	   		{
				final String message = messages[0];
                // getGraphics() needs a displayable component; any failure here lands in the catch
                // below.
                messageLength = getGraphics().getFontMetrics().stringWidth(message);
			    // The image is wide enough for the text, drawn at x=0, to slide fully out to the
			    // left while gray fills the rest of the strip.
			    im = createImage(2 * screenWidth + messageLength, height);
                if (im == null)
                {
                    throw new IllegalArgumentException("call \"start()\" after adding instance to contentPane");
                }
	    		System.out.println("height=" + height);
		    	System.out.println("screenWidth=" + screenWidth);
                System.out.println("messageLength=" + messageLength);
		    	System.out.println("width=" + (2 * screenWidth + messageLength));
				offscreen = im.getGraphics();
				offscreen.setColor(Color.gray);
			    offscreen.fillRect(0, 0, 2 * screenWidth + messageLength, height);
			    offscreen.setColor(Color.yellow);
			    offscreen.drawString(message, 0, yoff);
				position = 0;
			}
			mover = new Mover(this);
			mover.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			offscreen = null;
		}
	}

    /**
     * Records the size for start() and paint(); Mover also uses height to find row boundaries.
     */
    public void reshape(int x, int y, int w, int h)
    {
        width = w;
        height = h;
        super.reshape(x, y, width, height);
    }
	    
	public void paint(final Graphics g)
	{
        super.paint(g);
		if (offscreen != null)
		{
			if (down)
			{
				g.drawImage(im, 0,-position, this);
			}
			else
			{
                System.out.println("drawing at " + -position);
				g.drawImage(im, -position, 0, this);
			}
		}
		else
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, width, height);
		}
	}

	public void update(final Graphics g)
	{
		paint(g);
	}

    private static class Mover
    	extends Thread
    {
    private final RollingMessages outer;    

        private Mover(final RollingMessages outer)
        {
            this.outer = outer;
        }
    	public void run()
    	{
    		while (outer.isDisplayable())
    		{
    			outer.position += outer.delta;
    			if (outer.down)
    			{
    				// At each row boundary the strip rests for one second; between boundaries it
    				// moves 2 pixels every 60 ms, so a 30-pixel row takes 15 steps.
    				if (outer.position % outer.height == 0)
					{
						outer.repaint();
						try
		        		{
							Thread.sleep(1000);
						}
						catch (final InterruptedException e)
						{
							;
						}
					    // With two messages of height 30: at position 90 the repeated first
					    // message is shown, 120 <= 120 holds, and position returns to 30, which
					    // shows that same message from row 1.
					    if (outer.im.getHeight(null) <= outer.position + outer.height)
					    {
						    outer.position = outer.height;
					    }
					}
					else
					{
						try
						{
							Thread.sleep(60);
						}
						catch (final InterruptedException e)
						{
							;
						}
						outer.repaint();
					}
				}
				else
				{
					// Interrupts are ignored in both modes, so only this check or the component
					// ceasing to be displayable ends the thread.
					if (outer.position > outer.screenWidth + outer.messageLength)
					{
						System.out.println("stopping");

                        outer.offscreen = null; // OPEN: where is this set to null in the other case?
                        outer.repaint();        // OPEN: where is this repainted in the other case?
                        return;
					}
					try
				    {
					    Thread.sleep(60);
				    }
				    catch (final InterruptedException e)
				    {
					    ;
				    }
					outer.repaint();
				}
    	    }
    	}
    }
}

package com.selvatec.principia.gui.puzzle;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

import javax.swing.JComponent;

/**
 * Star field: white stars on black that fly from far away toward the viewer, projected from the
 * centre and larger as they come nearer. A star that passes the viewer starts again far away.
 */
class Stars
    extends JComponent
{
private static final int COUNT = 300;
private final Random random = new Random();
/** Place of each star, -1 to 1 across the view. */
private final double[] x = new double[COUNT];
private final double[] y = new double[COUNT];
/** Depth of each star, 1 far away, 0 at the viewer. */
private final double[] z = new double[COUNT];

    /**
     * Scatters the stars at random places and depths.
     */
    void init()
    {
        for (int i = 0; i < COUNT; i++)
        {
            place(i, random.nextDouble());
        }
    }

    private void place(final int i, final double depth)
    {
        x[i] = 2 * random.nextDouble() - 1;
        y[i] = 2 * random.nextDouble() - 1;
        z[i] = depth;
    }

    /**
     * Starts a daemon thread that moves the stars toward the viewer 25 times a second.
     */
    void start()
    {
        final Thread mover = new Thread()
        {
            public void run()
            {
                while (true)
                {
                    for (int i = 0; i < COUNT; i++)
                    {
                        // At 0.005 every 40 ms, a star goes from depth 1 to below 0.02 in 196
                        // steps, about 8 seconds.
                        z[i] -= 0.005;
                        // Replacing the star here keeps the division by z in paint away from zero.
                        if (z[i] < 0.02)
                        {
                            place(i, 1.0);
                        }
                    }
                    repaint();
                    try
                    {
                        Thread.sleep(40);
                    }
                    catch (final InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        // A daemon, so the mover never keeps the program alive. An interrupt ends it.
        mover.setDaemon(true);
        mover.start();
    }

    public void paint(final Graphics g)
    {
        final int w = getSize().width;
        final int h = getSize().height;
        g.setColor(Color.black);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.white);
        for (int i = 0; i < COUNT; i++)
        {
            // From 1 pixel far away up to 4 pixels at depth 0.02.
            final int size = 1 + (int) ((1 - z[i]) * 4);
            // Offset from the centre is x * w / 2 / (4 z). Example: width 400, x 0.5, z 0.5 gives
            // 200 + 50 = 250.
            g.fillOval((int) (w / 2 + x[i] * w / 2 / z[i] / 4), (int) (h / 2 + y[i] * h / 2 / z[i] / 4),
                       size, size);
        }
    }
}

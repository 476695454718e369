// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: fills polygons and
// triangles on a MIDP Graphics in the RGB of an ARGB colour (alpha is not blended), leaving the
// Graphics' own colour as it was.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Fills the polygon of n points by scan lines, even-odd rule */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
    {
        int oldColor = g.getColor();
        g.setColor(argb & 0xffffff);
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++)
        {
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        int[] crossings = new int[n];
        for (int y = minY; y <= maxY; y++)
        {
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                int x1 = xs[xOffset + j], y1 = ys[yOffset + j], x2 = xs[xOffset + i], y2 = ys[yOffset + i];
                if ((y1 <= y) != (y2 <= y))
                    crossings[count++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2)
                g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k] + 1, 1);
        }
        g.setColor(oldColor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
    {
        fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argb);
    }
}

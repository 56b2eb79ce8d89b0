/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * getDirectGraphics wraps a MIDP 2.0 Graphics: flips go through Graphics.drawRegion, and a
 * polygon with an ARGB colour is filled scan line by scan line into pixels drawn with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
				int transform = flip == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
						: flip == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
						: flip != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}

			public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
			{
				int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
				int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < n; i++)
				{
					minX = Math.min(minX, xs[xOffset + i]);
					maxX = Math.max(maxX, xs[xOffset + i]);
					minY = Math.min(minY, ys[yOffset + i]);
					maxY = Math.max(maxY, ys[yOffset + i]);
				}
				int w = maxX - minX + 1, h = maxY - minY + 1;
				if (n < 3 || w <= 0 || h <= 0)
					return;
				int[] pixels = new int[w * h];
				int[] cross = new int[n];
				for (int row = 0; row < h; row++)
				{
					// Even-odd rule at the centre of the row.
					int y2 = (minY + row) * 2 + 1, count = 0;
					for (int i = 0, j = n - 1; i < n; j = i++)
					{
						int ya = ys[yOffset + i] * 2, yb = ys[yOffset + j] * 2;
						if ((ya < y2) != (yb < y2))
							cross[count++] = xs[xOffset + i] + (y2 - ya) * (xs[xOffset + j] - xs[xOffset + i]) / (yb - ya);
					}
					for (int a = 1; a < count; a++)
						for (int b = a; b > 0 && cross[b - 1] > cross[b]; b--)
						{
							int t = cross[b]; cross[b] = cross[b - 1]; cross[b - 1] = t;
						}
					for (int k = 0; k + 1 < count; k += 2)
						for (int x = cross[k]; x < cross[k + 1]; x++)
							pixels[row * w + x - minX] = argb;
				}
				g.drawRGB(pixels, 0, w, minX, minY, w, h, true);
			}
		};
	}
}

/*
 * Static drawing helpers over a MIDP Graphics: text split on line breaks, numbers built from
 * sprite digit frames, outlined text, soft-key labels, filled rectangles and an iris screen
 * transition. The iris methods share the static centre and radius. setIrisCenter runs first, then
 * drawIrisClose or drawIrisOpen is called once per frame; each call draws the current circle and
 * moves the radius 20 pixels until it returns true. The iris code works on a fixed 240 by 320
 * area, with triangularRoot giving the circle's edge.
 */
package com.obvilio.util;

import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
	/**
	 * Lines are split at "\r\n". The first nIndex lines are skipped, then up to nLine lines are
	 * drawn nSpace pixels apart, and the result is true once the text has run out. For example,
	 * "A\r\nB\r\nC" with nIndex 1 and nLine 1 skips "A", draws "B" and returns false because "C"
	 * remains.
	 */
	public static boolean drawWrappedText(Graphics g, String strText, int nIndex,
		int nLine, int nX, int nY, int nSpace, int nAnchor)
	{
		int nStart = 0;
		int nEnd = 0;
		do
		{
			nEnd = strText.indexOf('\r', nStart);
			if(--nIndex < 0)
			{
				--nLine;
				if(nEnd == -1)
					g.drawString(strText.substring(nStart), nX, nY, nAnchor);
				else
					g.drawString(strText.substring(nStart, nEnd), nX, nY, nAnchor);
				
				nY += nSpace;
			}
			// Skip the "\r\n" line break
			nStart = nEnd + 2;
		} while(nEnd >= 0 && nLine > 0);
		return nEnd < 0;
	}
	
	/**
	 * Paints n right-aligned so its last digit ends at x, using frame nFrameStart + d for digit d,
	 * and returns the leftmost x reached. Before each digit is painted, x moves left by that
	 * frame's getFrameIndices value plus one pixel. Only the lowest five digits are drawn, and a
	 * negative n draws as 0. With bLeading, a one-digit value gets a leading zero frame, so 7
	 * draws as "07".
	 */
	public static int drawNumber(Graphics g, Sprite sprite, int x, int y, int n,
		boolean bLeading, int nFrameStart)
	{
		int nDigit = 0;

		if(n < 0)
	    	n = 0;

		nDigit = nFrameStart;
		
		// Digits are drawn right to left, ending at x
		for(int i = 0; i < 5; i++)
		{
			int m = n % 10;
			n /= 10;

			x -= sprite.getFrameIndices(nDigit+m) + 1;
			sprite.paint(g, x, y, nDigit+m);

			if(n == 0)
			{
				if(bLeading && i < 1)
				{
					x -= sprite.getFrameIndices(nDigit) + 1;
					sprite.paint(g, x, y, nDigit);
				}
				i = 5;
			}
		}

		return x;
	}
	
	/**
	 * Sums getFrameIndices plus nScaleStart over the digits of n, lowest first, for at most six
	 * digits. The loop stops at the first step where both the digit and the remaining value are 0,
	 * so inner zeros still count: 105 adds 5, 0 and 1, then stops. Zero is handled first because
	 * the loop would otherwise stop at once and return 0.
	 */
	public static int measureNumber(Sprite sprite, int n, int nFrameStart, int nScaleStart)
	{
	    if(n == 0)
	        return sprite.getFrameIndices(nFrameStart) + nScaleStart;
	    
	    int frameSet = nFrameStart;
	    int nValue = n;
	    int i = 1;
	    
	    int nLen = 0;
	    for(i = 0; i < 6; i++)
	    {
	        int m = nValue % 10;
	        nValue /= 10;
	        if(nValue == 0 && m == 0)
	            break;
	        nLen += sprite.getFrameIndices(frameSet + m) + nScaleStart;
	    }
	    return nLen;
	}
	
	public static void fillRect(Graphics g, int x, int y, int width, int height, int color)
	{
		// The clip stays set to this rectangle after the call, so later drawing through g is
		// limited to it until the clip is changed.
		g.setClip(x, y, width, height);				
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	
	public static void drawOutlinedString(Graphics g, String str, int nX, int nY, int nOutlined, int nColor, int nAnchor)
	{
		// An outline colour of 0 turns the outline off, so pure black cannot be used as one.
		// Otherwise the string is stamped one pixel up, right, down and left, and then drawn in
		// the main colour on top.
		if(nOutlined != 0)
		{
			g.setColor(nOutlined);
			g.drawString(str, nX, nY -1, nAnchor);
			g.drawString(str, nX +1, nY, nAnchor);
			g.drawString(str, nX, nY +1, nAnchor);
			g.drawString(str, nX -1, nY, nAnchor);
		}
		
		g.setColor(nColor);
		g.drawString(str, nX, nY, nAnchor);
	}
	
	// Coordinates are in 10-bit fixed point
	public static void setIrisCenter(int nRadius, int currentX, int currentY)
	{		
		radius = nRadius;
		// Shifting by 10 drops the fraction, so 122880 becomes pixel 120. The y of the centre is
		// then raised 20 pixels.
		centerX = currentX >> 10;
		centerY = (currentY >> 10) - 20;
	}
	
	// Blackens everything outside a shrinking circle; true once it has closed
	public static boolean drawIrisClose(Graphics g)
	{
		g.setColor(0x00000000);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, centerY-radius);
		g.fillRect(0, centerY+radius, 240, 320-(centerY+radius));
		g.fillRect(0, 0, centerX-radius, 320);
		g.fillRect(centerX+radius, 0, 240-(centerX+radius), 320);
		for(int i=0; i<radius; i++)
		{
			// At row i from the top of the bounding square, the circle's half-width is the root of
			// r² − (r − i)². With r 100 and i 20 that is the root of 3600, which is 60, so the
			// black line runs from centerX − 100 to centerX − 60.
			g.drawLine(centerX-radius,i+(centerY-radius),centerX-triangularRoot((radius*radius)-((radius-i)*(radius-i))),i+(centerY-radius));
			g.drawLine(centerX+radius,i+(centerY-radius),centerX+triangularRoot((radius*radius)-((radius-i)*(radius-i))),i+(centerY-radius));
		}
		for(int i=0; i<radius; i++)
		{
			g.drawLine(centerX-radius,(centerY+radius)-i,centerX-triangularRoot((radius*radius)-((radius-i)*(radius-i))),(centerY+radius)-i);
			g.drawLine(centerX+radius,(centerY+radius)-i,centerX+triangularRoot((radius*radius)-((radius-i)*(radius-i))),(centerY+radius)-i);
		}
		// The radius shrinks after drawing, so a start radius of 100 draws 100, 80, 60, 40, 20 and
		// 0, and returns true on the sixth call.
		radius -= 20;
		if(radius<0)
			return true;
		return false;
	}
	
	// Blackens everything outside a growing circle; true once it covers the screen
	public static boolean drawIrisOpen(Graphics g)
	{
		g.setColor(0x00000000);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, centerY-radius);
		g.fillRect(0, centerY+radius, 240, 320-(centerY+radius));
		g.fillRect(0, 0, centerX-radius, 320);
		g.fillRect(centerX+radius, 0, 240-(centerX+radius), 320);
		for(int i=0; i<radius; i++)
		{
			if(centerX-radius>=0||centerY-radius>=0)
				g.drawLine(centerX-radius,i+(centerY-radius),centerX-triangularRoot((radius*radius)-((radius-i)*(radius-i))),i+(centerY-radius));
			if(centerX+radius>=0||centerY-radius>=0)
				g.drawLine(centerX+radius,i+(centerY-radius),centerX+triangularRoot((radius*radius)-((radius-i)*(radius-i))),i+(centerY-radius));
		}
		for(int i=0; i<radius; i++)
		{
			if(centerX-radius>=0||centerY+radius>=0)
				g.drawLine(centerX-radius,(centerY+radius)-i,centerX-triangularRoot((radius*radius)-((radius-i)*(radius-i))),(centerY+radius)-i);
			if(centerX+radius<=240||centerY+radius>=0)
				g.drawLine(centerX+radius,(centerY+radius)-i,centerX+triangularRoot((radius*radius)-((radius-i)*(radius-i))),(centerY+radius)-i);
		}
		// The radius grows after drawing. The call returns true once the square around the circle
		// reaches past all four screen edges.
		radius += 20;
		if((centerX+radius>240)&&(centerX-radius<0)&&(centerY+radius>320)&&(centerY-radius<0))
			return true;
		return false;
	}
	
	private GraphicsUtil()
	{
	}
	
	// Integer square root by subtracting successive odd numbers
	public static int triangularRoot(int i)
	{
		int j = 0;
		int k = 3;
		for(i--; i >= 0; k += 2)
		{
			i -= k;
			j++;
		}

		return j;
	}
	
	private final static int sineTable[] = { 0, 17, 35, 53, 71, 89, 107, 124, 
	                                    142, 160, 177, 195, 212, 230, 247, 265,
	                                    282, 299, 316, 333, 350, 366, 383, 400,
	                                    416, 432, 448, 464, 480, 496, 511, 527,
	                                    542, 557, 572, 587, 601, 616, 630, 644,
	                                    658, 671, 685, 698, 711, 724, 736, 748,
	                                    760, 772, 784, 795, 806, 817, 828, 838,
	                                    848, 858, 868, 877, 886, 895, 904, 912,
	                                    920, 928, 935, 942, 949, 955, 962, 968,
	                                    973, 979, 984, 989, 993, 997, 1001, 1005,
	                                    1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022,
	                                    1023, 1023, 1024};
	/**
	 * The iris state is static, so only one transition can run at a time. Radius and centre are in
	 * pixels.
	 */
	private static int radius;
	private static int centerX;
	private static int centerY;

	/**
	 * Draws the two soft-key labels in white at the bottom corners of the given area. A null label
	 * is left out.
	 */
	public static void drawSoftKeys(Graphics g, int x, int y, int width, int height, String left, String right)
	{
		g.setClip(x, y, width, height);
		g.setColor(0xFFFFFF);
		if(left != null)
			g.drawString(left, x + 1, y + height - 1, Graphics.LEFT | Graphics.BOTTOM);
		if(right != null)
			g.drawString(right, x + width - 1, y + height - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Triangle wave: rises from 0 to nAmplitude over the first half of nPeriod ticks and falls back
	 * over the second. With amplitude 4 and period 16, ticks 0, 4, 8, 12 give 0, 2, 4, 2.
	 */
	public static int wave(int nTick, int nAmplitude, int nPeriod)
	{
		// A period under 2 makes nHalf 0, and the division then throws ArithmeticException. With a
		// period of 5, ticks 0 to 4 give t values 0, 1, 2, 2, 1. A negative tick gives a negative
		// t, because % keeps the sign.
		int nHalf = nPeriod >> 1;
		int t = nTick % nPeriod;
		if(t > nHalf)
			t = nPeriod - t;
		return t * nAmplitude / nHalf;
	}
}

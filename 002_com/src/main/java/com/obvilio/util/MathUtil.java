package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

/**
 * Random ranges, whole-degree sine and cosine scaled by 1024, and the band and stripe drawing of
 * part 002 (176x208 screen). Plain fills and outlined text are GraphicsUtil's; soft keys, square
 * root and random(n) are GraphicsUtil and ResourceReader.
 */
public final class MathUtil {
    /** sin(0..90 degrees) * 1024, filled once from Math.sin. */
    private static final int[] SINE = new int[91];

    /** Fade levels 0..100 (percent of black laid over a stripe) per gauge index. */
    private static int[] gaugeLow = new int[1];
    private static int[] gaugeHigh = new int[1];

    static {
        for (int i = 0; i <= 90; i++) {
            SINE[i] = (int) (Math.sin(Math.toRadians(i)) * 1024.0 + 0.5);
        }
    }

    private MathUtil() {
    }

    /** A random value from low to high, both included. */
    public static int random(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + ResourceReader.randomBelow(high - low + 1);
    }

    public static int randomRange(int low, int high) {
        return random(low, high);
    }

    public static int randomBetween(int low, int high) {
        return random(low, high);
    }

    /** A random value from 0 to n - 1. */
    public static int random(int n) {
        return ResourceReader.randomBelow(n);
    }

    /** Sine of a whole-degree angle, any sign, scaled by 1024. */
    public static int sine(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return SINE[degrees];
        }
        if (degrees <= 180) {
            return SINE[180 - degrees];
        }
        if (degrees <= 270) {
            return -SINE[degrees - 180];
        }
        return -SINE[360 - degrees];
    }

    public static int cosine(int degrees) {
        return sine(degrees + 90);
    }

    public static int sin(int degrees) {
        return sine(degrees);
    }

    public static int cos(int degrees) {
        return cosine(degrees);
    }

    public static int sqrt(int value) {
        return GraphicsUtil.triangularRoot(value);
    }

    /**
     * The smallest angle from low to high (0..90) whose sine, scaled by 1024, reaches value; high
     * when none does.
     */
    public static int asinDeg(int value, int low, int high) {
        while (low < high) {
            int mid = (low + high) >> 1;
            if (sine(mid) < value) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static void drawText2(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
        GraphicsUtil.drawOutlinedString(g, s, x, y, outline, color, anchor);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        GraphicsUtil.fillRect(g, x, y, w, h, color);
    }

    /** Black band; alpha 0 is solid, otherwise it is the band's opacity 1..255. */
    public static void drawBand(Graphics g, int x, int y, int w, int h, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        if (alpha == 0) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
            return;
        }
        fillAlpha(g, x, y, w, h, alpha);
    }

    public static void setGaugeLow(int index, int value) {
        gaugeLow[index] = value;
    }

    public static void setGaugeHigh(int index, int value) {
        gaugeHigh[index] = value;
    }

    /**
     * Lays black over the stripe at gaugeLow percent. clipWidth and dark are as the callers pass
     * them (the screen width and true).
     */
    public static void fillStripe(Graphics g, int index, int clipWidth, int x, int y, int w, int h, boolean dark) {
        fillAlpha(g, x, y, w, h, gaugeLow[index] * 255 / 100);
    }

    /** As fillStripe, at gaugeHigh percent. */
    public static void fillStripeAlpha(Graphics g, int index, int clipWidth, int x, int y, int w, int h, boolean dark) {
        fillAlpha(g, x, y, w, h, gaugeHigh[index] * 255 / 100);
    }

    private static void fillAlpha(Graphics g, int x, int y, int w, int h, int alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int[] row = new int[w * h];
        int argb = alpha << 24;
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        g.drawRGB(row, 0, w, x, y, w, h, true);
    }
}

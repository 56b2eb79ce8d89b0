package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Image sheet: rectangular pieces cut out of full images. Sheets are cached by id in a table of
 * 100, so ids must be in 0..99. Entry id of /res/t.bin holds the piece table that
 * AnimatedImage.load reads.
 */
public abstract class SpriteSheet
{
    private static SpriteSheet[] cache = new SpriteSheet[100];
    /**
     * Per-id mark, as in SpriteCache: 0 means unused and releaseUnmarked frees it, any other value
     * is the layer id of the last load, and layer 1 pins the sheet.
     */
    private static int[] states = new int[cache.length];

    protected short pieceCount;
    protected short[] offsetX, offsetY;
    protected short[] pieceWidths, pieceHeights;
    protected int frameCount;
    // Size of the full images, used to mirror piece offsets
    protected int width, height;
    // Mirror/flip bits of the piece being drawn
    protected int flipX, flipY, rotateX, rotateY;

    protected SpriteSheet()
    {
    }

    /**
     * frameId carries the piece index in its low bits and the mirror/flip flags in bits 31 and 30
     * (and 15 and 14); i picks which full image to draw.
     */
    public abstract void drawFrame(Graphics g, int x, int y, int frameId, int i);

    public abstract void release();

    /**
     * Draws a piece from the first image.
     */
    public final void draw(Graphics g, int x, int y, int frameId)
    {
        drawFrame(g, x, y, frameId, 0);
    }

    public final int getWidth(int i)
    {
        return pieceWidths[i];
    }

    public final int getHeight(int i)
    {
        return pieceHeights[i];
    }

    /**
     * A cache hit re-marks the sheet with this layer but never unpins it.
     */
    public static void markUsed(int id, int layerId)
    {
        if(states[id] != 1)
            states[id] = layerId;
    }

    public static void clearMarks()
    {
        for(int i = 0; i < states.length; i++)
            if(states[i] != 1)
                states[i] = 0;
    }

    public static void releaseUnmarked()
    {
        for(int i = 0; i < states.length; i++)
        {
            if(states[i] == 0 && cache[i] != null)
            {
                cache[i].release();
                cache[i] = null;
            }
        }
    }

    /**
     * Returns the cached sheet, or reads it. On a read failure the slot stays empty and null is
     * returned.
     */
    public static SpriteSheet load(int id, int layerId)
    {
        if(cache[id] != null)
        {
            markUsed(id, layerId);
            return cache[id];
        }

        // AnimatedImage.load prints any read failure and returns null.
        InputStream is = ResourceReader.openEntry("/res/t.bin", id);
        cache[id] = AnimatedImage.load(is, id);
        if(cache[id] != null)
            states[id] = layerId;
        return cache[id];
    }
}

package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    protected static int mirrorFlag;
    protected short srcX[];
    protected short srcY[];
    protected short srcWidth[];
    protected short srcHeight[];
    protected int width2, height2, frameCount;
    protected short spriteCount;
    /**
     * Shared cache indexed by sprite id, so ids must be 0 to 99.
     */
    public static Sprite spriteCache[]=new Sprite[100];
    /**
     * Priority 1 locks an entry: setPriority and unlockAll never change it, and releaseUnlocked
     * only frees entries at 0.
     */
    protected static int cachePriorities[] = new int[100];

    protected Sprite()
    {
    }

    public final int getFrameIndices(int i)
    {
        return srcWidth[i];
    }

    public final int getFrameDurations(int i)
    {
        return srcHeight[i];
    }

    public abstract void paintFrame(Graphics g, int x, int y,
                                    int frame_index, int flip,
                                    int anchor);
    
    /* TODO:
     * 1nd parameter: Graphics g.
     * 2nd parameter: x position to draw the animation frame.
     * 3rd parameter: y position to draw the animation frame.
     * 4th parameter: current frame index of your animation.
     */
    public void paint(Graphics g,int x, int y, int frame) {
        // Layer 0, level 0; the base paintLayer draws nothing, so subclasses must override it.
        paintLayer(g, x, y, frame, 0, 0);
    }
    
    public void paintLayer(Graphics g,int x, int y, int frame,
         int layerId, int level) {
    }
    
    public abstract void release();

    public static final Sprite getSprite(int id)
    {
        return spriteCache[id];
    }

    public static final void setPriority(int id,int priority)
    {
        if(cachePriorities[id]!=1)
            cachePriorities[id]=priority;
    }

     public static final void unlockAll()
    {
        for (int i = 0; i<cachePriorities.length; i++)
            if(cachePriorities[i]!=1)
            cachePriorities[i] = 0;
    }
    public static final void releaseUnlocked()
    {
        for (int i = 0; i<cachePriorities.length; i++)
        {
            if(cachePriorities[i]==0&&spriteCache[i]!=null)
            {
                    spriteCache[i].release();
                    spriteCache[i]=null;
            }
        }
    }

    public static Sprite loadSprite(int spriteId,int priority)
    {
        // A cache hit only updates the priority, and a locked entry keeps priority 1.
        if(spriteCache[spriteId]!=null)
        {
            setPriority(spriteId,priority);
            return spriteCache[spriteId];
        }

        try {
            // Entry spriteId of the packed resource file holds this sprite's data; openEntry skips the
            // file's offset table and SpriteSet.load reads the entry's own header byte.
            InputStream is= ResourceReader.openEntry("/res/t.bin",spriteId);
            spriteCache[spriteId]=SpriteSet.load(is,spriteId);
            cachePriorities[spriteId] = priority;
            return spriteCache[spriteId];
            }
            catch (Exception e) {
            // On any failure the slot stays empty and null is returned.
            e.printStackTrace();
            }

            return null;
    }

}

package com.obvilio.screen;

import com.obvilio.engine.SpriteCache;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of a sprite definition on its own, outside a race; each draw shows the next
 * pose and the action loops.
 */
public final class Actor
{
    private SpriteCache def;
    private int action;
    private int pose;

    private Actor(SpriteCache def)
    {
        this.def = def;
    }

    public static Actor create(SpriteCache def)
    {
        return new Actor(def);
    }

    /**
     * Bit 31 of action mirrors the sprite; the low 16 bits are the action. It starts at its first
     * pose.
     */
    public final void setAction(int action)
    {
        this.action = action;
        pose = 0;
    }

    public final void draw(Graphics g, int x, int y)
    {
        def.draw(g, x, y, action, pose, 0);
        pose++;
        if (pose >= def.getFrameLength(action & 0xFFFF))
            pose = 0;
    }
}

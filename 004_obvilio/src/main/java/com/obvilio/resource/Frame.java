/*
 * Reads one frame from the stream: a skipped short, an origin, a delay, a counted list of parts
 * each parsed by FramePart, then an action table only when its count is positive, leaving actions
 * null otherwise.
 */
package com.obvilio.resource;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;
import java.util.Vector;

public final class Frame
{
    public static int ZERO_OFFSET = 0x0;

    public static int DEFAULT_SIZE = 0x2;

    private Vector parts;

    public int originX;

    public int originY;

    public int delay;

    private ActionTable actions;

    public Frame(InputStream is) throws java.io.IOException
    {
        ResourceReader.readShort(is);
        this.originX = ResourceReader.readByte(is);
        this.originY = ResourceReader.readShort(is);
        this.delay = ResourceReader.readShort(is);

        int len = ResourceReader.readShort(is);
        this.parts = new Vector(100);

        // Parts are read back to back, so each FramePart must consume exactly its own bytes for
        // the next one to start in the right place.
        for (int i = 0; i < len; i++)
        {
            this.parts.addElement(new FramePart(is));
        }

        if ((len = ResourceReader.readShort(is)) > 0)
        {
            this.actions = new ActionTable(is, len);
        }
    }

    public final Vector getParts()
    {
        return this.parts;
    }

    public final ActionTable getActions()
    {
        return this.actions;
    }
}

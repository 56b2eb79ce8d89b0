/*
 * Opens a resource by path and parses it as a short frame count followed by that many frames, kept
 * in stream order. The stream is closed in the finally block even when parsing throws.
 */
package com.obvilio.resource;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;
import java.util.Vector;

public final class PackFile
{
    private Vector frames;

    private PackFile()
    {
        this.frames = new Vector(100);
    }

    public static PackFile load(String pkfile) throws java.io.IOException
    {
        PackFile pak = new PackFile();
        InputStream is = pkfile.getClass().getResourceAsStream(pkfile);
        try
        {
            short frameCount = ResourceReader.readShort(is);
            // A zero or negative count yields a pack with no frames.
            for (int i = 0; i < frameCount; i++)
            {
                pak.frames.addElement(new Frame(is));
            }
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
        return pak;
    }

    public final Vector getFrames()
    {
        return this.frames;
    }
}

/*
 * Parses one part of a frame from the stream in a single pass and exposes its fields through
 * getters. Seven shorts come first, then the links and clip flags. The clip flag, a later alpha
 * flag and the links flag each gate a block of fields, read in that order. Fields of a block whose
 * flag is off keep their default of zero and its arrays stay null. The reads must match the stored
 * layout exactly, since the next part starts where this one stops.
 */
package com.obvilio.resource;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

public final class FramePart
{
    private int[] clipRects;

    private int[] extraIds;

    private int[] aliasIndexes;

    private int[] offsets;

    private int x;

    private int y;

    private int width;

    private int height;

    private int anchor;

    private int flip;

    private int palette;

    private boolean clipEnabled;

    private int clipX;

    private int clipY;

    private int clipWidth;

    private int clipHeight;

    private int clipAnchor;

    private boolean alphaEnabled;

    private int alphaMode;

    private int alphaX;

    private int alphaY;

    private boolean linksEnabled;

    /**
     * There is no lookahead or length prefix, so adding or removing a read here shifts every later
     * field of this part and of all parts after it.
     */
    public FramePart(InputStream is) throws java.io.IOException
    {
        this.x = ResourceReader.readShort(is);
        this.y = ResourceReader.readShort(is);
        this.width = ResourceReader.readShort(is);
        this.height = ResourceReader.readShort(is);
        this.anchor = ResourceReader.readShort(is);
        this.flip = ResourceReader.readShort(is);
        this.palette = ResourceReader.readShort(is);
        // The links flag is read before the clip flag, but its block is read last, after the alpha
        // block.
        this.linksEnabled = ResourceReader.readByte(is) != 0;
        this.clipEnabled = ResourceReader.readByte(is) != 0;
        if (clipEnabled)
        {
            this.clipX = ResourceReader.readShort(is);
            this.clipY = ResourceReader.readShort(is);
            this.clipWidth = ResourceReader.readShort(is);
            this.clipHeight = ResourceReader.readShort(is);
            this.clipAnchor = ResourceReader.readShort(is);

            // When the rectangle count is zero or less, clipRects stays null and the clip block
            // ends here.
            short len;
            if ((len = ResourceReader.readShort(is)) > 0)
            {
                this.clipRects = new int[len];
                for (int i = 0; i < len; i++)
                {
                    this.clipRects[i] = ResourceReader.readShort(is);
                }
            }
        }

        this.alphaEnabled = ResourceReader.readByte(is) != 0;
        if (alphaEnabled)
        {
            this.alphaMode = ResourceReader.readShort(is);
            // The shorts between the kept values are read only to advance the stream past them.
            ResourceReader.readShort(is);
            this.alphaX = ResourceReader.readShort(is);
            ResourceReader.readShort(is);
            this.alphaY = ResourceReader.readShort(is);
            ResourceReader.readShort(is);

            short len;
            // A count of zero or less leaves extraIds null, which getFirstExtraId reports as -1.
            if ((len = ResourceReader.readShort(is)) > 0)
            {
                this.extraIds = new int[len];
                for (int i = 0; i < len; i++)
                {
                    this.extraIds[i] = ResourceReader.readShort(is);
                }
            }
        }

        if (linksEnabled)
        {
            short len;
            if ((len = ResourceReader.readShort(is)) > 0)
            {
                this.aliasIndexes = new int[len];
                for (int i = 0; i < len; i++)
                {
                    this.aliasIndexes[i] = ResourceReader.readShort(is);
                }
            }

            // The same len variable is reused for the offsets count; each list is filled only when
            // its own count is positive.
            if ((len = ResourceReader.readShort(is)) > 0)
            {
                this.offsets = new int[len];
                for (int i = 0; i < len; i++)
                {
                    this.offsets[i] = ResourceReader.readShort(is);
                }
            }
        }
    }

    public final int getX()
    {
        return this.x;
    }

    public final int getY()
    {
        return this.y;
    }

    public final int getWidth()
    {
        return this.width;
    }

    public final int getHeight()
    {
        return this.height;
    }

    public final int getAnchor()
    {
        return this.anchor;
    }

    public final int getFlip()
    {
        return this.flip;
    }

    public final int getPalette()
    {
        return this.palette;
    }

    public final boolean isClipEnabled()
    {
        return this.clipEnabled;
    }

    public final boolean isAlphaEnabled()
    {
        return this.alphaEnabled;
    }

    public final int getAlphaMode()
    {
        return this.alphaMode;
    }

    /**
     * Returns -1 when alpha was off or its id count was zero or less; otherwise returns the first
     * id read.
     */
    public final int getFirstExtraId()
    {
        if (this.extraIds == null)
        {
            return -1;
        }
        else
        {
            return this.extraIds[0];
        }
    }

    public final int getAlphaX()
    {
        return this.alphaX;
    }

    public final int getAlphaY()
    {
        return this.alphaY;
    }

    public final int getClipX()
    {
        return this.clipX;
    }

    public final int getClipHeight()
    {
        return this.clipHeight;
    }

    public final int getClipY()
    {
        return this.clipY;
    }

    public final int getClipWidth()
    {
        return this.clipWidth;
    }

    public final int getClipAnchor()
    {
        return this.clipAnchor;
    }

    public final boolean isLinksEnabled()
    {
        return this.linksEnabled;
    }

    /**
     * Returns the array read for this part, or null when links were off or the count was not
     * positive; getOffsets behaves the same way.
     */
    public final int[] getAliasIndexes()
    {
        return this.aliasIndexes;
    }

    public final int[] getOffsets()
    {
        return this.offsets;
    }
}

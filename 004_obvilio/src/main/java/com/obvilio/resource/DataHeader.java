package com.obvilio.resource;

import com.obvilio.util.SpriteSheetLoader;

import java.io.InputStream;

public final class DataHeader
{
    public int version;

    public String name;

    public String title;

    private boolean hasExtra;

    private boolean hasSound;

    private boolean hasBackground;

    /**
     * Fields are read in a fixed order. Each optional short follows its flag byte only when that
     * flag is nonzero, so the flags decide how many bytes the header takes.
     */
    public DataHeader(InputStream is)
    {
        this.version = SpriteSheetLoader.readShort(is);

        // values that are not kept are read only to advance the stream
        SpriteSheetLoader.readByte(is);
        this.name = SpriteSheetLoader.readString(is);
        this.title = SpriteSheetLoader.readString(is);
        SpriteSheetLoader.readByte(is);
        SpriteSheetLoader.readByte(is);

        this.hasExtra = SpriteSheetLoader.readByte(is) != 0;
        if (hasExtra)
        {
            SpriteSheetLoader.readShort(is);
        }

        this.hasSound = SpriteSheetLoader.readByte(is) != 0;
        if (hasSound)
        {
            SpriteSheetLoader.readShort(is);
        }

        SpriteSheetLoader.readByte(is);
        SpriteSheetLoader.readByte(is);

        this.hasBackground = SpriteSheetLoader.readByte(is) != 0;
        if (hasBackground)
        {
            SpriteSheetLoader.readShort(is);
        }

        short len;
        // A count of zero or less means no action table follows in the stream.
        if ((len = SpriteSheetLoader.readShort(is)) > 0)
        {
            // the action table is read and discarded
            new ActionTable(is, len);
        }
    }
}

/*
 * Reads a header from the stream in a fixed field order, keeping the version, name and title and
 * consuming the rest so the stream ends past the header. Three flag bytes each decide whether one
 * short follows, and a trailing count decides whether an action table follows. Every read must
 * match that layout or each later field is misread.
 */
package com.obvilio.resource;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

public final class DataHeader
{
    public int version;

    public String name;

    public String title;

    private boolean hasExtra;

    private boolean hasSound;

    private boolean hasBackground;

    public DataHeader(InputStream is) throws java.io.IOException
    {
        this.version = ResourceReader.readShort(is);

        // values that are not kept are read only to advance the stream
        ResourceReader.readByte(is);
        this.name = ResourceReader.readString(is);
        this.title = ResourceReader.readString(is);
        ResourceReader.readByte(is);
        ResourceReader.readByte(is);

        // Any nonzero byte counts as set; only a set flag pulls the extra short from the stream.
        this.hasExtra = ResourceReader.readByte(is) != 0;
        if (hasExtra)
        {
            ResourceReader.readShort(is);
        }

        this.hasSound = ResourceReader.readByte(is) != 0;
        if (hasSound)
        {
            ResourceReader.readShort(is);
        }

        ResourceReader.readByte(is);
        ResourceReader.readByte(is);

        this.hasBackground = ResourceReader.readByte(is) != 0;
        if (hasBackground)
        {
            ResourceReader.readShort(is);
        }

        short len;
        // A count of zero or less means no table follows and nothing more is read.
        if ((len = ResourceReader.readShort(is)) > 0)
        {
            // the action table is read and discarded
            new ActionTable(is, len);
        }
    }
}

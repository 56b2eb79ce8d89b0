package com.obvilio.resource;

import com.obvilio.util.SpriteSheetLoader;

import java.io.InputStream;

public final class ActionTable
{
    public int count;

    private int[] lengths;

    public int[] ids;

    public String[] names;

    public int[][] pairs;

    public ActionTable(InputStream is, int len)
    {
        this.count = len;
        this.ids = new int[len];
        this.names = new String[len];
        this.lengths = new int[len];
        this.pairs = new int[len][];

        // Each entry is an id byte, a name, a pair count byte, then that many pairs of bytes.
        for (int i = 0; i < len; i++)
        {
            this.ids[i] = SpriteSheetLoader.readByte(is);
            this.names[i] = SpriteSheetLoader.readString(is);
            this.lengths[i] = SpriteSheetLoader.readByte(is);

            // two values per entry, stored one after the other
            this.pairs[i] = new int[lengths[i] << 1];
            for (int j = 0; j < lengths[i]; j++)
            {
                // Pair j occupies slots 2j and 2j+1. For example, a count of 3 gives an array of
                // 6, with pair 1 at indexes 2 and 3.
                this.pairs[i][j << 1] = SpriteSheetLoader.readByte(is);
                this.pairs[i][(j << 1) + 1] = SpriteSheetLoader.readByte(is);
            }
        }
    }
}

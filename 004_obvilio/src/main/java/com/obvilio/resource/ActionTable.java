/*
 * Reads len entries from the stream into parallel arrays indexed by entry: an id, a name and a run
 * of value pairs. The stream is left just past the last entry.
 */
package com.obvilio.resource;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

public final class ActionTable
{
    public int count;

    private int[] lengths;

    public int[] ids;

    public String[] names;

    public int[][] pairs;

    public ActionTable(InputStream is, int len) throws java.io.IOException
    {
        this.count = len;
        this.ids = new int[len];
        this.names = new String[len];
        this.lengths = new int[len];
        this.pairs = new int[len][];

        for (int i = 0; i < len; i++)
        {
            this.ids[i] = ResourceReader.readByte(is);
            this.names[i] = ResourceReader.readString(is);
            this.lengths[i] = ResourceReader.readByte(is);

            // two values per entry, stored one after the other
            this.pairs[i] = new int[lengths[i] << 1];
            for (int j = 0; j < lengths[i]; j++)
            {
                // Pair j fills indexes 2j and 2j+1, so when lengths[i] is 3 the array has six
                // slots and the last pair sits at 4 and 5.
                this.pairs[i][j << 1] = ResourceReader.readByte(is);
                this.pairs[i][(j << 1) + 1] = ResourceReader.readByte(is);
            }
        }
    }
}

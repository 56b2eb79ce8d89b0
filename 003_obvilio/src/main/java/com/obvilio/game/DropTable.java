/*
 * Loads a binary set of weighted drop lists once, then rolls items from it. getInstance creates
 * the one shared instance on first use and fills drops from the resource file. rollDrops and
 * buildDropList map a type code to a list through getTableIndex unless tableOverride is other than
 * -1. Each then splits that list into runs of equal level and draws one item per run with a roll
 * out of 100. The split expects each list to be ordered by rising level, because the first entry
 * above maxLevel ends the scan. getDropOffset, getDropValue and getDropBonus are fixed lookups by
 * type code that return 0 for codes they don't list.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropTable {

    private static final String FILE_NAME = "/res/drop.bin";
    /**
     * Indexed as [list][entry][field]. Field 0 is an item id or a negative code, field 1 a chance
     * out of 100, and field 2 the level that groups entries. All three come from signed bytes, so
     * each lies in -128..127; that is how codes such as -1 and -3 are stored.
     */
    private int[][][] drops;
    private static DropTable instance;

    /**
     * The first call creates and loads the instance; later calls return it without rereading the
     * file.
     */
    public static DropTable getInstance() {

        if (instance == null) {
            instance = new DropTable();
            instance.loadDropTable();
        }
        return instance;

    }

    private void loadDropTable() {
        int i;
        DataInputStream dis = null;

        InputStream is = null;
        is = ResourceReader.openEntry(FILE_NAME, 0);



        dis = new DataInputStream(is);
        try {
            // The list count is a signed byte. Each list then has one byte, an entry count byte
            // and three bytes per entry, read in that order with no other framing. A read failure
            // is printed and leaves drops only partly filled.
            byte entryCount = dis.readByte();
            this.drops = new int[entryCount][][];

            byte itemCount;
            int j;
            for (i = 0; i < entryCount; ++i) {
                // per-table byte that is read but not used
                dis.readByte();
                itemCount = dis.readByte();

                this.drops[i] = new int[itemCount][3];
                for (j = 0; j < itemCount; ++j) {
                    this.drops[i][j][0] = dis.readByte();
                    this.drops[i][j][1] = dis.readByte();
                    this.drops[i][j][2] = dis.readByte();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The stream is closed after the parse, whether or not the parse failed.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any entry of the chosen list has a level from minLevel to maxLevel inclusive. This
     * test reads the whole list, so entry order does not matter here.
     */
    public boolean hasDropInRange(int dropIndex, int minLevel, int maxLevel, int tableOverride) {
        int i = 0;
        int tableIdx;
        if (tableOverride == -1) {
            tableIdx = this.getTableIndex(dropIndex);
        } else {
            tableIdx = tableOverride;
        }

        for (i = 0; i < this.drops[tableIdx].length; ++i) {
            if (this.drops[tableIdx][i][2] >= minLevel && this.drops[tableIdx][i][2] <= maxLevel) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns one slot per run of equal nonzero level inside [minLevel, maxLevel]. Picks are
     * packed from index 0. A run whose chances add up to less than 100 can miss, which leaves a 0
     * at the end of the array.
     */
    public int[] rollDrops(int dropIndex, int minLevel, int maxLevel, int tableOverride) {
        int count = 0;
        int tableIdx;
        if (tableOverride == -1) {
            tableIdx = this.getTableIndex(dropIndex);
        } else {
            tableIdx = tableOverride;
        }

        int top = this.drops[tableIdx].length;
        int i = 0;
        int m = 0;
        int n = 0;
        int qua = 0;
        int end = this.drops[tableIdx].length;
        int[] groups = new int[10];

        // Entries below minLevel are skipped, and the first entry above maxLevel closes the last
        // run. A run starts wherever the level changes, but m only advances for nonzero levels.
        // Example: levels 1,1,2,3 with range 1..2 give groups 0 and 2 and end 3, so there are two
        // runs: entries 0-1 and entry 2.
        for (i = 0; i < top; ++i) {
            if (minLevel <= this.drops[tableIdx][i][2]) {
                if (maxLevel < this.drops[tableIdx][i][2]) {
                    end = i;
                    break;
                }

                if (n != this.drops[tableIdx][i][2]) {
                    n = this.drops[tableIdx][i][2];
                    groups[m] = i;
                    if (n != 0) {
                        ++m;
                    }
                }
            }
        }

        // This closing boundary lets run r span groups[r] up to groups[r + 1].
        groups[m] = end;
        int[] result = new int[m];
        int[][][] grouped = new int[result.length][][];

        int i2;
        for (i2 = 0; i2 < grouped.length; ++i2) {
            int tmp = 0;
            grouped[i2] = new int[groups[i2 + 1] - groups[i2]][];

            for (int j = 0; j < grouped[i2].length; ++j) {
                grouped[i2][j] = this.drops[tableIdx][groups[i2] + j];
            }
        }

        // running total of the chances, reset for each group
        int i3 = 0;

        for (i2 = 0; i2 < grouped.length; ++i2) {
            int i4 = ResourceReader.randomBelow(100);
            i3 = 0;

            // Entry j is picked when the roll falls in [running total, running total + chance).
            // Example: with chances 30 and 50, a roll of 45 skips the first entry (45 is not below
            // 30) and takes the second (30 <= 45 < 80). A roll of 85 takes neither.
            for (int j = 0; j < grouped[i2].length; ++j) {
                if (j == 0) {
                    if (i4 < i3 + grouped[i2][j][1]) {
                        result[qua++] = grouped[i2][j][0];
                        break;
                    }
                } else if (i3 <= i4 && i4 < i3 + grouped[i2][j][1]) {
                    result[qua++] = grouped[i2][j][0];
                    break;
                }

                i3 += grouped[i2][j][1];
            }
        }

        System.out.println(count);
        return result;
    }

    /**
     * Offset by type code; any code not listed gives 0.
     */
    public int getDropOffset(int type) {
        switch (type) {
            case 31:
                return 0;
            case 32:
                return 20;
            case 33:
                return 0;
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 12;
            case 37:
                return 0;
            case 40:
                return 13;
            case 41:
                return 25;
            case 44:
                return 0;
            case 45:
                return 0;
            case 47:
                return 0;
            case 49:
                return 0;
        }

        return 0;
    }

    /**
     * Value by type code; any code not listed gives 0. Type 48 depends on GameScreen.levelIndex:
     * 90 on level 2 and 360 elsewhere.
     */
    public int getDropValue(int type) {
        switch (type) {
            case 21:
                return 250;
            case 22:
                return 423;
            case 30:
                return 556;
            case 31:
                return 0;
            case 32:
                return 0;
            case 33:
                return 0;
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 0;
            case 37:
                return 0;
            case 38:
                return 421;
            case 39:
                return 830;
            case 40:
                return 0;
            case 41:
                return 0;
            case 44:
                return 0;
            case 45:
                return 0;
            case 47:
                return 0;
            case 49:
                return 0;
            case 48:
                if (GameScreen.levelIndex == 2) {
                    return 90;
                }
                return 360;
        }

        return 0;
    }

    /**
     * Maps a type code to a list index. Types 32, 33, 36 and 40 choose their list by
     * GameScreen.levelIndex, and any code not listed falls back to list 0.
     */
    private int getTableIndex(int type) {
        switch (type) {
            case 21:
                return 20;
            case 22:
                return 21;
            case 30:
                return 1;
            case 31:
                return 16;
            case 32:
                switch (GameScreen.levelIndex) {
                    case 2:
                    case 3:
                    case 13:
                    case 18:
                    case 19:
                        return 4;
                    default:
                        return 12;
                }
            case 33:
                switch (GameScreen.levelIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 13:
                    case 18:
                    case 19:
                        return 0;
                    default:
                        return 7;
                }
            case 34:
                return 15;
            case 35:
                return 11;
            case 36:
                switch (GameScreen.levelIndex) {
                    case 2:
                    case 3:
                        return 5;
                    default:
                        return 24;
                }
            case 37:
                return 23;
            case 38:
                return 19;
            case 39:
                return 22;
            case 40:
                switch (GameScreen.levelIndex) {
                    case 1:
                    case 2:
                    case 3:
                    case 13:
                    case 18:
                    case 19:
                        return 10;
                    default:
                        return 8;
                }
            case 41:
                return 9;
            case 44:
                return 17;
            case 45:
                return 18;
            case 47:
                return 14;
            case 48:
                return 6;
            case 49:
                return 14;
        }

        return 0;
    }

    /**
     * Works like rollDrops, with two differences. There is no lower level bound, and maxLevel is
     * at least 1. Level-0 entries are not rolled; they take fixed slots at the front of the
     * result.
     */
    public int[] buildDropList(int level, int maxLevel, int tableOverride) {
        if (maxLevel == 0) {
            maxLevel = 1;
        }

        int i = 0;
        int tableIdx;
        if (tableOverride == -1) {
            tableIdx = this.getTableIndex(level);
        } else {
            tableIdx = tableOverride;
        }

        int j = this.drops[tableIdx].length;
        int k = 0;
        int n = 0;
        int qua = 0;
        int i2 = 0;
        int end = this.drops[tableIdx].length;
        int[] startPos = new int[10];

        for (int i3 = 0; i3 < j; ++i3) {
            // i2 counts the level-0 entries met before the scan stops.
            if (this.drops[tableIdx][i3][2] == 0) {
                ++i2;
            }

            if (maxLevel < this.drops[tableIdx][i3][2]) {
                end = i3;
                break;
            }

            // Runs are split as in rollDrops. Because i starts at 0, level-0 entries never open a
            // run.
            if (i != this.drops[tableIdx][i3][2]) {
                i = this.drops[tableIdx][i3][2];
                startPos[k] = i3;
                if (i != 0) {
                    ++k;
                }
            }
        }

        startPos[k] = end;
        int[] dropArray = new int[k];
        int[][][] grouped = new int[dropArray.length][][];

        int i4;
        for (i4 = 0; i4 < grouped.length; ++i4) {
            int i5 = 0;
            grouped[i4] = new int[startPos[i4 + 1] - startPos[i4]][];

            for (i5 = 0; i5 < grouped[i4].length; ++i5) {
                grouped[i4][i5] = this.drops[tableIdx][startPos[i4] + i5];
            }
        }

        // running total of the chances, reset for each group
        int total = 0;

        for (i4 = 0; i4 < grouped.length; ++i4) {
            int roll = ResourceReader.randomBelow(100);
            total = 0;

            for (int i6 = 0; i6 < grouped[i4].length; ++i6) {
                if (i6 == 10) {
                    if (roll < total + grouped[i4][i6][1]) {
                        dropArray[qua++] = grouped[i4][i6][0];
                        break;
                    }
                } else if (total <= roll && roll < total + grouped[i4][i6][1]) {
                    dropArray[qua++] = grouped[i4][i6][0];
                    break;
                }

                total += grouped[i4][i6][1];
            }
        }

        // Rolled picks go after the level-0 slots. Example: the list
        // (-1,50,0),(7,100,1),(8,60,2),(9,40,2) with maxLevel 2 gives i2 = 1 and the runs [entry
        // 1] and [entries 2-3]. The result has length 3, and slot 0 becomes 50 | 65536 = 65586.
        int[] result = new int[i2 + k];
        System.arraycopy(dropArray, 0, result, i2, k);

        // Each level-0 entry fills the slot at its own list index, so these entries must sit at
        // the front of the list. An index past the end of the result prints a message and stops
        // the fill.
        for (int i7 = 0; i7 < j; ++i7) {
            if (this.drops[tableIdx][i7][2] == 0) {
                if (i7 >= result.length) {
                    System.out.println("第" + tableOverride + "个掉落列表错了！");
                    break;
                }

                // Code -1 always yields field 1 with bit 16 set. Code -3 does the same on a roll
                // below 15 out of 100 and otherwise gives -2. Any other value is copied as the
                // item id.
                if (this.drops[tableIdx][i7][0] == -1) {
                    result[i7] = this.drops[tableIdx][i7][1] | 65536;
                } else if (this.drops[tableIdx][i7][0] == -3) {
                    if (ResourceReader.randomBelow(100) < 15) {
                        result[i7] = this.drops[tableIdx][i7][1] | 65536;
                    } else {
                        result[i7] = -2;
                    }
                } else {
                    result[i7] = this.drops[tableIdx][i7][0];
                }
            }
        }

        grouped = (int[][][]) null;
        dropArray = null;
        return result;
    }

    /**
     * Bonus by type code; only 32, 33, 40 and 41 give a nonzero value.
     */
    public int getDropBonus(int level) {
        switch (level) {
            case 32:
                return 20;
            case 33:
                return 5;
            case 40:
                return 15;
            case 41:
                return 25;
        }

        return 0;
    }
}

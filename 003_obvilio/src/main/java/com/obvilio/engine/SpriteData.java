/*
 * Loads animation data for entries of "/res/a.bin" into a 100-slot static cache and draws one
 * frame of a cell as a list of parts through a Sprite renderer. load reads an entry in file order:
 * two header bytes, part groups with optional boxes and part offsets, cells with the group index
 * of each frame, a clip rectangle and trailing bytes; then Sprite.loadSprite supplies the renderer
 * for resId. Each entry has a load priority: resetStates zeroes every priority other than 1, load
 * and markUsed set it again, and releaseUnused disposes entries still at 0, calling into Sprite at
 * each of these steps.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteData {
    /**
     * Indexed by entry number in "/res/a.bin"; a slot stays null until load has parsed up to the
     * clip rectangle.
     */
    public static SpriteData[] cache = new SpriteData[100];
    /**
     * 1 survives resetStates and is never overwritten by markUsed; 0 marks an entry that
     * releaseUnused may free.
     */
    private static int[] loadPriorities = new int[100];

    /**
     * Number of part groups; the values in cellParts index these groups.
     */
    private short frameCount;
    private short[] partCounts;
    /**
     * Per group and per part: the low 24 bits go to the renderer as the part's flags.
     */
    private short[][] partIds;
    /**
     * Signed pixel offsets of each part from the draw point, one byte each.
     */
    private byte[][] partX;
    private byte[][] partY;
    /**
     * Box of each group, read only when the file marks one; otherwise left at 0.
     */
    public byte[] frameX;
    public byte[] frameY;
    public byte[] frameW;
    public byte[] frameH;

    private short cellCount;
    private short[] cellPartCounts;
    /**
     * cellParts[cell][frame] is a group index, read as an unsigned byte (0 to 255).
     */
    private short[][] cellParts;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] cellWidth;
    public byte[] cellHeight;
    public byte[] cellPriority;
    public byte[] cellGroup;
    public byte[] cellPalette;
    public byte[] cellFlags;

    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;

    /**
     * Sprite image id given to Sprite.loadSprite and Sprite.setPriority.
     */
    private short resId;
    private Sprite renderer;
    /**
     * Entry index, printed when drawing throws.
     */
    int id;

    private SpriteData() {
    }

    public final short getCellCount() {
        return this.cellCount;
    }

    public final short getCellPartCount(int cellIndex) {
        return this.cellPartCounts[cellIndex];
    }

    public final short getCellPart(int cellIndex, int partIndex) {
        return this.cellParts[cellIndex][partIndex];
    }

    public final void drawCell(Graphics g, int screenX, int screenY,
                               int cellIndex, int frame, int anchorFlags) {
        // the two top bits of the cell index are the flip flags
        int flipX = cellIndex & 0x80000000;
        int flipY = cellIndex & 0x40000000;
        // The low 16 bits pick the cell and frame picks its group of parts. Example: cellIndex
        // 0x80000003 with frame 1 draws cell 3's group for frame 1, mirrored in x.
        short groupIndex = this.cellParts[cellIndex & 0xFFFF][frame];
        short count = this.partCounts[groupIndex];
        try {
            for (int idx = 0; idx < count; idx++) {
                int flags = this.partIds[groupIndex][idx] & 0xFFFFFF;

                int offX = this.partX[groupIndex][idx];
                // Mirroring negates the part's offset; the flip bits are also passed to the
                // renderer with the part's flags.
                if (flipX != 0) {
                    offX = -offX;
                }

                int offY = this.partY[groupIndex][idx];
                if (flipY != 0) {
                    offY = -offY;
                }

                this.renderer.paintLayer(g, screenX + offX, screenY + offY,
                        flags | flipX | flipY, anchorFlags, 0);
            }
        } catch (Exception ex) {
            // Any exception, an index out of range included, is printed with the entry id and ends
            // drawing of the remaining parts.
            ex.printStackTrace();
            System.out.println("ID : " + this.id);
        }
    }

    /**
     * Like drawCell, but each x offset also gets partX * scaleFactor / 10 (integer division toward
     * zero), and scaleFactor is passed to paintFrame. Example: partX 20 and scaleFactor 3 give 20
     * * 3 * 100 / 1000 = 6, so the part is drawn 26 px right of screenX.
     */
    public void drawCellScaled(Graphics g, int screenX, int screenY,
                               int cellIndex, int frame, int anchorFlags, int scaleFactor) {
        int flipX = cellIndex & 0x80000000;
        int flipY = cellIndex & 0x40000000;
        short groupIndex = this.cellParts[cellIndex & 0xFFFF][frame];
        short count = this.partCounts[groupIndex];
        try {
            for (int idx = 0; idx < count; idx++) {
                int flags = this.partIds[groupIndex][idx] & 0xFFFFFF;

                int offX = this.partX[groupIndex][idx];
                int spriteX = 0;
                int spriteY = 0;
                int scaledOffX = this.partX[groupIndex][idx] * scaleFactor * 100 / 1000;

                int scaledOffY;
                if (scaleFactor < 0) {
                    if ((this.partY[groupIndex][idx] * scaleFactor <= 100
                            && this.partY[groupIndex][idx] * scaleFactor >= -100
                            || this.partY[groupIndex][idx] * scaleFactor % 100 <= 5)
                            && this.partY[groupIndex][idx] * scaleFactor % 100 >= -5) {
                        if ((this.partY[groupIndex][idx] * scaleFactor <= 10
                                && this.partY[groupIndex][idx] * scaleFactor >= -10
                                || this.partY[groupIndex][idx] * scaleFactor % 10 <= 5)
                                && this.partY[groupIndex][idx] * scaleFactor % 10 >= -5) {
                            if (this.partY[groupIndex][idx] * scaleFactor <= 5
                                    && this.partY[groupIndex][idx] * scaleFactor >= -5) {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000;
                            } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                            } else {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                            }
                        } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                            scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                        } else {
                            scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                        }
                    } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                        scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                    } else {
                        scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                    }
                } else if (scaleFactor > 0) {
                    if (this.partY[groupIndex][idx] * scaleFactor >= 5
                            && this.partY[groupIndex][idx] * scaleFactor <= -5) {
                        if ((this.partY[groupIndex][idx] * scaleFactor <= 10
                                && this.partY[groupIndex][idx] * scaleFactor >= -10
                                || this.partY[groupIndex][idx] * scaleFactor % 10 >= 5)
                                && this.partY[groupIndex][idx] * scaleFactor % 10 <= -5) {
                            if ((this.partY[groupIndex][idx] * scaleFactor <= 100
                                    && this.partY[groupIndex][idx] * scaleFactor >= -100
                                    || this.partY[groupIndex][idx] * scaleFactor % 100 >= 5)
                                    && this.partY[groupIndex][idx] * scaleFactor % 100 <= -5) {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000;
                            } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                            } else {
                                scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                            }
                        } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                            scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                        } else {
                            scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                        }
                    } else if (this.partY[groupIndex][idx] * scaleFactor < 0) {
                        scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                    } else {
                        scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 - 1;
                    }
                } else {
                    scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000;
                }

                // the rounding above is superseded by this one
                if (this.partY[groupIndex][idx] * scaleFactor / 100 < 5) {
                    scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000;
                } else {
                    scaledOffY = this.partY[groupIndex][idx] * scaleFactor * 100 / 1000 + 1;
                }

                if (flipX != 0) {
                    offX = -offX;
                    scaledOffX = -scaledOffX;
                }

                // The unscaled offset plus its scaled addition, both already mirrored when flipX
                // is set.
                int totalX = offX + scaledOffX;

                int offY = this.partY[groupIndex][idx];
                if (flipY != 0) {
                    offY = -offY;
                    scaledOffY = -scaledOffY;
                }

                this.renderer.paintFrame(g, screenX + totalX,
                        screenY + (offY + scaledOffY),
                        flags | flipX | flipY, anchorFlags, scaleFactor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ID : " + this.id);
        }
    }

    /**
     * First half of a release pass: every entry except those at priority 1 is marked free and
     * Sprite unlocks its images; entries loaded again afterwards get their priority back through
     * load or markUsed.
     */
    public static void resetStates() {
        for (int idx = 0; idx < loadPriorities.length; idx++) {
            if (loadPriorities[idx] != 1) {
                loadPriorities[idx] = 0;
            }
        }
        Sprite.unlockAll();
    }

    /**
     * Second half: entries still at 0 are disposed and removed from the cache, then Sprite
     * releases images left unlocked. Without resetStates first, only entries loaded with priority
     * 0 are freed here.
     */
    public static void releaseUnused() {
        for (int idx = 0; idx < loadPriorities.length; idx++) {
            if (loadPriorities[idx] == 0 && cache[idx] != null) {
                cache[idx].dispose();
                cache[idx] = null;
            }
        }
        Sprite.releaseUnlocked();
    }

    /**
     * Drops every array and the renderer; releaseUnused removes the entry from the cache right
     * after, and the object must not be drawn again.
     */
    public final void dispose() {
        this.cellX = null;
        this.cellY = null;
        this.cellWidth = null;
        this.cellHeight = null;
        this.cellPriority = null;
        this.cellGroup = null;
        this.cellPalette = null;
        this.cellFlags = null;

        int idx;
        for (idx = 0; idx < this.cellParts.length; idx++) {
            this.cellParts[idx] = null;
        }
        this.cellParts = null;

        for (idx = 0; idx < this.partIds.length; idx++) {
            this.partIds[idx] = null;
            this.partX[idx] = null;
            this.partY[idx] = null;
        }
        this.partIds = null;
        this.partX = null;
        this.partY = null;
        this.partCounts = null;
        this.cellPartCounts = null;
        this.renderer = null;
    }

    public static SpriteData getSprite(int index) {
        // Null for an entry that has not been loaded.
        return cache[index];
    }

    protected static void markUsed(int index, int priority) {
        // As in resetStates, priority 1 is kept; the entry must already be cached, since its resId
        // is read.
        if (loadPriorities[index] != 1) {
            loadPriorities[index] = priority;
        }
        Sprite.setPriority(cache[index].resId, priority);
    }

    public static SpriteData load(int index, int priority) {
        // A cached entry only has its priority refreshed and is returned as is.
        if (cache[index] != null) {
            markUsed(index, priority);
            return cache[index];
        }
        SpriteData data = new SpriteData();
        try {
            data.id = index;
            InputStream in = ResourceReader.openEntry("/res/a.bin", index);

            // The first byte is skipped; the second gives resId.
            ResourceReader.readByte(in);
            data.resId = (short) ResourceReader.readByte(in);
            data.frameCount = ResourceReader.readShort(in);

            data.partCounts = new short[data.frameCount];
            data.partIds = new short[data.frameCount][];
            data.partX = new byte[data.frameCount][];
            data.partY = new byte[data.frameCount][];
            data.frameX = new byte[data.frameCount];
            data.frameY = new byte[data.frameCount];
            data.frameW = new byte[data.frameCount];
            data.frameH = new byte[data.frameCount];

            for (int frame = 0; frame < data.frameCount; frame++) {
                byte hasBox = ResourceReader.readByte(in);
                // A box follows only when this byte is positive.
                if (hasBox > 0) {
                    data.frameX[frame] = ResourceReader.readByte(in);
                    data.frameY[frame] = ResourceReader.readByte(in);
                    data.frameW[frame] = ResourceReader.readByte(in);
                    data.frameH[frame] = ResourceReader.readByte(in);
                }
                data.partCounts[frame] = ResourceReader.readShort(in);
                data.partIds[frame] = new short[data.partCounts[frame]];
                data.partX[frame] = new byte[data.partCounts[frame]];
                data.partY[frame] = new byte[data.partCounts[frame]];

                for (int part = 0; part < data.partCounts[frame]; part++) {
                    data.partIds[frame][part] = ResourceReader.readShort(in);
                    data.partX[frame][part] = ResourceReader.readByte(in);
                    data.partY[frame][part] = ResourceReader.readByte(in);
                }
            }

            data.cellCount = ResourceReader.readShort(in);
            data.cellX = new byte[data.cellCount];
            data.cellY = new byte[data.cellCount];
            data.cellWidth = new byte[data.cellCount];
            data.cellHeight = new byte[data.cellCount];

            data.cellPartCounts = new short[data.cellCount];
            data.cellParts = new short[data.cellCount][];

            for (int cell = 0; cell < data.cellCount; cell++) {
                data.cellX[cell] = ResourceReader.readByte(in);
                data.cellY[cell] = ResourceReader.readByte(in);
                data.cellWidth[cell] = ResourceReader.readByte(in);
                data.cellHeight[cell] = ResourceReader.readByte(in);
                data.cellPartCounts[cell] = ResourceReader.readShort(in);
                data.cellParts[cell] = new short[data.cellPartCounts[cell]];
                for (int part = 0; part < data.cellPartCounts[cell]; part++) {
                    // stored as unsigned bytes
                    data.cellParts[cell][part] = (short) ResourceReader.readByte(in);
                    if (data.cellParts[cell][part] < 0) {
                        data.cellParts[cell][part] += 256;
                    }
                }
            }

            data.clipX = ResourceReader.readShort(in);
            data.clipY = ResourceReader.readShort(in);
            data.clipWidth = ResourceReader.readShort(in);
            data.clipHeight = ResourceReader.readShort(in);
            // Cached once the clip rectangle is read, before the trailing bytes and the renderer.
            cache[index] = data;
            // skip the trailing bytes of the entry
            byte termination = ResourceReader.readByte(in);
            // termination gives the number of trailing bytes; a negative value skips none.
            for (int i = 0; i < termination; i++) {
                ResourceReader.readByte(in);
            }
            data.renderer = Sprite.loadSprite(data.resId, priority);
            loadPriorities[index] = priority;
            in.close();
        } catch (Exception ex) {
            // On any exception the trace is printed and the partly filled object is still
            // returned; the cache holds it only if parsing got past the clip rectangle.
            ex.printStackTrace();
        }
        return data;
    }

    public static void releaseFixed() {
        // Clears entries 88 and 91 from this cache and from Sprite.spriteCache, without dispose
        // and without changing loadPriorities.
        SpriteData dummy = cache[0];
        Sprite.spriteCache[88] = null;
        cache[88] = null;
        dummy = cache[0];
        Sprite.spriteCache[91] = null;
        cache[91] = null;
    }
}

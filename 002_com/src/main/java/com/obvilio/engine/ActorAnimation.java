package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation and box table of one actor type of part 002, read from entry [type] of "/res/l.bin"
 * (little-endian, as ResourceReader reads it): byte sheet id (an engine.Sprite of "/res/t.bin");
 * shorts minX, minY, maxX, maxY; short frame count; per frame the bytes boxLeft, frameTops,
 * boxRight, boxBottom, hitLeft, hitTop, hitRight, hitBottom, then a tick count
 * byte and per tick a short sheet frame with byte x and y offsets. Tables stay in a 60-slot static
 * cache indexed by type; residency 1 marks the types kept across levels.
 */
public final class ActorAnimation {
    private static ActorAnimation[] cache = new ActorAnimation[60];
    private static int[] residency = new int[60];

    public short[] boxLeft;
    public short[] frameTops;
    public short[] boxRight;
    public short[] boxBottom;
    public short[] hitLeft;
    public short[] hitTop;
    public short[] hitRight;
    public short[] hitBottom;
    /** Extent of every frame around the position, used to cull off-screen actors. */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    private short[][] images;
    private byte[][] offsetX;
    private byte[][] offsetY;
    private Sprite sheet;

    private ActorAnimation() {
    }

    /** Loads the type once; a later call only records the residency, and 1 is kept. */
    public static ActorAnimation load(int type, int resident) {
        if (cache[type] != null) {
            if (residency[type] != 1) {
                residency[type] = resident;
            }
            return cache[type];
        }
        ActorAnimation data = new ActorAnimation();
        try {
            InputStream in = ResourceReader.openEntry("/res/l.bin", type);
            int sheetId = ResourceReader.readByte(in);
            data.minX = ResourceReader.readShort(in);
            data.minY = ResourceReader.readShort(in);
            data.maxX = ResourceReader.readShort(in);
            data.maxY = ResourceReader.readShort(in);
            int frames = ResourceReader.readShort(in);
            data.boxLeft = new short[frames];
            data.frameTops = new short[frames];
            data.boxRight = new short[frames];
            data.boxBottom = new short[frames];
            data.hitLeft = new short[frames];
            data.hitTop = new short[frames];
            data.hitRight = new short[frames];
            data.hitBottom = new short[frames];
            data.images = new short[frames][];
            data.offsetX = new byte[frames][];
            data.offsetY = new byte[frames][];
            for (int i = 0; i < frames; i++) {
                data.boxLeft[i] = ResourceReader.readByte(in);
                data.frameTops[i] = ResourceReader.readByte(in);
                data.boxRight[i] = ResourceReader.readByte(in);
                data.boxBottom[i] = ResourceReader.readByte(in);
                data.hitLeft[i] = ResourceReader.readByte(in);
                data.hitTop[i] = ResourceReader.readByte(in);
                data.hitRight[i] = ResourceReader.readByte(in);
                data.hitBottom[i] = ResourceReader.readByte(in);
                int ticks = ResourceReader.readByte(in) & 0xFF;
                data.images[i] = new short[ticks];
                data.offsetX[i] = new byte[ticks];
                data.offsetY[i] = new byte[ticks];
                for (int t = 0; t < ticks; t++) {
                    data.images[i][t] = ResourceReader.readShort(in);
                    data.offsetX[i][t] = ResourceReader.readByte(in);
                    data.offsetY[i][t] = ResourceReader.readByte(in);
                }
            }
            in.close();
            data.sheet = Sprite.loadSprite(sheetId, resident);
            cache[type] = data;
            residency[type] = resident;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public static ActorAnimation get(int type) {
        return cache[type];
    }

    public static boolean isResident(int type, int resident) {
        return cache[type] != null && residency[type] == resident;
    }

    public int getMaxFrame() {
        return this.images.length - 1;
    }

    /** Ticks the frame lasts: one sheet image per tick. */
    public short getFrameDuration(int frame) {
        return (short) this.images[frame].length;
    }

    /**
     * Draws tick [tick] of frame (low 16 bits of frameWord); bits 31 and 30 mirror it around x and
     * y. mode is the sheet layer (patched image) to draw from.
     */
    public void draw(Graphics g, int x, int y, int frameWord, int tick, int mode) {
        int frame = frameWord & 0xFFFF;
        int flip = frameWord & 0xC0000000;
        if (this.sheet == null || this.images[frame].length == 0) {
            return;
        }
        if (tick >= this.images[frame].length) {
            tick = this.images[frame].length - 1;
        }
        int dx = this.offsetX[frame][tick];
        int dy = this.offsetY[frame][tick];
        if ((flip & 0x80000000) != 0) {
            dx = -dx;
        }
        if ((flip & 0x40000000) != 0) {
            dy = -dy;
        }
        this.sheet.paintLayer(g, x + dx, y + dy, this.images[frame][tick] | flip, mode, 0);
    }

    /**
     * As draw, for the hero standing in tile 5; row is that tile row on screen. The sheet sets its
     * own clip per image, so the frame is drawn whole.
     */
    public void draw(Graphics g, int x, int y, int frameWord, int tick, int mode, int row) {
        draw(g, x, y, frameWord, tick, mode);
    }
}

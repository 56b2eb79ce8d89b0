package com.obvilio.screen;

import com.obvilio.engine.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * The race world: the tile map of the current level, and the objects in it, which are registered
 * statically so any object can find another by index. Index 0 is the local player. The race HUD
 * images come from sheet HUD_SHEET.
 */
public final class World
{
    // Sheet of the race HUD images; images 4 to 8 are the start countdown
    static final int HUD_SHEET = 52;
    static SpriteSheet hud;

    private static Camera[] objects = new Camera[0];

    // Size of one tile in pixels
    public int width, height;
    private int columns, rows;
    // Per cell: the tile sheet piece to draw (unsigned, 255 for none) and the tile kind that
    // collision reads (0 open, 1 solid, Camera.CLIMB_TILES, Camera.LEDGE_TILES)
    private byte[] pieces, tiles;
    private byte[] startPieces, startTiles;
    private SpriteSheet tileSheet;

    World(int width, int height, int columns, int rows, byte[] pieces, byte[] tiles, SpriteSheet tileSheet)
    {
        this.width = width;
        this.height = height;
        this.columns = columns;
        this.rows = rows;
        this.startPieces = pieces;
        this.startTiles = tiles;
        this.pieces = new byte[pieces.length];
        this.tiles = new byte[tiles.length];
        this.tileSheet = tileSheet;
        reset();
    }

    static void setObjects(Camera[] list)
    {
        objects = list;
    }

    /**
     * null for an index outside the world.
     */
    public static Camera getObject(int index)
    {
        if (index < 0 || index >= objects.length)
            return null;
        return objects[index];
    }

    public static Camera[] getObjects(int[] count)
    {
        count[0] = objects.length;
        return objects;
    }

    /**
     * -1 for an object not in the world.
     */
    public static int indexOf(Camera object)
    {
        for (int i = 0; i < objects.length; i++)
            if (objects[i] == object)
                return i;
        return -1;
    }

    /**
     * Cue of the last seconds of the race timer: 0 when ten seconds are left, then one per second.
     */
    public static void playCountdown(int cue)
    {
        GameScreen.playBeep();
    }

    public static void drawImage(Graphics g, int x, int y, int id)
    {
        hud.draw(g, x, y, id);
    }

    public static void drawNumber(Graphics g, int x, int y, int n)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(n), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Low-time warning: a red border around the screen, blinking every 250 ms.
     */
    public static void drawWarning(Graphics g)
    {
        if ((System.currentTimeMillis() / 250 & 1) == 0)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFF0000);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
        }
    }

    public final int getPixelWidth()
    {
        return columns * width;
    }

    public final int getPixelHeight()
    {
        return rows * height;
    }

    /**
     * Kind of the tile at pixel (x, y); 0 outside the map.
     */
    public final int getTile(int x, int y)
    {
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight())
            return 0;
        return tiles[y / height * columns + x / width];
    }

    /**
     * Opens the tile at pixel (x, y), as when a runner pulls a held tile off a wall.
     */
    public final void clearTile(int x, int y)
    {
        if (getTile(x, y) != 0)
        {
            tiles[y / height * columns + x / width] = 0;
            pieces[y / height * columns + x / width] = -1;
        }
    }

    /**
     * Puts back the tiles the level started with.
     */
    final void reset()
    {
        System.arraycopy(startPieces, 0, pieces, 0, pieces.length);
        System.arraycopy(startTiles, 0, tiles, 0, tiles.length);
    }

    /**
     * Draws the cells in view; viewX and viewY are the view's top left in fixed point.
     */
    final void paint(Graphics g, int viewX, int viewY)
    {
        int vx = viewX >> 10;
        int vy = viewY >> 10;
        int c0 = Math.max(vx / width, 0);
        int r0 = Math.max(vy / height, 0);
        int c1 = Math.min((vx + 240) / width, columns - 1);
        int r1 = Math.min((vy + 320) / height, rows - 1);
        for (int r = r0; r <= r1; r++)
        {
            for (int c = c0; c <= c1; c++)
            {
                int piece = pieces[r * columns + c] & 0xFF;
                if (piece != 255)
                    tileSheet.draw(g, c * width - vx, r * height - vy, piece);
            }
        }
    }
}

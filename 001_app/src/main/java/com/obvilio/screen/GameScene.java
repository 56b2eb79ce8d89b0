package com.obvilio.screen;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteCache;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One race: the level's world, its objects and the track the runners follow. A level is entry
 * round of /res/track.bin, read one load step at a time (shorts little-endian):
 * <pre>
 * short tile width, short tile height, short columns, short rows, byte tile sheet id
 * columns * rows bytes: tile sheet piece per cell, row by row (255: none)
 * columns * rows bytes: tile kind per cell (0 open, 1 solid, 3 climb, 4 ledge)
 * byte object count; per object: byte n, then n + 7 bytes: [0] kind (0 runner, 1 body,
 *     2 carrier, other: scenery), [1-2] x, [3-4] y, [5] first animation in the low 6 bits,
 *     bit 7 set when facing left, [6] sprite definition id. Object 0 is the player's runner.
 * byte node count; per node 8 bytes: [0] action, [1-2] x, [3-4] y, [5] progress, [6] key,
 *     [7] key ticks; then byte link count and, per link, the next node's index
 * </pre>
 */
public final class GameScene
{
    public static int loadStep;
    // Round of the last scene loaded in full, -1 before the first
    public static int loadedLevel = -1;
    // HUD image of the start countdown
    private static int countdown;

    private static GameScene instance;
    private static InputStream input;

    private GameScreen screen;
    private World world;
    private int tileWidth, tileHeight, columns, rows, sheetId;
    private byte[] pieces, tiles;
    private byte[][] records;
    private byte[][] nodes;
    private byte[][][] links;
    private Camera[] objects;
    private Camera[] drawList;
    // Set once the player's runner has reached the finish
    private boolean finished;

    private GameScene()
    {
    }

    /**
     * One step of the start-up load: the definitions of the runners and the HUD sheet.
     */
    public static void loadNext()
    {
        switch (loadStep)
        {
        case 2:
            SpriteCache.load(0, 2);
            break;
        case 3:
            SpriteCache.load(62, 2);
            break;
        case 4:
            World.hud = SpriteSheet.load(World.HUD_SHEET, 2);
            break;
        default:
            break;
        }
        loadStep++;
    }

    /**
     * Marks what every race and the menus around it use, so that loading another level, which
     * releases everything unmarked, keeps it.
     */
    public final void loadResources()
    {
        SpriteSheet.load(50, 2);
        SpriteSheet.load(34, 2);
        SpriteCache.load(0, 2);
        SpriteCache.load(62, 2);
        World.hud = SpriteSheet.load(World.HUD_SHEET, 2);
    }

    /**
     * Does one load step per call and returns the scene once the last one (13) is done, null
     * before. Steps 2 to 7 read the level in file order; a failed step returns null without
     * advancing, so it runs again.
     */
    public static GameScene create(GameScreen screen, int round)
    {
        try
        {
            switch (loadStep)
            {
            case 2:
                instance = new GameScene();
                instance.screen = screen;
                input = ResourceReader.openEntry("/res/track.bin", round);
                instance.tileWidth = ResourceReader.readShort(input);
                instance.tileHeight = ResourceReader.readShort(input);
                instance.columns = ResourceReader.readShort(input);
                instance.rows = ResourceReader.readShort(input);
                instance.sheetId = ResourceReader.readByte(input);
                break;
            case 3:
                instance.pieces = new byte[instance.columns * instance.rows];
                instance.tiles = new byte[instance.pieces.length];
                new DataInputStream(input).readFully(instance.pieces);
                new DataInputStream(input).readFully(instance.tiles);
                break;
            case 4:
                instance.records = new byte[input.read()][];
                for (int i = 0; i < instance.records.length; i++)
                {
                    instance.records[i] = new byte[input.read() + 7];
                    new DataInputStream(input).readFully(instance.records[i]);
                }
                break;
            case 5:
                instance.nodes = new byte[input.read()][];
                instance.links = new byte[instance.nodes.length][][];
                for (int i = 0; i < instance.nodes.length; i++)
                {
                    instance.nodes[i] = new byte[8];
                    new DataInputStream(input).readFully(instance.nodes[i]);
                    instance.links[i] = new byte[input.read()][1];
                    for (int k = 0; k < instance.links[i].length; k++)
                        instance.links[i][k][0] = ResourceReader.readByte(input);
                }
                input.close();
                input = null;
                break;
            case 6:
                instance.world = new World(instance.tileWidth, instance.tileHeight, instance.columns, instance.rows,
                        instance.pieces, instance.tiles, SpriteSheet.load(instance.sheetId, 2));
                World.hud = SpriteSheet.load(World.HUD_SHEET, 2);
                break;
            case 7:
                instance.createObjects();
                break;
            case 13:
                loadedLevel = round;
                loadStep++;
                return instance;
            default:
                break;
            }
            loadStep++;
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // Every object is registered before any is loaded, since a runner's load looks up its own
    // world index.
    private void createObjects()
    {
        objects = new Camera[records.length];
        drawList = new Camera[records.length];
        for (int i = 0; i < records.length; i++)
        {
            SpriteCache def = SpriteCache.load(records[i][6] & 0xFF, 2);
            switch (records[i][0])
            {
            case 0:
                objects[i] = new SwimRunner(records[i][0], def);
                break;
            case 1:
                objects[i] = new Body(records[i][0], def);
                break;
            case 2:
                objects[i] = new Plane(records[i][0], def);
                break;
            default:
                objects[i] = new Camera(records[i][0], def);
                break;
            }
            objects[i].tileMap = world;
            objects[i].sprite = this;
            objects[i].canvas = screen;
        }
        World.setObjects(objects);
        reset();
    }

    /**
     * The local player's runner.
     */
    public final Camera getRunner()
    {
        return World.getObject(0);
    }

    /**
     * The object the view follows.
     */
    public final Camera getCamera()
    {
        return getRunner();
    }

    public final byte[] getNode(int index)
    {
        if (index < 0 || index >= nodes.length)
            return null;
        return nodes[index];
    }

    /**
     * The links out of a node; byte 0 of each is the next node's index.
     */
    public final byte[][] getLinks(int index)
    {
        if (index < 0 || index >= links.length)
            return new byte[0][];
        return links[index];
    }

    public final int getNodeCount()
    {
        return nodes.length;
    }

    /**
     * Puts the level back as it was loaded: its tiles, and every object at its start.
     */
    public final void reset()
    {
        World.setObjects(objects);
        world.reset();
        finished = false;
        for (int i = 0; i < objects.length; i++)
            objects[i].load(records[i]);
    }

    /**
     * Puts the view on the player's runner.
     */
    public final void start()
    {
        screen.getEngine().setViewport(getRunner(), world.getPixelWidth(), world.getPixelHeight());
    }

    /**
     * One tick. Before the player's runner has started, nothing moves and the screen asks for the
     * key that starts the countdown. The player's race ends when its runner reaches the track's
     * last node, the finish, as a rival's does at a finish node.
     */
    public final void update()
    {
        Camera runner = getRunner();
        if (!runner.running)
        {
            screen.state = 24;
            return;
        }
        for (int i = 0; i < objects.length; i++)
            objects[i].updateLogic();
        for (int i = 0; i < objects.length; i++)
            objects[i].updatePhysics();
        screen.getEngine().followTarget(runner, world.getPixelWidth(), world.getPixelHeight());
        byte[] end = nodes[nodes.length - 1];
        int x = ResourceReader.bytesToInt(end, 1, 2);
        int y = ResourceReader.bytesToInt(end, 3, 2);
        if (!finished && runner.intersects(x, y, x + world.height, y + world.height))
        {
            finished = true;
            ((SwimRunner) runner).startEnding();
        }
    }

    public final void paint(Graphics g)
    {
        GameCanvas engine = screen.getEngine();
        g.setClip(0, 0, 240, 320);
        g.setColor(49875);
        g.fillRect(0, 0, 240, 320);
        world.paint(g, engine.cameraX, engine.cameraY);
        // Lower layers first; objects of one layer keep their world order.
        int n = 0;
        for (int i = 0; i < objects.length; i++)
        {
            int k = n++;
            while (k > 0 && drawList[k - 1].layer > objects[i].layer)
            {
                drawList[k] = drawList[k - 1];
                k--;
            }
            drawList[k] = objects[i];
        }
        for (int i = 0; i < n; i++)
            drawList[i].draw(g, engine.cameraX, engine.cameraY);
        ((SwimRunner) getRunner()).drawHud(g);
    }

    public static void setCountdown(int image)
    {
        countdown = image;
    }

    /**
     * Draws the countdown image centred on (x, y).
     */
    public static void drawCountdown(Graphics g, int x, int y)
    {
        World.hud.draw(g, x - World.hud.getWidth(countdown) / 2, y - World.hud.getHeight(countdown) / 2, countdown);
        g.setClip(0, 0, 240, 320);
    }
}

package com.obvilio.screen;

import com.obvilio.engine.SpriteCache;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object in a race: position and motion in 10-bit fixed point, an animation of its
 * sprite definition, and collision with the world's tiles. Boxes (left, top, right, bottom) are
 * in whole pixels around the position; an object rests on a surface when its position plus bottom
 * equals the surface's top.
 */
public class Camera
{
    // Tiles a runner climbs, and the ledge tiles at the top of a climb. Neither blocks movement.
    public static final byte[] CLIMB_TILES = {3};
    public static final byte[] LEDGE_TILES = {4};

    public int type;
    public int posX, posY;
    public int velX, velY, accelX, accelY, maxVelX, maxVelY;
    // This tick's move. Tile and body contacts shorten it before it is added to the position.
    protected int lastVelX, lastVelY;
    // Last tick's move, which the view follows
    public int speedX, speedY;
    // Downward acceleration while no tile holds the object up
    protected int restAccelY;
    public boolean facingRight;
    // Facing left, so the sprite is drawn mirrored
    protected boolean mirrored;
    // landed: standing on a body (rebuilt by the runner's contact loop each tick); touchingGround:
    // standing on tiles; actionDown: no tile under the box, so gravity acts
    protected boolean landed, prevLanded, touchingGround, actionDown;
    protected int invulnTimer;
    // Drawing order: lower layers are drawn first
    public int layer;
    protected boolean locked;
    public int left, right, top, bottom;
    // Bodies next to this object, gathered by updateHitState
    protected Camera[] objects;
    protected int objectCount;
    protected World tileMap;
    // The scene, whose track nodes runners follow
    protected GameScene sprite;
    protected GameScreen canvas;
    // Set when the race starts; the scene does not move anything before
    boolean running;

    private SpriteCache def;
    private int anim, pose;
    private boolean animDone;
    private byte[] tileMask;

    public Camera(int type, SpriteCache def)
    {
        this.type = type;
        this.def = def;
    }

    /**
     * data is the object's record in the level: bytes 1-2 and 3-4 the position in pixels, the low
     * 6 bits of byte 5 the first animation, and bit 7 of byte 5 set when the object faces left.
     */
    public boolean load(byte[] data)
    {
        posX = ResourceReader.bytesToInt(data, 1, 2) << 10;
        posY = ResourceReader.bytesToInt(data, 3, 2) << 10;
        facingRight = (data[5] & 128) == 0;
        anim = -1;
        setAnim(data[5] & 63);
        clearMotion();
        return true;
    }

    /**
     * Stops all motion and contact. Position, facing and animation are kept.
     */
    public void reset()
    {
        clearMotion();
    }

    private void clearMotion()
    {
        velX = velY = accelX = accelY = 0;
        lastVelX = lastVelY = speedX = speedY = 0;
        // 15360 is 15 px per tick; 3096 is the usual gravity, which a landing restores.
        maxVelX = maxVelY = 15360;
        restAccelY = 3096;
        landed = prevLanded = touchingGround = actionDown = false;
        invulnTimer = 0;
        objectCount = 0;
        running = false;
        mirrored = !facingRight;
        updateBox();
    }

    public void updateLogic()
    {
    }

    /**
     * Plain motion without tile contact. SwimRunner replaces this with its own physics.
     */
    public void updatePhysics()
    {
        updateMovement();
        lastVelX = velX;
        lastVelY = velY;
        velX += accelX;
        velY += accelY;
        endTick();
        posX += lastVelX;
        posY += lastVelY;
    }

    public void draw(Graphics g, int viewX, int viewY)
    {
        def.draw(g, posX - viewX >> 10, posY - viewY >> 10, mirrored ? anim | 0x80000000 : anim, pose, 0);
    }

    /**
     * Left edge of the view (fixed point) that keeps this object in the middle of a view width
     * wide.
     */
    public int getViewX(int width)
    {
        return posX - width / 2;
    }

    public int getViewY(int height)
    {
        return posY - height / 2;
    }

    public final void startRunning()
    {
        running = true;
    }

    public final void stopRunning()
    {
        running = false;
        velX = velY = accelX = accelY = 0;
    }

    /**
     * Setting the animation already showing changes nothing, so it does not restart.
     */
    protected final void setAnim(int a)
    {
        if (a == anim)
            return;
        anim = a;
        pose = 0;
        animDone = false;
    }

    protected final int getFrameType()
    {
        return anim;
    }

    /**
     * True on the tick the animation has shown its last pose and starts over.
     */
    protected final boolean isAnimDone()
    {
        return animDone;
    }

    /**
     * Sets the horizontal speed to the size of speed, in the direction the object faces.
     */
    protected final void setSpeedMag(int speed)
    {
        velX = facingRight ? Math.abs(speed) : -Math.abs(speed);
    }

    /**
     * Advances the animation by one pose and turns the box and sprite to the facing.
     */
    protected final void updateMovement()
    {
        pose++;
        if (pose >= def.getFrameLength(anim))
        {
            pose = 0;
            animDone = true;
        }
        else animDone = false;
        mirrored = !facingRight;
        updateBox();
    }

    /**
     * Keeps this tick's move inside the map sideways and records it for the view. Runs before the
     * position is updated.
     */
    protected final void endTick()
    {
        int mapWidth = tileMap.getPixelWidth();
        if ((posX + lastVelX >> 10) + left < 0)
            lastVelX = (-left << 10) - posX;
        else if ((posX + lastVelX >> 10) + right > mapWidth)
            lastVelX = (mapWidth - right << 10) - posX;
        speedX = lastVelX;
        speedY = lastVelY;
    }

    /**
     * Lands on the tiles below when this tick's move reaches them: the move is cut so the box
     * rests on the tile and vertical speed is cleared. Otherwise gravity (restAccelY) acts and
     * false is returned.
     */
    protected final boolean isFalling()
    {
        if (lastVelY >= 0)
        {
            int tw = tileMap.width;
            int th = tileMap.height;
            int leftX = ((posX + lastVelX >> 10) + left) / tw * tw;
            int rightX = ((posX + lastVelX >> 10) + right - 1) / tw * tw;
            int fromY = ((posY >> 10) + bottom) / th * th;
            int toY = ((posY + lastVelY >> 10) + bottom) / th * th;
            int[] hit = {0};
            setTileMask(null);
            for (int x = leftX; x <= rightX; x += tw)
            {
                if (findTile(x, fromY, x, toY, 0, th, hit))
                {
                    lastVelY = (hit[0] << 10) - (posY + (bottom << 10));
                    velY = 0;
                    touchingGround = true;
                    actionDown = false;
                    return true;
                }
            }
        }
        touchingGround = false;
        actionDown = true;
        accelY = restAccelY;
        return false;
    }

    /**
     * Stops a move upward at the tiles above: the box top is placed under the tile and vertical
     * speed is cleared.
     */
    protected final boolean isOnSurface()
    {
        if (lastVelY >= 0)
            return false;
        int tw = tileMap.width;
        int th = tileMap.height;
        int leftX = ((posX + lastVelX >> 10) + left + 2) / tw * tw;
        int rightX = ((posX + lastVelX >> 10) + right - 2) / tw * tw;
        int fromY = ((posY >> 10) + top) / th * th;
        int toY = ((posY + lastVelY >> 10) + top) / th * th;
        int[] hit = {0};
        setTileMask(null);
        for (int x = leftX; x <= rightX; x += tw)
        {
            if (findTile(x, fromY, x, toY, 0, -th, hit))
            {
                lastVelY = (hit[0] + th << 10) - (posY + (top << 10));
                velY = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the tiles the left edge meets on this tick's move to the left. Returns 2 at a climb
     * tile, 1 at a solid tile (the move is cut so the box stops at it), and 0 otherwise.
     */
    protected final int pollLeftPress()
    {
        if (lastVelX >= 0)
            return 0;
        int tw = tileMap.width;
        int fromX = ((posX >> 10) + left) / tw * tw;
        int toX = ((posX + lastVelX >> 10) + left) / tw * tw;
        int[] hit = {0};
        if (scanSide(fromX, toX, -tw, CLIMB_TILES, hit))
            return 2;
        if (scanSide(fromX, toX, -tw, null, hit))
        {
            lastVelX = (hit[0] + tw << 10) - (posX + (left << 10));
            return 1;
        }
        return 0;
    }

    /**
     * Mirror of pollLeftPress for a move to the right.
     */
    protected final int pollRightPress()
    {
        if (lastVelX <= 0)
            return 0;
        int tw = tileMap.width;
        int fromX = ((posX >> 10) + right) / tw * tw;
        int toX = ((posX + lastVelX >> 10) + right) / tw * tw;
        int[] hit = {0};
        if (scanSide(fromX, toX, tw, CLIMB_TILES, hit))
            return 2;
        if (scanSide(fromX, toX, tw, null, hit))
        {
            lastVelX = (hit[0] << 10) - (posX + (right << 10));
            return 1;
        }
        return 0;
    }

    // Scans the rows of the box, 2 px inside its top and bottom, from column fromX to toX
    private boolean scanSide(int fromX, int toX, int dx, byte[] mask, int[] hit)
    {
        int th = tileMap.height;
        int topY = ((posY + lastVelY >> 10) + top + 2) / th * th;
        int bottomY = ((posY + lastVelY >> 10) + bottom - 2) / th * th;
        setTileMask(mask);
        for (int y = topY; y <= bottomY; y += th)
            if (findTile(fromX, y, toX, y, dx, 0, hit))
                return true;
        return false;
    }

    /**
     * Gathers the bodies whose boxes touch this object's box, widened by its speed and at least
     * 2 px, into objects.
     */
    protected final void updateHitState()
    {
        objectCount = 0;
        int[] count = {0};
        Camera[] all = World.getObjects(count);
        int mx = Math.max(Math.abs(velX >> 10), 2);
        int my = Math.max(Math.abs(velY >> 10), 2);
        for (int i = 0; i < count[0] && objectCount < objects.length; i++)
        {
            Camera o = all[i];
            if (o == this || !(o instanceof Body))
                continue;
            int ox = o.posX >> 10;
            int oy = o.posY >> 10;
            if (intersects(ox + o.left - mx, oy + o.top - my, ox + o.right + mx, oy + o.bottom + my))
                objects[objectCount++] = o;
        }
    }

    /**
     * Edges are inclusive, so touching counts.
     */
    protected final boolean intersects(int l, int t, int r, int b)
    {
        int x = posX >> 10;
        int y = posY >> 10;
        return x + right >= l && x + left <= r && y + bottom >= t && y + top <= b;
    }

    /**
     * The tiles findTile looks for. null means the solid tiles.
     */
    protected final void setTileMask(byte[] mask)
    {
        tileMask = mask;
    }

    /**
     * Walks one axis in steps of dx (or dy when dx is 0) from the start to the end inclusive and
     * stores the coordinate of the first matching tile in result[0].
     */
    protected final boolean findTile(int x, int y, int endX, int endY, int dx, int dy, int[] result)
    {
        if (dx != 0)
        {
            for (; dx < 0 ? x >= endX : x <= endX; x += dx)
                if (isMatch(tileMap.getTile(x, y)))
                {
                    result[0] = x;
                    return true;
                }
        }
        else
        {
            for (; dy < 0 ? y >= endY : y <= endY; y += dy)
                if (isMatch(tileMap.getTile(x, y)))
                {
                    result[0] = y;
                    return true;
                }
        }
        return false;
    }

    private boolean isMatch(int tile)
    {
        if (tileMask == null)
            return tile == 1;
        for (int i = 0; i < tileMask.length; i++)
            if (tile == tileMask[i])
                return true;
        return false;
    }

    /**
     * The local player: the object at world index 0.
     */
    protected final SwimRunner getPlayer()
    {
        return (SwimRunner) World.getObject(0);
    }

    /**
     * Key flag of a keypad number, the reverse of GameScreen.matchKey. Unknown numbers give 0.
     */
    protected static int toKeyCode(int key)
    {
        switch (key)
        {
        case 0: return 128;
        case 1: return 256;
        case 2: return 4;
        case 3: return 1024;
        case 4: return 1;
        case 5: return 16;
        case 6: return 2;
        case 7: return 8192;
        case 8: return 8;
        case 9: return 32768;
        case 10: return 64;
        case 11: return 32;
        default: return 0;
        }
    }

    // The box of the definition, mirrored when the object faces left
    private void updateBox()
    {
        if (mirrored)
        {
            left = -def.boundRight;
            right = -def.boundLeft;
        }
        else
        {
            left = def.boundLeft;
            right = def.boundRight;
        }
        top = def.boundTop;
        bottom = def.boundBottom;
    }
}

/*
 * Holds the shared state and behaviour of every level actor. Positions and velocities are
 * fixed-point with 10 fractional bits; boxes and tile coordinates are whole pixels. create picks a
 * subclass by type id, and loadFromBytes or init seeds the state. attachTo must run before any
 * method that reads stage. Each tick, update advances the animation and latches
 * pendingVelX/pendingVelY into velX/velY. The resolve* methods trim velX/velY against TileMap
 * cells through sweepTiles, and onMove runs before the position add. Several paths read Player2's
 * static flags when type is 0.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorAnimation;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.MathUtil;
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Seed for per-sprite ids; each new sprite takes the current value
     * and advances it by 1000000.
     */
    private static int idSeed = 0;

    /**
     * Set only by attachTo; updateOnScreen treats an unbound sprite as off-screen.
     */
    public boolean bound;
    public boolean grounded;
    /**
     * Actor type id passed to create; the switches in die, updateAI, render, the collision
     * resolvers and getCategory branch on it.
     */
    protected int type;
    /**
     * Counts down once per render call; while non-zero the sprite is drawn only when the
     * decremented value is odd.
     */
    protected int blinkTimer;
    /**
     * Whole frame word last passed to setFrame, including the flip bits 31 and 30, even when the
     * id failed the range check.
     */
    protected int frameFlags;
    public int frameIndex;
    protected int mirrorBits;
    protected boolean mirrored;
    /**
     * Set by update once frameTick reaches frameDuration and cleared again only by setFrame.
     */
    protected boolean frameEnded;
    protected boolean looping;
    /**
     * Render-time tick within the current frame; spawners set it to -1 so the first update brings
     * it to 0.
     */
    protected int frameTick;
    protected short frameDuration;
    /**
     * Main box edges as pixel offsets from the position, already mirrored by setFrame; left is
     * less than or equal to right.
     */
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    /**
     * Second box, filled by setFrame from the animation's hit arrays; collidesWith uses it when
     * boxType is 1.
     */
    protected int altBoxLeft;
    protected int altBoxRight;
    protected int altBoxTop;
    protected int altBoxBottom;
    public int index;
    /**
     * Fixed-point: the pixel value is posX >> 10, so 100 pixels is stored as 102400.
     */
    public int posX;
    public int posY;
    /**
     * velX/velY are added to the position in this tick; pendingVelX/pendingVelY become the next
     * tick's velocities.
     */
    public int velX;
    public int velY;
    public int pendingVelX;
    public int pendingVelY;
    public int accelX;
    public int accelY;
    /**
     * Caps for vertical speed in update; 15360 and 20480 are 15 and 20 pixels per tick.
     */
    public int maxVelX;
    public int maxVelY;
    /**
     * Downward acceleration copied into accelY by resolveLanding whenever no floor is found.
     */
    protected int fallAccel;
    /**
     * Pixel row just above the tile the sprite last landed on.
     */
    protected int landedRow;
    protected int drawMode;
    public int extra;
    protected int lastTile;
    /**
     * Starts at the global seed and is incremented on every setFrame call.
     */
    private int uid;
    /**
     * Set by sweepTiles when a type-0 upward hit has tile 3 beside the frame-12 box;
     * resolveCeiling then aligns the head offset instead of boxTop.
     */
    protected boolean slopeFound;
    /**
     * Set when a sliding type-0 sprite hits tile 3 or 2 on the way down; cleared on landing.
     */
    protected boolean ceilingHit;
    /**
     * Requests consumed and cleared by flushPending or resetMotion.
     */
    protected boolean pendingUpdate;
    protected boolean pendingRender;
    protected boolean blocked;
    protected com.obvilio.engine.ActorAnimation spriteData;
    protected Level stage;
    public boolean anchored;
    /**
     * Result of the last resolveFloor corner test; the wall resolvers read it for type 0 to choose
     * which rows and columns to probe.
     */
    private boolean clamped;
    /**
     * Remaining ticks; countdownStart keeps the start value for isCountdownLow.
     */
    private int countdown;
    private int countdownBase;
    private int countdownStart;
    protected int chainId;
    protected int chainStep;
    /** Whether the sprite lies inside the visible screen area. */
    private boolean onScreen;

    /**
     * Each sprite takes the current seed, and the seed then moves on by 1000000. A new sprite
     * stays unbound until attachTo gives it a level and a slot.
     */
    public Sprite(int type, ActorAnimation locale) {
        this.type = type;
        this.spriteData = locale;
        this.bound = false;
        this.uid = idSeed;
        idSeed += 1000000;
    }

    /**
     * Creates the sprite subclass that handles the given actor type.
     */
    public static final Sprite create(int actorTypeId, ActorAnimation locale) {
        // Types not listed fall back to the base class, whose updateAI handles types 27, 35 and
        // 29. For example, type 6 yields an EnemySprite and type 35 a plain Sprite.
        switch (actorTypeId) {
            case 0:
                return new Player2(actorTypeId, locale);
            case 1:
                return new Companion(actorTypeId, locale);
            case 2:
                return new Projectile(actorTypeId, locale);
            case 31:
            case 9:
			case 6:
			case 3:
            case 13:
            case 11:
			case 51:
            case 28:
            case 14:
                return new EnemySprite(actorTypeId, locale);
            case 16:
                return new Ambusher(actorTypeId, locale);
            case 22:
                return new Platform(actorTypeId, locale);
            case 21:
            case 30:
            case 33:
            case 40:
            case 44:
            case 19:
			case 43:
            case 55:
            case 56:
            case 39:
                return new Grappler(actorTypeId, locale);
            default:
                return new Sprite(actorTypeId, locale);
        }
    }

    /**
     * Loads the sprite from a level spawn entry.
     *
     *   [1-2] x (u16)
     *   [3-4] y (u16)
     *   [5]   low 6 bits = initial frame; bit 7 = mirrored x; bit 6 = mirrored y
     *   [6]   draw mode
     */
    public boolean loadFromBytes(byte[] data) {
        // Position: bytes 1-2 = X, bytes 3-4 = Y, shifted by 10 for fixed-point
        this.posX = ResourceReader.bytesToInt(data, 1, 2) << 10;
        // Two bytes give at most 65535 pixels, which still fits in an int after the shift by 10.
        this.posY = ResourceReader.bytesToInt(data, 3, 2) << 10;

        // data[6] is a signed byte, so values above 127 arrive as negative draw modes.
        this.drawMode = data[6];

        // Initial sprite frame from low 6 bits, mirror flags from bits 7 and 6
        int frame = data[5] & 0x3F;
        // Mirror flags are moved to bits 31 and 30 of the frame word, where setFrame expects them;
        // for example, byte 0xC5 becomes frame 5 with both flips, 0xC0000005.
        if ((data[5] & 0x80) != 0) {
            frame |= 0x80000000; // flip_x
        }
        if ((data[5] & 0x40) != 0) {
            frame |= 0x40000000; // flip_y
        }
        // setFrame runs before the motion reset; it sets the boxes, frameDuration, frameTick and
        // frameIndex.
        setFrame(frame);

        this.velX = 0;
        this.velY = 0;
        this.pendingVelX = 0;
        this.pendingVelY = 0;
        this.accelX = 0;
        this.accelY = 0;
        // Both caps are in fixed-point: 15360 is 15 pixels per tick and 20480 is 20.
        this.maxVelX = 15360;   // 0x3C00
        this.maxVelY = 20480;   // 0x5000
        this.blinkTimer = 0;
        this.grounded = true;
        this.looping = true;
        this.onScreen = false;
        // Not applied yet; resolveLanding copies it into accelY once the sprite has no floor.
        this.fallAccel = 0x2800; // default fall acceleration
        // Always returns true; no byte is checked.
        return true;
    }

    /** Initializes the sprite at a tile position with the given frame. */
    public void init(int frameId, int tileX, int tileY) {
        // The arguments are whole pixels (die passes posX >> 10) and become fixed-point through
        // the shift; unlike loadFromBytes, onScreen is left as it was.
        this.posX = tileX << 10;
        this.posY = tileY << 10;
        this.drawMode = 0;
        this.velX = 0;
        this.velY = 0;
        this.pendingVelX = 0;
        this.pendingVelY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.maxVelX = 15360;   // 0x3C00
        this.maxVelY = 20480;   // 0x5000
        this.blinkTimer = 0;
        this.grounded = true;
        this.looping = true;
        this.fallAccel = 0x2800;
        setFrame(frameId);
    }

    /**
     * Binds the sprite to a level slot; remove, die and isLast use the slot, and the method
     * returns this so a call can be chained after create.
     */
    public final Sprite attachTo(Level level, int slot) {
        this.index = slot;
        this.bound = true;
        this.stage = level;
        return this;
    }

    /**
     * Requires attachTo first, since stage is null until then.
     */
    public final void remove() {
        this.stage.removeActor(this.index);
    }

    /**
     * Types 3, 6, 9, 11 and 13 leave a type-56 actor behind before the slot is retired; all other
     * types are retired with no effect.
     */
    public final void die() {
        Sprite triggerSprite;
        int effectType;
        switch (this.type) {
            case 3:
			case 6:
			case 9:
            case 11:
            case 13:
                effectType = 1;
                break;
            default:
                effectType = 0;
                break;
        }
        if (effectType != 0) {
            triggerSprite = this;
            // spawnActor can return null, in which case only the retirement happens.
            Sprite effect = stage.spawnActor(56, -1);
            if (effect != null) {
                // The effect is placed at the sprite's pixel X and halfway up its box top; for
                // example, a pixel Y of 100 with boxTop -20 puts it at row 90.
                effect.init(0, triggerSprite.posX >> 10, (triggerSprite.posY >> 10) + (triggerSprite.boxTop / 2));
            }
        }
        // Uses retireActor rather than removeActor, which remove uses.
        this.stage.retireActor(this.index);
    }

    /**
     * Sets the current frame and loads its boxes from the frame data.
     *
     * Key bit layout:
     *   bits 15-0: frame index
     *   bit 30:  mirrored_y (0x40000000) -- flips vertical boxes
     *   bit 31:  mirrored_x (0x80000000) -- flips horizontal boxes
     */
    public final void setFrame(int frameWord) {
        this.frameFlags = frameWord;

        // Only the low 16 bits form the id; the flag bits stay in frameFlags.
        int id = frameWord & 0xFFFF;

        // An out-of-range id still replaces frameFlags but keeps the old boxes, timing and
        // frameIndex.
        if (id < 0 || id > this.spriteData.getMaxFrame()) return;

        // bit 31 (0x80000000) controls X-flip, bit 30 (0x40000000) controls Y-flip

        if ((this.frameFlags & 0x80000000) == 0) {
            this.boxLeft = this.spriteData.boxLeft[id];
            this.boxRight = this.spriteData.boxRight[id];
            this.altBoxLeft = this.spriteData.hitLeft[id];
            this.altBoxRight = this.spriteData.hitRight[id];
        } else {
            // X-mirroring negates and swaps the edges so left stays below right; left -6 and right
            // 10 become left -10 and right 6.
            this.boxLeft = -this.spriteData.boxRight[id];
            this.boxRight = -this.spriteData.boxLeft[id];
            this.altBoxLeft = -this.spriteData.hitRight[id];
            this.altBoxRight = -this.spriteData.hitLeft[id];
        }

        // Y-mirroring does the same with the top and bottom of both boxes.
        if ((this.frameFlags & 0x40000000) == 0) {
            this.boxTop = this.spriteData.frameTops[id];
            this.boxBottom = this.spriteData.boxBottom[id];
            this.altBoxTop = this.spriteData.hitTop[id];
            this.altBoxBottom = this.spriteData.hitBottom[id];
        } else {
            this.boxTop = -this.spriteData.boxBottom[id];
            this.boxBottom = -this.spriteData.frameTops[id];
            this.altBoxTop = -this.spriteData.hitBottom[id];
            this.altBoxBottom = -this.spriteData.hitTop[id];
        }

        // Set up frame duration and reset tick for looping
        this.frameDuration = this.spriteData.getFrameDuration(id);
        this.frameTick = 0;
        this.frameEnded = false;
        this.frameIndex = id;

        // Mirror bits for rendering (bit 31 = flip_x, bit 30 = flip_y)
        this.mirrorBits = this.frameFlags & 0xF0000000;
        this.mirrored = (this.frameFlags & 0xF0000000) != 0;

        // uid changes on every frame change, including repeated calls with the same frame.
        this.uid++;
    }

    /**
     * Stays true after the frame ends until the next setFrame call.
     */
    public final boolean isFrameEnded() {
        return this.frameEnded;
    }

    /* ================================================================= */
    /*  Update loop                                                       */
    /* ================================================================= */

    /**
     * Base update: frame tick + physics + movement.
     */
    public void update() {
        Sprite sprite = this;
        // A duration of 4 ends the frame on the fourth call. A looping frame then restarts at 0,
        // and a non-looping one is held at 3.
        sprite.frameTick++;
        if (sprite.frameTick >= sprite.frameDuration) {
            if (sprite.looping) {
                sprite.frameTick = 0;
            } else {
                sprite.frameTick--;
            }
            sprite.frameEnded = true;
        }

        // This tick moves by last tick's pending values, so a change to accelY shows in the
        // position one tick later.
        this.velX = this.pendingVelX;
        this.velY = this.pendingVelY;

        this.pendingVelX = this.pendingVelX;
        // Only the vertical speed accelerates here; accelX is not applied.
        this.pendingVelY += this.accelY;

        // Terminal velocity cap
        if (this.accelY > 0 && this.pendingVelY > this.maxVelY) {
            this.pendingVelY = this.maxVelY;
        }
        if (this.accelY < 0 && this.pendingVelY < -this.maxVelY) {
            this.pendingVelY = -this.maxVelY;
        }

        // Any velX or velY change made in this hook is what gets added below, so velocity trimming
        // such as the resolve* methods does belongs before the add.
        onMove();

        this.posX += this.velX;
        this.posY += this.velY;
    }

    protected void onMove() {}

    /**
     * Type-specific AI. The base class handles a few simple effect types.
     */
    public void updateAI() {
        switch (this.type) {
            // A non-looping type-27 sprite is retired as soon as its frame has ended.
            case 27:
                if (!this.looping && this.frameEnded) {
                    die();
                    return;
                }
                break;

            case 35:
                switch (this.frameIndex) {
                    case 5:
                        if (this.frameEnded) {
                            spawnEffectHere(6);
                            // Only frameIndex changes, not setFrame, so boxes, tick, duration and
                            // frameEnded are kept; a non-looping effect spawns frame 6 and dies in
                            // the same call.
                            this.frameIndex = 6;
                        }
                        break;
                    case 6:
                        if (this.frameEnded) {
                            spawnEffectHere(7);
                        }
                        break;
                }
                if (!this.looping && this.frameEnded) {
                    die();
                    return;
                }
                break;
                
            case 29:
                Sprite hero = stage.getSprite(0);
                // Main box against the hero's main box. The comparisons with the raw words 1 and 0
                // keep setFrame from running every call, which would reset frameTick.
                if (collidesWith(hero, 0)) {
                    if (this.frameFlags != 1) {
                        setFrame(1);
                    }
                } else {
                    if (this.frameFlags != 0) {
                        setFrame(0);
                    }
                }
                break;
        }
    }

    /* ================================================================= */
    /*  Rendering                                                         */
    /* ================================================================= */

    /**
     * Renders the black overlay rect for some platform frames, then the sprite.
     * While the blink timer runs, the sprite is drawn only on odd ticks.
     */
    public void render(Graphics g, int camX, int camY) {
        // Platform frames 12 and 13 first fill their main box in black after resetting the clip to
        // the full 176 by 208 area; a pixel X of 100, boxLeft -8 and camX 40 start the fill at 52.
        if (this.type == 22 && (this.frameIndex == 12 || this.frameIndex == 13)) {
            int lbL = (this.posX >> 10) + this.boxLeft - camX;
            int lbT = (this.posY >> 10) + this.boxTop - camY;
            int lbW = this.boxRight - this.boxLeft;
            int lbH = this.boxBottom - this.boxTop;
            
            g.setClip(0, 0, 176, 208);
            g.setColor(0x000000);
            g.fillRect(lbL, lbT, lbW, lbH);
        }

        Sprite sprite = this;
        if (this.type == 35 && sprite.frameFlags == 8) {
            if (sprite.anchored) {
                // Here cameraY is used as a fixed-point value: anchored puts the box top on
                // cameraY; otherwise the top sits one box height below it.
                sprite.posY = sprite.stage.getInput().cameraY - ((sprite.boxTop << 10));
            } else {
                sprite.posY = (sprite.stage.getInput().cameraY - ((sprite.boxTop << 10)) + ((sprite.boxBottom - sprite.boxTop) << 10));
            }
        }

        // The decrement happens before culling, so the timer runs out even off-screen; from 5 the
        // sprite is hidden at 4, drawn at 3, hidden at 2, drawn at 1 and hidden at 0.
        if (this.blinkTimer != 0) {
            this.blinkTimer--;
            if (this.blinkTimer <= 0 || (this.blinkTimer & 1) == 0) {
                return;
            }
        }

        int screenX = (this.posX >> 10) - camX;
        int screenY = (this.posY >> 10) - camY;

        boolean spriteFlipX = (this.frameFlags & 0x80000000) != 0;
        boolean spriteFlipY = (this.frameFlags & 0x40000000) != 0;

        // Culling uses the animation's overall extents, not the current frame's box. Mirroring
        // negates and swaps them, so minX -10 and maxX 20 become -20 and 10.
        int spriteRenderLeft = spriteFlipX ? -this.spriteData.maxX : this.spriteData.minX;
        int spriteRenderRight = spriteFlipX ? -this.spriteData.minX : this.spriteData.maxX;
        if (screenX + spriteRenderRight < 0 || screenX + spriteRenderLeft > 176) return;

        int spriteRenderTop = spriteFlipY ? -this.spriteData.maxY : this.spriteData.minY;
        int spriteRenderBottom = spriteFlipY ? -this.spriteData.minY : this.spriteData.maxY;
        if (screenY + spriteRenderBottom < 0 || screenY + spriteRenderTop > 208) return;

        try {
            // For the type-0 sprite while Player2.shaking is set, an extra row is passed to draw:
            // lastRow as is in game state 8, otherwise minus the pixel scroll delta.
            if (this.type == 0 && com.obvilio.game.Player2.shaking) {
                switch (stage.game.state) {
                    case 8:
                        this.spriteData.draw(g, screenX, screenY, this.frameFlags, this.frameTick, this.drawMode, com.obvilio.game.Player2.lastRow);
                        break;
                    default:
                        this.spriteData.draw(g, screenX, screenY, this.frameFlags, this.frameTick, this.drawMode, com.obvilio.game.Player2.lastRow - (stage.getInput().scrollDeltaY >> 10));
                        break;
                }
            } else {
                this.spriteData.draw(g, screenX, screenY, this.frameFlags, this.frameTick, this.drawMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Tests this sprite's main box against the rectangle (x1, y1)-(x2, y2).
     */
    public final boolean overlapsRect(int rx, int ry, int rw, int rh) {
        // The third and fourth arguments are used as right and bottom edges, as collidesWith
        // passes them; a zero-width or zero-height box or rectangle never overlaps.
        boolean hasBox = (this.boxLeft != this.boxRight) && (this.boxTop != this.boxBottom);
        boolean validRect = (rx != rw) && (ry != rh);
        if (!hasBox || !validRect) return false;

        int sL = (this.posX >> 10) + this.boxLeft;
        int sR = (this.posX >> 10) + this.boxRight;
        int sT = (this.posY >> 10) + this.boxTop;
        int sB = (this.posY >> 10) + this.boxBottom;

        // Edges are inclusive, so a box whose right edge equals rx still counts as touching.
        return !(sR < rx || sL > rw || sB < ry || sT > rh);
    }

    /**
     * Box collision between two sprites.
     *
     * box_type: 0 = use main bounding box, 1 = use alt bounding box
     */
    protected final boolean collidesWith(Sprite other, int boxType) {
        int left1 = 0, right1 = 0, top1 = 0, bottom1 = 0;

        // Any boxType other than 0 or 1 leaves all edges at 0, which the next check turns into
        // false.
        if (boxType == 0) {
            left1 = boxLeft;
            right1 = boxRight;
            top1 = boxTop;
            bottom1 = boxBottom;
        } else if (boxType == 1) {
            left1 = altBoxLeft;
            right1 = altBoxRight;
            top1 = altBoxTop;
            bottom1 = altBoxBottom;
        }

        if ((left1 == right1) || (top1 == bottom1)) return false;

        int sL = left1 + (posX >> 10);
        int sR = right1 + (posX >> 10);

        // The other sprite is always tested with its main box, whatever boxType this side uses.
        return other.overlapsRect(sL, top1 + (posY >> 10), sR, bottom1 + (posY >> 10));
    }

    /* ================================================================= */
    /*  Collision helpers                                                  */
    /* ================================================================= */

    /**
     * Is this sprite's slot at or past the level spawn count?
     */
    public final boolean isLast() {
        // True for slots numbered at or above the level's spawnCount.
        return this.index >= this.stage.spawnCount;
    }

    /**
     * The result stays fixed-point, and w is subtracted at half its value without a shift, so w
     * must also be in fixed-point units.
     */
    public int screenX(int w) { return this.posX - w / 2; }
    /**
     * Same as screenX, with a further 0x6000 (24 pixels) subtracted.
     */
    public final int screenY(int h) { return this.posY - 0x6000 - h / 2; }

    public void paintOverlay(Graphics g) {}

    /* ================================================================= */
    /*  Collision response helpers                                          */
    /* ================================================================= */

    protected final boolean resolveFloor() {
        // The corner test runs only for diagonal movement, or for type 0 in frame 20; otherwise it
        // returns false without touching clamped.
        switch (type) {
            case 0:
                if ((velX != 0 && velY != 0) || frameIndex == 20) break;
                return false;
            default:
                if ((velX != 0) && (velY != 0)) break;
                return false;
        }
        int tileWidth = stage.getTileMap().tileWidth;
        int tileHeight = stage.getTileMap().tileHeight;
        // Horizontal edges use a fixed 8-pixel half-width, not the box, snapped down to tile
        // boundaries; with 16-pixel tiles, a pixel X of 100 gives 80 and 96.
        int left1 = (((posX >> 10) - 8) / tileWidth) * tileWidth;
        int right1 = (((posX >> 10) + 8) / tileWidth) * tileWidth;
        int top1 = (((posY >> 10) + boxTop) / tileHeight) * tileHeight;
        int bottom1 = (((posY >> 10) + boxBottom) / tileHeight) * tileHeight;
        int left2 = ((((posX + velX) >> 10) - 8) / tileWidth) * tileWidth;
        int right2 = ((((posX + velX) >> 10) + 8) / tileWidth) * tileWidth;
        int top2 = ((((posY + velY) >> 10) + boxTop) / tileHeight) * tileHeight;
        int bottom2 = ((((posY + velY) >> 10) + boxBottom) / tileHeight) * tileHeight;
        // -1 marks "no hit"; sweepTiles writes these arrays only on a hit.
        int[] tileXResult = new int[]{-1};
        int[] resultBuf = new int[]{-1};
        if (velY < 0 && velX < 0) {
            // check horizontal: (left1, top1) -> (left2, top1) moving left
            sweepTiles(left1, top1, left2, top1, -tileWidth, 0, tileXResult, 0);
            // check vertical: (left1, top1) -> (left1, top2) moving up
            sweepTiles(left1, top1, left1, top2, 0, -tileHeight, resultBuf, 0);
            // The vertical and horizontal distances to the first solid tiles from the leading
            // corner are compared. A missed or nearer vertical hit clamps, a tie clamps against
            // the wall, and a strictly nearer horizontal hit leaves clamped false.
            if (top1 - resultBuf[0] >= left1 - tileXResult[0] && tileXResult[0] != -1) {
                if (top1 - resultBuf[0] == left1 - tileXResult[0]) {
                    // Tied: stop at the left wall
                    velX = ((posX >> 10) + boxLeft) - (tileXResult[0] + tileWidth) << 10;
                    this.clamped = true;
                    return true;
                }
            } else {
                this.clamped = true;
                return true;
            }
        }
        if (velY < 0 && velX > 0) {
            // Horizontal moving right, vertical moving up
            sweepTiles(right1, top1, right2, top1, tileWidth, 0, tileXResult, 0);
            sweepTiles(right1, top1, right1, top2, 0, -tileHeight, resultBuf, 0);
            if (top1 - resultBuf[0] >= tileXResult[0] - right1 && tileXResult[0] >= 0) {
                if (top1 - resultBuf[0] == tileXResult[0] - right1) {
                    // Tied: stop at the right wall
                    velX = (tileXResult[0] - 1) - ((posX >> 10) + boxRight) << 10;
                    this.clamped = true;
                    return true;
                }
            } else {
                this.clamped = true;
                return true;
            }
        }
        if (velY > 0 && velX < 0) {
            // Moving down-left: Check bottom-left corner
            sweepTiles(left1, bottom1, left2, bottom1, -tileWidth, 0, tileXResult, 0);
            sweepTiles(left1, bottom1, left1, bottom2, 0, tileHeight, resultBuf, 0);
            // Moving down, the corner clamps when the floor is no farther than the wall, or when
            // the horizontal sweep found nothing.
            if ((resultBuf[0] != -1 && resultBuf[0] - bottom1 <= left1 - tileXResult[0]) || tileXResult[0] < 0) {
                this.clamped = true;
                return true;
            }
        }
        if (velY > 0 && velX > 0) {
            // Moving down-right
            sweepTiles(right1, bottom1, right2, bottom1, tileWidth, 0, tileXResult, 0);
            sweepTiles(right1, bottom1, right1, bottom2, 0, tileHeight, resultBuf, 0);
            if ((resultBuf[0] != -1 && resultBuf[0] - bottom1 <= tileXResult[0] - right1) || tileXResult[0] < 0) {
                this.clamped = true;
                return true;
            }
        }
        // Reached when no diagonal case clamped, including the strict up-left and up-right cases
        // where the wall is nearer.
        this.clamped = false;
        return false;
    }

    /**
     * Type 0 also probes with zero velX while Player2.grounded2 or inWater is set, or in frame 20;
     * other types probe only when moving left.
     */
    protected boolean resolveWallLeft() {
        switch (type) {
            case 0:
                if (velX > 0) return false;
                if (velX == 0 && (!Player2.grounded2 && !Player2.inWater) && frameIndex != 20) return false;
                break;
            default:
                if (velX >= 0) return false;
                break;
        }
        int tileW = stage.getTileMap().tileWidth;
        int tileH = stage.getTileMap().tileHeight;
        // Sweeps from the column of the current left edge, or for a clamped diagonal type 0 from
        // the column after the move.
        int checkX = (type == 0 && this.clamped && velX != 0 && velY != 0) ? (((posX + velX) >> 10) + boxLeft) / tileW * tileW
                                                    :    (((posX >> 10) + boxLeft) / tileW * tileW);
        // Division truncates toward zero, so non-positive pixel edges drop one more tile: with
        // 16-pixel tiles, -5 and 0 both give -16, while 5 gives 0.
        int targetX = ((((((posX + velX) >> 10) + boxLeft) > 0) ? ((((posX + velX) >> 10) + boxLeft) / tileW)
                : ((((posX + velX) >> 10) + boxLeft) / tileW - 1)) * tileW);
        int topY, bottomY;
        // An unclamped diagonal type 0 probes the rows it covers now; everything else probes the
        // rows it will cover after velY.
        if (type == 0 && !this.clamped && velX != 0 && velY != 0 && (velX >= 0 || velY <= 0)) {
            topY = (((posY >> 10) + boxTop) / tileH) * tileH;
            bottomY = (((posY >> 10) + boxBottom) / tileH) * tileH;
        } else {
            topY = (((posY + velY >> 10) + boxTop) / tileH) * tileH;
            bottomY = (((posY + velY >> 10) + boxBottom) / tileH) * tileH;
        }
        int[] tileType = new int[]{0};
        int py = topY;
        // In phase 1 out of water, type 0 checks only its top row.
        if (type == 0) {
            switch (Player2.getPhase()) {
                case 1:
                    if (!Player2.inWater) {
                        bottomY = topY;
                    }
                    break;
            }
        }
        // Rows are tried top to bottom, and the first row with a solid tile decides.
        while (py <= bottomY) {
            if (sweepTiles(checkX, py, targetX, py, -tileW, 0, tileType, 3)) {
                if (type == 1) type = 1;
                this.pendingVelX = 0;
                // Puts the left edge on the first pixel right of the hit tile: with posX at 100
                // pixels, boxLeft -8, a tile at 80 and tileW 16, velX becomes (96 - 92) << 10 =
                // 4096.
                this.velX = (tileType[0] + tileW << 10) - (this.posX + (this.boxLeft << 10));
                return true;
            }
            py += tileH;
        }
        return false;
    }

    protected boolean resolveWallRight() {
        switch (this.type) {
            case 0: 
                // Mirror of resolveWallLeft: type 0 also proceeds with zero velX under the same
                // conditions, and others need positive velX.
                if (this.velX < 0) return false;
                if (velX == 0 && (!Player2.grounded2 && !Player2.inWater) && frameIndex != 20) return false;
                break;
            default: if (this.velX <= 0) return false; break;
        }
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int checkX;
        if (this.type == 0 && this.clamped && (velX != 0) && (velY != 0)) {
            checkX = (((posX + velX >> 10) + boxRight) / tileW) * tileW;
        } else {
            checkX = (((posX >> 10) + boxRight) / tileW) * tileW;
        }
        // Unlike the left side, no extra tile is subtracted for negative positions.
        int targetX = (((posX + velX >> 10) + boxRight) / tileW) * tileW;
        int topY, bottomY;
        if (this.type == 0 && !this.clamped && (this.velX != 0) && (this.velY != 0)) {
            topY = ((posY >> 10) + boxTop) / tileH * tileH;
            bottomY = ((posY >> 10) + boxBottom) / tileH * tileH;
        } else {
            topY = ((posY + velY >> 10) + boxTop) / tileH * tileH;
            bottomY = ((posY + velY >> 10) + boxBottom) / tileH * tileH;
        }
        int[] tileType = new int[]{0};
        if (this.type == 0) {
            switch (Player2.getPhase()) {
                case 1:
                    if (!Player2.inWater) {
                        bottomY = topY;
                    }
                    break;
            }
        }
        for (int py = topY; py <= bottomY; py += tileH) {
            if (!(this.sweepTiles(checkX, py, targetX, py, tileW, 0, tileType, 4))) continue;
            this.pendingVelX = 0;
            // Puts the right edge on the pixel before the hit tile; a tile at 112 with a right
            // edge at 108 gives ((111 - 108) << 10) = 3072.
            this.velX = (tileType[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
            return true;
        }
        return false;
    }

    protected boolean resolveLanding() {
        // Rising sprites are airborne and skip the floor probe.
        if (this.velY < 0) {
            this.grounded = false;
            return false;
        }
        // Phase 1 of type 0 never lands; vertical motion for this tick is stopped.
        if (this.type == 0 && Player2.getPhase() == 1) {
            this.grounded = false;
            this.velY = 0;
            return false;
        }
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int left, right;
        switch (this.type) {
            // Type 24 probes its own box width, inset by 2 pixels on the left; every other type
            // uses 8 pixels either side of its centre.
            case 24: {
                left = (((this.posX + this.velX >> 10) + this.boxLeft + 2) / tileW) * tileW;
                right = (((this.posX + this.velX >> 10) + this.boxRight) / tileW) * tileW;
                break;
            }
            default: {
                left = (((this.posX + this.velX >> 10) - 8) / tileW) * tileW;
                right = (((this.posX + this.velX >> 10) + 8) / tileW) * tileW;
            }
        }
        // The probe starts 2 pixels below the box bottom and runs to the row the bottom will reach
        // after velY.
        int startY = (((this.posY >> 10) + this.boxBottom + 2) / tileH) * tileH;
        int endY = (((this.posY + this.velY >> 10) + this.boxBottom + 2) / tileH) * tileH;
        int[] hit = new int[]{0};
        for (int x = left; x <= right; x += tileW) {
            if (!(this.sweepTiles(x, startY, x, endY, 0, tileH, hit, 2))) continue;
            if (this.type == 1) {
                this.type = 1;
            }
            this.grounded = true;
            this.accelY = 0;
            this.pendingVelY = 0;
            // Puts the box bottom on the pixel above the hit tile: a hit at 160 with a pixel Y of
            // 140 and boxBottom 10 gives velY (159 - 150) << 10 = 9216.
            this.velY = (hit[0] - 1 << 10) - (this.posY + (this.boxBottom << 10));
            this.landedRow = hit[0] - 1;
            if (this.type == 0) {
                this.ceilingHit = false;
                Player2.sliding = false;
            }
            // In frame 20, type 0 also checks the ceiling right after landing.
            if (this.type == 0 && this.frameIndex == 20) {
                this.resolveCeiling();
            }
            return true;
        }
        // With no floor, the fall acceleration applies from the next update.
        this.accelY = this.fallAccel;
        this.grounded = false;
        // A sliding type 0 stops sliding only when every cell in the probed area is 0 and
        // Player2.grounded2 is false.
        if (this.type == 0 && Player2.sliding && this.isAreaClear(left, startY, right, endY, tileW, tileH) && !Player2.grounded2) {
            Player2.sliding = false;
            this.ceilingHit = false;
        }
        return false;
    }

    protected boolean resolveCeiling() {
        // Only rising sprites can hit a ceiling.
        if (this.velY >= 0) {
            return false;
        }
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int left = (((this.posX + this.velX >> 10) + this.boxLeft) / tileW) * tileW;
        int right = (((this.posX + this.velX >> 10) + this.boxRight) / tileW) * tileW;
        int headOffset;
        if (this.type == 0) {
            // Type 0 measures its head from frame 12's top plus one tile, not from the current
            // box.
            headOffset = this.spriteData.frameTops[12] + tileH;
        } else {
            headOffset = this.boxTop;
        }
        int startY = (((this.posY >> 10) + headOffset) / tileH) * tileH;
        int endY = (((this.posY + this.velY >> 10) + headOffset) / tileH) * tileH;
        int[] hit = new int[]{0};
        for (int x = left; x <= right; x += tileW) {
            if (!(this.sweepTiles(x, startY, x, endY, 0, -tileH, hit, 1))) continue;
            this.pendingVelY = 0;
            // 10240 is 10 pixels per tick squared, applied to pendingVelY from the next update.
            this.accelY = 10240;
            if (this.type == 0 && this.slopeFound) {
                // Puts the head, or the box top, on the pixel just below the hit tile.
                this.velY = (hit[0] + tileH << 10) - (this.posY + (headOffset << 10));
            } else {
                this.velY = (hit[0] + tileH << 10) - (this.posY + (this.boxTop << 10));
            }
            return true;
        }
        // Near the top of a jump a light 2048 is used; with fallAccel 10240 and pendingVelY -5000,
        // accelY becomes 2048.
        if (this.pendingVelY < 0 && this.pendingVelY > -this.fallAccel) {
            this.accelY = 2048;
        } else {
            switch (this.type) {
                case 0: {
                    // Type 0 falls at no less than 10240, even when its fallAccel is lower.
                    if (this.fallAccel < 10240) {
                        this.accelY = 10240;
                        break;
                    }
                    this.accelY = this.fallAccel;
                    break;
                }
                default: {
                    this.accelY = this.fallAccel;
                }
            }
        }
        return false;
    }

    protected final boolean hasGroundBelow() {
        TileMap tileMap = this.stage.getTileMap();
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int left = (((this.posX >> 10) + this.boxLeft) / tileW) * tileW;
        int right = (((this.posX >> 10) + this.boxRight) / tileW) * tileW;
        // The probed row is one tile above the row that holds the box top; only cells 1 and 10
        // count, which is narrower than isSolidTile.
        int row = (((this.posY >> 10) + this.boxTop) / tileH) * tileH - tileH;
        int x = left;
        while (x <= right) {
            switch (tileMap.getCell(x, row)) {
                case 1: 
                case 10: {
                    return true;
                }
            }
            x += tileW;
        }
        return false;
    }

    protected final boolean hasGroundBelowDeep() {
        TileMap tileMap = this.stage.getTileMap();
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int left = (((this.posX >> 10) + this.boxLeft) / tileW) * tileW;
        int right = (((this.posX >> 10) + this.boxRight) / tileW) * tileW;
        // The row is the pixel Y plus box height plus 32, snapped and moved up one tile; a pixel Y
        // of 100 with a box from -20 to 0 and 16-pixel tiles gives 128.
        int row = ((this.posY >> 10) + this.boxBottom - this.boxTop + 32) / tileH * tileH - tileH;
        int x = left;
        while (x <= right) {
            switch (tileMap.getCell(x, row)) {
                case 1: 
                case 10: {
                    return true;
                }
            }
            x += tileW;
        }
        return false;
    }

    /**
     * Steps from (x1, y1) towards (x2, y2) along one axis and stores the
     * first solid tile coordinate in hit[0].
     */
    protected final boolean sweepTiles(int x1, int y1, int x2, int y2, int stepX, int stepY, int[] hit, int mode) {
        // A non-zero stepX makes a horizontal sweep whose sign sets the direction; otherwise stepY
        // is used. Both ends are inclusive, and hit[0] is written only on a hit.
        TileMap tileMap = this.stage.getTileMap();
        int tile = -1;
        // The position is captured before any branch may move posY.
        int sX = this.posX;
        if (stepX != 0) {
            if (stepX < 0) {
                while (x1 >= x2) {
                    // Type 3 reads cells through getCellAt, and every other type through getCell.
                    switch (this.type) {
                        case 3: {
                            tile = tileMap.getCellAt(x1, y1);
                            break;
                        }
                        default: {
                            tile = tileMap.getCell(x1, y1);
                        }
                    }
                    if (this.isSolidTile(tile)) {
                        hit[0] = x1;
                        return true;
                    }
                    x1 += stepX;
                }
            } else {
                while (x1 <= x2) {
                    switch (this.type) {
                        case 3: {
                            tile = tileMap.getCellAt(x1, y1);
                            break;
                        }
                        default: {
                            tile = tileMap.getCell(x1, y1);
                        }
                    }
                    if (this.isSolidTile(tile)) {
                        hit[0] = x1;
                        return true;
                    }
                    x1 += stepX;
                }
            }
            return false;
        }
        if (stepY < 0) {
            while (y1 >= y2) {
                switch (this.type) {
                    case 3: {
                        tile = tileMap.getCellAt(x1, y1);
                        break;
                    }
                    default: {
                        tile = tileMap.getCell(x1, y1);
                    }
                }
                if (this.isSolidTile(tile)) {
                    hit[0] = y1;
                    if (this.type == 0) {
                        // On an upward hit by type 0, the cell beside the frame-12 box on the
                        // facing side is checked; tile 3 there sets slopeFound.
                        int sideX = this.mirrored ? (sX >> 10) - this.spriteData.boxRight[12] : (sX >> 10) + this.spriteData.boxRight[12];
                        if (tileMap.getCell(sideX, y1) == 3) {
                            this.slopeFound = true;
                        }
                    }
                    return true;
                }
                y1 += stepY;
            }
        } else {
            while (y1 <= y2) {
                switch (this.type) {
                    case 3: {
                        tile = tileMap.getCellAt(x1, y1);
                        break;
                    }
                    default: {
                        tile = tileMap.getCell(x1, y1);
                    }
                }
                if (this.isSolidTile(tile)) {
                    hit[0] = y1;
                    // A sliding type 0 that meets tile 3 or 2 below is pushed down 32 pixels and
                    // reported as a miss. Tile 2 reaches this test only if an override of
                    // isSolidTile treats it as solid.
                    if (this.type == 0 && Player2.sliding && (tile == 3 || tile == 2)) {
                        this.ceilingHit = true;
                        this.posY += 32768;
                        return false;
                    }
                    return true;
                }
                y1 += stepY;
            }
        }
        return false;
    }

    /**
     * Both ranges are inclusive, and any non-zero cell, not just a solid one, makes the area count
     * as occupied.
     */
    protected final boolean isAreaClear(int x1, int y1, int x2, int y2, int stepX, int stepY) {
        TileMap tileMap = this.stage.getTileMap();
        int x = x1;
        while (x <= x2) {
            int y = y1;
            while (y <= y2) {
                if (tileMap.getCell(x, y) != 0) {
                    return false;
                }
                y += stepY;
            }
            x += stepX;
        }
        return true;
    }

    /**
     * Check whether a tile should block sprite movement.
     */
    protected boolean isSolidTile(int tileId) {
        // Cells 1, 3, 4 and 10 block; subclasses can override the set, which changes every sweep.
        switch (tileId) {
            case 1:
            case 10:
            case 4:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns 0x80000000 if the sprite is mirrored, 0 otherwise.
     */
    protected final int getFacingOffset() {
        // Integer.MIN_VALUE is bit 31, the x-flip bit of a frame word, so the result can be ORed
        // into a setFrame argument; a Y-only flip also returns it.
        int flipped = 0;
        if (this.mirrored) {
            return Integer.MIN_VALUE; // 0x80000000
        }
        return flipped;
    }

    /**
     * Starts the countdown timer at the given value.
     */
    protected final void startCountdown(int value) {
        // countdownStart keeps the value for isCountdownLow's halfway test.
        this.countdown = value;
        this.countdownStart = value;
        this.countdownBase = 0;
    }

    protected final int getCountdown() {
        return this.countdown;
    }

    /**
     * Ticks the countdown. Returns true when it has run out.
     * In level states 5 and 4 (except for type 0 at frame 2) the timer is
     * not decremented and only reports whether it is already at zero.
     */
    protected final boolean tickCountdown() {
        // In state 5, and in state 4 for any sprite except type 0 in frame 2, the timer is held
        // and reports true only at exactly 0.
        if (this.stage.state == 5 || (this.stage.state == 4 && (this.type != 0 || this.frameIndex != 2))) {
            if (this.countdown == 0) {
                return true;
            }
        } else {
            // The decrement comes before the test, so startCountdown(3) reports true on the fourth
            // tick, when the count reaches -1.
            if (--this.countdown < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether less than half of the countdown remains (never in states 4 and 5).
     */
    protected final boolean isCountdownLow() {
        switch (this.stage.state) {
            case 4: 
            case 5: return false;
        }
        // Integer halving: a start of 7 gives 3, so the countdown is low at 2 or less.
        if (this.countdown < this.countdownStart / 2) {
            return true;
        }
        return false;
    }

    /**
     * Category of this sprite, derived from its type.
     */
    public final int getCategory() {
        // Several types share a category; for example, types 0, 1, 2, 9 and 16 all return 7, and
        // unlisted types return 0.
        switch (type) {
            case 35:
                return 10;
            case 27:
                return 9;
            case 3:
                return 4;
            case 21:
                return 3;
            case 20:
            case 50:
                return 8;
            case 0:
            case 1:
            case 2:
            case 16:
            case 9:
                return 7;
            case 18:
                return 11;
            case 22:
                return 2;
            case 28:
                return 5;
            case 56:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Whether this sprite is vertically within 16 pixels of the hero.
     */
    protected boolean isNearHero() {
        Sprite hero = this.stage.getSprite(0);
        // Only vertical distance counts; the absolute fixed-point difference is converted to
        // pixels before comparing with 16.
        return (Math.abs(hero.posY - this.posY) >> 10) < 0x10;
    }

    /**
     * Set a raw frame code.
     * The frameCode encodes: bit 15 = flip_x, bit 14 = mirror_y,
     * bits 11-0 = frame index. Type 33 uses the code as is and stops looping.
     */
    protected void applyFrameCode(int frameCode) {
        // Moves code bits 15 and 14 up to frame-word bits 31 and 30; 0x8005 becomes 0x80000005.
        int frameId = frameCode & 0xFFF;
        int flipX = (frameCode & 0x8000) != 0 ? 0x80000000 : 0;
        int mirrorY = (frameCode & 0x4000) != 0 ? 0x40000000 : 0;

        switch (this.type) {
            case 33:
                // Type 33 passes the code unchanged, so setFrame reads all 16 low bits as the
                // index and sets no mirror bits; the animation then stops looping.
                setFrame(frameCode);
                this.looping = false;
                break;
            case 2:
                setFrame(frameId | flipX | mirrorY);
                break;
            default:
                setFrame(frameId | flipX | mirrorY);
        }
    }

    /**
     * Sets the chain id and resets the chain step.
     */
    protected final void setChain(int chainId, int chainStep) {
        this.chainId = chainId;
        // chainStep always restarts at 0.
        this.chainStep = 0;
    }

    /**
     * Base sprites never report themselves dead; subclasses may override.
     */
    protected boolean isDead() {
        return false;
    }

    /**
     * Spawns two type-35 effects: one at a random spot on the sprite and
     * a second one beside it, facing the same way.
     */
    protected final void spawnPair(int frameFlag) {
        // If the first spawn fails nothing is created; if the second fails, the first effect is
        // kept on its own.
        Sprite first = stage.spawnActor(35, -1);
        if (first == null) {
            return;
        }
        first.setFrame(frameFlag);
        // cx adds half of boxLeft in fixed-point, and hw is the box width times 4;
        // MathUtil.random(1, hw) is added to cx and random(1, ch) to the box-top Y.
        int cx = posX + (boxLeft << 10) / 2;
        int hw = (boxRight - boxLeft) << 2;
        int cy = posY + (boxTop << 10);
        int ch = ((boxBottom - boxTop) / 2) << 10;
        // -1 makes the first update bring the tick to 0.
        first.frameTick = -1;
        first.posX = cx + MathUtil.random(1, hw);
        first.posY = cy + MathUtil.random(1, ch);
        first.looping = false;

        Sprite second = stage.spawnActor(35, -1);
        if (second == null) {
            return;
        }
        // The partner copies the first effect's facing and sits 5 pixels (5120) behind or ahead of
        // it.
        if (first.mirrored) {
            second.setFrame(Integer.MIN_VALUE | 0x0002);
            second.posX = first.posX - 5120;
        } else {
            second.setFrame(0x0002);
            second.posX = first.posX + 5120;
        }
        second.frameTick = -1;
        second.posY = first.posY;
        second.looping = false;
    }

    /**
     * Spawns a motionless type-35 effect at a random spot on the sprite.
     */
    protected final void spawnEffect(int frameId, int y, int xDir) {
        // Placement matches spawnPair's first effect, and both pending velocities are cleared so
        // the effect stays still.
        Sprite e = stage.spawnActor(35, -1);
        if (e == null) {
            return;
        }
        e.setFrame(frameId);
        int cx = posX + (boxLeft << 10) / 2;
        int hw = (boxRight - boxLeft) << 2;
        int cy = posY + (boxTop << 10);
        int ch = ((boxBottom - boxTop) / 2) << 10;
        e.frameTick = -1;
        e.posX = cx + MathUtil.random(1, hw);
        e.posY = cy + MathUtil.random(1, ch);
        e.looping = false;
        e.pendingVelX = 0;
        e.pendingVelY = 0;
    }

    /**
     * Spawns a type-35 effect beside the sprite, halfway up its box.
     */
    protected final void spawnEffectAbove(int frameId) {
        Sprite e = stage.spawnActor(35, -1);
        if (e == null) {
            return;
        }
        e.setFrame(frameId);
        e.frameTick = -1;
        // Half of boxTop in fixed-point, added to posY; X moves 5 pixels right whatever the
        // facing.
        int y = (boxTop / 2) << 10;
        e.posX = posX + 5120;
        e.posY = posY + y;
        e.looping = false;
    }

    /**
     * Spawns a type-35 effect at the sprite's own position.
     */
    protected void spawnEffectHere(int efficiencyId) {
        // Unlike the other spawners, frameTick is left at setFrame's 0.
        Sprite e = stage.spawnActor(35, -1);
        if (e == null) {
            return;
        }
        e.setFrame(efficiencyId);
        e.posX = posX;
        e.posY = posY;
        e.looping = false;
    }

    /**
     * Set absolute position in fixed-point coordinates.
     */
    protected final void setPosition(int x, int y) {
        // Both values are fixed-point and are not checked against the tile map.
        this.posX = x;
        this.posY = y;
    }

    /* ================================================================= */
    /*  Deferred processing helpers                                       */
    /* ================================================================= */

    /**
     * Runs the requested deferred callbacks if this sprite has pending work,
     * then clears both flags.
     */
    protected final void flushPending() {
        // The base hasPendingWork returns false, so a base sprite only clears the flags;
        // subclasses enable the callbacks.
        if (!hasPendingWork()) {
            this.pendingUpdate = false;
            this.pendingRender = false;
            return;
        }
        // The update callback runs before the render callback, and both flags are cleared
        // afterwards whether the callbacks ran or not.
        if (this.pendingUpdate) {
            onUpdateRequested();
        }
        if (this.pendingRender) {
            onRenderRequested();
        }
        this.pendingUpdate = false;
        this.pendingRender = false;
    }

    protected void onUpdateRequested() {}
    protected void onRenderRequested() {}

    protected boolean hasPendingWork() {
        return false;
    }

    /**
     * Silently clear both deferred flags without performing any actions.
     */
    protected final void resetMotion() {
        // Drops both pending requests without calling any callback.
        this.pendingUpdate = false;
        this.pendingRender = false;
    }

    /**
     * Casts a horizontal ray from the sprite's center to the hero's X position
     * and returns true if any solid tile lies in between.
     */
    protected final boolean isPathBlocked() {
        // Samples every 16 pixels along the row halfway up the box top, from the smaller to the
        // larger X, excluding the end; 40 to 90 tests 40, 56, 72 and 88.
        int startX = this.posX >> 10;
        int row = (this.posY >> 10) + (this.boxTop / 2);
        int endX = this.stage.getSprite(0).posX >> 10;
        
        if (startX > endX) {
            int temp = startX;
            startX = endX;
            endX = temp;
        }
        
        for (int x = startX; x < endX; x += 16) {
            if (isSolidTile(this.stage.getTileMap().getCell(x, row))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw a progress bar on the UI.
     */
    protected final void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int maxVal, int color) {
        // The x, y, w and h arguments do not affect placement; the frame is always at 44, 169
        // inside the full-screen clip.
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawRect(44, 169, 88, 6);
        // A maxVal of 0 throws ArithmeticException; value 50 of 100 gives 44, filled 43 pixels
        // wide inside the frame.
        int barWidth = (value * 88) / maxVal;
        g.setColor(color);
        g.fillRect(45, 170, barWidth - 1, 5);
    }

    /**
     * Updates the on-screen flag from the position relative to the view.
     */
    protected final void updateOnScreen() {
        // An unbound sprite is never on screen, since stage may still be null.
        if (!this.bound) {
            this.onScreen = false;
            return;
        }
        
        // Screen coordinates relative to the view
        int x = (this.posX - this.stage.game.engine.cameraX) >> 10;
        int y = (this.posY - this.stage.game.engine.cameraY) >> 10;
        
        if (x > 0 && x < 176 && y > 0 && y < 208) {
            this.onScreen = true;
        } else {
            this.onScreen = false;
        }
    }

    /**
     * Returns the value cached by the last updateOnScreen call.
     */
    protected final boolean isOnScreen() {
        return this.onScreen;
    }
}

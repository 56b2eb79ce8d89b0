/*
 * Base game object that combines a sprite animation with body and attack boxes, fixed-point
 * position and velocity, and tile-map collision, and defines hook methods that subclasses
 * override. create picks a subclass by type code, and load or reset then sets the starting state.
 * bindScene must run before step, paint or any scan, because those read the scene, screen and tile
 * map it stores. Each tick, step integrates velocity, lets the tile scans and camera clamps trim
 * deltaX and deltaY, calls the hooks, and only then adds the deltas to the position. paint culls
 * against a 240 by 270 view, draws, and advances the animation, whose current part supplies the
 * attack box. The scan helpers share the solidTiles field, so each caller sets the tile list
 * before scanning.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Actor {
    public boolean active, inScene, visible;
    public boolean wasOnFloor;
    public boolean onGround;
    public boolean wasPushed, pushed;
    /**
     * This class only clears these, through resetTiming.
     */
    protected int pendingA, pendingC, pendingB;
    /**
     * Grows by 1,000,000 for each actor built with a sprite, so each actor's idCounter starts in
     * its own block.
     */
    private static int nextIdBase = 0;
    public int type;
    public int wallFlag;
    /**
     * Countdown that paint uses for blinking; zero means the sprite is drawn on every call.
     */
    protected int blinkTicks;
    protected int cellCount;
    // Low 16 bits: cell index; bit 31: horizontal flip; bit 30: vertical flip.
    public int frameCode, frameIndex;
    /**
     * Bits 28 to 31 of frameCode, stored by setAction.
     */
    protected int frameGroup;
    /**
     * True when any of bits 28 to 31 of frameCode is set, both flip bits included; glideTo and
     * stepTowards use it to choose the side from which arrival is tested.
     */
    protected boolean mirrored;
    public boolean facingLeft;
    /**
     * Set when the animation wraps or holds its last part; cleared by setAction and by any
     * advanceFrame that lands inside the sequence.
     */
    protected boolean animDone;
    /**
     * When true, advanceFrame wraps to part 0; when false, it holds the last part.
     */
    protected boolean loopAnim;
    public int animTick;
    /**
     * Number of parts in the current cell's sequence, from getCellPartCount.
     */
    protected short frameLength;
    /**
     * Body box in pixels relative to the position, read from the sprite's per-cell arrays by
     * setAction and mirrored for flipped frames.
     */
    protected int boxLeft, boxRight, boxTop, boxBottom;
    /**
     * Attack box in pixels relative to the position, reloaded from the current animation part by
     * loadFrameData.
     */
    protected int atkLeft, atkRight, atkTop, atkBottom;
    // Positions and velocities are fixed-point values with 10 fractional bits.
    public int spawnId, posX, posY, deltaX, deltaY;
    public int velX, velY, accX, gravity, maxVelX, maxVelY;
    /**
     * Used as the gravity value whenever a scan finds nothing under or over the box; 5120 is 5
     * pixels per tick per tick.
     */
    protected int jumpSpeed;
    public int palette;
    public int baseSpeed = 100, baseRate = 100;
    /**
     * Starts at this actor's block from nextIdBase and grows by one on each setAction.
     */
    private int idCounter;
    public int actionState, spawnX, subType;
    public int spawnY;
    public int hitFlash, hitCount;
    public int rowIndex;
    public int effectCode;
    public int solid;

    protected SpriteData sprite;
    protected GameScreen screen;
    protected GameScene scene;
    protected TileMap tileMap;

    /**
     * Decremented once per step. drawSprite draws only on even values, so a nonzero value makes
     * the sprite flicker every tick until it reaches zero.
     */
    protected int blinkTimer;
    /**
     * Holds +1 after setFlagUp, -1 after setFlagDown, and 0 after load or reset.
     */
    private int flag;
    /**
     * Mode fields that step switches on: actState 4 runs interactWith, mainMode 1 or 5 runs the
     * ground and head scans chosen by subMode, and altMode selects wall scans, a horizontal freeze
     * or updateCustom.
     */
    protected int actState, mainMode, subMode, altMode;
    protected int pathStep;
    /**
     * When set, step applies clampToEdges each tick; signalHeld delays the clamp until the actor
     * is fully in view.
     */
    protected boolean signalOn = false;
    public boolean pendingRemove, signalHeld;

    /**
     * Tile codes the next scans treat as solid; null makes isSolidTile fall back to codes 1 and
     * 10.
     */
    private byte[] solidTiles;

    /**
     * Tile-code lists passed to setSolidTiles. checkFloor scans climbTiles first, and
     * getSolidTiles returns groundTiles by default for landing.
     */
    public static final byte[] climbTiles = {3};
    public static final byte[] slipTiles = {4, 9};
    public static final byte[] groundTiles = {1, 10, 2};
    public static final byte[] slideTiles = {10};
    public static final byte[] stopTiles = {2};

    private boolean tileFlag;

    public boolean talkStarted, talking, talkWaiting;
    /**
     * Countdowns read by isTimerDone and isWaitDone.
     */
    protected int holdTimer, counter;
    protected int talkStage;
    private int altCounter = 0;
    public boolean talkDone;
    protected int frameWait, timeoutA, targetX, targetY;
    protected boolean moving;
    protected boolean lockLeft, lockRight, lockUp;

    /**
     * A null sprite returns before cellCount and the id block are set, and setAction would then
     * fail on that sprite. Any exception is printed together with the type instead of being
     * thrown.
     */
    public Actor(int type, SpriteData sprite) {
        try {
            this.type = type;
            this.sprite = sprite;
            this.active = false;
            if (sprite == null) {
                return;
            }
            this.cellCount = sprite.getCellCount();

            this.initId();
        } catch (Exception e) {
            System.out.println("Actor ::构造函数异常！:: type : " + type);
            e.printStackTrace();
        }
    }

    /**
     * Maps a type code to the subclass that handles it; any code not listed gets a plain Actor.
     * The sprite reference is passed through, so the constructor's null rule applies.
     */
    public static final Actor create(int type, SpriteData sprite) {
        switch (type) {
            case 0:
                return new Fighter(type, sprite);
            case 15:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 65:
            case 67:
            case 82:
            case 84:
            case 85:
            case 86:
                return new Monster(type, sprite);
            case 21:
            case 22:
            case 30:
                return new PlayerActor(type, sprite);
            case 26:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 44:
            case 45:
            case 47:
            case 49:
                return new Enemy(type, sprite);
            case 33:
            case 40:
            case 41:
            case 62:
            case 76:
            case 80:
                return new ChaseActor(type, sprite);
            case 38:
                return new AimedShotScene(type, sprite);
            case 39:
                return new EnemyPlane(type, sprite);
            case 48:
                return new Hero(type, sprite);
            case 77:
            case 78:
                return new ChaserEnemy(type, sprite);
            default:
                return new Actor(type, sprite);
        }
    }

    /**
     * True for the listed player and enemy type codes unless canCombo reports true. Because of the
     * cast, any actor of a listed type must be a BattleUnit, or a ClassCastException is thrown.
     */
    public final boolean isAttackTarget(Actor actor) {
        final int type = actor.type;
        return (type == 30 || type == 21 || type == 22 || type == 48 || type == 39 || type == 33 || type == 41 || type == 40 || type == 9 || type == 34 || type == 36 || type == 32 || type == 35 || type == 31 || type == 44 || type == 45 || type == 37 || type == 47 || type == 49 || type == 38 || type == 26) && !((BattleUnit) actor).canCombo();
    }

    /**
     * Same type list as isAttackTarget but without the BattleUnit check, so it never casts.
     */
    public final boolean isTargetType(Actor actor) {
        final int type = actor.type;
        return type == 30 || type == 21 || type == 22 || type == 48 || type == 39 || type == 33 || type == 41 || type == 40 || type == 9 || type == 34 || type == 36 || type == 32 || type == 35 || type == 31 || type == 44 || type == 45 || type == 37 || type == 47 || type == 49 || type == 38 || type == 26;
    }

    /**
     * Tests only a subset of those codes, leaving out 30, 21, 22, 48, 39, 38 and 26. Returns false
     * whenever GameCanvas.verifyChecksum15() is true.
     */
    public final boolean isBlockingTarget(Actor actor) {
        if (com.obvilio.game.GameCanvas.verifyChecksum15()) {
            return false;
        }
        final int type = actor.type;
        return type == 33 || type == 41 || type == 40 || type == 9 || type == 34 || type == 36 || type == 32 || type == 35 || type == 31 || type == 44 || type == 45 || type == 37 || type == 47 || type == 49;
    }

    /**
     * Builds the actor from a spawn record: bytes 1-2 and 3-4 give X and Y in pixels, byte 5 packs
     * the cell index and flips, byte 6 is the palette, and byte 7 is read only for type 71. Always
     * returns true.
     */
    public boolean load(byte[] data) {
        this.pendingRemove = false;
        this.lockUp = false;
        this.moving = false;
        this.lockLeft = false;
        this.lockRight = false;
        resetTiming();
        this.timeoutA = 0;
        this.talkDone = false;
        this.frameWait = 0;
        this.flag = 0;
        this.animTick = 0;
        this.type = this.type;
        // Pixels are shifted left by 10 into fixed point, so a stored X of 100 becomes 102400.
        this.posX = ResourceReader.bytesToInt(data, 1, 2) << 10;
        this.posY = ResourceReader.bytesToInt(data, 3, 2) << 10;
        this.palette = data[6];
        // The low six bits hold the cell index (0 to 63). Bit 7 maps to the horizontal-flip bit 31
        // and bit 6 maps to the vertical-flip bit 30, so 0xC5 gives cell 5 with both flips.
        int frame = data[5] & 63;
        if ((data[5] & 128) != 0) {
            frame |= Integer.MIN_VALUE;
        }

        if ((data[5] & 64) != 0) {
            frame |= 1073741824;
        }

        if (this.sprite != null) {
            this.setFrame(frame);
        }

        // Per-type effect codes. Type 72 chooses by the cell index just set, so this switch must
        // come after setFrame.
        switch (this.type) {
            case 25:
                this.effectCode = 1;
                break;
            case 36:
                this.setFlagDown();
                break;
            case 71:
                if (data[7] == 0) {
                    this.effectCode = 1;
                } else {
                    this.effectCode = 20;
                }
                break;
            case 72:
                if (this.frameIndex < 5) {
                    this.effectCode = 1;
                } else {
                    this.effectCode = 0;
                }
                break;
            case 73:
                this.actState = 4;
                this.setFlagUp();
                break;
            case 84:
                this.effectCode = 19;
                break;
            case 87:
            case 90:
                this.effectCode = 2;
                break;
            default:
                break;
        }

        this.blinkTimer = 0;
        this.setSignal(false);
        this.deltaY = 0;
        this.deltaX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accX = 0;
        this.gravity = 0;
        // 15360 caps each velocity axis at 15 pixels per tick.
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.blinkTicks = 0;
        this.onGround = true;
        this.wasOnFloor = this.onGround;
        this.loopAnim = true;
        // Type 20 gets a jumpSpeed of 0, so the scans that fall back to jumpSpeed give it no
        // gravity.
        if (this.type != 20) {
            this.jumpSpeed = 5120;
        } else {
            this.jumpSpeed = 0;
        }

        this.pushed = false;
        this.wasPushed = this.pushed;
        this.tileFlag = false;

        return true;
    }

    private void resetTiming() {
        pendingA = 0;
        pendingB = 0;
        pendingC = 0;
    }

    public void onRespawn() {
    }

    /**
     * Returns the actor to a neutral state at the origin with frame 0, whereas load reads a
     * record. setFrame is called without a null check, so the sprite must be set. Does nothing
     * while GameCanvas.verifyChecksum12() is true.
     */
    public void reset() {
        if (com.obvilio.game.GameCanvas.verifyChecksum12()) {
            return;
        }
        this.pendingRemove = false;
        this.lockUp = false;
        this.moving = false;
        this.lockLeft = false;
        this.lockRight = false;
        this.timeoutA = 0;
        this.talkStarted = false;
        this.flag = 0;
        this.animTick = 0;
        this.posX = 0;
        this.posY = 0;
        this.palette = 0;
        this.deltaY = 0;
        this.deltaX = 0;
        this.velY = 0;
        this.velX = 0;
        this.gravity = 0;
        this.accX = 0;
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.jumpSpeed = 5120;
        this.blinkTicks = 0;
        this.resetTiming();
        this.onGround = true;
        this.wasOnFloor = this.onGround;
        this.loopAnim = true;
        this.jumpSpeed = 5120;
        this.blinkTimer = 0;
        this.setFrame(0);
        this.pushed = false;
        this.wasPushed = this.pushed;
        this.tileFlag = false;

        // Only type 77 runs the onRespawn hook on reset.
        switch (this.type) {
            case 77:
                this.onRespawn();
                break;
            default:
                break;
        }

    }

    /**
     * Must run before step, paint or any scan, since scene, screen and tileMap stay null until
     * this point. Marks the actor active and returns it for chaining. Returns null without binding
     * while GameCanvas.verifyChecksum15() is true.
     */
    public final Actor bindScene(GameScene scene, int id) {
        if (com.obvilio.game.GameCanvas.verifyChecksum15()) {
            return null;
        }

        this.spawnId = id;
        this.active = true;
        this.scene = scene;
        this.screen = scene.getState();
        this.tileMap = scene.getEngine();
        return this;
    }

    /**
     * Settles this actor's part in a pending removal or event, then removes its sprite from the
     * scene in every case.
     */
    public void handleSceneSignal() {
        // A pending removal is settled only once the camera reports dirty; that clears the camera
        // flag and boss mode. Actors in action state 1 go through the event branch instead.
        if (this.pendingRemove && scene.getCamera().dirty && this.actionState != 1) {
            this.scene.getCamera().markClean();
            this.pendingRemove = false;
            GameScreen.bossMode = 0;
        }

        // An action-state-1 actor ends the current event once no reward is pending. The camera,
        // the player's signal, event mode and the battle timer are reset, and the result then
        // depends on whether spawnId is below GameScene.actorCount.
        if (this.actionState == 1 && !this.scene.rewardPending && GameScreen.eventMode == 1) {
            this.scene.getCamera().markClean();
            scene.getPlayer().setSignal(false);
            GameScreen.eventMode = 0;
            this.screen.battleTimer = 0;
            if (!this.isPastLimit()) {
                // Record this actor's id in the first free slot.
                for (int i = 0; i < this.screen.bagFlags.length; i++) {
                    // A zero entry marks a free slot. When every slot is taken the id is not
                    // recorded, but battleMode is still set.
                    if (this.screen.bagFlags[i] == 0) {
                        this.screen.bagFlags[i] = this.spawnId;
                        break;
                    }
                }
                this.screen.battleMode = 1;
            } else {
                // Spawn ids at or beyond actorCount leave bagFlags alone and set the current event
                // to -1.
                this.screen.currentEvent = -1;
            }
        }
        scene.removeSprite(this.spawnId);
    }

    /**
     * Marks the talk as started and hands the sprite back to the scene through releaseSprite.
     */
    public final void trigger() {
        this.talkStarted = true;
        scene.releaseSprite(this.spawnId);
    }

    /**
     * Switches to the cell in the low 16 bits of code. It reloads the body box, mirrored by the
     * flip bits, restarts the animation at part 0 and loads that part's attack box. A code whose
     * index fails the range check changes only frameCode and leaves the boxes, frameIndex and
     * animation as they were.
     */
    public final void setAction(int code) {
        this.frameCode = code;
        int index = this.frameCode & '\uffff';
        if (index >= 0 && index <= this.sprite.getCellCount()) {
            // A horizontal flip swaps and negates the left and right edges, so a box from -4 to 10
            // becomes -10 to 4.
            if ((this.frameCode & -2147483648) == 0) {
                this.boxLeft = this.sprite.cellX[index];
                this.boxRight = this.sprite.cellY[index];
            } else {
                this.boxLeft = -this.sprite.cellY[index];
                this.boxRight = -this.sprite.cellX[index];
            }

            // A vertical flip does the same to the top and bottom edges.
            if ((this.frameCode & 1073741824) == 0) {
                this.boxTop = this.sprite.cellWidth[index];
                this.boxBottom = this.sprite.cellHeight[index];
            } else {
                this.boxTop = -this.sprite.cellHeight[index];
                this.boxBottom = -this.sprite.cellWidth[index];
            }

            this.frameLength = this.sprite.getCellPartCount(index);
            this.animTick = 0;
            this.loadFrameData(this.frameCode, this.animTick);
            this.animDone = false;
            this.frameIndex = index;
            this.frameGroup = this.frameCode & -268435456;
            this.mirrored = (this.frameCode & -268435456) != 0;
            this.bumpId();
        }
    }

    /**
     * setFrame, setActionCode and setDirection all pass the code unchanged to setAction.
     */
    public final void setFrame(int code) {
        this.setAction(code);
    }

    public final void setActionCode(int code) {
        this.setAction(code);
    }

    public final void setDirection(int code) {
        this.setAction(code);
    }

    /**
     * Moves to the next animation part. Past the last part it wraps to part 0 when loopAnim is
     * set, or stays on the last part otherwise. In both cases it sets animDone, so animDone
     * becomes true on the call that finishes a sequence.
     */
    public final void advanceFrame() {
        ++this.animTick;
        if (this.animTick >= this.frameLength) {
            if (this.loopAnim) {
                // animTick is 1 here only when the sequence has at most one part; part 0 is then
                // already loaded, so the reload is skipped.
                if (this.animTick != 1) {
                    this.loadFrameData(this.frameCode, 0);
                }

                this.animTick = 0;
            } else {
                // Undoes the increment so animTick stays on the last part; animDone stays true on
                // every later call.
                --this.animTick;
            }

            this.animDone = true;
        } else {
            this.loadFrameData(this.frameCode, this.animTick);
            this.animDone = false;
        }
    }

    /**
     * Reads the attack box of one animation part: getCellPart maps the cell and part to a frame
     * entry, and the same flip rules as the body box apply.
     */
    private final void loadFrameData(int code, int part) {
        short cell = this.sprite.getCellPart(code & '\uffff', part);
        if ((code & -2147483648) == 0) {
            this.atkLeft = this.sprite.frameX[cell];
            this.atkRight = this.sprite.frameH[cell];
        } else {
            this.atkLeft = -this.sprite.frameH[cell];
            this.atkRight = -this.sprite.frameX[cell];
        }

        if ((code & 1073741824) == 0) {
            this.atkTop = this.sprite.frameW[cell];
            this.atkBottom = this.sprite.frameY[cell];
        } else {
            this.atkTop = -this.sprite.frameY[cell];
            this.atkBottom = -this.sprite.frameW[cell];
        }

    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    public final boolean isAnimationDone() {
        return this.isAnimDone();
    }

    /**
     * Restores the standard modes (ground scans with subMode 1, wall scans on) and clears both
     * signal flags. clearPhase differs only in setting pathStep to 0 and keeping the signals.
     */
    public final void resetPhysics() {
        this.actState = 0;
        this.mainMode = 1;
        this.altMode = 1;
        this.pathStep = 1;
        this.subMode = 1;
        this.signalOn = false;
        this.signalHeld = false;
    }

    public final void clearPhase() {
        if (com.obvilio.game.GameCanvas.verifyChecksum12()) {
            return;
        }
        this.actState = 0;
        this.mainMode = 1;
        this.altMode = 1;
        this.pathStep = 0;
        this.subMode = 1;
    }

    /**
     * One physics tick. The tile scans and camera clamps only trim deltaX and deltaY, so the
     * position is updated last; adding it earlier would apply motion before it is checked.
     */
    public final void step() {
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }

        switch (this.actState) {
            case 4:
                this.interactWith(this.getPlayer());
                break;
            default:
                break;
        }
        // This tick's move uses the velocity from before acceleration; the new velocity takes
        // effect on the next tick.
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.velX += this.accX;
        // The cap applies only in the direction acceleration pushes, so a faster velocity against
        // the acceleration is not clipped here. With maxVelX 15360, velX stops at 15 pixels per
        // tick.
        if (this.accX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }

        this.velY += this.gravity;
        if (this.gravity > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.gravity < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        // Modes 1 and 5 handle ground contact. Landing on tiles, or standing on a platform that
        // set pushed through pushOther, ends the fall through onLand; otherwise subMode chooses
        // what to check while airborne.
        switch (this.mainMode) {
            case 1:
            case 5:
                if (this.tryLand() || this.pushed) {
                    this.onLand();
                } else {
                    switch (this.subMode) {
                        case 0:
                            this.onWalk();
                            break;
                        case 1:
                            // subMode 1 checks walls first and then the head scan; a head hit also
                            // zeroes horizontal motion.
                            if (this.hitWallRight()) {
                                this.onEnterState();
                            } else if (this.hitWallLeft()) {
                                this.onExitState();
                            }
                            if (this.landOnFloor()) {
                                this.onStop();
                                this.deltaX = 0;
                                this.velX = 0;
                            } else {
                                this.onWalk();
                            }
                            break;
                        case 2:
                            // subMode 2 treats both a climb tile and a solid tile overhead as a
                            // stop.
                            if (this.checkFloor() > 0) {
                                this.onStop();
                            } else {
                                this.onWalk();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // altMode 1 repeats the wall checks, using whatever deltaX the earlier scans have left.
        switch (this.altMode) {
            default:
                break;
            case 1:
                if (this.hitWallRight()) {
                    this.onEnterState();
                } else if (this.hitWallLeft()) {
                    this.onExitState();
                }
                break;
            case 4:
                this.deltaX = 0;
                break;
            case 5:
                this.updateCustom();
                break;
        }

        // A signalled actor is kept inside the camera edges. While signalHeld is set, the clamp
        // waits until the actor is fully in view, and signalHeld is then cleared.
        if (this.signalOn) {
            if (this.signalHeld && this.isInView()) {
                this.signalHeld = false;
            } else if (this.clampToEdges()) {
                this.onFrameEnd();
            }
        }
        // Boss mode keeps in-view actors inside the camera. Event mode does the same for in-view
        // actors and keeps actors that lie wholly outside the view out, stopping them 40 pixels
        // beyond the edge. Outside both modes, wallFlag is reset.
        if (GameScreen.bossMode == 1 || GameScreen.eventMode == 1) {
            if (GameScreen.bossMode == 1) {
                if (this.isInViewFlagged() && this.clampToEdges()) {
                    this.onFrameEnd();
                }
            } else if (GameScreen.eventMode == 1) {
                if (this.isInViewFlagged()) {
                    if (this.clampToEdges()) {
                        this.onFrameEnd();
                    }
                } else if (this.isPartlyVisible()) {
                    if (this.clampToEdgesB()) {
                        this.onFrameEnd();
                    }
                }
            }
        } else if (this.wallFlag == 1) {
            this.wallFlag = 0;
        }
        // Subclass hook that runs after all adjustments and before the deltas are applied, so it
        // can still change deltaX and deltaY.
        this.onStep();

        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    public void onStep() {
    }

    /**
     * True when the whole body box lies within the 240-pixel-wide view that starts at the camera
     * X; fixed-point values are shifted down to pixels before comparing.
     */
    public boolean isInView() {
        GameCanvas camera = this.scene.getCamera();
        int right = camera.cameraX + 240 * 1024;
        int left = camera.cameraX;
        return (this.posX >> 10) + this.boxLeft >= left >> 10 && (this.posX >> 10) + this.boxRight <= right >> 10;
    }

    /**
     * Same test as isInView, but also sets wallFlag when boss or event mode is on.
     */
    public boolean isInViewFlagged() {
        GameCanvas camera = this.scene.getCamera();
        int right = camera.cameraX + 240 * 1024;
        int left = camera.cameraX;
        if ((this.posX >> 10) + this.boxLeft >= left >> 10 && (this.posX >> 10) + this.boxRight <= right >> 10) {
            if (GameScreen.bossMode == 1 || GameScreen.eventMode == 1) {
                this.wallFlag = 1;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the body box does not overlap the view horizontally, with touching an
     * edge counted as outside, and then sets wallFlag in event mode.
     */
    public boolean isPartlyVisible() {
        GameCanvas camera = this.scene.getCamera();
        int right = camera.cameraX + 240 * 1024;
        int left = camera.cameraX;
        if ((this.posX >> 10) + this.boxLeft < right >> 10 && (this.posX >> 10) + this.boxRight > left >> 10) {
            return false;
        } else {
            if (GameScreen.eventMode == 1) {
                this.wallFlag = 1;
            }

            return true;
        }
    }

    /**
     * Links the player to this actor while their boxes overlap. The player's box is narrowed by 12
     * pixels on each side, so only a central overlap counts.
     */
    private void interactWith(Fighter player) {
        int left = player.boxLeft;
        int right = player.boxRight;
        int top = player.boxTop;
        int bottom = player.boxBottom;
        int playerLeft = left + ((player.posX >> 10) + 12);
        int playerRight = right + ((player.posX >> 10) - 12);
        int playerTop = top + (player.posY >> 10);
        int playerBottom = bottom + (player.posY >> 10);
        int myTop = (this.posY >> 10) + this.boxTop;
        int myBottom = (this.posY >> 10) + this.boxBottom;
        // On overlap, a player not in mode 4 moves to mode 5 and is linked here; facingLeft is
        // false only when the player's top is at most this actor's top. A player already in mode 4
        // is held at this actor's X.
        if (this.overlaps(playerLeft, playerTop, playerRight, playerBottom)) {
            if (player.mainMode != 4) {
                player.mainMode = 5;
                if (playerTop <= myTop) {
                    player.facingLeft = false;
                } else if (playerBottom >= myBottom) {
                    player.facingLeft = true;
                } else {
                    player.facingLeft = true;
                }

                player.linkedActor = this;
            } else if (player.mainMode == 4) {
                player.posX = this.posX;
            }

            // A linked mode-4 player is released at an end of this actor. With facingLeft, that
            // happens once its bottom is at most this actor's top; otherwise, once its bottom
            // reaches this actor's bottom. Release restores mode 1, sets falling gravity and frame
            // 0, and clears the held key.
            if (player.linkedActor == this && player.mainMode == 4) {
                if (player.facingLeft) {
                    if (playerBottom <= myTop) {
                        player.mainMode = 1;
                        player.subMode = 1;
                        player.altMode = 1;
                        player.pathStep = 2;
                        player.gravity = player.jumpSpeed;
                        player.velY = 0;
                        player.setFrame(0);
                        player.resetState();
                        this.screen.getCanvas().clearKey();
                    }
                } else if (playerBottom >= myBottom) {
                    player.mainMode = 1;
                    player.subMode = 1;
                    player.altMode = 1;
                    player.pathStep = 2;
                    player.gravity = player.jumpSpeed;
                    player.velY = 0;
                    player.setFrame(0);
                    player.resetState();
                    this.screen.getCanvas().clearKey();
                }
            }
        } else if (player.linkedActor == this && player.mainMode == 4) {
            player.mainMode = 1;
            player.subMode = 1;
            player.altMode = 1;
            player.pathStep = 2;
            player.gravity = player.jumpSpeed;
            player.setFrame(0);
            player.resetState();
            this.screen.getCanvas().clearKey();
        } else if (player.linkedActor == this && player.mainMode == 5) {
            player.mainMode = 1;
        }

    }

    protected void onFrameEnd() {
    }

    /**
     * Turns the edge clamp on or off and always clears signalHeld; setSignals sets both flags
     * directly.
     */
    public final void setSignal(boolean on) {
        this.signalOn = on;
        this.signalHeld = false;
    }

    public final void setSignals(boolean signalOn, boolean signalHeld) {
        this.signalOn = signalOn;
        this.signalHeld = signalHeld;
    }

    /**
     * Keeps the actor inside the camera. If this tick's move would carry the leading edge across
     * the left or right view edge while the other edge is still inside, deltaX is trimmed to stop
     * on the edge and onEnterState or onExitState fires. Rising past the camera top is stopped the
     * same way, with onStop. Returns true when a clamp happens, and applies at most one clamp per
     * call.
     */
    protected boolean clampToEdges() {
        GameCanvas camera = this.scene.getCamera();
        if (this.type == 47 && this.frameIndex == 10) {
            System.out.println("1");
        }

        int edge;
        int limit;
        if (this.velX > 0) {
            edge = this.posX + (this.boxRight << 10) + this.deltaX;
            limit = camera.cameraX + 240 * 1024;
            int otherEdge = this.posX + (this.boxLeft << 10) + this.deltaX;
            if (edge >= limit && otherEdge < limit) {
                // Example with camera X 0, boxRight 10, posX 225 pixels and deltaX 10 pixels: the
                // right edge would reach 235, under 240, so no clamp. With deltaX 20 it would
                // reach 255, so deltaX becomes 240 - 10 - 225 = 5 pixels, all shifted by 10 bits.
                this.deltaX = limit - (this.boxRight << 10) - this.posX;
                this.onEnterState();
                return true;
            }
        } else if (this.velX < 0) {
            edge = this.posX + (this.boxLeft << 10) + this.deltaX;
            limit = camera.cameraX;
            int otherEdge = this.posX + (this.boxRight << 10) + this.deltaX;
            if (edge <= limit && otherEdge > limit) {
                this.deltaX = limit - (this.boxLeft << 10) - this.posX;
                this.onExitState();
                return true;
            }
        }

        if (this.velY < 0) {
            edge = this.posY + (this.boxTop << 10) + this.deltaY;
            limit = camera.cameraY;
            if (edge <= limit) {
                this.deltaY = limit - (this.boxTop << 10) - this.posY;
                this.onStop();
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of clampToEdges for actors outside the view. An actor moving right stops with
     * its right edge 40 pixels (40960) left of the camera, and one moving left stops with its left
     * edge 40 pixels past the right view edge, so neither enters; rising past the camera top is
     * clamped as before.
     */
    protected boolean clampToEdgesB() {
        GameCanvas camera = this.scene.getCamera();
        int edge;
        int otherEdge;
        int limit;
        if (this.velX > 0) {
            edge = this.posX + (this.boxRight << 10) + this.deltaX;
            otherEdge = this.posX + (this.boxLeft << 10) + this.deltaX;
            limit = camera.cameraX;
            if (edge > limit - 40960 && otherEdge < limit - 40960) {
                this.deltaX = limit - 40960 - (this.boxRight << 10) - this.posX;
                this.onEnterState();
                return true;
            }
        } else if (this.velX < 0) {
            edge = this.posX + (this.boxLeft << 10) + this.deltaX;
            otherEdge = this.posX + (this.boxRight << 10) + this.deltaX;
            limit = camera.cameraX + 240 * 1024;
            if (edge < limit + 40960 && otherEdge > limit + 40960) {
                this.deltaX = limit + 40960 - (this.boxLeft << 10) - this.posX;
                this.onExitState();
                return true;
            }
        }

        if (this.velY < 0) {
            edge = this.posY + (this.boxTop << 10) + this.deltaY;
            otherEdge = camera.cameraY;
            if (edge <= otherEdge) {
                this.deltaY = otherEdge - (this.boxTop << 10) - this.posY;
                this.onStop();
                return true;
            }
        }

        return false;
    }

    /**
     * The base update only stops vertical motion, through resetSpeedX.
     */
    public void update() {
        this.resetSpeedX();
    }

    protected void onEnterState() {
    }

    protected void onExitState() {
    }

    /**
     * Clears gravity and velY and leaves horizontal motion alone; skipped while
     * GameCanvas.verifyChecksum15() is true.
     */
    private void resetSpeedX() {
        if (com.obvilio.game.GameCanvas.verifyChecksum15()) {
            return;
        }
        this.gravity = 0;
        this.velY = 0;
    }

    /**
     * Draws the actor relative to the camera, culling it against a 240 by 270 view, then runs the
     * talk pause and advances the animation.
     */
    public void paint(Graphics g, int cameraX, int cameraY) {
        // With blinkTicks 0 the sprite draws on every call. Otherwise blinkTicks is decremented
        // first, and the sprite is drawn only while the remainder is positive and odd. From 4,
        // successive calls give 3 draw, 2 skip, 1 draw, 0 skip, then a draw on every call.
        if (this.blinkTicks == 0 || --this.blinkTicks > 0 && (this.blinkTicks & 1) != 0) {
            int sx = (this.posX >> 10) - cameraX;
            int sy = (this.posY >> 10) - cameraY;
            // A culled frame still advances the animation, sets visible to false and skips the
            // talk logic. The flip bits select negated, swapped clip bounds, as they do for the
            // boxes.
            if ((this.frameCode & Integer.MIN_VALUE) != 0) {
                if (sx + (-this.sprite.clipY) < 0 || sx + (-this.sprite.clipX) > 240) {
                    this.advanceFrame();
                    this.visible = false;
                    return;
                }
            } else if (sx + this.sprite.clipX < 0 || sx + this.sprite.clipY > 240) {
                this.advanceFrame();
                this.visible = false;
                return;
            }

            if ((this.frameCode & 1073741824) != 0) {
                if (sy + (-this.sprite.clipHeight) < 0 || sy + (-this.sprite.clipWidth) > 270) {
                    this.advanceFrame();
                    this.visible = false;
                    return;
                }
            } else if (sy + this.sprite.clipWidth < 0 || sy + this.sprite.clipHeight > 270) {
                this.advanceFrame();
                this.visible = false;
                return;
            }

            this.visible = true;
            this.drawSprite(g, sx, sy);
        }

        // Screen state 29 skips both the talk logic and the animation advance, so the animation
        // freezes.
        if (this.screen.state == 29) {
            return;
        }
        if (this.canTalk()) {
            // A talking actor first arms a 4-tick hold and advances one frame. During the hold,
            // its animation stays frozen while the player's shouldDraw is true, until isTimerDone
            // ends the talk and clears its flags.
            if (this.talking || this.talkWaiting) {
                switch (this.talkStage) {
                    case 1:
                        if (this.isTimerDone()) {
                            this.talkStage = 0;
                            this.talking = false;
                            this.talkWaiting = false;
                            this.talkDone = false;
                            break;
                        }
                        if (this.scene.getPlayer().shouldDraw()) {
                            return;
                        }
                        break;
                    case 0:
                        this.setTimer(4);
                        ++this.talkStage;
                        this.advanceFrame();
                        return;
                    default:
                        break;
                }
            }
        }
        // Screen state 3 also stops the animation from advancing.
        if (this.screen.state != 3) {
            this.advanceFrame();
        }

    }

    /**
     * Restarts the talk sequence at its arming stage; talking and talkWaiting are left as they
     * are.
     */
    public void resetTalk() {
        this.talkStage = 0;
        this.talkDone = false;
    }

    /**
     * Type codes whose paint runs the talk pause; every other code, including those listed with
     * false, returns false.
     */
    private boolean canTalk() {
        switch (this.type) {
            case 0:
            case 21:
            case 22:
            case 26:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 44:
            case 45:
            case 47:
            case 49:
            case 62:
            case 80:
                return true;
            case 51:
            case 76:
            case 77:
            case 78:
            case 84:
                return false;
            default:
                return false;
        }
    }

    /**
     * Skips drawing on odd blinkTimer values, which step decrements, and that gives the flicker;
     * animTick selects the animation part.
     */
    protected void drawSprite(Graphics g, int x, int y) {
        if (this.blinkTimer % 2 == 0) {
            this.sprite.drawCell(g, x, y + 0, this.frameCode, this.animTick, this.palette);
        }

    }

    /**
     * Inclusive box test in pixels, so touching edges count as an overlap. An empty box on either
     * side, zero wide or zero high, never overlaps anything.
     */
    public boolean overlaps(int left, int top, int right, int bottom) {
        if (this.boxLeft != this.boxRight && this.boxTop != this.boxBottom && left != right && top != bottom) {
            int myLeft = (this.posX >> 10) + this.boxLeft;
            int myRight = (this.posX >> 10) + this.boxRight;
            int myTop = (this.posY >> 10) + this.boxTop;
            int myBottom = (this.posY >> 10) + this.boxBottom;
            return myRight >= left && myLeft <= right && myBottom >= top && myTop <= bottom;
        } else {
            return false;
        }
    }

    /**
     * Tests this actor's body box (box 0) or attack box (box 1), converted to world pixels,
     * against the other actor's body box. Any other box value leaves every edge at 0 and returns
     * false.
     */
    protected final boolean checkHitBox(Actor other, int box) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (box == 0) {
            left = this.boxLeft;
            right = this.boxRight;
            top = this.boxTop;
            bottom = this.boxBottom;
        } else if (box == 1) {
            left = this.atkLeft;
            right = this.atkRight;
            top = this.atkTop;
            bottom = this.atkBottom;
        }

        if (left != right && top != bottom) {
            int worldLeft = left + (this.posX >> 10);
            int worldRight = right + (this.posX >> 10);
            int worldTop = top + (this.posY >> 10);
            int worldBottom = bottom + (this.posY >> 10);
            return other.overlaps(worldLeft, worldTop, worldRight, worldBottom);
        } else {
            return false;
        }
    }

    /**
     * True when spawnId is at or beyond GameScene.actorCount; handleSceneSignal uses it to decide
     * whether to record the id in bagFlags.
     */
    public final boolean isPastLimit() {
        return this.spawnId >= GameScene.actorCount;
    }

    /**
     * Returns posX minus half of width, using integer division, so width is taken in the same
     * units as posX; both mirrored branches give the same result.
     */
    public int getDrawX(int width) {
        if (this.mirrored) {
            return this.posX - 1 * width / 2;
        } else {
            return this.posX - 1 * width / 2;
        }
    }

    /**
     * height * 2 / 4 is half the height, rounded toward zero.
     */
    public int getDrawY(int height) {
        return this.posY - height * 2 / 4;
    }

    /**
     * Called only from the constructor, and only when a sprite is given.
     */
    private final void initId() {
        this.idCounter = nextIdBase;
        nextIdBase += 1000000;
    }

    private final void bumpId() {
        ++this.idCounter;
    }

    /**
     * Scans for a solid tile in the cell columns the left edge crosses this tick, across every
     * cell row the box covers. On a hit it trims deltaX so the left edge ends at that cell's right
     * side. Returns false at once unless the actor is moving left.
     */
    public boolean hitWallLeft() {
        if (this.deltaX >= 0) {
            return false;
        } else {
            int cellW = this.tileMap.cellWidth;
            int cellH = this.tileMap.cellHeight;
            int fromX = (this.posX >> 10) + this.boxLeft;
            fromX = fromX / cellW * cellW;
            // Integer division rounds toward zero, so -3 / 16 * 16 is 0, not -16; a negative edge
            // is therefore forced to column -cellW.
            if ((this.posX >> 10) + this.boxLeft < 0) {
                fromX = -cellW;
            }

            int toX = (this.posX + this.deltaX >> 10) + this.boxLeft;
            toX = toX / cellW * cellW;
            if ((this.posX + this.deltaX >> 10) + this.boxLeft < 0) {
                toX = -cellW;
            }

            // The row range is inset 2 pixels at the top and bottom, so resting on a floor or
            // touching a ceiling does not count as a wall.
            int topY = (this.posY + this.deltaY >> 10) + this.boxTop + 2;
            topY = topY / cellH * cellH;
            int bottomY = (this.posY + this.deltaY >> 10) + this.boxBottom - 2;
            bottomY = bottomY / cellH * cellH;
            // A one-element array lets scanLine hand back the hit coordinate.
            int[] hit = new int[]{0};
            this.setSolidTiles((byte[]) null);

            for (int y = topY; y <= bottomY; y += cellH) {
                if (this.scanLine(fromX, y, toX, y, -cellW, 0, hit)) {
                    // With cellW 16, a hit in the column at x 32 puts the left edge at 48 pixels.
                    this.deltaX = (hit[0] + cellW << 10) - (this.posX + (this.boxLeft << 10));
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Rightward counterpart of hitWallLeft. It scans columns from the current right edge to the
     * next one, and on a hit places the right edge one pixel left of the solid cell, so a hit in
     * column 64 leaves it at 63.
     */
    public boolean hitWallRight() {
        if (this.deltaX <= 0) {
            return false;
        } else {
            int cellW = this.tileMap.cellWidth;
            int cellH = this.tileMap.cellHeight;
            int fromX = (this.posX >> 10) + this.boxRight;
            fromX = fromX / cellW * cellW;
            int toX = (this.posX + this.deltaX >> 10) + this.boxRight;
            toX = toX / cellW * cellW;
            int topY = (this.posY + this.deltaY >> 10) + this.boxTop + 2;
            topY = topY / cellH * cellH;
            int bottomY = (this.posY + this.deltaY >> 10) + this.boxBottom - 2;
            bottomY = bottomY / cellH * cellH;
            int[] hit = new int[]{0};
            this.setSolidTiles((byte[]) null);

            for (int y = topY; y <= bottomY; y += cellH) {
                if (this.scanLine(fromX, y, toX, y, cellW, 0, hit)) {
                    this.deltaX = (hit[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
                    return true;
                }
            }

            this.setSolidTiles((byte[]) null);
            return false;
        }
    }

    public void updateCustom() {
    }

    /**
     * Scans the cells under the box's bottom edge between this tick's start and end. On a hit it
     * sets deltaY and velY to the distance that puts the bottom one pixel below the top of the hit
     * cell. With no hit, gravity becomes jumpSpeed and onGround false. Moving up always returns
     * false.
     */
    public boolean tryLand() {
        // wasOnFloor keeps the previous tick's onGround before this call changes it.
        this.wasOnFloor = this.onGround;
        if (this.deltaY < 0) {
            this.onGround = false;
            return false;
        }
        int cellW = this.tileMap.cellWidth;
        int cellH = this.tileMap.cellHeight;
        int leftX = ((this.posX + this.deltaX >> 10) + this.boxLeft) / cellW * cellW;
        int rightX = ((this.posX + this.deltaX >> 10) + this.boxRight) / cellW * cellW;
        // For type 0, when the aligned columns span more than the box width, the rightmost column
        // is dropped. With cellW 16 and a box from 30 to 50, columns 16 and 48 lie 32 apart, more
        // than the width of 20, so scanning starts at column 32.
        if (this.type == 0 && rightX - leftX > this.boxRight - this.boxLeft) {
            rightX -= cellW;
        }
        // Both rows start one pixel below the bottom edge, so a tile touching the feet is found.
        // With cellH 16, a bottom at 30 and deltaY of 5 pixels give rows 16 to 32; a solid cell at
        // 32 gives a bottom of 33 and a landDelta of 3 pixels.
        int fromY = ((this.posY >> 10) + this.boxBottom + 1) / cellH * cellH;
        int toY = ((this.posY + this.deltaY >> 10) + this.boxBottom + 1) / cellH * cellH;
        int[] hit = new int[]{0};
        // Landing uses getSolidTiles, whose default adds tile 2 to the standard codes 1 and 10.
        this.setSolidTiles(this.getSolidTiles());
        for (int x = rightX; x >= leftX; x -= cellW) {
            if (this.scanLine(x, fromY, x, toY, 0, cellH, hit)) {
                int landDelta = (hit[0] + 1 << 10) - (this.posY + (this.boxBottom << 10));
                // rowY is the cell row just above the landing cell, found from the landed bottom
                // minus 2 pixels.
                int rowY = ((this.posY + landDelta >> 10) + this.boxBottom - 2) / cellH * cellH;
                // Do not land on a ledge corner whose next cell down is open.
                if (this.velX < 0) {
                    if (this.scanLine(leftX, rowY, leftX, rowY, 0, cellH, hit)
                            && !this.scanLine(leftX + cellW, rowY + cellH, leftX + cellW, rowY + cellH, 0, cellH, hit)) {
                        return false;
                    }
                    this.deltaY = landDelta;
                    // velY takes the snap distance for this tick; the base onLand, which step
                    // calls next, resets it to 0.
                    this.velY = this.deltaY;
                    return true;
                }
                if (this.scanLine(rightX, rowY, rightX, rowY, 0, cellH, hit)
                        && !this.scanLine(rightX - cellW, rowY + cellH, rightX - cellW, rowY + cellH, 0, cellH, hit)) {
                    return false;
                }
                this.deltaY = landDelta;
                this.velY = this.deltaY;
                return true;
            }
        }
        this.gravity = this.jumpSpeed;
        this.onGround = false;
        return false;
    }

    /**
     * Tile list used by tryLand for landing; subclasses can override it.
     */
    protected byte[] getSolidTiles() {
        return groundTiles;
    }

    /**
     * Upward scan from the box top across this tick's move. Returns 2 if a climb tile (code 3)
     * lies in the path, leaving deltaY unchanged. Returns 1 after snapping the top just below a
     * default solid tile. Returns 0 with gravity set to jumpSpeed when nothing is hit, or 0 with
     * no change when moving down.
     */
    protected int checkFloor() {
        if (this.deltaY > 0) {
            return 0;
        } else {
            int cellW = this.tileMap.cellWidth;
            int cellH = this.tileMap.cellHeight;
            // Columns are inset 2 pixels on each side, so a wall beside the box does not count as
            // overhead.
            int fromX = (this.posX + this.deltaX >> 10) + this.boxLeft + 2;
            fromX = fromX / cellW * cellW;
            int toX = (this.posX + this.deltaX >> 10) + this.boxRight - 2;
            toX = toX / cellW * cellW;
            int fromY = (this.posY >> 10) + this.boxTop;
            fromY = fromY / cellH * cellH;
            int toY = (this.posY + this.deltaY >> 10) + this.boxTop;
            toY = toY / cellH * cellH;
            int[] hit = new int[]{0};
            this.setSolidTiles(climbTiles);

            for (int x = fromX; x <= toX; x += cellW) {
                if (this.scanLine(x, fromY, x, toY, 0, -cellH, hit)) {
                    return 2;
                }
            }

            this.setSolidTiles((byte[]) null);

            for (int x = fromX; x <= toX; x += cellW) {
                if (this.scanLine(x, fromY, x, toY, 0, -cellH, hit)) {
                    this.velY = 0;
                    this.gravity = 5120;
                    // The top edge moves to one pixel below the hit cell; with cellH 16 and a hit
                    // at row 32, the top ends at 49. Gravity 5120 then pulls the actor back down.
                    this.deltaY = (hit[0] + cellH + 1 << 10) - (this.posY + (this.boxTop << 10));
                    return 1;
                }
            }

            this.gravity = this.jumpSpeed;
            return 0;
        }
    }

    /**
     * Same upward scan as the second pass of checkFloor, using only the default solid tiles;
     * returns true on a hit.
     */
    protected boolean landOnFloor() {
        if (this.deltaY > 0) {
            return false;
        } else {
            int cellW = this.tileMap.cellWidth;
            int cellH = this.tileMap.cellHeight;
            int fromX = (this.posX + this.deltaX >> 10) + this.boxLeft + 2;
            fromX = fromX / cellW * cellW;
            int toX = (this.posX + this.deltaX >> 10) + this.boxRight - 2;
            toX = toX / cellW * cellW;
            int fromY = (this.posY >> 10) + this.boxTop;
            fromY = fromY / cellH * cellH;
            int toY = (this.posY + this.deltaY >> 10) + this.boxTop;
            toY = toY / cellH * cellH;
            int[] hit = new int[]{0};
            this.setSolidTiles((byte[]) null);

            for (int x = fromX; x <= toX; x += cellW) {
                if (this.scanLine(x, fromY, x, toY, 0, -cellH, hit)) {
                    this.velY = 0;
                    this.gravity = 5120;
                    this.deltaY = (hit[0] + cellH + 1 << 10) - (this.posY + (this.boxTop << 10));
                    return true;
                }
            }

            this.gravity = this.jumpSpeed;
            return false;
        }
    }

    /**
     * Walks cell-aligned positions from start to end, end included, along one axis. It steps by dx
     * when dx is nonzero and by dy otherwise, and stores the x (horizontal) or y (vertical) of the
     * first cell isSolidTile accepts into result[0]. The other coordinate keeps its start value.
     * It reads the current solidTiles list, so callers set that list first, and the step must be
     * nonzero and point from start toward end.
     */
    protected final boolean scanLine(int startX, int startY, int endX, int endY, int dx, int dy, int[] result) {
        int x = startX;
        int y = startY;
        int limitX = endX;
        int limitY = endY;
        if (dx != 0) {
            if (dx < 0) {
                while (true) {
                    if (x < limitX) {
                        return false;
                    }

                    if (this.isSolidTile(this.tileMap.getCellAt(x, y))) {
                        result[0] = x;
                        return true;
                    }

                    x += dx;
                }
            } else {
                while (x <= limitX) {
                    if (this.isSolidTile(this.tileMap.getCellAt(x, y))) {
                        result[0] = x;
                        return true;
                    }

                    x += dx;
                }
            }
        } else if (dy < 0) {
            while (y >= limitY) {
                if (this.isSolidTile(this.tileMap.getCellAt(x, y))) {
                    result[0] = y;
                    return true;
                }

                y += dy;
            }
        } else {
            while (y <= limitY) {
                if (this.isSolidTile(this.tileMap.getCellAt(x, y))) {
                    result[0] = y;
                    return true;
                }

                y += dy;
            }
        }

        return false;
    }

    protected final boolean isSolidAt(int x, int y) {
        return this.isSolidTile(this.tileMap.getCellAt(x, y));
    }

    /**
     * With no list set, only codes 1 and 10 are solid; otherwise a linear search of the list
     * decides.
     */
    protected boolean isSolidTile(int tile) {
        if (this.solidTiles == null) {
            return tile == 1 || tile == 10;
        } else {
            int i = 0;
            int tileLength = this.solidTiles.length;

            while (i < tileLength) {
                if (tile == this.solidTiles[i]) {
                    return true;
                }

                i++;
            }

            return false;
        }
    }

    protected void setSolidTiles(byte[] tiles) {
        this.solidTiles = tiles;
    }

    public final void setFlagUp() {
        this.flag = 1;
    }

    public final void setFlagDown() {
        this.flag = -1;
    }

    public final int getFlag() {
        return this.flag;
    }

    public final Fighter getPlayer() {
        return scene.getPlayer();
    }

    /**
     * Default landing response; step calls it after tryLand succeeds or when a platform has set
     * pushed.
     */
    public void onLand() {
        this.velY = 0;
        this.onGround = true;
    }

    public void onWalk() {
    }

    public void onStop() {
    }

    /**
     * Maps single-bit direction flags to indices 0 to 11. A value of 0 gives -1, and any value not
     * listed gives 0, the same result as 128.
     */
    public static final int directionIndex(int direction) {
        switch (direction) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 6;
            case 4:
                return 2;
            case 8:
                return 8;
            case 16:
                return 5;
            case 32:
                return 10;
            case 64:
                return 11;
            case 128:
                return 0;
            case 256:
                return 1;
            case 1024:
                return 3;
            case 8192:
                return 7;
            case 32768:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Treats this actor as a platform for the other actor. A rider that was pushed last tick and
     * is moving down is first moved onto this actor's top, including this tick's deltaY, so it
     * follows the platform. The other actor then lands if it is not rising, overlaps horizontally,
     * has its bottom within tolerance of the top, and reaches the top after its own move.
     */
    public final boolean pushOther(Actor actor) {
        if (actor.pushed && actor.deltaY > 0) {
            actor.posY = this.posY + this.deltaY + (this.boxTop << 10) - (actor.boxBottom << 10);
        }

        actor.pushed = false;
        if (actor.deltaY >= 0 && actor.velY >= 0 && actor.posX + (actor.boxRight << 10) >= this.posX + (this.boxLeft << 10) && actor.posX + (actor.boxLeft << 10) <= this.posX + (this.boxRight << 10)) {
            int otherBottom = (actor.posY >> 10) + actor.boxBottom;
            int top = (this.posY >> 10) + this.boxTop;
            // The tolerance grows with speed: a deltaY of 3 pixels (3072) gives max(6, 2) = 6
            // pixels, while slow movers keep 2.
            int tolerance = Math.max(Math.abs(actor.deltaY * 2 >> 10), 2);
            if (Math.abs(otherBottom - top) <= tolerance && (actor.posY + actor.deltaY >> 10) + actor.boxBottom >= top) {
                actor.posY = this.posY + this.deltaY + (this.boxTop << 10) - (actor.boxBottom << 10);
                actor.onLand();
                // With pushed set, the next step calls onLand instead of letting the actor fall.
                actor.pushed = true;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void onAttacked(BattleUnit unit) {
    }

    public void onCode(int op) {
    }

    protected void setTimer(int value) {
        this.holdTimer = value;
    }

    /**
     * While GameScene.sceneState is 0, each call counts holdTimer down and returns true once it
     * drops below zero, so setTimer(4) gives true on the fifth call. In other scene states the
     * count is frozen, and the result is true only while holdTimer is exactly 0.
     */
    protected boolean isTimerDone() {
        if (GameScene.sceneState == 0) {
            --this.holdTimer;
            if (this.holdTimer < 0) {
                return true;
            }
        } else if (this.holdTimer == 0) {
            return true;
        }
        return false;
    }

    protected void setWait(int value) {
        this.counter = value;
    }

    protected int getCounter() {
        return this.counter;
    }

    /**
     * Same countdown rule as isTimerDone, applied to counter.
     */
    protected boolean isWaitDone() {
        if (GameScene.sceneState == 0) {
            --this.counter;
            if (this.counter < 0) {
                return true;
            }
        } else if (this.counter == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same countdown rule as isTimerDone, applied to altCounter.
     */
    protected boolean isAltCounterDone() {
        if (GameScene.sceneState == 0) {
            --this.altCounter;
            if (this.altCounter < 0) {
                return true;
            }
        } else if (this.altCounter == 0) {
            return true;
        }
        return false;
    }

    protected void setAltCounter(int value) {
        this.altCounter = value;
    }

    protected void drawOverlay(Graphics g, int x, int y) {
    }

    /**
     * Returns posY when the actor is grounded. Otherwise it probes downward from the next-step
     * position in half-cell steps and returns the first solid row's y, cell-aligned and in fixed
     * point. The cell width serves as the vertical step, the current solidTiles list decides what
     * is solid, and the loop ends only on a solid tile.
     */
    public final int findGroundY() {
        if (this.onGround) {
            return this.posY;
        } else {
            TileMap map = this.scene.getEngine();
            int step = this.scene.getEngine().cellWidth;
            int x = this.posX + this.velX >> 10;
            int y = this.posY + this.velY >> 10;

            while (true) {
                int tile = map.getCellAt(x, y);
                // y advances before the solid test, so the returned row is half a cell below the
                // probe that hit; with cellWidth 16, a hit at y 40 returns 48 << 10.
                y += step >> 1;
                if (this.isSolidTile(tile)) {
                    y = y / step * step << 10;
                    return y;
                }
            }
        }
    }

    /**
     * Type 52 glides toward the point and every other type steps toward it. Both take the point in
     * units of 16 pixels and return true on arrival.
     */
    protected boolean moveTo(int x, int y) {
        return this.type == 52 ? this.glideTo(x, y) : this.stepTowards(x, y);
    }

    /**
     * The first call stores the target, sets a velocity that covers the distance in about 20 steps
     * (integer division) and returns false; step applies the movement. Later calls snap each axis
     * to the target when the next velocity step would reach or pass it. They return true once both
     * axes match, clearing moving for the next move.
     */
    private boolean glideTo(int x, int y) {
        if (com.obvilio.game.GameCanvas.verifyChecksum12()) {
            return false;
        }

        if (!this.moving) {
            this.moving = true;
            // x << 14 is x * 16 pixels in fixed point, so x 5 becomes 81920; from posX 0, velX is
            // then 4096, four pixels per tick.
            this.targetX = x << 14;
            this.targetY = y << 14;
            this.velX = (this.targetX - this.posX) / 20;
            this.velY = (this.targetY - this.posY) / 20;
            return false;
        } else {
            if (this.mirrored) {
                if (this.posX + this.velX <= this.targetX) {
                    this.posX = this.targetX;
                    this.velX = 0;
                }
            } else if (this.posX + this.velX >= this.targetX) {
                this.posX = this.targetX;
                this.velX = 0;
            }

            if (this.velY > 0) {
                if (this.posY + this.velY >= this.targetY) {
                    this.posY = this.targetY;
                    this.velY = 0;
                }
            } else if (this.posY + this.velY <= this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }

            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.moving = false;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Horizontal-only approach at 8 pixels per tick (8192). The first call stores the target;
     * later calls set velX toward it and snap to the target when the next step would reach it,
     * returning true and clearing moving.
     */
    private boolean stepTowards(int x, int y) {
        if (com.obvilio.game.GameCanvas.verifyChecksum12()) {
            return false;
        }

        if (!this.moving) {
            this.moving = true;
            this.targetX = x << 14;
            this.targetY = y << 14;
            return false;
        } else {
            if (this.posX < this.targetX) {
                this.velX = 8192;
            } else {
                this.velX = -8192;
            }

            // The side used by the arrival test follows mirrored, not the sign of velX.
            if (this.mirrored) {
                if (this.posX + this.velX <= this.targetX) {
                    this.posX = this.targetX;
                    this.velX = 0;
                    this.moving = false;
                    return true;
                }
            } else if (this.posX + this.velX >= this.targetX) {
                this.posX = this.targetX;
                this.velX = 0;
                this.moving = false;
                return true;
            }

            return false;
        }
    }

    /**
     * Mode 1 adds the horizontal-flip bit. The frame restarts only when the resulting code differs
     * from the current one, so calling this every tick keeps a single animation running; returns
     * whether that animation has finished.
     */
    protected boolean setFrameWithFlip(int code, int mode) {
        if (mode == 1) {
            if (this.frameCode != (code | -2147483648)) {
                this.setFrame(code | -2147483648);
            }
        } else if (this.frameCode != code) {
            this.setFrame(code);
        }

        if (this.isAnimDone()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Base actors allow every direction; subclasses can override this.
     */
    protected boolean canMove(int direction) {
        return true;
    }

    protected void onSkill(int t, int d, int h) {
    }

    /**
     * Called by scripts on any sprite; the actors that scripts wake up (PlayerActor,
     * AimedShotScene) override it.
     */
    public void setPoint(int x, int y, int k) {
    }
}

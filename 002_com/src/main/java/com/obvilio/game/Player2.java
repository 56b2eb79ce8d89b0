/*
 * Drives the player sprite of a tile-based MIDP game (javax.microedition.lcdui). Each frame,
 * updateAI picks its behaviour from the static phase (0, or 1 after startRide) and the static
 * state number. It reads key codes from the stage's GameCanvas, scans stage sprites for damage,
 * exits, portals and platforms, and then moves the companion pet and bubble sprites. update()
 * applies any queued velocity and resolves walls, floor and ceiling around the superclass movement
 * step, in one of two orders chosen by resolveFloor. paintOverlay draws the ammo bars, health
 * slots, a chapter label and a sliding coin count. Most gameplay fields are static, so all
 * instances share them.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.ActorAnimation;
import com.obvilio.engine.TileMap;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends com.obvilio.game.Sprite {
    /**
     * Selects the top-level block of updateAI. It is 0 normally and 1 after startRide. startFall,
     * tryDiveLeft, tryDiveRight and startFallOff (once landed is set) put it back to 0.
     * isSolidTile also depends on it.
     */
    private static int phase = 0;
    /**
     * Current action number tested by every state switch. It is written through setState (which
     * may snap to ground), setAnimState, or directly when no side effects are wanted. Being
     * static, getAction can expose it.
     */
    protected static int state;
    public static boolean bonusFlag;
    /**
     * Number drawn after the coin icon by paintOverlay while showingCount is set. It is reset only
     * at chapter 0 or by load.
     */
    public static int coinCount;
    /**
     * Set by tryDiveLeft and cleared by clearRide. While it is set in phase 0, isSolidTile stops
     * treating tile 3 as solid, and checkLandingSlide runs even when not falling.
     */
    private static boolean jumping;
    /**
     * Set by tryDrop so that checkLandingSlide keeps probing below even when pendingVelY is not
     * positive.
     */
    protected static boolean sliding;
    /**
     * While true, onCollide returns at once and the per-frame damage scans are skipped, giving a
     * short window without new hits.
     */
    protected static boolean hurt;
    /**
     * Counts down once per updateAI while hurt is set. Because the test uses the value before
     * decrementing, a value of 10 keeps hurt through 11 calls and clears it on the 12th.
     */
    protected static int hurtTimer;
    /**
     * When set, left and right keys swap, up and down swap, and the two diagonal jumps swap, in
     * both phases. stopLeft sets it and the pet timer clears it.
     */
    private static boolean reverseControls;
    private static boolean lookingBack;
    private static boolean lookingUp;
    /**
     * Set by stopRight together with pet frame 5; clearClimbing resets it when the pet timer runs
     * out.
     */
    public static boolean climbing;
    private static boolean waiting;
    /**
     * Cleared by checkNearTrigger whenever no type-21 sprite holds the player. Jumps allow takeoff
     * when it is set even without grounded.
     */
    protected static boolean grounded2;
    /**
     * Cleared by clearRide and checkNearTrigger. Leaving it through checkNearTrigger also sets
     * landed and snaps to the ground.
     */
    protected static boolean inWater;
    protected static boolean ducking;
    protected static boolean invincible;
    protected static boolean landed;
    /**
     * Upper limit for ammo in addAmmo, and it selects which HUD slots paintOverlay fills white or
     * blinks.
     */
    public static int health = 6;
    /**
     * Number of slot outlines paintOverlay draws; each outline indexes healthBarPositions, so it
     * must stay at most 8.
     */
    public static int healthCapacity = 8;
    /**
     * Top-left pixel of each of the 8 HUD slots, 9 pixels apart on row 7. Both ammo and
     * healthCapacity index it, so neither may exceed 8.
     */
    private int[][] healthBarPositions = {
        {4, 7},
        {13, 7},
        {22, 7},
        {31, 7},
        {40, 7},
        {49, 7},
        {58, 7},
        {67, 7}
    };
    /**
     * Frame countdown for the pet's timed modes. It is 120 after stopLeft or stopRight, so an
     * effect lasts 121 updateAI calls before the check below 0 ends it.
     */
    private int timer;
    public static int keys;
    /**
     * Drawn as red HUD bars. useAmmo takes one per hit and starts the state 7 fall sequence once
     * it reaches 0. canMove and checkNearTrigger both refuse to act while it is at most 0.
     */
    public static int ammo;
    /**
     * Set by the sideways jumps. While rising in state 2, it makes updateAI keep pushing
     * horizontally at 8 pixels in the facing direction, except during frame 20.
     */
    private boolean springing;
    protected boolean enemyNear;
    /**
     * posY when the current jump began. Once posY passes below it (or the player is grounded),
     * updateAI marks dirty input clean.
     */
    private int jumpStartY;
    /**
     * Created by showBubble and then repositioned every updateAI, 20 pixels ahead of and 30 pixels
     * above the player.
     */
    private Sprite bubbleSprite;
    /**
     * Type-50 sprite spawned on every load that follows 64 pixels above the player. Its frameIndex
     * doubles as the mode of the timed pet effect handled at the end of updateAI.
     */
    Sprite pet;
    public static boolean finished;
    /**
     * Set in phase 1 when the attack hit a sprite rather than a tile. It stops state 28 from
     * collecting tiles and spawning the effect on its frame 18.
     */
    private boolean dropping;
    /**
     * True only for the checkNearTrigger call made when state 2 switches from frame 4 back to
     * frame 3.
     */
    protected boolean forcedJump;
    /**
     * Probe start for the diagonal scan in state 2, frame 20. It is 22 pixels right of and 33
     * pixels above the position, in pixels.
     */
    private int probeX;
    private int probeY;
    /**
     * Tile-aligned end point of the diagonal walk, clamped to the view edges. The sprite sweep
     * runs down to gridY.
     */
    private int gridX;
    private int gridY;
    /**
     * Ids of up to 20 candidate sprites for the diagonal sweep. Entries fill from index 0, and -1
     * marks an empty slot, so the first -1 ends the list.
     */
    private int[] nearbyIds;
    /**
     * Recomputed each phase-0 frame: true while touching any type-29 sprite. tryAttack then
     * switches the game to state 26 and starts a transition.
     */
    private boolean exitReady;
    /**
     * Velocity in whole pixels queued by setTarget. update() applies it as velX and velY shifted
     * left by 10, then clears targetPending.
     */
    private int targetX;
    private int targetY;
    private boolean targetPending;
    /**
     * Step of the state 7 sequence. Steps 0, 1, 3 and 4 advance themselves; step 2 waits until
     * bumpIdle raises it to 3.
     */
    private int sequenceStep;
    /**
     * Knock-off speeds for state 7 step 0, in fixed point: 4096 is 4 pixels sideways and 12288 is
     * 12 pixels up.
     */
    private int pushSpeed;
    private int pushJump;
    /**
     * 0 while state 12 still searches for a type-39 sprite. It is nonzero once linkedId holds that
     * sprite's index, which states 12 to 15 cast to Grappler.
     */
    private int subState;
    private int linkedId;
    /**
     * True while the cell 5 pixels above the position is tile 5. lastRow then holds that tile row
     * relative to the camera top.
     */
    public static boolean shaking;
    public static int lastRow;
    private int shotCount;
    private boolean ladderUsed;
    /**
     * Counts phase-independent frames spent under stage.blackout. On the 41st frame it resets,
     * costs one ammo and shows a message.
     */
    private int idleFrames;
    /**
     * Index of the type-21 Grappler whose resolveCollision accepted the player in
     * checkNearTrigger, or 0 when none did.
     */
    protected int triggerId;
    private String message;
    /**
     * Blink stage for the HUD warning: 0 blinks for 15 paints, then 1 clears messageShowing and
     * returns to 0.
     */
    private int messageState;
    public boolean messageShowing;
    private int blinkCounter;
    /**
     * Coin-count banner animation: fadingIn raises fadeOffset by 4 per paint up to 30, holding
     * waits fadeWait paints, and fadingOut lowers it back to 0.
     */
    private int fadeWait;
    private int fadeOffset;
    private boolean fadingIn;
    private boolean holding;
    private boolean fadingOut;
    private boolean showingCount;
    /**
     * Pet frame saved before the pet plays frame 2 after ammo is refilled from the inventory. When
     * frame 2 ends the pet returns to it, or to frame 3 if it was 3.
     */
    public static int savedState;

    public Player2(int place, ActorAnimation map) {
        super(place, map);
        messageState = 0;
        messageShowing = false;
        blinkCounter = 0;
        nearbyIds = new int[20];
        // pushSpeed and pushJump in fixed point with 10 fraction bits: 4 and 12 pixels.
        pushSpeed = 4096;
        pushJump = 12288;
    }

    public final boolean loadFromBytes(byte[] is) {
        super.loadFromBytes(is);
        // Run-wide statics are reset only when chapter 0 loads; later chapters keep health, ammo,
        // coins and flags.
        if(stage.game.chapter == 0) {
            health = 5;
            ammo = 5;
            coinCount = 0;
            bonusFlag = false;
            messageShowing = false;
            finished = false;
        }
        // changeState(0) starts the 100-tick countdown and shows frame 0. setState(0) then zeroes
        // pending velocity and may nudge the player off an empty cell.
        changeState(0, getFacingOffset());
        setState(0);
        phase = 0;
        // A new pet is spawned on each load, so the reference never points at a sprite from a
        // previous scene.
        pet = stage.spawnSprite(50, -1);
        pet.looping = true;
        pet.setFrame(3);
        exitReady = false;
        reverseControls = false;
        lookingBack = false;
        lookingUp = false;
        climbing = false;
        hurt = false;
        messageShowing = false;
        showingCount = false;
        fadingIn = false;
        fadeOffset = 0;
        return true;
    }

    /**
     * Runs once per frame for the player. It handles the phase-specific state machine and input,
     * then the hurt timer, bubble and pet followers, and the blackout idle penalty.
     */
    public final void updateAI() {
        if(stage.displaying)
            return;
        // Positions and speeds are fixed point with 10 fraction bits, so >> 10 gives pixels and
        // 8192 is 8 pixels.
        int x = posX >> 10;
        int y = posY >> 10;
        // Once the top of the collision box is below the map's pixel height, the player has fallen
        // out of the level and the game opens its main menu.
        if(y + boxTop > stage.getTileMap().getPixelHeight())
            stage.game.openMainMenu();
        // Rounds the pixel position down to a multiple of 16 to address a cell, for example 37
        // becomes 32. A tile of type 6 there also ends the run.
        int tileX = x / 16 << 4;
        int tileY = y / 16 << 4;
        switch(stage.getTileMap().getCell(tileX, tileY)) {
        case 6:
            stage.game.openMainMenu();
            break;
        }
        switch(stage.getMode()) {
        case 4:
        case 5:
            break;
        default:
            break;
        }
        switch(phase) {
        case 0: {
            stateSwitch:
            switch(state) {
            // Idle state 0: each time isDead() reports true, the idle animation swaps between
            // frame 0 (100-tick countdown) and frame 11 (14-tick countdown). Any other frame goes
            // to 11.
            case 0:
                if(isDead()) {
                    switch(frameIndex) {
                    case 0:
                        changeState(11, getFacingOffset());
                        break;

                    case 11:
                        changeState(0, getFacingOffset());
                        break;

                    default:
                        changeState(11, getFacingOffset());
                        break;
                    }
                }
                break;

            // State 2 is airborne or hanging. While a sideways jump is rising, the horizontal push
            // is renewed every frame, and frame 20 gets no push.
            case 2: {
                if(springing && velY < 0)
                    if(frameIndex == 20) {
                        if(mirrored)
                            pendingVelX = 0;
                        else
                            pendingVelX = 0;
                    } else if(mirrored)
                        pendingVelX = 0xffffe000;
                    else
                        pendingVelX = 8192;
                // Decides whether frames 3 and 4 may swap. When rising, frame 3 needs the feet
                // more than 16 pixels above landedRow or grounded, and frame 4 needs grounded2.
                // When falling, both always may.
                boolean flag = false;
                if(velY < 0) {
                    switch(frameIndex) {
                    case 3:
                        if((posY >> 10) + boxBottom < landedRow - 16)
                            flag = true;
                        else if(grounded)
                            flag = true;
                        break;

                    case 4:
                        if(grounded2)
                            flag = true;
                        break;
                    }
                } else {
                    switch(frameIndex) {
                    case 3:
                        flag = true;
                        break;

                    case 4:
                        flag = true;
                        break;
                    }
                }
                if(flag) {
                    switch(frameIndex) {
                    case 3:
                        // Rising frame 3 without a lift turns into frame 4 and lifts the body by
                        // the floor offset. If grounded, the jump ends in idle.
                        if(velY < 0 && !grounded2) {
                            changeState(4, getFacingOffset());
                            posY -= findFloorOffset();
                            clearRide();
                        } else if(grounded) {
                            changeState(0, getFacingOffset());
                            setState(0);
                            springing = false;
                        }
                        break;

                    case 4:
                        // Falling frame 4 drops by the floor offset back into frame 3 and checks
                        // for a grab point with forcedJump set.
                        if(velY > 0) {
                            posY += findFloorOffset();
                            changeState(3, getFacingOffset());
                            forcedJump = true;
                            checkNearTrigger();
                            forcedJump = false;
                        } else if(grounded) {
                            changeState(0, getFacingOffset());
                            setState(0);
                            springing = false;
                        }
                        break;
                    }
                }
                // Frame 20 is the hanging frame. Once its animation ends and the player is not
                // rising, gravity becomes 10 pixels and the fall speed 5 pixels.
                if(frameIndex == 20) {
                    if(frameEnded && velY > 0) {
                        accelY = 10240;
                        pendingVelY = 5120;
                    }
                    if(frameEnded && velY == 0) {
                        accelY = 10240;
                        pendingVelY = 5120;
                    }
                    // The diagonal target sweep below runs only on frame ticks 1 and 3. On other
                    // ticks the break leaves the state switch.
                    if(frameTick != 1 && frameTick != 3)
                        break;
                    // walk diagonally down and forward until a solid tile or the screen edge
                    TileMap map = stage.getTileMap();
                    int tileW = stage.getTileMap().tileWidth;
                    int tileH = stage.getTileMap().tileHeight;
                    // The walk stops at the view's left edge, 176 pixels to its right, or 208
                    // pixels below the camera top. Those limits replace the grid point that hit
                    // them.
                    int minX = stage.getInput().cameraX >> 10;
                    int maxX = (stage.getInput().cameraX >> 10) + 176;
                    int maxY = (stage.getInput().cameraY >> 10) + 176 + 32;
                    probeX = (posX >> 10) + 22;
                    probeY = (posY >> 10) - 33;
                    // Aligns the probe to tile corners, for example probeX 122 with 16-pixel tiles
                    // gives gridX 112. Each loop pass moves one tile sideways and one down.
                    gridX = probeX / tileW * tileW;
                    gridY = probeY / tileH * tileH;
                    do {
                        if(isSolidTile(map.getCell(gridX, gridY)))
                            break;
                        if(mirrored) {
                            gridX -= tileW;
                            if(gridX <= minX) {
                                gridX = minX;
                                break;
                            }
                        } else {
                            gridX += tileW;
                            if(gridX >= maxX) {
                                gridX = maxX;
                                break;
                            }
                        }
                        gridY += tileH;
                        if(gridY >= maxY) {
                            gridY = maxY;
                            break;
                        }
                    } while(true);
                    int scanX = probeX;
                    int scanY = probeY;
                    for(int n = 0; n < nearbyIds.length; n++)
                        nearbyIds[n] = -1;

                    // Ids run from 1 to spawnCount + 19, skipping id 0. Only solid or mode-0 enemy
                    // sprites that lie ahead in the facing direction and below the probe are kept.
                    // Any past the 20th are dropped.
                    int count = stage.spawnCount + 20;
                    for(int id = 1; id < count; id++) {
                        Sprite other = stage.getSprite(id);
                        if(other == null || !isSolidType(other.type) && !isEnemyType(other, 0))
                            continue;
                        int otherX = other.posX >> 10;
                        int otherY = other.posY >> 10;
                        if(mirrored && otherX >= probeX)
                            continue;
                        if(!mirrored && otherX <= probeX)
                            continue;
                        if(otherY <= probeY)
                            continue;
                        for(int n = 0; n < nearbyIds.length; n++) {
                            if(nearbyIds[n] >= 0)
                                continue;
                            nearbyIds[n] = id;
                            break;
                        }
                    }

                    // With no candidates this break exits the state switch, because the enclosing
                    // loops have already finished.
                    if(nearbyIds[0] < 0)
                        break;
                    // Moves a 5 by 5 pixel box from the probe at 45 degrees, 5 pixels down and 5
                    // ahead per step, down to gridY. The first listed sprite that overlaps it gets
                    // pendingUpdate, and the whole state switch ends, so at most one sprite is
                    // flagged per tick.
                    for(; scanY <= gridY; scanY += 5) {
                        int left;
                        int right;
                        if(mirrored) {
                            left = scanX - 5;
                            right = scanX;
                        } else {
                            left = scanX;
                            right = scanX + 5;
                        }
                        int top = scanY;
                        int bottom = scanY + 5;
                        for(int n = 0; n < nearbyIds.length && nearbyIds[n] >= 0; n++) {
                            if(stage.getSprite(nearbyIds[n]).overlapsRect(left, top, right, bottom)) {
                                stage.getSprite(nearbyIds[n]).pendingUpdate = true;
                                break stateSwitch;
                            }
                        }
                        if(mirrored)
                            scanX -= 5;
                        else
                            scanX += 5;
                    }
                }
                break;
            }

            // State 3 is the plain attack. It returns to idle when its animation ends, and
            // tryCrouch may flag a target on ticks 1 and 3.
            case 3:
                if(frameEnded) {
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                tryCrouch();
                break;

            // State 4 follows tryDrop. In water or on a lift it becomes airborne frame 4, with
            // ducking set on a lift. Otherwise it moves 48 pixels down (49152). Without either it
            // starts the tile-breaking state 5.
            case 4:
                if(inWater || grounded2) {
                    setState(2);
                    changeState(4, getFacingOffset());
                    clearRide();
                    if(grounded2) {
                        ducking = true;
                    } else {
                        ducking = false;
                        posY += 49152;
                    }
                } else {
                    setState(5);
                    changeState(7, getFacingOffset());
                }
                break;

            case 5:
                // On frame tick 2, every tile in the row 2 pixels below the feet is broken, across
                // the 16 pixels centred on the next horizontal position.
                if(frameTick == 2) {
                    TileMap map = stage.getTileMap();
                    int tileW = stage.getTileMap().tileWidth;
                    int tileH = stage.getTileMap().tileHeight;
                    int left = ((posX + velX >> 10) - 8) / tileW * tileW;
                    int right = ((posX + velX >> 10) + 8) / tileW * tileW;
                    int row = ((posY >> 10) + boxBottom + 2) / tileH * tileH;
                    for(int col = left; col <= right; col += tileW)
                        map.breakTile(col, row);

                    spawnEffect(0);
                }
                if(frameEnded) {
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                break;

            // State 6 is the hit recoil from onCollide. After isDead() it becomes state 10, hurt
            // for 10 more ticks. If the inventory panel is visible, the later setState(19)
            // replaces state 10.
            case 6:
                if(isDead()) {
                    pendingVelX = 0;
                    changeState(0, getFacingOffset());
                    setState(10);
                    startCountdown(10);
                    hurtTimer = 10;
                    hurt = true;
                    if(stage.background.visible)
                        setState(19);
                }
                break;

            // State 7 is started by startFall when ammo runs out. Step 0 throws the player away
            // from the facing direction and upward. Step 1 shows frame 9 after isDead(). Steps 3
            // to 5 then pause, stop and finally open the main menu.
            case 7:
                switch(sequenceStep) {
                case 0:
                    if(mirrored)
                        pendingVelX = pushSpeed;
                    else
                        pendingVelX = -pushSpeed;
                    pendingVelY = -pushJump;
                    // ORing mirrorBits keeps the current facing bit while changing the frame
                    // number; the same pattern recurs below.
                    setFrame(2 | mirrorBits);
                    sequenceStep++;
                    startCountdown(3);
                    break;

                case 1:
                    if(isDead()) {
                        setFrame(9 | mirrorBits);
                        sequenceStep++;
                    }
                    break;

                case 2:
                default:
                    break;

                case 3:
                    startCountdown(5);
                    sequenceStep++;
                    break;

                case 4:
                    pendingVelX = 0;
                    pendingVelY = 0;
                    startCountdown(2);
                    sequenceStep++;
                    break;

                case 5:
                    if(isDead())
                        stage.game.openMainMenu();
                    break;
                }
                break;

            // State 8 is a hitting attack. On ticks 1 and 3 of frame 6, every active solid or
            // enemy sprite hit in collision mode 1 gets pendingRender. Type 19 is flagged only on
            // tick 1.
            case 8:
                switch(frameIndex) {
                case 6:
                    if(frameTick == 1 || frameTick == 3) {
                        int count = stage.getActiveCount();
                        int[] ids = stage.getActiveIds();
                        for(int n = 0; n < count; n++) {
                            Sprite other = stage.getSprite(ids[n]);
                            if((!isSolidType(other.type) && !isEnemyType(other, 0)) || !collidesWith(other, 1))
                                continue;
                            if(other.type != 19)
                                other.pendingRender = true;
                            else if(frameTick == 1)
                                other.pendingRender = true;
                        }

                    }
                    break;

                case 19:
                    // On tick 3 of frame 19, tiles under the alternate box are hit, effect 1
                    // spawns, and an airborne player without a lift is pushed 16 pixels in the
                    // facing direction.
                    if(frameTick == 3) {
                        collectItems();
                        spawnEffect(1);
                        if(!grounded2)
                            if(mirrored)
                                pendingVelX = 0xffffc000;
                            else
                                pendingVelX = 16384;
                    }
                    break;
                }
                if(frameEnded) {
                    checkNearTrigger();
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                break;

            case 9:
                if(frameEnded) {
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                break;

            // State 10 ends a hurt pause. Frame 0 returns to idle, while frame 13 (set by state
            // 38) goes back to the hanging state 15.
            case 10:
                if(isDead())
                    switch(frameIndex) {
                    case 0:
                        changeState(0, getFacingOffset());
                        setState(0);
                        break;

                    case 13:
                        setFrame(13 | mirrorBits);
                        setState(15);
                        break;
                    }
                break;

            // State 12 first looks for an active type-39 sprite and ends the frame once it stores
            // its index. Afterwards key code 16 anchors that Grappler 25 pixels ahead of and 23
            // pixels above the player and moves to state 13.
            case 12:
                if(subState == 0) {
                    int count = stage.getActiveCount();
                    int[] ids = stage.getActiveIds();
                    for(int n = 0; n < count; n++) {
                        Sprite sprite = stage.getSprite(ids[n]);
                        if(sprite.type == 39) {
                            linkedId = sprite.index;
                            subState++;
                            break stateSwitch;
                        }
                    }
                }
                if(subState != 0) {
                    GameCanvas input = stage.getInput();
                    switch(input.getKeyCode()) {
                    case 16:
                        Grappler grappler = (Grappler)stage.getSprite(linkedId);
                        if(mirrored)
                            grappler.setAnchorX(posX - 25600);
                        else
                            grappler.setAnchorX(posX + 25600);
                        grappler.setAnchorY(posY - 23552);
                        state = 13;
                        setFrame(8 | mirrorBits);
                        frameTick++;
                        input.clearKey();
                        break;
                    }
                }
                break;

            // State 13 aims the Grappler every frame until the throw animation ends, then waits in
            // state 14.
            case 13: {
                Grappler grappler = (Grappler)stage.getSprite(linkedId);
                grappler.aimAt();
                if(frameEnded) {
                    state = 14;
                    setFrame(22 | mirrorBits);
                }
                break;
            }

            case 14: {
                Grappler grappler = (Grappler)stage.getSprite(linkedId);
                // The Grappler reports lastTile 3 when state 14 may become the hanging state 15.
                if(grappler.lastTile == 3) {
                    state = 15;
                    setFrame(13 | mirrorBits);
                }
                break;
            }

            // State 15 hangs from the Grappler. Input is read only outside modes 4 and 5 and while
            // ammo remains. Codes 1 and 2 swing, 16 attacks from the hang, and 256 and 1024 let go
            // with a sideways jump.
            case 15:
                switch(stage.getMode()) {
                default:
                    if(ammo > 0) {
                        Grappler grappler = (Grappler)stage.getSprite(linkedId);
                        GameCanvas input = stage.getInput();
                        switch(input.getKeyCode()) {
                        case 1:
                            grappler.addSwing(6, 1);
                            break;

                        case 2:
                            grappler.addSwing(6, 2);
                            break;

                        case 16:
                            // An Ambusher under hitTest switches to a hitting attack (state 8).
                            // Any other overlapping solid or enemy sprite gives state 36, and no
                            // target gives state 35. Both 35 and 36 return to 15 when their
                            // animation ends.
                            searchTargets: {
                                int count = stage.spawnCount + 20;
                                for(int id = 1; id < count; id++) {
                                    Sprite other = stage.getSprite(id);
                                    if(other == null || !isSolidType(other.type) && !isEnemyType(other, 0))
                                        continue;
                                    if(other.type == 16 && ((Ambusher)other).hitTest((posX >> 10) + boxLeft, (posY >> 10) + boxTop, (posX >> 10) + boxRight, (posY >> 10) + boxBottom)) {
                                        changeState(18, getFacingOffset());
                                        setState(8);
                                        break searchTargets;
                                    }
                                    if(other.overlapsRect((posX >> 10) + boxLeft, (posY >> 10) + boxTop, (posX >> 10) + boxRight, (posY >> 10) + boxBottom)) {
                                        state = 36;
                                        setFrame(18 | mirrorBits);
                                        break searchTargets;
                                    }
                                }
                                state = 35;
                                setFrame(17 | mirrorBits);
                            }
                            input.resetInput();
                            break stateSwitch;

                        case 256:
                            // Letting go kills the linked Grappler and starts a left jump with a
                            // queued velocity of -20 and -32 pixels and fallAccel 0. jumpStartY is
                            // recorded for the input-clean check.
                            stage.getSprite(linkedId).die();
                            setState(2);
                            changeState(3, 0x80000000);
                            pendingVelX = -10240;
                            pendingVelY = -6144;
                            setTarget(-20, -32);
                            fallAccel = 0;
                            springing = true;
                            jumpStartY = posY;
                            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
                            break;

                        case 1024:
                            stage.getSprite(linkedId).die();
                            setState(2);
                            changeState(3, 0);
                            pendingVelX = 10240;
                            pendingVelY = -6144;
                            setTarget(20, -32);
                            fallAccel = 0;
                            springing = true;
                            jumpStartY = posY;
                            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
                            break;
                        }
                        input.resetInput();
                    }
                    break;

                case 4:
                case 5:
                    break;
                }
                break;

            // State 19 keeps the inventory panel open. Keys are read only while its slide offset
            // is 0. Code 16 uses the selected item, and the player returns to idle unless state is
            // then 9, 12 or 20. Code 8192 closes the panel.
            case 19:
                if(stage.background.getSlideOffset() == 0) {
                    GameCanvas input = stage.getInput();
                    switch(input.getKeyCode()) {
                    case 1:
                        stage.getBackground().handleKey("left", null);
                        break;

                    case 2:
                        stage.getBackground().handleKey(null, "right");
                        break;

                    case 16:
                        stage.getBackground().useItem();
                        if(state != 9 && state != 12 && state != 20) {
                            changeState(0, getFacingOffset());
                            setState(0);
                        }
                        stage.background.stopSlide();
                        input.resetInput();
                        stage.background.visible = false;
                        break;

                    case 8192:
                        changeState(0, getFacingOffset());
                        setState(0);
                        stage.background.stopSlide();
                        input.resetInput();
                        stage.background.visible = false;
                        break;
                    }
                }
                break;

            case 20:
                if(frameEnded) {
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                break;

            case 21:
                if(frameEnded) {
                    changeState(0, getFacingOffset());
                    setState(0);
                }
                break;

            // A shot from the hang returns to state 15 with frame 13 when it ends, and tryCrouch
            // can flag a target meanwhile.
            case 35:
                if(frameEnded) {
                    state = 15;
                    setFrame(13 | mirrorBits);
                }
                tryCrouch();
                break;

            case 36:
                if(frameEnded) {
                    state = 15;
                    setFrame(13 | mirrorBits);
                }
                break;

            // State 38 is a hit taken while hanging. After isDead() it becomes state 10 with frame
            // 13, so state 10 later resumes hanging.
            case 38:
                if(isDead()) {
                    setFrame(13 | mirrorBits);
                    setState(10);
                    startCountdown(10);
                    hurtTimer = 10;
                    hurt = true;
                }
                break;
            }
            // Type-55 sprites are tested against the hit box of frame 23, mirrored by swapping and
            // negating its left and right edges. Overlapping sets blocked, which makes tryAttack
            // play frame 23. On tick 2 of frame 23 the sprite is set to frame 1 and the block
            // lifts.
            int[] found = new int[1];
            found[0] = 0;
            blocked = false;
            Sprite[] nearSprites = stage.collectActiveActors(found);
            for(int n = 0; n < found[0]; n++) {
                if(nearSprites[n] == null)
                    continue;
                Sprite other = nearSprites[n];
                switch(other.type) {
                case 55:
                    Sprite grappler = (Grappler)other;
                    int top;
                    int bottom;
                    int left;
                    int right;
                    if(mirrored) {
                        top = (posY >> 10) + spriteData.hitTop[23];
                        bottom = (posY >> 10) + spriteData.hitBottom[23];
                        left = (posX >> 10) - spriteData.hitRight[23];
                        right = (posX >> 10) - spriteData.hitLeft[23];
                    } else {
                        top = (posY >> 10) + spriteData.hitTop[23];
                        bottom = (posY >> 10) + spriteData.hitBottom[23];
                        left = (posX >> 10) + spriteData.hitLeft[23];
                        right = (posX >> 10) + spriteData.hitRight[23];
                    }
                    if(grappler.overlapsRect(left, top, right, bottom)) {
                        if(frameIndex == 23) {
                            if(frameTick == 2) {
                                grappler.lastTile = 1;
                                grappler.setFrame(1);
                                blocked = false;
                            }
                        } else {
                            blocked = true;
                        }
                    }
                    break;
                }
            }

            // exitReady is rebuilt from scratch each frame. Every touched type-29 sprite is also
            // switched to frame 1.
            exitReady = false;
            int count = stage.spawnCount + 20;
            for(int id = 1; id < count; id++) {
                if(stage.getSprite(id) != null && stage.getSprite(id).type == 29 && collidesWith(stage.getSprite(id), 0)) {
                    if(stage.getSprite(id).frameIndex != 1)
                        stage.getSprite(id).setFrame(1);
                    if(!exitReady)
                        exitReady = true;
                }
            }

            // Contact damage: unless hurt or in state 7, each solid or mode-1 enemy sprite
            // touching in either direction calls onCollide. Type 35 hurts only in frames 5 to 8.
            if(!hurt && state != 7) {
                int total = stage.spawnCount + 20;
                for(int id = 1; id < total; id++) {
                    Sprite other;
                    if((other = stage.getSprite(id)) == null || !isSolidType(other.type) && !isEnemyType(other, 1))
                        continue;
                    if(collidesWith(other, 0) || other.collidesWith(this, 1))
                        switch(other.type) {
                        case 35:
                            if(other.frameIndex == 5 || other.frameIndex == 6 || other.frameIndex == 7 || other.frameIndex == 8)
                                onCollide(other);
                            break;

                        default:
                            onCollide(other);
                            break;
                        }
                }

            }
            // enemyNear is true when some type-22 Platform whose frameFlags is neither 6 nor 9
            // touches sprite 0 and lies within 10 pixels horizontally. tryAttack then plays frame
            // 10 instead of attacking.
            int platformCount = stage.spawnCount + 20;
            int platformId = 1;
            do {
                if(platformId >= platformCount) {
                    enemyNear = false;
                    break;
                }
                if(stage.getSprite(platformId) != null && stage.getSprite(platformId).type == 22 && stage.getSprite(platformId).frameFlags != 9) {
                    Platform platform = (Platform)stage.getSprite(platformId);
                    if(stage.getSprite(platformId).frameFlags != 6 && stage.getSprite(platformId).frameFlags != 9 && platform.collidesWith(stage.getSprite(0), 0) && Math.abs(platform.posX - posX) < 10240) {
                        enemyNear = true;
                        break;
                    }
                }
                platformId++;
            } while(true);
            // Dirty input is cleared once the player is below the jump's start height or standing.
            if((posY > jumpStartY || grounded) && stage.getInput().isDirty())
                stage.getInput().markClean();
            if(canMove()) {
                // During a stage transition, horizontal motion stops and the frame resets to 0,
                // keeping only the facing bit.
                if(stage.transitioning) {
                    if(pendingVelX != 0) {
                        pendingVelX = 0;
                        if(frameIndex != 0)
                            setFrame(frameFlags & 0x80000000);
                    }
                } else if(state != 19) {
                    GameCanvas input = stage.getInput();
                    int key = input.getKeyCode();
                    // Under blackout, code 8192 (which opens the inventory) is the only key
                    // handled.
                    if(stage.blackout) {
                        switch(key) {
                        case 8192:
                            setState(19);
                            stage.background.visible = true;
                            stage.background.startSlide();
                            stage.background.resetScrollDelay(20);
                            input.resetInput();
                            break;
                        }
                    } else {
                        keySwitch:
                        switch(key) {
                        // Code 16 always tries an attack. While hanging in frame 20, falling and
                        // within 16 pixels of landedRow, it also drops out of the hang into frame
                        // 3 at full fall speed.
                        case 16:
                            tryAttack();
                            input.clearKey();
                            if(state == 2 && frameIndex == 20 && velY > 0 && posY >= landedRow - 16 << 10) {
                                accelY = 10240;
                                pendingVelY = maxVelY;
                                int offset = findCeilingOffset();
                                // & binds tighter than |, so this is frame 3 plus only the facing
                                // bit of mirrorBits.
                                setFrame(3 | 0x80000000 & mirrorBits);
                                posY += offset;
                            }
                            break;

                        default:
                            // Any other key, or none, also releases a hang in frame 20 when
                            // falling, or ends state 2 when grounded.
                            if(state == 2 && (frameIndex == 20 && velY > 0 || grounded)) {
                                accelY = 10240;
                                pendingVelY = maxVelY;
                                int offset = findCeilingOffset();
                                setFrame(3 | 0x80000000 & mirrorBits);
                                posY += offset;
                            }
                            // Movement keys are honoured only in game state 5 and outside state 2.
                            if(stage.game.state == 5) {
                                if(state == 2 && frameIndex == 20 && velY > 0 && posY >= landedRow - 16 << 10) {
                                    accelY = 10240;
                                    pendingVelY = maxVelY;
                                    int offset = findCeilingOffset();
                                    setFrame(3 | 0x80000000 & mirrorBits);
                                    posY += offset;
                                }
                                if(state != 2) {
                                    switch(key) {
                                    case 1:
                                        if(reverseControls)
                                            tryMoveRight();
                                        else
                                            tryMoveLeft();
                                        break keySwitch;

                                    case 2:
                                        if(reverseControls)
                                            tryMoveLeft();
                                        else
                                            tryMoveRight();
                                        break keySwitch;

                                    case 4:
                                        if(reverseControls)
                                            tryDrop();
                                        else
                                            tryJump();
                                        input.resetInput();
                                        break keySwitch;

                                    case 8:
                                        if(reverseControls)
                                            tryJump();
                                        else
                                            tryDrop();
                                        input.resetInput();
                                        break keySwitch;

                                    case 16:
                                        tryAttack();
                                        input.clearKey();
                                        break keySwitch;

                                    // Code 128 refills ammo from the first inventory slot whose
                                    // column 0 is 0. Without such a slot, or if ammo is already at
                                    // health, a message is shown instead.
                                    case 128: {
                                        Inventory inventory = stage.background;
                                        int slot = -1;
                                        for(int n = 0; n < inventory.slots.length; n++) {
                                            if(inventory.slots[n][0] != 0)
                                                continue;
                                            slot = n;
                                            break;
                                        }

                                        switch(slot) {
                                        default:
                                            if(addAmmo()) {
                                                savedState = pet.frameIndex;
                                                pet.setFrame(2);
                                                stage.background.removeItem(slot);
                                                if(stage.background.slots[slot][0] == 0) {
                                                    int amount = stage.background.slots[slot][1];
                                                    // Keeps consuming from the same slot while its
                                                    // column 0 is still 0, its column 1 amount is
                                                    // positive and addAmmo succeeds, so ammo stops at
                                                    // health.
                                                    while(amount > 0 && addAmmo()) {
                                                        stage.background.removeItem(slot);
                                                        if(stage.background.slots[slot][0] != 0)
                                                            break;
                                                        amount = stage.background.slots[slot][1];
                                                    }
                                                }
                                            } else {
                                                stage.showMessage("780");
                                            }
                                            break;

                                        case -1:
                                            stage.showMessage("781");
                                            break;
                                        }
                                        input.resetInput();
                                        // This plain break leaves only the key switch, so the
                                        // state check below still runs after code 128.
                                        break;
                                    }

                                    case 256:
                                        shotCount = 0;
                                        if(reverseControls)
                                            tryJumpRight();
                                        else
                                            tryJumpLeft();
                                        input.resetInput();
                                        break keySwitch;

                                    case 1024:
                                        if(reverseControls)
                                            tryJumpLeft();
                                        else
                                            tryJumpRight();
                                        input.resetInput();
                                        break keySwitch;

                                    // The inventory opens only when standing in idle frame 0; the
                                    // key is consumed either way.
                                    case 8192:
                                        if(grounded && frameIndex == 0) {
                                            resetToIdle();
                                            setState(19);
                                            stage.background.visible = true;
                                            stage.background.startSlide();
                                            stage.background.resetScrollDelay(20);
                                        }
                                        input.resetInput();
                                        break keySwitch;

                                    case 32768:
                                        input.resetInput();
                                        break keySwitch;
                                    }
                                    // Reached for code 128 and for codes with no case here,
                                    // including no key. A walking state 1 therefore stops as soon
                                    // as no direction key is held.
                                    switch(state) {
                                    case 1:
                                        setState(0);
                                        changeState(0, getFacingOffset());
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            TileMap map = stage.getTileMap();
            int tileH = stage.getTileMap().tileHeight;
            // Checks the tile 5 pixels above the position, aligned down to a tile row. A tile 5
            // there sets shaking, and lastRow stores that row relative to the camera top.
            int row = ((posY >> 10) - 5) / tileH * tileH;
            if(map.getCell(posX >> 10, row) == 5) {
                int screenRow = row - (stage.getInput().cameraY >> 10);
                if(lastRow != screenRow)
                    lastRow = screenRow;
                if(!shaking)
                    shaking = true;
            } else if(shaking) {
                shaking = false;
            }
            break;
        }

        // Phase 1 is entered through startRide with state 25 and frame 12. States 27 and 28 are
        // its attacks, 29 and 30 its hurt sequence, and 26 its sideways move.
        case 1: {
            switch(state) {
            case 27:
                if(frameEnded) {
                    setAnimState(25);
                    setStateAndFlags(12, getFacingOffset());
                    tryCrouch();
                }
                break;

            case 28:
                // In state 28, tiles are hit and effect 1 spawns on tick 2 of frame 18, but only
                // when the attack did not already hit a sprite.
                if(!dropping && frameIndex == 18 && frameTick == 2) {
                    collectItems();
                    spawnEffect(1);
                }
                if(frameTick == 1 || frameTick == 3) {
                    int count = stage.getActiveCount();
                    int[] ids = stage.getActiveIds();
                    for(int n = 0; n < count; n++) {
                        Sprite other = stage.getSprite(ids[n]);
                        if((isSolidType(other.type) || isEnemyType(other, 0)) && collidesWith(other, 1))
                            if(other.type != 19)
                                other.pendingRender = true;
                            else if(frameTick == 1)
                                other.pendingRender = true;
                    }

                }
                if(frameEnded) {
                    setAnimState(25);
                    setStateAndFlags(12, getFacingOffset());
                }
                break;

            // State 29 is the phase-1 hit from onCollide. After isDead() it stops, shows frame 12,
            // and waits in state 30 with 10 hurt ticks.
            case 29:
                if(isDead()) {
                    pendingVelX = 0;
                    setStateAndFlags(12, getFacingOffset());
                    setAnimState(30);
                    startCountdown(10);
                    hurtTimer = 10;
                    hurt = true;
                }
                break;

            case 30:
                if(isDead()) {
                    setAnimState(25);
                    setStateAndFlags(12, getFacingOffset());
                }
                break;

            default:
                break;
            }
            // Phase-1 contact damage uses the collision box with its top moved down 1 pixel.
            if(!hurt) {
                int count = stage.spawnCount + 20;
                int left = (posX >> 10) + boxLeft;
                int right = (posX >> 10) + boxRight;
                int top = (posY >> 10) + boxTop + 1;
                int bottom = (posY >> 10) + boxBottom;
                for(int id = 1; id < count; id++) {
                    Sprite other;
                    if((other = stage.getSprite(id)) == null || !isSolidType(other.type) && !isEnemyType(other, 1))
                        continue;
                    if(other.overlapsRect(left, top, right, bottom) || other.collidesWith(this, 1))
                        switch(other.type) {
                        case 35:
                            if(other.frameIndex == 5 || other.frameIndex == 6 || other.frameIndex == 7 || other.frameIndex == 8)
                                onCollide(other);
                            break;

                        default:
                            onCollide(other);
                            break;
                        }
                }

            }
            if(canMove()) {
                GameCanvas input = stage.getInput();
                switch(input.getKeyCode()) {
                default:
                    switch(state) {
                    // With no handled key, a sideways move (state 26) stops back in state 25.
                    case 26:
                        setAnimState(25);
                        setStateAndFlags(12, getFacingOffset());
                        break;
                    }
                    if(stage.getInput().isDirty())
                        stage.getInput().markClean();
                    break;

                case 1:
                    if(reverseControls)
                        tryRightClimb();
                    else
                        tryLeftClimb();
                    break;

                case 2:
                    if(reverseControls)
                        tryLeftClimb();
                    else
                        tryRightClimb();
                    break;

                case 4:
                    if(reverseControls)
                        tryDiveRight();
                    else
                        tryDiveLeft();
                    input.resetInput();
                    break;

                case 8:
                    if(reverseControls)
                        tryDiveLeft();
                    else
                        tryDiveRight();
                    input.resetInput();
                    break;

                case 16:
                    // The phase-1 attack works only in frame 12. It uses frame 18's hit box. A
                    // tile 4 in the box triggers state 28 only from state 25 with a countdown
                    // below 100. An overlapping sprite triggers state 28 with dropping set.
                    // Otherwise frame 17 and state 27 play.
                    if(isOnLadder()) {
                        dropping = false;
                        int top = spriteData.hitTop[18] + (posY >> 10);
                        int bottom = spriteData.hitBottom[18] + (posY >> 10);
                        int left;
                        int right;
                        if(mirrored) {
                            left = -spriteData.hitRight[18] + (posX >> 10);
                            right = -spriteData.hitLeft[18] + (posX >> 10);
                        } else {
                            left = spriteData.hitLeft[18] + (posX >> 10);
                            right = spriteData.hitRight[18] + (posX >> 10);
                        }
                        TileMap map = stage.getTileMap();
                        int tileW = stage.getTileMap().tileWidth;
                        int tileH = stage.getTileMap().tileHeight;
                        search: {
                            for(int row = top; row <= bottom; row += tileH) {
                                if(mirrored) {
                                    for(int col = right; col >= left; col -= tileW)
                                        if(map.getCell(col, row) == 4) {
                                            if(state == 25 && getCountdown() < 100) {
                                                changeState(18, getFacingOffset());
                                                setState(28);
                                            }
                                            break search;
                                        }

                                } else {
                                    for(int col = left; col <= right; col += tileW)
                                        if(map.getCell(col, row) == 4) {
                                            if(state == 25 && getCountdown() < 100) {
                                                changeState(18, getFacingOffset());
                                                setState(28);
                                            }
                                            break search;
                                        }

                                }
                            }
                            int count = stage.spawnCount + 20;
                            for(int id = 1; id < count; id++) {
                                Sprite other;
                                if((other = stage.getSprite(id)) == null || !isSolidType(other.type) && !isEnemyType(other, 0))
                                    continue;
                                if(other.type == 16 && ((Ambusher)other).hitTest(left, top, right, bottom)) {
                                    changeState(18, getFacingOffset());
                                    setState(28);
                                    dropping = true;
                                    break search;
                                }
                                if(other.overlapsRect(left, top, right, bottom)) {
                                    changeState(18, getFacingOffset());
                                    setState(28);
                                    dropping = true;
                                    break search;
                                }
                            }

                            changeState(17, getFacingOffset());
                            setState(27);
                        }
                    }
                    input.resetInput();
                    break;
                }
            }
            break;
        }
        }
        // Post-decrement: with hurtTimer 10 the test sees 10 down to 0 as false, then -1 as true
        // on the 12th call.
        if(hurt && hurtTimer-- < 0) {
            hurtTimer = 0;
            hurt = false;
        }
        if(bubbleSprite != null)
            if(mirrored) {
                bubbleSprite.posX = posX - 20480;
                bubbleSprite.posY = posY - 30720;
            } else {
                bubbleSprite.posX = posX + 20480;
                bubbleSprite.posY = posY - 30720;
            }
        // The pet tracks 64 pixels above the player unless stage.state is 4. Frames 0, 1, 4 and 5
        // are timed effects that end when timer drops below 0; frame 3 is the resting frame.
        if(pet != null && stage.state != 4) {
            pet.posX = posX;
            pet.posY = posY - 65536;
            switch(pet.frameIndex) {
            case 0:
                if(--timer < 0) {
                    timer = 0;
                    lookingBack = false;
                    pet.setFrame(3);
                }
                break;

            case 1:
                if(--timer < 0)
                    clearReverse();
                break;

            // Frame 2 plays once after an ammo refill, then restores the frame saved in
            // savedState.
            case 2:
                if(pet.frameEnded) {
                    if(savedState != 3) {
                        pet.frameIndex = savedState;
                        pet.setFrame(pet.frameIndex);
                    } else {
                        pet.setFrame(3);
                    }
                }
                break;

            case 3:
                savedState = 3;
                break;

            case 4:
                if(--timer < 0) {
                    timer = 0;
                    lookingUp = false;
                    pet.setFrame(3);
                }
                break;

            case 5:
                if(--timer < 0)
                    clearClimbing();
                break;
            }
        }
        // Modes 4 and 5 skip the idle penalty. Outside blackout the counter resets. Under
        // blackout, the 41st consecutive frame costs one ammo through useAmmo and shows a message.
        switch(stage.getMode()) {
        case 4:
        case 5:
            return;

        default:
            if(!stage.blackout) {
                idleFrames = 0;
                return;
            }
            if(++idleFrames > 40) {
                idleFrames = 0;
                useAmmo(mirrorBits);
                stage.showMessage("782...");
            }
            return;
        }
    }

    public final void release() {
        super.remove();
    }

    /**
     * Queued target velocity is applied first, for example setTarget(20, -32) gives velX 20480 and
     * velY -32768. When resolveFloor returns true, collisions are resolved before the superclass
     * moves the sprite. Otherwise the sprite moves first and is resolved afterwards.
     * checkNearTrigger runs in each branch so lift and water flags clear when nothing holds the
     * player.
     */
    public final void update() {
        if(targetPending) {
            velX = targetX << 10;
            velY = targetY << 10;
            targetPending = false;
        }
        if(resolveFloor()) {
            if(isBlockedSide()) {
                bumpIdle();
                checkNearTrigger();
            } else if(isBlockedVertical()) {
                checkCeiling();
                tryCrawl();
                checkNearTrigger();
            } else if(!checkNearTrigger()) {
                startFallOff();
                checkLandingSlide();
            }
            applyVelocity();
            if(clampToWorld()) {
                return;
            }
        } else {
            applyVelocity();
            clampToWorld();
            if(isBlockedSide()) {
                bumpIdle();
                checkNearTrigger();
                return;
            }
            if(isBlockedVertical()) {
                checkCeiling();
                tryCrawl();
                checkNearTrigger();
                return;
            }
            if(!checkNearTrigger()) {
                startFallOff();
                checkLandingSlide();
            }
        }
    }

    /**
     * Walks down the 16-pixel column under the player from its current cell until it meets tile 1,
     * 3, 4 or 10. landedRow becomes the pixel row just above that tile, for example a tile at row
     * 64 gives 63. Past the map bottom it becomes height - 1.
     */
    private void findLandingRow() {
        int height = stage.getTileMap().getPixelHeight();
        int col = (posX >> 10) / 16 << 4;
        int row = (posY >> 10) / 16 << 4;
        while(true) {
            if(row >= height) {
                landedRow = height - 1;
                return;
            }
            switch(stage.getTileMap().getCell(col, row)) {
            case 1:
            case 3:
            case 4:
            case 10:
                landedRow = row - 1;
                return;

            default:
                row += 16;
                break;
            }
        }
    }

    /** Keeps the body inside the map's width; true when it had to be put back. */
    private boolean clampToWorld() {
        int width = stage.getTileMap().getPixelWidth();
        // Example: boxLeft -8 at pixel x 5 puts the left edge at -3, so posX becomes 8 pixels and
        // horizontal motion is cancelled.
        if((posX >> 10) + boxLeft < 0) {
            posX = -boxLeft << 10;
            pendingVelX = 0;
            return true;
        }
        if((posX >> 10) + boxRight >= width) {
            posX = width - 1 - boxRight << 10;
            pendingVelX = 0;
            return true;
        }
        return false;
    }

    /**
     * The right wall is resolved only when the left wall reported nothing.
     */
    private boolean isBlockedSide() {
        return resolveWallLeft() || resolveWallRight();
    }

    /**
     * The ceiling is resolved only when resolveLanding reported nothing.
     */
    private boolean isBlockedVertical() {
        return resolveLanding() || resolveCeiling();
    }

    private void applyVelocity() {
        // Calls the superclass update directly, not this class's override, so the collision
        // ordering above is not re-entered.
        super.update();
    }

    /**
     * Values are whole pixels; they replace velX and velY at the start of the next update call.
     */
    private void setTarget(int i, int j) {
        targetX = i;
        targetY = j;
        targetPending = true;
    }

    /**
     * Searches tile-aligned columns from x-8 up to but not including the x+8 column. When falling,
     * rows run from the feet down by the height difference between the current box top and frame
     * 3's top; when rising, only the feet row is checked. The first tile 1, 3, 4 or 10 gives (y -
     * row) in fixed point. If none is found, that height difference is returned. tryCrawl
     * subtracts the result and state 2 adds it.
     */
    private int findFloorOffset() {
        TileMap map = stage.getTileMap();
        int tileW = stage.getTileMap().tileWidth;
        int tileH = stage.getTileMap().tileHeight;
        // For x 40 with 16-pixel tiles, left is 32 and right 48, so only the column at 32 is read.
        int left = ((posX >> 10) - 8) / tileW * tileW;
        int right = ((posX >> 10) + 8) / tileW * tileW;
        int top = ((posY >> 10) + boxBottom) / tileH * tileH;
        int bottom = ((posY >> 10) + boxBottom + (boxTop - spriteData.frameTops[3])) / tileH * tileH;
        if(velY >= 0) {
            for(int row = top; row <= bottom; row += tileH) {
                for(int col = left; col < right; col += tileW)
                    switch(map.getCell(col, row)) {
                    case 1:
                    case 3:
                    case 4:
                    case 10:
                        return (posY >> 10) - row << 10;
                    }

            }

        } else {
            for(int row = top; row <= top; row += tileH) {
                for(int col = left; col < right; col += tileW)
                    switch(map.getCell(col, row)) {
                    case 1:
                    case 3:
                    case 4:
                    case 10:
                        return (posY >> 10) - row << 10;
                    }

            }

        }
        return boxTop - spriteData.frameTops[3] << 10;
    }

    /**
     * Scans rows upward from halfway up the box to its top over the same columns as
     * findFloorOffset. For the first solid tile it returns the shift that puts frame 3's top 1
     * pixel below that tile. For example, row 96, y 130 and frame top -40 give 96+17-90 = 23
     * pixels down. Without a tile it returns the frame-height difference.
     */
    private int findCeilingOffset() {
        TileMap map = stage.getTileMap();
        int tileW = stage.getTileMap().tileWidth;
        int tileH = stage.getTileMap().tileHeight;
        int left = ((posX >> 10) - 8) / tileW * tileW;
        int right = ((posX >> 10) + 8) / tileW * tileW;
        int top = ((posY >> 10) + boxTop) / tileH * tileH;
        int middle = ((posY >> 10) + boxTop / 2) / tileH * tileH;
        for(int row = middle; row >= top; row -= tileH) {
            for(int col = left; col < right; col += tileW) {
                switch(map.getCell(col, row)) {
                case 1:
                case 3:
                case 4:
                case 10:
                    return row + 16 + 1 - ((posY >> 10) + spriteData.frameTops[3]) << 10;
                }

            }

        }
        return boxTop - spriteData.frameTops[3] << 10;
    }

    /**
     * Assigns state directly, bypassing setState, so pending velocity is kept for the state 7
     * sequence that starts at step 0.
     */
    private void startFall() {

        state=7 ;
        phase = 0;
        sequenceStep = 0;
    }

    /**
     * Enters state 20 showing frame 8 with the current facing bit; updateAI returns to idle when
     * it ends.
     */
    public final void startBounce() {

        state=20;
        setStateAndFlags(8|mirrorBits, 0);

    }

    /**
     * Enters state 12 with frame 21 and restarts its search for the type-39 sprite.
     */
    public final void startCapture() {

        subState=0;
        state=12;
        setStateAndFlags(21|mirrorBits, 0);

    }

    /**
     * Places the player 4 pixels to the left (4096) of the given point, or 4 pixels to the right
     * when mirrored, and 55 pixels below it (56320).
     */
    public final void placeAt(int posX2, int posY2) {
        if(mirrored) {
            posX = posX2 + 4096;
        } else {
            posX = posX2 - 4096;
        }
        posY = posY2 + 56320;
    }

    /**
     * Left is accepted from canAct or while already walking. When facing right it only turns to
     * face left and stops, so a second press starts the walk at 8 pixels per tick. A walk already
     * facing left is restarted only after its animation ends.
     */
    private void tryMoveLeft() {
        if(canAct() || state == 1 && (mirrored && frameEnded || !mirrored)) {
            if(!mirrored) {
                pendingVelX = 0;
                changeState(0, 0x80000000);
            } else {
                changeState(1, 0x80000000);
                pendingVelX = -8192;
                setState(1);
            }
        }
    }

    /**
     * Mirror image of tryMoveLeft: facing left, the first press only turns right; facing right, it
     * walks at 8 pixels per tick.
     */
    private void tryMoveRight() {
        if(canAct() || state == 1 && (!mirrored && frameEnded || mirrored)) {
            if(mirrored) {
                pendingVelX = 0;
                changeState(0, 0);
            } else {
                changeState(1, 0);
                pendingVelX = 8192;
                setState(1);
            }
        }
    }

    /**
     * Priority order: a type-55 block plays frame 23 in state 21, an exit starts the game
     * transition, a touched type-28 portal loads its scene, and a nearby platform plays frame 10.
     * Otherwise the frame 19 hit box picks a tile hit (state 8), a sprite hit (frame 6, state 8)
     * or a plain swing (frame 5, state 3).
     */
    private void tryAttack() {
        if(canAct()) {
            if(blocked) {
                changeState(23, mirrorBits);
                setState(21);
                return;
            }
            if(exitReady) {
                stage.game.state = 26;
                stage.game.resetTransition();
                stage.game.startTransition(3, 2, -25, 0);
                exitReady = false;
                return;
            }
            boolean entered = false;
            int count = stage.spawnCount + 20;
            for(int id = 1; id < count; id++) {
                if(stage.getSprite(id) == null || stage.getSprite(id).type != 28)
                    continue;
                EnemySprite portal = (EnemySprite)stage.getSprite(id);
                if(!collidesWith(portal, 0))
                    continue;
                stage.loadScene(portal.kind);
                entered = true;
                break;
            }
            if(!entered) {
                if(enemyNear && frameIndex != 10) {
                    changeState(10, 0);
                    setState(9);
                } else {
                    int top = spriteData.hitTop[19] + (posY >> 10);
                    int bottom = spriteData.hitBottom[19] + (posY >> 10);
                    int left;
                    int right;
                    if(mirrored) {
                        left = -spriteData.hitRight[19] + (posX >> 10);
                        right = -spriteData.hitLeft[19] + (posX >> 10);
                    } else {
                        left = spriteData.hitLeft[19] + (posX >> 10);
                        right = spriteData.hitRight[19] + (posX >> 10);
                    }
                    TileMap map = stage.getTileMap();
                    int tileW = stage.getTileMap().tileWidth;
                    int tileH = stage.getTileMap().tileHeight;
                    search: {
                        // A tile 4 anywhere in the box ends the search. It starts a hit only from
                        // idle state 0 with a countdown below 100, otherwise nothing happens.
                        for(int row = top; row <= bottom; row += tileH) {
                            if(mirrored) {
                                for(int col = right; col >= left; col -= tileW) {
                                    if(map.getCell(col, row) == 4) {
                                        if(state == 0 && getCountdown() < 100) {
                                            changeState(19, getFacingOffset());
                                            setState(8);
                                        }
                                        break search;
                                    }
                                }
                            } else {
                                for(int col = left; col <= right; col += tileW) {
                                    if(map.getCell(col, row) == 4) {
                                        if(state == 0 && getCountdown() < 100) {
                                            changeState(19, getFacingOffset());
                                            setState(8);
                                        }
                                        break search;
                                    }
                                }
                            }
                        }
                        int total = stage.spawnCount + 20;
                        for(int id = 1; id < total; id++) {
                            Sprite other;
                            if((other = stage.getSprite(id)) != null && (isSolidType(other.type) || isEnemyType(other, 0))) {
                                if(other.type == 16 && ((Ambusher)other).hitTest(left, top, right, bottom)) {
                                    changeState(6, getFacingOffset());
                                    setState(8);
                                    break search;
                                }
                                // Type 33 is never hit by the ground attack's overlap test, though
                                // an Ambusher hitTest is checked first.
                                if(other.overlapsRect(left, top, right, bottom) && other.type != 33) {
                                    changeState(6, getFacingOffset());
                                    setState(8);
                                    break search;
                                }
                            }
                        }
                        changeState(5, getFacingOffset());
                        setState(3);
                    }
                }
            }
        }
        // This runs even when canAct fails. In the air, any frame other than 20 grabs into the
        // hanging frame 20. The shift places frame 20's top 1 pixel below the first solid tile
        // above, or uses the frame-height difference if none is found. Gravity and vertical
        // pending speed are then zeroed.
        if(state == 2 && frameIndex != 20) {
            TileMap map = stage.getTileMap();
            int tileW = stage.getTileMap().tileWidth;
            int tileH = stage.getTileMap().tileHeight;
            int left = ((posX >> 10) - 8) / tileW * tileW;
            int right = ((posX >> 10) + 8) / tileW * tileW;
            int top = ((posY >> 10) + boxTop) / tileH * tileH;
            int startRow = ((posY >> 10) + spriteData.frameTops[20]) / tileH * tileH;
            int offset = boxTop - spriteData.frameTops[20] << 10;
            search:
            for(int row = startRow; row >= top; row -= tileH) {
                for(int col = left; col < right; col += tileW) {
                    switch(map.getCell(col, row)) {
                    case 1:
                    case 3:
                    case 4:
                    case 10:
                        offset = row + 16 + 1 - ((posY >> 10) + spriteData.frameTops[20]) << 10;
                        break search;
                    }
                }
            }
            setFrame(20 | 0x80000000 & mirrorBits);
            posY += offset;
            pendingVelY = 0;
            accelY = 0;
            shotCount++;
            return;
        }
    }

    /**
     * Returns true when this hit used up the last ammo, after starting the state 7 fall; callers
     * then stop handling the hit.
     */
    private boolean useAmmo(int i) {
        if(--ammo <= 0) {
            startFall();
            return true;
        }
        return false;
    }

    /**
     * Applies a hit from another sprite. States 6, 7, 29 and 38 and the hurt window ignore it. A
     * type-33 sprite in frame 4 clears ammo and keys and starts the fall. Any other hit costs one
     * ammo, then picks a recoil state and knock-back by phase and by the other sprite's type.
     */
    protected final void onCollide(Sprite other) {
        switch(state) {
        case 12:
            if(stage.getSprite(linkedId) != null)
                stage.getSprite(linkedId).die();
            break;
        }
        // Gravity is restored to 10 pixels before the ignore checks, so even an ignored hit ends a
        // zero-gravity hang.
        accelY = 10240;
        switch(state) {
        case 6:
        case 7:
        case 29:
        case 38:
            return;

        default:
            if(hurt)
                return;
            if(other.type == 33 && other.frameIndex == 4) {
                int direction = other.getFacingOffset() ^ 0x80000000;
                ammo = 0;
                keys = 0;
                startFall();
                return;
            }
            if(useAmmo(other.getFacingOffset() ^ 0x80000000))
                return;
            switch(phase) {
            // In phase 0, hanging states take the recoil as state 38 with frame 15. Type 31 keeps
            // its own facing and the others use the opposite facing. Other states take recoil
            // frame 2 in state 6, except type 33, which gives a hurt pause in state 10.
            case 0:
                switch(state) {
                case 15:
                case 35:
                case 36:
                case 37:
                    setState(38);
                    if(other.type == 41) {
                        changeState(15, other.getFacingOffset() ^ 0x80000000);
                        break;
                    }
                    if(other.type == 31) {
                        changeState(15, other.getFacingOffset());
                        break;
                    }
                    changeState(15, other.getFacingOffset() ^ 0x80000000);
                    break;

                default:
                    switch(other.type) {
                    case 19:
                        setState(6);
                        // A type-19 hit faces the player toward it: when the player is to its
                        // right, the mirrored frame is used.
                        if(posX > other.posX) {
                            changeState(2, 0x80000000);
                            break;
                        }
                        changeState(2, 0);
                        break;

                    case 31:
                        setState(6);
                        changeState(2, other.getFacingOffset());
                        break;

                    case 33:
                        pendingVelX = 0;
                        changeState(0, getFacingOffset());
                        setState(10);
                        startCountdown(10);
                        hurtTimer = 10;
                        hurt = true;
                        break;

                    case 41:
                        setState(6);
                        changeState(2, other.getFacingOffset() ^ 0x80000000);
                        break;

                    default:
                        setState(6);
                        changeState(2, other.getFacingOffset() ^ 0x80000000);
                        break;
                    }
                    break;
                }
                break;

            // In phase 1, types 9 and 11 also start pet effects. Every hit then plays frame 15 in
            // state 29 and knocks back; phase 1 never reaches the type switch below.
            case 1:
                switch(other.type) {
                case 9:
                    stopLeft();
                    break;

                case 11:
                    stopRight();
                    break;
                }
                setAnimState(29);
                setStateAndFlags(15, other.getFacingOffset() ^ 0x80000000);
                knockBack(other.getFacingOffset() ^ 0x80000000);
                return;
            }
            // Reached only from phase 0: sets the horizontal knock-back. Type 9 instead reverses
            // controls without a push, and state 38 skips the push for types 11 and others.
            switch(other.type) {
            case 2:
            case 41:
                if(phase != 1) {
                    knockBack(other.getFacingOffset() ^ 0x80000000);
                    return;
                }
                break;

            case 3:
            case 22:
                knockBack(other.getFacingOffset() ^ 0x80000000);
                return;

            case 9:
                stopLeft();
                return;

            case 11:
                stopRight();
                if(state != 38) {
                    knockBack(other.getFacingOffset() ^ 0x80000000);
                    return;
                }
                break;

            case 19:
                // Example: with the player right of a type-19 sprite, knockBack(0x80000000) pushes
                // 2 pixels right, away from it.
                if(posX > other.posX) {
                    knockBack(0x80000000);
                    return;
                }
                knockBack(0);
                return;

            case 31:
                knockBack(other.getFacingOffset());
                return;

            default:
                if(state != 38)
                    knockBack(other.getFacingOffset() ^ 0x80000000);
                break;
            }
            return;
        }
    }

    /**
     * Direction is a facing bit: 0 pushes 2 pixels left, and any other value 2 pixels right, with
     * vertical pending speed zeroed.
     */
    private void knockBack(int direction) {
        if(direction == 0) {
            pendingVelX = -2048;
            pendingVelY = 0;
            return;
        }
        pendingVelX = 2048;
        pendingVelY = 0;
    }

    /**
     * On ticks 1 and 3, flags with pendingUpdate the horizontally nearest solid or enemy sprite
     * inside the alternate box's vertical band. The band reaches from the player to 16 pixels
     * inside the view edge in the facing direction.
     */
    private void tryCrouch() {
        if(frameTick != 1 && frameTick != 3)
            return;
        int bestDistance = -1;
        int bestId = -1;
        int count = stage.spawnCount + 20;
        // Adding the offsets in fixed point then shifting gives the pixel top and bottom of the
        // alternate box.
        int top = posY + (altBoxTop << 10) >> 10;
        int bottom = posY + (altBoxBottom << 10) >> 10;
        int left;
        int right;
        // shorten the reach at the first solid tile in front
        if(mirrored) {
            left = (stage.getInput().cameraX >> 10) + 16;
            for(int col = right = posX >> 10; col > left; col -= 16) {
                if(isSolidTile(stage.getTileMap().getCell(col, top)))
                    left = col;
            }
        } else {
            left = posX >> 10;
            right = (stage.getInput().cameraX >> 10) + 176 - 16;
            for(int col = left; col < right; col += 16) {
                if(isSolidTile(stage.getTileMap().getCell(col, top)))
                    right = col;
            }
        }
        for(int id = 1; id < count; id++) {
            Sprite other;
            if((other = stage.getSprite(id)) != null && (isSolidType(other.type) || isEnemyType(other, 0)) && other.overlapsRect(left, top, right, bottom)) {
                // Solid non-enemy sprites also need a clear line of tiles at mid-box height. One
                // blocking tile ends the whole search for this tick.
                if(!isEnemyType(other, 0)) {
                    int middle = (posY >> 10) + (altBoxTop + altBoxBottom) / 2;
                    int fromX = posX >> 10;
                    int toX = other.posX >> 10;
                    if(fromX > toX) {
                        int swap = toX;
                        toX = fromX;
                        fromX = swap;
                    }
                    for(int col = fromX; col < toX; col += 16) {
                        if(isSolidTile(stage.getTileMap().getCell(col, middle)))
                            return;
                    }
                }
                if(bestDistance < 0) {
                    bestDistance = Math.abs(other.posX - posX);
                    bestId = id;
                } else if(bestDistance > Math.abs(other.posX - posX)) {
                    bestDistance = Math.abs(other.posX - posX);
                    bestId = id;
                }
            }
        }
        // A sprite at exactly the player's x has distance 0 and is never flagged.
        if(bestDistance > 0 && bestId > 0)
            stage.getSprite(bestId).pendingUpdate = true;
    }

    /**
     * Sprite types treated as targets and hazards throughout the scans: 3, 6, 9, 11, 19, 33 and
     * 35.
     */
    private boolean isSolidType(int type) {
        switch(type) {
        case 3:
        case 6:
        case 9:
        case 11:
        case 19:
        case 33:
        case 35:
            return true;

        default:
            return false;
        }
    }

    private boolean isEnemyType(Sprite other, int mode) {
        switch(other.type) {
        case 2:
        case 16:
            // Types 2 and 16 never count on levels 1 and 9. Mode 1 also requires
            // Hostile.isVulnerable, so those two types must be Hostile instances.
            if(stage.game.chapter != 9 && stage.game.chapter != 1) {
                if(mode == 0)
                    return true;
                return ((Hostile)other).isVulnerable();
            }
            return false;

        // Type 13 counts only for mode 0, the attack scans; type 35 counts in both modes only
        // while its frameFlags is 8; type 41 always counts.
        case 13:
            if(mode == 0)
                return true;
            return false;

        case 35:
            if(other.frameFlags == 8)
                return true;
            break;

        case 41:
            return true;
        }
        return false;
    }

    private void tryJump() {
        // Jumping needs canAct, no tile over the head, and the ground or a lift (grounded2)
        // below.
        if(canAct() && !hasGroundBelow() && (grounded && !grounded2 || grounded2)) {
            setState(2);
            changeState(3, getFacingOffset());
            pendingVelX = 0;
            pendingVelY = -6144;
            setTarget(0, -32);
            jumpStartY = posY;
            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            if(grounded2)
                findLandingRow();
        }
    }

    /**
     * Allowed unless the player is in water or on a lift and hasGroundBelowDeep also holds. It
     * enters state 4 with a 5-pixel downward push; state 4 decides the rest on the next frame.
     */
    private void tryDrop() {
        if(!inWater && !grounded2 || !hasGroundBelowDeep()) {
            setState(4);
            pendingVelX = 0;
            pendingVelY = 5120;
            sliding = true;
        }
    }

    /**
     * Same as tryJump but facing left, with a 6-pixel pending push left, a queued velocity of -20
     * and -32 pixels, and springing set so the rise keeps its sideways speed.
     */
    private void tryJumpLeft() {
        if(canAct() && !hasGroundBelow() && (grounded && !grounded2 || grounded2)) {
            setState(2);
            changeState(3, 0x80000000);
            pendingVelX = -6144;
            pendingVelY = -6144;
            setTarget(-20, -32);
            springing = true;
            jumpStartY = posY;
            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            if(grounded2)
                findLandingRow();
        }
    }

    /**
     * Mirror of tryJumpLeft: facing right with 6 pixels right and a queued velocity of 20 and -32
     * pixels.
     */
    private void tryJumpRight() {
        if(canAct() && !hasGroundBelow() && (grounded && !grounded2 || grounded2)) {
            setState(2);
            changeState(3, 0);
            pendingVelX = 6144;
            pendingVelY = -6144;
            setTarget(20, -32);
            springing = true;
            jumpStartY = posY;
            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            if(grounded2)
                findLandingRow();
        }
    }

    /**
     * Only state 0 has side effects: pending velocity is zeroed and snapToGround may push the
     * player off a hole.
     */
    protected final void setState(int newState) {
        switch(newState) {
        case 0:
            pendingVelX = 0;
            pendingVelY = 0;
            snapToGround();
            break;
        }
        Player2.state = newState;
    }

    /**
     * Skipped on a lift or in water. When the cell 5 pixels below the position is empty (0), it
     * pushes half a tile toward an empty neighbour, right first, for example 8 pixels with
     * 16-pixel tiles, and starts a fall.
     */
    protected final void snapToGround() {
        if(stage != null && !grounded2 && !inWater) {
            TileMap map = stage.getTileMap();
            int tileW = stage.getTileMap().tileWidth;
            int x = posX >> 10;
            int y = (posY >> 10) + 5;
            if(map.getCell(x, y) == 0) {
                if(map.getCell(x + tileW, y) == 0)
                    pendingVelX = tileW / 2 << 10;
                else if(map.getCell(x - tileW, y) == 0)
                    pendingVelX = -tileW / 2 << 10;
                startFallOff();
            }
        }
    }

    /**
     * Shows a frame with the given facing flags and sets the countdown each frame needs: 0 gets
     * 100, 2 gets 4, 9 gets 10 and stops, 11 gets 14, and 15 gets 3.
     */
    protected final void changeState(int frame, int flags) {
        switch(frame) {
        case 0:
            startCountdown(100);
            break;

        case 2:
            startCountdown(4);
            // When the box top is more than 7 pixels below frame 2's top, the body moves down by
            // the difference. For example, boxTop -30 and frame top -40 move it 10 pixels.
            posY += boxTop > spriteData.frameTops[2] + 7 ? boxTop - spriteData.frameTops[2] << 10 : 0;
            break;

        case 9:
            startCountdown(10);
            pendingVelX = 0;
            pendingVelY = 0;
            break;

        case 11:
            startCountdown(14);
            break;

        case 15:
            startCountdown(3);
            break;
        }
        setFrame(frame | flags);
    }

    /**
     * Actions start only while grounded and in frame 0 (after its 100-tick countdown has started
     * to run down), frame 11 or frame 2.
     */
    private boolean canAct() {
        if((frameIndex == 0 && getCountdown() < 100 || frameIndex == 11 || frameIndex == 2) && grounded)
            return true;
        return false;
    }

    /**
     * Spawns a one-shot type-27 effect at the player's height. In state 5 it sits at the player's
     * x, otherwise 16 pixels ahead.
     */
    private void spawnEffect(int frame) {
        Sprite effect;
        (effect = stage.spawnSprite(27, -1)).setFrame(frame);
        effect.frameTick = -1;
        switch(state) {
        case 5:
            effect.posX = posX;
            break;

        default:
            if(mirrored)
                effect.posX = posX - 16384;
            else
                effect.posX = posX + 16384;
            break;
        }
        effect.posY = posY;
        effect.looping = false;
    }

    /**
     * Hits tiles under the alternate box column by column: right to left when mirrored, left to
     * right otherwise. Every row in a column is hit, and the scan stops after the first column
     * where hitTile raised the shared counter.
     */
    private void collectItems() {
        TileMap map = stage.getTileMap();
        int tileW = stage.getTileMap().tileWidth;
        int tileH = stage.getTileMap().tileHeight;
        int top = ((posY >> 10) + altBoxTop) / tileH * tileH;
        int bottom = ((posY >> 10) + altBoxBottom) / tileH * tileH;
        int left = ((posX >> 10) + altBoxLeft) / tileW * tileW;
        int right = ((posX >> 10) + altBoxRight) / tileW * tileW;
        int[] hits = {0};
        if(mirrored) {
            for(int col = right; col >= left; col -= tileW) {
                for(int row = top; row <= bottom; row += tileH)
                    map.hitTile(col, row, hits);
                if(hits[0] != 0)
                    return;
            }
            return;
        }
        for(int col = left; col <= right; col += tileW) {
            for(int row = top; row <= bottom; row += tileH)
                map.hitTile(col, row, hits);
            if(hits[0] != 0)
                break;
        }
    }

    /**
     * Frame 10 must finish before returning to idle; any other frame returns at once, and only
     * while grounded.
     */
    protected final void resetToIdle() {
        switch(frameIndex) {
        case 10:
            if(grounded && frameEnded) {
                changeState(0, getFacingOffset());
                setState(0);
                return;
            }
            break;

        default:
            if(grounded) {
                changeState(0, getFacingOffset());
                setState(0);
            }
            break;
        }
    }

    /**
     * Works only in frame 12. When facing right it only turns to face left and stops; when facing
     * left it moves 4 pixels per tick in frame 14 as state 26, which stops once no key is handled.
     */
    private void tryLeftClimb() {
        if(isOnLadder()) {
            if(!mirrored) {
                pendingVelX = 0;
                setStateAndFlags(12, 0x80000000);
                return;
            }
            pendingVelX = -4096;
            setStateAndFlags(14, 0x80000000);
            setAnimState(26);
            ladderUsed = false;
        }
    }

    /**
     * Mirror of tryLeftClimb for the right direction.
     */
    private void tryRightClimb() {
        if(isOnLadder()) {
            if(mirrored) {
                pendingVelX = 0;
                setStateAndFlags(12, 0);
                return;
            }
            pendingVelX = 4096;
            setStateAndFlags(14, 0);
            setAnimState(26);
            ladderUsed = false;
        }
    }

    /**
     * Leaves phase 1 with a high jump: 15 pixels up at once and a queued vertical velocity of -60
     * pixels, with jumping set. Leaving water also sets fallAccel to 2048 before landedRow is
     * resolved.
     */
    private void tryDiveLeft() {
        if(isOnLadder()) {
            phase = 0;
            setState(2);
            changeState(3, getFacingOffset());
            jumping = true;
            pendingVelX = 0;
            springing = false;
            pendingVelY = -15360;
            jumpStartY = posY;
            setTarget(0, -60);
            if(inWater) {
                fallAccel = 2048;
                findLandingRow();
                inWater = false;
            }
            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            findLandingRow();
        }
    }

    /**
     * Leaves phase 1 by falling: state 2 with frame 3, water and jump flags cleared, and gravity
     * at 10 pixels.
     */
    private void tryDiveRight() {
        if(isOnLadder()) {
            phase = 0;
            setState(2);
            changeState(3, getFacingOffset());
            clearRide();
            accelY = 10240;
            springing = false;
        }
    }

    /**
     * Sets state without setState's ground snap; state 25 also zeroes pending velocity and starts
     * a 1-tick countdown.
     */
    private void setAnimState(int i) {
        switch(i) {
        case 25:
            pendingVelX = 0;
            pendingVelY = 0;
            startCountdown(1);
            break;
        }
        state = i;
    }

    /**
     * Like changeState without position changes or velocity resets; only frames 15 and 17 start a
     * 3-tick countdown.
     */
    private void setStateAndFlags(int frame, int flags) {
        switch(frame) {
        case 15:
            startCountdown(3);
            break;
        case 17:
            startCountdown(3);
            break;
        }
        setFrame(frame | flags);
    }

    private boolean isOnLadder() {
        if(frameIndex == 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static so other classes can clear the jump and water flags.
     */
    protected static void clearRide() {
        jumping = false;
        if(inWater) {
            inWater = false;
        }
    }

    protected static boolean isJumping() {
        return jumping;
    }

    /**
     * Enters phase 1 at rest in frame 12, keeping the current facing.
     */
    protected final void startRide() {
        phase = 1;
        setAnimState(25);
        setStateAndFlags(12, getFacingOffset());
        ladderUsed = false;
    }

    protected static int getPhase() {
        return phase;
    }

    protected static int getAction() {
        return state;
    }

    /**
     * False in busy states 5, 6, 7, 12, 13, 14 and 29, and in state 25 until isDead() holds. Stage
     * modes 4 to 8 block input and also drop a frame-20 hang into idle. Without ammo, or with
     * disabled dirty input, movement is refused.
     */
    private boolean canMove() {
        switch(state) {
        case 5:
        case 6:
        case 7:
        case 12:
        case 13:
        case 14:
        case 29:
            return false;

        case 25:
            if(!isDead())
                return false;
            break;
        }
        switch(stage.getMode()) {
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if(frameIndex == 20) {
                setState(0);
                changeState(0, getFacingOffset());
            }
            return false;

        default:
            if(ammo <= 0)
                return false;
            if(!stage.getInput().inputEnabled && stage.getInput().isDirty())
                return false;
            return true;
        }
    }

    /**
     * Called when a wall is hit. Frame 9 is the state 7 frame, so a wall hit moves that sequence
     * on to its final steps.
     */
    private void bumpIdle() {
        switch(frameIndex) {
        case 9:
            if(sequenceStep < 3)
                sequenceStep = 3;
            break;
        }
    }

    /**
     * Starts a fall when not grounded and not already airborne. In phase 1 it acts only once
     * landed is set, which also returns to phase 0. Hurt and hanging states, and state 10 in frame
     * 13, stay as they are. Otherwise the body drops 8 pixels at once with 8 pixels of pending
     * fall.
     */
    private void startFallOff() {
        if(!grounded && state != 2 && (phase != 1 || phase == 1 && landed)) {
            if(landed) {
                phase = 0;
                landed = false;
            }
            switch(state) {
            case 6:
            case 7:
            case 15:
            case 35:
            case 36:
            case 37:
            case 38:
                break;

            default:
                if(state == 10 && frameIndex == 13) {
                    break;
                }
                setState(2);
                changeState(3, getFacingOffset());
                if(!grounded2 && !inWater) {
                    clearRide();
                }
                pendingVelX = 0;
                posY += 8192;
                pendingVelY = 8192;
                break;
            }
        }
    }

    /**
     * Looks at the tile row one tile below frame 12's top at the predicted position, over the
     * box's columns. On a slope hit in phase 0 it starts the phase-1 ride and sets velY so the box
     * top reaches the height the sweep reported.
     */
    private void checkLandingSlide() {
        if(inWater)
            return;
        // Proceeds only when falling, jumping, sliding or already in phase 1.
        if(pendingVelY <= 0 && !jumping && !sliding && phase != 1)
            return;
        if(state == 7)
            return;
        if(jumping) {
            clearRide();
        }
        int tileW = stage.getTileMap().tileWidth;
        int tileH = stage.getTileMap().tileHeight;
        int left = ((posX + velX >> 10) + boxLeft) / tileW * tileW;
        int right = ((posX + velX >> 10) + boxRight) / tileW * tileW;
        int depth = spriteData.frameTops[12] + tileH;
        int row = ((posY + velY >> 10) + depth) / tileH * tileH;
        int[] hit = {0};
        for(int col = left; col <= right; col += tileW) {
            if(sweepTiles(col, row, col, row, 0, -tileH, hit, 1) && slopeFound) {
                slopeFound = false;
                switch(phase) {
                case 0:
                    startRide();
                    velY = hit[0] - ((posY >> 10) + boxTop) << 10;
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * In phase 0, a vertical block outside states 6 and 7 and the hang turns into airborne frame
     * 4. Coming from frame 3, the body also moves up by the floor offset so the frame change does
     * not push it into the tile.
     */
    private void tryCrawl() {
        if(state == 7)
            return;
        if(phase != 1) {
            if(state == 6)
                return;
            if(frameIndex == 20)
                return;
            setState(2);
            if(frameIndex == 3) {
                changeState(4, getFacingOffset());
                posY -= findFloorOffset();
            } else {
                changeState(4, getFacingOffset());
            }
        }
    }

    /**
     * Consumes the slope flag. In phase 0 it starts the ride, then looks up to two 16-pixel rows
     * above the predicted box top for tile 3 and moves up to it. For example, start row 96 and a
     * hit at 80 move the body 16 pixels up.
     */
    private void checkCeiling() {
        if(!slopeFound)
            return;
        if(state == 7)
            return;
        slopeFound = false;
        switch(phase) {
        case 0:
            startRide();
            int col = (posX >> 10) / 16 << 4;
            int startRow;
            int row = startRow = ((posY + velY >> 10) + boxTop) / 16 << 4;
            for(; row > 0 && row > startRow - 32; row -= 16) {
                switch(stage.getTileMap().getCell(col, row)) {
                default:
                    break;

                case 3:
                    posY += row - startRow << 10;
                    return;
                }
            }

            break;
        }
    }

    /**
     * Solid tiles: phase 0 uses 1, 3, 4 and 10, dropping 3 while jumping or in water. Phase 1 uses
     * 0, 1, 4 and 10, or 1, 4 and 10 in water. Any other phase uses 1, 4 and 10.
     */
    protected final boolean isSolidTile(int i) {
        switch(phase) {
        case 0:
            if(jumping || inWater) {
                if(i != 1 && i != 10 && i != 4)
                    return false;
            } else if(i != 1 && i != 10 && i != 3 && i != 4)
                return false;
            break;

        case 1:
            if(inWater) {
                if(i != 1 && i != 10 && i != 4)
                    return false;
            } else if(i != 1 && i != 10 && i != 0 && i != 4)
                return false;
            break;

        default:
            if(i != 1 && i != 10 && i != 4)
                return false;
            break;
        }
        return true;
    }

    /**
     * Returns true when a type-21 Grappler among the active actors takes the player through
     * resolveCollision. Otherwise it clears the lift and water flags, and leaving water marks
     * landed and snaps to ground. With no ammo, or in state 15, it returns false without clearing
     * anything.
     */
    private boolean checkNearTrigger() {
        if(ammo <= 0)
            return false;
        switch(state) {
        case 15:
            return false;
        }
        for(int i = 0; i < stage.getActiveActorArray().length; i++) {
            Sprite sprite = stage.getActiveActorArray()[i];
            if(sprite == null)
                continue;
            switch(sprite.type) {
            case 21:
                Grappler grappler = (Grappler)sprite;
                if(grappler.resolveCollision(this)) {
                    triggerId = grappler.index;
                    return true;
                }
                break;
            }
        }

        triggerId = 0;
        waiting = false;
        grounded2 = false;
        if(inWater) {
            inWater = false;
            landed = true;
            snapToGround();
        }
        return false;
    }

    /**
     * Draws the HUD each paint. It shows one red bar per ammo and an outline per capacity slot,
     * fills slots from health up to index 7 in white for health 5 to 7, and blinks part of the bar
     * while messageShowing. It then slides the chapter label and coin count by fadeOffset.
     */
    public final void paintOverlay(Graphics graphics) {
        if(stage.game.state == 5 && !stage.getScreen().isLoadingDone()) {
            stage.game.animator.paint(graphics, 0, 190, 5);
            stage.game.animator.paint(graphics, 158, 190, 4);
        }
        // HUD drawing is clipped to the top 176 by 35 pixel strip.
        graphics.setClip(0, 0, 176, 35);

        for(int i = 0; i < ammo; i++) {
            graphics.setColor(0xff0000);
            graphics.fillRect(healthBarPositions[i][0], healthBarPositions[i][1], 3, 7);
        }

        for(int i = 0; i < healthCapacity; i++) {
            graphics.setColor(0xffffff);
            graphics.drawRect(healthBarPositions[i][0] - 2, healthBarPositions[i][1] - 2, 6, 10);
        }

        // With health above 5 and messageShowing set, every even blinkCounter paints black over
        // the slots at x 49 and 58 (health 6 only 49, health 8 58 and 67). After 15 paints
        // messageState advances and the next paint ends the blink.
        if(health > 5 && messageShowing) {
            switch(messageState) {
            case 0:
                blinkCounter++;
                boolean blink = false;
                for(int n = 0; n < 1; n++) {
                    if(blinkCounter % 2 == 0) {
                        blink = true;
                        break;
                    }
                }
                if(blink) {
                    graphics.setColor(0);
                    if(health == 6)
                        graphics.fillRect(49, 7, 3, 7);
                    else
                    if(health == 7) {
                        graphics.fillRect(49, 7, 3, 7);
                        graphics.fillRect(58, 7, 3, 7);
                    } else
                    if(health == 8) {
                        graphics.fillRect(58, 7, 3, 7);
                        graphics.fillRect(67, 7, 3, 7);
                    }
                }
                if(blinkCounter >= 15) {
                    blinkCounter = 0;
                    messageState++;
                }
                break;

            case 1:
                messageState = 0;
                messageShowing = false;
                break;
            }
        }

        if(health == 7) {
            graphics.setColor(0xffffff);
            graphics.fillRect(healthBarPositions[7][0], healthBarPositions[7][1], 3, 7);
        }
        if(health == 6) {
            graphics.setColor(0xffffff);
            graphics.fillRect(healthBarPositions[7][0], healthBarPositions[7][1], 3, 7);
            graphics.fillRect(healthBarPositions[6][0], healthBarPositions[6][1], 3, 7);
        }
        if(health == 5) {
            graphics.setColor(0xffffff);
            graphics.fillRect(healthBarPositions[6][0], healthBarPositions[6][1], 3, 7);
            graphics.fillRect(healthBarPositions[7][0], healthBarPositions[7][1], 3, 7);
            graphics.fillRect(healthBarPositions[5][0], healthBarPositions[5][1], 3, 7);
        }
        // A pending reload labels the previous chapter once; while paused, the current chapter's
        // label is used.
        if(stage.reloadPending) {
            message = stage.getScreen().getMenuLabel(stage.previousChapter);
            stage.reloadPending = false;
        } else
        if(stage.game.pause)
            message = stage.getScreen().getMenuLabel(stage.getScreen().chapter);
        // The banner moves 4 pixels per paint up to 30, so it arrives after 8 paints. The hold
        // then lasts 11 paints, because fadeWait is tested before decrementing, and fading out
        // takes 8 more.
        if(fadingIn) {
            fadeOffset += 4;
            if(fadeOffset >= 30) {
                fadeOffset = 30;
                fadeWait = 10;
                fadingIn = false;
                holding = true;
            }
        }
        if(holding)
            if(fadeWait-- <= 0) {
                holding = false;
                fadingOut = true;
            }
        if(fadingOut) {
            fadeOffset -= 4;
            if(fadeOffset <= 0) {
                fadeOffset = 0;
                fadingOut = false;
                showingCount = false;
            }
        }
        graphics.setClip(0, 0, 176, stage.game.engine.fontHeight << 1);
        // The label's top is at y 3 - fadeOffset and the count's at 33 - fadeOffset, so at full
        // offset the count takes the label's place. Anchor 24 is Graphics.TOP | RIGHT, so both are
        // right-aligned at x 172.
        GraphicsUtil.drawOutlinedString(graphics, message, 176 - healthBarPositions[0][0], healthBarPositions[0][1] / 2 - fadeOffset, 0, GameWorld.colorYellow, 24);
        if(showingCount) {
            String s = "  X  " + coinCount;
            // The coin icon is drawn left of the right-aligned text, half the text's estimated
            // width plus 10 pixels further in.
            int k = GameWorld.charWidth * s.length() / 2 + 10;
            stage.game.animator.paint(graphics, 176 - healthBarPositions[0][0] - k, healthBarPositions[0][1] / 2 + 30 - fadeOffset, 7);
            graphics.setClip(0, healthBarPositions[0][1] / 2 + 30 - fadeOffset, 176, (stage.game.animator.getFrameDurations(2) + stage.game.engine.fontHeight) / 2 - (healthBarPositions[0][1] / 2 + 30 - fadeOffset));
            GraphicsUtil.drawOutlinedString(graphics, s, 176 - healthBarPositions[0][0], healthBarPositions[0][1] / 2 + 30 - fadeOffset, 0, GameWorld.colorYellow, 24);
        }
    }

    /**
     * Starts the coin banner. During a fade it is ignored; during the hold it restarts the
     * 10-paint wait, so repeated calls keep the banner up.
     */
    public final void showCoinCount() {
        if(!fadingIn && !fadingOut) {
            if(holding) {
                fadeWait = 10;
            } else {
                showingCount = true;
                fadingIn = true;
                fadeOffset = 0;
            }
        }
    }

    /**
     * Ammo never rises above health here, which also keeps it within the 8 HUD positions while
     * health is at most 8.
     */
    public final boolean addAmmo() {
        if(ammo < health) {
            ammo++;
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the spotlight is on. It spawns a looping type-18 bubble and switches the
     * stage from blackout to spotlight, which also ends the blackout idle penalty.
     */
    public final void showBubble() {
        if(stage.spotlight)
            return;
        bubbleSprite = stage.spawnSprite(18, -1);
        if(mirrored) {
            bubbleSprite.posX = posX - 20480;
            bubbleSprite.posY = posY - 30720;
        } else {
            bubbleSprite.posX = posX + 20480;
            bubbleSprite.posY = posY - 30720;
        }
        bubbleSprite.looping = true;
        stage.blackout = false;
        stage.spotlight = true;
    }

    /**
     * Pet frame 1 with 120 ticks marks reversed controls; updateAI calls clearReverse when the
     * timer expires.
     */
    protected final void stopLeft() {
        pet.setFrame(1);
        timer = 120;
        reverseControls = true;
    }

    protected final void clearReverse() {
        timer = 0;
        reverseControls = false;
        pet.setFrame(3);
    }

    /**
     * Pet frame 5 with 120 ticks marks the climbing flag; updateAI calls clearClimbing when the
     * timer expires.
     */
    protected final void stopRight() {
        pet.setFrame(5);
        timer = 120;
        climbing = true;
    }

    protected final void clearClimbing() {
        timer = 0;
        climbing = false;
        pet.setFrame(3);
    }

    /**
     * Restores from an array of at least 8 ints: x, y, keys, health, ammo, coins, then finished
     * and bonusFlag (true when positive). Pending horizontal motion is dropped.
     */
    protected final void load(int ai[]) {
        posX = ai[0];
        posY = ai[1];
        keys = ai[2];
        health = ai[3];
        ammo = ai[4];
        coinCount = ai[5];
        finished = ai[6] > 0;
        bonusFlag = ai[7] > 0;
        pendingVelX = 0;
    }

    /**
     * Width is in the same fixed-point units as posX, so the result is the left edge of a span
     * centred on the player.
     */
    public final int getLeftEdge(int width) {
        return posX - width / 2;
    }

    /**
     * The low 12 bits select a scripted action and bit 15 selects left facing, for example 0x8004
     * is a left jump. 0 is idle, 2 is recoil, 3 is a straight jump, 4 is a sideways jump, 5 is an
     * attack swing and 10 is the platform frame; others are ignored.
     */
    protected final void applyFrameCode(int i) {
        int command = i & 0xfff;
        int facing = (i & 0x8000) == 0 ? 0 : 0x80000000;
        switch(command) {
        default:
            break;

        case 0:
            changeState(0, facing);
            setState(0);
            break;

        case 2:
            setState(6);
            changeState(2, mirrorBits);
            break;

        case 3:
            setState(2);
            changeState(3, getFacingOffset());
            pendingVelX = 0;
            pendingVelY = -6144;
            setTarget(0, -32);
            jumpStartY = posY;
            stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            break;

        case 4:
            if(facing == 0) {
                setState(2);
                changeState(3, getFacingOffset());
                pendingVelX = 6144;
                pendingVelY = -6144;
                setTarget(20, -32);
                springing = true;
                jumpStartY = posY;
                stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            } else {
                setState(2);
                changeState(3, 0x80000000);
                pendingVelX = -6144;
                pendingVelY = -6144;
                setTarget(-20, -32);
                springing = true;
                jumpStartY = posY;
                stage.getInput().setTargetMode(1, stage.getInput().cameraY);
            }
            break;

        case 5:
            changeState(5, getFacingOffset());
            setState(3);
            break;

        case 10:
            changeState(10, 0);
            setState(9);
            break;
        }
    }

    /**
     * Scripted walk toward the x position in chainId, which is compared with posX as a fixed-point
     * position. Step 0 starts walking at 8 pixels per tick. Step 1 restarts the walk if it stopped
     * on the ground and advances once within 8 pixels. Step 2 snaps exactly onto the target, goes
     * idle and returns true.
     */
    protected final boolean walkToTarget() {
        switch(chainStep) {
        default:
            break;

        case 0:
            if(chainId < posX) {
                changeState(1, 0x80000000);
                pendingVelX = -8192;
            } else {
                changeState(1, 0);
                pendingVelX = 8192;
            }
            chainStep++;
            break;

        case 1:
            if(pendingVelX == 0 && grounded) {
                if(chainId < posX) {
                    changeState(1, 0x80000000);
                    pendingVelX = -8192;
                } else {
                    changeState(1, 0);
                    pendingVelX = 8192;
                }
            }
            if(Math.abs(chainId - posX) <= 8192)
                chainStep++;
            break;

        case 2:
            posX = chainId;
            velX = 0;
            pendingVelX = 0;
            changeState(0, getFacingOffset());
            setState(0);
            return true;
        }
        return false;
    }
}

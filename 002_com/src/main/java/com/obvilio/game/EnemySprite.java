/*
 * Runs a family of sprite behaviours, chosen by the inherited type code, each as a small state
 * machine over subState (or phase, cycleStep and stepPhase). update runs the logic for the current
 * type, which sets pending velocities, countdowns and frames through the helpers, then calls the
 * superclass update and retires the sprite once extra falls to zero or below. onMove and the
 * overridden wall sweeps adjust velX before the move is applied. loadFromBytes and init set the
 * starting state for each type, and onUpdateRequested and onRenderRequested lower extra and set
 * hurt reactions. Positions and velocities are fixed-point with 10 fractional bits, so >> 10 gives
 * pixel coordinates.
 */
package com.obvilio.game;

import com.obvilio.util.MathUtil;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.ActorAnimation;
import com.obvilio.engine.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * Integer.MIN_VALUE serves as the mirror bit of a frame code, as setFacingFrame and setAnimation
 * show, so a literal such as -2147483647 is frame 1 with the mirror bit set.
 */
public final class EnemySprite extends Sprite implements Hostile {
    /**
     * Read from data[7] for type 28; any positive value selects variant 1, the timed frame cycle.
     */
    public int kind;
    /**
     * Current state of the per-type state machine; setState also clears idleTicks when it changes
     * this.
     */
    private int subState;
    /**
     * Type 3's spawn x in pixels (posX >> 10); when attacking is set, state 2 walks back here.
     */
    private int startTileX;
    /**
     * For type 3, true while state 2 is a walk back to startTileX rather than a pursuit; state 5
     * sets it when the player is grounded and out of reach.
     */
    private boolean attacking;
    private boolean active;
    /**
     * Type 9's spawn position in full fixed-point; states 2 and 7 compare the player's height with
     * homeY and walk back to homeX.
     */
    private int homeX;
    private int homeY;
    /**
     * Selects the type 51 behaviour, from data[7]; update only has logic for value 1.
     */
    private int actionKind;
    /**
     * Upper end, in pixels, of the line that type 51 draws; loadFromBytes sets it only when its
     * upward sweep finds a cell.
     */
    private int lineX;
    private int lineY;
    /**
     * Type 6's spawn height, written back into posY when a landing animation ends, so every jump
     * cycle starts from the same height.
     */
    private int restY;
    /**
     * Role of a type 31 actor: 0 is a launcher and 1 a projectile; a launcher sets 1 on each shot
     * it spawns.
     */
    private int phase;
    /**
     * Firing interval of a type 31 launcher in countdown ticks, from data[8].
     */
    private int animIndex;
    private int launchSpeed;
    /**
     * The launcher's spawn frame flags, restored after its firing frame has shown.
     */
    private int savedHeading;
    /**
     * Step of type 28's four-step frame cycle.
     */
    private int cycleStep;
    /**
     * For type 13, picks the row table used when relocating and whether ledges are used; for type
     * 28, whether the frame cycle runs.
     */
    private int variant;
    private int range;
    /**
     * Type 13 climb and drop gates: -1 blocks the ledge checks until a tile 1 cell is met again,
     * which resets the gate to 0.
     */
    private int leftLedgeCount;
    private int rightLedgeCount;
    /**
     * Fixed-point x where type 13 reappears during its state-2 relocation.
     */
    private int wanderTarget;
    private TileMap tileMap;
    /**
     * Row indices in 16-pixel rows (posY >> 14) for type 13 variant 1; lowRows serves the other
     * variants and also bounds climbing and dropping.
     */
    private int[] highRows;
    private int[] lowRows;
    /**
     * Target point of type 11's approach, in fixed-point.
     */
    private int goalX;
    private int goalY;
    /**
     * Per-tick approach step planned by type 11 in stepPhase 0.
     */
    private int stepDx;
    private int stepDy;
    private int stepPhase;
    /**
     * Fixed-point y that type 14 stops descending at in state 2.
     */
    private int dropTargetY;
    /**
     * Reset to 0 whenever setState runs.
     */
    private int idleTicks;

    /**
     * Only type 13 can report idle, and only in state 0; every other type returns false.
     */
    public final boolean isIdle() {
        switch (this.type) {
            case 13:
                return this.subState == 0;
            default:
                return false;
        }
    }

    /**
     * Passes id and animation data to Sprite; state for each type is set later by loadFromBytes or
     * init.
     */
    public EnemySprite(int id, ActorAnimation data) {
        super(id, data);
    }

    /**
     * Runs the current type's state machine, then super.update, then a type-specific end check on
     * extra.
     */
    public final void update() {
        switch (this.type) {
            case 3:
                // The subState != 5 guard makes setActive(true) force state 5 only once instead of
                // restarting the animation and countdown every tick.
                if (this.active && this.subState != 5) {
                    setState(5);
                    setAnimation(5, getFacingOffset());
                }
                switch (this.subState) {
                    case 0:
                        // Wakes when the player is near, within 100 pixels horizontally (a
                        // 99-pixel gap passes, 100 fails), and isPathBlocked reports no
                        // obstruction.
                        if (isNearHero() && Math.abs(this.stage.getPlayer().posX - this.posX) >> 10 < 100 && !isPathBlocked()) {
                            setState(1);
                            // The mirror bit Integer.MIN_VALUE is chosen when the player is level
                            // with or to the left of the sprite.
                            if (this.stage.getPlayer().posX <= this.posX) {
                                setAnimation(1, Integer.MIN_VALUE);
                            } else {
                                setAnimation(1, 0);
                            }
                        }
                        break;
                    case 1:
                        // State 1 is a one-shot animation; when it ends, state 5 takes over with
                        // the 10-tick countdown that setAnimation(5) sets.
                        if (this.frameEnded) {
                            setState(5);
                            setAnimation(5, getFacingOffset());
                        }
                        break;
                    case 2:
                        // Walking home: within one pixel of startTileX the sprite snaps onto it,
                        // stops all horizontal motion and plays action 4, which leads back to
                        // state 0 once finished.
                        if (this.attacking) {
                            if (Math.abs((this.posX >> 10) - this.startTileX) <= 1) {
                                this.posX = this.startTileX << 10;
                                this.velX = 0;
                                this.accelX = 0;
                                this.pendingVelX = 0;
                                setState(4);
                                setAnimation(4, getFacingOffset());
                            }
                            break;
                        }
                        // Pursuit: checkContact may switch to state 3 first, but if the player is
                        // also no longer near, the later setState(5) wins in the same tick.
                        checkContact();
                        if (!isNearHero()) {
                            setState(5);
                            setAnimation(5, getFacingOffset());
                        }
                        break;
                    case 3:
                        // State 3 waits out the 5-tick countdown set by setAnimation(3) before
                        // returning to state 5.
                        if (countdown()) {
                            setState(5);
                            setAnimation(5, getFacingOffset());
                        }
                        break;
                    case 4:
                        if (this.frameEnded) {
                            setState(0);
                            setAnimation(0, getFacingOffset());
                        }
                        break;
                    case 5:
                        // While the stage reports mode 4, state 5 does nothing at all, so its
                        // countdown does not advance either.
                        if (this.stage.getMode() != 4) {
                            checkContact();
                            // Once the countdown expires, a near player starts a pursuit toward
                            // them; setAnimation(2) sets a speed of 1024 per tick and a 30-tick
                            // countdown.
                            if (countdown()) {
                                if (isNearHero()) {
                                    setState(2);
                                    if (this.stage.getPlayer().posX > this.posX) {
                                        setAnimation(2, 0);
                                    } else {
                                        setAnimation(2, Integer.MIN_VALUE);
                                    }
                                }
                                // walk back to the start tile while the hero stands on the ground out of reach
                                if (this.stage.getPlayer().grounded && !isNearHero()) {
                                    setState(2);
                                    // When posX is exactly on startTileX neither branch runs, so
                                    // the current animation stays.
                                    if (this.posX >> 10 > this.startTileX) {
                                        setAnimation(2, Integer.MIN_VALUE);
                                    } else if (this.posX >> 10 < this.startTileX) {
                                        setAnimation(2, 0);
                                    }
                                    // attacking marks this state-2 run as a walk home, so case 2
                                    // checks startTileX instead of chasing; the pursuit test above
                                    // may already have set state 2 in the same tick.
                                    this.attacking = true;
                                } else {
                                    this.attacking = false;
                                }
                            }
                        }
                        break;
                    case 6:
                        // Knockback recovery: the countdown is 1 or 10 ticks depending on which
                        // action setAnimation chose.
                        if (countdown()) {
                            setState(5);
                            setAnimation(5, getFacingOffset());
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (this.subState) {
                    case 0:
                        // Resting: after the random countdown from randomRange(10, 15), a tile 5
                        // cell 80 pixels ahead starts the crouch in state 1; otherwise state 5
                        // waits for one.
                        if (countdown()) {
                            if (isJumpTargetAhead()) {
                                this.subState = 1;
                                if (this.mirrored) {
                                    setFrame(-2147483647);
                                } else {
                                    setFrame(1);
                                }
                            } else {
                                this.subState = 5;
                            }
                        }
                        // checkEdge runs every tick in states 0 and 5 and turns the sprite round
                        // when its predicted position is over a tile 0 or 1 cell.
                        checkEdge();
                        break;
                    case 1:
                        if (this.frameEnded) {
                            // Launch at 10240 per tick (10 pixels) upward and horizontally, with
                            // the horizontal sign taken from the facing.
                            this.subState = 3;
                            if (this.mirrored) {
                                setFrame(-2147483645);
                                this.pendingVelY = -10240;
                                this.pendingVelX = -10240;
                            } else {
                                setFrame(3);
                                this.pendingVelY = -10240;
                                this.pendingVelX = 10240;
                            }
                        }
                        break;
                    case 2:
                        if (this.frameEnded) {
                            // Landing animation done: rest again, walk at 2048 per tick in the
                            // facing direction, and snap posY back to restY.
                            this.subState = 0;
                            setCountdown(MathUtil.randomRange(10, 15));
                            if (this.mirrored) {
                                this.pendingVelX = -2048;
                                setFrame(Integer.MIN_VALUE);
                            } else {
                                this.pendingVelX = 2048;
                                setFrame(0);
                            }
                            this.posY = this.restY;
                        }
                        break;
                    case 3:
                        // Gravity on the pending vertical speed: -10240 becomes -5120, then 0,
                        // then 5120 on the third tick, the first positive value, which switches to
                        // the falling frame.
                        this.pendingVelY += 5120;
                        if (this.pendingVelY > 0) {
                            this.subState = 4;
                            if (this.mirrored) {
                                setFrame(-2147483644);
                            } else {
                                setFrame(4);
                            }
                        }
                        break;
                    case 4: {
                        // falling: look for ground below
                        boolean landed;
                        // Only a sprite moving down or standing still can land; the sweep covers
                        // the tile column under its x and the rows from its current bottom edge to
                        // its bottom edge after velY.
                        if (this.velY >= 0) {
                            int tileW = this.stage.getTileMap().tileWidth;
                            int tileH = this.stage.getTileMap().tileHeight;
                            int startX = (this.posX + this.velX >> 10) / tileW * tileW;
                            int endX = (this.posX + this.velX >> 10) / tileW * tileW;
                            int startY = ((this.posY >> 10) + this.boxBottom) / tileH * tileH;
                            int endY = ((this.posY + this.velY >> 10) + this.boxBottom) / tileH * tileH;
                            int[] hit = {0};
                            int x = startX;
                            while (true) {
                                if (x > endX) {
                                    landed = false;
                                    break;
                                }
                                // sweepTiles with a step of (0, tileH) and mode 2 reports a hit in
                                // hit[0]; velY is then set so that the bottom edge ends at hit[0]
                                // + 1 pixels.
                                if (sweepTiles(x, startY, x, endY, 0, tileH, hit, 2)) {
                                    this.accelY = 0;
                                    this.pendingVelY = 0;
                                    this.velY = (hit[0] + 1 << 10) - (this.posY + (this.boxBottom << 10));
                                    landed = true;
                                    break;
                                }
                                x += tileW;
                            }
                        } else {
                            landed = false;
                        }
                        if (landed) {
                            // Landed: play the landing frame and clear every velocity so the
                            // sprite stands still until that frame ends.
                            this.subState = 2;
                            if (this.mirrored) {
                                setFrame(-2147483646);
                            } else {
                                setFrame(2);
                            }
                            this.velY = 0;
                            this.velX = 0;
                            this.pendingVelY = 0;
                            this.pendingVelX = 0;
                            break;
                        }
                        // Still airborne: keep adding 5120 per tick to the downward pending speed.
                        this.pendingVelY += 5120;
                        break;
                    }
                    case 5:
                        // State 5 has no countdown; it waits until a tile 5 cell appears 80 pixels
                        // ahead and clears motion so the crouch starts from rest.
                        if (isJumpTargetAhead()) {
                            this.subState = 1;
                            if (this.mirrored) {
                                setFrame(-2147483647);
                            } else {
                                setFrame(1);
                            }
                            this.pendingVelY = 0;
                            this.pendingVelX = 0;
                        }
                        checkEdge();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (this.subState) {
                    case 0:
                        // 98304 is 96 << 10, so this wakes when sprite 0 is within 96 pixels
                        // horizontally and the path is clear.
                        if (isNearHero() && Math.abs(this.stage.getSprite(0).posX - this.posX) < 98304 && !isPathBlocked()) {
                            this.subState = 1;
                            setFrame(1);
                        }
                        break;
                    case 1:
                        if (this.frameEnded) {
                            this.subState = 5;
                            // After the opening animation, face the player; -2147483643 is frame 5
                            // with the mirror bit.
                            if (this.stage.getPlayer().posX < this.posX) {
                                setFrame(-2147483643);
                            } else {
                                setFrame(5);
                            }
                        }
                        break;
                    case 2:
                        // Give up when the grounded player is at least 48 pixels above or below
                        // homeY: head toward homeX at 10240 per tick and enter state 7; if posX
                        // already equals homeX, speed and frame stay unchanged.
                        if (this.stage.getPlayer().grounded && Math.abs(this.stage.getPlayer().posY - this.homeY >> 10) >= 48) {
                            if (this.posX > this.homeX) {
                                setFrame(-2147483646);
                                this.pendingVelX = -10240;
                            } else if (this.posX < this.homeX) {
                                setFrame(2);
                                this.pendingVelX = 10240;
                            }
                            this.subState = 7;
                            break;
                        }
                        // On touching the player, stop, play frame 3 and report the collision to
                        // the player; when frame 3 ends, case 3 zeroes extra and the check at the
                        // end of update destroys the sprite.
                        if (collidesWith(this.stage.getPlayer(), 0)) {
                            this.subState = 3;
                            setFrame(3);
                            this.velX = 0;
                            this.accelX = 0;
                            this.pendingVelX = 0;
                            Player2 player = this.stage.getPlayer();
                            player.onCollide(this);
                        }
                        break;
                    case 3:
                        if (this.frameEnded) {
                            // Type 9 falls into the default branch of the end check, so setting
                            // extra to 0 destroys it after this update.
                            this.extra = 0;
                        }
                        break;
                    case 4:
                        if (this.frameEnded) {
                            this.subState = 0;
                            setFrame(0);
                        }
                        break;
                    case 5:
                        // Rising done: run in the facing direction at 10240 per tick and lift posY
                        // by 40960 (40 pixels); state 7 lowers it by the same amount on arriving
                        // home.
                        if (this.frameEnded) {
                            this.subState = 2;
                            setFrame(2 | this.mirrorBits);
                            if (this.mirrored) {
                                this.pendingVelX = -10240;
                            } else {
                                this.pendingVelX = 10240;
                            }
                            this.posY -= 40960;
                        }
                        break;
                    case 6:
                        if (this.frameEnded) {
                            this.subState = 4;
                            setFrame(4);
                        }
                        break;
                    case 7:
                        if (this.stage.getPlayer().grounded && Math.abs(this.stage.getPlayer().posY - this.homeY >> 10) >= 48) {
                            // Within 2048 (2 pixels) of home: snap onto it, stop, undo the
                            // 40-pixel lift and play frame 6, whose end leads through state 4 back
                            // to state 0.
                            if (Math.abs(this.posX - this.homeX) <= 2048) {
                                this.posX = this.homeX;
                                this.velX = 0;
                                this.accelX = 0;
                                this.pendingVelX = 0;
                                this.posY += 40960;
                                this.subState = 6;
                                setFrame(6);
                            }
                            break;
                        }
                        // Player no longer far vertically: resume the chase in state 2, turning
                        // toward sprite 0 only if facing away; if the facing already matches,
                        // nothing changes this tick.
                        if (this.stage.getSprite(0).posX <= this.posX) {
                            if (!this.mirrored) {
                                setFrame(-2147483646);
                                this.pendingVelX = -10240;
                                this.subState = 2;
                            }
                            break;
                        }
                        if (this.mirrored) {
                            setFrame(2);
                            this.pendingVelX = 10240;
                            this.subState = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (this.subState) {
                    case 0:
                        // Triggers when the player is below within 104 pixels vertically and 100
                        // horizontally; the goal is 48 pixels (49152) past the player on the
                        // sprite's side, at the player's height.
                        if (isHeroBelowWithin(100)) {
                            setState(1);
                            if (this.posX > this.stage.getPlayer().posX) {
                                setGoal(this.stage.getPlayer().posX + 49152, this.stage.getPlayer().posY);
                            } else {
                                setGoal(this.stage.getPlayer().posX - 49152, this.stage.getPlayer().posY);
                            }
                        }
                        break;
                    case 1:
                        // The start animation plays once with looping off; looping comes back on
                        // once it ends and state 2 begins.
                        setFacingFrame(1);
                        this.looping = false;
                        if (isFrameEnded()) {
                            setState(2);
                            this.looping = true;
                        }
                        break;
                    case 2:
                        // faceHero every tick keeps mirrored, and therefore setFacingFrame,
                        // pointed at the player.
                        faceHero();
                        switch (this.stepPhase) {
                            // Step 0 plans a straight approach in ten equal horizontal steps: dx
                            // 51200 and dy 20480 give stepDx 5120 and stepDy 2048. A dx of 0
                            // becomes 1024 to avoid division by zero, and the vertical step is
                            // made non-negative, so the approach only moves down.
                            case 0: {
                                setFacingFrame(2);
                                int dx = this.goalX - this.posX;
                                int dy = this.goalY - this.posY;
                                if (dx == 0) {
                                    dx = 1024;
                                }
                                this.stepDx = dx / 10;
                                this.stepDy = Math.abs(dy * this.stepDx / dx);
                                this.stepPhase++;
                                break;
                            }
                            case 1:
                                // Step 1 moves at the planned speed until the sprite is within
                                // 51200 (50 pixels) horizontally of the goal, then shows frame 3
                                // and moves to step 2.
                                if (Math.abs(this.goalX - this.posX) < 51200) {
                                    this.stepPhase++;
                                    setFacingFrame(3);
                                }
                                this.pendingVelX = this.stepDx;
                                this.pendingVelY = this.stepDy;
                                break;
                            case 2:
                                // Step 2 moves at 1.5 times the planned step while both remaining
                                // distances exceed it, with the vertical target 16 pixels (16384)
                                // above goalY; once either is within reach, the pending velocity
                                // covers the exact remaining distance and step 3 begins.
                                if (Math.abs(this.goalX - this.posX) > Math.abs(this.stepDx * 3 / 2)
                                        && Math.abs(this.goalY - this.posY) - 16384 > Math.abs(this.stepDy * 3 / 2)) {
                                    this.pendingVelX = this.stepDx * 3 / 2;
                                    this.pendingVelY = this.stepDy * 3 / 2;
                                    break;
                                }
                                this.pendingVelX = this.goalX - this.posX;
                                this.pendingVelY = this.goalY - 16384 - this.posY;
                                setFacingFrame(2);
                                this.stepPhase++;
                                break;
                            case 3:
                                // Step 3 leaves diagonally upward at 8192 per tick, continuing in
                                // the original horizontal direction, until isOffScreen removes the
                                // actor.
                                if (this.stepDx <= 0) {
                                    this.pendingVelX = -8192;
                                } else {
                                    this.pendingVelX = 8192;
                                }
                                this.pendingVelY = -8192;
                                break;
                            default:
                                break;
                        }
                        // Checked in every step of state 2; removal goes through the stage by
                        // index rather than destroy.
                        if (isOffScreen()) {
                            this.stage.removeActor(this.index);
                        }
                        break;
                    case 4:
                        // State 4 is reached when extra runs out; it spawns effect 3 at the sprite
                        // and destroys it.
                        spawnEffectHere(3);
                        destroy();
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // While the stage is not busy the sprite is frozen: no horizontal drive,
                // resetMotion, and the early return skips super.update and the extra check.
                if (!this.stage.isBusy()) {
                    this.pendingVelX = 0;
                    resetMotion();
                    return;
                }
                switch (this.subState) {
                    case 0:
                        // State 0 walks at 4096 per tick in the facing direction; onMove turns the
                        // sprite round at walls.
                        if (!this.mirrored) {
                            this.pendingVelX = 4096;
                        } else {
                            this.pendingVelX = -4096;
                        }
                        setFacingFrame(0);
                        // Only variant 0 looks for ledges; other variants just walk.
                        if (this.variant == 0) {
                            // look upwards for a ledge to climb to
                            int probeY = this.posY >> 10;
                            int probeX;
                            if (!this.mirrored) {
                                probeX = (this.posX >> 10) + this.boxLeft;
                            } else {
                                probeX = (this.posX >> 10) + this.boxRight;
                            }
                            int tile = this.tileMap.getCell(probeX, probeY);
                            // Scan upward in 8-pixel steps from posY at the box's left edge when
                            // facing right, right edge when facing left, until a tile 1, 3 or 10
                            // cell is found or y drops below 0.
                            for (; tile != 1 && tile != 3 && tile != 10 && probeY >= 0; probeY -= 8, tile = this.tileMap.getCell(probeX, probeY)) {}
                            boolean climbing = false;
                            // A tile 3 above with both gates open, and the sprite at row 46 or
                            // lower (lowRows[3] + 3), rolls MathUtil.random(10): above 4 starts
                            // the climb in state 5 and closes both gates; otherwise only the left
                            // gate closes.
                            if (tile == 3 && this.leftLedgeCount >= 0 && this.rightLedgeCount >= 0) {
                                if (this.posY >> 14 >= this.lowRows[3] + 3) {
                                    this.leftLedgeCount = MathUtil.random(10);
                                    if (this.leftLedgeCount > 4) {
                                        setState(5);
                                        this.rightLedgeCount = -1;
                                        this.leftLedgeCount = -1;
                                        climbing = true;
                                    } else {
                                        this.leftLedgeCount = -1;
                                    }
                                }
                            } else if (this.leftLedgeCount == -1 && tile == 1) {
                                this.leftLedgeCount = 0;
                            }
                            if (!climbing) {
                                // look downwards for a ledge to drop to
                                int downY = this.posY >> 10;
                                int downX;
                                if (!this.mirrored) {
                                    downX = (this.posX >> 10) + this.boxLeft;
                                } else {
                                    downX = (this.posX >> 10) + this.boxRight;
                                }
                                int downTile = this.tileMap.getCell(downX, downY);
                                for (; downTile != 1 && downTile != 3 && downTile != 10 && downY >= 0; downY += 8, downTile = this.tileMap.getCell(downX, downY)) {}
                                // Dropping mirrors the climb rule: the sprite must be at row 62
                                // (lowRows[0] - 3) or above, and the right gate is the one rolled
                                // and reset.
                                if (downTile == 3 && this.rightLedgeCount >= 0 && this.leftLedgeCount >= 0) {
                                    if (this.posY >> 14 <= this.lowRows[0] - 3) {
                                        this.rightLedgeCount = MathUtil.random(10);
                                        if (this.rightLedgeCount > 4) {
                                            setState(6);
                                            this.rightLedgeCount = -1;
                                            this.leftLedgeCount = -1;
                                        } else {
                                            this.rightLedgeCount = -1;
                                        }
                                    }
                                } else if (this.rightLedgeCount == -1 && downTile == 1) {
                                    this.rightLedgeCount = 0;
                                }
                            }
                        }
                        break;
                    case 2:
                        // State 2 is entered from state 3 and left at the next update; onMove does
                        // the relocation whenever it runs while subState is 2, and render hides
                        // the sprite in that state.
                        setState(0);
                        break;
                    case 3:
                        if (countdown()) {
                            setState(2);
                            // range << 4 goes through randomRange and is then shifted by 10 into a
                            // fixed-point x.
                            this.wanderTarget = MathUtil.randomRange(this.range << 4, this.range << 4);
                            this.wanderTarget <<= 10;
                            this.pendingVelX = 0;
                            this.accelX = 0;
                            setFacingFrame(0);
                        }
                        break;
                    case 4:
                        spawnEffectHere(3);
                        destroy();
                        break;
                    case 5: {
                        // Climbing: rise 4096 per tick with no horizontal drive until the cell 52
                        // pixels below posY at the box edge is tile 3, then walk again.
                        this.pendingVelX = 0;
                        this.pendingVelY = -4096;
                        int probeY = (this.posY >> 10) + 48 + 4;
                        int probeX;
                        if (!this.mirrored) {
                            probeX = (this.posX >> 10) + this.boxLeft;
                        } else {
                            probeX = (this.posX >> 10) + this.boxRight;
                        }
                        if (this.tileMap.getCell(probeX, probeY) == 3) {
                            setState(0);
                            this.pendingVelY = 0;
                        }
                        break;
                    }
                    case 6: {
                        // Dropping: descend 4096 per tick until the cell 4 pixels below posY at
                        // the box edge is tile 1, then walk again.
                        this.pendingVelX = 0;
                        this.pendingVelY = 4096;
                        int probeY = (this.posY >> 10) + 4;
                        int probeX;
                        if (!this.mirrored) {
                            probeX = (this.posX >> 10) + this.boxLeft;
                        } else {
                            probeX = (this.posX >> 10) + this.boxRight;
                        }
                        if (this.tileMap.getCell(probeX, probeY) == 1) {
                            setState(0);
                            this.pendingVelY = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 14:
                switch (this.subState) {
                    case 0:
                        // Triggers when the player is below within 104 pixels and 120 across, and
                        // less than 128 pixels (131072) below; the drop target is 10 to 40 pixels
                        // lower than the sprite.
                        if (isHeroBelowWithin(120) && this.stage.getPlayer().posY < this.posY + 131072) {
                            setState(5);
                            faceHero();
                            this.dropTargetY = this.posY + (MathUtil.randomRange(10, 40) << 10);
                            setFacingFrame(1);
                        }
                        break;
                    case 2:
                        // State 2 moves 16 pixels per tick by writing posX and posY directly,
                        // bypassing velocities, and descends only until dropTargetY.
                        if (this.mirrored) {
                            this.posX -= 16384;
                        } else {
                            this.posX += 16384;
                        }
                        if (this.posY < this.dropTargetY) {
                            this.posY += 16384;
                        }
                        if (isOffScreen()) {
                            destroy();
                        }
                        break;
                    case 5: {
                        // State 5 picks a new angle every tick from randomRange(20, 50) and scales
                        // MathUtil's cos and sin by 16, with the horizontal sign from the facing
                        // and the vertical part negated.
                        int angle = MathUtil.randomRange(20, 50);
                        if (this.mirrored) {
                            this.pendingVelX = -16 * MathUtil.cos(angle);
                            this.pendingVelY = -16 * MathUtil.sin(angle);
                        } else {
                            this.pendingVelX = 16 * MathUtil.cos(angle);
                            this.pendingVelY = -16 * MathUtil.sin(angle);
                        }
                        if (isOffScreen()) {
                            destroy();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 28:
                switch (this.variant) {
                    case 1:
                        // Variant 1 loops frames 0, 1, 2, 3: frames 1 and 3 play to their end,
                        // frames 2 and 0 hold for 20 ticks each, and the first hold uses the 20
                        // set in loadFromBytes.
                        switch (this.cycleStep) {
                            case 0:
                                if (countdown()) {
                                    this.cycleStep = 1;
                                    setFrame(1);
                                }
                                break;
                            case 1:
                                if (this.frameEnded) {
                                    setCountdown(20);
                                    this.cycleStep = 2;
                                    setFrame(2);
                                }
                                break;
                            case 2:
                                if (countdown()) {
                                    this.cycleStep = 3;
                                    setFrame(3);
                                }
                                break;
                            case 3:
                                if (this.frameEnded) {
                                    setCountdown(20);
                                    this.cycleStep = 0;
                                    setFrame(0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31: {
                switch (this.phase) {
                    case 0:
                        // launcher: fire a projectile each time the countdown runs out
                        if (countdown()) {
                            setCountdown(this.animIndex);
                            // If spawnActor returns null, nothing is fired and the frame is not
                            // switched, but the countdown has already restarted.
                            EnemySprite shot = (EnemySprite) this.stage.spawnActor(31, -1);
                            if (shot == null) {
                                break;
                            }
                            shot.phase = 1;
                            // The shot copies the launcher's frame flags and pixel position; init
                            // for type 31 sets extra to 10 before it is set again here.
                            shot.init(this.frameFlags, this.posX >> 10, this.posY >> 10);
                            shot.extra = 10;
                            // Read after init has applied the copied frame flags: mirrored shots
                            // move at +launchSpeed, others at -launchSpeed.
                            if (shot.mirrored) {
                                shot.pendingVelX = this.launchSpeed;
                            } else {
                                shot.pendingVelX = -this.launchSpeed;
                            }
                            // Show firing frame 2 with the current mirror bits; the check below
                            // restores savedHeading once isCountdownLow reports true.
                            setFrame(2 | this.mirrorBits);
                        }
                        if (isCountdownLow() && this.frameIndex == 2) {
                            setFrame(this.savedHeading);
                        }
                        break;
                    case 1:
                        // projectile: gone once it leaves the screen or hits a wall
                        if (this.mirrored) {
                            // A mirrored shot expires when its left edge is more than 176 pixels
                            // right of the camera, past the 176-wide view; an unmirrored shot
                            // expires when its right edge passes the camera's left edge.
                            if ((this.posX >> 10) + this.boxLeft > (this.stage.getInput().cameraX >> 10) + 176) {
                                this.extra = 0;
                            }
                        } else if ((this.posX >> 10) + this.boxRight < this.stage.getInput().cameraX >> 10) {
                            this.extra = 0;
                        }
                        // This switch only ever sees phase 1; the wall probe uses the box edge on
                        // the side the shot travels toward.
                        switch (this.phase) {
                            case 1: {
                                if (this.mirrored) {
                                    int tileY = this.posY >> 10;
                                    int tileX = (this.posX >> 10) + this.boxRight;
                                    if (isSolidTile(this.stage.getTileMap().getCell(tileX, tileY))) {
                                        this.extra = 0;
                                    }
                                    break;
                                }
                                int tileY = this.posY >> 10;
                                int tileX = (this.posX >> 10) + this.boxLeft;
                                if (isSolidTile(this.stage.getTileMap().getCell(tileX, tileY))) {
                                    this.extra = 0;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Every type-31 actor, launcher or shot, reports contact to the player; sprite 0
                // is cast to Player2.
                Player2 player = (Player2) this.stage.getSprite(0);
                if (collidesWith(player, 0)) {
                    player.onCollide(this);
                }
                break;
            }
            case 51:
                switch (this.actionKind) {
                    case 1:
                        switch (this.subState) {
                            case 0: {
                                // drop down when the hero is below and nothing solid lies in between
                                Sprite player = this.stage.getPlayer();
                                // Within 64 pixels horizontally and lower down: check the 16-pixel
                                // column from this sprite's row to the player's row (rounded down
                                // to multiples of 16, so 37 becomes 32); if no solid cell is
                                // found, the drop starts with frame 4 and a 5-tick countdown.
                                if (player.posY > this.posY && Math.abs(player.posX - this.posX >> 10) <= 64) {
                                    int topY = (this.posY >> 10) / 16 << 4;
                                    int bottomY = (player.posY >> 10) / 16 << 4;
                                    int column = (this.posX >> 10) / 16 << 4;
                                    int y = topY;
                                    while (true) {
                                        if (y > bottomY) {
                                            this.subState = 2;
                                            setFrame(4 | this.mirrorBits);
                                            setCountdown(5);
                                            break;
                                        }
                                        if (isSolidTile(this.stage.getTileMap().getCell(column, y))) {
                                            break;
                                        }
                                        y += 16;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Player2 player = this.stage.getPlayer();
                                // While in frame 0, contact hurts the player; on the last tick of
                                // frame 1, extra is set to 0, so the end check destroys the
                                // sprite.
                                if (this.frameIndex == 0 && collidesWith(player, 0)) {
                                    player.onCollide(this);
                                }
                                if (this.frameIndex == 1 && this.frameTick == this.frameDuration - 1) {
                                    this.extra = 0;
                                }
                                break;
                            }
                            case 2:
                                // After 5 ticks, fall at 15360 per tick (15 pixels); onMove
                                // switches to frame 1 when resolveLanding succeeds.
                                if (countdown()) {
                                    this.pendingVelY = 15360;
                                    this.subState = 1;
                                    setFrame(0 | this.mirrorBits);
                                }
                                break;
                            case 3: {
                                Player2 player = this.stage.getPlayer();
                                // State 3 only reports contact to the player.
                                if (collidesWith(player, 0)) {
                                    player.onCollide(this);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs for every type except a type 13 frozen by a stage that is not busy, which returned
        // earlier.
        super.update();
        // Types 11 and 13 go to state 4, which spawns the effect and destroys them on their next
        // update; type 14 is kept; types 3, 31, 51 and all others are destroyed now.
        if (this.extra <= 0) {
            switch (this.type) {
                case 3:
                case 51:
                    destroy();
                    return;
                case 11:
                    setState(4);
                    return;
                case 13:
                    setState(4);
                    return;
                case 14:
                    return;
                case 31:
                    destroy();
                    return;
                default:
                    destroy();
                    break;
            }
        }
    }

    /**
     * Movement hook: types 3, 9, 51, 13 and 31 handle it here, and every other type uses
     * super.onMove.
     */
    protected final void onMove() {
        switch (this.type) {
            case 3:
                resolveWallLeft();
                resolveWallRight();
                // Type 3: walls first; the ceiling is only tested when no landing was found.
                if (!resolveLanding() && resolveCeiling()) {
                    return;
                }
                break;
            case 9:
                resolveWallLeft();
                resolveWallRight();
            // Type 9 reaches here by falling through after its wall checks. With no vertical
            // pending speed, or while frame 1 shows, no landing is resolved.
            case 51:
                if (this.pendingVelY == 0) {
                    return;
                }
                if (this.frameIndex == 1) {
                    return;
                }
                // On landing, type 9 just returns; type 51 switches to state and frame 1 and stops
                // falling.
                if (resolveLanding()) {
                    switch (this.type) {
                        case 3:
                        case 9:
                            return;
                        case 51:
                            this.subState = 1;
                            setFrame(1);
                            this.pendingVelY = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 13:
                if (this.subState == 2) {
                    // jump to a random row away from the current one
                    this.posX = this.wanderTarget;
                    // Variant 1 draws from the three highRows and the others from the four
                    // lowRows, rerolling while the pick is within 3 rows of the current row; at
                    // row 60 with variant 1, rows 68 and 54 are accepted and 61 is rerolled.
                    if (this.variant == 1) {
                        int row = this.posY >> 10 >> 4;
                        int pick;
                        do {
                            pick = MathUtil.random(3);
                        } while (this.highRows[pick] - 3 <= row && row <= this.highRows[pick] + 3);
                        // << 14 turns the 16-pixel row back into a fixed-point posY.
                        this.posY = this.highRows[pick] << 14;
                    } else {
                        int row = this.posY >> 10 >> 4;
                        int pick;
                        do {
                            pick = MathUtil.random(4);
                        } while (this.lowRows[pick] - 3 <= row && row <= this.lowRows[pick] + 3);
                        this.posY = this.lowRows[pick] << 14;
                    }
                    // push out of a wall on the right, else on the left
                    int tileW = this.stage.getTileMap().tileWidth;
                    int tileH = this.stage.getTileMap().tileHeight;
                    // Same sweep as resolveWallRight, but run whatever the direction of travel,
                    // over rows from 20 pixels below the box top to the box bottom; a hit sets
                    // velX so the right edge ends one pixel before hit[0].
                    int startX = ((this.posX >> 10) + this.boxRight) / tileW * tileW;
                    int endX = ((this.posX + this.velX >> 10) + this.boxRight) / tileW * tileW;
                    int startY = ((this.posY + this.velY >> 10) + this.boxTop + 20) / tileH * tileH;
                    int endY = ((this.posY + this.velY >> 10) + this.boxBottom) / tileH * tileH;
                    int[] hit = {0};
                    int y = startY;
                    boolean blocked;
                    while (true) {
                        if (y > endY) {
                            blocked = false;
                            break;
                        }
                        if (sweepTiles(startX, y, endX, y, tileW, 0, hit, 4)) {
                            this.pendingVelX = 0;
                            this.velX = (hit[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
                            blocked = true;
                            break;
                        }
                        y += tileH;
                    }
                    // The left side is swept only when the right side is clear; a hit sets velX so
                    // the left edge sits at hit[0] + tileW.
                    if (!blocked) {
                        int leftTileW = this.stage.getTileMap().tileWidth;
                        int leftTileH = this.stage.getTileMap().tileHeight;
                        int leftStartX = ((this.posX >> 10) + this.boxLeft) / leftTileW * leftTileW;
                        int leftEndX = ((this.posX + this.velX >> 10) + this.boxLeft) / leftTileW * leftTileW;
                        int leftStartY = ((this.posY + this.velY >> 10) + this.boxTop + 20) / leftTileH * leftTileH;
                        int leftEndY = ((this.posY + this.velY >> 10) + this.boxBottom) / leftTileH * leftTileH;
                        int[] leftHit = {0};
                        for (int leftY = leftStartY; leftY <= leftEndY; leftY += leftTileH) {
                            if (sweepTiles(leftStartX, leftY, leftEndX, leftY, -leftTileW, 0, leftHit, 3)) {
                                this.pendingVelX = 0;
                                this.velX = (leftHit[0] + leftTileW << 10) - (this.posX + (this.boxLeft << 10));
                                break;
                            }
                        }
                    }
                    // The relocation tick skips the facing flips below.
                    break;
                }
                // In other states, a wall on the left turns the sprite to face right and a wall on
                // the right turns it to face left; state 0's walking speed follows mirrored on the
                // next update.
                if (resolveWallLeft()) {
                    this.mirrored = false;
                }
                if (resolveWallRight()) {
                    this.mirrored = true;
                }
                return;
            // Type 31 does no tile resolution here; shots test walls themselves in update.
            case 31:
                return;
            default:
                super.onMove();
                break;
        }
    }

    /**
     * Reads the common record through the superclass, then type-specific parameters from byte
     * offsets 7 to 12 of the same array; it returns true in every case.
     */
    public final boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        // Hits flagged before the spawn are dropped before per-type setup.
        resetMotion();
        switch (this.type) {
            case 3:
                setState(0);
                // Kept in pixels, because state 2 compares it with posX >> 10.
                this.startTileX = this.posX >> 10;
                this.extra = 20;
                break;
            case 6:
                MathUtil.randomRange(10, 15);
                setCountdown(MathUtil.randomRange(10, 15));
                if (this.mirrored) {
                    this.pendingVelX = -2048;
                } else {
                    this.pendingVelX = 2048;
                }
                this.restY = this.posY;
                this.extra = 10;
                break;
            case 9:
                this.homeX = this.posX;
                this.homeY = this.posY;
                this.extra = 10;
                this.subState = 0;
                break;
            case 11:
            case 14:
                this.extra = 1;
                this.subState = 0;
                break;
            case 13:
                // The tile map is cached for the ledge scans in update; the row tables are in
                // 16-pixel rows (posY >> 14).
                this.tileMap = this.stage.getTileMap();
                this.extra = 10;
                this.highRows = new int[3];
                this.lowRows = new int[4];
                this.highRows[0] = 68;
                this.highRows[1] = 61;
                this.highRows[2] = 54;
                this.lowRows[0] = 65;
                this.lowRows[1] = 57;
                this.lowRows[2] = 50;
                this.lowRows[3] = 43;
                // Java bytes are signed, so values above 127 in the record read as negative.
                this.variant = data[11];
                this.range = data[12];
                break;
            case 28:
                // Type 28 with kind above 0 cycles its frames, starting with a 20-tick hold; kind
                // 0 or below stays on its frame.
                this.kind = data[7];
                if (this.kind > 0) {
                    this.variant = 1;
                    setCountdown(20);
                } else {
                    this.variant = 0;
                }
                this.extra = 10;
                break;
            case 31:
                // The spawn frame flags, saved so the launcher can return to them after its firing
                // frame.
                this.savedHeading = this.frameFlags;
                this.phase = data[7];
                this.animIndex = data[8];
                // A signed byte scaled into fixed-point; for example 4 gives a launch speed of
                // 4096 per tick.
                this.launchSpeed = data[9] << 10;
                setCountdown(this.animIndex);
                this.extra = 10;
                break;
            case 51: {
                this.actionKind = data[7];
                // find the ceiling above to hang the line from
                int tileW = this.stage.getTileMap().tileWidth;
                int tileH = this.stage.getTileMap().tileHeight;
                int startY = (this.posY >> 10) / tileH * tileH;
                int column = (this.posX >> 10) / tileW * tileW;
                int[] hit = {0};
                // Sweep this column upward in tileH steps from the sprite's row to y = 0 with mode
                // 1; on a hit, the line's top is one tile below hit[0], at the sprite's own x, and
                // with no hit lineX and lineY keep their current values.
                if (sweepTiles(column, startY, column, 0, 0, -tileH, hit, 1)) {
                    this.lineY = hit[0] + tileH;
                    this.lineX = this.posX >> 10;
                }
                this.extra = 10;
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Runtime spawn path, used by the type-31 launcher: superclass init from a frame and pixel
     * position, then motion is cleared; type 3 starts directly in state 2, a pursuit because
     * attacking is false.
     */
    public final void init(int frame, int x, int y) {
        super.init(frame, x, y);
        resetMotion();
        switch (this.type) {
            case 3:
                setState(2);
                this.startTileX = this.posX >> 10;
                this.extra = 20;
                return;
            case 9:
                return;
            // A shot spawned at runtime needs extra above 0, or the end check of its first update
            // would destroy it.
            case 31:
                this.extra = 10;
                break;
            default:
                break;
        }
    }

    /**
     * idleTicks is cleared even when the state does not change.
     */
    private void setState(int state) {
        this.idleTicks = 0;
        if (this.subState != state) {
            this.subState = state;
        }
    }

    /**
     * Returns at once when the frame and mirror bits already match, so countdowns and speeds are
     * not restarted every tick; for type 3, each action also sets its countdown and horizontal
     * speed before setFrame(action | mirror).
     */
    private void setAnimation(int action, int mirror) {
        if (this.frameIndex == action && mirror == this.mirrorBits) {
            return;
        }
        switch (this.type) {
            case 3:
                switch (action) {
                    case 2:
                        // Any non-zero mirror means the mirrored direction, so the speed becomes
                        // negative.
                        if (mirror != 0) {
                            this.pendingVelX = -1024;
                        } else {
                            this.pendingVelX = 1024;
                        }
                        setCountdown(30);
                        break;
                    case 3:
                        this.pendingVelX = 0;
                        setCountdown(5);
                        break;
                    case 4:
                        this.pendingVelX = 0;
                        setCountdown(7);
                        break;
                    case 5:
                        this.pendingVelX = 0;
                        // Entering action 5 directly from frame 7 sets a zero countdown instead of
                        // 10 ticks.
                        if (this.frameIndex == 7) {
                            setCountdown(0);
                            break;
                        }
                        setCountdown(10);
                        break;
                    case 6:
                        setCountdown(1);
                        break;
                    case 7:
                        // Action 7 after a strong knockback (|pendingVelX| above 1024) keeps that
                        // speed with a 1-tick countdown; otherwise it drifts at 512 in the facing
                        // direction for 10 ticks.
                        if (Math.abs(this.pendingVelX) > 1024) {
                            setCountdown(1);
                            break;
                        }
                        setCountdown(10);
                        if (this.mirrored) {
                            this.pendingVelX = -512;
                            break;
                        }
                        this.pendingVelX = 512;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        setFrame(action | mirror);
    }

    /**
     * False once extra has run out; otherwise each type lists the states in which it cannot be
     * hit. Type 14 never can be hit, a type 13 cannot while the stage is not busy, and unlisted
     * types return true while extra is above 0.
     */
    public final boolean isVulnerable() {
        if (this.extra <= 0) {
            return false;
        }
        switch (this.type) {
            case 3:
                switch (this.subState) {
                    case 0:
                    case 1:
                    case 4:
                        return false;
                    default:
                        break;
                }
                break;
            case 6:
                switch (this.subState) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        return false;
                    default:
                        break;
                }
                break;
            case 9:
                switch (this.subState) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return false;
                    default:
                        break;
                }
                break;
            case 11:
                switch (this.subState) {
                    case 0:
                    case 1:
                    case 4:
                        return false;
                    default:
                        break;
                }
                break;
            case 13:
                if (!this.stage.isBusy()) {
                    return false;
                }
                switch (this.subState) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return false;
                    default:
                        break;
                }
                break;
            case 14:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Pushes in the direction sprite 0 faces, spawns the effect above with a matching mirror bit
     * and enters state 6; speeds over 10240 use action 7 and smaller ones action 6, so
     * knockBack(12288) plays 7 and knockBack(2048) plays 6.
     */
    private void knockBack(int speed) {
        if (this.stage.getSprite(0).mirrored) {
            spawnEffectAbove(-2147483647);
            this.pendingVelX = -speed;
        } else {
            spawnEffectAbove(1);
            this.pendingVelX = speed;
        }
        this.subState = 6;
        if (Math.abs(this.pendingVelX) > 10240) {
            setAnimation(7, this.mirrorBits);
            return;
        }
        setAnimation(6, this.mirrorBits);
    }

    /**
     * Lowers or clears extra for each type: types 6, 9 and 11 lose all of it, while types 3 and 13
     * lose less when GameWorld.hardMode is set. With extra 20, type 3 lasts 20 of these calls in
     * hard mode and 10 otherwise.
     */
    protected final void onUpdateRequested() {
        switch (this.type) {
            case 3:
                if (GameWorld.hardMode) {
                    this.extra--;
                } else {
                    this.extra -= 2;
                }
                if (this.stage.getPlayer().mirrored) {
                    setHurtFrame(-2147483639);
                } else {
                    setHurtFrame(9);
                }
                // Type 3 enters its state-6 recovery with action 7, facing as getFacingOffset
                // gives.
                this.subState = 6;
                setAnimation(7, getFacingOffset());
                return;
            case 6:
                this.extra = 0;
                spawnSplash();
                return;
            case 9:
                this.extra = 0;
                spawnPuff();
                return;
            case 11:
                this.extra = 0;
                faceFocusHurt(9);
                return;
            case 13:
                if (GameWorld.hardMode) {
                    this.extra -= 2;
                } else {
                    this.extra -= 4;
                }
                // stun puts type 13 into state 3, whose countdown leads to the state-2 relocation,
                // unless extra has run out.
                stun(9);
                break;
            default:
                break;
        }
    }

    /**
     * A second damage hook with its own amounts: type 3 loses 2 in hard mode or 5 otherwise (extra
     * 20 goes 15, 10, 5, 0), and type 9 only spawns a puff while keeping its extra.
     */
    protected final void onRenderRequested() {
        Sprite player = this.stage.getPlayer();
        switch (this.type) {
            case 3:
                if (GameWorld.hardMode) {
                    this.extra -= 2;
                } else {
                    this.extra -= 5;
                }
                // When the player's frameTick is neither 1 nor 3, extra still drops but no
                // knockback happens.
                if (player.frameTick == 1) {
                    knockBack(2048);
                }
                if (player.frameTick == 3) {
                    knockBack(12288);
                    return;
                }
                break;
            case 6:
                this.extra = 0;
                spawnSplash();
                return;
            case 9:
                spawnPuff();
                return;
            case 11:
                this.extra = 0;
                faceFocusHurt(1);
                return;
            case 13:
                if (GameWorld.hardMode) {
                    this.extra -= 2;
                } else {
                    this.extra -= 4;
                }
                stun(9);
                break;
            default:
                break;
        }
    }

    /**
     * Splits a frame code into the action (low 12 bits), a horizontal flip (bit 15, moved to the
     * sign bit) and a vertical flip (bit 14, moved to bit 30); 0x8001 gives action 1 with
     * Integer.MIN_VALUE. Type 3 reacts only to action 1, and type 28 takes the raw code as its
     * frame.
     */
    protected final void applyFrameCode(int code) {
        int action = code & 0xfff;
        int flipX = (code & 0x8000) == 0 ? 0 : Integer.MIN_VALUE;
        int flipY = (code & 0x4000) == 0 ? 0 : 1073741824;
        switch (this.type) {
            case 3:
                switch (action) {
                    case 1:
                        setState(1);
                        setAnimation(1, flipX | flipY);
                        break;
                    default:
                        break;
                }
                return;
            case 28:
                setFrame(code);
                break;
            default:
                break;
        }
    }

    /**
     * Probes cells along the row at the predicted position (posX + pendingVelX, posY +
     * pendingVelY), from the box's left edge toward its right edge in tile-width steps, so a box
     * narrower than a tile probes only its left edge; for type 6, a tile 0 or 1 cell turns the
     * sprite round with a new rest countdown.
     */
    private void checkEdge() {
        TileMap map = this.stage.getTileMap();
        int tileW = this.stage.getTileMap().tileWidth;
        int left = (this.posX + this.pendingVelX >> 10) + this.boxLeft;
        int right = (this.posX + this.pendingVelX >> 10) + this.boxRight;
        int y = this.posY + this.pendingVelY >> 10;
        for (int x = left; x <= right; x += tileW) {
            int tile = map.getCell(x, y);
            switch (this.type) {
                case 6:
                    if (tile != 0 && tile != 1) {
                        break;
                    }
                    this.velX = 0;
                    this.pendingVelX = 0;
                    this.subState = 0;
                    setCountdown(MathUtil.randomRange(10, 15));
                    if (this.mirrored) {
                        this.pendingVelX = 2048;
                        setFrame(0);
                        return;
                    }
                    this.pendingVelX = -2048;
                    setFrame(Integer.MIN_VALUE);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Type 13 draws only while the stage is busy and it is not in state 2; type 51 first draws its
     * line while in frame 0 or 4 with no vertical pending speed. The body is drawn only when its
     * flipped bounds overlap the 176 by 208 view.
     */
    public final void render(Graphics graphics, int cameraX, int cameraY) {
        switch (this.type) {
            case 13:
                if (this.subState != 2 && this.stage.isBusy()) {
                    break;
                }
                return;
            case 51: {
                if (this.frameIndex != 0 && this.frameIndex != 4 || this.pendingVelY != 0) {
                    break;
                }
                int x = this.posX >> 10;
                int y = (this.posY >> 10) + this.boxTop;
                // setClip replaces any clip left by earlier drawing, so the line is clipped only
                // to the full view; setColor takes 0xRRGGBB, so 16777215 is white.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawLine(x - cameraX, y - cameraY - 2, this.lineX - cameraX, this.lineY - cameraY);
                break;
            }
            default:
                break;
        }
        // Each call decrements a running blinkTimer and draws only on odd results: from 4, the
        // calls see 3 (draw), 2, 1 (draw), then 0 with no draw, and later calls draw normally.
        if (this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
            int screenX = (this.posX >> 10) - cameraX;
            int screenY = (this.posY >> 10) - cameraY;
            int flipX = this.frameFlags & 0x80000000;
            int flipY = this.frameFlags & 0x40000000;
            int minX;
            int maxX;
            // Mirroring negates and swaps the horizontal extents, so minX -5 and maxX 12 become
            // -12 and 5; vertical flipping does the same for y below.
            if (flipX != 0) {
                minX = -this.spriteData.maxX;
                maxX = -this.spriteData.minX;
            } else {
                minX = this.spriteData.minX;
                maxX = this.spriteData.maxX;
            }
            if (screenX + maxX >= 0 && screenX + minX <= 176) {
                int minY;
                int maxY;
                if (flipY != 0) {
                    minY = -this.spriteData.maxY;
                    maxY = -this.spriteData.minY;
                } else {
                    minY = this.spriteData.minY;
                    maxY = this.spriteData.maxY;
                }
                if (screenY + maxY >= 0 && screenY + minY <= 208) {
                    // Drawing errors are printed and do not propagate out of render.
                    try {
                        switch (this.type) {
                            case 13:
                                this.spriteData.draw(graphics, screenX, screenY, this.frameFlags, this.frameTick, this.drawMode);
                                return;
                            default:
                                this.spriteData.draw(graphics, screenX, screenY, this.frameFlags, this.frameTick, this.drawMode);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Compares box edges in pixels: a gap of 4 or less between this left edge and the player's
     * right edge, or between this right edge and the player's left edge while the player is
     * grounded, switches to state 3 with its 5-tick countdown.
     */
    private void checkContact() {
        Sprite player = this.stage.getPlayer();
        int playerLeft = (player.posX >> 10) + player.boxLeft;
        int playerRight = (player.posX >> 10) + player.boxRight;
        int left = (this.posX >> 10) + this.boxLeft;
        int right = (this.posX >> 10) + this.boxRight;
        if (Math.abs(left - playerRight) <= 4 || Math.abs(right - playerLeft) <= 4 && player.grounded) {
            setState(3);
            setAnimation(3, getFacingOffset());
        }
    }

    /**
     * Setting active, which pushes type 3 into state 5.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setHitPoints(int first, int second, int third) {
    }

    /**
     * Spawns actor 35 at this sprite's x, offset vertically by half of boxTop, playing frame 1
     * once; nothing happens when spawnActor returns null.
     */
    private void spawnPuff() {
        Sprite puff = this.stage.spawnActor(35, -1);
        if (puff == null) {
            return;
        }
        puff.setFrame(1);
        puff.posX = this.posX;
        puff.posY = this.posY + (this.boxTop / 2 << 10);
        puff.looping = false;
    }

    /**
     * The default solid set is tiles 1, 3, 4 and 10; type 51 leaves out tile 3, and type 6 with
     * frame flags exactly 4 treats only tile 5 as solid.
     */
    protected final boolean isSolidTile(int tile) {
        switch (this.type) {
            case 6:
                if (this.frameFlags == 4) {
                    return tile == 5;
                }
                break;
            case 51:
                return tile == 1 || tile == 4 || tile == 10;
            default:
                break;
        }
        return tile == 1 || tile == 4 || tile == 3 || tile == 10;
    }

    /**
     * Checks the single cell 80 pixels ahead in the facing direction, on posY's row, for tile 5.
     */
    private boolean isJumpTargetAhead() {
        int x;
        if (this.mirrored) {
            x = (this.posX >> 10) - 80;
        } else {
            x = (this.posX >> 10) + 80;
        }
        int y = this.posY >> 10;
        TileMap map = this.stage.getTileMap();
        return map.getCell(x, y) == 5;
    }

    /**
     * Same spawn as spawnPuff: actor 35 with frame 1, played once, and skipped when spawning
     * returns null.
     */
    private void spawnSplash() {
        Sprite splash = this.stage.spawnActor(35, -1);
        if (splash == null) {
            return;
        }
        splash.setFrame(1);
        splash.posX = this.posX;
        splash.posY = this.posY + (this.boxTop / 2 << 10);
        splash.looping = false;
    }

    /**
     * Three-step walk driven by the inherited chainStep; chainId is compared directly with posX,
     * so it holds a fixed-point x. Step 0 faces it and moves at 4096, step 1 waits until within
     * 4096, and step 2 snaps onto it, stops and returns true.
     */
    protected final boolean walkToChainPoint() {
        switch (this.chainStep) {
            case 0:
                if (this.chainId < this.posX) {
                    setFrame(Integer.MIN_VALUE);
                    this.pendingVelX = -4096;
                } else {
                    setFrame(0);
                    this.pendingVelX = 4096;
                }
                this.chainStep++;
                break;
            case 1:
                if (Math.abs(this.chainId - this.posX) <= 4096) {
                    this.chainStep++;
                }
                break;
            case 2:
                this.posX = this.chainId;
                this.velX = 0;
                this.pendingVelX = 0;
                if (this.mirrored) {
                    setFrame(Integer.MIN_VALUE);
                } else {
                    setFrame(0);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * True when the sprite is far from the focus on both axes (180224 and 212992 are 176 and 208
     * shifted by 10), or when it has left the view on the side it is heading to.
     */
    private boolean isOffScreen() {
        int viewX = this.stage.getInput().cameraX >> 10;
        int screenX = (this.posX >> 10) - viewX;
        if (Math.abs(this.stage.getFocus().posX - this.posX) > 180224 && Math.abs(this.stage.getFocus().posY - this.posY) > 212992) {
            return true;
        }
        if (this.mirrored) {
            if (screenX + this.boxRight < 0) {
                return true;
            }
        } else if (screenX + this.boxLeft > 176) {
            return true;
        }
        return false;
    }

    /**
     * Resetting stepPhase makes type 11's state 2 plan a new approach from step 0.
     */
    private void setGoal(int x, int y) {
        this.goalX = x;
        this.goalY = y;
        this.stepPhase = 0;
    }

    /**
     * The player must be strictly lower than the sprite by less than 104 pixels and within
     * distance pixels horizontally; 50 below and 90 across passes for 100, but a drop of 104
     * pixels never does.
     */
    private boolean isHeroBelowWithin(int distance) {
        if (this.stage.getPlayer().posY - this.posY >> 10 < 104 && this.stage.getPlayer().posY - this.posY > 0) {
            return Math.abs(this.stage.getPlayer().posX - this.posX) >> 10 < distance;
        }
        return false;
    }

    /**
     * Takes the hurt frame's mirror bit from which side of the focus sprite this one is on, then
     * stops all pending motion.
     */
    private void faceFocusHurt(int frame) {
        if (this.posX > this.stage.getFocus().posX) {
            setHurtFrame(frame);
        } else {
            setHurtFrame(frame | 0x80000000);
        }
        this.pendingVelX = 0;
        this.pendingVelY = 0;
    }

    /**
     * Sets hurt frame 9, mirrored by the side of the focus, shows facing frame 1 and stops
     * horizontal drive; state 3 with a 5-tick countdown follows only while extra is above 0,
     * otherwise the end check of update takes over.
     */
    private void stun(int frame) {
        if (this.posX > this.stage.getFocus().posX) {
            setHurtFrame(9);
        } else {
            setHurtFrame(9 | 0x80000000);
        }
        setFacingFrame(1);
        this.pendingVelX = 0;
        if (this.extra > 0) {
            setState(3);
            setCountdown(5);
        }
    }

    /**
     * Adds the mirror bit when mirrored and calls setFrame only when frameFlags differ from the
     * wanted value.
     */
    private void setFacingFrame(int frame) {
        if (!this.mirrored) {
            if (this.frameFlags != frame) {
                setFrame(frame);
                return;
            }
        } else if (this.frameFlags != (frame | 0x80000000)) {
            setFrame(frame | 0x80000000);
        }
    }

    /**
     * The player's side sets mirrored; an equal x counts as not mirrored.
     */
    private void faceHero() {
        if (this.stage.getPlayer().posX < this.posX) {
            this.mirrored = true;
            return;
        }
        this.mirrored = false;
    }

    /**
     * Type 13 skips the superclass AI while the stage is not busy; every other type always runs
     * it.
     */
    public final void updateAI() {
        switch (this.type) {
            case 13:
                if (!this.stage.isBusy()) {
                    return;
                }
                super.updateAI();
                return;
            default:
                super.updateAI();
                return;
        }
    }

    /**
     * Type 13's own left-wall sweep, run only while moving left, over rows from 20 pixels below
     * the box top to the box bottom at the position after velY; other types use the superclass
     * check.
     */
    protected final boolean resolveWallLeft() {
        if (this.type != 13) {
            return super.resolveWallLeft();
        }
        if (this.velX >= 0) {
            return false;
        }
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int startX = ((this.posX >> 10) + this.boxLeft) / tileW * tileW;
        int nextX = (this.posX + this.velX >> 10) + this.boxLeft;
        int endX;
        // Rounds down for negative x, since integer division rounds toward zero: nextX -3 with
        // tileW 16 gives 0 - 16 = -16 rather than 0.
        if (nextX >= 0) {
            endX = nextX / tileW * tileW;
        } else {
            endX = (nextX + 1) / tileW * tileW - tileW;
        }
        int startY = ((this.posY + this.velY >> 10) + this.boxTop + 20) / tileH * tileH;
        int endY = ((this.posY + this.velY >> 10) + this.boxBottom) / tileH * tileH;
        int[] hit = {0};
        for (int y = startY; y <= endY; y += tileH) {
            // A hit puts the left edge flush with the cell after hit[0] and clears the pending
            // speed.
            if (sweepTiles(startX, y, endX, y, -tileW, 0, hit, 3)) {
                this.pendingVelX = 0;
                this.velX = (hit[0] + tileW << 10) - (this.posX + (this.boxLeft << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of resolveWallLeft for rightward motion; a hit leaves the right edge one pixel
     * before hit[0].
     */
    protected final boolean resolveWallRight() {
        if (this.type != 13) {
            return super.resolveWallRight();
        }
        if (this.velX <= 0) {
            return false;
        }
        int tileW = this.stage.getTileMap().tileWidth;
        int tileH = this.stage.getTileMap().tileHeight;
        int startX = ((this.posX >> 10) + this.boxRight) / tileW * tileW;
        int endX = ((this.posX + this.velX >> 10) + this.boxRight) / tileW * tileW;
        int startY = ((this.posY + this.velY >> 10) + this.boxTop + 20) / tileH * tileH;
        int endY = ((this.posY + this.velY >> 10) + this.boxBottom) / tileH * tileH;
        int[] hit = {0};
        for (int y = startY; y <= endY; y += tileH) {
            if (sweepTiles(startX, y, endX, y, tileW, 0, hit, 4)) {
                this.pendingVelX = 0;
                this.velX = (hit[0] - 1 << 10) - (this.posX + (this.boxRight << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * These wrappers pass straight through to the inherited countdown, removal and effect helpers.
     */
    private void setCountdown(int value) {
        startCountdown(value);
    }

    private boolean countdown() {
        return tickCountdown();
    }

    private void destroy() {
        die();
    }

    private void setHurtFrame(int frameFlag) {
        spawnPair(frameFlag);
    }
}

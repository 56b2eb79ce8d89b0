/*
 * Implements several kinds of level actor in one Sprite subclass, choosing each behaviour by
 * switching on the inherited type code. loadFromBytes reads a kind's settings from its level
 * record, init seeds the spawned kind 56, updateAI advances a per-kind state machine held in
 * lastTile, onMove and the two resolve overrides clip motion against the tile map, and render
 * draws lines beneath the sprite. Positions and velocities are fixed point with 10 fractional
 * bits, so >> 10 yields pixels, and motion is requested through pendingVelX and pendingVelY. Kind
 * 21 moves the player through pushPlayer, carryPlayer, resolveCollision, boostAfterRelease and
 * setLockTarget, while kind 39 is a hook on a line that other classes drive through initRope,
 * findTargetIndex, aimAt, changeState, the anchor setters and addSwing. The static angleStep,
 * speedCap and maxSwing are shared by all instances, so setting one in any actor changes it for
 * the rest.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;
import com.obvilio.util.MathUtil;
import com.obvilio.engine.ActorAnimation;
import com.obvilio.engine.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * Most kinds keep their current state number in the inherited lastTile field and change it from
 * updateAI, applyFrameCode, the begin methods and setState. Each field below is used only by the
 * kinds whose branches read it and stays at its default for the others.
 */
public final class Grappler extends Sprite {
    /**
     * Kind 43, moveMode 0: countdown length read from data[7]. A positive value makes
     * applyFrameCode's frame 2 set turned, and state 2 then starts this countdown before state 3
     * may play frame 1.
     */
    private int frameDown;
    private int subType;
    /**
     * Kind 43 layout switch from data[11]: 0 reads frameDown from data[7], 1 reads frameAlt from
     * data[7] and lets state 0 open on its own once that sprite is gone.
     */
    private int moveMode;
    /**
     * Kind 43: while true, state 3 runs its countdown and then plays frame 1 back toward state 0;
     * while false the countdown is not ticked and the actor stays in state 3.
     */
    private boolean turned;
    /**
     * Kind 43, moveMode 1: sprite index polled in state 0; a null from stage.getSprite opens the
     * actor.
     */
    private int frameAlt;
    /**
     * Kinds 43 and 44: passed to enterStage, either as the start position (extraA, extraB + 1) or,
     * shifted left by 14, as transition coordinates.
     */
    private int extraA;
    private int extraB;
    /**
     * Kind 44: two sprite indexes from data[11] and data[12]. State 0 opens only when both are
     * positive and both sprites are gone, so a zero in either turns the automatic opening off.
     */
    private int triggerA;
    private int triggerB;
    /**
     * Kind 33 countdown lengths: walkFrameA is the wait in state 3 and walkFrameB the wait in
     * state 0; mode 1 loads both from data[8].
     */
    private int walkFrameA;
    private int walkFrameB;
    /**
     * Kind 33 gating from data[7]: mode 0 sets flagWaiting so both wait states run their
     * countdowns, mode 1 sets flagPursuit and gates them by previousState, and mode 2 clears both
     * so states 0 and 3 never move on by themselves.
     */
    private boolean flagWaiting;
    private boolean flagPursuit;
    /**
     * Kind 33, mode 1: frame index captured at load. A start on frame 0 or 4 keeps state 0 from
     * moving on, and a start on frame 3 or 7 keeps state 3 from moving on.
     */
    private int previousState;
    /**
     * Kind 33, state 4: after the countdown, true leads to state 1 (frame 1 or 5) and false to
     * state 2 (frame 2 or 6).
     */
    protected boolean active;
    /**
     * Kind 19 contact flags: touchLeft is set by resolveCeiling when the upward sweep hits a tile,
     * touchRight by resolveLanding when the downward sweep does. Each resolve clears its own flag
     * first, and updateAI clears both after acting on them.
     */
    private boolean touchLeft;
    private boolean touchRight;
    /**
     * Kind 19: pixel point on the ceiling found at load, where render ends the line; both stay 0
     * if the upward sweep found nothing.
     */
    private int lineX;
    private int lineY;
    /**
     * Kind 19: countdown from data[9], started at load before the first move out of state 0.
     */
    private int baseFrame;
    /**
     * Kind 19 speeds from data[7] and data[8], moved into fixed point. State 0 leaves upward at
     * minSpeed, or downward at maxSpeed when it last touched the ceiling, and a launch uses three
     * times minSpeed upward. Bytes are signed, so values above 127 read as negative.
     */
    private int minSpeed;
    private int maxSpeed;
    /**
     * Kind 19: length of the countdown started at launch; state 3 ticks it only while touching the
     * ceiling.
     */
    private int jumpFrame;
    /**
     * Degrees the hook turns per tick in states 1 and 4. It is static, so initRope's choice of +45
     * or -45 from the platform's facing applies to every instance.
     */
    private static int angleStep = 45;
    /**
     * Kind 39 swing: degrees moved per tick, recomputed each tick as swingAmp / 4 held between 3
     * and 10.
     */
    private int swingStep;
    /**
     * Kind 39: current swing angle in degrees, held between -swingAmp and +swingAmp.
     */
    private int swingAngle;
    /**
     * Kind 39: angle in degrees toward the target, set by aimAt and again on arrival in state 2;
     * state 4 stops rotating when angle crosses it.
     */
    private int targetAngle;
    /**
     * Kind 39: current hook angle in degrees. It stays within 0..359 when angleStep is positive
     * and within -359..0 when it is negative, because Java's % keeps the sign.
     */
    private int angle;
    /**
     * Kind 39 pivot in fixed point. The hook circles it at radius 30 in states 1 and 4, and states
     * 3 and 5 move it and the platform together.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Kind 39: horizontal travel per tick in pixels used by moveToTarget; initRope sets it to 16.
     */
    private int ropeSpeed;
    /**
     * Kind 39: 1 while swingAngle is decreasing, 2 while it is increasing.
     */
    private int swingDir;
    /**
     * Kind 39: rope length in pixels at which state 3 stops pulling in and the swing begins.
     */
    private int minLength;
    /**
     * Upper bound addSwing puts on swingAmp; static and shared.
     */
    private static int maxSwing = 60;
    /**
     * Kind 39: sprite index stored by initRope and read by aimAt.
     */
    private int targetIndex;
    /**
     * Kind 39: swing amplitude in degrees. Each turn at an end takes 2 off, addSwing adds 6, and
     * it is kept between 0 and maxSwing.
     */
    private int swingAmp;
    /**
     * Up to five candidate sprite indexes gathered by findTargetIndex, with -1 in unused slots;
     * nearbyCount counts the filled ones.
     */
    private int[] nearbyIds;
    private int nearbyCount;
    /**
     * Kind 39: hook destination in fixed point, copied from the aimed sprite.
     */
    private int targetX;
    private int targetY;
    /**
     * Kind 39 scratch: fixed-point offsets between hook, anchor and target, rewritten by aimAt,
     * state 2 and moveToTarget.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Kind 39: a fixed-point offset divided by ropeLength in pixels, so the ratio comes out scaled
     * by 1024 before it is passed to MathUtil.asinDeg.
     */
    private int dirRatio;
    /**
     * Kind 39: rope length in pixels, from MathUtil.sqrt of the squared pixel offsets.
     */
    private int ropeLength;
    /**
     * Reset to 0 by setState each time the state actually changes.
     */
    private int stateTicks;
    /**
     * Kind 30: frame from data[7], restored when frame 5 sits on a map cell of 0.
     */
    private int returnState;
    /**
     * Kind 21: fixed-point travel from home, (data[9] * 16 + data[10]) pixels; boostAfterRelease
     * forces its sign to match the direction of travel. Example: data[9] 2 and data[10] 8 give 40
     * pixels, or 40960 in fixed point.
     */
    private int bounceOffset;
    /**
     * Kind 21: countdown length spent at the far end before the return trip.
     */
    private int restFrame;
    /**
     * Kind 21: speed in pixels per step, fixed at 5 by loadFromBytes.
     */
    private int bounceSpeed;
    /**
     * Kind 21: home position in fixed point; the return trip in state 2 stops on startY.
     */
    private int startX;
    private int startY;
    /**
     * Kind 21: fixed-point far-end y, startY + bounceOffset, set by boostAfterRelease for
     * directions 0 and 1.
     */
    private int bounceLimit;
    /**
     * Kind 21 direction from data[8]: 0 goes up first, 1 down, 2 left, 3 right, and 4 switches to
     * the timed frame sequence of states 3 and 4.
     */
    private int moveDir;
    /**
     * Kind 21: set by boostAfterRelease and cleared when the return trip starts, so state 0 runs
     * its rest countdown only at the far end.
     */
    private boolean bouncing;
    /**
     * Kind 21, direction 4: the first countdown (data[10]); fireFrame (data[11]) is the countdown
     * started when frame 1 is shown.
     */
    private int animFrame;
    private int fireFrame;
    /**
     * Kind 21: true only during the carryPlayer calls made as a move starts, which makes
     * carryPlayer hand the player the new velocity instead of shifting its position.
     */
    private boolean bounceActive;
    /**
     * Kind 21 lock mode: pendingVelY was zero this tick, so a downward move that starts now also
     * pushes the player.
     */
    private boolean wasStill;
    /**
     * Kind 21 lock mode: target id from setLockTarget, -1 when there is none; while it is set,
     * each tick moves toward savedX, savedY.
     */
    private int lockedTarget;
    /**
     * Kind 21 lock mode: fixed-point destination, equal to the position once the actor has
     * arrived.
     */
    private int savedX;
    private int savedY;
    /**
     * Per-tick cap in fixed point for lock-mode moves, 5 pixels at start. setLockTarget lowers it
     * to 4096 (4 pixels), and because it is static the change holds for every instance.
     */
    private static int speedCap = 5120;
    /**
     * Kind 21: kind value from setLockTarget; a nonzero value makes onMove clip against walls on
     * the right in lock mode.
     */
    private int lockKind;
    /**
     * Kind 21: set by boost; once true, the lock-mode branch of updateAI does nothing more.
     */
    private boolean launched;
    /**
     * Kind 56: orbit radius in pixels; the orbit centre sits this far from the start position, on
     * the player's side.
     */
    private int orbitRadius;
    /**
     * Kind 56: orbit angle in degrees, advanced by orbitStep each tick until it reaches 45.
     */
    private int orbitPhase;
    private int orbitStep;
    /**
     * Kind 56 orbit orientation: orbitLeft picks the sign of the horizontal term and orbitUp the
     * sign of the vertical one.
     */
    private boolean orbitLeft;
    private boolean orbitUp;
    private int orbitCenterX;
    private int orbitCenterY;
    /**
     * Kind 56: fixed-point offset from this sprite to the player at the moment of contact, kept
     * while it follows the player.
     */
    private int carryDx;
    private int carryDy;
    /**
     * Kind 56: homing cap per axis, 30720 in fixed point, or 30 pixels per tick.
     */
    private int maxMoveStep;
    /**
     * Kind 56: countdown before it chooses between orbiting and homing.
     */
    private int spawnDelay;
    /**
     * Kind 55: the kind to spawn when broken (22, 30 or 56) and the parameter passed to its init.
     */
    private int setupKind;
    private int setupParam;

    /**
     * Sets defaults that loadFromBytes, init and initRope do not always overwrite. lockedTarget
     * starts at -1, so a fresh lock-mode actor has no target.
     */
    public Grappler(int kind, ActorAnimation stage) {
        super(kind, stage);
        this.swingStep = 10;
        this.minLength = 80;
        this.nearbyIds = new int[5];
        this.lockedTarget = -1;
        this.orbitRadius = 50;
        this.orbitStep = 10;
        this.maxMoveStep = 30720;
        this.spawnDelay = 6;
    }

    /**
     * Runs one tick of logic chosen by type. Most kinds set lastTile, the frame, a countdown and
     * pendingVelX/pendingVelY, while some also move the player, change player counters, spawn
     * sprites or remove themselves with die. Kinds 22 and 40 do nothing here.
     */
    public final void updateAI() {
        switch (this.type) {
            case 19: {
                // One-shot request flags, each handled once and then cleared. pendingRender
                // launches the actor upward at three times minSpeed into state 3 with a countdown
                // of 10.
                if (this.pendingUpdate) {
                    this.spawnEffect(9, 0, 0);
                    this.pendingUpdate = false;
                }
                if (this.pendingRender) {
                    this.jumpFrame = 10;
                    this.pendingVelY = -this.minSpeed * 3;
                    this.lastTile = 3;
                    this.startCountdown(this.jumpFrame);
                    this.spawnEffect(1, 0, 0);
                    this.pendingRender = false;
                }
                // Kind 19 cycle: state 0 waits out a countdown, state 1 moves until a resolve
                // flags contact, and state 3 follows a launch.
                switch (this.lastTile) {
                    case 0:
                        // When the wait ends, the actor moves away from the surface it last
                        // touched: down at maxSpeed after the ceiling, otherwise up at minSpeed.
                        // Clearing both flags lets the next contact be seen afresh.
                        if (this.tickCountdown()) {
                            this.lastTile = 1;
                            this.setFrame(1);
                            if (this.touchLeft) {
                                this.pendingVelY = this.maxSpeed;
                            } else {
                                this.pendingVelY = -this.minSpeed;
                            }
                            this.touchLeft = false;
                            this.touchRight = false;
                        }
                        break;
                    case 1:
                        // Either contact stops the move at once; velY is zeroed as well as
                        // pendingVelY, so nothing of this step carries on.
                        if (this.touchLeft || this.touchRight) {
                            this.lastTile = 0;
                            this.velY = 0;
                            this.pendingVelY = 0;
                        }
                        break;
                    case 3:
                        // After a launch the actor waits until the ceiling is reached, then shows
                        // frame 0 and only then ticks the launch countdown before going back to
                        // state 0.
                        if (this.touchLeft) {
                            this.setFrame(0);
                            if (this.tickCountdown()) {
                                this.lastTile = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Runs in every state: touching the player hands the contact to the player's
                // onCollide.
                Player2 player = this.stage.getPlayer();
                if (this.collidesWith(player, 0)) {
                    player.onCollide(this);
                }
                return;
            }
            case 21: {
                // Lock mode, chosen by stage.isReady(): the actor glides to the point stored by
                // setLockTarget instead of running the bounce states below.
                if (this.stage.isReady()) {
                    // The player is moved by the velocity set last tick before a new one is worked
                    // out.
                    if (Player2.grounded2 || Player2.inWater) {
                        this.pushPlayer();
                    }
                    if (!this.launched) {
                        if (this.pendingVelY == 0) {
                            this.wasStill = true;
                        }
                        // Moves along the larger axis at speedCap and scales the other axis to
                        // stay on the straight line. Example with speedCap 5120: from (0, 0) to
                        // (10240, 5120) dx is larger, so pendingVelX is 5120 and pendingVelY is
                        // 5120 * 5120 / 10240 = 2560.
                        if (this.lockedTarget != -1) {
                            int srcX = this.posX;
                            int srcY = this.posY;
                            int tgtX = this.savedX;
                            int tgtY = this.savedY;
                            int step = speedCap;
                            int absdx = Math.abs(tgtX - srcX);
                            int absdy = Math.abs(tgtY - srcY);
                            boolean arrived;
                            if (absdx > absdy) {
                                if (absdx < step) {
                                    arrived = true;
                                } else {
                                    if (tgtX != srcX) {
                                        this.pendingVelX = (tgtX > srcX) ? step : -step;
                                        this.pendingVelY = this.pendingVelX * (tgtY - srcY) / (tgtX - srcX);
                                    } else {
                                        this.pendingVelY = tgtY - srcY;
                                        this.pendingVelX = 0;
                                    }
                                    arrived = false;
                                }
                            } else if (absdy < step) {
                                arrived = true;
                            } else {
                                if (tgtY != srcY) {
                                    this.pendingVelY = (tgtY > srcY) ? step : -step;
                                    this.pendingVelX = this.pendingVelY * (tgtX - srcX) / (tgtY - srcY);
                                } else {
                                    this.pendingVelY = 0;
                                    this.pendingVelX = tgtX - srcX;
                                }
                                arrived = false;
                            }
                            // Once the larger distance is under one step, the exact remainder is
                            // used so the actor lands on savedX, savedY.
                            if (arrived) {
                                this.pendingVelX = this.savedX - this.posX;
                                this.pendingVelY = this.savedY - this.posY;
                            }
                            // keep a horizontal move from pushing into the player
                            if ((this.pendingVelX != 0) && (this.pendingVelY == 0)) {
                                // If a purely horizontal move would overlap sprite 0 while sprite
                                // 0's x lies past the moved right edge, the move is shortened so
                                // that edge stops one pixel left of sprite 0's box. The vertical
                                // test allows one pixel above the top, so a sprite standing on the
                                // edge still counts.
                                Sprite a = this.stage.getSprite(0);
                                int aL = (a.posX >> 10) + a.boxLeft;
                                int aR = (a.posX >> 10) + a.boxRight;
                                int aT = (a.posY >> 10) + a.boxTop;
                                int aB = (a.posY >> 10) + a.boxBottom;
                                int aX = a.posX >> 10;
                                int bL = (this.posX + this.pendingVelX >> 10) + this.boxLeft;
                                int bR = (this.posX + this.pendingVelX >> 10) + this.boxRight;
                                int bT = (this.posY + this.pendingVelY >> 10) + this.boxTop;
                                int bB = (this.posY + this.pendingVelY >> 10) + this.boxBottom;
                                if ((aR >= bL) && (aL <= bR) && (aB >= bT - 1) && (aT <= bB) && (aX > bR)) {
                                    this.pendingVelX += ((aL - 1 - bR) << 10);
                                }
                            }
                        }
                        // A downward move starting from rest pushes the player straight away, so
                        // the player takes the new downward velocity on the same tick.
                        if ((this.pendingVelY > 0) && this.wasStill) {
                            this.pushPlayer();
                        }
                        this.wasStill = false;
                    }
                    return;
                }
                // Bounce cycle for directions 0 to 3: boostAfterRelease starts the outward trip in
                // state 1, state 1 stops at bounceLimit and rests in state 0, state 0 then starts
                // the return in state 2, and state 2 stops at the start back in state 0. Direction
                // 4 uses states 3 and 4 instead.
                switch (this.lastTile) {
                    case 0:
                        // The countdown is ticked only while bouncing is set or the direction is
                        // 4. After the return trip, with bouncing already cleared, the actor rests
                        // in state 0 until boostAfterRelease is called again.
                        if ((!this.bouncing && this.moveDir != 4) || !this.tickCountdown()) {
                            return;
                        }
                        this.bouncing = false;
                        this.lastTile = 2;
                        // The return trip runs opposite to the outward one at bounceSpeed pixels
                        // per step. For vertical moves, bounceActive makes carryPlayer give the
                        // player the new velocity.
                        switch (this.moveDir) {
                            case 0:
                                this.bounceActive = true;
                                this.pendingVelY = (this.bounceSpeed << 10);
                                this.carryPlayer();
                                this.bounceActive = false;
                                return;
                            case 1:
                                this.bounceActive = true;
                                this.pendingVelY = -(this.bounceSpeed << 10);
                                this.carryPlayer();
                                this.bounceActive = false;
                                return;
                            case 2:
                                this.pendingVelX = (this.bounceSpeed << 10);
                                return;
                            case 3:
                                this.pendingVelX = -(this.bounceSpeed << 10);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (this.moveDir) {
                            case 0:
                                // Direction 0 travels up, so passing above bounceLimit ends the
                                // trip. posY minus pendingVelY is taken as where the actor stood
                                // before this step, so pendingVelY becomes the exact distance from
                                // there to the limit while posY is snapped onto it.
                                if (this.posY < this.bounceLimit) {
                                    this.pendingVelY = this.bounceLimit - (this.posY - this.pendingVelY);
                                    this.posY = this.bounceLimit;
                                    this.lastTile = 0;
                                    this.startCountdown(this.restFrame);
                                }
                                break;
                            case 1:
                                if (this.posY > this.bounceLimit) {
                                    this.pendingVelY = this.bounceLimit - (this.posY - this.pendingVelY);
                                    this.posY = this.bounceLimit;
                                    this.lastTile = 0;
                                    this.startCountdown(this.restFrame);
                                }
                                break;
                            default:
                                break;
                        }
                        // The player is carried while the actor moves; on the tick the trip ends,
                        // the carry uses the clipped pendingVelY before it is zeroed.
                        if (Player2.grounded2 || Player2.inWater) {
                            this.carryPlayer();
                        }
                        // Arrival clears both velocity pairs so the actor rests exactly on the
                        // limit.
                        if (this.lastTile == 0) {
                            this.velY = 0;
                            this.pendingVelY = 0;
                            this.velX = 0;
                            this.pendingVelX = 0;
                        }
                        return;
                    case 2:
                        switch (this.moveDir) {
                            case 0:
                                // For direction 0 the return trip goes down, so passing below
                                // startY ends it. The same snap as in state 1 is used, but no rest
                                // countdown starts because bouncing is already false.
                                if (this.posY > this.startY) {
                                    this.pendingVelY = this.startY - (this.posY - this.pendingVelY);
                                    this.posY = this.startY;
                                    this.lastTile = 0;
                                }
                                break;
                            case 1:
                                if (this.posY < this.startY) {
                                    this.pendingVelY = this.startY - (this.posY - this.pendingVelY);
                                    this.posY = this.startY;
                                    this.lastTile = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (Player2.grounded2 || Player2.inWater) {
                            this.carryPlayer();
                        }
                        if (this.lastTile == 0) {
                            this.velY = 0;
                            this.pendingVelY = 0;
                            this.velX = 0;
                            this.pendingVelX = 0;
                        }
                        return;
                    case 3:
                        // Direction 4: after the first countdown, frame 0 moves on to frame 1 in
                        // state 4 with the fireFrame countdown.
                        if (this.tickCountdown()) {
                            switch (this.frameIndex) {
                                case 0:
                                    this.lastTile = 4;
                                    this.setFrame(1);
                                    this.startCountdown(this.fireFrame);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            case 22:
                return;
            case 30: {
                switch (this.frameIndex) {
                    // Frame 5 checks the map cell at the tile containing its position; a cell
                    // value of 0 switches the frame back to returnState and skips the touch test
                    // this tick.
                    case 5: {
                        TileMap tm = this.stage.getTileMap();
                        int tileW = this.stage.getTileMap().tileWidth;
                        int tileH = this.stage.getTileMap().tileHeight;
                        if (tm.getCell((this.posX >> 10) / tileW * tileW, (this.posY >> 10) / tileH * tileH) == 0) {
                            this.setFrame(this.returnState);
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // What a touch by sprite 0 does depends on the frame. Frame 2, taken only when
                // stage.state is not 4, shows a message and, below capacity, raises Player2.health
                // by 1 in chapter 3 or by 2 in chapter 10 (0 otherwise) and copies it to ammo.
                // Frames 4, 6 and 7 each enable one overlay flag. Every handled frame then calls
                // die.
                if (this.stage.getSprite(0).collidesWith(this, 0)) {
                    switch (this.frameIndex) {
                        case 2:
                            if (this.stage.state != 4) {
                                this.stage.showMessage("610");
                                if (Player2.health < Player2.healthCapacity) {
                                    if (this.stage.game.chapter == 3) {
                                        Player2.health++;
                                    } else if (this.stage.game.chapter == 10) {
                                        Player2.health += 2;
                                    }
                                    Player2.ammo = Player2.health;
                                    this.stage.getPlatform().messageShowing = true;
                                }
                                this.die();
                            }
                            return;
                        case 4:
                            this.stage.overlay.enableFlag(0);
                            this.die();
                            return;
                        case 6:
                            this.stage.overlay.enableFlag(0x13);
                            this.die();
                            return;
                        case 7:
                            this.stage.overlay.enableFlag(0x12);
                            this.die();
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 33:
                // Kind 33 loops through four frames in one of two banks, 0 to 3 or 4 to 7 chosen
                // by frameIndex < 4, keeping mirrorBits. State 0 waits, state 2 plays frame 2 or 6
                // to its end, state 3 waits walkFrameA, and state 1 plays frame 1 or 5 to its end,
                // then returns to state 0 with walkFrameB.
                switch (this.lastTile) {
                    case 0:
                        // State 0 is left only when flagWaiting is set, or flagPursuit is set and
                        // previousState is neither 0 nor 4, and the countdown has run out. Because
                        // of the short-circuit, the countdown is not ticked at all while this gate
                        // is shut.
                        if ((!this.flagWaiting && (!this.flagPursuit || this.previousState == 0 || this.previousState == 4)) || !this.tickCountdown()) {
                            return;
                        }
                        this.lastTile = 2;
                        if (this.frameIndex < 4) {
                            this.setFrame(0x2 | this.mirrorBits);
                        } else {
                            this.setFrame(0x6 | this.mirrorBits);
                        }
                        return;
                    case 1:
                        if (this.frameEnded) {
                            this.lastTile = 0;
                            if (this.frameIndex < 4) {
                                this.setFrame(0x0 | this.mirrorBits);
                            } else {
                                this.setFrame(0x4 | this.mirrorBits);
                            }
                            this.startCountdown(this.walkFrameB);
                        }
                        return;
                    case 2:
                        if (this.frameEnded) {
                            this.lastTile = 3;
                            if (this.frameIndex < 4) {
                                this.setFrame(0x3 | this.mirrorBits);
                            } else {
                                this.setFrame(0x7 | this.mirrorBits);
                            }
                            this.startCountdown(this.walkFrameA);
                        }
                        return;
                    case 3:
                        // Same gate as state 0, here blocked in pursuit mode by a start on frame 3
                        // or 7.
                        if ((!this.flagWaiting && (!this.flagPursuit || this.previousState == 3 || this.previousState == 7)) || !this.tickCountdown()) {
                            return;
                        }
                        this.lastTile = 1;
                        if (this.frameIndex < 4) {
                            this.setFrame(0x1 | this.mirrorBits);
                        } else {
                            this.setFrame(0x5 | this.mirrorBits);
                        }
                        return;
                    case 4:
                        // After the countdown, active picks state 1 or state 2 in the same frame
                        // bank.
                        if (this.tickCountdown()) {
                            if (this.active) {
                                this.lastTile = 1;
                                if (this.frameIndex < 4) {
                                    this.setFrame(0x1 | this.mirrorBits);
                                } else {
                                    this.setFrame(0x5 | this.mirrorBits);
                                }
                            } else {
                                this.lastTile = 2;
                                if (this.frameIndex < 4) {
                                    this.setFrame(0x2 | this.mirrorBits);
                                } else {
                                    this.setFrame(0x6 | this.mirrorBits);
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 39: {
                // Kind 39 states: 0 idle and not drawn, 1 hook circling the anchor, 4 circling
                // until it points at targetAngle, 2 hook flying to the target, 3 anchor pulled in,
                // 5 swinging.
                switch (this.lastTile) {
                    case 1:
                        // applyAngle sets the velocity that puts the hook on the radius-30 circle
                        // at angle, and angle then advances by angleStep. With angleStep -45 the
                        // sequence runs 0, -45, ..., -315, 0, because % keeps the sign.
                        this.applyAngle(this.angle);
                        if (this.lastTile == 1 || this.lastTile == 4) {
                            this.angle = (this.angle + angleStep) % 360;
                        }
                        break;
                    // Arrival is when the remaining x distance is smaller than one step's x. The
                    // hook then snaps onto the target and stops, the rope length and targetAngle
                    // are measured from the anchor, and state 3 starts.
                    case 2:
                        // reached the target: measure the rope and its angle
                        if (Math.abs(this.targetX - this.posX) < Math.abs(this.pendingVelX)) {
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                            this.pendingVelX = 0;
                            this.pendingVelY = 0;
                            this.deltaX = this.posX - this.anchorX;
                            this.deltaY = this.posY - this.anchorY;
                            // Length in pixels; dirRatio is the fixed-point x offset over it, a
                            // ratio scaled by 1024. Example: an x offset of -30 pixels (-30720) on
                            // a 50-pixel rope gives -614.
                            this.ropeLength = MathUtil.sqrt((this.deltaX >> 10) * (this.deltaX >> 10) + (this.deltaY >> 10) * (this.deltaY >> 10));
                            this.dirRatio = this.deltaX / this.ropeLength;
                            if (this.deltaX > 0) {
                                if (this.dirRatio < 0) {
                                    int k = 90 + MathUtil.asinDeg(-this.dirRatio, 0, 90) + 1;
                                    System.out.println(k);
                                    this.targetAngle = k;
                                }
                            } else if (this.deltaX == 0) {
                                // A rope with no x offset counts as 180 degrees.
                                this.targetAngle = 180;
                            } else if (this.dirRatio < 0) {
                                int k = 180 + MathUtil.asinDeg(-this.dirRatio, 0, 90) + 1;
                                System.out.println(k);
                                this.targetAngle = k;
                            }
                            this.setState(3);
                        }
                        break;
                    case 3: {
                        // pull the anchor in until the rope is short enough to swing
                        this.pendingVelX = 0;
                        // Each tick the anchor is placed ropeLength away from the hook along
                        // targetAngle + 180 and the platform is moved there, then the rope shrinks
                        // by 10 pixels. Example: 120 pixels reaches 80 after four ticks; the fifth
                        // gives 70, which is clamped to minLength and starts the swing.
                        this.pendingVelY = 0;
                        int ax = this.posX + this.ropeLength * MathUtil.cosine(180 + this.targetAngle);
                        int ay = this.posY + this.ropeLength * MathUtil.sine(180 + this.targetAngle);
                        this.anchorX = ax;
                        this.anchorY = ay;
                        this.stage.getPlatform().placeAt(this.anchorX, this.anchorY);
                        this.ropeLength -= 10;
                        if (this.ropeLength < this.minLength) {
                            this.ropeLength = this.minLength;
                            this.setState(5);
                            // The swing starts from targetAngle - 180 with that size as its
                            // amplitude, heading back toward 0. Example: targetAngle 210 gives
                            // swingAngle 30, swingAmp 30 and swingDir 1.
                            this.swingAngle = this.targetAngle - 180;
                            this.swingAmp = Math.abs(this.swingAngle);
                            if (this.swingAngle < 0) {
                                this.swingDir = 2;
                            } else {
                                this.swingDir = 1;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Like state 1, but stops when this step would carry angle past
                        // targetAngle. from and to are shifted by 360 when angle is negative so
                        // the crossing test compares positive values. Example: angle 180, step 45
                        // and target 200 give from 180 and to 225, so angle snaps to 200 and
                        // moveToTarget starts state 2.
                        this.applyAngle(this.angle);
                        int from = this.angle;
                        int to = (this.angle + angleStep) % 360;
                        if (from < 0) {
                            from += 360;
                            to += 360;
                        }
                        if (this.angle >= 0) {
                            if (from <= this.targetAngle && to > this.targetAngle) {
                                this.angle = this.targetAngle;
                                this.applyAngle(this.angle);
                                this.moveToTarget();
                            }
                        } else if (from >= this.targetAngle && to < this.targetAngle) {
                            // Negative branch example: angle -90 with step -45 gives from 270 and
                            // to 225; a target of 250 lies between them, so angle becomes 250 -
                            // 360 = -110.
                            this.angle = this.targetAngle - 360;
                            this.applyAngle(this.angle);
                            this.moveToTarget();
                        }
                        // Skipped once moveToTarget has switched to state 2, so the snapped angle
                        // is kept.
                        if (this.lastTile == 1 || this.lastTile == 4) {
                            this.angle = (this.angle + angleStep) % 360;
                        }
                        break;
                    }
                    case 5:
                        // pendulum swing with decaying amplitude
                        this.anchorX = this.posX + this.ropeLength * MathUtil.cosine(this.swingAngle);
                        // The anchor and platform follow the swing angle around the hook each
                        // tick.
                        this.anchorY = this.posY + this.ropeLength * MathUtil.sine(this.swingAngle);
                        this.stage.getPlatform().placeAt(this.anchorX, this.anchorY);
                        // The step is a quarter of the amplitude, held to 3..10, so wide swings
                        // move faster than small ones. Example: swingAmp 30 gives a step of 7.
                        this.swingStep = this.swingAmp >> 2;
                        if (this.swingStep > 10) {
                            this.swingStep = 10;
                        }
                        if (this.swingStep <= 3) {
                            this.swingStep = 3;
                        }
                        // With no amplitude left, the swing stops at 0.
                        if (this.swingAmp == 0) {
                            this.swingAngle = 0;
                            break;
                        }
                        switch (this.swingDir) {
                            case 1:
                                // Passing an end clamps onto it, turns around and loses 2 degrees
                                // of amplitude. Example: swingAngle -25, step 7 and amplitude 30
                                // would reach -32, past -30, so the angle becomes -30, swingDir 2
                                // and swingAmp 28.
                                if (this.swingAngle - this.swingStep < -this.swingAmp) {
                                    this.swingAngle = -this.swingAmp;
                                    this.swingDir = 2;
                                    this.swingAmp -= 2;
                                    break;
                                }
                                this.swingAngle -= this.swingStep;
                                break;
                            case 2:
                                if (this.swingAngle + this.swingStep > this.swingAmp) {
                                    this.swingAngle = this.swingAmp;
                                    this.swingDir = 1;
                                    this.swingAmp -= 2;
                                    break;
                                }
                                this.swingAngle += this.swingStep;
                                break;
                            default:
                                break;
                        }
                        if (this.swingAmp < 0) {
                            this.swingAmp = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Every state except 1 shows frame 0.
                if (this.lastTile != 1) {
                    this.setFrame(0);
                }
                return;
            }
            case 40:
                return;
            case 43:
                // Kind 43 cycle: state 0 rests on frame 0; state 2 plays frame 2 to its end and
                // then shows frame 3 in state 3; state 3 calls enterStage every tick and, when
                // turned, counts down to frame 1 in state 1; state 1 plays to its end back to
                // frame 0.
                switch (this.lastTile) {
                    case 0:
                        // Only moveMode 1 opens on its own, once sprite frameAlt no longer exists,
                        // and never while stage.state is 4 or 5.
                        if (this.moveMode == 1) {
                            switch (this.stage.state) {
                                case 4:
                                case 5:
                                    break;
                                default:
                                    if (this.stage.getSprite(this.frameAlt) == null) {
                                        this.setFrame(2);
                                        this.lastTile = 2;
                                        this.turned = false;
                                    }
                                    break;
                            }
                        }
                        return;
                    case 1:
                        if (this.frameEnded) {
                            this.setFrame(0);
                            this.lastTile = 0;
                            this.turned = false;
                        }
                        return;
                    case 2:
                        if (this.frameEnded) {
                            this.setFrame(3);
                            this.lastTile = 3;
                            // The countdown starts only in moveMode 0 with turned set; otherwise
                            // state 3 holds until applyFrameCode changes it.
                            if (this.moveMode == 0 && this.turned) {
                                this.startCountdown(this.frameDown);
                            }
                        }
                        return;
                    case 3:
                        this.enterStage();
                        // tickCountdown is reached only while turned, so the countdown is frozen
                        // otherwise.
                        if (this.turned && this.tickCountdown()) {
                            this.setFrame(1);
                            this.lastTile = 1;
                        }
                        return;
                    default:
                        return;
                }
            case 44:
                switch (this.lastTile) {
                    case 0:
                        // Kind 44 opens with frame 3 in state 1 once both trigger sprites are
                        // gone. State 1 then shows frame 3 again in state 3, where enterStage is
                        // tried every tick; state 2, from beginCharge, returns to frame 0 in state
                        // 0 when its animation ends.
                        if (this.triggerA > 0 && this.triggerB > 0 && this.stage.getSprite(this.triggerA) == null && this.stage.getSprite(this.triggerB) == null) {
                            this.setFrame(3);
                            this.lastTile = 1;
                        }
                        return;
                    case 1:
                        if (this.frameEnded) {
                            this.setFrame(3);
                            this.lastTile = 3;
                        }
                        return;
                    case 2:
                        if (this.frameEnded) {
                            this.setFrame(0);
                            this.lastTile = 0;
                        }
                        return;
                    case 3:
                        this.enterStage();
                        return;
                    default:
                        return;
                }
            case 55:
                switch (this.lastTile) {
                    case 0: {
                        // the player's attack box for frame 23
                        Sprite p = this.stage.getPlayer();
                        int pT;
                        int pB;
                        int pL;
                        int pR;
                        if (p.mirrored) {
                            pT = (p.posY >> 10) + p.spriteData.hitTop[23];
                            pB = (p.posY >> 10) + p.spriteData.hitBottom[23];
                            pL = (p.posX >> 10) - p.spriteData.hitRight[23];
                            pR = (p.posX >> 10) - p.spriteData.hitLeft[23];
                        } else {
                            pT = (p.posY >> 10) + p.spriteData.hitTop[23];
                            pB = (p.posY >> 10) + p.spriteData.hitBottom[23];
                            pL = (p.posX >> 10) + p.spriteData.hitLeft[23];
                            pR = (p.posX >> 10) + p.spriteData.hitRight[23];
                        }
                        // While the boxes overlap, the player is blocked unless it is on frame 23;
                        // on frame 23 at tick 2 this actor breaks (state 1, frame 1) and releases
                        // the block. Leaving the overlap always clears blocked.
                        if (this.overlapsRect(pL, pT, pR, pB)) {
                            if (p.frameIndex == 23) {
                                if (p.frameTick == 2) {
                                    this.lastTile = 1;
                                    this.setFrame(1);
                                    p.blocked = false;
                                }
                                return;
                            }
                            p.blocked = true;
                            return;
                        }
                        p.blocked = false;
                        return;
                    }
                    case 1:
                        // At tick 4 of the break animation the configured sprite is spawned at
                        // this actor's pixel position and this actor removes itself. Kind 22 is
                        // also put in mode 3, and kind 56 always gets parameter 0.
                        if (this.frameTick == 4) {
                            switch (this.setupKind) {
                                case 22: {
                                    int param = this.setupParam;
                                    Sprite a = this.stage.spawnSprite(22, -1);
                                    a.init(param, this.posX >> 10, this.posY >> 10);
                                    ((Platform) a).setMode(3);
                                    break;
                                }
                                case 30: {
                                    int param = this.setupParam;
                                    Sprite a = this.stage.spawnSprite(30, -1);
                                    a.init(param, this.posX >> 10, this.posY >> 10);
                                    break;
                                }
                                case 56: {
                                    Sprite a = this.stage.spawnSprite(56, -1);
                                    a.init(0, this.posX >> 10, this.posY >> 10);
                                    break;
                                }
                                default:
                                    break;
                            }
                            this.die();
                        }
                        return;
                    default:
                        return;
                }
            case 56:
                switch (this.lastTile) {
                    case 0:
                        // After spawnDelay: if the starting velocity already points toward the
                        // player's side, the actor homes straight away. Otherwise it circles on an
                        // orbit whose centre lies orbitRadius pixels toward the player, bending up
                        // or down to match its vertical velocity.
                        if (this.tickCountdown()) {
                            boolean towardPlayer;
                            if (this.isPlayerLeft()) {
                                towardPlayer = this.pendingVelX < 0;
                            } else {
                                towardPlayer = this.pendingVelX > 0;
                            }
                            if (towardPlayer) {
                                this.lastTile = 2;
                                return;
                            }
                            this.lastTile = 1;
                            // isPlayerLeft also records the side in orbitLeft for state 1.
                            if (this.isPlayerLeft()) {
                                this.orbitCenterX = this.posX - (this.orbitRadius << 10);
                            } else {
                                this.orbitCenterX = this.posX + (this.orbitRadius << 10);
                            }
                            if (this.pendingVelY < 0) {
                                this.orbitUp = true;
                            } else {
                                this.orbitUp = false;
                            }
                            this.orbitCenterY = this.posY;
                            this.orbitPhase = 0;
                        }
                        return;
                    case 1:
                        // Position is set directly from the orbit, not through velocity. With
                        // orbitStep 10 the phases run 10, 20, 30, 40, 50, so homing starts on the
                        // fifth tick.
                        this.orbitPhase += this.orbitStep;
                        if (this.orbitLeft) {
                            this.posX = this.orbitCenterX + this.orbitRadius * MathUtil.sine(this.orbitPhase);
                        } else {
                            this.posX = this.orbitCenterX - this.orbitRadius * MathUtil.sine(this.orbitPhase);
                        }
                        if (this.orbitUp) {
                            this.posY = this.orbitCenterY - this.orbitRadius * MathUtil.cosine(this.orbitPhase);
                        } else {
                            this.posY = this.orbitCenterY + this.orbitRadius * MathUtil.cosine(this.orbitPhase);
                        }
                        if (this.orbitPhase >= 45) {
                            this.lastTile = 2;
                            this.moveTowardPlayer();
                        }
                        return;
                    case 2:
                        this.moveTowardPlayer();
                        // On reaching the player it stops, picks frame 1 with flip bits 31 and 30
                        // set for leftward and upward travel, and records its offset from the
                        // player.
                        if (this.collidesWith(this.stage.getPlayer(), 0)) {
                            this.lastTile = 3;
                            int v = 0;
                            if (this.pendingVelX < 0) {
                                v = 0 | 0x80000000;
                            }
                            if (this.pendingVelY < 0) {
                                v |= 0x40000000;
                            }
                            this.setFrame(1 | v);
                            this.carryDx = this.stage.getPlayer().posX - this.posX;
                            this.carryDy = this.stage.getPlayer().posY - this.posY;
                            this.pendingVelX = 0;
                            this.pendingVelY = 0;
                        }
                        return;
                    case 3:
                        // Rides along with the player at the recorded offset; at tick 2 it removes
                        // itself and adds 10 coins, or 20 when Player2.bonusFlag is set.
                        this.posX = this.stage.getPlayer().posX - this.carryDx;
                        this.posY = this.stage.getPlayer().posY + (this.stage.getPlayer().boxTop / 2 >> 10) - this.carryDy;
                        if (this.frameTick == 2) {
                            this.die();
                            Player2 a = (Player2) this.stage.getSprite(0);
                            a.showCoinCount();
                            if (Player2.bonusFlag) {
                                Player2.coinCount += 20;
                            } else {
                                Player2.coinCount += 10;
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Reads the per-kind fields of a level record after the inherited ones; bytes are signed, so
     * values above 127 arrive negative. Always returns true.
     */
    public final boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        switch (this.type) {
            case 19: {
                this.lastTile = 0;
                // Speeds are whole pixels moved into fixed point, so a data[7] of 2 becomes 2048.
                this.minSpeed = (data[7] << 10);
                this.maxSpeed = (data[8] << 10);
                this.baseFrame = data[9];
                this.startCountdown(this.baseFrame);
                int tx = this.stage.getTileMap().tileWidth;
                int ty = this.stage.getTileMap().tileHeight;
                // Top-left pixel corner of the actor's own tile, found by integer division and
                // multiplication.
                int tileY = (this.posY >> 10) / ty * ty;
                int tileX = (this.posX >> 10) / tx * tx;
                int[] hy = new int[1];
                // find the ceiling above to hang the line from
                if (this.sweepTiles(tileX, tileY, tileX, 0, 0, -ty, hy, 1)) {
                    // sweepTiles scans the column upward to row 0. The hit tile's y plus the tile
                    // height is the ceiling's lower edge, where the line is hung at the actor's x.
                    this.lineY = hy[0] + ty;
                    this.lineX = this.posX >> 10;
                }
                break;
            }
            case 21:
                // Lock mode ignores the record's placement and takes a pixel position from
                // extraRecords[0] (two bytes at offset 1 for x, two at offset 3 for y). The same
                // point becomes the saved destination, so nothing moves until setLockTarget is
                // called.
                super.loadFromBytes(data);
                if (this.stage.isReady()) {
                    this.lockedTarget = -1;
                    this.launched = false;
                    this.posX = ResourceReader.bytesToInt(this.stage.extraRecords[0], 1, 2) << 10;
                    this.posY = ResourceReader.bytesToInt(this.stage.extraRecords[0], 3, 2) << 10;
                    this.savedX = this.posX;
                    this.savedY = this.posY;
                    break;
                }
                // Direction 4 starts the timed sequence in state 3 on frame 0; the other
                // directions rest at home in state 0 until boostAfterRelease.
                this.moveDir = data[8];
                switch (this.moveDir) {
                    case 4:
                        this.animFrame = data[10];
                        this.fireFrame = data[11];
                        this.lastTile = 3;
                        this.setFrame(0);
                        this.startCountdown(this.animFrame);
                        break;
                    default:
                        this.bounceOffset = ((data[9] << 4) + data[10]) << 10;
                        this.bounceSpeed = 5;
                        this.restFrame = data[12];
                        this.startX = this.posX;
                        this.startY = this.posY;
                        this.lastTile = 0;
                        break;
                }
                this.bouncing = false;
                break;
            case 30:
                super.loadFromBytes(data);
                this.returnState = data[7];
                break;
            case 33:
                // Mode byte data[7]: 0 cycles freely with separate waits, 1 is gated by the
                // starting frame and uses one wait for both, 2 turns automatic cycling off.
                switch (data[7]) {
                    case 0:
                        this.flagWaiting = true;
                        this.walkFrameA = data[8];
                        this.walkFrameB = data[9];
                        break;
                    case 1:
                        this.flagWaiting = false;
                        this.flagPursuit = true;
                        this.previousState = this.frameIndex;
                        this.walkFrameA = data[8];
                        this.walkFrameB = data[8];
                        break;
                    case 2:
                        this.flagWaiting = false;
                        this.flagPursuit = false;
                        break;
                    default:
                        break;
                }
                // The starting state follows the loaded frame: frames 0 and 4 begin waiting in
                // state 0, frames 3 and 7 in state 3, and other frames leave lastTile as it was.
                switch (this.frameIndex) {
                    case 0:
                    case 4:
                        this.lastTile = 0;
                        break;
                    case 3:
                    case 7:
                        this.lastTile = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                // data[7] means frameDown in moveMode 0 and frameAlt in moveMode 1; data[8] to
                // data[10] hold the destination for enterStage.
                this.moveMode = data[11];
                switch (this.moveMode) {
                    case 0:
                        this.frameDown = data[7];
                        this.subType = data[8];
                        this.extraA = data[9];
                        this.extraB = data[10];
                        break;
                    case 1:
                        this.frameAlt = data[7];
                        this.subType = data[8];
                        this.extraA = data[9];
                        this.extraB = data[10];
                        break;
                    default:
                        break;
                }
                // The starting state follows frameFlags, 0 or 3. The whole value is compared, so a
                // value carrying bits above the low 12 matches neither case.
                switch (this.frameFlags) {
                    case 0:
                        this.lastTile = 0;
                        break;
                    case 3:
                        this.lastTile = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 44:
                switch (this.frameIndex) {
                    case 0:
                        this.lastTile = 0;
                        break;
                    case 3:
                        this.lastTile = 3;
                        break;
                    default:
                        break;
                }
                // data[8] to data[10] feed enterStage; data[11] and data[12] name the trigger
                // sprites that state 0 waits on.
                this.subType = data[8];
                this.extraA = data[9];
                this.extraB = data[10];
                this.triggerA = data[11];
                this.triggerB = data[12];
                break;
            case 55:
                this.lastTile = 0;
                // data[7] picks what is spawned on breaking, and data[8] is passed to its init.
                this.setupKind = data[7];
                this.setupParam = data[8];
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Kind 56 starts in state 0 with the spawnDelay countdown and a velocity on each axis of
     * MathUtil.randomBetween(4, 5) pixels, in fixed point.
     */
    public final void init(int type, int sx, int sy) {
        super.init(type, sx, sy);
        switch (this.type) {
            case 56:
                this.lastTile = 0;
                this.startCountdown(this.spawnDelay);
                this.pendingVelX = MathUtil.randomBetween(4, 5) << 10;
                this.pendingVelY = MathUtil.randomBetween(4, 5) << 10;
                break;
            default:
                break;
        }
    }

    /**
     * Each branch runs the inherited update; kind 21 returns after it in lock mode.
     */
    public final void update() {
        switch (this.type) {
            case 19:
                super.update();
                return;
            case 21:
                super.update();
                if (this.stage.isReady()) {
                    return;
                }
                break;
            default:
                super.update();
                break;
        }
    }

    /**
     * Per-kind clipping against the tile map, also called from the trial step in resolveCollision.
     * Kinds 22, 33 and 39, and kinds with no case here, do no clipping.
     */
    protected final void onMove() {
        switch (this.type) {
            case 19:
                if (this.index == 19) {
                    this.index = 19;
                }
                // Kind 19 checks the ceiling first and landing afterwards.
                this.resolveCeiling();
                if (this.resolveLanding()) {
                    return;
                }
                break;
            case 21:
                // In lock mode with lockKind set, a wall on the right cancels the horizontal move.
                if (this.stage.isReady() && this.lockKind != 0 && this.resolveWallRight()) {
                    this.pendingVelX = 0;
                }
                return;
            case 22:
            case 33:
            case 39:
                return;
            case 43:
            case 44:
                // Kinds 43 and 44 clip only in chapter 4, and only when scanning down the actor's
                // column from its own tile finds a cell of 6 before a cell of 1 or the bottom of
                // the map.
                switch (this.stage.game.chapter) {
                    case 4: {
                        TileMap tm = this.stage.getTileMap();
                        int my = tm.tileHeight;
                        int mx = tm.tileWidth;
                        int y = (this.posY >> 10) / my * my;
                        int x = (this.posX >> 10) / mx * mx;
                        int scanY = y;
                        boolean found;
                        while (true) {
                            if (scanY >= this.stage.getTileMap().getPixelHeight()) {
                                found = false;
                                break;
                            }
                            int tile = tm.getCell(x, scanY);
                            if (tile == 1) {
                                found = false;
                                break;
                            }
                            if (tile == 6) {
                                found = true;
                                break;
                            }
                            scanY += my;
                        }
                        if (!found) {
                            return;
                        }
                        this.resolveWallLeft();
                        this.resolveWallRight();
                        // The ceiling is checked only when no landing happened.
                        if (!this.resolveLanding()) {
                            this.resolveCeiling();
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 55:
                this.resolveLanding();
                break;
            default:
                break;
        }
    }

    /**
     * Kind 19 version, for upward motion only: sweeps the actor's column from the tile at the box
     * top now to the tile at the box top after the move. On a hit, velY is cut so the box top ends
     * on the hit tile's lower edge, and touchLeft is set. Example with 16-pixel tiles: posY 100,
     * boxTop -20 and velY -10 pixels span tiles 80 and 64; a hit at 64 makes velY 0, so the top
     * stays at 80. Other kinds use the inherited version.
     */
    protected final boolean resolveCeiling() {
        if (this.type != 19) {
            if (super.resolveCeiling()) {
                return true;
            }
            return false;
        }
        // Falling or still: nothing to clip.
        if (this.velY >= 0) {
            return false;
        }
        int tw = this.stage.getTileMap().tileWidth;
        int th = this.stage.getTileMap().tileHeight;
        int x1 = (this.posX >> 10) / tw * tw;
        int y1 = ((this.posY >> 10) + this.boxTop) / th * th;
        int y2 = (((this.posY + this.velY) >> 10) + this.boxTop) / th * th;
        int[] ty = new int[1];
        this.touchLeft = false;
        if (this.sweepTiles(x1, y1, x1, y2, 0, -th, ty, 1)) {
            this.pendingVelY = 0;
            this.velY = ((ty[0] + th) << 10) - (this.posY + (this.boxTop << 10));
            this.touchLeft = true;
            return true;
        }
        return false;
    }

    /**
     * Kind 19 version, the downward counterpart of resolveCeiling: sweeps down from the tile at
     * the box bottom, and on a hit zeroes accelY and pendingVelY, sets velY so the box bottom ends
     * at the y from sweepTiles plus one, and sets touchRight.
     */
    protected final boolean resolveLanding() {
        if (this.type != 19) {
            if (super.resolveLanding()) {
                return true;
            }
            return false;
        }
        if (this.velY <= 0) {
            return false;
        }
        int tx = this.stage.getTileMap().tileWidth;
        int ty = this.stage.getTileMap().tileHeight;
        int y1 = ((this.posY >> 10) + this.boxBottom) / ty * ty;
        int y2 = (((this.posY + this.velY) >> 10) + this.boxBottom) / ty * ty;
        int x1 = (this.posX >> 10) / tx * tx;
        int[] by = new int[1];
        this.touchRight = false;
        if (this.sweepTiles(x1, y1, x1, y2, 0, ty, by, 2)) {
            this.accelY = 0;
            this.pendingVelY = 0;
            this.velY = ((by[0] + 1) << 10) - (this.posY + (this.boxBottom << 10));
            this.touchRight = true;
            return true;
        }
        return false;
    }

    /**
     * Kinds 19 and 39 draw a line in screen coordinates (world pixels minus the camera offset)
     * before the inherited sprite, so the sprite is drawn over it. The clip of 176 by 208 matches
     * the view size that findTargetIndex tests against.
     */
    public final void render(Graphics g, int cxPixels, int cyPixels) {
        switch (this.type) {
            case 19: {
                // double-width line up to the ceiling
                int x = this.posX >> 10;
                // Two lines a pixel apart make a two-pixel-wide line from 2 pixels above the
                // actor's origin up to lineX, lineY.
                int y = this.posY >> 10;
                g.setClip(0, 0, 176, 208);
                g.setColor(0x126464);
                g.drawLine(x - cxPixels, y - cyPixels - 2, this.lineX - cxPixels, this.lineY - cyPixels);
                g.drawLine(x - cxPixels - 1, y - cyPixels - 2, this.lineX - cxPixels - 1, this.lineY - cyPixels);
                break;
            }
            case 39: {
                // The line is not drawn while the actor is idle in state 0.
                if (this.lastTile == 0) {
                    return;
                }
                int x1 = (this.posX >> 10) - cxPixels;
                int y1 = (this.posY >> 10) - cyPixels;
                int x2 = (this.anchorX >> 10) - cxPixels;
                int y2 = (this.anchorY >> 10) - cyPixels;
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                g.drawLine(x1, y1, x2, y2);
                break;
            }
            default:
                break;
        }
        super.render(g, cxPixels, cyPixels);
    }

    /**
     * Acts only when sprite 0 is grounded, within 8 pixels (8192 in fixed point) horizontally, and
     * overlapping. A subType below 30 switches chapter: progress is saved, the new chapter and
     * start position (extraA, extraB + 1) are set and the game is unpaused; then chapter 4 sets
     * game state 39 instead of calling enterGame. Otherwise a transition of kind 5 to (extraA,
     * extraB) times 16 pixels in fixed point starts, unless one is already running.
     */
    private void enterStage() {
        Sprite a = this.stage.getSprite(0);
        if (a.grounded && Math.abs(this.posX - a.posX) <= 8192 && this.collidesWith(a, 0)) {
            if (this.subType < 30) {
                // A blackout stage sets the static GameWorld.hardMode before the chapter changes.
                if (this.stage.blackout) {
                    GameWorld.hardMode = true;
                }
                this.stage.getScreen().saveProgress();
                this.stage.getScreen().chapter = this.subType;
                this.stage.setStartPosition(this.extraA, this.extraB + 1);
                this.stage.game.pause = false;
                if (this.stage.game.chapter == 4) {
                    this.stage.game.state = 39;
                    return;
                }
                this.stage.getScreen().enterGame();
                return;
            }
            if (!this.stage.transitioning) {
                this.stage.startTransition(5, this.extraA << 14, this.extraB << 14);
            }
        }
    }

    /**
     * Decodes a frame code: the low 12 bits are the frame, bit 15 becomes the horizontal flip at
     * bit 31, and bit 14 becomes the vertical flip at bit 30. Example: 0x8002 gives frame 2 with
     * 0x80000000. Kind 33 sets the matching state and shows the frame, kind 43 starts frame 1 or
     * 2, kind 44 starts its shoot or charge state, and other kinds ignore the code.
     */
    protected final void applyFrameCode(int value) {
        int frame = value & 0xFFF;
        int fx = ((value & 0x8000) == 0) ? 0 : Integer.MIN_VALUE;
        int fy = ((value & 0x4000) == 0) ? 0 : 0x40000000;
        switch (this.type) {
            case 33: {
                int flips = fx | fy;
                switch (frame) {
                    case 1:
                        this.lastTile = 1;
                        break;
                    case 2:
                        this.lastTile = 2;
                        break;
                    case 5:
                        this.lastTile = 1;
                        break;
                    case 6:
                        this.lastTile = 2;
                        break;
                    default:
                        break;
                }
                this.setFrame(frame | flips);
                break;
            }
            case 43:
                switch (frame) {
                    case 1:
                        // Frame 1 passes the whole code plus the moved flip bits on to setFrame.
                        this.setFrame(value | fx | fy);
                        this.lastTile = 1;
                        return;
                    case 2:
                        this.setFrame(2);
                        this.lastTile = 2;
                        // turned follows frameDown, so only a positive countdown lets state 3 play
                        // back to frame 1.
                        if (this.frameDown > 0) {
                            this.turned = true;
                            return;
                        }
                        this.turned = false;
                        break;
                    default:
                        break;
                }
                return;
            case 44:
                switch (frame) {
                    case 1:
                        this.beginShoot();
                        return;
                    case 2:
                        this.beginCharge();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Kind 44: state 2 on frame 2; updateAI returns it to state 0 on frame 0 when the animation
     * ends.
     */
    public final void beginCharge() {
        this.lastTile = 2;
        this.setFrame(2);
    }

    /**
     * Kind 44: state 1 on frame 1; updateAI moves on to frame 3 in state 3 when the animation
     * ends.
     */
    public final void beginShoot() {
        this.lastTile = 1;
        this.setFrame(1);
    }

    /**
     * Points the line at sprite targetIndex: stores that sprite's position, measures distance and
     * angle from the anchor as state 2 does but with the y offset in dirRatio, steps the hook back
     * one angleStep, and enters state 4, where rotation goes on until it meets targetAngle. Always
     * returns true.
     */
    public final boolean aimAt() {
        int tx = this.stage.getSprite(this.targetIndex).posX;
        int ty = this.stage.getSprite(this.targetIndex).posY;
        this.targetX = tx;
        this.targetY = ty;
        this.deltaX = this.targetX - this.anchorX;
        this.deltaY = this.targetY - this.anchorY;
        this.ropeLength = MathUtil.sqrt((this.deltaX >> 10) * (this.deltaX >> 10) + (this.deltaY >> 10) * (this.deltaY >> 10));
        this.dirRatio = this.deltaY / this.ropeLength;
        if (this.deltaX > 0) {
            if (this.dirRatio < 0) {
                int k = 90 + MathUtil.asinDeg(-this.dirRatio, 0, 90) + 1;
                System.out.println(k);
                this.targetAngle = k;
            }
        } else if (this.deltaX == 0) {
            this.targetAngle = 180;
        } else if (this.dirRatio < 0) {
            int k = 180 + MathUtil.asinDeg(-this.dirRatio, 0, 90) + 1;
            System.out.println(k);
            this.targetAngle = k;
        }
        this.applyAngle(this.angle - angleStep);
        this.setState(4);
        return true;
    }

    /**
     * Sets the hook's flight velocity and enters state 2. If more than three horizontal steps of
     * ropeSpeed remain, x moves ropeSpeed pixels and y moves deltaY split over the same number of
     * steps; otherwise a third of the remaining offset is used each tick, and state 2 snaps once
     * the remainder is under a step. Example: 100 pixels to the right with ropeSpeed 16 gives 6
     * steps, so velX 16384 and velY deltaY / 6.
     */
    private void moveToTarget() {
        this.deltaX = this.targetX - this.posX;
        this.deltaY = this.targetY - this.posY;
        int steps = Math.abs(this.deltaX / (this.ropeSpeed << 10));
        if (steps > 3) {
            if (this.deltaX == 0) {
                this.pendingVelX = 0;
            } else if (this.deltaX > 0) {
                this.pendingVelX = (this.ropeSpeed << 10);
            } else {
                this.pendingVelX = (-this.ropeSpeed << 10);
            }
            if (steps != 0) {
                this.pendingVelY = this.deltaY / steps;
            } else {
                this.pendingVelY = this.deltaY;
            }
        } else {
            this.pendingVelX = this.deltaX / 3;
            this.pendingVelY = this.deltaY / 3;
        }
        this.setState(2);
    }

    /**
     * Gathers up to five bound kind-40 sprites that lie inside the 176 by 208 view and more than
     * 32 pixels above the platform, then chooses by horizontal distance from the platform. It
     * takes the nearest one on the side the platform faces or, when that side has none, turns the
     * platform around and takes the nearest overall. Returns -1 when there is no candidate.
     */
    public final int findTargetIndex() {
        int[] count = new int[1];
        this.nearbyCount = 0;
        // Slots are reset to -1 so the later loop can skip unused ones.
        for (int i = 0; i < this.nearbyIds.length; i++) {
            this.nearbyIds[i] = -1;
        }
        Sprite[] sprites = this.stage.collectActiveActors(count);
        for (int i = 0; i < count[0]; i++) {
            Sprite spr = sprites[i];
            if (spr.bound && spr != this && spr.type == 40) {
                int mx = spr.posX >> 10;
                int my = spr.posY >> 10;
                int camX = this.stage.getScreen().engine.cameraX >> 10;
                int camY = this.stage.getScreen().engine.cameraY >> 10;
                // on screen and above the platform
                if (mx > camX && mx < camX + 176 && my > camY && my < camY + 208 && my < (this.stage.getPlatform().posY >> 10) - 32
                        && this.nearbyCount < this.nearbyIds.length) {
                    // Candidates beyond the fifth are dropped.
                    this.nearbyIds[this.nearbyCount++] = spr.index;
                }
            }
        }
        if (this.nearbyCount > 0) {
            // For each running minimum, index 0 marks that nothing has been found yet.
            int minAnyIndex = 0;
            int minAnyDist = 0;
            int minLeftDist = 0;
            int minLeftIndex = 0;
            int minRightDist = 0;
            int minRightIndex = 0;
            boolean facingLeft = this.stage.getPlatform().mirrored;
            for (int i = 0; i < this.nearbyIds.length; i++) {
                if (this.nearbyIds[i] != -1) {
                    // A positive distance means the sprite lies left of the platform; zero counts
                    // as right.
                    int dist = this.stage.getPlatform().posX - this.stage.getSprite(this.nearbyIds[i]).posX;
                    if (dist > 0) {
                        if (minLeftIndex == 0) {
                            minLeftDist = dist;
                            minLeftIndex = this.nearbyIds[i];
                        } else if (dist < minLeftDist) {
                            minLeftDist = dist;
                            minLeftIndex = this.nearbyIds[i];
                        }
                    } else {
                        int abs = Math.abs(dist);
                        if (minRightIndex == 0) {
                            minRightDist = abs;
                            minRightIndex = this.nearbyIds[i];
                        } else if (abs < minRightDist) {
                            minRightDist = abs;
                            minRightIndex = this.nearbyIds[i];
                        }
                    }
                    int abs = Math.abs(dist);
                    if (minAnyIndex == 0) {
                        minAnyDist = abs;
                        minAnyIndex = this.nearbyIds[i];
                    } else if (abs < minAnyDist) {
                        minAnyDist = abs;
                        minAnyIndex = this.nearbyIds[i];
                    }
                }
            }
            int result;
            if (facingLeft) {
                if (minLeftIndex != 0) {
                    result = minLeftIndex;
                } else {
                    // Turning the platform around rebuilds its frame from the low 12 bits of
                    // frameFlags and getFacingOffset().
                    this.stage.getPlatform().mirrored = !this.stage.getPlatform().mirrored;
                    this.stage.getPlatform().setFrame(this.stage.getPlatform().frameFlags & 0xFFF | this.stage.getPlatform().getFacingOffset());
                    result = minAnyIndex;
                }
            } else if (minRightIndex != 0) {
                result = minRightIndex;
            } else {
                this.stage.getPlatform().mirrored = !this.stage.getPlatform().mirrored;
                this.stage.getPlatform().setFrame(this.stage.getPlatform().frameFlags & 0xFFF | this.stage.getPlatform().getFacingOffset());
                result = minAnyIndex;
            }
            return result;
        }
        return -1;
    }

    /**
     * Changes lastTile and resets stateTicks only when the state differs, so repeated calls with
     * the same state keep the tick count.
     */
    private void setState(int state) {
        if (this.lastTile != state) {
            this.stateTicks = 0;
            this.lastTile = state;
        }
    }

    /**
     * Starts a line at (sx, sy): the spawn point becomes the anchor, accelY is zeroed, the hook is
     * placed 30 units from the anchor at angle 0, and state 0 is set. angleStep becomes -45 when
     * the platform is mirrored and 45 otherwise; since it is static, this affects every instance.
     */
    public final void initRope(int kind, int sx, int sy, int targetIndex) {
        super.init(0, sx, sy);
        this.anchorX = this.posX;
        this.anchorY = this.posY;
        this.accelY = 0;
        this.posX = this.anchorX;
        this.posY = this.anchorY;
        this.setState(0);
        this.angle = 0;
        // The hook is placed directly at angle 0, so the applyAngle call that follows leaves a
        // zero velocity.
        this.posX = this.anchorX + 30 * MathUtil.cosine(this.angle);
        this.posY = this.anchorY + 30 * MathUtil.sine(this.angle);
        this.applyAngle(this.angle);
        this.ropeSpeed = 16;
        this.targetIndex = targetIndex;
        if (this.stage.getPlatform().mirrored) {
            angleStep = -45;
            return;
        }
        angleStep = 45;
    }

    /**
     * Sets the velocity that carries the hook from where it is to the point 30 units from the
     * anchor at the given angle; the position itself is not changed. Negative angles are moved
     * into 0..359 first, so -45 is treated as 315.
     */
    private void applyAngle(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        int tx = this.anchorX + 30 * MathUtil.cosine(angle);
        int ty = this.anchorY + 30 * MathUtil.sine(angle);
        this.pendingVelX = tx - this.posX;
        this.pendingVelY = ty - this.posY;
    }

    /**
     * Public entry to setState for other classes.
     */
    public final void changeState(int state) {
        this.setState(state);
    }

    /**
     * Stores the anchor x used by applyAngle, state 3 and render.
     */
    public final void setAnchorX(int anchor) {
        this.anchorX = anchor;
    }

    public final void setAnchorY(int anchor) {
        this.anchorY = anchor;
    }

    /**
     * Adds 6 degrees of amplitude when swingAngle is 10 or less, which includes every negative
     * angle; otherwise it adds 6 only when dir matches the current swingDir. The result is kept
     * between 0 and maxSwing.
     */
    public final void addSwing(int a0, int dir) {
        if (this.swingAngle <= 10) {
            this.swingAmp += 6;
        } else {
            switch (dir) {
                case 1:
                    if (this.swingDir == 1) {
                        this.swingAmp += 6;
                    }
                    break;
                case 2:
                    if (this.swingDir == 2) {
                        this.swingAmp += 6;
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.swingAmp > maxSwing) {
            this.swingAmp = maxSwing;
        }
        if (this.swingAmp < 0) {
            this.swingAmp = 0;
        }
    }

    /**
     * Tests the player against this actor's box one step ahead and adjusts the player's velocity,
     * position and grounded flags; returns true when they touch. A trial of this tick's movement
     * through onMove gives this actor's clipped velX and velY; pending velocities, frame and state
     * are then put back, while velX and velY keep their trial values.
     */
    public final boolean resolveCollision(Player2 a) {
        int origVX = this.pendingVelX;
        int origVY = this.pendingVelY;
        int origFrame = this.frameIndex;
        int origState = this.lastTile;
        // simulate this frame's move, then restore the state
        this.velX = this.pendingVelX;
        // The trial adds accelY to pendingVelY and holds the result to maxVelY in the direction of
        // accelY before onMove clips it.
        this.velY = this.pendingVelY;
        this.pendingVelY += this.accelY;
        if ((this.accelY > 0) && (this.pendingVelY > this.maxVelY)) {
            this.pendingVelY = this.maxVelY;
        }
        if ((this.accelY < 0) && (this.pendingVelY < -this.maxVelY)) {
            this.pendingVelY = -this.maxVelY;
        }
        this.onMove();
        this.pendingVelX = origVX;
        this.pendingVelY = origVY;
        this.frameIndex = origFrame;
        this.lastTile = origState;
        // Boxes for the next step (position plus velocity) drive the overlap test and most pushes;
        // the second set, from current positions, tells which side the player came from.
        int aL = (a.posX + a.velX >> 10) + a.boxLeft;
        int aR = (a.posX + a.velX >> 10) + a.boxRight;
        int aT = (a.posY + a.velY >> 10) + a.boxTop;
        int aB = (a.posY + a.velY >> 10) + a.boxBottom;
        // Captured before any startRide call, so the ride pushes can re-base aT if startRide
        // changes the player's box top.
        int oldATop = a.boxTop;
        int bL = (this.posX + this.velX >> 10) + this.boxLeft;
        int bR = (this.posX + this.velX >> 10) + this.boxRight;
        int bT = (this.posY + this.velY >> 10) + this.boxTop;
        int bB = (this.posY + this.velY >> 10) + this.boxBottom;
        int aX = a.posX + a.velX >> 10;
        int aTop = (a.posY >> 10) + a.boxTop;
        int aBottom = (a.posY >> 10) + a.boxBottom;
        int aLeft = (a.posX >> 10) + a.boxLeft;
        int aRight = (a.posX >> 10) + a.boxRight;
        int bTop = (this.posY >> 10) + this.boxTop;
        int bBottom = (this.posY >> 10) + this.boxBottom;
        int bLeft = (this.posX >> 10) + this.boxLeft;
        int bRight = (this.posX >> 10) + this.boxRight;
        // Overlap of the next-step boxes, allowing one pixel above the top so a player standing on
        // it counts.
        if ((aR >= bL) && (aL <= bR) && (aB >= bT - 1) && (aT <= bB)) {
            // A rising jump passes through with no contact; a falling one ends any ride and is
            // handled below.
            if (Player2.isJumping()) {
                if (a.velY <= 0) {
                    return false;
                }
                Player2.clearRide();
            }
            // Ducking attaches the player beneath: it starts a ride, sets the ride flags, moves
            // the player so its box top sits one pixel below this actor's top, and keeps it within
            // this actor's left and right edges.
            if (Player2.ducking) {
                a.startRide();
                Player2.inWater = true;
                Player2.invincible = true;
                a.velY += ((bT + 1 - (aT - oldATop + a.boxTop)) << 10);
                if (aL <= bL) {
                    a.velX += ((bL + 1 - aL) << 10);
                }
                if (aR >= bR) {
                    a.velX += ((bR - 1 - aR) << 10);
                }
                Player2.grounded2 = false;
                Player2.ducking = false;
                return true;
            }
            // In player states 25 to 30 the player is only kept inside this actor's horizontal
            // extent.
            switch (Player2.state) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if (aL <= bL) {
                        a.velX += ((bL + 1 - aL) << 10);
                    }
                    if (aR >= bR) {
                        a.velX += ((bR - 1 - aR) << 10);
                    }
                    return true;
                default:
                    break;
            }
            // The cases below split on the signs of the player's velocity. A sideways player whose
            // bottom is one pixel above the top stands on it; otherwise a side hit is stopped one
            // pixel short of the near edge.
            Player2.grounded2 = false;
            if ((a.velX > 0) && (a.velY == 0)) {
                if (aBottom == bTop - 1) {
                    a.accelY = 0;
                    a.grounded = true;
                    Player2.grounded2 = true;
                    return true;
                }
                if (aLeft <= bLeft) {
                    a.pendingVelX = 0;
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
            }
            if ((a.velX < 0) && (a.velY == 0)) {
                if (aBottom == bTop - 1) {
                    a.accelY = 0;
                    a.grounded = true;
                    Player2.grounded2 = true;
                    return true;
                }
                if (aRight >= bRight) {
                    a.pendingVelX = 0;
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
            }
            // A still player at or above the top is pushed off a side when its x lies beyond that
            // side, and stands on the actor otherwise.
            if ((a.velX == 0) && (a.velY == 0) && (aBottom <= bTop)) {
                a.pendingVelY = 0;
                if (aX < bL) {
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
                if (aX > bR) {
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
                a.accelY = 0;
                a.grounded = true;
                Player2.grounded2 = true;
                return true;
            }
            // Falling while moving right: if the player is already below the top and not in a
            // forced jump, this is a side hit, stopped at the left edge. Otherwise the fall is cut
            // so the bottom ends one pixel above the top, then the x test chooses between sliding
            // off a side and standing. Example: aB 110 and bT 100 add (99 - 110) pixels to velY.
            if ((a.velX > 0) && (a.velY > 0)) {
                if (aBottom > bTop && !a.forcedJump) {
                    a.pendingVelX = 0;
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
                a.pendingVelY = 0;
                a.velY += ((bT - 1 - aB) << 10);
                // In a forced jump, posY advances by the corrected velY at once.
                if (a.forcedJump) {
                    a.posY += a.velY;
                }
                if (aX < bL) {
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
                if (aX > bR) {
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
                a.accelY = 0;
                a.grounded = true;
                Player2.grounded2 = true;
                return true;
            }
            if ((a.velX < 0) && (a.velY > 0)) {
                if (aBottom > bTop && !a.forcedJump) {
                    a.pendingVelX = 0;
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
                a.pendingVelY = 0;
                a.velY += ((bT - 1 - aB) << 10);
                if (a.forcedJump) {
                    a.posY += a.velY;
                }
                if (aX < bL) {
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
                if (aX > bR) {
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
                a.accelY = 0;
                a.grounded = true;
                Player2.grounded2 = true;
                return true;
            }
            if ((a.velX == 0) && (a.velY > 0)) {
                // Falling straight down while already below the top, with no forced jump and not
                // on frame 3, only stops the player's horizontal motion.
                if (aBottom > bTop && !a.forcedJump && a.frameIndex != 3) {
                    a.pendingVelX = 0;
                    return true;
                }
                a.pendingVelY = 0;
                if (a.forcedJump) {
                    a.posY += ((bT - 1 - aB) << 10) + a.velY;
                } else {
                    a.velY += ((bT - 1 - aB) << 10);
                }
                if (aX < bL) {
                    a.velX += ((bL - 1 - aR) << 10);
                    return true;
                }
                if (aX > bR) {
                    a.velX += ((bR + 1 - aL) << 10);
                    return true;
                }
                a.accelY = 0;
                a.grounded = true;
                Player2.grounded2 = true;
                return true;
            }
            // Rising while moving right: a player whose top is below this actor's bottom starts a
            // ride as in the ducking case; otherwise it is stopped at the near side.
            if ((a.velX > 0) && (a.velY < 0)) {
                if (aBottom == bTop - 1) {
                    a.accelY = 0;
                    a.grounded = true;
                    Player2.grounded2 = true;
                    return true;
                }
                if (aTop > bBottom) {
                    a.startRide();
                    Player2.inWater = true;
                    Player2.invincible = true;
                    a.velY += ((bT + 1 - (aT - oldATop + a.boxTop)) << 10);
                    if (aL <= bL) {
                        a.velX += ((bL + 1 - aL) << 10);
                    }
                    if (aR >= bR) {
                        a.velX += ((bR - 1 - aR) << 10);
                    }
                } else {
                    a.pendingVelX = 0;
                    a.velX += ((bL - 1 - aR) << 10);
                }
                return true;
            }
            if ((a.velX < 0) && (a.velY < 0)) {
                if (aBottom == bTop - 1) {
                    a.accelY = 0;
                    a.grounded = true;
                    Player2.grounded2 = true;
                    return true;
                }
                if (aTop > bBottom) {
                    a.startRide();
                    Player2.inWater = true;
                    Player2.invincible = true;
                    a.velY += ((bT + 1 - (aT - oldATop + a.boxTop)) << 10);
                    if (aL <= bL) {
                        a.velX += ((bL + 1 - aL) << 10);
                    }
                    if (aR >= bR) {
                        a.velX += ((bR - 1 - aR) << 10);
                    }
                } else {
                    a.pendingVelX = 0;
                    a.velX += ((bR + 1 - aL) << 10);
                }
                return true;
            }
            // Rising straight up without starting a ride pushes the player down so its top clears
            // this actor's bottom by one pixel.
            if ((a.velX == 0) && (a.velY < 0)) {
                if (aBottom == bTop - 1) {
                    a.accelY = 0;
                    a.grounded = true;
                    Player2.grounded2 = true;
                    return true;
                }
                if (aTop > bBottom) {
                    a.startRide();
                    Player2.inWater = true;
                    Player2.invincible = true;
                    a.velY += ((bT + 1 - (aT - oldATop + a.boxTop)) << 10);
                    if (aL <= bL) {
                        a.velX += ((bL + 1 - aL) << 10);
                    }
                    if (aR >= bR) {
                        a.velX += ((bR - 1 - aR) << 10);
                    }
                } else {
                    a.velY += ((bB + 1 - aT) << 10);
                }
                return true;
            }
            // Any remaining overlap, such as a still player below the top, counts as touching with
            // no adjustment.
            return true;
        }
        return false;
    }

    /**
     * Starts the outward trip at bounceSpeed. Vertical directions set bounceLimit from startY,
     * with bounceOffset's sign forced to the direction (negative up, positive down); horizontal
     * ones only fix the sign. The player is carried with bounceActive set, so it takes the new
     * velocity. Example: startY at 200 pixels and a 40-pixel offset going up give a limit at 160
     * pixels.
     */
    public final void boostAfterRelease() {
        this.bouncing = true;
        this.bounceActive = true;
        this.lastTile = 1;
        switch (this.moveDir) {
            case 0:
                this.pendingVelY = -(this.bounceSpeed << 10);
                if (this.bounceOffset > 0) {
                    this.bounceOffset = -this.bounceOffset;
                }
                this.bounceLimit = this.startY + this.bounceOffset;
                break;
            case 1:
                this.pendingVelY = (this.bounceSpeed << 10);
                if (this.bounceOffset < 0) {
                    this.bounceOffset = -this.bounceOffset;
                }
                this.bounceLimit = this.startY + this.bounceOffset;
                break;
            case 2:
                this.pendingVelX = -(this.bounceSpeed << 10);
                if (this.bounceOffset > 0) {
                    this.bounceOffset = -this.bounceOffset;
                }
                break;
            case 3:
                this.pendingVelX = (this.bounceSpeed << 10);
                if (this.bounceOffset < 0) {
                    this.bounceOffset = -this.bounceOffset;
                }
                break;
            default:
                break;
        }
        this.carryPlayer();
        this.bounceActive = false;
    }

    public final boolean isBouncing() {
        return this.bouncing;
    }

    /**
     * Applies this actor's pending motion to the player when the player's triggerId equals this
     * actor's index. In states 25 to 30 the player follows vertically, then walls are checked and
     * the ride ends when its x leaves this actor's box. Other states take a downward velocity if
     * they have none, or are shifted up along with the actor. x always shifts by pendingVelX.
     */
    private void pushPlayer() {
        Player2 p = (Player2) this.stage.getSprite(0);
        if (p.triggerId == this.index) {
            switch (Player2.state) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if ((p.velY == 0) && (this.pendingVelY >= 0)) {
                        p.posY += this.pendingVelY;
                    } else {
                        p.pendingVelY = this.pendingVelY;
                    }
                    break;
                default:
                    if ((p.pendingVelY == 0) && (this.pendingVelY > 0)) {
                        p.pendingVelY = this.pendingVelY;
                    }
                    if ((p.pendingVelY > 0) && (this.pendingVelY < 0)) {
                        if (p.velY == 0) {
                            p.posY += this.pendingVelY;
                        } else {
                            // Replaces this actor's last vertical step (velY) in the player's y
                            // with the new one.
                            p.posY = p.posY - this.velY + this.pendingVelY;
                        }
                    }
                    if ((p.pendingVelY == 0) && (this.pendingVelY < 0) && (p.velY >= 0)) {
                        p.posY += this.pendingVelY;
                    }
                    break;
            }
            p.posX += this.pendingVelX;
            switch (Player2.state) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    // velX is zeroed before the wall checks, and whatever they leave in it is
                    // added to posX.
                    p.velX = 0;
                    if (this.pendingVelX > 0) {
                        p.resolveWallRight();
                    }
                    if (this.pendingVelX < 0) {
                        p.resolveWallLeft();
                    }
                    p.posX += p.velX;
                    // Leaving this actor's left or right edge ends the ride and snaps the player
                    // to the ground.
                    if (Player2.inWater && (p.posX < this.posX + (this.boxLeft << 10))) {
                        Player2.inWater = false;
                        Player2.landed = true;
                        p.snapToGround();
                    }
                    if (Player2.inWater && (p.posX > this.posX + (this.boxRight << 10))) {
                        Player2.inWater = false;
                        Player2.landed = true;
                        p.snapToGround();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the player along during bounce trips when its triggerId equals this actor's index. In
     * state 0, on arrival, the player's y swaps a previous vertical step for the clipped one; in
     * other states, player states 25 to 30 shift or copy depending on bounceActive, and other
     * player states copy the velocity only when they have none. invincible is then cleared if it
     * was set.
     */
    private void carryPlayer() {
        Player2 p = this.stage.getPlayer();
        if (p.triggerId == this.index) {
            switch (Player2.state) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    switch (this.lastTile) {
                        case 0:
                            if (Player2.invincible) {
                                // With Player2.invincible set, this actor's own velY is the step
                                // taken back; otherwise the player's is.
                                p.posY = p.posY - this.velY + this.pendingVelY;
                                break;
                            }
                            p.posY = p.posY - p.velY + this.pendingVelY;
                            break;
                        default:
                            if ((p.velY == 0) && (this.pendingVelY >= 0) && !this.bounceActive) {
                                p.posY += this.pendingVelY;
                                break;
                            }
                            p.pendingVelY = this.pendingVelY;
                            break;
                    }
                    break;
                default:
                    switch (this.lastTile) {
                        case 0:
                            if (this.pendingVelY != 0) {
                                if (Player2.inWater) {
                                    p.posY = p.posY - this.velY + this.pendingVelY;
                                } else {
                                    p.posY = p.posY - p.velY + this.pendingVelY;
                                }
                                p.pendingVelY = 0;
                            }
                            break;
                        default:
                            if (p.pendingVelY == 0) {
                                p.pendingVelY = this.pendingVelY;
                            }
                            break;
                    }
                    break;
            }
            p.posX += this.pendingVelX;
            if (Player2.invincible) {
                Player2.invincible = false;
            }
        }
    }

    /**
     * Sets the lock-mode destination (x, y in pixels) and target id, always lowering the shared
     * speedCap to 4096 first. The call is ignored while travel to an earlier target is still under
     * way, or when the target is unchanged. Each axis is replaced only when it differs by 3 pixels
     * or more: with a saved x of 100 pixels, 102 keeps it and 104 replaces it.
     */
    protected final void setLockTarget(int x, int y, int target, int kind) {
        speedCap = 4096;
        if ((this.lockedTarget != -1) && (this.posX != this.savedX || this.posY != this.savedY)) {
            return;
        }
        if (this.lockedTarget == target) {
            return;
        }
        int oldX = this.savedX;
        int oldY = this.savedY;
        this.lockedTarget = target;
        if (Math.abs((oldX >> 10) - x) >= 3) {
            this.savedX = (x << 10);
        }
        if (Math.abs((oldY >> 10) - y) >= 3) {
            this.savedY = (y << 10);
        }
        this.lockKind = kind;
    }

    /**
     * Ends lock-mode steering and sends the actor downward at 8 pixels per step (0x2000), gaining
     * 1 pixel per step (0x400) each tick.
     */
    protected final void boost() {
        this.launched = true;
        this.pendingVelY = 0x2000;
        this.accelY = 0x400;
    }

    /**
     * Homes on the player's position offset by half its box top. The larger axis moves at most
     * maxMoveStep, and the other is divided over the same ceil(distance / maxMoveStep) steps.
     * Example: dx 70 pixels and dy 20 pixels give 3 steps, so velX 30720 and velY 20480 / 3 =
     * 6826. Within one step both axes move the exact remainder; when both distances are zero, the
     * x velocity is left as it was.
     */
    private void moveTowardPlayer() {
        boolean byX;
        int dx = this.stage.getPlayer().posX - this.posX;
        int dy = (this.stage.getPlayer().posY + (this.stage.getPlayer().boxTop / 2 >> 10)) - this.posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            byX = true;
        } else {
            byX = false;
        }
        if (byX) {
            int steps = Math.abs(dx) / this.maxMoveStep + ((Math.abs(dx) % this.maxMoveStep > 0) ? 1 : 0);
            this.pendingVelX = ((steps > 1) ? ((dx > 0) ? this.maxMoveStep : -this.maxMoveStep) : dx);
            if (steps != 0) {
                this.pendingVelY = dy / steps;
            }
        } else {
            int steps = Math.abs(dy) / this.maxMoveStep + ((Math.abs(dy) % this.maxMoveStep > 0) ? 1 : 0);
            this.pendingVelY = ((steps > 1) ? ((dy > 0) ? this.maxMoveStep : -this.maxMoveStep) : dy);
            if (steps != 0) {
                this.pendingVelX = dx / steps;
            }
        }
    }

    /**
     * Reports whether sprite 0 is left of this actor and stores the answer in orbitLeft; an equal
     * x counts as not left.
     */
    private boolean isPlayerLeft() {
        if (this.stage.getSprite(0).posX < this.posX) {
            this.orbitLeft = true;
            return true;
        }
        this.orbitLeft = false;
        return false;
    }
}

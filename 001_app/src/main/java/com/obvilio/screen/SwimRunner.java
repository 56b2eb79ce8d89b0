/*
 * Drives one racer through a side-scrolling swim-and-run race: per-tick physics, a state machine,
 * track-node following and the HUD. updatePhysics integrates 10-bit fixed-point velocity and clips
 * each step against neighbouring bodies. updateLogic then runs the clock, power, the machine keyed
 * by `state`, and the key handling. The world object at index 0 reads the canvas key code; every
 * other instance feeds itself `inputKey` values stored in the sprite's track nodes. setState makes
 * most transitions, choosing the animation and resetting per-state counters, while saveState and
 * restoreState carry a ground state across a jump. load allocates savedState, which saveState and
 * restoreState index, so load has to run before either.
 */
package com.obvilio.screen;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.SpriteCache;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;

/**
 * Builds on Camera's fixed-point posX/posY, velocities, accelerations, animation calls and tile
 * queries. A value of 1024 is one whole unit, so velX 4096 moves four units per tick.
 */
public final class SwimRunner extends Camera {

    /**
     * Used as both accelY and restAccelY whenever the runner leaves a plane or lands. That gives
     * about three units per tick squared of sink. The -3096 literals in the jump checks are
     * separate thresholds.
     */
    private static final int PARACHUTE_SINK_VELOCITY = 3096;

    /**
     * Wall-clock milliseconds of the last charge start, stop or drain. Spurt states 8 and 32, and
     * the hit-delay check in updateLogic, compare it against now minus 2000 ms; checkHold uses
     * only its remainder modulo 1000.
     */
    private long lastTapTime;
    /**
     * Indices into the sprite's track nodes: curNode is the next target, prevNode the one just
     * passed. advanceNode shifts them, and curNode becomes -1 past the last node, which stops node
     * processing.
     */
    private int prevNode;
    private int curNode;
    /**
     * Value of state before the last transition; setState and every direct `state =` assignment
     * store it, and saveState snapshots it.
     */
    private int prevState;
    private int state;
    /**
     * Gates key handling. Transitions that play a locked animation clear it, and the state's own
     * case or handleInput(15) sets it back, so keys are ignored in between.
     */
    private boolean wasReady;
    /**
     * Sum of |velX| while running in state 1. Past 32768 (32 units), frame 6 gives way to frame 7
     * at 7168; setState(1) zeroes it.
     */
    private int accumDistance;
    /**
     * Tick countdown. While positive, a grounded runner whose frame is not 8 is forced back into
     * the hop (frame 8). launchJump sets it to 15, charging holds it at 20, and startRush sets 45.
     */
    private int hitDelay;
    /**
     * Snapshot from saveState: [0] frame type, [1] velX, [2] state, [3] prevState. load fills
     * every slot with -1 first, and restoreState treats a negative slot 0 as nothing saved.
     */
    private int[] savedState;
    /**
     * Frame type captured when a type 4 or 14 hit starts animation 27; the climbing state reads it
     * once that animation ends.
     */
    private int savedFrame;
    /**
     * World index of the ridden Plane; -1 means none. Every check tests planeIndex > 0, so index 0
     * behaves like none.
     */
    private int planeIndex = -1;
    /**
     * Set to 9 by the facing key in state 27 frame 5. While it counts down, landing from 27, or
     * restoring a frame-7 jump, ends in launchJump instead of a plain landing.
     */
    private int glideTimer = 0;
    /**
     * grantBoost sets it to 5. While positive, a turn through stopMoving or resetPosition finishes
     * with launchJump.
     */
    private int hopTimer = 0;
    /**
     * 0 after load or reset; startRush and grantBoost set 1, the state-27 glide sets 2. With 1,
     * jumps keep hitDelay and a running turn reverses into a hop. With 2, a running turn clears
     * hitDelay.
     */
    private int mode;
    /**
     * Ticks state 25 waits on the ground before settling; setState(25) derives it as 40960 /
     * |velX|.
     */
    private int pauseTimer;
    /**
     * Power in the same 10-bit scale as addPower's units. maxPower 0xf000 is 60 units, and each
     * drain removes 20 units, so a full bar funds exactly three drains.
     */
    private int power;
    private int maxPower = 0xf000;
    /**
     * addBonus adds 10 per call up to bonusMax, so five calls from zero reach the 50 cap.
     */
    private int bonus;
    private int bonusMax = 50;
    private boolean charging;
    /**
     * Milliseconds left, decreased by GameMIDlet.getFrameTime() each tick. load gives the local
     * runner 200000 (200 s) and rivals 200000000, far beyond a race.
     */
    private int timeLeft;
    /**
     * Set when the clock first drops through 10 s. It switches countdown sounds to once per whole
     * second and makes drawHud show the warning; it is cleared at zero.
     */
    private boolean lowTime;
    /**
     * timeLeft as it was at the previous tick. Comparing the two detects whole-second crossings in
     * checkHold and in the countdown.
     */
    private int prevTimeLeft;
    private int lockTimer;
    private int resetTimer;
    /**
     * True only for the object at world index 0. Every key read falls back to inputKey when this
     * is false.
     */
    private boolean localInput;
    /**
     * introPhase and introTimer drive updateTimeUp (state 36); endPhase and endTimer below drive
     * updateFinish (state 35).
     */
    private int introPhase = 0;
    private int introTimer = 0;
    private int endPhase = 0;
    private int endTimer = 0;
    private int stepCounter;
    /**
     * Chooses what the synthetic key is while inputTimer runs: 1 holds key 16, and 2 replays the
     * item byte of the node just passed.
     */
    private int autoMode;
    /**
     * Ticks of synthetic input left, loaded from byte 7 of a code-5 node and decremented once per
     * tick.
     */
    private int inputTimer;
    /**
     * Struggle counter for states 33 and 34. It rises by one each tick in 33 and drops by 20 per
     * key-16 press; the runner is freed once it reaches -40.
     */
    private int finishTimer;
    /**
     * Ticks spent in state 5 or 6. After 20 ticks, state 6 moves on to state 7 at speed 6144.
     */
    private int swimTimer;
    /**
     * Climb progress of state 28, 12288 per tick from 0: 12288, 24576, 36864. On the fourth tick
     * the value is at or above 30720 and the runner switches to state 29.
     */
    private int riseAmount;
    /**
     * startSpin zeroes spinSum and sets spinning; |velX| is then added each tick until 0x14000 (80
     * units) has been covered.
     */
    private int spinSum = 0;
    private boolean spinning;
    /**
     * HUD frame counter; the own-progress marker alternates images every three frames.
     */
    private int blinkFrame;
    private boolean paused;
    /**
     * World index of the object that seized the runner, used by states 30, 33 and 34.
     */
    private int targetIndex;
    /**
     * Synthetic key code for non-local runners. It is zeroed at the start of each tick's node pass
     * and then set from the node data.
     */
    private int inputKey = 0;
    /**
     * addPower and addTime set these to 10; updateLogic counts them back to zero one per tick.
     */
    private int pressFlashTimer;
    private int hitFlashTimer;

    /**
     * Layer 10 is the only setting beyond the Camera constructor.
     */
    public SwimRunner(int type, SpriteCache def) {
        super(type, def);
        layer = 10;
    }

    /**
     * Order matters: hit state, invulnerability, movement, velocity integration, state reactions,
     * side presses, body contacts, endTick, and only then the move. The move uses
     * lastVelX/lastVelY: the velocity before this tick's acceleration, as shortened by contacts.
     */
    public final void updatePhysics() {
        updateHitState();
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        updateMovement();
        // Snapshots the pre-acceleration velocity. The contact loop shrinks this copy, so
        // velX/velY keep the intended speed while the actual step can be cut to fit a gap.
        lastVelX = velX;
        lastVelY = velY;
        velX += accelX;
        // Each clamp applies only on the side the acceleration pushes toward. A jump velocity of
        // -15360 under positive accelY is therefore never cut by maxVelY on the way up.
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        if (isFalling()) {
            handleAirborne();
        } else if (isOnSurface()) {
            // On a surface with the action held but no body under the feet, a climber on frame 25
            // or 26 stops to animation 0. Frame 13 is pushed down at 0x4800 (18 units per tick).
            // Any other state enters state 13 directly with animation 15, skipping setState's
            // animation 13.
            if (actionDown && !landed) {
                switch (state) {
                    case 23: {
                        int type = getFrameType();
                        if (type == 25 || type == 26) {
                            setAnim(0);
                            velY = 0;
                        } else if (type == 13) {
                            velY = 0x4800;
                        }
                        break;
                    }
                    default:
                        prevState = state;
                        state = 13;
                        setAnim(15);
                        break;
                }
            }
        } else {
            // In the air, holding the action or having just stepped off a body (prevLanded true,
            // landed false) turns running state 1 into a fall. saveState runs first so the landing
            // can restore the run.
            if (actionDown || prevLanded && !landed) {
                switch (state) {
                    case 1:
                        saveState();
                        prevState = state;
                        state = 13;
                        setAnim(15);
                        break;
                    default:
                        break;
                }
            }
        }
        // pollLeftPress gives 1 or 2. A 1 while riding (state 29) leaves the plane into the glide
        // state 27. A 2 grabs the wall, unless already climbing; on frame 13 facing left it still
        // regrabs.
        int leftPress = pollLeftPress();
        if (leftPress == 1) {
            if (state == 29) {
                if (planeIndex > 0) {
                    Plane plane = (Plane) World.getObject(planeIndex);
                    plane.dismount();
                    enterBoard();
                } else {
                    System.out.println("你没有坐在飞毯上");
                }
            }
        } else if (leftPress == 2) {
            // Reads as (not in 23 and not in 24) or (frame 13 and facing left); && binds tighter
            // than ||.
            if (state != 23 && state != 24 || getFrameType() == 13 && !facingRight) {
                velX = 0;
                velY = 0;
                accelY = 0;
                setState(23);
                wasReady = true;
            }
        }
        // A 1 while riding calls tryBoard, which enters 27 with parachute gravity. The state is
        // then overwritten to 13 directly, so prevState ends as 27 and accelY keeps the sink
        // value.
        int rightPress = pollRightPress();
        if (rightPress == 1) {
            if (state == 29) {
                if (planeIndex > 0) {
                    tryBoard();
                    prevState = state;
                    state = 13;
                    setAnim(15);
                } else {
                    System.out.println("你没有坐在飞毯上");
                }
            }
        } else if (rightPress == 2) {
            if (state != 23 && state != 24 || getFrameType() == 13 && facingRight) {
                velX = 0;
                velY = 0;
                accelY = 0;
                setState(23);
                wasReady = true;
            }
        }
        // landed is rebuilt each tick by the contact loop below; prevLanded keeps last tick's
        // value for the step-off edge test above.
        prevLanded = landed;
        landed = false;
        // resolve contact with the bodies standing next to the runner
        for (int i = 0; i < objectCount; i++) {
            // Body positions are converted to whole units, with body.top/left/right and the
            // runner's bottom/left/right as offsets from each origin.
            Body body = (Body) objects[i];
            int bodyX = body.posX >> 10;
            int bodyTop = (body.posY >> 10) + body.top;
            int bodyLeft = bodyX + body.left;
            int bodyRight = bodyX + body.right;
            int selfX = posX >> 10;
            int selfBottom = (posY >> 10) + bottom;
            // Contact tolerance is the current speed in whole units, never below 2. An object
            // moving 9 units per tick checks a 9-unit band, so it cannot skip past the body edge
            // in one step.
            int fallStep = Math.max(Math.abs(velY >> 10), 2);
            int sideStep = Math.max(Math.abs(velX >> 10), 2);
            // Top contact needs the feet within fallStep of the body top and the predicted feet
            // after lastVelY at or below it. The else-if chain lets each body produce only one
            // contact per tick, with the top taking precedence.
            if (Math.abs(selfBottom - bodyTop) <= fallStep && (posY + lastVelY >> 10) + bottom >= bodyTop) {
                // Fixed-point distance from feet to the body top. If the feet are 3.5 units above
                // it, gap is 3584, and a 5120 fall step becomes 3584 plus body.velY, so the runner
                // rides a moving body.
                int gap = (bodyTop << 10) - (posY + (bottom << 10));
                if (gap <= lastVelY || velY >= 0) {
                    landed = true;
                    lastVelY = gap;
                    lastVelY += body.velY;
                    velY = 0;
                    accelY = 0;
                    handleAirborne();
                }
            } else if (Math.abs(selfX + right - bodyLeft) <= sideStep && (posX + lastVelX >> 10) + right >= bodyLeft) {
                int gap = (bodyLeft << 10) - (posX + (right << 10));
                if (gap < lastVelX) {
                    lastVelX = gap;
                }
            } else {
                int gap;
                // Mirror case for the body's right edge. The gap is negative here, so a leftward
                // step is raised to it. The assignment inside the condition computes gap only
                // after both distance tests pass.
                if (Math.abs(selfX + left - bodyRight) <= sideStep && (posX + lastVelX >> 10) + left <= bodyRight
                        && (gap = (bodyRight << 10) - (posX + (left << 10))) > lastVelX) {
                    lastVelX = gap;
                }
            }
        }
        endTick();
        posX += lastVelX;
        posY += lastVelY;
    }

    /**
     * Returns posX minus a fraction of i: half in climbing state 23 and finish state 35, two
     * thirds when mirrored, one third otherwise. With i = 240 the offsets are 120, 160 and 80.
     */
    public final int getViewX(int i) {
        switch (state) {
            case 23:
            case 35:
                return posX - i / 2;
            default:
                if (mirrored) {
                    return posX - (i << 1) / 3;
                }
                return posX - i / 3;
        }
    }

    /**
     * Vertical counterpart: three quarters of i while climbing, half at the finish, three fifths
     * otherwise. With i = 320 that is 240, 160 and 192.
     */
    public final int getViewY(int i) {
        switch (state) {
            case 23:
                return posY - i * 3 / 4;
            case 35:
                return posY - i / 2;
            default:
                return posY - i * 3 / 5;
        }
    }

    /**
     * Returns race fields to their start values after super.reset. It differs from load: power
     * starts at 0, not maxPower, savedState is not touched, and setState(0) applies the idle
     * animation.
     */
    public final void reset() {
        super.reset();
        hitDelay = 0;
        wasReady = true;
        objects = new Camera[4];
        mode = 0;
        spinning = false;
        setState(0);
        planeIndex = -1;
        bonus = 0;
        power = 0;
        timeLeft = 200000;
        prevTimeLeft = timeLeft;
        hopTimer = 0;
        paused = false;
        charging = false;
        targetIndex = -1;
    }

    /**
     * Prepares a runner for a race. It reuses or allocates the five-slot savedState and blanks it
     * to -1, then snapshots the current frame and state into it. All counters and flags are reset.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        wasReady = true;
        hitDelay = 0;
        if (savedState != null) {
            int length = savedState.length;
            for (int t = 0; t < length; t++) {
                savedState[t] = -1;
            }
        } else {
            savedState = new int[5];
        }
        saveState();
        mode = 0;
        state = 0;
        hopTimer = 0;
        planeIndex = -1;
        spinning = false;
        objects = new Camera[4];
        timeLeft = 200000;
        prevTimeLeft = timeLeft;
        bonus = 0;
        power = maxPower;
        paused = false;
        lockTimer = 0;
        resetTimer = 0;
        charging = false;
        targetIndex = -1;
        inputKey = 0;
        endPhase = 0;
        prevNode = 0;
        curNode = 0;
        // Only the first world object reads the keyboard. It starts aiming at node 1 with node 0
        // as the previous one. Rivals start at node 0 with an effectively endless clock.
        if (World.indexOf(this) == 0) {
            localInput = true;
            curNode = 1;
        } else {
            localInput = false;
            timeLeft = 200000000;
        }
        stepCounter = 0;
        return true;
    }

    /**
     * Per-tick logic in a fixed order: timers, clock, power, charging, the state machine, spin,
     * node following, and finally the generic key handling. Generic keys 1, 2, 16, 128, 256 and
     * 1024 return from the method.
     */
    public final void updateLogic() {
        // While hitDelay counts down, any ground contact on a frame other than 8 forces the
        // running hop again. A boost therefore survives landings until it expires.
        if (hitDelay > 0) {
            hitDelay--;
            if ((landed || touchingGround) && getFrameType() != 8) {
                setState(1);
                startHop();
                wasReady = true;
            }
        }
        if (resetTimer > 0) {
            resetTimer++;
        }
        if (lockTimer > 0) {
            lockTimer++;
        }
        if (pressFlashTimer > 0) {
            pressFlashTimer--;
        }
        if (hitFlashTimer > 0) {
            hitFlashTimer--;
        }
        if (hopTimer > 0) {
            hopTimer--;
        }
        if (glideTimer > 0) {
            glideTimer--;
        }
        // The clock is frozen in finish state 35 and time-up state 36. The first drop through
        // 10000 ms plays countdown 0. After that, each whole-second drop plays 10 minus the
        // previous second: 9400 to 8900 gives ix 9, i 8 and countdown 1. No sound plays once i
        // reaches 0.
        if (state != 35 && state != 36) {
            if (timeLeft > 0) {
                timeLeft = (int) (timeLeft - GameMIDlet.getFrameTime());
                if (!lowTime) {
                    if (timeLeft <= 10000 && prevTimeLeft >= 10000) {
                        lowTime = true;
                        World.playCountdown(0);
                    }
                } else {
                    int ix = prevTimeLeft / 1000;
                    int i = timeLeft / 1000;
                    if (i > 0 && i < ix) {
                        World.playCountdown(10 - ix);
                    }
                }
            } else {
                // At zero the clock is clamped and the runner enters time-up state 36 with its
                // phase counters reset. wasReady false stops the key handling below.
                timeLeft = 0;
                lowTime = false;
                setState(36);
                introPhase = 0;
                velX = 0;
                introTimer = 0;
                wasReady = false;
            }
        }
        // checkHold(0) is true on the tick the clock crosses a whole second. Power then gains 3
        // units per second while not charging, not boosted and not on frame 8, so an empty bar
        // refills in 20 seconds.
        boolean oldCheck = checkHold(0);
        int heldKey = canvas.getEngine().getKeyCode();
        if (!localInput) {
            heldKey = inputKey;
        }
        if (oldCheck && !charging && hitDelay == 0 && getFrameType() != 8) {
            addPower(3);
        }
        // The same crossing test, but shifted by the last tap's millisecond remainder. While
        // charging with key 32 held, another 20 units are drained once per second counted from the
        // tap.
        boolean t = checkHold((int) lastTapTime);
        if (t && charging) {
            if (wasReady && heldKey == 32) {
                drainPower(20480);
                lastTapTime = System.currentTimeMillis();
            }
        }
        // Releasing key 32 ends the charge and stamps the time. While charging, hitDelay is pinned
        // at 20, so the boost lasts until 20 ticks after release.
        if (charging) {
            if (heldKey != 32) {
                charging = false;
                lastTapTime = System.currentTimeMillis();
            }
            hitDelay = 20;
        } else if (hitDelay > 0 && lastTapTime + 2000L < System.currentTimeMillis() && Math.abs(velX) == 7168) {
            setState(2);
        }
        prevTimeLeft = timeLeft;
        switch (state) {
            // Idle: starts running in the current facing once resetPosition or stopMoving allows
            // it.
            case 0:
                if (!wasReady) {
                    wasReady = true;
                }
                if (facingRight) {
                    resetPosition();
                    break;
                }
                stopMoving();
                break;
            case 1:
                // Running. Frame 6 speeds up to frame 7 at 7168 after 32 units of travel, frame 7
                // is given 7168 again if it has stopped, and frame 8 returns to frame 7 when
                // hitDelay ends.
                accumDistance += Math.abs(velX);
                switch (getFrameType()) {
                    case 6:
                        if (accumDistance > 32768) {
                            accumDistance = 0;
                            setAnim(7);
                            setSpeedMag(7168);
                        }
                        break;
                    case 7:
                        if (velX == 0) {
                            System.out.println("bai chi le ba ");
                            setSpeedMag(7168);
                        }
                        break;
                    case 8:
                        if (hitDelay <= 0) {
                            setSpeedMag(7168);
                            setAnim(7);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Water states ignore gravity. After 20 ticks, state 6 settles into 7 at 6144, and a
            // live hitDelay sends 6 or 7 into spurt 32 at 12288.
            case 5:
            case 6:
            case 7:
            case 8:
            case 32: {
                accelY = 0;
                switch (state) {
                    case 6:
                        swimTimer++;
                        if (swimTimer > 20) {
                            setSpeedMag(6144);
                            setState(7);
                        }
                        if (hitDelay > 0) {
                            startSpurt();
                        }
                        break;
                    case 7:
                        if (hitDelay > 0) {
                            startSpurt();
                        }
                        break;
                    case 8:
                        // A spurt ends two seconds after the last tap, but only while speed is
                        // still exactly 12288. It falls back to 7 at 6144 with the boost cleared.
                        if (lastTapTime + 2000L < System.currentTimeMillis() && Math.abs(velX) == 12288) {
                            setState(7);
                            setSpeedMag(6144);
                            hitDelay = 0;
                        }
                        break;
                    case 32:
                        if (lastTapTime + 2000L < System.currentTimeMillis() && Math.abs(velX) == 12288) {
                            setState(7);
                            setSpeedMag(6144);
                            System.out.println("back !!!!");
                            hitDelay = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Keys 1 and 2 set velX to ∓2048 and face that way, but only when not already
                // moving that way. From still state 5 any key starts state 6.
                if (wasReady) {
                    int key = canvas.getEngine().getKeyCode();
                    if (!localInput) {
                        key = inputKey;
                    }
                    switch (key) {
                        case 1:
                            if (state == 5) {
                                velX = -2048;
                                facingRight = false;
                                setState(6);
                                break;
                            }
                            if (velX >= 0) {
                                velX = -2048;
                                facingRight = false;
                                setState(6);
                            }
                            break;
                        case 2:
                            if (state == 5) {
                                velX = 2048;
                                facingRight = true;
                                setState(6);
                                break;
                            }
                            if (velX <= 0) {
                                velX = 2048;
                                facingRight = true;
                                setState(6);
                            }
                            break;
                        // Keys 4 and 8 start a vertical move of ∓4096 when still. Pressing the
                        // opposite key while moving stops vertical motion, and a stroke with no
                        // horizontal speed returns to still state 5.
                        case 4:
                            if (state == 5) {
                                setState(6);
                                velY = -4096;
                                break;
                            }
                            if (velY == 0) {
                                velY = -4096;
                                break;
                            }
                            if (velY >= 0) {
                                velY = 0;
                                if (state == 6 && velX == 0) {
                                    setState(5);
                                }
                            }
                            break;
                        case 8:
                            if (state == 5) {
                                setState(6);
                                velY = 4096;
                                break;
                            }
                            if (velY == 0) {
                                velY = 4096;
                                break;
                            }
                            if (velY < 0) {
                                velY = 0;
                                if (state == 6 && velX == 0) {
                                    setState(5);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Airborne after a jump. Frame 13 gives way to 14 when it ends, 14 to 15 once falling
            // faster than 1024, and hit animation 27 to 15 with keys re-enabled.
            case 13:
                switch (getFrameType()) {
                    case 13:
                        if (isAnimDone()) {
                            setAnim(14);
                        }
                        break;
                    case 14:
                        if (velY > 1024) {
                            setAnim(15);
                        }
                        break;
                    case 27:
                        if (isAnimDone()) {
                            setAnim(15);
                            wasReady = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Double jump: frame 16 then 17 then 14. Hit animation 27 resumes at 14 and re-enables
            // keys.
            case 16:
                switch (getFrameType()) {
                    case 16:
                        if (isAnimDone()) {
                            setAnim(17);
                        }
                        break;
                    case 17:
                        if (isAnimDone()) {
                            setAnim(14);
                        }
                        break;
                    case 27:
                        if (isAnimDone()) {
                            setAnim(14);
                            wasReady = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Bounce: the facing key moves to 22, and key 16 moves to 20 with a strong downward
            // push of 10240.
            case 18: {
                int key = canvas.getEngine().getKeyCode();
                if (!localInput) {
                    key = inputKey;
                }
                if (wasReady) {
                    if (key == (facingRight ? 2 : 1)) {
                        setState(22);
                        break;
                    }
                    if (key == 16) {
                        setState(20);
                        velY = 10240;
                    }
                }
                break;
            }
            case 19:
                if (wasReady) {
                    int key = canvas.getEngine().getKeyCode();
                    if (!localInput) {
                        key = inputKey;
                    }
                    System.out.println("key : " + key);
                    if (key == 16) {
                        setState(20);
                        velY = 10240;
                    }
                }
                break;
            // In 20, the facing key moves to 22, and once the animation ends without key 16 held
            // the runner bounces back to 18. If not ready, readiness returns one tick later.
            case 20: {
                int key = canvas.getEngine().getKeyCode();
                if (!localInput) {
                    key = inputKey;
                }
                if (wasReady) {
                    if (key == (facingRight ? 2 : 1)) {
                        setState(22);
                    }
                    if (isAnimDone() && key != 16) {
                        startBounce();
                    }
                    break;
                }
                wasReady = true;
                break;
            }
            // Landing animation from 18, 20 or 27; stops and goes idle when it ends.
            case 21:
                if (isAnimDone()) {
                    halt();
                    wasReady = true;
                }
                break;
            // When 22 ends, enter 19 drifting down at 3072. Landing in 19 starts a run.
            case 22:
                if (isAnimDone()) {
                    setState(19);
                    velY = 3072;
                }
                break;
            // Wall climbing. Frame 13 is pinned vertically, frames 25 and 26 run without gravity,
            // and frame 26 returns to 25 with upward 4096 once key 16 is released.
            case 23: {
                GameCanvas keys = canvas.getEngine();
                int k2 = keys.getKeyCode();
                if (!localInput) {
                    k2 = inputKey;
                }
                switch (getFrameType()) {
                    case 13:
                        if (lastVelY != 0) {
                            lastVelY = 0;
                        }
                        if (velY != 0) {
                            velY = 0;
                        }
                        if (accelY != 0) {
                            accelY = 0;
                        }
                        break;
                    case 25:
                        if (accelY != 0) {
                            accelY = 0;
                        }
                        break;
                    case 26:
                        if (wasReady && k2 != 16) {
                            setAnim(25);
                            velY = -4096;
                        }
                        if (accelY != 0) {
                            accelY = 0;
                        }
                        break;
                    // Hit recovery while climbing. When animation 27 ends, both savedFrame
                    // branches resume climbing at 25 with upward 4096 and keys enabled, and
                    // vertical motion stays zeroed until then.
                    case 27:
                        if (isAnimDone()) {
                            switch (savedFrame) {
                                case 13:
                                    setAnim(25);
                                    velY = -4096;
                                    break;
                                default:
                                    setAnim(25);
                                    velY = -4096;
                                    System.out.println("真的会出这种情况吗？");
                                    break;
                            }
                            wasReady = true;
                        }
                        if (lastVelY != 0) {
                            lastVelY = 0;
                        }
                        if (velY != 0) {
                            velY = 0;
                        }
                        if (accelY != 0) {
                            accelY = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The tile width and height turn unit positions into tile-boundary coordinates by
                // integer division then multiplication.
                int tileWidth = tileMap.width;
                int tileHeight = tileMap.height;
                if (wasReady) {
                    switch (k2) {
                        case 1:
                        case 256:
                            if (getFrameType() != 13) {
                                if (!facingRight) {
                                    // turn around to the other side of the climbed column
                                    int edge = ((posX >> 10) + left) / tileWidth * tileWidth;
                                    int bx = posX >> 10;
                                    // Mirrors the position across the tile edge: bx + 2 * (edge -
                                    // bx). With tileWidth 16, bx 40 and left -6, edge is 32 and
                                    // the runner moves to 24, facing the other way.
                                    posX = (bx + ((edge - bx) << 1)) << 10;
                                    facingRight = true;
                                    setAnim(25);
                                    velY = -4096;
                                } else {
                                    // jump off the wall, clearing the tile that was held
                                    int edge = ((posX >> 10) + right) / tileWidth * tileWidth;
                                    int tileTop = ((posY + lastVelY >> 10) + top + 2) / tileHeight * tileHeight;
                                    int tileBottom = ((posY + lastVelY >> 10) + bottom - 2) / tileHeight * tileHeight;
                                    // findTile scans the column at the edge between top + 2 and
                                    // bottom - 2, restricted to CLIMB_TILES. It writes into
                                    // path[0] a value passed as clearTile's second coordinate, so
                                    // the held tile is removed before the runner kicks away at 7
                                    // units out and 15 units up.
                                    int[] path = {0};
                                    setTileMask(Camera.CLIMB_TILES);
                                    findTile(edge, tileTop, edge, tileBottom, 0, tileHeight, path);
                                    tileMap.clearTile(edge, path[0]);
                                    velX = -7168;
                                    posX -= 3072;
                                    velY = -15360;
                                    facingRight = false;
                                    setState(13);
                                }
                            }
                            keys.resetInput();
                            break;
                        case 2:
                        case 1024:
                            if (getFrameType() != 13) {
                                if (facingRight) {
                                    // The facing-right turn measures from the right side and adds
                                    // one tileWidth, so the mirror crosses the next boundary
                                    // rather than the current one.
                                    int edge = ((posX >> 10) + right) / tileWidth * tileWidth + tileWidth;
                                    int bx = posX >> 10;
                                    posX = (bx + ((edge - bx) << 1)) << 10;
                                    facingRight = false;
                                    setAnim(25);
                                    velY = -4096;
                                } else {
                                    int edge = ((posX >> 10) + left) / tileWidth * tileWidth;
                                    int tileTop = ((posY + lastVelY >> 10) + top + 2) / tileHeight * tileHeight;
                                    int tileBottom = ((posY + lastVelY >> 10) + bottom - 2) / tileHeight * tileHeight;
                                    int[] path = {0};
                                    setTileMask(Camera.CLIMB_TILES);
                                    findTile(edge, tileTop, edge, tileBottom, 0, tileHeight, path);
                                    tileMap.clearTile(edge, path[0]);
                                    velX = 7168;
                                    posX += 3072;
                                    velY = -15360;
                                    facingRight = true;
                                    setState(13);
                                }
                            }
                            keys.resetInput();
                            break;
                        // Key 4 lifts a climber who is sliding down on frame 25 or 26 back to
                        // upward 4096; key 16 switches frame 25 to 26 at the faster upward 8192.
                        case 4: {
                            int frame = getFrameType();
                            if (velY > 0 && (frame == 25 || frame == 26)) {
                                setAnim(25);
                                velY = -4096;
                            }
                            break;
                        }
                        case 16:
                            if (getFrameType() == 25) {
                                setAnim(26);
                                velY = -8192;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // While moving vertically, both side columns are probed with a 2-unit inset, so
                // tiles just above or below are not counted. A ledge tile moves the runner to 24.
                // No ledge and no climb tile stops vertical motion; the break skips setState(24).
                if (velY != 0) {
                    int leftTile = ((posX >> 10) + left) / tileWidth * tileWidth;
                    int rightTile = ((posX >> 10) + right) / tileWidth * tileWidth;
                    int topTile = ((posY + lastVelY >> 10) + top + 2) / tileHeight * tileHeight;
                    int bottomTile = ((posY + lastVelY >> 10) + bottom - 2) / tileHeight * tileHeight;
                    int[] path = {0};
                    setTileMask(Camera.LEDGE_TILES);
                    if (!findTile(leftTile, topTile, leftTile, bottomTile, 0, tileHeight, path)
                            && !findTile(rightTile, topTile, rightTile, bottomTile, 0, tileHeight, path)) {
                        setTileMask(Camera.CLIMB_TILES);
                        if (!findTile(leftTile, topTile, leftTile, bottomTile, 0, tileHeight, path)
                                && !findTile(rightTile, topTile, rightTile, bottomTile, 0, tileHeight, path)) {
                            velY = 0;
                            accelY = 0;
                        }
                        break;
                    }
                    setState(24);
                }
                break;
            }
            // On a ledge, the same probe runs each tick. Once no ledge tile remains beside the
            // runner, gravity returns from restAccelY and the runner goes idle.
            case 24: {
                if (accelY != 0) {
                    accelY = 0;
                }
                int tileWidth = tileMap.width;
                int tileHeight = tileMap.height;
                int leftTile = ((posX >> 10) + left) / tileWidth * tileWidth;
                int rightTile = ((posX >> 10) + right) / tileWidth * tileWidth;
                int topTile = ((posY + lastVelY >> 10) + top + 2) / tileHeight * tileHeight;
                int bottomTile = ((posY + lastVelY >> 10) + bottom - 2) / tileHeight * tileHeight;
                int[] path = {0};
                setTileMask(Camera.LEDGE_TILES);
                if (!findTile(leftTile, topTile, leftTile, bottomTile, 0, tileHeight, path)
                        && !findTile(rightTile, topTile, rightTile, bottomTile, 0, tileHeight, path)) {
                    velY = 0;
                    accelY = restAccelY;
                    setState(0);
                }
                break;
            }
            // Stagger after a hit. Airborne ticks do nothing. On the ground pauseTimer counts
            // down, then frame 5 switches to 2, and when 2 ends the runner goes idle with keys
            // enabled.
            case 25:
                if (!touchingGround && !landed) {
                    break;
                }
                if (pauseTimer > 0) {
                    pauseTimer--;
                }
                if (pauseTimer == 0) {
                    velX = 0;
                    velY = 0;
                    int frameIndex = getFrameType();
                    if (frameIndex == 5) {
                        setAnim(2);
                        break;
                    }
                    if (frameIndex == 2 && isAnimDone()) {
                        setState(0);
                        wasReady = true;
                    }
                }
                break;
            // Launched upward by launchUp. On frame 14, key 256 or 1024 triggers air jump 9 or 2
            // through handleInput; frames 16 and 17 chain back to 14.
            case 26:
                switch (getFrameType()) {
                    case 14: {
                        GameCanvas keys = canvas.getEngine();
                        int key = keys.getKeyCode();
                        if (!localInput) {
                            key = inputKey;
                        }
                        if (key == 256) {
                            handleInput(9);
                            wasReady = true;
                        } else if (key == 1024) {
                            handleInput(2);
                            wasReady = true;
                        }
                        keys.resetInput();
                        break;
                    }
                    case 16:
                        if (isAnimDone()) {
                            setAnim(17);
                        }
                        break;
                    case 17:
                        if (isAnimDone()) {
                            setAnim(14);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Glide after leaving a plane. On frame 5, the facing key arms glideTimer for 9 ticks
            // and sets mode 2, so a landing soon after becomes a jump.
            case 27:
                switch (getFrameType()) {
                    case 5:
                        if (wasReady) {
                            GameCanvas gs = canvas.getEngine();
                            int key = canvas.getEngine().getKeyCode();
                            if (!localInput) {
                                key = inputKey;
                            }
                            if (key == (facingRight ? 2 : 1)) {
                                glideTimer = 9;
                                mode = 2;
                                gs.resetInput();
                            }
                        }
                        break;
                    case 13:
                        if (isAnimDone()) {
                            setAnim(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Rising into a plane, with gravity suppressed; riseAmount needs three ticks before
            // state 29 starts at 12288 forward.
            case 28:
                if (riseAmount < 30720) {
                    riseAmount += 12288;
                } else {
                    setState(29);
                    velY = 0;
                    velX = 12288;
                    wasReady = true;
                }
                accelY = 0;
                break;
            // Riding: keys 4 and 8 move up or down at 12288, and any other key holds height.
            // Gravity stays off.
            case 29:
                if (wasReady) {
                    int key2 = canvas.getEngine().getKeyCode();
                    if (!localInput) {
                        key2 = inputKey;
                    }
                    if (key2 == 4) {
                        velY = -12288;
                    } else if (key2 == 8) {
                        velY = 12288;
                    } else {
                        velY = 0;
                    }
                }
                accelY = 0;
                break;
            // Held by the target object: the runner is pinned 1 unit left of it and 25 units below
            // it every tick. Without a target it keeps its last position.
            case 30: {
                Camera vo = World.getObject(targetIndex);
                if (vo != null) {
                    posX = vo.posX - 1024;
                    posY = vo.posY + 25600;
                    break;
                }
                System.out.println("你的雕呢？被射下来煮了？？？？");
                break;
            }
            // Frozen until the animation ends, then dropped into still water state 5.
            case 31:
                accelY = 0;
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    setState(5);
                    wasReady = true;
                }
                break;
            // Caught. Each key 16 press subtracts 20 from finishTimer and plays struggle state 34.
            // With one tick in 33 between presses the values run -19, -38, -57, so the third press
            // frees the runner.
            case 33: {
                accelY = 0;
                velY = 0;
                velX = 0;
                finishTimer++;
                if (finishTimer > 100) {
                    System.out.println("你完蛋了～～～哈哈哈哈");
                }
                GameCanvas g2 = canvas.getEngine();
                int key3 = g2.getKeyCode();
                if (!localInput) {
                    key3 = inputKey;
                }
                if (key3 == 16) {
                    finishTimer -= 20;
                    setState(34);
                }
                g2.resetInput();
                break;
            }
            case 34:
                accelY = 0;
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    if (finishTimer <= -40) {
                        setState(6);
                        setSpeedMag(2048);
                        ((Plane) World.getObject(targetIndex)).release();
                        break;
                    }
                    // Assigned directly rather than through setState, because setState(33) would
                    // zero finishTimer and lose the struggle progress.
                    state = 33;
                    setAnim(20);
                }
                break;
            case 35:
                updateFinish();
                break;
            case 36:
                updateTimeUp();
                break;
            default:
                break;
        }
        // After 80 units of travel, the spin brakes a leftward slide with +2048 while facing
        // right, otherwise it drops accelX. A grounded runner is put back to running at 4096.
        // Spinning ends only on a tick where both conditions hold.
        if (spinning) {
            if (Math.abs(spinSum) >= 0x14000) {
                boolean z = false;
                boolean z2 = false;
                if (velX < 0 && facingRight) {
                    accelX = 2048;
                } else {
                    accelX = 0;
                    z = true;
                }
                // Reads as touchingGround || (landed && state != 1).
                if (touchingGround || landed && state != 1) {
                    setSpeedMag(4096);
                    setState(1);
                    z2 = true;
                }
                if (z && z2) {
                    spinning = false;
                }
            }
            spinSum += Math.abs(velX);
        }
        if (!localInput) {
            // remote runners follow the track nodes and replay their stored input
            inputKey = 0;
            // Node record layout as read here: byte 0 action code, bytes 1-2 x, bytes 3-4 y, byte
            // 5 progress level, byte 6 item id, byte 7 input duration. A node triggers when the
            // runner overlaps a square tileMap.height units wide at its position.
            if (curNode >= 0) {
                byte[] nd = sprite.getNode(curNode);
                int code = ResourceReader.bytesToInt(nd, 0, 1);
                int tx = ResourceReader.bytesToInt(nd, 1, 2) << 10;
                int ty = ResourceReader.bytesToInt(nd, 3, 2) << 10;
                int tx2 = tx >> 10;
                int ty2 = ty >> 10;
                // Codes: 0 jumps forward, 2 stops and bounces, 5 starts replaying the node's
                // input, 6 starts the ending, and 7 compares progress with getPlayer()'s current
                // node. In every case the node is consumed by advanceNode afterwards.
                if (intersects(tx2, ty2, tx2 + tileMap.height, ty2 + tileMap.height)) {
                    switch (code) {
                        case 0:
                            onEvent(facingRight);
                            break;
                        case 2:
                            velX = 0;
                            if (18 != state) {
                                startBounce();
                            }
                            break;
                        case 5: {
                            autoMode = 2;
                            byte[] current = sprite.getNode(curNode);
                            if (current != null) {
                                inputTimer = ResourceReader.bytesToInt(current, 7, 1);
                                wasReady = true;
                            }
                            break;
                        }
                        case 6:
                            if (state != 35) {
                                startEnding();
                            }
                            break;
                        // A rival whose node level is below the player's gets a rush boost; one
                        // ahead of the player is staggered with 40 ticks of invulnerability. Equal
                        // levels do nothing.
                        case 7:
                            if (!locked) {
                                int a = ResourceReader.bytesToInt(sprite.getNode(curNode), 5, 1);
                                int playerLevel = ResourceReader.bytesToInt(sprite.getNode(getPlayer().curNode), 5, 1);
                                if (playerLevel > a) {
                                    startRush();
                                    break;
                                }
                                if (playerLevel < a) {
                                    invulnTimer = 40;
                                    setState(25);
                                    if (velY < 0) {
                                        velY = 0;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    advanceNode();
                } else if (isCrossing(sprite.getNode(prevNode), nd, posX >> 10, posY >> 10)) {
                    advanceNode();
                } else {
                    System.out.println("runn ing !!!");
                }
            }
            // Synthetic input is set after the node pass. Mode 2 reads prevNode's item byte
            // because advanceNode has already moved curNode past the node that armed it.
            if (inputTimer > 0) {
                switch (autoMode) {
                    case 1:
                        inputKey = 16;
                        break;
                    case 2: {
                        int itemId = ResourceReader.bytesToInt(sprite.getNode(prevNode), 6, 1);
                        inputKey = Camera.toKeyCode(itemId);
                        break;
                    }
                    default:
                        break;
                }
                inputTimer--;
            }
        } else {
            // The local runner only advances its node pointer, which drives the HUD progress
            // marker; node actions are never applied to it.
            byte[] pn4;
            if (curNode >= 0 && (pn4 = sprite.getNode(curNode)) != null) {
                int tx = ResourceReader.bytesToInt(pn4, 1, 2) << 10;
                int ty = ResourceReader.bytesToInt(pn4, 3, 2) << 10;
                int tx2 = tx >> 10;
                int ty2 = ty >> 10;
                if (intersects(tx2, ty2, tx2 + tileMap.height, ty2 + tileMap.height)) {
                    advanceNode();
                } else if (isCrossing(sprite.getNode(prevNode), pn4, posX >> 10, posY >> 10)) {
                    advanceNode();
                }
            }
        }
        // Generic keys. 1 and 2 turn or start running, 4 jumps, 8 or 64 start a charge, and 256 or
        // 1024 jump left or right through onEvent. Gliding and plane states ignore key 4.
        if (wasReady) {
            int key = canvas.getEngine().getKeyCode();
            if (!localInput) {
                key = inputKey;
            }
            switch (key) {
                case 1:
                    stopMoving();
                    return;
                case 2:
                    resetPosition();
                    return;
                case 4:
                    if (state != 27 && state != 28 && state != 29) {
                        if (!touchingGround && !landed) {
                            // An air jump from state 13 is allowed only once vertical speed is at
                            // or above -3096, so it cannot fire in the first fast part of the
                            // rise.
                            if (state == 13 && velY >= -3096) {
                                velY = -15360;
                                setState(16);
                                canvas.onJump();
                            }
                            return;
                        }
                        // Saving before the ground jump lets handleAirborne's restoreState resume
                        // the previous run on landing.
                        saveState();
                        velY = -15360;
                        setState(13);
                        if (mode != 1) {
                            hitDelay = 0;
                        }
                        canvas.onJump();
                    }
                    break;
                case 8:
                case 64:
                    // A charge costs 20 units up front, so at least 20480 is required; a full bar
                    // of 61440 allows three.
                    if (!charging && power >= 20480) {
                        charging = true;
                        drainPower(20480);
                        lastTapTime = System.currentTimeMillis();
                    }
                    break;
                case 16:
                    return;
                case 128:
                    return;
                case 256:
                    onEvent(false);
                    return;
                case 1024:
                    onEvent(true);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Time-up sequence. Phase 0 waits for the ground, then plays animation 34. If the runner stays
     * airborne for more than 30 ticks, the canvas is switched to state 8 anyway. Phase 1 switches
     * when the animation ends.
     */
    public final void updateTimeUp() {
        switch (introPhase) {
            case 0:
                if (!landed && !touchingGround) {
                    if (introTimer > 30) {
                        canvas.state = 8;
                        canvas.loadText("/res/h.bin", 8);
                    }
                } else {
                    setAnim(34);
                    introPhase = 1;
                }
                introTimer++;
                return;
            case 1:
                if (isAnimDone()) {
                    canvas.state = 8;
                    canvas.loadText("/res/h.bin", 8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finish sequence. Phase 0 waits for ground contact, then plays animation 33 and stops. Phase
     * 1 counts 30 ticks, after which only the local runner switches the canvas to state 13.
     */
    public final void updateFinish() {
        switch (endPhase) {
            case 0:
                if (!landed && !touchingGround) {
                    break;
                }
                setAnim(33);
                endPhase = 1;
                endTimer = 0;
                velX = 0;
                return;
            case 1:
                endTimer++;
                if (endTimer > 30 && localInput) {
                    canvas.state = 13;
                    GameCanvas gs = canvas.getEngine();
                    gs.resetInput();
                }
                break;
            default:
                break;
        }
    }

    // The finish and time-up animations, as updateFinish and updateTimeUp set them
    public final void playEnding() {
        setAnim(33);
    }

    public final void playFailure() {
        setAnim(34);
    }

    /**
     * nd is the previous node, pn the current target, and lastX/lastY the runner in whole units. A
     * horizontal leg (dx at least 16 and at least dy) counts as crossed past the target x in the
     * travel direction; otherwise the y axis decides. From (100,50) to (200,60), x above 200 is
     * crossed. Null nodes give false.
     */
    private static boolean isCrossing(byte[] nd, byte[] pn, int lastX, int lastY) {
        if (nd != null && pn != null) {
            int curX = ResourceReader.bytesToInt(nd, 1, 2);
            int curY = ResourceReader.bytesToInt(nd, 3, 2);
            int nextX = ResourceReader.bytesToInt(pn, 1, 2);
            int nextY = ResourceReader.bytesToInt(pn, 3, 2);
            int dx = Math.abs(curX - nextX);
            int dy = Math.abs(curY - nextY);
            if (dx >= 16 && dx >= dy) {
                if (nextX > curX) {
                    if (lastX > nextX) {
                        return true;
                    }
                } else if (lastX < nextX) {
                    return true;
                }
            } else if (curY < nextY) {
                if (nextY < lastY) {
                    return true;
                }
            } else if (nextY > lastY) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Follows only the first outgoing link. A node without links sets curNode to -1, which ends
     * node following for both local and remote runners.
     */
    private void advanceNode() {
        prevNode = curNode;
        byte[][] npn;
        if ((npn = sprite.getLinks(curNode)).length > 0) {
            curNode = npn[0][0];
            return;
        }
        curNode = -1;
    }

    /**
     * Spurt at 12288; states 8 and 32 drop back to 7 two seconds after the last tap.
     */
    private void startSpurt() {
        setState(32);
        setSpeedMag(12288);
        System.out.println("spurtSwim" + state);
    }

    // true when a whole second has passed since the last tick, measured from the given offset
    private boolean checkHold(int start) {
        // With start 0, prevTimeLeft 10200 and timeLeft 10150 give 10 and 10, so false. With start
        // 180 they give 10 and 9, so true: the boundary is shifted by the start offset.
        int z = start % 1000;
        int old = (prevTimeLeft - z) / 1000;
        int i = (timeLeft - z) / 1000;
        return i < old;
    }

    /**
     * Starts a leftward push whose end is handled in updateLogic after 0x14000 of travel.
     */
    public final void startSpin() {
        spinning = true;
        accelX = -2048;
        spinSum = 0;
    }

    /**
     * Needs savedState from load; slot 4 is left as it is.
     */
    private void saveState() {
        savedState[0] = getFrameType();
        savedState[1] = velX;
        savedState[2] = state;
        savedState[3] = prevState;
    }

    /**
     * Returns false when nothing usable was saved, and callers then halt. A live hitDelay
     * overrides everything with a hop. A saved run resumes its frame and |velX|, except gliding
     * frame 7 or frame 3, which become a jump. A saved idle becomes a run at 4096.
     */
    private boolean restoreState() {
        int d2 = savedState[0];
        int nState = savedState[2];
        if (d2 < 0) {
            return false;
        }
        if (hitDelay > 0) {
            setState(1);
            startHop();
            return true;
        }
        if (nState == 1) {
            switch (d2) {
                case 0:
                case 6:
                case 7:
                    if (d2 == 7 && glideTimer > 0) {
                        setState(1);
                        launchJump();
                        break;
                    }
                    prevState = state;
                    state = savedState[2];
                    setAnim(savedState[0]);
                    setSpeedMag(Math.abs(savedState[1]));
                    break;
                case 3:
                    setState(1);
                    launchJump();
                    break;
                // A hop saved in mode 1 is restored as it was. Otherwise it becomes a normal
                // frame-7 run at 7168, or a jump when gliding from double jump 16.
                case 8:
                    switch (mode) {
                        case 1:
                            prevState = state;
                            state = savedState[2];
                            setAnim(savedState[0]);
                            setSpeedMag(Math.abs(savedState[1]));
                            return true;
                        default:
                            if (glideTimer > 0 && state == 16) {
                                setState(1);
                                launchJump();
                                return true;
                            }
                            prevState = state;
                            state = 1;
                            setAnim(7);
                            setSpeedMag(7168);
                            return true;
                    }
                case 10:
                    break;
                default:
                    System.out.println("loadJumpState : " + nState + "," + state);
                    break;
            }
            return true;
        }
        if (nState == 0) {
            setSpeedMag(4096);
            setState(1);
            return true;
        }
        return false;
    }

    /**
     * Arms a 15-tick boost, and hops only in running state 1. Each caller calls setState(1) first.
     */
    private void launchJump() {
        hitDelay = 15;
        switch (state) {
            case 1:
                startHop();
                break;
            default:
                break;
        }
    }

    /**
     * Ends on animation 8 at 12288, the hop frame that hitDelay keeps forcing on ground contact.
     */
    private void startHop() {
        setAnim(0);
        setSpeedMag(12288);
        setAnim(8);
    }

    /**
     * Key-1 handler; plane states ignore it. Facing right: a running runner turns left at 4096
     * unless boosted outside mode 2, where mode 1 reverses into a hop, and an idle runner just
     * faces left. Facing left: running starts once checkFall(false) allows, with a hop or jump if
     * boosted.
     */
    private void stopMoving() {
        if (state == 28 || state == 29) {
            return;
        }
        if (facingRight) {
            if (state == 1) {
                if (hitDelay == 0 || mode == 2) {
                    hitDelay = 0;
                    facingRight = false;
                    setSpeedMag(4096);
                    setState(1);
                    return;
                }
                if (mode == 1) {
                    velX = -velX;
                    facingRight = !facingRight;
                    startHop();
                    return;
                }
            } else if (state == 0) {
                facingRight = false;
                velX = 0;
                setAnim(0);
                return;
            }
        } else if (checkFall(false)) {
            facingRight = false;
            setSpeedMag(4096);
            setState(1);
            if (hitDelay > 0 && mode == 1) {
                startHop();
            }
            if (hopTimer > 0) {
                setState(1);
                launchJump();
            }
        }
    }

    /**
     * Key-2 mirror of stopMoving. Facing left, it turns right and runs at once without a ground
     * check; facing right, checkFall(true) must pass first.
     */
    private void resetPosition() {
        if (state == 28 || state == 29) {
            return;
        }
        if (!facingRight) {
            facingRight = true;
            setSpeedMag(4096);
            setState(1);
            return;
        }
        if (checkFall(true)) {
            facingRight = true;
            setSpeedMag(4096);
            setState(1);
            if (hitDelay > 0 && mode == 1) {
                startHop();
            }
            if (hopTimer > 0) {
                setState(1);
                launchJump();
            }
        }
    }

    /**
     * Jump toward `right`; gliding and plane states ignore it. Airborne, it repeats the state-13
     * double-jump rule. On the ground it saves state, flips velX to the new side with at least 4
     * units, and jumps 15 units up. Mode 1 keeps the boost.
     */
    private void onEvent(boolean right) {
        if (state == 27 || state == 28 || state == 29) {
            return;
        }
        if (!touchingGround && !landed) {
            if (state == 13 && velY >= -3096) {
                facingRight = right;
                setSpeedMag(velX);
                velY = -15360;
                setState(16);
                canvas.onJump();
            }
            return;
        }
        // A runner changing facing keeps its speed but reverses direction: velX -4096 facing left,
        // jumping right, becomes +4096.
        saveState();
        if (right) {
            if (!facingRight) {
                velX = -velX;
            }
            if (velX == 0) {
                velX = 4096;
            }
        } else {
            if (facingRight) {
                velX = -velX;
            }
            if (velX == 0) {
                velX = -4096;
            }
        }
        facingRight = right;
        velY = -15360;
        if (mode != 1) {
            hitDelay = 0;
        }
        setState(13);
        canvas.onJump();
    }

    /**
     * False when airborne and stay equals the facing. Idle always passes. With stay true, a moving
     * runner passes only on frame 0. With stay false, facing right while airborne still passes.
     */
    private boolean checkFall(boolean stay) {
        if (!touchingGround && !landed && stay == facingRight) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        if (stay) {
            if (getFrameType() != 0) {
                return false;
            }
        }
        return true;
    }

    private void halt() {
        velX = 0;
        setState(0);
    }

    public final void setReady(boolean ready) {
        wasReady = ready;
    }

    /**
     * Only while riding with a plane: dismounts, enters glide state 27, and sets parachute gravity
     * for now and for rest. onHit treats a true result as the hit being absorbed.
     */
    public final boolean tryBoard() {
        if (state == 29) {
            if (planeIndex > 0) {
                Plane vo = (Plane) World.getObject(planeIndex);
                vo.dismount();
                setState(27);
                accelY = PARACHUTE_SINK_VELOCITY;
                restAccelY = PARACHUTE_SINK_VELOCITY;
                return true;
            }
            System.out.println("你没有坐在飞毯上");
        }
        return false;
    }

    /**
     * Resolves a jump or fall when the action is released or a body is under the feet. The rest
     * gravity reverts to the parachute value. 13 and 16 restore the saved run or halt; 18 and 20
     * land; 19 runs; 22 jumps; 27 lands or jumps depending on glideTimer.
     */
    private void handleAirborne() {
        if (!actionDown || landed) {
            restAccelY = PARACHUTE_SINK_VELOCITY;
            switch (state) {
                case 13:
                    if (!restoreState()) {
                        halt();
                    }
                    break;
                case 16:
                    if (!restoreState()) {
                        halt();
                    }
                    break;
                case 18:
                    setState(21);
                    wasReady = false;
                    break;
                case 19:
                    setSpeedMag(4096);
                    setState(1);
                    break;
                case 20:
                    setState(21);
                    wasReady = false;
                    break;
                case 22:
                    setState(1);
                    launchJump();
                    break;
                case 27:
                    if (glideTimer > 0) {
                        setState(1);
                        launchJump();
                        wasReady = true;
                        break;
                    }
                    setState(21);
                    wasReady = false;
                    velX = 0;
                    break;
                default:
                    break;
            }
        }
        // Riding at this point bails out of the plane into fall state 13, matching the right-press
        // handling in updatePhysics.
        if (state == 29) {
            if (planeIndex > 0) {
                tryBoard();
                prevState = state;
                state = 13;
                setAnim(15);
                return;
            }
            System.out.println("你没有坐在飞毯上");
        }
    }

    /**
     * Drawn in a 240 by 320 clip: clock, progress bar, speed pips and power bar.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 0);
        World.drawImage(g, 190, 13, 14);
        // Whole seconds left, truncated. Values under 100 are drawn 8 units further left.
        int t = (int) (timeLeft / 1000L);
        if (t < 100) {
            World.drawNumber(g, 194, 13, t);
        } else {
            World.drawNumber(g, 202, 13, t);
        }
        if (lowTime) {
            World.drawWarning(g);
        }
        World.drawImage(g, 20, 290, 12);
        World.drawImage(g, 220, 290, -2147483636);
        g.setClip(0, 0, 240, 320);
        g.setColor(239, 72, 218);
        g.drawLine(39, 301, 200, 301);
        g.drawLine(39, 296, 200, 296);
        g.setColor(255, 141, 214);
        g.fillRect(39, 297, 162, 4);
        // progress marker of the first runner in the world
        int[] count = {0};
        // Only the first SwimRunner in the world list gets marker 17, found with instanceof; its
        // position uses that runner's own nodes.
        Camera[] pm = World.getObjects(count);
        for (int i2 = 0; i2 < count[0]; i2++) {
            if (!(pm[i2] instanceof SwimRunner)) {
                continue;
            }
            SwimRunner role = (SwimRunner) pm[i2];
            int d2 = role.getNodeProgress(role.sprite.getNodeCount() - 1);
            // Marker offset is 162 times prevNode's level over the last node's level: levels 50 of
            // 200 put it 40 units along the 162-unit bar. A finished runner sits at the end.
            int offSetX = 162 * role.getNodeProgress(role.prevNode) / d2;
            if (role.state == 35) {
                offSetX = 162;
            }
            World.drawImage(g, offSetX + 20 + 19, 290, 17);
            break;
        }
        int de = getNodeProgress(sprite.getNodeCount() - 1);
        int offSetX = 162 * getNodeProgress(prevNode) / de;
        if (state == 35) {
            offSetX = 162;
        }
        // Marker image alternates between 18 and 29 every three frames.
        if (blinkFrame % 6 < 3) {
            World.drawImage(g, offSetX + 20 + 19, 290, 18);
        } else {
            World.drawImage(g, offSetX + 20 + 19, 290, 29);
        }
        blinkFrame++;
        World.drawImage(g, 180, 271, 25);
        // Speed pips: one up to 4096, two up to 7168, three above; none when stopped.
        int speed = Math.abs(velX);
        if (speed != 0) {
            if (speed <= 4096) {
                World.drawImage(g, 182, 271, 26);
            } else if (speed <= 7168) {
                World.drawImage(g, 182, 271, 26);
                World.drawImage(g, 199, 271, 27);
            } else {
                World.drawImage(g, 182, 271, 26);
                World.drawImage(g, 199, 271, 27);
                World.drawImage(g, 216, 271, 28);
            }
        }
        g.setClip(0, 0, 240, 320);
        World.drawImage(g, 2, 2, 1);
        for (int index = 0; index < 9; index++) {
            World.drawImage(g, 35 + index * 5, 10, 24);
        }
        World.drawImage(g, 77, 12, 23);
        g.setClip(0, 0, 240, 320);
        g.setColor(16776960);
        // Bar width is power scaled to 50 units: full 61440 draws 50, and one charge of 20480
        // draws 16.
        g.fillRect(34, 20, power * 50 / maxPower, 3);
    }

    /**
     * Central transition: stores prevState, picks the state's animation and resets its counters.
     * The direct `state =` assignments elsewhere skip this.
     */
    public final void setState(int state) {
        prevState = this.state;
        this.state = state;
        switch (this.state) {
            case 0:
                setAnim(0);
                return;
            case 1:
                setAnim(6);
                accumDistance = 0;
                return;
            case 5:
                setAnim(18);
                swimTimer = 0;
                return;
            case 6:
                setAnim(19);
                swimTimer = 0;
                return;
            case 7:
                setAnim(20);
                return;
            case 8:
                setAnim(22);
                return;
            case 13:
                setAnim(13);
                return;
            case 16:
                setAnim(16);
                return;
            case 18:
                setAnim(1);
                return;
            case 19:
                setAnim(3);
                return;
            case 20:
                setAnim(5);
                return;
            case 21:
                setAnim(2);
                return;
            case 22:
                setAnim(4);
                return;
            case 23:
                setAnim(25);
                velY = -4096;
                return;
            case 24:
                return;
            // Guarantees a nonzero speed before dividing. 40960 / 4096 gives 10 ticks of pause,
            // and 12288 gives 3.
            case 25:
                setAnim(5);
                if (velX == 0) {
                    setSpeedMag(4096);
                }
                hitDelay = 0;
                pauseTimer = 40960 / Math.abs(velX);
                wasReady = false;
                return;
            case 26:
                velY = -30720;
                velX = 0;
                setAnim(16);
                wasReady = false;
                return;
            case 27:
                setAnim(13);
                velY = -22528;
                return;
            case 28:
                setAnim(18);
                velY = -12288;
                riseAmount = 0;
                return;
            case 29:
                setAnim(18);
                return;
            case 30:
                setAnim(12);
                return;
            case 31:
                setAnim(23);
                return;
            case 32:
                setAnim(22);
                return;
            case 33:
                accelY = 0;
                velY = 0;
                velX = 0;
                finishTimer = 0;
                setAnim(20);
                return;
            case 34:
                accelY = 0;
                velY = 0;
                velX = 0;
                setAnim(22);
                return;
            // A local finish stores the whole seconds left, rounded up, as the score and adds it
            // to points. A rival finishing before the player increments rivalsAhead.
            case 35:
                wasReady = false;
                if (localInput) {
                    canvas.score = getCount();
                    canvas.points += canvas.score;
                    return;
                }
                if (getPlayer().state != 35) {
                    canvas.rivalsAhead++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Zeroes rest gravity and drops at 5120 with keys enabled; handleAirborne later restores the
     * parachute rest gravity.
     */
    private void startBounce() {
        setState(18);
        restAccelY = 0;
        velX = 0;
        velY = 5120;
        wasReady = true;
    }

    public final boolean canBeHit() {
        if (invulnTimer > 0) {
            return false;
        }
        return true;
    }

    /**
     * A hit while riding a plane becomes a bail-out and a bonus. Types 4 and 14 play hit animation
     * 27 without changing state, noting the frame for climb recovery. Types 12 and 13 freeze the
     * runner in 31. Anything else staggers it in 25 with 40 ticks of invulnerability.
     */
    public final void onHit(Camera thing) {
        hitDelay = 0;
        if (tryBoard()) {
            addBonus(10);
            return;
        }
        switch (thing.type) {
            case 4:
            case 14:
                if (state == 23) {
                    velY = 0;
                }
                savedFrame = getFrameType();
                setAnim(27);
                invulnTimer = 40;
                wasReady = false;
                velY = 0;
                return;
            case 12:
            case 13:
                setState(31);
                wasReady = false;
                break;
            default:
                invulnTimer = 40;
                setState(25);
                if (velY < 0) {
                    velY = 0;
                }
                break;
        }
    }

    /**
     * Action codes from outside the key loop, mostly in right/left pairs. 0/7 start running, 1/8
     * jump, 2/9 air jump, 3/10 hop, 12/13 fast run, and 6/14 climb up slow or fast. 4 bounces, 5
     * turns on a wall, 11 dives from a bounce and 15 re-enables keys. Most of them leave keys
     * disabled.
     */
    public final void handleInput(int action) {
        int frame = getFrameType();
        switch (action) {
            case 0:
                if (state != 1 && (touchingGround || landed)) {
                    facingRight = true;
                    setSpeedMag(4096);
                    setState(1);
                }
                wasReady = false;
                return;
            case 1:
                if (touchingGround || landed || state == 23) {
                    facingRight = true;
                    if (velX <= 0) {
                        if (state == 23) {
                            setSpeedMag(7168);
                        } else {
                            setSpeedMag(4096);
                        }
                    }
                    velY = -15360;
                    setState(13);
                }
                wasReady = false;
                return;
            case 2:
                if ((state == 13 || state == 26) && velY >= -3096) {
                    facingRight = true;
                    velY = -15360;
                    if (velX != 0) {
                        velX = Math.abs(velX);
                    } else {
                        velX = 7168;
                    }
                    setState(16);
                }
                wasReady = false;
                return;
            case 3:
                if (touchingGround || landed) {
                    if (state == 1 && getFrameType() == 8) {
                        return;
                    }
                    facingRight = true;
                    if (getFrameType() != 8) {
                        hitDelay = 15;
                        startHop();
                    }
                }
                wasReady = false;
                return;
            case 4:
                if (18 != state) {
                    startBounce();
                    return;
                }
                break;
            case 5:
                // Same mirror across the tile edge as in the climbing state, with one extra
                // tileWidth when facing right.
                if (state == 23 && (frame == 25 || frame == 26)) {
                    int t = tileMap.width;
                    if (facingRight) {
                        int tx = ((posX >> 10) + right) / t * t + t;
                        int bx = posX >> 10;
                        posX = (bx + ((tx - bx) << 1)) << 10;
                        facingRight = false;
                        setAnim(25);
                        velY = -4096;
                    } else {
                        int tx = ((posX >> 10) + left) / t * t;
                        int bx = posX >> 10;
                        posX = (bx + ((tx - bx) << 1)) << 10;
                        facingRight = true;
                        setAnim(25);
                        velY = -4096;
                    }
                    wasReady = false;
                    return;
                }
                return;
            case 6:
                if (frame == 26) {
                    setAnim(25);
                    velY = -4096;
                } else if (frame == 25 && velY >= 0) {
                    velY = -4096;
                }
                wasReady = false;
                return;
            case 7:
                if (state != 1 && (touchingGround || landed)) {
                    facingRight = false;
                    setSpeedMag(4096);
                    setState(1);
                }
                wasReady = false;
                return;
            case 8:
                if (touchingGround || landed || state == 23) {
                    facingRight = false;
                    if (velX >= 0) {
                        if (state == 23) {
                            setSpeedMag(7168);
                        } else {
                            setSpeedMag(4096);
                        }
                    }
                    velY = -15360;
                    setState(13);
                }
                wasReady = false;
                return;
            case 9:
                if (state != 13 && state != 26 || velY < -3096) {
                    break;
                }
                facingRight = false;
                velY = -15360;
                if (velX != 0) {
                    setSpeedMag(velX);
                } else {
                    setSpeedMag(7168);
                }
                setState(16);
                return;
            case 10:
                if (touchingGround || landed) {
                    if (state == 1 && getFrameType() == 8) {
                        return;
                    }
                    facingRight = false;
                    if (getFrameType() != 8) {
                        hitDelay = 15;
                        startHop();
                    }
                }
                wasReady = false;
                return;
            case 11:
                if (state == 18) {
                    setState(20);
                    velY = 10240;
                }
                wasReady = false;
                return;
            case 12:
                if (touchingGround || landed) {
                    if (state == 1 && getFrameType() == 7) {
                        return;
                    }
                    facingRight = true;
                    setSpeedMag(7168);
                    setState(1);
                    setAnim(7);
                }
                wasReady = false;
                return;
            case 13:
                if (touchingGround || landed) {
                    if (state == 1 && getFrameType() == 7) {
                        return;
                    }
                    facingRight = false;
                    setSpeedMag(7168);
                    setState(1);
                    setAnim(7);
                }
                wasReady = false;
                return;
            case 14:
                if (frame == 25) {
                    setAnim(26);
                    velY = -8192;
                } else if (frame == 26 && velY >= 0) {
                    velY = -8192;
                }
                wasReady = false;
                return;
            case 15:
                wasReady = true;
                break;
            default:
                break;
        }
    }

    /**
     * p1 is in whole units, shifted into the bar scale; the total is capped at maxPower.
     */
    public final void addPower(int p1) {
        power += p1 << 10;
        if (power > maxPower) {
            power = maxPower;
        }
        pressFlashTimer = 10;
    }

    /**
     * Each call removes 20480 and sets a 20-tick boost. Emptying the bar ends the charge.
     */
    private void drainPower(int cc) {
        if (power > 0) {
            power -= 20480;
            hitDelay = 20;
            if (power <= 0) {
                power = 0;
                if (hitDelay > 0) {
                    charging = false;
                }
            }
        }
    }

    public final void addBonus(int i) {
        bonus += 10;
        if (bonus > bonusMax) {
            bonus = bonusMax;
        }
    }

    /**
     * Whole seconds left, rounded up: 1500 gives 2, 1 gives 1 and 0 gives 0.
     */
    public final int getCount() {
        return (timeLeft + 1000 - 1) / 1000;
    }

    /**
     * Byte 5 of a node, the progress level read by the HUD and by the rival level comparison.
     */
    private int getNodeProgress(int x) {
        return ResourceReader.bytesToInt(sprite.getNode(x), 5, 1);
    }

    /**
     * Skipped after time-up, so a launch cannot restart a runner whose clock has ended.
     */
    public final void launchUp() {
        if (state != 36) {
            setState(26);
        }
    }

    /**
     * Boost of 45 ticks in mode 1. A running runner not already on frame 8 hops at once.
     */
    public final void startRush() {
        if (state == 36) {
            return;
        }
        if (state == 1 && getFrameType() != 8) {
            startHop();
        }
        hitDelay = 45;
        mode = 1;
    }

    /**
     * Glide with a 22-unit upward start, and at least 4 units forward.
     */
    public final void enterBoard() {
        setState(27);
        if (velX == 0) {
            setSpeedMag(4096);
        }
    }

    /**
     * Faces right, stops, and rises through state 28 with keys off until state 29 enables them.
     */
    public final void mountPlane(int i) {
        facingRight = true;
        velX = 0;
        setState(28);
        wasReady = false;
        planeIndex = i;
    }

    public final void setTimeLeft(int time) {
        timeLeft = time;
    }

    /**
     * Adds milliseconds and flashes for 10 ticks.
     */
    public final void addTime(int t) {
        timeLeft += t;
        hitFlashTimer = 10;
    }

    /**
     * Arms the next turn to end in a jump and switches to mode 1.
     */
    public final void grantBoost() {
        hopTimer = 5;
        mode = 1;
    }

    /**
     * Event 7 leaves any plane and hangs the runner under the target in state 30. Event 11 snaps
     * the runner onto the target and starts the state-33 struggle.
     */
    public final void handleEvent(int i, int targetIndex) {
        switch (i) {
            case 7:
                this.targetIndex = targetIndex;
                if (state == 29) {
                    Plane f = (Plane) World.getObject(planeIndex);
                    f.dismount();
                }
                setState(30);
                return;
            case 11: {
                this.targetIndex = targetIndex;
                setState(33);
                Camera vo = World.getObject(targetIndex);
                posX = vo.posX;
                posY = vo.posY;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Like enterBoard but cancels its upward launch and sinks at the parachute rate.
     */
    public final void dropFromBoard() {
        enterBoard();
        velY = 0;
        restAccelY = PARACHUTE_SINK_VELOCITY;
        accelY = PARACHUTE_SINK_VELOCITY;
    }

    /**
     * hitDelay is cleared so the top of updateLogic does not force a hop while the finish sequence
     * waits for ground.
     */
    public final void startEnding() {
        setState(35);
        endPhase = 0;
        hitDelay = 0;
    }
}

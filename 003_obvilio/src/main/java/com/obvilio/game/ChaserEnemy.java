/*
 * Drives two kinds of scene actor that share one class, with type read by load choosing the
 * branch. Kind 0x4D (77) wanders inside a horizontal band set up by reset and runs a timer-driven
 * phase machine each update. When the player's hit box touches it, it jumps (phase 9), and leaving
 * the camera view raises reverseDirection. Kind 0x4E does nothing in update; in onStep, a player
 * touch hands control over through the static GameScene.sceneState, and a later step calls
 * enterStage once the actor's box has left the 0 to 320 band.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

public class ChaserEnemy extends Actor {
    /**
     * Current phase, 0 to 9. Phases chain 0→3→4, 1→6→8 and 2→7→5, and 4, 5 and 8 loop back to 0, 1
     * or 2. Only reset leaves phase 9.
     */
    private int phase;

    /**
     * Counts down once per update; the phase switch runs on the frame it drops below zero.
     */
    public int phaseTimer;

    /**
     * Set by reset to 18432 (nine steps of 0x800) either side of the spawn posX.
     */
    int lowerBound;
    /**
     * Despite its name, compared with posY: reset sets it 102400 above the spawn posY, and phase 9
     * tests it as the jump's top.
     */
    int leftBound;
    int upperBound;
    /**
     * Set the first time a jump reaches leftBound, so the random reversal is tried only once per
     * jump; only reset clears it.
     */
    public boolean hasReversed;
    private int startSide;

    private int targetId;

    public ChaserEnemy(int id, SpriteData data) {
        super(id, data);
    }

    /**
     * Per-frame behavior; only runs for actors of kind 77.
     */
    public void update() {
        if (type != 77)
            return;
        updateState();
    }

    /**
     * Wandering state machine. When the phase timer runs out, the
     * current phase picks the next one. Phase 9 is the jump started
     * by checkTrigger and lasts until the actor leaves the level bounds.
     */
    private void updateState() {
        // If the phase switch runs while phase is 9, the default branch leaves the timer negative
        // and nothing changes.
        int pickRoll = 0;
        // Runs before the timer step, so a jump started here skips the wander logic this frame.
        checkTrigger();

        phaseTimer--;
        if (phaseTimer < 0) {
            switch (phase) {
                case 0:
                    phase = 3;
                    setDirection(4);
                    velX = 0;
                    phaseTimer = ResourceReader.randomBelow(10);
                    break;

                case 1:
                    phase = 6;
                    setDirection(0);
                    phaseTimer = ResourceReader.randomBelow(10);
                    velX = 0;
                    break;

                case 2:
                    phase = 7;
                    setDirection(2);
                    phaseTimer = ResourceReader.randomBelow(10);
                    velX = 0;
                    break;

                case 3:
                    phase = 4;
                    setDirection(5);
                    // If randomBelow(3) yields 0, 1 or 2, this gives 10, 20 or 30 frames.
                    phaseTimer = 10 + ResourceReader.randomBelow(3) * 10;
                    break;

                // Random wander: pick a facing and one of the phases 0 to 2.
                case 4:
                    pickRoll = ResourceReader.randomBelow(10);
                    facingLeft = ResourceReader.randomBelow(2) % 2 == 1;
                    phase = pickRoll % 3;

                    if (facingLeft) {
                        // Setting the high bit goes with negative velX. For example, roll 7 gives
                        // phase 1, direction 0x80000007 and velX -0x800; only phase 1 moves.
                        setDirection(0x80000006 + pickRoll % 3);
                        if (pickRoll % 3 == 1)
                            velX = -0x00000800;
                    } else {
                        setDirection(6 + pickRoll % 3);
                        if (pickRoll % 3 == 1)
                            velX = 0x00000800;
                    }

                    phaseTimer = 10;
                    break;

                // Like case 4, but at the lower/upper bound the actor is
                // turned back toward the patrol area.
                case 5:
                    pickRoll = ResourceReader.randomBelow(10);

                    if (posX <= lowerBound) {
                        // At the lower bound only phases 0 or 1 are picked, facing right, so a
                        // moving choice heads back inward.
                        phase = pickRoll % 2;
                        setDirection(6 + pickRoll % 2);
                        if (pickRoll % 2 == 1)
                            velX = 0x00000800;
                    } else if (posX >= upperBound) {
                        phase = pickRoll % 2;
                        setDirection(0x80000006 + pickRoll % 2);
                        if (pickRoll % 2 == 1)
                            velX = -0x00000800;
                    } else {
                        facingLeft = ResourceReader.randomBelow(2) % 2 == 1;
                        phase = pickRoll % 3;

                        if (facingLeft) {
                            setDirection(0x80000006 + pickRoll % 3);
                            if (pickRoll % 3 == 1)
                                velX = -0x00000800;
                        } else {
                            setDirection(6 + pickRoll % 3);
                            if (pickRoll % 3 == 1)
                                velX = 0x00000800;
                        }
                    }
                    phaseTimer = 10;
                    break;

                case 6:
                    phase = 8;
                    setDirection(1);
                    phaseTimer = 10 + ResourceReader.randomBelow(4) * 10;
                    break;

                case 7:
                    phase = 5;
                    setDirection(3);
                    phaseTimer = 10 + ResourceReader.randomBelow(4) * 10;
                    break;

                // Bounded patrol: at an edge turn back inward; otherwise
                // pick a fresh random-walk phase.
                case 8:
                    pickRoll = ResourceReader.randomBelow(10);
                    if (posX <= lowerBound) {
                        phase = pickRoll % 2;
                        setDirection(6 + pickRoll % 2);
                        if (pickRoll % 2 == 1)
                            velX = 0x00000800;
                        break;
                    }
                    if (posX >= upperBound) {
                        phase = pickRoll % 2;
                        setDirection(0x80000006 + pickRoll % 2);
                        if (pickRoll % 2 == 1)
                            velX = -0x00000800;
                        break;
                    }
                    facingLeft = ResourceReader.randomBelow(2) % 2 == 1;
                    phase = pickRoll % 3;

                    if (facingLeft) {
                        setDirection(0x80000006 + pickRoll % 3);
                        if (pickRoll % 3 == 1)
                            velX = -0x00000800;
                    } else {
                        setDirection(6 + pickRoll % 3);
                        if (pickRoll % 3 == 1)
                            velX = 0x00000800;
                    }
                    // May be 0, in which case the switch runs again on the next frame.
                    phaseTimer = ResourceReader.randomBelow(10) % 3 * 10;
                    break;

                default:
                    break;
            }
        } else if (phase != 9) {
            // While a segment runs, stop at the patrol bounds.
            if (posX <= lowerBound) {
                // Clamps at the bound by zeroing velX and re-applying the frame, with the high bit
                // for the upper edge.
                setDirection(frameIndex);
                velX = 0;
            } else if (posX >= upperBound) {
                setDirection(frameIndex | 0x80000000);
                velX = 0;
            }
        }

        if (phase == 9) {
            if (posY <= leftBound) {
                if (!hasReversed) {
                    // Chance flip of horizontal travel at the top of the jump. The facing bit is
                    // chosen opposite to the old velocity sign, to match the new direction.
                    if (ResourceReader.randomBelow(3) % 2 == 1) {
                        if (velX > 0)
                            setDirection(frameIndex | 0x80000000);
                        else
                            setDirection(frameIndex);
                        velX = -velX;
                    }
                }
                hasReversed = true;
            }

            // Leaving the view horizontally, or above its top edge, signals every frame the
            // condition holds.
            if (posX > scene.getCamera().cameraX + scene.getCamera().viewWidth) {
                reverseDirection();
            } else if (posX < scene.getCamera().cameraX) {
                reverseDirection();
            }

            if (posY < scene.getCamera().cameraY) {
                reverseDirection();
            }
        }
    }

    // Starts the jump (phase 9) when the player comes near.
    private void checkTrigger() {
        Actor player = scene.getPlayer();

        // The phase test keeps the launch velocities from being reapplied while the jump is in
        // progress.
        if (checkHitBox(player, 0) && phase != 9) {
            phase = 9;

            facingLeft = ResourceReader.randomBelow(2) % 2 == 1;
            if (facingLeft) {
                setDirection(0x80000009);
                velX = -0x00001800;
            } else {
                setDirection(9);
                velX = 0x00001800;
            }

            // Upward speed 0x2800 against horizontal 0x1800 in either direction.
            velY = -0x00002800;
        }
    }

    @Override
    public void reset() {
        phase = 0;

        velX = 0;
        velY = 0;
        hasReversed = false;

        // Must run after posX/posY are loaded, because the bounds are centred on the current
        // position; load calls super.load first for this reason.
        lowerBound = posX - 18432;
        upperBound = posX + 18432;
        leftBound = posY - 102400;
    }

    @Override
    public boolean load(byte[] msgData) {
        super.load(msgData);
        switch (type) {
            case 0x4D:
                reset();
                break;

            case 0x4E:
                palette = 19;
                // Bytes 7 and 8 of the message: startSide picks the vertical direction later, and
                // targetId names the stage to enter.
                startSide = msgData[7];
                targetId = msgData[8];
                resetTalk();
                break;
        }
        // Returns true for every type, including ones neither case handles.
        return true;
    }

    @Override
    public void onStep() {
        switch (type) {
            case 0x4E:
                if (checkHitBox(scene.getPlayer(), 0)) {
                    // The first touch starts the hand-over; sceneState 21 then marks it as in
                    // progress for every actor reading the static field.
                    if (GameScene.sceneState != 21) {
                        if (!scene.isEntryBlocked(targetId, 27, 28)) {
                            // Pins the camera target at its current position so the view holds
                            // still during the hand-over.
                            scene.getCamera().setTarget(scene.getCamera().cameraX, scene.getCamera().cameraY);

                            GameScene.sceneState = 21;

                            if (startSide == 0) {
                                // startSide 0 sends the actor up; any other value sends it down.
                                velY = -0x00002800;
                            } else {
                                velY = 0x00002800;
                            }

                            // Clears the player's pending counters and timeout so no earlier
                            // action carries into the hand-over.
                            scene.getPlayer().pendingA = 0;
                            scene.getPlayer().pendingB = 0;
                            scene.getPlayer().pendingC = 0;
                            scene.getPlayer().timeoutA = 0;
                            // The pending key is cleared and the input reset before the hand-over.
                            scene.getCamera().clearKey();
                            scene.getCamera().resetInput();
                            scene.getPlayer().resetState();
                        }
                    } else {
                        // Vertical screen offset in units of 1024: actor posY minus camera posY,
                        // each shifted down by 10.
                        int cameraX = (posY >> 10) - (scene.getCamera().cameraY >> 10);
                        // Checked only while the player still overlaps; once the box moves past 0
                        // or 320, the stage for targetId is entered.
                        if (cameraX + boxTop < 0 || cameraX + boxBottom > 320) {
                            scene.enterStage(targetId);
                            break;
                        }
                    }
                    break;
                }
                break;
        }
    }

    private void reverseDirection() { handleSceneSignal(); }
}

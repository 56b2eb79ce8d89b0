/*
 * Runs a battle unit through a numbered state machine: update() dispatches on state each tick, and
 * each handler advances its own subStep and calls setState to hand control on. After setPoint or
 * onDeath activates it, it loops through states 0, 1, and 5 or 6: it waits, walks, then plays a
 * two-pass attack when a hitbox triggers. Hits send it to states 8 or 9, which lead to state 2,
 * then 3, 4 and 7. On that path it spawns one of three projectiles, flies to a point set from the
 * camera, fires a sweeping and then falling beam, drops back and returns to state 0. update() and
 * paint() share the beam's screen coordinates and trailPoints, and state 12 ends in a hit dispatch
 * once hp runs out.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import javax.microedition.lcdui.Graphics;

/**
 * posX, posY and the camera coordinates carry 10 fractional bits; shifting right by 10 gives whole
 * pixels, as load and the hit tests do.
 */
public class AimedShotScene extends BattleUnit {
    /**
     * Stage number taken from byte 7 of the load data and entered from state 11.
     */
    private int stageId;

    /**
     * Turns on the beam overlay in paint; set when runArcFlight starts and cleared when it hands
     * over to state 7.
     */
    private boolean drawTrail;
    /**
     * Beam origin in screen pixels, 35 pixels above the unit's position when the beam starts;
     * every beam line fans out from here.
     */
    int originX, originY;
    private int cycleCount;
    /**
     * Downward speed of the falling beam end in pixels per tick; it starts at 10 and grows by 20
     * each tick.
     */
    int arcVelocityY;
    /**
     * Beam end in screen pixels: arcX sweeps across the screen while arcY sits on the ground row,
     * then arcY falls from originY.
     */
    int arcX, arcY;
    /**
     * World pixel row of the ground, from the load position rounded down to a multiple of 16; the
     * camera offset is subtracted wherever it is used as a screen row.
     */
    private int groundY;
    /**
     * Current cell part of the sprite 80 animation drawn at the beam tip; advanced once per halo
     * draw and wrapped to the part count.
     */
    private int trailFrame;
    /**
     * Index into shotTypes for the next projectile; cycles 0, 1, 2 and is reset to 0 by load.
     */
    private int shotIndex;

    /**
     * Sprite definition ids handed to spawnProjectile in rotation; id 40 is cast to ChaseActor,
     * the other two to Enemy.
     */
    private int[] shotTypes = {32, 35, 40};

    public AimedShotScene(int id, SpriteData actor) {
        super(id, actor);
    }

    /**
     * Three beam end points in screen pixels, written by paint during subSteps 4 to 6 and read by
     * runArcFlight for hit tests, so the tests use the points from the most recent paint.
     */
    private int[][] trailPoints = new int[3][2];

    /**
     * Runs the handler for the current state once per call; states outside 0 to 12 do nothing.
     * States 5 and 6 share runCameraSlide with the animation number swapped, so state 5 plays
     * animation 6 and state 6 plays animation 5.
     */
    public void update() {
        switch (state) {
            case 0:
                waitForPlayerReady();
                return;
            case 1:
                runIntroTransition();
                return;
            case 2:
                cycleShotType();
                return;
            case 3:
                runTargetApproach();
                return;
            case 4:
                runArcFlight();
                return;
            case 5:
                runCameraSlide(6);
                return;
            case 6:
                runCameraSlide(5);
                return;
            case 7:
                runLaunchSequence();
                return;
            case 8:
                waitForActionEnd();
                return;
            case 9:
                handleCharge();
                return;
            case 10:
                endTurnWait();
                return;
            case 11:
                checkReturnToStage();
                return;
            case 12:
                onHitResolved();
                return;
            default:
                return;
        }
    }

    /**
     * State 12, entered through abortToStart when hp runs out. Applies gravity until both the
     * animation and the pause timer finish, then moves to state 10 with the tick stamp and blink
     * timer that endTurnWait uses.
     */
    private void onHitResolved() {
        applyGravity();
        if (isAnimDone() & isReady()) {
            setState(10);
            setAnimation(14, false);
            // spawnY holds the scene tick count from here on and is later passed to dispatchHit
            // together with spawnX.
            spawnY = scene.getTickCount();
            blinkTimer = BattleUnit.maxLevel;
            velX = 0;
            velY = 0;
        } else if (isAnimDone()) {
            // While the pause timer is still running, animTick is pinned to the last part of the
            // current cell.
            animTick = sprite.getCellPartCount(frameIndex) - 1;
        }
    }

    /**
     * State 10: holds still until blinkTimer reaches zero, then triggers, dispatches a hit with id
     * -1, marks the camera clean and clears the player's signal.
     */
    private void endTurnWait() {
        velX = 0;
        if (blinkTimer == 0) {
            trigger();
            dispatchHit(-1, spawnX, spawnY);
            scene.getCamera().markClean();
            scene.getPlayer().setSignal(false);
        }
    }

    /**
     * State 11, set by load: replays the current animation in place, and while the player overlaps
     * hitbox 0 a press of key code 16 enters stageId if the player is idle. The key and input are
     * cleared on any such press, idle or not, so the press is not seen again on the next tick.
     */
    private void checkReturnToStage() {
        velX = 0;
        setAnimation(frameIndex, true);
        Fighter player = scene.getPlayer();
        if (checkHitBox(player, 0)) {
            if (screen.engineCanvas.getKeyCode() == 16) {
                if (player.isIdle()) {
                    scene.enterStage(stageId);
                }
                screen.engineCanvas.clearKey();
                screen.engineCanvas.resetInput();
            }
        }
    }

    /**
     * State 9, entered from onSignal, steps through the knockback frames. Frames 11 or 13 lead to
     * 14, and 14 waits for ground or a push before playing 15 and placing a ChaseActor from
     * definition 80 at this unit. Frame 15 ends in state 2, and other frames leave the state
     * unchanged.
     */
    private void handleCharge() {
        switch (frameIndex) {
            case 11:
            case 13:
                if (isAnimDone()) {
                    // frameGroup is OR-ed with the action number so the group bits stay set.
                    sendAction(frameGroup | 14);
                    return;
                }
                return;
            default:
                return;
            case 14:
                if (!onGround && !pushed) {
                    return;
                }
                velX = 0;
                sendAction(frameGroup | 15);
                // getSpriteByDef can return null; action 15 still plays but no follower is placed.
                ChaseActor chaser = (ChaseActor) scene.getSpriteByDef(80, -1);
                if (chaser != null) {
                    chaser.posX = posX;
                    chaser.posY = posY;
                    chaser.setAction(1);
                    chaser.setTarget(this);
                    return;
                }
                return;
            case 15:
                velX = 0;
                if (isAnimDone()) {
                    returnToIdle();
                    return;
                }
                return;
        }
    }

    /**
     * State 8, entered after a hit: stops horizontal motion once grounded or pushed and returns to
     * state 2 when the animation ends on the ground; returns at once while
     * GameCanvas.verifyChecksum15() is true.
     */
    private void waitForActionEnd() {
        Object placeholder = null;
        if (GameCanvas.verifyChecksum15()) {
            return;
        }
        if (onGround || pushed) {
            velX = 0;
        }
        if (isAnimDone() && (onGround || pushed)) {
            returnToIdle();
        }
    }

    /**
     * Shared exit of states 8 and 9 into state 2, where the projectile and beam sequence starts.
     */
    private void returnToIdle() {
        setState(2);
        velX = 0;
    }

    /**
     * State 7, after the beam: jumps with velY 8192 and gravity 5120 in fixed point, then on
     * landing returns to state 0 with the idle animation.
     */
    private void runLaunchSequence() {
        switch (subStep) {
            case 0:
                setAnimation(4, true);
                velY = 8192;
                gravity = 5120;
                subStep++;
                return;
            case 1:
                if (onGround) {
                    setAnimation(0, true);
                    setState(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Set to 1 by setPoint or onDeath and cleared by load; state 0 cannot move on until it is 1.
     */
    private int isActive;
    private boolean pendingFire;

    /**
     * State 0: starts the idle animation once, then moves to state 1 when isActive is 1 and the
     * pause timer has run out. A subStep above 1 skips the check.
     */
    private void waitForPlayerReady() {
        switch (subStep) {
            case 0:
                setAnimation(0, true);
                subStep++;
                break;
            case 1:
                break;
            default:
                return;
        }
        if (isActive == 1 && isReady()) {
            setState(1);
        }
    }

    /**
     * Counts finished plays of the slide animation; the second ends the attack.
     */
    private int loopCount;

    /**
     * Plays animation slide twice, calling handleAttackInput on the player whenever it overlaps
     * hitbox 1, with 575 for slide 5 and 600 for slide 6 and the opposite of facingLeft. After the
     * second play it returns to state 0 with a 10-tick pause.
     */
    private void runCameraSlide(int slide) {
        switch (subStep) {
            case 0:
                setAnimation(slide, true);
                loopCount = 0;
                subStep++;
                // falls through to the first slide step
            case 1:
                if (slide == 5) {
                    if (checkHitBox(scene.getPlayer(), 1)) {
                        scene.getPlayer().handleAttackInput(575, !facingLeft);
                    }
                } else if (checkHitBox(scene.getPlayer(), 1)) {
                    scene.getPlayer().handleAttackInput(600, !facingLeft);
                }
                if (isAnimDone()) {
                    loopCount++;
                    if (loopCount < 2) {
                        setAnimation(slide, false);
                        return;
                    }
                    setState(0);
                    setAnimation(0, true);
                    setPauseTimer(10);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * State 1: plays animation 2 at speed 5120 until checkHitbox reports hitbox 5 (state 6) or
     * hitbox 6 (state 5); hitbox 5 is tested first, so if both match, state 6 wins.
     */
    private void runIntroTransition() {
        switch (subStep) {
            case 0:
                setAnimation(2, true);
                setSpeed(5120);
                subStep++;
                // falls through to the hitbox check
            case 1:
                if (checkHitbox(5, 3, 3)) {
                    setState(6);
                    velX = 0;
                    return;
                } else if (checkHitbox(6, 3, 3)) {
                    setState(5);
                    velX = 0;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * State 4, the beam attack, holds gravity at zero each tick. In subSteps 1 and 2 the single
     * line to arcX, arcY is hit-tested with 610. In subSteps 4 to 6 each of the three trailPoints
     * is tested with 620, and subStep 3 tests nothing.
     */
    private void runArcFlight() {
        gravity = 0;
        if (subStep != 1 && subStep != 2) {
            if (subStep >= 4 && subStep <= 6) {
                for (int i = 0; i < trailPoints.length; i++) {
                    checkHitBox(originX, originY, trailPoints[i][0], trailPoints[i][1]);
                }
            }
        } else {
            checkHitBoxWithEffect(originX, originY, arcX, arcY);
        }
        switch (subStep) {
            case 0: {
                drawTrail = true;
                cycleCount = 0;
                com.obvilio.engine.GameCanvas cam = screen.getHost();
                // The origin is stored in screen pixels and kept for the whole beam, so later
                // camera movement does not shift it.
                originX = (posX >> 10) - (cam.cameraX >> 10);
                originY = (posY >> 10) - (cam.cameraY >> 10) - 35;
                arcY = groundY - (cam.cameraY >> 10);
                arcX = 0;
                subStep++;
                return;
            }
            case 1:
                // Moves right 10 pixels a tick; from 0 it passes 240 at arcX 250 after 25 ticks,
                // then subStep 2 moves back until it drops below 0 at -10.
                arcX += 10;
                if (arcX > 240) {
                    subStep++;
                    cycleCount++;
                    return;
                }
                return;
            case 2:
                arcX -= 10;
                if (arcX < 0) {
                    subStep++;
                    setPauseTimer(4);
                    return;
                }
                return;
            case 3:
                // After the 4-tick pause the end restarts on the origin row to fall straight down.
                if (isReady()) {
                    subStep++;
                    arcX = 0;
                    arcY = originY;
                    arcVelocityY = 10;
                    return;
                }
                return;
            case 4:
                // Example: from originY 100 with speed 10 the end goes to 110, 140, 190, 260 as
                // the speed grows by 20 per tick; on the tick it reaches the ground row it is
                // clamped to it.
                arcY += arcVelocityY;
                arcVelocityY += 20;
                if (arcY >= groundY - (scene.getCamera().cameraY >> 10)) {
                    arcY = groundY - (scene.getCamera().cameraY >> 10);
                    subStep++;
                    return;
                }
                return;
            case 5:
                setPauseTimer(2);
                subStep++;
                return;
            case 6:
                if (isReady()) {
                    drawTrail = false;
                    setState(7);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Flight destination in fixed point world coordinates, fixed from the camera when state 3
     * begins.
     */
    private int targetX, targetY;

    /**
     * State 3 flies to 120 pixels past cameraX (122880 is 120 << 10) and 20 - boxTop pixels past
     * cameraY. Each velocity is a tenth of the starting distance. subStep 2 clamps the last step
     * onto the target, and subStep 3 stops all motion and starts state 4 with animation 7.
     */
    private void runTargetApproach() {
        switch (subStep) {
            case 0: {
                com.obvilio.engine.GameCanvas cam = screen.getHost();
                targetX = cam.cameraX + 122880;
                targetY = cam.cameraY + (-boxTop + 20 << 10);
                velY = (targetY - posY) / 10;
                velX = (targetX - posX) / 10;
                // Facing follows the horizontal direction; a velX of zero counts as facing left.
                if (velX > 0) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                setAnimation(3, false);
                gravity = 0;
                setPauseTimer(1);
                subStep++;
                return;
            }
            case 1:
                gravity = 0;
                if (isReady()) {
                    setAnimation(4, false);
                    subStep++;
                    return;
                }
                return;
            case 2:
                gravity = 0;
                // Once the next step would reach or pass targetY going up, velY becomes the exact
                // remaining distance. Example: posY 4200 with velY -300 would reach 3900 against a
                // targetY of 4000, so velY becomes -200.
                if (posY + velY <= targetY) {
                    velY = targetY - posY;
                }
                // The horizontal comparison uses facing, which was set from the sign of velX, so
                // it matches the direction of travel.
                if (facingLeft) {
                    if (posX + velX <= targetX) {
                        velX = targetX - posX;
                    }
                    if (posY + velY <= targetY && posX + velX <= targetX) {
                        subStep++;
                        return;
                    }
                    return;
                }
                if (posX + velX >= targetX) {
                    velX = targetX - posX;
                }
                if (posY + velY <= targetY && posX + velX >= targetX) {
                    subStep++;
                    return;
                }
                return;
            case 3:
                velX = 0;
                velY = 0;
                gravity = 0;
                setAnimation(7, false);
                setState(4);
                return;
            default:
                return;
        }
    }

    /**
     * State 2: plays animation 1 twice, spawning the current projectile type after the first play,
     * then advances shotIndex and moves to state 3. Returns at once while
     * GameCanvas.verifyChecksum12() is true.
     */
    private void cycleShotType() {
        Object placeholder = null;
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        switch (subStep) {
            case 0:
                setAnimation(1, true);
                subStep++;
                return;
            case 1:
                if (isAnimDone()) {
                    subStep++;
                    pendingFire = false;
                    spawnProjectile(shotTypes[shotIndex]);
                    setAnimation(1, true);
                    return;
                }
                return;
            case 2:
                if (isAnimDone()) {
                    setState(3);
                    // The index wraps modulo 3, so the types go 32, 35, 40 and repeat.
                    shotIndex = (shotIndex + 1) % 3;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Fetches the sprite for definition type and sets it up at this unit's position with its
     * facing and current frame; a null result spawns nothing.
     */
    private void spawnProjectile(int type) {
        BattleUnit projectile = (BattleUnit) scene.getSpriteByDef(type, -1);
        if (projectile == null) {
            return;
        }
        projectile.variant = 4;
        projectile.reset();
        projectile.mainMode = 1;
        projectile.posX = posX;
        projectile.posY = posY;
        projectile.facingLeft = facingLeft;
        if (facingLeft) {
            // A left-facing projectile gets the frame with the top bit set, the same bit onSignal
            // sets on its actions.
            projectile.setAction(frameIndex | 0x80000000);
        } else {
            projectile.setAction(frameIndex);
        }
        // Type 40 is cast to ChaseActor and linked to this unit's spawnId, any other type to
        // Enemy, so each definition in shotTypes must yield that class or the cast throws.
        if (type == 40) {
            ((ChaseActor) projectile).setLink(((Actor) this).spawnId, 1);
        } else {
            ((Enemy) projectile).setTarget(((Actor) this).spawnId, 1);
        }
        projectile.setSignal(true);
    }

    /**
     * Sets the unit up after the base load: state 11, hp and maxHp 2000, stageId from byte 7 and
     * groundY snapped to 16 pixels. Example: posY 100000 is pixel 97, giving groundY 96. Always
     * returns true.
     */
    public boolean load(byte[] bs) {
        super.load(bs);
        resetTurnState();
        gravity = jumpSpeed;
        subStep = 0;
        isActive = 0;
        resetTalk();
        setState(11);
        clearPhase();
        // bs[7] is a signed byte, so values above 127 give a negative stageId.
        stageId = bs[7];
        drawTrail = false;
        hp = 2000;
        maxHp = hp;
        shotIndex = 0;
        groundY = (posY >> 10) / 16 * 16;
        return true;
    }

    /**
     * Puts the base-class mode fields at their starting values; called from load.
     */
    private void resetTurnState() {
        actState = 0;
        mainMode = 1;
        altMode = 1;
        pathStep = 0;
        subMode = 1;
    }

    /**
     * Sets isActive and the signal, which lets state 0 go on to state 1 once its pause timer is
     * done.
     */
    protected void onDeath() {
        isActive = 1;
        activate(true);
    }

    /**
     * Ignores its arguments: points the camera at its own current position, activates, and
     * restarts at state 0.
     */
    public void setPoint(int unusedA, int unusedB, int unusedC) {
        scene.getCamera().setTarget(scene.getCamera().cameraX,
                scene.getCamera().cameraY);
        activate(true);
        isActive = 1;
        setState(0);
    }

    /**
     * Draws the beam as a fan of lines from one start point to ends offset by 1 to 4 pixels (1 to
     * 6 with withHalo) across the beam. x is offset when the beam is steeper than 45 degrees, y
     * otherwise. Outer offsets are drawn first so the inner colours land on top. Returns without
     * drawing while GameCanvas.verifyChecksum12() is true.
     */
    private void drawTrajectory(Graphics graphics, int x0, int y0, int x1, int y1, boolean withHalo) {
        Object placeholder = null;
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        int abs = Math.abs(x1 - x0);
        if (Math.abs(y1 - y0) > abs) {
            graphics.setColor(16777215);
            graphics.drawLine(x0, y0, x1, y1);
            if (withHalo) {
                graphics.setColor(16713728);
                graphics.drawLine(x0, y0, x1 - 6, y1);
                graphics.drawLine(x0, y0, x1 + 6, y1);
                graphics.drawLine(x0, y0, x1 - 5, y1);
                graphics.drawLine(x0, y0, x1 + 5, y1);
            }
            graphics.setColor(16737024);
            graphics.drawLine(x0, y0, x1 - 3, y1);
            graphics.drawLine(x0, y0, x1 + 3, y1);
            graphics.drawLine(x0, y0, x1 - 4, y1);
            graphics.drawLine(x0, y0, x1 + 4, y1);
            graphics.setColor(16755968);
            graphics.drawLine(x0, y0, x1 - 2, y1);
            graphics.drawLine(x0, y0, x1 + 2, y1);
            graphics.drawLine(x0, y0, x1 - 1, y1);
            graphics.drawLine(x0, y0, x1 + 1, y1);
        } else {
            graphics.setColor(16777215);
            graphics.drawLine(x0, y0, x1, y1);
            if (withHalo) {
                graphics.setColor(16713728);
                graphics.drawLine(x0, y0, x1, y1 - 6);
                graphics.drawLine(x0, y0, x1, y1 + 6);
                graphics.drawLine(x0, y0, x1, y1 - 5);
                graphics.drawLine(x0, y0, x1, y1 + 5);
            }
            graphics.setColor(16737024);
            graphics.drawLine(x0, y0, x1, y1 - 3);
            graphics.drawLine(x0, y0, x1, y1 + 3);
            graphics.drawLine(x0, y0, x1, y1 - 4);
            graphics.drawLine(x0, y0, x1, y1 + 4);
            graphics.setColor(16755968);
            graphics.drawLine(x0, y0, x1, y1 - 2);
            graphics.drawLine(x0, y0, x1, y1 + 2);
            graphics.drawLine(x0, y0, x1, y1 - 1);
            graphics.drawLine(x0, y0, x1, y1 + 1);
        }
        if (withHalo) {
            // The halo beam also draws cell 27 of sprite 80 at the tip, 4 pixels lower, and steps
            // that animation once per call.
            SpriteData.getSprite(80).drawCell(graphics, x1, y1 + 4, 27, trailFrame, 0);
            trailFrame = (trailFrame + 1) % SpriteData.getSprite(80).getCellPartCount(27);
        }
    }

    /**
     * Tests the line from (x0, y0) through (x1, y1) in screen pixels against the player's box
     * converted to screen pixels. Lines not pointing downward are skipped, which also keeps the
     * slope division from dividing by zero. On a crossing it calls handleAttackInput with 620 and
     * the player's own facing; every path returns false.
     */
    private boolean checkHitBox(int x0, int y0, int x1, int y1) {
        com.obvilio.engine.GameCanvas cam = screen.getHost();
        if (y1 <= y0) {
            return false;
        }
        int left = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxLeft - (cam.cameraX >> 10);
        int right = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxRight - (cam.cameraX >> 10);
        int top = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxTop - (cam.cameraY >> 10);
        int bottom = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxBottom - (cam.cameraY >> 10);
        // slope is the x change per pixel of y with 10 fractional bits; xTop and xBottom are where
        // the line meets the box's top and bottom rows. Example: (100, 50) to (160, 110) gives
        // slope 1024, and for top 80, xTop is 100 - (-30) = 130.
        int slope = (x1 - x0 << 10) / (y1 - y0);
        int xTop = x0 - (slope * (y0 - top) >> 10);
        int xBottom = x0 - (slope * (y0 - bottom) >> 10);
        // the line misses the player's box only when the box lies wholly on one side of it
        if ((left > xTop && right > xTop && left > xBottom && right > xBottom)
                || (left < xTop && right < xTop && left < xBottom && right < xBottom)) {
            return false;
        }
        scene.getPlayer().handleAttackInput(620, scene.getPlayer().facingLeft);
        return false;
    }

    /**
     * Same test as checkHitBox with 610 in place of 620, used for the sweeping beam; returns false
     * early while GameCanvas.verifyChecksum12() is true.
     */
    private boolean checkHitBoxWithEffect(int x0, int y0, int x1, int y1) {
        Object placeholder = null;
        if (GameCanvas.verifyChecksum12()) {
            return false;
        }
        com.obvilio.engine.GameCanvas cam = screen.getHost();
        if (y1 <= y0) {
            return false;
        }
        int left = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxLeft - (cam.cameraX >> 10);
        int right = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxRight - (cam.cameraX >> 10);
        int top = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxTop - (cam.cameraY >> 10);
        int bottom = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxBottom - (cam.cameraY >> 10);
        int slope = (x1 - x0 << 10) / (y1 - y0);
        int xTop = x0 - (slope * (y0 - top) >> 10);
        int xBottom = x0 - (slope * (y0 - bottom) >> 10);
        if ((left > xTop && right > xTop && left > xBottom && right > xBottom)
                || (left < xTop && right < xTop && left < xBottom && right < xBottom)) {
            return false;
        }
        scene.getPlayer().handleAttackInput(610, scene.getPlayer().facingLeft);
        return false;
    }

    /**
     * Draws the unit, then, when drawTrail is set, the beam in screen coordinates after setting
     * the clip to 0, 0, 240, 320. In subSteps 4 to 6 painting also writes trailPoints, which the
     * hit tests read.
     */
    public void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        if (drawTrail) {
            graphics.setClip(0, 0, 240, 320);
            switch (subStep) {
                case 1:
                case 2:
                    drawTrajectory(graphics, originX, originY, arcX, arcY, true);
                    return;
                case 4:
                    int trailY = 0;
                    for (int i2 = 0; i2 < trailPoints.length; i2++) {
                        // The points spread by 120, 0 and -120 pixels scaled by how far arcY has
                        // fallen from originY toward the ground row, so the fan opens as the beam
                        // drops. Example: halfway down, point 0 sits 60 pixels left of originX and
                        // point 2 sits 60 to the right.
                        trailY = ((trailPoints.length - 1) / 2 - i2) * 240 / (trailPoints.length - 1) * (arcY - originY) / (groundY - (scene.getCamera().cameraY >> 10) - originY);
                        trailPoints[i2][0] = originX - trailY;
                        trailPoints[i2][1] = arcY;
                        drawTrajectory(graphics, originX, originY, trailPoints[i2][0], trailPoints[i2][1], false);
                    }
                    return;
                case 5:
                case 6:
                    for (int i3 = 0; i3 < trailPoints.length; i3++) {
                        // After landing the three lines end at arcX plus 0, 120 and 240; arcX is 0
                        // from subStep 3, so they span the full 240-pixel width.
                        trailPoints[i3][0] = arcX + ((i3 * 240) / (trailPoints.length - 1));
                        trailPoints[i3][1] = arcY;
                        drawTrajectory(graphics, originX, originY, trailPoints[i3][0], trailPoints[i3][1], false);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Both hooks lead to onStateEnd; updateState skips it while GameCanvas.verifyChecksum15() is
     * true.
     */
    protected void updateList() {
        onStateEnd();
    }

    protected void updateState() {
        Object placeholder = null;
        if (GameCanvas.verifyChecksum15()) {
            return;
        }
        onStateEnd();
    }

    /**
     * Only state 1 reacts: the walking unit turns, reverses velX and restarts its current
     * animation.
     */
    protected void onStateEnd() {
        switch (state) {
            case 1:
                facingLeft = !facingLeft;
                velX = -velX;
                setAnimation(frameIndex, false);
                return;
            default:
                return;
        }
    }

    /**
     * Hit handler, ignored while canAct is false. Takes damage from the player's skill power and
     * move speed; at zero hp or below it goes to abortToStart, with true when the target is to the
     * left. Otherwise it plays reaction 8 or 9, skipped on frame 11, and enters state 8 with velX
     * zero.
     */
    protected void render(int hitType, int unused, int kind, int kind2) {
        if (!canAct()) {
            return;
        }
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        if (hp <= 0) {
            if (getTarget().posX < posX) {
                abortToStart(true);
                return;
            } else {
                abortToStart(false);
                return;
            }
        }
        if (frameIndex != 11) {
            switch (hitType) {
                // hitType 1 plays action 8 whatever tryAttack returns; other types play 9 only
                // when tryAttack succeeds.
                case 1:
                    tryAttack(kind2);
                    sendAction(frameGroup | 8);

                    break;
                default:
                    if (tryAttack(kind2)) {
                        sendAction(frameGroup | 9);
                    } else {
                        sendAction(frameGroup | 8);
                    }
                    break;

            }
        }
        setState(8);
        velX = 0;

    }


    /**
     * Knockback handler: takes damage and handles zero hp like render, otherwise enters state 9
     * with velY set to speedY. Frame 11 keeps action 11, and any other frame uses 13. flag sets
     * the action's top bit and copies speedX into velX, while a clear flag uses -speedX, and a
     * speedX of 0 leaves velX alone.
     */
    public void onSignal(boolean flag, int speedX, int speedY) {
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        if (hp <= 0) {
            if (getTarget().posX < posX) {
                abortToStart(true);
                return;
            } else {
                abortToStart(false);
                return;
            }
        }
        setState(9);
        this.velY = speedY;
        if (flag) {
            if (frameIndex != 11) {
                sendAction(-2147483635);
            } else {
                sendAction(-2147483637);
            }
            if (speedX != 0) {
                velX = speedX;
            }
        } else {
            if (frameIndex != 11) {
                sendAction(13);
            } else {
                sendAction(11);
            }
            if (speedX != 0) {
                velX = -speedX;
            }
        }

    }

    /**
     * setState(12) and initOnce run only on the first call; calls while already in state 12 just
     * restart the 8-tick pause and action 13.
     */
    private void abortToStart(boolean flag) {
        if (state != 12) {
            setState(12);
            initOnce();
        }
        setPauseTimer(8);
        sendAction(frameGroup | 13);
    }


    /**
     * Does nothing when canCombo is true; otherwise takes damage, plays action 11, stops and
     * enters state 8.
     */
    public void onUpdate() {
        if (canCombo()) {
            return;
        }
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        sendAction(frameGroup | 11);
        velX = 0;
        setState(8);
    }

    /**
     * Enters state 8 unless canAct is false or hp is negative; action 8 is sent only when the
     * frame is not already 8.
     */
    protected void attackIfReady() {
        if (!canAct()) {
            return;
        }
        if (hp < 0) {
            return;
        } else {
            if (frameIndex != 8) {
                sendAction(frameGroup | 8);
            }

            setState(8);

        }
    }

    /**
     * States 2, 3, 7 and 11 make render and attackIfReady return without effect.
     */
    protected boolean canAct() {
        if (state == 2 || state == 3 || state == 7 || state == 11) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Thin wrappers mapping this class's calls onto base-class methods; getTarget returns the
     * player.
     */
    protected void sendAction(int code) { setAction(code); }

    protected boolean isReady() { return isWaitDone(); }

    protected void setPauseTimer(int t) { setWait(t); }

    protected Fighter getTarget() { return getPlayer(); }

    protected void activate(boolean on) { setSignal(on); }
}

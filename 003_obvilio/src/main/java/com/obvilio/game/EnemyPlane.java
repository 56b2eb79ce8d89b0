/*
 * Runs a three-phase enemy as a state machine, with update() dispatching each tick on state after
 * tickTimers has counted down timers and checked hit points. Phase goes from 1 to 2 below 1500 hp
 * and to 3 below 800 hp, and each change forces a new state. The main loop runs from the wait
 * state 9 through chooseDirection and aiming (state 1) into a volley, charge, strike or burst
 * state, then back to 9. A horizontal beam set up by startDrop is moved by updateDropBomb on every
 * tick while dropActive is 1, whatever the state, and drawn by paint. The hit callbacks render,
 * onSignal and onUpdate take damage from the player's skill power and move speed. render and
 * onUpdate also move the unit into reaction states 17, 19 or 20, and render starts the death
 * sequence of state 21 then 18.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit with three combat phases that change as its hit points drop.
 */
public class EnemyPlane extends BattleUnit {
    // Spawn / AI fields
    private int targetX;
    /**
     * Set to 1 by onDeath once the player comes within 100 px horizontally, or by setPhase slot 1.
     * While it is 0, updateIdle only holds the stand animation.
     */
    private int _isActive;
    private int spawnRange;

    /**
     * Animation ids passed to setAnimation. Positions in this class are fixed point with 1024
     * units per pixel, so a shift by 10 converts to pixels.
     */
    private static int ANIM_STAND = 0;
    private static int ANIM_RUN = 1;
    private static int ANIM_ATTACK = 4;
    private static int ANIM_HIT = 9;

    private static int ANIM_ENTER = 0;
    private static int ANIM_JUMP = 5;
    private static int ANIM_FALL = 6;
    private static int ANIM_LAND = 2;
    private static int ANIM_SHOOT = 7;
    private static int ANIM_TURN = 8;

    /**
     * These values are also used as frame ids through setFrame(value | frameGroup) and
     * setAnimation. Several share a number, so a test such as super.frameIndex == STATE_DEFEND
     * matches every constant equal to 12.
     */
    public static int STATE_BLOCK = 10;
    public static int STATE_DODGE = 12;
    public static int STATE_CHASE = 11;
    public static int STATE_DEFEND = 12;
    public static int STATE_ADVANCE = 14;
    public static int STATE_RETREAT = 14;
    public static int STATE_AIM = 12;
    public static int STATE_SWEEP = 13;
    public static int STATE_DROP = 15;
    public static int STATE_ENTER_ANIM = 28;
    public static int STATE_LOOK = 29;
    public static int STATE_CLIMB = 30;
    public static int STATE_HOVER = 31;
    public static int STATE_FALL_BACK = 32;
    public static int STATE_EXIT = 33;

    /**
     * Combat phase: 1, 2 or 3, advancing as hit points drop.
     */
    public int phase4;

    /**
     * Counts down to 0 in tickTimers.
     */
    private int cooldown2;
    // Frame counter cycling 0-9
    private int frameIndex;

    // Reward id read from the spawn record
    private int initialFacing;

    // Additional AI fields
    int limitX;
    /**
     * step alternates in phase 1: 0 leads to a volley (state 2) and 1 to a charge (state 7).
     * decided latches chooseDirection so a position is picked only once until updateAiming clears
     * it.
     */
    int step;
    int decided;
    /**
     * choice is 1, 2 or 3 when bombMode is 1. It selects volley, burst or charge in updateAiming.
     */
    int choice;
    /**
     * Ticks left in updateCountdown; the volley launches when it reaches 5 and it is reset to 10
     * on exit.
     */
    int countdown;
    /**
     * dropping controls whether paint draws the beam, and dropActive controls whether update
     * advances it. Both are cleared together when the beam leaves the view or hits the player.
     */
    int dropping;
    int dropActive;
    /**
     * Beam geometry in fixed point: dropStartX is the leading end, dropEndX trails 20 px behind
     * it, and dropY is the beam's row. dropSpeed is the per-tick step, signed by facing.
     */
    int dropStartX;
    int dropY;
    int dropSpeed;
    int dropEndX;
    int burstDone;
    int bombMode;
    public int bombCount;
    /**
     * idleTimer and waitTimer are tick counters for updateApproach, reset to 20 and 30 when they
     * expire.
     */
    int idleTimer;
    int waitTimer;
    /**
     * updateBurst stays in state 14 until this is 1, then clears it.
     */
    public int spinFlag;
    /**
     * Shared by updateWait (reset to 20) and updateExit (reset to 5). The wait in state 9 after a
     * state-12 exit therefore lasts 6 ticks, not 21.
     */
    int exitTimer;
    /**
     * Snapshot of state, subStep and base frame, taken at the start of render.
     */
    int savedState;
    int savedTarget;
    int savedSub;
    /**
     * These three default to 0. They widen the random ranges in chooseDirection and shift
     * projectile heights.
     */
    int heightOffset;
    int marginX;
    int extraRange;

    /**
     * The fixed-point defaults give limitX = 100 px and spawnRange = 90 px.
     */
    public EnemyPlane(int initState, SpriteData data) {
        super(initState, data);
        limitX = 102400;
        step = 0;
        decided = 0;
        countdown = 10;
        dropping = 0;
        dropActive = 0;
        burstDone = 0;
        bombMode = 0;
        bombCount = 3;
        idleTimer = 20;
        waitTimer = 30;
        spinFlag = 0;
        exitTimer = 20;
        spawnRange = 92160;
    }

    /**
     * The unit starts in phase 1 with 2000 hp in state 4, where fireShot waits for the player's
     * key. targetX holds the Y value from findGroundY, computed with onGround cleared, and
     * chooseDirection later uses it as the ground line. record[7] becomes the id that fireShot
     * passes to loadScript.
     */
    public boolean load(byte[] record) {
        super.load(record);
        resetCounters();
        gravity = 0;
        subStep = 0;
        _isActive = 0;
        setSignal(true);
        setState(4);
        phase4 = 1;
        hp = 2000;
        maxHp = hp;
        onGround = false;
        targetX = findGroundY();
        onGround = true;
        bombCount = 3;
        bombMode = 0;
        initialFacing = record[7];
        start();
        return true;
    }

    private void resetCounters() {
        actState = 0;
        mainMode = 1;
        altMode = 1;
        pathStep = 0;
        subMode = 1;
    }

    /**
     * tickTimers runs first, so a phase change or hp below 0 replaces the state before this tick's
     * dispatch. gravity is zeroed on every tick, so the unit does not fall except where
     * updateSelfDestruct applies gravity.
     */
    public void update() {
        tickTimers();
        gravity = 0;
        switch(this.state) {
            // State 10 is entered from resetToIdle and runs the timed pause in updateSequence.
            case 10:
                updateSequence(ANIM_STAND, ANIM_STAND, 0);
                break;
            case 12:
                updateExit();
                break;
            case 13:
                updateTurn();
                break;
            case 0:
                updateIdle();
                break;
            case 1:
                updateAiming();
                break;
            case 2:
                updateCountdown();
                break;
            case 9:
                updateWait();
                break;
            case 4:
                fireShot();
                break;
            case 7:
                updateCharge();
                break;
            case 8:
                updateStrike();
                break;
            case 5:
                enterReloading();
                break;
            case 11:
                enterRecovering();
                break;
            case 18:
                // State 18 freezes the unit and turns off the player's signal. It runs
                // prepareDrops and dispatchHit only while blinkTimer is 0. updateSelfDestruct sets
                // blinkTimer to maxLevel before entering this state.
                setAnimation(STATE_DROP, false);
                this.velX = 0;
                this.velY = 0;
                this.scene.getCamera().markClean();
                this.scene.getPlayer().setSignal(false);
                if(this.blinkTimer == 0) {
                    this.screen.prepareDrops(this.type);
                    dispatchHit(-1, this.spawnX, this.spawnY);
                }
                break;
            case 14:
                updateBurst();
                break;
            case 15:
                updateApproach();
                break;
            case 17:
            case 19:
                updateAttackState();
                break;
            case 21:
                updateSelfDestruct();
                break;
            // The hop-back uses a different animation triple in phase 1 than in later phases.
            case 20:
                if(this.phase4 == 1) {
                    updateReturn(STATE_ENTER_ANIM, STATE_LOOK, STATE_CLIMB);
                } else {
                    updateReturn(STATE_HOVER, STATE_FALL_BACK, STATE_EXIT);
                }
                break;
            default:
        }
        // The beam advances here rather than inside a state, so it keeps travelling after the
        // charge state has ended.
        if(this.dropActive == 1) {
            updateDropBomb();
        }
    }

    /**
     * frameIndex cycles 0..9. The phase checks run in order, so one big hit can skip a phase: hp
     * falling from 1600 to 700 moves 1 to 2 (state 5) and then 2 to 3 (state 11) in the same call.
     * Phase 3 snaps the unit to 120 px right of and 100 px below the camera origin. Only hp
     * strictly below 0 forces state 18 here; render handles hp of exactly 0.
     */
    private void tickTimers() {
        if(this.cooldown > 0) {
            this.cooldown--;
        }
        if(this.cooldown2 > 0) {
            this.cooldown2--;
        }
        this.frameIndex++;
        if(this.frameIndex >= 10) {
            this.frameIndex = 0;
        }
        if(this.hp < 1500 && this.phase4 == 1) {
            this.velX = 0;
            setAnimation(ANIM_ENTER, true);
            this.phase4 = 2;
            setPhase(0, 5, 0);
        }
        if(this.hp < 800 && this.phase4 == 2) {
            this.velX = 0;
            setAnimation(ANIM_LAND, true);
            this.phase4 = 3;
            this.posX = this.scene.getCamera().cameraX + 122880;
            this.posY = this.scene.getCamera().cameraY + 102400;
            setPhase(0, 11, 0);
        }
        if(this.hp < 0) {
            setState(18);
        }
    }

    /**
     * Slot 0 sets the state to seed. Slot 1 activates the unit and sends it to the idle state 0.
     * Any other slot is ignored.
     */
    public void setPhase(int slot, int seed, int param) {
        switch(slot) {
            case 0:
                setState(seed);
                break;
            case 1:
                this._isActive = 1;
                setState(0);
                break;
        }
    }

    /**
     * super.frameIndex is the base class's frame, not the 0..9 counter declared in this class. The
     * unit stays still while the player overlaps its hit box.
     */
    private void fireShot() {
        this.velX = 0;
        setAnimation(super.frameIndex, true);
        Fighter fighter = this.scene.getPlayer();
        if(checkHitBox(fighter, 0)) {
            int varDist = this.scene.getCamera().getKeyCode();
            GameCanvas script = this.scene.getCamera();
            // The script runs only on key 16 while the player is idle. The key is consumed either
            // way.
            if(varDist == 16) {
                if(fighter.isIdle()) {
                    this.scene.loadScript(this.initialFacing);
                }
                script.clearKey();
                script.resetInput();
            }
        }
    }

    /**
     * Reached in state 5 after the phase-2 change. It moves to the wait state 9.
     */
    private void enterReloading() {
        setState(9);
        setAnimation(ANIM_ENTER, false);
    }

    /**
     * Reached in state 11 after the phase-3 change. It moves to state 12, which updateExit
     * handles.
     */
    private void enterRecovering() {
        setState(12);
        setAnimation(ANIM_LAND, false);
    }

    /**
     * State 0 does nothing while FlowGuard.blocksUpdate() is true. Once active, it picks a spot,
     * starts running and enters aiming with step reset to 0, so phase 1 opens with a volley.
     */
    private void updateIdle() {
        if(FlowGuard.blocksUpdate()) {
            return;
        }
        switch(this.subStep) {
            case 0:
                int slotX = this.scene.getPlayer().posX;
                if(Math.abs(this.scene.getPlayer().posX - this.posX) < 102400) {
                    onDeath();
                }
                if(this._isActive == 1) {
                    chooseDirection();
                    setAnimation(ANIM_RUN, true);
                    setState(1);
                    this.step = 0;
                } else {
                    setAnimation(ANIM_STAND, false);
                }
        }
    }

    protected void onDeath() {
        this._isActive = 1;
    }

    /**
     * Positions are picked relative to the camera in fixed point. An air spot has X = cameraX +
     * marginX + random(extraRange + 240) px and Y = cameraY - heightOffset + random(ground -
     * cameraY + heightOffset) px. With cameraY = 0, ground at 200 px and heightOffset 0,
     * randomBelow(200) decides the height above the ground line. Phase 1 uses an air spot when
     * step is 0 and the ground line otherwise. Phases 2 and 3 use the bomb logic.
     */
    private void chooseDirection() {
        if(this.decided == 0) {
            if(this.phase4 == 1) {
                if(this.step == 0) {
                    this.posY = (ResourceReader.randomBelow((this.targetX - this.scene.getCamera().cameraY >> 10) + this.heightOffset) << 10) + this.scene.getCamera().cameraY - (this.heightOffset << 10);
                } else {
                    this.posY = this.targetX;
                }
                this.posX = this.scene.getCamera().cameraX + (this.marginX << 10) + ((ResourceReader.randomBelow(this.extraRange + 240)) << 10);
            } else {
                // bombMode returns to ground strikes only when bombCount reaches 0. Each dropped
                // bomb lowers bombCount when it is released; dropBombs resets it to 3.
                if(this.bombCount == 0) {
                    this.bombMode = 0;
                }
                if(this.bombMode == 0) {
                    this.posY = this.targetX;
                    // The ground strike is shifted 20 px right and its random range narrowed by
                    // 20.
                    this.posX = this.scene.getCamera().cameraX + (this.marginX << 10) + 20480 + ((ResourceReader.randomBelow(this.extraRange + 220)) << 10);
                } else {
                    // Two separate draws are made. The first draw below 3 gives choice 1;
                    // otherwise a second draw above 5 gives choice 2; anything else gives choice
                    // 3.
                    if(ResourceReader.randomBelow(9) < 3) {
                        this.choice = 1;
                    } else if(ResourceReader.randomBelow(9) > 5) {
                        this.choice = 2;
                    } else {
                        this.choice = 3;
                    }
                    if(this.choice == 1 || this.choice == 2) {
                        this.posY = (ResourceReader.randomBelow((this.targetX - this.scene.getCamera().cameraY >> 10) + this.heightOffset) << 10) + this.scene.getCamera().cameraY - (this.heightOffset << 10);
                        this.posX = this.scene.getCamera().cameraX + (this.marginX << 10) + ((ResourceReader.randomBelow(this.extraRange + 240)) << 10);
                    } else {
                        this.posY = this.targetX;
                        this.posX = this.scene.getCamera().cameraX + (this.marginX << 10) + ((ResourceReader.randomBelow(this.extraRange + 240)) << 10);
                    }
                }
            }
            this.decided = 1;
        }
    }

    /**
     * The state changes only after the run animation finishes. decided is then cleared so the next
     * chooseDirection picks a fresh spot. In phase 3 only the latch is cleared.
     */
    private void updateAiming() {
        if(isAnimationDone()) {
            switch(this.phase4) {
                case 1:
                    if(this.step == 0) {
                        setAnimation(ANIM_ATTACK, false);
                        setState(2);
                        this.step++;
                    } else {
                        setAnimation(ANIM_HIT, false);
                        setState(7);
                        this.step = 0;
                    }
                    break;
                case 2:
                    // Until a strike has dropped bombs, bombMode is 0, so phase 2 opens with a
                    // strike (state 8). After that, choice selects a volley, a charge or a burst
                    // (state 14).
                    if(this.bombMode == 0) {
                        setAnimation(ANIM_FALL, false);
                        setState(8);
                    } else if(this.choice == 1) {
                        setAnimation(ANIM_ATTACK, false);
                        setState(2);
                    } else if(this.choice == 3) {
                        setAnimation(ANIM_HIT, false);
                        setState(7);
                    } else {
                        setAnimation(ANIM_JUMP, false);
                        setState(14);
                    }
                    break;
                default:
            }
            this.decided = 0;
        }
    }

    /**
     * Starting from 10, the volley fires on the fifth call, when the count reaches 5. The state
     * exits on the eleventh call, at -1, back to 9.
     */
    private void updateCountdown() {
        this.countdown--;
        if(this.countdown == 5) {
            launchVolley();
        }
        if(this.countdown < 0) {
            setAnimation(ANIM_STAND, false);
            setState(9);
            this.countdown = 10;
        }
    }

    /**
     * The missile and the beam are tied to animation ticks 2 and 7 of the charge animation.
     */
    private void updateCharge() {
        if(this.animTick == 2) {
            spawnMissile();
        }
        if(this.animTick == 7) {
            startDrop();
        }
        if(isAnimationDone()) {
            setAnimation(ANIM_STAND, false);
            setState(9);
        }
    }

    /**
     * Takes a sprite of def 80 from the scene, if one is available, and places it 5 px ahead of
     * the unit and 40 px plus heightOffset below it. The missile has no gravity and no horizontal
     * speed.
     */
    private void spawnMissile() {
        ChaseActor action = (ChaseActor) this.scene.getSpriteByDef(80, -1);
        if(action != null) {
            this.scene.addSprite(action);
            action.facingLeft = this.facingLeft;
            if(action.facingLeft) {
                action.posX = this.posX - 5120;
            } else {
                action.posX = this.posX + 5120;
            }
            action.velX = 0;
            action.posY = this.posY + (this.heightOffset << 10) + 40960;
            action.playAnimation(26);
            action.gravity = 0;
            action.altMode = 0;
        }
    }

    /**
     * Drops up to four def-26 sprites from the camera's top edge at cameraX + 30, 90, 150 and 210
     * px. Each falls at velY 8192 with gravity 5120. The loop stops at the first unavailable
     * sprite.
     */
    private void launchVolley() {
        ResourceReader.randomBelow(4);
        GameCanvas centerX = this.scene.getCamera();
        int startX = centerX.cameraX;
        int centerY = centerX.cameraY;
        for(int slot = 0; slot < 4; slot++) {
            Enemy obj = (Enemy) this.scene.getSpriteByDef(26, -1);
            if(obj == null) {
                break;
            }
            obj.reset();
            obj.setTarget(((Actor) this).spawnId, 3);
            obj.posX = startX + 30720 + 61440 * slot;
            obj.posY = centerY;
            obj.velX = 0;
            obj.velY = 8192;
            obj.gravity = 5120;
            obj.mainMode = 1;
            obj.setActive(true);
        }
    }

    /**
     * The beam starts 13 px ahead of the unit and 25 px plus heightOffset below it, and moves 10
     * px per tick in the facing direction.
     */
    private void startDrop() {
        if(this.facingLeft) {
            this.dropStartX = this.posX - 13312;
            this.dropSpeed = -10240;
        } else {
            this.dropStartX = this.posX + 13312;
            this.dropSpeed = 10240;
        }
        this.dropY = this.posY + (this.heightOffset << 10) + 25600;
        this.dropActive = 1;
        this.dropping = 1;
    }

    /**
     * When moving right, the trailing end is 20 px left of the leading end, so start > end. When
     * moving left, the reverse holds. Each branch orders the two ends so that the view test and
     * overlap test read left-to-right.
     */
    private void updateDropBomb() {
        this.dropStartX += this.dropSpeed;
        if(this.dropSpeed < 0) {
            this.dropEndX = this.dropStartX + 20480;
        } else {
            this.dropEndX = this.dropStartX - 20480;
        }
        // The beam ends once its span lies outside the 0..240 px band right of cameraX.
        if(this.dropStartX > this.dropEndX) {
            if((this.dropStartX >> 10) - (this.scene.getCamera().cameraX >> 10) < 0 ||
               (this.dropEndX >> 10) - (this.scene.getCamera().cameraX >> 10) > 240) {
                this.dropping = 0;
                this.dropActive = 0;
            }
        } else if((this.dropEndX >> 10) - (this.scene.getCamera().cameraX >> 10) < 0 ||
                  (this.dropStartX >> 10) - (this.scene.getCamera().cameraX >> 10) > 240) {
            this.dropping = 0;
            this.dropActive = 0;
        }
        // The player is tested against a box 6 px tall above dropY. A hit ends the beam, calls
        // handleAttackInput with 920 pushing away from the facing side, and places a def-80 effect
        // 10 px back from the leading end.
        if(this.dropStartX > this.dropEndX) {
            if(this.scene.getPlayer().overlaps(this.dropEndX >> 10, (this.dropY >> 10) - 6,
                                   this.dropStartX >> 10, this.dropY >> 10)) {
                this.dropping = 0;
                this.dropActive = 0;
                this.scene.getPlayer().handleAttackInput(920, !this.facingLeft);
                ChaseActor outcomeSound = (ChaseActor) this.scene.getSpriteByDef(80, -1);
                if(outcomeSound != null) {
                    outcomeSound.posX = this.dropStartX - 10240;
                    outcomeSound.posY = this.dropY;
                    outcomeSound.playAnimation(3);
                    outcomeSound.setTarget(this);
                }
            }
        } else if(this.scene.getPlayer().overlaps(this.dropStartX >> 10, (this.dropY >> 10) - 6,
                               this.dropEndX >> 10, this.dropY >> 10)) {
            this.dropping = 0;
            this.dropActive = 0;
            this.scene.getPlayer().handleAttackInput(920, !this.facingLeft);
            ChaseActor outcomeSound = (ChaseActor) this.scene.getSpriteByDef(80, -1);
            if(outcomeSound != null) {
                outcomeSound.posX = this.dropStartX + 10240;
                outcomeSound.posY = this.dropY;
                outcomeSound.playAnimation(3);
                outcomeSound.setTarget(this);
            }
        }
    }

    /**
     * Bombs drop on animation tick 4, and bombMode becomes 1, so later aims in phase 2 use choice.
     */
    private void updateStrike() {
        if(this.animTick == 4) {
            dropBombs();
            this.bombMode = 1;
        }
        if(isAnimationDone()) {
            setAnimation(ANIM_STAND, false);
            setState(9);
        }
    }

    /**
     * burstDone limits the bullet to one per visit to state 14. It is cleared only when spinFlag
     * ends the state.
     */
    private void updateBurst() {
        if(this.animTick == 2 && this.burstDone == 0) {
            fireBullet();
            this.burstDone = 1;
        }
        if(this.spinFlag == 1) {
            setAnimation(ANIM_STAND, false);
            setState(9);
            this.spinFlag = 0;
            this.burstDone = 0;
        }
    }

    /**
     * Places up to three def-35 sprites at -20, 0 and +20 px from the unit, in mode 2.
     */
    private void dropBombs() {
        this.bombCount = 3;
        for(int count = 0; count < this.bombCount; count++) {
            Enemy obj = (Enemy) this.scene.getSpriteByDef(35, -1);
            if(obj == null) {
                break;
            }
            obj.reset();
            obj.posX = this.posX + (count - 1) * 20480;
            obj.posY = this.posY;
            obj.mode = 2;
            obj.setTarget(((Actor) this).spawnId, 2);
            obj.setActive(true);
        }
    }

    /**
     * In state 13, rightward motion stops the unit, flips its facing and starts the turn animation
     * into state 15. updateStateDelayed mirrors this for leftward motion.
     */
    protected void updateState() {
        if(this.state == 13 && this.velX > 0) {
            this.velX = 0;
            this.facingLeft = !this.facingLeft;
            setAnimation(ANIM_TURN, false);
            setState(15);
        }
    }

    protected void updateStateDelayed() {
        if(this.state == 13 && this.velX < 0) {
            this.velX = 0;
            this.facingLeft = !this.facingLeft;
            setAnimation(ANIM_TURN, false);
            setState(15);
        }
    }

    /**
     * State 13 moves the unit at 10 px per tick in its facing direction. When the current
     * animation matches frame 12 and has finished, it switches to the shoot frame.
     */
    private void updateTurn() {
        if(super.frameIndex == STATE_DEFEND && isAnimationDone()) {
            setFrame(ANIM_SHOOT | frameGroup);
        }
        if(this.facingLeft) {
            this.velX = -10240;
        } else {
            this.velX = 10240;
        }
    }

    /**
     * State 15 first sets an upward speed of 10 px per tick. onStop and onLand reverse velY in
     * this state, so the unit bounces. It fires on animation tick 3. After 30 ticks, once posY is
     * within 10 px of the ground line or past it, it stops, waits 20 more ticks and returns to
     * state 13.
     */
    private void updateApproach() {
        switch(this.subStep) {
            case 0:
                this.velY = -10240;
                this.subStep++;
                break;
            case 1:
                if(super.frameIndex == STATE_DEFEND && isAnimationDone()) {
                    setFrame(ANIM_TURN | frameGroup);
                }
                if(this.animTick == 3) {
                    fireBullet();
                }
                this.waitTimer--;
                if(this.waitTimer < 0 && this.posY + 10240 > this.targetX) {
                    this.subStep++;
                    this.waitTimer = 30;
                    setAnimation(ANIM_LAND, false);
                }
                break;
            case 2:
                this.velY = 0;
                if(super.frameIndex == STATE_DEFEND && isAnimationDone()) {
                    setFrame(ANIM_TURN | frameGroup);
                }
                this.idleTimer--;
                if(this.idleTimer < 0) {
                    setAnimation(ANIM_SHOOT, false);
                    setState(13);
                    this.idleTimer = 20;
                    this.subStep = 0;
                }
                break;
        }
    }

    /**
     * In phases 1 and 2 the bullet is placed 10 px ahead of the unit and 20 px above it, with no
     * speed. In phase 3 it spawns 40 px ahead, moves at 10 px per tick and has altMode 1.
     */
    private void fireBullet() {
        ChaseActor action = (ChaseActor) this.scene.getSpriteByDef(80, -1);
        if(action != null) {
            action.setLinkId(((Actor) this).spawnId);
            this.scene.addSprite(action);
            action.facingLeft = this.facingLeft;
            if(this.phase4 != 3) {
                if(action.facingLeft) {
                    action.posX = this.posX - 10240;
                } else {
                    action.posX = this.posX + 10240;
                }
                action.velX = 0;
                action.posY = this.posY - 20480;
                action.gravity = 0;
                action.altMode = 0;
            } else {
                if(action.facingLeft) {
                    action.posX = this.posX - 40960;
                    action.velX = -10240;
                } else {
                    action.posX = this.posX + 40960;
                    action.velX = 10240;
                }
                action.posY = this.posY - 20480;
                action.altMode = 1;
            }
            action.playAnimation(23);
            action.gravity = 0;
        }
    }

    /**
     * State 9 is the hub between attacks. exitTimer goes from 20 to -1 on the twenty-first tick,
     * and then a new spot is chosen and aiming starts.
     */
    private void updateWait() {
        this.exitTimer--;
        if(this.exitTimer < 0) {
            chooseDirection();
            setAnimation(ANIM_RUN, true);
            setState(1);
            this.exitTimer = 20;
        }
    }

    /**
     * State 12 counts down the shared exitTimer and then starts the turn movement of state 13.
     */
    private void updateExit() {
        this.exitTimer--;
        if(this.exitTimer < 0) {
            setAnimation(ANIM_SHOOT, false);
            setState(13);
            this.exitTimer = 5;
        }
    }

    /**
     * The clip is reset to the whole 240x320 screen before the beam is drawn. The beam's
     * fixed-point ends are converted to pixels and shifted by the view offset.
     */
    public void paint(Graphics gfx, int viewX, int viewY) {
        super.paint(gfx, viewX, viewY);
        gfx.setClip(0, 0, 240, 320);
        if(this.dropping == 1) {
            drawTrail(gfx, (this.dropStartX >> 10) - viewX,
                      (this.dropY >> 10) - viewY,
                      (this.dropEndX >> 10) - viewX,
                      (this.dropY >> 10) - viewY, false);
        }
    }

    /**
     * Enters state 10 with all motion cleared, so updateSequence begins from its current subStep.
     */
    private void resetToIdle() {
        setState(10);
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
    }

    /**
     * Hits are ignored while canAct is false. In phases 1 and 2, a hit taken while not already on
     * frame 11 has a random chance (randomBelow(10) < 2) to send the unit to idle and skip damage.
     * If tryAttack succeeds with more than 50 accumulated damage, the total resets and the unit
     * goes idle without damage. A hit while on frame 14 sends the unit to the hop-back state 20.
     * All other hits go to state 19. Phase 3 plays animation 12 instead. Damage is then applied,
     * and hp at or below 0 starts the death sequence.
     */
    protected void render(int kind, int arg, int limitX, int sourceId) {
        if(!canAct()) {
            return;
        }
        this.savedState = this.state;
        this.savedSub = this.subStep;
        this.savedTarget = super.frameIndex;
        if(this.phase4 == 1 || this.phase4 == 2) {
            boolean hopBack = false;
            if(super.frameIndex != STATE_CHASE) {
                if(ResourceReader.randomBelow(10) < 2) {
                    resetToIdle();
                    return;
                }
                switch(kind) {
                    case 1:
                        tryAttack(sourceId);
                        setFrame(STATE_CHASE | frameGroup);
                        break;
                    default:
                        if(!tryAttack(sourceId)) {
                            setFrame(STATE_BLOCK | frameGroup);
                        } else if(this.totalDamage > 50) {
                            this.totalDamage = 0;
                            resetToIdle();
                            return;
                        } else if(super.frameIndex == STATE_ADVANCE) {
                            setState(20);
                            hopBack = true;
                        } else {
                            setFrame(STATE_CHASE | frameGroup);
                        }
                        break;
                }
            }
            if(!hopBack) {
                setState(19);
            }
            this.velX = 0;
            this.velY = 0;
        }
        if(this.phase4 == 3) {
            setAnimation(STATE_DEFEND, false);
        }
        takeDamage(this.scene.getPlayer().computeSkillPower(),
           this.scene.getPlayer().computeMoveSpeed());
        if(this.hp <= 0) {
            if(getOpponent().posX < this.posX) {
                startRetreat(true);
            } else {
                startRetreat(false);
            }
        } else {
            switch(this.phase4) {
                default:
            }
        }
    }

    /**
     * initOnce runs only on the first entry to state 21. Repeated hits just restart the 10-tick
     * timer and the animation. Nothing happens while FlowGuard.blocksDeath() is true.
     */
    private final void startRetreat(boolean facingLeft) {
        if(FlowGuard.blocksDeath()) {
            return;
        }
        if(this.state != 21) {
            setState(21);
            initOnce();
        }
        setAnimation(STATE_DEFEND, false);
        setTimer(10);
    }

    /**
     * This is the only state that applies gravity. After the timer, once the unit is grounded or
     * pushed, it records the scene tick in spawnY, plays a def-80 effect and enters state 18.
     */
    private void updateSelfDestruct() {
        applyGravity();
        if(isTimerDone()) {
            if(this.onGround || this.pushed) {
                this.velX = 0;
                this.spawnY = this.scene.getTickCount();
                ChaseActor dormHint = (ChaseActor) this.scene.getSpriteByDef(80, -1);
                if(dormHint != null) {
                    dormHint.posX = this.posX;
                    dormHint.posY = this.posY;
                    dormHint.playAnimation(1);
                    dormHint.setTarget(this);
                }
                this.blinkTimer = BattleUnit.maxLevel;
                setState(18);
            }
        }
    }

    /**
     * Applies damage only when canAct allows it. None of the later branches changes the state.
     */
    public void onSignal(boolean phaseDone, int lastHitDelta, int curHitDelta) {
        if(!canAct()) {
            return;
        }
        takeDamage(this.scene.getPlayer().computeSkillPower(),
           this.scene.getPlayer().computeMoveSpeed());
        if(this.hp <= 0 && getOpponent().posX < this.posX) {
        }
        if(this.phase4 == 1 || this.phase4 == 2) {
            return;
        }
        if(this.phase4 == 3) {
            return;
        }
    }

    /**
     * States 17 and 19 hold the unit while the hit animation plays. In phases 1 and 2 it then
     * returns to aiming through resetAfterHit. Phase 3 keeps the state as it is.
     */
    private void updateAttackState() {
        if(FlowGuard.blocksUpdate()) {
            return;
        }
        switch(this.phase4) {
            case 3:
                break;
            case 1:
            case 2:
                this.velY = 0;
                if(this.onGround || this.pushed) {
                    this.velX = 0;
                }
                if(isAnimationDone()) {
                    resetAfterHit();
                }
                break;
        }
    }

    /**
     * Phases 1 and 2 both pick a new spot and aim. In phase 3 only motion is cleared.
     */
    private void resetAfterHit() {
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        switch(this.phase4) {
            case 1:
                chooseDirection();
                setAnimation(ANIM_RUN, true);
                setState(1);
                break;
            case 2:
                chooseDirection();
                setAnimation(ANIM_RUN, true);
                setState(1);
                break;
        }
    }

    /**
     * Nothing happens while canCombo() is true or canAct() is false. In phases 1 and 2 it sets the
     * STATE_ADVANCE frame, the value render compares against to choose the hop back.
     */
    public void onUpdate() {
        if(canCombo()) {
            return;
        }
        if(!canAct()) {
            return;
        }
        takeDamage(this.scene.getPlayer().computeSkillPower(),
           this.scene.getPlayer().computeMoveSpeed());
        switch(this.phase4) {
            case 2:
            case 1:
                setFrame(STATE_ADVANCE | frameGroup);
                setState(19);
                break;
            case 3:
                setFrame(STATE_AIM | frameGroup);
                setState(17);
                break;
        }
        this.velX = 0;
    }

    /**
     * True only when cooldown has run out and the state is none of 1, 2, 4, 5, 7, 8, 10, 11 or 14.
     * Hits are therefore ignored during attacks, phase changes and the idle pause.
     */
    protected boolean canAct() {
        if(this.state != 10 && this.cooldown <= 0 &&
           this.state != 5 && this.state != 11 &&
           this.state != 2 && this.state != 7 &&
           this.state != 14 && this.state != 8 &&
           this.state != 10 && this.state != 1 &&
           this.state != 4) {
            return true;
        }
        return false;
    }

    /**
     * Case 0 sets cooldown to 20. tickTimers also decrements cooldown while it is above 0, so the
     * count falls by 2 per tick and goes below 0 on the twelfth call, after which aiming starts.
     */
    private void updateSequence(int windupAnim, int strikeAnim, int param) {
        switch(this.subStep) {
            case 0:
                this.cooldown = 20;
                this.blinkTimer = 20;
                setAnimation(strikeAnim, true);
                this.subStep++;
                break;
            case 1:
                this.cooldown--;
                if(this.cooldown < 0) {
                    chooseDirection();
                    setAnimation(ANIM_RUN, true);
                    setState(1);
                    this.subStep = 0;
                }
                break;
        }
    }

    /**
     * Unlike canAct, this check counts state 16 and leaves out states 4 and 8. It returns true
     * while cooldown is above 0.
     */
    protected boolean isBusy() {
        if(this.state != 10 && this.cooldown <= 0 &&
           this.state != 5 && this.state != 11 &&
           this.state != 2 && this.state != 7 &&
           this.state != 14 && this.state != 16 &&
           this.state != 1) {
            return false;
        }
        return true;
    }

    /**
     * In state 15, vertical speed is reversed on a stop so updateApproach bounces. Other states
     * use the base behaviour.
     */
    public void onStop() {
        switch(this.state) {
            case 15:
                this.velY = -this.velY;
                break;
            default:
                super.onStop();
        }
    }

    public void onLand() {
        switch(this.state) {
            case 15:
                this.velY = -this.velY;
                break;
            default:
                super.onLand();
        }
    }

    /**
     * The hop moves away from the facing side at 12 px per tick with an upward speed of 30 px per
     * tick. The animation switches once velY is no longer negative and again on landing. After a
     * 4-tick timer the unit goes idle.
     */
    private void updateReturn(int resetAnim1, int flagA, int flagB) {
        switch(this.subStep) {
            case 0:
                setAnimation(resetAnim1, false);
                if(this.facingLeft) {
                    this.velX = 12288;
                } else {
                    this.velX = -12288;
                }
                this.velY = -30720;
                this.subStep++;
                break;
            case 1:
                if(this.velY >= 0) {
                    setAnimation(flagA, false);
                    this.subStep++;
                }
                break;
            case 2:
                if(this.onGround) {
                    setAnimation(flagB, false);
                    this.subStep++;
                    setTimer(4);
                }
                break;
            case 3:
                if(isTimerDone()) {
                    resetToIdle();
                }
                break;
        }
    }

    protected void startAttack(int targetX) {
        if(!canAct()) {
            return;
        }
    }

    /**
     * All lines start at (sx, sy) and fan out to the end point, offset by 1 to 4 px, or to 6 px
     * when isEnemy is true. The offset is across the dominant direction: sideways for a mostly
     * vertical trail, vertical for a horizontal one such as paint's beam. paint always passes
     * false.
     */
    private void drawTrail(Graphics gfx, int sx, int sy, int ex, int ey, boolean isEnemy) {
        int rangeX = Math.abs(ex - sx);
        int rangeY = Math.abs(ey - sy);
        if(rangeY > rangeX) {
            gfx.setColor(16777215);
            gfx.drawLine(sx, sy, ex, ey);
            if(isEnemy) {
                gfx.setColor(16713728);
                gfx.drawLine(sx, sy, ex - 6, ey);
                gfx.drawLine(sx, sy, ex + 6, ey);
                gfx.drawLine(sx, sy, ex - 5, ey);
                gfx.drawLine(sx, sy, ex + 5, ey);
            }
            gfx.setColor(16737024);
            gfx.drawLine(sx, sy, ex - 3, ey);
            gfx.drawLine(sx, sy, ex + 3, ey);
            gfx.drawLine(sx, sy, ex - 4, ey);
            gfx.drawLine(sx, sy, ex + 4, ey);
            gfx.setColor(16755968);
            gfx.drawLine(sx, sy, ex - 2, ey);
            gfx.drawLine(sx, sy, ex + 2, ey);
            gfx.drawLine(sx, sy, ex - 1, ey);
            gfx.drawLine(sx, sy, ex + 1, ey);
        } else {
            gfx.setColor(16777215);
            gfx.drawLine(sx, sy, ex, ey);
            if(isEnemy) {
                gfx.setColor(16713728);
                gfx.drawLine(sx, sy, ex, ey - 6);
                gfx.drawLine(sx, sy, ex, ey + 6);
                gfx.drawLine(sx, sy, ex, ey - 5);
                gfx.drawLine(sx, sy, ex, ey + 5);
            }
            gfx.setColor(16737024);
            gfx.drawLine(sx, sy, ex, ey - 3);
            gfx.drawLine(sx, sy, ex, ey + 3);
            gfx.drawLine(sx, sy, ex, ey - 4);
            gfx.drawLine(sx, sy, ex, ey + 4);
            gfx.setColor(16755968);
            gfx.drawLine(sx, sy, ex, ey - 2);
            gfx.drawLine(sx, sy, ex, ey + 2);
            gfx.drawLine(sx, sy, ex, ey - 1);
            gfx.drawLine(sx, sy, ex, ey + 1);
        }
    }

    /**
     * render uses this to pick the side for startRetreat.
     */
    protected Fighter getOpponent() { return getPlayer(); }
}

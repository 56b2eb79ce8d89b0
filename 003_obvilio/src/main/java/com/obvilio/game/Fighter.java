/*
 * Runs the player-controlled Actor as a per-tick state machine. update calls updateState, which
 * dispatches on state to handlers that read key codes from the GameCanvas and move between states
 * through setState. A skill combo is a list of entries in comboSequence, loaded from a screen slot
 * or from a comboTable row. nextInput walks that list, and startSkill spends energy and swaps the
 * sprite to a cached action template. The attack helpers then scan the scene's draw list through
 * findTarget to hit enemies and spawn effect sprites. Incoming hits pass through handleHit or
 * handleAttackInput into checkCooldown, which sets the damage that tickTimer drains, and then into
 * the hurt or knockdown state. The level, experience, the loaded-stats flag and the template cache
 * are static, so every Fighter instance shares them and they survive repeated load calls.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Fighter extends Actor {

    /**
     * Set to true by load; isActive returns it only while GameScene.sceneState is 0, so every
     * input handler that checks isActive also stops outside that scene state.
     */
    private boolean inputEnabled;

    /**
     * The sprite the fighter had on its first load. Skills and setPose replace sprite with an
     * action template, and resetToIdle, the hurt and knockdown paths and later load calls switch
     * back to this one.
     */
    private SpriteData defaultAction;

    /**
     * Written only by setState, just before state is overwritten. Code that assigns state
     * directly, such as the moves into state 9, leaves it unchanged.
     */
    public int prevState;

    /**
     * Index dispatched by updateState, with handlers for 0 to 11. Some paths assign it directly
     * rather than through setState, and those skip the entry effects and the actionId reset.
     */
    public int state;

    /**
     * The skill id from getSkillId while a skill runs, and -1 otherwise. setState resets it to -1,
     * so startSkill must run after any setState call in the same step, as tryAdvanceCombo does.
     */
    public int actionId;

    /**
     * Marks that the current skill frame already struck a target. startSkill clears it, and so
     * does handleInputQueue when a chained combo advances to the next cell; handleGroundAttack
     * also clears it on every tick of its frame.
     */
    public boolean hitApplied = false;

    /**
     * Set when a horizontal key steers the fighter while airborne; setState(2) clears it.
     * handleJumpAttack then keeps the full velX for the extra jump instead of halving it.
     */
    boolean jumpPending;

    /**
     * Decremented once per updateState. onLand sets it to 20 after a knockdown, and while it is
     * positive handleAttackInput, handleBlock and handleDefendInput return early.
     */
    private int cooldown;

    Actor linkedActor;

    /**
     * Counter for action 8. Frame 0 sets it to 5, and frame 1 decrements it on every tick,
     * replaying the frame while it is still zero or above.
     */
    private int shotsLeft;

    /**
     * Set to 4 by startSkill for action 6. handleGroundAttack decrements it each time its frame
     * finishes and replays the frame while the result is above 0, so the frame plays four times in
     * all.
     */
    private int chargeLeft;

    /**
     * 0 after a ground jump or a landing. handleJumpAttack allows one extra mid-air jump only
     * while it is 0, then sets it to 1.
     */
    private int airJumps;

    /**
     * noRecovery decides whether landing in the knockdown state spawns the dust effect and starts
     * the 20-tick cooldown; load resets expired to false.
     */
    private boolean expired, noRecovery;

    public Fighter(int width, SpriteData sprite) {
        super(width, sprite);
    }

    /**
     * Static cache shared by every Fighter, indexed by action id. loadEngineAction fills slot n
     * with SpriteData.getSprite(n + 1), and startSkill and setPose swap sprite to these entries.
     * load fills ids 0 to 13 of the 20 slots.
     */
    private static SpriteData[] actionTemplates = new SpriteData[20];

    /**
     * Re-runs Actor.load on every call and resets the per-life flags, physics, items and state,
     * returning the fighter to idle. Stats are loaded only while the static initialized flag is
     * false, and state 4 clears that flag, so the load after a defeat refills hp and energy.
     * Returns true in every case.
     */
    public final boolean load(byte[] data) {
        super.load(data);

        if (!initialized) {
            loadStats();
        }
        expired = false;
        levelUpActive = false;
        // gravity goes back to jumpSpeed here, as in most reset paths; the climbing transitions
        // set it to 0 and resetMotion restores it.
        gravity = jumpSpeed;
        phase = 1;
        paused = false;
        specialReady = false;
        inputEnabled = true;
        resetPhysics();
        jumpPending = false;
        // The first load records the current sprite as the default. Later loads put it back, which
        // undoes any skill template left in sprite.
        if (defaultAction == null) {
            defaultAction = sprite;
        } else {
            sprite = defaultAction;
        }
        // setState(0) also moves to frame 0 of the current group and zeroes both velocities.
        setState(0);
        palette = 10;
        pendingSkill = 0;
        pendingHit = false;
        resetItems();
        actionId = -1;
        // Preloads the slot-0 sequence (key 16) and sets sequenceIndex to -1, so the first
        // nextInput call reads entry 0.
        loadSequence(16);

        // 取得engine的动作元数据
        loadEngineAction(0);
        loadEngineAction(1);
        loadEngineAction(2);
        loadEngineAction(3);
        loadEngineAction(12);
        loadEngineAction(11);
        loadEngineAction(13);
        loadEngineAction(7);
        loadEngineAction(5);
        loadEngineAction(10);
        loadEngineAction(6);
        loadEngineAction(8);
        loadEngineAction(9);
        loadEngineAction(4);
        // frameLimit is the part count of cell 6, the cell that the hurt and knockdown entries in
        // setState select. tickTimer therefore spreads damage over that animation's length.
        // frameLimit is static, so the last fighter loaded sets it for every instance.
        frameLimit = sprite.getCellPartCount(6);
        return true;
    }

    /**
     * Per-tick entry point. It runs the screen's cooldowns first, then the state machine, then the
     * level-up check.
     */
    public final void update() {
        screen.tickCooldowns();
        updateState();

        checkLevelUp();

        // 49 is the cap, because tryLevelUp only raises the level below 49. The flag latches, so
        // the message is shown once until setLevel clears it.
        if (level == 49 && !maxLevelReached) {
            screen.showMessage("已经满级", 0);
            maxLevelReached = true;
        }

    }

    /**
     * Fills the template cache lazily. Because the cache is static, a later load of any Fighter
     * reuses sprites already fetched; action id n always maps to sprite n + 1.
     */
    public final void loadEngineAction(int actionId) {
        if (actionTemplates[actionId] == null) {
            actionTemplates[actionId] = SpriteData.getSprite(actionId + 1);
        }
    }

    /**
     * paused is static, so this switches mid-air jumps on or off for every Fighter; handleMovement
     * only calls handleJumpAttack while it is true.
     */
    public final void setPaused(boolean p) {
        paused = p;
    }

    /**
     * specialReady is static and gates fireSpecial on key 0x8000 for all instances.
     */
    public final void setSpecialReady(boolean value) {
        specialReady = value;
    }

    /**
     * Runs one tick. The cooldown is decremented before the dispatch, so a value of 20 set on
     * landing blocks hits for 20 ticks.
     */
    private void updateState() {
        if (cooldown > 0) {
            cooldown--;
        }
        // Entry points: 1 comes from dash, 2 from launchJump or triggerFall, 3 from
        // handleAttackInput, 4 from a knockdown that ends with hp at or below 0, 5 and 8 from
        // tryAdvanceCombo, 7 from handleBlock, 9 from the up and down keys when mainMode is 5, 10
        // from fireSpecial and 11 from handleDefendInput.
        switch (state) {
        case 0:
            handleIdleInput();
            break;
        case 1:
            handleDirectionInput();
            break;
        case 2:
            handleMovement();
            break;
        case 3:
            scene.cancelHitPause();
            resetTalk();
            if (isAnimationDone()) {
                setState(0);
            }
            tickTimer();
            break;
        case 4:
            scene.startPlayerAttack();
            // Clearing the static flag makes the next load call loadStats again, which restores hp
            // and energy to their maximums.
            initialized = false;
            break;
        case 5:
            updateAction();
            break;
        case 6:
            handleWait();
            tickTimer();
            break;
        case 7:
            scene.cancelHitPause();
            handleJumpState();
            tickTimer();
            break;
        case 8:
            processAction();
            break;
        case 9:
            handleInput();
            break;
        case 10:
            handleRunState();
            break;
        case 11:
            if (isAnimationDone()) {
                setState(0);
            }
            break;
        default:
            break;
        }
        // Clears the pause flag whenever the fighter stands on ground, except during action 3.
        // This lets the 100-tick pause that startSkill gives action 3 keep counting after a
        // landing.
        if (onGround && actionId != 3)
            pausing = false;
    }

    /**
     * Restores the mode fields to 1 and pathStep to 2, the same defaults handleAttackInput sets
     * when the fighter is hit in state 9. It runs before jumping away from state 9.
     */
    private void resetMotion() {
        velX = 0;
        velY = 0;
        mainMode = 1;
        altMode = 1;
        subMode = 1;
        pathStep = 2;
        gravity = jumpSpeed;
    }

    /**
     * State 9 handler. Velocities share the 10-bit fixed-point scale of posX, so 4096 is 4 pixels
     * per tick. Keys 4 and 8 move vertically with gravity left at 0, keys 256 and 1024 jump off
     * diagonally, and no key stops the fighter and shows idle animation 16 or 17.
     */
    private void handleInput() {
        GameCanvas gc = screen.getCanvas();
        switch (gc.getKeyCode()) {
        case 4:
            facingLeft = true;
            velY = -4096;
            // Only calls setAction when frame code 5 is not already shown, so holding the key does
            // not restart the animation every tick.
            if (frameCode != 5) {
                setAction(5);
            }
            break;
        case 8:
            facingLeft = false;
            velY = 4096;
            if (frameCode != 5) {
                setAction(5);
            }
            break;
        case 256:
            resetMotion();
            launchJump(-8192, -23552);
            airJumps = 0;
            gc.clearKey();
            break;
        case 1024:
            resetMotion();
            launchJump(8192, -23552);
            airJumps = 0;
            gc.clearKey();
            break;
        case 0:
            velY = 0;
            if (!(frameCode == 16 || frameCode == 17)) {
                // Picks animation 17 when randomBelow(10) is odd and 16 otherwise; the same choice
                // recurs in handleMovement and handleIdleInput.
                if (ResourceReader.randomBelow(10) % 2 == 1) {
                    setAction(17);
                } else {
                    setAction(16);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * State 8 handler, shared with updateAction except in two ways. The action type is set to -1,
     * so computeMoveSpeed falls to its default of 0 unless gameLogic.amount overrides it. Frame
     * advance and follow-up go through handleAfterAction, not handleInputQueue.
     */
    private void processAction() {
        setActionType(-1);
        switch (actionId) {
        case 0:
            applyAction(0);
            break;
        case 1:
            applyAction(1);
            break;
        case 2:
            handleChainAttack();
            break;
        case 3:
            applyAction(3);
            break;
        case 4:
            applyAction(4);
            break;
        case 5:
            attackTargets();
            break;
        case 6:
            handleGroundAttack();
            break;
        case 7:
            applyAction(7);
            break;
        case 8:
            handleProjectile();
            break;
        case 9:
            performSkillAttack();
            break;
        case 10:
            applyAction(10);
            break;
        case 11:
            applyAction(11);
            break;
        case 12:
            applyAction(12);
            break;
        case 13:
            applyAction(13);
            break;
        default:
            break;
        }
        handleAfterAction();
    }

    /**
     * State 7 handler. Frame 13 rolls into 14 when it ends; onLand turns 14 into 15, and when 15
     * ends the fighter goes to state 4 if hp is at or below 0 and to idle otherwise.
     */
    private void handleJumpState() {
        switch (frameIndex) {
        case 13:
            if (isAnimationDone()) {
                // OR-ing frameGroup keeps the group bits of the current frame code while replacing
                // the low frame number; every setFrame call here uses this pattern.
                setFrame(0xe | frameGroup);
            }
            break;
        case 15:
            if (isAnimationDone()) {
                if (hp <= 0) {
                    setState(4);
                    blinkTimer = 0;
                } else {
                    setState(0);
                }
            }
            break;
        default:
            break;
        }
    }

    private void handleWait() {
        if (isAnimationDone()) {
            setState(0);
        }
    }

    private void resetTarget() {
        lockedTargetId = 0;
        targetLocked = false;
    }

    /**
     * Action 5. The first loop hits the first valid target in the draw list and locks onto it if
     * it is grounded; an airborne target is knocked away with onSignal instead. The second part
     * pulls the locked target along with the animation: on ticks 2 to 7 it moves the target so
     * that its box edge sits at the frame's x offset.
     */
    private void attackTargets() {
        if (StateGuard.shouldSkip())
            return;
        scene.comboEnabled = false;
        scene.clearHitList();
        int hakuraiResistance;

        // A one-element array serves as an out parameter; the loop reads the entry count from
        // off[0] after getDrawList returns.
        int[] off = { 0 };
        Actor[] allies = scene.getDrawList(off);
        for (int a = 0; a < off[0]; a++) {
            BattleUnit target = findTarget(allies, a);
            // Once hitApplied is true, later entries in the list are skipped, so this action
            // strikes one target per skill run until hitApplied is cleared.
            if (!hitApplied) {
                if (target != null) {
                    if (target.onGround) {
                        target.render(0, 0, 0, actionId);

                        if (!targetLocked) {
                            lockedTargetId = ((Actor) target).spawnId;
                            targetLocked = true;
                            // Locking on while animTick is 1 or 2 jumps the animation to tick 6 or
                            // 5.
                            switch (animTick) {
                            case 1:
                                animTick = 6;
                                break;
                            case 2:
                                animTick = 5;
                                break;
                            default:
                                break;
                            }
                        }
                    } else {
                        target.onSignal(!mirrored, 1024, 0);
                    }
                    hitApplied = true;
                    // getSpriteByDef(80, -1) can return null, so this and every other effect spawn
                    // check for null. The effect is placed 30720 units, 30 pixels, above the
                    // target.
                    Actor bomb = scene.getSpriteByDef(80, -1);
                    if (bomb != null) {
                        scene.addSprite(bomb);
                        bomb.posX = target.posX;
                        bomb.posY = target.posY - 30720;
                        bomb.setAction(3);
                        adjustOffset(bomb, target.type, target.mirrored);
                    }
                    scene.comboEnabled = true;
                }
            }
        }

        if (lockedTargetId > 0) {
            BattleUnit target = (BattleUnit) scene.getSprite(lockedTargetId);
            if (target != null) {
                // The pull stops for an airborne target and for a type 48 target whose Hero phase
                // is 3. attackIfReady is skipped in those cases as well.
                if (!target.onGround
                        || (target.type == 48 && ((Hero) target).getPhase() == 3))
                    return;
                // pull the locked target along with the current frame's offset
                if (!mirrored) {
                    switch (animTick) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        short currentFrame = sprite.getCellPart(frameCode & 0xffff, animTick + 1);
                        // Worked example, not mirrored: frameX 20, fighter at 100 px, target
                        // boxLeft -8, target.posX 112640 (110 px). The shift is ((20 + 100 + 8) <<
                        // 10) - 112640 = 18432, about 18 px. The next check keeps the target's
                        // left edge from ending up behind the fighter's right edge.
                        hakuraiResistance = (((sprite.frameX[currentFrame] + (posX >> 10)) - target.boxLeft) << 10)
                                - target.posX;
                        if (target.posX + hakuraiResistance
                                + (target.boxLeft << 10) < posX + (boxRight << 10))
                            hakuraiResistance = (posX + (boxRight << 10)) - target.posX
                                    - (target.boxLeft << 10);
                        target.startAttack(hakuraiResistance);
                        break;
                    }
                    default:
                        break;
                    }
                } else {
                    switch (animTick) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        short currentFrame = sprite.getCellPart(frameCode & 0xffff, animTick + 1);
                        // Mirrored version: the frame offset is negated and the target's right box
                        // edge is used. The clamp keeps that edge from passing the fighter's left
                        // edge.
                        hakuraiResistance = (((-sprite.frameX[currentFrame] + (posX >> 10)) - target.boxRight) << 10)
                                - target.posX;
                        if (target.posX + hakuraiResistance
                                + (target.boxRight << 10) > posX + (boxLeft << 10))
                            hakuraiResistance = (posX + (boxLeft << 10)) - target.posX
                                    - (target.boxRight << 10);
                        target.startAttack(hakuraiResistance);
                        break;
                    }
                    default:
                        break;
                    }
                }
                target.attackIfReady();
            }
        }
    }

    /**
     * Action 9. The frame is replayed until repeatCount reaches 4, five plays in all since
     * startSkill sets it to 0. On even ticks at frame 0 it shakes the screen and spawns a wave.
     * applyAction(9) then hits on every tick, because isTimedAction ignores hitApplied for 9.
     */
    private void performSkillAttack() {
        if (repeatCount < 4) {
            if (isAnimationDone()) {
                setFrame(frameCode);
                repeatCount++;
            }
        }
        if (animTick % 2 == 0) {
            if (frameIndex == 0) {
                screen.getCanvas().setShake(1, 2);
                spawnWave();
            }
        }
        applyAction(9);
    }

    /**
     * Places a wave particle 11 << 12 units (44 px) to one side and 6 px lower. Tick 0 puts it
     * behind the facing direction and other ticks put it in front; mirrored flips both.
     */
    private void spawnWave() {
        Actor particle = scene.getSpriteByDef(80, -1);
        if (particle != null) {
            scene.addSprite(particle);
            if (!mirrored) {
                if (animTick == 0)
                    particle.posX = this.posX - (11 << 12);
                else
                    particle.posX = this.posX + (11 << 12);
            } else {
                if (animTick == 0)
                    particle.posX = this.posX + (11 << 12);
                else
                    particle.posX = this.posX - (11 << 12);
            }
            particle.posY = this.posY + (6 << 10);
            particle.setAction(10);
        }
    }

    /**
     * Action 8. When frame 0 ends, the fighter starts moving at 0x4000 (16 px per tick) and a
     * chasing trail spawns 10 px behind. In frame 1 shotsLeft drops from 5 on each tick, so the
     * frame restarts on five ticks and then velX is zeroed. Frame 2 runs the normal hit logic.
     */
    private void handleProjectile() {
        switch (frameCode & 0xffff) {
        case 0:
            shotsLeft = 5;
            if (isAnimationDone()) {
                if (!mirrored)
                    velX = 0x4000;
                else
                    velX = -0x4000;
                ChaseActor particle = (ChaseActor) scene.getSpriteByDef(80, -1);
                if (particle != null) {
                    if (!mirrored) {
                        particle.posX = this.posX - (10 << 10);
                        particle.setAction(4);
                    } else {
                        particle.posX = this.posX + (10 << 10);
                        // The high-bit action variant is used for the other direction, the same
                        // pairing launchJump uses for action 2.
                        particle.setAction(0x80000004);
                    }
                    particle.posY = this.posY;
                    particle.setTarget(this);
                }
            }
            break;
        case 1:
            shotsLeft--;
            if (shotsLeft >= 0) {
                setFrame(frameCode);
            } else {
                velX = 0;
            }
            // Once forward velocity has stopped, frame 1 switches to action 2, using the high-bit
            // variant when not mirrored.
            if (!mirrored) {
                if (velX <= 0)
                    setAction(0x80000002);
            }
            else {
                if (velX >= 0)
                    setAction(2);
            }
            break;
        case 2:
            applyAction(8);
            break;
        default:
            break;
        }
    }

    /**
     * Action 6, frame 0 only. hitApplied is cleared on each tick, so the first valid target can be
     * hit again on every tick. On tick 1 a particle spawns 38 px ahead and 10 px up, moving at 8
     * px per tick.
     */
    private void handleGroundAttack() {
        BattleUnit target;
        switch (frameCode & 0xffff) {
        case 0:
            scene.comboEnabled = false;
            hitApplied = false;
            scene.clearHitList();
            int[] off = { 0 };
            Actor[] allies = scene.getDrawList(off);
            for (int a = 0; a < off[0]; a++) {
                target = findTarget(allies, a);
                if (!hitApplied) {
                    if (target != null) {
                        target.render(0, 0, 0, actionId);
                        hitApplied = true;
                        scene.comboEnabled = true;
                    }
                }
            }
            if (animTick == 1) {
                Actor particle = scene.getSpriteByDef(80, -1);
                if (particle != null) {
                    scene.addSprite(particle);
                    if (mirrored)
                        particle.posX = this.posX - (38 << 10);
                    else
                        particle.posX = this.posX + (38 << 10);
                    particle.posY = this.posY - (10 << 10);
                    particle.setAction(9);
                    if (mirrored) {
                        particle.velX = -0x2000;
                    } else {
                        particle.velX = 0x2000;
                    }
                }
            }
            if (isAnimationDone()) {
                // The final play returns without replaying, which leaves the finished frame for
                // handleInputQueue or handleAfterAction to advance.
                if (--chargeLeft <= 0) {
                    return;
                }
                setFrame(frameCode);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Action 2. The first block hits the first valid target and sets pendingHit. The second block
     * runs in that same iteration, clears pendingHit and, unless the target can combo or cannot
     * act, calls onUpdate and spawns the type-specific hit effect plus an effect 30 px to the
     * side.
     */
    private void handleChainAttack() {
        if (StateGuard.shouldAbort())
            return;
        scene.comboEnabled = false;
        scene.clearHitList();
        int[] off = { 0 };
        Actor[] allies = scene.getDrawList(off);
        for (int a = 0; a < off[0]; a++) {
            BattleUnit target = findTarget(allies, a);
            if (!hitApplied) {
                if (target != null) {
                    target.render(0, 0, 0, actionId);
                    pendingHit = true;
                    hitApplied = true;
                    scene.comboEnabled = true;
                }
            }
            // The shake is requested once per draw-list entry on tick 14, not once per tick.
            if (animTick == 14)
                screen.getCanvas().setShake(8, 2);

            if (pendingHit || !hitApplied) {
                if (target != null) {
                    pendingHit = false;
                    if (target.canCombo() || !target.canAct()) {
                        return;
                    }
                    target.onUpdate();
                    spawnHitEffect(target);
                    Actor bomb = scene.getSpriteByDef(80, -1);
                    if (bomb != null) {
                        scene.addSprite(bomb);
                        if (mirrored) {
                            bomb.posX = target.posX - 30720;
                        } else {
                            bomb.posX = target.posX + 30720;
                        }
                        bomb.posY = target.posY - (11 << 10);
                        bomb.setAction(3);
                        adjustOffset(bomb, target.type, target.mirrored);
                    }
                }
            }
        }
        if (isAnimationDone()) {
        }
    }

    /**
     * State 5 handler. The action type is the current sequence position, which computeMoveSpeed
     * turns into a distance multiplier, and the frame advance goes through handleInputQueue.
     */
    private void updateAction() {
        setActionType(sequenceIndex);
        switch (actionId) {
        case 0:
            applyAction(0);
            break;
        case 1:
            applyAction(1);
            break;
        case 2:
            handleChainAttack();
            break;
        case 3:
            applyAction(3);
            break;
        case 4:
            applyAction(4);
            break;
        case 5:
            attackTargets();
            break;
        case 6:
            handleGroundAttack();
            break;
        case 7:
            applyAction(7);
            break;
        case 8:
            handleProjectile();
            break;
        case 9:
            performSkillAttack();
            break;
        case 10:
            applyAction(10);
            break;
        case 11:
            applyAction(11);
            break;
        case 12:
            applyAction(12);
            break;
        case 13:
            applyAction(13);
            break;
        default:
            break;
        }
        handleInputQueue();
    }

    /**
     * Spawns a chasing particle attached to the target, for listed types only. Types 21, 22 and 30
     * get it 30 px to the side and 40 px up (10 << 12). The second group gets it at the target's x
     * and 44 px up. Other types get nothing.
     */
    private void spawnHitEffect(BattleUnit target) {
        Actor particle = null;
        switch (target.type) {
        case 21:
        case 22:
        case 30:
            particle = scene.getSpriteByDef(80, -1);
            if (particle != null) {
                scene.addSprite(particle);
                if (mirrored)
                    particle.posX = target.posX - 30720;
                else
                    particle.posX = target.posX + 30720;
                particle.posY = target.posY - (10 << 12);
                particle.setAction(7);
                ((ChaseActor) particle).setAttacker(target);
            }
            break;

        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 40:
        case 41:
        case 44:
        case 45:
        case 47:
        case 49:
            particle = scene.getSpriteByDef(80, -1);
            if (particle != null) {
                scene.addSprite(particle);
                if (mirrored)
                    particle.posX = target.posX;
                else
                    particle.posX = target.posX;
                particle.posY = target.posY - (11 << 12);
                particle.setAction(7);
                ((ChaseActor) particle).setAttacker(target);
            }
            break;
        default:
            break;
        }
    }

    /**
     * For actions 0, 11 and 13, shortens velX so that the fighter's leading box edge stops at
     * resistance, and never lets it reverse. Example, not mirrored: right edge at 110 px, velX 8
     * px, limit at 115 px gives velX 5 px. An edge already at 120 px would give -5, which is
     * raised to 0.
     */
    private void clampPosition(int actionNo, int resistance) {
        switch (actionNo) {
        case 0:
        case 11:
        case 13:
            if (mirrored) {
                if (posX + (boxLeft << 10) + velX < resistance) {
                    velX = resistance - posX - (boxLeft << 10);
                    if (velX > 0) {
                        velX = 0;
                    }
                }
            } else {
                if (posX + (boxRight << 10) + velX > resistance) {
                    velX = resistance - posX - (boxRight << 10);
                    if (velX < 0) {
                        velX = 0;
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * setMotion first sets this tick's velX. Unless a hit already landed (actions 9 and 11 ignore
     * that), every valid target in the draw list is struck, because the loop itself does not check
     * hitApplied. After the per-action reaction, the fighter's velX is zeroed against blocking or
     * immovable targets and clamped against the target's box.
     */
    private void applyAction(int action) {
        scene.comboEnabled = false;
        setMotion(action);
        BattleUnit target;
        if ((!hitApplied || isTimedAction(action))) {
            int[] off = { 0 };
            Actor[] allies = scene.getDrawList(off);
            for (int a = 0; a < off[0]; a++) {
                target = findTarget(allies, a);
                if (target != null) {
                    switch (action) {
                    case 1:
                        target.render(0, 0, 0, actionId);
                        target.startAttack(velX);
                        scene.comboEnabled = true;
                        break;
                    case 3:
                        // When tryAttack(3) succeeds the target is launched upward by onSignal
                        // with a vertical speed of -26624; otherwise it takes a normal hit and is
                        // pushed with the fighter's velX.
                        if (target.tryAttack(3)) {
                            target.onSignal(!mirrored, 0, -26624);
                        } else {
                            target.render(0, 0, 0, actionId);
                            target.startAttack(velX);
                        }
                        scene.comboEnabled = true;
                        break;
                    case 4:
                        target.render(0, 0, 0, actionId);
                        target.startAttack(velX);
                        scene.comboEnabled = true;
                        break;
                    case 7:
                        target.onSignal(!mirrored, 12288, -26624);
                        scene.comboEnabled = true;
                        break;

                    case 8:
                        target.render(0, 0, 0, actionId);
                        scene.comboEnabled = true;
                        break;
                    case 10:
                        target.render(1, 0, 0, actionId);
                        target.startAttack(velX);
                        scene.comboEnabled = true;
                        break;
                    case 11:
                        // Action 11 damages only on even ticks; odd ticks just stop the target,
                        // and a target that can turn is pushed on every tick.
                        if (animTick % 2 == 0) {
                            target.render(0, 0, 0, actionId);
                            scene.comboEnabled = true;
                        } else {
                            target.velX = 0;
                        }
                        if (target.canTurn()) {
                            target.startAttack(velX);
                        }
                        break;
                    case 13:
                        target.render(0, 0, 0, actionId);
                        target.startAttack(velX);
                        scene.comboEnabled = true;
                        break;
                    default:
                        target.render(0, 0, 0, actionId);
                        target.startAttack(velX);
                        scene.comboEnabled = true;
                        break;
                    }
                    // A blocking target stops the fighter and cancels the scene's hit pause.
                    if (target.isBlocking()) {
                        velX = 0;
                        scene.cancelHitPause();
                    }
                    if (!target.canMove()) {
                        velX = 0;
                    }
                    if (!mirrored) {
                        // The limit is the target's near box edge plus its own velX, so the clamp
                        // uses where the target will be after this tick.
                        clampPosition(action, target.posX
                                + (target.boxLeft << 10)
                                + target.velX);
                    } else {
                        clampPosition(action, target.posX
                                + (target.boxRight << 10)
                                + target.velX);
                    }
                    hitApplied = true;
                    // An active target gets the hit effect 30 px above it; an inactive one only
                    // cancels the hit pause.
                    if (target.isActive()) {
                        Actor bomb = scene.getSpriteByDef(80, -1);
                        if (bomb != null) {
                            scene.addSprite(bomb);
                            bomb.posX = target.posX;
                            bomb.posY = target.posY - 30720;
                            bomb.setAction(3);
                            adjustOffset(bomb, target.type, target.mirrored);
                        }
                    } else {
                        scene.cancelHitPause();
                    }
                }
            }
        }
        applyEdgeDash(action);
    }


    /**
     * Action 0 lunges 12 px per tick on the last tick of frame 0's cell, but only while gameLogic
     * reports active skill 0.
     */
    private void applyEdgeDash(int action) {
        if (action == 0) {
            if (frameIndex == 0 && animTick == sprite.getCellPartCount(0) - 1
                    && screen.gameLogic.activeSkillId() == 0) {
                if (mirrored) {
                    velX = -0x3000;
                } else {
                    velX = 0x3000;
                }
            }
        }
    }

    /**
     * Actions 9 and 11 keep hitting on every tick regardless of hitApplied.
     */
    private boolean isTimedAction(int action) {
        switch (action) {
        case 9:
        case 11:
            return true;
        }
        return false;
    }

    /**
     * Sets velX for the current tick of each action. On a critical hit velX is zeroed unless the
     * action is 8, and only action 3 goes on to its scripted motion. Action 0 lunges 12 px on tick
     * 2 of frame 0, action 3 steps 6 px on tick 1 and rises with -0x6800 on tick 3, action 13
     * steps 4 px on tick 1, and action 11 moves 8 px on every tick.
     */
    private void setMotion(int action) {
        if (criticalHit) {
            if (action != 8)
                velX = 0;
            if (action != 3)
                return;
        }
        switch (action) {
        case 0:
            if (frameIndex == 0) {
                if (animTick == 2) {
                    if (mirrored)
                        velX = -0x3000;
                    else
                        velX = 0x3000;
                } else {
                    velX = 0;
                }
            } else {
                velX = 0;
            }
            break;
        case 1:
            if (animTick == 1) {
                if (mirrored) {
                    velX = 0;
                } else {
                    velX = 0;
                }
            } else {
                velX = 0;
            }
            break;
        case 3:
            if (animTick == 1) {
                if (mirrored)
                    velX = -0x1800;
                else
                    velX = 0x1800;
            } else {
                velX = 0;
            }
            if (animTick == 3)
                velY = -0x6800;
            break;
        case 8:
            if (animTick >= 2)
                velX = 0;
            break;
        case 13:
            if (animTick == 1) {
                if (mirrored) {
                    velX = -0x1000;
                } else {
                    velX = 0x1000;
                }
            } else {
                velX = 0;
            }
            break;
        case 11:
            if (mirrored) {
                velX = -0x2000;
            } else {
                velX = 0x2000;
            }
            break;
        default:
            break;
        }
    }

    // shift the effect sideways for some target kinds, depending on direction
    private void adjustOffset(Actor target, int type, boolean right) {
        switch (type) {
        case 33:
        case 40:
        case 41:
            if (right) {
                target.posX += 0x2000;
            } else {
                target.posX -= 0x2000;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns the entry only if it is not this fighter, is not null, has a target type, overlaps
     * the hit box in mode 1, is active and cannot combo; otherwise it returns null. index must be
     * below the count getDrawList reported.
     */
    public final BattleUnit findTarget(Actor[] enteries, int index) {
        if (enteries[index] != this && enteries[index] != null
                && isTargetType(enteries[index]) && checkHitBox(enteries[index], 1)) {
            if (((BattleUnit) enteries[index]).isActive()
                    && !((BattleUnit) enteries[index]).canCombo()) {
                return (BattleUnit) enteries[index];
            }
        }
        return null;
    }

    /**
     * State 5 follow-up. It records queued and direction keys while active, and when the frame's
     * animation ends it advances, chains, turns, starts the next skill or returns to idle.
     */
    private final void handleInputQueue() {
        GameCanvas gc = screen.getCanvas();
        int key = 0;
        if (isActive()) {
            key = gc.getKeyCode();
            // Key 8192 or 16 queues a restart of the combo and reloads the expiry timer. The timer
            // is decremented in this same call, so with defaultTimer 3 the queued key is dropped
            // on the third later call unless it is pressed again.
            if (key == 8192
                    || key == 16) {
                queuedInput = key;
                timer = defaultTimer;
                lastInput = 0;
            }
        }

        if (--timer < 0 && queuedInput != -1) {
            queuedInput = 0;
        }
        if (isPauseOver() && queuedInput != -1) {
            queuedInput = 0;
        }
        // Direction, jump and special keys are remembered so that the finished skill ends early,
        // facing that way.
        if (key == 4 || key == 1 || key == 2 || key == 256 || key == 1024
                || key == 32768) {
            lastInput = key;
        }
        if (isAnimationDone()) {
            // Priority at the end of a frame: a completed combo matching a comboTable row advances
            // to the next cell and may hit again. Otherwise actions 8 and 6 step through their
            // remaining cells, and only after that does the skill end.
            if (canChainCombo(actionId)
                    && (frameCode & 0x0000FFFF) + 1 < sprite.getCellCount()) {
                setFrame((frameCode & 0x0000FFFF) + 1 | frameGroup);
                hitApplied = false;
            } else {
                if ((frameCode & 0x0000FFFF) + 1 < sprite
                        .getCellCount()
                        && (actionId == 8 || actionId == 6)) {
                    setFrame((frameCode & 0x0000FFFF) + 1 | frameGroup);
                } else {
                    prepareSkill();
                    if (lastInput != 0) {
                        switch (lastInput) {
                        case 1:
                        case 256:
                            // Keys 1 and 256 set mirrored, keys 2 and 1024 clear it, matching the
                            // negative and positive jump directions of 256 and 1024.
                            mirrored = true;
                            break;
                        case 2:
                        case 1024:
                            mirrored = false;
                            break;
                        default:
                            break;
                        }
                        resetToIdle();
                    } else if (queuedInput == 0 || queuedInput == 8192) {
                        int next = nextInput();
                        if (next == -1) {
                            if (queuedInput != 0) {
                                if (queuedInput == 16) {
                                    loadSequence(queuedInput);
                                    tryAdvanceCombo(queuedInput);
                                    screen.setCursorMode(16);
                                    gc.clearKey();
                                    gc.resetInput();
                                } else {
                                    loadSequence(queuedInput);
                                    if (tryAdvanceCombo(queuedInput)) {
                                        setPendingSkill(queuedInput);
                                    } else {
                                        setPendingSkill(0);
                                    }
                                    screen.setCursorMode(queuedInput);
                                    gc.clearKey();
                                    gc.resetInput();
                                }
                                queuedInput = 0;
                            } else {
                                resetToIdle();
                            }
                        } else {
                            queuedInput = 0;
                            startSkill(next);
                        }
                    } else {
                        // Any other queued key, such as 16, restarts the combo from that key's
                        // slot.
                        loadSequence(queuedInput);
                        if (tryAdvanceCombo(queuedInput)) {
                            setPendingSkill(queuedInput);
                        } else {
                            setPendingSkill(0);
                        }
                        screen.setCursorMode(queuedInput);
                        gc.clearKey();
                        gc.resetInput();
                        queuedInput = 0;
                    }
                }

            }
        }
    }

    /**
     * Leaves any skill: restores the default sprite, returns to state 0, clears the skill and
     * sequence markers, resets the scene countdown and marks the canvas clean.
     */
    private void resetToIdle() {
        sprite = defaultAction;
        setState(0);
        actionId = -1;
        pendingSkill = 0;
        sequenceIndex = -1;
        gravity = jumpSpeed;
        scene.resetCountdown();
        screen.getCanvas().markClean();
    }

    /**
     * State 8 follow-up. Key 16 latches the next combo step and 8192 queues a slot-1 sequence. At
     * the end of the frame it steps through all remaining cells, then starts the queued sequence,
     * the next latched skill, or idle.
     */
    private final void handleAfterAction() {
        GameCanvas gc = screen.getCanvas();
        if (isActive()) {
            int key = gc.pollKey();
            if (key == 16) {
                if (!comboLatched) {
                    comboLatched = true;
                }
            } else if (key == 8192) {
                queuedInput = key;
            }
        }

        if (isPauseOver()) {
            queuedInput = 0;
        }

        if (isAnimationDone()) {
            if ((frameCode & 0x0000FFFF) + 1 < sprite.getCellCount()) {
                setFrame((frameCode & 0x0000FFFF) + 1 | frameGroup);
            } else {
                prepareSkill();

                if (queuedInput != 0) {
                    loadSequence(queuedInput);
                    if (tryAdvanceCombo(queuedInput)) {
                        setPendingSkill(queuedInput);
                    } else {
                        setPendingSkill(0);
                    }
                    screen.setCursorMode(queuedInput);
                    gc.clearKey();
                    gc.resetInput();
                    queuedInput = 0;
                } else {
                    int next = nextInput();
                    if (next != -1 && comboLatched) {
                        startSkill(next);
                        gc.resetInput();
                        comboLatched = false;
                    } else {
                        resetToIdle();
                        comboLatched = false;
                    }
                }
            }
        }
    }

    /**
     * Advances sequenceIndex past negative entries and returns the raw entry. It returns -1 at the
     * end of the list, or when levelData.getProgress reports that entry as non-zero. Example: with
     * {1, 0, 2, 3} and index -1 it returns 1 if getProgress(1) is 0.
     */
    private final int nextInput() {
        if (StateGuard.shouldAbort())
            return 0;
        if (++sequenceIndex >= comboSequence.length)
            return -1;
        while (sequenceIndex < comboSequence.length) {
            int is = comboSequence[sequenceIndex];
            if (is < 0) {
                sequenceIndex++;
                continue;
            }
            if (screen.levelData.getProgress(is) != 0) {
                return -1;
            }
            return is;
        }
        return -1;
    }

    /**
     * Skill id of the entry before index i, or -1 at index 0; canChainCombo uses it to walk
     * backward.
     */
    private final int previousInput(int i) {
        if (i > 0) {
            return getSkillId(comboSequence[i - 1]);
        }
        return -1;
    }

    /**
     * Skill id of the entry after i, or -1 past the end, which is how callers detect the last
     * skill of a sequence.
     */
    public final int peekNextSkill(int i) {
        i++;
        if (i >= comboSequence.length)
            return -1;
        return getSkillId(comboSequence[i]);
    }

    private final int peekSkill(int currentSequenceIndex) {
        if (currentSequenceIndex >= 0
                && currentSequenceIndex < comboSequence.length)
            return getSkillId(comboSequence[currentSequenceIndex]);
        return -1;
    }

    public int currentInput() {
        if (sequenceIndex >= 0 && sequenceIndex < comboSequence.length)
            return comboSequence[sequenceIndex];
        return -1;
    }

    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Key 16 loads slot 0 and key 8192 loads slot 1; any other key leaves comboSequence null. The
     * index is reset so that nextInput starts at entry 0.
     */
    public final void loadSequence(int key) {
        comboSequence = null;
        switch (key) {
        case 16:
            comboSequence = screen.getSlots(0);
            break;
        case 8192:
            comboSequence = screen.getSlots(1);
            break;
        default:
            break;
        }
        sequenceIndex = -1;
    }

    /**
     * State 2. Frames 2, 3 and 4 play in turn. Then, while active, horizontal keys steer: moving
     * toward the facing side (key 1 when mirrored, key 2 otherwise) sets 8 px per tick. Moving
     * against it sets only 4 px per tick, and only once velY exceeds jumpSpeed.
     */
    private final void handleMovement() {
        switch (frameIndex) {
        case 2:
            if (isAnimationDone()) {
                setFrame(3 | frameGroup);
            }
            break;
        case 3:
            if (isAnimationDone()) {
                setFrame(4 | frameGroup);
            }
            break;
        default:
            break;
        }

        if (!isActive()) {
            return;
        }
        int key = screen.getCanvas().getKeyCode();
        if (key == 1) {
            if (!mirrored) {
                if (velY > jumpSpeed) {
                    velX = -0x1000;
                    jumpPending = true;
                }
            } else {
                velX = -8192;
                jumpPending = true;
            }
        } else if (key == 2) {
            if (mirrored) {
                if (velY > jumpSpeed) {
                    velX = 0x1000;
                    jumpPending = true;
                }
            } else {
                velX = 8192;
                jumpPending = true;
            }
        } else if (key == 4) {
            if (facingLeft && mainMode == 5) {
                mainMode = 4;
                altMode = 4;
                subMode = 4;
                pathStep = 4;
                if (ResourceReader.randomBelow(10) % 2 == 1) {
                    setAction(17);
                } else {
                    setAction(16);
                }
                state = 9;
                velX = 0;
                facingLeft = true;
                velY = 0;
                gravity = 0;
            }
        } else if (key == 8) {
            if (!facingLeft && mainMode == 5) {
                mainMode = 4;
                altMode = 4;
                subMode = 4;
                pathStep = 4;

                state = 9;
                velX = 0;
                if (ResourceReader.randomBelow(10) % 2 == 1) {
                    setAction(17);
                } else {
                    setAction(16);
                }
                facingLeft = false;
                velY = 0;
                gravity = 0;
            }
        }

        // The extra jump is offered only while the static paused flag is set and the fighter did
        // not just switch to state 9.
        if (paused && state != 9)
            handleJumpAttack();
    }

    /**
     * One extra jump per airtime, allowed only while airJumps is 0 and velY is 0 or more, so at
     * the apex or while falling. It uses -19456, weaker than the ground jump's -23552.
     */
    private void handleJumpAttack() {
        if (StateGuard.shouldSkip())
            return;
        GameCanvas gc = screen.getCanvas();
        int key = gc.getKeyCode();
        if (key == 4) {
            if (airJumps == 0 && velY >= 0) {
                airJumps = 1;
                if (!jumpPending) {
                    // A straight extra jump halves the current velX unless the fighter was steered
                    // this airtime, in which case launchJump's zero speed is overwritten with the
                    // saved velX.
                    launchJump(velX >> 1, -19456);
                } else {
                    int keep = velX;
                    launchJump(0, -19456);
                    velX = keep;
                }
            }
        } else if (key == 256) {
            if (airJumps == 0 && velY >= 0) {
                launchJump(-8192, -19456);
                gc.clearKey();
                airJumps = 1;
            }
        } else if (key == 1024) {
            if (airJumps == 0 && velY >= 0) {
                airJumps = 1;
                launchJump(8192, -19456);
                gc.clearKey();
            }
        } else if (jumpPending) {
        }
    }

    /**
     * State 0 handler. It clears any queued key, then maps one key per tick to a climb grab or
     * jump, a dash, item use, slot change, combo start, special or diagonal jump.
     */
    private final void handleIdleInput() {
        queuedInput = 0;
        if (!isActive()) {
            return;
        }
        GameCanvas gc = screen.getCanvas();
        int key = gc.getKeyCode();
        switch (key) {
        case 4:
            if (facingLeft && mainMode == 5) {
                mainMode = 4;
                altMode = 4;
                subMode = 4;
                pathStep = 4;
                if (ResourceReader.randomBelow(10) % 2 == 1) {
                    setAction(17);
                } else {
                    setAction(16);
                }

                state = 9;
                velX = 0;
                facingLeft = true;
                velY = 0;
                gravity = 0;
                break;
            }

            // Without the climb condition, key 4 is a straight jump.
            launchJump(0, -23552);
            airJumps = 0;
            gc.clearKey();
            break;

        case 8:
            if (!facingLeft && mainMode == 5) {
                mainMode = 4;
                altMode = 4;
                subMode = 4;
                pathStep = 4;

                state = 9;
                velX = 0;
                if (ResourceReader.randomBelow(10) % 2 == 1) {
                    setAction(17);
                } else {
                    setAction(16);
                }
                facingLeft = false;
                velY = 0;
                gravity = 0;

                break;
            }
            // When screen.cheatMode is 1, key 8 refills hp and energy and adds 1000 experience.
            if (screen.cheatMode == 1) {
                hp = maxHp;
                energy = maxEnergy;
                experience += 1000;
            }
            break;

        case 1:
            dash(false);
            break;
        case 2:
            dash(true);
            break;

        // Keys 32 and 64 use the health and energy items; clearing the key afterward keeps a held
        // key from consuming more than once.
        case 0x20: // 32
            restoreHealth();
            gc.clearKey();
            gc.resetInput();
            break;
        case 0x40: // 64
            restoreEnergy();
            gc.clearKey();
            gc.resetInput();
            break;

        case 0x80: // 128
            screen.gameLogic.selectNextSlot();
            gc.clearKey();
            gc.resetInput();
            break;

        // Key 16 starts the slot-0 sequence in state 8 and key 0x2000 starts the slot-1 sequence
        // in state 5. Only the latter records pendingSkill.
        case 0x10:
            loadSequence(key);
            screen.setCursorMode(16);
            tryAdvanceCombo(16);
            gc.clearKey();
            gc.resetInput();
            break;
        case 0x8000:
            if (specialReady)
                fireSpecial(mirrored);

            break;
        case 0x0100:
            launchJump(-8192, -23552);
            airJumps = 0;
            gc.clearKey();
            break;
        case 0x0400:
            launchJump(8192, -23552);
            airJumps = 0;
            gc.clearKey();
            break;
        case 0x2000:
            loadSequence(key);
            screen.setCursorMode(key);
            if (tryAdvanceCombo(key)) {
                setPendingSkill(key);
            } else {
                setPendingSkill(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets state without setState, so the frame, velocities and actionId keep their values.
     */
    public void resetState() {
        state = 0;
    }

    /**
     * Fetches the next entry. At the end of the sequence the fighter returns to the default sprite
     * and idle, and the method returns false. Otherwise it enters state 5 for key 8192, or state 8
     * with the latch cleared, then starts the skill. setState must come first because it resets
     * actionId.
     */
    private final boolean tryAdvanceCombo(int key) {
        int next = nextInput();
        if (next == -1) {
            sprite = defaultAction;
            setState(0);
            sequenceIndex = -1;
            return false;
        } else {
            if (key == 8192) {
                setState(5);
                startSkill(next);

            } else {
                setState(8);
                startSkill(next);
                comboLatched = false;
            }
            return true;
        }
    }

    /**
     * hasEnergyFor both checks and deducts the cost; on failure the fighter goes idle. On success
     * the sprite becomes the action template at frame 0 and the per-skill hit markers are cleared.
     * Actions 2, 3, 6, 7 and 9 also set a pause, a charge count, an effect or a wave.
     */
    private void startSkill(int skillId) {
        gravity = jumpSpeed;
        velX = 0;

        actionId = getSkillId(skillId);
        if (!hasEnergyFor(skillId)) {
            resetToIdle();
            comboLatched = false;
            return;
        } else {
            if (screen.gameLogic.activeSkillId() == 9) {
                if (getSequenceIndex() == 2) {
                }
            } else {
                scene.resetCountdown();
            }
        }
        sprite = actionTemplates[actionId];
        setFrame(0 | frameGroup);
        if (GameScene.sceneState == 0)
            screen.levelData.resetProgress(skillId);
        hitApplied = false;
        targetLocked = false;
        lastInput = 0;
        attackStep = 0;
        repeatCount = 0;
        resetTarget();
        switch (actionId) {
        case 3:
            setPauseFrames(100);
            break;
        case 7:
            Actor up = scene.getSpriteByDef(80, -1);
            if (up != null) {
                if (mirrored) {
                    // posX - (-6 << 12) puts the effect 24 px on the other side when mirrored; in
                    // both cases it sits 32 px above the fighter, and gravity is suspended for the
                    // skill.
                    up.posX = posX - (-6 << 12);
                } else {
                    up.posX = posX - (6 << 12);
                }
                up.posY = posY - (8 << 12);
                gravity = 0;
                velY = 0;
                scene.addSprite(up);
            }
            break;
        case 6:
            chargeLeft = 4;
            break;
        case 2:
            Actor down = scene.getSpriteByDef(80, -1);
            if (down != null) {
                if (mirrored) {
                    down.posX = posX - (-7 << 12);
                } else {
                    down.posX = posX - (7 << 12);
                }
                down.posY = posY - (13 << 12);
                gravity = 0;
                velY = 0;
                scene.addSprite(down);
            }
            break;
        case 9:
            spawnWave();
            break;
        default:
            break;
        }
    }

    private final void setPendingSkill(int key) {
        if (StateGuard.shouldSkip())
            return;
        pendingSkill = key;
    }

    /**
     * Chooses the run animation by the sign of speedX, or frame 2 for a straight jump, then sets
     * both speeds and enters state 2. A dust effect is placed at the feet when jumping from ground
     * or while pushed.
     */
    private final void launchJump(int speedX, int speedY) {
        if (speedX > 0)
            setAction(2);
        else if (speedX < 0)
            setAction(0x80000002);
        else
            setFrame(2 | frameGroup);
        velX = speedX;
        velY = speedY;
        setState(2);
        if (onGround || pushed) {
            Actor up = scene.getSpriteByDef(80, -1);
            if (up != null) {
                up.posX = posX;
                up.posY = posY;
                up.setAction(2);
            }
        }
    }

    /**
     * Costs 20 energy and needs gameLogic's flashTimer at or below 0. It plays frame 18 in state
     * 10, where isLocked ignores hits until tick 8 has passed.
     */
    private void fireSpecial(boolean enemy) {
        if (energy >= 20 && screen.gameLogic.flashTimer <= 0) {
            energy -= 20;
            setFrame(18 | frameGroup);
            setState(10);
            screen.gameLogic.startFlash();
            if (onGround || pushed) {
                Actor up = scene.getSpriteByDef(80, -1);
                if (up != null) {
                    up.posX = posX;
                    up.posY = posY;
                    up.setAction(2);
                }
            }
            return;
        }
    }

    /**
     * Key 1 dashes at -8192 and key 2 at +8192 in state 1, which lasts while handleDirectionInput
     * sees the held key. A trail effect spawns only when mirrored equals right.
     */
    private final void dash(boolean right) {
        if (!(mirrored ^ right)) {
            ChaseActor chaser = (ChaseActor) scene.getSpriteByDef(80, -1);
            if (chaser != null) {
                if (!mirrored) {
                    chaser.posX = posX + (10 << 10);
                    chaser.setAction(-2147483644);
                } else {
                    chaser.posX = posX - (10 << 10);
                    chaser.setAction(4);
                }
                chaser.posY = posY;
                chaser.setTarget(this);
            }
        }
        if (right) {
            velX = 8192;
            setAction(1);
        } else {
            velX = -8192;
            setAction(0x80000001);
        }
        setState(1);
    }

    public final boolean isAttacking() {
        return state == 5 || state == 8;
    }

    /**
     * State 10. On ticks 1 to 8 the fighter moves 12 px per tick, opposite to the direction action
     * 0's lunge uses for the same mirrored value, then stops. It returns to idle when the
     * animation ends.
     */
    private void handleRunState() {
        if (StateGuard.shouldAbort())
            return;
        if (animTick >= 1 && animTick <= 8) {
            if (mirrored)
                velX = 0x3000;
            else
                velX = -0x3000;
        } else
            velX = 0;
        if (isAnimationDone()) {
            setState(0);
        }
    }

    /**
     * State 1 ends as soon as the key held is not the facing one: key 1 when mirrored, key 2
     * otherwise.
     */
    private final void handleDirectionInput() {
        if (!isActive()) {
            return;
        }
        int key = screen.getCanvas().getKeyCode();
        if (mirrored) {
            if (key != 1)
                setState(0);
        } else {
            if (key != 2)
                setState(0);
        }
    }

    /**
     * Records the previous state, clears actionId and talk, then applies the entry effects of the
     * new state. Idle resets the frame and velocities, hurt and guard show frame 6 with a 4-tick
     * blink, and state 10 stops movement.
     */
    public final void setState(int newState) {
        prevState = state;
        state = newState;
        actionId = -1;
        resetTalk();

        switch (prevState) {
        default:
            switch (newState) {
            case 0:
                setFrame(0 | frameGroup);
                velX = 0;
                velY = 0;
                break;
            case 2:
                jumpPending = false;
                break;
            case 3:
                setFrame(6 | frameGroup);
                blinkTimer = 4;
                break;
            case 6:
                setFrame(6 | frameGroup);
                break;
            case 10:
                velX = 0;
                velY = 0;
                break;
            case 11:
                setFrame(6 | frameGroup);
                blinkTimer = 4;
                break;
            default:
                break;
            }
        }
    }

    public boolean isActive() {
        if (GameScene.sceneState != 0)
            return false;
        return inputEnabled;
    }

    /**
     * Used while moving up only; deltaY above 0 returns 0. It snaps the box's left, right and top
     * edges to tile cells, for example cell 16 and left edge 37 px gives 32. It then scans each
     * column upward, first treating climb tiles as solid (returns 2) and then normal solids
     * (returns 1). With no hit it resets gravity and returns 0.
     */
    protected int findSafeY() {
        if (deltaY > 0)
            return 0;
        final int n = tileMap.cellWidth;
        final int w = tileMap.cellHeight;
        int nStartX = ((posX + deltaX) >> 10)
                + boxLeft;
        nStartX = n
                * (nStartX / n);
        int nNextX = ((posX + deltaX) >> 10)
                + boxRight;
        nNextX = n * (nNextX / n);
        int nStartY = (posY >> 10) + boxTop;
        nStartY = w * (nStartY / w);
        int nNextY = ((posY + deltaY) >> 10)
                + boxTop;
        nNextY = w * (nNextY / w);
        int[] dy = { 0 };
        setSolidTiles(Actor.climbTiles);
        for (int i = nStartX; i <= nNextX; i += n) {
            if (scanLine(i, nStartY, i, nNextY, 0, -w, dy))
                return 2;
        }
        setSolidTiles((byte[]) null);
        for (int i = nStartX; i <= nNextX; i += n) {
            if (scanLine(i, nStartY, i, nNextY, 0, -w, dy))
                return 1;
        }
        gravity = jumpSpeed;
        return 0;
    }

    /**
     * Starts a fall with frame 2 in state 2, unless the fighter is pushed or already airborne, in
     * a skill, or knocked down.
     */
    public void triggerFall() {
        if (StateGuard.shouldAbort())
            return;
        if (pushed)
            return;
        switch (state) {

        case 2:
        case 5:
        case 7:
        case 8:
            break;
        default:
            setFrame(2 | frameGroup);
            setState(2);
            break;
        }
    }

    public void resetToWalk() {
        setFrame(2 | frameGroup);
        setState(2);
    }

    /**
     * Landing. From a jump it clears held jump keys so that the landing does not relaunch, stops,
     * goes idle and spawns dust. From a knockdown it moves frame 14 to 15, and unless noRecovery
     * is set it spawns dust and starts 20 ticks of cooldown and blinking.
     */
    public void onLand() {
        onGround = true;
        gravity = jumpSpeed;
        airJumps = 0;
        switch (state) {
        case 2:
            int key = screen.getCanvas().getKeyCode();
            if (key == 4 || key == 256 || key == 1024) {
                screen.getCanvas().clearKey();
            }
            velX = 0;
            velY = 0;
            onGround = true;
            setState(0);
            ChaseActor dust = (ChaseActor) scene.getSpriteByDef(80, -1);
            if (dust != null) {
                dust.posX = this.posX + this.deltaX;
                dust.posY = this.posY + this.deltaY;
                dust.setAction(1);
                dust.setTarget(this);
            }
            break;
        case 7:
            velX = 0;
            if (frameIndex == 14) {
                setFrame(0xf | frameGroup);
            }
            if (!noRecovery) {
                ChaseActor chaser = (ChaseActor) scene.getSpriteByDef(80, -1);
                if (chaser != null) {
                    chaser.posX = this.posX;
                    chaser.posY = this.posY;
                    chaser.setAction(1);
                    chaser.setTarget(this);
                }
                cooldown = 20;
                blinkTimer = 20;
            }
            break;
        default:
            break;
        }
    }

    // drains the taken damage from hp over several frames
    private void tickTimer() {
        // Damage is spread over frames. Each step from 1 up to frameLimit takes
        // damage/frameLimit, and step 5 also takes the division remainder. Example: damage 23 with
        // frameLimit 8 takes 2 per step, plus 7 on step 5.
        if (++drainStep <= frameLimit) {
            hp -= damage / frameLimit;
            if (drainStep == 5) {
                hp -= (damage - (damage / frameLimit) * frameLimit);
            }
        }
    }

    /**
     * Computes damage as resistance minus the power score, at least 1, starts the floating number
     * and drains the first step at once. It returns whether the full damage would be lethal.
     * Example: resistance 30, score 12 gives damage 18; with hp 15 it returns true.
     */
    private boolean checkCooldown(int resistance) {
        if (StateGuard.shouldSkip())
            return false;
        scene.resetCountdown();
        if (GameScene.sceneState != 0)
            return false;
        damage = resistance - screen.gameLogic.getPowerScore();
        damage = damage <= 0 ? 1 : damage;

        if (hp - damage <= 0) {
            drainStep = 0;
            beginEffect();
            tickTimer();

            return true;
        } else {
            drainStep = 0;
            beginEffect();
            tickTimer();

            return false;
        }
    }

    /**
     * Shared by checkCooldown, tickTimer and paintDamage; drainStep counts the ticks drained so
     * far.
     */
    private int damage;
    private int drainStep;

    /**
     * Both branches subtract half of side from posX, with integer division truncating toward zero,
     * so side 5 gives 2.
     */
    public final int getDrawX(int side) {
        switch (state) {
        default:
            if (mirrored)
                return posX - side * 1 / 2;
            else
                return posX - side * 1 / 2;
        }
    }

    public final int getDrawY(int side) {
        switch (state) {
        default:
            return posY - side * 1 / 2;
        }
    }

    /**
     * Snapshots the position so that the damage number rises from where the hit landed even if the
     * fighter moves.
     */
    private void beginEffect() {
        effectActive = true;
        effectStep = 0;
        effectX = posX;
        effectY = posY;
    }

    private boolean effectActive;
    private int effectStep;
    private int effectX;
    private int effectY;

    // floating damage number above the fighter
    protected void paintDamage(Graphics g, int left, int top) {
        if (!effectActive) {
            return;
        }
        int width = GraphicsUtil.measureNumber(Sprite.getSprite(79), damage, 54, 1);
        Sprite.getSprite(79)
                .paint(g, (effectX >> 10) - left + width / 2 - width - 2 - Sprite.getSprite(79).getFrameIndices(64),
                (effectY >> 10) - top + boxTop - 10, 64);
        GraphicsUtil.drawNumber(g, Sprite.getSprite(79), (effectX >> 10) - left + width / 2,
                (effectY >> 10) - top + boxTop - 10, damage, false, 54);
        switch (effectStep) {
        case 0:
            setTimer(5);
            effectStep++;
            // falls through
        case 1:
            effectY -= 5120;
            if (isTimerDone()) {
                effectActive = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Works only on ground. A running skill is fully reset to idle; otherwise setState(0) is used.
     * Input is cleared through the scene camera. Returns whether anything was cancelled.
     */
    protected boolean cancelAction() {
        if (!onGround)
            return false;
        if (actionId != -1) {
            resetToIdle();
            velX = 0;
            velY = 0;
            comboLatched = false;
        } else {
            setState(0);
        }
        scene.getCamera().clearKey();
        scene.getCamera().resetInput();
        return true;
    }

    public final void handleHit(int damage, boolean weak, BattleUnit attacker) {
        if (isLocked()) {
            return;
        }
        // && binds tighter than ||. The hit is passed on when onGround, pushed or frameIndex
        // 1 holds, or when frameIndex is 0 with no skill active.
        if (onGround || pushed || frameIndex == 1
                || frameIndex == 0
                && actionId == -1) {
            // After passing the hit on, the attacker's busy flag and hit counters are zeroed.
            handleAttackInput(damage, weak);
            attacker.busy = 0;
            attacker.hitCounter = 0;
            attacker.hitStreak = 0;
        }
    }

    /**
     * Applies damage through checkCooldown, then, unless the cooldown is running, enters knockdown
     * state 7 with the default sprite. The fighter is thrown up at 15 px per tick and sideways at
     * 8 px: positive and the high-bit action when attacking is true, negative otherwise. Hurt and
     * knockdown states ignore the call.
     */
    public final void handleBlock(boolean attacking, int resistance) {
        if (isLocked()) {
            return;
        }
        if (state == 3 || state == 7) {
            return;
        }
        checkCooldown(resistance);
        if (cooldown > 0)
            return;
        screen.getCanvas().clearKey();
        sprite = defaultAction;
        sequenceIndex = -1;
        setState(7);
        velY = -15 * 1024;
        if (attacking) {
            setAction(0x8000000D);
            velX = 8192;
        } else {
            setAction(0xD);
            velX = -8192;
        }
    }

    /**
     * Pose 0 restores the default sprite and idle; poses 1 to 4 use templates 0 to 3 and pose 13
     * uses template 12. Each sets the action from direction, stops horizontally and marks the
     * canvas clean; other poses do nothing.
     */
    public void setPose(int pose, int direction) {
        switch (pose) {
        case 0:
            sprite = defaultAction;
            setAction(direction);
            state = 0;
            velX = 0;
            screen.getCanvas().markClean();
            break;
        case 1:
            sprite = actionTemplates[0];
            setAction(direction);
            velX = 0;
            screen.getCanvas().markClean();
            break;
        case 2:
            sprite = actionTemplates[1];
            setAction(direction);
            velX = 0;
            screen.getCanvas().markClean();
            break;
        case 3:
            sprite = actionTemplates[2];
            setAction(direction);
            velX = 0;
            screen.getCanvas().markClean();
            break;
        case 4:
            sprite = actionTemplates[3];
            setAction(direction);
            velX = 0;
            screen.getCanvas().markClean();
            break;
        case 13:
            sprite = actionTemplates[12];
            setAction(direction);
            velX = 0;
            screen.getCanvas().markClean();
            break;
        default:
            break;
        }
    }

    /**
     * During skills other than action 3, vertical movement is cancelled. While the canvas is dirty
     * the box is kept between cameraX and cameraX plus viewWidth, with deltaX included.
     */
    public void clampToBounds() {
        if (actionId != 3 && (state == 5 || state == 8))
            deltaY = 0;
        if (screen.getCanvas().isDirty()) {
            if ((posX + (boxLeft << 10) + deltaX) <= screen.getCanvas().cameraX) {
                posX = screen.getCanvas().cameraX - (boxLeft << 10) - deltaX;
            } else if ((posX + (boxRight << 10) + deltaX) >= screen.getCanvas().cameraX
                    + screen.getCanvas().viewWidth) {
                posX = screen.getCanvas().cameraX
                        + screen.getCanvas().viewWidth - (boxRight << 10) - deltaX;
            }
        }
    }

    /**
     * Rolls damage plus the item order of the current entry. If either call throws, the trace is
     * printed and power keeps its previous value. A roll from 0 to 4 marks a critical by setting
     * bit 16 and leaves the damage in the low 16 bits. On the last skill of a sequence the low
     * bits go to applyPendingStatus.
     */
    protected int computeSkillPower() {
        criticalHit = false;
        try {
            power = screen.rollDamage() + screen.levelData.getItemOrder(currentInput());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        int h = rollChance(actionId);
        if (h <= 4 && h >= 0) {
            power |= 0x00010000;
            criticalHit = true;
            hitCount = 0;
        }
        if (peekNextSkill(sequenceIndex) == -1)
            screen.gameLogic.applyPendingStatus(power & 0xFFFF);
        return power;
    }

    private int power;
    private int moveDistance;
    private boolean criticalHit;

    private void setActionType(int actionType) {
        this.actionType = actionType;
    }

    private int actionType;

    public int getActionType() {
        return actionType;
    }

    /**
     * A critical doubles the low 16 bits. The action type, which is the sequence position in state
     * 5, then scales the distance: 1 halves it, 3 keeps it, 5 multiplies by 1.5 and 7 doubles it.
     * Example: power 0x10019 is 25 critical, which becomes 50, and type 5 gives 75. A positive
     * gameLogic.amount replaces the result once.
     */
    protected int computeMoveSpeed() {
        int base = power;
        if ((base & 0x000F0000) == 0x00010000) {
            base = (base & 0xFFFF) << 1;
        }
        switch (actionType) {
        case 1:
            moveDistance = base >> 1;
            break;
        case 3:
            moveDistance = base;
            break;
        case 5:
            moveDistance = base + (base >> 1);
            break;
        case 7:
            moveDistance = base << 1;
            break;
        default:
            moveDistance = 0;
        }
        if (screen.gameLogic.amount > 0) {
            moveDistance = screen.gameLogic.amount;
            screen.gameLogic.amount = 0;
        }
        return moveDistance;
    }

    /**
     * The returned value is compared against 0 to 4 by computeSkillPower. Action 0 draws from a
     * range of 40, others from 100, and action 6 returns -1, so it is never critical.
     */
    public int rollChance(int actionId) {
        switch (actionId) {
        case 0:
            return ResourceReader.randomBelow(40);
        case 8:
        case 13:
        case 2:
            return ResourceReader.randomBelow(100);
        case 6:
            return -1;
        default:
            return ResourceReader.randomBelow(100);
        }
    }

    /**
     * For a critical with one of the listed action ids it returns false once and clears the flag,
     * so the next call returns true.
     */
    public boolean shouldDraw() {
        boolean hh;
        if (criticalHit) {
            hh = !(actionId != 5 && actionId != 3
                    && actionId != 4 && actionId != 12 && actionId != 9
                    && actionId != 1 && actionId != 11 && actionId != 10
                    && actionId != 13);
            if (hh == true) {
                if (criticalHit)
                    criticalHit = false;
                return false;
            }
        }
        return true;
    }

    private boolean pausing;
    private int pauseFrames;

    private void setPauseFrames(int value) {
        pausing = true;
        pauseFrames = value;
    }

    /**
     * In scene state 0 each call counts down and returns true once the count drops below zero, so
     * 100 frames give true on the 101st call. In other scene states it returns true only if the
     * count is exactly 0, without counting.
     */
    protected boolean isPauseOver() {
        if (!pausing)
            return false;
        if (GameScene.sceneState == 0) {
            if (--pauseFrames < 0) {
                return true;
            }
        } else if (pauseFrames == 0)
            return true;
        return false;
    }

    /**
     * Zeroes horizontal speed during skill states 5 and 8 only.
     */
    protected void clearMotion() {
        switch (state) {
        case 5:
        case 8:
            velX = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Same rule as clearMotion: only states 5 and 8 lose velX.
     */
    protected void clearMotionEnd() {
        switch (state) {
        case 5:
        case 8:
            velX = 0;
            break;
        default:
            break;
        }
    }

    /**
     * True only in scene state 0, on ground and in state 0.
     */
    public boolean isIdleReady() {
        if (GameScene.sceneState != 0)
            return false;
        if (!onGround) {
            return false;
        }
        if (state != 0) {
            return false;
        }
        return true;
    }

    private boolean pendingHit;
    private int attackStep;
    private int repeatCount;
    private boolean targetLocked;
    private int lockedTargetId;

    private static int frameLimit;

    /**
     * Holds the key (8192) whose sequence was started through setPendingSkill, or 0.
     */
    int pendingSkill = 0;

    private static boolean paused;

    public static boolean specialReady;

    public static int level;

    /**
     * Raw entries, mapped to skill ids through getSkillId; nextInput skips negative values.
     */
    public int[] comboSequence = { 1, 0, 2, 3 };

    private boolean comboLatched;

    /**
     * Ticks left before a queued key expires; each press reloads it from defaultTimer.
     */
    private int timer;

    private static int defaultTimer = 3;

    /**
     * 0 when nothing is queued, otherwise the key code 16 or 8192 that the next sequence restart
     * uses.
     */
    private int queuedInput;

    public static int stage;

    public static boolean maxLevelReached;

    /**
     * Static, so experience is shared by all instances and survives load; tryLevelUp spends it.
     */
    public static int experience = 0;

    public static final String[] skillNames = {
            "一斩封神",
            "烈火燎原",
            "欲擒故纵",
            "天崩地裂",
            "雷霆之怒",
            "撼天动地",
            "飞龙在天",
            "金龙吐珠",
            "风卷残云",
            "血溅轩辕" };

    public int hp, maxHp;

    public int energy = 100;

    public int maxEnergy = 100;

    private int sequenceIndex;

    private int lastInput;

    public int phase;

    /**
     * load only calls loadStats while this is false; loadStats sets it and state 4 clears it.
     */
    public static boolean initialized = false;

    /**
     * Each row is a sequence of skill ids. startComboSequence uses a row directly as
     * comboSequence, and canChainCombo checks a finished sequence against the rows.
     */
    public static int[][] comboTable = {
            { 0xC, 0x0 },
            { 0x0, 0xC, 0xA },
            { 0x5, 0xB, 0x8, 0x7 },
            { 0x0, 0x6, 0x2, 0x3 },
            { 0x6, 0xA, 0xB, 0x0, 0x2 },
            { 0x6, 0x5, 0xA, 0x9 },
            { 0x3, 0xC, 0xA, 0xB, 0xC },
            { 0x8, 0x0, 0xB, 0xC, 0x6 },
            { 0x6, 0xB, 0x0, 0xC, 0x2, 0x7 },
            { 0x2, 0xB, 0x0, 0x6, 0x3, 0xA, 0xC } };

    public static final int getLevel() {
        return level;
    }

    /**
     * Sets the static level and keeps the max-level flag in step: true exactly at 49.
     */
    public static final void setLevel(int level) {
        Fighter.level = level;
        if (Fighter.level == 49) {
            Fighter.maxLevelReached = true;
        } else {
            Fighter.maxLevelReached = false;
        }
    }

    /**
     * Action 13 cancels the hit pause. Otherwise, if no hit set comboEnabled, the scene timeout is
     * shortened by the part count of the current frame.
     */
    private void prepareSkill() {
        if (actionId == 13)
            scene.cancelHitPause();
        else if (!scene.comboEnabled)
            scene.reduceTimeout(sprite.getCellPartCount(frameIndex));
    }

    /**
     * Sets both maximums from gameLogic scores and fills hp and energy to them.
     */
    private void loadStats() {
        maxHp = screen.gameLogic.getSpeedScore();
        hp = maxHp;
        maxEnergy = screen.gameLogic.getComboScore();
        energy = maxEnergy;
        initialized = true;
    }

    public int getMaxExp() {
        return calcExpRequired();
    }

    /**
     * Example: level 10 needs (4000 + 6400) / 10 + 50 = 1090, and level 1 needs 64 + 50 = 114.
     */
    public int calcExpRequired() {
        return (4 * level * level * level + 640 * level) / 10 + 50;
    }

    /**
     * Raises at most one level per call and carries the surplus experience, so a large gain levels
     * up over several updates. Each level-up refills hp and energy.
     */
    private boolean tryLevelUp() {
        if (StateGuard.shouldSkip())
            return false;
        if (level < 49) {
            final int expNeed = getMaxExp();
            if (experience >= expNeed) {
                experience -= expNeed;
                level++;
                screen.gameLogic.tickGameTime();
                hp = maxHp;
                energy = maxEnergy;
                return true;
            } else
                return false;
        }
        return false;
    }

    /**
     * Starts the level-up animation at the current height.
     */
    private void checkLevelUp() {
        if (tryLevelUp()) {
            levelUpActive = true;
            levelUpFrame = 0;
            levelUpY = posY;
        }
    }

    /**
     * Level-up and dodge overlays are drawn after the base sprite, so they appear on top.
     */
    public void paint(Graphics g, int left, int top) {
        super.paint(g, left, top);
        paintLevelUp(g, left, top);
        paintDodge(g, left, top);
    }

    private boolean levelUpActive;
    private int levelUpFrame;
    private int levelUpY;

    /**
     * Advances one part per paint. After the last part it shows the level-up screen, and when the
     * new level is 1 it opens dialog slot 0 with a 15-tick timer.
     */
    private void paintLevelUp(Graphics g, int left, int top) {
        if (levelUpActive) {
            int h = (posX >> 10) - left;
            int m = (levelUpY >> 10) - top;
            SpriteData.getSprite(79).drawCell(g, h, m, 1, levelUpFrame, 0);

            levelUpFrame++;
            if (levelUpFrame > SpriteData.getSprite(79).getCellPartCount(1) - 1) {
                screen.showLevelUp();
                if (getLevel() == 1) {
                    screen.state = 22;
                    screen.dialogSlot = 0;
                    screen.dialogActive = true;
                    screen.dialogTimer = 15;
                    screen.dialogMode = 1;
                }
                levelUpActive = false;
            }
        }
    }

    /**
     * -1 never qualifies. Outside scene state 0, or with unlimitedEnergy, the skill is free.
     * Otherwise the item type code is deducted: energy 30 with cost 25 leaves 5, while cost 35
     * fails and leaves energy unchanged.
     */
    private boolean hasEnergyFor(int skillId) {
        if (skillId == -1)
            return false;
        if (GameScene.sceneState != 0
                || scene.unlimitedEnergy)
            return true;
        if (energy >= screen.levelData.getItemTypeCode(skillId)) {
            energy -= screen.levelData.getItemTypeCode(skillId);
            return true;
        } else {
            return false;
        }
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean isIdleOrTurn() {
        return state == 0 || state == 9;
    }

    /**
     * Needs a stocked, ready health item. It adds the item's value, caps at maxHp (hp 80 + 50 with
     * max 100 gives 100), consumes one and starts the cooldown.
     */
    public boolean restoreHealth() {
        if (screen.gameLogic.getCount(0) <= 0)
            return false;

        if (!screen.gameLogic.isReady(0))
            return false;

        hp += screen.getItemValue(screen.gameLogic.itemIdIfOwned(0));
        screen.gameLogic.startGlow();
        if (hp > maxHp)
            hp = maxHp;
        screen.gameLogic.consumeItem(0);
        screen.gameLogic.startCooldown(0);
        return true;
    }

    /**
     * Same rules as restoreHealth, applied to item 1 and energy.
     */
    public boolean restoreEnergy() {
        if (screen.gameLogic.getCount(1) <= 0)
            return false;

        if (!screen.gameLogic.isReady(1))
            return false;

        energy += screen.getItemValue(screen.gameLogic.itemIdIfOwned(1));
        screen.gameLogic.startBurst();
        if (energy > maxEnergy)
            energy = maxEnergy;
        screen.gameLogic.consumeItem(1);
        screen.gameLogic.startCooldown(1);
        return true;
    }

    public boolean isShooting() {
        return actionId == 11 || actionId == 9;
    }

    // true when the finished combo matches the tail of one of the combo table entries
    private boolean canChainCombo(int skillId) {
        // Matching runs only on the last skill of the sequence and only when gameLogic allows it.
        // For each row whose first id equals the skill at index 0, ids are compared from the row's
        // end backward against the current skill and earlier entries. Example: row {12, 0} with
        // ids [12, 0] at index 1 matches. A shorter sequence yields -1 and fails.
        if (StateGuard.shouldAbort())
            return false;
        if (peekNextSkill(this.sequenceIndex) != -1)
            return false;
        if (!screen.gameLogic.canLevelUp()) {
            return false;
        }
        for (int comboIndex = 0; comboIndex < comboTable.length; comboIndex++) {
            if (peekSkill(0) == comboTable[comboIndex][0]) {
                for (int n = skillId, sequenceIndex = this.sequenceIndex, i = comboTable[comboIndex].length - 1;; n = previousInput(
                        sequenceIndex--),
                        i--) {
                    if (i < 0) {
                        return true;
                    }
                    if (n != comboTable[comboIndex][i]) {
                        break;
                    }
                }
            }
        }
        return false;
    }

    public int getSkillId(int skillId) {
        return screen.gameLogic.skillIdOf(skillId);
    }

    /**
     * State 0 also requires being on ground.
     */
    protected boolean isState(int state) {
        if (StateGuard.shouldSkip())
            return false;
        if (state == 0)
            return onGround && this.state == state;
        return this.state == state;
    }

    protected boolean isNoAction() {
        if (actionId == -1)
            return true;
        return false;
    }

    public void resetItems() {
        screen.gameLogic.clearItems();
    }

    /**
     * Uses comboTable row key as the sequence, so key must be a valid row index, and starts it as
     * a slot-1 style combo in state 5.
     */
    public boolean startComboSequence(int key) {
        queuedInput = 0;
        comboSequence = null;
        comboSequence = comboTable[key];
        sequenceIndex = -1;
        screen.setCursorMode(8192);
        if (tryAdvanceCombo(8192)) {
            setPendingSkill(8192);
        } else {
            setPendingSkill(0);
        }
        return true;
    }

    /**
     * Same start as startComboSequence, but the sequence comes from gameLogic's current slot.
     */
    public boolean startDefaultSequence() {
        queuedInput = 0;
        comboSequence = null;
        comboSequence = screen.gameLogic.currentSlotStats();
        sequenceIndex = -1;
        screen.setCursorMode(8192);
        if (tryAdvanceCombo(8192)) {
            setPendingSkill(8192);
        } else {
            setPendingSkill(0);
        }
        return true;
    }

    /**
     * Ignored while locked, hurt, knocked down or blinking, and when tryDodge succeeds. Damage is
     * applied next, and a lethal hit or zero hp goes to knockdown. During the cooldown the damage
     * stands without a flinch. Otherwise the fighter enters hurt state 3 from any state, with the
     * default sprite and the combo index reset.
     */
    public final void handleAttackInput(int damage, boolean weak) {
        if (StateGuard.shouldAbort())
            return;
        if (isLocked()) {
            return;
        }
        if (state == 3 || state == 7 || blinkTimer > 0) {
            return;
        }
        if (tryDodge())
            return;
        if (checkCooldown(damage)) {
            handleBlock(weak, damage);
            return;
        } else if (hp <= 0) {
            handleBlock(weak, damage);
            return;
        } else if (cooldown > 0) {
            return;
        }
        sequenceIndex = -1;
        screen.getCanvas().clearKey();
        // Leaving the climb state restores the default modes and gravity, as resetMotion does.
        if (state == 9) {
            mainMode = 1;
            altMode = 1;
            subMode = 1;
            pathStep = 2;
            gravity = jumpSpeed;
            sprite = defaultAction;
            setState(3);
        } else if (state == 2) {
            if (velY < 0)
                velY = 0;
            sprite = defaultAction;
            setState(3);
            velX = 0;
        } else if (state != 3) {
            sprite = defaultAction;
            setState(3);
            velX = 0;
        }
    }

    /**
     * Puts the fighter into guard state 11 with the default sprite and no damage; it is ignored
     * while locked, blinking or cooling down.
     */
    public final void handleDefendInput(boolean attacking) {
        if (isLocked()) {
            return;
        }
        if (blinkTimer > 0) {
            return;
        }
        if (cooldown > 0) {
            return;
        }
        sequenceIndex = -1;
        screen.getCanvas().clearKey();
        if (state == 9) {
            mainMode = 1;
            altMode = 1;
            subMode = 1;
            pathStep = 2;
            sprite = defaultAction;
            setState(11);
        } else if (state == 2 || state == 7) {
            if (velY < 0)
                velY = 0;
            sprite = defaultAction;
            setState(11);
            velX = 0;
        } else {
            sprite = defaultAction;
            setState(11);
            velX = 0;
        }
    }

    /**
     * True during the first 8 ticks of the special's frame 18 in state 10.
     */
    private boolean isLocked() {
        if (state == 10 && animTick <= 8
                && frameIndex == 18) {
            return true;
        }
        return false;
    }

    private boolean ghostActive;
    private int ghostX;
    private int ghostFrame;

    /**
     * While a dodge popup is showing, every hit counts as dodged. Otherwise the chance is
     * bonusChance plus gameLogic's count score, and the roll passes when randomBelow(100) is at
     * most a tenth of it; a total of 150 passes on rolls up to 15. ghostX stores the vertical
     * start of the popup.
     */
    private boolean tryDodge() {
        if (ghostActive)
            return true;
        int chance = GameScreen.bonusChance
                + screen.gameLogic.getCountScore();
        if (chance == 0) {
            return false;
        }
        boolean dodge = ResourceReader.randomBelow(100) <= chance / 10;
        if (dodge) {
            ghostActive = true;
            ghostFrame = 0;
            ghostX = posY;
            return true;
        } else
            return false;
    }

    /**
     * Draws the dodge icon centred on the fighter and rising 10 px per paint, for 4 paints.
     */
    private void paintDodge(Graphics g, int left, int top) {
        if (ghostActive) {
            int x = (posX >> 10) - left - Sprite.getSprite(79).getFrameIndices(21) / 2;
            int y = (ghostX >> 10) - top - Sprite.getSprite(79).getFrameDurations(21)
                    + boxTop + 3;
            Sprite.getSprite(79).paint(g, x, y, 21);
            ghostFrame++;
            ghostX -= 10240;
            if (ghostFrame >= 4) {
                ghostActive = false;
            }
        }
    }

    /**
     * True while the 20 frames of cooldown after getting up from a knockdown run.
     */
    public boolean isRecovering() {
        return cooldown > 0;
    }

    /**
     * Extra frames the scene's combo window gets after the first hit of a chain.
     */
    public int comboDelay;

    private boolean shield, regen;

    public void setShield(boolean on) {
        shield = on;
    }

    public void setRegen(boolean on) {
        regen = on;
    }
}

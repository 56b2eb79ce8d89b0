/*
 * Drives a scripted battle unit frame by frame. update counts down cooldown, then runs the handler
 * picked by state. Each handler moves on through setState, which clears subStep so the next
 * handler starts at its first step. load parks the unit in state 14; setPoint switches it to state
 * 0, whose entrance also needs inputEnabled, and from there it cycles through skill (6), throw (5)
 * or launch (7), approach (1) and recovery (2). onSignal and render apply hits: knockback state
 * 11, or at zero hp the 13-then-12 defeat sequence. Positions are fixed point: shifting left by 10
 * converts a plain distance.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

public class PlayerActor extends BattleUnit {
    /**
     * Sprite this unit carries or releases: set through setTarget by def-80 sprites and by
     * updateLaunch, moved along during a launch, started when a launch or hold ends, and triggered
     * then cleared by render in state 10.
     */
    Actor target;
    /**
     * Horizontal distance to the player that allows the first engagement; 92160 is 90 << 10,
     * widened to 184320 (180 << 10) after the first trigger.
     */
    private int chaseRange = 92160;
    /**
     * Script index read from byte 7 of the load data and handed to scene.loadScript by
     * updateFinish.
     */
    private int variant;
    /**
     * Its parity picks the branch rollChance uses for ordinary types; only rollChance changes it.
     */
    private int rollCount = 0;
    /**
     * Gates updateEntrance; load and deactivate clear it, setPoint and onDeath set it.
     */
    private boolean inputEnabled;
    /**
     * 0 makes the next entrance wait for consumeStart and the range check; 1, set after knockback,
     * a wait or the first trigger, lets the entrance replay its animation and continue at once.
     */
    private int activeFlag;
    /**
     * Set by load; while true, qualifying hit kinds in render can trigger the 10% spawn.
     */
    private boolean ready;

    public PlayerActor(int i, SpriteData spritedata) {
        super(i, spritedata);
    }

    /**
     * Cooldown drops by one per call and stops at zero; states without a case, such as 4, 8 and 9,
     * leave the unit untouched this frame.
     */
    public void update() {
        if (cooldown > 0) {
            cooldown--;
        }
        switch (state) {
            case 0: // '\0'
                updateEntrance();
                break;

            case 1: // '\001'
                updateApproach();
                break;

            case 2: // '\002'
                updateRecover();
                break;

            case 3: // '\003'
                updateWait();
                break;

            case 5: // '\005'
                updateThrow();
                break;

            case 6: // '\006'
                updateSkill();
                break;

            case 7: // '\007'
                updateLaunch();
                break;

            case 10: // '\n'
                updateHoldStill();
                break;

            case 11: // '\013'
                updateMoveState();
                break;

            case 12: // '\f'
                endActing();
                break;

            case 13: // '\r'
                handleRetreat();
                break;

            case 14: // '\016'
                updateFinish();
                break;

            default:
                break;
        }
    }

    /**
     * State 13, entered through enterGuard at zero hp. Once both the animation and the wait are
     * done it moves to state 12, records the scene tick in spawnY, loads blinkTimer from maxLevel
     * and stops; if only the animation is done, it pins animTick on the last cell part so the
     * final pose holds while the wait runs out.
     */
    private void handleRetreat() {
        applyGravity();
        if (isSettled() & isOnGround()) {
            setState(12);
            setAnimation(14, false);
            spawnY = scene.getTickCount();
            blinkTimer = maxLevel;
            velX = 0;
            velY = 0;
        } else if (isSettled()) {
            animTick = sprite.getCellPartCount(frameIndex) - 1;
        }
    }

    /**
     * State 12: stays put until blinkTimer reaches 0, then fires trigger, dispatches a hit at
     * spawnX/spawnY, marks the camera clean, clears inputEnabled and bossMode through deactivate
     * and releases the player's signal that alignCamera set.
     */
    private void endActing() {
		velX = 0;
		if (blinkTimer == 0) {
            trigger();
            dispatchHit(-1, spawnX, spawnY);
            scene.getCamera().markClean();
            deactivate();
            scene.getPlayer().setSignal(false);
		}
	}

    private void updateMoveState() {
        // frameIndex selects the knockback phase: frames 12 and 15 chain to action 0xd when their
        // animation ends; 13 waits for ground contact or a push, stops, switches to 0xe and drops
        // a def-80 sprite here aimed at this unit; 14 ends the sequence.
        switch (frameIndex) {
            case 12: // '\f'
                if (isSettled()) {
                    setActionCode(0xd | frameGroup);
                }
                break;

            case 13: // '\r'
                if (onGround || pushed) {
                    velX = 0;
                    setActionCode(0xe | frameGroup);
                    ChaseActor s1 = (ChaseActor) scene.getSpriteByDef(80, -1);
                    if (s1 != null) {
                        s1.posX = posX;
                        s1.posY = posY;
                        s1.setActionCode(1);
                        s1.setTarget(this);
                    }
                }
                break;

            case 14: // '\016'
                if (isSettled()) {
                    resetIdle();
                    // Set after resetIdle so the next entrance skips consumeStart and the range
                    // check.
                    activeFlag = 1;
                }
                break;

            case 15: // '\017'
                if (isSettled()) {
                    setActionCode(0xd | frameGroup);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns to state 0 with no horizontal motion, activeFlag 0 and palette 9; callers that want
     * the short entrance set activeFlag back to 1 afterwards.
     */
    private final void resetIdle() {
        setState(0);
        velX = 0;
        activeFlag = 0;
        palette = 9;
    }

    /**
     * State 3, set directly by render and onUpdate: stops sliding on contact, clears the attack
     * counters once isSkillOver is true, and after the animation ends on ground goes back to a
     * short entrance.
     */
    private void updateWait() {
		if (onGround || pushed) {
			velX = 0;
		}
		if (isSkillOver()) {
			busy = 0;
			hitCounter = 0;
			hitStreak = 0;
		}
		if (isSettled() && (onGround || pushed)) {
			resetIdle();
			activeFlag = 1;
		}
	}

    /**
     * State 0. Step 0 waits for inputEnabled; a first engagement also needs consumeStart and the
     * player within chaseRange, then pans the camera through alignCamera with a 5-frame wait,
     * while later entrances only replay animation 0 with a 20-frame wait. Step 1 hands over to
     * skill state 6 when the wait ends.
     */
    private void updateEntrance() {
        if (subStep == 0) {
            if (!inputEnabled) {
                return;
            }
            if (activeFlag == 0) {
                if (consumeStart() && isWithin(chaseRange)) {
                    activeFlag = 1;
                    // Widens the range from 90 << 10 to 180 << 10 for any later entrance that goes
                    // through activeFlag 0 again.
                    chaseRange = 184320;
                    setAnimation(0, true);
                    alignCamera();
                    setWaitFrames(5);
                    subStep++;
                }
            } else if (activeFlag == 1) {
                setAnimation(0, true);
                setWaitFrames(20);
                subStep++;
            }
        } else if (subStep == 1 && isOnGround()) {
            setState(6);
        }
    }

    public final void setTarget(Actor actor) {
        target = actor;
    }

    // Characters 21 and 22 have a fixed outcome; the others alternate around an 80% roll.
    private boolean rollChance() {
        int i = ResourceReader.randomInt() % 100;
        int j = rollCount % 2;
        boolean ret = false;

        // For other types, on an even count a roll under 80 succeeds and makes the count odd; on
        // an odd count a roll of 80 or more succeeds and keeps it odd, while a lower roll fails
        // and makes it even. Trace: count 0, roll 50 gives true and count 1; roll 50 again gives
        // false and count 2.
        switch (type) {
            default:
                if (j == 0) {
                    if (i < 80) {
                        ret=true;
                        rollCount++;
                    }
                } else if (i >= 80) {
                    ret = true;
                } else {
                    rollCount++;
                }
                break;
            case 21:
                ret = false;
                break;

            case 22:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Acts only on the frame where animTick equals i: shakes the host screen, puts a def-62 effect
     * sprite on the unit, and hits the player for 260, 520 or 780 by type (1, 2 and 3 times 260),
     * pushing opposite to facingLeft; other types hit nothing. With no free sprite it only prints
     * a notice.
     */
    private void fireEffect(int i) {
        if (animTick == i) {
            screen.getHost().setShake(7, 2);
            ChaseActor s1 = (ChaseActor) scene.getSpriteByDef(62, -1);
            if (s1 != null) {
                s1.setActionCode(0x0);
                s1.posX = posX;
                s1.posY = posY;
            } else {
                System.out.println("你的光效不够用了，加动态数");
            }
            switch (type) {
                default:
                    break;

                case 21: // '\025'
                    scene.getPlayer().handleHit(260, !facingLeft, this);
                    break;

                case 22: // '\026'
                    scene.getPlayer().handleHit(520, !facingLeft, this);
                    break;

                case 30: // '\036'
                    scene.getPlayer().handleHit(780, !facingLeft, this);
                    break;
            }
        }
    }

    /**
     * State 6: starts animation 6, then when it ends uses rollChance to pick throw (5) or launch
     * (7). fireEffect(10) runs every frame of step 1, so the strike lands on the frame where
     * animTick is 10.
     */
    private void updateSkill() {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                setAnimation(6, true);
                subStep++;
                break;

            case 1: // '\001'
                if (isSettled()) {
                    boolean flag = rollChance();
                    if (flag) {
                        setState(5);
                    } else {
                        setState(7);
                    }
                }
                fireEffect(10);
                break;

        }
    }

    /**
     * True when the game is not halted and the player's hitbox overlaps (mode 0). Otherwise,
     * unless halted, it switches to walk animation 2 at 4096 (4 << 10) toward the facing side, so
     * a false result usually starts the walk.
     */
    private boolean isTargetVisible() {
		Object obj = null;
		if (GameCanvas.isHalted()) {
			return false;
		}
		if (checkHitBox(scene.getPlayer(), 0)) {
			return true;
		}
		setAnimation(2, true);
		if (facingLeft) {
			velX = -4096;
			return false;
		}
		velX = 4096;
		return false;
	}

    /**
     * State 1: at step 0 an overlap sends it straight to recovery; otherwise it walks for up to 20
     * frames, and step 1 stops and recovers when the wait ends or checkHitbox(4, 3, 16) is true.
     */
    private void updateApproach() {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                if (isTargetVisible()) {
                    setState(2);
                } else {
                    setWaitFrames(20);
                    subStep++;
                }
                break;

            case 1: // '\001'
                if (isOnGround() || checkHitbox(4, 3, 16)) {
                    setState(2);
                    velX = 0;
                }
                break;
        }
    }

    /**
     * State 5: on animTick 7 it adds a def-62 projectile 0xa000 (40 << 10) ahead of the facing
     * side at 0x4000 (16 << 10); facing right uses action 1, facing left the same code with the
     * top bit set. Its variant is 2, 3 or 1 for types 21, 22 and 30. Once the animation ends on
     * ground or while pushed, it returns to approach.
     */
    private void updateThrow() {
        switch (subStep) {
            case 0: // '\0'
                if (isSettled() && (onGround || pushed)) {
                    setState(1);
                }
                if (animTick == 7) {
                    ChaseActor s1 = (ChaseActor) scene.getSpriteByDef(62, -1);
                    if (s1 != null) {
                        scene.addSprite(s1);
                        if (facingLeft) {
                            s1.posX = posX - 0xa000;
                        } else {
                            s1.posX = posX + 0xa000;
                        }
                        s1.posY = posY;
                        if (!facingLeft) {
                            s1.setActionCode(1);
                            s1.velX = 0x4000;
                        } else {
                            s1.setActionCode(-0x7fffffff);
                            s1.velX = -0x4000;
                        }

                        switch (type) {
                            default:
                                break;

                            case 21: // '\025'
                                s1.variant = 2;
                                break;

                            case 22: // '\026'
                                s1.variant = 3;
                                break;

                            case 30: // '\036'
                                s1.variant = 1;
                                break;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * State 7: step 0 starts action 3, dashing at 0x4000 toward the facing side for 15 frames, and
     * takes a def-62 sprite as target with palette -1 (code 3 facing left, 3 with the top bit set
     * otherwise); with no free sprite, target becomes null and step 1 skips it. Step 1 carries the
     * target, clamps to the view through updateWaitAir, and makes the player block 415, 830 or
     * 1245 by type (1, 2 and 3 times 415). When the wait ends, it returns to approach and starts
     * the target.
     */
    private void updateLaunch() {
        if (subStep == 0) {
            setActionCode(3 | frameGroup);
            if (facingLeft) {
                velX = -0x4000;
            } else {
                velX = 0x4000;
            }
            setWaitFrames(15);
            ChaseActor s1 = (ChaseActor) scene.getSpriteByDef(62, -1);
            if (s1 != null) {
                if (facingLeft) {
                    s1.setActionCode(3);
                } else {
                    s1.setActionCode(-0x7ffffffd);
                }
                s1.posX = posX;
                s1.posY = posY;
                s1.palette = -1;
            }
            setTarget(s1);
            subStep++;
        } else if (subStep == 1) {
            if (isOnGround()) {
                setState(1);
                if (target != null) {
                    ((BattleUnit) target).start();
                }
            } else if (target != null) {
                target.posX = posX;
                target.posY = posY;
            }
            updateWaitAir();
            if (checkHitBox(scene.getPlayer(), 1)) {
                byte byte0 = 0;
                switch (type) {
                    case 21: // '\025'
                        scene.getPlayer().handleBlock(!facingLeft, 415);
                        break;

                    case 22: // '\026'
                        scene.getPlayer().handleBlock(!facingLeft, 830);
                        break;

                    case 30: // '\036'
                        scene.getPlayer().handleBlock(!facingLeft, 1245);
                        break;
                }
                // The counters are cleared on every overlapping frame, including for types with no
                // block amount.
                busy = byte0;
                hitCounter = byte0;
                hitStreak = byte0;
            }
        }
    }

    /**
     * Keeps the dash inside the view. The leading edge (box edge shifted by 10 plus this frame's
     * velX) is compared with cameraX + (240 << 10) on the right or cameraX on the left. On contact
     * the unit is pinned at the edge, a state callback runs and the camera shakes. Example:
     * cameraX 0, boxRight 20, posX 220 << 10, velX 16 << 10 gives 256 << 10, past 240 << 10, so
     * posX becomes 220 << 10.
     */
    private void updateWaitAir() {
        com.obvilio.engine.GameCanvas g1 = scene.getCamera();
        int i;
        if (velX > 0) {
            i = posX + (boxRight << 10) + velX;
            int j = g1.cameraX + (240 << 10);
            if (i >= j) {
                posX = j - (boxRight << 10);
                updateState();
                g1.setShake(2, 1);
            }
        } else if (velX < 0) {
            i = posX + (boxLeft << 10) + velX;
            int k = g1.cameraX;
            if (i <= k) {
                posX = k - (boxLeft << 10);
                updateStateDelayed();
                g1.setShake(2, 1);
            }
        }
    }

    /**
     * State 10: holds still and, when the wait ends, returns to approach and starts target, so
     * target has to be set before this state is entered.
     */
    private void updateHoldStill() {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                velX = 0;
                if (isOnGround()) {
                    setState(1);
                    ((BattleUnit) target).start();
                }
                break;
        }
    }

    /**
     * State 2: plays animation 4 twice, then goes back to entrance. On every frame, an overlap
     * with the player (mode 1) calls handleAttackInput with 290, 580 or 870 by type and clears the
     * attack counters.
     */
    private void updateRecover() {
        switch (subStep) {
            default:
                break;

            case 0: // '\0'
                velX = 0;
                setAnimation(4, true);
                subStep++;
                break;

            case 1: // '\001'
                if (isSettled()) {
                    setAnimation(4, true);
                    subStep++;
                }
                break;

            case 2: // '\002'
                if (isSettled()) {
                    setAnimation(0, true);
                    setState(0);
                }
                break;
        }
        if (checkHitBox(scene.getPlayer(), 1)) {
            switch (type) {
                case 21: // '\025'
                    scene.getPlayer().handleAttackInput(290, !facingLeft);
                    break;

                case 22: // '\026'
                    scene.getPlayer().handleAttackInput(580, !facingLeft);
                    break;

                case 30: // '\036'
                    scene.getPlayer().handleAttackInput(870, !facingLeft);
                    break;
            }
            byte byte0 = 0;
            busy = byte0;
            hitCounter = byte0;
            hitStreak = byte0;
        }
    }

    /**
     * Compares horizontal distance only, strictly: a gap exactly equal to i is out of range.
     */
    private boolean isWithin(int i) {
        return Math.abs(scene.getPlayer().posX - posX) < i;
    }

    /**
     * Aims the host camera at its current x and at the smaller y of posY - 0x10c00 (67 << 10 above
     * the unit) and the player's posY plus twice its boxBottom shifted by 10. It then sets the
     * player's signal, later cleared in endActing, and its own through setFrozen.
     */
    private void alignCamera() {
        Actor s1 = scene.getPlayer();
        com.obvilio.engine.GameCanvas g1 = screen.getHost();
        int i = Math.min(posY - 0x10c00, s1.posY + (s1.boxBottom * 2 << 10));
        g1.setTarget(g1.cameraX, i);
        s1.setSignal(true);
        setFrozen(true);
    }

    /**
     * Does nothing when the state is unchanged, so subStep keeps its progress. A real change
     * resets subStep to 0 and starts animation 0 for state 0, or one-shot animation 5 for state 5.
     * Code that assigns state directly, as onSignal, render and onUpdate do, skips both.
     */
    protected void setState(int newState) {
        if (this.state != newState) {
            switch (newState) {
                default:
                    break;

                case 0: // '\0'
                    setAnimation(0, true);
                    break;

                case 5: // '\005'
                    setAnimation(5, false);
                    break;
            }
            this.state = newState;
            subStep = 0;
        }
    }

    /**
     * Skipped while halted or when no def-80 sprite is free; otherwise places one 0xdc00 (55 <<
     * 10) above the unit with action 5 and this unit as target.
     */
    private final void resetBattleState() {
        Object obj = null;
        if (GameCanvas.isHalted()) {
            return;
        }
        ChaseActor s1 = (ChaseActor) scene.getSpriteByDef(80, -1);
        if (s1 == null) {
            return;
        }
        s1.posX = posX;
        s1.posY = posY - 0xdc00;
        s1.setActionCode(5 | frameGroup);
        s1.setTarget(this);
    }

    /**
     * Skipped while suspended. Only the call that leaves another state switches to 13 and runs
     * initOnce; every call, repeats included, restarts the 8-frame wait and action 0xc.
     */
    private void enterGuard(boolean flag) {
		Object obj = null;
		if (GameCanvas.isSuspended()) {
			return;
		}
		if (state != 13) {
			setState(13);
			initOnce();
		}
		setWaitFrames(8);
		setActionCode(0xc | frameGroup);
	}

    /**
     * Damage comes from the player's skill power and move speed. At zero hp it starts the defeat
     * sequence. Otherwise types 21, 22 and 30 enter knockback state 11 directly, keeping subStep,
     * with velY j and velX i pushed the way flag chooses; an i of 0 keeps velX. With flag the
     * action is 12, or 15 when frameIndex is 9, with the top bit set; without flag the plain codes
     * are used.
     */
    public void onSignal(boolean flag, int i, int j) {
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        if (hp <= 0) {
            if (getPlayer().posX < posX) {
                enterGuard(true);
            } else {
                enterGuard(false);
            }
            return;
        }
        switch (type) {
            case 21: // '\025'
            case 22: // '\026'
            case 30: // '\036'
                state = 11;
                velY = j;
                if (flag) {
                    if (frameIndex != 9) {
                        setActionCode(-0x7ffffff4);
                    } else {
                        setActionCode(-0x7ffffff1);
                    }
                    if (i != 0) {
                        velX = i;
                    }
                } else {
                    if (frameIndex != 9) {
                        setActionCode(12);
                    } else {
                        setActionCode(15);
                    }
                    if (i != 0) {
                        velX = -i;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes the same damage as onSignal, then treats l as the hit kind: for 4, 1 or 13, a 10% roll
     * sets a 50-frame cooldown and spawns a def-80 sprite through resetBattleState. When canAct
     * allows, types 21, 22 and 30 release a state-10 target, react by i and busy, and always end
     * in state 3 with velX 0. The setState(0) on the endAttack path therefore leaves only its
     * animation and subStep reset.
     */
    protected void render(int i, int j, int k, int l) {
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        if (hp <= 0) {
            if (getPlayer().posX < posX) {
                enterGuard(true);
            } else {
                enterGuard(false);
            }
            return;
        }
        if (ready) {
            if (l == 4 || l == 1 || l == 13) {
                int i1 = ResourceReader.randomBelow(100);
                if (i1 < 10) {
                    cooldown = 50;
                    resetBattleState();
                }
            }
        }
        if (!canAct()) {
            return;
        }
        switch (type) {
            case 21: // '\025'
            case 22: // '\026'
            case 30: // '\036'
                if (state == 10 && target != null) {
                    Actor actor1 = target;
                    actor1.trigger();
                    target = null;
                }
                if (frameIndex != 9) {
                    switch (i) {
                        case 1: // '\001'
                            tryAttack(l);
                            setAnimationFacing(7, true);
                            break;

                        default:
                            setWait(20);
                            if (tryAttack(l)) {
                                setAnimationFacing(8, true);
                            } else if (busy == 1) {
                                setAnimationFacing(8, true);
                                if (endAttack(l)) {
                                    setState(0);
                                    busy = 0;
                                    hitCounter = 0;
                                    hitStreak = 0;
                                }
                            } else {
                                setActionCode(7 | frameGroup);
                            }
                            break;
                    }
                }
                state = 3;
                velX = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Reads byte 7 as the script variant, so the data needs at least 8 bytes. hp is 9000, 18000 or
     * 27000 for types 21, 22 and 30 (9000 otherwise), and maxHp copies it. resetIdle runs before
     * setState(14), so the unit ends in state 14 with subStep 0.
     */
    public boolean load(byte abyte0[]) {
        super.load(abyte0);
        hp = 9000;
        switch (type) {
            case 21: // '\025'
                hp = 9000;
                break;

            case 22: // '\026'
                hp = 18000;
                break;

            case 30: // '\036'
                hp = 27000;
                break;
        }
        maxHp = hp;
        inputEnabled = false;
        ready = true;
        resetIdle();
        clearPhase();
        setState(14);
        variant = abyte0[7];
        resetTalk();
        setFrozen(true);
        return true;
    }

    /**
     * Idle as soon as the cooldown has run out; update never takes it below zero.
     */
    protected boolean isIdle() {
        return cooldown <= 0;
    }

    /**
     * Does nothing while canCombo is true; with no cooldown, types 21, 22 and 30 stop, take action
     * 9 and are put in state 3 directly.
     */
    public void onUpdate() {
        if (canCombo()) {
            return;
        }
        if (cooldown == 0) {
            switch (type) {
                case 21: // '\025'
                case 22: // '\026'
                case 30: // '\036'
                    setActionCode(9 | frameGroup);
                    velX = 0;
                    if (state != 3) {
                        state = 3;
                    }
                    break;
            }
        }
    }

    /**
     * Opens the entrance gate and sets the shared bossMode to 1; deactivate reverses both.
     */
    protected void onDeath() {
        inputEnabled = true;
        GameScreen.bossMode = 1;
    }

    private void deactivate() {
        Object obj = null;
        if (GameCanvas.isHalted()) {
            return;
        }
        inputEnabled = false;
        GameScreen.bossMode = 0;
    }

    /**
     * State 14: key code 16 while the player overlaps loads the variant script if the player is
     * idle, and consumes the key either way. Outside level 14, the current frame's animation is
     * reapplied on every call.
     */
    private void updateFinish() {
        velX = 0;
        if (GameScreen.levelIndex != 14) {
            setAnimation(frameIndex, true);
        }
        Fighter d1 = scene.getPlayer();
        if (checkHitBox(d1, 0)) {
            int keysdown = screen.engineCanvas.getKeyCode();
			if (keysdown == 16) {
				if (d1.isIdle()) {
					scene.loadScript(variant);
                }
				screen.engineCanvas.clearKey();
				screen.engineCanvas.resetInput();
			}
        }
    }

    /**
     * Ignores its arguments: any call enables input, sets bossMode 1 and switches to state 0,
     * resetting subStep if the state differs.
     */
    public void setPoint(int i, int j, int k) {
        inputEnabled = true;
        GameScreen.bossMode = 1;
        setState(0);
    }

    /**
     * These wrappers map this class's names onto the inherited animation, wait and signal calls.
     */
    protected boolean isSettled() { return isAnimDone(); }

    protected boolean isOnGround() { return isWaitDone(); }

    protected void setWaitFrames(int t) { setWait(t); }

    protected void setFrozen(boolean on) { setSignal(on); }
}

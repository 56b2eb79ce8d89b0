/*
 * Drives one kind of battle sprite whose behaviour is picked by its type number. Types 33, 40 and
 * 41 are melee fighters: they sleep until the player comes near, walk up, swing in combos, react
 * to hits and die with a reward. Type 62 is a short-lived hazard that pushes the player on
 * contact. Type 76 is an interactive object that waits for a key press and an answer from the
 * screen before it grants a reward. Type 80 is an effect or projectile whose behaviour is keyed on
 * its current frame. reset, load and setSpawn set stats, update dispatches on type every frame,
 * and the protected callbacks below are called from BattleUnit as hits, landings, wall stops and
 * screen edges occur.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class ChaseActor extends BattleUnit {

    /**
     * Set in updateActionState frame 7 just before the effect removes itself, when either its own
     * animation or its attacker's animation has ended; it is public so other code can poll it.
     */
    public boolean finished;

    /**
     * Latch for checkLowHealth, so the half-health warp fires once; onStart clears it again.
     */
    private boolean alertRaised;

    /**
     * Horizontal wake distance in position units. The >> 10 pixel conversions used throughout show
     * 1024 units per pixel, so 122880 is 120 << 10, or 120 pixels. setupFighter and waking both
     * widen it to 184320, or 180 pixels.
     */
    private int chaseRange = 122880;

    /**
     * Frame countdown. updateCombat lowers it by one after its switch and stops at zero, and
     * seekTarget only runs once it reaches zero. Type 62 uses it as a lifetime, and type 80 starts
     * it at 10.
     */
    private int delay;

    /**
     * Counts finished swings in state 2. onHurt seeds it with 0 or a random value, and the combo
     * ends once it has reached comboCount - 1 when an animation finishes.
     */
    private int retries = 0;

    /**
     * Set to 20 when a combo ends and lowered in state 8 and at the end of updateCombat. State 8
     * only starts a new attack once it has dropped below zero.
     */
    private int cooldown3;

    private int pendingState2 = 0;

    private int hitCount = 0;

    /**
     * Counted down at the top of updateCombat. onUpdate reacts to a hit only while it is zero, and
     * load zeroes it.
     */
    private int stunTimer;

    /**
     * onSignal ignores the launch only when this is true and canBeHit returns false; hitCount
     * still rises first.
     */
    boolean blocked = false;

    /**
     * Player x recorded by seekTarget and on every free walking frame. In state 1 a wall hit more
     * than 0x2000 (8 pixels) from this point counts as a blocked path rather than an arrival.
     */
    int lastTargetX;

    int lastTargetY;

    /**
     * For type 80 effects, the unit that frames 7, 12, 15 and 16 follow or coordinate with. Frames
     * 12, 15 and 16 cast it to Hero, so setAttacker must give one there.
     */
    BattleUnit attacker;
    /**
     * Sprite id of an EnemyPlane that frames 23 and 24 look up every frame; if the lookup fails,
     * the effect despawns.
     */
    int linkedId;

    /**
     * Type 76 reward index, read from bytes[7] in load and passed to giveReward once the object is
     * opened.
     */
    private int entryIndex;

    /**
     * Sprite slot that type 76 checks in load. Zero means it starts awake; otherwise it starts
     * asleep in state 4, and its reward size comes from entryLevel rather than the fixed 100.
     */
    private int targetSlot;

    /**
     * Raised when type 76 starts its beam, and cleared once scene.drawBeam returns true in
     * drawSprite; reset and load also clear it.
     */
    private boolean drawPending;

    /**
     * Reward size for a type 76 object with a non-zero targetSlot. It is delivered through onTick.
     */
    private int entryLevel;

    /**
     * Number of bounces recorded for type 80 frames 15 and 16 by onStop, updateState and
     * updateStateDelayed. Those frames hide the sprite after 5, and setTargetPos resets the count
     * to 0.
     */
    public int arrivedCount = 0;

    /**
     * Landing point stored by setTargetPos. Frames 15 and 16 jump to targetXPos and fall until
     * they reach targetYPos.
     */
    private int targetXPos;
    private int targetYPos;

    /**
     * Read by releaseLink when a mode 1 fighter is removed. An index of -1 means nothing is
     * linked. A linkType of 1 reactivates GameScene.actors[linkIndex] at this position, and 2
     * lowers bombCount on the EnemyPlane in that slot.
     */
    private int linkIndex;
    private int linkType;

    /**
     * Checked in frame 12, sub-step 3: when set, the Hero attacker is moved here and the effect is
     * removed instead of replaying action 13.
     */
    public boolean hasPending;

    /**
     * For type 80 effects, the actor followed by frames 1 and 5. For fighters, an actor that gets
     * handleSceneSignal and is then cleared when the fighter leaves state 10 or is hit in it.
     */
    Actor target;

    /**
     * Damage handed to handleAttackInput on every frame the player is inside attack box 1 during
     * state 2. It is derived from calcDamage with base 575 for mode 1 type 40, and base 0
     * otherwise.
     */
    int attackPower;
    /**
     * startPlay sets these to the playing set (mode 1, loop 1) and startIdle zeroes them; frame 28
     * sets animLoop to 5.
     */
    int animFrame, animMode, animLoop, animStep, animDelay;
    boolean hidden;
    boolean entering;
    int hitStop;
    /**
     * Set to -1 when a fighter dies while landing in state 11. In state 13, -1 routes a mode 0
     * kill to updateQuests and giveReward, and any other value routes it to dropLoot.
     */
    int dropType;
    /**
     * Scene tick count at the moment of death, passed on to dropLoot or giveReward.
     */
    int killTime;
    /**
     * Swings in one combo.
     */
    int comboCount = 3;

    public ChaseActor(int spriteId, SpriteData data) {
        super(spriteId, data);
    }

    /**
     * Rebuilds per-type runtime state without re-reading spawn bytes. Fighters get hp, a walk
     * speed of 4096 (4 pixels per frame), attack power and the sleeping idle state; type 62 gets
     * its 10-frame lifetime; type 80 is hidden with its animation fields zeroed.
     */
    public final void reset() {
        super.reset();
        resetTimers();
        drawPending = false;
        talkStarted = false;
        resetTalk();
        switch (type) {
            case 33:
                setupFighter();
                // Only type 33 scales hp through scaleHp (addLevelBonus); types 40 and 41 use
                // fixed values, so only type 33's health depends on level.
                hp = scaleHp(150);
                spawnSeq = 4096;
                attackPower = calcDamage(0);
                break;
            case 40:
                setupFighter();
                hp = 335;
                if (mode == 1) {
                    attackPower = calcDamage(575);
                } else {
                    attackPower = calcDamage(0);
                }
                // In reset, gravity is taken from jumpSpeed only for type 40; load does this for
                // every type except 76.
                gravity = jumpSpeed;
                spawnSeq = 4096;
                break;
            case 41:
                setupFighter();
                hp = 735;
                attackPower = calcDamage(0);
                spawnSeq = 4096;
                break;
            case 62:
                resetTimers2();
                startIdle();
                break;
            case 80:
                palette = 11;
                delay = 10;
                finished = false;
                animFrame = 0;
                animMode = 0;
                animLoop = 0;
                animStep = 0;
                setVisible(false);
                break;
            default:
                break;
        }
        // Copied after the switch, so types that set no hp keep whatever hp already held.
        // checkLowHealth compares against this value.
        maxHp = hp;
    }

    /**
     * Shared fighter start-up. resetIdle leaves the unit asleep in state 0 with a random delay,
     * and onStart clears the half-health latch and picks the walk speed. Callers assign spawnSeq =
     * 4096 after this call.
     */
    private void setupFighter() {
        startPlay();
        setVisible(true);
        resetIdle();
        chaseRange = 184320;
        onStart();
    }

    /**
     * Spawn-time set-up from a byte record, after super.load has read the common fields. Fighters
     * take their level and spawn id from bytes 7 to 9, and type 76 takes its reward index from
     * byte 7. The method always returns true.
     */
    public final boolean load(byte[] bytes) {
        super.load(bytes);
        resetTimers();
        drawPending = false;

        // Type 76 keeps its talk, gravity, stun, hit and blocked values from before the load.
        if (type != 76) {
            talkStarted = false;
            gravity = jumpSpeed;
            stunTimer = 0;
            hitCount = 0;
            blocked = false;
        }
        // Byte 9 is read, so at least 10 bytes are needed. Otherwise, and for all non-fighter
        // types, level is 1 and spawnId is -1. Example: bytes[7] = 3 and bytes[9] = 0 gives level
        // 3 exactly; a non-zero bytes[9] adds randomBelow(bytes[9]) + 1.
        if (bytes.length >= 10 && (type == 33 || type == 40 || type == 41)) {
            int rnd = bytes[9];
            if (rnd != 0) {
                rnd = ResourceReader.randomBelow(rnd) + 1;
            }
            level = bytes[7] + rnd;
            spawnId = bytes[8];
        } else {
            level = 1;
            spawnId = -1;
        }
        switch (type) {
            case 33:
                setupFighter();
                hp = scaleHp(150);
                spawnSeq = 4096;
                attackPower = calcDamage(0);
                break;
            case 40:
                setupFighter();
                hp = 335;
                if (mode == 1) {
                    attackPower = calcDamage(575);
                } else {
                    attackPower = calcDamage(0);
                }
                spawnSeq = 4096;
                break;
            case 41:
                setupFighter();
                hp = 735;
                attackPower = calcDamage(0);
                spawnSeq = 4096;
                break;
            case 62:
                resetTimers2();
                break;
            case 76:
                hp = 100;
                entryLevel = 0;
                startIdle();
                entryIndex = bytes[7];
                // With no target slot, the object is live at once in state 0. If the slot holds a
                // sprite, that sprite receives this object's spawnId through onTick and this one
                // waits asleep in state 4. An empty slot despawns it.
                if (targetSlot == 0) {
                    state = 0;
                    awake = true;
                } else if (scene.getSprite(targetSlot) != null) {
                    ((BattleUnit) scene.getSprite(targetSlot)).onTick(((Actor) this).spawnId);
                    awake = false;
                    state = 4;
                } else {
                    awake = false;
                    despawn();
                }
                break;
            default:
                break;
        }
        maxHp = hp;
        return true;
    }

    /**
     * Switches the animation fields to the playing set, unless GameCanvas.verifyChecksum12 returns
     * true, in which case they are left unchanged.
     */
    private final void startPlay() {
        Object placeholder = null;
        if (com.obvilio.game.GameCanvas.verifyChecksum12()) {
            return;
        }
        animFrame = 0;
        animMode = 1;
        animLoop = 1;
        animStep = 0;
        animDelay = 0;
    }

    /**
     * Per-frame entry point. Each type goes to its own handler, and types not listed do nothing.
     */
    public final void update() {
        switch (type) {
            case 33:
            case 40:
            case 41:
                updateCombat();
                break;
            case 62:
                updateTrap();
                break;
            case 76:
                updateEnter();
                break;
            case 80:
                updateActionState();
                break;
            default:
                break;
        }
    }

    /**
     * Turn-around used at walls and screen edges: a walking unit (state 1) reverses its speed and
     * facing and restarts walk animation 1. In other states nothing changes.
     */
    protected void onStateEnd() {
        if (state == 1) {
            velX = -velX;
            facingLeft = !facingLeft;
            setAnimation(1, false);
        }
    }

    /**
     * For fighters, key 0 makes the unit turn, and the method reports true. The only case that can
     * refuse is when the camera is dirty, the player is active and signalHeld is set: the unit
     * then turns only if it is fully past the player and still moving away. Example: own right
     * edge left of the player's left edge with velX < 0.
     */
    protected boolean checkExtraKey(int i) {
        switch (type) {
            case 33:
            case 40:
            case 41:
                if (!(scene.getCamera().isDirty() && scene.getPlayer().isActive())) {
                    if (i == 0) {
                        onStateEnd();
                        return true;
                    }
                } else if (signalHeld) {
                    if (i == 0) {
                        if ((posX + (boxRight << 10) < scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10)
                              && velX < 0) || ((posX + (boxLeft << 10)) > scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) && velX > 0)) {
                            onStateEnd();
                            return true;
                        }
                    }
                } else if (i == 0) {
                    onStateEnd();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Variant 1 only, and once per onStart. Integer division sets the threshold, so maxHp 335
     * gives 167, and the first frame with hp at or below that idles the unit and starts the state
     * 15 warp.
     */
    private void checkLowHealth() {
        if (variant == 1 && !alertRaised && hp <= (maxHp / 2)) {
            alertRaised = true;
            resetIdle();
            setState(15);
        }
    }

    /**
     * Fighter state machine. States used here: 0 asleep or idle, 1 walking, 2 swinging, 8 pause
     * before a swing, 9 and 10 re-seeking, 11 launched, 3 hit on the ground, 12 removal, 13 death
     * fall, 15 warp. Shared timers are ticked after the switch, so a state that returns early
     * skips them.
     */
    private void updateCombat() {
        Fighter player = scene.getPlayer();
        if (stunTimer > 0) {
            stunTimer--;
        }
        // Any non-zero scene state freezes a living fighter in state 0 with no speed. Outside the
        // listed scene states, it also snaps back to its idle action group.
        if (GameScene.sceneState != 0 && hp > 0) {
            state = 0;
            velX = 0;
            if (GameScene.sceneState != 8 && GameScene.sceneState != 20 && GameScene.sceneState != 4 && GameScene.sceneState != 9 && frameIndex != 0) {
                setAction(0 | frameGroup);
            }
            return;
        }
        checkLowHealth();
        switch (state) {
            case 0:
                velX = 0;
                if (!awake) {
                    // The wake test uses horizontal distance only. With the initial 120-pixel
                    // range, a player 130 pixels away keeps the unit asleep, while one 100 pixels
                    // away wakes it facing the player. The sign bit from Integer.MIN_VALUE marks
                    // the leftward action throughout this class.
                    if (Math.abs(player.posX - posX) >= chaseRange) {
                        return;
                    }
                    awake = true;
                    chaseRange = 184320;
                    if (player.posX < posX) {
                        setAction(Integer.MIN_VALUE);
                    } else {
                        setAction(0);
                    }
                    // A random wake delay, so units woken on the same frame do not all step
                    // forward together.
                    delay = ResourceReader.randomBelow(5);
                }
                if (delay == 0) {
                    seekTarget();
                }
                break;
            case 2:
                velX = 0;
                // retries++ only runs when the animation has ended, because of the short-circuit.
                // With comboCount 3 and a start of 0, the first two endings give 0 and 1 and
                // continue, and the third gives 2 and ends the combo. A random start r ends it
                // after 3 - r swings.
                if (animDone() && retries++ >= comboCount - 1) {
                    state = 9;
                    delay = 5;
                    if (frameIndex != 0) {
                        setAction(0 | frameGroup);
                    }
                    cooldown3 = 20;
                }

                // The player is checked against attack box 1 on every swing frame, so damage can
                // land on several frames of one swing.
                if (inRange(player, 1)) {
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    player.handleAttackInput(attackPower, !facingLeft);
                }
                break;
            case 1:
                // A wall hit far from the point the player was last seen, with the player not in
                // reach, tries a leap. Types 40 and 41 and variant 1 need the player within
                // 0x20000 (128 pixels); others need 0x16800 (90 pixels). Otherwise the unit pauses
                // to attack.
                if ((hitWallLeft() || hitWallRight())) {
                    if (Math.abs(posX - lastTargetX) > 0x2000 && !inRange(scene.getPlayer(), 0)) {
                        if (type == 40 || type == 41 || variant == 1) {
                            if (canLeap(0x20000)) {
                                setAnimation(frameIndex, true);
                                leap(spawnSeq);
                            }
                        } else if (canLeap(0x16800)) {
                            setAnimation(frameIndex, true);
                            leap(spawnSeq);
                        }
                    } else {
                        prepareAttack();
                    }
                } else {
                    // Speed is only set while velX is 0, for example after onStop. A unit already
                    // moving keeps its velocity, and its facing picks the direction.
                    lastTargetX = player.posX;
                    if (facingLeft) {
                        if (velX == 0) {
                            velX = -spawnSeq;
                            if (frameCode != Integer.MIN_VALUE + 1) {
                                setAction(Integer.MIN_VALUE + 1);
                            }
                        }
                    } else if (velX == 0) {
                        velX = spawnSeq;
                        if (frameCode != 1) {
                            setAction(1);
                        }
                    }
                }
                checkTileCollision();
                break;
            // Pause before a swing. Once cooldown3 has dropped below zero, the swing starts
            // through onHurt as soon as delay is 0. While the cooldown is still running, the unit
            // drops to state 9 and seeks again instead.
            case 8:
                velX = 0;
                if (--cooldown3 < 0) {
                    if (delay == 0) {
                        onHurt(false);
                    }
                } else {
                    state = 9;
                    delay = 0;
                    if (frameIndex != 0 && frameIndex != 6) {
                        setAction(0 | frameGroup);
                    }
                }
                break;
            case 9:
                if (delay == 0) {
                    seekTarget();
                }
                break;
            // Like state 9, but the stored target is signalled once and cleared when seeking
            // resumes.
            case 10:
                if (delay == 0) {
                    seekTarget();
                    if (target != null) {
                        target.handleSceneSignal();
                    }
                    target = null;
                }
                break;
            // Launched reaction. Flight frames 5 to 7 hand over to landing frame 8. Frame 9 is
            // getting up, and it ends awake in idle.
            case 11:
                switch (frameIndex) {
                    case 6:
                    case 7:
                    case 5:
                        if (animDone()) {
                            setAction(8 | frameGroup);
                        }
                        break;
                    case 9:
                        velX = 0;
                        if (animDone()) {
                            resetIdle();
                            awake = true;
                        }
                        break;
                    case 8:
                        // On landing, a dead unit records its kill for state 13's reward path and
                        // starts blinking removal in state 12. Every landing spawns a type 80
                        // effect at this position, with action 1 following this unit; a null
                        // lookup simply skips the effect.
                        if (onGround || pushed) {
                            if (hp <= 0) {
                                dropType = -1;
                                killTime = scene.getTickCount();
                                blinkTimer = BattleUnit.maxLevel;
                                setState(12);
                            }
                            velX = 0;
                            setAction(9 | frameGroup);
                            ChaseActor effect = (ChaseActor) scene.getSpriteByDef(80, -1);
                            if (effect != null) {
                                effect.posX = posX;
                                effect.posY = posY;
                                effect.setAction(1);
                                effect.setTarget(this);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Hit on the ground. Horizontal speed is kept only if an action is queued, and once
            // isOnFloor (the wait timer) is done, frame 8 stands up through frame 9 while any
            // other frame goes idle.
            case 3:
                if (onGround || pushed) {
                    if (!actionQueued) {
                        velX = 0;
                    }
                    if (pauseAnim) {
                        pauseAnim = false;
                    }
                    if (isSkillOver()) {
                        busy = 0;
                        hitCounter = 0;
                        hitStreak = 0;
                    }
                    if (animDone() && isOnFloor()) {
                        velX = 0;
                        actionQueued = false;
                        if (frameIndex == 9) {
                            resetIdle();
                            awake = true;
                        }
                        if (frameIndex == 8) {
                            setAction(9 | frameGroup);
                        } else {
                            resetIdle();
                            awake = true;
                        }
                    } else if (animDone()) {
                        // If the animation ends before the wait does, the last cell is held by
                        // pinning animTick.
                        animTick = sprite.getCellPartCount(frameIndex) - 1;
                    }
                } else if (velY >= 0) {
                    if (isOnFloor()) {
                        setAction(8 | frameGroup);
                        setBounce(0);
                    }
                }
                break;
            // Removal. A unit lying in frame 9 waits for blinkTimer to reach 0; any other frame
            // waits for its animation, which is usually fadeOut. A mode 1 unit releases its link
            // first, so the linked actor appears where this one was.
            case 12:
                velX = 0;
                if (frameIndex == 9) {
                    if (blinkTimer == 0) {
                        if (mode == 0) {
                            remove();
                            busy = 0;
                        } else {
                            releaseLink();
                            remove();
                            busy = 0;
                        }
                    }
                } else if (isAnimDone()) {
                    if (mode == 0) {
                        remove();
                        busy = 0;
                    } else {
                        releaseLink();
                        remove();
                        busy = 0;
                    }
                }
                break;
            // Death fall. Gravity runs every frame. The reward is granted once, on the first
            // grounded frame of frames 3, 4, 5 or 8, because setState(12) then leaves this state.
            // Mode 1 units grant nothing here.
            case 13:
                applyGravity();
                if (onGround || pushed) {
                    if (!actionQueued) {
                        velX = 0;
                    }
                    if (pauseAnim) {
                        pauseAnim = false;
                    }
                } else if (velY >= 0) {
                    setAction(8 | frameGroup);
                    setBounce(0);
                }
                if (isOnFloor()) {
                    switch (frameIndex) {
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            if (onGround || pushed) {
                                velX = 0;
                                actionQueued = false;
                                killTime = scene.getTickCount();
                                if (dropType != -1) {
                                    if (mode == 0) {
                                        dropLoot(spawnId, dropType, killTime);
                                    }
                                } else if (mode == 0) {
                                    screen.updateQuests(type);
                                    giveReward(spawnId, killTime);
                                }
                                // A unit lying in frame 8 stays on screen and blinks in frame 9;
                                // the others fade out with animation 12 before state 12 removes
                                // them.
                                if (frameIndex == 8) {
                                    setAction(9 | frameGroup);
                                    blinkTimer = BattleUnit.maxLevel;
                                } else {
                                    fadeOut();
                                }
                                setState(12);
                            }
                            break;
                        case 6:
                        case 7:
                            if (animDone()) {
                                setAction(8 | frameGroup);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                updateWarp();
                break;
            default:
                break;
        }
        if (delay > 0) {
            delay--;
        }
        if (--cooldown3 < 0) {
            cooldown3--;
        }
    }

    // Moves out of sight, then reappears on the side of the player that is still on screen.
    private void updateWarp() {
        // Three-step warp: fade out, reposition while unseen, then fade back in. The 240-pixel
        // screen width is the same one checkBoundary uses.
        switch (subStep) {
            case 0:
                fadeOut();
                subStep++;
                break;
            case 1:
                if (isAnimDone()) {
                    // Placement is 90 pixels ahead of where the player faces, or 90 pixels behind
                    // if that would leave the screen. Example: player facing right at pixel 100
                    // with the camera at 50 gives 10; since 10 + boxLeft - 10 <= 50 for any
                    // boxLeft <= 50, the unit is moved to 190.
                    int screenLeft = scene.getCamera().cameraX >> 10;
                    int screenTop = (posY >> 10) - (scene.getCamera().cameraY >> 10);
                    int playerX = (scene.getPlayer().posX >> 10);
                    if (scene.getPlayer().facingLeft) {
                        posX = (playerX + 90) << 10;
                        if ((posX >> 10) + boxRight + 10 >= screenLeft + 240) {
                            posX = (playerX - 90) << 10;
                        }
                    } else {
                        posX = (playerX - 90) << 10;
                        if ((posX >> 10) + boxLeft - 10 <= screenLeft) {
                            posX = (playerX + 90) << 10;
                        }
                    }
                    // Fallback: if either choice is still off screen, the unit goes to the screen
                    // centre, 0x1e000 (120 pixels) right of the camera.
                    if (posX >= scene.getCamera().cameraX + 0x3c000 || posX <= scene.getCamera().cameraX) {
                        posX = scene.getCamera().cameraX + 0x1e000;
                    }
                    fadeOut();
                    subStep++;
                }
                break;
            case 2:
                if (isAnimDone()) {
                    setPose(0, true);
                    setState(0);
                    entering = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a swing combo. It only acts when the unit is not already in state 2. consumeStart
     * returning true gives a full combo, and false gives a random shorter one. The unit faces the
     * player: action 2 if the player is to the right, the left variant otherwise.
     */
    protected void onHurt(boolean flag) {
        if (state != 2) {
            state = 2;
            if (consumeStart()) {
                retries = 0;
            } else {
                retries = ResourceReader.randomBelow(comboCount);
            }
            if (posX < scene.getPlayer().posX) {
                setAction(2);
            } else {
                setAction(Integer.MIN_VALUE + 2);
            }
            delay = 5;
        }
    }

    /**
     * Type 80 behaviour keyed on the current frame. Many frames just remove themselves when their
     * animation ends; others follow an actor, damage the player on contact, or run staged
     * sequences tied to a Hero, an EnemyPlane or a spawn.
     */
    private final void updateActionState() {
        switch (frameIndex) {
            case 0:
                // getOwner returns the player, so frame 0 also disappears as soon as the player is
                // inactive.
                if (!getOwner().isActive() || animDone()) {
                    remove();
                }
                break;
            case 1:
                if (animDone()) {
                    remove();
                } else if (animTick == 0 && target != null) {
                    posX = target.posX;
                    posY = target.posY;
                }
                break;
            case 2:
                if (animDone()) {
                    remove();
                }
                break;
            case 3:
                if (animDone()) {
                    remove();
                }
                break;
            case 4:
                if (animDone()) {
                    remove();
                }
                break;
            case 5:
                // Hovers 55 pixels above its PlayerActor target. It is removed when the target's
                // cooldown runs out, when the target reaches state 12, or when the target is gone;
                // a facing mismatch is fixed by re-issuing action 5 with the owner's frame group.
                if (target == null || !target.active) {
                    remove();
                    break;
                }
                PlayerActor owner = (PlayerActor) target;
                posX = target.posX;
                posY = target.posY - (55 << 10);
                if (owner.cooldown <= 0 || owner.state == 12) {
                    remove();
                } else if (facingLeft != owner.facingLeft) {
                    setAction(5 | owner.frameGroup);
                }
                break;
            case 6:
                if (animDone()) {
                    remove();
                }
                break;
            case 10:
                if (animDone()) {
                    remove();
                }
                break;
            case 7:
                if (attacker != null) {
                    posX = attacker.posX;
                    // Rides the attacker at the top of its box.
                    posY = attacker.posY + (attacker.boxTop << 10);
                }
                if (animDone() || (attacker != null && attacker.isAnimDone())) {
                    finished = true;
                    remove();
                }
                break;
            // Projectile that stops during any scene state. On contact it deals calcDamage(575)
            // for variant 4 and calcDamage(15) for others, then switches to action 3 and stops
            // falling.
            case 17:
                if (GameScene.sceneState != 0) {
                    return;
                }
                if (inRange(scene.getPlayer(), 0)) {
                    if (variant == 4) {
                        scene.getPlayer().handleAttackInput(calcDamage(575), !facingLeft);
                    } else {
                        scene.getPlayer().handleAttackInput(calcDamage(15), !facingLeft);
                    }
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(3);
                    gravity = 0;
                    velY = 0;
                }
                moveStep();
                break;
            case 19:
                // Levels other than 2 and 20 deal no damage. The action does not change on
                // contact, so the player is hit on every overlapping frame.
                if (inRange(scene.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        scene.getPlayer().handleAttackInput(190, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        scene.getPlayer().handleAttackInput(760, !facingLeft);
                    }
                }
                moveStep();
                break;
            case 21:
                if (GameScene.sceneState != 0) {
                    return;
                }
                // On a grab hit it switches to frame 22 with a 20-frame countdown.
                if (inRange(scene.getPlayer(), 0)) {
                    scene.getPlayer().handleAttackInput(calcDamage(0), !facingLeft);
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(22);
                    countdown = 20;
                    gravity = 0;
                    velY = 0;
                }
                moveStep();
                break;
            case 22:
                if (GameScene.sceneState != 0) {
                    return;
                }
                // Counting down before the test gives exactly 20 pinned frames from 20. On release
                // the player's gravity is set to 10.
                countdown--;
                posX = scene.getPlayer().posX;
                posY = scene.getPlayer().posY;
                scene.getPlayer().handleDefendInput(!facingLeft);
                if (countdown == 0) {
                    remove();
                    scene.getPlayer().gravity = 10;
                }
                break;
            // Single-hit projectile: it is removed on the frame it connects.
            case 20:
                if (GameScene.sceneState != 0) {
                    return;
                }
                if (inRange(scene.getPlayer(), 0)) {
                    if (mode == 1) {
                        scene.getPlayer().handleAttackInput(calcDamage(575), !facingLeft);
                    } else {
                        scene.getPlayer().handleAttackInput(calcDamage(0), !facingLeft);
                    }
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    remove();
                }
                moveStep();
                break;
            // Frames 16 and 15 form a pair that hands off through Hero flags. Frame 16 raises
            // slipping and waits for wasHit, and frame 15 raises wasHit and waits for slipping, so
            // each waits for its partner before falling. Sub-steps: hide after 5 bounces, raise
            // own flag, jump to targetXPos, land, then wait for ducking.
            case 16:
                if (inRange(scene.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        scene.getPlayer().handleAttackInput(185, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        scene.getPlayer().handleAttackInput(740, !facingLeft);
                    }
                }
                gravity = 0;
                // If the attacker dies at any point, the effect despawns instead of continuing the
                // sequence.
                if (attacker.hp <= 0) {
                    despawn();
                } else {
                    switch (subStep) {
                        case 0:
                            if (arrivedCount >= 5) {
                                setVisible(false);
                                subStep++;
                            }
                            break;
                        case 1:
                            if (isSettled()) {
                                ((Hero) attacker).slipping = true;
                                subStep++;
                                velY = 0;
                                velX = 0;
                            }
                            break;
                        case 2:
                            if (((Hero) attacker).wasHit) {
                                posX = targetXPos;
                                // Falls at 1 << 14, or 16 pixels per frame, with gravity held at
                                // 0.
                                velY = (1 << 14);
                                setAction(16 | attacker.frameGroup);
                                subStep++;
                            }
                            break;
                        case 3:
                            // The test looks at the next position so the fall never passes the
                            // target. Example: posY at 100 pixels, velY at 16 and target at 110
                            // gives 116 >= 110, so the effect snaps to 110 and shakes the camera.
                            if (posY + velY >= targetYPos) {
                                velY = 0;
                                posY = targetYPos;
                                gravity = 0;
                                ((Hero) attacker).leaping = true;
                                scene.getCamera().setShake(2, 3);
                                subStep++;
                            }
                            break;
                        case 4:
                            if (((Hero) attacker).ducking) {
                                remove();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                if (inRange(scene.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        scene.getPlayer().handleAttackInput(185, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        scene.getPlayer().handleAttackInput(740, !facingLeft);
                    }
                }
                gravity = 0;
                if (attacker.hp <= 0) {
                    despawn();
                } else {
                    switch (subStep) {
                        case 0:
                            if (arrivedCount >= 5) {
                                setVisible(false);
                                subStep++;
                            }
                            break;
                        case 1:
                            if (isSettled()) {
                                ((Hero) attacker).wasHit = true;
                                subStep++;
                                velY = 0;
                                velX = 0;
                            }
                            break;
                        case 2:
                            if (((Hero) attacker).slipping) {
                                posX = targetXPos;
                                velY = (1 << 14);
                                setAction(15 | attacker.frameGroup);
                                subStep++;
                            }
                            break;
                        case 3:
                            if (posY + velY >= targetYPos) {
                                velY = 0;
                                gravity = 0;
                                posY = targetYPos;
                                ((Hero) attacker).onGround = true;
                                scene.getCamera().setShake(2, 3);
                                subStep++;
                            }
                            break;
                        case 4:
                            if (((Hero) attacker).ducking) {
                                remove();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
                if (animDone()) {
                    remove();
                }
                break;
            case 13:
                if (inRange(scene.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        scene.getPlayer().handleAttackInput(175, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        scene.getPlayer().handleAttackInput(700, !facingLeft);
                    }
                }
                if (animDone()) {
                    remove();
                }
                break;
            case 12:
                // While on sub-step 0 or 1, a player hit deals level damage, switches to frame 14
                // and skips the sub-step switch for that frame.
                if (subStep == 0 || subStep == 1) {
                    if (inRange(scene.getPlayer(), 0)) {
                        if (GameScreen.levelIndex == 2) {
                            scene.getPlayer().handleAttackInput(170, !facingLeft);
                        } else if (GameScreen.levelIndex == 20) {
                            scene.getPlayer().handleAttackInput(680, !facingLeft);
                        }
                        setAction(14);
                        gravity = 0;
                        velY = 0;
                        break;
                    }
                }
                // Sub-step 0 waits to land and freezes; 1 replays action 13 with a camera shake
                // each frame; 2 waits to land again; 3 either hands its position to the Hero and
                // leaves, or keeps replaying.
                switch (subStep) {
                    case 0:
                        if (onGround) {
                            subStep++;
                            gravity = 0;
                            velX = 0;
                            velY = 0;
                            moveStep();
                        }
                        break;
                    case 1:
                        setAction(13);
                        scene.getCamera().setShake(5, 3);
                        break;
                    case 2:
                        if (onGround) {
                            subStep++;
                            gravity = 0;
                            velX = 0;
                            velY = 0;
                        }
                        break;
                    case 3:
                        if (hasPending) {
                            ((Hero) attacker).setPosition(posX, posY);
                            remove();
                        } else {
                            setAction(13);
                        }
                        scene.getCamera().setShake(5, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                // A hit switches to action 3; landing without a hit switches to action 1.
                if (inRange(scene.getPlayer(), 0)) {
                    scene.getPlayer().handleAttackInput(calcDamage(0), !facingLeft);
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(3);
                    gravity = 0;
                    velY = 0;
                } else if (onGround) {
                    setAction(1);
                }
                break;
            case 26:
                if (animDone()) {
                    remove();
                }
                break;
            case 25:
                // Pinned to the player for the timer started by frame 24. Since removal needs
                // timer < 0, a start of 15 gives 16 frames (15 down to -1).
                posX = scene.getPlayer().posX;
                posY = scene.getPlayer().posY;
                scene.getPlayer().handleDefendInput(!facingLeft);
                timer--;
                if (timer < 0) {
                    remove();
                }
                break;
            case 24: {
                // At animation end it switches to frame 25 with a 15-frame timer and sets the
                // plane's spinFlag.
                EnemyPlane plane = (EnemyPlane) scene.getSprite(linkedId);
                if (plane == null) {
                    despawn();
                } else if (animDone()) {
                    setAction(25);
                    timer = 15;
                    plane.spinFlag = 1;
                }
                break;
            }
            case 23: {
                BattleUnit plane = (EnemyPlane) scene.getSprite(linkedId);
                if (plane == null) {
                    despawn();
                } else if (plane.state == 15) {
                    if (inRange(scene.getPlayer(), 0)) {
                        scene.getPlayer().handleAttackInput(950, !facingLeft);
                        setAction(3);
                        gravity = 0;
                        velY = 0;
                    } else {
                        moveStep();
                    }
                } else if (plane.state == 14) {
                    if (animDone()) {
                        setAction(24);
                    }
                }
                break;
            }
            case 9: {
                // Sweep hit: the draw list is scanned, and every other attackable actor inside box
                // 0 is struck. Type 37 moving against this effect's direction is stopped with
                // state 7 and action 3; otherwise it takes the player's skill damage. Other types
                // get render(0, 0, 0, 6), the hit entry point this class overrides, and the effect
                // then switches to action 3.
                int[] count = {0};
                Actor[] actors = scene.getDrawList(count);
                for (int i = 0; i < count[0]; i++) {
                    if (actors[i] != this && actors[i] != null && isAttackTarget(actors[i]) && inRange(actors[i], 0)) {
                        if (actors[i].type == 37) {
                            if ((velX > 0 && actors[i].facingLeft) || (velX < 0 && !actors[i].facingLeft)) {
                                ((BattleUnit) actors[i]).setState(7);
                                Actor guarded = actors[i];
                                Enemy guard = (Enemy) actors[i];
                                guarded.setAction(3 | actors[i].frameGroup);
                                actors[i].velX = 0;
                            } else {
                                ((BattleUnit) actors[i]).takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
                                scene.addCountdown();
                            }
                        } else {
                            ((BattleUnit) actors[i]).render(0, 0, 0, 6);
                            scene.addCountdown();
                        }
                        setAction(3);
                    }
                }
                moveStep();
                break;
            }
            case 28:
                // Spawner: when its animation ends, it removes itself and configures the sprite of
                // def spawnId2 from setSpawnParams. spawnX and spawnY are used as level and spawn
                // id, both directly and through setSpawn. spawnKind 0 sets bossMode, and any other
                // value sets eventMode.
                if (animDone()) {
                    remove();
                    BattleUnit spawned = (BattleUnit) scene.getSpriteByDef(spawnId2, -1);
                    if (spawned == null) {
                        break;
                    }
                    spawned.pendingRemove = true;
                    if (spawned != null) {
                        scene.getCamera().setTarget(scene.getCamera().cameraX, scene.getCamera().cameraY);
                        if (spawnKind == 0) {
                            GameScreen.bossMode = 1;
                        } else {
                            GameScreen.eventMode = 1;
                        }
                    }
                    spawned.reset();
                    spawned.posX = posX;
                    spawned.posY = posY;
                    spawned.gravity = 0x1400;
                    spawned.level = spawnX;
                    spawned.spawnId = spawnY;
                    setSpawn(spawnX, spawnY, 0);
                    spawned.setSpawn(spawnX, spawnY, 0);
                    spawned.subType = spawnFlag;
                    spawned.visible = true;

                    animLoop = 5;
                    hidden = true;
                    spawned.actionState = spawnMode;
                    // A non-negative spawnTarget leaves the spawned unit asleep, zeroes the
                    // player's hitCount and moves the scene focus to that sprite.
                    if (spawnTarget >= 0) {
                        spawned.awake = false;
                        Fighter player = scene.getPlayer();
                        scene.getPlayer();
                        player.hitCount = 0;
                        scene.setFocus(scene.getSprite(spawnTarget));
                    }
                    if (spawnKind == 1) {
                        // spawnKind 1 records the spawned unit's spawnId in the first zero slot of
                        // bagFlags; if no slot is zero, nothing is recorded, but battleMode is
                        // still set.
                        for (int i = 0; i < screen.bagFlags.length; i++) {
                            if (screen.bagFlags[i] == 0) {
                                screen.bagFlags[i] = ((Actor) spawned).spawnId;
                                break;
                            }
                        }
                        screen.battleMode = 1;
                    }
                    spawned.setAnimation(spawned.frameIndex, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Countdown for frame 22. timer below is the countdown for frame 25.
     */
    int countdown = 0;

    int timer = 0;
    int spawnId2;
    int spawnX;
    int spawnY;
    int spawnFlag;
    int spawnTarget;
    int spawnMode;
    int spawnKind;

    /**
     * Stores the parameters that frame 28 applies when its animation ends, so this must be called
     * before then.
     */
    public void setSpawnParams(final int spawnId, final int x, final int y, int flag, int target, int mode, int kind) {
        spawnMode = mode;
        spawnId2 = spawnId;
        spawnX = x;
        spawnY = y;
        spawnFlag = flag;
        spawnTarget = target;
        spawnKind = kind;
    }

    /**
     * Type 80 frames 17, 20, 21 and 23 accept only key 1; every other case defers to BattleUnit.
     */
    protected boolean onHit(int key) {
        if (type == 80 && (frameIndex == 17 || frameIndex == 20 || frameIndex == 21 || frameIndex == 23)) {
            return key == 1;
        }
        return super.onHit(key);
    }

    /**
     * Fighter hit handler. A dead fighter goes to the death fall and is moved by the offset.
     * Otherwise frame 6 ignores the blow. param 1 always damages and knocks back; other values
     * wait 20 frames, then knock back on a successful hit or get pushed aside with pose 3. Every
     * living fighter leaves this method in state 3.
     */
    protected void render(int param, int dx, int dy, int delay) {
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());
        if (!canBeHit()) {
            return;
        }
        switch (type) {
            case 33:
            case 40:
            case 41:
                if (hp <= 0) {
                    if (getOwner().posX < posX) {
                        retreatTo(delay);
                    } else {
                        retreatTo(delay);
                    }
                    posX += dx;
                    posY += dy;
                    break;
                }

                if (state == 10 && target != null) {
                    target.handleSceneSignal();
                    target = null;
                }

                if (frameIndex != 6) {
                    switch (param) {
                        case 1:
                            takeDamage(delay);
                            applyKnock(delay);
                            break;
                        default:
                            setWait(20);
                            if (takeDamage(delay)) {
                                applyKnock(delay);
                            } else {
                                velX = dx;
                                setPose(3, true);
                                setBounce(3);
                            }
                            if (busy == 1) {
                                applyKnock(delay);
                                if (endAttack(delay)) {
                                    state = 11;
                                    ((Actor) this).spawnId = ((Actor) this).spawnId;
                                    setMove(5, 9);
                                }
                            }
                            break;
                    }
                }
                state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Death for fighters: it enters state 13 once (not if already in 12 or 13), runs initOnce for
     * mode 0, takes the blow and knock-back, and adds a 6-frame wait while getCounter is at most
     * 6.
     */
    private final void retreatTo(int dx) {
        switch (type) {
            case 33:
            case 40:
            case 41:
                if (state != 12 && state != 13) {
                    setState(13);
                    if (mode == 0) {
                        initOnce();
                    }
                }
                takeDamage(dx);
                applyKnock(dx);
                if (getCounter() <= 6) {
                    setBounce(6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stun reaction. Nothing happens while canCombo returns true or stunTimer is non-zero.
     * Otherwise a dead fighter dies, and a living one is knocked back at level 2 into frame 6 and
     * state 3.
     */
    public void onUpdate() {
        if (canCombo()) {
            return;
        }
        if (stunTimer == 0) {
            switch (type) {
                case 33:
                case 40:
                case 41:
                    if (hp <= 0) {
                        if (getOwner().posX < posX) {
                            retreatTo(2);
                        } else {
                            retreatTo(2);
                        }
                    } else {
                        applyKnock(2);
                        setAction(6 | frameGroup);
                        if (state != 3) {
                            state = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the type 62 palette and its 10-frame lifetime.
     */
    private void resetTimers2() {
        palette = 11;
        delay = 10;
    }

    /**
     * Zeroes the animation fields, unless GameCanvas.verifyChecksum15 returns true, in which case
     * they are left as they were.
     */
    private final void startIdle() {
        Object placeholder = null;
        if (com.obvilio.game.GameCanvas.verifyChecksum15()) {
            return;
        }
        animFrame = 0;
        animMode = 0;
        animLoop = 0;
        animStep = 0;
    }

    /**
     * Type 62 hazard. Frame 0 lasts as long as its animation. Frame 1 lives while delay counts
     * down (from 10, removal comes on the 11th frame) and pushes the player through handleBlock
     * with force by variant: 840, 280 or 560. Any other variant applies no push but still clears
     * the hit counters.
     */
    private final void updateTrap() {
        switch (frameIndex) {
            case 0:
                if (animDone()) {
                    remove();
                }
                break;
            case 1:
                if (delay == 0) {
                    remove();
                } else {
                    delay--;
                }
                Fighter player = scene.getPlayer();
                if (inRange(player, 1)) {
                    switch (variant) {
                        case 1:
                            player.handleBlock(!facingLeft, 840);
                            break;
                        case 2:
                            player.handleBlock(!facingLeft, 280);
                            break;
                        case 3:
                            player.handleBlock(!facingLeft, 560);
                            break;
                        default:
                            break;
                    }
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                }
                break;
            default:
                break;
        }
    }

    public final void setTarget(Actor actor) {
        target = actor;
    }

    /**
     * Back to sleeping idle: the wake-distance test in state 0 runs again, after a random delay of
     * up to 5 frames.
     */
    private final void resetIdle() {
        state = 0;
        setAction(0 | frameGroup);
        velX = 0;
        awake = false;
        delay = ResourceReader.randomBelow(5);
        retries = 0;
        palette = 9;
    }

    /**
     * Launch from a hit: fighters enter state 11 with the given fall speed. flag true moves right
     * with the left-facing frame 5, and flag false moves left with the right-facing frame 5.
     */
    public void onSignal(boolean flag, int speed, int fallSpeed) {
        takeDamage(scene.getPlayer().computeSkillPower(), scene.getPlayer().computeMoveSpeed());

        hitCount++;
        if (blocked && !canBeHit()) {
            return;
        }
        switch (type) {
            case 33:
            case 40:
            case 41:
                state = 11;
                velY = fallSpeed;
                if (flag) {
                    setAction(Integer.MIN_VALUE + 5);
                    velX = speed;
                } else {
                    setAction(5);
                    velX = -speed;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An 8-frame pause in state 8, during which updateCombat decides whether to swing.
     */
    private void prepareAttack() {
        state = 8;
        if (frameIndex != 0 && frameIndex != 6) {
            setAction(0 | frameGroup);
        }
        delay = 8;
        velX = 0;
    }

    /**
     * Reach wins: a player in box 0 triggers the attack pause. Otherwise the unit only starts
     * walking while grounded. When the boxes overlap horizontally but the player is not in reach,
     * state 1 starts with velX unchanged, and state 1 later sets it from facing if it is 0.
     */
    private void seekTarget() {
        Actor player = scene.getPlayer();
        if (inRange(player, 0)) {
            prepareAttack();
        } else if (onGround) {
            state = 1;
            if (posX + (boxLeft << 10) > player.posX + (player.boxRight << 10)) {
                setAction(Integer.MIN_VALUE + 1);
                velX = -spawnSeq;
            } else if (posX + (boxRight << 10) < player.posX + (player.boxLeft << 10)) {
                setAction(1);
                velX = spawnSeq;
            }
            lastTargetX = player.posX;
            lastTargetY = player.posY;
            delay = 0;
        }
    }

    /**
     * Landing callback. Type 80 frames 15 and 16 bounce by reversing velY; other effects stop on
     * the ground. Fighters landing in state 11 from frame 6 switch to frame 8 and lose horizontal
     * speed.
     */
    public void onRelease() {
        switch (type) {
            case 80:
                if (frameIndex == 15 || frameIndex == 16) {
                    velY = -velY;
                } else {
                    velY = 0;
                    onGround = true;
                }
                break;
            default:
                velY = 0;
                if (state == 11) {
                    if ((type == 33 || type == 41 || type == 40) && frameIndex == 6) {
                        setAction(8 | frameGroup);
                    }
                    velX = 0;
                }
                onGround = true;
                break;
        }
    }

    public void setAttacker(BattleUnit unit) {
        attacker = unit;
    }

    public void setLinkId(int id) {
        linkedId = id;
    }

    /**
     * Type 76 stays invisible until awake. Fighters are not drawn while warping or inactive, but
     * their skill overlay is always drawn. Type 76's beam is drawn each frame until scene.drawBeam
     * reports true, except in state 3.
     */
    public void drawSprite(Graphics g, int viewX, int viewY) {
        switch (type) {
            case 76:
                if (!awake) {
                    return;
                }
                break;
            default:
                break;
        }

        if (type != 33 && type != 40 && type != 41) {
            super.drawSprite(g, viewX, viewY);
        } else {
            if (isActive() && state != 15) {
                super.drawSprite(g, viewX, viewY);
            }
            drawSkill(g, viewX, viewY);
        }
        switch (type) {
            case 76:
                if (drawPending && state != 3 && scene.drawBeam(g, posX,
                        posY, facingLeft, viewX, viewY, type)) {
                    drawPending = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only free fighters (not held, actState not 1) use the screen-edge clamp; everything else
     * uses BattleUnit's.
     */
    protected boolean clampToEdges() {
        if (!signalHeld && actState != 1) {
            switch (type) {
                case 33:
                case 40:
                case 41:
                    return checkBoundary();
                default:
                    return super.clampToEdges();
            }
        }
        return super.clampToEdges();
    }

    /**
     * Keeps launched (11) or removed (12) fighters on a dirty camera's 240-pixel screen. Example:
     * camera at 500 pixels and boxRight 12, moving right with its edge at 745 >= 740, moves posX
     * to 728 pixels and calls updateState. The left edge aligns the box and calls
     * updateStateDelayed.
     */
    private boolean checkBoundary() {
        GameCanvas camera = scene.getCamera();
        if (!camera.isDirty()) {
            return false;
        }
        if (state != 11 && state != 12) {
            return false;
        }
        if (velX > 0) {
            int edge = posX + (boxRight << 10);
            int limit = camera.cameraX + (240 << 10);
            if (edge >= limit) {
                posX = limit - (boxRight << 10);
                updateState();
                return true;
            }
        } else if (velX < 0) {
            int edge = posX + (boxLeft << 10);
            int limit = camera.cameraX;
            if (edge <= limit) {
                posX = limit - (boxLeft << 10);
                updateStateDelayed();
                return true;
            }
        }
        return false;
    }

    /**
     * Wall stop. A walking fighter drops to zero speed, so updateCombat state 1 re-issues its
     * velocity or handles the blocked-path case. Type 80 frames 15 and 16 bounce vertically and
     * count the bounce.
     */
    public void onStop() {
        switch (type) {
            case 33:
            case 40:
            case 41:
                if (state == 1) {
                    velX = 0;
                }
                break;
            case 80:
                if ((frameIndex == 15) || (frameIndex == 16)) {
                    velY = -velY;
                    incrementArrived();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 76 interaction. State 0 waits for the player in reach and key 16; subType 2 skips the
     * question by setting chestOpened to 2. State 1 waits for chestOpened 1 or 2 to grant the
     * reward and open, or for chestClosed to go back to state 0. State 2 finishes the animation
     * and resets chestOpened.
     */
    private void updateEnter() {
        int key = this.screen.getCanvas().getKeyCode();
        switch (state) {
            case 0:
                if (inRange(scene.getPlayer(), 0)) {
                    GameScreen current = this.screen;
                    if (key == 16) {
                        state++;
                        if (subType == 2) {
                            this.screen.chestOpened = 2;
                        } else {
                            this.screen.askOpenChest(subType);
                        }
                        // The key is cleared so the same press is not read again on the next
                        // frame.
                        this.screen.getCanvas().clearKey();
                    }
                }
                break;
            case 1:
                if (this.screen.chestOpened == 1 || this.screen.chestOpened == 2) {
                    if (targetSlot != 0) {
                        // A linked object grants at the level delivered through onTick; an
                        // unlinked one uses 100.
                        giveReward(entryIndex, entryLevel);
                    } else {
                        giveReward(entryIndex, 100);
                    }
                    if (!facingLeft) {
                        setAction(1);
                    } else {
                        setAction(Integer.MIN_VALUE + 1);
                    }
                    scene.startBeam(posX, posY,
                        facingLeft, 10, 10);
                    drawPending = true;
                    state++;
                }
                if (this.screen.chestClosed == 1) {
                    state = 0;
                    this.screen.chestClosed = 0;
                }
                break;
            case 2:
                if (animDone()) {
                    if (!facingLeft) {
                        setAction(2);
                    } else {
                        setAction(Integer.MIN_VALUE + 2);
                    }
                    state++;
                    this.screen.chestOpened = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only type 76 listens: another object's load passes its spawnId here, which becomes this
     * object's reward size.
     */
    protected void onTick(int i) {
        switch (type) {
            case 76:
                entryLevel = i;
                break;
            default:
                break;
        }
    }

    /**
     * Left-edge callback from checkBoundary. Fighters turn around. Type 80 frames 15 and 16 count
     * a bounce and reverse horizontally, re-issuing the frame without the sign bit (right-facing);
     * frame 17 becomes action 3, and frames 20 and 21 vanish.
     */
    protected void updateStateDelayed() {
        switch (type) {
            case 33:
            case 40:
            case 41:
                onStateEnd();
                break;
            case 80:
                switch (frameIndex) {
                    case 15:
                    case 16:
                        incrementArrived();
                        setAction(frameIndex);
                        velX = -velX;
                        return;
                    case 17:
                        setAction(3);
                        return;
                    case 20:
                    case 21:
                        remove();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Right-edge twin of updateStateDelayed: the same per-frame handling, except that bouncing
     * frames are re-issued with the sign bit set, which faces them left.
     */
    protected void updateState() {
        switch (type) {
            case 33:
            case 40:
            case 41:
                onStateEnd();
                break;
            case 80:
                switch (frameIndex) {
                    case 15:
                    case 16:
                        incrementArrived();
                        setAction(frameIndex
                            | Integer.MIN_VALUE);
                        velX = -velX;
                        return;
                    case 17:
                        setAction(3);
                        return;
                    case 20:
                    case 21:
                        remove();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Arms the frame 15 and 16 sequence: a new landing point, a zero bounce count, and sub-step 0.
     */
    public void setTargetPos(int x, int y) {
        arrivedCount = 0;
        targetXPos = x;
        targetYPos = y;
        subStep = 0;
    }

    private void incrementArrived() {
        arrivedCount++;
    }

    /**
     * Wakes the unit and clears hitStop; fighters return to state 0, so their next update re-seeks
     * the player.
     */
    public void onHitTarget2(int param, int dx, int dy) {
        awake = true;
        hitStop = 0;
        switch (type) {
            case 33:
            case 40:
            case 41:
                setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Re-levels an existing unit. Type 41 keeps its previous attackPower, and type 33 does not
     * reset spawnSeq; maxHp follows the new hp.
     */
    protected void setSpawn(int count, int waveId, int facing) {
        spawnFacing = facing;
        level = count;
        spawnId = waveId;
        switch (type) {
            case 33:
                hp = scaleHp(150);
                attackPower = calcDamage(0);
                break;
            case 40:
                hp = 335;
                if (mode == 1) {
                    attackPower = calcDamage(575);
                } else {
                    attackPower = calcDamage(0);
                }
                spawnSeq = 4096;
                break;
            case 41:
                hp = 735;
                spawnSeq = 4096;
                break;
            default:
                break;
        }
        maxHp = hp;
    }

    /**
     * Walk speed is 4096 (4 pixels per frame), or 0x1800 (6 pixels) for variant 1.
     */
    public void onStart() {
        alertRaised = false;

        spawnSeq = 4096;
        if (variant == 1) {
            spawnSeq = 0x1800;
        }
    }

    /**
     * The first argument is stored as the link index, and the second as the link kind that
     * releaseLink switches on.
     */
    public void setLink(int type, int param) {
        linkIndex = type;
        linkType = param;
    }

    private void releaseLink() {
        if (linkIndex == -1) {
            return;
        }
        switch (linkType) {
            case 1:
                GameScene.actors[linkIndex].active = true;
                GameScene.actors[linkIndex].posX = posX;
                GameScene.actors[linkIndex].posY = posY;
                break;
            case 2:
                ((EnemyPlane) scene.getSprite(linkIndex)).bombCount--;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the followed actor used by type 80 frames. getOwner below returns the player, not
     * this value.
     */
    public final void setOwner(Actor actor) { setTarget(actor); }

    /**
     * Removal goes through handleSceneSignal.
     */
    protected void remove() { handleSceneSignal(); }

    /**
     * animDone and isSettled both read isAnimDone, so sub-step 1 of frames 15 and 16 advances when
     * the animation ends.
     */
    protected boolean animDone() { return isAnimDone(); }

    protected boolean isSettled() { return isAnimDone(); }

    protected int calcDamage(int base) { return getExpNeed(base); }

    protected int scaleHp(int bonus) { return addLevelBonus(bonus); }

    protected boolean inRange(Actor other, int box) { return checkHitBox(other, box); }

    protected void moveStep() { checkTileCollision(); }

    protected void applyKnock(int level) { chooseAction(level); }

    protected void despawn() { trigger(); }

    protected void setBounce(int t) { setWait(t); }

    /**
     * A state 3 floor check is really the wait timer that setBounce and setWait start.
     */
    protected boolean isOnFloor() { return isWaitDone(); }

    protected Fighter getOwner() { return getPlayer(); }

    protected boolean takeDamage(int damage) { return tryAttack(damage); }

    protected boolean canBeHit() { return canAct(); }

    protected void resetTimers() { clearPhase(); }

    protected boolean canLeap(int dist) { return isPlayerWithin(dist); }

    protected void leap(int velx) { startAttack(velx); }

    protected void setPose(int ani, boolean face) { setAnimationFacing(ani, face); }

    protected boolean dropLoot(int index, int type, int tick) { return dispatchHit(index, type, tick); }

    protected void giveReward(int x, int size) { dropItems(x, size); }

    public void playAnimation(int code) { setAction(code); }

    public void setVisible(boolean on) { visible = on; }

    /**
     * Plays animation 12 without changing facing; updateWarp and state 12 wait for it with
     * isAnimDone.
     */
    private void fadeOut() { setAnimation(12, false); }
}

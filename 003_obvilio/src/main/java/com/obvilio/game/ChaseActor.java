package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class ChaseActor extends BattleUnit {

    public boolean finished;

    private boolean alertRaised;

    /**
     * Positions and ranges are in 1/1024 pixel units (posX >> 10 gives pixels). 122880 is 120 <<
     * 10, a 120 px horizontal wake distance. setupFighter widens it to 184320, which is 180 px.
     */
    private int chaseRange = 122880;

    private int delay;

    private int retries = 0;

    private int cooldown3;

    private int pendingState2 = 0;

    private int hitCount = 0;

    private int stunTimer;

    boolean blocked = false;

    int lastTargetX;

    int lastTargetY;

    BattleUnit attacker;
    int linkedId;

    private int entryIndex;

    private int targetSlot;

    private boolean drawPending;

    private int entryLevel;

    public int arrivedCount = 0;

    private int targetXPos;
    private int targetYPos;

    private int linkIndex;
    private int linkType;

    public boolean hasPending;

    Actor target;

    public ChaseActor(int spriteId, SpriteData data) {
        super(spriteId, data);
    }

    public final void reset() {
        super.reset();
        resetTimers();
        drawPending = false;
        triggered = false;
        initAnim();
        switch (typeId) {
            case 33:
                setupFighter();
                hp = scaleHp(150);
                spawnSeq = 4096;
                attackPower = calcDamage(0);
                break;
            case 40:
                setupFighter();
                hp = 335;
                if (difficulty == 1) {
                    attackPower = calcDamage(575);
                } else {
                    attackPower = calcDamage(0);
                }
                holdTime = defaultHoldTime;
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
                drawLayer = 11;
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
        // Taken after the switch so the half-hp threshold uses the type's starting hp.
        maxHp = hp;
    }

    private void setupFighter() {
        startPlay();
        setVisible(true);
        resetIdle();
        chaseRange = 184320;
        onStart();
    }

    /**
     * Spawn bytes are read as signed Java bytes: bytes[7] is the base level, bytes[8] the spawn
     * id, bytes[9] a random bonus range. For example bytes[7]=3 and bytes[9]=4 give level 4 to 7,
     * and bytes[9]=0 gives exactly 3. Type 76 keeps triggered, holdTime, stunTimer, hitCount and
     * blocked across loads.
     */
    public final boolean load(byte[] bytes) {
        super.load(bytes);
        resetTimers();
        drawPending = false;

        if (typeId != 76) {
            triggered = false;
            holdTime = defaultHoldTime;
            stunTimer = 0;
            hitCount = 0;
            blocked = false;
        }
        // The length test is needed because bytes[9] is read. The type 76 branch below reads
        // bytes[7] with no check, so its data must hold at least eight bytes.
        if (bytes.length >= 10 && (typeId == 33 || typeId == 40 || typeId == 41)) {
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
        switch (typeId) {
            case 33:
                setupFighter();
                hp = scaleHp(150);
                spawnSeq = 4096;
                attackPower = calcDamage(0);
                break;
            case 40:
                setupFighter();
                hp = 335;
                if (difficulty == 1) {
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
                prepareEntry();
                entryIndex = bytes[7];
                // A targetSlot of 0 means no link: the entry starts awake in state 0. A linked
                // unit receives this id through onTick and the entry waits hidden in state 4. A
                // missing linked unit despawns the entry.
                if (targetSlot == 0) {
                    state = 0;
                    awake = true;
                } else if (world.find(targetSlot) != null) {
                    ((BattleUnit) world.find(targetSlot)).onTick(id);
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
     * On low-detail devices the animation fields are left as they were.
     */
    private final void startPlay() {
        Object placeholder = null;
        if (DeviceProfile.lowDetail()) {
            return;
        }
        animFrame = 0;
        animMode = 1;
        animLoop = 1;
        animStep = 0;
        animDelay = 0;
    }

    public final void updateAi() {
        switch (typeId) {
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
     * Turns a walking fighter around and replays the walk action. Called at walls and screen
     * edges.
     */
    protected void onStateEnd() {
        if (state == 1) {
            vx = -vx;
            facingLeft = !facingLeft;
            playAction(1, false);
        }
    }

    /**
     * For key 0 a fighter turns around unless the camera is locked while input is live. In that
     * case it turns only once fully past the player and still moving away: its right edge left of
     * the player's left edge with vx < 0, or its left edge right of the player's right edge with
     * vx > 0. Box offsets are pixels, shifted by 10 to match posX.
     */
    protected boolean checkExtraKey(int i) {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                if (!(screen.keys.anyPressed() && !world.paused)) {
                    if (i == 0) {
                        onStateEnd();
                        return true;
                    }
                } else if (isLocked()) {
                    if (i == 0) {
                        if ((posX + (boxRight << 10) < world.getPlayer().posX + (world.getPlayer().boxLeft << 10)
                              && vx < 0) || ((posX + (boxLeft << 10)) > world.getPlayer().posX + (world.getPlayer().boxRight << 10) && vx > 0)) {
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
     * Grade 1 fighters warp once when hp falls to half, using integer division: maxHp 335 gives a
     * threshold of 167. alertRaised stops repeats until onStart clears it.
     */
    private void checkLowHealth() {
        if (grade == 1 && !alertRaised && hp <= (maxHp / 2)) {
            alertRaised = true;
            resetIdle();
            setState(15);
        }
    }

    private void updateCombat() {
        Player player = world.getPlayer();
        if (stunTimer > 0) {
            stunTimer--;
        }
        // Outside normal play (sceneState nonzero) living fighters freeze in idle. In scene states
        // 4, 8, 9 and 20 the current action is left running.
        if (GameScene.sceneState != 0 && hp > 0) {
            state = 0;
            vx = 0;
            if (GameScene.sceneState != 8 && GameScene.sceneState != 20 && GameScene.sceneState != 4 && GameScene.sceneState != 9 && action != 0) {
                setAction(0 | flipMask);
            }
            return;
        }
        checkLowHealth();
        switch (state) {
            case 0:
                vx = 0;
                if (!awake) {
                    // Wakes only when the player is within chaseRange horizontally, then widens
                    // the range to 180 px. The random delay staggers fighters that wake on the
                    // same tick.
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
                    delay = ResourceReader.randomBelow(5);
                }
                if (delay == 0) {
                    seekTarget();
                }
                break;
            case 2:
                vx = 0;
                // The post-increment counts only finished swings, because the && skips it until
                // animDone() is true. With retries starting at 0 and comboCount 3, the test reads
                // 0, 1 and then 2, so the combo ends after the third swing. A random start from
                // onHurt gives fewer swings.
                if (animDone() && retries++ >= comboCount - 1) {
                    state = 9;
                    delay = 5;
                    if (action != 0) {
                        setAction(0 | flipMask);
                    }
                    cooldown3 = 20;
                }

                if (inRange(player, 1)) {
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    player.takeHit(attackPower, !facingLeft);
                }
                break;
            case 1:
                if (hasObstacle()) {
                    // Blocked while walking. If this unit has moved more than 8 px (0x2000) since
                    // the player's position was last taken and the player is still out of reach,
                    // it tries a leap. Types 40 and 41 and grade 1 pass 0x20000 (128 px) to
                    // canLeap, the rest pass 0x16800 (90 px). Otherwise it stops and winds up an
                    // attack.
                    if (Math.abs(posX - lastTargetX) > 0x2000 && !inRange(world.getPlayer(), 0)) {
                        if (typeId == 40 || typeId == 41 || grade == 1) {
                            if (canLeap(0x20000)) {
                                playAction(action, true);
                                leap(spawnSeq);
                            }
                        } else if (canLeap(0x16800)) {
                            playAction(action, true);
                            leap(spawnSeq);
                        }
                    } else {
                        prepareAttack();
                    }
                } else {
                    // Refreshed on every unblocked tick, so the 8 px test above measures from the
                    // player's position when the path was last clear.
                    lastTargetX = player.posX;
                    if (facingLeft) {
                        // Velocity and walk action are set only when standing still, and setAction
                        // only when the code differs, so the walk animation is not restarted every
                        // tick.
                        if (vx == 0) {
                            vx = -spawnSeq;
                            if (actionCode != Integer.MIN_VALUE + 1) {
                                setAction(Integer.MIN_VALUE + 1);
                            }
                        }
                    } else if (vx == 0) {
                        vx = spawnSeq;
                        if (actionCode != 1) {
                            setAction(1);
                        }
                    }
                }
                updateMove();
                break;
            case 8:
                vx = 0;
                // cooldown3 is set to 20 when a combo ends. While it is still non-negative, the
                // wind-up falls back to state 9 and seeks again instead of attacking. Once it goes
                // negative and delay is zero, onHurt starts a new combo.
                if (--cooldown3 < 0) {
                    if (delay == 0) {
                        onHurt(false);
                    }
                } else {
                    state = 9;
                    delay = 0;
                    if (action != 0 && action != 6) {
                        setAction(0 | flipMask);
                    }
                }
                break;
            case 9:
                if (delay == 0) {
                    seekTarget();
                }
                break;
            case 10:
                if (delay == 0) {
                    seekTarget();
                    if (target != null) {
                        target.remove();
                    }
                    target = null;
                }
                break;
            case 11:
                switch (action) {
                    case 6:
                    case 7:
                    case 5:
                        if (animDone()) {
                            setAction(8 | flipMask);
                        }
                        break;
                    case 9:
                        vx = 0;
                        if (animDone()) {
                            resetIdle();
                            awake = true;
                        }
                        break;
                    case 8:
                        // On landing, a dead unit goes to state 12 with deathTimer. Every landing
                        // lies down (action 9) and spawns a type 80 effect that follows this unit.
                        // spawn may return null.
                        if (grounded || landed) {
                            if (hp <= 0) {
                                dropType = -1;
                                killTime = world.tick;
                                deathTimer = BattleUnit.maxLevel;
                                setState(12);
                            }
                            vx = 0;
                            setAction(9 | flipMask);
                            ChaseActor effect = (ChaseActor) world.spawn(80, -1);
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
            case 3:
                if (grounded || landed) {
                    if (!keepMoving) {
                        vx = 0;
                    }
                    if (knocked) {
                        knocked = false;
                    }
                    if (hitFrame()) {
                        busy = 0;
                        hitCounter = 0;
                        hitStreak = 0;
                    }
                    // If the animation ends off the floor, the last frame is held until the unit
                    // lands.
                    if (animDone() && isOnFloor()) {
                        vx = 0;
                        keepMoving = false;
                        if (action == 9) {
                            resetIdle();
                            awake = true;
                        }
                        if (action == 8) {
                            setAction(9 | flipMask);
                        } else {
                            resetIdle();
                            awake = true;
                        }
                    } else if (animDone()) {
                        frame = Frames.count(action) - 1;
                    }
                } else if (vy >= 0) {
                    if (isOnFloor()) {
                        setAction(8 | flipMask);
                        setBounce(0);
                    }
                }
                break;
            case 12:
                vx = 0;
                if (action == 9) {
                    // Action 9 waits for deathTimer to reach zero, and other actions wait for the
                    // animation. At nonzero difficulty releaseLink runs before removal.
                    if (deathTimer == 0) {
                        if (difficulty == 0) {
                            remove();
                            busy = 0;
                        } else {
                            releaseLink();
                            remove();
                            busy = 0;
                        }
                    }
                } else if (!animating) {
                    if (difficulty == 0) {
                        remove();
                        busy = 0;
                    } else {
                        releaseLink();
                        remove();
                        busy = 0;
                    }
                }
                break;
            case 13:
                updateFall();
                if (grounded || landed) {
                    if (!keepMoving) {
                        vx = 0;
                    }
                    if (knocked) {
                        knocked = false;
                    }
                } else if (vy >= 0) {
                    setAction(8 | flipMask);
                    setBounce(0);
                }
                if (isOnFloor()) {
                    switch (action) {
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            if (grounded || landed) {
                                vx = 0;
                                keepMoving = false;
                                killTime = world.tick;
                                // Rewards are given only at difficulty 0. dropType -1 means a
                                // normal kill that is counted and rewarded, and any other value
                                // drops loot. killTime is stamped first so both paths use the same
                                // tick.
                                if (dropType != -1) {
                                    if (difficulty == 0) {
                                        dropLoot(spawnId, dropType, killTime);
                                    }
                                } else if (difficulty == 0) {
                                    world.addKill(typeId);
                                    giveReward(spawnId, killTime);
                                }
                                if (action == 8) {
                                    setAction(9 | flipMask);
                                    deathTimer = BattleUnit.maxLevel;
                                } else {
                                    fadeOut();
                                }
                                setState(12);
                            }
                            break;
                        case 6:
                        case 7:
                            if (animDone()) {
                                setAction(8 | flipMask);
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
        switch (step) {
            case 0:
                fadeOut();
                step++;
                break;
            case 1:
                if (!animating) {
                    // updateWarp puts the unit 90 px behind the player, on the side the player
                    // faces away from, and tries the other side if the first is off screen.
                    int screenLeft = (posX >> 10) - (world.getCamera().left >> 10);
                    int screenTop = (posY >> 10) - (world.getCamera().top >> 10);
                    int playerX = (world.getPlayer().posX >> 10);
                    if (world.getPlayer().facingLeft) {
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
                    // 0x3c000 is 240 px and 0x1e000 is 120 px. A spot outside the 240 px view
                    // falls back to its middle: with camera.left at 1000 px, posX becomes 1120 <<
                    // 10.
                    if (posX >= world.getCamera().left + 0x3c000 || posX <= world.getCamera().left) {
                        posX = world.getCamera().left + 0x1e000;
                    }
                    // This second fadeOut runs at the new spot. Step 2 waits for it to finish
                    // before returning to idle.
                    fadeOut();
                    step++;
                }
                break;
            case 2:
                if (!animating) {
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
     * Starts the attack state 2 only when not already in it. The combo starts at zero when
     * consumeStart allows, otherwise at a random offset. A unit left of the player uses the
     * unflipped action.
     */
    protected void onHurt(boolean flag) {
        if (state != 2) {
            state = 2;
            if (consumeStart()) {
                retries = 0;
            } else {
                retries = ResourceReader.randomBelow(comboCount);
            }
            if (posX < world.getPlayer().posX) {
                setAction(2);
            } else {
                setAction(Integer.MIN_VALUE + 2);
            }
            delay = 5;
        }
    }

    private final void updateActionState() {
        switch (action) {
            case 0:
                if (!getOwner().isActive() || animDone()) {
                    remove();
                }
                break;
            case 1:
                if (animDone()) {
                    remove();
                } else if (frame == 0 && target != null) {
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
                if (target == null || !target.alive) {
                    remove();
                    break;
                }
                PlayerActor owner = (PlayerActor) target;
                posX = target.posX;
                // The effect sits 55 px (55 << 10) above its target.
                posY = target.posY - (55 << 10);
                if (owner.chargeTime <= 0 || owner.state == 12) {
                    remove();
                } else if (facingLeft != owner.facingLeft) {
                    setAction(5 | owner.flipMask);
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
                    posY = attacker.posY + (attacker.offsetY << 10);
                }
                if (animDone() || attacker.animDone()) {
                    finished = true;
                    remove();
                }
                break;
            case 17:
                if (GameScene.sceneState != 0) {
                    return;
                }
                if (inRange(world.getPlayer(), 0)) {
                    if (variant == 4) {
                        world.getPlayer().takeHit(calcDamage(575), !facingLeft);
                    } else {
                        world.getPlayer().takeHit(calcDamage(15), !facingLeft);
                    }
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(3);
                    holdTime = 0;
                    vy = 0;
                }
                moveStep();
                break;
            case 19:
                if (inRange(world.getPlayer(), 0)) {
                    // Fixed damage applies only on levels 2 and 20, and other levels take none.
                    // Level 20 deals four times level 2: 190 against 760 here, 185/740, 175/700
                    // and 170/680 below.
                    if (GameScreen.levelIndex == 2) {
                        world.getPlayer().takeHit(190, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        world.getPlayer().takeHit(760, !facingLeft);
                    }
                }
                moveStep();
                break;
            case 21:
                if (GameScene.sceneState != 0) {
                    return;
                }
                if (inRange(world.getPlayer(), 0)) {
                    world.getPlayer().takeHit(calcDamage(0), !facingLeft);
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(22);
                    // The grab switches to action 22 and pins the player for 20 ticks, after which
                    // the player's holdTime is set to 10.
                    countdown = 20;
                    holdTime = 0;
                    vy = 0;
                }
                moveStep();
                break;
            case 22:
                if (GameScene.sceneState != 0) {
                    return;
                }
                countdown--;
                posX = world.getPlayer().posX;
                posY = world.getPlayer().posY;
                world.getPlayer().grab(!facingLeft);
                if (countdown == 0) {
                    remove();
                    world.getPlayer().holdTime = 10;
                }
                break;
            case 20:
                if (GameScene.sceneState != 0) {
                    return;
                }
                if (inRange(world.getPlayer(), 0)) {
                    if (difficulty == 1) {
                        world.getPlayer().takeHit(calcDamage(575), !facingLeft);
                    } else {
                        world.getPlayer().takeHit(calcDamage(0), !facingLeft);
                    }
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    remove();
                }
                moveStep();
                break;
            case 16:
                if (inRange(world.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        world.getPlayer().takeHit(185, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        world.getPlayer().takeHit(740, !facingLeft);
                    }
                }
                holdTime = 0;
                if (attacker.hp <= 0) {
                    despawn();
                } else {
                    // Actions 16 and 15 mirror each other with the Hero flags swapped. 16 sets
                    // slipping and waits for wasHit, while 15 sets wasHit and waits for slipping,
                    // so a pair hands off to each other. Steps: after 5 arrivals it hides, waits
                    // to settle, drops from targetXPos at 16 px per tick (1 << 14), lands, shakes
                    // the camera, and is removed when the Hero ducks.
                    switch (step) {
                        case 0:
                            if (arrivedCount >= 5) {
                                setVisible(false);
                                step++;
                            }
                            break;
                        case 1:
                            if (isSettled()) {
                                ((Hero) attacker).slipping = true;
                                step++;
                                vy = 0;
                                vx = 0;
                            }
                            break;
                        case 2:
                            if (((Hero) attacker).wasHit) {
                                posX = targetXPos;
                                vy = (1 << 14);
                                setAction(16 | attacker.flipMask);
                                step++;
                            }
                            break;
                        case 3:
                            // The test adds vy before moving, so the drop snaps to targetYPos
                            // instead of overshooting it.
                            if (posY + vy >= targetYPos) {
                                vy = 0;
                                posY = targetYPos;
                                holdTime = 0;
                                ((Hero) attacker).leaping = true;
                                world.getCamera().shake(2, 3);
                                step++;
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
                if (inRange(world.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        world.getPlayer().takeHit(185, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        world.getPlayer().takeHit(740, !facingLeft);
                    }
                }
                holdTime = 0;
                if (attacker.hp <= 0) {
                    despawn();
                } else {
                    switch (step) {
                        case 0:
                            if (arrivedCount >= 5) {
                                setVisible(false);
                                step++;
                            }
                            break;
                        case 1:
                            if (isSettled()) {
                                ((Hero) attacker).wasHit = true;
                                step++;
                                vy = 0;
                                vx = 0;
                            }
                            break;
                        case 2:
                            if (((Hero) attacker).slipping) {
                                posX = targetXPos;
                                vy = (1 << 14);
                                setAction(15 | attacker.flipMask);
                                step++;
                            }
                            break;
                        case 3:
                            if (posY + vy >= targetYPos) {
                                vy = 0;
                                holdTime = 0;
                                posY = targetYPos;
                                ((Hero) attacker).onGround = true;
                                world.getCamera().shake(2, 3);
                                step++;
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
                if (inRange(world.getPlayer(), 0)) {
                    if (GameScreen.levelIndex == 2) {
                        world.getPlayer().takeHit(175, !facingLeft);
                    } else if (GameScreen.levelIndex == 20) {
                        world.getPlayer().takeHit(700, !facingLeft);
                    }
                }
                if (animDone()) {
                    remove();
                }
                break;
            case 12:
                // A hit in steps 0 or 1 switches to action 14, and the break skips the step logic
                // for that tick.
                if (step == 0 || step == 1) {
                    if (inRange(world.getPlayer(), 0)) {
                        if (GameScreen.levelIndex == 2) {
                            world.getPlayer().takeHit(170, !facingLeft);
                        } else if (GameScreen.levelIndex == 20) {
                            world.getPlayer().takeHit(680, !facingLeft);
                        }
                        setAction(14);
                        holdTime = 0;
                        vy = 0;
                        break;
                    }
                }
                switch (step) {
                    case 0:
                        if (grounded) {
                            step++;
                            holdTime = 0;
                            vx = 0;
                            vy = 0;
                            moveStep();
                        }
                        break;
                    case 1:
                        setAction(13);
                        world.getCamera().shake(5, 3);
                        break;
                    case 2:
                        if (grounded) {
                            step++;
                            holdTime = 0;
                            vx = 0;
                            vy = 0;
                        }
                        break;
                    case 3:
                        if (hasPending) {
                            ((Hero) attacker).setPosition(posX, posY);
                            remove();
                        } else {
                            setAction(13);
                        }
                        world.getCamera().shake(5, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                if (inRange(world.getPlayer(), 0)) {
                    world.getPlayer().takeHit(calcDamage(0), !facingLeft);
                    busy = 0;
                    hitCounter = 0;
                    hitStreak = 0;
                    setAction(3);
                    holdTime = 0;
                    vy = 0;
                } else if (grounded) {
                    setAction(1);
                }
                break;
            case 26:
                if (animDone()) {
                    remove();
                }
                break;
            case 25:
                posX = world.getPlayer().posX;
                posY = world.getPlayer().posY;
                world.getPlayer().grab(!facingLeft);
                timer--;
                if (timer < 0) {
                    remove();
                }
                break;
            case 24: {
                EnemyPlane plane = (EnemyPlane) world.find(linkedId);
                if (animDone()) {
                    // timer starts at 15 and removal happens below zero, so the grab in action 25
                    // lasts 16 ticks.
                    setAction(25);
                    timer = 15;
                    plane.spinFlag = 1;
                }
                break;
            }
            case 23: {
                BattleUnit plane = (EnemyPlane) world.find(linkedId);
                if (plane == null) {
                    despawn();
                } else if (plane.state == 15) {
                    if (inRange(world.getPlayer(), 0)) {
                        world.getPlayer().takeHit(950, !facingLeft);
                        setAction(3);
                        holdTime = 0;
                        vy = 0;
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
                // count is an out parameter for the number of collected actors. The loop does not
                // stop at the first hit, so one tick can strike several actors; each hit sets
                // action 3.
                int[] count = {0};
                Actor[] actors = world.collectActors(count);
                for (int i = 0; i < count[0]; i++) {
                    if (actors[i] != this && actors[i] != null && canHit(actors[i]) && inRange(actors[i], 0)) {
                        if (actors[i].typeId == 37) {
                            // A type 37 actor blocks when this unit moves toward its face, meaning
                            // vx > 0 against a left-facing guard or the reverse. A block puts the
                            // guard in state 7 with its guard animation. Otherwise the hit counts
                            // with the player's attack type and level.
                            if ((vx > 0 && actors[i].facingLeft) || (vx < 0 && !actors[i].facingLeft)) {
                                ((BattleUnit) actors[i]).setState(7);
                                Actor guarded = actors[i];
                                GuardActor guard = (GuardActor) actors[i];
                                guarded.setAction(3 | actors[i].flipMask);
                                actors[i].vx = 0;
                            } else {
                                ((BattleUnit) actors[i]).registerHit(world.getPlayer().getAttackType(), world.getPlayer().getAttackLevel());
                                world.addCombo();
                            }
                        } else {
                            ((BattleUnit) actors[i]).onHitTarget(0, 0, 0, 6);
                            world.addCombo();
                        }
                        setAction(3);
                    }
                }
                moveStep();
                break;
            }
            case 28:
                if (animDone()) {
                    remove();
                    // Spawns spawnId2 where this effect stands. spawned.reset() runs before
                    // setSpawn, so the hp and attack from setSpawn's count are the ones kept.
                    // holdTime 0x1400 is 5 << 10.
                    BattleUnit spawned = (BattleUnit) world.spawn(spawnId2, -1);
                    spawned.spawned = true;
                    if (spawned != null) {
                        world.view.moveTo(world.view.left, world.view.top);
                        if (spawnKind == 0) {
                            GameScreen.bossMode = 1;
                        } else {
                            GameScreen.eventMode = 1;
                        }
                    }
                    spawned.reset();
                    spawned.posX = posX;
                    spawned.posY = getOwner().posY;
                    spawned.holdTime = 0x1400;
                    spawned.level = spawnX;
                    spawned.spawnId = spawnY;
                    setSpawn(spawnX, spawnY, 0);
                    spawned.setSpawn(spawnX, spawnY, 0);
                    spawned.eventParam = spawnFlag;
                    spawned.setVisible(true);

                    animLoop = 5;
                    hidden = true;
                    spawned.behavior = spawnMode;
                    // A non-negative spawnTarget keeps the new unit asleep, zeroes the player's
                    // chain and focuses the view on that target.
                    if (spawnTarget >= 0) {
                        spawned.awake = false;
                        Player player = world.getPlayer();
                        world.getPlayer();
                        player.chain = 0;
                        world.focus(spawnTarget);
                    }
                    if (spawnKind == 1) {
                        // A zero entry marks a free slot, and only the first free one is taken.
                        // register() runs even when every slot is full.
                        for (int i = 0; i < screen.eventSlots.length; i++) {
                            if (screen.eventSlots[i] == 0) {
                                screen.eventSlots[i] = spawned.id;
                                break;
                            }
                        }
                        spawned.register();
                    }
                    spawned.playAction(spawned.action, true);
                }
                break;
            default:
                break;
        }
    }

    int countdown = 0;

    int timer = 0;
    int spawnId2;
    int spawnX;
    int spawnY;
    int spawnFlag;
    int spawnTarget;
    int spawnMode;
    int spawnKind;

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
     * Damaging effects 17, 20, 21 and 23 accept only key 1.
     */
    protected boolean acceptsKey(int key) {
        if (typeId == 80 && (action == 17 || action == 20 || action == 21 || action == 23)) {
            return key == 1;
        }
        return super.acceptsKey(key);
    }

    /**
     * registerHit runs before the canBeHit test, so hits are recorded even when ignored. A hit
     * always leaves a living fighter in state 3. While in action 6, the damage and knock steps are
     * skipped.
     */
    protected void onHitTarget(int param, int dx, int dy, int delay) {
        registerHit(world.getPlayer().getAttackType(), world.getPlayer().getAttackLevel());
        if (!canBeHit()) {
            return;
        }
        switch (typeId) {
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
                    target.remove();
                    target = null;
                }

                if (action != 6) {
                    // param 1 always knocks back. Otherwise there is a 20-tick hit stop, and
                    // knock-back follows only if takeDamage returns true; if not, the unit is
                    // pushed by dx with pose 3 and bounce 3.
                    switch (param) {
                        case 1:
                            takeDamage(delay);
                            applyKnock(delay);
                            break;
                        default:
                            addHitStop(20);
                            if (takeDamage(delay)) {
                                applyKnock(delay);
                            } else {
                                vx = dx;
                                setPose(3, true);
                                setBounce(3);
                            }
                            // With busy at 1 the hit knocks again and may launch the unit into
                            // state 11 with effect 5/9.
                            if (busy == 1) {
                                applyKnock(delay);
                                if (checkKill(delay)) {
                                    state = 11;
                                    id = id;
                                    addEffect(5, 9);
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
     * Enters the kill-fall state 13 only once. onKilled runs only at difficulty 0. Any bounce of 6
     * or less is raised to 6.
     */
    private final void retreatTo(int dx) {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                if (state != 12 && state != 13) {
                    setState(13);
                    if (difficulty == 0) {
                        onKilled();
                    }
                }
                takeDamage(dx);
                applyKnock(dx);
                if (getBounce() <= 6) {
                    setBounce(6);
                }
                break;
            default:
                break;
        }
    }

    public void onUpdate() {
        if (isFrozen()) {
            return;
        }
        if (stunTimer == 0) {
            switch (typeId) {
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
                        setAction(6 | flipMask);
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

    private void resetTimers2() {
        drawLayer = 11;
        delay = 10;
    }

    private final void startIdle() {
        Object placeholder = null;
        if (DeviceProfile.lowEffects()) {
            return;
        }
        animFrame = 0;
        animMode = 0;
        animLoop = 0;
        animStep = 0;
    }

    private final void updateTrap() {
        switch (action) {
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
                Player player = world.getPlayer();
                if (inRange(player, 1)) {
                    switch (variant) {
                        case 1:
                            player.knockBack(!facingLeft, 840);
                            break;
                        case 2:
                            player.knockBack(!facingLeft, 280);
                            break;
                        case 3:
                            player.knockBack(!facingLeft, 560);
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

    private final void resetIdle() {
        state = 0;
        setAction(0 | flipMask);
        vx = 0;
        awake = false;
        delay = ResourceReader.randomBelow(5);
        retries = 0;
        drawLayer = 9;
    }

    /**
     * hitCount counts every call, even ones ignored by the block check. A launched fighter faces
     * the flipped action when flag is true but moves with positive vx.
     */
    public void onSignal(boolean flag, int speed, int fallSpeed) {
        registerHit(world.getPlayer().getAttackType(), world.getPlayer().getAttackLevel());

        hitCount++;
        if (blocked && !canBeHit()) {
            return;
        }
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                state = 11;
                vy = fallSpeed;
                if (flag) {
                    setAction(Integer.MIN_VALUE + 5);
                    vx = speed;
                } else {
                    setAction(5);
                    vx = -speed;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An 8-tick wind-up before the attack. Action 6 is left running.
     */
    private void prepareAttack() {
        state = 8;
        if (action != 0 && action != 6) {
            setAction(0 | flipMask);
        }
        delay = 8;
        vx = 0;
    }

    /**
     * Starts walking only when grounded. If the boxes overlap horizontally, state 1 is set with vx
     * unchanged.
     */
    private void seekTarget() {
        Actor player = world.getPlayer();
        if (inRange(player, 0)) {
            prepareAttack();
        } else if (grounded) {
            state = 1;
            if (posX + (boxLeft << 10) > player.posX + (player.boxRight << 10)) {
                setAction(Integer.MIN_VALUE + 1);
                vx = -spawnSeq;
            } else if (posX + (boxRight << 10) < player.posX + (player.boxLeft << 10)) {
                setAction(1);
                vx = spawnSeq;
            }
            lastTargetX = player.posX;
            lastTargetY = player.posY;
            delay = 0;
        }
    }

    /**
     * For type 80, actions 15 and 16 bounce by reversing vy. A fighter launched in state 11 that
     * lands during action 6 switches to lying (action 8) and stops.
     */
    public void onRelease() {
        switch (typeId) {
            case 80:
                if (action == 15 || action == 16) {
                    vy = -vy;
                } else {
                    vy = 0;
                    grounded = true;
                }
                break;
            default:
                vy = 0;
                if (state == 11) {
                    if ((typeId == 33 || typeId == 41 || typeId == 40) && action == 6) {
                        setAction(8 | flipMask);
                    }
                    vx = 0;
                }
                grounded = true;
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
     * Type 76 is hidden until awake. Fighters skip their own sprite while shouldDraw is false or
     * while warping (state 15), but drawSkill still runs. The marker is drawn until drawMarker
     * reports it done.
     */
    public void drawSprite(Graphics g, int viewX, int viewY) {
        switch (typeId) {
            case 76:
                if (!awake) {
                    return;
                }
                break;
            default:
                break;
        }

        if (typeId != 33 && typeId != 40 && typeId != 41) {
            super.drawSprite(g, viewX, viewY);
        } else {
            if (shouldDraw() && state != 15) {
                super.drawSprite(g, viewX, viewY);
            }
            drawSkill(g, viewX, viewY);
        }
        switch (typeId) {
            case 76:
                if (drawPending && state != 3 && world.drawMarker(g, posX,
                        posY, facingLeft, viewX, viewY, typeId)) {
                    drawPending = false;
                }
                break;
            default:
                break;
        }
    }

    protected boolean checkBlocked() {
        if (!isLocked() && controlMode != 1) {
            switch (typeId) {
                case 33:
                case 40:
                case 41:
                    return checkBoundary();
                default:
                    return super.checkBlocked();
            }
        }
        return super.checkBlocked();
    }

    /**
     * Only while the camera is locked and the unit is launched or dying (states 11, 12). This
     * clamps the box inside the 240 px view: at the right edge posX becomes limit minus boxRight
     * << 10, at the left limit minus boxLeft << 10.
     */
    private boolean checkBoundary() {
        GameCanvas camera = world.getCamera();
        if (!camera.isLocked()) {
            return false;
        }
        if (state != 11 && state != 12) {
            return false;
        }
        if (vx > 0) {
            int edge = posX + (boxRight << 10);
            int limit = camera.left + (240 << 10);
            if (edge >= limit) {
                posX = limit - (boxRight << 10);
                updateState();
                return true;
            }
        } else if (vx < 0) {
            int edge = posX + (boxLeft << 10);
            int limit = camera.left;
            if (edge <= limit) {
                posX = limit - (boxLeft << 10);
                updateStateDelayed();
                return true;
            }
        }
        return false;
    }

    /**
     * Each floor contact of a type 80 action 15 or 16 reverses vy and counts an arrival. Five
     * arrivals end step 0 of those sequences.
     */
    public void onStop() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                if (state == 1) {
                    vx = 0;
                }
                break;
            case 80:
                if ((action == 15) || (action == 16)) {
                    vy = -vy;
                    incrementArrived();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key 16 in range opens the dialog, and eventParam 2 sets dialogState 2 directly. The keys are
     * cleared so the same press is not read again.
     */
    private void updateEnter() {
        int key = this.screen.keys.getKey();
        switch (state) {
            case 0:
                if (inRange(world.getPlayer(), 0)) {
                    GameScreen current = this.screen;
                    if (key == 16) {
                        state++;
                        if (eventParam == 2) {
                            this.screen.dialogState = 2;
                        } else {
                            this.screen.openDialog(eventParam);
                        }
                        this.screen.keys.clear();
                    }
                }
                break;
            case 1:
                // The reward level comes from entryLevel when linked and is 100 otherwise. A
                // cancel returns to state 0.
                if (this.screen.dialogState == 1 || this.screen.dialogState == 2) {
                    if (targetSlot != 0) {
                        giveReward(entryIndex, entryLevel);
                    } else {
                        giveReward(entryIndex, 100);
                    }
                    if (!facingLeft) {
                        setAction(1);
                    } else {
                        setAction(Integer.MIN_VALUE + 1);
                    }
                    world.spawnMarker(posX, posY,
                        facingLeft, 10, 10);
                    drawPending = true;
                    state++;
                }
                if (this.screen.cancelFlag == 1) {
                    state = 0;
                    this.screen.cancelFlag = 0;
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
                    this.screen.dialogState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * load passes its own id here to the linked unit, so a type 76 unit stores it as entryLevel.
     */
    protected void onTick(int i) {
        switch (typeId) {
            case 76:
                entryLevel = i;
                break;
            default:
                break;
        }
    }

    protected void updateStateDelayed() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                onStateEnd();
                break;
            case 80:
                switch (action) {
                    case 15:
                    case 16:
                        incrementArrived();
                        setAction(action);
                        vx = -vx;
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
     * Same as updateStateDelayed except for actions 15 and 16. Here the high bit is set on the
     * action, while updateStateDelayed passes the action unchanged.
     */
    protected void updateState() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                onStateEnd();
                break;
            case 80:
                switch (action) {
                    case 15:
                    case 16:
                        incrementArrived();
                        setAction(action
                            | Integer.MIN_VALUE);
                        vx = -vx;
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
     * Resets arrivedCount and step so a 15 or 16 sequence starts over.
     */
    public void setTargetPos(int x, int y) {
        arrivedCount = 0;
        targetXPos = x;
        targetYPos = y;
        step = 0;
    }

    private void incrementArrived() {
        arrivedCount++;
    }

    public void onHitTarget2(int param, int dx, int dy) {
        awake = true;
        hitStop = 0;
        switch (typeId) {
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
     * Type 41 keeps its earlier attackPower and type 33 its earlier spawnSeq. maxHp follows the
     * new hp.
     */
    protected void setSpawn(int count, int waveId, int facing) {
        spawnFacing = facing;
        level = count;
        spawnId = waveId;
        switch (typeId) {
            case 33:
                hp = scaleHp(150);
                attackPower = calcDamage(0);
                break;
            case 40:
                hp = 335;
                if (difficulty == 1) {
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

    public void onStart() {
        alertRaised = false;

        // Speeds are per tick in the same fixed point: 4096 is 4 px and 0x1800 is 6 px, so grade 1
        // walks 1.5 times as fast. reset, load and setSpawn write 4096 again after this call, and
        // their value wins.
        spawnSeq = 4096;
        if (grade == 1) {
            spawnSeq = 0x1800;
        }
    }

    public void setLink(int type, int param) {
        linkIndex = type;
        linkType = param;
    }

    /**
     * A linkIndex of -1 means no link. linkType 1 revives that sprite slot at this position, and 2
     * lowers the plane's pendingCount.
     */
    private void releaseLink() {
        if (linkIndex == -1) {
            return;
        }
        switch (linkType) {
            case 1:
                GameScene.activeSprites[linkIndex].alive = true;
                GameScene.activeSprites[linkIndex].posX = posX;
                GameScene.activeSprites[linkIndex].posY = posY;
                break;
            case 2:
                ((EnemyPlane) world.find(linkIndex)).pendingCount--;
                break;
            default:
                break;
        }
    }

}

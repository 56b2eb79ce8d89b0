/*
 * Runs a boss BattleUnit as a numbered state machine. While GameScene.sceneState is nonzero and
 * the boss is alive, update() only holds a pose; otherwise it runs tickCounters and then calls one
 * handler per state, and each handler steps through subStep and ends with setState. tickCounters
 * moves phase2 from 1 to 2 to 3 as hp falls below two thirds and one third of maxHp, and phase2
 * picks the animation set, hit reactions and next states. Hit callbacks are gated by canAct and
 * lead to reaction states 19–21, counter state 24 or defeat states 26 then 18. Attacks spawn
 * helper actors from sprite definition 80, and player damage is set only for GameScreen.levelIndex
 * 2 and 20.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

/**
 * Hero - 英雄大BOSS
 * 通过状态机实现序列动作与战斗行为
 */
public class Hero extends BattleUnit {
    /**
     * Set to 1 only by setMode(1, ...) or onDeath; idleWait keeps the boss in state 0 until it
     * reads 1.
     */
    private int active; //开场标志 1激活 0 未激活

    private int trackLength = 90 * 1024;
    /**
     * Walking speed in the same 10-bit fixed point as posX, since drawTrail shifts positions right
     * by 10 to get screen pixels, so 6 * 1024 is 6 whole units; startUp and launchStep use it
     * forward, jumpAway and retreat negate it.
     */
    private static int stepDist = 6 * 1024; //前行速度
    /**
     * Cell indices into the boss tileset, passed to setAnimation or setFrame; phase 1 idles on
     * idleFrame, phase 2 on runFrame, and phase 3 loops through slideFrame.
     */
    private static int idleFrame = 0; //待机动画
    private static int startFrame = 3;
    private static int brakeFrame = 6;
    private static int waitFrame = 24;

    private static int glanceFrame = 10;

    private static int runFrame = 1;
    private static int turnFrame = 7;
    private static int jumpFrame = 4;
    private static int slideFrame = 2;
    private static int hitFrame = 5;
    private static int crashFrame = 8;
    private static int finishFrame = 25;
    private static int spinFrame = 9;
    private static int bowFrame = 26;
    /**
     * Reaction frame sets that handleState receives as (startFacing, stand, attack): stopFrame,
     * duckFrame, pivotFrame in phase 1; sprintFrame, wobbleFrame, dropFrame in phase 2; rollFrame,
     * fallFrame, leapFrame in phase 3.
     */
    public static int pivotFrame = 12;
    public static int dropFrame = 14;
    public static int leapFrame = 16;
    public static int duckFrame = 13;
    public static int wobbleFrame = 15;

    public static int fallFrame = 17;
    /**
     * While frameIndex equals trapFrame, pushFrame or pullFrame, canAct returns false, so render,
     * onKnockback, onUpdate and attackIfReady do nothing.
     */
    public static int trapFrame = 21;
    public static int pushFrame = 22;
    public static int pullFrame = 23;
    
    public static int stopFrame = 18;
    public static int sprintFrame = 19;
    public static int rollFrame = 20;

    /**
     * cheerFrame is the state 23 pose; lunge, recoil and sink are the phase 1 take-off, apex and
     * landing frames of playSequence, and altFrameA to altFrameC the phase 2 ones.
     */
    public static int cheerFrame = 27;
    public static int lungeFrame = 28;
    public static int recoilFrame = 29;
    public static int sinkFrame = 30;
    public static int altFrameA = 31;
    public static int altFrameB = 32;
    public static int altFrameC = 33;
    /**
     * runBonus sets this to 2, so waitFrame plays twice before the boss returns to state 1.
     */
    private int hitCount; //动画重复次数

    /**
     * spawnPair clears all five flags; leapStart waits for leaping and onGround and then sets
     * ducking, and render skips phase 3 reactions while slipping or wasHit is set. This onGround
     * is the boss's own field, separate from super.onGround, which playSequence and updatePhase
     * read.
     */
    public boolean wasHit;
    public boolean slipping;
    public boolean onGround;
    public boolean leaping;
    public boolean ducking;
    /**
     * Number of side-shot volleys left in jumpSequence; it starts at 5.
     */
    private int loopCounter;
    /**
     * Set when waitForRacer spawns its ring and cleared by setPosition; while it is true, paint
     * draws nothing, canAct and canTurn return false, and isBlocking returns true.
     */
    private boolean finished;
    
    /**
     * Trail rows hold {cell frame, x, y}. A negative frame delays drawing, so the six points fall
     * out of step.
     */
    private boolean trailOn; //轨迹开关
    private int trailLength; //轨迹点数
    private int[][] trailPoints; //轨迹点


    /**
     * Set from 0 to 1 the first time tickCounters spawns the bonus object, so the spawn happens
     * once per load.
     */
    int bonusSpawned = 0;
    int paused = 0;

    /**
     * Fight phase, 1 to 3; load sets 1 and tickCounters advances it.
     */
    private int phase2;

    //计数器
    private int animTick;
    //上一个状态
    private int prevState;
    /**
     * Mode that enterWait hands to holdThenExit: 0 plays the cheer animation and then goes to
     * slideAway, 1 switches to a looping pose and waits out the cooldown.
     */
    private int pendingMode;
    
    /**
     * Counted down in tickCounters; approach and setPosition set it to 50, and chooseNext picks
     * state 25 only after it reaches 0.
     */
    private int invulnTimer;
    
    /**
     * Read from bytes 7 and 8 of the load data. pushNext spawns slotIndex on a key press; a
     * negative bonusIndex makes tickCounters skip the bonus spawn and go straight to phase 2.
     */
    private int slotIndex;
    private int bonusIndex;
    /**
     * homeX keeps the scene tick count saved by checkGoal for the later dispatchHit call, and
     * comboTimer must exceed 50 before handleState allows a counterattack.
     */
    private int immune, knockback, homeX, comboTimer;
    /**
     * updatePhase treats blocked like standing on ground when deciding to stop and leave a
     * reaction state.
     */
    private boolean blocked;
    
    public Hero(int actorId, SpriteData tileset) {
        super(actorId, tileset);
    }

    /** 从地图数据加载BOSS参数。 */
    @Override
    public boolean load(byte[] data) {
        // The base load runs first so that the hp it sets can be overridden for the two known
        // levels and then copied into maxHp below.
        super.load(data);
        
        resetTimers();

        maxVelX = stepDist;
        subStep = 0;
        active = 0;
        
        setSignal(true); 
        // The boss starts in state 4 (pushNext), where canAct is false, so it cannot be hit until
        // another state is set.
        setState(4);
        
        phase2 = 1;
        // Only levels 2 and 20 get fixed health; on other levels hp stays as super.load left it.
        if(GameScreen.levelIndex == 2 ){
            hp = 2000;
        }else if(GameScreen.levelIndex == 20 ){
            hp = 9000;
        }
        // The phase thresholds derive from this. For 2000 hp, phase 2 starts below 2000*2/3 = 1333
        // and phase 3 below 2000/3 = 666.
        maxHp = hp;
        finished = false;

        // Java bytes are signed, so a stored value above 127 reads as negative here, and a
        // negative bonusIndex selects the no-bonus path in tickCounters.
        slotIndex = data[7];
        bonusIndex= data[8];
        bonusSpawned =  0;

        initOnce();

        return true;
    }

    /** 重置时间。 */
    private void resetTimers() {
        // When verifyChecksum15 returns true, none of the fields below are reset.
        if (GameCanvas.verifyChecksum15())
            return;
        immune = 0;
        solid = 1;
        mainMode = 1;
        knockback = 0;
        gravity = 1;
    }

    /** 每帧逻辑更新：推进状态机。 */
    @Override
    public void update() {
        // While a scene state is active, the state machine is frozen. state is forced to the entry
        // state for the current health band and movement stops. Example: maxHp 2000 and hp 1000
        // gives 1000 < 1333 and 1000 >= 666, so state becomes 6.
        if (GameScene.sceneState != 0 && hp > 0) {
            if(hp >= maxHp*2/3 ){
                state = 0;
            }else if(hp >= maxHp/3 && hp < maxHp*2/3){
                state = 6;
            }else{
                state =12;
            }
            velX = 0;

            // Outside scene states 8, 20, 4 and 9, and only in the top health band, the idle pose
            // with the 0x80000000 flag is restored if another frame is showing.
            if(GameScene.sceneState != 8 && GameScene.sceneState != 20 && GameScene.sceneState != 4 && GameScene.sceneState != 9 && hp >= maxHp*2/3 ){
                if( this.frameIndex != idleFrame )
                    this.setFrame(idleFrame | 0x80000000); 
                else if(hp >= maxHp/3 && hp < maxHp*2/3){
                    if( this.frameIndex != runFrame )
                        this.setFrame(runFrame | 0x80000000); 
                    else if(this.frameIndex != slideFrame)
                        this.setFrame(slideFrame | 0x80000000); 
                }
            }

            return;
        }
        
        // Timers and phase changes run before the switch, so a setMode call made by tickCounters
        // is handled in this same tick.
        tickCounters();

        // States 0 through 26 all have a case here; any other value only runs tickCounters.
        switch (state) {
            case 0:
                idleWait();
                break;
            case 1:
        	startUp();
        	break;
            case 2:
        	slideAway();
        	break;    
            case 3:
        	jumpAway(); 
        	break; 
            case 4:
                pushNext();
        	break; 

            case 5:
        	approach();
        	break; 
            
            case 6:
                chooseNext();
        	break;  
            case 7:
                returnToLane();
        	break;  
            case 8:
                retreatBack();
            break;
            
            case 9:
                launchStep();
            break;  
 
            case 10:
                retreat();
            break;  
 
            case 11:
                prepareSlide();
        	break; 
            case 12:
                spinOut();
        	break; 
            case 13:
                turnAround();
        	break; 
            case 14:
                bumpRacer();     //到边缘后转身
        	break; 
            case 15:
                leapStart();
        	break;
            case 16:
                jumpSequence();
        	break;                 
            
            case 17:
                runBonus();
            break;
            case 18:
                finishRound();
            break;
            
            // Hit-reaction states for phases 1, 2 and 3, entered from handleState or onUpdate.
            case 19: case 20: case 21:
                updatePhase();
            break;
            case 22:
                pickRandomAction();     //随机等待后重新选择动作
            break;  
            case 23:
                // State 23 follows enterWait: phase 1 goes back to state 0 through idleFrame, and
                // later phases go to state 6 through runFrame.
                if(phase2 == 1 ){
                   holdThenExit(idleFrame,cheerFrame,0);
                }else{
                   holdThenExit(runFrame,cheerFrame,6);
                } 
            break; 
            case 24:
                // State 24 is the counterattack jump, with a separate frame triple for phase 1 and
                // for later phases.
                if(phase2 == 1 ){
                    playSequence(lungeFrame, recoilFrame,sinkFrame);
                }else{
                    playSequence(altFrameA, altFrameB,altFrameC);
                }
            break;
            case 25:
                waitForRacer();
            break;
            case 26:
                checkGoal();
            break; 
        }
    }

    /**
     * Defeat state 26, entered from enterEnd, which armed an 8-tick wait. The boss moves on only
     * when both the animation and the wait are done; until then a finished animation is held on
     * its last cell.
     */
    private void checkGoal() {
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        advanceFrame();
        
        // The single & runs both checks every tick.
        if((isAnimDone() & isSequenceDone())){
            setState(18);
            this.setAnimation(23, false);
            // Saves the current tick so that finishRound can pass it to dispatchHit.
            homeX = scene.getTickCount();
            // counter starts from BattleUnit.maxLevel. finishRound() acts only once it reads 0.
            counter = BattleUnit.maxLevel;
            velX = 0;
            velY = 0;
        }else if(isAnimDone()){ //停在最后一帧
            // Resetting the base animTick to the last part index keeps the fall pose on screen
            // instead of letting it loop.
            super.animTick = this.sprite.getCellPartCount(frameIndex) - 1;
        }
    }

    /**
     * State 18 keeps the boss still. Once counter reads 0, it calls trigger, sends dispatchHit
     * with dropY and the tick saved in homeX, marks the camera clean and clears the player's
     * signal.
     */
    private void finishRound() {
        velX = 0;
        if(counter == 0){
            trigger();
            dispatchHit(-1, dropY, homeX);
            scene.getCamera().markClean();
            scene.getPlayer().setSignal(false);
        }
    }

    /**
     * Four-step jump. Step 0 launches, step 1 switches frames when velY stops being negative, step
     * 2 switches again on landing and arms a 4-tick wait, and step 3 calls enterWait(1) after the
     * wait.
     */
    private void playSequence(int anim1 , int anim2, int anim3) {
        if (GameCanvas.verifyChecksum15())
            return;

        switch (subStep) {
            case 0:
                this.setAnimation(anim1, false);

                // The horizontal push goes against facing: a boss facing left gets +12 * 1024, so
                // it hops away from where it faces.
                if (facingLeft) {
                    velX = 12 * 1024;
                } else {
                    velX = -12 * 1024;
                }
                velY =  -30 * 1024;

                subStep++;
                break;
            case 1:
                if (velY >= 0) {
                    this.setAnimation(anim2, false);

                    subStep++;
                }
                break;
            case 2:
                if (super.onGround) {
                    this.setAnimation(anim3, false);
                    subStep++;
                    this.setWait(4);
                }
                break;
            case 3:
                boolean animDone = isSequenceDone();
                if (animDone) {
                    this.enterWait(1);
                }
                break;
        }
    }

    /**
     * Step 0 sets cooldown and counter to 20 and plays animId only for pendingMode 0. In step 1,
     * mode 0 waits for that animation and then goes to state 2; mode 1 starts loopAnim, and step 2
     * waits until tickCounters has run cooldown down from 20 to 0 before going to nextState.
     */
    private void holdThenExit(int loopAnim, int animId, int nextState) {
        switch (subStep) {
            case 0:
                cooldown = 20;
                counter = 20; 
                if(pendingMode==  0)
                this.setAnimation(animId, true);
                subStep++;
                break;
            case 1:
                switch (pendingMode) {
                    case 0:
                        boolean animDone = isAnimDone();
                        if (animDone) {
                            setState(2);
                        }
                        break;
                    case 1: 
                        this.setAnimation(loopAnim, true);
                        subStep++;
                        break;
                }
                break;

            case 2: 
                if (cooldown <= 0) {
                    this.setState(nextState);
                }
                break;
        }
    }

    /**
     * Shared by reaction states 19–21 for all three phases. Sideways drift stops once the boss is
     * grounded or blocked; combo counters clear when isSkillOver returns true; and the boss leaves
     * through enterPhase when the reaction animation ends on the ground.
     */
    private void updatePhase()  {
        switch (phase2) {
            case 1:
            case 2:
            case 3:
                if( super.onGround || this.blocked ){
                    this.velX = 0;
                }

                if(this.isSkillOver()){
                    this.busy = 0;
                    this.hitCounter = 0;
                    this.hitStreak = 0; //重置连击数
                }
                if(this.isAnimDone() && (super.onGround || blocked)){
                    enterPhase() ;
                }
                break; 
        }
    }
    /**
     * Phases 1 and 2 go to state 22 to choose their next move after a random pause. Phase 3 goes
     * straight to state 15, with subStep set to 1 after setState so leapStart starts at its
     * checking step.
     */
    private void enterPhase() { 
        if(this.phase2 != 3) 
            this.setState(22); 

        velX = 0;
        velY = 0;
        switch (phase2) {
            case 1:
                setAnimation(idleFrame, false);
            break;
            case 2:
                setAnimation(runFrame, false);
            break;
            case 3:
                setAnimation(finishFrame, false);
                this.setState(15);
                subStep = 1;
            break;
        }
    }

    /**
     * Waits a random number of ticks from randomBelow(10), then restarts the phase loop: state 1
     * in phase 1, state 6 in phase 2.
     */
    private void pickRandomAction() {
        switch (subStep) {
            case 0:
            int seed = ResourceReader.randomBelow(10);
            setWait(seed); 
            subStep++;
            break;
            case 1:
                boolean animDone = isSequenceDone();
                 if(animDone ){
                     switch (phase2) {
                        case 1:
                          setState(1);
                        break;
                        case 2:
                           setState(6);
                        break;
                     } 
                }
            break;
        }
    }

    /**
     * Holds idleFrame each tick until active is 1, then starts the phase 1 loop in state 1.
     */
    private void idleWait() {
        switch (subStep) {
            case 0:
                if (this.active == 1) {
                    this.setState(1);
                } else {
                    this.setAnimation(idleFrame, false);
                }
                break;
        }
    }

    /**
     * Walks forward at stepDist on the looping startFrame and moves to slideAway once
     * checkHitbox(brakeFrame, 8, 0) returns true.
     */
    private void startUp() {
        switch (subStep) {
            case 0:
                this.setAnimation(startFrame, true);
                
                this.setSpeed(stepDist);
                subStep++;
                break;
            case 1:

                boolean brakeDone = checkHitbox(brakeFrame, 8, 0);

                if (brakeDone) {
                    setState(2);
                }
                break;
        }
    }

    /**
     * State 17 is entered from updateState or updateStateDelayed when the boss was in state 1 or
     * 3. It plays waitFrame hitCount times and, each tick the player is in box 1, calls
     * handleAttackInput with 170 on level 2 or 680 (four times as much) on level 20.
     */
    private void runBonus() {
        if (GameCanvas.verifyChecksum12())
            return;

        switch (subStep) {
            case 0:
                this.setAnimation(waitFrame, false);  
                hitCount = 2;
                subStep++;
                break;
            case 1:
                Fighter player = scene.getPlayer();
                boolean inRange = checkTarget(player, 1);
                if (inRange) {
                    if(GameScreen.levelIndex  == 2 ){
                        player.handleAttackInput(170, !facingLeft);
                    }else if(GameScreen.levelIndex  == 20 ){
                        player.handleAttackInput(680, !facingLeft);
                    }

                    this.busy = 0;
                    this.hitCounter = 0;
                    this.hitStreak = 0; //重置连击数
                }
                if (isAnimDone()) {
                    hitCount--;
                  
                    if (hitCount > 0) {
                        // Setting frameCode again restarts the same frame for another pass.
                        setFrame(frameCode);
                    } else {
                        setState(1);
                    }
                }
                break;
        }
    }

    /**
     * Brake attack. Step 0 stops and loops brakeFrame; step 1 makes the player block with 170 or
     * 680 while in box 1 and decides the next move when the animation ends.
     */
    private void slideAway() {
        switch (subStep) {
            case 0: 
                this.setAnimation( brakeFrame, true);

                this.setSpeed(0);
                subStep++;
                break;
            case 1:
                Fighter player1 = scene.getPlayer();
                boolean inRange = checkTarget(player1, 1);
                if (inRange) {
                    if(GameScreen.levelIndex  == 2 ){
                        player1.handleBlock(!facingLeft, 170);
                    }else if(GameScreen.levelIndex  == 20 ){
                        player1.handleBlock(!facingLeft, 680);
                    }

                    this.busy = 0;
                    this.hitCounter = 0;
                    this.hitStreak = 0; //重置连击数
                }

                if (isAnimDone()) {
                    // When checkHitbox() fails, the boss idles for 5 ticks and then restarts from
                    // state 1.
                    if (checkHitbox(brakeFrame, 11, 0)) {
                        // When the hitbox check passes, the boss backs off through jumpAway in
                        // state 3.
                        setState(3);
                    } else {
                        setWait(5);  
                        this.setAnimation(idleFrame, false);
                        subStep++;
                    }
                }
                break;
            case 2:
                boolean animDone2 = isSequenceDone();
                if (animDone2) {
                    setState(1);
                }
                break;
        }
    }

    /**
     * Walks backward at -stepDist for a random hold: seeds 0–4 give 20 ticks and 5–9 give 40. The
     * completion check below also runs in the tick that arms the wait, and any step above 1
     * returns before it.
     */
    private void jumpAway() {
        switch (subStep) {
            case 0:
                this.setAnimation(startFrame, true);

                this.setSpeed(-stepDist);
                subStep++;
                int seed = ResourceReader.randomBelow(10);
                if (seed <= 4) {
                    setWait(20);
                } else {
                    setWait(40);
                }
                break;
            case 1:
                break;
            default:
                return;
        }
        boolean animDone = isSequenceDone();
        if (animDone) {
            setState(1);
        }
    }

    private void launchStep() {
        // State 9 moves forward with jumpFrame for 20 ticks, then returns to the phase 2 hub in
        // state 6.
        endSetup(stepDist,20);
    }

    /**
     * Shared move-and-wait for states 9 and 10: it loops jumpFrame at speed spd, arms a wait of
     * step ticks and goes to state 6 when the wait ends.
     */
    private void endSetup(int spd , int step) {
        switch (subStep) {
            case 0:
                this.setAnimation(jumpFrame, true);

                this.setSpeed(spd);
                subStep++;
                this.setWait(step);
                break;
            case 1:
                boolean animDone = isSequenceDone();
                if (animDone) {
                    setState(6);
                }
                break;
        }
    }

    private void retreat() {
        if (GameCanvas.verifyChecksum12())
            return;
        // State 10 is the mirror of launchStep, moving backward at -stepDist.
        endSetup(-stepDist,20);
    }
    /**
     * State 5 is the phase 2 entry set by tickCounters. It plays glanceFrame once, then sets
     * invulnTimer to 50, which keeps chooseNext from picking state 25 for 50 ticks, and enters the
     * hub with runFrame.
     */
    private void approach() {
        switch (subStep) {
            case 0:
                this.setAnimation(glanceFrame, false);
                subStep++;
                break; 
            case 1:
                boolean animDone =  isAnimDone();
                if (animDone) {

                    invulnTimer = 50;
                    setState(6);
                    this.setAnimation(runFrame, false);
                }
                break; 
        }
    }

    /**
     * State 11 is the phase 3 entry. After one glance it starts the charge loop in state 12 with
     * slideFrame.
     */
    private void prepareSlide() {
        switch (subStep) {
            case 0:
                this.setAnimation(glanceFrame, false);
                subStep++;
                break; 
            case 1:
                boolean animDone =  isAnimDone();
                if (animDone) {

                    setState(12);
                    this.setAnimation(slideFrame, false);
                }
                break; 
        }
    }

    /**
     * One-tick setup for the phase 3 charge. A touch in box 0 sends 0 power. The flagged hitFrame
     * is chosen when getScreenHalf returns 1, speed is set to 10 * 1024, and state 13 takes over.
     */
    private void spinOut() {
        Fighter player = scene.getPlayer();
        boolean inRange = checkTarget(player, 0);
        if(inRange){
            player.handleAttackInput(0, !facingLeft);
        }
        switch (subStep) {
            case 0:
                this.velX = 0;
                this.setAnimation(slideFrame, true); 
                setState(13);

                if (getScreenHalf() == 1) {
                    setFrame(hitFrame | 0x80000000 );
                    this.setSpeed(10 * 1024);
                } else {
                    setFrame(hitFrame);
                    this.setSpeed(10 * 1024);
                } 
                break;
        }
    }

    /**
     * State 13 charge. While moving, a touch in box 0 makes the player block 200 (800 on level
     * 20); once stopped, the same touch is an attack input. Step 0 runs until reachedEdge clamps
     * the boss to the screen margin, shaking the camera when the base animTick is 1.
     */
    private void turnAround() {
        if(velX != 0){
            Fighter player = scene.getPlayer();
            boolean inRange = checkTarget(player, 0);
            if(inRange){
                if(GameScreen.levelIndex  == 2 ){
                    player.handleBlock(!facingLeft, 200);
                }else if(GameScreen.levelIndex  == 20 ){
                    player.handleBlock(!facingLeft, 200 * 4);
                }
            }
        }else{
            Fighter player = scene.getPlayer();
            boolean inRange = checkTarget(player, 0);
            if(inRange){
                if(GameScreen.levelIndex  == 2 ){
                    player.handleAttackInput(200, !facingLeft);
                }else if(GameScreen.levelIndex  == 20 ){
                    player.handleAttackInput(200 * 4, !facingLeft);
                }
            }
        }
        switch(subStep){
           case 0: 
                if( reachedEdge() ){
                    subStep++;
                }
                if(super.animTick == 1){
                    scene.getCamera().setShake(8, 3);
                }
            break;
            case 1:
                velX = 0;
                facingLeft = !facingLeft;
                // Facing right uses the plain slideFrame and facing left the 0x80000000 variant,
                // the same pairing spawnStrike uses for cell 12.
                if(! facingLeft)
                    setFrame(slideFrame);
                else 
                    setFrame(slideFrame | 0x80000000);
                setState(14);
            break;
        }
    }
    /**
     * State 14 crash at the screen edge. A touch in box 0 sends 195 (780 on level 20), spawnPair
     * fires when the base animTick hits 16, and the boss moves to state 15 on finishFrame when the
     * animation ends.
     */
    private void bumpRacer() {
        Fighter player = scene.getPlayer();
        boolean inRange = checkTarget(player, 0);
        if(inRange){
            if(GameScreen.levelIndex  == 2 ){
                player.handleAttackInput(195, !facingLeft);
            }else if(GameScreen.levelIndex  == 20 ){
                player.handleAttackInput(195 * 4, !facingLeft);
            }
        }
        switch (subStep) {
            case 0:
                setAnimation(crashFrame, false); 

                subStep++;
                break;
            case 1:
                if (super.animTick == 16) {
                    spawnPair(); 
                }
                if (isAnimDone()) {
                    setState(15);
                    setAnimation(finishFrame, false);
                }
                break;
        }
    }

    /**
     * State 15 waits until both the leaping and onGround flags are set, then sets ducking and
     * starts the spin attack in state 16. Step 0 only advances, and enterPhase skips it by setting
     * subStep to 1.
     */
    private void leapStart() {
        switch (subStep) {
            case 0:
                subStep++;
                break;
            case 1:
                if (this.leaping && this.onGround) { 
                    this.ducking = true;
                    setState(16);
                     
                    setAnimation(spinFrame, false);
                }
                break;
        }  
    }

    /**
     * Both actors come from definition 80, and nothing is spawned unless the first one is
     * available; the second is optional. The first starts 17 units ahead and 36 up with velocity
     * (±8, -12) * 1024, and the second starts 40 ahead with (±12, +8) * 1024. Both have gravity 0
     * and maxVelX 0.
     */
    private void spawnPair() {
        Actor sprite1 = scene.getSpriteByDef(80, -1);
        Actor sprite2 = scene.getSpriteByDef(80, -1);

        if (sprite1 != null) {
            this.ducking = false;
            this.wasHit = false;
            this.slipping = false;
            this.onGround = false;
            this.leaping = false;
            scene.addSprite(sprite1);
            ((ChaseActor) sprite1).setAttacker(this);
            // The left-facing branches use the same cells (15 and 16) with the high bit 0x80000000
            // set, as the negative literals show.
            if(!  facingLeft) {
                sprite1.setFrame(15);
                sprite1.posX = posX + 17 * 1024;
                sprite1.velX = 8 * 1024;
            }else {
                sprite1.setFrame(-2147483633);
                sprite1.posX = posX - 17 * 1024;
                sprite1.velX = -8 *1024;
            }
            sprite1.velY = -12 * 1024;
            sprite1.posY = posY - 36 * 1024;
            ((ChaseActor) sprite1).setTargetPos(sprite1.posX, sprite1.posY);

            sprite1.maxVelX = 0;
            sprite1.mainMode = 1;
            sprite1.gravity = 0;
            sprite1.solid = 1; 
            sprite1.setSignal(true);

            if (sprite2 != null) {
                scene.addSprite(sprite2);
                ((ChaseActor) sprite2).setAttacker(this);
                if(!  facingLeft) {
                    sprite2.setFrame(16);
                    sprite2.posX = posX + 40 * 1024;
                    sprite2.velX = 12 * 1024;
                }else {
                    sprite2.setFrame(-2147483632);
                    sprite2.posX = posX - 40 * 1024;
                    sprite2.velX = -12 *1024;
                }
                sprite2.posY = posY - 36 * 1024;
                ((ChaseActor) sprite2).setTargetPos(sprite2.posX, sprite2.posY);

                sprite2.maxVelX = 0;
                sprite2.velY = 8 * 1024;
                sprite2.mainMode = 1;
                sprite2.gravity = 0;
                sprite2.solid = 1; 
                sprite2.setSignal(true);
            }
        }
    }

    /**
     * State 16. After the spin animation, the boss bows, shakes the camera and starts the trail.
     * It then fires a spawnSides volley after each 10-tick wait until loopCounter runs out, and
     * finally returns to the charge loop in state 12.
     */
    private void jumpSequence() {
        Fighter player = scene.getPlayer();
        boolean inRange = checkTarget(player, 0);
        if(inRange){
            if(GameScreen.levelIndex  == 2 ){
                player.handleBlock(!facingLeft, 190);
            }else if(GameScreen.levelIndex  == 20 ){
                player.handleBlock(!facingLeft, 190 * 4);
            }
        }
        switch (subStep) {
            case 0:
                if(isAnimDone()){
                    subStep++;

                    loopCounter = 5;

                    setAnimation(bowFrame, false);
                    setWait(10);
                    scene.getCamera().setShake(39, 3);

                    initTrail();
                }
                break;
            case 1:
                boolean animDone = isSequenceDone();
                if(animDone){
                    spawnSides();
                    
                    // Counting from 5 gives five volleys. The last volley arms no new wait, so
                    // step 2 sees the finished wait and leaves on the next tick.
                    loopCounter--;
                    if(loopCounter <= 0){
                        subStep++;
                    }else{
                        setWait(10);
                    }
                }
                break;
            case 2:
                boolean animDone3 = isSequenceDone();
                if(animDone3){
                    stopTrail();
                    setState(12);
                    setAnimation(slideFrame, false);
                }
                break;
        } 
    }
 
    /**
     * Spawns only when both definition 80 actors are available. They start 16 units to each side
     * at the boss's height and move outward at 10 * 1024 with cell 19.
     */
    private void spawnSides() { //两侧各生成一个向外飞行的对象
        Actor sprite1 = scene.getSpriteByDef(80, -1);
        Actor sprite2 = scene.getSpriteByDef(80, -1);
        
        if(sprite1 != null && sprite2 != null){
            scene.addSprite(sprite1);
            scene.addSprite(sprite2);
            
            sprite1.setFrame(19);
            sprite2.setFrame(19);
            
            sprite1.maxVelX = 0;
            sprite1.velX = -10 * 1024;
            sprite1.velY = 0;
            sprite1.posX = posX - 16 * 1024;
            sprite1.posY = posY; 
            
            
            sprite2.maxVelX = 0;
            sprite2.velX = 10 * 1024;
            sprite2.velY = 0;
            sprite2.posX = posX + 16 * 1024;
            sprite2.posY = posY; 
        }
    }
    
    /**
     * Phase 2 hub, state 6. cheerFrame - 26 is cell 1, the runFrame value. With the player within
     * 131072 (128 * 1024), seeds 0–4 pick state 25 once invulnTimer is 0, and every other case
     * picks state 7; a farther player leads to state 8.
     */
    private void chooseNext() { 
        switch (subStep) {
            case 0:
                velX = 0;
                setAnimation(cheerFrame - 26 , true); 
                boolean hasGround = isPlayerWithin(131072);
                if(hasGround){
                    int seed = ResourceReader.randomBelow(10);
                    if(seed < 5){
                        if(invulnTimer <= 0){
                          setState(25);
                          break;
                        }
                    } 
                    setState(7); 
                    break;
                }
                setState(8);

                break;
        }
    }
    /**
     * State 25. After one glance, the boss sets finished, which hides it and blocks hits, and
     * spawns the falling ring. Step 2 then holds the base animTick at 0 until setPosition clears
     * finished; after that a touch in box 0 sends 180 (720 on level 20), and the boss returns to
     * state 6 when the animation ends.
     */
    private void waitForRacer() {
        velX = 0;
        switch (subStep) {
            case 0:
                setAnimation(glanceFrame, false); 
                subStep++;
                break;
            case 1: 
                boolean dead =  isAnimDone();
                if (dead) {
                    finished = true;
                    subStep++;
                    spawnRing();
                }
                break;
            case 2:
                if(!finished){
                    Fighter player = scene.getPlayer();
                    boolean inRange = checkTarget(player, 0);
                    if(inRange){
                        if(GameScreen.levelIndex  == 2 ){
                            player.handleAttackInput( 180, !facingLeft);
                        }else if(GameScreen.levelIndex  == 20 ){
                            player.handleAttackInput(180 * 4, !facingLeft);
                        }
                    }

                    if (isAnimDone()) {  
                           setState(6);
                    } 
                }else{
                    super.animTick = 0;
                }
                break;
        }    
    }
    
    private void returnToLane() { 
        if (GameCanvas.verifyChecksum15())
            return;

        // State 7 and state 8 run the same swing, told apart by the value passed to collide.
        collide(7);
    }
    private void retreatBack() { 
        collide(8);
    }
    /**
     * Loops turnFrame and spawns one strike when the base animTick reaches 5. When the swing ends,
     * state 8 picks state 9 for seeds 0–4 and state 10 otherwise; state 7 always goes to state 10.
     */
    private void collide(  int s) {
        switch (subStep) {
            case 0:
                subStep++;
                setAnimation(turnFrame, true);
                break;
            case 1:
                
                if (super.animTick == 5) {
                    spawnStrike(s);
                }
                if (isAnimDone()) {
                    if(s == 8) {
                        int seed = ResourceReader.randomBelow(10);
                        if (seed <= 4) {
                            setState(9);
                            break;
                        }
                        setState(10);
                        break;
                    }
                    setState(10);
                }
                break;
        }
    }

    @Override
    protected void onDeath() {
        // Uses the same flag as setMode(1, ...), which lets idleWait start the phase 1 loop.
        active = 1;
    }

    @Override
    protected void updateStateDelayed() {
        // This handler and updateState match except for the frame flag: this one uses plain frame
        // codes and updateState adds 0x80000000. State 13 ends the charge into the crash, states
        // 19–21 and 24 are left alone, states 1 and 3 switch to runBonus, and any other state
        // reverses velX.
        if ( state == 13) {
            velX = 0;
            setFrame(slideFrame);
            setState(14);
        } else if (state == 19 || state == 20 || state == 21 || state == 24) {
        } else if( state == 1 ||  state == 3) {
            setState(17);
            this.setFrame(this.frameIndex);
            this.velX = 0;
        } else { 
            if(frameCode != this.frameIndex){
                this.setFrame(this. frameIndex );
            }
            velX = -velX; 
        }
    }
    @Override
    protected void updateState() {
        if (GameCanvas.verifyChecksum15())
            return;

        // Same choices as updateStateDelayed, but each frame is set with the 0x80000000 flag.
        if ( state == 13) {
            velX = 0;
            setFrame(slideFrame | 0x80000000);
            setState(14);
        } else if (state == 19 || state == 20 || state == 21 || state == 24) {
        } else if( state == 1 ||  state == 3) {
            setState(17);
            this.setFrame(this.frameIndex | 0x80000000);
            this.velX = 0;
        } else { 
            if(frameCode != (this.frameIndex | 0x80000000)){
                this.setFrame(this. frameIndex | 0x80000000);
            }
            velX = -velX; 
        }
    }


    /**
     * dir 为 0 时切换到 mode 状态；为 1 时激活并回到状态 0。
     */
    public void setMode(int dir, int mode, int ammo) {
        // Used inside this class as setMode(0, n) to jump to state n from tickCounters.
        switch (dir) {
            case 0:
        	setState(mode);
        	break;
            case 1:
        	active = 1;
                setState(0);
                break;
        }
    }
 
    /**
     * Drops six definition 80 actors 40 units apart, starting 20 units right of cameraX at
     * cameraY, all falling at 8 * 1024. Example: idx 3 starts at cameraX + 140 * 1024. Only the
     * actor whose idx equals eolIndex gets hasPending and the boss as attacker, and idx % 4
     * staggers their animation.
     */
    private void spawnRing() {
        int eolIndex = ResourceReader.randomBelow(6);
        com.obvilio.engine.GameCanvas engine = scene.getCamera();
        int scrollX = engine.cameraX;
        int scrollY = engine.cameraY;
        for (int idx = 0; idx < 6; idx++) {
            Actor effect = scene.getSpriteByDef(80, -1);
            if (effect != null) {
                scene.addSprite(effect);
                ((ChaseActor) effect).subStep = 2;

                if (eolIndex == idx) {
                    ((ChaseActor) effect).hasPending = true;
                    ((ChaseActor) effect).setAttacker(this);
                } else {
                    ((ChaseActor) effect).hasPending = false;
                }

                effect.posX = 20 * 1024 + scrollX + 40 * idx * 1024;
                effect.posY = scrollY;
                effect.velX = 0;
                effect.velY = 8 * 1024;
                effect.maxVelX = 5 * 1024;
                effect.solid = 1;
                effect.setFrame(12);
                effect.animTick = idx % 4;
            }
        }
    }
    /**
     * Places one definition 80 actor 40 units ahead and 20 up, moving upward at 16 * 1024. Mode 7
     * gives it a horizontal speed of 8 * 1024 and mode 8 gives 16 * 1024, both toward the boss's
     * facing.
     */
    private void spawnStrike(int s) {
        Actor sprite1 = scene.getSpriteByDef(80, -1);
        if (sprite1 != null) {
            scene.addSprite(sprite1);
            ((ChaseActor) sprite1).subStep = 0;
            ((ChaseActor) sprite1).hasPending = false;

            if (facingLeft) {
                sprite1.posX = posX - 40 * 1024;
            } else {
                sprite1.posX = posX + 40 * 1024;
            }
            sprite1.posY = posY - 20 * 1024;
            sprite1.maxVelX = 5 * 1024;
            sprite1.solid = 1;

            if(! facingLeft){
                sprite1.setFrame(12);
                if(s == 7){
                    sprite1.velX = 8 * 1024;
                    sprite1.velY = -16 * 1024;
                }else{
                    sprite1.velX = 16 * 1024;
                    sprite1.velY = -16 * 1024;
                }

            }else { //朝左边
                // This is cell 12 with the high bit 0x80000000 set, the left-facing form of the
                // frame set above.
                sprite1.setFrame(-2147483636);
                if(s == 7){
                    sprite1.velX = -8 * 1024;
                    sprite1.velY = -16 * 1024;
                }else{
                    sprite1.velX = -16 * 1024;
                    sprite1.velY = -16 * 1024;
                }
            }
        }
    }

    /**
     * 检测是否到达画面左右边界，到达时修正速度。
     *
     * @return true 如果到达边界
     */
    protected boolean reachedEdge() {
        // Keeps a 32-unit margin inside a 240-unit view and shortens velX so the box stops exactly
        // on the margin. Example: cameraX 0, boxRight 20, posX 180 * 1024 and velX 10 * 1024 give
        // an edge of 210 * 1024, which is past 208 * 1024, so velX becomes 8 * 1024.
        com.obvilio.engine.GameCanvas engine = scene.getCamera();
        if (velX > 0) {
            int rightEdge = posX + (boxRight << 10) + velX;
            int scrollRight = engine.cameraX + (240 << 10) - 32 * 1024;
            if (rightEdge >= scrollRight) {
                velX = scrollRight - (boxRight << 10) - posX;
                return true;
            }
        } else if (velX < 0) {
            int leftEdge = posX + (boxLeft << 10) + velX;
            int scrollLeft = engine.cameraX + 32 * 1024;
            if (leftEdge <= scrollLeft) {
                velX = scrollLeft - (boxLeft << 10) - posX;
                return true;
            }
        }
        return false;
    }

    /**
     * The array is created on the first call and reused afterwards; every call resets all points
     * around the boss's current position.
     */
    private void initTrail() {
        trailOn = true;
        trailLength = 6;

        if (trailPoints == null) {
            trailPoints = new int[trailLength][3];
        }
        for (int idx = 0; idx < trailPoints.length; idx++) {
            resetTrailPoint(idx);
        }
    }

    /**
     * Places a point at a random x offset from randomInt() % |boxRight| and a random height below
     * the top of the box. Its start frame is 0 to -3, so it waits up to three draws before
     * appearing.
     */
    private void resetTrailPoint(int idx) {
        int spawnX = 0;
        int spawnY = 0;
        int max = Math.abs(boxRight);
        int range = Math.abs(boxTop);
         spawnX = (ResourceReader.randomInt() % max);
         spawnY = ResourceReader.randomBelow( range - 15);

         
        int velocity = ResourceReader.randomBelow(4);
        trailPoints[idx][0] = -velocity;
        trailPoints[idx][1] = posX + (spawnX << 10);
        trailPoints[idx][2] = posY - (spawnY << 10);
    }

    private void stopTrail() {
        trailOn = false;
    }

    /**
     * Each call draws every point whose frame is not negative, using part trailPoints[idx][0] of
     * cell 14 of definition 80, then moves the frame forward. A point that runs past the cell's
     * last part is placed again at random, which keeps the trail looping until stopTrail.
     */
    private void drawTrail(Graphics g, int scrollX, int scrollY) {
        if (!trailOn)
            return;

        int spawnX = 0;
        int spawnY = 0;

        for (int idx = 0; idx < trailPoints.length; idx++) {
            // Positions are stored in fixed point; >> 10 gives pixels before the scroll offset is
            // subtracted.
            int posX = ((trailPoints[idx][1]) >> 10) - scrollX;
            int posY = ((trailPoints[idx][2]) >> 10) - scrollY;

            if (trailPoints[idx][0] >= 0) {
                SpriteData tileset = SpriteData.getSprite(80);
                tileset.drawCell(g, posX, posY, 14, trailPoints[idx][0], 0);
            }

            trailPoints[idx][0] = trailPoints[idx][0] + 1;

            if (trailPoints[idx][0] > SpriteData.getSprite(80).getCellPartCount(14) - 1) {
                resetTrailPoint(idx);
            }
        }
    }

    @Override
    public void paint(Graphics g, int scrollX, int scrollY) {
        // While finished is set, neither the boss nor its trail is drawn.
        if (finished) {
            return;
        }
        super.paint(g, scrollX, scrollY);
        // The trail is drawn after the body, so it appears on top.
        drawTrail(g, scrollX, scrollY);
    }

    /** 推进所有计时器，并按血量切换阶段 */
    private void tickCounters() {
        if (cooldown > 0)
            cooldown--;

        if (this.invulnTimer > 0)
            this.invulnTimer--;

        // This is the boss's own 0–9 counter; the base class animTick, used elsewhere for frame
        // timing, is a separate field.
        this.animTick++;
        if (this.animTick >= 10)
            this.animTick = 0;

        // Below two thirds of maxHp, the bonus object is spawned once, at a time when the player's
        // state is 0. battleMode is set to 1 and the boss's spawnId goes into the first zero slot
        // of bagFlags.
        if(hp < maxHp*2/3  ){
            if(bonusIndex >= 0 && bonusSpawned  == 0 ){
                if(scene.getPlayer().state == 0) {
                    scene.getSpriteByDef(-1, bonusIndex);
                    bonusSpawned  = 1;
 
                    screen.battleMode = 1;
                    for(int id = 0; id < screen.bagFlags.length; id++){
                        if( screen.bagFlags[id]  == 0){
                             screen.bagFlags[id]  = ((Actor) this).spawnId;
                             break;
                        } 
                    }
                }
            }
                // With no bonus, the boss enters phase 2 itself, and setMode(0, 5) starts approach
                // on this tick. With a bonus, each tick the player's state is 0 resets
                // GameScreen.selection and replays runFrame.
                if(this.bonusIndex < 0 ){ //直接进入第二阶段
                    if( this.phase2 == 1 ){
                        this.velX = 0;
                        this.setAnimation(this.runFrame, true);
                         
                        this.phase2 = 2;
                        this.setMode(0, 5,0);
                    } 
                }else{
                    if(scene.getPlayer().state == 0) {
                          GameScreen.selection = 0;
                          this.setAnimation(this.runFrame, true);
                    }
                }
            

        }
        // Phase 3 starts only from phase 2, below one third of maxHp, through prepareSlide in
        // state 11.
        if(hp < maxHp/3 ){
            if(this.phase2 == 2 ){
                this.velX = 0;
                this.setAnimation(this.slideFrame, true);

                this.phase2 = 3;
                this.setMode(0, 11,0);
            }        
        }
    }

    /** 受击处理 */
    @Override
    protected void render(int state, int anim1, int anim2, int anim3) {
        // Hit entry point. If the player is not shooting and the boss is not already on the
        // phase's stand frame, seeds 0–15 out of randomBelow(100) dodge anim3 values 4, 1 and 13:
        // phase 1 through enterWait(0), phase 2 through state 25.
        if (!canAct()) 
            return;
        Fighter player = scene.getPlayer();
        if (!player.isShooting()) {
            if (phase2 == 1) {
                if (this.frameIndex != duckFrame) {
                    int seed = ResourceReader.randomBelow(100);
                    if (seed <= 15) {
                        if (anim3 == 4 || anim3 == 1 || anim3 == 13) {
                            enterWait(0);
                            return;
                        }
                    }
                }
            } else if (phase2 == 2) {
                if (this.frameIndex != wobbleFrame) {
                    int seed = ResourceReader.randomBelow(100);
                    if (seed <= 15) {
                        if (anim3 == 4 || anim3 == 1 || anim3 == 13) {
                            setState(25);
                            return;
                        }
                    }
                }
            }
        }
        //受攻击
        int skillPower = player.computeSkillPower();
        int swordType = player.computeMoveSpeed();

        this.takeDamage(skillPower, swordType);

        // In phase 3, damage still applies while slipping or wasHit, but the reaction is skipped.
        if( phase2 == 3 && (this.slipping || this.wasHit) ){ return; }

        // Only phase 3 can be defeated here; earlier phases are held at 1 hp so the fight moves on
        // through the phase thresholds instead.
        if (this.hp <= 0) {
            if (phase2 == 3) {
                Fighter opponent = scene.getPlayer();
                // The argument is true when the player is to the boss's left.
                if (opponent.posX < this.posX) {
                    enterEnd(true);
                } else {
                    enterEnd(false);
                }
            } else {
                hp = 1;
            }
        } else {
            switch (phase2) {
                case 1:
                    handleState(state, stopFrame,duckFrame,pivotFrame,19, anim3);    
                    break;
                case 2:
                    handleState(state, sprintFrame,wobbleFrame,dropFrame,20, anim3);
                    break;
                case 3:
                    handleState(state, rollFrame,fallFrame,leapFrame,21, anim3);
                    break;
            }
        }
    }

    /**
     * The first argument is the state passed to render. A boss already on startFacing keeps its
     * frame and only gets the state change below. Otherwise, a value of 1 attacks; any other value
     * sets a 20-tick cooldown and either shows the stand frame on a hit or attacks when not busy.
     */
    private void handleState( int anim1, int startFacing, int stand,  int attack, int state5  , int anim3) {
        if (frameIndex != startFacing) {
            switch (anim1) {
                case 1:  
                    tryAttack(anim3);
                    this.setAnimationFacing(attack, true);
                break;
                default:
                    this.cooldown = 20;
                    boolean hit = tryAttack(anim3);
                    if(hit) {
                        // Once comboTimer is past 50 and the boss is on its stand frame, it
                        // counterattacks in state 24 when not busy (phases 1 and 2) and returns
                        // before the reaction state is set.
                        if (this.comboTimer > 50 && this.frameIndex == stand ) {
                            this.comboTimer = 0;
                            if( this.phase2 == 1 && this.busy != 1 ){
                                setState(24);
                            }else if( this.phase2 == 2 && this.busy != 1 ){
                                setState(24);
                            }
                            return;
                        }

                        this.setAnimationFacing(stand, true);
                    }else { 
                        if(busy == 1 ){
                            if(this.phase2 == 1 || this.phase2 == 2 ){
                                this.setAnimationFacing(stand, true);
                                if( this.endAttack(anim3)){
                                    this.setState(0);
                                    this.busy = 0;
                                    this.hitCounter = 0;
                                    this.hitStreak = 0; //重置连击数
                                }
                            }
                       }else {
                            this.setAnimationFacing(attack, true);
                       }
                    }
                break;
            }
        }

        // Records the state it came from, then enters the phase's reaction state (19, 20 or 21)
        // and stops sideways motion.
        this.prevState = state;
        this.setState(state5); 
        this.velX = 0;
    }

    /**
     * Puts the boss into state 23 at rest with combo counters cleared; the argument becomes
     * pendingMode for holdThenExit.
     */
    private void enterWait(int state) {
        if (GameCanvas.verifyChecksum12())
            return;

        this.setState(23);
        this.velX = 0;
        this.velY = 0;
        this.hitCounter = 0;
        pendingMode = state;

        this.busy = 0;
        this.hitCounter = 0;
        this.hitStreak = 0; //重置连击数
    }
    /**
     * Unlike render, a knockback that brings hp to 0 or below ends the fight in any phase. Phases
     * 1 and 2 that survive counterattack in state 24, and phase 3 shows no reaction.
     */
    public void onKnockback(boolean direction, int power, int attackType) {
        if(!canAct() ) 
            return;

        int skillPower = scene.getPlayer().computeSkillPower();
        int swordType = scene.getPlayer().computeMoveSpeed();
        this.takeDamage(skillPower, swordType);
        if (this.hp <= 0) {
            Fighter opponent = scene.getPlayer();
            if (opponent.posX < this.posX) {
                enterEnd(true);
            } else {
                enterEnd(false);
            }
            return;
        } 

        if( phase2 == 1 || phase2 == 2){
            this.setState(24);
        }else if( phase2 == 3 ){
            return;
        }  
    } 

    /**
     * Enters state 26 and calls resetTalk only on the first call. The 8-tick wait and the fall
     * frame are set again on every call, so repeated hits restart the wait that checkGoal polls.
     */
    private void enterEnd(boolean invertWall) {
        if (this.state != 26) {
            this.setState(26);

            this.resetTalk();
        }
        setWait(8);

        // frameGroup is combined into the frame code so the fall pose keeps the current frame
        // group.
        this.setFrame(   this.fallFrame|this.frameGroup );
    }

    /** 是否正在连击输入中 */
    @Override
    protected boolean canCombo() {
        // Always false, so onUpdate never returns at its canCombo check.
        return false;
    }
    @Override
    protected void startAttack(int attackKey) {
        if(!canAct() ) 
            return;

        // attackKey becomes the horizontal velocity directly, but only while the boss is alive and
        // not in phase 3.
        if(this.hp > 0 && this.phase2  != 3){
            velX = attackKey;
        }
    }
    @Override
    public void onUpdate() {
        if (canCombo()) 
            return;
        if(!canAct() ) 
            return;
        
        // Applies the player's current skill damage, then shows the phase's first reaction frame
        // and enters its reaction state, 19 to 21.
        Fighter player = scene.getPlayer();
        int skillPower = player.computeSkillPower();
        int swordType = player.computeMoveSpeed();
        this.takeDamage(skillPower, swordType);
        if( phase2 == 1 ){
            this.setFrame(this.stopFrame|this.frameGroup );
            this.setState(19);
        }else if( phase2 == 2 ){
            this.setFrame(this.sprintFrame|this.frameGroup );
            this.setState(20  );
        }else if( phase2 == 3 ){
            this.setFrame(this.rollFrame|this.frameGroup );
            this.setState(21  );  
        }  
        this.velX = 0;
    }

    /** 判断角色是否可以行动 */
    @Override
    protected boolean canAct() {
        // The boss cannot act while finished, in state 4, on one of the trap, push or pull frames,
        // in states 23, 24, 5, 11 or 25, while cooldown is above 0, or in phase 3 outside states
        // 15 and 21.
        if( finished || state == 4)
            return false;

        if(!(this.frameIndex == trapFrame || this.frameIndex == pushFrame || this.frameIndex == pullFrame || 
              state == 23 || this.cooldown > 0 || state == 24 || 
                    state == 5 || state == 11 || state == 25 || (this.phase2 == 3 && this.state != 15 &&this.state != 21))){
           return true;
        }

        return false;
    }

    /** 是否处于攻击状态 */
    @Override
    public boolean isInAttackState() {
        // Phase 3 never reports an attack state.
        if (this.phase2 == 1) {
            return (this.state == 19);
        } else if (this.phase2 == 2) {
            return (this.state == 20);
        }
        return false;
    }
    @Override
    protected void attackIfReady() {
        if (!canAct()) 
            return;

        // hp exactly 0 still passes this check.
        if (hp < 0) {
            return;
        }
        if (this.phase2 == 1) {
            if (this.frameIndex != pivotFrame) {
                this.setFrame(pivotFrame|this.frameGroup );
            }
            this.setState(19 );
        } else if (this.phase2 == 2) {
            if (this.frameIndex != dropFrame){
                this.setFrame(dropFrame|this.frameGroup );
            }
            setState(20 );
        }
    }

    /** 是否被锁定不能行动 */
    @Override
    protected boolean isBlocking() {
        // Shares most of canAct's lock rules, but also returns true while finished and ignores
        // state 4, state 24 and the trap frames.
        if (GameCanvas.verifyChecksum12())
            return false;
        if( finished)
            return true;
        if (state == 23 || cooldown > 0 || 
              state == 5 || state == 11 || state == 25 || (this.phase2 == 3 && this.state != 15&&this.state != 21)) {
            return true;
        }
        return false;
    }
    @Override
    protected boolean canMove() { 
        if (GameCanvas.verifyChecksum15())
            return false;
        // Phase 3 never allows movement through this check; its charge is driven by setSpeed in
        // its own states.
        if(this.phase2 == 3)
             return  false;

        return true;
    }
    @Override
    protected boolean canTurn() {

        // Blocks turning while finished, in states 24, 5, 11 or 25, and in phase 3 outside states
        // 15 and 21.
        if( finished)
            return false;
        if(  (this.state == 24 || this.state == 5 || this.state == 11 || this.state == 25 || (this.phase2 == 3 && this.state != 15&&this.state != 21)) ){
            return false;
        }
        return true;
    }
    /**
     * Only posX is moved. invulnTimer becomes 50 and finished is cleared, which makes the boss
     * visible again and lets waitForRacer continue from its step 2.
     */
    public void setPosition(int dstPosX, int dstPosY) {
        this.posX = dstPosX;
        this.invulnTimer = 50;
        this.finished = false;
    }

    public int getPhase() {
        return phase2;
    }

    /**
     * State 4 keeps the boss still on its current frame. When the player is in box 0, key code 16
     * is pressed and the player is idle, the slotIndex object is spawned and the key and input are
     * cleared so it fires once per press.
     */
    private void pushNext() {
        velX = 0;
        this.setAnimation( this.frameIndex, true);
        Fighter player = scene.getPlayer();
        boolean inRange = checkTarget(player, 0);
        if(inRange){
            if (scene.getCamera().getKeyCode() == 16) {
                if (player.isIdle() ) {
                    scene.getSpriteByDef(-1, slotIndex);
                    scene.getCamera().clearKey();
                    scene.getCamera().resetInput();
                }
            }
        }
    }

    /**
     * A touch in box 1 makes the player block 170 (680 on level 20). The boss then shows upJump,
     * with the 0x80000000 flag when upJump2 is 1, and the method returns true once that animation
     * finishes.
     */
    protected boolean tryMove(int upJump  , int upJump2) {
        Fighter player = scene.getPlayer();
        boolean inRange = checkTarget(player, 1);
        if(inRange){
            if(GameScreen.levelIndex  == 2 ){
                player.handleBlock( !facingLeft, 170);
            }else if(GameScreen.levelIndex  == 20 ){
                player.handleBlock(!facingLeft, 170 * 4);
            }
        }
                   
        if (this.frameIndex != upJump) {
            if(upJump2 == 1){
                this.setFrame(upJump|0x80000000);
            }else 
                this.setFrame(upJump);
        }
        if (isAnimDone()) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the wait armed by setWait has run out; the handlers use it for timed holds.
     */
    private boolean isSequenceDone() {
        return isWaitDone();
    }

    /**
     * box selects which of the boss's hit boxes to test; the handlers pass 0 or 1.
     */
    private boolean checkTarget(Actor target, int box) {
        return checkHitBox(target, box);
    }
}

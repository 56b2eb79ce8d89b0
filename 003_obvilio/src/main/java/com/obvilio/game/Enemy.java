/*
 * Runs several enemy kinds through one class and picks behaviour by the numeric type. load and
 * reset call a per-type setup that fixes hp and the starting state, and update sends each tick to
 * a per-type state machine keyed on state and subStep. Positions, velocities and ranges are fixed
 * point with 10 fractional bits, so a shift right by 10 gives pixels and 1024 units make one
 * pixel. Shared helpers such as updateIdle, beginAttack, rollChance, blockAtWall, updateHurt,
 * updateKnockdown, updateFalling and recoverByType serve several types and branch on type inside.
 * Hits arrive through render, onSignal and onUpdate, which move the enemy into hurt, recoil,
 * knockdown or falling-death states; most death states then wait for blinkTimer to reach 0 before
 * die and any loot drop. Type 49 also owns a beam whose two ends live in the shot fields, advanced
 * by updateBeam each tick and drawn by paint.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Enemy extends BattleUnit {
   /**
    * Half of the starting hp, set only by the type 26 setup. render moves type 26 to state 2 once
    * hp falls below it: 135 >> 1 is 67, so hp 66 triggers.
    */
   int halfHp;
   /**
    * Hits taken by type 26. updateWait moves to state 3 once this reaches 2 and hp is at or below
    * 0.
    */
   int hitCount;
   /**
    * Horizontal range of 60 pixels; inside it, type 47 tosses between shooting and dashing.
    */
   private int walkLimit;
   /**
    * Horizontal range of 100 pixels; inside it, type 47 shoots without a coin toss.
    */
   private int runLimit;
   /**
    * Sprite id or actor index of a linked object, or -1 when there is none. setTarget fills it;
    * releaseTarget and the type 26 wait states read it.
    */
   private int targetId;
   /**
    * How targetId is read: 1 indexes GameScene.actors and 2 names an EnemyPlane sprite.
    */
   private int targetKind;
   /**
    * Outer band of 120 pixels for type 49. Beyond it the keep-distance step walks toward the
    * player, and inside it the chase may fire.
    */
   private int jumpRange;
   /**
    * Ticks left in the type 49 keep-distance walk. It counts below 0 and is then set back to 5, so
    * each walk lasts 6 ticks.
    */
   public int idleTicks;
   /**
    * Inner band of 80 pixels for type 49; a player closer than this makes it back away.
    */
   public int chaseRange;
   /**
    * Set to 1 while paint should draw the beam to the player's x instead of to shotEndX.
    * updateBeam recomputes it every tick.
    */
   int laserActive;
   /**
    * Set to 1 while the type 49 beam is live; fireBeam only starts a beam when this is 0.
    */
   public int shotState;
   /**
    * Beam height in fixed point, placed 15 pixels above posY when fired.
    */
   public int shotY;
   /**
    * Beam head x, moved by shotSpeed each tick.
    */
   public int shotX;
   /**
    * Beam tail x, moved by shotSpeed plus shotDelta, so the beam shortens by shotDelta's size each
    * tick.
    */
   public int shotEndX;
   public int shotSpeed;
   public int shotDelta;
   /**
    * Sub step of the type 37 block recoil: 0 while the block animation plays and 1 while waiting
    * to decide.
    */
   private int phase3;
   public int bossMode;
   public int rangeMode;
   /**
    * Horizontal range of 70 pixels; inside it, types 31, 44 and 45 start their lunge.
    */
   public int attackRange;
   /**
    * Phase of the type 31 family lunge: 0 first swing, 1 hold, 2 second swing, 3 done. Only type
    * 45 passes through 1 and 2.
    */
   public int subState;
   /**
    * When 1, updateStrike31 pins animTick at 2 so the lunge animation holds on that tick.
    */
   public int blockFlag;
   /**
    * Sub step of the type 31 family recoil state.
    */
   private int cycleStep;
   /**
    * Ticks left in a variant 1 wander walk. chooseDirection sets it to randomBelow(40), and it
    * counts down below 0.
    */
   int aimCount;
   /**
    * Wander direction for variant 1: 0 walks left, 1 walks right.
    */
   int aimDir;
   /**
    * Threshold for aimCount: counts above 20 walk left, counts of 20 and below walk right.
    */
   int aimMax;
   /**
    * Ticks left in a non-variant wander walk, set by chooseWait.
    */
   int repeatCount;
   /**
    * Non-variant wander direction: 0 left, 1 right.
    */
   int dirSign;
   /**
    * Consecutive true results from rollChance or rollChanceLow; the two methods share it.
    */
   int failCount;
   /**
    * Consecutive false results from the same two rolls.
    */
   int successCount;
   /**
    * Horizontal range of 40 pixels; inside it, type 35 always leaps.
    */
   private int stepRange;
   /**
    * Post-attack rest counter. beginAttack, startDash, startBeam or startLeap set it, and it
    * counts down while the enemy rests on frame 0 or after an attack animation ends.
    */
   private int waitTicks;
   /**
    * Pause of randomBelow(10) ticks, rolled at each attack start and handed to setWait before the
    * wander or the next decision.
    */
   private int nextAction;
   /**
    * Horizontal range of 100 pixels; inside it, type 32 strikes.
    */
   private int sightRange;
   /**
    * Tick counter for the type 32 rest state.
    */
   int countdown;
   /**
    * Horizontal distance at which an unspotted enemy notices the player: 240 pixels for most
    * types, 120 for type 35.
    */
   private int engageRange;
   /**
    * Ticks until idle may roll for a roam. It is reset to 20, so a roll comes every 21 ticks.
    */
   int dodgeTimer;
   /**
    * Ticks until a walk tick may roll to stop and idle. It is reset to 40, so a roll comes every
    * 41 ticks; tickTimer, tickWalk49 and tickWalk31 all share it.
    */
   int pauseTimer;
   /**
    * Dive destination of type 36, set by pickDiveTarget.
    */
   private int targetX;
   private int targetY;
   /**
    * Home height of type 36, taken at setup; the return state climbs back to it.
    */
   private int savedY;
   /**
    * Ticks a variant 1 type 32 or 34 has spent backing away. After 15 it strikes instead, and only
    * onProvoked sets it back to 0.
    */
   private int retreatSteps;
   /**
    * Damage value computed per type in setSpawn.
    */
   private int contactDamage;
   /**
    * Per-type walk speed set by initSpeed, larger for variant 1.
    */
   private int walkSpeed;
   /**
    * Loot kind handed to dropLoot. The shared knockdown sets it to -1 when hp runs out there.
    */
   private int dropType;
   /**
    * Scene tick at which the killing fall landed, passed to dropLoot.
    */
   private int deathTick;
   /**
    * Set once the player has come within engageRange, or by onProvoked. updateIdle then skips the
    * proximity wait.
    */
   private boolean spotted;

   /**
    * Sets range and timer defaults in fixed point; for example walkLimit 61440 >> 10 is 60 pixels.
    * Values not set here, such as engageRange and hp, come from the per-type setup.
    */
   public Enemy(int id, SpriteData data) {
      super(id, data);
      this.hitCount = 0;
      this.walkLimit = 61440;
      this.runLimit = 102400;
      this.jumpRange = 122880;
      this.idleTicks = 5;
      this.chaseRange = 81920;
      this.laserActive = 0;
      this.shotState = 0;
      this.shotY = 0;
      this.shotSpeed = 0;
      this.shotDelta = 1024;
      this.bossMode = 0;
      this.rangeMode = 0;
      this.attackRange = 71680;
      this.subState = 0;
      this.blockFlag = 0;
      this.aimCount = 0;
      this.aimDir = 0;
      this.aimMax = 20;
      this.repeatCount = 0;
      this.dirSign = 0;
      this.failCount = 0;
      this.successCount = 0;
      this.stepRange = 40960;
      this.sightRange = 102400;
      this.countdown = 0;
      this.dodgeTimer = 20;
      this.pauseTimer = 40;
   }

   /**
    * Returns the shared movement fields to a standing start. load and reset call it after the
    * per-type setup, so every type ends up with the same values.
    */
   private final void resetMotion() {
      this.actState = 0;
      this.mainMode = 1;
      this.altMode = 1;
      this.pathStep = 0;
      this.subMode = 0;
   }

   /**
    * Reads level and spawnId from the spawn record, then runs the type setup. Java bytes are
    * signed, so record values above 127 read as negative.
    */
   public boolean load(byte[] data) {
      super.load(data);
      this.palette = 9;
      this.hurt = false;
      this.targetId = -1;
      if (data.length >= 10) {
         // Byte 9 adds a random level bonus of randomBelow(data[9]) + 1, and a zero byte adds
         // nothing. With data[7] = 4 and data[9] = 0 the level is 4.
         int bonus = data[9];
         if (bonus != 0) {
            bonus = ResourceReader.randomBelow(bonus) + 1;
         }

         this.level = data[7] + bonus;
         this.spawnId = data[8];
      } else {
         // Records shorter than 10 bytes fall back to level 1 and spawn id -1.
         this.level = 1;
         this.spawnId = -1;
      }

      // types 31 and 44 fall through into the following setup calls
      switch(this.type) {
      case 26:
         this.setupType26();
         break;
      case 31:
         this.setupType31(31);
      case 44:
         this.setupType31(44);
      case 45:
         this.setupType31(45);
         break;
      case 32:
         this.setupType32();
         break;
      case 34:
         this.setupType34();
         break;
      case 35:
         this.setupType35();
         break;
      case 36:
         this.setupType36();
         break;
      case 37:
         this.setupType37();
         break;
      case 47:
         this.setupType47();
         break;
      case 49:
         this.setupType49();
         break;
      }

      // resetMotion runs after the setup, so its values win over any the setup wrote. maxHp is
      // copied only now because the setup has just assigned hp; types with no case, such as 33,
      // keep the hp left by super.load.
      this.resetMotion();
      this.maxHp = this.hp;
      this.hitCounter = 0;
      this.hitStreak = 0;
      this.pauseAnim = false;
      return true;
   }

   /**
    * Same setup path as load, without a spawn record. level 1 and spawnId -1 are set before the
    * setup runs.
    */
   public void reset() {
      super.reset();
      this.palette = 9;
      this.hurt = false;
      this.targetId = -1;
      this.level = 1;
      this.spawnId = -1;
      switch(this.type) {
      case 26:
         this.setupType26();
         break;
      case 31:
         this.setupType31(31);
      case 44:
         this.setupType31(44);
      case 45:
         this.setupType31(45);
         break;
      case 32:
         this.setupType32();
         break;
      case 34:
         this.setupType34();
         break;
      case 35:
         this.setupType35();
         break;
      case 36:
         this.setupType36();
         break;
      case 37:
         this.setupType37();
         break;
      case 47:
         this.setupType47();
         break;
      case 49:
         this.setupType49();
         break;
      }

      this.resetMotion();
      this.hitCounter = 0;
      this.hitStreak = 0;
      this.pauseAnim = false;
      // maxHp is taken after the setup so it matches the fresh hp.
      this.maxHp = this.hp;
   }

   /**
    * Exit state for the walking machines: state 9 for types 31, 32, 35, 37 and 47, 10 for type 49
    * and 8 for type 34. It stands still, replays the current animation, and lets the player start
    * the script numbered by level.
    */
   private void checkExit() {
      this.velX = 0;
      this.setAnimation(this.frameIndex, true);
      Fighter player = this.scene.getPlayer();
      // Only a variant 1 enemy touching the player reacts, and only to key 16. The script runs
      // only if the player is idle, but the key is consumed either way.
      if (this.variant == 1 && this.collides(player, 0)) {
         // The camera holds the last key code; 16 is the only one acted on here.
         int stageType = this.scene.getCamera().getKeyCode();
         if (stageType == 16) {
            if (player.isIdle()) {
               // level doubles as the script number for this call.
               this.scene.loadScript(this.level);
            }

            this.scene.getCamera().clearKey();
            this.scene.getCamera().resetInput();
         }
      }

   }

   /**
    * Type 26 uses a flat 135 hp rather than hpOf and starts in state 0, the escape state. halfHp
    * is set here for render's switch to state 2.
    */
   private void setupType26() {
      this.hp = 135;
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.halfHp = this.hp >> 1;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * Type 26 states: 0 escape, 1 watch, 2 wait, 3 stand. The first branch freezes it on frame 0
    * while the scene is in any nonzero state and the enemy is still alive.
    */
   private void updateType26() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         this.setAction(0 | this.frameGroup);
         return;
      }

      switch(this.state) {
      case 0:
         this.updateEscape();
         break;
      case 1:
         this.updateWatch();
         break;
      case 2:
         this.updateWait();
         break;
      case 3:
         this.updateStand();
         break;
      }
   }

   public void onStart() {
      super.onStart();
   }

   /**
    * Touching the player hurts them by 200 through handleAttackInput and removes this enemy.
    * Otherwise, once vertical speed is 0, it shakes the camera and moves to watch.
    */
   public void updateEscape() {
      if (this.collides(this.scene.getPlayer(), 0)) {
         this.scene.getPlayer().handleAttackInput(200, !this.facingLeft);
         this.remove();
      } else if (this.velY == 0) {
         this.scene.getCamera().setShake(5, 3);
         this.setState(1);
      }

      // While grounded it clears velY and spawns a definition 80 actor at its position, with
      // action 1, owned by this enemy and at its level. getSpriteByDef may return null, and then
      // nothing spawns.
      if (this.onGround) {
         this.velY = 0;
         ChaseActor spark = (ChaseActor)this.scene.getSpriteByDef(80, -1);
         if (spark != null) {
            spark.posX = this.posX;
            spark.posY = this.posY;
            spark.setAction(1);
            spark.setOwner(this);
            spark.level = this.level;
         }
      }

   }

   public void updateWait() {
      // Moves to stand when the linked EnemyPlane reaches state 2, or when two hits have brought
      // hp to 0 or below. A missing sprite gives null and skips the first test.
      EnemyPlane device = (EnemyPlane)this.scene.getSprite(this.targetId);
      if (device != null && device.state == 2) {
         // blinkTimer is loaded with BattleUnit.maxLevel so that updateStand can wait for it to
         // run out.
         this.blinkTimer = BattleUnit.maxLevel;
         this.setState(3);
      }

      if (this.hitCount >= 2 && this.hp <= 0) {
         this.setState(3);
      }

   }

   /**
    * Removes the enemy once blinkTimer has reached 0; nothing happens while the canvas is
    * suspended.
    */
   public void updateStand() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      if (this.blinkTimer == 0) {
         this.remove();
      }
   }

   /**
    * Same plane check as updateWait, without the hit count.
    */
   public void updateWatch() {
      EnemyPlane device = (EnemyPlane)this.scene.getSprite(this.targetId);
      if (device != null && device.state == 2) {
         this.blinkTimer = BattleUnit.maxLevel;
         this.setState(3);
      }

   }

   /**
    * Type 47 setup: level-scaled hp from hpOf(135), idle state and a 240 pixel engage range.
    */
   private void setupType47() {
      this.hp = this.hpOf(135);
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * Type 47 states: 0 idle, 1 roam, 2 chase, 3 shoot, 4 hurt, 5 knockdown, 6 death, 7 dash, 8
    * death fall, 9 exit.
    */
   private void updateType47() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (GameScene.sceneState != 8 && GameScene.sceneState != 20 && GameScene.sceneState != 4 && GameScene.sceneState != 9 && this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway();
         break;
      case 2:
         this.updateChase();
         break;
      case 3:
         this.updateRetreatAim();
         break;
      case 4:
         this.updateHurt47();
         break;
      case 5:
         this.updateKnockdown47();
         break;
      case 6:
         this.updateDeath47();
         break;
      case 7:
         this.updateDashAttack();
         break;
      case 8:
         this.updateFalling47();
         break;
      case 9:
         this.checkExit();
         break;
      }
   }

   /**
    * Enters roam with the walk animation and runs one walk tick at once, so movement starts on the
    * same tick.
    */
   private void startRetreat() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickTimer();
   }

   /**
    * Walk tick for type 47: on animation ticks 2 and 3 it sets a speed of 6 pixels a tick, and
    * every 41 calls it may roll back to idle. With pauseTimer at 40, the roll comes on the call
    * that takes it to -1.
    */
   private void tickTimer() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(6144);
         break;
      }

      --this.pauseTimer;
      if (this.pauseTimer < 0) {
         if (this.rollDecision()) {
            this.setAnimation(0, false);
            this.setState(0);
            this.velX = 0;
         }

         this.pauseTimer = 40;
      }

      // applyWalk runs last, so any stop roll has already cleared velX when it runs.
      this.applyWalk();
   }

   /**
    * Roam: switches to chase once isNearPlayer holds and the player is within 100 pixels, and
    * walks every tick either way.
    */
   private void runAway() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack();
         }
         break;
      }

      this.tickTimer();
   }

   private void startAttack() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Chase decision for type 47, by horizontal distance. Under 60 pixels a rollChance picks shoot
    * (state 3) or dash (state 7); under 100 pixels it shoots; otherwise it keeps walking, or roams
    * when isPlayerWithin(102400) or isNearPlayer fails. A player 80 pixels away fails the first
    * test (81920 is not below 61440) and passes the second, so it shoots.
    */
   private void updateChase() {
      switch(this.subStep) {
      case 0:
         if (this.isNear(this.walkLimit) && this.isNearPlayer()) {
            if (this.rollChance()) {
               this.startCharge();
            } else {
               this.startFlee();
            }
         } else if (this.isWithin(this.runLimit) && this.isNearPlayer()) {
            this.startCharge();
         } else if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat();
            } else {
               this.setAnimation(1, true);
               this.tickTimer();
            }
         } else {
            this.startRetreat();
         }
         break;
      }

   }

   /**
    * Starts the shoot state from a standstill. waitTicks is set to 0 here and replaced by
    * beginAttack once the shot begins. Does nothing while paused.
    */
   private void startCharge() {
      if (GameCanvas.isPaused()) {
         return;
      }

      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   /**
    * Starts the dash state from a standstill; startDash sets waitTicks later.
    */
   private void startFlee() {
      this.velX = 0;
      this.setState(7);
      this.waitTicks = 0;
   }

   /**
    * Type 47 shoot state. subStep 0 waits until animTick is off 2 and 3, then starts the attack
    * animation. subStep 1 fires when that animation ends and rests, subStep 2 wanders, and subStep
    * 3 decides again.
    */
   private void updateRetreatAim() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         // The bullet spawns when the attack animation ends; frame 0 then starts the rest count.
         if (this.isAnimDone()) {
            this.spawnBullet();
            this.setAnimation(0, false);
         }

         // The rest on frame 0 counts waitTicks below 0, so waitTicks 1 gives two rest ticks: 1 to
         // 0, then 0 to -1.
         if (this.frameIndex == 0) {
            --this.waitTicks;
            if (this.waitTicks < 0) {
               ++this.subStep;
               // Variant 1 plans its walk with chooseDirection and the others with chooseWait.
               // nextAction then becomes the pause before the walk.
               if (this.variant == 1) {
                  this.chooseDirection();
               } else {
                  this.chooseWait();
               }

               this.animTick = 0;
               this.setWait(this.nextAction);
            }
         }

         // Contact with the player's hit box 1 deals damage each tick: damageOf(575) in mode 1 and
         // damageOf(0) otherwise. It also clears this enemy's combo counters and busy flag.
         if (this.collides(this.scene.getPlayer(), 1)) {
            if (this.mode == 1) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
            } else {
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 2:
         // Variant 1 walks 6 pixels a tick in aimDir after the pause, for one tick longer than
         // aimCount: aimCount 25 counts down to -1 over 26 ticks.
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -6144;
               } else {
                  this.velX = 6144;
               }

               // blockAtWall runs after velX is set, so a missing tile ahead stops this tick's
               // move.
               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         // Other variants walk the same way for repeatCount + 1 ticks, in dirSign's direction.
         if (this.isWaitDone()) {
            if (this.dirSign == 0) {
               this.velX = -6144;
            } else {
               this.velX = 6144;
            }

            this.blockAtWall();
            this.setAnimation(1, false);
            --this.repeatCount;
            if (this.repeatCount < 0) {
               ++this.subStep;
            }
         }
         break;
      case 3:
         // A player beyond 100 pixels sends it back to roam; otherwise it runs the chase test
         // again.
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat();
            break;
         }

         if (this.isNear(this.walkLimit) && this.isNearPlayer()) {
            if (this.rollChance()) {
               this.subStep = 1;
               // beginAttack runs before startCharge, so the waitTicks it rolled is overwritten
               // with 0 and the rest after the next shot lasts one tick.
               this.beginAttack();
               this.startCharge();
               break;
            }

            this.subStep = 1;
            // startDash sets the dash animation and rolls the waits; startFlee then switches to
            // state 7 and zeroes waitTicks.
            this.startDash();
            this.startFlee();
            break;
         }

         if (this.isWithin(this.runLimit) && this.isNearPlayer()) {
            this.subStep = 1;
            this.beginAttack();
            this.startCharge();
            break;
         }

         // Player outside both ranges: go back to chase.
         this.startAttack();
         break;
      }

   }

   /**
    * Type 47 dash state, built like the shoot state. subStep 0 starts animation 10, subStep 1 runs
    * the dash and the rest, subStep 2 wanders and subStep 3 decides again.
    */
   private void updateDashAttack() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.startDash();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            this.setAnimation(0, false);
         }

         // Animation tick 6 ends the burst of speed.
         if (this.animTick == 6) {
            this.velX = 0;
         }

         // Frame 0 is the rest after the dash. Frame 10 is the dash itself, moving 15 pixels a
         // tick toward facing while animTick is below 6.
         switch(this.frameIndex) {
         case 0:
            --this.waitTicks;
            if (this.waitTicks < 0) {
               ++this.subStep;
               if (this.variant == 1) {
                  this.chooseDirection();
               } else {
                  this.chooseWait();
               }

               this.animTick = 0;
               this.setWait(this.nextAction);
            }
            break;
         case 10:
            if (this.animTick < 6) {
               if (this.facingLeft) {
                  this.velX = -15360;
                  break;
               }

               this.velX = 15360;
            }
            break;
         }

         this.velX = this.velX;
         // The wall check and contact damage run on every dash tick, including the rest.
         this.blockAtWall();
         if (this.collides(this.scene.getPlayer(), 1)) {
            if (this.mode == 1) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
            } else {
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 2:
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -6144;
               } else {
                  this.velX = 6144;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (this.dirSign == 0) {
               this.velX = -6144;
            } else {
               this.velX = 6144;
            }

            this.blockAtWall();
            this.setAnimation(1, false);
            --this.repeatCount;
            if (this.repeatCount < 0) {
               ++this.subStep;
            }
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat();
            break;
         }

         if (this.isNear(this.walkLimit) && this.isNearPlayer()) {
            if (this.rollChance()) {
               // Close-range decisions here set subStep 0 and the far one sets 1, while the shoot
               // state sets 1 in each case.
               this.subStep = 0;
               this.beginAttack();
               this.startCharge();
               break;
            }

            this.subStep = 0;
            this.startDash();
            this.startFlee();
            break;
         }

         if (this.isWithin(this.runLimit) && this.isNearPlayer()) {
            this.subStep = 1;
            this.beginAttack();
            this.startCharge();
            break;
         }

         this.startAttack();
         break;
      }

   }

   /**
    * Dash start: restarts animation 10 and rolls waitTicks as 1 plus randomBelow(2) and nextAction
    * as randomBelow(10).
    */
   private void startDash() {
      this.setAnimation(10, true);
      this.waitTicks = 1 + ResourceReader.randomBelow(2);
      this.nextAction = ResourceReader.randomBelow(10);
   }

   private void updateHurt47() {
      this.updateHurt();
   }

   /**
    * Return to idle after a hurt or knockdown, reached through recoverByType, with a random wait
    * of randomBelow(10).
    */
   private final void recover47() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
   }

   /**
    * Knockdown and the death fall both hand state 6, the death state, to the shared handlers.
    */
   private void updateKnockdown47() {
      this.updateKnockdown(6);
   }

   private void updateFalling47() {
      this.updateFalling(6);
   }

   /**
    * Death for type 47. subStep 0 starts animation 12 and falls into subStep 1, which holds still
    * until blinkTimer reaches 0. Mode 0 then dies and drops loot; other modes release the linked
    * target and die with no drop. Nothing runs while paused.
    */
   private void updateDeath47() {
      if (GameCanvas.isPaused()) {
         return;
      }

      switch(this.subStep) {
      case 0:
         this.setAnimation(12, false);
         ++this.subStep;
         // falls through
      case 1:
         this.velX = 0;
         if (this.blinkTimer == 0) {
            if (this.mode == 0) {
               this.die();
               this.dropLoot(this.spawnId, this.dropType, this.deathTick);
            } else {
               this.releaseTarget();
               this.die();
            }

            this.busy = 0;
         }
         break;
      }

   }

   /**
    * Links this enemy to another object; releaseTarget acts on it at death.
    */
   public void setTarget(int targetId, int targetKind) {
      this.targetId = targetId;
      this.targetKind = targetKind;
   }

   private void releaseTarget() {
      // Kind 1 reactivates the actor at this enemy's position, and kind 2 takes one from the
      // plane's bombCount. Other kinds, or targetId -1, do nothing.
      if (this.targetId == -1) {
         return;
      }

      switch(this.targetKind) {
      case 1:
         GameScene.actors[this.targetId].active = true;
         GameScene.actors[this.targetId].posX = this.posX;
         GameScene.actors[this.targetId].posY = this.posY;
         break;
      case 2:
         ((EnemyPlane)this.scene.getSprite(this.targetId)).bombCount--;
         break;
      }
   }

   /**
    * True when the player's horizontal distance is strictly under range; vertical distance is
    * ignored. With range 61440, a player 59 pixels away (60416) counts and one 60 pixels away does
    * not.
    */
   protected boolean isNear(int range) {
      return Math.abs(this.scene.getPlayer().posX - this.posX) < range;
   }

   /**
    * Fires a bullet from definition 80, registered with the scene. It starts 40 pixels ahead of
    * this enemy in its facing and 20 pixels above posY, moves 8 pixels a tick with no gravity, and
    * carries action 20 and this enemy's level. No bullet spawns if getSpriteByDef returns null.
    */
   public void spawnBullet() {
      ChaseActor bullet = (ChaseActor)this.scene.getSpriteByDef(80, -1);
      if (bullet != null) {
         this.scene.addSprite(bullet);
         bullet.facingLeft = this.facingLeft;
         if (bullet.facingLeft) {
            bullet.posX = this.posX - 40960;
            bullet.velX = -8192;
         } else {
            bullet.posX = this.posX + 40960;
            bullet.velX = 8192;
         }

         bullet.posY = this.posY - 20480;
         bullet.setAction(20);
         bullet.gravity = 0;
         bullet.level = this.level;
         bullet.altMode = 1;
      }
   }

   /**
    * Type 49 setup, the same as type 47's.
    */
   private void setupType49() {
      this.hp = this.hpOf(135);
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * Type 49 states: 0 idle, 1 roam, 2 chase, 3 shoot, 4 hurt, 5 knockdown, 6 death, 7 beam, 8
    * keep distance, 9 death fall, 10 exit.
    */
   private void updateType49() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway49();
         break;
      case 2:
         this.updateChase49();
         break;
      case 3:
         this.updateShoot49();
         break;
      case 4:
         this.updateHurt49();
         break;
      case 5:
         this.updateKnockdown49();
         break;
      case 6:
         this.updateDeath49();
         break;
      case 7:
         this.updateBeamAttack();
         break;
      case 8:
         this.updateKeepDistance();
         break;
      case 9:
         this.updateFalling49();
         break;
      case 10:
         this.checkExit();
         break;
      }

      // The beam moves after the state step, in any state, so a beam fired before a hit keeps
      // travelling.
      if (this.shotState == 1) {
         this.updateBeam();
      }
   }

   /**
    * Roam start for type 49, walking at once.
    */
   private void startRetreat49() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk49();
   }

   /**
    * Walk tick for type 49: 2 pixels a tick on animation ticks 2 and 3, with the same 41-tick stop
    * roll as type 47.
    */
   private void tickWalk49() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(2048);
         break;
      }

      --this.pauseTimer;
      if (this.pauseTimer < 0) {
         if (this.rollDecision()) {
            this.setAnimation(0, false);
            this.setState(0);
            this.velX = 0;
         }

         this.pauseTimer = 40;
      }

      this.applyWalk();
   }

   /**
    * Roam for type 49; the whole tick, walking included, is skipped while suspended.
    */
   private void runAway49() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack49();
         }
         break;
      }

      this.tickWalk49();
   }

   private void startAttack49() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Chase for type 49. Within 120 pixels, rollChanceLow picks the shot (state 3), about 3 times
    * in 10 before streak forcing, and otherwise the beam (state 7). Beyond that it walks or roams
    * as type 47 does.
    */
   private void updateChase49() {
      switch(this.subStep) {
      case 0:
         if (this.isClose(this.jumpRange) && this.isNearPlayer()) {
            if (this.rollChanceLow()) {
               this.startCharge49();
               break;
            }

            this.startFlee49();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat49();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk49();
            break;
         }

         this.startRetreat49();
         break;
      }
   }

   // Stops horizontal movement when the tile ahead is empty.
   protected void blockAtWall() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      // The probe point is the pixel x after this tick's move plus the box edge on the moving
      // side, at the pixel row after this tick's vertical move. fromCol equals toCol, so the loop
      // tests that one point. For example, posX 102400 with velX -6144 gives pixel 94, to which
      // boxLeft is added.
      TileMap map = this.scene.getEngine();
      int step = this.scene.getEngine().cellWidth;
      int fromCol;
      int toCol;
      if (this.velX < 0) {
         fromCol = (this.posX + this.velX >> 10) + this.boxLeft;
         toCol = (this.posX + this.velX >> 10) + this.boxLeft;
      } else {
         // A velX of 0 means no move and no check.
         if (this.velX <= 0) {
            return;
         }

         fromCol = (this.posX + this.velX >> 10) + this.boxRight;
         toCol = (this.posX + this.velX >> 10) + this.boxRight;
      }

      int row = this.posY + this.velY >> 10;
      for (int col = fromCol; col <= toCol; col += step) {
         if (map.getCellAt(col, row) == 0) {
            this.velX = 0;
         }
      }
   }

   /**
    * Used by the type 35 wander instead of blockAtWall. It probes the cell at the trailing box
    * edge (boxRight when facing left); if that cell reads 0, it sets velX to 2 pixels a tick
    * toward facing.
    */
   private void nudgeFromEdge() {
      TileMap map = this.scene.getEngine();
      int col;
      if (this.facingLeft) {
         col = (this.posX >> 10) + this.boxRight;
      } else {
         col = (this.posX >> 10) + this.boxLeft;
      }

      if (map.getCellAt(col, this.posY + this.velY >> 10) == 0) {
         if (this.facingLeft) {
            this.velX = -2048;
         } else {
            this.velX = 2048;
         }
      }
   }

   /**
    * Type 49 spacing state after a shot. For idleTicks + 1 ticks, subStep 0 faces the player,
    * backs away at 5 pixels a tick inside 80 pixels, closes in beyond 120 pixels and stands still
    * in between. subStep 1 restores idleTicks to 5 and runs the chase decision.
    */
   private void updateKeepDistance() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer()) {
            if (this.scene.getPlayer().posX >= this.posX) {
               this.facingLeft = false;
            } else {
               this.facingLeft = true;
            }

            // Facing left means the player is on the left, so a positive velX moves away: while
            // isPlayerWithin(chaseRange) holds and it faces left, velX 5120 steps right.
            if (this.isPlayerWithin(this.chaseRange)) {
               if (this.facingLeft) {
                  this.velX = 5120;
               } else {
                  this.velX = -5120;
               }
            } else if (!this.isPlayerWithin(this.jumpRange)) {
               if (this.facingLeft) {
                  this.velX = -5120;
               } else {
                  this.velX = 5120;
               }
            } else {
               this.velX = 0;
            }
         }

         this.blockAtWall();
         --this.idleTicks;
         if (this.idleTicks < 0) {
            ++this.subStep;
         }
         break;
      case 1:
         this.idleTicks = 5;
         if (this.isClose(this.jumpRange) && this.isNearPlayer()) {
            if (this.rollChanceLow()) {
               this.startCharge49();
               break;
            }

            this.startFlee49();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat49();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk49();
            break;
         }

         this.startRetreat49();
         break;
      }
   }

   private void startCharge49() {
      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   private void startFlee49() {
      this.velX = 0;
      this.setState(7);
      this.waitTicks = 0;
   }

   /**
    * Type 49 shot state: starts the attack animation and spawns a bullet on frame 2 at animation
    * tick 11. When the animation ends it goes to keep-distance (state 8, animation 10); contact
    * damages the player meanwhile.
    */
   private void updateShoot49() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            this.setState(8);
            this.setAnimation(10, false);
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }

         if (this.frameIndex == 2 && this.animTick == 11) {
            this.spawnBulletB();
         }
         break;
      }
   }

   /**
    * Type 49 beam state: starts animation 13, calls fireBeam on frame 13 at animation tick 10 and
    * goes to keep-distance when the animation ends. Contact here damages without clearing the
    * combo counters, and nothing runs while paused.
    */
   private void updateBeamAttack() {
      if (GameCanvas.isPaused()) {
         return;
      }

      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.startBeam();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            this.setState(8);
            this.setAnimation(10, false);
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
         }

         if (this.frameIndex == 13 && this.animTick == 10) {
            this.fireBeam();
         }
         break;
      }
   }

   /**
    * Beam start: restarts animation 13 with waitTicks 1 plus randomBelow(1) and a fresh
    * nextAction.
    */
   private void startBeam() {
      this.setAnimation(13, true);
      this.waitTicks = 1 + ResourceReader.randomBelow(1);
      this.nextAction = ResourceReader.randomBelow(10);
   }

   private void updateHurt49() {
      this.updateHurt();
   }

   private final void recover49() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
   }

   private void updateKnockdown49() {
      this.updateKnockdown(6);
   }

   private void updateFalling49() {
      this.updateFalling(6);
   }

   /**
    * Death for type 49: animation 14, then on blinkTimer 0 it releases its target and dies, with
    * no loot drop in any mode.
    */
   private void updateDeath49() {
      switch(this.subStep) {
      case 0:
         this.setAnimation(14, false);
         ++this.subStep;
         // falls through
      case 1:
         this.velX = 0;
         if (this.blinkTimer == 0) {
            this.releaseTarget();
            this.die();
            this.busy = 0;
         }
         break;
      }
   }

   /**
    * Same horizontal test as isNear.
    */
   protected boolean isClose(int range) {
      return Math.abs(this.scene.getPlayer().posX - this.posX) < range;
   }

   /**
    * Same as spawnBullet, but with action 21.
    */
   public void spawnBulletB() {
      ChaseActor bullet = (ChaseActor)this.scene.getSpriteByDef(80, -1);
      if (bullet != null) {
         this.scene.addSprite(bullet);
         bullet.facingLeft = this.facingLeft;
         if (bullet.facingLeft) {
            bullet.posX = this.posX - 40960;
            bullet.velX = -8192;
         } else {
            bullet.posX = this.posX + 40960;
            bullet.velX = 8192;
         }

         bullet.posY = this.posY - 20480;
         bullet.setAction(21);
         bullet.gravity = 0;
         bullet.altMode = 1;
         bullet.level = this.level;
      }
   }

   /**
    * Starts a beam only when none is live. Facing left, the head starts 15 pixels left of posX and
    * the tail 50 pixels behind it; the head moves 28 pixels a tick and the tail 34, both leftward,
    * and facing right mirrors this. The gap shrinks 6 pixels a tick, so 50 pixels close to 2 after
    * 8 ticks and the beam ends even if it hits nothing.
    */
   public void fireBeam() {
      if (this.shotState == 0) {
         if (this.facingLeft) {
            this.shotX = this.posX - 15360;
            this.shotEndX = this.shotX + 51200;
            this.shotSpeed = -28672;
            this.shotDelta = -6144;
         } else {
            this.shotX = this.posX + 15360;
            this.shotEndX = this.shotX - 51200;
            this.shotSpeed = 28672;
            this.shotDelta = 6144;
         }

         this.shotY = this.posY - 15360;
         this.shotState = 1;
      }
   }

   /**
    * Advances both ends and ends the beam when they are within 2 pixels. The head check looks one
    * step ahead: a solid cell stops the head, while the tail keeps closing by shotDelta.
    */
   public void updateBeam() {
      this.shotX += this.shotSpeed;
      this.shotEndX += this.shotSpeed + this.shotDelta;
      if (Math.abs(this.shotEndX - this.shotX) <= 2048) {
         this.shotState = 0;
      }

      if (this.isSolidAt(this.shotX + this.shotSpeed >> 10, this.shotY >> 10)) {
         this.shotSpeed = 0;
      }

      // the beam ends once it leaves the 240 pixel wide view
      if (this.shotX > this.shotEndX) {
         if ((this.shotX >> 10) - (this.scene.getCamera().cameraX >> 10) < 0 || (this.shotEndX >> 10) - (this.scene.getCamera().cameraX >> 10) > 240) {
            this.shotState = 0;
         }
      } else if ((this.shotEndX >> 10) - (this.scene.getCamera().cameraX >> 10) < 0 || (this.shotX >> 10) - (this.scene.getCamera().cameraX >> 10) > 240) {
         this.shotState = 0;
      }

      // Compares the player with the tail, using this enemy's own velX direction. When the flag is
      // set, paint draws the beam from the head to the player's x.
      if (this.velX > 0 && this.scene.getPlayer().posX > this.shotEndX) {
         this.laserActive = 1;
      } else if (this.velX < 0 && this.scene.getPlayer().posX < this.shotEndX) {
         this.laserActive = 1;
      } else {
         this.laserActive = 0;
      }

      // The overlap box spans the two ends, lowest x first, over the two pixel rows shotY - 1 and
      // shotY. A hit freezes the head and damages the player.
      if (this.shotX > this.shotEndX) {
         if (this.scene.getPlayer().overlaps(this.shotEndX >> 10, (this.shotY >> 10) - 1, this.shotX >> 10, this.shotY >> 10)) {
            this.shotSpeed = 0;
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
      } else if (this.scene.getPlayer().overlaps(this.shotX >> 10, (this.shotY >> 10) - 1, this.shotEndX >> 10, this.shotY >> 10)) {
         this.shotSpeed = 0;
         this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
         this.busy = 0;
         this.hitCounter = 0;
         this.hitStreak = 0;
      }
   }

   /**
    * After the normal sprite, draws a live type 49 beam as two white one-pixel lines at rows shotY
    * and shotY - 1, offset by the camera. The clip is first reset to the full 240 by 320 view.
    */
   public void paint(Graphics graphics, int camX, int camY) {
      super.paint(graphics, camX, camY);
      if (this.type == 49 && this.shotState == 1) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         if (this.laserActive == 1) {
            graphics.drawLine((this.shotX >> 10) - camX, (this.shotY >> 10) - camY, (this.scene.getPlayer().posX >> 10) - camX, (this.shotY >> 10) - camY);
            graphics.drawLine((this.shotX >> 10) - camX, (this.shotY >> 10) - 1 - camY, (this.scene.getPlayer().posX >> 10) - camX, (this.shotY >> 10) - 1 - camY);
         } else {
            graphics.drawLine((this.shotX >> 10) - camX, (this.shotY >> 10) - camY, (this.shotEndX >> 10) - camX, (this.shotY >> 10) - camY);
            graphics.drawLine((this.shotX >> 10) - camX, (this.shotY >> 10) - 1 - camY, (this.shotEndX >> 10) - camX, (this.shotY >> 10) - 1 - camY);
         }
      }

   }

   /**
    * Type 37 setup, like type 47's.
    */
   private void setupType37() {
      this.hp = this.hpOf(135);
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * Type 37 states: 0 idle, 1 roam, 2 chase, 3 strike, 4 hurt, 5 knockdown, 6 death, 7 block
    * recoil, 8 death fall, 9 exit.
    */
   private void updateType37() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway37();
         break;
      case 2:
         this.updateChase37();
         break;
      case 3:
         this.updateStrike37();
         break;
      case 4:
         this.updateHurt37();
         break;
      case 5:
         this.updateKnockdown37();
         break;
      case 6:
         this.updateDeath37();
         break;
      case 7:
         this.updateRecoil37();
         break;
      case 8:
         this.updateFalling37();
         break;
      case 9:
         this.checkExit();
         break;
      }
   }

   private void startRetreat37() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk37();
   }

   /**
    * Type 37 walk tick: 2 pixels a tick on animation ticks 2 and 3. Unlike types 31, 47 and 49, it
    * has no stop roll back to idle.
    */
   private void tickWalk37() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(2048);
         break;
      }

      this.applyWalk();
   }

   private void runAway37() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack37();
         }
         break;
      }

      this.tickWalk37();
   }

   private void startAttack37() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Chase for type 37: strikes when isPlayerInZone(2, 7, 2) and isNearPlayer both hold, and
    * otherwise walks or roams as the other types do.
    */
   private void updateChase37() {
      switch(this.subStep) {
      case 0:
         if (this.isPlayerInZone(2, 7, 2) && this.isNearPlayer()) {
            this.startCharge37();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat37();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk37();
            break;
         }

         this.startRetreat37();
         break;
      }
   }

   /**
    * Strike start; does nothing while suspended.
    */
   private void startCharge37() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   /**
    * Type 37 strike. subStep 1 rests on frame 0 after the attack animation, counting waitTicks
    * below 0, with contact damage of damageOf(575) in mode 1 and damageOf(0) otherwise. Variant 1
    * then wanders at 2 pixels a tick; other variants skip the walk and decide again after the
    * nextAction pause.
    */
   private void updateStrike37() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            this.setAnimation(0, false);
         }

         if (this.frameIndex == 0) {
            --this.waitTicks;
            if (this.waitTicks < 0) {
               ++this.subStep;
               this.setWait(this.nextAction);
               if (this.variant == 1) {
                  this.chooseDirection();
               }
            }
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            if (this.mode == 1) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
            } else {
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 2:
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat37();
               break;
            }

            if (this.isPlayerInZone(2, 7, 2) && this.isNearPlayer()) {
               this.subStep = 1;
               this.beginAttack();
               break;
            }

            this.startAttack37();
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat37();
            break;
         }

         if (this.isPlayerInZone(2, 7, 2) && this.isNearPlayer()) {
            this.subStep = 1;
            this.beginAttack();
            break;
         }

         this.startAttack37();
         break;
      }
   }

   /**
    * Block recoil for type 37. Once the block animation ends it counts waitTicks to 0 or below,
    * waits 10 plus randomBelow(2) ticks, then roams, strikes or chases. phase3 returns to 0 for
    * the next block.
    */
   private void updateRecoil37() {
      switch(this.phase3) {
      case 0:
         if (this.isAnimDone()) {
            --this.waitTicks;
            if (this.waitTicks <= 0) {
               ++this.phase3;
               this.setWait(10 + ResourceReader.randomBelow(2));
            }
         }
         break;
      case 1:
         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat37();
            } else if (this.isPlayerInZone(2, 7, 2) && this.isNearPlayer()) {
               this.subStep = 1;
               // setState(3) comes before beginAttack because the recoil runs in state 7.
               this.setState(3);
               this.beginAttack();
            } else {
               this.startAttack37();
            }

            this.phase3 = 0;
         }
         break;
      }
   }

   /**
    * Type 37 hurt. In the air and not pushed, it halves velX each tick (8192, 4096, 2048) and
    * shows action 9. On the ground it stops, and once the animation ends it recovers or moves from
    * frame 9 to 10.
    */
   private void updateHurt37() {
      switch(this.subStep) {
      case 0:
         if (!this.onGround && !this.pushed) {
            this.velX /= 2;
            this.setAction(9 | this.frameGroup);
         } else {
            this.velX = 0;
         }

         if (this.isAnimDone() && (this.onGround || this.pushed)) {
            if (this.frameIndex == 10) {
               this.recover37();
            }

            if (this.frameIndex == 9) {
               this.setAction(10 | this.frameGroup);
               break;
            }

            this.recover37();
         }
         break;
      }
   }

   /**
    * Type 37 knockdown. Frames 5 and 8 wait for their animation and for velY 0, then show 9; frame
    * 9 shows 10 on landing and spawns a definition 80 effect; frame 10 recovers after its
    * animation. Unlike the shared knockdown, it never checks hp.
    */
   private void updateKnockdown37() {
      switch(this.frameIndex) {
      case 5:
      case 8:
         if (this.isAnimDone() && this.velY == 0) {
            this.setAction(9 | this.frameGroup);
         }
         break;
      case 9:
         if (!this.onGround && !this.pushed) {
            break;
         }

         this.velX = 0;
         this.setAction(10 | this.frameGroup);
         ChaseActor spark = (ChaseActor)this.scene.getSpriteByDef(80, -1);
         if (spark != null) {
            spark.posX = this.posX;
            spark.posY = this.posY;
            spark.setAction(1);
            spark.setOwner(this);
         }
         break;
      case 10:
         this.velX = 0;
         if (this.isAnimDone()) {
            this.recover37();
         }
         break;
      }
   }

   /**
    * Death fall for type 37, reached through enterDeath. On landing from frame 4 or 9 it stamps
    * deathTick, shows 10 with an effect, loads blinkTimer and enters death (state 6).
    */
   private void updateFalling37() {
      this.applyGravity();
      if (this.isAnimDone()) {
         switch(this.frameIndex) {
         case 4:
         case 9:
            if (!this.onGround && !this.pushed) {
               break;
            }

            this.velX = 0;
            this.deathTick = this.scene.getTickCount();
            this.setAction(10 | this.frameGroup);
            ChaseActor spark = (ChaseActor)this.scene.getSpriteByDef(80, -1);
            if (spark != null) {
               spark.posX = this.posX;
               spark.posY = this.posY;
               spark.setAction(1);
               spark.setOwner(this);
            }

            this.blinkTimer = BattleUnit.maxLevel;
            this.setState(6);
            break;
         case 5:
         case 8:
            if (this.isAnimDone() && this.velY == 0) {
               this.setAction(9 | this.frameGroup);
            }
            break;
         }
      }
   }

   /**
    * Type 37 death, with the same mode split as type 47.
    */
   private void updateDeath37() {
      this.velX = 0;
      if (this.blinkTimer == 0) {
         if (this.mode == 0) {
            this.die();
            this.dropLoot(this.spawnId, this.dropType, this.deathTick);
         } else {
            this.releaseTarget();
            this.die();
         }

         this.busy = 0;
      }
   }

   /**
    * Return to idle for type 37. It also clears the combo counters and busy, which the other
    * recover methods leave alone.
    */
   private final void recover37() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
      this.hitCounter = 0;
      this.hitStreak = 0;
      this.busy = 0;
   }

   /**
    * Setup for types 31, 44 and 45; each of the three gets hpOf(135).
    */
   private void setupType31(int type) {
      switch(type) {
      case 31:
         this.hp = this.hpOf(135);
         break;
      case 44:
         this.hp = this.hpOf(135);
         break;
      case 45:
         this.hp = this.hpOf(135);
         break;
      }

      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * type is passed through so the lunge can pick damage per type. States: 0 idle, 1 roam, 2
    * chase, 3 lunge, 4 hurt, 5 knockdown, 6 death, 7 recoil, 8 death fall, 9 exit.
    */
   private void updateType31(int type) {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway31();
         break;
      case 2:
         this.updateChase31();
         break;
      case 3:
         this.updateStrike31(type);
         break;
      case 4:
         this.updateHurt31();
         break;
      case 5:
         this.updateKnockdown31();
         break;
      case 6:
         this.updateDeath31();
         break;
      case 7:
         this.updateRecoil31();
         break;
      case 8:
         this.updateFalling31();
         break;
      case 9:
         this.checkExit();
         break;
      }
   }

   private void startRetreat31() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk31();
   }

   /**
    * Walk tick for the type 31 family: 2 pixels a tick on animation ticks 2 and 3, plus the
    * 41-tick stop roll, which succeeds 7 times in 10 for these types.
    */
   private void tickWalk31() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(2048);
         break;
      }

      --this.pauseTimer;
      if (this.pauseTimer < 0) {
         if (this.rollDecision()) {
            this.setAnimation(0, false);
            this.setState(0);
            this.velX = 0;
         }

         this.pauseTimer = 40;
      }

      this.applyWalk();
   }

   /**
    * Roam for the type 31 family, active only while isNearPlayer holds. A player within 8 pixels,
    * or touching box 0, starts the chase. Beyond that, types 44 and 45 also chase within 100
    * pixels, while type 31 keeps walking.
    */
   private void runAway31() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(8192) && !this.collides(this.scene.getPlayer(), 0)) {
               if (this.type != 44 && this.type != 45 || !this.isPlayerWithin(102400)) {
                  break;
               }

               this.startAttack31();
               break;
            }

            this.startAttack31();
         }
         break;
      }

      this.tickWalk31();
   }

   private void startAttack31() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Chase: lunge inside attackRange (70 pixels), otherwise walk or roam.
    */
   private void updateChase31() {
      switch(this.subStep) {
      case 0:
         if (this.inAttackRange(this.attackRange) && this.isNearPlayer()) {
            this.startCharge31();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat31();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk31();
            break;
         }

         this.startRetreat31();
         break;
      }
   }

   private void startCharge31() {
      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   /**
    * Same horizontal test as isNear.
    */
   private boolean inAttackRange(int range) {
      return Math.abs(this.scene.getPlayer().posX - this.posX) < range;
   }

   /**
    * Lunge for the type 31 family. On animation ticks 4 to 6 it moves 35 pixels a tick and damages
    * on contact, and subState then decides whether the lunge repeats. Types 31 and 44 jump to
    * subState 3 when the animation ends and finish; type 45 steps from 0 to 1, holds at tick 2 for
    * a count, then swings again through 2 to 3, so it lunges twice.
    */
   private void updateStrike31(int type) {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         // blockFlag 1 freezes the animation at tick 2 during type 45's hold.
         if (this.blockFlag == 1) {
            this.animTick = 2;
         }

         if (this.animTick == 4) {
            if (this.facingLeft) {
               this.velX = -35840;
            } else {
               this.velX = 35840;
            }
         }

         if (this.animTick == 6) {
            this.velX = 0;
         }

         this.blockAtWall();
         if (this.animTick >= 4 && this.animTick <= 6 && this.collides(this.scene.getPlayer(), 1)) {
            switch(type) {
            case 31:
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
               break;
            case 44:
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
               break;
            case 45:
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
               break;
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }

         // For type 45, the first completion makes subState 1 and the next check sets blockFlag.
         // The hold counts waitTicks (10 or 11 from beginAttack) below 0, then restarts at tick 2
         // with a fresh wait of 10 plus randomBelow(2) and subState 2.
         if (this.isAnimDone() && this.subState != 3) {
            if (this.type != 31 && this.type != 44) {
               ++this.subState;
            } else {
               this.subState = 3;
            }
         }

         if (this.isAnimDone() && this.subState == 1) {
            this.blockFlag = 1;
         }

         if (this.subState == 3 && this.isAnimDone()) {
            this.subState = 0;
            this.setAnimation(0, false);
         }

         // The rest on frame 0 keeps velX at 0; for type 45 it uses the wait rolled at the end of
         // the hold.
         if (this.frameIndex == 0) {
            --this.waitTicks;
            this.velX = 0;
            if (this.waitTicks < 0) {
               ++this.subStep;
               this.animTick = 0;
               this.setWait(this.nextAction);
               if (this.variant == 1) {
                  this.chooseDirection();
               }
            }
         }

         if (this.subState == 1) {
            --this.waitTicks;
            if (this.waitTicks < 0) {
               this.waitTicks = 10 + ResourceReader.randomBelow(2);
               this.animTick = 2;
               this.blockFlag = 0;
               this.subState = 2;
            }
         }
         break;
      case 2:
         // Variant 1 wanders at 2 pixels a tick. The others decide again after the nextAction
         // pause, clearing subState and blockFlag before a new lunge.
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat31();
               break;
            }

            if (this.inAttackRange(this.attackRange) && this.isNearPlayer()) {
               this.subStep = 1;
               this.subState = 0;
               this.blockFlag = 0;
               this.beginAttack();
               break;
            }

            this.startAttack31();
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat31();
            break;
         }

         if (this.inAttackRange(this.attackRange) && this.isNearPlayer()) {
            this.subStep = 1;
            this.subState = 0;
            this.blockFlag = 0;
            this.beginAttack();
            break;
         }

         this.startAttack31();
         break;
      }
   }

   /**
    * Recoil for the type 31 family, entered from render. Contact keeps damaging until the
    * animation ends and waitTicks drops to 0 or below; the enemy then idles for nextAction ticks
    * and decides with isPlayerInZone(2, 4, 2).
    */
   private void updateRecoil31() {
      switch(this.cycleStep) {
      case 0:
         if (this.isAnimDone()) {
            --this.waitTicks;
            if (this.waitTicks <= 0) {
               ++this.cycleStep;
               this.setWait(this.nextAction);
               this.setAnimation(0, false);
            }
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 1:
         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat31();
            } else if (this.isPlayerInZone(2, 4, 2) && this.isNearPlayer()) {
               this.subStep = 1;
               this.beginAttack();
               this.setState(3);
            } else {
               this.startAttack31();
            }

            this.cycleStep = 0;
         }
         break;
      }
   }

   private void updateHurt31() {
      this.updateHurt();
   }

   private void updateKnockdown31() {
      this.updateKnockdown(6);
   }

   private void updateFalling31() {
      this.updateFalling(6);
   }

   /**
    * Death for the type 31 family drops loot in every mode.
    */
   private void updateDeath31() {
      this.velX = 0;
      if (this.blinkTimer == 0) {
         this.die();
         this.dropLoot(this.spawnId, this.dropType, this.deathTick);
         this.busy = 0;
      }
   }

   /**
    * Idle return for the type 31 family, with a wait of 5 plus randomBelow(5).
    */
   private final void recover31() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(5) + 5);
      this.velX = 0;
   }

   /**
    * Type 35 setup: starts walking in state 1 when moving is set, otherwise idles, and uses a
    * shorter 120 pixel engage range.
    */
   private void setupType35() {
      this.actState = 0;
      this.mainMode = 1;
      this.altMode = 1;
      this.pathStep = 0;
      this.subMode = 0;
      this.hp = this.hpOf(135);
      if (!this.moving) {
         this.setState(0);
         this.setAnimation(0, false);
      } else {
         this.setState(1);
         this.setAnimation(1, false);
      }

      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 122880;
      this.setWait(0);
   }

   /**
    * Type 35 states: 0 idle, 1 roam, 2 chase, 3 strike, 4 hurt, 5 knockdown, 6 death, 7 leap, 8
    * death fall, 9 exit.
    */
   public void updateType35() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway35();
         break;
      case 2:
         this.updateChase35();
         break;
      case 3:
         this.updateStrike35();
         break;
      case 4:
         this.updateHurt35();
         break;
      case 5:
         this.updateKnockdown35();
         break;
      case 6:
         this.updateDeath35();
         break;
      case 7:
         this.updateLeap35();
         break;
      case 8:
         this.updateFalling35();
         break;
      case 9:
         this.checkExit();
         break;
      }
   }

   private void startRetreat35() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk35();
   }

   /**
    * Walk tick for type 35: 2 pixels a tick, with no stop roll.
    */
   private void tickWalk35() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(2048);
         break;
      }

      this.applyWalk();
   }

   private void runAway35() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack35();
         }
         break;
      }

      this.tickWalk35();
   }

   private void startAttack35() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Plans a variant 1 wander. aimCount sets both the length and, compared with aimMax, the
    * direction: 27 walks left for 28 ticks and 12 walks right for 13 ticks. Nothing changes while
    * suspended.
    */
   private void chooseDirection() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      this.aimCount = ResourceReader.randomBelow(40);
      if (this.aimCount > this.aimMax) {
         this.aimDir = 0;
      } else {
         this.aimDir = 1;
      }
   }

   /**
    * Plans a non-variant wander. A true rollChance walks left for repeatCount + 1 ticks, with
    * repeatCount from randomBelow(20); otherwise it walks right, with repeatCount from
    * randomBelow(30).
    */
   private void chooseWait() {
      if (this.rollChance()) {
         this.repeatCount = ResourceReader.randomBelow(20);
         this.dirSign = 0;
      } else {
         this.repeatCount = ResourceReader.randomBelow(30);
         this.dirSign = 1;
      }
   }

   // Random pick that never repeats the same result more than three times in a row.
   private boolean rollChance() {
      // failCount here tallies trues, so after three trues in a row the fourth call returns false
      // and clears it; successCount does the same for falses. rollChanceLow shares both counters,
      // so a streak can span the two methods.
      if (this.failCount > 2) {
         this.failCount = 0;
         return false;
      } else if (this.successCount > 2) {
         this.successCount = 0;
         return true;
      } else if (ResourceReader.randomBelow(2) == 0) {
         ++this.failCount;
         this.successCount = 0;
         return true;
      } else {
         ++this.successCount;
         this.failCount = 0;
         return false;
      }
   }

   /**
    * Same streak limit as rollChance, but a free roll is true only when randomBelow(10) is below
    * 3.
    */
   private boolean rollChanceLow() {
      if (this.failCount > 2) {
         this.failCount = 0;
         return false;
      } else if (this.successCount > 2) {
         this.successCount = 0;
         return true;
      } else if (ResourceReader.randomBelow(10) < 3) {
         ++this.failCount;
         this.successCount = 0;
         return true;
      } else {
         ++this.successCount;
         this.failCount = 0;
         return false;
      }
   }

   /**
    * Chase for type 35. When isPlayerInZone(2, 4, 5) holds, a rollChance picks strike or leap;
    * inside stepRange (40 pixels) it leaps; otherwise it walks or roams.
    */
   private void updateChase35() {
      switch(this.subStep) {
      case 0:
         if (this.isPlayerInZone(2, 4, 5) && this.isNearPlayer()) {
            if (this.rollChance()) {
               this.startCharge35();
               break;
            }

            this.startFlee35();
            break;
         }

         if (this.isWithin(this.stepRange) && this.isNearPlayer()) {
            this.startFlee35();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat35();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk35();
            break;
         }

         this.startRetreat35();
         break;
      }
   }

   private void startCharge35() {
      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   private void startFlee35() {
      this.velX = 0;
      this.setState(7);
      this.waitTicks = 0;
   }

   /**
    * Type 35 strike: after the animation ends it counts waitTicks to 0 or below, then plans a
    * wander. Contact damage is damageOf(575) in mode 1, damageOf(850) in mode 2 and damageOf(0)
    * otherwise.
    */
   private void updateStrike35() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            --this.waitTicks;
            if (this.waitTicks <= 0) {
               ++this.subStep;
               this.setWait(this.nextAction);
               this.setAnimation(0, false);
               if (this.variant == 1) {
                  this.chooseDirection();
               } else {
                  this.chooseWait();
               }
            }
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            if (this.mode == 1) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
            } else if (this.mode == 2) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(850), !this.facingLeft);
            } else {
               this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 2:
         if (this.isWaitDone()) {
            if (this.variant == 1) {
               if (this.isWaitDone()) {
                  if (this.aimDir == 0) {
                     this.velX = -2048;
                  } else {
                     this.velX = 2048;
                  }

                  this.blockAtWall();
                  this.setAnimation(1, false);
                  --this.aimCount;
                  if (this.aimCount < 0) {
                     ++this.subStep;
                  }
               }
               break;
            }

            // The non-variant wander here moves 2 pixels a tick for repeatCount + 1 ticks.
            if (this.dirSign == 0) {
               this.velX = -2048;
            } else {
               this.velX = 2048;
            }

            this.setAnimation(1, false);
            --this.repeatCount;
            if (this.repeatCount < 0) {
               ++this.subStep;
            }
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat35();
            break;
         }

         if (this.isPlayerInZone(2, 4, 5) && this.isNearPlayer()) {
            if (this.rollChance()) {
               this.subStep = 1;
               this.beginAttack();
               break;
            }

            this.subStep = 1;
            this.startFlee35();
            break;
         }

         if (this.isWithin(this.stepRange) && this.isNearPlayer()) {
            this.subStep = 1;
            this.startFlee35();
            break;
         }

         this.startAttack35();
         break;
      }
   }

   /**
    * Leap for type 35. Frame 10 sets velY to -15 pixels a tick and velX to 10 toward facing until
    * its animation ends and frame 11 takes over; frame 11 lands into 12, and frame 12 counts
    * waitTicks before standing. Frames 11 and 12 damage on contact. Back on frame 0 it plans a
    * wander, which for non-variants uses nudgeFromEdge.
    */
   private void updateLeap35() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.startLeap();
            ++this.subStep;
         }
         break;
      case 1:
         switch(this.frameIndex) {
         case 0:
            ++this.subStep;
            if (this.variant == 1) {
               this.chooseDirection();
            } else {
               this.chooseWait();
            }

            this.setWait(this.nextAction);
            break;
         case 10:
            // These velocities are rewritten on every tick of frame 10, so the rise holds full
            // speed until the frame changes.
            this.velY = -15360;
            if (this.facingLeft) {
               this.velX = -10240;
            } else {
               this.velX = 10240;
            }

            if (this.isAnimDone()) {
               // Facing left ORs in frameGroup, while facing right uses plain action 11.
               if (this.facingLeft) {
                  this.setAction(11 | this.frameGroup);
               } else {
                  this.setAction(11);
               }
            }
            break;
         case 11:
            if (this.isAnimDone() && this.velY == 0) {
               this.setAction(12 | this.frameGroup);
            }

            if (this.collides(this.scene.getPlayer(), 1)) {
               if (this.mode == 1) {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
               } else if (this.mode == 2) {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(850), !this.facingLeft);
               } else {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
               }

               this.busy = 0;
               this.hitCounter = 0;
               this.hitStreak = 0;
            }
            break;
         case 12:
            if (this.isAnimDone()) {
               --this.waitTicks;
               // It stands only once it is grounded (velY 0) as well as rested.
               if (this.waitTicks <= 0 && this.velY == 0) {
                  this.velX = 0;
                  this.setAnimation(0, true);
               }
            }

            if (this.collides(this.scene.getPlayer(), 1)) {
               if (this.mode == 1) {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
               } else if (this.mode == 2) {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(850), !this.facingLeft);
               } else {
                  this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
               }

               this.busy = 0;
               this.hitCounter = 0;
               this.hitStreak = 0;
            }
            break;
         }
         break;
      case 2:
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (this.dirSign == 0) {
               this.velX = -2048;
            } else {
               this.velX = 2048;
            }

            this.nudgeFromEdge();
            this.setAnimation(1, false);
            --this.repeatCount;
            if (this.repeatCount < 0) {
               ++this.subStep;
            }
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat35();
            break;
         }

         if (this.isPlayerInZone(2, 4, 5) && this.isNearPlayer()) {
            if (this.rollChance()) {
               this.startCharge35();
               break;
            }

            this.subStep = 0;
            this.startLeap();
            break;
         }

         if (this.isWithin(this.stepRange) && this.isNearPlayer()) {
            this.subStep = 0;
            this.startLeap();
            break;
         }

         this.startAttack35();
         break;
      }
   }

   /**
    * Leap start: restarts animation 10 with waitTicks 1 plus randomBelow(1) and a new nextAction.
    */
   private void startLeap() {
      this.setAnimation(10, true);
      this.waitTicks = 1 + ResourceReader.randomBelow(1);
      this.nextAction = ResourceReader.randomBelow(10);
   }

   private void updateHurt35() {
      this.updateHurt();
   }

   private final void recover35() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
   }

   private void updateKnockdown35() {
      this.updateKnockdown(6);
   }

   private void updateFalling35() {
      this.updateFalling(6);
   }

   /**
    * Type 35 death: mode 0 dies and drops loot; other modes release the target and call remove
    * instead of die.
    */
   private void updateDeath35() {
      this.velX = 0;
      if (this.blinkTimer == 0) {
         if (this.mode == 0) {
            this.die();
            this.busy = 0;
            this.dropLoot(this.spawnId, this.dropType, this.deathTick);
         } else {
            this.releaseTarget();
            this.remove();
            this.busy = 0;
         }
      }
   }

   /**
    * Same horizontal test as isNear.
    */
   protected boolean isWithin(int range) {
      return Math.abs(this.scene.getPlayer().posX - this.posX) < range;
   }

   /**
    * Type 32 setup, with the larger hpOf(500).
    */
   private void setupType32() {
      this.hp = this.hpOf(500);
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   private void startRetreat32() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk32();
   }

   /**
    * Walk tick for type 32: 2 pixels a tick, with no stop roll.
    */
   private void tickWalk32() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(2048);
         break;
      }

      this.applyWalk();
   }

   private void runAway32() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack32();
         }
         break;
      }

      this.tickWalk32();
   }

   private void startAttack32() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   /**
    * Horizontal test like isNear, but false while paused, so type 32 does not strike then.
    */
   private boolean inSightRange(int range) {
      if (GameCanvas.isPaused()) {
         return false;
      }

      return Math.abs(this.scene.getPlayer().posX - this.posX) < range;
   }

   /**
    * Chase for type 32. Within sightRange (100 pixels), variant 1 first backs away from the player
    * at 2 pixels a tick for 15 ticks, counted in retreatSteps; after that, and for other variants,
    * it strikes. Outside the range it walks or roams.
    */
   private void updateChase32() {
      switch(this.subStep) {
      case 0:
         if (this.inSightRange(this.sightRange) && this.isNearPlayer()) {
            if (this.variant == 1 && this.retreatSteps < 15) {
               ++this.retreatSteps;
               if (this.scene.getPlayer().posX > this.posX) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.setAnimation(1, true);
               break;
            }

            this.startCharge32();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat32();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk32();
            break;
         }

         this.startRetreat32();
         break;
      }
   }

   /**
    * Strike start. onHurt also uses it, so a hurt type 32 goes straight to its strike. Does
    * nothing while suspended.
    */
   private void startCharge32() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   /**
    * Type 32 strike: the attack animation launches a wave on frame 2 at animation tick 7, then
    * rests on frame 0. Contact damage is damageOf(575) in mode 1 and damageOf(15) otherwise.
    */
   private void updateStrike32() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            this.setAnimation(0, false);
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            if (this.mode == 1) {
               this.scene.getPlayer().handleAttackInput(this.damageOf(575), !this.facingLeft);
            } else {
               this.scene.getPlayer().handleAttackInput(this.damageOf(15), !this.facingLeft);
            }

            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }

         if (this.frameIndex == 0) {
            --this.waitTicks;
            if (this.waitTicks < 0) {
               ++this.subStep;
               this.animTick = 0;
               this.setWait(this.nextAction);
               if (this.variant == 1) {
                  this.chooseDirection();
               }
            }
         } else if (this.frameIndex == 2 && this.animTick == 7) {
            this.spawnWave();
         }
         break;
      case 2:
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat32();
               break;
            }

            if (this.inSightRange(this.sightRange) && this.isNearPlayer()) {
               this.subStep = 1;
               this.beginAttack();
               break;
            }

            this.startAttack32();
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat32();
            break;
         }

         if (this.inSightRange(this.sightRange) && this.isNearPlayer()) {
            this.subStep = 1;
            this.beginAttack();
            break;
         }

         this.startAttack32();
         break;
      }
   }

   private void updateHurt32() {
      this.updateHurt();
   }

   private final void recover32() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
   }

   private void updateKnockdown32() {
      this.updateKnockdown(6);
   }

   /**
    * Shared knockdown, called with the death state to use. Frames 5 to 7 lead to 8. Frame 8 shows
    * 9 on landing with an effect and, if hp is spent, also enters the death state. Frame 9
    * recovers by type once its animation ends.
    */
   private void updateKnockdown(int nextState) {
      switch(this.frameIndex) {
      case 5:
      case 6:
      case 7:
         if (this.isAnimDone()) {
            this.setAction(8 | this.frameGroup);
         }
         break;
      case 8:
         if (!this.onGround && !this.pushed) {
            break;
         }

         if (this.hp <= 0) {
            // dropType, deathTick and blinkTimer are set before the state change, so the death
            // state finds them ready.
            this.dropType = -1;
            this.deathTick = this.scene.getTickCount();
            this.blinkTimer = BattleUnit.maxLevel;
            this.setState(nextState);
         }

         this.velX = 0;
         this.setAction(9 | this.frameGroup);
         ChaseActor spark = (ChaseActor)this.scene.getSpriteByDef(80, -1);
         if (spark != null) {
            spark.posX = this.posX;
            spark.posY = this.posY;
            spark.setAction(1);
            spark.setOwner(this);
         }
         break;
      case 9:
         this.velX = 0;
         if (this.isAnimDone()) {
            this.recoverByType();
         }
         break;
      }
   }

   private void updateFalling32() {
      this.updateFalling(6);
   }

   /**
    * Shared death fall, entered through enterDeath. It applies gravity and forces action 8 while
    * descending. Once the wait set by enterDeath has passed, a landing on frame 3, 4, 5 or 8
    * becomes action 9, an effect and the death state; frames 6 and 7 move to 8 first.
    */
   private void updateFalling(int nextState) {
      this.applyGravity();
      if (!this.onGround && !this.pushed) {
         if (this.velY >= 0) {
            this.setAction(8 | this.frameGroup);
         }
      } else {
         this.velX = 0;
      }

      if (this.isWaitDone()) {
         switch(this.frameIndex) {
         case 3:
         case 4:
         case 5:
         case 8:
            if (!this.onGround && !this.pushed) {
               break;
            }

            this.velX = 0;
            this.deathTick = this.scene.getTickCount();
            this.setAction(9 | this.frameGroup);
            ChaseActor spark = (ChaseActor)this.scene.getSpriteByDef(80, -1);
            if (spark != null) {
               spark.posX = this.posX;
               spark.posY = this.posY;
               spark.setAction(1);
               spark.setOwner(this);
            }

            this.blinkTimer = BattleUnit.maxLevel;
            this.setState(nextState);
            break;
         case 6:
         case 7:
            if (this.isAnimDone()) {
               this.setAction(8 | this.frameGroup);
            }
            break;
         }
      }
   }

   /**
    * Type 32 death: mode 0 dies and drops loot; other modes release the target and remove.
    */
   private void updateDeath32() {
      this.velX = 0;
      if (this.blinkTimer == 0) {
         if (this.mode == 0) {
            this.die();
            this.busy = 0;
            this.dropLoot(this.spawnId, this.dropType, this.deathTick);
         } else {
            this.releaseTarget();
            this.remove();
            this.busy = 0;
         }
      }
   }

   /**
    * Launches a wave from definition 80, placed 80 pixels ahead and 25 pixels above posY, moving 8
    * pixels a tick with this enemy's palette and level and no gravity. The action depends on this
    * enemy's facing, while placement follows the wave's own facingLeft after setAction.
    */
   private void spawnWave() {
      ChaseActor wave = (ChaseActor)this.scene.getSpriteByDef(80, -1);
      if (wave != null) {
         this.scene.addSprite(wave);
         if (!this.facingLeft) {
            wave.setAction(17);
         } else {
            wave.setAction(-2147483631);
         }

         if (wave.facingLeft) {
            wave.posX = this.posX - 81920;
            wave.velX = -8192;
         } else {
            wave.posX = this.posX + 81920;
            wave.velX = 8192;
         }

         wave.posY = this.posY - 25600;
         wave.palette = this.palette;
         wave.gravity = 0;
         wave.level = this.level;
         wave.altMode = 1;
      }
   }

   /**
    * Rest for type 32: counts ticks from 0, returns to idle on the tenth and clears the count for
    * next time.
    */
   private void updateRest32() {
      ++this.countdown;
      if (this.countdown == 10) {
         this.setState(0);
         this.countdown = 0;
      }
   }

   /**
    * Type 32 states: 0 idle, 1 roam, 2 chase, 3 strike, 4 hurt, 5 knockdown, 6 death, 7 death
    * fall, 8 rest, 9 exit.
    */
   private void updateType32() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.frameIndex = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway32();
         break;
      case 2:
         this.updateChase32();
         break;
      case 3:
         this.updateStrike32();
         break;
      case 4:
         this.updateHurt32();
         break;
      case 5:
         this.updateKnockdown32();
         break;
      case 6:
         this.updateDeath32();
         break;
      case 7:
         this.updateFalling32();
         break;
      case 8:
         this.updateRest32();
         break;
      case 9:
         this.checkExit();
         break;
      }
   }

   /**
    * Type 34 setup, like type 47's.
    */
   private void setupType34() {
      this.hp = this.hpOf(135);
      this.setState(0);
      this.setAnimation(0, false);
      this.gravity = this.jumpSpeed;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
   }

   /**
    * Stop-or-roam roll. For types 31, 44 and 45 it is true for 7 of the 10 randomBelow(10) results
    * (3 to 9); for types 47 and 49 it is true for 1 result in 2; for every other type it is false.
    */
   private boolean rollDecision() {
      if (this.type != 31 && this.type != 44 && this.type != 45) {
         if (this.type != 47 && this.type != 49) {
            return false;
         }

         return ResourceReader.randomBelow(2) != 0;
      }

      return ResourceReader.randomBelow(10) >= 3;
   }

   /**
    * Idle for all walking types and type 36. subStep 0 stands until the player comes within
    * engageRange horizontally, or passes straight through once spotted. subStep 1 waits for
    * isWaitDone and then starts each type's next step.
    */
   private void updateIdle() {
      switch(this.subStep) {
      case 0:
         this.velX = 0;
         if (!this.spotted) {
            if (Math.abs(this.scene.getPlayer().posX - this.posX) < this.engageRange) {
               this.spotted = true;
               ++this.subStep;
            }
            break;
         }

         ++this.subStep;
         break;
      case 1:
         if (this.isWaitDone()) {
            switch(this.type) {
            case 31:
            case 44:
            case 45:
               // Types 31, 44, 45, 47 and 49 roll for a roam every 21 ticks, and start the chase
               // at once when the player is within 100 pixels and isNearPlayer holds. Both paths
               // put dodgeTimer back to 20.
               --this.dodgeTimer;
               if (this.dodgeTimer < 0) {
                  if (this.rollDecision()) {
                     this.startRetreat31();
                  }

                  this.dodgeTimer = 20;
               }

               if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
                  this.startAttack31();
                  this.dodgeTimer = 20;
               }
               break;
            case 32:
               // The other types leave idle at once: to roam, or to patrol for type 36.
               this.startRetreat32();
               break;
            case 34:
               this.startRetreat34();
               break;
            case 35:
               this.startRetreat35();
               break;
            case 36:
               this.startPatrol36();
               break;
            case 37:
               this.startRetreat37();
               break;
            case 47:
               --this.dodgeTimer;
               if (this.dodgeTimer < 0) {
                  if (this.rollDecision()) {
                     this.startRetreat();
                  }

                  this.dodgeTimer = 20;
               }

               if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
                  this.startAttack();
                  this.dodgeTimer = 20;
               }
               break;
            case 49:
               --this.dodgeTimer;
               if (this.dodgeTimer < 0) {
                  if (this.rollDecision()) {
                     this.startRetreat49();
                  }

                  this.dodgeTimer = 20;
               }

               if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
                  this.startAttack49();
                  this.dodgeTimer = 20;
               }
               break;
            }
         }
         break;
      }
   }

   private void runAway34() {
      switch(this.subStep) {
      case 0:
         if (this.isNearPlayer() && this.isPlayerWithin(102400)) {
            this.startAttack34();
         }
         break;
      }

      this.tickWalk34();
   }

   private final void recover34() {
      this.setState(0);
      this.setAnimation(0, false);
      this.setWait(ResourceReader.randomBelow(10));
      this.velX = 0;
   }

   private void startRetreat34() {
      this.setAnimation(1, false);
      this.setState(1);
      this.tickWalk34();
   }

   private void startAttack34() {
      this.setState(2);
      this.setAnimation(1, true);
   }

   private void startCharge34() {
      this.velX = 0;
      this.setState(3);
      this.waitTicks = 0;
   }

   /**
    * Chase for type 34, triggered by isPlayerInZone(2, 0, 0) alone. Variant 1 first backs away for
    * up to 15 ticks, as type 32 does.
    */
   private void updateChase34() {
      switch(this.subStep) {
      case 0:
         if (this.isPlayerInZone(2, 0, 0)) {
            if (this.variant == 1 && this.retreatSteps < 15) {
               ++this.retreatSteps;
               if (this.scene.getPlayer().posX > this.posX) {
                  this.velX = -2048;
               } else {
                  this.velX = 2048;
               }

               this.setAnimation(1, true);
               break;
            }

            this.startCharge34();
            break;
         }

         if (this.isNearPlayer()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat34();
               break;
            }

            this.setAnimation(1, true);
            this.tickWalk34();
            break;
         }

         this.startRetreat34();
         break;
      }
   }

   /**
    * Starts the attack animation and rolls the rest: 10 plus randomBelow(2) ticks for the type 31
    * family, 1 plus randomBelow(2) for types 32, 37, 47 and 49, and 1 plus randomBelow(1) for
    * types 34 and 35. nextAction is rolled for every type, including those with no case. Nothing
    * happens while paused.
    */
   private void beginAttack() {
      if (GameCanvas.isPaused()) {
         return;
      }

      switch(this.type) {
      case 31:
      case 44:
      case 45:
         this.setAnimation(2, true);
         this.waitTicks = 10 + ResourceReader.randomBelow(2);
         break;
      case 32:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(2);
         break;
      case 34:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(1);
         break;
      case 35:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(1);
         break;
      case 37:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(2);
         break;
      case 47:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(2);
         break;
      case 49:
         this.setAnimation(2, true);
         this.waitTicks = 1 + ResourceReader.randomBelow(2);
         break;
      }

      this.nextAction = ResourceReader.randomBelow(10);
   }

   /**
    * Type 34 strike, like the others, except that contact uses damageOf(0) in every mode and the
    * variant 1 wander moves 8 pixels a tick.
    */
   private void updateStrike34() {
      switch(this.subStep) {
      case 0:
         if (this.animTick != 2 && this.animTick != 3) {
            this.beginAttack();
            ++this.subStep;
         }
         break;
      case 1:
         if (this.isAnimDone()) {
            --this.waitTicks;
            if (this.waitTicks <= 0) {
               ++this.subStep;
               this.setWait(this.nextAction);
               this.setAnimation(0, false);
               if (this.variant == 1) {
                  this.chooseDirection();
               }
            }
         }

         if (this.collides(this.scene.getPlayer(), 1)) {
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
            this.busy = 0;
            this.hitCounter = 0;
            this.hitStreak = 0;
         }
         break;
      case 2:
         if (this.variant == 1) {
            if (this.isWaitDone()) {
               if (this.aimDir == 0) {
                  this.velX = -8192;
               } else {
                  this.velX = 8192;
               }

               this.blockAtWall();
               this.setAnimation(1, false);
               --this.aimCount;
               if (this.aimCount < 0) {
                  ++this.subStep;
               }
            }
            break;
         }

         if (this.isWaitDone()) {
            if (!this.isPlayerWithin(102400)) {
               this.startRetreat34();
               break;
            }

            if (this.isPlayerInZone(2, 0, 0)) {
               this.subStep = 1;
               this.beginAttack();
               break;
            }

            this.startAttack34();
         }
         break;
      case 3:
         if (!this.isPlayerWithin(102400)) {
            this.startRetreat34();
            break;
         }

         if (this.isPlayerInZone(2, 0, 0)) {
            this.subStep = 1;
            this.beginAttack();
            break;
         }

         this.startAttack34();
         break;
      }
   }

   private void updateHurt34() {
      this.updateHurt();
   }

   /**
    * Sends each type to its own idle return after a hurt or knockdown. For type 32 both recover32
    * and recover35 run, and the second setWait replaces the first. Types 36 and 37 have no case.
    */
   private void recoverByType() {
      switch(this.type) {
      case 31:
      case 44:
      case 45:
         this.recover31();
         break;
      case 32:
         this.recover32();
         // falls through
      case 35:
         this.recover35();
         break;
      case 34:
         this.recover34();
         break;
      case 47:
         this.recover47();
         break;
      case 49:
         this.recover49();
         break;
      }
   }

   /**
    * Shared hurt state. In the air, it waits for the descent and the wait, then shows action 8
    * with no wait. On the ground, it stops unless an action is queued, clears the combo counters
    * once isSkillOver holds, and when both the wait and the animation finish it goes from frame 8
    * to 9 or recovers by type.
    */
   private void updateHurt() {
      if (!this.onGround && !this.pushed) {
         if (this.velY >= 0 && this.isWaitDone()) {
            this.setAction(8 | this.frameGroup);
            this.setWait(0);
         }
      } else {
         if (!this.actionQueued) {
            this.velX = 0;
         }

         if (this.pauseAnim) {
            this.pauseAnim = false;
         }

         if (this.isSkillOver()) {
            this.hitCounter = 0;
            this.hitStreak = 0;
            this.busy = 0;
         }

         if (this.isWaitDone() && this.isAnimDone()) {
            this.velX = 0;
            this.actionQueued = false;
            if (this.frameIndex == 9) {
               this.recoverByType();
            }

            if (this.frameIndex == 8) {
               this.setAction(9 | this.frameGroup);
            } else {
               this.recoverByType();
            }
         } else if (this.isAnimDone()) {
            // hold on the last frame
            this.animTick = this.sprite.getCellPartCount(this.frameIndex) - 1;
         }
      }
   }

   private void updateKnockdown34() {
      this.updateKnockdown(6);
   }

   /**
    * Same shared fall, skipped while paused.
    */
   private void updateFalling34() {
      if (GameCanvas.isPaused()) {
         return;
      }

      this.updateFalling(6);
   }

   /**
    * Type 34 death drops loot in every mode.
    */
   private void updateDeath34() {
      this.velX = 0;
      if (this.blinkTimer == 0) {
         this.busy = 0;
         this.die();
         this.dropLoot(this.spawnId, this.dropType, this.deathTick);
      }
   }

   /**
    * Walk tick for type 34: 8 pixels a tick only on animation ticks 2 and 3 and 0 on every other
    * tick, so it moves in hops.
    */
   private void tickWalk34() {
      switch(this.animTick) {
      case 2:
      case 3:
         this.setSpeed(8192);
         break;
      default:
         this.setSpeed(0);
         break;
      }

      this.applyWalk();
   }

   /**
    * Marks the enemy as spotted, so idle no longer waits for the engage range. It also lets
    * variant 1 types 32 and 34 back away again and returns the listed walking types to idle; types
    * 26 and 36 keep their state.
    */
   public void onProvoked(int sourceX, int sourceY, int kind) {
      this.spotted = true;
      this.retreatSteps = 0;
      switch(this.type) {
      case 31:
      case 44:
      case 45:
         this.setState(0);
         break;
      case 32:
         this.setState(0);
         break;
      case 34:
         this.setState(0);
         break;
      case 35:
         this.setState(0);
         break;
      case 37:
         this.setState(0);
         break;
      case 47:
         this.setState(0);
         break;
      case 49:
         this.setState(0);
         break;
      }
   }

   /**
    * Per-tick entry. Types 31, 44 and 45 share one machine, told apart by its type argument. Type
    * 36 runs one of two machines by variant, and a variant other than 0 or 1 does nothing; types
    * with no case also do nothing.
    */
   public void update() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      // types 31, 44 and 45 each run their own update call once
      switch(this.type) {
      case 26:
         this.updateType26();
         break;
      case 31:
         this.updateType31(31);
         break;
      case 44:
         this.updateType31(44);
         break;
      case 45:
         this.updateType31(45);
         break;
      case 32:
         this.updateType32();
         break;
      case 34:
         this.updateType34();
         break;
      case 35:
         this.updateType35();
         break;
      case 36:
         switch(this.variant) {
         case 0:
            this.updateType36A();
            return;
         case 1:
            this.updateType36B();
            return;
         default:
            return;
         }
      case 37:
         this.updateType37();
         break;
      case 47:
         this.updateType47();
         break;
      case 49:
         this.updateType49();
         break;
      }
   }

   /**
    * Type 34 states: 0 idle, 1 roam, 2 chase, 3 strike, 4 hurt, 5 knockdown, 6 death, 7 death
    * fall, 8 exit.
    */
   private void updateType34() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         // This freeze sets state to 0, so type 34 resumes from idle once the scene returns to
         // state 0.
         this.state = 0;
         this.velX = 0;
         if (this.frameIndex != 0) {
            this.setAction(0 | this.frameGroup);
         }

         this.setAction(0 | this.frameGroup);
         return;
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.runAway34();
         break;
      case 2:
         this.updateChase34();
         break;
      case 3:
         this.updateStrike34();
         break;
      case 4:
         this.updateHurt34();
         break;
      case 5:
         this.updateKnockdown34();
         break;
      case 6:
         this.updateDeath34();
         break;
      case 7:
         this.updateFalling34();
         break;
      case 8:
         this.checkExit();
         break;
      }
   }

   /**
    * Type 36 setup: a flyer with no gravity whose home height is the current posY. The variant is
    * rebuilt from the spawn frame: frame 5 selects variant 1 and any other frame variant 0.
    */
   private void setupType36() {
      this.hp = this.hpOf(135);
      this.setState(0);
      this.moving = false;
      this.gravity = 0;
      this.cooldown = 0;
      this.pendingState = 0;
      this.dead = false;
      this.spotted = false;
      this.engageRange = 245760;
      this.setWait(0);
      this.savedY = this.posY;
      this.variant = 0;
      if (this.frameIndex == 5) {
         this.variant = 1;
      }
   }

   /**
    * Patrol start. Variant 0 flies 6 pixels a tick on a 10-tick leg; variant 1 uses animation 5
    * with no wait. Both clear velY and enter state 1, which is patrol for variant 0 and the player
    * chase for variant 1.
    */
   private void startPatrol36() {
      if (this.variant == 0) {
         this.setAnimation(2, false);
         this.setSpeed(6144);
         this.setWait(10);
      } else {
         this.setAnimation(5, false);
         this.setSpeed(6144);
      }

      this.velY = 0;
      this.setState(1);
   }

   /**
    * Turn-back: state 7 waits 10 ticks and then flies home (state 5).
    */
   private void startTurnBack36() {
      this.setAnimation(2, true);
      this.setState(7);
      this.setSpeed(6144);
      this.setWait(10);
   }

   /**
    * Variant 0 patrol. At the end of each 10-tick leg it pauses (state 2) if it is within 16
    * pixels of the player's height; otherwise it turns round and flies another leg.
    */
   private void updatePatrol36() {
      switch(this.subStep) {
      case 0:
         if (this.isWaitDone()) {
            if (this.isAlignedWithPlayer()) {
               this.setState(2);
               break;
            }

            this.facingLeft = !this.facingLeft;
            this.setAnimation(2, false);
            this.setSpeed(6144);
            this.setWait(10);
         }
         break;
      }
   }

   /**
    * Variant 1 chase: flies 6 pixels a tick, and once the next step would come within 6 pixels of
    * the player's x, it sets velX to the exact gap so the step lands on it. subStep 1 keeps
    * tracking for 4 ticks, then drops a bomb (state 8).
    */
   private void updateChasePlayer36() {
      switch(this.subStep) {
      case 0:
         this.setAnimation(5, true);
         this.setSpeed(6144);
         if (Math.abs(this.posX + this.velX - this.scene.getPlayer().posX) <= 6144) {
            this.velX = this.scene.getPlayer().posX - this.posX;
            this.setWait(4);
            ++this.subStep;
         }
         break;
      case 1:
         if (this.posX != this.scene.getPlayer().posX) {
            this.setAnimation(5, true);
            this.setSpeed(6144);
            if (Math.abs(this.posX + this.velX - this.scene.getPlayer().posX) <= 6144) {
               this.velX = this.scene.getPlayer().posX - this.posX;
            }
         } else {
            this.velX = 0;
         }

         if (this.isWaitDone()) {
            this.setState(8);
         }
         break;
      }
   }

   /**
    * Drops a bomb 20 pixels below this enemy, from definition 80, with action 11, gravity 5120 and
    * this enemy's level. The enemy then becomes variant 0 and patrols, so update runs the variant
    * 0 machine for it afterwards.
    */
   private void dropBomb36() {
      switch(this.subStep) {
      case 0:
         this.variant = 0;
         this.startPatrol36();
         ChaseActor bomb = (ChaseActor)this.scene.getSpriteByDef(80, -1);
         if (bomb != null) {
            this.scene.addSprite(bomb);
            bomb.posX = this.posX;
            bomb.posY = this.posY + 20480;
            bomb.setAction(11);
            bomb.gravity = 5120;
            bomb.mainMode = 1;
            bomb.altMode = 5;
            bomb.level = this.level;
         }
         break;
      }
   }

   /**
    * Waits out the turn-back leg, then flies home.
    */
   private void updateWaitTurn36() {
      switch(this.subStep) {
      case 0:
         if (this.isWaitDone()) {
            this.setState(5);
         }
         break;
      }
   }

   /**
    * Stops, waits baseTicks plus randomBelow(10), then moves to the next subStep, where the caller
    * polls isWaitDone.
    */
   private void startPause(int baseTicks) {
      this.velX = 0;
      this.setWait(baseTicks + ResourceReader.randomBelow(10));
      ++this.subStep;
   }

   /**
    * Pause before a dive of 9 plus randomBelow(10) ticks, then dive (state 3).
    */
   private void updatePause36() {
      this.setAnimation(2, true);
      switch(this.subStep) {
      case 0:
         this.startPause(9);
         break;
      case 1:
         if (this.isWaitDone()) {
            this.setState(3);
         }
         break;
      }
   }

   /**
    * Pause after a ram, then turn back.
    */
   private void updatePauseTurn36() {
      switch(this.subStep) {
      case 0:
         this.setAnimation(2, true);
         this.startPause(9);
         break;
      case 1:
         if (this.isWaitDone()) {
            this.startTurnBack36();
         }
         break;
      }
   }

   /**
    * Stagger after a hit: 10 ticks when on frame 9 (set by onUpdate) and 4 otherwise, then fly
    * home.
    */
   private void updateHit36() {
      switch(this.subStep) {
      case 0:
         if (this.frameIndex == 9) {
            this.setWait(10);
         } else {
            this.setWait(4);
         }

         ++this.subStep;
         break;
      case 1:
         this.velX = 0;
         if (this.isWaitDone()) {
            this.setState(5);
         }
         break;
      }
   }

   /**
    * Death fall for type 36: once the fall animation ends, it stamps deathTick and shows death
    * animation 10 in state 10.
    */
   private void updateFall36() {
      this.applyGravity();
      if (this.isAnimDone()) {
         this.deathTick = this.scene.getTickCount();
         this.velX = 0;
         this.setState(10);
         this.setAnimation(10, false);
      }
   }

   /**
    * Dies and drops loot when the death animation ends.
    */
   private void updateDeath36() {
      if (this.isAnimDone()) {
         this.die();
         this.dropLoot(this.spawnId, this.dropType, this.deathTick);
      }
   }

   /**
    * True when the player's posY is within 16 pixels (16384) of this enemy's; false while
    * suspended.
    */
   private boolean isAlignedWithPlayer() {
      if (GameCanvas.isSuspended()) {
         return false;
      }

      Actor player = this.scene.getPlayer();
      if (Math.abs(this.posY - player.posY) < 16384) {
         return true;
      }

      return false;
   }

   /**
    * Fails when this enemy is more than 320 pixels below the camera top; the difference posY -
    * cameraY is shifted to pixels before the comparison.
    */
   private boolean pickDiveTarget() {
      Actor player = this.scene.getPlayer();
      int centerY = this.posY;
      if (centerY - this.scene.getCamera().cameraY >> 10 > 320) {
         return false;
      }

      // The dive target is 32 pixels toward the player horizontally and 16 pixels below the
      // current centre.
      if (this.posX < player.posX) {
         this.targetX = this.posX + 32768;
      } else {
         this.targetX = this.posX - 32768;
      }

      this.targetY = centerY + 16384;
      return true;
   }

   /**
    * Variant 0 dive. subStep 0 aims at the target with speeds of a quarter of each gap: 32 pixels
    * across gives 8 pixels a tick and 16 down gives 4, so it arrives in about four ticks. subStep
    * 1 hurts on contact and clamps the last step onto targetY. subStep 2 rams if the player is
    * within 64 pixels, and otherwise flies home.
    */
   private void updateDive36() {
      if (GameCanvas.isPaused()) {
         return;
      }

      switch(this.subStep) {
      case 0:
         this.setAnimation(2, true);
         if (this.pickDiveTarget()) {
            this.setSpeed(Math.abs(this.targetX - this.posX >> 2));
            this.velY = this.targetY - this.posY >> 2;
            // Facing follows the sign of velX as setSpeed left it.
            if (this.velX > 0) {
               this.facingLeft = false;
            } else {
               this.facingLeft = true;
            }

            this.setAnimation(3, false);
            ++this.subStep;
         }
         break;
      case 1:
         if (this.collides(this.scene.getPlayer(), 1)) {
            this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
         }

         if (this.posY + this.velY >= this.targetY) {
            this.velY = this.targetY - this.posY;
            ++this.subStep;
         }
         break;
      case 2:
         this.velY = 0;
         this.velX = 0;
         if (Math.abs(this.posX - this.scene.getPlayer().posX) < 65536) {
            this.setState(4);
            break;
         }

         this.setState(5);
         break;
      }
   }

   /**
    * Ram: contact damages every tick. The first tick sets animation 4 at 10 pixels a tick with a
    * 10-tick wait and falls into the wait check; the ram then ends in pause-turn (state 6).
    */
   private void updateRam36() {
      if (this.collides(this.scene.getPlayer(), 1)) {
         this.scene.getPlayer().handleAttackInput(this.damageOf(0), !this.facingLeft);
         this.busy = 0;
         this.hitCounter = 0;
         this.hitStreak = 0;
      }

      switch(this.subStep) {
      case 0:
         this.setAnimation(4, true);
         this.setSpeed(10240);
         this.setWait(10);
         ++this.subStep;
         // falls through
      case 1:
         if (this.isWaitDone()) {
            this.setState(6);
         }
         break;
      }
   }

   /**
    * Return home: velY is a sixth of the gap to savedY, truncated toward 0, so posY 16384 past
    * savedY gives -2730 a tick. The last step is clamped onto savedY before patrol restarts.
    */
   private void updateReturn36() {
      switch(this.subStep) {
      case 0:
         this.setAnimation(2, true);
         this.setSpeed(6144);
         this.velY = (this.savedY - this.posY) / 6;
         ++this.subStep;
         break;
      case 1:
         if (this.posY + this.velY < this.savedY) {
            this.velY = this.savedY - this.posY;
            ++this.subStep;
         }
         break;
      case 2:
         this.startPatrol36();
         break;
      }
   }

   /**
    * Variant 1 machine. While frozen it forces idle and frame 5, but unlike the walking types it
    * still runs the state step below.
    */
   private void updateType36B() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.state = 0;
         this.velX = 0;
         if (this.frameIndex != 5) {
            this.setAction(5 | this.frameGroup);
         }
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.updateChasePlayer36();
         break;
      case 8:
         this.dropBomb36();
         break;
      case 10:
         this.updateDeath36();
         break;
      case 11:
         this.updateFall36();
         break;
      }
   }

   /**
    * Variant 0 machine, frozen in idle on frame 2 in the same way. States: 0 idle, 1 patrol, 2
    * pause, 3 dive, 4 ram, 5 return, 6 pause-turn, 7 turn-back, 9 hit, 10 death, 11 death fall.
    */
   private void updateType36A() {
      if (GameScene.sceneState != 0 && this.hp > 0) {
         this.state = 0;
         this.velX = 0;
         if (this.frameIndex != 2) {
            this.setAction(2 | this.frameGroup);
         }
      }

      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.updatePatrol36();
         break;
      case 2:
         this.updatePause36();
         break;
      case 3:
         this.updateDive36();
         break;
      case 4:
         this.updateRam36();
         break;
      case 5:
         this.updateReturn36();
         break;
      case 6:
         this.updatePauseTurn36();
         break;
      case 7:
         this.updateWaitTurn36();
         break;
      case 9:
         this.updateHit36();
         break;
      case 10:
         this.updateDeath36();
         break;
      case 11:
         this.updateFall36();
         break;
      }
   }

   /**
    * Turns the enemy round when a side is blocked. Walking types reverse only in states 0 to 2 and
    * restart the walk animation, keeping animTick so the stride is not reset. Type 36 reverses in
    * any state and restarts its current animation.
    */
   protected void onStateEnd() {
      switch(this.type) {
      case 31:
      case 32:
      case 34:
      case 35:
      case 37:
      case 44:
      case 45:
      case 47:
      case 49:
         switch(this.state) {
         case 0:
         case 1:
         case 2:
            this.velX = -this.velX;
            this.facingLeft = !this.facingLeft;
            int frame = this.animTick;
            this.setAnimation(1, false);
            this.animTick = frame;
            break;
         }
         break;
      case 36:
         this.velX = -this.velX;
         this.facingLeft = !this.facingLeft;
         this.setAnimation(this.frameIndex, false);
         break;
      }
   }

   /**
    * Block callback from movement; returns true when it turned the enemy round. Types 26 and 36
    * always return false.
    */
   protected boolean onHit(int side) {
      switch(this.type) {
      case 31:
      case 32:
      case 34:
      case 35:
      case 37:
      case 44:
      case 45:
      case 47:
      case 49:
         if (this.scene.getCamera().isDirty() && this.scene.getPlayer().isActive()) {
            // Camera locked, player in control: a side 0 block turns the enemy only while it
            // walks away from the player. The enemy's right edge must be left of the player's left
            // edge with velX < 0, or the mirror case. Box edges are in pixels, so they are shifted
            // left by 10 to match posX.
            if (side == 0 && (this.posX + (this.boxRight << 10) < this.scene.getPlayer().posX + (this.scene.getPlayer().boxLeft << 10) && this.velX < 0
                  || this.posX + (this.boxLeft << 10) > this.scene.getPlayer().posX + (this.scene.getPlayer().boxRight << 10) && this.velX > 0)) {
               this.onStateEnd();
               return true;
            }
            break;
         }

         // Otherwise any side 0 block turns the enemy; other sides report not handled.
         if (side == 0) {
            this.onStateEnd();
            return true;
         }
         break;
      }

      return false;
   }

   /**
    * Moves a dying enemy into its death fall: state 8 for types 31, 44, 45, 35, 37 and 47, 7 for
    * types 32 and 34, 9 for type 49 and 11 for type 36. The state check lets onKilled run only on
    * the first call, and for types 32 and 35 only in mode 0. Types 36 and 37 skip takeDamage here.
    */
   private final void enterDeath(int damage) {
      switch(this.type) {
      case 31:
      case 44:
      case 45:
         if (this.state != 8) {
            this.setState(8);
            this.onKilled();
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         // A wait of at least 6 ticks delays updateFalling's landing check, so the falling pose
         // shows first.
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      case 32:
         if (this.state != 7) {
            this.setState(7);
            if (this.mode == 0) {
               this.onKilled();
            }
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      case 34:
         if (this.state != 7) {
            this.setState(7);
            this.onKilled();
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      case 35:
         if (this.state != 8) {
            this.setState(8);
            if (this.mode == 0) {
               this.onKilled();
            }
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      case 36:
         if (this.state != 11) {
            this.setState(11);
            this.onKilled();
         }

         this.setAction(8 | this.frameGroup);
         break;
      case 37:
         if (this.state != 8) {
            this.setState(8);
            this.onKilled();
         }

         this.setAction(4 | this.frameGroup);
         break;
      case 47:
         if (this.state != 8) {
            this.setState(8);
            this.onKilled();
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      case 49:
         if (this.state != 9) {
            this.setState(9);
            this.onKilled();
         }

         this.takeDamage(damage);
         this.showHurt(damage);
         if (this.getWaitTicks() <= 6) {
            this.setWait(6);
         }
         break;
      }
   }

   /**
    * Applies a player hit. If canAct fails after the first damage, nothing else happens. hp at 0
    * or below sends every type except 26 to enterDeath.
    */
   protected void render(int hitType, int power, int direction, int damage) {
      // Type 37 takes the hit damage later, only once its guard is broken.
      if (this.type != 37) {
         this.takeDamage(this.scene.getPlayer().computeSkillPower(), this.scene.getPlayer().computeMoveSpeed());
      }

      if (!this.canAct()) {
         return;
      }

      if (this.hp <= 0 && this.type != 26) {
         // Both sides of the attacker lead to the same call.
         if (this.getAttacker().posX < this.posX) {
            this.enterDeath(damage);
         } else {
            this.enterDeath(damage);
         }
      } else {
         switch(this.type) {
         case 26:
            // Type 26 switches to wait (state 2) once hp drops below halfHp, and counts the hit.
            if (this.hp < this.halfHp) {
               this.setAction(1 | this.frameGroup);
               this.setState(2);
            }

            ++this.hitCount;
            break;
         case 31:
         case 44:
         case 45:
            // Frame 6 is the stagger pose set by onUpdate; while it shows, hits change nothing
            // further here.
            if (this.frameIndex != 6) {
               // hitType 1 only takes damage and clears the lunge phase. Any other hit sets a
               // 20-tick wait and then: a successful takeDamage means hurt; otherwise 3 rolls in
               // 10 give recoil, and the rest play animation 3 in hurt with a 3-tick wait.
               switch(hitType) {
               case 1:
                  this.takeDamage(damage);
                  this.showHurt(damage);
                  this.blockFlag = 0;
                  this.subState = 0;
                  break;
               default:
                  this.setWait(20);
                  if (this.takeDamage(damage)) {
                     this.showHurt(damage);
                     this.blockFlag = 0;
                     this.subState = 0;
                     this.setState(4);
                  } else if (ResourceReader.randomBelow(10) < 3) {
                     this.setState(7);
                     // The action depends only on which side the player is on: the negative code
                     // when the player is on the left, 10 when on the right. An equal x leaves the
                     // action unchanged.
                     if (this.scene.getPlayer().posX < this.posX && !this.facingLeft) {
                        this.setAction(-2147483638);
                     } else if (this.scene.getPlayer().posX < this.posX && this.facingLeft) {
                        this.setAction(-2147483638);
                     } else if (this.scene.getPlayer().posX > this.posX && this.facingLeft) {
                        this.setAction(10);
                     } else if (this.scene.getPlayer().posX > this.posX && !this.facingLeft) {
                        this.setAction(10);
                     }

                     this.velX = 0;
                  } else {
                     this.setAnimationFacing(3, true);
                     this.setWait(3);
                     this.setState(4);
                     this.blockFlag = 0;
                     this.subState = 0;
                     this.velX = 0;
                  }

                  // When busy is 1, a killing blow reported by isKillingBlow sets state 11 and the
                  // stun before setState(4).
                  if (this.busy == 1) {
                     this.showHurt(damage);
                     if (this.isKillingBlow(damage)) {
                        this.state = 11;
                        this.setStun(5, 8);
                     }

                     this.setState(4);
                  }
                  break;
               }
            }
            break;
         case 32:
            if (this.frameIndex != 6) {
               // Types 32, 34, 35, 47 and 49 pass the hit to applyHit unless they are staggered on
               // frame 6, and go to hurt either way.
               this.applyHit(hitType, power, damage, 3);
            }

            this.setState(4);
            break;
         case 34:
            if (this.frameIndex != 6) {
               this.applyHit(hitType, power, damage, 3);
            }

            this.setState(4);
            break;
         case 35:
            // A type 35 hit during its leap stops it in the air.
            if (this.state == 7) {
               this.velX = 0;
               this.velY = 0;
            }

            if (this.frameIndex != 6) {
               this.applyHit(hitType, power, damage, 3);
            }

            this.setState(4);
            break;
         case 36:
            // Type 36 shows action 8 unless it is already on frame 9, and stops in the hit state.
            if (this.frameIndex != 9) {
               this.setAction(8 | this.frameGroup);
            }

            this.setState(9);
            this.velX = 0;
            this.velY = 0;
            break;
         case 37:
            // Frame 5 is type 37's stagger pose from onUpdate.
            if (this.frameIndex != 5) {
               switch(hitType) {
               case 1:
                  this.takeDamage(damage);
                  this.setAction(4 | this.frameGroup);
                  this.setState(4);
                  this.velX = 0;
                  break;
               default:
                  // a hit that does not come from behind is blocked
                  if (this.facingLeft && !this.scene.getPlayer().facingLeft || !this.facingLeft && this.scene.getPlayer().facingLeft
                        || this.facingLeft && this.scene.getPlayer().facingLeft && this.scene.getPlayer().posX + (this.scene.getPlayer().boxLeft << 10) <= this.posX
                        || !this.facingLeft && !this.scene.getPlayer().facingLeft && this.scene.getPlayer().posX + (this.scene.getPlayer().boxRight << 10) >= this.posX) {
                     this.setState(7);
                     this.setAction(3 | this.frameGroup);
                     this.velX = 0;
                     break;
                  }

                  // guardBroken is raised on the scene, then the power damage and the hit damage
                  // are applied in that order.
                  this.scene.guardBroken = true;
                  this.takeDamage(this.scene.getPlayer().computeSkillPower(), this.scene.getPlayer().computeMoveSpeed());
                  if (this.takeDamage(damage)) {
                     this.showHurt(damage);
                     this.setAction(4 | this.frameGroup);
                  } else {
                     this.setAction(4 | this.frameGroup);
                  }

                  this.setState(4);
                  if (this.busy == 1) {
                     this.showHurt(damage);
                     if (this.isKillingBlow(damage)) {
                        this.state = 11;
                        this.setStun(5, 8);
                     }
                  }
                  break;
               }
            }
            break;
         case 47:
            if (this.frameIndex != 6) {
               this.applyHit(hitType, power, damage, 3);
            }

            this.setState(4);
            break;
         case 49:
            if (this.frameIndex != 6) {
               this.applyHit(hitType, power, damage, 3);
            }

            this.setState(4);
            break;
         }
      }
   }

   /**
    * Knock-away from a signal: applies the power damage, then sets knockdown (state 5) with velY
    * from pushY. flipped picks the negative action code and velX pushX; otherwise it picks the
    * plain action and -pushX. A pushX of 0 leaves velX as it was.
    */
   public void onSignal(boolean flipped, int pushX, int pushY) {
      this.takeDamage(this.scene.getPlayer().computeSkillPower(), this.scene.getPlayer().computeMoveSpeed());
      switch(this.type) {
      case 31:
      case 44:
      case 45:
      case 47:
      case 49:
         this.setState(5);
         this.velY = pushY;
         if (flipped) {
            this.setAction(-2147483641);
            if (pushX != 0) {
               this.velX = pushX;
            }
            break;
         }

         this.setAction(7);
         if (pushX != 0) {
            this.velX = -pushX;
         }
         break;
      case 32:
      case 34:
      case 35:
         this.setState(5);
         this.velY = pushY;
         if (flipped) {
            this.setAction(-2147483643);
            if (pushX != 0) {
               this.velX = pushX;
            }
            break;
         }

         this.setAction(5);
         if (pushX != 0) {
            this.velX = -pushX;
         }
         break;
      // Type 36 dies from any signal.
      case 36:
         if (this.getAttacker().posX < this.posX) {
            this.enterDeath(0);
            break;
         }

         this.enterDeath(0);
         break;
      case 37:
         if (this.hp <= 0) {
            if (this.getAttacker().posX < this.posX) {
               this.enterDeath(0);
               break;
            }

            this.enterDeath(0);
            break;
         }

         // Type 37 facing the player is knocked down, keeping animTick when it is already on frame
         // 5. With its back turned, it blocks (state 7).
         if (this.scene.getPlayer().posX < this.posX && this.facingLeft || this.scene.getPlayer().posX > this.posX && !this.facingLeft) {
            this.setState(5);
            this.velY = pushY;
            if (flipped) {
               if (this.frameIndex != 5) {
                  this.setAction(8);
               } else {
                  int frame = this.animTick;
                  this.setAction(5);
                  this.animTick = frame;
               }

               if (pushX != 0) {
                  this.velX = pushX;
               }
               break;
            }

            if (this.frameIndex != 5) {
               this.setAction(8);
            } else {
               int frame = this.animTick;
               this.setAction(5);
               this.animTick = frame;
            }

            if (pushX != 0) {
               this.velX = -pushX;
            }
            break;
         }

         this.setState(7);
         this.setAction(3 | this.frameGroup);
         this.velX = 0;
         break;
      }
   }

   /**
    * Stagger; does nothing while suspended or when canCombo holds. Walking types other than 37
    * show action 6 in hurt, type 36 becomes variant 0 and staggers in state 9, and type 37 shows
    * action 5 in hurt. render skips its per-type handling while frame 6 or 5 shows.
    */
   public void onUpdate() {
      if (GameCanvas.isSuspended()) {
         return;
      }

      if (this.canCombo()) {
         return;
      }

      this.takeDamage(this.scene.getPlayer().computeSkillPower(), this.scene.getPlayer().computeMoveSpeed());
      switch(this.type) {
      case 31:
      case 32:
      case 34:
      case 35:
      case 44:
      case 45:
      case 47:
      case 49:
         this.showHurt(2);
         this.setAction(6 | this.frameGroup);
         if (this.state != 4) {
            this.state = 4;
         }

         this.velX = 0;
         break;
      case 36:
         this.variant = 0;
         this.setAction(9 | this.frameGroup);
         this.velX = 0;
         this.velY = 0;
         this.setState(9);
         break;
      case 37:
         this.setAction(5 | this.frameGroup);
         this.velX = 0;
         this.setState(4);
         break;
      }
   }

   public void initGravity() {
      // Type 36 flies, so its gravity stays 0.
      if (this.type == 36) {
         this.gravity = 0;
      }
   }

   protected void onHurt(boolean active) {
      // A hurt type 32 starts its strike at once.
      if (this.type == 32) {
         this.startCharge32();
      }
   }

   /**
    * Walk speed per type, larger for variant 1: 2 to 4 pixels a tick for most types, 8 to 10 for
    * type 34 and 6 to 8 for type 47.
    */
   public void initSpeed() {
      switch(this.type) {
      case 31:
      case 44:
      case 45:
         this.walkSpeed = 2048;
         if (this.variant == 1) {
            this.walkSpeed = 4096;
         }
         break;
      case 32:
         this.walkSpeed = 2048;
         if (this.variant == 1) {
            this.walkSpeed = 4096;
         }
         break;
      case 34:
         this.walkSpeed = 8192;
         if (this.variant == 1) {
            this.walkSpeed = 10240;
         }
         break;
      case 35:
         this.walkSpeed = 2048;
         if (this.variant == 1) {
            this.walkSpeed = 4096;
         }
         break;
      case 37:
         this.walkSpeed = 2048;
         if (this.variant == 1) {
            this.walkSpeed = 4096;
         }
         break;
      case 47:
         this.walkSpeed = 6144;
         if (this.variant == 1) {
            this.walkSpeed = 8192;
         }
         break;
      case 49:
         this.walkSpeed = 2048;
         if (this.variant == 1) {
            this.walkSpeed = 4096;
         }
         break;
      }
   }

   /**
    * Respawns with a new level and spawn id, and recomputes hp and contactDamage per type. Types
    * with no case, such as 26 and 36, keep their hp; maxHp is taken last so it matches.
    */
   protected void setSpawn(int spawnParam, int spawnId, int groupId) {
      this.spawnFacing = groupId;
      this.level = spawnParam;
      this.spawnId = spawnId;
      switch(this.type) {
      case 31:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 32:
         this.hp = this.hpOf(500);
         this.contactDamage = this.damageOf(15);
         break;
      case 33:
         this.hp = this.hpOf(150);
         this.contactDamage = this.damageOf(0);
         break;
      case 34:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 35:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 37:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 44:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 45:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 47:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      case 49:
         this.hp = this.hpOf(135);
         this.contactDamage = this.damageOf(0);
         break;
      }

      this.maxHp = this.hp;
   }

   /**
    * Each of these one-line methods forwards to an inherited method under the name this class
    * uses.
    */
   protected int damageOf(int base) { return this.getExpNeed(base); }

   protected int hpOf(int bonus) { return this.addLevelBonus(bonus); }

   protected boolean collides(Actor other, int box) { return this.checkHitBox(other, box); }

   protected void showHurt(int level) { this.chooseAction(level); }

   protected boolean isPlayerInZone(int id, int frame, int extent) { return this.checkHitbox(id, frame, extent); }

   protected void die() { this.trigger(); }

   protected boolean takeDamage(int damage) { return this.tryAttack(damage); }

   protected void onKilled() { this.initOnce(); }

   protected void applyWalk() { this.checkTileCollision(); }

   protected int getWaitTicks() { return this.getCounter(); }

   protected void applyHit(int mode, int speed, int origin, int state) { this.performAction(mode, speed, origin, state); }

   protected void remove() { this.handleSceneSignal(); }

   protected Fighter getAttacker() { return this.getPlayer(); }

   protected boolean isKillingBlow(int damage) { return this.endAttack(damage); }

   protected void setStun(int phase, int anim) { this.setMove(phase, anim); }

   protected boolean dropLoot(int index, int type, int tick) { return this.dispatchHit(index, type, tick); }

   public void setActive(boolean on) { this.setSignal(on); }
}

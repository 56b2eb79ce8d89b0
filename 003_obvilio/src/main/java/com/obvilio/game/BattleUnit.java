/*
 * Shared combat logic for enemy units whose positions and velocities are fixed point, 1024 units
 * per pixel. Per-type switches over type, state and frameIndex decide when a unit may act, be
 * comboed or count as attacking. chooseAction turns a hit into a pose, animation and knockback,
 * either from actionTable rows picked by the active skill or from a flinch driven by hitCounter
 * and hitStreak, which tryAttack and endAttack maintain. takeDamage lowers hp through applyDefense
 * and arms the floating number that paintDamage draws over later frames. Drop lists from DropTable
 * pass through dropItems or dispatchHit into dropItem, and initOnce seeds the countdown fields
 * that checkDrops compares.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for battle units: hit reactions, damage numbers and item drops.
 */
public abstract class BattleUnit extends Actor {

	/**
	 * Read by every per-type switch; change it through setState so subStep restarts.
	 */
	protected int state;
	/**
	 * Grounded hits counted by tryAttack; the sixth sets busy, and chooseAction treats exactly 6
	 * as the start of a busy run.
	 */
	protected int hitCounter;
	/**
	 * 0 while the unit reacts hit by hit, 1 once tryAttack starts a busy run; endAttack clears it.
	 */
	public int busy = 0;

	/**
	 * Counted by endAttack for hit types 1, 4 and 13.
	 */
	protected int hitStreak;
	private int maxHitStreak = 3;

	protected int pendingState = 0;
	protected int cooldown;
	protected boolean dead = false;
	protected boolean hurt;
	/**
	 * takeDamage clamps hp at 0; several switches treat hp <= 0 as defeated.
	 */
	public int hp, maxHp;
	/**
	 * 1 after load and reset; scales defense, max hp, experience need and addLevelBonus.
	 */
	protected int level;
	protected int mode;
	/**
	 * 1 or 2 makes applyDefense use the stats of type 38 or 39.
	 */
	protected int specialMode;
	protected int variant;
	protected int subStep;
	/**
	 * Set by setMove for phases 3 and 4; takeDamage and chooseAction clear it.
	 */
	protected boolean pauseAnim;
	protected int effectTimer;
	protected boolean critical;
	protected int totalDamage;
	protected boolean actionQueued;
	protected boolean initialized;
	/**
	 * Countdown values from the scene, seeded by initOnce and compared by checkDrops.
	 */
	protected int startCount, lastCount, nextCount;
	protected int startFrame, startFrameBase;
	protected int dropY;

	/**
	 * State of the floating damage number, filled in at drawStep 0 and used while drawStep is 1.
	 */
	private int drawStep;
	private int drawX;
	private int drawY;
	private int drawYOffset;
	private int drawXShift;
	private int drawLength;
	private int damageShown;
	private int damageTail;
	private boolean drawFacing;
	private boolean drawMirrored;
	private int drawFlags;

	/**
	 * Last list from DropTable; entries of -2 are skipped.
	 */
	protected int[] dropIds;

	public static int maxLevel = 10;
	/**
	 * Indexed by setMove phase: {horizontal, vertical} speed in pixels per tick, shifted left by
	 * 10 when applied. Rows 0 and 4 are never read there.
	 */
	protected static final int[][] jumpTable = new int[][]{{0, 0}, {13, -12}, {12, 12}, {2, 0}, {0, 0}, {8, -10}};
	/**
	 * Indexed [skill id][sequence position]; each entry is {pose, hurt type, column no getter
	 * reads, horizontal speed, vertical speed, setMove phase}. Rows hold 2 to 8 entries and
	 * nothing checks bounds. Example: [0][1] gives pose 3, animation 5, velX 5120 and phase 4,
	 * which pauses the animation.
	 */
	protected static final int[][][] actionTable = new int[][][]{{{3, -1, 0, 0, 0, 0}, {3, 1, 5, 5, 0, 4}}, {{4, 1, 5, 0, 0, 0}, {3, -1, 5, 0, 0, 0}, {4, 1, 5, 0, 0, 0}}, {{3, 1, 0, 0, 0, 0}, {4, 1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}}, {{4, 1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}, {9, 2, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 2}}, {{3, 1, 0, 0, 0, 0}, {4, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {6, -1, 0, 0, 0, 0}, {9, 2, 0, 0, 0, 0}}, {{3, 1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {3, -3, 0, 0, 0, 0}}, {{3, 1, 0, 0, 0, 0}, {3, -1, 0, 0, -8, 0}, {4, 1, 0, 0, -4, 0}, {3, -1, 0, 0, -6, 0}, {3, 1, 0, 0, 0, 2}}, {{4, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}, {3, 1, 0, 3, 0, 0}}, {{3, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {3, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 3}, {9, 2, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}}, {{15, -1, 0, 0, 0, 0}, {3, 1, 0, 0, 0, 0}, {4, -1, 0, 0, 0, 0}, {3, 1, 0, 1, 0, 0}, {3, -1, 0, 0, 0, 0}, {3, -1, 0, 0, -8, 0}, {3, 1, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0}}};
	/**
	 * Picked by the skill path of chooseAction.
	 */
	private int chosenType;
	private int chosenPos;
	private int hurtType;
	protected int extra;

	protected int skillFrame;
	protected boolean showEffect;

	/**
	 * -1 after load and reset; initOnce passes it to dropItems as x.
	 */
	protected int spawnId;
	/**
	 * Holds the real type while applyDefense swaps it.
	 */
	protected int savedType;
	/**
	 * 2 after load and reset, 3 after start or a loaded variant of 1.
	 */
	protected int phase;
	protected int spawnSeq;
	protected boolean started;
	protected int spawnFacing;

	public BattleUnit(int fmeId, SpriteData fmaFile) {
		super(fmeId, fmaFile);
	}

	/**
	 * subStep is zeroed even when the state is unchanged, so re-entering a state restarts its
	 * sub-steps.
	 */
	protected void setState(int newState) {
		if (this.state != newState) {
			this.state = newState;
		}
		this.subStep = 0;
	}

	protected void setPose(int newState) {
		this.setState(newState);
	}

	/**
	 * Facing left gives a negative velX.
	 */
	protected void setSpeed(int speed) {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum15()) {
			return;
		}
		if (this.facingLeft) {
			this.velX = -speed;
		} else {
			this.velX = +speed;
		}
	}

	/**
	 * setFrame is called only when the code actually changes, unlike setAnimationFacing, which
	 * always calls it.
	 */
	protected void setAnimation(int ani, boolean flag) {
		// facingLeft becomes true when the player's posX is smaller.
		if (flag) {
			this.facingLeft = (scene.getPlayer().posX < this.posX);
		}
		// the high bit marks a mirrored animation
		if (!this.facingLeft) {
			if (this.frameCode != ani) {
				this.setFrame(ani);
			}
		} else if (this.frameCode != (ani | 0x80000000)) {
			this.setFrame(ani | 0x80000000);
		}
	}

	protected void setAnimationFacing(int ani, boolean face) {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum15()) {
			return;
		}
		if (face) {
			this.facingLeft = (scene.getPlayer().posX < this.posX);
		}
		if (!this.facingLeft) {
			this.setFrame(ani);
		} else {
			this.setFrame(ani | 0x80000000);
		}
	}

	/**
	 * Samples one tile ahead: the column is the pixel of (posX + velX) plus a box edge and the row
	 * that of (posY + velY), since + binds tighter than >>. Both bounds are equal, so one cell
	 * reaches onHit per call; with velX 0 nothing is sampled. Example: posX 102400, velX -2048
	 * give column 98 plus boxRight.
	 */
	protected void checkTileCollision() {
		int pos_1;
		int pos_2;
		TileMap engine = scene.getEngine();
		int unitsize = scene.getEngine().cellWidth;
		int tileIdMask = 0;
		int tileDataMask = 0;
		int variant = 0;
		if (this.velX < 0) {
			pos_1 = (this.posX + this.velX >> 10) + this.boxRight;
			pos_2 = (this.posX + this.velX >> 10) + this.boxRight;
			variant = this.posY + this.velY >> 10;
			for (int x = pos_1; x <= pos_2; x += unitsize) {
				this.onHit(engine.getCellAt(x, variant));
			}
		} else if (this.velX > 0) {
			pos_1 = (this.posX + this.velX >> 10) + this.boxLeft;
			pos_2 = (this.posX + this.velX >> 10) + this.boxLeft;
			variant = this.posY + this.velY >> 10;
			for (int x = pos_1; x <= pos_2; x += unitsize) {
				this.onHit(engine.getCellAt(x, variant));
			}
		}
	}

	/**
	 * Hit type 2 or an airborne unit starts a busy run at once and clears hitCounter; otherwise
	 * the sixth grounded hit returns true and leaves hitCounter at 6. While busy, nothing is
	 * counted.
	 */
	public boolean tryAttack(int t) {
		if (this.busy == 0) {
			if ((t == 2 || this.velY != 0)) {
				this.busy = 1;
				this.hitCounter = 0;
				return true;
			}

			if (++this.hitCounter > 5) {
				if (isSpecialAttack()) {
					// On a special-attack frame the signal flag is raised on this unit and the
					// player.
					this.signalOn = true;
					(scene.getPlayer()).signalOn = true;
				}
				this.busy = 1;
				return true;
			}

		}
		return false;
	}

	/**
	 * For hit types 1, 4 and 13, the fourth call (streak 4 exceeds 3) clears busy and both
	 * counters and returns true; other types clear busy and hitStreak at once and return false.
	 */
	public boolean endAttack(int t) {
		if ((t == 4) || (t == 1) || t == 13) {
			if (++this.hitStreak > maxHitStreak) {
				this.busy = 0;
				this.hitStreak = 0;
				this.hitCounter = 0;
				return true;
			}
			int result = -1;

			return false;

		}

		this.busy = 0;
		this.hitStreak = 0;
		return false;
	}

	/**
	 * True when frameIndex is the attack frame listed for the type; types 48 and 39 use frame
	 * constants of Hero and EnemyPlane, and unlisted types never match.
	 */
	private boolean isSpecialAttack() {

		switch (this.type) {

			case 47:
				if (this.frameIndex == 3) {
					return true;
				}
				return false;
			case 49:
				if (this.frameIndex == 3) {
					return true;
				}

				return false;

			case 36:
				if (this.frameIndex == 8) {
					return true;
				}
				return false;
			case 34:
				if (this.frameIndex == 3) {
					return true;
				}
				return false;
			case 45:
			case 31:
			case 44:
				if (this.frameIndex == 3) {
					return true;
				}
				return false;
			case 32:
				if (this.frameIndex == 3) {
					return true;
				}
				return false;
			case 37:
				if (this.frameIndex == 4) {
					return true;
				}
				return false;
			case 35:
				if (this.frameIndex == 3) {
					return true;
				}
			case 33:
			case 41:
			case 40:
				if (this.frameIndex == 3) {
					return true;
				}
				return false;
			case 48:

				if (this.frameIndex == Hero.pivotFrame
						|| this.frameIndex == Hero.dropFrame || this.frameIndex == Hero.leapFrame) {
					return true;
				}
				return false;
			case 39:
				if ((this.frameIndex == EnemyPlane.STATE_BLOCK)
						|| (this.frameIndex == EnemyPlane.STATE_DODGE)) {
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	protected void despawnIfOffscreen() {
		int rx = (this.posX >> 10) - (scene.getCamera().cameraX >> 10);
		// Any part of the box past the 240-pixel width triggers resetTrailPoint, which does
		// nothing in this class.
		if (rx + this.boxLeft < 0 || rx + this.boxRight > 240) {
			this.resetTrailPoint();
		}
	}

	protected void resetTrailPoint() {
	}

	/**
	 * Tests the box against a 240 by 320 view. Example: posX 300 px, cameraX 100 px give rx 200;
	 * with boxRight 50 the edge reaches 250, so true.
	 */
	protected boolean isOffscreen() {
		int rx = (this.posX >> 10) - (scene.getCamera().cameraX >> 10);
		if (rx + this.boxLeft < 0 || rx + this.boxRight > 240) {
			return true;
		}
		int ry = (this.posY >> 10) - (scene.getCamera().cameraY >> 10);
		if (ry + this.boxTop < 0 || ry + this.boxBottom > 320) {
			return true;
		}
		return false;
	}

	/**
	 * 1 when the box's right edge is past x = 120, the middle of the screen.
	 */
	protected int getScreenHalf() {
		int rx = (this.posX >> 10) - (scene.getCamera().cameraX >> 10);
		if (rx + this.boxRight > 120) {
			return 1;
		}
		return 0;
	}

	/**
	 * Only the vertical gap counts: under 16 pixels is near.
	 */
	protected boolean isNearPlayer() {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum12()) {
			return false;
		}
		if ((Math.abs(scene.getPlayer().posY - this.posY) >> 10) < 16) {
			return true;
		}
		return false;
	}

	/**
	 * dist is fixed point, so 16 pixels is 16384.
	 */
	protected boolean isPlayerWithin(int dist) {
		if (Math.abs(scene.getPlayer().posX - this.posX) < dist) {
			return true;
		}
		return false;
	}

	protected boolean onHit(int unit) {
		return false;
	}

	/**
	 * Types holding still in the tested state lose velX; otherwise onStateEnd runs. Types 21, 22
	 * and 30 go from state 7 to 10; unlisted types are untouched.
	 */
	protected void updateState() {
		switch (this.type) {
			case 49:
				if (this.state == 8) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;
			case 47:
				if (this.state == 7) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;

			case 36:
			case 37:
			case 34:
			case 32:
				this.onStateEnd();
				break;
			case 35:
				if (this.state == 7 || this.state == 3) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;
			case 31:
			case 45:
			case 44:
				if (this.state == 3) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;

			case 30:
			case 22:
			case 21:
				if (this.state == 7) {
					this.setState(10);
					this.velX = 0;
				}
				break;
		}
	}

	protected void onStateEnd() {
	}

	protected void updateStateDelayed() {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum12()) {
			return;
		}
		switch (this.type) {
			case 49:
				if (this.state == 8) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;
			// Unlike updateState, type 47 loses velX before the state test.
			case 47:
				this.velX = 0;
				if (this.state == 7) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;

			case 36:
			case 37:
			case 34:
			case 32:
				this.onStateEnd();
				break;
			case 35:
				if (this.state == 7 || this.state == 3) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;
			case 31:
			case 45:
			case 44:
				if (this.state == 3) {
					this.velX = 0;
				} else {
					this.onStateEnd();
				}
				break;

			case 30:
			case 22:
			case 21:
				if (this.state == 7) {
					this.setState(10);
					this.velX = 0;
				}
				break;
		}
	}

	/**
	 * True in the state where this type can be comboed; type 62 and unlisted types never can.
	 */
	protected boolean canCombo() {
		switch (this.type) {
			case 39:
				if (this.state == 18) {
					return true;
				}
				// falls through to the check of action 38
			case 38:
				if (this.state == 10) {
					return true;
				}
				return false;
			case 48:
				if (this.state == 18) {
					return true;
				}
				return false;
			case 36:
				if (this.state == 10) {
					return true;
				}
				return false;
			case 35:
				if (this.state == 6) {
					return true;
				}
				return false;
			case 37:
				if (this.state == 6) {
					return true;
				}
				return false;
			case 34:
				if (this.state == 6) {
					return true;
				}
				return false;
			case 49:
				if (this.state == 6) {
					return true;
				}

				return false;
			case 62:
				return false;
			case 47:
				if (this.state == 6) {
					return true;
				}

				return false;
			case 32:
				if (this.state == 6) {
					return true;
				}
				return false;

			case 45:
			case 44:
			case 31:
				if (this.state == 6) {
					return true;
				}

				return false;
			case 22:
			case 21:
			case 30:
			case 41:
			case 40:
			case 33:
				// These six types also qualify once defeated.
				if (this.state == 12 || this.hp <= 0) {
					return true;
				}
				return false;
			case 26:
				if (this.state == 3) {
					return true;
				}
				return false;
			default:
				return false;
		}

	}

	protected abstract void render(int p1, int p2, int p3, int p4);

	/**
	 * The frame is changed only when frameIndex differs from the checked value, keeping the
	 * frameGroup bits.
	 */
	protected void attackIfReady() {
		if (!this.canAct()) {
			return;
		}
		// hp of 0 still proceeds; only a negative value stops.
		if (this.hp < 0) {
			return;
		}
		switch (this.type) {
			case 37:
				if (this.frameIndex != 5) {
					this.setFrame(4 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 30:
			case 22:
			case 21:
				if (this.frameIndex != 9) {
					this.setFrame(8 | this.frameGroup);
				}
				this.setState(3);

				break;
			case 35:
				if (this.frameIndex != 6) {
					this.setFrame(4 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 31:
				if (this.frameIndex != 6) {
					this.setFrame(4 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 41:
			case 40:
			case 33:
				if (this.frameIndex != 6) {
					this.setFrame(4 | this.frameGroup);
				}
				// A defeated unit of these types gets pose 6 instead of the attack state.
				if (this.hp > 0) {
					this.setState(3);
				} else {
					this.setPose(6);
				}
				break;
			case 34:
				if (this.frameIndex != 6) {
					this.setFrame(3 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 32:
				if (this.frameIndex != 6) {
					this.setFrame(3 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 47:
				if (this.frameIndex != 6) {
					this.setFrame(3 | this.frameGroup);
				}
				this.setState(4);

				break;
			case 49:
				if (this.frameIndex != 6) {
					this.setFrame(3 | this.frameGroup);
				}
				this.setState(4);

				break;
			default:

		}

		// Every type past canAct, listed or not, loses vertical speed.
		this.velY = 0;
	}

	/**
	 * Type 26 never starts. With velY 0 the action is queued, velx applies only when standing
	 * still, and a grounded unit other than type 36 jumps at -5120, five pixels per tick upward.
	 */
	protected void startAttack(int velx) {
		if (this.canAct() && type != 26) {

			if (this.velY == 0) {
				this.actionQueued = true;
				if (this.velX == 0) {
					this.velX = velx;
				}
				if (this.onGround) {
					if (this.type != 36) {
						this.velY = -5120;
					}
				}
			} else if (this.velX == 0) {
				this.velX = velx;
				this.actionQueued = true;
			}
		}
	}

	/**
	 * The hp and maxHp parameters shadow the fields. An unhurt target or an empty roll drops
	 * nothing.
	 */
	protected boolean dispatchHit(int index, int hp, int maxHp) {
		if (hp >= maxHp) {
			return false;
		}
		this.dropIds = DropTable.getInstance().rollDrops(this.type, hp, maxHp, index);
		int xs = 0;
		if (this.dropIds.length == 0) {
			return false;
		}
		for (int i = 0; i < this.dropIds.length; ++i) {
			// A single drop gets a random seq from randomBelow(4); several drops get 0, 1, 2,
			// counting only spawned ones.
			if (this.dropIds.length == 1) {
				xs = ResourceReader.randomBelow(4);
			}
			System.out.println(new StringBuffer().append("2次掉落的ID是 ").append(this.dropIds[i]).toString());
			if (this.dropIds[i] != -2) {
				this.dropItem(this.dropIds[i], false, xs, false);
				++xs;
			}
		}
		return true;
	}

	protected void dropItems(int x, int size) {

		this.dropIds = DropTable.getInstance().buildDropList(this.type, size, x);

		int xs = 0;

		// prepareDrops is called for the type before flagged entries are looked up. Example:
		// 0x10005 keeps 5 for findQuestItem; a result of -1 or -2 spawns nothing.
		this.screen.prepareDrops(this.type);
		for (int i = 0; i < this.dropIds.length; ++i) {

			// entries flagged with 0x10000 are resolved to a concrete drop id first
			if ((this.dropIds[i] & 0xF0000) == 65536) {
				this.dropIds[i] &= 0xFFFF;
				int dropId = this.screen.findQuestItem(this.dropIds[i]);
				if (dropId != -1) {
					System.out.println(new StringBuffer().append("掉落的ID是 ").append(dropId).toString());
					if (dropId != -2) {
						this.dropItem(dropId, true, xs, true);
						++xs;
					}
				}
			} else {
				System.out.println(new StringBuffer().append("掉落的ID是 ").append(this.dropIds[i]).toString());
				if (this.dropIds[i] != -2) {
					this.dropItem(this.dropIds[i], false, xs, true);
					++xs;
				}
			}
		}
	}

	/**
	 * Unlisted types may always act; listed ones need cooldown at or below 0 and must not be on
	 * the listed frame or state. Type 76 acts only in state 0.
	 */
	protected boolean canAct() {
		switch (this.type) {
			case 47:
				if (frameIndex != 7 && cooldown <= 0) {
					return true;
				}
				return false;
			case 49:
				if (frameIndex != 7 && cooldown <= 0) {
					return true;
				}
				return false;
			case 32:
				if (frameIndex != 11 && cooldown <= 0) {
					return true;
				}
				return false;
			case 45:
			case 44:
			case 31:
				if (frameIndex != 10 && this.state != 7 && cooldown <= 0) {
					return true;
				}
				return false;
			case 33:
			case 41:
			case 40:
				if (this.state != 7 && this.state != 15
						&& frameIndex != 12 && cooldown <= 0) {
					return true;
				}
				return false;
			case 34:
				if (frameIndex != 10 && cooldown <= 0) {
					return true;
				}
				return false;
			case 37:
				if (frameIndex != 8 && cooldown <= 0) {
					return true;
				}
				return false;
			case 30:
			case 22:
			case 21:
				if (this.state != 7 && this.state != 14 && cooldown <= 0) {
					return true;
				}
				return false;
			case 36:
				if (frameIndex != 11 && cooldown <= 0) {
					return true;
				}

				return false;
			case 35:
				if (frameIndex != 13 && cooldown <= 0) {
					return true;
				}
				return false;
			case 76:
				if (state != 0) {
					return false;
				}
			default:
				return true;

		}
	}

	public void onUpdate() {
	}

	public void onSignal(boolean signal, int param1, int param2) {
	}

	/**
	 * Builds a world pixel box from the sprite cell part and tests it with the player's overlaps;
	 * top comes from frameW and bottom from frameY. Facing left negates the x extents to mirror
	 * the box, and hitExtent trims the edge on the facing side.
	 */
	protected boolean checkHitbox(int targetId, int targetFrame, int hitExtent) {
		short cell = this.sprite.getCellPart(targetId, targetFrame);
		int top = this.sprite.frameW[cell] + (this.posY >> 10);
		int bottom = this.sprite.frameY[cell] + (this.posY >> 10);
		int left = this.facingLeft
				? -sprite.frameH[cell] + (this.posX >> 10) + hitExtent
				: sprite.frameX[cell] + (this.posX >> 10);
		int right = this.facingLeft
				? -sprite.frameX[cell] + (this.posX >> 10)
				: sprite.frameH[cell] + (this.posX >> 10) - hitExtent;
		return scene.getPlayer().overlaps(left, top, right, bottom);
	}

	/**
	 * Example: damage 0x10014 is critical, so 20 becomes 30; with level 2 and a DropTable offset
	 * of 4, applyDefense leaves 14. cdamage is added unreduced.
	 */
	protected void takeDamage(int damage, int cdamage) {
		this.pauseAnim = false;
		int delivered;
		int d = damage;
		this.effectTimer = 0;
		// a set 0x10000 flag marks a critical hit worth 1.5 times the damage
		if ((d & 0xF0000) == 65536) {
			this.critical = true;
			delivered = (d & 65535) * 3 >> 1;
		} else {
			this.critical = false;
			delivered = d & 65535;
		}
		int reduced = this.applyDefense(delivered);
		// Only a unit with hp at or above 0 loses hp and updates the health bar.
		if (this.hp >= 0) {
			this.hp -= reduced + cdamage;
			scene.startBar(this.maxHp, this.hp);
		}
		if (this.hp < 0) {
			this.hp = 0;
		}
		this.totalDamage += reduced + cdamage;
		this.hurt = true;
		// The next paintDamage starts a fresh number even if the last is still rising.
		this.drawStep = 0;
		// Extra damage splits the total into a third and the rest: 45 shows as 15 plus 30.
		// Otherwise the tail is cdamage, so 0 draws no second number.
		if (cdamage > 0) {
			this.damageShown = (reduced + cdamage) / 3;
			this.damageTail = reduced + cdamage - this.damageShown;
		} else {
			this.damageShown = reduced;
			this.damageTail = cdamage;
		}
	}

	/**
	 * boxBottom is in pixels, so it is shifted into fixed point to anchor the number at the box
	 * bottom.
	 */
	protected void paintDamage(Graphics g, int cx, int cy) {
		this.drawHitNumber(g, cx, cy, this.damageShown, this.damageTail, this.posX, this.posY + (this.boxBottom << 10));
	}

	private void drawHitNumber(Graphics g, int cx, int cy, int main, int tail, int x, int y) {
		if (!this.visible) {
			return;
		}
		if (!this.hurt) {
			return;
		}
		switch (this.drawStep) {
			// Step 0 fixes position, size and direction for this number, then falls through to
			// draw on the same frame.
			case 0:
				this.drawFacing = scene.getPlayer().facingLeft;
				if (this.drawFacing) {
					this.drawX = x + this.boxLeft;
				} else {
					this.drawX = x + this.boxRight;
				}
				this.drawY = y + ResourceReader.randomBelow(5);
				this.drawYOffset = 0;
				this.drawXShift = 0;
				// Critical hits use flags 24 and length 5, normal ones 0 and 3.
				if (this.critical) {
					this.drawFlags = 24;
					this.drawMirrored = true;
					this.drawLength = 5;
				} else {
					this.drawFlags = 0;
					this.drawMirrored = false;
					this.drawLength = 3;
				}
				if (this.drawFacing) {
					this.drawX -= 5;
				}
				++this.drawStep;
			case 1:
				int px = 0;
				px = GameScreen.drawScore(g, this.screen.digitSprite, (this.drawX >> 10) - cx, (this.drawY >> 10) - cy - this.drawYOffset, main, this.drawFlags, this.drawFacing, this.drawLength);
				// The tail sits 10 pixels lower, half the main number's returned width plus 5
				// pixels aside, sliding 4 pixels further each state-5 frame.
				if (tail != 0) {
					if (!this.drawFacing) {
						GameScreen.drawScore(g, this.screen.digitSprite, (this.drawX >> 10) - cx + (px >> 1) + 5 + this.drawXShift, (this.drawY >> 10) - cy - this.drawYOffset + 10, tail, 10, this.drawFacing, 0);
						if (this.screen.state == 5) {
							this.drawXShift += 4;
						}
					} else {
						GameScreen.drawScore(g, this.screen.digitSprite, (this.drawX >> 10) - cx - (px >> 1) - 5 + this.drawXShift, (this.drawY >> 10) - cy - this.drawYOffset + 10, tail, 10, this.drawFacing, 0);
						if (this.screen.state == 5) {
							this.drawXShift -= 4;
						}
					}
				}
				// The number rises 4 pixels only on frames where the screen state is 5. After
				// five such frames the offset reaches 20 and the number is hidden.
				if (this.screen.state == 5) {
					this.drawYOffset += 4;
				}
				if (this.screen.state == 5 && this.drawYOffset >= 20) {
					this.hurt = false;
					this.drawStep = 0;
				}
		}
	}

	protected boolean isActive() {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum12()) {
			return false;
		}
		return true;
	}

	protected boolean fireProjectile(int mid, boolean left, int throwVariant) {
		// Without a free sprite of definition 84 nothing is thrown, yet true is returned.
		Monster proj = (Monster) scene.getSpriteByDef(84, -1);
		if (proj != null) {
			proj.spawn(this.posX, this.posY, mid, left, this.posX);
			int gl = 0;
			// Every variant launches at -16384, 16 pixels per tick upward. Direction follows this
			// unit's facing, not left; variant 2 flies backward.
			switch (throwVariant) {
				case 0:
					proj.velY = -16384;
					if (!this.facingLeft) {
						proj.velX = 3200;
					} else {
						proj.velX = -3200;
					}
					break;
				case 1:
					proj.velY = -16384;
					if (!this.facingLeft) {
						proj.velX = 5760;
					} else {
						proj.velX = -5760;
					}
					break;
				case 2:
					proj.velY = -16384;
					if (!this.facingLeft) {
						proj.velX = -3840;
					} else {
						proj.velX = 3840;
					}
					break;
				case 3:
					proj.velY = -16384;
					if (!this.facingLeft) {
						proj.velX = 8320;
					} else {
						proj.velX = -8320;
					}
					break;
				default:
					proj.velY = -16384;
					// Example: gl 40 gives (40 << 10) / 8 = 5120.
					gl = ResourceReader.randomBelow(40) + 20;
					if (!this.facingLeft) {
						proj.velX = (gl << 10) / 8;
					} else {
						proj.velX = -(gl << 10) / 8;
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Type 76 throws each drop with seq as the throw variant and force as its left flag; other
	 * types spawn an item.
	 */
	private boolean dropItem(int dropId, boolean force, int seq, boolean healActive) {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum15()) {
			return false;
		}
		switch (this.type) {
			case 76:
				return this.fireProjectile(dropId, force, seq);
			default:

				return this.spawnDrop(dropId, force, healActive);
		}
	}

	/**
	 * Without a free sprite of definition 84 nothing spawns; true is returned either way.
	 */
	protected boolean spawnDrop(int dropId, boolean force, boolean healActive) {
		if (dropId != -2) {
			Monster item = (Monster) scene.getSpriteByDef(84, -1);
			if (item != null) {
				if (this.facingLeft) {
					// Facing left, the item is offset right by randomBelow(boxLeft - 8); otherwise
					// left by randomBelow(-boxRight - 8).
					int xf = ResourceReader.randomBelow(this.boxLeft - 8);
					item.spawn(this.posX + (xf << 10), this.posY, dropId, force, this.posX);
					// healActive tosses the item 2 pixels per tick sideways and 16 upward.
					if (healActive) {
						item.velX = 2048;
						item.velY = -16384;
					}
				} else {
					int xf = ResourceReader.randomBelow(-this.boxRight - 8);
					item.spawn(this.posX - (xf << 10), this.posY, dropId, force, this.posX);
					if (healActive) {
						item.velX = -2048;
						item.velY = -16384;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Unlisted types attack in state 3.
	 */
	public boolean isInAttackState() {
		switch (this.type) {
			case 41:
			case 40:
			case 33:
				if (this.state == 3 || this.state == 13) {
					return true;
				}
				return false;
			case 36:
				if (this.state == 9) {
					return true;
				}
				return false;
			case 49:
				if (this.state == 4) {
					return true;
				}

				return false;
			case 47:
				if (this.state == 4) {
					return true;
				}

				return false;
			case 45:
			case 44:
			case 35:
			case 34:
			case 32:
			case 31:
				if (this.state == 4) {
					return true;
				}
				return false;
			case 37:
				if (this.state == 4) {
					return true;
				}
				return false;

			default:
				if (this.state == 3) {
					return true;
				}
				return false;
		}

	}

	protected boolean isBlocking() {
		return false;
	}

	protected boolean usesSpecial() {
		switch (this.type) {
			default:
				break;
		}
		return false;
	}

	protected boolean canMove() {
		switch (this.type) {
			default:
				return true;
		}

	}

	protected boolean canTurn() {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum15()) {
			return false;
		}
		switch (this.type) {
			default:

				break;
		}
		return true;
	}

	protected void onDeath() {
	}

	protected void onTick(int param1) {
	}

	/**
	 * Runs once: grants experience equal to getMaxHp, rolls the first drops from spawnId and the
	 * countdown, and seeds the counters. Nothing in this class clears initialized.
	 */
	protected void initOnce() {
		if (!this.initialized) {
			scene.addExperience(this.getMaxHp());
			this.startCount = scene.getCountdown();
			this.dropItems(this.spawnId, this.startCount);
			this.lastCount = this.startCount;
			this.nextCount = (this.startCount + 1);
			this.initialized = true;
		}
	}

	/**
	 * Acts only when the countdown has risen; comboRaised follows DropTable's range check, and
	 * nextCount advances on success. lastCount always catches up, so each rise is handled once.
	 */
	protected void checkDrops() {
		if (this.lastCount != scene.getCountdown() && scene.getCountdown() > this.lastCount) {
			if (DropTable.getInstance().hasDropInRange(this.type, this.nextCount, this.lastCount, -1)) {
				scene.comboRaised = true;
				this.nextCount = (this.lastCount + 1);
			} else {
				scene.comboRaised = false;
			}
		}
		this.lastCount = scene.getCountdown();
	}

	/**
	 * Phases 3 and 4 pause the animation; phases 1, 2, 3 and 5 take velocity from jumpTable,
	 * positive x when facing left. Example: phase 1 facing left gives velX 13312, velY -12288;
	 * facing right, velX -13312. Phases above 5 only set the animation.
	 */
	protected void setMove(int phase, int animId) {
		if (phase == 0) {
			return;
		}

		if (phase != 3 && phase != 4) {
			this.setAnimationFacing(animId, false);
		} else {
			this.pauseAnim = true;
		}

		if (phase <= 3 || phase == 5) {
			if (this.facingLeft) {
				this.velX = jumpTable[phase][0] << 10;
			} else {
				this.velX = -jumpTable[phase][0] << 10;
			}
			this.velY = jumpTable[phase][1] << 10;
		}
	}

	/**
	 * Alternates flinches: anim1 unless frameIndex already equals it, then anim2, both facing the
	 * player.
	 */
	protected void switchStateIfBlocked(int anim1, int anim2) {
		if (this.frameIndex != anim1) {
			this.setAnimationFacing(anim1, true);
		} else if (this.frameIndex != anim2) {
			this.setAnimationFacing(anim2, true);
		}
	}

	/**
	 * -1 for either index yields 0; other values must lie within actionTable. Column 0 is the
	 * pose.
	 */
	protected static final int getOffsetX(int type, int pos) {
		if (type == -1) {
			return 0;
		}
		if (pos == -1) {
			return 0;
		}
		return actionTable[type][pos][0];
	}

	/**
	 * Column 1, the hurt type choosing the flinch animation.
	 */
	protected static final int getOffsetY(int type, int pos) {
		if (type == -1) {
			return 0;
		}
		if (pos == -1) {
			return 0;
		}
		return actionTable[type][pos][1];
	}

	/**
	 * Column 3 in fixed point, the horizontal speed; 5 gives 5120.
	 */
	protected static final int getStartDelay(int type, int pos) {
		if (type == -1) {
			return 0;
		}
		if (pos == -1) {
			return 0;
		}
		return actionTable[type][pos][3] << 10;
	}

	/**
	 * Column 4 in fixed point, the vertical speed; -8 gives -8192.
	 */
	protected static final int getHeight(int type, int pos) {
		if (type == -1) {
			return 0;
		}
		if (pos == -1) {
			return 0;
		}
		return actionTable[type][pos][4] << 10;
	}

	/**
	 * Column 5, the setMove phase.
	 */
	protected static final int getFlag(int type, int pos) {
		if (type == -1) {
			return 0;
		}
		if (pos == -1) {
			return 0;
		}
		return actionTable[type][pos][5];
	}

	/**
	 * With a skill active (gameMode not 1, activeSkillId() at least 0) the reaction comes from
	 * actionTable, and violentLevel 6 forces row 4, position 0. Otherwise the unit flinches and
	 * ends in pose 6.
	 */
	public void chooseAction(int violentLevel) {
		this.pauseAnim = false;
		if (this.screen.gameLogic.gameMode != 1 && this.screen.gameLogic.activeSkillId() >= 0) {
			if (violentLevel != 6) {

				this.chosenType = this.screen.gameLogic.activeSkillId();
				this.chosenPos = scene.getPlayer().getSequenceIndex();
			} else {
				this.chosenType = 4;
				this.chosenPos = 0;
			}
			// The table pose applies only while the player gives input; otherwise pose 3.
			if ((scene.getPlayer()).currentInput() != -1) {
				this.setPose(getOffsetX(this.chosenType, this.chosenPos));
			} else {
				this.setPose(3);
			}

			this.hurtType = getOffsetY(this.chosenType, this.chosenPos);
			System.out.println(new StringBuffer().append("NO_taozhao").
					append(this.chosenType).
					append(" NO_POS ").
					append(this.chosenPos).
					append(" taozhao stay ").
					append(getOffsetX(this.chosenType, this.chosenPos)).
					append("  enemyHurt type ").
					append(this.hurtType).toString());

			// -1, 0, 1 and 2 pick animations 4, 0, 5 and 6; -3 and 3 alternate in opposite orders;
			// other values keep the animation.
			switch (this.hurtType) {
				case -3:
					this.switchStateIfBlocked(4, 5);
					break;
				case -1:
					this.setAnimationFacing(4, true);
					break;
				case 0:
					this.setAnimationFacing(0, true);
					break;
				case 1:
					this.setAnimationFacing(5, true);
					break;
				case 2:
					this.setAnimationFacing(6, true);
					break;
				case 3:
					this.switchStateIfBlocked(5, 4);
					break;
			}
			// Example: [6][1] gives pose 3, animation 4, velY -8192, no horizontal speed, no
			// setMove effect.
			this.velY = getHeight(this.chosenType, this.chosenPos);
			if (this.facingLeft) {
				this.velX = getStartDelay(this.chosenType, this.chosenPos);
			} else {
				this.velX = -getStartDelay(this.chosenType, this.chosenPos);
			}
			// Runs last, so phases 1, 2, 3 and 5 override the table velocity.
			this.setMove(getFlag(this.chosenType, this.chosenPos), 0x8);
		} else {

			// An airborne unit is relaunched at 8 pixels per tick upward.
			if (this.velY != 0) {
				this.velY = -8192;
			}
			switch (violentLevel) {
				case 4:
				case 13:
				case 1:
					// hitCounter 6 marks the hit that began a busy run and is cleared so counting
					// restarts; otherwise the order follows hitStreak 0, 1 and 2.
					if (hitCounter == 6 && hitStreak == 0) {
						switchStateIfBlocked(4, 5);
						hitCounter = 0;
					} else if (hitStreak == 0 && hitCounter == 0) {
						switchStateIfBlocked(5, 4);

					} else if (hitStreak == 1 && hitCounter == 0) {
						switchStateIfBlocked(4, 5);
					} else if (hitStreak == 2 && hitCounter == 0) {
						switchStateIfBlocked(5, 4);
					}
					if (hp <= 0) {
						this.setMove(1, 0x5);
					}
					break;
				case 6:
					// Level 6 relaunches at only 4 pixels per tick.
					if (this.velY != 0) {
						this.velY = -4096;
					}
					switchStateIfBlocked(4, 5);
					break;
				default:
					switchStateIfBlocked(4, 5);
					break;
			}
			this.setPose(6);
		}

	}

	/**
	 * Mode 1 reacts unconditionally. Otherwise setWait(20) runs, and the unit reacts only when
	 * tryAttack starts a busy run, else walks at speed toward the player in pose 3. A successful
	 * tryAttack leaves busy at 1, so chooseAction runs again below.
	 */
	protected void performAction(int mode, int speed, int switchOrigin, int animState) {
		switch (mode) {
			case 1:
				this.tryAttack(switchOrigin);
				this.chooseAction(switchOrigin);
				break;
			default:
				this.setWait(20);
				if (this.tryAttack(switchOrigin)) {
					this.chooseAction(switchOrigin);
				} else {
					this.velX = speed;
					this.setAnimationFacing(animState, true);
					this.setPose(3);
				}
				if (this.busy == 1) {
					this.chooseAction(switchOrigin);
					if (this.endAttack(switchOrigin)) {
						// Written directly, so subStep is kept; phase 5 sets animation 8 and
						// pushes 8 pixels per tick sideways and 10 upward.
						this.state = 11;
						this.setMove(5, 8);
					}
				}

		}
	}

	protected void beginSkill() {
		this.skillFrame = 0;
		this.showEffect = true;
	}

	protected void endSkill() {
		this.showEffect = false;
		this.skillFrame = 0;
	}

	/**
	 * True before the second effect frame or once the effect ended.
	 */
	protected boolean isSkillOver() {
		return this.skillFrame <= 1 || this.showEffect == false;
	}

	/**
	 * Draws part skillFrame of cell 28 of sprite 80, advancing it; after the last part the effect
	 * ends.
	 */
	protected boolean drawSkill(Graphics g, int cx, int cy) {
		if (!this.showEffect) {
			return false;
		}
		int px = (this.posX >> 10) - cx;
		int py = (this.posY >> 10) - cy;
		SpriteData.getSprite(80).drawCell(g, px, py, 28, this.skillFrame, 0);
		++this.skillFrame;
		if (this.skillFrame >= SpriteData.getSprite(80).getCellPartCount(28)) {
			this.showEffect = false;
		}
		return true;
	}

	protected void onHurt(boolean attacked) {
	}

	/**
	 * Outside gameMode 2 and while alive, a randomBelow(100) roll below the type's bonus minus
	 * (player level + 1) / 10 calls onHurt(true). Example: bonus 30, level 19 give threshold 28.
	 */
	protected boolean tryRetreat() {
		if (this.screen.gameLogic.gameMode != 0x2 && this.hp > 0) {
			int uc = ResourceReader.randomBelow(100);
			int hitScore = DropTable.getInstance().getDropBonus(this.type);
			int me = scene.getPlayer().getLevel();
			if (uc < hitScore - ((me + 1) / 10)) {
				this.onHurt(true);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Example: level 3 adds 63.
	 */
	protected int addLevelBonus(int bonus) {
		return bonus + 7 * this.level * this.level;
	}

	protected int applyDefense(int raw) {
		// special modes use the stats of actions 38 and 39 for the defense lookup
		if (this.specialMode == 1) {
			this.savedType = this.type;
			this.type = 38;
		} else if (this.specialMode == 2) {
			this.savedType = this.type;
			this.type = 39;
		} else {
			this.savedType = this.type;
		}

		// Example: raw 10, level 2, offset 4 give -6, returned as 1; every hit does at least 1.
		raw -= 6 * this.level + DropTable.getInstance().getDropOffset(this.type);

		// The swapped type must be restored before returning, because every switch in this
		// class keys on it.
		this.type = this.savedType;
		return raw <= 0 ? 1 : raw;
	}

	/**
	 * Example: level 2 needs 48 plus base.
	 */
	protected int getExpNeed(int base) {
		return this.level * this.level / 2 + 8 * this.level + 30 + base;
	}

	/**
	 * Integer division: level 1 gives 643 / 510 = 1, so 21 plus the type value; level 10 gives
	 * 9400 / 600 = 15, so 35.
	 */
	protected int getMaxHp() {
		return (3 * this.level * this.level * this.level + 640 * this.level) / (500 + 10 * this.level) + 20 + DropTable.getInstance().getDropValue(this.type);
	}

	public boolean load(byte[] data) {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum12()) {
			return false;
		}
		// super.load runs first, then these defaults are set.
		super.load(data);
		this.specialMode = 0;
		this.level = 1;
		this.spawnId = -1;
		this.mode = 0;
		this.phase = 2;
		this.started = false;
		// Only these types read data[10]; others keep their earlier variant. Variant 1 gets the
		// values start sets.
		if (isVariant(this)) {
			this.variant = data[10];
		}
		if (this.variant == 1) {
			this.mode = 1;
			this.phase = 3;
		}

		return true;
	}

	/**
	 * Types 33, 40 and 41 carry the variant byte after their level bytes.
	 */
	protected boolean isVariant(BattleUnit unit) {
		return unit.type == 33 || unit.type == 40 || unit.type == 41;
	}

	/**
	 * Leaves variant and initialized unchanged.
	 */
	public void reset() {
		super.reset();
		this.spawnFacing = 0;
		this.specialMode = 0;
		this.started = false;
		this.level = 1;
		this.phase = 2;
		this.mode = 0;
		this.spawnId = -1;
	}

	/**
	 * Mode 1 is set before onStart, so consumeStart reports true once afterwards.
	 */
	public void start() {
		Object nul1 = null;
		if (GameCanvas.verifyChecksum12()) {
			return;
		}
		this.phase = 3;
		this.mode = 1;
		this.onStart();
	}

	public void onStart() {
	}

	/**
	 * True at most once per load or reset, and only in mode 1.
	 */
	protected boolean consumeStart() {
		if (!this.started && this.mode == 1) {
			this.started = true;
			return true;
		}
		return false;
	}

	/**
	 * Only startFrame and the facing change.
	 */
	protected void setSpawn(int x, int y, int facing) {
		this.startFrame = this.startFrameBase;
		this.spawnFacing = facing;
	}

	/**
	 * Set once the unit has noticed the player; a unit that is not awake waits for the player to
	 * come into range.
	 */
	protected boolean awake;

	/**
	 * Turns gravity back on: the downward acceleration becomes jumpSpeed again.
	 */
	protected void applyGravity() {
		this.gravity = this.jumpSpeed;
	}
}

/*
 * Drives an enemy of type 16 that stands in one of three stacked lanes, throws up to three
 * projectiles per round at the player and can be damaged by the player. It starts in a first mode
 * where a single projectile is thrown whenever the animation reaches frame 1. setHitPoints
 * switches it to the main fight, where updateAI runs a state machine kept in lastTile, with
 * subState as the step inside each state. Positions are fixed point with 10 fractional bits, so
 * ">> 10" gives pixels. When the health in extra is used up, the enemy spawns a Platform actor,
 * sets GameWorld.levelId and dies.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.ActorAnimation;
import com.obvilio.util.MathUtil;

public final class Ambusher extends Sprite implements Hostile {
	/**
	 * Holds the spawn posY (set in loadFromBytes). Lane rows are measured from it.
	 */
	private int startX;
	/**
	 * Holds the spawn posX, the right-hand spot used by moveToLane.
	 */
	private int startY;
	/**
	 * areaX through areaHeight come from the level bytes and are handed to the Platform spawned on
	 * death.
	 */
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	private int levelId;
	private boolean collidable;
	/**
	 * Three projectiles. A nonzero pendingVelX marks an item as in flight, and hitTest, render and
	 * the collision loop only act on those items.
	 */
	private SpawnItem[] spriteItems;
	private boolean facingLeft;
	private int hitFrames;
	private boolean hitting;
	/**
	 * One-based number of the next item to throw. A value above spriteItems.length ends the round.
	 */
	private int spawnIndex;
	/**
	 * -1 means no lane is recorded. Otherwise it holds the lane the player was in when the recoil
	 * in state 3 ended.
	 */
	private int lane;
	private boolean usingHitSprite;
	private SpawnItem hitSprite;
	/**
	 * Phases of the first mode: 1 places the projectile, 2 waits, 3 lets it fly.
	 */
	private int hitSpritePhase;
	private int phaseTimer;
	/**
	 * Step inside the current lastTile state. setState resets it to 0.
	 */
	private int subState;
	
	public Ambusher(final int type, final ActorAnimation sprite) {
		super(type, sprite);
		final int[] table = { 128, 224, 304 };
		this.phaseTimer = 0;
		this.lane = -1;
	}
	
	// Creates the thrown items if needed and lines them up in front of the sprite, still at rest.
	private void placeItems(final int x, final int y) {
		// Captures the facing now, so items launched later fly the way they were placed even if
		// mirrored changes.
		this.facingLeft = this.mirrored;
		for (int i = 0; i < this.spriteItems.length; ++i) {
			if (this.spriteItems[i] == null) {
				this.spriteItems[i] = new SpawnItem(41, ActorAnimation.load(41, 0));
				this.spriteItems[i].attachTo(this.stage, -i);
			}
			this.spriteItems[i].pendingVelX = 0;
			if (this.facingLeft) {
				// Puts the item 34 px in front of the sprite, mirrored when facing left. For
				// example, posX 102400 is 100 px, so the item lands at 66 px, or at 134 px when
				// facing right.
				this.spriteItems[i].init(Integer.MIN_VALUE, (x >> 10) - 24 - 10, y >> 10);
			}
			else {
				this.spriteItems[i].init(0, (x >> 10) + 24 - -10, y >> 10);
			}
		}
	}
	
	/**
	 * Needs spriteItems to be allocated. Only in-flight items can report an overlap.
	 */
	public final boolean hitTest(final int x, final int y, final int width, final int height) {
		for (int i = 0; i < this.spriteItems.length; ++i) {
			if (this.spriteItems[i].pendingVelX != 0) {
				if (this.spriteItems[i].overlapsRect(x, y, width, height)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void finishAttack() {
		this.setState(3);
		this.looping = true;
	}
	
	protected final boolean isNearHero() {
		// 49152 and 32768 are 48 px and 32 px, so the window runs from 48 px above the sprite to
		// just under 32 px below it.
		return this.stage.getPlayer().posY > this.posY - 49152 && this.stage.getPlayer().posY < this.posY + 32768;
	}
	
	private int getLane() {
		// Lane windows are 96 px (98304) apart, going upward from startX. For example, with startX
		// at 200 px, lane 1 covers 56 px up to just under 136 px.
		if (this.stage.getPlayer().posY >= this.startX - 49152 && this.stage.getPlayer().posY < this.startX + 32768) {
			return 0;
		}
		if (this.stage.getPlayer().posY >= this.startX - 98304 - 49152 && this.stage.getPlayer().posY < this.startX - 98304 + 32768) {
			return 1;
		}
		if (this.stage.getPlayer().posY >= this.startX - 196608 - 49152 && this.stage.getPlayer().posY < this.startX - 196608 + 32768) {
			return 2;
		}
		// A player outside every window counts as lane 0.
		return 0;
	}
	
	private void moveToLane(final int laneIndex) {
		final int side = MathUtil.random(2);
		// laneIndex * 6 << 14 equals laneIndex * 98304, the same 96 px spacing that getLane uses.
		this.posY = this.startX - (laneIndex * 6 << 14);
		// Lane 0 always puts the sprite at its spawn X facing left. Other lanes pick randomly
		// between that spot and one 176 px (180224) to the left, facing right.
		if (side == 0 && laneIndex != 0) {
			this.posX = this.startY - 180224;
			this.mirrored = false;
		}
		else {
			this.posX = this.startY;
			this.mirrored = true;
		}
		this.setState(0);
		this.setFacing(0);
	}
	
	public final void updateAI() {
		switch (this.type) {
			case 16: {
				if (!this.usingHitSprite) {
					if (this.spriteItems != null) {
						for (int i = 0; i < this.spriteItems.length; ++i) {
							final int screenX = (this.spriteItems[i].posX >> 10) - (this.stage.getInput().cameraX >> 10);
							// Items whose pixel X lies outside the 0 to 176 px band relative to
							// the camera are stopped and stop counting.
							if (screenX < 0 || screenX > 176) {
								this.spriteItems[i].pendingVelX = 0;
							}
							else if (this.spriteItems[i].pendingVelX != 0) {
								final int index = i;
								int handled = 0;
								final Player2 player = this.stage.getPlayer();
								// The player knocks an item away only during actions 3 or 8, while
								// touching it, on frame tick 1 or 3.
								if ((Player2.getAction() == 3 || Player2.getAction() == 8) && player.collidesWith(this.spriteItems[index], 1) && this.spriteItems[index].pendingVelX != 0 && (player.frameTick == 1 || player.frameTick == 3)) {
									this.spriteItems[index].pendingVelX = 0;
									this.hitting = true;
									this.hitFrames = 0;
									switch (player.frameIndex) {
										case 5: {
											// The effect's direction depends on which side of the
											// focus actor the item is on. The sign bit mirrors the
											// effect, as in setFacing.
											if (this.spriteItems[index].posX > this.stage.getFocus().posX) {
												this.spriteItems[index].spawnPair(9);
											}
											else {
												this.spriteItems[index].spawnPair(-2147483639);
											}
											break;
										}
										case 6: {
											if (this.spriteItems[index].posX > this.stage.getFocus().posX) {
												this.spriteItems[index].spawnEffectAbove(2);
											}
											else {
												this.spriteItems[index].spawnEffectAbove(-2147483646);
											}
											break;
										}
									}
									this.collidable = false;
									handled = 1;
								}
								else if (this.spriteItems[index].collidesWith(player, 0)) {
									player.onCollide(this.spriteItems[index]);
									this.spriteItems[index].spawnEffectHere(0);
									this.spriteItems[index].pendingVelX = 0;
								}
								// After one deflection the loop ends, so the remaining items are
								// not checked until the next tick.
								if (handled != 0) {
									break;
								}
								continue;
							}
						}
					}
					// Deflection status lasts 3 ticks.
					if (this.hitting) {
						++this.hitFrames;
						this.collidable = false;
						if (this.hitFrames >= 3) {
							this.hitting = false;
							this.hitFrames = 0;
						}
					}
					switch (this.lastTile) {
						case 0: {
							// State 0 waits 3 countdown ticks, then shows the throw pose and
							// resets all items at the sprite before state 1 begins.
							switch (this.subState) {
								case 0: {
									this.startCountdown(3);
									++this.subState;
									break;
								}
								case 1: {
									if (this.tickCountdown()) {
										this.setFacing(1);
										this.setState(1);
										this.spawnIndex = 1;
										this.looping = false;
										this.placeItems(this.posX, this.posY);
										this.startCountdown(2);
										break;
									}
									break;
								}
							}
							break;
						}
						case 1: {
							switch (this.subState) {
								case 0: {
									if (this.tickCountdown()) {
										// The countdown launches item spawnIndex - 1 at 10 px per
										// tick (10240). Trace: spawnIndex 1 throws item 0. Once
										// the animation ends it becomes 2, and so on. After the
										// third throw it becomes 4, which is above 3, so the state
										// goes to 6.
										final int itemIndex = this.spawnIndex - 1;
										if (itemIndex >= 0 && itemIndex < this.spriteItems.length) {
											if (this.facingLeft) {
												this.spriteItems[itemIndex].pendingVelX = -10240;
											}
											else {
												this.spriteItems[itemIndex].pendingVelX = 10240;
											}
										}
										++this.subState;
										break;
									}
									break;
								}
								case 1: {
									if (this.frameEnded) {
										++this.spawnIndex;
										this.setFacing(0);
										this.looping = true;
										if (this.spawnIndex > this.spriteItems.length) {
											this.setState(6);
											break;
										}
										this.startCountdown(2);
										++this.subState;
										break;
									}
									break;
								}
								case 2: {
									if (this.tickCountdown()) {
										this.setFacing(1);
										this.looping = false;
										this.subState = 0;
										this.startCountdown(2);
										break;
									}
									break;
								}
							}
							break;
						}
						case 2: {
							// State 2 starts a new round if the player is still level with the
							// sprite. Otherwise it moves lanes through state 4.
							if (this.isNearHero()) {
								this.setState(0);
								this.setFacing(0);
								break;
							}
							this.setState(4);
							break;
						}
						case 3: {
							// State 3 is the recoil after a hit. A negative extra kills the enemy;
							// otherwise it waits 10 ticks and records the player's lane.
							if (this.extra < 0) {
								this.setState(5);
								this.spawnEffectHere(3);
							}
							else {
								switch (this.subState) {
									case 0: {
										this.setFacing(2);
										this.startCountdown(10);
										++this.subState;
										break;
									}
									case 1: {
										if (this.tickCountdown()) {
											this.lane = this.getLane();
											this.setState(4);
											break;
										}
										break;
									}
								}
								break;
							}
							break;
						}
						case 4: {
							// State 4 plays frame 3 once, then moves. With no recorded lane it
							// follows the player's lane; after a recoil it picks a different lane.
							switch (this.subState) {
								case 0: {
									this.setFacing(3);
									this.looping = false;
									++this.subState;
									break;
								}
								case 1: {
									if (this.frameEnded) {
										if (this.lane == -1) {
											++this.subState;
										}
										else {
											this.subState = 3;
										}
										this.looping = true;
										break;
									}
									break;
								}
								case 2: {
									this.moveToLane(this.getLane());
									break;
								}
								case 3: {
									int newLane;
									// Draws until the result differs from the recorded lane, so a
									// hit enemy never reappears in that lane.
									do {
										newLane = MathUtil.random(3);
									} while (newLane == this.lane);
									this.moveToLane(newLane);
									this.lane = -1;
									break;
								}
							}
							break;
						}
						case 5: {
							// State 5 drops the items, spawns actor 22 16 px in front of the
							// sprite, gives it the stored area, records levelId and dies. After
							// this, spriteItems is null.
							for (int j = 0; j < this.spriteItems.length; ++j) {
								this.spriteItems[j] = null;
							}
							this.spriteItems = null;
							final Sprite drop = this.stage.spawnActor(22, -1);
							if (this.mirrored) {
								drop.init(this.areaY, (this.posX >> 10) - 16, this.posY >> 10);
							}
							else {
								drop.init(this.areaY, (this.posX >> 10) + 16, this.posY >> 10);
							}
							((Platform)drop).setArea(this.areaX, this.areaY, this.areaWidth, this.areaHeight, true);
							GameWorld.levelId = this.levelId;
							this.die();
							break;
						}
						// State 6 pauses 25 ticks after the third throw, then goes to state 2.
						case 6: {
							switch (this.subState) {
								case 0: {
									this.startCountdown(25);
									++this.subState;
									break;
								}
								case 1: {
									if (this.tickCountdown()) {
										this.setState(2);
										break;
									}
									break;
								}
							}
							break;
						}
						// State 7, set on load, does nothing until setHitPoints picks a new state.
						default: {
							break;
						}
					}
					this.flushPending();
					// Also catches extra reaching exactly 0, which the extra < 0 check in state 3
					// misses.
					if (this.extra <= 0) {
						switch (this.type) {
							default: {
								return;
							}
							case 16: {
								this.setState(5);
								this.spawnEffectHere(3);
								return;
							}
						}
					}
				}
				else {
					// First mode: phase 1 is started by applyFrameCode on frame 1.
					switch (this.hitSpritePhase) {
						case 1: {
							this.facingLeft = this.mirrored;
							if (this.hitSprite == null) {
								this.hitSprite = new SpawnItem(41, ActorAnimation.load(41, 0));
								// Layer -3 follows the -0 to -2 layers that placeItems uses for
								// the three items.
								this.hitSprite.attachTo(this.stage, -3);
							}
							this.hitSprite.pendingVelX = 0;
							if (this.facingLeft) {
								this.hitSprite.init(Integer.MIN_VALUE, (this.posX >> 10) - 24 - 10, this.posY >> 10);
							}
							else {
								this.hitSprite.init(0, (this.posX >> 10) + 24 - -10, this.posY >> 10);
							}
							this.phaseTimer = 1;
							++this.hitSpritePhase;
							break;
						}
						case 2: {
							// With phaseTimer 1, the first tick takes it to 0 and waits. The next
							// tick takes it to -1 and launches.
							if (--this.phaseTimer >= 0) {
								break;
							}
							if (this.hitSprite != null) {
								if (this.facingLeft) {
									this.hitSprite.pendingVelX = -10240;
								}
								else {
									this.hitSprite.pendingVelX = 10240;
								}
							}
							++this.hitSpritePhase;
							break;
						}
						case 3: {
							if (this.hitSprite != null) {
								final Player2 player = this.stage.getPlayer();
								// In this mode a touching attack only knocks the projectile away
								// on frame tick 3 or 4. Nothing here damages the player.
								if (Player2.getAction() == 3 || Player2.getAction() == 8) {
									if (player.collidesWith(this.hitSprite, 1)) {
										this.hitting = true;
										if (player.frameTick == 3 || player.frameTick == 4) {
											this.hitSprite.pendingVelX = 0;
											switch (player.frameIndex) {
												case 5: {
													this.hitSprite.spawnPair(9);
													break;
												}
												case 6: {
													this.hitSprite.spawnEffectAbove(2);
													break;
												}
											}
										}
									}
									break;
								}
								break;
							}
							break;
						}
					}
				}
				break;
			}
		}
	}
	
	protected final void onMove() {
	}

	/**
	 * Bytes 7 to 11 give the death platform's area and the level id, read as signed bytes.
	 */
	public final boolean loadFromBytes(final byte[] data) {
		super.loadFromBytes(data);
		switch (this.type) {
			case 16: {
				this.areaX = data[7];
				this.areaY = data[8];
				this.areaWidth = data[9];
				this.areaHeight = data[10];
				this.levelId = data[11];
				// 15 health, the same maximum the health bar uses.
				this.extra = 15;
				this.startX = this.posY;
				this.startY = this.posX;
				this.lastTile = 7;
				this.usingHitSprite = true;
				if (this.spriteItems == null) {
					this.spriteItems = new SpawnItem[3];
				}
				this.placeItems(this.posX, this.posY);
				break;
			}
		}
		return true;
	}
	
	public final void render(final Graphics graphics, final int offsetX, final int offsetY) {
		super.render(graphics, offsetX, offsetY);
		switch (this.type) {
			case 16: {
				if (!this.usingHitSprite) {
					if (this.spriteItems != null) {
						for (int i = 0; i < this.spriteItems.length; ++i) {
							if (this.spriteItems[i].pendingVelX != 0) {
								this.spriteItems[i].render(graphics, offsetX, offsetY);
							}
						}
					}
					// The 88 px bar at x 44 is centered in the 176 px view.
					this.drawProgressBar(graphics, 44, 169, 88, 6, this.extra, 15, 16711680);
					break;
				}
				if (this.hitSprite != null && this.hitSprite.pendingVelX != 0) {
					this.hitSprite.render(graphics, offsetX, offsetY);
					break;
				}
				break;
			}
		}
	}
	
	public final void update() {
		switch (this.type) {
			case 16: {
				super.update();
				if (!this.usingHitSprite) {
					if (this.spriteItems != null) {
						for (int i = 0; i < this.spriteItems.length; ++i) {
							// Updates every item, including items at rest.
							this.spriteItems[i].update();
						}
						break;
					}
					break;
				}
				else {
					if (this.hitSprite != null && this.hitSprite.pendingVelX != 0) {
						this.hitSprite.update();
						break;
					}
					break;
				}
			}
		}
	}
	
	public final boolean isVulnerable() {
		switch (this.type) {
			case 16: {
				// The enemy can't be hurt while recoiling (3) or moving lanes (4).
				return this.lastTile != 3 && this.lastTile != 4;
			}
			default: {
				return false;
			}
		}
	}
	
	// The low 12 bits select the frame, bit 15 mirrors it.
	protected final void applyFrameCode(final int code) {
		final int frame = code & 0xFFF;
		this.setFrame(frame | (((code & 0x8000) == 0x0) ? 0 : Integer.MIN_VALUE));
		// Reaching frame 1 plays it once and starts the first-mode throw.
		if (frame == 1) {
			this.looping = false;
			this.hitSpritePhase = 1;
		}
		else {
			this.looping = true;
		}
	}
	
	/**
	 * x and y are not used. Switches to the main fight and drops the first-mode projectile.
	 */
	public final void setHitPoints(final int state, final int x, final int y) {
		this.setState(state);
		this.looping = true;
		this.hitSprite = null;
		this.usingHitSprite = false;
	}
	
	public final void setActive(final boolean active) {
	}
	
	/**
	 * Every state change restarts at step 0, so each state runs its setup step first.
	 */
	private void setState(final int subState) {
		this.subState = 0;
		if (this.lastTile != subState) {
			this.lastTile = subState;
		}
	}
	
	/**
	 * Adds the mirror bit when mirrored, and skips setFrame when that frame is already shown.
	 */
	private void setFacing(final int frame) {
		if (!this.mirrored) {
			if (this.frameFlags != frame) {
				this.setFrame(frame);
			}
		}
		else if (this.frameFlags != (frame | Integer.MIN_VALUE)) {
			this.setFrame(frame | Integer.MIN_VALUE);
		}
	}
	
	/**
	 * Costs 2 health and enters recoil. The effect is mirrored when the sprite is left of the
	 * focus actor.
	 */
	protected final void onUpdateRequested() {
		if (this.posX > this.stage.getFocus().posX) {
			this.spawnPair(9);
		}
		else {
			this.spawnPair(-2147483639);
		}
		switch (this.type) {
			case 16: {
				this.extra -= 2;
				this.finishAttack();
				break;
			}
		}
	}
	
	/**
	 * Costs 4 health. Trace from 15: 11, 7, 3, then -1, at which point state 3 kills the enemy.
	 */
	protected final void onRenderRequested() {
		if (this.posX > this.stage.getFocus().posX) {
			this.spawnEffectAbove(1);
		}
		else {
			this.spawnEffectAbove(-2147483647);
		}
		switch (this.type) {
			case 16: {
				this.extra -= 4;
				this.finishAttack();
				break;
			}
		}
	}
	
	/**
	 * Returns false once health is gone, and in states 2, 3, 4, 5 and 7. Otherwise it returns
	 * true.
	 */
	protected final boolean hasPendingWork() {
		if (this.extra <= 0) {
			return false;
		}
		switch (this.type) {
			case 16: {
				switch (this.lastTile) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 7: {
						return false;
					}
					default: {
						return true;
					}
				}
			}
			default: {
				return true;
			}
		}
	}
}

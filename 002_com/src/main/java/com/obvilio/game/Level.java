/*
 * Runs one game level on a 176x208 pixel view. loadStep builds the one shared instance from an
 * entry of /res/s.bin over successive calls. loadLevel then places the initial, saved and
 * current-cell actors, and after that update and render run once per frame. The map is split into
 * cells. Each cell lists trigger records and spawn slots, and when the view crosses into another
 * cell, actors are taken from pooled templates or removed. Positions use 10 fractional bits, so
 * pixel = value >> 10, and one 16-pixel tile equals 1 << 14.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.GraphicsUtil;

// Holds the running level: actors, trigger cells, transitions and on-screen messages.
public final class Level {
	/**
	 * One flag per spawn record. A true flag makes spawnActor skip that slot. loadLevel rebuilds
	 * the flags from save data, and retireActor sets them.
	 */
	protected boolean[] blockedSlots;
	/**
	 * One flag per entity record. A true flag means the trigger has fired and processCellEntities
	 * ignores it until something clears the flag again.
	 */
	protected boolean[] processedSlots;
	private boolean[] updatedSlots;
	/**
	 * Live actors indexed by slot. The first spawnCount entries match spawn records, and the 20
	 * extra entries take actors spawned with a negative slot.
	 */
	private Sprite[] actors;
	/**
	 * Rebuilt every frame as a compact copy of the non-null actors. drawActors re-sorts it in
	 * place for drawing.
	 */
	private Sprite[] activeActors;
	/**
	 * Indices of the actors that reported isOnScreen during the last rebuild. Unused entries are
	 * -1.
	 */
	private int[] activeIds;
	private InputStream levelStream = null;
	private int cellWidth;
	private int cellHeight;
	private int viewMode;
	private int viewParam;
	private int viewFormat;
	/**
	 * Used by chapter 17 camera-lock triggers as a multiplier. The lock holds only while energy
	 * stays positive.
	 */
	private int energy = 50;
	public static int defaultEnergy = 50;

	/**
	 * Trigger records: 22 fixed bytes plus a per-record tail. Byte 0 is the tag, bytes 14..21 hold
	 * the rectangle, and parameters start at byte 22.
	 */
	private byte[][] entityRecords;
	/**
	 * Spawn records, indexed by slot. Byte 0 is the sprite type that spawnActor looks up in
	 * templateCache.
	 */
	private byte[][] spawnRecords;
	private int cellCount;
	/**
	 * Index of the cell the view was in at the last updateCellWindow or loadLevel. Its lists drive
	 * triggers and links.
	 */
	private int currentCell;
	private byte[][] cellEntities;// cellCount*[]
	private byte[][] cellSpawns;// cellCount*[]
	/**
	 * Slots spawned at every loadLevel, whatever cell the view starts in.
	 */
	private byte[] initialSpawns;
	private int initialSpawnCount;

	private int activeCount;
	private int activeIdCount;
	private int resourceGroupCount;
	/**
	 * Pairs of [sprite type, template count] read in load step 2. There are up to 60 groups.
	 */
	private static int[][] resourceGroups = new int[60][2];

	public int state;
	public int spawnCount;
	public GameWorld game;
	private com.obvilio.engine.TileMap camera;
	private Sprite controlled;
	private Player2 player;
	protected ScriptRunner overlay;
	protected Inventory background;

	/**
	 * Pools of reusable sprite templates, one pool per type id. A template whose bound flag is set
	 * is in use. The pools are static, so they outlive a Level.
	 */
	private static Sprite[][] templateCache = new Sprite[60][];

	/**
	 * Start position in fixed point, set by setStartPosition. loadLevel applies it once to the
	 * controlled actor and then clears startPending.
	 */
	private static int startX;
	private static int startY;
	private static boolean startPending = false;
	private boolean busy;
	protected boolean effectActive;
	public static int currentLevelId = -1;

	/**
	 * Counts frames after the placement point of a transition. The transition ends when it drops
	 * below zero.
	 */
	private int transitionTimer;
	public boolean transitioning;
	private int targetX;
	private int targetY;
	private boolean placePending;
	private boolean scrolling;
	private int scrollDelay;
	private int timer;
	private int scroll;
	protected boolean displaying;
	private String[] messageLines;
	private int tick;
	public int bonusValue = 0;
	protected boolean blackout;
	protected boolean spotlight;
	private int sceneId;
	private int sceneCondition;
	protected boolean reloadPending = false;
	protected int previousChapter = 0;
	private int pendingX;
	private int pendingY;
	/**
	 * Set by load step 0. Every later load step works on it, and so do trigger handlers that use
	 * instance rather than this.
	 */
	private static Level instance = null;

	protected byte[][] extraRecords;
	/**
	 * For each extra record, a list of 2-byte entries. Byte 1 of the first entry is passed as the
	 * animation value when a link is followed.
	 */
	private byte[][][] linkTargets;
	/**
	 * Each link is a pair of extra-record indices: source, then destination.
	 */
	private byte[][] linkPairs;
	private byte[][] cellLinks;
	private boolean extendedDataPresent = true;
	private boolean extendedEnabled = false;

	public final void setBusy(final int i) {
		busy = true;
	}

	public final void clearBusy() {
		busy = false;
		controlled = actors[0];
	}

	public final boolean isBusy() {
		return busy;
	}

	/**
	 * Takes tile coordinates. The shift by 14 is 16 pixels times 1024, so tile (3, 5) becomes
	 * 49152, 81920.
	 */
	public final void setStartPosition(final int x, final int y) {
		startX = x << 14;
		startY = y << 14;
		startPending = true;
	}

	private Level() {
	}

	/**
	 * Returns null until loadStep step 0 has run.
	 */
	public static Level getInstance(){
		return instance;
	}

	public final void resetState(final int i) {
		state = 0;
	}

	public final void setControlledActor(final Sprite controlled1) {
		this.controlled = controlled1;
	}

	public final Sprite getMainActor() {
		return actors[0];
	}

	public final Sprite getFocus() {
		return controlled;
	}

	public final Player2 getPlayer() {
		return player;
	}

	public final Player2 getPlatform() {
		return getPlayer();
	}

	public final GameWorld getScreen() {
		return game;
	}

	public final com.obvilio.engine.GameCanvas getInput() {
		return game.engine;
	}

	public final Inventory getBackground() {
		return background;
	}

	public final com.obvilio.engine.TileMap getTileMap() {
		return camera;
	}

	/**
	 * Returns the shared array itself rather than a copy. The caller must read only outCount[0]
	 * entries, because the tail is null.
	 */
	public final Sprite[] collectActiveActors(final int[] outCount) {
		outCount[0] = activeCount;
		return activeActors;
	}

	/**
	 * Holds the spawn slots queued during one cell change. It has room for 40, so at most 40 slots
	 * new to the cell can be queued per change.
	 */
	private static byte[] mergeBuffer = new byte[40];

	/**
	 * Checks each trigger listed for the current cell against the tester actor. Each tag runs its
	 * handler once the trigger is hit and not yet processed. Handlers that must keep working while
	 * the actor stands inside set processedSlots back to false, so the trigger fires again next
	 * frame.
	 */
	private final void processCellEntities() {
		if (cellEntities[currentCell] != null) {
			for (int _i = 0; _i < cellEntities[currentCell].length; ++_i) {
				final byte j = cellEntities[currentCell][_i];
				// trigger rectangle is stored at offsets 14..21 of the record
				final int x1 = com.obvilio.util.ResourceReader.bytesToInt(entityRecords[j], 14, 2);
				final int y1 = com.obvilio.util.ResourceReader.bytesToInt(entityRecords[j], 16, 2);
				final int x2 = com.obvilio.util.ResourceReader.bytesToInt(entityRecords[j], 18, 2);
				final int y2 = com.obvilio.util.ResourceReader.bytesToInt(entityRecords[j], 20, 2);
				// The controlled actor is tested only when its type is 1. Otherwise the main actor
				// at index 0 is tested.
				Sprite player;
				switch (controlled.type) {
				case 1:
					player = controlled;
					break;
				default:
					player = actors[0];
					break;
				}
				final boolean intersects = player.overlapsRect(x1, y1, x2, y2);
				if (intersects && !processedSlots[j]) {
					final byte slot = j;
					final int tag;
					// Tags 8 and 17 are never marked processed here. Every other tag is marked
					// first, and its case may re-arm it.
					if ((tag = com.obvilio.util.ResourceReader.bytesToInt(entityRecords[slot], 0, 1)) != 8 && tag != 17) {
						processedSlots[slot] = true;
					}
					switch (tag) {
					case 1:
						sceneId = entityRecords[slot][22];
						sceneCondition = entityRecords[slot][23];
						// A condition of 0 always plays the scene. A positive condition plays it
						// only when it equals GameWorld.levelId; otherwise the trigger is re-armed
						// and checked again.
						if (sceneCondition != 0) {
							if (sceneCondition > 0 && sceneCondition == GameWorld.levelId) {
								loadScene(sceneId);
							} else {
								processedSlots[slot] = false;
							}
						} else {
							loadScene(sceneId);
						}
						break;
					case 2:
						// The old chapter is kept in previousChapter. enterGame starts the reload,
						// which runs on the next frames.
						previousChapter = game.chapter;
						game.saveProgress();
						game.chapter = entityRecords[slot][22];
						game.enterGame();
						instance.setStartPosition(entityRecords[slot][23], entityRecords[slot][24]);
						reloadPending = true;
						break;
					// Teleport trigger: it starts a transition to the tile in bytes 22..23 only
					// while the main actor is grounded. It stays armed either way.
					case 3:
						if (actors[0].grounded) {
							setPendingPosition(entityRecords[slot][22], entityRecords[slot][23]);
						}
						processedSlots[slot] = false;
						break;
					// Needs the actor at slot byte 23, or at either of slots 23/24 when byte 24 is
					// non-zero. When that actor is gone, the break leaves the trigger processed
					// for good.
					case 4:
						if (entityRecords[slot][24] == 0) {
							if (actors[entityRecords[slot][23]] == null) {
								break;
							}
						} else if (actors[entityRecords[slot][23]] == null && actors[entityRecords[slot][24]] == null) {
							break;
						}
						if (this.player.grounded) {
							this.player.posY = entityRecords[slot][22] << 14;
							// Snaps the player to tile row byte 22 and puts the camera 48 pixels
							// (49152) below the player's screen anchor.
							game.engine.cameraY = this.player.screenY(game.engine.viewHeight) + 49152;
							processedSlots[slot] = false;
						}
						processedSlots[slot] = false;
						break;
					// Ends blackout and spotlight once the watched actors are gone, and stays
					// processed after that. While they live, the trigger is re-armed.
					case 5:
						if ((entityRecords[slot][23] == 0 && actors[entityRecords[slot][22]] == null) || (actors[entityRecords[slot][22]] == null && actors[entityRecords[slot][23]] == null)) {

							endEffects();
						} else {
							processedSlots[slot] = false;
						}
						break;
					// Camera-lock trigger. The lock is at pixel x = byte 22 * 16. It stays in
					// force while re-armed and is released through clearBound.
					case 17:
						boolean stopped = false;
						int multiplier = 1;
						// In chapter 6 the lock is dropped as soon as any inventory slot from 0 to
						// lastSlot holds item 7.
						if (instance.game.chapter == 6 && Inventory.lastSlot >= 0) {
							for (int i = 0; i <= Inventory.lastSlot; ++i) {
								if (instance.background.slots[i][0] == 7) {
									stopped = true;
									instance.camera.clearBound();
									break;
								}
							}
						}
						if (instance.game.chapter == 17) {
							multiplier = instance.energy;
						}
						if (multiplier > 0 && !stopped) {
							final int lock = entityRecords[slot][22] << 4;
							final Player2 hero = instance.player;
							// The value 88 is half the 176-pixel view width. The lock engages once
							// the screen's left edge would pass the lock, and the left bound is
							// set only while the player moves left past it.
							if ((hero.posX >> 10) - 88 <= lock) {
								instance.game.engine.setTargetMode(0, lock << 10);
								if ((hero.posX >> 10) + hero.boxLeft <= lock && hero.pendingVelX < 0) {
									instance.camera.setLeftBound(lock);
								}
							} else {
								instance.game.engine.markClean();
							}
							processedSlots[slot] = false;
						} else {
							instance.camera.clearBound();
						}
						break;
					}
				}
				// In chapter 13, a type-21 actor entering a tag-8 trigger is the only thing that
				// marks that trigger processed.
				if (instance.game.chapter == 13) {
					for (int i = 0; i < actors.length; ++i) {
						if (actors[i] != null
								&& actors[i].type == 21
								&& actors[i].overlapsRect(x1, y1, x2, y2)
								&& !processedSlots[j]) {
							switch (com.obvilio.util.ResourceReader.bytesToInt(entityRecords[j], 0, 1)) {
							case 8:
								processedSlots[j] = true;
								// Bytes 22..29 list up to 8 target slots. The scan stops at the
								// first empty slot, and only type-33 targets are switched on.
								for (int k = 22; k <= 29; ++k) {
									final byte target = entityRecords[j][k];
									if (actors[target] == null) {
										break;
									}
									if (target > 0 && actors[target].type == 33) {
										final Grappler sp = (Grappler) actors[target];
										sp.active = true;
										sp.lastTile = 4;
									}
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	protected final int getActiveCount() {
		return activeIdCount;
	}


	/**
	 * Runs once per frame before the view update. Each pass follows on from the one before it:
	 * compact the actors, record on-screen ids, update the bound actors, then kill actors standing
	 * on a cell of code 6.
	 */
	private final void rebuildActiveList() {
		activeCount = 0;
		int cells = 0;
		for (int i = 0; i < activeActors.length; ++i) {
			activeActors[i] = null;
		}
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] != null) {
				activeActors[activeCount++] = actors[i];
			}
		}
		for (int i = 0; i < activeIds.length; ++i) {
			activeIds[i] = -1;
		}
		int i = activeCount;
		activeIdCount = 0;
		// Ids are gathered before the update below, so they show on-screen status from the
		// previous frame.
		for (int j = 0; j < i; ++j) {
			if (activeActors[j].isOnScreen()) {
				activeIds[activeIdCount] = activeActors[j].index;
				activeIdCount++;
			}
		}
		for (int j = 0; j < activeCount; ++j) {
			if (activeActors[j].bound) {
				activeActors[j].update();
				activeActors[j].updateAI();
				activeActors[j].updateOnScreen();
			}
		}
		// The player (type 0) is exempt. For example, pixel x 37 snaps to tile origin 32 before
		// the cell lookup.
		for (int j = 0; j < activeCount; ++j) {
			if (activeActors[j].type != 0) {
				final int x = activeActors[j].posX >> 10;
				final int y = activeActors[j].posY >> 10;
				final int cx = x / 16 << 4;
				final int cy = y / 16 << 4;
				switch (instance.camera.getCell(cx, cy)) {
				case 6:
					activeActors[j].die();
					break;
				}
			}
		}

		if (state == 5) {
			return;
		}
	}

	/**
	 * Scrolls the view after the controlled actor and, when the view enters another
	 * cell, removes actors that only belonged to the old cell and spawns the new cell's actors.
	 */
	private final void updateCellWindow() {
		// The scroll is clamped so that the 176x208 view stays inside the map. On a map narrower
		// than the view it clamps to 0.
		this.game.engine.follow(this.controlled, this.camera.getPixelWidth(), this.camera.getPixelHeight());
		final int x = this.game.engine.cameraX >> 10, y = this.game.engine.cameraY >> 10;
		final int left = Math.max(Math.min(x, (this.camera.getPixelWidth() - 176) - 1), 0);
		final int top = Math.max(Math.min(y, (this.camera.getPixelHeight() - 208) - 1), 0);
		this.camera.setScroll(left, top);
		// Cells are numbered row by row. For example, with 176x208 cells on a 704-pixel-wide map
		// there are 4 columns, so left 400, top 300 gives cell 1*4 + 2 = 6.
		int actorIndex = top
				/ this.cellHeight * (this.camera.getPixelWidth() / this.cellWidth)
				+ left / this.cellWidth;
		if (actorIndex != this.currentCell) {
			int level = 0;
			int _state = 0;
			int level2 = 0;
			// Merge walk over the old and new spawn lists, which only works if both are in
			// ascending order. Slots only in the old cell are removed, slots only in the new cell
			// are queued, and shared slots stay. For example, old {2,5,7} and new {5,8} removes 2
			// and 7 and queues 8.
			for (; this.cellSpawns[this.currentCell] != null
					&& this.cellSpawns[actorIndex] != null
					&& level < this.cellSpawns[this.currentCell].length
					&& _state < this.cellSpawns[actorIndex].length;) {
				final byte oldV = this.cellSpawns[this.currentCell][level];
				final byte newV = this.cellSpawns[actorIndex][_state];
				if (oldV < newV) {
					if (this.actors[oldV] != null) {
						this.actors[oldV].remove();
					}
					level++;
				} else if (oldV > newV) {
					mergeBuffer[level2++] = this.cellSpawns[actorIndex][_state++];
				} else {
					level++;
					_state++;
				}
			}
			// Old-list slots left over after the walk belong to no new entry and are removed.
			while (this.cellSpawns[this.currentCell] != null && level < this.cellSpawns[this.currentCell].length) {
				if (this.actors[this.cellSpawns[this.currentCell][level]] != null) {
					this.actors[this.cellSpawns[this.currentCell][level]].remove();
				}
				level++;
			}
			// Leftover new slots are queued. Slot 0 is skipped here.
			while (this.cellSpawns[actorIndex] != null && _state < this.cellSpawns[actorIndex].length) {
				if (this.cellSpawns[actorIndex][_state] != 0) {
					mergeBuffer[level2++] = this.cellSpawns[actorIndex][_state];
				}
				_state++;
			}
			// Spawning happens after all removals, so freed templates can be reused for the new
			// cell.
			for (int k = 0; k < level2; ++k) {
				this.spawnActor(-1, mergeBuffer[k]);
			}
			this.currentCell = actorIndex;
		}
	}

	protected final int getMode() {
		return state;
	}

	/**
	 * Per-frame update, depending on the level state:
	 * 0 and 6 = play, 4 = script running, 5 = waiting before a script,
	 * 7 = waiting before state 8.
	 */
	public final void update() {
		switch (state) {
		case 0:
		case 6:
			processCellEntities();
			// Link checks run only for levels loaded in chapter 13, and only after
			// enableExtendedData. Actor 1 is assumed to be a Grappler.
			if (extendedDataPresent && extendedEnabled &&
					this.cellLinks[this.currentCell] != null) {
				for (int n = 0; n < this.cellLinks[this.currentCell].length; ++n) {
					final byte linkId = this.cellLinks[this.currentCell][n];
					final Grappler grapple = (Grappler) this.actors[1];
					final int[] srcPos = new int[] { 0, 0 };
					final int[] dstPos = new int[] { 0, 0 };
					final byte linkIdx = this.linkPairs[linkId][0];
					srcPos[0] = ResourceReader.bytesToInt(this.extraRecords[linkIdx], 1, 2);
					srcPos[1] = ResourceReader.bytesToInt(this.extraRecords[linkIdx], 3, 2);
					final byte dstIdx = this.linkPairs[linkId][1];
					dstPos[0] = ResourceReader.bytesToInt(this.extraRecords[dstIdx], 1, 2);
					dstPos[1] = ResourceReader.bytesToInt(this.extraRecords[dstIdx], 3, 2);
					final byte src = this.linkPairs[linkId][0];
					final byte dst = this.linkPairs[linkId][1];
					byte anim = 0;
					if (this.linkTargets[src] != null) {
						anim = this.linkTargets[src][0][1];
					}
					// Each end of a link is a 32x32 box centred on the position in bytes 1..4 of
					// its extra record. Reaching a destination that has no targets boosts the
					// grappler. Otherwise, touching the source locks it toward the destination.
					if (grapple.overlapsRect(dstPos[0] - 16, dstPos[1] - 16, dstPos[0] + 16, dstPos[1] + 16) && this.linkTargets[dst].length == 0) {
						grapple.boost();
					} else if (grapple.overlapsRect(srcPos[0] - 16, srcPos[1] - 16, srcPos[0] + 16, srcPos[1] + 16)) {
						grapple.setLockTarget(dstPos[0], dstPos[1], linkId, anim);
					}
				}
			}
			rebuildActiveList();
			updateCellWindow();
			// With scrollDelay 9 the timer counts 9 down to -1, so the map scrolls one tile row
			// every 10 frames.
			if (scrolling) {
				timer--;
				if (timer >= 0) {
					return;
				}
				timer = scrollDelay;
				// Stops once one screen of rows remains. For example, with 16-pixel tiles 13 rows
				// fit, so a 40-row map stops at scroll 27.
				if (camera.tileRows - scroll <= 208
						/ camera.tileHeight) {
					scrolling = false;
					return;
				}
				scroll++;
				camera.setScroll(camera.scrollX, scroll * camera.tileHeight);
			}
			return;
		case 4:
			rebuildActiveList();
			overlay.runScript();
			updateCellWindow();
			return;
		case 5:
			// Waits for the player to land, or to be in one of the listed states, before the
			// queued script runs in state 4.
			final Player2 player = (Player2) this.actors[0];
			switch (Player2.state) {
			case 15:
			case 35:
			case 36:
			case 37:
				state = 4;
				break;
			default:
				if (player.grounded) {
					player.resetToIdle();
					state = 4;
				}
				break;
			}
			rebuildActiveList();
			updateCellWindow();
			return;
		case 7:
			processCellEntities();
			final Player2 player2 = (Player2) this.actors[0];
			// States 25 and 26 go to state 8 at once. State 8 has no update branch, so actors stop
			// updating while render still draws them.
			switch (Player2.state) {
			case 15:
			case 35:
			case 36:
			case 37:
				state = 4;
				break;
			case 25:
			case 26:
				player2.resetToIdle();
				state = 8;
				break;
			default:
				if (player2.grounded) {
					player2.resetToIdle();
					state = 8;
				}
				break;
			}
			rebuildActiveList();
			updateCellWindow();
			return;
		}
	}

	/**
	 * Paints the tile map, then actors and backdrop. State 4 also draws the script overlay. A
	 * transition is drawn on top of everything.
	 */
	public final void render(final Graphics graphics) {
		Graphics graphics2 = graphics;
		camera.paint(graphics2);
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
			drawActors(graphics);
			drawBackdrop(graphics);
			break;
		case 4:
			drawActors(graphics);
			drawBackdrop(graphics);
			overlay.drawScroll(graphics2);
			if (overlay.busy && overlay.ready && overlay.overflow) {
				overlay.drawAction(graphics2, overlay.currentAction, true);
			}
			break;
		}
		if (transitioning) {
			// The actor is moved only once the game reports both transitionIn and transitionDone2,
			// and placePending makes this happen only once per transition.
			if (game.transitionIn && game.transitionDone2) {
				if (placePending) {
					switch (game.chapter) {
					case 19:
					case 20:
						switch (controlled.type) {
						case 0:
							controlled = actors[0];
							actors[0].setPosition(targetX, targetY);
							// A type-1 partner in slot 1 is placed 32 pixels (32768) to the right
							// of the target.
							switch (actors[1].type) {
							case 1:
								actors[1].posX = targetX + 32768;
								actors[1].posY = targetY;
								actors[1].pendingVelX = 0;
								actors[1].setFrame(Integer.MIN_VALUE);
								actors[1].lastTile = 0;
								break;
							}
							game.engine.centerOn(actors[0], camera.getPixelWidth(), camera.getPixelHeight());
							camera.reset();
							placePending = false;
							break;
						case 1:
							game.engine.centerOn(controlled, camera.getPixelWidth(), camera.getPixelHeight());
							camera.reset();
							placePending = false;
							break;
						}
						break;
					default:
						actors[0].setPosition(targetX, targetY);
						game.engine.centerOn(actors[0], camera.getPixelWidth(), camera.getPixelHeight());
						camera.reset();
						placePending = false;
						break;
					}
				}
				// With transitionTimer 5, the transition closes after six such frames.
				--transitionTimer;
				if (transitionTimer < 0) {
					transitioning = false;
					game.hideTransition();
				}
			}
			game.drawTransition(graphics2);
		}
	}

	/**
	 * The first argument is unused. j and k are fixed-point positions, and the actor is moved
	 * later by render.
	 */
	public final void startTransition(final int i, final int j, final int k) {
		transitioning = true;
		transitionTimer = 5;
		game.resetTransition();
		game.startTransition(1, 4, 28, 0);
		targetX = j;
		targetY = k;
		placePending = true;
	}

	/**
	 * A scroll already running keeps its current row, and only the delay is reset.
	 */
	public final void startScroll(final int timer) {
		if (!scrolling) {
			scrolling = true;
			scroll = 0;
		}
		scrollDelay = 9;
		this.timer = 9;
	}

	public final void stopScroll() {
		scrolling = false;
	}

	/**
	 * Wraps the text to 156 pixels, which leaves a 10-pixel margin on each side. The text shows
	 * for about 10 frames before drawActors starts hiding it.
	 */
	protected final void showMessage(final String s) {
		this.messageLines = game.wrapText(s,
				this.game.engine.font, 156);
		displaying = true;
		tick = 10;
		game.resetTransition();
		game.startTransition(3, 2, -15, 0);
	}

	/**
	 * Leaving spotlight also kills every listed actor of type 18.
	 */
	public final void endEffects() {
		int i = 0;
		if (blackout) {
			blackout = false;
		}
		if (spotlight) {
			spotlight = false;
			while (i < activeActors.length) {
				if (activeActors[i] != null) {
					switch (activeActors[i].type) {
					case 18:
						activeActors[i].die();
						break;
					}
				}
				i++;
			}
		}
	}

	/**
	 * Sorts so that lower categories draw first, and actors higher on screen draw first within a
	 * category. It then draws the actors, the blackout or spotlight mask, and any message.
	 */
	private final void drawActors(final Graphics graphics) {
		final Sprite[] as = activeActors;
		int i = activeCount;
		// selection sort by draw category, then by vertical position
		for (int pos = 0; pos < i - 1; ++pos) {
			int min = pos;

			for (int j = pos + 1; j < i; ++j) {
				final Sprite as2 = as[j];
				final Sprite as3 = as[min];
				if (as2 != null && as3 != null
						&& (as2.getCategory() < as3.getCategory()
								|| (as2.getCategory() <= as3.getCategory() && as2.posY < as3.posY))) {
					min = j;
				}
			}
			if (pos != min) {
				final Sprite sprite = as[pos];
				as[pos] = as[min];
				as[min] = sprite;
			}
		}
		final int i1 = this.game.engine.cameraX >> 10;
		final int j1 = this.game.engine.cameraY >> 10;
		for (int n = 0; n < activeCount; ++n) {
			// While hurt, the player is drawn only on even hurtTimer frames, which makes it blink.
			if (activeActors[n].type == 0) {
				if (Player2.hurt) {
					if (Player2.hurtTimer % 2 == 0) {
						activeActors[n].render(graphics, i1, j1);
					}
				} else {
					activeActors[n].render(graphics, i1, j1);
				}
			} else {
				// An exception from one actor's render is printed, and the other actors still get
				// drawn.
				try {
					activeActors[n].render(graphics, i1, j1);
				} catch (final Exception _e) {
					_e.printStackTrace();
				}
			}
		}
		if (blackout) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (spotlight) {
			// Leaves a 142-pixel-square window around the main actor, raised 30 pixels and shifted
			// 20 pixels left when mirrored, right otherwise. For example, actor y 300 with camera
			// y 200 gives topY -1, so there is no top bar, and bottomY 141, so the bar covers
			// 141..208.
			final int vx = instance.game.engine.cameraX >> 10;
			final int vy = instance.game.engine.cameraY >> 10;
			final int topY = (actors[0].posY >> 10) - 71
					- vy - 30;
			final int bottomY = (actors[0].posY >> 10) + 71
					- vy - 30;
			int leftX1 = 0;
			int rightX1 = 0;
			if (instance.actors[0].mirrored) {
				leftX1 = (actors[0].posX >> 10) - 71
						- vx - 20 + 1;
				rightX1 = (actors[0].posX >> 10) + 71
						- vx - 20;
			} else {
				leftX1 = (actors[0].posX >> 10) - 71
						- vx + 20 + 1;
				rightX1 = (actors[0].posX >> 10) + 71
						- vx + 20;
			}
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);

			if (topY > 0) {
				graphics.fillRect(0, 0, 176, topY);
			}
			if (bottomY < 208) {
				graphics.fillRect(0, bottomY, 176, 208 - bottomY);
			}
			if (leftX1 > 0) {
				graphics.fillRect(0, 0, leftX1, 208);
			}
			if (rightX1 < 176) {
				graphics.fillRect(rightX1, 0, 176 - rightX1, 208);
			}
		}
		// effectActive is cleared only here, once both effects are off.
		if (!blackout && !spotlight) {
			effectActive = false;
		}
		final com.obvilio.engine.Sprite font = com.obvilio.engine.Sprite.getSprite(37);
		// The message's countdown runs here, once per drawn frame. Text appears only while the
		// game reports transitionDone2.
		if (displaying) {
			--tick;
			if (tick < 0) {
				displaying = false;
				game.hideTransition();
			}
			game.drawTransition(graphics);
			if (game.transitionDone2) {
				graphics.setClip(0, 0, 176, 208);
				for (int j2 = 0; j2 < messageLines.length; ++j2) {
					if (game.scrollOffset == 2) {
						// Anchor 20 is TOP|LEFT at x 11. Anchor 17 in the next branch is
						// TOP|HCENTER at x 88, the view centre.
						GraphicsUtil.drawOutlinedString(graphics, this.messageLines[j2], 11, 104 - this.game.engine.fontHeight + j2 * this.game.engine.fontHeight, 0,
								ScriptRunner.textColor, 20);
					} else if (game.scrollOffset == 1) {
						GraphicsUtil.drawOutlinedString(graphics, this.messageLines[j2], 88, 104 - this.game.engine.fontHeight + j2 * (this.game.engine.fontHeight + 3) + 6, 0,
								ScriptRunner.textColor, 17);
					}
					// Lines starting with this prefix get bonusValue drawn beside them when it is
					// positive.
					if (messageLines[j2].startsWith("690") && bonusValue > 0) {
						GraphicsUtil.drawNumber(graphics, font, 88 - this.messageLines[j2].length() * this.game.engine.fontHeight / 2 - GraphicsUtil.measureNumber(font, bonusValue, 0, 1), 104 - this.game.engine.fontHeight
								+ j2 * (this.game.engine.fontHeight + 3) + 6, bonusValue, false, 0);
					}
				}
			}
		}
	}

	/**
	 * The inventory is drawn over the actors, and the main actor's overlay is drawn last.
	 */
	private final void drawBackdrop(final Graphics graphics) {
		background.paint(graphics);
		if (actors[0] != null) {
			actors[0].paintOverlay(graphics);
		}
	}

	/**
	 * Must run after every loadStep step. It resets all per-level flags and actors, spawns the
	 * initial actors, loads the player, inventory and start position, centres the view, spawns the
	 * current cell, and then applies the saved sprite frames and positions.
	 */
	public final void loadLevel(final Graphics graphics) {
		GameWorld.levelId = GameWorld.saveData.getValue(3, 1);
		int[] spawnIndices = null;
		int[] posIndices = null;
		int[] inventoryTiles = null;
		int[] removedSprites = null;
		if (GameWorld.saveData != null) {
			inventoryTiles = GameWorld.saveData.getBlockedSlots(game.chapter);
			removedSprites = GameWorld.saveData.getUsedEvents(game.chapter);
			spawnIndices = GameWorld.saveData.getSpriteStates(game.chapter);
			posIndices = GameWorld.saveData.getSpritePositions(game.chapter);
		} else {
			inventoryTiles = new int[0];
			removedSprites = new int[0];
			spawnIndices = new int[0];
			posIndices = new int[0];
		}
		// Frees every pooled template so spawnActor can hand them out again.
		for (int i = 0; i < templateCache.length; ++i) {
			for (int i2 = 0; templateCache[i] != null && i2 < templateCache[i].length; ++i2) {
				templateCache[i][i2].bound = false;
			}
		}
		for (int i = 0; i < blockedSlots.length; ++i) {
			blockedSlots[i] = false;
		}
		for (int i = 0; i < processedSlots.length; ++i) {
			processedSlots[i] = false;
			updatedSlots[i] = false;
		}
		// Saved blocked slot 0 is never applied, while saved used events accept index 0.
		if (GameWorld.saveData != null && inventoryTiles != null) {
			for (int i2 = 0; i2 < inventoryTiles.length; ++i2) {
				if (inventoryTiles[i2] > 0 && inventoryTiles[i2] < blockedSlots.length) {
					blockedSlots[inventoryTiles[i2]] = true;
				}
			}
		}
		if (GameWorld.saveData != null && removedSprites != null) {
			for (int i2 = 0; i2 < removedSprites.length; ++i2) {
				if (removedSprites[i2] >= 0 && removedSprites[i2] < processedSlots.length) {
					processedSlots[removedSprites[i2]] = true;
				}
			}
		}
		for (int i2 = 0; i2 < actors.length; ++i2) {
			actors[i2] = null;
		}
		for (int i2 = 0; i2 < activeActors.length; ++i2) {
			activeActors[i2] = null;
		}
		// spawnActor(-1, slot) takes the sprite type from byte 0 of that slot's spawn record.
		for (int i2 = 0; i2 < initialSpawns.length; ++i2) {
			spawnActor(-1, initialSpawns[i2]);
		}
		if (game.slotLoaded && GameWorld.saveData != null && GameWorld.saveData.getPlayerData() != null) {
			((Player2) actors[0]).load(GameWorld.saveData.getPlayerData());
			game.slotLoaded = false;
		}
		background.slots = GameWorld.saveData.getInventory();
		// lastSlot becomes the index before the first empty (negative) slot. If there is no empty
		// slot, the previous value stays.
		for (int i3 = 0; i3 < background.slots.length; ++i3) {
			if (background.slots[i3][0] < 0) {
				Inventory.lastSlot = i3 - 1;
				break;
			}
		}
		controlled = actors[0];
		switch (actors[0].type) {
		case 0:
			player = (Player2) actors[0];
			break;
		}

		final GameCanvas engine = game.engine;
		// A start position is applied before centring, so the view and start cell follow it.
		if (startPending) {
			controlled.posX = startX;
			controlled.posY = startY;
			startPending = false;
		}
		engine.centerOn(actors[0], camera.getPixelWidth(), camera.getPixelHeight());
		final int i4 = engine.cameraX >> 10;
		final int j = engine.cameraY >> 10;
		camera.reset();
		camera.setScroll(i4, j);
		final int mj = j / cellHeight * (camera.getPixelWidth() / cellWidth) + i4 / cellWidth;
		for (int i6 = 0; cellSpawns[mj] != null && i6 < cellSpawns[mj].length; ++i6) {
			spawnActor(-1, cellSpawns[mj][i6]);
		}
		if (spawnIndices != null) {
			// Entries come in triples: slot, frame, then a value packed into bits 28 and up of
			// setFrame's argument. The two skips plus the loop increment step by 3.
			for (int i6 = 0; i6 < spawnIndices.length; ++i6) {
				if (spawnIndices[i6] > 0 && actors[spawnIndices[i6]] != null) {
					switch (actors[spawnIndices[i6]].type) {
					case 43:
						// In chapter 1, actor 6 is forced back to frame 0 while GameWorld.levelId
						// is below 45.
						if (game.chapter == 1 && spawnIndices[i6] == 6 && GameWorld.levelId < 45) {
							actors[spawnIndices[i6]].setFrame(0 | spawnIndices[i6 + 2] << 28);
						} else {
							actors[spawnIndices[i6]].setFrame(spawnIndices[i6 + 1] | spawnIndices[i6 + 2] << 28);
						}
						switch (actors[spawnIndices[i6]].frameIndex) {
						case 0:
							actors[spawnIndices[i6]].lastTile = 0;
							break;
						case 3:
							actors[spawnIndices[i6]].lastTile = 3;
							break;
						}
						break;
					case 44:
						actors[spawnIndices[i6]].setFrame(spawnIndices[i6 + 1] | spawnIndices[i6 + 2] << 28);
						switch (actors[spawnIndices[i6]].frameIndex) {
						case 0:
							actors[spawnIndices[i6]].lastTile = 0;
							break;
						case 3:
							actors[spawnIndices[i6]].lastTile = 3;
							break;
						}
						break;
					default:
						actors[spawnIndices[i6]].setFrame(spawnIndices[i6 + 1] | spawnIndices[i6 + 2] << 28);
						break;
					}
					i6 += 2;
				} else {
					i6 += 2;
				}
			}
		}
		if (posIndices != null) {
			// Saved positions are pixels and are shifted into fixed point.
			for (int i6 = 0; i6 < posIndices.length; i6 += 3) {
				if (posIndices[i6] > 0 && actors[posIndices[i6]] != null) {
					actors[posIndices[i6]].posX = posIndices[i6 + 1] << 10;
					actors[posIndices[i6]].posY = posIndices[i6 + 2] << 10;
				}
			}
		}
		currentCell = mj;

		switch (game.chapter) {
		case 2:
			instance.blackout = GameWorld.saveData.getValue(2, 1) > 0;
			break;
		case 17:
			energy = defaultEnergy;
			break;
		}
		game.sound.stop();
		game.sound.play(1, -1);
		game.engine.markClean();
		game.pause = true;
		if (game.chapter == 3) {
			GameCanvas.adImages[0] = ResourceReader.loadImage("/res/ad.bin", 0);
			GameCanvas.adImages[1] = ResourceReader.loadImage("/res/ad.bin", 1);
			GameCanvas.adImages[2] = ResourceReader.loadImage("/res/ad.bin", 2);
		}
	}

	public final Sprite spawnSprite(final int i, final int slot) {
		return spawnActor(i, slot);
	}

	/**
	 * The type is i, or byte 0 of the spawn record when i is negative. A negative slot places the
	 * actor in the first free dynamic entry from spawnCount on. It returns null when the type's
	 * pool is exhausted or no entry is free.
	 */
	public final Sprite spawnActor(int i, final int slot) {
		Sprite t = null;
		int j = 0;
		try {
			if (i < 0) {
				i = spawnRecords[slot][0];
			}
		} catch (final Exception _e) {
			_e.printStackTrace();
		}
		// Takes the first unbound template. The pool size is the count given to loadTemplateCache.
		while (j < templateCache[i].length
				&& (t = templateCache[i][j]).bound) {
			++j;
		}
		if (j >= templateCache[i].length) {
			return null;
		}
		if (slot < 0) {
			for (int k = spawnCount; k < actors.length; ++k) {
				if (actors[k] == null) {
					actors[k] = t.attachTo(this, k);
					// A type-18 actor is also appended after the last listed active actor, so the
					// current frame already counts and draws it.
					if (i == 18) {
						for (int r = activeActors.length - 1; r >= 0; --r) {
							if (activeActors[r] != null) {
								activeActors[r + 1] = actors[k];
								activeCount++;
								return t;
							}
						}
					}
					return t;
				}
			}
			return null;
		}
		// A blocked slot normally stays empty. In chapter 9 it is attached anyway, then removed
		// unless it is type 2.
		if (!blockedSlots[slot]) {
			actors[slot] = t.attachTo(this, slot);
			actors[slot].loadFromBytes(spawnRecords[slot]);
			return t;
		}
		switch (game.chapter) {
		case 9:
			actors[slot] = t.attachTo(this, slot);
			actors[slot].loadFromBytes(spawnRecords[slot]);
			if (actors[slot] != null && actors[slot].type != 2) {
				actors[slot].remove();
			}
			break;
		}
		return null;
	}

	/**
	 * Tile coordinates are converted to fixed point. For example, tile (3, 5) gives 49152, 81920.
	 * A transition already running is not restarted.
	 */
	public final void setPendingPosition(final int x, final int y) {
		pendingX = x << 4 << 10;
		pendingY = y << 4 << 10;
		if (!transitioning) {
			startTransition(5, pendingX, pendingY);
		}
	}

	/**
	 * Frees the slot and returns its template to the pool without blocking the slot.
	 */
	public final void removeActor(final int index) {
		if (actors[index] == null) {
			return;
		}
		actors[index].bound = false;
		actors[index] = null;
	}

	/**
	 * Like removeActor, but it also blocks the slot so it is not spawned again this level, unless
	 * the actor reports isLast.
	 */
	public final void retireActor(final int index) {
		if (actors[index] == null) {
			return;
		}
		actors[index].bound = false;
		if (!actors[index].isLast()) {
			blockedSlots[index] = true;
		}
		actors[index] = null;
	}

	/**
	 * The tens digit picks the script file and the units digit the action, so 34 runs action 4 of
	 * sc3.bin. Ids with no matching file still switch to state 5.
	 */
	public final void loadScene(final int id) {
		final int level = id / 10;
		final int _action = id % 10;
		switch (level) {
		case 0:
			overlay.startScript("/res/sc0.bin", _action);
			break;
		case 1:
			overlay.startScript("/res/sc1.bin", _action);
			break;
		case 2:
			overlay.startScript("/res/sc2.bin", _action);
			break;
		case 3:
			overlay.startScript("/res/sc3.bin", _action);
			break;
		case 4:
			overlay.startScript("/res/sc4.bin", _action);
			break;
		case 5:
			overlay.startScript("/res/sc5.bin", _action);
			break;
		case 6:
			overlay.startScript("/res/sc6.bin", _action);
			break;
		case 7:
			overlay.startScript("/res/sc7.bin", _action);
			break;
		case 8:
			overlay.startScript("/res/sc8.bin", _action);
			break;
		case 9:
			overlay.startScript("/res/sc9.bin", _action);
			break;
		case 10:
			overlay.startScript("/res/sc10.bin", _action);
			break;
		case 11:
			overlay.startScript("/res/sc11.bin", _action);
			break;
		case 12:
			overlay.startScript("/res/sc12.bin", _action);
			break;
		}
		state = 5;
	}

	/**
	 * Loads the level in steps: 0 creates the level, 1-4 read the level file,
	 * later steps load the sprite templates.
	 */
	public static boolean loadStep(final GameWorld gameScreen, final int levelId, final int state) {
		// Steps must run in order 0, 1, 2 and up, because steps 1-4 read the one level stream in
		// sequence. Any exception is printed, and the step returns false.
		try {
			switch (state) {
			case 0:
				final Level level = new Level();
				level.camera = new com.obvilio.engine.TileMap(176, 208, 0);
				level.levelStream = ResourceReader.openEntry("/res/s.bin", levelId);
				level.game = gameScreen;
				currentLevelId = levelId;
				level.overlay = new ScriptRunner(level);
				level.background = new Inventory(level);
				// Image 8 is kept only for levels 5 and 11 and dropped for all others.
				switch (levelId) {
				case 5:
				case 11:
					GameCanvas.images[8] = ResourceReader.loadImage("/res/img.bin", 8);
					break;
				default:
					if (GameCanvas.images[8] != null) {
						GameCanvas.images[8] = null;
					}
					break;
				}
				instance = level;
				break;
			case 1:
				//load size information
				if (instance.game.chapter == 13) {
					instance.extendedDataPresent = true;
				} else {
					instance.extendedDataPresent = false;
				}
				// Header: cell width and height, then the view format. Format 2 carries two extra
				// bytes, of which only the second is kept.
				instance.cellWidth = ResourceReader.readShort(instance.levelStream);
				instance.cellHeight = ResourceReader.readShort(instance.levelStream);
				instance.viewFormat = instance.levelStream.read();
				if (instance.viewFormat == 2) {
					ResourceReader.readByte(instance.levelStream);
					instance.viewParam = ResourceReader.readByte(instance.levelStream);
				}
				ResourceReader.readByte(instance.levelStream);
				instance.viewMode = ResourceReader.readByte(instance.levelStream);
				instance.camera.loadLevel(instance.viewMode, instance.viewParam, instance.viewFormat, null);
				break;
			case 2:
				instance.resourceGroupCount = instance.levelStream.read();
				for (int i2 = 0; i2 < instance.resourceGroupCount; ++i2) {
					resourceGroups[i2][0] = ResourceReader.readByte(instance.levelStream);
					resourceGroups[i2][1] = ResourceReader.readByte(instance.levelStream);
					// A negative count is corrected by 256, which gives counts up to 255.
					if (resourceGroups[i2][1] < 0) {
						resourceGroups[i2][1] += 256;
					}
				}
				final int entityCount = ResourceReader.readByte(instance.levelStream);
				instance.entityRecords = new byte[entityCount][];
				instance.processedSlots = new boolean[entityCount];
				instance.updatedSlots = new boolean[entityCount];
				for (int i2 = 0; i2 < entityCount; ++i2) {
					// The stored length covers only the tail beyond the 22 fixed bytes.
					int recordLength = ResourceReader.readByte(instance.levelStream);
					recordLength += 22;
					instance.entityRecords[i2] = new byte[recordLength];
					new DataInputStream(instance.levelStream).readFully(instance.entityRecords[i2]);
				}
				// Extra records (5 fixed bytes plus a tail), each followed by its 2-byte target
				// entries, then the link pairs. These are present only for chapter 13.
				if (instance.extendedDataPresent) {
					final int extraCount = ResourceReader.readByte(instance.levelStream);
					instance.extraRecords = new byte[extraCount][];
					instance.linkTargets = new byte[extraCount][][];
					for (int i2 = 0; i2 < extraCount; ++i2) {
						int extraLength = ResourceReader.readByte(instance.levelStream);
						extraLength += 5;
						instance.extraRecords[i2] = new byte[extraLength];
						new DataInputStream(instance.levelStream).readFully(instance.extraRecords[i2]);
						final int targetCount = ResourceReader.readByte(instance.levelStream);
						instance.linkTargets[i2] = new byte[targetCount][];
						for (int k = 0; k < targetCount; ++k) {
							instance.linkTargets[i2][k] = new byte[2];
							new DataInputStream(instance.levelStream).readFully(instance.linkTargets[i2][k]);
						}
					}
					final int pairCount = ResourceReader.readByte(instance.levelStream);
					instance.linkPairs = new byte[pairCount][];
					for (int i2 = 0; i2 < pairCount; ++i2) {
						instance.linkPairs[i2] = new byte[2];
						new DataInputStream(instance.levelStream).readFully(instance.linkPairs[i2]);
					}
				}

				break;
			case 3:
				instance.spawnCount = instance.levelStream.read();
				// The 20 spare entries beyond spawnCount are the dynamic range used by spawnActor
				// with a negative slot.
				instance.actors = new Sprite[instance.spawnCount + 20];
				instance.activeActors = new Sprite[instance.spawnCount + 20];
				instance.spawnRecords = new byte[instance.spawnCount][];
				instance.blockedSlots = new boolean[instance.spawnCount];
				instance.activeIds = new int[instance.spawnCount + 20];
				instance.activeIdCount = 0;
				for (int i2 = 0; i2 < instance.spawnCount; ++i2) {
					int spawnLength = ResourceReader.readByte(instance.levelStream);
					spawnLength += 7;
					instance.spawnRecords[i2] = new byte[spawnLength];
					new DataInputStream(instance.levelStream).readFully(instance.spawnRecords[i2]);
				}
				break;
			case 4:
				// One entry per cell in the row-by-row grid that updateCellWindow indexes.
				instance.cellCount = instance.camera.getPixelHeight() / instance.cellHeight * (instance.camera.getPixelWidth() / instance.cellWidth);
				instance.cellEntities = new byte[instance.cellCount][];
				int i2 = 0;
				for (int k = 0; k < instance.cellCount; ++k) {
					i2 = ResourceReader.readByte(instance.levelStream);
					if (i2 > 0) {
						instance.cellEntities[k] = new byte[i2];
						new DataInputStream(instance.levelStream).readFully(instance.cellEntities[k]);
					}
				}
				// Per-cell link lists sit between the trigger lists and the initial spawns, and
				// only in chapter 13 data.
				if (instance.extendedDataPresent) {
					instance.cellLinks = new byte[instance.cellCount][];
					for (int k = 0; k < instance.cellCount; ++k) {
						i2 = ResourceReader.readByte(instance.levelStream);
						if (i2 > 0) {
							instance.cellLinks[k] = new byte[i2];
							new DataInputStream(instance.levelStream).readFully(instance.cellLinks[k]);
						}
					}
				}
				i2 = ResourceReader.readByte(instance.levelStream);
				instance.initialSpawnCount = i2;
				instance.initialSpawns = new byte[instance.initialSpawnCount];
				new DataInputStream(instance.levelStream).readFully(instance.initialSpawns);
				instance.cellSpawns = new byte[instance.cellCount][];
				for (int k = 0; k < instance.cellCount; ++k) {
					i2 = instance.levelStream.read();
					if (i2 > 0) {
						instance.cellSpawns[k] = new byte[i2];
						new DataInputStream(instance.levelStream).readFully(instance.cellSpawns[k]);
					}
				}
				// The stream is done after step 4, and the default branch no longer reads it.
				instance.levelStream.close();
				instance.levelStream = null;
				break;
			default:
				// Groups are indexed from state - 5, so step 5 loads group 0.
				// Loading reports done only at step 64, whatever the group count is.
				final int index = state - 5;
				// Each group loads the animation, then that many templates. Steps past the last
				// group do nothing until step 64 returns true.
				if (index < instance.resourceGroupCount) {
					com.obvilio.engine.ActorAnimation.load(resourceGroups[index][0], 2);
					loadTemplateCache(resourceGroups[index][0], resourceGroups[index][1]);
				}
				if (index >= 59) {
					return true;
				}
				return false;
			}
		} catch (final Exception _e) {
			_e.printStackTrace();
		}
		return false;
	}

	/**
	 * An existing pool is kept as it is, so the count from the first load of a type wins.
	 */
	private static void loadTemplateCache(final int typeId, final int count) {
		if (templateCache[typeId] != null) {
			return;
		}
		templateCache[typeId] = new Sprite[count];
		for (int k = 0; k < count; ++k) {
			templateCache[typeId][k] = Sprite.create(typeId, com.obvilio.engine.ActorAnimation.get(typeId));
		}
	}

	/**
	 * Group 0 loads one player template, and group 1 loads types 42 and 50. It returns true only
	 * for group 1.
	 */
	public static boolean loadStageGroup(final int stageGroup) {
		switch (stageGroup) {
		case 0:
			com.obvilio.engine.ActorAnimation.load(0, 1);
			loadTemplateCache(0, 1);
			break;
		case 1:
			com.obvilio.engine.ActorAnimation.load(42, 1);
			loadTemplateCache(42, 1);
			com.obvilio.engine.ActorAnimation.load(50, 1);
			loadTemplateCache(50, 2);
			return true;
		}
		return false;
	}

	protected final Sprite getSprite(final int i) {
		return actors[i];
	}

	protected final Sprite getActor(final int i) {
		return getSprite(i);
	}


	protected final Sprite[] getActiveActorArray() {
		return activeActors;
	}

	protected final int[] getActiveIds() {
		return activeIds;
	}

	public final int getEnergyValue() {
		return energy;
	}

	/**
	 * Subtracting stops once energy is negative, so it can overshoot once. For example, 3 - 5 =
	 * -2, and later calls do nothing.
	 */
	public final void consumeEnergy(final int i, final int d) {
		if (energy < 0) {
			return;
		}
		energy -= i;
	}

	/**
	 * Turns on the chapter 13 link checks in update.
	 */
	public final void enableExtendedData() {
		extendedEnabled = true;
	}

	/**
	 * Reports whether link data was loaded, which is true only for chapter 13.
	 */
	public final boolean isReady() {
		return extendedDataPresent;
	}

	/**
	 * Drops the level's data, including template pools whose animations are not resident.
	 * Afterwards the instance cannot be updated or rendered.
	 */
	public final void releaseResources() {
		camera.release();
		camera = null;
		background = null;
		overlay = null;
		for (int i = 0; i < actors.length; ++i) {
			actors[i] = null;
		}
		actors = null;
		for (int i = 0; i < activeActors.length; ++i) {
			activeActors[i] = null;
		}
		activeActors = null;
		// Pools whose animations stay resident keep their templates for the next level.
		for (int i = 0; i < templateCache.length; ++i) {
			if (!com.obvilio.engine.ActorAnimation.isResident(i, 1) && templateCache[i] != null) {
				for (int i2 = 0; i2 < templateCache[i].length; ++i2) {
					templateCache[i][i2] = null;
				}
				templateCache[i] = null;
			}
		}
		for (int i = 0; i < cellEntities.length; ++i) {
			cellEntities[i] = null;
		}
		cellEntities = null;
		for (int i = 0; i < cellSpawns.length; ++i) {
			cellSpawns[i] = null;
		}
		cellSpawns = null;
		for (int i = 0; i < spawnRecords.length; ++i) {
			spawnRecords[i] = null;
		}
		spawnRecords = null;
		for (int i = 0; i < entityRecords.length; ++i) {
			entityRecords[i] = null;
		}
		entityRecords = null;
		processedSlots = null;
		updatedSlots = null;
		blockedSlots = null;
		initialSpawns = null;
		// The link arrays exist only when extended data was read.
		if (extendedDataPresent) {
			for (int i = 0; i < extraRecords.length; ++i) {
				extraRecords[i] = null;
			}
			extraRecords = null;
			for (int i = 0; i < linkTargets.length; ++i) {
				for (int i2 = 0; i2 < linkTargets[i].length; ++i2) {
					linkTargets[i][i2] = null;
				}
				linkTargets[i] = null;
			}
			linkTargets = null;
			for (int i = 0; i < linkPairs.length; ++i) {
				linkPairs[i] = null;
			}
			linkPairs = null;
			for (int i = 0; i < cellLinks.length; ++i) {
				cellLinks[i] = null;
			}
			cellLinks = null;
		}
		GameCanvas.images[5] = null;
		GameCanvas.images[6] = null;
		GameCanvas.images[7] = null;
		GameCanvas.images[11] = null;
		System.gc();
	}

}

/*
 * Keeps 22 slots of { item id, count } pairs, stacks pickups up to 9, and draws a sliding strip of
 * the current slot with up to two neighbours on each side. Removals empty a slot and call
 * shiftSlots, which pulls later slots down so filled slots stay at the front. currentSlot and
 * lastSlot are static, so every instance shares one cursor. handleKey moves the cursor and
 * restarts the name label. paint must run every frame for slideOffset to animate. useItem acts on
 * the current slot's id through the owning Level and its Player2 actor.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.ActorAnimation;
import com.obvilio.util.GraphicsUtil;

public final class Inventory {

	/**
	 * Index into slots of the selected item; paint draws around it and useItem acts on it.
	 */
	static int currentSlot = 0;
	/**
	 * Index of the slot most recently filled with a new id, or -1; handleKey uses it as the
	 * rightmost cursor position.
	 */
	static int lastSlot;

	private Level owner;
	private Sprite itemSprite;

	/**
	 * When true, paint also draws the panel background and the arrow marks.
	 */
	boolean visible;
	/**
	 * Set by handleKey and cleared after paint draws the arrow once, so an arrow shows for one
	 * frame per key press.
	 */
	private boolean leftPressed;
	private boolean rightPressed;
	/**
	 * Frames left for the name label; set to 20 and counted down by paint only while the strip is
	 * fully in.
	 */
	private int scrollDelay;
	public boolean selected;

	/**
	 * Indexed by item id and given to the owner as bonusValue on pickup. getItemWidth returns the
	 * same number for each id except 3, 11, 12 and 16, where it returns -1.
	 */
	private int[] itemIds = { 23, 48, 25, 34, 36, 22, 37, 46, 47, 53, 54, 52,
			51, 49, 50, 55, 6, 45, 44, 43, 24, 42 };
	private int baseX;

	private int baseY;
	private int slotGap;
	/**
	 * 34 means hidden and 0 means fully shown; it is added to every y position drawn.
	 */
	private int slideOffset;
	private boolean sliding;
	private boolean slidingIn;

	protected String[] itemNames = { "Элексир", "Н 7", "Факел", "Н 4", "Н 14",
			"Н 2", "Н 25", "Н 11", "Н 13", "Череп", "Звук", "Н 17", "Н 23",
			"Н 5", "Н 6", "Н 16", "Н 15", "Н 18", "Пузырек", "Реагент", "Н 9",
			"Обойма" };

	protected String[] itemDescriptions = { "Восстанавливает одну жизнь", "Н 1",
			"Освещает путь", "Куда то вставляется", "Н 3", "Н 22", "Н 12",
			"Куда то вставляется", "Куда то вставляется",
			"Куда то вставляется", "Куда то вставляется",
			"Куда то вставляется", "Куда то вставляется",
			"Куда то вставляется", "Куда то вставляется",
			"Куда то вставляется", "", "Н 19",
			"Спец.вещество", "Бутыль с реагентом", "Н 20", "Для чего то" };

	/**
	 * Prefixes a fixed prompt to the item's name, except id 13, which gets its own string.
	 */
	protected final String getItemName(int i) {
		switch (i) {
		default:
			return "Вставьте " + itemNames[i];
		case 13:
			return "Н 24";
		}
	}

	// Each slot holds { item id, count }; an id of -1 marks an empty slot.
	int[][] slots;
	
	/**
	 * Sprite set 37 is loaded first if needed, because the layout reads its frame-0 measures.
	 * baseX comes from 208 and the first measure, and paint passes it as the y of each icon. baseY
	 * is 88, half the 176 used in setClip, and paint passes it as the x.
	 */
	public Inventory(Level level) {
		slots = new int[22][2];
		clearSlots();
		itemSprite = Sprite.create(42, ActorAnimation.get(42));
		this.owner = level;
		if (com.obvilio.engine.Sprite.getSprite(37) == null) {
			com.obvilio.engine.Sprite.loadSprite(37, 1);
		}
		com.obvilio.engine.Sprite set = com.obvilio.engine.Sprite
				.getSprite(37);
		this.baseX = (208 - set.getFrameDurations(0) / 2);
		this.baseY = (176 / 2);
		// Spacing between neighbouring icons: the second frame-0 measure minus 1.
		this.slotGap = (set.getFrameIndices(0) - 1);
		resetCursor();
	}

	private void clearSlots() {
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = 0;
		}
		lastSlot = -1;
	}

	/**
	 * While the owner's state is not 4, the pickup is announced and its itemIds entry is set as
	 * bonusValue. The scan stops at the first slot holding the id (adding 1, capped at 9) or the
	 * first empty slot (taking the id). Because filled slots stay at the front, an id never gets a
	 * second slot. If all 22 slots hold other ids, the item is dropped. lastSlot moves only when a
	 * new slot is used.
	 */
	public final void addItem(int item) {
		if (this.owner.state != 4) {
			this.owner.showMessage("Найден: " + itemNames[item]);
			this.owner.bonusValue = this.itemIds[item];
		}
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == item) {
				slots[i][1] += 1;
				if (slots[i][1] >= 9) {
					slots[i][1] = 9;
				}
				return;
			}
			if (slots[i][0] == -1) {
				slots[i][0] = item;
				slots[i][1] += 1;
				lastSlot = i;
				return;
			}
		}
	}

	/**
	 * The same scan as addItem, with no message, adding amount at once; for example a count of 7
	 * plus 5 gives 12, which is capped to 9.
	 */
	public final void addItems(int itemIndex, int amount) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == itemIndex) {
				slots[i][1] += amount;
				if (slots[i][1] >= 9) {
					slots[i][1] = 9;
				}
				return;
			}
			if (slots[i][0] == -1) {
				slots[i][0] = itemIndex;
				slots[i][1] += amount;
				lastSlot = i;
				return;
			}
		}
	}

	/**
	 * Ids with no case, including the -1 of an empty slot, do nothing. Case 4 falls through into
	 * case 2 only when neither blackout nor spotlight is set. Ids 7 to 10 and 13 to 15 only change
	 * the player's state and set selected; none of them removes the item here.
	 */
	public final void useItem() {
		Player2 player = (Player2) this.owner.getMainActor();

		switch (slots[currentSlot][0]) { 
		default:
			return;
		case 0: {
			// The pet's frame is saved before addAmmo and setFrame(2) change it.
			Player2.savedState = player.pet.frameIndex;
			boolean isFull = ((Player2) owner.getMainActor()).addAmmo();	
			if (isFull) {			
				player.pet.setFrame(2);
				this.removeCurrent();
			} else {
				owner.showMessage("Всё заполнено");
			}
		}
		break;
		case 4:
			if (owner.spotlight && !owner.effectActive) {
				owner.effectActive = true;
			}
			if (owner.effectActive) {
				owner.showMessage("Н 8");
			}
			if (owner.blackout && !owner.spotlight) {
				owner.showMessage("Н 21");
			}
			if (owner.blackout || owner.spotlight) return;
		case 2:
			if (this.owner.blackout) {
				player.showBubble();
				return;
			}
			this.owner.showMessage("Использовано");
			return;
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
		case 15:
			if (player.enemyNear) {
				player.changeState(10, 0);
				player.setState(9);
				this.selected = true;
				return;
			}
			owner.showMessage("Использовано");
			return;
		case 6:
			player.startBounce();
			return;
		case 21:
			owner.showMessage("Использовано");
			return;
		case 18:
			// Id 18 needs the pet in frame 1, and id 19 below needs frame 5; otherwise only a
			// message is shown.
			if (player.pet.frameIndex == 1) {
				player.pet.setFrame(2);
				player.stopLeft();
				removeCurrent();
				return;
			}
			owner.showMessage("Всё заполнено");
			return;
		case 19:
			if (player.pet.frameIndex == 5) {
				player.pet.setFrame(2);
				player.stopRight();
				removeCurrent();
				break;
			}
			owner.showMessage("Всё заполнено");
			break;
		case 5:
			// Only one grappler at a time: if a bound active actor of type 39 exists, nothing
			// happens. A new one with no target is removed at once.
			int[] count = new int[1];
			Sprite[] actors = this.owner.collectActiveActors(count);
			for (int i = 0; i < count[0]; i++) {
				Sprite sprite = actors[i];
				if ((sprite.bound) && (sprite != null)) {
					if (sprite.type == 39)
						return;
				}
			}
			Grappler grappler = (Grappler) this.owner
					.spawnActor(39, -1);
			if (grappler == null) {
				return;
			}
			int nearest = grappler.findTargetIndex();
			if (nearest == -1) {
				grappler.die();
				this.owner.showMessage("Н 10");
				return;
			}
			// Positions are fixed point, and >> 10 gives pixels. The rope starts 44 pixels above
			// the player and 16 pixels to the side, +16 when mirrored and -16 otherwise.
			if (player.mirrored) {
				grappler.initRope(0, (player.posX >> 10) + 16,
						(player.posY >> 10) - 44, nearest);
			} else {
				grappler.initRope(0, (player.posX >> 10) - 16,
						(player.posY >> 10) - 44, nearest);
			}
			grappler.changeState(1);
			player.startCapture();
			break;
		}
	}

	/**
	 * Takes one from the current slot. At zero the slot is emptied and compacted, and lastSlot
	 * drops by one unless it is already negative.
	 */
	protected final void removeCurrent() {
		slots[currentSlot][1] -= 1;
		if (slots[currentSlot][1] <= 0) {
			slots[currentSlot][1] = 0;
			slots[currentSlot][0] = -1;
			shiftSlots();
			if (lastSlot < 0) return;
			lastSlot -= 1;
		}
	}

	/**
	 * shiftSlots only works on currentSlot, so the cursor is pointed at the emptied slot and
	 * restored afterwards. The restored index may now hold a different item that was shifted down.
	 */
	protected final void removeItem(int value) {
		slots[value][1] -= 1;
		if (slots[value][1] <= 0) {
			int savedSlot = currentSlot;
			currentSlot = value;
			slots[value][1] = 0;
			slots[value][0] = -1;
			shiftSlots();
			currentSlot = savedSlot;
			if (lastSlot < 0) return;
			lastSlot -= 1;
		}
	}

	/**
	 * Empties every slot holding the id, without counting down. The cursor is left wherever the
	 * last shiftSlots put it.
	 */
	protected final void removeAllOf(int itemIndex) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == itemIndex) {
				slots[i][1] = 0;
				slots[i][0] = -1;
				currentSlot = i;
				shiftSlots();
				if (lastSlot < 0) continue;
				lastSlot -= 1;
			}
		}
	}

	// Closes the gap at the current slot by pulling later slots down,
	// or moves the cursor back when nothing follows it.
	private void shiftSlots() {
		// Example: counts [3, 0, 5, 2, 0] with currentSlot 1 become [3, 5, 2, 0, 0], and the pull
		// stops at the first empty slot. Counts [3, 4, 0] with currentSlot 2 take the first
		// branch: slots 0 and 1 are filled, so the cursor moves back to 1.
		boolean shifted = false;
		if ((currentSlot + 1 >= slots.length)
				|| (slots[(currentSlot + 1)][1] <= 0)) {
			if ((shifted) || (currentSlot - 1 < 0)
					|| (slots[(currentSlot - 1)][1] <= 0))
				return;
			for (int i = currentSlot; i > 0; i--) {
				if (slots[(i - 1)][1] <= 0) {
					return;
				}
			}
			if (currentSlot > 0) {
				currentSlot -= 1;
			}
		} else {
			for (int i = currentSlot; i < slots.length - 1; i++) {
				if (slots[(i + 1)][1] <= 0)
					break;
				slots[i][1] = slots[(i + 1)][1];
				slots[i][0] = slots[(i + 1)][0];
				slots[(i + 1)][1] = 0;
				slots[(i + 1)][0] = -1;
				shifted = true;
			}
		}
	}

	/**
	 * The downward scan leaves currentSlot at the lowest index of 1 or more whose id is above 0,
	 * or 0 if none is. Example: ids [0, 3, 7, -1 …] give 1. After clearSlots every id is -1, so it
	 * gives 0.
	 */
	private void resetCursor() {
		currentSlot = 0;
		for (int i = slots.length - 1; i > 0; i--) {
			if (slots[i][0] > 0) {
				currentSlot = i;
			}
		}
		lastSlot = -1;
	}

	/**
	 * With paint moving 5 per frame, the slide in takes 7 frames: 34, 29 and so on down to -1,
	 * clamped to 0.
	 */
	public final void startSlide() {
		this.slideOffset = 34;
		this.sliding = true;
		this.slidingIn = true;
	}

	/**
	 * Reverses the slide: paint then climbs back to 34, clamps there and clears sliding, after
	 * which paint draws nothing.
	 */
	public final void stopSlide() {
		this.slidingIn = false;
	}

	public final int getSlideOffset() {
		return this.slideOffset;
	}

	public final void paint(Graphics g) {
		if (!this.sliding) return;
		if (this.slidingIn) {
			this.slideOffset -= 5;
			if (this.slideOffset <= 0) {
				this.slideOffset = 0;
			}
		}
		if (!this.slidingIn) {
			this.slideOffset += 5;
			if (this.slideOffset >= 34) {
				this.slideOffset = 34;
				this.sliding = false;
			}
		}
		if (com.obvilio.engine.Sprite.getSprite(37) == null) {
			com.obvilio.engine.Sprite.loadSprite(37, 1);
		}
		com.obvilio.engine.Sprite set = com.obvilio.engine.Sprite.getSprite(37);
		int mapTileX = this.owner.getInput().cameraX >> 10;
		int mapTileY = this.owner.getInput().cameraY >> 10;
		// cameraX and cameraY are shifted down to pixels. 90112 is 88 pixels in fixed point,
		// placing itemSprite at mid-width, and the y follows the panel height plus slideOffset.
		this.itemSprite.posX = ((mapTileX << 10) + 90112);
		this.itemSprite.posY = ((mapTileY << 10) + (208 - set.getFrameDurations(0) / 2 << 10)
				+ (this.slideOffset << 10));
		this.itemSprite.render(g, mapTileX, mapTileY);
		g.setClip(0, 0, 176, 208);
		if (this.visible) {
			set.paint(g, 88 - set.getFrameIndices(0) / 2, 208 - set.getFrameDurations(0)
					+ this.slideOffset, 32);
			if (this.leftPressed) {
				set.paint(g, 30, 208 - set.getFrameDurations(0) / 2 - 8, 33);
				this.leftPressed = false;
			}
			if (this.rightPressed) {
				// The same frame code as the left arrow's 33, with bit 31 added.
				set.paint(g, 146, 208 - set.getFrameDurations(0) / 2 - 8,
						-2147483615);
				this.rightPressed = false;
			}
		}
		// getItemWidth's result is used as a frame of sprite set 37. Slots giving -1 or less draw
		// nothing: empty slots and ids 3, 11, 12 and 16.
		if (getItemWidth(this.slots[currentSlot][0]) > 0) {
			set.paint(g, this.baseY
					- set.getFrameIndices(getItemWidth(this.slots[currentSlot][0])) / 2,
					this.baseX
							- set.getFrameDurations(getItemWidth(this.slots[currentSlot][0])) / 2
							+ this.slideOffset,
					getItemWidth(this.slots[currentSlot][0]));
		}
		if (currentSlot - 1 >= 0) {
			if (getItemWidth(this.slots[(currentSlot - 1)][0]) > 0) {
				set.paint(
						g,
						this.baseY
								- set.getFrameIndices(getItemWidth(this.slots[(currentSlot - 1)][0])) / 2
								- this.slotGap, this.baseX
								- set
										.getFrameDurations(getItemWidth(this.slots[(currentSlot - 1)][0])) / 2
								+ this.slideOffset,
						getItemWidth(this.slots[(currentSlot - 1)][0]));
			}
		}
		if (currentSlot - 2 >= 0) {
			if (getItemWidth(this.slots[(currentSlot - 2)][0]) > 0) {
				set.paint(
						g,
						this.baseY
								- set.getFrameIndices(getItemWidth(this.slots[(currentSlot - 2)][0])) / 2
								- (this.slotGap << 1), this.baseX
								- set
										.getFrameDurations(getItemWidth(this.slots[(currentSlot - 2)][0])) / 2
								+ this.slideOffset,
						getItemWidth(this.slots[(currentSlot - 2)][0]));
			}
		}
		if (currentSlot + 1 < this.slots.length) {
			if (getItemWidth(this.slots[(currentSlot + 1)][0]) > 0) {
				set.paint(
						g,
						this.baseY
								- set.getFrameIndices(getItemWidth(this.slots[(currentSlot + 1)][0])) / 2
								+ this.slotGap, this.baseX
								- set
										.getFrameDurations(getItemWidth(this.slots[(currentSlot + 1)][0])) / 2
								+ this.slideOffset,
						getItemWidth(this.slots[(currentSlot + 1)][0]));
			}
		}
		if (currentSlot + 2 < this.slots.length) {
			if (getItemWidth(this.slots[(currentSlot + 2)][0]) > 0) {
				set.paint(

						g,
						this.baseY
								- set.getFrameIndices(getItemWidth(this.slots[(currentSlot + 2)][0])) / 2
								+ (this.slotGap << 1), this.baseX
								- set
										.getFrameDurations(getItemWidth(this.slots[(currentSlot + 2)][0])) / 2
								+ this.slideOffset,
						getItemWidth(this.slots[(currentSlot + 2)][0]));
			}
		}
		// The label is drawn only when the strip is fully in, scrollDelay is positive and the slot
		// is filled. Each frame counts it down, so a cursor move shows the name and count for 20
		// frames.
		if (this.slideOffset != 0) return;
		if (this.scrollDelay <= 0) return;
		if (this.slots[currentSlot][0] < 0) return;		
		this.scrollDelay -= 1;
		g.setClip(0, 0, 176, 208);
		GraphicsUtil.drawOutlinedString(
				g,
				this.itemNames[this.slots[currentSlot][0]] + " X "
						+ this.slots[currentSlot][1], 88,
				172 - this.owner.getInput().hudOffset, GameWorld.colorGreen,
				GameWorld.colorWhite, 17);
	}

	/**
	 * Public item numbers go through mapItemId first, so getCount(2) looks up id 19; an absent id
	 * gives 0.
	 */
	public final int getCount(int item) {
		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i][0] == mapItemId(item)) {
				return this.slots[i][1];
			}
		}
		return 0;
	}

	public final String getName(int item) {
		return this.itemNames[mapItemId(item)];
	}

	public final String getDescription(int item) {
		return this.itemDescriptions[mapItemId(item)];
	}

	/**
	 * Maps 1, 2 and 3 to ids 18, 19 and 21; every other number, including 0, is returned
	 * unchanged.
	 */
	public final int mapItemId(int item) {
		switch (item) {
		case 0:
			item = 0;
			break;
		case 1:
			item = 18;
			break;
		case 2:
			item = 19;
			break;
		case 3:
			item = 21;
		}
		return item;
	}

	/**
	 * The strings are matched by reference, which holds for literals because Java interns them.
	 * Both keys can act in one call. Left clamps at 0 and restarts the label only if the cursor
	 * moved. Right clamps to lastSlot, or to 0 when lastSlot is -1. For example, with lastSlot 3
	 * and the cursor at 3, right returns it to 3 without restarting the label.
	 */
	protected final void handleKey(String left, String right) {
		if (left == "left") {
			this.leftPressed = true;
			currentSlot -= 1;
			if (currentSlot < 0) {
				currentSlot = 0;
			} else {
				this.scrollDelay = 20;
			}
		}
		if (right == "right") {
			this.rightPressed = true;
			currentSlot += 1;
			if (currentSlot >= lastSlot + 1) {
				if (lastSlot < 0) {
					currentSlot = (lastSlot + 1);
					return;
				}
				currentSlot = lastSlot;
				return;
			}
			this.scrollDelay = 20;
		}
	}

	public final void resetScrollDelay(int item) {
		this.scrollDelay = 20;
	}

	public final int getWidth(int item) {
		return getItemWidth(mapItemId(item));
	}

	public final int getItemWidth(int item) {
		switch (item) {
		case 0:
			return 23;
		case 1:
			return 48;
		case 2:
			return 25;
		case 4:
			return 36;
		case 5:
			return 22;
		case 6:
			return 37;
		case 7:
			return 46;
		case 8:
			return 47;
		case 9:
			return 53;
		case 10:
			return 54;
		case 13:
			return 49;
		case 14:
			return 50;
		case 15:
			return 55;
		case 17:
			return 45;
		case 18:
			return 44;
		case 19:
			return 43;
		case 20:
			return 24;
		case 21:
			return 42;
		}
		return -1;
	}
}

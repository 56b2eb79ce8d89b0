package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	private GameData gameData;
	private GameScreen game;
	private int textWidth;
	StringBuffer infoBuilder;
	public int state;
	private boolean isOpen;
	private int scrollOffset;
	private int frameTick;
	private int boxY;
	public static int textColor;
	public static int[][] itemTable;
	private static int countIndex;
	private static int idIndex;
	private static int attackIndex;
	private static int defenseIndex;
	private static int comboColumn;
	private static int kindFifth;
	private static int itemIdColumn;
	public int[][] equipSlots;
	private String detailText;
	private String[] wrappedLines;
	private String buyText;
	private String[] dialogLines;
	private static final String[] statLabels;
	private static final String[] markupTags;
	StringBuffer detailBuf;
	StringBuffer levelBuf;
	public Sprite cardSprites;
	public Sprite spriteSheet;
	private int cellWidth;
	private int cellHeight;
	private int animFrame;
	private int columns;
	private int rows;
	private int cursorIndex;
	private int isLastPage;
	private static final String[] labels;
	private int boxY3;
	private int boxHeight;
	private int gold;
	private int textX2;
	private int bagCapacity;
	public int scrollY;
	private int visibleLines;
	public int agilityPower;
	private int scrollSpeed;
	private static final String[] itemNames;
	private int[][] itemSkills;
	private int[][] skillLevels;
	private int activeIndex;
	private int focusIndex;
	private int[] actionCodes;
	private int actionIndex;
	private int[] costList;
	private int lastAction;
	int mode2;
	int saveVersion;
	private static final String[] purchaseNames;
	int offsetX;
	int actionTicks;
	private int cursorIndex2;
	private int cachedValue;
	private int attackBonus;
	public int[][] attackTable;
	public int dialogWidth;
	public int dialogHeight;
	private int eventFlag;
	int mapOffsetX;
	int mapOffsetY;
	int mapRoomCount;
	public int frameSkip;
	private static int lineHeight;
	private int alignMode;
	int eventCount;
	int actionPending;
	String dialogText;
	String confirmText;
	int menuSelection;
	int menuPage;
	int maxCount;
	int buttonFlags;
	int enemyCount;
	int count;
	int bossLevel;
	int bossGold;
	public static int defaultTab;
	int cellIndex;
	public int contentHeight;
	public int contentWidth;
	public int bestScore;
	public int textBaseY;
	public int fontHeight;
	public int[] dirtyFlags;
	private int anchorX;
	private int animStep;
	private static String[] dialogTexts;
	private int pendingFire;
	public int hitCount;
	public int extraCount;
	public int[] extraIds;
	private int blinkMax;
	private int contextScroll;
	private int[] dirtySlots;
	private int tempIndex;

	private void purchaseSelected() {
		int item = actionCodes[actionIndex];
		// Only action codes whose bits 16 to 19 equal 1 (0x10000) go through this purchase path,
		// and the low 16 bits are the item id. Any other code opens dialog 33.
		if ((item & 0xf0000) == 65536) {
			item &= 0xffff;
			costList = getMaterialNeeds(item);

			// The purchase proceeds only when every entry from getMaterialNeeds is zero. Any
			// nonzero entry opens dialog 7 instead, and no coins or items change.
			boolean hasCost = false;
			for (int i = 0; i < costList.length; i++) {
				if (0 != costList[i]) {
					hasCost = true;
					break;
				}
			}
			if (!hasCost) {
				if (game.coins < gameData.getCharmPrice(item)) {
					openDialog(9, false, 16);
				} else if (itemTable[activeIndex][itemIdColumn] == -1
						|| lastAction != 0) {
					assignItem(activeIndex, item);
					game.coins -= gameData.getCharmPrice(item);

					for (int i = 0; i < costList.length; i++) {
						int needTotal = gameData.getCharmCost(item, i);
						// Each cost packs an item id and a count as id * 100 + count. For example,
						// 1203 consumes 3 of item 12.
						int first = needTotal / 100;
						consumeItem2(first, needTotal - first * 100);
					}

					openDialog(9, false, 15);

					// Cleared after a successful purchase, so replacing another occupied slot
					// needs lastAction set again.
					lastAction = 0;
				} else {
					openDialog(9, false, 14);
				}
			} else {
				openDialog(7, false, 0);
			}
		} else {
			openDialog(9, false, 33);
		}

		dialogLines = null;
		buyText = null;
	}

	public void removeItem(int itemId) {
		gameData.reduceUseCount(itemId, -1);

		// Every row holding this id is zeroed, not just the first, so all stacks of the item leave
		// the table.
		for (int mi = 0; mi < itemTable.length; ++mi) {
			if (itemTable[mi][idIndex] == itemId
					&& itemTable[mi][countIndex] > 0) {
				itemTable[mi][countIndex] = 0;
			}
		}
	}

	public void consumeItem2(int itemId, int counts) {
		int needs = counts;
		gameData.reduceUseCount(itemId, counts);

		// Rows are drained in table order, and a row that covers the rest of the need absorbs it
		// and stops the loop. If the matching rows hold fewer than counts in total, they are all
		// zeroed and the shortfall is dropped.
		for (int mi = 0; mi < itemTable.length; ++mi) {
			if (itemTable[mi][idIndex] == itemId
					&& itemTable[mi][countIndex] > 0) {
				if (itemTable[mi][countIndex] >= needs) {
					itemTable[mi][countIndex] -= needs;
					if (itemTable[mi][countIndex] < 0)
						itemTable[mi][countIndex] = 0;
					break;
				} else {
					needs -= itemTable[mi][countIndex];
					itemTable[mi][countIndex] = 0;
					if (needs == 0)
						break;
				}
			}

		}
	}

	public void renderMenu(Graphics g) {
		switch (state) {
		// State 0 initialises for one frame and then advances to state 1, where all drawing
		// happens.
		case 0:
			saveVersion = 0;

			if (alignMode == 0) {
				openDialog(10, false, 0);

				mode2 = 0;
			}

			eventCount = 0;
			state++;

			break;

		case 1:
			if (alignMode == 0) {
				// mode2 0 is the buy/sell choice, 1 the buy page and 2 the sell page. Upgrade mode
				// (alignMode not 0) always uses drawPage.
				if (mode2 == 1) {
					drawPage(g);
				} else if (mode2 != 0) {
					switch (menuPage) {
					case 0:
						isLastPage = 0;
						cursorIndex2 = 0;
						attackBonus = 0;
						resetLayout();
						menuPage++;
						break;
					case 1:
						int _x = mapOffsetX;
						int _y = mapOffsetY;

						drawPanelFrame(g, _x, _y, dialogWidth, dialogHeight);

						g.setClip(0, 0, 240, 320);
						g.setColor(textColor);
						g.drawString("出售道具", 120, _y + 15,
								Graphics.TOP | Graphics.HCENTER);
						drawGrid(g, 120 - columns / 2 * 16 - 22, 90, columns,
								rows, 18, 18, cursorIndex2);
						drawItemPreview(g, 120, mapOffsetY + dialogHeight
								- 24);
						drawBuyInfo(g);
						// Grid input is read only when no action is pending and no panel is open.
						if (actionPending == 0 && isOpen == false) {
							updateSellInput();
						}
						break;
					default:
						break;
					}
				}
			} else {
				drawPage(g);
			}

			if (isOpen) {
				updateScreen();
			}
			// The panel is drawn last so it overlays the page.
			drawPanel(g);
			break;

		default:
			break;
		}
	}

	private void drawButtons(Graphics g) {
		int x = mapOffsetX;
		int y = mapOffsetY;
		int w = offsetX;
		int h = actionTicks;

		g.setClip(0, 0, 240, 320);
		drawBackground(g, x, y, w, h);
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < purchaseNames.length; ++i) {
			if (i != saveVersion) {
				g.setColor(0x3DED8C);
			} else {
				g.setColor(0xFEDA69);
			}
			// The (i - 1) term centres entry 1 vertically, with the other entries one font line
			// plus 3 px above or below it.
			g.drawString(purchaseNames[i], x + (w >> 1), y + (h >> 1)
					+ (i - 1) * (game.getHost().fontHeight + 3), Graphics.TOP
					| Graphics.HCENTER);
		}

		game.uiSprites.paint(g, x + 3, y + h
				- game.uiSprites.getFrameDurations(27) - 3, 27);
		game.uiSprites.paint(g, x + w
				- game.uiSprites.getFrameIndices(26) - 2, y + h
				- game.uiSprites.getFrameDurations(26) - 3, 26);
	}

	private void handleKeys() {
		switch (game.engineCanvas.getKeyPressed()) {
		// Keys 4 and 8 both toggle between the two choices.
		case 4: {
			if (saveVersion == 0) {
				saveVersion = 1;
			} else {
				saveVersion = 0;
			}
		}
			break;

		case 8: {

			if (saveVersion == 0) {
				saveVersion = 1;
			} else {
				saveVersion = 0;
			}
		}
			break;

		case 16:
		case 65536: {
			this.setPanelOpen(false);

			if (saveVersion == 0) {
				mode2 = 1;
			} else {
				mode2 = 2;
			}
		}
			break;

		case 131072: {
			exitShop();
		}
			break;

		default:
			break;
		}

		// Clearing keys makes each press act on only one frame.
		game.engineCanvas.clearKeys();
	}

	/*****************************************************************************
	 * 
	 * 设置背包物品
	 * 
	 ****************************************************************************/

	public void setItems(int[] bagItems, int mode) {
		this.alignMode = mode;
		// Copies only as many entries as both arrays hold. Rows past bagItems.length keep their
		// previous contents.
		for (int i = 0; i < bagItems.length && i < attackTable.length; ++i) {
			attackTable[i][1] = bagItems[i];
			attackTable[i][countIndex] = 1;
		}

		// Stats are filled only in buy mode and only for ids above zero.
		if (mode == 0) {
			for (int i = 0; i < attackTable.length; ++i) {
				if (attackTable[i][1] > 0) {
					attackTable[i][attackIndex] = gameData
							.getEquipCount(attackTable[i][1]);
					attackTable[i][defenseIndex] = gameData
							.getMaxLevel(attackTable[i][1]);
					attackTable[i][comboColumn] = gameData
							.getCost(attackTable[i][1]);

					attackTable[i][kindFifth] = gameData
							.getSlotIndex(attackTable[i][1]);
				}
			}
		}
	}

	/*****************************************************************************
	 * 
	 * 重置各种位置参数
	 * 
	 ****************************************************************************/

	private void resetLayout() {
		isLastPage = 0;

		cachedValue = -1;

		boxHeight = 80;
		gold = 120;
		// With gold at 120, this gives ((240 - 120) >> 1) + 3 = 63.
		textX2 = ((240 - gold) >> 1) + 3;

		// The text starts 10 px below the top of the info panel, at mapRoomCount + (lineHeight +
		// eventFlag) * 3.
		bagCapacity = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
		scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
		visibleLines = 0;

		agilityPower = 0;
		scrollSpeed = 2;

		wrappedLines = null;

		cursorIndex = 0;
		animFrame = 0;
	}

	public void drawPage(Graphics g) {
		switch (eventCount) {
		// Case 0 deliberately falls through, so the first frame both resets and draws the page.
		case 0:
			isLastPage = 0;
			cursorIndex2 = 0;
			attackBonus = 0;
			bossGold = 9;

			resetLayout();
			eventCount++;

		case 1:
			drawSellPage(g);
			if (isOpen == false) {
				updateInput();
			}
			break;

		default:
			break;
		}
	}

	private void drawSellPage(Graphics g) {
		int _x = mapOffsetX;
		int _y = mapOffsetY;

		drawTitleBar(g, _x, _y, dialogWidth, dialogHeight, 0);
		drawGrid2(g, 120 - columns / 2 * 16 - 22, 90,
				columns, rows, 18, 18, cursorIndex2);
		drawInfoPanel2(g);

		if (alignMode == 0) {
			drawItemName(g, 112, (_y) + dialogHeight - 30);
		} else {
			drawItemName(g, _x + 20, (_y) + dialogHeight - 42);
			int ox = _x + 20;
			int oy = (_y) + dialogHeight - 28;

			spriteSheet.paint(g, ox, oy, 41);
			GraphicsUtil.drawNumber(g, spriteSheet, ox
					+ spriteSheet.getFrameIndices(41) + 40, oy + 1,
					GameScreen.displayGold, false, 10);
		}
	}

	private void drawTitleBar(Graphics g, int _x, int _y, int w, int h, int offset) {
		drawPanelFrame(g, _x, _y, w, h);
		g.setClip(0, 0, 240, 320);
		g.setColor(textColor);
		if (alignMode == 0) {
			g.drawString("购买道具", 120, (_y) + 15, Graphics.TOP
					| Graphics.HCENTER);
		} else {
			g.drawString("升级招式", 120, (_y) + 15, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	private void resetCursor() {
		scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
		agilityPower = 0;
	}

	/*****************************************************************************
	 * 
	 * 响应玩家按键
	 * 
	 ****************************************************************************/

	private void updateInput() {
		// cachedValue is first set to the pre-key cursor, so the compare after a move detects a
		// real change. When it is -1, it stays -1 until the draw code seeds it.
		if (cachedValue != -1) {
			cachedValue = cursorIndex2;
		}

		switch (game.engineCanvas.getKeyPressed()) {
		case 1: {
			cursorIndex2 = (cursorIndex2 - 1) < 0 ? cursorIndex2 : cursorIndex2 - 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 2: {
			// The buy/upgrade grid has 15 cells, 0 to 14, and moves past either end are ignored.
			cursorIndex2 = (cursorIndex2 + 1) > 14 ? cursorIndex2 : cursorIndex2 + 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 4: {
			if (cursorIndex2 > (columns - 1)) {
				cursorIndex2 = cursorIndex2 - columns < 0 ? -1 : cursorIndex2
						- columns;
				resetCursor();
			}

			if (cursorIndex2 == -1) {
				cachedValue = -1;
			}
		}
			break;

		case 8: {
			cursorIndex2 = (cursorIndex2 + columns) > 14 ? cursorIndex2 : cursorIndex2 + columns;
			// resetCursor runs even when the move was clamped, so the text scroll restarts on
			// every down press.
			resetCursor();
		}
			break;

		case 16:
		case 65536: {
			if (alignMode == 0) {
				if (attackTable[cursorIndex2][idIndex] >= 0) {
					bossLevel = 1;
					openDialog(18, false, 0);
					actionPending = 1;
				}
			} else {
				if (attackTable[cursorIndex2][idIndex] >= 0) {
					int checkResult = upgradeRequirement(attackTable[cursorIndex2][1]);
					if (checkResult == -1) {
						openDialog(9, false, 23);
						break;
					}

					if (checkResult == -4) {
						openDialog(9, false, 22);
						break;
					}

					if (checkResult == -2) {
						openDialog(9, false, 24);
						break;
					}

					if (checkResult == -3) {
						openDialog(9, false, 25);
						break;
					}

					openDialog(11, false, 0);
					actionPending = 1;
				}
			}
		}
			break;

		case 131072: {
			if (alignMode == 0) {
				eventCount = 0;
				openDialog(10, false, 0);
				mode2 = 0;
			} else {
				exitShop();
			}
		}
			break;

		default:
			break;
		}

		// Cells past the first page (columns * rows) switch drawing to the second page, and
		// drawGrid2 offsets slot indices by one page.
		if (cursorIndex2 >= (columns * rows)) {
			isLastPage = 1;
		} else {
			isLastPage = 0;
		}

		game.engineCanvas.clearKeys();
	}

	private void exitShop() {
		// The pending dialog and scene state are cleared before the menu closes.
		game.currentScene.pendingDialog = null;

		GameScene.sceneState = 0;
		exitMenu();
		setPanelOpen(false);
	}

	/**
	 * An empty table returns true here, and also from allItemsFilled.
	 */
	public static boolean allItemsEmpty() {
		for (int mi = 0; mi < itemTable.length; ++mi) {
			if (itemTable[mi][countIndex] > 0) {
				return false;
			}
		}
		return true;
	}

	/*****************************************************************************
	 * 
	 * 检查背包是否已经装满了
	 * 
	 ****************************************************************************/

	public static boolean allItemsFilled() {
		for (int mi = 0; mi < itemTable.length; ++mi) {
			if (itemTable[mi][countIndex] <= 0) {
				return false;
			}
		}
		return true;
	}

	/*****************************************************************************
	 * 
	 * 检查当前钱是否足够买此物品，金币不足时返回 true
	 * 
	 ****************************************************************************/

	public boolean canAfford() {
		return game.coins < gameData.getEquipStat(attackTable[cursorIndex2][1])
				* bossLevel;
	}

	public void drawConfirmDialog2(Graphics g, int _x, int _y, int _w, int _h) {
		StringBuffer sb = new StringBuffer();
		if (alignMode == 0) {
			this.contentHeight = _h;
			this.contentWidth = _w;
			textBaseY = _y + 10;

			sb.append("花费").append(
					gameData.getEquipStat(attackTable[cursorIndex2][1])
							* bossLevel).append("金币要买道具").append(
					gameData.getEquipName(attackTable[cursorIndex2][1]))
					.append("确定吗?");

			dialogText = sb.toString();
			drawBackground(g, _x, _y, _w, _h);
		} else {
			sb.append("要消耗1技能点，");

			dialogText = gameData.getItemGroup(getItemId(cursorIndex2))
					+ "金币,";
			confirmText = "要升级吗？";

			// Upgrade mode draws three text lines, so the box grows by one font line.
			_h += game.getHost().fontHeight;
			drawBackground(g, _x, _y, _w, _h);
		}

		if (alignMode == 0) {
			if (menuSelection == 0) {
				dialogLines = null;
				dialogLines = wrapText(dialogText, g.getFont(),
						contentWidth - 14);
				rebuildLines();
				// The text is wrapped once per dialog opening, not on every frame.
				menuSelection = 1;
				scrollOffset = 0;
			}

			if (wrappedLines != null) {
				this.bestScore = _x + _w / 2 - textWidth / 2;
			}

			frameTick = ((contentHeight / game.getHost().fontHeight) - 2)
					+ 10;

			g.setClip(0, 0, 240, 320);
			drawLines(g, dialogLines, bestScore, textBaseY, contentWidth,
					contentHeight, scrollOffset, textBaseY, false, 1, null,
					textColor);
		} else {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xC44100);

			g.drawString(sb.toString(), 120, (_y) + 15,
					Graphics.TOP | Graphics.HCENTER);

			g.drawString(dialogText, 120, (_y) + 15
					+ game.getHost().fontHeight, Graphics.TOP
					| Graphics.HCENTER);

			g.drawString(confirmText, 120, (_y) + 15
					+ game.getHost().fontHeight * 2, Graphics.TOP
					| Graphics.HCENTER);
		}

		game.uiSprites.paint(g, _x + 3, (_y) + _h
				- game.uiSprites.getFrameDurations(27) - 3, 27);
		game.uiSprites.paint(g, _x + _w
				- game.uiSprites.getFrameIndices(26) - 2, (_y) + _h
				- game.uiSprites.getFrameDurations(26) - 3, 26);
	}

	private int getPrice(int arg) {
		int itemId = getItemId(arg);
		if (itemId != -1) {
			// The returned value is used as the frame of cardSprites in drawSlot, or -1 for an
			// empty cell.
			return alignMode == 0 ? gameData.getEquipEffect(itemId) : gameData
					.getItemLevel(itemId);
		}

		return -1;
	}

	public int getItemId(int arg) {
		// A slot counts as empty when its count column is zero or less, whatever id it holds.
		if (attackTable[arg][countIndex] > 0) {
			return attackTable[arg][1];
		}
		return -1;
	}

	private void drawGrid2(Graphics g, int _x, int _y, int columns, int lines,
			int px, int py, int index) {
		switch (animFrame) {
		case 0:
			animFrame++;
		case 1:
			// The row wraps modulo lines, so on the second page the highlight sits at the same
			// screen row.
			int l = (index / columns) % lines;
			int c = index % columns;
			int x = _x, y = _y;
			g.setClip(0, 0, 240, 320);
			for (int h = 0; h < lines; ++h) {
				game.uiSprites.paint(g, x, y
						+ (game.uiSprites.getFrameDurations(13) - 1) * h, 13);
			}
			for (int j = 0; j < lines; ++j) {
				for (int i = 0; i < columns; ++i) {
					// Cells have a 3 px gap before each one. With px 18, column 2 starts at x + 9
					// + 36 = x + 45.
					int _x2 = x + (i + 1) * 3 + i * px;
					int _y2 = y + (j + 1) * 3 + j * py;

					// The slot index adds one full page of cells when isLastPage is 1.
					drawSlot(g, _x2, _y2, isLastPage * columns * lines + i + j
							* columns);

					if ((j == l) && (i == c)) {
						g.setColor(0xFEFECD);
						g.drawRect(_x2 - 2, _y2 - 2, cellWidth + 3,
								cellHeight + 3);
						g.setColor(0x000000);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/*****************************************************************************
	 * 
	 * 画CELL
	 * 
	 ****************************************************************************/

	private void drawSlot(Graphics g, int _x, int _y, int index) {
		int price = getPrice(index);
		if (price != -1) {
			int count = equippedQty(index);
			cardSprites.paint(g, _x, _y, price);

			// A count is drawn only for stacks larger than one.
			if (count > 1) {
				GraphicsUtil.drawNumber(g, spriteSheet, _x + cellWidth, _y + cellHeight - 6, count, false, 20);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	private void buildItemInfo(int itemId) {
		detailText = new StringBuffer(gameData.getItemName(itemId)).append('&')
				.append("需要技能点数1点").append('&').append("需要金钱：").append(
						gameData.getItemGroup(itemId)).append('&').append(
						gameData.getItemDesc(itemId)).toString();
	}

	private void drawInfoPanel2(Graphics g) {
		int _x = (240 - gold) >> 1;
		int _y = mapRoomCount + (lineHeight + eventFlag) * 3;
		int _w = gold;
		int _h = boxHeight - 5;
		drawStatusPanel(g, _x, _y, _w, _h, false);

		int item = -1;
		// The text is rebuilt only on a frame where the cursor differs from cachedValue. On other
		// frames the previous wrappedLines keep being drawn.
		if(cursorIndex2 != -1 || cachedValue != -1) {
			if(cursorIndex2 != cachedValue) {
				item = cursorIndex2;
				if(getItemId(item) == -1) {
					detailText = null;
				} else {
					if(alignMode == 0) {
						setInfoText(item, 2);
					} else {
						buildItemInfo(getItemId(item));
					}
				}
			}
		}

		if (item != -1) {
			if (detailText == null) {
				detailText = "";
			}

			wrappedLines = wrapText(detailText, g.getFont(), gold - 6);
			rebuildLines();
			if (wrappedLines != null) {
				textX2 = 120 - (textWidth / 2);
			}
		}
		if (drawLines(g, wrappedLines, textX2, scrollY - 2, gold, g.getFont().getHeight() * 3 - 2, 0, bagCapacity - 2, true, 0, null, textColor)) {
			scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
			agilityPower = 0;
		} else if (wrappedLines.length > 2) {
			if (agilityPower++ > 10) {
				scrollY -= scrollSpeed;
			}
		}

		// The first cell seen after a reset seeds cachedValue, so later frames skip the rebuild
		// until the cursor moves.
		if (cachedValue == -1 && cursorIndex2 != -1) {
			cachedValue = cursorIndex2;
		}
	}

	public void setInfoText(int e, int tid) {
		int l = 0;
		int i;
		switch (tid) {
		// tid selects the source. 0 reads itemTable through itemIndex, 1 reads equipSlots through
		// equippedId, and 2 reads the shop grid through getItemId.
		case 0:
			l = itemIndex(e);
			break;
		case 1:
			l = equippedId(e);
			break;
		case 2:
			l = getItemId(e);
			break;
		default:
			break;
		}
		if (l == -1) {
			detailText = null;
			return;
		}

		int desc = -1;

		// Both buffers are shared fields and are cleared on every call, so the text from the
		// previous call never leaks in.
		detailBuf.delete(0, detailBuf.length());
		int flag = gameData.getEquipCategory(l);

		levelBuf.delete(0, levelBuf.length());
		if (flag != -1) {
			// A category other than -1 prefixes the name as "@" plus the category and closes it
			// with '|'.
			levelBuf.append("@").append(flag);
			detailBuf.append((Object) levelBuf).append(
					gameData.getEquipName(l)).append('|');
		} else {
			detailBuf.append(gameData.getEquipName(l));
		}

		detailBuf.append("&");

		switch (tid) {
		case 0:
			for (i = attackIndex; i <= kindFifth; i++)
				appendStatLine(e, i);

			if (gameData.getEquipStat(itemIndex(e)) != 0) {
				detailBuf.append("售价：").append(
						gameData.getEquipStat(itemIndex(e)) / 10)
						.append("&");
			} else {
				detailBuf.append("该道具不能出售").append("&");
			}

			appendLevelReq(l);

			if (itemTable[e][itemIdColumn] != -1) {
				for (i = GameData.EQUIP_LEVEL_BASE; i <= GameData.ELEM_FIVE; i++) {
					appendSetBonusPart(e, i);
				}

				detailBuf.append("&");
			}
			break;

		case 1:
			for (i = attackIndex; i <= kindFifth; i++) {
				appendEquipStatLine(e, i);
			}

			appendLevelReq(l);
			if (equipSlots[e][itemIdColumn] != -1) {
				for (i = GameData.EQUIP_LEVEL_BASE; i <= GameData.ELEM_FIVE; i++) {
					appendEquipSetLine(e, i);
				}

				detailBuf.append("&");
			}
			break;

		case 2:
			for (i = attackIndex; i <= kindFifth; i++)
				appendBagStatLine(e, i);

			detailBuf.append("价格：").append(gameData.getEquipStat(getItemId(e))).append("&");

			appendLevelReq(l);

			break;
		default:
			break;
		}

		desc = slotIndexFor(l);
		if (desc != -1) {
			int at = 0;
			StringBuffer buffer;

			at = skillLevels[desc][1];
			String mark = markupTags[1];
			if(tid == 1) {
				detailBuf.append(markupTags[0])
						.append(itemNames[desc]).append("(").append(at).append(
								"/4)|&");

				// With all 4 set pieces, the bonus lines switch to the first markup tag.
				if(at == 4) {
					mark = markupTags[0];
				}
			}
			
			
			buffer = detailBuf;
			for (int k = 0; k < itemSkills[desc].length; ++k) {
				// Only negative bonus values are listed, and they are shown negated as positive
				// numbers.
				if (gameData.getEquipCount(itemSkills[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[0])
							.append(
									-gameData.getEquipCount(itemSkills[desc][k])).append(
									"|  ");
				}
				if (gameData.getMaxLevel(itemSkills[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[1])
							.append(
									-gameData.getMaxLevel(itemSkills[desc][k])).append(
									"|  ");
				}
				if (gameData.getCost(itemSkills[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[2])
							.append(
									-gameData.getCost(itemSkills[desc][k])).append(
									"|  ");
				}
				if (gameData.getSlotIndex(itemSkills[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[3])
							.append(
									-gameData.getSlotIndex(itemSkills[desc][k])).append(
									"|  ");
				}
			}
			detailBuf.append("&");
		}

		String info = gameData.getEquipDesc(l);
		// Only the text after the first full-width colon is kept. Without a colon, the whole
		// description is used.
		int parady = info.indexOf("：");
		if (parady != -1) {
			detailBuf.append(info.substring(parady + 1, info.length())).append(
					"&");
		} else {
			detailBuf.append(info).append("&");
		}

		detailText = detailBuf.toString();
	}

	private void drawPanelFrame(Graphics g, int _x, int _y, int w, int h) {
		drawBackground(g, _x, _y, w, h + 5);

		game.uiSprites.paint(g, _x + 3, _y + h
				- game.uiSprites.getFrameDurations(27) - 3 + 4, 27);

		game.uiSprites.paint(g, _x + w
				- game.uiSprites.getFrameIndices(26) - 2, _y + h
				- game.uiSprites.getFrameDurations(26) - 3 + 4, 26);
	}

	/*****************************************************************************
	 * 
	 * 画Item状态框
	 * 
	 ****************************************************************************/

	private void drawBuyInfo(Graphics g) {
		int _x = (240 - gold) >> 1;
		int _y = mapRoomCount + (lineHeight + eventFlag) * 3;
		int _w = gold;
		int _h = boxHeight - 5;
		drawStatusPanel(g, _x, _y, _w, _h, false);

		int item = -1;
		if (cursorIndex2 != -1 || cachedValue != -1) {
			// When enemyCount is 1, the text is rebuilt even if the cursor has not moved, and the
			// flag is consumed here.
			if (cursorIndex2 != cachedValue || enemyCount == 1) {
				item = cursorIndex2;
				enemyCount = 0;

				if (alignMode == 0) {
					buildDetailText(item, 0);
				} else {
					buildItemInfo(getItemId(item));
				}
			}
		}
		if (item != -1) {

			if (itemIndex(item) == -1) {
				detailText = null;
			}

			if (detailText == null) {
				detailText = "";
			} else {
				// When buildDetailText left any text, setInfoText replaces it with the full sell
				// description for the cell.
				setInfoText(item, 0);
			}

			wrappedLines = wrapText(detailText, g.getFont(), gold - 6);
			rebuildLines();

			if (wrappedLines != null) {
				textX2 = 120 - (textWidth / 2);
			}
		}

		// The text area height is the panel height minus twice the 10 px top margin set in
		// resetLayout. With boxHeight 80, that is 75 - 20 = 55 px.
		if (drawLines(g, wrappedLines, textX2, scrollY, gold,
				_h - 2 * (bagCapacity - (mapRoomCount + (lineHeight + eventFlag) * 3)), 0, bagCapacity, true, 0, null, textColor)) {
			scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
			agilityPower = 0;
		} else if (wrappedLines.length > (1 + 1)) {
			if (agilityPower++ > 10) {
				scrollY -= scrollSpeed;
			}
		}

		if (cachedValue == -1 && cursorIndex2 != -1) {
			cachedValue = cursorIndex2;
		}
	}

	/*****************************************************************************
	 * 
	 * 响应玩家按键
	 * 
	 ****************************************************************************/

	private void updateSellInput() {
		if (cachedValue != -1) {
			cachedValue = cursorIndex2;
		}
		switch (game.engineCanvas.getKeyPressed()) {
		case 1: {
			cursorIndex2 = (cursorIndex2 - 1) < 0 ? cursorIndex2 : cursorIndex2 - 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 2: {
			// The sell grid has 30 cells, 0 to 29.
			cursorIndex2 = (cursorIndex2 + 1) > 29 ? cursorIndex2 : cursorIndex2 + 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 4: {
			if (cursorIndex2 > (columns - 1)) {
				cursorIndex2 = cursorIndex2 - columns < 0 ? -1 : cursorIndex2
						- columns;
				resetCursor();
			}

			if (cursorIndex2 == -1) {
				cachedValue = -1;
			}
		}
			break;

		case 8: {
			cursorIndex2 = (cursorIndex2 + columns) > 29 ? cursorIndex2 : cursorIndex2 + columns;
			resetCursor();
		}
			break;

		case 16:
		case 65536: {
			if (itemIndex(cursorIndex2) >= 0) {
				if (gameData.getEquipStat(itemIndex(cursorIndex2)) <= 0) {
					openDialog(9, false, 30);
				} else {
					maxCount = itemQty(cursorIndex2);
					// A stack larger than one opens the quantity dialog starting at 1. A single
					// item goes straight to the confirm dialog.
					if (maxCount != 1) {
						count = 1;
						openDialog(8, false, 0);
					} else {
						count = 1;

						if (itemTable[cursorIndex2][idIndex] >= 0) {
							openDialog(17, false, 0);
						}
						buttonFlags = 0;
					}
				}
				// Set for any occupied cell, including the unsellable case, so the sell page takes
				// no keys until this is cleared.
				actionPending = 1;
			}
		}
			break;

		case 131072: {
			// Resetting menuPage makes the next entry to the sell page run its layout reset again.
			menuPage = 0;

			openDialog(10, false, 0);
			mode2 = 0;
		}
			break;

		default:
			break;
		}

		if (cursorIndex2 >= (columns * rows)) {
			isLastPage = 1;
		} else {
			isLastPage = 0;
		}

		game.engineCanvas.clearKeys();
	}
}

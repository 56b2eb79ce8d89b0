package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	private GameData itemData;
	private GameScreen game;
	private int textWidth;
	public int gameCounter;
	private boolean isOpen;
	private boolean animating2;
	private boolean active;
	private int animStep2;
	private int cursorX;
	private int scrollOffset;
	private int frameTick;
	private int boxX3;
	private int boxHeight4;
	private int boxWidth3;
	private int boxY;
	private int textX;
	private boolean animating3;
	private int messageIndex;
	public static int textColor;
	public static int[][] itemTable;
	private static int attackIndex;
	private static int defenseIndex;
	private static int comboColumn;
	private static int kindFifth;
	private static int countColumn;
	private static int itemIdColumn;
	private static int kindNinth;
	public int[][] equipSlots;
	private String detailText;
	private String[] wrappedLines;
	private int[] cachedLines;
	private String buyText;
	private String[] dialogLines;
	private int[] cachedLinesAlt;
	public Sprite spriteSheet;
	private int cellHeight;
	private int anim;
	private int cursorIndex;
	private int cursorPos;
	private int lastSelectedItem;
	private int colCount;
	private static final String[] itemNames2;
	private static final int[] cursorDeltaX;
	private static final int[] cursorDeltaY;
	private static final int[] cursorRowOffset;
	private int animStep3;
	private static final String[] labels;
	private int frameCount2;
	private int boxX;
	private int boxWidth;
	private int boxY3;
	private int boxHeight3;
	private int boxHeight;
	private int gold;
	private int textX2;
	private int bagCapacity;
	public int scrollY;
	private int visibleLines;
	public int agilityPower;
	private int scrollSpeed;
	public int attackStat;
	public int agiPoints;
	public int hitCount2;
	public int boxWidth2;
	private static final String[] itemNames;
	private int cancelFlag;
	private int activeIndex;
	private static final String[] bagMenuNames;
	private int focusIndex;
	public int mode;
	private int[] actionCodes;
	private int actionIndex;
	private int[] costList;
	int reserved;
	private int anchorX;
	public int dialogWidth;
	public int dialogWidth2;
	int offsetX;
	int fieldOffset;
	public int layoutY;
	private static final String[] dialogTexts4;
	public int[] dirtyFlags;
	private int boxHeight2;
	public int availableValue;
	private int frameSkip;
	private static String[] dialogTexts;
	private static final String[] stateLabels;
	private int frameCount;
	private int dialogHeight;
	private int busyLevel;
	public int[] extraIds;
	private int[] dirtySlots;
	private int tempIndex;

	/**
	 * Key handling for the scrolling text dialog.
	 */
	private void handleKey(int key) {
		switch (game.engineCanvas.getKeyState()) {
		case 4:
			scrollOffset = (scrollOffset - frameTick) < 0 ? 0 : scrollOffset - frameTick;
			break;

		case 8:
			// A move down only happens when it stays within the last line index. With 12 lines and
			// a page of 5 the offset goes 0, 5, 10 and then stays at 10.
			scrollOffset = (scrollOffset + frameTick) > dialogLines.length - 1 ? scrollOffset : scrollOffset + frameTick;
			break;

		case 16:
			if (cursorX == 6) {
				purchaseSelected();
				dialogLines = null;
				buyText = null;
			} else if (cursorX == 7) {
				setPanelOpen(false);
				dialogLines = null;
				buyText = null;
			} else if (cursorX == 1) {
				confirmChoice();
			}
			break;
		
		case 131072:
			confirmChoice();
			break;
		}
		// The key state is cleared whether or not a case matched, so an unhandled key does not
		// carry into the next call.
		game.engineCanvas.clearKeyState();
	}

	private void confirmChoice() {
		if (mode == 3) {
			if (cursorX == 7) {
				setPanelOpen(false);
			} else {
				openDialog(4, false, 0);
			}
		} else {
			if (cursorIndex != -1) {
				int cardId = itemIndex(cursorIndex);
				if (itemData.getEquipKind(cardId) == 5) {
					openDialog(3, false, 0);
				} else {
					openDialog(0, false, 0);
				}
			} else {
				openDialog(2, false, 0);
			}
		}
		// Clearing buyText makes drawPanel rebuild and rewrap the text the next time it draws.
		dialogLines = null;
		buyText = null;
	}

	/**
	 * Passing true starts the shrink animation: animStep2 goes 2, 1, 0, -1 and drawFrame closes
	 * the panel at -1. Passing false hides the panel at once with no animation.
	 */
	private void setPanelOpen(boolean b) {
		if (b) {
			animating2 = false;
			active = true;
			animating3 = b;
			animStep2 = 2;
		} else {
			isOpen = false;
		}

	}

	public void drawPanel(Graphics g) {
		if (!isOpen) {
			return;
		}
		// With no animation running, the content is drawn at once without waiting for the zoom
		// steps.
		if (!animating3) {
			animating2 = true;
		}
		switch (cursorX) {
		case 0:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			if (animating2)
				drawItemList(g, boxX3 + (boxWidth3 / 2), boxHeight4 + game.getHost().lineHeight);
			break;

		case 1:
		case 6:
		case 7:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			// The text is built and wrapped only once, while buyText is null. Later frames reuse
			// dialogLines.
			if (buyText == null) {
				if (mode == 3) {
					if (cursorX == 6) {
						// Only the low 16 bits of the action code are passed on as the item id.
						showItemTip(actionCodes[actionIndex] & 0xFFFF);
					} else if (cursorX == 7) {
						showMissingMaterials(actionCodes[actionIndex] & 0xFFFF, costList);
					} else {
						buildStatusText(activeIndex, 0);
					}
				} else {
					if (cursorIndex != -1) {
						buildStatusText(cursorIndex, 0);
					} else {
						buildStatusText(cursorPos, 1);
					}
				}
				dialogLines = wrapText(buyText, g.getFont(), boxWidth3 - 14);
				rebuildLines();
				// The page size is the number of lines that fit in the box. With boxY 100 and
				// lineHeight 16 it is (100-17)/16 = 5, and each scroll key moves a whole page.
				frameTick = (boxY - 17) / game.getHost().lineHeight;
				if (dialogLines != null) {
					textX = boxX3 + (boxWidth3 / 2) - textWidth / 2;
				}
			}

			drawLines(g, dialogLines, textX, boxHeight4 + 8, boxWidth3, boxY - 17, scrollOffset, boxHeight4 + 8, false,
					1, null, 0xB6B6B6);

			break;

		case 2:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			if (animating2) {
				int centerX = boxX3 + boxWidth3 / 2;
				int startY = boxHeight4 + game.getHost().lineHeight;
				g.setClip(0, 0, 240, 320);
				for (int i = 0; i < labels.length; i++) {
					if (i != frameCount2) {
						g.setColor(0x3DED6C);
					} else {
						g.setColor(0xFEDA69);
					}
					g.drawString(labels[i], centerX, startY + i * (game.getHost().lineHeight + 3),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;

		case 3:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			if (animating2) {
				drawMenu(g, boxX3 + boxWidth3 / 2, boxHeight4 + game.getHost().lineHeight);
			}
			break;

		case 4: {
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			int centerX = boxX3 + boxWidth3 / 2;
			int startY = boxHeight4 + game.getHost().lineHeight;
			g.setClip(0, 0, 240, 320);
			for (int i = 0; i < bagMenuNames.length; i++) {
				if (i != focusIndex) {
					g.setColor(0x3DED8C);
				} else {
					g.setColor(0xFEDA69);
				}
				g.drawString(bagMenuNames[i], centerX, startY + i * (game.getHost().lineHeight + 3),
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		case 5:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			drawEffects(g, boxX3 + (boxWidth3 / 2), boxHeight4 + game.getHost().lineHeight);
			break;

		case 8:
			drawSellPanel(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
			break;

		case 9:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			g.setClip(0, 0, 240, 320);
			g.setColor(textColor);
			g.drawString(dialogTexts[messageIndex], 120, boxHeight4 + 8,
					Graphics.TOP | Graphics.HCENTER);
			break;

		case 10:
			drawButtons(g);
			break;

		case 11:
			drawConfirmDialog2(g, (240 - dialogWidth) / 2, 80, dialogWidth, 100);
			break;

		case 12:
			drawOptionMenu(g, boxX3, 70, boxWidth3, 180);
			break;

		case 13:
			drawTaskToggleDialog(g, boxX3, 70, boxWidth3, 180);
			break;

		case 14:
			drawAbandonConfirm(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
			break;

		case 15: {
			// The box is widened to at least seven of this glyph plus 14 px of padding, then
			// re-centred on x = 120, half the 240 px screen width.
			int minWidth = game.getHost().font.stringWidth("好") * 7 + 14;
			if (boxWidth3 < minWidth) {
				boxWidth3 = minWidth;
			}
			boxX3 = 120 - boxWidth3 / 2;
			drawGiveUpDialog(g, boxX3, 70, boxWidth3, 180);
			break;
		}

		case 17:
			drawSellConfirm(g, (240 - dialogWidth) / 2, 80, dialogWidth, 100);
			break;

		case 18:
			drawBuyPanel(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
			break;

		case 19: {
			drawBackground(g, boxX3, boxHeight4, boxWidth3, boxY);
			g.setClip(0, 0, 240, 320);
			g.setColor(textColor);
			String string;
			if (game.gameLogic == 2) {
				string = stateLabels[game.gameLogic] + itemData.getEquipName(game.selectedEquipId);
			} else {
				string = stateLabels[game.gameLogic];
			}
			g.drawString(string, boxX3 + 25, boxHeight4 + 8, Graphics.TOP | Graphics.LEFT);
			game.uiSprites.paint(g, boxX3 + 6, boxHeight4 + 11, 22);
			break;
		}

		default:
			break;
		}
	}

	private void drawFrame(Graphics g, int boxX3, int boxHeight4, int boxWidth3, int boxY) {
		if (!animating3) {
			drawButtonFrame(g, boxX3, boxHeight4, boxWidth3, boxY, cursorX);
			return;
		}
		// Step 2 is the full-size frame, 1 is two thirds and 0 is one third. With active false the
		// steps count up, and reaching 2 sets animating2 so the content appears. With active true
		// they count down to -1, which closes the panel.
		switch (animStep2) {
		case 0:
			boxWidth = boxWidth3 / 3;
			boxHeight3 = boxY / 3;
			drawZoomFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			break;
		case 1:
			boxWidth = (boxWidth3 / 3) * 2;
			boxHeight3 = (boxY / 3) * 2;

			drawZoomFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			break;
		case 2:
			if (active == false) {
				animating2 = true;
			} else {
				animStep2--;
			}
			drawButtonFrame(g, boxX3, boxHeight4, boxWidth3, boxY, cursorX);
			break;
		case -1:
			isOpen = false;
			active = false;
			break;
		}
	}

	private void drawZoomFrame(Graphics g, int boxX3, int boxHeight4, int boxWidth3,
			int boxY) {
		boxX = boxX3 + (boxWidth3 >> 1) - (boxWidth >> 1);
		boxY3 = boxHeight4 + (boxY >> 1) - (boxHeight3 >> 1);
		drawButtonFrame(g, boxX, boxY3, boxWidth, boxHeight3, -1);
		// Each zoom frame moves the animation one step, so one open or close takes a frame per
		// step.
		if (active == false) {
			animStep2++;
		} else {
			animStep2--;
		}
	}

	private void handleItemKey() {
		int keyState = game.engineCanvas.getKeyState();
		int tmp = itemData.getEquipType(itemIndex(cursorIndex));
		switch (keyState) {
		case 16:
		case 65536:
			switch (animStep3) {
			case 0:
				openDialog(1, false, 0);
				break;

			case 1:
				int level = itemData.getEquipLevel(itemIndex(cursorIndex));
				game.currentScene.getStats();
				// The item may be at most one level above the fighter. At level 5, items up to
				// level 6 can be equipped and level 7 shows message 27.
				if ((Fighter.getLevel() + 1) < level) {
					openDialog(9, false, 27);
				} else {
					if (equipItem(cursorIndex)) {
						clearSelection();
						setPanelOpen(true);
					} else {
						openDialog(9, false, 0);
					}
				}

				break;
			case 2:
				openDialog(9, false, 1);
				break;
			case 3:
				openDialog(9, false, 3);
				break;
			case 4:
				setPanelOpen(true);
				break;
			}
			break;

		case 4:
			// Item types 0x18/0x19, 0x1A and 0x1C each filter the option list through their own
			// table. Other types cycle through every option.
			if (tmp == 0x18 || tmp == 0x19) {
				moveCursorBackward(cursorDeltaX);
			} else if (tmp == 0x1A) {
				moveCursorBackward(cursorDeltaY);
			} else if (tmp == 0x1C) {
				moveCursorBackward(cursorRowOffset);
			} else {
				animStep3 = (animStep3 - 1) < 0 ? itemNames2.length - 1 : animStep3 - 1;
			}

			break;

		case 8:
			if (tmp == 0x18 || tmp == 0x19) {
				moveCursorForward(cursorDeltaX);
			} else if (tmp == 0x1A) {
				moveCursorForward(cursorDeltaY);
			} else if (tmp == 0x1C) {
				moveCursorForward(cursorRowOffset);
			} else {
				animStep3 = (animStep3 + 1) > itemNames2.length - 1 ? 0 : animStep3 + 1;
			}

			break;

		case 131072:
			setPanelOpen(true);
			break;
		}
		game.engineCanvas.clearKeyState();
	}

	private void moveCursorBackward(int[] table) {
		// The table must hold at least one entry other than -1, or this loop never ends. Entries
		// of -1 are skipped and the index wraps around.
		do {
			animStep3--;
			if (animStep3 < 0) {
				animStep3 = itemNames2.length - 1;
			}

		} while (table[animStep3] == -1);
	}

	private void moveCursorForward(int[] table) {
		do {
			animStep3++;
			if (animStep3 > itemNames2.length - 1) {
				animStep3 = 0;
			}
		} while (table[animStep3] == -1);
	}

	private void handleMenuKey() {
		switch (game.engineCanvas.getKeyState()) {
	
		case 131072:
			setPanelOpen(true);
			break;

		case 4:
			frameCount2 = (frameCount2 - 1) < 0 ? labels.length - 1 : frameCount2 - 1;
			break;

		case 8:
			frameCount2 = (frameCount2 + 1) > labels.length - 1 ? 0 : frameCount2 + 1;
			break;

		case 16:
		case 65536:
			switch (frameCount2) {
			case 0:
				openDialog(1, false, 0);
				break;
			case 1:
				if (unequipItem(cursorPos)) {
					setPanelOpen(true);
					clearSelection();
				} else {
					openDialog(9, false, 5);
				}
				break;
			case 2:
				setPanelOpen(true);
			}
			break;
		}

		game.engineCanvas.clearKeyState();
	}

	private void drawItemList(Graphics g, int startX, int startY) {
		int count = 0;
		g.setClip(0, 0, 240, 320);
		int tmp = itemData.getEquipType(itemIndex(cursorIndex));
		// Hidden entries are skipped without taking a row, so the highlight compares against the
		// index i and not the row count.
		for (int i = 0; i < itemNames2.length; i++) {
			if (tmp == 0x18 || tmp == 0x19) {
				if (cursorDeltaX[i] == -1) {
					continue;
				}
			} else if (tmp == 0x1A) {
				if (cursorDeltaY[i] == -1) {
					continue;
				}
			} else if (tmp == 0x1C) {
				if (cursorRowOffset[i] == -1) {
					continue;
				}
			}
			if (i != animStep3) {
				g.setColor(0x3DED8C);
			} else {
				g.setColor(0xFEDA69);
			}

			g.drawString(itemNames2[i], startX, startY + count * (game.getHost().lineHeight + 3),
					Graphics.TOP | Graphics.HCENTER);
			count++;
		}
	}

	private void drawButtonFrame(Graphics g, int x, int y, int w, int h, int side) {
		drawBackground(g, x, y, w, h);
		// Sprite 27 sits at the bottom-left and sprite 26 at the bottom-right. With side 9 each
		// depends on messageIndex. With -1, as in the zoom frames, only the background is drawn.
		if (side == 2 || side == 0 || side == 9) {
			if (side == 9) {
				if (messageIndex == 1 || messageIndex == 3 || messageIndex == 6 || messageIndex == 8
						|| messageIndex == 14 || messageIndex == 20
						|| messageIndex == 21 || messageIndex == 26
						|| messageIndex == 28) {
					game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
				}
			} else {
				game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
			}

		}
		if (side == 2 || side == 0 || side == 9 || side == 1) {
			if (side == 9) {
				if (messageIndex != 6) {
					game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2,
							y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
				}
			} else {
				game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2,
						y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
			}

		}
	}

	private void drawBackground(Graphics g, int x, int y, int width, int height) {
		game.drawPanel(g, x, y, width, height);
	}

	/**
	 * With height 73 and width 200, textX2 is 25, the text top (bagCapacity) is 320-73-38+5 = 214,
	 * and with lineHeight 16 visibleLines is (73-10)/16 = 3.
	 */
	private void setLayoutSize(int height, int width) {
		boxHeight = height;
		gold = width;
		textX2 = ((240 - gold) >> 1) + 5;
		bagCapacity = 320 - boxHeight - 38 + 5;
		scrollY = bagCapacity;
		visibleLines = (boxHeight - 10) / game.getHost().lineHeight;
		agilityPower = 0;
		scrollSpeed = 2;
		wrappedLines = null;
	}

	private void clearSelection() {
		lastSelectedItem = -1;
		colCount = -1;
	}

	private void drawItemInfo(Graphics g) {
		drawStatusPanel(g, (240 - gold) >> 1,
				320 - boxHeight - 38,

				gold, boxHeight, true);
		int i;
		i = -1;
		// The text is rebuilt only when the selection differs from the last one drawn.
		// clearSelection sets both markers to -1 so the next draw rebuilds.
		if (cursorIndex != -1 || lastSelectedItem != -1) {
			if (cursorIndex != lastSelectedItem) {
				i = cursorIndex;
				buildDetailText(i, 0);
			}
		} else if (colCount != -1 || cursorPos != -1) {
			if (colCount != cursorPos) {
				i = cursorPos;
				buildDetailText(i, 1);
			}
		}
		if (i != -1) {
			setLayoutSize(73, 200);
			// A null detail text is replaced with a fixed placeholder string, so wrapping always
			// has input.
			if (detailText == null) {
				detailText = "未放置道具";
			}
			wrappedLines = wrapText(detailText, g.getFont(), gold - 10);
			rebuildLines();
			if (wrappedLines != null) {
				textX2 = 120 - textWidth / 2;
			}

		}
		// When drawLines returns true the scroll restarts from the top. Otherwise text longer than
		// the box waits 11 frames and then rises 2 px per frame.
		if (drawLines(g, wrappedLines, textX2, scrollY, gold, boxHeight - 10, 0, bagCapacity,

				true, 0, null, 0xB6B6B6)) {
			scrollY = bagCapacity;
			agilityPower = 0;
		} else if (wrappedLines.length > visibleLines) {
			if (agilityPower++ > 10) {
				scrollY -= scrollSpeed;
			}
		}
		// The shown selection is remembered so the next frame does not rebuild the same text.
		if (lastSelectedItem == -1 && cursorIndex != -1) {
			lastSelectedItem = cursorIndex;
		}
		if (colCount == -1 && cursorPos != -1) {
			colCount = cursorPos;
		}
	}

	private void drawEquipSlots(Graphics g, int startX, int rightX, int bottomY) {
		game.uiSprites.paint(g, startX - 28, rightX, 25);
		game.uiSprites.paint(g, startX - 28 - 35, rightX - game.uiSprites.getFrameDurations(21), 21);
		spriteSheet.paint(g, (startX - 28 - 33) + game.uiSprites.getFrameIndices(21),
				rightX - game.uiSprites.getFrameDurations(21), 34);
		int x2 = (startX - 28 - 33) + game.uiSprites.getFrameIndices(21)
				+ 4 + spriteSheet.getFrameIndices(34);
		int y2 = rightX - game.uiSprites.getFrameDurations(14);
		game.uiSprites.paint(g, x2, y2, 14);
		// The first four slots form a column with a pitch of cellHeight+2. rightX is used as the
		// vertical base here.
		for (int i = 0; i < 4; i++) {
			drawIcon2(g, startX - 12, rightX + 35 + i * (cellHeight + 2), i);
			if (cursorPos == i) {
				g.setColor(0xFEFECD);
				g.drawRect(startX - 12, rightX + 35 + i * (cellHeight + 2), 16, 16);
			}
			g.setColor(0xFFFFFF);
		}
		// Slots from 4 onward form a row with a 21 px pitch (3 px gap plus 18 px icon): slot 4 is
		// at x2+3 and slot 5 at x2+24. The 19x19 highlight starts 2 px up and to the left of the
		// icon.
		for (int j = 4; j < equipSlots.length; j++) {
			drawIcon2(g, x2 + 3 * (j - 4 + 1) + 18 * (j - 4), y2 + 3, j);
			if (cursorPos == j) {
				g.setColor(0xFEFECD);
				g.drawRect(x2 + 3 * (j - 4 + 1) + 18 * (j - 4) - 2, y2 + 3 - 2, 19,
						19);
			}
			g.setColor(0xFFFFFF);
		}
	}

	private void rebuildLines() {
		// text dialogs keep their line data apart from the info panel
		if (isOpen && (cursorX == 1 || cursorX == 6 || cursorX == 7 || cursorX == 11 || cursorX == 15)) {
			cachedLinesAlt = null;
			cachedLinesAlt = tagValues();
		} else {
			cachedLines = null;
			cachedLines = tagValues();
		}
	}

	private boolean assignItem(int i, int id) {
		// The slot is written only when itemIndex(i) is not -1. The return value reports whether
		// it was written.
		if (itemIndex(i) != -1) {
			itemTable[i][itemIdColumn] = id;
			itemTable[i][kindNinth] = itemData.getCharmScore(id);
			return true;
		}
		return false;
	}

	private boolean assignItemWithBonus(int i, int id) {
		if (itemIndex(i) != -1) {
			itemTable[i][itemIdColumn] = id;
			// This works like assignItem, but ResourceReader.randomBelow(21) is added to the charm
			// score.
			itemTable[i][kindNinth] = itemData.getCharmScore(id) + ResourceReader.randomBelow(21);
			return true;
		}
		return false;
	}

	public void tickGameTime() {
		attackStat++;
		agiPoints++;
		hitCount2++;
		boxWidth2++;
		GameScreen.elapsed+=3;
		game.currentScene.getStats();
		// tickCount only advances when the fighter's level is even.
		if (Fighter.getLevel() % 2 == 0) {
			GameScreen.tickCount++;
		}

		// The maxima are recomputed from the equipment scores first, then current power and
		// defense are cut down so they never exceed the new caps.
		game.currentScene.getStats().maxPower = getSpeedScore();
		game.currentScene.getStats().maxDefense = getComboScore();
		if (game.currentScene.getStats().power > game.currentScene.getStats().maxPower) {
			game.currentScene.getStats().power = game.currentScene.getStats().maxPower;
		}
		if (game.currentScene.getStats().defense > game.currentScene.getStats().maxDefense) {
			game.currentScene.getStats().defense = game.currentScene.getStats().maxDefense;
		}
	}

	public int getBonusFor(int slotIndex, int element, int itemId) {
		int bonus = 0;
		// An id of -1 gives 0. Otherwise the slot's charm value is added only when the item's
		// charm level equals the asked element.
		if (itemId == -1) {
			return bonus;
		}
		if (itemData.getCharmLevel(itemId) == element) {
			bonus = equipSlots[slotIndex][kindNinth];
		}
		return bonus;
	}

	public int getSpeedScore() {
		int totalSpeed = 0;
		int emptySlot = findFullSlot();
		// Positive column values always add. Negative ones add their absolute value only when
		// findFullSlot() returns something other than -1. For example, 5, -3, 0 and 2 give 7, or
		// 10 when that slot is found.
		for (int i = 0; i < 4; i++) {
			totalSpeed += equipSlots[i][kindFifth] > 0 ? equipSlots[i][kindFifth] : 0;
			totalSpeed += getBonusFor(i, GameData.ELEM_ZERO, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][kindFifth] < 0) {
					totalSpeed += -equipSlots[i][kindFifth];
				}
			}
		}
		// The counter term differs per score: speed adds attackStat*10, combo boxWidth2*12,
		// agility agiPoints*3 and power hitCount2*4. The count score has no counter term.
		totalSpeed += attackStat * 10;

		return totalSpeed;
	}

	public int getComboScore() {
		int totalCombo = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			totalCombo += equipSlots[i][comboColumn] > 0 ? equipSlots[i][comboColumn] : 0;
			totalCombo += getBonusFor(i, GameData.ELEM_ONE, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][comboColumn] < 0) {
					totalCombo += -equipSlots[i][comboColumn];
				}
			}
		}
		totalCombo = boxWidth2 * 12 + totalCombo;

		return totalCombo;
	}

	public int getAgilityScore() {
		int totalAgility = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			totalAgility += equipSlots[i][attackIndex] > 0 ? equipSlots[i][attackIndex] : 0;
			totalAgility += getBonusFor(i, GameData.ELEM_THREE, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][attackIndex] < 0) {
					totalAgility += -equipSlots[i][attackIndex];
				}
			}
		}
		totalAgility += agiPoints * 3;
		return totalAgility;

	}

	public int getPowerScore() {
		int totalPower = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			totalPower += equipSlots[i][defenseIndex] > 0 ? equipSlots[i][defenseIndex] : 0;
			totalPower += getBonusFor(i, GameData.ELEM_TWO, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][defenseIndex] < 0) {
					totalPower += -equipSlots[i][defenseIndex];
				}
			}
		}
		totalPower += hitCount2 * 4;
		return totalPower;
	}

	/**
	 * A count of 255 is rewritten to -1 in equipSlots itself. This change persists, so later calls
	 * see -1 and never 255.
	 */
	public int getCountScore() {
		int totalCount = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			if (equipSlots[i][countColumn] == 255) {
				equipSlots[i][countColumn] = -1;
			}
			totalCount += equipSlots[i][countColumn] > 0 ? equipSlots[i][countColumn] : 0;
			totalCount += getBonusFor(i, GameData.ELEM_FOUR, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][countColumn] < 0) {
					totalCount += -equipSlots[i][countColumn];
				}
			}
		}
		return totalCount;
	}

	private void drawScoreBoard(Graphics g, int x, int y, int width, int height) {
		drawStatusPanel(g, x, y, width, height, true);

		// The four rows share one pitch of nh+offsety and are drawn as speed, agility, power, then
		// combo, with a separator sprite between them.
		int nh = spriteSheet.getFrameDurations(30) + 5;
		int imgW = spriteSheet.getFrameIndices(30);
		int offsety = 8 + spriteSheet.getFrameDurations(10);
		int line = game.uiSprites.getFrameIndices(7);
		spriteSheet.paint(g, x + width / 2 - imgW / 2, y + 10, 30);
		GraphicsUtil.drawNumber(g, spriteSheet, x + width / 2 + imgW / 2, y + 10 + nh, getSpeedScore(), false, 10);
		game.uiSprites.paint(g, x + width / 2 - line / 2, y + 10 + nh + offsety - 5, 7);
		spriteSheet.paint(g, x + width / 2 - imgW / 2, y + 10 + nh + offsety, 31);
		GraphicsUtil.drawNumber(g, spriteSheet, x + width / 2 + imgW / 2, y + 10 + nh * 2 + offsety,
				getAgilityScore(), false, 10);
		game.uiSprites.paint(g, x + width / 2 - line / 2, y + 10 + nh * 2 + offsety * 2 - 5, 7);
		spriteSheet.paint(g, x + width / 2 - imgW / 2, y + 10 + nh * 2 + offsety * 2, 32);
		GraphicsUtil.drawNumber(g, spriteSheet, x + width / 2 + imgW / 2, y + 10 + nh * 3 + offsety * 2,
				getPowerScore(), false, 10);
		game.uiSprites.paint(g, x + width / 2 - line / 2, y + 10 + nh * 3 + offsety * 3 - 5, 7);
		spriteSheet.paint(g, x + width / 2 - imgW / 2, y + 10 + nh * 3 + offsety * 3, 33);
		GraphicsUtil.drawNumber(g, spriteSheet, x + width / 2 + imgW / 2, y + 10 + nh * 4 + offsety * 3,
				getComboScore(), false, 10);
	}

	private void drawStatusPanel(Graphics g, int x, int y, int width, int height, boolean title) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x1E292C);
		g.fillRect(x, y, width, height);
		if (title) {
			// A panel wider than sprite 24 gets that sprite twice. A narrower one gets it once at
			// its left edge.
			if (width > game.uiSprites.getFrameIndices(24)) {
				game.uiSprites.paint(g, x + 30, y + 7, 24);
				game.uiSprites.paint(g, x + 100, y + 28, 24);
			} else {
				game.uiSprites.paint(g, x, y + 9, 24);
			}
		}
		drawBorder(g, x, y, width, height);
	}

}

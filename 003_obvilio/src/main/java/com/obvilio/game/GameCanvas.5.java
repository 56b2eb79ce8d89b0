package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    private GameData itemData;
    private GameScreen game;

    public int state;
    private boolean isOpen;
    private boolean active;
    private int scrollOffset;
    public static int textColor;

    public static int[][] itemTable;
    private static int countIndex;
    private static int idIndex;
    private static int kindSixth;
    private String detailText;
    private String buyText;                  // 购买/材料提示文本
    StringBuffer detailBuf;

    public Sprite cardSprites;
    public Sprite spriteSheet;
    public Sprite engine;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int rows;
    private int cursorIndex;
    private int isLastPage;                  // 末页标志

    private static final String[] labels;
    private int frameCount2;
    private int boxWidth;
    public int agilityPower;
    public int boxWidth2;
    private int[][] skillLevels;
    private boolean hasSkillPoint;
    private int cursorCol;
    private int cursorRow;
    private int listTop;
    private int emptyCount;                  // 剩余容量
    private int itemCount;
    private int equipSlotCount;
    private int equipCapacity;
    private int activeSlot;
    private int listStartX;
    private int lineCountPerPage;
    private int listWidth;
    private int boxX2;
    private int boxY2;
    private int panelWidth;
    private int boxHeight2;
    private int boxBottom;
    private int bagScroll;

    private int mapRows;
    public int[][] monsterSpawns;
    private static final String[] enchantMenuItems;
    private int encounterChance;             // 选中菜单行
    private int[][] cooldowns;
    private int activeIndex;
    private static final String[] bagMenuNames;
    private int focusIndex;
    public int mode;                         // 打开装备界面的入口模式
    private int[] actionCodes;
    private int actionIndex;
    int offsetX;
    private int cachedValue;
    private int alignMode;                   // 对齐模式 0/1
    int rowOffset;
    public static int difficulty;
    private boolean blinkOn;
    public static int menuPick;
    public static int fontHeight2;
    public static int itemsPerPage;
    int cellIndex;
    public int fontHeight;

    private static final String[] actionLabels;
    public int slotCount;
    public int[] dirtyFlags;
    private int pageIndex;
    private int cursorIndex3;
    private int animTick;
    private int anchorX;
    private int anchorY;
    private int dirty;
    private int maxLevel;
    private int lineCursor;
    private static String[] dialogTexts;
    public int[][] cellMatrix;
    private int anim;
    public int markedSlot;
    public int amount;
    private int fieldOffset;
    private int cancelFlag;
    public int[] extraIds;
    private boolean helpShown;
    private boolean browsing;
    private int contextCursor;
    private int affinity;
    private int contextScroll;
    private boolean busy;                    // 消息窗口
    private int[] dirtySlots;
    private int bePos;
    private int tempIndex;
    private boolean hasPendingAction;

    private static final String[] dialogLines2;

    private void drawBorder(Graphics g, int x, int y, int w, int h) {
        // The clip is reset to the full 240x320 screen because drawRect leaves it narrowed to a
        // single rectangle.
        g.setClip(0, 0, 240, 320);
        // 外侧浅蓝 1px + 内侧黑边 1px
        g.setColor(0x8DE1FB);
        g.drawLine(x, y + game.uiSprites.getFrameDurations(10), x, y + h - game.uiSprites.getFrameDurations(10));
        g.drawLine(x + w - 1, y + game.uiSprites.getFrameDurations(10), x + w - 1, y + h - game.uiSprites.getFrameDurations(10));
        g.drawLine(x + game.uiSprites.getFrameIndices(10), y, x + w - game.uiSprites.getFrameIndices(10), y);
        g.drawLine(x + game.uiSprites.getFrameIndices(10), y + h - 1, x + w - game.uiSprites.getFrameIndices(10), y + h - 1);
        g.setColor(0x000000);
        g.drawLine(x + 1, y + game.uiSprites.getFrameDurations(10), x + 1, y + h - game.uiSprites.getFrameDurations(10));
        g.drawLine(x + w - 2, y + game.uiSprites.getFrameDurations(10), x + w - 2, y + h - game.uiSprites.getFrameDurations(10));
        g.drawLine(x + game.uiSprites.getFrameIndices(10), y + 1, x + w - game.uiSprites.getFrameIndices(10), y + 1);
        g.drawLine(x + game.uiSprites.getFrameIndices(10), y + h - 2, x + w - game.uiSprites.getFrameIndices(10), y + h - 2);
        game.uiSprites.paint(g, x, y, 10); // 左上
        // All four corners use frame 10 in the low bits. Only the top two bits of the argument
        // differ between corners.
        game.uiSprites.paint(g, x + w, y, -2147483638); // 右上
        game.uiSprites.paint(g, x, y + h, 1073741834); // 左下
        game.uiSprites.paint(g, x + w, y + h, -1073741814); // 右下
    }

    private void addUse(int itemId) {
        // Items with no slot mapping leave every use count unchanged.
        int slot = slotIndexFor(itemId);
        if (slot != -1) skillLevels[slot][1]++;
    }
    private void removeUse(int itemId) {
        int slot = slotIndexFor(itemId);
        if (slot != -1) skillLevels[slot][1]--;
    }
    private int findFullSlot() {
        for (int i = 0; i < skillLevels.length; i++) {
            // The first slot whose use count has reached 4. Returns -1 when none has.
            if (skillLevels[i][1] == 4) return i;
        }
        return -1;
    }
    private int slotIndexFor(int itemId) {
        switch (itemData.getEquipType(itemId)) {
            case -1: return -1;
            // Equip types are grouped by remainder mod 6. Remainder 3 maps to slot 0, 4 to slot 1,
            // and 5 to slot 2. Every other type, and -1, has no slot.
            case 3: case 9: case 15: case 21: return 0;
            case 4: case 10: case 16: case 22: return 1;
            case 5: case 11: case 17: case 23: return 2;
            default: return -1;
        }
    }
    private void setSelecting(boolean selecting) {
        this.hasSkillPoint = selecting;
        // Changing the selection mode also resets bagScroll to 1 and the scroll offset.
        bagScroll = 1;
        resetScroll();
    }

    // ==================== 分发 ====================

    public void updateAndDraw(Graphics g) {
        switch (state) {
            // Case 0 initialises once and falls through into case 1, so setup and the first draw
            // happen in the same frame. open() resets state to rerun it.
            case 0:
                itemCount = 89;
                equipSlotCount = 62;
                equipCapacity = 18;
                activeSlot = 0;
                listStartX = 120 - game.uiSprites.getFrameIndices(11) + 2;
                lineCountPerPage = 254;
                listWidth = 140;
                cursorCol = -1;
                cursorRow = -1;
                cursorIndex3 = -1;
                pageIndex = 0;
                listTop = 0;
                anchorX = -1;
                boxX2 = 118;
                panelWidth = 107;
                boxY2 = 13;
                boxHeight2 = 132;
                boxBottom = boxX2 + 12;
                setSelecting(true);
                setEditMode(false);
                resetScroll();
                state++;
            case 1:
                // While a message is up, only keys 16 and 131072 close it, and no other input is
                // handled. Input priority is message, then open panel, then help menu, then slot
                // selection, then browsing.
                if (busy) {
                    drawMessage(g, false);
                    int flags = game.getHost().getKeyState();
                    if (flags == 16 || flags == 131072) {
                        hideMessage();
                        game.engineCanvas.clearKeys();
                    }
                } else {
                    drawSlots(g);
                    drawPanel(g);
                    if (hasPendingAction) {
                        if (scriptAt(tempIndex, 0) == 6) runScript();
                        if (scriptAt(tempIndex, 0) == 7) runScript();
                    }
                    if (isOpen) {
                        updateScreen();
                    } else {
                        if (helpShown) {
                            handleMenuKey2();
                        } else if (hasSkillPoint) {
                            if (cursorRow != -1) handleListInput2();
                            else handleSlotInput();
                        } else if (!browsing) {
                            handleSelectInput();
                        } else {
                            int flags = game.getHost().getKeyState();
                            switch (contextCursor) {
                                case 0: handleKey2(flags); break;
                                case 2: case 3: handleCursorInput(); break;
                            }
                            // The host's key state is cleared after browsing input, whichever
                            // context handled it.
                            game.getHost().clearKeys();
                        }
                    }
                }
                break;
        }
    }

    // ==================== 装备 ====================

    private void drawSlots(Graphics g) {
        int sx = 0, sy = 0;
        game.drawBackdrop(g, 0, 0, 240, 295); // 背景
        emptyCount = 40 - usedCapacity();
        int numWidth = GraphicsUtil.measureNumber(spriteSheet, emptyCount, 10, 1);
        spriteSheet.paint(g, 69 + sx, 205 - sy, 44); // 剩余:
        GraphicsUtil.drawNumber(g, spriteSheet, 75 + numWidth + spriteSheet.getFrameIndices(44) + sx, 207 - sy, emptyCount, false, 10);
        drawSlotRow(g); // 底部 8 格
        drawList(g);
        paintSkillList(g);
        paintEquipped(g);
        drawStatusPanel(g, boxX2, boxY2, panelWidth, boxHeight2, false);
        drawDetail(g, boxX2 + 3, boxY2 + 3, panelWidth - 6, boxHeight2 - 6);
        drawMenu(g);
    }

    // ==================== 通用物品操作 ====================
    /** 取出某格物品，剩余前移 */
    private boolean removeSlot(int slot) {
        if (slot == -1) return false;
        cellMatrix[cursorIndex3][slot] = -1;
        mapRows -= itemData.getItemTypeCode(cellMatrix[cursorIndex3][slot]);
        detailText = null;
        // The hole left at slot is carried one place right on each pass. Every later item
        // therefore moves one slot left, and occupied slots stay packed at the front.
        for (int idx = slot; idx < slotCount - 1; idx++) {
            if (cellMatrix[cursorIndex3][idx] == -1 && idx != slotCount - 1) {
                cellMatrix[cursorIndex3][idx] = cellMatrix[cursorIndex3][idx + 1];
                cellMatrix[cursorIndex3][idx + 1] = -1;
            }
        }
        return true;
    }
    private int addToSlot(int itemId, int pos) {
        // Returns 10 when the position is occupied or the item would push used capacity past 40,
        // and 0 after storing. For example, 35 used plus a size-6 item gives 41, which is
        // rejected.
        if (cellMatrix[cursorIndex3][pos] != -1 || usedCapacity() + itemData.getItemTypeCode(itemId) > 40) return 10;
        cellMatrix[cursorIndex3][pos] = itemId;
        return 0;
    }

    private void handleSlotInput() {
        switch (game.engineCanvas.getKeyState()) {
            case 8:
                if (!runScript() && !isIdle()) showMessage(0, dialogLines2[currentScriptParam()], 200);
                else { setSelecting(false); cursorIndex3 = 0; pageIndex = 0; anchorX = 0; }
                break;
            case 16:
                if (runScript()) { cursorRow = 0; listTop = 0; resetScroll(); }
                else showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
            case 131072:
                if (runScript()) exitMenu();
                else showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
        }
        game.engineCanvas.clearKeys();
    }

    private void handleListInput2() {
        switch (game.engineCanvas.getKeyState()) {
            case 1:
                if (cursorRow - 1 >= 0) { cursorRow--; resetScroll(); if (cursorRow < listTop) listTop = cursorRow; }
                break;
            case 2:
                // Moving down stays within the 8-entry window that starts at listTop. If the next
                // entry past the window is empty, the cursor steps back instead of scrolling.
                if (cursorRow + 1 < GameScreen.bagItems.length && (GameScreen.bagItems[listTop + 7] != -1 || cursorRow < listTop + 7)) {
                    cursorRow++;
                    if (cursorRow <= GameScreen.bagItems.length) resetScroll();
                    // Past the last visible row, the window scrolls so the cursor becomes its
                    // eighth entry.
                    if (cursorRow > listTop + 7) {
                        if (GameScreen.bagItems[cursorRow] == -1) cursorRow--;
                        else listTop = cursorRow - 7;
                    }
                }
                break;
            case 131072:
                if (hasSkillPoint) { cursorRow = -1; resetScroll(); }
                break;
        }
        game.engineCanvas.clearKeys();
    }
    // 底部8格槽 + 选中高亮
    private void drawSlotRow(Graphics g) {
        int x = 120 - game.uiSprites.getFrameIndices(11);
        int y = 227;
        game.uiSprites.paint(g, x, y, 11); // 左饰
        game.uiSprites.paint(g, x + game.uiSprites.getFrameIndices(11) - 1, y, 12); // 右饰
        for (int slot = 0; slot < 8; slot++) {
            if (cursorIndex3 != -1 && cellMatrix[cursorIndex3][slot] != -1) {
                cardSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 2, y + 1, itemData.getItemLevel(cellMatrix[cursorIndex3][slot]));
            }
            // Positions from slotCount up to 7 get the extra icon drawn over them.
            if (slot >= slotCount) {
                drawIcon(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 2, 1, y + 2);
            }
            if (browsing && cursorCol == slot) {
                drawRect(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 1, y, 17, 17, 0xFEFECD);
            }
        }
    }
    private void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so the clip is one pixel larger to keep
        // the right and bottom edges.
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    private void drawList(Graphics g) {
        drawStatusPanel(g, 17, 13, 96, 28, false);
        engine.paintLayer(g, 65 - engine.getFrameIndices(10) / 2, 27 - engine.getFrameDurations(10) / 2, 10, bagScroll, 0);
        if (anchorX == -1) {
            animTick++;
            // This is a 12-tick cycle: ticks 0-5 draw the inner positions and 6-11 the outer ones.
            // Tick 12 still draws outer before wrapping to 0.
            if (animTick < 6) {
                game.uiSprites.paint(g, 22, 22, 4142);
                game.uiSprites.paint(g, 37 + engine.getFrameIndices(10), 22, 12334);
            } else {
                if (animTick >= 12) animTick = 0;
                game.uiSprites.paint(g, 20, 22, 4142);
                game.uiSprites.paint(g, 40 + engine.getFrameIndices(10), 22, 12334);
            }
        }
        if (!browsing && cursorRow == -1) return;
        int startX = 120 - game.uiSprites.getFrameIndices(11);
        int rowY = 252;
        game.uiSprites.paint(g, startX, rowY, 11);
        game.uiSprites.paint(g, startX + game.uiSprites.getFrameIndices(11) - 1, rowY, 12);
        // At most 8 bag entries are shown from listTop onward, at a 17 px pitch.
        for (int idx = listTop; idx < GameScreen.bagItems.length && idx - listTop < 8; idx++) {
            if (GameScreen.bagItems[idx] != -1) {
                cardSprites.paint(g, listStartX + (idx - listTop) * 17, lineCountPerPage, itemData.getItemLevel(GameScreen.bagItems[idx]));
                if (browsing && (canAfford(idx) || contextCursor == 0 || contextCursor == 1)) {
                    drawIcon(g, listStartX + (idx - listTop) * 17, 1, lineCountPerPage);
                }
            }
            if (cursorRow == idx && (!browsing || isEditing())) {
                drawRect(g, listStartX + (idx - listTop) * 17 - 1, lineCountPerPage - 1, 17, 17, 0xFEFECD);
            }
        }
        if (listTop > 0) {
            game.uiSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) - 8, lineCountPerPage + 7 - game.uiSprites.getFrameDurations(32) / 2, 32);
        }
        if (listTop < GameScreen.bagItems.length - 8 && GameScreen.bagItems[listTop] != -1) {
            game.uiSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) + listWidth + 8, lineCountPerPage + 7 - game.uiSprites.getFrameDurations(32) / 2, -2147483616);
        }
    }
    private boolean canAfford(int index) {
        // True when swapping the item at cursorCol for bag entry index would take free capacity
        // below zero. For example, with 2 free, a slot item of size 3 and a bag item of size 6: 2
        // + 3 - 6 = -1, so the result is true.
        return emptyCount + itemData.getItemTypeCode(cellMatrix[cursorIndex3][cursorCol]) - itemData.getItemTypeCode(GameScreen.bagItems[index]) < 0;
    }
    // 背包已用容量
    private int usedCapacity() {
        // Sums type codes over the 8 cells of row cursorIndex3. With no row chosen, nothing is
        // counted and the whole capacity of 40 shows as free.
        if (cursorIndex3 == -1) return 0;
        int total = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (cellMatrix[cursorIndex3][slot] != -1) total += itemData.getItemTypeCode(cellMatrix[cursorIndex3][slot]);
        }
        return total;
    }

    // ==================== 战斗装备 ====================

    private int slotIdAt(int row) {
        if (monsterSpawns[row][countIndex] > 0) {
            // A row with a count of 0 reports -1 instead of its stored id.
            return monsterSpawns[row][idIndex];
        }
        return -1;
    }

    /** 刷新第 0/1 行的持有数量 */
    private void refreshSlot(int row) {
        if (row == 0 || row == 1) {
            int itemId = monsterSpawns[row][idIndex];
            // Only ids 106-111 are recounted. Any other id keeps the count it was loaded with.
            if (categoryOf(itemId) != -1) monsterSpawns[row][countIndex] = totalCount(itemId);
        }
    }

    private void drawItemSlot(Graphics g, int x, int y, int row) {
        refreshSlot(row);
        int effect = itemData.getEquipEffect(slotIdAt(row));
        game.uiSprites.paint(g, x, y, 15); // 外框
        // Without an effect frame, neither the icon nor the count is drawn, only the frame.
        if (effect != -1) {
            cardSprites.paint(g, x + 3, y + 3, effect);
            GraphicsUtil.drawNumber(g, spriteSheet, x + cellWidth + 3, y + cellHeight - 3, monsterSpawns[row][countIndex], false, 20);
        }
        // Restores the full-screen clip that the sprite and number drawing may have narrowed.
        g.setClip(0, 0, 240, 320);
    }

    public void loadEquipment(int kind) {
        switch (itemIndex(kind)) {
            case 106: case 107: case 108:
                // Columns 1-9 are copied and column 0 is left as it was. The count column is then
                // overwritten with totalCount, so it holds the total across all stacks of that id
                // rather than one entry's count.
                System.arraycopy(itemTable[kind], 1, monsterSpawns[0], 1, 9);
                monsterSpawns[0][countIndex] = totalCount(monsterSpawns[0][idIndex]);
                break;
            case 109: case 110: case 111:
                System.arraycopy(itemTable[kind], 1, monsterSpawns[1], 1, 9);
                monsterSpawns[1][countIndex] = totalCount(monsterSpawns[1][idIndex]);
                break;
        }
    }

    private void handleMenuInput() {
        switch (game.engineCanvas.getKeyState()) {
            case 4:
                // The menu choice wraps around. With 4 entries, moving back from 0 lands on 3.
                encounterChance = encounterChance - 1 < 0 ? enchantMenuItems.length - 1 : encounterChance - 1;
                break;
            case 8:
                encounterChance = encounterChance + 1 > enchantMenuItems.length - 1 ? 0 : encounterChance + 1;
                break;
            case 16: case 65536:
                switch (encounterChance) {
                    case 0: openDialog(1, false, 0); break;
                    case 1:
                        loadEquipment(cursorIndex);
                        setPanelOpen(true);
                        break;
                    case 2: openDialog(9, false, 3); break;
                    case 3: setPanelOpen(true); break;
                }
                break;
            case 131072:
                setPanelOpen(true);
                break;
        }
        game.engineCanvas.clearKeys();
    }

    private void drawEnchantMenu(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row < enchantMenuItems.length; row++) {
            if (row != encounterChance) g.setColor(0x3DED8C);
            else g.setColor(0xFEDA69);
            g.drawString(enchantMenuItems[row], x, y + row * (game.getHost().fontHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public int getCount(int row) { return monsterSpawns[row][countIndex]; }
    public int itemIdIfOwned(int row) { return monsterSpawns[row][countIndex] > 0 ? monsterSpawns[row][idIndex] : -1; }
    public int categoryOf(int itemId) {
        switch (itemId) {
            case 106: case 107: case 108: return 0;
            case 109: case 110: case 111: return 1;
            default: return -1;
        }
    }
    /** 消耗一个，并同步物品表中第一条相同物品的数量 */
    public void consumeItem(int row) {
        // The row count drops unconditionally. In itemTable, only the first entry with the same id
        // and a positive count loses one, so stacks drain in table order.
        monsterSpawns[row][countIndex]--;
        for (int idx = 0; idx < itemTable.length; idx++) {
            if (itemTable[idx][countIndex] > 0 && itemTable[idx][idIndex] == monsterSpawns[row][idIndex]) {
                itemTable[idx][countIndex]--;
                break;
            }
        }
    }
    public int priceOf(int row) {
        switch (monsterSpawns[row][idIndex]) {
            case 106: return 100; case 107: return 200; case 108: return 400;
            case 109: return 50; case 110: return 100; case 111: return 200;
            // Ids other than 106-111 cost 200.
            default: return 200;
        }
    }
    public int cooldownFor(int itemId) {
        // Only ids 106 and 109 have the short cooldown of 20. All others use 100.
        switch (itemId) { case 106: return 20; case 109: return 20; default: return 100; }
    }
    public void startCooldown(int row) {
        switch (row) {
            // Row 0 holds ids 106-108 and row 1 holds ids 109-111. Subtracting the base maps each
            // to cooldown column 0-2. The id must lie in its row's range, or the index falls
            // outside the array.
            case 0: cooldowns[0][monsterSpawns[0][idIndex] - 106] = cooldownFor(monsterSpawns[0][idIndex]); break;
            case 1: cooldowns[1][monsterSpawns[1][idIndex] - 109] = cooldownFor(monsterSpawns[1][idIndex]); break;
        }
    }
    public void tickCooldowns() {
        // Three columns per row, matching the three ids each row can hold. Counters stop at 0,
        // which is the value isReady checks.
        for (int i = 0; i < 3; i++) {
            if (cooldowns[0][i] > 0) cooldowns[0][i]--;
            if (cooldowns[1][i] > 0) cooldowns[1][i]--;
        }
    }
    public boolean isReady(int row) {
        switch (row) {
            case 0: if (cooldowns[0][monsterSpawns[0][idIndex] - 106] == 0) return true; break;
            case 1: if (cooldowns[1][monsterSpawns[1][idIndex] - 109] == 0) return true; break;
        }
        return false;
    }
    public int getCooldown0(int itemId) { return cooldowns[0][itemId - 106]; }
    public int getCooldown1(int itemId) { return cooldowns[1][itemId - 109]; }

    // ==================== 装备界面 ====================

    public void open(int mode){
        this.state = 0;
        this.mode = mode;
    }

    public void drawEquipScreen(Graphics g){
        switch (state) {
            case 0:
                isLastPage = 0;
                activeIndex = 0; focusIndex = 0;
                state++;
            case 1:
                drawEnchantPanel(g, 45, 72, 150, 180, 0);
                // With 5 columns, columns / 2 * 16 uses integer division, giving 32, so the grid
                // starts at x = 68.
                drawGrid(g, 120 - columns/2*16-20, 120, columns, rows, 18, 18, activeIndex);
                drawPanel(g);
                if (!isOpen) {
                    handleEquipInput();
                } else {
                    updateScreen();
                }
                break;
        }
    }

    /** 格子菜单 */
    private void handleEquipInput(){
        switch(this.game.engineCanvas.getKeyState()){
            case 1:
                // Keys 1 and 2 step one cell and keys 4 and 8 step one row of columns. The index
                // is always kept within 0-29.
                activeIndex = activeIndex - 1 < 0 ? activeIndex : activeIndex - 1;
                break;
            case 2:
                activeIndex = activeIndex + 1 > 29 ? activeIndex : activeIndex + 1;
                break;
            case 4:
                // On the first row, key 4 does nothing. Otherwise it moves up a row, clamped at 0.
                if(activeIndex > columns-1)
                    activeIndex = activeIndex - columns < 0 ? 0 : activeIndex - columns;
                break;
            case 8:
                activeIndex = activeIndex + columns > 29 ? activeIndex : activeIndex + columns;
                break;
            case 16:
            case 65536:
                // The item dialog opens only for an entry with a positive count.
                if(itemTable[activeIndex][countIndex] > 0)
                    openDialog(4, false, 0);
                break;
            case 131072:
                this.game.currentScene.overlay = null;
                GameScene.sceneState = 0;
                exitMenu();
                break;
        }

        // isLastPage is 1 once the cursor lies beyond the first columns * rows cells.
        if(activeIndex >= columns * rows) isLastPage =1;
        else isLastPage = 0;

        this.game.engineCanvas.clearKeys();
    }

    private void handleEffectInput() {
        switch (game.engineCanvas.getKeyState()) {
            case 4:
                focusIndex = focusIndex - 1 < 0 ? bagMenuNames.length - 1 : focusIndex - 1;
                break;
            case 8:
                focusIndex = focusIndex + 1 > bagMenuNames.length - 1 ? 0 : focusIndex +1;
                break;
            case 16: case 65536:
                switch (focusIndex) {
                    case 0:
                        openDialog(1, false, 0);
                        break;
                    case 1:
                        setPanelOpen(false);
                        actionCodes = itemData.getSkillOptions(itemTable[activeIndex][idIndex]);
                        if(actionCodes != null) {
                            actionIndex = -1;
                            for (int idx = 0; idx < actionCodes.length; idx++) {
                                // actionIndex starts on the first code whose bits 16-19 equal 1.
                                // It stays -1 when there is none, and handleEffectSelect then
                                // ignores both step keys.
                                if ((actionCodes[idx] & 0xf0000) == 0x10000) { actionIndex = idx; break; }
                            }
                            openDialog(5, false, 0);
                        } else {
                            openDialog(9, false, 13);
                        }
                        break;
                    case 2:
                        setPanelOpen(false);
                        break;
                }
                break;
            case 131072:
                setPanelOpen(false);
                break;
        }
        game.engineCanvas.clearKeys();
    }

    private void drawEffects(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        for (int idx = 0; idx < actionCodes.length; idx++) {
            int code = actionCodes[idx];
            // A code with 0x1 in bits 16-19 carries the item id in its low 16 bits (0x10069 gives
            // id 0x69) and gets the active colour. Any other code is passed whole and drawn grey.
            if ((code & 0xf0000) == 0x10000) {
                int itemId = code & 0xffff;
                g.setColor(idx == actionIndex ? 0xFEDA69 : 0x3DED8C);
                g.drawString(itemData.getCharmName(itemId), x, y + idx * (game.getHost().fontHeight + 3), Graphics.TOP | Graphics.HCENTER);

            } else {
                g.setColor(idx == actionIndex ? 0xFEDA69 : 0x484040);
                g.drawString(itemData.getCharmName(actionCodes[idx]), x, y + idx * (game.getHost().fontHeight + 3), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void handleEffectSelect() {
        switch (game.engineCanvas.getKeyState()) {
            case 4:
                if (actionIndex == -1) break;
                actionIndex = actionIndex - 1 < 0 ? actionCodes.length - 1 : actionIndex - 1;
                break;
            case 8:
                if (actionIndex == -1) break;
                actionIndex = actionIndex + 1 >= actionCodes.length ? 0 : actionIndex + 1;
                break;
            case 16: case 65536:
                openDialog(6, false, 0);
                break;
            case 131072:
                setPanelOpen(false);
                break;
        }
        game.engineCanvas.clearKeys();
    }

    public void showItemTip(int itemId) {
        // An id of -1 clears the tip text.
        if (itemId == -1) { buyText = null; return; }
        int count = itemData.getCharmTier(itemId);
        StringBuffer buffer = new StringBuffer();
        buffer.append("效果：").append("&");
        buffer.append(itemData.getCharmStatText(itemId)).append("&");
        buffer.append("条件：").append("&");
        // One requirement line is written per charm tier. The parts are joined with '&'
        // separators.
        for (int idx = 0; idx < count; idx++) {
            buffer.append(itemData.getCharmRequirement(itemId, idx)).append("&");
        }
        buffer.append("需金钱：").append(itemData.getCharmPrice(itemId));
        buyText = buffer.toString();
    }

    public void showMissingMaterials(int itemId, int[] needs) {
        if (itemId == -1) { buyText = null; return; }
        StringBuffer buffer = new StringBuffer("材料不足！&");
        for (int idx = 0; idx < needs.length; idx++) {
            if (needs[idx] != 0) {
                // Dividing by 100 keeps only the material id from the packed id * 100 + quantity
                // cost used in getMaterialNeeds.
                int price = itemData.getCharmCost(itemId, idx) / 100;
                buffer.append(itemData.getEquipName(price)).append("  ")
                        .append("@4缺少|").append(needs[idx]).append("个&");
                // buyText is only replaced when at least one need is non-zero. With all zeros it
                // keeps its previous value.
                buyText = buffer.toString();
            }
        }
    }

    private void drawEnchantPanel(Graphics g, int x, int y, int w, int h, int style) {
        drawBackground(g, x, y, w, h);
        if (!isOpen) {
            game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
            game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        g.drawString("附魔装备", 120, y + 15, Graphics.TOP | Graphics.HCENTER); // 居中标题
        drawItemPreview(g, x + w / 2, y + h - 50);
    }

    private void drawItemPreview(Graphics g, int x, int y) {
        spriteSheet.paint(g, x - spriteSheet.getFrameIndices(35) / 2, y, 35);
        int numWidth = GraphicsUtil.measureNumber(spriteSheet, game.money, 10, 1);
        GraphicsUtil.drawNumber(g, spriteSheet, x + numWidth / 2 + 2, y + spriteSheet.getFrameDurations(35) + 5, game.money, false, 10);
    }

    private void drawItemName(Graphics g, int x, int y) {
        if (alignMode == 0) {
            spriteSheet.paint(g, x - spriteSheet.getFrameIndices(35), y, 35);
            GraphicsUtil.drawNumber(g, spriteSheet, x + 40, y + 1, game.money, false, 10);
        } else {
            spriteSheet.paint(g, x, y, 35);
            GraphicsUtil.drawNumber(g, spriteSheet, x + spriteSheet.getFrameIndices(41) + 40, y + 1, game.money, false, 10);
        }
    }

    /**
     * Each cost entry packs an item id and a quantity as id * 100 + quantity. For example, 10703
     * means item 107, quantity 3. If 1 is owned, the need is 2. An entry of 0 means enough is
     * owned.
     */
    public int[] getMaterialNeeds(int itemId) {
        int count = itemData.getCharmTier(itemId);
        int[] needs = new int[count];
        for (int idx = 0; idx < count; idx++) {
            int price = itemData.getCharmCost(itemId, idx);
            int cost = price / 100;
            int extra = price - cost * 100;
            int owned = totalCount(cost);
            if (extra > owned) needs[idx] = extra - owned; // 缺材料
            else needs[idx] = 0;
        }
        return needs;
    }
}

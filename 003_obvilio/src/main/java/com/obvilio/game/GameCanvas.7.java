package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.util.GraphicsUtil;

/**
 * Draws the item list, the stat panel and their buy, sell, upgrade, option and confirm dialogs.
 * Draw methods run once per frame, and each input handler reads the engine key state and then
 * clears it.
 */
public class GameCanvas extends Canvas implements Runnable
{
    private ItemData itemData;
    private GameScreen game;
    private int textWidth;
    public int state;
    private boolean isOpen;
    private boolean paused;
    private int dialogType;
    private int scrollOffset;
    private int frameTick;
    public static int textColor;
    public static int[][] itemTable;
    private static int idIndex;
    private static int countColumn;
    private String[] wrappedLines;
    private int[] lineStarts;
    private String[] dialogLines;
    public Sprite spriteSheet;
    private int panelLeft;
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
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    int mode2;
    int selectedRow;
    private int cursorIndex2;
    private int cursorX;
    public int[][] attackTable;
    private int cursorY;
    private int alignMode;
    int actionPending;
    String dialogText;
    int menuSelection;
    int maxCount;
    int buttonFlags;
    private StringBuffer textBuffer;
    int enemyCount;
    int count;
    int spawnDelay;
    int frameCount;
    int arrowRight;
    int bossHp;
    int bossAttack;
    int bossDefense;
    int bossLevel;
    int bossGold;
    int menuIndex;
    int infoReady;
    private boolean blinkOn;
    private byte alignment;
    private int blinkRow;
    private int[] nameScrollX;
    public static int sharedFlag;
    int cellIndex;
    int charWidth;
    int initDone;
    private String currentName;
    public int contentHeight;
    public int contentWidth;
    public int bestScore;
    public int textBaseY;
    private static final String[] menuOptions;
    int optionIndex;
    public int questTotal;
    int listReady;
    int confirmReady;
    public int[] cellStates;
    public int[] cellColors;
    public int[] slotValues;
    private int slotCount;
    private int pageIndex;
    public int pageCount;
    private int columnCount;
    public int[][] slotGrid;
    private int rowCount;
    private int animTimer;
    public int selectedSlot;
    public int selectedColumn;
    private int firstVisible;
    public int[] statValues;
    private int lastVisible;
    private int delayCounter;
    private int[] rowOffsets;
    private int tickCount;

    public void drawSellConfirm(Graphics g, int x, int y, int w, int h)
    {
        // This runs every frame, so the shared buffer is emptied first; otherwise old text would
        // pile up.
        textBuffer.delete(0, textBuffer.length());

        if (alignMode == 0)
        {
            this.contentHeight = h;
            this.contentWidth = w;
            textBaseY = y + 10;
            // The price is equip stat times count divided by 10. Multiplying first means integer
            // division drops only the final fraction: stat 35 and count 3 give 105 / 10 = 10 gold.
            // handleConfirmInput2 credits money with the same formula.
            textBuffer.append("出售道具").append(itemData.getGoodsName(itemIndex(cursorIndex2))).append("获得")
                    .append(itemData.getEquipStat(itemIndex(cursorIndex2)) * count / 10).append("金币确定吗？");
            dialogText = textBuffer.toString();
            drawBackground(g, x, y, w, h);
        }
        else
        {
            textBuffer.append("要消耗1技能点，");
            dialogText = "要升级吗？";
            // The skill-point branch draws two lines, so the box grows by one line height.
            h += this.game.getHost().lineHeight;
            drawBackground(g, x, y, w, h);
        }

        if (alignMode == 0)
        {
            // Text is wrapped once per opening, guarded by buttonFlags. Wrapping every frame would
            // also reset scrollOffset to 0 each time.
            if (buttonFlags == 0)
            {
                dialogLines = null;
                dialogLines = wrapText(dialogText, g.getFont(), this.contentWidth - 14);
                rebuildLines();
                buttonFlags = 1;
                scrollOffset = 0;
            }

            if (wrappedLines != null)
            {
                // Centres a block textWidth wide inside the box: x 20, w 200 and textWidth 120
                // give 60.
                bestScore = x + w / 2 - textWidth / 2;
            }

            // Lines per page are two fewer than fit in the box: height 100 and lineHeight 16 give
            // 6 - 2 = 4.
            frameTick = this.contentHeight / this.game.getHost().lineHeight - 2;
            // Layout assumes a fixed 240 by 320 screen with x 120 as its centre. The full clip is
            // set again before the text is drawn.
            g.setClip(0, 0, 240, 320);
            drawLines(g, dialogLines, bestScore, y + 10, this.contentWidth, this.contentHeight, scrollOffset, textBaseY, false, 0, null, textColor);
        }
        else
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(12861696);
            g.drawString(textBuffer.toString(), 120, y + 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString(dialogText, 120, y + 15 + this.game.getHost().lineHeight, Graphics.HCENTER | Graphics.TOP);
        }

        // Softkey icons go at the bottom corners, frame 27 on the left and 26 on the right, inset
        // 3 pixels. getFrameDurations and getFrameIndices serve here as the frame's height and
        // width.
        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    private void handleConfirmInput2()
    {
        switch (game.engineCanvas.getKeyState())
        {
            // Key 16 falls through, so both 16 and 65536 act as confirm.
            case 16:

            case 65536:
                if (this.alignMode == 0)
                {
                    if (this.mode2 == 1)
                    {
                        if (allItemsFilled())
                        {
                            openDialog(9, false, 5);
                        }
                        else
                        {
                            if (canAfford())
                            {
                                openDialog(9, false, 16);
                            }
                            else
                            {
                                // Money is taken and items are added only when there are free
                                // slots for the whole quantity, so a purchase is never partly
                                // delivered.
                                if (countFreeSlots(this.attackTable[this.cursorIndex2][1]) >= this.bossLevel)
                                {
                                    // The cost is equip stat times quantity, so stat 40 and
                                    // quantity 3 cost 120. It is taken once before the loop adds
                                    // bossLevel copies one at a time.
                                    this.game.money -= itemData.getEquipStat(this.attackTable[this.cursorIndex2][1]) * this.bossLevel;

                                    for (int i = 0; i < this.bossLevel; ++i)
                                    {
                                        addItem(this.attackTable[cursorIndex2][1]);
                                    }

                                    openDialog(9, false, 17);
                                }
                                else
                                {
                                    openDialog(9, false, 34);
                                }
                            }
                        }
                    }
                    else
                    {
                        // The sale credit repeats the price formula shown in drawSellConfirm, so
                        // the amount confirmed matches the amount displayed. It is read before
                        // consumeItem runs, while cursorIndex2 still points at the sold item.
                        game.money += itemData.getEquipStat(itemIndex(cursorIndex2)) * count / 10;
                        openDialog(9, false, 29);
                        consumeItem(cursorIndex2, count);
                        enemyCount = 1;
                    }
                }
                else
                {
                    int menuId = this.attackTable[cursorIndex2][1];
                    // Only results -5 and 1 open a dialog. Any other value changes nothing but
                    // still reaches the flag reset below.
                    switch (upgradeRequirement(menuId))
                    {
                        case -5:
                            openDialog(9, false, 16);
                            break;
                        case 1:
                            // An upgrade spends one skill point and getItemGroup(menuId) money
                            // before the tier is raised.
                            GameScreen.skillPoints--;
                            game.money -= itemData.getItemGroup(menuId);
                            upgradeSkillTier(menuId);
                            setStatus(new StringBuffer().append("升级到").append(itemData.getItemName(menuId)).toString());
                            openDialog(9, false, 6);
                            break;
                    }
                }

                // These flags are cleared whatever the outcome, so the next quantity prompt and
                // confirm text start fresh.
                menuSelection = 0;
                buttonFlags = 0;
                actionPending = 0;
                break;
            case 131072:
                actionPending = 0;
                menuSelection = 0;
                buttonFlags = 0;
                setPanelOpen(false);
        }

        // Clearing the key state stops the same press from being handled again on the next frame.
        game.engineCanvas.clearKeyState();
    }

    private void handleAmountInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 4:
                // count cycles over 1..maxCount and wraps at either end: with maxCount 5, the step
                // after 5 is 1 and the step before 1 is 5.
                if (count < maxCount)
                {
                    count++;
                }
                else
                {
                    count = 1;
                }
                break;
            case 8:
                if (count > 1)
                {
                    count--;
                }
                else
                {
                    count = maxCount;
                }
                break;
            case 16:

            case 65536:
                // The sell confirm opens only for a non-negative item id. buttonFlags is cleared
                // either way.
                if (itemTable[cursorIndex2][idIndex] >= 0)
                {
                    openDialog(17, false, 0);
                }

                // Clearing buttonFlags makes drawSellConfirm rewrap its text for the newly chosen
                // item and count.
                buttonFlags = 0;
                break;
            case 131072:
                actionPending = 0;
                setPanelOpen(false);
                buttonFlags = 0;
        }

        game.engineCanvas.clearKeyState();
    }

    public void drawSellPanel(Graphics g, int x, int y, int w, int h)
    {
        StringBuffer buf = new StringBuffer();
        // This string is drawn at x 128, between the label at x 110 and "个" at x 140.
        String countStr = new StringBuffer().append("").append(count).toString();
        spawnDelay = 128;
        frameCount = 123;
        arrowRight = 133;

        // Alternate the arrow offset every frame so the arrows bounce
        if (bossDefense == 0)
        {
            bossDefense = 1;
        }
        else
        {
            bossDefense = 0;
        }

        if (bossDefense == 0)
        {
            bossHp = y;
            bossAttack = y;
        }
        else
        {
            bossHp = y - 3;
            bossAttack = y + 3;
        }

        buf.append("卖出").append(" ");
        dialogText = buf.toString();
        drawBackground(g, x, y, w, h);
        g.setClip(0, 0, 240, 320);
        g.setColor(16705454);
        // The count sits at x 128, the arrows' tip. The upper arrow points up above it and the
        // lower one points down below it. On alternate frames the arrows sit 3 pixels farther
        // apart.
        g.fillTriangle(spawnDelay, bossHp + 10, frameCount, bossHp + 15, arrowRight, bossHp + 15);
        g.fillTriangle(spawnDelay, bossAttack + 40 - 1, frameCount + 1, bossAttack + 35, arrowRight - 1, bossAttack + 35);
        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
        g.setClip(0, 0, 240, 320);
        g.setColor(4058508);

        if (alignMode == 0)
        {
            g.drawString(dialogText, 110, y + 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString("个", 140, y + 15, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16702057);
            g.drawString(countStr, 128, y + 15, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString(buf.toString(), 120, y + 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString(dialogText, 120, y + 15 + this.game.getHost().lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void handleQuantityInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 4:
                // The buy quantity bossLevel cycles over 1..bossGold in the same way.
                if (bossLevel < bossGold)
                {
                    bossLevel++;
                }
                else
                {
                    bossLevel = 1;
                }
                break;
            case 8:
                if (bossLevel > 1)
                {
                    bossLevel--;
                }
                else
                {
                    bossLevel = bossGold;
                }
                break;
            case 16:
            case 65536:
                if (attackTable[cursorIndex2][idIndex] >= 0)
                {
                    openDialog(11, false, 0);
                }
                menuSelection = 0;
                break;
            case 131072:
                actionPending = 0;
                setPanelOpen(false);
                menuSelection = 0;
        }

        game.engineCanvas.clearKeyState();
    }

    public void drawBuyPanel(Graphics g, int x, int y, int w, int h)
    {
        StringBuffer buf = new StringBuffer();
        String countStr = new StringBuffer().append("").append(bossLevel).toString();
        spawnDelay = 128;
        frameCount = 123;
        arrowRight = 133;

        // Alternate the arrow offset every frame so the arrows bounce
        if (bossDefense == 0)
        {
            bossDefense = 1;
        }
        else
        {
            bossDefense = 0;
        }

        if (bossDefense == 0)
        {
            bossHp = y;
            bossAttack = y;
        }
        else
        {
            bossHp = y - 3;
            bossAttack = y + 3;
        }

        buf.append("购买").append(" ");
        dialogText = buf.toString();

        drawBackground(g, x, y, w, h);
        g.setClip(0, 0, 240, 320);
        g.setColor(16705454);
        g.fillTriangle(spawnDelay, bossHp + 10, frameCount, bossHp + 15, arrowRight, bossHp + 15);
        g.fillTriangle(spawnDelay, bossAttack + 40 - 1, frameCount + 1, bossAttack + 35, arrowRight - 1, bossAttack + 35);
        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
        g.setClip(0, 0, 240, 320);
        g.setColor(4058508);
        g.drawString(dialogText, 110, y + 15, Graphics.HCENTER | Graphics.TOP);
        g.drawString("个", 140, y + 15, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16702057);
        g.drawString(countStr, 128, y + 15, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawSetup(Graphics g)
    {
        switch (state)
        {
            case 0:
                if (initDone == 0)
                {
                    // Font metrics are measured once per menu entry. handleListInput clears
                    // initDone on exit, so the next entry measures them again.
                    cellIndex = g.getFont().getHeight();
                    charWidth = g.getFont().substringWidth("我", 0, 1);
                    initDone = 1;
                    blinkRow = 0;
                }
                infoReady = 0;

                for (int i = 0; i < nameScrollX.length; i++)
                {
                    // Every name starts at the clip's left edge, x 72.
                    nameScrollX[i] = 72;
                }
                setLayoutSize(141, 196);
                // state advances after setup, so this call draws nothing and drawing starts on the
                // next call.
                state++;
                break;
            case 1:
                if (initDone == 0)
                {
                    cellIndex = g.getFont().getHeight();
                    charWidth = g.getFont().substringWidth("我", 0, 1);
                    initDone = 1;
                    agilityPower = 0;
                }
                game.drawBackdrop(g, 0, 0, 240, 295);
                drawItemList(g);
                drawInfoPanel(g);
                drawPanel(g);

                // A pending popup takes this frame instead of key handling, and the request is
                // cleared so the popup opens only once.
                if (this.game.popupRequest == 1)
                {
                    openDialog(19, false, 0);
                    this.game.popupRequest = 0;
                }
                else
                {
                    // Keys go to the list only while no dialog is open; otherwise the open dialog
                    // is updated.
                    if (!isOpen)
                    {
                        handleListInput();
                    }
                    else
                    {
                        updateScreen();
                    }
                }
                break;
        }
    }

    public void drawItemList(Graphics g)
    {
        drawStatusPanel(g, 17, 12, 206, 123, true);
        spriteSheet.paint(g, 31, 40 - spriteSheet.getFrameDurations(43), 43);
        spriteSheet.paint(g, 31, 72 - spriteSheet.getFrameDurations(42), 42);
        g.setColor(textColor);

        for (int i = 0; i < this.itemData.getEquippedSlots().length; i++)
        {
            // No separator is drawn after the fourth row. The list assumes four slots, and
            // handleListInput wraps menuIndex over 0..3.
            if (i != 3)
            {
                game.uiSprites.paint(g, (240 - game.uiSprites.getFrameIndices(5)) / 2, 42 + i * 32, 5);
            }
            if (itemData.getEquippedId(i) != -1)
            {
                // Names are clipped to x 72..202, a 130-pixel band.
                g.setClip(72, 0, 130, 320);
                currentName = itemData.getTaskName(i);
                // This local width shadows the field textWidth, so measuring a name leaves the
                // width used for centring dialog text untouched.
                int textWidth = g.getFont().stringWidth(currentName);
                g.drawString(currentName, nameScrollX[i], 40 + i * 32, Graphics.BOTTOM | Graphics.LEFT);

                // Names wider than the clip area scroll left and wrap around
                if (textWidth > 130)
                {
                    // Wide names move 2 pixels per frame and restart at 72, the clip's left edge,
                    // once they are wholly past x 0. A 200-pixel name restarts after 137 frames.
                    nameScrollX[i] -= 2;

                    if (nameScrollX[i] + textWidth < 0)
                    {
                        nameScrollX[i] = 72;
                    }
                }
            }

            if (i == menuIndex)
            {
                if (blinkOn)
                {
                    game.uiSprites.paintLayer(g, 195, 25 + i * 32, GameScreen.blinkFrameOn, 0, 0);

                    // The counter runs 2, 1, 0 and switches on reaching -1, so each blink phase
                    // lasts three frames.
                    if (--alignment < 0)
                    {
                        blinkOn = false;
                        alignment = 2;
                    }
                }
                else
                {
                    game.uiSprites.paintLayer(g, 195, 25 + i * 32, GameScreen.blinkFrameOff, 0, 0);

                    if (--alignment < 0)
                    {
                        blinkOn = true;
                        alignment = 2;
                    }
                }
            }
        }
    }

    public void drawInfoPanel(Graphics g)
    {
        int x = 0;
        drawStatusPanel(g, 17, 141, 206, 141, true);

        if (itemData.getEquippedId(menuIndex) != -1)
        {
            // The slot text is wrapped once. infoReady is cleared whenever menuIndex changes, so
            // the newly selected slot gets rewrapped.
            if (infoReady == 0)
            {
                wrappedLines = wrapText(itemData.getSlotName(menuIndex), g.getFont(), 196);
                rebuildLines();
                // Centres the wrapped block on x 120, the midline of the 240-pixel screen.
                textX2 = 120 - textWidth / 2;
                infoReady = 1;
            }

            if (drawLines(g, wrappedLines, textX2, scrollY + x, gold, boxHeight - 10, 0, bagCapacity + x, true, 0, null, textColor))
            {
                // When drawLines returns true, the ticker restarts from 287 - boxHeight (boxHeight
                // 100 gives 187) and the start pause runs again.
                scrollY = 320 - boxHeight - 38 + 5;
                agilityPower = 0;
            }
            else if (wrappedLines.length > visibleLines && agilityPower++ > 10)
            {
                scrollY -= scrollSpeed;
            }
        }
    }

    public void exitMenu()
    {
        if (game.isActionPending() == false)
        {
            state = 0;
            setPanelOpen(false);
            resetState();

            // The scene is restored unless game.state is 5. When an action is pending, the game
            // resumes instead.
            if (game.state != 5)
            {
                game.restoreScene();
            }

        }
        else
        {
            state = 0;
            setPanelOpen(false);
            resetState();
            game.resumeGame();
        }
    }

    private void handleListInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 4:
                --menuIndex;

                if (menuIndex < 0)
                {
                    menuIndex = 3;
                }
                // Clearing infoReady makes drawInfoPanel rewrap the newly selected slot's text.
                infoReady = 0;
                setLayoutSize(141, 196);
                break;
            case 8:
                ++menuIndex;

                if (menuIndex >= 4)
                {
                    menuIndex = 0;
                }
                infoReady = 0;
                setLayoutSize(141, 196);
                break;
            case 16:
                // A slot holding -1 is empty, so there is nothing to open.
                if (itemData.getEquippedId(menuIndex) != -1)
                {
                    openDialog(15, false, 0);
                    listReady = 0;
                }
                break;
            case 131072:
                exitMenu();
                menuIndex = 0;
                // Leaving the menu resets it to the first slot and forces the font to be
                // remeasured on the next entry.
                initDone = 0;
        }

        game.engineCanvas.clearKeyState();
    }

    private void drawOptionMenu(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 240, 320);
        drawBackground(g, x, y, w, h);
        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < menuOptions.length; i++)
        {
            if (i != optionIndex)
            {
                g.setColor(4058508);
            }
            else
            {
                g.setColor(16702057);
            }
            // With two options, option 0 sits one spaced line above the box's vertical centre and
            // option 1 sits on it. Spacing is lineHeight + 3.
            g.drawString(menuOptions[i], x + (w >> 1), y + (h >> 1) + (i - 1) * (this.game.getHost().lineHeight + 3), Graphics.HCENTER | Graphics.TOP);
        }

        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    private void handleOptionInput()
    {
        switch (this.game.engineCanvas.getKeyState())
        {
            case 4:
                // Both directions simply toggle between the two options.
                if (optionIndex == 0)
                {
                    optionIndex = 1;
                }
                else
                {
                    optionIndex = 0;
                }
                break;
            case 8:
                if (optionIndex == 1)
                {
                    optionIndex = 0;
                }
                else
                {
                    optionIndex = 1;
                }
                break;
            case 16:

            case 65536:
                // The option panel closes before the chosen dialog opens.
                setPanelOpen(false);

                if (optionIndex == 0)
                {
                    openDialog(15, false, 0);
                }
                else
                {
                    // For slot 0, message 18 opens instead of dialog 14. Clearing confirmReady
                    // makes drawAbandonConfirm rewrap its text.
                    if (menuIndex != 0)
                    {
                        openDialog(14, false, 0);
                        confirmReady = 0;
                    }
                    else
                    {
                        openDialog(9, false, 18);
                    }
                }

                optionIndex = 0;
                break;
            case 131072:
                // Cancel clears the scene's pending target and sceneState before leaving the menu.
                this.game.currentScene.pendingTarget = null;
                GameScene.sceneState = 0;
                exitMenu();
                state = 0;
                setPanelOpen(false);
        }

        this.game.engineCanvas.clearKeyState();
    }

    private void drawTaskToggleDialog(Graphics g, int x, int y, int w, int h)
    {
        drawBackground(g, x, y, w, h);
        StringBuffer buf = new StringBuffer();
        buf.append("开启/关闭任务提示");
        dialogText = buf.toString();
        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
        g.setClip(0, 0, 240, 320);
        g.setColor(12861696);
        g.drawString(dialogText, 120, y + 15, Graphics.HCENTER | Graphics.TOP);
    }

    private void handleToggleInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 16:

            case 65536:
                // questTotal 1 becomes 0 with message 31; any other value becomes 1 with message
                // 32.
                if (questTotal == 1)
                {
                    openDialog(9, false, 31);
                    questTotal = 0;
                }
                else
                {
                    openDialog(9, false, 32);
                    questTotal = 1;
                }

                // Confirm and cancel both lead back to dialog 12.
                resetState();
                openDialog(12, false, 0);
                break;
            case 131072:
                resetState();
                openDialog(12, false, 0);
                break;
        }

        game.engineCanvas.clearKeyState();
    }

    public void drawGiveUpDialog(Graphics g, int x, int y, int w, int h)
    {
        drawBackground(g, x, y, w, h);
        this.contentHeight = h;
        this.contentWidth = w;
        textBaseY = y + 10;
        StringBuffer buf = new StringBuffer();
        buf.append(itemData.getSlotName(menuIndex));
        dialogText = buf.toString();

        if (listReady == 0)
        {
            dialogLines = null;
            dialogLines = wrapText(dialogText, g.getFont(), this.contentWidth - 14);
            rebuildLines();
            listReady = 1;
            scrollOffset = 0;
        }

        if (wrappedLines != null)
        {
            bestScore = x + w / 2 - textWidth / 2;
        }

        frameTick = this.contentHeight / this.game.getHost().lineHeight - 2;
        drawLines(g, dialogLines, bestScore, textBaseY, this.contentWidth, frameTick * this.game.getHost().lineHeight, scrollOffset, textBaseY, false, 1, null, textColor);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);

        // Scroll arrows above and below the text when it does not fit
        if (frameTick <= dialogLines.length - 1)
        {
            // The marker above the box appears only once at least one full page has been scrolled
            // past.
            if (scrollOffset >= frameTick)
            {
                game.uiSprites.paint(g, 240 - game.uiSprites.getFrameIndices(32) >> 1, y - game.uiSprites.getFrameIndices(32), 0x3020);
            }

            if (scrollOffset + frameTick <= dialogLines.length - 1 || frameTick >= dialogLines.length - 1)
            {
                game.uiSprites.paint(g, 240 - game.uiSprites.getFrameIndices(32) >> 1, y + h, 0x1020);
            }

            if (scrollOffset + frameTick > dialogLines.length - 1 && scrollOffset < frameTick)
            {
                game.uiSprites.paint(g, 240 - game.uiSprites.getFrameIndices(32) >> 1, y - game.uiSprites.getFrameIndices(32), 0x3020);
                game.uiSprites.paint(g, 240 - game.uiSprites.getFrameIndices(32) >> 1, y + h, 0x1020);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("放弃", x + 3, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void handleScrollInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 4:
                scrollOffset = scrollOffset - frameTick < 0 ? 0 : scrollOffset - frameTick;
                break;
            case 8:
                // Paging down moves only if the new offset still names an existing line. With 10
                // lines and 4 per page the offset goes 0, 4, 8 and then stays at 8. Paging up
                // clamps at 0.
                scrollOffset = scrollOffset + frameTick > dialogLines.length - 1 ? scrollOffset : scrollOffset + frameTick;
                break;
            case 16:

            case 65536:
                if (menuIndex != 0)
                {
                    openDialog(14, false, 0);
                    confirmReady = 0;
                    listReady = 0;
                    infoReady = 0;
                }
                else
                {
                    openDialog(9, false, 18);
                }
                break;
            case 131072:
                listReady = 0;
                scrollOffset = 0;
                setPanelOpen(false);
        }

        game.engineCanvas.clearKeyState();
    }

    public void drawAbandonConfirm(Graphics g, int x, int y, int w, int h)
    {
        this.contentWidth = w;
        textBaseY = y + 10;
        StringBuffer buf = new StringBuffer();
        buf.append("确定放弃当前任务吗？");
        dialogText = buf.toString();

        if (confirmReady == 0)
        {
            dialogLines = null;
            dialogLines = wrapText(dialogText, g.getFont(), this.contentWidth - 14);
            rebuildLines();
            confirmReady = 1;
            scrollOffset = 0;
        }

        if (dialogLines != null)
        {
            bestScore = x + w / 2 - textWidth / 2;
        }

        frameTick = this.contentHeight / this.game.getHost().lineHeight - 2;
        // frameTick above is computed from the height left by the previous frame or dialog. The
        // box height is then refitted to the text: 2 lines, lineHeight 16 and a 20-pixel softkey
        // sprite give 32 + 20 + 15 = 67.
        this.contentHeight = dialogLines.length * this.game.getHost().lineHeight + game.uiSprites.getFrameDurations(27) + 15;
        drawBackground(g, x, y, w, this.contentHeight);
        g.setClip(0, 0, 240, 320);
        drawLines(g, dialogLines, bestScore, textBaseY, this.contentWidth, this.contentHeight, scrollOffset, textBaseY, false, 0, null, textColor);
        game.uiSprites.paint(g, x + 3, y + this.contentHeight - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + this.contentHeight - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    public void handleDeleteInput()
    {
        switch (game.engineCanvas.getKeyState())
        {
            case 16:

            case 65536:
                // -1 marks the slot empty, which the list and info panel both test for.
                itemData.setEquipped(menuIndex, -1);
                setPanelOpen(false);
                break;
            case 131072:
                setPanelOpen(false);
        }

        game.engineCanvas.clearKeyState();
    }

    public void drawStatePanel(Graphics g)
    {
        switch (state)
        {
            case 0:
                if (initDone == 0)
                {
                    // On this screen, row height comes from sprite frame 31 rather than from the
                    // font.
                    cellIndex = spriteSheet.getFrameDurations(31);
                    charWidth = g.getFont().substringWidth("我", 0, 1);
                    initDone = 1;
                    blinkRow = 0;
                }
                state++;
                // falls through to draw the first frame right away
            case 1:
                game.drawBackdrop(g, 0, 0, 240, 295);
                drawStatsPanel(g);
                paintStatDescription(g);
                drawPanel(g);

                if (this.game.popupRequest == 1)
                {
                    openDialog(19, false, 0);
                    this.game.popupRequest = 0;
                }
                else
                {
                    if (!isOpen)
                    {
                        processKeys();
                    }
                    else
                    {
                        updateScreen();
                    }
                }
        }
    }

    public void drawStatsPanel(Graphics g)
    {
        // Cells 0 to 3 hold computed scores and cells 4 to 7 hold raw stats. cellStates[i] and
        // cellStates[i + 4] pick the label frames for the left and right columns.
        cellColors[0] = getSpeedScore();
        cellColors[1] = getBonusScore();
        cellColors[2] = getPowerScore();
        cellColors[3] = getComboScore();
        cellColors[4] = attackStat;
        cellColors[5] = agiPoints;
        cellColors[6] = hitCount2;
        cellColors[7] = boxWidth2;
        int col2X = 71;
        int rowY6 = 124;
        int rowY7 = 141;
        int col1X = 33;
        int col2XRight = 125;
        int startY = 21;
        int rectWidth = 14;
        int rectHeight = 13;
        drawStatusPanel(g, 17, 12, 206, 105, true);
        spriteSheet.paint(g, col2X, rowY6, 40);
        spriteSheet.paint(g, col2X, rowY7, 41);
        int digitWidth = GraphicsUtil.measureNumber(spriteSheet, GameScreen.attributePoints, 10, 1);
        // Digits are shifted so the bottom of digit frame 10 sits one pixel above the bottom of
        // the label sprite.
        GraphicsUtil.drawNumber(g, spriteSheet, col2X + spriteSheet.getFrameIndices(40) + digitWidth + 12, rowY6 - 1 + spriteSheet.getFrameDurations(40) - spriteSheet.getFrameDurations(10), GameScreen.attributePoints, false, 10);
        digitWidth = GraphicsUtil.measureNumber(spriteSheet, GameScreen.skillPoints, 10, 1);
        GraphicsUtil.drawNumber(g, spriteSheet, col2X + spriteSheet.getFrameIndices(41) + digitWidth + 12, rowY7 - 1 + spriteSheet.getFrameDurations(41) - spriteSheet.getFrameDurations(10), GameScreen.skillPoints, false, 10);

        for (int i = 0; i < 4; i++)
        {
            if (i != 3)
            {
                // Separators go between rows only. Rows are cellIndex + 13 apart, so cellIndex 12
                // puts rows at 21, 46, 71 and 96.
                game.uiSprites.paint(g, (240 - game.uiSprites.getFrameIndices(5)) / 2, startY + (cellIndex + 13) * i + cellIndex + 6, 5);
            }

            spriteSheet.paintLayer(g, col1X, startY + (cellIndex + 13) * i, cellStates[i], 0, 0);
            int numWidth = GraphicsUtil.measureNumber(spriteSheet, cellColors[i], 10, 1);
            GraphicsUtil.drawNumber(g, spriteSheet, col1X + spriteSheet.getFrameIndices(cellStates[i]) + numWidth + 17, startY - 1 + (cellIndex + 13) * i + spriteSheet.getFrameDurations(cellStates[i]) - spriteSheet.getFrameDurations(10), cellColors[i], false, 10);
            spriteSheet.paintLayer(g, col2XRight, startY + (cellIndex + 13) * i, cellStates[i + 4], 0, 0);
            numWidth = GraphicsUtil.measureNumber(spriteSheet, cellColors[i + 4], 10, 1);
            GraphicsUtil.drawNumber(g, spriteSheet, col2XRight + spriteSheet.getFrameIndices(cellStates[i + 4]) + numWidth + 17, startY - 1 + (cellIndex + 13) * i + spriteSheet.getFrameDurations(cellStates[i + 4]) - spriteSheet.getFrameDurations(10), cellColors[i + 4], false, 10);

            // The selection frame shows on blinkRow only while key 16 is held and attributePoints
            // is not negative. In every other case the plain slot frame is drawn.
            if (this.game.engineCanvas.getKeyState() == 16 && (GameScreen.attributePoints >= 0) && (i == blinkRow))
            {
                game.uiSprites.paintLayer(g, 195, startY + (cellIndex + 13) * blinkRow, GameScreen.selectFrame, 0, 0);
            }
            else
            {
                game.uiSprites.paint(g, 195, startY + (cellIndex + 13) * i, GameScreen.slotFrame);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(16711373);
        // A 14 by 13 outline marks blinkRow whether or not the key is held.
        g.drawRect(194, startY - 1 + (cellIndex + 13) * blinkRow, rectWidth, rectHeight);
    }

}

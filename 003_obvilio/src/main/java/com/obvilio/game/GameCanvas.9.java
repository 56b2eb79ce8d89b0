package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the in-game menus: the travel dialog, the map screen, the combo and skill editor with
 * its context menus, plus the one-shot effect animations drawn over the world.
 */
public class GameCanvas extends Canvas implements Runnable {
    private SkillData skillData;
    private GameWorld game;
    private int dialogWidth;
    StringBuffer textBuffer;
    public int state;
    private boolean messageShown;
    private boolean active;
    public static int textColor;
    private static int tick;
    public int[][] slotStates;
    private String skillText;
    private String[] skillLines;
    private int[] lineOffsets;
    private String buyText;
    private String[] dialogLines;
    public com.obvilio.engine.CanvasView engineCanvas;
    private int subState;
    private static final String[] messages;
    private int pressCount;
    private int selection;
    private int scrollStart;
    public int scrollY;
    private int visibleLines;
    public int scrollDelay;
    private int scrollStep;
    public int bonus;
    private boolean browsingSkills;
    private int slotCursor;
    private int listCursor;
    private int listTop;
    private int editPoints;
    private int infoWidth;
    private StringBuffer titleText;
    private StringBuffer subtitleText;
    private int offset;
    private int originX;
    int stage;
    private boolean dirty;
    int timer;
    public int score;
    public int gauge;
    public int[] skillIds;
    public int slotCount;
    public int[] equippedCombos;
    private int comboIndex;
    private int keyState;
    private int hitCount;
    private int comboKills;
    private static String[] labels;
    /**
     * Each combo row holds skill ids in its first eight slots, -1 for empty, then the status type
     * in column 8 and the kill count in column 9.
     */
    public int[][] combos;
    public int currentCombo;
    private int delay;
    public int hpBonus;
    public int mpBonus;
    public int defenseBonus;
    public com.obvilio.engine.Animation effects;
    public int hpEffectFrame;
    public int mpEffectFrame;
    private boolean hitEffectActive;
    private int hitEffectFrame;
    private int hitEffectX;
    private int hitEffectY;
    private boolean glowActive;
    private int glowFrame;
    private boolean burstActive;
    private int burstFrame;
    private boolean flashActive;
    private int flashFrame;
    private int flashX;
    private int[] dialogOptions;
    private int maxLevel;
    private int menuCursor;
    private static final int[][] iconOffsets;
    private static final int[][] markerOffsets;
    private int frame;
    public int[] extraIds;
    private static final String[] contextMenuTexts;
    private static final int[][] contextMenuOrder;
    private boolean contextMenuOpen;
    private int contextMenuType;
    private int contextMenuX;
    private int contextMenuY;
    private int contextMenuCursor;
    private boolean editMode;
    private int editState;
    private int[] savedSlots;
    private int infoState;
    private int scrollHeight;
    private int comboKillCount;
    private StringBuffer infoText;
    private int selectedSkill;
    private int itemIndex;
    private static final String[] lockMessages;

    //used for animation
    public void drawHitEffect(Graphics g) {
        if (hitEffectActive) {
            if (hitEffectFrame >= effects.getFrameCount(4)) {
                hitEffectActive = false;
                hitEffectFrame = 0;
                return;
            }
            // World coordinates are fixed-point with 10 fraction bits, so >> 10 gives pixels. A
            // cameraX of 51200 is 50 px.
            int offsetX = game.getEngine().cameraX >> 10;
            int offsetY = game.getEngine().cameraY >> 10;
            effects.drawFrame(g, hitEffectX - offsetX, hitEffectY - offsetY, 4, hitEffectFrame, 0);
            hitEffectFrame++;
        }
    }

    public void startGlow() {
        glowActive = true;
        glowFrame = 0;
    }

    public void startBurst() {
        burstActive = true;
        burstFrame = 0;
    }

    public void drawEffects(Graphics g) {
        if (glowActive) {
            // One-shot effect: when the last frame has been played, it stops and resets without
            // drawing that frame.
            if (glowFrame >= effects.getFrameCount(2)) {
                glowActive = false;
                glowFrame = 0;
                return;
            }
            int offsetX = game.getEngine().cameraX >> 10;
            int offsetY = game.getEngine().cameraY >> 10;
            effects.drawFrame(g, (game.world.getPlayer().posX >> 10) - offsetX,
                    (game.world.getPlayer().posY >> 10) - offsetY, 2, glowFrame, 0);
            glowFrame++;
        }
        // A finished glow returns above, which also skips the burst for that frame.
        if (burstActive) {
            if (burstFrame >= effects.getFrameCount(3)) {
                burstActive = false;
                burstFrame = 0;
                return;
            }
            int offsetX = game.getEngine().cameraX >> 10;
            int offsetY = game.getEngine().cameraY >> 10;
            effects.drawFrame(g, (game.world.getPlayer().posX >> 10) - offsetX,
                    (game.world.getPlayer().posY >> 10) - offsetY, 3, burstFrame, 0);
            burstFrame++;
        }
    }

    public void drawStatusEffects(Graphics g, int x, int y) {
        com.obvilio.engine.Engine engine = game.getEngine();
        int offsetX = engine.cameraX >> 10;
        int offsetY = engine.cameraY >> 10;
        int newX = (x >> 10) - offsetX;
        // The status effect is drawn 25 px above the given point, converted to screen pixels.
        int newY = (y >> 10) - 25 - offsetY;
        if (hpBonus > 0) {
            if (hpEffectFrame >= effects.getFrameCount(0)) {
                // Clearing the bonus when the animation ends lets applyPendingStatus grant the
                // next one. A non-zero bonus blocks a new grant.
                hpBonus = 0;
                hpEffectFrame = 0;
            } else {
                // The bonus is added to the player only on frame 1, so it is applied once per
                // effect run even though the animation plays over several frames.
                if (hpEffectFrame == 1) {
                    game.world.getPlayer().hp += hpBonus;
                }
                effects.drawFrame(g, newX, newY, 0, hpEffectFrame, 0);
                hpEffectFrame++;
            }
        }
        if (mpBonus > 0) {
            // Both the hp and the mp effect take their length from the frame count of animation 0.
            if (mpEffectFrame >= effects.getFrameCount(0)) {
                mpBonus = 0;
                mpEffectFrame = 0;
            } else {
                if (mpEffectFrame == 1) {
                    game.world.getPlayer().mp += mpBonus;
                }
                effects.drawFrame(g, newX, newY, 1, mpEffectFrame, 0);
                mpEffectFrame++;
            }
        }
    }

    /**
     * Reads the status type from column 8 of the equipped combo and grants at most one pending
     * bonus per kind. In game mode 1, or with no combo equipped, nothing is granted.
     */
    public void applyPendingStatus(int amount) {
        if (game.mode != 1 && currentCombo != -1) {
            int status = combos[equippedCombos[currentCombo]][8];
            int killCount = getKillCount();
            if (status == -1) {
                return;
            }
            switch (status) {
                case 0:
                    if (killCount >= 100 && hpBonus == 0) {
                        // Integer division: an amount of 57 gives 5, and an amount below 10 gives
                        // 0, which starts no effect.
                        hpBonus = amount / 10;
                    }
                    break;
                case 1:
                    if (killCount >= 100 && defenseBonus == 0) {
                        defenseBonus = 50;
                    }
                    break;
                case 2:
                    if (killCount >= 100 && mpBonus == 0) {
                        mpBonus = 20;
                    }
                    if (killCount >= 1000 && hpBonus == 0) {
                        // The division happens before the doubling, so an amount of 95 gives 9*2 =
                        // 18.
                        hpBonus = amount / 10 * 2;
                    }
                    break;
                case 3:
                    if (killCount >= 100 && defenseBonus == 0) {
                        defenseBonus = 10;
                    }
                    if (killCount >= 1000 && defenseBonus == 0) {
                        defenseBonus = 30;
                    }
                    break;
                default:
                    break;
            }
        }
    }


    public void drawFlash(Graphics g) {
        if (flashActive) {
            // The flash moves 40 px right each frame and stops once it passes the screen width of
            // 240; its frames loop until then.
            effects.drawFrame(g, flashX, 286, 5, flashFrame, 0);
            flashFrame = (flashFrame + 1) % effects.getFrameCount(5);
            flashX += 40;
            if (flashX > 240) {
                flashActive = false;
            }
        }
    }

    // copies the travel destinations and counts the leading valid ones
    public void setOptions(int[] ids) {
        System.arraycopy(ids, 0, dialogOptions, 0, dialogOptions.length);
        for (int i = 0; i < dialogOptions.length; i++) {
            if (dialogOptions[i] >= 0) {
                maxLevel++;
            }
            if (dialogOptions[i] < 0) {
                break;
            }
        }
    }

    public void paintState(Graphics g) {
        switch (state) {
            // The first paint only moves on to the travel list; nothing is drawn.
            case 0:
                state++;
                break;
            case 1:
                drawPanel(g, 45, 72, 150, 180, 0);
                drawTravelExtras(g);
                if (!messageShown) {
                    handleTravelInput();
                } else {
                    handleMessageInput();
                }
                break;
            case 2:
                drawPanel(g, 45, 72, 150, 180, 0);
                drawConfirmDialog(g, 70, 90, 100, 125);
                handleConfirmInput();
                break;
            default:
                break;
        }
    }

    private void handleConfirmInput() {
        switch (game.input.getKeyCode()) {
            case 16:
            case 65536:
                // The cost is read again after loadMap, so dialogOptions must be cleared only
                // after the money is taken.
                if (game.money >= optionCost(dialogOptions[menuCursor])) {
                    game.world.target = null;
                    Scene.state = 0;
                    exitMenu();
                    GameWorld.currentMap = dialogOptions[menuCursor];
                    game.loadMap();
                    game.money -= optionCost(dialogOptions[menuCursor]);
                    for (int i = 0; i < dialogOptions.length; i++) {
                        dialogOptions[i] = 0;
                    }
                    maxLevel = 0;
                    menuCursor = 0;
                } else { //not enough money
                    // With too little money it returns to the destination list and shows dialog
                    // message 16.
                    state = 1;
                    openDialog(9, false, 16);
                }
                break;
            case 131072:
                state = 1;
                break;
            default:
                break;
        }
        // The key is cleared every frame so that one press acts only once.
        game.input.clearKey();
    }

    private void drawConfirmDialog(Graphics g, int x, int y, int w, int h) {
        drawButtonFrame(g, x, y, w, h, 2);
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        for (int i = 0; i < dialogLines.length; i++) {
            // The lines are centred as one block on the 240 px wide screen, all starting at the
            // same x.
            g.drawString(dialogLines[i], (240 - dialogWidth) / 2,
                    y + 20 + game.getEngine().lineHeight * i, 0);
        }
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h, int atype) {
        drawPanelFrame(g, x, y, w, h + 5);
        if (!messageShown) {
            game.uiSprites.draw(g, x + 3, y + h - game.uiSprites.getHeight(27) - 3 + 4, 27);
            game.uiSprites.draw(g, x + w - game.uiSprites.getWidth(26) - 2, y + 4 + h - game.uiSprites.getHeight(26) - 3, 26);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        g.drawString("你要去哪？", 120, y + 15,
                Graphics.TOP | Graphics.HCENTER);
        // Only the first maxLevel entries are listed; setOptions stopped counting at the first
        // negative id.
        for (int i = 0; i < maxLevel; i++) {
            if (i == menuCursor) {
                g.setColor(4058508);
            } else {
                g.setColor(textColor);
            }
            if (dialogOptions[i] >= 0) {
                g.drawString(GameWorld.mapNames[dialogOptions[i]],
                        120, y + 40 + i * game.getEngine().lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawItemPreview(g, x + w / 2, y + h - 50);
    }

    private void handleTravelInput() {
        switch (game.input.getKeyCode()) {
            case 4:
                // With a single destination the cursor stays at 0. Otherwise up and down wrap
                // around the maxLevel entries.
                if (maxLevel == 1)
                    menuCursor = 0;
                else
                    menuCursor = (menuCursor - 1 < 0) ? maxLevel - 1 : menuCursor - 1;
                break;
            case 8:
                if (maxLevel == 1)
                    menuCursor = 0;
                else
                    menuCursor = (menuCursor + 1 > maxLevel - 1) ? 0 : menuCursor + 1;
                break;
            case 16:
            case 65536: //确定
                state = 2;
                if (menuCursor == -1) {
                    buyText = null;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("花费").append(optionCost(dialogOptions[menuCursor])).
                            append("传送至").append(GameWorld.mapNames[dialogOptions[menuCursor]]).
                            append("吗？");
                    buyText = sb.toString();
                }
                dialogLines = wrapText(buyText, game.getEngine().font, 86);
                rebuildLines();
                break;
            case 131072://取消
                // Cancelling drops the travel target, resets the scene state and clears the
                // destination list before leaving the menu.
                game.world.target = null;
                Scene.state = 0;
                maxLevel = 0;
                menuCursor = 0;
                for (int i = 0; i < dialogOptions.length; i++) {
                    dialogOptions[i] = 0;
                }
                exitMenu();
                break;
            default:
                break;
        }
        game.input.clearKey();
    }

    /**
     * Destination 0 is free and every other destination costs 100.
     */
    private int optionCost(int levelId) {
        return (levelId == 0) ? 0 : 100;
    }

    // map screen with the visited places and a blinking marker on the current one
    private final void drawMapPreview(Graphics g, int cx, int cy) {
        int left = 20;
        int top = 53;
        int titleY = 22;
        int w = 200;
        int h = 150;
        int labelY = 74;
        game.drawBackground(g, 0, 0, 240, 295);
        //title and notice
        g.setClip(0, 0, 240, 320);
        game.titleSprites.draw(g, 120 - game.titleSprites.getWidth(45),
                titleY, 45);
        game.titleSprites.draw(g, 120, titleY, 46);
        g.setClip(0, 0, 240, 320);
        g.drawImage(game.mapImage, left, top, 0);
        drawBorder(g, left, top, w + 1, h + 1);
        for (int i = 0; i < iconOffsets.length; i++) {
            // Visited places are marked where extraIds is 1. Entries 14 and 17 are never drawn.
            if (extraIds[i] == 1 && i != 14 && i != 17) {
                game.uiSprites.draw(g, iconOffsets[i][0] + left, iconOffsets[i][1] + top, 47);
            }
        }
        //current map info
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        g.drawString(GameWorld.mapNames[GameWorld.currentMap], 120,
                320 - labelY, Graphics.HCENTER | Graphics.BOTTOM);

        game.uiSprites.draw(g, 120 - game.uiSprites.getWidth(5) / 2, 251, 5);

        //draw option prompt
        g.setClip(0, 0, 240, 320);
        g.setColor(96941);
        g.drawString("0键切换地图", 120, 285,
                Graphics.BOTTOM | Graphics.HCENTER);
        //draw flicker point
        if (GameWorld.currentMap != 14 && GameWorld.currentMap != 17 &&
                GameWorld.currentMap < markerOffsets.length) {
            // The marker blinks on an 8-frame cycle: frames 0-3 draw it 2 px lower, frames 4-7 at
            // its base place. The +20 and +53 match the map image origin.
            if (frame < 4) {
                game.uiSprites.draw(g, markerOffsets[GameWorld.currentMap][0] + 20,
                        markerOffsets[GameWorld.currentMap][1] + 53 + 2, 46);
            } else {
                game.uiSprites.draw(g, markerOffsets[GameWorld.currentMap][0] + 20,
                        markerOffsets[GameWorld.currentMap][1] + 53, 46);
            }
        }
        frame++;
        if (frame == 8) {
            frame = 0;
        }
    }

    public void refreshSlots() {
        // The first four rows are skipped. Column 0 acts as a flag and column 1 is the slot passed
        // to setSlotActive.
        for (int i = 4; i < slotStates.length; i++) {
            if (slotStates[i][0] != 0) {
                game.setSlotActive(slotStates[i][1], true);
            }
        }
    }

    private void openContextMenu(int type, int x, int y) {
        contextMenuType = type;
        contextMenuOpen = true;
        this.contextMenuX = x;
        this.contextMenuY = y;
        contextMenuCursor = 0;
    }

    private void drawContextMenu(Graphics g) {
        if (!contextMenuOpen) {
            return;
        }
        int x = this.contextMenuX;
        int anchor = Graphics.TOP | Graphics.LEFT;
        int width;
        if (contextMenuType != 2) {
            width = g.getFont().stringWidth(contextMenuTexts[0]) + game.uiSprites.getWidth(17) + 6;
        } else {
            width = g.getFont().stringWidth(contextMenuTexts[5]) * 3;
            x -= 3;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        // Each row is lineHeight plus a 1 px gap, plus 6 px padding: three rows at lineHeight 14
        // give 42+3+6 = 51.
        int height = contextMenuOrder[contextMenuType].length * game.getEngine().lineHeight
                + contextMenuOrder[contextMenuType].length + 6;
        if (anchor != (Graphics.TOP | Graphics.HCENTER)) {
            game.drawBox(g, x, contextMenuY, width, height);
        } else {
            game.drawBox(g, x + 3 - width / 2, contextMenuY, width, height);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        for (int i = 0; i < contextMenuOrder[contextMenuType].length; i++) {
            if (contextMenuCursor == i) {
                g.setColor(16777215);
            } else {
                g.setColor(textColor);
            }
            g.drawString(contextMenuTexts[contextMenuOrder[contextMenuType][i]], x + 3,
                    contextMenuY + 3 + i * (1 + game.getEngine().lineHeight), anchor);
            // Entries 0 and 1 get a sprite (17 or 18) right after their text. The full-screen clip
            // is set again before the next string.
            if (contextMenuOrder[contextMenuType][i] <= 1) {
                game.uiSprites.draw(g, x + 3 + g.getFont().stringWidth(contextMenuTexts[contextMenuOrder[contextMenuType][i]]),
                        contextMenuY + 3 + i * (1 + game.getEngine().lineHeight) + game.getEngine().lineHeight
                                - game.uiSprites.getHeight(17), contextMenuOrder[contextMenuType][i] + 17);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    private void handleContextMenuInput() {
        switch (game.getEngine().getKeyCode()) {
            case 4:
                // The cursor stops at both ends instead of wrapping.
                contextMenuCursor = contextMenuCursor - 1 < 0 ? 0 : contextMenuCursor - 1;
                break;
            case 8:
                contextMenuCursor = contextMenuCursor + 1 >= contextMenuOrder[contextMenuType].length
                        ? contextMenuCursor : contextMenuCursor + 1;
                break;
            case 16:
                switch (contextMenuType) {
                    case 0:
                        if (isEditable()) {
                            switch (contextMenuCursor) {
                                case 0:
                                    applyComboAction(0, comboIndex);
                                    break;
                                case 1:
                                    applyComboAction(1, comboIndex);
                                    break;
                                case 2:
                                    contextMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // When editing is locked, the reason is shown and the method returns
                        // early, so the menu stays open.
                        showMessage(0, lockMessages[getLockReason()], 200);
                        game.getEngine().clearKey();
                        return;
                    case 1:
                        if (isEditable()) {
                            switch (contextMenuCursor) {
                                case 0:
                                    applyComboAction(0, comboIndex);
                                    break;
                                case 1:
                                    applyComboAction(1, comboIndex);
                                    break;
                                case 2:
                                    setEditMode(true);
                                    break;
                                case 3:
                                    // Clears the eight skill slots. Column 8 is the status type
                                    // and column 9 is shown as the kill count, so neither is
                                    // touched here.
                                    for (int i = 0; i < 8; i++) {
                                        combos[comboIndex][i] = -1;
                                    }
                                    combos[0][9] = 0;
                                    resetScroll();
                                    break;
                                case 4:
                                    contextMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(0, lockMessages[getLockReason()], 200);
                        game.getEngine().clearKey();
                        return;
                    case 2:
                        if (isEditable()) {
                            resetScroll();
                            switch (contextMenuCursor) {
                                case 0:
                                    editState = 2;
                                    break;
                                case 1: {
                                    int error;
                                    // An insert needs the last slot to be empty, because the shift
                                    // drops it. Error 11 means the combo is full and 10 means no
                                    // edit points are left; either one goes to the dialog instead.
                                    if (combos[comboIndex][slotCount - 1] != -1) {
                                        error = 11;
                                    } else if (editPoints <= 0) {
                                        error = 10;
                                    } else {
                                        error = 0;
                                    }
                                    if (error == 0) {
                                        // open an empty slot at the cursor for the skill to insert
                                        editState = 3;
                                        // Shifts the slots from the cursor one place right to open
                                        // a gap, dropping the last slot, which the check above
                                        // proved to be -1. With slotCount 5 and cursor 1, entries
                                        // 1..3 move to 2..4. System.arraycopy handles the
                                        // overlapping ranges correctly.
                                        System.arraycopy(combos[comboIndex], slotCursor, combos[comboIndex],
                                                slotCursor + 1, slotCount - 1 - slotCursor);
                                        combos[comboIndex][slotCursor] = -1;
                                        break;
                                    }
                                    editState = 0;
                                    openDialog(9, false, error);
                                    break;
                                }
                                case 2:
                                    clearSlot(slotCursor);
                                    editState = 0;
                                    break;
                                case 3:
                                    exitEdit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(0, lockMessages[getLockReason()], 200);
                        game.getEngine().clearKey();
                        return;
                    default:
                        break;
                }
                // Every completed action closes the menu; the locked branches returned before this
                // point.
                contextMenuOpen = false;
                break;
            case 131072:
                if (isEditable()) {
                    contextMenuOpen = false;
                    if (contextMenuType == 2) {
                        editState = 0;
                    }
                    break;
                }
                showMessage(0, lockMessages[getLockReason()], 200);
                break;
            default:
                break;
        }
        game.getEngine().clearKey();
    }

    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        editState = 0;
        resetScroll();
        if (editMode) {
            // The first eight slots are saved so that hasUnsavedChanges and revertChanges can
            // compare against them or restore them.
            System.arraycopy(combos[comboIndex], 0, savedSlots, 0, 8);
            slotCursor = 0;
            listTop = 0;
            listCursor = 0;
        } else {
            slotCursor = 0;
            listTop = 0;
            // listCursor -1 means no list entry is selected outside edit mode.
            listCursor = -1;
        }
    }

    private void handleSlotInput(int key) {
        if (key == 16) {
            if (isEditable()) {
                // The cursor may only edit slots before the second empty one, so a combo is filled
                // without gaps. For [3, -1, -1, ...] the limit is 2, so slots 0 and 1 are allowed.
                int limit = findSecondEmpty();
                if (slotCursor >= limit) {
                    openDialog(9, false, 9);
                } else {
                    editState = 1;
                    openContextMenu(2, 120, 108);
                }
            } else {
                showMessage(0, lockMessages[getLockReason()], 200);
            }
        } else if (key == 1) {
            if (!isEditable() && !isBrowsable()) {
                showMessage(0, lockMessages[getLockReason()], 200);
            } else {
                // The scroll is reset only when the cursor really moves; at either end the cursor
                // is clamped.
                if (slotCursor - 1 >= 0) {
                    resetScroll();
                }
                slotCursor = slotCursor - 1 < 0 ? 0 : slotCursor - 1;
            }
        } else if (key == 2) {
            if (!isEditable() && !isBrowsable()) {
                showMessage(0, lockMessages[getLockReason()], 200);
            } else {
                slotCursor++;
                if (slotCursor > slotCount - 1) {
                    slotCursor = slotCount - 1;
                } else {
                    resetScroll();
                }
            }
        } else if (key == 131072) {
            if (isEditable()) {
                exitEdit();
            } else {
                showMessage(0, lockMessages[getLockReason()], 200);
            }
        }
    }

    private void exitEdit() {
        if (!isBusy()) {
            // Leaving with changes asks first (message 26); otherwise it goes back to the combo
            // menu.
            if (hasUnsavedChanges()) {
                openDialog(9, false, 26);
            } else {
                setEditMode(false);
                openContextMenu(1, 127, 38);
            }
        }
    }

    // index of the second empty slot, or the slot count if there is none
    private int findSecondEmpty() {
        int count = 0;
        int i;
        for (i = 0; i < slotCount; i++) {
            if (combos[comboIndex][i] == -1) {
                count++;
            }
            if (count == 2) {
                return i;
            }
        }
        return i;
    }

    private boolean isPicking() {
        return (editState == 2 || editState == 3) && editMode;
    }

    private void handleSkillListInput() {
        switch (game.input.getKeyCode()) {
            case 1:
                if (listCursor - 1 >= 0) {
                    listCursor--;
                    resetScroll();
                    if (listCursor < listTop) {
                        listTop = listCursor;
                    }
                }
                break;
            case 2:
                // The list shows eight rows, listTop to listTop+7. Moving down needs a next entry
                // and either a real skill in the bottom row or the cursor above that row, so the
                // view never scrolls into the empty (-1) tail. Reading listTop+7 needs skillList
                // to hold at least listTop+8 entries.
                if (listCursor + 1 < GameWorld.skillList.length
                        && (GameWorld.skillList[listTop + 7] != -1 || listCursor < listTop + 7)) {
                    listCursor++;
                    if (listCursor <= GameWorld.skillList.length) {
                        resetScroll();
                    }
                    if (listCursor > listTop + 7) {
                        // A step past the bottom row that lands on an empty entry is undone, and
                        // listTop is left unchanged.
                        if (GameWorld.skillList[listCursor] == -1) {
                            listCursor--;
                            break;
                        }
                        listTop = listCursor - 7;
                    }
                }
                break;
            case 16:
                // editState 2 replaces the slot's skill. Message 12 means an empty list entry and
                // message 7 means the skill is already equipped.
                if (editState == 2) {
                    if (isEditable()) {
                        if (!isSkillEquipped(listCursor)) {
                            if (GameWorld.skillList[listCursor] != -1) {
                                combos[comboIndex][slotCursor] = GameWorld.skillList[listCursor];
                                editState = 0;
                                resetScroll();
                                break;
                            }
                            openDialog(9, false, 12);
                            break;
                        }
                        openDialog(9, false, 7);
                        break;
                    }
                    showMessage(0, lockMessages[getLockReason()], 200);
                    break;
                }
                if (editState == 3) {
                    if (GameWorld.skillList[listCursor] != -1) {
                        // insertSkill returns 0 on success; any other value is used as the dialog
                        // message.
                        int result = insertSkill(GameWorld.skillList[listCursor], slotCursor);
                        if (result == 0) {
                            editState = 0;
                            resetScroll();
                            break;
                        }
                        openDialog(9, false, result);
                        break;
                    }
                    openDialog(9, false, 12);
                }
                break;
            case 131072:
                if (isEditable()) {
                    if (editState == 3) {
                        // Cancelling a pending insert (editState 3) closes the gap opened in the
                        // context menu by shifting the tail back left and refilling the last slot
                        // with -1. Without this the combo would keep an empty hole.
                        System.arraycopy(combos[comboIndex], slotCursor + 1, combos[comboIndex], slotCursor,
                                slotCount - 1 - slotCursor);
                        combos[comboIndex][slotCount - 1] = -1;
                    }
                    editState = 0;
                    resetScroll();
                    break;
                }
                showMessage(0, lockMessages[getLockReason()], 200);
                break;
            default:
                break;
        }
        game.input.clearKey();
    }

    private boolean hasUnsavedChanges() {
        for (int i = 0; i < savedSlots.length; i++) {
            if (savedSlots[i] != combos[comboIndex][i]) {
                return true;
            }
        }
        return false;
    }

    private void revertChanges(int menuType) {
        System.arraycopy(savedSlots, 0, combos[0], 0, 8);
        setEditMode(false);
        openContextMenu(menuType, 127, 38);
    }

    /**
     * Setting infoState to 0 makes the next drawSkillInfo call lay the title and text out again.
     * Every cursor move or edit calls this so the panel matches the selection.
     */
    private void resetScroll() {
        infoState = 0;
    }

    private void drawSkillInfo(Graphics g, int x, int y, int w, int h) {
        switch (infoState) {
            case 0: {
                lineOffsets = null;
                // The y terms cancel, so the scroll area is h minus the two header lines and a 2px
                // gap. It is then cut down to whole lines: with h 100 and lineHeight 16, 100-34 =
                // 66 gives 4 lines and a height of 64.
                scrollHeight = h - (y + game.getEngine().lineHeight * 2 + 2 - y);
                visibleLines = scrollHeight / game.getEngine().lineHeight;
                int fullHeight = visibleLines * game.getEngine().lineHeight;
                if (scrollHeight > fullHeight) {
                    scrollHeight = fullHeight;
                }
                scrollY = y + game.getEngine().lineHeight * 2 + 2;
                scrollStart = scrollY;
                infoState++;
                scrollDelay = 0;
                scrollStep = 2;
                skillLines = null;
                if (browsingSkills) {
                    if (listCursor != -1) {
                        loadSkillText(GameWorld.skillList[listCursor]);
                        infoText = new StringBuffer(skillText);
                    } else {
                        titleText.delete(0, titleText.length());
                        subtitleText.delete(0, subtitleText.length());
                        skillText = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f";
                        infoText = new StringBuffer(skillText);
                    }
                } else if (!editMode) {
                    titleText.delete(0, titleText.length());
                    subtitleText.delete(0, subtitleText.length());
                    titleText.append(getComboName(0, comboIndex));
                    subtitleText.append(combos[comboIndex][9]).append("\u4eba\u65a9");
                    skillText = skillData.getComboText(combos[comboIndex][8], 0);
                    comboKillCount = combos[comboIndex][9];
                    infoText = new StringBuffer(skillText);
                    // The tier texts are added at 10, 100 and 1000 kills, each tier nested inside
                    // the previous one. '&' separates the sections in the string given to
                    // wrapText.
                    if (comboKillCount >= 10) {
                        infoText.append('&');
                        infoText.append("\u5341\u4eba\u65a9:").append('&')
                                .append(skillData.getComboText(combos[comboIndex][8], 1)).append('&');
                        if (comboKillCount >= 100) {
                            infoText.append("\u767e\u4eba\u65a9:").append('&')
                                    .append(skillData.getComboText(combos[comboIndex][8], 2)).append('&');
                            if (comboKillCount >= 1000) {
                                infoText.append("\u5343\u4eba\u65a9:").append('&')
                                        .append(skillData.getComboText(combos[comboIndex][8], 3));
                            }
                        }
                    }
                } else {
                    switch (editState) {
                        case 0:
                            loadSkillText(combos[comboIndex][slotCursor]);
                            break;
                        case 2:
                        case 3:
                            loadSkillText(GameWorld.skillList[listCursor]);
                            handleSkillListInput();
                            break;
                        default:
                            break;
                    }
                }
                skillLines = wrapText(infoText.toString(), g.getFont(), infoWidth - 6);
                rebuildLines();
            }
            // the first frame lays the text out, then falls through to draw it
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(textColor);
                g.drawString(titleText.toString(), x, y, 0);
                g.drawString(subtitleText.toString(), x, y + game.getEngine().lineHeight + 1, 0);
                if (drawScrollingText(g, skillLines, x, scrollY, w, scrollHeight, 0, scrollStart, true, 0, null,
                        textColor)) {
                    scrollY = scrollStart;
                    scrollDelay = 0;
                } else if (skillLines.length > visibleLines && scrollDelay++ > 10) {
                    scrollY -= scrollStep;
                }
                break;
            default:
                break;
        }
    }

    /**
     * -1 marks an empty slot, which gets a placeholder text instead of a name and kill value.
     */
    private void loadSkillText(int skillId) {
        if (skillId != -1) {
            titleText.delete(0, titleText.length());
            subtitleText.delete(0, subtitleText.length());
            titleText.append(skillData.getName(skillId));
            subtitleText.append("\u6740\u622e\u503c\uff1a").append(skillData.getKillValue(skillId));
            skillText = new StringBuffer(skillData.getDescription(skillId)).toString();
        } else {
            titleText.delete(0, titleText.length());
            subtitleText.delete(0, subtitleText.length());
            if (editMode) {
                skillText = "\u81ea\u5b9a\u4e49\u5957\u62db\u6b63\u5728\u8bbe\u7f6e\u4e2d";
            } else {
                skillText = "\u6b64\u683c\u4e3a\u7a7a";
            }
        }
    }

    public void initShots() {
        addItem(106);
        addItem(106);
        addItem(106);
        addItem(106);
        addItem(109);
        addItem(106);
        addItem(109);
        addItem(109);
        addItem(109);
        addItem(109);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        addItem(43);
        slotCount = 2;
    }
}

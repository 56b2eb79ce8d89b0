package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.util.NumberPainter;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private ItemData itemData;
    private Game game;
    private int cursorState;
    private boolean popupVisible;
    private boolean popupInputEnabled;
    private boolean popupClosing;
    private int popupFrame;
    private int popupType;
    private int popupScroll;
    private int popupOffset;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupTextX;
    private boolean popupAnimated;
    private int messageId;
    public static int[][] bagSlots;
    private static int countIndex;
    private static int idIndex;
    private static int attackIndex;
    private static int defenseIndex;
    private static int agilityIndex;
    private static int staminaIndex;
    private static int enchantIndex;
    private static int socketIndex;
    private static int bonusTypeIndex;
    private static int bonusValueIndex;
    public int[][] equipSlots;
    private String detailText;
    private int[] tempIndices;
    private String tooltipText;
    private String[] tooltipLines;
    private static final String[] statLabels;
    private static final String[] colorTags;
    StringBuffer detailBuffer;
    StringBuffer colorBuffer;
    StringBuffer tooltipBuffer;
    public Sprite itemIcons;
    public Sprite digitSprite;
    private int iconWidth;
    private int iconHeight;
    private int bagGridState;
    private int gridColumns;
    private int gridRows;
    private int bagCursor;
    private int equipCursor;
    private int lastBagCursor;
    private int lastEquipCursor;
    private int bagPage;
    private int itemMenuState;
    private static final String[] menuLabels;
    private int menuCursor;
    private int scrollY;
    private int scrollX;
    public int selectedTab;
    private static final String[] setNames;
    private int[][] setItems;
    private int[][] setProgress;
    private int pendingItem;
    private int shopCursor;
    private int useMenuState;
    private int listCursor;
    private int subCursor;
    public int screenMode;
    private int confirmFlag;
    int storeCursor;
    int storePage;
    public int[][] shopItems;
    public int shopMode;
    int dialogStep;
    public static int lastResult;
    private byte dirtyFlag;
    public static int screenOffsetY;
    int tick;
    public int selectedIndex;
    public int[] hotkeys;
    private int keyState;
    private int animFrame;
    public int learnedCount;
    private static String[] messages;
    public int[][] questFlags;
    private int waitFrames;
    private int mode;
    public int tabIndex;
    public int pageCount;
    private int blinkTimer;
    private int focusIndex;
    public int[] slotOrder;
    private int fadeLevel;
    private int delayFrames;
    private int cursorBlink;
    private static final String[] errorMessages;

    /**
     * Counts one use toward the item's record whatever amount is. A stack of more than one loses
     * amount items. A stack of one or less has its whole row zeroed, which empties the slot and
     * its stats.
     */
    public void consumeBagItem(int slot, int amount) {
        itemData.recordUse(bagSlots[slot][idIndex], 1);
        if (bagSlots[slot][countIndex] > 1) {
            bagSlots[slot][countIndex] -= amount;
            return;
        }
        for (int k = 0; k < bagSlots[slot].length; k++) {
            bagSlots[slot][k] = 0;
        }
    }

    /**
     * Returns false, leaving the equipment untouched, when the slot is empty or the bag has no
     * room.
     */
    public boolean unequip(int equipSlot) {
        int itemId = getEquipItemId(equipSlot);
        if (itemId == -1) {
            return false;
        }
        int bagSlot = findFreeBagSlot(itemId);
        if (bagSlot != -1) {
            // Copies fields 1 through 9 of the equipment row into the bag row. The stack count is
            // raised separately below, so a stackable item joining an existing stack adds to its
            // count.
            System.arraycopy(equipSlots[equipSlot], 1, bagSlots[bagSlot], 1, 9);
            // The game and onUnequipped are told before the equipment row is zeroed, while the row
            // still holds the item.
            game.setEquipped(itemId, false);
            onUnequipped(itemId);
            bagSlots[bagSlot][countIndex]++;
            for (int k = 0; k < equipSlots[equipSlot].length; k++) {
                equipSlots[equipSlot][k] = 0;
            }
            return true;
        }
        return false;
    }

    // Stackable types (4 and 5) first look for a stack that is not yet full (9 per slot).
    private int findFreeBagSlot(int itemId) {
        if (itemData.getType(itemId) == 4 || itemData.getType(itemId) == 5) {
            for (int slot = 0; slot < bagSlots.length; slot++) {
                if (bagSlots[slot][idIndex] == itemId && bagSlots[slot][countIndex] > 0 && bagSlots[slot][countIndex] < 9) {
                    return slot;
                }
            }
        }
        // An empty slot may hold a count of zero or below. Claiming it resets the count to exactly
        // 0, so callers can increment it to 1. Returns -1 when every slot is taken.
        for (int slot = 0; slot < bagSlots.length; slot++) {
            if (bagSlots[slot][countIndex] <= 0) {
                bagSlots[slot][countIndex] = 0;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Counts how many more of this item fit. A partial stack of a stackable type adds 9 minus its
     * count, and every empty slot adds 9. Example: one stack of 6 plus two empty slots gives 3 +
     * 18 = 21. Unlike findFreeBagSlot, this treats only a count of exactly 0 as empty.
     */
    private int getFreeCapacity(int itemId) {
        int capacity = 0;
        if (itemData.getType(itemId) == 4 || itemData.getType(itemId) == 5) {
            for (int slot = 0; slot < bagSlots.length; slot++) {
                if (bagSlots[slot][idIndex] == itemId && bagSlots[slot][countIndex] > 0 && bagSlots[slot][countIndex] < 9) {
                    capacity += 9;
                    capacity -= getStackCount(slot);
                }
            }
        }
        for (int slot = 0; slot < bagSlots.length; slot++) {
            if (bagSlots[slot][countIndex] == 0) {
                capacity += 9;
            }
        }
        return capacity;
    }

    public boolean addItem(int itemId) {
        int slot = findFreeBagSlot(itemId);
        if (slot != -1) {
            // initSlot runs even when findFreeBagSlot returned an existing partial stack. The
            // stack's stats are then rolled again each time an item joins it. It leaves the count
            // alone, so the increment that follows still applies.
            initSlot(bagSlots[slot], itemId);
            bagSlots[slot][countIndex]++;
            markNew(getCategory(bagSlots[slot][idIndex]));
            itemData.markObtained(itemId);
            return true;
        }
        return false;
    }

    public boolean addItemWithBonus(int itemId, int bonus) {
        int slot = findFreeBagSlot(itemId);
        if (slot != -1) {
            initSlot(bagSlots[slot], itemId);
            bagSlots[slot][countIndex]++;
            // The bonus is set after initSlot, because initSlot resets the bonus type to -1.
            setSlotBonus(slot, bonus);
            markNew(getCategory(bagSlots[slot][idIndex]));
            itemData.markObtained(itemId);
            return true;
        }
        return false;
    }

    // Positive base stats get the same random bonus of 0..4.
    private void initSlot(int[] slot, int itemId) {
        // One roll is shared by all four stats. A stat of zero or below keeps its base value, so a
        // negative base value, which the set lines in buildDetail negate for display, is never
        // shifted.
        slot[idIndex] = itemId;
        int variance = RandomUtil.nextInt(100) % 5;
        slot[attackIndex] = itemData.getAttack(itemId);
        if (slot[attackIndex] > 0) {
            slot[attackIndex] += variance;
        }
        slot[defenseIndex] = itemData.getDefense(itemId);
        if (slot[defenseIndex] > 0) {
            slot[defenseIndex] += variance;
        }
        slot[agilityIndex] = itemData.getAgility(itemId);
        if (slot[agilityIndex] > 0) {
            slot[agilityIndex] += variance;
        }
        slot[staminaIndex] = itemData.getStamina(itemId);
        if (slot[staminaIndex] > 0) {
            slot[staminaIndex] += variance;
        }
        // -1 in these three fields means none. buildDetail and buildTooltip test the bonus type
        // against -1 before listing bonuses.
        slot[bonusTypeIndex] = -1;
        slot[enchantIndex] = -1;
        slot[socketIndex] = -1;
    }

    /**
     * Builds detailText for a bag slot (source 0), an equipment slot (1) or a shop entry (2). Each
     * entry ends in '&'. A coloured name is written as '@', the colour number, the name and a
     * closing '|'. detailText becomes null when the slot holds no item.
     */
    public void buildDetail(int index, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = getBagItemId(index);
                break;
            case 1:
                itemId = getEquipItemId(index);
                break;
            case 2:
                itemId = getShopItemId(index);
                break;
            default:
                break;
        }
        if (itemId == -1) {
            detailText = null;
            return;
        }
        int marker = -1;
        detailBuffer.delete(0, detailBuffer.length());
        int color = itemData.getColor(itemId);
        colorBuffer.delete(0, colorBuffer.length());
        if (color != -1) {
            colorBuffer.append("@").append(color);
            detailBuffer.append((Object) colorBuffer).append(itemData.getName(itemId)).append('|');
        } else {
            detailBuffer.append(itemData.getName(itemId));
        }
        detailBuffer.append("&");
        switch (source) {
            case 0:
                // The loop walks the stat columns from attackIndex to staminaIndex. Each appender
                // reads statLabels[stat - 2], which matches the set lines below, where attack uses
                // statLabels[0], only if attackIndex is 2.
                for (int stat = attackIndex; stat <= staminaIndex; stat++) {
                    appendBagStat(index, stat);
                }
                appendLevelRequirement(itemId);
                if (bagSlots[index][bonusTypeIndex] != -1) {
                    for (int bonus = ItemData.firstBonus; bonus <= ItemData.lastBonus; bonus++) {
                        appendBagBonus(index, bonus);
                    }
                    detailBuffer.append("&");
                }
                break;
            case 1:
                for (int stat = attackIndex; stat <= staminaIndex; stat++) {
                    appendEquipStat(index, stat);
                }
                appendLevelRequirement(itemId);
                if (equipSlots[index][bonusTypeIndex] != -1) {
                    for (int bonus = ItemData.firstBonus; bonus <= ItemData.lastBonus; bonus++) {
                        appendEquipBonus(index, bonus);
                    }
                    detailBuffer.append("&");
                }
                break;
            case 2:
                for (int stat = attackIndex; stat <= staminaIndex; stat++) {
                    appendShopStat(index, stat);
                }
                appendLevelRequirement(itemId);
                break;
            default:
                break;
        }
        // Set lines list each set item's negative base stats, shown negated. Only the equipment
        // view adds the header with the piece count out of 4. All four pieces must be counted
        // before the lines take colorTags[0] instead of colorTags[1].
        int setIndex = findSet(itemId);
        if (setIndex != -1) {
            int setCount = setProgress[setIndex][1];
            String prefix = colorTags[1];
            if (source == 1) {
                detailBuffer.append(colorTags[0]).append(setNames[setIndex]).append("(").append(setCount).append("/4)|&");
                if (setCount == 4) {
                    prefix = colorTags[0];
                }
            }
            for (int n = 0; n < setItems[setIndex].length; n++) {
                int setItemId = setItems[setIndex][n];
                if (itemData.getAttack(setItemId) < 0) {
                    detailBuffer.append(prefix).append(statLabels[0]).append(-itemData.getAttack(setItemId)).append("|  ");
                }
                if (itemData.getDefense(setItemId) < 0) {
                    detailBuffer.append(prefix).append(statLabels[1]).append(-itemData.getDefense(setItemId)).append("|  ");
                }
                if (itemData.getAgility(setItemId) < 0) {
                    detailBuffer.append(prefix).append(statLabels[2]).append(-itemData.getAgility(setItemId)).append("|  ");
                }
                if (itemData.getStamina(setItemId) < 0) {
                    detailBuffer.append(prefix).append(statLabels[3]).append(-itemData.getStamina(setItemId)).append("|  ");
                }
            }
            detailBuffer.append("&");
        }
        String description = itemData.getDescription(itemId);
        int colon = description.indexOf("\uff1a");
        if (colon != -1) {
            detailBuffer.append(description.substring(colon + 1, description.length())).append("&");
        } else {
            detailBuffer.append(description).append("&");
        }
        detailText = detailBuffer.toString();
    }

    /**
     * Shown plainly when the player's level plus one reaches the requirement, otherwise in colour
     * 4. Example: at getLevel() 9, an item requiring 10 is shown plainly. Player is updated first
     * so the level is current.
     */
    private void appendLevelRequirement(int itemId) {
        int requiredLevel = itemData.getRequiredLevel(itemId);
        if (requiredLevel > 0) {
            game.player.update();
            if (Player.getLevel() + 1 >= requiredLevel) {
                detailBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a").append(requiredLevel).append("\u7ea7&");
            } else {
                // The level is wrapped in '@4' and '|' so that only the number takes the colour.
                detailBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a@4").append(requiredLevel).append("|\u7ea7&");
            }
        }
    }

    /**
     * Same test as appendLevelRequirement, written to the tooltip buffer.
     */
    private void appendTooltipLevel(int itemId) {
        int requiredLevel = itemData.getRequiredLevel(itemId);
        if (requiredLevel > 0) {
            game.player.update();
            if (Player.getLevel() + 1 >= requiredLevel) {
                tooltipBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a").append(requiredLevel).append("\u7ea7&");
            } else {
                tooltipBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a@4").append(requiredLevel).append("|\u7ea7&");
            }
        }
    }

    private void appendBagBonus(int index, int bonus) {
        if (itemData.getBonus(bagSlots[index][bonusTypeIndex], bonus) > 0) {
            detailBuffer.append(statLabels[bonus + 4]).append(bagSlots[index][bonusValueIndex]).append("|");
        }
    }

    /**
     * Zero or negative values are skipped, so set stats, which are negative, never show up as
     * plain stats.
     */
    private void appendBagStat(int index, int stat) {
        if (bagSlots[index][stat] > 0) {
            detailBuffer.append(statLabels[stat - 2]).append(bagSlots[index][stat]).append(" ");
            detailBuffer.append("&");
        }
    }

    private void appendEquipBonus(int index, int bonus) {
        if (itemData.getBonus(equipSlots[index][bonusTypeIndex], bonus) > 0) {
            detailBuffer.append(statLabels[bonus + 4]).append(equipSlots[index][bonusValueIndex]).append("|");
        }
    }

    private void appendEquipStat(int index, int stat) {
        if (equipSlots[index][stat] > 0) {
            detailBuffer.append(statLabels[stat - 2]).append(equipSlots[index][stat]).append(" ");
            detailBuffer.append("&");
        }
    }

    private void appendShopStat(int index, int stat) {
        if (shopItems[index][stat] > 0) {
            detailBuffer.append(statLabels[stat - 2]).append(shopItems[index][stat]).append(" ");
            detailBuffer.append("&");
        }
    }

    public void buildTooltip(int index, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = getBagItemId(index);
                break;
            case 1:
                itemId = getEquipItemId(index);
                break;
            default:
                break;
        }
        if (itemId == -1) {
            tooltipText = null;
            return;
        }
        tooltipBuffer.delete(0, tooltipBuffer.length());
        int color = itemData.getColor(itemId);
        int marker = -1;
        StringBuffer colorPrefix = new StringBuffer();
        if (color != -1) {
            colorPrefix.append("@").append(color);
            tooltipBuffer.append((Object) colorPrefix).append(itemData.getName(itemId)).append('|');
        } else {
            tooltipBuffer.append(itemData.getName(itemId));
        }
        String description = itemData.getDescription(itemId);
        int colon = description.indexOf("\uff1a");
        if (colon != -1) {
            // substring starts at colon, not colon + 1, so the separator stays in the tooltip.
            tooltipBuffer.append(description.substring(colon, description.length())).append("&");
        } else {
            tooltipBuffer.append(description).append("&");
        }
        switch (source) {
            case 0:
                for (int stat = attackIndex; stat <= staminaIndex; stat++) {
                    appendBagStatTip(index, stat);
                }
                appendTooltipLevel(itemId);
                if (bagSlots[index][bonusTypeIndex] != -1) {
                    for (int bonus = ItemData.firstBonus; bonus <= ItemData.lastBonus; bonus++) {
                        appendBagBonusTip(index, bonus);
                    }
                }
                break;
            case 1:
                for (int stat = attackIndex; stat <= staminaIndex; stat++) {
                    appendEquipStatTip(index, stat);
                }
                appendTooltipLevel(itemId);
                if (equipSlots[index][bonusTypeIndex] != -1) {
                    for (int bonus = ItemData.firstBonus; bonus <= ItemData.lastBonus; bonus++) {
                        appendEquipBonusTip(index, bonus);
                    }
                }
                break;
            default:
                break;
        }
        int setIndex = findSet(itemId);
        if (setIndex != -1) {
            int setCount = setProgress[setIndex][1];
            String prefix = colorTags[1];
            if (source == 1) {
                tooltipBuffer.append(colorTags[0]).append(setNames[setIndex]).append("(").append(setCount).append("/4)").append("|").append("&");
                if (setCount == 4) {
                    prefix = colorTags[0];
                }
            }
            for (int n = 0; n < setItems[setIndex].length; n++) {
                int setItemId = setItems[setIndex][n];
                if (itemData.getAttack(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[0]).append(-itemData.getAttack(setItemId)).append("|&");
                }
                if (itemData.getDefense(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[1]).append(-itemData.getDefense(setItemId)).append("|&");
                }
                if (itemData.getAgility(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[2]).append(-itemData.getAgility(setItemId)).append("|&");
                }
                if (itemData.getStamina(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[3]).append(-itemData.getStamina(setItemId)).append("|&");
                }
            }
        }
        tooltipText = tooltipBuffer.toString();
    }

    private void appendBagBonusTip(int index, int bonus) {
        if (itemData.getBonus(bagSlots[index][bonusTypeIndex], bonus) > 0) {
            tooltipBuffer.append(statLabels[bonus + 4]).append(bagSlots[index][bonusValueIndex]).append("|&");
        }
    }

    private void appendBagStatTip(int index, int stat) {
        if (bagSlots[index][stat] > 0) {
            tooltipBuffer.append(statLabels[stat - 2]).append(bagSlots[index][stat]).append("&");
        }
    }

    private void appendEquipBonusTip(int index, int bonus) {
        if (itemData.getBonus(equipSlots[index][bonusTypeIndex], bonus) > 0) {
            tooltipBuffer.append(statLabels[bonus + 4]).append(equipSlots[index][bonusValueIndex]).append("|&");
        }
    }

    private void appendEquipStatTip(int index, int stat) {
        if (equipSlots[index][stat] > 0) {
            tooltipBuffer.append(statLabels[stat - 2]).append(equipSlots[index][stat]).append("&");
        }
    }

    /**
     * State 0 advances to 1 and falls through, so the first call already draws the grid.
     */
    private void drawBagGrid(Graphics graphics, int x, int y, int columns, int rows, int cellWidth, int cellHeight, int cursor) {
        switch (bagGridState) {
            case 0:
                bagGridState++;
            case 1:
                {
                    // Example: with 5 columns and 3 rows, cursor 17 is row 17 / 5 % 3 = 0 and
                    // column 2 of the second page.
                    int cursorRow = cursor / columns % rows;
                    int cursorColumn = cursor % columns;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(x + game.uiSprite.getFrameWidth(13) - 1, y, 11, game.uiSprite.getFrameHeight(13) * rows - rows);
                    // The upper arrow is hidden while the cursor is in grid row 0, and the lower
                    // arrow while it is in row 5.
                    if (cursor / columns != 0) {
                        game.uiSprite.drawFrame(graphics, x + game.uiSprite.getFrameWidth(13), y, 20);
                    }
                    if (cursor / columns != 5) {
                        game.uiSprite.drawFrame(graphics, x + game.uiSprite.getFrameWidth(13), y + game.uiSprite.getFrameHeight(13) * rows - rows, 1073741844);
                    }
                    for (int row = 0; row < rows; row++) {
                        game.uiSprite.drawFrame(graphics, x, y + (game.uiSprite.getFrameHeight(13) - 1) * row, 13);
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            // Every cell is preceded by a 3-pixel gap. Example: column 2 starts at
                            // x + 9 + 2 * cellWidth.
                            int cellX = x + 3 * (column + 1) + cellWidth * column;
                            int cellY = y + 3 * (row + 1) + cellHeight * row;
                            // The slot index is offset by one page of cells. Example: with 5
                            // columns and 3 rows, page 1, row 2, column 1 is slot 15 + 1 + 10 =
                            // 26.
                            int slot = bagPage * columns * rows + column + row * columns;
                            int icon = getBagIcon(slot);
                            if (icon != -1) {
                                int count = getStackCount(slot);
                                itemIcons.drawFrame(graphics, cellX, cellY, icon);
                                // A count is drawn only for stacks of more than one, at the lower
                                // right of the icon.
                                if (count > 1) {
                                    NumberPainter.drawNumber(graphics, digitSprite, cellX + iconWidth, cellY + iconHeight - 6, count, false, 20);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            if (row == cursorRow && column == cursorColumn) {
                                graphics.setColor(16711373);
                                // The highlight frame sits 2 pixels outside the icon on every
                                // side.
                                graphics.drawRect(cellX - 2, cellY - 2, iconWidth + 3, iconHeight + 3);
                                graphics.setColor(0);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void drawEquipIcon(Graphics graphics, int x, int y, int slot) {
        int icon = getEquipIconFrame(slot);
        if (icon != -1) {
            // The dark 18 by 18 backing and the icon are clipped to that box, and the backing is
            // drawn only when an icon exists. The clip is reset to the full 240 by 320 screen
            // either way.
            graphics.setClip(x - 1, y - 1, 18, 18);
            graphics.setColor(1976620);
            graphics.fillRect(x - 1, y - 1, 18, 18);
            itemIcons.drawFrame(graphics, x, y, icon);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleEquipInput() {
        // -1 marks the side that does not have focus. It is not overwritten here until focus
        // returns.
        if (lastEquipCursor != -1) {
            lastEquipCursor = equipCursor;
        }
        switch (game.input.getKeyPressed()) {
            case 1:
                // Slots 4 to 7 form a row moved by keys 1 and 2, clamped at both ends.
                if (equipCursor >= 4) {
                    equipCursor = equipCursor - 1 < 4 ? 4 : equipCursor - 1;
                }
                break;
            case 2:
                if (equipCursor >= 4) {
                    equipCursor = equipCursor + 1 > 7 ? 7 : equipCursor + 1;
                }
                break;
            case 4:
                // Slots 0 to 3 form a column moved by keys 4 and 8. Moving back from slot 0 jumps
                // to slot 4.
                if (equipCursor >= 0 && equipCursor < 4) {
                    equipCursor = equipCursor - 1 < 0 ? 4 : equipCursor - 1;
                }
                break;
            case 8:
                if (equipCursor >= 0 && equipCursor < 4) {
                    equipCursor = equipCursor + 1 > 3 ? -1 : equipCursor + 1;
                    if (equipCursor == -1) {
                        // Leaving the equipment column moves the focus into the bag.
                        lastEquipCursor = -1;
                        bagCursor = 2;
                    }
                    break;
                }
                // Key 8 from slots 4 to 7 returns to slot 0.
                equipCursor = 0;
                break;
            case 16:
                if (getEquipItemId(equipCursor) != -1) {
                    openPopup(2, true, 0);
                }
                break;
            case 131072:
                closeInventory();
                break;
            default:
                break;
        }
        // Input is reset after every call, so a held key acts once.
        game.input.reset();
    }

    private void handleBagInput() {
        if (lastBagCursor != -1) {
            lastBagCursor = bagCursor;
        }
        switch (game.input.getKeyPressed()) {
            case 1:
                // The bag cursor is clamped to 0..29, 30 slots in all. Keys 1 and 2 step by one,
                // and keys 4 and 8 step by a row.
                bagCursor = bagCursor - 1 < 0 ? bagCursor : bagCursor - 1;
                break;
            case 2:
                bagCursor = bagCursor + 1 > 29 ? bagCursor : bagCursor + 1;
                break;
            case 4:
                bagCursor = bagCursor - gridColumns < 0 ? -1 : bagCursor - gridColumns;
                if (bagCursor == -1) {
                    // Leaving the bag moves the focus to the equipment column.
                    lastBagCursor = -1;
                    equipCursor = 3;
                }
                break;
            case 8:
                bagCursor = bagCursor + gridColumns > 29 ? bagCursor : bagCursor + gridColumns;
                break;
            case 16:
                if (getBagItemId(bagCursor) != -1) {
                    // Type 5 items open popup 3. Everything else opens the common item menu, popup
                    // 0.
                    if (itemData.getType(getBagItemId(bagCursor)) == 5) {
                        openPopup(3, true, 0);
                        break;
                    }
                    openPopup(0, true, 0);
                }
                break;
            case 131072:
                closeInventory();
                break;
            default:
                break;
        }
        // Only two pages exist. Example: with 5 columns and 3 rows, cursor 15 or higher shows page
        // 1.
        if (bagCursor >= gridColumns * gridRows) {
            bagPage = 1;
        } else {
            bagPage = 0;
        }
        game.input.reset();
    }

    /**
     * Popups are centred on x = 120, half the 240-pixel screen width. Example: width 100 gives x
     * 70 and text at 77. Opening a popup always resets the menu cursors and sub-states to 0.
     */
    private void openPopup(int type, boolean animated, int message) {
        popupWidth = 100;
        popupX = 120 - popupWidth / 2;
        popupTextX = popupX + 7;
        popupY = 60;
        if (screenMode == 3) {
            popupY = 72;
        }
        popupHeight = 180;
        popupAnimated = animated;
        switch (type) {
            case 1:
            case 6:
            case 7:
                {
                    // Types 1, 6 and 7 are widened when needed to fit seven glyph widths plus 14
                    // pixels of padding.
                    int minWidth = game.getResources().font.stringWidth("\u597d") * 7 + 14;
                    if (popupWidth < minWidth) {
                        popupWidth = minWidth;
                    }
                    popupX = 120 - popupWidth / 2;
                    popupScroll = 0;
                    popupOffset = 0;
                    break;
                }
            case 4:
                popupY = 72;
                break;
            case 9:
                messageId = message;
                // Message popups are sized to their text plus 30 pixels, at a fixed y of 100 and a
                // height of 60.
                popupWidth = game.getResources().font.stringWidth(messages[messageId]) + 30;
                popupX = 120 - popupWidth / 2;
                popupY = 100;
                popupHeight = 60;
                break;
            case 15:
                popupScroll = 0;
                break;
            case 19:
                messageId = message;
                popupWidth = game.getResources().font.stringWidth(messages[messageId]) + 30;
                popupX = 120 - popupWidth / 2;
                popupY = 100;
                popupHeight = 60;
                break;
            default:
                break;
        }
        popupVisible = true;
        // An animated popup ignores input until its opening animation enables it. A non-animated
        // one takes input at once.
        if (popupAnimated) {
            popupInputEnabled = false;
        } else {
            popupInputEnabled = true;
        }
        popupClosing = false;
        popupFrame = 0;
        popupType = type;
        itemMenuState = 0;
        menuCursor = 0;
        useMenuState = 0;
        subCursor = 0;
    }

    private void handlePopupInput() {
        // Nothing is handled while popupInputEnabled is false.
        if (!popupInputEnabled) {
            return;
        }
        int amount = 0;
        switch (popupType) {
            case 0:
                handleBagMenuInput();
                break;
            case 1:
            case 6:
            case 7:
                handleAmountInput(amount);
                break;
            case 2:
                handleEquipMenuInput();
                break;
            case 3:
                handleSpecialMenuInput();
                break;
            case 4:
                handleDropInput();
                break;
            case 5:
                handleSplitInput();
                break;
            case 8:
                handleConfirmInput();
                break;
            case 9:
                {
                    int key = game.input.getKeyPressed();
                    switch (key) {
                        case 16:
                        // Keys 16 and 65536 both confirm. For some messages below only key 16
                        // closes the popup, and 65536 does nothing.
                        case 65536:
                            switch (messageId) {
                                case 0:
                                case 2:
                                case 4:
                                case 27:
                                    // bagCursor is -1 when the equipment side has focus, so this
                                    // returns to that side's item menu.
                                    if (bagCursor != -1) {
                                        if (itemData.getType(getBagItemId(bagCursor)) == 5) {
                                            openPopup(3, false, 0);
                                            break;
                                        }
                                        openPopup(0, false, 0);
                                        break;
                                    }
                                    openPopup(2, false, 0);
                                    break;
                                case 1:
                                    {
                                        int containedId = itemData.getContainedItem(getBagItemId(bagCursor));
                                        // A contained id of 0 means nothing is inside, and message
                                        // 2 is shown instead. Otherwise the container is removed
                                        // and the bag is sorted before the contained item is
                                        // added.
                                        if (containedId != 0) {
                                            removeBagItem(bagCursor);
                                            sortBag();
                                            addItem(containedId);
                                            showNotice(new StringBuffer().append("\u83b7\u5f97 ").append(itemData.getName(containedId)).toString());
                                            openPopup(9, false, 6);
                                            break;
                                        }
                                        openPopup(9, false, 2);
                                        break;
                                    }
                                case 3:
                                    if (bagCursor != -1) {
                                        // Type 6 items are not removed. Message 4 is shown
                                        // instead.
                                        if (itemData.getType(getBagItemId(bagCursor)) == 6) {
                                            openPopup(9, false, 4);
                                            break;
                                        }
                                        removeBagItem(bagCursor);
                                        sortBag();
                                    }
                                    closePopup(false);
                                    break;
                                case 5:
                                case 16:
                                case 17:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 29:
                                case 30:
                                case 33:
                                    if (key == 16) {
                                        closePopup(false);
                                        dialogStep = 0;
                                    }
                                    break;
                                case 6:
                                    closePopup(false);
                                    // Game states 19 and 14 are sent back to state 0 after this
                                    // message.
                                    if (game.state == 19 || game.state == 14) {
                                        changeState(0);
                                    }
                                    dialogStep = 0;
                                    break;
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 15:
                                case 18:
                                case 19:
                                    if (key == 16) {
                                        closePopup(false);
                                    }
                                    break;
                                case 8:
                                    {
                                        useStoredItem(pendingItem);
                                        closePopup(false);
                                        break;
                                    }
                                case 14:
                                    prepareTooltip();
                                    // The popup stays open on confirm. Cancel clears the tooltip.
                                    confirmFlag = 1;
                                    break;
                                case 26:
                                case 28:
                                    // On failure the popup stays open and the error message for
                                    // getErrorCode() is shown.
                                    if (canProceed()) {
                                        closePopup(false);
                                        setSceneActive(false);
                                        startEvent(1, 127, 38);
                                        questFlags[0][9] = 0;
                                        resetScene();
                                        break;
                                    }
                                    showMessage(0, errorMessages[getErrorCode()], 200);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 131072:
                            switch (messageId) {
                                case 5:
                                case 16:
                                case 17:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 29:
                                case 30:
                                case 33:
                                case 34:
                                    closePopup(false);
                                    dialogStep = 0;
                                    break;
                                // Cancel is ignored for message 6, so that notice must be
                                // confirmed.
                                case 6:
                                    break;
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 15:
                                case 18:
                                case 19:
                                case 20:
                                case 31:
                                case 32:
                                    closePopup(false);
                                    break;
                                case 8:
                                case 21:
                                    closePopup(false);
                                    break;
                                case 14:
                                    closePopup(false);
                                    tooltipLines = null;
                                    tooltipText = null;
                                    break;
                                case 26:
                                    if (canProceed()) {
                                        closePopup(false);
                                        changeState(1);
                                        break;
                                    }
                                    showMessage(0, errorMessages[getErrorCode()], 200);
                                    break;
                                case 28:
                                    closePopup(false);
                                    break;
                                default:
                                    // Cancel on any other message returns to the item menu of the
                                    // side that has focus.
                                    if (bagCursor != -1) {
                                        if (itemData.getType(getBagItemId(bagCursor)) == 5) {
                                            openPopup(3, false, 0);
                                            break;
                                        }
                                        openPopup(0, false, 0);
                                        break;
                                    }
                                    openPopup(2, false, 0);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    game.input.reset();
                    break;
                }
            case 10:
                handleListInput();
                break;
            case 11:
            case 17:
                handleTradeInput();
                break;
            case 12:
                handleRepairInput();
                break;
            case 13:
                handleSortInput();
                break;
            case 14:
                handleStatusInput();
                break;
            case 15:
                handleRenameInput();
                break;
            case 18:
                handleGiftInput();
                break;
            case 19:
                // A timed popup that closes when game.popupTimer reaches 0 on this countdown.
                game.popupTimer--;
                if (game.popupTimer == 0) {
                    closePopup(false);
                    game.pendingEvent = 0;
                    if (game.returnPopup == 2) {
                        if (itemData.getType(getBagItemId(bagCursor)) == 5) {
                            openPopup(3, true, 0);
                            // The sub-state is set after openPopup because openPopup resets it to
                            // 0.
                            useMenuState = 1;
                        } else {
                            openPopup(0, true, 0);
                            itemMenuState = 1;
                        }
                        game.returnPopup = 0;
                    }
                }
                break;
            default:
                break;
        }
    }
}

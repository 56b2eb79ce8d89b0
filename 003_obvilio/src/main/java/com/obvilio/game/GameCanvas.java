/*
 * Runs the game's menus on a 240x320 MIDP canvas: the bag and equipment screen, enchanting, the
 * item and skill shops, quests, attributes, the combo-skill editor with its scripted tutorial,
 * travel and the maps. Each screen keeps a phase in state, where 0 does one-time layout and then
 * falls through into 1, which draws the frame and either reads one key or, while isOpen is set,
 * passes the key to updateScreen for the pop-up chosen by openDialog (cursorX). Items live in the
 * static itemTable rows, worn gear in equipSlots, shop stock in attackTable, quick-use items in
 * monsterSpawns and combos in cellMatrix, all indexed by the column constants declared below. Text
 * goes through wrapText, which strips markup and records colour spans, then through tagValues and
 * segmentsFor into drawLines, which paints it and scrolls it. A second constructor instead
 * decrypts a bundled resource, shows its image as a timed splash on its own thread and then starts
 * the MIDlet's game.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

public class GameCanvas extends Canvas implements Runnable {



    /**
     * Item, skill, task and charm tables, built in the constructor from the owning screen; every
     * name, stat, price and icon lookup in this class goes through it.
     */
    private GameData itemData;



    /**
     * Owning screen; supplies the sprite sheets, the key source (engineCanvas and getHost), the
     * gold amount, the current scene with its player, and the dialog flags read by several
     * screens.
     */
    private GameScreen game;

    /**
     * Pixel width of the widest line produced by the last wrapText or wrapTextSimple call; callers
     * read it straight after wrapping to centre the block, so another wrap in between changes the
     * result.
     */
    private int textWidth;

    /**
     * Scratch copy of the string being wrapped; markup characters are deleted from it in place
     * while the line breaks are found.
     */
    StringBuffer textBuffer;

    /**
     * Colour-span record written by wrapText as dash-separated numbers ('@-colour-line-col-' when
     * a span opens, 'line-col-' when it closes) and parsed by tagValues.
     */
    StringBuffer infoBuilder;

    /**
     * Palette for the colour index that follows '@' in markup; setColorIndex uses the first entry
     * for any index past the end.
     */
    private static final int[] colors = {11974326, 58918, 2910207, 12866303, 16460544, 11974326, 12866303, 10719302};

    /**
     * Phase of whichever screen is being drawn; 0 runs that screen's setup once, after which it
     * advances to 1 and draws every frame. open and exitMenu set it back to 0.
     */
    public int state;

    /**
     * True while a pop-up is shown; screens then send keys to updateScreen instead of their own
     * handlers, and drawFrame clears it when a closing animation ends.
     */
    private boolean isOpen;

    /**
     * Becomes true once the pop-up's opening animation has finished, or at once without animation;
     * updateScreen ignores keys until then.
     */
    private boolean animating2;

    /**
     * True while a pop-up is closing, which makes drawFrame and drawZoomFrame step the zoom stage
     * backwards.
     */
    private boolean active;

    /**
     * Zoom stage of the pop-up frame: 0 and 1 draw it at one third and two thirds of its size, 2
     * at full size, and -1 closes it.
     */
    private int animStep2;

    /**
     * Type of the open pop-up as passed to openDialog; drawPanel picks the drawing and
     * updateScreen the key handler from it.
     */
    private int cursorX;

    /**
     * First visible line of a scrolling text pop-up; keys page it by frameTick lines.
     */
    private int scrollOffset;

    /**
     * Number of lines a scrolling text pop-up shows, which is also the size of one page step.
     */
    private int frameTick;

    /**
     * Left edge of the pop-up box; openDialog centres it on x 120 from boxWidth3.
     */
    private int boxX3;

    /**
     * Top edge (y) of the pop-up box: 60 normally, 72 for type 4 or in mode 3, and 100 for the
     * message types 9 and 19.
     */
    private int boxHeight4;

    /**
     * Width of the pop-up box: 100 normally, widened so text pop-ups hold seven wide characters,
     * and sized to the message for types 9 and 19.
     */
    private int boxWidth3;

    /**
     * Height of the pop-up box: 180 normally and 60 for the message types 9 and 19.
     */
    private int boxY;

    /**
     * Left x of the text in a scrolling pop-up, chosen so the widest wrapped line is centred in
     * the box.
     */
    private int textX;

    /**
     * When true the pop-up zooms open and shut; when false it appears at full size and only zooms
     * while closing through setPanelOpen(true).
     */
    private boolean animating3;

    /**
     * Index into dialogTexts shown by the message pop-up (type 9 or 19); updateScreen also uses it
     * to decide what the confirm and back keys do next.
     */
    private int messageIndex;

    /**
     * Default text colour used by most screens and passed to drawLines as the colour of unmarked
     * text.
     */
    public static int textColor = 2752496;

    /**
     * The bag, shared by every instance: 30 rows of 10 ints where column 0 is the stack count (0
     * or less means empty), column 1 the item id, columns 2 to 5 the rolled stats, column 8 the
     * applied charm id and column 9 the charm's value.
     */
    public static int[][] itemTable = new int[30][10];

    /**
     * Column indices shared by the 10-int rows of itemTable, equipSlots, attackTable and
     * monsterSpawns; column 0 is the count (or the filled flag in equipSlots) and column 1 the
     * item id.
     */
    private static int countIndex = 0;

    private static int idIndex = 1;

    private static int attackIndex = 2;

    private static int defenseIndex = 3;

    /**
     * Column 4, filled from getCost and summed by getComboScore.
     */
    private static int comboColumn = 4;

    /**
     * Column 5, filled from getSlotIndex and summed by getSpeedScore.
     */
    private static int kindFifth = 5;

    private static int kindSixth = 6;

    /**
     * Column 7, summed by getCountScore, which turns a stored 255 into -1 first.
     */
    private static int countColumn = 7;

    /**
     * Column 8: id of the charm applied to the item, -1 when there is none.
     */
    private static int itemIdColumn = 8;

    /**
     * Column 9: value of the applied charm, added to one score by getBonusFor.
     */
    private static int kindNinth = 9;

    /**
     * Worn gear: 8 rows in itemTable's layout except that column 0 is 1 for a filled slot; slotFor
     * puts kinds 0 to 3 in rows 0 to 3 and kind 6 in rows 4 to 7.
     */
    public int[][] equipSlots;

    /**
     * Markup text for the info panel, built by buildDetailText, setInfoText, buildItemInfo or
     * loadSkillText; null means the selected row is empty.
     */
    private String detailText;

    /**
     * Wrapped lines of the info panel text.
     */
    private String[] wrappedLines;

    /**
     * Colour spans of wrappedLines, five ints each, produced by rebuildLines.
     */
    private int[] cachedLines;

    /**
     * Markup text for the scrolling pop-ups; null means drawPanel rebuilds it on the next frame,
     * so handlers set it to null when the subject changes.
     */
    private String buyText;

    /**
     * Wrapped lines of buyText or of a confirm sentence.
     */
    private String[] dialogLines;

    /**
     * Colour spans of dialogLines; rebuildLines writes here instead of cachedLines while a text
     * pop-up is open.
     */
    private int[] cachedLinesAlt;

    private static final String[] statLabels = {"\u653b\u51fb\u529b+", "\u9632\u5fa1\u529b+", "\u9b54\u6cd5+", "\u751f\u547d+",
            "@1\u9644\u9b54\u751f\u547d+", "@1\u9644\u9b54\u9b54\u6cd5+", "@1\u9644\u9b54\u9632\u5fa1+",
            "@1\u9644\u9b54\u653b\u51fb+", "@1\u9644\u9b54\u95ea\u907f+", "@1\u9644\u9b54\u7206\u51fb+"};

    /**
     * Colour tags for set bonuses: the first marks the set title and, when all four pieces are
     * worn, the bonus lines; the second marks bonus lines otherwise.
     */
    private static final String[] markupTags = {"@3", "@6"};

    /**
     * Reused builder behind detailText, cleared at the start of each build.
     */
    StringBuffer detailBuf;

    /**
     * Holds the '@' colour tag placed before a coloured item name.
     */
    StringBuffer levelBuf;

    /**
     * Reused builder behind buyText in buildStatusText.
     */
    StringBuffer tooltipBuffer;

    /**
     * Item and skill icons, loaded by onKeyAction(27); frame numbers come from GameData lookups.
     */
    public Sprite cardSprites;

    /**
     * Digit, caption and label frames, loaded by onKeyAction(28) and used to draw every number on
     * these screens.
     */
    public Sprite spriteSheet;

    /**
     * Combo-skill icons, loaded by onKeyAction(28) and indexed by skill index (11 for the player's
     * own combo).
     */
    public Sprite engine;

    /**
     * Icon width from frame 17 of cardSprites, used to place stack counts and the grid cursor.
     */
    private int cellWidth;

    /**
     * Icon height from frame 17 of cardSprites, also the spacing of the equipment column.
     */
    private int cellHeight;

    /**
     * Grid drawing phase: 0 right after a reset, 1 from the first draw on; the grids draw only in
     * phase 1, after stepping from 0.
     */
    private int animFrame;

    /**
     * Bag grid width, set to 5 by onKeyAction(28); one page is columns * rows cells.
     */
    private int columns;

    /**
     * Bag grid height, set to 3, so one page shows 15 of the 30 bag rows and cursor rows 15 to 29
     * are on the second page.
     */
    private int rows;

    /**
     * Selected bag row (0 to 29) on the equipment screen, or -1 while the focus is in the
     * equipment column.
     */
    private int cursorIndex;

    /**
     * Selected equipment slot (0 to 7), or -1 while the focus is in the bag.
     */
    private int cursorPos;

    /**
     * Bag row whose text the info panel shows; drawItemInfo rebuilds the text when cursorIndex
     * differs from it, so -1 forces a rebuild.
     */
    private int lastSelectedItem;

    /**
     * Equipment slot whose text the info panel shows; same role as lastSelectedItem for the
     * equipment column.
     */
    private int colCount;

    /**
     * 1 while the grid cursor is on the second page, which shifts the drawn rows by columns *
     * rows.
     */
    private int isLastPage;

    /**
     * Actions for a bag item, indexed by animStep3; handleItemKey acts on the chosen index.
     */
    private static final String[] itemNames2 = {"\u67e5\u770b", "\u88c5\u5907", "\u5206\u89e3", "\u4e22\u5f03", "\u53d6\u6d88"};

    /**
     * Masks over itemNames2 where -1 hides an action: this one applies to item types 0x18 and
     * 0x19, cursorDeltaY to 0x1A and cursorRowOffset to 0x1C; other types show all five.
     */
    private static final int[] cursorDeltaX = {0, -1, -1, 0, 0};

    private static final int[] cursorDeltaY = {0, -1, -1, -1, 0};

    private static final int[] cursorRowOffset = {0, 0, -1, -1, 0};

    /**
     * Actions for a worn item, indexed by frameCount2 in handleMenuKey: view, unequip, close.
     */
    private static final String[] labels = {"\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88"};

    /**
     * Selected entry of the bag item action list.
     */
    private int animStep3;

    /**
     * Names of the three equipment sets, indexed like setItems and skillLevels.
     */
    private static final String[] itemNames = {"\u706b\u4e91\u5957\u88c5", "\u51b0\u9b44\u5957\u88c5", "\u98ce\u96f7\u5957\u88c5"};

    /**
     * Selected entry of the worn-item action list.
     */
    private int frameCount2;

    /**
     * Left x of the shrunken frame drawn during the zoom animation; boxY3 is its top and boxWidth
     * and boxHeight3 its size.
     */
    private int boxX;

    private int boxWidth;

    private int boxY3;

    private int boxHeight3;

    /**
     * Height of the info panel under the grid, set by setLayoutSize or resetLayout.
     */
    private int boxHeight;

    /**
     * Width of the info panel under the grid; the panel is centred at x (240 - width) >> 1.
     */
    private int gold;

    /**
     * Left x of the info panel text, recentred after each wrap from textWidth.
     */
    private int textX2;

    /**
     * Top y of the info panel's text area; scrollY returns to it whenever scrolled text has passed
     * out of view.
     */
    private int bagCapacity;

    /**
     * Current y of the first info line; lowered by scrollSpeed each frame to scroll long text
     * upward.
     */
    public int scrollY;

    /**
     * Number of lines that fit in the current panel; drawLines and the callers scroll only text
     * with more lines.
     */
    private int visibleLines;

    /**
     * Frame counter that delays scrolling; the text starts to move once it has passed 10.
     */
    public int agilityPower;

    /**
     * Pixels scrolled per frame, 2 in every layout.
     */
    private int scrollSpeed;

    /**
     * Attribute points: each adds 10 to getSpeedScore; this, agiPoints, hitCount2 and boxWidth2
     * each gain 1 in tickGameTime and 1 per spare point spent in processKeys.
     */
    public int attackStat;

    /**
     * Attribute points that add 3 each to getAgilityScore.
     */
    public int agiPoints;

    /**
     * Attribute points that add 4 each to getPowerScore.
     */
    public int hitCount2;

    /**
     * Attribute points that add 12 each to getComboScore.
     */
    public int boxWidth2;

    public int credits;

    public int magicPower;

    public int speed;

    /**
     * Item ids of the four pieces of each of the three sets; a set's bonus is made of these items'
     * negative stats.
     */
    private int[][] setItems;

    /**
     * One row per set holding {set index, pieces worn}; addUse and removeUse keep the count, and a
     * count of 4 turns on the set bonus in the score methods.
     */
    private int[][] skillLevels;

    /**
     * True while the combo screen's focus is on the header above the combo list, where the bottom
     * skill list can be browsed; false once a combo row is selected.
     */
    private boolean hasSkillPoint;

    /**
     * Selected move slot (0 to slotCount - 1) of the combo being edited.
     */
    private int slotCursor;

    /**
     * Selected entry of GameScreen.skillSlots in the bottom list, or -1 while that list is not
     * focused.
     */
    private int listCursor;

    /**
     * First skillSlots entry shown; the bottom list shows eight, so listTop + 7 is the last
     * visible one.
     */
    private int listTop;

    /**
     * Kill budget left in the selected combo, 40 minus the summed cost of its moves, refreshed by
     * drawSlots every frame.
     */
    private int emptyCount;

    /**
     * Width passed to wrapText for the skill info text plus 6; set to 89 on entering the combo
     * screen.
     */
    private int itemCount;

    private int equipSlotCount;

    private int equipCapacity;

    private int activeSlot;

    /**
     * Left x of the first icon in the bottom skill list; icons are 17 pixels apart.
     */
    private int listStartX;

    /**
     * Top y of the bottom skill list icons.
     */
    private int lineCountPerPage;

    /**
     * Horizontal span used to place the right-hand scroll arrow of the bottom skill list.
     */
    private int listWidth;

    /**
     * Left x of the skill info panel; boxY2, panelWidth and boxHeight2 give its top and size, and
     * paintEquipped draws the quick-slot panel just below it.
     */
    private int boxX2;

    private int boxY2;

    private int panelWidth;

    private int boxHeight2;

    private int boxBottom;

    /**
     * Layer passed when painting the combo-screen header icon; setSelecting sets it to 1.
     */
    private int bagScroll;

    /**
     * First header line above the skill info text, such as a skill or combo name.
     */
    private StringBuffer titleText;

    /**
     * Second header line above the skill info text, such as a kill cost or count.
     */
    private StringBuffer subtitleText;

    private int mapRows;

    /**
     * Quick-use rows: row 0 holds an item with id 106 to 108 and row 1 one with id 109 to 111, in
     * itemTable's layout, with column 0 the total of that item in the bag.
     */
    public int[][] monsterSpawns;

    /**
     * Actions for items of kind 5, indexed by encounterChance: view, assign to quick use, remove,
     * close.
     */
    private static final String[] enchantMenuItems = {"\u67e5\u770b", "\u8bbe\u7f6e", "\u4e22\u5f03", "\u53d6\u6d88"};

    /**
     * Selected entry of the kind-5 action list.
     */
    private int encounterChance;

    /**
     * Frames until each quick item can be used again: row 0 for ids 106 to 108, row 1 for 109 to
     * 111, column id minus the row's first id.
     */
    private int[][] cooldowns;

    /**
     * Selected bag row on the enchanting screen.
     */
    private int activeIndex;

    /**
     * Actions on the enchanting screen, indexed by focusIndex: view, enchant, close.
     */
    private static final String[] bagMenuNames = {"\u67e5\u770b", "\u9644\u9b54", "\u53d6\u6d88"};

    /**
     * Selected entry of the enchanting action list.
     */
    private int focusIndex;

    /**
     * Screen variant passed to open; with 3 the text pop-ups show charm information and the
     * default box starts at y 72.
     */
    public int mode;

    /**
     * Charm options of the selected item: an option whose 0xF0000 field equals 0x10000 can be
     * applied, and its low 16 bits are the charm id.
     */
    private int[] actionCodes;

    /**
     * Selected charm option, or -1 when no option can be applied.
     */
    private int actionIndex;

    /**
     * Missing amount of each material for the chosen charm, from getMaterialNeeds, listed by
     * pop-up 7.
     */
    private int[] costList;

    /**
     * Set to 1 once the overwrite question has been confirmed, so the next purchase may replace an
     * existing charm; purchaseSelected sets it back to 0.
     */
    private int lastAction;

    /**
     * Item shop page: 0 for the buy/sell choice, 1 for buying, 2 for selling.
     */
    int mode2;

    /**
     * Selected entry of the buy/sell choice.
     */
    int saveVersion;

    private static final String[] purchaseNames = {"\u8d2d\u4e70", "\u51fa\u552e"};

    /**
     * Width of the buy/sell choice box.
     */
    int offsetX;

    /**
     * Height of the buy/sell choice box.
     */
    int actionTicks;

    /**
     * Selected cell in the shop grids: 0 to 14 on the buy page, 0 to 29 on the sell page.
     */
    private int cursorIndex2;

    /**
     * Shop cell whose info text is showing; -1 forces a rebuild, as lastSelectedItem does for the
     * bag.
     */
    private int cachedValue;

    private int attackBonus;

    /**
     * Shop stock: 15 rows in itemTable's layout, filled by setItems.
     */
    public int[][] attackTable;

    /**
     * Width of the shop panel.
     */
    public int dialogWidth;

    /**
     * Height of the shop panel.
     */
    public int dialogHeight;

    private int shopRows;

    private int eventFlag;

    /**
     * Left x of the centred shop panel: (240 - 150) >> 1 = 45; mapOffsetY below is (320 - 235) >>
     * 1 = 42.
     */
    int mapOffsetX;

    int mapOffsetY;

    int mapRoom;

    /**
     * Base y for the shop info panel: 42 + 28 + 15 = 85; the panel itself sits at 85 + (2 + 22) *
     * 3 = 157.
     */
    int mapRoomCount;

    public int frameSkip;

    private static int lineHeight = 2;

    private static int menuMaxRows = 28;

    public int hudVisible;

    public int hudAlpha;

    /**
     * 0 for the item shop, any other value for the skill upgrade shop; set by setItems and read by
     * all shop drawing and key code.
     */
    private int alignMode;

    /**
     * Phase of drawPage: 0 sets the page up, 1 draws it and reads keys.
     */
    int eventCount;

    /**
     * 1 while a shop prompt is waiting for an answer; the sell grid reads no keys until it is 0
     * again.
     */
    int actionPending;

    public static int highlightColor = 16773330;

    /**
     * Sentence shown by the current confirm box.
     */
    String dialogText;

    /**
     * Last line of the skill upgrade confirm box.
     */
    String confirmText;

    /**
     * 0 until the purchase confirm text has been wrapped for the current prompt; reset to 0
     * whenever the prompt ends.
     */
    int menuSelection;

    /**
     * Phase of the sell page: 0 sets it up, 1 draws it.
     */
    int menuPage;

    /**
     * Stack size of the bag row being sold; the sell amount picker wraps between 1 and it.
     */
    int maxCount;

    /**
     * 0 until the sell confirm text has been wrapped for the current prompt.
     */
    int buttonFlags;

    /**
     * Reused builder for the sell confirm sentence.
     */
    private StringBuffer chatBuffer;

    /**
     * Set to 1 after a sale so drawBuyInfo rebuilds the text even though the cursor has not moved.
     */
    int enemyCount;

    /**
     * Amount chosen to sell.
     */
    int count;

    /**
     * X of the tips of the amount picker's arrows; frameCount and arrowRight are the other two
     * corners.
     */
    int spawnDelay;

    int frameCount;

    int arrowRight;

    /**
     * Top y of the upper arrow; bossAttack is that of the lower arrow, and both move 3 pixels
     * apart every other frame.
     */
    int bossHp;

    int bossAttack;

    /**
     * Toggles between 0 and 1 each frame to make the picker arrows bounce.
     */
    int bossDefense;

    /**
     * Amount chosen to buy, from 1 to bossGold.
     */
    int bossLevel;

    /**
     * Largest buy amount; drawPage resets it to 9.
     */
    int bossGold;

    /**
     * Selected quest slot, 0 to 3.
     */
    int menuIndex;

    /**
     * 0 until the selected quest's text has been wrapped; set back to 0 when the selection
     * changes.
     */
    int infoReady;

    int rewardItemIndex;

    int dropChance;

    int dropRoll;

    public static int maxLevel2 = 20;

    int fleeChance;

    public static int difficulty = 3;

    /**
     * Blink phase of the quest cursor; alignment counts from 2 down below 0, so the frame switches
     * every third draw.
     */
    private boolean blinkOn;

    private byte alignment;

    /**
     * Selected row on the attribute screen (0 to 3), also the index of its help text in
     * actionLabels.
     */
    private int blinkRow;

    /**
     * X of each quest name; names wider than the 130-pixel clip move left 2 pixels per frame and
     * restart at 72 once fully out.
     */
    private int[] nameScrollX;

    public static int maxPartySize = 4;

    public static int defaultTab = 1;

    public static int fontHeight2 = 0;

    public static int itemsPerPage = 0;

    /**
     * Line height used by the attribute and quest screens, measured once in their setup.
     */
    int cellIndex;

    int charWidth;

    /**
     * 1 once the font has been measured for the quest and attribute screens; exitMenu paths set it
     * back to 0.
     */
    int initDone;

    private String currentName;

    /**
     * Height of the current confirm box's text area.
     */
    public int contentHeight;

    /**
     * Width of the current confirm box's text area.
     */
    public int contentWidth;

    /**
     * Left x that centres the confirm box's wrapped text.
     */
    public int bestScore;

    /**
     * Top y of the confirm box's text.
     */
    public int textBaseY;

    /**
     * Actions for a quest, indexed by optionIndex: view details, abandon.
     */
    private static final String[] menuOptions = {"\u67e5\u770b\u8be6\u60c5", "\u653e\u5f03\u4efb\u52a1"};

    int optionIndex;

    /**
     * Quest-hint toggle flipped by handleToggleInput between 1 and 0.
     */
    public int questTotal;

    /**
     * 0 until the quest text pop-up has wrapped its text.
     */
    int listReady;

    /**
     * 0 until the abandon question has wrapped its text.
     */
    int confirmReady;

    public int fontSize;

    public int fontScale;

    public int fontHeight;

    public int fontWidth;

    /**
     * Frame ids of the eight attribute-screen captions, copied from GameScreen when the canvas is
     * built.
     */
    public int[] cellStates;

    /**
     * Values shown beside those captions, refilled each frame by drawStatsPanel: the four scores,
     * then the four attribute point counts.
     */
    public int[] cellColors;

    private static int shopTabCount = 4;

    private static int shopPageCount = 3;

    /**
     * Help text for each attribute row, indexed by blinkRow.
     */
    private static final String[] actionLabels = {"\u6bcf\u70b9\u4f53\u8d28\u589e\u52a010\u70b9\u751f\u547d\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u529b\u91cf\u589e\u52a03\u70b9\u653b\u51fb\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u654f\u6377\u589e\u52a04\u70b9\u9632\u5fa1\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u609f\u6027\u589e\u52a012\u70b9\u6cd5\u529b\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002"};

    public int eventResult;

    /**
     * Number of usable move slots in every combo, 2 at the start and raised by addActionPoints to
     * at most 8.
     */
    public int slotCount;

    private int eventFlag2;

    /**
     * Combo rows held by the two quick slots, -1 for an empty slot.
     */
    public int[] dirtyFlags;

    /**
     * Combo row that holds the player's own combo; always row 0 after initEmptySlots.
     */
    public int[] specialSlot;

    /**
     * First combo row shown in the six-row list.
     */
    private int pageIndex;

    /**
     * Selected combo row, or -1 while the header has focus.
     */
    private int cursorIndex3;

    /**
     * Frame counter from 0 to 11 that shifts the selection arrows by 2 pixels every 6 frames.
     */
    private int animTick;

    /**
     * On-screen row (0 to 5) of the combo-list cursor, or -1 while the header has focus.
     */
    private int anchorX;

    /**
     * Left x of the minimap view in world pixels; animStep is its top y.
     */
    private int anchorY;

    private int animStep;

    /**
     * Shift between map and world pixels: 2 means one map pixel per four world pixels.
     */
    private int tempW;

    /**
     * Width of the map view in screen pixels (200), so it covers 800 world pixels.
     */
    private int dirty;

    /**
     * Height of the map view in screen pixels (150), so it covers 600 world pixels.
     */
    private int tempFlag;

    /**
     * Left x of the map view on screen; tempDelay is its top y.
     */
    private int tempCount;

    private int tempDelay;

    /**
     * World pixels the minimap moves per key press.
     */
    private int scrollStep;

    /**
     * Map page: 0 for the world map, 1 for the current level's minimap.
     */
    public int bonusCount;

    /**
     * Smallest left x the minimap view may scroll to, before the 16-pixel overscroll.
     */
    private int minScrollX;

    /**
     * Right limit of the minimap view's horizontal range in world pixels.
     */
    private int maxLevel;

    /**
     * Top limit of the minimap view's vertical range.
     */
    private int minScrollY;

    /**
     * Level height in world pixels, the bottom limit of the minimap view.
     */
    private int lineCursor;

    /**
     * Messages for pop-up type 9, by index; entry 6 is overwritten by setStatus so it can carry a
     * status line built at run time.
     */
    private static String[] dialogTexts = {"\u6b64\u7269\u54c1\u4e0d\u53ef\u88c5\u5907\uff01",
            "\u786e\u5b9a\u8981\u5206\u89e3\u6b64\u88c5\u5907\u5417\uff1f",
            "\u7279\u6b8a\u88c5\u5907\u4e0d\u53ef\u5206\u89e3\uff01", "\u786e\u5b9a\u8981\u4e22\u5f03\u5417\uff1f",
            "\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03\uff01", "\u80cc\u5305\u5df2\u6ee1\uff01", "",
            "\u6740\u622e\u503c\u4e0d\u8db3\uff0c\u4e0d\u80fd\u653e\u7f6e\uff01",
            "\u5378\u4e0b\u6b64\u62db\u5f0f\u5417\uff1f", "\u8bf7\u6309\u987a\u5e8f\u7f16\u8f91",
            "\u6740\u622e\u503c\u4e0d\u8db3\uff0c\u4e0d\u80fd\u63d2\u5165\uff01",
            "\u62db\u5f0f\u680f\u5df2\u6ee1\uff0c\u4e0d\u80fd\u63d2\u5165\uff01",
            "\u6280\u80fd\u4e0d\u80fd\u4e3a\u7a7a\uff01", "\u4e0d\u53ef\u5bf9\u6b64\u7269\u54c1\u9644\u9b54\uff01",
            "\u662f\u5426\u8986\u76d6\u5df2\u6709\u9644\u9b54\uff1f", "\u9644\u9b54\u6210\u529f\uff01",
            "\u91d1\u94b1\u4e0d\u8db3\uff01", "\u8d2d\u4e70\u6210\u529f\uff01",
            "\u4e3b\u7ebf\u4efb\u52a1\u4e0d\u53ef\u653e\u5f03\uff01", "\u6b64\u683c\u5c1a\u672a\u5f00\u542f\uff01",
            "\u8981\u66ff\u6362\u6211\u7684\u5927\u62db\u5417\uff1f", "\u5378\u4e0b\u6b64\u5957\u62db\u5417\uff1f",
            "\u5269\u4f59\u6280\u80fd\u70b9\u6570\u4e0d\u8db3\uff01",
            "\u524d\u4e00\u7ea7\u62db\u5f0f\u5c1a\u672a\u4e60\u5f97\uff01",
            "\u5c1a\u672a\u4e60\u5f97\u6b64\u62db\u5f0f\uff01", "\u65e0\u9700\u5347\u7ea7\uff01",
            "\u4fdd\u5b58\u6211\u7684\u5927\u62db\uff1f", "\u4eba\u7269\u7b49\u7ea7\u4e0d\u591f",
            "\u4fdd\u5b58\u5f53\u524d\u5957\u62db\uff1f", "\u51fa\u552e\u6210\u529f\uff01",
            "\u7279\u6b8a\u7269\u54c1\u4e0d\u53ef\u51fa\u552e", "\u4efb\u52a1\u63d0\u793a\u5df2\u5f00\u542f",
            "\u4efb\u52a1\u63d0\u793a\u5df2\u5173\u95ed", "\u9644\u9b54\u7c7b\u578b\u4e0d\u7b26\u5408\uff01",
            "\u80cc\u5305\u7a7a\u4f4d\u4e0d\u8db3\uff01"};

    /**
     * Texts for pop-up type 19, indexed by game.dialogMode; mode 2 appends the item name of
     * game.dialogSlot.
     */
    private static final String[] stateLabels = {"\u606d\u559c\u5347\u7ea7\uff01\u8bf7\u52a0\u70b9",
            "\u8bf7\u6d4f\u89c8\u4efb\u52a1\u8be6\u60c5", "\u8bf7\u88c5\u5907"};

    /**
     * Frames left of the flash started by startFlash.
     */
    public int flashTimer;

    /**
     * Combos: 11 rows of 10 ints where columns 0 to 7 hold move ids (-1 empty), column 8 the
     * combo's skill index (-1 unused row, -2 the player's own) and column 9 its kill count.
     */
    public int[][] cellMatrix;

    /**
     * Quick slot, 0 or 1, whose combo is currently in use.
     */
    public int activeSlotIndex;

    /**
     * Returned by the slot-stat methods when the active quick slot is empty; all eight entries are
     * -1.
     */
    private static final int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Reused array that currentSlotStats fills with the active combo's moves.
     */
    private int[] currentStats;

    /**
     * Reused array that otherSlotStats fills with the other quick slot's moves.
     */
    private int[] otherStats;

    /**
     * True while a kill-milestone animation plays; animFrame2, animSkill, animY, anim and animWait
     * hold its frame, cell, y, phase and hold count.
     */
    private boolean animating;

    private int animFrame2;

    private int animSkill;

    private int animY;

    private int anim;

    private int animWait;

    /**
     * Hp to add on frame 1 of the heal effect; 0 means no heal is pending.
     */
    public int hpBonus;

    /**
     * Energy to add on frame 1 of the energy effect; 0 means none is pending.
     */
    public int mpBonus;

    /**
     * Value set by applyPendingStatus for skills 1 and 3 while it is 0.
     */
    public int amount;

    /**
     * Effect cells used by the hit, glow, burst, heal, milestone and slot-switch animations,
     * loaded by onKeyAction(27).
     */
    public SpriteData effects;

    public int hpEffectFrame;

    public int mpEffectFrame;

    public int hitCount;

    /**
     * True while the hit effect plays at (hitX, cancelFlag); setOrigin ignores new hits until it
     * ends.
     */
    private boolean initialized;

    private int fieldOffset;

    private int hitX;

    private int cancelFlag;

    /**
     * True while the glow effect plays on the player.
     */
    private boolean glowActive;

    private int glowFrame;

    /**
     * True while the burst effect plays on the player.
     */
    private boolean burstActive;

    private int burstFrame;

    /**
     * True while the slot-switch effect slides along the bottom of the screen.
     */
    private boolean isConnected;

    /**
     * Frame of the slot-switch effect, wrapping over its cell's parts.
     */
    private int connectTimer;

    /**
     * X of the slot-switch effect, moved 40 pixels per frame from 100 until it passes 240.
     */
    private int cooldown;

    /**
     * Travel destinations as level indices; the first negative entry ends the list.
     */
    private int[] dialogOptions;

    /**
     * Number of leading destinations that are not negative.
     */
    private int optionCount;

    /**
     * Selected travel destination.
     */
    private int menuCursor;

    /**
     * Per level index, the position of the blinking current-place marker on the world map image;
     * levels 14 and 17 are never marked.
     */
    private static final int[][] panelOffsets = {

            {0xba, 0x89}, {0xb2, 0x64}, {0x9d, 0x43}, {0x72, 0x42}, {0x57, 0x52},

            {0x73, 0x8c}, {0x1c, 0x5b}, {0x2c, 0x82}, {0x48, 0x08}, {0xbc, 0x33},

            {0x83, 0x1f}, {0x1e, 0x28}, {0x4f, 0x35}, {0xac, 0x57}, {0x0, 0x0},

            {0x6c, 0x11}, {0xbc, 0x0f}, {0x0, 0x0}, {0x8f, 0x80}, {0x83, 0x6b},

            {0x53, 0x77}, {0x25, 0x8b}, {0x39, 0x49}

    };

    /**
     * Per level index, where a visited-place mark is drawn on the world map when extraIds holds 1.
     */
    private static final int[][] iconOffsets = {

            {0xa5, 0x71}, {0xb8, 0x56}, {0x86, 0x2f}, {0x69, 0x4f}, {0x2f, 0x56},

            {0x4c, 0x82}, {0x07, 0x41}, {0x1e, 0x6f}, {0x2a, 0x03}, {0xa1, 0x21},

            {0x81, 0x08}, {0x0f, 0x15}, {0x37, 0x22}, {0xae, 0x44}, {0x0, 0x0},

            {0x5e, 0x05}, {0x9e, 0x04}, {0x0, 0x0}, {0x8b, 0x71}, {0x62, 0x6a},

            {0x42, 0x67}, {0x2f, 0x84}, {0x24, 0x38}

    };

    /**
     * Blink counter from 0 to 7; the current-place marker sits 2 pixels lower during the first
     * four frames.
     */
    private int frame;

    /**
     * Per level index, 1 marks a place to show on the world map.
     */
    public int[] extraIds;

    /**
     * Entries of the combo context menus; contextMenuOrder lists which entries each menu type
     * shows.
     */
    private static final String[] contextMenuTexts = {"\u8bbe\u7f6e\u4e3a", "\u8bbe\u7f6e\u4e3a", "\u79bb\u5f00", "\u7f16\u8f91", "\u6e05\u7a7a",
            "\u8bbe\u7f6e", "\u63d2\u5165", "\u5220\u9664"};

    /**
     * Type 0 for a learned combo, 1 for the player's own combo, 2 for a move slot in edit mode;
     * the last entry closes the menu for types 0 and 1 and leaves edit mode for type 2.
     */
    private static final int[][] contextMenuOrder = {{0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}};

    /**
     * True while a combo context menu is shown; it takes the keys before any list.
     */
    private boolean contextMenuOpen;

    private int contextMenuType;

    private int contextMenuX;

    private int contextMenuY;

    private int contextMenuCursor;

    /**
     * True while the player's own combo is being edited.
     */
    private boolean editMode;

    /**
     * Edit step: 0 picks a move slot, 1 has the slot menu open, 2 replaces the slot's move from
     * the skill list, 3 inserts a move from it.
     */
    private int editState;

    /**
     * Copy of the edited combo's moves taken when editing starts; hasUnsavedChanges compares
     * against it and changeState writes it back.
     */
    private int[] contextStates;

    /**
     * 0 makes drawSkillInfo rebuild and restart its text on the next frame; resetScroll sets it.
     */
    private int infoState;

    /**
     * Height of the skill info text area, cut to whole lines.
     */
    private int scrollHeight;

    /**
     * Kill count of the combo whose text is showing; 10, 100 and 1000 add milestone texts.
     */
    private int comboKillCount;

    /**
     * Full text of the skill info panel before wrapping.
     */
    private StringBuffer infoText;

    /**
     * Per level index, a boundary in 16-pixel tiles that splits the minimap's horizontal range; a
     * player left of it sees only the part before it.
     */
    private static final int[] contextValues = {0x50, -1, 0xfe, 0xf6, 0x100, -1, 0x113, 0xcf, -1, -1, -1, -1, -1};

    /**
     * Left x of the tutorial hint text; contextMin is its top, contextStep the box width and
     * contextScroll the box height.
     */
    private int contextMax;

    private int contextMin;

    private int contextStep;

    private int contextScroll;

    /**
     * True while a tutorial hint covers the combo screen; it takes the keys until dismissed.
     */
    private boolean messageVisible;

    /**
     * True when startScript saved the real combos so endScript can restore them.
     */
    public boolean backupState;

    /**
     * Tutorial variant; 2 runs layoutSlots and any other value layoutCells.
     */
    public int gameMode;

    /**
     * slotCount saved by startScript.
     */
    private int savedSlotCount;

    /**
     * GameScreen.skillSlots saved by startScript.
     */
    private int[] savedSlotOrder;

    /**
     * Quick-slot rows saved by startScript.
     */
    private int[] dirtySlots;

    /**
     * Copy of cellMatrix saved by startScript.
     */
    public int[][] savedCards;

    /**
     * Rows the last matched script condition consumed; isEditable advances scriptPos by it.
     */
    private int scriptStep;

    /**
     * Current row of the tutorial script.
     */
    private int scriptPos;

    /**
     * True while a tutorial script is running; isEditable then limits what the player may do.
     */
    private boolean scriptRunning;

    private int[][] script;

    /**
     * First tutorial script: each row is {condition type, argument[, hint index]} checked by
     * checkCondition, and the optional third value picks the hint from dialogLines2 shown when the
     * player does something else.
     */
    private int[][] layoutCells;

    /**
     * Second tutorial script, used when gameMode is 2.
     */
    private int[][] layoutSlots;

    /**
     * Tutorial hints, picked by the third value of a script row or by the argument of a type-6
     * row.
     */
    private static final String[] dialogLines2 = {"\u8bf7\u4ece<\u6211\u7684\u5927\u62db>\u5f00\u59cb<\u7f16\u8f91>\u3002",
            "\u5148\u8fdb\u884c<\u7f16\u8f91>\u5427\u3002",
            "\u8bf7\u4ece\u7b2c\u4e00\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u8bf7\u5148\u9009\u62e9<\u8bbe\u7f6e>\u3002",
            "\u5148\u7f16\u4e00\u62db<\u5954\u96f7\u638c>\u5427\u3002",
            "\u5957\u62db\u7f16\u8f91\u5b8c\u6210\uff0c\u8bf7\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u5e76\u4fdd\u5b58\u5957\u62db\u3002",
            "\u867d\u7136\u6709\u4e9b\u7b80\u5355\uff0c\u4f46\u8fd8\u662f\u5148\u4fdd\u5b58\u4e0b\u6765\u5427\u3002",
            "\u5957\u62db\u5df2\u7ecf\u7f16\u597d\u4e86\uff0c\u8bbe\u7f6e\u4e3a<\u84dd\u8272\u5957\u62db>\u540e\u5c31\u80fd\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\u4e86\u3002",
            "\u571f\u5730\u90fd\u7b49\u5f97\u4e0d\u8010\u70e6\u4e86\uff0c\u5feb\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\uff0c\u7ed9\u571f\u5730\u770b\u770b\u4f60\u7684<\u5954\u96f7\u638c>\u5427\u3002",
            "\u8bf7\u6309\u63d0\u793a\u64cd\u4f5c\uff01",
            "\u8bf7\u4ece<\u6211\u7684\u5927\u62db>\u5f00\u59cb<\u7f16\u8f91>\u3002",
            "\u7f16\u4e00\u4e2a\u5355\u62db\u5f88\u7b80\u5355\u5427\uff0c\u73b0\u5728\u518d\u8bd5\u8bd5<\u8bbe\u7f6e><\u6740\u732a\u5200>\u5230\u5957\u62db\u91cc\u5427\uff01",
            "\u8bf7\u9009\u62e9<\u6211\u7684\u5927\u62db>\u3002",
            "\u7b2c\u4e8c\u683c\u8fd8\u7a7a\u7740\u5462\uff0c\u53bb\u7b2c\u4e8c\u683c<\u8bbe\u7f6e>\u5427\uff01",
            "\u606d\u559c\u4f60\u9886\u609f\u4e86\u5343\u5e74\u6765\u65e0\u4eba\u53c2\u900f\u7684\u795e\u6280<\u4e00\u65a9\u5c01\u795e>\uff0c\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5373\u53ef\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\uff01",
            "\u8fd9\u91cc\u5df2\u7ecf\u6709\u4e00\u62db\u4e86\uff0c\u8fd8\u662f\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5427\u3002",
            "\u5957\u62db\u7f16\u8f91\u5b8c\u6210\uff0c\u53ef\u4ee5\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u8bd5\u8bd5\u4e86\u3002",
            "<\u6740\u732a\u5200>\u8fd8\u6ca1\u7528\u8fc7\u5462\uff0c\u8bd5\u8bd5\u770b\u5427\uff01",
            "\u8bf7\u4ece\u7b2c\u4e8c\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u8bf7\u4ece\u7b2c\u4e09\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u7f16\u4e00\u62db<\u6740\u732a\u5200>\u5427\u3002",
            "\u7f16\u4e00\u62db<\u5954\u96f7\u638c>\u5427\u3002",
            "\u7f16\u4e00\u62db<\u4e09\u6627\u706b>\u5427\u3002",
            "\u606d\u559c\u4f60\u9886\u609f\u4e86\u5343\u5e74\u6765\u65e0\u4eba\u53c2\u900f\u7684\u795e\u6280<\u70c8\u706b\u71ce\u539f>\uff0c\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5373\u53ef\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\uff01"};

    /**
     * Twenty values read from the start of the decrypted resource and stored as decimal text;
     * paint transforms each with decodeString during the splash.
     */
    private static String[] keyStrings = new String[20];

    /**
     * Raw bytes of the bundled resource; loadImages replaces them with the decrypted contents and
     * then drops them.
     */
    private static byte[] data = new byte[1083];

    /**
     * Number of keyStrings entries paint has transformed so far.
     */
    private int paintCount = 0;

    /**
     * Milliseconds per splash frame.
     */
    private int paintDelay;

    /**
     * Splash length in milliseconds: 2048 at 64 ms per frame is 32 frames.
     */
    private long timeTO;

    /**
     * Elapsed splash time, advanced only while the canvas is shown; also subtracted in the
     * checksum tests.
     */
    private static long time;

    /**
     * MIDlet that built the splash canvas; used to show it and to start the game.
     */
    private static MIDlet midlet;

    /**
     * Splash image decoded from the decrypted resource.
     */
    private Image backgroundImage;

    /**
     * Value the first byte of the encrypted resource must have.
     */
    private byte packetVersion = 2;

    /**
     * RC4 state permutation of 256 bytes.
     */
    private final byte[] keyBuffer = new byte[256];

    /**
     * RC4 i counter, kept between calls so the keystream continues.
     */
    private int keyIndex;

    /**
     * RC4 j counter, kept between calls so the keystream continues.
     */
    private int keyCount;

    /**
     * First of the five SHA-1 chaining words (keyTicks, keyCode, keyRepeat, keyHeld, keyReleased).
     */
    private int keyTicks;

    private int keyCode;

    private int keyRepeat;

    private int keyHeld;

    private int keyReleased;

    /**
     * Bits hashed so far, 512 per compressed block, used for the final length field.
     */
    private long byteCount;

    /**
     * Bytes waiting in keyBytes for a full block.
     */
    private int bufferLength;

    /**
     * Partial 64-byte SHA-1 block.
     */
    private byte[] keyBytes;

    /**
     * SHA-1 message schedule of 80 words.
     */
    private int[] keyValues;

    /**
     * 0 during the splash; run raises it to 1, which unlocks currentTime, getResourceStream and
     * getCurrentDisplayable.
     */
    private static int keyStatus = 0;

    private static int seedInt0 = -1340881207;

    private static long seedLong1 = -1867857405;

    private static int seedInt2 = -1938690742;

    private static long seedLong3 = -108681091;

    private static int seedInt4 = 2041371898;

    private static long seedLong5 = 3172254;

    private static int seedInt6 = -1757983097;

    private static long seedLong7 = -282501177;

    private static int seedInt8 = 466154551;

    private static long seedLong9 = -270746416;

    private static int seedInt10 = 1760009450;

    private static long seedLong11 = -1480140048;

    /**
     * Expected value of hashString(keyStrings[12]) - time, compared by verifyChecksum12.
     */
    private static int checksum12 = 2041162680;

    private static long seedLong13 = -598366446;

    private static int seedInt14 = -531976851;

    /**
     * Expected value of hashString(keyStrings[15]) - time, compared by verifyChecksum15 and
     * verifyChecksum15Again.
     */
    private static long checksum15 = 1955452754;

    private static int seedInt16 = -1312988850;

    private static long seedLong17 = -118880052;

    private static int seedInt18 = -624049017;

    private static long seedLong19 = -118880052;

    // Loads the packed "/_bb" resource into data; a missing resource is ignored.
    static {
        Object unused = null;
        byte[] buffer = new byte[1083];
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            // One read call fills at most the 1083 bytes of data.
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e1) {}
    }


   /**
    * Game-side constructor: fills the fixed tables for the equipment sets, the shop and dialog
    * geometry, the tutorial scripts and the starting attribute points, then builds the GameData
    * tables from the owning screen.
    */
   public GameCanvas(GameScreen mag) {
      this.textBuffer = new StringBuffer("");
      this.infoBuilder = new StringBuffer("");
      this.state = 0;
      this.equipSlots = new int[8][10];
      this.detailBuf = new StringBuffer();
      this.levelBuf = new StringBuffer();
      this.tooltipBuffer = new StringBuffer();
      this.lastSelectedItem = -1;
      this.colCount = -1;
      this.isLastPage = 0;
      this.attackStat = 25;
      this.agiPoints = 6;
      this.hitCount2 = 1;
      this.boxWidth2 = 10;
      // Set piece ids: set 0 is items 5, 13, 21, 29, and sets 1 and 2 follow one id higher each.
      this.setItems = new int[][]{{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
      // Each set starts with no pieces worn.
      this.skillLevels = new int[][]{{0, 0}, {1, 0}, {2, 0}};
      this.listTop = 0;
      this.bagScroll = 1;
      this.titleText = new StringBuffer(" ");
      this.subtitleText = new StringBuffer(" ");
      this.monsterSpawns = new int[2][10];
      this.cooldowns = new int[][]{{0, 0, 0}, {0, 0, 0}};
      this.mode2 = 0;
      this.offsetX = 150;
      this.actionTicks = 150;
      this.cachedValue = -1;
      this.attackTable = new int[15][10];
      this.dialogWidth = 150;
      this.dialogHeight = 235;
      this.shopRows = 22;
      this.eventFlag = 22;
      // Centres the 150x235 shop panel: (240 - 150) >> 1 = 45, and mapOffsetY below is (320 - 235)
      // >> 1 = 42.
      this.mapOffsetX = 240 - this.dialogWidth >> 1;
      this.mapOffsetY = 320 - this.dialogHeight >> 1;
      // (240 - (22 + 2) * 4) / 2 = 72.
      this.mapRoom = (240 - (this.shopRows + lineHeight) * 4) / 2;
      // 42 + 28 + 15 = 85, the base y of the shop info panel.
      this.mapRoomCount = this.mapOffsetY + menuMaxRows + 15;
      this.frameSkip = 100;
      this.hudVisible = 12861696;
      this.hudAlpha = 13133060;
      this.eventCount = 0;
      this.actionPending = 0;
      this.dialogText = null;
      this.confirmText = null;
      this.maxCount = 0;
      this.chatBuffer = new StringBuffer();
      this.count = 0;
      this.bossDefense = 0;
      this.bossLevel = 0;
      this.bossGold = 9;
      this.infoReady = 0;
      this.rewardItemIndex = 0;
      this.dropChance = 0;
      this.dropRoll = 0;
      this.fleeChance = 0;
      this.nameScrollX = new int[4];
      this.initDone = 0;
      this.questTotal = 0;
      this.listReady = 0;
      this.confirmReady = 0;
      this.fontSize = 33;
      this.fontScale = 20;
      this.fontHeight = 125;
      this.fontWidth = 0;
      // Copies the eight GameScreen values as they are now; later changes there are not seen
      // here.
      this.cellStates = new int[]{GameScreen.menuItemHeight, GameScreen.portraitHeight, GameScreen.portraitWidth, GameScreen.headerHeight, GameScreen.menuWidthPad, GameScreen.menuTop, GameScreen.menuLeft, GameScreen.menuBottom};
      this.cellColors = new int[8];
      this.eventResult = 275;
      this.slotCount = 2;
      this.eventFlag2 = 2;
      this.dirtyFlags = new int[]{-1, -1};
      this.specialSlot = new int[]{0};
      this.cursorIndex3 = -1;
      this.animTick = 0;
      this.cellMatrix = new int[11][10];
      this.currentStats = new int[8];
      this.otherStats = new int[8];
      this.animating = false;
      this.animFrame2 = 0;
      this.animSkill = 0;
      this.animY = 0;
      this.hpBonus = 0;
      this.mpBonus = 0;
      this.amount = 0;
      this.hpEffectFrame = 0;
      this.mpEffectFrame = 0;
      this.hitCount = 0;
      this.initialized = false;
      this.fieldOffset = 0;
      this.glowActive = false;
      this.glowFrame = 0;
      this.burstActive = false;
      this.burstFrame = 0;
      this.isConnected = false;
      this.connectTimer = 0;
      this.cooldown = 40;
      this.dialogOptions = new int[5];
      this.extraIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.contextStates = new int[8];
      this.comboKillCount = 0;
      this.savedSlotOrder = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      this.dirtySlots = new int[]{-1, -1};
      this.savedCards = new int[11][10];
      // Condition types read by checkCondition: 0 selected combo row, 1 context menu entry, 2 key,
      // 3 group of the following rows, 4 move slot, 5 skill group in the list, 6 show a hint, 7 a
      // combo stored in row 1.
      this.layoutCells = new int[][]{{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 4}, {5, 12}, {2, 5}, {6, 5}, {2, -11, 5}, {2, -12, 6}, {3, 2, 7}, {1, 0}, {2, 5}, {6, 11}, {6, 12}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 13}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 17}, {5, 0}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 14}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}};
      // Second script, run when gameMode is 2.
      this.layoutSlots = new int[][]{{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 20}, {5, 0}, {2, 5}, {3, 2, 18}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 21}, {5, 12}, {2, 5}, {3, 2, 19}, {4, 2}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 22}, {5, 10}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 23}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}};
      this.game = mag;
      this.itemData = new GameData(this.game);
   }


   // Wraps text to the given width. "@" plus a colour index opens a coloured span,
   // "|" or "$" closes it (positions are recorded in infoBuilder), "&" forces a line break.
   public String[] wrapText(String str, Font font, int i) {
      // null in gives null out; otherwise the result is a new array of exactly the produced lines.
      if (str == null) {
         return null;
      } else {
         this.textBuffer.delete(0, this.textBuffer.length());
         this.infoBuilder.delete(0, this.infoBuilder.length());
         this.textWidth = 0;
         // One wide character is kept free so a line never fills the whole width; e.g. i = 186
         // with a 12-pixel glyph wraps at 174.
         int width = i - font.stringWidth("好");
         int length = str.length();
         // Upper bound on the line count: total width / line width + 1, plus one per '&' below;
         // unused slots are trimmed at the end. E.g. 400 pixels at 174 per line gives 3.
         int numberOfLines = font.substringWidth(str, 0, length) / width + 1;

         int z;
         for (z = 0; z < str.length(); ++z) {
            // 38 is '&'.
            if (str.charAt(z) == 38) {
               ++numberOfLines;
            }
         }

         String[] arrstr = new String[numberOfLines];
         int j = 0;
         int lineStart = 0;
         int j3 = lineStart;
         z = 0;

         this.textBuffer.append(str);
         // j3 scans the buffer while lineStart marks where the current line begins; both index the
         // buffer after markup deletion.
         while (j3 <= length) {
            while (true) {
               if (j3 < length) {
                  // 64 is '@': record colour, line and column, then delete the two tag characters
                  // so the following text moves into position j3.
                  if (this.textBuffer.toString().charAt(j3) == 64) {
                     this.infoBuilder.append("@").append("-").append(this.textBuffer.toString().charAt(j3 + 1)).append("-").append(j).append("-").append(j3 - lineStart).append("-");
                     this.textBuffer.delete(j3, j3 + 2);
                     length = this.textBuffer.length();
                  }

                  // 124 is '|' and 36 is '$': record the span end, delete the marker and step j3
                  // back one so the increment below lands on the character that moved into its
                  // place.
                  if (j3 < length && (this.textBuffer.toString().charAt(j3) == 124 || this.textBuffer.toString().charAt(j3) == 124 || this.textBuffer.toString().charAt(j3) == 36)) {
                     this.infoBuilder.append(j).append("-").append(j3 - lineStart).append("-");
                     this.textBuffer.delete(j3, j3 + 1);
                     length = this.textBuffer.length();
                     if (j3 >= 0) {
                        --j3;
                     }
                  }

                  // An '&' is removed and ends the line at once.
                  if (j3 < length && this.textBuffer.toString().charAt(j3) == 38) {
                     this.textBuffer.delete(j3, j3 + 1);
                     this.textBuffer.length();
                     ++j3;
                     break;
                  }
               }

               // Width of the text from lineStart up to j3; the line ends as soon as it exceeds
               // the limit or the text runs out.
               int substringWidth = font.substringWidth(this.textBuffer.toString(), lineStart, j3 - lineStart);
               ++j3;
               if (substringWidth > width || j3 > length) {
                  break;
               }
            }

            // j3 is one past the overflowing character, so the line stops before it and the next
            // line starts there.
            arrstr[j] = this.textBuffer.toString().substring(lineStart, j3 - 1);
            if (this.textWidth < font.stringWidth(arrstr[j])) {
               this.textWidth = font.stringWidth(arrstr[j]);
            }

            length = this.textBuffer.length();
            // Text consumed: count this line and stop.
            if (j3 > length) {
               ++j;
               break;
            }

            lineStart = j3 - 1;
            j3 = lineStart;
            ++j;
         }

         str = null;
         // Copy into an array of exactly j lines when the estimate was too high.
         if (j < arrstr.length) {
            String[] arrstr1 = new String[j];

            for (int k = 0; k < j; ++k) {
               arrstr1[k] = arrstr[k];
            }

            return arrstr1;
         } else {
            return arrstr;
         }
      }
   }


   // Wraps text to the given width, honouring only "&" as a forced line break.
   public String[] wrapTextSimple(String str, Font font, int i) {
      if (str == null) {
         return null;
      } else {
         this.textBuffer.delete(0, this.textBuffer.length());
         this.infoBuilder.delete(0, this.infoBuilder.length());
         this.textWidth = 0;
         int j1 = i - font.stringWidth("好");
         int length = str.length();
         int numberOfLines = font.substringWidth(str, 0, length) / j1 + 1;

         int z;
         for (z = 0; z < str.length(); ++z) {
            if (str.charAt(z) == 38) {
               ++numberOfLines;
            }
         }

         String[] arrstr1 = new String[numberOfLines];
         int j = 0;
         int lineStart = 0;
         int j3 = lineStart;
         z = 0;

         this.textBuffer.append(str);
         while (j3 <= length) {
            int substringWidth;
            // Same scan as wrapText without colour markup; '@', '|' and '$' stay in the text and
            // infoBuilder stays empty.
            do {
               if (j3 < length && this.textBuffer.toString().charAt(j3) == 38) {
                  this.textBuffer.delete(j3, j3 + 1);
                  this.textBuffer.length();
                  ++j3;
                  break;
               }

               substringWidth = font.substringWidth(this.textBuffer.toString(), lineStart, j3 - lineStart);
               ++j3;
            } while (substringWidth <= j1 && j3 <= length);

            arrstr1[j] = this.textBuffer.toString().substring(lineStart, j3 - 1);
            if (this.textWidth < font.stringWidth(arrstr1[j])) {
               this.textWidth = font.stringWidth(arrstr1[j]);
            }

            length = this.textBuffer.length();
            if (j3 > length) {
               ++j;
               break;
            }

            lineStart = j3 - 1;
            j3 = lineStart;
            ++j;
         }

         str = null;
         if (j < arrstr1.length) {
            String[] arrstr = new String[j];

            for (int k = 0; k < j; ++k) {
               arrstr[k] = arrstr1[k];
            }

            return arrstr;
         } else {
            return arrstr1;
         }
      }
   }

   /**
    * Turns infoBuilder into ints, five per '@' record: colour, start line, start column, end line,
    * end column. It relies on wrapText's layout, with every opened span closed; e.g.
    * '@-2-0-3-1-4-' gives {2, 0, 3, 1, 4}.
    */
   public int[] tagValues() {
      String str = this.infoBuilder.toString();
      int anInt1 = 0;

      for (int i = 0; i < str.length(); ++i) {
         // 64 is '@'; every span starts with one, so the count of '@' is the count of spans.
         if (str.charAt(i) == 64) {
            ++anInt1;
         }
      }

      int[] anInt = new int[anInt1 * 5];

      for (int i = 0; i < anInt1; ++i) {
         for (int j = 0; j < 5; ++j) {
            String substring = str.substring(str.indexOf("-") + 1, str.length());
            int v = substring.indexOf("-");
            anInt[i * 5 + j] = Integer.parseInt(substring.substring(0, v));
            str = substring.substring(v, substring.length());
         }

         // Drop the dash left after the fifth value.
         str = str.substring(1, str.length());
      }

      return anInt;
   }


   /**
    * Draws lines i2 onward at x i with the first at y i1, clipped to (i, i3, j, j1). Spans come
    * from ai, or cachedLines when i4 is 0, or cachedLinesAlt; unmarked text uses colour i5.
    * Returns true only when scrolling text has moved wholly above the clip, so the caller resets
    * its scroll position.
    */
   public boolean drawLines(Graphics g, String[] str, int i, int i1, int j, int j1, int i2, int i3, boolean flag, int i4, int[] ai, int i5) {
      if (str == null) {
         return false;
      } else {
         // Scrolling applies only when flag is set and there are more lines than visibleLines, a
         // field the caller must have set for this panel.
         boolean flag2 = str.length > this.visibleLines ? flag : false;
         int width = 240;
         int j2 = 320;
         g.setClip(0, 0, width, j2);
         g.setColor(16777215);
         g.setClip(i, i3, j, j1);

         for (int line = i2; line < str.length; ++line) {
            // Not scrolling, or scrolled back to the start: stop at the first line that would pass
            // the clip bottom.
            if (!flag2 || i3 == i1) {
               if ((line - i2 + 1) * g.getFont().getHeight() > j1) {
                  return false;
               }
            } else if (i1 + (line - i2 + 1) * g.getFont().getHeight() < i3 || i1 + (line - i2) * g.getFont().getHeight() > i3 + j1) {
               // While scrolling, a line wholly above or below the clip is skipped; the last line
               // lying above the clip means the whole text has scrolled past.
               if (line == str.length - 1 && i1 + (line - i2 + 1) * g.getFont().getHeight() < i3) {
                  return true;
               }
               continue;
            }
            int[] lineSegments = null;
            if (ai != null) {
               lineSegments = this.segmentsFor(line, ai);
            } else if (i4 == 0) {
               lineSegments = this.segmentsFor(line, this.cachedLines);
            } else {
               lineSegments = this.segmentsFor(line, this.cachedLinesAlt);
            }

            // Each span triple is colour, start column and end column, where an end of -1 means
            // the span runs to the line end.
            if (lineSegments != null) {
               int i6 = 0;
               int width2 = 0;
               int i7 = lineSegments.length / 3;

               for (int v = 0; v < i7; ++v) {
                  int i9 = lineSegments[v * 3];
                  int i10 = lineSegments[v * 3 + 1];
                  int i11 = lineSegments[v * 3 + 2];
                  // Draw the unmarked text between the previous span's end and this span's start.
                  if (i10 != 0) {
                     g.setColor(i5);
                     g.drawString(str[line].substring(i6, i10), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     width2 += g.getFont().stringWidth(str[line].substring(i6, i10));
                  }

                  if (i11 != -1) {
                     this.setColorIndex(g, i9);
                     g.drawString(str[line].substring(i10, lineSegments[v * 3 + 2]), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     width2 += g.getFont().stringWidth(str[line].substring(i10, lineSegments[v * 3 + 2]));
                     i6 = i11;
                     // After the last span the rest of the line returns to colour i5, placed by
                     // measuring everything before it.
                     if (v == i7 - 1) {
                        g.setColor(i5);
                        g.drawString(str[line].substring(i11, str[line].length()), i + g.getFont().stringWidth(str[line].substring(0, i11)), i1 + (line - i2) * g.getFont().getHeight(), 0);
                     }
                  } else {
                     // the span runs past this line: colour the rest of it
                     this.setColorIndex(g, i9);
                     g.drawString(str[line].substring(i10, str[line].length()), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     break;
                  }
               }
            } else {
               g.setColor(i5);
               g.drawString(str[line], i, i1 + (line - i2) * g.getFont().getHeight(), 0);
            }
         }

         return false;
      }
   }


   // Tags hold colour, start line, start column, end line, end column. Returns
   // colour/start/end triples for the given line; an end of -1 means the span runs past it.
   public int[] segmentsFor(int i, int[] ai) {
      // Returns null when there are no spans at all or none touches line i.
      if (ai == null) {
         return null;
      } else {
         int length = ai.length / 5;
         if (length == 0) {
            return null;
         } else {
            int[] anInt = null;
            int j = 0;

            for (int k = 0; k < length; ++k) {
               // Span starts on this line; its end is on this line or later.
               if (ai[k * 5 + 1] == i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3] = ai[k * 5];
                  anInt[j * 3 + 1] = ai[k * 5 + 2];
                  if (ai[k * 5 + 3] == i) {
                     anInt[j * 3 + 2] = ai[k * 5 + 4];
                  } else {
                     anInt[j * 3 + 2] = -1;
                  }

                  ++j;
               } else if (ai[k * 5 + 3] == i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3 + 0] = ai[k * 5];
                  anInt[j * 3 + 1] = 0;
                  anInt[j * 3 + 2] = ai[k * 5 + 4];
                  ++j;
               } else if (ai[k * 5 + 1] < i && ai[k * 5 + 3] > i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3 + 0] = ai[k * 5];
                  anInt[j * 3 + 1] = 0;
                  anInt[j * 3 + 2] = -1;
                  ++j;
               }
            }

            return anInt;
         }
      }
   }

   /**
    * Kind 0 paints frame 34 of the UI sprites at (x, y); kind 1 draws the cooldown mask inside a
    * 15x15 clip, one pixel in from (x, y).
    */
   private void drawIcon(Graphics g, int x, int kind, int y) {
      if (kind == 0) {
         this.game.uiSprites.paint(g, x, y, 34);
      }

      if (kind == 1) {
         g.setClip(x, y, 15, 15);
         g.drawImage(this.game.cooldownMask, x + 1, y + 1, 0);
      }
   }

   /**
    * Sets the colour for a markup colour index; indices past the palette end use its first colour.
    */
   private void setColorIndex(Graphics g, int i) {
      int color = 11974326;
      if (i < colors.length) {
         color = colors[i];
      }

      g.setColor(color);
   }

   /**
    * Drops every cached text so the next screen builds its own, then recomputes the player's max
    * hp from getSpeedScore and max energy from getComboScore and clamps the current values, since
    * worn gear may have changed.
    */
   private void resetState() {
      this.detailText = null;
      this.wrappedLines = null;
      this.cachedLines = null;
      this.buyText = null;
      this.dialogLines = null;
      this.cachedLinesAlt = null;
      this.game.currentScene.getPlayer().maxHp = this.getSpeedScore();
      this.game.currentScene.getPlayer().maxEnergy = this.getComboScore();
      if (this.game.currentScene.getPlayer().hp > this.game.currentScene.getPlayer().maxHp) {
         this.game.currentScene.getPlayer().hp = this.game.currentScene.getPlayer().maxHp;
      }

      if (this.game.currentScene.getPlayer().energy > this.game.currentScene.getPlayer().maxEnergy) {
         this.game.currentScene.getPlayer().energy = this.game.currentScene.getPlayer().maxEnergy;
      }
   }

   /**
    * Equipment screen. State 0 resets the selection and info panel and puts the cursor in the bag,
    * on the row holding game.dialogSlot when game.dialogFlag is 1, then falls into state 1, which
    * draws everything and handles one key per frame.
    */
   public void paintStage(Graphics g) {
      switch(this.state) {
      case 0:
         this.isLastPage = 0;
         this.clearSelection();
         this.setLayoutSize(73, 200);
         this.cursorPos = -1;
         if (this.game.dialogFlag == 1) {
            for(int i = 0; i < itemTable.length; ++i) {
               if (this.game.dialogSlot == this.itemIndex(i)) {
                  this.cursorIndex = i;
                  break;
               }
            }
         } else {
            this.cursorIndex = 0;
         }

         this.animFrame = 0;
         ++this.state;
      case 1:
         this.game.drawFrameBorder(g, 0, 0, 240, 295);
         this.game.uiSprites.paint(g, 57 - this.spriteSheet.getFrameIndices(35) / 2 - this.game.uiSprites.getFrameIndices(16), 165, 16);
         this.drawItemPreview(g, 57, 169);
         this.drawScoreBoard(g, 19, 12, 67, 144);
         this.drawGrid(g, 98, 140, this.columns, this.rows, 18, 18, this.cursorIndex);
         this.drawEquipSlots(g, 156, 34, this.cursorPos);
         this.drawItemSlot(g, 105, 113, 0);
         this.drawItemSlot(g, 190, 113, 1);
         this.drawItemInfo(g);
         this.drawPanel(g);
         // With no pop-up open, a pending dialogFlag opens pop-up 19 first; otherwise the key goes
         // to the bag grid or the equipment column, depending on which holds the focus.
         if (!this.isOpen) {
            if (this.game.dialogFlag == 1) {
               this.openDialog(19, false, 0);
               this.game.dialogFlag = 0;
            } else if (this.cursorPos == -1) {
               this.moveCursorList();
            } else {
               this.moveCursorGrid();
            }
         } else {
            this.updateScreen();
         }
      default:
      }
   }


   /**
    * Loading step dispatcher: codes 17 to 24 load GameData tables, 27 loads item icons and
    * effects, and 28 loads the other sheets, sets a 5x3 grid and empties the combo table. Code 28
    * must follow 27 because it reads cell sizes from cardSprites.
    */
   public void onKeyAction(int eventType) {
      switch(eventType) {
      case 17:
         this.itemData.loadEquipParams();
         break;
      case 18:
         this.itemData.loadEquipList();
         break;
      case 19:
         this.itemData.loadSkillParams();
         break;
      case 20:
         this.itemData.loadSkillList();
         break;
      case 21:
         this.itemData.loadTaskParams();
         break;
      case 22:
         this.itemData.loadTaskList();
         break;
      case 23:
         this.itemData.loadCharmParams();
         break;
      case 24:
         this.itemData.loadCharmList();
         break;
      case 27:
         this.cardSprites = com.obvilio.engine.Sprite.loadSprite(60, 1);
         this.effects = com.obvilio.engine.SpriteData.load(27, 1);
         break;
      case 28:
         this.spriteSheet = com.obvilio.engine.Sprite.loadSprite(44, 1);
         this.engine = com.obvilio.engine.Sprite.loadSprite(45, 1);
         this.cellWidth = this.cardSprites.getFrameIndices(17);
         this.cellHeight = this.cardSprites.getFrameDurations(17);
         this.columns = 5;
         this.rows = 3;
         this.clearSlotTable();
      }

      // Every call, whatever the code, marks combo row 0 as the player's own.
      this.initEmptySlots(0, 0);
   }

   public GameData getDeck() {
      return this.itemData;
   }


   /**
    * Equips bag row i in the slot its kind maps to. Into an empty slot the row's data is copied
    * and the stack loses one item; a filled slot swaps with the bag row so the old piece returns
    * to the bag. Item effects and set counts follow both changes. Returns false only when the kind
    * has no slot.
    */
   public boolean equipItem(int i) {
      int itemIndex = this.itemIndex(i);
      int slotFor = this.slotFor(this.itemData.getEquipKind(itemIndex));
      if (slotFor != -1) {
         // Empty slot: copy columns 1 to 9 and take one item from the bag stack.
         if (this.equipSlots[slotFor][0] != 1) {
            System.arraycopy(itemTable[i], 1, this.equipSlots[slotFor], 1, 9);
            this.game.applyItemEffect(itemIndex, true);
            this.addUse(itemIndex);
            this.consumeItem2(i);
         } else {
            // swap the equipped item back into the bag slot
            int[] anInt = new int[10];
            // Keep the bag row so it can go into the slot after the slot's item has been written
            // into the bag row.
            System.arraycopy(itemTable[i], 0, anInt, 0, 10);
            this.game.applyItemEffect(this.equippedId(slotFor), false);
            this.removeUse(this.equippedId(slotFor));
            this.game.applyItemEffect(itemIndex, true);
            this.addUse(itemIndex);
            System.arraycopy(this.equipSlots[slotFor], 1, itemTable[i], 1, 9);
            System.arraycopy(anInt, 1, this.equipSlots[slotFor], 1, 9);
            anInt = null;
         }

         // Column 0 of an equipment row is the filled flag.
         this.equipSlots[slotFor][0] = 1;
         return true;
      } else {
         return false;
      }
   }


   /**
    * Kinds 0 to 3 use the slot of the same number; kind 6 takes the first empty slot among 4 to 7
    * and replaces slot 4 when all are full; every other kind returns -1.
    */
   private int slotFor(int kind) {
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 3:
         return kind;
      case 4:
      case 5:
      default:
         return -1;
      case 6:
         for(int j = 4; j < this.equipSlots.length; ++j) {
            if (this.equipSlots[j][0] == 0) {
               return j;
            }
         }

         return 4;
      }
   }


   /**
    * First bag row holding item v, or -1; the test is count >= 0, so rows with a count of 0 also
    * qualify.
    */
   public int indexOfItem(int v) {
      for(int j = 0; j < itemTable.length; ++j) {
         if (itemTable[j][countIndex] >= 0 && itemTable[j][idIndex] == v) {
            return j;
         }
      }

      return -1;
   }

   /**
    * Item id in bag row i, or -1 when the row's count is 0 or less; most bag lookups start here.
    */
   public int itemIndex(int i) {
      return itemTable[i][countIndex] > 0 ? itemTable[i][1] : -1;
   }

   /**
    * Item id in equipment slot i, or -1 when the slot is empty.
    */
   public int equippedId(int i) {
      return this.equipSlots[i][0] != 0 ? this.equipSlots[i][1] : -1;
   }

   /**
    * Icon frame of the item in equipment slot i via getEquipEffect, or -1 when empty.
    */
   private int equippedCount(int i) {
      int equippedId = this.equippedId(i);
      return equippedId == -1 ? -1 : this.itemData.getEquipEffect(equippedId);
   }

   /**
    * Icon frame of the item in bag row i, or -1 when empty.
    */
   private int itemCount(int i) {
      int itemIndex = this.itemIndex(i);
      return itemIndex == -1 ? -1 : this.itemData.getEquipEffect(itemIndex);
   }

   /**
    * Stack size of bag row i, or -1 when empty.
    */
   private int itemQty(int i) {
      return this.itemIndex(i) == -1 ? -1 : itemTable[i][countIndex];
   }

   /**
    * Count of shop row i, or -1 when that row is empty.
    */
   private int equippedQty(int i) {
      return this.getItemId(i) == -1 ? -1 : this.attackTable[i][countIndex];
   }


   /**
    * Sum of the stacks of every bag row holding item v; e.g. stacks of 9 and 3 give 12.
    */
   public int totalCount(int v) {
      int n = 0;

      for(int j = 0; j < itemTable.length; ++j) {
         if (itemTable[j][idIndex] == v && itemTable[j][countIndex] > 0) {
            n += itemTable[j][countIndex];
         }
      }

      return n;
   }

   /**
    * Takes one item from bag row j and lowers GameData's use count by one; taking the last one
    * clears the whole row.
    */
   public void consumeItem2(int j) {
      this.itemData.reduceUseCount(itemTable[j][idIndex], 1);
      if (itemTable[j][countIndex] > 1) {
         itemTable[j][countIndex]--;
      } else {
         for(int i = 0; i < itemTable[j].length; ++i) {
            itemTable[j][i] = 0;
         }
      }

   }


    /**
     * Lowers bag row slot's stack by amount when it holds more than 1; a row holding 1 is cleared.
     */
    public void consumeItem(int slot, int amount) {
        itemData.reduceUseCount(itemTable[slot][idIndex], 1);
        if (itemTable[slot][countIndex] > 1) {
            itemTable[slot][countIndex] -= amount;
            return;
        }
        for (int k = 0; k < itemTable[slot].length; k++) {
            itemTable[slot][k] = 0;
        }
    }

    /**
     * Clears bag row slot after lowering GameData's use count by the whole stack.
     */
    private void removeBagItem(int slot) {
        itemData.reduceUseCount(itemTable[slot][idIndex], itemTable[slot][countIndex]);
        for (int k = 0; k < itemTable[slot].length; k++) {
            itemTable[slot][k] = 0;
        }
    }

    // Moves the occupied bag rows to the front, keeping their order.
    private void sortBag() {
        int free = 0;
        for (int slot = 0; slot < itemTable.length; slot++) {
            if (itemTable[slot][countIndex] > 0) {
                // Swapping whole row arrays moves empty rows to the end without copying their
                // values.
                int[] row = itemTable[free];
                itemTable[free] = itemTable[slot];
                itemTable[slot] = row;
                free++;
            }
        }
    }


    /**
     * Moves the item in an equipment slot back into the bag, removes its effect and its set count,
     * and clears the slot. Returns false when the slot is empty or no bag row can take the item.
     */
    public boolean unequipItem(int equipSlot) {
        int itemId = equippedId(equipSlot);
        if (itemId == -1) {
            return false;
        }
        int bagSlot = findFreeBagSlot(itemId);
        if (bagSlot != -1) {
            System.arraycopy(equipSlots[equipSlot], 1, itemTable[bagSlot], 1, 9);
            game.applyItemEffect(itemId, false);
            removeUse(itemId);
            // The row's count is 0 for a fresh row or below 9 for an unfull stack, so adding 1
            // places the item.
            itemTable[bagSlot][countIndex]++;
            for (int k = 0; k < equipSlots[equipSlot].length; k++) {
                equipSlots[equipSlot][k] = 0;
            }
            return true;
        }
        return false;
    }


    // Stackable types (4 and 5) first look for a stack that is not yet full (9 per slot).
    private int findFreeBagSlot(int itemId) {
        // Stacks hold at most 9, so a stack with 9 is skipped.
        if (itemData.getEquipKind(itemId) == 4 || itemData.getEquipKind(itemId) == 5) {
            for (int slot = 0; slot < itemTable.length; slot++) {
                if (itemTable[slot][idIndex] == itemId && itemTable[slot][countIndex] > 0 && itemTable[slot][countIndex] < 9) {
                    return slot;
                }
            }
        }
        // Otherwise take the first empty row; -1 when the bag is full.
        for (int slot = 0; slot < itemTable.length; slot++) {
            if (itemTable[slot][countIndex] <= 0) {
                // A negative count is reset so the caller's increment starts from 0.
                itemTable[slot][countIndex] = 0;
                return slot;
            }
        }
        return -1;
    }


    /**
     * Room for more of itemId: for kinds 4 and 5 the space left in each unfull stack, plus 9 for
     * each row with a count of 0. E.g. a stack of 7 and two empty rows give 2 + 18 = 20.
     */
    private int countFreeSlots(int itemId) {
        int capacity = 0;
        if (itemData.getEquipKind(itemId) == 4 || itemData.getEquipKind(itemId) == 5) {
            for (int slot = 0; slot < itemTable.length; slot++) {
                if (itemTable[slot][idIndex] == itemId && itemTable[slot][countIndex] > 0 && itemTable[slot][countIndex] < 9) {
                    capacity += 9;
                    capacity -= itemQty(slot);
                }
            }
        }
        for (int slot = 0; slot < itemTable.length; slot++) {
            if (itemTable[slot][countIndex] == 0) {
                capacity += 9;
            }
        }
        return capacity;
    }

    /**
     * Puts one itemId into the bag: initSlot writes the id and rolled stats into the chosen row,
     * the count rises by one, the matching quick-use row is refreshed and GameData counts one more
     * use. Returns false when the bag is full.
     */
    public boolean addItem(int itemId) {
        int slot = findFreeBagSlot(itemId);
        if (slot != -1) {
            initSlot(itemTable[slot], itemId);
            itemTable[slot][countIndex]++;
            refreshSlot(categoryOf(itemTable[slot][idIndex]));
            itemData.incUseCount(itemId);
            return true;
        }
        return false;
    }

    /**
     * Like addItem, then applies charm bonus to the new row with a random extra value through
     * assignItemWithBonus.
     */
    public boolean addItemAt(int itemId, int bonus) {
        int slot = findFreeBagSlot(itemId);
        if (slot != -1) {
            initSlot(itemTable[slot], itemId);
            itemTable[slot][countIndex]++;
            assignItemWithBonus(slot, bonus);
            refreshSlot(categoryOf(itemTable[slot][idIndex]));
            itemData.incUseCount(itemId);
            return true;
        }
        return false;
    }


    // Positive base stats get the same random bonus of 0..4.
    private void initSlot(int[] slot, int itemId) {
        slot[idIndex] = itemId;
        // One roll shared by all four stats; e.g. a roll of 73 gives 3.
        int variance = ResourceReader.randomBelow(100) % 5;
        slot[attackIndex] = itemData.getEquipCount(itemId);
        if (slot[attackIndex] > 0) {
            slot[attackIndex] += variance;
        }
        slot[defenseIndex] = itemData.getMaxLevel(itemId);
        if (slot[defenseIndex] > 0) {
            slot[defenseIndex] += variance;
        }
        slot[comboColumn] = itemData.getCost(itemId);
        if (slot[comboColumn] > 0) {
            slot[comboColumn] += variance;
        }
        slot[kindFifth] = itemData.getSlotIndex(itemId);
        if (slot[kindFifth] > 0) {
            slot[kindFifth] += variance;
        }
        // No charm yet; columns 6 and 7 are also marked -1.
        slot[itemIdColumn] = -1;
        slot[kindSixth] = -1;
        slot[countColumn] = -1;
    }


    public void buildDetailText(int index, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = itemIndex(index);
                break;
            case 1:
                itemId = equippedId(index);
                break;
            case 2:
                itemId = getItemId(index);
                break;
            default:
                break;
        }
        // Empty row or slot: clear the text so the caller shows a placeholder.
        if (itemId == -1) {
            detailText = null;
            return;
        }
        int marker = -1;
        detailBuf.delete(0, detailBuf.length());
        int color = itemData.getEquipCategory(itemId);
        levelBuf.delete(0, levelBuf.length());
        if (color != -1) {
            levelBuf.append("@").append(color);
            // '@' and the category colour, the name, then '|' to close the coloured span.
            detailBuf.append((Object) levelBuf).append(itemData.getEquipName(itemId)).append('|');
        } else {
            detailBuf.append(itemData.getEquipName(itemId));
        }
        detailBuf.append("&");
        switch (source) {
            case 0:
                for (int stat = attackIndex; stat <= kindFifth; stat++) {
                    appendBagStat(index, stat);
                }
                appendLevelRequirement(itemId);
                if (itemTable[index][itemIdColumn] != -1) {
                    for (int bonus = GameData.ELEM_ZERO; bonus <= GameData.ELEM_FIVE; bonus++) {
                        appendBagBonus(index, bonus);
                    }
                    detailBuf.append("&");
                }
                break;
            case 1:
                for (int stat = attackIndex; stat <= kindFifth; stat++) {
                    appendEquipStat(index, stat);
                }
                appendLevelRequirement(itemId);
                if (equipSlots[index][itemIdColumn] != -1) {
                    for (int bonus = GameData.ELEM_ZERO; bonus <= GameData.ELEM_FIVE; bonus++) {
                        appendEquipBonus(index, bonus);
                    }
                    detailBuf.append("&");
                }
                break;
            case 2:
                for (int stat = attackIndex; stat <= kindFifth; stat++) {
                    appendShopStat(index, stat);
                }
                appendLevelRequirement(itemId);
                break;
            default:
                break;
        }
        // Set pieces also list the set bonus: each set item's negative stats, printed as positive
        // values.
        int setIndex = slotIndexFor(itemId);
        if (setIndex != -1) {
            int setCount = skillLevels[setIndex][1];
            String prefix = markupTags[1];
            // Only a worn item shows the set title with the count of worn pieces, e.g. '(2/4)';
            // with all four worn the bonus lines take the first colour tag.
            if (source == 1) {
                detailBuf.append(markupTags[0]).append(itemNames[setIndex]).append("(").append(setCount).append("/4)|&");
                if (setCount == 4) {
                    prefix = markupTags[0];
                }
            }
            for (int n = 0; n < setItems[setIndex].length; n++) {
                int setItemId = setItems[setIndex][n];
                if (itemData.getEquipCount(setItemId) < 0) {
                    detailBuf.append(prefix).append(statLabels[0]).append(-itemData.getEquipCount(setItemId)).append("|  ");
                }
                if (itemData.getMaxLevel(setItemId) < 0) {
                    detailBuf.append(prefix).append(statLabels[1]).append(-itemData.getMaxLevel(setItemId)).append("|  ");
                }
                if (itemData.getCost(setItemId) < 0) {
                    detailBuf.append(prefix).append(statLabels[2]).append(-itemData.getCost(setItemId)).append("|  ");
                }
                if (itemData.getSlotIndex(setItemId) < 0) {
                    detailBuf.append(prefix).append(statLabels[3]).append(-itemData.getSlotIndex(setItemId)).append("|  ");
                }
            }
            detailBuf.append("&");
        }
        String description = itemData.getEquipDesc(itemId);
        // Only the part after the first full-width colon is shown, when the description has one.
        int colon = description.indexOf("\uff1a");
        if (colon != -1) {
            detailBuf.append(description.substring(colon + 1, description.length())).append("&");
        } else {
            detailBuf.append(description).append("&");
        }
        detailText = detailBuf.toString();
    }


    /**
     * Adds the level needed for itemId, in colour 4 when the player is too low; items with no
     * requirement (0 or less) add nothing.
     */
    private void appendLevelRequirement(int itemId) {
        int requiredLevel = itemData.getEquipLevel(itemId);
        if (requiredLevel > 0) {
            game.currentScene.getPlayer();
            // The check is Fighter.getLevel() + 1 against the requirement, so a player at level 9
            // meets a requirement of 10.
            if (Fighter.getLevel() + 1 >= requiredLevel) {
                detailBuf.append("\u9700\u8981\u7b49\u7ea7\uff1a").append(requiredLevel).append("\u7ea7&");
            } else {
                detailBuf.append("\u9700\u8981\u7b49\u7ea7\uff1a@4").append(requiredLevel).append("|\u7ea7&");
            }
        }
    }


    /**
     * Same as appendLevelRequirement, written into tooltipBuffer for buildStatusText.
     */
    private void appendTooltipLevel(int itemId) {
        int requiredLevel = itemData.getEquipLevel(itemId);
        if (requiredLevel > 0) {
            game.currentScene.getPlayer();
            if (Fighter.getLevel() + 1 >= requiredLevel) {
                tooltipBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a").append(requiredLevel).append("\u7ea7&");
            } else {
                tooltipBuffer.append("\u9700\u8981\u7b49\u7ea7\uff1a@4").append(requiredLevel).append("|\u7ea7&");
            }
        }
    }

    /**
     * Appends the charm line for element bonus when the row's charm affects it; every affected
     * element shows the same stored value from column 9.
     */
    private void appendBagBonus(int index, int bonus) {
        if (itemData.getCharmValue(itemTable[index][itemIdColumn], bonus) > 0) {
            detailBuf.append(statLabels[bonus + 4]).append(itemTable[index][kindNinth]).append("|");
        }
    }


    /**
     * Adds 'caption value' for a positive stat in column stat; statLabels is offset by 2 because
     * stats start at column 2.
     */
    private void appendBagStat(int index, int stat) {
        if (itemTable[index][stat] > 0) {
            detailBuf.append(statLabels[stat - 2]).append(itemTable[index][stat]).append(" ");
            detailBuf.append("&");
        }
    }

    /**
     * Equipment-slot version of appendBagBonus.
     */
    private void appendEquipBonus(int index, int bonus) {
        if (itemData.getCharmValue(equipSlots[index][itemIdColumn], bonus) > 0) {
            detailBuf.append(statLabels[bonus + 4]).append(equipSlots[index][kindNinth]).append("|");
        }
    }

    /**
     * Equipment-slot version of appendBagStat.
     */
    private void appendEquipStat(int index, int stat) {
        if (equipSlots[index][stat] > 0) {
            detailBuf.append(statLabels[stat - 2]).append(equipSlots[index][stat]).append(" ");
            detailBuf.append("&");
        }
    }

    /**
     * Shop-row version of appendBagStat.
     */
    private void appendShopStat(int index, int stat) {
        if (attackTable[index][stat] > 0) {
            detailBuf.append(statLabels[stat - 2]).append(attackTable[index][stat]).append(" ");
            detailBuf.append("&");
        }
    }

    /**
     * Builds buyText for the scrolling pop-up, like buildDetailText but with the description right
     * after the name and every bonus on its own line; only bag rows (0) and equipment slots (1)
     * are handled, and any other source leaves itemId 0.
     */
    public void buildStatusText(int index, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = itemIndex(index);
                break;
            case 1:
                itemId = equippedId(index);
                break;
            default:
                break;
        }
        if (itemId == -1) {
            buyText = null;
            return;
        }
        tooltipBuffer.delete(0, tooltipBuffer.length());
        int color = itemData.getEquipCategory(itemId);
        int marker = -1;
        StringBuffer colorPrefix = new StringBuffer();
        if (color != -1) {
            colorPrefix.append("@").append(color);
            tooltipBuffer.append((Object) colorPrefix).append(itemData.getEquipName(itemId)).append('|');
        } else {
            tooltipBuffer.append(itemData.getEquipName(itemId));
        }
        String description = itemData.getEquipDesc(itemId);
        int colon = description.indexOf("\uff1a");
        if (colon != -1) {
            // Here the text from the colon on is kept, colon included.
            tooltipBuffer.append(description.substring(colon, description.length())).append("&");
        } else {
            tooltipBuffer.append(description).append("&");
        }
        switch (source) {
            case 0:
                for (int stat = attackIndex; stat <= kindFifth; stat++) {
                    appendBagStatTip(index, stat);
                }
                appendTooltipLevel(itemId);
                if (itemTable[index][itemIdColumn] != -1) {
                    for (int bonus = GameData.ELEM_ZERO; bonus <= GameData.ELEM_FIVE; bonus++) {
                        appendBagBonusTip(index, bonus);
                    }
                }
                break;
            case 1:
                for (int stat = attackIndex; stat <= kindFifth; stat++) {
                    appendEquipStatTip(index, stat);
                }
                appendTooltipLevel(itemId);
                if (equipSlots[index][itemIdColumn] != -1) {
                    for (int bonus = GameData.ELEM_ZERO; bonus <= GameData.ELEM_FIVE; bonus++) {
                        appendEquipBonusTip(index, bonus);
                    }
                }
                break;
            default:
                break;
        }
        int setIndex = slotIndexFor(itemId);
        if (setIndex != -1) {
            int setCount = skillLevels[setIndex][1];
            String prefix = markupTags[1];
            if (source == 1) {
                tooltipBuffer.append(markupTags[0]).append(itemNames[setIndex]).append("(").append(setCount).append("/4)").append("|").append("&");
                if (setCount == 4) {
                    prefix = markupTags[0];
                }
            }
            for (int n = 0; n < setItems[setIndex].length; n++) {
                int setItemId = setItems[setIndex][n];
                if (itemData.getEquipCount(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[0]).append(-itemData.getEquipCount(setItemId)).append("|&");
                }
                if (itemData.getMaxLevel(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[1]).append(-itemData.getMaxLevel(setItemId)).append("|&");
                }
                if (itemData.getCost(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[2]).append(-itemData.getCost(setItemId)).append("|&");
                }
                if (itemData.getSlotIndex(setItemId) < 0) {
                    tooltipBuffer.append(prefix).append(statLabels[3]).append(-itemData.getSlotIndex(setItemId)).append("|&");
                }
            }
        }
        buyText = tooltipBuffer.toString();
    }

    /**
     * Tooltip version of appendBagBonus, ending each line with '&'.
     */
    private void appendBagBonusTip(int index, int bonus) {
        if (itemData.getCharmValue(itemTable[index][itemIdColumn], bonus) > 0) {
            tooltipBuffer.append(statLabels[bonus + 4]).append(itemTable[index][kindNinth]).append("|&");
        }
    }

    /**
     * Tooltip version of appendBagStat, ending each line with '&'.
     */
    private void appendBagStatTip(int index, int stat) {
        if (itemTable[index][stat] > 0) {
            tooltipBuffer.append(statLabels[stat - 2]).append(itemTable[index][stat]).append("&");
        }
    }

    /**
     * Tooltip version of appendEquipBonus.
     */
    private void appendEquipBonusTip(int index, int bonus) {
        if (itemData.getCharmValue(equipSlots[index][itemIdColumn], bonus) > 0) {
            tooltipBuffer.append(statLabels[bonus + 4]).append(equipSlots[index][kindNinth]).append("|&");
        }
    }

    /**
     * Tooltip version of appendEquipStat.
     */
    private void appendEquipStatTip(int index, int stat) {
        if (equipSlots[index][stat] > 0) {
            tooltipBuffer.append(statLabels[stat - 2]).append(equipSlots[index][stat]).append("&");
        }
    }


    /**
     * Draws one bag page of columns x rows cells at (x, y), a scroll bar beside it and a box
     * around cell cursor; cells show the icon and, for stacks above 1, the count. With the default
     * 5x3 grid, cell (c, r) shows bag row isLastPage * 15 + r * 5 + c.
     */
    private void drawGrid(Graphics graphics, int x, int y, int columns, int rows, int cellWidth, int cellHeight, int cursor) {
        switch (animFrame) {
            case 0:
                animFrame++;
            case 1:
                {
                    // Cursor row within its page: e.g. cursor 17 with 5 columns and 3 rows is row
                    // 0, column 2 of the second page.
                    int cursorRow = cursor / columns % rows;
                    int cursorColumn = cursor % columns;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(x + game.uiSprites.getFrameIndices(13) - 1, y, 11, game.uiSprites.getFrameDurations(13) * rows - rows);
                    // cursor / columns is the absolute row 0 to 5, so the up arrow hides on the
                    // first row and the down arrow on the sixth.
                    if (cursor / columns != 0) {
                        game.uiSprites.paint(graphics, x + game.uiSprites.getFrameIndices(13), y, 20);
                    }
                    if (cursor / columns != 5) {
                        game.uiSprites.paint(graphics, x + game.uiSprites.getFrameIndices(13), y + game.uiSprites.getFrameDurations(13) * rows - rows, 1073741844);
                    }
                    for (int row = 0; row < rows; row++) {
                        game.uiSprites.paint(graphics, x, y + (game.uiSprites.getFrameDurations(13) - 1) * row, 13);
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            // Cells are 3 pixels apart: x + 3 * (c + 1) + w * c.
                            int cellX = x + 3 * (column + 1) + cellWidth * column;
                            int cellY = y + 3 * (row + 1) + cellHeight * row;
                            int slot = isLastPage * columns * rows + column + row * columns;
                            int icon = itemCount(slot);
                            if (icon != -1) {
                                int count = itemQty(slot);
                                cardSprites.paint(graphics, cellX, cellY, icon);
                                if (count > 1) {
                                    GraphicsUtil.drawNumber(graphics, spriteSheet, cellX + this.cellWidth, cellY + this.cellHeight - 6, count, false, 20);
                                }
                            }
                            graphics.setClip(0, 0, 240, 320);
                            if (row == cursorRow && column == cursorColumn) {
                                graphics.setColor(16711373);
                                graphics.drawRect(cellX - 2, cellY - 2, this.cellWidth + 3, this.cellHeight + 3);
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

    /**
     * Draws the icon of equipment slot slot on a dark 18x18 square; an empty slot draws nothing.
     */
    private void drawIcon2(Graphics graphics, int x, int y, int slot) {
        int icon = equippedCount(slot);
        if (icon != -1) {
            graphics.setClip(x - 1, y - 1, 18, 18);
            graphics.setColor(1976620);
            graphics.fillRect(x - 1, y - 1, 18, 18);
            cardSprites.paint(graphics, x, y, icon);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Keys for the equipment column, where slots 0 to 3 form a column and 4 to 7 a row: keys 1 and
     * 2 move within 4 to 7, keys 4 and 8 within 0 to 3, key 4 on slot 0 goes to slot 4 and key 8
     * from slots 4 to 7 goes to slot 0. Key 16 opens the worn-item menu for a filled slot.
     */
    private void moveCursorGrid() {
        // Remember the slot before the move so drawItemInfo can see the selection change; -1
        // already means rebuild.
        if (colCount != -1) {
            colCount = cursorPos;
        }
        switch (game.engineCanvas.getKeyCode()) {
            case 1:
                if (cursorPos >= 4) {
                    cursorPos = cursorPos - 1 < 4 ? 4 : cursorPos - 1;
                }
                break;
            case 2:
                if (cursorPos >= 4) {
                    cursorPos = cursorPos + 1 > 7 ? 7 : cursorPos + 1;
                }
                break;
            case 4:
                if (cursorPos >= 0 && cursorPos < 4) {
                    cursorPos = cursorPos - 1 < 0 ? 4 : cursorPos - 1;
                }
                break;
            case 8:
                if (cursorPos >= 0 && cursorPos < 4) {
                    cursorPos = cursorPos + 1 > 3 ? -1 : cursorPos + 1;
                    if (cursorPos == -1) {
                        // Leaving the equipment column moves the focus into the bag.
                        colCount = -1;
                        cursorIndex = 2;
                    }
                    break;
                }
                cursorPos = 0;
                break;
            case 16:
                if (equippedId(cursorPos) != -1) {
                    openDialog(2, true, 0);
                }
                break;
            case 131072:
                exitMenu();
                break;
            default:
                break;
        }
        game.engineCanvas.resetInput();
    }

    /**
     * Keys for the bag grid: 1 and 2 step one cell, 4 and 8 one row of five, kept within rows 0 to
     * 29; key 4 on the top row hands focus to equipment slot 3. Key 16 on a filled row opens the
     * kind-5 menu (pop-up 3) or the item menu (pop-up 0), and 131072 leaves.
     */
    private void moveCursorList() {
        if (lastSelectedItem != -1) {
            lastSelectedItem = cursorIndex;
        }
        switch (game.engineCanvas.getKeyCode()) {
            case 1:
                cursorIndex = cursorIndex - 1 < 0 ? cursorIndex : cursorIndex - 1;
                break;
            case 2:
                cursorIndex = cursorIndex + 1 > 29 ? cursorIndex : cursorIndex + 1;
                break;
            case 4:
                cursorIndex = cursorIndex - columns < 0 ? -1 : cursorIndex - columns;
                if (cursorIndex == -1) {
                    // Leaving the bag moves the focus to the equipment column.
                    lastSelectedItem = -1;
                    cursorPos = 3;
                }
                break;
            case 8:
                cursorIndex = cursorIndex + columns > 29 ? cursorIndex : cursorIndex + columns;
                break;
            case 16:
                if (itemIndex(cursorIndex) != -1) {
                    if (itemData.getEquipKind(itemIndex(cursorIndex)) == 5) {
                        openDialog(3, true, 0);
                        break;
                    }
                    openDialog(0, true, 0);
                }
                break;
            case 131072:
                exitMenu();
                break;
            default:
                break;
        }
        // Rows from columns * rows (15) on are on the second page.
        if (cursorIndex >= columns * rows) {
            isLastPage = 1;
        } else {
            isLastPage = 0;
        }
        game.engineCanvas.resetInput();
    }


    /**
     * Opens pop-up type with a 100x180 box at (70, 60), widened or moved as each type needs, and
     * resets every pop-up cursor. animated chooses the zoom; without it the pop-up takes keys at
     * once. message selects the text for types 9 and 19.
     */
    private void openDialog(int type, boolean animated, int message) {
        boxWidth3 = 100;
        boxX3 = 120 - boxWidth3 / 2;
        textX = boxX3 + 7;
        boxHeight4 = 60;
        if (mode == 3) {
            boxHeight4 = 72;
        }
        boxY = 180;
        animating3 = animated;
        switch (type) {
            case 1:
            case 6:
            case 7:
                {
                    // Text pop-ups are at least seven wide characters plus 14 pixels wide, e.g. 7
                    // * 12 + 14 = 98 with 12-pixel glyphs.
                    int minWidth = game.getHost().font.stringWidth("\u597d") * 7 + 14;
                    if (boxWidth3 < minWidth) {
                        boxWidth3 = minWidth;
                    }
                    boxX3 = 120 - boxWidth3 / 2;
                    scrollOffset = 0;
                    frameTick = 0;
                    break;
                }
            case 4:
                boxHeight4 = 72;
                break;
            case 9:
                messageIndex = message;
                boxWidth3 = game.getHost().font.stringWidth(dialogTexts[messageIndex]) + 30;
                boxX3 = 120 - boxWidth3 / 2;
                boxHeight4 = 100;
                boxY = 60;
                break;
            case 15:
                scrollOffset = 0;
                break;
            case 19:
                messageIndex = message;
                boxWidth3 = game.getHost().font.stringWidth(dialogTexts[messageIndex]) + 30;
                boxX3 = 120 - boxWidth3 / 2;
                boxHeight4 = 100;
                boxY = 60;
                break;
            default:
                break;
        }
        isOpen = true;
        // Without the zoom the pop-up is ready for keys straight away.
        if (animating3) {
            animating2 = false;
        } else {
            animating2 = true;
        }
        active = false;
        animStep2 = 0;
        // cursorX records the type for drawPanel and updateScreen.
        cursorX = type;
        animStep3 = 0;
        frameCount2 = 0;
        encounterChance = 0;
        focusIndex = 0;
    }

    /**
     * Routes this frame's key to the handler of the open pop-up and does nothing until the opening
     * animation has finished. The message pop-up (9) is handled inline: the confirm and back keys
     * act on messageIndex, mostly closing it or reopening the menu it came from; type 19 counts
     * game.dialogTimer down and closes itself at 0.
     */
    private void updateScreen() {
        if (!animating2) {
            return;
        }
        int amount = 0;
        switch (cursorX) {
            case 0:
                handleItemKey();
                break;
            case 1:
            case 6:
            case 7:
                handleKey(amount);
                break;
            case 2:
                handleMenuKey();
                break;
            case 3:
                handleMenuInput();
                break;
            case 4:
                handleEffectInput();
                break;
            case 5:
                handleEffectSelect();
                break;
            case 8:
                handleAmountInput();
                break;
            case 9:
                {
                    int key = game.engineCanvas.getKeyCode();
                    switch (key) {
                        case 16:
                        case 65536:
                            // Messages 0, 2, 4 and 27 come from an item menu, so confirming
                            // returns to that menu: the kind-5 or item menu for a bag row, or the
                            // worn-item menu.
                            switch (messageIndex) {
                                case 0:
                                case 2:
                                case 4:
                                case 27:
                                    if (cursorIndex != -1) {
                                        if (itemData.getEquipKind(itemIndex(cursorIndex)) == 5) {
                                            openDialog(3, false, 0);
                                            break;
                                        }
                                        openDialog(0, false, 0);
                                        break;
                                    }
                                    openDialog(2, false, 0);
                                    break;
                                // Confirming message 1 removes the bag row and adds the item it
                                // contains (getContainedItem), then reports it through message 6;
                                // an item containing nothing shows message 2.
                                case 1:
                                    {
                                        int containedId = itemData.getContainedItem(itemIndex(cursorIndex));
                                        if (containedId != 0) {
                                            removeBagItem(cursorIndex);
                                            sortBag();
                                            addItem(containedId);
                                            setStatus(new StringBuffer().append("\u83b7\u5f97 ").append(itemData.getEquipName(containedId)).toString());
                                            openDialog(9, false, 6);
                                            break;
                                        }
                                        openDialog(9, false, 2);
                                        break;
                                    }
                                // Confirming message 3 removes the selected bag row, except for
                                // kind 6 items, which show message 4 instead.
                                case 3:
                                    if (cursorIndex != -1) {
                                        if (itemData.getEquipKind(itemIndex(cursorIndex)) == 6) {
                                            openDialog(9, false, 4);
                                            break;
                                        }
                                        removeBagItem(cursorIndex);
                                        sortBag();
                                    }
                                    setPanelOpen(false);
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
                                    // These messages close on key 16 only, not on key 65536.
                                    if (key == 16) {
                                        setPanelOpen(false);
                                        actionPending = 0;
                                    }
                                    break;
                                // Message 6 carries the setStatus line; on game.state 19 or 14
                                // closing it also writes the saved moves back into row 0 and
                                // reopens the combo menu through changeState(0).
                                case 6:
                                    setPanelOpen(false);
                                    if (game.state == 19 || game.state == 14) {
                                        changeState(0);
                                    }
                                    actionPending = 0;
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
                                        setPanelOpen(false);
                                    }
                                    break;
                                // Confirming message 8 removes the selected move slot.
                                case 8:
                                    {
                                        removeSlot(slotCursor);
                                        setPanelOpen(false);
                                        break;
                                    }
                                // Confirming message 14 hands the key to the charm list, which
                                // opens pop-up 6, and lastAction = 1 lets the purchase replace the
                                // existing charm.
                                case 14:
                                    handleEffectSelect();
                                    lastAction = 1;
                                    break;
                                // Messages 26 and 28 end combo editing when the tutorial allows
                                // it: edit mode ends, the combo menu reopens and the new moves are
                                // checked against the learnable combos.
                                case 26:
                                case 28:
                                    if (isEditable()) {
                                        setPanelOpen(false);
                                        setEditMode(false);
                                        openContextMenu(1, 127, 38);
                                        cellMatrix[0][9] = 0;
                                        tryCombineSkills();
                                        break;
                                    }
                                    showMessage(0, dialogLines2[currentScriptParam()], 200);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 131072:
                            switch (messageIndex) {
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
                                    setPanelOpen(false);
                                    actionPending = 0;
                                    break;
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
                                    setPanelOpen(false);
                                    break;
                                case 8:
                                case 21:
                                    setPanelOpen(false);
                                    break;
                                case 14:
                                    setPanelOpen(false);
                                    dialogLines = null;
                                    buyText = null;
                                    break;
                                // Back on message 26 discards the edit, restoring the saved moves
                                // through changeState(1).
                                case 26:
                                    if (isEditable()) {
                                        setPanelOpen(false);
                                        changeState(1);
                                        break;
                                    }
                                    showMessage(0, dialogLines2[currentScriptParam()], 200);
                                    break;
                                case 28:
                                    setPanelOpen(false);
                                    break;
                                // Back on any other message returns to the item or worn-item menu.
                                default:
                                    if (cursorIndex != -1) {
                                        if (itemData.getEquipKind(itemIndex(cursorIndex)) == 5) {
                                            openDialog(3, false, 0);
                                            break;
                                        }
                                        openDialog(0, false, 0);
                                        break;
                                    }
                                    openDialog(2, false, 0);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    game.engineCanvas.resetInput();
                    break;
                }
            case 10:
                handleKeys();
                break;
            case 11:
            case 17:
                handleConfirmInput2();
                break;
            case 12:
                handleOptionInput();
                break;
            case 13:
                handleToggleInput();
                break;
            case 14:
                handleDeleteInput();
                break;
            case 15:
                handleScrollInput();
                break;
            case 18:
                handleQuantityInput();
                break;
            case 19:
                // Type 19 closes after game.dialogTimer frames; with dialogMode 2 it then opens
                // the menu of the selected bag row.
                game.dialogTimer--;
                if (game.dialogTimer == 0) {
                    setPanelOpen(false);
                    game.dialogFlag = 0;
                    if (game.dialogMode == 2) {
                        if (itemData.getEquipKind(itemIndex(cursorIndex)) == 5) {
                            openDialog(3, true, 0);
                            encounterChance = 1;
                        } else {
                            openDialog(0, true, 0);
                            animStep3 = 1;
                        }
                        game.dialogMode = 0;
                    }
                }
                break;
            default:
                break;
        }
    }


	/**
	 * Key handling for the scrolling text dialog.
	 */
	private void handleKey(int key) {
		switch (game.engineCanvas.getKeyCode()) {
		case 4:
			scrollOffset = (scrollOffset - frameTick) < 0 ? 0 : scrollOffset - frameTick;
			break;

		case 8:
			scrollOffset = (scrollOffset + frameTick) > dialogLines.length - 1 ? scrollOffset : scrollOffset + frameTick;
			break;

		// Type 6 buys the selected charm, type 7 just closes, type 1 returns to the menu it came
		// from.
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
		game.engineCanvas.clearKey();
	}

	/**
	 * Leaves a text pop-up: in mode 3 type 7 closes and other types return to the enchanting menu
	 * (pop-up 4); otherwise it reopens the kind-5 or item menu for a bag row, or the worn-item
	 * menu. The cached text is dropped so the next pop-up builds its own.
	 */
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
		dialogLines = null;
		buyText = null;
	}


	/**
	 * true starts the closing animation, forcing the zoom on and stepping from stage 2 down to -1,
	 * where drawFrame clears isOpen; false closes at once.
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

	/**
	 * Draws the open pop-up for cursorX. Text pop-ups (1, 6, 7) rebuild buyText when it is null,
	 * wrap it to the box and centre it; list pop-ups highlight their cursor entry; the others
	 * delegate to their own draw methods.
	 */
	public void drawPanel(Graphics g) {
		if (!isOpen) {
			return;
		}
		// A pop-up without zoom is ready as soon as it is drawn.
		if (!animating3) {
			animating2 = true;
		}
		switch (cursorX) {
		case 0:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			if (animating2)
				drawItemList(g, boxX3 + (boxWidth3 / 2), boxHeight4 + game.getHost().fontHeight);
			break;

		case 1:
		case 6:
		case 7:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			// buyText null means the text must be built: in mode 3 from the charm (type 6), its
			// missing materials (type 7) or the item; otherwise from the bag row or the equipment
			// slot.
			if (buyText == null) {
				if (mode == 3) {
					if (cursorX == 6) {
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
				// Lines that fit: (height - 17) / font height, e.g. (180 - 17) / 16 = 10.
				frameTick = (boxY - 17) / game.getHost().fontHeight;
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
				int startY = boxHeight4 + game.getHost().fontHeight;
				g.setClip(0, 0, 240, 320);
				for (int i = 0; i < labels.length; i++) {
					if (i != frameCount2) {
						g.setColor(0x3DED6C);
					} else {
						g.setColor(0xFEDA69);
					}
					g.drawString(labels[i], centerX, startY + i * (game.getHost().fontHeight + 3),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;

		case 3:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			if (animating2) {
				drawEnchantMenu(g, boxX3 + boxWidth3 / 2, boxHeight4 + game.getHost().fontHeight);
			}
			break;

		case 4: {
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			int centerX = boxX3 + boxWidth3 / 2;
			int startY = boxHeight4 + game.getHost().fontHeight;
			g.setClip(0, 0, 240, 320);
			for (int i = 0; i < bagMenuNames.length; i++) {
				if (i != focusIndex) {
					g.setColor(0x3DED8C);
				} else {
					g.setColor(0xFEDA69);
				}
				g.drawString(bagMenuNames[i], centerX, startY + i * (game.getHost().fontHeight + 3),
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		case 5:
			drawFrame(g, boxX3, boxHeight4, boxWidth3, boxY);
			drawEffects(g, boxX3 + (boxWidth3 / 2), boxHeight4 + game.getHost().fontHeight);
			break;

		case 8:
			// Shop boxes are centred: (240 - 150) / 2 = 45.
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
			if (game.dialogMode == 2) {
				string = stateLabels[game.dialogMode] + itemData.getEquipName(game.dialogSlot);
			} else {
				string = stateLabels[game.dialogMode];
			}
			g.drawString(string, boxX3 + 25, boxHeight4 + 8, Graphics.TOP | Graphics.LEFT);
			game.uiSprites.paint(g, boxX3 + 6, boxHeight4 + 11, 22);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Draws the pop-up frame: at once when there is no zoom, otherwise stage by stage at one
	 * third, two thirds and full size, and closes the pop-up when the closing steps reach -1.
	 */
	private void drawFrame(Graphics g, int boxX3, int boxHeight4, int boxWidth3, int boxY) {
		if (!animating3) {
			drawButtonFrame(g, boxX3, boxHeight4, boxWidth3, boxY, cursorX);
			return;
		}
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
			// Opening finished: allow keys. Closing: step back towards -1.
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

	/**
	 * Draws the shrunken frame centred in the full box, e.g. a 100x180 box at stage 0 shows 33x60,
	 * then moves the stage forward while opening or back while closing.
	 */
	private void drawZoomFrame(Graphics g, int boxX3, int boxHeight4, int boxWidth3,
			int boxY) {
		boxX = boxX3 + (boxWidth3 >> 1) - (boxWidth >> 1);
		boxY3 = boxHeight4 + (boxY >> 1) - (boxHeight3 >> 1);
		drawButtonFrame(g, boxX, boxY3, boxWidth, boxHeight3, -1);
		if (active == false) {
			animStep2++;
		} else {
			animStep2--;
		}
	}

	/**
	 * Keys for the bag item menu (pop-up 0). Keys 4 and 8 move through itemNames2, skipping
	 * entries the item's type hides. Confirm acts on the entry: 0 shows details, 1 equips if the
	 * level allows, 2 and 3 ask for confirmation through messages 1 and 3, 4 closes.
	 */
	private void handleItemKey() {
		int keyState = game.engineCanvas.getKeyCode();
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
				game.currentScene.getPlayer();
				// Same rule as appendLevelRequirement: the player's level + 1 must reach the
				// requirement, else message 27.
				if ((Fighter.getLevel() + 1) < level) {
					openDialog(9, false, 27);
				} else {
					// equipItem fails for kinds with no slot, which gives message 0.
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
		game.engineCanvas.clearKey();
	}

	/**
	 * Steps animStep3 back, wrapping to the end, until the mask allows the entry; each mask used
	 * allows entry 0, so the loop ends.
	 */
	private void moveCursorBackward(int[] table) {
		do {
			animStep3--;
			if (animStep3 < 0) {
				animStep3 = itemNames2.length - 1;
			}

		} while (table[animStep3] == -1);
	}

	/**
	 * Steps animStep3 forward, wrapping to 0, until the mask allows the entry.
	 */
	private void moveCursorForward(int[] table) {
		do {
			animStep3++;
			if (animStep3 > itemNames2.length - 1) {
				animStep3 = 0;
			}
		} while (table[animStep3] == -1);
	}

	/**
	 * Keys for the worn-item menu (pop-up 2): view, unequip, close; unequipping fails with message
	 * 5 when no bag row can take the item.
	 */
	private void handleMenuKey() {
		switch (game.engineCanvas.getKeyCode()) {
	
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

		game.engineCanvas.clearKey();
	}

	/**
	 * Draws the bag item actions centred at startX, leaving out those the item's type hides so the
	 * visible ones stay packed; the entry at animStep3 is highlighted.
	 */
	private void drawItemList(Graphics g, int startX, int startY) {
		int count = 0;
		g.setClip(0, 0, 240, 320);
		int tmp = itemData.getEquipType(itemIndex(cursorIndex));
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

			g.drawString(itemNames2[i], startX, startY + count * (game.getHost().fontHeight + 3),
					Graphics.TOP | Graphics.HCENTER);
			count++;
		}
	}

	/**
	 * Dialog box with button sprites 27 at the bottom left and 26 at the bottom right; side is the
	 * pop-up type. For messages (9) the left one shows only for messages 1, 3, 6, 8, 14, 20, 21,
	 * 26 and 28 and the right one for all but message 6; type 1 shows only the right one and -1
	 * neither.
	 */
	private void drawButtonFrame(Graphics g, int x, int y, int w, int h, int side) {
		drawBackground(g, x, y, w, h);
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
		game.drawDialogBox(g, x, y, width, height);
	}


	/**
	 * Sizes the info panel under the grid and restarts its scrolling. E.g. (73, 200): text top 320
	 * - 73 - 38 + 5 = 214 and (73 - 10) / 16 = 3 lines with a 16-pixel font.
	 */
	private void setLayoutSize(int height, int width) {
		boxHeight = height;
		gold = width;
		textX2 = ((240 - gold) >> 1) + 5;
		bagCapacity = 320 - boxHeight - 38 + 5;
		scrollY = bagCapacity;
		visibleLines = (boxHeight - 10) / game.getHost().fontHeight;
		agilityPower = 0;
		scrollSpeed = 2;
		wrappedLines = null;
	}

	/**
	 * -1 in both memories makes drawItemInfo rebuild its text on the next frame.
	 */
	private void clearSelection() {
		lastSelectedItem = -1;
		colCount = -1;
	}

	/**
	 * Draws the info panel and the text of the selected bag row or equipment slot, rebuilding the
	 * text only when the selection changed since the last frame, and scrolls text longer than the
	 * panel after a short pause.
	 */
	private void drawItemInfo(Graphics g) {
		drawStatusPanel(g, (240 - gold) >> 1,
				320 - boxHeight - 38,

				gold, boxHeight, true);
		int i;
		i = -1;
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
			if (detailText == null) {
				// Placeholder text for an empty row or slot.
				detailText = "未放置道具";
			}
			wrappedLines = wrapText(detailText, g.getFont(), gold - 10);
			rebuildLines();
			if (wrappedLines != null) {
				textX2 = 120 - textWidth / 2;
			}

		}
		// drawLines returns true when the text has scrolled out of view; it then restarts from the
		// top.
		if (drawLines(g, wrappedLines, textX2, scrollY, gold, boxHeight - 10, 0, bagCapacity,

				true, 0, null, 0xB6B6B6)) {
			scrollY = bagCapacity;
			agilityPower = 0;
		} else if (wrappedLines.length > visibleLines) {
			// Scrolling starts after 11 frames, then moves scrollSpeed pixels per frame.
			if (agilityPower++ > 10) {
				scrollY -= scrollSpeed;
			}
		}
		if (lastSelectedItem == -1 && cursorIndex != -1) {
			lastSelectedItem = cursorIndex;
		}
		if (colCount == -1 && cursorPos != -1) {
			colCount = cursorPos;
		}
	}

	/**
	 * Draws the equipment area: slots 0 to 3 stacked at x startX - 12 starting 35 pixels below
	 * rightX, slots 4 to 7 in a row beside the header, and a box around the slot at cursorPos.
	 * rightX is used as the top y of the area; bottomY is not read.
	 */
	private void drawEquipSlots(Graphics g, int startX, int rightX, int bottomY) {
		game.uiSprites.paint(g, startX - 28, rightX, 25);
		game.uiSprites.paint(g, startX - 28 - 35, rightX - game.uiSprites.getFrameDurations(21), 21);
		spriteSheet.paint(g, (startX - 28 - 33) + game.uiSprites.getFrameIndices(21),
				rightX - game.uiSprites.getFrameDurations(21), 34);
		int x2 = (startX - 28 - 33) + game.uiSprites.getFrameIndices(21)
				+ 4 + spriteSheet.getFrameIndices(34);
		int y2 = rightX - game.uiSprites.getFrameDurations(14);
		game.uiSprites.paint(g, x2, y2, 14);
		for (int i = 0; i < 4; i++) {
			drawIcon2(g, startX - 12, rightX + 35 + i * (cellHeight + 2), i);
			if (cursorPos == i) {
				g.setColor(0xFEFECD);
				g.drawRect(startX - 12, rightX + 35 + i * (cellHeight + 2), 16, 16);
			}
			g.setColor(0xFFFFFF);
		}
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

	/**
	 * Parses the spans of the text just wrapped, so it must run right after wrapText, before
	 * another wrap overwrites infoBuilder.
	 */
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

	/**
	 * Applies charm id to bag row i with the charm's base value; an empty row is left alone and
	 * gives false.
	 */
	private boolean assignItem(int i, int id) {
		if (itemIndex(i) != -1) {
			itemTable[i][itemIdColumn] = id;
			itemTable[i][kindNinth] = itemData.getCharmScore(id);
			return true;
		}
		return false;
	}

	/**
	 * Like assignItem, adding a random 0 to 20 to the charm's value.
	 */
	private boolean assignItemWithBonus(int i, int id) {
		if (itemIndex(i) != -1) {
			itemTable[i][itemIdColumn] = id;
			itemTable[i][kindNinth] = itemData.getCharmScore(id) + ResourceReader.randomBelow(21);
			return true;
		}
		return false;
	}

	/**
	 * Level-up: each attribute gains 1, three spare points go to GameScreen.storyFlag, and on even
	 * levels one upgrade point goes to GameScreen.chapterFlag; max hp and energy are then
	 * recomputed and clamped as in resetState.
	 */
	public void tickGameTime() {
		attackStat++;
		agiPoints++;
		hitCount2++;
		boxWidth2++;
		GameScreen.storyFlag+=3;
		game.currentScene.getPlayer();
		if (Fighter.getLevel() % 2 == 0) {
			GameScreen.chapterFlag++;
		}

		game.currentScene.getPlayer().maxHp = getSpeedScore();
		game.currentScene.getPlayer().maxEnergy = getComboScore();
		if (game.currentScene.getPlayer().hp > game.currentScene.getPlayer().maxHp) {
			game.currentScene.getPlayer().hp = game.currentScene.getPlayer().maxHp;
		}
		if (game.currentScene.getPlayer().energy > game.currentScene.getPlayer().maxEnergy) {
			game.currentScene.getPlayer().energy = game.currentScene.getPlayer().maxEnergy;
		}
	}

	/**
	 * Charm value of equipment slot slotIndex when its charm (itemId) targets element; 0 when it
	 * targets another element or there is no charm.
	 */
	public int getBonusFor(int slotIndex, int element, int itemId) {
		int bonus = 0;
		if (itemId == -1) {
			return bonus;
		}
		if (itemData.getCharmLevel(itemId) == element) {
			bonus = equipSlots[slotIndex][kindNinth];
		}
		return bonus;
	}

	/**
	 * Max hp: positive column-5 stats of slots 0 to 3, their ELEM_ZERO charm bonuses, the set
	 * bonus and 10 per attackStat point. The set bonus adds each negative stat as a positive value
	 * while some set has all four pieces on. E.g. stats 20 and 15, no charm, attackStat 25: 35 +
	 * 250 = 285.
	 */
	public int getSpeedScore() {
		int totalSpeed = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			totalSpeed += equipSlots[i][kindFifth] > 0 ? equipSlots[i][kindFifth] : 0;
			totalSpeed += getBonusFor(i, GameData.ELEM_ZERO, equipSlots[i][itemIdColumn]);
			if (emptySlot != -1) {
				if (equipSlots[i][kindFifth] < 0) {
					totalSpeed += -equipSlots[i][kindFifth];
				}
			}
		}
		totalSpeed += attackStat * 10;

		return totalSpeed;
	}

	/**
	 * Max energy: column-4 stats, ELEM_ONE charm bonuses, the set bonus and 12 per boxWidth2
	 * point; e.g. boxWidth2 10 with nothing worn gives 120.
	 */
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

	/**
	 * Column-2 stats, ELEM_THREE charm bonuses, the set bonus and 3 per agiPoints point.
	 */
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

	/**
	 * Column-3 stats, ELEM_TWO charm bonuses, the set bonus and 4 per hitCount2 point.
	 */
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
	 * Column-7 stats, ELEM_FOUR charm bonuses and the set bonus, with no attribute term.
	 */
	public int getCountScore() {
		int totalCount = 0;
		int emptySlot = findFullSlot();
		for (int i = 0; i < 4; i++) {
			// A stored 255 is turned into -1 before summing.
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

	/**
	 * Draws the four scores, each under its caption frame and separated by divider frames:
	 * getSpeedScore, getAgilityScore, getPowerScore and getComboScore from top to bottom.
	 */
	private void drawScoreBoard(Graphics g, int x, int y, int width, int height) {
		drawStatusPanel(g, x, y, width, height, true);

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

	/**
	 * Dark filled panel with a border; title adds decoration frame 24, twice when the panel is
	 * wider than that frame.
	 */
	private void drawStatusPanel(Graphics g, int x, int y, int width, int height, boolean title) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x1E292C);
		g.fillRect(x, y, width, height);
		if (title) {
			if (width > game.uiSprites.getFrameIndices(24)) {
				game.uiSprites.paint(g, x + 30, y + 7, 24);
				game.uiSprites.paint(g, x + 100, y + 28, 24);
			} else {
				game.uiSprites.paint(g, x, y + 9, 24);
			}
		}
		drawBorder(g, x, y, width, height);
	}

    /**
     * Two-pixel border between corner pieces; the straight lines stop short of the corners by the
     * size of frame 10.
     */
    private void drawBorder(Graphics g, int x, int y, int w, int h) {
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
        // The other three corners pass frame 10 with bit 31, bit 30 or both set in the frame
        // argument.
        game.uiSprites.paint(g, x + w, y, -2147483638); // 右上
        game.uiSprites.paint(g, x, y + h, 1073741834); // 左下
        game.uiSprites.paint(g, x + w, y + h, -1073741814); // 右下
    }

    /**
     * Counts one more worn piece of the item's set; items outside a set change nothing.
     */
    private void addUse(int itemId) {
        int slot = slotIndexFor(itemId);
        if (slot != -1) skillLevels[slot][1]++;
    }

    /**
     * Counts one worn piece fewer of the item's set.
     */
    private void removeUse(int itemId) {
        int slot = slotIndexFor(itemId);
        if (slot != -1) skillLevels[slot][1]--;
    }

    /**
     * Index of a set with all four pieces worn, or -1; any full set turns on the negative-stat
     * bonus in every score method.
     */
    private int findFullSlot() {
        for (int i = 0; i < skillLevels.length; i++) {
            if (skillLevels[i][1] == 4) return i;
        }
        return -1;
    }

    /**
     * Maps an item's equip type to its set: types 3, 9, 15 and 21 are set 0, types 4, 10, 16, 22
     * set 1 and types 5, 11, 17, 23 set 2.
     */
    private int slotIndexFor(int itemId) {
        switch (itemData.getEquipType(itemId)) {
            case -1: return -1;
            case 3: case 9: case 15: case 21: return 0;
            case 4: case 10: case 16: case 22: return 1;
            case 5: case 11: case 17: case 23: return 2;
            default: return -1;
        }
    }

    /**
     * Moves the combo screen focus to the header (true) or the combo list (false) and asks
     * drawSkillInfo to rebuild its text.
     */
    private void setSelecting(boolean selecting) {
        this.hasSkillPoint = selecting;
        bagScroll = 1;
        resetScroll();
    }


    // ==================== 分发 ====================

    public void updateAndDraw(Graphics g) {
        // Combo screen. State 0 lays out the panels, clears every selection and falls into state
        // 1. State 1 draws everything each frame and lets one input handler take the key, in
        // order: tutorial hint, pop-up, context menu, header and skill list, combo list, edit
        // mode.
        switch (state) {
            case 0:
                itemCount = 89;
                equipSlotCount = 62;
                equipCapacity = 18;
                activeSlot = 0;
                listStartX = 120 - game.uiSprites.getFrameIndices(11) + 2;
                lineCountPerPage = 254;
                listWidth = 140;
                slotCursor = -1;
                listCursor = -1;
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
                // A tutorial hint covers everything and is dismissed by key 16 or 131072.
                if (messageVisible) {
                    drawMessage(g, false);
                    int flags = game.getHost().getKeyCode();
                    if (flags == 16 || flags == 131072) {
                        hideMessage();
                        game.engineCanvas.clearKey();
                    }
                } else {
                    drawSlots(g);
                    drawPanel(g);
                    // Script rows of type 6 (show a hint) and 7 (combo stored) advance by being
                    // checked every frame rather than on a key.
                    if (scriptRunning) {
                        if (scriptValue(scriptPos, 0) == 6) isEditable();
                        if (scriptValue(scriptPos, 0) == 7) isEditable();
                    }
                    if (isOpen) {
                        updateScreen();
                    } else {
                        if (contextMenuOpen) {
                            handleContextMenuInput();
                        } else if (hasSkillPoint) {
                            if (listCursor != -1) handleListInput2();
                            else handleSlotInput();
                        } else if (!editMode) {
                            handleSelectInput();
                        } else {
                            int flags = game.getHost().getKeyCode();
                            // editState 1 means the slot menu is open, which the context-menu
                            // branch above handles.
                            switch (editState) {
                                case 0: handleSlotInput(flags); break;
                                case 2: case 3: handleSkillListInput(); break;
                            }
                            game.getHost().clearKey();
                        }
                    }
                }
                break;
        }
    }


    // ==================== 装备 ====================

    private void drawSlots(Graphics g) {
        // Draws the whole combo screen; emptyCount is refreshed here as 40 minus the selected
        // combo's move costs, e.g. moves costing 10 and 15 leave 15.
        int sx = 0, sy = 0;
        game.drawFrameBorder(g, 0, 0, 240, 295); // 背景
        emptyCount = 40 - usedCapacity();
        int numWidth = GraphicsUtil.measureNumber(spriteSheet, emptyCount, 10, 1);
        spriteSheet.paint(g, 69 + sx, 205 - sy, 44); // 剩余:
        GraphicsUtil.drawNumber(g, spriteSheet, 75 + numWidth + spriteSheet.getFrameIndices(44) + sx, 207 - sy, emptyCount, false, 10);
        drawSlotRow(g); // 底部 8 格
        drawList(g);
        paintSkillList(g);
        paintEquipped(g);
        drawStatusPanel(g, boxX2, boxY2, panelWidth, boxHeight2, false);
        drawSkillInfo(g, boxX2 + 3, boxY2 + 3, panelWidth - 6, boxHeight2 - 6);
        drawContextMenu(g);
    }


    // ==================== 通用物品操作 ====================
    /** 取出某格物品，剩余前移 */
    private boolean removeSlot(int slot) {
        // Removes the move at slot from the selected combo; -1 changes nothing and returns false.
        if (slot == -1) return false;
        cellMatrix[cursorIndex3][slot] = -1;
        mapRows -= itemData.getItemTypeCode(cellMatrix[cursorIndex3][slot]);
        detailText = null;
        // Shifts the following moves one place left so the gap moves towards the end of the usable
        // slots.
        for (int idx = slot; idx < slotCount - 1; idx++) {
            if (cellMatrix[cursorIndex3][idx] == -1 && idx != slotCount - 1) {
                cellMatrix[cursorIndex3][idx] = cellMatrix[cursorIndex3][idx + 1];
                cellMatrix[cursorIndex3][idx + 1] = -1;
            }
        }
        return true;
    }

    /**
     * Writes itemId into empty slot pos of the selected combo and returns 0; returns 10, the index
     * of the matching message, when the slot is taken or the combo's cost would pass 40.
     */
    private int addToSlot(int itemId, int pos) {
        if (cellMatrix[cursorIndex3][pos] != -1 || usedCapacity() + itemData.getItemTypeCode(itemId) > 40) return 10;
        cellMatrix[cursorIndex3][pos] = itemId;
        return 0;
    }

    /**
     * Keys on the header: 8 enters the combo list at row 0, 16 opens the skill list, 131072
     * leaves; each needs tutorial permission (isEditable, or isBrowsable for key 8), otherwise the
     * current hint is shown.
     */
    private void handleSlotInput() {
        switch (game.engineCanvas.getKeyCode()) {
            case 8:
                if (!isEditable() && !isBrowsable()) showMessage(0, dialogLines2[currentScriptParam()], 200);
                else { setSelecting(false); cursorIndex3 = 0; pageIndex = 0; anchorX = 0; }
                break;
            case 16:
                if (isEditable()) { listCursor = 0; listTop = 0; resetScroll(); }
                else showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
            case 131072:
                if (isEditable()) exitMenu();
                else showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
        }
        game.engineCanvas.clearKey();
    }

    /**
     * Keys for browsing skillSlots eight at a time: 1 and 2 move the cursor and scroll listTop so
     * it stays visible; moving past the visible window continues only while the next entry holds a
     * skill. 131072 leaves the list.
     */
    private void handleListInput2() {
        switch (game.engineCanvas.getKeyCode()) {
            case 1:
                if (listCursor - 1 >= 0) { listCursor--; resetScroll(); if (listCursor < listTop) listTop = listCursor; }
                break;
            case 2:
                // listTop + 7 is the last visible entry.
                if (listCursor + 1 < GameScreen.skillSlots.length && (GameScreen.skillSlots[listTop + 7] != -1 || listCursor < listTop + 7)) {
                    listCursor++;
                    if (listCursor <= GameScreen.skillSlots.length) resetScroll();
                    if (listCursor > listTop + 7) {
                        if (GameScreen.skillSlots[listCursor] == -1) listCursor--;
                        else listTop = listCursor - 7;
                    }
                }
                break;
            case 131072:
                if (hasSkillPoint) { listCursor = -1; resetScroll(); }
                break;
        }
        game.engineCanvas.clearKey();
    }

    // 底部8格槽 + 选中高亮
    private void drawSlotRow(Graphics g) {
        // Draws the selected combo's eight move slots 17 pixels apart: move icons, the mask over
        // slots at slotCount and beyond, and the cursor in edit mode.
        int x = 120 - game.uiSprites.getFrameIndices(11);
        int y = 227;
        game.uiSprites.paint(g, x, y, 11); // 左饰
        game.uiSprites.paint(g, x + game.uiSprites.getFrameIndices(11) - 1, y, 12); // 右饰
        for (int slot = 0; slot < 8; slot++) {
            if (cursorIndex3 != -1 && cellMatrix[cursorIndex3][slot] != -1) {
                cardSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 2, y + 1, itemData.getItemLevel(cellMatrix[cursorIndex3][slot]));
            }
            if (slot >= slotCount) {
                drawIcon(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 2, 1, y + 2);
            }
            if (editMode && slotCursor == slot) {
                drawRect(g, 120 - game.uiSprites.getFrameIndices(11) + slot * 17 + 1, y, 17, 17, 0xFEFECD);
            }
        }
    }

    /**
     * Clip is one pixel larger than the rectangle because drawRect covers w + 1 by h + 1 pixels.
     */
    private void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws the combo-screen header with its blinking arrows while it has focus (anchorX -1),
     * then, while the skill list is open or editing runs, the eight visible skillSlots entries
     * with masks, cursor and scroll arrows.
     */
    private void drawList(Graphics g) {
        drawStatusPanel(g, 17, 13, 96, 28, false);
        engine.paintLayer(g, 65 - engine.getFrameIndices(10) / 2, 27 - engine.getFrameDurations(10) / 2, 10, bagScroll, 0);
        if (anchorX == -1) {
            animTick++;
            if (animTick < 6) {
                game.uiSprites.paint(g, 22, 22, 4142);
                game.uiSprites.paint(g, 37 + engine.getFrameIndices(10), 22, 12334);
            } else {
                if (animTick >= 12) animTick = 0;
                game.uiSprites.paint(g, 20, 22, 4142);
                game.uiSprites.paint(g, 40 + engine.getFrameIndices(10), 22, 12334);
            }
        }
        if (!editMode && listCursor == -1) return;
        int startX = 120 - game.uiSprites.getFrameIndices(11);
        int rowY = 252;
        game.uiSprites.paint(g, startX, rowY, 11);
        game.uiSprites.paint(g, startX + game.uiSprites.getFrameIndices(11) - 1, rowY, 12);
        for (int idx = listTop; idx < GameScreen.skillSlots.length && idx - listTop < 8; idx++) {
            if (GameScreen.skillSlots[idx] != -1) {
                cardSprites.paint(g, listStartX + (idx - listTop) * 17, lineCountPerPage, itemData.getItemLevel(GameScreen.skillSlots[idx]));
                // In edit mode a mask covers every skill while a slot is being chosen (editState 0
                // or 1), and otherwise the skills canAfford rejects.
                if (editMode && (canAfford(idx) || editState == 0 || editState == 1)) {
                    drawIcon(g, listStartX + (idx - listTop) * 17, 1, lineCountPerPage);
                }
            }
            if (listCursor == idx && (!editMode || isPicking())) {
                drawRect(g, listStartX + (idx - listTop) * 17 - 1, lineCountPerPage - 1, 17, 17, 0xFEFECD);
            }
        }
        if (listTop > 0) {
            game.uiSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) - 8, lineCountPerPage + 7 - game.uiSprites.getFrameDurations(32) / 2, 32);
        }
        if (listTop < GameScreen.skillSlots.length - 8 && GameScreen.skillSlots[listTop] != -1) {
            game.uiSprites.paint(g, 120 - game.uiSprites.getFrameIndices(11) + listWidth + 8, lineCountPerPage + 7 - game.uiSprites.getFrameDurations(32) / 2, -2147483616);
        }
    }

    /**
     * True when replacing the move at slotCursor with skillSlots[index] would take the combo over
     * budget: emptyCount + old cost - new cost < 0. E.g. 5 left, old 10, new 20 gives -5, so true.
     */
    private boolean canAfford(int index) {
        return emptyCount + itemData.getItemTypeCode(cellMatrix[cursorIndex3][slotCursor]) - itemData.getItemTypeCode(GameScreen.skillSlots[index]) < 0;
    }

    // 背包已用容量
    private int usedCapacity() {
        // 0 when no combo row is selected; otherwise the total cost of the row's eight moves.
        if (cursorIndex3 == -1) return 0;
        int total = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (cellMatrix[cursorIndex3][slot] != -1) total += itemData.getItemTypeCode(cellMatrix[cursorIndex3][slot]);
        }
        return total;
    }


    // ==================== 战斗装备 ====================

    private int slotIdAt(int row) {
        // Item id of quick row row, or -1 when its count is 0 or less.
        if (monsterSpawns[row][countIndex] > 0) {
            return monsterSpawns[row][idIndex];
        }
        return -1;
    }


    /** 刷新第 0/1 行的持有数量 */
    private void refreshSlot(int row) {
        // Keeps column 0 equal to the bag total of the row's item, only for ids 106 to 111.
        if (row == 0 || row == 1) {
            int itemId = monsterSpawns[row][idIndex];
            if (categoryOf(itemId) != -1) monsterSpawns[row][countIndex] = totalCount(itemId);
        }
    }

    /**
     * Draws a quick-use box with its item icon and the count kept by refreshSlot.
     */
    private void drawItemSlot(Graphics g, int x, int y, int row) {
        refreshSlot(row);
        int effect = itemData.getEquipEffect(slotIdAt(row));
        game.uiSprites.paint(g, x, y, 15); // 外框
        if (effect != -1) {
            cardSprites.paint(g, x + 3, y + 3, effect);
            GraphicsUtil.drawNumber(g, spriteSheet, x + cellWidth + 3, y + cellHeight - 3, monsterSpawns[row][countIndex], false, 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Assigns bag row kind to quick row 0 (ids 106 to 108) or 1 (109 to 111), copying its data and
     * setting the count to the bag total; other items are ignored.
     */
    public void loadEquipment(int kind) {
        switch (itemIndex(kind)) {
            case 106: case 107: case 108:
                System.arraycopy(itemTable[kind], 1, monsterSpawns[0], 1, 9);
                monsterSpawns[0][countIndex] = totalCount(monsterSpawns[0][idIndex]);
                break;
            case 109: case 110: case 111:
                System.arraycopy(itemTable[kind], 1, monsterSpawns[1], 1, 9);
                monsterSpawns[1][countIndex] = totalCount(monsterSpawns[1][idIndex]);
                break;
        }
    }

    /**
     * Keys for the kind-5 item menu (pop-up 3): view, assign to quick use, remove through message
     * 3, close.
     */
    private void handleMenuInput() {
        switch (game.engineCanvas.getKeyCode()) {
            case 4:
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
        game.engineCanvas.clearKey();
    }

    /**
     * Draws enchantMenuItems centred at x, highlighting encounterChance.
     */
    private void drawEnchantMenu(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row < enchantMenuItems.length; row++) {
            if (row != encounterChance) g.setColor(0x3DED8C);
            else g.setColor(0xFEDA69);
            g.drawString(enchantMenuItems[row], x, y + row * (game.getHost().fontHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Count of quick row row as last refreshed.
     */
    public int getCount(int row) { return monsterSpawns[row][countIndex]; }

    public int itemIdIfOwned(int row) { return monsterSpawns[row][countIndex] > 0 ? monsterSpawns[row][idIndex] : -1; }

    /**
     * Quick row for an item id: 0 for 106 to 108, 1 for 109 to 111, -1 otherwise.
     */
    public int categoryOf(int itemId) {
        switch (itemId) {
            case 106: case 107: case 108: return 0;
            case 109: case 110: case 111: return 1;
            default: return -1;
        }
    }

    /** 消耗一个，并同步物品表中第一条相同物品的数量 */
    public void consumeItem(int row) {
        // The bag row that loses one is the first row with a positive count of the same item.
        monsterSpawns[row][countIndex]--;
        for (int idx = 0; idx < itemTable.length; idx++) {
            if (itemTable[idx][countIndex] > 0 && itemTable[idx][idIndex] == monsterSpawns[row][idIndex]) {
                itemTable[idx][countIndex]--;
                break;
            }
        }
    }

    /**
     * Fixed price of the item in quick row row; unknown ids cost 200.
     */
    public int priceOf(int row) {
        switch (monsterSpawns[row][idIndex]) {
            case 106: return 100; case 107: return 200; case 108: return 400;
            case 109: return 50; case 110: return 100; case 111: return 200;
            default: return 200;
        }
    }

    /**
     * Frames before reuse: 20 for ids 106 and 109, 100 for every other id.
     */
    public int cooldownFor(int itemId) {
        switch (itemId) { case 106: return 20; case 109: return 20; default: return 100; }
    }

    /**
     * Starts the cooldown of the item in row; the column is its id minus the row's first id, e.g.
     * 108 - 106 = 2.
     */
    public void startCooldown(int row) {
        switch (row) {
            case 0: cooldowns[0][monsterSpawns[0][idIndex] - 106] = cooldownFor(monsterSpawns[0][idIndex]); break;
            case 1: cooldowns[1][monsterSpawns[1][idIndex] - 109] = cooldownFor(monsterSpawns[1][idIndex]); break;
        }
    }

    /**
     * Counts each running cooldown down by one, stopping at 0.
     */
    public void tickCooldowns() {
        for (int i = 0; i < 3; i++) {
            if (cooldowns[0][i] > 0) cooldowns[0][i]--;
            if (cooldowns[1][i] > 0) cooldowns[1][i]--;
        }
    }

    /**
     * True when the item in row has no cooldown left.
     */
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
        // Starts a screen from its setup state; mode is read by openDialog, drawPanel and
        // confirmChoice.
        this.state = 0;
        this.mode = mode;
    }

    /**
     * Enchanting screen: a bag grid in a titled panel with the gold below; confirm on a filled row
     * opens the enchanting menu (pop-up 4).
     */
    public void drawEquipScreen(Graphics g){
        switch (state) {
            case 0:
                isLastPage = 0;
                activeIndex = 0; focusIndex = 0;
                state++;
            case 1:
                drawEnchantPanel(g, 45, 72, 150, 180, 0);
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
        // Keys for the enchanting grid, like moveCursorList without the equipment column; key 4 is
        // ignored on the top row and back also clears the scene script.
        switch(this.game.engineCanvas.getKeyCode()){
            case 1:
                activeIndex = activeIndex - 1 < 0 ? activeIndex : activeIndex - 1;
                break;
            case 2:
                activeIndex = activeIndex + 1 > 29 ? activeIndex : activeIndex + 1;
                break;
            case 4:
                if(activeIndex > columns-1)
                    activeIndex = activeIndex - columns < 0 ? 0 : activeIndex - columns;
                break;
            case 8:
                activeIndex = activeIndex + columns > 29 ? activeIndex : activeIndex + columns;
                break;
            case 16:
            case 65536:
                if(itemTable[activeIndex][countIndex] > 0)
                    openDialog(4, false, 0);
                break;
            case 131072:
                this.game.currentScene.script = null;
                GameScene.sceneState = 0;
                exitMenu();
                break;
        }

        if(activeIndex >= columns * rows) isLastPage =1;
        else isLastPage = 0;

        this.game.engineCanvas.clearKey();
    }

    /**
     * Keys for the enchanting menu (pop-up 4): entry 0 views the item, entry 1 loads its charm
     * options and opens the list (pop-up 5) with the cursor on the first usable option, or message
     * 13 when there are no options, entry 2 closes.
     */
    private void handleEffectInput() {
        switch (game.engineCanvas.getKeyCode()) {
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
        game.engineCanvas.clearKey();
    }

    /**
     * Lists every charm option centred at x; usable options use the list colours, others a dark
     * colour when not selected.
     */
    private void drawEffects(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        for (int idx = 0; idx < actionCodes.length; idx++) {
            int code = actionCodes[idx];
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

    /**
     * Keys for the charm list: 4 and 8 cycle only when some option is usable; confirm opens the
     * charm text (pop-up 6) or message 33, back closes.
     */
    private void handleEffectSelect() {
        switch (game.engineCanvas.getKeyCode()) {
            case 4:
                if (actionIndex == -1) break;
                actionIndex = actionIndex - 1 < 0 ? actionCodes.length - 1 : actionIndex - 1;
                break;
            case 8:
                if (actionIndex == -1) break;
                actionIndex = actionIndex + 1 >= actionCodes.length ? 0 : actionIndex + 1;
                break;
            case 16: case 65536:
                if (actionIndex == -1) openDialog(9, false, 33);
                else openDialog(6, false, 0);
                break;
            case 131072:
                setPanelOpen(false);
                break;
        }
        game.engineCanvas.clearKey();
    }

    /**
     * Builds buyText for a charm: its effect text, each requirement line and its price, with '&'
     * between lines.
     */
    public void showItemTip(int itemId) {
        if (itemId == -1) { buyText = null; return; }
        int count = itemData.getCharmTier(itemId);
        StringBuffer buffer = new StringBuffer();
        buffer.append("效果：").append("&");
        buffer.append(itemData.getCharmStatText(itemId)).append("&");
        buffer.append("条件：").append("&");
        for (int idx = 0; idx < count; idx++) {
            buffer.append(itemData.getCharmRequirement(itemId, idx)).append("&");
        }
        buffer.append("需金钱：").append(itemData.getCharmPrice(itemId));
        buyText = buffer.toString();
    }

    /**
     * Lists each missing material with the amount lacking; cost entries are material id * 100 +
     * amount, so the id is the entry / 100. buyText is written only when some material is missing.
     */
    public void showMissingMaterials(int itemId, int[] needs) {
        if (itemId == -1) { buyText = null; return; }
        StringBuffer buffer = new StringBuffer("材料不足！&");
        for (int idx = 0; idx < needs.length; idx++) {
            if (needs[idx] != 0) {
                int price = itemData.getCharmCost(itemId, idx) / 100;
                buffer.append(itemData.getEquipName(price)).append("  ")
                        .append("@4缺少|").append(needs[idx]).append("个&");
                buyText = buffer.toString();
            }
        }
    }

    /**
     * Panel with title and gold; the button sprites show only while no pop-up covers it.
     */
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

    /**
     * Gold amount under caption frame 35, centred at x.
     */
    private void drawItemPreview(Graphics g, int x, int y) {
        spriteSheet.paint(g, x - spriteSheet.getFrameIndices(35) / 2, y, 35);
        int numWidth = GraphicsUtil.measureNumber(spriteSheet, game.goldAmount, 10, 1);
        GraphicsUtil.drawNumber(g, spriteSheet, x + numWidth / 2 + 2, y + spriteSheet.getFrameDurations(35) + 5, game.goldAmount, false, 10);
    }

    /**
     * Gold line for the shop pages: placed left of x for the item shop and after a label for the
     * skill shop.
     */
    private void drawItemName(Graphics g, int x, int y) {
        if (alignMode == 0) {
            spriteSheet.paint(g, x - spriteSheet.getFrameIndices(35), y, 35);
            GraphicsUtil.drawNumber(g, spriteSheet, x + 40, y + 1, game.goldAmount, false, 10);
        } else {
            spriteSheet.paint(g, x, y, 35);
            GraphicsUtil.drawNumber(g, spriteSheet, x + spriteSheet.getFrameIndices(41) + 40, y + 1, game.goldAmount, false, 10);
        }
    }


    /**
     * For each cost entry of the charm, how many of that material the bag lacks. Entries are id *
     * 100 + amount, e.g. 4305 needs 5 of item 43, and with 2 owned the result is 3.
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

	/**
	 * Applies the selected charm to the enchanting row: shortages open pop-up 7, too little gold
	 * shows message 16, and an existing charm asks message 14 first; on success gold is charged,
	 * each material is taken from the bag and message 15 is shown. Non-usable options show message
	 * 33.
	 */
	private void purchaseSelected() {
		int item = actionCodes[actionIndex];
		if ((item & 0xf0000) == 65536) {
			item &= 0xffff;
			costList = getMaterialNeeds(item);

			boolean hasCost = false;
			for (int i = 0; i < costList.length; i++) {
				if (0 != costList[i]) {
					hasCost = true;
					break;
				}
			}
			if (!hasCost) {
				if (game.goldAmount < itemData.getCharmPrice(item)) {
					openDialog(9, false, 16);
				} else if (itemTable[activeIndex][itemIdColumn] == -1
						|| lastAction != 0) {
					// Reached when the row has no charm or the overwrite question was confirmed.
					assignItem(activeIndex, item);
					game.goldAmount -= itemData.getCharmPrice(item);

					for (int i = 0; i < costList.length; i++) {
						int needTotal = itemData.getCharmCost(item, i);
						int first = needTotal / 100;
						// Material id and amount unpacked from id * 100 + amount.
						consumeItem2(first, needTotal - first * 100);
					}

					openDialog(9, false, 15);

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

	/**
	 * Empties every bag row holding itemId.
	 */
	public void removeItem(int itemId) {
		itemData.reduceUseCount(itemId, -1);

		for (int mi = 0; mi < itemTable.length; ++mi) {
			if (itemTable[mi][idIndex] == itemId
					&& itemTable[mi][countIndex] > 0) {
				itemTable[mi][countIndex] = 0;
			}
		}
	}

	/**
	 * Takes counts of itemId from the bag, draining rows in order until enough is taken; e.g.
	 * taking 5 from rows of 3 and 4 leaves 0 and 2.
	 */
	public void consumeItem2(int itemId, int counts) {
		int needs = counts;
		itemData.reduceUseCount(itemId, counts);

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

	/**
	 * Shop entry point. State 0 opens the buy/sell choice for the item shop; state 1 shows the buy
	 * page (mode2 1), the sell page (mode2 2) or, for the skill shop, the upgrade page, then
	 * handles and draws the open pop-up.
	 */
	public void renderMenu(Graphics g) {
		switch (state) {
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
				if (mode2 == 1) {
					drawPage(g);
				} else if (mode2 != 0) {
					// Sell page: setup once, then the grid, gold and info text every frame; keys
					// are read only when no prompt or pop-up is active.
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
			drawPanel(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Buy/sell choice box with its two entries around the box's vertical centre.
	 */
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

	/**
	 * Keys 4 and 8 toggle between the two entries; confirm picks buying (mode2 1) or selling (2),
	 * back leaves the shop.
	 */
	private void handleKeys() {
		switch (game.engineCanvas.getKeyCode()) {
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

		game.engineCanvas.clearKey();
	}


	/*****************************************************************************
	 * 
	 * 设置背包物品
	 * 
	 ****************************************************************************/

	public void setItems(int[] bagItems, int mode) {
		// Fills shop rows with the given ids, each with count 1; for the item shop (mode 0) the
		// stat columns come straight from GameData without the random roll bag items get.
		this.alignMode = mode;
		for (int i = 0; i < bagItems.length && i < attackTable.length; ++i) {
			attackTable[i][1] = bagItems[i];
			attackTable[i][countIndex] = 1;
		}

		if (mode == 0) {
			for (int i = 0; i < attackTable.length; ++i) {
				if (attackTable[i][1] > 0) {
					attackTable[i][attackIndex] = itemData
							.getEquipCount(attackTable[i][1]);
					attackTable[i][defenseIndex] = itemData
							.getMaxLevel(attackTable[i][1]);
					attackTable[i][comboColumn] = itemData
							.getCost(attackTable[i][1]);

					attackTable[i][kindFifth] = itemData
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
		// Shop layout: 120x80 info panel with its text top at 85 + (2 + 22) * 3 + 10 = 167.
		isLastPage = 0;

		cachedValue = -1;

		boxHeight = 80;
		gold = 120;
		textX2 = ((240 - gold) >> 1) + 3;

		bagCapacity = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
		scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
		visibleLines = 0;

		agilityPower = 0;
		scrollSpeed = 2;

		wrappedLines = null;

		cursorIndex = 0;
		animFrame = 0;
	}

	/**
	 * Buy or upgrade page: setup once (cursor 0, buy limit 9), then draw and read keys while no
	 * pop-up is open.
	 */
	public void drawPage(Graphics g) {
		switch (eventCount) {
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

	/**
	 * Draws the shop panel, the stock grid and its info; the skill shop also shows
	 * GameScreen.chapterFlag, the points upgrades spend.
	 */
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
					GameScreen.chapterFlag, false, 10);
		}
	}

	/**
	 * Panel title differs between the item shop (alignMode 0) and the skill shop.
	 */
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

	/**
	 * Restarts the info text from the top after the cursor moves.
	 */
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
		// Keys for the buy or upgrade grid of 15 cells. Confirm on a filled cell opens the amount
		// picker (pop-up 18) in the item shop or, once upgradeRequirement passes, the upgrade
		// confirm (pop-up 11); back returns to the buy/sell choice or leaves the skill shop.
		if (cachedValue != -1) {
			cachedValue = cursorIndex2;
		}

		switch (game.engineCanvas.getKeyCode()) {
		case 1: {
			cursorIndex2 = (cursorIndex2 - 1) < 0 ? cursorIndex2 : cursorIndex2 - 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 2: {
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
			resetCursor();
		}
			break;

		case 16:
		case 65536: {
			if (alignMode == 0) {
				if (getItemId(cursorIndex2) != -1) {
					bossLevel = 1;
					openDialog(18, false, 0);
					actionPending = 1;
				}
			} else {
				if (getItemId(cursorIndex2) != -1) {
					// -1 tier gap too large, -4 no points, -2 group not learned, -3 already
					// learned; -5 (too little gold) is not caught here, so the confirm opens and
					// handleConfirmInput2 reports it.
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

		if (cursorIndex2 >= (columns * rows)) {
			isLastPage = 1;
		} else {
			isLastPage = 0;
		}

		game.engineCanvas.clearKey();
	}

	/**
	 * Leaves the shop, clearing the scene script and resetting GameScene.sceneState.
	 */
	private void exitShop() {
		game.currentScene.script = null;

		GameScene.sceneState = 0;
		exitMenu();
		setPanelOpen(false);
	}


	/**
	 * True when no bag row holds anything.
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
		// True only when every bag row has a positive count.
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
		// Price times bossLevel, e.g. 3 at 50 needs 150.
		return game.goldAmount < itemData.getEquipStat(attackTable[cursorIndex2][1])
				* bossLevel;
	}

	/**
	 * Purchase or upgrade confirm (pop-up 11). The item shop wraps its cost-and-name sentence once
	 * per prompt (menuSelection) and scrolls it; the skill shop prints three fixed lines with the
	 * gold cost from getItemGroup.
	 */
	public void drawConfirmDialog2(Graphics g, int _x, int _y, int _w, int _h) {
		StringBuffer sb = new StringBuffer();
		if (alignMode == 0) {
			this.contentHeight = _h;
			this.contentWidth = _w;
			textBaseY = _y + 10;

			sb.append("花费").append(
					itemData.getEquipStat(attackTable[cursorIndex2][1])
							* bossLevel).append("金币要买道具").append(
					itemData.getEquipName(attackTable[cursorIndex2][1]))
					.append("确定吗?");

			dialogText = sb.toString();
			drawBackground(g, _x, _y, _w, _h);
		} else {
			sb.append("要消耗1技能点，");

			dialogText = itemData.getItemGroup(getItemId(cursorIndex2))
					+ "金币,";
			confirmText = "要升级吗？";

			_h += game.getHost().fontHeight;
			drawBackground(g, _x, _y, _w, _h);
		}

		if (alignMode == 0) {
			if (menuSelection == 0) {
				dialogLines = null;
				dialogLines = wrapText(dialogText, g.getFont(),
						contentWidth - 14);
				rebuildLines();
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

	/**
	 * Icon frame of shop row arg: the equipment icon in the item shop, the skill level frame in
	 * the skill shop; -1 when empty.
	 */
	private int getPrice(int arg) {
		int itemId = getItemId(arg);
		if (itemId != -1) {
			return alignMode == 0 ? itemData.getEquipEffect(itemId) : itemData
					.getItemLevel(itemId);
		}

		return -1;
	}

	/**
	 * Item id of shop row arg, or -1 when its count is 0 or less.
	 */
	public int getItemId(int arg) {
		if (attackTable[arg][countIndex] > 0) {
			return attackTable[arg][1];
		}
		return -1;
	}

	/**
	 * Shop version of drawGrid without the scroll bar; cells come from attackTable.
	 */
	private void drawGrid2(Graphics g, int _x, int _y, int columns, int lines,
			int px, int py, int index) {
		switch (animFrame) {
		case 0:
			animFrame++;
		case 1:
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
					int _x2 = x + (i + 1) * 3 + i * px;
					int _y2 = y + (j + 1) * 3 + j * py;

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
		// Draws the cell's icon and, above 1, its count.
		int price = getPrice(index);
		if (price != -1) {
			int count = equippedQty(index);
			cardSprites.paint(g, _x, _y, price);

			if (count > 1) {
				GraphicsUtil.drawNumber(g, spriteSheet, _x + cellWidth, _y + cellHeight - 6, count, false, 20);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Info text for a skill in the upgrade shop: name, point cost, gold cost and description.
	 */
	private void buildItemInfo(int itemId) {
		detailText = new StringBuffer(itemData.getItemName(itemId)).append('&')
				.append("需要技能点数1点").append('&').append("需要金钱：").append(
						itemData.getItemGroup(itemId)).append('&').append(
						itemData.getItemDesc(itemId)).toString();
	}

	/**
	 * Info panel of the buy page; rebuilds the text when cursorIndex2 has changed and scrolls text
	 * of more than two lines.
	 */
	private void drawInfoPanel2(Graphics g) {
		int _x = (240 - gold) >> 1;
		int _y = mapRoomCount + (lineHeight + eventFlag) * 3;
		int _w = gold;
		int _h = boxHeight - 5;
		drawStatusPanel(g, _x, _y, _w, _h, false);

		int item = -1;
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
		// The text restarts from the top once it has scrolled out.
		if (drawLines(g, wrappedLines, textX2, scrollY - 2, gold, g.getFont().getHeight() * 3 - 2, 0, bagCapacity - 2, true, 0, null, textColor)) {
			scrollY = mapRoomCount + (lineHeight + eventFlag) * 3 + 10;
			agilityPower = 0;
		} else if (wrappedLines.length > 2) {
			if (agilityPower++ > 10) {
				scrollY -= scrollSpeed;
			}
		}

		if (cachedValue == -1 && cursorIndex2 != -1) {
			cachedValue = cursorIndex2;
		}
	}

	/**
	 * Like buildDetailText but with a price line: bag rows show the sale price, a tenth of the
	 * item's value (500 sells for 50), or that the item cannot be sold, and shop rows show the
	 * buying price.
	 */
	public void setInfoText(int e, int tid) {
		int l = 0;
		int i;
		switch (tid) {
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

		detailBuf.delete(0, detailBuf.length());
		int flag = itemData.getEquipCategory(l);

		levelBuf.delete(0, levelBuf.length());
		if (flag != -1) {
			levelBuf.append("@").append(flag);
			detailBuf.append((Object) levelBuf).append(
					itemData.getEquipName(l)).append('|');
		} else {
			detailBuf.append(itemData.getEquipName(l));
		}

		detailBuf.append("&");

		switch (tid) {
		case 0:
			for (i = attackIndex; i <= kindFifth; i++)
				appendBagStat(e, i);

			// Items with a value of 0 cannot be sold.
			if (itemData.getEquipStat(itemIndex(e)) != 0) {
				detailBuf.append("售价：").append(
						itemData.getEquipStat(itemIndex(e)) / 10)
						.append("&");
			} else {
				detailBuf.append("该道具不能出售").append("&");
			}

			appendLevelRequirement(l);

			if (itemTable[e][itemIdColumn] != -1) {
				for (i = GameData.ELEM_ZERO; i <= GameData.ELEM_FIVE; i++) {
					appendBagBonus(e, i);
				}

				detailBuf.append("&");
			}
			break;

		case 1:
			for (i = attackIndex; i <= kindFifth; i++) {
				appendEquipStat(e, i);
			}

			appendLevelRequirement(l);
			if (equipSlots[e][itemIdColumn] != -1) {
				for (i = GameData.ELEM_ZERO; i <= GameData.ELEM_FIVE; i++) {
					appendEquipBonus(e, i);
				}

				detailBuf.append("&");
			}
			break;

		case 2:
			for (i = attackIndex; i <= kindFifth; i++)
				appendShopStat(e, i);

			detailBuf.append("价格：").append(itemData.getEquipStat(getItemId(e))).append("&");

			appendLevelRequirement(l);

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

				if(at == 4) {
					mark = markupTags[0];
				}
			}
			
			
			buffer = detailBuf;
			for (int k = 0; k < setItems[desc].length; ++k) {
				if (itemData.getEquipCount(setItems[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[0])
							.append(
									-itemData.getEquipCount(setItems[desc][k])).append(
									"|  ");
				}
				if (itemData.getMaxLevel(setItems[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[1])
							.append(
									-itemData.getMaxLevel(setItems[desc][k])).append(
									"|  ");
				}
				if (itemData.getCost(setItems[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[2])
							.append(
									-itemData.getCost(setItems[desc][k])).append(
									"|  ");
				}
				if (itemData.getSlotIndex(setItems[desc][k]) < 0) {
					buffer.append(mark).append(statLabels[3])
							.append(
									-itemData.getSlotIndex(setItems[desc][k])).append(
									"|  ");
				}
			}
			detailBuf.append("&");
		}

		String info = itemData.getEquipDesc(l);
		int parady = info.indexOf("：");
		if (parady != -1) {
			detailBuf.append(info.substring(parady + 1, info.length())).append(
					"&");
		} else {
			detailBuf.append(info).append("&");
		}

		detailText = detailBuf.toString();
	}

	/**
	 * Dialog box 5 pixels taller than h with the two button sprites at its bottom.
	 */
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
		// Info panel of the sell page; rebuilds after a move or a sale (enemyCount 1).
		int _x = (240 - gold) >> 1;
		int _y = mapRoomCount + (lineHeight + eventFlag) * 3;
		int _w = gold;
		int _h = boxHeight - 5;
		drawStatusPanel(g, _x, _y, _w, _h, false);

		int item = -1;
		if (cursorIndex2 != -1 || cachedValue != -1) {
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
				// For a filled row the text from buildDetailText is replaced by setInfoText's,
				// which adds the sale price.
				setInfoText(item, 0);
			}

			wrappedLines = wrapText(detailText, g.getFont(), gold - 6);
			rebuildLines();

			if (wrappedLines != null) {
				textX2 = 120 - (textWidth / 2);
			}
		}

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
		// Keys for the sell grid of 30 bag rows. Confirm on a filled row shows message 30 for
		// items with no value, opens the amount picker (pop-up 8) for stacks, and goes straight to
		// the sell confirm (pop-up 17) for single items.
		if (cachedValue != -1) {
			cachedValue = cursorIndex2;
		}
		switch (game.engineCanvas.getKeyCode()) {
		case 1: {
			cursorIndex2 = (cursorIndex2 - 1) < 0 ? cursorIndex2 : cursorIndex2 - 1;
			if (cursorIndex2 != cachedValue) {
				resetCursor();
			}
		}
			break;

		case 2: {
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
				if (itemData.getEquipStat(itemIndex(cursorIndex2)) <= 0) {
					openDialog(9, false, 30);
				} else {
					maxCount = itemQty(cursorIndex2);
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
				actionPending = 1;
			}
		}
			break;

		case 131072: {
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

		game.engineCanvas.clearKey();
	}


    /**
     * Sell confirm: the gold gained is value * count / 10, e.g. value 300 and 4 items give 120.
     */
    public void drawSellConfirm(Graphics g, int x, int y, int w, int h)
    {
        chatBuffer.delete(0, chatBuffer.length());

        if (alignMode == 0)
        {
            this.contentHeight = h;
            this.contentWidth = w;
            textBaseY = y + 10;
            chatBuffer.append("出售道具").append(itemData.getEquipName(itemIndex(cursorIndex2))).append("获得")
                    .append(itemData.getEquipStat(itemIndex(cursorIndex2)) * count / 10).append("金币确定吗？");
            dialogText = chatBuffer.toString();
            drawBackground(g, x, y, w, h);
        }
        else
        {
            chatBuffer.append("要消耗1技能点，");
            dialogText = "要升级吗？";
            h += this.game.getHost().fontHeight;
            drawBackground(g, x, y, w, h);
        }

        if (alignMode == 0)
        {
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
                bestScore = x + w / 2 - textWidth / 2;
            }

            frameTick = this.contentHeight / this.game.getHost().fontHeight - 2;
            g.setClip(0, 0, 240, 320);
            drawLines(g, dialogLines, bestScore, y + 10, this.contentWidth, this.contentHeight, scrollOffset, textBaseY, false, 0, null, textColor);
        }
        else
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(12861696);
            g.drawString(chatBuffer.toString(), 120, y + 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString(dialogText, 120, y + 15 + this.game.getHost().fontHeight, Graphics.HCENTER | Graphics.TOP);
        }

        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    /**
     * Confirm for pop-ups 11 and 17. Buying checks bag space, gold and room for the amount, then
     * charges price * amount and adds each item; selling adds value * count / 10 gold and removes
     * count; the skill shop upgrades when upgradeRequirement gives 1, spending a point and the
     * gold.
     */
    private void handleConfirmInput2()
    {
        switch (game.engineCanvas.getKeyCode())
        {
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
                                // The bag must have room for bossLevel items, else message 34.
                                if (countFreeSlots(this.attackTable[this.cursorIndex2][1]) >= this.bossLevel)
                                {
                                    this.game.goldAmount -= itemData.getEquipStat(this.attackTable[this.cursorIndex2][1]) * this.bossLevel;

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
                        game.goldAmount += itemData.getEquipStat(itemIndex(cursorIndex2)) * count / 10;
                        openDialog(9, false, 29);
                        consumeItem(cursorIndex2, count);
                        // Forces the sell info to rebuild for the same cell.
                        enemyCount = 1;
                    }
                }
                else
                {
                    int menuId = this.attackTable[cursorIndex2][1];
                    switch (upgradeRequirement(menuId))
                    {
                        case -5:
                            openDialog(9, false, 16);
                            break;
                        case 1:
                            GameScreen.chapterFlag--;
                            game.goldAmount -= itemData.getItemGroup(menuId);
                            upgradeSkillTier(menuId);
                            setStatus(new StringBuffer().append("升级到").append(itemData.getItemName(menuId)).toString());
                            openDialog(9, false, 6);
                            break;
                    }
                }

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

        game.engineCanvas.clearKey();
    }

    /**
     * Sell amount picker: key 4 counts up and wraps to 1 after maxCount, key 8 counts down and
     * wraps to maxCount.
     */
    private void handleAmountInput()
    {
        switch (game.engineCanvas.getKeyCode())
        {
            case 4:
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
                if (itemTable[cursorIndex2][idIndex] >= 0)
                {
                    openDialog(17, false, 0);
                }

                buttonFlags = 0;
                break;
            case 131072:
                actionPending = 0;
                setPanelOpen(false);
                buttonFlags = 0;
        }

        game.engineCanvas.clearKey();
    }

    /**
     * Sell amount picker showing count between two bouncing arrows.
     */
    public void drawSellPanel(Graphics g, int x, int y, int w, int h)
    {
        StringBuffer buf = new StringBuffer();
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
            g.drawString(dialogText, 120, y + 15 + this.game.getHost().fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Buy amount picker from 1 to bossGold with wrap-around; confirm opens the purchase confirm.
     */
    private void handleQuantityInput()
    {
        switch (game.engineCanvas.getKeyCode())
        {
            case 4:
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

        game.engineCanvas.clearKey();
    }

    /**
     * Buy amount picker showing bossLevel between two bouncing arrows.
     */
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

    /**
     * Quest screen: four quest slots with scrolling names and the text of the selected one;
     * confirm opens the quest options.
     */
    public void drawSetup(Graphics g)
    {
        switch (state)
        {
            case 0:
                if (initDone == 0)
                {
                    cellIndex = g.getFont().getHeight();
                    charWidth = g.getFont().substringWidth("我", 0, 1);
                    initDone = 1;
                    blinkRow = 0;
                }
                infoReady = 0;

                for (int i = 0; i < nameScrollX.length; i++)
                {
                    nameScrollX[i] = 72;
                }
                setLayoutSize(141, 196);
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
                game.drawFrameBorder(g, 0, 0, 240, 295);
                drawItemList(g);
                drawInfoPanel(g);
                drawPanel(g);

                if (this.game.dialogFlag == 1)
                {
                    openDialog(19, false, 0);
                    this.game.dialogFlag = 0;
                }
                else
                {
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

    /**
     * Draws the four quest slots with their names and a marker on menuIndex that switches frames
     * every third draw.
     */
    public void drawItemList(Graphics g)
    {
        drawStatusPanel(g, 17, 12, 206, 123, true);
        spriteSheet.paint(g, 31, 40 - spriteSheet.getFrameDurations(43), 43);
        spriteSheet.paint(g, 31, 72 - spriteSheet.getFrameDurations(42), 42);
        g.setColor(textColor);

        for (int i = 0; i < this.itemData.getEquippedSlots().length; i++)
        {
            if (i != 3)
            {
                game.uiSprites.paint(g, (240 - game.uiSprites.getFrameIndices(5)) / 2, 42 + i * 32, 5);
            }
            if (itemData.getEquippedId(i) != -1)
            {
                g.setClip(72, 0, 130, 320);
                currentName = itemData.getTaskName(i);
                int textWidth = g.getFont().stringWidth(currentName);
                g.drawString(currentName, nameScrollX[i], 40 + i * 32, Graphics.BOTTOM | Graphics.LEFT);

                // Names wider than the clip area scroll left and wrap around
                if (textWidth > 130)
                {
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
                    game.uiSprites.paintLayer(g, 195, 25 + i * 32, GameScreen.titleHeight, 0, 0);

                    if (--alignment < 0)
                    {
                        blinkOn = false;
                        alignment = 2;
                    }
                }
                else
                {
                    game.uiSprites.paintLayer(g, 195, 25 + i * 32, GameScreen.sidePadding, 0, 0);

                    if (--alignment < 0)
                    {
                        blinkOn = true;
                        alignment = 2;
                    }
                }
            }
        }
    }

    /**
     * Text of the selected quest, wrapped once per selection (infoReady) and scrolled.
     */
    public void drawInfoPanel(Graphics g)
    {
        int x = 0;
        drawStatusPanel(g, 17, 141, 206, 141, true);

        if (itemData.getEquippedId(menuIndex) != -1)
        {
            if (infoReady == 0)
            {
                wrappedLines = wrapText(itemData.getSlotName(menuIndex), g.getFont(), 196);
                rebuildLines();
                textX2 = 120 - textWidth / 2;
                infoReady = 1;
            }

            if (drawLines(g, wrappedLines, textX2, scrollY + x, gold, boxHeight - 10, 0, bagCapacity + x, true, 0, null, textColor))
            {
                scrollY = 320 - boxHeight - 38 + 5;
                agilityPower = 0;
            }
            else if (wrappedLines.length > visibleLines && agilityPower++ > 10)
            {
                scrollY -= scrollSpeed;
            }
        }
    }

    /**
     * Closes the current screen: resets its state, closes the pop-up and recomputes hp and energy;
     * then closes the game's dialog when one is active, or outside game.state 5 opens the skill
     * menu.
     */
    public void exitMenu()
    {
        if (game.isDialogActive() == false)
        {
            state = 0;
            setPanelOpen(false);
            resetState();

            if (game.state != 5)
            {
                game.openSkillMenu();
            }

        }
        else
        {
            state = 0;
            setPanelOpen(false);
            resetState();
            game.closeDialog();
        }
    }

    /**
     * Keys for the quest slots: 4 and 8 cycle 0 to 3 and reset the text; confirm opens the quest
     * text (15) for a filled slot; back leaves.
     */
    private void handleListInput()
    {
        switch (game.engineCanvas.getKeyCode())
        {
            case 4:
                --menuIndex;

                if (menuIndex < 0)
                {
                    menuIndex = 3;
                }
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
                if (itemData.getEquippedId(menuIndex) != -1)
                {
                    openDialog(15, false, 0);
                    listReady = 0;
                }
                break;
            case 131072:
                exitMenu();
                menuIndex = 0;
                initDone = 0;
        }

        game.engineCanvas.clearKey();
    }

    /**
     * Quest options box with its two entries around the box's vertical centre.
     */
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
            g.drawString(menuOptions[i], x + (w >> 1), y + (h >> 1) + (i - 1) * (this.game.getHost().fontHeight + 3), Graphics.HCENTER | Graphics.TOP);
        }

        game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    /**
     * Quest options: view the text or abandon the quest; slot 0 cannot be abandoned and shows
     * message 18.
     */
    private void handleOptionInput()
    {
        switch (this.game.engineCanvas.getKeyCode())
        {
            case 4:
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
                setPanelOpen(false);

                if (optionIndex == 0)
                {
                    openDialog(15, false, 0);
                }
                else
                {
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
                this.game.currentScene.script = null;
                GameScene.sceneState = 0;
                exitMenu();
                state = 0;
                setPanelOpen(false);
        }

        this.game.engineCanvas.clearKey();
    }

    /**
     * Quest-hint toggle box.
     */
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
        switch (game.engineCanvas.getKeyCode())
        {
            case 16:

            case 65536:
                // Confirm resets the state and then shows the on/off message; cancel leads back
                // to dialog 12.
                resetState();
                openDialog(12, false, 0);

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
                break;
            case 131072:
                resetState();
                openDialog(12, false, 0);
                break;
        }

        game.engineCanvas.clearKey();
    }

    /**
     * Quest text pop-up (15) with page arrows when the text has more lines than fit.
     */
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

        frameTick = this.contentHeight / this.game.getHost().fontHeight - 2;
        drawLines(g, dialogLines, bestScore, textBaseY, this.contentWidth, frameTick * this.game.getHost().fontHeight, scrollOffset, textBaseY, false, 1, null, textColor);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + h - game.uiSprites.getFrameDurations(26) - 3, 26);

        // Scroll arrows above and below the text when it does not fit
        if (frameTick <= dialogLines.length - 1)
        {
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

    /**
     * Pages by frameTick lines; confirm moves to the abandon question except for slot 0, back
     * closes.
     */
    public void handleScrollInput()
    {
        switch (game.engineCanvas.getKeyCode())
        {
            case 4:
                scrollOffset = scrollOffset - frameTick < 0 ? 0 : scrollOffset - frameTick;
                break;
            case 8:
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

        game.engineCanvas.clearKey();
    }

    /**
     * Abandon question whose box height follows the text: lines * font height + button height +
     * 15.
     */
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

        // frameTick uses the height from the previous frame, because contentHeight is only updated
        // on the next line.
        frameTick = this.contentHeight / this.game.getHost().fontHeight - 2;
        this.contentHeight = dialogLines.length * this.game.getHost().fontHeight + game.uiSprites.getFrameDurations(27) + 15;
        drawBackground(g, x, y, w, this.contentHeight);
        g.setClip(0, 0, 240, 320);
        drawLines(g, dialogLines, bestScore, textBaseY, this.contentWidth, this.contentHeight, scrollOffset, textBaseY, false, 0, null, textColor);
        game.uiSprites.paint(g, x + 3, y + this.contentHeight - game.uiSprites.getFrameDurations(27) - 3, 27);
        game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + this.contentHeight - game.uiSprites.getFrameDurations(26) - 3, 26);
    }

    /**
     * Confirm abandons the quest by clearing its slot.
     */
    public void handleDeleteInput()
    {
        switch (game.engineCanvas.getKeyCode())
        {
            case 16:

            case 65536:
                itemData.setEquipped(menuIndex, -1);
                setPanelOpen(false);
                break;
            case 131072:
                setPanelOpen(false);
        }

        game.engineCanvas.clearKey();
    }

    /**
     * Attribute screen: scores, attribute points, spare points and the help text of the selected
     * row; confirm spends a spare point.
     */
    public void drawStatePanel(Graphics g)
    {
        switch (state)
        {
            case 0:
                if (initDone == 0)
                {
                    cellIndex = spriteSheet.getFrameDurations(31);
                    charWidth = g.getFont().substringWidth("我", 0, 1);
                    initDone = 1;
                    blinkRow = 0;
                }
                state++;
                // falls through to draw the first frame right away
            case 1:
                game.drawFrameBorder(g, 0, 0, 240, 295);
                drawStatsPanel(g);
                paintStatDescription(g);
                drawPanel(g);

                if (this.game.dialogFlag == 1)
                {
                    openDialog(19, false, 0);
                    this.game.dialogFlag = 0;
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

    /**
     * Draws the four scores on the left and the four attribute point counts on the right, the
     * spare points (storyFlag) and upgrade points (chapterFlag) below, and the box at blinkRow.
     */
    public void drawStatsPanel(Graphics g)
    {
        cellColors[0] = getSpeedScore();
        cellColors[1] = getAgilityScore();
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
        int digitWidth = GraphicsUtil.measureNumber(spriteSheet, GameScreen.storyFlag, 10, 1);
        GraphicsUtil.drawNumber(g, spriteSheet, col2X + spriteSheet.getFrameIndices(40) + digitWidth + 12, rowY6 - 1 + spriteSheet.getFrameDurations(40) - spriteSheet.getFrameDurations(10), GameScreen.storyFlag, false, 10);
        digitWidth = GraphicsUtil.measureNumber(spriteSheet, GameScreen.chapterFlag, 10, 1);
        GraphicsUtil.drawNumber(g, spriteSheet, col2X + spriteSheet.getFrameIndices(41) + digitWidth + 12, rowY7 - 1 + spriteSheet.getFrameDurations(41) - spriteSheet.getFrameDurations(10), GameScreen.chapterFlag, false, 10);

        for (int i = 0; i < 4; i++)
        {
            if (i != 3)
            {
                game.uiSprites.paint(g, (240 - game.uiSprites.getFrameIndices(5)) / 2, startY + (cellIndex + 13) * i + cellIndex + 6, 5);
            }

            spriteSheet.paintLayer(g, col1X, startY + (cellIndex + 13) * i, cellStates[i], 0, 0);
            int numWidth = GraphicsUtil.measureNumber(spriteSheet, cellColors[i], 10, 1);
            GraphicsUtil.drawNumber(g, spriteSheet, col1X + spriteSheet.getFrameIndices(cellStates[i]) + numWidth + 17, startY - 1 + (cellIndex + 13) * i + spriteSheet.getFrameDurations(cellStates[i]) - spriteSheet.getFrameDurations(10), cellColors[i], false, 10);
            spriteSheet.paintLayer(g, col2XRight, startY + (cellIndex + 13) * i, cellStates[i + 4], 0, 0);
            numWidth = GraphicsUtil.measureNumber(spriteSheet, cellColors[i + 4], 10, 1);
            GraphicsUtil.drawNumber(g, spriteSheet, col2XRight + spriteSheet.getFrameIndices(cellStates[i + 4]) + numWidth + 17, startY - 1 + (cellIndex + 13) * i + spriteSheet.getFrameDurations(cellStates[i + 4]) - spriteSheet.getFrameDurations(10), cellColors[i + 4], false, 10);

            if (this.game.engineCanvas.getKeyCode() == 16 && (GameScreen.storyFlag >= 0) && (i == blinkRow))
            {
                game.uiSprites.paintLayer(g, 195, startY + (cellIndex + 13) * blinkRow, GameScreen.statusLine, 0, 0);
            }
            else
            {
                game.uiSprites.paint(g, 195, startY + (cellIndex + 13) * i, GameScreen.slotHeight);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(16711373);
        g.drawRect(194, startY - 1 + (cellIndex + 13) * blinkRow, rectWidth, rectHeight);
    }

  /**
   * Keys 4 and 8 cycle blinkRow 0 to 3; confirm spends one spare point on that row's attribute
   * while any remain.
   */
  public void processKeys()
  {
    switch (game.engineCanvas.getKeyCode()) {
    case 4:
      this.blinkRow -= 1;
      if (this.blinkRow < 0) this.blinkRow = 3;
      break;
    case 8:
      this.blinkRow += 1;
      if (this.blinkRow == 4) this.blinkRow = 0;
      break;
    case 16:
      switch (this.blinkRow) {
      case 0:
        if (GameScreen.storyFlag <= 0) break;
        this.attackStat += 1; GameScreen.storyFlag -= 1; break;
      case 1:
        if (GameScreen.storyFlag <= 0) break;
        this.agiPoints += 1; GameScreen.storyFlag -= 1; break;
      case 2:
        if (GameScreen.storyFlag <= 0) break;
        this.hitCount2 += 1; GameScreen.storyFlag -= 1; break;
      case 3:
        if (GameScreen.storyFlag <= 0) break;
        this.boxWidth2 += 1; GameScreen.storyFlag--;
      }

      break;
    case 131072:
      exitMenu();

      this.blinkRow = 0;
      this.game.dialogFlag = 0;
    }

    this.game.engineCanvas.clearKey();
  }

  /**
   * Help text of the selected attribute, wrapped again every frame.
   */
  public void paintStatDescription(Graphics paramGraphics)
  {
    int boxY = 162;
    int boxHeight = 121;

    drawStatusPanel(paramGraphics, 17, boxY, 206, boxHeight, true);
    paramGraphics.setClip(0, 0, 240, 320);

    this.wrappedLines = wrapText(actionLabels[this.blinkRow], paramGraphics.getFont(), 186);
    rebuildLines();
    drawLines(paramGraphics, this.wrappedLines, 27, boxY + 5, 186, boxHeight - 10, 0, boxY + 5, true, 0, null, textColor);
  }

  /**
   * Unlocks move slots, capped at 8; e.g. 7 + 3 gives 8.
   */
  public void addActionPoints(int amount)
  {
    this.slotCount = (this.slotCount + amount > 8 ? 8 : this.slotCount + amount);
  }

  /**
   * Assigns combo row value to quick slot slot.
   */
  public void setEquipped(int slot, int value)
  {
    this.dirtyFlags[slot] = value;
  }


  // Slot 0 holds the player's own move, marked with -2.
  private void initEmptySlots(int offset, int count)
  {
    // Also sets row 0's kill count to 0; the arguments are not read.
    this.specialSlot[0] = 0;
    this.cellMatrix[0][8] = -2;
    this.cellMatrix[0][9] = 0;
  }

  /**
   * Marks every combo row and move as empty (-1).
   */
  private void clearSlotTable()
  {
    for (int i = 0; i < this.cellMatrix.length; i++)
      for (int j = 0; j < this.cellMatrix[i].length; j++)
        this.cellMatrix[i][j] = -1;
  }

  /**
   * Selects combo row targetIndex, scrolling the six-row list so it is visible, e.g. row 7 from
   * page 0 gives page 2.
   */
  private void moveCursorTo(int targetIndex)
  {
    if (targetIndex >= this.pageIndex + 6) {
      this.pageIndex = (targetIndex - 5);
    }
    this.cursorIndex3 = targetIndex;
    this.slotCursor = 0;
    this.listCursor = -1;
    resetScroll();
  }

  /**
   * Stores skill skillIndex with its preset moves from Fighter.comboTable in the first free row
   * and selects it; false when the skill is already stored or no row is free.
   */
  public boolean addSkillFromTemplate(int skillIndex)
  {
    int targetSlot = findFreeSlot(skillIndex);
    if (targetSlot == -1) return false;

    System.arraycopy(Fighter.comboTable[skillIndex], 0, this.cellMatrix[targetSlot], 0, Fighter.comboTable[skillIndex].length);

    this.cellMatrix[targetSlot][8] = skillIndex;
    this.cellMatrix[targetSlot][9] = 0;

    moveCursorTo(targetSlot);
    return true;
  }

  /**
   * Stores the moves of row 0 as skill skillIndex in the first free row and selects it.
   */
  public boolean addSkillFromSlot(int skillIndex)
  {
    int targetSlot = findFreeSlot(skillIndex);
    if (targetSlot == -1) return false;

    System.arraycopy(this.cellMatrix[0], 0, this.cellMatrix[targetSlot], 0, 8);

    this.cellMatrix[targetSlot][8] = skillIndex;
    this.cellMatrix[targetSlot][9] = 0;

    moveCursorTo(targetSlot);
    return true;
  }


  // Returns -1 if the skill is already stored or no slot is free.
  private int findFreeSlot(int skillIndex)
  {
    // Row 0 is never given out because it holds the player's own combo.
    for (int i = 0; i < this.cellMatrix.length; i++) {
      if (this.cellMatrix[i][8] == skillIndex) {
        return -1;
      }
    }

    int result = -1;
    for (int i = 1; i < this.cellMatrix.length; i++) {
      if (this.cellMatrix[i][8] == -1) {
        result = i;
        break;
      }
    }
    return result;
  }

  /**
   * Name of skill index, or null for -1.
   */
  private String skillName(int index)
  {
    if (index != -1) return Fighter.skillNames[index];
    return null;
  }

  /**
   * Icon for a combo row: frame 11 for the player's own row, the skill index otherwise, -1 for an
   * unused row.
   */
  private int slotIconId(int slot)
  {
    if (slot == this.specialSlot[0]) {
      return 11;
    }
    if (this.cellMatrix[slot][8] == -1) {
      return -1;
    }
    return this.cellMatrix[slot][8];
  }

  /**
   * Label for a combo row: one fixed text for the player's own, another for an unused row,
   * otherwise the skill name.
   */
  public String slotLabel(int index, int slot)
  {
    if (slot == this.specialSlot[0]) {
      return "\u6211\u7684\u5927\u62db";
    }
    if (this.cellMatrix[slot][8] == -1) {
      return "\u6b64\u4f4d\u4e3a\u7a7a\uff01";
    }
    return skillName(this.cellMatrix[slot][8]);
  }

  /**
   * Draws six rows of the combo list from pageIndex, stopping at the first unused row, and the
   * arrows at anchorX.
   */
  private void paintSkillList(Graphics paramGraphics)
  {
    int rowHeight = 23;
    int panelHeight = 145;

    drawStatusPanel(paramGraphics, 17, 47, 96, panelHeight, false);

    this.game.uiSprites.paint(paramGraphics, 65 - this.game.uiSprites.getFrameIndices(9) / 2, 50, 1073741833);

    this.game.uiSprites.paint(paramGraphics, 65 - this.game.uiSprites.getFrameIndices(9) / 2, 47 + panelHeight - 3, 9);

    int x = 65 - this.game.uiSprites.getFrameIndices(6) / 2;
    int y = 72;

    for (int j = 0; j < 5; j++) {
      this.game.uiSprites.paint(paramGraphics, x, y + j * rowHeight, 6);
    }

    int p = -1;
    int q = 1;

    for (int i = 0; i < 6; i++) {
      if (this.cellMatrix[(i + this.pageIndex)][8] != -1)
      {
        p = slotIconId(i + this.pageIndex);

        if (p == -1) {
          break;
        }

        this.engine.paintLayer(paramGraphics, 65 - this.engine.getFrameIndices(p) / 2, 54 + i * rowHeight, p, 1, 0);
      }
    }

    if (this.anchorX > -1) {
      this.animTick += 1;
      if (this.animTick < 6)
      {
        this.game.uiSprites.paint(paramGraphics, 22, 59 + this.anchorX * rowHeight, 4142);

        this.game.uiSprites.paint(paramGraphics, 37 + this.engine.getFrameIndices(p), 59 + this.anchorX * rowHeight, 12334);
      }
      else
      {
        if (this.animTick >= 12) this.animTick = 0;

        this.game.uiSprites.paint(paramGraphics, 20, 59 + this.anchorX * rowHeight, 4142);
        this.game.uiSprites.paint(paramGraphics, 40 + this.engine.getFrameIndices(p), 59 + this.anchorX * rowHeight, 12334);
      }
    }
  }

  /**
   * Draws the two quick slots with the icons of the combos they hold.
   */
  private void paintEquipped(Graphics paramGraphics)
  {
    drawStatusPanel(paramGraphics, this.boxX2, this.boxY2 + this.boxHeight2 + 3, this.panelWidth, 44, false);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getFrameIndices(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 - this.game.uiSprites.getFrameDurations(6) / 2, 6);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getFrameIndices(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 - this.game.uiSprites.getFrameDurations(6) / 2 - 16, 17);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getFrameIndices(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 + this.game.uiSprites.getFrameDurations(6) / 2 + 3, 18);

    int k = -1;
    for (int i = 0; i < 2; i++) {
      if ((this.dirtyFlags[i] != -1) && (this.cellMatrix[this.dirtyFlags[i]][8] != -1))
      {
        k = slotIconId(this.dirtyFlags[i]);

        if (k == -1) break;
        this.engine.paintLayer(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getFrameIndices(6) / 2 + 19, this.boxY2 + this.boxHeight2 + 5 + i * 23, k, 1, 0);
      }
    }
  }

  /**
   * Keys in the combo list: 4 moves up and returns to the header above row 0; 8 moves down while
   * the next row holds a combo; confirm opens the menu for the player's own combo (type 1) or a
   * learned one (type 0). anchorX follows the on-screen row.
   */
  private void handleSelectInput()
  {
    switch (this.game.engineCanvas.getKeyCode()) {
    case 4:
      if ((isEditable()) || (isBrowsable())) {
        this.cursorIndex3 -= 1;
        if (this.cursorIndex3 < this.pageIndex) this.pageIndex = this.cursorIndex3;
        if (this.cursorIndex3 == -1) {
          setSelecting(true);
          this.pageIndex = 0;
        } else {
          resetScroll();
        }if (this.anchorX > -1) {
          if (this.anchorX == 0) {
            if (this.cursorIndex3 == -1) {
              this.anchorX -= 1;
            }
          } else {
            this.anchorX -= 1;
          }
        }
      }
      else {
        showMessage(0, dialogLines2[currentScriptParam()], 200);
      } break;
    case 8:
      if ((isEditable()) || (isBrowsable())) {
        this.cursorIndex3 += 1;
        if (this.cursorIndex3 >= this.cellMatrix.length)
        {
          this.cursorIndex3 = (this.cellMatrix.length - 1);
        } else {
          if (this.cellMatrix[this.cursorIndex3][8] != -1) {
            resetScroll();
          }
          else
            this.cursorIndex3 -= 1;
        }
        if (this.cursorIndex3 >= this.pageIndex + 6)
          this.pageIndex = (this.cursorIndex3 - 5);
        if (this.anchorX < 5) this.anchorX += 1;
        if (this.cellMatrix[this.cursorIndex3][8] == -1) this.anchorX -= 1;
      }
      else {
        showMessage(0, dialogLines2[currentScriptParam()], 200);
      } break;
    case 16:
      if (isEditable()) {
        if (this.cellMatrix[this.cursorIndex3][8] != -1) {
          if (this.cellMatrix[this.cursorIndex3][8] == -2)
          {
            openContextMenu(1, 
              127, 
              38);
          }
          else
          {
            openContextMenu(0, 
              127, 
              38);
          }
        }
      }
      else showMessage(0, dialogLines2[currentScriptParam()], 200); break;
    case 131072:
      if (isEditable()) exitMenu(); else
        showMessage(0, dialogLines2[currentScriptParam()], 200);
    }

    this.game.engineCanvas.clearKey();
  }

  /**
   * Map screen: page 0 is the world map and page 1 the minimap, scrolled with keys 1, 2, 4 and 8
   * by scrollStep; key 128 toggles the page and restarts its setup.
   */
  public void paintPage( Graphics graphics)
  {
    switch (this.bonusCount) {
    case 0:
      drawMapPreview(graphics, 0, 0);
      break;
    case 1:
      paintMapPhase(graphics);
    }

    switch (this.game.engineCanvas.getKeyCode()) {
    case 1:
      if (this.bonusCount == 1) this.anchorY += this.scrollStep;
      break;
    case 2:
      if (this.bonusCount == 1) this.anchorY -= this.scrollStep;
      break;
    case 4:
      if (this.bonusCount == 1) this.animStep += this.scrollStep;
      break;
    case 8:
      if (this.bonusCount == 1) this.animStep -= this.scrollStep;
      break;
    case 128:
      this.bonusCount = ((this.bonusCount + 1) % 2);
      this.state = 0;

      this.game.getHost().clearKey();
      this.game.getHost().resetInput();

      break;
    case 65536:
      this.game.engineCanvas.clearKey();

      this.game.engineCanvas.resetInput();
      break;
    case 131072:
      exitMenu();

      this.game.engineCanvas.clearKey();

      this.game.engineCanvas.resetInput();
    }
  }

  /**
   * Minimap: state 0 centres the view on the player and sets the scroll range, state 1 clamps the
   * view each frame with 16 pixels of overscroll and draws it, the markers and the legend.
   */
  public void paintMapPhase( Graphics graphics)
  {
    switch (this.state) {
    case 0:
      this.game.drawFrameBorder(graphics, 0, 0, 240, 295);

      graphics.setClip(0, 0, 240, 320);

      this.tempW = 2;
      this.dirty = 200;
      this.tempFlag = 150;
      this.tempCount = 20;
      this.tempDelay = 53;

      // posX >> 10 is the player's x in pixels; the view is 800x600 world pixels, so subtracting
      // 400 and 300 centres it.
      this.anchorY = (this.game.currentScene.getPlayer().posX >> 10) - (this.dirty >> 1 << this.tempW);
      this.animStep = (this.game.currentScene.getPlayer().posY >> 10) - (this.tempFlag >> 1 << this.tempW);

      this.scrollStep = 16;
      if (GameScreen.levelIndex < contextValues.length) {
        int i = contextValues[GameScreen.levelIndex];
        if (this.game.currentScene.getPlayer().posX >> 10 < i << 4) {
          this.minScrollX = 0;
          this.maxLevel = ((i - 1 << 4));
        } else {
          this.maxLevel = this.game.currentScene.getEngine().getPixelWidth();
          this.minScrollX = ((i << 4));
        }
      } else {
        this.minScrollX = 0;
        this.maxLevel = this.game.currentScene.getEngine().getPixelWidth();
      }
      this.minScrollY = 0;
      this.lineCursor = this.game.currentScene.getEngine().getPixelHeight();

      this.state += 1;
    case 1:
      this.anchorY = Math.max(-16 + this.minScrollX, this.anchorY);
      this.anchorY = Math.min(this.maxLevel + 16 - (this.dirty << this.tempW), this.anchorY);

      // A level shorter than the view is centred vertically instead of clamped.
      if (this.tempFlag << this.tempW > this.lineCursor + 16)
        this.animStep = (-(this.tempFlag >> 1 << this.tempW) + (this.lineCursor >> 1));
      else {
        this.animStep = Math.min(this.lineCursor + 16 - (this.tempFlag << this.tempW), this.animStep);

        this.animStep = Math.max(-16 + this.minScrollY, this.animStep);
      }
      this.game.currentScene.getEngine().drawMinimap(graphics, this.anchorY, this.animStep, this.dirty << this.tempW, this.tempFlag << this.tempW, this.tempCount, this.tempDelay, this.tempW);
      paintMapMarkers(graphics);
      drawBorder(graphics, this.tempCount, this.tempDelay, this.dirty + 1, this.tempFlag + 1);
      paintTabs(graphics, 20, 236, 230, 100);
    case 2:
    }
  }

  /**
   * Title and the legend of the three marker kinds.
   */
  private void paintTabs(Graphics paramGraphics, int x, int y, int width, int height)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.setColor(2569529);
    paramGraphics.setClip(0, 0, 240, 320);

    this.game.digitSprite.paint(paramGraphics, 120 - this.game.digitSprite.getFrameIndices(47), 22, 47);

    this.game.digitSprite.paint(paramGraphics, 120, 22, 46);

    paramGraphics.setColor(textColor);
    this.game.uiSprites.paint(paramGraphics, x, y, 41);

    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u6e38\u620f\u4eba\u7269", x + 10, y + this.game.uiSprites.getFrameDurations(41) + 3, 4 | 0x20);

    this.game.uiSprites.paint(paramGraphics, x + 80, y, 43);

    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u4e3b\u89d2", x + 90, y + this.game.uiSprites.getFrameDurations(43) + 3, 4 | 0x20);

    this.game.uiSprites.paint(paramGraphics, x + 130, y, 42);

    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u4efb\u52a1\u4eba\u7269", x + 140, y + this.game.uiSprites.getFrameDurations(42) + 3, 4 | 0x20);

    paramGraphics.setColor(96941);
    paramGraphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 0x20 | 1);

    this.game.uiSprites.paint(paramGraphics, 120 - this.game.uiSprites.getFrameIndices(5) / 2, y + 15, 5);
  }


  /**
   * True when the span from paramInt2 (left) to paramInt1 (right) lies inside the view's x range.
   */
  private boolean overlapsViewX(int paramInt1, int paramInt2)
  {
    return (paramInt2 >= this.tempCount) && (paramInt1 <= this.tempCount + this.dirty);
  }


  /**
   * True when the span from paramInt2 (top) to paramInt1 (bottom) overlaps the view's y range.
   */
  private boolean overlapsViewY(int paramInt1, int paramInt2)
  {
    return (paramInt1 >= this.tempDelay) && (paramInt2 <= this.tempDelay + this.tempFlag);
  }

  /**
   * Draws the player marker, then for each actor of a map type a quest marker (frames 44 and 42)
   * when it matches the active quest, a second kind (45 and 42) for task match 0, or a plain mark
   * (41); positions are the world offset from the view origin shifted right by tempW.
   */
  private void paintMapMarkers(Graphics paramGraphics)
  {
    int k = (this.game.currentScene.getPlayer().posX >> 10) - this.anchorY >> this.tempW;
    int n = (this.game.currentScene.getPlayer().posY >> 10) - this.animStep >> this.tempW;
    int u = -this.game.currentScene.getPlayer().boxLeft + this.game.currentScene.getPlayer().boxRight >> this.tempW;
    int v = -this.game.currentScene.getPlayer().boxTop + this.game.currentScene.getPlayer().boxBottom >> this.tempW;

    if ((overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getFrameIndices(43), 
      this.tempCount + k - (u >> 1))) && 
      (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getFrameDurations(43), 
      this.tempDelay + n - v - 2)))
    {
      this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 43);
    }

    for (int i = 0; i < GameScene.actorData.length; i++) {
      if (isMapEnemyType(GameScene.actorData[i][0])) {
        // Actor x and y are two-byte values at offsets 1 and 3 of its data row.
        k = ResourceReader.bytesToInt(GameScene.actorData[i], 1, 2) - this.anchorY >> this.tempW;
        n = ResourceReader.bytesToInt(GameScene.actorData[i], 3, 2) - this.animStep >> this.tempW;
        if (this.itemData.matchesTaskAt(this.game.getLevelIndex(), i, this.itemData.getEquippedId(0)))
        {
          if (overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getFrameIndices(43) + 2, this.tempCount + k - (u >> 1) + 2))
          {
            if (overlapsViewY(this.tempDelay + n - v - 4, this.tempDelay + n - v - 4 - this.game.uiSprites.getFrameDurations(44))) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1) + 2, this.tempDelay + n - v - this.game.uiSprites.getFrameDurations(44) - 4, 44);
            }

            if (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getFrameDurations(42), this.tempDelay + n - v - 2)) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 42);
            }
          }
        }
        else if (this.itemData.isTaskMatch(this.game.getLevelIndex(), i, 0))
        {
          if (overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getFrameIndices(43) + 4, this.tempCount + k - (u >> 1) + 4))
          {
            if (overlapsViewY(this.tempDelay + n - v - 4, this.tempDelay + n - v - 4 - this.game.uiSprites.getFrameDurations(45))) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1) + 4, this.tempDelay + n - v - this.game.uiSprites.getFrameDurations(45) - 4, 45);
            }

            if (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getFrameDurations(42), this.tempDelay + n - v - 2)) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 42);
            }
          }
        }
        else if ((overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getFrameIndices(43), 
          this.tempCount + k - (u >> 1))) && 
          (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getFrameDurations(41), 
          this.tempDelay + n - v - 2)))
        {
          this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 41);
        }
      }
    }

    // Fill strips just outside the four view edges, covering marker parts that reach past them.
    paramGraphics.setColor(2569529);
    paramGraphics.fillRect(this.tempCount - this.game.uiSprites.getFrameIndices(43), this.tempDelay + n - v - 20, this.game.uiSprites.getFrameIndices(43), this.game.uiSprites.getFrameDurations(43) + 20);

    paramGraphics.fillRect(this.tempCount + this.dirty, this.tempDelay + n - v - 20, this.game.uiSprites.getFrameIndices(43), this.game.uiSprites.getFrameDurations(43) + 20);

    paramGraphics.fillRect(this.tempCount, this.tempDelay - this.game.uiSprites.getFrameDurations(43), this.dirty, this.game.uiSprites.getFrameDurations(43));

    paramGraphics.fillRect(this.tempCount, this.tempDelay + this.tempFlag, this.dirty, this.game.uiSprites.getFrameDurations(43));
  }

  /**
   * Actor types shown on the minimap.
   */
  private boolean isMapEnemyType(int paramInt)
  {
    return (paramInt == 51) || (paramInt == 51) || (paramInt == 53) || (paramInt == 61) || (paramInt == 85) || (paramInt == 65) || (paramInt == 57) || (paramInt == 52) || (paramInt == 54) || (paramInt == 55) || (paramInt == 56) || (paramInt == 58) || (paramInt == 67) || (paramInt == 86) || (paramInt == 60);
  }


  // Looks for a combo whose sequence matches the moves in slot 0 and learns it.
  private boolean tryCombineSkills()
  {
    // A template matches when each of its moves equals the skill group of the move in the same
    // slot of row 0, and either it fills all 8 slots or the slot after it is empty.
    int k = -1;
    boolean z = false;

    for (int i = 0; i < Fighter.comboTable.length; i++) {
      for (int j = 0; j < Fighter.comboTable[i].length; j++) {
        // Stop at the first mismatch.
        if (skillIdOf(this.cellMatrix[0][j]) != Fighter.comboTable[i][j])
          break;
        if (j == Fighter.comboTable[i].length - 1) {
          if (j == 7) {
            z = true;
            k = i;
            break;
          }

          if (this.cellMatrix[0][(j + 1)] == -1) {
            z = true;
            k = i;
            break;
          }
        }

      }

      if (z) break;
    }

    if (!z) return z;
    // Fails when that skill is already stored or no row is free.
    if (!addSkillFromSlot(k)) {
      k = -1;
      return false;
    }

    setStatus("\u9886\u609f " + skillName(k));
    openDialog(9, false, 6);

    return z;
  }

  /**
   * Tier from a skill id: 0 to 13 is tier 1, 14 to 26 tier 2, 27 to 39 tier 3, higher ids tier 4,
   * and -1 gives -1.
   */
  private int tierOf(int paramInt)
  {
    if (paramInt == -1)
      return -1;
    if ((paramInt >= 0) && (paramInt <= 13))
      return 1;
    if ((paramInt >= 14) && (paramInt <= 26))
      return 2;
    if ((paramInt >= 27) && (paramInt <= 39))
      return 3;
    return 4;
  }

  /**
   * Skill group of a move: the level data attribute minus 1, or -1 for an empty move.
   */
  public int skillIdOf(int paramInt)
  {
    if (paramInt == -1) return -1;
    return this.game.levelData.getItemAttr(paramInt) - 1;
  }

  /**
   * Replaces the first lower-tier skill of the same group in skillSlots, and every move of that
   * group in every combo, with the new id.
   */
  private void upgradeSkillTier(int paramInt)
  {
    int j = skillIdOf(paramInt);

    for (int i = 0; i < GameScreen.skillSlots.length; i++) {
      if ((skillIdOf(GameScreen.skillSlots[i]) == j) && 
        (tierOf(GameScreen.skillSlots[i]) < tierOf(paramInt)))
      {
        GameScreen.skillSlots[i] = paramInt; break;
      }

    }

    for (int i = 0; i < this.cellMatrix.length; i++)
      for (int k = 0; k < 8; k++)
        if (skillIdOf(this.cellMatrix[i][k]) == j)
          this.cellMatrix[i][k] = paramInt;
  }


  /**
   * The first learned skill in the same group decides the result: 1 means the learned one is
   * exactly one tier below and the upgrade is allowed, -5 means there is too little money, -4
   * means no upgrade points are left, -3 means the same or a higher tier is learned, -1 means it
   * is more than one tier below, and -2 means the group is not learned.
   */
  private int upgradeRequirement(int skillIndex)
  {
    int baseSkill = skillIdOf(skillIndex);
    int targetTier = tierOf(skillIndex);

    for (int i = 0; i < GameScreen.skillSlots.length; i++) {
      if (skillIdOf(GameScreen.skillSlots[i]) == baseSkill)
      {
        if (tierOf(GameScreen.skillSlots[i]) == targetTier - 1)
        {
          if (this.game.goldAmount < itemData.getItemGroup(skillIndex)) {
            return -5;
          }

          if (GameScreen.chapterFlag <= 0) {
            return -4;
          }
          return 1;
        }if (tierOf(GameScreen.skillSlots[i]) >= targetTier)
        {
          if (this.game.goldAmount < itemData.getItemGroup(skillIndex)) {
            return -5;
          }

          if (GameScreen.chapterFlag <= 0) {
            return -4;
          }
          return -3;
        }return -1;
      }
    }

    return -2;
  }

  /**
   * Puts text into message 6 so pop-up 9 can show it.
   */
  private void setStatus(String paramString)
  {
    dialogTexts[6] = paramString;
  }

  /**
   * Starts a 30-frame flash counted down by tickFlash.
   */
  public void startFlash()
  {
    this.flashTimer = 30;
  }

  public void tickFlash()
  {
    if (this.flashTimer > 0) this.flashTimer -= 1;
  }

  /**
   * Moves of the active quick slot's combo, copied into a reused array, or the all -1 array when
   * the slot is empty; the array is overwritten by the next call.
   */
  public int[] currentSlotStats()
  {
    if (this.dirtyFlags[this.activeSlotIndex] != -1) {
      for (int i = 0; i < this.currentStats.length; i++) {
        this.currentStats[i] = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][i];
      }
      return this.currentStats;
    }
    return emptySlots;
  }

  /**
   * Moves of the quick slot that is not active, copied into a reused array; a missing other slot
   * leaves the previous contents.
   */
  public int[] otherSlotStats()
  {
    if (this.dirtyFlags[this.activeSlotIndex] != -1) {
      if (this.activeSlotIndex == 0)
      {
        for (int i = 0; i < this.otherStats.length; i++) {
          if (this.dirtyFlags[1] >= 0) {
            this.otherStats[i] = this.cellMatrix[this.dirtyFlags[1]][i];
          }
        }
      }
      else
      {
        for (int i = 0; i < this.otherStats.length; i++) {
          if (this.dirtyFlags[0] >= 0) {
            this.otherStats[i] = this.cellMatrix[this.dirtyFlags[0]][i];
          }
        }
      }

      return this.otherStats;
    }

    return emptySlots;
  }

  /**
   * Switches to the next quick slot holding a combo, wrapping, and starts the switch effect at x
   * 100.
   */
  public void selectNextSlot()
  {
    int originalSlotIndex = this.activeSlotIndex;
    int nextSlotIndex = (this.activeSlotIndex + 1) % this.dirtyFlags.length;

    while (this.dirtyFlags[nextSlotIndex] == -1) {
      nextSlotIndex = (nextSlotIndex + 1) % this.dirtyFlags.length;
      if (nextSlotIndex == this.activeSlotIndex) {
        break;
      }
    }

    this.isConnected = true;
    this.connectTimer = 0;
    this.cooldown = 100;

    this.activeSlotIndex = nextSlotIndex;
  }

  /**
   * Icon of the active quick slot's combo, frame 11 for the player's own.
   */
  public void drawActiveIcon(Graphics g, int x, int y)
  {
    if (this.dirtyFlags[this.activeSlotIndex] == -1) {
      return;
    }

    int icon = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
    if (icon == -2) icon = 11;

    if (icon != -1)
      this.engine.paint(g, x, y, icon);
  }

  /**
   * Starts the milestone animation of effects cell skillId at y 135.
   */
  private void startAnimation(int skillId)
  {
    this.animating = true;
    this.animFrame2 = 0;
    this.animSkill = skillId;
    this.animY = 135;
    this.anim = 0;
    this.animWait = 0;
  }

  /**
   * Plays the cell's frames, holds the last one for 10 frames, then moves it up 60 pixels per
   * frame until it is off the top.
   */
  public void drawAnimation(Graphics g)
  {
    if (this.animating)
    {
      this.effects.drawCell(g, 120, this.animY, this.animSkill, this.animFrame2, 0);

      switch (this.anim) {
      case 0:
        this.animFrame2 += 1;
        if (this.animFrame2 >= this.effects.getCellPartCount(this.animSkill)) {
          this.anim += 1;
          this.animFrame2 = (this.effects.getCellPartCount(this.animSkill) - 1);
        }
        break;
      case 1:
        this.animWait += 1;
        if (this.animWait >= 10) {
          this.anim += 1;
        }
        break;
      case 2:
        this.animY -= 60;
        if (this.animY < 0)
          this.animating = false;
        break;
      }
    }
  }

  /**
   * Adds GameScreen.expRate / 1000 kills to the active combo (e.g. 1000 adds 1); reaching exactly
   * 10, 100 or 1000 plays milestone animation 6, 7 or 8.
   */
  public void accumulateExp()
  {
    if ((this.game.cursorMode == 1) || 
      (this.activeSlotIndex == -1) || (this.dirtyFlags[this.activeSlotIndex] == -1)) {
      return;
    }
    this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] += GameScreen.expRate / 1000;

    if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 10) {
      startAnimation(6);
    }
    else if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 100) {
      startAnimation(7);
    }
    else if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 1000)
      startAnimation(8);
  }

  /**
   * Skill index of the active combo: -2 for the player's own, -1 when none or while
   * game.cursorMode is 1.
   */
  public int activeSkillId()
  {
    if ((this.game.cursorMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return -1;
    }

    if (this.dirtyFlags[this.activeSlotIndex] == -1) {
      return -1;
    }

    if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8] == -2)
    {
      return -2;
    }
    return this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
  }

  /**
   * Kill count of the active combo, 0 while game.cursorMode is 1.
   */
  public int activeExp()
  {
    if ((this.game.cursorMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return 0;
    }
    return this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9];
  }

  /**
   * True for skills 0 to 3 once the active combo has at least 10 kills.
   */
  public boolean canLevelUp()
  {
    if ((this.game.cursorMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return false;
    }
    if (this.dirtyFlags[this.activeSlotIndex] == -1) { return false;
    }

    int kind = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
    int exp = activeExp();
    switch (kind) {
    case 0:
      return exp >= 10;
    case 1:
      return exp >= 10;
    case 2:
    case 3:
      return exp >= 10;
    }

    return false;
  }

  /**
   * Starts the hit effect at a position given in the same units as posX (>> 10 to pixels) unless
   * one is playing.
   */
  public void setOrigin(int paramInt1, int paramInt2)
  {
    if (!this.initialized) {
      this.initialized = true;
      this.fieldOffset = 0;
      this.hitX = (paramInt1 >> 10);
      this.cancelFlag = (paramInt2 >> 10);
    }
  }



    //used for animation
    public void drawHitEffect(Graphics g) {
        // Draws cell 4 relative to the camera, one frame per call, and stops after its last frame.
        if (initialized) {
            if (fieldOffset >= effects.getCellPartCount(4)) {
                initialized = false;
                fieldOffset = 0;
                return;
            }
            int offsetX = game.getHost().cameraX >> 10;
            int offsetY = game.getHost().cameraY >> 10;
            effects.drawCell(g, hitX - offsetX, cancelFlag - offsetY, 4, fieldOffset, 0);
            fieldOffset++;
        }
    }

    /**
     * Starts the glow effect on the player from frame 0.
     */
    public void startGlow() {
        glowActive = true;
        glowFrame = 0;
    }

    /**
     * Starts the burst effect on the player from frame 0.
     */
    public void startBurst() {
        burstActive = true;
        burstFrame = 0;
    }

    /**
     * Plays the glow (cell 2) and burst (cell 3) on the player relative to the camera, one frame
     * per call each.
     */
    public void drawEffects(Graphics g) {
        if (glowActive) {
            if (glowFrame >= effects.getCellPartCount(2)) {
                glowActive = false;
                glowFrame = 0;
                return;
            }
            int offsetX = game.getHost().cameraX >> 10;
            int offsetY = game.getHost().cameraY >> 10;
            effects.drawCell(g, (game.currentScene.getPlayer().posX >> 10) - offsetX,
                    (game.currentScene.getPlayer().posY >> 10) - offsetY, 2, glowFrame, 0);
            glowFrame++;
        }
        if (burstActive) {
            if (burstFrame >= effects.getCellPartCount(3)) {
                burstActive = false;
                burstFrame = 0;
                return;
            }
            int offsetX = game.getHost().cameraX >> 10;
            int offsetY = game.getHost().cameraY >> 10;
            effects.drawCell(g, (game.currentScene.getPlayer().posX >> 10) - offsetX,
                    (game.currentScene.getPlayer().posY >> 10) - offsetY, 3, burstFrame, 0);
            burstFrame++;
        }
    }

    /**
     * Heal effects over the point (x, y): hpBonus and mpBonus are added to the player on frame 1
     * and cleared when the cell finishes.
     */
    public void drawStatusEffects(Graphics g, int x, int y) {
        com.obvilio.engine.GameCanvas engine = game.getHost();
        int offsetX = engine.cameraX >> 10;
        int offsetY = engine.cameraY >> 10;
        int newX = (x >> 10) - offsetX;
        int newY = (y >> 10) - 25 - offsetY;
        if (hpBonus > 0) {
            if (hpEffectFrame >= effects.getCellPartCount(0)) {
                hpBonus = 0;
                hpEffectFrame = 0;
            } else {
                if (hpEffectFrame == 1) {
                    game.currentScene.getPlayer().hp += hpBonus;
                }
                effects.drawCell(g, newX, newY, 0, hpEffectFrame, 0);
                hpEffectFrame++;
            }
        }
        if (mpBonus > 0) {
            if (mpEffectFrame >= effects.getCellPartCount(0)) {
                mpBonus = 0;
                mpEffectFrame = 0;
            } else {
                if (mpEffectFrame == 1) {
                    game.currentScene.getPlayer().energy += mpBonus;
                }
                effects.drawCell(g, newX, newY, 1, mpEffectFrame, 0);
                mpEffectFrame++;
            }
        }
    }


    /**
     * Queues a bonus for the active combo's skill once it has enough kills and nothing is pending:
     * skill 0 heals amount / 10 at 100 kills (350 gives 35), skill 2 gives 20 energy and at 1000
     * kills heals amount / 10 * 2, skills 1 and 3 set the amount field.
     */
    public void applyPendingStatus(int amount) {
        if (game.cursorMode != 1 && activeSlotIndex != -1 && dirtyFlags[activeSlotIndex] != -1) {
            int status = cellMatrix[dirtyFlags[activeSlotIndex]][8];
            int killCount = activeExp();
            if (status == -1) {
                return;
            }
            switch (status) {
                case 0:
                    if (killCount >= 100 && hpBonus == 0) {
                        hpBonus = amount / 10;
                    }
                    break;
                case 1:
                    if (killCount >= 100 && this.amount == 0) {
                        this.amount = 50;
                    }
                    break;
                case 2:
                    if (killCount >= 100 && mpBonus == 0) {
                        mpBonus = 20;
                    }
                    if (killCount >= 1000 && hpBonus == 0) {
                        hpBonus = amount / 10 * 2;
                    }
                    break;
                case 3:
                    if (killCount >= 100 && this.amount == 0) {
                        this.amount = 10;
                    }
                    if (killCount >= 1000 && this.amount == 0) {
                        this.amount = 30;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Slides the switch effect along y 286 by 40 pixels per frame until x passes 240.
     */
    public void drawFlash(Graphics g) {
        if (isConnected) {
            effects.drawCell(g, cooldown, 286, 5, connectTimer, 0);
            connectTimer = (connectTimer + 1) % effects.getCellPartCount(5);
            cooldown += 40;
            if (cooldown > 240) {
                isConnected = false;
            }
        }
    }


    // copies the travel destinations and counts the leading valid ones
    public void setOptions(int[] ids) {
        // optionCount only grows here; handleConfirmInput and handleTravelInput set it back to 0.
        System.arraycopy(ids, 0, dialogOptions, 0, dialogOptions.length);
        for (int i = 0; i < dialogOptions.length; i++) {
            if (dialogOptions[i] >= 0) {
                optionCount++;
            }
            if (dialogOptions[i] < 0) {
                break;
            }
        }
    }

    /**
     * Travel menu: state 1 picks a destination, state 2 asks to confirm the cost.
     */
    public void paintState(Graphics g) {
        switch (state) {
            case 0:
                state++;
                break;
            case 1:
                drawPanel(g, 45, 72, 150, 180, 0);
                drawPanel(g);
                if (!isOpen) {
                    handleTravelInput();
                } else {
                    updateScreen();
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

    /**
     * Travels when gold allows: leaves the menu, sets GameScreen.levelIndex, starts the level,
     * charges the cost and clears the options; too little gold shows message 16.
     */
    private void handleConfirmInput() {
        switch (game.engineCanvas.getKeyCode()) {
            case 16:
            case 65536:
                if (game.goldAmount >= optionCost(dialogOptions[menuCursor])) {
                    game.currentScene.script = null;
                    GameScene.sceneState = 0;
                    exitMenu();
                    GameScreen.levelIndex = dialogOptions[menuCursor];
                    game.startLevel();
                    game.goldAmount -= optionCost(dialogOptions[menuCursor]);
                    for (int i = 0; i < dialogOptions.length; i++) {
                        dialogOptions[i] = 0;
                    }
                    optionCount = 0;
                    menuCursor = 0;
                } else { //not enough money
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
        game.engineCanvas.clearKey();
    }

    /**
     * Draws dialogLines centred with the textWidth from the wrap in handleTravelInput.
     */
    private void drawConfirmDialog(Graphics g, int x, int y, int w, int h) {
        drawButtonFrame(g, x, y, w, h, 2);
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        for (int i = 0; i < dialogLines.length; i++) {
            g.drawString(dialogLines[i], (240 - textWidth) / 2,
                    y + 20 + game.getHost().fontHeight * i, 0);
        }
    }

    /**
     * Destination list with the selected entry in a second colour and the gold below.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, int atype) {
        drawPanelFrame(g, x, y, w, h + 5);
        if (!isOpen) {
            game.uiSprites.paint(g, x + 3, y + h - game.uiSprites.getFrameDurations(27) - 3 + 4, 27);
            game.uiSprites.paint(g, x + w - game.uiSprites.getFrameIndices(26) - 2, y + 4 + h - game.uiSprites.getFrameDurations(26) - 3, 26);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        g.drawString("你要去哪？", 120, y + 15,
                Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < optionCount; i++) {
            if (i == menuCursor) {
                g.setColor(4058508);
            } else {
                g.setColor(textColor);
            }
            if (dialogOptions[i] >= 0) {
                g.drawString(GameScreen.levelNames[dialogOptions[i]],
                        120, y + 40 + i * game.getHost().fontHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawItemPreview(g, x + w / 2, y + h - 50);
    }

    /**
     * Keys 4 and 8 cycle the destinations; confirm builds the cost question and wraps it to 86
     * pixels for the confirm box; back clears everything and leaves.
     */
    private void handleTravelInput() {
        switch (game.engineCanvas.getKeyCode()) {
            case 4:
                if (optionCount == 1)
                    menuCursor = 0;
                else
                    menuCursor = (menuCursor - 1 < 0) ? optionCount - 1 : menuCursor - 1;
                break;
            case 8:
                if (optionCount == 1)
                    menuCursor = 0;
                else
                    menuCursor = (menuCursor + 1 > optionCount - 1) ? 0 : menuCursor + 1;
                break;
            case 16:
            case 65536: //确定
                state = 2;
                if (menuCursor == -1) {
                    buyText = null;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("花费").append(optionCost(dialogOptions[menuCursor])).
                            append("传送至").append(GameScreen.levelNames[dialogOptions[menuCursor]]).
                            append("吗？");
                    buyText = sb.toString();
                }
                dialogLines = wrapText(buyText, game.getHost().font, 86);
                rebuildLines();
                break;
            case 131072://取消
                game.currentScene.script = null;
                GameScene.sceneState = 0;
                optionCount = 0;
                menuCursor = 0;
                for (int i = 0; i < dialogOptions.length; i++) {
                    dialogOptions[i] = 0;
                }
                exitMenu();
                break;
            default:
                break;
        }
        game.engineCanvas.clearKey();
    }


    /**
     * Level 0 is free and every other level costs 100.
     */
    private int optionCost(int levelId) {
        return (levelId == 0) ? 0 : 100;
    }


    // map screen with the visited places and a blinking marker on the current one
    private final void drawMapPreview(Graphics g, int cx, int cy) {
        // The marks are placed on the panel image at offsets from its corner (20, 53).
        int left = 20;
        int top = 53;
        int titleY = 22;
        int w = 200;
        int h = 150;
        int labelY = 74;
        game.drawFrameBorder(g, 0, 0, 240, 295);
        //title and notice
        g.setClip(0, 0, 240, 320);
        game.digitSprite.paint(g, 120 - game.digitSprite.getFrameIndices(45),
                titleY, 45);
        game.digitSprite.paint(g, 120, titleY, 46);
        g.setClip(0, 0, 240, 320);
        g.drawImage(game.panelImage, left, top, 0);
        drawBorder(g, left, top, w + 1, h + 1);
        for (int i = 0; i < iconOffsets.length; i++) {
            // Levels 14 and 17 are never marked.
            if (extraIds[i] == 1 && i != 14 && i != 17) {
                game.uiSprites.paint(g, iconOffsets[i][0] + left, iconOffsets[i][1] + top, 47);
            }
        }
        //current map info
        g.setClip(0, 0, 240, 320);
        g.setColor(textColor);
        g.drawString(GameScreen.levelNames[GameScreen.levelIndex], 120,
                320 - labelY, Graphics.HCENTER | Graphics.BOTTOM);

        game.uiSprites.paint(g, 120 - game.uiSprites.getFrameIndices(5) / 2, 251, 5);

        //draw option prompt
        g.setClip(0, 0, 240, 320);
        g.setColor(96941);
        g.drawString("0键切换地图", 120, 285,
                Graphics.BOTTOM | Graphics.HCENTER);
        //draw flicker point
        if (GameScreen.levelIndex != 14 && GameScreen.levelIndex != 17 &&
                GameScreen.levelIndex < panelOffsets.length) {
            if (frame < 4) {
                game.uiSprites.paint(g, panelOffsets[GameScreen.levelIndex][0] + 20,
                        panelOffsets[GameScreen.levelIndex][1] + 53 + 2, 46);
            } else {
                game.uiSprites.paint(g, panelOffsets[GameScreen.levelIndex][0] + 20,
                        panelOffsets[GameScreen.levelIndex][1] + 53, 46);
            }
        }
        frame++;
        if (frame == 8) {
            frame = 0;
        }
    }

    /**
     * Applies again the effects of the items in slots 4 to 7.
     */
    public void refreshSlots() {
        for (int i = 4; i < equipSlots.length; i++) {
            if (equipSlots[i][0] != 0) {
                game.applyItemEffect(equipSlots[i][1], true);
            }
        }
    }

    /**
     * Opens context menu type at (x, y) with the first entry selected.
     */
    private void openContextMenu(int type, int x, int y) {
        contextMenuType = type;
        contextMenuOpen = true;
        this.contextMenuX = x;
        this.contextMenuY = y;
        contextMenuCursor = 0;
    }

    /**
     * Draws the open context menu; type 2 is three entries wide and centred on x, and entries 0
     * and 1 show the quick-slot icon (frame 17 or 18) after their text.
     */
    private void drawContextMenu(Graphics g) {
        if (!contextMenuOpen) {
            return;
        }
        int x = this.contextMenuX;
        int anchor = Graphics.TOP | Graphics.LEFT;
        int width;
        if (contextMenuType != 2) {
            width = g.getFont().stringWidth(contextMenuTexts[0]) + game.uiSprites.getFrameIndices(17) + 6;
        } else {
            width = g.getFont().stringWidth(contextMenuTexts[5]) * 3;
            x -= 3;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        int height = contextMenuOrder[contextMenuType].length * game.getHost().fontHeight
                + contextMenuOrder[contextMenuType].length + 6;
        if (anchor != (Graphics.TOP | Graphics.HCENTER)) {
            game.drawDialogBox(g, x, contextMenuY, width, height);
        } else {
            game.drawDialogBox(g, x + 3 - width / 2, contextMenuY, width, height);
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
                    contextMenuY + 3 + i * (1 + game.getHost().fontHeight), anchor);
            if (contextMenuOrder[contextMenuType][i] <= 1) {
                game.uiSprites.paint(g, x + 3 + g.getFont().stringWidth(contextMenuTexts[contextMenuOrder[contextMenuType][i]]),
                        contextMenuY + 3 + i * (1 + game.getHost().fontHeight) + game.getHost().fontHeight
                                - game.uiSprites.getFrameDurations(17), contextMenuOrder[contextMenuType][i] + 17);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Keys for the combo context menus; every action needs tutorial permission, otherwise the hint
     * is shown and the menu stays open.
     */
    private void handleContextMenuInput() {
        switch (game.getHost().getKeyCode()) {
            case 4:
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
                                    setEquipped(0, cursorIndex3);
                                    break;
                                case 1:
                                    setEquipped(1, cursorIndex3);
                                    break;
                                case 2:
                                    contextMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        showMessage(0, dialogLines2[currentScriptParam()], 200);
                        game.getHost().clearKey();
                        return;
                    case 1:
                        if (isEditable()) {
                            switch (contextMenuCursor) {
                                case 0:
                                    setEquipped(0, cursorIndex3);
                                    break;
                                case 1:
                                    setEquipped(1, cursorIndex3);
                                    break;
                                case 2:
                                    setEditMode(true);
                                    break;
                                case 3:
                                    for (int i = 0; i < 8; i++) {
                                        cellMatrix[cursorIndex3][i] = -1;
                                    }
                                    cellMatrix[0][9] = 0;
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
                        showMessage(0, dialogLines2[currentScriptParam()], 200);
                        game.getHost().clearKey();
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
                                    // Inserting needs the last usable slot empty (message 11) and
                                    // budget left (message 10).
                                    if (cellMatrix[cursorIndex3][slotCount - 1] != -1) {
                                        error = 11;
                                    } else if (emptyCount <= 0) {
                                        error = 10;
                                    } else {
                                        error = 0;
                                    }
                                    if (error == 0) {
                                        // open an empty slot at the cursor for the skill to insert
                                        editState = 3;
                                        System.arraycopy(cellMatrix[cursorIndex3], slotCursor, cellMatrix[cursorIndex3],
                                                slotCursor + 1, slotCount - 1 - slotCursor);
                                        cellMatrix[cursorIndex3][slotCursor] = -1;
                                        break;
                                    }
                                    editState = 0;
                                    openDialog(9, false, error);
                                    break;
                                }
                                case 2:
                                    removeSlot(slotCursor);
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
                        showMessage(0, dialogLines2[currentScriptParam()], 200);
                        game.getHost().clearKey();
                        return;
                    default:
                        break;
                }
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
                showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
            default:
                break;
        }
        game.getHost().clearKey();
    }

    /**
     * Entering edit mode saves the combo's moves into contextStates for hasUnsavedChanges and
     * changeState, and focuses the first slot and the skill list.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        editState = 0;
        resetScroll();
        if (editMode) {
            System.arraycopy(cellMatrix[cursorIndex3], 0, contextStates, 0, 8);
            slotCursor = 0;
            listTop = 0;
            listCursor = 0;
        } else {
            slotCursor = 0;
            listTop = 0;
            listCursor = -1;
        }
    }

    /**
     * Keys while choosing a move slot: 1 and 2 move within 0 to slotCount - 1; confirm opens the
     * slot menu unless the cursor is at or past the second empty slot (message 9); back leaves
     * edit mode.
     */
    private void handleSlotInput(int key) {
        if (key == 16) {
            if (isEditable()) {
                int limit = findSecondEmpty();
                if (slotCursor >= limit) {
                    openDialog(9, false, 9);
                } else {
                    editState = 1;
                    openContextMenu(2, 120, 108);
                }
            } else {
                showMessage(0, dialogLines2[currentScriptParam()], 200);
            }
        } else if (key == 1) {
            if (!isEditable() && !isBrowsable()) {
                showMessage(0, dialogLines2[currentScriptParam()], 200);
            } else {
                if (slotCursor - 1 >= 0) {
                    resetScroll();
                }
                slotCursor = slotCursor - 1 < 0 ? 0 : slotCursor - 1;
            }
        } else if (key == 2) {
            if (!isEditable() && !isBrowsable()) {
                showMessage(0, dialogLines2[currentScriptParam()], 200);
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
                showMessage(0, dialogLines2[currentScriptParam()], 200);
            }
        }
    }

    /**
     * Asks to save (message 26) when the moves changed, else returns to the combo menu; nothing
     * happens at tutorial step 1.
     */
    private void exitEdit() {
        if (!isFirstStep()) {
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
        // E.g. moves {5, -1, -1, ...} give 2, so the cursor may go up to slot 1.
        int count = 0;
        int i;
        for (i = 0; i < slotCount; i++) {
            if (cellMatrix[cursorIndex3][i] == -1) {
                count++;
            }
            if (count == 2) {
                return i;
            }
        }
        return i;
    }

    /**
     * True while the skill list is choosing a move for the slot.
     */
    private boolean isPicking() {
        return (editState == 2 || editState == 3) && editMode;
    }

    /**
     * Keys for the skill list while editing: 1 and 2 move as in handleListInput2, confirm replaces
     * (editState 2) or fills the inserted slot (3), back returns to slot picking.
     */
    private void handleSkillListInput() {
        switch (game.engineCanvas.getKeyCode()) {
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
                if (listCursor + 1 < GameScreen.skillSlots.length
                        && (GameScreen.skillSlots[listTop + 7] != -1 || listCursor < listTop + 7)) {
                    listCursor++;
                    if (listCursor <= GameScreen.skillSlots.length) {
                        resetScroll();
                    }
                    if (listCursor > listTop + 7) {
                        if (GameScreen.skillSlots[listCursor] == -1) {
                            listCursor--;
                            break;
                        }
                        listTop = listCursor - 7;
                    }
                }
                break;
            case 16:
                // editState 2 replaces the slot's skill. Message 12 means an empty list entry and
                // message 7 means the kill value is too low for the swap.
                if (editState == 2) {
                    if (isEditable()) {
                        if (!canAfford(listCursor)) {
                            if (GameScreen.skillSlots[listCursor] != -1) {
                                cellMatrix[cursorIndex3][slotCursor] = GameScreen.skillSlots[listCursor];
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
                    showMessage(0, dialogLines2[currentScriptParam()], 200);
                    break;
                }
                if (editState == 3) {
                    if (GameScreen.skillSlots[listCursor] != -1) {
                        int result = addToSlot(GameScreen.skillSlots[listCursor], slotCursor);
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
                        // Back from inserting closes the gap opened for the insertion.
                        System.arraycopy(cellMatrix[cursorIndex3], slotCursor + 1, cellMatrix[cursorIndex3], slotCursor,
                                slotCount - 1 - slotCursor);
                        cellMatrix[cursorIndex3][slotCount - 1] = -1;
                    }
                    editState = 0;
                    resetScroll();
                    break;
                }
                showMessage(0, dialogLines2[currentScriptParam()], 200);
                break;
            default:
                break;
        }
        game.engineCanvas.clearKey();
    }

    /**
     * True when any move differs from the copy taken when editing started.
     */
    private boolean hasUnsavedChanges() {
        for (int i = 0; i < contextStates.length; i++) {
            if (contextStates[i] != cellMatrix[cursorIndex3][i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the saved moves into row 0, leaves edit mode and reopens the context menu of type
     * menuType.
     */
    private void changeState(int menuType) {
        System.arraycopy(contextStates, 0, cellMatrix[0], 0, 8);
        setEditMode(false);
        openContextMenu(menuType, 127, 38);
    }


    /**
     * Makes drawSkillInfo rebuild and restart its text on the next frame.
     */
    private void resetScroll() {
        infoState = 0;
    }

    /**
     * Info panel of the combo screen: case 0 picks the text for the current focus (skill list
     * entry, combo with its milestone texts at 10, 100 and 1000 kills, or edited slot), wraps it
     * and falls into case 1, which draws and scrolls it.
     */
    private void drawSkillInfo(Graphics g, int x, int y, int w, int h) {
        switch (infoState) {
            case 0: {
                cachedLines = null;
                // Room below the two header lines: h - (2 * font height + 2), cut to whole lines.
                scrollHeight = h - (y + game.getHost().fontHeight * 2 + 2 - y);
                visibleLines = scrollHeight / game.getHost().fontHeight;
                int fullHeight = visibleLines * game.getHost().fontHeight;
                if (scrollHeight > fullHeight) {
                    scrollHeight = fullHeight;
                }
                scrollY = y + game.getHost().fontHeight * 2 + 2;
                bagCapacity = scrollY;
                infoState++;
                agilityPower = 0;
                scrollSpeed = 2;
                wrappedLines = null;
                if (hasSkillPoint) {
                    if (listCursor != -1) {
                        loadSkillText(GameScreen.skillSlots[listCursor]);
                        infoText = new StringBuffer(detailText);
                    } else {
                        titleText.delete(0, titleText.length());
                        subtitleText.delete(0, subtitleText.length());
                        detailText = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f";
                        infoText = new StringBuffer(detailText);
                    }
                } else if (!editMode) {
                    titleText.delete(0, titleText.length());
                    subtitleText.delete(0, subtitleText.length());
                    titleText.append(slotLabel(0, cursorIndex3));
                    subtitleText.append(cellMatrix[cursorIndex3][9]).append("\u4eba\u65a9");
                    detailText = itemData.getLabel(cellMatrix[cursorIndex3][8], 0);
                    comboKillCount = cellMatrix[cursorIndex3][9];
                    infoText = new StringBuffer(detailText);
                    if (comboKillCount >= 10) {
                        infoText.append('&');
                        infoText.append("\u5341\u4eba\u65a9:").append('&')
                                .append(itemData.getLabel(cellMatrix[cursorIndex3][8], 1)).append('&');
                        if (comboKillCount >= 100) {
                            infoText.append("\u767e\u4eba\u65a9:").append('&')
                                    .append(itemData.getLabel(cellMatrix[cursorIndex3][8], 2)).append('&');
                            if (comboKillCount >= 1000) {
                                infoText.append("\u5343\u4eba\u65a9:").append('&')
                                        .append(itemData.getLabel(cellMatrix[cursorIndex3][8], 3));
                            }
                        }
                    }
                } else {
                    switch (editState) {
                        case 0:
                            loadSkillText(cellMatrix[cursorIndex3][slotCursor]);
                            infoText = new StringBuffer(detailText);
                            break;
                        case 2:
                        case 3:
                            loadSkillText(GameScreen.skillSlots[listCursor]);
                            infoText = new StringBuffer(detailText);
                            // Also reads the skill list key on the rebuild frame.
                            handleSkillListInput();
                            break;
                        default:
                            break;
                    }
                }
                wrappedLines = wrapText(infoText.toString(), g.getFont(), itemCount - 6);
                rebuildLines();
            }
            // the first frame lays the text out, then falls through to draw it
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(textColor);
                g.drawString(titleText.toString(), x, y, 0);
                g.drawString(subtitleText.toString(), x, y + game.getHost().fontHeight + 1, 0);
                if (drawLines(g, wrappedLines, x, scrollY, w, scrollHeight, 0, bagCapacity, true, 0, null,
                        textColor)) {
                    scrollY = bagCapacity;
                    agilityPower = 0;
                } else if (wrappedLines.length > visibleLines && agilityPower++ > 10) {
                    scrollY -= scrollSpeed;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Title, kill cost and description of a skill; an empty slot gets a placeholder that depends
     * on edit mode.
     */
    private void loadSkillText(int skillId) {
        if (skillId != -1) {
            titleText.delete(0, titleText.length());
            subtitleText.delete(0, subtitleText.length());
            titleText.append(itemData.getItemName(skillId));
            subtitleText.append("\u6740\u622e\u503c\uff1a").append(itemData.getItemTypeCode(skillId));
            detailText = new StringBuffer(itemData.getItemDesc(skillId)).toString();
        } else {
            titleText.delete(0, titleText.length());
            subtitleText.delete(0, subtitleText.length());
            if (editMode) {
                detailText = "\u81ea\u5b9a\u4e49\u5957\u62db\u6b63\u5728\u8bbe\u7f6e\u4e2d";
            } else {
                detailText = "\u6b64\u683c\u4e3a\u7a7a";
            }
        }
    }

    /**
     * Starting bag: five of item 106, five of 109, seven of 43, and two move slots.
     */
    public void resetInventory() {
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

	/**
	 * Starting state: 60000 gold, four items, quest 8 equipped and preset combos; loadRequested 1
	 * also gives a fixed skill list and 8 move slots.
	 */
	public void setupGame() {
		if (game.loadRequested == 1) {
			GameScreen.skillSlots = new int[] { 0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9 };
			slotCount = 8;
		}
		game.goldAmount = 60000;
		this.addItem(112);
		this.addItem(124);
		this.addItem(123);
		this.addItem(119);
		itemData.setEquipped(0, 8);
		credits = 10000;
		magicPower = 2;
		speed = 400;

		// Calls for skills already stored return false, so each skill is stored once.
		this.addSkillFromTemplate(0);
		this.addSkillFromTemplate(1);
		this.addSkillFromTemplate(2);
		this.addSkillFromTemplate(3);
		this.addSkillFromTemplate(4);
		this.addSkillFromTemplate(5);
		this.addSkillFromTemplate(6);
		this.addSkillFromTemplate(7);
		this.addSkillFromTemplate(8);
		this.addSkillFromTemplate(9);

		this.addSkillFromTemplate(0);
		this.addSkillFromTemplate(1);
		this.addSkillFromTemplate(2);
		this.addSkillFromTemplate(3);
		this.addSkillFromTemplate(4);
		this.addSkillFromTemplate(5);
		this.addSkillFromTemplate(6);
		this.addSkillFromTemplate(7);
		this.addSkillFromTemplate(8);
		this.addSkillFromTemplate(9);

		if (game.settingsRequested == 1) {
			this.addSkillFromTemplate(0);
			this.addSkillFromTemplate(1);
			this.addSkillFromTemplate(2);
			this.addSkillFromTemplate(3);
			this.addSkillFromTemplate(4);
			this.addSkillFromTemplate(5);
			this.addSkillFromTemplate(6);
			this.addSkillFromTemplate(7);
			this.addSkillFromTemplate(8);
			this.addSkillFromTemplate(9);
		}
	}

	/**
	 * Tutorial hint: wraps s to width - 10, then sizes the box to the text and centres it at x 120
	 * with its top at 45.
	 */
	public void showMessage(int type, String s, int width) {
		contextStep = width;
		wrappedLines = null;
		wrappedLines = wrapText(s, game.getHost().font, width - 10);
		contextScroll = (wrappedLines.length + 1) * game.getHost().fontHeight + 10;
		contextMax = 120 - textWidth / 2;
		contextStep = textWidth + 10;
		contextMin = 45;
		messageVisible = true;
	}

	public void hideMessage() {
		resetScroll();
		messageVisible = false;
	}

	/**
	 * Draws the hint box and its lines; withButtons adds room and the two button sprites below.
	 */
	public void drawMessage(Graphics g, boolean withButtons) {
		int c = 0;
		if (withButtons)
			c = game.uiSprites.getFrameDurations(27) + 5;
		game.drawDialogBox(g, contextMax - 5, contextMin - 5, contextStep, contextScroll + c);

		g.setClip(0, 0, 240, 320);
		g.setColor(textColor);
		for (int i = 0; i < wrappedLines.length; i++) {
			g.drawString(wrappedLines[i], contextMax, contextMin + 3 + i * game.getHost().fontHeight, 0);
		}
		if (withButtons) {
			game.uiSprites.paint(g, contextMax, contextMin + 3 + (wrappedLines.length + 1) * game.getHost().fontHeight, 27);
			game.uiSprites.paint(g, contextMax - 5 + contextStep - game.uiSprites.getFrameIndices(27) - 5,
					contextMin + 3 + (wrappedLines.length + 1) * game.getHost().fontHeight, 26);
		}
	}

	/**
	 * Tutorial rows at which moving through the lists is allowed without a matching step.
	 */
	private boolean isBrowsable() {
		if (gameMode == 1) {
			return scriptPos == 7 || scriptPos == 30;
		} else {
			return scriptPos == 7 || scriptPos == 16 || scriptPos == 25;
		}
	}

	/**
	 * True at the script's first row, where exitEdit does nothing.
	 */
	private boolean isFirstStep() {
		return scriptPos == 1;
	}

	/**
	 * Starts a tutorial; with backup the real combos, skill list, quick slots and slot count are
	 * saved and replaced by an empty setup offering skills 12 and 0.
	 */
	public void startScript(boolean backup, int type) {
		scriptPos = 0;
		scriptStep = 0;
		scriptRunning = true;
		backupState = backup;
		gameMode = type;
		if (gameMode == 2)
			script = layoutSlots;
		else
			script = layoutCells;
		if (backupState) {
			for (int i = 0; i < savedCards.length; i++)
				for (int j = 0; j < savedCards[i].length; j++)
					savedCards[i][j] = cellMatrix[i][j];
			System.arraycopy(GameScreen.skillSlots, 0, savedSlotOrder, 0, savedSlotOrder.length);
			this.clearSlotTable();
			this.initEmptySlots(0, 0);
			for (int i = 0; i < GameScreen.skillSlots.length; i++)
				GameScreen.skillSlots[i] = -1;
			GameScreen.skillSlots[0] = 12;
			GameScreen.skillSlots[1] = 0;

			System.arraycopy(dirtyFlags, 0, dirtySlots, 0, dirtySlots.length);
			dirtyFlags[0] = -1;
			dirtyFlags[1] = -1;
			savedSlotCount = slotCount;
		}
	}

	/**
	 * Ends the tutorial and restores what startScript saved.
	 */
	public void endScript() {
		scriptRunning = false;
		script = null;
		if (backupState) {
			System.arraycopy(savedSlotOrder, 0, GameScreen.skillSlots, 0, savedSlotOrder.length);
			for (int i = 0; i < savedCards.length; i++)
				for (int j = 0; j < savedCards[i].length; j++)
					cellMatrix[i][j] = savedCards[i][j];

			System.arraycopy(dirtySlots, 0, dirtyFlags, 0, dirtySlots.length);
			slotCount = savedSlotCount;
		}
	}

	private boolean isEditable() {
		if (scriptRunning) {
			if (checkCondition(scriptValue(scriptPos, 0), scriptValue(scriptPos, 1))) {
				scriptPos += scriptStep;
				if (scriptPos >= script.length)
					endScript();
				return true;
			}
			return false;
		}
		return true;
	}

	private int scriptValue(int row, int col) {
		return script[row][col];
	}


	// Checks one script step; sets scriptStep to the number of rows it consumes
	private boolean checkCondition(int type, int arg) {
		switch (type) {
		case 0:
			scriptStep = 1;
			return !hasSkillPoint && cursorIndex3 == arg;
		case 1:
			scriptStep = 1;
			return contextMenuCursor == arg;
		case 2: {
			scriptStep = 1;
			int key = game.getHost().getKeyCode();
			switch (arg) {
			case -12:
				return key == 65536 || key == 16;
			case -11:
				return key == 131072;
			case 5:
				return key == 16;
			default:
				return false;
			}
		}
		case 3: {
			// all of the next arg rows must hold as well
			boolean b = true;
			for (int i2 = scriptPos + 1; i2 <= scriptPos + arg; i2++) {
				if (!checkCondition(scriptValue(i2, 0), scriptValue(i2, 1)))
					return false;
			}
			scriptStep = arg + 1;
			return b;
		}
		case 4:
			scriptStep = 1;
			return slotCursor == arg;
		case 5:
			scriptStep = 1;
			return this.skillIdOf(GameScreen.skillSlots[listCursor]) == arg;
		case 6:
			scriptStep = 1;
			this.showMessage(0, dialogLines2[arg], 200);
			return true;
		case 7:
			return cellMatrix[1][8] != -1 && !isOpen;
		default:
			return false;
		}
	}

	private int currentScriptParam() {
		if (script[scriptPos].length > 2)
			return script[scriptPos][2];
		return 9;
	}

	public void resetStats() {
		for (int i = 0; i < itemTable.length; i++) {
			for (int j = 0; j < itemTable[i].length; j++) {
				itemTable[i][j] = 0;
			}
		}
		for (int i = 0; i < equipSlots.length; i++) {
			for (int j = 0; j < equipSlots[i].length; j++) {
				equipSlots[i][j] = 0;
			}
		}
		for (int i = 0; i < monsterSpawns.length; i++) {
			for (int j = 0; j < monsterSpawns[i].length; j++) {
				monsterSpawns[i][j] = 0;
			}
		}
		for (int i = 0; i < cooldowns.length; i++) {
			for (int j = 0; j < cooldowns[i].length; j++) {
				cooldowns[i][j] = -1;
			}
		}
		this.clearSlotTable();
		this.initEmptySlots(0, 0);
	}


	// RC4 key schedule
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			keyBuffer[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + keyBuffer[i] + key[i % key.length] & 0xff;
			byte tmp = keyBuffer[i];
			keyBuffer[i] = keyBuffer[j];
			keyBuffer[j] = tmp;
		}
		keyIndex = 0;
		keyCount = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	public static long currentTime() {
		return keyStatus >= 1 ? System.currentTimeMillis() : 0;
	}

	public static InputStream getResourceStream(final Class loader, final String name) {
		if (keyStatus < 1) return null;

		if (loader != null) return loader.getResourceAsStream(name);

		String s = name;
		if (!s.startsWith("/"))
			s = "/" + s;
		return ("".getClass()).getResourceAsStream(s);
	}

	private String decodeString(String message) {
		char[] chars = new char[message.length()];
		message.getChars(0, message.length(), chars, 0);
		char key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}


	// RC4 keystream applied to the input
	private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		int x = keyIndex;
		int y = keyCount;

		for (int i = 0; i < length; i++) {
			x = (x + 1) & 0xff;
			y = (y + keyBuffer[x]) & 0xff;

			byte tmp = keyBuffer[x];
			keyBuffer[x] = keyBuffer[y];
			keyBuffer[y] = tmp;

			tmp = keyBuffer[(keyBuffer[x] + keyBuffer[y]) & 0xff];

			out[outOffset + i] = (byte) (in[inOffset + i] ^ tmp);
		}

		keyIndex = x;
		keyCount = y;
	}


	// SHA-1 initial state
	private final void resetSha1() {
		keyTicks = 0x67452301;
		keyCode = 0xefcdab89;
		keyRepeat = 0x98badcfe;
		keyHeld = 0x10325476;
		keyReleased = 0;
		byteCount = 0;
		bufferLength = 0;
		keyReleased = 0xc3d2e1f0;
		keyBytes = new byte[64];
		keyValues = new int[80];
	}

	private static void writeIntBigEndian(byte[] buffer, int offset, int n) {
		buffer[offset] = (byte) (n >>> 24);
		buffer[offset + 1] = (byte) (n >>> 16);
		buffer[offset + 2] = (byte) (n >>> 8);
		buffer[offset + 3] = (byte) n;
	}


	// SHA-1 compression of one 64-byte block
	private void sha1Transform(byte[] input, int inOffset) {
		int[] w = keyValues;
		for (int i = 0; i < 16; i++) {
			w[i] = ((input[inOffset++] & 0xFF) << 24)
					| ((input[inOffset++] & 0xFF) << 16)
					| ((input[inOffset++] & 0xFF) << 8)
					| (input[inOffset++] & 0xFF);
		}
		for (int i = 16; i < 80; i++) {
			int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			tmp = (tmp << 1) | (tmp >>> 31);
			w[i] = tmp;
		}

		int A = keyTicks, B = keyCode, C = keyRepeat, D = keyHeld, E = keyReleased;

		int i;

		for (i = 0; i < 20; i++) {
			int T = ((A << 5) | (A >>> 27)) + ((B & C) | (~B & D)) + E + w[i] + 0x5A827999;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 40; i++) {
			final int T = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + w[i] + 0x6ED9EBA1;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 60; i++) {
			final int T = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E + w[i] + 0x8F1BBCDC;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 80; i++) {
			final int T = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + w[i] + 0xCA62C1D6;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		keyTicks += A;
		keyCode += B;
		keyRepeat += C;
		keyHeld += D;
		keyReleased += E;

		byteCount += 512;
	}

	private final void sha1Finish(byte[] stuff, int i) {
		if (keyBytes != null) {
			// Pad to 56 mod 64.
			int pos = bufferLength;
			long length = byteCount + pos * 8;

			keyBytes[pos++] = (byte) 0x80;
			if (pos > 56) {
				while (pos < 64)
					keyBytes[pos++] = 0;
				sha1Transform(keyBytes, 0);
				pos = 0;
			}
			while (pos < 56)
				keyBytes[pos++] = 0;

			// Append length.
			writeIntBigEndian(keyBytes, 56, (int) (length >> 32));
			writeIntBigEndian(keyBytes, 60, (int) (length));
			sha1Transform(keyBytes, 0);

			keyBytes = null;
			keyValues = null;
		}

		writeIntBigEndian(stuff, i, keyTicks);
		writeIntBigEndian(stuff, i + 4, keyCode);
		writeIntBigEndian(stuff, i + 8, keyRepeat);
		writeIntBigEndian(stuff, i + 12, keyHeld);
		writeIntBigEndian(stuff, i + 16, keyReleased);
	}

	private final byte[] sha1Digest() {
		byte[] result = new byte[20];
		sha1Finish(result, 0);
		return result;
	}

	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLength > 0) {
			int fill = 64 - bufferLength;
			if (length >= fill) {
				System.arraycopy(input, offset, keyBytes, bufferLength, fill);
				sha1Transform(keyBytes, 0);

				bufferLength = 0;
				offset += fill;
				length -= fill;
			}
		}
		while (length >= 64) {
			sha1Transform(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, keyBytes, bufferLength, length);
		bufferLength += length;
	}

	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : (keyStatus < 1) ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void increment() {
		keyStatus++;
	}

	private static int readIntBigEndian(final byte[] buffer, final int offset) {
		return ((buffer[offset] & 0xFF) << 24) |
				((buffer[offset + 1] & 0xFF) << 16) |
				((buffer[offset + 2] & 0xFF) << 8) |
				(buffer[offset + 3] & 0xFF);
	}

	private byte[] decryptPayload(byte[] key, byte[] input) {

		int inputLength = input.length;

		if (inputLength < 36 || input[0] != packetVersion)
			throw new IllegalArgumentException();

		// Derive the RC4 key from the header and the secret
		resetSha1();
		sha1Update(input, 1, 7);
		sha1Update(key, 0, key.length);
		initRc4(sha1Digest());

		// Decrypt payload without header
		byte[] payload = new byte[inputLength - 8];
		rc4Crypt(input, 8, payload, 0, inputLength - 8);

		// Calculate decrypted payload hash.
		resetSha1();
		sha1Update(input, 0, 8);
		sha1Update(payload, 0, inputLength - 28);

		// Verify that hash is correct
		byte[] hash = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (hash[i] != payload[inputLength - 28 + i])
				throw new IllegalArgumentException();
		}

		// Return the contents without header and hash
		int contentLength = readIntBigEndian(payload, 0);
		int terminator = readIntBigEndian(payload, 4);
		byte[] userContents = new byte[contentLength];

		if (terminator != -1)
			throw new IllegalArgumentException();

		System.arraycopy(payload, 8, userContents, 0, inputLength - 36);

		return userContents;
	}

	private byte[] loadKeyData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("f48;>a58").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("e21;a8@@").getBytes(), 0, key, 8, 8);
			return decryptPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadImages() {
		try {
			data = loadKeyData();
			int offset = 0;
			for (int i2 = 0; i2 < keyStrings.length; i2++) {
				keyStrings[i2] = "" + (((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
						| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
				offset += 4;
			}
			backgroundImage = Image.createImage(data, 80, data.length - 80);
			data = null;

			if (backgroundImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}


	// Text with a one-pixel black outline
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, x, y, 20);
	}

	public void startMidlet() throws Exception {
		((GameMIDlet) midlet).initGame();
		((GameMIDlet) midlet).showGame();
	}

	private void tick() {
	}

	public GameCanvas(MIDlet parent, int frameRate) {
		paintDelay = 64;
		timeTO = 2048L;
		time = 0L;
		midlet = parent;
		loadImages();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		while (time < timeTO) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int t = (int) (System.currentTimeMillis() - start);
				if (t < paintDelay) {
					try {
						Thread.sleep(paintDelay - t);
					} catch (Exception e) {
					}
					time += paintDelay;
					continue;
				}
				time += paintDelay;
			}
		}
		increment();
		try {
			startMidlet();
		} catch (Exception e) {
		}
	}

	public void start2() {
		new Thread(this).start();
	}

	public void paint(Graphics g) {
		if (keyStatus < 1) {
			if (paintCount < 20) {
				keyStrings[paintCount] = decodeString(keyStrings[paintCount]);
				paintCount++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (backgroundImage != null)
				g.drawImage(backgroundImage, getWidth() / -2, getHeight() / -2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
	}

	public static boolean verifyChecksum15() {
		return checksum15 != hashString(keyStrings[15]) - time;
	}

	public static boolean verifyChecksum12() {
		return checksum12 != hashString(keyStrings[12]) - time;
	}

	public static boolean verifyChecksum15Again() {
		return checksum15 != hashString(keyStrings[15]) - time;
	}

    // The guards below are the launcher's licence check under the names their callers use: each
    // is true when that check fails, so the guarded step is skipped.
    public static boolean isSuspended() {
        return verifyChecksum12();
    }

    public static boolean isHalted() {
        return verifyChecksum15();
    }

    public static boolean isPaused() {
        return verifyChecksum15Again();
    }

    // Quick-item cooldowns start at 0 again (ready, as isReady expects) each time the fighter is
    // loaded.
    public void clearItems() {
        for (int i = 0; i < cooldowns.length; i++) {
            for (int j = 0; j < cooldowns[i].length; j++) {
                cooldowns[i][j] = 0;
            }
        }
    }
}

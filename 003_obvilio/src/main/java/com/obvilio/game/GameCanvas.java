package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteData;

/**
 * A Canvas that the platform paints and sends key events to, and a Runnable whose run method a
 * thread can drive. Nearly all screen, menu and battle state lives in the fields below.
 */
public class GameCanvas extends Canvas implements Runnable {



    private GameData gameData;



    private GameContext game;

    private int textWidth;

    StringBuffer textBuffer;

    StringBuffer infoBuilder;

    /**
     * Eight entries, where entries 0 and 5 hold the same value, as do entries 3 and 6. Changing
     * one of a pair leaves its twin unchanged.
     */
    private static final int[] paletteColors = {11974326, 58918, 2910207, 12866303, 16460544, 11974326, 12866303, 10719302};

    public int state;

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

    private int boxX;

    private int textX;

    private boolean animating3;

    private int messageIndex;

    /**
     * Public and static, so every instance shares this value and outside code can reassign it.
     */
    public static int textColor = 2752496;

    /**
     * Thirty rows of ten ints each. The ten column-index fields below cover 0 through 9 once each,
     * so adding a column means widening the inner dimension and adding an index.
     */
    public static int[][] itemTable = new int[30][10];

    /**
     * Column indices into each itemTable row. These are static but not final, so reassigning one
     * moves that column for every reader.
     */
    private static int countIndex = 0;

    private static int idIndex = 1;

    private static int attackIndex = 2;

    private static int defenseIndex = 3;

    private static int comboColumn = 4;

    private static int kindFifth = 5;

    private static int kindSixth = 6;

    private static int countColumn = 7;

    private static int itemIdColumn = 8;

    private static int kindNinth = 9;

    public int[][] equipSlots;

    private String detailText;

    private String[] wrappedLines;

    private int[] cachedLines;

    private String buyText;

    private String[] dialogLines;

    private int[] cachedLinesAlt;

    private static final String[] statLabels = {"\u653b\u51fb\u529b+", "\u9632\u5fa1\u529b+", "\u9b54\u6cd5+", "\u751f\u547d+",
            "@1\u9644\u9b54\u751f\u547d+", "@1\u9644\u9b54\u9b54\u6cd5+", "@1\u9644\u9b54\u9632\u5fa1+",
            "@1\u9644\u9b54\u653b\u51fb+", "@1\u9644\u9b54\u95ea\u907f+", "@1\u9644\u9b54\u7206\u51fb+"};

    private static final String[] markupTags = {"@3", "@6"};

    StringBuffer detailBuf;

    StringBuffer levelBuf;

    StringBuffer infoBuffer;

    public Sprite cardSprites;

    public Sprite spriteSheet;

    public Sprite engine;

    private int cellWidth;

    private int cellHeight;

    private int animFrame;

    private int columns;

    private int rows;

    private int cursorIndex;

    private int cursorPos;

    private int lastSelectedItem;

    private int colCount;

    private int isLastPage;

    private static final String[] itemNames2 = {"\u67e5\u770b", "\u88c5\u5907", "\u5206\u89e3", "\u4e22\u5f03", "\u53d6\u6d88"};

    /**
     * cursorDeltaX, cursorDeltaY and cursorRowOffset each have five entries, the same count as
     * itemNames2. Adding an index means adding an entry to every table read with that index.
     */
    private static final int[] cursorDeltaX = {0, -1, -1, 0, 0};

    private static final int[] cursorDeltaY = {0, -1, -1, -1, 0};

    private static final int[] cursorRowOffset = {0, 0, -1, -1, 0};

    private static final String[] labels = {"\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88"};

    private int busyLevel;

    private static final String[] itemNames = {"\u706b\u4e91\u5957\u88c5", "\u51b0\u9b44\u5957\u88c5", "\u98ce\u96f7\u5957\u88c5"};

    private int frameCount2;

    private int panelX;

    private int boxWidth;

    private int boxY3;

    private int boxHeight3;

    private int boxHeight;

    private int gold;

    private int textX2;

    private int mode;

    public int scrollY;

    private int visibleLines;

    public int agilityPower;

    private int scrollSpeed;

    public int attackStat;

    public int agiPoints;

    public int hitCount2;

    public int boxWidth2;

    private int[][] itemSkills;

    private int[][] skillLevels;

    private boolean hasSkillPoint;

    private int cursorCol;

    private int cursorRow;

    private int listTop;

    private int emptyCount;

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

    private StringBuffer promptBuffer;

    private StringBuffer errorBuffer;

    private int mapRows;

    public int[][] monsterSpawns;

    private static final String[] enchantMenuItems = {"\u67e5\u770b", "\u8bbe\u7f6e", "\u4e22\u5f03", "\u53d6\u6d88"};

    private int encounterChance;

    private int[][] cooldowns;

    private int activeIndex;

    private static final String[] bagMenuNames = {"\u67e5\u770b", "\u9644\u9b54", "\u53d6\u6d88"};

    private int focusIndex;

    public int selectedValue;

    private int[] actionCodes;

    private int actionIndex;

    private int[] costList;

    private int lastAction;

    int mode2;

    int saveVersion;

    private static final String[] purchaseNames = {"\u8d2d\u4e70", "\u51fa\u552e"};

    int offsetX;

    int actionTicks;

    private int cursorIndex2;

    private int cachedValue;

    private int attackBonus;

    public int[][] attackTable;

    public int dialogWidth;

    public int dialogHeight;

    private int shopRows;

    private int eventFlag;

    int mapOffsetX;

    int mapOffsetY;

    int mapRoom;

    int mapRoomCount;

    public int frameSkip;

    private static int lineHeight = 2;

    private static int menuMaxRows = 28;

    public int hudVisible;

    public int hudAlpha;

    private int alignMode;

    int eventCount;

    int actionPending;

    /**
     * Public and static like textColor, so it is shared by all instances and any class can
     * overwrite it.
     */
    public static int highlightColor = 16773330;

    String dialogText;

    String confirmText;

    int menuSelection;

    int menuPage;

    int maxCount;

    int buttonFlags;

    private StringBuffer chatBuffer;

    int enemyCount;

    int count;

    int spawnDelay;

    int frameCount;

    int rowIndex;

    int bossHp;

    int bossAttack;

    int bossDefense;

    int bossLevel;

    int bossGold;

    int menuIndex;

    int infoReady;

    int rewardItemIndex;

    int dropChance;

    int dropRoll;

    public static int maxLevel2 = 20;

    int fleeChance;

    public static int difficulty = 3;

    private boolean blinkOn;

    private byte alignment;

    private int blinkRow;

    private int[] nameScrollX;

    public static int maxPartySize = 4;

    public static int defaultTab = 1;

    public static int fontHeight2 = 0;

    public static int itemsPerPage = 0;

    int cellIndex;

    int charWidth;

    int initDone;

    private String currentName;

    public int contentHeight;

    public int contentWidth;

    public int bestScore;

    public int textBaseY;

    private static final String[] menuOptions = {"\u67e5\u770b\u8be6\u60c5", "\u653e\u5f03\u4efb\u52a1"};

    int optionIndex;

    public int questTotal;

    int listReady;

    int giveUpFlag;

    public int fontSize;

    public int fontScale;

    public int fontHeight;

    public int fontWidth;

    public int[] cellStates;

    public int[] cellColors;

    private static int shopTabCount = 4;

    private static int shopPageCount = 3;

    private static final String[] actionLabels = {"\u6bcf\u70b9\u4f53\u8d28\u589e\u52a010\u70b9\u751f\u547d\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u529b\u91cf\u589e\u52a03\u70b9\u653b\u51fb\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u654f\u6377\u589e\u52a04\u70b9\u9632\u5fa1\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u609f\u6027\u589e\u52a012\u70b9\u6cd5\u529b\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002"};

    public int eventResult;

    public int slotCount;

    private int eventFlag2;

    public int[] dirtyFlags;

    public int[] specialSlot;

    private int pageIndex;

    private int cursorIndex3;

    private int animTick;

    private int anchorX;

    private int anchorY;

    private int animStep;

    private int tempW;

    private int dirty;

    private int tempFlag;

    private int tempCount;

    private int tempDelay;

    private int scrollStep;

    public int bonusCount;

    private int minScrollX;

    private int maxLevel;

    private int minScrollY;

    private int lineCursor;

    /**
     * Messages are looked up by position, so inserting or removing an entry shifts the index of
     * every later message. Add new ones at the end.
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

    private static final String[] stateLabels = {"\u606d\u559c\u5347\u7ea7\uff01\u8bf7\u52a0\u70b9",
            "\u8bf7\u6d4f\u89c8\u4efb\u52a1\u8be6\u60c5", "\u8bf7\u88c5\u5907"};

    public int panelIndex;

    public int[][] dataTable;

    public int dataIndex;

    /**
     * The final modifier fixes only the array reference, and its eight elements can still be
     * written. A write here changes the array for every instance.
     */
    private static final int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1};

    private int[] slotIds;

    private int[] otherStats;

    private boolean animating;

    private int animFrame2;

    private int animSkill;

    private int animY;

    private int anim;

    private int animWait;

    public int pendingFire;

    public int markedSlot;

    public int amount;

    public SpriteData effects;

    public int fireTimer;

    public int iceTimer;

    public int hitCount;

    private boolean initialized;

    private int fieldOffset;

    private int hitX;

    private int cancelFlag;

    private boolean isLoadingDone;

    private int glowFrame;

    private boolean isNetworkBusy;

    private int burstFrame;

    private boolean isConnected;

    private int connectTimer;

    private int cooldown;

    private int[] optionIds;

    private int optionCount;

    private int optionCursor;

    /**
     * Twenty-three rows of two values each. Rows 14 and 17 are {0, 0} here and in iconOffsets, and
     * both tables have the same length. Keep the two in step if one row index reads both.
     */
    private static final int[][] panelOffsets = {

            {0xba, 0x89}, {0xb2, 0x64}, {0x9d, 0x43}, {0x72, 0x42}, {0x57, 0x52},

            {0x73, 0x8c}, {0x1c, 0x5b}, {0x2c, 0x82}, {0x48, 0x08}, {0xbc, 0x33},

            {0x83, 0x1f}, {0x1e, 0x28}, {0x4f, 0x35}, {0xac, 0x57}, {0x0, 0x0},

            {0x6c, 0x11}, {0xbc, 0x0f}, {0x0, 0x0}, {0x8f, 0x80}, {0x83, 0x6b},

            {0x53, 0x77}, {0x25, 0x8b}, {0x39, 0x49}

    };

    private static final int[][] iconOffsets = {

            {0xa5, 0x71}, {0xb8, 0x56}, {0x86, 0x2f}, {0x69, 0x4f}, {0x2f, 0x56},

            {0x4c, 0x82}, {0x07, 0x41}, {0x1e, 0x6f}, {0x2a, 0x03}, {0xa1, 0x21},

            {0x81, 0x08}, {0x0f, 0x15}, {0x37, 0x22}, {0xae, 0x44}, {0x0, 0x0},

            {0x5e, 0x05}, {0x9e, 0x04}, {0x0, 0x0}, {0x8b, 0x71}, {0x62, 0x6a},

            {0x42, 0x67}, {0x2f, 0x84}, {0x24, 0x38}

    };

    private int blinkFrame;

    public int[] extraIds;

    /**
     * Entries 0 and 1 hold the same text. The text is reached by index, so both slots must stay
     * even though they read alike.
     */
    private static final String[] contextMenuTexts = {"\u8bbe\u7f6e\u4e3a", "\u8bbe\u7f6e\u4e3a", "\u79bb\u5f00", "\u7f16\u8f91", "\u6e05\u7a7a",
            "\u8bbe\u7f6e", "\u63d2\u5165", "\u5220\u9664"};

    /**
     * Each row lists values from 0 to 7, which is the index range of the eight-entry
     * contextMenuTexts, and every row ends with 2. A value of 8 or more would fall outside that
     * array.
     */
    private static final int[][] contextMenuOrder = {{0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}};

    private boolean helpShown;

    private int blinkMax;

    private int contextY;

    private int contextWidth;

    private int contextHeight;

    private boolean browsing;

    private int contextCursor;

    private int[] contextStates;

    private int affinity;

    private int contextCount;

    private int contextTimer;

    private StringBuffer contextBuffer;

    private static final int[] contextValues = {0x50, -1, 0xfe, 0xf6, 0x100, -1, 0x113, 0xcf, -1, -1, -1, -1, -1};

    private int contextMax;

    private int contextMin;

    private int contextStep;

    private int contextScroll;

    private boolean busy;

    public boolean isSoundOn;

    public int gameMode;

    private int savedRowCount;

    private int[] savedSlotOrder;

    private int[] dirtySlots;

    public int[][] soundMatrix;

    private int scrollPos;

    private int tempIndex;

    private boolean hasPendingAction;

    private int[][] activeScript;

    private int[][] layoutCells;

    private int[][] layoutSlots;

    /**
     * Entries are reached by position, and indices 0 and 10 hold the same text. Removing either
     * duplicate would shift every later line.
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
     * Twenty slots, each null until something assigns it. Readers must handle a slot that has not
     * been filled.
     */
    private static String[] stringTable = new String[20];

    /**
     * Sized to 1083 bytes and filled only by the static initializer. If the resource cannot be
     * opened or read, the array keeps its default zero bytes.
     */
    private static byte[] data = new byte[1083];

    private int paintCount = 0;

    private int frameDelay;

    private long maxElapsed;

    private static long elapsed;

    private static MIDlet midlet;

    private Image bufferImage;

    private byte magic2 = 2;

    /**
     * The final modifier fixes this 256-byte array for the object's lifetime, so every user shares
     * the same storage and its contents carry over between uses.
     */
    private final byte[] workBuffer = new byte[256];

    private int keyIndex;

    private int keyCount;

    private int keyTicks;

    private int keyCode;

    private int keyRepeat;

    private int keyHeld;

    private int keyReleased;

    private long byteCount;

    private int bufferLength;

    private byte[] keyBytes;

    private int[] keyValues;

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

    private static int checksum12 = 2041162680;

    private static long seedLong13 = -598366446;

    private static int seedInt14 = -531976851;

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
            // The expression "".getClass() yields String.class, so the lookup goes through the
            // class loader of String. The leading slash makes the name absolute from the resource
            // root instead of relative to a package. When no resource exists this returns null,
            // and the next line's NullPointerException falls into the catch below.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            // A single read call copies at most data.length (1083) bytes and may return fewer. Any
            // bytes it does not reach keep their zero value.
            resourceAsStream.read(data);
            // This line is inside the same try as the read, so it runs only when the read returns
            // normally. An exception from read skips the close.
            resourceAsStream.close();
        } catch (Exception e1) {}
    }

}

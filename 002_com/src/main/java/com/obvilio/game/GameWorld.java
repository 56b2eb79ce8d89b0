/*
 * Runs a per-frame screen state machine for a 176×208 MIDP game. The engine canvas calls
 * drawScreen every frame; it draws the screen chosen by state and polls one key to move between
 * screens. The Drawable callbacks load resources, reset to startup and pass the reset and pause
 * calls on to onSelect and onBack. Menus, the chapter loading bar, inventory and shop lists,
 * save-slot pages, settings, scrolling story text and a credits page all share this object's
 * fields, and most screens lay themselves out on their first frame in subState 0, which
 * changeState resets. Pop-up dialogs share one panel animation driven by startTransition,
 * drawTransition and hideTransition; its transitionIn and transitionDone2 flags tell screens when
 * to show text and when a panel has closed. Progress is written into one working SaveData and
 * copied to or from three slot records, and an exception thrown while drawing a frame switches to
 * error state 29.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.MathUtil;
import com.obvilio.util.SaveData;
import config.ConfigFile;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import midi.MidiPlayerBase;

/**
 * 游戏主界面
 *
 * 负责游戏状态机、菜单、存档、商店等各界面的绘制与按键处理。
 */
public final class GameWorld implements com.obvilio.engine.Drawable {

    // ========== 颜色常量 ==========

    /** "按键提示"文字颜色 */
    private static int colorHighlight = 16742400;
    /** "按键提示"文字阴影色 */
    private static int colorShadow = 3276800;
    /** 主菜单文字颜色 */
    private static int colorText = 65489;
    /** 主菜单文字第二颜色 */
    private static int colorDim = 5636298;

    public static int colorYellow = 65535;

    public static int stateFlag = 0;

    public static int colorAqua = 65489;

    public static int colorPurple = 3932310;

    public static int colorGreen = 0x00FF00;

    public static int colorWhite = 0xFFFFFF;

    /** Light level last set by a level script. */
    public static int lightLevel;

    // ========== 成员变量 ==========

    /** 引擎引用 */
    protected GameCanvas engine;

    /** 当前游戏状态 */
    public int state;
    /** 返回时的状态（用于多级菜单返回） */
    private int returnState;
    /** 全局帧计数 */
    private int frameCount;
    /** 状态内部的子步骤 */
    private int subState;

    // ========== 游戏核心对象 ==========

    /** 关卡对象 */
    private Level scene;
    /** 当前关卡编号 */
    public int chapter;
    /** 音乐播放器 */
    public MidiPlayerBase sound;
    /** 界面动画资源 */
    com.obvilio.engine.Sprite animator;

    // ========== 存档数据 ==========

    /** 存档槽1 */
    private SaveData saveSlot1;
    /** 存档槽2 */
    private SaveData saveSlot2;
    /** 存档槽3 */
    private SaveData saveSlot3;
    /** 当前使用的存档 */
    public static SaveData saveData;

    /** 关卡加载步骤计数器 */
    private int stepCounter;
    /** 要加载的关卡是否为已载入的关卡 */
    private boolean transitionDone;

    /** 存档中的第3项数值 */
    public static int levelId;

    /**
     * Written to the working save under key (2,1) as 1 or 0, but only when saveProgress runs while
     * chapter is 2.
     */
    public static boolean hardMode;

    // ========== 游戏时间统计 ==========

    /** 累计游戏时间（秒） */
    private static long playedSeconds;
    /** 本次计时开始时间（秒） */
    private static long sessionStart;

    /** 读取说明文字时一并取得的分页与排版参数 */
    private static int[] fileCounters = new int[5];

    /** 音量等级（-1 表示关闭） */
    private int soundLevel;

    // ========== 字符宽度 ==========

    /** 单个字符宽度（像素） */
    public static int charWidth;

    // ========== 加载界面 ==========

    /** 加载标题拼接用 */
    private StringBuffer textBuffer = new StringBuffer();
    private int dialogY;                // 加载框Y坐标
    private int dialogHeight;           // 加载框高度
    private int dialogWidth;            // 进度条宽度
    private int dialogX;                // 进度条X坐标
    /**
     * Set to dialogWidth / 3 because each lit segment is a 2-pixel bar on a 3-pixel pitch; with
     * the width of 117 this gives 39 segments.
     */
    private int barSegments;            // 进度条段数
    /**
     * 194 / 39 = 4, so the green component of each segment rises by 4 from 61 and is capped at 254
     * when drawn.
     */
    private int barStep;                // 进度条颜色步长
    /** 进度条当前段的绿色分量 */
    private int fillGreen;

    // ========== 设置界面 ==========

    private int barBaseHeight;          // 音量条基础高度
    private int barGap;                 // 音量条间距
    private int barStepHeight;          // 音量条步进高度
    private int barWidth;               // 音量条宽度
    /**
     * Computed on the settings screen's first frame as soundLabelX plus one and a half widths of
     * the label text (stringWidth / 2 * 3), so the bars start just past the label.
     */
    private int barStartX;              // 音量条起始X轴
    private int soundLabelX;            // '声音'文字X轴
    private int soundLabelY;            // '声音'文字Y轴
    /** 音量条颜色表（其长度决定音量条数） */
    private int[] shelfColors = {3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438};

    // ========== 菜单 ==========

    /** 主菜单项 */
    private String[] mainMenuItems;
    /** 游戏中菜单项 */
    private String[] smallMenuItems;
    /** 主菜单选中索引 */
    private int mainMenuCursor;
    /** 游戏中菜单选中索引 */
    private int smallMenuCursor;

    /** 游戏中弹出菜单选项 */
    private String[] tabNames = {"Вещи", "Куп.", "Продолжить"};
    /** 弹出菜单选中索引 */
    private int tabIndex;

    // ========== 说明页面 ==========

    /** 说明文字内容（从文件读取） */
    private String pageText;
    /** 说明文字显示偏移量 */
    private int pageOffset;
    /** 当前页面标题 */
    private String pageTitle;

    /** 滚动文字内容 */
    private String introText = "Герой попадает в подземелье и никак не может выбраться от туда. А там... Огромные полчища мертвецов и монстров. Благо он нашел меч и пистолет от прошлых трупов...";
    /**
     * Text scrolled by state 35; when it has scrolled out, the screen moves on to state 38.
     */
    private String introTextAlt = "П 3 … … …";
    /**
     * Text scrolled by state 38, drawn centred rather than left-aligned; when it has scrolled out,
     * the main menu (state 2) follows.
     */
    private String introTextLast = "125";

    public boolean pause = false;

    /** 动画帧计数 */
    private int animTick;

    // ========== 存档槽界面 ==========

    /** 存档槽显示标签（null表示空槽） */
    private String[] slotLabels = {null, null, null};
    /** 存档槽统计信息（每槽两项时间数值） */
    private int[] slotStats = {0, 0, 0, 0, 0, 0};
    /** 当前选中存档槽 */
    private int slotCursor;
    /** 存档是否已加载 */
    protected boolean slotLoaded;
    /** 是否正在显示"保存完成" */
    private boolean saving;
    /** "保存完成"显示倒计时 */
    private int saveTimer;
    /** 存档槽文字拼接用 */
    private StringBuffer labelBuffer;

    // ========== 退出倒计时 ==========

    /** 退出倒计时（帧数） */
    private int exitCountdown = 99;

    // ========== 物品栏与商店 ==========

    /** 商店物品数据 [物品索引][物品名, 价格] */
    private String[][] shopRows;
    /** 列表可见行数 */
    private int visibleRows;
    /** 标题区上边距 */
    private int topMargin;
    /** 下方框体相对屏幕中线的偏移 */
    private int itemGap;
    /** 标题区高度 */
    private int titleHeight;
    /** 列表行间距（像素） */
    private int rowSpacing;
    /** 列表当前选中索引 */
    private int cursorIndex;
    /** 列表滚动行偏移量 */
    private int scrollIndex;
    /** 列表起始 Y 坐标（像素） */
    private int listStartY;
    /** 列表区域高度（像素） */
    private int listPixelH;
    /** 商店是否正在交易 */
    private boolean buying;
    /** 数量减少箭头是否显示 */
    private boolean leftArrowOn;
    /** 数量增加箭头是否显示 */
    private boolean rightArrowOn;
    /** 购买总价 */
    private int priceTotal;
    /** 列表左边界 X 坐标（像素） */
    private int listX;
    /** 物品图标 Y 坐标（像素） */
    private int iconY;
    /** 提示信息显示倒计时 */
    private int noMoneyTimer;
    /** 物品说明折行文本 */
    private String[] wrappedLines;
    /** 物品说明区域高度 */
    private int panelHeight;
    /** 物品说明最大可见行数 */
    private int maxLines;
    /** 物品说明初始化步骤（0 表示需重新折行） */
    private int moveTimer;
    /** 物品说明起始 Y 坐标 */
    private int textY;
    /** 物品说明起始 X 坐标 */
    private int textX;
    /** 物品说明折行宽度 */
    private int textWidth;
    /** 物品说明当前首行 */
    private int lineScroll;
    /** 物品说明滚动计时 */
    private int lineTick;
    /** 商店交易状态 */
    private int buyState;
    /** 购买对话框的过渡步长 */
    private int menuSlide;
    /** 购买对话框的过渡步数 */
    private int menuSlideSteps;
    /** 购买数量 */
    private int buyCount;
    /** 交易提示显示计时 */
    private int stateTick;
    /** 箭头闪烁相位 */
    private int blinkPhase;
    /** 箭头偏移量 */
    private int arrowOffset;
    /** 物品栏物品数量 */
    private int itemCount;

    // ========== 过渡动画 ==========

    /** 过渡动画是否正在展开 */
    protected boolean transitionIn;
    /** 过渡动画是否完成 */
    protected boolean transitionDone2;
    /** 过渡动画起始Y坐标 */
    private int slideFrom;
    /** 过渡动画结束Y坐标 */
    private int slideTo;
    /** 过渡动画当前步数 */
    private int slidePos;
    /** 过渡动画帧步数 */
    private int slideSteps;
    /** 过渡动画每步偏移量 */
    private int slideScale;
    /** 过渡动画模式 */
    private int slideMode;
    /** 过渡动画帧号 */
    private int slideType;
    /** 过渡动画帧标志位 */
    private int slideFlag;
    /** 过渡动画填充色 */
    private int slideMask;

    // ========== 闪烁动画 ==========

    /** 闪烁动画计数 */
    private int blinkCounter = 6;
    /** 闪烁动画水平偏移量 */
    private int arrowShift;

    // ========== 错误处理 ==========

    /** 错误信息文本 */
    private String errorText;

    // ========== 滚动文字 ==========

    /** 当前对话框动画阶段 */
    private int dialogPhase;
    /** 滚动文字Y坐标 */
    private int dialogScrollY;
    /** 滚动文字源文本 */
    private String dialogSource;
    /** 滚动文字行数组 */
    private String[] dialogLines;
    /** 下边缘渐变值 */
    private int gaugeLow;
    /** 上边缘渐变值 */
    private int gaugeHigh;
    /** 渐变步长 */
    private int dialogStep;
    /** 滚动区域上下边距 */
    private int dialogMargin;
    /** 行高 */
    private int lineHeight;

    /** 最近一次折行估算的行数 */
    public int scrollOffset = 0;

    // ========== 推广界面 ==========

    /** 当前页索引 */
    private int creditsCursor = 0;
    /** 总页数 */
    private int creditsPages = 0;

    /** 推广界面文本 */
    private String creditsText = new String("сайте переводчика. Самые последние поступления.");

    /**
     * Starts in state 0, where drawScreen hands each frame to the engine's intro drawing;
     * loadResources and resetToStart come later through the dispose and resume callbacks.
     */
    public GameWorld(final GameCanvas engine) {
        this.engine = engine;
        this.state = 0;
    }

    /** 加载存档并更新界面显示 */
    private void loadSlots() {
        // Each slot record is reloaded before its fields are read, so the labels and stats below
        // come from the record's state after load().
        saveSlot1.load();
        saveSlot2.load();
        saveSlot3.load();

        // Slot i fills slotLabels[i] and slotStats[2i], slotStats[2i+1]; a negative chapter value
        // at key (1,1) marks the slot empty with a null label, which drawSlotList shows as "-1-"
        // and which states 22 and 24 treat as an empty slot.
        if (saveSlot1.readValue(1, 1) >= 0) {
            this.slotLabels[0] = getMenuLabel(saveSlot1.readValue(1, 1));
            this.slotStats[0] = saveSlot1.getStats()[0];
            this.slotStats[1] = saveSlot1.getStats()[1];
        } else {
            this.slotLabels[0] = null;
        }

        if (saveSlot2.readValue(1, 1) >= 0) {
            this.slotLabels[1] = getMenuLabel(saveSlot2.readValue(1, 1));
            this.slotStats[2] = saveSlot2.getStats()[0];
            this.slotStats[3] = saveSlot2.getStats()[1];
        } else {
            this.slotLabels[1] = null;
        }

        if (saveSlot3.readValue(1, 1) >= 0) {
            this.slotLabels[2] = getMenuLabel(saveSlot3.readValue(1, 1));
            this.slotStats[4] = saveSlot3.getStats()[0];
            this.slotStats[5] = saveSlot3.getStats()[1];
            // The return only skips the null assignment below, so slot 3 ends the same way as the
            // if/else pairs for the first two slots.
            return;
        }
        this.slotLabels[2] = null;
    }

    /** 获取关卡对应的标签 */
    public final String getMenuLabel(final int idx) {
        // Maps a chapter number to the name shown on the loading screen and in the save-slot list;
        // chapters 0 to 20 have their own strings, and any other value, including 21 which the
        // chapter picker allows, falls to the default.
        switch (idx) {
            case 0:
                return "Обучение";
            case 1:
                return "Друзья";
            case 2:
                return "Ужас";
            case 3:
                return "Мост";
            case 4:
                return "Тайна";
            case 5:
                return "060";
            case 6:
                return "090";
            case 7:
                return "080";
            case 8:
                return "П 7";
            case 9:
                return "П 4";
            case 10:
                return "П 5";
            case 11:
                return "П 6";
            case 12:
                return "П 8";
            case 13:
                return "П 1";
            case 14:
                return "П 2";
            case 15:
                return "П 11";
            case 16:
                return "П 12";
            case 17:
                return "П 9";
            case 18:
                return "П 10";
            case 19:
                return "050";
            case 20:
                return "П 13";
            default:
                return "114";
        }
    }

    /** 保存当前游戏进度到存档 */
    protected final void saveProgress() {
        // 保存主角
        saveData.setPlayer((Player2) this.scene.getActor(0));
        // 保存游戏进度
        saveData.setValue(1, 1, this.chapter); // 当前关卡
        // Only chapter 2 records the hardMode flag; other chapters leave key (2,1) as it was in
        // saveData.
        if (this.chapter == 2) {
            saveData.setValue(2, 1, hardMode ? 1 : 0);
        }
        // levelId is written under key (3,1) for every chapter.
        saveData.setValue(3, 1, levelId);
        // 保存关卡状态
        saveData.setBlocked(this.chapter, this.scene.blockedSlots);
        // The blocked and processed slot arrays are stored per chapter number, so each chapter
        // keeps its own level state inside one save.
        saveData.setProcessed(this.chapter, this.scene.processedSlots);
        // 保存背包物品
        saveData.setInventory(this.scene.background.slots);

        // Time is folded in before writing: the seconds since sessionStart are added to
        // playedSeconds, and captureTime then restarts the session so the same span is not added
        // again on a later save.
        SaveData save = saveData;
        // 累计游戏时间
        playedSeconds += (System.currentTimeMillis() / 1000L - sessionStart);
        captureTime();
        // Stored as whole hours and leftover minutes; 3725 seconds gives 3725 / 60 / 60 = 1 hour
        // and 3725 / 60 % 60 = 2 minutes, and the remaining seconds are dropped.
        int[] time = new int[]{(int) (playedSeconds / 60L / 60L), (int) (playedSeconds / 60L % 60L)};
        save.setTime(time);

        // 保存部分精灵数据（每个三项）
        int count = 0;
        // Ninety ints hold thirty records of three values each: the actor's index, its frameIndex
        // and the top bits of mirrorBits.
        int[] sprites = new int[90];

        for (int i = 0; i < this.scene.blockedSlots.length; ++i) {
            Sprite s;
            if ((s = this.scene.getActor(i)) != null) {
                // Actors of type 43 or 44 are kept in every chapter, types 33 and 22 only in
                // chapters 16, 19, 8 and 9; && binds tighter than ||, so the chapter test applies
                // only to the 33/22 pair.
                if (s.type == 43 || s.type == 44
                        || (this.chapter == 16 || this.chapter == 19 || this.chapter == 8 || this.chapter == 9)
                        && (s.type == 33 || s.type == 22)) {

                    sprites[count] = s.index;
                    sprites[count + 1] = s.frameIndex;
                    // >> 28 is an arithmetic shift, so when the top bit of mirrorBits is set the
                    // stored value is negative (-8 to -1) rather than 8 to 15.
                    sprites[count + 2] = s.mirrorBits >> 28;
                    count += 3;
                }
            }
        }

        // When no actor matches, setSprites is not called and the chapter's sprite record in
        // saveData is left as it was.
        if (count > 0) {
            saveData.setSprites(this.chapter, sprites);
        }
    }

    /** 复制存档数据 */
    private void copySave(SaveData dest, SaveData src) {
        // Assigns each of the eight fields from src to dest; for fields holding arrays or objects
        // this shares them between the two records rather than duplicating them.
        dest.playTime = src.playTime;
        dest.player = src.player;
        dest.counters = src.counters;
        dest.blocked = src.blocked;
        dest.processed = src.processed;
        dest.inventory = src.inventory;
        dest.position = src.position;
        dest.state = src.state;
    }

    /** 开始显示"保存完成" */
    private void startSaveCountdown() {
        // saveTimer is decremented once per frame by state 24, so the "Готово" panel stays up for
        // about ten frames before hideTransition starts closing it.
        this.saving = true;
        this.saveTimer = 10;
        this.resetTransition();
        // resetTransition must come first: startTransition ignores a call whose mode equals
        // slideMode and only sets up a panel while transitionDone2 is true, and resetTransition
        // clears the mode and sets that flag.
        this.startTransition(3, 2, -15, 0);
    }

    /** 确认键处理（根据当前状态执行不同操作） */
    public final void onSelect() {
        // Only states 5, 26 and 37 react to this callback; every other screen reads its keys
        // through pollKey inside drawScreen.
        switch (this.state) {
            case 5:
                // In play, the pop-up menu (state 18) opens only while isLoadingDone is false,
                // i.e. the level is not in scene state 4 or 5 and not displaying; the music is
                // stopped while the menu is open.
                if (!this.isLoadingDone()) {
                    this.state = 18;
                    this.tabIndex = 0;
                    this.resetTransition();
                    this.startTransition(3, 2, -15, 0);
                    if (this.sound != null) {
                        this.sound.stop();
                    }
                }

                this.engine.clearKey();
                break;
            case 26:
                // Confirming the prompt drawn by state 26 goes to the save-slot list in save mode
                // (24) with labels refreshed from the slot records.
                this.state = 24;
                this.loadSlots();
                this.engine.clearKey();
                break;
            case 37:
                // Confirming the prompt drawn by state 37 goes straight to the main menu (state
                // 2).
                this.changeState(2);
                this.engine.clearKey();
                break;
            default:
                break;
        }
    }

    /** 返回键处理（根据当前状态执行不同操作） */
    public final void onBack() {
        // Only states 5, 24, 26 and 37 react to this callback; other screens handle their keys in
        // drawScreen.
        switch (this.state) {
            case 5:
                // Opens the small in-game menu through startNewGame, again only while
                // isLoadingDone is false; otherwise the key is just cleared.
                if (!this.isLoadingDone()) {
                    this.startNewGame();
                } else {
                    this.engine.clearKey();
                }
                break;
            case 24:
                // Leaving the save list drops a pending "Готово" banner so it does not reappear on
                // the next visit.
                this.saving = false;
                this.saveTimer = 0;
                this.changeState(5);
                this.engine.clearKey();
                break;
            case 26:
                // Declining only starts closing the panel; on later frames drawScreen sees the
                // close finish and resumes play for state 26 or opens the small menu (state 3) for
                // state 37.
                this.hideTransition();
                this.engine.clearKey();
                break;
            case 37:
                this.hideTransition();
                this.engine.clearKey();
                break;
            default:
                break;
        }
    }

    // Drawable: the engine canvas drives this screen through these.

    /** The intro is starting. */
    public final void dispose() {
        // Resources are loaded here, while state is still 0 and the engine is drawing its intro.
        loadResources();
    }

    /** The intro has ended. */
    public final void resume() {
        // Moves to state 1, which runs stage loading one step per frame before the music question
        // appears.
        resetToStart();
    }

    public final void render(final Graphics g) {
        drawScreen(g);
    }

    /** The confirm (left soft) key was pressed. */
    public final void reset() {
        onSelect();
    }

    /** The cancel (right soft) key was pressed. */
    public final void pause() {
        onBack();
    }

    /** The canvas was hidden: play gives way to the in-game menu. */
    public final void update() {
        // Acts only in play (state 5); in every other state startNewGame does nothing.
        startNewGame();
    }

    /** 重置回开始状态 */
    public final void resetToStart() {
        // stepCounter restarts at 0 so Level.loadStageGroup is called from its first step again.
        this.state = 1;
        this.stepCounter = 0;
    }

    /** 加载游戏资源 */
    public final void loadResources() {
        // The working save and the three slot records are opened with the same second argument;
        // the slot screens only ever copy between saveData and these three records.
        saveData = SaveData.open("Rm000p", 4);
        this.saveSlot1 = SaveData.open("Rm001p", 4);
        this.saveSlot2 = SaveData.open("Rm002p", 4);
        this.saveSlot3 = SaveData.open("Rm003p", 4);
        ConfigFile config;
        (config = new ConfigFile()).load("/res/config.txt");
        // Each menu section starts with a count line followed by that many item lines; a
        // non-numeric count throws NumberFormatException and a count larger than the lines present
        // throws ArrayIndexOutOfBoundsException.
        String[] mainLines = config.section("main_menu").lines();
        int count = Integer.parseInt(mainLines[0]);
        this.mainMenuItems = new String[count];

        for (int i = 0; i < count; ++i) {
            this.mainMenuItems[i] = mainLines[i + 1];
        }

        config.section("sound").lines();
        // The music player created here is used by later screens through stop, play, setVolume and
        // stopIfSilent.
        this.sound = MidiPlayerBase.create(1, "/res/sound.bin", 4);
        String[] smallLines = config.section("small_menu").lines();
        int smallCount = Integer.parseInt(smallLines[0]);
        this.smallMenuItems = new String[smallCount];

        for (int i = 0; i < smallCount; ++i) {
            this.smallMenuItems[i] = smallLines[i + 1];
        }

        // Requests a collection now that the parsed config text is no longer referenced.
        System.gc();
    }

    /** 进入游戏 */
    public final void enterGame() {
        // transitionDone records whether the requested chapter is already the loaded one
        // (Level.currentLevelId) before loading starts in state 4.
        this.transitionDone = this.chapter == Level.currentLevelId;
        // stepCounter drives the loading bar in state 4, which fills as the counter approaches 66.
        this.stepCounter = 0;
        // changeState also zeroes subState, so the loading box is laid out again on the first
        // frame of state 4.
        this.changeState(4);
    }

    /** 主绘制方法 */
    public final void drawScreen(final Graphics g) {
        // frameCount advances on every call, whatever the state.
        ++this.frameCount;

        // Every screen runs inside this try, so an exception in any of them ends in state 29,
        // which shows the exception text on later frames.
        try {
            GameWorld self;
            switch (this.state) {
                case 0:
                    // State 0 lets the engine draw its intro until resume switches to state 1.
                    this.engine.drawIntro(g);
                    break;
                case 1:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    // Level.loadStageGroup is called with a rising step number, one per frame,
                    // until it returns true; then charWidth is measured, sprite set 37 becomes the
                    // animator and the music question (state 14) follows.
                    if (Level.loadStageGroup(self.stepCounter++)) {
                        self.engine.clearKey();
                        // 存储字符宽度
                        charWidth = g.getFont().substringWidth("119", 0, 1);
                        com.obvilio.engine.Sprite.loadSprite(37, 1);
                        self.animator = com.obvilio.engine.Sprite.getSprite(37);
                        self.state = 14;
                        self.animTick = 0;
                    }
                    break;
                case 2:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);

                    // The blinking arrows sit charWidth * 4 either side of the centre, level with
                    // the item text below.
                    self.drawBlink(g, 198 - self.engine.fontHeight / 2 - 9, charWidth << 2, 3);
                    g.setClip(0, 0, 176, 208);
                    // Only the selected item is drawn, centred near the bottom of the screen; the
                    // other items are reached with keys 1 and 2.
                    MathUtil.drawText2(g, self.mainMenuItems[self.mainMenuCursor], 88,
                            198 - self.engine.fontHeight, colorDim, colorText, 17);
                    int last = self.mainMenuItems.length - 1;
                    // Keys 1 and 2 step the cursor with wraparound: from 0, key 1 gives -1, which
                    // becomes the last index; from the last index, key 2 gives last + 1, which
                    // becomes 0.
                    switch (self.engine.pollKey()) {
                        case 1:
                            if (self.mainMenuCursor >= 0) {
                                --self.mainMenuCursor;
                            }

                            if (self.mainMenuCursor < 0) {
                                self.mainMenuCursor = last;
                            }
                            break;
                        case 2:
                            if (self.mainMenuCursor <= last) {
                                ++self.mainMenuCursor;
                            }

                            if (self.mainMenuCursor > last) {
                                self.mainMenuCursor = 0;
                            }
                            break;
                        // Codes 16 and 65536 both select; returnState 2 lets the settings and help
                        // pages come back to this menu.
                        case 16:
                        case 65536:
                            self.engine.clearKey();
                            self.returnState = 2;
                            switch (self.mainMenuCursor) {
                                case 0:
                                    // Index 0 resets both time counters and goes through state 31
                                    // to the scrolling text of state 34, whose end calls
                                    // captureTime to start timing.
                                    self.state = 31;
                                    sessionStart = 0L;
                                    playedSeconds = 0L;
                                    break;
                                case 1:
                                    // Index 1 opens the slot list in load mode (22) with fresh
                                    // labels and the first slot selected.
                                    self.state = 22;
                                    self.loadSlots();
                                    self.slotCursor = 0;
                                    break;
                                case 2:
                                    self.changeState(27);
                                    break;
                                case 3:
                                    // Reading help text 0 also fills fileCounters: states 10 and
                                    // 11 use [0] as the line total and [1] as lines per page, and
                                    // pass [3] and [4] on to GraphicsUtil.drawWrappedText.
                                    self.pageText = ResourceReader.readString("/res/string.bin", 0, fileCounters);
                                    self.pageOffset = 0;
                                    self.state = 10;
                                    self.pageTitle = "Управление";
                                    break;
                                case 4:
                                    self.pageText = ResourceReader.readString("/res/string.bin", 1, fileCounters);
                                    self.pageOffset = 0;
                                    self.state = 11;
                                    self.pageTitle = "Об игре";
                                    break;
                                case 5:
                                    self.changeState(28);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // The level is drawn but not updated while this small menu is open, then the
                    // panel animation is drawn over it.
                    scene.render(g);
                    self = this;
                    this.drawTransition(g);
                    // Items appear only once the panel has fully opened, with transitionIn and
                    // transitionDone2 both true.
                    if (self.transitionDone2 && self.transitionIn) {
                        self.drawBlink(g, 95, charWidth * 3, 3);
                        g.setClip(0, 0, 176, 208);
                        MathUtil.drawText2(g, self.smallMenuItems[self.smallMenuCursor], 88,
                                104 - self.engine.fontHeight / 2, 0, ScriptRunner.textColor, 17);
                    }

                    // Keys 1 and 2 wrap smallMenuCursor in the same way as on the main menu.
                    switch (self.engine.pollKey()) {
                        case 1:
                            if (self.smallMenuCursor >= 0) {
                                --self.smallMenuCursor;
                            }

                            if (self.smallMenuCursor < 0) {
                                self.smallMenuCursor = self.smallMenuItems.length - 1;
                            }
                            break;
                        case 2:
                            if (self.smallMenuCursor <= self.smallMenuItems.length - 1) {
                                ++self.smallMenuCursor;
                            }

                            if (self.smallMenuCursor > self.smallMenuItems.length - 1) {
                                self.smallMenuCursor = 0;
                            }
                            break;
                        // 131072 only starts closing the panel; the check after this switch sees
                        // the close finish and resumes play.
                        case 131072:
                            self.engine.clearKey();
                            if (self.transitionDone2 && self.transitionIn) {
                                self.hideTransition();
                            }
                            break;
                        case 16:
                        case 65536:
                            self.engine.clearKey();
                            self.returnState = 3;
                            // returnState 3 lets settings and help come back here; index 0 opens
                            // settings (27), 1 the help page, 2 the back-to-menu prompt (37) and 3
                            // calls engine.midlet.stop().
                            switch (self.smallMenuCursor) {
                                case 0:
                                    self.changeState(27);
                                    break;
                                case 1:
                                    self.pageText = ResourceReader.readString("/res/string.bin", 0, fileCounters);
                                    self.pageOffset = 0;
                                    self.state = 10;
                                    self.pageTitle = "Управление";
                                    self.mainMenuCursor = 0;
                                    break;
                                case 2:
                                    self.changeState(37);
                                    break;
                                case 3:
                                    if (self.transitionDone2 && self.transitionIn) {
                                        self.hideTransition();
                                    }
                                    self.engine.midlet.stop();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    // Once the panel has fully closed, play resumes and the music is restarted
                    // with play(1, -1).
                    if (self.transitionDone2 && !self.transitionIn) {
                        self.changeState(5);
                        self.sound.stop();
                        self.sound.play(1, -1);
                    }
                    break;
                case 4:
                    self = this;
                    // Loading screen: progress is stepCounter out of 66 steps, shown as a
                    // segmented bar under the chapter name.
                    int step = self.stepCounter;
                    int totalSteps = 66;
                    int progress = step;
                    Graphics g3 = g;
                    GameWorld screen = this;

                    switch (self.subState) {
                        case 0:
                            screen.dialogHeight = 34;
                            // >> binds looser than -, so dialogY is (208 - 34) >> 1 = 87 and
                            // dialogX is (176 - 117) >> 1 = 29, the bar's left edge.
                            screen.dialogY = 208 - screen.dialogHeight >> 1;
                            screen.dialogWidth = 117;
                            screen.dialogX = 176 - screen.dialogWidth >> 1;
                            screen.barSegments = screen.dialogWidth / 3;
                            screen.barStep = 194 / screen.barSegments;
                            ++screen.subState;
                            break;
                        case 1:
                            screen.textBuffer.delete(0, screen.textBuffer.length());
                            MathUtil.fillBox(g3, 0, 0, 176, 208, 0);
                            g3.setColor(8694783);
                            g3.drawString(screen.textBuffer.append("...").append(screen.getMenuLabel(screen.chapter)).append("...").toString(),
                                    88, screen.dialogY - 10, 33);
                            screen.drawDialogBox(g3, 88, screen.dialogY, 176, screen.dialogHeight, 41, false, false);

                            for (int i2 = 0;
                                 i2 < screen.barSegments && i2 <= progress * screen.barSegments / totalSteps; ++i2) {
                                // The green component is 61 + i2 * 4, capped at 254; the last
                                // segment (38) gets 213.
                                screen.fillGreen = 61 + i2 * screen.barStep > 254 ? 254 : 61 + i2 * screen.barStep;
                                g3.setColor(48, screen.fillGreen, 233);
                                g3.fillRect(screen.dialogX + i2 * 3, 102, 2, 3);
                            }
                            break;
                        default:
                            break;
                    }

                    // With transitionDone false here and any held scene released, control reaches
                    // the else-if chain below: step 0 does nothing more, and each later frame
                    // calls Level.loadStep.
                    self.transitionDone = false;
                    if (self.scene != null) {
                        self.scene.releaseResources();
                        self.scene = null;
                    }

                    if (self.transitionDone) {
                        if (self.stepCounter == 66) {
                            self.scene.loadLevel(g);
                            self.changeState(5);
                            self.engine.resetInput();
                        }
                    } else if (self.stepCounter == 0) {
                        if (self.scene != null) {
                            self.scene.releaseResources();
                        }
                    } else if (Level.loadStep(self, self.chapter, self.stepCounter - 1)) {
                        self.scene = Level.getInstance();
                        self.scene.loadLevel(g);
                        self.changeState(5);
                        self.engine.resetInput();
                        self.engine.clearKey();
                    }

                    // stepCounter advances on every frame of this state, feeding the bar's
                    // progress above.
                    ++self.stepCounter;
                    break;
                case 5:
                    // Update runs before render, so each frame shows the level after this frame's
                    // logic.
                    this.scene.update();
                    this.scene.render(g);
                    break;
                case 6:
                    this.state = 6;
                    break;
                case 7:
                    this.state = 7;
                    break;
                case 8:
                    // Exit countdown: the number shown is exitCountdown / 10, so a start value of
                    // 99 shows 9 and the number drops by one every ten frames.
                    self = this;
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(8694783);
                    g.drawString("Выход через:", 88, 104 - self.engine.fontHeight, 33);
                    g.setColor(16745726);
                    g.drawString(Integer.toString(self.exitCountdown / 10), 88, 104 + self.engine.fontHeight, 17);
                    self.drawSoftKeys(g, true, 4);
                    self.drawSoftKeys(g, false, 4);
                    // 65536 goes to the load-slot list (22) and 131072 to the main menu; both drop
                    // imageCache[10] first.
                    switch (self.engine.pollKey()) {
                        case 65536:
                            self.state = 22;
                            GameCanvas.imageCache[10] = null;
                            self.engine.clearKey();
                            break;
                        case 131072:
                            self.changeState(2);
                            GameCanvas.imageCache[10] = null;
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }

                    --self.exitCountdown;
                    // Integer division truncates toward zero, so "0" shows for values 9 down to
                    // -9; the main menu follows when the value reaches -10, 109 frames after
                    // starting from 99, and the counter is refilled.
                    if (self.exitCountdown / 10 < 0) {
                        GameCanvas.imageCache[10] = null;
                        self.changeState(2);
                        self.exitCountdown = 99;
                    }
                    break;
                case 10:
                case 11:
                    self = this;
                    // The panel leaves two font heights at the bottom, where the page counter and
                    // its arrows go.
                    self.drawTitledPanel(g, self.pageTitle, true, self.engine.fontHeight << 1, false);
                    // The counter and arrows appear only when the text has more lines than one
                    // page holds.
                    if (fileCounters[0] > fileCounters[1]) {
                        // With 25 lines and 10 per page, pages = (25 + 9) / 10 = 3, and pageOffset
                        // 20 gives page 20 / 10 + 1 = 3.
                        int page = self.pageOffset / fileCounters[1] + 1;
                        // With 25 lines at 10 per page, pages = (25 + 9) / 10 = 3, so a partial
                        // last page still counts.
                        int pages = (fileCounters[0] + fileCounters[1] - 1) / fileCounters[1];
                        StringBuffer pageLabel = (new StringBuffer()).append(page).append("/").append(pages);
                        self.advanceAnimation();
                        // The left arrow is hidden on the first page and the right one on the
                        // last; arrowOffset from advanceAnimation makes them move in and out.
                        if (page != 1) {
                            self.drawButton(g, (176 - g.getFont().stringWidth(pageLabel.toString()) >> 1) - self.arrowOffset, 208 - self.engine.fontHeight - (self.engine.fontHeight << 1) / 3, 38, true);
                        }

                        if (page != pages) {
                            self.drawButton(g, (180 + g.getFont().stringWidth(pageLabel.toString()) >> 1) + self.arrowOffset, 208 - self.engine.fontHeight - (self.engine.fontHeight << 1) / 3, 38, false);
                        }

                        g.setColor(8694783);
                        g.drawString(pageLabel.toString(), 88, 208 - self.engine.fontHeight, 33);
                    }

                    self.drawSoftKeys(g, false, 4);
                    g.setColor(7923455);
                    // drawWrappedText returns whether the last page is showing, which key 2 uses
                    // to stop paging forward.
                    boolean lastPage = GraphicsUtil.drawWrappedText(g, self.pageText, self.pageOffset, fileCounters[1], 88,
                            fileCounters[3], fileCounters[4], 17);

                    switch (self.engine.pollKey()) {
                        case 1:
                            // pageOffset moves in whole pages, so paging back from any page lands
                            // exactly on 0 at the start.
                            if (self.pageOffset > 0) {
                                self.pageOffset -= fileCounters[1];
                            }

                            self.engine.clearKey();
                            break;
                        case 2:
                            if (!lastPage) {
                                self.pageOffset += fileCounters[1];
                            }

                            self.engine.clearKey();
                            break;
                        case 131072:
                            // 131072 returns to whichever menu opened the page (returnState) and
                            // drops the loaded text.
                            self.pageOffset = 0;
                            self.changeState(self.returnState);
                            self.pageText = null;
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                case 13:
                    break;
                // Music question shown once after startup; soundLevel starts at 3, the level the
                // settings screen shows as four bars.
                case 14:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    switch (self.subState) {
                        case 0:
                            self.soundLevel = 3;
                            self.hideTransition();
                            self.resetTransition();
                            self.startTransition(3, 3, -10, 855621);
                            ++self.subState;
                            break;
                        case 1:
                            self.drawTransition(g);
                            if (self.transitionDone2) {
                                g.setClip(0, 0, 176, 208);
                                g.setColor(8055531);
                                g.drawString("Включить музыку?", 88, 208 - self.engine.fontHeight >> 1, 17);
                                MathUtil.drawText2(g, "Да", 0, 208, 12704, 56319, 36);
                                MathUtil.drawText2(g, "Нет", 176, 208, 12704, 56319, 40);
                            }

                            // 65536 sets volume 70 and goes on via state 36 to the title screen;
                            // 131072 sets volume 0 and soundLevel -1, which the settings screen
                            // shows as sound off.
                            switch (self.engine.pollKey()) {
                                case 65536:
                                    self.sound.setVolume(70);
                                    self.sound.stopIfSilent();
                                    self.changeState(36);
                                    break;
                                case 131072:
                                    self.changeState(36);
                                    self.sound.setVolume(0);
                                    self.soundLevel = -1;
                                    break;
                                default:
                                    break;
                            }

                            // The key is cleared on every frame of this screen, so presses made
                            // before the panel opens are dropped too.
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    self = this;
                    // Yes/no page: 65536 starts loading the current chapter and 131072 returns to
                    // the main menu.
                    GraphicsUtil.drawSoftKeys(g, 0, 0, 176, 208, "Да", "Нет");
                    g.setColor(255);
                    g.drawString("108?", 88, 104, 17);
                    switch (self.engine.pollKey()) {
                        case 65536:
                            self.enterGame();
                            break;
                        case 131072:
                            self.changeState(2);
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    self.drawTransition(g);
                    // Chapter picker: the number is shown only while the panel is fully open.
                    if (self.transitionIn && self.transitionDone2) {
                        self.drawBlink(g, 95, 40, 3);
                        g.setClip(0, 0, 176, 208);
                        MathUtil.drawText2(g, "Level "
                                + self.chapter + " ", 88, 104 - self.engine.fontHeight / 2, 0, 16777215, 17);
                    }

                    // When the panel has closed, chapter 0 first clears the working save, then
                    // loading starts.
                    if (!self.transitionIn && self.transitionDone2) {
                        if (self.chapter == 0) {
                            saveData.clear();
                        }

                        self.enterGame();
                    }

                    // Keys 1 and 2 move chapter within 0..21; code 16 starts closing the panel,
                    // which triggers the load above on a later frame.
                    switch (self.engine.pollKey()) {
                        case 1:
                            if (self.chapter > 0) {
                                --self.chapter;
                            }
                            break;
                        case 2:
                            if (self.chapter < 21) {
                                ++self.chapter;
                            }
                            break;
                        case 16:
                            if (self.transitionIn && self.transitionDone2) {
                                self.hideTransition();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    g.drawImage(GameCanvas.imageCache[4], 0, 0, 20);
                    g.setClip(0, 0, 176, 208);
                    // animTick++ % 10 >= 6 is true for 6 to 9, so the prompt blinks four frames on
                    // and six off.
                    if (self.animTick++ % 10 >= 6) {
                        GraphicsUtil.drawOutlinedString(g, "Нажмите 5", 88, 198 - charWidth, colorShadow, colorHighlight, 17);
                    }

                    boolean CNT = false;
                    switch (self.engine.pollKey()) {
                        case 16:
                            CNT = true;
                            break;
                        default:
                            break;
                    }

                    // Code 16 drops the title image and passes through states 32 and 33, which
                    // each clear keys for a frame before the main menu.
                    if (CNT) {
                        GameCanvas.imageCache[4] = null;
                        self.state = 32;
                        self.engine.clearKey();
                    }
                    break;
                case 18:
                    scene.render(g);
                    self = this;
                    this.drawTransition(g);
                    // Tabs appear only while the panel is fully open; tab 1 uses colour 9474192
                    // instead of ScriptRunner.textColor until Player2.finished is set.
                    if (self.transitionDone2 && self.transitionIn) {
                        self.drawBlink(g, 95, charWidth * 3, 3);
                        g.setClip(0, 0, 176, 208);

                        switch (self.tabIndex) {
                            case 1:
                                if (!Player2.finished) {
                                    MathUtil.drawText2(g, self.tabNames[self.tabIndex], 88, 104 - self.engine.fontHeight / 2, 0, 9474192, 17);
                                } else {
                                    MathUtil.drawText2(g, self.tabNames[self.tabIndex], 88, 104 - self.engine.fontHeight / 2, 0, ScriptRunner.textColor, 17);
                                }
                                break;
                            default:
                                MathUtil.drawText2(g, self.tabNames[self.tabIndex], 88, 104 - self.engine.fontHeight / 2, 0, ScriptRunner.textColor, 17);
                                break;
                        }

                    }

                    // Once the panel has fully closed, play resumes with the music restarted.
                    if (self.transitionDone2 && !self.transitionIn) {
                        self.changeState(5);
                        self.sound.stop();
                        self.sound.play(1, -1);
                    }

                    // Keys 1 and 2 wrap tabIndex over the three tabs 0..2.
                    switch (this.engine.pollKey()) {
                        case 1:
                            --self.tabIndex;
                            if (self.tabIndex < 0) {
                                self.tabIndex = 2;
                            }

                            self.engine.clearKey();
                            break;
                        case 2:
                            ++self.tabIndex;
                            if (self.tabIndex > 2) {
                                self.tabIndex = 0;
                            }

                            self.engine.clearKey();
                            break;
                        case 16:
                        case 65536:
                            // Tab 0 opens the inventory (19), tab 1 the shop (20) but only after
                            // Player2.finished is set, and tab 2 closes the panel like 131072
                            // does.
                            switch (self.tabIndex) {
                                case 0:
                                    self.changeState(19);
                                    break;
                                case 1:
                                    if (Player2.finished) {
                                        self.changeState(20);
                                    }
                                    break;
                                case 2:
                                    if (self.transitionDone2 && self.transitionIn) {
                                        self.hideTransition();
                                    }
                                    break;
                                default:
                                    break;
                            }

                            self.engine.clearKey();
                            break;
                        case 131072:
                            if (self.transitionDone2 && self.transitionIn) {
                                self.hideTransition();
                            }

                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    self = this;
                    switch (subState) {
                        case 0:
                            // itemCount is Inventory.lastSlot + 1; when it is 0 the screen shows
                            // "Пусто" instead of the list.
                            self.itemCount = Inventory.lastSlot + 1;
                            self.topMargin = 37;
                            self.itemGap = 10;
                            // With fontHeight 14, titleHeight is 28 + 5 = 33 and iconY is 104 + 10
                            // + 10 = 124.
                            self.titleHeight = (self.engine.fontHeight << 1) + 5;
                            self.iconY = 104 + self.itemGap + 10;
                            self.cursorIndex = 0;
                            self.listX = 20;
                            self.scrollIndex = 0;
                            self.moveTimer = 0;
                            self.rowSpacing = 10;
                            self.listStartY = self.engine.fontHeight + self.topMargin + 5;
                            // The list runs from below the title to 10 pixels past the centre;
                            // with fontHeight 14 it is 114 - 14 - 37 = 63 pixels tall and holds 63
                            // / 24 + 1 = 3 rows, capped at itemCount.
                            self.listPixelH = 104 + self.itemGap - self.engine.fontHeight - self.topMargin;
                            self.visibleRows = self.listPixelH / (self.engine.fontHeight + self.rowSpacing) + 1;
                            if (self.visibleRows > self.itemCount) {
                                self.visibleRows = self.itemCount;
                            }

                            ++self.subState;
                            break;
                        case 1:
                            g.setClip(0, 0, 176, 208);
                            MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                            self.drawTitledPanel(g, "Вещи", true, self.titleHeight, true);
                            self.drawFrame(g, 88, 104 + self.itemGap, 41, false);
                            if (self.itemCount > 0) {
                                for (int row = self.scrollIndex;
                                     row < self.scrollIndex + self.visibleRows; ++row) {
                                    // The highlight bar sits one font height above the row's
                                    // baseline, since names are drawn bottom-anchored (anchor 33).
                                    if (row == self.cursorIndex) {
                                        g.setColor(7416412);
                                        g.fillRect(self.listX - 2, self.listStartY + (row - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight) - self.engine.fontHeight, 176 - (self.listX - 2) - 18, self.engine.fontHeight + 2);
                                    }

                                    g.setColor(8055531);
                                    // Each row shows the name of the item id held in
                                    // slots[row][0].
                                    g.drawString(self.scene.background.itemNames[self.scene.background.slots[row][0]], 88, self.listStartY + (row - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight), 33);
                                }

                                // The scrollbar appears only when there are more items than
                                // visible rows; the thumb moves over listPixelH - 14 pixels in
                                // proportion to cursorIndex / (itemCount - 1), so with 63 pixels,
                                // 5 items and cursor 2 it sits 49 * 2 / 4 = 24 pixels down.
                                if (self.visibleRows < self.itemCount) {
                                    g.setColor(1066861);
                                    g.fillRect(166, self.listStartY - self.engine.fontHeight, 4, self.listPixelH);
                                    g.setColor(0);
                                    g.fillRect(167, self.listStartY - self.engine.fontHeight + 3, 2, self.listPixelH - 6);
                                    g.setColor(2590134);
                                    g.fillRect(166, self.listStartY - self.engine.fontHeight + 3 + (self.listPixelH - 6 - 8) * self.cursorIndex / (self.itemCount - 1), 4, 8);
                                    g.setColor(3983103);
                                    g.fillRect(167, self.listStartY - self.engine.fontHeight + 3 + (self.listPixelH - 8 - 6) * self.cursorIndex / (self.itemCount - 1), 2, 8);
                                }

                                // Frame 1 is painted as the icon box, and the item's frame is
                                // centred in it by half the difference of the two getFrameIndices
                                // values.
                                self.animator.paint(g, self.listX, self.iconY, 1);
                                self.animator.paint(g, self.listX + (self.animator.getFrameIndices(1) - self.animator.getFrameIndices(self.scene.getBackground().getItemWidth(self.scene.background.slots[self.cursorIndex][0]))) / 2, self.iconY + 6, self.scene.getBackground().getItemWidth(self.scene.background.slots[self.cursorIndex][0]));
                                g.setClip(0, 0, 176, 208);
                                // drawWrappedText keeps its wrapped lines until moveTimer is 0;
                                // the cursor handlers below reset moveTimer so a new item is
                                // wrapped again.
                                self.drawWrappedText(g, self.scene.background.slots[self.cursorIndex][0]);
                            } else {
                                g.setClip(0, 0, 176, 208);
                                g.setColor(8055531);
                                g.drawString("Пусто", 88, self.iconY + 3, 17);
                            }

                            self.drawSoftKeys(g, false, 4);
                            switch (self.engine.pollKey()) {
                                case 4:
                                    // The list scrolls only while the cursor is strictly inside
                                    // it, so on the first and last rows only the highlight moves;
                                    // at row 0 the cursor stays put and moveTimer is not reset.
                                    if (self.cursorIndex > 1 && self.cursorIndex < self.itemCount - 1 && self.scrollIndex > 0) {
                                        --self.scrollIndex;
                                    }

                                    --self.cursorIndex;
                                    if (self.cursorIndex >= 0) {
                                        self.moveTimer = 0;
                                    } else {
                                        self.cursorIndex = 0;
                                    }
                                    break;
                                case 8:
                                    // Mirror of key 4: scrolling stops at itemCount - visibleRows,
                                    // and at the last row the cursor is clamped without resetting
                                    // moveTimer.
                                    if (self.cursorIndex >= 1 && self.cursorIndex < self.itemCount - 1 && self.scrollIndex < self.itemCount - self.visibleRows) {
                                        ++self.scrollIndex;
                                    }

                                    ++self.cursorIndex;
                                    if (self.cursorIndex <= self.itemCount - 1) {
                                        self.moveTimer = 0;
                                    } else {
                                        self.cursorIndex = self.itemCount - 1;
                                    }
                                    break;
                                case 131072:
                                    // Leaving puts the cursor back at 0 and returns to the pop-up
                                    // menu (18), which reopens its panel.
                                    self.cursorIndex = 0;
                                    self.changeState(18);
                                    break;
                                default:
                                    break;
                            }

                            self.engine.clearKey();
                            self.engine.resetInput();
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    self = this;

                    switch (self.subState) {
                        case 0:
                            // The four shop rows are built once and kept across visits: names from
                            // background entries 0, 18, 19 and 21, prices kept as strings and
                            // parsed when buying.
                            if (self.shopRows == null) {
                                self.shopRows = new String[4][2];

                                for (int i3 = 0; i3 < self.shopRows.length; ++i3) {
                                    switch (i3) {
                                        case 0:
                                            self.shopRows[i3][0] = self.scene.background.getName(0);
                                            self.shopRows[i3][1] = "30";
                                            break;
                                        case 1:
                                            self.shopRows[i3][0] = self.scene.background.getName(18);
                                            self.shopRows[i3][1] = "30";
                                            break;
                                        case 2:
                                            self.shopRows[i3][0] = self.scene.background.getName(19);
                                            self.shopRows[i3][1] = "30";
                                            break;
                                        case 3:
                                            self.shopRows[i3][0] = self.scene.background.getName(21);
                                            self.shopRows[i3][1] = "200";
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The purchase flags, cursor and layout are reset on every visit, with
                            // the same layout numbers as the inventory screen.
                            self.buying = false;
                            self.topMargin = 37;
                            self.itemGap = 10;
                            self.titleHeight = (self.engine.fontHeight << 1) + 5;
                            self.iconY = 104 + self.itemGap + 10;
                            self.cursorIndex = 0;
                            self.listX = 20;
                            self.scrollIndex = 0;
                            self.leftArrowOn = false;
                            self.rightArrowOn = true;
                            self.moveTimer = 0;
                            self.rowSpacing = 10;
                            self.listStartY = self.engine.fontHeight + self.topMargin + 5;
                            self.listPixelH = 104 + self.itemGap - self.engine.fontHeight - self.topMargin;
                            self.visibleRows = self.listPixelH / (self.engine.fontHeight + self.rowSpacing) + 1;
                            if (self.visibleRows > self.shopRows.length) {
                                self.visibleRows = self.shopRows.length;
                            }

                            ++self.subState;
                            break;
                        case 1:
                            // The list is drawn whenever no purchase dialog is fully open; canBuy
                            // is true only when buying is set and the panel has finished opening.
                            if (!self.canBuy()) {
                                g.setClip(0, 0, 176, 208); // screen
                                MathUtil.fillBox(g, 0, 0, 176, 208, 0); // background   176 208
                                self.drawTitledPanel(g, "Куп.", true,
                                        self.titleHeight, true);
                                self.drawFrame(g, 88, 104 + self.itemGap, 41, false); // down frame
                                for (int i4 = self.scrollIndex;
                                     i4 < self.scrollIndex + self.visibleRows; ++i4) {
                                    if (i4 == self.cursorIndex) {
                                        g.setColor(7416412);
                                        g.fillRect(self.listX - 2,
                                                self.listStartY + (i4 - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight) - self.engine.fontHeight, 176 - (self.listX - 2 << 1),
                                                self.engine.fontHeight);
                                    }

                                    // The last row is drawn in colour 9474192 once
                                    // Player2.bonusFlag is set, which buying that row does.
                                    g.setColor(Player2.bonusFlag && i4 == self.shopRows.length - 1 ? 9474192 : 8055531);
                                    g.drawString(self.shopRows[i4][0], self.listX,
                                            self.listStartY + (i4 - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight), 36); // name
                                    g.setColor(16762880);
                                    // The price goes 10 pixels after the name and the owned count
                                    // 10 pixels after the price, all sharing the row's baseline.
                                    g.drawString(self.shopRows[i4][1],
                                            self.listX + g.getFont().stringWidth(self.shopRows[i4][0]) + 10, // name pos + space
                                            self.listStartY + (i4 - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight), 36); // value
                                    g.setColor(8055531);
                                    g.drawString(
                                            "104" + self.scene.background.getCount(i4),
                                            self.listX + g.getFont().stringWidth(self.shopRows[i4][0]) + 10 + g.getFont().stringWidth(self.shopRows[i4][1]) + 10, // name pos + space + value pos + space
                                            self.listStartY + (i4 - self.scrollIndex) * (self.rowSpacing + self.engine.fontHeight),   // pos y
                                            36);
                                }

                                if (self.visibleRows < self.shopRows.length) {
                                    g.setColor(1066861);
                                    g.fillRect(166, self.listStartY - self.engine.fontHeight, 4, self.listPixelH);
                                    g.setColor(0);
                                    g.fillRect(167, self.listStartY - self.engine.fontHeight + 3, 2, self.listPixelH - 6);
                                    g.setColor(2590134);
                                    g.fillRect(166, self.listStartY - self.engine.fontHeight + 3 + (self.listPixelH - 6 - 8) * self.cursorIndex / (self.shopRows.length - 1), 4, 8);
                                    g.setColor(3983103);
                                    g.fillRect(167, self.listStartY - self.engine.fontHeight + 3 + (self.listPixelH - 8 - 6) * self.cursorIndex / (self.shopRows.length - 1), 2, 8);
                                }

                                self.animator.paint(g, self.listX,
                                        self.iconY, 1);
                                // The selected row's frame is centred in the icon box the same way
                                // as in the inventory, using getWidth for the row.
                                self.animator.paint(g,
                                        self.listX + (self.animator.getFrameIndices(1)
                                                - self.animator.getFrameIndices(self.scene.getBackground().getWidth(
                                                self.cursorIndex))) / 2,
                                        self.iconY + 6,
                                        self.scene.getBackground().getWidth(self.cursorIndex));
                                g.setClip(0, 0, 176, 208);
                                self.drawWrappedText(g, self.cursorIndex);
                                g.setColor(8445283);
                                g.drawString("Денег", 84, 208 - self.engine.fontHeight, 40);
                                g.setColor(16762880);
                                g.drawString(Integer.toString(Player2.coinCount), 92, 208 - self.engine.fontHeight, 36);
                                self.drawSoftKeys(g, false, 4);
                                MathUtil.drawText2(g, "Купить", 0, 208, 12704, 56319, 36);
                            }

                            // buyState: 0 opens the dialog and checks money and the limit of 9, 1
                            // is the quantity dialog, 2 and 3 are timed messages, 4 is a money
                            // notice that returns to 1 after 10 ticks, and 5 confirms a purchase
                            // and closes after 5 ticks.
                            if (self.buying) {
                                Graphics g2 = g;
                                GameWorld shop = self;
                                switch (self.buyState) {
                                    case 0:
                                        shop.startPurchase();
                                        // Checked against the price of a single item: 25 coins for
                                        // a 30-coin row gives state 2, and already owning 9 gives
                                        // state 3.
                                        if (Player2.coinCount < Integer.parseInt(shop.shopRows[shop.cursorIndex][1])) {
                                            shop.setShopState(2);
                                        } else if (shop.scene.getBackground().getCount(shop.cursorIndex) >= 9) {
                                            shop.setShopState(3);
                                        } else {
                                            shop.buyState = 1;
                                        }
                                        break;
                                    case 1:
                                        shop.drawTransition(g2);
                                        if (shop.transitionDone2) {
                                            Graphics g5 = g2;
                                            GameWorld self4 = shop;
                                            g5.setClip(0, 0, 176, 208);
                                            g5.setColor(8055531);
                                            // Every dialog row is placed from the panel's top
                                            // edge, 104 - menuSlide * menuSlideSteps, plus the
                                            // value getFrameDurations(41) returns.
                                            g5.drawString(self4.shopRows[self4.cursorIndex][0], 44,
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 8, 20);
                                            g5.drawString("Кл:",
                                                    52 + g5.getFont().stringWidth(self4.shopRows[self4.cursorIndex][0]),
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 8, 20);
                                            g5.setColor(16762880);
                                            g5.drawString(self4.shopRows[self4.cursorIndex][1],
                                                    52 + g5.getFont().stringWidth(self4.shopRows[self4.cursorIndex][0]) + g5.getFont().stringWidth("Кл:"),
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 8, 20);
                                            g5.setColor(8694783);
                                            g5.drawString("Штук: ", 44,
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 16 + self4.engine.fontHeight, 20);
                                            g5.drawString(Integer.toString(self4.buyCount),
                                                    52 + g5.getFont().stringWidth("Штук: ") + 20,
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 16 + self4.engine.fontHeight, 20);
                                            g5.setColor(8694783);
                                            g5.drawString("Цена:", 44,
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 24 + (self4.engine.fontHeight << 1), 20);
                                            g5.setColor(16762880);
                                            // priceTotal is recomputed on each drawn frame, so the
                                            // confirm handler uses the total for the count shown;
                                            // 3 items at 30 give 90.
                                            self4.priceTotal = Integer.parseInt(self4.shopRows[self4.cursorIndex][1]) * self4.buyCount;
                                            g5.drawString(Integer.toString(self4.priceTotal),
                                                    52 + g5.getFont().stringWidth("Цена:") + 9,
                                                    104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 24 + (self4.engine.fontHeight << 1), 20);
                                            self4.advanceAnimation();
                                            if (self4.leftArrowOn) {
                                                self4.drawButton(g5,
                                                        52 + g5.getFont().stringWidth("Штук: ") + 20 - self4.arrowOffset,
                                                        104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 14 + self4.engine.fontHeight + self4.engine.fontHeight / 3, 40, true);
                                            }

                                            if (self4.rightArrowOn) {
                                                self4.drawButton(g5,
                                                        52 + g5.getFont().stringWidth("Штук: ") + 20 + g5.getFont().stringWidth(Integer.toString(self4.buyCount)) + self4.arrowOffset,
                                                        104 - self4.menuSlide * self4.menuSlideSteps + self4.animator.getFrameDurations(41) + 14 + self4.engine.fontHeight + self4.engine.fontHeight / 3, 40, false);
                                            }
                                        }
                                        break;
                                    case 2:
                                        shop.drawTransition(g2);
                                        if (shop.transitionDone2) {
                                            g2.setClip(0, 0, 176, 208);
                                            g2.setColor(8055531);
                                            g2.drawString("Нет денег", 88, 104 - shop.menuSlide * shop.menuSlideSteps + shop.animator.getFrameDurations(41) + 16 + shop.engine.fontHeight, 17);
                                        }

                                        // The test uses the value before decrementing, so from 10
                                        // the comparisons run 10 down to -1 and the reset happens
                                        // on the twelfth frame.
                                        if (shop.noMoneyTimer-- < 0) {
                                            shop.noMoneyTimer = 0;
                                            shop.buying = false;
                                            shop.buyState = 0;
                                        }
                                        break;
                                    case 3:
                                        shop.drawTransition(g2);
                                        if (shop.transitionDone2) {
                                            g2.setClip(0, 0, 176, 208);
                                            g2.setColor(8055531);
                                            g2.drawString("П 14", 88, 104 - shop.menuSlide * shop.menuSlideSteps + shop.animator.getFrameDurations(41) + 16 + shop.engine.fontHeight, 17);
                                        }

                                        if (shop.noMoneyTimer-- < 0) {
                                            shop.noMoneyTimer = 0;
                                            shop.buying = false;
                                            shop.buyState = 0;
                                        }
                                        break;
                                    case 4:
                                        shop.drawTransition(g2);
                                        if (shop.transitionDone2) {
                                            ++shop.stateTick;
                                            g2.setClip(0, 0, 176, 208);
                                            g2.setColor(8055531);
                                            g2.drawString("Нет денег", 88, 104 - shop.menuSlide * shop.menuSlideSteps + shop.animator.getFrameDurations(41) + 16 + shop.engine.fontHeight, 17);
                                            // stateTick counts only while the panel is fully open,
                                            // so the notice lasts 10 such frames before returning
                                            // to the quantity dialog.
                                            if (shop.stateTick >= 10) {
                                                shop.buyState = 1;
                                                shop.stateTick = 0;
                                            }
                                        }
                                        break;
                                    case 5:
                                        shop.drawTransition(g2);
                                        if (shop.transitionDone2) {
                                            ++shop.stateTick;
                                            g2.setClip(0, 0, 176, 208);
                                            g2.setColor(8055531);
                                            g2.drawString("Куплено", 88,
                                                    104 - shop.menuSlide * shop.menuSlideSteps + shop.animator.getFrameDurations(41) + 16 + shop.engine.fontHeight, 17);
                                            if (shop.stateTick >= 5) {
                                                shop.buyState = 0;
                                                shop.buying = false;
                                                shop.stateTick = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            switch (self.engine.pollKey()) {
                                case 1:
                                    // Key 1 lowers the quantity, never below 1, and hides the
                                    // decrease arrow at 1.
                                    if (self.canBuy() && self.buyState == 1) {
                                        self.leftArrowOn = true;
                                        self.rightArrowOn = true;
                                        --self.buyCount;
                                        if (self.buyCount <= 1) {
                                            self.buyCount = 1;
                                            self.leftArrowOn = false;
                                        }
                                    }
                                    break;
                                case 2:
                                    // Key 2 raises the quantity, undoes the step if the total
                                    // would exceed the coins, then caps it so the owned count
                                    // stays within 9; with 70 coins, price 30 and 2 owned, count 3
                                    // would cost 90 and drops back to 2.
                                    if (self.cursorIndex != 5 && self.canBuy() && self.buyState == 1) {
                                        self.leftArrowOn = true;
                                        self.rightArrowOn = true;
                                        ++self.buyCount;
                                        if (Integer.parseInt(self.shopRows[self.cursorIndex][1]) * self.buyCount > Player2.coinCount) {
                                            --self.buyCount;
                                            self.rightArrowOn = false;
                                        }

                                        if (self.buyCount >= 9 - self.scene.getBackground().getCount(self.cursorIndex)) {
                                            self.buyCount = 9 - self.scene.getBackground().getCount(self.cursorIndex);
                                            self.rightArrowOn = false;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (!self.buying) {
                                        // Cursor keys only move the list while no purchase is
                                        // under way; the scrolling matches the inventory screen.
                                        if (self.cursorIndex > 1 && self.cursorIndex < self.shopRows.length - 1 && self.scrollIndex > 0) {
                                            --self.scrollIndex;
                                        }

                                        --self.cursorIndex;
                                        if (self.cursorIndex >= 0) {
                                            self.moveTimer = 0;
                                        } else {
                                            self.cursorIndex = 0;
                                        }
                                    }
                                    break;
                                case 8:
                                    if (!self.buying) {
                                        if (self.cursorIndex >= 1 && self.cursorIndex < self.shopRows.length - 1 && self.scrollIndex < self.shopRows.length - self.visibleRows) {
                                            ++self.scrollIndex;
                                        }

                                        ++self.cursorIndex;
                                        if (self.cursorIndex <= self.shopRows.length - 1) {
                                            self.moveTimer = 0;
                                        } else {
                                            self.cursorIndex = self.shopRows.length - 1;
                                        }
                                    }
                                    break;
                                case 65536:
                                    // A purchase of row 3 sets Player2.bonusFlag; with the dialog
                                    // open and the flag already set, confirming row 3 shows the
                                    // state 3 message instead of buying.
                                    if (self.cursorIndex == 3) {
                                        if (!self.canBuy()) {
                                            self.buying = true;
                                        } else if (Player2.bonusFlag) {
                                            self.startPurchase();
                                            self.setShopState(3);
                                            self.buying = true;
                                        } else if (self.buyState == 1) {
                                            // Coins are checked against priceTotal and deducted,
                                            // and the items go to the inventory id that mapItemId
                                            // gives for this row.
                                            if (Player2.coinCount >= self.priceTotal) {
                                                Player2.coinCount -= self.priceTotal;
                                                self.scene.getBackground().addItems(self.scene.getBackground().mapItemId(self.cursorIndex), self.buyCount);
                                                self.buyState = 5;
                                                Player2.bonusFlag = true;
                                                self.stateTick = 0;
                                            } else {
                                                self.buyState = 4;
                                                self.stateTick = 0;
                                            }
                                        } else if (self.buyState == 4) {
                                            self.buyState = 1;
                                        } else {
                                            self.buying = false;
                                            self.buyState = 0;
                                        }
                                    } else if (!self.canBuy()) {
                                        self.buying = true;
                                    } else if (self.buyState == 1) {
                                        if (Player2.coinCount >= self.priceTotal) {
                                            Player2.coinCount -= self.priceTotal;
                                            self.scene.getBackground().addItems(self.scene.getBackground().mapItemId(self.cursorIndex), self.buyCount);
                                            self.buyState = 5;
                                            self.stateTick = 0;
                                        } else {
                                            self.buyState = 4;
                                            self.stateTick = 0;
                                        }
                                    } else if (self.buyState == 4) {
                                        self.buyState = 1;
                                    } else {
                                        self.buying = false;
                                        self.buyState = 0;
                                    }
                                    break;
                                case 131072:
                                    // 131072 only clears input during the state 3 message, closes
                                    // an open dialog, and otherwise returns to the pop-up menu.
                                    if (self.buyState == 3) {
                                        self.engine.clearKey();
                                        self.engine.resetInput();
                                    } else if (self.canBuy()) {
                                        self.buying = false;
                                        self.buyState = 0;
                                    } else {
                                        self.changeState(18);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            self.engine.clearKey();
                            self.engine.resetInput();
                            break;
                        default:
                            break;
                    }
                    break;
                case 22:
                    self = this;
                    // Load list: keys 4 and 8 wrap slotCursor over 0..2.
                    drawSlotList(g);
                    switch (self.engine.pollKey()) {
                        case 4:
                            --self.slotCursor;
                            if (self.slotCursor < 0) {
                                self.slotCursor = 2;
                            }

                            self.engine.clearKey();
                            break;
                        case 8:
                            ++self.slotCursor;
                            if (self.slotCursor > 2) {
                                self.slotCursor = 0;
                            }

                            self.engine.clearKey();
                            break;
                        case 16:
                        case 65536:
                            // Only filled slots load: the record is reloaded, its fields copied
                            // into saveData, played time restored from its stats, and the chapter
                            // stored at (1,1) loaded.
                            if (self.slotLabels[self.slotCursor] != null) {
                                switch (self.slotCursor) {
                                    case 0:
                                        saveSlot1.load();
                                        copySave(saveData, saveSlot1);
                                        self.restoreTime(saveData.getStats());
                                        break;
                                    case 1:
                                        saveSlot2.load();
                                        copySave(saveData, saveSlot2);
                                        self.restoreTime(saveData.getStats());
                                        break;
                                    case 2:
                                        saveSlot3.load();
                                        copySave(saveData, saveSlot3);
                                        self.restoreTime(saveData.getStats());
                                        break;
                                    default:
                                        break;
                                }

                                self.slotLoaded = true;
                                self.chapter = saveData.readValue(1, 1);
                                self.enterGame();
                            }

                            self.engine.clearKey();
                            break;
                        case 131072:
                            // 131072 returns to the screen recorded in returnState.
                            self.changeState(self.returnState);
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 24:
                    self = this;
                    // Save list: unlike the load list, keys 4 and 8 clamp slotCursor at 0 and 2
                    // instead of wrapping.
                    drawSlotList(g);
                    if (self.saving) {
                        // The banner counts down from 10 and starts closing once saveTimer drops
                        // below 0.
                        if (--self.saveTimer < 0) {
                            self.saving = false;
                            self.hideTransition();
                        }

                        self.drawTransition(g);
                        if (self.transitionDone2) {
                            g.setClip(0, 0, 176, 208);
                            MathUtil.drawText2(g, "Готово", 88, 104 - self.engine.fontHeight / 2, 0, 7923455, 17);
                        }
                    }

                    switch (self.engine.pollKey()) {
                        case 4:
                            --self.slotCursor;
                            if (self.slotCursor < 0) {
                                self.slotCursor = 0;
                            }

                            self.engine.clearKey();
                            break;
                        case 8:
                            ++self.slotCursor;
                            if (self.slotCursor > 2) {
                                self.slotCursor = 2;
                            }

                            self.engine.clearKey();
                            break;
                        case 16:
                        case 65536:
                            // An empty slot is written at once: saveProgress updates saveData, its
                            // fields are copied into the slot record, the record is saved, labels
                            // refresh and the banner starts; a filled slot opens the overwrite
                            // question (25) unless the banner is still up.
                            if (self.slotLabels[self.slotCursor] == null) {
                                self.saveProgress();
                                switch (self.slotCursor) {
                                    case 0:
                                        copySave(saveSlot1, saveData);
                                        saveSlot1.save();
                                        break;
                                    case 1:
                                        copySave(saveSlot2, saveData);
                                        saveSlot2.save();
                                        break;
                                    case 2:
                                        copySave(saveSlot3, saveData);
                                        saveSlot3.save();
                                        break;
                                    default:
                                        break;
                                }

                                self.loadSlots();
                                self.startSaveCountdown();
                            } else if (!self.saving) {
                                self.changeState(25);
                            }

                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 25:
                    self = this;
                    drawSlotList(g);
                    switch (self.subState) {
                        case 0:
                            // Case 0 falls through to case 1, so the panel starts drawing on the
                            // same frame it is set up.
                            self.hideTransition();
                            self.resetTransition();
                            self.startTransition(3, 2, -25, 0);
                            ++self.subState;
                        case 1:
                            self.drawTransition(g);
                            if (self.transitionDone2) {
                                g.setClip(0, 0, 176, 208);
                                MathUtil.drawText2(g, "Перезаписать?", 88, 104 - self.engine.fontHeight / 2, 0, ScriptRunner.textColor, 33);
                                MathUtil.drawText2(g, "Да", 32, 134, 0, ScriptRunner.textColor, 36);
                                MathUtil.drawText2(g, "Нет", 144, 134, 0, ScriptRunner.textColor, 40);
                            }
                            break;
                        default:
                            break;
                    }

                    switch (self.engine.pollKey()) {
                        case 65536:
                            // 65536 overwrites the selected slot the same way an empty slot is
                            // written; both keys return to state 24 by direct assignment.
                            self.saveProgress();
                            switch (self.slotCursor) {
                                case 0:
                                    copySave(saveSlot1, saveData);
                                    saveSlot1.save();
                                    break;
                                case 1:
                                    copySave(saveSlot2, saveData);
                                    saveSlot2.save();
                                    break;
                                case 2:
                                    copySave(saveSlot3, saveData);
                                    saveSlot3.save();
                                    break;
                                default:
                                    break;
                            }

                            self.state = 24;
                            self.loadSlots();
                            self.startSaveCountdown();
                            self.engine.clearKey();
                            break;
                        case 131072:
                            self.state = 24;
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    // Keys for this prompt arrive through onSelect and onBack rather than pollKey;
                    // once the panel closes, play resumes with the music restarted.
                    scene.render(g);
                    self = this;
                    this.drawTransition(g);
                    g.setClip(0, 0, 176, 208);
                    if (self.transitionIn && self.transitionDone2) {
                        MathUtil.drawText2(g, "Сохраниться?", 88, 74, 0, ScriptRunner.textColor, 17);
                        MathUtil.drawText2(g, "Да", 32, 134, 0, ScriptRunner.textColor, 36);
                        MathUtil.drawText2(g, "Нет", 144, 134, 0, ScriptRunner.textColor, 40);
                    }

                    if (!self.transitionIn && self.transitionDone2) {
                        self.changeState(5);
                        self.sound.stop();
                        self.sound.play(1, -1);
                    }
                    break;
                case 27:
                    self = this;
                    g.setColor(0);
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                    switch (self.subState) {
                        case 0:
                            // Each bar i is 3 pixels wide on a 12-pixel pitch and 6 + 6i pixels
                            // tall, with its bottom one pixel above soundLabelY.
                            self.soundLabelX = 44;
                            self.soundLabelY = 104 + self.engine.fontHeight;
                            self.barStepHeight = 6;
                            self.barBaseHeight = 6;
                            self.barGap = 9;
                            self.barWidth = 3;
                            self.barStartX = self.soundLabelX + g.getFont().stringWidth("Звук") / 2 * 3;
                            ++self.subState;
                            break;
                        case 1:
                            g.setClip(0, 0, 176, 208);
                            self.drawTitledPanel(g, "Настройки", true, 38, false);
                            g.setColor(12189438);
                            g.drawString("Звук", self.soundLabelX, self.soundLabelY + 2, 36);
                            // Bars 0 to soundLevel are filled, so level 3 shows four bars; level
                            // -1 shows the disabled text instead.
                            if (self.soundLevel != -1) {
                                for (int i5 = 0; i5 < self.shelfColors.length; ++i5) {
                                    g.setColor(12189438);
                                    if (i5 > self.soundLevel) {
                                        break;
                                    }

                                    g.fillRect(self.barStartX + (self.barGap + self.barWidth) * i5,
                                            self.soundLabelY - (self.barBaseHeight + i5 * self.barStepHeight) - 1,
                                            self.barWidth, self.barBaseHeight + i5 * self.barStepHeight);
                                }
                            } else {
                                g.drawString("Отключен", 88, self.soundLabelY + 2, 36);
                            }

                            self.advanceAnimation();
                            self.drawButton(g, (176 - g.getFont().stringWidth("Настройки")) / 2 - 3 - self.arrowOffset, 7 + self.engine.fontHeight / 3, 38, true);
                            self.drawButton(g, (176 + g.getFont().stringWidth("Настройки")) / 2 + 3 + self.arrowOffset, 7 + self.engine.fontHeight / 3, 38, false);
                            self.drawSoftKeys(g, false, 4);
                            switch (self.engine.pollKey()) {
                                case 1:
                                    // The test reads the old value: from -1 the decrement gives -2
                                    // and the test restores -1, while from 0 it becomes -1; key 2
                                    // mirrors this, keeping soundLevel within -1..6.
                                    self.soundLevel = self.soundLevel-- <= -1 ? -1 : self.soundLevel;
                                    break;
                                case 2:
                                    self.soundLevel = self.soundLevel++ >= 6 ? 6 : self.soundLevel;
                                    break;
                                case 131072:
                                    if (self.soundLevel >= 0) {
                                        // The level takes effect on leaving: 10 * level + 30, so 0
                                        // gives 30 and 6 gives 90, while -1 sets volume 0.
                                        self.sound.setVolume(10 * self.soundLevel + 30);
                                        self.sound.stopIfSilent();
                                    } else {
                                        self.sound.setVolume(0);
                                    }

                                    self.changeState(self.returnState);
                                    break;
                                default:
                                    break;
                            }

                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 28:
                    self = this;
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    switch (self.subState) {
                        case 0:
                            // Same layout as the music question, and case 0 falls through so the
                            // panel starts on the same frame.
                            self.hideTransition();
                            self.resetTransition();
                            self.startTransition(3, 3, -10, 855621);
                            ++self.subState;
                        case 1:
                            self.drawTransition(g);
                            if (self.transitionDone2) {
                                g.setClip(0, 0, 176, 208);
                                g.setColor(8055531);
                                g.drawString("Выйти?", 88, 208 - self.engine.fontHeight >> 1, 17);
                                MathUtil.drawText2(g, "Да", 0, 208, 12704, 56319, 36);
                                MathUtil.drawText2(g, "Нет", 176, 208, 12704, 56319, 40);
                            }

                            switch (self.engine.pollKey()) {
                                case 65536:
                                    // 65536 calls engine.midlet.stop(); 131072 returns to the main
                                    // menu.
                                    self.engine.midlet.stop();
                                    break;
                                case 131072:
                                    self.changeState(2);
                                    break;
                                default:
                                    break;
                            }

                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    self = this;
                    g.setClip(0, 0, 176, 208);
                    // Shows the exception text saved by the catch block at the top-left of the
                    // screen.
                    g.setColor(16711680);
                    g.drawString(self.errorText, 0, 0, 20);
                    g.drawString(self.errorText, 0, 0, 20);
                    break;
                case 31:
                    // Passes straight on to the scrolling text of state 34 on the next frame.
                    this.state = 34;
                    break;
                case 32:
                    // States 32 and 33 each spend one frame clearing keys before the main menu.
                    this.engine.clearKey();
                    this.state = 33;
                    break;
                case 33:
                    MathUtil.fillBox(g, 0, 0, 176, 208, 0);
                    this.engine.clearKey();
                    this.changeState(2);
                    break;
                case 34:
                    Graphics g4 = g;
                    // States 34, 35 and 38 draw only the panel and the skip label here; the
                    // scrolling itself runs inside drawDialogBox, which drawTitledPanel calls with
                    // showText set.
                    this.drawTitledPanel(g, "", true, engine.fontHeight << 1, false);
                    MathUtil.drawText2(g4, "Пропустить", 166, 198, 0, 7923455, 40);
                    break;
                case 35:
                    Graphics g1 = g;
                    this.drawTitledPanel(g, "", true, engine.fontHeight << 1, false);
                    MathUtil.drawText2(g1, "Пропустить", 166, 198, 0, 7923455, 40);
                    break;
                case 36:
                    // changeState(17) loads the title image into imageCache[4] when it is absent.
                    this.changeState(17);
                    break;
                case 37:
                    // Keys for this prompt arrive through onSelect and onBack; once the panel
                    // closes, a new panel starts and the small in-game menu (3) is shown.
                    this.scene.render(g);
                    self = this;
                    this.drawTransition(g);
                    g.setClip(0, 0, 176, 208);
                    if (self.transitionIn && self.transitionDone2) {
                        MathUtil.drawText2(g, "В главное меню?", 88, 74, 0, ScriptRunner.textColor, 17);
                        MathUtil.drawText2(g, "Да", 32, 134, 0, ScriptRunner.textColor, 36);
                        MathUtil.drawText2(g, "Нет", 144, 134, 0, ScriptRunner.textColor, 40);
                    }

                    if (!self.transitionIn && self.transitionDone2) {
                        self.resetTransition();
                        self.startTransition(3, 2, -15, 0);
                        self.changeState(3);
                    }
                    break;
                case 38:
                    Graphics g7 = g;
                    this.drawTitledPanel(g, "", true, engine.fontHeight << 1, false);
                    MathUtil.drawText2(g7, "Пропустить", 166, 198, 0, 7923455, 40);
                    break;
                default:
                    // States with no case draw nothing.
                    return;
                case 39:
                    this.drawCredits(g);
                    return;
            }

        } catch (Exception ex) {
            // The frame ends in error state 29, which draws errorText from then on.
            this.state = 29;
            this.errorText = ex.toString();
            ex.printStackTrace();
        }
    }

    /** 进入退出倒计时界面 */
    protected final void openMainMenu() {
        // Enters the exit countdown (state 8) with 99 frames and the music stopped; subState is
        // left as it was.
        state = 8;
        exitCountdown = 99;
        sound.stop();
    }

    /** 打开游戏中菜单 */
    public final void startNewGame() {
        // Acts only in play; the small menu opens with its cursor on item 3 when the engine's
        // hasSaveData is true, otherwise on item 0.
        if (this.state == 5) {
            this.changeState(3);
            if (this.engine.hasSaveData()) {
                this.smallMenuCursor = 3;
            } else {
                this.smallMenuCursor = 0;
            }

            this.resetTransition();
            this.startTransition(3, 2, -15, 0);
            this.engine.clearKey();
            // The music stays stopped until a menu screen restarts it on closing.
            if (this.sound != null) {
                this.sound.stop();
            }
        }
    }

    /**
     * True when the level's state is 4 or 5 or it is displaying; onSelect and onBack open the
     * in-game menus only when this is false.
     */
    public final boolean isLoadingDone() {
        switch (this.scene.state) {
            case 4:
            case 5:
                return true;
            default:
                if (this.scene.displaying) {
                    return true;
                }

                return false;
        }
    }

    /**
     * Draws a box whose frame-41 edges sit at centerY and centerY + height; boxes taller than 104
     * are inset by 6 pixels at each end. With showText, states 34, 35 and 38 run their scrolling
     * text inside it and other states fill its interior.
     */
    private void drawDialogBox(Graphics target, int unused1, int centerY, int width, int height, int unused2, boolean showText, boolean inverted) {
        if (height > 104) {
            centerY += 6;
            height -= 12;
        }

        if (showText) {
            switch (this.state) {
                case 34:
                case 35:
                case 38:
                    GameWorld self = this;
                    switch (dialogPhase) {
                        case 0:
                            // Phase 0 picks the text for the state, wraps it to 116 pixels and
                            // places it; with fontHeight 14 the margin is 38, the visible band
                            // runs from 38 to 170, and the first line starts at 208 - 76 + 30 =
                            // 162.
                            self.dialogSource = null;
                            switch (self.state) {
                                case 34:
                                    self.dialogSource = self.introText;
                                    break;
                                case 35:
                                    self.dialogSource = self.introTextAlt;
                                    break;
                                case 38:
                                    self.dialogSource = self.introTextLast;
                                    break;
                                default:
                                    break;
                            }

                            self.dialogLines = self.wrapText(self.dialogSource, target.getFont(), 116);
                            self.dialogStep = 5;
                            self.lineHeight = 20;
                            self.dialogMargin = (self.engine.fontHeight << 1) + 10;
                            self.dialogScrollY = 208 - (self.dialogMargin << 1) + 30;
                            ++self.dialogPhase;
                            break;
                        case 1:
                            MathUtil.setGaugeLow(0, self.gaugeLow);
                            MathUtil.setGaugeHigh(0, self.gaugeHigh);
                            // Text is clipped to the band between the margins and rises one pixel
                            // per frame through the decrement after the loop.
                            target.setClip(0, self.dialogMargin, 176, 208 - (self.dialogMargin << 1));
                            int scrollY = self.dialogScrollY;

                            for (int line = 0; line < self.dialogLines.length; ++line) {
                                if (self.state == 38) {
                                    // A line is drawn only while it lies wholly inside the band;
                                    // state 38 centres its lines, the others draw them
                                    // left-aligned at x 30.
                                    if (scrollY + line * self.lineHeight > self.dialogMargin
                                            && scrollY + (line + 1) * self.lineHeight < 208 - self.dialogMargin) {
                                        MathUtil.drawText2(target, self.dialogLines[line],
                                                88, scrollY + line * self.lineHeight, 0, 7923455, 17);
                                    }
                                } else if (scrollY + line * self.lineHeight > self.dialogMargin && scrollY + (line + 1) * self.lineHeight < 208 - self.dialogMargin) {
                                    MathUtil.drawText2(target, self.dialogLines[line], 30, scrollY + line * self.lineHeight, 0, 7923455, 20);
                                }

                                // gaugeHigh restarts at 0 when a line sits exactly one line below
                                // the top margin, then rises by 5 up to 100 while a line is within
                                // the first lineHeight pixels of the band, where fillStripeAlpha
                                // is drawn over it.
                                if (scrollY + line * self.lineHeight == self.lineHeight + self.dialogMargin) {
                                    self.gaugeHigh = 0;
                                    MathUtil.setGaugeHigh(0, self.gaugeHigh);
                                }

                                // 上边缘渐隐
                                if (scrollY + line * self.lineHeight > self.dialogMargin && scrollY + line * self.lineHeight < self.lineHeight + self.dialogMargin) {
                                    MathUtil.fillStripeAlpha(target, 0, 176, 0, scrollY + line * self.lineHeight, 176, self.lineHeight, true);
                                    self.gaugeHigh += self.dialogStep;
                                    if (self.gaugeHigh > 100) {
                                        self.gaugeHigh = 100;
                                    }
                                }

                                // The bottom edge mirrors the top: gaugeLow restarts at 100 at the
                                // lower line position and falls by 5 to 0 while fillStripe is
                                // drawn over a line near the bottom.
                                if (scrollY + line * self.lineHeight == 208 - self.lineHeight - self.dialogMargin) {
                                    self.gaugeLow = 100;
                                    MathUtil.setGaugeLow(0, self.gaugeLow);
                                }

                                // 下边缘渐显
                                if (scrollY + line * self.lineHeight < 208 - self.dialogMargin - self.lineHeight
                                        && scrollY + line * self.lineHeight > 208 - self.dialogMargin - (self.lineHeight << 1)) {
                                    MathUtil.fillStripe(target, 0, 176, 0, scrollY + line * self.lineHeight, 176, self.lineHeight, true);
                                    self.gaugeLow -= self.dialogStep;
                                    if (self.gaugeLow < 0) {
                                        self.gaugeLow = 0;
                                    }
                                }
                            }

                            --self.dialogScrollY;
                            break;
                        default:
                            break;
                    }

                    // 文字全部滚出后切换状态
                    if (self.dialogScrollY + (self.dialogLines.length - 1) * self.lineHeight < self.dialogMargin && self.dialogPhase == 1 &&
                            self.dialogScrollY + (self.dialogLines.length - 1) * self.lineHeight < 208) {
                        self.dialogPhase = 0;
                        self.dialogSource = null;

                        for (int k = 0; k < self.dialogLines.length; ++k) {
                            self.dialogLines[k] = null;
                        }

                        self.dialogLines = null;
                        switch (self.state) {
                            case 34:
                                self.changeState(5);
                                self.resetTransition();
                                self.startTransition(3, 2, -15, 0);
                                self.chapter = 0;
                                saveData.clear();
                                self.enterGame();
                                self.captureTime();
                                break;
                            case 35:
                                self.changeState(38);
                                break;
                            case 38:
                                self.changeState(2);
                                break;
                            default:
                                break;
                        }
                        // This break leaves the state switch, so no key is polled on the frame the
                        // text ends.
                        break;
                    }

                    // 按返回键跳过
                    switch (self.engine.pollKey()) {
                        // 131072 skips the text: state 34 starts chapter 0 at once, while 35 and
                        // 38 both go straight to the main menu.
                        case 131072:
                            self.dialogPhase = 0;
                            switch (self.state) {
                                case 34:
                                    self.changeState(5);
                                    self.chapter = 0;
                                    saveData.clear();
                                    self.enterGame();
                                    self.captureTime();
                                    break;
                                case 35:
                                    self.changeState(2);
                                    break;
                                case 38:
                                    self.changeState(2);
                                    break;
                                default:
                                    break;
                            }

                            self.dialogSource = null;

                            for (int k = 0; k < self.dialogLines.length; ++k) {
                                self.dialogLines[k] = null;
                            }

                            self.dialogLines = null;
                            self.engine.clearKey();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Fills the box interior, leaving room at both ends for the frame-41 edges
                    // whose size getFrameDurations(41) supplies.
                    target.setColor(855621);
                    target.fillRect(0, centerY + animator.getFrameDurations(41) - 4, 176,
                            height - 2 * (animator.getFrameDurations(41) - 4));
                    break;
            }
        }

        // State 21 skips the edges; each edge is painted twice, the first call with the sign bit
        // set in the frame argument, and the lower edge always carries bit 30, as does the upper
        // one when inverted.
        if (this.state != 21) {
            if (!inverted) {
                this.animator.paint(target, 88, centerY, 41 | Integer.MIN_VALUE);
                this.animator.paint(target, 88, centerY, 41);
            } else {
                this.animator.paint(target,
                        88, centerY + this.animator.getFrameDurations(41), 41 | Integer.MIN_VALUE | 1073741824);
                this.animator.paint(target,
                        88, centerY + this.animator.getFrameDurations(41), 41 | 1073741824);
            }

            this.animator.paint(target, 88, centerY + height, 41 | Integer.MIN_VALUE | 1073741824);
            this.animator.paint(target, 88, centerY + height, 41 | 1073741824);
            target.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Paints only the upper frame-41 edge at y, as the same two-call pair drawDialogBox uses.
     */
    private void drawFrame(Graphics g, int unusedArg1, int y, int unused, boolean unusedArg2) {
        this.animator.paint(g, 88, y, 41 | Integer.MIN_VALUE);
        this.animator.paint(g, 88, y, 41);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * true paints frame 4 at the bottom-left corner (0, 190); false paints it against the right
     * edge, offset by frame 4's reported sizes and with bit 30 set.
     */
    private void drawSoftKeys(Graphics g, boolean leftKey, int unused) {
        if (leftKey) {
            this.animator.paint(g, 0, 190, 4);
        } else {
            this.animator.paint(g,
                    176 - animator.getFrameIndices(4),
                    190 + animator.getFrameDurations(4), 4 | 1073741824);
        }

        g.setClip(0, 0, 176, 208);
    }

    /**
     * pressed selects the sign-bit variant of the frame; callers pass true for left arrows and
     * false for right ones.
     */
    private void drawButton(Graphics g, int x, int y, int frame, boolean pressed) {
        if (pressed) {
            this.animator.paint(g, x, y, frame | Integer.MIN_VALUE);
        } else {
            this.animator.paint(g, x, y, frame);
        }

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Slots are numbered from 1 here; any other value gives "X".
     */
    private String getNumberPrefix(int slotIndex) {
        switch (slotIndex) {
            case 1:
                return "1.";
            case 2:
                return "2.";
            case 3:
                return "3.";
            default:
                return "X";
        }
    }

    /**
     * Clears the screen, draws a box from fontHeight + 10 down to bottomMargin above the bottom,
     * and centres the title at y 7; with fontHeight 14 and bottomMargin 28 the box is 208 - 28 -
     * 24 = 156 tall, so drawDialogBox insets it.
     */
    private void drawTitledPanel(Graphics g, String title,
                                 boolean showBorder, int bottomMargin, boolean highlighted) {
        MathUtil.fillBox(g, 0, 0, 176, 208, 0);
        drawDialogBox(g, 88, this.engine.fontHeight + 10, 176, 208 - bottomMargin - (this.engine.fontHeight + 10),
                41, true, highlighted);
        g.setClip(0, 0, 176, 208);
        g.setColor(8694783);
        g.drawString(title, 88, 7, 17);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shows two of the three slots: slots 0 and 1 while slotCursor is 0 or 1, slots 1 and 2 when
     * it is 2, with the highlight on the matching row.
     */
    private void drawSlotList(Graphics g) {
        int listTop = this.engine.fontHeight + 30;
        int rowHeight = (this.engine.fontHeight << 1) + 10;

        this.drawTitledPanel(g, "Слоты", true, 46, false);
        if (this.state == 24 || this.state == 22) {
            this.drawSoftKeys(g, true, 4);
            this.drawSoftKeys(g, false, 4);
        }

        // 最多显示两行，第三个槽选中时高亮在第二行
        int highlightRow = this.slotCursor;
        if (this.slotCursor > 1) {
            highlightRow = 1;
        }

        g.setColor(7416412);
        g.fillRect(0, listTop + highlightRow * rowHeight - 2,
                168, (this.engine.fontHeight << 1) + 8);
        g.setColor(65535);
        // A 5-pixel track at x 168 with a thumb in one of three positions; with fontHeight 14,
        // listTop is 44 and the thumb for slots 1 and 2 is (208 - 88 - 30) / 3 = 30 pixels tall.
        g.drawRect(168, listTop, 5, 208 - (listTop << 1) - 16);

        switch (this.slotCursor) {
            case 0:
                g.fillRect(168, listTop + 2, 5, (208 - (listTop << 1) - 10) / 3);
                break;
            case 1:
                g.fillRect(168, listTop + (208 - (listTop << 1) - 10) / 3,
                        5, (208 - (listTop << 1) - 30) / 3);
                break;
            case 2:
                g.fillRect(168, listTop + ((208 - (listTop << 1) - 10) / 3 << 1),
                        5, (208 - (listTop << 1) - 30) / 3);
                break;
            default:
                break;
        }

        // The label buffer is created on first use and emptied before each slot's label and after
        // the list.
        if (this.labelBuffer == null) {
            this.labelBuffer = new StringBuffer("");
        }

        if (this.slotCursor < 2) {
            for (int slot = 0; slot < 2; ++slot) {
                if (this.labelBuffer.length() == 0) {
                    this.labelBuffer = this.labelBuffer.append("").append(this.getNumberPrefix(slot + 1)).append("Место: ");
                } else {
                    this.labelBuffer.delete(0, this.labelBuffer.length());
                    this.labelBuffer = this.labelBuffer.append("").append(this.getNumberPrefix(slot + 1)).append("Место: ");
                }

                MathUtil.drawText2(g, this.labelBuffer.toString(),
                        88 - charWidth, listTop + slot * rowHeight, 0, 16777215, 24);
                MathUtil.drawText2(g, this.slotLabels[slot] != null ? this.slotLabels[slot] : "-1-",
                        88 - charWidth, listTop + slot * rowHeight, 0, 16777215, 20);
                // A filled slot shows its two stat numbers on a second line; an empty slot shows
                // "-1-" and an empty second line.
                MathUtil.drawText2(g, this.slotLabels[slot] != null ? (new StringBuffer()).append(this.slotStats[slot << 1]).append(" Вр:").append(this.slotStats[(slot << 1) + 1]).append(" Сохр.").toString() : "",
                        88 - charWidth, listTop + slot * rowHeight + this.engine.fontHeight + 5, 0, 16777215, 20);
            }
        } else {
            for (int slot = 1; slot < 3; ++slot) {
                if (this.labelBuffer.length() == 0) {
                    this.labelBuffer = this.labelBuffer.append("").append(this.getNumberPrefix(slot + 1)).append("Место: ");
                } else {
                    this.labelBuffer.delete(0, this.labelBuffer.length());
                    this.labelBuffer = this.labelBuffer.append("").append(this.getNumberPrefix(slot + 1)).append("Место: ");
                }

                MathUtil.drawText2(g, this.labelBuffer.toString(),
                        88 - charWidth, listTop + (slot - 1) * rowHeight, 0, 16777215, 24);
                MathUtil.drawText2(g, this.slotLabels[slot] != null ? this.slotLabels[slot] : "-1-",
                        88 - charWidth, listTop + (slot - 1) * rowHeight, 0, 16777215, 20);
                MathUtil.drawText2(g, this.slotLabels[slot] != null ? (new StringBuffer()).append(this.slotStats[slot << 1]).append(" Вр:").append(this.slotStats[(slot << 1) + 1]).append(" Сохр.").toString() : "",
                        88 - charWidth, listTop + (slot - 1) * rowHeight + this.engine.fontHeight + 5, 0, 16777215, 20);
            }
        }

        this.labelBuffer.delete(0, this.labelBuffer.length());
    }

    /**
     * States 2 and 3 start a 10-frame message countdown that drawScreen runs down; other states
     * only set buyState.
     */
    private void setShopState(int buyState) {
        switch (buyState) {
            case 2:
            case 3:
                this.noMoneyTimer = 10;
                break;
            default:
                break;
        }
        this.buyState = buyState;
    }

    /**
     * True only while a purchase is under way and the panel has finished its animation, i.e. the
     * dialog is fully open.
     */
    private boolean canBuy() {
        if (this.transitionDone2 && this.buying) {
            return true;
        }
        return false;
    }

    /** 绘制物品说明，超出可见行数时自动滚动 */
    private void drawWrappedText(Graphics g, int selectedIndex) {
        g.setClip(0, 0, 176, 208);
        // moveTimer 0 wraps the description again; case 0 falls through so the new text is drawn
        // on the same frame.
        switch (this.moveTimer) {
            case 0:
                this.wrappedLines = null;
                this.lineScroll = 0;
                // With titleHeight 33 and iconY 124, the panel is 208 - 33 - 124 - 10 = 41 pixels
                // and holds 41 / 19 = 2 lines; the result is then kept within 1..2.
                this.panelHeight = 208 - this.titleHeight - this.iconY - 10;
                this.maxLines = this.panelHeight / (this.engine.fontHeight + 5);
                this.textY = this.iconY + this.engine.fontHeight;
                this.textX = this.listX + this.animator.getFrameIndices(1) + 10;
                this.textWidth = 176 - this.textX - 20;
                // The inventory (19) reads itemDescriptions by item id and the shop (20) calls
                // getDescription by row; both wrap with the level overlay's wrapText.
                switch (this.state) {
                    case 19:
                        this.wrappedLines = this.scene.overlay.wrapText(
                                this.scene.background.itemDescriptions[selectedIndex], g.getFont(), this.textWidth);
                        break;
                    case 20:
                        this.wrappedLines = this.scene.overlay.wrapText(
                                this.scene.background.getDescription(selectedIndex), g.getFont(), this.textWidth);
                        break;
                    default:
                        break;
                }

                if (this.maxLines >= 2) {
                    this.maxLines = 2;
                }

                if (this.maxLines == 0) {
                    this.maxLines = 1;
                }

                this.lineTick = 0;
                ++this.moveTimer;
            case 1:
                g.setColor(8694783);
                for (int line = this.lineScroll; line < this.wrappedLines.length && line <= this.lineScroll + (this.maxLines - 1);
                     ++line) {
                    g.drawString(this.wrappedLines[line], this.textX,
                            this.textY + (line - this.lineScroll) * (this.engine.fontHeight + 5), 36);
                }

                // Every 16 frames the view moves down a line and, after the last full window, back
                // to the top; three lines with two visible cycle 0, 1, 0.
                ++this.lineTick;
                if (this.lineTick > 15) {
                    if (this.lineScroll < this.wrappedLines.length - this.maxLines) {
                        ++this.lineScroll;
                    } else {
                        this.lineScroll = 0;
                    }

                    this.lineTick = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the dialog to one item and opens the panel in two steps sized for three text rows and
     * the frames, at least 14 pixels each; with fontHeight 14 and a frame size of 10, (42 + 32 +
     * 20) / 4 = 23.
     */
    private void startPurchase() {
        this.buyCount = 1;
        this.leftArrowOn = false;
        this.rightArrowOn = true;
        this.priceTotal = 0;
        // hideTransition then resetTransition leaves transitionDone2 true and slideMode 0, the
        // conditions startTransition needs to set up a new panel.
        this.hideTransition();
        this.resetTransition();
        this.menuSlideSteps = 2;
        this.blinkPhase = 0;
        this.menuSlide = (this.engine.fontHeight * 3 + 32 + (this.animator.getFrameDurations(41) << 1))
                / (this.menuSlideSteps << 1);
        if (this.menuSlide < 14) {
            this.menuSlide = 14;
        }

        this.startTransition(3, this.menuSlideSteps, -this.menuSlide, 855621);
    }

    private void advanceAnimation() {
        // blinkPhase cycles 0..2 and arrows sit 4 pixels out on phase 1 and 2 pixels otherwise,
        // one frame out and two in.
        this.blinkPhase = (this.blinkPhase + 1) % 3;
        if (this.blinkPhase == 1) {
            this.arrowOffset = 4;
            return;
        }
        this.arrowOffset = 2;
    }

    /**
     * A call with the current mode does nothing, and an open panel is first marked closing; the
     * new panel is set up only while transitionDone2 is true, so callers run resetTransition
     * beforehand.
     */
    protected final void startTransition(int mode, int steps, int scale, int mask) {
        if (this.slideMode == mode) {
            return;
        }

        if (this.transitionIn) {
            this.hideTransition();
        }

        if (this.transitionDone2) {
            this.slideMode = mode;
            this.slideType = 41;
            this.slideSteps = steps;
            this.slideScale = scale;
            this.transitionIn = true;
            this.transitionDone2 = false;
            this.slideMask = mask;
            switch (this.slideMode) {
                case 1:
                    this.slideFlag = 1073741824;
                    this.slideFrom = 0;
                    this.slideTo = 208;
                    return;
                case 2:
                    this.slideFlag = 1073741824;
                    this.slideFrom = 0;
                    this.slideTo = 208;
                    return;
                case 3:
                    this.slideFlag = 0;
                    this.slideFrom = 104;
                    this.slideTo = 104;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the panel closed and finished, at position 0 with no mode, so the next startTransition
     * is accepted.
     */
    protected final void resetTransition() {
        this.slideMode = 0;
        this.slidePos = 0;
        this.transitionIn = false;
        this.transitionDone2 = true;
    }

    /**
     * Starts closing: drawTransition then lowers slidePos each frame and sets transitionDone2 at
     * 0, which screens test as !transitionIn && transitionDone2.
     */
    protected final void hideTransition() {
        this.transitionIn = false;
        this.transitionDone2 = false;
    }

    protected final void drawTransition(Graphics g) {
        // Nothing is drawn until startTransition has set slideType to 41.
        if (this.slideType != 41) {
            return;
        }

        // slidePos climbs to slideSteps while opening and falls to 0 while closing; at 0 nothing
        // is drawn that frame.
        if (this.transitionIn) {
            ++this.slidePos;
            if (this.slidePos >= this.slideSteps) {
                this.slidePos = this.slideSteps;
                this.transitionDone2 = true;
            }
        } else {
            --this.slidePos;
            if (this.slidePos <= 0) {
                this.slidePos = 0;
                this.transitionDone2 = true;
                return;
            }
        }

        switch (this.slideMode) {
            case 1:
                MathUtil.fillBox(g, 0, this.slideFrom, 176,
                        this.slidePos * this.slideScale - 5, this.slideMask);
                MathUtil.fillBox(g, 0, this.slideTo + this.slidePos * -this.slideScale + 5,
                        176, this.slidePos * this.slideScale, this.slideMask);
                break;
            case 2:
                MathUtil.fillBox(g, 0, this.slideTo + this.slidePos * -this.slideScale + 5,
                        176, this.slidePos * this.slideScale, this.slideMask);
                break;
            // With scale -10 at step 3, the fill starts at 104 - 30 + 5 = 79 and is 60 - 10 = 50
            // tall, ending at 129, while the edges are painted at 74 and 134.
            case 3:
                MathUtil.fillBox(g, 0, this.slideFrom + this.slidePos * this.slideScale + 5,
                        176, (this.slidePos * -this.slideScale << 1) - 10, this.slideMask);
                break;
            default:
                break;
        }

        // Mode 2 draws only the edge at slideTo; the other modes also draw the edge at slideFrom.
        if (this.slideMode != 2) {
            this.animator.paint(g, 88, this.slideFrom + this.slidePos * this.slideScale,
                    this.slideType | this.slideFlag | Integer.MIN_VALUE);
            this.animator.paint(g, 88, this.slideFrom + this.slidePos * this.slideScale,
                    this.slideType | this.slideFlag);
        }

        // The slideTo edge flips bit 30 relative to the slideFrom edge.
        this.animator.paint(g, 88, this.slideTo + this.slidePos * -this.slideScale,
                this.slideType | (this.slideFlag | Integer.MIN_VALUE) ^ 1073741824);
        this.animator.paint(g, 88, this.slideTo + this.slidePos * -this.slideScale,
                this.slideType | this.slideFlag ^ 1073741824);
    }

    /**
     * Paints frame 3 offset pixels either side of x 88, the right one with the sign bit set.
     */
    protected final void drawSideArrows(Graphics g, int y, int offset) {
        this.animator.paint(g, 88 - offset, y, 3);
        this.animator.paint(g, offset + 88, y, Integer.MIN_VALUE | 3);
    }

    /**
     * blinkCounter runs 6 down to 1, and on 4 to 6 the arrows sit 3 pixels further out, so they
     * shift every three frames; on the credits page (39) only the arrows pointing to an existing
     * page are drawn.
     */
    private void drawBlink(Graphics g, int y, int offset, int frame) {
        --this.blinkCounter;
        if (this.blinkCounter < 1) {
            this.blinkCounter = 6;
        }

        if (this.blinkCounter > 3) {
            this.arrowShift = 3;
        } else {
            this.arrowShift = 0;
        }

        if (this.state != 39) {
            this.animator.paint(g, 88 - offset - this.arrowShift, y, 3);
            this.animator.paint(g, offset + 88 + this.arrowShift, y,
                    Integer.MIN_VALUE | 3);
        } else if (this.creditsCursor == 0) {
            if (this.creditsPages > 1) {
                this.animator.paint(g, offset + 88 + this.arrowShift, y,
                        Integer.MIN_VALUE | 3);
            }
        } else if (this.creditsCursor > 0 && this.creditsCursor < this.creditsPages - 1) {
            this.animator.paint(g, 88 - offset - this.arrowShift, y, 3);
            this.animator.paint(g, offset + 88 + this.arrowShift, y,
                    Integer.MIN_VALUE | 3);
        } else if (this.creditsCursor == this.creditsPages - 1) {
            this.animator.paint(g, 88 - offset - this.arrowShift, y, 3);
        }

    }

    /**
     * Sets up the overlay panel or a resource for some target states, then switches and resets
     * subState so the new screen repeats its setup step.
     */
    private void changeState(int newState) {
        switch (newState) {
            case 3:
                this.resetTransition();
                this.startTransition(3, 2, -15, 0);
                if (this.scene != null && this.scene.getActor(0) != null) {
                }
                break;
            case 5:
                if (this.scene != null && this.scene.getActor(0) != null) {
                }
                break;
            case 17:
                // The title image is loaded only when absent; state 17 drops it on leaving.
                if (GameCanvas.imageCache[4] == null) {
                    GameCanvas.imageCache[4] = ResourceReader.loadImage("/res/img.bin", 4);
                }
                break;
            case 18:
                this.resetTransition();
                this.startTransition(3, 2, -15, 0);
                if (this.scene != null && this.scene.getActor(0) != null) {
                }
                break;
            case 37:
                this.resetTransition();
                this.startTransition(3, 2, -25, 0);
                break;
            default:
                break;
        }

        this.state = newState;
        this.subState = 0;
    }

    /**
     * Marks the start of the current timing session in whole seconds; saveProgress adds the time
     * since this mark.
     */
    private void captureTime() {
        sessionStart = System.currentTimeMillis() / 1000L;
    }

    /**
     * stats hold hours then minutes, as saveProgress writes them: {1, 2} restores (60 + 2) * 60 =
     * 3720 seconds, and the session restarts from now.
     */
    private void restoreTime(int[] stats) {
        playedSeconds = (stats[0] * 60 + stats[1]) * 60;
        this.captureTime();
    }

    /**
     * 文本换行方法
     *
     * 将长文本按照指定宽度自动分割成多行
     *
     * @param text     待分割的文本
     * @param font     显示使用的字体
     * @param maxWidth 每行最大宽度（像素）
     * @return 分割后的行字符串数组
     */
    public final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        } else {
            int widthPerChar = maxWidth - charWidth; // 可用宽度
            int totalLength = text.length();          // 文本总长度
            // The array is sized from the whole text's width: 300 pixels over 116 - 6 = 110 usable
            // pixels gives 300 / 110 + 1 = 3 lines, and scrollOffset keeps this estimate.
            this.scrollOffset = font.substringWidth(text, 0, totalLength) / widthPerChar + 1; // 估算行数
            String[] lines = new String[this.scrollOffset]; // 行数组
            int lineIndex = 0;  // 行索引
            int begin = 0;      // 当前行起始位置
            int end = 0;        // 当前行结束位置
            int tempLen = 0;    // 临时宽度变量

            try {
                // 遍历整个文本进行分行
                while(end <= totalLength) {
                    // Each line grows one character at a time until its width reaches widthPerChar
                    // or the text ends; lines break at any character, not only at spaces, and the
                    // next line starts where this one stopped.
                    do {
                        tempLen = font.substringWidth(text, begin, end - begin);
                        ++end;
                    } while(tempLen < widthPerChar && end <= totalLength);

                    // 当宽度超过限制时，保存当前行
                    lines[lineIndex] = text.substring(begin, end - 1);
                    begin = end - 1;
                    ++lineIndex;
                }

                // 如果实际行数小于预估行数，创建精确大小的数组
                if (lineIndex < lines.length) {
                    String[] trimmed = new String[lineIndex];

                    for(int k = 0; k < lineIndex; ++k) {
                        trimmed[k] = lines[k];
                    }

                    return trimmed;
                } else {
                    return lines;
                }
            } catch (Exception ex) {
                // 异常处理：返回错误调试信息
                String[] errInfo = new String[5];
                // Any exception while splitting returns five lines describing the loop variables
                // in place of the text.
                errInfo[0] = "divDialogStr: end = " + end;
                errInfo[1] = " length = " + totalLength;
                errInfo[2] = " begin = " + begin;
                errInfo[3] = " templen = " + tempLen;
                errInfo[4] = " index = " + lineIndex;
                return errInfo;
            }
        }
    }

    /**
     * 推广界面绘制方法
     *
     * @param g 图形上下文
     */
    private void drawCredits(Graphics g) {
        boolean leave = false;
        int lineSpacing = this.engine.fontHeight + 1; // 行距
        // Lines that fit below the first image and title, less one; with an image 40 pixels tall
        // and fontHeight 14, (208 - 57) / 15 - 1 = 9.
        int linesToShow = (208 - (GameCanvas.adImages[0].getHeight() + 2 + lineSpacing)) / lineSpacing - 1; // 可见行数
        GameCanvas.adImages[0].getHeight();
        GameCanvas.adImages[0].getHeight();

        // 计算折行文本
        String[] lines = this.wrapText(this.creditsText, g.getFont(), 176 - 2 * charWidth);

        // 计算总页数
        if (lines.length % linesToShow == 0) {
            this.creditsPages = lines.length / linesToShow;
        } else {
            this.creditsPages = lines.length / linesToShow + 1;
        }

        String title = new String("Новая игра на");
        MathUtil.fillBox(g, 0, 0, 176, 208, 0);
        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
        g.drawString("Далее играть", 0, 208, 36);
        g.drawString("Перейти", 176, 208, 40);
        // 绘制当前页文本
        for (int line = this.creditsCursor * linesToShow; this.creditsCursor * linesToShow <= line && line < (this.creditsCursor + 1) * linesToShow && line < lines.length; ++line) {
            MathUtil.drawText2(g, lines[line], charWidth, GameCanvas.adImages[0].getHeight() + this.engine.fontHeight + (line - this.creditsCursor * linesToShow) * lineSpacing, 0, 65280, 20);
        }

        g.setColor(65280);
        g.drawString(title, 88, GameCanvas.adImages[0].getHeight() + 2, 17);
        // 动画效果
        if (this.animTick % 20 >= 0 && this.animTick % 20 < 6) {
            g.drawImage(GameCanvas.adImages[0], (176 - GameCanvas.adImages[0].getWidth()) / 2, 0, 20);
            ++this.animTick;
        } else if (this.animTick % 20 >= 6 && this.animTick % 20 < 12) {
            g.drawImage(GameCanvas.adImages[1], (176 - GameCanvas.adImages[1].getWidth()) / 2, 0, 20);
            ++this.animTick;
        } else if (this.animTick % 20 >= 12 && this.animTick % 20 < 20) {
            g.drawImage(GameCanvas.adImages[2], (176 - GameCanvas.adImages[2].getWidth()) / 2, 0, 20);
            ++this.animTick;
        }

        // drawBlink shows only the arrows pointing toward existing pages on this screen.
        this.drawBlink(g, 208 - this.engine.fontHeight, 10, 3);
        // 处理按键事件
        switch (this.engine.pollKey()) {
            // Keys 1 and 2 move between pages within 0..creditsPages - 1.
            case 1:
                --this.creditsCursor;
                if (this.creditsCursor <= 0) {
                    this.creditsCursor = 0;
                }
                break;
            case 2:
                ++this.creditsCursor;
                if (this.creditsCursor >= this.creditsPages) {
                    this.creditsCursor = this.creditsPages - 1;
                }
                break;
            // 65536 starts loading the current chapter and, through leave, frees the three images
            // and resets the paging.
            case 65536:
                this.enterGame();
                leave = true;
                break;
            case 131072:
                try {
                    // platformRequest returning true means the MIDlet must exit before the request
                    // is served, so the MIDlet is then destroyed; any exception from the request
                    // is ignored.
                    if (((MIDlet)this.engine.midlet).platformRequest("http://translator.example")) {
                        ((MIDlet)this.engine.midlet).notifyDestroyed();
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }

        // 退出清理
        if (leave) {
            // The three images are dropped when this page is left, and paging restarts from the
            // first page next time.
            GameCanvas.adImages[0] = null;
            GameCanvas.adImages[1] = null;
            GameCanvas.adImages[2] = null;
            this.creditsCursor = 0;
            this.creditsPages = 0;
            this.engine.clearKey();
        }

    }
}

/*
 * Runs the game's screens from one integer, state. render is called once per frame and switches on
 * it; each handler draws its screen, reads one key code from engineCanvas and may set a new state
 * for the next frame. Startup loading (runLoading) and level loading (updateSceneStep) advance the
 * shared counter GameScene.loadStep by one step per frame, and along the way they create
 * gameLogic, levelData, saveStore and currentScene, which most other methods assume exist. During
 * play the class draws the HUD, queues short messages in a ten-slot ring buffer, turns equipped
 * items into the static rate fields and records quest progress. The save and load methods copy
 * state between gameLogic, levelData, the hero and fixed byte offsets of several saveStore
 * records, and saveGame and applyLoadedGame call them in a set order.
 */
package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.engine.PointerInput;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;

/**
 * Implements com.obvilio.engine.Drawable. The engine canvas passed to the constructor supplies
 * every key code, input reset, fontHeight and midlet that this class uses.
 */
public final class GameScreen implements com.obvilio.engine.Drawable {
  /**
   * Created in runLoading step 16 and null before it. Steps 17 to 29 and almost every in-game
   * method dereference it.
   */
  public GameCanvas gameLogic;
  /**
   * Taken from gameLogic.getDeck() at runLoading step 29. Quest, item and cooldown lookups all go
   * through it.
   */
  public GameData levelData;
  public com.obvilio.engine.Sprite menuSprite;
  public com.obvilio.engine.Sprite bannerSprite;
  public com.obvilio.engine.Sprite uiSprites;
  public com.obvilio.engine.Sprite digitSprite;
  /**
   * Set to {4, 1, 13, -1} at runLoading step 30, where -1 marks an empty entry. tickCooldowns
   * walks it and getSlots(0) returns it.
   */
  public int quickSlots[];
  /**
   * Six entries. menuIndex picks the single label drawn by drawMainMenuItem, and
   * handleMainMenuSelect maps the same index to its cases 0 to 5.
   */
  private static final String mainMenuItems[] = {"\u65b0\u7684\u6e38\u620f", 
                    "\u8bfb\u53d6\u5b58\u6863", "\u58f0\u97f3\u8bbe\u7f6e", 
                    "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
  /**
   * Four entries, whose positions match cases 0 to 3 of the pauseMenuCursor switch in
   * drawPauseMenu.
   */
  private static final String pauseMenuItems[] = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
  /**
   * Fixed at the array length. drawPauseMenu uses it as the upper bound for cursor wrap-around.
   */
  private int pauseMenuCount = pauseMenuItems.length;
  private int pauseMenuCursor;
  public static String editMenuItems[] = {"\u5957\u62db\u7f16\u8f91", "\u5c5e\u6027\u8c03\u6574", 
                    "\u9053\u5177\u8c03\u6574", "\u4efb\u52a1\u5217\u8868", 
                    "\u4e16\u754c\u5730\u56fe"};
  /**
   * Index into levelNames and the level GameScene.load builds. beginGame sets it to 14, or to 0
   * for the level chooser, and a saved game restores it from index byte 0.
   */
  public static int levelIndex;
  public static int lastLevelIndex = -1;
  /**
   * Indexed by levelIndex in drawLevelSelect and drawStoryText. There are 33 entries and several
   * are empty strings, which draw as blank text.
   */
  public static String levelNames[] = {
                    "\u9ad8\u8001\u5e84",
                    "\u4e94\u6307\u5c71", 
                    "\u65b9\u5bf8\u5c71",
                    "\u82b1\u679c\u5c71",
                    "\u4e94\u5e84\u89c2", 
                    "\u72ee\u9a7c\u5cad",
                    "\u706b\u7130\u5c71", 
                    "\u76d8\u4e1d\u6d1e",
                    "\u7476\u6c60",
                    "\u5357\u5929\u95e8", 
                    "\u7075\u5bb5\u6bbf",
                    "\u87e0\u6843\u56ed",
                    "\u5e7f\u5bd2\u5bab", 
                    "\u957f\u5bff\u5c71\u5f84",
                    "\u5e8f\u7ae0\u4e00", 
                    "\u5929\u5bab\u957f\u5eca",
                    "\u515c\u7387\u5bab\u504f\u6bbf",
                    "\u5e8f\u7ae0\u4e8c",
                    "\u6843\u82b1\u6e90", 
                    "\u50b2\u6765\u90ca\u5916",
                    "\u767d\u9aa8\u5cad",
                    "\u86ee\u8352\u4e4b\u5730",
                    "\u6708\u5149\u5cad",
        "",                    "\u521d\u5165\u6c5f\u6e56", "", "",
        "", "",
        "",                    "", "", ""
  };
  /**
   * Cursor of the title menu. It is reset to 0 at runLoading step 29 and on return from the pause
   * menu, and set to 1 after game over.
   */
  private int menuIndex;
  /**
   * Whole text of the current help, about or paged text screen, filled by
   * ResourceReader.readString. It is set to null when those screens close.
   */
  private String tipLine;
  /**
   * Start of the visible page within tipLine. Paging moves it by textFileInfo[1], and it is reset
   * to 0 on open and on exit.
   */
  private int textOffset;
  /**
   * State to return to after the sound settings or help screen. drawSoundSettings and drawHelpText
   * compare it with 2 (title) and 3 (pause).
   */
  private int returnState;
  /**
   * The screen code render switches on. A change made during a frame takes effect on the next
   * render call.
   */
  public  int state;
  /**
   * Increased once per render. drawLevelSelect takes it modulo 6 to make the arrows blink.
   */
  public  int frameCount;
  protected com.obvilio.engine.GameCanvas engineCanvas;
  public GameScene currentScene;
  public com.obvilio.util.SaveData saveStore;
  /**
   * 99 ints read as (owner, key) pairs at even/odd positions, with -1 for an empty slot.
   * addUnlocks fills the first empty pair and isRecorded scans up to the first empty one.
   */
  public int unlockPairs[];
  public static int menuTick = 0;
  private app.media.SoundPlayer soundPlayer;
  /**
   * Filled by ResourceReader.readString. Entry 0 is compared with entry 1 to find the page count,
   * entry 1 is the step textOffset moves by, and entries 1 to 4 are passed on to
   * GraphicsUtil.drawWrappedText.
   */
  private static int textFileInfo[] = new int[5];
  public static int playerSlot;
  public static int saveSlot;
  public static int selection;
  public int introFlag = 0;
  int animTick = 0;
  private com.obvilio.engine.SpriteData titleAnim;
  private  int bgFrame;
  /**
   * Vertical offset of the title menu bar. It starts at 55, which puts the bar at y 320 just below
   * the screen, and drawTitleScreen animates it to 0.
   */
  public int titleOffsetY = 55;
  /**
   * 0 while the menu slides up, 1 while it drops back, 2 when it rests. Title-menu keys are read
   * only in state 2.
   */
  public int titleState = 0;
  /**
   * The five request flags are set to 1 by pollRequests when CodeInput.matchCode reports entry 1
   * to 4 (load, settings, help) or 0 and 4 (new game, about). newGameRequested enables the key-128
   * shortcuts, and aboutRequested makes resetGame call gameLogic.setupGame().
   */
  public int loadRequested;
  public int settingsRequested;
  public int helpRequested;
  public int newGameRequested;
  public int aboutRequested;
  /**
   * 0 until the key-128 title shortcut has rebuilt the arrays once. runLoading step 0 clears it
   * again.
   */
  private   int initStage;
  /**
   * When true, beginGame opens the level chooser (state 16) instead of a level, and startNewGame
   * skips the overwrite-save prompt. startLevel clears it.
   */
  private   boolean pendingFlag;
  /**
   * soundLevel runs from 0 to soundMax and the player volume is soundLevel * 20, so level 3 gives
   * 60. soundSaved holds the last confirmed level, which cancel restores in drawSoundSettings.
   */
  int soundLevel;
  int soundMax;
  int soundToggle;
  int soundSaved;
  int soundCommitted;
  private   int introX;
  private   int introY;
  private   int shakeX;
  private   int shakeY;
  private   int introTimer;
  private   int introStage;
  private   int introTargetX;
  private   int introEndY;
  private   int introEndShade;
  private   int introShade;
  private   boolean introDone;
  private   int introFrame;
  private   int introAnimFrame;
  private   int introPointIndex;
  private   int introCounter;
  /**
   * Six (x, y) pairs. Intro stage 1 moves the glow through them, two entries per step, and stops
   * at the last pair (120, 130).
   */
  private   int introPoints[] = {220, 100, 150, 95, 70, 97, 20, 120, 70, 128, 120, 130};
  /**
   * Seven loading-screen tips. drawStoryText picks one at random on the first load and shows the
   * next one on each later load.
   */
  private String[] tipTexts = {"\u6740\u732a\u5200\u6cd5\u662f\u5f20\u98de\u6240\u521b\uff0c\u636e\u8bf4\u8fd8\u6709\u4e00\u5f0f\u5200\u6311\u4e7e\u5764\u9690\u85cf\u5728\u5200\u6cd5\u4e2d\u65e0\u4eba\u5f97\u7aa5\u3002",
            "\u5347\u7ea7\u540e\u8981\u5408\u7406\u5730\u5206\u914d\u5c5e\u6027\u70b9\uff0c\u4e0d\u7136\u662f\u5f88\u96be\u6218\u80dc\u5996\u602a\u7684\u3002",
            "\u602a\u7269\u4e34\u6b7b\u524d\u88ab\u5957\u62db\u6253\u4e2d\u6700\u540e\u4e00\u51fb\uff0c\u624d\u4f1a\u88ab\u8bb0\u5165\u5341\u4eba\u65a9\u3001\u767e\u4eba\u65a9\u7b49\u3002",
            "\u602a\u7269\u88ab\u5957\u62db\u653b\u51fb\u65f6\uff0c\u4f1a\u88ab\u51cc\u5389\u7684\u771f\u6c14\u9547\u6444\u4f4f\u4ece\u800c\u65e0\u6cd5\u8fd8\u51fb\u3002",
            "\u6bcf\u4e2a\u6751\u9547\u7684\u6280\u80fd\u5e08\u5904\u53ef\u4ee5\u5bf9\u5df2\u6709\u7684\u62db\u5f0f\u8fdb\u884c\u5347\u7ea7\u3002",
            "\u98de\u9f99\u5728\u5929\u53ef\u4ee5\u5c06\u602a\u7269\u6253\u5230\u7a7a\u4e2d\u8fdb\u884c\u8fde\u7eed\u7684\u653b\u51fb\u3002",
            "\u91d1\u7b8d\u68d2\u53ef\u4ee5\u5c06\u602a\u7269\u62c9\u62fd\u5230\u8eab\u8fb9\u5b9e\u65bd\u8fd1\u8eab\u653b\u51fb\u3002"};
  /**
   * Tip text wrapped to 180 px by gameLogic.wrapText. drawStoryText draws it every frame.
   */
  private String[] tipLines;
  int tipStep = 0;
  int tipIndex;
  int tipLoaded;
  /**
   * Set to 1 at level-load step 20 so drawStoryText blinks the continue prompt. It is cleared at
   * step 0 of the next load.
   */
  private int waitingForKey = 0;
  /**
   * Measured every frame in state 26 from the current font. fontLine is the font height plus 3,
   * and the level chooser and drawTipMessage use it to space and centre text.
   */
  public int charWidth;
  public int fontLine;
  int lastLoggedState;
  int lineWidth;
  /**
   * panelHeight and edgePad feed getPanelInnerHeight, giving 64 - 2 * 20 = 24. padA, padB, padC
   * and barRows feed getListHeight.
   */
  public static int panelHeight = 64;
  public static int rowSpacing = 10;
  public static int padA = 10;
  public static int padB = 6;
  public static int borderA = 2;
  public static int barRows = 30;
  public static int padC = 5;
  public static int cellSize = 10;
  public static int cellGap = 9;
  public static int edgePad = 20;
  public static int rowHeight = 24;
  public static int bigRowHeight = 41;
  public static int spacingA = 4;
  public static int spacingB = 2;
  public static int labelWidth = 15;
  public static int labelHeight = 15;
  public static int listRowHeight = 28;
  public static int listPad = 12;
  public static int tinyGap = 8;
  public static int gapB = 11;
  public static int gapC = 20;
  public static int gapD = 5;
  public static int boxWidth = 22;
  public static int boxHeight = 22;
  public static int smallSpace = 2;
  public static int boxHeight2 = 22;
  public static int gapE = 9;
  public static int iconRowY = 55;
  public static int gapF = 5;
  public static int bigGap = 75;
  public static int barWidth = 17;
  public static int offsetNeg = -20;
  public static int offsetPos = 20;
  public static int tabWidth = 54;
  public static int iconSize = 17;
  public static int minorGap = 5;
  public static int bottomY = 37;
  public static int gapG = 13;
  public static int gapH = 28;
  public static int hintMargin = 10;
  public static int hintPadding = 8;
  public static int hintOffset = 0;
  public static int titleHeight = 29;
  public static int iconWidth = 23;
  public static int borderWidth = 2;
  public static int textIndent = 12;
  public static int buttonHeight = 25;
  public static int buttonWidth = 26;
  public static int slotHeight = 18;
  public static int sidePadding = 30;
  public static int headerHeight = 33;
  public static int portraitWidth = 32;
  public static int portraitHeight = 31;
  public static int menuItemHeight = 30;
  public static int menuWidthPad = 36;
  public static int menuTop = 37;
  public static int menuBottom = 39;
  public static int menuLeft = 38;
  public static int arrowSize = 14;
  public static int scrollStep = 32;
  public static int statusTop = 67;
  public static int statusLeft = 57;
  public static int statusWidth = 52;
  public static int statusHeight = 51;
  public static int statusLine = 19;
  public static int statusGap = 29;
  public static int infoTop = 58;
  public static int infoLeft = 65;
  public static int infoWidth = 66;
  public static int infoLine = 28;
  public static int infoRight = 68;
  public static int infoBottom = 69;
  public static int listTop = 22;
  public static int listLeft = 30;
  public static int listWidth = 54;
  public static int listTextX = 80;
  public static int listTextY = 81;
  public static int listValueX = 82;
  public static int listValueY = 83;
  public static int colorYellow = 16776960;
  public static int colorRed = 16711680;
  public static int colorBlue = 255;
  public static int colorGreen = 65280;
  public static int colorMagenta = 16711935;
  public static int colorDarkRed = 4735040;
  /**
   * colorShadowA and colorShadowB are negative, so their top byte is non-zero when createImages
   * fills the 20×20 highlight and cooldown masks with them as alpha-processed pixels.
   */
  public static int colorShadowA = -864551053;
  public static int colorShadowB = -1216505201;
  public static int colorPaleYellow = 16773330;
  public static int colorSand = 16765448;
  public static int colorOrange = 16749576;
  public static int colorOrangeB = 16749576;
  public static int colorBrown = 13133060;
  public static int colorOlive = 7484928;
  public static int colorDeepRed = 15859712;
  public static int colorRedB = 16711680;
  public static int colorPurple = 10490886;
  public static int colorCream = 16769792;
  public static int colorLight = 16775680;
  public static int colorWheat = 16288768;
  public static int colorGray = 16499577;
  public static int colorSlate = 12652035;
  public static int colorPeach = 16761719;
  public static int colorDusk = 13766658;
  public static int colorSoft = 15535105;
  public static int colorCoral = 16730153;
  public static int colorTanA = 16749576;
  public static int colorTanB = 16765448;
  public static int colorGold = 16771725;
  public static int colorMaroon = 14898432;
  public static int pulseMin = 150;
  public static int pulseMax = 220;
  public static int pulseMid = 150;
  public static int pulseHigh = 180;
  public static int storyFlag = 0;
  public static int chapterFlag = 0;
  public int goldAmount = 0;
  public int cursorMode = 1;
  Image highlightMask;
  Image cooldownMask;
  Image dimOverlay;
  int hpSlot;
  int barValue = 0;
  int barFill = 0;
  int mpSlot;
  int barY;
  private   int barNeeded;
  int lineY;
  int lineLen;
  /**
   * Static and shared. getSlots returns this same array for every kind other than 0 and 1.
   */
  private static final int zeroSlots[] = {0,0,0,0,0,0,0,0};
  int pixelCount;
  /**
   * Pixel buffers used only while createImages builds the three overlay images, and set to null
   * afterwards.
   */
  int pixelsA[];
  int pixelsB[];
  int pixelsC[];
  /**
   * 11 skill entries, with -1 for empty. saveSkills writes them to slot bytes 1 to 11 and
   * loadSkills reads them back.
   */
  public static int[] skillSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  /**
   * Six-digit scratch buffer for drawScore. It is static, so every call writes into the same
   * array.
   */
  private static int digitBuf[] = new int[6];
  /**
   * Per-mille multipliers, where 1000 means unchanged. applyItemEffect sets them and clamps them
   * to at least 1000. pickUpItem scales gold with goldRate, so 1500 turns a 100-gold pickup into
   * 150.
   */
  public static int attackRate = 1000;
  public static int goldRate = 1000;
  public static int expRate = 1000;
  public static int bonusChance = 0;
  public static int maxCombo = 40;
  public static int comboTime = 20;
  public static int comboStep = 5;
  public static int hitFrames = 4;
  public static int hitDelay = 3;
  public static int hitPower = 1;
  public static int knockback = 15;
  public static int stunTime = 2;
  public static int blockTime = 2;
  public static int dodgeTime = 4;
  public static int recoverTime = 2;
  public static int invincibleTime = 2;
  public static int jumpHeight = 22;
  public static int jumpSpeed = 20;
  public static int fallSpeed = 21;
  public static int moveSpeed = 30;
  private   int slotBoxWidth;
  private   int slotBoxHeight;
  public static int viewLeft = 10;
  public static int viewRight = 220;
  public static int viewTop = 10;
  public static int viewBottom = 320;
  private   int blinkTick;
  private   int maxLevel;
  public DropTable globalState;
  public static int softKeyWidth = 60;
  public static int softKeyHeight = 30;
  public static int tabSkills = 0;
  public static int tabStats = 1;
  public static int tabItems = 2;
  public static int tabQuests = 3;
  public static int tabMap = 4;
  public static int tabHelp = 5;
  public static int tabSave = 6;
  public static int defaultSlots[] = {3, 4, 5, -1};
  public static int tipDuration = 20;
  public static int tipFade = 10;
  public static int popupWidth = 150;
  public static int popupTime = 300;
  public static int popupStep = 20;
  public static int popupFade = 10;
  int comboCount = 0;
  int comboTimer = 0;
  public static int messageLife = 20;
  int hitCount = 0;
  public static int maxLives = 3;
  public com.obvilio.engine.Sprite effectSprite;
  public com.obvilio.engine.SpriteData effectAnim;
  /**
   * Ring buffer of "text^style" entries. One slot always stays empty to tell full from empty, so
   * it holds at most 9 messages.
   */
  public String messageQueue[] = new String[10];
  private int queueHead;
  private int queueTail;
  /**
   * Frames left for the current message. showMessage starts it at 20 only when it is 0 or less,
   * and updateMessages counts it down.
   */
  public static int messageTimer;
  public String messageText = " ";
  /**
   * 0 draws the whole text in one colour. Otherwise the tens give the character count drawn in the
   * base colour and the units pick the colour of the rest (see drawTipMessage).
   */
  public int messageStyle;
  private StringBuffer messageBuffer = new StringBuffer("");
  private StringBuffer gainBuffer = new StringBuffer("");
  private int separatorIndex;
  /**
   * 0 means hidden and 2 means blinking. showQuestIcon moves it from 1 to 2 only, and
   * drawQuestIcon returns it to 0 after about 50 frames.
   */
  public static int questIconState = 0;
  /**
   * Experience granted when a quest completes. updateQuests and pickUpItem pass it to
   * addExperienceAndRefresh and then set it to 0.
   */
  public static int pendingExp = 0;
  public static int questProgress = 0;
  /**
   * 1 while a scripted event holds the scene: set by reward events (GameScene type 14), cleared
   * by zone events, the goal check and the game-over iris.
   */
  public static int scriptLock;
  /**
   * Reset to -1 by GameScene.resetFlags and the goal check. Scripts pass it to openDialog.
   */
  public static int currentEvent;
  public int battleMode;
  public int battleTimer;
  public int iconBlink;
  public int iconTimer;
  private static int selectedTab = 0;
  public Image titleImage;
  public Image subtitleImage;
  public Image backgroundImage;
  public Image panelImage;
  /**
   * 1 after releaseBackground has set backgroundImage and titleAnim to null. Every title-screen
   * drawer tests it before touching titleAnim.
   */
  public int backgroundReleased;
  public static boolean firstRun = true;
  /**
   * Set when a saved game has been chosen and its level is loading. applyLoadedGame applies the
   * rest of the save only while it is true and then clears it.
   */
  public static boolean loadPending = false;
  public int scrollX;
  public int scrollY;
  public int selectedRow;
  public int secondReward;
  /**
   * 20 entries each. They are zeroed whenever a new game starts or the unlock pairs are reloaded.
   */
  public int bagSlots[];
  public int bagFlags[];
  /**
   * Scratch value level + 100, the key form addUnlocks stores for levels and isRecorded compares
   * against.
   */
  int pairKey;
  public static int helpBandTop = 43;
  public static int helpBandHeight = 43;
  int helpBandBottom;
  /**
   * Four entries. clearMenuSlot(i) zeroes entry i, so every quest index passed to it, including
   * from loadQuests, must be below 4.
   */
  public int questMarks[] = {0, 0, 0, 0};
  /**
   * Loaded when the intro ends. reset and openSkillMenu read its frame 12 and 13 widths, so the
   * skill menu cannot open before the intro has finished.
   */
  private com.obvilio.engine.Sprite skillMenuSprite;
  private   int skillMenuWidth;
  private   int skillCursor;
  private   int skillBounce;
  private   int skillMenuX;
  /**
   * 0 slides in, 1 is idle and accepts keys, 2 slides out, 3 settles after sliding in.
   * drawSkillMenu drives it.
   */
  private   int skillMenuState;
  /**
   * 0 for the level-up prompt (showLevelUp), 1 for the page opened by openDialog kind 0, 2 for the
   * attribute panel opened with an item slot.
   */
  public int dialogMode;
  public int dialogFlag;
  public int dialogSlot;
  public int dialogTimer;
  public boolean dialogActive;
  private   int arrowTick;
  private   int arrowOffset;
  private StringBuffer pageBuffer = new StringBuffer("");
  private   int saveStep;
  /**
   * 0 asks for 5 of item 43 and 1 asks for 3. handleSaveSlotChoice reads it.
   */
  private   int chestType = 0;
  /**
   * Results of the chest prompt. chestOpened becomes 1 when the keys were spent, and chestClosed
   * becomes 1 on cancel or when too few keys are held.
   */
  public  int chestOpened = 0;
  public  int chestClosed = 0;
  /**
   * 0 makes state 37 queue its confirm message once, and 1 means the message has been shown.
   */
  private int confirmStep;
  public int musicTrack;
  public boolean soundOn;
  /**
   * Width the intro glow starts from. drawCounterAnim grows it from -10 to past 3 in steps of 2.
   */
  int introStartX = -10;
  /**
   * glowPhase cycles through drawCounterAnim, and glowFrame indexes the cells of sprite 88.
   */
  int glowPhase = 1;
  int glowFrame = 0;
  int glowActive;
  int glowX;

  /**
   * Starts in state 0, so the first render calls engineCanvas.drawIntro. Nothing else is loaded
   * until the state becomes 1 and runLoading begins.
   */
  public GameScreen(com.obvilio.engine.GameCanvas engineCanvas) {
        this.engineCanvas = engineCanvas;
        this.state = 0;
  }

  /**
   * Returns the same canvas as getHost.
   */
  public com.obvilio.engine.GameCanvas getCanvas() {
    return this.engineCanvas;
  }

  public com.obvilio.engine.GameCanvas getHost() {
    return this.engineCanvas;
  }

   public GameScene getScene() {
    return this.currentScene;
   }

   /**
    * Called by startLevel, so any later beginGame starts a level directly instead of opening the
    * chooser.
    */
   private final void clearPendingFlag() {
        this.pendingFlag = false;
    }

    /**
     * Title screen, state 2. It draws the background image at x -63 and a second copy through
     * SpriteSet.TRANSFORMS[0][1] at x 117, then the title, the looping titleAnim, and the menu bar
     * offset by titleOffsetY.
     */
    private final void drawTitleScreen(Graphics graphics) {
    graphics.drawImage(this.backgroundImage, -63, 0, 0);
    graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), com.obvilio.engine.SpriteSet.TRANSFORMS[0][1], 117, 0, 0);
    // Falls back to the two static title images while sprite 91 is not present. Once it is, its
    // set-1 cell 0 is drawn at (120, 60).
    if (com.obvilio.engine.SpriteData.getSprite(91) == null) {
      graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 6, 0);
      graphics.drawImage(this.subtitleImage, 150, 4 + this.titleImage.getHeight(), 0);
    } else {
     com.obvilio.engine.SpriteData.getSprite(91).drawCell(graphics, 120, 60, 1, 0, 0);
    }

    // Counts frames for drawMainMenuItem's two-frame side ornaments.
    this.animTick ++;
    if (this.backgroundReleased == 0) {
            this.titleAnim.drawCell(graphics, 120, 130, 0, this.bgFrame, 0);
            this.bgFrame = (this.bgFrame + 1) % this.titleAnim.getCellPartCount(0);
       graphics.setClip(0, 0, 240, 320);
    }

    // The key code is read before the slide animation runs, but it is acted on only once
    // titleState reaches 2.
    int keys =  this.engineCanvas.getKeyCode();
    drawMainMenuItem(graphics, 265 + this.titleOffsetY);
    // slide the menu bar up past its rest position, then back down
    switch (this.titleState) {
    // With titleOffsetY starting at 55, this case gives 27, then -1, then -29, which is clamped to
    // -15. Case 1 adds 28 to reach 13, which is clamped to 0. The bar therefore overshoots by 15
    // px and settles in five frames.
    case 0:
      if (this.titleOffsetY < -15) {
        this.titleOffsetY = -15;
        this.titleState ++;
        break;
      }
      this.titleOffsetY = this.titleOffsetY - 28;
      if (this.titleOffsetY <= -15) {
        this.titleOffsetY = -15;
        this.titleState ++;
      }
    break;
    case 1:
      if (this.titleOffsetY > 0) {
        this.titleOffsetY = 0;
        this.titleState ++;
        break;
      }
      this.titleOffsetY += 28;
      if (this.titleOffsetY >= 0) {
        this.titleOffsetY = 0;
        this.titleState ++;
      }
    break;
    default:
    break;
    }

    // Keys 1 and 2 move menuIndex backwards and forwards with wrap-around over the six entries.
    // Key 16 or the confirm key acts on the shown entry.
    if (this.titleState == 2) {
        if (keys == 1) {
            this.menuIndex --;
              if (this.menuIndex < 0) {
                this.menuIndex = mainMenuItems.length - 1;
              }
        } else if (keys == 2) {
            this.menuIndex ++;
              if (this.menuIndex >= mainMenuItems.length) {
                this.menuIndex = 0;
              }
        } else if ((keys == 16) || (keys == getConfirmKey())) {
              handleMainMenuSelect(graphics);
        } else if (keys == 128) {
            if (this.newGameRequested == 1) {
                this.pendingFlag = true;
                // initStage keeps the array rebuild and reset to the first press after runLoading
                // step 0. Later presses only release the background and reopen the chooser.
                if (this.initStage == 0) {
                this.unlockPairs = new int[99];
                  for (int i = 0; i < this.unlockPairs.length; i++) {
                     this.unlockPairs[i] = -1;
                  }
                this.bagSlots = new int[20];
                  for (int i = 0; i < this.bagSlots.length; i++) {
                     this.bagSlots[i] = 0;
                  }
                this.bagFlags = new int[20];
                  for (int i = 0; i < this.bagFlags.length; i++) {
                     this.bagFlags[i] = 0;
                  }
                startNewGame(graphics);
                resetGame();
                this.initStage = 1;
                }
                releaseBackground();
                beginGame(graphics);
            }
        }
        // Input is flushed every frame while the menu rests, so a held key acts once instead of on
        // every frame.
        this.engineCanvas.resetInput();
        this.engineCanvas.clearKey();
    }
  }

    /**
     * Called each frame by render while the about screen (state 11) is shown. Pressing key 64 on a
     * help or about screen calls CodeInput.start, and a negative match means no code has been
     * completed.
     */
    public void pollRequests(Graphics graphics) {
    int entry =  CodeInput.matchCode();
    if (entry < 0) {
      return;
    }

    switch (entry) {
    case 0:
      this.newGameRequested = 1;
    break;
    case 1:
      this.loadRequested = 1;
    break;
    case 2:
      this.settingsRequested = 1;
    break;
    case 3:
      this.helpRequested = 1;
    break;
    case 4:
      this.aboutRequested = 1;
    break;
    default:
    break;
    }
  }

   /**
    * Draws frame 38 as the menu bar at y0, centred because 240 - w >> 1 parses as (240 - w) >> 1.
    * The two ornaments sit 8 px inside each end, one item gap lower.
    */
   private void drawMainMenuItem(Graphics graphics, int y0) {
    int itemGap = 17;
    uiSprites.paint(graphics, 240 - uiSprites.getFrameIndices(38) >> 1, y0, 38);
    // drawTitleScreen increases animTick before each call. Values 1 to 5 draw frame 40; at 6 frame
    // 39 is drawn and animTick returns to 0, so frame 39 shows on one frame in six.
    if (this.animTick < 6) {
      uiSprites.paint(graphics, (240 - uiSprites.getFrameIndices(38) >> 1) + 8, y0 + itemGap, 40);
      uiSprites.paint(graphics, (240 + uiSprites.getFrameIndices(38) >> 1) - 8, y0 + itemGap, -2147483608);
    } else {
      if (this.animTick == 12) {
        this.animTick = 0;
      }
      uiSprites.paint(graphics, (240 - uiSprites.getFrameIndices(38) >> 1) + 8, y0 + itemGap, 39);
      uiSprites.paint(graphics, (240 + uiSprites.getFrameIndices(38) >> 1) - 8, y0 + itemGap, -2147483609);
      this.animTick = 0;
    }

    graphics.setClip(0, 0, 240, 320);
    // Only the entry at menuIndex is drawn, centred at x 120 just below the bar. The bar therefore
    // shows one choice at a time.
    GraphicsUtil.drawOutlinedString(graphics, mainMenuItems[this.menuIndex], 120, y0 + itemGap - 4, 16777151, 2369068, 1 | 0x10);
  }

   /**
    * Runs the chosen title entry: a new game, loading the save, sound settings (state 23), help
    * text (state 10, text id 1), about text (state 11, text id 2), or saving and stopping the
    * midlet.
    */
   private final void handleMainMenuSelect(Graphics graphics) {
    switch (this.menuIndex) {
    case 0:
      // The unlock table and bag arrays are rebuilt before startNewGame. If startNewGame stops at
      // the overwrite prompt, they stay rebuilt anyway.
      this.unlockPairs = new int[99];
      for (int i = 0; i < this.unlockPairs.length; i++) {
        this.unlockPairs[i] = -1;
      }
      this.bagSlots = new int[20];
      for (int i = 0; i < this.bagSlots.length; i++) {
        this.bagSlots[i] = 0;
      }
      this.bagFlags = new int[20];
      for (int i = 0; i < this.bagFlags.length; i++) {
        this.bagFlags[i] = 0;
      }
            startNewGame(graphics);
      break;
    case 1:
      // Main-record byte 21 is written as 1 by saveMain, so 1 here means a save exists. Any other
      // value shows the no-save notice (state 30).
      if (saveStore.readMain(21, 1) == 1) {
                levelIndex = saveStore.readIndex(0, 1);
                startLevel();
                loadTiles();
                loadFlags(gameLogic.extraIds);
                loadUnlocks();
        // Only the level index, tiles, flags and unlocks load now. Stats, position, skills and
        // quests wait in applyLoadedGame, which runs while loadPending is true.
        loadPending = true;
                tipLoaded = 0;
                releaseBackground();
        break;
      }
                this.state = 30;
      break;
    // returnState keeps the title state 2, so confirming or cancelling in drawSoundSettings comes
    // back to the title.
    case 2:
      returnState = state;
      this.state = 23;
      setupSoftKeys();
      setupArrowKeys();
      break;
    case 3:
      this.textOffset = 0;
      returnState = state;
      this.state = 10;
            tipLine = null;
            this.loadText("/res/txt.bin", 1);
      break;
    case 4:
      returnState = state;
      this.textOffset = 0;
      this.state = 11;
            tipLine = null;
            this.loadText("/res/txt.bin", 2);
      break;
    // The save is written before the midlet stops.
    case 5:
      saveStore.save();
            this.engineCanvas.midlet.stop();
      break;
    default:
      break;
    }
  }

   /**
    * With a save present and no pendingFlag, asks for confirmation first (state 15). Otherwise it
    * resets progress, starts at level 14 and releases the title background.
    */
   private final void startNewGame(Graphics graphics) {
    if ((saveStore.readMain(21, 1) != 0) && (!pendingFlag)) {
            this.state = 15;
    } else {
            resetGame();
            beginGame(graphics);
            releaseBackground();
    }
  }

  /**
   * Level chooser, state 16. Key 1 and key 2 step levelIndex between 0 and maxLevel (24); confirm
   * loads the shown level, and cancel calls beginGame.
   */
  private void drawLevelSelect(Graphics graphics) {
        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(255);
        graphics.drawRect(30, 20, 240 - 60, 320 - 50);

        // frameCount % 6 > 2 holds on 3 frames of 6, so the two spacings alternate every three
        // frames and the arrows appear to pulse.
        if (frameCount % 6 > 2) {
            graphics.drawString(new StringBuffer().
                    append("<  \u7b2c ").
                    append(levelIndex + 1).
                    append(" \u5173   >").
                    toString(), 240 / 2,
                    320 / 2, 1 | 0x10);
        } else {
            graphics.drawString(new StringBuffer().
                    append("<   \u7b2c ").
                    append(levelIndex + 1).
                    append(" \u5173    >").
                    toString(), 240 / 2,
                    320 / 2, 1 | 0x10);
        }
        graphics.drawString(levelNames[levelIndex], 240 / 2,
                320 / 2 + fontLine, 1 | 0x10);
        int key =  this.engineCanvas.getKeyCode();
        if ((key == 16) || (key == getConfirmKey())) {
            // Level 0 goes to state 25, which forces levelIndex to 0 and runs the level loader
            // without startLevel. That path relies on beginGame having already reset loadStep and
            // tipLoaded.
            if (levelIndex == 0) {
               this.state = 25;
            } else {
            startLevel();
            }
        } else if (key == getCancelKey()) {
             beginGame(graphics);
        } else {
            switch (key) {
                case 1:
              if (levelIndex > 0) {
                    levelIndex --;
                  }
                    break;
                case 2:
                    if (levelIndex < this.maxLevel) {
                        levelIndex++;
                      }
                    break;
                default:
                    break;
            }
    }
        this.engineCanvas.clearKey();
        this.engineCanvas.resetInput();
  }

  /**
   * Overwrite prompt, state 15, drawn over the title background. Confirm wipes the save and starts
   * a new game; cancel returns to the title menu (state 2).
   */
  private void drawClearSaveConfirm(Graphics graphics) {
    graphics.drawImage(this.backgroundImage, -63, 0, 0);
    graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), com.obvilio.engine.SpriteSet.TRANSFORMS[0][1], 117, 0, 0);
    graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 6, 0);
    graphics.drawImage(this.subtitleImage, 150, 4 + this.titleImage.getHeight(), 0);
    if (this.backgroundReleased == 0) {
            this.titleAnim.drawCell(graphics, 120, 130, 0, this.bgFrame, 0);
            this.bgFrame = (this.bgFrame + 1) % this.titleAnim.getCellPartCount(0);
      graphics.setClip(0, 0, 240, 320);
    }

        // Box 192×110 centred horizontally at y 130. Type 0 draws both corner button sprites.
        drawRoundBox(graphics, 240 - 192 >> 1, 320 / 2 - 30, 192, 110, 0);

    graphics.setClip(0, 0, 240, 320);
   graphics.setColor(0);
    graphics.drawString("\u65b0\u7684\u6e38\u620f\u4f1a\u6e05\u9664", 240 / 2, 320 / 2 - 5, 1 | 0x10);
    graphics.drawString("\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 240 / 2, 320 / 2 + 15, 1 | 0x10);

    int keys =  this.engineCanvas.getKeyCode();
    // saveStore.reset() runs before resetGame, so the new game starts from an empty save record.
    if (keys == getConfirmKey()) {
            saveStore.reset();
            resetGame();
            beginGame(graphics);
            releaseBackground();
    } else if (keys == getCancelKey()) {
            state = 2;
    }
      this.engineCanvas.clearKey();
  }

  /**
   * State 38 draws this screen and render then switches to 40. The clearing message is therefore
   * on screen for a frame before finishSaveClear does the blocking work.
   */
  private void drawClearingSave(Graphics graphics) {
    graphics.drawImage(this.backgroundImage, -63, 0, 0);
    graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), com.obvilio.engine.SpriteSet.TRANSFORMS[0][1], 117, 0, 0);
    graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 6, 0);
    graphics.drawImage(this.subtitleImage, 150, 4 + this.titleImage.getHeight(), 0);
    if (this.backgroundReleased == 0) {
            this.titleAnim.drawCell(graphics, 120, 130, 0, this.bgFrame, 0);
            this.bgFrame = (this.bgFrame + 1) % this.titleAnim.getCellPartCount(0);
      graphics.setClip(0, 0, 240, 320);
    }

        drawRoundBox(graphics, 240 - 192 >> 1, 320 / 2 - 30, 192, 110, 0);

    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.drawString("\u5b58\u6863\u6e05\u9664\u4e2d...", 240 / 2, 320 / 2 - 5, 1 | 0x10);
  }

   /**
    * State 40 does the work: wipe the save, reset progress, start level 14 and free the title
    * background. beginGame sets the next state.
    */
   private void finishSaveClear(Graphics graphics) {
      saveStore.reset();
      resetGame();
      beginGame(graphics);
      releaseBackground();
    }

    /**
     * Pause menu, state 3, drawn over the frozen scene and HUD. The box is half the screen wide
     * and centred, and the cursor wraps in both directions.
     */
    private void drawPauseMenu(Graphics graphics) {
    int boxW = 240 / 2;
    // The box height fits the items: 20 px top and bottom margins plus one fontHeight per entry,
    // centred on the 240×320 screen.
    int boxH = 20 + pauseMenuItems.length * this.engineCanvas.fontHeight + 20;
    // With a 16 px font the box is 20 + 4 * 16 + 20 = 104 px high at y (320 - 104) / 2 = 108.
    int boxX = (240 - boxW) / 2;
    int boxY = (320 - boxH) / 2;

    drawDialogBox(graphics, boxX, boxY, boxW, boxH);
    graphics.setClip(boxX, boxY, boxW, boxH);

    // The selected entry takes the first colour and the others the second. Rows start 15 px below
    // the box top, one fontHeight apart.
    for (int i = 0; i < this.pauseMenuCount; i++) {
      if (i == this.pauseMenuCursor) {
                graphics.setColor(16702057);
      } else {
                graphics.setColor(4058508);
      }

            graphics.drawString(pauseMenuItems[i], 240 / 2, boxY + 15 + i * this.engineCanvas.fontHeight, 1 | 0x10);
    }

    int key =  this.engineCanvas.getKeyCode();
    if (key == 4) {
      if (this.pauseMenuCursor > 0) {
                this.pauseMenuCursor--;
      } else if (this.pauseMenuCursor == 0) {
                this.pauseMenuCursor = this.pauseMenuCount - 1;
      }
    } else if (key == 8) {
      if (this.pauseMenuCursor < this.pauseMenuCount - 1) {
                this.pauseMenuCursor++;
      } else if (this.pauseMenuCursor == this.pauseMenuCount - 1) {
                this.pauseMenuCursor = 0;
      }
    } else if ((key == 16) || (key == getConfirmKey())) {
      switch (this.pauseMenuCursor) {
      // state becomes 5 before setSoundState, because setSoundState touches the player only while
      // state is 5. With track -1 it resets soundLevel to 3 and musicTrack to 0.
      case 0:
                state = 5;
                setSoundState(this.musicTrack, -1, false);
        break;
      case 1:
                returnState = state;
                state = 23;
                setupSoftKeys();
                setupArrowKeys();
        break;
      case 2:
                returnState = state;
                state = 10;
                tipLine = null;
                this.loadText("/res/txt.bin", 1);
                this.menuIndex = 0;
        break;
      // Goes to state 37. Its first frame shows the return-to-title question and
      // handleReturnConfirm reads the answer.
      case 3:
        this.confirmStep = 0;
                state = 37;
        break;
      default:
        break;
      }
    } else if (key == getCancelKey()) {
            state = 5;
            setSoundState(this.musicTrack, -1, false);
    } else if (key == 128) {
      if (this.newGameRequested == 1) {
                this.pendingFlag = true;
                beginGame(graphics);
      }
        } else if (key == 64) {
      this.goldAmount = 99999;
    }

      this.engineCanvas.clearKey();
  }

  /**
   * Startup loading screen, state 1. A progress bar shows GameScene.loadStep out of
   * GameScene.getLoadTotal().
   */
  private void drawLoadScreen(Graphics graphics) {
        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
        drawSkillChooser(graphics, 0, 0, GameScene.loadStep, GameScene.getLoadTotal(), 160, 7, 0);
    }

   /**
    * First-run sound question, state 14, reached from runLoading step 30. Either answer moves on
    * to the intro animation (state 26) and registers the soft keys again.
    */
   private void drawSoundPrompt(Graphics graphics) {
    int margin = 12;
    int marginY = 11;
    int innerX = margin + 1;
    int innerY = marginY + 1;
    int midY = 320 / 2;

   graphics.setColor(0);
   graphics.fillRect(0, 0, 240, 320);
   graphics.setClip(0, 0, 240, 320);
   graphics.setColor(255);
   graphics.drawRect(margin, marginY, 240 - (margin << 1), 320 - (marginY << 1));
   graphics.setColor(9829886);
   graphics.drawRect(innerX, innerY, 240 - (innerX << 1), 320 - (innerY << 1));
    
        GraphicsUtil.drawOutlinedString(graphics, "\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 240 / 2, midY - 50, 17151, 16515071, 1 | 0x20);

        GraphicsUtil.drawOutlinedString(graphics, "\u5173\u95ed\u58f0\u97f3\u80fd\u4f7f\u6e38", 240 / 2, midY + 40, 17151, 16515071, 1 | 0x20);
        GraphicsUtil.drawOutlinedString(graphics, "\u620f\u8fd0\u884c\u66f4\u52a0\u6d41\u7545", 240 / 2, midY + 60, 17151, 16515071, 1 | 0x20);

        GraphicsUtil.drawOutlinedString(graphics, "\u662f", innerX + 5, 320 - innerY - 5, 17151, 16515071, 4 | 0x20);
        GraphicsUtil.drawOutlinedString(graphics, "\u5426", 240 - innerX - 5, 320 - innerY - 5, 17151, 16515071, 8 | 0x20);

    int keys =  this.engineCanvas.getKeyCode();
    int done = 0;

    switch (keys) {
        // The volume is set from soundLevel before soundLevel becomes 3. On this first run
        // resetSoundSettings has already made it 3, so the volume is 60.
        case 65536:
            done = 1;
            soundOn = true;
            this.soundPlayer.setVolume(this.soundLevel * 20);
            this.soundLevel = 3;
            this.soundSaved = 3;
            break;
        // Declining keeps soundOn false and sets soundLevel to 0. soundSaved keeps its reset value
        // of 0.
        case 131072:
            soundOn = false;
            this.soundLevel = 0;
            done = 1;
            break;
        default:
            break;
    }

      this.engineCanvas.clearKey();
    if (done != 0) {
      this.state = 26;
       setupSoftKeys();
    }
    
  }

  /**
   * Defaults set at runLoading step 30: level 3 of a maximum of 5, nothing confirmed and nothing
   * saved yet.
   */
  private void resetSoundSettings() {
    this.soundLevel = 3;
    this.soundMax = 5;
      this.soundToggle = 0;
    this.soundCommitted = 0;
      this.soundSaved = 0;
  }

   /**
    * Sound settings, state 23. Key 1 and key 2 change the level live through
    * soundPlayer.setVolume. Confirm keeps the new level and cancel restores soundSaved; both
    * return to returnState.
    */
   private void drawSoundSettings(Graphics graphics) {
    int topA = 194;
    int topB = 241;
    int bandH = 48;
    int headY = 43;
    int headEnd = 64;
    int headH = 22;
   int barY2 = 147;
   int barX = 95;
    int unused = 0;
    drawBevelFrame(graphics, 0, 0, 240, 320);
    graphics.setColor(7920639);
        graphics.fillRect(0, topA, 240, bandH);
    graphics.setColor(885218);
    graphics.drawLine(0, topA, 240, topA);
    graphics.drawLine(0, topB, 240, topB);
    graphics.setColor(9829886);
    graphics.drawLine(0, topA + 1, 240, topA + 1);
    graphics.drawLine(0, topB - 1, 240, topB - 1);
    graphics.setColor(9296887);
    graphics.drawLine(0, topA + 2, 240, topA + 2);
    graphics.drawLine(0, topB - 2, 240, topB - 2);
   graphics.setColor(7920639);
   graphics.fillRect(0, headY, 240, headH);
    graphics.setColor(885218);
    graphics.drawLine(0, headY, 240, headY);
    graphics.drawLine(0, headEnd, 240, headEnd);
    graphics.setColor(9829886);
    graphics.drawLine(0, headY + 1, 240, headY + 1);
    graphics.drawLine(0, headEnd - 1, 240, headEnd - 1);
    graphics.setColor(9296887);
    graphics.drawLine(0, headY + 2, 240, headY + 2);
    graphics.drawLine(0, headEnd - 2, 240, headEnd - 2);
    graphics.setColor(0);
    graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", 240 >> 1, headY + 1, 0x10 | 1);
    graphics.drawString("\u5173\u95ed\u58f0\u97f3\u53ef\u4ee5\u63d0", 240 >> 1, topA + 6, 0x10 | 1);
    graphics.drawString("\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6", 240 >> 1, topA + 6 + 17, 0x10 | 1);
    graphics.drawString("\u97f3\u91cf", 240 >> 2, barY2, 0x20 | 1);
      // Bar i is i * 10 px tall, with its bottom at y 147 and its left edge at 95 + i * 18. Bar 0
      // therefore has no height, and bars 1 to 4 rise from 10 to 40 px.
      for (int i = 0; i < this.soundMax; i++) {
      if (i < this.soundLevel) {
         switch (i) {
          case 0:
            graphics.setColor(4246777);
          break;
         case 1:
          graphics.setColor(6748480);
          break;
         case 2:
          graphics.setColor(15595840);
          break;
         case 3:
          graphics.setColor(16367424);
          break;
         case 4:
          graphics.setColor(16346176);
          break;
          default:
          break;
         }

       // Bars below soundLevel are filled in their own colour and the rest in the idle colour.
       // With soundLevel 3, bars 0 to 2 are coloured.
       graphics.fillRect(barX + 1 + i * 18, barY2 - i * 10, 8, i * 10);
        graphics.setColor(8321015);
       graphics.drawRect(barX + i * 18, barY2 - i * 10, 9, i * 10);
      } else {
        graphics.setColor(6917789);
       graphics.fillRect(barX + 1 + i * 18, barY2 - i * 10, 8, i * 10);
       graphics.setColor(8321015);
       graphics.drawRect(barX + i * 18, barY2 - i * 10, 9, i * 10);
      }
    }

    graphics.setClip(19, 320 - 25, uiSprites.getFrameIndices(27), uiSprites.getFrameDurations(27));
          uiSprites.paint(graphics, 19, 320 - 25, 27);
    graphics.setClip(240 - 19 - uiSprites.getFrameIndices(26), 320 - 25, uiSprites.getFrameIndices(26), uiSprites.getFrameDurations(26));
          uiSprites.paint(graphics, 240 - 19 - uiSprites.getFrameIndices(26), 320 - 25, 26);
   graphics.setClip(0, 0, 240, 320);
    int keys =  this.engineCanvas.getKeyCode();
    int changed = 0;
    // Cancel sets soundToggle 0 and confirm sets 1. Either one sets changed, which commits or
    // reverts and leaves the screen below.
    if (keys == 131072) {
      this.soundToggle = 0;
      changed = 1;
    } else if (keys == 65536) {
      this.soundToggle = 1;
      changed = 1;
    }

    switch (keys) {
          // At level 0 a further press only sets soundOn to false. Otherwise the level drops by
          // one and the new volume applies at once.
          case 1:
      if (this.soundLevel != 0) {
              this.soundLevel--;
              this.soundPlayer.setVolume(this.soundLevel * 20);
        soundOn = true;
      } else {
              soundOn = false;
      }

       this.engineCanvas.clearKey();
    break;
   // Stops at soundMax, so the highest volume is 5 * 20 = 100.
   case 2:
      if (this.soundLevel != this.soundMax) {
              this.soundLevel++;
               this.soundPlayer.setVolume(this.soundLevel * 20);
        soundOn = true;
      }

      this.engineCanvas.clearKey();
    break;
   default:
    break;
    }

    // Confirm stores the current level as soundSaved, and soundOn follows whether that level is
    // above 0. Cancel puts soundSaved back and, if sound is off, forces both values to 0.
    if (changed != 0) {
      if (this.soundToggle == 1) {
        if (this.soundLevel > 0) {
          soundOn = true;
        } else {
          soundOn = false;
        }

        this.soundSaved = this.soundLevel;
      } else {
        this.soundLevel = this.soundSaved;
        if (soundOn) {
          soundOn = true;
        } else {
          soundOn = false;
          this.soundLevel = 0;
          this.soundSaved = 0;
        }
      }

      // returnState 2 (title) and 3 (pause) go back where they came from. Any other value goes to
      // the intro animation, state 26.
      if (returnState == 2) {
       this.state = 2;
      } else if (returnState == 3) {
       this.state = 3;
      } else {
       this.state = 26;
      }

      this.soundCommitted = 0;
       setupSoftKeys();
      this.engineCanvas.clearKey();
    }
  }

   /**
    * Intro, state 26, in five stages: set up; grow a glow along introPoints; shrink it while the
    * background shakes; play sprite 91's cells; then blink a prompt until a key goes to the title.
    */
   private final void drawIntroAnimation(Graphics graphics) {
       Object o = null;
    // Draws nothing and returns while GameCanvas.verifyChecksum15() returns true.
    if (GameCanvas.verifyChecksum15()) {
      return;
    }

    graphics.drawImage(this.backgroundImage, -63 + this.shakeX, 0 + this.shakeY, 0);
    graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), com.obvilio.engine.SpriteSet.TRANSFORMS[0][1], 117 + this.shakeX, 0 + this.shakeY, 0);
    switch (this.introStage) {
    // Runs once, because introStage moves to 1 straight away. introPointIndex is not reset here,
    // so a second run starts from wherever it stopped.
    case 0:
      this.introX = 220;
      this.introY = 100;
      this.introTimer = 13;
      this.introTargetX = this.introStartX;
      this.introEndY = 3;
      this.introShade = 1;
      this.introEndShade = -2;
      this.introDone = false;
      this.introAnimFrame = 0;
      this.introFrame = 0;
      this.introStage ++;
      this.introCounter = 0;
    break;
    // introCounter is never reset in this stage, so from the third frame on the glow moves one
    // point pair per frame until index 10, the pair (120, 130).
    case 1:
      ++this.introCounter;
      if (!this.introDone) {
        if (this.introCounter >= 3 && this.introPointIndex < this.introPoints.length - 2) {
          this.introPointIndex += 2;
          this.introX = this.introPoints[this.introPointIndex];
          this.introY = this.introPoints[this.introPointIndex + 1];
        }

        // Width grows from -10 (introTargetX) towards 3 (introEndY) in steps of introShade + 1 =
        // 2: -10, -8 and so on up to 4. On the eighth frame the width is at least 3 and introDone
        // is set.
        drawCounterAnim(graphics, this.introX, this.introY, this.introTargetX, this.introEndY, this.introShade + 1, 0);
      }

      if (this.introDone) {
        this.introDone = false;
        ++this.introStage;
      }

      graphics.setClip(0, 0, 240, 320);
    break;
    case 2:
      if (!this.introDone) {
        // Shrinks the width from 3 towards -2 in steps of 2: 3, 1, -1, -3. It finishes on the
        // fourth frame of this stage.
        drawCounterAnim(graphics, this.introX, this.introY, this.introEndY, this.introEndShade, this.introShade + 1, 1);
      }

      // introTimer counts 13 down to 0. Stage 2 ends only on the frame where it is exactly 0 and
      // introDone is true, so the shrink must be done within 13 frames; here it takes four.
      --this.introTimer;
      // shake the background for the first frames of the impact
      if (this.introTimer > 5) {
        int direction = 1;
        if (this.introTimer % 2 == 0) {
          direction = -1;
        }

        this.shakeY += 4 * direction;
        this.shakeX += 4 * direction;
      }

      // titleAnim starts looping once the shrink has finished, and keeps looping through stages 3
      // and 4.
      if (this.backgroundReleased == 0 && this.introDone) {
        this.titleAnim.drawCell(graphics, 120, 130, 0, this.introAnimFrame, 0);
        this.introAnimFrame = (this.introAnimFrame + 1) % this.titleAnim.getCellPartCount(0);
      }

      if (this.introTimer == 5) {
        this.shakeY = 0;
        this.shakeX = 0;
      }

      if (this.introTimer == 0 && this.introDone) {
        ++this.introStage;
        this.introDone = false;
      }

      graphics.setClip(0, 0, 240, 320);
    break;
    // Steps introFrame through the cells of sprite 91 set 0, one per frame. After the last cell it
    // draws set 1 cell 0, the same title frame drawTitleScreen uses, and moves to stage 4.
    case 3:
      if (this.backgroundReleased == 0) {
        this.titleAnim.drawCell(graphics, 120, 130, 0, this.introAnimFrame, 0);
        this.introAnimFrame = (this.introAnimFrame + 1) % this.titleAnim.getCellPartCount(0);
       graphics.setClip(0, 0, 240, 320);
      }

      if (this.introFrame < com.obvilio.engine.SpriteData.getSprite(91).getCellPartCount(0) - 1) {
        ++this.introFrame;
       com.obvilio.engine.SpriteData.getSprite(91).drawCell(graphics, 120, 60, 0, this.introFrame, 0);
       break;
      }
       com.obvilio.engine.SpriteData.getSprite(91).drawCell(graphics, 120, 60, 1, 0, 0);
        ++this.introStage;
    break;
    case 4:
      if (this.backgroundReleased == 0) {
        this.titleAnim.drawCell(graphics, 120, 130, 0, this.introAnimFrame, 0);
        this.introAnimFrame = (this.introAnimFrame + 1) % this.titleAnim.getCellPartCount(0);
       graphics.setClip(0, 0, 240, 320);
      }

     com.obvilio.engine.SpriteData.getSprite(91).drawCell(graphics, 120, 60, 1, 0, 0);
     graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16725401);
      if (this.blinkTick % 4 < 2) {
        GraphicsUtil.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 290, 17151, 16515071, 1 | 0x20);
      }

      ++this.blinkTick;
      // Any key goes to the title menu with its slide animation reset, and loads sprite 18 for the
      // skill menu opened later in play.
      if ( this.engineCanvas.getKeyCode() != 0) {
        this.state = 2;
        this.titleOffsetY = 55;
        this.titleState = 0;
        this.skillMenuSprite =  com.obvilio.engine.Sprite.loadSprite(18, 1);
         this.engineCanvas.resetInput();
         this.engineCanvas.clearKey();
      }
    break;
    default:
    break;
    }
  }

  /**
   * Level loading page, used by states 4 and 25: a framed tip, the level name at y 213, a progress
   * bar of loadStep out of 20 and, once the level is ready, a blinking prompt.
   */
  private void drawStoryText(Graphics graphics) {
        int y = 0;
        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(255);
        graphics.drawRect(12, 11, 216, 298);
        graphics.setColor(9829886);
        graphics.drawRect(13, 12, 214, 296);
        graphics.setColor(16777215);
        // tipLoaded is cleared only by beginGame and the main-menu load. The random pick happens
        // on those loads; on later level loads tipIndex keeps advancing, so each shows the tip
        // after the previous one.
        if (tipLoaded == 0) {
            tipIndex = ResourceReader.randomBelow(this.tipTexts.length);
            if (this.tipStep == 1) {
                tipLines = gameLogic.wrapText(this.tipTexts[tipIndex], graphics.getFont(), 240 - 60);
                // Advances to the next tip and wraps. With 7 tips, index 6 becomes 7 and the
                // following check sets it back to 0.
                tipIndex = tipIndex > (this.tipTexts.length - 1) ? 0 : ++tipIndex;
                if (tipIndex > (this.tipTexts.length - 1)) {
                    tipIndex = 0;
                }
            }
                tipLoaded = 1;
        }
        // startLevel resets tipStep to 0, so the tip is wrapped once per load and the stored lines
        // are redrawn on every later frame.
        if (tipStep == 0) {
            tipLines = gameLogic.wrapText(this.tipTexts[tipIndex], graphics.getFont(), 240 - 60);
            tipIndex = tipIndex > (this.tipTexts.length - 1) ? 0 : ++tipIndex;
                if (tipIndex > (this.tipTexts.length - 1)) {
                    tipIndex = 0;
                }
            tipStep = 1;
        }
        gameLogic.drawLines(graphics, tipLines, 30, 36, 240 - 60, 320 / 2 + 20, 0, 18, false, 0, null, 16777215);
  
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(255);
        GraphicsUtil.drawOutlinedString(graphics, levelNames[levelIndex], 240 / 2, 213, 17151, 16515071, 1 | 0x10);

        // Total 20 matches updateSceneStep, which starts waiting for a key at step 20, so the bar
        // is full when the prompt appears.
        drawSkillChooser(graphics, 0, 0, GameScene.loadStep, 20, 160, 7, 0);

        // The prompt appears only after blinkTick passes 10, then shows on 2 frames of every 4.
        if (waitingForKey == 1) {
            blinkTick++;
            if (blinkTick > 10 && blinkTick % 4 < 2) {
                    GraphicsUtil.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 290 + y, 17151, 16515071, 1 | 0x20);
            }
        }
  }

    /**
     * Draws a loading bar. total is forced to at least 1 and progress to at most total, and the
     * fill is progress * barW / total pixels with a minimum of 1.
     */
    public static final void drawSkillChooser(Graphics graphics, int x, int y, int progress, int total, int barW, int barH, int barKind) {
        if (total <= 0) {
            total = 1;
        }
        
        if (progress > total) {
            progress = total;
        }
        // The trough is always painted at x 33..205, y 243..253. The fill is centred on the screen
        // through barX and offset by x and y.
        int barX = (240 - barW) / 2 - 1 + x;
        int barY = 243 + y;
        // For example, progress 10 of 20 with barW 160 gives fillW 80 and barX (240 - 160) / 2 - 1
        // = 39.
        int fillW = progress * barW / total;
        if (fillW == 0) {
            fillW = 1;
        }
      graphics.setColor(1645597);
      graphics.fillRect(33, 243, 172, 10);
      graphics.setColor(2501677);
      graphics.fillRect(34, 244, 170, 8);
      graphics.setColor(3422522);
      graphics.fillRect(34, 244, 170, 7);
      graphics.setColor(5594463);
      graphics.fillRect(34, 245, 170, 5);
      graphics.setColor(6647666);
      graphics.fillRect(34, 246, 170, 1);
      
        switch (barKind) {
            case 0:
                graphics.setColor(16726432);
                break;
            case 1:
                graphics.setColor(16726432);
                break;
            case 2:
                graphics.setColor(65280);
                break;
            default:
                break;
        }
      // The fill has three parts: a left cap fillW / 8 + 5 wide starting 5 px before barX, a
      // middle from barX + fillW / 8 that is 6/8 of fillW + 3 wide, and a right cap at barX + 7/8
      // of fillW. With fillW 80 these are x 34 w 15, x 49 w 63 and x 109 w 15.
      graphics.setColor(colorTanA);
      graphics.fillRect(barX - 5, barY + 1, fillW / 8 + 5, 8);
      graphics.setColor(colorTanB);
      graphics.fillRect(barX - 5, barY + 2, fillW / 8 + 5, 5);
      graphics.setColor(colorGold);
      graphics.fillRect(barX - 5, barY + 3, fillW / 8 + 5, 1);
      graphics.setColor(colorMaroon);
      graphics.fillRect(barX - 5, barY + 8, fillW / 8 + 5, 1);
      graphics.setColor(colorSlate);
      graphics.fillRect(barX + fillW * 1 / 8, barY + 1, fillW * 6 / 8 + 3, 7);
      graphics.setColor(colorSoft);
      graphics.fillRect(barX + fillW * 1 / 8, barY + 2, fillW * 6 / 8 + 3, 5);
      graphics.setColor(colorDusk);
      graphics.fillRect(barX + fillW * 1 / 8, barY + 7, fillW * 6 / 8 + 3, 2);
      graphics.setColor(colorCoral);
      graphics.fillRect(barX + fillW * 1 / 8, barY + 3, fillW * 6 / 8 + 3, 2);
      graphics.setColor(colorTanA);
      graphics.fillRect( fillW * 7 / 8 + barX, barY + 1, fillW / 8 + 5, 8);
      graphics.setColor(colorTanB);
      graphics.fillRect( fillW * 7 / 8 + barX, barY + 2, fillW / 8 + 5, 5);
      graphics.setColor(colorGold);
      graphics.fillRect( fillW * 7 / 8 + barX, barY + 3, fillW / 8 + 5, 1);
      graphics.setColor(colorMaroon);
      graphics.fillRect( fillW * 7 / 8 + barX, barY + 8, fillW / 8 + 5, 1);
    }

   /**
    * textFileInfo is filled as a side effect of the read and later decides paging. The offset goes
    * back to the first page.
    */
   public final void loadText(String fileName, int id) {
        tipLine = ResourceReader.readString(fileName, id, textFileInfo);
    this.textOffset = 0;
  }

    /**
     * Switches to level loading (state 4) and restarts loadStep at 0. render then calls
     * updateSceneStep every frame until the scene is built and a key is pressed.
     */
    public void startLevel() {
        clearPendingFlag();
        stopSound(false);
        this.state = 4;
        this.tipStep = 0;
        GameScene.loadStep = 0;
    }

    /**
     * Startup loader, called from render in state 1. It performs one step per frame so
     * drawLoadScreen can redraw the progress bar between steps.
     */
    private void runLoading() {
    switch (GameScene.loadStep) {
    // Steps 1 to 9 and 11 to 14 reach the default branch, so moving past them is left to
    // GameScene.advanceLoading().
    case 0:
      this.initStage = 0;
      GameScene.loadStep ++;
      return;
    case 10:
      playerSlot = 0;
      saveSlot = 0;
      this.introFlag = 0;
      // Opens the save store. handleMainMenuSelect, drawGameOver and the save methods all use it
      // afterwards.
      this.saveStore = com.obvilio.util.SaveData.open("TANGSENG_0.6", 23);
      GameScene.loadStep ++;
      return;
    case 15:
      GameScene.loadStep ++;
      this.uiSprites =  com.obvilio.engine.Sprite.loadSprite(43, 1);
      return;
    case 16:
      this.digitSprite =  com.obvilio.engine.Sprite.loadSprite(44, 1);
      // GameCanvas is created here. Steps 17..28 call into it, so it must exist before them.
      this.gameLogic = new GameCanvas(this);
      GameScene.loadStep ++;
      return;
    case 17:
            loadTitleImages();
            loadBackground();
      saveSlot = 0;
      this.bagSlots = new int[20];
      this.bagFlags = new int[20];
    // Step 17 falls through into this group, so onKeyAction(17) runs in the same frame as the title
    // image loads.
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
            this.gameLogic.onKeyAction(GameScene.loadStep);
            GameScene.loadStep ++;
      return;
    case 29:
            this.levelData = this.gameLogic.getDeck();
      this.engineCanvas.resetInput();
      levelIndex = 0;
      menuIndex = 0;
      GameScene.loadStep ++;
      return;
    // Last step: sound player, the banner, menu and effect sprites, the quick slots and the
    // overlay images. It then shows the first-run sound question (state 14) and registers touch
    // regions.
    case 30:
            this.soundPlayer = app.media.SoundPlayer.create(1, "/res/sound.bin", 2);
      com.obvilio.engine.Sprite.loadSprite(62, 1);
      com.obvilio.engine.Sprite.loadSprite(60, 1);
      com.obvilio.engine.Sprite.loadSprite(79, 1);
            this.bannerSprite =  com.obvilio.engine.Sprite.getSprite(60);
            this.menuSprite =  com.obvilio.engine.Sprite.getSprite(62);
            this.effectSprite =  com.obvilio.engine.Sprite.getSprite(79);
            this.effectAnim =  com.obvilio.engine.SpriteData.load(79, 1);
      this.slotBoxWidth = 22;
      this.slotBoxHeight = 22;
            // Item ids in quick slots, with -1 for an empty slot. tickCooldowns and getSlots read
            // this array.
            this.quickSlots = new int[]{4, 1, 13, -1};
            createImages();
      this.state = 14;
            resetSoundSettings();
             setupSoftKeys();
            setupArrowKeys();
      if (this.globalState == null) {
                this.globalState = DropTable.getInstance();
      }
      return;
    default:
      GameScene.advanceLoading();
    return;
    }
  }

  /**
   * Builds the level for levelIndex, one loadStep per frame, and waits for a key at step 20 before
   * entering play (state 5).
   */
  private void updateSceneStep(int level) {
    try {
      // Steps not listed go to GameScene.load. This method does not advance loadStep on those
      // steps, so moving past them depends on GameScene.load.
      switch (GameScene.loadStep) {
      // The old scene is disposed and set to null first, so nothing from the previous level stays
      // on screen or in memory during the load.
      case 0:
              waitingForKey = 0;
            if (this.currentScene != null) {
            this.currentScene.dispose();
                this.currentScene = null;
            }
        ++GameScene.loadStep;
      break;
      case 14:
        ++GameScene.loadStep;
      break;
      // currentScene here is the one GameScene.load returned on an earlier step. Jumping to 18
      // skips steps 16 and 17, so they never reach GameScene.load.
      case 15:
              this.currentScene.resetScene();
            GameScene.loadStep = 18;
      break;
      // Pending keys are dropped so a key pressed during loading cannot skip the wait at step 20.
      case 18:
            this.engineCanvas.clearKey();
        ++GameScene.loadStep;
      break;
      case 19:
        ++GameScene.loadStep;
      break;
      // setSoundState runs after state becomes 5, because it plays only while state is 5.
      case 20:
        waitingForKey = 1;
              if ( this.engineCanvas.getKeyCode() != 0) {
            this.state = 5;
                setSoundState(this.musicTrack, -1, false);
            // The level is flagged in extraIds as soon as play begins.
            this.gameLogic.extraIds[level] = 1;
            // Canvas input stays off for the rest of this frame. The first play frame (state 5 in
            // render) turns it back on after tick().
            com.obvilio.engine.GameCanvas.inputEnabled = false;
            this.engineCanvas.resetInput();
            this.engineCanvas.clearKey();
        }

      break;
      default:
             // Each unlisted step calls GameScene.load again and stores what it returns.
             this.currentScene = GameScene.load(this, level);
      break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * In play with scene state 0 or 22, update() opens the pause menu. In other scene states the
   * pending key is dropped, except in states 11 to 14, where it is kept.
   */
  public void pause() {
    if (this.state == 5) {
      if ((GameScene.sceneState != 0) && (GameScene.sceneState != 22)) {
        // The test is true for every scene state except 11, 12, 13 and 14.
        if (GameScene.sceneState != 11 && ((GameScene.sceneState > 14) || (GameScene.sceneState < 12))) {
            this.engineCanvas.clearKey();
        }
      } else {
            update();
             this.engineCanvas.clearKey();
      }
    }
  }

  /**
   * In play with scene state 0, opens the skill menu (state 29), sliding in from the right, but
   * only when no key prompt or dark screen is active and the hero reports isIdleReady. A showing
   * message is cut short first.
   */
  public void reset() {
    if (this.state == 5) {
      if ((GameScene.sceneState != 0) && (GameScene.sceneState == 22)) {
      }

      if (GameScene.sceneState == 0) {
        if (!currentScene.keyPromptShown && !currentScene.darkScreen && currentScene.getHero().isIdleReady()) {
          if (messageTimer > 0) {
            messageTimer = 0;
          }

          // Strip width is six frame-13 tiles plus two frame-12 end caps. drawSkillMenu centres it
          // with this width.
          this.skillMenuWidth = this.skillMenuSprite.getFrameIndices(13) * 6 + this.skillMenuSprite.getFrameIndices(12) * 2;
          this.skillCursor = 0;
          this.skillBounce = 0;
          // x 241 is just past the 240 px screen, so the slide starts fully off screen.
          this.skillMenuX = 241;
          this.state = 29;
          this.skillMenuState = 0;
        }

        this.engineCanvas.clearKey();
      } else if (GameScene.sceneState != 11 && ((GameScene.sceneState > 14) || (GameScene.sceneState < 12))) {
            this.engineCanvas.clearKey();
      }
    }
  }

   /**
    * Sets state 1 and loadStep 0, so the whole startup loader runs again from its first step.
    */
   public void resume() {
    this.state = 1;
    GameScene.loadStep = 0;
  }

  public void dispose() {
  }

   /**
    * Called once per frame. Each state code runs its handler, and a handler that changes state
    * takes effect on the next call.
    */
   public void render(Graphics g) {
        frameCount++;
        // Prints the new state code to standard output once per change.
        if (this.state != this.lastLoggedState) {
            System.out.println(new StringBuffer().
                    append("State::").
                    append(this.state).
                    toString());
            this.lastLoggedState = this.state;
}
    try {
      // State codes dispatched here: 0 splash, 1 startup loading, 2 title menu, 3 pause menu, 37
      // return-to-title confirm, 4 level loading with tip page, 5 play, 8 game over, 10 help text,
      // 11 about text, 14 first sound prompt, 15 overwrite-save confirm, 16 level chooser,
      // 19/21/22/24/28 the GameCanvas panels, 23 sound settings, 25 loading level 0, 26 intro, 29
      // skill menu, 30 no-save notice, 31 returns straight to play, 34 paged text, 35 save prompt,
      // 36 chest prompt, 38 then 40 clear-save. Unknown codes draw nothing.
      switch (this.state) {
      case 0:
       this.engineCanvas.drawIntro(g);
      break;
      case 1:
             runLoading();
            drawLoadScreen(g);
      break;
      case 2:
             drawTitleScreen(g);
      break;
      case 3:
        // Pause (3) and return-to-title confirm (37) both redraw the frozen scene and HUD under
        // their overlays.
        case 37:
            currentScene.drawBackground(g);
            currentScene.drawSpriteLayers(g);
            drawHud(g);
            if (this.state == 3) {
                drawPauseMenu(g);
                break;
            }
                // confirmStep makes the question get queued once. handleReturnConfirm resets it to
                // 0 on either answer.
                if (this.confirmStep == 0) {
                    gameLogic.showMessage(0, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 200);
                    confirmStep = 1;
                }
                drawConfirm(g);
            handleReturnConfirm();
      break;
      case 4:
             drawStoryText(g);
            updateSceneStep(levelIndex);
      break;
      case 5:
       this.currentScene.tick();
       // Input is re-enabled after tick() on each play frame. See updateSceneStep step 20.
       com.obvilio.engine.GameCanvas.inputEnabled = true;
            this.currentScene.paint(g);
        // The quest icon, stats and messages are skipped in scene states 12, 13 and 14, and also
        // when tick() has changed state away from 5.
        if (this.state == 5 && GameScene.sceneState != 12 && GameScene.sceneState != 14 && GameScene.sceneState != 13) {
                drawQuestIcon(g, 200, 10);
           this.currentScene.drawStats(g);
            updateMessages(g);
        }
      break;
      case 8:
 drawGameOver(g);
      break;
      case 10:
            drawHelpText(g);
      break;
      case 11:
            // The code-entry check runs only on the about screen (11), not on help (10), although
            // both draw through drawHelpText.
            pollRequests(g);
            drawHelpText(g);
      break;
      case 14:
          drawSoundPrompt(g);
          break;
      case 15:
             drawClearSaveConfirm(g);
      break;
      case 16:
            this.drawLevelSelect(g);
      break;
      case 19:
            this.gameLogic.paintStage(g);
      break;
      case 21:
            this.gameLogic.drawStatePanel(g);
      break;
      case 22:
            this.gameLogic.updateAndDraw(g);
      break;
      case 23:
             drawSoundSettings(g);
      break;
      case 24:
            this.gameLogic.paintPage(g);
      break;
      // State 25 comes from choosing level 0 in the chooser. levelIndex is forced to 0 on every
      // frame of this load.
      case 25:
      levelIndex = 0;
       updateSceneStep(levelIndex);
            this.drawStoryText(g);
      break;
      case 26:
            // charWidth is the width of one CJK character. It and fontLine are measured every
            // intro frame, so they are set before the title and chooser use them.
            charWidth = g.getFont().substringWidth("\u597d", 0, 1);
            fontLine = g.getFont().getHeight() + 3;
       this.drawIntroAnimation(g);
      break;
      case 28:
       this.gameLogic.drawSetup(g);
      break;
      case 29:
       drawSkillMenu(g);
      this.handleSkillMenuInput();
      break;
      case 30:
 drawNoSave(g);
      break;
      // A one-frame pass-through that returns to play.
      case 31:
      this.state = 5;
      break;
      case 34:
      drawTextDialog(g);
      break;
      case 35:
      handleSaveSlot(g);
      break;
      case 36:
      handleSaveSlotChoice(g);
      break;
      // Switches to 40 right after drawing, so the clearing message is painted before
      // finishSaveClear runs on the next frame.
      case 38:
        drawClearingSave(g);
      state = 40;
      break;
      case 40:
      finishSaveClear(g);
      break;
      default:
      break;
      }
    } catch (Exception e) {
      g.setClip(0, 0, 240, 320);
      g.setColor(colorShadowA);
      g.fillRect(0, 20, 240, 30);
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.drawString(e.toString(), 0, 20, 0x10 | 4);
      e.printStackTrace();
    }
  }

  /**
   * Draws the current message in a box sized to the text, centred horizontally, 40 px high, with
   * its top at (320 - 80) / 2 - 80 = 40.
   */
  private void drawTipMessage(Graphics graphics) {
        // Box width is the text width plus 15 px of margin on each side.
        lineWidth = graphics.getFont().stringWidth(messageText) + 30;
        drawDialogBox(graphics, (240 - lineWidth) / 2, (320 - 80) / 2 - 80, lineWidth, 40);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(GameCanvas.textColor);
        if (messageStyle == 0) {
            graphics.drawString(messageText,
                    240 >> 1, (320 - 80) / 2
                    - 80 + fontLine / 2, 0x10 | 1);
        } else {
            // style packs the split position (tens) and the highlight colour (units)
            int split = messageStyle / 10;
            // For example, style 21 gives split 2 and colour 1. pickUpItem passes 20 to 23, so the
            // two-character prefix it writes keeps the base colour and the item name takes the
            // quality colour.
            int colorIndex = messageStyle - split * 10;

            // Both parts start from the left edge of the centred full text. The second part is
            // shifted by the pixel width of the first, so the line lines up as if drawn whole.
            graphics.drawString(messageText.substring(0, split), (240 - graphics.getFont().stringWidth(messageText)) / 2, (320 - 80) / 2 - 80 + fontLine / 2, 0x10 | 4);

            switch (colorIndex) {
                case 0:
                    graphics.setColor(11974326);
                    break;
                case 1:
                    graphics.setColor(58918);
                    break;
                case 2:
                    graphics.setColor(2910207);
                    break;
                case 3:
                    graphics.setColor(12866303);
                    break;
                default:
                    break;
            }

            graphics.drawString(messageText.substring(split, messageText.length()), (240 - graphics.getFont().stringWidth(messageText)) / 2 + graphics.getFont().stringWidth(messageText.substring(0, split)), (320 - 80) / 2 - 80 + fontLine / 2, 0x10 | 4);
        }
    }

   /**
    * Play HUD: bottom panel, hp and energy bars, level number, exp bar, skill cards, consumables
    * and the two corner icons. Levels 14 and 17 get blank bands instead.
    */
   public void drawHud(Graphics graphics) {
    Object o = null;
    // Returns without drawing while GameCanvas.verifyChecksum12() returns true.
    if (GameCanvas.verifyChecksum12()) {
      return;
    }

    if ((levelIndex != 14) && (levelIndex != 17)) {
      // Every HUD frame decrements each index of levelData's progress row once, so this drawing
      // code also runs the cooldown clock. Levels 14 and 17, which skip this block, do not tick.
      for (int i = 0; i < this.levelData.progress[GameData.PROGRESS_ROW].length; ++i) {
        this.levelData.decrementProgress(i);
      }

      this.uiSprites.paint(graphics, 0, 320 - this.uiSprites.getFrameDurations(0), 0);
      if (this.state != 29) {
                int bottomGap = 4;
        this.uiSprites.paint(graphics, 5, 320 - bottomGap - this.uiSprites.getFrameDurations(31), 31);
        this.uiSprites.paint(graphics, 235 - this.uiSprites.getFrameIndices(31), 320 - bottomGap - this.uiSprites.getFrameDurations(31), 31);
      }

      this.drawSideBars(graphics);
        com.obvilio.engine.Sprite digits = this.digitSprite;
        int levelY = 320 - this.uiSprites.getFrameDurations(0) + 17;
        currentScene.getHero();
        // Fighter's level is stored from 0, so 1 is added before it is shown.
        GraphicsUtil.drawNumber(graphics, digits, 58, levelY, Fighter.getLevel() + 1, false, 0);
            this.drawExpBar(graphics);
      this.drawCardSlots(graphics, this.currentScene.getHero().getSequenceIndex());
            this.drawHeroBars(graphics);
            this.drawBottomLeft(graphics);
            this.drawBottomRight(graphics);
            this.gameLogic.drawAnimation(graphics);
      return;
    }
            // Levels 14 and 17 fall through to here and draw black bands in place of the panel.
            this.clearHud(graphics);
  }

  /**
   * Fills the bottom band, as tall as frame 0 of uiSprites, and a band of the same height at the
   * top of the screen with black.
   */
  public void clearHud(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 320 - this.uiSprites.getFrameDurations(0), 240, this.uiSprites.getFrameDurations(0));
    graphics.fillRect(0, 0, 240, this.uiSprites.getFrameDurations(0));
  }

  /**
   * Draws a black 16×16 box with icon 17 when gameLogic.activeSlotIndex is 0 and icon 18
   * otherwise, frames it, and asks gameLogic to draw its active icon at (130, 294).
   */
  private void drawBottomLeft(Graphics graphics) {
    Object o = null;
    if (GameCanvas.verifyChecksum15()) {
      return;
    }
    
        graphics.setClip(0, 0, 240, 320);
        int boxX = 3;
        int boxY = 320 - this.uiSprites.getFrameDurations(0) - 1 - this.uiSprites.getFrameDurations(3) + 2;

    graphics.setColor(0);
        graphics.fillRect(boxX, boxY, 16, 16);
        int iconId = this.gameLogic.activeSlotIndex == 0 ? 17 : 18;
        this.uiSprites.paint(graphics, boxX + 1, boxY + 1, iconId);
        uiSprites.paint(graphics, boxX - 2, boxY - 2, 3);
        gameLogic.drawActiveIcon(graphics, 130, 294);
  }

  /**
   * Drawn only while Fighter.specialReady. The cooldown mask covers the card from the bottom up in
   * proportion to gameLogic.flashTimer over 30.
   */
  private void drawBottomRight(Graphics graphics) {
        if (Fighter.specialReady) {
        int boxX = 239 - this.uiSprites.getFrameIndices(3) + 2;
        int boxY = 320 - this.uiSprites.getFrameDurations(0) - 1 - this.uiSprites.getFrameDurations(3) + 2;
        // 16384 / 30 in 10-bit fixed point turns flashTimer into a height out of 16 px. For
        // example, flashTimer 15 gives 16384 * 15 / 30 = 8192, and 8192 >> 10 = 8 px.
        int fillH = 16384 * gameLogic.flashTimer / 30 >> 10;
        this.gameLogic.cardSprites.paint(graphics, boxX, boxY, 13);
        if (fillH != 0) {
            graphics.setClip(boxX, boxY + (16 - fillH), 16, fillH);
            graphics.drawImage(this.cooldownMask, boxX, boxY, 0x10 | 4);
    }
        this.uiSprites.paint(graphics, boxX - 2 + this.uiSprites.getFrameIndices(3), boxY - 2, -2147483645);
        }
  }

   /**
    * Draws the two consumable slots, 0 at panel y + 15 and 1 at panel y + 38, each with its count
    * and a cooldown mask. A slot is skipped when itemIdIfOwned returns -1.
    */
   private void drawHeroBars(Graphics graphics) {
        hpSlot = gameLogic.itemIdIfOwned(0);
        this.barValue = 0;
        this.barFill = 0;
        
        if (hpSlot != -1) {
            barValue = this.gameLogic.getCooldown0(hpSlot);
            // 16 * cooldown / cooldownFor in 10-bit fixed point. A remaining cooldown of 5 of 20
            // gives 16384 * 5 / 20 = 4096 and 4096 >> 10 = 4 px covered.
            barFill = 16384 * this.barValue / this.gameLogic.cooldownFor(hpSlot);
            barFill >>= 10;
            this.gameLogic.cardSprites.paint(graphics, 75, 320 - this.uiSprites.getFrameDurations(0) + 15, this.levelData.getEquipEffect(hpSlot));
            GraphicsUtil.drawNumber(graphics, this.digitSprite, 90, 320 - this.uiSprites.getFrameDurations(0) + 15 + 16 - 5, this.gameLogic.getCount(0), false, 20);
        if (barFill != 0) {
                graphics.setClip(75, 320 - this.uiSprites.getFrameDurations(0) + 15 + 0 + (16 - barFill), 16, barFill);
                graphics.drawImage(this.cooldownMask, 75, 320 - this.uiSprites.getFrameDurations(0) + 15 + 0, 0x10 | 4);
        }
    }

        // barValue and barFill keep the slot-0 values when slot 1 is empty.
        mpSlot = gameLogic.itemIdIfOwned(1);
        if (mpSlot != -1) {
            barValue = this.gameLogic.getCooldown1(mpSlot);
            barFill = 16384 * this.barValue / this.gameLogic.cooldownFor(mpSlot);
            barFill >>= 10;
            this.gameLogic.cardSprites.paint(graphics, 75, 320 - this.uiSprites.getFrameDurations(0) + 38, this.levelData.getEquipEffect(mpSlot));
            GraphicsUtil.drawNumber(graphics, this.digitSprite, 90, 320 - this.uiSprites.getFrameDurations(0) + 38 + 16 - 5, this.gameLogic.getCount(1), false, 20);
            if (barFill != 0) {
                graphics.setClip(75, 320 - this.uiSprites.getFrameDurations(0) + 38 + 0 + (16 - barFill), 16, barFill);
                graphics.drawImage(this.cooldownMask, 75, 320 - this.uiSprites.getFrameDurations(0) + 0 + 38, 0x10 | 4);
            }
        }
    }

   /**
    * Draws the skill cards 17 px apart from x 96. A card still cooling down is covered from the
    * bottom by progress * 14 / limit px.
    */
   private void drawCardSlots(Graphics graphics, int selected) {
    Object o = null;
    if (GameCanvas.verifyChecksum15()) {
      return;
    }

    // Cards sit 15 px below the top of the bottom panel.
    this.barY = 320 - this.uiSprites.getFrameDurations(0) + 15;
       for (int i = 0; i < this.gameLogic.currentSlotStats().length; ++i) {
      if (this.gameLogic.currentSlotStats()[i] != -1) {
                this.gameLogic.cardSprites.paint(graphics, 96 + i * 17, this.barY, this.levelData.getItemLevel(this.gameLogic.currentSlotStats()[i]));
       if (this.levelData.getProgress(this.gameLogic.currentSlotStats()[i]) != 0) {
                    // For example, progress 7 of limit 14 covers 7 px, the lower half of the 14 px
                    // face.
                    int coverH = this.levelData.getProgress(this.gameLogic.currentSlotStats()[i]) * 14 / this.levelData.getItemLimit(this.gameLogic.currentSlotStats()[i]);
         graphics.setClip(96 + i * 17 + 1, this.barY + (14 - coverH) + 1, 14, coverH);
         // The card at the hero's sequence index gets highlightMask instead of cooldownMask while
         // the hero's actionState is 8192, the same code setCursorMode tests.
         if ((selected == i) && (this.currentScene.getHero().actionState == 8192)) {
          graphics.drawImage(this.highlightMask, 96 + i * 17, this.barY, 0x10 | 4);
         } else {
          graphics.drawImage(this.cooldownMask, 96 + i * 17, this.barY, 0x10 | 4);
         }
        }
      } else if (i >= this.gameLogic.slotCount) {
       // Empty slots at or beyond slotCount are greyed out. Empty unlocked slots are left
       // blank.
       graphics.setClip(0, 0, 240, 320);
       graphics.setColor(13158600);
        graphics.fillRect(96 + i * 17, this.barY, 15, 16);
       graphics.setClip(0, 0, 240, 320);
      }
    }
  }

   private void drawSideBars(Graphics graphics) {
    // 10-bit fixed point, with the bar 57 px long. For example, hp 50 of maxHp 100 gives (51200 /
    // 100) * 57 = 29184, and 29184 >> 10 = 28 px. A maxHp or maxEnergy of 0 throws
    // ArithmeticException, which render() catches.
    int hpScaled = (this.currentScene.getHero().hp << 10) / this.currentScene.getHero().maxHp * 57;
    int mpScaled = (this.currentScene.getHero().energy << 10) / this.currentScene.getHero().maxEnergy * 57;
    int hpLen = hpScaled >> 10;
    int mpLen = mpScaled >> 10;
    // A bar computed at 57 px or more is cut to 56 while hp is within maxHp, so only a value above
    // its maximum draws the full 57.
    if ((hpLen >= 57) && (this.currentScene.getHero().hp <= this.currentScene.getHero().maxHp)) {
      hpLen = 56;
    }

    if ((mpLen >= 57) && (this.currentScene.getHero().energy <= this.currentScene.getHero().maxEnergy)) {
      mpLen = 56;
    }

    // Both bars keep at least 2 px. Even 1 hp left shows a visible sliver.
    if (hpLen <= 2) {
      hpLen = 2;
    }

    if (mpLen <= 2) {
      mpLen = 2;
    }

    if (hpLen >= 57) {
      hpLen = 57;
    }

    if (mpLen >= 57) {
      mpLen = 57;
    }

    graphics.setClip(0, 256, 240, 64);
    // The hp bar is drawn only while hp is above 0. The energy bar is drawn at 0 as well, so an
    // empty energy bar still shows 2 px.
    if (this.currentScene.getHero().hp > 0) {
     graphics.setColor(16646657);
     graphics.drawLine(9, 295, 9 + hpLen, 295);
     graphics.setColor(16738407);
     graphics.drawLine(9, 296, 9 + hpLen, 296);
     graphics.setColor(9765121);
     graphics.drawLine(9, 297, 9 + hpLen, 297);
     graphics.setColor(6881281);
     graphics.drawLine(9, 298, 9 + hpLen, 298);
    }

    if (this.currentScene.getHero().energy >= 0) {
     graphics.setColor(91900);
     graphics.drawLine(9, 304, 9 + mpLen, 304);
     graphics.setColor(8825087);
     graphics.drawLine(9, 305, 9 + mpLen, 305);
     graphics.setColor(207781);
     graphics.drawLine(9, 306, 9 + mpLen, 306);
     graphics.setColor(6007);
     graphics.drawLine(9, 307, 9 + mpLen, 307);
    }

  }

  /**
   * Experience bar, up to 199 px long from x 34, four lines high, 5 px below the top of the bottom
   * panel.
   */
  private void drawExpBar(Graphics graphics) {
   graphics.setClip(0, 0, 240, 320);
    this.lineY = 320 - this.uiSprites.getFrameDurations(0) + 5;
    this.lineLen = 0;
    // 203776 is 199 << 10, so step is 199 / maxExp in 10-bit fixed point. With maxExp 1000, step
    // is 203 and 500 experience gives 101500 >> 10 = 99 px. A getMaxExp() of 0 throws
    // ArithmeticException.
    int step = 203776 / this.currentScene.getHero().getMaxExp();
    this.currentScene.getHero();
    this.lineLen = step * Fighter.experience;
    this.lineLen >>= 10;
    // Clamping to 0..199 keeps negative or excess experience inside the frame.
    if (this.lineLen < 0) {
      this.lineLen = 0;
    }

    if (this.lineLen > 199) {
      this.lineLen = 199;
    }

    if (this.lineLen != 0) {
      graphics.setColor(53771);
      graphics.drawLine(34, this.lineY, 34 + this.lineLen, this.lineY);
      graphics.setColor(7536483);
      graphics.drawLine(34, this.lineY + 1, 34 + this.lineLen, this.lineY + 1);
      graphics.setColor(59144);
      graphics.drawLine(34, this.lineY + 2, 34 + this.lineLen, this.lineY + 2);
      graphics.setColor(39943);
      graphics.drawLine(34, this.lineY + 3, 34 + this.lineLen, this.lineY + 3);
    }

  }

  /**
   * Action 8192 selects cursor mode 2 and anything else mode 1. drawCardSlots treats the same
   * action code as the highlighted state.
   */
  public void setCursorMode(int action) {
    if (action == 8192) {
      cursorMode = 2;
    } else {
      cursorMode = 1;
    }
  }

  /**
   * Runs three passes over item ids: quickSlots, the first 8 of currentSlotStats() and the first 8
   * of otherSlotStats(). Each id with progress above 0 and a claim state other than -1 is
   * decremented once and marked claimed.
   */
  public void tickCooldowns() {
    skillBar: {
      // The switch is on the constant 0, so case 0 runs and the three passes run in order.
      switch (0) {
        case 0:
          for (int i = 0; i < quickSlots.length; i++) {
            if (quickSlots[i] != -1 && this.levelData.getProgress(quickSlots[i]) > 0 && this.levelData.getClaimState(quickSlots[i]) != -1) {
              this.levelData.decrementProgress(quickSlots[i]);
              this.levelData.markClaimed(quickSlots[i]);
            }
          }
          break;
        case 1:
          break;
        case 2:
          break skillBar;
        default:
          return;
      }
      // currentSlotStats() and otherSlotStats() must have at least 8 entries.
      for (int i = 0; i < 8; ++i) {
        if ((this.gameLogic.currentSlotStats()[i] != -1) && (this.levelData.getProgress(this.gameLogic.currentSlotStats()[i]) > 0)
                  && (this.levelData.getClaimState(this.gameLogic.currentSlotStats()[i]) != -1)) {
                this.levelData.decrementProgress(this.gameLogic.currentSlotStats()[i]);
                this.levelData.markClaimed(this.gameLogic.currentSlotStats()[i]);
        }
      }
    }

    for (int i = 0; i < 8; ++i) {
      if ((this.gameLogic.otherSlotStats()[i] != -1) && (this.levelData.getProgress(this.gameLogic.otherSlotStats()[i]) > 0)
                  && (this.levelData.getClaimState(this.gameLogic.otherSlotStats()[i]) != -1)) {
              this.levelData.decrementProgress(this.gameLogic.otherSlotStats()[i]);
              this.levelData.markClaimed(this.gameLogic.otherSlotStats()[i]);
      }
    }

  }

  /**
   * Kind 0 is quickSlots, kind 1 is gameLogic.currentSlotStats(), and any other kind gets the
   * shared zeroSlots array.
   */
  public int[] getSlots(int kind) {
    switch (kind) {
    case 0:
      return this.quickSlots;
    case 1:
      return this.gameLogic.currentSlotStats();
    default:
      return zeroSlots;
    }
  }

  /**
   * Builds three translucent images once at startup: two 20×20 masks for the HUD card overlays and
   * a 240×20 strip that drawSkillMenu tiles 16 times over the screen.
   */
  private void createImages() {
        this.pixelCount = 400;
        this.pixelsA = new int[this.pixelCount];
        this.pixelsB = new int[this.pixelCount];
        this.pixelsC = new int[4800];

        for (int i = 0; i < this.pixelCount; ++i) {
            this.pixelsA[i] = colorShadowA;
            this.pixelsB[i] = colorShadowB;
    }

        int shade = 2097152000;
        for (int j = 0; j < this.pixelsC.length; ++j) {
            this.pixelsC[j] = shade;
    }

        // The last argument true makes createRGBImage use the alpha byte of each pixel.
        this.highlightMask = Image.createRGBImage(this.pixelsA, 20, 20, true);
        this.cooldownMask = Image.createRGBImage(this.pixelsB, 20, 20, true);
        this.dimOverlay = Image.createRGBImage(this.pixelsC, 240, 20, true);
        // The pixel arrays are not kept once the images exist.
        this.pixelsB = null;
        this.pixelsA = null;
        this.pixelsC = null;
}

  /**
   * Turns an item's effect id (levelData.getIconId) into hero flags or global rates. Equip sets an
   * absolute value and unequip restores the base, so two items of one kind do not stack: the last
   * change wins.
   */
  public void applyItemEffect(int itemId, boolean equip) {
    // -1 means the item has no effect and nothing changes.
    int effect = this.levelData.getIconId(itemId);
    if (effect == -1) {
      return;
    }

    int sign = 1;
    if (!equip) {
      sign = -1;
    }

    switch (effect) {
    case 0:
      this.currentScene.getHero().setShield(equip);
    break;
    case 1:
      // Equip gives 1000 + 1000 = 2000 (double). Effect 2 gives 3000, effects 4 and 6 give 1500,
      // effects 5 and 7 give 2000.
      if (!equip) {
        attackRate = 1000;
      } else {
        attackRate = 1000 + 1000 * sign;
      }
    break;
    case 2:
      if (!equip) {
        attackRate = 1000;
      } else {
        attackRate = 1000 + 2000 * sign;
      }
    break;
    case 3:
      this.currentScene.getHero().setRegen(equip);
    break;
    case 4:
      if (!equip) {
        goldRate = 1000;
      } else {
        goldRate = 1000 + 500 * sign;
      }
    break;
    case 5:
      if (!equip) {
        goldRate = 1000;
      } else {
        goldRate = 1000 + 1000 * sign;
      }
    break;
    case 6:
      if (!equip) {
        expRate = 1000;
      } else {
        expRate = 1000 + 500 * sign;
      }
    break;
    case 7:
      if (!equip) {
        expRate = 1000;
      } else {
        expRate = 1000 + 1000 * sign;
      }
    break;
    case 8:
      if (!equip) {
        bonusChance = 0;
      } else {
        bonusChance = 40 * sign;
      }
    break;
    case 9:
      if (!equip) {
        bonusChance = 0;
      } else {
        bonusChance = 80 * sign;
      }
    break;
    default:
    break;
    }

    // Clamps every rate back to its base, so no path can leave a rate below 1000 or bonusChance
    // below 0.
    bonusChance = bonusChance <= 0 ? 0 : bonusChance;
    expRate = expRate <= 1000 ? 1000 : expRate;
    goldRate = goldRate <= 1000 ? 1000 : goldRate;
    attackRate = attackRate <= 1000 ? 1000 : attackRate;
  }

   /**
    * Returns false when itemId is already present or there is no -1 slot. Otherwise it fills the
    * first -1 slot and returns true.
    */
   public boolean addUnique(int[] slots, int itemId) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == itemId) {
        return false;
            }
        }

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1) {
                slots[i] = itemId;
        return true;
    }
        }
    return false;
  }

   /**
    * Game-over screen, state 8. Cancel returns to the title with the load entry selected. Confirm
    * reloads the last save, or returns to the title when there is none.
    */
   private final void drawGameOver(Graphics graphics) {
   graphics.setColor(0);
   graphics.fillRect(0, 0, 240, 320);
   graphics.setColor(16725401);
    graphics.drawString("\u751f\u6b7b\u8584\u4e0a\u53ef\u6ca1\u6709\u60a8\u7684\u5927\u540d\uff0c", 240 >> 1, (320 >> 1) - 10, 0x20 | 1);
    graphics.drawString("\u7a0d\u9002\u4f11\u606f\u540e\uff0c\u7ee7\u7eed\u8d77\u7a0b\u5427\uff01", 240 >> 1, (320 >> 1) + 10, 0x20 | 1);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16725401);
    graphics.drawString("\u8fd4\u56de", 240, 320, 0x20 | 8);
    graphics.drawString("\u7ee7\u7eed", 0, 320, 0x20 | 4);
    int key =  this.engineCanvas.getKeyCode();
    // Title images and background are reloaded because releaseBackground dropped them when play
    // began.
    if (key == getCancelKey()) {
      state = 2;
      this.loadTitleImages();
      this.loadBackground();
            this.currentScene.dispose();
      this.menuIndex = 1;
    } else if (key == getConfirmKey()) {
      // Same check as the title's load entry: byte 21 equal to 1 means a save exists.
      if (saveStore.readMain(21, 1) == 1) {
                levelIndex = saveStore.readIndex(0, 1);
                startLevel();
                loadFlags(gameLogic.extraIds);
                this.loadTiles();
                loadUnlocks();
        saveSlot = 0;
       this.engineCanvas.paused = false;
          loadPending = true;
      } else {
                this.loadUnlocks();
        saveSlot = 0;
        state = 2;
       this.engineCanvas.paused = false;
                this.loadTitleImages();
                this.loadBackground();
                this.currentScene.dispose();
      }
    }

      this.engineCanvas.clearKey();
  }

   /**
    * Starts a new run at level 14 with maxLevel 24 and a fresh tip pick. With pendingFlag set it
    * opens the level chooser at level 0 instead.
    */
   private final void beginGame(Graphics graphics) {
    levelIndex = 14;
    firstRun = true;
    this.maxLevel = 24;
    GameScene.loadStep = 0;
    this.tipLoaded = 0;
    // pendingFlag stays set while the chooser is open, so cancelling there comes back here and
    // reopens it.
    if (this.pendingFlag) {
      this.state = 16;
      levelIndex = 0;
    } else {
            startLevel();
    }
  }

  /**
   * Moves from play to the pause menu: stops the music without changing the sound setting and
   * resets input.
   */
  public void update() {
    if (this.state == 5) {
      this.state = 3;
            stopSound(false);
       this.engineCanvas.resetInput();
    }
  }

   public final void releaseInput() {
       this.engineCanvas.clearKey();
  }

   public final void restoreInput() {
       this.engineCanvas.resetInput();
  }

   /**
    * The literals 65536 and 131072 used elsewhere in this class are these same two codes, so
    * changing them here alone would leave those paths on the old values.
    */
   public static final int getConfirmKey() {
    return 65536;
  }

   public static final int getCancelKey() {
    return 131072;
  }

   /**
    * No-save notice, state 30, over the title background. Key 16, confirm or cancel returns to the
    * title menu.
    */
   private final void drawNoSave(Graphics graphics) {
    graphics.drawImage(this.backgroundImage, -63, 0, 0);
    graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), com.obvilio.engine.SpriteSet.TRANSFORMS[0][1], 117, 0, 0);
    graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 6, 0);
    graphics.drawImage(this.subtitleImage, 150, 4 + this.titleImage.getHeight(), 0);
    if (this.backgroundReleased == 0) {
            this.titleAnim.drawCell(graphics, 120, 130, 0, this.bgFrame, 0);
            this.bgFrame = (this.bgFrame + 1) % this.titleAnim.getCellPartCount(0);
      graphics.setClip(0, 0, 240, 320);
    }

     // Type 1 leaves out the right-hand button sprite.
     drawRoundBox(graphics, 240 - 192 >> 1, 320 / 2 - 30, 192, 110, 1);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.drawString("\u6ca1\u6709\u5b58\u6863!", 240 / 2, 320 / 2 + 5, 1 | 0x10);
    int key =  this.engineCanvas.getKeyCode();
    // Any of the three keys closes the notice, and only then is the key cleared.
    if ((key == 16) || (key == getConfirmKey()) || (key == getCancelKey())) {
      this.state = 2;
      this.engineCanvas.clearKey();
    }

  }

   /**
    * Registers touch regions: two 60×30 soft keys in the bottom corners with ids 11 and 12, then
    * the digit row. onRelease() is called first.
    */
   public static final void setupSoftKeys() {
    PointerInput input = PointerInput.getInstance();
    input.onRelease();
    // Positions come from softKeyWidth and softKeyHeight, so changing those statics moves the
    // regions at the next call.
    input.onGesture(0, 320 - softKeyHeight, softKeyWidth, softKeyHeight, 11);
    input.onGesture(240 - softKeyWidth, 320 - softKeyHeight, softKeyWidth, softKeyHeight, 12);
    setupDigitKeys();
  }

   /**
    * Twelve regions 19×30 at y 237 from x 6, with ids 0 to 9, then 15, then 10.
    */
   public static final void setupDigitKeys() {
    PointerInput input = PointerInput.getInstance();
    input.onGesture(6, 237, 19, 30, 0 + 0);
    input.onGesture(25, 237, 19, 30, 0 + 1);
    input.onGesture(44, 237, 19, 30, 0 + 2);
    input.onGesture(63, 237, 19, 30, 0 + 3);
    input.onGesture(82, 237, 19, 30, 0 + 4);
    input.onGesture(101, 237, 19, 30, 0 + 5);
    input.onGesture(120, 237, 19, 30, 0 + 6);
    input.onGesture(139, 237, 19, 30, 0 + 7);
    input.onGesture(157, 237, 19, 30, 0 + 8);
    input.onGesture(177, 237, 19, 30, 0 + 9);
    input.onGesture(196, 237, 19, 30, 15);
    input.onGesture(215, 237, 19, 30, 10);
  }

   /**
    * Two 25×25 regions centred on x 40 and x 200 at y 155, with ids 13 and 14.
    */
   private static final void setupArrowKeys() {
    PointerInput input = PointerInput.getInstance();
    int size = 25;
    input.onGesture(40 - size / 2, 155, size, size, 13);
    input.onGesture(200 - size / 2, 155, size, size, 14);
  }

   /**
    * Draws the bottom panel sprite, fills its inner area, and puts frame 35 on the left and a
    * flagged copy at x 240.
    */
   public void drawBottomPanel(Graphics graphics) {
    this.uiSprites.paint(graphics, 0, 320 - this.uiSprites.getFrameDurations(0), 0);
    graphics.setClip(0, 320 - this.uiSprites.getFrameDurations(0), 240, this.uiSprites.getFrameDurations(0));
    graphics.setColor(8968959);
    graphics.fillRect(4, 320 - this.uiSprites.getFrameDurations(0) + 5, 232, this.uiSprites.getFrameDurations(0) - 10);
    graphics.fillRect(5, 320 - this.uiSprites.getFrameDurations(0) + 4, 230, this.uiSprites.getFrameDurations(0) - 8);
    graphics.setClip(0, 320 - this.uiSprites.getFrameDurations(0) - 8, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
    this.uiSprites.paint(graphics, 0, 320 - this.uiSprites.getFrameDurations(0) - 8, 35);
    graphics.setClip(240, 320 - this.uiSprites.getFrameDurations(0) - 8, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
    this.uiSprites.paint(graphics, 240, 320 - this.uiSprites.getFrameDurations(0) - 8, -2147483613);
  }

  /**
   * Draws a layered frame over the whole area (outer line, two bevel shades, inner fill, dark
   * inset) and corner sprites from frame 35.
   */
  public void drawBevelFrame(Graphics graphics, int x, int y, int w, int h) {
     graphics.setColor(885218);
     graphics.fillRect(x, y, w, h);
     graphics.setColor(12111869);
     graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
     graphics.setColor(9829886);
     graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
     graphics.setColor(8968959);
     graphics.fillRect(x + 4, y + 5, w - 8, h - 10);
     graphics.fillRect(x + 5, y + 4, w - 10, h - 8);
     graphics.setColor(549758);
     graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
     // The right corners use w as their x and the bottom ones use h + 1 as their y, so the corners
     // fit a frame drawn at 0, 0.
     graphics.setClip(x, y - 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
             uiSprites.paint(graphics, x, y - 1, 35);
     graphics.setClip(w, y - 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
             uiSprites.paint(graphics, w, y - 1, -2147483613);
     graphics.setClip(x, h + 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
             uiSprites.paint(graphics, x, h + 1, 1073741859);
     graphics.setClip(w, h + 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
             uiSprites.paint(graphics, w, h + 1, -1073741789);
     // Leaves the clip at 0, 0, w, h. Callers drawing outside that area set their own clip first.
     graphics.setClip(0, 0, w, h);
  }

  /**
   * Like drawBevelFrame but inset 4 px at top and bottom, with button sprites inside the bottom
   * edge: frame 27 bottom-left always, frame 26 bottom-right only for type 0.
   */
  public void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int type) {
    graphics.setColor(885218);
    graphics.drawLine(x + 4, y + 4, x + 4 + w - 8, y + 4);
    graphics.drawLine(x + 4, y + 4 + h - 9, x + 4 + w - 8, y + 4 + h - 9);
    graphics.drawLine(x, y + 4 + 3, x, y + 4 + h - 7 - 4);
    graphics.drawLine(x + w, y + 4 + 3, x + w - 1, y + 4 + h - 7 - 4);
    graphics.setColor(12111869);
    graphics.fillRect(x + 1, y + 1 + 4, w - 2, h - 2 - 8);
    graphics.setColor(9829886);
    graphics.fillRect(x + 2, y + 2 + 4, w - 4, h - 4 - 8);
    graphics.setColor(8968959);
    graphics.fillRect(x + 4, y + 5 + 4, w - 8, h - 10 - 8);
    graphics.fillRect(x + 5, y + 4 + 4, w - 10, h - 8 - 8);
    graphics.setColor(549758);
    graphics.drawRect(x + 3, y + 3 + 4, w - 7, h - 7 - 8);
    graphics.setClip(x, y - 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
     uiSprites.paint(graphics, x, y - 1, 35);
    graphics.setClip(x + w, y - 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
     uiSprites.paint(graphics, x + w, y - 1, -2147483613);
    graphics.setClip(x, y + h + 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
     uiSprites.paint(graphics, x, y + h + 1, 1073741859);
    graphics.setClip(x + w, y + h + 1, this.uiSprites.getFrameIndices(35), this.uiSprites.getFrameDurations(35));
     uiSprites.paint(graphics, x + w, y + h + 1, -1073741789);
    graphics.setClip(x + 19, y + h - 25, this.uiSprites.getFrameIndices(27), this.uiSprites.getFrameDurations(27));
     uiSprites.paint(graphics, x + 19, y + h - 25, 27);
    if (type == 0) {
      graphics.setClip(x + w - 19 - this.uiSprites.getFrameIndices(26), y + h - 25, this.uiSprites.getFrameIndices(26), this.uiSprites.getFrameDurations(26));
       uiSprites.paint(graphics, x + w - 19 - this.uiSprites.getFrameIndices(26), y + h - 25, 26);
    }

    // Leaves the clip at 0, 0, w, h. The title-screen callers reset it to the full screen before
    // drawing their text.
    graphics.setClip(0, 0, w, h);
  }

   /**
    * Evaluates to 173.
    */
   public int getTextAreaWidth() {
    return 240 - 55 - 12;
  }

   /**
    * Returns 0 while GameCanvas.verifyChecksum12() returns true, otherwise 10 + 6 + 5 + 30 + 5 =
    * 56 with the default statics.
    */
   public int getListHeight() {
    Object o = null;
    if (GameCanvas.verifyChecksum12()) {
      return 0;
    }

    return padA + padB + padC + barRows + 5;
  }

   /**
    * Evaluates to 64 - 2 * 20 = 24 with the default statics.
    */
   public int getPanelInnerHeight() {
    return panelHeight - edgePad * 2;
  }

  /**
   * Draws score (capped at 9999) with digit frames starting at baseFrame. It returns totalWidth,
   * which adds up each digit's width minus spacing for every digit except the leftmost.
   */
  public static int drawScore(Graphics graphics, com.obvilio.engine.Sprite sprites, int x, int y, int score, int baseFrame, boolean alignRight, int spacing) {
    if (score > 9999) {
      score = 9999;
    }

    int lastValid = 0;
    int frameBase = baseFrame;
    int rest = score;
    int digitCount = 1;
    if (score < 0) {
      int first = 0;
    }
    int first = 0;
    int totalWidth = 0;

    // collect digits from the right into digitBuf
    for (int j = 0; j < 6; ++j) {
      // Digits are peeled off from the right into digitBuf[5], [4] and so on, and first ends at
      // the leftmost one. For 305 the buffer ends with 3, 0, 5 at positions 3 to 5, and totalWidth
      // counts only the widths of 5 and 0.
      int digit = rest % 10;
      rest /= 10;
      digitBuf[5 - j] = digit;
      first = 5 - j;
      if (rest == 0) {
        break;
      }

      digitCount++;
      totalWidth += sprites.getFrameIndices(frameBase + digit) - spacing;
    }

    // Base frames 0 and 24 are centred on x. Other bases are right-aligned when alignRight is true
    // and left-aligned otherwise.
    if ((baseFrame != 0) && (baseFrame != 24)) {
      if (alignRight) {
        x -= totalWidth;
      }
    } else {
      x -= totalWidth >> 1;
    }

    for (int j = first; j < 6; ++j) {
      int digit = digitBuf[j];
      // Digits at odd buffer positions sit 2 px higher than those at even positions, so the row
      // alternates up and down.
      if (j % 2 != 0) {
        sprites.paint(graphics, x, y - sprites.getFrameDurations(frameBase + digit), frameBase + digit);
      } else {
        sprites.paint(graphics, x, y - sprites.getFrameDurations(frameBase + digit) + 2, frameBase + digit);
      }

      x += sprites.getFrameIndices(frameBase + digit) - spacing;
    }

    return totalWidth;
  }

  /**
   * For each unfinished quest that has a step for itemId, records that step and clears its mark.
   * When the step completes the quest, it grants pendingExp, queues two messages and starts the
   * quest icon.
   */
  public void updateQuests(int itemId) {
    for (int i = 0; i < this.levelData.getEquippedSlots().length; ++i) {
      if (!this.levelData.isQuestDone(i)) {
              // -1 means the item plays no part in this quest.
              int step = this.levelData.getRewardSlot(i, itemId);
        if (step != -1) {
                this.levelData.setQuestProgress(i, step);
                clearMenuSlot(i);
          if (this.levelData.isSlotDone(i)) {
                    this.levelData.toggleEquip(i);
                    showMessage("\u4efb\u52a1\u5b8c\u6210", 0);
                    showMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c ").append(pendingExp).toString(), 0);
                    this.currentScene.addExperienceAndRefresh(pendingExp);
            pendingExp = 0;
                    this.showQuestIcon();
          }
        }
      }
    }

  }

  /**
   * Only state 1 becomes 2, with the blink timer reset. An icon that is hidden (0) or already
   * blinking is left as it is.
   */
  public void showQuestIcon() {
    if (questIconState == 1) {
      questIconState = 2;
      this.iconTimer = 0;
    }

  }

  /**
   * Finds the first unfinished quest whose equipped id is giver. It returns the item that quest
   * still needs if the player holds fewer than the required amount, and -1 if there is no such
   * quest, the giver's task is done, or enough is held.
   */
  public int findQuestItem(int giver) {
    int quest = 0;
    while (true) {
      if (quest >= this.levelData.getEquippedSlots().length) {
        return -1;
      }

      if ((giver == this.levelData.getEquippedId(quest)) && (!this.levelData.isQuestDone(quest))) {
        break;
      }

      ++quest;
    }

    if (this.levelData.isTaskDone(giver)) {
      return -1;
    }
      // The required item and amount come from row TASK_LEVEL_ROW of the quest's task slots.
      int item = this.levelData.getSlotLimit(quest, GameData.TASK_LEVEL_ROW);
      int amount = this.levelData.getTaskSlotValue(quest, GameData.TASK_LEVEL_ROW);
      if (this.gameLogic.totalCount(item) < amount) {
      return item;
    }

    return -1;
  }

    /**
     * Items 44, 45 and 46 add gold; any other item goes into the bag. Returns false only when
     * gameLogic.addItem refuses the item, and then shows the bag-full message if no message is
     * running.
     */
    public boolean pickUpItem(int itemId) {
        // gainBuffer is reused across pickups, so it is emptied first.
        this.gainBuffer.delete(0, this.gainBuffer.length());
        int roll = ResourceReader.randomBelow(100);
        if (itemId == 44) {
            // A random 0..29 extra (roll % 30) is added to the price and the total is scaled by
            // goldRate. For example, price 50 with roll 47 and goldRate 1500 gives (50 + 17) *
            // 1500 / 1000 = 100.
            int gold = (this.levelData.getItemPrice(itemId) + roll % 30) * goldRate / 1000;
            this.gainBuffer.append("\u83b7\u5f97").append(this.levelData.getItemName(itemId)).append(gold);
            showMessage(this.gainBuffer.toString(), 0);
            this.goldAmount += gold;
            return true;
        }
        if (itemId == 45) {
            int gold = (this.levelData.getItemPrice(itemId) + roll % 30) * goldRate / 1000;
            this.gainBuffer.append("\u83b7\u5f97").append(this.levelData.getItemName(itemId)).append(gold);
            showMessage(this.gainBuffer.toString(), 0);
            this.goldAmount += gold;
            return true;
        }
        if (itemId == 46) {
            int gold = (this.levelData.getItemPrice(itemId) + roll % 30) * goldRate / 1000;
            this.gainBuffer.append("\u83b7\u5f97").append(this.levelData.getItemName(itemId)).append(gold);
            showMessage(this.gainBuffer.toString(), 0);
            this.goldAmount += gold;
            return true;
        }
        if (this.gameLogic.addItem(itemId)) {
            int tone;
            // Quality 0 to 3 becomes style 20 to 23, which drawTipMessage reads as split 2 with
            // colour 0 to 3. Any other quality gives 0, one plain colour.
            switch (this.levelData.getQuality(itemId)) {
                case 0:
                    tone = 20;
                    break;
                case 1:
                    tone = 21;
                    break;
                case 2:
                    tone = 22;
                    break;
                case 3:
                    tone = 23;
                    break;
                default:
                    tone = 0;
                    break;
            }
            this.gainBuffer.append("\u83b7\u5f97").append(this.levelData.getItemName(itemId));
          showMessage(this.gainBuffer.toString(), tone);
            // Same quest update as updateQuests, except that it returns after the first quest this
            // item completes.
            for (int i = 0; i < this.levelData.getEquippedSlots().length; i++) {
                if (!this.levelData.isQuestDone(i)) {
                    int step = this.levelData.getRewardSlot(i, itemId);
                    if (step != -1) {
                        this.levelData.setQuestProgress(i, step);
                        clearMenuSlot(i);
                        if (this.levelData.isSlotDone(i)) {
                            this.levelData.toggleEquip(i);
                            showMessage("\u4efb\u52a1\u5b8c\u6210", 0);
                            showMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c ").append(pendingExp).toString(), 0);
                            this.currentScene.addExperienceAndRefresh(pendingExp);
                            pendingExp = 0;
                            showQuestIcon();
                            return true;
                        }
                    }
                }
            }
            return true;
        }
            if (messageTimer <= 0) {
                showMessage("\u80cc\u5305\u5df2\u6ee1", 0);
            }
            return false;
    }

    /**
     * An id of -1 means an empty slot and counts as 0.
     */
    public int getItemValue(int itemId) {
        if (itemId == -1) {
            return 0;
        }
        return levelData.getEquipStat(itemId);
    }

   /**
    * Adds a spread of randomBelow(base / 4) minus base / 8 to the agility score. With base 80 the
    * result is 70 plus randomBelow(20).
    */
   public int rollDamage() {
     int base = this.gameLogic.getAgilityScore();
     return base + (ResourceReader.randomBelow(base >> 2) - (base >> 3));
   }

   public int getLevelIndex() {
     return levelIndex;
   }

  // message ring buffer of 10 entries
  private int nextIndex(int index) {
    // Wraps after index 9, so index 9 is followed by 0.
    return (index + 1) % 10;
  }

  /**
   * Full when advancing the tail would reach the head. One slot always stays unused.
   */
  private boolean isQueueFull() {
    return nextIndex(this.queueTail) == this.queueHead;
  }

  /**
   * A full queue drops the new message. showMessage removes the oldest entry first, so this path
   * does not drop messages added through showMessage.
   */
  private void enqueue(String message) {
    if (isQueueFull()) {
      return;
    }

    this.messageQueue[this.queueTail] = message;
    this.queueTail = nextIndex(this.queueTail);
  }

  private String dequeue() {
    if (isQueueEmpty()) {
      return null;
    }

    String message = this.messageQueue[this.queueHead];
    // The slot is set to null so the dequeued string does not stay reachable from the queue.
    this.messageQueue[this.queueHead] = null;
    this.queueHead = nextIndex(this.queueHead);
    return message;
  }

  private boolean isQueueEmpty() {
    return this.queueTail == this.queueHead;
  }

  /**
   * Drops everything queued by moving the tail to the head. The stale strings stay in their slots
   * until overwritten.
   */
  private void clearQueue() {
    this.queueTail = this.queueHead;
  }

   /**
    * Queues text with its style as "text^style". updateMessages splits at the first '^', so a '^'
    * inside text cuts the shown text there.
    */
   public void showMessage(String text, int style) {
    this.messageBuffer.delete(0, this.messageBuffer.length());
    // When full, the oldest message makes room for the new one.
    if (isQueueFull()) {
      dequeue();
    }

    // The timer is started only when no message is running. A running message keeps its count.
    if (messageTimer <= 0) {
      messageTimer = 20;
    }

    enqueue(this.messageBuffer.append(text).append("^").append(style).toString());
  }

  /**
   * Shows queued messages during play. Each message loads when messageTimer is 20 or 10 and shows
   * until the next load. When the timer reaches 0, whatever is still queued is discarded.
   */
  private void updateMessages(Graphics graphics) {
    if (messageTimer > 0) {
      if (!isQueueEmpty()) {
        // Starting from 20, the first message loads and the timer counts down. At 10 the next
        // queued one loads and the timer goes back to 20, so a message with others waiting shows
        // about 10 frames and the last one shows 20.
        if ((messageTimer == 20) || (messageTimer == 10)) {
          this.messageBuffer.delete(0, this.messageBuffer.length());
          this.messageBuffer.append(dequeue());
          this.separatorIndex = this.messageBuffer.toString().indexOf("^");
          this.messageText = this.messageBuffer.toString().substring(0, this.separatorIndex);
          this.messageStyle = Integer.parseInt(this.messageBuffer.toString().substring(this.separatorIndex + 1, this.messageBuffer.toString().length()));
        }

        if (messageTimer == 10) {
          messageTimer = 20;
        }
      }

      --messageTimer;
      drawTipMessage(graphics);
    } else {
            // Anything queued after the last message had passed its midpoint is dropped here.
            clearQueue();
    }
  }

   /**
    * Stops any showing message and empties both text buffers and the queue.
    */
   public void resetMessages() {
    messageTimer = 0;
    this.messageBuffer.delete(0, this.messageBuffer.length());
    this.gainBuffer.delete(0, this.gainBuffer.length());
    clearQueue();
  }

   /**
    * Blinks the quest icon while questIconState is 2, and hides it once iconTimer passes 50. It
    * returns early while GameCanvas.verifyChecksum12() returns true.
    */
   public void drawQuestIcon(Graphics graphics, int x, int y) {
      Object o = null;
    if (GameCanvas.verifyChecksum12()) {
      return;
    }

    if (questIconState != 2) {
      return;
    }

    // An 11-frame cycle: frame 1 for 5 frames, then frame 2 for 6 frames.
    this.iconBlink = (this.iconBlink + 1) % 11;
    if (this.iconBlink < 5) {
            this.uiSprites.paint(graphics, x, y, 1);
    } else {
            this.uiSprites.paint(graphics, x, y, 2);
    }

    ++this.iconTimer;
    if (this.iconTimer > 50) {
      questIconState = 0;
    }

  }

   /**
    * Opens one of the six skill-menu tabs by its position: 0 state 22, 1 attribute panel 21, 2
    * state 19, 3 state 28, 4 page 24, 5 paged text 34 with text id 0.
    */
   public void openTab(int idx) {
    selectedTab = idx;
    switch (idx) {
    case 0:
      this.state = 22;
    break;
    case 1:
      this.state = 21;
            this.gameLogic.open(1);
    break;
    case 2:
      this.state = 19;
            this.gameLogic.open(0);
    break;
    case 3:
      this.state = 28;
      this.gameLogic.menuIndex = 0;
            this.gameLogic.open(-1);
    break;
    case 4:
      this.state = 24;
      // Opening tab 4 stops a blinking quest icon.
      if (questIconState == 2) {
        questIconState = 0;
      }
    break;
    case 5:
            // Loads text id 0 and starts on its first page. drawTextDialog shows it and returns to
            // the skill menu on cancel.
            tipLine = ResourceReader.readString("/res/txt.bin", 0, textFileInfo);
      this.textOffset = 0;
      this.state = 34;
    break;
    default:
    break;
    }
  }

  /**
   * Loads the two title images and panelImage. An IOException is printed and the fields keep their
   * old values.
   */
  public void loadTitleImages() {
    try {
            this.titleImage = Image.createImage("/res/00.png");
            this.subtitleImage = Image.createImage("/res/01.png");
            this.panelImage = ResourceReader.loadImage(new StringBuffer("/res/bpng4.bin").toString(), 0);
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

   /**
    * Reloads the title background and titleAnim and clears backgroundReleased, so the title
    * drawers animate titleAnim again.
    */
   public void loadBackground() {
       this.backgroundImage = ResourceReader.loadFrame("/res/bpng2.bin", 0, -1);
       this.titleAnim = com.obvilio.engine.SpriteData.load(88, 1);
       this.backgroundReleased = 0;
  }

  /**
   * Drops the title background and titleAnim, and calls SpriteData.releaseFixed(), before play or
   * a level load. backgroundReleased = 1 keeps the title drawers from using the null titleAnim.
   */
  private void releaseBackground() {
    this.backgroundImage = null;
    com.obvilio.engine.SpriteData.releaseFixed();
    this.titleAnim = null;
    this.backgroundReleased = 1;
    // Asks for a collection straight away so the freed images can be reclaimed before the level
    // loads.
    System.gc();
  }

   /**
    * Main record layout: 0 level (1 byte), 1 agiPoints, 3 attackStat, 5 boxWidth2, 7 hitCount2 (2
    * bytes each), 9 storyFlag, 10 gold (4 bytes), 14 chapterFlag, 15 experience (6 bytes), 21 the
    * save-exists marker, 22 the sound setting.
    */
   public void saveMain() {
    this.saveStore.writeMain(0, 1, (byte) Fighter.getLevel());
    this.saveStore.writeMain(1, 2, (short) gameLogic.agiPoints);
    this.saveStore.writeMain(3, 2, (short) gameLogic.attackStat);
        this.saveStore.writeMain(5, 2, (short) gameLogic.boxWidth2);
        this.saveStore.writeMain(7, 2, (short) gameLogic.hitCount2);
    this.saveStore.writeMain(9, 1, (byte) storyFlag);
    // The casts to byte and short keep the low bits only. A stat above 32767 would read back as a
    // different value.
    this.saveStore.writeMain(10, 4, this.goldAmount);
    this.saveStore.writeMain(14, 1, (byte) chapterFlag);
      com.obvilio.util.SaveData store = this.saveStore;
      this.currentScene.getHero();
      store.writeMain(15, 6, Fighter.experience);
      // Byte 21 = 1 is what the title's load entry and drawGameOver test to decide that a save
      // exists.
      this.saveStore.writeMain(21, 1, 1);
      // 1 means sound on and -1 means off. setSoundState and stopSound write the same byte.
      if (soundOn) {
          this.saveStore.writeMain(22, 1, 1);
      } else {
          this.saveStore.writeMain(22, 1, -1);
      }
  }

   /**
    * Reads back the main-record fields saveMain wrote, except bytes 21 and 22.
    */
   public void loadMain() {
    Fighter.setLevel(this.saveStore.readMain(0, 1));
        this.gameLogic.agiPoints = this.saveStore.readMain(1, 2);
        this.gameLogic.attackStat = this.saveStore.readMain(3, 2);
        this.gameLogic.boxWidth2 = this.saveStore.readMain(5, 2);
        this.gameLogic.hitCount2 = this.saveStore.readMain(7, 2);
        storyFlag = this.saveStore.readMain(9, 1);
        this.goldAmount = this.saveStore.readMain(10, 4);
        chapterFlag = this.saveStore.readMain(14, 1);
        Fighter.experience = this.saveStore.readMain(15, 6);
  }

   /**
    * Records id in the first empty (-1) entry of index bytes 10 to 16, on level 0 only. When all
    * seven are used, nothing is recorded.
    */
   public void markVisited(int id) {
    if (levelIndex != 0) {
      return;
    }

      // Index bytes 0 to 9 hold the position written by savePosition, so this list starts at 10.
      for (int idx = 10; idx < 17; idx++) {
          if (this.saveStore.readIndex(idx, 1) == -1) {
              this.saveStore.writeIndex(idx, 1, (byte) id);
        break;
      }
    }
  }

   /**
    * Returns true when id is among index bytes 10 to 16. On any level other than 0 it returns
    * false.
    */
   public boolean isEventUsed(int id) {
    if (levelIndex != 0) {
      return false;
    }

      for (int idx = 10; idx < 17; idx++) {
          if (this.saveStore.readIndex(idx, 1) == id) {
        return true;
      }
    }

    return false;
  }

   /**
    * Mode 0 records (owner, level + 100) for each positive entry of levels; other modes record
    * (owner, id) for each positive entry of ids. Each pair goes into the first empty slot unless
    * the same pair is found first.
    */
   public void addUnlocks(int[] levels, int owner, int[] ids, int mode) {
    if (mode == 0) {
            for (int idx = 0; idx < levels.length; idx++) {
                if (levels[idx] > 0) {
                    this.pairKey = levels[idx] + 100;
              // The loop stops early if the pair already exists, so duplicates are not added. Pair
              // starts run 0 to 96. When no pair is empty, the value is silently not stored.
              for (int i = 0; i < 98 && (this.unlockPairs[i] != owner || this.unlockPairs[i + 1] != this.pairKey); i += 2) {
                    if (this.unlockPairs[i] == -1) {
                        this.unlockPairs[i] = owner;
                        this.unlockPairs[i + 1] = this.pairKey;
                  break;
                }
              }
            }
          }
      return;
    }
            for (int idx = 0; idx < ids.length; idx++) {
                if (ids[idx] > 0) {
              for (int i = 0; i < 98 && (this.unlockPairs[i] != owner || this.unlockPairs[i + 1] != ids[idx]); i += 2) {
                    if (this.unlockPairs[i] == -1) {
                        this.unlockPairs[i] = owner;
                        this.unlockPairs[i + 1] = ids[idx];
                  break;
                }
              }
            }
          }
  }

   /**
    * Returns true when owner is paired either with level + 100 or with id. It returns false for id
    * 0 and at the first empty pair.
    */
   public boolean isRecorded(int level, int owner, int id) {
    this.pairKey = level + 100;

    for (int i = 0; i < 98; i += 2) {
            // The scan stops at the first empty pair. addUnlocks always fills the first empty one,
            // so recorded pairs stay contiguous.
            if ((this.unlockPairs[i] == -1) || (id == 0)) {
        return false;
      }

            if (((this.unlockPairs[i] == owner) && (this.unlockPairs[i + 1] == this.pairKey)) || ((this.unlockPairs[i] == owner) && (this.unlockPairs[i + 1] == id))) {
        return true;
      }
    }

    return false;
  }

   /**
    * One byte per flag at flag offset i, so values outside -128..127 are truncated.
    */
   public void saveFlags(int[] flags) {
    for (int i = 0; i < flags.length; ++i) {
      this.saveStore.writeFlag(i, 1, (byte) flags[i]);
    }

  }

   /**
    * Reads one byte per flag back into the caller's array, whose length decides how many are read.
    * It returns without reading while GameCanvas.verifyChecksum15() returns true.
    */
   public void loadFlags(int[] flags) {
        Object o = null;
    if (GameCanvas.verifyChecksum15()) {
      return;
    }

    for (int i = 0; i < flags.length; ++i) {
            flags[i] = this.saveStore.readFlag(i, 1);
    }

  }

   /**
    * Rebuilds the 99-entry unlock table from the free record and clears both bag arrays.
    */
   public void loadUnlocks() {
    this.unlockPairs = new int[99];
    for (int i = 0; i < this.unlockPairs.length; ++i) {
            this.unlockPairs[i] = this.saveStore.readFree(i, 1);
    }

    this.bagSlots = new int[20];
    for (int i = 0; i < this.bagSlots.length; ++i) {
            this.bagSlots[i] = 0;
    }

    this.bagFlags = new int[20];
    for (int i = 0; i < this.bagFlags.length; ++i) {
            this.bagFlags[i] = 0;
    }

  }

   /**
    * Clears the free record, then writes every unlock entry that is not -1. Skipped entries keep
    * whatever resetFree() left, and loadUnlocks reads that value back.
    */
   public void saveUnlocks() {
    this.saveStore.resetFree();

    for (int i = 0; i < this.unlockPairs.length; ++i) {
            if (this.unlockPairs[i] != -1) {
                this.saveStore.writeFree(i, 1, (byte) this.unlockPairs[i]);
      }
    }

  }

   /**
    * Index record layout: 0 level, 1 x and 3 y in pixels, 5 facing (1 when not facing left), 6 hp
    * and 8 energy (2 bytes each). markVisited uses bytes 10 onwards.
    */
   public void savePosition() {
    this.saveStore.writeIndex(0, 1, (byte) levelIndex);
    // posX and posY are 10-bit fixed point, so shifting right by 10 stores whole pixels.
    this.saveStore.writeIndex(1, 2, this.currentScene.getHero().posX >> 10);
    this.saveStore.writeIndex(3, 2, this.currentScene.getHero().posY >> 10);
    this.saveStore.writeIndex(5, 1, !this.currentScene.getHero().facingLeft ? 1 : 0);
    this.saveStore.writeIndex(6, 2, this.currentScene.getHero().hp);
    this.saveStore.writeIndex(8, 2, this.currentScene.getHero().energy);
  }

   public void loadPosition() {
    // setTouch receives the stored coordinates shifted right by 4. maxHp and maxEnergy are
    // recomputed rather than saved.
    this.currentScene.setTouch(this.saveStore.readIndex(1, 2) >> 4, this.saveStore.readIndex(3, 2) >> 4, this.saveStore.readIndex(5, 1));
    this.currentScene.getHero().hp = this.saveStore.readIndex(6, 2);
    this.currentScene.getHero().energy = this.saveStore.readIndex(8, 2);
    this.currentScene.getHero().maxHp = this.currentScene.getState().gameLogic.getSpeedScore();
    this.currentScene.getHero().maxEnergy = this.currentScene.getState().gameLogic.getComboScore();
  }

  /**
   * Help (state 10) and about (state 11) text screen: a title band, a page counter and the current
   * page of tipLine. Key 2 and key 1 turn pages, key 64 starts code entry, and cancel returns to
   * returnState.
   */
  public void drawHelpText(Graphics graphics) {
    this.helpBandBottom = helpBandTop + helpBandHeight - 1;
    drawBevelFrame(graphics, 0, 0, 240, 320);
    graphics.setColor(7920639);
    graphics.fillRect(0, helpBandTop, 240, helpBandHeight);
    graphics.setColor(885218);
    graphics.drawLine(0, helpBandTop, 240, helpBandTop);
    graphics.drawLine(0, this.helpBandBottom, 240, this.helpBandBottom);
    graphics.setColor(9829886);
    graphics.drawLine(0, helpBandTop + 1, 240, helpBandTop + 1);
    graphics.drawLine(0, this.helpBandBottom - 1, 240, this.helpBandBottom - 1);
    graphics.setColor(9296887);
    graphics.drawLine(0, helpBandTop + 2, 240, helpBandTop + 2);
    graphics.drawLine(0, this.helpBandBottom - 2, 240, this.helpBandBottom - 2);
    graphics.setClip(160, 288, this.uiSprites.getFrameIndices(23), this.uiSprites.getFrameDurations(23));
    this.uiSprites.paint(graphics, 160, 288, 23);
    graphics.setClip(90, 300, this.uiSprites.getFrameIndices(32), this.uiSprites.getFrameDurations(32));
    this.uiSprites.paint(graphics, 90, 300, 32);
    graphics.setClip(150, 300, this.uiSprites.getFrameIndices(32), this.uiSprites.getFrameDurations(32));
    this.uiSprites.paint(graphics, 150, 300, -2147483616);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    if (this.state == 10) {
      graphics.drawString("\u5e2e\u52a9", 240 / 2, 320 / 6, 0x10 | 1);
    } else {
      graphics.drawString("\u5173\u4e8e", 240 / 2, 320 / 6, 0x10 | 1);
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    // More than one page exists when the total in textFileInfo[0] is larger than the page step in
    // textFileInfo[1].
    if (textFileInfo[0] > textFileInfo[1]) {
      this.pageBuffer.delete(0, this.pageBuffer.length());
      // For example, a total of 45 with a step of 10 gives 5 pages, since (45 + 9) / 10 = 5, and
      // textOffset 20 shows page 3.
      int page = this.textOffset / textFileInfo[1] + 1;
      int pages = (textFileInfo[0] + textFileInfo[1] - 1) / textFileInfo[1];
      this.pageBuffer.append(page).append("/").append(pages);
      if ((page != 1) && (page != pages)) {
        graphics.setColor(0);
      }

      graphics.drawString(this.pageBuffer.toString(), 240 / 2, 320 - 25, 0x10 | 1);
    } else {
      graphics.drawString("1/1", 240 / 2, 320 - 25, 0x10 | 1);
    }

    graphics.setClip(0, 0, 240, 320);
      // Returns true on the last page, which keeps key 2 from paging past the end.
      boolean lastPage = GraphicsUtil.drawWrappedText(graphics, tipLine, this.textOffset, textFileInfo[1], textFileInfo[2], textFileInfo[3], textFileInfo[4], 0);
    int key =  this.engineCanvas.getKeyCode();

    if (key == 2) {
      if (!lastPage) {
        this.textOffset += textFileInfo[1];
      }

      this.engineCanvas.resetInput();
    } else if (key == 1) {
      if (this.textOffset > 0) {
        this.textOffset -= textFileInfo[1];
      }

      this.engineCanvas.resetInput();
    } else if (key == 64) {
      CodeInput.start();
      this.engineCanvas.resetInput();
    } else if (key == 131072) {
      this.textOffset = 0;
      if (returnState == 2){
        state = 2;
      }else{
        state = 3;
      } 
      
      this.pageBuffer.delete(0, this.pageBuffer.length());
      tipLine = null;
      this.engineCanvas.resetInput();
      this.engineCanvas.clearKey();
    }

  }

  /**
   * Writes three blocks to the tile record at 2 bytes per cell: all of GameCanvas.itemTable from
   * 0, all of gameLogic.equipSlots from 710, and the first two columns of each monsterSpawns row
   * from 920.
   */
  public void saveTiles() {
    int offset = 0;

    for (int row = 0; row < GameCanvas.itemTable.length; ++row) {
      for (int col = 0; col < GameCanvas.itemTable[row].length; ++col) {
        if ((col != 0) && (col != 1) && (col != 8)) {
                // Tile record: itemTable from offset 0 at 2 bytes per cell, equipSlots from 710,
                // monsterSpawns (two columns) from 920. itemTable must fit in 355 cells and
                // equipSlots in 105 cells, or they overlap the next block.
                this.saveStore.writeTile(0 + offset, 2, GameCanvas.itemTable[row][col]);
                offset += 2;
        } else {
                this.saveStore.writeTile(0 + offset, 2, GameCanvas.itemTable[row][col]);
                offset += 2;
        }
      }
    }

    int equipOffset = 0;

    // equipSlots starts at 710 no matter how many bytes itemTable used.
    for (int row = 0; row < this.gameLogic.equipSlots.length; ++row) {
      for (int col = 0; col < this.gameLogic.equipSlots[row].length; ++col) {
        if ((col != 0) && (col != 1) && (col != 8)) {
                this.saveStore.writeTile(710 + equipOffset, 2, this.gameLogic.equipSlots[row][col]);
                equipOffset += 2;
        } else {
                this.saveStore.writeTile(710 + equipOffset, 2, this.gameLogic.equipSlots[row][col]);
                equipOffset += 2;
        }
      }
    }

    int stockOffset = 0;

    // Only the first two columns of each row are kept. Any further columns are not saved.
    for (int row = 0; row < this.gameLogic.monsterSpawns.length; ++row) {
      for (int col = 0; col < 2; ++col) {
              this.saveStore.writeTile(920 + stockOffset, 2, this.gameLogic.monsterSpawns[row][col]);
              stockOffset += 2;
      }
    }

  }

   /**
    * Reads the same three blocks back into GameCanvas.itemTable, equipSlots and monsterSpawns, in
    * place, so the arrays must already have their saved shapes. It returns without reading while
    * GameCanvas.verifyChecksum15() returns true.
    */
   public void loadTiles() {
    Object o = null;
    if (GameCanvas.verifyChecksum15()) {
      return;
    }

    int offset = 0;

    for (int row = 0; row < GameCanvas.itemTable.length; ++row) {
      for (int col = 0; col < GameCanvas.itemTable[row].length; ++col) {
        if ((col != 0) && (col != 1) && (col != 8)) {
                GameCanvas.itemTable[row][col] = this.saveStore.readTile(0 + offset, 2);
                offset += 2;
        } else {
                GameCanvas.itemTable[row][col] = this.saveStore.readTile(0 + offset, 2);
                offset += 2;
        }
      }
    }

    int equipOffset = 0;

    for (int row = 0; row < this.gameLogic.equipSlots.length; ++row) {
      for (int col = 0; col < this.gameLogic.equipSlots[row].length; ++col) {
        if ((col != 0) && (col != 1) && (col != 8)) {
                this.gameLogic.equipSlots[row][col] = this.saveStore.readTile(710 + equipOffset, 2);
                equipOffset += 2;
        } else {
                this.gameLogic.equipSlots[row][col] = this.saveStore.readTile(710 + equipOffset, 2);
                equipOffset += 2;
        }
      }
    }

    int stockOffset = 0;

    for (int row = 0; row < this.gameLogic.monsterSpawns.length; ++row) {
      for (int col = 0; col < 2; ++col) {
              this.gameLogic.monsterSpawns[row][col] = this.saveStore.readTile(920 + stockOffset, 2);
              stockOffset += 2;
      }
    }

  }

   public void saveSkills() {
    // Slot record: 0 slotCount, 1..11 skillSlots, 12.. cellMatrix, 177 dirtyFlags, 181
    // specialSlot, 185 activeSlotIndex.
    this.saveStore.writeSlot(0, 1, this.gameLogic.slotCount);

    // skillSlots has 11 entries, which fill bytes 1 to 11, so the matrix starts at 12.
    for (int i = 0; i < skillSlots.length; ++i) {
            this.saveStore.writeSlot(1 + i, 1, skillSlots[i]);
    }

    int offset = 0;

    // Each cellMatrix row uses 1 byte per column except column 9, which uses 2. A 10-column row
    // therefore takes 11 bytes, and 15 such rows end exactly at byte 177.
    for (int row = 0; row < this.gameLogic.cellMatrix.length; ++row) {
      for (int col = 0; col < this.gameLogic.cellMatrix[row].length; ++col) {
        if (col != 9) {
                this.saveStore.writeSlot(12 + offset, 1, this.gameLogic.cellMatrix[row][col]);
                ++offset;
        } else {
                this.saveStore.writeSlot(12 + offset, 2, this.gameLogic.cellMatrix[row][col]);
                offset += 2;
        }
      }
    }

    for (int i = 0; i < this.gameLogic.dirtyFlags.length; ++i) {
            // dirtyFlags and specialSlot each have room for 4 entries before the next field.
            this.saveStore.writeSlot(177 + i, 1, this.gameLogic.dirtyFlags[i]);
    }

    for (int i = 0; i < this.gameLogic.specialSlot.length; ++i) {
            this.saveStore.writeSlot(181 + i, 1, this.gameLogic.specialSlot[i]);
    }

    this.saveStore.writeSlot(185, 1, this.gameLogic.activeSlotIndex);
  }

   /**
    * Reads back what saveSkills wrote, then clears the hero's regen and shield and reapplies the
    * effects of equipped items.
    */
   public void loadSkills() {
    this.gameLogic.slotCount = this.saveStore.readSlot(0, 1);

    for (int i = 0; i < skillSlots.length; ++i) {
            skillSlots[i] = this.saveStore.readSlot(1 + i, 1);
    }

    int offset = 0;

    for (int row = 0; row < this.gameLogic.cellMatrix.length; ++row) {
      for (int col = 0; col < this.gameLogic.cellMatrix[row].length; ++col) {
        if (col != 9) {
                this.gameLogic.cellMatrix[row][col] = this.saveStore.readSlot(12 + offset, 1);
                ++offset;
        } else {
                this.gameLogic.cellMatrix[row][col] = this.saveStore.readSlot(12 + offset, 2);
                offset += 2;
        }
      }
    }

    for (int i = 0; i < this.gameLogic.dirtyFlags.length; ++i) {
            this.gameLogic.dirtyFlags[i] = this.saveStore.readSlot(177 + i, 1);
    }

    for (int i = 0; i < this.gameLogic.specialSlot.length; ++i) {
            this.gameLogic.specialSlot[i] = this.saveStore.readSlot(181 + i, 1);
    }

        this.gameLogic.activeSlotIndex = this.saveStore.readSlot(185, 1);
    // Both flags are cleared first, so only the equipped items read back below turn them on again.
    this.currentScene.getHero().setRegen(false);
    this.currentScene.getHero().setShield(false);

        // Column 1 of each equipSlots row holds an item id, and a negative value means nothing is
        // equipped there. Every equipped item's effect is reapplied.
        for (int row = 0; row < this.gameLogic.equipSlots.length; ++row) {
            if (this.gameLogic.equipSlots[row][1] >= 0) {
                applyItemEffect(this.gameLogic.equipSlots[row][1], true);
      }
    }

  }

  /**
   * Table record: EQUIPPED_SLOTS one byte each from 0, then 4 fields of 2 bytes for each of the
   * first 32 task slots from 4. EQUIPPED_SLOTS must have at most 4 entries, or it overlaps the
   * task block.
   */
  public void saveQuests() {
    for (int i = 0; i < GameData.EQUIPPED_SLOTS.length; ++i) {
            this.saveStore.writeTable(0 + i, 1, GameData.EQUIPPED_SLOTS[i]);
    }

    int offset = 0;

    // The inner condition skips quests beyond taskSlots.length, so fewer than 32 task slots are
    // saved without error. More than 32 are cut off.
    for (int quest = 0; quest < 32; ++quest) {
      for (int field = 0; (field < 4) && (quest < this.levelData.taskSlots.length); ++field) {
              this.saveStore.writeTable(4 + offset, 2, this.levelData.taskSlots[quest][field]);
              offset += 2;
      }
    }

  }

   /**
    * Restores EQUIPPED_SLOTS and the task slots from the table record and clears each quest's
    * mark. The mark clear needs every EQUIPPED_SLOTS index to be below the 4 entries of
    * questMarks.
    */
   public void loadQuests() {
    for (int i = 0; i < GameData.EQUIPPED_SLOTS.length; ++i) {
            GameData.EQUIPPED_SLOTS[i] = this.saveStore.readTable(0 + i, 1);
            this.clearMenuSlot(i);
    }

    int offset = 0;

    for (int quest = 0; quest < 32; ++quest) {
      for (int field = 0; (field < 4) && (quest < this.levelData.taskSlots.length); ++field) {
              this.levelData.taskSlots[quest][field] = this.saveStore.readTable(4 + offset, 2);
              offset += 2;
      }
    }

  }

   /**
    * Writes every section into saveStore and then calls save() last, after all sections are
    * written. The scene's flags are reset between the skills and unlocks sections.
    */
   public void saveGame() {
     saveMain();
     savePosition();
     saveTiles();
     saveSkills();
     currentScene.resetFlags();
     saveUnlocks();
      saveFlags(gameLogic.extraIds);
     saveQuests();
     this.saveStore.save();
  }

   /**
    * Applies the rest of a chosen save once the new scene exists, then clears loadPending so it
    * runs only once per load.
    */
   public void applyLoadedGame() {
    if (!loadPending) {
      return;
    }

    if (loadPending) {
      loadPending = false;
    }

     // loadMain restores gameLogic's stats before loadPosition reads maxHp and maxEnergy from
     // gameLogic. resetTasks runs before loadQuests so any task not in the save starts cleared.
     loadMain();
     loadPosition();
     loadSkills();
     this.levelData.resetTasks();
     loadQuests();
  }

  /**
   * quest must be 0 to 3, the range of questMarks.
   */
  public void clearMenuSlot(int quest) {
    this.questMarks[quest] = 0;
  }

  /**
   * Opens the skill menu directly in its idle state (1), drawn centred, without the slide-in
   * reset() uses. Returning from the paged text screen comes here.
   */
  public void openSkillMenu() {
   this.skillMenuWidth = this.skillMenuSprite.getFrameIndices(13) * 6 + this.skillMenuSprite.getFrameIndices(12) * 2;
   this.skillBounce = 0;
   this.state = 29;
   this.skillMenuState = 1;
  }

  /**
   * Reads keys only while the skill menu is idle. Keys 1 and 2 move the cursor over six tabs with
   * wrap-around, key 16 or confirm opens the tab, and cancel starts the slide-out.
   */
  private void handleSkillMenuInput() {
    if (this.skillMenuState != 1) {
      return;
    }

    switch ( this.engineCanvas.getKeyCode()) {
    case 1:
      // Setting skillBounce to 2 makes the next increment in drawSkillSlots reach 3, so the newly
      // selected label jumps up right away.
      this.skillCursor = (this.skillCursor - 1 < 0 ? 5 : this.skillCursor - 1);
     this.skillBounce = 2;
    break;
    case 2:
      this.skillCursor = (this.skillCursor + 1 > 5 ? 0 : this.skillCursor + 1);
     this.skillBounce = 2;
    break;
    case 16:
    case 65536:
            this.openTab(this.skillCursor);
    break;
    // State 2 slides the strip off to the right, and drawSkillMenu then returns to play.
    case 131072:
     this.skillMenuState = 2;
    break;
    default:
    break;
    }

     this.engineCanvas.resetInput();
     this.engineCanvas.clearKey();
  }

  /**
   * Skill menu, state 29: scene and HUD dimmed by sixteen 20 px strips (320 px), with the skill
   * strip on top moving according to skillMenuState.
   */
  private void drawSkillMenu(Graphics graphics) {
    GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);

    this.currentScene.drawBackground(graphics);
    this.currentScene.drawSpriteLayers(graphics);
    this.drawHud(graphics);
    graphics.setClip(0, 0, 240, 320);

    for (int row = 0; row < 16; ++row) {
     graphics.drawImage(this.dimOverlay, 0, row * 20, 0);
    }

    // 0 slides in, 1 idle, 2 slides out, 3 settles after sliding in
    switch (this.skillMenuState) {
    // Moves 60 px left per frame until it passes 16 px beyond the centred position, then snaps to
    // centre. For a 200 px strip the centre is 20, and x runs 241, 181, 121, 61, 1, then snaps to
    // 20.
    case 0:
      this.drawSkillSlots(graphics, this.skillMenuX, 30);
     this.skillMenuX -= 60;
      if (this.skillMenuX < (240 - this.skillMenuWidth >> 1) - 16) {
       this.skillMenuX = 240 - this.skillMenuWidth >> 1;
       this.skillMenuState = 3;
      }
    break;
    case 1:
      this.drawSkillSlots(graphics, 240 - this.skillMenuWidth >> 1, 30);
    break;
    // Moves 60 px right per frame and returns to play once x passes 240.
    case 2:
      this.drawSkillSlots(graphics, this.skillMenuX, 30);
     this.skillMenuX += 60;
      if (this.skillMenuX > 240) {
       this.engineCanvas.clearKey();
       this.state = 5;
      }
    break;
    // Draws once 8 px left of centre and then goes idle at centre, a one-frame overshoot after the
    // slide-in.
    case 3:
     this.skillMenuX -= 8;
      this.drawSkillSlots(graphics, this.skillMenuX, 30);
     this.skillMenuState = 1;
     this.engineCanvas.clearKey();
    break;
    default:
    break;
    }

  }

  /**
   * Draws the skill strip at x, y: the frame 12 left cap, six frame 13 tiles with icons 0 to 5 and
   * labels 6 to 11, and a flagged frame 12 on the right.
   */
  private void drawSkillSlots(Graphics graphics, int x, int y) {
    this.skillMenuSprite.paint(graphics, x, y, 12);

    for (int i = 0; i <= 5; ++i) {
            this.skillMenuSprite.paint(graphics, x + i * this.skillMenuSprite.getFrameIndices(13) + this.skillMenuSprite.getFrameIndices(12), y, 13);
      int unused = 0;
      int labelY;
      // The label bounces only on the selected tile and only while the menu is idle.
      if ((this.skillCursor == i) && (this.skillMenuState == 1)) {
       this.skillBounce = (this.skillBounce + 1) % 6;
        // skillBounce cycles 0 to 5, one step per frame, and the label is raised 12 px for values
        // 3 to 5, so it spends three frames up and three down.
        if (this.skillBounce >= 3) {
                    labelY = y + 12 - this.skillMenuSprite.getFrameDurations(i + 6) - 12;
        } else {
                    labelY = y + 12 - this.skillMenuSprite.getFrameDurations(i + 6);
        }
      } else {
                labelY = y + 12 - this.skillMenuSprite.getFrameDurations(i + 6);
      }

            // The label is centred over its icon, using half the icon width minus half the label
            // width.
            this.skillMenuSprite.paint(graphics, x + i * this.skillMenuSprite.getFrameIndices(13) + this.skillMenuSprite.getFrameIndices(12) + 6 + this.skillMenuSprite.getFrameIndices(i) / 2 - this.skillMenuSprite.getFrameIndices(i + 6) / 2, labelY, i + 6);
            this.skillMenuSprite.paint(graphics, x + i * this.skillMenuSprite.getFrameIndices(13) + this.skillMenuSprite.getFrameIndices(12) + 6, y + 6, i);
    }

        this.skillMenuSprite.paint(graphics, x + 6 * this.skillMenuSprite.getFrameIndices(13) + this.skillMenuSprite.getFrameIndices(12) * 2, y, -2147483636);
  }

   /**
    * Fills a column of width w from y down to the bottom of the screen, whatever h is, then draws
    * the frame and the frame-23 button in the bottom-right corner.
    */
   public void drawFrameBorder(Graphics graphics, int x, int y, int w, int h) {
    GraphicsUtil.fillRect(graphics, x, y, w, 320, 7588599);
    this.drawFrame(graphics, x, y, w, h);
    this.uiSprites.paint(graphics, 237 - this.uiSprites.getFrameIndices(23), 319 - this.uiSprites.getFrameDurations(23), 23);
  }

   /**
    * Draws a framed panel: fill, outer edge lines inset by the corner sprite size, five inset
    * rectangles, and frame 8 corners with flagged variants.
    */
   public void drawFrame(Graphics graphics, int x, int y, int w, int h) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(2569529);
    graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
    graphics.setColor(1737960);
    graphics.drawLine(x, y + this.uiSprites.getFrameDurations(8), x, y + h - this.uiSprites.getFrameDurations(8));
    graphics.drawLine(x + w - 1, y + this.uiSprites.getFrameDurations(8), x + w - 1, y + h - this.uiSprites.getFrameDurations(8));
    graphics.drawLine(x + this.uiSprites.getFrameIndices(8), y, x + w - this.uiSprites.getFrameIndices(8), y);
    graphics.drawLine(x + this.uiSprites.getFrameIndices(8), y + h - 1, x + w - this.uiSprites.getFrameIndices(8), y + h - 1);
    graphics.setColor(11719419);
    graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    graphics.setColor(13168639);
    graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
    graphics.setColor(2080502);
    graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
    graphics.setColor(151904);
    graphics.drawRect(x + 4, y + 4, w - 9, h - 9);
    graphics.setColor(2634032);
    graphics.drawRect(x + 5, y + 5, w - 11, h - 11);
    this.uiSprites.paint(graphics, x, y, 8);
    this.uiSprites.paint(graphics, x + w, y, -2147483640);
    this.uiSprites.paint(graphics, x, y + h, 1073741832);
    this.uiSprites.paint(graphics, x + w, y + h, -1073741816);
  }

   /**
    * Same structure as drawFrame, but with the frame 28 corners and a two-line outer edge.
    * drawPauseMenu and drawTipMessage use it.
    */
   public void drawDialogBox(Graphics graphics, int x, int y, int w, int h) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(2569529);
    graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
    graphics.setColor(2058941);
    graphics.drawLine(x, y + this.uiSprites.getFrameDurations(28), x, y + h - this.uiSprites.getFrameDurations(28));
    graphics.drawLine(x + w - 1, y + this.uiSprites.getFrameDurations(28), x + w - 1, y + h - this.uiSprites.getFrameDurations(28));
    graphics.drawLine(x + this.uiSprites.getFrameIndices(28), y, x + w - this.uiSprites.getFrameIndices(28), y);
    graphics.drawLine(x + this.uiSprites.getFrameIndices(28), y + h - 1, x + w - this.uiSprites.getFrameIndices(28), y + h - 1);
    graphics.setColor(9829886);
    graphics.drawLine(x + 1, y + this.uiSprites.getFrameDurations(28), x + 1, y + h - this.uiSprites.getFrameDurations(28));
    graphics.drawLine(x + w - 2, y + this.uiSprites.getFrameDurations(28), x + w - 2, y + h - this.uiSprites.getFrameDurations(28));
    graphics.drawLine(x + this.uiSprites.getFrameIndices(28), y + 1, x + w - this.uiSprites.getFrameIndices(28), y + 1);
    graphics.drawLine(x + this.uiSprites.getFrameIndices(28), y + h - 2, x + w - this.uiSprites.getFrameIndices(28), y + h - 2);
    graphics.setColor(549758);
    graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
    this.uiSprites.paint(graphics, x, y, 28);
    this.uiSprites.paint(graphics, x + w, y, -2147483620);
    this.uiSprites.paint(graphics, x, y + h, 1073741852);
    this.uiSprites.paint(graphics, x + w, y + h, -1073741796);
  }

   /**
    * Kind 0 opens page 24 (mode 1), and kind 1 opens the attribute panel 21 for itemSlot (mode 2).
    * Any other kind leaves state unchanged but still marks a dialog active.
    */
   public void openDialog(int kind, int itemSlot) {

    switch (kind) {
    case 0:
      this.state = 24;
      this.dialogMode = 1;
    break;
    case 1:
      this.state = 21;
      this.dialogSlot = itemSlot;
      this.dialogMode = 2;
    break;
    default:
    break;
    }

    // Every kind starts the dialog with a 15-frame timer and dialogFlag 1.
    this.dialogTimer = 15;
    this.dialogActive = true;
    this.dialogFlag = 1;
  }

   // Opens the attribute panel (state 21) with the level-up prompt, dialog mode 0.
   public void showLevelUp() {
    this.state = 21;
    this.dialogMode = 0;
    this.dialogTimer = 15;
    this.dialogActive = true;
    this.dialogFlag = 1;
  }

   /**
    * Opens state 19 with a script started through gameLogic.startScript. closeDialog is the
    * matching exit.
    */
   public void setFlag(boolean flag, int item) {
    this.dialogActive = true;
    this.state = 19;
     this.gameLogic.startScript(flag, item);
  }

   public boolean isDialogActive() {
    return this.dialogActive;
  }

   /**
    * Ends the script and returns to play, but leaves dialogActive as it is.
    */
   public void closeDialog() {
     this.gameLogic.endScript();
     this.state = 5;
  }

  /**
   * Paged text screen, state 34: a frame, page arrows and counter when there is more than one
   * page, and the text. Cancel returns to the skill menu.
   */
  private void drawTextDialog(Graphics graphics) {
   this.arrowTick++;

     drawFrameBorder(graphics, 0, 0, 240, 295);

   graphics.setClip(0, 0, 240, 320);
   graphics.setColor(16777215);
    // Same page arithmetic as drawHelpText. Here the arrow on the first page and the one on the
    // last page are hidden.
    if (textFileInfo[0] > textFileInfo[1]) {
      pageBuffer.delete(0, pageBuffer.length());
      int page = textOffset / textFileInfo[1] + 1;
      int pages = (textFileInfo[0] + textFileInfo[1] - 1) / textFileInfo[1];
      pageBuffer.append(page).append("/").append(pages);
      // arrowTick counts to 12 and resets. The arrows sit 5 px further out for frames 12 to 5 and
      // close in for frames 6 to 11.
      if (arrowTick == 6) {
        arrowOffset = 0;
      } else if (arrowTick == 12) {
        arrowOffset = 5;
        arrowTick = 0;
      }

      if (page != 1) {
        graphics.drawString("<", 100 - arrowOffset, 270, 0x10 | 1);
      }

      if (page != pages) {
        graphics.drawString(">", 140 + arrowOffset, 270, 0x10 | 1);
      }

      graphics.drawString(pageBuffer.toString(), 240 / 2, 320 - 50, 0x10 | 1);
    }

    graphics.setColor(GameCanvas.textColor);
      boolean lastPage = GraphicsUtil.drawWrappedText(graphics, tipLine, textOffset, textFileInfo[1], textFileInfo[2], 10, textFileInfo[4], 0);
    int key =  this.engineCanvas.getKeyCode();
    // Four key codes page forward and four page back. Either way paging stops at the first and
    // last pages.
    if ((key == 2) || (key == 8) || (key == 4096) || (key == 16384)) {
      if (!lastPage) {
        textOffset += textFileInfo[1];
      }

     this.engineCanvas.resetInput();
    } else if ((key == 1) || 
         (key == 4) || 
              (key == 2048) || 
              (key == 512)) {
      if (textOffset > 0) {
        textOffset -= textFileInfo[1];
      }

     this.engineCanvas.resetInput();
    } else if (key == 131072) {
      textOffset = 0;
       openSkillMenu();
      pageBuffer.delete(0, pageBuffer.length());
      tipLine = null;
      this.engineCanvas.resetInput();
      this.engineCanvas.clearKey();
    }

  }

   /**
    * Asks whether to save (state 35). messageTimer is cleared so no queued message draws over the
    * question.
    */
   public void askSave() {
    this.state = 35;
     messageTimer = 0;
      this.gameLogic.showMessage(0, "是否保存游戏？", 200);
    this.saveStep = 0;
  }

  /**
   * Save prompt, run as three frames. Step 0 waits for confirm or cancel; step 1 draws the scene
   * with the saving message once; step 2 saves and returns to play. The saving message is
   * therefore on screen during the blocking save.
   */
  private void handleSaveSlot(Graphics graphics) {
    switch (this.saveStep) {
    // Cancel hides the question and returns to play; confirm swaps the question for the saving
    // message and moves to step 1.
    case 0: {
      int key =  getCanvas().getKeyCode();
      if ((key != 16) && (key != 65536)) {
        if (key == 131072) {
                this.gameLogic.hideMessage();
          this.state = 5;
         this.engineCanvas.clearKey();
          break;
        }
                this.gameLogic.drawMessage(graphics, true);
        break;
      }
       ++this.saveStep;
            this.gameLogic.hideMessage();
            this.gameLogic.showMessage(0, "保存中......", 200);
    break;
    }
    // This frame draws the scene with the message only and does not save.
    case 1:
      this.currentScene.drawBackground(graphics);
      this.currentScene.drawSpriteLayers(graphics);
      this.drawHud(graphics);
            this.gameLogic.drawMessage(graphics, false);
     ++this.saveStep;
    break;
    // The success message is queued only if no other message is running.
    case 2:
            this.currentScene.getState().saveGame();
      if (messageTimer <= 0) {
        this.showMessage("保存成功", 0);
      }

      this.state = 5;
            this.gameLogic.hideMessage();
     this.engineCanvas.clearKey();
    break;
    default:
    break;
    }

  }

   /**
    * Asks whether to open a chest (state 36): type 0 costs 5 of item 43 and type 1 costs 3. It
    * returns without asking while GameCanvas.verifyChecksum12() returns true.
    */
   public void askOpenChest(int type) {
        Object o = null;
    if (GameCanvas.verifyChecksum12()) {
      return;
    }

    this.state = 36;
    this.chestClosed = 0;
    switch (type) {
    case 0:
     messageTimer = 0;
      this.gameLogic.showMessage(0, "是否消耗5把钥匙打开高级箱子？", 200);
    break;
    case 1:
     messageTimer = 0;
      this.gameLogic.showMessage(0, "是否消耗3把钥匙打开普通箱子？", 200);
    break;
    default:
    break;
    }

    // chestClosed was reset to 0 above, but chestOpened is not reset here, so it keeps its value
    // from the last prompt until handleSaveSlotChoice sets it.
    this.chestType = type;
  }

   /**
    * Chest prompt, state 36. Cancel sets chestClosed. Confirm spends the keys and sets chestOpened
    * when enough are held, and otherwise shows a message and sets chestClosed. Both answers return
    * to play.
    */
   public void handleSaveSlotChoice(Graphics graphics) {
      this.gameLogic.drawMessage(graphics, true);
    int key =  getCanvas().getKeyCode();
    // Any other key keeps the prompt open and redraws it on the next frame.
    if ((key != 16) && (key != 65536)) {
      if (key == 131072) {
                this.gameLogic.hideMessage();
        this.state = 5;
        this.chestOpened = 0;
        this.chestClosed = 1;
       this.engineCanvas.clearKey();
      }

    } else {
      // The count covers all held item 43, and consumeItem2 removes exactly the price.
      if (this.chestType == 0) {
                if (this.gameLogic.totalCount(43) >= 5) {
          this.chestOpened = 1;
                    this.gameLogic.consumeItem2(43, 5);
        } else {
          if (messageTimer <= 0) {
                        this.showMessage("您的钥匙不足", 0);
          }

          this.chestClosed = 1;
        }
      } else if (this.chestType == 1) {
                if (this.gameLogic.totalCount(43) >= 3) {
          this.chestOpened = 1;
                    this.gameLogic.consumeItem2(43, 3);
        } else {
          if (messageTimer <= 0) {
                        this.showMessage("您的钥匙不足", 0);
          }

          this.chestClosed = 1;
        }
      }

     this.state = 5;
            this.gameLogic.hideMessage();
     this.engineCanvas.clearKey();
    }

  }

   /**
    * Draws gameLogic's current message, the return-to-title question queued in state 37.
    */
   public void drawConfirm(Graphics graphics) {
      this.gameLogic.drawMessage(graphics, true);
  }

    /**
     * Confirm goes to the title (state 2): stops the music, reloads the title images and disposes
     * the scene. Cancel goes back to the pause menu. Both set confirmStep to 0 so the question is
     * queued again next time.
     */
    public void handleReturnConfirm() {
            int key = getCanvas().getKeyCode();
            // The title background is reloaded here because releaseBackground dropped it when play
            // began.
            if (key == 65536) {
                state = 2;
                stopSound(false);
                this.menuIndex = 0;
                this.confirmStep = 0;
                gameLogic.hideMessage();
          loadTitleImages();
                loadBackground();
                this.currentScene.dispose();
                engineCanvas.clearKey();
            } else if (key == 131072) {
                gameLogic.hideMessage();
                state = 3;
                this.confirmStep = 0;
                engineCanvas.clearKey();
    }
  }

  /**
   * Sets the starting hero values for a new game: level 0, the base stats (agiPoints 6, attackStat
   * 25, boxWidth2 10, hitCount2 1), no gold and no experience.
   */
  private void resetProgress() {
    Fighter.setLevel(0);
      this.gameLogic.resetStats();
      this.gameLogic.agiPoints = 6;
      this.gameLogic.attackStat = 25;
      this.gameLogic.boxWidth2 = 10;
      this.gameLogic.hitCount2 = 1;
    storyFlag = 0;
    this.goldAmount = 0;
      Fighter.initialized = false;
    chapterFlag = 0;
    Fighter.experience = 0;
      Fighter.stage = 0;
      barNeeded = 0;
  }

   /**
    * Plays track with loop when sound is on and the screen is in play (state 5), so callers set
    * state 5 first. With track -1 it only sets the volume and resets soundLevel to 3 and
    * musicTrack to 0.
    */
   public void setSoundState(int track, int loop, boolean enable) {
    if (enable) {
            this.saveStore.writeMain(22, 1, 1);
      soundOn = true;
    }

    // The volume comes from soundLevel before any reset below, so a level reset by track -1 takes
    // effect on the next call.
    if (soundOn && this.state == 5) {
            this.soundPlayer.setVolume(this.soundLevel * 20);
            if (track != -1) {
                this.soundPlayer.play(track, loop);
      } else {
        this.soundLevel = 3;
              this.soundSaved = 3;
        this.musicTrack = 0;
            }
        }
  }

   /**
    * Stops the player if sound is on. With disable true it also zeroes the levels, writes -1 to
    * main byte 22 and turns sound off.
    */
   public void stopSound(boolean disable) {
    if (soundOn) {
        this.soundPlayer.stop();
      if (disable) {
        this.soundLevel = 0;
        this.soundSaved = 0;
      }
    }

    // The off setting is written even when sound was already off.
    if (disable) {
            this.saveStore.writeMain(22, 1, -1);
      soundOn = false;
    }

  }

  /**
   * Resets tasks, hero progress and inventory, and clears the save's buffers. setupGame runs only
   * when aboutRequested was set through the code screen.
   */
  private void resetGame() {
      this.levelData.resetTasks();
      this.resetProgress();
      this.gameLogic.resetInventory();
      if (aboutRequested == 1) {
          this.gameLogic.setupGame();
      }
      this.saveStore.clearBuffers();
  }

   /**
    * Draws sprite 88 scaled by glowX at x, y and steps glowX by step towards targetWidth: up for
    * direction 0, down otherwise. It sets introDone when the target is reached.
    */
   private void drawCounterAnim(Graphics graphics, int x, int y, int startWidth, int targetWidth, int step, int direction) {
    graphics.setClip(0, 0, 240, 320);
    // glowActive latches the starting width on the first call. It is set back to 0 when the target
    // is reached, so the next call starts from its own startWidth.
    if (this.glowActive == 0) {
     this.glowX = startWidth;
     this.glowActive = 1;
    }

   Object ref = null;
   long zero = 0L;
   Object ref1 = null;
   long loadStart = GameCanvas.currentTime();
    // Sprite 88 is loaded with mode 2 if it is not present yet.
    if (com.obvilio.engine.SpriteData.getSprite(88) == null) {
     com.obvilio.engine.SpriteData.load(88, 2);
    }

   long loadTime = loadStart;
   Object ref2 = null;
   long zero2 = 0L;
   Object ref3 = null;
   long drawStart = GameCanvas.currentTime();
   com.obvilio.engine.SpriteData.getSprite(88).drawCellScaled(graphics, x, y, 0, this.glowFrame, 0, this.glowX);
   Object ref4 = null;
   long zero3 = 0L;
   Object ref5 = null;
   long drawTime = GameCanvas.currentTime() - drawStart;
    // The target test comes after the draw, so the frame that reaches it still draws the last
    // width. Growing from -10 towards 3 draws widths -10 to 4, eight frames.
    if (direction == 0) {
      if (this.glowX < targetWidth) {
       this.glowX += step;
      } else {
       this.introDone = true;
       this.glowActive = 0;
      }

     // Both directions advance glowFrame through the cells of sprite 88 set 0, one per frame,
     // wrapping at getCellPartCount(0).
     this.glowPhase = 1 + (this.glowPhase + 1) % 50;
     this.glowFrame = (this.glowFrame + 1) % com.obvilio.engine.SpriteData.getSprite(88).getCellPartCount(0);
    } else {
      if (this.glowX > targetWidth) {
       this.glowX -= step;
      } else {
       this.introDone = true;
       this.glowActive = 0;
      }

     this.glowPhase = 1 + (this.glowPhase - 1) % 50;
     this.glowFrame = (this.glowFrame + 1) % com.obvilio.engine.SpriteData.getSprite(88).getCellPartCount(0);
    }

  }
  /**
   * 1 while a boss (bossMode) or an event unit (eventMode) spawned by a ChaseActor holds the
   * camera. Actor keeps the actors inside the view meanwhile and clears the flag when the unit is
   * removed.
   */
  public static int bossMode;
  public static int eventMode;
  public int cheatMode;

  /**
   * Called with the unit type before a kill's drop list is resolved. findQuestItem reads the
   * quest state itself, so nothing has to be set up for it.
   */
  public void prepareDrops(int type) {
  }
}

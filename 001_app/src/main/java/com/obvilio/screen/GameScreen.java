/*
 * Runs the game's screen flow as a state machine. The engine canvas calls render once per frame,
 * and render switches on the state field to draw one screen, read the pending key code from the
 * engine and choose the next state. Boot loading (state 1) opens the fee store, loads the two
 * sprite sheets and creates the music player, then shows the sound screen, the opening picture and
 * the main menu. Level loading (state 4) moves GameScene.loadStep one stage per frame before play
 * (state 5) hands each frame to the GameScene. Screens share the cursors, round, points, the
 * message text with its static menuBarRect layout, and two SaveData stores, and openSaveStore must
 * run before any menu touches recordStore. After each state's branch, touch regions registered by
 * setLeftSoftKeys and setRightSoftKeys become key codes for the following frame.
 */
package com.obvilio.screen;

import ads.AdCanvas;
import app.media.SoundPlayer;
import com.obvilio.engine.Drawable;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteCache;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TouchInput;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.SaveData;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * 核心游戏屏幕，管理所有游戏状态
 */
public final class GameScreen implements Drawable
{
    // 主菜单各项的精灵 ID
    private static final byte[] MENU_IDS_NORMAL =
    { 0, 1, 2, 3, 4, 5 };

    // 暂停菜单各项的精灵 ID
    private static final byte[] MENU_IDS =
    { 2, 3, 1, 0 };

    // 商店各道具的精灵 ID
    private static final byte[] SHOP_IDS =
    { 0, 1, 2, 3, 5 };

    // 软键文字：是 / 否 / 继续 / 返回 / 打开声音？ / 清除存档？
    private static final String[] labels =
    { "是", "否", "继续", "返回", "打开声音？", "清除存档？" };

    static
    {
        String[] menuLabels =
        { "返回游戏", "新的游戏", "重发赛场", "声音 开", "帮助", "关于", "退出", "声音 关", "读取存档" };
        String[] pauseLabels =
        { "返回游戏", "声音 开", "帮助", "返回主菜单", "声音 关" };
        byte[] altMenuIds =
        { 16, 17, 18, 4 };
        int[] keyOrder =
        { 7, 4, 6, 5, 3, 1, 2, 0 };
    }

    /**
     * Public and only read inside this class: state 13 shows it both as the seconds left and as
     * the points earned, grades it against 20 and 10, and saves it as one byte at offset 14 +
     * round in recordStore.
     */
    public int score =
    0;
    /**
     * Points shown in the shop and on level select. Loading a save copies it from recordStore
     * offset 10 (width 4), a confirmed new game sets it to 0, and state 13 writes it back to the
     * same place. Level select checks the stored value, not this field.
     */
    int points =
    0;
    // 本局先到终点的对手数
    int rivalsAhead;
    /**
     * Set to 1 by startLoading each time a level load begins; nothing in this class reads it.
     */
    public int startMode;
    /**
     * Chooses the message in the state 27 dialog: 0 not enough points, 1 the purchase text, 2
     * already owned, 3 nothing equipped. Confirming the dialog returns to the equip panel for 3
     * and to the shop for any other value.
     */
    private int itemResult;
    /**
     * Source of key codes (getKeyCode, clearKey, resetInput), of the intro drawing and of the
     * midlet; most screens read the key and then clear it, so one press acts once.
     */
    private GameCanvas engine;
    /**
     * Current screen, for example 0 intro, 1 boot loading, 2 main menu, 3 pause, 4 level loading,
     * 5 and 20 play, 10 and 11 help and about, 13 result, 14 sound, 16 level select, 26 opening
     * picture, 35 ad view. A value with no case in render draws nothing and reads no key.
     */
    public int state;
    // 游戏存档
    private SaveData recordStore;
    // 计费标记存档
    private SaveData feeStore;
    /**
     * Created at boot step 10 only when the fee store is new, with this screen as its listener;
     * otherwise it stays null, and the opening picture then goes straight to the main menu instead
     * of state 35.
     */
    public AdCanvas adView;
    // 主菜单光标
    private int cursor =
    0;
    // 暂停菜单光标
    private int pauseCursor;
    /**
     * Upper bound for pauseCursor; it equals MENU_IDS.length, so moving down stops at index 3.
     */
    private int pauseItemCount =
    4;

    /**
     * Static music and beep volume on the 0..100 scale that Manager.playTone takes. The sound
     * screen changes it in steps of 20, so from 60 it moves through 0, 20, ..., 100 and never
     * leaves that range; at 0 the music is not restarted.
     */
    private static int volume =
    60;

    /**
     * Text for the help, text box and shop screens, set by loadText or readString together with
     * menuBarRect; set to null when help or a key prompt closes.
     */
    private String message;
    /**
     * Music player created at boot step 20. Pause and the sound screen stop it, and it is
     * restarted from position 0 only while volume is above 0.
     */
    private SoundPlayer sound;
    // 文本排版信息：[0]总行数 [1]可见行数 [2]左边距 [3]上边距 [4]行距
    private static int
    menuBarRect[] =
    new int[5];

    /**
     * Level scene built by GameScene.create during state 4 and kept afterwards; pause, result and
     * failure screens paint it under their panels, and a later load of the same level reuses it.
     */
    private GameScene scene;
    /**
     * Zero-based level index: shown as round + 1, priced by getLevelCost, kept within
     * 0..finalRound on level select, and used to pick the save byte at 14 + round.
     */
    private int round;
    /**
     * False until a level load first reaches step 18. After that, state 4 either reuses the scene
     * when the level is unchanged, or clears sprite marks, reloads resources and frees unmarked
     * sprites when it changes.
     */
    private boolean loaded;
    /**
     * Index of the first wrapped line shown; paging adds menuBarRect[1], the visible line count,
     * and loadText sets it back to 0.
     */
    private int messageOffset;
    /**
     * State to return to from help, about and sound: 3 returns to pause and 2 to the menu. At boot
     * it is still 0, which sends the sound screen on to the opening picture.
     */
    private int previousState;
    /**
     * Key number that state 23 waits for; matchKey compares it with the engine's key code.
     */
    private int pendingValue;
    private int frameCount;
    /**
     * Phase fed to GraphicsUtil.wave for the bobbing arrows in the main menu, pause menu and level
     * select; each of those screens advances it once per frame.
     */
    private int animTick;
    /**
     * Selected row in both the shop and the equip panel, kept in 0..4 by wrapping; the item's
     * description is text 10 + shopIndex.
     */
    private int shopIndex =
    0;
    /**
     * Row marked as equipped in drawEquip. Rows are 0..4, so at 10 no row matches and each one
     * shows the plain slot sprite.
     */
    private int equipCursor =
    10;
    /**
     * Countdown stage passed to GameScene.setCountdown: state 24 sets 4, and state 25 raises it
     * every 10 frames and starts play once it reaches 8.
     */
    private int introLevel =
    5;
    /**
     * Frames since the countdown began; its value mod 10 paces the stages.
     */
    private int introCounter;
    /**
     * Opening picture, loaded when the first sound screen closes and dropped when the opening
     * screen is left.
     */
    private Image promoImage;
    /**
     * Frames spent on the opening picture; after 10 the caption blinks two frames on and two off.
     */
    private int promoCounter;
    /**
     * Cap applied when the result screen advances round.
     */
    private int maxRounds =
    20;
    /**
     * Highest selectable round, set to 7 by openLevelSelect; clearing that round starts the
     * champion animation.
     */
    private int finalRound;
    // 界面框架精灵表 (id 50)
    private SpriteSheet shopFrameSprites;
    // 菜单精灵表 (id 51)
    private SpriteSheet sprites;
    /**
     * X of the selected menu panel. Moving the cursor or calling initSprites sets it to the
     * resting x, and the main menu slides it left from there.
     */
    private int frameScrollX;
    /**
     * Player and rival actors for the champion animation, created when the final round is cleared.
     */
    private Actor playerSprite;
    private Actor rivalSprite;
    /**
     * Positions for the champion animation: both actors start at x 240 and share playerY 213.
     */
    private int playerX;
    private int playerY;
    private int rivalX;
    /**
     * Frame counter for the champion animation; its thresholds time each actor's run, turn and
     * final pose.
     */
    private int scoreFrame;

    public GameScreen(GameCanvas gamecanvas)
    {
        engine =
        gamecanvas;
        // State 0 lets the engine draw its intro until resume starts boot loading.
        state =
        0;
    }

    public final GameCanvas getEngine()
    {
        return engine;
    }

    public final GameScene getScene()
    {
        return scene;
    }

    private void initSprites()
    {
        // Each sheet is loaded only while its field is null. Sheet 51 holds the menu panels and
        // soft key icons, and sheet 50 holds frames and decorations.
        if (shopFrameSprites == null) shopFrameSprites = SpriteSheet.load(50, 2);
        if (sprites == null) sprites = SpriteSheet.load(51, 1);
        // Puts the selected panel back at the resting x, 240 minus the panel width minus 30, which
        // restarts the main menu slide-in.
        frameScrollX = 240 - sprites.getWidth(4) - 30;
    }

    /**
     * 绘制左下角软键图标
     */
    private void drawLeftIcon(Graphics g)
    {
        // Sits at the same bottom-left spot as drawLeftPanelIcon, which draws sprite 6 there
        // instead; each screen picks one of the two.
        sprites.draw(g, 2, 318 - sprites.getHeight(5), 5);
    }

    /**
     * 绘制右下角软键图标
     */
    private void drawRightIcon(Graphics g)
    {
        // Mirrors drawLeftIcon at the right edge: x is 240 minus the width of sprite 8 minus 2.
        sprites.draw(g, 240 - sprites.getWidth(8) - 2, 318 - sprites.getHeight(8), 8);
    }

    /** 绘制左下角装饰图标@(2, 318-height) */
    private void drawLeftPanelIcon(Graphics g, int itemIndex, int dummy)
    {
        // Both int parameters are ignored; help and about draw this only when the text has more
        // lines than fit.
        sprites.draw(g, 2, 318 - sprites.getHeight(6), 6);
    }

    /** 绘制顶部标题装饰 */
    private final void drawHud(Graphics g)
    {
        // Lays the title pieces out in a chain: sprite 13 at (30, 5), sprite 14 just below it at x
        // 60, and sprite 10 directly to the right of sprite 14 on the same row.
        int x = 60 + shopFrameSprites.getWidth(14);
        int y = 5 + shopFrameSprites.getHeight(13);
        shopFrameSprites.draw(g, 30, 5, 13);
        shopFrameSprites.draw(g, 60, y, 14);
        shopFrameSprites.draw(g, x, y, 10);
    }

    /**
     * 保存存档、停止声音并退出程序
     */
    private void closeResources()
    {
        // Saves before stopping sound and the midlet, so points and scores in recordStore are
        // written even though the program ends here. It needs both recordStore and sound, which
        // exist only after boot.
        recordStore.save();
        sound.stop();
        engine.midlet.stop();
    }

    /** 带边框的背景 */
    private void drawBackground(Graphics g)
    {
        // The clip is reset first because earlier panels leave it narrowed; drawFrame narrows it
        // again, hence the reset at the end.
        g.setClip(0, 0, 240, 320);
        g.setColor(49875);
        g.fillRect(0, 0, 240, 320);
        drawFrame(g, 10, 20, 220, 275, 12);
        // Skipped while sheet 50 is not loaded; drawFrame has its own plain-colour fallback for
        // that case.
        if (shopFrameSprites != null)
            shopFrameSprites.draw(g, 5, 15, 11);
        g.setClip(0, 0, 240, 320);
    }

    /** 播放提示音 */
    static final void playBeep()
    {
        // Beeps at the current volume, so at 0 the tone is silent; a MediaException only prints
        // its trace.
        try
        {
            // 音符 90，时长 200ms
            Manager.playTone(90, 200, volume);
        }
        catch (MediaException mediaexception)
        {
            mediaexception.printStackTrace();
        }
    }

    /** 跳跃音效 */
    final void onJump()
    {
        // Uses the same tone as the volume screen.
        playBeep();
    }

    /** 绘制加载进度条 */
    private static void drawProgressBar(Graphics g, int yOffset, int arg2, int current, int max, int arg5, int arg6, int arg7)
    {
        // Max below 1 becomes 1 to avoid dividing by zero, and current is capped at max so the
        // green bar never passes 160 px. Only current and max affect the drawing; the bar is fixed
        // at x 40, y 190.
        if (max <= 0)
            max =
            1;
        if (current > max)
            current =
            max;
        // Example: loadStep 10 of 20 gives 10 * 160 / 20 = 80 px.
        int barWidth = current * 160 / max;

        int startX = 40;
        int startY = 190;
        int segWidth = 160;
        int yTop = startY + 1;

        int height = 2;
        // Outline: a top line at y 190, a bottom line at y 193, and two-pixel uprights just
        // outside both ends; the green fill lies between them at y 191..192.
        g.setColor(16726432);
        g.drawLine(startX, startY, startX + segWidth - 1, startY);
        g.drawLine(startX, yTop + 2, startX + segWidth - 1, yTop + 2);
        g.drawLine(startX - 1, yTop, startX - 1, yTop + 1);
        g.drawLine(startX + segWidth, yTop, startX + segWidth, yTop + 1);

        g.setColor(65280);
        g.fillRect(startX, yTop, barWidth, height);
    }

    /** 加载换行文本 */
    public final void loadText(String resPath, int strIndex)
    {
        // menuBarRect is static and shared. Each load passes it to ResourceReader.readString with
        // the new text, and the draw helpers take their layout from it, so drawing follows the
        // latest load.
        message = ResourceReader.readString(resPath, strIndex, menuBarRect);
        // New text always starts at its first line.
        messageOffset = 0;
    }

    /** 按排版信息绘制文本，全部显示完时返回 true */
    private static final boolean drawButtonText(Graphics g, String text, int startLine)
    {
        // Same layout source as drawTextBox, but without a frame and with the raw menuBarRect[4]
        // as the line step. Margins are masked to 0..255 before use.
        g.setColor(16725401);
        return GraphicsUtil.drawWrappedText(g, text, startLine,
                             menuBarRect[1], menuBarRect[2] & 0xFF, menuBarRect[3] & 0xFF,
                             menuBarRect[4], 20);
    }

    /** 带边框的文本框 */
    private final boolean drawTextBox(Graphics g, String text, int startLine)
    {
        // Builds a frame 10 px outside the text area on every side. Example: margins 20 and 30, 5
        // visible lines, spacing 4 and a 16 px font give a 20 px line step, a box at (10, 20),
        // width 240 - 40 + 20 = 220 and height 20 * 5 - 4 + 20 = 116.
        int paddingLeft = menuBarRect[2] & 0xFF;
        int paddingTop = menuBarRect[3] & 0xFF;
        int visibleLines = menuBarRect[1];
        int lineHeight = menuBarRect[4];
        int charHeight = g.getFont().getHeight();
        int actualLineHeight = lineHeight + charHeight;
        int boxX = paddingLeft - 10;
        int boxY = paddingTop - 10;
        int boxW = 240 - (paddingLeft << 1) + 20;
        // Spacing follows every line but the last, hence the subtraction of lineHeight.
        int boxContentH = actualLineHeight * visibleLines - lineHeight + 20;
        drawFrame(g, boxX, boxY, boxW, boxContentH, 6);
        // drawFrame leaves the clip set to the box, and the text needs the full screen again.
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        return GraphicsUtil.drawWrappedText(g, text, startLine,
                             visibleLines, paddingLeft, paddingTop, actualLineHeight, 20);
    }

    private void startLoading()
    {
        // Level loading reads round as it stands, so callers set round first. Step 0 restarts the
        // staged load in state 4.
        state = 4;
        GameScene.loadStep = 0;
        startMode = 1;
    }

    public final void pauseIfPlaying()
    {
        // Only play state 5 pauses; state 20 also runs the game loop but is left as it is.
        if (state == 5)
            pauseGame();
    }

    public final void startGame()
    {
        // Boot loading begins from step 0 on the next frame.
        state =
        1;
        GameScene.loadStep =
        0;
    }

    // ---- Drawable: the engine canvas drives this screen through these ----

    /** The canvas was hidden. */
    public final void update()
    {
        // Same effect as pauseIfPlaying, because pauseGame itself checks for state 5.
        pauseGame();
    }

    /** The cancel key was pressed. */
    public final void pause()
    {
        pauseIfPlaying();
    }

    /** The left soft key was pressed; render reads it as a key. */
    public final void reset()
    {
    }

    /** The logo splash has ended. */
    public final void resume()
    {
        // Ends the intro state 0.
        startGame();
    }

    /** The logo splash is starting. */
    public final void dispose()
    {
        // Opens recordStore, which the menus, the result screen and closeResources read or write;
        // all of those run only after boot loading, which resume starts.
        openSaveStore();
    }

    /**
     * 打开游戏存档
     */
    public final void openSaveStore()
    {
        // Record store of 32 bytes. Offset 10 holds the four-byte points total and offset 14 +
        // round holds one byte per round's score; a confirmed new game calls writeMain(0, 32, 0)
        // on it.
        SaveData result = SaveData.open("SUPERRUN_V1.0", 32);
        recordStore = result;
    }

    /**
     * 主绘制入口 — 按当前状态分支处理
     */
    public final void render(Graphics g)
    {
        frameCount ++;
        // Any exception from a screen is printed and ends the frame, which also skips the touch
        // translation at the end for that frame.
        try
        {
            int key;
            switch (state)
            {
            case 0:
                engine.drawIntro(g);
                break;

            // ── 启动加载 ──
            case 1:
                // Boot steps 0, 10, 15 and 20 do fixed work and advance the step themselves. Every
                // other step value goes to GameScene.loadNext, and the loading bar is drawn each
                // frame whatever the step.
                switch (GameScene.loadStep)
                {
                case 0:
                    // Step 0 clears input and resets round, loaded and the menu cursor, so the
                    // session starts at the first round with no level loaded.
                    engine.resetInput();
                    round = 0;
                    loaded = false;
                    cursor = 0;
                    GameScene.loadStep ++;
                    break;
                case 10:
                    feeStore = SaveData.open("SuperRunFee", 1);
                    // A new fee store means saveRecord has not yet written its flag; only then is
                    // the ad view created, with this screen as its listener.
                    if (feeStore.isNew())
                    {
                        adView = new AdCanvas(engine.midlet);
                        adView.setListener(this);
                    }
                    GameScene.loadStep ++;
                    break;
                case 15:
                    // Both sheets must exist before step 20, because the sound screen draws icons
                    // from sheet 51.
                    initSprites();
                    GameScene.loadStep ++;
                    break;
                case 20:
                    sound = SoundPlayer.create(1, "/res/sound.bin", 2);
                    // 进入声音设置
                    state = 14;
                    // setLeftSoftKeys clears all touch regions first, so the volume buttons from
                    // setRightSoftKeys have to be added after it.
                    setLeftSoftKeys();
                    setRightSoftKeys();
                    break;
                default:
                    GameScene.loadNext();
                    break;
                }
                GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
                g.setColor(16726432);
                g.drawString("加载数据中", 120, 160, 17);
                // Progress out of 20 boot steps; step 20 leaves this state.
                drawProgressBar(g, 0, 0, GameScene.loadStep, 20, 160, 2, 0);
                break;

            // ── 主菜单 ──
            case 2:
            {
                // w is the resting x of each panel. The selected panel starts at frameScrollX and
                // moves left by a third of (w - 30) while it is at least that far from 60.
                // Example: with a 100 px panel, w = 110 and the step is 26, so it goes 110, 84 and
                // stops there because 84 < 86.
                int w = 240 - sprites.getWidth(4) - 30;
                int panelXStart = frameScrollX;
                int itemH = sprites.getHeight(4) + 1;
                int shiftAmount = (w - 30) / 3;
                int count = MENU_IDS_NORMAL.length;
                // 选中项向左滑入
                if (frameScrollX >= shiftAmount + 60)
                {
                    frameScrollX -= shiftAmount;
                    if (frameScrollX < 60)
                        frameScrollX = 60;
                }
                // ── 背景 ──
                g.setClip(0, 0, 240, 320);
                g.setColor(49875);
                g.fillRect(0, 0, 240, 320);
                drawHud(g);
                // ── 菜单项 ──
                int arrowY = 92 + cursor * itemH + (GraphicsUtil.wave(animTick, 4, 16) - 4 << 1);
                animTick ++;
                for (int i = 0; i < count; i++)
                {
                    if (i == cursor)
                    {
                        sprites.draw(g, panelXStart, 100 + i * itemH, 4);
                        // The label sprite comes from sheet 50, 20 px right of and 7 px below the
                        // panel, at whichever x the row uses.
                        shopFrameSprites.draw(g, panelXStart + 20, 100 + i * itemH + 7, MENU_IDS_NORMAL[i]);
                    }
                    else
                    {
                        sprites.draw(g, w, 100 + i * itemH, 4);
                        shopFrameSprites.draw(g, w + 20, 100 + i * itemH + 7, MENU_IDS_NORMAL[i]);
                    }
                }
                // ── 箭头 ──
                shopFrameSprites.draw(g, 7, arrowY, 11);
                // ── 底部软键 ──
                drawLeftIcon(g);
                // The main menu uses sprite 9 for the right key, where other screens use
                // drawRightIcon's sprite 8.
                sprites.draw(g, 240 - sprites.getWidth(9) - 2, 318 - sprites.getHeight(9), 9);
                // ── 按键 ──
                key = engine.getKeyCode();
                // Key 4 moves up and 8 moves down, clamped to the first and last row; the slide-in
                // restarts only when the cursor actually moved. Keys 16 and 65536 select, and
                // 131072, the cancel code, quits.
                if (key == 4)
                {
                    cursor --;
                    if (cursor < 0)
                    {
                        cursor = 0;
                    }
                    else
                    {
                        frameScrollX = 240 - sprites.getWidth(4) - 30;
                    }
                }
                else if (key == 8)
                {
                    cursor ++;
                    if (cursor >= count)
                    {
                        cursor = count - 1;
                    }
                    else
                    {
                        frameScrollX = 240 - sprites.getWidth(4) - 30;
                    }
                }
                else if (key != 16 && key != 65536)
                {
                    if (key == 131072)
                    {
                        closeResources();
                    }
                }
                else
                {
                    switch (cursor)
                    {
                    case 0:
                        // 新的游戏：无存档直接开始，否则先确认清除存档
                        if (recordStore.readMain(10, 4) == 0)
                        {
                            state = 17;
                            loadText("/res/h.bin", 15);
                            break;
                        }
                        state = 15;
                        break;
                    case 1:
                        // 读取存档
                        if (recordStore.readMain(10, 4) != 0)
                        {
                            openLevelSelect();
                            // Points come from the save only on this path; the level stays at the
                            // current round.
                            points = recordStore.readMain(10, 4);
                            break;
                        }
                        state = 30;
                        break;
                    case 2:
                        // 声音设置
                        previousState = state;
                        state = 14;
                        setLeftSoftKeys();
                        setRightSoftKeys();
                        sound.stop();
                        break;
                    case 3:
                        // 帮助
                        message = ResourceReader.readString("/res/h.bin", 19, menuBarRect);
                        messageOffset = 0;
                        previousState = state;
                        state = 10;
                        break;
                    case 4:
                        // 关于
                        previousState = state;
                        message = ResourceReader.readString("/res/h.bin", 20, menuBarRect);
                        messageOffset = 0;
                        state = 11;
                        break;
                    case 5:
                        // 更多游戏
                        try
                        {
                            ((MIDlet) engine.midlet).platformRequest("http://games.example/wap/s.do?j=3channel");
                        }
                        catch (ConnectionNotFoundException connectionnotfoundexception)
                        {
                            connectionnotfoundexception.printStackTrace();
                        }
                        // The program is closed whether or not the request threw.
                        closeResources();
                        break;
                    default:
                        break;
                    }
                }
                // Input is cleared on every menu frame, so a held key acts only once.
                engine.resetInput();
                engine.clearKey();
                break;
            }

            // ── 暂停菜单 ──
            case 3:
            {
                // Pause rows step 3 px further apart than the main menu's. The selected row is
                // drawn at frameScrollX, which this state leaves unchanged.
                int panelX = 240 - sprites.getWidth(4) - 30;
                int selectedX = frameScrollX;
                int itemH = sprites.getHeight(4) + 3;
                int count = MENU_IDS.length;
                int arrowY = 92 + pauseCursor * itemH + (GraphicsUtil.wave(animTick, 4, 16) - 4 << 1);
                animTick++;
                // Only paint is called, not update, so the level stays frozen behind the menu.
                scene.paint(g);

                for (int i = 0; i < count; i++)
                {
                    int yPos = 100 + i * itemH;
                    if (i == pauseCursor)
                    {
                        sprites.draw(g, selectedX, yPos, 4);
                        // Pause labels come from sheet 51 through MENU_IDS, 25 px into the panel.
                        sprites.draw(g, selectedX + 25, yPos + 7, MENU_IDS[i]);
                    }
                    else
                    {
                        sprites.draw(g, panelX, yPos, 4);
                        sprites.draw(g, panelX + 25, yPos + 7, MENU_IDS[i]);
                    }
                }

                if (shopFrameSprites != null) shopFrameSprites.draw(g, 7, arrowY, 11);
                drawLeftIcon(g);
                drawRightIcon(g);

                key = engine.getKeyCode();
                if (key == 4)
                {
                    // The pause cursor stops at both ends instead of wrapping.
                    if (pauseCursor > 0)
                    {
                        pauseCursor--;
                    }
                }
                else if (key == 8)
                {
                    if (pauseCursor < pauseItemCount - 1)
                    {
                        pauseCursor++;
                    }
                }
                else if (key != 16 && key != 65536)
                {
                    // Cancel resumes play like the first item, and restarts the music only if it
                    // is audible and not already playing.
                    if (key == 131072)
                    {
                        state = 5;
                        if (volume > 0 && !sound.isPlaying())
                        {
                            sound.play(0, 10000);
                        }
                    }
                }
                else
                {
                    switch (pauseCursor)
                    {
                    case 0:
                        // 返回游戏
                        state = 5;
                        if (volume > 0 && !sound.isPlaying())
                        {
                            sound.play(0, 10000);
                        }
                        break;
                    case 1:
                        // 声音设置
                        previousState = state;
                        state = 14;
                        setLeftSoftKeys();
                        setRightSoftKeys();
                        sound.stop();
                        break;
                    case 2:
                        // 帮助
                        previousState = state;
                        // Help remembers state 3, so closing it returns to pause; the cursor reset
                        // here is the main menu cursor.
                        state = 10;
                        loadText("/res/h.bin", 19);
                        cursor = 0;
                        break;
                    case 3:
                        // 返回主菜单
                        state = 2;
                        // initSprites resets frameScrollX so the main menu slides in again; the
                        // scene object is kept.
                        initSprites();
                        cursor = 0;
                        break;
                    default:
                        break;
                    }
                }

                engine.clearKey();
                break;
            }

            // ── 关卡加载 ──
            case 4:
            {
                // Round is captured once per frame and passed to GameScene.create.
                int oldRound = round;
                try
                {
                    switch (GameScene.loadStep)
                    {
                    // Fixed tail of every load: 15 starts the scene and jumps to 18, 18 marks the
                    // level loaded and drops pending keys, 19 waits one frame, and 20 enters play.
                    case 15:
                        scene.start();
                        GameScene.loadStep = 18;
                        break;

                    case 18:
                        loaded = true;
                        engine.clearKey();
                        GameScene.loadStep++;
                        break;

                    case 19:
                        GameScene.loadStep++;
                        break;

                    case 20:
                        state = 5;
                        break;

                    default:
                        // Loads after the first: if GameScene.loadedLevel already equals the
                        // round, each frame for steps 0 to 14 calls scene.reset and advances one
                        // step, so reset runs 15 times before step 15 starts the scene.
                        if (loaded)
                        {
                            // 同一关卡直接复用已加载的场景
                            if (GameScene.loadedLevel == oldRound)
                            {
                                scene.reset();
                                GameScene.loadStep++;
                                break;
                            }
                            switch (GameScene.loadStep)
                            {
                            // For a different level, step 0 clears the sprite cache marks, step 1
                            // loads resources and step 14 releases unmarked sprites; other steps
                            // go to GameScene.create.
                            case 0:
                                SpriteCache.clearMarks();
                                GameScene.loadStep++;
                                break;
                            case 1:
                                scene.loadResources();
                                GameScene.loadStep++;
                                break;
                            case 14:
                                SpriteCache.releaseUnmarked();
                                GameScene.loadStep++;
                                // The step advances twice here, once directly and once inside the
                                // printed expression: from 14 this line prints 15 and leaves 16.
                                System.out.println((new StringBuffer()).append("_loadProcess : ").append(GameScene.loadStep++).toString());
                                break;
                            default:
                                scene = GameScene.create(this, oldRound);
                                break;
                            }
                            break;
                        }
                        // First load ever: every step except 14 goes to GameScene.create, and 14
                        // only advances.
                        switch (GameScene.loadStep)
                        {
                        case 14:
                            GameScene.loadStep++;
                            break;
                        default:
                            scene = GameScene.create(this, oldRound);
                            break;
                        }
                        break;
                    }
                }
                catch (Exception exception)
                {
                    // A failing step is printed and the loading screen is still drawn for this
                    // frame.
                    exception.printStackTrace();
                }
                GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
                g.setColor(16726432);
                g.drawString((new StringBuffer()).append("加载数据中  ").append(GameScene.loadStep).toString(), 120, 160, 17);
                drawProgressBar(g, 0, 0, GameScene.loadStep, 20, 160, 2, 0);
                break;
            }

            // ── 游戏主循环 ──
            case 5:
            // States 5 and 20 both update and then paint the scene each frame; no key is read
            // here.
            case 20:
                scene.update();
                scene.paint(g);
                break;

            // ── 关卡失败面板 ──
            case 8:
            {
                // Level failure panel over the frozen scene. The left soft key resets and restarts
                // the level and reaches play through state 31; cancel opens level select.
                scene.paint(g);
                drawTextBox(g, message, messageOffset);
                drawLeftPanelIcon(g, 6, 0);
                drawRightIcon(g);
                key = engine.getKeyCode();

                if (key == 65536)
                {
                    // 重新开始本关
                    scene.reset();
                    scene.start();
                    state = 31;
                }
                else if (key == 131072)
                {
                    openLevelSelect();
                    initSprites();
                }
                engine.clearKey();
                break;
            }

            case 9:
            {
                // Runs on every frame in state 9. The runner must be a SwimRunner, otherwise the
                // cast throws and the outer catch prints it.
                SwimRunner _swim = (SwimRunner) scene.getRunner();
                _swim.stopRunning();
                _swim.playEnding();
                scene.paint(g);
                break;
            }

            // ── 帮助 / 关于 ──
            case 10:
            case 11:
                drawBackground(g);
                // The return value is true once the last wrapped line has been shown.
                boolean done = drawButtonText(g, message, messageOffset);

                // The more-pages icon appears only when the total line count exceeds the visible
                // count.
                if (menuBarRect[0] > menuBarRect[1])
                {
                    drawLeftPanelIcon(g, 6, 0);
                }
                drawRightIcon(g);

                key = engine.getKeyCode();
                // Paging example: 12 lines with 5 visible show offsets 0, 5 and 10, and the next
                // press after the last page wraps back to 0.
                if (key == 65536)
                {
                    // 翻页，到末尾后回到开头
                    if (done)
                    {
                        messageOffset = 0;
                    }
                    else
                    {
                        messageOffset += menuBarRect[1];
                    }
                }
                else if (key == 131072)
                {
                    // Returns to pause when help or about was opened from there, otherwise to the
                    // main menu.
                    if (previousState == 3)
                    {
                        state = 3;
                    }
                    else
                    {
                        state = 2;
                    }
                    messageOffset = 0;
                    message = null;
                }
                engine.clearKey();
                break;

            // ── 过关评价 ──
            case 13:
                scene.paint(g);
                drawBackground(g);
                g.setColor(16725401);
                g.drawString("评价", 120, 40, 17);
                g.drawString((new StringBuffer()).append("剩余时间：").append(score).append("秒").toString(), 50, 70, 20);
                g.drawString((new StringBuffer()).append("获得积分：").append(score).toString(), 50, 100, 0);
                // Grades by score: 20 or more, 10 to 19, or below 10.
                if (score >= 20)
                {
                    g.drawString("太快了，您的速", 50, 160, 20);
                    g.drawString("度真是超乎想像！", 50, 180, 20);
                }
                else if (score >= 10)
                {
                    g.drawString("您还可以更快的，", 50, 160, 20);
                    g.drawString("再加把劲吧！", 50, 180, 20);
                }
                else
                {
                    g.drawString("好险！差一点儿", 50, 160, 20);
                    g.drawString("就被淘汰了。", 50, 180, 20);
                }

                drawLeftIcon(g);
                key = engine.getKeyCode();
                engine.clearKey();
                // Only 16 or 65536 save and move on; the key was already cleared, so any other key
                // just leaves the result on screen.
                if (key != 16 && key != 65536)
                {
                    break;
                }
                // Saves the points total and this round's score byte: round 0 uses offset 14 and
                // round 7 uses offset 21.
                recordStore.writeMain(10, 4, points);
                recordStore.writeMain(14 + round, 1, score);
                recordStore.save();

                // Clearing round finalRound (7) starts the champion animation with both actors
                // placed at x 240.
                if (round == finalRound)
                {
                    // 通关：播放夺冠动画
                    playerSprite = Actor.create(SpriteCache.load(0, 2));
                    rivalSprite = Actor.create(SpriteCache.load(62, 2));
                    scoreFrame = 0;
                    playerX = 240;
                    playerY = 213;
                    rivalX = playerX;
                    playerSprite.setAction(0x80000008);
                    rivalSprite.setAction(0x80000008);
                    initSprites();
                    state = 34;
                    break;
                }
                // Otherwise returns to level select with the next round preselected;
                // openLevelSelect runs first and leaves round alone.
                openLevelSelect();
                if (round < maxRounds) round ++;
                initSprites();
                if (round >= maxRounds)
                {
                    message = null;
                    state = 29;
                }
                break;

            // ── 声音设置 ──
            case 14:
            {
                drawBackground(g);
                g.setClip(0, 0, 240, 320);

                g.setColor(16726432);
                g.drawString("声音设置", 120, 106, 17);
                g.drawString("4/6键调节声音大小", 120, 180, 17);
                g.drawString("小", 40, 155, 17);
                g.drawString("大", 200, 155, 17);

                // 音量条
                int wpercent = 100;
                int volPercent = volume;
                int barW = 120 - 6;
                // The fill scales volume to the 114 px inner bar: 60 gives 60 * 114 / 100 = 68 px,
                // and 100 fills all 114.
                int fill = volPercent * barW / wpercent;
                g.setClip(0, 0, 240, 320);
                g.setColor(16725401);
                g.fillRect(60, 160, 120, 9);

                g.setColor(16574614);
                g.fillRect(63, 163, 114, 3);

                int pad = 6356832;
                g.setColor(pad);
                g.fillRect(63, 163, fill, 3);

                drawLeftIcon(g);
                int upKey = 0;
                key = engine.getKeyCode();
                // The left soft key always closes this screen; cancel closes it only when it was
                // opened from pause.
                if (key == 65536 || (key == 131072 && previousState == 3))
                {
                    upKey = 1;
                }
                switch (key)
                {
                case 1:
                    // Lowering beeps only while the volume is still audible; raising always beeps,
                    // even when already at 100.
                    if (volume > 0) volume -= 20;
                    if (volume > 0) playBeep();
                    break;
                case 2:
                    if (volume < 100) volume += 20;
                    playBeep();
                    break;
                default:
                    break;
                }
                engine.clearKey();

                if (upKey != 0)
                {
                    // On close the new volume goes to the music player before the return state is
                    // chosen.
                    sound.setVolume(volume);
                    if (volume > 0)
                    {
                        sound.play(0, 10000);
                    }
                    if (previousState == 2)
                    {
                        state = 2;
                    }
                    else if (previousState == 3)
                    {
                        state = 3;
                    }
                    else
                    {
                        // 首次进入：显示开场画面
                        state = 26;
                        promoImage = ResourceReader.loadImage("/res/opng.bin", 0);
                        promoCounter = 0;
                    }
                    // Clears the touch regions, which drops the volume buttons, and restores only
                    // the two soft keys.
                    setLeftSoftKeys();
                }
                break;
            }

            // ── 新游戏清除存档确认 ──
            case 15:
                GraphicsUtil.drawSoftKeys(g, 0, 0, 240, 320, labels[0], labels[1]);
                drawBackground(g);
                drawLeftIcon(g);
                drawRightIcon(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(16725392);
                g.drawString("新的游戏会清除", 120, 140, 17);
                g.drawString("存档，是否继续？", 120, 160, 17);
                key = engine.getKeyCode();
                // Confirm writes zeros over the save, resets points and shows new-game text 15;
                // cancel returns to the menu.
                if (key == 65536)
                {
                    recordStore.writeMain(0, 32, 0);
                    recordStore.save();
                    points =
                    0;
                    state = 17;
                    loadText("/res/h.bin", 15);
                }
                else if (key == 131072)
                {
                    state = 2;
                }
                engine.clearKey();
                break;

            // ── 关卡选择 ──
            case 16:
                drawLevelSelect(g);

                key = engine.getKeyCode();
                if (key != 16 && key != 65536)
                {
                    if (key == 131072)
                    {
                        state = 2;
                    }
                    else
                    {
                        switch (key)
                        {
                        // Keys 1 and 2 step the round down or up within 0..finalRound.
                        case 1:
                            if (round > 0)
                            {
                                round--;
                            }
                            if (round < 4)
                            {
                            }
                            break;
                        case 2:
                            if (round < finalRound)
                            {
                                round++;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                else
                {
                    // Entry is checked against the saved points, not against the points field;
                    // round 3, for example, needs 80.
                    int savePts = recordStore.readMain(10, 4);
                    if (savePts >= getLevelCost(round))
                    {
                        startLoading();
                    }
                    else
                    {
                        // 积分不足
                        state = 33;
                    }
                }

                engine.clearKey();
                engine.resetInput();
                break;

            // ── 新游戏说明 ──
            case 17:
                drawBackground(g);
                drawLeftIcon(g);
                drawRightIcon(g);
                g.setClip(0, 0, 240, 320);
                // The text is drawn from its current offset; this screen has no paging.
                drawButtonText(g, message, messageOffset);
                key = engine.getKeyCode();
                if (key == 65536)
                {
                    // The left soft key opens level select at round 0.
                    resetRound();
                }
                else if (key == 131072)
                {
                    state = 2;
                }
                engine.clearKey();
                break;

            case 18:
                clearScreen(g);
                GraphicsUtil.drawSoftKeys(g, 0, 0, 240, 320, "跳过", labels[1]);

                g.setColor(16777215);
                g.drawRect(40, 60, 40, 40);
                g.drawRect(40, 120, 40, 40);
                g.drawRect(40, 180, 40, 40);
                g.drawRect(160, 60, 40, 40);
                g.drawRect(160, 120, 40, 40);
                g.drawRect(160, 180, 40, 40);
                g.drawRect(40, 20, 160, 20);

                key = engine.getKeyCode();
                // The left soft key loads the current round; cancel opens level select.
                if (key == 65536)
                {
                    startLoading();
                }
                else if (key == 131072)
                {
                    openLevelSelect();
                }
                engine.clearKey();
                engine.resetInput();
                break;

            case 19:
                clearScreen(g);
                g.setColor(16777215);
                g.drawString("", 120, 160, 17);
                key = engine.getKeyCode();
                // The left soft key retries the current round. The key stays pending until state 4
                // clears it at step 18.
                if (key == 65536)
                {
                    System.out.println("再来一次");
                    startLoading();
                    break;
                }
                if (key == 131072)
                {
                    // Cancel goes to level select at round 0.
                    resetRound();
                    engine.clearKey();
                }
                break;

            // ── 道具商店 / 装备 ──
            case 21:
                drawShop(g);
                break;
            case 22:
                drawEquip(g);
                break;

            // ── 等待指定按键的提示 ──
            case 23:
                scene.paint(g);
                drawTextBox(g, message, messageOffset);
                // Play resumes only when the engine's key matches pendingValue through matchKey.
                boolean has = matchKey(pendingValue, engine.getKeyCode());
                if (has)
                {
                    state = 5;
                    messageOffset = 0;
                    message = null;
                }
                break;

            // ── 开始前提示 ──
            case 24:
                scene.paint(g);
                g.setClip(0, 0, 240, 320);

                if (message != null)
                {
                    drawTextBox(g, message, messageOffset);
                }
                else
                {
                    g.setColor(0);
                    g.drawString("按5键开始游戏", 120, 160, 17);
                }
                key = engine.getKeyCode();

                // Key code 16 is the code matchKey pairs with key number 5, the key the prompt
                // names.
                if (key == 16)
                {
                    // 开始倒计时
                    state = 25;
                    // The countdown starts at stage 4 with its counter at 0.
                    introLevel = 4;
                    GameScene.setCountdown(introLevel);
                    introCounter = 0;
                    engine.clearKey();
                }
                break;

            // ── 开始倒计时 ──
            case 25:
            {
                scene.paint(g);
                GameScene.drawCountdown(g, 120, 160);
                // The counter is raised before the checks. Stages 5, 6, 7 and 8 arrive at frames
                // 10, 20, 30 and 40, and play starts at frame 43, the first frame with remainder 3
                // while the stage is 8.
                introCounter++;
                if (introCounter % 10 == 0)
                {
                    GameScene.setCountdown(++introLevel);
                }
                if (introCounter % 10 == 3 && introLevel == 8)
                {
                    state = 5;
                    SwimRunner _swim3 = (SwimRunner) scene.getRunner();
                    _swim3.startRunning();
                    engine.clearKey();
                    engine.resetInput();
                }
                break;
            }

            // ── 开场画面 ──
            case 26:
                g.setClip(0,0,240,320);
                g.drawImage(promoImage, 0, 0, 0);
                drawHud(g);
                g.setClip(0,0,240,320);
                int yellow = 16774656;
                g.setColor(yellow);
                // The caption appears after frame 10 and blinks: it is shown when the counter mod
                // 4 is 0 or 1.
                if (promoCounter > 10 && promoCounter % 4 < 2) {
                    String msg = "[由kt激活分享]";
                    int msgY = 220;
                    int msgX = 120;
                    // 描边文字
                    int gray = 16726432;
                    // Four copies offset by 1 px in one colour, then the centred copy in another,
                    // give an outlined caption.
                    g.setColor(gray);
                    g.drawString(msg, msgX-1, msgY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(msg, msgX+1, msgY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(msg, msgX , msgY-1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(msg, msgX , msgY+1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(15914363);
                    g.drawString(msg, msgX, msgY, Graphics.HCENTER | Graphics.TOP);
                }
                promoCounter++;
                key = engine.getKeyCode();
                // Any key leaves this screen: straight to the menu when there is no ad view,
                // otherwise to state 35.
                if (key != 0) {
                    if (adView == null) {
                        state = 2;
                        promoImage =  null;
                        engine.resetInput();
                        engine.clearKey();
                        break;
                    }
                    state = 35;
                }
                break;

            // ── 商店提示框 ──
            case 27:
                drawFrame(g, 60, 100, 120, 120, 7);
                g.setClip(0, 0, 240, 320);
                g.setColor(16725401);
                switch (itemResult)
                {
                case 0:
                    g.drawString("你的积分不够", 120, 110, 17);
                    g.drawString("购买此物品", 120, 130, 17);
                    break;
                case 1:
                    g.drawString("您将花费5000", 120, 100, 17);
                    g.drawString("购买xxx", 120, 120, 17);
                    g.drawString("您现在剩余积分为：xxx", 120, 140, 17);
                    break;
                case 2:
                    g.drawString("您已经有此物品了", 120, 120, 17);
                    break;
                case 3:
                    g.drawString("您现在没有装备!", 120, 120, 17);
                    break;
                default:
                    break;
                }
                drawLeftIcon(g);
                key = engine.getKeyCode();

                // Keys 16 and 65536 close the dialog; the item text is reloaded so the panel shows
                // it from the top.
                if (key == 16 || key == 65536)
                {
                    if (itemResult == 3)
                    {
                        state = 22;
                    }
                    else
                    {
                        state = 21;
                    }
                    loadText("/res/h.bin", shopIndex + 10);
                }
                engine.clearKey();
                break;

            // ── 没有存档 ──
            case 30:
                drawBackground(g);
                g.setColor(16725401);
                g.drawString("没有存档!", 120, 160, 17);
                drawLeftIcon(g);
                key = engine.getKeyCode();
                // Keys 16, 65536 and 131072 return to the menu; other keys leave the message up.
                if (key != 16 && key != 65536 && key != 131072)
                {
                    break;
                }
                state = 2;
                engine.clearKey();
                break;

            case 31:
                // One-frame bridge from the failure panel's restart to play; nothing is drawn in
                // it.
                state = 5;
                break;

            case 32:
            {
                // On every frame in state 32 the runner is stopped and plays its failure action
                // while the scene is painted.
                SwimRunner _swim2 = (SwimRunner) scene.getRunner();
                _swim2.stopRunning();
                _swim2.playFailure();
                scene.paint(g);
                break;
            }

            // ── 积分不足提示 ──
            case 33:
                drawLevelSelect(g);
                drawFrame(g, 60, 100, 120, 120, 6);
                // The clip is narrowed to the dialog, so the text stays inside it.
                g.setClip(60, 100, 120, 120);
                g.setColor(16726272);
                g.drawString("您的积分不够", 120, 120, 17);
                key = engine.getKeyCode();

                // Only the left soft key dismisses this dialog, and it returns to level select.
                if (key == 65536)
                {
                    state = 16;
                    engine.clearKey();
                }
                break;

            // ── 夺冠动画 ──
            case 34:
                g.setClip(0, 0, 240, 320);
                g.setColor(49875);
                g.fillRect(0, 0, 240, 320);
                drawFrame(g, 10, 20, 220, 275, 12);

                // Player run: frames 0..19 move left 12 px before drawing (228 down to 0), frame
                // 20 turns, frames 21..32 move back right to 144, and frame 33 sets the final
                // action.
                if (scoreFrame < 20)
                {
                    playerSprite.draw(g, playerX -= 12, playerY);
                }
                else if (scoreFrame == 20)
                {
                    playerSprite.setAction(8);
                    playerSprite.draw(g, playerX, playerY);
                }
                else if (scoreFrame < 33)
                {
                    playerSprite.draw(g, playerX += 12, playerY);
                }
                else
                {
                    if (scoreFrame == 33) playerSprite.setAction(33);
                    playerSprite.draw(g, playerX, playerY);
                }

                // The rival starts 10 frames later: frames 10..29 reach x 0, frame 30 turns,
                // frames 31..39 return to 108, and frame 40 sets its final action.
                if (scoreFrame >= 10)
                {
                    if (scoreFrame < 30)
                    {
                        rivalSprite.draw(g, rivalX -= 12, playerY);
                    }
                    else if (scoreFrame == 30)
                    {
                        rivalSprite.setAction(8);
                        rivalSprite.draw(g, rivalX, playerY);
                    }
                    else if (scoreFrame < 40)
                    {
                        rivalSprite.draw(g, rivalX += 12, playerY);
                    }
                    else
                    {
                        if (scoreFrame == 40) rivalSprite.setAction(34);
                        rivalSprite.draw(g, rivalX, playerY);
                    }
                }

                // The second decoration is sprite 11 with the high flag bit that drawFrame sets
                // for right-hand corners; both bob by the wave value times 2.
                shopFrameSprites.draw(g, 40, 50 + (GraphicsUtil.wave(scoreFrame, 4, 16) << 1), 11);
                shopFrameSprites.draw(g, 200, 50 + (GraphicsUtil.wave(scoreFrame, 4, 16) << 1), 0x8000000B);

                g.setClip(0, 0, 240, 320);
                g.setColor(16726272);
                // The title appears from frame 36 onward.
                if (scoreFrame > 35)
                {
                    g.drawString("勇夺冠军！", 120, 110, 17);
                }

                scoreFrame++;
                drawLeftIcon(g);
                key = engine.getKeyCode();

                // The left soft key returns to level select, with round still at the final round.
                if (key == 65536)
                {
                    state = 16;
                    engine.clearKey();
                }
                break;

            case 35:
                // The ad view paints itself and receives every frame's key code, 0 included; the
                // left soft key code is then cleared so it acts once. exitPromo takes this state
                // back to the menu.
                adView.paint(g);
                {
                    int key3 = engine.getKeyCode();
                    adView.keyPressed(key3);
                    if (key3 == 65536)
                    {
                        engine.clearKey();
                    }
                }
                break;

            // ── 更多游戏地址页 ──
            case 36:
                GraphicsUtil.drawSoftKeys(g, 0, 0, 240, 320, labels[0], labels[1]);
                drawBackground(g);

                // Four lines, one font height plus 1 apart, starting two lines above y 160.
                int lineH = g.getFont().getHeight() + 1;
                int top = 160 - (lineH << 1);
                g.setClip(0, 0, 240, 320);
                g.setColor(16725401);
                g.drawString("更多游戏 请访问：", 120, top, 17);
                g.drawString("http://games", 120, top + lineH, 17);
                g.drawString(".example/wap/s", 120, top + (lineH << 1), 17);
                g.drawString(".do?j=3channel", 120, top + lineH * 3, 17);
                drawLeftIcon(g);
                key = engine.getKeyCode();

                if (key == 65536 || key == 16)
                {
                    state = 2;
                }
                engine.clearKey();
                break;

            default:
                break;
            }
            // ====== 触屏区域转换为按键 ======
            TouchInput ti = TouchInput.getInstance();
            int touchId = ti.getSelectedId();

            switch (touchId)
            {
            case 11: 
                engine.setKey(65536); 
                return; 
            case 12: 
                engine.setKey(131072); 
                return; 
            case 13: 
                engine.setKey(1); 
                return; 
            case 14: 
                engine.setKey(2); 
                return;
            default: 
                if (touchId >= 0 && touchId <= 9) 
                {
                    int keyCode = touchId + 48;
                    engine.keyPressed(keyCode); 
                }
                break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * 显示提示文本，等待指定按键后继续游戏
     */
    public final void startScoreSequence(int value, int textId)
    {
        // Enters state 23: the scene stays painted under text textId from /res/h.bin until the key
        // numbered value is pressed.
        state = 23;
        loadText("/res/h.bin", textId);
        pendingValue = value;
    }

    /**
     * 检查按键码是否对应指定的按键编号
     */
    public static final boolean matchKey(int keyMask, int key)
    {
        // Maps twelve single-bit key codes to key numbers and returns true only when the code's
        // number equals keyMask. For example, matchKey(5, 16) and matchKey(4, 1) are true; any
        // unlisted code, 0 included, gives false.
        boolean result = false;
        switch (key)
        {
        case 1:
            if (keyMask == 4) result = true;
            break;
        case 128:
            if (keyMask == 0) result = true;
            break;
        case 256:
            if (keyMask == 1) result = true;
            break;
        case 8192:
            if (keyMask == 7) result = true;
            break;
        case 1024:
            if (keyMask == 3) result = true;
            break;
        case 64:
            if (keyMask == 10) result = true;
            break;
        case 16:
            if (keyMask == 5) result = true;
            break;
        case 32:
            if (keyMask == 11) result = true;
            break;
        case 32768:
            if (keyMask == 9) result = true;
            break;
        case 2:
            if (keyMask == 6) result = true;
            break;
        case 8:
            if (keyMask == 8) result = true;
            break;
        case 4:
            if (keyMask == 2) result = true;
            break;
        default:
            break;
        }
        return result;
    }

    /** 进入关卡选择面板 */
    private final void openLevelSelect()
    {
        state =
        16;
        // Level select allows rounds 0..7, matching the eight priced levels in getLevelCost. Sheet
        // 34, whose handle is not kept here, holds the shop and equip icons.
        finalRound =
        7;
        SpriteSheet.load(34, 2);
    }

    /** 商店面板 */
    private final void drawShop(Graphics g)
    {
        // Five rows 32 px apart starting at y 70: 70, 102, 134, 166 and 198. The selected row gets
        // frame 6 and two highlight sprites; the others get frame 7.
        int y = 60 + 10;
        int count = SHOP_IDS.length;
        int cursorX = 60 + shopFrameSprites.getWidth(8) + 0 - 3;
        int availH = 160;

        drawBackground(g);
        // The shop and equip icons are sheet 34, which openLevelSelect loads.
        SpriteSheet.load(34, 2).draw(g, 80, 36, 6);
        drawFrame(g, cursorX, 60, 240 - cursorX - 35, availH, 6);

        for (int i = 0; i < count; i++)
        {
            if (i == shopIndex)
            {
                drawFrame(g, 30, y - 5, 30, 30, 6);
                shopFrameSprites.draw(g, 60, y, 8);
                shopFrameSprites.draw(g, 30, y - 5, 9);
            }
            else 
            {
                drawFrame(g, 30, y - 5, 30, 30, 7);
            }

            SpriteSheet.load(34, 2).draw(g, 35, y, SHOP_IDS[i]);
            y += 32;
        }

        g.setClip(0, 0, 240, 320);
        // Item description from the last loadText, laid out by menuBarRect.
        drawButtonText(g, message, messageOffset);

        drawFrame(g, 35, 240, 170, 30, 7);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("我的财产：").append(points).toString(), 120, 245, 17);
            
        drawLeftPanelIcon(g, 6, 0);
        drawRightIcon(g);

        int key = engine.getKeyCode();
        // Key 16 opens the not-enough-points dialog (itemResult 0), the left soft key moves to the
        // equip panel with this item's text, and cancel goes to the menu.
        if (key == 16)
        {
            state = 27;
            itemResult = 0;
        }
        else if (key == 65536)
        {
            state = 22;
            loadText("/res/h.bin", 10 + shopIndex);
        }
        else if (key == 131072)
        {
            state = 2;
        }
        else 
        {
            switch (key)
            {
            case 4:
                shopIndex--;
                // Adding count before taking the remainder keeps the index non-negative, so moving
                // up from 0 gives 4.
                shopIndex += count;
                shopIndex %= count;
                loadText("/res/h.bin", shopIndex + 10);
                break;
            case 8:
                shopIndex++;
                shopIndex %= count;
                loadText("/res/h.bin", shopIndex + 10);
                break;
            default:
                break;
            }
        }
        
        engine.clearKey();
   }

    // ── 装备面板 ──
    private final void drawEquip(Graphics g)
    {
        // Same row layout as the shop. equipCursor marks one row with the equipped slot sprite,
        // and the selected row gets an outline sprite, a different one when it is also the
        // equipped row.
        int y =
        60 + 10;
        int count = SHOP_IDS.length;
        int cursorX =
        60 + shopFrameSprites.getWidth(8) + 0 - 3;
        int availH =
        160;

        drawBackground(g);

        SpriteSheet.load(34, 2).draw(g, 80, 36, 7);
        SpriteSheet.load(34, 2).draw(g, 80 + SpriteSheet.load(34, 2).getWidth(7), 36, 8);

        drawFrame(g, cursorX, 60, 240 - cursorX - 35, availH, 6);

        for (int i = 0; i < count; i++)
        {
            if (i == equipCursor)
            {
                SpriteSheet.load(34, 2).draw(g, 31, y - 2 - 2, 10);
            }
            else 
            {
                SpriteSheet.load(34, 2).draw(g, 33, y - 2, 4);
            }

            if (i == shopIndex)
            {
                if (i == equipCursor)
                {
                    SpriteSheet.load(34, 2).draw(g, 29, y - 4 - 2, 9);
                }
                else 
                {
                    SpriteSheet.load(34, 2).draw(g, 31, y - 4, 11);
                }

                shopFrameSprites.draw(g, 60, y, 8);
            }

            y += 32;
        }

        g.setClip(0, 0, 240, 320);
        drawFrame(g, 35, 240, 170, 30, 7);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString("按5键装备道具", 120, 245, 17);

        drawLeftPanelIcon(g, 6, 0);
        drawRightIcon(g);
        int key = engine.getKeyCode();
        // Key 16 opens the no-equipment dialog (itemResult 3), the left soft key starts loading
        // the current round, and cancel goes to the menu.
        if (key == 16)
        {
            state = 27;
            itemResult = 3;
        }
        else if (key == 65536)
        {
            startLoading();
        }
        else if (key == 131072)
        {
            state = 2;
        }
        else 
        {
            switch (key)
            {
            case 4:
                shopIndex--;
                shopIndex += count;
                shopIndex %= count;
                loadText("/res/h.bin", shopIndex + 10);
                break;
            case 8:
                shopIndex++;
                shopIndex %= count;
                loadText("/res/h.bin", shopIndex + 10);
                break;
            default:
                break;
            }
        }
        
        engine.clearKey();
    }

    /** 黑色清屏 */
    private static void clearScreen(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public final void pauseGame()
    {
        // Only play state 5 is paused: the music stops and held input is dropped.
        if (state == 5)
        {
            state = 3;
            sound.stop();
            engine.resetInput();
        }
    }

    public final void requestRedraw()
    {
        // Only discards the pending key code.
        engine.clearKey();
    }

    public static final int getCancelKey()
    {
        // The code every screen here treats as back or cancel, and the one that touch region 12
        // sets.
        return 131072;
    }

    /** 回到第一关的关卡选择 */
    private final void resetRound()
    {
        openLevelSelect();
        // round is set after openLevelSelect, which does not change it.
        round =
       0;
    }

    /**
     * 绘制带边框的面板；精灵表未加载时用纯色代替
     * @param id 边角精灵 ID
     */
    private final void drawFrame(Graphics g, int x, int y, int w, int h, int id)
    {
        // Without sheet 50 the frame is two filled rectangles, an outer colour and an inner one
        // inset 3 px; IDs other than 6, 22, 7 and 12 draw nothing. Both paths leave the clip set
        // to the panel.
        if (shopFrameSprites == null)
        {
            g.setClip(x, y, w, h);
            switch (id)
            {
            case 6:
            case 22:
                g.setColor(15925162);
                g.fillRect(x, y, w, h);
                g.setColor(15914363);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                break;
            case 7:
            case 12:
                g.setColor(15383392);
                g.fillRect(x, y, w, h);
                g.setColor(15914363);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                break;
            default:
                break;
            }
            return;
        }
        // The corner sprite's own size sets the interior inset.
        int sprW = shopFrameSprites.getWidth(id);
        int sprH = shopFrameSprites.getHeight(id);

        g.setClip(x, y, w, h);

        // Each frame ID has its own side and edge sprites and fill colour: 12 uses 15 and 16, 6
        // uses 17 and 18, 7 uses 19 and 20, and 22 uses 25 and 26. Other IDs get corners only.
        switch (id)
        {
        case 12:
        {
            drawTiledFrame(g, x, y, w, h, sprW, sprH,
                                15, 16, 16574614);
            break;
        }
        case 6:
        {
            drawTiledFrame(g, x, y, w, h, sprW, sprH,
                                17, 18, 15914363);
            break;
        }
        case 7:
        {
            drawTiledFrame(g, x, y, w, h, sprW, sprH,
                                19, 20, 15914363);
            break;
        }
        case 22:
        {
            drawTiledFrame(g, x, y, w, h, sprW, sprH,
                                25, 26, 15914363);
            break;
        }
        default:
            break;
        }

        // 四个边角
        shopFrameSprites.draw(g, x, y, id);
        // Right corners are drawn at x + w with flag 0x80000000, bottom corners at y + h with
        // 0x40000000, and the bottom-right corner with both; the clip trims them to the panel.
        shopFrameSprites.draw(g, x + w, y, id | 0x80000000);
        shopFrameSprites.draw(g, x, y + h, id | 0x40000000);
        shopFrameSprites.draw(g, x + w, y + h, id | 0x80000000 | 0x40000000);
    }

    /**
     * 填充面板内部并平铺四条边
     *
     * tileCount = (fillDimension + tileSize - 1) / tileSize
     *
     * @param sideSpr 左/右边的精灵 ID
     * @param topSpr 上/下边的精灵 ID
     * @param fillColor 内部填充颜色
     */
    private final void drawTiledFrame(Graphics g, int x, int y, int w, int h,
                                     int sprW, int sprH, int sideSpr, int topSpr, int fillColor)
    {
        // 填充内部
        g.setColor(fillColor);
        // The interior is inset by one corner size on each side.
        g.fillRect(x + sprW, y + sprH, w - (sprW << 1), h - (sprH << 1));

        // 左/右边
        int sideId = sideSpr;
        int sideH = shopFrameSprites.getHeight(sideId);
        // Ceiling division, so the tiles cover the whole edge and the clip trims the overshoot.
        // Example: h 275, corner 16 and side tile 20 give (243 + 19) / 20 = 13 tiles, 260 px for
        // 243.
        int vEdges =
             (h - (sprH << 1) + sideH - 1) / sideH;
        for (int i = 0; i < vEdges; i++)
        {
            shopFrameSprites.draw(g, x, y + sprH + i * sideH, sideId);
            shopFrameSprites.draw(g, x + w, y + sprH + i * sideH, sideId | 0x80000000);
        }

        // 上/下边
        int topId = topSpr;
        int topW = shopFrameSprites.getWidth(topId);
        // Same ceiling count along the top and bottom; if the panel is narrower than two corners
        // the count is 0 or less and no tile is drawn.
        int hEdges =
             (w - (sprW << 1) + topW - 1) / topW;
        for (int i = 0; i < hEdges; i++)
        {
            shopFrameSprites.draw(g, x + sprW + i * topW, y, topId);
            shopFrameSprites.draw(g, x + sprW + i * topW, y + h, topId | 0x40000000);
        }
    }

    /**
     * 关卡选择画面
     */
    private final void drawLevelSelect(Graphics g)
    {
        drawBackground(g);

        drawFrame(g, 80, 95, 80, 80, 6);

        // 当前关卡
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("第 ").append(round + 1).append(" 关").toString(), 120, 127, 17);

        // 进入本关所需积分
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("需要积分").append(getLevelCost(round)).append("才能进入").toString(), 120, 198, 17);

        // 当前积分
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("当前积分：").append(points).toString(), 120, 248, 17);

        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);

        // 左右箭头的摆动偏移
        int _cq =
        GraphicsUtil.wave(animTick, 4, 4) - 1 << 1;
        animTick++;

        if (round > 0)
        {
            // -2147483627 is sprite 21 with the 0x80000000 flag that drawFrame uses for right-hand
            // corners. Each arrow appears only when a step in its direction is possible.
            shopFrameSprites.draw(g, _cq + 60, 130, -2147483627);
        }
        if (round < finalRound)
        {
            shopFrameSprites.draw(g, 180 - _cq, 130, 21);
        }

        drawLeftIcon(g);
        drawRightIcon(g);
    }

    private static int getLevelCost(int level)
    {
        // Points needed to enter each round; indexes outside 0..7 cost 200.
        switch (level)
        {
        case 0: return 0;
        case 1: return 10;
        case 2: return 30;
        case 3: return 80;
        case 4: return 140;
        case 5: return 200;
        case 6: return 270;
        case 7: return 360;
        default: return 200;
        }
    }

    // ---- 软键触屏区域 ----

    private static void setLeftSoftKeys()
    {
        // Clears every touch region, then adds two 60 x 30 boxes on the bottom strip y 290..320: x
        // 0..60 as ID 11 and x 180..240 as ID 12, which render turns into the left soft key and
        // cancel codes.
        TouchInput ti = TouchInput.getInstance();
        ti.clearRegions();
        int boxHeight = 30;
        // 左软键
        ti.addRegion(0,290, boxHeight * 2,boxHeight,    11);
        // 右软键
        ti.addRegion(180, 290, boxHeight * 2,boxHeight,    12);
    }

    private static final void setRightSoftKeys()
    {
        // Adds two 25 x 25 boxes at y 155 beside the volume bar, IDs 13 and 14 for keys 1 and 2,
        // which lower and raise the volume. It does not clear existing regions, so it runs after
        // setLeftSoftKeys.
        TouchInput ti = TouchInput.getInstance();

        int boxHeight = 25;
        // 左侧调节按钮
        ti.addRegion(28,155, boxHeight,boxHeight,    13);

        // 右侧调节按钮
        ti.addRegion(188,155, boxHeight,boxHeight,    14);
    }

    public final void saveRecord()
    {
        // Writes 1 into the one-byte fee store and saves it; feeStore exists only after boot step
        // 10.
        feeStore.writeMain(0, 1, 1);
        feeStore.save();
    }

    public final void exitPromo()
    {
        // Same steps as leaving the opening picture without an ad view: back to the menu, the
        // image dropped and input cleared.
        state = 2;
        promoImage = null;
        engine.resetInput();
        engine.clearKey();
    }

}

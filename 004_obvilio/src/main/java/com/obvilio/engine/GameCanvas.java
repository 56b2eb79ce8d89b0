/*
 * Full-screen game canvas that owns the scene manager and routes drawing, input, camera scrolling
 * and the payment screen through it. Camera positions are kept in fixed point with 10 fractional
 * bits (1024 units per pixel). moveView eases them toward a followed object or an explicit target,
 * and clampView keeps them inside the map. Key presses and on-screen button regions become bit
 * flags, held as the current action and pushed into a small static ring buffer that game code
 * drains with popKey. drawScene runs a one-time setup that lays out the touch buttons and opens
 * the splash screen, then waits for the splash thread before handing over to the scene manager.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.scene.SceneManager;
import com.obvilio.scene.DialogHud;
import com.obvilio.splash.SplashCanvas;
import com.obvilio.order.http.OrderSession;
import com.obvilio.ui.dialog.TextDialog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
{

    //屏幕显示的起始点
    public int scrollX;
    /**
     * Like scrollX, held in fixed point; shift right by 10 to get pixels, so 20480 is pixel 20.
     */
    public int scrollY;

    //视口的大小
    private int viewWidthFixed;
    /**
     * Same fixed point as the scroll values, 320 pixels here; the width and height are only passed
     * to DialogHud when asking where the view should sit.
     */
    public int viewHeightFixed;
    //视口每帧移动的最大距离
    private final static int V_SPEED = 8192;
    //屏幕当前移动的坐标
    private int scrollDx;
    /**
     * Step chosen by moveView for this call: zero or plus or minus V_SPEED (8192, which is 8
     * pixels), reset at the start of every move.
     */
    private int scrollDy;

    /**
     * Explicit scroll goal in fixed point, used instead of the followed object from setTarget
     * until clearTarget or centerView clears hasTarget.
     */
    private int targetX;
    private int targetY;

    private boolean hasTarget;

    /**
     * Setup step for drawScene: 0 runs the one-time initialisation, 1 waits for the splash screen
     * to finish.
     */
    private int stage;
    //按键值
    private int currentAction;
    //canvas字高
    public int fontHeight;
    /**
     * Width of one CJK glyph, measured on the first paint and kept once it is nonzero.
     */
    private int cjkCharWidth;

    /**
     * True only while paint is inside sceneManager.draw.
     */
    private boolean painting;

    /**
     * Static ring shared by all instances: keyHead is the next write slot, keyTail the oldest
     * unread slot, and equal indices mean empty, which is why three slots hold at most two keys.
     */
    private static int[] keyBuffer = new int[3];    //最多缓冲2个，多了不行
    private static int keyHead = 0;
    private static int keyTail = 0;

    public GameMIDlet midlet;
    private SceneManager sceneManager;

    private SplashCanvas splashScreen;

    private int leftBtnX;
    private int leftBtnRight;
    private int leftBtnTop;
    private int leftBtnBottom;
    private int rightBtnX;
    private int rightBtnRight;
    private int rightBtnTop;
    private int rightBtnBottom;
    /**
     * Step of drawPayment: 0 reads the payment type, 1 builds the dialog, 2 paints it;
     * release(false) sends it back to 1.
     */
    private int paymentState;
    private TextDialog dialog;
    /**
     * Collects text from appendText and sendText, so each dialog call shows everything added since
     * the last resetText.
     */
    private StringBuffer textBuffer;
    private String payType;
    /**
     * Set in drawPayment from the payment type property and read by startPayment; it stays 0 when
     * the type matches none of the three handled values.
     */
    private int payCode;

    public GameCanvas(GameMIDlet gmidlet)
    {
        setFullScreenMode(true);
        sceneManager = new SceneManager(this);
        midlet = gmidlet;
        painting = false;
        textBuffer = new StringBuffer();
        // The viewport is 240x320 pixels, shifted left by 10 to match the scroll fixed point.
        viewWidthFixed = 240 << 10;
        viewHeightFixed = 320 << 10;
    }

    public final void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
        hasTarget = true;
    }

    public final void clearTarget()
    {
        hasTarget = false;
    }

    public final void paint(Graphics g)
    {
        painting = true;
        // The font is set on every paint, so the measured height and glyph width always describe
        // the font in use.
        g.setFont(Font.getFont(0, 0, 8));
        fontHeight = g.getFont().getHeight();
        // Measured on the first paint because font metrics are taken from the Graphics passed in.
        if (cjkCharWidth == 0)
        {
            cjkCharWidth = g.getFont().stringWidth("我");
        }
        sceneManager.draw(g);
        painting = false;
    }

    /**
     * 视图居中
     * @param char_munu DialogHud 视图跟随的对象
     * @param mapWidth int 游戏场景宽度
     * @param mapHeight int 游戏场景高度
     */
    public final void centerView(DialogHud char_munu, int mapWidth, int mapHeight)
    {
        // Centering snaps straight to the followed object: any explicit target is dropped and no
        // step is left pending, so the next moveView starts at rest.
        hasTarget = false;
        scrollX = char_munu.getViewX(viewWidthFixed);
        scrollY = char_munu.getViewY(viewHeightFixed);
        scrollDx = scrollDy = 0;
        clampView(mapWidth, mapHeight);
    }

    public final boolean moveView(DialogHud char_munu, int mapWidth, int mapHeight)
    {
        int targetPixelX, targetPixelY;

        // An explicit target takes priority over the followed object.
        if (hasTarget)
        {
            targetPixelX = targetX;
            targetPixelY = targetY;
        }
        else
        {
            targetPixelX = char_munu.getViewX(viewWidthFixed);
            targetPixelY = char_munu.getViewY(viewHeightFixed);
        }

        //对屏幕整个的初始扫描起点的移动
        scrollDy = scrollDx = 0;

        // Each axis moves at most V_SPEED per call and snaps once it is closer. Example: scrollX 0
        // and target 20480 (pixel 20) give steps to pixels 8 and 16; the remaining 4096 is within
        // V_SPEED, so the third call sets scrollX to 20480.
        if (scrollX < targetPixelX)
        {
            if (targetPixelX - scrollX > V_SPEED)
            {
                scrollDx = V_SPEED;
            }
            else
            {
                scrollX = targetPixelX;
            }
        }
        else if (scrollX > targetPixelX)
        {
            if (scrollX - targetPixelX > V_SPEED)
            {
                scrollDx = -V_SPEED;
            }
            else
            {
                scrollX = targetPixelX;
            }
        }
        if (scrollY < targetPixelY)
        {
            if (targetPixelY - scrollY > V_SPEED)
            {
                scrollDy = V_SPEED;
            }
            else
            {
                scrollY = targetPixelY;
            }
        }
        else if (scrollY > targetPixelY)
        {
            if (scrollY - targetPixelY > V_SPEED)
            {
                scrollDy = -V_SPEED;
            }
            else
            {
                scrollY = targetPixelY;
            }
        }

        scrollX += scrollDx;
        scrollY += scrollDy;

        // Clamping also drops the fractional bits, so the scroll position ends on a whole pixel.
        clampView(mapWidth, mapHeight);

        // Returns false while either axis is away from the target's whole-pixel position and not
        // pinned at 0 or at the far map edge. A target beyond the edge therefore counts as reached
        // once the view stops at that edge.
        if (hasTarget)
        {
            if ((scrollX != ((targetX >> 10) << 10) && ((scrollX != 0) && scrollX != ((mapWidth - 240 - 1) << 10)))
                    || scrollY != ((targetY >> 10) << 10) && scrollY != 0 && scrollY != ((mapHeight - 320 - 1) << 10))
            {
                return false;
            }
        }
        else if ((scrollX != ((targetPixelX >> 10) << 10) && ((scrollX != 0) && scrollX != ((mapWidth - 240 - 1) << 10)))
                || (scrollY != ((targetPixelY >> 10) << 10) && ((scrollY != 0) && scrollY != ((mapHeight - 320 - 1) << 10))))
        {
            return false;
        }
        return true;
    }

    //取得实际上的屏幕坐标
    private final void clampView(int mapWidth, int mapHeight)
    {
        // Converts to pixels, clamps to 0 through map size minus screen size minus 1, and stores
        // back in fixed point. Example: mapWidth 500 allows pixel x up to 259, so 270<<10 becomes
        // 259<<10. A map smaller than the screen gives a negative upper bound, and the max with 0
        // then pins the view at 0.
        int pixelX = scrollX >> 10;
        int pixelY = scrollY >> 10;
        int newX, newY;

        newX = Math.min(pixelX, mapWidth - 240 - 1);
        newX = Math.max(newX, 0);
        newY = Math.min(pixelY, mapHeight - 320 - 1);
        newY = Math.max(newY, 0);

        scrollX = (newX) << 10;
        scrollY = (newY) << 10;
    }

    //绘制canvas
    public final void drawScene(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (stage)
        {
            case 0:
                // The touch button rectangles are laid out before the splash screen is created,
                // because the splash screen hit-tests presses through hitTestButton.
                sceneManager.init();

                // charSize is twice a CJK glyph width, and each soft button is four charSize wide
                // and two high at a bottom corner. Example: a 12-pixel glyph gives 24, so the left
                // button spans x 0..96 and y 272..320.
                int charSize = g.getFont().charWidth('汉') << 1;
                leftBtnX = 0;
                leftBtnRight = charSize << 2;
                leftBtnTop = 320 - (charSize << 1);
                leftBtnBottom = 320;
                rightBtnX = 240 - (charSize << 2);
                rightBtnRight = 240;
                rightBtnTop = 320 - (charSize << 1);
                rightBtnBottom = 320;
                // The splash screen makes itself the current display and keeps the displayable
                // that was current before it as the screen to return to.
                splashScreen = SplashCanvas.getInstance(midlet, midlet.display.getCurrent(), this, 3);
                stage = 1;
                break;
            case 1:
                // Polled on each call until the splash thread sets finishedLoading; the soft key
                // chosen on the splash decides whether sound starts enabled or disabled.
                if (SplashCanvas.finishedLoading)
                {
                    if (splashScreen.isDone())
                    {
                        sceneManager.soundPlayer.command(0, 1, 1);
                        SceneManager.soundEnabled = true;
                    }
                    else
                    {
                        sceneManager.soundPlayer.command(0, 1, -1);
                        SceneManager.soundEnabled = false;
                    }
                    splashScreen = null;
                    sceneManager.onSplashFinished();
                    // Keys pressed during the splash are discarded so they do not reach the first
                    // scene.
                    clearKeyQueue();
                }
                break;
        }
    }

    /**
     * Maps raw key codes to action bit flags and returns 0 for unknown codes. Codes 48..57 are the
     * characters '0'..'9', and 35 and 42 are '#' and '*'. The digits '2', '4', '5', '6' and '8'
     * each share a flag with one negative device key code.
     */
    private int mapKeyCode(int key)
    {
        int action = 0;
        switch (key)
        {
            case -7:
                action = 131072;
                break;
            case -6:
                action = 65536;
                break;
            case -5:
            case 53:
                action = 16;
                break;
            case -4:
            case 5:
            case 54:
                action = 2;
                break;
            case -3:
            case 2:
            case 52:
                action = 1;
                break;
            case -2:
            case 6:
            case 56:
                action = 8;
                break;
            case -1:
            case 1:
            case 50:
                action = 4;
                break;
            case 35:
                action = 64;
                break;
            case 42:
                action = 32;
                break;
            case 48:
                action = 128;
                break;
            case 49:
                action = 256;
                break;
            case 51:
                action = 1024;
                break;
            case 55:
                action = 8192;
                break;
            case 57:
                action = 32768;
                break;
        }
        return action;
    }

    protected final void keyPressed(int key)
    {
        // The held action is replaced on every press. The left soft flag (65536) also notifies the
        // scene manager immediately, before the flag is queued.
        currentAction = mapKeyCode(key);
        if (currentAction == 65536)
        {
            sceneManager.onLeftSoftKey();
        }
        pushKey(currentAction);
    }

    protected final void keyReleased(int key)
    {
        // Any release clears the held action, even if another key is still down.
        currentAction = 0;
    }

    public final void clearKeyQueue()
    {
        keyHead = keyTail = 0;
    }

    private final void pushKey(int key)
    {
        // When the write index catches up with the oldest entry, the tail moves on and the oldest
        // key is lost. Example: pushing A and B leaves head 2 and tail 0; pushing C wraps head to
        // 0, which equals tail, so tail moves to 1 and the queue holds B then C.
        keyBuffer[keyHead] = key;
        if (++keyHead >= 3)
        {
            keyHead = 0;
        }
        if (keyHead == keyTail && ++keyTail >= 3)
        {
            keyTail = 0;
        }
    }

    public final int popKey()
    {
        int returnKey;
        // An empty queue returns 0, the same value mapKeyCode gives for an unmapped key.
        if (keyHead == keyTail)
        {
            return 0;
        }
        else
        {
            returnKey = keyBuffer[keyTail];
            ++keyTail;
            if (keyTail == 3)
            {
                keyTail = 0;
            }
            return returnKey;
        }
    }

    public final int currentKey()
    {
        return currentAction;
    }

    public final void clearCurrentKey()
    {
        currentAction = 0;
    }

    protected final void hideNotify()
    {
        sceneManager.pause();
    }

    /**
     * Four touch regions stand in for keys: the bottom soft buttons laid out in drawScene, plus
     * 40-pixel strips at the top of the same columns that give the '7' and '9' flags. Before
     * drawScene's setup all bounds are 0, so no region can match.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (x > 0 && x < leftBtnRight && y > leftBtnTop && y < leftBtnBottom)
        {
            currentAction = 65536;
            sceneManager.onLeftSoftKey();
            pushKey(currentAction);
            return;
        }
        if (x > rightBtnX && x < rightBtnRight && y > rightBtnTop && y < rightBtnBottom)
        {
            currentAction = 131072;
            pushKey(currentAction);
            return;
        }
        if (x > rightBtnX && x < rightBtnRight && y > 0 && y < 40)
        {
            currentAction = 32768;
            pushKey(currentAction);
            return;
        }
        if (x > 0 && x < leftBtnRight && y > 0 && y < 40)
        {
            currentAction = 8192;
            pushKey(currentAction);
            return;
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        currentAction = 0;
    }

    /**
     * Text is appended rather than replaced, so the confirm dialog shows everything since
     * resetText. The dialog must exist, which is the case after drawPayment has built it.
     */
    public final void appendText(int x, String str)
    {
        textBuffer.append(str);
        dialog.showConfirm(textBuffer.toString());
    }

    public final void sendText(int y, String str)
    {
        // A value of 1 also issues and applies a sound command before the prompt is shown.
        if (y == 1)
        {
            sceneManager.soundPlayer.command(5, 1, 1);
            sceneManager.soundPlayer.apply();
        }
        textBuffer.append(str);
        dialog.showPrompt(textBuffer.toString(), y);
    }

    public final void resetText(int x, String str)
    {
        textBuffer.setLength(0);
    }

    public final void setBackAction()
    {
        // -10 is also what takeBackAction returns for any action it does not map.
        currentAction = -10;
    }

    public final int takeBackAction()
    {
        int value;
        // Left soft gives 0, right soft 1, flag 4 gives 2, flag 8 gives 3, and anything else
        // 0xFFFFFFF6, which is -10. The held action and the queue are then cleared so the same
        // press is not read twice.
        switch (currentAction)
        {
            case 4:
                value = 2;
                break;
            case 8:
                value = 3;
                break;
            case 65536:
                value = 0;
                break;
            case 131072:
                value = 1;
                break;
            default:
                value = 0xFFFFFFF6;
        }
        currentAction = 0;
        clearKeyQueue();
        return value;
    }

    public final void release(boolean flag)
    {
        // true tears down the dialog, frees memory and moves the scene manager to mode 2 and scene
        // 0. false returns paymentState to 1 so the next drawPayment builds a new dialog.
        if (flag)
        {
            dialog.reset();
            dialog = null;
            System.gc();
            sceneManager.setMode(2);
            sceneManager.switchScene(0, -1, false);
        }
        else
        {
            paymentState = 1;
            dialog.update();
        }
    }

    public final void exitApp()
    {
        // The scene manager is shut down before the MIDlet reports itself destroyed.
        sceneManager.shutdown(false);
        midlet.notifyDestroyed();
        clearKeyQueue();
        currentAction = 0;
    }

    public final void startPayment()
    {
        // Each payCode starts an order session with its own code pair, so drawPayment must have
        // completed its first state for the choice to reflect the payment type.
        switch (payCode)
        {
            case 0:
                OrderSession.start(midlet, "110221065000", null, this);
                break;
            case 1:
                OrderSession.start(midlet, "110221112000", "500230544000", this);
                break;
            case 2:
                OrderSession.start(midlet, "110221113000", "500230544000", this);
                break;
        }
    }

    public final void drawPayment(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);

        // Each call fills the screen white and advances at most one state. State 0 only reads the
        // property, so the dialog is first painted on the third call.
        switch (paymentState)
        {
            case 0:
                paymentState = 1;
                // The payment type string is also inserted into the dialog texts built in state 1.
                payType = midlet.getAppProperty("CMPF-Type");
                if (payType.equals("12"))
                {
                    payCode = 0;
                    return;
                }
                if (payType.equals("0"))
                {
                    payCode = 1;
                    return;
                }
                if (payType.equals("10"))
                {
                    payCode = 2;
                    return;
                }
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // The dialog covers the whole screen and receives four texts, two of which include
                // the payment type.
                dialog = new TextDialog(this, g.getFont());
                dialog.setBounds(0, 0, 240, 320);
                dialog.setLabels(
                        new StringBuffer("一次付费,终身使用，激活付费").append(payType).append(
                        "元。唯一的真相在等着你，来找出真凶吧！").toString(), "发送中...",
                        new StringBuffer("游戏激活成功，本次消费").append(payType).append(
                        "元").toString(), "游戏激活失败");
                paymentState = 2;
                break;
            case 2:
                dialog.paint(g);
                break;
        }
    }

    public final int getKeyAction(int key)
    {
        return mapKeyCode(key);
    }

    public final void pauseGame()
    {
        sceneManager.pause();
    }

    public final int hitTestButton(int x, int y)
    {
        // Same bottom soft-button test as pointerPressed, but with no side effects: it returns the
        // flag or 0. The splash screen uses it for its touch input.
        if (x > 0 && x < leftBtnRight && y > leftBtnTop && y < leftBtnBottom)
        {
            return 65536;
        }

        if (x > rightBtnX && x < rightBtnRight && y > rightBtnTop && y < rightBtnBottom)
        {
            return 131072;
        }

        return 0;
    }
}

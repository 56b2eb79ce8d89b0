/*
 * A full-screen Nokia canvas that paints through a root Drawable kept in state, turns raw key and
 * touch events into single-bit key flags, and scrolls a fixed-point view (pixel << 10) toward a
 * followed object. paint sets the font, records fontHeight and hands drawing to state.render.
 * keyPressed maps a key with mapKey, may reset or pause the root, then writes the flag into a
 * static two-slot ring that pollKey reads. Each camera family pairs a snap method (startCamera,
 * centerView, setViewport, centerOn) with a per-tick step method and a clamp. updateCamera,
 * moveView and follow head for the point stored by setTarget, setTargetMode or moveTo while dirty
 * is set, and for the followed object otherwise.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.Actor;
import com.obvilio.game.CodeInput;
import com.obvilio.game.GameScreen;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    /**
     * Top-left corner of the view in fixed point; after any clamp it holds a whole pixel shifted
     * left by 10.
     */
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Step taken on the last step call, in fixed point; it stays 0 when an axis snapped onto its
     * target or the view was placed directly.
     */
    public int scrollDeltaX;
    public int scrollDeltaY;
    /**
     * Fixed-point point followed while dirty is set; written by setTarget, setTargetMode and
     * moveTo.
     */
    private int targetX;
    private int targetY;
    /**
     * True while the camera heads for targetX/targetY rather than the followed object; the target
     * setters set it, and markClean, startCamera, centerView and centerOn clear it.
     */
    public boolean dirty;
    /**
     * Step counter shared by drawIntro (0 to 4) and drawScene (0 to 1).
     */
    private int introStage;
    /**
     * Flag of the key now held: 0 after a release, clearKey or resetInput.
     */
    private int keyCode;
    public int fontHeight;
    /**
     * True only while paint runs; read through isNotPainting.
     */
    private boolean painting;
    private long currentTime;
    private long stageStartTime;
    private int shakeTicks;
    /**
     * Value 3 shakes only y by 1.5 px; otherwise bit value 1 shakes x and bit value 2 shakes y,
     * each by 3 px.
     */
    private int shakeStrength;
    /**
     * Four images from "/res/logo.bin", loaded in intro stage 0 and set to null as each stage
     * ends.
     */
    private static Image[] logoImages = new Image[4];
    /**
     * Static, so every canvas instance shares one queue; queueHead is the next write slot,
     * queueTail the next read slot, and equal indices mean empty.
     */
    private static int[] keyQueue = new int[2];
    private static int queueHead = 0;
    private static int queueTail = 0;
    public GameMIDlet midlet;
    /**
     * Root drawable: paint, drawIntro and the key handlers call it, and the camera members cast it
     * to the root type of their family.
     */
    protected Drawable state;
    /**
     * While dirty: 0 takes only x from targetX, 1 only y from targetY, and any other value takes
     * both.
     */
    private int targetMode;
    public Font font;
    /**
     * Set by updateCamera when no axis scrolled on that call.
     */
    public boolean idle;
    public boolean paused;
    /**
     * Only keyPressed checks this; touches and setKey queue keys even when it is false.
     */
    public static boolean inputEnabled = true;

    protected GameCanvas(GameMIDlet midlet) {
        super.setFullScreenMode(true);
        // positions are fixed point with 10 fractional bits
        this.viewWidth = 240 << 10;
        // The view is 240 x 270 pixels for the members that use viewHeight; the 004 and 001
        // members use viewHeightFixed (320 pixels) instead.
        this.viewHeight = 270 << 10;
        this.midlet = midlet;
        // The root gets this canvas and is stored before any paint or key event can reach state.
        this.state = midlet.createRoot(this);
        this.painting = false;
    }

    /**
     * Fixes both axes: mode 2 falls to the default branch of updateCamera and follow. x and y are
     * fixed point here, unlike moveTo, which shifts pixels.
     */
    public final void setTarget(int x, int y) {
        this.targetMode = 2;
        this.targetX = x;
        this.targetY = y;
        this.dirty = true;
    }

    /**
     * Mode 0 stores pos as the x target and mode 1 as the y target; other modes store nothing and
     * keep the earlier targets.
     */
    public final void setTargetMode(int mode, int pos) {
        this.targetMode = mode;
        switch (this.targetMode) {
            case 0:
                this.targetX = pos;
                break;
            case 1:
                this.targetY = pos;
        }
        this.dirty = true;
    }

    /**
     * Sets the mode as setTargetMode does and both stored coordinates, given in pixels.
     */
    public final void moveTo(int mode, int x, int y) {
        this.targetMode = mode;
        this.targetX = x << 10;
        this.targetY = y << 10;
        this.dirty = true;
    }

    /**
     * The next step call follows the object again.
     */
    public final void markClean() {
        this.dirty = false;
    }

    public final void paint(Graphics g) {
        this.painting = true;
        // Face 0, style 0, size 8 is the MIDP system font, plain, small; fontHeight is refreshed
        // on each paint before the root renders.
        g.setFont(Font.getFont(0, 0, 8));
        this.fontHeight = g.getFont().getHeight();
        this.state.render(g);
        this.painting = false;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public final void startCamera(Actor target, int mapWidth, int mapHeight) {
        this.dirty = false;
        // Draw positions are asked for with the view size and come back in the same fixed point as
        // cameraX.
        this.cameraX = target.getDrawX(this.viewWidth);
        this.cameraY = target.getDrawY(this.viewHeight);
        this.scrollDeltaX = 0;
        this.scrollDeltaY = 0;
        clampCamera(mapWidth, mapHeight);
    }

    public final void updateCamera(Actor target, int mapWidth, int mapHeight) {
        int lastX = this.cameraX;
        int lastY = this.cameraY;
        this.scrollDeltaX = 0;
        this.scrollDeltaY = 0;
        int targetPosX;
        int targetPosY;
        // While dirty the mode decides which axes head for the stored target; an axis the mode
        // leaves alone still follows the object.
        if (this.dirty) {
            switch (this.targetMode) {
                case 0:
                    targetPosX = this.targetX;
                    targetPosY = target.getDrawY(this.viewHeight);
                    break;
                case 1:
                    targetPosX = target.getDrawX(this.viewWidth);
                    targetPosY = this.targetY;
                    break;
                default:
                    targetPosX = this.targetX;
                    targetPosY = this.targetY;
            }
        } else {
            targetPosX = target.getDrawX(this.viewWidth);
            targetPosY = target.getDrawY(this.viewHeight);
        }
        // 8192 is 8 px per call. A script actor with a larger |maxVelX| raises the cap.
        int maxSpeed8192 = 8192;

        // The casts here and at the end assume the root is a GameScreen; the scene's focus actor
        // can raise the speed cap.
        GameScreen gs = (GameScreen) this.state;
        Actor scriptActor = null;
        if (null != gs) {
            scriptActor = gs.getScene().getFocus();
        }
        // A focus actor whose |maxVelX| is above 8 px lends its speed as the cap, e.g. maxVelX
        // -12288 gives a 12 px cap and 4096 leaves it at 8192.
        if (null != scriptActor && Math.abs(scriptActor.maxVelX) > 8192) {
            maxSpeed8192 = Math.abs(scriptActor.maxVelX);
        }

        // Example: cameraX 0, target 20480 (20 px): the gap is over 8192, so scrollDeltaX is 8192
        // twice; on the third call the gap is 4096, so cameraX snaps to 20480 and scrollDeltaX
        // stays 0.
        if (this.cameraX < targetPosX) {
            if (targetPosX - this.cameraX > maxSpeed8192) {
                this.scrollDeltaX = maxSpeed8192;
            } else {
                this.cameraX = targetPosX;
            }
        } else if (this.cameraX > targetPosX) {
            if (this.cameraX - targetPosX > maxSpeed8192) {
                this.scrollDeltaX = -maxSpeed8192;
            } else {
                this.cameraX = targetPosX;
            }
        }

        int maxSpeed8192Y = 8192;
        if (null != scriptActor && Math.abs(scriptActor.maxVelY) > 8192) {
            maxSpeed8192Y = Math.abs(scriptActor.maxVelY);
        }
        if (this.cameraY < targetPosY) {
            if (targetPosY - this.cameraY > maxSpeed8192Y) {
                this.scrollDeltaY = maxSpeed8192Y;
            } else {
                this.cameraY = targetPosY;
            }
        } else if (this.cameraY > targetPosY) {
            if (this.cameraY - targetPosY > maxSpeed8192Y) {
                this.scrollDeltaY = -maxSpeed8192Y;
            } else {
                this.cameraY = targetPosY;
            }
        }

        // A snapped axis already holds its target and has delta 0, so only a capped step is added
        // here.
        this.cameraX += this.scrollDeltaX;
        this.cameraY += this.scrollDeltaY;
        // Shake is added after the step and before the clamp, so the clamp keeps a shaken view
        // inside the map.
        applyShake();
        clampCamera(mapWidth, mapHeight);
        // An axis counts as still when it did not scroll or when the clamp held it in place; a
        // snap therefore counts as idle even if the view jumped.
        if ((this.scrollDeltaX == 0 || this.cameraX == lastX) && (this.scrollDeltaY == 0 || this.cameraY == lastY)) {
            this.idle = true;
        } else {
            this.idle = false;
        }
        ((GameScreen) this.state).currentScene.updateCell();
    }

    /**
     * The sign of the shake flips with the parity of shakeTicks (4 gives -1, 3 gives +1), so
     * successive frames push the view in opposite directions; x moves against the sign and y with
     * it.
     */
    private final void applyShake() {
        if (this.shakeTicks > 0) {
            int dir = 1;
            if (this.shakeTicks % 2 == 0) {
                dir = -1;
            }
            if (this.shakeStrength == 3) {
                this.cameraY += 1536 * dir;
            } else {
                if ((this.shakeStrength & 0x1) != 0) {
                    this.cameraX -= 3072 * dir;
                }
                if ((this.shakeStrength & 0x2) != 0) {
                    this.cameraY += 3072 * dir;
                }
            }
            this.shakeTicks -= 1;
        }
    }

    /**
     * The shake lasts for ticks calls of updateCamera; 0 or less stops it at once.
     */
    public final void setShake(int ticks, int strength) {
        this.shakeTicks = ticks;
        this.shakeStrength = strength;
    }

    /**
     * Drops the fractional bits and limits the top-left to [0, mapWidth - 241] and [0, mapHeight -
     * 271] pixels. Example: mapWidth 400 and cameraX of 200 px gives 159 px. When the map is
     * narrower than the view, the outer max makes the result 0.
     */
    private final void clampCamera(int mapWidth, int mapHeight) {
        int left = this.cameraX >> 10;
        int top = this.cameraY >> 10;
        if (left < 0) {
            left = 0;
        }
        if (left > mapWidth - 240 - 1) {
            left = mapWidth - 240 - 1;
        }
        int clampedWidth = Math.max(Math.min(left, mapWidth - 240 - 1), 0);
        int clampedHeight = Math.max(Math.min(top, mapHeight - 270 - 1), 0);

        this.cameraX = clampedWidth << 10;
        this.cameraY = clampedHeight << 10;
    }

    /**
     * Mode 0 raises the left edge to at least levelWidth and caps the top at levelHeight - 271;
     * mode 1 caps both edges at the level size minus the view size minus 1; any other mode only
     * drops the fractional bits. No lower bound of 0 is applied.
     */
    public final void clampToLevel(int mode, int levelWidth, int levelHeight) {
        int left = this.cameraX >> 10;
        int top = this.cameraY >> 10;

        switch (mode) {
            case 0:
                left = Math.max(left, levelWidth);
                top = Math.min(top, levelHeight - 270 - 1);
                break;
            case 1:
                left = Math.min(left, levelWidth - 240 - 1);
                top = Math.min(top, levelHeight - 270 - 1);
        }

        this.cameraX = left << 10;
        this.cameraY = top << 10;
    }

    /**
     * Takes one stage per call: stage 0 disposes the root and loads the logos, stages 1 to 3 each
     * show their images until more than 1700 ms have passed on
     * com.obvilio.game.GameCanvas.currentTime and then drop them, and stage 4 resumes the root.
     * Stages 1 to 3 advance only while this keeps being called.
     */
    public final void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 270);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 240, 270);

        switch (this.introStage) {
            case 0:
                // The root is disposed before the logos load and is resumed only at stage 4.
                this.state.dispose();

                for (int i = 0; i < 4; i++) {
                    this.logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
                }

                this.introStage++;
                Object buf = null;
                long curTimeLoaded = 0L;
                Object bufLoadedB = null;
                // Stage 1's timer starts when loading ends, so load time is not counted against
                // its 1700 ms.
                this.stageStartTime = com.obvilio.game.GameCanvas.currentTime();
                break;
            case 1:
                // Stage 1 clears a 240 x 320 area, taller than the 270 pixel clip set above.
                g.setClip(0, 0, 240, 320);
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 240, 320);
                // Anchor 0x1 | 0x10 is HCENTER | TOP, so the image is centered on x 120 and the
                // computed y centers it vertically.
                g.drawImage(this.logoImages[0], 240 >> 1, (270 - this.logoImages[0].getHeight()) / 2, 0x1 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = com.obvilio.game.GameCanvas.currentTime();
                // After the time is up: next stage, restart the timer and drop the image shown in
                // this stage.
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    buf = null;
                    long stageLoadedTime = 0L;
                    bufLoadedB = null;
                    this.stageStartTime = com.obvilio.game.GameCanvas.currentTime();
                    this.logoImages[0] = null;
                }
                break;
            case 2:
                g.drawImage(this.logoImages[1], 70, 20, 0x1 | 0x10);
                g.drawImage(this.logoImages[3], 240 >> 1, 135, 0x1 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = com.obvilio.game.GameCanvas.currentTime();
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    buf = null;
                    long stageLoadedTime = 0L;
                    bufLoadedB = null;
                    this.stageStartTime = com.obvilio.game.GameCanvas.currentTime();
                    this.logoImages[1] = null;
                    this.logoImages[3] = null;
                }
                break;
            case 3:
                // Anchor 0x4 | 0x10 is LEFT | TOP, so both offsets are computed by hand to center
                // the image.
                g.drawImage(this.logoImages[2],
                        (240 - this.logoImages[2].getWidth()) / 2,
                        (270 - this.logoImages[2].getHeight()) / 2,
                        0x4 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = com.obvilio.game.GameCanvas.currentTime();
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    this.logoImages[2] = null;
                }
                break;
            // introStage stays at 4, so each later call repeats this step.
            case 4:
                this.state.resume();
                this.font = g.getFont();
        }
    }

    /**
     * Turns a raw key code into one flag bit and pushes a digit to CodeInput for digit keys and
     * the arrows and fire that share their flags. It accepts negative device codes, the MIDP game
     * actions UP 1, LEFT 2, RIGHT 5 and DOWN 6, and '0' to '9', '*' and '#' as character codes 48
     * to 57, 42 and 35. Example: '6' (54), RIGHT (5) or -4 all push digit 6 and return 2.
     */
    protected int mapKey(int keyCode) {
        Object ref = null;
        // When verifyChecksum15 returns true every key maps to 0 before any digit is pushed.
        if (com.obvilio.game.GameCanvas.verifyChecksum15()) {
            return 0;
        }
        int mappedCode = 0;
        switch (keyCode) {
            case -7:
                mappedCode = 131072;
                break;
            case -6:
            // A code already equal to the 65536 flag passes through unchanged.
            case 65536:
                mappedCode = 65536;
                break;
            case -5:
            case 53:
                CodeInput.pushDigit(5);
                mappedCode = 16;
                break;
            case -4:
            case 5:
            case 54:
                CodeInput.pushDigit(6);
                mappedCode = 2;
                break;
            case -3:
            case 2:
            case 52:
                CodeInput.pushDigit(4);
                mappedCode = 1;
                break;
            case -2:
            case 6:
            case 56:
                CodeInput.pushDigit(8);
                mappedCode = 8;
                break;
            case -1:
            case 1:
            case 50:
                CodeInput.pushDigit(2);
                mappedCode = 4;
                break;
            case 35:
                mappedCode = 64;
                break;
            case 42:
                mappedCode = 32;
                break;
            case 48:
                CodeInput.pushDigit(0);
                mappedCode = 128;
                break;
            case 49:
                CodeInput.pushDigit(1);
                mappedCode = 256;
                break;
            case 51:
                CodeInput.pushDigit(3);
                mappedCode = 1024;
                break;
            case 55:
                CodeInput.pushDigit(7);
                mappedCode = 8192;
                break;
            case 57:
                CodeInput.pushDigit(9);
                mappedCode = 32768;
        }

        return mappedCode;
    }

    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            this.keyCode = mapKey(keyCode);
            // The confirm key resets the root and the cancel key pauses it, both before the key is
            // queued; keyCode keeps the flag for getKeyCode until release.
            if (this.keyCode == GameScreen.getConfirmKey()) {

                this.state.reset();
            } else if (this.keyCode == GameScreen.getCancelKey()) {

                this.state.pause();
            }
            pushKey(this.keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        // Clears only the held key; a queued copy stays for pollKey.
        this.keyCode = 0;
    }

    public final void resetInput() {
        // Equal indices mean empty, so keys pressed before this call are never polled.
        this.queueTail = 0;
        this.queueHead = 0;
        this.keyCode = 0;
    }

    // two-slot ring buffer; the oldest key is dropped when it is full
    private final void pushKey(int keyCode) {
        // Example from empty (head 0, tail 0): a push writes slot 0 and head becomes 1; a second
        // push writes slot 1, head wraps to 0 and meets tail, so tail moves to 1 and only the
        // second key is left to poll.
        keyQueue[this.queueHead] = keyCode;
        this.queueHead += 1;
        if (this.queueHead >= 2) {
            this.queueHead = 0;
        }
        if (this.queueHead == this.queueTail) {
            this.queueTail += 1;
            if (this.queueTail >= 2) {
                this.queueTail = 0;
            }
        }
    }

    public final int pollKey() {
        int keyCode;
        if (this.queueHead == this.queueTail) {
            // An empty queue returns 0, the same value mapKey gives an unmapped key.
            return 0;
        }
        keyCode = keyQueue[queueTail];
        queueTail += 1;
        if (this.queueTail == 2) {
            this.queueTail = 0;
        }
        return keyCode;
    }

    public final int getKeyCode() {
        return this.keyCode;
    }

    public final void clearKey() {
        this.keyCode = 0;
    }

    protected final void hideNotify() {
        // The platform calls hideNotify when the canvas leaves the screen; the root's update runs
        // then.
        this.state.update();
    }

    public final boolean isNotPainting() {
        return !this.painting;
    }

    public final void pointerPressed(int x, int y) {
        PointerInput.getInstance().onPress(x, y);
        // 001's root: its touched region as a key, 11 to 14 in flag form, 0 to 9 as the digit keys.
        // 004's root: its soft buttons, then the 40 pixel strips at the top corners, as keys.
        TouchInput.getInstance().press(x, y);
        int region = TouchInput.getInstance().getSelectedId();
        // The soft-button rectangles are tested first; failing those, a touch in the top 40 pixel
        // strip maps the right corner to 32768 and the left corner to 8192.
        int action = hitTestButton(x, y);
        if (action == 0 && y > 0 && y < 40) {
            action = x > rightBtnX && x < rightBtnRight ? 32768 : x > 0 && x < leftBtnRight ? 8192 : 0;
        }
        // Touch regions take precedence over buttons: 11 to 14 become 65536, 131072, 1 and 2
        // through setKey (region 13 gives 1), and 0 to 9 go through keyPressed as codes 48 to 57,
        // so mapKey also pushes the digit.
        if (region >= 11 && region <= 14) {
            setKey(new int[] {65536, 131072, 1, 2}[region - 11]);
        } else if (region >= 0 && region <= 9) {
            keyPressed(region + 48);
        } else if (action != 0) {
            // A button skips mapKey; the left soft key also tells the scene manager, whose cast
            // requires a SceneManager root.
            this.keyCode = action;
            if (action == 65536) {
                sceneManager().onLeftSoftKey();
            }
            pushKey(action);
        }
    }

    public final void pointerReleased(int x, int y) {
        PointerInput.getInstance();
        // Clears the held key and releases the touch region; a queued key stays.
        this.keyCode = 0;
        TouchInput.getInstance().release();
    }

    public final void pointerDragged(int x, int y) {
        PointerInput.getInstance().onDrag(x, y);
        TouchInput.getInstance().drag(x, y);
    }

    // Members of 004's copy of this canvas: its splash and sound choice, purchase dialog, order
    // callbacks and camera over a DialogHud. Its root is a com.obvilio.scene.SceneManager.

    //视口每帧移动的最大距离
    private final static int V_SPEED = 8192;
    // 004's view is the whole 320 pixel screen, pixel << 10.
    public int viewHeightFixed = 320 << 10;
    /**
     * Kept from drawScene stage 0 until the splash has finished loading.
     */
    private com.obvilio.splash.SplashCanvas splashScreen;
    /**
     * Soft-button rectangles in pixels, sized in drawScene stage 0 from the font; hitTestButton
     * and pointerPressed compare touches with them.
     */
    private int leftBtnX;
    private int leftBtnRight;
    private int leftBtnTop;
    private int leftBtnBottom;
    private int rightBtnX;
    private int rightBtnRight;
    private int rightBtnTop;
    private int rightBtnBottom;
    /**
     * Step of drawPayment: 0 reads the property, 1 builds the dialog and 2 paints it;
     * release(false) sets it back to 1.
     */
    private int paymentState;
    private com.obvilio.ui.dialog.TextDialog dialog;
    /**
     * Holds the text added by appendText and sendText until resetText empties it.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private String payType;
    /**
     * Set to 0, 1 or 2 by drawPayment from payType; startPayment picks its order arguments by it.
     */
    private int payCode;

    /**
     * The cast throws ClassCastException if the root is of another type.
     */
    private com.obvilio.scene.SceneManager sceneManager() {
        return (com.obvilio.scene.SceneManager) this.state;
    }

    /**
     * 视图居中
     * @param char_munu DialogHud 视图跟随的对象
     * @param mapWidth int 游戏场景宽度
     * @param mapHeight int 游戏场景高度
     */
    public final void centerView(com.obvilio.scene.DialogHud char_munu, int mapWidth, int mapHeight) {
        // Clearing dirty means moveView follows char_munu rather than a stored target on its next
        // call.
        dirty = false;
        cameraX = char_munu.getViewX(viewWidth);
        cameraY = char_munu.getViewY(viewHeightFixed);
        scrollDeltaX = scrollDeltaY = 0;
        clampView(mapWidth, mapHeight);
    }

    /**
     * Steps toward targetX/targetY while dirty, with targetMode ignored, or else toward the
     * DialogHud position, at most V_SPEED per axis. Returns true once each axis has reached its
     * target or is pinned at a map edge.
     */
    public final boolean moveView(com.obvilio.scene.DialogHud char_munu, int mapWidth, int mapHeight) {
        int targetPixelX, targetPixelY;

        if (dirty) {
            targetPixelX = targetX;
            targetPixelY = targetY;
        } else {
            targetPixelX = char_munu.getViewX(viewWidth);
            targetPixelY = char_munu.getViewY(viewHeightFixed);
        }

        //对屏幕整个的初始扫描起点的移动
        scrollDeltaY = scrollDeltaX = 0;

        if (cameraX < targetPixelX) {
            if (targetPixelX - cameraX > V_SPEED) {
                scrollDeltaX = V_SPEED;
            } else {
                cameraX = targetPixelX;
            }
        } else if (cameraX > targetPixelX) {
            if (cameraX - targetPixelX > V_SPEED) {
                scrollDeltaX = -V_SPEED;
            } else {
                cameraX = targetPixelX;
            }
        }
        if (cameraY < targetPixelY) {
            if (targetPixelY - cameraY > V_SPEED) {
                scrollDeltaY = V_SPEED;
            } else {
                cameraY = targetPixelY;
            }
        } else if (cameraY > targetPixelY) {
            if (cameraY - targetPixelY > V_SPEED) {
                scrollDeltaY = -V_SPEED;
            } else {
                cameraY = targetPixelY;
            }
        }

        cameraX += scrollDeltaX;
        cameraY += scrollDeltaY;

        clampView(mapWidth, mapHeight);

        // An axis counts as arrived when the camera equals the target rounded down to a whole
        // pixel, or sits at 0 or at the far clamp. Example: mapWidth 500 and a target far right:
        // the clamp stops cameraX at 259 px, which counts as arrived.
        if (dirty) {
            if ((cameraX != ((targetX >> 10) << 10) && ((cameraX != 0) && cameraX != ((mapWidth - 240 - 1) << 10)))
                    || cameraY != ((targetY >> 10) << 10) && cameraY != 0 && cameraY != ((mapHeight - 320 - 1) << 10)) {
                return false;
            }
        } else if ((cameraX != ((targetPixelX >> 10) << 10) && ((cameraX != 0) && cameraX != ((mapWidth - 240 - 1) << 10)))
                || (cameraY != ((targetPixelY >> 10) << 10) && ((cameraY != 0) && cameraY != ((mapHeight - 320 - 1) << 10)))) {
            return false;
        }
        return true;
    }

    //取得实际上的屏幕坐标
    private final void clampView(int mapWidth, int mapHeight) {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        int newX, newY;

        // Same bounds as clampCamera, but against the 320 pixel height: mapHeight 400 caps y at 79
        // px.
        newX = Math.min(pixelX, mapWidth - 240 - 1);
        newX = Math.max(newX, 0);
        newY = Math.min(pixelY, mapHeight - 320 - 1);
        newY = Math.max(newY, 0);

        cameraX = (newX) << 10;
        cameraY = (newY) << 10;
    }

    //绘制canvas
    public final void drawScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (introStage) {
            case 0:
                sceneManager().init();

                // charSize is twice the width of one CJK glyph; each button is 4 charSize wide and
                // 2 charSize tall at a bottom corner. Example: a glyph width of 12 gives 24, so
                // the buttons are 96 x 48 and start at y 272.
                int charSize = g.getFont().charWidth('汉') << 1;
                leftBtnX = 0;
                leftBtnRight = charSize << 2;
                leftBtnTop = 320 - (charSize << 1);
                leftBtnBottom = 320;
                rightBtnX = 240 - (charSize << 2);
                rightBtnRight = 240;
                rightBtnTop = 320 - (charSize << 1);
                rightBtnBottom = 320;
                splashScreen = com.obvilio.splash.SplashCanvas.getInstance(midlet, midlet.display.getCurrent(), this, 3);
                introStage = 1;
                break;
            case 1:
                if (com.obvilio.splash.SplashCanvas.finishedLoading) {
                    // The isDone result decides the sound command sent, and soundEnabled records
                    // the choice for the scene manager.
                    if (splashScreen.isDone()) {
                        sceneManager().soundPlayer.command(0, 1, 1);
                        com.obvilio.scene.SceneManager.soundEnabled = true;
                    } else {
                        sceneManager().soundPlayer.command(0, 1, -1);
                        com.obvilio.scene.SceneManager.soundEnabled = false;
                    }
                    splashScreen = null;
                    sceneManager().onSplashFinished();
                    // Keys pressed during the splash are dropped.
                    resetInput();
                }
                break;
        }
    }

    public final void appendText(int x, String str) {
        // Text accumulates: each call adds str and shows the whole buffer so far in a confirm box.
        textBuffer.append(str);
        dialog.showConfirm(textBuffer.toString());
    }

    public final void sendText(int y, String str) {
        // y 1 also sends and applies a sound command first; y is then passed on to showPrompt.
        if (y == 1) {
            sceneManager().soundPlayer.command(5, 1, 1);
            sceneManager().soundPlayer.apply();
        }
        textBuffer.append(str);
        dialog.showPrompt(textBuffer.toString(), y);
    }

    public final void resetText(int x, String str) {
        // Only the buffer is emptied; the dialog keeps what it shows until the next append.
        textBuffer.setLength(0);
    }

    public final void setBackAction() {
        // -10 has no case in takeBackAction, so it returns its default -10.
        keyCode = -10;
    }

    /**
     * Maps the held key to a choice: 4 gives 2, 8 gives 3, the left soft key 65536 gives 0, the
     * right soft key 131072 gives 1, and anything else gives 0xFFFFFFF6, which is -10. It then
     * clears the held key and the queue.
     */
    public final int takeBackAction() {
        int value;
        switch (keyCode) {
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
        keyCode = 0;
        resetInput();
        return value;
    }

    public final void release(boolean flag) {
        // true drops the dialog, runs a garbage collection and switches the scene manager to mode
        // 2 and scene 0; false sets paymentState back to 1, so the next drawPayment builds a new
        // dialog.
        if (flag) {
            dialog.reset();
            dialog = null;
            System.gc();
            sceneManager().setMode(2);
            sceneManager().switchScene(0, -1, false);
        } else {
            paymentState = 1;
            dialog.update();
        }
    }

    public final void exitApp() {
        // The scene manager shuts down before notifyDestroyed; the input reset runs after it.
        sceneManager().shutdown(false);
        midlet.notifyDestroyed();
        resetInput();
        keyCode = 0;
    }

    public final void startPayment() {
        // Any payCode other than 0, 1 or 2 starts nothing.
        switch (payCode) {
            case 0:
                com.obvilio.order.http.OrderSession.start(midlet, "110221065000", null, this);
                break;
            case 1:
                com.obvilio.order.http.OrderSession.start(midlet, "110221112000", "500230544000", this);
                break;
            case 2:
                com.obvilio.order.http.OrderSession.start(midlet, "110221113000", "500230544000", this);
                break;
        }
    }

    public final void drawPayment(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);

        // Case 0 only reads the application's CMPF-Type property and sets payCode for "12", "0" or
        // "10", leaving payCode unchanged for other values; the dialog is built on the next paint.
        // Case 1 builds a full-screen TextDialog whose texts include payType, and case 2 paints
        // it.
        switch (paymentState) {
            case 0:
                paymentState = 1;
                payType = midlet.getAppProperty("CMPF-Type");
                if (payType.equals("12")) {
                    payCode = 0;
                    return;
                }
                if (payType.equals("0")) {
                    payCode = 1;
                    return;
                }
                if (payType.equals("10")) {
                    payCode = 2;
                    return;
                }
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                dialog = new com.obvilio.ui.dialog.TextDialog(this, g.getFont());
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

    public final int getKeyAction(int key) {
        // Same mapping as mapKey, including its digit pushes to CodeInput.
        return mapKey(key);
    }

    public final void pauseGame() {
        sceneManager().pause();
    }

    /**
     * Same button rectangles as 004's pointerPressed, with no side effects; the splash screen uses
     * this for its touches.
     */
    public final int hitTestButton(int x, int y) {
        // Edges are exclusive: a touch exactly at x 0 or at leftBtnRight misses the left button.
        if (x > 0 && x < leftBtnRight && y > leftBtnTop && y < leftBtnBottom) {
            return 65536;
        }

        if (x > rightBtnX && x < rightBtnRight && y > rightBtnTop && y < rightBtnBottom) {
            return 131072;
        }

        return 0;
    }

    // Members of 001's copy of this canvas, whose root is a com.obvilio.screen.GameScreen: keys in
    // flag form from its touch regions, and a view that follows a com.obvilio.screen.Camera.

    /**
     * For input already in flag form. Skips mapKey, but pauses on the cancel key and queues the key
     * as keyPressed does.
     */
    public final void setKey(int keyCode) {
        this.keyCode = keyCode;
        if (this.keyCode == com.obvilio.screen.GameScreen.getCancelKey()) {
            this.state.pause();
        }
        pushKey(this.keyCode);
    }

    /**
     * Snaps the view to the camera's view position with no scroll, then clamps it to the map.
     */
    public final void setViewport(com.obvilio.screen.Camera camera, int mapWidth, int mapHeight) {
        cameraX = camera.getViewX(viewWidth);
        cameraY = camera.getViewY(viewHeightFixed);
        scrollDeltaX = scrollDeltaY = 0;
        clampView(mapWidth, mapHeight);
    }

    /**
     * Moves the view one step toward the camera's view position. Within the limit it snaps to it;
     * otherwise it moves exactly the limit: 8 px, or the scene camera's speed when that is faster.
     */
    public final void followTarget(com.obvilio.screen.Camera camera, int mapWidth, int mapHeight) {
        int toX = camera.getViewX(viewWidth);
        int toY = camera.getViewY(viewHeightFixed);
        scrollDeltaY = scrollDeltaX = 0;

        // The cast assumes a com.obvilio.screen.GameScreen root; a null camera from the scene
        // leaves both caps at 8 px.
        com.obvilio.screen.Camera cam = ((com.obvilio.screen.GameScreen) this.state).getScene().getCamera();

        int limit = 8192;
        if (cam != null && Math.abs(cam.speedX) > limit) {
            limit = Math.abs(cam.speedX);
        }
        if (cameraX < toX) {
            if (toX - cameraX > limit) {
                scrollDeltaX = limit;
            } else {
                cameraX = toX;
            }
        } else if (cameraX > toX) {
            if (cameraX - toX > limit) {
                scrollDeltaX = -limit;
            } else {
                cameraX = toX;
            }
        }

        limit = 8192;
        if (cam != null && Math.abs(cam.speedY) > limit) {
            limit = Math.abs(cam.speedY);
        }
        if (cameraY < toY) {
            if (toY - cameraY > limit) {
                scrollDeltaY = limit;
            } else {
                cameraY = toY;
            }
        } else if (cameraY > toY) {
            if (cameraY - toY > limit) {
                scrollDeltaY = -limit;
            } else {
                cameraY = toY;
            }
        }

        cameraX += scrollDeltaX;
        cameraY += scrollDeltaY;

        // clampView bounds the view by 240 x 320 pixels, whatever viewWidth holds.
        clampView(mapWidth, mapHeight);
    }

    // Members of 002's copy of this canvas, which its code calls InputEvent; its root is a
    // com.obvilio.game.GameWorld. Image caches, and a view that follows a com.obvilio.game.Sprite
    // inside the view size viewWidth x viewHeight.

    /** Level images by entry of "/res/img.bin". */
    public static Image[] images = new Image[12];
    /** Title images by entry of "/res/img.bin". */
    public static Image[] imageCache = new Image[11];
    /** Promotion banners, entries 0 to 2 of "/res/ad.bin". */
    public static Image[] adImages = new Image[3];
    /** Lift of the item label above its place near the screen bottom. */
    public int hudOffset;

    /** True when the phone holds any record store of this suite. */
    public final boolean hasSaveData() {
        return javax.microedition.rms.RecordStore.listRecordStores() != null;
    }

    /**
     * Snaps the view onto the actor with no scroll and drops any fixed target, then clamps it to
     * the map.
     */
    public final void centerOn(com.obvilio.game.Sprite actor, int mapWidth, int mapHeight) {
        dirty = false;
        cameraX = actor.screenX(viewWidth);
        cameraY = actor.screenY(viewHeight);
        scrollDeltaX = scrollDeltaY = 0;
        clampToView(mapWidth, mapHeight);
    }

    /**
     * As updateCamera: at most 8 px per axis toward the actor, or toward the coordinates fixed by
     * setTarget or setTargetMode while dirty, then clamped to the map.
     */
    public final void follow(com.obvilio.game.Sprite actor, int mapWidth, int mapHeight) {
        int toX = actor.screenX(viewWidth);
        int toY = actor.screenY(viewHeight);
        // As in updateCamera, mode 0 keeps the actor's y and mode 1 keeps its x.
        if (dirty) {
            switch (targetMode) {
                case 0:
                    toX = targetX;
                    break;
                case 1:
                    toY = targetY;
                    break;
                default:
                    toX = targetX;
                    toY = targetY;
            }
        }
        scrollDeltaX = scrollDeltaY = 0;
        if (cameraX < toX) {
            if (toX - cameraX > 8192) {
                scrollDeltaX = 8192;
            } else {
                cameraX = toX;
            }
        } else if (cameraX > toX) {
            if (cameraX - toX > 8192) {
                scrollDeltaX = -8192;
            } else {
                cameraX = toX;
            }
        }
        if (cameraY < toY) {
            if (toY - cameraY > 8192) {
                scrollDeltaY = 8192;
            } else {
                cameraY = toY;
            }
        } else if (cameraY > toY) {
            if (cameraY - toY > 8192) {
                scrollDeltaY = -8192;
            } else {
                cameraY = toY;
            }
        }
        cameraX += scrollDeltaX;
        cameraY += scrollDeltaY;
        clampToView(mapWidth, mapHeight);
    }

    /** Keeps the view's top left in [0, map size - view size - 1], in whole pixels. */
    private final void clampToView(int mapWidth, int mapHeight) {
        // Example: viewWidth 240 << 10 and mapWidth 300 cap x at 59 px; a map smaller than the
        // view gives 0.
        int x = Math.max(Math.min(cameraX >> 10, mapWidth - (viewWidth >> 10) - 1), 0);
        int y = Math.max(Math.min(cameraY >> 10, mapHeight - (viewHeight >> 10) - 1), 0);
        cameraX = x << 10;
        cameraY = y << 10;
    }
}

package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.Actor;
import com.obvilio.game.CodeInput;
import com.obvilio.game.GameRuntime;
import com.obvilio.game.GameScreen;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns the camera, the intro logos, key mapping and a small key queue.
 * Camera values are fixed point, pixel << 10.
 */
public class GameCanvas extends FullCanvas {
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int scrollDeltaX;
    public int scrollDeltaY;
    private int targetX;
    private int targetY;
    public boolean dirty;
    private int introStage;
    private int keyCode;
    public int fontHeight;
    private boolean painting;
    private long currentTime;
    private long stageStartTime;
    private int shakeTicks;
    private int shakeStrength;
    private static Image[] logoImages = new Image[4];
    private static int[] keyQueue = new int[2];
    private static int queueHead = 0;
    private static int queueTail = 0;
    public GameMIDlet midlet;
    protected Drawable state;
    private int targetMode;
    public Font font;
    public boolean idle;
    public static boolean inputEnabled = true;

    protected GameCanvas(GameMIDlet midlet) {
        super.setFullScreenMode(true);
        // positions are fixed point with 10 fractional bits
        this.viewWidth = 240 << 10;
        this.viewHeight = 270 << 10;
        this.midlet = midlet;
        this.state = new GameScreen(this);
        this.painting = false;
    }

    /**
     * Mode 2: the camera heads for both stored coordinates until markClean clears dirty.
     */
    public final void setTarget(int x, int y) {
        this.targetMode = 2;
        this.targetX = x;
        this.targetY = y;
        this.dirty = true;
    }

    /**
     * Mode 0 fixes only X and mode 1 only Y; the other axis keeps following the actor. Any other
     * mode uses both stored coordinates unchanged.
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

    public final void markClean() {
        this.dirty = false;
    }

    /**
     * The painting flag lets isNotPainting report whether a render is in progress. The font is the
     * small plain system font (face 0, style 0, size 8).
     */
    public final void paint(Graphics g) {
        this.painting = true;
        g.setFont(Font.getFont(0, 0, 8));
        this.fontHeight = g.getFont().getHeight();
        this.state.render(g);
        this.painting = false;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Snaps straight to the actor with no scroll, then clamps.
     */
    public final void startCamera(Actor target, int mapWidth, int mapHeight) {
        this.dirty = false;
        this.cameraX = target.centerX(this.viewWidth);
        this.cameraY = target.centerY(this.viewHeight);
        this.scrollDeltaX = 0;
        this.scrollDeltaY = 0;
        clampCamera(mapWidth, mapHeight);
    }

    /**
     * Each axis moves at most maxSpeed per call and snaps once it is within that distance.
     * Example: camera 0, target 20480 (20 px) gives 8192, then 16384, then 20480. Shake and
     * clamping come after the move.
     */
    public final void updateCamera(Actor target, int mapWidth, int mapHeight) {
        this.scrollDeltaX = 0;
        this.scrollDeltaY = 0;
        int targetPosX;
        int targetPosY;
        if (this.dirty) {
            switch (this.targetMode) {
                case 0:
                    targetPosX = this.targetX;
                    targetPosY = target.centerY(this.viewHeight);
                    break;
                case 1:
                    targetPosX = target.centerX(this.viewWidth);
                    targetPosY = this.targetY;
                    break;
                default:
                    targetPosX = this.targetX;
                    targetPosY = this.targetY;
            }
        } else {
            targetPosX = target.centerX(this.viewWidth);
            targetPosY = target.centerY(this.viewHeight);
        }
        // 8192 is 8 px per call. A script actor with a larger |maxStep| raises the cap.
        int maxSpeed8192 = 8192;

        GameScreen gs = (GameScreen) this.state;
        Actor scriptActor = null;
        if (null != gs) {
            scriptActor = gs.getCurrentScene().currentScriptParam();
        }
        if (null != scriptActor && Math.abs(scriptActor.maxStepX) > 8192) {
            maxSpeed8192 = Math.abs(scriptActor.maxStepX);
        }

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
        if (null != scriptActor && Math.abs(scriptActor.maxStepY) > 8192) {
            maxSpeed8192Y = Math.abs(scriptActor.maxStepY);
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

        this.cameraX += this.scrollDeltaX;
        this.cameraY += this.scrollDeltaY;
        applyShake();
        clampCamera(mapWidth, mapHeight);
        if (this.scrollDeltaX == 0 || this.scrollDeltaY == 0 || this.cameraX == 0) {
            this.idle = true;
        } else {
            this.idle = false;
        }
        ((GameScreen) this.state).currentScene.selectNextSlot();
    }

    /**
     * Direction flips every tick: +1 when ticks are odd, -1 when even. Strength 3 moves only Y by
     * 1536 (1.5 px). Otherwise bit 0 moves X and bit 1 moves Y by 3072 (3 px). The offset stays in
     * the camera until the next move pulls it back.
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

    public final void setShake(int ticks, int strength) {
        this.shakeTicks = ticks;
        this.shakeStrength = strength;
    }

    /**
     * Clamps to whole pixels: left in [0, mapWidth - 241] and top in [0, mapHeight - 271],
     * dropping the fraction. Example: mapWidth 600 caps left at 359. A map smaller than the view
     * yields 0.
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
     * Mode 0 makes levelWidth a lower bound for left; mode 1 caps both axes. No lower bound of 0
     * is applied, and any other mode only drops the fraction.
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
     * Stage 0 loads the four logos. Stages 1 to 3 each show for more than 1700 ms and then drop
     * their images. Stage 4 resumes the state on every call.
     */
    public final void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 270);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 240, 270);

        switch (this.introStage) {
            case 0:
                this.state.dispose();

                for (int i = 0; i < 4; i++) {
                    this.logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
                }

                this.introStage++;
                Object buf = null;
                long curTimeLoaded = 0L;
                Object bufLoadedB = null;
                this.stageStartTime = GameRuntime.currentTime();
                break;
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.logoImages[0], 240 >> 1, (270 - this.logoImages[0].getHeight()) / 2, 0x1 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = GameRuntime.currentTime();
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    buf = null;
                    long stageLoadedTime = 0L;
                    bufLoadedB = null;
                    this.stageStartTime = GameRuntime.currentTime();
                    this.logoImages[0] = null;
                }
                break;
            case 2:
                g.drawImage(this.logoImages[1], 70, 20, 0x1 | 0x10);
                g.drawImage(this.logoImages[3], 240 >> 1, 135, 0x1 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = GameRuntime.currentTime();
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    buf = null;
                    long stageLoadedTime = 0L;
                    bufLoadedB = null;
                    this.stageStartTime = GameRuntime.currentTime();
                    this.logoImages[1] = null;
                    this.logoImages[3] = null;
                }
                break;
            case 3:
                g.drawImage(this.logoImages[2],
                        (240 - this.logoImages[2].getWidth()) / 2,
                        (270 - this.logoImages[2].getHeight()) / 2,
                        0x4 | 0x10);
                buf = null;
                curTimeLoaded = 0L;
                bufLoadedB = null;
                this.currentTime = GameRuntime.currentTime();
                if (this.currentTime - this.stageStartTime > 1700L) {
                    this.introStage++;

                    this.logoImages[2] = null;
                }
                break;
            case 4:
                this.state.resume();
                this.font = g.getFont();
        }
    }

    /**
     * Returns one bit flag per key, 0 for unmapped keys. Codes 48..57, 35 and 42 are the
     * characters '0'..'9', '#' and '*'. 1, 2, 5 and 6 match the Canvas UP, LEFT, RIGHT and DOWN
     * game actions. Digit keys also feed CodeInput.
     */
    protected int mapKey(int keyCode) {
        Object ref = null;
        if (GameRuntime.verifyChecksum15()) {
            return 0;
        }
        int mappedCode = 0;
        switch (keyCode) {
            case -7:
                mappedCode = 131072;
                break;
            case -6:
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

    /**
     * Soft keys trigger reset or pause before the key is queued. Nothing happens while
     * inputEnabled is false.
     */
    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            this.keyCode = mapKey(keyCode);
            if (this.keyCode == GameScreen.leftSoftKey()) {

                this.state.reset();
            } else if (this.keyCode == GameScreen.rightSoftKey()) {

                this.state.pause();
            }
            pushKey(this.keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        // Only the held key is cleared; queued keys stay.
        this.keyCode = 0;
    }

    public final void resetInput() {
        this.queueTail = 0;
        this.queueHead = 0;
        this.keyCode = 0;
    }

    // two-slot ring buffer; the oldest key is dropped when it is full
    private final void pushKey(int keyCode) {
        keyQueue[this.queueHead] = keyCode;
        this.queueHead += 1;
        if (this.queueHead >= 2) {
            this.queueHead = 0;
        }
        // Equal indices mean the queue is empty, so at most one key waits. Pushing A then B leaves
        // only B for pollKey.
        if (this.queueHead == this.queueTail) {
            this.queueTail += 1;
            if (this.queueTail >= 2) {
                this.queueTail = 0;
            }
        }
    }

    /**
     * Returns 0 when empty, the same value as an unmapped key.
     */
    public final int pollKey() {
        int keyCode;
        if (this.queueHead == this.queueTail) {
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
        this.state.update();
    }

    public final boolean isNotPainting() {
        return !this.painting;
    }

    public final void pointerPressed(int x, int y) {
        PointerInput.getInstance().onPress(x, y);
    }

    /**
     * Clears the held key as keyReleased does. onRelease is not called.
     */
    public final void pointerReleased(int x, int y) {
        PointerInput.getInstance();
        this.keyCode = 0;
    }

    public final void pointerDragged(int x, int y) {
        PointerInput.getInstance().onDrag(x, y);
    }
}

/*
 * Loading and intro screen that runs as a singleton canvas with its own thread. The constructor
 * makes it the current display, loads packed images and starts run, which steps through timed
 * phases: a two-second logo, a wait until the left or right soft flag arrives, then an animation
 * driven by frameTable, with the choice deciding whether music plays. When run ends, even through
 * an exception, it shows the captured screen, releases its images and sets finishedLoading.
 * GameCanvas.drawScene polls that flag before reading the choice through isDone. The phase flags
 * are static so paint, the key handlers and the thread see the same state.
 */
package com.obvilio.splash;

import com.obvilio.util.ResourceReader;
import com.obvilio.engine.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable
{

    /**
     * Created on the first getInstance call and returned unchanged by every later one.
     */
    private static SplashCanvas instance;
    private Image logoImage;
    private Image titleImage;
    private Image barEmptyImage;
    private Image barFullImage;
    private Image gaugeImage;

    private Player music;
    private MIDlet midlet;
    /**
     * Set at the very end of run; this is the signal GameCanvas waits for.
     */
    public static volatile boolean finishedLoading;
    /**
     * True when the left soft flag ended the logo wait and false for the right one; read by isDone
     * and by run when deciding on music.
     */
    public static volatile boolean okPressed;

    /**
     * Thread running run; stopThread only clears this reference.
     */
    private volatile Thread loadThread;
    private Image[] frames;
    private Image background;

    /**
     * Position of the first progress cell: one spacing to the right of the gauge image and centred
     * on its height.
     */
    private int barX;
    private int barY;
    private int screenWidth;
    private int screenHeight;

    private Displayable nextScreen;//next Display
    private GameCanvas gameCanvas;
    /**
     * Number of progress cells, out of five, drawn full.
     */
    private int stageIndex;
    /**
     * X centres of the three animation slots, measured from screenX.
     */
    private int barOffsets[] = new int[]
    {
        35, 88, 140
    };
    /**
     * Y offsets used in frameTable rows; frameKeys[6], which is 2, appears in the first and last
     * rows.
     */
    private int frameKeys[] = new int[]
    {
        16, 14, 5, 1, -3, -2, 2
    };

    /**
     * For image 5 these values choose what is drawn instead of an offset: 18 draws hintImage1, 15
     * draws frames[5], -2 draws hintImage2, and 0 draws nothing.
     */
    private int frameIndices[] = new int[]
    {
        18, 15, -2, 0
    };//offset Y position

    /**
     * Current frameTable row, advanced by run after each frame.
     */
    private static int frameNo = 0;
    /**
     * run and paint check the phase flags in this order: introPhase, then showingLogo, then
     * animating.
     */
    private static boolean animating = true;
    private static volatile boolean showingLogo = true;
    private static boolean introPhase = true;
    /**
     * Also the minimum gap run keeps between the recorded end times of consecutive frames.
     */
    private static int frameDelay = 40;       //fps=1000/40=25
    /**
     * Set when the platform property names either of two devices; on those, run calls
     * serviceRepaints after each repaint.
     */
    private static boolean isNokiaPlatform = false;

    /**
     * Gauge position and the gap between progress cells, chosen from the screen width in the
     * constructor.
     */
    private int logoX;
    private int logoY;
    private int itemSpacing;
    //每帧: [0],[2],[4] 图片索引(-1 不画), [1],[3],[5] Y偏移, [6] 延时(毫秒)
    private int frameTable[][] = new int[][]
    {
        {
            2, frameKeys[6], 0, frameKeys[6], 1, frameKeys[6], 500
        },
        {
            2, frameKeys[2], 0, frameKeys[2], 1, frameKeys[2], frameDelay
        },
        {
            2, frameKeys[1], 0, frameKeys[1], 1, frameKeys[1], frameDelay
        },
        {
            2, frameKeys[0], 0, frameKeys[0], 1, frameKeys[0], frameDelay, 2
        },
        {
            -1, frameIndices[0], -1, frameIndices[0], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[0], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[1], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[2], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[3], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[0], -1, frameIndices[0], frameDelay
        },
        {
            -1, frameIndices[0], 5, frameIndices[1], 5, frameIndices[0], frameDelay, 1
        },
        {
            -1, frameIndices[0], 5, frameIndices[2], 5, frameIndices[1], frameDelay
        },
        {
            5, frameIndices[0], 5, frameIndices[3], 5, frameIndices[2], frameDelay
        },
        {
            5, frameIndices[1], 5, frameIndices[0], 5, frameIndices[3], frameDelay
        },
        {
            5, frameIndices[2], 5, frameIndices[1], 5, frameIndices[0], frameDelay
        },
        {
            5, frameIndices[3], 5, frameIndices[2], 5, frameIndices[1], frameDelay
        },
        {
            5, frameIndices[0], 5, frameIndices[3], 5, frameIndices[2], frameDelay
        },
        {
            5, frameIndices[1], 5, frameIndices[0], 5, frameIndices[3], frameDelay
        },
        {
            5, frameIndices[2], 2, frameKeys[0], 5, frameIndices[0], frameDelay
        },
        {
            5, frameIndices[3], 2, frameKeys[1], 5, frameIndices[1], frameDelay
        },
        {
            5, frameIndices[0], 2, frameKeys[2], 5, frameIndices[2], frameDelay
        },
        {
            5, frameIndices[1], 2, frameKeys[3], 5, frameIndices[3], frameDelay
        },
        {
            5, frameIndices[2], 2, frameKeys[4], 5, frameIndices[0], frameDelay
        },
        {
            5, frameIndices[3], 2, frameKeys[5], 5, frameIndices[1], frameDelay
        },
        {
            3, frameKeys[0], 2, frameKeys[6], 5, frameIndices[2], frameDelay
        },
        {
            3, frameKeys[1], 2, frameKeys[6], 5, frameIndices[3], frameDelay
        },
        {
            3, frameKeys[2], 2, frameKeys[6], 5, frameIndices[0], frameDelay
        },
        {
            3, frameKeys[3], 2, frameKeys[6], 5, frameIndices[1], frameDelay
        },
        {
            3, frameKeys[4], 2, frameKeys[6], 5, frameIndices[2], frameDelay
        },
        {
            3, frameKeys[5], 2, frameKeys[6], 5, frameIndices[3], frameDelay
        },
        {
            4, frameKeys[0], 2, frameKeys[6], 3, frameKeys[6], frameDelay
        },
        {
            4, frameKeys[1], 2, frameKeys[6], 3, frameKeys[6], frameDelay
        },
        {
            4, frameKeys[2], 2, frameKeys[6], 3, frameKeys[6], frameDelay
        },
        {
            4, frameKeys[6], 2, frameKeys[6], 3, frameKeys[6], 1000
        }
    };

    /**
     * Drawn by image-5 slots whose Y value is 18 or -2.
     */
    private Image hintImage1 = null,hintImage2 = null;
    /**
     * Left edge of a centred 176-pixel-wide animation area; screenY is its top, 50 on 240-wide
     * screens and 0 otherwise.
     */
    private int screenX;
    private int screenY;

    private SplashCanvas(MIDlet midlet, Displayable nextScreen, GameCanvas gameCanvas, int stageIndex)
    {
        background = null;
        lastFrameTime = 0L;
        int[] offsets = new int[]
        {
            16, 12, 2, -8, -12
        };

        setFullScreenMode(true);

        this.midlet = midlet; //参数：GameMIDlet
        this.gameCanvas = gameCanvas; //引用游戏的Canvas

        // The splash is shown immediately; the screen to return to is restored only when run
        // finishes.
        Display.getDisplay(this.midlet).setCurrent(this);

        this.nextScreen = nextScreen; //下一个界面 加载完SplashCanvas 后要显示的画面
        this.stageIndex = stageIndex;

        // loadImages also reads the screen size that the layout below depends on, and it starts
        // the thread.
        loadImages();

        // 240 and 208 pixel widths get their own layout; 176 and any other width share one set of
        // values.
        if (screenWidth == 240)
        {
            logoX = 30;
            logoY = 167;
            itemSpacing = 6;
        }
        else if (screenWidth == 176)
        {
            logoX = 22;
            logoY = 108;
            itemSpacing = 2;
        }
        else if (screenWidth == 208)
        {
            logoX = 28;
            logoY = 108;
            itemSpacing = 4;
        }
        else
        {
            logoX = 22;
            logoY = 108;
            itemSpacing = 2;
        }

        // The cells start one spacing to the right of the gauge, and barY centres them vertically
        // on the gauge.
        barX = logoX + itemSpacing + gaugeImage.getWidth();
        barY = logoY + (gaugeImage.getHeight() >> 1) - (barFullImage.getHeight() >> 1);

        // Subtraction binds before the shift, so this is (width - 176) / 2: 32 on a 240-wide
        // screen and 0 on a 176-wide one.
        screenX = screenWidth - 176 >> 1;
        if (screenWidth == 240)
        {
            screenY = 50;
        }
        else
        {
            screenY = 0;
        }
        // Any failure to create or realise the player is ignored, and music may then be left null.
        try
        {
            music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/res/sound1.mid"), "audio/midi");
            music.realize();
            VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
            if (vc != null)
            {
                // VolumeControl levels run from 0 to 100.
                vc.setLevel(60);
            }
        }
        catch (Exception e)
        {
        }
        String s = System.getProperty("microedition.platform");
        if (s != null)
        {
            // On these two devices repaints are forced through before the thread sleeps.
            isNokiaPlatform = s.indexOf("NokiaN70") >= 0 || s.indexOf("NokiaN72") >= 0;
        }
    }

    /**
     * Only drops the thread reference; the thread itself ends by returning from run.
     */
    private synchronized void stopThread()
    {
        if (loadThread != null)
        {
            loadThread = null;
        }
    }

    /**
     * Drops every image and closes the player so the memory can be reclaimed once the game screen
     * is showing.
     */
    private void releaseImages()
    {
        logoImage = null;
        titleImage = null;
        barEmptyImage = null;
        barFullImage = null;
        gaugeImage = null;
        background = null;
        frames = null;

        hintImage1 = null;
        hintImage2 = null;
        if (music != null)
        {
            music.close();
        }
        music = null;

        System.gc();
    }

    public static SplashCanvas getInstance(MIDlet midlet, Displayable nextScreen, GameCanvas gameCanvas, int stageIndex)
    {
        // The constructor is given a stage index of 3, so three of the five progress cells are
        // drawn full.
        if (instance == null)
        {
            instance = new SplashCanvas(midlet, nextScreen, gameCanvas, 3);
        }
        return instance;
    }

    /**
     * Reports the logo-screen choice, not whether loading has finished; finishedLoading gives
     * that.
     */
    public final boolean isDone()
    {
        return okPressed;
    }

    protected final void hideNotify()
    {
        gameCanvas.pauseGame();
    }

    private void loadImages()
    {
        try
        {
            // Every image comes from one packed resource by index: 0 logo, 1 gauge, 2 title, 3
            // background, 4 and 5 empty and full cells, 6 to 11 the animation frames (i plus the
            // array length 6), and 12 and 13 the hints.
            logoImage = ResourceReader.loadImage("/res/logoPng.bin", 0);
            gaugeImage = ResourceReader.loadImage("/res/logoPng.bin", 1);
            titleImage = ResourceReader.loadImage("/res/logoPng.bin", 2);
            background = ResourceReader.loadImage("/res/logoPng.bin", 3);
            barEmptyImage = ResourceReader.loadImage("/res/logoPng.bin", 4);
            barFullImage = ResourceReader.loadImage("/res/logoPng.bin", 5);
            frames = new Image[6];
            for (int i = 0; i < 6; i++)
            {
                frames[i] = ResourceReader.loadImage("/res/logoPng.bin", i + frames.length);
            }
            hintImage1 = ResourceReader.loadImage("/res/logoPng.bin", 12);
            hintImage2 = ResourceReader.loadImage("/res/logoPng.bin", 13);
        }
        catch (Exception e)
        {
            // A failure leaves the remaining images null, and the thread is still started.
            System.out.println("there is a error when init");
        }
        screenWidth = getWidth();
        screenHeight = getHeight();

        loadThread = new Thread(this);
        loadThread.start();
    }

    private void handleKey(int key)
    {
        // Keys count only while the logo screen waits. Either soft flag ends the wait, and the
        // left one also selects music and sound.
        if (showingLogo)
        {
            if (key == 65536)
            {
                okPressed = true;
                animating = true;
                showingLogo = false;
            }
            else if (key == 131072)
            {
                okPressed = false;
                animating = true;
                showingLogo = false;
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Raw codes go through GameCanvas's key mapping, so the soft keys produce the same flags
        // here as in the game.
        handleKey(gameCanvas.getKeyAction(keyCode));
    }

    protected final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Intro draws only the logo; the waiting phase adds the title at the bottom left; the
        // animation draws the background and three slots; after that the screen is black.
        if (introPhase)
        {
            drawLogo(g);
            return;
        }
        if (showingLogo)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawLogo(g);

            g.drawImage(titleImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        if (animating)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(background, (screenWidth >> 1), screenY, Graphics.TOP | Graphics.HCENTER);

            // Each frameTable row holds an image index and a Y value for each slot, and -1 skips
            // the slot. Images 3 and 4 are drawn at the first and third slot columns whichever
            // slot holds them; other images use their slot's own column.
            for (int i = 0; i < 3; i++)
            {
                if (frameTable[frameNo][i << 1] == -1)
                {
                    continue;
                }

                int offsetX = barOffsets[i];
                if (frameTable[frameNo][i << 1] == 3)
                {
                    offsetX = barOffsets[0];
                }
                else if (frameTable[frameNo][i << 1] == 4)
                {
                    offsetX = barOffsets[2];
                }

                if (frameTable[frameNo][i << 1] == 5)
                {
                    // x adjustments for the hint images: 0 in slot 0 and one pixel left in slots 1
                    // and 2.
                    int offsetY[] = new int[]
                    {
                        0, -1, -1
                    };
                    // Example: row {5, 18, 5, 0, 5, -2, 40} draws hintImage1 at 35 + screenX,
                    // nothing in slot 1, and hintImage2 at 139 + screenX; anchor 17 is TOP |
                    // HCENTER.
                    if (frameTable[frameNo][(i << 1) + 1] == frameIndices[0])
                    {
                        g.drawImage(hintImage1, offsetX + offsetY[i] + screenX, screenY + 73, 17);
                    }
                    else if (frameTable[frameNo][(i << 1) + 1] == frameIndices[1])
                    {
                        g.drawImage(frames[frameTable[frameNo][i << 1]],
                                offsetX + screenX, screenY + 100, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else if (frameTable[frameNo][(i << 1) + 1] == frameIndices[2])
                    {
                        g.drawImage(hintImage2, offsetX + offsetY[i] + screenX, screenY + 72, 17);
                    }
                }
                else
                {
                    // Other images are centred on their column at screenY + 100 plus the row's Y
                    // value; for example, frameKeys[0] (16) places the image 16 pixels lower.
                    g.drawImage(frames[frameTable[frameNo][i << 1]],
                            offsetX + screenX, screenY + 100 + frameTable[frameNo][(i << 1) + 1], Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            return;
        }
        // After the animation the screen stays black until the display switches.
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Draws the logo a third of the way down, the gauge at the layout position, and five cells to
     * its right, with the first stageIndex cells full. Cells are spaced by the full-cell width
     * plus itemSpacing.
     */
    private void drawLogo(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, (screenWidth >> 1), (screenHeight / 3), Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(gaugeImage, logoX, logoY, 0);
        for (int i = 0; i < 5; i++)
        {
            if (i < stageIndex)
            {
                g.drawImage(barFullImage, barX + (itemSpacing + barFullImage.getWidth()) * i, barY, 0);
            }
            else
            {
                g.drawImage(barEmptyImage, barX + (itemSpacing + barFullImage.getWidth()) * i, barY, 0);
            }
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // Touch input uses GameCanvas's bottom soft-button rectangles, which drawScene lays out
        // before it creates this screen.
        handleKey(gameCanvas.hitTestButton(x, y));
    }

    /**
     * End time of the previous animation frame in milliseconds; 0 means there is none yet.
     */
    private long lastFrameTime;

    public final void run()
    {
        try
        {
            // One repaint, then two seconds of logo before the wait loop starts.
            if (introPhase)
            {
                repaint();
                if (isNokiaPlatform)
                {
                    serviceRepaints();
                }
                Thread.sleep(2000L);
                introPhase = false;
            }

            //logo
            while (showingLogo)
            {
                // Repaints every 200 ms until handleKey clears showingLogo.
                repaint();
                if (isNokiaPlatform)
                {
                    serviceRepaints();
                }
                Thread.sleep(200L);
            }
            while (animating)
            {
                // On the first frame the choice is applied: music starts after the left soft flag;
                // otherwise the player is closed and dropped. Any exception here is ignored.
                if (frameNo == 0)
                {
                    try
                    {
                        if (okPressed)
                        {
                            if (music != null)
                            {
                                music.start();
                            }
                        }
                        else
                        {
                            music.close();
                            music = null;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }

                repaint();
                if (isNokiaPlatform)
                {
                    serviceRepaints();
                }

                // Each row sets its own delay: 500 ms for the first row, 1000 ms for the last and
                // frameDelay for the rest.
                Thread.sleep(frameTable[frameNo][6]);

                ++frameNo;

                long elapsed;
                // After that, at least frameDelay ms are kept between the recorded end times of
                // consecutive frames; the first frame has no earlier time to compare against.
                if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay)
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                lastFrameTime = System.currentTimeMillis();

                // Moving past the last row ends the animation loop and with it the thread.
                if (frameNo >= frameTable.length)
                {
                    animating = false;
                }
            }
        }
        catch (Exception ex1)
        {
        }
        finally
        {
            // Runs after normal completion or an exception. It restores and repaints the captured
            // screen and releases images before finishedLoading is set, so GameCanvas sees the
            // flag only after the switch.
            stopThread();
            if (this.nextScreen != null)
            {
                Display.getDisplay(midlet).setCurrent(nextScreen);
                ((Canvas) nextScreen).repaint();
                releaseImages();
            }
            finishedLoading = true;
        }
    }
}

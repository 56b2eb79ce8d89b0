package com.obvilio.scene;

import com.obvilio.engine.Drawable;
import com.obvilio.engine.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Logic root of the game: mode 0 runs the canvas's startup steps (splash and sound choice), mode 1
 * its purchase dialog, and mode 2, set once the order succeeds, the game. The game's scenes are in
 * no part, so mode 2 only clears the screen.
 */
public final class SceneManager implements Drawable
{
    //声音开关, chosen on the splash screen
    public static boolean soundEnabled;

    public SoundQueue soundPlayer;

    private GameCanvas canvas;

    private int mode;

    private boolean paused;

    public SceneManager(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void init()
    {
        soundPlayer = new SoundQueue();
    }

    public final void draw(Graphics g)
    {
        switch (mode)
        {
            case 0:
                canvas.drawScene(g);
                break;
            case 1:
                canvas.drawPayment(g);
                break;
            default:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
        if (soundPlayer != null)
        {
            soundPlayer.apply();
        }
    }

    /**
     * After the splash comes the purchase dialog; only a successful order leaves it, through
     * setMode(2).
     */
    public final void onSplashFinished()
    {
        mode = 1;
        paused = false;
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * The game's scenes are in no part, so there is no scene to load here.
     */
    public final void switchScene(int scene, int entry, boolean keep)
    {
    }

    /**
     * Called by hideNotify and the right soft key, also while the splash is up and before init, so
     * it only stops the music until resume.
     */
    public final void pause()
    {
        if (soundPlayer != null)
        {
            soundPlayer.command(0, 1, -1);
        }
        paused = true;
    }

    public final void resume()
    {
        if (paused && soundPlayer != null && soundEnabled)
        {
            soundPlayer.command(0, 1, 1);
        }
        paused = false;
    }

    public final void onLeftSoftKey()
    {
        resume();
    }

    public final void shutdown(boolean save)
    {
        if (soundPlayer != null)
        {
            soundPlayer.command(0, 1, -1);
            soundPlayer.apply();
        }
    }

    public final void render(Graphics g)
    {
        draw(g);
    }

    public final void update()
    {
        pause();
    }

    public final void reset()
    {
        onLeftSoftKey();
    }

    public final void dispose()
    {
        shutdown(false);
    }
}

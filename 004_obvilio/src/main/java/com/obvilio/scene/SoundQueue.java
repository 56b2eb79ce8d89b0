package com.obvilio.scene;

import com.obvilio.util.ResourceReader;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The scenes' sound: command takes one request (track, number of plays, 1 to play or -1 to stop),
 * apply carries out the last one. Tracks are the entries of /res/sound.bin.
 */
public final class SoundQueue
{
    private int track;
    private int times;
    private int action;
    private Player player;

    public final void command(int track, int times, int action)
    {
        this.track = track;
        this.times = times;
        this.action = action;
    }

    public final void apply()
    {
        if (action == 0)
        {
            return;
        }
        int request = action;
        action = 0;
        try
        {
            if (player != null)
            {
                player.close();
                player = null;
            }
            if (request > 0 && SceneManager.soundEnabled)
            {
                player = Manager.createPlayer(ResourceReader.openEntry("/res/sound.bin", track), "audio/midi");
                player.setLoopCount(times);
                player.start();
            }
        }
        catch (Exception e)
        {
            // A missing or unreadable track plays nothing.
            player = null;
        }
    }
}

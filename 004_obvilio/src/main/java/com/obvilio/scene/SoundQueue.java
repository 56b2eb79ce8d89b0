package com.obvilio.scene;

import com.obvilio.util.ResourceReader;
import java.io.IOException;
import java.io.InputStream;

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
        InputStream in = null;
        try
        {
            if (player != null)
            {
                player.close();
                player = null;
            }
            if (request > 0 && SceneManager.soundEnabled)
            {
                in = ResourceReader.openEntry("/res/sound.bin", track);
                player = Manager.createPlayer(in, "audio/midi");
                player.setLoopCount(times);
                player.start();
            }
        }
        catch (Exception e)
        {
            // A missing or unreadable track plays nothing.
            if (player != null)
            {
                player.close();
            }
            else if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioException)
                {
                }
            }
            player = null;
        }
    }
}

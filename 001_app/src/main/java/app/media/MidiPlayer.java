/*
 * Plays a MIDI track through MMAPI. play opens entry 0 of the packed resource file through
 * SoundPlayer.openResource, builds, realizes and prefetches a Player in slot 0, sets its volume,
 * starts it looping and records slot 0 in currentIndex. stop halts, deallocates and closes that
 * player and resets currentIndex to -1.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends SoundPlayer {

	MidiPlayer(int playerCount) {
		this.playerCount = playerCount;
		// -1 means no player slot is active, and isPlaying and stop both check for it.
		currentIndex = -1;
		players = new Player[playerCount];
	}

	protected final boolean load(String resourcePath) {
		this.resourcePath = resourcePath;
		// Only records the path, and openResource reads the file later; setting loaded sends
		// openResource down its packed-file branch.
		loaded = true;
		return true;
	}

	public final void play(int playTimes, int resourceId) {
		// Does nothing when the volume is 0 or below, or when a track is already started, so
		// repeated calls don't restart the music.
		if (volume > 0 && !isPlaying()) {
			if (currentIndex >= 0) {
				stop();
			}
			InputStream stream = null;
			try {
				stream = openResource(0);
				players[0] = Manager.createPlayer(stream,
						"audio/midi");
				players[0].realize();
				players[0].prefetch();
				VolumeControl volumeControl = (VolumeControl) players[0]
						.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(volume);
				}
				players[0].setLoopCount(10000);
				players[0].start();
				// Set only after start succeeds, so after a failure isPlaying and stop still see
				// no active slot.
				currentIndex = 0;
			} catch (Exception exception) {
				exception.printStackTrace();
				// On failure the half-built player and the stream are released, leaving slot 0
				// empty for the next attempt.
				if (players[0] != null) {
					players[0].close();
					players[0] = null;
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ioException) {
					}
				}
			}
		}
	}

	public final void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				while (players[currentIndex].getState() == Player.STARTED) {
				System.out.println("wait..");
				}
			}

			// Also runs when the player had already stopped by itself, so an idle but prefetched
			// player is still released.
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
			currentIndex = -1;
		} catch (MediaException mediaException) {
			mediaException.printStackTrace();
		}
	}
}

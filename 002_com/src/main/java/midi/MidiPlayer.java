package midi;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends MidiPlayerBase {
	/**
	 * Starts with no active player, which isPlaying and stop2 test through currentIndex.
	 */
	MidiPlayer(int count) {
		playerCount = count;
		currentIndex = -1;
		players = new Player[count];
	}

	protected final boolean setResourcePath(String val) {
		resourcePath = val;
		// Setting playing makes openStream read the entry table in resourcePath.
		playing = true;
		return true;
	}

	public final void play(int index, int count) {
		// A volume of 0 or less never starts playback, matching stopIfSilent.
		if (this.volume > 0) {
			boolean isPlaying = isPlaying();
			if (!isPlaying) {
				if (currentIndex >= 0) {
					// Releases a player that exists but is not started before its slot is reused.
					stop();
				}
				try {
					InputStream is = this.openStream(1);
					players[1] = Manager.createPlayer(is, "audio/midi");

					// realize and prefetch come first so the VolumeControl is available and the
					// level is set before sound starts.
					players[1].realize();
					players[1].prefetch();
					VolumeControl control = (VolumeControl) players[1]
							.getControl("VolumeControl");
					if (control != null) {
						control.setLevel(volume);
					}
					players[1].setLoopCount(-1);
					players[1].start();
					// Set only after start succeeds. On an exception it stays -1.
					currentIndex = 1;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public final void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				// Busy-waits until the player leaves STARTED, so it is never closed while running.
				for (; players[currentIndex].getState() == 400;) {
					System.out.println("wait..");
				}
			}
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
			currentIndex = -1;
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

}

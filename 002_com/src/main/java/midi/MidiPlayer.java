/*
 * Plays MIDI tracks one at a time through the MIDP media API. play opens the track's stream via
 * openStream and builds a Player in players[index]. It records that track in currentIndex, which
 * stop, isPlaying and setVolume all read. stop halts and releases that player and resets
 * currentIndex to -1. setResourcePath sets loaded, so openStream takes tracks from the entry table
 * in the shared resource.
 */
package midi;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends MidiPlayerBase {
	/**
	 * Starts with no active player, which isPlaying and stop test through currentIndex.
	 */
	MidiPlayer(int count) {
		playerCount = count;
		currentIndex = -1;
		players = new Player[count];
	}

	protected final boolean setResourcePath(String val) {
		resourcePath = val;
		// Setting loaded makes openStream read the entry table in resourcePath.
		loaded = true;
		return true;
	}

	/**
	 * A zero volume skips playback, and a call made while a track is started is ignored. A
	 * finished but unreleased player is stopped first. The volume is set between prefetch and
	 * start.
	 */
	public final void play(int index, int count) {
		if (this.volume > 0) {
			boolean isPlaying = isPlaying();
			if (!isPlaying) {
				if (currentIndex >= 0) {
					stop();
				}
				InputStream is = null;
				try {
					is = this.openStream(index);
					players[index] = Manager.createPlayer(is, "audio/midi");

					players[index].realize();
					players[index].prefetch();
					VolumeControl control = (VolumeControl) players[index]
							.getControl("VolumeControl");
					if (control != null) {
						control.setLevel(volume);
					}
					players[index].setLoopCount(count);
					players[index].start();
					currentIndex = index;
				} catch (Exception ex) {
					ex.printStackTrace();
					// On failure a created player is closed and cleared. Otherwise only the opened
					// stream is closed.
					if (index >= 0 && index < players.length && players[index] != null) {
						players[index].close();
						players[index] = null;
					} else if (is != null) {
						try {
							is.close();
						} catch (IOException ioException) {
						}
					}
				}
			}
		}
	}

	public final void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				// Busy-waits until the player leaves STARTED before it is released.
				for (; players[currentIndex].getState() == Player.STARTED;) {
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

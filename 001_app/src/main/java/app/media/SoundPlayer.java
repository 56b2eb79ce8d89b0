/*
 * Base class for the sound players. It holds the volume, the path of a packed resource file and an
 * array of MMAPI players indexed by currentIndex, and it lets subclasses open one entry of that
 * file through openResource. create builds a two-slot MidiPlayer and loads the path into it.
 * setVolume and isPlaying act on the player in the current slot, which a subclass sets in play and
 * clears to -1 in stop.
 */
package app.media;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {

	protected int volume;
	protected boolean loaded;
	protected String resourcePath;
	protected int currentIndex;
	protected int playerCount;
	protected Player[] players;
	protected SoundPlayer() {
		super();
		// Initial level on the 0–100 scale that VolumeControl.setLevel uses.
		volume = 80;
	}

	protected abstract boolean load(String resourceName);

	public abstract void play(int loop, int resource);

	public abstract void stop();

	public static final SoundPlayer create(int format, String resourcePath,
			int position) {
		SoundPlayer player = null;

		MidiPlayer midiPlayer;
		midiPlayer = new MidiPlayer(2);
		midiPlayer.load(resourcePath);
		return midiPlayer;
	}



	// little-endian 32-bit value; the top byte keeps its sign
	private static int readInt(byte[] data, int startIndex, int length) {
		int number = 0;
		// Builds the value from byte 3 down to byte 0 and shifts left by 8 before each lower byte;
		// for bytes 01 00 00 00 the result is 1.
		for (int index = 3; index >= 0; index--) {
			if (index == 3) {
				number |= data[3];
			} else {
				number <<= 8;
				number |= data[index] & 0xFF;
			}
		}
		return number;
	}

	protected final InputStream openResource(int resourceId) {
		InputStream stream = null;
		try {
			if (!loaded) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("/res/");
				buffer.append((String) null);
				stream = getClass().getResourceAsStream(buffer.toString());
			} else {

				byte[] buffer = new byte[4];
				stream = getClass().getResourceAsStream(resourcePath);
				stream.read(buffer);

				// The file starts with a 4-byte entry count, followed by one 4-byte offset per
				// entry. Every offset is read, so the stream ends up just past the table, and the
				// chosen entry's offset is then skipped from there. For example, with 2 entries
				// and offset 100 for entry 1, the stream lands at byte 4+8+100=112.
				int total = readInt(buffer, 0, 4);
				int offset = 0;
				for (int index = 0; index < total; index++) {
					stream.read(buffer);
					if (index == resourceId) {
						offset = 0 + readInt(buffer, 0, 4);
					}
				}
				stream.skip(offset);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return stream;
	}

	public final void setVolume(int level) {
		volume = level;
		// Only a started player is adjusted; otherwise the new level takes effect at the next
		// play, which reads volume.
		if (isPlaying()) {
			VolumeControl volumeControl = (VolumeControl) players[currentIndex]
					.getControl("VolumeControl");

			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		}
	}



	public final boolean isPlaying() {
		if (currentIndex >= 0 && players[currentIndex] != null
				&& players[currentIndex].getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
}

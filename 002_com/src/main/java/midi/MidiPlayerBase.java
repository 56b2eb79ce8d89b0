package midi;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class MidiPlayerBase {
	protected Player[] players;
	protected int playerCount;
	protected int currentIndex;
	protected boolean loaded;
	protected int volume = 80;
	protected String resourcePath;

	/**
	 * Always returns a MidiPlayer with four player slots, bound to the given resource path.
	 */
	public static final MidiPlayerBase create(int type, String resourcePath,
			int offset) {
		MidiPlayerBase player = new MidiPlayer(4);
		player.setResourcePath(resourcePath);
		return player;
	}

	protected abstract boolean setResourcePath(String resourcePath);

	public abstract void play(int index, int count);

	public abstract void stop();

	// Little-endian int from the first four bytes; the top byte keeps its sign.
	private int readInt(byte[] data, int offset, int length) {
		int value = 0;
		// Bytes 10 00 00 00 give 16. A top byte of FF makes the result negative.
		for (int i = 3; i >= 0; i--) {
			value <<= 8;
			if (i == 3) {
				value |= data[3];
			} else
				value |= data[i] & 0xff;
		}
		return value;
	}

	// The resource starts with an entry count followed by one offset per entry.
	protected final InputStream openStream(int index) {
		InputStream in = null;
		int ent = 0;
		try {
			if (loaded) {
				byte[] buf = new byte[4];
				in = getClass().getResourceAsStream(resourcePath);

				in.read(buf);
				int count = this.readInt(buf, 0, 4);
				// Every offset entry is consumed, not only up to index, so the skip below counts
				// from the end of the table. An index outside the table leaves ent at 0.
				for (int i = 0; i < count; i++) {
					in.read(buf);
					if (i == index) {
						ent = readInt(buf, 0, 4);
					}
				}
				in.skip(ent);
			} else {
				StringBuffer sbr = new StringBuffer();
				sbr.append("/res/");
				sbr.append((String) null);
				in = getClass().getResourceAsStream(sbr.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return in;
	}

	/**
	 * The level is kept even when nothing plays, and play applies it to the next player.
	 * VolumeControl levels run 0 to 100.
	 */
	public final void setVolume(int value) {
		volume = value;
		if (isPlaying()) {
			VolumeControl control = (VolumeControl) players[currentIndex]
					.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	public final void stopIfSilent() {
		boolean isPlaying = isPlaying();
		if (isPlaying && volume <= 0) {
			stop();
		}
	}

	public final boolean isPlaying() {
		// A currentIndex of -1 means no player. Only a started player counts: a realized or
		// prefetched player does not count as playing.
		if (currentIndex >= 0) {
			if (players[currentIndex] != null
					&& players[currentIndex].getState() == Player.STARTED)
				return true;
		}
		return false;
	}
}

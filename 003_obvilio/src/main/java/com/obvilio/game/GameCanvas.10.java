package com.obvilio.game;

import com.obvilio.engine.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
	private GameController controller;
	private GameScreen game;
	private int messageWidth;
	public int state;
	private boolean hintSuppressed;
	private boolean busy;
	private int phase;
	public static int textColor;
	public static int[][] puzzle;
	public int[][] grid;
	private String[] messageLines;
	private int cursor;
	public int credits;
	public int magicPower;
	public int speed;
	private boolean selectionLocked;
	private int selectedSlot;
	private int equipIndex;
	private int frame;
	public int[][] slotData;
	private int timer;
	public int[][] cardTable;
	public int count;
	int step;
	public int bonus;
	public int total;
	public int[] slotIds;
	public int slotCount;
	public int[] equipped;
	private int activeItem;
	private static String[] texts;
	public int[][] cards;
	private int index;
	public int amount;
	private int menuIndex;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private boolean messageVisible;
	public boolean backupState;
	public int scriptType;
	private int savedSlotCount;
	private int[] savedSlots;
	private int[] savedEquipped;
	public int[][] savedCards;
	private int scriptPos;
	private int scriptStep;
	private boolean scriptRunning;
	private int[][] script;
	private int[][] defaultScript;
	private int[][] alternateScript;
	private static String[] hintTexts;
	private static String[] keyStrings;
	private static byte[] data;
	private int paintCount = 0;
	private int paintDelay;
	private long timeTO;
	private static long time;
	private static MIDlet midlet;
	private Image backgroundImage;
	private byte packetVersion = 2;
	private final byte[] keyBuffer = new byte[256];
	private int keyIndex;
	private int keyCount;
	private int keyTicks;
	private int keyCode;
	private int keyRepeat;
	private int keyHeld;
	private int keyReleased;
	private long byteCount;
	private int bufferLength;
	private byte[] keyBytes;
	private int[] keyValues;
	private static int keyStatus;
	private static int checksum12 = 2041162680;
	private static long checksum15 = 1955452754;

	public void setupGame() {
		if (game.version == 1) {
			// Version 1 uses its own slot order and 8 slots.
			GameScreen.slots = new int[] { 0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9 };
			slotCount = 8;
		}
		game.timeLimit = 60000;
		this.addItem(112);
		this.addItem(124);
		this.addItem(123);
		this.addItem(119);
		controller.setState(0, 8);
		credits = 10000;
		magicPower = 2;
		speed = 400;

		this.addSkillFromTemplate(0);
		this.addSkillFromTemplate(1);
		this.addSkillFromTemplate(2);
		this.addSkillFromTemplate(3);
		this.addSkillFromTemplate(4);
		this.addSkillFromTemplate(5);
		this.addSkillFromTemplate(6);
		this.addSkillFromTemplate(7);
		this.addSkillFromTemplate(8);
		this.addSkillFromTemplate(9);

		// Templates 0 to 9 are added a second time, and a third time in bonus mode 1.
		this.addSkillFromTemplate(0);
		this.addSkillFromTemplate(1);
		this.addSkillFromTemplate(2);
		this.addSkillFromTemplate(3);
		this.addSkillFromTemplate(4);
		this.addSkillFromTemplate(5);
		this.addSkillFromTemplate(6);
		this.addSkillFromTemplate(7);
		this.addSkillFromTemplate(8);
		this.addSkillFromTemplate(9);

		if (game.bonusMode == 1) {
			this.addSkillFromTemplate(0);
			this.addSkillFromTemplate(1);
			this.addSkillFromTemplate(2);
			this.addSkillFromTemplate(3);
			this.addSkillFromTemplate(4);
			this.addSkillFromTemplate(5);
			this.addSkillFromTemplate(6);
			this.addSkillFromTemplate(7);
			this.addSkillFromTemplate(8);
			this.addSkillFromTemplate(9);
		}
	}

	public void showMessage(int type, String s, int width) {
		boxWidth = width;
		messageLines = null;
		messageLines = wrapText(s, game.getHost().font, width - 10);
		// One spare line is reserved for the buttons. For example, 3 lines at height 12 gives 4 *
		// 12 + 10 = 58.
		boxHeight = (messageLines.length + 1) * game.getHost().lineHeight + 10;
		// Position and width come from messageWidth; the width argument only sets the wrap width,
		// 10 less than given. 120 is half the 240-pixel clip.
		boxX = 120 - messageWidth / 2;
		boxWidth = messageWidth + 10;
		boxY = 45;
		messageVisible = true;
	}

	public void hideMessage() {
		resetScroll();
		messageVisible = false;
	}

	public void drawMessage(Graphics g, boolean withButtons) {
		int c = 0;
		if (withButtons)
			c = game.sprites.getHeight(27) + 5;
		game.drawBox(g, boxX - 5, boxY - 5, boxWidth, boxHeight + c);

		// drawBox may leave a narrower clip, so the full 240x320 screen is restored before the
		// text.
		g.setClip(0, 0, 240, 320);
		g.setColor(textColor);
		for (int i = 0; i < messageLines.length; i++) {
			g.drawString(messageLines[i], boxX, boxY + 3 + i * game.getHost().lineHeight, 0);
		}
		if (withButtons) {
			game.sprites.draw(g, boxX, boxY + 3 + (messageLines.length + 1) * game.getHost().lineHeight, 27);
			game.sprites.draw(g, boxX - 5 + boxWidth - game.sprites.getWidth(27) - 5,
					boxY + 3 + (messageLines.length + 1) * game.getHost().lineHeight, 26);
		}
	}

	private boolean isWaitStep() {
		if (scriptType == 1) {
			return scriptPos == 7 || scriptPos == 30;
		} else {
			return scriptPos == 7 || scriptPos == 16 || scriptPos == 25;
		}
	}

	private boolean isFirstStep() {
		return scriptPos == 1;
	}

	public void startScript(boolean backup, int type) {
		scriptPos = 0;
		scriptStep = 0;
		scriptRunning = true;
		backupState = backup;
		scriptType = type;
		if (scriptType == 2)
			script = alternateScript;
		else
			script = defaultScript;
		if (backupState) {
			for (int i = 0; i < savedCards.length; i++)
				for (int j = 0; j < savedCards[i].length; j++)
					savedCards[i][j] = cards[i][j];
			// Slots are saved before being cleared, and the tutorial gets only slots 12 and 0;
			// endScript restores all of this when backupState is set.
			System.arraycopy(GameScreen.slots, 0, savedSlots, 0, savedSlots.length);
			this.clearSlotTable();
			this.initEmptySlots(0, 0);
			for (int i = 0; i < GameScreen.slots.length; i++)
				GameScreen.slots[i] = -1;
			GameScreen.slots[0] = 12;
			GameScreen.slots[1] = 0;

			System.arraycopy(equipped, 0, savedEquipped, 0, savedEquipped.length);
			equipped[0] = -1;
			equipped[1] = -1;
			savedSlotCount = slotCount;
		}
	}

	public void endScript() {
		scriptRunning = false;
		script = null;
		if (backupState) {
			System.arraycopy(savedSlots, 0, GameScreen.slots, 0, savedSlots.length);
			for (int i = 0; i < savedCards.length; i++)
				for (int j = 0; j < savedCards[i].length; j++)
					cards[i][j] = savedCards[i][j];

			System.arraycopy(savedEquipped, 0, equipped, 0, savedEquipped.length);
			slotCount = savedSlotCount;
		}
	}

	private boolean stepScript() {
		if (scriptRunning) {
			// The condition is re-checked on every call; scriptPos advances only once it holds.
			if (checkCondition(scriptValue(scriptPos, 0), scriptValue(scriptPos, 1))) {
				scriptPos += scriptStep;
				if (scriptPos >= script.length)
					endScript();
				return true;
			}
			return false;
		}
		// With no script running, every step counts as passed.
		return true;
	}

	private int scriptValue(int row, int col) {
		return script[row][col];
	}

	// Checks one script step; sets scriptStep to the number of rows it consumes
	private boolean checkCondition(int type, int arg) {
		switch (type) {
		case 0:
			scriptStep = 1;
			return !selectionLocked && activeItem == arg;
		case 1:
			scriptStep = 1;
			return menuIndex == arg;
		case 2: {
			scriptStep = 1;
			int key = game.getHost().getKeyState();
			switch (arg) {
			case -12:
				return key == 65536 || key == 16;
			case -11:
				return key == 131072;
			case 5:
				return key == 16;
			default:
				return false;
			}
		}
		case 3: {
			// all of the next arg rows must hold as well
			boolean b = true;
			for (int i2 = scriptPos + 1; i2 <= scriptPos + arg; i2++) {
				if (!checkCondition(scriptValue(i2, 0), scriptValue(i2, 1)))
					return false;
			}
			// The nested checks overwrite scriptStep, so it is set after the loop. With arg 0 this
			// is always true with a step of 1.
			scriptStep = arg + 1;
			return b;
		}
		case 4:
			scriptStep = 1;
			return selectedSlot == arg;
		case 5:
			scriptStep = 1;
			return this.skillIdOf(GameScreen.slots[equipIndex]) == arg;
		case 6:
			scriptStep = 1;
			// The message is shown again on every evaluation of this row.
			this.showMessage(0, hintTexts[arg], 200);
			return true;
		case 7:
			// scriptStep is left as the previous condition set it.
			return cards[1][8] != -1 && !hintSuppressed;
		default:
			return false;
		}
	}

	private int scriptDelay() {
		if (script[scriptPos].length > 2)
			return script[scriptPos][2];
		// Rows with only two columns use a delay of 9.
		return 9;
	}

	public void resetTables() {
		for (int i = 0; i < puzzle.length; i++) {
			for (int j = 0; j < puzzle[i].length; j++) {
				puzzle[i][j] = 0;
			}
		}
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = 0;
			}
		}
		for (int i = 0; i < slotData.length; i++) {
			for (int j = 0; j < slotData[i].length; j++) {
				slotData[i][j] = 0;
			}
		}
		for (int i = 0; i < cardTable.length; i++) {
			for (int j = 0; j < cardTable[i].length; j++) {
				// -1 marks an empty card entry; the other tables use 0.
				cardTable[i][j] = -1;
			}
		}
		this.clearSlotTable();
		this.initEmptySlots(0, 0);
	}

	// RC4 key schedule
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			keyBuffer[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Addition binds tighter than &, so the whole sum is masked. Signed bytes still give
			// the right value mod 256. An empty key throws ArithmeticException.
			j = j + keyBuffer[i] + key[i % key.length] & 0xff;
			byte tmp = keyBuffer[i];
			keyBuffer[i] = keyBuffer[j];
			keyBuffer[j] = tmp;
		}
		keyIndex = 0;
		keyCount = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				// Bytes are taken from last to first; the multiplication wraps on overflow and
				// non-ASCII bytes are signed.
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	public static long currentTime() {
		// Returns 0 until run has raised keyStatus.
		return keyStatus >= 1 ? System.currentTimeMillis() : 0;
	}

	public static InputStream getResourceStream(final Class loader, final String name) {
		if (keyStatus < 1) return null;

		if (loader != null) return loader.getResourceAsStream(name);

		String s = name;
		if (!s.startsWith("/"))
			s = "/" + s;
		// The path is made absolute because a relative name would resolve against the package of
		// String.
		return ("".getClass()).getResourceAsStream(s);
	}

	private String decodeString(String message) {
		char[] chars = new char[message.length()];
		message.getChars(0, message.length(), chars, 0);
		char key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			// Subtraction binds before XOR: char minus 1, XORed with its index. For example, 'b'
			// at index 0 becomes 'a'.
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	// RC4 keystream applied to the input
	private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		int x = keyIndex;
		int y = keyCount;

		for (int i = 0; i < length; i++) {
			x = (x + 1) & 0xff;
			y = (y + keyBuffer[x]) & 0xff;

			byte tmp = keyBuffer[x];
			keyBuffer[x] = keyBuffer[y];
			keyBuffer[y] = tmp;

			tmp = keyBuffer[(keyBuffer[x] + keyBuffer[y]) & 0xff];

			out[outOffset + i] = (byte) (in[inOffset + i] ^ tmp);
		}

		// Saving both indices lets the next call continue the same keystream.
		keyIndex = x;
		keyCount = y;
	}

	// SHA-1 initial state
	private final void resetSha1() {
		keyTicks = 0x67452301;
		keyCode = 0xefcdab89;
		keyRepeat = 0x98badcfe;
		keyHeld = 0x10325476;
		keyReleased = 0;
		byteCount = 0;
		bufferLength = 0;
		keyReleased = 0xc3d2e1f0;
		keyBytes = new byte[64];
		keyValues = new int[80];
	}

	private static void writeIntBigEndian(byte[] buffer, int offset, int n) {
		buffer[offset] = (byte) (n >>> 24);
		buffer[offset + 1] = (byte) (n >>> 16);
		buffer[offset + 2] = (byte) (n >>> 8);
		buffer[offset + 3] = (byte) n;
	}

	// SHA-1 compression of one 64-byte block
	private void sha1Transform(byte[] input, int inOffset) {
		int[] w = keyValues;
		for (int i = 0; i < 16; i++) {
			w[i] = ((input[inOffset++] & 0xFF) << 24)
					| ((input[inOffset++] & 0xFF) << 16)
					| ((input[inOffset++] & 0xFF) << 8)
					| (input[inOffset++] & 0xFF);
		}
		for (int i = 16; i < 80; i++) {
			int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			tmp = (tmp << 1) | (tmp >>> 31);
			w[i] = tmp;
		}

		int A = keyTicks, B = keyCode, C = keyRepeat, D = keyHeld, E = keyReleased;

		int i;

		for (i = 0; i < 20; i++) {
			int T = ((A << 5) | (A >>> 27)) + ((B & C) | (~B & D)) + E + w[i] + 0x5A827999;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 40; i++) {
			final int T = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + w[i] + 0x6ED9EBA1;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 60; i++) {
			final int T = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E + w[i] + 0x8F1BBCDC;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		for (; i < 80; i++) {
			final int T = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + w[i] + 0xCA62C1D6;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = T;
		}

		keyTicks += A;
		keyCode += B;
		keyRepeat += C;
		keyHeld += D;
		keyReleased += E;

		// byteCount counts bits, 512 per 64-byte block.
		byteCount += 512;
	}

	private final void sha1Finish(byte[] stuff, int i) {
		// After the first finish the buffers are null, and a second call only re-emits the state;
		// hashing again needs resetSha1.
		if (keyBytes != null) {
			// Pad to 56 mod 64.
			int pos = bufferLength;
			// Total message length in bits. For example, 10 buffered bytes with no full block
			// gives 80.
			long length = byteCount + pos * 8;

			keyBytes[pos++] = (byte) 0x80;
			// With 56 or more buffered bytes there is no room for the 8-byte length, so one extra
			// padding block is processed first.
			if (pos > 56) {
				while (pos < 64)
					keyBytes[pos++] = 0;
				sha1Transform(keyBytes, 0);
				pos = 0;
			}
			while (pos < 56)
				keyBytes[pos++] = 0;

			// Append length.
			writeIntBigEndian(keyBytes, 56, (int) (length >> 32));
			writeIntBigEndian(keyBytes, 60, (int) (length));
			sha1Transform(keyBytes, 0);

			keyBytes = null;
			keyValues = null;
		}

		writeIntBigEndian(stuff, i, keyTicks);
		writeIntBigEndian(stuff, i + 4, keyCode);
		writeIntBigEndian(stuff, i + 8, keyRepeat);
		writeIntBigEndian(stuff, i + 12, keyHeld);
		writeIntBigEndian(stuff, i + 16, keyReleased);
	}

	private final byte[] sha1Digest() {
		byte[] result = new byte[20];
		sha1Finish(result, 0);
		return result;
	}

	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLength > 0) {
			int fill = 64 - bufferLength;
			if (length >= fill) {
				System.arraycopy(input, offset, keyBytes, bufferLength, fill);
				sha1Transform(keyBytes, 0);

				bufferLength = 0;
				offset += fill;
				length -= fill;
			}
		}
		while (length >= 64) {
			sha1Transform(input, offset);
			offset += 64;
			length -= 64;
		}
		// Fewer than 64 bytes remain here; they wait for the next update or for finish.
		System.arraycopy(input, offset, keyBytes, bufferLength, length);
		bufferLength += length;
	}

	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : (keyStatus < 1) ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void increment() {
		keyStatus++;
	}

	private static int readIntBigEndian(final byte[] buffer, final int offset) {
		return ((buffer[offset] & 0xFF) << 24) |
				((buffer[offset + 1] & 0xFF) << 16) |
				((buffer[offset + 2] & 0xFF) << 8) |
				(buffer[offset + 3] & 0xFF);
	}

	private byte[] decryptPayload(byte[] key, byte[] input) {

		int inputLength = input.length;

		// Input must hold at least 36 bytes: an 8-byte header, an 8-byte length and terminator,
		// and a 20-byte trailing hash. The first byte must equal packetVersion.
		if (inputLength < 36 || input[0] != packetVersion)
			throw new IllegalArgumentException();

		// Derive the RC4 key from the header and the secret
		resetSha1();
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the secret, so the same
		// secret gives a different stream for each header.
		sha1Update(input, 1, 7);
		sha1Update(key, 0, key.length);
		initRc4(sha1Digest());

		// Decrypt payload without header
		byte[] payload = new byte[inputLength - 8];
		rc4Crypt(input, 8, payload, 0, inputLength - 8);

		// Calculate decrypted payload hash.
		resetSha1();
		sha1Update(input, 0, 8);
		// The hash covers the whole 8-byte header plus the payload minus its last 20 bytes. For a
		// 100-byte input, 92 payload bytes are decrypted and the first 72 are hashed.
		sha1Update(payload, 0, inputLength - 28);

		// Verify that hash is correct
		byte[] hash = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (hash[i] != payload[inputLength - 28 + i])
				throw new IllegalArgumentException();
		}

		// Return the contents without header and hash
		int contentLength = readIntBigEndian(payload, 0);
		int terminator = readIntBigEndian(payload, 4);
		byte[] userContents = new byte[contentLength];

		if (terminator != -1)
			throw new IllegalArgumentException();

		// userContents is sized from the stated length but filled with inputLength - 36 bytes. A
		// smaller stated length makes arraycopy throw; a larger one leaves trailing zeros.
		System.arraycopy(payload, 8, userContents, 0, inputLength - 36);

		return userContents;
	}

	private byte[] loadKeyData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("f48;>a58").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("e21;a8@@").getBytes(), 0, key, 8, 8);
			// Any failure, including a short decoded key string, returns null, which loadImages
			// turns into notifyDestroyed.
			return decryptPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadImages() {
		try {
			data = loadKeyData();
			int offset = 0;
			for (int i2 = 0; i2 < keyStrings.length; i2++) {
				keyStrings[i2] = "" + (((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
						| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
				offset += 4;
			}
			// The image bytes start at offset 80, after the integers read above. With 20 entries
			// these fill exactly 80 bytes.
			backgroundImage = Image.createImage(data, 80, data.length - 80);
			data = null;

			if (backgroundImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	// Text with a one-pixel black outline
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		// Anchor 20 is TOP | LEFT; the four offset black copies form the outline.
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, x, y, 20);
	}

	public void startMidlet() throws Exception {
		((GameMIDlet) midlet).initGame();
		((GameMIDlet) midlet).showGame();
	}

	private void tick() {
	}

	public GameCanvas(MIDlet parent, int frameRate) {
		paintDelay = 64;
		timeTO = 2048L;
		time = 0L;
		midlet = parent;
		loadImages();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// time advances only while the canvas is shown, 64 per frame. 2048 / 64 = 32 shown frames
		// before startup continues.
		while (time < timeTO) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int t = (int) (System.currentTimeMillis() - start);
				if (t < paintDelay) {
					try {
						Thread.sleep(paintDelay - t);
					} catch (Exception e) {
					}
					time += paintDelay;
					continue;
				}
				time += paintDelay;
			}
		}
		// Raising keyStatus to 1 enables currentTime, getResourceStream and getCurrentDisplayable
		// and ends the splash drawing, so it must precede startMidlet.
		increment();
		try {
			startMidlet();
		} catch (Exception e) {
		}
	}

	public void start2() {
		new Thread(this).start();
	}

	public void paint(Graphics g) {
		if (keyStatus < 1) {
			if (paintCount < 20) {
				// One entry is decoded per paint while locked. The checksum methods read entries
				// 12 and 15, which are decoded only after 13 and 16 paints.
				keyStrings[paintCount] = decodeString(keyStrings[paintCount]);
				paintCount++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (backgroundImage != null)
				g.drawImage(backgroundImage, getWidth() / -2, getHeight() / -2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
	}

	public static boolean verifyChecksum15() {
		// True when the values differ. time is static and is 2048 once run has finished.
		return checksum15 != hashString(keyStrings[15]) - time;
	}

	public static boolean verifyChecksum12() {
		return checksum12 != hashString(keyStrings[12]) - time;
	}

	public static boolean verifyChecksum15Again() {
		return checksum15 != hashString(keyStrings[15]) - time;
	}
}

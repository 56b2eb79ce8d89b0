/*
 * Checks that ResourceReader reads indexed archives as entries, streams, images and text with
 * leading values, run inside Emulator.run, and that it reads little-endian values and strings from
 * a plain stream.
 */
package com.obvilio.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.obvilio.Emulator;

public class ResourceReaderTest
{
	static final File RES = new File("target/test-res/reader");

	/**
	 * A blank PNG of the given size, so loadImage can be checked by its dimensions alone.
	 */
	static byte[] png(int w, int h) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void readsEntriesImagesAndTextFromAnArchive() throws Exception
	{
		// Text entry: a 2-byte value, four 1-byte values, the byte length, then UTF-16LE.
		byte[] text = {7, 0, 1, 2, 3, -1, 4, 0, 'O', 0, 'K', 0};
		Emulator.archive(new File(RES, "res/a.bin"), new byte[] {5, 6, 7}, png(3, 2), text, new byte[] {9});
		// One offset per entry and no end offset: the last entry runs to the end of the file.
		java.io.FileOutputStream out = new java.io.FileOutputStream(new File(RES, "res/b.bin"));
		// A 4-byte count of 2, then offsets 0 and 3 counted from the start of the data, then the
		// data itself: entry 1 starts at byte 8 and runs to the end of the file, giving {8, 9}.
		out.write(new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 6, 7, 8, 9});
		out.close();
		Emulator.run(ReadArchive.class, RES);
	}

	public static class ReadArchive implements Callable<Object>
	{
		public Object call() throws Exception
		{
			assertArrayEquals(new byte[] {5, 6, 7}, ResourceReader.readEntry("/res/a.bin", 0));
			assertArrayEquals(new byte[] {8, 9}, ResourceReader.readEntry("/res/b.bin", 1));
			InputStream in = ResourceReader.openEntry("/res/a.bin", 3);
			assertEquals(9, ResourceReader.readByte(in));
			Image image = ResourceReader.loadImage("/res/a.bin", 1);
			assertEquals(3, image.getWidth());
			assertEquals(2, image.getHeight());
			int[] param = new int[5];
			assertEquals("OK", ResourceReader.readString("/res/a.bin", 2, param));
			// The 2-byte value gives 7, and byte 0xFF gives -1, so the 1-byte values come back
			// signed.
			assertArrayEquals(new int[] {7, 1, 2, 3, -1}, param);
			// A missing archive gives no entry and no stream.
			assertNull(ResourceReader.readEntry("/res/none.bin", 0));
			assertNull(ResourceReader.openEntry("/res/none.bin", 0));
			return null;
		}
	}

	@Test
	public void readsLittleEndianValuesAndStringsFromAStream() throws Exception
	{
		InputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xFF, 0x34, 0x12, 1, 2, 0, (byte) 0x80, 4, 0, 'h', 0, 'i', 0});
		assertEquals(-1, ResourceReader.readByte(in));
		assertEquals(0x1234, ResourceReader.readShort(in));
		// Bytes 01 02 00 80, low byte first, fill all 32 bits with no masking, so the result is
		// negative.
		assertEquals(0x80000201, ResourceReader.readInt(in));
		// The length 4 counts bytes, so it covers two UTF-16LE chars.
		assertEquals("hi", ResourceReader.readString(in));
	}
}

package com.obvilio.resource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.obvilio.Emulator;

public class PackFileTest
{
	/** Little-endian shorts; a value written as b(n) is one byte. */
	static byte[] data(Object... values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object v : values)
		{
			int n = v instanceof Byte ? (Byte) v : (Integer) v;
			out.write(n);
			if (!(v instanceof Byte))
				out.write(n >> 8);
		}
		return out.toByteArray();
	}

	static Byte b(int n)
	{
		return (byte) n;
	}

	@Test
	public void loadsFramesWithTheirPartsAndActions() throws Exception
	{
		File file = new File("target/test-res/pack/res/p.bin");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data(1,
				0, b(-3), 7, 90, 1,
				// part: x y w h anchor flip palette, links on, clip on
				10, 20, 30, 40, 20, 1, 2, b(1), b(1),
				1, 2, 3, 4, 0, 2, 11, 12,  // clip rect, two clip values
				b(0),                      // no alpha
				1, 5, 2, 6, 7,             // one alias, two offsets
				1, b(4), 0, b(1), b(8), b(9)));  // one action "", one pair (8, 9)
		out.close();
		Emulator.run(LoadPack.class, new File("target/test-res/pack"));
	}

	public static class LoadPack implements Callable<Object>
	{
		public Object call() throws Exception
		{
			Frame frame = (Frame) PackFile.load("/res/p.bin").getFrames().elementAt(0);
			assertEquals(-3, frame.originX);
			assertEquals(7, frame.originY);
			assertEquals(90, frame.delay);
			FramePart part = (FramePart) frame.getParts().elementAt(0);
			assertEquals(30, part.getWidth());
			assertEquals(4, part.getClipHeight());
			assertFalse(part.isAlphaEnabled());
			assertArrayEquals(new int[] {5}, part.getAliasIndexes());
			assertArrayEquals(new int[] {6, 7}, part.getOffsets());
			ActionTable actions = frame.getActions();
			assertEquals(4, actions.ids[0]);
			assertArrayEquals(new int[] {8, 9}, actions.pairs[0]);
			return null;
		}
	}

	@Test
	public void headerReadsOptionalShortsOnlyWhenFlagged() throws Exception
	{
		// version, skip, name "ab", title "", two skips, extra flagged, sound not, two skips,
		// background flagged, no actions, then a marker left unread.
		ByteArrayInputStream in = new ByteArrayInputStream(data(3, b(0), 4, (int) 'a', (int) 'b', 0,
				b(0), b(0), b(1), 99, b(0), b(0), b(0), b(1), 98, 0, b(42)));
		DataHeader header = new DataHeader(in);
		assertEquals(3, header.version);
		assertEquals("ab", header.name);
		assertEquals("", header.title);
		assertEquals(42, in.read());
	}
}

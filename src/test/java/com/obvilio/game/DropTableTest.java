package com.obvilio.game;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.obvilio.Emulator;

public class DropTableTest
{
	@Test
	public void dropsAreRolledPerLevelGroupFromTheTable() throws Exception
	{
		File res = new File("target/test-res/drop");
		// Table 0 rows {item, chance, level}: a level-0 row (-1: the chance is kept with bit 16), then
		// one sure row per level 1, 2 and 3. Table 1 is empty. Table 2: two even rows per level 1 and 2.
		Emulator.archive(new File(res, "res/drop.bin"), new byte[] {3,
				0, 4, -1, 50, 0, 5, 100, 1, 6, 100, 2, 9, 100, 3,
				0, 0,
				0, 4, 4, 50, 1, 5, 50, 1, 7, 50, 2, 8, 50, 2});
		Emulator.run(Roll.class, res);
	}

	public static class Roll implements Callable<Object>
	{
		public Object call() throws Exception
		{
			DropTable drops = DropTable.getInstance();
			assertArrayEquals(new int[] {5, 6}, drops.rollDrops(0, 1, 2, 0));
			assertArrayEquals(new int[] {50 | 65536, 5, 6}, drops.buildDropList(0, 2, 0));
			assertTrue(drops.hasDropInRange(0, 3, 3, 0));
			assertFalse(drops.hasDropInRange(0, 4, 9, 0));
			assertEquals(0, drops.rollDrops(0, 1, 9, 1).length);
			// Each group rolls against its own chances, whatever the group before it picked.
			boolean rolled = false, listed = false;
			for (int i = 0; i < 200; i++)
			{
				rolled |= java.util.Arrays.equals(new int[] {5, 8}, drops.rollDrops(0, 1, 2, 2));
				listed |= java.util.Arrays.equals(new int[] {5, 8}, drops.buildDropList(0, 2, 2));
			}
			assertTrue(rolled && listed);
			return null;
		}
	}

	@Test
	public void aShortFileKeepsTheTablesReadBeforeItsEnd() throws Exception
	{
		File res = new File("target/test-res/drop-short");
		// Two tables announced, one present.
		Emulator.archive(new File(res, "res/drop.bin"), new byte[] {2, 0, 1, 5, 100, 1});
		Emulator.run(ShortFile.class, res);
	}

	public static class ShortFile implements Callable<Object>
	{
		public Object call() throws Exception
		{
			DropTable drops = DropTable.getInstance();
			assertArrayEquals(new int[] {5}, drops.rollDrops(0, 1, 1, 0));
			try
			{
				drops.rollDrops(0, 1, 1, 1);
				fail("table 1 was never read");
			}
			catch (NullPointerException e)
			{
			}
			return null;
		}
	}
}

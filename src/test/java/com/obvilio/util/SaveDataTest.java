/*
 * Writes values into SaveData's buffers and saves them, reopens the same record store to read them
 * back, then resets it and checks that a fresh open finds cleared values.
 */
package com.obvilio.util;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import com.obvilio.Emulator;

public class SaveDataTest
{
	@Test
	public void savedBuffersAreReadBackFromTheRecordStore() throws Exception
	{
		Emulator.run(SaveAndLoad.class);
	}

	public static class SaveAndLoad implements Callable<Object>
	{
		public Object call() throws Exception
		{
			SaveData data = SaveData.open("SaveDataTest", 20);
			data.writeMain(0, 2, 0x12345);
			data.writeMain(2, 1, 0xFF);
			data.writeTile(5, 4, 777);
			data.writeFlag(1, 1, 3);
			data.writeTable(0, 1, 7);
			data.save();

			// A second open under the same name sees only what save() wrote.
			SaveData again = SaveData.open("SaveDataTest", 20);
			// Only the low bytes are kept, and the top byte of a read is sign-extended.
			assertEquals(0x2345, again.readMain(0, 2));
			assertEquals(-1, again.readMain(2, 1));
			assertEquals(777, again.readTile(5, 4));
			assertEquals(3, again.readFlag(1, 1));

			again.reset();
			SaveData cleared = SaveData.open("SaveDataTest", 20);
			assertEquals(0, cleared.readTile(5, 4));
			assertEquals("the quests' table too", 0, cleared.readTable(0, 1));
			// A cleared index reads -1 rather than 0.
			assertEquals(-1, cleared.readIndex(10, 1));
			return null;
		}
	}
}

/*
 * Keeps a game's saved state in memory and in one MIDP record store. The state has two parts:
 * seven byte buffers, each addressed by offset and size through little-endian read and write
 * pairs, and structured fields (counters, play time, player, inventory and four per-chapter
 * tables) that writeSave and readSave turn into one record. open allocates and clears the buffers
 * and then loads; load, save and reset all go through doStoreOp, which maps record IDs 1 to 8 onto
 * the buffers and fields. The IDs come from the order in which an empty store first receives its
 * records, so that order and the ID constants must agree.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveData
{
	private byte[] mainBuffer;
	private byte[] indexBuffer;
	public byte[] tileBuffer;
	private byte[] slotBuffer;
	private byte[] tableBuffer;
	private byte[] freeBuffer;
	private byte[] flagBuffer;
	/**
	 * This is the length of mainBuffer that clearBuffers zeroes; it is set once, by open.
	 */
	private int size;
	private String storeName;
	
	public static SaveData open(String storeName, int nNamespace)
	{
		SaveData data = new SaveData();
		data.size = nNamespace;
		data.mainBuffer = new byte[nNamespace];
		data.indexBuffer = new byte[50];
		data.tileBuffer = new byte[1300];
		data.slotBuffer = new byte[400];
		data.tableBuffer = new byte[300];
		data.freeBuffer = new byte[300];
		data.flagBuffer = new byte[50];
		// The buffers are cleared first, so any record the store lacks keeps its default contents
		// after load.
		data.clearBuffers();
		data.storeName = storeName;
		data.load();
		return data;
	}
	
	public void load()
	{
		doStoreOp(STORE_LOAD);
	}
	
	public void save()
	{
		doStoreOp(STORE_SAVE);
	}
	
	public void reset()
	{
		doStoreOp(STORE_RESET);
	}
	
	public int readMain(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(mainBuffer, nOffset, nSize);
	}
	/**
	 * Stores the lowest nSize bytes of value, low byte first. writeMain(4, 2, 0x1234) sets byte 4
	 * to 0x34 and byte 5 to 0x12, and readMain(4, 2) then returns 0x1234. A written 0xFFFF reads
	 * back as −1, because bytesToInt sign-extends the top byte. The other write and read pairs
	 * work the same way on their own buffers.
	 */
	public void writeMain(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			mainBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public int readIndex(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(indexBuffer, nOffset, nSize);
	}
	
	public int readFree(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(freeBuffer, nOffset, nSize);
	}
	
	public void writeIndex(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			indexBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public void writeFree(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			freeBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public int readFlag(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(flagBuffer, nOffset, nSize);
	}
	public void writeFlag(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			flagBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public int readTile(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(tileBuffer, nOffset, nSize);
	}
	public void writeSlot(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			slotBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public int readSlot(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(slotBuffer, nOffset, nSize);
	}
	public void writeTile(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			tileBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	public int readTable(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(tableBuffer, nOffset, nSize);
	}
	public void writeTable(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			tableBuffer[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}
	
	/**
	 * Reset clears every buffer and then saves. When records exist, load copies each one into its
	 * buffer or field, and save overwrites each existing record by ID. IDs outside 1 to 8 are
	 * ignored. With an empty store, load clears the buffers and save adds all eight records.
	 */
	private void doStoreOp(int op)
	{
		RecordStore store = null;
		RecordEnumeration re = null;
		try
		{
			if(op == STORE_RESET)
			{
				clearBuffers();
				op = STORE_SAVE;
			}
			
			store = RecordStore.openRecordStore(storeName, true);
			// The switch on record ID makes the enumeration order irrelevant.
			re = store.enumerateRecords(null, null, false);
			if(re.hasNextElement())
			{
				int nID = 0;
				switch(op)
				{
				case STORE_LOAD:
					do
					{
						nID = re.nextRecordId();
						switch(nID)
						{
						case MAIN_STORE:
							// The stored array replaces the buffer outright, so the buffer takes
							// the record's length.
							mainBuffer = store.getRecord(nID);
							break;
						case INDEX_STORE:
							indexBuffer = store.getRecord(nID);
							break;
						case TILES_STORE:
							tileBuffer = store.getRecord(nID);
							break;
						case SLOTS_STORE:
							slotBuffer = store.getRecord(nID);
							break;
						case TABLE_STORE:
							tableBuffer = store.getRecord(nID);
							break;
						case FREE_STORE:
							freeBuffer = store.getRecord(nID);
							break;
						case FLAGS_STORE:
							flagBuffer = store.getRecord(nID);
							break;
						case SAVE_STORE:
							readSave(store.getRecord(nID));
							break;
						}
					} while(re.hasNextElement());
					break;
					
				case STORE_SAVE:
					do
					{
						nID = re.nextRecordId();
						switch(nID)
						{
						case MAIN_STORE:
							// Only records found by the enumeration are rewritten; this branch
							// never adds one.
							store.setRecord(nID, mainBuffer, 0, mainBuffer.length);
							break;
						case INDEX_STORE:
							store.setRecord(nID, indexBuffer, 0, indexBuffer.length);
							break;
						case TILES_STORE:
							store.setRecord(nID, tileBuffer, 0, tileBuffer.length);
							break;
						case SLOTS_STORE:
							store.setRecord(nID, slotBuffer, 0, slotBuffer.length);
							break;
						case TABLE_STORE:
							store.setRecord(nID, tableBuffer, 0, tableBuffer.length);
							break;
						case FREE_STORE:
							store.setRecord(nID, freeBuffer, 0, freeBuffer.length);
							break;
						case FLAGS_STORE:
							store.setRecord(nID, flagBuffer, 0, flagBuffer.length);
							break;
						case SAVE_STORE:
							byte[] saved = writeSave();
							store.setRecord(nID, saved, 0, saved.length);
							break;
						}
					} while(re.hasNextElement());
					break;
				}
			}
			else
			{
				// Empty store: records are created in ID order 1..7
				switch(op)
				{
				case STORE_LOAD:
					clearBuffers();
					break;
				case STORE_SAVE:
					store.addRecord(mainBuffer, 0, mainBuffer.length);
					store.addRecord(indexBuffer, 0, indexBuffer.length);
					store.addRecord(tileBuffer, 0, tileBuffer.length);
					store.addRecord(slotBuffer, 0, slotBuffer.length);
					store.addRecord(tableBuffer, 0, tableBuffer.length);
					store.addRecord(freeBuffer, 0, freeBuffer.length);
					store.addRecord(flagBuffer, 0, flagBuffer.length);
					byte[] saved = writeSave();
					// The eighth record added gets ID 8, which matches SAVE_STORE.
					store.addRecord(saved, 0, saved.length);
					break;
				}
			}
			
			re.destroy();
			// Clearing the references after a normal close keeps the finally block from destroying
			// or closing them a second time.
			re = null;
			store.closeRecordStore();
			store = null;
		}
		catch(Exception ex)
		{
			// A failure is only printed, and the caller gets no signal that the load or save did
			// not finish.
			ex.printStackTrace();
		}
		finally
		{
			if(re != null) re.destroy();
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void clearBuffers()
	{
		// Index bytes from 10 up, and every free byte, become −1 (0xFF), so a one-byte readIndex
		// or readFree there returns −1. Everything else becomes 0. mainBuffer is cleared only up
		// to size.
		int i = 0;
		for(i = 0; i < size; i++) mainBuffer[i] = 0;
		for(i = 0; i < indexBuffer.length; i++)
		{
			if(i >= 10)
				indexBuffer[i] = -1;
			else
				indexBuffer[i] = 0;
		}
		for(i = 0; i < tileBuffer.length; i++) tileBuffer[i] = 0;
		for(i = 0; i < slotBuffer.length; i++) slotBuffer[i] = 0;
		for(i = 0; i < tableBuffer.length; i++) tableBuffer[i] = 0;
		for(i = 0; i < freeBuffer.length; i++) freeBuffer[i] = -1;
		for(i = 0; i < flagBuffer.length; i++) flagBuffer[i] = 0;
	}
	
	public void resetFree()
	{
		for(int i = 0; i < freeBuffer.length; i++) freeBuffer[i] = -1;
	}
	
	private SaveData()
	{
	}
	
	static final int STORE_LOAD = 0;
	static final int STORE_SAVE = 1;
	static final int STORE_RESET = 2;
	
	/**
	 * These record IDs match the order in which doStoreOp adds records to an empty store, so
	 * changing one means changing that order.
	 */
	static final int MAIN_STORE = 1;
	static final int INDEX_STORE = 2;
	static final int TILES_STORE = 3;
	static final int SLOTS_STORE = 4;
	static final int TABLE_STORE = 5;
	static final int FREE_STORE = 6;
	static final int FLAGS_STORE = 7;

	/**
	 * True while the store holds no record, that is, until the first save.
	 */
	public boolean isNew()
	{
		boolean empty = true;
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// Opening with create set makes the store if it is missing. Any exception makes the
			// store report as new.
			empty = store.getNumRecords() == 0;
			store.closeRecordStore();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return empty;
	}

	// Members of 002's copy of this store: the save of part 002 (com.obvilio.game.GameWorld),
	// held in the fields below. 002 moves a game between its working store and a slot by
	// copying these fields. Chapters run from 0 to 21.

	/**
	 * Small values read with readValue and written with setValue, little-endian. -1 until saved:
	 * value (1, 1), the chapter, is negative in a slot that holds no game.
	 */
	public byte[] counters = { -1, -1, -1, -1 };

	/** Play time as whole hours and leftover minutes. */
	public int[] playTime = new int[2];

	/** The hero: x, y, keys, health, ammo, coins, finished flag, bonus flag; null until saved. */
	public int[] player;

	/** Inventory slots, each { item id, count }; null until saved. */
	public int[][] inventory;

	/** Per chapter, the spawn slots that stay removed. */
	public int[][] blocked = new int[22][];

	/** Per chapter, the trigger records that have fired. */
	public int[][] processed = new int[22][];

	/** Per chapter, triples of actor index, frame and mirror bits. */
	public int[][] state = new int[22][];

	/** Per chapter, triples of actor index, x and y in pixels. */
	public int[][] position = new int[22][];

	public int readValue(int nOffset, int nSize)
	{
		return ResourceReader.bytesToInt(counters, nOffset, nSize);
	}

	public int getValue(int nOffset, int nSize)
	{
		return readValue(nOffset, nSize);
	}

	public void setValue(int nOffset, int nSize, int value)
	{
		for(int i = 0; i < nSize; i++)
		{
			counters[nOffset + i] = (byte)(value & 0xff);
			value = value >>> 8;
		}
	}

	/** Empties this store's buffers and 002's save in memory. */
	public void clear()
	{
		clearBuffers();
		// Counters start at −1 but read 0 after clear, so value (1, 1) is no longer negative.
		for(int i = 0; i < counters.length; i++) counters[i] = 0;
		playTime = new int[2];
		player = null;
		inventory = null;
		blocked = new int[22][];
		processed = new int[22][];
		state = new int[22][];
		position = new int[22][];
	}

	public int[] getStats()
	{
		// Returns the live array, so changes made by the caller reach the stored play time.
		return playTime;
	}

	public void setTime(int[] time)
	{
		// Copies only the first two entries, so the caller's array stays separate.
		playTime = new int[] { time[0], time[1] };
	}

	public void setPlayer(com.obvilio.game.Player2 hero)
	{
		// The position comes from the given hero; the other six values come from static Player2
		// fields, with booleans stored as 1 or 0.
		player = new int[] { hero.posX, hero.posY, com.obvilio.game.Player2.keys,
			com.obvilio.game.Player2.health, com.obvilio.game.Player2.ammo,
			com.obvilio.game.Player2.coinCount, com.obvilio.game.Player2.finished ? 1 : 0,
			com.obvilio.game.Player2.bonusFlag ? 1 : 0 };
	}

	public int[] getPlayerData()
	{
		return player;
	}

	public void setInventory(int[][] slots)
	{
		inventory = copySlots(slots);
	}

	/** A copy of the saved slots; with none saved, every slot is empty (id -1). */
	public int[][] getInventory()
	{
		if(inventory == null)
		{
			// There are 22 empty slots, each with count 0.
			int[][] empty = new int[22][2];
			for(int i = 0; i < empty.length; i++) empty[i][0] = -1;
			return empty;
		}
		// Returns a fresh copy, so the caller's edits don't change the saved inventory until
		// setInventory is called.
		return copySlots(inventory);
	}

	private static int[][] copySlots(int[][] slots)
	{
		int[][] copy = new int[slots.length][2];
		for(int i = 0; i < slots.length; i++)
		{
			copy[i][0] = slots[i][0];
			copy[i][1] = slots[i][1];
		}
		return copy;
	}

	public void setBlocked(int chapter, boolean[] slots)
	{
		blocked[chapter] = setIndices(slots);
	}

	public int[] getBlockedSlots(int chapter)
	{
		return blocked[chapter];
	}

	public void setProcessed(int chapter, boolean[] records)
	{
		processed[chapter] = setIndices(records);
	}

	public int[] getUsedEvents(int chapter)
	{
		return processed[chapter];
	}

	/** The indices whose flag is set. */
	private static int[] setIndices(boolean[] flags)
	{
		int count = 0;
		// Works in two passes: count the set flags to size the array, then fill it. {false, true,
		// false, true} gives {1, 3}.
		for(int i = 0; i < flags.length; i++) if(flags[i]) count++;
		int[] indices = new int[count];
		count = 0;
		for(int i = 0; i < flags.length; i++) if(flags[i]) indices[count++] = i;
		return indices;
	}

	public void setSprites(int chapter, int[] records)
	{
		int[] copy = new int[records.length];
		System.arraycopy(records, 0, copy, 0, records.length);
		state[chapter] = copy;
	}

	public int[] getSpriteStates(int chapter)
	{
		// Returned without copying; it is null for a chapter never set.
		return state[chapter];
	}

	public int[] getSpritePositions(int chapter)
	{
		return position[chapter];
	}

	/** Record 8 holds 002's save, the fields above, as writeSave writes them. */
	static final int SAVE_STORE = 8;

	private byte[] writeSave() throws java.io.IOException
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// The record holds, in order: the counters with their length, play time, the player, the
		// inventory (slot count or −1, then each slot), and then the 22 entries each of blocked,
		// processed, state and position, all through writeInts. readSave reads in exactly this
		// order, so the two must change together.
		out.writeInt(counters.length);
		out.write(counters);
		writeInts(out, playTime);
		writeInts(out, player);
		out.writeInt(inventory == null ? -1 : inventory.length);
		for(int i = 0; inventory != null && i < inventory.length; i++) writeInts(out, inventory[i]);
		int[][][] tables = { blocked, processed, state, position };
		for(int t = 0; t < tables.length; t++)
			for(int i = 0; i < tables[t].length; i++) writeInts(out, tables[t][i]);
		// Closing the DataOutputStream flushes it before the bytes are taken.
		out.close();
		return bytes.toByteArray();
	}

	/** Reads record 8 into new arrays, so a slot that shared them with another store lets go. */
	private void readSave(byte[] data) throws java.io.IOException
	{
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		counters = new byte[in.readInt()];
		in.readFully(counters);
		playTime = readInts(in);
		player = readInts(in);
		int slots = in.readInt();
		inventory = slots < 0 ? null : new int[slots][];
		for(int i = 0; i < slots; i++) inventory[i] = readInts(in);
		// Each table is rebuilt with 22 entries, which matches what writeSave writes as long as
		// the tables keep that length.
		int[][][] tables = { blocked = new int[22][], processed = new int[22][], state = new int[22][], position = new int[22][] };
		for(int t = 0; t < tables.length; t++)
			for(int i = 0; i < tables[t].length; i++) tables[t][i] = readInts(in);
	}

	/** A length, -1 for null, then the values. */
	private static void writeInts(java.io.DataOutputStream out, int[] values) throws java.io.IOException
	{
		out.writeInt(values == null ? -1 : values.length);
		// {5, 7} is written as 2, 5, 7, and null as −1. Each is a 4-byte big-endian int from
		// DataOutputStream, unlike the little-endian buffers.
		for(int i = 0; values != null && i < values.length; i++) out.writeInt(values[i]);
	}

	private static int[] readInts(java.io.DataInputStream in) throws java.io.IOException
	{
		int n = in.readInt();
		// A negative length restores null, so null and empty arrays stay distinct.
		if(n < 0) return null;
		int[] values = new int[n];
		for(int i = 0; i < n; i++) values[i] = in.readInt();
		return values;
	}
}

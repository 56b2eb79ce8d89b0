/*
 * Keeps a single instance, created lazily, that hit-tests touches against up to 10 registered
 * rectangles and records recent touch positions. Regions are added with addRegion and are dropped
 * all together with clearRegions. press clears the position history, records the point and selects
 * the first region containing it; getSelectedId then reports that region's id until release or
 * clearSelection. drag only appends positions to the history.
 */
package com.obvilio.engine;

public final class TouchInput
{
	private static TouchInput instance;
	private static int HISTORY_MAX = 20;
	
	private int[] lefts, rights, tops, bottoms;
	private int[] ids;
	private int[] touchXs, touchYs;
	
	private int readIndex, writeIndex;
	
	private int selected;
	private int count;
	
	private TouchInput(){}
	
	public static final TouchInput getInstance()
	{
		if(instance == null)
		{
			instance = new TouchInput();
			instance.lefts = new int[10];
			instance.rights = new int[10];
			instance.bottoms = new int[10];
			instance.tops = new int[10];
			instance.ids = new int[10];
			instance.count = 0;
			instance.selected = -1;
			instance.touchXs = new int[HISTORY_MAX];
			instance.touchYs = new int[HISTORY_MAX];
		}

		return instance;
	}
	
	public final void addRegion(int x, int y, int width, int height, int id)
	{
		// Adds are ignored once ten regions exist or when the id is already registered, so the
		// first rectangle added for an id wins.
		if(count >= bottoms.length)
			return;
		
		for(int i = 0; i < count; i++)
			if(id == ids[i])
				return;
		
		lefts[count] = x;
		rights[count] = x + width;
		bottoms[count] = y + height;
		tops[count] = y;
		ids[count] = id;
		count++;
	}
	
	public final void clearRegions()
	{
		count = 0;
	}
	
	public final int getSelectedId()
	{
		// 255 means no region is selected.
		if(selected < 0)
			return 255;

		return ids[selected];
	}
	
	public final void clearSelection()
	{
		selected = -1;
	}
	
	public final void press(int x, int y)
	{
		reset();
		recordTouch(x, y);
		
		for(int i = 0; i < count; i++)
		{
			// Bounds are exclusive, so a touch exactly on an edge misses. Where regions overlap,
			// the earliest-added one wins.
			if(x > lefts[i] && x < rights[i] && y > tops[i] && y < bottoms[i])
			{
				selected = i;
				return;
			}
		}
		
		selected = -1;
	}
	
	public final void release()
	{
		selected = -1;
		reset();
	}
	
	public final void drag(int x, int y)
	{
		recordTouch(x, y);
	}
	
	// Ring buffer of recent touch positions
	private void recordTouch(int x, int y)
	{
		// writeIndex wraps to 0 on reaching HISTORY_MAX (20), so the modulo always yields the
		// same slot as writeIndex.
		touchXs[writeIndex % HISTORY_MAX] = x;
		touchYs[writeIndex % HISTORY_MAX] = y;
		
		writeIndex++;
		
		if(writeIndex >= HISTORY_MAX)
			writeIndex = 0;
		
		// When the write index catches the read index, the oldest position is dropped, so at most
		// 19 positions stay readable.
		if(writeIndex == readIndex)
		{
			readIndex++;
			
			if(readIndex >= HISTORY_MAX)
				readIndex = 0;
		}
	}
	
	private final void reset()
	{
		// Only the indices are reset; old positions stay in the arrays until they are overwritten.
		readIndex = 0;
		writeIndex = 0;
	}
}

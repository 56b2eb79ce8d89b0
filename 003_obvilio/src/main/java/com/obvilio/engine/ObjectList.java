/*
 * Growable array list: add doubles the backing array when it is full, and removals shift later
 * items down so the first size slots stay packed, with the vacated slot nulled. indexOf calls
 * equals on each stored item, so lookups need non-null entries.
 */
package com.obvilio.engine;

public final class ObjectList
{
	private Object items[];
	private int size;

	public ObjectList(int i)
	{
		items = new Object[i];
		size = 0;
	}

	private final void grow()
	{
		Object aobj[] = new Object[items.length * 2];
		System.arraycopy(items, 0, aobj, 0, items.length);
		items = null;
		items = aobj;
	}

	public final void add(Object obj)
	{
		if(size == items.length)
		{
			grow();
		}
		items[size++] = obj;
	}

	public final Object get(int i)
	{
		return items[i];
	}

	public final void removeAt(int i)
	{
		if(i < size - 1)
		{
			System.arraycopy(items, i + 1, items, i, size - 1 - i);
		}
		items[--size] = null;
	}

	public final void clear()
	{
		for(int i = 0; i < size; i++)
		{
			items[i] = null;
		}

		size = 0;
	}

	public final int size()
	{
		return size;
	}

	public final int indexOf(Object obj)
	{
		for(int i = 0; i < size; i++)
		{
			if(items[i].equals(obj))
			{
				return i;
			}
		}

		return -1;
	}

	public final void remove(Object obj)
	{
		int i = indexOf(obj);
		if(i >= 0)
		{
			removeAt(i);
		}
	}
}

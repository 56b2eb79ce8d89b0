/*
 * Hash map with separate chaining: each bucket holds a parallel pair of ObjectLists for keys and
 * values. The bucket is chosen by the key's non-negative hash modulo a capacity that never grows.
 * keyList records keys in insertion order, and the map is its own Enumeration: keys() resets a
 * shared cursor, and nextElement walks keyList and returns the value stored for each key, not the
 * key itself. put never checks for an existing key, so a repeated key is stored twice.
 */
package com.obvilio.engine;

import java.util.Enumeration;

public class ObjectMap implements Enumeration {

    private int capacity;
    private int count;
    private Object buckets[];
    private Object values[];
    private ObjectList keyList;
    private int cursor=0;

    public ObjectMap(int initialCapacity) {
        capacity = initialCapacity;
        buckets = new Object[capacity];
        values = new Object[capacity];
        keyList = new ObjectList(capacity);
        count = 0;
    }

    public void clear() {
        count = 0;
        keyList.clear();
        for (int i = 0; i < capacity; i++) {
            buckets[i] = null;
            values[i] = null;
        }
    }

    public void put(Object key, Object value) {
        // Masking the sign bit keeps the index non-negative; for example, a hash of -7 becomes
        // 0x7ffffff9, which modulo a capacity of 16 gives bucket 9.
        int n = (key.hashCode() & 0x7fffffff) % capacity;
        if (buckets[n] == null) {
            buckets[n] = new ObjectList(2);
            values[n] = new ObjectList(2);
        }

        ObjectList keys = (ObjectList) buckets[n];
        ObjectList vals = (ObjectList) values[n];
        keys.add(key);
        vals.add(value);
        keyList.add(key);
        count++;
    }

    public void remove(Object key) {
        int n = (key.hashCode() & 0x7fffffff) % capacity;

        keyList.remove(key);

        ObjectList keys = (ObjectList) buckets[n];
        ObjectList vals = (ObjectList) values[n];

        int offset = keys.indexOf(key);
        if (offset >= 0) {
            keys.removeAt(offset);
            vals.removeAt(offset);
            count--;
        } else {
            System.out.println("remove ERROR: " + key);
        }
    }

    public Enumeration keys() {
        cursor = 0;
        return this;
    }

    public boolean hasMoreElements() {
        return cursor < count;
    }

    public Object nextElement() {
        Object key = keyList.get(cursor++);
        int n = (key.hashCode() & 0x7fffffff) % capacity;

        ObjectList keys = (ObjectList) buckets[n];
        ObjectList vals = (ObjectList) values[n];
        int length = keys.size();
        for (int i = 0; i < length; i++) {
            // For a key stored twice, this returns the earlier value on both of its turns.
            if (keys.get(i).equals(key)) {
                return vals.get(i);
            }
        }
        System.out.println("ERROR : " + key);
        return null;
    }
}

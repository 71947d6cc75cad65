/*
 * Maps int keys to int values with chained hashing over two parallel arrays of capacity * 2 slots.
 * keys holds key/value pairs. next holds, at even index 2n, the link from entry n to the next
 * entry in its chain, and at odd index 2b + 1 the head of bucket b; links and heads are even
 * keys-array indices. Keys are stored with the sign bit cleared, so keys that differ only in that
 * bit share one entry. A lookup of an absent key returns 1234567890, the same marker that flags
 * free slots.
 */
package unnamed;

public class IntHashMap {

    protected int size;

    private int capacity;

    // key at 2n, value at 2n + 1; 1234567890 marks a free slot
    private int[] keys;

    private short[] next;

    /**
     * Equal to capacity, so the table grows only once every slot is taken.
     */
    protected int threshold;

    public IntHashMap() {
        this(11);
    }

    public IntHashMap(int initialCapacity) {
        capacity = (initialCapacity <= 0) ? 11 : initialCapacity;
        keys = new int[capacity * 2];
        next = new short[capacity * 2];
        int j = capacity * 2;
        for (int i = 0; i < j; i++) {
            keys[i] = 1234567890;
            //noinspection RedundantCast
            next[i] = (short) -1;
        }
        threshold = (capacity * 100) / 100;
    }

    /**
     * Returns the entry number n whose pair sits at keys[2n], or -1. The bucket is the key without
     * its sign bit, modulo capacity.
     */
    private int findIndex(int key) {
        int foundKey;

        boolean exists = true;

        if (capacity == 0) {
            foundKey = -1;
        } else {
            key = key & 0x7FFFFFFF;
            int index = next[(key % capacity) * 2 + 1];

            if (index == -1) {
                return -1;
            }

            if (keys[index] == key) {
                foundKey = index / 2;
            } else {
                while (keys[index] != key) {
                    if (next[index] == -1) {
                        exists = false;
                        break;
                    }
                    index = next[index];
                }
                if (exists) {
                    foundKey = index / 2;
                } else {
                    foundKey = -1;
                }

            }
        }

        return foundKey;
    }


    public int get(int key) {
        int index = findIndex(key);
        return index == -1 ? 1234567890 : keys[index * 2 + 1];
    }


    /**
     * Looks up by hashCode, so distinct objects with equal hash codes resolve to the same entry.
     */
    public int get(Object obj) {
        return obj == null ? 1234567890 : get(obj.hashCode());
    }

    public void clear() {
        keys = null;
        next = null;
        capacity = 0;
        threshold = 0;
        size = 0;
    }


    /**
     * An existing key only has its value replaced. A new key takes the highest-numbered free entry
     * and is appended at the tail of its bucket chain.
     */
    protected void insert(int key, int value) {
        int index = findIndex(key);
        if (index == -1) {
            if (size >= threshold) {
                grow();
            }
            int k = key & 0x7FFFFFFF;
            for (short i = (short) capacity; i-- > 0; ) {
                if (keys[i * 2] == 1234567890) {
                    keys[i * 2] = k;
                    keys[i * 2 + 1] = value;

                    int bucket = (k % capacity) * 2;
                    if (next[bucket + 1] == -1) {
                        next[bucket + 1] = (short) (i * 2);
                    } else {
                        int l = next[bucket + 1];
                        while (next[l] != -1) {
                            l = next[l];
                        }
                        next[l] = (short) (i * 2);
                    }
                    break;
                }
            }

            size++;
            return;
        }

        keys[index * 2 + 1] = value;
    }

    /**
     * Adds 20 entries and rebuilds every chain, because bucket = key % capacity changes with
     * capacity; for example, key 25 moves from bucket 3 at capacity 11 to bucket 25 at capacity
     * 31. The new tail slots are marked free first so the rehash skips them.
     */
    protected final void grow() {
        //----[ expand the array, and prepare it for use ]-------
        keys = ArrayUtils.resizeCopy(keys, keys.length + (20 * 2));
        next = ArrayUtils.resizeCopy(next, next.length + (20 * 2));

        for (int k = capacity * 2; k < keys.length; k++) {
            keys[k] = 1234567890;
        }

        capacity += 20;
        threshold = (capacity * 100) / 100;

        //----[ reinitialize the hash table ]--------------------
        for (int slot = 0; slot < capacity; slot++) {
            next[slot * 2] = -1;
            next[slot * 2 + 1] = -1;
        }

        for (int slot = 0; slot < capacity; slot++) {
            if (keys[slot * 2] != 1234567890) {
                int bucket = (keys[slot * 2] % capacity) * 2;
                if (next[bucket + 1] == -1) {
                    next[bucket + 1] = (short) (slot * 2);
                } else {
                    int last = next[bucket + 1];
                    while (next[last] != -1) {
                        last = next[last];
                    }

                    next[last] = (short) (slot * 2);
                }
            }
        }
    }


    /**
     * Grows here when size is above threshold; insert grows on its own when a new key arrives with
     * size at threshold.
     */
    public void put(int key, int val) {
        if (size > threshold) {
            grow();
        }
        insert(key, val);
    }

    public boolean containsKey(int val) {
        return findIndex(val) != -1;
    }
}

/*
 * Maps int keys to objects by separate chaining laid out in parallel arrays. hashes and values
 * hold one entry per slot, and links holds both each slot's next pointer and each bucket's chain
 * head. A key is masked to its low 31 bits, so keys that differ only in the sign bit share one
 * entry, and its bucket is hash % capacity. New entries take the highest free slot and are
 * appended to their bucket's chain. Once count reaches threshold, which equals capacity, rehash
 * adds 20 slots and rebuilds every chain.
 */
package unnamed;

public class IntObjectMap {
    protected int count;
    private int capacity;
    // -1 marks an empty slot; stored hashes never have the sign bit set
    public int[] hashes;
    // Two entries per slot: [i * 2] links to the next slot in the chain, [i * 2 + 1] heads bucket i.
    // Links hold slot * 2; -1 means none.
    private int[] links;
    public Object[] values;
    protected int threshold;

    public IntObjectMap() {
        this(11);
    }

    public IntObjectMap(int size) {
        this.capacity = size <= 0 ? 11 : size;
        this.hashes = new int[this.capacity];
        this.links = new int[this.capacity * 2];
        this.values = new Object[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            int[] linkTable = this.links;
            this.links[(i * 2) + 1] = -1;
            linkTable[i * 2] = -1;
            this.hashes[i] = -1;
        }
        // (capacity * 100) / 100 is just capacity, so insert grows the table only when every slot
        // is taken.
        this.threshold = (this.capacity * 100) / 100;
    }

    private int find(int key) {
        if (this.capacity == 0) {
            return -1;
        }
        int hash = Integer.MAX_VALUE & key;
        // Cursors hold slot * 2, so cursor / 2 names the slot and links[cursor] holds its
        // successor. For example, capacity 11 and key 25 give bucket 3, whose head is links[7].
        int cursor = this.links[((hash % this.capacity) * 2) + 1];
        if (cursor == -1) {
            return -1;
        }
        if (this.hashes[cursor / 2] == hash) {
            return cursor / 2;
        }
        do {
            if (this.links[cursor] == -1) {
                return -1;
            }
            cursor = this.links[cursor];
        } while (this.hashes[cursor / 2] != hash);
        return cursor / 2;
    }

    /**
     * Empties every array; afterwards get returns null and remove does nothing.
     */
    public void clear() {
        // With capacity 0, find returns -1 at once. A later insert sees count 0 >= threshold 0 and
        // rehashes before storing.
        this.links = new int[0];
        this.hashes = new int[0];
        this.capacity = 0;
        this.threshold = 0;
        this.count = 0;
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = null;
            }
            this.values = new Object[0];
        }
    }

    public void remove(int key) {
        int hash = Integer.MAX_VALUE & key;
        int pos = find(hash);
        if (pos != -1) {
            // Walks the bucket again to splice out the link that reaches pos. A match at the head
            // rewrites the bucket head; otherwise the predecessor's link skips over the match.
            int cursor = this.links[((hash % this.capacity) * 2) + 1];
            if (this.hashes[cursor / 2] == hash) {
                this.links[((hash % this.capacity) * 2) + 1] = this.links[cursor];
                this.links[cursor] = -1;
            } else {
                int next;
                while (true) {
                    if (this.links[cursor] == -1) {
                        break;
                    }
                    next = this.links[cursor];
                    if (this.hashes[next / 2] == hash) {
                        if (!(cursor == -1 || next == -1)) {
                            this.links[cursor] = this.links[next];
                            this.links[next] = -1;
                        }
                        break;
                    } else {
                        cursor = next;
                    }
                }
            }
            // Setting -1 frees the slot, because insert looks for -1 slots.
            this.hashes[pos] = -1;
            this.values[pos] = null;
            this.count--;
        }
    }

    protected void insert(int key, Object value) {
        int pos = find(key);
        if (pos == -1) {
            // Only a new key can trigger growth. For example, capacity 11 holding 11 entries grows
            // to 31 before the 12th is placed.
            if (this.count >= this.threshold) {
                rehash();
            }
            int hash = Integer.MAX_VALUE & key;
            int i = this.capacity;
            // take the highest free slot
            while (true) {
                int slot = i - 1;
                if (i <= 0) {
                    break;
                }
                if (this.hashes[slot] != -1) {
                    i = slot;
                    continue;
                }
                this.hashes[slot] = hash;
                this.values[slot] = value;
                // The slot is appended to the tail of its bucket's chain, so find meets older
                // entries in that bucket first.
                int cursor = (hash % this.capacity) * 2;
                if (this.links[cursor + 1] == -1) {
                    this.links[cursor + 1] = slot * 2;
                } else {
                    int cursor2 = this.links[cursor + 1];
                    while (this.links[cursor2] != -1) {
                        cursor2 = this.links[cursor2];
                    }
                    this.links[cursor2] = slot * 2;
                }
                break;
            }
            this.count++;
            return;
        }
        // An existing key keeps its slot and chain position; only its value is replaced.
        this.values[pos] = null;
        this.values[pos] = value;
    }

    public Object get(int key) {
        int pos = find(key);
        return pos == -1 ? null : this.values[pos];
    }

    protected final void rehash() {
        // Every entry's bucket depends on capacity, so after the arrays grow all links are reset
        // and each occupied slot is chained again in ascending slot order.
        this.hashes = ArrayUtils.resizeCopy(this.hashes, this.hashes.length + 20);
        this.values = ArrayUtils.resizeCopy(this.values, this.values.length + 20);
        this.links = ArrayUtils.resizeCopy(this.links, this.links.length + 40);
        for (int i = this.capacity; i < this.hashes.length; i++) {
            this.hashes[i] = -1;
        }
        this.capacity += 20;
        this.threshold = (this.capacity * 100) / 100;
        for (int i = 0; i < this.capacity; i++) {
            int[] linkTable = this.links;
            this.links[(i * 2) + 1] = -1;
            linkTable[i * 2] = -1;
        }
        int slot = 0;
        while (slot < this.capacity) {
            if (this.hashes[slot] != -1) {
                int cursor = (this.hashes[slot] % this.capacity) * 2;
                if (this.links[cursor + 1] == -1) {
                    this.links[cursor + 1] = slot * 2;
                } else {
                    int cursor2 = this.links[cursor + 1];
                    while (this.links[cursor2] != -1) {
                        cursor2 = this.links[cursor2];
                    }
                    this.links[cursor2] = slot * 2;
                }
            }
            slot++;
        }
    }

    public void put(int key, Object value) {
        // put grows only when count already exceeds threshold; insert then makes its own count >=
        // threshold check.
        if (this.count > this.threshold) {
            rehash();
        }
        insert(key, value);
    }
}

/*
 * Small map kept as parallel key and value arrays in insertion order, searched linearly. Object
 * keys reduce to their hashCode, so distinct objects with equal hash codes share an entry, and a
 * null key throws NullPointerException. Removal shifts later entries down, which keeps the index
 * order used by keyAt and valueAt.
 */
package unnamed;

public class SmallIntMap {

    private int size;

    private int[] keys;

    private Object[] values;

    public SmallIntMap() {
        this(4);
    }

    public SmallIntMap(final int cap) {
        this.keys = new int[cap];
        this.values = new Object[cap];
    }

    /**
     * Linear scan over the first size keys; returns -1 when the key is absent.
     */
    private int indexOf(final int key) {
        for (int i = 0; i < this.size; ++i) {
            if (this.keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return this.size;
    }

    public Object getByKey(final int key) {
        final int idx = this.indexOf(key);
        return (idx == -1) ? null : this.values[idx];
    }

    public Object get(final Object key) {
        return this.getByKey(key.hashCode());
    }

    /**
     * Updates in place for a known key; otherwise appends and grows both arrays together so they
     * stay the same length.
     */
    public void putByKey(final int key, final Object value) {
        final int idx = this.indexOf(key);
        if (idx == -1) {
            if (this.keys.length <= this.size) {
                this.keys = ArrayUtils.grow(this.keys, 5);
                this.values = ArrayUtils.grow(this.values, 5);
            }
            this.keys[this.size] = key;
            this.values[this.size] = value;
            ++this.size;
        } else {
            this.values[idx] = value;
        }
    }

    public void put(final Object key, final Object value) {
        this.putByKey(key.hashCode(), value);
    }

    public void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.values[i] = null;
        }
        this.size = 0;
    }

    /**
     * An absent key is ignored; later entries move down one index.
     */
    public void removeKey(final int key) {
        final int idx = this.indexOf(key);
        if (idx == -1) {
            return;
        }
        this.values[idx] = null;
        System.arraycopy(this.keys, idx + 1, this.keys, idx, this.size - idx - 1);
        System.arraycopy(this.values, idx + 1, this.values, idx, this.size - idx - 1);
        --this.size;
    }

    public void remove(final Object key) {
        this.removeKey(key.hashCode());
    }

    /**
     * No bounds check against size; index must be below size().
     */
    public int keyAt(final int index) {
        return this.keys[index];
    }

    public boolean containsKey(Object key) {
        return indexOf(key.hashCode()) != -1;
    }

    public Object valueAt(int index) {
        return values[index];
    }

    public boolean containsByKey(final int key) {
        return indexOf(key) != -1;
    }
}

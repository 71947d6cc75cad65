/*
 * Holds a growable stack of ints in data, with size counting the live entries; clear resets only
 * size and keeps the array.
 */
package unnamed;

public final class IntStack {
    public int size;
    private int[] data = new int[10];

    public void clear() {
        this.size = 0;
    }

    public void push(int value) {
        if (this.size >= this.data.length) {
            this.data = ArrayUtils.grow(this.data, 3);
        }
        this.data[this.size] = value;
        this.size++;
    }

    public void copyFrom(int[] source) {
        // A longer source replaces data with a copy. Otherwise source overwrites the front of
        // data, and older values past it are left in place but ignored.
        if (this.data.length < source.length) {
            this.data = ArrayUtils.copyOf(source);
        } else {
            System.arraycopy(source, 0, this.data, 0, source.length);
        }
        this.size = source.length;
    }

    public int pop() {
        // An empty stack returns -1, which cannot be told apart from a pushed -1.
        if (this.size <= 0) {
            return -1;
        }
        this.size--;
        return this.data[this.size];
    }

    public boolean isEmpty() {
        return this.size <= 0;
    }

    public void release() {
        // The stack must not be used after this, since data is null.
        this.data = null;
    }
}

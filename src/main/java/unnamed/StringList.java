/*
 * A growable string array with a count and a selected index; the image arguments and the
 * constructor's arguments are not stored. get returns an empty string for any index outside 0 to
 * count - 1.
 */
package unnamed;

public class StringList extends MessageHandler {
    private String[] items = new String[4];
    private int count;
    private int selectedIndex;

    public StringList(String label, int size) {
    }

    public int add(String item, BitmapImage image) {
        // When full, the array grows by two slots, so capacity goes 4, 6, 8; the method returns
        // the slot the item went to.
        if (this.count >= this.items.length) {
            String[] newItems = new String[this.items.length + 2];
            System.arraycopy(this.items, 0, newItems, 0, this.items.length);
            this.items = newItems;
        }

        this.items[this.count] = item;
        this.count++;
        return this.count - 1;
    }

    public String get(int index) {
        return index >= 0 && index < count ? this.items[index] : "";
    }

    public void clear() {
        this.selectedIndex = 0;
        this.count = 0;

        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
    }

    public void set(int index, String item, BitmapImage image) {
        // Setting past the end stretches count over the gap, whose slots stay null. With count 2
        // and capacity 4, set(6, ...) makes both capacity and count 7 and leaves slots 2 to 5
        // null.
        if (index >= this.count) {
            this.count = index + 1;
            
            if (index >= this.items.length) {
                // grow far enough that the index always fits
                String[] newItems = new String[Math.max(this.items.length + 2, index + 1)];
                System.arraycopy(this.items, 0, newItems, 0, this.items.length);
                this.items = newItems;
            }
        }

        this.items[index] = item;
    }

    /**
     * Shifts the items from index on one place up and puts item at index.
     */
    public void insert(int index, String item, BitmapImage image) {
        // The null append grows the array and count first; the copy then moves the old slots index
        // to count - 2 up by one. For example, [a, b, c] with insert(1, x) becomes [a, b, b, c]
        // and then [a, x, b, c]. index must lie between 0 and the old count.
        this.add(null, image);
        System.arraycopy(this.items, index, this.items, index + 1, this.count - 1 - index);
        this.items[index] = item;
    }

    public void setSelectedIndex(int index, boolean selected) {
        // Passing false leaves the current selection unchanged rather than clearing it.
        if (selected) {
            this.selectedIndex = index;
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}

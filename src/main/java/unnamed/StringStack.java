/*
 * LIFO stack of strings on a growing array; pop returns null when empty, and clear nulls the used
 * slots so the strings can be collected.
 */
package unnamed;

public class StringStack {
  private String[] items;
  public int size;

  public StringStack() {
    this.items = new String[20];
  }

  public StringStack(int capacity) {
    this.items = new String[capacity];
  }

  public String pop() {
    if (size <= 0) {
      return null;
    }
    size--;
    return items[size];
  }

  public void push(String item) {
    if (size >= items.length) {
      items = ArrayUtils.grow(items, 3);
    }
    items[size] = item;
    size++;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      items[i] = null;
    }
    size = 0;
  }
}

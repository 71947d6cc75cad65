/*
 * Growable int list over a public array; values may be longer than size, and only the first size
 * slots hold live entries.
 */
package unnamed;

public class IntList {
  public int[] values;
  private int size;

  public IntList() {
    this(4);
  }

  public IntList(int capacity) {
    this.values = new int[capacity];
  }

  public int size() {
    return size;
  }

  public void add(int value) {
    if (size >= values.length) {
      values = ArrayUtils.grow(values, 5);
    }
    values[size] = value;
    size++;
  }

  public void copyFrom(IntList source) {
    size = source.size();
    values = ArrayUtils.ensureCapacity(values, size, 0);
    System.arraycopy(source.values, 0, values, 0, size);
  }

  public int get(int index) {
    return values[index];
  }

  public boolean isEmpty() {
    return size <= 0;
  }

  /**
   * Shifts the rest left, so cost grows with size; an empty list gives 0, the same as a stored 0.
   */
  public int removeFirst() {
    int value;
    if (size > 0) {
      value = values[0];
      System.arraycopy(values, 1, values, 0, size - 1);
      size--;
    } else {
      value = 0;
    }
    return value;
  }

  /**
   * Only size shrinks; the old value stays in the array.
   */
  public int removeLast() {
    int value;
    if (size > 0) {
      value = values[size - 1];
      size--;
    } else {
      value = 0;
    }
    return value;
  }

  public void clear() {
    size = 0;
  }
}

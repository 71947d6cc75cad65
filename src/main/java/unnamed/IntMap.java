/*
 * Small map from int keys to an int value and an optional object, kept in unsorted arrays and
 * searched linearly. keysAndValues stores key/value pairs at even/odd indexes, objects holds each
 * entry's object at index / 2, and size counts live entries. A value slot left at 1234567890 means
 * no int was stored, so a key added only by putObject is found by getObject but not by containsKey
 * or getInt, and putting 1234567890 itself makes the key read as absent. A remove moves the last
 * entry into the gap, changing entry order.
 */
package unnamed;

public class IntMap {
  private int[] keysAndValues;
  private Object[] objects;
  private int size;

  public IntMap() {
    this(1);
  }

  public IntMap(int capacity) {
    this.keysAndValues = new int[capacity * 2];
    // 1234567890 marks a slot that holds no int value
    for (int i = size * 2; i < keysAndValues.length; i += 2) {
      keysAndValues[i + 1] = 1234567890;
    }
  }

  /**
   * Returns the even index of the key's pair, or -1; only the first size pairs are searched.
   */
  private int indexOf(int key) {
    int index = -1;
    if (keysAndValues != null) {
      int limit = size * 2;
      for (int i = 0; i < limit; i += 2) {
        if (keysAndValues[i] == key) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  public int size() {
    return size;
  }

  public int getInt(int key) {
    int index = indexOf(key);
    int value;
    if (index != -1 && keysAndValues[index + 1] != 1234567890) {
      value = keysAndValues[index + 1];
    } else {
      value = 0;
    }
    return value;
  }

  public void put(int key, int value) {
    int index = indexOf(key);
    if (index == -1) {
      // Grows by exactly one pair when full, then marks the new value slots as empty.
      if (keysAndValues == null || keysAndValues.length <= size * 2) {
        keysAndValues = ArrayUtils.resizeCopy(keysAndValues, (size + 1) * 2);
        for (int i = size * 2; i < keysAndValues.length; i += 2) {
          keysAndValues[i + 1] = 1234567890;
        }
      }
      index = size * 2;
      keysAndValues[index] = key;
      size++;
    }
    keysAndValues[index + 1] = value;
  }

  public void putObject(int key, Object value) {
    int index = indexOf(key);
    if (index == -1) {
      if (keysAndValues == null || keysAndValues.length <= size * 2) {
        keysAndValues = ArrayUtils.resizeCopy(keysAndValues, (size + 1) * 2);
        for (int i = size * 2; i < keysAndValues.length; i += 2) {
          keysAndValues[i + 1] = 1234567890;
        }
      }
      index = size * 2;
      keysAndValues[index] = key;
      size++;
    }
    // objects grows only when this entry's slot is past its end, so it can be shorter than size,
    // and every reader checks its length.
    if (objects == null || index / 2 >= objects.length) {
      objects = ArrayUtils.resizeCopy(objects, size + 1);
    }
    objects[index / 2] = value;
  }

  public Object getObject(int key) {
    Object value = null;
    int index = indexOf(key);
    if (index != -1) {
      int objectIndex = index / 2;
      if (objects != null && objectIndex < objects.length) {
        value = objects[objectIndex];
      }
    }
    return value;
  }

  /**
   * Drops both arrays; indexOf treats a null array as empty, and the next insert allocates again.
   */
  public void clear() {
    size = 0;
    keysAndValues = null;
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        objects[i] = null;
      }
      objects = null;
    }
  }

  public IntMap copy() {
    IntMap copy = new IntMap();
    copy.size = size;
    copy.keysAndValues = ArrayUtils.copyOf(keysAndValues);
    copy.objects = ArrayUtils.copyOf(objects);
    return copy;
  }

  /**
   * Fills the gap with the last pair and its object, marks the last value slot empty and shrinks
   * size; removing key 5 from keys [5, 7, 9] leaves [9, 7].
   */
  public void remove(int key) {
    int index = indexOf(key);
    if (index != -1) {
      if (index < size * 2 - 2) {
        keysAndValues[index] = keysAndValues[size * 2 - 2];
        keysAndValues[index + 1] = keysAndValues[size * 2 - 1];
      }
      keysAndValues[size * 2 - 1] = 1234567890;
      int objectIndex = index / 2;
      if (objects != null && objectIndex < objects.length) {
        objects[objectIndex] = null;
        if (size - 1 < objects.length) {
          objects[objectIndex] = objects[size - 1];
          objects[size - 1] = null;
        }
      }
      size--;
    }
  }

  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Ordinals run from 0 to size() - 1 in insertion order, until a remove moves the last entry
   * forward.
   */
  public int keyAt(int ordinal) {
    return keysAndValues[ordinal * 2 + 0];
  }

  /**
   * Returns the raw slot, so an entry with no int value gives 1234567890, where getInt gives 0.
   */
  public int valueAt(int ordinal) {
    return keysAndValues[ordinal * 2 + 1];
  }

  public Object objectAt(int ordinal) {
    return (objects != null && ordinal < objects.length) ? objects[ordinal] : null;
  }

  public boolean containsKey(int key) {
    int index = indexOf(key);
    if (index == -1 || keysAndValues[index + 1] == 1234567890) {
      return false;
    }
    return true;
  }

  /**
   * True only when the entry exists and has a non-null object, whatever its int value.
   */
  public boolean hasObject(int key) {
    int index = indexOf(key);
    return index != -1 && objects != null && index / 2 < objects.length && objects[index / 2] != null;
  }
}

/*
 * Growable set of small non-negative integers packed eight per byte, with index i stored in byte i
 * >>> 3 at bit i & 7. set and unset enlarge storage on demand, get treats bytes past the end as
 * clear, and allocate claims the lowest clear index.
 */
package unnamed;

public final class BitSet {
  private int byteCount;

  private byte[] bytes;

  private int cursor;

  private static final int bitOffset(int i) {
    return i & 7;
  }

  // Bits above 1024 are not addressable; -1 marks an invalid index.
  private static final int byteIndex(int i) {
    return i >= 0 && i <= 1024 ? i >>> 3 : -1;
  }

  private final void ensureSize(int size) {
    if (size > byteCount) {
      byteCount = size;
      bytes = ArrayUtils.resizeCopy(bytes, size);
    }
  }

  private boolean outOfRange(int index) {
    return index < 0 || index >= byteCount;
  }

  public BitSet() {
    this(8);
  }

  public BitSet(int size) {
    // Rounds the bit count up to whole bytes: 8 bits give byteIndex(15) = 1 byte, and 9 bits give
    // 2.
    byteCount = byteIndex(size + 7);
    bytes = new byte[byteCount];
    cursor = -1;
  }

  public final void clear() {
    for (int i = 0; i < byteCount; i++)
      bytes[i] = (byte) 0;

  }

  public final boolean get(int i) {
    int idx = byteIndex(i);
    return !outOfRange(idx) && (bytes[idx] & 1 << bitOffset(i)) != 0;
  }

  /**
   * Scans upward from 0 for the first clear bit, sets it and returns its index.
   */
  public final int allocate() {
    int i;
    for (i = 0; get(i); i++)
      ;
    set(i);
    return i;
  }

  public final void unset(int i) {
    int idx = byteIndex(i);
    if (idx >= 0) {
      ensureSize(idx + 1);
      bytes[idx] &= ~(1 << bitOffset(i));
    }
  }

  public final void set(int i) {
    int idx = byteIndex(i);
    if (idx >= 0) {
      ensureSize(idx + 1);
      bytes[idx] |= 1 << bitOffset(i);
    }
  }

  public final boolean isEmpty() {
    boolean b = false;
    for (int i = 0; i < byteCount; i++) {
      if (bytes[i] != 0)
        return b;
    }
    b = true;
    return b;
  }
}

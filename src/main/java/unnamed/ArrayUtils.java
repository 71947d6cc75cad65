/*
 * Static helpers that copy, resize and grow primitive, object and nested arrays. Every grow and
 * copyOf overload ends in the matching resizeCopy, which allocates a new array and copies the
 * overlapping prefix, so callers must keep the returned array rather than the one they passed in.
 * The ensureCapacity overloads use grow to enlarge a buffer only when a write index has run past
 * its end.
 */
package unnamed;

public final class ArrayUtils {
  /**
   * Copies one element at a time from the lowest index up, and a zero or negative length copies
   * nothing.
   */
  public static void arraycopy(int[] src, int srcPos, int[] dst, int dstPos,
                               int length) {
    for (int i = 0; i < length; i++)
      dst[dstPos + i] = src[srcPos + i];

  }

  public static void arraycopy(short[] src, int srcPos, short[] dst,
                               int dstPos, int length) {
    for (int i = 0; i < length; i++)
      dst[dstPos + i] = src[srcPos + i];

  }

  /**
   * A null array yields a fresh zero-filled array of length extra; otherwise the result is extra
   * elements longer, with the old contents at the front.
   */
  public static byte[] grow(byte[] array, int extra) {
    return array == null
        ? new byte[extra]
        : resizeCopy(array, array.length + extra);
  }

  /**
   * Grows only when index is at or past the current length, and then to exactly index + count
   * elements: length 4, index 5, count 3 grows by 4 to length 8. When index is inside the array,
   * the array comes back unchanged even if index + count exceeds its length.
   */
  public static byte[] ensureCapacity(byte[] array, int index, int count) {
    if (index >= array.length)
      array = grow(array, index + count - array.length);
    return array;
  }

  public static int[] copyOf(int[] array) {
    return resizeCopy(array, array.length);
  }

  public static int[] grow(int[] array, int extra) {
    return array == null
        ? new int[extra]
        : resizeCopy(array, array.length + extra);
  }

  public static int[] ensureCapacity(int[] array, int index, int count) {
    if (index >= array.length)
      array = grow(array, index + count - array.length);
    return array;
  }

  public static long[] grow(long[] array, int extra) {
    return array == null
        ? new long[extra]
        : resizeCopy(array, array.length + extra);
  }

  public static long[] ensureCapacity(long[] array, int index, int count) {
    if (index >= array.length)
      array = grow(array, index + count - array.length);
    return array;
  }

  /**
   * Copies references only, so both arrays share the same element objects.
   */
  public static Object[] copyOf(Object[] array) {
    return resizeCopy(array, array.length);
  }

  public static Object[] grow(Object[] array, int extra) {
    return array == null
        ? new Object[extra]
        : resizeCopy(array, array.length + extra);
  }

  public static String[] grow(String[] array, int extra) {
    return array == null
        ? new String[extra]
        : resizeCopy(array, array.length + extra);
  }

  public static short[] grow(short[] array, int extra) {
    return array == null
        ? new short[extra]
        : resizeCopy(array, array.length + extra);
  }

  /**
   * The added slots are null rows; no inner arrays are allocated.
   */
  public static int[][] grow(int[][] array, int extra) {
    return resizeCopy(array, array.length + extra);
  }

  public static short[][] grow(short[][] array, int extra) {
    return resizeCopy(array, array.length + extra);
  }

  /**
   * Copies min(size, array.length) elements, so a smaller size truncates (length 5 to size 3 keeps
   * indices 0 to 2) and a larger size leaves the tail zero; a null array gives an all-zero array
   * of the new size.
   */
  public static byte[] resizeCopy(byte[] array, int size) {
    byte[] result = new byte[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static int[] resizeCopy(int[] array, int size) {
    int[] result = new int[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static long[] resizeCopy(long[] array, int size) {
    long[] result = new long[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static Object[] resizeCopy(Object[] array, int size) {
    Object[] result = new Object[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static String[] resizeCopy(String[] array, int size) {
    String[] result = new String[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static short[] resizeCopy(short[] array, int size) {
    short[] result = new short[size];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static int[][] resizeCopy(int[][] array, int size) {
    int[][] result = new int[size][];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }

  public static short[][] resizeCopy(short[][] array, int size) {
    short[][] result = new short[size][];
    if (array != null)
      System.arraycopy(array, 0, result, 0,
          size > array.length ? array.length : size);
    return result;
  }
}

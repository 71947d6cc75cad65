/*
 * Static helpers that pack small ints into bytes, parse decimal and hex text, and read
 * length-prefixed arrays from a DataInputStream. Each array reader takes its element count from an
 * unsigned 16-bit big-endian prefix, and the nested readers call the flat ones for each element.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataUtil {
  public static boolean enabled = true;

  /**
   * Only the low 8 bits of each argument are kept, so pack3(0x1AB, 2, 3) gives 0xAB0203.
   */
  public static int pack3(int a, int b, int c) {
    return (lowByte(a) << 16) | (lowByte(b) << 8) | lowByte(c);
  }

  /**
   * A first byte of 0x80 or more makes the result negative.
   */
  public static int pack4(int a, int b, int c, int d) {
    return (lowByte(a) << 24) | (lowByte(b) << 16) | (lowByte(c) << 8) | lowByte(d);
  }

  /**
   * Text that is not a decimal int, null included, yields 0 rather than an exception.
   */
  public static int parseInt(String text) {
    int value = 0;
    try {
      value = Integer.valueOf(text).intValue();
    } catch (NumberFormatException ignored) {
    }
    return value;
  }

  public static short lowByte(int value) {
    return (short) (value & 0xff);
  }

  /**
   * The cast to short makes a high byte of 0x80 or more negative; pack2(0xFF, 0x01) is -255.
   */
  public static short pack2(int high, int low) {
    return (short) ((lowByte(high) << 8) | lowByte(low));
  }

  public static byte[] readBytes(DataInputStream input, byte[] fallback) throws IOException {
    // The & 0xffff reads the count as unsigned, so a prefix of 0xFFFF means 65535 elements, not
    // -1.
    byte[] data = new byte[input.readShort() & 0xffff];
    input.readFully(data);
    return data;
  }

  public static int[] readInts(DataInputStream input, int[] fallback) throws IOException {
    int[] data = new int[input.readShort() & 0xffff];
    for (int i = 0; i < data.length; i++) {
      data[i] = input.readInt();
    }
    return data;
  }

  public static String[] readStrings(DataInputStream input, String[] fallback) throws IOException {
    String[] data = new String[input.readShort() & 0xffff];
    for (int i = 0; i < data.length; i++) {
      data[i] = input.readUTF();
    }
    return data;
  }

  public static short[] readShorts(DataInputStream input, short[] fallback) throws IOException {
    short[] data = new short[input.readShort() & 0xffff];
    for (int i = 0; i < data.length; i++) {
      data[i] = input.readShort();
    }
    return data;
  }

  public static byte[][] readByteArrays(DataInputStream input, byte[][] fallback) throws IOException {
    byte[][] data = new byte[input.readShort() & 0xffff][];
    for (int i = 0; i < data.length; i++) {
      data[i] = readBytes(input, data[i]);
    }
    return data;
  }

  public static int[][] readIntArrays(DataInputStream input, int[][] fallback) throws IOException {
    int[][] data = new int[input.readShort() & 0xffff][];
    for (int i = 0; i < data.length; i++) {
      data[i] = readInts(input, data[i]);
    }
    return data;
  }

  public static int parseHex(String text) {
    // Text longer than six digits is split: the leading digits become the top byte and the last
    // six the low 24 bits. "FF112233" thus gives 0xFF112233 as a negative int, which a single
    // base-16 Integer.valueOf would reject as out of range.
    return text.length() > 6
        ? (Integer.valueOf(text.substring(0, text.length() - 6), 16).intValue() << 24)
        | Integer.valueOf(text.substring(text.length() - 6), 16).intValue()
        : Integer.valueOf(text, 16).intValue();
  }
}

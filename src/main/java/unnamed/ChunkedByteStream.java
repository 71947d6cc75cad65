/*
 * Keeps a circular ring of pooled byte chunks that acts as a growable FIFO. Writers append
 * big-endian values at a write cursor, and the InputStream side reads from a read cursor. Only
 * bytes up to the committed end, set by commit or resetToMark, count for isEmpty, hasData and
 * drainTo. When the writer fills a chunk it moves into the next ring chunk, but if that chunk is
 * the read chunk or keepChunk a fresh chunk is spliced in first, so the writer does not wrap into
 * bytes still being read. mark and resetToMark back-fill a 4-byte length prefix, and beginFrame
 * and endFrame limit reads to one such frame.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ChunkedByteStream extends InputStream {
  private BufferPool writeChunk;
  private BufferPool readChunk;
  private BufferPool markChunk;
  private BufferPool endChunk; // last written chunk
  private BufferPool keepChunk;
  private BufferPool savedChunk;
  private int writePos;
  private int readPos;
  private int markPos;
  private int endPos; // last write position
  private int spareCount;
  private int savedPos;
  /**
   * Bytes written since construction or the last mark, skipWrite included; resetToMark stores this
   * count as the message length.
   */
  public int written;
  /**
   * Bytes left in the current frame; read lowers it while inFrame is set, and it goes negative
   * once reads run past the frame.
   */
  public int frameRemaining;
  public boolean inFrame;
  public int chunkCount;

  /**
   * The single chunk links to itself, so the ring has no null link, and the write, read and
   * committed-end cursors all start at its offset 0.
   */
  public ChunkedByteStream() {
    writeChunk = BufferPool.obtain();
    writeChunk.next = writeChunk;
    readChunk = writeChunk;
    endChunk = writeChunk;
    chunkCount = 1;
  }

  public ChunkedByteStream writeByte(int value) {
    // The write cursor may rest at buffer.length, so a full chunk is left only when the next byte
    // arrives; a committed end at buffer.length stays valid, and read handles the same case.
    if (writePos >= writeChunk.buffer.length) {
      writePos = 0;
      // Instead of overwriting unread bytes, a new chunk goes in before the reader's chunk (or
      // keepChunk), and the old successor is relinked after it so the ring stays closed.
      if (writeChunk.next == readChunk || writeChunk.next == keepChunk) {
        BufferPool oldNext = (BufferPool) writeChunk.next;
        writeChunk.next = BufferPool.obtain();
        chunkCount++;
        writeChunk.next.next = oldNext;
      }
      writeChunk = (BufferPool) writeChunk.next;
    }
    writeChunk.buffer[writePos] = (byte) value;
    writePos++;
    written++;
    return this;
  }

  public ChunkedByteStream writeLong(long value) {
    // Most significant byte first, matching readLong.
    writeByte((int) (value >>> 56) & 0xff);
    writeByte((int) (value >>> 48) & 0xff);
    writeByte((int) (value >>> 40) & 0xff);
    writeByte((int) (value >>> 32) & 0xff);
    writeByte((int) (value >>> 24) & 0xff);
    writeByte((int) (value >>> 16) & 0xff);
    writeByte((int) (value >>> 8) & 0xff);
    writeByte((int) (value >>> 0) & 0xff);
    return this;
  }

  /**
   * The layout is a 2-byte big-endian byte count followed by the UTF-8 bytes, which readString
   * decodes; only the low 16 bits of the count are written.
   */
  public ChunkedByteStream writeString(String value) {
    byte[] bytes = null;
    try {
      bytes = value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
    int size = bytes.length;
    writeShort(size);
    writeBytes(bytes);
    return this;
  }

  /**
   * Appends one message entry: the message as writeString lays it out, then the op byte. A null
   * message is written empty, so the entry keeps its shape.
   */
  public ChunkedByteStream add(String message, int op) {
    writeString(message == null ? "" : message);
    writeByte(op);
    return this;
  }

  public ChunkedByteStream writeBoolean(boolean value) {
    int v = 0;
    if (value) {
      v = 1;
    }
    writeByte(v);
    return this;
  }

  public ChunkedByteStream writeBytes(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      // Each byte is widened to int with its sign, but the (byte) cast in writeByte stores it
      // unchanged.
      writeByte(bytes[i]);
    }
    return this;
  }

  /**
   * The 4-byte length written by mark/resetToMark is read before inFrame is set, so those 4 bytes
   * are not charged against the frame.
   */
  public void beginFrame() {
    frameRemaining = readInt();
    inFrame = true;
  }

  /**
   * Moves every committed, unread byte to the write cursor of other; those bytes stay unreadable
   * there until other commits. Returns false when nothing was waiting.
   */
  public boolean drainTo(ChunkedByteStream other) {
    if (isEmpty()) {
      return false;
    }
    while (readChunk != endChunk || readPos != endPos) {
      other.writeByte(read());
    }
    return true;
  }

  /**
   * If the DataOutputStream throws, the byte just taken by read is already consumed from this
   * stream.
   */
  public boolean drainTo(DataOutputStream stream) throws IOException {
    if (isEmpty()) {
      return false;
    }
    while (readChunk != endChunk || readPos != endPos) {
      stream.writeByte(read());
    }
    return true;
  }

  public ChunkedByteStream writeShort(int value) {
    writeByte((value >>> 8) & 0xff);
    writeByte(value >>> 0 & 0xff);
    return this;
  }

  public boolean frameEnded() {
    return frameRemaining <= 0;
  }

  public ChunkedByteStream writeInt(int value) {
    writeByte((value >>> 24) & 0xff);
    writeByte((value >>> 16) & 0xff);
    writeByte((value >>> 8) & 0xff);
    writeByte((value >>> 0) & 0xff);
    return this;
  }

  /**
   * Discards the unread rest of the frame so the next read starts at the following frame; if reads
   * overran the frame, frameRemaining is not positive and nothing is skipped.
   */
  public void endFrame() {
    while (frameRemaining > 0) {
      read();
    }
    inFrame = false;
  }

  /**
   * Moves the read cursor count bytes across chunk boundaries and charges them to the frame. With
   * 1024-byte chunks, readPos 1000 and count 30, the loop leaves n at 6 on the next chunk. A skip
   * ending exactly at a chunk's end lands at offset 0 of the next chunk.
   */
  public void skipRead(int count) {
    frameRemaining -= count;
    int n = count;
    while (readPos + n >= readChunk.buffer.length) {
      n -= readChunk.buffer.length - readPos;
      readPos = 0;
      readChunk = (BufferPool) readChunk.next;
    }
    readPos += n;
  }

  public boolean isEmpty() {
    return readChunk == endChunk && readPos == endPos;
  }

  /**
   * Moves the write cursor without storing anything, adding chunks the way writeByte does; the
   * skipped bytes keep whatever the chunks held before.
   */
  public void skipWrite(int count) {
    written += count;
    int n = count;
    while (writePos + n >= writeChunk.buffer.length) {
      n -= writeChunk.buffer.length - writePos;
      writePos = 0;
      if (writeChunk.next == readChunk || writeChunk.next == keepChunk) {
        BufferPool oldNext = (BufferPool) writeChunk.next;
        writeChunk.next = BufferPool.obtain();
        chunkCount++;
        writeChunk.next.next = oldNext;
      }
      writeChunk = (BufferPool) writeChunk.next;
    }
    writePos += n;
  }

  /**
   * Links in chunks until size more bytes fit after the write cursor, which does not move, so
   * blocks can later be written at any offset below size (PoolEntry).
   */
  public void allocate(int size) {
    BufferPool chunk = writeChunk;
    // n is the end of the reserved span measured from the start of writeChunk: with 1024-byte
    // chunks, writePos 1000 and size 100 give n 1100, so one more chunk is ensured and n ends at
    // 76.
    int n = writePos + size;
    while (n > chunk.buffer.length) {
      n -= chunk.buffer.length;
      if (chunk.next == readChunk || chunk.next == keepChunk) {
        BufferPool oldNext = (BufferPool) chunk.next;
        chunk.next = BufferPool.obtain();
        chunkCount++;
        chunk.next.next = oldNext;
      }
      chunk = (BufferPool) chunk.next;
    }
  }

  public boolean hasData() {
    return readChunk != endChunk || readPos != endPos;
  }

  /**
   * Remembers where the 4-byte length placeholder starts and writes it as 0, then resets written
   * so it counts only the bytes after the placeholder.
   */
  public void mark() {
    markChunk = writeChunk;
    markPos = writePos;
    writeInt(0);
    written = 0;
  }

  /**
   * Moves the write cursor back to the placeholder just long enough to store written, then
   * restores it and commits the whole message. After mark, a writeShort and a writeByte leave
   * written at 3, so the prefix becomes 00 00 00 03.
   */
  public void resetToMark() {
    BufferPool tempWriteChunk = writeChunk;
    int tempWritePos = writePos;
    writeChunk = markChunk;
    writePos = markPos;
    writeInt(written);
    writeChunk = tempWriteChunk;
    writePos = tempWritePos;
    commit();
  }

  /**
   * Makes everything written so far visible to readers, then hands back spare chunks.
   */
  public void commit() {
    endChunk = writeChunk;
    endPos = writePos;
    freeChunks();
  }

  /**
   * The chunks after the write chunk, up to the read chunk or keepChunk, hold nothing unread; each
   * one is unlinked before release, so the ring stays closed.
   */
  public void freeChunks() {
    BufferPool b = writeChunk;
    while (b.next != readChunk && b.next != keepChunk) {
      BufferPool next = (BufferPool) b.next;
      b.next = next.next;
      next.release();
    }
  }

  /**
   * Keeps only the current write chunk as a one-chunk ring, releases every other chunk and rewinds
   * all cursors and frame state, dropping unread data.
   */
  public void clear() {
    BufferPool b = (BufferPool) writeChunk.next;
    while (b != writeChunk) {
      BufferPool next = (BufferPool) b.next;
      b.release();
      b = next;
    }
    writeChunk.next = writeChunk;
    endChunk = writeChunk;
    readChunk = writeChunk;
    endPos = 0;
    writePos = 0;
    readPos = 0;
    keepChunk = null;
    spareCount = 0;
    savedChunk = null;
    savedPos = 0;
    inFrame = false;
    frameRemaining = 0;
  }

  public byte readByte() {
    return (byte) read();
  }

  public boolean readBoolean() {
    return read() == 1;
  }

  public short readShort() {
    return (short) readUnsignedShort();
  }

  public int readUnsignedShort() {
    // Java evaluates the left read first, so the first byte is the high one, matching writeShort.
    return (read() << 8) + (read() << 0);
  }

  public int readInt() {
    return (read() << 24) + (read() << 16) + (read() << 8) + (read() << 0);
  }

  public long readLong() {
    // The mask keeps the low int's sign from spreading into the high half; a low int of -1 adds
    // 0xFFFFFFFF rather than subtracting 1.
    return ((long) readInt() << 32) + (readInt() & 0xFFFFFFFFL);
  }

  public String readString() {
    String result = null;
    int utflen = readUnsignedShort();
    // utflen counts bytes, and each byte yields at most one char, so utflen chars always suffice;
    // a 4-byte sequence yields two chars through Character.toChars.
    char[] chararr = new char[utflen];
    int count = 0;
    int chararr_count = 0;
    while (count < utflen) {
      int c = read();
      // The lead byte's high nibble gives the sequence length: 0-7 one byte, 12-13 two, 14 three,
      // 15 four.
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx */
          count++;
          chararr[chararr_count++] = (char) c;
          break;
        case 12:
        case 13:
          /* 110x xxxx 10xx xxxx */
          count += 2;
          chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (read() & 0x3F));
          break;
        case 14:
          /* 1110 xxxx 10xx xxxx 10xx xxxx */
          count += 3;
          chararr[chararr_count++] = (char) (((c & 0x0F) << 12) | ((read() & 0x3F) << 6) | ((read() & 0x3F) << 0));
          break;
        case 15:
          /* 1111 0xxx 10xx xxxx 10xx xxxx 10xx xxxx */
          count += 4;
          int codePoint = ((c & 0x07) << 18) | ((read() & 0x3F) << 12) | ((read() & 0x3F) << 6) | (read() & 0x3F);
          chararr_count += Character.toChars(codePoint, chararr, chararr_count);
          break;
      }
    }
    result = new String(chararr, 0, chararr_count);
    return result;
  }

  /**
   * Records the write cursor for restore; neither call changes written or the committed end.
   */
  public void save() {
    savedChunk = writeChunk;
    savedPos = writePos;
  }

  @Override
  public int read() {
    // Inside a frame, each read costs one byte of frameRemaining; past the frame's end, read
    // returns 0 without moving the cursor, so fields read there come out as zero.
    if (inFrame) {
      frameRemaining--;
      if (frameRemaining < 0) {
        return 0;
      }
    }
    // The read cursor moves to the next chunk only when a byte is needed, so readPos may equal
    // buffer.length, just as the write cursor can.
    if (readPos >= readChunk.buffer.length) {
      readPos = 0;
      readChunk = (BufferPool) readChunk.next;
    }
    readPos++;
    return readChunk.buffer[readPos - 1] & 0xff;
  }

  /**
   * Later writes overwrite from the saved spot, while written still includes the bytes written
   * after save.
   */
  public void restore() {
    writeChunk = savedChunk;
    writePos = savedPos;
  }
}

/*
 * Collects byte-level helpers: big-endian 24- and 32-bit reads and writes on arrays, decoding of
 * variable-length shorts from a DataInput, reading a stream to its end, opening resources through
 * AssetStreams.open2, and close calls that swallow exceptions.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
    private static byte[] buffer = new byte[1024];

    public static final int readMedium(byte[] buf, int offset) {
        // Reads a big-endian 24-bit value from 0 to 16777215; for example, bytes 01 02 03 give
        // 66051.
        return ((buf[offset] & 255) << 16) + ((buf[offset + 1] & 255) << 8) + (buf[offset + 2] & 255);
    }

    public static final DataInputStream openDataStream(String name) {
        InputStream stream = getResource(name);
        return stream == null ? null : new DataInputStream(stream);
    }

    public static final short readSignedVarShort(DataInput dis) throws IOException {
        int value = dis.readByte() & 255;
        // With the top bit clear, one byte holds 0..63, or -64..-1 when bit 6 is set (0x7F gives
        // 63 + 65472 = 65535, which casts to -1). Otherwise bits 14 and 15 both copy bit 6 of the
        // first byte, so two bytes cover -16384..16383; for example, C0 00 gives 0xC000, which is
        // -16384.
        return (value & 128) == 0 ? (value & 64) == 0 ? (short) (value & 63) : (short) ((value & 63) + 65472) : (short) (((value & 127) << 8) + ((value & 64) << 9) + (dis.readByte() & 255));
    }

    public static final void writeMedium(int value, byte[] buf, int offset) {
        // Writes the low 24 bits big-endian to buf[offset..offset+2]; unlike writeInt, it returns
        // nothing.
        int pos = offset + 1;
        buf[offset] = (byte) (value >>> 16);
        int pos2 = pos + 1;
        buf[pos] = (byte) (value >>> 8);
        int pos3 = pos2 + 1;
        buf[pos2] = (byte) value;
    }

    public static final void closeQuietly(DataOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public static final byte[] readAll(DataInputStream dis) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (true) {
            // Copies the stream through the shared 1024-byte buffer; read returns -1 at the end of
            // the stream, which ends the loop.
            int read = dis.read(buffer);
            if (read <= 0) {
                return outputStream.toByteArray();
            }
            outputStream.write(buffer, 0, read);
        }
    }

    public static final int writeInt(int value, byte[] buf, int offset) {
        int pos = offset + 1;
        buf[offset] = (byte) (value >>> 24);
        int pos2 = pos + 1;
        buf[pos] = (byte) (value >>> 16);
        int pos3 = pos2 + 1;
        buf[pos2] = (byte) (value >>> 8);
        int pos4 = pos3 + 1;
        buf[pos3] = (byte) value;
        // Returning offset + 4 lets callers chain writes along one buffer.
        return pos4;
    }

    public static final int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 255) << 24) + ((buf[offset + 1] & 255) << 16) + ((buf[offset + 2] & 255) << 8) + (buf[offset + 3] & 255);
    }

    public static final InputStream getResource(String name) {
        return AssetStreams.open2(name);
    }

    public static final short readVarShort(DataInput dis) throws IOException {
        int value = dis.readByte() & 255;
        // With the top bit clear, one byte holds 0..127. With it set, the low 7 bits become the
        // high byte of a 15-bit value; for example, 81 00 gives 256.
        return (value & 128) == 0 ? (short) value : (short) ((dis.readByte() & 255) | ((value & 127) << 8));
    }
}

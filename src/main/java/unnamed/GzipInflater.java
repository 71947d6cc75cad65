/*
 * Decompresses a complete GZIP member held in memory. inflate skips the header, reads the
 * uncompressed size from the last four bytes to allocate the output, and then decodes stored,
 * fixed-Huffman and dynamic-Huffman DEFLATE blocks until a block has its final bit set. readBits
 * and decodeSymbol share a static cursor (bytePos, bitBuffer, bitCount) that takes bits
 * least-significant first; inflate resets that cursor and is synchronized because every call
 * reuses it. buildHuffman turns code lengths into a packed tree that decodeSymbol walks, and
 * readCodeLengths expands the run-length-coded lengths of dynamic blocks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * GZIP decompression with a built-in DEFLATE decoder.
 */
public final class GzipInflater {
    /**
     * Index of the next byte to load. bitCount counts the bits of bitBuffer already used, and 0
     * means a fresh byte must be fetched.
     */
    private static int bytePos;
    private static int bitBuffer;
    private static int bitCount;
    /**
     * Indexed by length symbol minus 257. The 99 entries are never reached, because inflate
     * rejects indices of 29 and above.
     */
    public static final int[] lengthExtraBits = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 4, 4, 5, 5, 5, 5, 0, 99,
            99
    };
    public static final int[] lengthBase = {
            3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
            15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
            67, 83, 99, 115, 131, 163, 195, 227, 258, 0,
            0
    };
    /**
     * Indexed by distance code 0 to 29. Codes 30 and 31 are rejected by inflate's bounds check
     * before these arrays are read.
     */
    public static final int[] distExtraBits = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
            4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
    };
    public static final int[] distBase = {
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
            33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
            1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    /**
     * The DEFLATE order in which a dynamic header sends the 3-bit lengths of the code-length
     * alphabet.
     */
    public static final int[] codeLengthOrder = {
            16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1,
            15
    };


    /**
     * Takes the unused high bits of the current byte, then ORs in whole bytes above them. For
     * example, with bitCount 5 and bitCnt 6, it uses 3 old bits plus a new byte shifted left by 3,
     * and bitCount becomes 11 & 7 = 3. When bitCount + bitCnt is a multiple of 8, bitCount returns
     * to 0 and the next read loads a new byte.
     */
    private static int readBits(byte[] data, int bitCnt) {
        int value;
        if (bitCount != 0) {
            value = bitBuffer >> bitCount;
        } else {
            bitBuffer = data[bytePos++] & 0xFF;
            value = bitBuffer;
        }
        for (int shift = 8 - bitCount; shift < bitCnt; shift += 8) {
            bitBuffer = data[bytePos++] & 0xFF;
            value |= bitBuffer << shift;
        }
        bitCount = bitCount + bitCnt & 7;
        value &= (1 << bitCnt) - 1;
        return value;
    }

    /**
     * The walk starts from the root's packed entry and reads one bit per step. A 1 bit follows the
     * low 16-bit child and a 0 bit the high one, until an entry with the sign bit set yields its
     * symbol.
     */
    private static int decodeSymbol(byte[] data, int[] tree) {
        int nodeIndex = tree[0];
        while (nodeIndex >= 0) {
            if (bitCount == 0) {
                bitBuffer = data[bytePos++] & 0xFF;
            }
            if ((bitBuffer & 1 << bitCount) != 0) {
                nodeIndex = tree[nodeIndex & 0xFFFF];
            } else {
                nodeIndex = tree[nodeIndex >> 16];
            }
            bitCount = bitCount + 1 & 7;
        }
        return nodeIndex & 0xFFFF;
    }


    /**
     * Reads everything left in the stream, closes it and returns a stream over the decompressed
     * bytes.
     */
    public static DataInputStream inflateStream(DataInputStream inputStream) throws IOException {
        byte[] buffer = IoUtil.readAll(inputStream);
        inputStream.close();
        return new DataInputStream(new ByteArrayInputStream(inflate(buffer)));
    }

    public static synchronized byte[] inflate(byte[] srcBytes) throws IOException {
        bitCount = 0;
        bitBuffer = 0;
        bytePos = 0;

        // The first two bytes, read little-endian, must be the GZIP identification bytes, and the
        // method byte must be 8 (deflate). Whole-byte reads leave bitCount at 0, so the bytePos
        // arithmetic below stays byte-aligned.
        if (readBits(srcBytes, 16) != 0x8B1F || readBits(srcBytes, 8) != 8) {
            throw new IOException("Invalid GZIP format");
        }

        int flags = readBits(srcBytes, 8);
        // Skips the 4-byte modification time and the extra-flags and OS bytes.
        bytePos += 6;

        // Flag 4 is an extra field with a 2-byte length, flag 8 a zero-terminated name, flag 16 a
        // zero-terminated comment and flag 2 a 2-byte header CRC.
        if ((flags & 4) != 0) {
            bytePos += readBits(srcBytes, 16);
        }
        if ((flags & 8) != 0) {
            while (srcBytes[bytePos++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (srcBytes[bytePos++] != 0) {
            }
        }
        if ((flags & 2) != 0) {
            bytePos += 2;
        }

        int startPos = bytePos;

        // the uncompressed size is stored in the last four bytes
        bytePos = srcBytes.length - 4;

        // The size is stored little-endian as two 16-bit halves. Values from 2^31 up read as
        // negative and are rejected.
        int uncompressedSize = readBits(srcBytes, 16) | readBits(srcBytes, 16) << 16;
        // a DEFLATE stream cannot expand by more than 1032:1
        if (uncompressedSize < 0 || uncompressedSize > (long) srcBytes.length * 1032L) {
            throw new IOException("Invalid GZIP format");
        }
        byte[] outBuffer = new byte[uncompressedSize];

        bytePos = startPos;

        int outPos = 0;

        int isFinal = 0;

        do {
            // Each block starts with a final-block bit and a 2-bit type.
            isFinal = readBits(srcBytes, 1);

            int blockType = readBits(srcBytes, 2);
            if (blockType == 0) {
                // Stored blocks begin on a byte boundary, so the rest of the current byte is
                // dropped. NLEN is read only to step past it.
                bitCount = 0;

                int storedLen = readBits(srcBytes, 16);
                int nlen = readBits(srcBytes, 16);

                if (bytePos + storedLen > srcBytes.length || outPos + storedLen > outBuffer.length) {
                    throw new IOException("Invalid GZIP format");
                }

                System.arraycopy(srcBytes, bytePos, outBuffer, outPos, storedLen);

                bytePos += storedLen;
                outPos += storedLen;
            } else {
                int[] literalTree;
                int[] distenceTree;
                if (blockType == 2) {
                    // HLIT counts literal/length codes (257 to 288), HDIST distance codes (1 to
                    // 32) and HCLEN code-length codes (4 to 19).
                    int hlit = readBits(srcBytes, 5) + 257;
                    int hdist = readBits(srcBytes, 5) + 1;
                    int hcol = readBits(srcBytes, 4) + 4;

                    byte[] codeLengths = new byte[19];
                    for (int k = 0; k < hcol; k++) {
                        codeLengths[codeLengthOrder[k]] = (byte) readBits(srcBytes, 3);
                    }

                    // The second argument is the highest symbol index, not a count.
                    int[] codeLengthTree = buildHuffman(codeLengths, 18);

                    byte[] totalCodeLengths = readCodeLengths(srcBytes, codeLengthTree, hlit);
                    literalTree = buildHuffman(totalCodeLengths, hlit - 1);

                    totalCodeLengths = readCodeLengths(srcBytes, codeLengthTree, hdist);
                    distenceTree = buildHuffman(totalCodeLengths, hdist - 1);
                } else {

                    // Fixed code lengths: 8 bits for literals 0 to 143, 9 for 144 to 255, 7 for
                    // 256 to 279 and 8 for 280 to 287. All 32 distance codes use 5 bits.
                    byte[] totalCodeLengths = new byte[288];

                    for (int i = 0; i < 144; i++) {
                        totalCodeLengths[i] = 8;
                    }
                    for (int j = 144; j < 256; j++) {
                        totalCodeLengths[j] = 9;
                    }
                    for (int k = 256; k < 280; k++) {
                        totalCodeLengths[k] = 7;
                    }
                    for (int l = 280; l < 288; l++) {
                        totalCodeLengths[l] = 8;
                    }

                    literalTree = buildHuffman(totalCodeLengths, 287);

                    totalCodeLengths = new byte[32];
                    for (int l = 0; l < totalCodeLengths.length; l++) {
                        totalCodeLengths[l] = 5;
                    }

                    distenceTree = buildHuffman(totalCodeLengths, 31);
                }

                while (true) {
                    int symbol = decodeSymbol(srcBytes, literalTree);
                    // Symbol 256 ends the block, symbols below it are literal bytes, and symbols
                    // above it start a length/distance pair.
                    if (symbol == 256) {
                        break;
                    }

                    if (symbol < 256) {
                        if (outPos >= outBuffer.length) {
                            throw new IOException("Invalid GZIP format");
                        }
                        outBuffer[outPos] = (byte) symbol;
                        outPos++;
                    } else {
                        // For example, symbol 266 becomes index 9: base 13 plus 1 extra bit, so a
                        // length of 13 or 14.
                        symbol -= 257;
                        if (symbol >= 29) {
                            throw new IOException("Invalid GZIP format");
                        }

                        int length = lengthBase[symbol];

                        int extraLengthBits = lengthExtraBits[symbol];
                        if (extraLengthBits > 0) {
                            length += readBits(srcBytes, extraLengthBits);
                        }

                        symbol = decodeSymbol(srcBytes, distenceTree);
                        if (symbol >= distBase.length) {
                            throw new IOException("Invalid GZIP format");
                        }

                        int dist = distBase[symbol];

                        int extraDistBits = distExtraBits[symbol];
                        if (extraDistBits > 0) {
                            dist += readBits(srcBytes, extraDistBits);
                        }


                        // The distance must point inside the bytes already written, and the copy
                        // must fit the output size taken from the trailer.
                        if (dist > outPos || outPos + length > outBuffer.length) {
                            throw new IOException("Invalid GZIP format");
                        }

                        int srcStart = outPos - dist;
                        int remaining = length;

                        // overlapping copy: the repeated pattern doubles with every pass
                        while (remaining > dist) {
                            System.arraycopy(outBuffer, srcStart, outBuffer, outPos, dist);
                            outPos += dist;
                            remaining -= dist;
                            dist <<= 1;
                        }

                        System.arraycopy(outBuffer, srcStart, outBuffer, outPos, remaining);
                        outPos += remaining;
                    }
                }
            }
        } while (isFinal == 0);

        return outBuffer;
    }

    /**
     * Symbols 0 to 15 are lengths themselves. 16 repeats the previous length 3 to 6 times, 17
     * writes 3 to 10 zeros and 18 writes 11 to 138 zeros. value keeps the last length written for
     * use by symbol 16.
     */
    private static byte[] readCodeLengths(byte[] data, int[] huffmanTree, int size) {
        byte[] lengths = new byte[size];
        byte value = 0;
        for (int i = 0; i < size; ) {
            int symbol = decodeSymbol(data, huffmanTree);
            if (symbol < 16) {
                lengths[i++] = (byte) symbol;
            } else {
                int repeatCount;
                if (symbol == 16) {
                    repeatCount = readBits(data, 2) + 3;
                    symbol = value;
                } else if (symbol == 17) {
                    symbol = 0;
                    repeatCount = readBits(data, 3) + 3;
                } else {
                    symbol = 0;
                    repeatCount = readBits(data, 7) + 11;
                }

                for (int j = repeatCount; j-- > 0; ) {
                    lengths[i++] = (byte) symbol;
                }
            }
            value = (byte) symbol;
        }

        return lengths;
    }

    /**
     * Builds a canonical Huffman tree. Lengths are counted per bit length, and zero-length symbols
     * are dropped from the count so they take no codes. The first code of each length is computed,
     * then each symbol's code is inserted into the tree bit by bit. Node 0 is the root and is
     * never anyone's child, so a child index of 0 can mean that no child exists yet.
     */
    private static int[] buildHuffman(byte[] codeLengths, int size) {
        int[] blCount = new int[17];

        for (int i = codeLengths.length - 1; i >= 0; i--) {
            blCount[codeLengths[i]]++;
        }

        blCount[0] = 0;

        int[] nextCode = new int[17];

        int code = 0;

        int bits;
        // For example, lengths {2, 1, 3, 3} give nextCode 0, 2 and 6 for lengths 1, 2 and 3, so
        // symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
        for (bits = 1; bits <= 16; bits++) {
            code += blCount[bits - 1];
            code <<= 1;
            nextCode[bits] = code;
        }

        // each node packs the 0-branch child in the high 16 bits and the 1-branch child in the low 16 bits;
        // leaves are marked by the sign bit
        int[] huffTree = new int[(size << 1) + 16];

        int lastNode = 1;
        for (int symbol = 0; symbol <= size; symbol++) {
            int length = codeLengths[symbol];
            if (length != 0) {
                code = nextCode[length];

                nextCode[length]++;

                length--;
                int node = 0;
                // The code's top bit is inserted first, matching the order in which decodeSymbol
                // consumes bits from the stream.
                for (; length >= 0; length--) {
                    if ((1 << length & code) == 0) {
                        int childIndex = huffTree[node] >> 16;
                        if (childIndex == 0) {
                            huffTree[node] |= lastNode << 16;
                            node = lastNode++;
                        } else {
                            node = childIndex;
                        }
                    } else {
                        int childIndex = huffTree[node] & 0xFFFF;
                        if (childIndex == 0) {
                            huffTree[node] |= lastNode;
                            node = lastNode++;
                        } else {
                            node = childIndex;
                        }
                    }
                }

                // The sign bit marks a leaf, and the low bits hold the symbol that decodeSymbol
                // returns.
                huffTree[node] = 0x80000000 | symbol;
            }
        }

        return huffTree;
    }
}

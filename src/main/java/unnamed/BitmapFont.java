/*
 * Draws text with a bitmap font that is loaded as a resource. readFrom reads a glyph count, one
 * character code per glyph and the packed glyph rows, then links the codes into hash chains stored
 * inside charMap. drawText and drawMaskedText lay out characters with wrapping and alignment.
 * findGlyph turns each char into an offset into glyphBits, and drawGlyph unpacks that bitmap into
 * a shared pixel buffer, adds a color gradient, an optional effect and an underline, and hands the
 * buffer to Graphics.drawRGB. All state is static, so style and line-height settings apply to
 * every later draw, and readFrom must have run first; the two text methods do nothing while
 * glyphBits is null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class BitmapFont extends Resource {

    /**
     * Vertical step taken each time drawText or drawMaskedText wraps to a new line; the text
     * block's height is also computed from it for vertical alignment.
     */
    public static int lineHeight = 16;
    public static int color = 0;

    private static BitmapFont instance;
    /**
     * Scratch image 15 pixels wide and 18 rows tall, matching the drawRGB call; every drawGlyph
     * call reuses it.
     */
    private static int[] pixelBuffer = new int[18 * 15];
    /**
     * No line writes this array, so it stays all zero. Copying it over pixelBuffer clears the
     * previous glyph, and the effect passes depend on 0 meaning an empty pixel.
     */
    private static int[] baseBuffer = new int[18 * 15];
    public static int topColor = 0xFFFFFFFF;
    public static int bottomColor = 0xFFFFFFFF;
    public static int shadowColor = 0xFF000000;
    /**
     * 1 selects the drop shadow, 2 the outline, and any other value no effect.
     */
    private static int effectMode = 0;
    public static boolean underline = false;
    public static boolean underlineAll = false;

    /**
     * One triple per glyph: the character code, the index of the next triple in the same bucket
     * chain, and the head triple index for the bucket with the same number as this triple; -1 ends
     * a chain.
     */
    private static short[] charMap;
    private static int glyphCount;
    /**
     * Number of shorts per glyph in glyphBits, set by readFrom.
     */
    private static int rowStride;
    private static short[] glyphBits;

    private BitmapFont(String source) {
        super(source);
    }

    /**
     * Advance widths are fixed and don't depend on the loaded bitmaps: 4 for '.', 8 for any other
     * char below 256, 14 for the rest.
     */
    public static int charWidth(char c) {
        return c < 256 ? (c == '.' ? 4 : 8) : 14;
    }

    /**
     * Interpolates each 8-bit channel, with t as a percentage from 0 to 100. For example,
     * blendColor(0xFF000000, 0xFFFFFFFF, 50) gives alpha 255 and 0x7F in each color channel, which
     * is 0xFF7F7F7F.
     */
    public static int blendColor(int colorA, int colorB, int t) {
        int result = 0;
        // Alpha is shifted down before scaling because the top byte multiplied by 100 in place
        // would overflow an int.
        int alpha = (((colorA >> 24) & 0xFF) * (100 - t) + ((colorB >> 24) & 0xFF) * t) / 100;
        result |= (alpha & 0xFF) << 24;
        int mask = 0xFF0000;
        for (int i = 0; i < 3; i++) {
            // The other channels are scaled in place, where 0xFF0000 * 100 still fits an int.
            // Masking after the division stops remainder bits from leaking into the next lower
            // channel.
            result |= (((colorA & mask) * (100 - t) + (colorB & mask) * t) / 100) & mask;
            mask >>>= 8;
        }
        return result;
    }

    /**
     * Returns the advance width, or 0 when neither c nor '?' has a glyph.
     */
    public static int drawChar(Graphics graphics, char c, int x, int y) {
        int glyphInfo = findGlyph(c);
        if (glyphInfo == -1) {
            return 0;
        }
        drawGlyph(graphics, glyphInfo, x, y);
        return charWidth(c);
    }

    public static void resetLineHeight() {
        lineHeight = 16;
    }

    public static void setLineSpacing(int spacing) {
        lineHeight = 16 + spacing;
    }

    public static void setColorAlpha(int rgb, int alpha) {
        color = rgb;
        ImageFrames.getInstance().drawScaled(rgb, alpha);
    }

    /**
     * The stored colors feed drawGlyph. ImageFrames gets the unconverted arguments.
     */
    public static void setStyle(int top, int bot, int effect, int shadow, boolean ul) {
        topColor = Painter.makeOpaque(top);
        bottomColor = Painter.makeOpaque(bot);
        shadowColor = Painter.makeOpaque(shadow);
        effectMode = effect;
        underline = ul;
        ImageFrames.getInstance().setParams(top, bot, effect, shadow, ul);
    }

    public static void setStyleAlpha(int top, int bot, int effect, int shadow, boolean ul, int alpha) {
        topColor = Painter.withAlpha(top, alpha);
        bottomColor = Painter.withAlpha(bot, alpha);
        shadowColor = Painter.withAlpha(shadow, alpha);
        effectMode = effect;
        underline = ul;
        ImageFrames.getInstance().setParams(top, bot, effect, shadow, ul);
    }

    /**
     * bitIndex is the glyph's offset into glyphBits, as findGlyph returns it. Glyph rows land in
     * buffer rows 1 to 14 and columns 1 to 13, which leaves a one-pixel margin for the effects and
     * rows 15 to 17 for the shadow and underline.
     */
    public static void drawGlyph(Graphics graphics, int bitIndex, int x, int y) {
        System.arraycopy(baseBuffer, 0, pixelBuffer, 0, pixelBuffer.length);
        // With the selector fixed at 14, only the default branch runs, matching the rowStride of
        // 12 that readFrom sets for 14.
        switch (14) {
            case 12: {
                int rowBits = 0;
                int rowEnd = 15 - 1;
                for (byte row = 0; row < 15 - 1; row++) {
                    int color = blendColor(topColor, bottomColor, row * 9);

                    switch (row % 4) {
                        case 0:
                            rowBits = glyphBits[bitIndex] >> 4;
                            break;
                        case 1:
                            rowBits = (glyphBits[bitIndex] << 8 & 0xF00) | (glyphBits[bitIndex + 1] >> 8 & 0xFF);
                            bitIndex++;
                            break;
                        case 2:
                            rowBits = (glyphBits[bitIndex] << 4 & 0xFF0) | (glyphBits[bitIndex + 1] >> 12 & 0xF);
                            bitIndex++;
                            break;
                        case 3:
                            rowBits = glyphBits[bitIndex];
                            bitIndex++;
                            break;
                        default:
                            break;
                    }
                    rowEnd += 15;
                    for (byte bit = 11; bit > 0; bit--) {
                        if ((1 << bit & rowBits) != 0) {
                            pixelBuffer[rowEnd - bit] = color;
                        }
                    }
                }

                break;
            }
            case 16:
            case 17: {
                int rowEnd = 15 - 1;
                for (byte row = 0; row < 15 - 1; row++) {
                    int color = blendColor(topColor, bottomColor, row * 100 / (15 - 2));
                    short rowBits = glyphBits[bitIndex];
                    bitIndex++;
                    rowEnd += 15;
                    for (int bit = 15 - 2; bit > 0; bit--) {
                        if ((1 << bit & rowBits) != 0) {
                            pixelBuffer[rowEnd - bit] = color;
                        }
                    }
                }

                break;
            }
            default: {
                // rowEnd is advanced before each row, so the first row ends at index 29 (row 1,
                // column 14) and bit 13 maps to column 1.
                int rowEnd = 15 - 1;
                // Bits are read as one continuous stream, high bit first within each short. 14
                // rows of 13 bits use 182 bits, which fits in the 12 shorts of one glyph.
                int bitPos = 15;
                for (byte row = 0; row < 15 - 1; row++) {
                    // t runs from 0 at the top row to 1300 / 13 = 100 at row 13, so the last row
                    // gets exactly bottomColor.
                    int color = blendColor(topColor, bottomColor, row * 100 / (15 - 2));
                    rowEnd += 15;
                    for (int bit = 15 - 2; bit > 0; bit--) {
                        if ((glyphBits[bitIndex] & 1 << bitPos) != 0) {
                            pixelBuffer[rowEnd - bit] = color;
                        }
                        bitPos--;
                        if (bitPos < 0) {
                            bitPos = 15;
                            bitIndex++;
                        }
                    }
                }

                break;
            }
        }
        // The index offsets assume 15 pixels per row: +1 is right, +15 below, +14 and +16
        // below-left and below-right.
        switch (effectMode) {
            case 1:
                // drop shadow
                for (int k = pixelBuffer.length - 14 - 3; k >= 0; k--) {
                    if (pixelBuffer[k] != 0) {
                        if (pixelBuffer[k + 14 + 2] == 0) {
                            pixelBuffer[k + 14 + 2] = shadowColor;
                        }
                        if (pixelBuffer[k + 14 + 1] == 0) {
                            pixelBuffer[k + 14 + 1] = shadowColor;
                        }
                        if (pixelBuffer[k + 1] == 0) {
                            pixelBuffer[k + 1] = shadowColor;
                        }
                    }
                }

                break;
            case 2:
                // outline
                for (int pos = pixelBuffer.length - 14 - 3; pos >= 0; pos--) {
                    // Outline pixels written at lower, not yet visited indices equal shadowColor
                    // and are skipped here, so the outline stays one pixel wide. Glyph pixels
                    // start at index 16 (row 1, column 1), which keeps pos - 16 in range.
                    if (pixelBuffer[pos] != 0 && pixelBuffer[pos] != shadowColor) {
                        if (pixelBuffer[pos + 14] == 0) {
                            pixelBuffer[pos + 14] = shadowColor;
                        }
                        if (pixelBuffer[pos + 14 + 1] == 0) {
                            pixelBuffer[pos + 14 + 1] = shadowColor;
                        }
                        if (pixelBuffer[pos + 14 + 2] == 0) {
                            pixelBuffer[pos + 14 + 2] = shadowColor;
                        }
                        if (pixelBuffer[pos + 1] == 0) {
                            pixelBuffer[pos + 1] = shadowColor;
                        }
                        if (pixelBuffer[pos - 1] == 0) {
                            pixelBuffer[pos - 1] = shadowColor;
                        }
                        if (pixelBuffer[pos - 14 - 2] == 0) {
                            pixelBuffer[pos - 14 - 2] = shadowColor;
                        }
                        if (pixelBuffer[pos - 14 - 1] == 0) {
                            pixelBuffer[pos - 14 - 1] = shadowColor;
                        }
                        if (pixelBuffer[pos - 14] == 0) {
                            pixelBuffer[pos - 14] = shadowColor;
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (underline || underlineAll) {
            // 270 - 45 = 225 is the start of row 15. The line covers columns 0 to 13 in a color
            // halfway between bottomColor and white.
            int start = pixelBuffer.length - 45;
            int underlineColor = blendColor(bottomColor, 0xFFFFFFFF, 50);
            for (int col = 0; col < 15 - 1; col++) {
                pixelBuffer[start + col] = underlineColor;
            }
        }
        graphics.drawRGB(pixelBuffer, 0, 15, x, y, 15, 15 + 3, true);
    }

    /**
     * Lays text out like drawText but draws one '*' per character, so only the length of the text
     * shows.
     */
    public static void drawMaskedText(Graphics graphics, String text, int color, int x, int y, int w, int h, int align) {
        if (text != null && text.length() > 0 && glyphBits != null) {
            int starWidth = charWidth('*');
            int textWidth = text.length() * starWidth;
            // A width of at least 14 is rounded down to a multiple of 14; for example, 100 becomes
            // 98. The width is then narrowed to the text's width, and raised to 1 so the division
            // below can't be by zero.
            if (w >= 15 - 1) {
                w -= w % (15 - 1);
            }
            if (textWidth < w) {
                w = textWidth;
            }
            if (w == 0) {
                w = 1;
            }
            textWidth--;

            // Line count for vertical alignment: 20 characters at 8 pixels is 160, and with w = 98
            // this gives 1 + 159 / 98 = 2 lines.
            int lineCount = 1 + textWidth / w;
            int totalHeight = lineCount * lineHeight;

            // Bit 1 centers horizontally and bit 8 right-aligns; bit 2 centers vertically in h and
            // bit 32 aligns to the bottom of h.
            if ((align & 1) != 0) {
                x -= w >> 1;
            } else if ((align & 8) != 0) {
                x -= w;
            }
            if ((align & 2) != 0) {
                y -= totalHeight - h >> 1;
            } else if ((align & 32) != 0) {
                y -= totalHeight - h;
            }
            setColor(color);

            int length = text.length();
            int charX = x;
            int charY = y;

            for (int index = 0; index < length; index++) {
                // The wrap check runs before each character is drawn. With w = 1, every character
                // wraps onto its own line.
                if (charX + starWidth > x + w) {
                    charX = x;
                    charY += lineHeight;
                }
                charX += drawChar(graphics, '*', charX, charY);
            }
        }
    }

    /**
     * Hashes the code into bucket code % glyphCount and walks that bucket's chain. A hit at triple
     * index i returns (i / 3) * rowStride. For example, with glyphCount 100, 'A' (65) reads the
     * head at charMap[197], and a match at triple 30 gives glyph 10, offset 120. A missing char
     * falls back to the '?' glyph, and -1 is returned when '?' is missing too.
     */
    public static int findGlyph(char c) {
        int entryIndex = charMap[((int) c & 0xFFFF) % glyphCount * 3 + 2];
        if (entryIndex == -1) {
            entryIndex = c == '?' ? -1 : findGlyph('?');
            return entryIndex;
        }
        boolean found = true;
        // The comparison is on the short value, so chars from 0x8000 up match the stored signed
        // shorts with the same bits.
        for (; charMap[entryIndex] != (short) c; entryIndex = (int) charMap[entryIndex + 1]) {
            if (charMap[entryIndex + 1] == -1) {
                found = false;
                break;
            }
        }
        if (found) {
            entryIndex = entryIndex / 3 * rowStride;
        } else {
            entryIndex = -1;
        }
        if (entryIndex == -1 && c != '?') {
            entryIndex = findGlyph('?');
        }
        return entryIndex;
    }

    /**
     * Replaces the static instance; the glyph data itself is only filled in when readFrom runs.
     */
    public static BitmapFont load(String source) {
        instance = new BitmapFont(source);
        instance.createHandle();
        return instance;
    }

    public static void setLineHeight(int height) {
        lineHeight = height;
    }

    /**
     * Same layout as drawMaskedText, but it measures with stringWidth and wraps on each real
     * character's width.
     */
    protected static void drawText(Graphics graphics, String text, int color, int x, int y, int w, int h, int align) {
        if (text != null && text.length() > 0 && glyphBits != null) {
            int textWidth = stringWidth(text);
            if (w >= 15 - 1) {
                w -= w % (15 - 1);
            }
            if (textWidth < w) {
                w = textWidth;
            }
            if (w == 0) {
                w = 1;
            }
            textWidth--;

            int lineCount = 1 + textWidth / w;
            int totalHeight = lineCount * lineHeight;

            if ((align & 1) != 0) {
                x -= w >> 1;
            } else if ((align & 8) != 0) {
                x -= w;
            }

            if ((align & 2) != 0) {
                y -= totalHeight - h >> 1;
            } else if ((align & 32) != 0) {
                y -= totalHeight - h;
            }

            setColor(color);
            int length = text.length();
            int charX = x;
            int charY = y;

            for (int index = 0; index < length; index++) {
                char c = text.charAt(index);
                if (charWidth(c) + charX > x + w) {
                    charX = x;
                    charY += lineHeight;
                }

                charX += drawChar(graphics, c, charX, charY);
            }
        }
    }

    /**
     * Sum of charWidth over the string; for example, "a.b" is 8 + 4 + 8 = 20.
     */
    public static int stringWidth(String text) {
        int len = text.length();
        int width = 0;

        for (int j = 0; j < len; j++) {
            char c = text.charAt(j);
            width += charWidth(c);
        }
        return width;
    }

    public static void setColor(int rgb) {
        color = rgb;
        ImageFrames.getInstance().draw(rgb);
    }

    @Override
    public void reset() {
        // no-op
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void readFrom(DataInputStream dataStream) throws IOException {
        switch (14) {
            case 12:
                rowStride = 9;
                break;
            case 14:
                rowStride = 12;
                break;
            case 15:
                rowStride = 14;
                break;
            case 16:
            case 17:
                rowStride = 16;
                break;
            default:
                break;
        }
        glyphCount = dataStream.readShort() & 0xFFFF;
        charMap = new short[glyphCount * 3];

        for (int i = 0; i < charMap.length; i += 3) {
            charMap[i] = dataStream.readShort();
        }

        glyphBits = new short[glyphCount * rowStride];
        for (int i = 0; i < glyphBits.length; i++) {
            glyphBits[i] = dataStream.readShort();
        }

        IoUtil.closeQuietly(dataStream);

        // The arrays start at 0, which is a valid triple index, so every link and head is set to
        // -1 explicitly before chaining.
        for (int j = 0; j < charMap.length; j += 3) {
            charMap[j + 1] = -1;
            charMap[j + 2] = -1;
        }

        // chain each character into its hash bucket
        for (int k = 0; k < charMap.length; k += 3) {
            // The same bucket formula as findGlyph. With glyphCount 100, codes 65 and 165 share
            // bucket 65, so the second is linked from the first triple's next field.
            int bucket = (charMap[k] & 0xFFFF) % glyphCount * 3;
            if (charMap[bucket + 2] == -1) {
                charMap[bucket + 2] = (short) k;
            } else {
                int entryIndex = charMap[bucket + 2];
                while (charMap[entryIndex + 1] != -1) {
                    entryIndex = charMap[entryIndex + 1];
                }
                charMap[entryIndex + 1] = (short) k;
            }
        }
    }
}

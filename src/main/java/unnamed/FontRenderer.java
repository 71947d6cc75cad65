/*
 * Draws and measures short glyph strings with bitmap fonts loaded from the data bundle. load maps
 * font ids to slots and fills per-font scene handles, glyph tables and spacings. Each drawing call
 * maps the id, clears the shared glyph buffer through selectFont, appends glyphs and places them
 * by flag bits. All state is static and shared, so load must run before drawing and calls must not
 * overlap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class FontRenderer {

private static FontRenderer instance;
private static CacheHandle[] fonts;
private static byte[] spacings;
private static char[][] glyphs;
private static IntMap fontIndex;

private static int glyphCount;
private static int textWidth;
private static int currentFont;

/**
 * Glyph positions and advance widths for one string, in append order; 15 slots fit a ten-digit int
 * plus a sign.
 */
private static byte[] glyphIndices;
private static byte[] glyphWidths;

/**
 * Returned by measureText and overwritten by the next call, so callers must copy it to keep it.
 */
private static short[] boundsBuffer;

static {
	glyphIndices = new byte[15];
	glyphWidths = new byte[15];
	
	boundsBuffer = new short[4];
}

private FontRenderer() {

}

public static FontRenderer getInstance() {
	if (instance == null) {
		instance = new FontRenderer();
	}
	return instance;
}

private static void selectFont(int index) {
	currentFont = index;
	textWidth = 0;
	glyphCount = 0;
}

public static void drawChar(final Graphics g, int index, char c, int x, int y, int flags) {
	index = fontIndex.getInt(index);
	selectFont(index);

	byte i;
	int width = 0;
	int xx;
	
	if ((i = indexOfGlyph(c)) != -1) {
		// The advance is the glyph's scene X offset plus the font's spacing; flag 0x1 centers the
		// glyph on x, and 0x8 makes it end at x.
		width = fonts[index].asScene().getOffsetX(i) + spacings[index];
		
		xx = ((flags & 0x1) != 0) ? (x - (width >> 1)) : 
			((flags & 0x8) != 0) ? (x - width) : x;
		
		if ((flags & 0x2) == 0) {
			if ((flags & 0x20) != 0) {
				y = y - (fonts[index].asScene().getOffsetY(0) >> 1);
			} else {
				y = y + (fonts[index].asScene().getOffsetY(0) >> 1);
			}
		}
		fonts[index].asScene().draw(g, i, xx, y - (fonts[index].asScene().getOffsetY(i) >> 1), 0);
	}
}

public static void drawText(final Graphics g, int index, int type, int value, 
		int x, int y, int flags) {
	index = fontIndex.getInt(index);
	// only fonts whose scene is loaded (state 2) can draw text
	if (index >= fonts.length || fonts[index].asScene().state != 2) {
		return;
	}
	
	boolean isNeg = value < 0;
	selectFont(index);
	
	switch (type) {
	// Type 3 also treats zero as negative, so 0 yields -0. Types 0, 1 and 3 emit digits, type 1
	// prefixes '+' to non-negative values, and type 2 draws the value as one character.
	case 3:
		if (value == 0)
			isNeg = true;
	case 0:
	case 1:
		if (isNeg) {
			value = -value;
		}
		// Digits are appended least significant first, with the sign last; for example, -42
		// appends '2', then '4', then '-'.
		do {
			appendGlyph((char)(value % 10 + '0'));
			value /= 10;
		} while (value > 0);
		if (isNeg) {
			appendGlyph('-');
		} else if (type == 1) {
			appendGlyph('+');
		}
		break;
	case 2:
		appendGlyph((char)value);
		break;
	}
	
	// Drawing starts at the right edge and steps left by each width, so the first glyph appended
	// lands rightmost; for -42 drawn at x, '-' lands at x.
	int xx = x + textWidth;
	if ((flags & 0x1) != 0) {
		xx -= textWidth >> 1;
	} else if ((flags & 0x8) != 0) {
		xx -= textWidth;
	}
	
	// Unless flag 0x2 is set, y moves by half of glyph 0's Y offset, up with 0x20 and down
	// otherwise; each glyph is then raised by half its own Y offset.
	if ((flags & 0x2) == 0) {
		if ((flags & 0x20) != 0) {
			y -= fonts[index].asScene().getOffsetY(0) >> 1;
		} else {
			y += fonts[index].asScene().getOffsetY(0) >> 1;
		}
	}
	
	if (g != null) {
		for (int i = 0; i < glyphCount; ++i) {
			if (glyphIndices[i] == -1) {
				continue;
			}
			xx -= glyphWidths[i];
			fonts[index].asScene().draw(g, glyphIndices[i], xx,
					y - (fonts[index].asScene().getOffsetY(glyphIndices[i]) >> 1), 0);
		}
	}
}

public static short[] measureText(int index, int type, int value,
		int flags) {
	index = fontIndex.getInt(index);
	if (index >= fonts.length || fonts[index].asScene().state != 2) {
		return null;
	}
	int x0 = 0;
	int y0 = 0;
	
	boolean isNeg = value < 0;
	selectFont(index);
	
	switch (type) {
	case 3:
		if (value == 0)
			isNeg = true;
	case 0:
	case 1:
		if (isNeg) {
			value = -value;
		}
		do {
			appendGlyph((char)(value % 10 + '0'));
			value /= 10;
		} while (value > 0);
		if (isNeg) {
			appendGlyph('-');
		} else if (type == 1) {
			appendGlyph('+');
		}
		break;
	case 2:
		appendGlyph((char)value);
		break;
	default:
		break;
	}
	
	if ((flags & 0x1) != 0) {
		x0 -= (textWidth >> 1);
	} else if ((flags & 0x8) != 0) {
		x0 -= textWidth;
	}
	
	if ((flags & 0x2) != 0) {
	} else if ((flags & 0x20) != 0) {
		y0 -= fonts[index].asScene().getOffsetY(0) >> 1;
	} else {
		y0 += fonts[index].asScene().getOffsetY(0) >> 1;
	}
	
	// The bounds are left, top, right and bottom relative to the anchor; for example, a width of
	// 30 with 0x1 gives -15 to 15.
	boundsBuffer[0] = (short)x0;
	boundsBuffer[1] = (short)y0;
	boundsBuffer[2] = (short)(x0 + textWidth);
	boundsBuffer[3] = (short)(y0 + fonts[index].asScene().getOffsetY(0));
	
	return boundsBuffer;
}

private static byte indexOfGlyph(final char c) {
	byte i = -1;
	for (i = 0; i < glyphs[currentFont].length; ++i) {
		if (c == glyphs[currentFont][i]) {
			return i;
		}
	}
	return -1;
}

/**
 * Characters missing from the current font are dropped and add no width.
 */
private static void appendGlyph(final char c) {
	byte i;
	if ((i = indexOfGlyph(c)) != -1) {
		glyphIndices[glyphCount] = i;
		glyphWidths[glyphCount] = (byte)(
				fonts[currentFont].asScene().getOffsetX(glyphIndices[glyphCount]) + spacings[currentFont]);
		textWidth += glyphWidths[glyphCount];
		++glyphCount;
	}
}

public static int charWidth(int index, char c) {
	index = fontIndex.getInt(index);
	selectFont(index);
	byte i = indexOfGlyph(c);
	return (i == -1) ? 0 : 
		(fonts[index].asScene().getOffsetX(i) + spacings[index]);
}

public void load(final DataInputStream in) throws IOException {
	// Each short is a font id, and its array position becomes that font's slot in the per-font
	// arrays.
	short[] index = DataUtil.readShorts(in, null);
	fontIndex = new IntMap(index.length);
	for (int i = 0; i < index.length; ++i) {
		fontIndex.put(index[i], i);
	}
	
	String[] t0 = DataUtil.readStrings(in, null);
	String[] t1 = DataUtil.readStrings(in, null);
	
	spacings = DataUtil.readBytes(in, spacings);
	
	fonts = new CacheHandle[t0.length];
	glyphs = new char[fonts.length][];
	
	for (int i = 0; i < fonts.length; ++i) {
		// Only the part after the last '/' is kept, so a/b/name acquires the scene name.
		t0[i] = t0[i].substring(t0[i].lastIndexOf('/') + 1);
		glyphs[i] = t1[i].toCharArray();

		fonts[i] = ResourceManager.acquireScene(t0[i]);
	}
}
}

/*
 * Holds a table of text styles read from the data bundle and pushes one of them to BitmapFont by
 * id. load reads an id-to-row map plus parallel color, type and underline arrays. draw and
 * drawScaled look the id up and apply that row, while id -1 applies the custom style kept by
 * setParams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of text styles applied through BitmapFont
 */
public class ImageFrames {

private int[] topColors;	// used for setStyle()
private int[] bottomColors;
private int[] shadowColors;
private byte[] types;
private boolean[] underlines;

private IntHashMap indexMap;

private int topColor;
private int bottomColor;
private int shadowColor;
private byte effect;
private boolean underline;

private static ImageFrames instance;

public static ImageFrames getInstance() {
	if (instance == null) {
		instance = new ImageFrames();
	}
	return instance;
}

/**
 * The custom style starts with all-bits-set colors and effect 0 until setParams changes it.
 */
private ImageFrames() {
	topColor = -1;
	bottomColor = -1;
	shadowColor = -1;
	effect = 0;
}

public void draw(int index) {
	int i;
	// An id whose lookup yields 1234567890 applies no style.
	if (index == -1) {
		BitmapFont.setStyle(topColor, bottomColor, effect, shadowColor, underline);
	} else if ((i = indexMap.get(index)) != 1234567890) {
		BitmapFont.setStyle(topColors[i], bottomColors[i], types[i], shadowColors[i], underlines[i]);
	}
}

/**
 * Uses the same lookup as draw and passes alpha on to BitmapFont.
 */
public void drawScaled(int index, int alpha) {
	int i;
	if (index == -1) {
		BitmapFont.setStyleAlpha(topColor, bottomColor, effect, shadowColor, underline, alpha);
	} else if ((i = indexMap.get(index)) != 1234567890) {
		BitmapFont.setStyleAlpha(topColors[i], bottomColors[i], types[i], shadowColors[i], underlines[i], alpha);
	}
}

public void setParams(int topColor, int bottomColor, int effect, int shadowColor, boolean underline) {
	this.topColor = topColor;
	this.bottomColor = bottomColor;
	this.shadowColor = shadowColor;
	this.effect = (byte)effect;
	this.underline = underline;
}

public void load(final DataInputStream in) throws IOException {
	// Reads the keys and then their row numbers; every read below must stay in stream order.
	short[] keys = DataUtil.readShorts(in, null);
	short[] values = DataUtil.readShorts(in, null);
	
	indexMap = new IntHashMap(keys.length);
	for (int i = 0; i < keys.length; ++i) {
		indexMap.put(keys[i], values[i]);
	}
	
	topColors = DataUtil.readInts(in, topColors);
	bottomColors = DataUtil.readInts(in, bottomColors);
	types = DataUtil.readBytes(in, types);
	shadowColors = DataUtil.readInts(in, shadowColors);
	
	// Every style array is indexed with the length of topColors.
	underlines = new boolean[topColors.length];
	for (int i = 0; i < topColors.length; ++i) {
		// Colors with a zero alpha byte are made opaque, so 0x00FF0000 becomes 0xFFFF0000; colors
		// with any nonzero alpha keep it.
		if ((topColors[i] & 0xFF000000) == 0) {
			topColors[i] |= 0xFF000000;
		}
		if ((bottomColors[i] & 0xFF000000) == 0) {
			bottomColors[i] |= 0xFF000000;
		}
		if ((shadowColors[i] & 0xFF000000) == 0) {
			shadowColors[i] |= 0xFF000000;
		}
		// Bit 7 of the type byte is the underline flag and only the low 7 bits remain as the type, so
		// 0x83 gives underlined type 3.
		underlines[i] = (types[i] & 0x80) != 0;
		types[i] = (byte)(types[i] & 0x7F);
	}
}
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of text styles applied through BitmapFont
 */
public class ImageFrames {

private int[] colorsA;	// used for setStyle()
private int[] colorsB;
private int[] colorsC;
private byte[] types;
private boolean[] flipped;

private IntHashMap indexMap;

private int anchorX;
private int anchorY;
private int width;
private byte alpha;
private boolean mirrored;

private static ImageFrames instance;

public static ImageFrames getInstance() {
	if (instance == null) {
		instance = new ImageFrames();
	}
	return instance;
}

private ImageFrames() {
	anchorX = -1;
	anchorY = -1;
	width = -1;
	alpha = 0;
}

public void draw(int index) {
	int i;
	// Index -1 uses the values given to setParams.
	if (index == -1) {
		BitmapFont.setStyle(anchorX, anchorY, alpha, width, mirrored);
	} else if ((i = indexMap.get(index)) != 1234567890) {
		BitmapFont.setStyle(colorsA[i], colorsB[i], types[i], colorsC[i], flipped[i]);
	}
}

public void drawScaled(int index, int scale) {
	int i;
	if (index == -1) {
		BitmapFont.setStyleAlpha(anchorX, anchorY, alpha, width, mirrored, scale);
	} else if ((i = indexMap.get(index)) != 1234567890) {
		BitmapFont.setStyleAlpha(colorsA[i], colorsB[i], types[i], colorsC[i], flipped[i], scale);
	}
}

public void setParams(int anchorX, int anchorY, int alpha, int width, boolean mirrored) {
	this.anchorX = anchorX;
	this.anchorY = anchorY;
	this.width = width;
	this.alpha = (byte)alpha;
	this.mirrored = mirrored;
}

public void load(final DataInputStream in) throws IOException {
	// Parallel arrays: each key is a style id and each value is its row in the colour arrays.
	short[] keys = DataUtil.readShorts(in, null);
	short[] values = DataUtil.readShorts(in, null);
	
	indexMap = new IntHashMap(keys.length);
	for (int i = 0; i < keys.length; ++i) {
		indexMap.put(keys[i], values[i]);
	}
	
	colorsA = DataUtil.readInts(in, colorsA);
	colorsB = DataUtil.readInts(in, colorsB);
	types = DataUtil.readBytes(in, types);
	colorsC = DataUtil.readInts(in, colorsC);
	
	// Every style array is indexed with the length of colorsA.
	flipped = new boolean[colorsA.length];
	for (int i = 0; i < colorsA.length; ++i) {
		// A colour with a zero alpha byte is made opaque, so 0x00FF0000 becomes 0xFFFF0000; fully
		// transparent colours cannot be stored.
		if ((colorsA[i] & 0xFF000000) == 0) {
			colorsA[i] |= 0xFF000000;
		}
		if ((colorsB[i] & 0xFF000000) == 0) {
			colorsB[i] |= 0xFF000000;
		}
		if ((colorsC[i] & 0xFF000000) == 0) {
			colorsC[i] |= 0xFF000000;
		}
		// Bit 7 of the type byte is the flip flag and only the low 7 bits remain as the type, so
		// 0x83 gives flipped type 3.
		flipped[i] = (types[i] & 0x80) != 0;
		types[i] = (byte)(types[i] & 0x7F);
	}
}
}

/*
 * Each test draws into a fresh BitmapImage and reads pixels back, where 0 means nothing was drawn.
 * The Graphics tests cover colour, outline size, anchors, the eight transforms and clipping.
 * Animator is built by reflection to check which sequence and mirroring each diagonal angle gets.
 * The TextCodec tests reset the font's line height first and compare measured widths and heights
 * with counts of 8, 4 and 14 px glyphs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The J2ME drawing rules of Graphics, checked by the pixels drawn into a BitmapImage, and the
 * number writing and text measuring of TextCodec (1 char 8 px, '.' 4 px, CJK 14 px, 16 px lines).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	/**
	 * Opaque red in ARGB, as getPixel returns it.
	 */
	private static final int RED = 0xffff0000;

	private static BitmapImage image(int w, int h) {
		return BitmapImage.create(w, h);
	}

	private static int px(BitmapImage img, int x, int y) {
		return img.bitmap.getPixel(x, y);
	}

	@Test
	public void colorIsOpaqueAndOutlineCoversOneMorePixel() {
		BitmapImage img = image(20, 20);
		Graphics g = img.createGraphics();
		// The 0x40 alpha byte is dropped and the fill comes out opaque; fillRect(1, 1, 3, 2)
		// covers x 1..3 and y 1..2.
		g.setColor(0x40ff0000);
		g.fillRect(1, 1, 3, 2);
		assertEquals(RED, px(img, 1, 1));
		assertEquals(RED, px(img, 3, 2));
		assertEquals(0, px(img, 4, 1));
		assertEquals(0, px(img, 1, 3));
		g.setColor(0x0000ff);
		// drawRect(10, 10, 4, 3) outlines x 10..14 and y 10..13, one pixel past the width and
		// height, and leaves the inside, such as (12, 11), empty.
		g.drawRect(10, 10, 4, 3);
		assertEquals(0xff0000ff, px(img, 10, 10));
		assertEquals(0xff0000ff, px(img, 14, 13));
		assertEquals(0xff0000ff, px(img, 14, 11));
		assertEquals(0, px(img, 12, 11));
		assertEquals(0, px(img, 15, 13));
		assertEquals(0, px(img, 14, 14));
	}

	@Test
	public void imageAnchorsPlaceTheImage() {
		BitmapImage src = image(4, 2);
		src.bitmap.eraseColor(RED);
		// For the 4 x 2 image at (10, 10), BOTTOM|RIGHT gives a top-left of (10-4, 10-2) = (6, 8),
		// HCENTER|VCENTER gives (10-2, 10-1) = (8, 9), and anchor 0 acts as TOP|LEFT.
		int[][] cases = { // anchor, left, top for x = y = 10
				{Graphics.TOP | Graphics.LEFT, 10, 10}, {0, 10, 10},
				{Graphics.BOTTOM | Graphics.RIGHT, 6, 8},
				{Graphics.HCENTER | Graphics.VCENTER, 8, 9},
				{Graphics.HCENTER | Graphics.BOTTOM, 8, 8}};
		for (int[] c : cases) {
			BitmapImage img = image(20, 20);
			img.createGraphics().drawImage(src, 10, 10, c[0]);
			String at = "anchor " + c[0];
			// These two hit the image's top-left and bottom-right corners; the next three sit just
			// left of it, right of it and below it.
			assertEquals(at, RED, px(img, c[1], c[2]));
			assertEquals(at, RED, px(img, c[1] + 3, c[2] + 1));
			assertEquals(at, 0, px(img, c[1] - 1, c[2]));
			assertEquals(at, 0, px(img, c[1] + 4, c[2] + 1));
			assertEquals(at, 0, px(img, c[1], c[2] + 2));
		}
	}

	@Test
	public void regionTransformsTurnAndMirror() {
		// Region 3 x 2 at (2, 1) of a white 6 x 5 image, each pixel its own color.
		BitmapImage src = image(6, 5);
		src.bitmap.eraseColor(0xffffffff);
		int w = 3, h = 2;
		for (int u = 0; u < w; u++) {
			for (int v = 0; v < h; v++) {
				// Every region pixel gets a distinct colour from color(u, v), so its destination
				// can be told apart.
				src.bitmap.setPixel(2 + u, 1 + v, color(u, v));
			}
		}
		// Where pixel (u, v) lands, as J2ME defines each transform: the mirror comes first.
		int[] transforms = {Graphics.TRANS_NONE, Graphics.TRANS_MIRROR, Graphics.TRANS_ROT90,
				Graphics.TRANS_ROT180, Graphics.TRANS_ROT270, Graphics.TRANS_MIRROR_ROT90,
				Graphics.TRANS_MIRROR_ROT180, Graphics.TRANS_MIRROR_ROT270};
		for (int t : transforms) {
			BitmapImage img = image(20, 20);
			img.createGraphics().drawRegion(src, 2, 1, w, h, t, 5, 5, Graphics.TOP | Graphics.LEFT);
			int count = 0;
			for (int u = 0; u < w; u++) {
				for (int v = 0; v < h; v++) {
					int[] d;
					// d is where source pixel (u, v) should land relative to (5, 5); for ROT90
					// with w 3 and h 2 the result is 2 wide and 3 high, so (0, 0) goes to (1, 0)
					// and (2, 1) goes to (0, 2).
					switch (t) {
						case Graphics.TRANS_NONE: d = new int[] {u, v}; break;
						case Graphics.TRANS_MIRROR: d = new int[] {w - 1 - u, v}; break;
						case Graphics.TRANS_ROT90: d = new int[] {h - 1 - v, u}; break;
						case Graphics.TRANS_ROT180: d = new int[] {w - 1 - u, h - 1 - v}; break;
						case Graphics.TRANS_ROT270: d = new int[] {v, w - 1 - u}; break;
						case Graphics.TRANS_MIRROR_ROT90: d = new int[] {h - 1 - v, w - 1 - u}; break;
						case Graphics.TRANS_MIRROR_ROT180: d = new int[] {u, h - 1 - v}; break;
						// The remaining case, TRANS_MIRROR_ROT270, just swaps u and v.
						default: d = new int[] {v, u};
					}
					assertEquals("transform " + t + " pixel " + u + "," + v, color(u, v), px(img, 5 + d[0], 5 + d[1]));
				}
			}
			// Counting every non-zero pixel shows that the white pixels around the region were not
			// copied.
			for (int y = 0; y < 20; y++) {
				for (int x = 0; x < 20; x++) {
					count += px(img, x, y) != 0 ? 1 : 0;
				}
			}
			assertEquals("transform " + t + " draws only the region", w * h, count);
		}
		// The anchor places the turned region, 2 wide and 3 high.
		BitmapImage img = image(20, 20);
		// Turned by 90 degrees the region is 2 x 3, so BOTTOM|RIGHT at (10, 10) puts its top-left
		// at (8, 7); (0, 0) then lands at (9, 7), (2, 0) at (9, 9) and (0, 1) at (8, 7).
		img.createGraphics().drawRegion(src, 2, 1, w, h, Graphics.TRANS_ROT90, 10, 10, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(color(0, 0), px(img, 9, 7));
		assertEquals(color(2, 0), px(img, 9, 9));
		assertEquals(color(0, 1), px(img, 8, 7));
	}

	@Test
	public void animatorTurnsTheDiagonalSequenceToEachDiagonal() throws Exception {
		// Mode 5: sequence 1 faces 0 degrees, sequence 2 faces 45 (x and y both grow on screen).
		java.lang.reflect.Constructor<Animator> c = Animator.class.getDeclaredConstructor(CacheHandle.class, byte[].class, int.class);
		c.setAccessible(true);
		Animator a = c.newInstance(null, new byte[] {5, 1, 2}, 0);
		java.lang.reflect.Field direction = Animator.class.getDeclaredField("direction");
		direction.setAccessible(true);
		// Each row is an angle and the signs that point (1, 1) must take after
		// Geometry.mirrorPoint with the direction frameFor left in the field; at 135, for example,
		// it becomes (-1, 1).
		int[][] diagonals = {{45, 1, 1}, {135, -1, 1}, {225, -1, -1}, {315, 1, -1}};
		for (int[] d : diagonals) {
			assertEquals(2, a.frameFor(d[0]));
			int[] p = Geometry.mirrorPoint(1, 1, direction.getInt(a));
			assertEquals("angle " + d[0], d[1] + "," + d[2], p[0] + "," + p[1]);
		}
	}

	private static int color(int u, int v) {
		// Red is 60, 120 or 180 for u 0..2, green is 100 or 200 for v 0..1, blue is 0x20 and alpha
		// is full, so color(2, 1) is 0xffb4c820.
		return 0xff000000 | (u + 1) * 60 << 16 | (v + 1) * 100 << 8 | 0x20;
	}

	@Test
	public void setClipReplacesAndClipRectNarrows() {
		BitmapImage img = image(30, 30);
		Graphics g = img.createGraphics();
		// A new Graphics clips to the whole image.
		assertEquals(30, g.getClipWidth());
		assertEquals(30, g.getClipHeight());
		g.setColor(RED);
		g.setClip(0, 0, 5, 5);
		// setClip replaces the earlier 5 x 5 clip, and clipRect then intersects (10, 10, 10, 10)
		// with (15, 5, 10, 10), leaving x 15..19 and y 10..14.
		g.setClip(10, 10, 10, 10);
		g.clipRect(15, 5, 10, 10);
		assertEquals("15,10,5,5", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
		g.fillRect(0, 0, 30, 30);
		assertEquals(0, px(img, 2, 2));
		assertEquals(0, px(img, 12, 12));
		assertEquals(RED, px(img, 15, 10));
		assertEquals(RED, px(img, 19, 14));
		assertEquals(0, px(img, 20, 14));
		assertEquals(0, px(img, 19, 15));
		// A clipRect outside the clip leaves an empty one.
		g.clipRect(0, 0, 5, 5);
		// The intersection with (0, 0, 5, 5) is empty, so the green fill below changes nothing.
		assertEquals(0, g.getClipWidth());
		assertEquals(0, g.getClipHeight());
		g.setColor(0x00ff00);
		g.fillRect(0, 0, 30, 30);
		assertEquals(RED, px(img, 15, 10));
		assertEquals(0, px(img, 2, 2));
	}

	@Test
	public void numbersKeepInnerZeros() {
		// The line height is static, so it is reset to keep results independent of test order.
		BitmapFont.resetLineHeight();
		// Pairs of number and glyph count: -1050 takes 5 glyphs with its sign, and 2000000000
		// keeps all nine zeros.
		int[][] cases = {{100, 3}, {0, 1}, {-1050, 5}, {2000000000, 10}, {7, 1}};
		for (int[] c : cases) {
			// Measuring the empty string first starts each case from a fresh maximum width.
			TextCodec.measureMaxWidth("");
			TextCodec.instance.appendNumber(c[0]);
			assertEquals("glyphs of " + c[0], c[1] * 8, TextCodec.instance.getMaxWidth());
		}
	}

	@Test
	public void measuringWrapsByWidthAndCountsLines() {
		BitmapFont.resetLineHeight();
		// Three letters at 8 px, '.' at 4 and one CJK character at 14 make 42.
		assertEquals(8 * 3 + 4 + 14, TextCodec.measureMaxWidth("ab.c\u4e2d"));
		assertEquals(0, TextCodec.measureWidth("", 40));
		// Five chars fill 40 px exactly; the sixth wraps.
		assertEquals(16, TextCodec.measureWidth("abcde", 40));
		assertEquals(32, TextCodec.measureWidth("abcdef", 40));
		// Eleven characters at five per line take 3 lines.
		assertEquals(3, TextCodec.measureHeight("abcdefghijk", 40));
		// An item wider than the line stays alone on its line instead of wrapping again.
		assertEquals(2, TextCodec.measureHeight("\u4e2d\u4e2d", 10));
		// The [/r] mark breaks the line, so the widest line is "abc" at 24 px and the height is
		// two lines, 32 px.
		String twoLines = TextCodec.parseMarkup("abc[/r]de");
		assertEquals(24, TextCodec.measureMaxWidth(twoLines));
		assertEquals(2, TextCodec.measureHeight(twoLines, 1000));
		assertEquals(32, TextCodec.measureWidth(twoLines, 1000));
	}
}

/*
 * Integer geometry helpers for screen coordinates: rectangle tests and unions, mostly on short
 * arrays laid out as {left, top, right, bottom}, anchor-flag offsets, table-driven sine, cosine
 * and arctangent in whole degrees with 1024 as unit amplitude, and cheap distance estimates.
 * Points can be packed into one int with X in bits 16 to 29 and Y in bits 0 to 13; isSharpTurn
 * reads that form, and simplifyPath uses it to drop middle points of a packed polyline in place.
 * mirrorPoint and normalizeRect write into the shared results array and return it, so inflateRect
 * reads each result before making the next mirrorPoint call.
 */
package unnamed;

import java.util.Random;

public final class Geometry {

	static private Random random = new Random();

	/**
	 * Shared output buffer returned by mirrorPoint (slots 0 and 1) and normalizeRect (slots 0 to
	 * 3); each call overwrites it, so callers copy values out before calling either method again.
	 */
	public static int[] results = new int[10];
	/**
	 * Four rows of eight entries: applyTransform reads row flags - 4 and column value, so it needs
	 * flags 4 to 7 and value 0 to 7.
	 */
	public static byte[] transformTable = {
		4, 6, 5, 7, 3, 1, 2, 0,
		5, 7, 4, 6, 2, 0, 3, 1,
		6, 4, 7, 5, 1, 3, 0, 2,
		7, 5, 6, 4, 0, 2, 1, 3
	};

	/**
	 * True when the corner pair is inverted on either axis; the union methods use it to ignore
	 * such input.
	 */
	private static final boolean isOutside(int x1, int y1, int right, int bottom) {
		return x1 > right || y1 > bottom;
	}

	/**
	 * Digit-by-digit integer square root that returns the floor of the root. The bit m starts at
	 * 4^10, so results are exact only for x below 4^11 (4194304). Trace for x = 10: passes with m
	 * above 4 change nothing, m = 4 leaves x = 6 and y = 4, m = 1 leaves x = 1 and y = 3, and 3 is
	 * returned.
	 */
	public static int isqrt(int x) {
		int m;
		int y;
		int b;

		m = 0x00100000;
		y = 0;
		while (m != 0) {
			b = y + m;
			y >>= 1;
			if (b <= x) {
				x -= b;
				y += m;
			}
			m >>= 2;
		}
		return y;
	}

	/**
	 * Returns a value in the inclusive range min..max; the modulus is the span size, so max must
	 * not be below min.
	 */
	public static int randomBetween(int min, int max) {
		return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
	}

	public static final int clamp(int i, int min, int max) {
		if (i >= min) {
			if (i > max) {
				i = max;
			}
		} else {
			i = min;
		}
		return i;
	}

	public static final int min(int x1, int x2) {
		if (x1 >= x2) {
			x1 = x2;
		}
		return x1;
	}

	public static final int max(int x1, int x2) {
		if (x1 <= x2) {
			x1 = x2;
		}
		return x1;
	}

	/**
	 * Rounds up for positive operands: ceilDiv(7, 3) computes 9 / 3 = 3.
	 */
	public static final int ceilDiv(int x1, int x2) {
		return ((x1 + x2) - 1) / x2;
	}

	/**
	 * Shifts a left coordinate so that base becomes the anchor point; HCENTER wins over RIGHT.
	 * Example: base 100, size 30 with HCENTER gives 85.
	 */
	public static final int alignOffsetByFlags(int base, int size, int flags) {
		if (hasFlag(flags, Graphics.HCENTER)) {
			base -= size / 2;
		} else if (hasFlag(flags, Graphics.RIGHT)) {
			base -= size;
		}
		return base;
	}

	/**
	 * Vertical form of the method above, reading VCENTER and BOTTOM instead.
	 */
	public static final int alignOffsetByFlagsAlt(int base, int size, int flags) {
		if (hasFlag(flags, Graphics.VCENTER)) {
			base -= size / 2;
		} else if (hasFlag(flags, Graphics.BOTTOM)) {
			base -= size;
		}
		return base;
	}

	/**
	 * Index 0 is the lowest byte: extractByte(0x1234, 1) shifts right by 8 and returns 0x12.
	 */
	public static final int extractByte(int value, int index) {
		return (value >> (index << 3)) & 0xff;
	}

	/**
	 * Compares squared lengths, so no root is needed; points on the circle count as inside.
	 */
	public static final boolean isInCircle(int px, int py, int cx, int cy, int radius) {
		int dx = px - cx;
		int dy = py - cy;
		return (dx * dx) + (dy * dy) <= (radius * radius);
	}

	/**
	 * Octagonal estimate of the vector length, equal to max + 0.3125 * min built from shifts. For
	 * (30, 40): min 30 gives 70 - 15 - 7 + 1 = 49, against a true length of 50.
	 */
	public static final int approxDistance(int ax, int ay) {
		ax = Math.abs(ax);
		ay = Math.abs(ay);
		int min = Math.min(ax, ay);
		return ax + ay - (min >> 1) - (min >> 2) + (min >> 4);
	}

	/**
	 * Edges are inclusive, so the rectangle spans rw + 1 by rh + 1 points.
	 */
	public static final boolean isInRect(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

	/**
	 * Folds the normalized angle into the first quadrant of sineTable. Example: 120 falls in the
	 * second branch and returns -sineTable[30] = -511.
	 */
	public static final int cosDegrees(int angle) {
		int n = normalizeDegrees(angle);
		if (n <= 90) {
			return sineTable[90 - n];
		}
		if (n <= 180) {
			return -sineTable[n - 90];
		}
		if (n <= 270) {
			return -sineTable[270 - n];
		}
		return sineTable[n - 270];
	}

	/**
	 * Same quadrant folding as cosDegrees. Example: 200 returns -sineTable[20] = -350.
	 */
	public static final int sinDegrees(int angle) {
		int n = normalizeDegrees(angle);
		if (n <= 90) {
			return sineTable[n];

		}
		if (n <= 180) {
			return sineTable[180 - n];
		}
		if (n <= 270) {
			return -sineTable[n - 180];
		}
		return -sineTable[360 - n];
	}

    /**
     * Adding 360 first keeps the remainder non-negative, because Java's % keeps the dividend's
     * sign. Example: -450 becomes -90, then 270.
     */
    public static int normalizeDegrees(int degrees) {
        int n = degrees;
        while (n < 0) {
            n += 360;
        }
        return n % 360;
    }

    /**
     * Inclusive test against a {left, top, right, bottom} rectangle.
     */
    public static final boolean containsPoint(int px, int py, short[] rect) {
		return px >= rect[0] && px <= rect[2] && py >= rect[1] && py <= rect[3];
	}
	public static int[] mirrorPoint(int x, int y, int flags) {
		if ((flags & 4) != 0) {
			// swap axes: (x, y) -> (-y, x)
			int tmp = x - y;
			y = tmp + y;
			x = tmp - y;
		}
		// The mirroring runs after the swap, so flags 5 maps (x, y) to (-y, x) and then to (y, x).
		if ((flags & 1) != 0) {
			x = -x;
		}
		if ((flags & 2) != 0) {
			y = -y;
		}
		results[0] = x;
		results[1] = y;
		return results;
	}

	/**
	 * Without bit 4 the flags combine by XOR; with bit 4 set the result comes from the table row
	 * chosen by flags.
	 */
	public static int applyTransform(int value, int flags) {
		if ((flags & 4) == 0) {
			return value ^ flags;
		}
		return transformTable[(((flags - 4) << 3) + value)];
	}

	/**
	 * Sorts two corners into {minX, minY, maxX, maxY} in the shared results buffer.
	 */
	public static final int[] normalizeRect(int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			results[0] = x2;
			results[2] = x1;
		} else {
			results[0] = x1;
			results[2] = x2;
		}
		if (y1 > y2) {
			results[1] = y2;
			results[3] = y1;
		} else {
			results[1] = y1;
			results[3] = y2;
		}
		return results;
	}

	/*
	Возвращает:
	true, если прямоугольники пересекаются
	*/
	public static boolean intersectsStrict(short[] rect1, int x, int y, int x2, int y2) {
		// Uses strict comparisons against the corner pair (x, y)-(x2, y2), so rectangles that only
		// touch along an edge are not counted.
		return rect1[1] < y2 && rect1[3] > y && rect1[0] < x2 && rect1[2] > x;
	}

	/**
	 * Both bounds arrays are {left, top, right, bottom} and are shifted by their own offsets
	 * before the strict overlap test.
	 */
	public static boolean intersects(final int[] aBounds, final int ax, final int ay, final int[] bBounds, final int bx, final int by) {
		return aBounds[1] + ay < bBounds[3] + by
			&& aBounds[3] + ay > bBounds[1] + by
			&& aBounds[0] + ax < bBounds[2] + bx
			&& aBounds[2] + ax > bBounds[0] + bx;
	}

	public static boolean intersectsRects(short[] rect1, int dx1, int dy1, short[] rect2, int dx2, int dy2) {
		return rect1[1] + dy1 < rect2[3] + dy2
			&& rect1[3] + dy1 > rect2[1] + dy2
			&& rect1[0] + dx1 < rect2[2] + dx2
			&& rect1[2] + dx1 > rect2[0] + dx2;
	}

    /**
     * The second rectangle is given as origin and size, so its right and bottom are x + width and
     * y + height.
     */
    public static boolean intersectsRect(short[] rect1, int dx1, int dy1, int x, int y, int width, int height) {
        return rect1[1] + dy1 < y + height
                && rect1[3] + dy1 > y
                && rect1[0] + dx1 < x + width
                && rect1[2] + dx1 > x;
    }

	/**
	 * A rectangle with an inverted axis counts as empty; offsetRect and inflateRect leave it
	 * untouched.
	 */
	private static final boolean isEmptyRect(short[] rect) {
		return (rect[0] > rect[2]) || (rect[1] > rect[3]);
	}

	/**
	 * Merges rect2's corners into rect at offset; an inverted rect2 is ignored.
	 */
	public static void unionWithRect(short[] rect, int offset, short[] rect2) {
		unionRectAt(rect, offset, rect2[0], rect2[1], rect2[2], rect2[3]);
	}

	/**
	 * right and bottom are compared with rect's right and bottom, so they act as corner
	 * coordinates; input with x > right or y > bottom is ignored.
	 */
	public static void unionRectAt(short[] rect, int offset, int x, int y, int right, int bottom) {
		if (!isOutside(x, y, right, bottom)) {
			// Each edge only moves outward, so repeated calls grow rect into the bounding box of
			// every accepted input.
			if ((int) rect[offset + 0] > x) {
				rect[offset + 0] = (short) x;
			}
			if ((int) rect[offset + 1] > y) {
				rect[offset + 1] = (short) y;
			}
			if ((int) rect[offset + 2] < right) {
				rect[offset + 2] = (short) right;
			}
			if ((int) rect[offset + 3] < bottom) {
				rect[offset + 3] = (short) bottom;
			}
		}
	}

	/**
	 * Same merge as unionRectAt with the rectangle at offset 0.
	 */
	public static void unionRect(short[] rect, int x, int y, int right, int bottom) {
		if (!isOutside(x, y, right, bottom)) {
			if ((int) rect[0] > x) {
				rect[0] = (short) x;
			}
			if ((int) rect[1] > y) {
				rect[1] = (short) y;
			}
			if ((int) rect[2] < right) {
				rect[2] = (short) right;
			}
			if ((int) rect[3] < bottom) {
				rect[3] = (short) bottom;
			}
		}
	}

	/**
	 * The compound short additions wrap silently if a coordinate leaves the short range.
	 */
	public static void offsetRect(short[] rect, int offsetX, int offsetY) {
		if (!isEmptyRect(rect)) {
			rect[0] += offsetX;
			rect[1] += offsetY;
			rect[2] += offsetX;
			rect[3] += offsetY;
		}
	}

    /**
     * flags is passed to mirrorPoint, and the result is re-sorted so rect[0..1] stays
     * the smaller corner. Example: {2, 3, 6, 4} with flags 1 becomes {-6, 3, -2, 4}.
     */
    public static void inflateRect(short[] rect, int flags) {
        if (isEmptyRect(rect)) {
            return;
        }
        final short leftX = rect[0];
        final short topY = rect[1];
        final int width = rect[2] - leftX;
        final int height = rect[3] - topY;
        // pointData and sizeData are the same results array, so both values are copied into locals
        // before the second mirrorPoint call overwrites it.
        final int[] pointData = mirrorPoint(leftX, topY, flags);
        int resultX = pointData[0];
        int resultY = pointData[1];
        // The size is mirrored as a negated vector; a positive result after mirroring means the
        // extent now runs left or up from the mirrored corner.
        final int[] sizeData = mirrorPoint(-width, -height, flags);
        int resultWidth = sizeData[0];
        int resultHeight = sizeData[1];
        if (resultWidth > 0) {
            resultX -= resultWidth;
        } else {
            resultWidth = -resultWidth;
        }
        if (resultHeight > 0) {
            resultY -= resultHeight;
        } else {
            resultHeight = -resultHeight;
        }
        rect[0] = (short) resultX;
        rect[1] = (short) resultY;
        rect[2] = (short) (resultWidth + resultX);
        rect[3] = (short) (resultHeight + resultY);
    }

    /**
     * Reads three packed points and returns true when c keeps going forward from the step a to b
     * and b sits close to the line from a to c. Example: a (0,0), b (5,1), c (10,0) gives dot 24
     * and cross -10, and 20 <= 30 passes, so it returns true.
     */
    public static final boolean isSharpTurn(int a, int b, int c) {
		boolean result = false;
		final int abx = unpackX(b) - unpackX(a);
		final int aby = unpackY(b) - unpackY(a);
		final int bcx = unpackX(c) - unpackX(b);
		final int bcy = unpackY(c) - unpackY(b);
		final int dot = abx * bcx + aby * bcy;
		// A non-positive dot product means the path doubles back or turns 90 degrees or more, and
		// the result stays false.
		if (dot > 0) {
			if (abx * bcy == aby * bcx) {
				result = true;
			} else {
				final int acy = unpackY(c) - unpackY(a);
				final int acx = unpackX(c) - unpackX(a);
				// Both sides compute the same cross product of a to b with a to c. The test passes
				// when its size is at most 1.5 times the larger of |acx| and |acy|, which bounds
				// how far b lies off the line a to c.
				if (Math.abs(acy * abx + acx * (unpackY(a) - unpackY(b))) * 2 <= Math.abs(acx) * 3 || Math.abs(abx * acy + acx * (unpackY(a) - unpackY(b))) * 2 <= Math.abs(acy) * 3) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Masks 14 bits, so X round-trips only for values 0 to 16383.
	 */
	public static final int unpackX(int packedXY) {
		return packedXY >>> 16 & 0x00003fff;
	}

	public static final int unpackY(int packedXY) {
		return packedXY & 0x00003fff;
	}

	/**
	 * No masking is done, so y must be in 0 to 16383 and must be non-negative or it overwrites the
	 * X bits.
	 */
	public static final int packXY(int x, int y) {
		return x << 16 | y;
	}

	/**
	 * Stays exact only while the sum fits in an int.
	 */
	public static final int sumOfSquares(int a, int b) {
		return a * a + b * b;
	}

	public static final int squaredDistance(int x1, int y1, int x2, int y2) {
		return sumOfSquares(x2 - x1, y2 - y1);
	}

	public static final boolean hasFlag(int value, int mask) {
		return (value & mask) != 0;
	}

	/**
	 * Starts from 0 and applies transform 4 as many times as the low two bits of flags, from zero
	 * to three times.
	 */
	public static final int applyOrientation(int flags) {
		int normalized = flags & 3;
		int result = 0;
		for (int normalizedIt = 0; normalizedIt < normalized; ++normalizedIt) {
			result = applyTransform(result, 4);
		}
		return result;
	}

	/**
	 * Indexed by whole degrees from 0 to 90, with entry 90 equal to 1024; the sin and cos methods
	 * fold every other angle onto this range.
	 */
	public static final int sineTable[] = {
		0,
		17,
		35,
		53,
		71,
		89,
		107,
		124,
		142,
		160,
		177,
		195,
		212,
		230,
		247,
		265,
		282,
		299,
		316,
		333,
		350,
		366,
		383,
		400,
		416,
		432,
		448,
		464,
		480,
		496,
		511,
		527,
		542,
		557,
		572,
		587,
		601,
		616,
		630,
		644,
		658,
		671,
		685,
		698,
		711,
		724,
		736,
		748,
		760,
		772,
		784,
		795,
		806,
		817,
		828,
		838,
		848,
		858,
		868,
		877,
		886,
		895,
		904,
		912,
		920,
		928,
		935,
		942,
		949,
		955,
		962,
		968,
		973,
		979,
		984,
		989,
		993,
		997,
		1001,
		1005,
		1008,
		1011,
		1014,
		1016,
		1018,
		1020,
		1021,
		1022,
		1023,
		1023,
		1024
	};

	/**
	 * Indexed by degrees from 0 to 45, rising to 1024 at 45, and compared with tangents scaled by
	 * 1024 in atan2Degrees.
	 */
	public static final short tangentThresholds[] = {
		0,
		17,
		35,
		53,
		71,
		89,
		107,
		125,
		143,
		162,
		180,
		199,
		217,
		236,
		255,
		274,
		293,
		313,
		332,
		352,
		372,
		393,
		413,
		434,
		455,
		477,
		499,
		521,
		544,
		567,
		591,
		615,
		639,
		664,
		690,
		717,
		743,
		771,
		800,
		829,
		859,
		890,
		922,
		954,
		988,
		1024
	};

	/**
	 * Only direction modulo 4 matters for 0 to 7: 0 maps to 90, 1 to 180 and 2 to 270, while 3, 7
	 * and any other value map to 0.
	 */
	public static final int directionToAngle(int direction) {
		int angle;
		switch (direction) {
			case 0:
			case 4:
				angle = 90;
				break;
			case 1:
			case 5:
				angle = 180;
				break;
			case 2:
			case 6:
				angle = 270;
				break;
			default:
				angle = 0;
		}
		return angle;
	}

	/**
	 * Doubles the axis across the orientation and quadruples the along-axis component on one side
	 * before the octagonal estimate; unknown orientations skip the weighting. Example: orientation
	 * 0 with (3, -10) becomes (6, -40) and returns 46 - 3 - 1 = 42.
	 */
	public static final int approxDistanceOriented(int dx, int dy, int orientation) {
		switch (orientation) {
			default:
				break;

			case 0:
			case 4:
				if (dy < 0) {
					dy *= 4;
				}
				dx *= 2;
				break;
			case 1:
			case 5:
				if (dx > 0) {
					dx *= 4;
				}
				dy *= 2;
				break;
			case 2:
			case 6:
				if (dy > 0) {
					dy *= 4;
				}
				dx *= 2;
				break;
			case 3:
			case 7:
				if (dx < 0) {
					dx *= 4;
				}
				dy *= 2;
				break;
		}
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
		final int min = Math.min(absDx, absDy);
		return absDx + absDy - (min >> 1) - (min >> 2) + (min >> 4);
	}

	/**
	 * Finds the angle of the vector (x, y) in whole degrees from 0 to 359, searching
	 * tangentThresholds within one octant and mirroring by sign. (0, 0) takes the equal-magnitude
	 * branch and returns 45.
	 */
	public static final int atan2Degrees(int x, int y) {
		int angle = 36;
		final int absX = Math.abs(x);
		final int absY = Math.abs(y);
		found: {
			if (absX >= absY) {
				// Only reachable with absX equal to absY, the exact diagonal.
				if (absX <= absY) {
					angle = 45;
				} else {
					// Example with x = 100 and y = 50: the tangent is 512, the coarse search stops
					// at 24 (455), and the refinement climbs to 27, the first threshold of at
					// least 512 (521).
					int tangentScaled = (absY << 10) / absX;
					// coarse search downwards in steps of 6, then refine upwards
					for (; angle >= 0; angle -= 6) {
						if (tangentScaled >= tangentThresholds[angle]) {
							for (; tangentScaled > (int)tangentThresholds[angle]; ++angle) {
							}
							break found;
						}
					}
					angle = tangentScaled;
				}
			} else {
				// Steeper than 45 degrees: the inverse tangent gives the angle from the Y axis, so
				// 90 - angle converts it back.
				int invTangentScaled = (absX << 10) / absY;
				for (; angle >= 0; angle -= 6) {
					if (invTangentScaled >= tangentThresholds[angle]) {
						for (; invTangentScaled > (int)tangentThresholds[angle]; ++angle) {
						}
						angle = 90 - angle;
						break found;
					}
				}
				angle = invTangentScaled;
			}
		}
		// Maps the first-quadrant angle by sign: (-, +) gives 180 - a, (-, -) gives 180 + a, and
		// (+, -) gives 360 - a.
		if (x >= 0) {
			if (y < 0) {
				angle = 360 - angle;
			}
		} else if (y >= 0) {
			angle = 180 - angle;
		} else {
			angle += 180;
		}
		return angle;
	}

	/**
	 * Sectors: [45, 90] gives 0, (90, 135] gives 4, (135, 180] gives 1, (180, 225) gives 5, [225,
	 * 270) gives 6, [270, 315) gives 2, [315, 360) gives 7 and [0, 45) gives 3.
	 */
	public static final int angleToSector(int angle) {
		int sector = 0;
		while (angle < 0) {
			angle += 360;
		}
		angle %= 360;
		if (angle >= 315) {
			sector = 7;
		} else if (angle < 45) {
			sector = 3;
		} else if (angle > 90) {
			if (angle <= 135) {
				sector = 4;
			} else if (angle <= 180) {
				sector = 1;
			} else {
				if (angle >= 225) {
					if (angle < 270) {
						sector = 6;
					} else if (angle < 315) {
						sector = 2;
					}
				} else {
					sector = 5;
				}
			}
		}
		return sector;
	}

	/**
	 * Compacts packed points in place and returns the new count; the first point is always kept,
	 * and input of two points or fewer comes back unchanged.
	 */
	public static final int simplifyPath(int[] geometry, int geometryLength) {
		int numPoints = 2;
		if (geometryLength > 2) {
			for (int i = 2; i < geometryLength; ++i) {
				// When the newest point continues the last kept segment, it replaces the last kept
				// point, dropping the middle one. Example: the points (0,0), (5,1), (10,0) shrink
				// to (0,0), (10,0).
				if (isSharpTurn(geometry[numPoints - 2], geometry[numPoints - 1], geometry[i])) {
					geometry[numPoints - 1] = geometry[i];
				} else {
					geometry[numPoints] = geometry[i];
					++numPoints;
				}
			}
		} else {
			numPoints = geometryLength;
		}
		return numPoints;
	}
}

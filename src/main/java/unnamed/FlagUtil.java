/*
 * Classifies an int flag by its sign or by bits 12 to 14 (mask 28672, 0x7000), comparing those
 * bits with a given type, with 16384 (0x4000), or with 16384 and 20480 (0x5000).
 */
package unnamed;

public class FlagUtil {
	public final static boolean isNegative(int flag) {
		return flag < 0;
	}

	public final static boolean hasType(int flag, int type) {
		return extractType(flag) == type;
	}

	public final static boolean isLowType(int flag) {
		return extractType(flag) < 16384;
	}

	public final static boolean isSpecialType(int flag) {
		int mask = extractType(flag);
		return mask == 20480 || mask == 16384;
	}

	private final static int extractType(int v) {
		return v & 28672;
	}
}

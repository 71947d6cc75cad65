/*
 * Maps mode 0 to 31, mode 1 to 32, and any other mode to 33.
 */
package unnamed;

public class ModeIndexMapper {
	public final static int mapIndex(int mode) {
		switch (mode) {
		case 0:
			return 31;
		case 1:
			return 32;
		default:
			return 33;
		}
	}
}

/*
 * Maps a group and a direction to a code from 0 to 3 through fixed per-group tables; any group
 * other than 1 to 4 keeps only the low two bits of dir, so dir 6 gives 2.
 */
package unnamed;

public class DirectionTable {
	public final static int lookupCode(int group, int dir) {
		switch (group) {
		case 1:
			switch (dir) {
			case 1:
			case 4:
			case 5:
			case 6:
				return 1;
			default:
				return 3;
			}
		case 2:
			switch (dir) {
			case 0:
			case 1:
			case 3:
			case 4:
				return 0;
			default:
				return 2;
			}
		case 3:
			switch (dir) {
			case 1:
			case 5:
				return 1;
			case 2:
			case 6:
				return 2;
			case 3:
			case 7:
				return 3;
			}
			return 0;
		case 4:
			switch (dir) {
			case 1:
			case 4:
				return 0;
			case 2:
			case 7:
				return 2;
			case 5:
			case 6:
				return 1;
			default:
				return 3;
			}
		default:
			return dir & 3;
		}
	}
}

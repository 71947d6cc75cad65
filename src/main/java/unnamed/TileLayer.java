/*
 * Paints a group's children, where some children stamp themselves at stored grid cells or at a
 * cursor cell. setCell adds packed coordinates with parallel flag and state lists. paint renders
 * cells relative to an origin taken from the first cell-drawing child, and drawFiltered repaints,
 * drawing only children with a nonzero value 87.
 */
package unnamed;

public class TileLayer extends Group {

/**
 * Static, so all layers share the origin and the cursor last computed by any paint.
 */
public static int[] cursor;	// x, y [0,1]
public static int[] origin;	// x, y [0,1] width, height [2,3]

private static boolean filtering;

public IntList cells;
public IntList cellFlags;
public IntList cellStates;
private int index;

static {
	cursor = new int[2];
	origin = new int[4];
	filtering = false;
}

public TileLayer() {
	cells = new IntList();
	cellFlags = new IntList();
	cellStates = new IntList();
	index = -1;
}

public void setCursorIndex(int cellIndex) {
	index = cellIndex;
}

@Override
public void paint(final Graphics g) {
	boolean hasOrigin = false;
	int type;
	int flags;
	for (int i = 0; i < childCount; ++i) {
		type = children[i].getValue(83);
		flags = children[i].getValue(87);
		// Outside drawFiltered only children whose value 87 is zero are drawn; inside it only the
		// others are drawn.
		if ((flags == 0) == filtering) {
			continue;
		}
		switch (type) {
		case 1:
		case 2:
			if (!hasOrigin) {
				origin[0] = children[i].getValue(1);
				origin[1] = children[i].getValue(2);
				origin[2] = children[i].thirdArg();
				origin[3] = children[i].fourthArg();
				hasOrigin = true;
			}
			if (!cells.isEmpty()) {
				switch (type) {
				case 1:
					if ((children[i].getValue(87) == 0)) {
						
						int size = cells.size();
						for (int b = 0; b < size; ++b) {
							if ((cellFlags.get(b) == children[i].getValue(86))) {
								int value = cells.get(b);
								children[i].renderAt(g, 
										(short)((value >> 16) & 0xFFFF) - origin[0],
										(short)(value & 0xFFFF) - origin[1]);
							}
						}
					}
					break;
				case 2:
					if (index >= 0 && index < cells.size()) {
						final int v = cells.get(index);
						cursor[0] = (short)((v >> 16) & 0xFFFF) - origin[0];
						cursor[1] = (short)(v & 0xFFFF) - origin[1];
						children[i].renderAt(g, cursor[0], cursor[1]);
						cursor[0] += firstArg();
						cursor[1] += secondArg();
					}
					break;
				}
			}
			break;
		case 10:
			if (ScriptManager.paused) {
				children[i].render(g);
			}
			break;
		case 11:
			if (!ScriptManager.paused) {
				children[i].render(g);
			}
			break;
		default:
			children[i].render(g);
			break;
		}
	}
}

public void setCell(int x, int y, int slot, int nest) {
	// x fills the high 16 bits and y the low 16, so 3, -2 packs to 0x0003FFFE, and the short casts
	// in paint recover -2.
	cells.add(((x << 16) & 0xFFFF0000) | (y & 0xFFFF));
	cellFlags.add(slot);
	cellStates.add(nest);
}

public void drawFiltered(Graphics g) {
	filtering = true;
	paint(g);
	filtering = false;
}

public void reset() {
	cells.clear();
	cellFlags.clear();
	cellStates.clear();
	index = -1;
}
}

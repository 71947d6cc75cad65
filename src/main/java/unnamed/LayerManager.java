/*
 * Wraps a single group table loaded from the data bundle and paints its entries by index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LayerManager {

private static LayerManager instance;

private GroupCache table;

public static LayerManager getInstance() {
	if (instance == null) {
		instance = new LayerManager();
	}
	return instance;
}

private LayerManager() {
	table = new GroupCache();
}

public Group getEntry(int index) {
	return table.getGroup(index);
}

public void drawEntry(final Graphics g, int index, int x, int y, int w, int h) {
	Group group;
	// An index with no group draws nothing; otherwise the rectangle is set before painting.
	if ((group = table.getGroup(index)) != null) {
		group.setArgs(x, y, w, h);
		group.paint(g);
	}
}

public void load(final DataInputStream in) throws IOException {
	in.readShort();	// leading value is skipped
	
	table.readIndex(in);
}
}

/*
 * Builds Group objects lazily from raw byte records. readIndex reads a short record count, then
 * each record as an int length and its bytes, keyed by its first two bytes packed with
 * DataUtil.pack2. getGroup maps an id to its slot, and on first request reads the type byte after
 * the key to pick the subclass, loads it with load2 and caches it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GroupCache {
	private Group[] groups;
	private IntHashMap index;
	private byte[][] data;

	public Group getGroup(int id) {
		Group retval = null;
		int slot = index.get(id);
		// When index.get returns this value, no slot is used and null is returned.
		if (slot != 0x499602D2) {
			if (groups[slot] == null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data[slot]);
				DataInputStream dis = new DataInputStream(bais);
				try {
					// Skips the two key bytes readIndex already used.
					dis.readShort();
					int type = dis.readByte();
					switch (type) {
					case 0:
						groups[slot] = new Group();
						break;
					case 1:
						groups[slot] = new SelectionGrid();
						break;
					case 2:
						groups[slot] = new GridLayer();
						break;
					case 3:
						groups[slot] = new Scroller();
						break;
					case 4:
						groups[slot] = new ScrollStrip();
						break;
					case 5:
						groups[slot] = new Pager();
						break;
					case 6:
						groups[slot] = new Popup();
						break;
					case 7:
						groups[slot] = new DraggableList();
						break;
					case 8:
						groups[slot] = new TileLayer();
						break;
					}
					groups[slot].load2(dis);
					dis.close();
					bais.close();
					// Raw bytes are dropped only after a load succeeds; after an IOException they
					// stay for a later call.
					data[slot] = null;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			retval = groups[slot];
		}

		return retval;
	}

	public void readIndex(DataInputStream dis) throws IOException {
		if (index != null) {
			index.clear();
			index = null;
		}
		groups = new Group[dis.readShort()];
		index = new IntHashMap(groups.length);
		data = new byte[groups.length][];
		for (int i = 0; i < data.length; i++) {
			data[i] = new byte[dis.readInt()];
			dis.readFully(data[i]);
			index.put(DataUtil.pack2(data[i][0], data[i][1]), i);
		}

	}
}

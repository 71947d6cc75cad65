/*
 * Loads game data files into static lookup tables and answers queries on them. readFrom picks a
 * loader by resource name. The loaders fill shared state: layer frame maps and flags, named
 * animation blobs, pro strings, item definitions, a string table and an agreement version. The get
 * methods read those tables, so each needs its loader to have run first. A small int cache, and
 * the server URL kept in a record store, are also handled here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import main.LayerGrid;

public final class ResourceLoader extends Resource {
	public static String appVersion;
	public static IntObjectMap stringTable;
	private static IntObjectMap proStrings;
	/**
	 * One IntMap per layer; callers index layers from 1, so index 1 is layers[0].
	 */
	private static IntMap[] layers;
	private static byte[] flags;
	private static String[] names;
	private static byte[][] dataBlobs;
	private static short[] sizes;
	private static IntHashMap cache = new IntHashMap(8);
	private static Hashtable itemMap = new Hashtable(18);

	public ResourceLoader(String name) {
		super(name);
	}

	/**
	 * Sets bit i when byte i of the stored int (counting from the low byte) is 0xff. For example,
	 * 0xff00ff00 sets bits 1 and 3, giving 10 and a return of 1; 0x00ff00ff gives 5, which returns
	 * 2; 0xffff0000 gives 12, which returns 4. A missing key, a bad index or any other pattern
	 * returns 3.
	 */
	public final static int getFlagType(int index, int value) {
		int result = 0;
		if (index >= 1 && index <= layers.length) {
			final IntMap layer = layers[index - 1];
			if (layer.containsKey(value)) {
				int bits = layer.getInt(value);
				for (int i = 0; i < 4; i++) {
					if ((bits & 0xff) == 0xff) {
						result |= 1 << i;
					}
					bits >>= 8;
				}
				switch (result) {
				case 10:
					return 1;
				case 5:
					return 2;
				case 0:
					return 3;
				case 12:
					return 4;
				}

			}
		}
		return 3;
	}

	public final static int getFrameByte(int index, int key, int shift) {
		if (index >= 1 && index <= layers.length) {
			final IntMap layer = layers[index - 1];
			if (layer.containsKey(key)) {
				// The shift is (3 - shift) * 8, so shift 0 takes the top byte and shift 3 the low
				// byte; shift 1 shifts by 16.
				return ((layer.getInt(key) >> (3 - shift << 3)) & 0xff);
			}
		}
		return 0;
	}

	public final static ItemDef getItem(int key) {
		return (ItemDef) itemMap.get(new Integer(key));
	}

	public final static void clearCache() {
		if (cache != null) {
			cache.clear();
		}
		// After this, getCached reports every key as missing, and cacheValue creates a new map on
		// its next call.
		cache = null;
	}

	public final static void loadStringTable(DataInputStream is)
			throws IOException {
		// Keys and strings are read as parallel arrays and paired by index, and the stream is
		// closed afterwards.
		int[] keys = DataUtil.readInts(is, null);
		String tbl[] = DataUtil.readStrings(is, null);
		stringTable = new IntObjectMap(keys.length);
		for (int i = 0; i < keys.length; ++i) {
			stringTable.put(keys[i], tbl[i]);
		}
		is.close();
	}

	public final static String getString(int index) {
		Object result = stringTable.get(index);
		return result == null ? "" : (String) result;
	}

	public final static void cacheValue(int code, int score, int marks) {
		if (cache == null) {
			cache = new IntHashMap(8);
		}
		cache.put(LayerGrid.pack(code, score), marks);
	}

	public final static void loadItems(DataInputStream is) throws IOException {
		String names[] = new String[is.readUnsignedByte()];
		for (int i = 0; i < names.length; ++i) {
			names[i] = is.readUTF();
		}
		int count = is.readUnsignedByte();
		for (int i = 0; i < count; ++i) {
			// Three bytes form the low 24 bits and the top byte is forced to 0xff; for example,
			// bytes 01 02 03 give 0xff010203.
			int uid = 0xff000000 | is.readUnsignedByte() << 16
					| is.readUnsignedByte() << 8 | is.readUnsignedByte();
			ItemDef def = new ItemDef(uid);
			def.label = names[is.readUnsignedByte()];
			// The effect count is followed by pairs of a frame id and an index into the names read
			// above.
			int struct = is.readUnsignedByte();
			int[] effects = new int[struct];
			String values[] = new String[struct];
			for (int j = 0; j < struct; ++j) {
				int frameId = is.readUnsignedByte();
				String value = names[is.readUnsignedByte()];
				effects[j] = frameId;
				values[j] = value;
			}
			def.frameIds = effects;
			def.values = values;
			int[] effs = new int[is.readUnsignedByte()];
			for (int j = 0; j < effs.length; ++j) {
				effs[j] = is.readUnsignedByte();
			}
			def.extraFlags = effs;
			itemMap.put(new Integer(uid), def);
		}
		is.close();
	}

	public final static int getFlags(int index) {
		// An index outside 1 to layers.length returns 3.
		return index >= 1 && index <= layers.length ? flags[index - 1] : 3;
	}

	public final static void loadFrames(DataInputStream is) {
		try {
			int countA = is.readUnsignedByte();
			layers = new IntMap[countA];
			flags = new byte[layers.length];
			for (int i = 0; i < layers.length; ++i) {
				int countB = is.readByte() & 0xff;
				layers[i] = new IntMap(countB);
				int key = is.readUnsignedShort();
				int value = is.readInt();
				// Only the first entry of each layer sets flags: bit 2 when bytes 1 and 3 are not
				// both 0xff, and bit 1 when bytes 0 and 2 are not both 0xff.
				if ((value & 0xff00ff00) != 0xff00ff00) {
					flags[i] |= 2;
				}
				if ((value & 0xff00ff) != 0xff00ff) {
					flags[i] |= 1;
				}
				layers[i].put(key, value);
				for (int j = 1; j < countB; ++j) {
					key = is.readUnsignedShort();
					value = is.readInt();
					layers[i].put(key, value);
				}
			}
			is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final static Animator getEntry(int index) {
		// Uses a 0-based index, unlike the layer lookups, and returns null when the index is out
		// of range.
		return index >= 0 && index < names.length ? Animator.create(names[index],
				dataBlobs[index], sizes[index]) : null;
	}

	public final static void loadAppVersion() {
		byte[] data = RecordStoreUtil.readStore(GameConfig.cfgFile);
		if (data != null) {
			try {
				ByteArrayInputStream aiStream = new ByteArrayInputStream(data);
				DataInputStream diStream = new DataInputStream(aiStream);
				int count = diStream.readUnsignedByte();
				char[] buffer = new char[count];
				for (int i = 0; i < count; ++i) {
					// Each character is stored as a short with 7 added, which saveAppVersion
					// writes and this line reverses; the dk.server system property takes
					// precedence over the stored value.
					buffer[i] = (char) (diStream.readShort() - 7);
				}
				PacketHandler.serverUrl = System.getProperty("dk.server", new String(buffer));
				diStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final static void loadBlobs(DataInputStream is) {
		try {
			names = DataUtil.readStrings(is, names);
			dataBlobs = DataUtil.readByteArrays(is, dataBlobs);
			sizes = DataUtil.readShorts(is, sizes);
			is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final static int getCached(int key) {
		// A null cache or a missing key returns 1234567890.
		return cache != null && cache.containsKey(key) ? cache.get(key)
				: 1234567890;
	}

	public final static void saveAppVersion() {
		try {
			ByteArrayOutputStream aoStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(aoStream);
			// The length is written as one byte, so the URL must be shorter than 256 characters to
			// read back correctly.
			doStream.writeByte(PacketHandler.serverUrl.length());
			for (int i = 0; i < PacketHandler.serverUrl.length(); ++i) {
				doStream.writeShort(PacketHandler.serverUrl.charAt(i) + 7);
			}
			byte[] data = aoStream.toByteArray();
			doStream.close();
			RecordStoreUtil.writeStore(GameConfig.cfgFile, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final static void loadProStrings(DataInputStream is) {
		// The old table is dropped first, so after an IOException only the entries read so far
		// remain.
		if (proStrings != null) {
			proStrings.clear();
			proStrings = null;
		}
		try {
			int count = is.readShort();
			proStrings = new IntObjectMap(count);
			for (int i = 0; i < count; ++i) {
				proStrings.put(is.readShort(), is.readUTF());
			}
			is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final static String getProString(int key) {
		Object result = proStrings.get(key);
		return result != null ? (String) result : "";
	}

	public final static void loadAgreement(DataInputStream source) {
		DataInputStream is = source;
		try {
			is = GzipInflater.inflateStream(source);
			appVersion = is.readUTF();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Closes the inflated stream, or the original source if inflation threw before
			// replacing it.
			IoUtil.closeQuietly(is);
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void readFrom(DataInputStream source) throws IOException {
		if ("actionInfo.ini".equals(name)) {
			loadFrames(source);
		} else if ("aniInfo.ini".equals(name)) {
			loadBlobs(source);
		} else if ("pro.ini".equals(name)) {
			loadProStrings(source);
		} else if ("jarres_HEAD.ini".equals(name)) {
			// This name ignores the stream and reloads the ResourceManager index; unmatched names
			// read nothing.
			ResourceManager.getInstance().loadIndex();
		} else if ("roleInfo.ini".equals(name)) {
			loadItems(source);
		} else if ("stringList.ini".equals(name)) {
			loadStringTable(source);
		} else if ("agreement.ini".equals(name)) {
			loadAgreement(source);
		}
	}
}

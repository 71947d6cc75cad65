/*
 * Loads a gzip-compressed data bundle and hands the inflated stream, in turn, to the layer table,
 * the text-style table and the font renderer; create also keeps the newest bundle in a static
 * field.
 */
package unnamed;

import java.io.DataInputStream;

public final class DataBundle extends Resource {

private static DataBundle instance;
public static int loadedVersion = -1;

public static DataBundle create(String path) {
	instance = new DataBundle(path);
	return instance;
}

public DataBundle(String path) {
	name = path;
	nameHash = path.hashCode();
	ResourceManager.getInstance().loadImmediate(this);
}

@Override
public void reset() {
	
}

@Override
public boolean isValid() {
	return true;
}

@Override
public final void readFrom(DataInputStream in) {
	try {
		in = GzipInflater.inflateStream(in);
		// The three readers share one stream, so this order must match the bundle's layout.
		LayerManager.getInstance().load(in);
		ImageFrames.getInstance().load(in);
		FontRenderer.getInstance().load(in);
	} 
	catch (Exception e) {
		e.printStackTrace();
	}
	finally {
		IoUtil.closeQuietly(in);
	}
}
}

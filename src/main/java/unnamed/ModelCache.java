/*
 * Resource cache that creates a TileMap for each missing filename.
 */
package unnamed;

public class ModelCache extends ResourceCache {
	final ResourceManager owner;

	public ModelCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new TileMap(filename);
	}
}

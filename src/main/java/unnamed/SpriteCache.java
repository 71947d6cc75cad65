/*
 * Resource cache that creates a DataResource for each missing filename.
 */
package unnamed;

public class SpriteCache extends ResourceCache {
	final ResourceManager owner;

	public SpriteCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new DataResource(filename);
	}
}

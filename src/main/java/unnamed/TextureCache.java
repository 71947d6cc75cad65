/*
 * Resource cache that creates a MapView for each missing filename.
 */
package unnamed;

public class TextureCache extends ResourceCache {
	final ResourceManager owner;

	public TextureCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new MapView(filename);
	}
}

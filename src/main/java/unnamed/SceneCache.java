/*
 * Resource cache that creates an AnimatedSprite for each missing filename.
 */
package unnamed;

public class SceneCache extends ResourceCache {
	final ResourceManager owner;

	public SceneCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new AnimatedSprite(filename);
	}
}

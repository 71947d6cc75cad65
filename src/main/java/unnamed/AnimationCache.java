/*
 * Resource cache whose create builds each missing entry as a LazySprite when useAltAnims is set,
 * and as a Sprite2 otherwise.
 */
package unnamed;

public class AnimationCache extends ResourceCache {
	final ResourceManager owner;

	public boolean useAltAnims = false;

	public AnimationCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return useAltAnims ? new LazySprite(filename) : new Sprite2(filename);
	}
}

/*
 * Handle to a cached resource that takes an observer slot on that resource when it is built and
 * frees the slot on release. The as-methods cast the held resource to one concrete type.
 */
package unnamed;

public class CacheHandle {
	protected Resource resource;
	protected int slot;

	protected CacheHandle(Resource resource) {
		this.resource = resource;
		slot = resource.observers.allocate();
	}

	public Resource getResource() {
		return resource;
	}

	/**
	 * Nulling resource makes a second release a no-op, so the slot is unset only once.
	 */
	public void release() {
		if (resource != null) {
			resource.observers.unset(slot);
			resource = null;
		}
	}

	public boolean isReady() {
		return resource != null && resource.isReady();
	}

	@Override
	public Object clone() {
		return copyHandle();
	}

	/**
	 * The copy allocates its own observer slot, so each copy has to be released separately.
	 */
	public CacheHandle copyHandle() {
		return new CacheHandle(resource);
	}

	public Sprite2 asAnimation() {
		return (Sprite2) resource;
	}

	public DataResource asSprite() {
		return (DataResource) resource;
	}

	public AnimatedSprite asScene() {
		return (AnimatedSprite) resource;
	}

}

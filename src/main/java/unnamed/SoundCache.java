/*
 * Resource cache whose create builds a TypedResource tagged with type code 2 for each name.
 */
package unnamed;

public class SoundCache extends ResourceCache {
	final ResourceManager owner;

	public SoundCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new TypedResource(filename, 2);
	}
}

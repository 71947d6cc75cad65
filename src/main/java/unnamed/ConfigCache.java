/*
 * Resource cache that creates a ResourceLoader for each missing name.
 */
package unnamed;

public class ConfigCache extends ResourceCache {
	final ResourceManager owner;

	public ConfigCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new ResourceLoader(filename);
	}
}

/*
 * Resource cache whose create builds a TypedResource tagged with type code 0 for each name.
 */
package unnamed;

public class DataCache extends ResourceCache {
	final ResourceManager owner;

	public DataCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new TypedResource(filename, 0);
	}
}

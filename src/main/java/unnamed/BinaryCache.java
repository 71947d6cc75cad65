/*
 * Resource cache whose create builds a TypedResource tagged with type code 1 for each name.
 */
package unnamed;

public class BinaryCache extends ResourceCache {
	final ResourceManager owner;

	public BinaryCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String filename) {
		return new TypedResource(filename, 1);
	}
}

package unnamed;

public abstract class ResourceCache  {
	/**
	 * Keyed by name hashCode only, so two names with equal hashes share one cached resource.
	 */
	private IntObjectMap table;
	
	/**
	 * Creates a cache for resources with 11 hash slots
	 */
	public ResourceCache() {
		this(11);
	}
	
	/**
	 * Creates a cache for resources
	 * @param initialBuckets Initial hash slots for hash table
	 */
	public ResourceCache(int initialBuckets) {
		 this.table = new IntObjectMap(initialBuckets);
	}
	
	/**
	 * Inserts hash key / value pair into table
	 */
	private void insert(Resource resource) {
		table.put(resource.nameHash,resource);
	}
	
	/**
	 * Returns a new instance of the given type
	 * 
	 * @return The resource object
	 * @param name Resource name
	 */
	protected abstract Resource create(String name);
	
	/**
	 * Unloads all loaded resource items from cache when no handles
	 */
	public void unloadInactive() {
		int[] keys=table.hashes;
		Object[] values=table.values;
		for (int x = 0; x < keys.length; x++) {
			// Skips empty slots (key -1).
			if(keys[x] == -1 || values[x]==null) continue;
			Resource resource = (Resource) values[x];
			// Only ready resources without observers are unloaded. Observed ones and ones not yet
			// ready stay.
			if (resource!=null && !resource.hasObservers() && resource.isReady()) {
				unload(resource);
			}
		}
	}
		
	/**
	 * Unloads individual cached resource and releases its resource data from memory.
	 * 
	 * @param resource Release from cache
	 */
	public void unload(Resource resource) {
		// The resource is reset and removed, so the next get creates a fresh instance through
		// create.
		resource.reset();
		resource.state = 0;
		table.remove(resource.nameHash);
	}
		
	/**
	 * Checks if the resource if cached
	 * 
	 * @param name      Resource name
	 * @return true if the resource is cached in memory
	 */
	public boolean contains(String name) {
		return table.get(name.hashCode()) != null;
	}
	
	/**
	 * Gets the reference to (possibly persistent) resource and creates a new one if needed
	 * 
	 * @param name Resource name
	 */
	public Resource get(String name) {
		
		int key = name.hashCode();
		
		Resource resource = (Resource)table.get(key);
		
		// A miss creates and caches a new resource, so get never returns null.
		if (resource == null) {
			resource = create(name);
			insert(resource);
		}
		
		return resource;
	}
}

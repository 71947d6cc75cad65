/*
 * Plain record for one cached item: its key, the id of the record holding its bytes in the owning
 * cache's data store, its version and its byte size.
 */
package unnamed;

public class CacheEntry {

    final ResourceCache2 owner;

    String key;

    int recordId;

    int version;

    int size;

    CacheEntry(ResourceCache2 owner) {
        this.owner = owner;
    }

    CacheEntry(ResourceCache2 owner, String key, int recordId, int version, int size) {
        this.owner = owner;
        this.key = key;
        this.recordId = recordId;
        this.version = version;
        this.size = size;
    }
}

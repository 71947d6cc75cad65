/*
 * Size-capped byte cache kept in two RecordStores. The store named storeName holds one serialized
 * index record, and storeName + "data" holds one record per cached blob. Entries live in an
 * IntHashMap2 keyed by the hash code of their key. put writes a new record, drops any older
 * version, and evicts entries from the front of the map's chain when the byte limit would be
 * exceeded. load rebuilds the index and discards entries whose records no longer match; save
 * writes the index back only when dirty is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourceCache2 {

    private String storeName;

    private IntHashMap2 index;

    private RecordStore store;

    /**
     * Byte limit for the sum of entry sizes; eviction starts when a put would push totalBytes past
     * it.
     */
    private int maxBytes;

    /**
     * Sum of the size fields of the indexed entries, saved with the index and adjusted on every
     * add, replacement, eviction and dropped entry.
     */
    private int totalBytes;

    /**
     * Set whenever the in-memory index differs from the saved index record; save writes nothing
     * while it is false.
     */
    private boolean dirty;

    /**
     * Wipes the index store and the in-memory index, and marks the cache dirty so the empty index
     * gets saved; for the cache named GameConfig.cltResFile it also deletes the
     * GameConfig.resVersionFile store.
     */
    private void reset() {
        RecordStoreUtil.deleteStore(storeName);
        index.clear();
        totalBytes = 0;
        dirty = true;
        if (GameConfig.cltResFile.equals(storeName)) {
            RecordStoreUtil.deleteStore(GameConfig.resVersionFile);
        }
    }

    /**
     * Opens the data store, creating it if needed, and keeps it in store; the RecordStoreUtil
     * record calls close the store they receive, so callers open it again before each such call.
     */
    public RecordStore openStore() {
        store = RecordStoreUtil.openStore(storeName + "data");
        return store;
    }

    public ResourceCache2(String storeName, int maxBytes) {
        index = new IntHashMap2();
        dirty = false;
        this.storeName = storeName;
        this.maxBytes = maxBytes;
    }

    /**
     * Matches by key.hashCode() only, so two keys with the same hash count as the same entry.
     */
    public boolean contains(String key) {
        return index.containsHash(key.hashCode());
    }

    public boolean put(String key, int version, byte[] data, int dataLen) {
        if (key == null || key.length() <= 0 || version < 0 || data == null) {
            return false;
        }
        Object entryObj = index.get(key);
        CacheEntry entry = null;
        if (entryObj != null) {
            entry = (CacheEntry) entryObj;
        }
        if (entry == null) {
            entry = new CacheEntry(this);
            entry.key = key;
        } else {
            // An entry already at this version is left untouched and put returns false; a
            // different version first removes the old record and subtracts its size.
            if (entry.version == version) {
                return false;
            }
            index.removeByHash(key.hashCode());
            RecordStoreUtil.deleteRecord(openStore(), entry.recordId);
            totalBytes -= entry.size;
        }
        // Example: with maxBytes 1000, totalBytes 900 and dataLen 200, the total of 1100 is over
        // the limit, so entries go until totalBytes is at most 800 (1000 * 4 / 5) or the map is
        // empty; the new data is still added afterwards.
        if (totalBytes + dataLen > maxBytes) {
            // evict the first entries until usage drops to 4/5 of the limit
            int i = index.first;
            int j = maxBytes * 4 / 5;
            while (i != -1 && totalBytes > j) {
                // Chain positions are divided by 4 to find the slot in values; save uses the same
                // i / 4 indexing.
                CacheEntry oldEntry = (CacheEntry) index.values[i / 4];
                RecordStoreUtil.deleteRecord(openStore(), oldEntry.recordId);
                totalBytes -= oldEntry.size;
                index.removeFirst();
                i = index.first;
            }
        }
        int offset = RecordStoreUtil.addRecord(openStore(), data, dataLen);
        // A failed add leaves the key out of the index; for a replaced key the old record is
        // already gone, so dirty is set to get that removal saved.
        if (offset < 0) {
            dirty = true;
            return false;
        }
        entry.recordId = offset;
        entry.version = version;
        entry.size = dataLen;
        totalBytes += dataLen;
        index.putGrowing(key.hashCode(), entry);
        dirty = true;
        return true;
    }

    public ByteArrayInputStream get(String key) {
        int hash = key.hashCode();
        ByteArrayInputStream result = null;
        if (index.containsHash(hash)) {
            CacheEntry entry = (CacheEntry) index.getByHash(hash);
            // Returns null for a key that is not indexed; otherwise the stream wraps
            // RecordStoreUtil.buffer and holds its bytes only until the next record read.
            result = RecordStoreUtil.readRecordStream(openStore(), entry.recordId);
        }
        return result;
    }

    public void close() {
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            store = null;
        }
    }

    public int getVersion(String key) {
        CacheEntry entry = (CacheEntry) index.getByHash(key.hashCode());
        // -1 marks a key that is not cached, and it cannot clash with a stored version because put
        // rejects negative versions.
        return entry == null ? -1 : entry.version;
    }

    public void load() {
        if (index != null) {
            index.clear();
        }
        // The index record holds an int total byte count and a short entry count, then for each
        // entry a UTF key and three ints: record id, version and size. save writes the same
        // layout.
        byte[] data = RecordStoreUtil.readStore(storeName);
        if (data == null) {
            index = new IntHashMap2();
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            totalBytes = dis.readInt();
            short amount = dis.readShort();
            index = new IntHashMap2(amount);
            RecordStore rs = openStore();
            for (int i = 0; i < amount; i++) {
                String key = dis.readUTF();
                int offset = dis.readInt();
                int version = dis.readInt();
                int size = dis.readInt();
                try {
                    // A record id at or past the data store's next id cannot exist there, so the
                    // two stores are out of step and the whole cache is reset.
                    if (offset >= rs.getNextId()) {
                        reset();
                        return;
                    }
                    // An entry with a negative field or a mismatched record size is dropped: its
                    // size comes off totalBytes, and dirty is set so the pruned index is saved
                    // later.
                    if (offset < 0 || version < 0 || size < 0 || rs.getRecordSize(offset) != size) {
                        totalBytes -= size;
                        dirty = true;
                        continue;
                    }
                } catch (Exception e) {
                    reset();
                    return;
                }
                CacheEntry entry = new CacheEntry(this, key, offset, version, size);
                index.putGrowing(entry.key.hashCode(), entry);
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
            ResourceManager.preloadSystemFiles();
            e.printStackTrace();
        } finally {
            close();
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(totalBytes);
            int count = index.size();
            // The count is written as a short to match readShort in load.
            dos.writeShort(count);
            // walk the entry chain starting at the first slot
            int i = index.first;
            while (i != -1) {
                CacheEntry entry = (CacheEntry) index.values[i / 4];
                dos.writeUTF(entry.key);
                dos.writeInt(entry.recordId);
                dos.writeInt(entry.version);
                dos.writeInt(entry.size);
                // links[i / 4 * 4 + 3] holds the next chain position, and -1 ends the walk, so
                // entries are written in chain order starting from the same index.first that
                // eviction reads.
                i = index.links[i / 4 * 4 + 3];
            }
            dos.close();
            byte[] data = baos.toByteArray();
            baos.close();
            RecordStoreUtil.writeStore(storeName, data);
            dirty = false;
        } catch (IOException e) {
            ResourceManager.preloadSystemFiles();
            e.printStackTrace();
        }
    }
}

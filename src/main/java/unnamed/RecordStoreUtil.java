/*
 * Static helpers around RecordStore that swallow exceptions and report failure through return
 * values: null, -1 or an empty stream. readStore and writeStore treat record 1 as the only payload
 * of a named store. addRecord, readRecordStream and deleteRecord act on a store the caller opened
 * and close it before returning, so the caller must reopen the store for the next call.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class RecordStoreUtil {

    /**
     * Shared read buffer: readRecordStream replaces it with whatever ArrayUtils.ensureCapacity
     * returns, and every stream it returns wraps this array, so a later read overwrites the bytes
     * behind an earlier stream.
     */
    public static byte[] buffer = new byte[10240];

    private static void closeQuietly(RecordStore store) {
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void deleteStore(String name) {
        try {
            RecordStore.delete(name);
        } catch (Exception e) {
        }
    }

    public static final byte[] readStore(String name) {
        byte[] result = null;
        RecordStore store = null;
        try {
            store = RecordStore.open(name, true);
            // Returns null when the store has no records, when record 1 has zero length, or on any
            // exception; open with true creates the store if it is absent.
            if (store.getNumRecords() >= 1 && store.getRecordSize(1) != 0) {
                result = store.getRecord(1);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(store);
        }
        return result;
    }

    /**
     * Returns the new record id, or -1 if adding failed; the store is closed either way.
     */
    public static final int addRecord(RecordStore store, byte[] data, int dataLen) {
        int result = -1;
        try {
            result = store.addRecord(data, 0, dataLen);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(store);
        }
        return result;
    }

    public static final void writeStore(String name, byte[] data) {
        RecordStore store = null;
        boolean failed = false;
        try {
            store = RecordStore.open(name, true);
            int count = store.getNumRecords();
            // Record 1 is overwritten when present, otherwise the data becomes the first record; a
            // negative count is treated as failure.
            if (count >= 1) {
                store.updateRecord(1, data, 0, data.length);
            } else if (count == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            closeQuietly(store);
        }
        // On any failure the whole store is deleted, so a later readStore recreates it empty and
        // returns null rather than a partial record.
        if (failed) {
            deleteStore(name);
        }
    }

    public static final ByteArrayInputStream readRecordStream(RecordStore store, int offset) {
        int dataLen = 0;
        try {
            dataLen = store.getRecordSize(offset);
            buffer = ArrayUtils.ensureCapacity(buffer, dataLen, 0);
            store.readRecord(offset, buffer, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(store);
        }
        // If getRecordSize threw, dataLen is still 0 and the returned stream is empty.
        return new ByteArrayInputStream(buffer, 0, dataLen);
    }

    public static final RecordStore openStore(String name) {
        RecordStore result = null;
        try {
            result = RecordStore.open(name, true);
        } catch (Exception e) {
        }
        return result;
    }

    public static final void deleteRecord(RecordStore store, int offset) {
        try {
            store.deleteRecord(offset);
        } catch (Exception e) {
        } finally {
            closeQuietly(store);
        }
    }
}

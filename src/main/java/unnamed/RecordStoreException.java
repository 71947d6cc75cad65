package unnamed;

/**
 * Base of the record-store failures thrown by RecordStore.
 */
public class RecordStoreException extends Exception {
}

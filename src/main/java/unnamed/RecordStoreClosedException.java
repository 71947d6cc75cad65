/*
 * Subtype of RecordStoreException that RecordStore throws when its database handle is null.
 */
package unnamed;

public class RecordStoreClosedException extends RecordStoreException {
}

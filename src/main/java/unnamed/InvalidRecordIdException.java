/*
 * Signals a record id of zero or below, thrown by RecordStore.getRecord.
 */
package unnamed;

public class InvalidRecordIdException extends RecordStoreException {

}

package unnamed;

/**
 * Thrown when a store that is opened without create, or deleted, does not exist.
 */
public class RecordNotFoundException extends RecordStoreException {
}

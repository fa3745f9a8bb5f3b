package spry.model;

/**
 * Receives notice when the contents of a data store change.
 */
public interface DataStoreListener {

	void dataStoreChanged(DataStore ds);
}

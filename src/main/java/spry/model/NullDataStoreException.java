package spry.model;

/**
 * Thrown when an operation needs a data store and none is given.
 */
public class NullDataStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public NullDataStoreException() {
		super("No data store");
	}

	public NullDataStoreException(String message) {
		super(message);
	}
}

package spry.reader.stdf;

/**
 * Thrown when data is read without a valid licence key.
 */
public class InvalidKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidKeyException(String message) {
		super(message);
	}
}

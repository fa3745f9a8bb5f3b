package spry.util;

/**
 * Thrown when reading a file finds so many errors that reading stops.
 */
public class TooManyErrorsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TooManyErrorsException(String message) {
		super(message);
	}
}

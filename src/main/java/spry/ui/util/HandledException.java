package spry.ui.util;

/**
 * An error that was already reported to the user; whoever catches it shows nothing more.
 */
public class HandledException extends Exception {

	private static final long serialVersionUID = 1L;

	public HandledException(Throwable cause) {
		super(cause);
	}
}

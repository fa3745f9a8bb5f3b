package spry.model.util;

/**
 * A handler for exceptions
 *
 */
public interface ExceptionHandler {

	/** Handles exceptions */
	public void handleException(Throwable throwable);

	/** Returns a handler for exceptions which takes no action */
	public static ExceptionHandler getNoActionHandler() {
		// Discards the throwable entirely, so nothing is logged or rethrown.
		return t -> {
		};
	}

	/** Returns a handler for exceptions which prints the stack trace */
	public static ExceptionHandler getStackTraceHandler() {
		// Writes the trace to standard error.
		return t -> t.printStackTrace();
	}

}

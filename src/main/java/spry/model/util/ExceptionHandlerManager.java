package spry.model.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one place exceptions are reported to: passes each to the registered handlers (e.g. the
 * dialog of QuickEdit), or logs it when there are none.
 */
public class ExceptionHandlerManager implements ExceptionHandler {

	private static final Logger logger = Logger.getLogger("spry.model.util");

	private static final ExceptionHandlerManager instance = new ExceptionHandlerManager();

	private final List<ExceptionHandler> handlers = new CopyOnWriteArrayList<>();

	public static ExceptionHandlerManager getInstance() {
		return instance;
	}

	private ExceptionHandlerManager() {
	}

	public void addExceptionHandler(ExceptionHandler handler) {
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	@Override
	public void handleException(Throwable throwable) {
		if (throwable == null) {
			return;
		}
		if (handlers.isEmpty()) {
			logger.log(Level.WARNING, throwable.toString(), throwable);
			return;
		}
		for (ExceptionHandler handler : handlers) {
			try {
				handler.handleException(throwable);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Exception handler failed", e);
			}
		}
	}
}

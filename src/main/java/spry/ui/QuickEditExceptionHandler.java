/*
 * Logs each handled throwable with a trimmed description and its stack trace, then shows an error
 * dialog on the Swing event thread unless the error repeats the previous one. One shared instance
 * keeps the last message, exception class and time that this repeat check compares against.
 */
package spry.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import spry.model.util.ExceptionHandler;

public class QuickEditExceptionHandler implements ExceptionHandler {

	private static QuickEditExceptionHandler instance = null;

	public static QuickEditExceptionHandler getInstance() {
		if (instance == null) {
			instance = new QuickEditExceptionHandler();
		}
		return instance;
	}

	private String lastMessage = null;
	private Class<?> lastExceptionClass = null;
	private long lastTime = 0;
	private Logger logger;

	private QuickEditExceptionHandler() {
		logger = Logger.getLogger("spry.reader.stdf");
	}

	@Override
	public void handleException(Throwable e) {
		long thisTime = new Date().getTime();
		final StringBuilder message = new StringBuilder();
		message.append(
		    "You have encountered an error in QuickEdit with the following description:\n ");
		if (e != null) {
			String eString = e.toString();
			// Descriptions over 120 characters are cut to 120 plus "...", so a 200-character one
			// becomes 123.
			if (eString.length() > 120) {
				eString = eString.substring(0, 120);
				eString += "...";
			}
			message.append(eString);
			logger.info(message.toString());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.info(sw.toString());
			e.printStackTrace();
		}
		message.append(".  If possible, please report this error to support@vendor.example");
		// Show a dialog only for a new or changed error, not for repeats of the same exception class
		if (thisTime - lastTime > 10000 || !message.toString().equals(lastMessage)) {
			// A dialog appears only when the message is new or over 10 seconds have passed, and
			// the exception class also differs from the last one.
			if ((lastExceptionClass == null || !lastExceptionClass.equals(e.getClass()))) {
				lastTime = thisTime;
				lastMessage = message.toString();
				if (SwingUtilities.isEventDispatchThread()) {
					JOptionPane.showMessageDialog(null, message.toString(), "QuickEdit error",
					    JOptionPane.ERROR_MESSAGE);
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, message.toString(), "QuickEdit error",
							    JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		}
		// Set on every call, shown or not, so a run of same-class errors keeps being treated as
		// repeats.
		lastExceptionClass = e.getClass();
		lastTime = thisTime;
	}

}

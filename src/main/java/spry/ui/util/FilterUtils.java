package spry.ui.util;

import java.awt.Frame;

import spry.model.part.PartFilter;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;

/**
 * Access to the filters of the view the user works in.
 */
public class FilterUtils {

	private FilterUtils() {
	}

	/**
	 * @return the part filter of the current QuickEdit view; without a running QuickEdit (command line
	 * tools) the filter the options ask for; null when no part is to be filtered out
	 */
	public static PartFilter getCurrentViewPartFilter() {
		// QuickEdit runs only with a frame open; do not start it from a command line tool
		if (Frame.getFrames().length > 0) {
			try {
				QuickEditApp app = QuickEditApp.getInstance();
				DataFileView view = app == null ? null : app.getCurrentView();
				if (view != null) {
					return view.getPartFilter();
				}
			} catch (Throwable e) {
				// QuickEdit may be unavailable (command line use); fall back to the options
			}
		}
		return PartFilter.getPartFilterFromOptions();
	}
}

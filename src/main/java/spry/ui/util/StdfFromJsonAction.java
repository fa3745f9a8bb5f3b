package spry.ui.util;

/**
 * Converts JSON test data files to STDF and opens them.
 */
public class StdfFromJsonAction extends FileSuffixConverterAction {
	private static final long serialVersionUID = 1L;

	public StdfFromJsonAction() {
		super("json", "JSON file", false);
	}
}

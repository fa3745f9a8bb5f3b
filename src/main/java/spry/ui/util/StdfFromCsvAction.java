package spry.ui.util;

/**
 * Converts CSV files (one row per part, one column per test) to STDF and opens them.
 */
public class StdfFromCsvAction extends FileSuffixConverterAction {
	private static final long serialVersionUID = 1L;

	public StdfFromCsvAction() {
		super("csv", "CSV file", false);
	}
}

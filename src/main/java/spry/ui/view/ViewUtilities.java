package spry.ui.view;

import spry.input.DataRecord;
import spry.model.tables.RecordTypeTableModel;

/**
 * Helpers for the views of a view factory.
 */
public class ViewUtilities {

	private ViewUtilities() {
	}

	/**
	 * @return false for a table of the records of one STDF record type ("Parametric Test Records (PTR)", ...),
	 *         true for every other view ("File Summary", "Statistics ", "Parametric Results", ...)
	 */
	public static boolean isReport(NewModelView view) {
		if (view instanceof TableModelView) {
			Class<?> recordClass = ((TableModelView) view).getModelRecordClass();
			if (recordClass != null && DataRecord.class.isAssignableFrom(recordClass)) {
				return false;
			}
		}
		return view == null || view.getModelClass() == null
				|| !RecordTypeTableModel.class.isAssignableFrom(view.getModelClass());
	}
}

package spry.ui.util;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table row sorter that, while it has no sort keys, shows the rows in reverse model order
 * (filters still apply). With sort keys it sorts like a TableRowSorter.
 */
public class ReverseRowSorter extends TableRowSorter<TableModel> {

	public ReverseRowSorter() {
		super();
	}

	private boolean isReversed() {
		return getSortKeys().isEmpty();
	}

	@Override
	public int convertRowIndexToModel(int index) {
		if (!isReversed()) {
			return super.convertRowIndexToModel(index);
		}
		int count = getViewRowCount();
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("Invalid index " + index);
		}
		return super.convertRowIndexToModel(count - 1 - index);
	}

	@Override
	public int convertRowIndexToView(int index) {
		int view = super.convertRowIndexToView(index);
		if (!isReversed() || view < 0) {
			return view;
		}
		return getViewRowCount() - 1 - view;
	}
}

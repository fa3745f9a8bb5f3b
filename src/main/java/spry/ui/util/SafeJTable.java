package spry.ui.util;

import java.awt.Point;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * JTable whose columnAtPoint is clamped to the range of the current column model.
 */
public class SafeJTable extends JTable {
	private static final long serialVersionUID = 1L;

	public SafeJTable() {
		super();
	}

	public SafeJTable(TableModel model) {
		super(model);
	}

	/**
	 * An index past the last column is clamped to the last column. With no columns this returns
	 * -1. A -1 from super passes through unchanged.
	 */
	@Override
	public int columnAtPoint(Point point) {
		int column = super.columnAtPoint(point);
		int columnCount = getColumnModel().getColumnCount();
		if (columnCount == 0) {
			return -1;
		}

		if (column >= columnCount) {
			return columnCount - 1;
		}

		return column;
	}
}

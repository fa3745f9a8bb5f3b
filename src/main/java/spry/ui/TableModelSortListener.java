/*
 * Drives the table's RowSorter from header clicks, tracking which column was last sorted
 * ascending.
 */
package spry.ui;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;

/**
 * Sorts a JTable by the contents of a column when its header is clicked.
 * <p>
 * Clicking the same column that was last sorted ascending sorts it descending;
 * any other click sorts ascending.
 */
public class TableModelSortListener implements MouseListener {
	JTable table;
	/**
	 * -1 means no column holds an ascending sort; it starts at -1 and returns there after any
	 * descending sort.
	 */
	int lastSortedColumn;

	public TableModelSortListener(JTable table) {
		this.table = table;
		lastSortedColumn = -1;
	}

	public void sort(int column, boolean forceDescend) {
		final Cursor priorCursor = table.getCursor();
		table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Example: clicking column 2 sorts ascending and stores 2; a second click sorts descending
		// and resets to -1; a third sorts ascending again.
		boolean reverseSort = forceDescend || lastSortedColumn == column;
		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(column, reverseSort ? SortOrder.DESCENDING
		    : SortOrder.ASCENDING));
		// Without a RowSorter nothing is reordered, though lastSortedColumn is still updated.
		if (table.getRowSorter() != null) {
			table.getRowSorter().setSortKeys(sortKeys);
		}
		if (reverseSort) {
			lastSortedColumn = -1;
		} else {
			lastSortedColumn = column;
		}
		table.setCursor(priorCursor);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		final JTableHeader header = table.getTableHeader();
		int column = header.columnAtPoint(e.getPoint());
		if (column < 0) {
			return;
		}
		// Header hits give view indexes; converting to the model index keeps sorting on the right
		// column after columns are moved.
		column = table.convertColumnIndexToModel(column);
		sort(column, false);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}

package spry.ui.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A view of some columns of another table model, with the rows of that model in the same order.
 * Without chosen columns all columns are shown. With a "use" column name set, a first editable
 * check box column (e.g. "Exclude") marks rows.
 */
public class FilteredTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final TableModel source;

	/** shown source columns in order; empty means all */
	private final List<Integer> columns = new ArrayList<>();

	private String useName = null;

	private final BitSet useRows = new BitSet();

	public FilteredTableModel(TableModel source) {
		this.source = source;
		source.addTableModelListener(e -> {
			// A header-row event means the source structure changed.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				fireTableStructureChanged();
			} else if (e.getLastRow() == Integer.MAX_VALUE) {
				fireTableDataChanged();
			} else if (e.getType() == TableModelEvent.INSERT) {
				// Marks at or after the insert shift down by the number of rows inserted.
				// Inserting rows 2 to 3 moves a mark at row 4 to row 6.
				moveUseRows(e.getFirstRow(), e.getFirstRow(), e.getLastRow() + 1);
				fireTableRowsInserted(e.getFirstRow(), e.getLastRow());
			} else if (e.getType() == TableModelEvent.DELETE) {
				// Marks on deleted rows are dropped and later marks shift up. Deleting rows 2 to 3
				// moves a mark at row 5 to row 3.
				moveUseRows(e.getLastRow() + 1, e.getFirstRow(), e.getFirstRow());
				fireTableRowsDeleted(e.getFirstRow(), e.getLastRow());
			} else {
				fireTableRowsUpdated(e.getFirstRow(), e.getLastRow());
			}
		});
	}

	/**
	 * Add a first column of check boxes.
	 * @param name the name of that column
	 */
	public void setUseName(String name) {
		useName = name;
		fireTableStructureChanged();
	}

	/**
	 * Show a column of the source model after those shown already.
	 */
	public void showColumn(int sourceColumn) {
		if (sourceColumn >= 0 && sourceColumn < source.getColumnCount()) {
			columns.add(sourceColumn);
			fireTableStructureChanged();
		}
	}

	/**
	 * Out-of-range columns are skipped, and a single structure event is fired for the whole batch.
	 */
	public void showColumns(int[] sourceColumns) {
		for (int col : sourceColumns) {
			if (col >= 0 && col < source.getColumnCount()) {
				columns.add(col);
			}
		}
		fireTableStructureChanged();
	}

	/** Forget the chosen columns (all columns are shown until some are chosen again). */
	public void clearColumns() {
		columns.clear();
		fireTableStructureChanged();
	}

	public void setUseRow(int row, boolean use) {
		useRows.set(row, use);
		// The mark is stored even when the use column is hidden or the row is past the end. An
		// update is fired only when it is visible.
		if (useName != null && row < getRowCount()) {
			fireTableCellUpdated(row, 0);
		}
	}

	/** Move the marks from row {@code from} on to start at row {@code to}, clearing marks from {@code clearFrom} on first. */
	private void moveUseRows(int from, int clearFrom, int to) {
		// Math.max keeps the range from ending before it starts when from is past the last mark;
		// BitSet.get would throw then.
		BitSet tail = useRows.get(from, Math.max(from, useRows.length()));
		useRows.clear(clearFrom, Math.max(clearFrom, useRows.length()));
		for (int i = tail.nextSetBit(0); i >= 0; i = tail.nextSetBit(i + 1)) {
			useRows.set(to + i);
		}
	}

	private int getUseOffset() {
		return useName == null ? 0 : 1;
	}

	/** @return the source column of a column, or -1 for the use column */
	public int getSourceColumn(int col) {
		int c = col - getUseOffset();
		if (c < 0) {
			return -1;
		}
		// With chosen columns, the index maps through the list, so one source column may be shown
		// more than once.
		return columns.isEmpty() ? c : columns.get(c);
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return getUseOffset() + (columns.isEmpty() ? source.getColumnCount() : columns.size());
	}

	@Override
	public String getColumnName(int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? useName : source.getColumnName(sc);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? Boolean.class : source.getColumnClass(sc);
	}

	@Override
	public Object getValueAt(int row, int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? Boolean.valueOf(useRows.get(row)) : source.getValueAt(row, sc);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		int sc = getSourceColumn(col);
		// The use column is always editable.
		return sc < 0 || source.isCellEditable(row, sc);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		int sc = getSourceColumn(col);
		if (sc < 0) {
			setUseRow(row, Boolean.TRUE.equals(value));
		} else {
			source.setValueAt(value, row, sc);
		}
	}
}

package spry.model.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.google.common.collect.Table;

/**
 * Shows a Guava Table as a Swing TableModel: the first column holds the row keys,
 * the other columns the values of the column keys.
 *
 * @param <R> row key type
 * @param <C> column key type
 * @param <V> value type
 */
public class GuavaTableModel<R, C, V> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final Table<R, C, V> table;
	private final String rowKeyName;
	private final List<R> rowKeys;
	private final List<C> columnKeys;

	/**
	 * @param table the table shown (may be null for an empty model)
	 * @param rowKeyName the name of the column holding the row keys
	 */
	public GuavaTableModel(Table<R, C, V> table, String rowKeyName) {
		this.table = table;
		this.rowKeyName = rowKeyName;
		rowKeys = table == null ? new ArrayList<>() : new ArrayList<>(table.rowKeySet());
		columnKeys = table == null ? new ArrayList<>() : new ArrayList<>(table.columnKeySet());
	}

	@Override
	public int getRowCount() {
		return rowKeys.size();
	}

	@Override
	public int getColumnCount() {
		return columnKeys.size() + 1;
	}

	@Override
	public String getColumnName(int col) {
		if (col == 0)
			return rowKeyName;
		C key = columnKeys.get(col - 1);
		return key == null ? "" : key.toString();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col == 0)
			return Object.class;
		Class<?> found = null;
		C key = columnKeys.get(col - 1);
		for (R row : rowKeys) {
			V value = table.get(row, key);
			if (value == null)
				continue;
			if (found == null)
				found = value.getClass();
			else if (found != value.getClass())
				return Object.class;
		}
		return found == null ? Object.class : found;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= rowKeys.size())
			return null;
		if (col == 0)
			return rowKeys.get(row);
		return table.get(rowKeys.get(row), columnKeys.get(col - 1));
	}
}

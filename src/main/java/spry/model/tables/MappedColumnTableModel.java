package spry.model.tables;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import spry.model.DataStore;
import spry.output.RetrievedObjectCreator;

/**
 * A view of some columns of a data store based table model, in an order of its own
 * (e.g. to split a wide table into several narrower ones that repeat the key columns).
 * Rows are those of the source model.
 */
public class MappedColumnTableModel extends AbstractTableModel implements DataStoreBasedTableModel<Object> {

	private static final long serialVersionUID = 1L;

	private final AbstractDataStoreBasedTableModel<?> source;

	/** source column of each column, -1 when not mapped */
	private final int[] sourceColumns;

	/**
	 * @param source the model whose columns are shown
	 * @param columnCount the number of columns of this model
	 */
	public MappedColumnTableModel(AbstractDataStoreBasedTableModel<?> source, int columnCount) {
		this.source = source;
		sourceColumns = new int[Math.max(0, columnCount)];
		Arrays.fill(sourceColumns, -1);
	}

	/**
	 * Show a column of the source model.
	 * @param sourceColumn the column in the source model
	 * @param column the column in this model
	 */
	public void mapColumn(int sourceColumn, int column) {
		if (column < 0 || column >= sourceColumns.length)
			throw new IndexOutOfBoundsException("Column " + column + " of " + sourceColumns.length);
		sourceColumns[column] = sourceColumn;
		fireTableStructureChanged();
	}

	private int getSourceColumn(int col) {
		return col >= 0 && col < sourceColumns.length ? sourceColumns[col] : -1;
	}

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return sourceColumns.length;
	}

	@Override
	public String getColumnName(int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? "" : source.getColumnName(sc);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? Object.class : source.getColumnClass(sc);
	}

	@Override
	public Object getValueAt(int row, int col) {
		int sc = getSourceColumn(col);
		return sc < 0 ? null : source.getValueAt(row, sc);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		int sc = getSourceColumn(col);
		return sc >= 0 && source.isCellEditable(row, sc);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		int sc = getSourceColumn(col);
		if (sc >= 0) {
			source.setValueAt(value, row, sc);
			fireTableCellUpdated(row, col);
		}
	}

	@Override
	public DataStore getDataStore() {
		return source.getDataStore();
	}

	@Override
	public Object getRowUnit(int row) {
		return source.getRowUnit(row);
	}

	private boolean isSourceKeyColumn(int sc) {
		Set<Integer> keys = source.getKeyColumnList();
		if (keys != null)
			return keys.contains(sc);
		return sc >= source.getFirstKeyColumn() && sc < source.getFirstKeyColumn() + source.getKeyColumnCount();
	}

	/** @return the columns of this model that show key columns of the source */
	@Override
	public Set<Integer> getKeyColumnList() {
		Set<Integer> keys = new TreeSet<>();
		for (int col = 0; col < sourceColumns.length; col++) {
			if (sourceColumns[col] >= 0 && isSourceKeyColumn(sourceColumns[col]))
				keys.add(col);
		}
		return keys;
	}

	@Override
	public int getFirstKeyColumn() {
		Set<Integer> keys = getKeyColumnList();
		return keys.isEmpty() ? 0 : ((TreeSet<Integer>) keys).first();
	}

	@Override
	public int getKeyColumnCount() {
		return getKeyColumnList().size();
	}

	/** Rows read back from a database cannot be turned into row units through a column subset. */
	@Override
	public RetrievedObjectCreator<Object> getRetrievedObjectCreator() {
		return null;
	}

	@Override
	public void updateInDb(int row, int col) {
		int sc = getSourceColumn(col);
		if (sc >= 0)
			source.updateInDb(row, sc);
	}

	@Override
	public void deleteInDb(int row) {
		source.deleteInDb(row);
	}
}

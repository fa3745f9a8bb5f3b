package spry.model.tables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.model.DataHolder;
import spry.model.RecordBasedDataStore;

/**
 * The keys and values of a list of DataHolders, one holder per row: the key columns first,
 * then the value columns. Value cells can be edited (DataHolder.setValue).
 * The holders are a sub-list of a parent DataHolder (by default the data store), restricted
 * to one class.
 */
public class DataHolderValuesModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("spry.model.tables");

	private final DataHolder parent;
	private final Class<?> dataClass;
	private final String subListName;

	private List<DataHolder> rows = new ArrayList<>();
	private List<String> keyNames = new ArrayList<>();
	private List<String> valueNames = new ArrayList<>();

	/**
	 * @param ds the data store whose sub-list is shown
	 * @param dataClass the class of the holders shown (null or Object.class for all)
	 * @param subListName the sub-list; null for all sub-lists of the data store
	 */
	public DataHolderValuesModel(RecordBasedDataStore ds, Class<?> dataClass, String subListName) {
		this((DataHolder) ds, dataClass, subListName);
	}

	/**
	 * @param parent the holder whose sub-list is shown
	 * @param dataClass the class of the holders shown (null or Object.class for all)
	 * @param subListName the sub-list; null for all sub-lists of the parent
	 */
	public DataHolderValuesModel(DataHolder parent, Class<?> dataClass, String subListName) {
		this.parent = parent;
		this.dataClass = dataClass == null ? Object.class : dataClass;
		this.subListName = subListName;
	}

	/**
	 * A model of the given holders.
	 */
	public DataHolderValuesModel(Iterable<? extends DataHolder> holders) {
		this((DataHolder) null, null, null);
		setHolders(holders);
	}

	/**
	 * Read the holders and their key and value names.
	 */
	public void init() {
		if (parent == null)
			return;
		List<DataHolder> holders = new ArrayList<>();
		try {
			List<String> names = new ArrayList<>();
			if (subListName != null)
				names.add(subListName);
			else if (parent.getSubListNames() != null)
				names.addAll(parent.getSubListNames());
			for (String name : names) {
				Iterable<? extends DataHolder> list = parent.getSubList(name);
				if (list == null)
					continue;
				for (DataHolder dh : list) {
					if (dh != null && dataClass.isInstance(dh))
						holders.add(dh);
				}
			}
		} catch (RuntimeException e) {
			logger.info("Cannot read sub list " + subListName + " of " + parent + ": " + e);
		}
		setHolders(holders);
	}

	private void setHolders(Iterable<? extends DataHolder> holders) {
		List<DataHolder> newRows = new ArrayList<>();
		Set<String> keys = new LinkedHashSet<>();
		Set<String> values = new LinkedHashSet<>();
		if (holders != null) {
			for (DataHolder dh : holders) {
				if (dh == null)
					continue;
				newRows.add(dh);
				addNames(keys, dh, true);
				addNames(values, dh, false);
			}
		}
		values.removeAll(keys);
		rows = newRows;
		keyNames = new ArrayList<>(keys);
		valueNames = new ArrayList<>(values);
		fireTableStructureChanged();
	}

	private static void addNames(Set<String> names, DataHolder dh, boolean keys) {
		try {
			Iterator<String> it = keys ? dh.getKeyNames() : dh.getValueNames();
			while (it != null && it.hasNext())
				names.add(it.next());
		} catch (UnsupportedOperationException e) {
			// holder without keys or values
		}
	}

	/** @return the holder of the row */
	public DataHolder getRowUnit(int row) {
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return keyNames.size() + valueNames.size();
	}

	@Override
	public String getColumnName(int col) {
		return col < keyNames.size() ? keyNames.get(col) : valueNames.get(col - keyNames.size());
	}

	@Override
	public Object getValueAt(int row, int col) {
		DataHolder dh = getRowUnit(row);
		if (dh == null)
			return null;
		try {
			if (col < keyNames.size())
				return dh.getKey(keyNames.get(col));
			return dh.getValue(valueNames.get(col - keyNames.size()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col >= keyNames.size();
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		DataHolder dh = getRowUnit(row);
		if (dh == null || col < keyNames.size())
			return;
		try {
			dh.setValue(valueNames.get(col - keyNames.size()), value == null ? null : value.toString());
			fireTableCellUpdated(row, col);
		} catch (UnsupportedOperationException | IllegalArgumentException e) {
			logger.info("Cannot set " + getColumnName(col) + ": " + e.getMessage());
		}
	}
}

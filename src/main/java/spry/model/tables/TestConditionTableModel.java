package spry.model.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * The test condition sets of a data store, one per row: its index and a column per condition name.
 */
public class TestConditionTableModel extends AbstractDataStoreBasedTableModel<TestConditionSet> {

	private static final long serialVersionUID = 1L;

	private List<TestConditionSet> conditions;

	public TestConditionTableModel() {
	}

	public TestConditionTableModel(RecordBasedDataStore ds) {
		super(ds);
	}

	/**
	 * Make the model of a data store and save it to the results database
	 * (unless the data store combines several files).
	 */
	public static TestConditionTableModel makeForDataStore(RecordBasedDataStore ds) {
		TestConditionTableModel model = new TestConditionTableModel();
		model.setDataStore(ds);
		if (ds != null && !(ds instanceof MultiFileDataStore))
			model.saveToDb();
		return model;
	}

	@Override
	protected void makeColumnLists() {
		List<String> names = new ArrayList<>();
		names.add("Data_File");
		names.add("Condition_Index");
		Set<String> conditionNames = dataStore == null ? null : dataStore.getAllConditionNames();
		if (conditionNames != null) {
			for (String name : conditionNames) {
				if (name != null && !name.isEmpty())
					names.add(name);
			}
		}
		columnNames = names.toArray(new String[names.size()]);
		columnTypes = new Class<?>[columnNames.length];
		columnTypes[0] = String.class;
		columnTypes[1] = Integer.class;
		for (int i = 2; i < columnTypes.length; i++)
			columnTypes[i] = String.class;

		Set<TestConditionSet> found = new TreeSet<>();
		if (dataStore != null && dataStore.getPartResultHolder() != null && dataStore.getPartResultHolder().getParts() != null) {
			for (PartInsertion part : dataStore.getPartResultHolder().getParts()) {
				Collection<TestConditionSet> sets = part == null ? null : part.getTestConditionSets();
				if (sets == null)
					continue;
				for (TestConditionSet set : sets) {
					if (set != null && !set.isEmpty())
						found.add(set);
				}
			}
		}
		conditions = new ArrayList<>(found);
	}

	/** The condition index and the data file identify a row */
	@Override
	public int getKeyColumnCount() {
		return 2;
	}

	@Override
	public int getRowCount() {
		return conditions == null ? 0 : conditions.size();
	}

	@Override
	public TestConditionSet getRowUnit(int row) {
		if (conditions == null || row < 0 || row >= conditions.size())
			return null;
		return conditions.get(row);
	}

	@Override
	protected Object getValue(int row, int col) {
		TestConditionSet set = getRowUnit(row);
		if (set == null)
			return null;
		if (col == 0)
			return dataStore == null || dataStore.getDataFileCount() == 0 ? null : dataStore.getDataFile(0).getName();
		if (col == 1)
			return set.getIndex();
		return set.getValue(columnNames[col]);
	}

	/** Test conditions come from the data and are not edited (isCellEditable is false). */
	@Override
	protected void setValue(Object newValue, int row, int col) {
	}
}

package spry.model.tables;

import java.util.ArrayList;
import java.util.List;

import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.util.NewOptionsManager;

/**
 * The Parametric Results ({@link TestResultTableModel2}) turned sideways: one row per test, with its description,
 * and one column per part. The non-test rows (part id, site, bins...) come first or last as the option
 * {@value NewOptionsManager#SHOW_NON_TEST_ROWS_FIRST} says.
 */
public class ResultsByTestTableModel extends AbstractDataStoreBasedTableModel<Test> implements TestResultBasedTableModel {

	private static final long serialVersionUID = 1L;

	static final String[] descriptionColNames = {"Test#", "Test_Name", "Type", "Unit", "Low_Limit", "High_Limit", "Scale"};
	static final Class<?>[] descriptionColTypes = {Long.class, String.class, String.class, String.class, Float.class,
			Float.class, Short.class};

	/** the parts x tests model turned sideways */
	private TestResultTableModel2 parts;

	/** per row: the column of parts */
	private int[] partCols = new int[0];

	/** per part column: the row of parts */
	private int[] partRows = new int[0];

	/** @return whether rows for the part columns and columns for the parts are shown */
	protected boolean isIncludeResults() {
		return true;
	}

	/** @return whether a multiple parametric test gets one row per pin */
	protected boolean isSplitMprPins() {
		return NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN");
	}

	@Override
	protected void makeColumnLists() {
		// The inner model asks this model whether to split MPR pins, so the Multiple and
		// Descriptions subclasses also decide the inner model's columns.
		parts = new TestResultTableModel2() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean isSplitMprPins() {
				return ResultsByTestTableModel.this.isSplitMprPins();
			}
		};
		parts.setDataStore(dataStore);

		List<Integer> testCols = new ArrayList<>();
		List<Integer> otherCols = new ArrayList<>();
		for (int c = 0; c < parts.getColumnCount(); c++) {
			// A column of the inner model counts as a test when row 0 holds a test. Other columns
			// (part id, site, bins...) become rows only when results are included.
			if (parts.getTest(0, c) != null)
				testCols.add(c);
			else if (isIncludeResults())
				otherCols.add(c);
		}
		boolean otherFirst = NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.SHOW_NON_TEST_ROWS_FIRST);
		List<Integer> cols = new ArrayList<>(otherFirst ? otherCols : testCols);
		cols.addAll(otherFirst ? testCols : otherCols);
		partCols = cols.stream().mapToInt(Integer::intValue).toArray();

		List<String> names = new ArrayList<>(List.of(descriptionColNames));
		List<Integer> rows = new ArrayList<>();
		for (int r = 0; isIncludeResults() && r < parts.getRowCount(); r++) {
			// Rows with no part are limits rows and get no column. Each kept row becomes a part
			// column named by its cell in column 3.
			if (parts.getRowUnit(r) != null) {	// not a limits row
				rows.add(r);
				names.add(String.valueOf(parts.getValueAt(r, 3)));
			}
		}
		partRows = rows.stream().mapToInt(Integer::intValue).toArray();

		columnNames = names.toArray(new String[names.size()]);
		columnTypes = new Class<?>[columnNames.length];
		// The seven description columns keep their own types. Part columns hold mixed values, so
		// they are typed Object.
		System.arraycopy(descriptionColTypes, 0, columnTypes, 0, descriptionColTypes.length);
		for (int i = descriptionColTypes.length; i < columnTypes.length; i++)
			columnTypes[i] = Object.class;
	}

	@Override
	public int getRowCount() {
		return partCols.length;
	}

	@Override
	public Test getRowUnit(int row) {
		// A row out of range gives null rather than throwing. So does a row made from a non-test
		// column.
		return row < 0 || row >= partCols.length ? null : parts.getTest(0, partCols[row]);
	}

	@Override
	public Test getTest(int row, int col) {
		// Only part columns hold results of the row's test. The description columns map to no
		// test.
		return col < descriptionColNames.length ? null : getRowUnit(row);
	}

	@Override
	protected Object getValue(int row, int col) {
		if (row < 0 || row >= partCols.length)
			return null;
		// Part column c reads inner row partRows[c - 7]. For example, column 9 is the third kept
		// part row.
		if (col >= descriptionColNames.length)
			return parts.getValueAt(partRows[col - descriptionColNames.length], partCols[row]);
		// The name comes from the inner column name, so rows without a Test (site, bins) still get
		// one.
		if (col == 1)
			return parts.getColumnName(partCols[row]);
		Test test = getRowUnit(row);
		if (test == null)
			return null;
		switch (col) {
		case 0: return test.getNumber();
		case 2: return test.getTSRTypeCode();
		case 3: return test.getUnit();
		case 4: return test.getLowLimit();
		case 5: return test.getHighLimit();
		// Only parametric tests carry a result scale.
		case 6: return test instanceof ParametricTest ? ((ParametricTest) test).getRes_scal() : null;
		}
		return null;
	}

	@Override
	protected void setValue(Object newValue, int row, int col) {
	}

	@Override
	public void clear() {
		// parts is null until makeColumnLists has run.
		if (parts != null)
			parts.clear();
		partCols = new int[0];
		partRows = new int[0];
	}

	/** The results by test with one row per pin of a multiple parametric (MPR) test. */
	public static class Multiple extends ResultsByTestTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean isSplitMprPins() {
			return true;
		}
	}

	/** One row per test with its description only. */
	public static class Descriptions extends ResultsByTestTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean isIncludeResults() {
			return false;
		}

		@Override
		protected boolean isSplitMprPins() {
			return false;
		}
	}
}

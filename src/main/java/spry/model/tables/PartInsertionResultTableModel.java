/*
 * Extends the per-part table with five result columns placed after the part columns: test time,
 * result count, failed test count, first failed test and a text listing the failed tests.
 * makeColumns joins the two column sets, and getValue hands any column below the part column count
 * to the parent.
 */
package spry.model.tables;

import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.util.StringUtils;

/**
 * The parts of a data store with a summary of their test results: test time, tests performed
 * and the tests that failed.
 */
public class PartInsertionResultTableModel extends PartTableModel {

	private static final long serialVersionUID = 1L;

	static final String[] resultColNames = {"Test_Time", "Tests_Performed", "Tests Failed Count",
			"First_Failed_Test", "Tests_Failed"};
	static final Class<?>[] resultColTypes = {Long.class, Integer.class, Integer.class, String.class, String.class};

	public PartInsertionResultTableModel() {
		// The parent constructor calls makeColumns, which resolves to the override here, so the
		// model starts with all seventeen columns.
		super();
	}

	@Override
	protected void makeColumns() {
		int partCols = partColNames.length;
		columnNames = new String[partCols + resultColNames.length];
		columnTypes = new Class<?>[columnNames.length];
		System.arraycopy(partColNames, 0, columnNames, 0, partCols);
		System.arraycopy(partColTypes, 0, columnTypes, 0, partCols);
		System.arraycopy(resultColNames, 0, columnNames, partCols, resultColNames.length);
		System.arraycopy(resultColTypes, 0, columnTypes, partCols, resultColTypes.length);
	}

	@Override
	protected Object getValue(int row, int col) {
		if (col < partColNames.length)
			return super.getValue(row, col);
		PartInsertion part = getRowUnit(row);
		if (part == null)
			return null;
		// Result columns count from zero past the twelve part columns; for example, column 15 maps
		// to case 3, the first failed test.
		switch (col - partColNames.length) {
		case 0: return part.getTestTime();
		case 1: return part.getResultCount();
		case 2: return part.getFailedTestCount();
		case 3: {
			Test first = part.getFirstFailedTest();
			return first == null ? null : first.toString();
		}
		case 4: return StringUtils.getFailedTestsString(part, false);
		}
		return null;
	}
}

package spry.ui.util;

import java.util.Set;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import spry.model.Test;
import spry.model.tables.StatSummaryTableModel;

/**
 * Shows only the rows of a statistics table whose test is one of a set of tests.
 * The filtered table model must have the rows of the StatSummaryTableModel, in the same order
 * (the model itself or a column subset of it).
 */
public class TestRowFilter extends RowFilter<TableModel, Integer> {

	private final StatSummaryTableModel model;

	private final Set<Test> tests;

	public TestRowFilter(StatSummaryTableModel model, Set<Test> tests) {
		this.model = model;
		this.tests = tests;
	}

	@Override
	public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
		if (model == null || tests == null) {
			return true;
		}
		int row = entry.getIdentifier();
		if (row < 0 || row >= model.getRowCount()) {
			return false;
		}
		Test test = model.getTest(row);
		return test != null && tests.contains(test);
	}
}

package spry.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.table.AbstractTableModel;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;

/**
 * The tests of a data store to choose from, one per row, with their counts, fail fraction and Cpk
 * from the summaries made while loading. It also keeps the tests chosen last time.
 */
public class TestSelectionTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = {"Test Number", "Test Name", "Tested", "Failed %", "Failed", "Cpk", "Unit"};

	private static final Class<?>[] COLUMN_TYPES = {Long.class, String.class, Integer.class, Float.class, Integer.class,
			Double.class, String.class};

	private final List<Test> tests = new ArrayList<>();

	private final List<BasicSummary<TesterHeadSite>> summaries = new ArrayList<>();

	private List<Test> previousSelections = null;

	/**
	 * @param ds the data store whose tests are listed (may be null: no tests)
	 * @param testFilter when not null, only the tests whose summary it accepts are listed
	 * @param parametricOnly list only parametric tests
	 */
	public TestSelectionTableModel(DataStore ds, Predicate<BasicSummary<?>> testFilter, boolean parametricOnly) {
		if (ds == null || ds.getTestHolder() == null || ds.getTestHolder().getTestList() == null) {
			return;
		}
		BasicSummaryList<TesterHeadSite> bsl = ds.getPartResultHolder() == null ? null
				: ds.getPartResultHolder().getBasicSummaryList();
		for (Test test : ds.getTestHolder().getTestList().getTests()) {
			if (test == null || (parametricOnly && !test.isParametric())) {
				continue;
			}
			BasicSummary<TesterHeadSite> bs = bsl == null ? null : bsl.getCompleteSummary(test);
			if (testFilter != null && !testFilter.test(bs)) {
				continue;
			}
			if (bs != null && bs.getCpk() == null && bs.getExecutions() > 1) {
				bs.makeCapabilities(null);
			}
			tests.add(test);
			summaries.add(bs);
		}
	}

	/** @return the tests, in row order */
	public List<Test> getTests() {
		return tests;
	}

	public List<Test> getPreviousSelections() {
		return previousSelections;
	}

	public void setPreviousSelections(List<Test> tests) {
		previousSelections = tests;
	}

	@Override
	public int getRowCount() {
		return tests.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return COLUMN_TYPES[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= tests.size()) {
			return null;
		}
		Test test = tests.get(row);
		BasicSummary<TesterHeadSite> bs = summaries.get(row);
		switch (col) {
		case 0:
			return test.getNumber();
		case 1:
			return test.getName();
		case 2:
			return bs == null ? null : bs.getExecutions();
		case 3:
			return bs == null ? null : bs.getFractionFailed();
		case 4:
			return bs == null ? null : bs.getFailures();
		case 5:
			return bs == null ? null : bs.getCpk();
		case 6:
			return test.getUnit();
		default:
			return null;
		}
	}
}

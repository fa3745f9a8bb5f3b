package spry.model.tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.SanityLimit;

/**
 * The sanity (outlier filter) limits of some tests, beside their spec limits; the filter
 * limits can be edited. Tests without given limits start from the default limits of their
 * summary in the data store.
 */
public class SanityLimitsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	static final String[] colNames = {"Test #", "Test Name", "Unit", "Low Limit", "High Limit",
			"Filter Low", "Filter High"};
	static final Class<?>[] colTypes = {Long.class, String.class, String.class, Float.class, Float.class,
			Double.class, Double.class};

	private final List<Test> tests;
	private final Map<Test, Double> lows = new HashMap<>();
	private final Map<Test, Double> highs = new HashMap<>();

	/**
	 * @param tests the tests shown
	 * @param limits the present limits by test (may be null or lack tests)
	 * @param ds the data store whose summaries give default limits (may be null)
	 */
	public SanityLimitsTableModel(List<Test> tests, Map<Test, SanityLimit> limits, DataStore ds) {
		this.tests = tests == null ? new ArrayList<>() : new ArrayList<>(tests);
		for (Test test : this.tests) {
			SanityLimit limit = limits == null ? null : limits.get(test);
			if (limit == null)
				limit = makeDefault(test, ds);
			if (limit != null) {
				lows.put(test, limit.getLow());
				highs.put(test, limit.getHigh());
			}
		}
	}

	private static SanityLimit makeDefault(Test test, DataStore ds) {
		if (ds == null || ds.getPartResultHolder() == null || ds.getPartResultHolder().getBasicSummaryList() == null)
			return null;
		BasicSummary<?> bs = ds.getPartResultHolder().getBasicSummaryList().getCompleteSummary(test);
		return bs == null ? null : SanityLimit.makeDefaultSanityLimits(bs);
	}

	/** @return the limits as edited, or null for a test not in the table */
	public SanityLimit getSanityLimits(Test test) {
		if (!tests.contains(test))
			return null;
		return new SanityLimit(lows.get(test), highs.get(test));
	}

	@Override
	public int getRowCount() {
		return tests.size();
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return colTypes[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= tests.size())
			return null;
		Test test = tests.get(row);
		switch (col) {
		case 0: return test.getNumber();
		case 1: return test.getName();
		case 2: return test.getUnit();
		case 3: return test.getLowLimit();
		case 4: return test.getHighLimit();
		case 5: return lows.get(test);
		case 6: return highs.get(test);
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 5 || col == 6;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (row < 0 || row >= tests.size() || !isCellEditable(row, col))
			return;
		Double limit;
		if (value == null || value.toString().trim().isEmpty())
			limit = null;
		else if (value instanceof Number)
			limit = ((Number) value).doubleValue();
		else {
			try {
				limit = Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return;
			}
		}
		(col == 5 ? lows : highs).put(tests.get(row), limit);
		fireTableCellUpdated(row, col);
	}
}

package spry.model.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.model.Pin;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.FlyweightResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.model.test.TestResultList;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * The part x test matrix of a data store's results: one row per part (or per part and test
 * condition), one column per test, or per pin of a multiple parametric (MPR) test when pins
 * are split. The results of a row are looked up when the row is first used; the most recently
 * used rows are kept.
 */
public class PartTestMatrix {

	private static final Logger logger = Logger.getLogger("spry.model.tables");

	/** Upper bound of result cells kept in the row cache */
	private static final int CACHED_CELLS = 2000000;

	private final boolean useConditions;

	private List<PartInsertion> rowParts = new ArrayList<>();
	private List<TestConditionSet> rowConditions = new ArrayList<>();

	/* per column */
	private Test[] rowTests = new Test[0];
	private Integer[] rowPins = new Integer[0];
	private int[] rowPinIndexes = new int[0];
	private String[] colNames = new String[0];

	private Map<Test, List<Integer>> testColumns = new HashMap<>();

	private final Map<Integer, TestResult[]> rowCache;

	private final TestResultHolder testResultHolder;

	/**
	 * @param ds the data store
	 * @param includeSuperseded whether parts superseded by a retest get a row
	 * @param useConditions whether a part gets one row per test condition set
	 * @param splitMprPins whether a multiple parametric test gets one column per pin
	 * @param testFilter the tests to show (null for all)
	 * @param partFilter the parts to show (null for all)
	 */
	public PartTestMatrix(RecordBasedDataStore ds, boolean includeSuperseded, boolean useConditions,
			boolean splitMprPins, Predicate<BasicSummary<?>> testFilter, PartFilter partFilter) {
		this.useConditions = useConditions;
		this.testResultHolder = ds == null ? null : ds.getTestResultHolder();
		if (ds != null) {
			makeColumns(ds, splitMprPins, testFilter);
			makeRows(ds, includeSuperseded, partFilter);
		}
		final int maxRows = Math.max(16, CACHED_CELLS / Math.max(1, rowTests.length));
		rowCache = new LinkedHashMap<Integer, TestResult[]>(64, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, TestResult[]> eldest) {
				return size() > maxRows;
			}
		};
	}

	private void makeColumns(RecordBasedDataStore ds, boolean splitMprPins, Predicate<BasicSummary<?>> testFilter) {
		List<Test> tests = new ArrayList<>();
		if (ds.getTestHolder() != null && ds.getTestHolder().getTestList() != null)
			tests = TestFilter.getDataStoreTestsFromFilter(ds, testFilter, ds.getTestHolder().getTestList().getTests());
		tests.sort(SortUtils.getTestSorter());

		boolean numberInName = NewOptionsManager.getInstance().optionIsTrue("Include Test Number in Displayed Test Name");
		List<Test> colTests = new ArrayList<>();
		List<Integer> pins = new ArrayList<>();
		List<Integer> pinIndexes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (Test test : tests) {
			if (test == null)
				continue;
			String name = numberInName || test.getName() == null ? test.toString() : test.getName();
			int[] rtnIndexes = null;
			if (splitMprPins && test instanceof MultipleParametricTest)
				rtnIndexes = ((MultipleParametricTest) test).getDefaultRtn_indx();
			List<Integer> cols = new ArrayList<>();
			if (rtnIndexes == null || rtnIndexes.length == 0) {
				cols.add(colTests.size());
				colTests.add(test);
				pins.add(null);
				pinIndexes.add(-1);
				names.add(name);
			} else {
				for (int i = 0; i < rtnIndexes.length; i++) {
					Pin pin = test.getPinMap() == null ? null : test.getPinMap().get(rtnIndexes[i]);
					cols.add(colTests.size());
					colTests.add(test);
					pins.add(rtnIndexes[i]);
					pinIndexes.add(i);
					names.add(name + " " + (pin == null ? "Pin " + rtnIndexes[i] : StringUtils.formatPinName(pin)));
				}
			}
			testColumns.put(test, cols);
		}
		rowTests = colTests.toArray(new Test[colTests.size()]);
		rowPins = pins.toArray(new Integer[pins.size()]);
		rowPinIndexes = pinIndexes.stream().mapToInt(Integer::intValue).toArray();
		colNames = names.toArray(new String[names.size()]);
	}

	private void makeRows(RecordBasedDataStore ds, boolean includeSuperseded, PartFilter partFilter) {
		PartResultHolder prh = ds.getPartResultHolder();
		if (prh == null || prh.getParts() == null)
			return;
		for (PartInsertion part : prh.getParts()) {
			if (part == null || (!includeSuperseded && part.isSuperseded()))
				continue;
			if (partFilter != null && !partFilter.test(part))
				continue;
			Collection<TestConditionSet> conditions = useConditions ? part.getTestConditionSets() : null;
			if (conditions == null || conditions.isEmpty()) {
				rowParts.add(part);
				rowConditions.add(null);
			} else {
				for (TestConditionSet condition : conditions) {
					rowParts.add(part);
					rowConditions.add(condition);
				}
			}
		}
		logger.fine("Part test matrix with " + rowParts.size() + " rows and " + rowTests.length + " columns");
	}

	/** Forget all rows, columns and cached results. */
	public synchronized void clear() {
		rowCache.clear();
		rowParts = new ArrayList<>();
		rowConditions = new ArrayList<>();
		rowTests = new Test[0];
		rowPins = new Integer[0];
		rowPinIndexes = new int[0];
		colNames = new String[0];
		testColumns = new HashMap<>();
	}

	public int getRowCount() {
		return rowParts.size();
	}

	public int getColumnCount() {
		return rowTests.length;
	}

	/** @return the column names, one per column */
	public String[] getColNames() {
		return colNames;
	}

	/** @return the test of each column (the MPR test itself for its pin columns) */
	public Test[] getRowTests() {
		return rowTests;
	}

	/** @return the pin (index into the test's pin map) of each column, null for columns without a pin */
	public Integer[] getRowPins() {
		return rowPins;
	}

	/** @return the index into the MPR results of each column, -1 for columns without a pin */
	public int[] getRowPinIndexes() {
		return rowPinIndexes;
	}

	public PartInsertion getPart(int row) {
		if (row < 0 || row >= rowParts.size())
			return null;
		return rowParts.get(row);
	}

	public Test getTest(int col) {
		if (col < 0 || col >= rowTests.length)
			return null;
		return rowTests[col];
	}

	/** @return the test condition set of the row, null when rows are not split by condition */
	public TestConditionSet getTestConditions(int row) {
		if (row < 0 || row >= rowConditions.size())
			return null;
		return rowConditions.get(row);
	}

	/** @return the result of the row's part for the column's test (or pin), or null */
	public TestResult getResult(int row, int col) {
		if (col < 0 || col >= rowTests.length)
			return null;
		TestResult[] results = getRowResults(row);
		return results == null ? null : results[col];
	}

	private synchronized TestResult[] getRowResults(int row) {
		if (row < 0 || row >= rowParts.size())
			return null;
		TestResult[] results = rowCache.get(row);
		if (results != null)
			return results;
		results = new TestResult[rowTests.length];
		PartInsertion part = rowParts.get(row);
		TestConditionSet condition = rowConditions.get(row);
		// the store's holder maps a column's test to the part's own (a combined test of several files)
		for (Test test : testColumns.keySet())
			placeResult(results, test, testResultHolder.getResultForPart(test, part), condition);
		rowCache.put(row, results);
		return results;
	}

	private void placeResult(TestResult[] results, Test test, TestResult tr, TestConditionSet condition) {
		if (tr == null)
			return;
		List<Integer> cols = testColumns.get(test);
		if (cols == null)
			return;
		if (useConditions && condition != null) {
			if (tr instanceof TestResultList) {
				tr = ((TestResultList) tr).getResultForCondition(condition);
			} else {
				TestConditionSet resultCondition = tr.getTestConditionN(0);
				if (resultCondition == null)
					resultCondition = TestConditionSet.emptyTestCondition;
				if (!condition.equals(resultCondition))
					tr = null;
			}
			if (tr == null)
				return;
		}
		for (int col : cols) {
			int pinIndex = rowPinIndexes[col];
			if (pinIndex < 0) {
				results[col] = tr;
				continue;
			}
			TestResult pinResult = tr instanceof TestResultList ? ((TestResultList) tr).getLatestResult() : tr;
			if (pinResult != null && pinResult.getResultCount() > pinIndex) {
				MultipleParametricTest mpt = (MultipleParametricTest) rowTests[col];
				results[col] = new FlyweightResult(pinResult, pinResult.getResultN(pinIndex),
						mpt.getPinSpecificTestForRawIndex(pinIndex));
			}
		}
	}
}

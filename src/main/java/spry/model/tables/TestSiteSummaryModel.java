/*
 * Builds a table of failing tests, with one row per summary group and test that has at least one
 * failure. addSummariesToList, an override of the base hook, adds failures, first fails and
 * executions from basic summaries into a sorted group-by-test table of long triples. The
 * constructor calls makeLists and then keeps, as rows, the cells whose failure count is above
 * zero. getValueAt reads a row's triple and formats it. The bin columns are worked out on each
 * call from the optional test-to-bin mapping.
 */
package spry.model.tables;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.Test;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestBinMapping;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.util.NewOptionsManager;

/**
 * The tests that failed, per summary group (site, and lot/sublot when those options are set):
 * failure counts and the soft and hard bins the failing test leads to.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TestSiteSummaryModel extends SummaryModel<BasicSummary<?>> {

	static final String[] colNames = {"Test #", "Test Name", "Group", "Failures", "Fail %", "First Fails",
			"Executions", "Soft Bins", "Hard Bins"};
	static final Class<?>[] colClasses = {Long.class, String.class, String.class, Long.class, String.class,
			Long.class, Long.class, String.class, String.class};

	// These are indexes into the three-value long array kept for each group and test.
	private static final int FAILURES = 0;
	private static final int FIRST_FAILS = 1;
	private static final int EXECUTIONS = 2;

	// The option is read once, when the model is built; when it is false, superseded failures and
	// executions are subtracted from the counts.
	private final boolean excludeSuperseded = !NewOptionsManager.getInstance()
			.optionIsTrue("Include Original Results of Retested Parts in Counts");

	/** failures, first fails and executions by group and test */
	private final Table<SummaryGroup, Test, long[]> counts = TreeBasedTable.create();

	private final List<SummaryGroup> rowGroups = new ArrayList<>();
	private final List<Test> rowTests = new ArrayList<>();

	private TestBinMapping testBinMapping = null;

	private final DecimalFormat pctFormat = new DecimalFormat("0.00%");

	/**
	 * @param useSiteSummaries whether failures are shown per site
	 * @param liList the lot insertions
	 */
	public TestSiteSummaryModel(boolean useSiteSummaries, List<LotInsertion> liList) {
		super(NewOptionsManager.getInstance().optionIsTrue("Include Lots"),
				NewOptionsManager.getInstance().optionIsTrue("Include Sublots"), useSiteSummaries);
		// With no lot insertions, no counts are made and the table has no rows.
		if (liList == null)
			return;
		makeLists(new BasicSummaryList<SummaryGroup>(), liList, bs -> true);
		// TreeBasedTable iterates in sorted group order and then test order, so rows of one group
		// stay together.
		for (Table.Cell<SummaryGroup, Test, long[]> cell : counts.cellSet()) {
			if (cell.getValue()[FAILURES] > 0) {
				rowGroups.add(cell.getRowKey());
				rowTests.add(cell.getColumnKey());
			}
		}
	}

	@Override
	protected SummaryList getSummaryList(LotInsertion li) {
		return li == null ? null : li.getBasicSummaryList();
	}

	/**
	 * Adds the test summaries of one lot insertion to the counts, per site when sites are
	 * included and the insertion has site summaries.
	 */
	@Override
	protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
			Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
		if (groupBsl == null)
			return;
		// Counts are split by site only when site-specific summaries exist; otherwise the combined
		// summaries all go to the given group.
		boolean bySite = includeSite && !groupBsl.getAllSpecificSummaries().isEmpty();
		Collection<Object> summaries = bySite ? groupBsl.getAllSpecificSummaries() : groupBsl.getCombinedSummaries().values();
		for (Object o : summaries) {
			BasicSummary<?> bs = (BasicSummary<?>) o;
			if (bs == null || bs.getTest() == null || !shouldInclude.apply(bs))
				continue;
			SummaryGroup useGroup = group;
			if (bySite) {
				Object ths = bs.getSummaryGroup();
				// In per-site mode, summaries without a real tester head/site, or with the default
				// one, are dropped.
				if (!(ths instanceof TesterHeadSite) || ths == TesterHeadSite.defaultHeadSite)
					continue;
				// This is a fresh key carrying the lot, sublot and multiple-lots flag plus the
				// site; since TreeBasedTable finds keys by ordering, groups that compare equal
				// share one count array.
				useGroup = new SummaryGroup();
				useGroup.setLot(group.getLot());
				useGroup.setSubLotLabel(group.getSubLotLabel());
				useGroup.setThs((TesterHeadSite) ths);
				useGroup.multipleLotsExist = group.multipleLotsExist;
			}
			long[] values = counts.get(useGroup, bs.getTest());
			if (values == null) {
				values = new long[3];
				counts.put(useGroup, bs.getTest(), values);
			}
			// For example, 10 failures with 3 superseded adds 7 when superseded results are
			// excluded; first fails are never adjusted.
			values[FAILURES] += bs.getFailures() - (excludeSuperseded ? bs.getSupersededFailures() : 0);
			values[FIRST_FAILS] += bs.getFirstFailed();
			values[EXECUTIONS] += bs.getExecutions() - (excludeSuperseded ? bs.getSupersededExecutions() : 0);
		}
	}

	@Override
	protected Comparator getComparator() {
		return new Comparator<ResultsSummary<?, ?>>() {
			@Override
			public int compare(ResultsSummary<?, ?> s1, ResultsSummary<?, ?> s2) {
				// The summary key is cast to Test, and null summaries sort after all others.
				Test t1 = s1 == null ? null : (Test) s1.getSummaryKey();
				Test t2 = s2 == null ? null : (Test) s2.getSummaryKey();
				if (t1 == null)
					return t2 == null ? 0 : 1;
				if (t2 == null)
					return -1;
				return t1.compareTo(t2);
			}
		};
	}

	/** @param mapping which soft bins each failing test leads to; shown in the bin columns */
	public void setTestBinMapping(TestBinMapping mapping) {
		this.testBinMapping = mapping;
	}

	public int getSoftBinIndex() {
		return 7;
	}

	public int getHardBinIndex() {
		return 8;
	}

	@Override
	public int getRowCount() {
		return rowTests.size();
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int col) {
		// When rows are grouped only by site, the group column is labelled "Site".
		if (col == 2 && includeSite && !includeLot && !includeSubLot)
			return "Site";
		return colNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return colClasses[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= rowTests.size())
			return null;
		Test test = rowTests.get(row);
		SummaryGroup group = rowGroups.get(row);
		long[] values = counts.get(group, test);
		switch (col) {
		case 0: return test.getNumber();
		case 1: return test.getName();
		case 2: {
			String label = group.toString();
			// A group with an empty label, as when nothing splits the rows, shows "All".
			return label.isEmpty() ? "All" : label;
		}
		case 3: return values[FAILURES];
		// For example, 7 failures in 200 executions gives "3.50%"; with no executions the cell is
		// null, which avoids dividing by zero.
		case 4: return values[EXECUTIONS] <= 0 ? null : pctFormat.format((double) values[FAILURES] / values[EXECUTIONS]);
		case 5: return values[FIRST_FAILS];
		case 6: return values[EXECUTIONS];
		// Soft bin numbers are joined with commas in TreeSet order; with no mapping the result is
		// an empty string.
		case 7: return getSoftBins(test).stream().map(b -> String.valueOf(b.getNumber())).collect(Collectors.joining(","));
		case 8: {
			// The TreeSet removes hard bins shared by several soft bins and sorts them in
			// ascending order.
			Set<Integer> hardBins = new TreeSet<>();
			for (SoftBin sb : getSoftBins(test)) {
				if (sb.getRelatedHardBin() != null && sb.getRelatedHardBin().getNumber() != null)
					hardBins.add(sb.getRelatedHardBin().getNumber());
			}
			return hardBins.stream().map(String::valueOf).collect(Collectors.joining(","));
		}
		}
		return null;
	}

	private Set<SoftBin> getSoftBins(Test test) {
		Set<SoftBin> bins = testBinMapping == null ? null : testBinMapping.getBinCandidates(test);
		// The candidates are copied into a new TreeSet, so the mapping's own set is never changed
		// here and the results come out sorted.
		return bins == null ? new TreeSet<>() : new TreeSet<>(bins);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Every cell is read-only.
		return false;
	}

	/** Summary counts are not edited here. */
	@Override
	public void setValueAt(Object value, int row, int col) {
	}
}

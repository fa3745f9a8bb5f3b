/*
 * Builds a read-only table of part counts per hard or soft bin and summary group. The constructor
 * passes the lot insertions to the inherited makeLists, and addSummariesToList adds their bin
 * summary counts into a bin-by-group table. From that table the constructor derives the sorted
 * column groups, the per-group totals and the bins to show. getValueAt then reads each cell from
 * these. Column 0 holds the bin and column 1 its name; each group then takes an even count column
 * followed by an odd percent column.
 */
package spry.model.tables;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JTable;

import com.google.common.collect.TreeBasedTable;

import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.bin.Bin;
import spry.model.bin.BinHardnessMatcher;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.util.NewOptionsManager;

/**
 * Part counts per bin (rows) and summary group (site, lot, sublot; a count and a percent column each),
 * taken from the bin summaries of the lot insertions.
 *
 * @param <B> HardBin or SoftBin
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BinSiteSummaryModel<B extends Bin<B>> extends SummaryModel<BinSummary<B, ?>> {

	private final boolean useHardBins;

	// Read once per model; when the option is off, superseded parts are subtracted from every bin
	// count.
	private final boolean excludeSuperseded = !NewOptionsManager.getInstance()
			.optionIsTrue("Include Original Results of Retested Parts in Counts");

	private final boolean showEmpty = NewOptionsManager.getInstance().optionIsTrue("Show Empty Bins");

	/** part count by bin and group */
	private final TreeBasedTable<B, SummaryGroup, Long> counts = TreeBasedTable.create();

	private List<B> bins = new ArrayList<>();
	private List<SummaryGroup> groups = new ArrayList<>();
	private Map<SummaryGroup, Long> groupTotals = new TreeMap<>();

	/**
	 * @param liList the lot insertions
	 * @param lot whether lots get their own columns
	 * @param sublot whether sublots (wafers) get their own columns
	 * @param site whether sites get their own columns
	 * @param useHardBins hard bins if true, else soft bins
	 */
	public BinSiteSummaryModel(List<LotInsertion> liList, boolean lot, boolean sublot, boolean site, boolean useHardBins) {
		super(lot, sublot, site);
		this.useHardBins = useHardBins;
		// With no lot insertions the lists stay empty, giving zero rows and two columns.
		if (liList == null)
			return;
		makeLists(new BinSummaryList<SummaryGroup, B>(), liList, new BinHardnessMatcher(useHardBins));
		// The table's column keys are sorted, so the group columns appear in SummaryGroup order.
		groups = new ArrayList<>(counts.columnKeySet());
		for (B bin : counts.rowKeySet()) {
			long binTotal = 0;
			for (Map.Entry<SummaryGroup, Long> e : counts.row(bin).entrySet()) {
				binTotal += e.getValue();
				// Totals include bins that the next check may hide, so each percentage is taken
				// over all of the group's parts.
				groupTotals.merge(e.getKey(), e.getValue(), Long::sum);
			}
			// A bin whose counts sum to 0, such as one holding only superseded parts, is shown
			// only with "Show Empty Bins".
			if (showEmpty || binTotal > 0)
				bins.add(bin);
		}
	}

	@Override
	protected SummaryList getSummaryList(LotInsertion li) {
		if (li == null)
			return null;
		return useHardBins ? li.getHardBinSummaries() : li.getSoftBinSummaries();
	}

	/**
	 * Adds the counts of one lot insertion's bin summaries to the count table, per site when sites
	 * are included and the insertion has site summaries.
	 */
	@Override
	protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
			Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
		if (groupBsl == null)
			return;
		// Counts are split by site only when the insertion has site summaries; otherwise the
		// combined summaries are added to the group itself.
		boolean bySite = includeSite && !groupBsl.getAllSpecificSummaries().isEmpty();
		Collection<Object> summaries = bySite ? groupBsl.getAllSpecificSummaries() : groupBsl.getCombinedSummaries().values();
		for (Object o : summaries) {
			BinSummary<B, ?> bs = (BinSummary<B, ?>) o;
			if (bs == null || bs.getBin() == null || !shouldInclude.apply(bs))
				continue;
			SummaryGroup useGroup = group;
			if (bySite) {
				Object ths = bs.getSummaryGroup();
				// The 255/255 all-sites summary is skipped so that it is not counted again as a
				// site column.
				if (!(ths instanceof TesterHeadSite) || ths == TesterHeadSite.defaultHeadSite)
					continue;
				// A fresh group per summary works because the tree table merges groups that
				// compare as equal into one cell.
				useGroup = new SummaryGroup();
				useGroup.setLot(group.getLot());
				useGroup.setSubLotLabel(group.getSubLotLabel());
				useGroup.setThs((TesterHeadSite) ths);
				useGroup.multipleLotsExist = group.multipleLotsExist;
			}
			// A bin with 10 parts, 2 of them superseded, adds 8 when superseded parts are
			// excluded.
			long count = bs.getTotalPartsInBin() - (excludeSuperseded ? bs.getSupersededPartsInBin() : 0);
			Long old = counts.get(bs.getBin(), useGroup);
			// Counts add up, since several lot insertions can reach the same bin and group.
			counts.put(bs.getBin(), useGroup, (old == null ? 0L : old) + count);
		}
	}

	@Override
	protected Comparator getComparator() {
		return new Comparator<ResultsSummary<?, ?>>() {
			@Override
			public int compare(ResultsSummary<?, ?> s1, ResultsSummary<?, ?> s2) {
				// Orders summaries by their bin keys, with null summaries or keys sorted last.
				B b1 = s1 == null ? null : (B) s1.getSummaryKey();
				B b2 = s2 == null ? null : (B) s2.getSummaryKey();
				if (b1 == null)
					return b2 == null ? 0 : 1;
				if (b2 == null)
					return -1;
				return b1.compareTo(b2);
			}
		};
	}

	/**
	 * Size the columns to their headers.
	 */
	public void configColumns(JTable table) {
		if (table == null || table.getTableHeader() == null)
			return;
		FontMetrics fm = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			Object header = table.getColumnModel().getColumn(i).getHeaderValue();
			int width = fm.stringWidth(header == null ? "" : header.toString()) + 20;
			// The width is the header text plus 20 pixels, but at least 150 for the name column
			// and 70 for the others.
			TableUtils.fixColumn(table, i, Math.max(width, i == 1 ? 150 : 70));
		}
	}

	@Override
	public int getRowCount() {
		return bins.size();
	}

	@Override
	public int getColumnCount() {
		// For example, 3 groups give 2 + 6 = 8 columns.
		return 2 + 2 * groups.size();
	}

	@Override
	public String getColumnName(int col) {
		String prefix = useHardBins ? "Hard " : "Soft ";
		if (col == 0)
			return prefix + "Bin #";
		if (col == 1)
			return prefix + "Bin Name";
		SummaryGroup group = getGroup(col);
		String label = group == null ? "" : group.toString();
		if (label.isEmpty())
			label = "Total";
		return label + (col % 2 == 0 ? " Count" : " %");
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col == 0)
			return Bin.class;
		if (col == 1)
			return String.class;
		return col % 2 == 0 ? Long.class : Double.class;
	}

	private SummaryGroup getGroup(int col) {
		// Column 2 or 3 maps to group 0 and column 5 to group 1; columns below 2 give a negative
		// index and null.
		int index = (col - 2) / 2;
		return index >= 0 && index < groups.size() ? groups.get(index) : null;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < 0 || row >= bins.size())
			return null;
		B bin = bins.get(row);
		if (col == 0)
			return bin;
		if (col == 1)
			return bin.getName();
		SummaryGroup group = getGroup(col);
		if (group == null)
			return null;
		Long count = counts.get(bin, group);
		if (count == null)
			count = 0L;
		if (col % 2 == 0)
			return count;
		Long total = groupTotals.get(group);
		// A group with no parts has no percentage, which avoids dividing by zero.
		if (total == null || total == 0)
			return null;
		// The value is a fraction, not a percent: 8 of 40 parts gives 0.2.
		return (double) count / total;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/** Summary counts are not edited here. */
	@Override
	public void setValueAt(Object value, int row, int col) {
	}
}

package spry.model.bin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import spry.model.util.SummaryList;

/**
 * Part counts per bin, per summary group (site) and combined over all groups. The summaries held are the
 * list's own: values added are copied in, never kept, so adding the summaries of several lists to one sums them.
 *
 * @param <G> summary group class (TesterHeadSite for a lot insertion)
 * @param <B> bin class
 */
public class BinSummaryList<G, B extends Bin<B>> extends SummaryList<G, B, BinSummary<B, G>> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<B, Map<G, BinSummary<B, G>>> groupSummaries = new TreeMap<>();
	private final Map<B, BinSummary<B, G>> combinedSummaries = new TreeMap<>();

	public BinSummaryList() {
	}

	private BinSummary<B, G> combined(B bin) {
		return combinedSummaries.computeIfAbsent(bin, b -> new BinSummary<>(null, b));
	}

	private BinSummary<B, G> specific(G group, B bin) {
		return groupSummaries.computeIfAbsent(bin, b -> new LinkedHashMap<>())
			.computeIfAbsent(group, g -> new BinSummary<>(g, bin));
	}

	/**
	 * Counts a part in the bin for its site and in the combined count. A null bin is not counted.
	 */
	public synchronized void incrementBin(G group, B bin) {
		if (bin == null) {
			return;
		}
		if (group != null) {
			specific(group, bin).incrementTotal();
		}
		combined(bin).incrementTotal();
	}

	/**
	 * Counts a part of the bin as superseded (retested) for its site and in the combined count.
	 */
	public synchronized void incrementSuperseded(G group, B bin) {
		if (bin == null) {
			return;
		}
		if (group != null) {
			specific(group, bin).incrementSuperseded();
		}
		combined(bin).incrementSuperseded();
	}

	/**
	 * Takes the count of a bin summary record (HBR/SBR) for the site when it is greater than the count made
	 * from the parts, so that files holding only summaries show their counts; the combined count follows.
	 */
	public synchronized void addValueIfGreater(B bin, G group, BinSummary<B, G> summary) {
		if (summary == null) {
			return;
		}
		if (bin == null) {
			bin = summary.getBin();
		}
		if (bin == null) {
			return;
		}
		BinSummary<B, G> current = group == null ? combined(bin) : specific(group, bin);
		long delta = summary.getTotalPartsInBin() - current.getTotalPartsInBin();
		if (delta > 0) {
			current.setTotalPartsInBin(summary.getTotalPartsInBin());
			if (group != null) {
				BinSummary<B, G> all = combined(bin);
				all.setTotalPartsInBin(all.getTotalPartsInBin() + delta);
			}
		}
	}

	/**
	 * Adds the counts of a summary to the key's summary for the group (when not null) and to its combined one.
	 */
	@Override
	public synchronized void addValue(B key, G group, BinSummary<B, G> summary) {
		if (key == null && summary != null) {
			key = summary.getBin();
		}
		if (key == null || summary == null) {
			return;
		}
		if (group != null) {
			specific(group, key).add(summary);
		}
		combined(key).add(summary);
	}

	/**
	 * @return the summary of the bin for the group; the combined one when the group is null
	 */
	public synchronized BinSummary<B, G> get(B bin, G group) {
		if (group == null) {
			return combinedSummaries.get(bin);
		}
		Map<G, BinSummary<B, G>> byGroup = groupSummaries.get(bin);
		return byGroup == null ? null : byGroup.get(group);
	}

	/**
	 * @return the summaries over all groups, by bin
	 */
	@Override
	public Map<B, BinSummary<B, G>> getCombinedSummaries() {
		return combinedSummaries;
	}

	/**
	 * @return the summaries of each bin in each group
	 */
	@Override
	public synchronized Collection<BinSummary<B, G>> getAllSpecificSummaries() {
		List<BinSummary<B, G>> all = new ArrayList<>();
		groupSummaries.values().forEach(m -> all.addAll(m.values()));
		return all;
	}

	/**
	 * @return every bin counted, sorted by number
	 */
	public synchronized Set<B> getAllBins() {
		Set<B> bins = new TreeSet<>(combinedSummaries.keySet());
		bins.addAll(groupSummaries.keySet());
		return bins;
	}

	/**
	 * @return every group (site) with a count
	 */
	public synchronized Set<G> getAllTesterHeadSites() {
		Set<G> groups = new LinkedHashSet<>();
		groupSummaries.values().forEach(m -> groups.addAll(m.keySet()));
		return groups;
	}

	public synchronized void clear() {
		groupSummaries.clear();
		combinedSummaries.clear();
	}
}

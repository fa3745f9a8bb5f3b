package spry.model.test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import spry.model.Test;
import spry.model.bin.SoftBin;

/**
 * Which soft bins the parts go to whose first failing test is a given test. Built while a file
 * is loaded (one entry per failing part); {@link #mergeBinCandidates()} then makes the candidate
 * sets, also joining tests with the same number and name (e.g. from several programs).
 */
public class TestBinMapping {

	private final Table<Test, SoftBin, Integer> failCounts = HashBasedTable.create();
	private Map<Test, Set<SoftBin>> candidates = Maps.newHashMap();

	public TestBinMapping() {
	}

	/**
	 * Record that a part whose first failing test is <code>test</code> was binned to <code>bin</code>.
	 *
	 * @param newFailBin the number of the bin given by the program itself to parts that fail; such
	 *                   parts tell nothing about the mapping and are ignored
	 */
	public synchronized void addBinToFailedTest(SoftBin bin, Test test, int newFailBin) {
		if (bin == null || test == null || bin.getNumber() == null || bin.getNumber() == newFailBin) {
			return;
		}
		Integer count = failCounts.get(test, bin);
		failCounts.put(test, bin, count == null ? 1 : count + 1);
		candidates.computeIfAbsent(test, t -> Sets.newHashSet()).add(bin);
	}

	/** @return the soft bins that parts failing first on the test went to, or null if none */
	public synchronized Set<SoftBin> getBinCandidates(Test test) {
		Set<SoftBin> bins = candidates.get(test);
		return bins == null ? null : Collections.unmodifiableSet(bins);
	}

	/** Build the candidate sets, joining those of tests with the same number and name. */
	public synchronized void mergeBinCandidates() {
		Map<String, Set<SoftBin>> byTestId = Maps.newHashMap();
		for (Test test : failCounts.rowKeySet()) {
			byTestId.computeIfAbsent(test.getNumber() + "\t" + test.getName(), k -> Sets.newHashSet())
				.addAll(failCounts.row(test).keySet());
		}
		Map<Test, Set<SoftBin>> merged = Maps.newHashMap();
		for (Test test : failCounts.rowKeySet()) {
			merged.put(test, byTestId.get(test.getNumber() + "\t" + test.getName()));
		}
		candidates = merged;
	}

	public synchronized void clear() {
		failCounts.clear();
		candidates = Maps.newHashMap();
	}
}

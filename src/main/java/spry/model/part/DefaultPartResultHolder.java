package spry.model.part;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;

/**
 * Keeps the parts of a lot insertion in the order they were added, indexed by part index, and summarizes
 * test results per test and site.
 */
public class DefaultPartResultHolder implements PartResultHolder, Serializable {
	private static final long serialVersionUID = 1L;

	private final LotInsertion insertion;
	private final List<PartInsertion> parts = new ArrayList<>();
	private final Map<Integer, PartInsertion> partsByIndex = new HashMap<>();
	private BasicSummaryList<TesterHeadSite> basicSummaryList = new BasicSummaryList<>();
	private SummaryStatistics testTimeStats = new SummaryStatistics();

	public DefaultPartResultHolder(LotInsertion insertion) {
		this.insertion = insertion;
	}

	@Override
	public synchronized void addPartInsertion(PartInsertion pi) {
		if (pi == null) {
			return;
		}
		if (partsByIndex.put(pi.getIndex(), pi) != pi) {
			parts.add(pi);
			// the part's first failed test is known now, after its results were summarized
			Test first = pi.getFirstFailedTest();
			if (first != null) {
				addFirstFailed(basicSummaryList.getCompleteSummary(first));
				addFirstFailed(pi.getHeadSite() == null ? null : basicSummaryList.get(first, pi.getHeadSite()));
			}
		}
		if (pi.getTestTime() > 0) {
			testTimeStats.addValue(pi.getTestTime());
		}
	}

	private static void addFirstFailed(BasicSummary<TesterHeadSite> summary) {
		if (summary != null) {
			summary.setFirstFailed(summary.getFirstFailed() + 1);
		}
	}

	/**
	 * Adds a result to the statistics of its test, overall and for the site.
	 */
	@Override
	public void addResult(TestResult result, TesterHeadSite hs) {
		if (result != null) {
			basicSummaryList.addResult(result, hs);
		}
	}

	/**
	 * A part was superseded by a retest: it leaves the lot insertion's unique counts and its bins count it
	 * as superseded. The part itself stays in the list.
	 */
	public void supersedeOldPart(PartInsertion pi) {
		if (pi != null && insertion != null) {
			insertion.decrementCountsForRemovedPartResult(pi);
		}
	}

	@Override
	public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
		return basicSummaryList;
	}

	@Override
	public synchronized int getPartResultCount() {
		return parts.size();
	}

	@Override
	public Collection<PartInsertion> getParts() {
		return Collections.unmodifiableList(parts);
	}

	@Override
	public Stream<PartInsertion> getPartsForWafer(Wafer wafer) {
		return parts.stream().filter(p -> p != null && Objects.equals(p.getWafer(), wafer));
	}

	@Override
	public synchronized PartInsertion getResult(int index) {
		return partsByIndex.get(index);
	}

	/**
	 * @return statistics of the test times (PRR.TEST_T, ms) of the parts that have one
	 */
	public SummaryStatistics getTestTimeStats() {
		return testTimeStats;
	}

	public synchronized void clear() {
		parts.clear();
		partsByIndex.clear();
		basicSummaryList.clear();
		testTimeStats = new SummaryStatistics();
	}
}

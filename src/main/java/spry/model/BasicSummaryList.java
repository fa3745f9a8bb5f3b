package spry.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.model.util.SummaryList;

/**
 * Test statistics (BasicSummary) per test and summary group (usually the test site). The summary of a
 * test over all groups (the complete summary) is kept under the group null.
 *
 * @param <G> summary group type
 */
public class BasicSummaryList<G extends Comparable<G>> extends SummaryList<G, Test, BasicSummary<G>> {

	private static boolean generateSiteSummaries = true;

	public BasicSummaryList() {
	}

	/**
	 * @param value whether results are also summarized per group (site), not only per test
	 */
	public static void setGenerateSiteSummaries(boolean value) {
		generateSiteSummaries = value;
	}

	/**
	 * Add a result to the complete summary of its test and, if site summaries are generated, to the
	 * summary of the group; summaries are created as needed.
	 */
	public void addResult(TestResult result, G group) {
		Test test = result.getTest();
		if (test == null) {
			return;
		}
		BasicSummary<G> complete = getCompleteSummary(test);
		if (complete == null) {
			complete = new BasicSummary<>(test, null, new SummaryStatistics());
			addValue(test, null, complete);
		}
		complete.addResult(result);
		if (generateSiteSummaries && group != null) {
			BasicSummary<G> site = get(test, group);
			if (site == null) {
				site = new BasicSummary<>(test, group, new SummaryStatistics());
				addValue(test, group, site);
			}
			site.addResult(result);
		}
	}

	/**
	 * @return the summary of a test over all groups, or null
	 */
	public BasicSummary<G> getCompleteSummary(Test test) {
		return get(test, null);
	}

	/**
	 * The complete summary of a test with full statistics (median, quantiles), computed from all results
	 * of the test in the data store when the present summary lacks them.
	 */
	public BasicSummary<G> getFullySummarized(DataStore ds, Test test) {
		BasicSummary<G> current = getCompleteSummary(test);
		if (current != null && current.isMedianValid()) {
			return current;
		}
		TestResultHolder trh = ds == null ? null : ds.getTestResultHolder();
		ResultsForTest<Test, ?> results = trh == null ? null : trh.getAllResultsForTest(test);
		if (results == null) {
			return current;
		}
		BasicSummary<G> full = BasicSummary.summarizeResultsList(current, results.getResults(), test,
			current == null ? null : current.getSummaryGroup());
		if (current == null && full != null) {
			addValue(test, null, full);
		}
		return full;
	}

	/**
	 * @return all tests that have a summary
	 */
	public Collection<Test> getTests() {
		return new ArrayList<>(getAllKeys());
	}

	/**
	 * @param count the number of tests wanted
	 * @return an array of that length holding the complete summaries with the most failures, most first;
	 * unused places are null
	 */
	@SuppressWarnings("unchecked")
	public BasicSummary<G>[] getTopCumulativeFailureTests(int count) {
		BasicSummary<G>[] top = new BasicSummary[count];
		List<BasicSummary<G>> failing = new ArrayList<>();
		for (Test test : getTests()) {
			BasicSummary<G> bs = getCompleteSummary(test);
			if (bs != null && bs.getFailures() > 0) {
				failing.add(bs);
			}
		}
		failing.sort(Comparator.comparingInt((BasicSummary<G> bs) -> bs.getFailures()).reversed());
		for (int i = 0; i < count && i < failing.size(); i++) {
			top[i] = failing.get(i);
		}
		return top;
	}
}

package spry.model.test;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.util.SortUtils;

/**
 * Utility interface for filtering test lists. Pass Predicate<Test> to clients that
 * want to filter based on test properties.
 *
 */
public interface TestFilter {

	/**
	 * Standard filters for tests with limit failures and tests without limit failures.
	 */
	Predicate<BasicSummary<?>> failedTestsFilter = (bs) -> (bs != null && bs.getFailures() > 0);
	Predicate<BasicSummary<?>> excludeFailedTestsFilter = (bs) -> (bs != null && bs.getFailures() == 0);

	/**
	 * Null means "no filter", so the other one is returned as is; if both are null the result is
	 * null. Two real filters are unioned, so a summary passes if either accepts it.
	 */
	static Predicate<BasicSummary<?>> mergeTestFilters(Predicate<BasicSummary<?>> f1, Predicate<BasicSummary<?>> f2) {
		if (f1 == null) {
			return f2;
		} else if (f2 == null) {
			return f1;
		}
		boolean isUnion = true;
		return getCombinedFilter(ImmutableList.of(f1, f2), isUnion);
	}

	/**
	 * The set is captured by reference, so later changes to it change what the filter excludes. A
	 * null summary or a summary without a test always passes.
	 */
	static Predicate<BasicSummary<?>> makeExcludeTestsFilter(Set<Test> excludedTests) {
		return (bs) -> (bs == null || bs.getTest() == null || !excludedTests.contains(bs.getTest()));
	}

	static Predicate<BasicSummary<?>> makeIncludeTestsFilter(Set<Test> includedTests) {
		return (bs) -> (bs == null || bs.getTest() == null || includedTests.contains(bs.getTest()));
	}

	static Predicate<BasicSummary<?>> makeIncludeTestsFromNumberList(Collection<Long> testNumbers) {
		// Copied into a set so later changes to the caller's collection have no effect and each
		// lookup is a hash check.
		Set<Long> includeNums = new HashSet<>(testNumbers);
		return (bs) -> (bs == null || bs.getTest() == null || includeNums.contains(bs.getTest().getNumber()));
	}
	/**
	 * Get a combined Predicate that uses one of the above more atomic Predicates.
	 * @param filters A list of filters to be unioned or intersected.
	 * @param isUnion If true, union the filters; if false, intersect them.
	 * @return a combined Predicate that evaluates to "test != null && filter1 <||&&> filter2 <||&&> filter3"
	 */
	static <T> Predicate<T> getCombinedFilter(List<Predicate<T>> filters, boolean isUnion) {
		// Unlike the single filters above, a null input is always rejected here. With an empty
		// filter list a union rejects everything and an intersection accepts everything.
		return (p) -> {
			if (p == null) return false;
			for (Predicate<T> pf : filters) {
				// Based on the operand type (union or intersection), use AND/OR logic
				if (isUnion) {
					if(pf.test(p)) return true;
				} else if (!pf.test(p)) {
					return false;
				}
			}
			// If we get here with no match, the result is false for OR filter (nothing matched), true for AND filter (nothing failed)
			return !isUnion;
		};
	}

	/**
	 * Get a list of tests from the actual results data in a DataStore.
	 * @param ds The DataStore to filter.
	 * @param testFilter The test filter to apply (or null to get all tests).
	 * @param tests The tests to filter.
	 * @return The filtered list of Tests from the DataStore's result holder, in test order.
	 */
	@SuppressWarnings("unchecked")
	static List<Test> getDataStoreTestsFromFilter(DataStore ds, Predicate<BasicSummary<?>> testFilter, Collection<Test> tests) {
		// Without a store or filter, every given test is returned in the collection's own order,
		// unsorted.
		if (ds == null || testFilter == null) {
			return new ArrayList<>(tests);
		}
		BasicSummaryList<TesterHeadSite> bsl = ds.getPartResultHolder().getBasicSummaryList();
		// Tests with negative numbers are always dropped when filtering.
		return tests.stream()
		.filter((test) -> test.getNumber() >= 0 && testFilter.test(bsl.getCompleteSummary(test)))
		.sorted(SortUtils.getTestSorter())
		.collect(Collectors.toList());
	}

	/**
	 * Checks whether the test with this number and name passes the filter.
	 *
	 * @param testNum test number
	 * @param testName test name
	 * @return whether the test passes the filter
	 */
	public boolean match(long testNum, String testName);
}

/*
 * Wraps an ordered list of results and answers as one result by combining them in three ways. The
 * fail checks are true if any wrapped result is true, and the invalid, not-valid and not-executed
 * checks are true only if all are. The remaining getters and setters forward to the latest result.
 * Index-based calls map index i to the i-th wrapped result and use that result's own index 0.
 * Order of addition therefore decides both which result is latest and which condition each index
 * refers to.
 */
package spry.model.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * Several results of the same test for the same part (e.g. one per test condition), seen as one
 * result. Values are those of the wrapped results in order; the part fails the test if any of
 * them failed; everything else is that of the latest result.
 */
public class TestResultList extends AbstractTestResult {

	/**
	 * Kept in the order results were added; the last entry is the latest result.
	 */
	private final List<TestResult> results = new ArrayList<>();

	public TestResultList() {
	}

	public TestResultList(Collection<? extends TestResult> results) {
		this.results.addAll(results);
	}

	public void addResult(TestResult result) {
		// A nested list is unpacked one level, so its results join this list in order instead of
		// the list itself; null is ignored.
		if (result instanceof TestResultList) {
			results.addAll(((TestResultList) result).getResults());
		} else if (result != null) {
			results.add(result);
		}
	}

	public Collection<TestResult> getResults() {
		return Collections.unmodifiableList(results);
	}

	/** @return the result added last, or null */
	public TestResult getLatestResult() {
		return results.isEmpty() ? null : results.get(results.size() - 1);
	}

	/** @return the result tested under the condition, or null */
	public TestResult getResultForCondition(TestConditionSet condition) {
		for (TestResult tr : results) {
			if (Objects.equals(tr.getTestConditionN(0), condition)) {
				return tr;
			}
		}
		return null;
	}

	/** @return the number of results in the list */
	@Override
	public int getResultCount() {
		return results.size();
	}

	@Override
	public float getResultN(int index) {
		// Each wrapped result gives its first value, e.g. for results A (1.5) and B (2.0),
		// getResultN(1) is 2.0; an index past the end throws IndexOutOfBoundsException.
		return results.get(index).getResultValue();
	}

	@Override
	public void setResultN(int index, float result) {
		results.get(index).setResultN(0, result);
	}

	@Override
	public void setResultCount(int count) {
		// Only shrinks the list, dropping the latest results first; a count at or above the size
		// leaves it unchanged.
		while (results.size() > count) {
			results.remove(results.size() - 1);
		}
	}

	@Override
	public float getResultValue() {
		TestResult latest = getLatestResult();
		return latest == null ? Float.NaN : latest.getResultValue();
	}

	@Override
	public Test getTest() {
		TestResult latest = getLatestResult();
		return latest == null ? null : latest.getTest();
	}

	@Override
	public void setTest(Test test) {
		results.forEach(tr -> tr.setTest(test));
	}

	@Override
	public PartInsertion getPart() {
		TestResult latest = getLatestResult();
		return latest == null ? null : latest.getPart();
	}

	@Override
	public void setPart(PartInsertion part) {
		results.forEach(tr -> tr.setPart(part));
	}

	@Override
	public String getResultString() {
		TestResult latest = getLatestResult();
		return latest == null ? "" : latest.getResultString();
	}

	@Override
	public void setResultString(String resultString) {
		TestResult latest = getLatestResult();
		if (latest != null) {
			latest.setResultString(resultString);
		}
	}

	@Override
	public boolean isFailed() {
		// An empty list has no failing result, so this is false.
		return results.stream().anyMatch(TestResult::isFailed);
	}

	@Override
	public boolean isFailedInvalid() {
		// The emptiness check is needed because allMatch on an empty stream is true; without it an
		// empty list would report an invalid flag.
		return !results.isEmpty() && results.stream().allMatch(TestResult::isFailedInvalid);
	}

	@Override
	public boolean isTestFailed() {
		return results.stream().anyMatch(TestResult::isTestFailed);
	}

	@Override
	public void setTestFailed(boolean failed) {
		TestResult latest = getLatestResult();
		if (latest != null) {
			latest.setTestFailed(failed);
		}
	}

	@Override
	public boolean isTestFailedInvalid() {
		return !results.isEmpty() && results.stream().allMatch(TestResult::isTestFailedInvalid);
	}

	@Override
	public void setTestFailedInvalid(boolean failedInvalid) {
		TestResult latest = getLatestResult();
		if (latest != null) {
			latest.setTestFailedInvalid(failedInvalid);
		}
	}

	@Override
	public boolean isCompleteResultNotValid() {
		// With no results, allMatch gives true, so an empty list counts as not valid, and below as
		// not executed.
		return results.stream().allMatch(TestResult::isCompleteResultNotValid);
	}

	@Override
	public boolean isTestNotExecuted() {
		return results.stream().allMatch(TestResult::isTestNotExecuted);
	}

	@Override
	public TestConditionSet getTestConditionN(int index) {
		// An index past the end gives null rather than throwing, e.g. for the "Test Condition"
		// value of an empty list.
		return index < results.size() ? results.get(index).getTestConditionN(0) : null;
	}

	@Override
	public void setTestConditionN(int index, TestConditionSet condition) {
		if (index < results.size()) {
			results.get(index).setTestConditionN(0, condition);
		}
	}

	@Override
	public Float getLowLimit() {
		TestResult latest = getLatestResult();
		return latest == null ? null : latest.getLowLimit();
	}

	@Override
	public Float getHighLimit() {
		TestResult latest = getLatestResult();
		return latest == null ? null : latest.getHighLimit();
	}

	@Override
	public TestResult getLightweightCopy() {
		TestResultList copy = new TestResultList();
		// Going through addResult unpacks any copy that is itself a list and drops null copies.
		results.forEach(tr -> copy.addResult(tr.getLightweightCopy()));
		return copy;
	}
}

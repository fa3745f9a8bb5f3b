package spry.model.test;

import java.util.Comparator;

import spry.model.util.NumberStringSorter;

/**
 * Sorts test results by value: numeric results by their first value, others by their text.
 * Results without a usable value sort after those with one, missing results last.
 */
public class TestResultComparator implements Comparator<TestResult> {

	private static final TestResultComparator instance = new TestResultComparator();

	public static TestResultComparator getInstance() {
		return instance;
	}

	private TestResultComparator() {
	}

	@Override
	public int compare(TestResult r1, TestResult r2) {
		if (r1 == r2) {
			return 0;
		}
		if (r1 == null) {
			return 1;
		}
		if (r2 == null) {
			return -1;
		}
		boolean numeric1 = isNumeric(r1);
		boolean numeric2 = isNumeric(r2);
		if (numeric1 && numeric2) {
			return Float.compare(r1.getResultN(0), r2.getResultN(0));
		}
		if (numeric1 != numeric2) {
			return numeric1 ? -1 : 1;
		}
		String s1 = r1.getResultString();
		String s2 = r2.getResultString();
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : 1) : -1;
		}
		return NumberStringSorter.compareNumberStrings(s1, s2);
	}

	private static boolean isNumeric(TestResult r) {
		return r.getResultCount() > 0 && !r.isCompleteResultNotValid() && !Float.isNaN(r.getResultN(0));
	}
}

package spry.ext.carsem;

import java.util.Comparator;

/**
 * A test named by number and name in a TADS rule (config file JSON or database row).
 * Ordered by number, name, then kind of rule.
 */
public class TestFilterRule implements Comparable<TestFilterRule> {
	private static final Comparator<TestFilterRule> ORDER = Comparator.comparingLong(TestFilterRule::getTestNumber)
			.thenComparing(TestFilterRule::getTestName, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(r -> r.getClass().getName());

	private long testNumber;
	private String testName;

	public long getTestNumber() {
		return testNumber;
	}

	public void setTestNumber(long testNumber) {
		this.testNumber = testNumber;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	@Override
	public int compareTo(TestFilterRule o) {
		return ORDER.compare(this, o);
	}

	@Override
	public String toString() {
		return testNumber + " " + testName;
	}
}

package spry.model.test;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.util.NumberStringSorter;

/**
 * Shared parts of test results: the value names of their DataHolder view, comparison and
 * parsing of result strings, and the check of a value against the limits of a test.
 */
public abstract class AbstractTestResult implements TestResult {

	/** Value names of the DataHolder view of a test result. */
	public static final List<String> valueNames = ImmutableList.of("Test#", "Test_Name", "Test Condition",
		"Test_Head", "Test_Site", "Result", "Passed");

	/**
	 * Compare a result string with another result: as numbers where both are numbers, else as text.
	 * A missing result sorts last.
	 */
	public static int compareToResult(String resultString, TestResult other) {
		if (other == null) {
			return -1;
		}
		String otherString = other.getResultString();
		if (resultString == null || resultString.isEmpty()) {
			return otherString == null || otherString.isEmpty() ? 0 : 1;
		}
		if (otherString == null || otherString.isEmpty()) {
			return -1;
		}
		return NumberStringSorter.compareNumberStrings(resultString, otherString);
	}

	/**
	 * Parse an edited result value.
	 *
	 * @throws NumberFormatException if the text is not a number
	 */
	public static float getResultFromString(String resultString) {
		if (resultString == null) {
			throw new NumberFormatException("No result");
		}
		return Float.parseFloat(resultString.trim().replace(",", ""));
	}

	/**
	 * @return true if the value is outside the limits of the test (as the test says whether a value equal
	 *         to a limit passes); false if the test ignores its limits or has none
	 */
	public static boolean isOutsideLimits(Test test, float value) {
		if (test == null || test.isIgnoreLimits() || Float.isNaN(value)) {
			return false;
		}
		Float low = test.getLowLimit();
		if (low != null && (test.isPassOnLowEqual() ? value < low : value <= low)) {
			return true;
		}
		Float high = test.getHighLimit();
		return high != null && (test.isPassOnHighEqual() ? value > high : value >= high);
	}

	@Override
	public int compareTo(TestResult other) {
		return compareToResult(getResultString(), other);
	}

	@Override
	public String toString() {
		return getResultString();
	}

	/* DataHolder */

	@Override
	public Iterator<String> getValueNames() {
		return valueNames.iterator();
	}

	@Override
	public Object getValue(String name) {
		Test test = getTest();
		switch (name) {
		case "Test#":
			return test == null ? null : test.getNumber();
		case "Test_Name":
			return test == null ? null : test.getName();
		case "Test Condition":
			return getTestConditionN(0);
		case "Test_Head":
			return getPart() == null ? null : getPart().getHead_num();
		case "Test_Site":
			return getPart() == null ? null : getPart().getSite_num();
		case "Result":
			return getResultString();
		case "Passed":
			return !isTestFailed();
		default:
			return null;
		}
	}

	@Override
	public void setValue(String name, String value) {
		if ("Result".equals(name)) {
			setResultString(value);
		}
	}

	@Override
	public Object getKey(String name) {
		return null;
	}

	@Override
	public void setKey(String name, String value) {
	}

	@Override
	public Iterator<String> getKeyNames() {
		return Collections.emptyIterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
	}

	@Override
	public Iterator<String> getParentNames() {
		return Collections.emptyIterator();
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) {
		return null;
	}

	@Override
	public List<String> getSubListNames() {
		return Collections.emptyList();
	}
}

package spry.model.util;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.util.Comparator;

import spry.model.test.TestResult;

/**
 * Sorting for numbers as strings.
 *
 */
public class NumberStringSorter implements Comparator<Comparable<?>> {

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Comparable o1, Comparable o2) {

		int rtn = 0;
		// Nulls sort after every non-null value, and two nulls are equal.
		if (o1 == null) {
			if (o2 == null) {
				rtn = 0;
			} else {
				rtn = 1;
			}
		} else if (o2 == null) {
			rtn = -1;
		} else if (o1 == o2) {
			rtn = 0;
		} else if (o1 instanceof String) {
			// String vs ???
			if (o2 instanceof String) {
				// compare as strings with number sorting
				rtn = compareNumberStrings(o1.toString(), o2.toString());
			} else if (o2 instanceof Number) {
				// sort strings after numbers
				rtn = 1;
			} else if (o2 instanceof TestResult) {
				rtn = 1;
			} else {
				// compare as strings
				rtn = o1.toString().compareTo(o2.toString());
			}
		} else if (o1 instanceof Number) {
			// Number vs ????
			if (o2 instanceof Number) {
				// compare as numbers
				rtn = Doubles.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
			} else if (o2 instanceof String) {
				// sort before strings
				rtn = -1;
			} else if (o2 instanceof TestResult) {
				rtn = o1.toString().compareTo(((TestResult) o2).getResultString());
			} else {
				// sort Numbers before all others
				rtn = -1;
			}
		} else if (o1 instanceof TestResult) {
			// TestResult vs ???
			if (o2 instanceof TestResult) {
				// compare as TestResults
				rtn = ((TestResult) o1).compareTo((TestResult) o2);
			} else if (o2 instanceof String) {
				// sort before strings
				rtn = -1;
			} else if (o2 instanceof Number) {
				// compare as strings against TestResult.getResultString()
				rtn = ((TestResult) o1).getResultString().compareTo(o2.toString());
			} else {
				// sort before all others
				rtn = -1;
			}
		} else {
			// Types other than String, Number and TestResult fall back to comparing their string
			// forms, numerically where they parse.
			rtn = compareNumberStrings(o1.toString(), o2.toString());
		}

		return rtn;
	}

	/**
	 * Returns true if the specified String contains a valid integer.
	 */
	public static boolean isInteger(String text) {
		if (text == null) {
			return false;
		}

		int length = text.length();

		if (length == 0) {
			return false;
		}

		int i = 0;

		// A single leading minus is allowed, but "-" on its own is not an integer.
		if (text.charAt(0) == '-') {
			if (length == 1) {
				return false;
			}

			i = 1;
		}

		for (; i < length; i++) {
			char c = text.charAt(i);

			// Rejects any character outside '0' to '9'; '/' and ':' are the character codes just
			// either side of that range.
			if (c <= '/' || c >= ':') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares two strings as two numbers. Recognizes simple integers as well as comma-delimited digits and
	 * percentage signs. Returns <code>s1.compareTo(s2)</code> if either string cannot be parsed as a number,
	 * and 0 if either string is null.
	 *
	 * @param s1 first string
	 * @param s2 second string
	 * @return positive if s1 > s2, negative if s1 < s2, 0 if s1 == s2
	 */
	public static int compareNumberStrings(String s1, String s2) {

		if (s1 == null || s2 == null) {
			return 0;
		}

		try {
			// Digit strings too long for a long make parseLong throw, which sends them to the
			// plain string comparison below.
			if (isInteger(s1) && isInteger(s2)) {
				long a1 = Long.parseLong(s1);
				long a2 = Long.parseLong(s2);
				return Longs.compare(a1, a2);
			} else {
				// Percent signs and commas are removed before parsing, so "1,200%" compares as
				// 1200.0.
				String numberArg0 = s1.replace("%", "").replace(",", "").trim();
				String numberArg1 = s2.replace("%", "").replace(",", "").trim();
				double d1 = Double.parseDouble(numberArg0);
				double d2 = Double.parseDouble(numberArg1);
				return Doubles.compare(d1, d2);
			}
		} catch (NumberFormatException n) {
			// String may not only contain digits
		}

		// Reached only when parsing failed; for example, "abc" against "10" compares character by
		// character.
		return s1.compareTo(s2);
	}

}

package spry.model.util;

import java.util.Comparator;

import spry.model.Test;

/**
 * Orders tests: by number (then name), or by their order in the test program (then number).
 */
public class TestSorter implements Comparator<Test> {

	/** Sort by test number, then name. */
	public static final int BY_NUMBER = 1;

	/** Sort by the order the tests were first seen, then number. */
	public static final int BY_TEST_ORDER = 2;

	private final int mode;

	public TestSorter(int mode) {
		this.mode = mode;
	}

	@Override
	public int compare(Test t1, Test t2) {
		if (t1 == t2) {
			return 0;
		}
		if (t1 == null) {
			return 1;
		}
		if (t2 == null) {
			return -1;
		}
		if (mode == BY_TEST_ORDER) {
			int cmp = Long.compare(t1.getTestOrder(), t2.getTestOrder());
			if (cmp != 0) {
				return cmp;
			}
		}
		return t1.compareTo(t2);
	}
}

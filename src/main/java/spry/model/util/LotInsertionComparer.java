/*
 * Gives lot insertions a total order for sorting. A null insertion sorts after any other, and two
 * non-null ones go through one shared comparator, where each later field decides only on a tie.
 */
package spry.model.util;

import java.util.Comparator;
import java.util.Objects;

import spry.model.LotInsertion;

/**
 * The order of lot insertions: by lot, sublot, start and finish time, test code, then source file.
 */
public final class LotInsertionComparer {

	/**
	 * A null lot, start time or finish time sorts last, while a null sublot label or test code
	 * sorts first. A missing source file compares as the empty string.
	 */
	private static final Comparator<LotInsertion> order = Comparator
		.comparing(LotInsertion::getLot, Comparator.nullsLast(Comparator.naturalOrder()))
		.thenComparing(LotInsertion::getSubLotLabel, Comparator.nullsFirst(Comparator.naturalOrder()))
		.thenComparing(LotInsertion::getStartTime, Comparator.nullsLast(Comparator.naturalOrder()))
		.thenComparing(LotInsertion::getFinishTime, Comparator.nullsLast(Comparator.naturalOrder()))
		.thenComparing(LotInsertion::getTestCode, Comparator.nullsFirst(Comparator.naturalOrder()))
		.thenComparing(li -> Objects.toString(li.getSourceFile(), ""));

	private LotInsertionComparer() {
	}

	public static int compareLots(LotInsertion a, LotInsertion b) {
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			// Example: compareLots(null, x) gives 1, so null insertions end up after every real
			// one.
			return a == null ? 1 : -1;
		}
		return order.compare(a, b);
	}
}

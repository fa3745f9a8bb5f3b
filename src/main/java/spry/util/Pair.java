/*
 * Holds two values with value equality, e.g. the start and end of an index range.
 */
package spry.util;

import java.util.Objects;

/**
 * Two values held together. The fields are public and may be changed.
 */
public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Null fields match each other; type arguments are not checked, so pairs with equal values
		// are equal.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// The hash follows the public fields, so a pair must not change while it is a hash map
		// key.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

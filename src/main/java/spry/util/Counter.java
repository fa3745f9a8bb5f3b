package spry.util;

/**
 * A mutable count, for use inside lambdas and as a map value.
 */
public class Counter {
	private long count = 0;

	public Counter() {
	}

	public void increment() {
		count++;
	}

	public void increase(long n) {
		count += n;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long value) {
		count = value;
	}

	@Override
	public String toString() {
		return Long.toString(count);
	}
}

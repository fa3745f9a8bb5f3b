package spry.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of consecutive index ranges, each belonging to a key: the first key covers
 * [0, n1), the next [n1, n1+n2) and so on. Finds the key of an index and the range of a key.
 * A key may own several ranges (e.g. a limit that changes and changes back);
 * {@link #get(Object)} then gives its latest range.
 */
public class IndexRange<K> {

	static class Range<K> {
		K key;
		int start;
		int end;

		Range(K key, int start, int end) {
			this.key = key;
			this.start = start;
			this.end = end;
		}
	}

	private final List<Range<K>> ranges = new ArrayList<Range<K>>();

	private transient Comparator<K> comparator = null;
	private transient Map<K, Range<K>> byKey = null;

	public IndexRange() {
	}

	/**
	 * Orders (and so identifies) keys by the comparator instead of equals/hashCode.
	 */
	public void setComparator(Comparator<K> comparator) {
		this.comparator = comparator;
		byKey = null;
	}

	private Map<K, Range<K>> getKeyMap() {
		if (byKey == null) {
			byKey = comparator == null ? new HashMap<K, Range<K>>() : new TreeMap<K, Range<K>>(comparator);
			for (Range<K> r : ranges)
				if (r.key != null || comparator == null)
					byKey.put(r.key, r);
		}
		return byKey;
	}

	private boolean sameKey(K a, K b) {
		if (comparator != null && a != null && b != null)
			return comparator.compare(a, b) == 0;
		return a == null ? b == null : a.equals(b);
	}

	private void addRange(K key, int start, int end) {
		Range<K> r = new Range<K>(key, start, end);
		ranges.add(r);
		if (key != null || comparator == null)
			getKeyMap().put(key, r);
	}

	/**
	 * Adds the next count indices for the key. Indices following the key's last range extend it.
	 */
	public void append(K key, int count) {
		if (count <= 0)
			return;
		int end = getMaxValue();
		Range<K> last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
		if (last != null && sameKey(last.key, key))
			last.end += count;
		else
			addRange(key, end, end + count);
	}

	/**
	 * Makes the key cover the indices from the current end through index (inclusive).
	 * Does nothing if index is already covered.
	 */
	public void appendThroughIndex(K key, int index) {
		append(key, index + 1 - getMaxValue());
	}

	/**
	 * The key whose range holds the index. An index past the end belongs to the last key
	 * (a value stays in force until the next change); null for a negative index or no ranges.
	 */
	public K find(int index) {
		if (index < 0 || ranges.isEmpty())
			return null;
		if (index >= getMaxValue())
			return ranges.get(ranges.size() - 1).key;
		int low = 0;
		int high = ranges.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			Range<K> r = ranges.get(mid);
			if (index < r.start)
				high = mid - 1;
			else if (index >= r.end)
				low = mid + 1;
			else
				return r.key;
		}
		return null;
	}

	/**
	 * The (start, end exclusive) range of the key, or null if the key has none.
	 */
	public Pair<Integer, Integer> get(K key) {
		Range<K> r = lookup(key);
		return r == null ? null : new Pair<Integer, Integer>(r.start, r.end);
	}

	/**
	 * The first index of the key's range, or null if the key has none.
	 */
	public Integer getValueStart(K key) {
		Range<K> r = lookup(key);
		return r == null ? null : r.start;
	}

	private Range<K> lookup(K key) {
		if (key == null && comparator != null)
			return null;
		return getKeyMap().get(key);
	}

	/**
	 * The end (exclusive) of the last range: the number of indices covered.
	 */
	public int getMaxValue() {
		return ranges.isEmpty() ? 0 : ranges.get(ranges.size() - 1).end;
	}

	/** The number of ranges. */
	public int size() {
		return ranges.size();
	}

	/** The keys in range order, each once. */
	public Collection<K> getKeys() {
		Collection<K> keys = new LinkedHashSet<K>();
		for (Range<K> r : ranges)
			keys.add(r.key);
		return keys;
	}

	public void clear() {
		ranges.clear();
		byKey = null;
	}
}

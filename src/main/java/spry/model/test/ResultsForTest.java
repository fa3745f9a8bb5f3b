package spry.model.test;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of one key (a test, or a part) indexed by the other (the part, or the test).
 * When a second result arrives for the same index (e.g. under another test condition) both
 * are kept in a {@link TestResultList}.
 *
 * @param <K> the key type
 * @param <V> the index type
 */
public class ResultsForTest<K, V> {

	private final K key;
	private final Map<V, TestResult> results = new LinkedHashMap<>();

	public ResultsForTest(K key) {
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	public void addResult(V other, TestResult result) {
		// A null result is ignored, so it never replaces or joins an existing one.
		if (result == null) {
			return;
		}
		TestResult existing = results.get(other);
		if (existing == null) {
			results.put(other, result);
		} else if (existing instanceof TestResultList) {
			((TestResultList) existing).addResult(result);
		} else if (existing != result) {
			TestResultList list = new TestResultList();
			list.addResult(existing);
			list.addResult(result);
			results.put(other, list);
		}
	}

	/** @return the result for the index (a TestResultList when there are several), or null */
	public TestResult getResult(V other) {
		return results.get(other);
	}

	/** @return the results in the order they were added */
	public Collection<TestResult> getResults() {
		// This is a read-only view that reflects results added later.
		return Collections.unmodifiableCollection(results.values());
	}

	public int size() {
		return results.size();
	}
}

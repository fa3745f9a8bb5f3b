package spry.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An immutable set of named test condition values (e.g. from DTR "set condition" records) under
 * which test results were taken. The index is the position of the set in its data store.
 */
public class TestConditionSet implements Comparable<TestConditionSet>, Serializable {
	private static final long serialVersionUID = 1L;

	/** The set without any conditions. */
	public static final TestConditionSet emptyTestCondition = new TestConditionSet(Collections.emptyMap());

	private final Map<String, String> values;
	private final String text;
	private int index = 0;

	private TestConditionSet(Map<String, String> values) {
		this.values = Collections.unmodifiableMap(new TreeMap<>(values));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : this.values.entrySet()) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(e.getKey()).append("=").append(e.getValue());
		}
		this.text = sb.toString();
	}

	/**
	 * @return a new set holding this set's values plus (or with a replaced) named value
	 */
	public TestConditionSet addConditionValue(String name, String value) {
		Map<String, String> newValues = new TreeMap<>(values);
		newValues.put(name, value == null ? "" : value);
		return new TestConditionSet(newValues);
	}

	/**
	 * @return the value of the named condition, or null if the set does not hold it
	 */
	public String getValue(String name) {
		return values.get(name);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int compareTo(TestConditionSet o) {
		return text.compareTo(o.text);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TestConditionSet && ((TestConditionSet) obj).text.equals(text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}

package spry.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Summaries by key and group. Summaries added with the group null are the combined summaries of
 * their key (over all groups); the others are the group-specific summaries.
 *
 * @param <G> group type
 * @param <K> key type
 * @param <S> summary type
 */
@SuppressWarnings("rawtypes")
public class SummaryList<G, K extends Comparable, S extends ResultsSummary<K, G>> {

	private final Map<K, S> combined = new LinkedHashMap<>();
	private final Map<K, Map<G, S>> specific = new LinkedHashMap<>();

	public SummaryList() {
	}

	/** Add (or replace) the summary of the key in the group; group null for the combined summary. */
	public void addValue(K key, G group, S summary) {
		if (group == null) {
			combined.put(key, summary);
		} else {
			specific.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(group, summary);
		}
	}

	/** @return the summary of the key in the group (the combined one for group null), or null */
	public S get(K key, G group) {
		if (group == null) {
			return combined.get(key);
		}
		Map<G, S> byGroup = specific.get(key);
		return byGroup == null ? null : byGroup.get(group);
	}

	/** @return the combined summaries by key */
	public Map<K, S> getCombinedSummaries() {
		return combined;
	}

	/** @return all group-specific summaries, by key then group in the order they were added */
	public Collection<S> getAllSpecificSummaries() {
		Collection<S> all = new ArrayList<>();
		specific.values().forEach(byGroup -> all.addAll(byGroup.values()));
		return all;
	}

	/** @return every key that has a summary */
	public Set<K> getAllKeys() {
		Set<K> keys = new LinkedHashSet<>(combined.keySet());
		keys.addAll(specific.keySet());
		return keys;
	}

	public void clear() {
		combined.clear();
		specific.clear();
	}
}

package spry.model.util;

/**
 * A summary of the results for one key (a test, a bin) within one group (a site, a lot).
 *
 * @param <K> key type; keys are compared with each other (e.g. to sort summaries of any kind)
 * @param <G> group type
 */
@SuppressWarnings("rawtypes")
public interface ResultsSummary<K extends Comparable, G> {

	K getSummaryKey();

	void setSummaryKey(K key);

	/** @return the group, null for a summary over all groups */
	G getSummaryGroup();

	void setSummaryGroup(G group);
}

package spry.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import spry.model.test.NumericResult;
import spry.model.test.SanityLimit;

/**
 * The results of one group of a chart, and how many results of the group were left out by the
 * outlier (sanity) limits.
 */
public class GroupResults {

	private final List<NumericResult> results = new ArrayList<>();
	private int filteredCount = 0;

	public GroupResults() {
	}

	public void addResult(NumericResult result) {
		results.add(result);
	}

	/**
	 * Add the result unless a value of it is outside the sanity limit, in which case it is counted
	 * as filtered.
	 *
	 * @return true if the result was added
	 */
	public boolean addResult(NumericResult result, SanityLimit limit) {
		if (limit != null) {
			for (int i = 0; i < result.getResultCount(); i++) {
				if (!limit.apply(result.getResultN(i))) {
					filteredCount++;
					return false;
				}
			}
		}
		results.add(result);
		return true;
	}

	public Collection<? extends NumericResult> getResults() {
		return Collections.unmodifiableList(results);
	}

	public int getFilteredCount() {
		return filteredCount;
	}

	public void setFilteredCount(int filteredCount) {
		this.filteredCount = filteredCount;
	}

	public int size() {
		return results.size();
	}
}

package spry.model.bin;

import java.io.Serializable;

import spry.model.util.ResultsSummary;

/**
 * The count of parts in one bin within one summary group (a site, a lot, ...; null for all groups).
 *
 * @param <B> bin class
 * @param <G> summary group class
 */
public class BinSummary<B extends Bin<B>, G> implements ResultsSummary<B, G>, Serializable {
	private static final long serialVersionUID = 1L;

	private B bin;
	private G summaryGroup;
	private long totalPartsInBin = 0;
	private long supersededPartsInBin = 0;

	public BinSummary(G group, B bin) {
		this.summaryGroup = group;
		this.bin = bin;
	}

	public B getBin() {
		return bin;
	}

	public void setBin(B bin) {
		this.bin = bin;
	}

	/**
	 * @return all parts counted in the bin, superseded (retested) ones included
	 */
	public long getTotalPartsInBin() {
		return totalPartsInBin;
	}

	public void setTotalPartsInBin(long count) {
		totalPartsInBin = count;
	}

	/**
	 * @return the parts of the bin that were superseded by a retest
	 */
	public long getSupersededPartsInBin() {
		return supersededPartsInBin;
	}

	public void incrementTotal() {
		totalPartsInBin++;
	}

	public void incrementSuperseded() {
		supersededPartsInBin++;
	}

	/**
	 * Adds the counts of another summary of the same bin.
	 */
	public void add(BinSummary<B, ?> other) {
		if (other != null) {
			totalPartsInBin += other.getTotalPartsInBin();
			supersededPartsInBin += other.getSupersededPartsInBin();
		}
	}

	@Override
	public B getSummaryKey() {
		return bin;
	}

	@Override
	public void setSummaryKey(B key) {
		bin = key;
	}

	@Override
	public G getSummaryGroup() {
		return summaryGroup;
	}

	@Override
	public void setSummaryGroup(G group) {
		summaryGroup = group;
	}

	@Override
	public String toString() {
		return "Bin " + bin + (summaryGroup == null ? "" : " " + summaryGroup) + ": " + totalPartsInBin;
	}
}

package spry.model.test;

import java.io.Serializable;

import spry.model.BasicSummary;
import spry.model.util.SigmaAlgorithm;

/**
 * Outlier (sanity) limits of a test: values below the low or above the high limit are left out of
 * statistics and charts. A null limit lets every value pass on that side.
 */
public class SanityLimit implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double low;
	private Double high;

	public SanityLimit(Double low, Double high) {
		this.low = low;
		this.high = high;
	}

	/**
	 * Default outlier limits for the results summarized: the preferred sanity algorithm and sigma
	 * count around the center; the minimum and maximum when the summary has no distribution;
	 * infinite (open) limits when there is nothing to go by.
	 */
	public static SanityLimit makeDefaultSanityLimits(BasicSummary<?> bs) {
		if (bs == null) {
			return new SanityLimit(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		}
		Double low = null;
		Double high = null;
		if (bs.isMedianValid()) {
			SigmaAlgorithm algorithm = SigmaAlgorithm.getPreferredSanityAlgorithm();
			int count = SigmaAlgorithm.getPreferredSanityCount();
			double min = algorithm.getMinPat(count, bs);
			double max = algorithm.getMaxPat(count, bs);
			low = Double.isNaN(min) ? null : min;
			high = Double.isNaN(max) ? null : max;
		}
		boolean hasStats = bs.getStats() != null;
		if (low == null) {
			low = hasStats && !Double.isNaN(bs.getMin()) ? bs.getMin() : Double.NEGATIVE_INFINITY;
		}
		if (high == null) {
			high = hasStats && !Double.isNaN(bs.getMax()) ? bs.getMax() : Double.POSITIVE_INFINITY;
		}
		return new SanityLimit(low, high);
	}

	public Double getLow() {
		return low;
	}

	public Double getHigh() {
		return high;
	}

	/** @return true if the value passes the low limit */
	public boolean applyLow(float value) {
		return low == null || value >= low;
	}

	/** @return true if the value passes the high limit */
	public boolean applyHigh(float value) {
		return high == null || value <= high;
	}

	/** @return true if the value passes both limits */
	public boolean apply(float value) {
		return applyLow(value) && applyHigh(value);
	}

	@Override
	public String toString() {
		return "[" + (low == null ? "" : low) + ", " + (high == null ? "" : high) + "]";
	}
}

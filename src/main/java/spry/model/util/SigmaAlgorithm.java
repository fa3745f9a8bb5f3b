package spry.model.util;

import java.util.prefs.Preferences;

import spry.model.BasicSummary;
import spry.util.NewOptionsManager;

/**
 * Enum for algorithms used to determine sigma limits.
 *
 */
public enum SigmaAlgorithm {

	/** Standard deviation algorithm */
	STANDARD_DEVIATION("Center:Mean and Sigma:Standard Deviation"),

	/** IQR/Sigma algorithm */
	IQR_BASED("Center:Median and Robust Sigma:IQR/1.349");

	private static Preferences prefs = Preferences.userNodeForPackage(SigmaAlgorithm.class);
	/**
	 * -1 and null mean the value has not yet been read from preferences.
	 */
	private static int preferredSigmaCount = -1;
	private static SigmaAlgorithm preferredAlgorithm = null;
	private static int preferredSanityCount = -1;
	private static SigmaAlgorithm preferredSanityAlgorithm = null;

	private static final String ALGORITHM_KEY = "sigmaAlgorithm";
	private static final String COUNT_KEY = "sigmaCount";

	private static final String SANITY_ALGORITHM_KEY = "sanityAlgorithm";
	private static final String SANITY_COUNT_KEY = "sanityCount";

	private String name;

	/** Constructor */
	private SigmaAlgorithm(String displayName) {
		this.name = displayName;
	}

	/**
	 * Returns the lower PAT limit for the specified summary, using this algorithm and the specified sigma
	 * count.
	 * 
	 * @param sigmaCount number of sigmas below the center
	 * @return The new PAT, or <code>Double.NaN</code> if the summary does not have the required values.
	 */
	public double getMinPat(int sigmaCount, BasicSummary<?> summary) {
		return getPat(sigmaCount, summary, false);
	}

	/**
	 * Returns the upper PAT limit for the specified summary, using this algorithm and the specified sigma
	 * count.
	 * 
	 * @param sigmaCount number of sigmas above the center
	 * @return The new PAT, or <code>Double.NaN</code> if the summary does not have the required values.
	 */
	public double getMaxPat(int sigmaCount, BasicSummary<?> summary) {
		return getPat(sigmaCount, summary, true);
	}

	private double getPat(int sigmaCount, BasicSummary<?> summary, boolean isHigh) {
		if (summary == null) {
			return Double.NaN;
		}

		Double scalar = null;
		Double center = null;
		if (this == STANDARD_DEVIATION) {
			scalar = summary.getStandardDeviation();
			center = summary.getMean();
		} else if (this == IQR_BASED && summary.isMedianValid()) {
			center = summary.getMedian();
			// 1.349 is the interquartile range of a standard normal distribution measured in
			// sigmas, so this is a robust sigma estimate. An IQR of 2.698 gives a sigma of 2.0.
			scalar = summary.getIqr() / 1.349;
		}

		if (scalar == null || center == null || Double.isNaN(scalar) || Double.isNaN(center)) {
			return Double.NaN;
		}

		// only a positive sigma is scaled by the sigma count
		if (scalar > 0) {
			scalar = scalar * sigmaCount;
		}

		if (isHigh) {
			return center + scalar;
		} else {
			return center - scalar;
		}

	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Setter for preferredAlgorithm
	 */
	public static void setPreferredAlgorithm(SigmaAlgorithm algorithm) {
		if (algorithm == null) {
			return;
		}
		preferredAlgorithm = algorithm;
		// Each setter updates the cached value, the stored preference and the options manager
		// together.
		prefs.putInt(ALGORITHM_KEY, algorithm.ordinal());
		NewOptionsManager.getInstance().setOption(ALGORITHM_KEY, algorithm);
	}

	/**
	 * Getter for preferredAlgorithm
	 */
	public static SigmaAlgorithm getPreferredAlgorithm() {
		if (preferredAlgorithm == null) {
			// The preference holds the constant's ordinal, so reordering the constants changes
			// what saved settings mean. The default of 1 selects IQR_BASED.
			preferredAlgorithm = values()[prefs.getInt(ALGORITHM_KEY, 1)];
		}
		return preferredAlgorithm;
	}

	/**
	 * Setter for preferredSigmaCount
	 */
	public static void setPreferredSigmaCount(int count) {
		preferredSigmaCount = count;
		prefs.putInt(COUNT_KEY, count);
		NewOptionsManager.getInstance().setOption(COUNT_KEY, count);
	}

	/**
	 * Getter for preferredSigmaCount
	 */
	public static int getPreferredSigmaCount() {
		if (preferredSigmaCount == -1) {
			// Without a stored value, the count defaults to six sigmas.
			preferredSigmaCount = prefs.getInt(COUNT_KEY, 6);
		}
		return preferredSigmaCount;
	}

	/** Setter for preferredSanityCount */
	public static void setPreferredSanityCount(int count) {
		preferredSanityCount = count;
		prefs.putInt(SANITY_COUNT_KEY, count);
		NewOptionsManager.getInstance().setOption(SANITY_COUNT_KEY, count);
	}

	/** Getter for preferredSanityCount */
	public static int getPreferredSanityCount() {
		if (preferredSanityCount == -1) {
			// Without a stored value, the sanity count defaults to three.
			preferredSanityCount = prefs.getInt(SANITY_COUNT_KEY, 3);
		}
		return preferredSanityCount;
	}

	/** Getter for preferredSanityAlgorithm */
	public static SigmaAlgorithm getPreferredSanityAlgorithm() {
		if (preferredSanityAlgorithm == null) {
			preferredSanityAlgorithm = values()[prefs.getInt(SANITY_ALGORITHM_KEY, 1)];
		}
		return preferredSanityAlgorithm;
	}

	/** Setter for preferredSanityAlgorithm */
	public static void setPreferredSanityAlgorithm(SigmaAlgorithm value) {
		preferredSanityAlgorithm = value;
		prefs.putInt(SANITY_ALGORITHM_KEY, value.ordinal());
		NewOptionsManager.getInstance().setOption(SANITY_ALGORITHM_KEY, value);
	}

}

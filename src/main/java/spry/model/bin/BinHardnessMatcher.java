package spry.model.bin;

import java.util.function.Function;

import spry.model.util.ResultsSummary;

/**
 * Selects the summaries of hard bins, or those of soft bins.
 */
public class BinHardnessMatcher implements Function<ResultsSummary<?, ?>, Boolean> {

	private final boolean hard;

	/**
	 * @param hard true to match hard bin summaries, false for soft bin summaries
	 */
	public BinHardnessMatcher(boolean hard) {
		this.hard = hard;
	}

	@Override
	public Boolean apply(ResultsSummary<?, ?> summary) {
		if (summary == null) {
			return false;
		}
		Object key = summary.getSummaryKey();
		return hard ? key instanceof HardBin : key instanceof SoftBin;
	}
}

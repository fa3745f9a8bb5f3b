package spry.ui.pro.chart;

/**
 * The number of standard deviations used as the spread of a process in a Gauge R&R study.
 * Six sigma covers 99.73% of a normal distribution; 5.15 sigma covers 99%.
 */
public enum GaugeSigmaChoices {
	six(6.0, "6 (99.73%)"),
	fivePointOneFive(5.15, "5.15 (99%)"),
	four(4.0, "4 (95.45%)"),
	three(3.0, "3 (86.64%)");

	private final double value;
	private final String label;

	GaugeSigmaChoices(double value, String label) {
		this.value = value;
		this.label = label;
	}

	/** @return the sigma multiplier */
	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}

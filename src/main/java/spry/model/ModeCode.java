package spry.model;

/**
 * Test mode of a lot insertion (STDF MIR MODE_COD), plus R for a retest.
 */
public enum ModeCode {
	/** AEL (Automatic Edge Lock) mode */
	A,
	/** Checker mode */
	C,
	/** Development / debug test mode */
	D,
	/** Engineering mode */
	E,
	/** Maintenance mode */
	M,
	/** Production test */
	P,
	/** Quality control */
	Q,
	/** Retest */
	R;

	/**
	 * @param value a mode code such as "P"; only the first non-blank character counts
	 * @return the mode, or null if the value is empty or unknown
	 */
	public static ModeCode parse(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String code = value.trim().substring(0, 1).toUpperCase();
		for (ModeCode mc : values()) {
			if (mc.name().equals(code)) {
				return mc;
			}
		}
		return null;
	}
}

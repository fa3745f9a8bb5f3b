package spry.ext.carsem;

/**
 * Back-to-back rule of one test: include or exclude it, optionally with its own reject level and
 * streak length; for one program or device, or for all when neither is given.
 * Read with Gson from IncludeTest/ExcludeTest lines, e.g.
 * {"testNumber":100,"testName":"VDD","program":"PROG1","btbRejectLevel":"5%","consecutivePartNum":4},
 * or made from a database row.
 */
public class BtbTestFilterRule extends TestFilterRule {
	public Double actualBtbRejectLevel;
	public Integer actualConsecutivePartNum;
	public boolean isExclude;

	private String program;
	private String device;
	/** As written in the configuration: a fraction (0.05) or a percentage ("5%"). */
	private String btbRejectLevel;
	private Integer consecutivePartNum;

	/**
	 * Turns the configured values into the actual ones: blank program/device become null, a missing
	 * test name becomes empty, the reject level is parsed (a trailing % divides by 100).
	 */
	public void compile() {
		program = blankToNull(program);
		device = blankToNull(device);
		if (getTestName() == null) {
			setTestName("");
		}
		if (actualBtbRejectLevel == null && blankToNull(btbRejectLevel) != null) {
			String s = btbRejectLevel.trim();
			boolean pct = s.endsWith("%");
			if (pct) {
				s = s.substring(0, s.length() - 1).trim();
			}
			try {
				double v = Double.parseDouble(s);
				actualBtbRejectLevel = pct ? v / 100 : v;
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Bad btbRejectLevel " + btbRejectLevel + " for test " + this, nfe);
			}
		}
		if (actualConsecutivePartNum == null && consecutivePartNum != null) {
			actualConsecutivePartNum = consecutivePartNum;
		}
	}

	public String getProgram() {
		return program;
	}

	public String getDevice() {
		return device;
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}
}

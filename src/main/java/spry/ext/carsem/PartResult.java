package spry.ext.carsem;

/**
 * Back-to-back outcome of one part (serial) at one site: counts of tested and flagged tests per option
 * and the pass/fail of each option (null = option not used).
 */
public class PartResult {
	boolean duplicateSerial;
	boolean doubleUnit;
	Boolean overallPass;
	Boolean opt1Passed;
	Boolean opt2Passed;
	Boolean opt3Passed;
	int tested;
	int flagged;
	int opt2Tested;
	int opt2Flagged;
	int opt3Tested;
	int opt3Flagged;

	/**
	 * A duplicate serial fails; else the overall result when one was decided; else any failed option.
	 */
	public boolean isOverallFail() {
		if (duplicateSerial) {
			return true;
		}
		if (overallPass != null) {
			return !overallPass.booleanValue();
		}
		return Boolean.FALSE.equals(opt1Passed) || Boolean.FALSE.equals(opt2Passed) || Boolean.FALSE.equals(opt3Passed);
	}
}

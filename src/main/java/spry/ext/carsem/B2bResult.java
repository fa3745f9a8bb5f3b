package spry.ext.carsem;

/**
 * Result of one test for one part: the measured value and its back-to-back delta to the previous part
 * of the site (NaN when there is none or for a configured option-1 test).
 */
public class B2bResult {
	boolean flagged;
	boolean configuredTest;
	float result;
	float b2b = Float.NaN;

	/** Value of a configured (option 1) test. */
	public B2bResult(float result) {
		this.result = result;
		this.configuredTest = true;
	}

	public B2bResult(double b2b, float result) {
		this.b2b = (float) b2b;
		this.result = result;
	}
}

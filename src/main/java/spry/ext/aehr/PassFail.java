package spry.ext.aehr;

/**
 * Pass/fail state of a DUT or a test step as written in the ABTS XML
 * (strPassFail, strStepPassFail, strStepSPF); the constant names are the XML strings.
 */
public enum PassFail {
	PASS, FAIL;

	public boolean isPass() {
		return this == PASS;
	}
}

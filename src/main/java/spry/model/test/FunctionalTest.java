package spry.model.test;

import spry.model.Test;
import spry.reader.stdf.FTR;

/**
 * A functional (pass/fail) test, as defined by FTR records. The time set is kept on the test.
 */
public class FunctionalTest extends Test {

	private static final long serialVersionUID = 1L;

	private String time_set;

	public FunctionalTest(long number, String name) {
		super(number, name);
	}

	public FunctionalTest(FTR ftr) {
		super(ftr.getTest_num(), ftr.getTest_txt());
		time_set = ftr.getTime_set();
	}

	public long getTest_num() {
		return getNumber();
	}

	public String getTest_txt() {
		return getName();
	}

	public String getTime_set() {
		return time_set;
	}

	public void setTime_set(String time_set) {
		this.time_set = time_set;
	}

	@Override
	public String getTSRTypeCode() {
		// This is the STDF TSR test type for functional tests; multiple parametric tests give M.
		return "F";
	}
}

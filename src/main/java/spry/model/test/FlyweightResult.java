package spry.model.test;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * One value of a multi-value result (e.g. one pin of an MPR) shown as a result of its own,
 * for a pin-specific test. Part, condition and validity come from the base result; pass/fail
 * is the value checked against the limits of the pin-specific test.
 */
public class FlyweightResult extends AbstractTestResult {

	private final TestResult base;
	private float value;
	private Test test;

	public FlyweightResult(TestResult base, float value, Test test) {
		this.base = base;
		this.value = value;
		this.test = test;
	}

	@Override
	public Test getTest() {
		return test;
	}

	@Override
	public void setTest(Test test) {
		this.test = test;
	}

	@Override
	public PartInsertion getPart() {
		return base.getPart();
	}

	@Override
	public void setPart(PartInsertion part) {
		// the part is that of the base result
	}

	@Override
	public int getResultCount() {
		return 1;
	}

	@Override
	public void setResultCount(int count) {
		// always one value
	}

	@Override
	public float getResultN(int index) {
		return value;
	}

	@Override
	public void setResultN(int index, float result) {
		value = result;
	}

	@Override
	public float getResultValue() {
		return value;
	}

	@Override
	public String getResultString() {
		if (isCompleteResultNotValid()) {
			return "";
		}
		if (test instanceof ParametricTest) {
			return ((ParametricTest) test).formatResult(value);
		}
		return Float.toString(value);
	}

	@Override
	public void setResultString(String resultString) {
		try {
			value = getResultFromString(resultString);
		} catch (NumberFormatException e) {
			// keep the value
		}
	}

	@Override
	public boolean isFailed() {
		return isTestFailed();
	}

	@Override
	public boolean isFailedInvalid() {
		return base.isFailedInvalid();
	}

	@Override
	public boolean isTestFailed() {
		if (isCompleteResultNotValid()) {
			return false;
		}
		if (test == null || (test.getLowLimit() == null && test.getHighLimit() == null)) {
			return base.isTestFailed();
		}
		return isOutsideLimits(test, value);
	}

	@Override
	public void setTestFailed(boolean failed) {
		// derived from the value and the limits
	}

	@Override
	public boolean isTestFailedInvalid() {
		return base.isTestFailedInvalid();
	}

	@Override
	public void setTestFailedInvalid(boolean failedInvalid) {
		// that of the base result
	}

	@Override
	public boolean isCompleteResultNotValid() {
		return base.isCompleteResultNotValid();
	}

	@Override
	public boolean isTestNotExecuted() {
		return base.isTestNotExecuted();
	}

	@Override
	public TestConditionSet getTestConditionN(int index) {
		return base.getTestConditionN(index);
	}

	@Override
	public void setTestConditionN(int index, TestConditionSet condition) {
		// that of the base result
	}

	@Override
	public Float getLowLimit() {
		return test == null ? base.getLowLimit() : test.getLowLimit();
	}

	@Override
	public Float getHighLimit() {
		return test == null ? base.getHighLimit() : test.getHighLimit();
	}

	@Override
	public TestResult getLightweightCopy() {
		return this;
	}
}

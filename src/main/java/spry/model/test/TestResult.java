package spry.model.test;

import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * One result of one test for one part.
 */
public interface TestResult extends DataHolder, NumericResult, Comparable<TestResult> {

	Test getTest();

	void setTest(Test test);

	PartInsertion getPart();

	void setPart(PartInsertion part);

	/** @return the first (or only) value of the result */
	float getResultValue();

	void setResultN(int index, float result);

	void setResultCount(int count);

	String getResultString();

	/** Set the result from its text form (as edited by a user). */
	void setResultString(String resultString);

	/** @return true if the result failed: the stored fail flag, or a check against the limits */
	boolean isFailed();

	/** @return true if the pass/fail indication of the result is not valid */
	boolean isFailedInvalid();

	boolean isTestFailed();

	void setTestFailed(boolean failed);

	boolean isTestFailedInvalid();

	void setTestFailedInvalid(boolean failedInvalid);

	/** @return true if the result value cannot be used (not valid, not executed, aborted, ...) */
	boolean isCompleteResultNotValid();

	boolean isTestNotExecuted();

	TestConditionSet getTestConditionN(int index);

	void setTestConditionN(int index, TestConditionSet condition);

	/** @return the low limit that applies to this result, null if none */
	Float getLowLimit();

	/** @return the high limit that applies to this result, null if none */
	Float getHighLimit();

	/** @return a copy that holds only what is needed to find the result again (may be this) */
	TestResult getLightweightCopy();
}

package spry.model.test;

import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * Gives the results of a test over all parts. Results may be built on request and kept
 * until they are forgotten.
 */
public interface TestResultHolder {

	/** @return the results of the test, by part */
	ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test test);

	/** @return the result of the test for the part, or null */
	TestResult getResultForPart(Test test, PartInsertion part);

	/** Drop the results kept for the test (they are built again when asked for). */
	void forgetResultsForTest(Test test);
}

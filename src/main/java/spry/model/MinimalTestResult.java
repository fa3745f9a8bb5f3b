/*
 * Holds one result value and pass flag for a test and part identified by index, with a copy
 * constructor that duplicates all four fields.
 */
package spry.model;

public class MinimalTestResult {
	public int testIndex;
	public int partIndex;
	public float result;
	public boolean passed;
	public MinimalTestResult() {}
	public MinimalTestResult(MinimalTestResult test) {
		this.testIndex = test.testIndex;
		this.partIndex = test.partIndex;
		this.result = test.result;
		this.passed = test.passed;
	}
}

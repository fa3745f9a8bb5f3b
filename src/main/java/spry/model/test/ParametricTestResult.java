package spry.model.test;

/**
 * The result of a parametric (single value) test.
 */
public interface ParametricTestResult extends TestResult {
}

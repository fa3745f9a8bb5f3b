package spry.model.test;

/**
 * The result of a test that gives one value per pin (or site) of a part.
 */
public interface MultiplePartParametricTestResult extends TestResult {

	float getResultValue(int n);

	void setResultValue(int n, float value);

	@Override
	int getResultCount();

	/** Set value <code>n</code> from its text form. */
	void setResultString(String resultString, int n);
}

package spry.model.test;

/**
 * A result made of one or more numbers, as used by statistics and charts.
 */
public interface NumericResult {

	/** @return the number of values in this result */
	int getResultCount();

	/** @return the value at the index */
	float getResultN(int index);
}

package spry.model;

/**
 * An object with a pass/fail state.
 */
public interface PassFailHolder {

	boolean isFailed();

	/**
	 * @return true if the pass/fail state is not valid
	 */
	boolean isFailedInvalid();
}

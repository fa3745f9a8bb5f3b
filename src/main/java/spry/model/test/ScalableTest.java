package spry.model.test;

/**
 * A test whose results and limits carry STDF scale exponents (RES_SCAL, LLM_SCAL, HLM_SCAL).
 */
public interface ScalableTest {

	/**
	 * These are power-of-ten exponents: RES_SCAL 3 shows 0.002 A as 2 mA.
	 */
	short getRes_scal();

	short getLlm_scal();

	short getHlm_scal();

	/** @return the unscaled unit */
	String getUnits();
}

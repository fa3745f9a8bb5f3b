/*
 * Maps the named flags of a parametric test result onto bits of its PARM_FLG and OPT_FLAG bytes,
 * and picks the limits a result is judged against. Every flag read or write goes through the
 * abstract getters and setters, so the subclass holds the bytes. Each change is a
 * read-modify-write of the current value. getLowLimit and getHighLimit weigh the limit-invalid and
 * no-limit bits to choose between the record's own limit, the test's limit and none.
 */
package spry.reader.stdf;

import spry.model.util.BitArray;

/**
 * Common part of PTR and MPR: the PARM_FLG and OPT_FLAG bits.
 */
public abstract class AbstractParametricRecord extends AbstractTestRecord {

	private static final long serialVersionUID = 1L;

	public abstract short getParm_flg();

	public abstract void setParm_flg(short newValue);

	public abstract short getOpt_flag();

	public abstract void setOpt_flag(short newValue);

	// OPT_FLAG bits

	private boolean getOptFlag(int bit) {
		return BitArray.getFlag(getOpt_flag(), bit);
	}

	private void setOptFlag(int bit, boolean value) {
		// Reads the current byte, changes one bit and writes the whole byte back, so the other
		// bits keep their values.
		setOpt_flag(BitArray.setFlag(getOpt_flag(), bit, value));
	}

	public void setNoLowSpec(boolean newValue) {
		setOptFlag(2, newValue);
	}

	public void setNoHighSpec(boolean newValue) {
		setOptFlag(3, newValue);
	}

	public boolean isLowLimitInvalid() {
		return getOptFlag(4);
	}

	public boolean isHighLimitInvalid() {
		return getOptFlag(5);
	}

	public boolean isNoLowLimit() {
		return getOptFlag(6);
	}

	public void setNoLowLimit(boolean newValue) {
		setOptFlag(6, newValue);
	}

	public boolean isNoHighLimit() {
		return getOptFlag(7);
	}

	public void setNoHighLimit(boolean newValue) {
		setOptFlag(7, newValue);
	}

	// PARM_FLG bits

	private void setParmFlag(int bit, boolean value) {
		setParm_flg(BitArray.setFlag(getParm_flg(), bit, value));
	}

	public boolean isScaleError() {
		return BitArray.getFlag(getParm_flg(), 0);
	}

	public void setScaleError(boolean newValue) {
		setParmFlag(0, newValue);
	}

	public boolean isDriftError() {
		return BitArray.getFlag(getParm_flg(), 1);
	}

	public void setDriftError(boolean newValue) {
		setParmFlag(1, newValue);
	}

	public boolean isOscillationDetected() {
		return BitArray.getFlag(getParm_flg(), 2);
	}

	public void setOscillationDetected(boolean newValue) {
		setParmFlag(2, newValue);
	}

	public void setAboveHighLimit(boolean newValue) {
		setParmFlag(3, newValue);
	}

	public void setBelowLowLimit(boolean newValue) {
		setParmFlag(4, newValue);
	}

	public void setPassedAlternateLimits(boolean newValue) {
		setParmFlag(5, newValue);
	}

	public boolean isResultEqualLowLimitPass() {
		return BitArray.getFlag(getParm_flg(), 6);
	}

	public void setResultEqualLowLimitPass(boolean newValue) {
		setParmFlag(6, newValue);
	}

	public boolean isResultEqualHighLimitPass() {
		return BitArray.getFlag(getParm_flg(), 7);
	}

	public void setResultEqualHighLimitPass(boolean newValue) {
		setParmFlag(7, newValue);
	}

	@Override
	public boolean isCompleteResultNotValid() {
		// Scale and drift errors in PARM_FLG also make the whole result invalid, on top of the
		// TEST_FLG reasons the superclass checks.
		return super.isCompleteResultNotValid() || isScaleError() || isDriftError();
	}

	public abstract float getLo_limit();

	public abstract float getHi_limit();

	/** The record's low limit; the test's when LO_LIMIT is marked invalid; null for none. */
	@Override
	public Float getLowLimit() {
		// OPT_FLAG bit 4 comes before bit 6: with both set, the test's low limit is returned, or
		// null when no test is attached.
		if (isLowLimitInvalid())
			return super.getLowLimit();
		// Example: with bits 4 and 6 clear and LO_LIMIT 0.5 the result is 0.5; with bit 6 set it
		// is null whatever LO_LIMIT holds.
		return isNoLowLimit() ? null : Float.valueOf(getLo_limit());
	}

	@Override
	public Float getHighLimit() {
		// Same order on the high side, using bits 5 and 7.
		if (isHighLimitInvalid())
			return super.getHighLimit();
		return isNoHighLimit() ? null : Float.valueOf(getHi_limit());
	}
}

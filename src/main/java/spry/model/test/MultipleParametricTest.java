package spry.model.test;

import java.util.HashMap;
import java.util.Map;

import spry.model.Pin;
import spry.model.Test;
import spry.model.util.BitArray;
import spry.reader.stdf.MPR;
import spry.util.StringUtils;

/**
 * A parametric test with one result per pin, as defined by MPR records. Besides the limits and
 * scales of a parametric test it keeps the input condition (START_IN, INCR_IN, UNITS_IN), the
 * default pin indexes (RTN_INDX) and a single-result test per pin.
 */
public class MultipleParametricTest extends ParametricTest {

	/**
	 * These fields are transient. After deserialization they hold defaults, and pinTests is null,
	 * which is why getPinSpecificTest recreates it.
	 */
	private transient float start_in;
	private transient float incr_in;
	private transient String units_in;
	private transient int[] defaultRtn_indx = null;
	private transient Map<Integer, Test> pinTests = new HashMap<>();

	public MultipleParametricTest(long num, String name) {
		super(num, name);
	}

	public MultipleParametricTest(MPR mpr) {
		super(mpr.getTest_num(), mpr.getTest_txt());
		setRes_scal(mpr.getRes_scal());
		setLlm_scal(mpr.getLlm_scal());
		setHlm_scal(mpr.getHlm_scal());
		setOpt_flag(mpr.getOpt_flag());
		setC_resfmt(mpr.getC_resfmt());
		setC_llmfmt(mpr.getC_llmfmt());
		setC_hlmfmt(mpr.getC_hlmfmt());
		setAlarm_id(mpr.getAlarm_id());
		setLo_spec(mpr.getLo_spec());
		setHi_spec(mpr.getHi_spec());
		setLo_limit(mpr.getLo_limit());
		setHi_limit(mpr.getHi_limit());
		// A limit the MPR flags as absent becomes null instead of the stored number.
		setLowLimit(mpr.isNoLowLimit() ? null : Float.valueOf(mpr.getLo_limit()));
		setHighLimit(mpr.isNoHighLimit() ? null : Float.valueOf(mpr.getHi_limit()));
		setUnit(mpr.getUnits());
		// PARM_FLG bits 6 and 7 say whether a result equal to the low or high limit passes.
		setPassOnLowEqual(BitArray.getFlag(mpr.getParm_flg(), 6));
		setPassOnHighEqual(BitArray.getFlag(mpr.getParm_flg(), 7));
		start_in = mpr.getStart_in();
		incr_in = mpr.getIncr_in();
		units_in = mpr.getUnits_in();
		int[] rtnIndx = mpr.getRtn_indx();
		// An empty array is kept as null, so getDefaultRtn_indx() never returns an empty array.
		// Cloning keeps later changes to the record's array out of this test.
		if (rtnIndx != null && rtnIndx.length > 0) {
			defaultRtn_indx = rtnIndx.clone();
		}
	}

	public float getStart_in() {
		return start_in;
	}

	public void setStart_in(float start_in) {
		this.start_in = start_in;
	}

	public float getIncr_in() {
		return incr_in;
	}

	public void setIncr_in(float incr_in) {
		this.incr_in = incr_in;
	}

	public String getUnits_in() {
		return units_in;
	}

	public void setUnits_in(String units_in) {
		this.units_in = units_in;
	}

	/** @return the pin indexes (PMR) of the results, from the first MPR that had them; null if none */
	public int[] getDefaultRtn_indx() {
		return defaultRtn_indx;
	}

	/**
	 * @return the pin index of result <code>index</code>; like an indexed bean getter it throws past the
	 *         last index (a record table reads the indexes until the getter fails)
	 * @throws ArrayIndexOutOfBoundsException if there is no such index
	 */
	public int getDefaultRtn_indx(int index) {
		if (defaultRtn_indx == null) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return defaultRtn_indx[index];
	}

	public void setDefaultRtn_indx(int[] rtnIndx) {
		// The array is copied so the caller's later changes do not reach this test.
		this.defaultRtn_indx = rtnIndx == null ? null : rtnIndx.clone();
	}

	/**
	 * @param pin the pin (may be null)
	 * @param pinIndex the PMR index of the pin
	 * @return a parametric test for this test on one pin, with the same number, limits and scales
	 */
	public synchronized Test getPinSpecificTest(Pin pin, int pinIndex) {
		if (pinTests == null) {
			pinTests = new HashMap<>();
		}
		// The cache is keyed by pin index only. The pin is used just when the test is first made,
		// so a later call with another pin for the same index gets the first name.
		Test pinTest = pinTests.get(pinIndex);
		if (pinTest == null) {
			String pinName = pin == null ? "" : StringUtils.formatPinName(pin);
			// With no pin, or a pin whose name formats empty, index 7 is named "pin 7".
			if (pinName.isEmpty()) {
				pinName = "pin " + pinIndex;
			}
			// The pin test keeps this test's number and adds the pin to the name, e.g. "VOH pin
			// 3".
			ParametricTest pt = new ParametricTest(getNumber(),
				getName() == null ? pinName : getName() + " " + pinName);
			pt.setRes_scal(getRes_scal());
			pt.setLlm_scal(getLlm_scal());
			pt.setHlm_scal(getHlm_scal());
			pt.setOpt_flag(getOpt_flag());
			pt.setC_resfmt(getC_resfmt());
			pt.setC_llmfmt(getC_llmfmt());
			pt.setC_hlmfmt(getC_hlmfmt());
			pt.setLo_spec(getLo_spec());
			pt.setHi_spec(getHi_spec());
			pt.setLo_limit(getLo_limit());
			pt.setHi_limit(getHi_limit());
			pt.setLowLimit(getLowLimit());
			pt.setHighLimit(getHighLimit());
			pt.setUnit(getUnits());
			pt.setPassOnLowEqual(isPassOnLowEqual());
			pt.setPassOnHighEqual(isPassOnHighEqual());
			pt.setProgram(getProgram());
			pt.setArtificial(true);
			pinTests.put(pinIndex, pt);
			pinTest = pt;
		}
		return pinTest;
	}

	/** @return the pin-specific test of result <code>index</code> (in result order) */
	public Test getPinSpecificTestForRawIndex(int index) {
		// This throws ArrayIndexOutOfBoundsException when there are no indexes or the index is
		// past the last one.
		int pinIndex = getDefaultRtn_indx(index);
		// A negative pin index is replaced by the result's position. For example, result 2 with
		// index -1 becomes pin 2.
		if (pinIndex < 0) {
			pinIndex = index;
		}
		return getPinSpecificTest(getPinMap().get(pinIndex), pinIndex);
	}

	@Override
	public String getTSRTypeCode() {
		return "M";
	}
}

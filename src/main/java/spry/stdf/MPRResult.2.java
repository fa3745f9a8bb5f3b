/*
 * Holds one part's multiple-result parametric data. Pass/fail and parameter flag bits are stored
 * inline, and the per-result arrays live in an MPRDetails object. That object is built from an MPR
 * at construction, or loaded lazily from an MPRTable at a stored offset and length on first
 * access. Test-wide values such as limits, scales, formats and units are read from and written to
 * the shared MultipleParametricTest, so any other result holding the same test object sees those
 * changes. Head and site numbers come from the PartInsertion. writeRecord serializes into a
 * ByteBuffer and uses SaveInfo to write the test-wide block only once per test.
 */
package spry.stdf;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.MPR;
import spry.util.NewOptionsManager;

public class MPRResult extends AbstractLightweightTestResult implements
		DataRecord, MultiplePartParametricTestResult, TesterHeadSiteHolder {
	private static final long serialVersionUID = 1L;

	public static final String DESCRIPTION = "Multiple-Result Parametric Record";
	static {
		addType();
	}

	/**
	 * Raw flag bytes held as shorts; every flag accessor below reads or sets a single bit of one
	 * of these two fields through BitArray.
	 */
	private short parm_flg;
	private short test_flg;

	private MultipleParametricTest referenceTest;

	/**
	 * Null means the detail arrays have not been loaded yet; readDetails fills it from cacheTable.
	 */
	private MPRDetails details = null;

	/**
	 * Location of this result's detail bytes in the cache table; left at -1 and 0 when details
	 * come straight from an MPR.
	 */
	private MPRTable cacheTable = null;
	private long detailOffset = -1;
	private short detailLength = 0;
	private TestConditionSet condition = null;

	/**
	 * Copies the per-part values from a parsed MPR, so details is filled at once and cacheTable
	 * stays null. rtn_indx is left null here, so index lookups fall back to the test's defaults.
	 */
	public MPRResult(MultipleParametricTest ref, MPR mpr) {
		super();
		this.referenceTest = ref;
		this.recordNumber = mpr.getRecordNumber();
		this.test_flg = mpr.getTest_flg();
		this.parm_flg = mpr.getParm_flg();
		details = new MPRDetails();
		details.rtn_stat = mpr.getRtn_stat();
		details.rtn_rslt = mpr.getRtn_rslt();
		this.partInsertion = mpr.getPart();
		this.setSourceFile(mpr.getSourceFile());
	}

	/**
	 * Keep default constructor
	 */
	public MPRResult() {
		super();
	}

	/**
	 * Cache-backed constructor. details stays null until a detail accessor calls readDetails,
	 * which reads detailLength bytes at detailOffset from table.
	 */
	public MPRResult(PartInsertion p, MultipleParametricTest ref,
			int recordNumber, byte testFlag, byte parmFlag, long detailOffset,
			short detailLength, MPRTable table, TestConditionSet tc) {
		super();
		referenceTest = ref;
		this.recordNumber = recordNumber;
		this.test_flg = testFlag;
		this.parm_flg = parmFlag;
		this.partInsertion = p;
		// With no part, getHead_num and getSite_num return 255.
		if (p == null)
			System.out.println("null part from cache");
		this.cacheTable = table;
		this.detailOffset = detailOffset;
		this.detailLength = detailLength;
		this.condition = tc;
	}

	/**
	 * Returns this same instance, so changes made through the result also change this object.
	 */
	public TestResult getLightweightCopy() {
		return this;
	}

	/**
	 * Fills every MPR field from this result and returns the same mpr. The detail getters trigger
	 * the lazy load, and the test-wide values come from the reference test.
	 */
	public MPR copyIntoMpr(MPR mpr) {
		mpr.setParm_flg(this.getParm_flg());
		mpr.setTest_flg(this.getTest_flg());
		mpr.setRtn_indx(this.getRtn_indx());
		mpr.setTest_txt(this.getTest_txt());
		mpr.setRes_scal(this.getRes_scal());
		mpr.setLo_limit(this.getLo_limit());
		mpr.setIncr_in(this.getIncr_in());
		mpr.setTest_num(this.getTest_num());
		mpr.setLlm_scal(this.getLlm_scal());
		mpr.setRtn_stat(this.getRtn_stat());
		mpr.setStart_in(this.getStart_in());
		mpr.setOpt_flag(this.getOpt_flag());
		mpr.setC_llmfmt(this.getC_llmfmt());
		mpr.setHlm_scal(this.getHlm_scal());
		mpr.setRtn_rslt(this.getRtn_rslt());
		mpr.setUnits_in(this.getUnits_in());
		mpr.setC_hlmfmt(this.getC_hlmfmt());
		mpr.setSite_num(this.getSite_num());
		mpr.setAlarm_id(this.getAlarm_id());
		mpr.setHi_spec(this.getHi_spec());
		mpr.setRtn_icnt(this.getRtn_icnt());
		mpr.setHi_limit(this.getHi_limit());
		mpr.setLo_spec(this.getLo_spec());
		mpr.setC_resfmt(this.getC_resfmt());
		mpr.setHead_num(this.getHead_num());
		mpr.setRslt_cnt(this.getRslt_cnt());
		mpr.setUnits(this.getUnits());
		mpr.setRecordNumber(this.getRecordNumber());
		mpr.setPart(partInsertion);
		mpr.setTest(referenceTest);
		mpr.setSourceFile(getSourceFile());
		return mpr;
	}

	/**
	 * Loads at most once; later calls see a non-null details and do nothing. When details is null,
	 * cacheTable must be non-null.
	 */
	private void readDetails() {
		if (details == null) {
			details = cacheTable.readDetails(detailOffset, detailLength);
		}
	}

	/**
	 * @return Returns the parm_flg.
	 */
	public short getParm_flg() {
		return parm_flg;
	}

	/**
	 * @param newValue
	 *            The parm_flg to set.
	 */
	public void setParm_flg(final short newValue) {
		this.parm_flg = newValue;
	}

	/**
	 * @return Returns the test_flg.
	 */
	public short getTest_flg() {
		return test_flg;
	}

	/**
	 * @param newValue
	 *            The test_flg to set.
	 */
	public void setTest_flg(final short newValue) {
		this.test_flg = newValue;
	}

	/**
	 * @return Returns the rtn_indx.
	 */
	public int getRtn_indx(final int index) {
		if (details == null)
			this.readDetails();
		if (details.rtn_indx != null && details.rtn_indx.length > index)
			return details.rtn_indx[index];
		return referenceTest.getDefaultRtn_indx(index);
	}

	/**
	 * @return Returns the rtn_indx.
	 */
	public int[] getRtn_indx() {
		if (details == null)
			this.readDetails();
		if (details.rtn_indx == null)
			return this.referenceTest.getDefaultRtn_indx();
		return details.rtn_indx;
	}

	/**
	 * @param newValue
	 *            The rtn_indx to set.
	 */
	public void setRtn_indx(final int index, final int newValue) {
		if (details == null)
			this.readDetails();
		// Only write if different from default rtn_indx
		if (newValue != referenceTest.getDefaultRtn_indx(index)) {
			if (details.rtn_indx == null) {
				// Need to initialize the entry
				details.rtn_indx = new int[index + 1];
			} else if (details.rtn_indx.length <= index) {
				// Need to adjust the array
				int[] newArray = new int[index + 1]; // May be longer than
														// needed, but updating
														// applies only to some
														// indexes
				System
						.arraycopy(details.rtn_indx, 0, newArray, 0,
								details.rtn_indx.length);
				details.rtn_indx = newArray;
			}
			details.rtn_indx[index] = newValue;
		}
	}

	/**
	 * Does not call readDetails, so details must already exist.
	 */
	public void setRtn_indx(final int[] newValue) {
		details.rtn_indx = newValue;
	}

	/**
	 * @return Returns the test_txt.
	 */
	public String getTest_txt() {
		// The test text is the reference test's name.
		return referenceTest.getName();
	}

	/**
	 * @return Returns the res_scal.
	 */
	public short getRes_scal() {
		return referenceTest.getRes_scal();
	}

	/**
	 * @param newValue
	 *            The res_scal to set.
	 */
	public void setRes_scal(final short newValue) {
		referenceTest.setRes_scal(newValue);
	}

	/**
	 * @return Returns the lo_limit.
	 */
	public float getLo_limit() {
		return referenceTest.getLo_limit();
	}

	/**
	 * @param newValue
	 *            The lo_limit to set.
	 */
	public void setLo_limit(final float newValue) {
		referenceTest.setLo_limit(newValue);
	}

	/**
	 * @return Returns the incr_in.
	 */
	public float getIncr_in() {
		return referenceTest.getIncr_in();
	}

	/**
	 * @param newValue
	 *            The incr_in to set.
	 */
	public void setIncr_in(final float newValue) {
		referenceTest.setIncr_in(newValue);
	}

	/**
	 * @return Returns the test_num.
	 */
	public long getTest_num() {
		return referenceTest.getTest_num();
	}

	/**
	 * @return Returns the llm_scal.
	 */
	public short getLlm_scal() {
		return referenceTest.getLlm_scal();
	}

	/**
	 * @param newValue
	 *            The llm_scal to set.
	 */
	public void setLlm_scal(final short newValue) {
		referenceTest.setLlm_scal(newValue);
	}

	/**
	 * @return Returns the rtn_stat.
	 */
	public short getRtn_stat(final int index) {
		// No bounds fallback, unlike getRtn_indx; an index past the array throws
		// ArrayIndexOutOfBoundsException.
		if (details == null)
			this.readDetails();
		return details.rtn_stat[index];
	}

	/**
	 * @return Returns the rtn_stat.
	 */
	public short[] getRtn_stat() {
		if (details == null)
			this.readDetails();
		return details.rtn_stat;
	}

	/**
	 * @param newValue
	 *            The rtn_stat to set.
	 */
	public void setRtn_stat(final int index, final short newValue) {
		if (details == null)
			this.readDetails();
		details.rtn_stat[index] = newValue;
	}

	/**
	 * readDetails runs first so that the details object exists before the array is replaced.
	 */
	public void setRtn_stat(final short[] newValue) {
		if (details == null)
			this.readDetails();
		details.rtn_stat = newValue;
	}

	/**
	 * @return Returns the start_in.
	 */
	public float getStart_in() {
		return referenceTest.getStart_in();
	}

	/**
	 * @param newValue
	 *            The start_in to set.
	 */
	public void setStart_in(final float newValue) {
		referenceTest.setStart_in(newValue);
	}

	/**
	 * @return Returns the opt_flag.
	 */
	public short getOpt_flag() {
		return referenceTest.getOpt_flag();
	}

	/**
	 * @param newValue
	 *            The opt_flag to set.
	 */
	public void setOpt_flag(final short newValue) {
		referenceTest.setOpt_flag(newValue);
	}

	/**
	 * @return Returns the c_llmfmt.
	 */
	public String getC_llmfmt() {
		return referenceTest.getC_llmfmt();
	}

	/**
	 * @param newValue
	 *            The c_llmfmt to set.
	 */
	public void setC_llmfmt(final String newValue) {
		referenceTest.setC_llmfmt(newValue);
	}

	/**
	 * @return Returns the hlm_scal.
	 */
	public short getHlm_scal() {
		return referenceTest.getHlm_scal();
	}

	/**
	 * @param newValue
	 *            The hlm_scal to set.
	 */
	public void setHlm_scal(final short newValue) {
		referenceTest.setHlm_scal(newValue);
	}

	/**
	 * @return Returns the rtn_rslt.
	 */
	public float getRtn_rslt(final int index) {
		if (details == null)
			this.readDetails();
		return details.rtn_rslt[index];
	}

	/**
	 * @return Returns the rtn_rslt.
	 */
	public float[] getRtn_rslt() {
		if (details == null)
			this.readDetails();
		return details.rtn_rslt;
	}

	/**
	 * @param newValue
	 *            The rtn_rslt to set.
	 */
	public void setRtn_rslt(final int index, final float newValue) {
		if (details == null)
			this.readDetails();
		details.rtn_rslt[index] = newValue;
	}

	/**
	 * @param newValue
	 *            The rtn_rslt to set.
	 */
	public void setRtn_rslt(final float[] newValue) {
		if (details == null)
			this.readDetails();
		details.rtn_rslt = newValue;
	}

	public float getResultValue(int index) {
		return getRtn_rslt(index);
	}

	public void setResultValue(int index, float newValue) {
		setRtn_rslt(index, newValue);
	}

	/**
	 * @return Returns the units_in.
	 */
	public String getUnits_in() {
		return referenceTest.getUnits_in();
	}

	/**
	 * @param newValue
	 *            The units_in to set.
	 */
	public void setUnits_in(final String newValue) {
		referenceTest.setUnits_in(newValue);
	}

	/**
	 * @return Returns the c_hlmfmt.
	 */
	public String getC_hlmfmt() {
		return referenceTest.getC_hlmfmt();
	}

	/**
	 * @param newValue
	 *            The c_hlmfmt to set.
	 */
	public void setC_hlmfmt(final String newValue) {
		referenceTest.setC_hlmfmt(newValue);
	}

	/**
	 * @return Returns the site_num.
	 */
	public short getSite_num() {
		// 255 is returned when no part is attached.
		if (partInsertion == null)
			return 255;
		return partInsertion.getSite_num();
	}

	/**
	 * @param newValue
	 *            The site_num to set.
	 */
	public void setSite_num(final short newValue) {
	}

	/**
	 * @return Returns the alarm_id.
	 */
	public String getAlarm_id() {
		return referenceTest.getAlarm_id();
	}

	/**
	 * @param newValue
	 *            The alarm_id to set.
	 */
	public void setAlarm_id(final String newValue) {
		referenceTest.setAlarm_id(newValue);
	}

	/**
	 * @return Returns the hi_spec.
	 */
	public float getHi_spec() {
		return referenceTest.getHi_spec();
	}

	/**
	 * @param newValue
	 *            The hi_spec to set.
	 */
	public void setHi_spec(final float newValue) {
		referenceTest.setHi_spec(newValue);
	}

	/**
	 * @return Returns the rtn_icnt.
	 */
	public int getRtn_icnt() {
		// The count is derived from the status array's length, so it always matches the number of
		// status entries; setRtn_icnt has no effect.
		if (details == null)
			this.readDetails();
		return details.rtn_stat.length;
	}

	/**
	 * @param newValue
	 *            The rtn_icnt to set.
	 */
	public void setRtn_icnt(final int newValue) {
	}

	/**
	 * @return Returns the hi_limit.
	 */
	public float getHi_limit() {
		return referenceTest.getHi_limit();
	}

	/**
	 * @param newValue
	 *            The hi_limit to set.
	 */
	public void setHi_limit(final float newValue) {
		referenceTest.setHi_limit(newValue);
	}

	/**
	 * @return Returns the lo_spec.
	 */
	public float getLo_spec() {
		return referenceTest.getLo_spec();
	}

	/**
	 * @param newValue
	 *            The lo_spec to set.
	 */
	public void setLo_spec(final float newValue) {
		referenceTest.setLo_spec(newValue);
	}

	/**
	 * @return Returns the c_resfmt.
	 */
	public String getC_resfmt() {
		return referenceTest.getC_resfmt();
	}

	/**
	 * @param newValue
	 *            The c_resfmt to set.
	 */
	public void setC_resfmt(final String newValue) {
		referenceTest.setC_resfmt(newValue);
	}

	/**
	 * @return Returns the head_num.
	 */
	public short getHead_num() {
		if (partInsertion == null)
			return 255;
		return partInsertion.getHead_num();
	}

	/**
	 * @param newValue
	 *            The head_num to set.
	 */
	public void setHead_num(final short newValue) {
	}

	/**
	 * @return Returns the rslt_cnt.
	 */
	public int getRslt_cnt() {
		// The count is derived from the result array's length; setRslt_cnt and setResultCount have
		// no effect.
		if (details == null)
			this.readDetails();
		return details.rtn_rslt.length;
	}

	/**
	 * @param newValue
	 *            The rslt_cnt to set.
	 */
	public void setRslt_cnt(final int newValue) {
	}

	public int getResultCount() {
		return getRslt_cnt();
	}

	public void setResultCount(int newValue) {
		setRslt_cnt(newValue);
	}

	/**
	 * @return Returns the units.
	 */
	public String getUnits() {
		return referenceTest.getUnits();
	}

	/**
	 * @param newValue
	 *            The units to set.
	 */
	public void setUnits(final String newValue) {
		referenceTest.setUnits(newValue);
	}

	/**
	 * @return Field 1, Bit 2.
	 */
	public boolean isResultNotValid() {
		// Same bit as isResultNotReliable: test flag bit 2.
		return isResultNotReliable();
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 2.
	 */
	public void setResultNotValid(final boolean newValue) {
		setResultNotReliable(newValue);
	}

	/**
	 * @return Field 1, Bit 0.
	 */
	public boolean isAlarmDetected() {
		// Same bit as isAlarm: test flag bit 0.
		return BitArray.getFlag(getTest_flg(), 0);
	}

	/**
	 * @return Field 1, Bit 3.
	 */
	public boolean isTimeoutOccurred() {
		return BitArray.getFlag(getTest_flg(), 3);
	}

	/**
	 * True if any of test flag bits 0, 2, 3, 4 or 5, or parameter flag bits 0, 1 or 2, is set. Bit
	 * 2 is checked twice, through isResultNotValid and through isResultNotReliable.
	 */
	public boolean isCompleteResultNotValid() {
		if (isAlarmDetected() || isResultNotValid() || isResultNotReliable()
				|| isTimeoutOccurred() || isTestNotExecuted()
				|| isTestAborted() || isScaleError() || isDriftError()
				|| isOscillationDetected()) {
			return true;
		}
		return false;
	}

	/**
	 * @return Field 1, Bit 2.
	 */
	public boolean isResultNotReliable() {
		return BitArray.getFlag(test_flg, 2);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 2.
	 */
	public void setResultNotReliable(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 2, newValue);
	}

	/**
	 * @return Field 1, Bit 1.
	 */
	public boolean isReserved() {
		return BitArray.getFlag(test_flg, 1);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 1.
	 */
	public void setReserved(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 1, newValue);
	}

	/**
	 * @return Field 1, Bit 0.
	 */
	public boolean isAlarm() {
		return BitArray.getFlag(test_flg, 0);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 0.
	 */
	public void setAlarm(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 0, newValue);
	}

	/**
	 * @return Field 1, Bit 4.
	 */
	public boolean isTestNotExecuted() {
		return BitArray.getFlag(test_flg, 4);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 4.
	 */
	public void setTestNotExecuted(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 4, newValue);
	}

	/**
	 * @return Field 2, Bit 3.
	 */
	public boolean isAboveHighLimit() {
		return BitArray.getFlag(parm_flg, 3);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 3.
	 */
	public void setAboveHighLimit(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 3, newValue);
	}

	/**
	 * @return Field 2, Bit 6.
	 */
	public boolean isResultEqualLowLimitPass() {
		return BitArray.getFlag(parm_flg, 6);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 6.
	 */
	public void setResultEqualLowLimitPass(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 6, newValue);
	}

	/**
	 * @return Field 2, Bit 0.
	 */
	public boolean isScaleError() {
		return BitArray.getFlag(parm_flg, 0);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 0.
	 */
	public void setScaleError(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 0, newValue);
	}

	/**
	 * @return Field 1, Bit 3.
	 */
	public boolean isTimeout() {
		return BitArray.getFlag(test_flg, 3);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 3.
	 */
	public void setTimeout(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 3, newValue);
	}

	/**
	 * @return Passed/Failed flag not valid.
	 */
	public boolean isPassFailNotValid() {
		// Test flag bit 6; getResultString reports "Invalid" when it is set.
		return BitArray.getFlag(test_flg, 6);
	}

	/**
	 * @param newValue
	 *            Passed/Failed flag not valid.
	 */
	public void setPassFailNotValid(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 6, newValue);
	}

	public boolean isFailed() {
		return isTestFailed();
	}

	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}

	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}

	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}

	/**
	 * @return Field 2, Bit 7.
	 */
	public boolean isResultEqualHighLimitPass() {
		return BitArray.getFlag(parm_flg, 7);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 7.
	 */
	public void setResultEqualHighLimitPass(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 7, newValue);
	}

	/**
	 * @return Field 2, Bit 5.
	 */
	public boolean isPassedAlternateLimits() {
		return BitArray.getFlag(parm_flg, 5);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 5.
	 */
	public void setPassedAlternateLimits(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 5, newValue);
	}

	/**
	 * Recomputes failure from current limits when the option is on and the result is usable;
	 * otherwise returns test flag bit 7. Details are loaded only when a cacheTable exists, so a
	 * result without one skips the null dereference in readDetails.
	 */
	public boolean isTestFailed() {
		if (details == null && cacheTable != null)
			this.readDetails();
		if ((isResultNotValid() == false) && (details != null)
				&& (getTest() != null) && (details.rtn_rslt != null)) {
			Test test = getTest();
			if (NewOptionsManager
					.getInstance()
					.optionIsTrue(
							"Use Current Limits When Recreating Summaries")) {
				// Use the limits for the test rather than the STDF values
				Float lowLimit = test.getLowLimit();
				Float highLimit = test.getHighLimit();

				// Assume no limits if neither low limit or high limit is
				// specified
				if ((lowLimit == null && highLimit == null)
						|| (highLimit != null && lowLimit != null && !(highLimit > lowLimit)))
					return false;

				// A result exactly on a limit passes. Example: low 1.0 and high 2.0 with results
				// [1.5, 2.5]: 2.5 > 2.0, so the method returns true. NaN results compare false
				// both ways and pass.
				for (int i = 0; i < details.rtn_rslt.length; i++) {
					if (lowLimit != null && lowLimit > details.rtn_rslt[i])
						return true;
					if (highLimit != null && highLimit < details.rtn_rslt[i])
						return true;
				}
				return false;
			}
		}
		return BitArray.getFlag(test_flg, 7);
	}

	/**
	 * Field 1, Bit 7.
	 * 
	 * @param newValue
	 */
	public void setTestFailed(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 7, newValue);
	}

	/**
	 * @return Field 2, Bit 4.
	 */
	public boolean isBelowLowLimit() {
		return BitArray.getFlag(parm_flg, 4);
	}

	/**
	 * @param newValue
	 *            Field 2, Bit 4.
	 */
	public void setBelowLowLimit(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 4, newValue);
	}

	/**
	 * @return Field 1, Bit 5.
	 */
	public boolean isTestAborted() {
		return BitArray.getFlag(test_flg, 5);
	}

	/**
	 * @param newValue
	 *            Field 1, Bit 5.
	 */
	public void setTestAborted(final boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 5, newValue);
	}

	public boolean isOscillationDetected() {
		return BitArray.getFlag(parm_flg, 2);
	}

	public void setOscillationDetected(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 2, newValue);
	}

	public boolean isDriftError() {
		return BitArray.getFlag(parm_flg, 1);
	}

	public void setDriftError(final boolean newValue) {
		parm_flg = BitArray.setFlag(parm_flg, 1, newValue);
	}

	/**
	 * Returns the same condition whatever the index.
	 */
	public TestConditionSet getTestConditionN(int index) {
		return condition;
	}

	public void setTestConditionN(int index, TestConditionSet condition) {
		this.condition = condition;
	}

	public void readRecord(ByteBuffer bb) {
	}

	/**
	 * Writes the fields in fixed order: header bytes, test number, head, site, both flag bytes,
	 * the two counts, the status nibbles, the result floats, then test text and alarm id. When
	 * writeFull is set, the test-wide block follows.
	 */
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		if (details == null)
			readDetails();
		if (getTest().getNumber() == 13)
			System.out.println("On 13");
		// Two fixed leading bytes, followed by the test number as an unsigned int.
		bb.put((byte) 15);
		bb.put((byte) 15);
		FieldReader.writeUnsignedInt(bb, referenceTest.getTest_num());

		FieldReader.writeUnsignedByte(bb, getHead_num());
		FieldReader.writeUnsignedByte(bb, getSite_num());
		FieldReader.writeUnsignedByte(bb, test_flg);
		FieldReader.writeUnsignedByte(bb, parm_flg);
		// Both counts come from the array lengths, so they match the arrays written right after.
		FieldReader.writeUnsignedShort(bb, getRtn_stat().length);
		FieldReader.writeUnsignedShort(bb, getRtn_rslt().length);

		// Statuses are packed as nibbles. Each call receives the pending value and the position
		// and returns the new pending value. The finish call gets the final count and the pending
		// value so it can complete the array.
		byte lastNibble = 0;
		int index = 0;
		for (index = 0; index < details.rtn_stat.length; index++) {
			lastNibble = FieldReader.writeNibble(bb, details.rtn_stat[index],
					lastNibble, index);
		}
		FieldReader.finishWritingNibbleArray(index, bb, lastNibble);

		for (index = 0; index < details.rtn_rslt.length; index++) {
			bb.putFloat(details.rtn_rslt[index]);
		}

		// SaveInfo marks the test on its first write. Later records for the same test in this save
		// write a null test text and skip the whole test-wide block.
		boolean writeFull = false;
		if (saveInfo.isFirstWriteForTest(getTest()) == true) {
			writeFull = true;
			saveInfo.setFirstWriteForTest(getTest());
		}

		FieldReader.writeVariableLengthString(bb, writeFull ? referenceTest
				.getTest_txt() : null);
		// The alarm id is written in both the full and the short form.
		FieldReader.writeVariableLengthString(bb, referenceTest.getAlarm_id());
		if (writeFull) {
			FieldReader.writeUnsignedByte(bb, referenceTest.getOpt_flag());
			FieldReader.writeUnsignedByte(bb, referenceTest.getRes_scal());
			FieldReader.writeUnsignedByte(bb, referenceTest.getLlm_scal());
			FieldReader.writeUnsignedByte(bb, referenceTest.getHlm_scal());

			bb.putFloat(referenceTest.getLo_limit());
			bb.putFloat(referenceTest.getHi_limit());
			bb.putFloat(referenceTest.getStart_in());
			bb.putFloat(referenceTest.getIncr_in());

			// One index is written per status entry, each falling back to the test default when
			// not stored.
			for (index = 0; index < details.rtn_stat.length; index++) {
				FieldReader.writeUnsignedShort(bb, getRtn_indx(index));
			}

			FieldReader.writeVariableLengthString(bb, referenceTest.getUnits());
			FieldReader
					.writeVariableLengthString(bb, referenceTest.getUnits_in());
			FieldReader.writeVariableLengthString(bb, referenceTest
					.getC_resfmt());
			FieldReader.writeVariableLengthString(bb, referenceTest
					.getC_llmfmt());
			FieldReader.writeVariableLengthString(bb, referenceTest
					.getC_hlmfmt());

			bb.putFloat(referenceTest.getLo_spec());
			bb.putFloat(referenceTest.getHi_spec());
		}

	}

	/**
	 * Falls back to just "Test " when there is no reference test.
	 */
	public String getDescription() {
		return "Test "
				+ (getTest() == null ? "" : getTest().toString());
	}

	public String getRecordType() {
		return "MPR";
	}

	/**
	 * The test is fixed at construction; setTest has no effect.
	 */
	public Test getTest() {
		return referenceTest;
	}

	public void setTest(final Test test) {
	}

	@Override
	public void setPart(PartInsertion p) {
		this.partInsertion = p;
	}

	/**
	 * Adds partId, XLoc and YLoc to the attribute name set returned for MPR. It then registers
	 * MPRResult under "MPR" with those names and MPR's array-index attributes, and marks it not
	 * user-creatable.
	 */
	public static void addType() {
		Set<String> atts = DataRecordTypeList.getInstance().getType(MPR.class)
				.getAttributeNames();
		// Add some partial attributes
		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");
		Map<String, String> arrayAtts = DataRecordTypeList.getInstance()
				.getType(MPR.class).getArrayIndexAttributes();
		DataRecordType type = new DataRecordType(MPRResult.class, "MPR",
				MPRResult.DESCRIPTION, "spry.ui.stdf.CreateMPR", atts,
				arrayAtts);
		type.setUserCreatable(false);
		DataRecordTypeList.getInstance().addType(type);
	}

	/**
	 * Any non-MPRResult compares as equal. Otherwise results are ordered by part, then by test.
	 * Both results need a non-null part.
	 */
	public int compareTo(final TestResult o) {
		if (!(o instanceof MPRResult))
			return 0;
		MPRResult other = (MPRResult) o;
		int rtn = partInsertion.compareTo(other.partInsertion);
		if (rtn == 0) {
			rtn = getTest().compareTo((other.getTest()));
		}
		return rtn;
	}

	/**
	 * Reads result 0, so it throws when the result array is empty.
	 */
	public float getResultValue() {

		return this.getResultN(0);
	}

	public float getResultN(final int index) {

		return this.getRtn_rslt(index);
	}

	public float[] getResults() {

		return this.getRtn_rslt();
	}

	/**
	 * Checks run in order: bit 2 gives an empty string, bit 6 gives "Invalid", then the first
	 * result is formatted whether there is one result or several. Example: results [3.25, 4.0]
	 * give "3.25"; an empty array gives "No results".
	 */
	public String getResultString() {
		if (this.isResultNotValid())
			return "";
		if (this.isTestFailedInvalid())
			return "Invalid";
		if (this.getResultCount() == 1)
			return Float.toString(this.getRtn_rslt(0));
		if (this.getResultCount() > 1)
			return Float.toString(this.getRtn_rslt(0));

		return "No results";
	}

	public void setResultN(int index, float result) {
		this.setRtn_rslt(index, result);

	}

	/**
	 * Has no effect; the site-indexed overload below does the parsing.
	 */
	public void setResultString(String resultString) {
	}

	/**
	 * The testSite argument is used as the result array index. A string that fails to parse is
	 * ignored and leaves the result unchanged.
	 */
	public void setResultString(String resultString, int testSite) {
		try {
			float result = AbstractTestResult.getResultFromString(resultString);
			setResultValue(testSite, result);
		} catch (NumberFormatException nfe) {
		}
	}

	public String toString() {
		return this.getResultString();
	}

	/**
	 * Key, parent and sub-list accessors return null, and their setters do nothing.
	 */
	public Iterator<String> getKeyNames()
			throws UnsupportedOperationException {
		return null;
	}

	public Object getKey(String name) throws UnsupportedOperationException {
		return null;
	}

	public void setKey(String name, String value)
			throws UnsupportedOperationException {

	}

	/**
	 * Value names come from the list shared through AbstractTestResult.
	 */
	public Iterator<String> getValueNames()
			throws UnsupportedOperationException {
		return AbstractTestResult.valueNames.iterator();
	}

	/**
	 * Any unrecognized name returns null. Test_Head and Test_Site read the part directly, so
	 * unlike getHead_num they need a non-null part. Passed is the negation of isTestFailed, so it
	 * follows the current-limits option.
	 */
	public Object getValue(String valueName) throws UnsupportedOperationException {
		if (valueName.equals("Test#"))
			return referenceTest.getNumber();
		if (valueName.equals("Test_Name"))
			return referenceTest.getName();
		if (valueName.equals("Test Condition"))
			return condition;
		if (valueName.equals("Test_Head"))
			return this.partInsertion.getHead_num();
		if (valueName.equals("Test_Site"))
			return this.partInsertion.getSite_num();
		if (valueName.equals("Result"))
			return this.getResultString();
		if (valueName.equals("Passed"))
			return !this.isTestFailed();
		return null;
	}

	public void setValue(String valueName, String value) throws UnsupportedOperationException {
	}

	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		return null;
	}

	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {

	}

	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	public List<? extends DataHolder> getSubList(String listName)
			throws UnsupportedOperationException {
		return null;
	}
}

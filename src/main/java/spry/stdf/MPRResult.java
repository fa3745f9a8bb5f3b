/*
 * Holds one multiple-result parametric test outcome for a single part insertion, splitting its
 * data between a shared MultipleParametricTest, which supplies test-level values such as limits,
 * scales, units and formats, and an MPRDetails object with the per-result arrays. Details come
 * either straight from a parsed MPR in the constructor or, for cache-backed instances, lazily from
 * an MPRTable at a stored offset and length on first access. The two flag words are read and
 * written as single bits through BitArray. writeRecord serializes the result back into record form
 * and writes the test-level fields only the first time a given test is written, as tracked by
 * SaveInfo. A static initializer registers the record type when the class loads.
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

/**
 * The <code>MPRResult</code> class represents the Multiple Result Test record;
 * Test record type 15, record id 15 (0F<sub>16</sub>).
 */

public class MPRResult extends  AbstractLightweightTestResult implements DataRecord, MultiplePartParametricTestResult, TesterHeadSiteHolder {
	private static final long serialVersionUID = 1L;
	public static final String  DESCRIPTION   = "Multiple-Result Parametric Record";



	/**
	 * Parametric flag bits as used below: 0 scale error, 1 drift error, 2 oscillation, 3 above
	 * high limit, 4 below low limit, 5 passed alternate limits, 6 equal to low limit passes, 7
	 * equal to high limit passes.
	 */
	private  short parm_flg;
	/**
	 * Test flag bits as used below: 0 alarm, 1 reserved, 2 result not reliable, 3 timeout, 4 not
	 * executed, 5 aborted, 6 pass/fail not valid, 7 failed.
	 */
	private  short test_flg;

	/**
	 * Most test-level setters write through to this object rather than to the result, so a change
	 * is seen by every result that holds the same test reference.
	 */
	private MultipleParametricTest referenceTest;

	/**
	 * Stays null for cache-backed results until an accessor calls readDetails.
	 */
	private MPRDetails details = null;
	private MPRTable cacheTable = null;
	/**
	 * The offset and length are only meaningful when cacheTable is set; together they locate this
	 * result's detail bytes in the table.
	 */
	private long detailOffset = -1;
	private short detailLength = 0;
	private TestConditionSet condition = null;

	static {addType();}

	public MPRResult() {}

	/**
	 * Copies only the flags, return states and results from the MPR; rtn_indx stays null, so index
	 * lookups fall back to the test defaults, and cacheTable stays null because the details are
	 * already in memory.
	 */
	public MPRResult(MultipleParametricTest ref, MPR mpr) {
		referenceTest = ref;
		super.recordNumber = mpr.getRecordNumber();

		test_flg = mpr.getTest_flg();
		parm_flg = mpr.getParm_flg();


		details = new MPRDetails();

		details.rtn_stat = mpr.getRtn_stat();
		details.rtn_rslt = mpr.getRtn_rslt();

		partInsertion = mpr.getPart();
		setSourceFile(mpr.getSourceFile());
	}

	/**
	 * @param p the part/insertion associated with this result 
	 * @param ref the test definition associated with this result
	 * @param recordNumber the record number of the master record
	 * @param testFlag flags set at test level 
	 * @param parmFlag parmeter flags
	 * @param detailOffset where to find detail data 
	 * @param detailLength the length of data to read
	 * @param table the table to read from
	 * @param tc the test condition associated with this record
	 */
	public MPRResult(PartInsertion p, MultipleParametricTest ref, int recordNumber, byte testFlag, byte parmFlag, long detailOffset, short detailLength, MPRTable table, TestConditionSet tc) {
		// Builds a cache-backed result: no detail data is read here, only its location is kept for
		// readDetails.
		referenceTest = ref;

		this.recordNumber = recordNumber;

		// Widening a byte sign-extends, so a flag byte with bit 7 set, such as (byte)0x80, becomes
		// the short 0xFF80; the accessors only read bits 0 to 7, which keep their values.
		test_flg = (short)testFlag;
		parm_flg = (short)parmFlag;

		partInsertion = p;
		// A null part is kept as is; head and site numbers then report 255.
		if (p == null ) {
			System.out.println("null part from cache");
		}
		cacheTable = table;
		this.detailOffset = detailOffset;
		this.detailLength = detailLength;
		
		condition = tc;
	}

	/**
	 * Returns this same instance, so any change made through the returned result also changes this
	 * one.
	 */
	public TestResult getLightweightCopy() {
	    return this;
	}

	/**
	 * Inserts the result into the MPR object passed in
	 * @param mpr the <code>MPR</code> to insert the data into 
	 * @return the object passed in after putting data into it
	 */
	public MPR copyIntoMpr(MPR mpr) {
		// Uses the getters rather than the fields, so cache-backed details are loaded first and
		// test-level values come from referenceTest.
		mpr.setParm_flg(getParm_flg());
		mpr.setTest_flg(getTest_flg());
		mpr.setRtn_indx(getRtn_indx());
		mpr.setTest_txt(getTest_txt());
		mpr.setRes_scal(getRes_scal());
		mpr.setLo_limit(getLo_limit());
		mpr.setIncr_in(getIncr_in());
		mpr.setTest_num(getTest_num());
		mpr.setLlm_scal(getLlm_scal());
		mpr.setRtn_stat(getRtn_stat());
		mpr.setStart_in(getStart_in());
		mpr.setOpt_flag(getOpt_flag());
		mpr.setC_llmfmt(getC_llmfmt());
		mpr.setHlm_scal(getHlm_scal());
		mpr.setRtn_rslt(getRtn_rslt());
		mpr.setUnits_in(getUnits_in());
		mpr.setC_hlmfmt(getC_hlmfmt());
		mpr.setSite_num(getSite_num());
		mpr.setAlarm_id(getAlarm_id());
		mpr.setHi_spec(getHi_spec());
		mpr.setRtn_icnt(getRtn_icnt());
		mpr.setHi_limit(getHi_limit());
		mpr.setLo_spec(getLo_spec());
		mpr.setC_resfmt(getC_resfmt());
		mpr.setHead_num(getHead_num());
		mpr.setRslt_cnt(getRslt_cnt());
		mpr.setUnits(getUnits());
		mpr.setRecordNumber(getRecordNumber());
		
		mpr.setPart(partInsertion);
		mpr.setTest(referenceTest);
		mpr.setSourceFile(getSourceFile());
		return mpr;
	}

	/**
	 * Reads only while details are null, so details supplied by the MPR constructor or by an
	 * earlier read are never replaced.
	 */
	private void readDetails() {
		if (details == null) {
			details = cacheTable.readDetails(detailOffset, detailLength);
		}
	}

	public short getParm_flg() {
		return parm_flg;
	}

	public void setParm_flg(short newValue) {
		parm_flg = newValue;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}

	/**
	 * A stored index wins only when the array reaches that position; for example, with a stored
	 * array of length 2, index 3 falls back to the test's default.
	 */
	public int getRtn_indx(int index) {
		if (details == null) {
			readDetails();
		}
		if (details.rtn_indx != null && details.rtn_indx.length > index) {
			return details.rtn_indx[index];
		}
		else {
			return referenceTest.getDefaultRtn_indx(index);
		}
	}

	/**
	 * A null array means that every return index equals the test default.
	 */
	public int[] getRtn_indx() {
		if (details == null) {
			readDetails();
		}
		if (details.rtn_indx == null) {
			return referenceTest.getDefaultRtn_indx();
		}
		else {
			return details.rtn_indx;
		}
	}

	/**
	 * Stores a value only when it differs from the test default, growing the array to index + 1
	 * when needed; for example, growing a length-2 array for index 4 copies entries 0 and 1 and
	 * leaves entries 2 and 3 as 0.
	 */
	public void setRtn_indx(int index, int newValue) {
			readDetails();
			if (newValue != referenceTest.getDefaultRtn_indx(index)) {
				if (details.rtn_indx == null) {
					details.rtn_indx = new int[index + 1];
				}
				else if (details.rtn_indx.length <= index) {
					int[] newArray = new int[index + 1];
					System.arraycopy(details.rtn_indx, 0, newArray, 0, details.rtn_indx.length);
					details.rtn_indx = newArray;
				}
				details.rtn_indx[index] = newValue;
			}
	}

	public void setRtn_indx(int[] newValue) {
		details.rtn_indx = newValue;
	}

	/**
	 * The test's name serves as the test text.
	 */
	public String getTest_txt() {
		return referenceTest.getName();
	}

	public short getRes_scal() {
		return referenceTest.getRes_scal();
	}

	public void setRes_scal(short newValue) {
		referenceTest.setRes_scal(newValue);
	}

	public float getLo_limit() {
		return referenceTest.getLo_limit();
	}

	public void setLo_limit(float newValue) {
		referenceTest.setLo_limit(newValue);
	}

	public float getIncr_in() {
		return referenceTest.getIncr_in();
	}

	public void setIncr_in(float newValue) {
		referenceTest.setIncr_in(newValue);
	}

	public long getTest_num() {
		return referenceTest.getTest_num();
	}

	public short getLlm_scal() {
		return referenceTest.getLlm_scal();
	}

	public void setLlm_scal(short newValue) {
		referenceTest.setLlm_scal(newValue);
	}

	/**
	 * The index is not checked; one outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public short getRtn_stat(int index) {
		if (details == null) {
			readDetails();
		}
		return details.rtn_stat[index];
	}

	public short[] getRtn_stat() {
		if (details == null) {
			readDetails();
		}
		return details.rtn_stat;
	}

	/**
	 * Loads the details first so that the write lands in the loaded array and is not lost to a
	 * later read.
	 */
	public void setRtn_stat(int index, short newValue) {
		readDetails();
		details.rtn_stat[index] = newValue;
	}

	public void setRtn_stat(short[] newValue) {
		readDetails();
		details.rtn_stat = newValue;
	}

	public float getStart_in() {
		return referenceTest.getStart_in();
	}

	public void setStart_in(float newValue) {
		referenceTest.setStart_in(newValue);
	}

	public short getOpt_flag() {
		return referenceTest.getOpt_flag();
	}

	public void setOpt_flag(short newValue) {
		referenceTest.setOpt_flag(newValue);
	}

	public String getC_llmfmt() {
		return referenceTest.getC_llmfmt();
	}

	public void setC_llmfmt(String newValue) {
		referenceTest.setC_llmfmt(newValue);
	}

	public short getHlm_scal() {
		return referenceTest.getHlm_scal();
	}

	public void setHlm_scal(short newValue) {
		referenceTest.setHlm_scal(newValue);
	}

	public float getRtn_rslt(int index) {
		if (details == null) {
			readDetails();
		}
		return details.rtn_rslt[index];
	}

	public float[] getRtn_rslt() {
		if (details == null) {
			readDetails();
		}
		return details.rtn_rslt;
	}

	public void setRtn_rslt(int index, float newValue) {
		if (details == null) {
			readDetails();
		}
		details.rtn_rslt[index] = newValue;
	}

	public void setRtn_rslt(float[] newValue) {
		if (details == null) {
			readDetails();
		}
		details.rtn_rslt = newValue;
	}

    //implements MultiplePartParametricTestResult
    public float getResultValue(int n) {
        return getRtn_rslt(n);
    }

    //implements MultiplePartParametricTestResult
    public void setResultValue(int n, float newValue) {
        setRtn_rslt(n, newValue);
    }

	public String getUnits_in() {
		return referenceTest.getUnits_in();
	}

	public void setUnits_in(String newValue) {
		referenceTest.setUnits_in(newValue);
	}

	public String getC_hlmfmt() {
		return referenceTest.getC_hlmfmt();
	}

	public void setC_hlmfmt(String newValue) {
		referenceTest.setC_hlmfmt(newValue);
	}

    /**
     * 255 is returned when no part insertion is attached; otherwise the head and site come from
     * the part.
     */
    public short getSite_num() {
        if( partInsertion == null )
            return 255;
        else
            return partInsertion.getSite_num();
    }

    /**
     * No effect: the site is always read from the part insertion.
     */
    public void setSite_num(short newValue) {
    }

	public String getAlarm_id() {
		return referenceTest.getAlarm_id();
	}

	public void setAlarm_id(String newValue) {
		referenceTest.setAlarm_id(newValue);
	}

	public float getHi_spec() {
		return referenceTest.getHi_spec();
	}

	public void setHi_spec(float newValue) {
		referenceTest.setHi_spec(newValue);
	}

	/**
	 * The count is derived from the length of rtn_stat, which is why the matching setter does
	 * nothing.
	 */
	public int getRtn_icnt() {
		if (details == null) {
			readDetails();
		}
		return details.rtn_stat.length;
	}

	public void setRtn_icnt(int newValue) {
	//	 Read only access
	}

	public float getHi_limit() {
		return referenceTest.getHi_limit();
	}

	public void setHi_limit(float newValue) {
		referenceTest.setHi_limit(newValue);
	}

	public float getLo_spec() {
		return referenceTest.getLo_spec();
	}

	public void setLo_spec(float newValue) {
		referenceTest.setLo_spec(newValue);
	}

	public String getC_resfmt() {
		return referenceTest.getC_resfmt();
	}

	public void setC_resfmt(String newValue) {
		referenceTest.setC_resfmt(newValue);
	}

    public short getHead_num() {
        if( partInsertion == null )
            return 255;
        else
            return partInsertion.getHead_num();
    }

    public void setHead_num(short newValue) {
    }

	/**
	 * The count is derived from the length of rtn_rslt, so setRslt_cnt has no effect.
	 */
	public int getRslt_cnt() {
		if (details == null) {
			readDetails();
		}
		return details.rtn_rslt.length;
	}

	public void setRslt_cnt(int newValue) {
	//	 Read only access
	}

    //implements MultiplePartParametricTestResult
    public int getResultCount() {
        return getRslt_cnt();
    }

    //implements MultiplePartParametricTestResult
    public void setResultCount(int newValue) {
        setRslt_cnt(newValue);
    }

	public String getUnits() {
		return referenceTest.getUnits();
	}

	public void setUnits(String newValue) {
		referenceTest.setUnits(newValue);
	}

	public boolean isResultNotValid() {		return isResultNotReliable();	}
	public void setResultNotValid(boolean newValue) {	setResultNotReliable(newValue); }
	/**
	 * Reads bit 0, the same bit as isAlarm, and isTimeoutOccurred reads bit 3, the same bit as
	 * isTimeout.
	 */
	public boolean isAlarmDetected() {	return BitArray.getFlag(getTest_flg(), 0); }
	public boolean isTimeoutOccurred() { return BitArray.getFlag(getTest_flg(), 3); }
	/**
	 * True if any of the test-flag bits 0, 2, 3, 4 or 5 or the parametric bits 0, 1 or 2 is set;
	 * isResultNotValid and isResultNotReliable both read bit 2.
	 */
	public boolean isCompleteResultNotValid() { return isAlarmDetected() || isResultNotValid() || isResultNotReliable() || isTimeoutOccurred() || isTestNotExecuted() || isTestAborted() || isScaleError() || isDriftError() || isOscillationDetected(); }
	public boolean isResultNotReliable() {		return BitArray.getFlag(test_flg, 2);	}
	public void setResultNotReliable(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 2, newValue);	}
	public boolean isReserved() {	return BitArray.getFlag(test_flg, 1);	}
	public void setReserved(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 1, newValue);	}
	public boolean isAlarm() {	return BitArray.getFlag(test_flg, 0);	}
	public void setAlarm(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 0, newValue);	}
	public boolean isTestNotExecuted() {	return BitArray.getFlag(test_flg, 4);	}
	public void setTestNotExecuted(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 4, newValue);	}

	public boolean isAboveHighLimit() {	return BitArray.getFlag(parm_flg, 3);	}
	public void setAboveHighLimit(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 3, newValue);	}
	public boolean isResultEqualLowLimitPass() {	return BitArray.getFlag(parm_flg, 6);	}
	public void setResultEqualLowLimitPass(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 6, newValue);	}
	public boolean isScaleError() {	return BitArray.getFlag(parm_flg, 0);	}
	public void setScaleError(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 0, newValue);	}
	public boolean isTimeout() {	return BitArray.getFlag(test_flg, 3);	}
	public void setTimeout(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 3, newValue);	}
	public boolean isPassFailNotValid() {	return BitArray.getFlag(test_flg, 6);	}
	public void setPassFailNotValid(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 6, newValue);	}

    public boolean isFailed() {
        return isTestFailed();
    }

    public boolean isFailedInvalid() {
        return isTestFailedInvalid();
    }

    //implements MultiplePartParametricTestResult
    public boolean isTestFailedInvalid() {
        return isPassFailNotValid();
    }

    //implements MultiplePartParametricTestResult
    public void setTestFailedInvalid(boolean newValue) {
        setPassFailNotValid(newValue);
    }

	public boolean isResultEqualHighLimitPass() {	return BitArray.getFlag(parm_flg, 7);	}
	public void setResultEqualHighLimitPass(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 7, newValue);	}
	public boolean isPassedAlternateLimits() {	return BitArray.getFlag(parm_flg, 5);	}
	public void setPassedAlternateLimits(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 5, newValue);	}
	/**
	 * Uses the stored failed bit (test flag bit 7) unless the result is reliable, details and
	 * results are present and the "Use Current Limits When Recreating Summaries" option is on; in
	 * that case every result is checked against the test's current limits.
	 */
	public boolean isTestFailed() {
		// Loads only when a cache table exists, so a result built without details and without a
		// table skips re-evaluation instead of reading.
		if (details == null && cacheTable != null) {
			readDetails();
		}
		if ( !isResultNotValid() 
                && details != null 
                && getTest() != null 
                && details.rtn_rslt != null ) {
            Test test = getTest();
            
            if( NewOptionsManager.getInstance().optionIsTrue("Use Current Limits When Recreating Summaries") ) {
                // Re-evaluate the results against the test's current limits
                Float lowLimit = test.getLowLimit();
                Float highLimit = test.getHighLimit();
                // With no limits, or with a high limit not above the low limit (for example both
                // 1.0), nothing can fail, so false is returned.
                if( (lowLimit == null && highLimit == null) 
                        || (highLimit != null 
                                && lowLimit != null 
                                && !(highLimit > lowLimit)) ) {
                    return false;
                }

                // Any single out-of-range value fails the test; for example, with limits 1.0 and
                // 2.0, the results [1.5, 2.5] fail at 2.5. A value equal to a limit passes.
                for( int i = 0; i < details.rtn_rslt.length; i++ ) {
                    if( lowLimit != null && lowLimit > details.rtn_rslt[i] ) {
                        return true;
                    }
                    if( highLimit != null && highLimit < details.rtn_rslt[i] ) {
                        return true;
                    }
                }
                
                return false;
            }
		}
		return BitArray.getFlag(test_flg, 7);
	}

	public void setTestFailed(boolean newValue) {
		test_flg = BitArray.setFlag(test_flg, 7, newValue);
	}
	public boolean isBelowLowLimit() {	return BitArray.getFlag(parm_flg, 4);	}
	public void setBelowLowLimit(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 4, newValue);	}
	public boolean isTestAborted() {	return BitArray.getFlag(test_flg, 5);	}
	public void setTestAborted(boolean newValue) {	test_flg = BitArray.setFlag(test_flg, 5, newValue);	}
	public boolean isOscillationDetected() {	return BitArray.getFlag(parm_flg, 2);	}
	public void setOscillationDetected(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 2, newValue);	}
	public boolean isDriftError() {	return BitArray.getFlag(parm_flg, 1);	}
	public void setDriftError(boolean newValue) {	parm_flg = BitArray.setFlag(parm_flg, 1, newValue);	}

    /**
     * The same condition is returned and replaced for every n.
     */
    public TestConditionSet getTestConditionN(int n) { return condition; }
    public void setTestConditionN(int n, TestConditionSet condition) { this.condition = condition; }
    
    /**
     * No effect: instances are filled by the constructors instead.
     */
    public void readRecord(ByteBuffer bb) { }

	/**
	 * Writes the fields in a fixed order: header bytes, test number, head, site, both flags, the
	 * two counts, packed states, results, alarm id, and on a test's first write the test-level
	 * block.
	 */
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		if (details == null) {
			readDetails();
		}
		if( getTest().getNumber() == 13 ) {
			System.out.println("On 13");
		}
		
		// Record type and subtype, both 15 as given in the class comment.
		bb.put((byte)15); bb.put((byte)15);

		FieldReader.writeUnsignedInt(bb, referenceTest.getTest_num());
		FieldReader.writeUnsignedByte(bb, getHead_num());
		FieldReader.writeUnsignedByte(bb, getSite_num());
		FieldReader.writeUnsignedByte(bb, test_flg);
		FieldReader.writeUnsignedByte(bb, parm_flg);
		// The counts come from the array lengths, so they always match the number of items written
		// after them.
		FieldReader.writeUnsignedShort(bb, getRtn_stat().length);
		FieldReader.writeUnsignedShort(bb, getRtn_rslt().length);

		// States are written as nibbles; lastNibble carries the byte being built from one call to
		// the next, and finishWritingNibbleArray completes it after the loop, given the final
		// count.
		int index = 0;
		byte lastNibble = 0;
		for (index = 0; index < details.rtn_stat.length; index++) {
			lastNibble =
				FieldReader.writeNibble(
					bb,
					details.rtn_stat[index],
					lastNibble,
					index);
		}
		FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
		
		for (index = 0; index < details.rtn_rslt.length; index++) {
			bb.putFloat(details.rtn_rslt[index]);
		}
		// Only the first write of a test in a save carries the full test-level fields; later
		// results for the same test write null text and omit that block.
		boolean writeFull = false;
		if (saveInfo.isFirstWriteForTest(getTest())) {
			writeFull = true;
			saveInfo.setFirstWriteForTest(getTest());
		}
		FieldReader.writeVariableLengthString(bb, writeFull ? referenceTest.getTest_txt() : null);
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

			// Writes as many return indexes as getRtn_indx returns, each taken from the stored
			// array or, where none is stored, from the test default.
			for (index = 0; index < getRtn_indx().length; index++) {
				FieldReader.writeUnsignedShort(bb, getRtn_indx(index));
			}

			FieldReader.writeVariableLengthString(bb, referenceTest.getUnits());
			FieldReader.writeVariableLengthString(bb, referenceTest.getUnits_in());
			FieldReader.writeVariableLengthString(bb, referenceTest.getC_resfmt());
			FieldReader.writeVariableLengthString(bb, referenceTest.getC_llmfmt());
			FieldReader.writeVariableLengthString(bb, referenceTest.getC_hlmfmt());

			bb.putFloat(referenceTest.getLo_spec());
			bb.putFloat(referenceTest.getHi_spec());
		}
		
	}

    /**
     * @return the description of the results set record
     */
	public String getDescription() {
		// Gives "Test " followed by the test's text, or just "Test " when no test is set.
		return "Test " + (getTest() == null ? "" : getTest().toString());
	}

	/**
	 * @see: spry.input.DataRecord#getRecordType()
	 */
	public String getRecordType() {
		return "MPR";
	}

	public Test getTest() {
		return referenceTest;
	}

	public void setTest(Test test) {
		 // Read Only
	}

	public void setPart(PartInsertion p) {
		this.partInsertion = p;
	}
	
	/**
	 * Starts from the MPR record type's attribute names, adds the part id and X/Y location
	 * attributes, reuses MPR's array index attributes, and registers the type as one users cannot
	 * create.
	 */
	public static void addType() {
		Set<String> atts = DataRecordTypeList.getInstance().getType(MPR.class).getAttributeNames();
		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");
		
		Map<String,String> arrayAtts = DataRecordTypeList.getInstance().getType(MPR.class).getArrayIndexAttributes();
		
		DataRecordType type =
			new DataRecordType(
				MPRResult.class,
				"MPR",
				DESCRIPTION,
				"spry.ui.stdf.CreateMPR",
				atts,
				arrayAtts);
        
		type.setUserCreatable(false);			// Can't create new MPR
            
		DataRecordTypeList.getInstance().addType(type);
	}

	/**
	 * Results that are not MPRResult compare as equal; MPR results are ordered by part insertion
	 * first and then by test.
	 */
	public int compareTo(TestResult o) {
	    if ( !(o instanceof MPRResult) ) {
	        return 0;
	    }
	    
		MPRResult other = (MPRResult)o;
		
		int rtn = partInsertion.compareTo(other.partInsertion);
		if (rtn == 0) {
			rtn = getTest().compareTo(other.getTest());
		}

		return rtn;
	}

    /**
     * The single result value of this record is taken to be the first of its results.
     */
    public float getResultValue() {
        return getResultN(0);
    }

    //implements MultiplePartParametricTestResult
    public float getResultN(int index) {
        return getRtn_rslt(index);
    }

    /**
     * readDetails loads only when details are missing, so this call is cheap once they are loaded.
     */
    public float[] getResults() {
        readDetails();
        return details.rtn_rslt;
    }

    /**
     * Order of checks: an unreliable result gives an empty string, an invalid pass/fail gives
     * "Invalid", and otherwise the first result is shown, or "No results" when the array is empty.
     */
    public String getResultString() {
        if( isResultNotValid() ) {
            return "";
        }
        if( isTestFailedInvalid() ) {
            return "Invalid";
        }
        if( getResultCount() == 1 ) {
            return Float.toString(getRtn_rslt(0));
        } else if( getResultCount() > 1 ) {
            // Only the first result is shown
            return Float.toString(getRtn_rslt(0));
        } else {
            return "No results";
        }
    }

    //implements MultiplePartParametricTestResult
    public void setResultN(int index, float result) {
        setRtn_rslt(index, result);
    }

    public void setResultString( String resultString ) {
    }
    
    /**
     * testSite is used as the result index; a string that fails to parse as a number leaves the
     * result unchanged.
     */
    public void setResultString( String resultString, int testSite ) {
        try {
            float result = AbstractTestResult.getResultFromString(resultString);
            setResultValue(testSite, result);
        } catch (NumberFormatException e) {
        }
    }

    public String toString() {
        return getResultString();
    }

    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return null;
    }

    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }

    public void setKey(String name, String value) throws UnsupportedOperationException {
    }

    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return AbstractTestResult.valueNames.iterator();
    }

    /**
     * Maps the fixed value names to test, condition, part and result data; "Passed" negates
     * isTestFailed, so it follows the same option-driven re-evaluation, and any other name gives
     * null.
     */
    public Object getValue(String valueName) throws UnsupportedOperationException {
        if(valueName.equals("Test#")) {
            return referenceTest.getNumber();
        }
        if(valueName.equals("Test_Name")) {
            return referenceTest.getName();
        }
        if(valueName.equals("Test Condition")) {
            return condition;
        }
        if(valueName.equals("Test_Head")) {
            return partInsertion.getHead_num();
        }
        if(valueName.equals("Test_Site")) {
            return partInsertion.getSite_num();
        }
        if(valueName.equals("Result")) {
            return getResultString();
        }
        if(valueName.equals("Passed")) {
            return !isTestFailed();
        }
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

    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        return null;
    }
}

/*
 * Holds one parametric test result read from a PTR record: a single float value plus the test flag
 * and parameter flag bytes, with head and site taken from the PartInsertion and everything else
 * taken from the ParametricTest. Name, limits, scales, formats, units and alarm id are read from
 * and written to the test object itself, so a setter here changes what every other holder of that
 * same test object sees. The flag methods read and set single bits of test_flg and parm_flg
 * through BitArray. writeRecord turns the result back into bytes and writes the full test
 * descriptor only on the first write of each test within one SaveInfo. A static initializer
 * registers the record type with DataRecordTypeList when the class loads.
 */
package spry.stdf;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.DataHolder;
import spry.model.ParametricResultStringHelper;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.ParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.PTR;
import spry.util.NewOptionsManager;

/**
 * This record represents a test result. It remembers what Test it is of and the values.
 */
public class PTRResult extends AbstractLightweightTestResult
		implements DataRecord, ParametricTestResult, Serializable, TesterHeadSiteHolder {

    /**
     * Shared options lookup; isTestFailed checks it on every call, so changing the option changes
     * pass/fail answers right away.
     */
    private static NewOptionsManager om = NewOptionsManager.getInstance();
	private static final long serialVersionUID = 1L;
	public static final String DESCRIPTION="Parametric Test Result Record";
	private short parm_flg;
	private short test_flg;
	private float result;
	/**
	 * Transient, so a deserialized instance has a null test until setTest is called; most getters
	 * below dereference it and would throw before then.
	 */
	private transient ParametricTest test;
	/**
	 * Also transient; after deserialization getValue("Test Condition") returns null until
	 * setTestConditionN is called.
	 */
	private transient TestConditionSet condition = null;
		
	public PTRResult() {
		
	}
	
	public PTRResult(ParametricTest ref, PTR ptr) {
		super();
		test = ref;
		
		// Only per-result values are copied from the reader record; limits, scales and formats are
		// not stored here and are later read through ref.
		parm_flg = ptr.getParm_flg();
		test_flg = ptr.getTest_flg();
		result = ptr.getResult();
		partInsertion = ptr.getPart();
		recordNumber = ptr.getRecordNumber();
		// Only the first condition set of the record is kept, because this class holds a single
		// condition.
		condition = ptr.getTestConditionN(0);
	}
	
	public PTRResult(PartInsertion p, ParametricTest ref, int recordNumber, float result, byte testFlag, byte parmFlag, TestConditionSet tc) {
		
		test = ref;
		test_flg = testFlag;
		parm_flg = parmFlag;
		this.result = result;
		partInsertion = p;
		this.recordNumber = recordNumber;
		this.condition = tc;
	}
	
	/**
	 * Test-level values come through this object's getters, so when the test has variable limits
	 * the lo/hi limits written into ptr are the ones for this part. The same ptr is returned.
	 */
	public PTR copyIntoPtr(PTR ptr) {
		ptr.setParm_flg(getParm_flg());
		ptr.setTest_flg(getTest_flg());
		ptr.setTest_txt(getTest_txt());
		ptr.setRes_scal(getRes_scal());
		ptr.setLo_limit(getLo_limit());
		ptr.setTest_num(getTest_num());
		ptr.setLlm_scal(getLlm_scal());
		ptr.setOpt_flag(getOpt_flag());
		ptr.setC_llmfmt(getC_llmfmt());
		ptr.setResult(getResult());
		ptr.setHlm_scal(getHlm_scal());
		ptr.setC_hlmfmt(getC_hlmfmt());
		ptr.setSite_num(getSite_num());
		ptr.setAlarm_id(getAlarm_id());
		ptr.setHi_spec(getHi_spec());
		ptr.setHi_limit(getHi_limit());
		ptr.setLo_spec(getLo_spec());
		ptr.setC_resfmt(getC_resfmt());
		ptr.setHead_num(getHead_num());
		ptr.setUnits(getUnits());
		ptr.setRecordNumber(getRecordNumber());
		ptr.setPart(partInsertion);
		ptr.setTest(test);
		ptr.setSourceFile(getSourceFile());
		return ptr;
	}
	
	public TestResult getLightweightCopy() {
		// Already lightweight, so no copy is made and changes to the returned object change this
		// one.
		return this;
	}
	
	@Override
	public float getResultValue() {
		return result;
	}
	
	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		// A test that is not a ParametricTest is ignored and the previous test stays in place.
		if (test instanceof ParametricTest) {
			this.test = (ParametricTest) test;
		}
	}
	
	public long getTest_num() {
		return test.getTest_num();
	}
	
	public String getResultString() {
		return toString();
	}
	
	public void setResultString(String resultString) {
		// The helper parses the string and writes the resulting values back into this result.
		ParametricResultStringHelper.getInstance().setResultString(resultString, this);
	}
	
	public PartInsertion getPart() {
		return partInsertion;
	}
	public void setPart(PartInsertion value) {
		partInsertion = value;
	}
	public int getResultCount() {
		// Each PTR holds exactly one value; setResultCount below does nothing.
		return 1;
	}
	
	public void setResultCount(int value) {
		
	}
	
	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		// Every change is logged to standard error, including changes made through the bit-flag
		// setters below, since they all call this method.
		System.err.println("set test flag for " + getRecordNumber() + " to " + newValue + ", was " + test_flg);
		this.test_flg = newValue;
	}

	public short getParm_flg() {
		return parm_flg;
	}

	public void setParm_flg(short newValue) {
		this.parm_flg = newValue;
	}

	public String getTest_txt() {
		return test.getTest_txt();
	}

	public void setTest_txt(String newValue) {
		test.setName(newValue);
	}

	public short getRes_scal() {
		return test.getRes_scal();
	}

	public void setRes_scal(short newValue) {
		test.setRes_scal(newValue);
	}

	/** Use this instead of low limit as it checks for variable limits etc. */
	public Float getLowLimit() {
		// With variable limits, the limit comes from the test's per-part table at this part's
		// index; when there is no entry it falls back to the fixed limit, boxed, so that branch
		// never returns null. Without variable limits or without a part, test.getLowLimit() may
		// return null.
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableLowLimit(partInsertion.getIndex());
			return (variableLimit == null) ? test.getLo_limit() : variableLimit.floatValue();
		}
		return test.getLowLimit();
	}
	
	public Float getHighLimit() {
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableHighLimit(partInsertion.getIndex());
			return (variableLimit == null) ? test.getHi_limit() : variableLimit.floatValue();
		}
		return test.getHighLimit();
	}
	
	/**
	 * Primitive form of getLowLimit with the same variable-limit lookup; writeRecord and
	 * copyIntoPtr use it.
	 */
	public float getLo_limit() {
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableLowLimit(partInsertion.getIndex());
			return (variableLimit == null) ? test.getLo_limit() : variableLimit.floatValue();
		}
		return test.getLo_limit();
	}

	public void setLo_limit(float newValue) {
		test.setLo_limit(newValue);
	}

	public short getLlm_scal() {
		return test.getLlm_scal();
	}

	public void setLlm_scal(short newValue) {
		test.setLlm_scal(newValue);
	}

	public short getOpt_flag() {
		return test.getOpt_flag();
	}

	public void setOpt_flag(short newValue) {
		test.setOpt_flag(newValue);
	}

	public String getC_llmfmt() {
		return test.getC_llmfmt();
	}

	public void setC_llmfmt(String newValue) {
		test.setC_llmfmt(newValue);
	}

	public float getResult() {
		return result;
	}

	public void setResult(float newValue) {
		this.result = newValue;
	}

	public void setResultValue(float newValue) {
		setResult(newValue);
	}

	public short getHlm_scal() {
		return test.getHlm_scal();
	}

	public void setHlm_scal(short newValue) {
		test.setHlm_scal(newValue);
	}

	public String getC_hlmfmt() {
		return test.getC_hlmfmt();
	}

	public void setC_hlmfmt(String newValue) {
		test.setC_hlmfmt(newValue);
	}

	public short getSite_num() {
		// Head and site belong to the part insertion, so the matching setters do nothing and these
		// getters throw when no part is set.
		return partInsertion.getSite_num();
	}

	public void setSite_num(short newValue) {
	}

	public String getAlarm_id() {
		return test.getAlarm_id();
	}

	public void setAlarm_id(String newValue) {
		test.setAlarm_id(newValue);
	}

	public float getHi_spec() {
		return test.getHi_spec();
	}

	public void setHi_spec(float newValue) {
		test.setHi_spec(newValue);
	}

	public float getHi_limit() {
	    if (test.isVariableLimits() && partInsertion != null) {
            Float variableLimit = test.getVariableHighLimit(partInsertion.getIndex());
            return (variableLimit == null) ? test.getHi_limit() : variableLimit.floatValue();
        }
		return test.getHi_limit();
	}

	public void setHi_limit(float newValue) {
		test.setHi_limit(newValue);
	}

	public float getLo_spec() {
		return test.getLo_spec();
	}

	public void setLo_spec(float newValue) {
		test.setLo_spec(newValue);
	}

	public String getC_resfmt() {
		return test.getC_resfmt();
	}	

	public void setC_resfmt(String newValue) {
		test.setC_resfmt(newValue);
	}

	public short getHead_num() {
		try {
			return partInsertion.getHead_num();
		}
		catch (NullPointerException n) {
			// The trace is printed and the same exception is rethrown, so callers still see the
			// failure.
			n.printStackTrace();
			throw n;
		}
	}

	public void setHead_num(short newValue) {
	}

	public int getResultsLength() {
		return 1;
	}

	public float getResultN(int index) {
		// Only index 0 is valid, matching getResultsLength of 1.
		if (index == 0) {
			return result;
		}
		else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public void setResultN(int index, float value) {
		// The index is not checked; any index overwrites the single value.
		this.result = value;
	}
	
	public float[] getResults () {
		// A new one-element array is built on each call, so changes to it do not touch result.
		float[] arr = new float[1];
		arr[0] = result;
		return arr;
	}

	public String getUnits() {
		return test.getUnits();
	}

	public void setUnits(String newValue) {
		test.setUnits(newValue);
	}
	
	// test flag methods
	public boolean isTestAborted() {
		// Test flag bits used here: 0 alarm, 1 result not valid, 2 not reliable, 3 timeout, 4 not
		// executed, 5 aborted, 6 pass/fail not valid, 7 failed. Each setter reads the current
		// flags, changes one bit and stores them through setTest_flg.
		return BitArray.getFlag(getTest_flg(), 5);
	}
	public void setTestAborted(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 5, newValue));		
	}
	
	public boolean isAlarm() {
		return BitArray.getFlag(getTest_flg(), 0);
	}
	public void setAlarm(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 0, newValue));
	}

	public boolean isResultNotReliable() {
		return BitArray.getFlag(getTest_flg(), 2);
	}

	public void setResultNotReliable(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 2, newValue));
	}
	
	public boolean isTestNotExecuted() {
		return BitArray.getFlag(getTest_flg(), 4);
	}

	public void setTestNotExecuted(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 4, newValue));
	}
	
	public boolean isFailed() {
		return isTestFailed();
	}
	
	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}
	
	public boolean isTestFailed() {

	    // If the user has indicated as option that the current limits should be used
	    // then check those limits rather than whatever is in the flags.
	    if (!(isResultNotValid() || test == null || !om.optionIsTrue("Use Current Limits When Recreating Summaries"))) {
	        if (getLowLimit() != null) {
	            if (getLowLimit().floatValue() > result) {
	                return true;
	            }
	        }
	        if (getHighLimit() != null) {
	            if (getHighLimit().floatValue() < result) {
	                return true;
	            } 
	        }
	        return false;
	    }
	    
		return BitArray.getFlag(getTest_flg(), 7);
	}
	
	public void setTestFailed(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 7, newValue));
	}

	public boolean isTimeout() {
		return BitArray.getFlag(getTest_flg(), 3);
	}
	public void setTimeout(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 3, newValue));
	}

	public boolean isResultNotValid() {
		return BitArray.getFlag(getTest_flg(), 1);
	}
	public void setResultNotValid(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 1, newValue));
	}
	
	public boolean isPassFailNotValid() {
		return BitArray.getFlag(getTest_flg(), 6);
	}
	public void setPassFailNotValid(boolean newValue) {
		this.setTest_flg(BitArray.setFlag(getTest_flg(), 6, newValue));
	}
	
	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}

	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}
	
	// parm_flag methods
	public boolean isScaleError() {
		// Parameter flag bits used here: 0 scale error, 1 drift error, 2 oscillation, 3 failed
		// high, 4 failed low.
		return BitArray.getFlag(getParm_flg(), 0);
	}
	
	public boolean isDriftError() {
		return BitArray.getFlag(getParm_flg(), 1);
	}
	
	public boolean isOscillationDetected() {
		return BitArray.getFlag(getParm_flg(), 2);
	}
	
	public boolean isFailedHigh() {
		return BitArray.getFlag(getParm_flg(), 3);
	}
	
	public boolean isFailedLow() {
		return BitArray.getFlag(getParm_flg(), 4);
	}
	
	public boolean isAlarmDetected() {
		// Reads the same bit as isAlarm.
		return BitArray.getFlag(getTest_flg(), 0);
	}
	
	public boolean isTimeoutOccurred() {
		// Reads the same bit as isTimeout.
		return BitArray.getFlag(getTest_flg(), 3);
	}
	
	/** Return true if any flag that says the result is not valid is set.
	 * Failing a test is marked as a valid result.
	 * */
	@Override
	public boolean isCompleteResultNotValid() {
		// Failure, alarm, oscillation, failed high/low and pass/fail-not-valid do not count, so a
		// failing but measured result stays valid.
		if (
				isResultNotValid() ||
				isResultNotReliable() ||
				isTimeoutOccurred() ||
				isTestNotExecuted() ||
				isTestAborted() ||
				isScaleError() ||
				isDriftError()) {
			return true;
		}
		else {
			return false;
		}
	}

	public TestConditionSet getTestConditionN(int i) {
		// The index is ignored; the single stored condition is returned for any i.
		return condition;
	}
	public void setTestConditionN(int i, TestConditionSet value) {
		condition = value;
	}
	
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// The two bytes ahead of the fields identify the record type; after them come test number,
		// head, site, both flag bytes and the result.
		bb.put((byte)15);
		bb.put((byte)10); // PTR type code
		FieldReader.writeUnsignedInt(bb,getTest_num());
		FieldReader.writeUnsignedByte(bb, getHead_num());
        FieldReader.writeUnsignedByte(bb, getSite_num());
        FieldReader.writeUnsignedByte(bb, getTest_flg());
        FieldReader.writeUnsignedByte(bb, getParm_flg());
		bb.putFloat(result);

		// The first result written for a test in this save marks the test as written, so later
		// results of the same test write a null name and skip the limit and format block.
		boolean writeFull = false;
		if (saveInfo.isFirstWriteForTest(getTest())) {
			writeFull = true;
			saveInfo.setFirstWriteForTest(getTest());
		}
		FieldReader.writeVariableLengthString(bb, writeFull? getTest_txt() : null);
        // The alarm id is written on every record, whether or not the full block follows.
        FieldReader.writeVariableLengthString(bb, getAlarm_id());
        if (writeFull) {
            FieldReader.writeUnsignedByte(bb, getOpt_flag());
            FieldReader.writeUnsignedByte(bb, getRes_scal());
            FieldReader.writeUnsignedByte(bb, getLlm_scal());
            FieldReader.writeUnsignedByte(bb, getHlm_scal());
            // These use the primitive getters, so with variable limits the descriptor carries the
            // limits for this first result's part.
            bb.putFloat(getLo_limit());
            bb.putFloat(getHi_limit());
            FieldReader.writeVariableLengthString(bb, getUnits());
            FieldReader.writeVariableLengthString(bb, getC_resfmt());
            FieldReader.writeVariableLengthString(bb, getC_llmfmt());
            FieldReader.writeVariableLengthString(bb, getC_hlmfmt());
            bb.putFloat(getLo_spec());
            bb.putFloat(getHi_spec());        
        }
	}
	
	/**
	 * Does nothing; instances are built through the constructors instead.
	 */
	public void readRecord(ByteBuffer bb) {		
		
	}
	
	public int compareTo(DataRecord o) {
		// A null argument makes this result sort before it.
		if (o == null) {
			return -1;
		}
		else if (o instanceof ParametricTestResult) {
			// Float.compare orders NaN after every other value and -0.0 before 0.0. Any record
			// that is not parametric is cast to TestResult and compared by its string form.
			return Float.compare(getResult(), ((ParametricTestResult)o).getResultValue());
		}
		else {
			return AbstractTestResult.compareToResult(toString(), (TestResult) o);
		}
	}
    public int compareTo(TestResult r) {
        if (r instanceof ParametricTestResult) {
            return Float.compare(getResult(), ((ParametricTestResult) r).getResultValue());
        }
        else {
            return AbstractTestResult.compareToResult(toString(), r);
        }
    }

			
	public String toString() {
		// A test that was not executed prints as an empty string whatever value is stored.
		if (isTestNotExecuted()) {
			return "";
		}
		if (test != null) {
			// The test formats the value; with no test the plain float text is used.
			return test.formatResult(result);
		}
		return Float.toString(result);
	}

	// DataHolder
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}
	public Object getKey(String name)
			throws UnsupportedOperationException {
		return null;
	}
	public void setKey(String name, String value)
			throws UnsupportedOperationException {

	}
	
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return AbstractTestResult.valueNames.iterator();
	}
	public Object getValue(String valueName)
			throws UnsupportedOperationException {
		// Names are matched exactly; an unknown name returns null. "Passed" goes through
		// isTestFailed, so the current-limits option affects it.
		if (valueName.equals("Test#")) {
			return test.getNumber();
		}
		if (valueName.equals("Test_Name")) {
			return test.getName();
		}
		if (valueName.equals("Test Condition")) {
			return condition;
		}
		if (valueName.equals("Test_Head")) {
			// Head and site are read from the part directly, so these throw when no part is set.
			return partInsertion.getHead_num();
		}
		if (valueName.equals("Test_Site")) {
			return partInsertion.getSite_num();
		}
		if (valueName.equals("Result")) {
            return getResultString();
        }
		if (valueName.equals("Passed")) {
			return !isTestFailed();
		}
		return null;
	}
	public void setValue(String valueName, String value)
			throws UnsupportedOperationException {
		
	}

	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}
	public DataHolder getParent(String parentName)
			throws UnsupportedOperationException {
		return null;
	}
	public void setParent(String parentName, DataHolder parent)
			throws UnsupportedOperationException {

	}

	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}
	public List<? extends DataHolder> getSubList(String listName)
			throws UnsupportedOperationException {
		return null;
	}

	public String getDescription() {
		// With no test the description is just "Test " followed by nothing.
		return "Test " + (getTest()==null?"":getTest().toString());
	}

	public String getRecordType() {
		return "PTR";
	}

	static {
		addType();
	}
	
	private static void addType() {

		// Starts from the attribute names of the registered PTR type and adds three part-related
		// names, so the PTR type must be retrievable when this class loads.
		Set<String> atts = DataRecordTypeList.getInstance().getType(PTR.class).getAttributeNames();
		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");
		DataRecordType type = new DataRecordType(PTRResult.class, "PTR",
				DESCRIPTION, "spry.ui.stdf.CreatePTR",
				atts);
		// This type cannot be created by users; results of it come only from PTR records.
		type.setUserCreatable(false);

		DataRecordTypeList.getInstance().addType(type);
	}

}

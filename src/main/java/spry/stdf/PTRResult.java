/*
 * Holds one parametric measurement: the float result plus the test-flag and parameter-flag bytes,
 * tied to a shared ParametricTest and to the PartInsertion it was measured on. Most descriptive
 * fields, such as text, scales, formats, units, alarm id and limits, are read from and written to
 * the test, so those setters change the test for every result that shares it. Limit getters prefer
 * per-part variable limits, looked up by part index. Pass/fail comes from the stored flag or from
 * a re-check against the current limits, depending on an option. writeRecord turns the object back
 * into a binary PTR record, writing the full test description only the first time each test is
 * saved.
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

public class PTRResult extends AbstractLightweightTestResult
			implements DataRecord, ParametricTestResult, Serializable, TesterHeadSiteHolder {
	/**
	 * Shared options lookup; isTestFailed reads the current-limits option from it on every call.
	 */
	private static NewOptionsManager om = NewOptionsManager.getInstance();

	private static final long serialVersionUID = 1L;

	public static final String DESCRIPTION = "Parametric Test Result Record";

	static {
		// Registers this class as a record type as soon as the class loads. addType needs the PTR
		// type to be registered already.
		addType();
	}

	private short parm_flg;
	private short test_flg;

	private float result;

	/**
	 * Transient, so a deserialized instance has no test until setTest is called, and every getter
	 * that goes through the test needs one.
	 */
	private transient ParametricTest test;
	private transient TestConditionSet condition = null;
	
	@Override
	public TestConditionSet getTestConditionN(int i) {
		return condition;
	}	
	@Override
	public void setTestConditionN(int i, TestConditionSet value) {
		condition = value;
	}	

	public PTRResult() {
	}

	/**
	 * Copies the per-result values from a parsed PTR record and keeps the test reference, so
	 * per-test values are not copied. Only condition 0 of the record is kept.
	 */
	public PTRResult(ParametricTest ref, PTR ptr) {
		this.test = ref;
		this.parm_flg = ptr.getParm_flg();
		this.test_flg = ptr.getTest_flg();
		this.result = ptr.getResult();
		this.partInsertion = ptr.getPart();
		this.recordNumber = ptr.getRecordNumber();
		this.condition = ptr.getTestConditionN(0);
	}

	public PTRResult(PartInsertion p, ParametricTest ref, int recordNumber, float result, byte testFlag, byte parmFlag, TestConditionSet tc) {
		this.test = ref;
		// Masking turns the signed byte into its unsigned value. A flag byte 0x80, with only the
		// fail bit set, is read as -128 but stored as 128.
		this.test_flg = (short) (testFlag & 0xFF);
		this.parm_flg = (short) (parmFlag & 0xFF);
		this.result = result;
		this.partInsertion = p;
		this.recordNumber = recordNumber;
		this.condition = tc;
	}

	/**
	 * this method copies the values of this object into the given, more complete PTR
	 * @return the given PTR, filled with values from this object
	 */
	public PTR copyIntoPtr(PTR ptr) {
		// Each get call below resolves through the test or the part in the same way as the public
		// getters, so the limits copied are the variable, per-part ones where they apply.
		ptr.setParm_flg(this.getParm_flg());
		ptr.setTest_flg(this.getTest_flg());
		ptr.setTest_txt(this.getTest_txt());
		ptr.setRes_scal(this.getRes_scal());
		ptr.setLo_limit(this.getLo_limit());
		ptr.setTest_num(this.getTest_num());
		ptr.setLlm_scal(this.getLlm_scal());
		ptr.setOpt_flag(this.getOpt_flag());
		ptr.setC_llmfmt(this.getC_llmfmt());
		ptr.setResult(this.getResult());
		ptr.setHlm_scal(this.getHlm_scal());
		ptr.setC_hlmfmt(this.getC_hlmfmt());
		ptr.setSite_num(this.getSite_num());
		ptr.setAlarm_id(this.getAlarm_id());
		ptr.setHi_spec(this.getHi_spec());
		ptr.setHi_limit(this.getHi_limit());
		ptr.setLo_spec(this.getLo_spec());
		ptr.setC_resfmt(this.getC_resfmt());
		ptr.setHead_num(this.getHead_num());
		ptr.setUnits(this.getUnits());
		ptr.setRecordNumber(this.getRecordNumber());
		ptr.setPart(partInsertion);
		ptr.setTest(test);
		ptr.setSourceFile(this.getSourceFile());
		return ptr;
	}
	
	@Override
	public TestResult getLightweightCopy() {
		return this;
	}

	public float getResultValue() {
		return result;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		// Any other Test type is ignored, and the current test stays in place.
		if (test instanceof ParametricTest)
			this.test = (ParametricTest) test;
	}
	public long getTest_num() {
		return test.getTest_num();
	}
	public String getResultString() {
		return toString();
	}
	public void setResultString(String resultString) {
		ParametricResultStringHelper.getInstance().setResultString(
				resultString, this);
	}
	public PartInsertion getPart() {
		return partInsertion;
	}
	public void setPart(PartInsertion value) {
		this.partInsertion = value;
	}
	public int getResultCount() {
		return 1;
	}
	public void setResultCount(int value) {
	}
	public short getTest_flg() {
		return test_flg;
	}
	/**
	 * Every named test-flag setter below writes through this method, so each change of a flag bit
	 * also prints a line to standard error.
	 */
	public void setTest_flg(short newValue) {
		System.err.println("set test flag for " + this.getRecordNumber() + " to " + newValue + ", was " + this.test_flg);
		this.test_flg = newValue;
	}
	public short getParm_flg() {
		return this.parm_flg;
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

	public Float getLowLimit() {
		// Falls back to the test's fixed Lo_limit when the part has no variable limit. Without
		// variable limits it returns the test's own Float, which can be null; isTestFailed skips
		// the check in that case.
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableLowLimit(partInsertion
					.getIndex());
			return (variableLimit == null) ? test.getLo_limit() : variableLimit;
		}
		return test.getLowLimit();
	}

	public Float getHighLimit() {
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableHighLimit(partInsertion
					.getIndex());
			return (variableLimit == null) ? test.getHi_limit() : variableLimit;
		}
		return test.getHighLimit();
	}

	/**
	 * Returns a primitive float, so a variable limit is unboxed here. writeRecord and copyIntoPtr
	 * use this value.
	 */
	public float getLo_limit() {
		// per-part variable limits take precedence over the test's limits
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableLowLimit(partInsertion
					.getIndex());
			return (variableLimit == null) ? test.getLo_limit() : variableLimit;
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
		// Throws if no part insertion is set.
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

	/**
	 * Same lookup as getLo_limit, on the high side: the variable high limit for this part's index,
	 * or else the test's Hi_limit.
	 */
	public float getHi_limit() {
		if (test.isVariableLimits() && partInsertion != null) {
			Float variableLimit = test.getVariableHighLimit(partInsertion
					.getIndex());
			return (variableLimit == null) ? test.getHi_limit() : variableLimit;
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
			// A missing part insertion is printed and then rethrown, so callers still receive the
			// exception.
			return partInsertion.getHead_num();
		} catch (NullPointerException n) {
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
		// Only index 0 exists, since this record always holds exactly one result.
		if (index == 0)
			return result;
		else
			throw new ArrayIndexOutOfBoundsException();
	}

	public void setResultN(int index, float value) {
		result = value;
	}

	public float[] getResults() {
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

	public boolean isTestAborted() {
		// Bit numbers for test_flg: 0 alarm, 1 result invalid, 2 result unreliable, 3 timeout, 4
		// not executed, 5 aborted, 6 pass/fail invalid, 7 failed.
		return BitArray.getFlag(getTest_flg(), 5);
	}

	public void setTestAborted(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 5, newValue));
	}

	public boolean isAlarm() {
		return BitArray.getFlag(getTest_flg(), 0);
	}

	public void setAlarm(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 0, newValue));
	}

	public boolean isResultNotReliable() {
		return BitArray.getFlag(getTest_flg(), 2);
	}

	public void setResultNotReliable(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 2, newValue));
	}

	public boolean isTestNotExecuted() {
		return BitArray.getFlag(getTest_flg(), 4);
	}

	public void setTestNotExecuted(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 4, newValue));
	}

	@Override
	public boolean isFailed() {
		return isTestFailed();
	}

	@Override
	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}

	public boolean isTestFailed() {
		// the stored fail flag is used unless the option asks to re-check against current limits
		if (isResultNotValid() || 
			(test == null) ||
				!om.optionIsTrue("Use Current Limits When Recreating Summaries"))
			return BitArray.getFlag(getTest_flg(), 7);
		if (getLowLimit() != null && getLowLimit() > result)
			return true;
		if (getHighLimit() != null && getHighLimit() < result)
			return true;
		return false;
	}

	public void setTestFailed(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 7, newValue));
	}

	public boolean isTimeout() {
		return BitArray.getFlag(getTest_flg(), 3);
	}

	public void setTimeout(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 3, newValue));
	}

	public boolean isResultNotValid() {
		return BitArray.getFlag(getTest_flg(), 1);
	}

	public void setResultNotValid(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 1, newValue));
	}

	public boolean isPassFailNotValid() {
		return BitArray.getFlag(getTest_flg(), 6);
	}

	public void setPassFailNotValid(boolean newValue) {
		setTest_flg(BitArray.setFlag(getTest_flg(), 6, newValue));
	}

	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}

	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}

	public boolean isScaleError() {
		// Bit numbers for parm_flg: 0 scale error, 1 drift error, 2 oscillation, 3 failed high, 4
		// failed low.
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
		return BitArray.getFlag(getTest_flg(), 0);
	}

	public boolean isTimeoutOccurred() {
		return BitArray.getFlag(getTest_flg(), 3);
	}

	public boolean isCompleteResultNotValid() {
		// True if any one of these test-flag or parameter-flag conditions is set. The fail bits
		// are not included.
		return (isResultNotValid() || isResultNotReliable()
				|| isTimeoutOccurred() || isTestNotExecuted()
				|| isTestAborted() || isScaleError() || isDriftError());
	}

	/*
	 * Parent methods
	 */
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	public DataHolder getParent(String name) throws UnsupportedOperationException {
		return null;
	}

	public void setParent(String name, DataHolder parent) throws UnsupportedOperationException {
	}

	/*
	 * Value methods
	 */
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		// Names of the values that getValue can answer. Any other name returns null there.
		return AbstractTestResult.valueNames.iterator();
	}

	public Object getValue(String name) throws UnsupportedOperationException {
		// Test_Head and Test_Site need a part insertion. "Passed" applies the same
		// option-dependent check as isTestFailed.
		if (name.equals("Test#")) {
			return this.test.getNumber();
		}
		else if (name.equals("Test_Name")) {
			return this.test.getName();
		}
		else if (name.equals("Test Condition")) {
			return this.condition;
		}
		else if (name.equals("Test_Head")) {
			return partInsertion.getHead_num();
		}		
		else if (name.equals("Test_Site")) {
			return partInsertion.getSite_num();
		}		
		else if (name.equals("Result")) {
			return this.getResultString();
		}
		else if (name.equals("Passed")) {
			return !this.isTestFailed();
		}
		return null;
	}

	public void setValue(String name, String value) throws UnsupportedOperationException {
	}

	/*
	 * Key methods
	 */
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}

	public Object getKey(String name) throws UnsupportedOperationException {
		return null;
	}

	public void setKey(String name, String value) throws UnsupportedOperationException {
	}

	/*
	 * Sub lists
	 */
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	public List<? extends DataHolder> getSubList(String name) throws UnsupportedOperationException {
		return null;
	}

	public String getDescription() {
		// Leaves the test part of the text empty when no test is attached.
		return "Test " + (getTest() == null ? "" : getTest().toString());
	}

	public String getRecordType() {
		return "PTR";
	}

	static private void addType() {
		// Starts from the attribute names of the plain PTR type and adds the part ID and X/Y
		// location, so this type offers those as well.
		Set<String> atts = DataRecordTypeList.getInstance().getType(PTR.class)
				.getAttributeNames();

		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");

		DataRecordType type = new DataRecordType(PTRResult.class, "PTR",
				"Parametric Test Result Record", "spry.ui.stdf.CreatePTR", atts);
		// Instances come only from data that is read or built in code, never from a user-creation
		// action.
		type.setUserCreatable(false);
		DataRecordTypeList.getInstance().addType(type);
	}

	public void readRecord(ByteBuffer bb) {
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// record type and subtype
		bb.put((byte) 15);
		bb.put((byte) 10);
		// The fields follow the STDF PTR layout. Test number, head and site need both the test and
		// the part insertion to be set.
		FieldReader.writeUnsignedInt(bb, getTest_num());
		FieldReader.writeUnsignedByte(bb, getHead_num());
		FieldReader.writeUnsignedByte(bb, getSite_num());
		FieldReader.writeUnsignedByte(bb, getTest_flg());
		FieldReader.writeUnsignedByte(bb, getParm_flg());
		bb.putFloat(result);
		// the full test description is only written with the first result of each test
		boolean writeFull = false;
		// SaveInfo records the test after its first write. Every later result of the same test
		// writes a null test text and leaves out all the optional fields after the alarm id.
		if (saveInfo.isFirstWriteForTest(getTest())) {
			writeFull = true;
			saveInfo.setFirstWriteForTest(getTest());
		}
		FieldReader.writeVariableLengthString(bb, writeFull ? getTest_txt()
				: null);
		FieldReader.writeVariableLengthString(bb, getAlarm_id());
		if (writeFull) {
			FieldReader.writeUnsignedByte(bb, getOpt_flag());
			FieldReader.writeUnsignedByte(bb, getRes_scal());
			FieldReader.writeUnsignedByte(bb, getLlm_scal());
			FieldReader.writeUnsignedByte(bb, getHlm_scal());
			// These limits are the per-part variable ones where they exist, not always the test's
			// defaults.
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

	public int compareTo(DataRecord o) {
		// A null record sorts first. Two parametric results compare by value with Float.compare,
		// so NaN sorts after every number.
		if (o == null)
			return -1;
		else if (o instanceof ParametricTestResult)
			return Float.compare(getResult(), ((ParametricTestResult) o)
					.getResultValue());
		else
			return AbstractTestResult.compareToResult(toString(),
					(TestResult) o);
	}
	
	public int compareTo(TestResult r) {
		// Other result kinds are compared through their string form, using this result's formatted
		// text.
		if (r instanceof ParametricTestResult)
			return Float.compare(getResult(), ((ParametricTestResult) r)
					.getResultValue());
		else
			return AbstractTestResult.compareToResult(toString(), r);
	}
	
	public String toString() {
		// A test that was not executed gives an empty string, so getResultString and the "Result"
		// value are empty too.
		if (isTestNotExecuted())
			return "";
		if (test != null) {
			// Formatting is left to the test. Without a test, the raw float text is used.
			return test.formatResult(result);
		}
		return Float.toString(result);
	}
}

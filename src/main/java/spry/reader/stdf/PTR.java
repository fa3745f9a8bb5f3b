/*
 * Models one parametric test record as twenty fields numbered 0 to 19, which readField, writeField
 * and clearFields address by the same index and getFieldTotal bounds at 20. The same object also
 * serves as a test result holding one float value, formatted through its ParametricTest when it
 * has one. Setters for fields 6 to 19 pass the field's index to present, while the setters for
 * fields 0 to 5 do not. Loading the class registers the record type and its field names with
 * DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.ParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.TestResult;
import spry.stdf.PTRResult;

/**
 * Parametric Test Record (15, 10).
 */
public class PTR extends AbstractParametricRecord implements ParametricTestResult {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	/**
	 * Returned by getRecordType; the same text is the type name given at registration in addType.
	 */
	private final String recordType = "PTR";

	/** OPT_FLAG when the record leaves it off: every optional value invalid. */
	private static final short MISSING_OPT_FLAG = 0xFF;

	/**
	 * Fields in record order, index 0 to 19; unsigned bytes are kept in short and the unsigned
	 * four-byte test_num in long, so their full unsigned range fits without a sign.
	 */
	private long test_num;
	private short head_num;
	private short site_num;
	private short test_flg;
	private short parm_flg;
	private float result;
	private String test_txt;
	private String alarm_id;
	private short opt_flag;
	/**
	 * The three scale fields are signed bytes, read with a plain get and sign-extended, so a byte
	 * 0xFD becomes -3.
	 */
	private short res_scal;
	private short llm_scal;
	private short hlm_scal;
	private float lo_limit;
	private float hi_limit;
	private String units;
	private String c_resfmt;
	private String c_llmfmt;
	private String c_hlmfmt;
	private float lo_spec;
	private float hi_spec;

	public PTR() {
	}

	public long getTest_num() {
		return test_num;
	}

	public void setTest_num(long newValue) {
		test_num = newValue;
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		head_num = newValue;
	}

	public short getSite_num() {
		return site_num;
	}

	public void setSite_num(short newValue) {
		site_num = newValue;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}

	public short getParm_flg() {
		return parm_flg;
	}

	public void setParm_flg(short newValue) {
		parm_flg = newValue;
	}

	public float getResult() {
		return result;
	}

	public void setResult(float newValue) {
		result = newValue;
	}

	public String getTest_txt() {
		return test_txt;
	}

	public void setTest_txt(String newValue) {
		test_txt = newValue;
		// Passes the index this field has in readField and writeField.
		present(6);
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String newValue) {
		alarm_id = newValue;
		present(7);
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
		// Index 8; clearFields puts MISSING_OPT_FLAG here instead of 0.
		present(8);
	}

	public short getRes_scal() {
		return res_scal;
	}

	public void setRes_scal(short newValue) {
		res_scal = newValue;
		present(9);
	}

	public short getLlm_scal() {
		return llm_scal;
	}

	public void setLlm_scal(short newValue) {
		llm_scal = newValue;
		present(10);
	}

	public short getHlm_scal() {
		return hlm_scal;
	}

	public void setHlm_scal(short newValue) {
		hlm_scal = newValue;
		present(11);
	}

	public float getLo_limit() {
		return lo_limit;
	}

	public void setLo_limit(float newValue) {
		lo_limit = newValue;
		present(12);
	}

	public float getHi_limit() {
		return hi_limit;
	}

	public void setHi_limit(float newValue) {
		hi_limit = newValue;
		present(13);
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String newValue) {
		units = newValue;
		present(14);
	}

	public String getC_resfmt() {
		return c_resfmt;
	}

	public void setC_resfmt(String newValue) {
		c_resfmt = newValue;
		present(15);
	}

	public String getC_llmfmt() {
		return c_llmfmt;
	}

	public void setC_llmfmt(String newValue) {
		c_llmfmt = newValue;
		present(16);
	}

	public String getC_hlmfmt() {
		return c_hlmfmt;
	}

	public void setC_hlmfmt(String newValue) {
		c_hlmfmt = newValue;
		present(17);
	}

	public float getLo_spec() {
		return lo_spec;
	}

	public void setLo_spec(float newValue) {
		lo_spec = newValue;
		present(18);
	}

	public float getHi_spec() {
		return hi_spec;
	}

	public void setHi_spec(float newValue) {
		hi_spec = newValue;
		present(19);
	}

	// TestResult

	public int getResultCount() {
		// Always one value, so getResultN and setResultN ignore their index and read or write
		// result.
		return 1;
	}

	public float getResultN(int index) {
		return result;
	}

	@Override
	public void setResultN(int index, float value) {
		result = value;
	}

	@Override
	public float getResultValue() {
		return result;
	}

	public String getResultString() {
		// A test that was not executed shows as an empty string, never as its stale result.
		if (isTestNotExecuted())
			return "";
		// Otherwise the test's own formatResult decides the text; without a ParametricTest the
		// Float.toString form is used, so 1.5 becomes "1.5".
		if (getTest() instanceof ParametricTest)
			return ((ParametricTest) getTest()).formatResult(result);
		return Float.toString(result);
	}

	public void setResultString(String resultString) {
		// Null or blank text marks the test not executed and leaves result as it was.
		if (resultString == null || resultString.trim().isEmpty()) {
			setTestNotExecuted(true);
			return;
		}
		try {
			// Surrounding spaces are dropped, so " 2.5 " stores 2.5 and marks the test executed.
			result = Float.parseFloat(resultString.trim());
			setTestNotExecuted(false);
		} catch (NumberFormatException e) {
			// Unparsable text is only logged at info level; result and the executed flag keep
			// their values.
			logger.info("Not a valid result: " + resultString);
		}
	}

	@Override
	public TestResult getLightweightCopy() {
		// With a ParametricTest a PTRResult built from the test and this record is returned;
		// without one the record itself is returned, not a copy.
		if (getTest() instanceof ParametricTest)
			return new PTRResult((ParametricTest) getTest(), this);
		return this;
	}

	// DataRecord

	@Override
	protected int getFieldTotal() {
		return 20;
	}

	@Override
	protected void readField(int index, ByteBuffer bb) {
		// Each index reads one field at the buffer's position; an index outside 0 to 19 reads
		// nothing and leaves the position where it was.
		switch (index) {
		case 0: test_num = FieldReader.readUnsignedInt(bb); break;
		case 1: head_num = FieldReader.readUnsignedByte(bb); break;
		case 2: site_num = FieldReader.readUnsignedByte(bb); break;
		case 3: test_flg = FieldReader.readUnsignedByte(bb); break;
		case 4: parm_flg = FieldReader.readUnsignedByte(bb); break;
		case 5: result = bb.getFloat(); break;
		case 6: test_txt = FieldReader.readVariableLengthString(bb); break;
		case 7: alarm_id = FieldReader.readVariableLengthString(bb); break;
		case 8: opt_flag = FieldReader.readUnsignedByte(bb); break;
		case 9: res_scal = bb.get(); break;
		case 10: llm_scal = bb.get(); break;
		case 11: hlm_scal = bb.get(); break;
		case 12: lo_limit = bb.getFloat(); break;
		case 13: hi_limit = bb.getFloat(); break;
		case 14: units = FieldReader.readVariableLengthString(bb); break;
		case 15: c_resfmt = FieldReader.readVariableLengthString(bb); break;
		case 16: c_llmfmt = FieldReader.readVariableLengthString(bb); break;
		case 17: c_hlmfmt = FieldReader.readVariableLengthString(bb); break;
		case 18: lo_spec = bb.getFloat(); break;
		case 19: hi_spec = bb.getFloat(); break;
		}
	}

	@Override
	protected void clearFields(int from) {
		// each case falls through, clearing every later field
		switch (from) {
		// Example: clearFields(14) nulls units and the three format strings and zeroes lo_spec and
		// hi_spec, keeping fields 0 to 13; a value outside 0 to 19 clears nothing.
		case 0: test_num = 0;
		case 1: head_num = 0;
		case 2: site_num = 0;
		case 3: test_flg = 0;
		case 4: parm_flg = 0;
		case 5: result = 0;
		case 6: test_txt = null;
		case 7: alarm_id = null;
		case 8: opt_flag = MISSING_OPT_FLAG;
		case 9: res_scal = 0;
		case 10: llm_scal = 0;
		case 11: hlm_scal = 0;
		case 12: lo_limit = 0;
		case 13: hi_limit = 0;
		case 14: units = null;
		case 15: c_resfmt = null;
		case 16: c_llmfmt = null;
		case 17: c_hlmfmt = null;
		case 18: lo_spec = 0;
		case 19: hi_spec = 0;
		}
	}

	@Override
	protected void writeField(int index, ByteBuffer bb) {
		switch (index) {
		case 0: FieldReader.writeUnsignedInt(bb, test_num); break;
		case 1: FieldReader.writeUnsignedByte(bb, head_num); break;
		case 2: FieldReader.writeUnsignedByte(bb, site_num); break;
		case 3: FieldReader.writeUnsignedByte(bb, test_flg); break;
		case 4: FieldReader.writeUnsignedByte(bb, parm_flg); break;
		case 5: bb.putFloat(result); break;
		case 6: FieldReader.writeVariableLengthString(bb, test_txt); break;
		case 7: FieldReader.writeVariableLengthString(bb, alarm_id); break;
		case 8: FieldReader.writeUnsignedByte(bb, opt_flag); break;
		// The scale shorts go out as one byte each, the reverse of the signed get in readField, so
		// -3 is written as 0xFD.
		case 9: bb.put((byte) res_scal); break;
		case 10: bb.put((byte) llm_scal); break;
		case 11: bb.put((byte) hlm_scal); break;
		case 12: bb.putFloat(lo_limit); break;
		case 13: bb.putFloat(hi_limit); break;
		case 14: FieldReader.writeVariableLengthString(bb, units); break;
		case 15: FieldReader.writeVariableLengthString(bb, c_resfmt); break;
		case 16: FieldReader.writeVariableLengthString(bb, c_llmfmt); break;
		case 17: FieldReader.writeVariableLengthString(bb, c_hlmfmt); break;
		case 18: bb.putFloat(lo_spec); break;
		case 19: bb.putFloat(hi_spec); break;
		}
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Type byte 15 and subtype byte 10 come before the fields, which are then handed to
		// writeFields.
		bb.put((byte) 15);
		bb.put((byte) 10);
		writeFields(bb);
	}

	public String getRecordType() {
		return recordType;
	}

	@Override
	public String getDescription() {
		// Test number, then the test text only when it is non-empty, as in "Parametric Test Record
		// 100 leakage".
		StringBuilder sb = new StringBuilder("Parametric Test Record ");
		sb.append(test_num);
		if (test_txt != null && !test_txt.isEmpty())
			sb.append(" ").append(test_txt);
		return sb.toString();
	}

	static {
		// Runs once at class initialization, so the type is registered before any instance is
		// made.
		addType();
	}

	public static void addType() {
		// Names go in field index order, which the LinkedHashSet keeps.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("test_num");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_flg");
		atts.add("parm_flg");
		atts.add("result");
		atts.add("test_txt");
		atts.add("alarm_id");
		atts.add("opt_flag");
		atts.add("res_scal");
		atts.add("llm_scal");
		atts.add("hlm_scal");
		atts.add("lo_limit");
		atts.add("hi_limit");
		atts.add("units");
		atts.add("c_resfmt");
		atts.add("c_llmfmt");
		atts.add("c_hlmfmt");
		atts.add("lo_spec");
		atts.add("hi_spec");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(PTR.class, "PTR", "Parametric Test Record",
						"spry.ui.stdf.CreatePTR", atts));
	}
}

/*
 * Holds one Multiple-Result Parametric Record as 27 fields. readField, writeField, clearFields and
 * getFieldTotal override hooks of AbstractParametricRecord, and all of them use the same field
 * index order. Each setter passes its field's index to present, and that index is the one
 * readField and writeField use. Three arrays depend on count fields: RTN_STAT and RTN_INDX on
 * RTN_ICNT, and RTN_RSLT on RSLT_CNT, so each count must be known before its arrays are read or
 * written. The TestResult methods expose RTN_RSLT as numbered result values, and the static
 * initializer registers the record type when the class loads.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestResult;
import spry.stdf.MPRResult;

/**
 * Multiple-Result Parametric Record (15, 15).
 */
public class MPR extends AbstractParametricRecord implements MultiplePartParametricTestResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Logger under the package's name; here only setResultString uses it, to report text that does
	 * not parse as a float.
	 */
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	/**
	 * Returned by getRecordType; the same text names the type in addType.
	 */
	private final String recordType = "MPR";

	/** OPT_FLAG when the record leaves it off: every optional value invalid. */
	private static final short MISSING_OPT_FLAG = 0xFF;

	/**
	 * Field values in record order, from test_num at index 0 to hi_spec at index 26; that position
	 * is the index readField, writeField, clearFields and present use.
	 */
	private long test_num;
	private short head_num;
	private short site_num;
	private short test_flg;
	private short parm_flg;
	/**
	 * Counts that size the arrays after them: rtn_icnt gives the length of rtn_stat and rtn_indx,
	 * and rslt_cnt gives that of rtn_rslt.
	 */
	private int rtn_icnt;
	private int rslt_cnt;
	private short[] rtn_stat;
	private float[] rtn_rslt;
	private String test_txt;
	private String alarm_id;
	private short opt_flag;
	/**
	 * Scale exponents are read as signed bytes, so they range from -128 to 127 even though they
	 * are stored as short.
	 */
	private short res_scal;
	private short llm_scal;
	private short hlm_scal;
	private float lo_limit;
	private float hi_limit;
	private float start_in;
	private float incr_in;
	private int[] rtn_indx;
	private String units;
	private String units_in;
	private String c_resfmt;
	private String c_llmfmt;
	private String c_hlmfmt;
	private float lo_spec;
	private float hi_spec;

	public MPR() {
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

	public int getRtn_icnt() {
		return rtn_icnt;
	}

	/** Sets RTN_ICNT; RTN_STAT and RTN_INDX are cut or padded to that size. */
	public void setRtn_icnt(int newValue) {
		rtn_icnt = newValue;
		// A null array stays null here, unlike in setRslt_cnt, which creates one. Arrays.copyOf
		// pads with zeros, so with rtn_stat of length 3, setRtn_icnt(5) leaves entries 3 and 4 at
		// 0. A negative count throws NegativeArraySizeException.
		if (rtn_stat != null)
			rtn_stat = Arrays.copyOf(rtn_stat, newValue);
		if (rtn_indx != null)
			rtn_indx = Arrays.copyOf(rtn_indx, newValue);
		present(5);
	}

	public int getRslt_cnt() {
		return rslt_cnt;
	}

	/** Sets RSLT_CNT; RTN_RSLT is cut or padded to that size. */
	public void setRslt_cnt(int newValue) {
		rslt_cnt = newValue;
		// A missing array is created here, so setRslt_cnt(4) on an empty record leaves rtn_rslt
		// holding four zeros.
		rtn_rslt = rtn_rslt == null ? new float[newValue] : Arrays.copyOf(rtn_rslt, newValue);
		present(6);
	}

	public short[] getRtn_stat() {
		return rtn_stat;
	}

	public short getRtn_stat(int index) {
		return rtn_stat[index];
	}

	public void setRtn_stat(short[] newValue) {
		rtn_stat = newValue;
		// The count only grows to fit a longer array; with rtn_icnt 4 and a 2-element array the
		// count stays 4.
		if (newValue != null && newValue.length > rtn_icnt)
			rtn_icnt = newValue.length;
		present(7);
	}

	public void setRtn_stat(int index, short newValue) {
		// Writes into the current array with no growth, so the index must be below its length.
		rtn_stat[index] = newValue;
	}

	public float[] getRtn_rslt() {
		return rtn_rslt;
	}

	public float getRtn_rslt(int index) {
		return rtn_rslt[index];
	}

	public void setRtn_rslt(float[] newValue) {
		rtn_rslt = newValue;
		// As with rtn_stat, rslt_cnt is raised to a longer array's length but never lowered.
		if (newValue != null && newValue.length > rslt_cnt)
			rslt_cnt = newValue.length;
		present(8);
	}

	public void setRtn_rslt(int index, float newValue) {
		rtn_rslt[index] = newValue;
	}

	public String getTest_txt() {
		return test_txt;
	}

	public void setTest_txt(String newValue) {
		test_txt = newValue;
		present(9);
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String newValue) {
		alarm_id = newValue;
		present(10);
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
		present(11);
	}

	public short getRes_scal() {
		return res_scal;
	}

	public void setRes_scal(short newValue) {
		res_scal = newValue;
		present(12);
	}

	public short getLlm_scal() {
		return llm_scal;
	}

	public void setLlm_scal(short newValue) {
		llm_scal = newValue;
		present(13);
	}

	public short getHlm_scal() {
		return hlm_scal;
	}

	public void setHlm_scal(short newValue) {
		hlm_scal = newValue;
		present(14);
	}

	public float getLo_limit() {
		return lo_limit;
	}

	public void setLo_limit(float newValue) {
		lo_limit = newValue;
		present(15);
	}

	public float getHi_limit() {
		return hi_limit;
	}

	public void setHi_limit(float newValue) {
		hi_limit = newValue;
		present(16);
	}

	public float getStart_in() {
		return start_in;
	}

	public void setStart_in(float newValue) {
		start_in = newValue;
		present(17);
	}

	public float getIncr_in() {
		return incr_in;
	}

	public void setIncr_in(float newValue) {
		incr_in = newValue;
		present(18);
	}

	public int[] getRtn_indx() {
		return rtn_indx;
	}

	public int getRtn_indx(int index) {
		return rtn_indx[index];
	}

	public void setRtn_indx(int[] newValue) {
		rtn_indx = newValue;
		// rtn_indx shares rtn_icnt with rtn_stat, so a longer index array also changes the count
		// used when writing rtn_stat.
		if (newValue != null && newValue.length > rtn_icnt)
			rtn_icnt = newValue.length;
		present(19);
	}

	public void setRtn_indx(int index, int newValue) {
		rtn_indx[index] = newValue;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String newValue) {
		units = newValue;
		present(20);
	}

	public String getUnits_in() {
		return units_in;
	}

	public void setUnits_in(String newValue) {
		units_in = newValue;
		present(21);
	}

	public String getC_resfmt() {
		return c_resfmt;
	}

	public void setC_resfmt(String newValue) {
		c_resfmt = newValue;
		present(22);
	}

	public String getC_llmfmt() {
		return c_llmfmt;
	}

	public void setC_llmfmt(String newValue) {
		c_llmfmt = newValue;
		present(23);
	}

	public String getC_hlmfmt() {
		return c_hlmfmt;
	}

	public void setC_hlmfmt(String newValue) {
		c_hlmfmt = newValue;
		present(24);
	}

	public float getLo_spec() {
		return lo_spec;
	}

	public void setLo_spec(float newValue) {
		lo_spec = newValue;
		present(25);
	}

	public float getHi_spec() {
		return hi_spec;
	}

	public void setHi_spec(float newValue) {
		hi_spec = newValue;
		present(26);
	}

	// TestResult

	public int getResultCount() {
		// Bounded by both the count and the array: a count of 5 over a 3-element array reports 3,
		// and a null array reports 0.
		return rtn_rslt == null ? 0 : Math.min(rslt_cnt, rtn_rslt.length);
	}

	public float getResultN(int index) {
		return rtn_rslt[index];
	}

	/** Sets result <code>index</code>, growing RTN_RSLT and RSLT_CNT as needed. */
	@Override
	public void setResultN(int index, float value) {
		// Growing copies the old values and zero-fills the gap. With a 2-element array,
		// setResultN(4, v) makes length 5, leaves entries 2 and 3 at 0 and raises rslt_cnt to 5; a
		// larger rslt_cnt is never lowered.
		if (rtn_rslt == null || index >= rtn_rslt.length)
			rtn_rslt = rtn_rslt == null ? new float[index + 1] : Arrays.copyOf(rtn_rslt, index + 1);
		if (index >= rslt_cnt)
			rslt_cnt = index + 1;
		rtn_rslt[index] = value;
		// Index 8 is RTN_RSLT, the same index setRtn_rslt passes.
		present(8);
	}

	@Override
	public void setResultCount(int count) {
		setRslt_cnt(count);
	}

	public float getResultValue(int n) {
		return getResultN(n);
	}

	public void setResultValue(int n, float value) {
		setResultN(n, value);
	}

	public String getResultString() {
		// The checks run in this order, so an invalid result gives an empty string before the
		// failed-invalid test is reached.
		if (isResultNotValid())
			return "";
		if (isTestFailedInvalid())
			return "Invalid";
		// Only the first value is shown, so results {1.5, 2.0} give "1.5".
		if (getResultCount() > 0)
			return Float.toString(rtn_rslt[0]);
		return "No results";
	}

	public void setResultString(String resultString) {
		setResultString(resultString, 0);
	}

	public void setResultString(String resultString, int n) {
		// Null or blank text is ignored rather than parsed, so it never changes a result.
		if (resultString == null || resultString.trim().isEmpty())
			return;
		try {
			// Surrounding spaces are trimmed first, so " 3.5 " stores 3.5 at index n and grows the
			// array as setResultN does; text that does not parse is only logged and leaves the
			// record unchanged.
			setResultN(n, Float.parseFloat(resultString.trim()));
		} catch (NumberFormatException e) {
			logger.info("Not a valid result: " + resultString);
		}
	}

	@Override
	public TestResult getLightweightCopy() {
		// A separate MPRResult over the test and this record is built only when the test is a
		// MultipleParametricTest; otherwise the record itself is returned.
		if (getTest() instanceof MultipleParametricTest)
			return new MPRResult((MultipleParametricTest) getTest(), this);
		return this;
	}

	// DataRecord

	@Override
	protected int getFieldTotal() {
		// Must match the readField, writeField and clearFields cases, 0 through 26.
		return 27;
	}

	@Override
	protected void readField(int index, ByteBuffer bb) {
		// Later cases depend on earlier ones: 7 and 19 size their arrays by rtn_icnt from case 5,
		// and 8 by rslt_cnt from case 6, so fields must be read in index order.
		switch (index) {
		case 0: test_num = FieldReader.readUnsignedInt(bb); break;
		case 1: head_num = FieldReader.readUnsignedByte(bb); break;
		case 2: site_num = FieldReader.readUnsignedByte(bb); break;
		case 3: test_flg = FieldReader.readUnsignedByte(bb); break;
		case 4: parm_flg = FieldReader.readUnsignedByte(bb); break;
		case 5: rtn_icnt = FieldReader.readUnsignedShort(bb); break;
		case 6: rslt_cnt = FieldReader.readUnsignedShort(bb); break;
		case 7: rtn_stat = FieldReader.readNibbleArray(bb, rtn_icnt); break;
		case 8: rtn_rslt = readFloats(bb, rslt_cnt); break;
		case 9: test_txt = FieldReader.readVariableLengthString(bb); break;
		case 10: alarm_id = FieldReader.readVariableLengthString(bb); break;
		case 11: opt_flag = FieldReader.readUnsignedByte(bb); break;
		// bb.get is signed, so a scale byte 0xFD reads as -3 rather than 253.
		case 12: res_scal = bb.get(); break;
		case 13: llm_scal = bb.get(); break;
		case 14: hlm_scal = bb.get(); break;
		case 15: lo_limit = bb.getFloat(); break;
		case 16: hi_limit = bb.getFloat(); break;
		case 17: start_in = bb.getFloat(); break;
		case 18: incr_in = bb.getFloat(); break;
		case 19: rtn_indx = FieldReader.readUnsignedShortArray(bb, rtn_icnt); break;
		case 20: units = FieldReader.readVariableLengthString(bb); break;
		case 21: units_in = FieldReader.readVariableLengthString(bb); break;
		case 22: c_resfmt = FieldReader.readVariableLengthString(bb); break;
		case 23: c_llmfmt = FieldReader.readVariableLengthString(bb); break;
		case 24: c_hlmfmt = FieldReader.readVariableLengthString(bb); break;
		case 25: lo_spec = bb.getFloat(); break;
		case 26: hi_spec = bb.getFloat(); break;
		}
	}

	private static float[] readFloats(ByteBuffer bb, int count) {
		// A count of 0 yields an empty array and consumes nothing; each float takes 4 bytes in the
		// buffer's byte order.
		float[] values = new float[count];
		for (int i = 0; i < count; i++)
			values[i] = bb.getFloat();
		return values;
	}

	/**
	 * A from value outside 0 to 26 matches no case and clears nothing.
	 */
	@Override
	protected void clearFields(int from) {
		// each case falls through, clearing every later field
		switch (from) {
		case 0: test_num = 0;
		case 1: head_num = 0;
		case 2: site_num = 0;
		case 3: test_flg = 0;
		case 4: parm_flg = 0;
		case 5: rtn_icnt = 0;
		case 6: rslt_cnt = 0;
		case 7: rtn_stat = null;
		case 8: rtn_rslt = null;
		case 9: test_txt = null;
		case 10: alarm_id = null;
		// OPT_FLAG is reset to MISSING_OPT_FLAG rather than 0, unlike every other scalar field
		// here.
		case 11: opt_flag = MISSING_OPT_FLAG;
		case 12: res_scal = 0;
		case 13: llm_scal = 0;
		case 14: hlm_scal = 0;
		case 15: lo_limit = 0;
		case 16: hi_limit = 0;
		case 17: start_in = 0;
		case 18: incr_in = 0;
		case 19: rtn_indx = null;
		case 20: units = null;
		case 21: units_in = null;
		case 22: c_resfmt = null;
		case 23: c_llmfmt = null;
		case 24: c_hlmfmt = null;
		case 25: lo_spec = 0;
		case 26: hi_spec = 0;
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
		case 5: FieldReader.writeUnsignedShort(bb, rtn_icnt); break;
		case 6: FieldReader.writeUnsignedShort(bb, rslt_cnt); break;
		case 7: FieldReader.writeNibbleArray(bb, rtn_icnt, rtn_stat); break;
		case 8:
			// Exactly rslt_cnt floats are written, the count case 6 wrote, taken from the array
			// after it is passed through fit with that count.
			float[] results = fit(rtn_rslt, rslt_cnt);
			for (int i = 0; i < rslt_cnt; i++)
				bb.putFloat(results[i]);
			break;
		case 9: FieldReader.writeVariableLengthString(bb, test_txt); break;
		case 10: FieldReader.writeVariableLengthString(bb, alarm_id); break;
		case 11: FieldReader.writeUnsignedByte(bb, opt_flag); break;
		// The cast keeps the low 8 bits, so a scale of -3 is written as 0xFD and reads back as -3.
		case 12: bb.put((byte) res_scal); break;
		case 13: bb.put((byte) llm_scal); break;
		case 14: bb.put((byte) hlm_scal); break;
		case 15: bb.putFloat(lo_limit); break;
		case 16: bb.putFloat(hi_limit); break;
		case 17: bb.putFloat(start_in); break;
		case 18: bb.putFloat(incr_in); break;
		// rtn_icnt is both the written count and the size given to fit, matching the count written
		// in case 5.
		case 19: FieldReader.writeUnsignedShortArray(bb, rtn_icnt, fit(rtn_indx, rtn_icnt)); break;
		case 20: FieldReader.writeVariableLengthString(bb, units); break;
		case 21: FieldReader.writeVariableLengthString(bb, units_in); break;
		case 22: FieldReader.writeVariableLengthString(bb, c_resfmt); break;
		case 23: FieldReader.writeVariableLengthString(bb, c_llmfmt); break;
		case 24: FieldReader.writeVariableLengthString(bb, c_hlmfmt); break;
		case 25: bb.putFloat(lo_spec); break;
		case 26: bb.putFloat(hi_spec); break;
		}
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// The record type 15 and subtype 15 come first, followed by the fields.
		bb.put((byte) 15);
		bb.put((byte) 15);
		writeFields(bb);
	}

	public String getRecordType() {
		return recordType;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder("Multiple-Result Parametric Record ");
		sb.append(test_num);
		// The text is added only when it is non-empty, so test 1001 with text VDD gives
		// "Multiple-Result Parametric Record 1001 VDD".
		if (test_txt != null && !test_txt.isEmpty())
			sb.append(" ").append(test_txt);
		return sb.toString();
	}

	static {
		// Runs when the class is initialized, so the type is registered before any instance is
		// used.
		addType();
	}

	public static void addType() {
		// Attribute names go in field index order, which the LinkedHashSet keeps.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("test_num");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_flg");
		atts.add("parm_flg");
		atts.add("rtn_icnt");
		atts.add("rslt_cnt");
		atts.add("rtn_stat");
		atts.add("rtn_rslt");
		atts.add("test_txt");
		atts.add("alarm_id");
		atts.add("opt_flag");
		atts.add("res_scal");
		atts.add("llm_scal");
		atts.add("hlm_scal");
		atts.add("lo_limit");
		atts.add("hi_limit");
		atts.add("start_in");
		atts.add("incr_in");
		atts.add("rtn_indx");
		atts.add("units");
		atts.add("units_in");
		atts.add("c_resfmt");
		atts.add("c_llmfmt");
		atts.add("c_hlmfmt");
		atts.add("lo_spec");
		atts.add("hi_spec");
		// Maps each array field to the count field that sizes it; rtn_stat and rtn_indx share
		// rtn_icnt.
		HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
		arrayIndexFields.put("rtn_stat", "rtn_icnt");
		arrayIndexFields.put("rtn_rslt", "rslt_cnt");
		arrayIndexFields.put("rtn_indx", "rtn_icnt");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(MPR.class, "MPR", "Multiple-Result Parametric Record",
						"spry.ui.stdf.CreateMPR", atts, arrayIndexFields));
	}
}

/*
 * Holds the 28 fields of a functional test result record with type bytes 15 and 20, and exposes it
 * as a TestResult with no numeric values. Reading goes through the inherited readRecord, which
 * calls readField for each index until the buffer runs out and then clearFields for the rest.
 * Writing goes through writeFields, which calls writeField for as many fields as were read. The
 * setters of fields 4 to 27 call present with their index, so a value set later is also written.
 * The arrays are sized by rtn_icnt and pgm_icnt, which come before them in the record.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.stdf.FTRResult;
import spry.util.NewOptionsManager;

/**
 * Functional Test Record (15, 20).
 */
public class FTR extends AbstractTestRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "FTR";

	/** OPT_FLAG when the record leaves it off: every optional value invalid. */
	private static final short MISSING_OPT_FLAG = 0xFF;

	private long test_num;
	private short head_num;
	private short site_num;
	private short test_flg;
	private short opt_flag;
	private long cycl_cnt;
	private long rel_vadr;
	private long rept_cnt;
	private long num_fail;
	private int xfail_ad;
	private int yfail_ad;
	private short vect_off;
	private int rtn_icnt;
	private int pgm_icnt;
	private int[] rtn_indx;
	private short[] rtn_stat;
	private int[] pgm_indx;
	private short[] pgm_stat;
	private BitArray fail_pin;
	private String vect_nam;
	private String time_set;
	private String op_code;
	private String test_txt;
	private String alarm_id;
	private String prog_txt;
	private String rslt_txt;
	private short patg_num;
	private BitArray spin_map;

	public FTR() {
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

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
		// Example: a record read with 4 fields has a field count of 4, and present(4) raises it to
		// 5 so fields 0 to 4 are written; present(27) turns the count into -1, meaning all 28
		// fields.
		present(4);
	}

	public long getCycl_cnt() {
		return cycl_cnt;
	}

	public void setCycl_cnt(long newValue) {
		cycl_cnt = newValue;
		present(5);
	}

	public long getRel_vadr() {
		return rel_vadr;
	}

	public void setRel_vadr(long newValue) {
		rel_vadr = newValue;
		present(6);
	}

	public long getRept_cnt() {
		return rept_cnt;
	}

	public void setRept_cnt(long newValue) {
		rept_cnt = newValue;
		present(7);
	}

	public long getNum_fail() {
		return num_fail;
	}

	public void setNum_fail(long newValue) {
		num_fail = newValue;
		present(8);
	}

	public int getXfail_ad() {
		return xfail_ad;
	}

	public void setXfail_ad(int newValue) {
		xfail_ad = newValue;
		present(9);
	}

	public int getYfail_ad() {
		return yfail_ad;
	}

	public void setYfail_ad(int newValue) {
		yfail_ad = newValue;
		present(10);
	}

	public short getVect_off() {
		return vect_off;
	}

	public void setVect_off(short newValue) {
		vect_off = newValue;
		present(11);
	}

	public int getRtn_icnt() {
		return rtn_icnt;
	}

	public void setRtn_icnt(int newValue) {
		rtn_icnt = newValue;
		present(12);
	}

	public int getPgm_icnt() {
		return pgm_icnt;
	}

	public void setPgm_icnt(int newValue) {
		pgm_icnt = newValue;
		present(13);
	}

	public int[] getRtn_indx() {
		return rtn_indx;
	}

	public int getRtn_indx(int index) {
		return rtn_indx[index];
	}

	public void setRtn_indx(int[] newValue) {
		rtn_indx = newValue;
		// The count only grows: with rtn_icnt 2, an array of 5 raises it to 5, while an array of 1
		// leaves it at 2 and fit pads the written array with zeros.
		if (newValue != null && newValue.length > rtn_icnt)
			rtn_icnt = newValue.length;
		present(14);
	}

	public void setRtn_indx(int index, int newValue) {
		// Writes into the existing array without changing rtn_icnt or the field count; the array
		// must already be long enough.
		rtn_indx[index] = newValue;
	}

	public short[] getRtn_stat() {
		return rtn_stat;
	}

	public short getRtn_stat(int index) {
		// Bounds are checked against rtn_icnt and not the array: with rtn_icnt 3 and a one-item
		// rtn_stat, index 2 returns 0 and index 3 throws.
		if (index < 0 || index >= rtn_icnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return rtn_stat == null || index >= rtn_stat.length ? 0 : rtn_stat[index];
	}

	public void setRtn_stat(short[] newValue) {
		rtn_stat = newValue;
		if (newValue != null && newValue.length > rtn_icnt)
			rtn_icnt = newValue.length;
		present(15);
	}

	public void setRtn_stat(int index, short newValue) {
		rtn_stat[index] = newValue;
	}

	public int[] getPgm_indx() {
		return pgm_indx;
	}

	public int getPgm_indx(int index) {
		return pgm_indx[index];
	}

	public void setPgm_indx(int[] newValue) {
		pgm_indx = newValue;
		// Same growth rule as setRtn_indx, applied to pgm_icnt.
		if (newValue != null && newValue.length > pgm_icnt)
			pgm_icnt = newValue.length;
		present(16);
	}

	public void setPgm_indx(int index, int newValue) {
		pgm_indx[index] = newValue;
	}

	public short[] getPgm_stat() {
		return pgm_stat;
	}

	public short getPgm_stat(int index) {
		if (index < 0 || index >= pgm_icnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// An index within pgm_icnt but past the array, or any valid index when the array is null,
		// reads as 0.
		return pgm_stat == null || index >= pgm_stat.length ? 0 : pgm_stat[index];
	}

	public void setPgm_stat(short[] newValue) {
		pgm_stat = newValue;
		if (newValue != null && newValue.length > pgm_icnt)
			pgm_icnt = newValue.length;
		present(17);
	}

	public void setPgm_stat(int index, short newValue) {
		pgm_stat[index] = newValue;
	}

	public BitArray getFail_pin() {
		return fail_pin;
	}

	public void setFail_pin(BitArray newValue) {
		fail_pin = newValue;
		present(18);
	}

	public String getVect_nam() {
		return vect_nam;
	}

	public void setVect_nam(String newValue) {
		vect_nam = newValue;
		present(19);
	}

	public String getTime_set() {
		return time_set;
	}

	public void setTime_set(String newValue) {
		time_set = newValue;
		present(20);
	}

	public String getOp_code() {
		return op_code;
	}

	public void setOp_code(String newValue) {
		op_code = newValue;
		present(21);
	}

	public String getTest_txt() {
		return test_txt;
	}

	public void setTest_txt(String newValue) {
		test_txt = newValue;
		present(22);
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String newValue) {
		alarm_id = newValue;
		present(23);
	}

	public String getProg_txt() {
		return prog_txt;
	}

	public void setProg_txt(String newValue) {
		prog_txt = newValue;
		present(24);
	}

	public String getRslt_txt() {
		return rslt_txt;
	}

	public void setRslt_txt(String newValue) {
		rslt_txt = newValue;
		present(25);
	}

	public short getPatg_num() {
		return patg_num;
	}

	public void setPatg_num(short newValue) {
		patg_num = newValue;
		present(26);
	}

	public BitArray getSpin_map() {
		return spin_map;
	}

	public void setSpin_map(BitArray newValue) {
		spin_map = newValue;
		present(27);
	}

	// TestResult: a functional result has no numeric values

	public int getResultCount() {
		// With no results, the inherited getResultValue returns NaN.
		return 0;
	}

	public float getResultN(int index) {
		// Every index is out of range, since the count is 0.
		throw new ArrayIndexOutOfBoundsException(index);
	}

	public String getResultString() {
		// The checks run in order: an incomplete result (TEST_FLG bits 1 to 5) gives an empty
		// string before the pass/fail-invalid bit is looked at; e.g. with only bit 7 set and the
		// option off the result is "0", and with bit 6 also set it is "Invalid".
		if (isCompleteResultNotValid())
			return "";
		if (isTestFailedInvalid())
			return "Invalid";
		// With this option on, a valid result shows cycl_cnt in place of 1 or 0.
		if (NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR"))
			return Long.toString(cycl_cnt);
		return isTestFailed() ? "0" : "1";
	}

	/** "pass" or "fail" set the fail flag. */
	public void setResultString(String resultString) {
		// Case is ignored; any other string, including null, leaves the fail flag unchanged.
		if ("pass".equalsIgnoreCase(resultString))
			setTestFailed(false);
		else if ("fail".equalsIgnoreCase(resultString))
			setTestFailed(true);
	}

	@Override
	public int compareTo(TestResult other) {
		if (other == null)
			return -1;
		// Compares the result strings as text, so cycle counts order by characters: "10" sorts
		// before "9".
		return toString().compareTo(other.toString());
	}

	@Override
	public TestResult getLightweightCopy() {
		// Only a record whose test is a FunctionalTest gets an FTRResult; otherwise the record
		// itself serves as its copy.
		if (getTest() instanceof FunctionalTest)
			return new FTRResult((FunctionalTest) getTest(), this);
		return this;
	}

	// DataRecord

	@Override
	protected int getFieldTotal() {
		// Must equal the number of cases in readField, writeField and clearFields, which run from
		// 0 to 27.
		return 28;
	}

	@Override
	protected void readField(int index, ByteBuffer bb) {
		// Cases follow the record's field order: rtn_icnt and pgm_icnt (12 and 13) are read before
		// the arrays 14 to 17 that take their lengths from them.
		switch (index) {
		case 0: test_num = FieldReader.readUnsignedInt(bb); break;
		case 1: head_num = FieldReader.readUnsignedByte(bb); break;
		case 2: site_num = FieldReader.readUnsignedByte(bb); break;
		case 3: test_flg = FieldReader.readUnsignedByte(bb); break;
		case 4: opt_flag = FieldReader.readUnsignedByte(bb); break;
		case 5: cycl_cnt = FieldReader.readUnsignedInt(bb); break;
		case 6: rel_vadr = FieldReader.readUnsignedInt(bb); break;
		case 7: rept_cnt = FieldReader.readUnsignedInt(bb); break;
		case 8: num_fail = FieldReader.readUnsignedInt(bb); break;
		// Signed values read in the buffer's current byte order.
		case 9: xfail_ad = bb.getInt(); break;
		case 10: yfail_ad = bb.getInt(); break;
		case 11: vect_off = bb.getShort(); break;
		case 12: rtn_icnt = FieldReader.readUnsignedShort(bb); break;
		case 13: pgm_icnt = FieldReader.readUnsignedShort(bb); break;
		case 14: rtn_indx = FieldReader.readUnsignedShortArray(bb, rtn_icnt); break;
		case 15: rtn_stat = FieldReader.readNibbleArray(bb, rtn_icnt); break;
		case 16: pgm_indx = FieldReader.readUnsignedShortArray(bb, pgm_icnt); break;
		case 17: pgm_stat = FieldReader.readNibbleArray(bb, pgm_icnt); break;
		// The 2 pairs with the two-byte length used when fail_pin and spin_map are written.
		case 18: fail_pin = FieldReader.readVariableLengthBitArray(bb, 2); break;
		case 19: vect_nam = FieldReader.readVariableLengthString(bb); break;
		case 20: time_set = FieldReader.readVariableLengthString(bb); break;
		case 21: op_code = FieldReader.readVariableLengthString(bb); break;
		case 22: test_txt = FieldReader.readVariableLengthString(bb); break;
		case 23: alarm_id = FieldReader.readVariableLengthString(bb); break;
		case 24: prog_txt = FieldReader.readVariableLengthString(bb); break;
		case 25: rslt_txt = FieldReader.readVariableLengthString(bb); break;
		case 26: patg_num = FieldReader.readUnsignedByte(bb); break;
		case 27: spin_map = FieldReader.readVariableLengthBitArray(bb, 2); break;
		}
	}

	@Override
	protected void clearFields(int from) {
		// each case falls through, clearing every later field
		switch (from) {
		// A full read passes 28, which matches no case, so nothing is cleared; from 19, say,
		// vect_nam through rslt_txt and spin_map become null and patg_num 255, while fields 0 to
		// 18 keep what was read.
		case 0: test_num = 0;
		case 1: head_num = 0;
		case 2: site_num = 0;
		case 3: test_flg = 0;
		case 4: opt_flag = MISSING_OPT_FLAG;
		case 5: cycl_cnt = 0;
		case 6: rel_vadr = 0;
		case 7: rept_cnt = 0;
		case 8: num_fail = 0;
		case 9: xfail_ad = 0;
		case 10: yfail_ad = 0;
		case 11: vect_off = 0;
		// A record ending before the counts leaves both counts 0 and all four arrays null.
		case 12: rtn_icnt = 0;
		case 13: pgm_icnt = 0;
		case 14: rtn_indx = null;
		case 15: rtn_stat = null;
		case 16: pgm_indx = null;
		case 17: pgm_stat = null;
		case 18: fail_pin = null;
		case 19: vect_nam = null;
		case 20: time_set = null;
		case 21: op_code = null;
		case 22: test_txt = null;
		case 23: alarm_id = null;
		case 24: prog_txt = null;
		case 25: rslt_txt = null;
		// patg_num clears to 255, not 0.
		case 26: patg_num = 255;
		case 27: spin_map = null;
		}
	}

	@Override
	protected void writeField(int index, ByteBuffer bb) {
		switch (index) {
		case 0: FieldReader.writeUnsignedInt(bb, test_num); break;
		case 1: FieldReader.writeUnsignedByte(bb, head_num); break;
		case 2: FieldReader.writeUnsignedByte(bb, site_num); break;
		case 3: FieldReader.writeUnsignedByte(bb, test_flg); break;
		case 4: FieldReader.writeUnsignedByte(bb, opt_flag); break;
		case 5: FieldReader.writeUnsignedInt(bb, cycl_cnt); break;
		case 6: FieldReader.writeUnsignedInt(bb, rel_vadr); break;
		case 7: FieldReader.writeUnsignedInt(bb, rept_cnt); break;
		case 8: FieldReader.writeUnsignedInt(bb, num_fail); break;
		case 9: bb.putInt(xfail_ad); break;
		case 10: bb.putInt(yfail_ad); break;
		case 11: bb.putShort(vect_off); break;
		case 12: FieldReader.writeUnsignedShort(bb, rtn_icnt); break;
		case 13: FieldReader.writeUnsignedShort(bb, pgm_icnt); break;
		// fit pads a short or null index array with zeros to rtn_icnt items, so the array written
		// matches the count written at field 12.
		case 14: FieldReader.writeUnsignedShortArray(bb, rtn_icnt, fit(rtn_indx, rtn_icnt)); break;
		// The status arrays are passed as they are, with their count given separately.
		case 15: FieldReader.writeNibbleArray(bb, rtn_icnt, rtn_stat); break;
		case 16: FieldReader.writeUnsignedShortArray(bb, pgm_icnt, fit(pgm_indx, pgm_icnt)); break;
		case 17: FieldReader.writeNibbleArray(bb, pgm_icnt, pgm_stat); break;
		case 18: FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, fail_pin); break;
		case 19: FieldReader.writeVariableLengthString(bb, vect_nam); break;
		case 20: FieldReader.writeVariableLengthString(bb, time_set); break;
		case 21: FieldReader.writeVariableLengthString(bb, op_code); break;
		case 22: FieldReader.writeVariableLengthString(bb, test_txt); break;
		case 23: FieldReader.writeVariableLengthString(bb, alarm_id); break;
		case 24: FieldReader.writeVariableLengthString(bb, prog_txt); break;
		case 25: FieldReader.writeVariableLengthString(bb, rslt_txt); break;
		case 26: FieldReader.writeUnsignedByte(bb, patg_num); break;
		case 27: FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, spin_map); break;
		}
	}

	/**
	 * Type bytes first, then as many fields as were read or marked present; a field count of -1
	 * writes all 28.
	 */
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		bb.put((byte) 15);
		bb.put((byte) 20);
		writeFields(bb);
	}

	public String getRecordType() {
		return recordType;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder("Functional Test Record ");
		sb.append(test_num);
		// The text is appended only when non-empty, e.g. test 7 with empty text gives "Functional
		// Test Record 7".
		if (test_txt != null && !test_txt.isEmpty())
			sb.append(" ").append(test_txt);
		return sb.toString();
	}

	static {
		// Registers the type when the class is initialised.
		addType();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("test_num");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_flg");
		atts.add("opt_flag");
		atts.add("cycl_cnt");
		atts.add("rel_vadr");
		atts.add("rept_cnt");
		atts.add("num_fail");
		atts.add("xfail_ad");
		atts.add("yfail_ad");
		atts.add("vect_off");
		atts.add("rtn_icnt");
		atts.add("pgm_icnt");
		atts.add("rtn_indx");
		atts.add("rtn_stat");
		atts.add("pgm_indx");
		atts.add("pgm_stat");
		atts.add("fail_pin");
		atts.add("vect_nam");
		atts.add("time_set");
		atts.add("op_code");
		atts.add("test_txt");
		atts.add("alarm_id");
		atts.add("prog_txt");
		atts.add("rslt_txt");
		atts.add("patg_num");
		atts.add("spin_map");
		// Maps each of the four array fields to the count field that sizes it.
		HashMap<String, String> arrayIndexFields = new HashMap<String, String>(4);
		arrayIndexFields.put("rtn_indx", "rtn_icnt");
		arrayIndexFields.put("rtn_stat", "rtn_icnt");
		arrayIndexFields.put("pgm_indx", "pgm_icnt");
		arrayIndexFields.put("pgm_stat", "pgm_icnt");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(FTR.class, "FTR", "Functional Test Record",
						"spry.ui.stdf.CreateFTR", atts, arrayIndexFields));
	}
}

/*
 * Holds one STDF Test Synopsis Record (REC_TYP 10, REC_SUB 30) as bean properties, decodes it from
 * a record body in readRecord and encodes it back in writeRecord. Both directions walk the same
 * field indexes 0 to 15 in STDF order, and fieldCount ties them together: readRecord sets it to
 * how many leading fields the body held, writeRecord writes only that many, and the setters of
 * fields 7 to 15 widen it through present. The type registers its attribute names with
 * DataRecordTypeList when the class is initialised.
 */
package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.util.BitArray;

/**
 * Test Synopsis Record (10, 30): the summary of one test on a head and site.
 */
public class TSR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	/**
	 * Counts fields 0 to 15, HEAD_NUM through TST_SQRS; readRecord, writeRecord and present all
	 * measure against it.
	 */
	private static final int FIELD_TOTAL = 16;

	/** Missing-data value of the U*4 counts. */
	private static final long MISSING_COUNT = 4294967295L;

	private final String recordType = "TSR";

	private short head_num;
	private short site_num;
	/**
	 * A single space is the TEST_TYP default both for a new record and when readRecord finds the
	 * field absent.
	 */
	private String test_typ = " ";
	private long test_num;
	/**
	 * The three counts start at MISSING_COUNT, the largest U*4 value, so a new record has them
	 * missing rather than zero.
	 */
	private long exec_cnt = MISSING_COUNT;
	private long fail_cnt = MISSING_COUNT;
	private long alrm_cnt = MISSING_COUNT;
	private String test_nam;
	private String seq_name;
	private String test_lbl;
	private short opt_flag;
	private float test_tim;
	private float test_min;
	private float test_max;
	private float tst_sums;
	private float tst_sqrs;

	/** The median is not an STDF field: it is kept with the record only. */
	private transient float testMedian;
	/**
	 * Starts true, so the median counts as invalid until setTestMedianInvalid(false); neither
	 * median field is read from or written to the record bytes.
	 */
	private transient boolean testMedianInvalid = true;

	/**
	 * Transient fields are left out of Java serialization; the STDF fields, recordType and
	 * fieldCount are kept.
	 */
	private transient Test test;
	private transient LotInsertion lotInsertion;
	private transient int recordNumber;
	private transient DataFile sourceFile;
	/** Number of fields present when read; -1 = all fields. */
	private int fieldCount = -1;

	public TSR() {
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

	public String getTest_typ() {
		return test_typ;
	}

	public void setTest_typ(String newValue) {
		test_typ = newValue;
	}

	public long getTest_num() {
		return test_num;
	}

	public void setTest_num(long newValue) {
		test_num = newValue;
	}

	public long getExec_cnt() {
		return exec_cnt;
	}

	public void setExec_cnt(long newValue) {
		exec_cnt = newValue;
	}

	public long getFail_cnt() {
		return fail_cnt;
	}

	public void setFail_cnt(long newValue) {
		fail_cnt = newValue;
	}

	public long getAlrm_cnt() {
		return alrm_cnt;
	}

	public void setAlrm_cnt(long newValue) {
		alrm_cnt = newValue;
	}

	public String getTest_nam() {
		return test_nam;
	}

	public void setTest_nam(String newValue) {
		test_nam = newValue;
		// Only the setters from TEST_NAM onward call present; the setters of fields 0 to 6 leave
		// fieldCount as it is.
		present(7);
	}

	public String getSeq_name() {
		return seq_name;
	}

	public void setSeq_name(String newValue) {
		seq_name = newValue;
		present(8);
	}

	public String getTest_lbl() {
		return test_lbl;
	}

	public void setTest_lbl(String newValue) {
		test_lbl = newValue;
		present(9);
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
		present(10);
	}

	public float getTest_tim() {
		return test_tim;
	}

	public void setTest_tim(float newValue) {
		test_tim = newValue;
		present(11);
	}

	public float getTest_min() {
		return test_min;
	}

	public void setTest_min(float newValue) {
		test_min = newValue;
		present(12);
	}

	public float getTest_max() {
		return test_max;
	}

	public void setTest_max(float newValue) {
		test_max = newValue;
		present(13);
	}

	public float getTst_sums() {
		return tst_sums;
	}

	public void setTst_sums(float newValue) {
		tst_sums = newValue;
		present(14);
	}

	public float getTst_sqrs() {
		return tst_sqrs;
	}

	public void setTst_sqrs(float newValue) {
		tst_sqrs = newValue;
		present(15);
	}

	// OPT_FLAG bits

	private void setOptFlag(int bit, boolean value) {
		// Goes through setOpt_flag, so changing any flag bit also marks OPT_FLAG (field 10)
		// present for writing.
		setOpt_flag(BitArray.setFlag(opt_flag, bit, value));
	}

	public void setTestMinInvalid(boolean newValue) {
		setOptFlag(0, newValue);
	}

	public void setTestMaxInvalid(boolean newValue) {
		setOptFlag(1, newValue);
	}

	/** Marks TEST_TIM invalid (bit 2). */
	public void setTestTimeInvalidReserved(boolean newValue) {
		setOptFlag(2, newValue);
	}

	public void setTestSumsInvalid(boolean newValue) {
		setOptFlag(4, newValue);
	}

	public void setTestSqrsInvalid(boolean newValue) {
		setOptFlag(5, newValue);
	}

	public void setTestMedian(float median) {
		testMedian = median;
	}

	public void setTestMedianInvalid(boolean invalid) {
		testMedianInvalid = invalid;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public void setLotInsertion(LotInsertion lotInsertion) {
		this.lotInsertion = lotInsertion;
	}

	// DataRecord

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Widens fieldCount to cover field index. Example: a record read with 7 fields has fieldCount
	 * 7; setTest_lbl calls present(9), giving 10, so fields 7 and 8 are then written too, with
	 * their current values. present(15) gives 16, which reaches FIELD_TOTAL and becomes -1,
	 * meaning all fields. A count of -1 or one already above index stays.
	 */
	private void present(int index) {
		if (fieldCount >= 0 && fieldCount <= index)
			fieldCount = index + 1 >= FIELD_TOTAL ? -1 : index + 1;
	}

	public void readRecord(ByteBuffer bb) {
		int index = 0;
		try {
			// Stops when all fields are read or the body runs out; index is then the number of
			// fields read in full. A field cut short throws before index is incremented, so index
			// names that field.
			for (; index < FIELD_TOTAL && bb.hasRemaining(); index++) {
				switch (index) {
				case 0: head_num = FieldReader.readUnsignedByte(bb); break;
				case 1: site_num = FieldReader.readUnsignedByte(bb); break;
				case 2: test_typ = FieldReader.readFixedLengthString(bb, 1); break;
				case 3: test_num = FieldReader.readUnsignedInt(bb); break;
				case 4: exec_cnt = FieldReader.readUnsignedInt(bb); break;
				case 5: fail_cnt = FieldReader.readUnsignedInt(bb); break;
				case 6: alrm_cnt = FieldReader.readUnsignedInt(bb); break;
				case 7: test_nam = FieldReader.readVariableLengthString(bb); break;
				case 8: seq_name = FieldReader.readVariableLengthString(bb); break;
				case 9: test_lbl = FieldReader.readVariableLengthString(bb); break;
				case 10: opt_flag = FieldReader.readUnsignedByte(bb); break;
				case 11: test_tim = bb.getFloat(); break;
				case 12: test_min = bb.getFloat(); break;
				case 13: test_max = bb.getFloat(); break;
				case 14: tst_sums = bb.getFloat(); break;
				case 15: tst_sqrs = bb.getFloat(); break;
				}
			}
		} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
			// The underflow is only logged; the switch below resets the partly read field.
			logger.fine("TSR record " + recordNumber + " ends inside field " + index);
		}
		// each case falls through, clearing every field left off
		switch (index) {
		// Falls through from the first field not read: with index 7, cases 7 to 15 all run, so no
		// value from an earlier read survives; with index 16 no case matches.
		case 0: head_num = 0;
		case 1: site_num = 0;
		case 2: test_typ = " ";
		case 3: test_num = 0;
		case 4: exec_cnt = MISSING_COUNT;
		case 5: fail_cnt = MISSING_COUNT;
		case 6: alrm_cnt = MISSING_COUNT;
		case 7: test_nam = null;
		case 8: seq_name = null;
		case 9: test_lbl = null;
		// An absent OPT_FLAG becomes 0xFF, so bits 0, 1, 2, 4 and 5 all mark their values invalid.
		case 10: opt_flag = 0xFF;
		case 11: test_tim = 0;
		case 12: test_min = 0;
		case 13: test_max = 0;
		case 14: tst_sums = 0;
		case 15: tst_sqrs = 0;
		}
		// A full read gives -1 so all fields are written; a short one keeps its count so the
		// record is written back no longer than it was read.
		fieldCount = index < FIELD_TOTAL ? index : -1;
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		bb.put((byte) 10);
		bb.put((byte) 30);
		// Fields follow the REC_TYP and REC_SUB bytes in readRecord's order; no REC_LEN is written
		// here.
		int count = fieldCount < 0 ? FIELD_TOTAL : fieldCount;
		for (int index = 0; index < count; index++) {
			switch (index) {
			case 0: FieldReader.writeUnsignedByte(bb, head_num); break;
			case 1: FieldReader.writeUnsignedByte(bb, site_num); break;
			case 2: FieldReader.writeFixedLengthString(bb, test_typ, 1); break;
			case 3: FieldReader.writeUnsignedInt(bb, test_num); break;
			case 4: FieldReader.writeUnsignedInt(bb, exec_cnt); break;
			case 5: FieldReader.writeUnsignedInt(bb, fail_cnt); break;
			case 6: FieldReader.writeUnsignedInt(bb, alrm_cnt); break;
			case 7: FieldReader.writeVariableLengthString(bb, test_nam); break;
			case 8: FieldReader.writeVariableLengthString(bb, seq_name); break;
			case 9: FieldReader.writeVariableLengthString(bb, test_lbl); break;
			case 10: FieldReader.writeUnsignedByte(bb, opt_flag); break;
			case 11: bb.putFloat(test_tim); break;
			case 12: bb.putFloat(test_min); break;
			case 13: bb.putFloat(test_max); break;
			case 14: bb.putFloat(tst_sums); break;
			case 15: bb.putFloat(tst_sqrs); break;
			}
		}
	}

	/** The test label when there is one, else the record name. */
	public String getDescription() {
		if (test_lbl != null && !test_lbl.isEmpty())
			return test_lbl;
		return "Test Synopsis Record";
	}

	public String getRecordType() {
		return recordType;
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	@Override
	public String toString() {
		return "test_num=" + test_num + " test_nam=" + test_nam + " head_num=" + head_num + " site_num=" + site_num;
	}

	static {
		// Runs once, when the class is initialised, so the type is listed before any TSR is made.
		addType();
	}

	public static void addType() {
		// LinkedHashSet keeps the names in field order.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("head_num");
		atts.add("site_num");
		atts.add("test_typ");
		atts.add("test_num");
		atts.add("exec_cnt");
		atts.add("fail_cnt");
		atts.add("alrm_cnt");
		atts.add("test_nam");
		atts.add("seq_name");
		atts.add("test_lbl");
		atts.add("opt_flag");
		atts.add("test_tim");
		atts.add("test_min");
		atts.add("test_max");
		atts.add("tst_sums");
		atts.add("tst_sqrs");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(TSR.class, "TSR", "Test Synopsis Record",
						"spry.ui.stdf.CreateTSR", atts));
	}
}

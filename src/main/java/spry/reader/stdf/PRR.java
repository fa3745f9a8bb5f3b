/*
 * Keeps one STDF Part Results Record and also serves as the part in the model, so its setters keep
 * the inherited part state in step. Head and site go to the superclass too, the test time lives
 * only in the superclass, and bin edits re-resolve the part's bins through the program's bin list.
 * fieldCount remembers how many fields the record held: readRecord sets it, present widens it when
 * a later field is set, and writeRecord writes only that many. readRecord also resets every field
 * it did not reach and refreshes hashCode and the valid-XY state.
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
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.util.BitArray;

/**
 * Part Results Record (5, 20): the result of one part, which is also the
 * part itself in the model.
 */
public class PRR extends AbstractPartInsertion implements DataRecord {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	private static final int FIELD_TOTAL = 12;

	private final String recordType = "PRR";

	private short head_num;
	private short site_num;
	private short part_flg;
	private int num_test;
	private int hard_bin;
	/**
	 * 65535 is the value for an absent SOFT_BIN; readRecord restores it when the record ends
	 * before field 5.
	 */
	private int soft_bin = 65535;
	private short x_coord = INVALID_COORDINATE;
	private short y_coord = INVALID_COORDINATE;
	private String part_id;
	private String part_txt;
	private BitArray part_fix;

	/**
	 * These transients are dropped by Java serialization, so afterwards getId falls back to
	 * part_id.
	 */
	private transient String id;
	private transient PIR matchedPir;
	private transient int recordNumber;
	private transient DataFile sourceFile;
	/** Number of fields present when read; -1 = all fields. */
	private int fieldCount = -1;

	public PRR() {
	}

	@Override
	public short getHead_num() {
		return head_num;
	}

	@Override
	public void setHead_num(short newValue) {
		head_num = newValue;
		// The value is kept both here and in the superclass, so the two agree.
		super.setHead_num(newValue);
	}

	@Override
	public short getSite_num() {
		return site_num;
	}

	@Override
	public void setSite_num(short newValue) {
		site_num = newValue;
		super.setSite_num(newValue);
	}

	/** Also takes the head and site numbers of the head/site. */
	@Override
	public void setHeadSite(TesterHeadSite headSite) {
		super.setHeadSite(headSite);
		// Head and site are copied only when the head/site and both of its numbers are non-null;
		// otherwise the old values stay.
		if (headSite != null && headSite.getHeadNumber() != null && headSite.getSiteNumber() != null) {
			head_num = headSite.getHeadNumber().shortValue();
			site_num = headSite.getSiteNumber().shortValue();
		}
	}

	public short getPart_flg() {
		return part_flg;
	}

	public void setPart_flg(short newValue) {
		part_flg = newValue;
	}

	public int getNum_test() {
		return num_test;
	}

	public void setNum_test(int newValue) {
		num_test = newValue;
	}

	public int getHard_bin() {
		return hard_bin;
	}

	public void setHard_bin(int newValue) {
		hard_bin = newValue;
		// Bins are re-resolved only when the part already has a hardware bin, so setting HARD_BIN
		// before that just stores the number.
		if (getHardwareBin() != null) {
			// an edit: the part moves to the new bin, passing as the part if the bin is new
			HardBin bin = determineHardBin();
			// isPassing is a Boolean, and null means the bin has no pass state yet; a part with
			// the failed-invalid flag (bit 4) leaves it unset, and otherwise the bin takes the
			// opposite of the failed flag (bit 3).
			if (bin != null && bin.isPassing() == null && !isPartFailedInvalid()) {
				bin.setPassing(!isPartFailed());
			}
		}
	}

	public int getSoft_bin() {
		return soft_bin;
	}

	public void setSoft_bin(int newValue) {
		soft_bin = newValue;
		// SOFT_BIN is field 5, so setting it extends fieldCount to at least 6 unless all fields
		// are already present.
		present(5);
		if (getSoftwareBin() != null) {
			SoftBin bin = determineSoftBin();
			if (bin != null && bin.isPassing() == null && !isPartFailedInvalid()) {
				bin.setPassing(!isPartFailed());
			}
		}
	}

	public short getX_coord() {
		return x_coord;
	}

	public void setX_coord(short newValue) {
		x_coord = newValue;
		// hashCode is set to -1 and determineValidXY is rerun, so both follow the new coordinate.
		hashCode = -1;
		determineValidXY();
		present(6);
	}

	public short getY_coord() {
		return y_coord;
	}

	public void setY_coord(short newValue) {
		y_coord = newValue;
		hashCode = -1;
		determineValidXY();
		present(7);
	}

	/** TEST_T is the part's test time. */
	public long getTest_t() {
		return getTestTime();
	}

	public void setTest_t(long newValue) {
		setTestTime(newValue);
	}

	@Override
	public void setTestTime(long value) {
		super.setTestTime(value);
		// Field 8 is TEST_T; it is marked present whenever the test time is set through this
		// method.
		present(8);
	}

	public String getPart_id() {
		return part_id;
	}

	public void setPart_id(String newValue) {
		part_id = newValue;
		present(9);
	}

	public String getPart_txt() {
		return part_txt;
	}

	public void setPart_txt(String newValue) {
		part_txt = newValue;
		present(10);
	}

	public BitArray getPart_fix() {
		return part_fix;
	}

	public void setPart_fix(BitArray newValue) {
		part_fix = newValue;
		present(11);
	}

	/** Sets PART_FIX from hex digits, two to a byte (ATDF form). */
	public void setPart_fix(String hex) {
		if (hex == null || hex.trim().isEmpty()) {
			setPart_fix((BitArray) null);
			return;
		}
		String digits = hex.trim();
		// An odd digit count gets a leading 0, so "ABC" becomes "0ABC", which gives bytes 0x0A and
		// 0xBC and a 16-bit array; a non-hex digit makes Integer.parseInt throw
		// NumberFormatException.
		if (digits.length() % 2 != 0)
			digits = "0" + digits;
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		setPart_fix(new BitArray(bytes, bytes.length * 8));
	}

	// PART_FLG bits

	private boolean getPartFlag(int bit) {
		// part_flg bits as the accessors below use them: 0 retest by part id, 1 retest by X/Y, 2
		// testing aborted, 3 failed, 4 failed-invalid.
		return BitArray.getFlag(part_flg, bit);
	}

	private void setPartFlag(int bit, boolean value) {
		part_flg = BitArray.setFlag(part_flg, bit, value);
	}

	public boolean isRetestedPartByPartid() {
		return getPartFlag(0);
	}

	public void setRetestedPartByPartid(boolean newValue) {
		setPartFlag(0, newValue);
	}

	public boolean isRetestedPartByXY() {
		return getPartFlag(1);
	}

	public void setRetestedPartByXY(boolean newValue) {
		setPartFlag(1, newValue);
	}

	public boolean isPartTestingAborted() {
		return getPartFlag(2);
	}

	public void setPartTestingAborted(boolean newValue) {
		setPartFlag(2, newValue);
	}

	public void setAbnormalTestingEnd(boolean newValue) {
		// Same flag as setPartTestingAborted, bit 2.
		setPartTestingAborted(newValue);
	}

	public boolean isPartFailed() {
		return getPartFlag(3);
	}

	public void setPartFailed(boolean newValue) {
		setPartFlag(3, newValue);
	}

	public boolean isPartFailedInvalid() {
		return getPartFlag(4);
	}

	public void setPartFailedInvalid(boolean newValue) {
		setPartFlag(4, newValue);
	}

	@Override
	public boolean isFailedInvalid() {
		return isPartFailedInvalid();
	}

	/** Retested when the model says so or PART_FLG marks a retest by id or by X/Y. */
	@Override
	public boolean isRetestedPart() {
		return super.isRetestedPart() || isRetestedPartByPartid() || isRetestedPartByXY();
	}

	// PartInsertion

	/** The part id used in the model; PART_ID unless another id has been given. */
	public String getId() {
		return id != null ? id : part_id;
	}

	/** Sets the model id; PART_ID takes it only when the record has none. */
	public void setId(String newId) {
		// hashCode is reset because the id changed; PART_ID is copied, and marked present, only
		// when the record had none.
		id = newId;
		hashCode = -1;
		if (part_id == null && newId != null)
			setPart_id(newId);
	}

	public short getXLocation() {
		return x_coord;
	}

	public void setXLocation(short xLocation) {
		setX_coord(xLocation);
	}

	public short getYLocation() {
		return y_coord;
	}

	public void setYLocation(short yLocation) {
		setY_coord(yLocation);
	}

	/** NUM_TEST, the number of tests executed. */
	public int getResultCount() {
		return num_test;
	}

	/** The hard bin of HARD_BIN in the program's bin list; it becomes the part's hardware bin. */
	public HardBin determineHardBin() {
		LotInsertion insertion = getInsertion();
		// Without an insertion or a program the lookup is skipped, and the current hardware bin,
		// possibly null, is returned unchanged.
		if (insertion != null && insertion.getProgram() != null) {
			setHardwareBin(insertion.getProgram().getBinList().getHardwareBin(hard_bin, true));
		}
		return getHardwareBin();
	}

	/** The soft bin of SOFT_BIN in the program's bin list; it becomes the part's software bin. */
	public SoftBin determineSoftBin() {
		LotInsertion insertion = getInsertion();
		if (insertion != null && insertion.getProgram() != null) {
			setSoftwareBin(insertion.getProgram().getBinList().getSoftwareBin(soft_bin, true));
		}
		return getSoftwareBin();
	}

	public PIR getMatchedPIR() {
		return matchedPir;
	}

	public void setMatchedPIR(PIR pir) {
		this.matchedPir = pir;
	}

	// DataRecord

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	private void present(int index) {
		// Widens fieldCount just enough to include index, turning it to -1 once it covers all
		// twelve fields; with fieldCount 6, present(6) gives 7 and present(11) gives -1, while
		// present(3) or an existing -1 leaves it as it is.
		if (fieldCount >= 0 && fieldCount <= index)
			fieldCount = index + 1 >= FIELD_TOTAL ? -1 : index + 1;
	}

	public void readRecord(ByteBuffer bb) {
		int index = 0;
		try {
			// Reads up to twelve fields in STDF order while bytes remain; index ends on the first
			// field not fully read, or 12.
			for (; index < FIELD_TOTAL && bb.hasRemaining(); index++) {
				switch (index) {
				case 0: head_num = FieldReader.readUnsignedByte(bb); break;
				case 1: site_num = FieldReader.readUnsignedByte(bb); break;
				case 2: part_flg = FieldReader.readUnsignedByte(bb); break;
				case 3: num_test = FieldReader.readUnsignedShort(bb); break;
				case 4: hard_bin = FieldReader.readUnsignedShort(bb); break;
				case 5: soft_bin = FieldReader.readUnsignedShort(bb); break;
				// X and Y are signed 2-byte values read directly, so negative coordinates keep
				// their sign.
				case 6: x_coord = bb.getShort(); break;
				case 7: y_coord = bb.getShort(); break;
				// Calls the superclass directly, skipping present, because fieldCount is set once
				// after the loop.
				case 8: super.setTestTime(FieldReader.readUnsignedInt(bb)); break;
				case 9: part_id = FieldReader.readVariableLengthString(bb); break;
				case 10: part_txt = FieldReader.readVariableLengthString(bb); break;
				case 11: part_fix = FieldReader.readVariableLengthBitArray(bb, 1); break;
				}
			}
		} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
			// A field cut short by the end of the buffer is abandoned; index stays on it, so the
			// resets below clear it and it is not counted.
			logger.fine("PRR record " + recordNumber + " ends inside field " + index);
		}
		// each case falls through, clearing every field left off
		switch (index) {
		// Example: a record of eight fields leaves index 8, so the test time becomes 0 and
		// part_id, part_txt and part_fix become null; at index 12 no case matches and nothing is
		// reset.
		case 0: head_num = 0;
		case 1: site_num = 0;
		case 2: part_flg = 0;
		case 3: num_test = 0;
		case 4: hard_bin = 0;
		case 5: soft_bin = 65535;
		case 6: x_coord = INVALID_COORDINATE;
		case 7: y_coord = INVALID_COORDINATE;
		case 8: super.setTestTime(0);
		case 9: part_id = null;
		case 10: part_txt = null;
		case 11: part_fix = null;
		}
		// With all twelve fields read fieldCount is -1; otherwise it is the number of fields read,
		// for example 8.
		fieldCount = index < FIELD_TOTAL ? index : -1;
		hashCode = -1;
		determineValidXY();
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		bb.put((byte) 5);
		bb.put((byte) 20);
		// -1 means all twelve fields are written.
		int count = fieldCount < 0 ? FIELD_TOTAL : fieldCount;
		for (int index = 0; index < count; index++) {
			switch (index) {
			case 0: FieldReader.writeUnsignedByte(bb, head_num); break;
			case 1: FieldReader.writeUnsignedByte(bb, site_num); break;
			case 2: FieldReader.writeUnsignedByte(bb, part_flg); break;
			case 3: FieldReader.writeUnsignedShort(bb, num_test); break;
			case 4: FieldReader.writeUnsignedShort(bb, hard_bin); break;
			case 5: FieldReader.writeUnsignedShort(bb, soft_bin); break;
			case 6: bb.putShort(x_coord); break;
			case 7: bb.putShort(y_coord); break;
			case 8: FieldReader.writeUnsignedInt(bb, getTestTime()); break;
			case 9: FieldReader.writeVariableLengthString(bb, part_id); break;
			case 10: FieldReader.writeVariableLengthString(bb, part_txt); break;
			case 11:
				// PART_FIX is written as a byte count followed by the bits; a null array is
				// written as a single 0 count byte.
				if (part_fix == null) {
					FieldReader.writeUnsignedByte(bb, 0);
				} else {
					FieldReader.writeUnsignedByte(bb, part_fix.getBytes().length);
					FieldReader.writeFixedLengthBitArray(bb, part_fix);
				}
				break;
			}
		}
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

	static {
		// Registers the type as the class is initialised; the attribute list names test_t, which
		// matches the getTest_t and setTest_t accessors rather than a field.
		addType();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("head_num");
		atts.add("site_num");
		atts.add("part_flg");
		atts.add("num_test");
		atts.add("hard_bin");
		atts.add("soft_bin");
		atts.add("x_coord");
		atts.add("y_coord");
		atts.add("test_t");
		atts.add("part_id");
		atts.add("part_txt");
		atts.add("part_fix");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(PRR.class, "PRR", "Part Results Record",
						"spry.ui.stdf.CreatePRR", atts));
	}
}

/*
 * Holds one STDF Pin List Record as a group count plus seven parallel arrays, and moves it between
 * a ByteBuffer and these fields. readRecord decodes the fields in stream order through readField,
 * and each array takes its length from grp_cnt, which is read first. fieldsRead records how many
 * fields the buffer held. writeRecord emits the type bytes and hands writeField to
 * FieldReader.writeFields along with FIELDS and fieldsRead. grp_cnt is the one count behind every
 * array: the indexed getters check against it, and writeField pads or cuts each array to it.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Pin List Record (STDF REC_TYP 1, REC_SUB 63).
 */
public class PLR implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Instance constant that starts the toString output and is returned by getRecordType.
	 */
	private final String recordType = "PLR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 8;

	/**
	 * Count shared by all seven arrays below; every whole-array setter overwrites it with that
	 * array's length, while the indexed setters leave it unchanged.
	 */
	private int grp_cnt;
	/**
	 * Each array starts empty rather than null, so Arrays.copyOf and Arrays.toString work on a
	 * record that has never been read.
	 */
	private int[] grp_indx = new int[0];
	private int[] grp_mode = new int[0];
	private short[] grp_radx = new short[0];
	private String[] pgm_char = new String[0];
	private String[] rtn_char = new String[0];
	private String[] pgm_chal = new String[0];
	private String[] rtn_chal = new String[0];

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient: Java serialization skips recordNumber and sourceFile, so they come back as 0 and
	 * null.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public PLR() {
	}

	public int getGrp_cnt() {
		return grp_cnt;
	}

	public void setGrp_cnt(int newValue) {
		this.grp_cnt = newValue;
	}

	/**
	 * The bound is grp_cnt, not the array length, so past the end of a shorter array the value
	 * reads as 0; with grp_cnt 3 and grp_indx of length 1, index 2 returns 0 and index 3 throws.
	 */
	public int getGrp_indx(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < grp_indx.length ? grp_indx[index] : 0;
	}

	/**
	 * Returns the stored array itself, so changes made through it change the record; its length
	 * may differ from grp_cnt.
	 */
	public int[] getGrp_indx() {
		return grp_indx;
	}

	/**
	 * Grows the array with zero padding to index + 1 when needed but leaves grp_cnt alone, so a
	 * slot at or past grp_cnt is neither read back by the indexed getter nor written; a negative
	 * index throws from the array access.
	 */
	public void setGrp_indx(int index, int newValue) {
		if (index >= grp_indx.length) {
			grp_indx = Arrays.copyOf(grp_indx, index + 1);
		}
		grp_indx[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setGrp_indx(int[] newValue) {
		// A null argument becomes an empty array and so sets grp_cnt to 0; the caller's array is
		// stored as is, and the new count governs all seven arrays, so the array setter called
		// last decides it.
		this.grp_indx = newValue == null ? new int[0] : newValue;
		this.grp_cnt = grp_indx.length;
	}

	public int getGrp_mode(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < grp_mode.length ? grp_mode[index] : 0;
	}

	public int[] getGrp_mode() {
		return grp_mode;
	}

	public void setGrp_mode(int index, int newValue) {
		if (index >= grp_mode.length) {
			grp_mode = Arrays.copyOf(grp_mode, index + 1);
		}
		grp_mode[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setGrp_mode(int[] newValue) {
		this.grp_mode = newValue == null ? new int[0] : newValue;
		this.grp_cnt = grp_mode.length;
	}

	/**
	 * grp_radx holds unsigned bytes widened to short, so values up to 255 stay positive.
	 */
	public short getGrp_radx(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < grp_radx.length ? grp_radx[index] : 0;
	}

	public short[] getGrp_radx() {
		return grp_radx;
	}

	public void setGrp_radx(int index, short newValue) {
		if (index >= grp_radx.length) {
			grp_radx = Arrays.copyOf(grp_radx, index + 1);
		}
		grp_radx[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setGrp_radx(short[] newValue) {
		this.grp_radx = newValue == null ? new short[0] : newValue;
		this.grp_cnt = grp_radx.length;
	}

	public String getPgm_char(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// String elements missing from a shorter array read as null rather than 0.
		return index < pgm_char.length ? pgm_char[index] : null;
	}

	public String[] getPgm_char() {
		return pgm_char;
	}

	public void setPgm_char(int index, String newValue) {
		if (index >= pgm_char.length) {
			pgm_char = Arrays.copyOf(pgm_char, index + 1);
		}
		pgm_char[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setPgm_char(String[] newValue) {
		this.pgm_char = newValue == null ? new String[0] : newValue;
		this.grp_cnt = pgm_char.length;
	}

	public String getRtn_char(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < rtn_char.length ? rtn_char[index] : null;
	}

	public String[] getRtn_char() {
		return rtn_char;
	}

	public void setRtn_char(int index, String newValue) {
		if (index >= rtn_char.length) {
			rtn_char = Arrays.copyOf(rtn_char, index + 1);
		}
		rtn_char[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setRtn_char(String[] newValue) {
		this.rtn_char = newValue == null ? new String[0] : newValue;
		this.grp_cnt = rtn_char.length;
	}

	public String getPgm_chal(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < pgm_chal.length ? pgm_chal[index] : null;
	}

	public String[] getPgm_chal() {
		return pgm_chal;
	}

	public void setPgm_chal(int index, String newValue) {
		if (index >= pgm_chal.length) {
			pgm_chal = Arrays.copyOf(pgm_chal, index + 1);
		}
		pgm_chal[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setPgm_chal(String[] newValue) {
		this.pgm_chal = newValue == null ? new String[0] : newValue;
		this.grp_cnt = pgm_chal.length;
	}

	public String getRtn_chal(int index) {
		if (index < 0 || index >= grp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < rtn_chal.length ? rtn_chal[index] : null;
	}

	public String[] getRtn_chal() {
		return rtn_chal;
	}

	public void setRtn_chal(int index, String newValue) {
		if (index >= rtn_chal.length) {
			rtn_chal = Arrays.copyOf(rtn_chal, index + 1);
		}
		rtn_chal[index] = newValue;
	}

	/** Sets the array and its count grp_cnt. */
	public void setRtn_chal(String[] newValue) {
		this.rtn_chal = newValue == null ? new String[0] : newValue;
		this.grp_cnt = rtn_chal.length;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Reads the fields present; a record may end before its optional trailing
	 * fields, which then read as 0 or null.
	 */
	@Override
	public void readRecord(ByteBuffer bb) {
		// Fields must be read in order because every array read needs grp_cnt from field 0; a
		// field not reached keeps the value it had before the call, and fieldsRead ends as the
		// number of fields started, at most FIELDS.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			grp_cnt = FieldReader.readUnsignedShort(bb);
			break;
		case 1:
			grp_indx = FieldReader.readUnsignedShortArray(bb, grp_cnt);
			break;
		case 2:
			grp_mode = FieldReader.readUnsignedShortArray(bb, grp_cnt);
			break;
		case 3:
			grp_radx = FieldReader.readUnsignedByteArray(bb, grp_cnt);
			break;
		case 4:
			pgm_char = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
			break;
		case 5:
			rtn_char = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
			break;
		case 6:
			pgm_chal = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
			break;
		case 7:
			rtn_chal = FieldReader.readVariableLengthStringArray(bb, grp_cnt);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 63
		bb.put((byte) 1);
		bb.put((byte) 63);
		// The two type bytes go first; FieldReader.writeFields receives FIELDS, fieldsRead and
		// writeField as a callback, and it decides from these which field indexes are written.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedShort(bb, grp_cnt);
			break;
		case 1:
			// Arrays.copyOf fits each array to exactly grp_cnt elements, padding with 0 or null or
			// dropping extras; with grp_cnt 3 and grp_indx {4, 7}, the values written are 4, 7 and
			// 0.
			FieldReader.writeUnsignedShortArray(bb, grp_cnt, Arrays.copyOf(grp_indx, grp_cnt));
			break;
		case 2:
			FieldReader.writeUnsignedShortArray(bb, grp_cnt, Arrays.copyOf(grp_mode, grp_cnt));
			break;
		case 3:
			FieldReader.writeUnsignedByteArray(bb, grp_cnt, Arrays.copyOf(grp_radx, grp_cnt));
			break;
		case 4:
			FieldReader.writeVariableLengthStringArray(bb, grp_cnt, Arrays.copyOf(pgm_char, grp_cnt));
			break;
		case 5:
			FieldReader.writeVariableLengthStringArray(bb, grp_cnt, Arrays.copyOf(rtn_char, grp_cnt));
			break;
		case 6:
			FieldReader.writeVariableLengthStringArray(bb, grp_cnt, Arrays.copyOf(pgm_chal, grp_cnt));
			break;
		case 7:
			FieldReader.writeVariableLengthStringArray(bb, grp_cnt, Arrays.copyOf(rtn_chal, grp_cnt));
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Pin List Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Orders records by their toString text, so the comparison is textual even across record
	 * types; a null argument returns -1, placing this record first.
	 */
	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		return toString().compareTo(o.toString());
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	@Override
	public String toString() {
		// Prints each whole array without cutting it to grp_cnt, so the output can show more or
		// fewer elements than the count.
		StringBuilder value = new StringBuilder(recordType);
		value.append(" grp_cnt=").append(grp_cnt);
		value.append(" grp_indx=").append(Arrays.toString(grp_indx));
		value.append(" grp_mode=").append(Arrays.toString(grp_mode));
		value.append(" grp_radx=").append(Arrays.toString(grp_radx));
		value.append(" pgm_char=").append(Arrays.toString(pgm_char));
		value.append(" rtn_char=").append(Arrays.toString(rtn_char));
		value.append(" pgm_chal=").append(Arrays.toString(pgm_chal));
		value.append(" rtn_chal=").append(Arrays.toString(rtn_chal));
		return value.toString();
	}

	public static void addType() {
		// LinkedHashSet keeps the attribute names in record field order.
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("grp_cnt");
		atts.add("grp_indx");
		atts.add("grp_mode");
		atts.add("grp_radx");
		atts.add("pgm_char");
		atts.add("rtn_char");
		atts.add("pgm_chal");
		atts.add("rtn_chal");
		// Maps each array attribute to the count field that sizes it.
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		arrayIndexFields.put("grp_indx", "grp_cnt");
		arrayIndexFields.put("grp_mode", "grp_cnt");
		arrayIndexFields.put("grp_radx", "grp_cnt");
		arrayIndexFields.put("pgm_char", "grp_cnt");
		arrayIndexFields.put("rtn_char", "grp_cnt");
		arrayIndexFields.put("pgm_chal", "grp_cnt");
		arrayIndexFields.put("rtn_chal", "grp_cnt");
		DataRecordTypeList.getInstance().addType(new DataRecordType(PLR.class, "PLR", "Pin List Record", "spry.ui.stdf.CreatePLR", atts, arrayIndexFields));
	}

	static {
		// Runs when the class is initialised, so the type is registered in DataRecordTypeList
		// before the first PLR instance exists.
		addType();
	}
}

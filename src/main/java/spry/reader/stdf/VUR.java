/*
 * Holds an STDF Version Update Record (REC_TYP 0, REC_SUB 30): a count UPD_CNT and that many names
 * in UPD_NAM. readRecord decodes as many of the two fields as the body holds and keeps that number
 * in fieldsRead, which writeRecord passes with writeField to FieldReader.writeFields.
 * setUpd_nam(String[]) keeps the count and the array in step; the indexed setter does not.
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
 * Version Update Record (STDF REC_TYP 0, REC_SUB 30).
 */
public class VUR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "VUR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 2;

	private short upd_cnt;
	private String[] upd_nam = new String[0];

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public VUR() {
	}

	public short getUpd_cnt() {
		return upd_cnt;
	}

	public void setUpd_cnt(short newValue) {
		this.upd_cnt = newValue;
	}

	public String getUpd_nam(int index) {
		// Bounds follow upd_cnt, not the array: with upd_cnt 3 and a two-name array, index 2 gives
		// null and index 3 throws.
		if (index < 0 || index >= upd_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < upd_nam.length ? upd_nam[index] : null;
	}

	public String[] getUpd_nam() {
		// Returns the stored array itself, so changes to it show in the record.
		return upd_nam;
	}

	public void setUpd_nam(int index, String newValue) {
		if (index >= upd_nam.length) {
			// Grows the array to index + 1, padding with nulls, but upd_cnt stays, so a name past
			// the count is neither returned by getUpd_nam(int) nor written until the count is
			// raised.
			upd_nam = Arrays.copyOf(upd_nam, index + 1);
		}
		upd_nam[index] = newValue;
	}

	/** Sets the array and its count upd_cnt. */
	public void setUpd_nam(String[] newValue) {
		this.upd_nam = newValue == null ? new String[0] : newValue;
		// The cast keeps only the low 16 bits of the length.
		this.upd_cnt = (short) upd_nam.length;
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
		// Counting from 0 lets writeRecord leave off the fields this body lacked; a new record
		// keeps FIELDS.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			upd_cnt = FieldReader.readUnsignedByte(bb);
			break;
		case 1:
			// Reads exactly upd_cnt strings, so it relies on field 0 having been read first.
			upd_nam = FieldReader.readVariableLengthStringArray(bb, upd_cnt);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 0, subtype 30
		bb.put((byte) 0);
		bb.put((byte) 30);
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, upd_cnt);
			break;
		case 1:
			// copyOf trims the array to upd_cnt or pads it with nulls, so the count written and
			// the names written agree.
			FieldReader.writeVariableLengthStringArray(bb, upd_cnt, Arrays.copyOf(upd_nam, upd_cnt));
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Version Update Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// Orders by the toString text, which begins with the record type and then the fields.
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
		StringBuilder value = new StringBuilder(recordType);
		value.append(" upd_cnt=").append(upd_cnt);
		value.append(" upd_nam=").append(Arrays.toString(upd_nam));
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("upd_cnt");
		atts.add("upd_nam");
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		// Marks upd_cnt as the field giving the length of upd_nam.
		arrayIndexFields.put("upd_nam", "upd_cnt");
		DataRecordTypeList.getInstance().addType(new DataRecordType(VUR.class, "VUR", "Version Update Record", "spry.ui.stdf.CreateVUR", atts, arrayIndexFields));
	}

	static {
		addType();
	}
}

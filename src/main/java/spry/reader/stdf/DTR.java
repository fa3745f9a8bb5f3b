/*
 * Holds one text string read from or written to a binary record with type bytes 50 and 30.
 * readRecord fills text_dat if the buffer has any bytes and counts the fields it read. writeRecord
 * writes the two type bytes, then passes that count to FieldReader.writeFields, which calls
 * writeField back with each index. Loading the class registers the record type.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Datalog Text Record (STDF REC_TYP 50, REC_SUB 30).
 */
public class DTR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "DTR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 1;

	private String text_dat;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public DTR() {
	}

	public String getText_dat() {
		return text_dat;
	}

	public void setText_dat(String newValue) {
		this.text_dat = newValue;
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
		// An empty buffer leaves fieldsRead at 0 and text_dat at its previous value.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			text_dat = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 50, subtype 30
		bb.put((byte) 50);
		bb.put((byte) 30);
		// Both FIELDS and fieldsRead go to writeFields, which calls back into writeField for each
		// index it writes.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeVariableLengthString(bb, text_dat);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// Text longer than 40 chars is cut to its first 40, e.g. 100 chars of text give the
		// prefix, a space and 40 of them.
		return "Datalog Text Record" + (text_dat == null ? "" : " " + (text_dat.length() > 40 ? text_dat.substring(0, 40) : text_dat));
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// Ordering is by toString, so DTRs sort by their text and records of different types by
		// their type name first.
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
		value.append(" text_dat=").append(text_dat);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("text_dat");
		DataRecordTypeList.getInstance().addType(new DataRecordType(DTR.class, "DTR", "Datalog Text Record", "spry.ui.stdf.CreateDTR", atts));
	}

	static {
		// Runs once when the class is initialised, so the type is listed as soon as DTR is loaded.
		addType();
	}
}

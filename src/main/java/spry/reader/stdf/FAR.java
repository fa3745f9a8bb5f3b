/*
 * Holds two unsigned byte fields, cpu_type and stdf_ver, read from or written to a record with
 * type bytes 0 and 10. A record built in code starts from the field defaults and writes both
 * fields. A record read from a buffer keeps only what the buffer held, and fieldsRead tells
 * FieldReader.writeFields how many fields were present. Loading the class registers the type.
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
 * File Attributes Record (STDF REC_TYP 0, REC_SUB 10).
 */
public class FAR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "FAR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 2;

	/**
	 * Defaults for a record made with the constructor; readRecord replaces them.
	 */
	private short cpu_type = 2;
	private short stdf_ver = 4;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public FAR() {
	}

	public short getCpu_type() {
		return cpu_type;
	}

	public void setCpu_type(short newValue) {
		this.cpu_type = newValue;
	}

	public short getStdf_ver() {
		return stdf_ver;
	}

	public void setStdf_ver(short newValue) {
		this.stdf_ver = newValue;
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
		// Reset before reading so that a short record leaves missing fields at 0 and not at the
		// constructor defaults; e.g. a one-byte buffer sets cpu_type from that byte, stdf_ver to 0
		// and fieldsRead to 1.
		cpu_type = 0;
		stdf_ver = 0;
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			// readUnsignedByte returns a short, so values 128 to 255 stay positive.
			cpu_type = FieldReader.readUnsignedByte(bb);
			break;
		case 1:
			stdf_ver = FieldReader.readUnsignedByte(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 0, subtype 10
		bb.put((byte) 0);
		bb.put((byte) 10);
		// fieldsRead is 2 for a record built in code and whatever readRecord counted for one read
		// from a buffer.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, cpu_type);
			break;
		case 1:
			FieldReader.writeUnsignedByte(bb, stdf_ver);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "File Attributes Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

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
		StringBuilder value = new StringBuilder(recordType);
		value.append(" cpu_type=").append(cpu_type);
		value.append(" stdf_ver=").append(stdf_ver);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("cpu_type");
		atts.add("stdf_ver");
		// The attribute names are added in the same order as the fields are read and written.
		DataRecordTypeList.getInstance().addType(new DataRecordType(FAR.class, "FAR", "File Attributes Record", "spry.ui.stdf.CreateFAR", atts));
	}

	static {
		addType();
	}
}

package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Begin Program Section Record (STDF REC_TYP 20, REC_SUB 10).
 */
public class BPS implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "BPS";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 1;

	private String seq_name;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public BPS() {
	}

	public String getSeq_name() {
		return seq_name;
	}

	public void setSeq_name(String newValue) {
		this.seq_name = newValue;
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
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			seq_name = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 20, subtype 10
		bb.put((byte) 20);
		bb.put((byte) 10);
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeVariableLengthString(bb, seq_name);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Begin Program Section Record";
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
		value.append(" seq_name=").append(seq_name);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("seq_name");
		DataRecordTypeList.getInstance().addType(new DataRecordType(BPS.class, "BPS", "Begin Program Section Record", "spry.ui.stdf.CreateBPS", atts));
	}

	static {
		addType();
	}
}

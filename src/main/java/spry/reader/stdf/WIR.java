/*
 * Holds an STDF Wafer Information Record (REC_TYP 2, REC_SUB 10): HEAD_NUM, SITE_GRP, START_T and
 * WAFER_ID. readRecord reads as many of the four fields as the body holds and counts them in
 * fieldsRead; writeRecord passes that count and writeField to FieldReader.writeFields, and both
 * switches keep the same field order. The wafer id also appears in the record's description.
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
 * Wafer Information Record (STDF REC_TYP 2, REC_SUB 10).
 */
public class WIR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "WIR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 4;

	private short head_num;
	/**
	 * 255 for a new record, but 0 after a readRecord whose body has no SITE_GRP.
	 */
	private short site_grp = 255;
	/**
	 * START_T is an unsigned four-byte value, so a long holds values above Integer.MAX_VALUE.
	 */
	private long start_t;
	private String wafer_id;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public WIR() {
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		this.head_num = newValue;
	}

	public short getSite_grp() {
		return site_grp;
	}

	public void setSite_grp(short newValue) {
		this.site_grp = newValue;
	}

	public long getStart_t() {
		return start_t;
	}

	public void setStart_t(long newValue) {
		this.start_t = newValue;
	}

	public String getWafer_id() {
		return wafer_id;
	}

	public void setWafer_id(String newValue) {
		this.wafer_id = newValue;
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
		// Cleared first so a body ending after HEAD_NUM gives SITE_GRP 0 rather than 255;
		// head_num, start_t and wafer_id are not reset.
		site_grp = 0;
		fieldsRead = 0;
		// Example: a 6-byte body holds HEAD_NUM, SITE_GRP and the four bytes of START_T, so
		// fieldsRead ends at 3 and wafer_id keeps its prior value.
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			head_num = FieldReader.readUnsignedByte(bb);
			break;
		case 1:
			site_grp = FieldReader.readUnsignedByte(bb);
			break;
		case 2:
			start_t = FieldReader.readUnsignedInt(bb);
			break;
		case 3:
			wafer_id = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 2, subtype 10
		bb.put((byte) 2);
		bb.put((byte) 10);
		// fieldsRead is passed so a record read short can be written back without the fields it
		// lacked.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, head_num);
			break;
		case 1:
			FieldReader.writeUnsignedByte(bb, site_grp);
			break;
		case 2:
			FieldReader.writeUnsignedInt(bb, start_t);
			break;
		case 3:
			FieldReader.writeVariableLengthString(bb, wafer_id);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// Example: wafer_id "W07" gives "Wafer Information Record W07"; a null id adds nothing.
		return "Wafer Information Record" + (wafer_id == null ? "" : " " + wafer_id);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// Orders by the toString text, which begins with the record type and then the four fields.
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
		value.append(" head_num=").append(head_num);
		value.append(" site_grp=").append(site_grp);
		value.append(" start_t=").append(start_t);
		value.append(" wafer_id=").append(wafer_id);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_grp");
		atts.add("start_t");
		atts.add("wafer_id");
		DataRecordTypeList.getInstance().addType(new DataRecordType(WIR.class, "WIR", "Wafer Information Record", "spry.ui.stdf.CreateWIR", atts));
	}

	static {
		// Runs once, when the class is initialised, so the type is listed before any WIR is made.
		addType();
	}
}

/*
 * Holds an STDF Wafer Configuration Record (REC_TYP 2, REC_SUB 30) as nine bean properties,
 * WAFR_SIZ through POS_Y. readRecord decodes as many of the nine fields, in STDF order, as the
 * body holds and keeps the count in fieldsRead; writeRecord passes that count and writeField to
 * FieldReader.writeFields. The read and write switches share the same index-to-field order, so a
 * field added to one must be added to the other at the same index. The class adds its attribute
 * list to DataRecordTypeList when initialised.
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
 * Wafer Configuration Record (STDF REC_TYP 2, REC_SUB 30).
 */
public class WCR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "WCR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 9;

	private float wafr_siz;
	private float die_ht;
	private float die_wid;
	private short wf_units;
	private String wf_flat;
	/**
	 * A new record starts with both center coordinates at -32768, the smallest short; readRecord
	 * replaces that with 0.
	 */
	private short center_x = -32768;
	private short center_y = -32768;
	private String pos_x;
	private String pos_y;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public WCR() {
	}

	public float getWafr_siz() {
		return wafr_siz;
	}

	public void setWafr_siz(float newValue) {
		this.wafr_siz = newValue;
	}

	public float getDie_ht() {
		return die_ht;
	}

	public void setDie_ht(float newValue) {
		this.die_ht = newValue;
	}

	public float getDie_wid() {
		return die_wid;
	}

	public void setDie_wid(float newValue) {
		this.die_wid = newValue;
	}

	public short getWf_units() {
		return wf_units;
	}

	public void setWf_units(short newValue) {
		this.wf_units = newValue;
	}

	public String getWf_flat() {
		return wf_flat;
	}

	public void setWf_flat(String newValue) {
		this.wf_flat = newValue;
	}

	public short getCenter_x() {
		return center_x;
	}

	public void setCenter_x(short newValue) {
		this.center_x = newValue;
	}

	public short getCenter_y() {
		return center_y;
	}

	public void setCenter_y(short newValue) {
		this.center_y = newValue;
	}

	public String getPos_x() {
		return pos_x;
	}

	public void setPos_x(String newValue) {
		this.pos_x = newValue;
	}

	public String getPos_y() {
		return pos_y;
	}

	public void setPos_y(String newValue) {
		this.pos_y = newValue;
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
		// Reset before reading so a body that stops before CENTER_X or CENTER_Y leaves them 0, not
		// -32768; the other fields are not reset and keep the values they held.
		center_x = 0;
		center_y = 0;
		fieldsRead = 0;
		// Example: a 14-byte body holds the three 4-byte floats, WF_UNITS and WF_FLAT, so
		// fieldsRead ends at 5 and fields 7 and 8 keep their prior values. A 15-byte body ends
		// inside CENTER_X, and getShort then throws BufferUnderflowException, which is not caught
		// here.
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			wafr_siz = bb.getFloat();
			break;
		case 1:
			die_ht = bb.getFloat();
			break;
		case 2:
			die_wid = bb.getFloat();
			break;
		case 3:
			wf_units = FieldReader.readUnsignedByte(bb);
			break;
		case 4:
			// WF_FLAT, POS_X and POS_Y are each a one-character fixed-length string.
			wf_flat = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 5:
			// CENTER_X and CENTER_Y are signed two-byte values, read in the buffer's byte order.
			center_x = bb.getShort();
			break;
		case 6:
			center_y = bb.getShort();
			break;
		case 7:
			pos_x = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 8:
			pos_y = FieldReader.readFixedLengthString(bb, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 2, subtype 30
		bb.put((byte) 2);
		bb.put((byte) 30);
		// fieldsRead is passed so a record read short can be written back without the fields it
		// lacked.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			bb.putFloat(wafr_siz);
			break;
		case 1:
			bb.putFloat(die_ht);
			break;
		case 2:
			bb.putFloat(die_wid);
			break;
		case 3:
			FieldReader.writeUnsignedByte(bb, wf_units);
			break;
		case 4:
			FieldReader.writeFixedLengthString(bb, wf_flat, 1);
			break;
		case 5:
			// Written signed, matching the getShort used when reading.
			bb.putShort(center_x);
			break;
		case 6:
			bb.putShort(center_y);
			break;
		case 7:
			FieldReader.writeFixedLengthString(bb, pos_x, 1);
			break;
		case 8:
			FieldReader.writeFixedLengthString(bb, pos_y, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Wafer Configuration Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// Orders by the toString text, which begins with the record type and then every field.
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
		value.append(" wafr_siz=").append(wafr_siz);
		value.append(" die_ht=").append(die_ht);
		value.append(" die_wid=").append(die_wid);
		value.append(" wf_units=").append(wf_units);
		value.append(" wf_flat=").append(wf_flat);
		value.append(" center_x=").append(center_x);
		value.append(" center_y=").append(center_y);
		value.append(" pos_x=").append(pos_x);
		value.append(" pos_y=").append(pos_y);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("wafr_siz");
		atts.add("die_ht");
		atts.add("die_wid");
		atts.add("wf_units");
		atts.add("wf_flat");
		atts.add("center_x");
		atts.add("center_y");
		atts.add("pos_x");
		atts.add("pos_y");
		DataRecordTypeList.getInstance().addType(new DataRecordType(WCR.class, "WCR", "Wafer Configuration Record", "spry.ui.stdf.CreateWCR", atts));
	}

	static {
		// Runs once, when the class is initialised, so the type is listed before any WCR is made.
		addType();
	}
}

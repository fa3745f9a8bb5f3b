/*
 * Holds one STDF Pin Map Record, which describes a single pin through its index, channel type,
 * three names and head and site numbers, and converts it to and from a ByteBuffer. readRecord
 * walks the fields in order through readField until the buffer is empty and keeps the count in
 * fieldsRead. writeRecord writes the type bytes, then lets FieldReader.writeFields call
 * writeField, using FIELDS and fieldsRead. Loading the class registers the type with
 * DataRecordTypeList.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.Pin;

/**
 * Pin Map Record (STDF REC_TYP 1, REC_SUB 60).
 */
public class PMR implements Pin, DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "PMR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 7;

	private int pmr_indx;
	private int chan_typ;
	private String chan_nam;
	private String phy_nam;
	private String log_nam;
	/**
	 * A record built in code starts with head and site 1; readRecord clears both to 0 before
	 * reading.
	 */
	private short head_num = 1;
	private short site_num = 1;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient, so Java serialization skips recordNumber and sourceFile, and they come back as 0
	 * and null.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public PMR() {
	}

	public int getPmr_indx() {
		return pmr_indx;
	}

	public void setPmr_indx(int newValue) {
		this.pmr_indx = newValue;
	}

	public int getChan_typ() {
		return chan_typ;
	}

	public void setChan_typ(int newValue) {
		this.chan_typ = newValue;
	}

	public String getChan_nam() {
		return chan_nam;
	}

	public void setChan_nam(String newValue) {
		this.chan_nam = newValue;
	}

	public String getPhy_nam() {
		return phy_nam;
	}

	public void setPhy_nam(String newValue) {
		this.phy_nam = newValue;
	}

	public String getLog_nam() {
		return log_nam;
	}

	public void setLog_nam(String newValue) {
		this.log_nam = newValue;
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		this.head_num = newValue;
	}

	public short getSite_num() {
		return site_num;
	}

	public void setSite_num(short newValue) {
		this.site_num = newValue;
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
		// Head and site are cleared first because they are the last two fields, so a record that
		// ends before them reads them as 0 rather than as 1 or earlier values; fields 0 to 4 that
		// are not reached keep their earlier values.
		head_num = 0;
		site_num = 0;
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			pmr_indx = FieldReader.readUnsignedShort(bb);
			break;
		case 1:
			chan_typ = FieldReader.readUnsignedShort(bb);
			break;
		case 2:
			chan_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 3:
			phy_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 4:
			log_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 5:
			// Head and site are unsigned bytes held in shorts, so 0 to 255 stay positive.
			head_num = FieldReader.readUnsignedByte(bb);
			break;
		case 6:
			site_num = FieldReader.readUnsignedByte(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 60
		bb.put((byte) 1);
		bb.put((byte) 60);
		// Header bytes 1 and 60 precede the fields; writeFields gets FIELDS and fieldsRead to
		// decide which indexes it hands to writeField.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedShort(bb, pmr_indx);
			break;
		case 1:
			FieldReader.writeUnsignedShort(bb, chan_typ);
			break;
		case 2:
			FieldReader.writeVariableLengthString(bb, chan_nam);
			break;
		case 3:
			FieldReader.writeVariableLengthString(bb, phy_nam);
			break;
		case 4:
			FieldReader.writeVariableLengthString(bb, log_nam);
			break;
		case 5:
			FieldReader.writeUnsignedByte(bb, head_num);
			break;
		case 6:
			FieldReader.writeUnsignedByte(bb, site_num);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// The channel name is appended only when set: index 3 with name A1 gives "Pin Map Record 3
		// A1", and with no name gives "Pin Map Record 3".
		return "Pin Map Record " + pmr_indx + (chan_nam == null ? "" : " " + chan_nam);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Textual ordering via toString; a null argument returns -1.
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
		StringBuilder value = new StringBuilder(recordType);
		value.append(" pmr_indx=").append(pmr_indx);
		value.append(" chan_typ=").append(chan_typ);
		value.append(" chan_nam=").append(chan_nam);
		value.append(" phy_nam=").append(phy_nam);
		value.append(" log_nam=").append(log_nam);
		value.append(" head_num=").append(head_num);
		value.append(" site_num=").append(site_num);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("pmr_indx");
		atts.add("chan_typ");
		atts.add("chan_nam");
		atts.add("phy_nam");
		atts.add("log_nam");
		atts.add("head_num");
		atts.add("site_num");
		// No array-to-count map is passed here, as every field is scalar.
		DataRecordTypeList.getInstance().addType(new DataRecordType(PMR.class, "PMR", "Pin Map Record", "spry.ui.stdf.CreatePMR", atts));
	}

	static {
		// Registers the type once, when the class is initialised.
		addType();
	}
}

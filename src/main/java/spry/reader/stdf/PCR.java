/*
 * Holds a Part Count Record: head and site numbers plus five unsigned 32-bit part counts. Reading
 * stops at the first field the buffer no longer reaches, and fieldsRead records how many fields
 * were seen. writeRecord emits the type header and then defers to FieldReader.writeFields with
 * that count. The static initializer registers the type when the class loads.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.LotInsertion;

/**
 * Part Count Record (STDF REC_TYP 1, REC_SUB 30).
 */
public class PCR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "PCR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 7;

	/**
	 * Head and site are unsigned bytes, 0 to 255, held in short.
	 */
	private short head_num;
	private short site_num;
	/**
	 * Counts are unsigned 32-bit values held in long, so 0xFFFFFFFF reads as 4294967295 rather
	 * than -1.
	 */
	private long part_cnt;
	private long rtst_cnt;
	private long abrt_cnt;
	private long good_cnt;
	private long func_cnt;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public PCR() {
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

	public long getPart_cnt() {
		return part_cnt;
	}

	public void setPart_cnt(long newValue) {
		this.part_cnt = newValue;
	}

	public long getRtst_cnt() {
		return rtst_cnt;
	}

	public void setRtst_cnt(long newValue) {
		this.rtst_cnt = newValue;
	}

	public long getAbrt_cnt() {
		return abrt_cnt;
	}

	public void setAbrt_cnt(long newValue) {
		this.abrt_cnt = newValue;
	}

	public long getGood_cnt() {
		return good_cnt;
	}

	public void setGood_cnt(long newValue) {
		this.good_cnt = newValue;
	}

	public long getFunc_cnt() {
		return func_cnt;
	}

	public void setFunc_cnt(long newValue) {
		this.func_cnt = newValue;
	}

	/**
	 * Transient and outside the STDF fields, so it is neither read nor written with the record
	 * bytes.
	 */
	private transient LotInsertion lotInsertion;

	public void setLotInsertion(LotInsertion lotInsertion) {
		this.lotInsertion = lotInsertion;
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
		// Starts at 0, so a buffer holding only head and site leaves fieldsRead at 2 and the five
		// counts untouched.
		fieldsRead = 0;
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
			site_num = FieldReader.readUnsignedByte(bb);
			break;
		case 2:
			part_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 3:
			rtst_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 4:
			abrt_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 5:
			good_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 6:
			func_cnt = FieldReader.readUnsignedInt(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 30
		bb.put((byte) 1);
		bb.put((byte) 30);
		// writeField uses the same index order as readField, so a written record reads back field
		// for field.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, head_num);
			break;
		case 1:
			FieldReader.writeUnsignedByte(bb, site_num);
			break;
		case 2:
			FieldReader.writeUnsignedInt(bb, part_cnt);
			break;
		case 3:
			FieldReader.writeUnsignedInt(bb, rtst_cnt);
			break;
		case 4:
			FieldReader.writeUnsignedInt(bb, abrt_cnt);
			break;
		case 5:
			FieldReader.writeUnsignedInt(bb, good_cnt);
			break;
		case 6:
			FieldReader.writeUnsignedInt(bb, func_cnt);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// For example, head 1 site 3 gives "Part Count Record head 1 site 3".
		return "Part Count Record head " + head_num + " site " + site_num;
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		// Ordering uses the toString text, which starts with "PCR" and lists every field, so only
		// records with equal values compare as 0.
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
		value.append(" head_num=").append(head_num);
		value.append(" site_num=").append(site_num);
		value.append(" part_cnt=").append(part_cnt);
		value.append(" rtst_cnt=").append(rtst_cnt);
		value.append(" abrt_cnt=").append(abrt_cnt);
		value.append(" good_cnt=").append(good_cnt);
		value.append(" func_cnt=").append(func_cnt);
		return value.toString();
	}

	/**
	 * Attribute names are added in field index order.
	 */
	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_num");
		atts.add("part_cnt");
		atts.add("rtst_cnt");
		atts.add("abrt_cnt");
		atts.add("good_cnt");
		atts.add("func_cnt");
		DataRecordTypeList.getInstance().addType(new DataRecordType(PCR.class, "PCR", "Part Count Record", "spry.ui.stdf.CreatePCR", atts));
	}

	static {
		// Registers the type when the class is initialized.
		addType();
	}
}

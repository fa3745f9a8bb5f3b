/*
 * Holds one wafer results record as fourteen typed fields and moves it between a ByteBuffer and
 * those fields. readRecord walks field indexes 0 to 13 through readField until the buffer runs
 * out, and it keeps in fieldsRead how many fields it got. writeRecord writes the type and subtype
 * bytes, then hands fieldsRead to FieldReader.writeFields, which calls writeField for each index
 * it writes. The static initializer registers the field names with DataRecordTypeList when the
 * class is first initialized, and toString feeds both compareTo and the text form.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Wafer Results Record (STDF REC_TYP 2, REC_SUB 20).
 */
public class WRR implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getRecordType and used as the first word of toString.
	 */
	private final String recordType = "WRR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 14;

	/**
	 * Unsigned byte fields are held in short and unsigned 4-byte fields in long, so values such as
	 * 200 or 3000000000 stay positive instead of wrapping in byte or int.
	 */
	private short head_num;
	/**
	 * A record built in code starts with 255 here, but readRecord sets 0 before reading, so a read
	 * record that ends before field 1 has site_grp 0.
	 */
	private short site_grp = 255;
	private long finish_t;
	private long part_cnt;
	private long rtst_cnt;
	private long abrt_cnt;
	private long good_cnt;
	private long func_cnt;
	private String wafer_id;
	private String fabwf_id;
	private String frame_id;
	private String mask_id;
	private String usr_desc;
	private String exc_desc;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Both fields are transient, so neither is serialized; after deserialization recordNumber is 0
	 * and sourceFile is null until they are set again.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public WRR() {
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

	public long getFinish_t() {
		return finish_t;
	}

	public void setFinish_t(long newValue) {
		this.finish_t = newValue;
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

	public String getWafer_id() {
		return wafer_id;
	}

	public void setWafer_id(String newValue) {
		this.wafer_id = newValue;
	}

	public String getFabwf_id() {
		return fabwf_id;
	}

	public void setFabwf_id(String newValue) {
		this.fabwf_id = newValue;
	}

	public String getFrame_id() {
		return frame_id;
	}

	public void setFrame_id(String newValue) {
		this.frame_id = newValue;
	}

	public String getMask_id() {
		return mask_id;
	}

	public void setMask_id(String newValue) {
		this.mask_id = newValue;
	}

	public String getUsr_desc() {
		return usr_desc;
	}

	public void setUsr_desc(String newValue) {
		this.usr_desc = newValue;
	}

	public String getExc_desc() {
		return exc_desc;
	}

	public void setExc_desc(String newValue) {
		this.exc_desc = newValue;
	}

	/**
	 * Stores whole seconds by dividing the milliseconds from getTime by 1000 and truncating, so
	 * 1999 ms gives 1; a null date gives 0.
	 */
	public void setFinishDate(Date date) {
		finish_t = date == null ? 0 : date.getTime() / 1000L;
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
		// Reset before reading, so a short record reads site_grp as 0 instead of the constructor
		// default; other fields that are not reached keep whatever value this object already
		// holds.
		site_grp = 0;
		// fieldsRead counts the fields actually read and later limits what writeRecord writes; a
		// buffer holding only head_num, site_grp and finish_t stops the loop at 3.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	/**
	 * Index order must match the field order in the buffer, the index order in writeField and the
	 * name order in addType; the default branch is never reached from readRecord because the loop
	 * stops at FIELDS.
	 */
	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			head_num = FieldReader.readUnsignedByte(bb);
			break;
		case 1:
			site_grp = FieldReader.readUnsignedByte(bb);
			break;
		case 2:
			finish_t = FieldReader.readUnsignedInt(bb);
			break;
		case 3:
			part_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 4:
			rtst_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 5:
			abrt_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 6:
			good_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 7:
			func_cnt = FieldReader.readUnsignedInt(bb);
			break;
		case 8:
			wafer_id = FieldReader.readVariableLengthString(bb);
			break;
		case 9:
			fabwf_id = FieldReader.readVariableLengthString(bb);
			break;
		case 10:
			frame_id = FieldReader.readVariableLengthString(bb);
			break;
		case 11:
			mask_id = FieldReader.readVariableLengthString(bb);
			break;
		case 12:
			usr_desc = FieldReader.readVariableLengthString(bb);
			break;
		case 13:
			exc_desc = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 2, subtype 20
		bb.put((byte) 2);
		bb.put((byte) 20);
		// fieldsRead is passed so that a record read with fewer fields can be written back with
		// the same trailing fields left off when they are empty; a record built in code has
		// fieldsRead 14.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	/**
	 * Mirrors readField: each index writes its field with the matching width, so changing one
	 * switch without the other breaks a read-then-write round trip.
	 */
	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, head_num);
			break;
		case 1:
			FieldReader.writeUnsignedByte(bb, site_grp);
			break;
		case 2:
			FieldReader.writeUnsignedInt(bb, finish_t);
			break;
		case 3:
			FieldReader.writeUnsignedInt(bb, part_cnt);
			break;
		case 4:
			FieldReader.writeUnsignedInt(bb, rtst_cnt);
			break;
		case 5:
			FieldReader.writeUnsignedInt(bb, abrt_cnt);
			break;
		case 6:
			FieldReader.writeUnsignedInt(bb, good_cnt);
			break;
		case 7:
			FieldReader.writeUnsignedInt(bb, func_cnt);
			break;
		case 8:
			FieldReader.writeVariableLengthString(bb, wafer_id);
			break;
		case 9:
			FieldReader.writeVariableLengthString(bb, fabwf_id);
			break;
		case 10:
			FieldReader.writeVariableLengthString(bb, frame_id);
			break;
		case 11:
			FieldReader.writeVariableLengthString(bb, mask_id);
			break;
		case 12:
			FieldReader.writeVariableLengthString(bb, usr_desc);
			break;
		case 13:
			FieldReader.writeVariableLengthString(bb, exc_desc);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// Adds the wafer id after a space only when it is set, giving for example "Wafer Results
		// Record W01".
		return "Wafer Results Record" + (wafer_id == null ? "" : " " + wafer_id);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Orders by the text of toString, so a WRR with head_num 10 sorts before one with head_num 9
	 * because '1' < '9'; a null argument gives -1, which places this record before null.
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
		value.append(" head_num=").append(head_num);
		value.append(" site_grp=").append(site_grp);
		value.append(" finish_t=").append(finish_t);
		value.append(" part_cnt=").append(part_cnt);
		value.append(" rtst_cnt=").append(rtst_cnt);
		value.append(" abrt_cnt=").append(abrt_cnt);
		value.append(" good_cnt=").append(good_cnt);
		value.append(" func_cnt=").append(func_cnt);
		value.append(" wafer_id=").append(wafer_id);
		value.append(" fabwf_id=").append(fabwf_id);
		value.append(" frame_id=").append(frame_id);
		value.append(" mask_id=").append(mask_id);
		value.append(" usr_desc=").append(usr_desc);
		value.append(" exc_desc=").append(exc_desc);
		return value.toString();
	}

	public static void addType() {
		// A LinkedHashSet keeps the names in insertion order, which matches field indexes 0 to 13.
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_grp");
		atts.add("finish_t");
		atts.add("part_cnt");
		atts.add("rtst_cnt");
		atts.add("abrt_cnt");
		atts.add("good_cnt");
		atts.add("func_cnt");
		atts.add("wafer_id");
		atts.add("fabwf_id");
		atts.add("frame_id");
		atts.add("mask_id");
		atts.add("usr_desc");
		atts.add("exc_desc");
		DataRecordTypeList.getInstance().addType(new DataRecordType(WRR.class, "WRR", "Wafer Results Record", "spry.ui.stdf.CreateWRR", atts));
	}

	static {
		// Runs addType when the class is initialized, so loading WRR is enough to register its
		// type.
		addType();
	}
}

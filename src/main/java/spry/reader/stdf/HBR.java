/*
 * Holds one hardware bin record as typed fields, decoded from a ByteBuffer in field order and
 * encoded back after a two-byte type and subtype header. readRecord feeds indices 0 to 5 to
 * readField until the buffer runs out and keeps the count in fieldsRead. writeRecord hands that
 * count to FieldReader.writeFields, with writeField as the per-index writer. The bin count lives
 * in the inherited BinSummary total rather than in a field here. A static initializer registers
 * the type's attribute names when the class loads.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;

/**
 * Hardware Bin Record (STDF REC_TYP 1, REC_SUB 40).
 */
public class HBR extends BinSummary<HardBin, TesterHeadSite> implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant tag that starts the toString text and is returned by getRecordType.
	 */
	private final String recordType = "HBR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 6;

	private short head_num;
	private short site_num;
	private int hbin_num;
	private String hbin_pf;
	private String hbin_nam;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient like sourceFile below, so neither is serialized and after deserialization they are
	 * 0 and null, while fieldsRead is kept.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public HBR() {
		// Both BinSummary constructor arguments are null; head and site numbers are held in
		// head_num and site_num, which only the setters and readRecord fill.
		super(null, null);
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

	public int getHbin_num() {
		return hbin_num;
	}

	public void setHbin_num(int newValue) {
		this.hbin_num = newValue;
	}

	/** HBIN_CNT: the parts in the bin, kept as the total of the bin summary. */
	public long getHbin_cnt() {
		return getTotalPartsInBin();
	}

	public void setHbin_cnt(long newValue) {
		setTotalPartsInBin(newValue);
	}

	public String getHbin_pf() {
		return hbin_pf;
	}

	public void setHbin_pf(String newValue) {
		this.hbin_pf = newValue;
	}

	public String getHbin_nam() {
		return hbin_nam;
	}

	public void setHbin_nam(String newValue) {
		this.hbin_nam = newValue;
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
		// Reset so the count covers only this buffer; e.g. a buffer ending after the count field
		// stops the loop with fieldsRead = 4 and leaves hbin_pf and hbin_nam as they were.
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
			// Each unsigned value goes into a Java type one size wider (byte in short, short in
			// int, int in long) so its full range stays non-negative.
			hbin_num = FieldReader.readUnsignedShort(bb);
			break;
		case 3:
			// Goes through the setter, so the count lands in the BinSummary total that getHbin_cnt
			// reads.
			setHbin_cnt(FieldReader.readUnsignedInt(bb));
			break;
		case 4:
			hbin_pf = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 5:
			hbin_nam = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 40
		bb.put((byte) 1);
		bb.put((byte) 40);
		// The same fieldsRead taken from readRecord is passed on, so a record is written with the
		// field count it was read with.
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
			FieldReader.writeUnsignedShort(bb, hbin_num);
			break;
		case 3:
			FieldReader.writeUnsignedInt(bb, getHbin_cnt());
			break;
		case 4:
			FieldReader.writeFixedLengthString(bb, hbin_pf, 1);
			break;
		case 5:
			FieldReader.writeVariableLengthString(bb, hbin_nam);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// With hbin_num 3 and hbin_nam "X" this gives "Hardware Bin Record 3 X"; a null name drops
		// the suffix.
		return "Hardware Bin Record " + hbin_num + (hbin_nam == null ? "" : " " + hbin_nam);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Orders by toString text, so the type tag compares first and numbers compare as characters
	 * (head_num=10 before head_num=9); a null argument gives -1, placing this record first.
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
		value.append(" site_num=").append(site_num);
		value.append(" hbin_num=").append(hbin_num);
		value.append(" hbin_cnt=").append(getHbin_cnt());
		value.append(" hbin_pf=").append(hbin_pf);
		value.append(" hbin_nam=").append(hbin_nam);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_num");
		atts.add("hbin_num");
		atts.add("hbin_cnt");
		atts.add("hbin_pf");
		atts.add("hbin_nam");
		DataRecordTypeList.getInstance().addType(new DataRecordType(HBR.class, "HBR", "Hardware Bin Record", "spry.ui.stdf.CreateHBR", atts));
	}

	static {
		// addType runs when the class is loaded, so HBR appears in the type list only after the
		// class has been loaded.
		addType();
	}
}

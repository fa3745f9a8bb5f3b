/*
 * Holds a software bin record, with five of its six fields stored here and the bin count kept as
 * the parts total of its BinSummary superclass. readRecord fills fields in order until all six are
 * read or the buffer is used up, and it remembers how many it got. writeRecord then passes that
 * count and writeField to FieldReader.writeFields. Loading the class registers the type with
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
import spry.model.bin.BinSummary;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;

/**
 * Software Bin Record (STDF REC_TYP 1, REC_SUB 50).
 */
public class SBR extends BinSummary<SoftBin, TesterHeadSite> implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "SBR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 6;

	private short head_num;
	private short site_num;
	private int sbin_num;
	private String sbin_pf;
	private String sbin_nam;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient, so neither the record number nor the source file is serialized with the record.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public SBR() {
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

	public int getSbin_num() {
		return sbin_num;
	}

	public void setSbin_num(int newValue) {
		this.sbin_num = newValue;
	}

	/** SBIN_CNT: the parts in the bin, kept as the total of the bin summary. */
	public long getSbin_cnt() {
		// Held by the superclass, so readField and writeField reach it through setSbin_cnt and
		// getSbin_cnt rather than through a field here.
		return getTotalPartsInBin();
	}

	public void setSbin_cnt(long newValue) {
		setTotalPartsInBin(newValue);
	}

	public String getSbin_pf() {
		return sbin_pf;
	}

	public void setSbin_pf(String newValue) {
		this.sbin_pf = newValue;
	}

	public String getSbin_nam() {
		return sbin_nam;
	}

	public void setSbin_nam(String newValue) {
		this.sbin_nam = newValue;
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
		// Example: a buffer holding only head_num, site_num and sbin_num leaves fieldsRead at 3,
		// and sbin_cnt, sbin_pf and sbin_nam are not assigned and keep what they held.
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
			sbin_num = FieldReader.readUnsignedShort(bb);
			break;
		case 3:
			setSbin_cnt(FieldReader.readUnsignedInt(bb));
			break;
		case 4:
			// Read as a fixed one-character string, while sbin_nam is read as a variable-length
			// one.
			sbin_pf = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 5:
			sbin_nam = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 50
		bb.put((byte) 1);
		bb.put((byte) 50);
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
			FieldReader.writeUnsignedShort(bb, sbin_num);
			break;
		case 3:
			FieldReader.writeUnsignedInt(bb, getSbin_cnt());
			break;
		case 4:
			FieldReader.writeFixedLengthString(bb, sbin_pf, 1);
			break;
		case 5:
			FieldReader.writeVariableLengthString(bb, sbin_nam);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Software Bin Record " + sbin_num + (sbin_nam == null ? "" : " " + sbin_nam);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// Records order by their toString text, so numbers compare as characters: with equal head
		// and site, sbin_num=10 sorts before sbin_num=9. A null argument yields -1.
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
		// Null strings appear as the text null.
		StringBuilder value = new StringBuilder(recordType);
		value.append(" head_num=").append(head_num);
		value.append(" site_num=").append(site_num);
		value.append(" sbin_num=").append(sbin_num);
		value.append(" sbin_cnt=").append(getSbin_cnt());
		value.append(" sbin_pf=").append(sbin_pf);
		value.append(" sbin_nam=").append(sbin_nam);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_num");
		atts.add("sbin_num");
		atts.add("sbin_cnt");
		atts.add("sbin_pf");
		atts.add("sbin_nam");
		DataRecordTypeList.getInstance().addType(new DataRecordType(SBR.class, "SBR", "Software Bin Record", "spry.ui.stdf.CreateSBR", atts));
	}

	static {
		addType();
	}
}

/*
 * Holds a site description record: head number, site group, a site count with its array of site
 * numbers, and sixteen strings in eight typ/id pairs, twenty fields in all. readRecord fills
 * fields in index order until twenty are read or the buffer is used up, and it records how many it
 * got. writeRecord passes that count and writeField to FieldReader.writeFields. site_cnt and the
 * site_num array are kept in step by setSite_num(short[]) and by readField, which sizes the array
 * from the count just read; the other setters leave the two independent. Loading the class
 * registers the type, naming site_cnt as the count of site_num.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Site Description Record (STDF REC_TYP 1, REC_SUB 80).
 */
public class SDR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "SDR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 20;

	private short head_num;
	private short site_grp;
	private short site_cnt;
	/**
	 * Starts as an empty array, and setSite_num(short[]) replaces null with an empty one.
	 */
	private short[] site_num = new short[0];
	private String hand_typ;
	private String hand_id;
	private String card_typ;
	private String card_id;
	private String load_typ;
	private String load_id;
	private String dib_typ;
	private String dib_id;
	private String cabl_typ;
	private String cabl_id;
	private String cont_typ;
	private String cont_id;
	private String lasr_typ;
	private String lasr_id;
	private String extr_typ;
	private String extr_id;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient, so neither is serialized with the record.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public SDR() {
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

	public short getSite_cnt() {
		return site_cnt;
	}

	public void setSite_cnt(short newValue) {
		this.site_cnt = newValue;
	}

	public short getSite_num(int index) {
		// Bounds come from site_cnt, not from the array: with site_cnt 4 and an array {1, 2},
		// index 3 returns 0, and index 4 throws even when the array is longer.
		if (index < 0 || index >= site_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < site_num.length ? site_num[index] : 0;
	}

	public short[] getSite_num() {
		// Returns the held array itself, so writes into it change the record; its length may
		// differ from site_cnt.
		return site_num;
	}

	public void setSite_num(int index, short newValue) {
		// Grows the array to index + 1, zero-filling the new slots, but leaves site_cnt alone; a
		// negative index throws from the array store. Example: setting index 5 on an empty array
		// gives six entries with only the last one set.
		if (index >= site_num.length) {
			site_num = Arrays.copyOf(site_num, index + 1);
		}
		site_num[index] = newValue;
	}

	/** Sets the array and its count site_cnt. */
	public void setSite_num(short[] newValue) {
		// The count becomes the array's length cast to short, so the two agree after this call.
		this.site_num = newValue == null ? new short[0] : newValue;
		this.site_cnt = (short) site_num.length;
	}

	public String getHand_typ() {
		return hand_typ;
	}

	public void setHand_typ(String newValue) {
		this.hand_typ = newValue;
	}

	public String getHand_id() {
		return hand_id;
	}

	public void setHand_id(String newValue) {
		this.hand_id = newValue;
	}

	public String getCard_typ() {
		return card_typ;
	}

	public void setCard_typ(String newValue) {
		this.card_typ = newValue;
	}

	public String getCard_id() {
		return card_id;
	}

	public void setCard_id(String newValue) {
		this.card_id = newValue;
	}

	public String getLoad_typ() {
		return load_typ;
	}

	public void setLoad_typ(String newValue) {
		this.load_typ = newValue;
	}

	public String getLoad_id() {
		return load_id;
	}

	public void setLoad_id(String newValue) {
		this.load_id = newValue;
	}

	public String getDib_typ() {
		return dib_typ;
	}

	public void setDib_typ(String newValue) {
		this.dib_typ = newValue;
	}

	public String getDib_id() {
		return dib_id;
	}

	public void setDib_id(String newValue) {
		this.dib_id = newValue;
	}

	public String getCabl_typ() {
		return cabl_typ;
	}

	public void setCabl_typ(String newValue) {
		this.cabl_typ = newValue;
	}

	public String getCabl_id() {
		return cabl_id;
	}

	public void setCabl_id(String newValue) {
		this.cabl_id = newValue;
	}

	public String getCont_typ() {
		return cont_typ;
	}

	public void setCont_typ(String newValue) {
		this.cont_typ = newValue;
	}

	public String getCont_id() {
		return cont_id;
	}

	public void setCont_id(String newValue) {
		this.cont_id = newValue;
	}

	public String getLasr_typ() {
		return lasr_typ;
	}

	public void setLasr_typ(String newValue) {
		this.lasr_typ = newValue;
	}

	public String getLasr_id() {
		return lasr_id;
	}

	public void setLasr_id(String newValue) {
		this.lasr_id = newValue;
	}

	public String getExtr_typ() {
		return extr_typ;
	}

	public void setExtr_typ(String newValue) {
		this.extr_typ = newValue;
	}

	public String getExtr_id() {
		return extr_id;
	}

	public void setExtr_id(String newValue) {
		this.extr_id = newValue;
	}

	/** The value of the field named in lower case (e.g. "job_nam"), or null if there is none. */
	public Object getField(String fieldName) {
		return StdfRecordTypes.getField(this, fieldName);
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
		// Fields past the end of the buffer are not assigned and keep what they held; for example,
		// a buffer that ends after site_cnt leaves fieldsRead at 3 and site_num unchanged.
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
			site_grp = FieldReader.readUnsignedByte(bb);
			break;
		case 2:
			site_cnt = FieldReader.readUnsignedByte(bb);
			break;
		case 3:
			// Relies on site_cnt having been read as field 2 just before, so the array read takes
			// that many entries.
			site_num = FieldReader.readUnsignedByteArray(bb, site_cnt);
			break;
		case 4:
			hand_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 5:
			hand_id = FieldReader.readVariableLengthString(bb);
			break;
		case 6:
			card_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 7:
			card_id = FieldReader.readVariableLengthString(bb);
			break;
		case 8:
			load_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 9:
			load_id = FieldReader.readVariableLengthString(bb);
			break;
		case 10:
			dib_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 11:
			dib_id = FieldReader.readVariableLengthString(bb);
			break;
		case 12:
			cabl_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 13:
			cabl_id = FieldReader.readVariableLengthString(bb);
			break;
		case 14:
			cont_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 15:
			cont_id = FieldReader.readVariableLengthString(bb);
			break;
		case 16:
			lasr_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 17:
			lasr_id = FieldReader.readVariableLengthString(bb);
			break;
		case 18:
			extr_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 19:
			extr_id = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 80
		bb.put((byte) 1);
		bb.put((byte) 80);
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
			FieldReader.writeUnsignedByte(bb, site_cnt);
			break;
		case 3:
			// Arrays.copyOf pads with zeros or truncates to site_cnt, so the array written matches
			// the count written as field 2: site_cnt 4 with {1, 2} writes {1, 2, 0, 0}, and
			// site_cnt 1 writes {1}.
			FieldReader.writeUnsignedByteArray(bb, site_cnt, Arrays.copyOf(site_num, site_cnt));
			break;
		case 4:
			FieldReader.writeVariableLengthString(bb, hand_typ);
			break;
		case 5:
			FieldReader.writeVariableLengthString(bb, hand_id);
			break;
		case 6:
			FieldReader.writeVariableLengthString(bb, card_typ);
			break;
		case 7:
			FieldReader.writeVariableLengthString(bb, card_id);
			break;
		case 8:
			FieldReader.writeVariableLengthString(bb, load_typ);
			break;
		case 9:
			FieldReader.writeVariableLengthString(bb, load_id);
			break;
		case 10:
			FieldReader.writeVariableLengthString(bb, dib_typ);
			break;
		case 11:
			FieldReader.writeVariableLengthString(bb, dib_id);
			break;
		case 12:
			FieldReader.writeVariableLengthString(bb, cabl_typ);
			break;
		case 13:
			FieldReader.writeVariableLengthString(bb, cabl_id);
			break;
		case 14:
			FieldReader.writeVariableLengthString(bb, cont_typ);
			break;
		case 15:
			FieldReader.writeVariableLengthString(bb, cont_id);
			break;
		case 16:
			FieldReader.writeVariableLengthString(bb, lasr_typ);
			break;
		case 17:
			FieldReader.writeVariableLengthString(bb, lasr_id);
			break;
		case 18:
			FieldReader.writeVariableLengthString(bb, extr_typ);
			break;
		case 19:
			FieldReader.writeVariableLengthString(bb, extr_id);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Site Description Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		// Orders by toString text like the other records; a null argument yields -1.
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
		value.append(" site_cnt=").append(site_cnt);
		// Prints the whole array, including entries beyond site_cnt when the array is longer.
		value.append(" site_num=").append(Arrays.toString(site_num));
		value.append(" hand_typ=").append(hand_typ);
		value.append(" hand_id=").append(hand_id);
		value.append(" card_typ=").append(card_typ);
		value.append(" card_id=").append(card_id);
		value.append(" load_typ=").append(load_typ);
		value.append(" load_id=").append(load_id);
		value.append(" dib_typ=").append(dib_typ);
		value.append(" dib_id=").append(dib_id);
		value.append(" cabl_typ=").append(cabl_typ);
		value.append(" cabl_id=").append(cabl_id);
		value.append(" cont_typ=").append(cont_typ);
		value.append(" cont_id=").append(cont_id);
		value.append(" lasr_typ=").append(lasr_typ);
		value.append(" lasr_id=").append(lasr_id);
		value.append(" extr_typ=").append(extr_typ);
		value.append(" extr_id=").append(extr_id);
		return value.toString();
	}

	public static void addType() {
		// Names go in field index order, which the LinkedHashSet keeps.
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("head_num");
		atts.add("site_grp");
		atts.add("site_cnt");
		atts.add("site_num");
		atts.add("hand_typ");
		atts.add("hand_id");
		atts.add("card_typ");
		atts.add("card_id");
		atts.add("load_typ");
		atts.add("load_id");
		atts.add("dib_typ");
		atts.add("dib_id");
		atts.add("cabl_typ");
		atts.add("cabl_id");
		atts.add("cont_typ");
		atts.add("cont_id");
		atts.add("lasr_typ");
		atts.add("lasr_id");
		atts.add("extr_typ");
		atts.add("extr_id");
		// Pairs the array field with the count field that sizes it, matching how readField and
		// writeField use site_cnt for site_num.
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		arrayIndexFields.put("site_num", "site_cnt");
		DataRecordTypeList.getInstance().addType(new DataRecordType(SDR.class, "SDR", "Site Description Record", "spry.ui.stdf.CreateSDR", atts, arrayIndexFields));
	}

	static {
		// Runs addType once at class initialization, so the type is registered before any instance
		// is made.
		addType();
	}
}

/*
 * Holds one STDF Pattern Sequence Record, made up of flags, an index and name, two pattern counts
 * and seven parallel pattern arrays, and converts it to and from a ByteBuffer. readRecord reads
 * the fields in order through readField, sizes every array by locp_cnt (read as field 5), and
 * saves in fieldsRead how many fields were present. writeRecord writes the type bytes and passes
 * writeField with FIELDS and fieldsRead to FieldReader.writeFields. locp_cnt is the one count
 * behind all the arrays, while totp_cnt is stored and written but sizes nothing here. Loading the
 * class registers the type through addType.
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
 * Pattern Sequence Record (STDF REC_TYP 1, REC_SUB 90).
 */
public class PSR implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getRecordType and used as the start of toString.
	 */
	private final String recordType = "PSR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 13;

	/**
	 * Both flag bytes are unsigned and kept in shorts, so values up to 255 stay positive.
	 */
	private short cont_flg;
	private int psr_indx;
	private String psr_nam;
	private short opt_flg;
	private int totp_cnt;
	/**
	 * Element count of all seven arrays; each whole-array setter replaces it with its array's
	 * length, and the indexed setters never change it.
	 */
	private int locp_cnt;
	/**
	 * The arrays start empty rather than null, so copyOf and toString work before any read.
	 */
	private long[] pat_bgn = new long[0];
	private long[] pat_end = new long[0];
	private String[] pat_file = new String[0];
	private String[] pat_lbl = new String[0];
	private String[] file_uid = new String[0];
	private String[] atpg_dsc = new String[0];
	private String[] src_id = new String[0];

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient, so Java serialization skips recordNumber and sourceFile, and they come back as 0
	 * and null.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public PSR() {
	}

	public short getCont_flg() {
		return cont_flg;
	}

	public void setCont_flg(short newValue) {
		this.cont_flg = newValue;
	}

	public int getPsr_indx() {
		return psr_indx;
	}

	public void setPsr_indx(int newValue) {
		this.psr_indx = newValue;
	}

	public String getPsr_nam() {
		return psr_nam;
	}

	public void setPsr_nam(String newValue) {
		this.psr_nam = newValue;
	}

	public short getOpt_flg() {
		return opt_flg;
	}

	public void setOpt_flg(short newValue) {
		this.opt_flg = newValue;
	}

	public int getTotp_cnt() {
		return totp_cnt;
	}

	/**
	 * totp_cnt is not checked against locp_cnt or any array by this class.
	 */
	public void setTotp_cnt(int newValue) {
		this.totp_cnt = newValue;
	}

	public int getLocp_cnt() {
		return locp_cnt;
	}

	public void setLocp_cnt(int newValue) {
		this.locp_cnt = newValue;
	}

	public long getPat_bgn(int index) {
		// The bound is locp_cnt, not pat_bgn.length, so past the end of a shorter array the value
		// reads as 0; with locp_cnt 2 and pat_bgn {10}, index 1 gives 0 and index 2 throws.
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < pat_bgn.length ? pat_bgn[index] : 0;
	}

	public long[] getPat_bgn() {
		// Returns the record's own array, whatever its length relative to locp_cnt; edits made
		// through it change the record.
		return pat_bgn;
	}

	public void setPat_bgn(int index, long newValue) {
		// Grows the array with zeros up to index + 1 without touching locp_cnt, so a slot at or
		// beyond the count is neither read back by the indexed getter nor written.
		if (index >= pat_bgn.length) {
			pat_bgn = Arrays.copyOf(pat_bgn, index + 1);
		}
		pat_bgn[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setPat_bgn(long[] newValue) {
		// A null argument becomes an empty array with locp_cnt 0; the caller's array is stored as
		// is, and the new count governs all seven arrays, so the array setter called last wins.
		this.pat_bgn = newValue == null ? new long[0] : newValue;
		this.locp_cnt = pat_bgn.length;
	}

	public long getPat_end(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < pat_end.length ? pat_end[index] : 0;
	}

	public long[] getPat_end() {
		return pat_end;
	}

	public void setPat_end(int index, long newValue) {
		if (index >= pat_end.length) {
			pat_end = Arrays.copyOf(pat_end, index + 1);
		}
		pat_end[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setPat_end(long[] newValue) {
		this.pat_end = newValue == null ? new long[0] : newValue;
		this.locp_cnt = pat_end.length;
	}

	public String getPat_file(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// String elements missing from a shorter array read as null.
		return index < pat_file.length ? pat_file[index] : null;
	}

	public String[] getPat_file() {
		return pat_file;
	}

	public void setPat_file(int index, String newValue) {
		if (index >= pat_file.length) {
			pat_file = Arrays.copyOf(pat_file, index + 1);
		}
		pat_file[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setPat_file(String[] newValue) {
		this.pat_file = newValue == null ? new String[0] : newValue;
		this.locp_cnt = pat_file.length;
	}

	public String getPat_lbl(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < pat_lbl.length ? pat_lbl[index] : null;
	}

	public String[] getPat_lbl() {
		return pat_lbl;
	}

	public void setPat_lbl(int index, String newValue) {
		if (index >= pat_lbl.length) {
			pat_lbl = Arrays.copyOf(pat_lbl, index + 1);
		}
		pat_lbl[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setPat_lbl(String[] newValue) {
		this.pat_lbl = newValue == null ? new String[0] : newValue;
		this.locp_cnt = pat_lbl.length;
	}

	public String getFile_uid(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < file_uid.length ? file_uid[index] : null;
	}

	public String[] getFile_uid() {
		return file_uid;
	}

	public void setFile_uid(int index, String newValue) {
		if (index >= file_uid.length) {
			file_uid = Arrays.copyOf(file_uid, index + 1);
		}
		file_uid[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setFile_uid(String[] newValue) {
		this.file_uid = newValue == null ? new String[0] : newValue;
		this.locp_cnt = file_uid.length;
	}

	public String getAtpg_dsc(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < atpg_dsc.length ? atpg_dsc[index] : null;
	}

	public String[] getAtpg_dsc() {
		return atpg_dsc;
	}

	public void setAtpg_dsc(int index, String newValue) {
		if (index >= atpg_dsc.length) {
			atpg_dsc = Arrays.copyOf(atpg_dsc, index + 1);
		}
		atpg_dsc[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setAtpg_dsc(String[] newValue) {
		this.atpg_dsc = newValue == null ? new String[0] : newValue;
		this.locp_cnt = atpg_dsc.length;
	}

	public String getSrc_id(int index) {
		if (index < 0 || index >= locp_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < src_id.length ? src_id[index] : null;
	}

	public String[] getSrc_id() {
		return src_id;
	}

	public void setSrc_id(int index, String newValue) {
		if (index >= src_id.length) {
			src_id = Arrays.copyOf(src_id, index + 1);
		}
		src_id[index] = newValue;
	}

	/** Sets the array and its count locp_cnt. */
	public void setSrc_id(String[] newValue) {
		this.src_id = newValue == null ? new String[0] : newValue;
		this.locp_cnt = src_id.length;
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
		// Fields must go in order, because the arrays from field 6 on need locp_cnt from field 5;
		// fields past the end of the buffer keep their values from before the call, and fieldsRead
		// ends as the number of fields started.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			cont_flg = FieldReader.readUnsignedByte(bb);
			break;
		case 1:
			psr_indx = FieldReader.readUnsignedShort(bb);
			break;
		case 2:
			psr_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 3:
			opt_flg = FieldReader.readUnsignedByte(bb);
			break;
		case 4:
			totp_cnt = FieldReader.readUnsignedShort(bb);
			break;
		case 5:
			locp_cnt = FieldReader.readUnsignedShort(bb);
			break;
		case 6:
			// Begin and end values are read as unsigned longs, one per local pattern.
			pat_bgn = FieldReader.readUnsignedLongArray(bb, locp_cnt);
			break;
		case 7:
			pat_end = FieldReader.readUnsignedLongArray(bb, locp_cnt);
			break;
		case 8:
			// Five string arrays follow, each with locp_cnt entries.
			pat_file = FieldReader.readVariableLengthStringArray(bb, locp_cnt);
			break;
		case 9:
			pat_lbl = FieldReader.readVariableLengthStringArray(bb, locp_cnt);
			break;
		case 10:
			file_uid = FieldReader.readVariableLengthStringArray(bb, locp_cnt);
			break;
		case 11:
			atpg_dsc = FieldReader.readVariableLengthStringArray(bb, locp_cnt);
			break;
		case 12:
			src_id = FieldReader.readVariableLengthStringArray(bb, locp_cnt);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 90
		bb.put((byte) 1);
		bb.put((byte) 90);
		// After type bytes 1 and 90, writeFields gets FIELDS and fieldsRead and decides which
		// indexes it passes to writeField.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedByte(bb, cont_flg);
			break;
		case 1:
			FieldReader.writeUnsignedShort(bb, psr_indx);
			break;
		case 2:
			FieldReader.writeVariableLengthString(bb, psr_nam);
			break;
		case 3:
			FieldReader.writeUnsignedByte(bb, opt_flg);
			break;
		case 4:
			FieldReader.writeUnsignedShort(bb, totp_cnt);
			break;
		case 5:
			FieldReader.writeUnsignedShort(bb, locp_cnt);
			break;
		case 6:
			// copyOf fits each array to exactly locp_cnt entries, padding with 0 or null or
			// dropping extras; with locp_cnt 3 and pat_end {5, 9}, the values 5, 9 and 0 are
			// written.
			FieldReader.writeUnsignedLongArray(bb, locp_cnt, Arrays.copyOf(pat_bgn, locp_cnt));
			break;
		case 7:
			FieldReader.writeUnsignedLongArray(bb, locp_cnt, Arrays.copyOf(pat_end, locp_cnt));
			break;
		case 8:
			FieldReader.writeVariableLengthStringArray(bb, locp_cnt, Arrays.copyOf(pat_file, locp_cnt));
			break;
		case 9:
			FieldReader.writeVariableLengthStringArray(bb, locp_cnt, Arrays.copyOf(pat_lbl, locp_cnt));
			break;
		case 10:
			FieldReader.writeVariableLengthStringArray(bb, locp_cnt, Arrays.copyOf(file_uid, locp_cnt));
			break;
		case 11:
			FieldReader.writeVariableLengthStringArray(bb, locp_cnt, Arrays.copyOf(atpg_dsc, locp_cnt));
			break;
		case 12:
			FieldReader.writeVariableLengthStringArray(bb, locp_cnt, Arrays.copyOf(src_id, locp_cnt));
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Pattern Sequence Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Orders by toString text; a null argument returns -1, placing this record first.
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
		value.append(" cont_flg=").append(cont_flg);
		value.append(" psr_indx=").append(psr_indx);
		value.append(" psr_nam=").append(psr_nam);
		value.append(" opt_flg=").append(opt_flg);
		value.append(" totp_cnt=").append(totp_cnt);
		value.append(" locp_cnt=").append(locp_cnt);
		// Arrays print in full, so the output can hold more or fewer entries than locp_cnt.
		value.append(" pat_bgn=").append(Arrays.toString(pat_bgn));
		value.append(" pat_end=").append(Arrays.toString(pat_end));
		value.append(" pat_file=").append(Arrays.toString(pat_file));
		value.append(" pat_lbl=").append(Arrays.toString(pat_lbl));
		value.append(" file_uid=").append(Arrays.toString(file_uid));
		value.append(" atpg_dsc=").append(Arrays.toString(atpg_dsc));
		value.append(" src_id=").append(Arrays.toString(src_id));
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("cont_flg");
		atts.add("psr_indx");
		atts.add("psr_nam");
		atts.add("opt_flg");
		atts.add("totp_cnt");
		atts.add("locp_cnt");
		atts.add("pat_bgn");
		atts.add("pat_end");
		atts.add("pat_file");
		atts.add("pat_lbl");
		atts.add("file_uid");
		atts.add("atpg_dsc");
		atts.add("src_id");
		// Each array attribute is tied to locp_cnt as its size field; totp_cnt appears only as a
		// plain attribute.
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		arrayIndexFields.put("pat_bgn", "locp_cnt");
		arrayIndexFields.put("pat_end", "locp_cnt");
		arrayIndexFields.put("pat_file", "locp_cnt");
		arrayIndexFields.put("pat_lbl", "locp_cnt");
		arrayIndexFields.put("file_uid", "locp_cnt");
		arrayIndexFields.put("atpg_dsc", "locp_cnt");
		arrayIndexFields.put("src_id", "locp_cnt");
		// Registers the type in the DataRecordTypeList singleton with the attribute order and the
		// size map.
		DataRecordTypeList.getInstance().addType(new DataRecordType(PSR.class, "PSR", "Pattern Sequence Record", "spry.ui.stdf.CreatePSR", atts, arrayIndexFields));
	}

	static {
		// Runs when the class is initialised, so PSR is registered before its first instance
		// exists.
		addType();
	}
}

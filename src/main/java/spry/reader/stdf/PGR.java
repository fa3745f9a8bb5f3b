/*
 * Holds a Pin Group Record: a group index, a name, a count and up to that many PMR indexes. The
 * count indx_cnt, not the array length, bounds what getPmr_indx(int) returns and what is written;
 * setPmr_indx(int[]) is the one setter that changes both together. Reading stops when the buffer
 * is empty, as in the other records, and the array is sized by the count read just before it. The
 * static initializer registers the type together with its array-to-count link.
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
 * Pin Group Record (STDF REC_TYP 1, REC_SUB 62).
 */
public class PGR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "PGR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 4;

	private int grp_indx;
	private String grp_nam;
	private int indx_cnt;
	/**
	 * Starts empty, and setPmr_indx(int[]) turns null into an empty array, so the setters never
	 * leave it null.
	 */
	private int[] pmr_indx = new int[0];

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public PGR() {
	}

	public int getGrp_indx() {
		return grp_indx;
	}

	public void setGrp_indx(int newValue) {
		this.grp_indx = newValue;
	}

	public String getGrp_nam() {
		return grp_nam;
	}

	public void setGrp_nam(String newValue) {
		this.grp_nam = newValue;
	}

	public int getIndx_cnt() {
		return indx_cnt;
	}

	public void setIndx_cnt(int newValue) {
		this.indx_cnt = newValue;
	}

	public int getPmr_indx(int index) {
		// Bounds come from indx_cnt, and entries past the array read as 0. With indx_cnt 3 and a
		// 1-element array, index 2 gives 0 and index 3 throws.
		if (index < 0 || index >= indx_cnt) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return index < pmr_indx.length ? pmr_indx[index] : 0;
	}

	public int[] getPmr_indx() {
		// Returns the record's own array, so writes through it change the record.
		return pmr_indx;
	}

	public void setPmr_indx(int index, int newValue) {
		// Grows the array to index + 1 with zero padding but leaves indx_cnt alone, so a value at
		// or past indx_cnt is neither returned by getPmr_indx(int) nor written until the count is
		// raised.
		if (index >= pmr_indx.length) {
			pmr_indx = Arrays.copyOf(pmr_indx, index + 1);
		}
		pmr_indx[index] = newValue;
	}

	/** Sets the array and its count indx_cnt. */
	public void setPmr_indx(int[] newValue) {
		this.pmr_indx = newValue == null ? new int[0] : newValue;
		this.indx_cnt = pmr_indx.length;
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
			grp_indx = FieldReader.readUnsignedShort(bb);
			break;
		case 1:
			grp_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 2:
			indx_cnt = FieldReader.readUnsignedShort(bb);
			break;
		case 3:
			// Sized by indx_cnt from case 2, so the fields must be read in order.
			pmr_indx = FieldReader.readUnsignedShortArray(bb, indx_cnt);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 62
		bb.put((byte) 1);
		bb.put((byte) 62);
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedShort(bb, grp_indx);
			break;
		case 1:
			FieldReader.writeVariableLengthString(bb, grp_nam);
			break;
		case 2:
			FieldReader.writeUnsignedShort(bb, indx_cnt);
			break;
		case 3:
			// copyOf pads with zeros or cuts to indx_cnt, so exactly that many indexes are
			// written; indx_cnt 4 over {7, 9} writes 7, 9, 0, 0.
			FieldReader.writeUnsignedShortArray(bb, indx_cnt, Arrays.copyOf(pmr_indx, indx_cnt));
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Pin Group Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		// A null argument gives -1; otherwise records are ordered by their toString text, which
		// includes the array contents.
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
		value.append(" grp_indx=").append(grp_indx);
		value.append(" grp_nam=").append(grp_nam);
		value.append(" indx_cnt=").append(indx_cnt);
		value.append(" pmr_indx=").append(Arrays.toString(pmr_indx));
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("grp_indx");
		atts.add("grp_nam");
		atts.add("indx_cnt");
		atts.add("pmr_indx");
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		// Links pmr_indx to indx_cnt, the count field that sizes it.
		arrayIndexFields.put("pmr_indx", "indx_cnt");
		DataRecordTypeList.getInstance().addType(new DataRecordType(PGR.class, "PGR", "Pin Group Record", "spry.ui.stdf.CreatePGR", atts, arrayIndexFields));
	}

	static {
		addType();
	}
}

/*
 * Holds a Master Results Record of four fields: a finish time in seconds, a one-character
 * disposition code and two variable-length descriptions. readRecord fills the fields in order
 * until the buffer runs out and records in fieldsRead how many it saw. writeRecord writes the type
 * header, then hands FIELDS, fieldsRead and writeField to FieldReader.writeFields. The finish-date
 * helpers convert between the seconds value and java.util.Date, and the static initializer
 * registers the type when the class loads.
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
 * Master Results Record (STDF REC_TYP 1, REC_SUB 20).
 */
public class MRR implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getRecordType and used as the prefix of toString.
	 */
	private final String recordType = "MRR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 4;

	/**
	 * Seconds since the epoch, held as an unsigned 32-bit value in a long; the date getters treat
	 * 0 as unset.
	 */
	private long finish_t;
	private String disp_cod;
	private String usr_desc;
	private String exc_desc;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient, so neither the record position nor the source file is part of the serialized
	 * form.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public MRR() {
	}

	public long getFinish_t() {
		return finish_t;
	}

	public void setFinish_t(long newValue) {
		this.finish_t = newValue;
	}

	public String getDisp_cod() {
		return disp_cod;
	}

	public void setDisp_cod(String newValue) {
		this.disp_cod = newValue;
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

	/** FINISH_T as a date; the epoch when it is not set. */
	public Date getFinishDate() {
		Date d = getFinishDateWithoutDefault();
		return d == null ? new Date(0) : d;
	}

	/** FINISH_T as a date, null when it is not set (0). */
	public Date getFinishDateWithoutDefault() {
		// Seconds become milliseconds, so finish_t 60 gives the Date 60000 ms after the epoch.
		return finish_t == 0 ? null : new Date(finish_t * 1000L);
	}

	public void setFinishDate(Date date) {
		// Division truncates, so 1500 ms stores 1. A null date stores 0, which the getters treat
		// as unset.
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
		// Reset first, so a reread record counts only the fields this buffer holds; a field that
		// is not reached keeps its earlier value.
		fieldsRead = 0;
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			finish_t = FieldReader.readUnsignedInt(bb);
			break;
		case 1:
			// DISP_COD is read as a fixed one-character string.
			disp_cod = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 2:
			usr_desc = FieldReader.readVariableLengthString(bb);
			break;
		case 3:
			exc_desc = FieldReader.readVariableLengthString(bb);
			break;
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 20
		bb.put((byte) 1);
		bb.put((byte) 20);
		// fieldsRead keeps its default of FIELDS unless readRecord has run, so a record built in
		// code offers all four fields for writing.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			FieldReader.writeUnsignedInt(bb, finish_t);
			break;
		case 1:
			FieldReader.writeFixedLengthString(bb, disp_cod, 1);
			break;
		case 2:
			FieldReader.writeVariableLengthString(bb, usr_desc);
			break;
		case 3:
			FieldReader.writeVariableLengthString(bb, exc_desc);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return "Master Results Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		// A null argument gives -1; otherwise records are ordered by their toString text, so MRRs
		// with equal fields compare as 0.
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
		// Null strings print as "null".
		StringBuilder value = new StringBuilder(recordType);
		value.append(" finish_t=").append(finish_t);
		value.append(" disp_cod=").append(disp_cod);
		value.append(" usr_desc=").append(usr_desc);
		value.append(" exc_desc=").append(exc_desc);
		return value.toString();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("finish_t");
		atts.add("disp_cod");
		atts.add("usr_desc");
		atts.add("exc_desc");
		DataRecordTypeList.getInstance().addType(new DataRecordType(MRR.class, "MRR", "Master Results Record", "spry.ui.stdf.CreateMRR", atts));
	}

	static {
		addType();
	}
}

/*
 * Represents a record with no fields beyond its type bytes 20 and 20. Reading consumes nothing,
 * and writing puts only those two bytes. Loading the class registers the type with an empty
 * attribute set.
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
 * End Program Section Record (STDF REC_TYP 20, REC_SUB 20).
 */
public class EPS implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "EPS";

	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	public EPS() {
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/** The record has no fields. */
	@Override
	public void readRecord(ByteBuffer bb) {
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 20, subtype 20
		bb.put((byte) 20);
		// Subtype 20 again; the two type bytes are the whole content written.
		bb.put((byte) 20);
	}

	@Override
	public String getDescription() {
		return "End Program Section Record";
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		// toString is the type name alone, so any two EPS records compare as equal.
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
		return recordType;
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		// The attribute set stays empty because the record has no fields.
		DataRecordTypeList.getInstance().addType(new DataRecordType(EPS.class, "EPS", "End Program Section Record", "spry.ui.stdf.CreateEPS", atts));
	}

	static {
		addType();
	}
}

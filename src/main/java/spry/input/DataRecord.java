package spry.input;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A record of a tester data file (an STDF record or the like) that can read
 * itself from and write itself to a byte buffer.
 */
public interface DataRecord extends Serializable {

	/**
	 * Reads the fields of the record; the buffer is positioned after the
	 * 4-byte record header and has its byte order set.
	 */
	void readRecord(ByteBuffer bb);

	/**
	 * Writes the record type and sub type bytes, then the fields.
	 */
	void writeRecord(SaveInfo saveInfo, ByteBuffer bb);

	/** 1-based position of the record in its file. */
	int getRecordNumber();

	void setRecordNumber(int recordNumber);

	/** The short name of the record type, e.g. "PTR". */
	String getRecordType();

	String getDescription();

	DataFile getSourceFile();

	void setSourceFile(DataFile sourceFile);
}

package spry.input;

import java.nio.ByteBuffer;

/**
 * Bytes of an input file that could not be read as a record (corrupt or
 * unknown data skipped while reading). Saving it writes nothing.
 */
public class SkippedDataRecord implements DataRecord {
	private static final long serialVersionUID = 1L;

	private long offset;
	private byte[] bytes;
	private transient int recordNumber;
	private transient DataFile sourceFile;

	public SkippedDataRecord() {
		this(-1, new byte[0]);
	}

	/**
	 * @param offset
	 *            offset in the file of the first skipped byte
	 * @param bytes
	 *            the skipped bytes
	 */
	public SkippedDataRecord(long offset, byte[] bytes) {
		this.offset = offset;
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public int getLength() {
		return bytes.length;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** Keeps the rest of the buffer as the skipped bytes. */
	@Override
	public void readRecord(ByteBuffer bb) {
		bytes = new byte[bb.remaining()];
		bb.get(bytes);
	}

	/** Skipped bytes are not saved. */
	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	@Override
	public String getRecordType() {
		return "SKIPPED";
	}

	@Override
	public String getDescription() {
		return "Skipped " + bytes.length + " bytes" + (offset >= 0 ? " at offset " + offset : "");
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}

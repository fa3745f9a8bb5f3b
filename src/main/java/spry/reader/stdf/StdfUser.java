package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

/**
 * Decodes raw STDF records for a StdfReader.
 */
public interface StdfUser {

	/**
	 * Create and read the record of the given type.
	 * @param length REC_LEN
	 * @param recTyp REC_TYP
	 * @param recSub REC_SUB
	 * @param body the record bytes after the header, in the file's byte order
	 * @param offset byte offset of the record in the file
	 * @return the record, or null if the type is unknown
	 */
	DataRecord processRecord(int length, short recTyp, short recSub, ByteBuffer body, long offset);

	/** @return true once the MRR has been seen */
	boolean isFinished();

	void finish();
}

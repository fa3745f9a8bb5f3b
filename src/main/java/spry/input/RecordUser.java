package spry.input;

/**
 * Receives the records of a data source, in file order.
 */
public interface RecordUser {

	/**
	 * @param record the record
	 * @param offset byte offset of the record in its source, or -1 for a record made by the program
	 */
	void processRecord(DataRecord record, long offset);

	/** Called once when the source has no more records. */
	void finish();
}

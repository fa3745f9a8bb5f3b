package spry.input;

/**
 * Decides whether a RecordSaver writes a record.
 */
public interface SaverExcludeFilter {

	/** @return true to write the record, false to leave it out */
	boolean includeRecord(DataRecord dr);
}

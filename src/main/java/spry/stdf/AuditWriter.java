package spry.stdf;

import java.util.List;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

/**
 * Makes the audit trail record (ATR) written when edited data is saved.
 */
public interface AuditWriter {

	/**
	 * @param editedRecords the records the user created or edited
	 * @return the ATR describing the edits, or null if there is nothing to record
	 */
	ATR createAuditRecord(List<DataRecord> editedRecords);
}

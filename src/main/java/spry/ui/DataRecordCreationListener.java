package spry.ui;

import spry.input.DataRecord;

/**
 * Told when a {@link DataRecordCreator} has finished: the record was created
 * (or saved), or the user cancelled.
 */
public interface DataRecordCreationListener {

	/**
	 * @param wasCreated true if the user created or saved the record, false if cancelled
	 * @param newRecord the new record, or null when cancelled
	 */
	void creationFinished(boolean wasCreated, DataRecord newRecord);
}

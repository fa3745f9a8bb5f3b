package spry.ui;

import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;

/**
 * Lets a user give the values of a new DataRecord, or edit an existing one.
 */
public interface DataRecordCreator {

	/** Makes a new, empty record of the creator's record class. */
	void createNewRecord() throws IllegalAccessException, InstantiationException;

	/** The record being created or edited. */
	DataRecord getNewRecord();

	/** Shows the form; listeners are told when the user is done. */
	void run() throws Exception;

	/** Sets the record to edit instead of a new one. */
	void setRecord(DataRecord record);

	/** The data store the record belongs to; it supplies known field values. */
	void setDataStore(RecordBasedDataStore dataStore);

	void setEditing(boolean editing);

	void addCreationListener(DataRecordCreationListener listener);
}

package spry.model;

import java.util.Collection;
import java.util.Iterator;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * A data store backed by the raw records of its data files.
 */
public interface RecordBasedDataStore extends DataStore {

	void addListener(DataStoreListener listener);

	void clear();

	int getRecordCount();

	DataRecord getRecord(int index);

	Iterator<DataRecord> getRecords();

	/**
	 * @param type the internal record type id
	 * @return the number of records of that type
	 */
	int getTypeCount(byte type);

	DataRecord getRecordByType(byte type, int row);

	void insertRecord(DataRecord dataRecord, int insertAtIndex);

	void updateRecord(DataRecord record);

	int deleteRecords(Collection<DataRecord> primaryDeleteRecords, boolean removeDependents);

	/**
	 * @return the values a user may choose for a field of a new record, or null if any value is allowed
	 */
	Collection<String> getAvailableValues(String fieldName, DataRecordType recordType);
}

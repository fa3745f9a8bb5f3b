package spry.stdf;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;

/**
 * The records of one STDF file in file order, with their test results kept in result tables.
 */
public interface RecordList extends TestResultHolder {

	/**
	 * @param dr the record
	 * @param partIndex index of the part of a test result, -1 for other records
	 */
	void add(DataRecord dr, int partIndex) throws IOException;

	/** @return the record at the 0-based index, or null */
	DataRecord getRecord(int index);

	/**
	 * @param protoRecords objects to fill in for test results, by record type id (may be null)
	 */
	DataRecord getRecord(int index, Map<Integer, DataRecord> protoRecords);

	DataRecord getRecordByType(byte typeId, int row);

	int getTypeCount(byte typeId);

	int getRecordCount();

	Iterator<DataRecord> getRecords();

	List<DataRecord> getSubList(int from, int to);

	RecordTable getRecordTable();

	/** Store the changed values of a record read from this list. */
	void updateRecord(DataRecord record);

	/** All records have been added. */
	void finishedAdding();

	void clear();

	void setConditionList(List<TestConditionSet> conditions);

	void setPartResultHolder(PartResultHolder holder);

	void setTestHolder(TestHolder holder);

	void setTestFilter(TestFilter filter);

	ResultsForTest<PartInsertion, Test> getResults(PartInsertion part);

	TestResult getResultForPart(PartInsertion part, Test test);

	TestResult getResultForPart(Test test, PartInsertion part);

	/** Store a result whose value was changed for the part. */
	void changeResult(TestResult result, PartInsertion part);
}

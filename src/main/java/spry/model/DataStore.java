package spry.model;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.util.ErrorStore;

/**
 * Loaded test data: lot insertions with their parts, tests, results and summaries, read from one or
 * more data files.
 */
public interface DataStore extends DataHolder, Comparable<DataStore> {

	/**
	 * @return the names of all test conditions found in the data
	 */
	Set<String> getAllConditionNames();

	int getDataFileCount();

	DataFile getDataFile(int index);

	List<LotInsertion> getLotInsertions();

	PartResultHolder getPartResultHolder();

	TestHolder getTestHolder();

	TestResultHolder getTestResultHolder();

	BinSummaryHolder getBinSummaryHolder();

	TestBinMapping getTestBinMapping();

	WaferMapConfiguration getWaferMapConfiguration();

	ErrorStore getErrors();

	/**
	 * @param errorString receives the reason when saving is not allowed
	 * @return whether the data can be saved
	 */
	boolean isSaveAllowed(StringBuffer errorString);

	/**
	 * Write the data of one data file to a stream.
	 * @param output the output stream
	 * @param df the data file to write
	 */
	void save(OutputStream output, DataFile df);

	/**
	 * Merge another data store into this one.
	 * @param ds the data store to merge
	 * @param deleteSuperseded whether records replaced by newer ones are deleted
	 * @return the merged data store
	 */
	DataStore mergeDataStore(DataStore ds, boolean deleteSuperseded);

	void deleteTests(Collection<Test> tests);

	void recreateSummaries(boolean createSiteSummaries);

	boolean isSummariesRecreated();
}

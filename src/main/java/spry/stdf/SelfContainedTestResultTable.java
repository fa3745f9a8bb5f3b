/*
 * Stores each test result as an 8-byte record: a part index whose top bit carries the pass flag,
 * followed by the float result. When writing, records from the PTR table are regrouped by test
 * index. Small tables are grouped in per-test lists in memory, and large ones in per-test
 * temporary files that are merged into the output stream. As each test's block is written, its
 * index and record count are appended to testIndices, which writeIndexFile saves as JSON beside
 * the cache file. Reading decodes the same layout and resolves parts through partResultHolder,
 * while FTR, MPR and STR tables are handed to the superclass on both paths.
 */
package spry.stdf;

import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.MinimalTestResult;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.SimpleTestResult;
import spry.model.test.TestResult;
import spry.reader.stdf.FTR;
import spry.reader.stdf.STR;
import spry.util.FileUtils;

/**
 * Test result table in which the part, the pass flag and the result are all
 * contained in one record - 8 bytes in total.
 * Passing is stored in the upper bit of the part index, so only the lower
 * 31 bits are available for the part index itself.
 */
public class SelfContainedTestResultTable extends TestResultTable {
	

	private static final long serialVersionUID = 1L;
	
	//30 million
	private long MAX_RESULTS_FOR_IN_MEMORY_SORTING = 30000000l;
	/**
	 * Maps each FTR, STR and MPR table given to the constructor to a fresh record of the matching
	 * type, keyed by table identity.
	 */
	Map<PartResultTable<?>, DataRecord> standardObjs;
	
	
	/**
	 * When true, writeRecords writes nothing and returns 0, and isWriteIndex reports false.
	 */
	private boolean useExisting = false;
	
	public SelfContainedTestResultTable(PTRTable p, FTRTable f, MPRTable m,
			STRTable s, DataFile df, Date timestamp, PartResultHolder prh, 
			boolean nonPersistentFile) throws IOException {
		super(p,f,m,s, df, timestamp, nonPersistentFile);
		standardObjs = Maps.newHashMap();
		standardObjs.put(f,new FTR());
		standardObjs.put(s,new STR());
		standardObjs.put(m,new MPRResult());
		// Used by getResultsFromTable to turn the stored part index back into a PartInsertion.
		this.partResultHolder = prh;

		
	}

	@Override
	protected int getRecordSize() {
		// A 4-byte int holding the part index and pass flag, then a 4-byte float result.
		return 8;
	}
	
	@Override
	protected void getResultsFromTable(int first, int last, ResultsForTest<Test, PartInsertion> results,
			PartResultTable<?> resultTable, Test test) {
		// These tables are matched by reference and keep the superclass record layout, so only
		// other tables are decoded here.
		if (resultTable == ftr || resultTable == mpr || resultTable == str) {
			super.getResultsFromTable(first, last, results, resultTable, test);
			return;
		}
	
		int couldNotReadCount = 0;
		for (int i = first; i < last; i++) {
			// Failed reads are counted rather than aborting. Only the first failure is logged with
			// its index, and a total is logged afterwards when more than one failed.
			if (!cache.getRecord(i, dest)) {
				couldNotReadCount++;
				if (couldNotReadCount == 1)
					logger.info("Could not read TestResultTable at index " + i);
			} else {
				int partIndex = bb.getInt(0);
				// For example, a stored 0x80000005 gives passed true and part 5, while 0x00000005
				// gives passed false and part 5.
				boolean passed = (partIndex & 0b1000_0000_0000_0000_0000_0000_0000_0000) != 0;
				//clear passing and failing bit from partIndex to get true value
				partIndex = partIndex & 0b0111_1111_1111_1111_1111_1111_1111_1111;
				PartInsertion part = this.partResultHolder.getResult(partIndex);
				float result = bb.getFloat(4);
				TestResult tr = new SimpleTestResult(test, part, result, passed);
				if (tr != null)
					results.addResult(part, tr);
				
			}
		}
		if (couldNotReadCount > 1)
			logger.info("Could not read " + couldNotReadCount
					+ " test result records from cache");
	}
	
	
	/*
	 * Results of small tables are grouped by test in memory; larger ones go
	 * through one temporary file per test that is merged into the output.
	 */
	@Override
	protected int writeRecords(
			PartResultTable<? extends DataRecord> table, DataOutputStream os, int writeIndex) 
	{

		synchronized (this) {
			if (useExisting)
				return 0;
			
			if (table == null)
				return writeIndex;
			// Expected execution counts per test index. They presize the in-memory lists and, on
			// the file path, give the largest test index.
			Map<Integer, Long> testCounts = makeTestCounts();
			if (table == ftr || table == mpr || table == str) {
				return super.writeRecords(table, os, writeIndex);
			} else {
				// Up to the threshold, all results are held in memory at once. Above it, each
				// test's results are spilled to its own temporary file.
				if (totalResults<=MAX_RESULTS_FOR_IN_MEMORY_SORTING) {
					Map<Integer, List<MinimalTestResult>> testRecordLists = Maps.newHashMap();
					return writeRecords((PTRTable) table, os, writeIndex, 
							makeInMemoryAddRecordFunc(testCounts, testRecordLists),
							makeInMemoryOutputRecordsFunc(testRecordLists), null);
				} else {
				
					Map<Integer, File> testOutputFiles = Maps.newLinkedHashMap();
					Map<Integer, DataOutputStream> testStreams = Maps.newLinkedHashMap();
					// With no counts this is -1, so the stream array in makeInFileAddRecordFunc
					// has length 0 and every lookup goes through the maps.
					int maxIndex = testCounts.keySet().stream().mapToInt (i -> i).max().orElse(-1);
					return writeRecords((PTRTable) table, os, writeIndex, 
							makeInFileAddRecordFunc(testOutputFiles, testStreams, maxIndex),
							makeInFileOutputFunc(testOutputFiles, testStreams), standardObjs.get(table));
				}
			}
		}
		
	}
	

	/**
	 * Tests without a complete summary, or a missing summary list, simply leave no entry, so
	 * callers must handle absent keys.
	 */
	private Map<Integer, Long> makeTestCounts() {
		Map<Integer, Long> testCounts = Maps.newHashMap();
		if (getSummaryList() == null)
			return testCounts;
		for (Test test : getSummaryList().getTests()) {
			if (test == null)
				continue;
			BasicSummary<?> bs = getSummaryList().getCompleteSummary(test);
			if (bs != null) {
				testCounts.put(test.getIndex(), (long)bs.getExecutions());
			}
		}
		return testCounts;
	}
	
	private Consumer<DataOutputStream> makeInFileOutputFunc(Map<Integer, File> testOutputFiles, 
			Map<Integer, DataOutputStream> outputStreams) {
		// Streams are closed first so buffered bytes reach disk before file lengths are read. Each
		// count is the file length divided by 8, and the LinkedHashMap order makes the appended
		// index entries line up with the merged blocks.
		return (os) -> {
			try {
				for (DataOutputStream dos : outputStreams.values())
					if (dos!=null)
						dos.close();
				int size = getRecordSize();
				for (Map.Entry<Integer, File> fileEntry : testOutputFiles.entrySet()) {
					long entries = fileEntry.getValue().length() / size;
					testIndices.append(fileEntry.getKey(), (int)entries);
				}
				long totalBytes = FileUtils.mergeFiles(os, testOutputFiles.values(), true);
				logger.fine("Total bytes merged is " + totalBytes);
			} catch (IOException io) {throw new UncheckedIOException(io);}
		};
	}
	
	protected Consumer<MinimalTestResult> makeInFileAddRecordFunc(Map<Integer, File> testOutputFiles, 
			Map<Integer, DataOutputStream> testStreams, int maxIndex) {
		
		
		// Array cache indexed by test index that avoids map lookups. Tests with an index above
		// maxIndex always use the maps.
		DataOutputStream[] streams = new DataOutputStream[maxIndex+1];
		
		return (result) -> {
			if (result == null)
				return;
			try {
				DataOutputStream ds = result.testIndex < streams.length ? streams [result.testIndex] : null;
				if (ds == null) {
					// On a test's first result, a temporary file and a buffered stream are created
					// and remembered in both maps. IOException is rethrown unchecked.
					ds = testStreams.computeIfAbsent(result.testIndex, (t) -> {
						File f = testOutputFiles.computeIfAbsent(result.testIndex, test->makeTestFile(test));
						try {
							return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
						} catch (IOException io1) {throw new UncheckedIOException(io1);}
					});
					if (result.testIndex < streams.length)
						streams[result.testIndex]=ds;
				}
				writeResult(ds, result.partIndex, result.result, result.passed);
			} catch (IOException io){throw new UncheckedIOException(io);}
		};
	}
	
	static Random random = new Random();
	private static File makeTestFile(Integer testIndex) {
		try {
			// A random suffix keeps names distinct across tests.
			return File.createTempFile("trttest", Long.toString(random.nextLong()));
		} catch (IOException io) {throw new UncheckedIOException(io);}
	}

	private int writeRecords(PTRTable table, 
			DataOutputStream os, int writeIndex, Consumer<MinimalTestResult> addRecord, 
			Consumer<DataOutputStream> mergeResults, DataRecord standardObject) {
				// The table pushes every record through addRecord, and only afterwards does
				// mergeResults write the grouped output. writeIndex is returned unchanged.
				table.readAllRecords(addRecord);
				mergeResults.accept(os);
				return writeIndex;
	}

	protected Consumer<DataOutputStream> makeInMemoryOutputRecordsFunc(Map<Integer, List<MinimalTestResult>> testRecordLists) {
		return (os) -> {
			try {
				// Each test's records are written as one contiguous block, and its count is
				// appended right after it, so testIndices follows write order.
				for (Map.Entry<Integer,List<MinimalTestResult>> t : testRecordLists.entrySet()) {
					for (MinimalTestResult tr : t.getValue()) {
						writeResult(os, tr.partIndex, tr.result, tr.passed);
					}
					this.testIndices.append(t.getKey(), t.getValue().size());
				}
			} catch (IOException io) {throw new UncheckedIOException(io);}
			// Releases the buffered results once they have been written.
			testRecordLists.clear();
		};
	}
	
	protected Consumer<MinimalTestResult> makeInMemoryAddRecordFunc(Map<Integer, Long> testCounts,
			Map<Integer, List<MinimalTestResult>> testRecordLists) {
		return (result) -> {
			if (result == null)
				return;
			List<MinimalTestResult> testResults = testRecordLists.get(result.testIndex);
			if (testResults == null) {
				try {
					Long count = testCounts == null ? null : testCounts.get(result.testIndex);
					// Presized to the expected execution count, or 1 when the count is unknown.
					testResults = new ArrayList<MinimalTestResult>(count == null ? 1 : count.intValue());
					testRecordLists.put(result.testIndex, testResults);
				} catch (NullPointerException n) {n.printStackTrace();}
			}
			// The list keeps its own copy rather than the instance handed in by the table reader.
			MinimalTestResult copy = new MinimalTestResult(result);
			testResults.add(copy);
		};
	}
	
	/**
	 * Writes partIndex with its upper bit set iff the result passed, followed by the float result.
	 */
	private void writeResult(DataOutputStream os, int partIndex, float result, boolean passed) throws IOException {
		// For example, part 5 passed is written as 0x80000005, and failed as 0x00000005. Only
		// indices 0 to 2^31-1 survive the round trip.
		int modPartIndex = passed ? partIndex | 0b1000_0000_0000_0000_0000_0000_0000_0000 :
			 partIndex & 0b0111_1111_1111_1111_1111_1111_1111_1111;
		os.writeInt(modPartIndex);
		os.writeFloat(result);
	}

	@Override
	protected boolean isWriteIndex() {
		if (useExisting)
			return false;
		return true;
	}

	@Override
	protected void writeIndexFile() throws IOException {
		File indexFile = makeIndexFile();
		Gson gson = new Gson();
		// The per-test index and count list is serialized as JSON so readers can find each test's
		// block.
		String indexGson = gson.toJson(testIndices);
		BufferedWriter writer = new BufferedWriter(new FileWriter(indexFile));
		writer.write(indexGson);
		writer.close();
	}
	
	private File makeIndexFile() {
		// The index file sits beside the cache file, named after it with ".index" added.
		return new File(cache.getFile().getParent(), cache.getFile().getName() + ".index");
	}


}

/*
 * Builds and queries a per-test index of result records held in four part-result tables.
 * finishedAdding scans each table in turn and groups the row numbers of its results by test. It
 * writes those row numbers as ints into the cache file and appends each test's count to
 * testIndices, whose pairs getResults later uses as a first/exclusive-last range of cache
 * positions. getResults reads each stored row number back from the cache and fetches the record
 * from the table picked by the test's type. The shared dest array and bb buffer are reused for
 * every read and write, so that work runs under the instance lock.
 */
package spry.stdf;

import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.util.IndexRange;
import spry.util.Pair;

/**
 * TestResultTable is used to store and retrieve results of tests on parts during STDF processing. 
 * It uses a file for storage.
 * TestResultTables is not usable until it has its paired FixedRecordCache which holds the data.
 * The cache holds a table of indices into the PartResultTables.
 *
 */
public class TestResultTable implements Serializable {
	private static final long serialVersionUID = 1L;

    
    /**
     * With the default size, each cache record is a single int: the row number of a result within
     * one of the part-result tables.
     */
    private static final short RECORD_SIZE = 4;  //an index from testResultTable into one of the partRecordTables
    
    /**
     * A FixedRecordCache used to hold the data.
     */
	protected transient FixedRecordCache cache;
    
    protected transient PTRTable ptr;
    protected transient FTRTable ftr; 
    protected transient MPRTable mpr;
    protected transient STRTable str;
    
    protected transient PartResultHolder partResultHolder;
    /**
     * Maps a test index to a pair of cache positions; getResults reads from first up to, but not
     * including, second.
     */
    protected IndexRange<Integer> testIndices = new IndexRange<Integer>();
    
    protected static Logger logger = Logger.getLogger("spry.stdf");
    /**
     * dest and bb share storage, so a cache read into dest can be read back through bb.getInt(0).
     */
    protected byte [] dest = null;
    protected ByteBuffer bb;

    /**
     * Set only by finishedAdding after the index file has been written.
     */
    private boolean isComplete = false;
    
    /**
     * Sum of the executions in every complete summary, added up in finishedAdding.
     */
    protected long totalResults = 0;

    
    public TestResultTable(PTRTable p, FTRTable f, MPRTable m, STRTable s, DataFile df, Date timestamp, boolean nonPersistentFile) throws IOException {
    	// The buffer is sized from getRecordSize so that a subclass returning a larger size gets a
    	// matching buffer.
    	dest = new byte[getRecordSize()];
    	bb = ByteBuffer.wrap(dest);
    	ptr = p;
    	ftr = f;
    	mpr = m;
    	str = s;
    	
    	// The cache file is named after the source file, or "randomGen" when there is no data file
    	// or source file, and uses the ".trt" suffix.
    	cache = new FixedRecordCache(getRecordSize(), 50000, (df != null && df.getSourceFile() != null) ? df.getSourceFile().getName() : "randomGen" , ".trt", nonPersistentFile);
		
    	if (cache.getFile().exists()) {
    		logger.fine("Cache exists with size " + cache.getFile().length());
    	}
    }
    
	protected int getRecordSize() {
		return RECORD_SIZE;
	}
    
    public Collection<Integer> getTests() {
        return testIndices.getKeys();
    }
	
	/**
	 * Reads cache records first through last-1; each one holds a row number into resultTable. A
	 * failed read is logged and skipped, and a null record adds nothing.
	 */
	protected void getResultsFromTable(int first, int last, ResultsForTest<Test, PartInsertion> results, PartResultTable<?> resultTable, Test test) {
		for (int i = first; i < last; i++) {
			if (cache.getRecord(i, dest) == false) {
				logger.info("Could not read TestResultTable at index " + i);
			}
			else {
				int index = bb.getInt(0);
    			TestResult record = (TestResult)resultTable.getRecord(index, null, null); 
    			if (record != null) {  //sometimes the results can be missing
	    			results.addResult(record.getPart(), record);
    			}
    		}
		}
	}

	public ResultsForTest<Test, PartInsertion> getResults(Test test) {
		ResultsForTest<Test, PartInsertion> results = new ResultsForTest<Test, PartInsertion>(test);
    	synchronized(this) {
	        bb.clear();
	        Pair<Integer, Integer> indices = testIndices.get(test.getIndex());  
	        if (indices != null) {
		        PartResultTable<?> resultTable = null;
		        // Checked before ParametricTest, so a test that matches both types reads from mpr.
		        if (test instanceof MultipleParametricTest) {
		        	resultTable = mpr;
		        }
		        else if (test instanceof ParametricTest) { 
		        	resultTable = ptr;
		        }
		        else if (test instanceof FunctionalTest) {
		        	resultTable = ftr;
		        }
		        else {
		        	resultTable = str;
		        }
		        getResultsFromTable(indices.first.intValue(), indices.second.intValue(), results, resultTable, test);
		        // If ptr produced nothing for this range, the same cache positions are tried
		        // against mpr and then against ftr.
		        if (resultTable == ptr && results.getResults().size() == 0) {
		        	getResultsFromTable(indices.first.intValue(), indices.second.intValue(), results, mpr, test);
		        	if (results.getResults().size() == 0) {
		        		getResultsFromTable(indices.first.intValue(), indices.second.intValue(), results, ftr, test);
		        	}
		        }
	        }
	        else {
	        	//this can happen if there are no tests for this test number
	        	logger.fine("index is null from testIndices for test index " + test.getIndex() + ", test indices has size " + testIndices.size() + ".  Maybe the test had no data?");
	        }
    	}
        return results;
	}
	
	protected BasicSummaryList<TesterHeadSite> getSummaryList() {
		return partResultHolder.getBasicSummaryList();
	}
	
	/**
	 * Needs a PartResultHolder with a summary list; without one it only logs and the table never
	 * becomes complete.
	 */
	public void finishedAdding() throws IOException {
		if (getPartResultHolder() == null || getPartResultHolder().getBasicSummaryList() == null) {
			logger.info("Null list found in TestResultTable");
		}
		else {
			BasicSummaryList<TesterHeadSite> summaryList = getSummaryList();
			Collection<Test> tests = summaryList.getTests();
			Iterator<Test> iter = tests.iterator();
			while(iter.hasNext()) {
				Test test = iter.next();
				BasicSummary<TesterHeadSite> bs = summaryList.getCompleteSummary(test);
				if (bs != null) {
					totalResults += bs.getExecutions();
				}
			}
			
			try {
		        // Overwrites the cache file. Tables are written in the order ptr, ftr, mpr, str,
		        // so each table's entries follow the entries of the tables before it.
		        DataOutputStream os = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(cache.getFile())));

		        int nextIndex = 0;
		        nextIndex = writeRecords(ptr, os, nextIndex);
		        nextIndex = writeRecords(ftr, os, nextIndex);
		        nextIndex = writeRecords(mpr, os, nextIndex);
		        nextIndex = writeRecords(str, os, nextIndex);
	
			    os.close();
			    
			    if (isWriteIndex()) {
			    	writeIndexFile();
			    }
			}
			catch (IOException i) {
				i.printStackTrace();
				throw i;
			}
			catch (UncheckedIOException u) {
				// writeRecords wraps IOException in UncheckedIOException; unwrapping it here
				// rethrows the checked exception to callers.
				throw u.getCause();
			}
		    setComplete();
		}
	}
	
	protected boolean isWriteIndex() {
		return false;
	}

	protected void writeIndexFile() throws IOException {
	}
	
	/**
	 * Returns writeIndex plus the number of row numbers written. A null table leaves the count
	 * unchanged.
	 */
	protected int writeRecords(PartResultTable<? extends DataRecord> table, DataOutputStream os, int writeIndex) {
		synchronized(this) {
			if (table == null) {
				return writeIndex;
			}
			
	 	    boolean foundNullRecord = false;
	 	    int index = 0;
	 	    Map<Test, List<Integer>> testRecordLists = Maps.newHashMap();
	 	    try {
		 	    while (!foundNullRecord) {
		 	    	// The scan stops at the first row that returns null, so any rows after a gap
		 	    	// are never indexed.
		 	    	TestResult result = (TestResult)table.getRecord(index, null, null);
		 	    	if (result == null) {
		 	    		foundNullRecord = true;
		 	    	}
		 	    	else {
		 	    		// ignore parts that did not complete
		 	    		if (!result.isCompleteResultNotValid()) {
			 	    		Test test = result.getTest();
			 	    		
			 	    		if (test != null) {
			 	    			List<Integer> testResults = testRecordLists.get(test);
			 	    			if (testResults == null) {
			 	    				testResults = new ArrayList<Integer>();
			 	    				testRecordLists.put(test, testResults);
			 	    			}
			 		    		testResults.add(index);
			 	    		}
		 	    		}
			 	    	// Example: rows 0..2 with tests A, B, A give A→[0,2] and B→[1].
			 	    	index++;
		 	    	}
		 	    }
		 	    
		 	    // When the record size is 8, each row number is followed by a zero int, so every
		 	    // record keeps its width.
		 	    boolean pad = getRecordSize() == 8;  //8-byte records pad each index with a zero int
	 	    	// HashMap iteration leaves the order of tests in the file unspecified. Each test's
	 	    	// row numbers are still written together, in ascending order.
	 	    	for(Map.Entry<Test, List<Integer>> t : testRecordLists.entrySet()) {
	 	    		List<Integer> values = t.getValue();
	 	    		for(Integer value : values) {
	 	    			os.writeInt(value);
	 	    			if (pad) {
	 	    				os.writeInt(0);
	 	    			}
	 	    		}

	 	    		// Adds this test's count to its entry in testIndices; getResults later reads
	 	    		// the matching range of cache positions.
	 	    		testIndices.append(t.getKey().getIndex(), values.size());  
		 	    	writeIndex += values.size();
	 	        }
	 	    	testRecordLists.clear();
		 	}
		 	catch (IOException i) {
		 		i.printStackTrace();
		 		throw new UncheckedIOException(i);
		 	}
	 	    
	 	    return writeIndex;
		}
	}


	public PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}


	public void setPartResultHolder(PartResultHolder partResultHolder) {
		this.partResultHolder = partResultHolder;
	}
    
	/**
	 * Closes the cache and drops the tables and the holder, so getResults cannot read any data
	 * after this call.
	 */
	public void clear() {
		testIndices.clear();
        cache.close();
        ptr = null;
        mpr = null;
        ftr = null;
        str = null;
        
        partResultHolder = null;
	}


	/**
	 * Synchronized, so a thread that checks completion sees the value written by setComplete.
	 */
	public synchronized boolean isComplete() {
		return isComplete;
	}


	public synchronized void setComplete() {
		this.isComplete = true;
	}
}

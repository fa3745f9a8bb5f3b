/*
 * Stores the records of one data file and answers record, part and test queries on them. add sends
 * test results with ids 24 to 27 to their per-type PartResultTable and logs each one in the
 * RecordTable, which keeps order, type and row within the type. Other records go to the
 * RecordTable and, when saveRecords is set, to its per-type object lists. Reads go from a record
 * index through the RecordTable to the type's table or list, and notePartRecord keeps each part's
 * record range so that getResults scans only that span. Three caches (the last part's results, up
 * to 16 per-test result sets and the TestResultTable) are dropped by resultsChanged whenever
 * results change, and they are rebuilt on demand.
 */
package spry.stdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.SkippedDataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.STR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * The records of one STDF file. The RecordTable keeps the order and type of every record;
 * plain records are kept as objects, test results (PTR, MPR, FTR, STR) go to disk-backed
 * PartResultTables. Once all records are added, a TestResultTable indexes the results by test
 * (at once, or on first use when its build is deferred).
 */
public class DefaultRecordList implements RecordList {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("spry.stdf");

	/**
	 * These must equal the ids that StdfRecordTypes gives PTR, MPR, FTR and STR, because getTable
	 * and the switch in add rely on them.
	 */
	private static final byte PTR_ID = 24;
	private static final byte MPR_ID = 25;
	private static final byte FTR_ID = 26;
	private static final byte STR_ID = 27;

	/** Number of per-test result sets kept in memory. */
	private static final int CACHED_TESTS = 16;

	private DataFile dataFile;
	private boolean saveParts;
	private boolean saveRecords;
	/**
	 * When false, finishedAdding tries to build the test index at once; when true, the index is
	 * built on first use by getAllResultsForTest.
	 */
	private boolean deferTestResultTableBuild;

	private RecordTable recordTable;
	private PTRTable ptrTable;
	private MPRTable mprTable;
	private FTRTable ftrTable;
	private STRTable strTable;
	private TestResultTable testResultTable = null;

	private PartResultHolder partResultHolder;
	private TestFilter testFilter;

	/**
	 * Set by finishedAdding; getTestResultTable builds nothing until this is true.
	 */
	private boolean finished = false;

	/** first and last record index of the results of each part, by part index */
	private int[] partFirstRecord = new int[0];
	/**
	 * Both arrays grow together in notePartRecord, and -1 marks a part with no stored result.
	 */
	private int[] partLastRecord = new int[0];

	/**
	 * One-entry cache for getResults, matched by identity of the part object.
	 */
	private PartInsertion lastPart = null;
	private ResultsForTest<PartInsertion, Test> lastPartResults = null;

	/**
	 * Access-ordered LinkedHashMap (the third constructor argument is true) whose
	 * removeEldestEntry keeps at most CACHED_TESTS entries; putting a 17th test evicts the one
	 * used least recently.
	 */
	private Map<Test, ResultsForTest<Test, PartInsertion>> testResults =
		new LinkedHashMap<Test, ResultsForTest<Test, PartInsertion>>(CACHED_TESTS, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Test, ResultsForTest<Test, PartInsertion>> eldest) {
				return size() > CACHED_TESTS;
			}
		};

	public DefaultRecordList(DataFile df, boolean saveParts, boolean saveRecords, boolean deferTestResultTableBuild)
		throws IOException {
		this.dataFile = df;
		this.saveParts = saveParts;
		this.saveRecords = saveRecords;
		this.deferTestResultTableBuild = deferTestResultTableBuild;
		// Name handed to the FTR table; it falls back to "randomGen" when there is no data file or
		// no source file.
		String name = df != null && df.getSourceFile() != null ? df.getSourceFile().getName() : "randomGen";
		recordTable = new RecordTable(df);
		ptrTable = new PTRTable(df);
		mprTable = new MPRTable(df);
		ftrTable = new FTRTable(name);
		strTable = new STRTable(df);
	}

	@Override
	public synchronized void add(DataRecord dr, int partIndex) throws IOException {
		if (dr == null || dr instanceof SkippedDataRecord) {
			return;
		}
		byte typeId = StdfRecordTypes.getIdForClass(dr.getClass());
		// A type id of 0 or less means the class is not a known record type, so the record is
		// logged and dropped.
		if (typeId <= 0) {
			logger.info("Record of unknown type " + dr.getClass().getName() + " not stored");
			return;
		}
		int recordNumber = dr.getRecordNumber();
		PartResultTable<?> table = getTable(typeId);
		if (table != null) {
			// With saveParts off, test results are dropped entirely and never entered in the
			// RecordTable, so record indexes then count only plain records.
			if (!saveParts) {
				return;
			}
			// Adding after finishedAdding reopens the table, so late results can still be stored.
			if (table.isFinishedAdding()) {
				table.reopenForAdding();
			}
			switch (typeId) {
			case PTR_ID:
				// A PTRResult is copied into a fresh PTR before it is stored, while a plain PTR is
				// stored as it is; MPR and FTR below follow the same pattern.
				PTR ptr = dr instanceof PTRResult ? ((PTRResult) dr).copyIntoPtr(new PTR()) : (PTR) dr;
				if (ptr.getTest() == null) {
					logger.info("PTR " + recordNumber + " without test not stored");
					return;
				}
				ptrTable.add(ptr, partIndex, recordNumber);
				break;
			case MPR_ID:
				MPR mpr = dr instanceof MPRResult ? ((MPRResult) dr).copyIntoMpr(new MPR()) : (MPR) dr;
				if (mpr.getTest() == null) {
					logger.info("MPR " + recordNumber + " without test not stored");
					return;
				}
				mprTable.add(mpr, partIndex, recordNumber);
				break;
			case FTR_ID:
				FTR ftr = dr instanceof FTRResult ? ((FTRResult) dr).copyIntoFtr(new FTR()) : (FTR) dr;
				if (ftr.getTest() == null) {
					logger.info("FTR " + recordNumber + " without test not stored");
					return;
				}
				ftrTable.add(ftr, partIndex, recordNumber);
				break;
			// Only STR_ID reaches this branch, since getTable returns a non-null table only for
			// the four result ids.
			default:
				STR str = (STR) dr;
				if (str.getTest() == null) {
					logger.info("STR " + recordNumber + " without test not stored");
					return;
				}
				strTable.add(str, partIndex, recordNumber);
				break;
			}
			// The record is logged in the RecordTable only after its type table has accepted it,
			// so a result without a test leaves no entry; the new record's index is then
			// getRecordCount() - 1.
			recordTable.add(dr);
			notePartRecord(partIndex, recordTable.getRecordCount() - 1);
			// Any new result makes the cached part and test results stale.
			resultsChanged();
		} else {
			recordTable.add(dr);
			if (saveRecords) {
				// Without saveRecords, only recordTable.add runs for a plain record;
				// getRecordOfType later reads plain objects from these per-type lists.
				recordTable.getListByType(StdfRecordTypes.getTypeClass(typeId)).add(dr);
			}
		}
	}

	/**
	 * Widens the known record range of a part so that it includes recordIndex; negative part
	 * indexes are ignored.
	 */
	private void notePartRecord(int partIndex, int recordIndex) {
		if (partIndex < 0) {
			return;
		}
		if (partIndex >= partFirstRecord.length) {
			// Grows to at least twice the old length plus 16: from length 0, part 5 gives 16
			// slots; from 16, part 40 gives max(41, 48) = 48. New slots start at -1.
			int size = Math.max(partIndex + 1, partFirstRecord.length * 2 + 16);
			int oldSize = partFirstRecord.length;
			partFirstRecord = Arrays.copyOf(partFirstRecord, size);
			partLastRecord = Arrays.copyOf(partLastRecord, size);
			Arrays.fill(partFirstRecord, oldSize, size, -1);
			Arrays.fill(partLastRecord, oldSize, size, -1);
		}
		// Both ends are compared rather than assumed, so records of a part that arrive out of
		// index order still widen the range correctly.
		if (partFirstRecord[partIndex] < 0 || recordIndex < partFirstRecord[partIndex]) {
			partFirstRecord[partIndex] = recordIndex;
		}
		if (recordIndex > partLastRecord[partIndex]) {
			partLastRecord[partIndex] = recordIndex;
		}
	}

	/**
	 * Null means a plain record; callers use this to choose between a PartResultTable and the
	 * RecordTable lists.
	 */
	private PartResultTable<?> getTable(byte typeId) {
		switch (typeId) {
		case PTR_ID:
			return ptrTable;
		case MPR_ID:
			return mprTable;
		case FTR_ID:
			return ftrTable;
		case STR_ID:
			return strTable;
		default:
			return null;
		}
	}

	@Override
	public DataRecord getRecord(int index) {
		return getRecord(index, null);
	}

	@Override
	public synchronized DataRecord getRecord(int index, Map<Integer, DataRecord> protoRecords) {
		if (index < 0 || index >= recordTable.getRecordCount()) {
			return null;
		}
		// The RecordTable maps a global index to a type id and a row within that type, and a type
		// of 0 or less gives null.
		byte type = recordTable.getRecordType(index);
		if (type <= 0) {
			return null;
		}
		return getRecordOfType(type, recordTable.getTypeTableIndex(index), protoRecords);
	}

	@Override
	public synchronized DataRecord getRecordByType(byte typeId, int row) {
		// Bounds are checked against the RecordTable's count for the type, so a row past that
		// count gives null.
		if (typeId <= 0 || row < 0 || row >= recordTable.getTypeCount(typeId)) {
			return null;
		}
		return getRecordOfType(typeId, row, null);
	}

	private DataRecord getRecordOfType(byte type, int typeIndex, Map<Integer, DataRecord> protoRecords) {
		// When the caller supplies prototypes, the one keyed by the type id as an int is passed on
		// to the result table.
		DataRecord proto = protoRecords == null ? null : protoRecords.get((int) type);
		PartResultTable<?> table = getTable(type);
		if (table != null) {
			return table.getRecord(typeIndex, proto, null);
		}
		List<DataRecord> list = recordTable.getListsByType().get(StdfRecordTypes.getTypeClass(type));
		if (list == null || typeIndex < 0 || typeIndex >= list.size()) {
			return null;
		}
		return list.get(typeIndex);
	}

	@Override
	public synchronized int getTypeCount(byte typeId) {
		// Negative ids give 0 without asking the RecordTable.
		return typeId < 0 ? 0 : recordTable.getTypeCount(typeId);
	}

	@Override
	public synchronized int getRecordCount() {
		return recordTable.getRecordCount();
	}

	@Override
	public Iterator<DataRecord> getRecords() {
		// The iterator re-reads getRecordCount on every hasNext and is locked only inside each
		// call. Records added during iteration are therefore visited, and next may return null for
		// an index with no readable record; remove is the unsupported Iterator default.
		return new Iterator<DataRecord>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < getRecordCount();
			}

			@Override
			public DataRecord next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getRecord(next++);
			}
		};
	}

	@Override
	public synchronized List<DataRecord> getSubList(int from, int to) {
		// Clamps the range to [max(0, from), min(to, count)) and skips null records, so the list
		// can be shorter than to - from; from -3 and to 10 with 5 records reads indexes 0 to 4.
		int end = Math.min(to, getRecordCount());
		List<DataRecord> list = new ArrayList<>(Math.max(0, end - from));
		for (int i = Math.max(0, from); i < end; i++) {
			DataRecord dr = getRecord(i);
			if (dr != null) {
				list.add(dr);
			}
		}
		return list;
	}

	@Override
	public RecordTable getRecordTable() {
		return recordTable;
	}

	@Override
	public synchronized void updateRecord(DataRecord record) {
		if (record == null) {
			return;
		}
		byte type = StdfRecordTypes.getIdForClass(record.getClass());
		PartResultTable<?> table = getTable(type);
		if (table == null) {
			// plain records are kept as objects and are already changed
			return;
		}
		// Result tables keep their rows apart from the passed object, so the stored row has to be
		// found and rewritten.
		int typeIndex = findTypeIndex(type, table, record);
		if (typeIndex < 0) {
			logger.info("Could not find record " + record.getRecordNumber() + " to update");
			return;
		}
		// For each result type, setRecord and put are both called with the same row; a record of
		// any other class is logged and returns without clearing the caches.
		if (record instanceof PTRResult) {
			ptrTable.setRecord((PTRResult) record, typeIndex);
			ptrTable.put(typeIndex, (PTRResult) record);
		} else if (record instanceof MPRResult) {
			mprTable.setRecord((MPRResult) record, typeIndex);
			mprTable.put(typeIndex, (MPRResult) record);
		} else if (record instanceof FTRResult) {
			ftrTable.setRecord((FTRResult) record, typeIndex);
			ftrTable.put(typeIndex, (FTRResult) record);
		} else if (record instanceof STR) {
			strTable.setRecord((STR) record, typeIndex);
			strTable.put(typeIndex, (STR) record);
		} else {
			logger.info("Record " + record.getRecordNumber() + " of class " + record.getClass().getName()
				+ " cannot be stored in its result table");
			return;
		}
		resultsChanged();
	}

	/** @return the row of the result in its table, found by its record number, or -1 */
	private int findTypeIndex(byte type, PartResultTable<?> table, DataRecord record) {
		// Fast path: record number n is first tried as RecordTable index n - 1 (record 12 is
		// checked at index 11). It is accepted only if that index has the same type and the stored
		// result has the same record number; otherwise every row of the type is scanned, linear in
		// the count.
		int recordNumber = record.getRecordNumber();
		int candidate = recordNumber - 1;
		if (candidate >= 0 && candidate < recordTable.getRecordCount() && recordTable.getRecordType(candidate) == type) {
			int typeIndex = recordTable.getTypeTableIndex(candidate);
			if (isSameResult(table.getRecord(typeIndex, null, null), record)) {
				return typeIndex;
			}
		}
		int count = recordTable.getTypeCount(type);
		for (int i = 0; i < count; i++) {
			if (isSameResult(table.getRecord(i, null, null), record)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSameResult(DataRecord stored, DataRecord record) {
		// Matches by identity or by equal record number; a null stored row never matches.
		return stored != null && (stored == record || stored.getRecordNumber() == record.getRecordNumber());
	}

	@Override
	public synchronized void finishedAdding() {
		// If any table throws IOException, the error is logged and the tables after it in this
		// block are not finished, but the list is still marked finished.
		try {
			recordTable.finishedAdding();
			ptrTable.finishedAdding();
			mprTable.finishedAdding();
			ftrTable.finishedAdding();
			strTable.finishedAdding();
		} catch (IOException io) {
			logger.warning("Error finishing record tables: " + io);
		}
		finished = true;
		resultsChanged();
		// Building here also needs a PartResultHolder; without one, the index is built by the
		// first getTestResultTable call after setPartResultHolder.
		if (!deferTestResultTableBuild) {
			getTestResultTable();
		}
	}

	/** Forget the cached results and the test index; they are made again when needed. */
	private void resultsChanged() {
		lastPart = null;
		lastPartResults = null;
		testResults.clear();
		// The old index is cleared before being dropped, so the next getTestResultTable builds a
		// fresh one.
		if (testResultTable != null) {
			testResultTable.clear();
			testResultTable = null;
		}
	}

	private TestResultTable getTestResultTable() {
		// On an IOException the field stays null, and the next call tries to build the index
		// again.
		if (testResultTable == null && finished && partResultHolder != null) {
			try {
				TestResultTable trt = new SelfContainedTestResultTable(ptrTable, ftrTable, mprTable, strTable, dataFile,
					new Date(), partResultHolder, true);
				trt.finishedAdding();
				testResultTable = trt;
			} catch (IOException io) {
				logger.warning("Could not build the test result table: " + io);
			}
		}
		return testResultTable;
	}

	@Override
	public synchronized ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test test) {
		// A cache hit also marks the test as recently used in the access-ordered map.
		ResultsForTest<Test, PartInsertion> results = testResults.get(test);
		if (results != null) {
			return results;
		}
		TestResultTable trt = getTestResultTable();
		// An empty result set is returned here but not cached, so once the index exists, later
		// calls fetch the real results.
		if (trt == null || test == null) {
			return new ResultsForTest<Test, PartInsertion>(test);
		}
		results = trt.getResults(test);
		testResults.put(test, results);
		return results;
	}

	@Override
	public synchronized void forgetResultsForTest(Test test) {
		testResults.remove(test);
	}

	@Override
	public synchronized ResultsForTest<PartInsertion, Test> getResults(PartInsertion part) {
		// The same part object, with no change since the last call, returns the cached set.
		if (part != null && part == lastPart && lastPartResults != null) {
			return lastPartResults;
		}
		ResultsForTest<PartInsertion, Test> results = new ResultsForTest<PartInsertion, Test>(part);
		if (part == null) {
			return results;
		}
		int partIndex = part.getIndex();
		// The default range is the whole RecordTable, used when the part index is negative or
		// beyond the tracked arrays; a tracked part with no results gets last = -1, so the loop
		// runs zero times.
		int first = 0;
		int last = recordTable.getRecordCount() - 1;
		if (partIndex >= 0 && partIndex < partFirstRecord.length) {
			if (partFirstRecord[partIndex] < 0) {
				last = -1;
			} else {
				first = partFirstRecord[partIndex];
				last = partLastRecord[partIndex];
			}
		}
		// The part index is also passed to the table as a filter on rows; null means no part
		// filter.
		Integer partFilter = partIndex >= 0 ? Integer.valueOf(partIndex) : null;
		for (int i = first; i <= last; i++) {
			byte type = recordTable.getRecordType(i);
			PartResultTable<?> table = getTable(type);
			if (table == null) {
				continue;
			}
			DataRecord dr = table.getRecord(recordTable.getTypeTableIndex(i), null, partFilter);
			if (!(dr instanceof TestResult)) {
				continue;
			}
			TestResult tr = (TestResult) dr;
			PartInsertion resultPart = tr.getPart();
			// A result counts for the part if it holds the same part object or, for a non-negative
			// index, a part with the same index.
			boolean samePart = resultPart == part || (partIndex >= 0 && resultPart != null && resultPart.getIndex() == partIndex);
			Test test = tr.getTest();
			// The test filter, when set, matches on test number and name; results without a test
			// are skipped.
			if (samePart && test != null && (testFilter == null || testFilter.match(test.getNumber(), test.getName()))) {
				results.addResult(test, tr);
			}
		}
		lastPart = part;
		lastPartResults = results;
		return results;
	}

	@Override
	public TestResult getResultForPart(PartInsertion part, Test test) {
		if (part == null || test == null) {
			return null;
		}
		return getResults(part).getResult(test);
	}

	@Override
	public TestResult getResultForPart(Test test, PartInsertion part) {
		// Same lookup with the arguments in the other order.
		return getResultForPart(part, test);
	}

	@Override
	public synchronized void changeResult(TestResult result, PartInsertion part) {
		if (result instanceof TestResultList) {
			// A list result is changed one element at a time, each with the same part.
			for (TestResult wrapped : ((TestResultList) result).getResults()) {
				changeResult(wrapped, part);
			}
		} else if (result instanceof DataRecord) {
			updateRecord((DataRecord) result);
		} else if (result != null && part != null) {
			// a summary result (e.g. from the test index): change the stored result of the part
			TestResult stored = getResultForPart(part, result.getTest());
			// Only a stored PTRResult takes the new value; other kinds of stored result are left
			// as they are.
			if (stored instanceof PTRResult) {
				((PTRResult) stored).setResult(result.getResultValue());
				updateRecord((PTRResult) stored);
			}
		}
	}

	@Override
	public synchronized void clear() {
		// Caches are dropped before the tables are closed and cleared. The per-part ranges and the
		// holder are reset too, so no test index can be built until a new holder is set.
		resultsChanged();
		recordTable.close();
		ptrTable.clear();
		mprTable.clear();
		ftrTable.clear();
		strTable.clear();
		partFirstRecord = new int[0];
		partLastRecord = new int[0];
		partResultHolder = null;
	}

	@Override
	public synchronized void setConditionList(List<TestConditionSet> conditions) {
		ptrTable.setConditionList(conditions);
		mprTable.setConditionList(conditions);
		ftrTable.setConditionList(conditions);
		strTable.setConditionList(conditions);
	}

	@Override
	public synchronized void setPartResultHolder(PartResultHolder holder) {
		this.partResultHolder = holder;
		ptrTable.setPartResultHolder(holder);
		mprTable.setPartResultHolder(holder);
		ftrTable.setPartResultHolder(holder);
		strTable.setPartResultHolder(holder);
		// An index that is already built gets the new holder as well; setting a holder does not
		// build an index by itself.
		if (testResultTable != null) {
			testResultTable.setPartResultHolder(holder);
		}
	}

	@Override
	public synchronized void setTestHolder(TestHolder holder) {
		ptrTable.setTestHolder(holder);
		mprTable.setTestHolder(holder);
		ftrTable.setTestHolder(holder);
		strTable.setTestHolder(holder);
	}

	@Override
	public synchronized void setTestFilter(TestFilter filter) {
		this.testFilter = filter;
		// Only the per-part cache depends on the filter; per-test results are not filtered and
		// stay cached.
		lastPart = null;
		lastPartResults = null;
	}

	@Override
	public String toString() {
		return "DefaultRecordList " + (dataFile == null ? "" : dataFile.getName()) + " " + getRecordCount() + " records";
	}
}

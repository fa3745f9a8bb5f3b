package spry.reader.stdf;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.RecordSaver;
import spry.input.RecordUser;
import spry.input.SaveInfo;
import spry.input.TesterDataSource;
import spry.model.ActualLotInsertion;
import spry.model.DataHolder;
import spry.model.DataStore;
import spry.model.DataStoreListener;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.WaferMapConfiguration;
import spry.model.bin.Bin;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.HardBin;
import spry.model.bin.ProgramBinList;
import spry.model.bin.SoftBin;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestBinMapping;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.model.test.TestResultList;
import spry.model.util.ExceptionHandlerManager;
import spry.stdf.DefaultRecordList;
import spry.stdf.PTRResult;
import spry.stdf.RecordList;
import spry.stdf.StdfDataStoreMerger;
import spry.util.Counter;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class StdfDataStore implements RecordBasedDataStore, Comparable<DataStore>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Soft bin number used when a part rebinned to fail has no single candidate bin; it is also
	 * passed to the test-to-bin mapping.
	 */
	private static final int NEW_FAIL_BIN = 254;

	List<ActualLotInsertion> insertionList = new ArrayList<ActualLotInsertion>();

	private RecordList recordList;

	private transient HashSet<DataStoreListener> listeners = new HashSet<DataStoreListener>();

	private DataFile dataFile;

	private TesterDataSource sg = null;

	private TestBinMapping testBinMapping = new TestBinMapping();

	private Logger logger = Logger.getLogger("spry.reader.stdf");

	private ErrorStore parseErrors = new ErrorStore(logger);

	private long totalTestedCount = 0L;

	private boolean summariesRecreated = false;

	private boolean saveParts = true;

	private boolean saveRecords = true;

	private boolean deferTestResultTableBuild = false;

	/**
	 * Set only when the source reports finishedAdding while a record list exists. From then on,
	 * finished parts are rebinned rather than feeding the test-to-bin mapping.
	 */
	boolean finishedOriginalLoad = false;

	private Set<String> allConditionNames = new TreeSet<String>();

	/**
	 * Create a StdfDataStore from a source file
	 * @param f the file to be used as a data source
	 */
	public StdfDataStore(DataFile f)
	{
		this(f, null);
	}

	public StdfDataStore(DataFile f, TesterDataSource pe)
	{
		this(f, pe, null, true, true, null);
	}

	/**
	 * Create a StdfDataStore from a source file, Pipeline data source, and various data filters
	 * @param f the file to be used as a data source
	 * @param proc the Pipeline object passed to Pipeline.getData()
	 * @param keepTestFilter eliminates all records not referring to these tests
	 * @param saveParts flag that indicates whether part information should be stored
	 * @param saveRecords flag that indicates whether all records should be kept in memory
	 * @param parseErrors the error store to use, or null to create a new one
	 */
	public StdfDataStore(DataFile f, TesterDataSource proc, TestFilter keepTestFilter, boolean saveParts,
		boolean saveRecords, ErrorStore parseErrors)
	{
		this(f, proc, keepTestFilter, saveParts, saveRecords, false, parseErrors);
	}

	/**
	 * The flags must be set before initialize, which builds the record list from saveParts,
	 * saveRecords and deferTestResultTableBuild. The filter is registered only on a supplied
	 * source.
	 */
	public StdfDataStore(DataFile f, TesterDataSource proc, TestFilter keepTestFilter, boolean saveParts,
		boolean saveRecords, boolean deferTestResultTableBuild, ErrorStore parseErrors)
	{
		this.dataFile = f;
		this.sg = proc;
		this.saveParts = saveParts;
		this.saveRecords = saveRecords;
		this.deferTestResultTableBuild = deferTestResultTableBuild;

		if (sg != null && keepTestFilter != null)
		{
			sg.registerTestFilter(keepTestFilter);
		}
		this.parseErrors = parseErrors == null ? new ErrorStore(logger) : parseErrors;

		initialize();
	}

	public StdfUser getStdfUser()
	{
		return sg instanceof StdfUser ? (StdfUser) sg : null;
	}

	public RecordUser getRecordUser()
	{
		return sg instanceof RecordUser ? (RecordUser) sg : null;
	}

	public void initDefaultGenerator()
	{
		StdfDataStoreGenerator sgl = new StdfDataStoreGenerator(dataFile);
		sgl.setErrorStore(parseErrors);
		sg = sgl;
	}

	/**
	 * Initialize the Pipeline generator, and register appropriate Pipeline event handlers.
	 */
	public void initialize()
	{
		if (sg == null) {
			initDefaultGenerator();
		}
		sg.registerNewLotListener(receiveLotInsertion);
		sg.registerProgressListener(pc -> {
			if (pc.getPropertyName().equals("finishedAdding")) {
				if (recordList != null) {
					recordList.finishedAdding();
					finishedOriginalLoad = true;
					testBinMapping.mergeBinCandidates();
				}
			}
		});
		sg.registerFinishDeviceListener(getPartFinishedHandler());
		sg.registerNewTotalTestedListener(pr -> totalTestedCount = (Long)pr.first);
		sg.registerSetConditionListener(this::setCondition);
		// Conditions reset at each new device, so they never carry over from one part to the next.
		sg.registerStartNewDeviceListener(pi -> {clearCurrentConditions();});
		sg.registerNewTestResultListener(tr -> {
			if (tr != null) {
				// Each result takes the condition that is current when it arrives.
				tr.setTestConditionN(0, currentCondition);
				if (tr.getTest() != null) {
					tr.getTest().addTestCondition(currentCondition);
				}
			}
		});

		sg.registerNewTestListener(t -> {
				t.setProgram(getLotInsertion().getProgram());
				getLotInsertion().getTestList().addTest(t);
			});
		recreateRecordList();
		allConditionNames.add("");
		addNewCondition(TestConditionSet.emptyTestCondition);
	}

	private Map<String, TestConditionSet> allKnownConditions = new LinkedHashMap<String, TestConditionSet>();
	private List<TestConditionSet> conditionList = new ArrayList<TestConditionSet>();
	private TestConditionSet currentCondition = TestConditionSet.emptyTestCondition;
	private Set<TestConditionSet> conditionsSinceLastClear = Sets.newTreeSet();

	/**
	 * The index is the number of known conditions before this one, so the first gets 0.
	 */
	private void addNewCondition(TestConditionSet tcs)
	{
		tcs.setIndex(allKnownConditions.size());
		allKnownConditions.put(tcs.toString(), tcs);
		conditionList.add(tcs);
	}

	private void clearCurrentConditions()
	{
		currentCondition = TestConditionSet.emptyTestCondition;
		conditionsSinceLastClear.clear();
		conditionsSinceLastClear.add(currentCondition);
	}

	/**
	 * The name "CLEAR" resets conditions. Any other name is added onto the current set, so values
	 * build up until cleared or until the next device.
	 */
	private void setCondition(String name, String value)
	{
		if (name.equals("CLEAR")) {
			clearCurrentConditions();
		} else {
			allConditionNames.add(name);
			TestConditionSet temp = currentCondition.addConditionValue(name, value);
			setCondition(temp);
		}
	}

	/**
	 * Conditions are keyed by their text, so equal sets share one instance and one index.
	 */
	private void setCondition(TestConditionSet tempCondition)
	{
		String ccsString = tempCondition.toString();
		TestConditionSet existingTC = allKnownConditions.get(ccsString);
		if (existingTC == null) {
			addNewCondition(tempCondition);
			currentCondition = tempCondition;
		} else {
			currentCondition = existingTC;
		}
		conditionsSinceLastClear.add(currentCondition);
	}

	/**
	 * Get set of all labels of all test conditions available in the current data store
	 * @return set of condition names; none of them may be applied to the test results
	 */
	@Override
	public Set<String> getAllConditionNames()
	{
		return allConditionNames;
	}

	/**
	 * Check to see if file contains WCR and XY coordinates for wafer map
	 * @return whether file contains WCR and XY coordinates
	 */
	public boolean isWaferData()
	{
		if (getLotInsertion() != null) {
			return getLotInsertion().isHasXYData();
		}
		return false;
	}

	/**
	 * Get the current/last lot--most files contain only one lot
	 * @return OBSOLETE slot for reference lot info
	 */
	public ActualLotInsertion getLotInsertion()
	{
		// Null until a lot arrives. Callers such as the holder getters and rebuildDataStore use
		// the result directly.
		if (insertionList == null || insertionList.size() == 0) {
			return null;
		}
		return insertionList.get(insertionList.size() - 1);
	}

	/**
	 * Acts only when the "Use Current Limits When Recreating Summaries" option is true. Pass/fail
	 * is recomputed from failed tests, ignoring tests marked as not affecting part fail.
	 */
	private void rebinReloadPart(PartInsertion part, LotInsertion lotInsertion)
	{
		HardBin hBin = part.getHardwareBin();
		boolean updatePartPf = NewOptionsManager.getInstance().optionIsTrue("Use Current Limits When Recreating Summaries");
		if (updatePartPf) {
			Collection<Test> failedTests = part.getFailedTests();
			boolean failedCountingTests = false;
			if (failedTests != null) {
				for (Test t : failedTests) {
					if (!t.isDoesNotAffectPartFail()) {
						failedCountingTests = true;
					}
				}
			}
			boolean passed = !failedCountingTests;

			// A passing part that was failed moves to the first passing soft bin, and to its hard
			// bin if one is linked. A failing part with no hard bin only gets its failed flag
			// updated.
			if (passed || hBin == null) {
				if (part.isFailed() && passed) {
					Optional<SoftBin> passBin = lotInsertion.getProgram().getBinList().getSoftwareBins().stream()
						.filter(sb->sb.isPassing()).findFirst();
					if (passBin.isPresent()) {
						part.setSoftwareBin(passBin.get());
						if (part.getSoftwareBin().getRelatedHardBin() != null) {
							part.setHardwareBin(part.getSoftwareBin().getRelatedHardBin());
						}
					}
				}
			} else if (hBin.isPassing() && !passed) {
				// Software bin should not be passing. Need to get one.
				SoftBin newSBin = getBinCandidateIfDefinitive(failedTests);
				// Falls back to soft bin NEW_FAIL_BIN when the failed tests do not point to one
				// definitive bin.
				if (newSBin == null) {
					newSBin = lotInsertion.getProgram().getBinList().getSoftwareBin(NEW_FAIL_BIN, true);
				}
				part.setSoftwareBin(newSBin);
				if (newSBin != null && newSBin.getRelatedHardBin() != null) {
					part.setHardwareBin(newSBin.getRelatedHardBin());
				}
			}
			part.setPartFailed(!passed);
		}
	}

	/**
	 * Returns a bin only when the counting tests yield exactly one candidate in total. The same
	 * bin seen twice also counts as two: tests A→{5} and B→{5} give null. Null tests, a null
	 * mapping, or only non-counting tests also give null.
	 */
	private SoftBin getBinCandidateIfDefinitive(Collection<Test> tests)
	{
		SoftBin candidate = null;
		if (testBinMapping != null && tests != null) {
			for (Test t : tests) {
				if (t.isDoesNotAffectPartFail()) {
					continue;
				}
				Set<SoftBin> candidates = testBinMapping.getBinCandidates(t);

				if (candidates != null) {
					for (SoftBin bin : candidates) {
						if (candidate == null) {
							candidate = bin;
						} else {
							// More than one candidate: cannot use this method to find failing soft bin
							return null;
						}
					}
				}
			}
		}
		return candidate;
	}

	/**
	 * Determine all records which must be rewritten to update indicated record
	 * @param record the reference record
	 * @return a List containing all top-level output records that must be rewritten to output updated data values
	 */
	public List<DataRecord> getDependentRecords(DataRecord record)
	{
		List<DataRecord> deps = new LinkedList<DataRecord>();

		if (record == null) {
			return deps;
		}
		if (record instanceof TestResult) {
			// TestResults all are output with their associated PRRs, so no special processing should be needed
			return deps;
		}
		String typeName = record.getRecordType();

		if (typeName.equals("PRR")) {
			PRR prr = (PRR) record;
			PIR pir = prr.getMatchedPIR();

			if (pir != null) {
				for (int recNum = pir.getRecordNumber(); recNum < prr.getRecordNumber(); recNum++) {
					DataRecord dr = getRecord(recNum);

					if (dr instanceof DTR) {
						deps.add(dr);
					}
					if (dr instanceof TestResult) {
						// Identity check, so results in the range that belong to other parts are
						// skipped.
						if (((TestResult) dr).getPart() == prr) { // This test result really belongs to this part
							deps.add(dr);
						}
					}
				}
				deps.add(pir);
				pir.setMatchedPrr(null);
				prr.setMatchedPIR(null);
			} else {
				// We lost the PIR
				ResultsForTest<PartInsertion, Test> partResults = prr.getPartResultList().getResults(prr);

				for (TestResult tr : partResults.getResults()) {
					if (tr instanceof TestResultList) {
						TestResultList trl = (TestResultList) tr;

						for (TestResult wrappedResult : trl.getResults()) {
							deps.add((DataRecord) wrappedResult);
						}
					} else {
						deps.add((DataRecord) tr);
					}
				}
				System.out.println("Did not find matched PIR for " + prr);
			}
		} else {
			if (typeName.equals("PIR")) {
				PIR pir = (PIR) record;

				if (pir.getMatchedPrr() != null) {
					deps.add(pir.getMatchedPrr());
					pir.getMatchedPrr().setMatchedPIR(null);
				}
			}
		}
		return deps;
	}

	/**
	 * Get the number of records of the specified type (used in iterating through typed records)
	 * @param type type to count
	 * @return the number of records of that type
	 */
	@Override
	public int getTypeCount(byte type)
	{
		return recordList.getTypeCount(type);
	}

	/**
	 * Get the flag that indicates whether part information should be stored as it is read
	 * @return the saveParts value
	 */
	public boolean isSaveParts()
	{
		return saveParts;
	}

	/**
	 * Set the flag that indicates whether part information should be stored as it is read
	 * @param saveParts the saveParts value
	 */
	public void setSaveParts(boolean saveParts)
	{
		this.saveParts = saveParts;
	}

	/**
	 * Get the flag that indicates whether all records should be kept in memory
	 * @return the saveRecords value
	 */
	public boolean isSaveRecords()
	{
		return saveRecords;
	}

	/**
	 * Set the flag that indicates whether all records should be kept in memory
	 * @param saveRecords the saveRecords value
	 */
	public void setSaveRecords(boolean saveRecords)
	{
		this.saveRecords = saveRecords;
	}

	/**
	 * The caller's collection gets all artificial tests added, so it must be modifiable, and
	 * artificial tests are always deleted too. Records may be listed several times, once per part;
	 * deleteRecords collapses them by record number.
	 */
	@Override
	public void deleteTests(Collection<Test> tests)
	{
		if (tests == null || tests.isEmpty()) {
			return;
		}
		// First, need to add any artificial tests
		List<Test> artificialTests = getTestHolder().getTestList().getTests().stream()
			.filter(t->t.isArtificial()).collect(Collectors.toList());
		tests.addAll(artificialTests);

		// Next, need to delete the test result records
		List<DataRecord> records = Lists.newArrayList();

		for (PartInsertion pi : getPartResultHolder().getParts()) {
			for (Test t : tests) {
				if (t instanceof DataRecord) {
					records.add((DataRecord) t);
				}
				TestResult tr = pi.getResultForTest(t);

				if (tr != null && tr instanceof DataRecord) {
					records.add((DataRecord) tr);
				}
			}
		}
		logger.info(String.format("Need to delete %d records", records.size()));
		deleteRecords(records, false);

		// Runs after the rebuild, so tests are removed from the rebuilt lot's test list.
		tests.stream().forEach(t->getTestHolder().getTestList().removeTest(t));
	}

	/**
	 * Expands dependents with a worklist; record numbers go into a sorted set, so duplicates count
	 * once.
	 */
	@Override
	public int deleteRecords(Collection<DataRecord> primaryDeleteRecords, boolean removeDependents)
	{
		if (recordList == null) {
			return 0;
		}
		Set<Integer> recordsToRemove = new TreeSet<Integer>();

		// Put the primary delete records in a set
		for (DataRecord dataRecord : primaryDeleteRecords) {
			List<DataRecord> recordsToGetDependents = new LinkedList<DataRecord>();
			recordsToRemove.add(dataRecord.getRecordNumber());

			if (removeDependents) {
				recordsToGetDependents.add(dataRecord);

				while (recordsToGetDependents.size() > 0) {
					DataRecord nextRecord = recordsToGetDependents.remove(0);
					Collection<DataRecord> deps = getDependentRecords(nextRecord);

					for (DataRecord record : deps) {
						recordsToRemove.add(record.getRecordNumber());
						recordsToGetDependents.add(record);
					}
				}
			}
		}

		logger.info("Reloading data");
		return rebuildDataStore(recordsToRemove, null, null, null);
	}

	@Override
	public void recreateSummaries(boolean createSiteSummaries)
	{
		StdfDataStoreMerger merger = new StdfDataStoreMerger(this);
		rebuildDataStore(merger.getOldSummaries(), merger.createSummaries(createSiteSummaries).iterator(), null, null);
		summariesRecreated = true;
	}

	/**
	 * Rebuild the data store from the original source, incorporating changes for bin merging and site expansion
	 * @param recordsToRemove set of record numbers to delete from STDF
	 * @param recordsToAppend iterator over records to add after original file--usually SBR, SDR, FTR, HBR
	 * @param mergedBinList bin list incorporating merged bins
	 * @param extendedSites maximum number of sites used in merged bin dataSets
	 * @return number of records deleted from original data
	 */
	public int rebuildDataStore(Set<Integer> recordsToRemove, Iterator<DataRecord> recordsToAppend,
		ProgramBinList mergedBinList, Counter extendedSites)
	{
		int removed = 0;
		RecordList oldRecords = recordList;
		Program oldProg = getLotInsertion().getProgram();
		Set<Test> limitChangedTests = oldProg.getTestList().getTests().stream().filter(t->t.isIgnoreLimits()).collect(Collectors.toSet());
		ProgramBinList oldBinList = oldProg.getBinList();

		// Clearing the source makes initialize create a default generator on dataFile, with new
		// listeners and a new record list.
		sg = null;
		initialize(); // create new src generator to create new StdfDataStore
		StdfDataStoreGenerator generator = (StdfDataStoreGenerator) sg;
		sg.registerNewLotListener(receiveLotInsertion);

		// Lots are cleared after initialize, so the replay produces the only lot.
		insertionList.clear();
		recreateRecordList();

		// Send to avoid generating additional events
		Map<Integer, DataRecord> protoRecords = new HashMap<Integer, DataRecord>();

		protoRecords.put(24, new PTRResult());

		int recordCount = oldRecords.getRecordCount();
		// Works out the smallest record number to remove, then converts it to an index. For
		// example, removing {5, 9} gives 5, then index 4. With no removals this stays at the
		// record count, so no index reaches the lookup.
		int firstRecordToRemove = recordCount;

		if (recordsToRemove != null) {
			for (Integer rr : recordsToRemove) {
				if (rr < firstRecordToRemove) {
					firstRecordToRemove = rr; // no need to check numbers after records no longer exist anyway
				}
			}
		}
		firstRecordToRemove--;

		int atrs = oldRecords.getTypeCount((byte) 1);
		ATR extSitesAtr = null;
		GDR extSitesGdr = null;

		// Type 1 rows are read as ATRs. The last one with positive extended sites is kept, and the
		// counter is raised to the largest such value seen.
		for (int i = 0; i < atrs; i++) {
			ATR atr = (ATR) oldRecords.getRecordByType((byte) 1, i);

			if (atr != null && atr.getExtendedSites() > 0) { // Don't do anything with negative atrs
				extSitesAtr = atr; // no need to make copy; values will auto-update AFAIK
				if (extendedSites != null) {
					if (extendedSites.getCount() < atr.getExtendedSites()) {
						extendedSites.setCount(atr.getExtendedSites());
					}
				}
			}
		}

		int gdrs = oldRecords.getTypeCount((byte) 30);

		if (extSitesAtr != null) {
			for (int i = 0; i < gdrs; i++) {
				GDR gdr = (GDR) oldRecords.getRecordByType((byte) 30, i);

				// Only a two-value GDR whose first value is "EXTENDEDSITES" is patched, and only
				// when an extended-site ATR was found.
				if (gdr.getValueCount() == 2 && gdr.getGen_data(0).equals("EXTENDEDSITES")) {
					extSitesGdr = gdr;
				}
			}
		}
		// removing records
		for (int index = 0; index < recordCount; index++) {
			// Record numbers are one-based, so index i holds record i+1; the index test only skips
			// the set lookup for indices below the smallest number.
			if (recordsToRemove != null && index >= firstRecordToRemove && recordsToRemove.contains((index + 1))) {
				removed++;
			} else {
				DataRecord record = oldRecords.getRecord(index, protoRecords);

				if (record == null) {
					System.out.println("null record " + index);
				}
				generator.processRecord(record, -1);
			}
		}
		oldRecords.clear();
		oldRecords = null;
		System.gc();

		// Add in the new records as requested
		if (recordsToAppend != null) {
			DataRecord newRecord = null;

			while (recordsToAppend.hasNext()) {
				newRecord = recordsToAppend.next();
				generator.processRecord(newRecord, -1);
			}
		}

		// Change the ATR and GDR if sites are being added and none had been added previously
		if (extendedSites != null) {
			// The site count only grows here; a smaller counter leaves the ATR and GDR as they
			// are.
			if (extSitesAtr != null && extendedSites.getCount() > extSitesAtr.getExtendedSites()) {
				extSitesAtr.setExtendedSites((int)extendedSites.getCount());

				if (extSitesGdr != null) {
					Object[] genData = extSitesGdr.getGen_data();

					if (genData.length >= 2) {
						// The GDR carries the site count as a short.
						genData[1] = (short) extSitesAtr.getExtendedSites();
					}
				}
			}
		}
		// Now reset the Program information
		getLotInsertion();
		// The replay builds a new bin list, so names and pass flags are carried over from the old
		// one. The merged list is applied second, so its values win. The old list is cleared only
		// after copying.
		copyBinNames(oldBinList, getLotInsertion().getProgram().getBinList());

		if (mergedBinList != null) {
			copyBinNames(mergedBinList, getLotInsertion().getProgram().getBinList());
		}
		oldBinList.clear();
		generator.finish();
		notifyListeners();
		return removed;
	}

	/**
	 * Only bins whose numbers exist in both lists are touched; lookups pass false.
	 */
	private void copyBinNames(ProgramBinList oldBins, ProgramBinList newBins)
	{
		for (Bin oldHwBin : oldBins.getHardwareBins()) {
			Bin newHw = newBins.getHardwareBin(oldHwBin.getNumber(), false);

			if (newHw != null) {
				newHw.setName(oldHwBin.getName());
				newHw.setPassing(oldHwBin.isPassing());
			}
		}

		for (Bin oldSwBin : oldBins.getSoftwareBins()) {
			Bin newSw = newBins.getSoftwareBin(oldSwBin.getNumber(), false);

			if (newSw != null) {
				newSw.setName(oldSwBin.getName());
				newSw.setPassing(oldSwBin.isPassing());
			}
		}
	}

	/**
	 * Sets the test filter which eliminates unwanted test results from the record source
	 * @param keepTestFilter the test filter
	 */
	public void setTestFilter(TestFilter keepTestFilter)
	{
		sg.registerTestFilter(keepTestFilter);
		if (recordList != null) {
			recordList.setTestFilter(keepTestFilter);
		}
	}

	/**
	 * Writes STDF file to an output stream
	 * @param output the output stream
	 * @param df NOT YET USED
	 */
	@Override
	public void save(OutputStream output, DataFile df)
	{
		// Full test info is written in every record when the option is set or test numbers are
		// reused.
		SaveInfo saveInfo = new SaveInfo();
		saveInfo.setSaveAllInfo(NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record")
			|| this.getTestHolder().getTestList().isHasReusedTestNumbers());

		RecordSaver rs = new RecordSaver(output);

		for (int index = 0; index < getRecordCount(); index++) {
			DataRecord record = getRecord(index);

			if (record == null) {
				System.out.println("stop here null at " + index);
			} else {
				rs.processRecord(record, saveInfo);
			}
		}
	}

	/**
	 * Merges two data stores. Assumes the parts, tests, and programs are identical but that the soft bins
	 * may differ, and that only downbinned results are used (record counts may differ).
	 * @param dataStore data store to merge into this one
	 * @param deleteSuperseded if set to true, any records from the original data that are the same
	 * as those in the updated data are deleted (newer records replace older records)
	 * @return the merged data store (reloaded from original source--do not attempt to merge a DS twice)
	 */
	@Override
	public synchronized DataStore mergeDataStore(DataStore dataStore, boolean deleteSuperseded)
	{
		if (dataStore instanceof RecordBasedDataStore) {
			// Need to check for compatibility?
			DataStore ds = StdfDataStoreMerger.mergeDataStores(this, (RecordBasedDataStore) dataStore, deleteSuperseded);

			return ds;
		}
		return this;
	}

	/**
	 * Get an iterator over all the records
	 * @return an iterator over all records
	 */
	@Override
	public Iterator<DataRecord> getRecords()
	{
		return recordList.getRecords();
	}

	/**
	 * Get the nth record in the records list (some records, e.g. PTR, PIR, PRR are not saved)
	 * @param index the index of the desired record
	 * @return the desired record, or null if there is no record at the specified index
	 */
	@Override
	public DataRecord getRecord(int index)
	{
		if (recordList == null) {
			return null;
		}
		return recordList.getRecord(index);
	}

	/**
	 * Get the total number of records
	 * @return the number of records
	 */
	@Override
	public int getRecordCount()
	{
		if (recordList == null) {
			return 0;
		}
		return recordList.getRecordCount();
	}

	/**
	 * Get the nth record in the list for the given type
	 * @param type record type to get
	 * @param row the row of data within the record type table
	 * @return the requested record or null if there is no corresponding record
	 */
	@Override
	public DataRecord getRecordByType(byte type, int row)
	{
		return recordList.getRecordByType(type, row);
	}

	@Override
	public TestHolder getTestHolder()
	{
		return(getLotInsertion());
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder()
	{
		return(getLotInsertion());
	}

	@Override
	public PartResultHolder getPartResultHolder()
	{
		return(getLotInsertion());
	}

	@Override
	public TestResultHolder getTestResultHolder()
	{
		return(recordList);
	}

	/**
	 * Each pair puts its record before the old record at that position; positions past the end are
	 * clamped to the end. The old index only moves forward, so pairs must be sorted by position; a
	 * later, smaller position is inserted at the current point.
	 */
	public void insertRecords(List<Pair<DataRecord, Integer>> records)
	{
		RecordList oldRecords = recordList;

		oldRecords.setPartResultHolder(getLotInsertion());

		int oldIndex = 0;

		sg = null;
		initialize(); // create new src generator to create new StdfDataStore
		insertionList.clear();

		StdfDataStoreGenerator gen = (StdfDataStoreGenerator) sg;
		int recordIndex = 0;
		int combinedIndex = 0;

		while (recordIndex < records.size()) {
			Pair<DataRecord, Integer> pair = records.get(recordIndex++);
			int row = Math.min(pair.second, oldRecords.getRecordCount());

			if (row <= oldRecords.getRecordCount()) {
				while (oldIndex < row) {
					DataRecord record = oldRecords.getRecord(oldIndex++);

					gen.insertRecord(record, combinedIndex++);
				}
				gen.insertRecord(pair.first, combinedIndex++);
			}
		}
		while (oldIndex < oldRecords.getRecordCount()) {
			DataRecord record = oldRecords.getRecord(oldIndex++);

			gen.insertRecord(record, combinedIndex++);
		}
		gen.finish();
		notifyListeners();
	}

	/**
	 * When the index is at or past the end, the record goes straight to the current generator with
	 * no finish. It is dropped if that source is not a StdfDataStoreGenerator. Otherwise the store
	 * is rebuilt: earlier records, then the new one, then the rest.
	 */
	@Override
	public void insertRecord(DataRecord dataRecord, int insertAtIndex)
	{
		RecordList oldRecords = null;

		if (dataRecord == null) {
			return;
		}

		if (dataRecord.getSourceFile() == null) {
			dataRecord.setSourceFile(dataFile);
		}

		StdfDataStoreGenerator gen = null;
		boolean append = true;

		if (insertAtIndex < recordList.getRecordCount()) {
			append = false;
			oldRecords = recordList;
			oldRecords.setPartResultHolder(getLotInsertion());
			sg = null;

			initialize(); // create new src generator to create new StdfDataStore
			insertionList.clear();

			gen = (StdfDataStoreGenerator) sg;

			if (insertAtIndex > oldRecords.getRecordCount()) {
				insertAtIndex = oldRecords.getRecordCount();
			}

			for (int index = 0; index < insertAtIndex; index++) {
				DataRecord record = oldRecords.getRecord(index);

				gen.insertRecord(record, index);
			}
		}
		if (gen == null) {
			if (sg instanceof StdfDataStoreGenerator) {
				gen = (StdfDataStoreGenerator) sg;
			} else {
				return;
			}
		}
		gen.insertRecord(dataRecord, insertAtIndex);

		if (!append) {
			for (int index = insertAtIndex; index < oldRecords.getRecordCount(); index++) {
				DataRecord record = oldRecords.getRecord(index);

				if (record != null) {
					record.setRecordNumber(index + 1);
					gen.insertRecord(record, index + 1);
				}
			}

			gen.finish();
		}
	}

	@Override
	public void updateRecord(DataRecord record)
	{
		try {
			recordList.updateRecord(record);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public Collection<String> getAvailableValues(String fieldName, DataRecordType recordType)
	{
		Collection<String> values = null;
		ActualLotInsertion lotInsertion = getLotInsertion();

		// Returns null for other field names. Values are sorted as strings, so "10" comes before
		// "2".
		if (fieldName.equalsIgnoreCase("head_num")) {
			Collection<Integer> heads = lotInsertion.getTesterNode().getHeadValues();

			values = new TreeSet<String>();

			Iterator<Integer> iter = heads.iterator();

			while (iter.hasNext()) {
				values.add(iter.next().toString());
			}
		} else if (fieldName.equalsIgnoreCase("site_num")) {
			Collection<Integer> sites = lotInsertion.getTesterNode().getSiteValues();

			values = new TreeSet<String>();

			Iterator<Integer> iter = sites.iterator();

			while (iter.hasNext()) {
				values.add(iter.next().toString());
			}
		} else if (fieldName.equalsIgnoreCase("test_txt") && !recordType.getTypeName().equalsIgnoreCase("tsr")) {
			Collection<Test> tests = lotInsertion.getTestList().getTests();

			values = new TreeSet<String>();

			Iterator<Test> iter = tests.iterator();

			while (iter.hasNext()) {
				values.add(iter.next().getName());
			}
		}
		return values;
	}

	public String getIdentifier()
	{
		if (dataFile == null) {
			return ("");
		}
		return(dataFile.getSourceFile().getName());
	}

	public void setIgnoredRecordTypes(Set<?> value)
	{
	}

	/**
	 * Used to print the name of the source data file
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		ActualLotInsertion lotInsertion = getLotInsertion();

		if (lotInsertion == null || lotInsertion.getSourceFile() == null) {
			return("");
		}
		String name = lotInsertion.getSourceFile().getStdfFile();
		File f = new File(name);

		return f.getName();
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException
	{
		return getLotInsertion().getSourceFile().getSourceFile().getName();
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException
	{
		return Iterators.singletonIterator("File");
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException
	{
		return null;
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException
	{
		return null;
	}

	/**
	 * Unknown list names return null.
	 */
	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException
	{
		if (listName.equals("Lots")) {
			LinkedList<ActualLotInsertion> list = new LinkedList<ActualLotInsertion>();
			list.add(getLotInsertion());
			return list;
		} else {
			if (listName.equals("Child Records")) {
				return (Iterables.filter(recordList.getSubList(0, recordList.getRecordCount()), DataHolder.class));
			} else {
				if (listName.equals("Tests")) {
					if (getTestHolder() == null) {
						logger.info("Test holder is null for " + this);
					}
					return getTestHolder().getTestList().getTests();
				} else {
					if (listName.equals("Parts")) {
						return getPartResultHolder().getParts();
					} else {
						if (listName.equals("GDR")) {
							return (Iterables.filter(recordList.getRecordTable().getListByType(GDR.class), DataHolder.class));
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public int getDataFileCount()
	{
		return 1;
	}

	@Override
	public DataFile getDataFile(int index)
	{
		return dataFile;
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString)
	{
		return true;
	}

	/**
	 * Return the lot insertions for this data store. At the moment, there can only be one lot
	 * per data store
	 */
	@Override
	public List<LotInsertion> getLotInsertions()
	{
		List<LotInsertion> superInsertionList = new LinkedList<LotInsertion>();

		for (LotInsertion lotInsertion : insertionList) {
			superInsertionList.add(lotInsertion);
		}
		return superInsertionList;
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException
	{
		List<String> list = new ArrayList<String>(2);
		list.add("Lots");
		list.add("Tests");
		return list;
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException
	{
		return null;
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException
	{
		return null;
	}

	public int getValueCount()
	{
		return 0;
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException
	{
		;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException
	{
		;
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException
	{
		;
	}

	/**
	 * Create or recreate the record list. Useful when a user changes the recForTestFilter
	 * after reading in a file with filters applied. Recreating the list will build it using
	 * the new current parameters.
	 */
	private void recreateRecordList()
	{
		// The listener reads the field when each record arrives, so records go to whichever list
		// is current. IOExceptions from add are discarded. If construction fails, the previous
		// list stays in place.
		try {
			// Iterate over all the records that come in
			// for right now, the only listeners are the stdf records.
			sg.registerRecordListener((dr, x)->{
				try {recordList.add(dr, x);} catch (IOException e) {}
			});
			recordList = new DefaultRecordList(dataFile, saveParts, saveRecords, deferTestResultTableBuild);
			recordList.setConditionList(conditionList);
		} catch (IOException f) {
			logger.info(f.toString());
		}
	}

	/**
	 * Register this object as a Listener for modifications to the STDF object
	 * @param listener The object to receive events
	 */
	@Override
	public void addListener(DataStoreListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Unregister this object as a Listener for modifications to the STDF object
	 * @param listener The object to remove
	 */
	public void removeListener(DataStoreListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Send a STDF changed event.
	 */
	public void notifyListeners()
	{
		Iterator<DataStoreListener> iter = listeners.iterator();

		while (iter.hasNext()) {
			DataStoreListener l = iter.next();

			l.dataStoreChanged(this);
		}
	}

	private void handleException(Throwable e)
	{
		ExceptionHandlerManager.getInstance().handleException(e);
	}

	public RecordList getRecordList()
	{
		return recordList;
	}

	/**
	 * Uses the count from the source's total-tested event when positive; otherwise counts stored
	 * parts.
	 */
	public long getTotalPartCount()
	{
		if (totalTestedCount > 0) {
			return totalTestedCount;
		}
		return this.getPartResultHolder().getPartResultCount();
	}

	@Override
	public TestBinMapping getTestBinMapping()
	{
		return testBinMapping;
	}

	@Override
	public boolean isSummariesRecreated()
	{
		return summariesRecreated;
	}

	@Override
	public ErrorStore getErrors()
	{
		return parseErrors;
	}

	@Override
	public WaferMapConfiguration getWaferMapConfiguration()
	{
		// The first row of type 20 is read as a WCR.
		return WaferMapConfiguration.fromWCR((WCR) getRecordByType((byte) 20, 0));
	}

	/**
	 * Clear out all records, as well as data structures built from those records
	 */
	@Override
	public void clear()
	{
		// Listeners are also dropped and dataFile is set to null, so getIdentifier then returns
		// "".
		try {
			recordList.clear();

			for (LotInsertion li : insertionList) {
				li.clear();
			}
			insertionList.clear();
			listeners.clear();

			dataFile = null;
			testBinMapping.clear();
		} catch (Throwable t) {
			handleException(t);
			t.printStackTrace();
		}
	}

	@Override
	public int compareTo(DataStore o)
	{
		// A null argument sorts after this store. Two stores are compared by data file when this
		// one has a file, and by display name otherwise.
		if (o == null) {
			return -1;
		}
		if (o instanceof StdfDataStore) {
			if (dataFile != null) {
				return dataFile.compareTo(((StdfDataStore) o).getDataFile(0));
			}
		}
		return this.toString().compareTo(o.toString());
	}

	private static void loadStdfTypes()
	{
		// Load the record descriptors. TODO: CURRENTLY HARD-WIRED. MAKE THIS EASIER.
		MIR.addType();
		FAR.addType();
		MRR.addType();
		PGR.addType();
		PLR.addType();
		RDR.addType();
		PMR.addType();
		HBR.addType();
		PCR.addType();
		SBR.addType();
		RDR.addType();
		SDR.addType();
		WIR.addType();
		WRR.addType();
		WCR.addType();
		PIR.addType();
		PRR.addType();
		TSR.addType();
		PTR.addType();
		MPR.addType();
		FTR.addType();
		BPS.addType();
		EPS.addType();
		GDR.addType();
		DTR.addType();
		ATR.addType();
	}

	/**
	 * Call back generator to allow multiple lots.
	 *
	 */
	Consumer<LotInsertion> receiveLotInsertion = li -> {
		insertionList.add((ActualLotInsertion) li);
		li.setDataStore(this);
		if (recordList != null) {
			recordList.setPartResultHolder((ActualLotInsertion) li);
			recordList.setTestHolder(li);
		}
	};

	static {
		// Record types are registered once, when the class loads.
		loadStdfTypes();
	}

	/**
	 * Stub callback to upset DeviceNode (a/k/a Part) information.
	 *
	 */
	Consumer<PartInsertion> getPartFinishedHandler() {
		return partIns -> {
			partIns.setPartResultList(recordList);

			// First, if this is in a contactor, set the index value
			if (partIns.getIndex() < 0) {
				partIns.setIndex((short) getTypeCount((byte) 22));
			}
			// Determine whether any found tests are non counting
			Collection<Test> failedTests = partIns.getFailedTests();
			Test firstFailingTest = null;

			if (failedTests != null && !finishedOriginalLoad) {
				for (Test t : failedTests) {
					if (t.isDoesNotAffectPartFail()) {
						continue;
					}
					if (partIns.isFailedInvalid() || partIns.isFailed()) {
						if (firstFailingTest == null) {
							firstFailingTest = t;
							break;
						}
					} else {
						t.setDoesNotAffectPartFail(true);
					}
				}
				if (firstFailingTest != null) {
					testBinMapping.addBinToFailedTest(partIns.getSoftwareBin(), firstFailingTest, NEW_FAIL_BIN);
				}
			} else if (finishedOriginalLoad && partIns != null && partIns.getInsertion() != null) {
				rebinReloadPart(partIns, partIns.getInsertion());
			}
			partIns.setTestConditionSets(conditionsSinceLastClear);
		};
	}
}

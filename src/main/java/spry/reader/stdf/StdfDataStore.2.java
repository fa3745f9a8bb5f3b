/*
 * Holds the records read from one data file, along with the lot insertions, tests, bins and
 * test-condition sets built from them. initialize() wires a generator (a StdfDataStoreGenerator
 * unless one is supplied). Its callbacks fill the record list, the lot list, the current
 * conditions, the test results and the per-part bin handling. Deleting, inserting or appending
 * records, and recreating summaries, all follow one pattern: drop the generator, call initialize()
 * again and replay the kept records through the fresh generator, so every derived object is
 * rebuilt. The test bin mapping and the finishedOriginalLoad flag outlive these rebuilds, and that
 * flag moves part handling from learning bin candidates to rebinning.
 */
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

/**
 * Data store holding all stdf records and hierarchy objects of one data file.
 */
public class StdfDataStore implements RecordBasedDataStore, Comparable<DataStore> {
	private static final long serialVersionUID = 1;

	/**
	 * Soft bin number for parts that now fail but have no single definitive candidate bin. It is
	 * requested from the program bin list with the create argument true, and it is also handed to
	 * the mapping when bin candidates are recorded.
	 */
	private static final int NEW_FAIL_BIN = 254;

	/** all of the lots in the stdf data source */
	List<ActualLotInsertion> insertionList = new ArrayList<>();

	/** all of the stdf records in the stdf data source */
	private RecordList recordList;

	/** listeners for this data store */
	private transient HashSet<DataStoreListener> listeners = new HashSet();

	/** the source data file */
	private DataFile dataFile;

	/** object for the code that generates the data store from the data file */
	private TesterDataSource sg = null;

	/**
	 * Filled while the first load runs, with the soft bin of each failing part against its first
	 * failing test. initialize() never replaces this object, so what it learns carries into every
	 * rebuild. mergeBinCandidates runs each time the generator reports finishedAdding.
	 */
	private TestBinMapping testBinMapping = new TestBinMapping();

	private Logger logger = Logger.getLogger("spry.reader.stdf");
	private ErrorStore parseErrors = new ErrorStore(logger);
	/** the total quantity from the TSR records */
	private long totalTestedCount = 0l;
	/**
	 * Set only by recreateSummaries and never cleared afterwards.
	 */
	private boolean summariesRecreated = false;
	
	/**
	 * Both flags are read when recreateRecordList builds a DefaultRecordList, so the setters only
	 * affect record lists created later.
	 */
	private boolean saveParts = true;
	private boolean saveRecords = true;

	/**
	 * Becomes true the first time finishedAdding arrives while a record list exists, and nothing
	 * resets it. From then on, the part-finished handler rebins parts instead of recording bin
	 * candidates.
	 */
	boolean finishedOriginalLoad = false;

	public StdfDataStore(DataFile f) {
		this(f, null);
	}

	public StdfDataStore(DataFile f, TesterDataSource tds) {
		this(f, tds, null, true, true, null);
	}

	/**
	 * The filter is registered only on a supplied generator, so when tds is null the default
	 * generator built by initialize() gets no filter here. A null error store is replaced by a new
	 * one on this class's logger. initialize() runs last because recreateRecordList reads the two
	 * save flags.
	 */
	public StdfDataStore(DataFile f, TesterDataSource tds, TestFilter tf, boolean saveParts, boolean saveRecords, ErrorStore es) {
		this.dataFile = f;
		this.sg = tds;
		if (sg != null && tf != null)
			sg.registerTestFilter(tf);
		this.parseErrors = es == null ? new ErrorStore(logger) : es;
		this.saveParts = saveParts;
		this.saveRecords = saveRecords;
		initialize();
	}
	/**
	 * @return the data generator object, if it implements StdfUser, or null if it doesn't
	 */
	public StdfUser getStdfUser() {
		StdfUser stdfUser = null;
		if (sg instanceof StdfUser)
			stdfUser = (StdfUser) sg;
		return stdfUser;
	}

	/**
	 * @return the data generator object, if it implements RecordUser, or null if it doesn't
	 */
	public RecordUser getRecordUser() {
		RecordUser recordUser = null;
		if (sg instanceof RecordUser)
			recordUser = (RecordUser)sg;
		return recordUser;
	}

	/**
	 * Creates the StdfDataStoreGenerator, to be used for initial reading
	 */
	public void initDefaultGenerator() {
		// Passes the store's own error store to the generator, so parse errors surface through
		// getErrors().
		StdfDataStoreGenerator sgl = new StdfDataStoreGenerator(dataFile);
		sgl.setErrorStore(parseErrors);
		sg = sgl;
	}

	/**
	 * Initializes the datatstore, will create the default datastore generator if needed.
	 */
	public void initialize() {
		// Called from the constructor and again by each rebuild after sg is set to null, so every
		// rebuild gets a new default generator with the full set of callbacks. recreateRecordList
		// comes after the registrations, so the record listener sits on this generator and a new
		// record list replaces the previous one.
		if (sg == null) {
			initDefaultGenerator();

		}

		sg.registerNewLotListener(receiveLotInsertion);

        // When the generator fires finishedAdding, the record list is closed for adding, the load
        // is marked finished and the bin candidates gathered during loading are merged. Without a
        // record list, the event is ignored.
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

		// The first element of the pair is cast to long and kept as the TSR total;
		// getTotalPartCount prefers it whenever it is positive.
		sg.registerNewTotalTestedListener(pr -> totalTestedCount = (long)pr.first);

		sg.registerSetConditionListener(this::setCondition);
		// Each new device starts from the empty condition set, and conditionsSinceLastClear is
		// reduced to just that set.
		sg.registerStartNewDeviceListener(pi -> clearCurrentConditions());

		// Every non-null result is stamped with the current condition set in slot 0, and its test,
		// if any, records that condition too.
		sg.registerNewTestResultListener(tr -> {			
			if (tr != null) {
					tr.setTestConditionN(0, currentCondition);
					if (tr.getTest() != null) {
						tr.getTest().addTestCondition(currentCondition);
					}
			}
		});
		// New tests attach to the program and test list of the most recently reported lot, so the
		// generator must report a lot before the first test.
		sg.registerNewTestListener(test -> {
			test.setProgram(getLotInsertion().getProgram());
			getLotInsertion().getTestList().addTest(test);
		});

		recreateRecordList();
		allConditionNames.add("");
		addNewCondition(TestConditionSet.emptyTestCondition);
	}

	/**
	 * Known condition sets keyed by toString, in order of first appearance; the map size supplies
	 * the next index. conditionList is the same list handed to each record list through
	 * setConditionList.
	 */
	private Map<String, TestConditionSet> allKnownConditions = new LinkedHashMap<>();
	private List<TestConditionSet> conditionList = new ArrayList<>();
	/**
	 * Applies to every result that arrives until a CLEAR condition or the start of the next
	 * device.
	 */
	private TestConditionSet currentCondition = TestConditionSet.emptyTestCondition;
	/**
	 * Every set made current since the last clear, including the empty set; the part-finished
	 * handler passes this set to the finished part.
	 */
	private Set<TestConditionSet> conditionsSinceLastClear = Sets.newTreeSet();
	/**
	 * The index is taken from the map size before the put, so the first distinct set gets 0, the
	 * next 1, and so on.
	 */
	private void addNewCondition(TestConditionSet tcs) {
		tcs.setIndex(allKnownConditions.size());
		allKnownConditions.put(tcs.toString(), tcs);
		conditionList.add(tcs);
	}
	private void clearCurrentConditions() {
		currentCondition = TestConditionSet.emptyTestCondition;
		conditionsSinceLastClear.clear();
		conditionsSinceLastClear.add(currentCondition);
	}
	/**
	 * The name CLEAR resets to the empty set. Any other name is recorded in allConditionNames and
	 * extends the current set through addConditionValue. The result is then swapped for a stored
	 * set with the same toString when one exists, so a later device that builds an equal set
	 * reuses the same object and index.
	 */
	private void setCondition(String name, String value) {
		if (name.equals("CLEAR"))
			clearCurrentConditions();
		else {
			allConditionNames.add(name);
			TestConditionSet temp = currentCondition.addConditionValue(name, value);
			setCondition(temp);
		}
	}
	/**
	 * Deduplicates by toString: an unseen set is registered with the next index and becomes
	 * current; a known string makes the stored instance current. Either way, the result joins
	 * conditionsSinceLastClear.
	 */
	private void setCondition(TestConditionSet tempCondition) {
		String ccsString = tempCondition.toString();
		TestConditionSet existingTC = allKnownConditions.get(ccsString);
		if (existingTC == null) {
			addNewCondition(tempCondition);
			currentCondition = tempCondition;
		}
		else
			currentCondition = existingTC;
		conditionsSinceLastClear.add(currentCondition);
	}
	private Set<String> allConditionNames = new TreeSet<>();
	@Override
	public Set<String> getAllConditionNames() {
		return allConditionNames;
	}
	/**
	 * True if the data file contains XY valued device records.
	 *
	 * @return true if contains wafer info
	 */
	public boolean isWaferData() {
		if (getLotInsertion() != null)
			return getLotInsertion().isHasXYData();
		else
			return false;
	}

	/**
	 * Gets the last ActualLotInsertion in this data file
	 */
	public ActualLotInsertion getLotInsertion() {
		// Returns the newest lot. The holder getters for tests, bins and part results all return
		// this object, so they give null until the first lot is reported.
		if(insertionList == null || insertionList.size() == 0)
			return null;
		else
			return insertionList.get(insertionList.size()-1);
	}

    /**
     * Examines a part's hard and soft bins in relation to the failing test conditions to
     * re-determine part pass/fail status.
     *
     * @param part
	 * @param lotInsertion
     */
    private void rebinReloadPart(PartInsertion part, LotInsertion lotInsertion) {
		// Does nothing unless the "Use Current Limits When Recreating Summaries" option is true. A
		// part counts as failing only when at least one of its failed tests affects part fail. A
		// part with a null hard bin keeps its bins, but its fail flag is still updated to match.
		HardBin hBin = part.getHardwareBin();
		//only rebin when reloading and the new option is set
		if (NewOptionsManager.getInstance().optionIsTrue("Use Current Limits When Recreating Summaries")) {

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
			// Only failing parts sitting in a passing hard bin are moved. They go to the single
			// definitive candidate bin, or else to bin NEW_FAIL_BIN. The hard bin then follows the
			// new soft bin's related hard bin, when there is one.
			if (!passed && hBin != null) {
				if (hBin.isPassing() && !passed) {
	        		SoftBin newSBin = getBinCandidateIfDefinitive(failedTests);
	                if (newSBin == null ) {
	                	newSBin = lotInsertion.getProgram().getBinList().getSoftwareBin(NEW_FAIL_BIN, true);
					}
					part.setSoftwareBin(newSBin);
					if (newSBin != null && newSBin.getRelatedHardBin() != null)
						part.setHardwareBin(newSBin.getRelatedHardBin());
				}
            }
			//a failed part that passes the current limits moves to the first passing bin
			else if (part.isFailed() && passed) {
				// Picks the first passing soft bin in the program bin list order; when none
				// passes, the part keeps its bins.
				Optional<SoftBin> passBin = lotInsertion.getProgram().getBinList().getSoftwareBins().stream().filter(sb -> sb.isPassing()).findFirst();
				if (passBin.isPresent()) {
					part.setSoftwareBin(passBin.get());
					if (part.getSoftwareBin().getRelatedHardBin() != null)
						part.setHardwareBin(part.getSoftwareBin().getRelatedHardBin());
				}
			}
    		// Runs even when no bin changed, so the fail flag always reflects the recount.
    		part.setPartFailed(!passed);
        }
    }
	/**
	 * Returns a bin only when all tests that affect part fail contribute exactly one candidate
	 * entry in total. If tests A and B both map to soft bin 7, the second entry makes the result
	 * null. A null mapping or null test collection also gives null.
	 */
	private SoftBin getBinCandidateIfDefinitive(Collection<Test> tests) {
		SoftBin candidate = null;
        if (testBinMapping == null || tests == null)
			return candidate;

		for (Test t : tests) {
			if (!t.isDoesNotAffectPartFail()) {
				Set<SoftBin> candidates = testBinMapping.getBinCandidates(t);
				if (candidates != null) {
					for (SoftBin bin : candidates) {
						if (candidate == null)
							candidate = bin;
						else
							return null;
					}
				}
			}
		}
		return candidate;
	}
	/**
     * Gets the other records for this or which this record is prerequisite
     * This method is called when a record is being deleted.  Correct results will only
     * be produced if the record's related records have not been removed.
     *
     * @param record
     * @return the other records for the specified record
     */
    public List<DataRecord> getDependentRecords(DataRecord record) {
    	// Test results have no dependents here. A PIR's dependent is its matched PRR, and the link
    	// is cut on the PRR side. A PRR's dependents depend on whether it still has a matched PIR;
    	// both cases are handled below. Cutting links as they are reported keeps a repeated walk
    	// from returning the same pair again.
    	List<DataRecord> deps = new LinkedList<>();
    	if (record == null)
    		return deps;
    	if (record instanceof TestResult)
    		return deps;
    	String typeName = record.getRecordType();
    	if (typeName.equals("PRR")) {
    		PRR prr = (PRR) record;
    		PIR pir = prr.getMatchedPIR();
    		if (pir != null) {
                // The loop visits getRecord for every number from the PIR's record number up to
                // one below the PRR's. It keeps each DTR, plus the test results whose part is this
                // PRR, then adds the PIR and unlinks both sides.
                for (int recNum = pir.getRecordNumber(); recNum < prr.getRecordNumber(); recNum++) {
                    DataRecord dr = getRecord(recNum);
                    if (dr instanceof DTR)
                        deps.add(dr);
                    if (dr instanceof TestResult && ((TestResult) dr).getPart() == prr)
                        deps.add(dr);
                }
                deps.add(pir);
    			pir.setMatchedPrr(null);
    			prr.setMatchedPIR(null);
    			return deps;
    		}
    		else {
    			// Without a matched PIR, the PRR's own results are collected, and any
    			// TestResultList is unpacked into its member records. The message below prints
    			// only on this path, because the matched path returns first.
    			ResultsForTest<PartInsertion, Test> partResults = prr.getPartResultList().getResults(prr);
    			for (TestResult tr : partResults.getResults()) {
    				if (tr instanceof TestResultList) {
    					TestResultList trl = (TestResultList) tr;
    					for (TestResult wrappedResult : trl.getResults()) {
                            deps.add((DataRecord) wrappedResult);
                        }
    				}
    				else
    					deps.add((DataRecord)tr);
    			}
    		}
    		System.out.println("Did not find matched PIR for "+prr);
    	}
    	else if (typeName.equals("PIR")) {
    		PIR pir = (PIR) record;
    		if (pir.getMatchedPrr() != null) {
    			deps.add(pir.getMatchedPrr());
    			pir.getMatchedPrr().setMatchedPIR(null);
            }
    	}

    	return deps;
    }

    @Override
    public int getTypeCount(byte type) {
    	return recordList.getTypeCount(type);
    }


	public boolean isSaveParts() {
		return saveParts;
	}
	public void setSaveParts(boolean saveParts) {
		this.saveParts = saveParts;
	}
	public boolean isSaveRecords() {
		return saveRecords;
	}
	public void setSaveRecords(boolean saveRecords) {
		this.saveRecords = saveRecords;
	}
	@Override
	public void deleteTests(Collection<Test> tests) {
		// Artificial tests are added to the caller's collection, so it must be mutable and will
		// hold them afterwards. For every part, each test that is itself a record is added, as is
		// that part's result for each test. A test can therefore be listed once per part, but
		// deleteRecords reduces the list to a set of numbers. Tests still in the rebuilt test list
		// are removed at the end.
		if (tests == null || tests.isEmpty())
			return;
		List<Test> artificialTests = getTestHolder().getTestList().getTests().stream()
				.filter(t1 -> t1.isArtificial()).collect(Collectors.toList());
		tests.addAll(artificialTests);
		List<DataRecord> records = Lists.newArrayList();
		for (PartInsertion pi : getPartResultHolder().getParts()) {
			for (Test t : tests) {
				if (t instanceof DataRecord)
					records.add((DataRecord) t);
				TestResult tr = pi.getResultForTest(t);
				if (tr != null && tr instanceof DataRecord) {
					records.add((DataRecord) tr);
				}
			}
		}
		logger.info(String.format("Need to delete %d records", records.size()));
		deleteRecords(records, false);
		//delete any tests remaining
		tests.stream().forEach(t1 -> getTestHolder().getTestList().removeTest(t1));
	}

    @Override
    public int deleteRecords(Collection<DataRecord> primaryDeleteRecords, boolean removeDependents) {
    	// Gathers record numbers into a sorted set. With removeDependents, each record starts a
    	// breadth-first walk that adds every dependent's number and queues it in turn. The return
    	// value is the count of records skipped during the rebuild.
    	if(recordList == null)
    		return 0;

    	Set<Integer> recordsToRemove = new TreeSet<>();
    	for (DataRecord dataRecord : primaryDeleteRecords) {
    		List<DataRecord> recordsToGetDependents = new LinkedList<>();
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
	public void recreateSummaries(boolean createSiteSummaries) {
		// The merger supplies the record numbers of the existing summary records to drop and the
		// new summary records to append after the replay.
		StdfDataStoreMerger merger = new StdfDataStoreMerger(this);
		rebuildDataStore(merger.getOldSummaries(), merger.createSummaries(createSiteSummaries).iterator(), null, null);
		summariesRecreated = true;
	}

	/**
	 * rebuild the last lot insertion, setting the state to reloading
	 * @param recordsToRemove
	 * @param recordsToAppend
	 * @param mergedBinList any bins (presumably from imported summaries) that will be added to the reloaded bin summary, resulting in filling in the bin names
	 * @param extendedSites
	 */

	public int rebuildDataStore(Set<Integer> recordsToRemove, Iterator<DataRecord> recordsToAppend, ProgramBinList mergedBinList, Counter extendedSites) {
		// Record numbers in recordsToRemove are matched as index+1. Example: removing {5, 9} from
		// 20 records gives firstRecordToRemove 5, then 4, so indices 4 and 8 are skipped and 2 is
		// returned. The other 18 records are replayed in order, followed by any appended records.
		// A null set replays everything.
		int removed = 0;

		// The old record list, program and bin list are captured before initialize() replaces
		// them, because the bin names are copied back after the replay.
		RecordList oldRecords = this.recordList;
		Program oldProg = getLotInsertion().getProgram();
		Set<Test> limitChangedTests = oldProg.getTestList().getTests().stream().filter(t -> t.isIgnoreLimits()).collect(Collectors.toSet());
		ProgramBinList oldBinList = oldProg.getBinList();

		sg = null;		//initialize() then creates a fresh generator, so the summaries are rebuilt from scratch
		//the test bin mapping is not reset
		initialize();
		
		StdfDataStoreGenerator generator = (StdfDataStoreGenerator) sg;

		sg.registerNewLotListener(receiveLotInsertion);

		// Drops the lots held before the rebuild, so getLotInsertion returns a lot produced by the
		// replay.
		insertionList.clear();

		recreateRecordList();

		Map<Integer, DataRecord> protoRecords = new HashMap<>();
		int recordCount = oldRecords.getRecordCount();
		DataRecord record;
		protoRecords.put(24, new PTRResult());

		int firstRecordToRemove = recordCount;
		if (recordsToRemove != null) {
			for (Integer rr : recordsToRemove) {
				if (rr < firstRecordToRemove) {
					firstRecordToRemove = rr;
				}
			}
		}
		firstRecordToRemove--;
		// Scans the type-1 records, read as ATR, and keeps the last one with extended sites above
		// zero. A lower counter is raised to that value; for example, a counter of 3 and an ATR
		// value of 4 leave the counter at 4.
		int atrs = oldRecords.getTypeCount((byte)1);
		ATR extSitesAtr = null;
		GDR extSitesGdr = null;
		for(int i=0;i<atrs;++i) {
			ATR atr = (ATR) oldRecords.getRecordByType((byte)1, i);
			if (atr != null && atr.getExtendedSites() > 0) {
				extSitesAtr = atr;
				//the original ATR may hold a higher number of extended sites than the counter
				if (extendedSites != null && extendedSites.getCount() < atr.getExtendedSites()) {
					extendedSites.setCount(atr.getExtendedSites());
				}
			}
		}
		// Only when such an ATR exists, looks for a GDR with exactly two values whose first is
		// "EXTENDEDSITES"; the last match is kept.
		int gdrs = oldRecords.getTypeCount((byte)30);
		if (extSitesAtr != null) {
			for(int i=0;i<gdrs;++i) {
				GDR gdr = (GDR) oldRecords.getRecordByType((byte)30, i);
				if (gdr.getValueCount() == 2) {
					if (gdr.getGen_data(0).equals("EXTENDEDSITES"))
						extSitesGdr = gdr;
				}
			}
		}
		//reprocessing records belonging to this holder
		for (int index=0;index<recordCount;++index) {
			if (recordsToRemove != null && index >= firstRecordToRemove && recordsToRemove.contains(index+1))
				removed++;
			else {
				record = oldRecords.getRecord(index, protoRecords);
				if (record == null)
					System.out.println("null record "+index);
				generator.processRecord(record, -1l);
			}
		}

		// The old list is cleared and dropped before the appended records are processed.
		oldRecords.clear();
		oldRecords = null;
		System.gc();
		if (recordsToAppend != null) {
			DataRecord newRecord = null;
			while (recordsToAppend.hasNext()) {
				newRecord = recordsToAppend.next();
				generator.processRecord(newRecord, -1l);
			}
		}
		
		// When the counter ends above the ATR value, the ATR is raised to it and the GDR's second
		// value is set to it as a short. For example, ATR 4 and counter 6 give 6 in both.
		if (extendedSites != null && extSitesAtr != null) {
			if (extendedSites.getCount() > extSitesAtr.getExtendedSites()) {
				extSitesAtr.setExtendedSites((int) extendedSites.getCount());
				if (extSitesGdr != null) {
					Object[] genData = extSitesGdr.getGen_data();
					if (genData.length >= 2) {
						genData[1] = (short)extSitesAtr.getExtendedSites();
					}
				}
			}
		}

		ProgramBinList newBinList = getLotInsertion().getProgram().getBinList();
		
		// Old names and passing flags are copied onto the rebuilt bins by number. The merged
		// list's values are copied afterwards, so they win for bins present in both.
		copyBinNames(oldBinList, newBinList);

		if (mergedBinList != null) {
			newBinList = mergedBinList;
			copyBinNames(newBinList, getLotInsertion().getProgram().getBinList());
		}
		oldBinList.clear();
		// The generator finishes only after all records and bin names are in place, and listeners
		// hear of the change after that.
		generator.finish();
		notifyListeners();
		return removed;
	}

	/**
	 * Copies hard bins and soft bins separately, matching by number. Bins that the new list does
	 * not return for a number are skipped.
	 */
	private void copyBinNames(ProgramBinList oldBins, ProgramBinList newBins) {
		for(Bin oldHwBin : oldBins.getHardwareBins()) {
			Bin newHw = newBins.getHardwareBin(oldHwBin.getNumber(), false);
			if (newHw != null) {
				newHw.setName(oldHwBin.getName());
				newHw.setPassing(oldHwBin.isPassing());
			}
		}

		for(Bin oldSwBin : oldBins.getSoftwareBins()) {
			Bin newSw = newBins.getSoftwareBin(oldSwBin.getNumber(), false);
			if (newSw != null) {
				newSw.setName(oldSwBin.getName());
				newSw.setPassing(oldSwBin.isPassing());
			}
		}
	}

	/**
	 * @param keepTestFilter
	 */
	public void setTestFilter(TestFilter keepTestFilter) {
		// Applies the filter to the current generator and record list only; a rebuild creates a
		// generator without it.
		sg.registerTestFilter(keepTestFilter);
		if (recordList != null)
			recordList.setTestFilter(keepTestFilter);
	}

	@Override
	public void save(OutputStream output, DataFile df) {
		// Full test info is written in every record when the option is set, or when the test list
		// reuses test numbers. Records are written in index order, and null entries are skipped
		// with a message.
		SaveInfo saveInfo = new SaveInfo();
		saveInfo.setSaveAllInfo(NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record") || getTestHolder().getTestList().isHasReusedTestNumbers());
		RecordSaver rs = new RecordSaver(output);
		
		for (int index=0;index<getRecordCount();++index) {
			DataRecord record = getRecord(index);
			if (record == null)
				System.out.println("stop here null at "+index);
			else
				rs.processRecord(record, saveInfo);
		}
	}

	@Override
	public synchronized DataStore mergeDataStore(DataStore dataStore,
	        boolean deleteSuperseded) {
		// Stores that are not record-based are not merged, and this store is returned unchanged.
		if (dataStore instanceof RecordBasedDataStore) {
			DataStore ds = StdfDataStoreMerger.mergeDataStores(this, (RecordBasedDataStore) dataStore, deleteSuperseded);
			return ds;
		}
		return this;
	}

	@Override
	public Iterator<DataRecord> getRecords() {
		return recordList.getRecords();
	}

	@Override
	public DataRecord getRecord(int index) {
		if(recordList == null)
			return null;
		return recordList.getRecord(index);
	}

	@Override
	public int getRecordCount() {
		if(recordList == null)
			return 0;
		return recordList.getRecordCount();
	}

	@Override
	public DataRecord getRecordByType(byte type, int row) {
		return recordList.getRecordByType(type, row);
	}

	@Override
	public TestHolder getTestHolder() {
		// The newest lot serves as test holder, bin summary holder and part result holder; test
		// results come from the record list.
		return getLotInsertion();
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder() {
		return getLotInsertion();
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		return getLotInsertion();
	}

	@Override
	public TestResultHolder getTestResultHolder() {
		return recordList;
	}

	public void insertRecords(List<Pair<DataRecord, Integer>> records) {
		// Pairs must be sorted by ascending target row, and each row is clamped to the old count.
		// Example: with 5 old records and pairs (A,2), (B,2), (C,9), the order is old 0 and 1, A,
		// B, old 2 to 4, then C, for 8 records. A pair with a smaller row than the one before it
		// gets no old records ahead of it.
		RecordList oldRecords = this.recordList;
		oldRecords.setPartResultHolder(getLotInsertion());

		sg = null;		//initialize() then creates a fresh generator, so the summaries are rebuilt from scratch
		//the test bin mapping is not reset
		initialize();
		
		StdfDataStoreGenerator gen = (StdfDataStoreGenerator) sg;

		int recordIndex=0;
		int combinedIndex=0;
		int oldIndex=0;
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
		while( oldIndex < oldRecords.getRecordCount()) {
			DataRecord record = oldRecords.getRecord(oldIndex++);
			gen.insertRecord(record, combinedIndex++);
		}
		gen.finish();
		notifyListeners();
	}

	/*
		starting with the index of the record that may be changed, stdf records are rebuilt and regenerated
		possible problems: MPR/FTR records can't be combined with any PTR records
		 */
	@Override
	public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
		// A null record is ignored, and a record without a source file is given this store's data
		// file.
		RecordList oldRecords = null;
		if (dataRecord == null)
			return;
		if (dataRecord.getSourceFile() == null)
			dataRecord.setSourceFile(dataFile);
		StdfDataStoreGenerator gen = null;
		boolean append = true;
		// An index at or past the end appends to the current generator, and only when sg is a
		// StdfDataStoreGenerator; that path neither finishes the generator nor notifies listeners.
		// An earlier index rebuilds: old records before the index are replayed, the new record is
		// placed, then the rest follow.
		if (insertAtIndex < recordList.getRecordCount()) {
			append = false;
			oldRecords = this.recordList;
			oldRecords.setPartResultHolder(getLotInsertion());
			sg = null;		//initialize() then creates a fresh generator, so the summaries are rebuilt from scratch
							//the test bin mapping is not reset
			initialize();

			gen = (StdfDataStoreGenerator) sg;
			if (insertAtIndex > oldRecords.getRecordCount())
				insertAtIndex = oldRecords.getRecordCount();
			for (int index = 0; index < insertAtIndex; index++) {
				DataRecord record = oldRecords.getRecord(index);
				gen.insertRecord(record, index);
			}
		}
		if (gen == null) {
			if (!(sg instanceof StdfDataStoreGenerator))
				return;
			gen = (StdfDataStoreGenerator) sg;
		}
		gen.insertRecord(dataRecord, insertAtIndex);

		if (append)
			return;

		// Each later record is renumbered one higher and placed one slot later. Example: inserting
		// at 3 into 10 records puts old 3 to 9 at slots 4 to 10, with record numbers 4 to 10.
		for (int index = insertAtIndex; index < oldRecords.getRecordCount(); index++) {
			DataRecord record = oldRecords.getRecord(index);
			if (record != null) {
				record.setRecordNumber(index + 1);
				gen.insertRecord(record, index + 1);
			}
		}
		gen.finish();
	}


	@Override
	public void updateRecord(DataRecord record) {
		// Any failure from the record list is passed to the shared exception handler instead of
		// reaching the caller.
		try {
			recordList.updateRecord(record);
		} catch (Exception e) {
			handleException(e);
		}

	}

	/**
	 * Gets the values for a field in all of the records.
	 *
	 * @param fieldName field name
	 * @return values collection.
	 */
	@Override
	public Collection<String> getAvailableValues(String fieldName, DataRecordType recordType) {
		// Head and site numbers come from the tester node as strings in a TreeSet, so they sort as
		// text ("10" before "2"). Test names are returned unless the record type is TSR. Any other
		// field gives null.
		Collection<String> values = null;

		ActualLotInsertion lotInsertion = getLotInsertion();
		if(fieldName.equalsIgnoreCase("head_num")) {
			Collection<Integer> heads = lotInsertion.getTesterNode().getHeadValues();
			values = new TreeSet();
			Iterator<Integer> iter = heads.iterator();
			while(iter.hasNext())
				values.add(iter.next().toString());
			return(values);
		}
		if(fieldName.equalsIgnoreCase("site_num")) {
			Collection<Integer> sites = lotInsertion.getTesterNode().getSiteValues();
			values = new TreeSet<>();
			Iterator<Integer> iter = sites.iterator();
			while(iter.hasNext())
				values.add(iter.next().toString());
			return(values);
		}

		if(fieldName.equalsIgnoreCase("test_txt") && !recordType.getTypeName().equalsIgnoreCase("tsr")) {
			Collection<Test> tests = lotInsertion.getTestList().getTests();
			values = new TreeSet<>();
			Iterator<Test> iter = tests.iterator();
			while(iter.hasNext())
				values.add(iter.next().getName());
			return(values);
		}

		return(values);
	}

	public String getIdentifier() {
		// Returns the source file's name, or "" once clear() has dropped the data file.
		if (dataFile == null)
			return "";
		return dataFile.getSourceFile().getName();
	}

	public void setIgnoredRecordTypes(Set<?> value) {}

	@Override
	public String toString() {
		// Returns the file name of the lot's stdf path, or "" when there is no lot or source file.
		ActualLotInsertion lotInsertion = getLotInsertion();
		if ( lotInsertion != null && lotInsertion.getSourceFile() != null) {
			String name = lotInsertion.getSourceFile().getStdfFile();
			File f = new File( name );
			return f.getName();
		} else {
			return "";
		}
	}

	/** @return the data file name	 */
	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		return getLotInsertion().getSourceFile().getSourceFile().getName();
	}

	/**
	 * Names of the data fields contained.
	 */
	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return Iterators.singletonIterator("File");
	}

	@Override
	public DataHolder getParent(String parentName)
			throws UnsupportedOperationException {
		return null;
	}

	/**
	 * Names of the parents contained.
	 */
	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}
	/**
	 * @return the named sub list, or null for an unknown name
	 */
	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		// Names are matched exactly. "Lots" holds only the newest lot, "Child Records" and "GDR"
		// are filtered to DataHolder entries, and any other name returns null.
		if (listName.equals("Lots")) {
			LinkedList<ActualLotInsertion> list = new LinkedList<ActualLotInsertion>();
			list.add(getLotInsertion());
			return list;
		} else if (listName.equals("Child Records"))
			return Iterables.filter(recordList.getSubList(0,recordList.getRecordCount()), DataHolder.class);
		else if (listName.equals("Tests")) {
			if (getTestHolder() == null)
				logger.info("Test holder is null for "+this);
			return getTestHolder().getTestList().getTests();
		} else if (listName.equals("Parts")) {
			return getPartResultHolder().getParts();
		} else if (listName.equals("GDR")) {
			return Iterables.filter( recordList.getRecordTable().getListByType(GDR.class), DataHolder.class);
		}
		return null;
	}

	@Override
	public int getDataFileCount() {
		return 1;
	}

	@Override
	public DataFile getDataFile(int index) {
		return dataFile;
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString) {
		return true;
	}

	/**
	 * @return all of the lot insertions associated with this data store
	 */
	@Override
	public List<LotInsertion> getLotInsertions() {
		// Copies into a new list, so callers can modify the result without touching the store's
		// lots.
		List<LotInsertion> superInsertionList = new LinkedList<LotInsertion>();
		for (LotInsertion lotInsertion : insertionList) {
			superInsertionList.add(lotInsertion);
		}
		return superInsertionList;
	}

	/**
	 * Names of the lists of sub-holder objects contained.
	 */
	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		// Lists only Lots and Tests, although getSubList also answers Child Records, Parts and
		// GDR.
		List<String> list = new ArrayList<String>(2);
		list.add("Lots");
		list.add("Tests");
		return list;
	}

	/** @return null */
	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		return null;				// no values are stored here
	}

	/** @return null */
	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return null;				// no values are stored here
	}

	/** @return 0 */
	public int getValueCount() {
		return 0;
	}

	/** ignored */
	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
		return;						// you may not set the keys here (file name)
	}

	/** ignored */
	@Override
	public void setParent(String parentName, DataHolder parent)
			throws UnsupportedOperationException {
		return;
	}	// data store does not support parents

	/** ignored */
	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {// no values are stored here
	}

	/**
	 * Sets up the record list.
	 */
	private void recreateRecordList() {
		try {
			// The listener reads the recordList field when each record arrives, so it writes into
			// whichever list is current. An IOException from add is caught and not reported. If
			// building the list fails, the error is logged and the previous list stays in place.
			sg.registerRecordListener((dr, index) -> {
                try {
                    recordList.add(dr, index);
                } catch (IOException e) { }
            });
			recordList = new DefaultRecordList(dataFile,saveParts, saveRecords);
			recordList.setConditionList(conditionList);
		} catch (IOException f) {
			logger.info(f.toString());
		}
	}
	@Override
	public void addListener(DataStoreListener listener) {
		listeners.add(listener);
	}
	public void removeListener(DataStoreListener listener) {
		listeners.remove(listener);
	}
	public void notifyListeners() {
		// Every registered listener is called with this store after each rebuild, insertRecords or
		// completed mid-list insertRecord.
		for (DataStoreListener l : listeners) {
			l.dataStoreChanged(this);
		}
	}
	/** registers exception with the exception handler
	 * @param e exception to handle
	 */
	private void handleException(Throwable e) {
		ExceptionHandlerManager.getInstance().handleException(e);
	}

	public RecordList getRecordList() {
		return recordList;
	}

	/**
	 * @return the total count from the TSR records, or else the part result count
	 */
	public long getTotalPartCount() {
		// A TSR total above zero takes priority; otherwise the part count of the newest lot is
		// used.
		if (totalTestedCount > 0)
			return totalTestedCount;
		return getPartResultHolder().getPartResultCount();
	}

	@Override
	public TestBinMapping getTestBinMapping() {
		return testBinMapping;
	}

	@Override
	public boolean isSummariesRecreated() {
		return summariesRecreated;
	}
	/**
	 * @return the parseErrors
	 */
	@Override
	public ErrorStore getErrors() {
		return parseErrors;
	}
	@Override
	public WaferMapConfiguration getWaferMapConfiguration() {
		// Builds the configuration from the first type-20 record.
		return WaferMapConfiguration.fromWCR((WCR) getRecordByType((byte) 20, 0));	// type index of the WCR
	}
	@Override
	public void clear() {
		// Also drops the data file, after which getIdentifier returns "" and compareTo falls back
		// to toString. Any throwable is passed to the handler and printed.
		try {
			recordList.clear();
			for (LotInsertion li : insertionList) {
				li.clear();
			}
			insertionList.clear();
			listeners.clear();

			dataFile = null;
			testBinMapping.clear();
		}
		catch (Throwable t) {
			handleException(t);
			t.printStackTrace();
		}
	}
	@Override
	public int compareTo(DataStore o) {
		// A null argument returns -1, so this store orders before null. Two stores with this side
		// holding a data file compare by data file; other cases compare their toString values.
		if (o == null)
			return -1;
		if (o instanceof StdfDataStore && dataFile != null) {
			return dataFile.compareTo(((StdfDataStore) o).getDataFile(0));
		}
		return this.toString().compareTo(o.toString() );
	}
	private static void loadStdfTypes() {
		// Registers each record type through its addType call.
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
	 * Each reported lot is appended and becomes the current lot, is linked back to this store, and
	 * becomes the record list's part result and test holder.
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
		// Runs once when the class loads, so the record types are registered before any store
		// reads data.
		loadStdfTypes();
	}
	Consumer<PartInsertion> getPartFinishedHandler() {
		// Gives the part the record list, and an index from the PRR count if it has none. Before
		// finishedOriginalLoad, for a failing part, the first failed test that affects part fail
		// is mapped to the part's soft bin. For a passing part, its failed tests are marked as not
		// affecting part fail. After the load, the part is rebinned instead. Condition sets are
		// attached last.
		return partIns -> {
			partIns.setPartResultList(recordList );
			if (partIns.getIndex() < 0)
				partIns.setIndex( (short)getTypeCount((byte) 22));	// type index of the PRR

			Collection<Test> failedTests = partIns.getFailedTests();
			Test firstFailingTest = null;

			if (failedTests != null && !finishedOriginalLoad) {
				for (Test t : failedTests) {
					if (t.isDoesNotAffectPartFail())
						continue;
					// For a failing part, the loop stops at the second counting test, so only the
					// first one is mapped. For a passing part, every failed test is flagged, which
					// also changes rebinning decisions for later parts.
					if (partIns.isFailedInvalid() || partIns.isFailed()) {
						if (firstFailingTest == null)
							firstFailingTest = t;
						else
							break;
					}
					else
						t.setDoesNotAffectPartFail(true);
				}
				if (firstFailingTest != null)
					testBinMapping.addBinToFailedTest(partIns.getSoftwareBin(), firstFailingTest, NEW_FAIL_BIN);
			} else if (finishedOriginalLoad && partIns != null && partIns.getInsertion() != null){
				rebinReloadPart(partIns, partIns.getInsertion());
			}
			partIns.setTestConditionSets(conditionsSinceLastClear);
		};
	}

}

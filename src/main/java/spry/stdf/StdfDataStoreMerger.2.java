/*
 * Merges STDF data stores record by record into one destination store and then rebuilds its
 * summary records. The static entry points group input stores by lot and test stage, or by wafer,
 * and sort each group by the start time of its first lot insertion. They then fold every later
 * store into the earliest one. The instance merge streams the added store's records through a
 * filtering iterator that renumbers them into the destination, and optionally marks duplicate dies
 * at the same wafer X/Y as superseded. It then replaces the old TSR, PCR, HBR, SBR and MRR records
 * with freshly computed ones. The oldMrr, newMrr and testNameNum fields carry state between these
 * steps, so getOldSummaries and the record iterator must run before createSummaries.
 */
package spry.stdf;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.LatestDieSet;
import spry.model.LotInsertion;
import spry.model.ModeCode;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestedCounts;
import spry.model.Wafer;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.ApplicationSettings;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class StdfDataStoreMerger
{
    public static final short ALL_SITES_BIN_SUMMARY = (short)255;
    private StdfDataStore destDataStore;
    /**
     * Last MRR found in the destination by getOldSummaries; createSummaries compares its finish
     * time with newMrr's.
     */
    private MRR oldMrr = null;
    /**
     * MRR taken from the added store while its records are iterated; it is never copied in
     * directly but may be chosen by createSummaries.
     */
    private MRR newMrr = null;

    private boolean mergeWafers         = false;
    private boolean removeDuplicateParts        = false;
    private boolean includeSupersededInLatestPartList = false;
    /**
     * First test number seen for each test name; it lives on the instance, so repeated merges with
     * one merger keep earlier mappings.
     */
    private Map<String, Long> testNameNum = new HashMap<>();

    /**
     * Orders stores by the start time of their first lot insertion; a store with no lot insertions
     * makes get(0) throw.
     */
    public static Comparator<DataStore> sortByStart = (ds1,  ds2) -> ds1.getLotInsertions().get(0).getStartTime().compareTo(ds2.
	    getLotInsertions().get(0).getStartTime());

    /**
     * Groups stores by lot id and test stage, merges each group with mergeForLot and wraps the
     * results in one MultiFileDataStore.
     */
    public static RecordBasedDataStore mergeRetest(List<RecordBasedDataStore> rawDsList, Set<HardBin> retestedHardBins,
	    boolean deleteSuperseded)
    {
	// Switches this shared option off when it is on; nothing here restores it after the merge.
	if (NewOptionsManager.getInstance().optionIsTrue ("Include Original Results of Retested Parts in Counts"))
	    NewOptionsManager.getInstance().setOption("Include Original Results of Retested Parts in Counts", Boolean.FALSE);
	Multimap<String, RecordBasedDataStore> insertionsByLot = HashMultimap.create();
	for (RecordBasedDataStore ds : rawDsList)
	{
	    for (LotInsertion li : ds.getLotInsertions())
	    {
		// The key joins lot id and stage, e.g. lot "L1" at stage "FT1" gives "L1#FT1"; a store
		// with two lot insertions lands in two groups, while HashMultimap keeps one copy per key.
		insertionsByLot.put(li.getLot().getLotid() + "#" + li.getTestStage(), ds);
	    }
	}

	MultiFileDataStore multi = new MultiFileDataStore();
	for (String lotTS : insertionsByLot.keySet())
	    multi.addDataStore(mergeForLot(insertionsByLot.get(lotTS), retestedHardBins, deleteSuperseded));
	return multi;
    }

    /**
     * Flattens multi-file stores into their parts, resets the retest flags and superseded state,
     * then merges everything into the earliest store.
     */
    private static DataStore mergeForLot(Collection<RecordBasedDataStore> dsList, Set<HardBin> retestedHardBins,
	    boolean deleteSuperseded)
    {
	List<DataStore> sorted = new ArrayList<>();
	for (RecordBasedDataStore nextDs : dsList)
	{
	    if (nextDs instanceof MultiFileDataStore)
		sorted.addAll(((MultiFileDataStore)nextDs).getDataStores());
	    else
		sorted.add(nextDs);
	}
	// The earliest store becomes the merge target at the end, so later files are folded into it in
	// time order.
	sorted.sort(sortByStart);

	for (DataStore ds : sorted)
	{
	    for (LotInsertion li : ds.getLotInsertions())
	    {
		if (li.getTestStep() == null || li.getTestStep().getMode() == null)
		    continue;
		// In P-mode insertions a failed part becomes superseded when retestedHardBins is null or
		// contains its hard bin; with bins {5} a failure in bin 5 is superseded, while one in bin
		// 7 and every passing part are not.
		if (li.getTestStep().getMode().equals(ModeCode.P))
        	    for (PartInsertion pi : li.getPartResultHolder().getParts())
		    {
			pi.setRetestedPart(false);
			if (pi instanceof PRR)
			    ((PRR)pi).setRetestedPartByPartid (false);
			if (pi.isFailed() && (retestedHardBins == null || retestedHardBins.contains (pi.getHardwareBin())))
			    pi.setSuperseded(true);
			else
			    pi.setSuperseded(false);
		    }
		else if (li.getTestStep().getMode().equals(ModeCode.R))
		{
		    // Retest insertions only have their retest flags cleared
		    li.getPartResultHolder().getParts().forEach(pi -> {
			    pi.setRetestedPart (false);
			    if (pi instanceof PRR)
				((PRR)pi).setRetestedPartByPartid (false);
			    });
		}
	    }
	}

	// An empty collection would make get(0) throw; mergeRetest only passes non-empty groups from
	// its multimap.
	DataStore merged = sorted.get(0);
	for (int i = 1; i < sorted.size(); i++)
	    merged.mergeDataStore (sorted.get (i), deleteSuperseded);
	return merged;
    }

    /**
     * Stores whose first lot insertion has no wafers pass through unmerged; the others are grouped
     * by their first wafer and merged per wafer in start order.
     */
    public static List<DataStore> mergeByWafer(List<RecordBasedDataStore> rawDsList)
    {
	List<DataStore> outputList = Lists.newArrayList();
	// TreeMultimap.create() orders both keys and values by natural ordering, so Wafer and the
	// store type must be Comparable.
	Multimap<Wafer, RecordBasedDataStore> dsByWafer = TreeMultimap.create();
	for (RecordBasedDataStore ds : rawDsList)
	{
	    LotInsertion li = ds.getLotInsertions().get(0);
	    if (li.getWafers().isEmpty())
		outputList.add (ds);
	    else
		dsByWafer.put (li.getWafers().iterator().next(), ds);
	}
	for (Wafer wafer : dsByWafer.keySet())
	{
	    List<RecordBasedDataStore> sorted = new ArrayList<>(dsByWafer.get (wafer));
	    sorted.sort(sortByStart);
	    RecordBasedDataStore merged = sorted.get(0);
	    for (int i = 1; i < sorted.size(); i++)
		merged.mergeDataStore(sorted.get (i), false);
	    outputList.add(merged);
	}
	// Sorting the mixed output again puts merged wafers and unmerged stores into one start-time
	// order.
	outputList.sort(sortByStart);
	return outputList;
    }

    /**
     * Convenience form that builds a one-off merger, so testNameNum starts empty and the
     * duplicate-part options keep their default of off.
     */
    public static RecordBasedDataStore mergeDataStores (StdfDataStore destination,
	    RecordBasedDataStore dsToAdd, boolean deleteSuperseded)
    {
	StdfDataStoreMerger merger = new StdfDataStoreMerger(destination);
	return merger.mergeDataStore (dsToAdd, deleteSuperseded);
    }

    public StdfDataStoreMerger(StdfDataStore destination)
    {
        destDataStore = destination;
    }

    /**
     * Streams the added store's records into the destination, removes the old summaries (plus
     * superseded parts and WRRs when chosen) and then appends rebuilt summaries. It returns the
     * destination, or a new MultiFileDataStore when the added store is not an StdfDataStore.
     */
    public RecordBasedDataStore mergeDataStore(RecordBasedDataStore dataStore, boolean deleteSuperseded)
    {
	// Read on every call, so an earlier setMergeWafers value is overwritten here.
	mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");

        Iterator<DataRecord> newRecordIterator = null;
        LotInsertion li = null;
        // Record numbers in the added store to skip; the iterator reads it lazily, so entries
        // added later by findDuplicateParts still apply when rebuildDataStore pulls records.
        Set<Integer> toRemoveNew = Sets.newTreeSet();

        // Tests sharing a name are given the first test number seen for that name
        boolean mergeTestNames = !NewOptionsManager.getInstance().optionIsTrue ("Allow Multiple Tests Per Name");
        // Gives a test the first number recorded for its name; for example, destination "VDD" as
        // 100 and new "VDD" as 205 makes the new test 100.
        Consumer<Test> mergeTest = t -> {
            if (t != null && t.getName() != null)
            {
        	Long num = testNameNum.get (t.getName());
        	if (num == null)
        	{
        	    testNameNum.put (t.getName(), t.getNumber());
        	} else {
        	    if (num != t.getNumber())
        		t.setNumber (num);
        	}
            }
        };

        if (mergeTestNames)
        {
            System.err.println ("mergeTestNames is true");
            TestList tl = destDataStore.getTestHolder().getTestList();
            // Seeding from the destination's tests first means destination numbers win over the
            // added store's.
            for (Test test : tl.getTests())
                mergeTest.accept(test);
        } else {
            System.err.println ("mergeTestNames is false");
            System.err.println ("Allow test name reuse is " +
        	    NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name"));
        }
        Counter extendedSites = new Counter();
        List<GDR> extSitesGdr = new ArrayList<>();

        // -1 means no ATR reported extended sites; each ATR value of 0 or more raises it to the
        // largest seen.
        extendedSites.setCount(-1);

        if (dataStore != null)
        {
            // Non-STDF stores are not merged record by record; both stores are only wrapped
            // together, and no summaries are rebuilt.
            if (! (dataStore instanceof StdfDataStore))
            {
        	JOptionPane.showMessageDialog(null, "Merging multifile");
        	MultiFileDataStore ds = new MultiFileDataStore();
        	ds.addDataStore (destDataStore);
        	ds.addDataStore (dataStore);
        	return ds;
            }
            RecordBasedDataStore ds = (RecordBasedDataStore)dataStore;

            // Lazy, single-pass iterator over the added store; hasNext pre-fetches through next()
            // and caches the record, turning NoSuchElementException into false.
            newRecordIterator = new Iterator<DataRecord>(){
                int index = 0;
                RecordBasedDataStore oldStore = ds;
                DataRecord nextRecord = null;
                @Override
                public boolean hasNext()
                {
                    if (nextRecord != null)
                        return true;
                    try {
                	nextRecord = next();
                	if (nextRecord != null)
                	    return true;
                    } catch (NoSuchElementException e) {
                	return false;
                    }
            	    return false;
                }
                @Override
                public void remove()
                {
                	throw new UnsupportedOperationException();
                }
                @Override
                public DataRecord next()
                {
                    // Returns a record that hasNext already fetched before reading further.
                    if (nextRecord != null)
                    {
                	DataRecord r = nextRecord;
                	nextRecord = null;
                	return r;
                    }
                    boolean gotRecord = false;
                    do {
                	if (gotRecord)
                	    throw new NoSuchElementException();
                	DataRecord record = null;
                	// Skips null slots and records marked for removal in toRemoveNew, stopping at
                	// the end of the store.
                	while (record == null && index < oldStore.getRecordCount())
                	{
                	    record = oldStore.getRecord(index);
                	    ++ index;
                	    if (record != null && toRemoveNew.contains (record.getRecordNumber()))
                		record = null;
                	}
                	if (record == null)
                		throw new NoSuchElementException();
                	// Keeps test results, DTR, BPS, EPS, GDR and WRR. PRRs and PIRs are kept
                	// unless wafers are merged and the part is superseded, and WIRs only when
                	// wafers are not merged. ATR, MIR and MRR are consumed in the branches below,
                	// and every other type, including the old summaries, is dropped.
                	if (record instanceof TestResult || (record instanceof PRR && (!mergeWafers || !((PRR)record).isSuperseded()) ) ||
                	 (record instanceof PIR && !(mergeWafers && ((PIR)record).getMatchedPrr() != null
                	 && ((PIR)record).getMatchedPrr().isSuperseded())) || record instanceof DTR ||
                 	 record instanceof BPS || record instanceof EPS || record instanceof GDR || (!mergeWafers && record instanceof WIR) ||
                 	 (record instanceof WRR))
                	{
                	    if (record instanceof TestResult)
                	    {
                		TestResult tr = (TestResult)record;
                		// Artificial tests are skipped; continue re-enters the do-loop and reads
                		// the next record.
                		if (tr.getTest().isArtificial())
                		    continue;
                		if (mergeTestNames)
                		{
                		    Test test = null;
                		    if (tr instanceof PTRResult)
                			test = tr.getTest();
                		    else if (tr instanceof MPRResult)
                		        test = tr.getTest();
                		    else if (tr instanceof FTRResult)
                			test = tr.getTest();
                		    else if (tr instanceof PTR)
                        		test = ((PTR)tr).getTest();
                		    else if (tr instanceof FTR)
                		        test = ((FTR)tr).getTest();
                		    else if (tr instanceof MPR)
                			test = ((MPR)tr).getTest();
                		    if (test != null)
                		        mergeTest.accept(test);
                		}
                	    }
                	    if (record instanceof GDR)
                	    {
                		GDR gdr = (GDR)record;
                		// A two-value GDR starting with "EXTENDEDSITES" is dropped from the
                		// output.
                		if (gdr.getValueCount() == 2 && gdr.getGen_data(0).equals("EXTENDEDSITES"))
                		{
                		    record = null;
                		    continue;
                		}
                	    }
                	} else if (record instanceof ATR) {
                	    ATR atr = (ATR)record;
                	    int atrSites = atr.getExtendedSites();
                	    if (atrSites > -1L && extendedSites.getCount() < atrSites)
                		extendedSites.setCount ((long)atrSites);
                	    record = null;
                	    continue;
                	} else if (record instanceof MIR) {
                	   MIR nextMir = (MIR)record;
			   // 65535 marks an unset burn time: destination 65535 with new 30 gives 30, and
			   // destination 30 with new 45 gives 75. A zero or unset new value leaves the
			   // destination alone.
			   if (nextMir.getBurn_tim() > 0 && nextMir.getBurn_tim() != 65535)
			   {
				// Record type 3 is the MIR
				MIR finalMir = (MIR)destDataStore.getRecordByType ((byte) 3, 0);
				int time;
				if (finalMir.getBurn_tim() == 65535)
				    time = nextMir.getBurn_tim();
				else
				    time = finalMir.getBurn_tim() + nextMir.getBurn_tim();
				finalMir.setBurn_tim(time);
			   }
			    record = null;
			    continue;
                	} else if (record instanceof MRR) {
                	    newMrr = (MRR)record;
            		    record = null;
            		    continue;
                	} else {
                	    record = null;
                	    continue;
                	}
                	// Numbers each kept record after the destination's current records, so
                	// numbering continues only if the consumer appends each record before asking
                	// for the next.
                	record.setRecordNumber (destDataStore.getRecordCount());
                	return record;
                    } while (true);
                }
            };

            // Only the first lot insertion of the added store supplies the bin list passed to
            // rebuildDataStore.
            if (dataStore.getLotInsertions() != null && dataStore.getLotInsertions().size() > 0)
                li = dataStore.getLotInsertions().get(0);
        }
        if (! extSitesGdr.isEmpty() && extendedSites.getCount() > 0)
            extSitesGdr.get (0).setGen_data (1, (short)extendedSites.getCount());

        // Also records oldMrr as a side effect, which createSummaries needs later.
        Set<Integer> toRemoveOld = getOldSummaries();
        if (deleteSuperseded)
            addSupersededAndDeps (toRemoveOld);
        if (mergeWafers)
            addRecordsOfType(toRemoveOld, WRR.class);
        // Destination parts are scanned before the added ones, so a die found again in the new
        // file marks the destination copy superseded and queues its records in toRemoveOld.
        if (removeDuplicateParts)
        {
            LatestDieSet latestParts = new LatestDieSet();
            Map<RecordBasedDataStore, Set<Integer>> removeByDs = Maps.newHashMap();
            removeByDs.put (destDataStore, toRemoveOld);
            findDuplicateParts(destDataStore, destDataStore.getPartResultHolder().getParts(), latestParts, removeByDs);
            if (dataStore != null)
            {
                removeByDs.put (dataStore, toRemoveNew);
                findDuplicateParts(dataStore, dataStore.getPartResultHolder().getParts(), latestParts, removeByDs);
            }
        }

        // Add the new records
        destDataStore.rebuildDataStore(toRemoveOld, newRecordIterator,
        	li == null ? null : li.getProgram().getBinList(), extendedSites);

        // Update summaries
        List<DataRecord> summaries = createSummaries(true);
        destDataStore.rebuildDataStore(null, summaries.iterator(), null, null);

        // Gives parts sequential ids "1", "2", … in part-holder order, replacing the ids from the
        // files.
        if (NewOptionsManager.getInstance().optionIsTrue ("Renumber Parts By Index"))
        {
            int index = 1;
            for (PartInsertion pi : destDataStore.getPartResultHolder().getParts())
            {
        	pi.setId (Integer.toString (index));
        	++ index;
            }
        }
        fixWaferCounts (destDataStore);
        return destDataStore;
    }

    /**
     * For a part with valid X/Y, takes any earlier part at the same wafer and location out of
     * latestPart. When that earlier PRR differs from this part in record number or result list, it
     * is marked superseded and its record and dependent records go into its own store's removal
     * set, while the new part is marked retested.
     */
    private void addOldParts (PartInsertion pi, LatestDieSet latestPart, RecordBasedDataStore currentDs,
	    Counter removedParts, Map<RecordBasedDataStore, Set<Integer>> toRemoveByDs)
    {
        if (pi.hasValidXY())
        {
            PRR newPi = (PRR)pi;

            PRR prr = null;
            // removeExisting takes the earlier part out of the set, so at most one part per die
            // stays there after the new one is added.
            Pair<PartInsertion, RecordBasedDataStore> existing = latestPart.removeExisting (pi.getWafer(), pi.getXLocation(), pi.getYLocation());
            if (existing != null && existing.first instanceof PRR)
        	prr = (PRR)existing.first;
            else if (newPi.isSuperseded())
        	prr = newPi;

            if (prr != null)
            {
        	// The same record seen twice with equal results is not treated as a retest.
        	if (newPi.getRecordNumber() != prr.getRecordNumber() || !newPi.getPartResultList().equals (prr.getPartResultList()))
                {
                    prr.setSuperseded (true);
                    Set<Integer> toRemove = toRemoveByDs.get (existing.second);
                    toRemove.add (prr.getRecordNumber());
                    removedParts.increment();
                    List<DataRecord> dependents = null;
                    if (existing.second != null)
                	dependents = ((StdfDataStore)existing.second).getDependentRecords(prr);
                    if (dependents != null)
                	for (DataRecord dr : dependents)
                	    toRemove.add (dr.getRecordNumber());
                    newPi.setRetestedPart(true);
                }
            }
            // Superseded parts are not kept as the latest die unless
            // includeSupersededInLatestPartList is set.
            if (! newPi.isSuperseded() || includeSupersededInLatestPartList)
            	latestPart.add (pi, currentDs);
         }
    }
    /**
     * Runs addOldParts over each part in order with a shared counter; latestPart carries state
     * across calls so later stores see earlier parts.
     */
    private void findDuplicateParts (RecordBasedDataStore currentDs, Iterable<PartInsertion> partIterable, LatestDieSet latestPart,
	    Map<RecordBasedDataStore, Set<Integer>> toRemoveByDs)
    {
        Counter removedParts = new Counter();
        for (PartInsertion pi : partIterable)
            addOldParts (pi, latestPart, currentDs, removedParts, toRemoveByDs);
    }

    @SuppressWarnings("unchecked")
    public List<DataRecord> createSummaries(boolean createSiteSummaries)
    {
        List<DataRecord> newSummaries = new LinkedList<>();

        if (destDataStore == null)
            return newSummaries;

        // Record types 18 and 19 are the WIR and WRR
        int wirCount = destDataStore.getTypeCount((byte) 18);
        int wrrCount = destDataStore.getTypeCount((byte) 19);
        // With 3 WIRs and 2 WRRs, the last wafer gets a WRR with its wafer id and head, and
        // oldMrr's finish time when there is one.
        if (wirCount > wrrCount)
        {
            // Close the last wafer, which has no WRR yet
            WIR lastWir = (WIR)destDataStore.getRecordByType((byte) 18, wirCount-1);
            WRR newWrr = new WRR();
            newWrr.setWafer_id(lastWir.getWafer_id());
            if (oldMrr != null)
            	newWrr.setFinish_t (oldMrr.getFinish_t());
            newWrr.setHead_num(lastWir.getHead_num());
            newSummaries.add(newWrr);
        }
        PartResultHolder resultHolder = destDataStore.getPartResultHolder();
        List<PartInsertion> parts = new ArrayList<>(resultHolder.getPartResultCount());
        for (PartInsertion pi : resultHolder.getParts())
            parts.add(pi);
        // Parts are grouped by their headSite bean property; the default head/site entry then gets
        // all parts, replacing any group already under that key.
        Map<TesterHeadSite, List<PartInsertion>> partition = createSiteSummaries ? partitionByAttribute ("headSite", parts) : new HashMap<>();
        TesterHeadSite summary = TesterHeadSite.defaultHeadSite;
        partition.put (summary, parts);
        for (Map.Entry<TesterHeadSite, List<PartInsertion>> partList : partition.entrySet())
        {
            newSummaries.addAll (summarizePartition (partList));
        }

        newSummaries.addAll (createTsrs (partition, resultHolder));

        // With no old MRR the new one is used, or an empty one is made; otherwise the later finish
        // time wins, e.g. old 1000 vs new 900 keeps the old, and a tie picks the new.
        if (oldMrr == null) {
            if (newMrr != null)
        	newSummaries.add (newMrr);
            else
            	newSummaries.add(createMrr());
        }
        else if (newMrr == null || oldMrr.getFinish_t() > newMrr.getFinish_t()) {
            newSummaries.add (oldMrr);
        }
        else {
            newSummaries.add (newMrr);
        }

        return newSummaries;
    }

    @SuppressWarnings("unchecked")
    public List<DataRecord> summarizePartition (Map.Entry<TesterHeadSite, List<PartInsertion>> partList)
    {
        List<DataRecord> summaries = new ArrayList<>();
        HeadSiteRunningSummary hsrc = new HeadSiteRunningSummary (partList.getKey(), destDataStore.getLotInsertion());
        for (PartInsertion part : partList.getValue())
        {
        	    hsrc.addPartInsertion(part);
        }
        summaries.add (hsrc.getPcr());
        summaries.addAll(hsrc.getHardBinSummaries());
        summaries.addAll(hsrc.getSoftBinSummaries());
        return summaries;
    }

    private static MRR createMrr()
    {
        MRR mrr = new MRR();
        return mrr;
    }

    @SuppressWarnings
    (
        value ={"unchecked","unchecked"}
    )
    private static <P, T> Map<P, List<T>> partitionByAttribute(String attName, Iterable<T> elementsToPartition)
    {
        if (elementsToPartition == null)
            return null;
        HashMap<P, List<T>> partition = new HashMap<P, List<T>>();

        Map<Class<?>, Method> classAttReadMethods = new HashMap<>();
        for (T nextElement : elementsToPartition)
        {
            try
            {
                Method read = classAttReadMethods.get (nextElement.getClass());
                if (read == null)
                {
                    BeanInfo info = Introspector.getBeanInfo (nextElement.getClass());
                    PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
                    PropertyDescriptor attribute = null;
                    for(int index = 0; index < allProperties.length; index++)
                        if(allProperties[index].getName().equals(attName))
                            attribute = allProperties[index];
                    if (attribute != null)
                    {
                	read = attribute.getReadMethod ();
                	classAttReadMethods.put(nextElement.getClass(), read);
                    }
                }
                if (read != null)
                {
                    Object [] args = new Object[0];
                    Object attValue = read.invoke(nextElement, args);
                    // HashMap allows a null key, so elements whose getter returns null share one
                    // group.
                    List<T> attList = partition.get(attValue);
                    if (attList == null)
                    {
                        attList = new ArrayList<T>();
                        partition.put((P)attValue, attList);
                    }
                    attList.add(nextElement);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return partition;
    }

    /**
     * Makes one TSR per test and per non-empty head/site group, taking the stored summary when
     * there is one. Otherwise it summarizes that test's results, which are fetched at most once
     * per test.
     */
    private List<TSR> createTsrs(Map<TesterHeadSite, List<PartInsertion>> partition, PartResultHolder prh)
    {
        LinkedList<TSR> tsrList = new LinkedList<>();
        Collection<Test> tests = null;
        if (destDataStore != null && destDataStore.getPartResultHolder() != null
        	&& destDataStore.getPartResultHolder().getBasicSummaryList() != null)
            tests = destDataStore.getPartResultHolder().getBasicSummaryList().getTests();
        if (tests != null)
            for (Test test : tests)
            {
		ResultsForTest<Test, PartInsertion> testResults = null;
                for (TesterHeadSite headSite : partition.keySet())
                {
		    List<PartInsertion> siteParts = partition.get (headSite);
		    if (siteParts == null || siteParts.size() <= 0)
			continue;

                    BasicSummary < TesterHeadSite > summary = null;
                    // The default head/site stands for all sites, so it uses the complete summary
                    // instead of a per-site one.
                    if (headSite == TesterHeadSite.defaultHeadSite)
                        summary = prh.getBasicSummaryList().getCompleteSummary(test);
                    else {
                        summary = (BasicSummary<TesterHeadSite>)prh.getBasicSummaryList().get(test, headSite);
			}
                    if (summary == null)
                    {
			if (testResults == null)
			    testResults = destDataStore.getTestResultHolder().getAllResultsForTest (test);
			summary = BasicSummary.summarizeResultsList (null, testResults.getResults(), test,
                                        headSite);
                    }
                    TSR tsr = summary.createTsr (destDataStore.getLotInsertion(), headSite);
                    tsrList.add(tsr);
                }
        }
        return tsrList;
    }

    /**
     * Adds each superseded PRR in the destination, with its dependent records, to the removal set.
     */
    private void addSupersededAndDeps (Set<Integer> toRemoveOld)
    {
        List<DataRecord> prrList = destDataStore.getRecordList().getRecordTable().getListByType(PRR.class);
        for (DataRecord dr : prrList)
        {
            PRR prr = (PRR)dr;

            if (prr.isSuperseded())
            {
                toRemoveOld.add(prr.getRecordNumber());
                List<DataRecord> dependents = destDataStore.getDependentRecords(prr);
                if (dependents != null)
                    for (DataRecord ddr : dependents)
                        toRemoveOld.add(ddr.getRecordNumber());
            }
        }
    }
    /**
     * Adds the record numbers of every destination record of the given class; a null table or type
     * list adds nothing.
     */
    private void addRecordsOfType (Set<Integer> toRemoveOld, Class<?> recordClass)
    {
        if (destDataStore == null || destDataStore.getRecordList() == null || destDataStore.getRecordList().getRecordTable() == null)
            return;
        List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(recordClass);
        try
        {
            for (DataRecord record : typeList)
                toRemoveOld.add(record.getRecordNumber());
        }
        catch (NullPointerException e)
        {
        }
    }

    /**
     * Collects the numbers of the destination's TSR, PCR, SBR, HBR and MRR records so they can be
     * replaced by rebuilt summaries.
     */
    public Set<Integer> getOldSummaries()
    {
        Set<Integer> toRemoveOld = new TreeSet<Integer>();

        addRecordsOfType(toRemoveOld, TSR.class);
        addRecordsOfType(toRemoveOld, PCR.class);
        addRecordsOfType(toRemoveOld, SBR.class);
        addRecordsOfType(toRemoveOld, HBR.class);


        List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(MRR.class);
        if (typeList != null)
            for(DataRecord mrrRecord : typeList)
            {
                toRemoveOld.add(mrrRecord.getRecordNumber());

                // With several MRRs, the last one in list order is kept as oldMrr.
                oldMrr = (MRR)mrrRecord;
            }

        return toRemoveOld;
    }

    public boolean isMergeWafers() {
	return mergeWafers;
    }
    public void setMergeWafers(boolean mergeWafers) {
	this.mergeWafers = mergeWafers;
    }
    public boolean isRemoveDuplicateParts() {
	return removeDuplicateParts;
    }
    public void setRemoveDuplicateParts(boolean removeDuplicateParts) {
	this.removeDuplicateParts = removeDuplicateParts;
    }
    public boolean isIncludeSupersededInLatestPartList() {
	return includeSupersededInLatestPartList;
    }
    public void setIncludeSupersededInLatestPartList(
	    boolean includeSupersededInLatestPartList) {
	this.includeSupersededInLatestPartList = includeSupersededInLatestPartList;
    }
    /**
     * Updates the only WRR from the lot's tested and good counts, and sets its functional count to
     * the parts in hard bins numbered other than 0. For example, bins 0:5, 1:80 and 2:15 give 95.
     * Stores with zero or several WRRs are left unchanged.
     */
    public static void fixWaferCounts (StdfDataStore primaryDs)
    {
            long functionalCount = 0;
            for (BinSummary<HardBin, ?> bs : primaryDs.getBinSummaryHolder().getHardBinSummaries().getCombinedSummaries().values())
            {
        	if (bs.getBin().getNumber() != Integer.valueOf(0))
        	    functionalCount += bs.getTotalPartsInBin();
            }

            TestedCounts testedPassed = primaryDs.getLotInsertion().getTestedCounts();
            // Record type 19 is the WRR
            WRR wrr = (WRR)primaryDs.getRecordByType ((byte) 19, 0);
            // The WRR is updated only when exactly one exists, since lot-wide counts fit a single
            // wafer.
            if (wrr != null && primaryDs.getTypeCount ((byte) 19) == 1)
            {
        	wrr.setGood_cnt (testedPassed.getGood());
        	wrr.setPart_cnt (testedPassed.getTested());
        	wrr.setFunc_cnt (functionalCount);
            }

    }
}

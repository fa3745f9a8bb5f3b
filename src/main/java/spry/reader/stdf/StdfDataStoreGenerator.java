/*
 * Turns a stream of STDF records into a lot insertion model. The first processRecord maps each
 * record's type and subtype to a record object and reads its bytes. The second processRecord
 * numbers the record and routes it through insertRecord to one handler per record kind. Handlers
 * update one lazily created StdfLotInsertion (tests, bins, wafers, site groups, equipment) and
 * notify the listeners inherited from AbstractDataSource. Part data is kept per tester head/site:
 * a PIR opens a part, test records and DTR/GDR text add results, failures, wafer and ID data, and
 * a PRR drains that data into the finished part. finish, called after the last record, closes
 * parts whose PIR got no PRR and checks retest and bin data.
 */
package spry.reader.stdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.AbstractDataSource;
import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.input.SkippedDataRecord;
import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.Lot;
import spry.model.ModeCode;
import spry.model.Pin;
import spry.model.Program;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.DefaultPartInsertion;
import spry.model.rules.RuleSet;
import spry.model.rules.TestChanges;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.util.ExceptionHandlerManager;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class StdfDataStoreGenerator extends AbstractDataSource implements RecordUser, StdfUser{

	private static Logger logger = Logger.getLogger("spry.reader.stdf");

	/**
	 * Created on first use by getLotInsertion, which every handler except processRdr goes through.
	 * processRdr, checkBins and checkTestStepAndRetestRecord read the field directly and skip
	 * their work while it is still null.
	 */
	StdfLotInsertion lotInsertion = null;
	private DataFile dataFile = null;
	/**
	 * Holds the PIR that opened the current part on each head/site. processPrr removes the entry,
	 * so any entry still present in finish marks a part that never got its PRR.
	 */
	private Map<TesterHeadSite, PIR> lastPir;
	/**
	 * A single PTR, MPR and FTR instance is handed out for every record of that kind and refilled
	 * each time. Each one must be fully handled before the next record of the same kind is read or
	 * copied into it.
	 */
	private PTR loadPtr;
	private MPR loadMpr;	
	private FTR loadFtr;

	/**
	 * Data gathered for the part currently being tested on each head/site. A LinkedHashMap keeps
	 * insertion order, and the site-number lookups used for DTR text rely on that order: they take
	 * the first matching entry.
	 */
	private Map<TesterHeadSite, HeadSiteCurrentPartData> headSiteResults = new LinkedHashMap<>();
	/**
	 * Set once an MRR has been handled, so that a second MRR is reported as an error.
	 */
	private boolean mrrFound = false;
	/**
	 * Next free part index. It is incremented whenever a head/site's part data is given an index,
	 * so indexes are unique across all heads and sites in the order parts are opened.
	 */
	private int partsUsed = 0;
	private boolean allowDuplicateTests = false;
	private boolean useGdrQrtag = false;
	private boolean usePartText = false;
	/**
	 * Test names already reported by getTest for a name mismatch, so each such name is reported at
	 * most once.
	 */
	private Set<String> warnOnTest = Sets.newHashSet();
	private boolean showConditions = false;
	/**
	 * Key prefix for custom DTR conditions, set only when the custom-key option is on. When that
	 * option is on but no key is stored, expectEmptyConditionKey lets any DTR that did not match a
	 * COND: pair be parsed as name=value.
	 */
	private String conditionKey = null;
	private boolean expectEmptyConditionKey = false;
	private boolean waferDataFromDtr = false;
	private boolean allowVariableLimits = false;

	/**
	 * Set when processRecord(length, type, ...) sees an MRR; isFinished reports it.
	 */
	boolean finishedReading;
	private ErrorStore parseErrors;
	/**
	 * Pins indexed by PMR index. addTest passes this map to each test created after it, and
	 * per-pin MPR failures in addTestResultToLists look pins up in it.
	 */
	private Map<Integer, Pin> pinMap = Maps.newHashMap();
	/**
	 * Read once when the generator is constructed. When true, a failing MPR records a failed test
	 * for each out-of-limit pin instead of one for the whole test.
	 */
	private boolean mprTestPerPin =
			NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN");
	/**
	 * Count of records passed to processRecord(DataRecord, long); artificial PRRs and PTRs also
	 * take numbers from it. addTestResultToLists uses recordCount-1 as the index of the record
	 * being handled.
	 */
	private int recordCount = 0;
	/**
	 * Wafer opened by the last WIR, or made from a WRR or from the MIR sublot ID. processPrr
	 * assigns it to every PRR.
	 */
	private Wafer currentWafer = null;
	/**
	 * Rule set from NewOptionsManager, applied to the MIR and SDR. currentTestRules is the subset
	 * chosen for the MIR program name and is null when there are no rules.
	 */
	private RuleSet currentRules = null;
	private RuleSet currentTestRules = null;

	/**
	 * When true, processPtr appends a count suffix to a test name already used on the same part.
	 */
	private boolean addTestSeqNumber =
			NewOptionsManager.getInstance().optionIsTrue("Add Sequence to Re-used Test Name");

	/**
	 * Reads inp in full with a new StdfReader and returns the resulting store as the second
	 * element of the pair, with null as the first.
	 */
	public static Pair<DataFile, DataStore> getConverter(File inp, File outputStdf) {
		DataFile df =  new DataFile(inp);
		StdfDataStore ds = generateFromFile(df,new StdfReader()); 
		return new Pair<> (null, ds);
	}

	/**
	 * Wires a new generator, with its own ErrorStore, to both a new StdfDataStore and the reader,
	 * but reads nothing. The caller must still feed the file to the reader.
	 */
	public static StdfDataStore  prepareFromFile(DataFile df, DataFileReader reader) {
		StdfDataStoreGenerator gen = new StdfDataStoreGenerator(df);
		ErrorStore es = new ErrorStore(Logger.getLogger("spry.reader.stdf"));
		gen.setErrorStore(es);
		StdfDataStore dataStore = new StdfDataStore(df, gen);
		reader.addRecordUser(gen);
		return dataStore;
	}

	/**
	 * Reads the whole file synchronously through the wired reader and returns the populated store.
	 * Any Throwable, including one from opening the stream, is printed and turns the result into
	 * null.
	 */
	public static StdfDataStore generateFromFile(DataFile df, DataFileReader reader ) {
		try {
			logger.info(df.getName());
			StdfDataStore dataStore  = prepareFromFile(df, reader);
			// The try-with-resources closes the stream even when readFile throws.
			try (InputStream is = DataStoreFactory.openStream(df.getSourceFile())){
				reader.readFile(is, df);
			}

			return dataStore;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public StdfDataStoreGenerator(DataFile df) {
		initialize(df);
	}

	public ErrorStore getErrorStore() {
		return parseErrors;
	}

	public void setErrorStore(ErrorStore value) {
		this.parseErrors = value;
	}

	/**
	 * Resets all per-file state, so the generator starts with no lot insertion, no open parts and
	 * a zero record count. It also reads most option flags and the rule set at this point.
	 */
	private void initialize(DataFile dataFile) {

		this.dataFile = dataFile;
		loadPtr = new PTR();
		loadMpr = new MPR(); 
		loadFtr = new FTR(); 
		mrrFound = false;

		lotInsertion = null;
		lastPir = new HashMap<>();
		finishedReading = false;
		partsUsed = 0;
		recordCount = 0;

		headSiteResults.clear();

		this.allowVariableLimits =
				NewOptionsManager.getInstance().optionIsTrue("Allow Variable Limits");
		this.allowDuplicateTests =
				NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
		this.useGdrQrtag = 
				NewOptionsManager.getInstance().optionIsTrue("Use QRTAG GDR Entries as Part ID");
		this.usePartText =
				NewOptionsManager.getInstance().optionIsTrue("Use Part Text as Part ID");
		this.showConditions = 
				NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with COND:name=value,[name=value]...");
		// The custom key is read from the user preferences node of the NewOptionsManager package.
		// A missing or empty key sets expectEmptyConditionKey.
		if (NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with Custom Key Name")) {
			conditionKey = Preferences.userNodeForPackage(NewOptionsManager.class).get("Condition_Key", null);
			expectEmptyConditionKey = conditionKey == null || conditionKey.isEmpty();
		}
		this.waferDataFromDtr =
				NewOptionsManager.getInstance().optionIsTrue("Read Wafer Info from DTR");

		// A failure while loading rules is printed and leaves currentRules null, so rule
		// processing is skipped rather than stopping the read.
		try {
			currentRules = NewOptionsManager.getInstance().getCurrentRules();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public boolean isFinished() {
		return finishedReading;
	}

	/**
	 * Post-read checks. For each head/site whose PIR is still open, it reports an error and adds a
	 * placeholder part. It then clears lastPir, checks the retest and bin data, and fires
	 * finishedAdding. Exceptions go to the shared handler, not to the caller.
	 */
	@Override
	public void finish() {
		try {
			// createArtificialPart does not modify lastPir, so iterating its key set here is not
			// disturbed. The map is cleared only after the loop.
			for (TesterHeadSite hs : lastPir.keySet()) {
				PIR pir = lastPir.get(hs);
				if( pir != null) {
					parseErrors.addError("PIR found for head " + pir.getHead_num() + ", site " +
							pir.getSite_num() + " found after last PRR for that head/site");
					createArtificialPart(pir.getHead_num(), pir.getSite_num());
				}
			}
			lastPir.clear();
			checkTestStepAndRetestRecord();
			checkBins();
			progressSupport.firePropertyChange("finishedAdding", false, true);
		} catch (Exception i) {
			handleException(i);
		}
	}

	/**
	 * Reports every soft and hard bin in the lot's bin summaries whose name is null or empty.
	 */
	private void checkBins() {
		if (lotInsertion == null)
			return;
		Consumer<Bin<? extends Bin>> checkBin = b -> {
			if (b.getName() == null || b.getName().isEmpty())
				parseErrors.addError(String.format("%s Bin %d has no description",
						b instanceof HardBin ? "Hard bin " : "Soft bin", b.getNumber()));
		};
		lotInsertion.getSoftBinSummaries().getAllBins().forEach(checkBin);
		lotInsertion.getHardBinSummaries().getAllBins().forEach(checkBin);
	}

	/**
	 * Reports a missing test step or mode. For a retest insertion (mode R) it marks each hardware
	 * bin listed in the RDR as retested. Without an RDR it can only report that the retested bins
	 * are unknown.
	 */
	private void checkTestStepAndRetestRecord() {
		if (lotInsertion == null) return;

		if (lotInsertion.getTestStep() == null) {
			parseErrors.addError("TestStep was not defined");
		} else if (lotInsertion.getTestStep().getMode() == null) {
			parseErrors.addError("Could not determine mode for TestStep");
		} else if (lotInsertion.getTestStep().getMode().equals(ModeCode.R)) {
			RDR rdr = lotInsertion.getRdr();
			if (rdr == null) {
				parseErrors.addError("RetestDataRecord was not provided for retest insertion; cannot identify retested bins");
			} else {
				// Iterates over the RDR's bin count and looks up each listed number in the
				// program's bin list. Numbers the lookup returns null for are skipped.
				for (int i=0; i <rdr.getNum_bins(); i++) {
					Bin bin = getLotInsertion().getProgram().getBinList().getHardwareBin(rdr.getRtst_bin(i), true);
					if (bin != null)
						bin.setRetested(true);
				}
			}
		}
	}

	/**
	 * Picks the record class from the type and subtype, then reads the record's fields from the
	 * buffer. For example, type 15 subtype 10 returns the shared loadPtr refilled from the buffer.
	 * An unknown pair logs an error and returns null. A short buffer logs an error and still
	 * returns the partly read record.
	 */
	@Override
	public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset) {
		DataRecord record = null;

		switch (type) {
		case 0: //Setup
			switch (subType) {
			case 10: record = new FAR(); break;
			case 20: record = new ATR(); break;
			case 30: record = new VUR(); break;
			}
			break;
		case 1: //Lot
			switch (subType) {
			case 10: record = new MIR(); break;
			// Reaching the MRR marks reading as finished, even before its fields are read or
			// handled.
			case 20: record = new MRR(); finishedReading = true; break;
			case 30: record = new PCR(); break;
			case 40: record = new HBR(); break;
			case 50: record = new SBR(); break;
			case 60: record = new PMR(); break;
			case 62: record = new PGR(); break;
			case 63: record = new PLR(); break;
			case 70: record = new RDR(); break;
			case 80: record = new SDR(); break;
			case 90: record = new PSR(); break;
			}
			break;
		case 2: //Wafer
			switch (subType) {
			case 10: record = new WIR(); break;
			case 20: record = new WRR(); break;
			case 30: record = new WCR(); break;
			}
			break;

		case 5: //Part
			switch (subType) {
			case 10: record = new PIR(); break;
			case 20: record = new PRR(); break;
			}
			break;
		case 10: //Test summary
			switch (subType) {
			case 30: record = new TSR(); break;
			}
			break;

		case 15: //Test
			switch (subType) {
			// Test records reuse the preallocated instances instead of allocating a new record
			// each time, so callers must not keep references to them across records.
			case 10: record = loadPtr; break;
			case 15: record = loadMpr; break;
			case 20: record = loadFtr; break;
			case 30: record = new STR(); break;
			}
			break;

		case 20: //Program segment
			switch (subType) {
			case 10: record = new BPS(); break;
			case 20: record = new EPS(); break;
			}
			break;

		case 50: //Datalog
			switch (subType) {
			case 10: record = new GDR(); break;
			case 30: record = new DTR(); break;
			}
			break;
		}
		if (record != null) {
			try {
				record.readRecord(buffer);
			} catch (BufferUnderflowException buf) {
				parseErrors.addError("Less bytes seen than expected for record " +
						recordCount + " of type " + StdfRecordTypes.getTypeClass(type, subType).getName());
			}
		} else
			parseErrors.addError("Unknown record type " + type + " " + subType);
		return record;
	}

	/**
	 * Lazily creates the single lot insertion, so every caller sees a non-null value and shares
	 * the same instance.
	 */
	public StdfLotInsertion getLotInsertion() {
		if (lotInsertion == null) {
			lotInsertion = createLotInsertion();
		}

		return lotInsertion;
	}

	/**
	 * Builds the insertion for this file and notifies lotInsertionListener before anything else is
	 * stored in it.
	 */
	private StdfLotInsertion createLotInsertion() {
		StdfLotInsertion lotInsertion = new StdfLotInsertion();
		lotInsertion.setSourceFile(dataFile);

		if (lotInsertionListener != null)
			lotInsertionListener.accept(lotInsertion);
		return lotInsertion;
	}

	public void processFar(FAR far) {
	}

	public void processVur(VUR vur) {
		if (getLotInsertion() == null) 
			createLotInsertion();
	}

	public void processAtr(ATR atr) {
		if (getLotInsertion() == null) 
			createLotInsertion();

		getLotInsertion().setAtr(atr);
	}

	/**
	 * Applies the rule set to the MIR and picks the test rules for its job name. It then stores
	 * the first MIR only, reporting any later one. Finally it reports empty lot, sublot, program
	 * and part type fields and setup or start times below getMinSeconds.
	 */
	public void processMir(MIR mir) {
		if (currentRules != null) {
			currentRules.apply(mir, null, dataFile.getStdfFile());
			currentTestRules = currentRules.getTestRulesForProgram(mir.getJob_nam());		
		} else {
			currentTestRules = null;
		}

		StdfLotInsertion lotInsertion = getLotInsertion();
		if (lotInsertion == null)
			lotInsertion = createLotInsertion();

		if (lotInsertion.getMir() != null)
			parseErrors.addError("Unexpected second MIR seen.  "
					+ "You should only have one, so this one will be ignored");
		else {
			lotInsertion.setMir(mir);
		}


		validateFieldPresent("Lot ID", mir.getLot_id());
		validateFieldPresent("Sublot ID", mir.getSblot_id());
		validateFieldPresent("Program name", mir.getJob_nam());
		validateFieldPresent("Part Type ", mir.getPart_typ());
		if (mir.getSetup_t() < getMinSeconds())
			parseErrors.addError("MIR.setup_t is not valid");
		if (mir.getStart_t() < getMinSeconds())
			parseErrors.addError("MIR.start_t is not valid");
	}

	/**
	 * Lower bound for the seconds-valued time fields checked in MIR, MRR, WIR and WRR; any smaller
	 * value is reported as invalid.
	 */
	private static long getMinSeconds() {
		return 654451065;
	}

	/**
	 * Uses toString, so an object whose text is empty counts as missing just like null.
	 */
	private void validateFieldPresent(String label, Object value) {
		if (value == null || value.toString().isEmpty())
			parseErrors.addError(label +" is empty");
	}

	/**
	 * Stores the MRR even when it is a duplicate, so the last one seen wins. When exactly one site
	 * group exists, that group is assigned to every head/site of the tester node, including sites
	 * not listed in the SDR.
	 */
	public void processMrr(MRR mrr) {
		if (mrrFound)
			parseErrors.addError("Unexpected multiple MRR records seen.  You should only have one.");

		getLotInsertion().setMrr(mrr);

		if (mrr.getFinish_t() < getMinSeconds())
			parseErrors.addError("MRR.finish_t is not valid");

		if (getLotInsertion().getSiteGroups().size() == 1) {
			TestSiteGroup siteGroup =
					getLotInsertion().getSiteGroups().values().iterator().next();
			if (getLotInsertion().getTesterNode() != null)
				for (TesterHeadSite ths : getLotInsertion().getTesterNode().getHeadSites())
					ths.setSiteGroup(siteGroup);
		}
		mrrFound = true;
	}

	/**
	 * Links the PCR to the insertion. A PCR for head 255 and site 255 (all sites) is also sent to
	 * totalTestedListener as parts tested and parts failed. For example, 1000 parts with 950 good
	 * gives (1000, 50).
	 */
	public void processPcr(PCR pcr) {
		pcr.setLotInsertion(getLotInsertion());
		if (pcr.getHead_num() == 255 && pcr.getSite_num() == 255 && totalTestedListener != null) {
			long failed = pcr.getPart_cnt() - pcr.getGood_cnt();
			totalTestedListener.accept(new Pair<> (pcr.getPart_cnt(), failed));
		}
	}

	/**
	 * Shared by SBR and HBR. It resolves the head/site, attaches it and the bin to the summary,
	 * and notifies the bin summary and data record listeners. The data record listener gets part
	 * index -1 because the summary belongs to no part.
	 */
	private <B extends Bin<B>> void processBinSummary(BinSummary<B, TesterHeadSite> s, short headNum, short siteNum, B bin, BinSummaryList<TesterHeadSite, B> bsl) throws Exception {
		TesterHeadSite headSite = null;

		if (getLotInsertion() != null) {
			headSite = getHeadSite(headNum, siteNum);
			s.setSummaryGroup(headSite);
			s.setBin(bin);

			// A summary for head 255 or site 255 is not added to the per-site list.
			// addValueIfGreater keeps the larger value when a bin/site pair repeats.
			if (headNum != 255 && siteNum != 255)
				bsl.addValueIfGreater(bin, headSite, s);
		}

		if (binSummaryListener != null)
			binSummaryListener.accept(s);

		if (dataRecordListener != null)
			dataRecordListener.accept((DataRecord) s, -1);
	}

	/**
	 * Takes the soft bin for the record's number from the program's bin list, fills in its name
	 * and pass/fail flag, and records the summary. insertRecord relies on processBinSummary to
	 * forward the record to dataRecordListener.
	 */
	public void processSbr(SBR sbr) {
		try {
			SoftBin bin =  getLotInsertion().getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
			if (bin != null) {
				bin.populate(sbr.getSbin_nam(), sbr.getSbin_pf());
			}

			processBinSummary(sbr, sbr.getHead_num(), sbr.getSite_num(), bin, getLotInsertion().getSoftBinSummaries());
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Same as processSbr but for hardware bins and the hard bin summary list.
	 */
	public void processHbr(HBR hbr) {
		try {
			HardBin bin = getLotInsertion().getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
			if (bin != null)
				bin.populate(hbr.getHbin_nam(), hbr.getHbin_pf());

			processBinSummary(hbr, hbr.getHead_num(), hbr.getSite_num(), bin, getLotInsertion().getHardBinSummaries());
		}
		catch (Exception i) {
			handleException(i);
		}
	}

	/**
	 * Stores the pin under its PMR index. A repeated index replaces the earlier pin, and the
	 * repeat is reported.
	 */
	public void processPmr(PMR pmr) {
		if (pinMap == null) 
			pinMap = new TreeMap<>();

		Pin existing = pinMap.put(pmr.getPmr_indx(), pmr);
		if (existing != null)
			parseErrors.addError(String.format("Found re-used PMR index " +
					pmr.getPmr_indx() + "; index should be unique"));
	}

	public void processPgr(PGR pgr) {
	}

	public void processPlr(PLR plr) {

	}

	/**
	 * Stores the RDR only if a lot insertion already exists; an RDR seen before any record creates
	 * one is dropped.
	 */
	public void processRdr(RDR rdr) {
		if (lotInsertion != null) lotInsertion.setRdr(rdr);
	}

	public void processPsr(PSR psr) {
	}

	/**
	 * Applies the rules to the SDR and adds a new site group. Each listed site on the SDR's head
	 * is assigned to that group, with head/sites created on demand. The insertion's equipment is
	 * then set from the SDR's type/ID pairs. A later SDR overwrites the equipment of an earlier
	 * one.
	 */
	public void processSdr(SDR sdr) {		
		if (null == sdr)
			return;

		try {
			if (currentRules != null) {
				currentRules.apply(null, sdr, dataFile.getStdfFile());
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		ActualLotInsertion currentInsertion = getLotInsertion();
		TestSiteGroup group = new TestSiteGroup(sdr);
		currentInsertion.addSiteGroup(group);
		
		short[] sites = sdr.getSite_num();
		if (sites == null) {
			parseErrors.addError("SDR record seen with no sites");
		}
		else
			for(int index=0; index< sites.length; index++) {
				TesterHeadSite headSite = getLotInsertion().getHeadSite(sdr.getHead_num(), sites[index],true);
				if (headSite != null)
					headSite.setSiteGroup(group);
			}

		currentInsertion.setHandler(Equipment.make(sdr.getHand_typ(), sdr.getHand_id(), 
				EquipmentType.handler));
		currentInsertion.setProbeCard(Equipment.make(sdr.getCard_typ(), sdr.getCard_id(), 
				EquipmentType.probeCard));
		currentInsertion.setLoadBoard(Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id(), 
				EquipmentType.loadBoard));
		currentInsertion.setDib(Equipment.make(sdr.getDib_typ(), sdr.getDib_id(), 
				EquipmentType.dib));
		currentInsertion.setCable(Equipment.make(sdr.getCabl_typ(), sdr.getCabl_id(), 
				EquipmentType.cable));
		currentInsertion.setContactor(Equipment.make(sdr.getCont_typ(), sdr.getCont_id(), 
				EquipmentType.contactor));
		currentInsertion.setLaser(Equipment.make(sdr.getLasr_typ(), sdr.getLasr_id(), 
				EquipmentType.laser));
	}

	private Wafer makeWaferFromWir(WIR wir) {
		Wafer wafer = new Wafer(getLotInsertion().getLot(), wir.getWafer_id());
		wafer.setIsWaferData(true);
		return wafer;
	}

	public void processWir(WIR wir) {
		currentWafer = makeWaferFromWir(wir);
		StdfLotInsertion lotInsertion = getLotInsertion();
		lotInsertion.getWafers().add(currentWafer);

		validateFieldPresent("Wafer ID", wir.getWafer_id());
		// The wafer is added before validation, so a WIR with a missing ID or bad start time still
		// opens a wafer. The start time is kept only when valid and is converted from seconds to
		// milliseconds.
		if (wir.getStart_t() < getMinSeconds())
			parseErrors.addError("WIR.start_t is not valid");
		else
			currentWafer.setStartTime(new Date(wir.getStart_t() * 1000L));
	}

	/**
	 * Finds or creates a ParametricTest for the STR's number and text. The test is created even
	 * when the filter drops the result, so filtered records still define tests.
	 */
	public void processStr(STR str) {
		try {
			boolean useTest = useTest(str.getTest_num(), str.getTest_txt());
			TesterHeadSite headSite = getHeadSite(str.getHead_num(), str.getSite_num());
			Test test = getTest(str.getTest_num(), str.getTest_txt(), Test.class, headSite);
			if (test == null) {
				ParametricTest pt = new ParametricTest(str.getTest_num(), str.getTest_txt());
				test = pt;
				pt.setProgram(getLotInsertion().getProgram());
				addTest(test);
			}
			if (useTest)
				addTestResultToLists(str, headSite, test, useTest, true);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Creates a wafer under the insertion's lot, makes it current and adds it to the insertion. A
	 * null ID returns null and leaves currentWafer unchanged.
	 */
	private Wafer makeWafer(String id) {
		if (id != null) {
			currentWafer = new Wafer(getLotInsertion().getLot(), id);
			currentWafer.setIsWaferData(true);
			getLotInsertion().getWafers().add(currentWafer);
			return currentWafer;
		}
		return null;
	}

	/**
	 * A WRR without a preceding WIR gets a wafer made from its own ID, logged as a warning. A WRR
	 * after a WIR leaves currentWafer as it is.
	 */
	public void processWrr(WRR wrr) {
		if (currentWafer == null) {
			logger.warning("Found WRR " + wrr.getWafer_id() + " with no matching WIR");
			makeWafer(wrr.getWafer_id());
		}
		if (wrr.getFinish_t() < getMinSeconds())
			parseErrors.addError("WRR.finish_t is not valid");
	}

	public void processWcr(WCR wcr) {
		getLotInsertion().setWcr(wcr);
	}

	/**
	 * Looks the head/site up first without creating it, then with creating. The result is the same
	 * object on later calls for the same head and site.
	 */
	public TesterHeadSite getHeadSite(short head, short site) {
		TesterHeadSite headSite = getLotInsertion().getHeadSite(head, site, false);
		if (headSite == null) 
			headSite = getLotInsertion().getHeadSite(head, site, true);
		return headSite;
	}

	/**
	 * Opens a part on the head/site. Results already gathered there, from tests before the PIR or
	 * an unclosed part, are kept under a new part index when "Include Out Of Sequence Test
	 * Results" is on, and are cleared with reset otherwise. The PIR is then recorded in lastPir
	 * and partStartListener is notified.
	 */
	public void processPir(PIR pir) {
		try {
			TesterHeadSite headSite = getHeadSite(pir.getHead_num(), pir.getSite_num());
			HeadSiteCurrentPartData currentPart = getCurrentPartData(headSite, false);
			if (currentPart == null) 
				System.err.println("current part is null for " + headSite);
			else {
				if (currentPart.getResultCount() > 0) {
					if (NewOptionsManager.getInstance().
							optionIsTrue("Include Out Of Sequence Test Results")) 
						currentPart.setNextPartIndex(partsUsed++);
					else {
						currentPart.reset();
					}
				}

				// Part data with no index yet (-1) takes the next partsUsed value. Data that
				// already has one keeps it; the lookup returns the same stored object.
				if (currentPart.getNextPartIndex() > -1) 
					currentPart = getCurrentPartData(headSite, false);
				else if (currentPart.getNextPartIndex() == -1 ) 
					currentPart.setNextPartIndex(partsUsed++);

				pir.setHeadSite(headSite);
				lastPir.put(headSite, pir);
				if (partStartListener != null)
					partStartListener.accept(null);
			}
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
	}

	/**
	 * Cleans the test text and finds a test for the number and name. An existing test of another
	 * kind is reported, and a new FunctionalTest is created for this record. A missing name on an
	 * existing test is filled from this record.
	 */
	public void processFtr(FTR ftr) {
		try {
			String testName = Test.getCleanTestName(ftr.getTest_txt());
			boolean useTest = useTest(ftr.getTest_num(), testName);
			TesterHeadSite headSite = getHeadSite(ftr.getHead_num(), ftr.getSite_num());
			Test anyTest = getTest(ftr.getTest_num(), testName, FunctionalTest.class, headSite);
			Test test = null;
			if (anyTest != null) {
				if (anyTest instanceof FunctionalTest) {
					test = anyTest;
				} else {
					warnOnUnexpectedTestType(ftr.getTest_num(), anyTest, "FTR");
				}
			}
			if (test == null) {
				FunctionalTest ft = new FunctionalTest(ftr);
				test = ft;
				addTest(test);
			} else if (test.getName() == null) {
				if (testName != null)
					test.setName(testName);
			}
			if (useTest)
				addTestResultToLists(ftr, headSite, test, useTest, true);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Copies a pre-parsed FTRResult into the shared loadFtr and handles it like a read FTR.
	 */
	private void processFTRResult(FTRResult result) {
		try {
			FTR ftr = result.copyIntoFtr(loadFtr);
			processFtr(ftr);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * With removeResults true, the head/site's data is detached and returned, or null if none
	 * exists. With false, the data is returned, creating and storing an empty entry if needed. A
	 * null head/site returns null either way.
	 */
	HeadSiteCurrentPartData getCurrentPartData(TesterHeadSite headSite, boolean removeResults) {
		if (headSite == null)
			return null;

		HeadSiteCurrentPartData partData = removeResults ? headSiteResults.remove(headSite) : 
			headSiteResults.get(headSite);

		if( ! removeResults && partData == null) { 
			partData = new HeadSiteCurrentPartData();
			headSiteResults.put(headSite, partData);
		}
		return partData;
	}

	/**
	 * Finds or creates a MultipleParametricTest for the record. Rule-based meanings are applied
	 * only when the test is new. The first record with a non-empty return index array sets the
	 * test's default pin order. The part's test site count is set from the record's result count.
	 */
	public void processMpr(MPR mpr) {
		try {
			if (mpr.getTest_num() == 901700)
				System.out.format("MPR # %d name %s\n", mpr.getTest_num(), mpr.getTest_txt());
			TestChanges changes = checkForChanges(mpr.getTest_num(), mpr.getTest_txt());
			String testName = Test.getCleanTestName(mpr.getTest_txt());
			boolean useTest = useTest(mpr.getTest_num(), testName);
			TesterHeadSite headSite = getHeadSite(mpr.getHead_num(), mpr.getSite_num());
			Test testForNumber = getTest(mpr.getTest_num(), testName, MultipleParametricTest.class, headSite);
			MultipleParametricTest test = null;
			if (testForNumber != null)
				if (testForNumber instanceof MultipleParametricTest)
					test = (MultipleParametricTest) testForNumber;
				else
					warnOnUnexpectedTestType(mpr.getTest_num(), testForNumber, "MPR");
			if (test == null) {
				test = new MultipleParametricTest(mpr);
				addTest(test);
				if (changes != null) {
					addTestSpecialMeanings(changes, test);
				}
			}
			if (useTest) {		
				if (test.getDefaultRtn_indx() == null && mpr.getRtn_indx() != null && mpr.getRtn_indx().length > 0)
					test.setDefaultRtn_indx(mpr.getRtn_indx());
				addTestResultToLists(mpr, headSite, test, useTest, true);
				HeadSiteCurrentPartData partData = getCurrentPartData(headSite, false);
				partData.setTestSites(mpr.getRslt_cnt());
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Attaches the test to the result. If useTest holds, it adds the result to the insertion and
	 * the test result listener and to the head/site's part data, which also records failures. It
	 * can check limit changes and copy X, Y, wafer, lot, serial or timestamp values into the part.
	 * With useTest false, only the test link is set.
	 */
	private void addTestResultToLists(TestResult result, TesterHeadSite headSite, Test test, boolean useTest, boolean useAsFailed) throws IOException {
		result.setTest(test);
		if (useTest) {
			if (getLotInsertion() != null)
				getLotInsertion().addResult(result, headSite);
			if (testResultListener != null)
				testResultListener.accept(result);
			HeadSiteCurrentPartData hs = getCurrentPartData(headSite, false);
			if (hs != null) {
				if (dataRecordListener != null &&
						result instanceof DataRecord)
					dataRecordListener.accept((DataRecord)result, 
							hs.getNextPartIndex());
				// Stores recordCount-1, which is the zero-based index processRecord assigned to
				// the record now being handled.
				hs.addTestResult(recordCount-1);
				// Failures whose pass/fail flag is invalid are not recorded. Artificial PTRs from
				// processPrr pass useAsFailed false, so they never add failures.
				if (useAsFailed && result.isTestFailed() && ! result.isTestFailedInvalid()) {
					if (result instanceof MPR && mprTestPerPin && test instanceof MultipleParametricTest) {
						MultipleParametricTest multiple = (MultipleParametricTest) test;
						MPR mpr = (MPR) result;
						// Checks each pin result against the limits the record has. For example,
						// with limits 0 and 1 and results 0.5 and 1.2, only the second pin fails
						// and adds one failed test.
						for (int i=0; i< mpr.getResultCount(); i++) {
							float res = mpr.getResultN(i);

							if ( (! mpr.isNoLowLimit() && res < mpr.getLo_limit()) ||
									(! mpr.isNoHighLimit() && res > mpr.getHi_limit())) {
								boolean foundFailPin = false;
								// A failing pin gets its own test only when the record carries a
								// return index at that position and the test's default index there
								// is 0 or more. Otherwise the whole test is recorded as failed, so
								// several failing pins can add it more than once.
								if (mpr.getRtn_indx() != null && i < mpr.getRtn_indx().length) {
									int pinIndex = multiple.getDefaultRtn_indx(i);
									if (pinIndex >= 0) {
										hs.addFailedTest(multiple.getPinSpecificTest(
												multiple.getPinMap().get(pinIndex), pinIndex));
										foundFailPin = true;
									}
								} 
								if (! foundFailPin)
									hs.addFailedTest(result.getTest());
							}
						}
					} else {
						hs.addFailedTest(result.getTest());
					}
				}
				// With variable limits allowed, each PTR or MPR reports its limits, with null for
				// a missing one, so the test can compare them against earlier limits for this part
				// index.
				if (this.allowVariableLimits) {
					if (result instanceof PTR) {
						PTR ptr = (PTR) result;
						test.compareLimits(ptr.isNoLowLimit() ? null : ptr.getLo_limit(),
								ptr.isNoHighLimit() ? null : ptr.getHi_limit(), 
								logger, hs.getNextPartIndex());
					} else if (result instanceof MPR) {
						MPR mpr = (MPR) result;
						test.compareLimits(mpr.isNoLowLimit() ? null : mpr.getLo_limit(),
								mpr.isNoHighLimit() ? null : mpr.getHi_limit(), 
								logger,hs.getNextPartIndex());
					}
				}

				if (test instanceof ParametricTest) {
					ParametricTest pt = (ParametricTest) test;
					// Special tests copy their value into the part data. X and Y are cast to
					// short, dropping any fraction. Wafer, lot, serial and timestamp use
					// Float.toString of the first result, so 12 becomes "12.0".
					if (pt.isXTest())
						hs.setWaferXLoc((short) result.getResultValue());
					else if (pt.isYTest())
						hs.setWaferYLoc((short) result.getResultValue());
					else if (pt.isWaferIdTest())
						hs.setWaferId(Float.toString(result.getResultN(0)));
					else if (pt.isLotTest())
						hs.setWaferLot(Float.toString(result.getResultN(0)));
					else if (pt.isSerialIdTest())
						hs.addToPartSerial(Float.toString(result.getResultN(0)));
					else if (pt.isTimestampTest())
						hs.addToPartTimestamp(Float.toString(result.getResultN(0)));
				}
			}
		}
	}

	/**
	 * Copies a pre-parsed MPRResult into the shared loadMpr and handles it like a read MPR.
	 */
	private void processMPRResult(MPRResult result) {
		try {
			MPR mpr = result.copyIntoMpr(loadMpr);
			processMpr(mpr);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Appends the count the head/site's part data reports for this number and name. For example, a
	 * count of 2 for VDD gives VDD_2, and a count of 0 leaves the name as it is.
	 */
	private String getNameConsideringReusedNames(long testNumber, String testName, TesterHeadSite ths) {
		if (addTestSeqNumber && testName != null) {
			HeadSiteCurrentPartData hspd = getCurrentPartData(ths, false);
			long count = hspd.findExistingTestCount(testNumber, testName);

			if (count > 0)
				testName = testName + "_" + count;
		}
		return testName;
	}

	/**
	 * Gives a newly created test the pin map and announces it to testListener. Callers invoke this
	 * only for tests they created.
	 */
	private void addTest(Test test) { 
		test.setPinMap(pinMap);
		if (testListener != null)
			testListener.accept(test);
	}

	/**
	 * Looks up the test by number and trimmed name, limited to the expected class, in the
	 * program's test list. Unless duplicates are allowed, a name different from the stored one is
	 * reported once per name. A stored test with no name takes this name.
	 */
	private Test getTest(long testNumber, String testName, Class<? extends Test> expectedTestClass, TesterHeadSite ths) {

		if (testName != null)
			testName = testName.trim();

		Test test = null;
		test = getLotInsertion().getProgram().getTestList().getTest(testNumber, testName, expectedTestClass, null);

		if (test != null) {
			if ( ! allowDuplicateTests && test.getName() != null && 
					testName != null && !testName.equals(test.getName()) && ! warnOnTest.contains(testName) ) {
				warnOnTest.add(testName);
				StringBuilder message = new StringBuilder("New test name ");
				message.append(testName);
				if (test.getNumber() != testNumber)
					message.append(" and number ").append(testNumber);

				message.append(" seen for existing test ");
				message.append(test.getNumber()).append(" ").append(test.getName());
				parseErrors.addError(message.toString());
			}
			if (test.getName() == null || test.getName().equals(""))
				test.setName(testName);
		}
		return test;
	}

	/**
	 * Builds the error text naming the earlier record kind and the new one for a test number used
	 * by both.
	 */
	private void warnOnUnexpectedTestType(long testNum, Test oldType, String newType) {

		String oldTypeDesc = "Unknown type";
		// MultipleParametricTest is passed where a ParametricTest is expected, so it is a
		// ParametricTest. Its check must therefore come before the ParametricTest check, or MPR
		// tests would be described as PTR.
		if (oldType instanceof FunctionalTest)
			oldTypeDesc = "FTR";
		else if (oldType instanceof MultipleParametricTest)
			oldTypeDesc = "MPR";
		else if (oldType instanceof ParametricTest)
			oldTypeDesc = "PTR";

		StringBuffer sb = new StringBuffer( "Unexpected test type for test number ");
		sb.append(testNum).append(" found in a record of type ").append(newType);
		sb.append(", an earlier ").append(oldTypeDesc).
		append(" record used this test number");
		parseErrors.addError(sb.toString());
	}

	/**
	 * Asks the current test rules for changes to this test, by program name, number and name.
	 * Without rules, or if the rules throw, it returns null.
	 */
	private TestChanges checkForChanges(long num, String name) {
		TestChanges changes = null;
		try {
			if (currentTestRules != null) {
				Program prog = getLotInsertion().getProgram();
				changes = currentTestRules.
						applyToTest(prog == null ? null : prog.getName(), num, name);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return changes;
	}

	/**
	 * Sets each special-test flag that the rule result marks, leaving other flags as they are.
	 */
	private void addTestSpecialMeanings(TestChanges changes, ParametricTest test) {
		if (changes != null) {
			if (changes.isLot()) test.setLotTest(true);
			if (changes.isWafer()) test.setWaferIdTest(true);
			if (changes.isSerial()) test.setSerialIdTest(true);
			if (changes.isX()) test.setXTest(true);
			if (changes.isY()) test.setYTest(true);
			if (changes.isTestSite()) test.setSiteTest(true);
			if (changes.isTimeStamp()) test.setTimestampTest(true);
		}
	}

	/**
	 * Without a keep filter every test is kept. Otherwise the filter decides by number and name.
	 */
	private boolean useTest(long num, String name) {
		if (keepTestFilter == null)
			return true;
		return keepTestFilter.match(num, name);
	}

	/**
	 * Resolves a test name from rule renames, optional sequence suffixes and the record text, then
	 * finds or creates a ParametricTest. It adjusts the pass-on-equal rules and adds the result.
	 * Exceptions go to the handler and are also printed.
	 */
	public void processPtr(PTR ptr) {
		try {
			TestChanges changes = checkForChanges(ptr.getTest_num(), ptr.getTest_txt());
			String testName = (changes != null && changes.getNewName() != null) ? 
					Test.getCleanTestName(changes.getNewName()) : Test.getCleanTestName(ptr.getTest_txt());
			TesterHeadSite headSite = getHeadSite(ptr.getHead_num(), ptr.getSite_num());
			// The suffix is added before filtering and lookup, so the filter and the test list see
			// the suffixed name.
			if (addTestSeqNumber) {
				testName = getNameConsideringReusedNames(ptr.getTest_num(), testName, headSite);
			}
			boolean useTest = useTest(ptr.getTest_num(), testName);
			ParametricTest test = null;
			Test anyTest = getTest(ptr.getTest_num(), testName, ParametricTest.class, headSite);
			// An existing test of another kind is reported, and test stays null, so a new
			// ParametricTest is made for this record.
			if (anyTest instanceof ParametricTest)
				test = (ParametricTest) anyTest;
			else if (anyTest != null) 
				warnOnUnexpectedTestType(ptr.getTest_num(), anyTest, "PTR");
			if (test == null) {
				test = new ParametricTest(ptr);
				// With shared limits, a new test takes missing or zero limits, unit, scales and
				// equality rules from another ParametricTest of the same number, found with a null
				// name.
				if (useTest && NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits")) {
					Test altForNumberRaw = getTest(ptr.getTest_num(),  null, ParametricTest.class, headSite);
					if (altForNumberRaw != null && altForNumberRaw instanceof ParametricTest) {
						ParametricTest altForNumber = (ParametricTest) altForNumberRaw;
						if (ptr.isNoLowLimit() || ptr.getLo_limit() == 0) {
							if (null != altForNumber.getLowLimit())
								test.setLo_limit(altForNumber.getLowLimit());
							test.setLowLimit(altForNumber.getLowLimit());
						}
						if (ptr.isNoHighLimit() || ptr.getHi_limit() == 0) {
							if (null != altForNumber.getHighLimit())
								test.setHi_limit(altForNumber.getHighLimit());
							test.setHighLimit(altForNumber.getHighLimit());
						}
						if (ptr.getUnits() == null)
							test.setUnit(altForNumber.getUnit());
						test.setRes_scal(altForNumber.getRes_scal());
						test.setLlm_scal(altForNumber.getLlm_scal());
						test.setHlm_scal(altForNumber.getHlm_scal());	
						test.setPassOnHighEqual( altForNumber.isPassOnHighEqual());
						test.setPassOnLowEqual(altForNumber.isPassOnLowEqual());
						// If neither side passes on equal and the limits are the same, both sides
						// are made to pass on equal. Otherwise no result could pass; for example,
						// with both limits 5, a result of 5 now passes.
						if ( ! test.isPassOnHighEqual()  && ! test.isPassOnLowEqual() &&
								test.getHi_limit() == test.getLo_limit())
								{
							test.setPassOnHighEqual(true);
							test.setPassOnLowEqual(true);
								}
					}
				}
				if (changes != null) {
					addTestSpecialMeanings(changes, test);
				}
				test.setName(testName);
				addTest(test);
			}
			if (useTest) {				
				// A valid passing result that equals a limit shows that the limit is inclusive.
				// For example, low limit 1.0, result 1.0 and a pass flag set passOnLowEqual.
				if ( ! ptr.isFailedInvalid() && ! ptr.isFailed()) {
					// tweak pass rule in case we have a record that isn't shifted to fit limits we're in
					if (ptr.getResult() == ptr.getLo_limit() && 
							! test.isPassOnLowEqual()) {
						test.setPassOnLowEqual(true);
					} else if (ptr.getResult() == ptr.getHi_limit() &&
							! test.isPassOnHighEqual()) {
						test.setPassOnHighEqual(true);
					}
				}
				addTestResultToLists(ptr, headSite, test, useTest, true);
			}
		} catch (Exception e) {
			handleException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Copies a pre-parsed PTRResult into the shared loadPtr and handles it like a read PTR.
	 */
	private void processPTRResult(PTRResult result) {
		try {
			PTR ptr = result.copyIntoPtr(loadPtr);
			processPtr(ptr);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Adds a placeholder part result for a PIR that was never closed by a PRR.
	 * @param head
	 * @param site
	 */
	private void createArtificialPart(short head, short site) {
		// The PRR built under "Create Missing PRR" is marked failed with an invalid flag and given
		// -32768 for X and Y. finishPart treats -32768 as having no valid location.
		AbstractPartInsertion part = null;
		PRR prr = null; 
		if (NewOptionsManager.getInstance().optionIsTrue("Create Missing PRR")) {
			prr = new PRR();
			prr.setRecordNumber(recordCount++);
			prr.setPartFailedInvalid(true); 
			prr.setPartFailed(true);
			prr.setX_coord((short) -32768);
			prr.setY_coord((short) -32768);
			part = prr;
		} else	
			part = new DefaultPartInsertion();
		TesterHeadSite headSite = getLotInsertion().getHeadSite(head, site, false);
		HeadSiteCurrentPartData currentPartData = getCurrentPartData(headSite, false);
		part.setHeadSite(headSite);
		// A part with no index yet takes the next partsUsed value, so the placeholder ID shows a
		// real index. For example, the fourth index assigned gives "Placeholder at index 3".
		if (currentPartData.hasUnsetPartIndex()) {
			currentPartData.setNextPartIndex(partsUsed++);
		}
		part.setId("Placeholder at index " + Integer.toString(currentPartData.getNextPartIndex()));
		// When the head/site is not already known, headSite is null here. getCurrentPartData then
		// returns null, and the hasUnsetPartIndex call above throws.
		finishPart(part);
		if (prr != null && dataRecordListener != null)
			dataRecordListener.accept(prr, -1);
	}

	/**
	 * Detaches the head/site's part data and copies it into the part. For a PRR it also fills in
	 * wafer, X/Y, serial and timestamp from that data. It then links the part to the insertion and
	 * test condition sets, sets valid XY, and adds the part and notifies partFinishListener.
	 */
	private void finishPart(AbstractPartInsertion partIns) {
		TesterHeadSite headSite = partIns.getHeadSite();
		HeadSiteCurrentPartData currentPartData = null;
		if (headSite != null) {
			currentPartData = getCurrentPartData(headSite, true);
			if (currentPartData != null) {
				currentPartData.copyIntoPartInsertion(partIns);
			} else {
				partIns.setFailedTests(ImmutableList.of());
			}
			if (partIns instanceof PRR && currentPartData != null) {
				PRR prr = (PRR) partIns;
				// The wafer is replaced when the PRR has none, has no valid XY, or has one made
				// from the MIR sublot ID. The lookup uses the lot and wafer IDs gathered from test
				// or DTR data.
				if (prr.getWafer() == null || 
						! partIns.hasValidXY() ||
						prr.getWafer().isFromSblotId() ) {
					Wafer wafer = getLotInsertion().getWafer(currentPartData.getWaferLot(), currentPartData.getWaferId());
					if (wafer == null) {
						// With no known wafer but a wafer ID, a new wafer is made under a new Lot
						// for the gathered lot ID and flagged as coming from DTR. With no wafer
						// ID, the PRR keeps its wafer.
						if (currentPartData.getWaferId() != null) {
							Lot waferLot = new Lot(currentPartData.getWaferLot());
							wafer = new Wafer(waferLot, currentPartData.getWaferId());
							wafer.setIsWaferData(true);
							getLotInsertion().getWafers().add(wafer);
							getLotInsertion().setWaferIsFromDtr(true);
							prr.setWafer(wafer);
						}
					} else {
						prr.setWafer(wafer);
					}
				}
				if (currentPartData.getWaferXLoc() != null)
					prr.setXLocation(currentPartData.getWaferXLoc());
				if (currentPartData.getWaferYLoc() != null)
					prr.setYLocation(currentPartData.getWaferYLoc());
				if (currentPartData.getUseId() != null)
					prr.setSerialNumber(currentPartData.getUseId());
				if (currentPartData.getUseTimestamp() != null)
					prr.setTimestamp(currentPartData.getUseTimestamp());
			} 
			if (currentPartData != null) 
				currentPartData.reset();
		} else
			parseErrors.addError("headSite was null reading part insertion");

		// A "Test Plan Delimiter" part is dropped here, after its part data has already been
		// detached and reset, so its results are discarded.
		if (NewOptionsManager.getInstance().optionIsTrue("Ignore Test Plan Delimiter")) {
			if (partIns.getId() != null && partIns.getId().equals("Test Plan Delimiter"))
				return;
		} 

		partIns.setInsertion(getLotInsertion());
		if (currentPartData != null) 
			partIns.setTestConditionSets(partIns.getInsertion().getTestConditionSets(currentPartData.getTestConditions()));
		// A part with a valid location keeps validXY; only a part with X and Y both different from
		// -32768 is newly marked valid.
		if (partIns.getXLocation() != -32768 &&
				partIns.getYLocation() != -32768) 
			partIns.setValidXY(true);
		getLotInsertion().addPartResult(partIns);
		if (partFinishListener != null)
			partFinishListener.accept(partIns);
	}

	/**
	 * Marks every other part of the insertion at the same X/Y that is not yet superseded as
	 * superseded, and removes it from the insertion's results.
	 */
	private void removeXYSupersededPredecessors(PRR prr) {
		short x = prr.getXLocation();
		short y = prr.getYLocation();
		prr.getInsertion().getPartResultHolder().getParts().forEach( 
				pi -> {
					if (pi != prr && pi.getXLocation() == x && 
							pi.getYLocation() == y	&& ! pi.isSuperseded()) {
						pi.setSuperseded(true);
						getLotInsertion().removeSupersededPartResult(pi);
					}
				}); 
	}

	/**
	 * Same as removeXYSupersededPredecessors but matching on part ID. A null ID matches nothing.
	 */
	private void removePartIdSupersededPredecessors(PRR prr) {
		String id = prr.getId();
		prr.getInsertion().getPartResultHolder().getParts().forEach(
				pi -> {
					if (pi != null && id != null && pi != prr && id.equals(pi.getId()) &&
							! pi.isSuperseded()) {
						pi.setSuperseded(true);
						getLotInsertion().removeSupersededPartResult(pi);
					}
				});
	}

	/**
	 * X/Y matching takes precedence over part ID matching when a PRR reports both.
	 */
	private void superSedePriorPart(PRR prr) {
		if (prr == null)
			return;
		if (prr.isRetestedPartByXY()) {
			removeXYSupersededPredecessors(prr);
		} else if (prr.isRetestedPartByPartid()) {
			removePartIdSupersededPredecessors(prr);
		}
	}

	/**
	 * Closes the part on the PRR's head/site: it sets the ID, wafer and bins, adds optional
	 * artificial tests, hands the part to finishPart, pairs it with the open PIR, and supersedes
	 * earlier tests of the same part when it is a retest.
	 */
	public void processPrr(PRR prr) {
		TesterHeadSite headSite = getHeadSite(prr.getHead_num(), prr.getSite_num());
		prr.setHeadSite(headSite);
		prr.setId(prr.getPart_id());
		// A located part with no WIR gets a wafer named after the MIR sublot ID, flagged so that
		// finishPart may replace it with a wafer from test or DTR data.
		if (prr.hasValidXY() && currentWafer == null &&
				getLotInsertion().getMir() != null) {
			Wafer w = makeWafer(getLotInsertion().getMir().getSblot_id());
			if (w != null)
				w.setFromSblotId(true);
		}
		prr.setWafer(currentWafer);

		// The non-empty part text overrides the part ID through the head/site's part data, which
		// finishPart then copies into the PRR.
		if (usePartText && prr.getPart_txt() != null && ! prr.getPart_txt().isEmpty()) {
			setPartId(prr.getHead_num(), prr.getSite_num(), prr.getPart_txt());
		}
		prr.setInsertion(getLotInsertion());

		HardBin hardBin = (HardBin) prr.determineHardBin();
		SoftBin softBin = (SoftBin) prr.determineSoftBin();

		if (softBin != null)
			softBin.setRelatedHardBin(hardBin);

		// Bin pass flags come only from parts whose pass/fail flag is valid. Each such part
		// overwrites the flag, so the last one wins.
		if (! prr.isPartFailedInvalid()) {
			if (softBin != null)
				softBin.setPassing(! prr.isPartFailed());
			if (hardBin != null)
				hardBin.setPassing(! prr.isPartFailed());
		}
		prr.setSoftwareBin(softBin);

		// Adds the soft and hard bin numbers, and test time when not zero, as artificial tests -2,
		// -3 and -1. The PRR's record number is then raised by 2 or 3 so it follows them. For
		// example, a test time of 0 adds 2.
		if (NewOptionsManager.getInstance().optionIsTrue("Store Part Test Time As Test")) {
			int added = 2;
			if (prr.getTest_t() != 0) {
				addArtificialTest(-1, "Test Time", prr.getTest_t(), prr, headSite, null);
				++added;
			}
			addArtificialTest(-2, "Soft Bin", prr.getSoft_bin(), prr, headSite, softBin == null ? null : softBin.isPassing());
			addArtificialTest(-3, "Hard Bin", prr.getHard_bin(), prr, headSite, hardBin == null ? null : hardBin.isPassing());
			prr.setRecordNumber(prr.getRecordNumber()+added);
		}

		finishPart(prr);

		// Removing the entry closes the part for finish. A PRR whose head/site has no open PIR is
		// reported.
		PIR matchedPir = lastPir.remove(headSite);
		prr.setMatchedPIR(matchedPir);
		if (matchedPir != null)
			matchedPir.setMatchedPrr(prr);
		else
			parseErrors.addError(String.format("Did not find matching PRR for part %s",  prr));

		if (prr.isRetestedPart()) {
			superSedePriorPart(prr);
		}
	}

	/**
	 * Finds or creates an artificial ParametricTest for the number and name. It records the value
	 * as a PTR for the part with its own record number. The PTR bypasses the filter and is never
	 * counted as a failure.
	 */
	private void addArtificialTest(int num, String name, long value, PRR prr, TesterHeadSite headSite, Boolean passing) {
		Test ttTest = getTest(num, name, ParametricTest.class, headSite);
		if (ttTest == null) {
			ttTest = new ParametricTest(num, name);
			((ParametricTest)ttTest).setArtificial(true);
			addTest(ttTest);
		}
		try {
			PTR ttPTR = new PTR();
			ttPTR.setHead_num(prr.getHead_num());
			ttPTR.setSite_num(prr.getSite_num());
			ttPTR.setTest_num(num);
			ttPTR.setTest_txt(name);
			ttPTR.setTest(ttTest);
			ttPTR.setResult(value);
			ttPTR.setRecordNumber(recordCount++);
			// With no bin to take a pass state from, the PTR is marked as having no valid
			// pass/fail.
			if (passing == null)
				ttPTR.setPassFailNotValid(true);
			else 
				ttPTR.setTestFailed(! passing);
			addTestResultToLists(ttPTR, headSite, ttTest, true, false);
		} catch (IOException io) {
			io.printStackTrace();
			logger.warning(io.toString());
		}
	}

	/**
	 * Links the TSR to the insertion and its test, filling a missing test name and a non-empty
	 * description. A TSR for an unknown test is kept with a null test.
	 */
	public void processTsr(TSR tsr) {
		TesterHeadSite headSite = getHeadSite(tsr.getHead_num(), tsr.getSite_num());
		Test test = getTest(tsr.getTest_num(), tsr.getTest_nam(), Test.class, headSite);
		if (test != null) {
			if (test.getName() == null)
				test.setName(tsr.getTest_nam());
			if (tsr.getDescription() != null && ! tsr.getDescription().isEmpty())
				test.setTsrDecription(tsr.getDescription());
		}
		tsr.setLotInsertion(getLotInsertion());
		tsr.setTest(test);
	}

	public void processBps(BPS bps) {
	}

	/**
	 * Forwards the DTR and parses its text, depending on the options, as COND: pairs, custom key
	 * conditions, UNIQUEID part IDs, or wafer lot, ID and X/Y lines. The raw text goes to
	 * textDataListener last. Exceptions, for example from a bad number in ECID text, go to the
	 * handler, and any later steps are skipped.
	 */
	public void processDtr(DTR dtr) {
		try {
			if (dataRecordListener != null)
				dataRecordListener.accept(dtr, -1);

			if (dtr.getText_dat() != null) {
				String text = dtr.getText_dat().trim();

				boolean matchedCond = false;

				if (showConditions) {
					String s = text;
					if (s.toUpperCase().startsWith("COND:")) {
						s = s.substring(5);
						s = s.replaceAll("\r", "");
						s = s.replaceAll("\n", "");

						// Splits after the 5-character prefix. For example, "COND: VDD=1.2, T=25"
						// gives VDD=1.2 and T=25 with names trimmed, while values keep their
						// spaces.
						String[] pairs = s.split(",");


						for (int i=0; i< pairs.length; i++) {
							String[] parts = pairs[i].split("=");
							// A pair without exactly one '=' is skipped and does not count as a
							// match.
							if (parts.length == 2) {

								parts[0] = parts[0].trim();
								matchedCond = true;

								if (setConditionListener != null)
									setConditionListener.accept(parts[0], parts[1]);
							}
						}
					}
				}
				// The custom-key branch runs for any non-empty DTR when no key is set and no COND:
				// pair matched, or for text starting with the key. The check is done against the
				// upper-cased text.
				if (  (  ( ! matchedCond && expectEmptyConditionKey) ||
						(conditionKey != null && text.toUpperCase().startsWith(conditionKey) ) ) &&
						! dtr.getText_dat().isEmpty()) {

					String[] parts = dtr.getText_dat().trim().split("=");	

					if (parts.length >= 1) {
						String firstUpper = parts[0].trim().toUpperCase();
						if (parts.length >= 2) {

							// With more than one '=', the value is everything after the first one;
							// for example, A=B=C gives name A and value B=C.
							if (parts.length > 2) 
								parts[1] = dtr.getText_dat().substring(dtr.getText_dat().indexOf("=") + 1).trim();
							else 
								parts[1] = parts[1].trim();
							parts[0] = parts[0].trim();

							// Check to see if we are parsing a UniqueID
							if (firstUpper.startsWith("UNIQUEID")) {
								int site=0;
								int id=-1;
								try {
									id = Integer.parseInt(parts[1].trim(), 16);
									// The value is read as hex. For a key UNIQUEID_SITEn, the site
									// is the text after the 13-character prefix, with an empty
									// suffix meaning site 0. Otherwise the site is bits 29 to 27
									// of the id: shifting left by 2 drops the top two bits and the
									// unsigned shift by 29 keeps the next three, so 0x38000000
									// gives site 7.
									if (firstUpper.startsWith("UNIQUEID_SITE")) {
										String siteStr = firstUpper.substring(13);
										try {
											if (!siteStr.isEmpty())
												site = Integer.parseInt(siteStr);
										} catch (NumberFormatException nex) {
											nex.printStackTrace();
											logger.info("Could not parse uniqueid site from " +
													parts[0]);
										}
									} else {
										//UNIQUEID=04040031
										site = ((id<<2)>>>(32-3))&0x7;
									}
									// The raw hex text, not the parsed number, becomes the part's
									// ID on the first head/site with that site number.
									HeadSiteCurrentPartData currentPart = getCurrentPart((short) site);
									if (currentPart != null) {
										currentPart.setUseId(parts[1]);}
								} catch (NumberFormatException nex) {
									logger.info("could not parse number from "
											+ parts[1]);
								}
							} else { // Deal with custom condition name
								// Any other name=value text becomes a condition. Text without '='
								// is ignored unless it is exactly CLEAR_ALL_DTR, which sends
								// ("CLEAR", null).
								if(setConditionListener != null)
									setConditionListener.accept(parts[0], parts[1]);
							}
						} else if (firstUpper.equals("CLEAR_ALL_DTR")) {
							if (setConditionListener != null)
								setConditionListener.accept("CLEAR", null);
						}
					}
				}
				if (waferDataFromDtr) {
					if (text.contains("ULTTAG")) {  
						// The site is the numeric text before the first colon, and the fields
						// follow the second colon. For example, 2:ULTTAG:W07_LOTA_10_-3 gives site
						// 2, wafer W07, lot LOTA, X 10 and Y -3. A non-numeric site is printed and
						// the line is skipped.
						int colonIndex = text.indexOf(":");
						if (colonIndex > -1) {
							String siteStr = text.substring(0, colonIndex);
							try {
								Short.parseShort(siteStr);
								String remainder = text.substring(1 + text.indexOf(":", colonIndex+1));
								String[] parts = remainder.split("\\_");
								// Only a field list of exactly four '_'-separated parts is used.
								if (parts.length == 4) {
									assignWaferValuesFromDtr(siteStr, parts[1], parts[0], parts[2], parts[3]);
								}
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						}
					} else if (text.contains("XPOS")  && text.contains("Scribe") && text.contains("YPOS")) {
						// e.g. 3 XPOS 4 Scribe 0 YPOS 4 PROBING_ORDER 1 PASSFAIL 1(F)
						String[] parts = text.split("\\s+");
						// Whitespace tokens give site at 0, X at 2, wafer at 4 (the Scribe value)
						// and Y at 6. The lot is not set.
						if (parts.length >= 7) {
							assignWaferValuesFromDtr(parts[0], null, parts[4], parts[2], parts[6]);
						}
					} else if (text.startsWith("Read:: LotID=")) {
						//  Read:: LotID= C6114000 WaferNo= C6114000-03 WaferFlats= 0 XLoc= -17 YLoc= -22
						HeadSiteCurrentPartData currentPart = null;
						// The line carries no site, so it goes to the first head/site in insertion
						// order whose part data has no lot yet.
						for (Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry : headSiteResults.entrySet()) {
							HeadSiteCurrentPartData nextPart = nextEntry.getValue();
							if (nextPart != null && nextPart.getWaferLot() == null) {
								currentPart = nextPart;
								break;
							}
						}
						if (currentPart != null) {

							// Drops the 7-character "Read:: " prefix and walks the rest as
							// key/value token pairs. Unknown keys such as WaferFlats are skipped,
							// and a trailing key with no value ends the loop.
							String[] pairs = text.trim().substring(7).
									split("\\s+");
							int i = 0;
							while (i< pairs.length) {
								String key = pairs[i++];
								if (i >= pairs.length)
									break;
								String value = pairs[i++];
								if ( key.equals("LotID=")) {
									currentPart.setWaferLot(value);
								} else if (key.equals("WaferNo=")) {
									currentPart.setWaferId(value);
								} else if (key.equals("XLoc=")) {
									try {
										short x = Short.parseShort(value);
										currentPart.setWaferXLoc(x);
									} catch (NumberFormatException nfe) {
										logger.info("Could not part wafer x from " +
												value);
									}
								} else if (key.equals("YLoc=")) {
									try {
										short y = Short.parseShort(value);
										currentPart.setWaferYLoc(y);
									} catch (NumberFormatException nfe) {
										logger.info("Could not part wafer y from " +
												value);
									}
								}
							}
						}
					} else if (text.startsWith("ECID_LOT_ID") ||
							text.startsWith("ECID_WAFER_ID") ||
							text.startsWith("ECID_X_COORD") ||
							text.startsWith("ECID_Y_COORD")) {
						// Comma tokens give the site at index 2 and the value at index 3. A
						// non-numeric site or coordinate throws to the outer handler.
						String[] tokens =  text.split(",");
						int site = Integer.parseInt(tokens[2]);

						// The first head/site with that site number is used, whatever its head.
						Optional<Map.Entry<TesterHeadSite, HeadSiteCurrentPartData>> result = headSiteResults.entrySet().stream().filter(e-> e.getKey().getSiteNumber() == site).findFirst();
						if (result.isPresent()) {
							HeadSiteCurrentPartData currentPart = result.get().getValue();
							if (tokens.length >= 4) {
								switch (tokens[0]) {
								case "ECID_LOT_ID":
									currentPart.setWaferLot(tokens[3]);
									break;
								case "ECID_WAFER_ID":
									currentPart.setWaferId(tokens[3]);
									break;
								case "ECID_X_COORD":
									currentPart.setWaferXLoc(Short.parseShort(tokens[3]));
									break;
								case "ECID_Y_COORD":
									currentPart.setWaferYLoc(Short.parseShort(tokens[3]));
									break;
								}
							}
						}
					}
				}
			}
			if (textDataListener != null)
				textDataListener.accept(dtr.getText_dat());
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Fills lot, wafer and X/Y for the first head/site with the parsed site number. An unparsable
	 * site is logged and ignored, but an unparsable X or Y throws to the caller.
	 */
	private void assignWaferValuesFromDtr(String siteStr, String lot, String wafer,
			String x, String y) {
		short site = -1;
		try {
			site = Short.parseShort(siteStr);
		} catch (NumberFormatException nfe) {
			logger.info("Could not parse DTR site from " + siteStr);
			return;
		}
		HeadSiteCurrentPartData thisPart = getCurrentPart(site);
		if (thisPart != null) {
			thisPart.setWaferLot(lot);
			thisPart.setWaferId(wafer);
			thisPart.setWaferXLoc(Short.parseShort(x));
			thisPart.setWaferYLoc(Short.parseShort(y));
		}
	}

	/**
	 * Linear search in insertion order, matching the site number only. It returns null when no
	 * part data exists for that site.
	 */
	private HeadSiteCurrentPartData getCurrentPart(short site) {
		for (Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry : headSiteResults.entrySet()) {
			if (nextEntry.getKey().getSiteNumber() == site) {
				HeadSiteCurrentPartData thisPart = nextEntry.getValue();
				return thisPart;
			}
		}
		return null;
	}

	public void processEps(EPS eps) {
	}

	/**
	 * With the QRTAG option, a GDR whose first field contains QRTAG and whose second is a string
	 * of the form site:id sets that part's ID. For example, 4:ABC123 sets ID ABC123 on head -1,
	 * site 4.
	 */
	public void processGdr(GDR gdr) {
		// value type 10 is a character string field
		if (useGdrQrtag && gdr.getFld_cnt() >= 2 && 
				gdr.getGen_data(0).toString().contains("QRTAG") &&
				gdr.getValueType(1) == 10) {
			String value2 = (String) gdr.getGen_data(1);
			String [] parts = value2.split(":");
			if (parts.length >= 2) {
				try {
					setPartId((short) -1, Short.parseShort(parts[0]), parts[1]);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					logger.warning(nfe.toString() + " processing site " + parts[0] + " in qrtag " + value2);
				}
			}
		}
	}

	/**
	 * Creates the head/site and its part data on demand and stores the ID, which finishPart later
	 * copies into the part.
	 */
	private void setPartId(short head, short site, String idStr) {
		TesterHeadSite ths = getHeadSite(head, site);
		HeadSiteCurrentPartData hs = getCurrentPartData(ths, false);
		hs.setUseId(idStr);
	}

	/**
	 * Gives each record the next zero-based index. For example, the first record gets index 0 and
	 * record number 1, and recordCount becomes 1.
	 */
	@Override
	public void processRecord(DataRecord record, long offset) {
		insertRecord(record, recordCount++); 
	}

	/**
	 * Numbers the record, sets its source file if missing and calls the handler for its class. A
	 * record whose handler did not forward it is then sent to dataRecordListener with part index
	 * -1.
	 */
	public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
		if (dataRecord == null) {
			System.out.println("Null data record passed to insertRecord");
			return;
		}
		dataRecord.setRecordNumber(insertAtIndex+1);
		if (dataRecord.getSourceFile() == null)
			dataRecord.setSourceFile(dataFile);
		// True for kinds whose handler forwards the record itself with a part index, or leaves it
		// unforwarded, as with a filtered test. The flag prevents a second notification below.
		boolean insertedDuringProcessing = false;
		if (dataRecord instanceof PTR ) {
			insertedDuringProcessing = true;
			processPtr((PTR) dataRecord);
		} else if (dataRecord instanceof FTR ) {
			insertedDuringProcessing = true;
			processFtr( (FTR) dataRecord);
		} else if (dataRecord instanceof MPR ) {
			insertedDuringProcessing = true;
			processMpr((MPR) dataRecord);
		}else if (dataRecord instanceof DTR ) {
			insertedDuringProcessing = true;
			processDtr( (DTR) dataRecord);
		}else if (dataRecord instanceof PTRResult ) {
			insertedDuringProcessing = true;
			processPTRResult( (PTRResult) dataRecord);
		} else if (dataRecord instanceof FTRResult ) {
			insertedDuringProcessing = true;
			processFTRResult( (FTRResult) dataRecord);
		} else if (dataRecord instanceof MPRResult ) {
			insertedDuringProcessing = true;
			processMPRResult((MPRResult) dataRecord);
		} else if (dataRecord instanceof PIR ) {
			processPir((PIR) dataRecord);
		} else if (dataRecord instanceof PRR ) {
			processPrr((PRR) dataRecord);
		} else if (dataRecord instanceof HBR ) {
			insertedDuringProcessing = true;
			processHbr((HBR) dataRecord);
		} else if (dataRecord instanceof PGR ) {
			processPgr((PGR) dataRecord);
		} else if (dataRecord instanceof PLR ) {
			processPlr((PLR) dataRecord);
		} else if (dataRecord instanceof PMR ) {
			processPmr((PMR) dataRecord);
		} else if (dataRecord instanceof SBR ) {
			insertedDuringProcessing = true;
			processSbr((SBR) dataRecord);
		} else if (dataRecord instanceof TSR ) {
			processTsr((TSR) dataRecord);
		} else if (dataRecord instanceof GDR ) {
			processGdr((GDR) dataRecord);
		} else if (dataRecord instanceof PCR ) {
			processPcr((PCR) dataRecord);
		} else if (dataRecord instanceof WCR ) {
			processWcr((WCR) dataRecord);
		} else if (dataRecord instanceof WIR ) {
			processWir((WIR) dataRecord);
		} else if (dataRecord instanceof WRR ) {
			processWrr((WRR) dataRecord);
		} else if (dataRecord instanceof EPS ) {
			processEps((EPS) dataRecord);
		} else if (dataRecord instanceof FAR ) {
			processFar((FAR) dataRecord);
		} else if (dataRecord instanceof ATR ) {
			processAtr((ATR) dataRecord);
		} else if (dataRecord instanceof VUR ) {
			processVur((VUR) dataRecord);
		} else if (dataRecord instanceof BPS ) {
			processBps((BPS) dataRecord);
		} else if (dataRecord instanceof MIR ) {
			processMir((MIR) dataRecord);
		} else if (dataRecord instanceof SDR ) {
			processSdr((SDR) dataRecord);
		} else if (dataRecord instanceof MRR ) {
			processMrr((MRR) dataRecord);
		} else if (dataRecord instanceof RDR ) {
			processRdr((RDR) dataRecord);
		} else if (dataRecord instanceof STR ) {
			insertedDuringProcessing = true;
			processStr((STR) dataRecord);
		} else if (dataRecord instanceof PSR ) {
			processPsr((PSR) dataRecord);
		} else if (dataRecord instanceof SkippedDataRecord) {
			// do nothing with this one
		} else {
			System.out.println("Data record of unknown type " + dataRecord.getClass());
		}		

		if ( ! insertedDuringProcessing  && dataRecordListener != null) {
			dataRecordListener.accept(dataRecord, -1);
		}
	}

	/**
	 * Passes errors to the shared ExceptionHandlerManager instead of rethrowing, so one bad record
	 * does not stop the read.
	 */
	private void handleException(Throwable e) {
		ExceptionHandlerManager.getInstance().handleException(e);
	}
}

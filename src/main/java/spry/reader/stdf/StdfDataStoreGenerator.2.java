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
import java.util.Iterator;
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

/**
 * Takes STDF records and populates a StdfDataStore with this data.
 * The model can be used as a DataSource i.e. it can send parsed lot/wafer/part/dtr events.
 */
public class StdfDataStoreGenerator extends AbstractDataSource implements RecordUser, StdfUser {

    private static Logger logger = Logger.getLogger("spry.reader.stdf");

    StdfLotInsertion lotInsertion = null;
    private DataFile dataFile = null;
    private Map<TesterHeadSite, PIR> lastPir;
    private PTR loadPtr;
    private MPR loadMpr;
    private FTR loadFtr;
    private Map<TesterHeadSite, HeadSiteCurrentPartData> headSiteResults = new LinkedHashMap<>();
    private boolean mrrFound = false;
    private int partsUsed = 0;
    private boolean allowDuplicateTests = false;
    private boolean useGdrQrtag = false;
    private boolean usePartText = false;
    private Set<String> warnOnTest = Sets.newHashSet();
    private boolean showConditions = false;
    private String conditionKey = null;
    private boolean expectEmptyConditionKey = false;
    private boolean waferDataFromDtr = false;
    private boolean allowVariableLimits = false;
    boolean finishedReading;
    private ErrorStore parseErrors;
    private Map<Integer, Pin> pinMap = Maps.newHashMap();
    private boolean mprTestPerPin = NewOptionsManager.getInstance()
            .optionIsTrue("Make Separate Test Per MPR PIN");
    private int recordCount = 0;
    private boolean addTestSeqNumber = NewOptionsManager.getInstance()
            .optionIsTrue("Add Sequence to Re-used Test Name");

    /**
     * Reads the provided input file and returns a Pair whose second element is the resulting DataStore;
     * the first element is null.
     *
     * @param inp         The input file to read
     * @param outputStdf  Not used
     */
    public static Pair<DataFile, DataStore> getConverter(File inp, File outputStdf) {
        DataFile df = new DataFile(inp);
        StdfDataStore ds = generateFromFile(df, new StdfReader());
        return new Pair<DataFile, DataStore>(null, ds);
    }

    /**
     * Prepares a StdfDataStore from the provided data file and registers a generator with the specified reader
     * so that it writes data to the DataStore from the data file.
     * The StdfDataStore is returned but is empty until processing is done; it's a convenient place to keep a reference to all the data.
     */
    public static StdfDataStore prepareFromFile(DataFile df, DataFileReader reader) {
        StdfDataStoreGenerator gen = new StdfDataStoreGenerator(df);
        ErrorStore es = new ErrorStore(Logger.getLogger("spry.reader.stdf"));
        gen.setErrorStore(es);
        StdfDataStore dataStore = new StdfDataStore(df, gen);
        // The generator is only registered here; the store stays empty until the reader runs.
        reader.addRecordUser(gen);
        return dataStore;
    }

    /**
     * Prepares a StdfDataStore from the provided data file and executes the specified reader to read its records to the DataStore from the data file.
     *
     * The StdfDataStore is populated when this method returns; null is returned if reading failed.
     */
    public static StdfDataStore generateFromFile(DataFile df, DataFileReader reader) {
        try {
            logger.info(df.getName());
            StdfDataStore dataStore = prepareFromFile(df, reader);
            try (InputStream is = DataStoreFactory.openStream(df.getSourceFile())) {
                reader.readFile(is, df);
            }
            return dataStore;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Constructs a data store generator to create a data store by reading data
     * records from the data file passed in as a parameter.
     */
    public StdfDataStoreGenerator(DataFile df) {
        initialize(df);
    }

    /**
     * Returns a store of any errors found while parsing STDF data.
     */
    public ErrorStore getErrorStore() {
        return parseErrors;
    }

    /**
     * Assigns a store of any errors found while parsing STDF data.
     */
    public void setErrorStore(ErrorStore value) {
        parseErrors = value;
    }

    private void initialize(DataFile dataFile) {
        this.dataFile = dataFile;
        loadPtr = new PTR();
        loadMpr = new MPR();
        loadFtr = new FTR();
        mrrFound = false;

        lotInsertion = null;
        lastPir = new HashMap<TesterHeadSite, PIR>();
        finishedReading = false;
        partsUsed = 0;
        recordCount = 0;
        headSiteResults.clear();

        // Options are read once per generator, when it is constructed. mprTestPerPin and
        // addTestSeqNumber are read by the field initialisers instead.
        allowVariableLimits = NewOptionsManager.getInstance().optionIsTrue("Allow Variable Limits");
        allowDuplicateTests = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number");
        useGdrQrtag = NewOptionsManager.getInstance().optionIsTrue("Use QRTAG GDR Entries as Part ID");
        usePartText = NewOptionsManager.getInstance().optionIsTrue("Use Part Text as Part ID");
        showConditions = NewOptionsManager.getInstance()
                .optionIsTrue("Read Test Conditions from DTR with COND:name=value,[name=value]...");
        if (NewOptionsManager.getInstance().optionIsTrue("Read Test Conditions from DTR with Custom Key Name")) {
            // The key is read only when the custom-key option is on. A null or empty key makes
            // every non-COND line a candidate name=value line.
            conditionKey = Preferences.userNodeForPackage(NewOptionsManager.class).get("Condition_Key", null);
            expectEmptyConditionKey = (conditionKey == null) || conditionKey.isEmpty();
        }
        waferDataFromDtr = NewOptionsManager.getInstance().optionIsTrue("Read Wafer Info from DTR");

        try {
            currentRules = NewOptionsManager.getInstance().getCurrentRules();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * True once an MRR record has been seen.
     */
    @Override
    public boolean isFinished() {
        return finishedReading;
    }

    /**
     * Performs any remaining processing that needs to be
     * performed at the end of STDF reading.
     */
    @Override
    public void finish() {
        try {
            // A PIR still in this map never got a PRR. An error is logged, then a placeholder part
            // is made so the results gathered for it are still stored.
            for (TesterHeadSite hs : lastPir.keySet()) {
                PIR pir = lastPir.get(hs);
                if (pir != null) {
                    parseErrors.addError(new StringBuilder("PIR found for head ").append(pir.getHead_num()).append(", site ")
                            .append(pir.getSite_num()).append(" found after last PRR for that head/site").toString());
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

    private void checkBins() {
        if (lotInsertion == null) {
            return;
        }
        Consumer<Bin<? extends Bin>> checkBin = b -> {
            // A bin with a null or empty name is reported, for hard and soft bins alike.
            if ((b.getName() == null) || b.getName().isEmpty()) {
                parseErrors.addError(String.format("%s Bin %d has no description",
                        (b instanceof HardBin) ? "Hard bin " : "Soft bin", b.getNumber()));
            }
        };
        lotInsertion.getSoftBinSummaries().getAllBins().forEach(checkBin);
        lotInsertion.getHardBinSummaries().getAllBins().forEach(checkBin);
    }

    private void checkTestStepAndRetestRecord() {
        if (lotInsertion == null) {
            return;
        }
        // These checks run once, at finish. If no lot insertion was ever created, there is nothing
        // to check.
        if (lotInsertion.getTestStep() == null) {
            parseErrors.addError("TestStep was not defined");
        } else if (lotInsertion.getTestStep().getMode() == null) {
            parseErrors.addError("Could not determine mode for TestStep");
        } else if (lotInsertion.getTestStep().getMode().equals(ModeCode.R)) {
            // In retest mode each RDR bin is fetched with create set to true and marked retested.
            // With no RDR, nothing is marked and an error is added.
            RDR rdr = lotInsertion.getRdr();
            if (rdr != null) {
                for (int i = 0; i < rdr.getNum_bins(); i++) {
                    Bin bin = getLotInsertion().getProgram().getBinList().getHardwareBin(rdr.getRtst_bin(i), true);
                    if (bin != null) {
                        bin.setRetested(true);
                    }
                }
            } else {
                parseErrors.addError("RetestDataRecord was not provided for retest insertion; cannot identify retested bins");
            }
        }
    }

    /**
     * Reads the supplied STDF record buffer and returns a DataRecord if
     * possible.
     */
    @Override
    public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long offset) {
        DataRecord record = null;
        // first checks are by type
        switch (type) {
            case 0:
                switch (subType) {
                    case 10:
                        record = new FAR();
                        break;
                    case 20:
                        record = new ATR();
                        break;
                    case 30:
                        record = new VUR();
                        break;
                }
                break;

            case 1:
                switch (subType) {
                    case 10:
                        record = new MIR();
                        break;
                    case 20:
                        record = new MRR();
                        // This flag is set as soon as an MRR header is recognised, before its
                        // bytes are read or processMrr runs. isFinished() therefore reports true
                        // while the MRR itself is still being handled.
                        finishedReading = true;
                        break;
                    case 30:
                        record = new PCR();
                        break;
                    case 40:
                        record = new HBR();
                        break;
                    case 50:
                        record = new SBR();
                        break;
                    case 60:
                        record = new PMR();
                        break;
                    case 62:
                        record = new PGR();
                        break;
                    case 63:
                        record = new PLR();
                        break;
                    case 70:
                        record = new RDR();
                        break;
                    case 80:
                        record = new SDR();
                        break;
                    case 90:
                        record = new PSR();
                        break;
                }
                break;

            case 2:
                switch (subType) {
                    case 10:
                        record = new WIR();
                        break;
                    case 20:
                        record = new WRR();
                        break;
                    case 30:
                        record = new WCR();
                        break;
                }
                break;

            case 5:
                switch (subType) {
                    case 10:
                        record = new PIR();
                        break;
                    case 20:
                        record = new PRR();
                        break;
                }
                break;

            case 10:
                switch (subType) {
                    case 30:
                        record = new TSR();
                        break;
                }
                break;

            case 15:
                switch (subType) {
                    case 10:
                        // PTR, MPR and FTR each reuse a single instance, so reading a record
                        // overwrites the previous record of that type. Listeners get that same
                        // instance, so fields must be taken before the next record of the same
                        // type arrives.
                        record = loadPtr;
                        break;
                    case 15:
                        record = loadMpr;
                        break;
                    case 20:
                        record = loadFtr;
                        break;
                    case 30:
                        record = new STR();
                        break;
                }
                break;

            case 20:
                switch (subType) {
                    case 10:
                        record = new BPS();
                        break;
                    case 20:
                        record = new EPS();
                        break;
                }
                break;

            case 50:
                switch (subType) {
                    case 10:
                        record = new GDR();
                        break;
                    case 30:
                        record = new DTR();
                        break;
                }
                break;
        }

        if (record != null) {
            try {
                // A short record is still returned with whatever fields were read, so it goes on
                // to be processed; the underflow only adds an error.
                record.readRecord(buffer);
            }
            catch (BufferUnderflowException buf) {
                //possibly a field is missing
                parseErrors.addError(new StringBuilder("Less bytes seen than expected for record ")
                        .append(recordCount).append(" of type ")
                        .append(StdfRecordTypes.getTypeClass(type, subType).getName()).toString());
            }
        }
        else {
            // An unknown type/subtype pair logs an error and returns null.
            parseErrors.addError(new StringBuilder("Unknown record type ").append(type).append(" ").append(subType).toString());
        }

        return record;
    }

    /** The lot insertion that can be populated with data from records provided to this plugin. */
    public StdfLotInsertion getLotInsertion() {
        // Created on first use by any record, and handed to lotInsertionListener only at that
        // point.
        if (lotInsertion == null) {
            lotInsertion = createLotInsertion();
        }
        return lotInsertion;
    }

    private StdfLotInsertion createLotInsertion() {
        StdfLotInsertion lotInsertion = new StdfLotInsertion();
        lotInsertion.setSourceFile(dataFile);
        if (lotInsertionListener != null) {
            lotInsertionListener.accept(lotInsertion);
        }
        return lotInsertion;
    }

    /**
     * Receives a FAR record from this source.  Fields of the FAR must be queried during this call
     * as they are not buffered.
     */
    public void processFar(FAR far) {
    }

    /**
     * Receives a VUR record from this source.  Fields of the VUR must be queried during this call
     * as they are not buffered.
     */
    public void processVur(VUR vur) {
        if (getLotInsertion() == null) {
            createLotInsertion();
        }
    }

    /**
     * Receives an ATR record from this source.  Fields of the ATR must be queried during this call
     * as they are not buffered.
     */
    public void processAtr(ATR atr) {
        if (getLotInsertion() == null) {
            createLotInsertion();
        }
        this.getLotInsertion().setAtr(atr);
    }

    /**
     * Receives a MIR record from this source.  Fields of the MIR must be queried during this call
     * as they are not buffered.
     */
    public void processMir(MIR mir) {
        // Test rules are chosen by the MIR job name, so test records seen before the MIR get no
        // rule changes. A second MIR still replaces the current test rules here.
        if (currentRules != null) {
            currentRules.apply(mir, null, dataFile.getStdfFile());
            currentTestRules = currentRules.getTestRulesForProgram(mir.getJob_nam());
        } else {
            currentTestRules = null;
        }
        StdfLotInsertion lotInsertion = getLotInsertion();
        if (lotInsertion == null) {
            lotInsertion = createLotInsertion();
        }
        // A second MIR is reported and not stored, but its fields are still validated below.
        if (lotInsertion.getMir() != null) {
            parseErrors.addError("Unexpected second MIR seen.  You should only have one, so this one will be ignored");
        } else {
            lotInsertion.setMir(mir);
        }

        validateFieldPresent("Lot ID", mir.getLot_id());
        validateFieldPresent("Sublot ID", mir.getSblot_id());
        validateFieldPresent("Program name", mir.getJob_nam());
        validateFieldPresent("Part Type ", mir.getPart_typ());

        // Times are in seconds. Anything below getMinSeconds(), zero included, is reported as
        // invalid.
        if (mir.getSetup_t() < getMinSeconds()) {
            parseErrors.addError("MIR.setup_t is not valid");
        }
        if (mir.getStart_t() < getMinSeconds()) {
            parseErrors.addError("MIR.start_t is not valid");
        }
    }

    /** Earliest timestamp, in seconds, accepted as valid in time fields. */
    private static long getMinSeconds() {
        return 654451065L;
    }

    private void validateFieldPresent(String label, Object value) {
        if ((value == null) || value.toString().isEmpty()) {
            parseErrors.addError(new StringBuilder(label).append(" is empty").toString());
        }
    }

    /**
     * Receives an MRR record from this source.  Fields of the MRR must be queried during this call
     * as they are not buffered.
     */
    public void processMrr(MRR mrr) {
        if (mrrFound) {
            parseErrors.addError("Unexpected multiple MRR records seen.  You should only have one.");
        }
        getLotInsertion().setMrr(mrr);
        if (mrr.getFinish_t() < getMinSeconds()) {
            parseErrors.addError("MRR.finish_t is not valid");
        }

        //with a single site group and a tester node, assign that group to every head/site
        if (getLotInsertion().getSiteGroups().size() == 1) {
            TestSiteGroup siteGroup = (TestSiteGroup) getLotInsertion().getSiteGroups().values().iterator().next();
            if (getLotInsertion().getTesterNode() != null) {
                for (TesterHeadSite ths : getLotInsertion().getTesterNode().getHeadSites()) {
                    ths.setSiteGroup(siteGroup);
                }
            }
        }
        mrrFound = true;
    }

    /**
     * Receives a PCR record from this source.  Fields of the PCR must be queried during this call
     * as they are not buffered.
     */
    public void processPcr(PCR pcr) {
        pcr.setLotInsertion(getLotInsertion());
        // Only the PCR with head and site both 255 feeds the total listener. The failed count is
        // derived: 1000 parts with 950 good gives (1000, 50).
        if ((pcr.getHead_num() == 255)
                && (pcr.getSite_num() == 255) && (totalTestedListener != null)) {
            long failed = pcr.getPart_cnt() - pcr.getGood_cnt();
            totalTestedListener.accept(new Pair<>(pcr.getPart_cnt(), failed));
        }
    }

    private <B extends Bin<B>> void processBinSummary(BinSummary<B, TesterHeadSite> s, short headNum, short siteNum,
                                                      B bin, BinSummaryList<TesterHeadSite, B> bsl) throws Exception {
        TesterHeadSite headSite = null;
        if (getLotInsertion() != null) {
            headSite = getHeadSite(headNum, siteNum);
            s.setSummaryGroup(headSite);
            s.setBin(bin);

            //only take values from these records if they appear to be test counts by site
            if ((headNum != 255)
                    && (siteNum != 255)) {
                bsl.addValueIfGreater(bin, headSite, s);
            }
        }

        if (binSummaryListener != null) {
            binSummaryListener.accept(s);
        }
        if (dataRecordListener != null) {
            dataRecordListener.accept((DataRecord) s, -1);
        }
        return;
    }

    /**
     * Receives an SBR record from this source.  Fields of the SBR must be queried during this call
     * as they are not buffered.
     */
    public void processSbr(SBR sbr) {
        try {
            SoftBin bin = getLotInsertion().getProgram().getBinList().getSoftwareBin(sbr.getSbin_num(), true);
            if (bin != null) {
                bin.populate(sbr.getSbin_nam(), sbr.getSbin_pf());
            }
            processBinSummary(sbr, sbr.getHead_num(), sbr.getSite_num(), bin, getLotInsertion().getSoftBinSummaries());
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Receives an HBR record from this source.  Fields of the HBR must be queried during this call
     * as they are not buffered.
     */
    public void processHbr(HBR hbr) {
        try {
            HardBin bin = getLotInsertion().getProgram().getBinList().getHardwareBin(hbr.getHbin_num(), true);
            if (bin != null) {
                bin.populate(hbr.getHbin_nam(), hbr.getHbin_pf());
            }
            processBinSummary(hbr, hbr.getHead_num(), hbr.getSite_num(), bin, getLotInsertion().getHardBinSummaries());
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Receives a PMR record from this source and stores it in the pin map by its index.
     */
    public void processPmr(PMR pmr) {
        if (pinMap == null) {
            pinMap = new TreeMap<>();
        }
        // A re-used index replaces the earlier pin and adds an error.
        Pin existing = pinMap.put(pmr.getPmr_indx(), pmr);
        if (existing != null) {
            parseErrors.addError(String.format(new StringBuilder("Found re-used PMR index ")
                    .append(pmr.getPmr_indx()).append("; index should be unique").toString()));
        }
    }

    /**
     * Receives a PGR record from this source.  Fields of the PGR must be queried during this call
     * as they are not buffered.
     */
    public void processPgr(PGR pgr) {
    }

    /**
     * Receives a PLR record from this source.  Fields of the PLR must be queried during this call
     * as they are not buffered.
     */
    public void processPlr(PLR plr) {
    }

    /**
     * Receives an RDR record from this source.
     */
    public void processRdr(RDR rdr) {
        // This uses the field rather than getLotInsertion(), so an RDR arriving before any record
        // has created the lot insertion is not kept.
        if (lotInsertion != null) {
            lotInsertion.setRdr(rdr);
        }
    }

    /**
     * Receives a PSR record from this source.
     */
    public void processPsr(PSR psr) {
    }

    private RuleSet currentRules = null;
    private RuleSet currentTestRules = null;

    /**
     * Receives an SDR record from this source.  Fields of the SDR must be queried during this call
     * as they are not buffered.  Primarily, the site groups defined by this record should be
     * considered.
     */
    public void processSdr(SDR sdr) {
        if (sdr == null) {
            return;
        }
        try {
            // Rule failures are printed and ignored, so the SDR is still recorded.
            if (currentRules != null) {
                currentRules.apply(null, sdr, dataFile.getStdfFile());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        ActualLotInsertion currentInsertion = getLotInsertion();
        // Every SDR adds a new group. Each listed site is created if missing and moved to this
        // group, so a later SDR for the same site takes it over.
        TestSiteGroup group = new TestSiteGroup(sdr);
        currentInsertion.addSiteGroup(group);

        //assign the newly created group to the indicated sites
        short[] sites = sdr.getSite_num();
        if (sites != null) {
            for (int index = 0; index < sites.length; index++) {
                //addNew=true ensures there's an item made for every head/site combo
                TesterHeadSite headSite = getLotInsertion().getHeadSite(sdr.getHead_num(), sites[index], true);
                if (headSite != null) {
                    headSite.setSiteGroup(group);
                }
            }
        }
        else {
            parseErrors.addError("SDR record seen with no sites");
        }

        // Equipment from each SDR replaces whatever an earlier SDR set.
        currentInsertion.setHandler(Equipment.make(sdr.getHand_typ(), sdr.getHand_id(), EquipmentType.handler));
        currentInsertion.setProbeCard(Equipment.make(sdr.getCard_typ(), sdr.getCard_id(), EquipmentType.probeCard));
        currentInsertion.setLoadBoard(Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id(), EquipmentType.loadBoard));
        currentInsertion.setDib(Equipment.make(sdr.getDib_typ(), sdr.getDib_id(), EquipmentType.dib));
        currentInsertion.setCable(Equipment.make(sdr.getCabl_typ(), sdr.getCabl_id(), EquipmentType.cable));
        currentInsertion.setContactor(Equipment.make(sdr.getCont_typ(), sdr.getCont_id(), EquipmentType.contactor));
        currentInsertion.setLaser(Equipment.make(sdr.getLasr_typ(), sdr.getLasr_id(), EquipmentType.laser));

        return;
    }

    /** The last wafer seen */
    private Wafer currentWafer = null;

    private Wafer makeWaferFromWir(WIR wir) {
        Wafer wafer = new Wafer(getLotInsertion().getLot(), wir.getWafer_id());
        wafer.setIsWaferData(true);
        return wafer;
    }

    /**
     * Receives a WIR record from this source.  Fields of the WIR must be queried during this call
     * as they are not buffered.
     */
    public void processWir(WIR wir) {
        currentWafer = makeWaferFromWir(wir);
        StdfLotInsertion lotInsertion = getLotInsertion();
        lotInsertion.getWafers().add(currentWafer);

        validateFieldPresent("Wafer ID", wir.getWafer_id());
        if (wir.getStart_t() < getMinSeconds()) {
            parseErrors.addError("WIR.start_t is not valid");
        } else {
            // Converts seconds to milliseconds for Date; 1000L makes the product a long. A start_t
            // of 1,000,000,000 gives 1,000,000,000,000 ms.
            currentWafer.setStartTime(new Date(wir.getStart_t() * 1000L));
        }
    }

    /**
     * Receives an STR record from this source.  Fields of the STR must be queried during this call
     * as they are not buffered.
     */
    public void processStr(STR str) {
        try {
            boolean useTest = useTest(str.getTest_num(), str.getTest_txt());
            TesterHeadSite headSite = getHeadSite(str.getHead_num(), str.getSite_num());
            Test test = getTest(str.getTest_num(), str.getTest_txt(), Test.class, headSite);

            // A number and name with no existing test create a ParametricTest, whether or not the
            // filter keeps the result.
            if (test == null) {
                ParametricTest pt = new ParametricTest(str.getTest_num(), str.getTest_txt());
                test = pt;
                pt.setProgram(getLotInsertion().getProgram());
                addTest(test);
            }
            if (useTest) {
                addTestResultToLists(str, headSite, test, useTest, true);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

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
     * Receives a WRR record from this source.  Primarily, this marks the end of the current wafer.
     */
    public void processWrr(WRR wrr) {
        if (currentWafer == null) {
            logger.warning(new StringBuilder("Found WRR ").append(wrr.getWafer_id()).append(" with no matching WIR").toString());
            makeWafer(wrr.getWafer_id());
        }
        if (wrr.getFinish_t() < getMinSeconds()) {
            parseErrors.addError("WRR.finish_t is not valid");
        }
    }

    /**
     * Receives a WCR record from this source.  Fields of the WCR must be queried during this call
     * as they are not buffered.
     */
    public void processWcr(WCR wcr) {
        this.getLotInsertion().setWcr(wcr);
    }

    /**
     * Returns the tester head site for this head/site combination, retrieved
     * from or created in the lot insertion.
     *
     * @param head the head number to get
     * @param site the site number to get
     * @return a tester head and site object for the equipment currently being
     *         parsed
     */
    public TesterHeadSite getHeadSite(short head, short site) {
        // Looks the head/site up without creating it first, and creates it only on a miss.
        TesterHeadSite headSite = (TesterHeadSite) getLotInsertion().getHeadSite(head, site, false);
        if (headSite == null) {
            headSite = getLotInsertion().getHeadSite(head, site, true);
        }
        return headSite;
    }

    /**
     * Receives a PIR record from this source.
     * <p>A PIR marks the start of a new part insertion.  The data referenced
     * in the PIR will not be buffered and so cannot be queried at any other point.
     */
    public void processPir(PIR pir) {
        try {
            TesterHeadSite headSite = (TesterHeadSite) getHeadSite(pir.getHead_num(), pir.getSite_num());
            HeadSiteCurrentPartData currentPart = getCurrentPartData(headSite, false);
            if (currentPart == null) {
                System.err.println(new StringBuilder("current part is null for ").append(headSite).toString());
            } else {
                // Results already held when the PIR arrives came in before it. With the option on,
                // they keep their data and take the next part index; otherwise reset clears them.
                if (currentPart.getResultCount() > 0) {
                    if (NewOptionsManager.getInstance().optionIsTrue("Include Out Of Sequence Test Results")) {
                        currentPart.setNextPartIndex(partsUsed++);
                    } else {
                        currentPart.reset();
                    }
                }
                // Re-fetching returns the same entry for this head/site, and only an entry whose
                // index is still -1 takes a new one. partsUsed is shared by all head/sites, so
                // indexes number parts across the whole file. With PIRs on sites 1 and 2, then a
                // PRR and a new PIR on site 1, the parts get 0, 1 and 2.
                if (currentPart.getNextPartIndex() > -1) {
                    currentPart = getCurrentPartData(headSite, false);
                } else // an unset part index marks the first real part for this head/site
                if (currentPart.getNextPartIndex() == -1) {
                    currentPart.setNextPartIndex(partsUsed++);
                }
                pir.setHeadSite(headSite);
                // Only the latest unmatched PIR per head/site is kept. A second PIR before its PRR
                // replaces the first one here.
                lastPir.put(headSite, pir);

                if (partStartListener != null) {
                    partStartListener.accept(null);
                }
            }
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
    }

    /**
     * Receives a FTR record from this source.
     * <p>The data referenced in the FTR will not be buffered and so cannot be
     * queried at any other point.
     */
    public void processFtr(FTR ftr) {
        try {
            String testName = Test.getCleanTestName(ftr.getTest_txt());
            boolean useTest = useTest(ftr.getTest_num(), testName);
            TesterHeadSite headSite = (TesterHeadSite) getHeadSite(ftr.getHead_num(), ftr.getSite_num());
            Test anyTest = (Test) getTest(ftr.getTest_num(), testName, FunctionalTest.class, headSite);
            FunctionalTest test = null;

            if (anyTest != null) {
                if (anyTest instanceof FunctionalTest) {
                    test = (FunctionalTest) anyTest;
                } else {
                    //we found a test, but it's not what we expected based on this record type
                    this.warnOnUnexpectedTestType(ftr.getTest_num(), (Test) anyTest, "FTR");
                }
            }

            if (test == null) {
                // then create a FunctionalTest from FTR
                FunctionalTest ft = new FunctionalTest(ftr);
                test = ft;
                addTest(test);
            }
            else if ((test.getName() == null) && (testName != null)) {
                test.setName(testName);
            }
            if (useTest) {
                addTestResultToLists(ftr, headSite, test, useTest, true);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Handler for processing FTRResult objects, which are interchangeable with FTR objects.
     *
     * @param result result to process
     */
    private void processFTRResult(FTRResult result) {
    	try {
            // The result is copied into the shared loadFtr and then handled as an ordinary FTR,
            // replacing the last FTR read.
            FTR ftr = result.copyIntoFtr(loadFtr);
            processFtr(ftr);
    	} catch (Exception e) {
            handleException(e);
    	}
    }

    /**
     * Returns the current part data for the tested head/site, creating it if needed, or removes and returns it
     * when removeResults is true.
     */
    HeadSiteCurrentPartData getCurrentPartData(TesterHeadSite headSite, boolean removeResults) {
        if (headSite == null) {
            return null;
        }
        // With removeResults set, the entry is taken out and not recreated. Otherwise a missing
        // entry is created, so null comes back only for a null head/site.
        HeadSiteCurrentPartData partData = removeResults ? headSiteResults.remove(headSite) : headSiteResults.get(headSite);
        if (!removeResults && (partData == null)) {
            partData = new HeadSiteCurrentPartData();
            headSiteResults.put(headSite, partData);
        }
        return partData;
    }

    /**
     * Receives a MPR record from this source.
     * <p>The data referenced in the MPR will not be buffered and so cannot be
     * queried at any other point.</p>
     * @param mpr
     */
    public void processMpr(MPR mpr) {

        try {
            if (mpr.getTest_num() == 901700) {
                System.out.format("MPR # %d name %s\n", mpr.getTest_num(), mpr.getTest_txt());
            }
            TestChanges changes = checkForChanges(mpr.getTest_num(), mpr.getTest_txt());
            String testName = Test.getCleanTestName(mpr.getTest_txt());
            boolean useTest = useTest(mpr.getTest_num(), testName);
            TesterHeadSite headSite = getHeadSite(mpr.getHead_num(), mpr.getSite_num());
            Test testForNumber = getTest(mpr.getTest_num(), testName, MultipleParametricTest.class, headSite);
            MultipleParametricTest test = null;
            if (testForNumber != null) {
                if (testForNumber instanceof MultipleParametricTest) {
                    test = (MultipleParametricTest) testForNumber;
                } else {
                    //we found a test, but it's not what we expected based on this record type
                    this.warnOnUnexpectedTestType(mpr.getTest_num(), testForNumber, "MPR");
                }
            }
            if (test == null) {
                test = new MultipleParametricTest(mpr);
                addTest(test);
                if (changes != null) {
                    this.addTestSpecialMeanings(changes, test);
                }
            }
            if (useTest) {
                // The first MPR carrying return indexes sets the test's default pin list, and
                // later MPRs leave it as it is. Per-pin failures look pins up through this default
                // list.
                if ((test.getDefaultRtn_indx() == null) && (mpr.getRtn_indx() != null) && (mpr.getRtn_indx().length > 0)) {
                    test.setDefaultRtn_indx(mpr.getRtn_indx());
                }

                addTestResultToLists(mpr, headSite, test, useTest, true);

                HeadSiteCurrentPartData partData = getCurrentPartData(headSite, false);
                // The part's test-site count comes from this MPR's result count, and the latest
                // MPR overwrites it.
                partData.setTestSites(mpr.getRslt_cnt());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Adds the passed result to lists for the test result and the current part associated with the results,
     * and, if useAsFailed is set, records a failing result as a failed test for the current part.
     */
    private void addTestResultToLists(TestResult result, TesterHeadSite headSite, Test test, boolean useTest, boolean useAsFailed) throws IOException {
        result.setTest(test);
        if (useTest) {
            if (getLotInsertion() != null) {
                getLotInsertion().addResult(result, headSite);
            }
            if (testResultListener != null) {
                testResultListener.accept(result);
            }

            //after passing this result off to the StdfLotInsertion, which adds results and
            //tracks sites-parts-tests, we'll make sure test results are riding along with the records
            HeadSiteCurrentPartData hs = getCurrentPartData(headSite, false);
            if (hs != null) {
                if ((dataRecordListener != null) && (result instanceof DataRecord)) {
                    // This is where result records reach dataRecordListener with their part index,
                    // which is why insertRecord does not send them. When the keep-test filter
                    // drops the test, or there is no head/site, the listener never gets the
                    // record.
                    dataRecordListener.accept((DataRecord) result, hs.getNextPartIndex());
                }

                // processRecord advanced recordCount before dispatching this record. For a record
                // arriving that way, recordCount - 1 is the index it was inserted at, one less
                // than its record number. For the first record in a file, recordCount is 1 here
                // and index 0 is stored.
                hs.addTestResult(recordCount - 1);

                if (useAsFailed) {
                    if (result.isTestFailed() && !result.isTestFailedInvalid()) {
                        // With per-pin tests, each pin result outside the MPR's own limits adds
                        // that pin's test to the failed list. A result equal to a limit counts as
                        // inside. A pin past the record's return indexes, or with a negative
                        // default index, falls back to the whole test, so one MPR can add several
                        // failed entries.
                        if ((result instanceof MPR) && (mprTestPerPin && (test instanceof MultipleParametricTest))) {
                            //record a failed pin-specific test for each pin result outside the limits
                            MultipleParametricTest multiple = (MultipleParametricTest) test;
                            MPR mpr = (MPR) result;
                            for (int i = 0; i < mpr.getResultCount(); i++) {
                                float res = mpr.getResultN(i);
                                if ((!mpr.isNoLowLimit()) && (res < mpr.getLo_limit())
                                        || ((!mpr.isNoHighLimit()) && (res > mpr.getHi_limit()))) {
                                    boolean foundFailPin = false;
                                    if ((mpr.getRtn_indx() != null) && (i < mpr.getRtn_indx().length)) {
                                        int pinIndex = multiple.getDefaultRtn_indx(i);
                                        if (pinIndex >= 0) {
                                            hs.addFailedTest(multiple.getPinSpecificTest((Pin) multiple.getPinMap().get(pinIndex), pinIndex));
                                            foundFailPin = true;
                                        }
                                    }
                                    if (!foundFailPin) {
                                        hs.addFailedTest(result.getTest());
                                    }
                                }
                            }
                        } else {
                            hs.addFailedTest(result.getTest());
                        }
                    }
                }
                // Each PTR or MPR's own limits are compared with the test's and tagged with this
                // part's index. An absent limit is passed as null.
                if (allowVariableLimits) {
                    if (result instanceof PTR) {
                        PTR ptr = (PTR) result;
                        test.compareLimits(ptr.isNoLowLimit() ? null : ptr.getLo_limit(), ptr.isNoHighLimit() ? null : ptr.getHi_limit(), logger, hs.getNextPartIndex());
                    } else if (result instanceof MPR) {
                        MPR mpr = (MPR) result;
                        test.compareLimits(mpr.isNoLowLimit() ? null : mpr.getLo_limit(), mpr.isNoHighLimit() ? null : mpr.getHi_limit(), logger, hs.getNextPartIndex());
                    }
                }

                if (test instanceof ParametricTest) {
                    ParametricTest pt = (ParametricTest) test;
                    if (pt.isXTest()) {
                        // X and Y results are truncated to short. IDs are stored as Float.toString
                        // text, so a wafer ID result of 12 becomes "12.0".
                        hs.setWaferXLoc((short) result.getResultValue());
                    } else if (pt.isYTest()) {
                        hs.setWaferYLoc((short) result.getResultValue());
                    } else if (pt.isWaferIdTest()) {
                        hs.setWaferId(Float.toString(result.getResultN(0)));
                    } else if (pt.isLotTest()) {
                        hs.setWaferLot(Float.toString(result.getResultN(0)));
                    } else if (pt.isSerialIdTest()) {
                        hs.addToPartSerial(Float.toString(result.getResultN(0)));
                    } else if (pt.isTimestampTest()) {
                        hs.addToPartTimestamp(Float.toString(result.getResultN(0)));
                    }
                }
            }
        }
    }

    /**
     * Handler for processing MPRResult objects, which are interchangeable with MPR objects.
     *
     * @param result result to process
     */
    private void processMPRResult(MPRResult result) {
    	try {
            // The result is copied into the shared loadMpr and handled as an ordinary MPR.
            MPR mpr = result.copyIntoMpr(loadMpr);
            processMpr(mpr);
    	} catch (Exception e) {
            handleException(e);
    	}
    }

    /**
     * When the option is enabled, adds the number of times this test name has already been seen as
     * a suffix to the name.
     */
    private String getNameConsideringReusedNames(long testNumber, String testName, TesterHeadSite ths) {
        if (addTestSeqNumber && (testName != null)) {
            HeadSiteCurrentPartData hspd = getCurrentPartData(ths, false);
            long count = hspd.findExistingTestCount(testNumber, testName);
            // A count of 2 turns "Vdd" into "Vdd_2"; a count of zero leaves the name unchanged.
            if (count > 0) {
                testName = new StringBuilder(testName).append("_").append(count).toString();
            }
        }
        return testName;
    }

    private void addTest(Test test) {
        test.setPinMap(pinMap);
        if (testListener != null) {
            testListener.accept(test);
        }
    }

    /**
     * See whether the program has a test that matches the number, name and test class passed in.
     *
     * @param testNumber        number to consider
     * @param testName          name to consider
     * @param expectedTestClass class type of this test
     * @param ths               tester site
     * @return the test found or null if not found
     */
    private Test getTest(long testNumber, String testName, Class<? extends Test> expectedTestClass, TesterHeadSite ths) {
        if (testName != null) {
            // Trimmed so that names differing only by surrounding spaces find the same test.
            testName = testName.trim();
        }

        Test test = null;
        test = getLotInsertion().getProgram().getTestList().getTest(testNumber, testName, expectedTestClass, null);

        if (test != null) {

            // Only the first mismatch for each new name is reported, because warnOnTest remembers
            // names for the whole read.
            if (!allowDuplicateTests && (test.getName() != null) && (testName != null) && !testName.equals(test.getName())) {
                if (!warnOnTest.contains(testName)) {
                    warnOnTest.add(testName);
                    StringBuilder message = new StringBuilder("New test name ");
                    message.append(testName);
                    if (test.getNumber() != testNumber) {
                        message.append(" and number ").append(testNumber);
                    }
                    message.append(" seen for existing test ");
                    message.append(test.getNumber()).append(" ").append(test.getName());
                    parseErrors.addError(message.toString());
                }
            }
            // An unnamed existing test takes the name from this record, which may itself be null.
            if ((test.getName() == null) || test.getName().equals("")) {
                test.setName(testName);
            }

        }
        return test;
    }

    /**
     * Warning about a test type that's not what we expected based on a record type: this can happen if the test
     * number we expected to see associated with a parametric/functional test type has already been used by
     * a test of different type (PTR/MPR/FTR).
     *
     * @param testNum The test number we're finding
     * @param oldType The type of test seen earlier associated with this test number
     * @param newType The type of test associated with the new record type
     */
    private void warnOnUnexpectedTestType(long testNum, Test oldType, String newType) {
        String oldTypeDesc = "Unknown type";
        if (oldType instanceof FunctionalTest) {
            oldTypeDesc = "FTR";
        } else if (oldType instanceof MultipleParametricTest) {
            oldTypeDesc = "MPR";
        } else if (oldType instanceof ParametricTest) {
            oldTypeDesc = "PTR";
        }
        StringBuffer sb = new StringBuffer("Unexpected test type for test number ");
        sb.append(testNum).append(" found in a record of type ").append(newType);
        sb.append(", an earlier ").append(oldTypeDesc).append(" record used this test number");
        parseErrors.addError(sb.toString());
    }

    /**
     * See if the current test rules provide changes to the test of interest, and return them if they exist.
     */
    private TestChanges checkForChanges(long num, String name) {
        TestChanges changes = null;
        try {
            if (currentTestRules != null) {
                Program prog = getLotInsertion().getProgram();
                // Rule failures are printed and treated as no changes.
                changes = currentTestRules.applyToTest(prog == null ? null : prog.getName(), num, name);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return changes;
    }

    /**
     * Give special meanings to the test of interest as defined by the test changes that were provided.
     */
    private void addTestSpecialMeanings(TestChanges changes, ParametricTest test) {
        if (changes != null) {
            if (changes.isLot()) {
                test.setLotTest(true);
            }
            if (changes.isWafer()) {
                test.setWaferIdTest(true);
            }
            if (changes.isSerial()) {
                test.setSerialIdTest(true);
            }
            if (changes.isX()) {
                test.setXTest(true);
            }
            if (changes.isY()) {
                test.setYTest(true);
            }
            if (changes.isTestSite()) {
                test.setSiteTest(true);
            }
            if (changes.isTimeStamp()) {
                test.setTimestampTest(true);
            }
        }
    }

    /**
     * Given a test number and name, determines whether this test is of interest to caller, by considering whether
     * the keep test filter returns a match for the test passed in.
     *
     * @param num  the number to find
     * @param name the name to find
     * @return false if the keepTestFilter does not allow this test to be returned
     */
    private boolean useTest(long num, String name) {
        // Without a filter, every test is kept.
        if (keepTestFilter == null) {
            return true;
        }
        return keepTestFilter.match(num, name);
    }

    /**
     * Receives a PTR record from this source.
     * <p>The data referenced in the PTR will not be buffered and so cannot be
     * queried at any other point.</p>
     * @param ptr
     */
    public void processPtr(PTR ptr) {
        try {
            TestChanges changes = checkForChanges(ptr.getTest_num(), ptr.getTest_txt());
            //note if there was a change, replace the incoming test name
            String testName = changes == null || changes.getNewName() == null ?
                    Test.getCleanTestName(ptr.getTest_txt()) : Test.getCleanTestName(changes.getNewName());
            TesterHeadSite headSite = getHeadSite(ptr.getHead_num(), ptr.getSite_num());
            // The suffix is applied before filtering and lookup, so both see the suffixed name.
            if (addTestSeqNumber) {
                testName = getNameConsideringReusedNames(ptr.getTest_num(), testName, headSite);
            }
            boolean useTest = useTest(ptr.getTest_num(), testName);
            ParametricTest test = null;

            Test anyTest = (Test) getTest(ptr.getTest_num(), testName, ParametricTest.class, headSite);
            // A MultipleParametricTest is also a ParametricTest, since addTestSpecialMeanings
            // accepts one. An MPR test with the same number is therefore reused here without a
            // warning.
            if (anyTest instanceof ParametricTest) {
                test = (ParametricTest) anyTest;
            } else if (anyTest != null) {
                this.warnOnUnexpectedTestType(ptr.getTest_num(), (Test) anyTest, "PTR");
            }

            if (test == null) {
                //then create a ParametricTest from PTR
                test = new ParametricTest(ptr);

                //if the option is set to assume repeated tests should share limits,
                //  look for a matching test and use its limits
                if (useTest
                        && (NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits"))) {
                    // A null name is passed, so this looks for an earlier parametric test by
                    // number alone.
                    Test altForNumberRaw = (Test) getTest(ptr.getTest_num(), null, ParametricTest.class, headSite);
                    if ((altForNumberRaw != null) && (altForNumberRaw instanceof ParametricTest)) {
                        ParametricTest altForNumber = (ParametricTest) altForNumberRaw;
                        // A missing limit, or one of exactly 0, is treated as unset and is taken
                        // from the earlier test with this number. The earlier scales and inclusive
                        // flags are always copied.
                        if (ptr.isNoLowLimit() || (ptr.getLo_limit() == 0)) {
                            if (altForNumber.getLowLimit() != null) {
                                test.setLo_limit(altForNumber.getLowLimit());
                            }
                            test.setLowLimit(altForNumber.getLowLimit());
                        }
                        if (ptr.isNoHighLimit() || (ptr.getHi_limit() == 0f)) {
                            if (altForNumber.getHighLimit() != null) {
                                test.setHi_limit(altForNumber.getHighLimit());
                            }
                            test.setHighLimit(altForNumber.getHighLimit());
                        }
                        if (ptr.getUnits() == null) {
                            test.setUnit(altForNumber.getUnit());
                        }
                        test.setRes_scal(altForNumber.getRes_scal());
                        test.setLlm_scal(altForNumber.getLlm_scal());
                        test.setHlm_scal(altForNumber.getHlm_scal());
                        test.setPassOnHighEqual(altForNumber.isPassOnHighEqual());
                        test.setPassOnLowEqual(altForNumber.isPassOnLowEqual());
                        // When neither bound is inclusive and the two limits are equal, both are
                        // made inclusive. For example, with low and high both 5.0, a result of
                        // exactly 5.0 can pass.
                        if (!test.isPassOnHighEqual() && !test.isPassOnLowEqual() && (test.getHi_limit() == test.getLo_limit())) {
                            test.setPassOnHighEqual(true);
                            test.setPassOnLowEqual(true);
                        }
                    }
                }
                if (changes != null) {
                    this.addTestSpecialMeanings(changes, test);
                }
                test.setName(testName);
                addTest(test);
            }
            if (useTest) {
                if (!ptr.isFailedInvalid() && !ptr.isFailed()) {
                    //a passing result equal to a limit means that limit is inclusive
                    if ((ptr.getResult() == ptr.getLo_limit()) && !test.isPassOnLowEqual()) {
                        test.setPassOnLowEqual(true);
                    } else if ((ptr.getResult() == ptr.getHi_limit()) && !test.isPassOnHighEqual()) {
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
     * Handler for processing PTRResult objects, which are interchangeable with PTR objects.
     *
     * @param result result to process
     */
    private void processPTRResult(PTRResult result) {
    	try {
            // The result is copied into the shared loadPtr and handled as an ordinary PTR.
            PTR ptr = result.copyIntoPtr(loadPtr);
            processPtr(ptr);
    	} catch (Exception e) {
            handleException(e);
    	}
    }

    private void createArtificialPart(short head, short site) {
        AbstractPartInsertion part = null;
        PRR prr = null;
        if (NewOptionsManager.getInstance().optionIsTrue("Create Missing PRR")) {
            prr = new PRR();
            // The placeholder takes the next record number and is flagged failed with invalid
            // pass/fail. Setting -32768 on both axes keeps finishPart from marking its X/Y valid.
            prr.setRecordNumber(recordCount++);
            prr.setPartFailedInvalid(true);
            prr.setPartFailed(true);
            prr.setX_coord((short) -32768);
            prr.setY_coord((short) -32768);
            part = prr;
        } else {
            part = new DefaultPartInsertion();
        }
        TesterHeadSite headSite = getLotInsertion().getHeadSite(head, site, false);
        HeadSiteCurrentPartData currentPartData = getCurrentPartData(headSite, false);
        part.setHeadSite(headSite);
        // an unset part index means this placeholder is the first part for this head/site
        if (currentPartData.hasUnsetPartIndex()) {
            currentPartData.setNextPartIndex(partsUsed++);
        }
        part.setId(new StringBuilder("Placeholder at index ").append(Integer.toString(currentPartData.getNextPartIndex())).toString());
        finishPart(part);
        if ((prr != null) && (dataRecordListener != null)) {
            dataRecordListener.accept(prr, -1);
        }
    }

    private void finishPart(AbstractPartInsertion partIns) {
        TesterHeadSite headSite = partIns.getHeadSite();
        HeadSiteCurrentPartData currentPartData = null;
        if (headSite != null) {
            // Removing the entry means the next PIR on this head/site starts with fresh part data
            // and an unset index.
            currentPartData = getCurrentPartData(headSite, true);
            if (currentPartData != null) {
                currentPartData.copyIntoPartInsertion(partIns);
            } else {
                // A part with no collected data gets an empty failed-test list.
                partIns.setFailedTests(ImmutableList.of());
            }
            if ((partIns instanceof PRR) && (currentPartData != null)) {
                PRR prr = ((PRR) partIns);

                //catch cases when x/y are not assigned to this part insertion or when the wafer
                //was made from the sblot id as we'll prefer the one from DTR
                if ((prr.getWafer() == null) || !partIns.hasValidXY() || prr.getWafer().isFromSblotId()) {
                    Wafer wafer = getLotInsertion().getWafer(currentPartData.getWaferLot(), currentPartData.getWaferId());
                    if (wafer == null) {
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
                // X/Y collected from tests or DTR override the PRR's own coordinates. This happens
                // before the validity check further down.
                if (currentPartData.getWaferXLoc() != null) {
                    prr.setXLocation(currentPartData.getWaferXLoc());
                }
                if (currentPartData.getWaferYLoc() != null) {
                    prr.setYLocation(currentPartData.getWaferYLoc());
                }

                if (currentPartData.getUseId() != null) {
                    prr.setSerialNumber(currentPartData.getUseId());
                }
                if (currentPartData.getUseTimestamp() != null) {
                    prr.setTimestamp(currentPartData.getUseTimestamp());
                }
            }
            if (currentPartData != null) {
                currentPartData.reset();
            }
        } else {
            parseErrors.addError("headSite was null reading part insertion");
        }
        // A delimiter part is dropped only after its part data has been consumed and reset. It
        // never reaches the lot insertion or the part-finish listener.
        if (NewOptionsManager.getInstance().optionIsTrue("Ignore Test Plan Delimiter")) {
            if ((partIns.getId() != null) && partIns.getId().equals("Test Plan Delimiter")) {
                return;
            }
        }
        partIns.setInsertion(getLotInsertion());
        if (currentPartData != null) {
            // Test condition sets are resolved only when part data existed for this head/site.
            partIns.setTestConditionSets(partIns.getInsertion().getTestConditionSets(currentPartData.getTestConditions()));
        }
        // -32768 on either axis means no coordinate. Only a part with both coordinates set is
        // marked valid here.
        if ((partIns.getXLocation() != -32768)
                && (partIns.getYLocation() != -32768)) {
            partIns.setValidXY(true);
        }
        getLotInsertion().addPartResult(partIns);
        if (partFinishListener != null) {
            partFinishListener.accept(partIns);
        }
    }

    private void removeXYSupersededPredecessors(PRR prr) {
        short x = prr.getXLocation();
        short y = prr.getYLocation();
        prr.getInsertion().getPartResultHolder().getParts().forEach((pi) -> {
            // Marks every earlier part at the same X/Y, on any head/site, that is not already
            // superseded, then removes it from the lot's results.
            if ((pi != prr) && (pi.getXLocation() == x) && (pi.getYLocation() == y) && !pi.isSuperseded()) {
                pi.setSuperseded(true);
                getLotInsertion().removeSupersededPartResult(pi);
            }
        });
    }

    private void removePartIdSupersededPredecessors(PRR prr) {
        String id = prr.getId();
        prr.getInsertion().getPartResultHolder().getParts()
                .forEach((pi) -> {
                    // Matches on part ID instead; a null ID on the new part matches nothing.
                    if ((pi != null) && (id != null) && (pi != prr) && id.equals(pi.getId()) && !pi.isSuperseded()) {
                        pi.setSuperseded(true);
                        getLotInsertion().removeSupersededPartResult(pi);
                    }
                });
    }

    private void superSedePriorPart(PRR prr) {
        if (prr == null) {
            return;
        }
        if (prr.isRetestedPartByXY()) {
            removeXYSupersededPredecessors(prr);
        } else if (prr.isRetestedPartByPartid()) {
            removePartIdSupersededPredecessors(prr);
        }
    }

    /**
     * Receives a PRR record from this source.  Fields of the PRR must be queried during this call
     * as they are not buffered.
     */
    public void processPrr(PRR prr) {
        TesterHeadSite headSite = getHeadSite(prr.getHead_num(), prr.getSite_num());
        prr.setHeadSite(headSite);
        prr.setId(prr.getPart_id());

        //use the MIR sblot_id as the wafer ID when no WIR was seen
        if (prr.hasValidXY() && (currentWafer == null) && (getLotInsertion().getMir() != null)) {
            Wafer w = makeWafer(getLotInsertion().getMir().getSblot_id());
            if (w != null) {
                w.setFromSblotId(true);
            }
        }

        prr.setWafer(currentWafer);

        if (usePartText) {
            if ((prr.getPart_txt() != null) && !prr.getPart_txt().isEmpty()) {
                // The part text is stored as the head/site's use ID, which finishPart sets as the
                // part's serial number.
                setPartId(prr.getHead_num(), prr.getSite_num(), prr.getPart_txt());
            }
        }

        prr.setInsertion(getLotInsertion());

        HardBin hardBin = prr.determineHardBin();
        SoftBin softBin = prr.determineSoftBin();

        if (softBin != null) {
            softBin.setRelatedHardBin(hardBin);
        }

        // Bin pass/fail is taken only from parts whose pass/fail flag is valid; other parts leave
        // the bins' state as it was.
        if (!prr.isPartFailedInvalid()) {
            if (softBin != null) {
                softBin.setPassing(!prr.isPartFailed());
            }
            if (hardBin != null) {
                hardBin.setPassing(!prr.isPartFailed());
            }
        }

        //make sure the soft bin in the PRR is set so that bin data can
        //ride along in the DataRecord stream
        prr.setSoftwareBin(softBin);

        if (NewOptionsManager.getInstance().optionIsTrue("Store Part Test Time As Test")) {
            // added counts the records this block makes: the Soft Bin and Hard Bin tests always,
            // plus Test Time when test_t is non-zero. Each artificial PTR takes a number from
            // recordCount, and the PRR's number is moved past them. A PRR numbered 10 with a test
            // time becomes 13.
            int added = 2;
            if (prr.getTest_t() != 0) { //don't add this test if there's no value
                // The artificial tests use the fixed numbers -1, -2 and -3. getTest finds the same
                // test on later parts, so each one is created only once.
                addArtificialTest(-1, "Test Time", prr.getTest_t(), prr, headSite, null);
                added++;
            }
            addArtificialTest(-2, "Soft Bin", prr.getSoft_bin(), prr, headSite, (softBin == null) ? null : Boolean.valueOf(softBin.isPassing()));
            addArtificialTest(-3, "Hard Bin", prr.getHard_bin(), prr, headSite, (hardBin == null) ? null : Boolean.valueOf(hardBin.isPassing()));
            //increment record numbers for records yet to come
            prr.setRecordNumber(prr.getRecordNumber() + added);
        }
        finishPart(prr);

        // The PIR is matched only after finishPart, so the part is stored even when no PIR was
        // open for this head/site. That case only adds an error.
        PIR matchedPir = lastPir.remove(headSite);
        prr.setMatchedPIR(matchedPir);
        if (matchedPir != null) {
            matchedPir.setMatchedPrr(prr);
        } else {
            parseErrors.addError(String.format("Did not find matching PRR for part %s", prr));
        }

        // Superseding runs after the new part has been added. The new PRR is excluded from the
        // match by identity.
        if (prr.isRetestedPart()) {
            this.superSedePriorPart(prr);
        }
    }

    private void addArtificialTest(int num, String name, long result, PRR prr, TesterHeadSite headSite, Boolean passing) {
        Test ttTest = getTest(num, name, ParametricTest.class, headSite);
        if (ttTest == null) {
            ttTest = new ParametricTest(num, name);
            ((ParametricTest) ttTest).setArtificial(true);
            addTest(ttTest);
        }
        try {
            PTR ttPTR = new PTR();
            ttPTR.setHead_num(prr.getHead_num());
            ttPTR.setSite_num(prr.getSite_num());
            ttPTR.setTest_num(num);
            ttPTR.setTest_txt(name);
            ttPTR.setTest(ttTest);
            ttPTR.setResult(result);
            ttPTR.setRecordNumber(recordCount++);
            if (passing == null) {
                ttPTR.setPassFailNotValid(true);
            } else {
                ttPTR.setTestFailed(!passing.booleanValue());
            }
            // useAsFailed is false, so a failing bin value never lands in the part's failed-test
            // list. useTest is passed as true, so the keep-test filter does not apply.
            addTestResultToLists(ttPTR, headSite, ttTest, true, false);
        } catch (java.io.IOException io) {
            io.printStackTrace();
            logger.warning(io.toString());
        }
    }

    /**
     * Receives a TSR record from this source.  Fields of the TSR must be queried during this call
     * as they are not buffered.
     */
    public void processTsr(TSR tsr) {
        TesterHeadSite headSite = getHeadSite(tsr.getHead_num(), tsr.getSite_num());
        Test test = getTest(tsr.getTest_num(), tsr.getTest_nam(), Test.class, headSite);

        if (test != null) {
            if (test.getName() == null) {
                test.setName(tsr.getTest_nam());
            }
            if ((tsr.getDescription() != null) && !tsr.getDescription().isEmpty()) {
                test.setTsrDecription(tsr.getDescription());
            }
        }

        tsr.setLotInsertion(getLotInsertion());
        tsr.setTest(test);
    }

    /**
     * Receives a BPS record from this source.  Fields of the BPS must be queried during this call
     * as they are not buffered.
     * <p>A BPS marks the start of a section of program-specific data.
     */
    public void processBps(BPS bps) {
    }

    private void assignWaferValuesFromDtr(String siteStr, String lot, String wafer, String x, String y) {
        short site = -1;
        try {
            site = Short.parseShort(siteStr);
        } catch (NumberFormatException nfe) {
            logger.info(new StringBuilder("Could not parse DTR site from ").append(siteStr).toString());
            return;
        }
        HeadSiteCurrentPartData thisPart = getCurrentPart(site);
        if (thisPart != null) {
            thisPart.setWaferLot(lot);
            thisPart.setWaferId(wafer);
            // An unparsable X or Y throws to the caller after the lot and wafer ID have already
            // been set.
            thisPart.setWaferXLoc(Short.parseShort(x));
            thisPart.setWaferYLoc(Short.parseShort(y));
        }
    }

    private HeadSiteCurrentPartData getCurrentPart(short site) {
        for (Iterator iterator = headSiteResults.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry = (Map.Entry) iterator.next();
            // The first head/site with this site number wins, whatever its head. headSiteResults
            // is a LinkedHashMap, so that is the earliest entry created.
            if (nextEntry.getKey().getSiteNumber() == site) {
                HeadSiteCurrentPartData thisPart = nextEntry.getValue();
                return thisPart;
            }
        }
        return null;
    }

    /**
     * Receives a DTR record from this source.  Fields of the DTR must be queried during this call
     * as they are not buffered.
     */
    public void processDtr(DTR dtr) {
        try {
            // Every DTR goes to the listener first, with part index -1, before any parsing.
            if (this.dataRecordListener != null) {
                dataRecordListener.accept(dtr, -1);
            }
            if (dtr.getText_dat() != null) {
                String text = dtr.getText_dat().trim();

                boolean matchedCond = false;
                if (showConditions) {
                    String s = text;
                    // "COND:" is matched case-insensitively and its five characters are dropped.
                    // "COND:temp=25,vdd=1.1" sends (temp, 25) and (vdd, 1.1). Pairs without
                    // exactly one '=' are skipped, and names are trimmed but values are not.
                    if (s.toUpperCase().startsWith("COND:")) {
                        s = s.substring(5);
                        s = s.replaceAll("\r", "");
                        s = s.replaceAll("\n", "");

                        String[] pairs = s.split(",");
                        for (int i = 0; i < pairs.length; i++) {
                            String[] parts = pairs[i].split("=");
                            if (parts.length == 2) {
                                parts[0] = parts[0].trim();
                                matchedCond = true;
                                if (setConditionListener != null) {
                                    setConditionListener.accept(parts[0], parts[1]);
                                }
                            }
                        }
                    }
                }

                // A line is read as name=value in two cases: custom-key mode with an empty key,
                // when the line was not taken as COND:, or a line that starts with the key. The
                // key is compared against upper-cased text, so only a key stored in upper case can
                // match.
                if (((!matchedCond && expectEmptyConditionKey)
                        || ((conditionKey != null)
                        && text.toUpperCase().startsWith(conditionKey)))
                        && !dtr.getText_dat().isEmpty()) {
                    // this line has been indicated to have data in it
                    String[] parts = dtr.getText_dat().trim().split("=");
                    if (parts.length >= 1) {
                        String firstUpper = parts[0].trim().toUpperCase();
                        if (parts.length >= 2) {
                            // allow values to contain the re-split characters
                            if (parts.length > 2) {
                                // A value containing '=' is rebuilt from everything after the
                                // first '=', so "NAME=a=b" gives the value "a=b".
                                parts[1] = dtr.getText_dat().substring(dtr.getText_dat().indexOf("=") + 1).trim();
                            } else {
                                parts[1] = parts[1].trim();
                            }
                            parts[0] = parts[0].trim();

                            if (firstUpper.startsWith("UNIQUEID")) {
                                //set the head/site based on matched handler site
                                int site = 0;
                                int id = -1;
                                try {
                                    // The value is read as hexadecimal into an int. A value past
                                    // the int range, such as "80000000", fails to parse and is
                                    // only logged, so no part ID is set.
                                    id = Integer.parseInt(parts[1].trim(), 16);
                                    if (firstUpper.startsWith("UNIQUEID_SITE")) {
                                        // "UNIQUEID_SITE" is 13 characters long, so the rest of
                                        // the name is the site number. "UNIQUEID_SITE2" gives site
                                        // 2, and a bare "UNIQUEID_SITE" leaves site at 0.
                                        String siteStr = firstUpper.substring(13);
                                        try {
                                            if (!siteStr.isEmpty()) {
                                                site = Integer.parseInt(siteStr);
                                            }
                                        } catch (NumberFormatException nex) {
                                            nex.printStackTrace();
                                            logger.info(new StringBuilder("Could not parse uniqueid site from ").append(parts[0]).toString());
                                        }
                                    } else {
                                        //take bits 27-29 of the id as the site
                                        site = (short) ((id << 2) >>> 29 & 7);
                                    }

                                    HeadSiteCurrentPartData currentPart = getCurrentPart((short) site);
                                    if (currentPart != null) {
                                        currentPart.setUseId(parts[1]);
                                    }
                                } catch (NumberFormatException nex) {
                                    logger.info(new StringBuilder("could not parse number from ").append(parts[1]).toString());
                                }
                            } else if (setConditionListener != null) {
                                setConditionListener.accept(parts[0], parts[1]);
                            }
                        } //if no value provided but we have a 'name,' see whether a name tells us to clear all conditions
                        else {
                            // A name with no value matters only when it is CLEAR_ALL_DTR, which is
                            // sent as ("CLEAR", null).
                            if (firstUpper.equals("CLEAR_ALL_DTR")) {
                                if (setConditionListener != null) {
                                    setConditionListener.accept("CLEAR", null);
                                }
                            }
                        }
                    }
                }
                if (waferDataFromDtr) {
                    if (text.contains("ULTTAG")) {
                        //site, then after the second colon: wafer_lot_x_y
                        int colonIndex = text.indexOf(":");
                        if (colonIndex > -1) {
                            String siteStr = text.substring(0, colonIndex);
                            try {
                                Short.parseShort(siteStr);
                                String remainder = text.substring(1 + text.indexOf(":", colonIndex + 1));
                                String[] parts = remainder.split("\\_");
                                if (parts.length == 4) {
                                    assignWaferValuesFromDtr(siteStr, parts[1], parts[0], parts[2], parts[3]);
                                }
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                    } else {
                        if (text.contains("XPOS") && text.contains("Scribe") && text.contains("YPOS")) {
                            // DTR data looks like:
                            // 1 XPOS 0 Scribe 0 YPOS 0 PROBING_ORDER 0 PASSFAIL 0(P)
                            // 3 XPOS 4 Scribe 0 YPOS 4 PROBING_ORDER 1 PASSFAIL 1(F)
                            //
                            String[] parts = text.split("\\s+");
                            if (parts.length >= 7) {
                                // Fields are taken by position: site at 0, X at 2, the Scribe
                                // value as wafer ID at 4, and Y at 6. The first example line gives
                                // site 1, wafer 0, X 0 and Y 0. A non-numeric X or Y throws out to
                                // handleException.
                                assignWaferValuesFromDtr(parts[0], null, parts[4], parts[2], parts[6]);
                            }
                        } else {
                            if (text.startsWith("Read:: LotID=")) {
                                //whitespace-separated key/value pairs such as LotID=, WaferNo=, XLoc=, YLoc=
                                // assumes DTR is associated with one of the sites being currently tested..

                                HeadSiteCurrentPartData currentPart = null;

                                // The line names no site, so it goes to the first open part that
                                // has no wafer lot yet, in the order head/sites were first seen.
                                for (Map.Entry<TesterHeadSite, HeadSiteCurrentPartData> nextEntry : this.headSiteResults.entrySet()) {
                                    HeadSiteCurrentPartData nextPart = nextEntry.getValue();
                                    if ((nextPart != null) && (nextPart.getWaferLot() == null)) {
                                        currentPart = nextPart;
                                        break;
                                    }
                                }
                                if (currentPart != null) {
                                    //chop off the "Read:: " part first
                                    String[] pairs = text.trim().substring(7).split("\\s+");
                                    for (int i = 0; i < pairs.length;) {
                                        String key = pairs[i++];
                                        if (i >= pairs.length) {
                                            break;
                                        }
                                        String value = pairs[i++];

                                        if (key.equals("LotID=")) {
                                            currentPart.setWaferLot(value);
                                        } else if (key.equals("WaferNo=")) {
                                            currentPart.setWaferId(value);
                                        } else if (key.equals("XLoc=")) {
                                            try {
                                                short x = Short.parseShort(value);
                                                currentPart.setWaferXLoc(x);
                                            } catch (NumberFormatException nfe) {
                                                logger.info(new StringBuilder("Could not part wafer x from ").append(value).toString());
                                            }
                                        } else if (key.equals("YLoc=")) {
                                            try {
                                                short y = Short.parseShort(value);
                                                currentPart.setWaferYLoc(y);
                                            } catch (NumberFormatException nfe) {
                                                logger.info(new StringBuilder("Could not part wafer y from ").append(value).toString());
                                            }
                                        }

                                    }
                                }
                            } else if (text.startsWith("ECID_LOT_ID") || text.startsWith("ECID_WAFER_ID")
                                    || text.startsWith("ECID_X_COORD") || text.startsWith("ECID_Y_COORD")) {
                                // The fields are comma-separated as key, an unused field, site,
                                // then value. "ECID_X_COORD,x,2,15" sets X to 15 on site 2. A
                                // missing or non-numeric site throws out to handleException.
                                String[] tokens = text.split(",");
                                int site = Integer.parseInt(tokens[2]);

                                Optional<Map.Entry<TesterHeadSite, HeadSiteCurrentPartData>> result = this.headSiteResults.entrySet().stream()
                                        .filter(e1 -> e1.getKey().getSiteNumber() == site).findFirst();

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
                }
            }
            // The raw text is sent only when nothing above threw.
            if (textDataListener != null) {
                textDataListener.accept((String) dtr.getText_dat());
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Receives a EPS record from this source.
     */
    public void processEps(EPS eps) {
    }

    /**
     * Receives a GDR record from this source.  Fields of the GDR must be queried during this call
     * as they are not buffered.
     */
    public void processGdr(GDR gdr) {
        if (useGdrQrtag) {
            if ((gdr.getFld_cnt() >= 2)) {
                // Expects the first field to contain QRTAG and the second, of value type 10, to
                // hold "site:id". "3:ABC" sets part ID ABC on site 3. The head is always -1 here,
                // so the ID goes to the part data of head -1 on that site.
                if (gdr.getGen_data(0).toString().contains("QRTAG") && gdr.getValueType(1) == 10) {
                    String value2 = (String) gdr.getGen_data(1);
                    String[] parts = value2.split(":");
                    if (parts.length >= 2) {
                        try {
                            setPartId((short) -1, Short.parseShort(parts[0]), parts[1]);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            logger.warning(new StringBuilder(nfe.toString()).append(" processing site ").append(parts[0]).append(" in qrtag ").append(value2).toString());
                        }
                    }
                }
            }
        }
    }

    private void setPartId(short head, short site, String idStr) {
        TesterHeadSite ths = getHeadSite(head, site);
        HeadSiteCurrentPartData hs = getCurrentPartData(ths, false);
        hs.setUseId(idStr);
    }

    /**
     * Process a record provided by the data reader.
     *
     * @param record The record to process
     */
    @Override
    public void processRecord(DataRecord record, long offset) {
        // The current count becomes this record's zero-based index, and the count then advances.
        this.insertRecord(record, recordCount++);
    }

    /**
     * Inserts a data record, calling the data record listener only if it was not already called during other processing
     * (as in the case of Results)
     */
    public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
        if (dataRecord == null) {
            System.out.println("Null data record passed to insertRecord");
            return;
        }
        // Record numbers are one-based. processRecord passes the count before incrementing it, so
        // the first record read gets number 1.
        dataRecord.setRecordNumber(insertAtIndex + 1);
        if (dataRecord.getSourceFile() == null) {
            dataRecord.setSourceFile(dataFile);
        }

        // The types flagged here hand themselves to dataRecordListener during processing. Results
        // pass their part index, while bin summaries and DTRs pass -1. A type flagged here without
        // such a call never reaches the listener, and a type left unflagged that does make the
        // call reaches it twice.
        boolean insertedDuringProcessing = false;
        if (dataRecord instanceof PTR) {
            insertedDuringProcessing = true;
            processPtr((PTR) dataRecord);
        } else if (dataRecord instanceof FTR) {
            insertedDuringProcessing = true;
            processFtr((FTR) dataRecord);
        } else if (dataRecord instanceof MPR) {
            insertedDuringProcessing = true;
            processMpr((MPR) dataRecord);
        } else if (dataRecord instanceof DTR) {
            insertedDuringProcessing = true;
            processDtr((DTR) dataRecord);
        } else if (dataRecord instanceof PTRResult) {
            insertedDuringProcessing = true;
            processPTRResult((PTRResult)dataRecord);
        } else if (dataRecord instanceof FTRResult) {
            insertedDuringProcessing = true;
            processFTRResult((FTRResult)dataRecord);
        } else if (dataRecord instanceof MPRResult) {
            insertedDuringProcessing = true;
            processMPRResult((MPRResult)dataRecord);
        } else if (dataRecord instanceof PIR) {
            processPir((PIR) dataRecord);
        } else if (dataRecord instanceof PRR) {
            processPrr((PRR) dataRecord);
        } else if (dataRecord instanceof HBR) {
            insertedDuringProcessing = true;
            processHbr((HBR) dataRecord);
        } else if (dataRecord instanceof PGR) {
            processPgr((PGR) dataRecord);
        } else if (dataRecord instanceof PLR) {
            processPlr((PLR) dataRecord);
        } else if (dataRecord instanceof PMR) {
            processPmr((PMR) dataRecord);
        } else if (dataRecord instanceof SBR) {
            insertedDuringProcessing = true;
            processSbr((SBR) dataRecord);
        } else if (dataRecord instanceof TSR) {
            processTsr((TSR) dataRecord);
        } else if (dataRecord instanceof GDR) {
            processGdr((GDR) dataRecord);
        } else if (dataRecord instanceof PCR) {
            processPcr((PCR) dataRecord);
        } else if (dataRecord instanceof WCR) {
            processWcr((WCR) dataRecord);
        } else if (dataRecord instanceof WIR) {
            processWir((WIR) dataRecord);
        } else if (dataRecord instanceof WRR) {
            processWrr((WRR) dataRecord);
        } else if (dataRecord instanceof EPS) {
            processEps((EPS) dataRecord);
        } else if (dataRecord instanceof FAR) {
            processFar((FAR) dataRecord);
        } else if (dataRecord instanceof ATR) {
            processAtr((ATR) dataRecord);
        } else if (dataRecord instanceof VUR) {
            processVur((VUR) dataRecord);
        } else if (dataRecord instanceof BPS) {
            processBps((BPS) dataRecord);
        } else if (dataRecord instanceof MIR) {
            processMir((MIR) dataRecord);
        } else if (dataRecord instanceof SDR) {
            processSdr((SDR) dataRecord);
        } else if (dataRecord instanceof MRR) {
            processMrr((MRR) dataRecord);
        } else if (dataRecord instanceof RDR) {
            processRdr((RDR) dataRecord);
        } else if (dataRecord instanceof STR) {
            insertedDuringProcessing = true;
            processStr((STR) dataRecord);
        } else if (dataRecord instanceof PSR) {
            processPsr((PSR)dataRecord);
        } else if (!(dataRecord instanceof SkippedDataRecord)) {
            System.out.println(new StringBuilder("Data record of unknown type ").append(dataRecord.getClass()).toString());
        }

        if (!insertedDuringProcessing) {
            if (dataRecordListener != null) {
                dataRecordListener.accept(dataRecord, -1);
            }
        }
    }

    private void handleException(Throwable e) {
        ExceptionHandlerManager.getInstance().handleException(e);
    }

}

/*
 * Holds the data for one lot insertion: lot, equipment and program details, the part results and
 * running counts built from them. Parts arrive through addPartResult, which updates the pass, fail
 * and unique counters, hands the part to a DefaultPartResultHolder for storage, and adds it to the
 * per head/site hard and soft bin summaries. When a stored part is later replaced by a retest,
 * decrementCountsForRemovedPartResult takes it back out of the unique counts and marks its bins
 * superseded. getTestedCounts then reports either all parts or only unique parts, depending on a
 * user option. The class also serves as a DataHolder keyed by "Id", and caches its hash code and
 * several values it derives lazily.
 */
package spry.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartInsertion;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.util.LotInsertionComparer;
import spry.util.NewOptionsManager;

public class ActualLotInsertion implements LotInsertion, PartResultHolder, DataHolder, PropertyChangeListener {
    private static Logger logger = Logger.getLogger("spry.model");
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance and filled once by the static block below; the DataHolder name
     * queries (getKeyNames, getParentNames, getSubListNames, getValueNames) answer from it rather
     * than from instance state.
     */
    private static DataHolderType dataHolder = new DataHolderType();

    static {
        dataHolder.addParentName("DataStore");
        dataHolder.addKeyName("Id");
        dataHolder.addSubListName("Sublots & Wafers");
        dataHolder.addSubListName("Parts");
        dataHolder.addSubListName("Tests");
        dataHolder.addSubListName("Sites");
    }

    private Lot lot;
    private Date setupTime;
    private Date startTime;
    private Date finishTime;
    private int stationNumber; // Station number
    private ModeCode testMode;
    private String retestCode;
    private Date burnInTime;
    private String partType; // Part number
    private Equipment testerNode;
    private Equipment handler;
    private Equipment probeCard;
    private Equipment loadBoard;
    private Equipment dib;
    private Equipment cable;
    private Equipment contactor;
    private Equipment laser;
    private Program program;
    private String operator; // Operator name
    private String testCode;
    private String temperature;
    private String setup;
    /**
     * Both bin summaries are keyed by tester head/site. addPartResult increments them for every
     * part, and they are also told which counts were superseded by retests.
     */
    private BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries = new BinSummaryList<>();
    private BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries = new BinSummaryList<>();
    /**
     * Stores the actual part insertions and test results; it receives this instance when it is
     * built.
     */
    private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder(this);
    private transient DataStore dataStore;
    private DataFile sourceFile;
    private String userComment;
    /**
     * Placeholder part handed out by getResult when no real part exists at an index; built once
     * and shared by all such calls.
     */
    private transient PartInsertion defaultInsertion = null;
    /**
     * One TestSiteGroup per head number, kept in head order by the TreeMap; addSiteGroup replaces
     * an existing group for the same head.
     */
    transient Map<Integer, TestSiteGroup> siteGroups = new TreeMap<>();
    /**
     * Largest max site among the site groups added so far; stays null until a group reporting a
     * max site is added.
     */
    private Integer maxSite = null;
    private String operation = null;
    private String foundry;
    private String pkg;
    private String process;
    private String auxFile;
    protected TestType testType;
    private TestStep testStep;
    private String testStage;
    private boolean hasXYData = false;
    //A count of the parts considered in the bin summaries
    private long uniquePartCount = 0;
    /**
     * totalPartCount counts every non-null part added. passedPartCount and failedPartCount leave
     * out failed-invalid parts, so they can sum to less than the total. The unique counters leave
     * out superseded parts and go down again when a part is superseded later.
     */
    private long failedPartCount = 0;
    private long totalPartCount = 0;
    private long passedPartCount = 0;
    private long uniqueFailedPartCount = 0;
    private long uniquePassedPartCount = 0;
    /**
     * Site numbers seen on added parts, kept sorted and without duplicates by the TreeSet.
     */
    private transient Set<Short> sites = Sets.newTreeSet();
    private String subLotLabel;
    private Set<Wafer> wafers = new TreeSet<>();
    /**
     * Cache for getAvgTestTime; setAvgTestTime does not change it.
     */
    private Double avgTestTime = null;
    private transient Set<TestConditionSet> testConditionSets = null;
    protected Set<Integer> retestedBins = null;

    /**
     * Cached result of hashCode, where -1 means not yet computed; setters for the lot, source
     * file, start time and finish time reset it to -1.
     */
    private int hashCode = -1;

    /**
     * Calling initialize ensures testerNode is non-null from the start, which getTesterType,
     * getHeadSite and the "Sites" sublist rely on.
     */
    public ActualLotInsertion() {
        initialize();
    }

    /**
     * Sets an empty Equipment as the tester node and clears the user comment; a tester node set
     * earlier is replaced.
     */
    public void initialize() {
        testerNode = new Equipment("");
        userComment = null;
    }

    @Override
    public void decrementCountsForRemovedPartResult(PartInsertion part) {
        hardBinSummaries.incrementSuperseded(part.getHeadSite(), part.getHardwareBin()); // counts for part by which it was superseded
        softBinSummaries.incrementSuperseded(part.getHeadSite(), part.getSoftwareBin()); // counts for part by which it was superseded
        if (!part.isFailedInvalid()) {
            if (part.isFailed()) {
                this.uniqueFailedPartCount--;
            } else {
                this.uniquePassedPartCount--;
            }
        }
        this.uniquePartCount--;
    }

    /***
     * The specified PartInsertion is being superseded by a new one. We need
     * to remove it from counts
     * @param pi
     */
    public void removeSupersededPartResult(PartInsertion pi) {
        // Hands the part to the holder's supersedeOldPart; this method changes no counters itself.
        partResultHolder.supersedeOldPart(pi);
    }

    @Override
    public void addResult(TestResult result, TesterHeadSite hs) {
        partResultHolder.addResult(result, hs);
    }

    @Override
    public void addPartInsertion(PartInsertion pi) {
        // Same as addPartResult; both names are kept because the interfaces declare both.
        addPartResult(pi);
    }
    @Override
    public void addPartResult(PartInsertion part) {
        if (part != null) {
            if (!part.isFailedInvalid()) {
                if (part.isPartFailed()) {
                    this.failedPartCount++;
                } else {
                    this.passedPartCount++;
                }
            }
            totalPartCount++;
            partResultHolder.addPartInsertion(part);
            // hasXYData becomes true for the first part that has valid XY where x or y is not -1,
            // so -1 is treated as no coordinate. Once true, it is not checked again, and
            // getTestType relies on it.
            if (part.hasValidXY()  && !this.hasXYData) {
                if (part.getXLocation() != -1 || part.getYLocation() != -1) {
                    hasXYData = true;
                }
            }
            // Only parts that are not superseded count toward the unique totals
            if (!part.isSuperseded()) {
                this.uniquePartCount++;
                if (!part.isFailedInvalid()) {
                    if (part.isPartFailed())
                    { uniqueFailedPartCount++; }
                    else
                    { uniquePassedPartCount++; }
                }
            }

            //all counts
            hardBinSummaries.incrementBin(part.getHeadSite(), part.getHardwareBin());
            softBinSummaries.incrementBin(part.getHeadSite(), part.getSoftwareBin());
            // With the option off, a part that arrives already superseded is counted in its bins
            // and also marked superseded in them, so the summaries can leave it out. With the
            // option on, it stays an ordinary bin count. Either way the unique counters have
            // already skipped it.
            if (part.isSuperseded() && !NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts")) {
                hardBinSummaries.incrementSuperseded(part.getHeadSite(), part.getHardwareBin()); // counts for part by which it was superseded
                softBinSummaries.incrementSuperseded(part.getHeadSite(), part.getSoftwareBin()); // counts for part by which it was superseded
            }
            // Records the part's site in the sorted site set; repeated sites are kept once.
            addSite(part.getSite_num());
        } else {
            System.out.println("Part is null--discard it");
        }
    }

    public Date getBurnInTime() {
        return burnInTime;
    }

    public void setBurnInTime(Date burnInTime) {
        this.burnInTime = burnInTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getSetupTime()
     */
    @Override
    public Date getSetupTime() {
        return setupTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setSetupTime(java.util.Date)
     */
    @Override
    public void setSetupTime(Date setupTime) {
        this.setupTime = setupTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getFinishTime()
     */
    @Override
    public Date getFinishTime() {
        return finishTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setFinishTime(java.util.Date)
     */
    @Override
    public void setFinishTime(Date finishTime) {
        hashCode = -1;
        this.finishTime = finishTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getLot()
     */
    @Override
    public Lot getLot() {
        return lot;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setLot(spry.model.Lot)
     */
    @Override
    public void setLot(Lot lot) {
        // Registers this object as a property listener on the lot, so the lot must be non-null.
        // propertyChange does nothing with the events it receives.
        this.lot = lot;
        hashCode = -1;
        lot.addPropertyChangeListener(this);
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getOperator()
     */
    @Override
    public String getOperator() {
        return operator;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setOperator(java.lang.String)
     */
    @Override
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getPartType()
     */
    @Override
    public String getPartType() {
        return partType;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setPartType(java.lang.String)
     */
    @Override
    public void setPartType(String partType) {
        this.partType = partType;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getProgram()
     */
    @Override
    public Program getProgram() {
        // Creates an empty program on first use, so this getter never returns null. getTestHolder
        // and getTestList read the field directly, so they still see no program until this getter
        // or setProgram has run.
        if (program == null){
            program = Program.getProgram("","");
        }
        return program;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setProgram(spry.model.Program)
     */
    @Override
    public void setProgram(Program program) {
        this.program = program;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getRetestCode()
     */
    @Override
    public String getRetestCode() {
        return retestCode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setRetestCode(java.lang.String)
     */
    @Override
    public void setRetestCode(String retestCode) {
        this.retestCode = retestCode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getStartTime()
     */
    @Override
    public Date getStartTime() {
        return startTime;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setStartTime(java.util.Date)
     */
    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        hashCode = -1;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getStationNumber()
     */
    @Override
    public int getStationNumber() {
        return stationNumber;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setStationNumber(int)
     */
    @Override
    public void setStationNumber(int stationNumber) {
        this.stationNumber = stationNumber;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getTemperature()
     */
    @Override
    public String getTemperature() {
        return temperature;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setTemperature(java.lang.String)
     */
    @Override
    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getTestCode()
     */
    @Override
    public String getTestCode() {
        return testCode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setTestCode(java.lang.String)
     */
    @Override
    public void setTestCode(String testCode) {
        this.testCode = testCode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getTesterNode()
     */
    @Override
    public Equipment getTesterNode() {
        return testerNode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setTesterNode(spry.model.equipment.Equipment)
     */
    @Override
    public void setTesterNode(Equipment testerNode) {
        this.testerNode = testerNode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getHandler()
     */
    @Override
    public Equipment getHandler() {
        return handler;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setHandler(spry.model.equipment.Equipment)
     */
    @Override
    public void setHandler(Equipment handler) {
        this.handler = handler;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getProbeCard()
     */
    @Override
    public Equipment getProbeCard() {
        return probeCard;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setProbeCard(spry.model.equipment.Equipment)
     */
    @Override
    public void setProbeCard(Equipment probeCard) {
        this.probeCard = probeCard;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getLoadBoard()
     */
    @Override
    public Equipment getLoadBoard() {
        return loadBoard;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setLoadBoard(spry.model.equipment.Equipment)
     */
    @Override
    public void setLoadBoard(Equipment loadBoard) {
        this.loadBoard = loadBoard;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getSetup()
     */
    @Override
    public String getSetup() {
        return setup;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setSetup(java.lang.String)
     */
    @Override
    public void setSetup(String value) {
        this.setup = value;
    }

    public Equipment getDib() {
        return dib;
    }

    public void setDib(Equipment dib) {
        this.dib = dib;
    }

    public Equipment getCable() {
        return cable;
    }

    public void setCable(Equipment cable) {
        this.cable = cable;
    }

    public Equipment getContactor() {
        return contactor;
    }

    public void setContactor(Equipment contactor) {
        this.contactor = contactor;
    }

    public Equipment getLaser() {
        return laser;
    }

    public void setLaser(Equipment laser) {
        this.laser = laser;
    }

    public String getTesterType() {
        // Returns null instead of throwing when there is no tester node.
        return testerNode == null ? null : testerNode.getModel();
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getTestMode()
     */
    @Override
    public ModeCode getTestMode() {
        return testMode;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setTestMode(spry.model.ModeCode)
     */
    @Override
    public void setTestMode(ModeCode testMode) {
        this.testMode = testMode;
    }

    public void setTestMode(String value) {
        // A null string clears the mode; any other value goes through ModeCode.parse.
        testMode = value == null ? null : ModeCode.parse(value);
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getPartResultCount()
     */
    @Override
    public int getPartResultCount() {
        // Reports the unique count, which leaves out superseded parts, narrowed from long to int.
        return (int)uniquePartCount;
    }

    @Override
    public Integer getGoodPartCount() {
        return (int)uniquePassedPartCount;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getFailedPartCount()
     */
    @Override
    public int getFailedPartCount() {
        return (int)uniqueFailedPartCount;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getParts()
     */
    @Override
    public Collection<PartInsertion> getParts() {
        return partResultHolder.getParts();
    }

    @Override
    public Stream<PartInsertion> getPartsForWafer(Wafer sl) {
        return partResultHolder.getPartsForWafer(sl);
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getResult(int)
     */
    @Override
    public PartInsertion getResult(int index) {
        // Falls back to the shared placeholder part, which is given the default head/site, when
        // the holder has no part at this index. The log message is written only when the
        // placeholder is first created, not on every fallback.
        PartInsertion result = partResultHolder.getResult(index);
        if (result != null) {
            return result;
        }
        if (defaultInsertion == null) {
            defaultInsertion = new DefaultPartInsertion();
            defaultInsertion.setHeadSite(TesterHeadSite.defaultHeadSite);
            logger.fine("Introducing artificial part record for part index " + index + ", perhaps PRR was missing\n");
        }
        return defaultInsertion;
    }

    @Override
    public PartResultHolder getPartResultHolder() {
        return partResultHolder;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#getDataStore()
     */
    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    /* (non-Javadoc)
     * @see spry.model.LotInsertion#setDataStore(spry.model.DataStore)
     */
    @Override
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public String toString() {
        return lot + " " + startTime;
    }

    @Override
    public TesterHeadSite getHeadSite(int head, int site, boolean createIfNotExists) {
        // Creates an empty tester node again if setTesterNode(null) removed it, then lets the
        // equipment find, or create when asked, the head/site.
        if (testerNode == null) {
            testerNode = new Equipment("");
        }
        return testerNode.getHeadSite(head, site, createIfNotExists);
    }

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public void setSourceFile(DataFile sourceFile) {
        this.sourceFile = sourceFile;
        hashCode = -1;
    }

    @Override
    public int getTestCount() {
        // Uses a fresh TestList when no program is set, rather than failing.
        return getTestList().getTests().size();
    }

    @Override
    public String getUserComment() {
        return userComment;
    }

    @Override
    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public TestHolder getTestHolder() {
        // Unlike getProgram, this returns null when no program has been set and does not create
        // one.
        if (program == null) {
            return null;
        }
        return program;
    }

    @Override
    public Set<Integer> getRetestedBins() {
        // Created empty on first access and returned directly, so callers add retested bin numbers
        // to this sorted set in place.
        if (this.retestedBins == null) {
            retestedBins = new TreeSet<>();
        }
        return retestedBins;
    }

    @Override
    public int hashCode() {
        // Hashes only the lot and source file, the same two fields equals compares, so equal
        // insertions get equal hashes.
        if (hashCode == -1) {
            hashCode = Objects.hash(lot, sourceFile);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object arg0) {
        // Any LotInsertion with an equal lot and source file counts as equal, whatever its
        // implementation class; other fields, including the times, play no part.
        if (!(arg0 instanceof LotInsertion) || arg0 == null) {
            return false;
        }
        LotInsertion lotInsertion = (LotInsertion) arg0;
        return (Objects.equals(lotInsertion.getLot(), this.getLot()) && Objects.equals(lotInsertion.getSourceFile(), this.getSourceFile()));
    }

    @Override
    public int compareTo(LotInsertion arg0) {
        // A null argument sorts after this one; otherwise the order comes from
        // LotInsertionComparer.
        if (arg0 == null) {
            return -1;
        }
        return LotInsertionComparer.compareLots(this, arg0);
    }


    /*************************************************
     * Every LotInsertion is a DataHolder object.
     *************************************************/
    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        // Only "Id" has a value: the lot's string form, or an empty string when there is no lot.
        // Every other key name also gives an empty string.
        if (name.equals("Id")) {
            if (getLot() == null)
            { return ""; }
            return getLot().toString();
        } else {
            return "";
        }
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return dataHolder.getKeyNames().iterator();
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        // Whatever parent name is passed, the data store is returned as the only parent.
        return dataStore;
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return dataHolder.getParentNames();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        //TODO: Wafers
        if (listName.equals("Tests")) {
            // "Tests" comes from the current test list, "Sites" from the tester node's head/sites,
            // and "Parts" is copied into a new list. Any other name gives null.
            return getTestList().getTests();
        } else if (listName.equals("Sites")) {
            return testerNode.getHeadSites();
        } else if (listName.equals("Parts")) {
            return Lists.newArrayList(getParts());
        } else {
            return null;
        }
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return dataHolder.getSubListNames();
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        // This holder exposes no named values; getValueCount matches this by returning 0.
        return null;
    }

    public int getValueCount() {
        return 0;
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return dataHolder.getValueNames();
    }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException {
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException {
    }

    /**************************************************
     * End of DataHolder methods
     ************************************************/

    public String getIdentifier() {
        // Needs a lot to be set; getId returns an empty string instead when there is none.
        return getLot().getLotid();
    }

    @Override
    public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
        return hardBinSummaries;
    }

    @Override
    public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
        return softBinSummaries;
    }

    @Override
    public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
        return partResultHolder.getBasicSummaryList();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }


    @Override
    public float getPercentFailed() {
        // A fraction of unique parts, not a percentage: 3 failed of 12 gives 0.25. With no parts
        // it returns NaN rather than dividing by zero.
        if (this.getPartResultCount() == 0) {
            return Float.NaN;
        }
        return (float) this.getFailedPartCount() / this.getPartResultCount();
    }

    @Override
    public void setPercentFailed(Float value) {

    }

    @Override
    public void clear() {
        // Empties the bin summaries, the test list, the program's bin list and the stored parts.
        // The counters, site set, wafers and cached values are not changed here.
        if (hardBinSummaries != null) { hardBinSummaries.clear(); }
        if (softBinSummaries != null) { softBinSummaries.clear(); }
        if (getTestList() != null) { getTestList().clear(); }
        if (program != null && program.getBinList() != null) { program.getBinList().clear(); }
        if (partResultHolder != null) { partResultHolder.clear(); }
    }

    @Override
    public String getId() {
        if (lot == null) {
            return "";
        }
        return lot.getLotid();
    }

    public void addSite(short site) {
        sites.add(site);
    }

    @Override
    public Set<Short> getSites() {
        return sites;
    }


    @Override
    public void addSiteGroup(TestSiteGroup group) {
        // Null groups are ignored. maxSite only grows: groups with max sites 3 and then 7 leave it
        // at 7, and a later group for the same head with max site 2 still leaves it at 7.
        if (group != null) {
            this.siteGroups.put(group.getHeadNumber(), group);
            if (group.getMaxSite() != null) {
                if (maxSite == null || maxSite < group.getMaxSite()) {
                    maxSite = group.getMaxSite();
                }
            }
        }
    }

    @Override
    public Integer getMaxSite() {
        return maxSite;
    }

    public TestSiteGroup getSiteGroup(Integer head) {
        return siteGroups.get(head);
    }

    @Override
    public Map<Integer, TestSiteGroup> getSiteGroups() {
        return siteGroups;
    }

    // Some computed/derived values for convenience
    String[] topTestStrs = null;

    /**
     * Builds up to three strings for the tests with the most cumulative failures, each as the
     * test, its failure count and, when known, the failed fraction as a percent with two decimals,
     * for example 0.0512 shown as 5.12%. Slots stay null when there is no summary list or fewer
     * tests exist. A formatting IllegalArgumentException is logged, and the string built so far is
     * still stored.
     */
    private void makeTopTestStrs() {
        topTestStrs = new String[3];
        BasicSummaryList<TesterHeadSite> bsl = getBasicSummaryList();
        if (bsl != null) {
            BasicSummary<TesterHeadSite>[] topTests = bsl.getTopCumulativeFailureTests(3);
            NumberFormat pct = NumberFormat.getPercentInstance();
            pct.setMinimumFractionDigits(2);
            pct.setMaximumFractionDigits(2);
            pct.setMaximumIntegerDigits(3);
            pct.setMinimumIntegerDigits(1);
            for (int i = 0; i < 3; i++) {
                if (topTests[i] != null) {
                    StringBuilder sb = new StringBuilder(topTests[i].getTest().toString());
                    sb.append(" ").append(topTests[i].getFailures());
                    try {
                        if (topTests[i].getFractionFailed() != null) {
                            sb.append("(");
                            sb.append(pct.format(topTests[i].getFractionFailed()));
                            sb.append(")");
                        }
                    } catch (IllegalArgumentException iae) {
                        logger.info("IAE for " + topTests[i].getFractionFailed().toString());
                    }
                    topTestStrs[i] = sb.toString();
                }
            }
        }
    }

    @Override
    public String getTopFailureTestStr(int index) {
        // The strings are built on the first call and reused afterwards; index must be 0, 1 or 2
        // to fit the three-slot array.
        if (topTestStrs == null) {
            makeTopTestStrs();
        }
        return topTestStrs[index];
    }

    @Override
    public void setTopFailureTestStr(int index, String value) {
    }

    @Override
    public String getPackage() {
        return pkg;
    }

    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    @Override
    public String getFoundry() {
        return foundry;
    }

    @Override
    public void setFoundry(String foundry) {
        this.foundry = foundry;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(String value) {
        this.operation = value;
    }

    @Override
    public String getProcess() {
        return process;
    }

    @Override
    public void setProcess(String process) {
        this.process = process;
    }

    @Override
    public TestList getTestList() {
        // The empty list made when there is no program is not stored, so each call returns a new
        // one.
        if (program == null) { return new TestList(); }
        return program.getTestList();
    }



    @Override
    public void setSubLotLabel(String value) {
        this.subLotLabel = value;
    }

    @Override
    public String getSubLotLabel() {
        // A null label is replaced by an empty string, which is stored, so callers never receive
        // null.
        if (subLotLabel == null) { subLotLabel = ""; }
        return subLotLabel;
    }

    @Override
    public Set<Wafer> getWafers() {
        return wafers;
    }

    @Override
    public void setWafers(Set<Wafer> value) {
        wafers = value;
    }

    @Override
    public Wafer getWafer(String waferLotId, String waferId) {
        if (wafers != null) {
            for (Wafer sl : wafers) {
                if (sl.getId().equals(waferId)) {
                    if (sl.getLot() == null || sl.getLot().getLotid().equals(waferLotId)) {
                        return sl;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public TestedCounts getTestedCounts() {

        // Example: five parts are tested and one of them is retested, so total=6 and unique=5.
        // With the option on, tested=6 and superseded=0. With it off, tested=5 and superseded=1,
        // the difference between total and unique.
        boolean includeRetestedParts = NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
        TestedCounts tc = new TestedCounts();
        if (includeRetestedParts) {
            tc.tested = totalPartCount;
            tc.good = passedPartCount;
            tc.failed = failedPartCount;
            tc.superseded = 0;
        } else {
            tc.tested = uniquePartCount;
            tc.good = uniquePassedPartCount;
            tc.failed = uniqueFailedPartCount;
            tc.superseded = totalPartCount - uniquePartCount;
        }
        return tc;
    }


    public String getAuxFile() {
        return auxFile;
    }

    public void setAuxFile(String auxFile) {
        this.auxFile = auxFile;
    }

    @Override
    public TestType getTestType() {
        // Inferred once on first call: WS when there are wafers or XY data, otherwise FT. The
        // result is then cached, so parts added later do not change it unless setTestType
        // overrides it.
        if (testType == null) {
            if ((wafers != null && !wafers.isEmpty()) || hasXYData) {
                testType = TestType.WS;
            } else {
                testType = TestType.FT;
            }
        }
        return testType;
    }

    @Override
    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    @Override
    public TestStep getTestStep() {
        return testStep;
    }

    @Override
    public void setTestStage(String value) {
        this.testStage = value;
    }

    @Override
    public String getTestStage() {
        return testStage;
    }

    @Override
    public void setTestStep(TestStep value) {
        this.testStep = value;

    }

    @Override
    public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> partialSet) {
        // A null argument returns null. The first non-null set is stored as it is, not copied, and
        // returned. An equal set returns the stored one. Any other set has its members added into
        // the stored set, and the argument itself is returned.
        if (partialSet == null) {
            return partialSet;
        }
        if (this.testConditionSets == null) {
            this.testConditionSets = partialSet;
            return partialSet;
        } else {
            if (partialSet.equals(this.testConditionSets)) { // equal set, return unchanged
                return this.testConditionSets;
            }
            this.testConditionSets.addAll(partialSet);
        }
        return partialSet;
    }

    @Override
    public void setTestConditionSets(HashSet<TestConditionSet> testConditionSets) {
        // Replaces the stored set outright, with no merging.
        this.testConditionSets = testConditionSets;
    }

    @Override
    public boolean isHasXYData() {
        return hasXYData;
    }

    @Override
    public void setAvgTestTime(Double d) {}

    @Override
    public Double getAvgTestTime() {
        // Computed on first call from the holder's test time statistics and then cached. It stays
        // null and is retried on later calls while no statistics exist. SummaryStatistics gives
        // NaN for a mean over no values, and that NaN would be cached.
        if (avgTestTime == null && partResultHolder != null) {
            SummaryStatistics testTimeStats = partResultHolder.getTestTimeStats();
            if (testTimeStats != null) {
                avgTestTime = testTimeStats.getMean();
            }
        }
        return avgTestTime;
    }

}

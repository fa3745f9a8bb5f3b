/*
 * Represents one test insertion of a lot: descriptive metadata (times, codes, equipment, program)
 * plus the part results gathered from a data file. Each addPartResult call passes the part to a
 * DefaultPartResultHolder and updates running counts, both over all records and over "unique"
 * records that were not superseded by a retest, along with per head-site hard and soft bin
 * summaries. When a retest replaces a part, decrementCountsForRemovedPartResult backs the old part
 * out of the unique counts, and getTestedCounts picks the total or unique figures by a user
 * option. The class also exposes itself through a generic key, parent and sub-list interface whose
 * names are registered once in a static block. Equality and the cached hash rest on lot and source
 * file only.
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

public class ActualLotInsertion implements LotInsertion, PartResultHolder,
		DataHolder, PropertyChangeListener {

	/**
	 * Used for the fine-level note when a placeholder part is created and for percent formatting
	 * failures.
	 */
	private static Logger logger = Logger.getLogger("spry.model");

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance: lists the key, parent and sub-list names reported by getKeyNames,
	 * getParentNames and getSubListNames; filled once by the static block below.
	 */
	private static DataHolderType dataHolder = new DataHolderType();

	private Lot lot;

	private Date setupTime;

	private Date startTime;

	private Date finishTime;

	private int stationNumber;

	private ModeCode testMode;

	private String retestCode;

	private Date burnInTime;

	private String partType;

	private Equipment testerNode;

	private Equipment handler;

	private Equipment probeCard;

	private Equipment loadBoard;

	private Equipment dib;

	private Equipment cable;

	private Equipment contactor;

	private Equipment laser;

	private Program program;

	private String operator;

	private String testCode;

	private String temperature;

	private String setup;

	/**
	 * Keyed by head-site; every added part increments its bin here, and superseded parts also
	 * raise the superseded count when the retest option is off.
	 */
	private BinSummaryList<TesterHeadSite, HardBin> hardBinSummaries = new BinSummaryList<TesterHeadSite, HardBin>();

	private BinSummaryList<TesterHeadSite, SoftBin> softBinSummaries = new BinSummaryList<TesterHeadSite, SoftBin>();

	/**
	 * Owns the stored parts and results; getParts, getResult, the basic summary list and the
	 * test-time statistics all read from it.
	 */
	private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder(
			this);

	/**
	 * Not serialized; getParent returns it for every parent name.
	 */
	private transient DataStore dataStore;

	private DataFile sourceFile;

	/**
	 * One placeholder shared by all indices that have no part record; built on first need in
	 * getResult.
	 */
	private transient PartInsertion defaultInsertion = null;

	/**
	 * One group per head number: adding a second group for the same head replaces the first.
	 */
	transient Map<Integer, TestSiteGroup> siteGroups = new TreeMap<Integer, TestSiteGroup>();
	/**
	 * Largest max site over all added groups; stays null until a group with a non-null max site is
	 * added.
	 */
	private Integer maxSite = null;

	private String foundry;

	private String pkg;

	private String operation = null;

	private String process;

	static {

		// getKey answers only "Id"; getSubList answers "Tests", "Sites" and "Parts" and returns
		// null for any other name.
		dataHolder.addParentName("DataStore");

		dataHolder.addKeyName("Id");
		dataHolder.addSubListName("Sublots & Wafers");
		dataHolder.addSubListName("Parts");
		dataHolder.addSubListName("Tests");
		dataHolder.addSubListName("Sites");

	}

	private String auxFile;

	public ActualLotInsertion() {
		// initialize gives the insertion an empty-named tester node, so getHeadSite and the
		// "Sites" sub-list have a node to ask.
		initialize();
	}

	/**
	 * Resets only the tester node and user comment; counts, bins and parts are left as they are.
	 */
	public void initialize() {
		testerNode = new Equipment("");
		userComment = null;
	}

	/**
	 * Set by addPartResult and never cleared; getTestType reads it when choosing a default.
	 */
	private boolean hasXYData = false;

	/**
	 * 
	 * this keeps a long of the number of parts in the most recent, non
	 * superseded records.
	 */
	private long uniquePartCount = 0;

	/**
	 * 
	 * This counts the number of all part records that failed.
	 */
	private long failedPartCount = 0;

	/**
	 * 
	 * This counts the number of all part records.
	 */
	private long totalPartCount = 0;

	/**
	 * This counts the number of all part records that passed.
	 */
	private long passedPartCount = 0;

	/**
	 * Non-superseded parts that failed, not counting failed-invalid ones; lowered again when such
	 * a part is later superseded.
	 */
	private long uniqueFailedPartCount = 0;

	private long uniquePassedPartCount = 0;

	/**
	 * Sorted site numbers seen on added parts; a repeated site is stored once.
	 */
	private transient Set<Short> sites = Sets.newTreeSet();

	private String subLotLabel;

	private Set<Wafer> wafers = new TreeSet<Wafer>();

	/**
	 * Once computed by getAvgTestTime it is returned as is on later calls.
	 */
	private Double avgTestTime = null;

	private transient Set<TestConditionSet> testConditionSets = null;

	protected Set<Integer> retestedBins = null;

	/**
	 * Backs a replaced part out of the unique counts only; totalPartCount and the overall
	 * pass/fail counts keep it, and its bins are marked superseded rather than decremented.
	 * Example: after adding one failing part, unique=1 and uniqueFailed=1; calling this for it
	 * gives unique=0 and uniqueFailed=0 while total stays 1. A failed-invalid part lowers only
	 * uniquePartCount.
	 */
	public void decrementCountsForRemovedPartResult(PartInsertion part) {
		hardBinSummaries.incrementSuperseded(part.getHeadSite(),
				part.getHardwareBin());
		softBinSummaries.incrementSuperseded(part.getHeadSite(),
				part.getSoftwareBin());
		if (!part.isFailedInvalid()) {
			if (part.isFailed()) {
				uniqueFailedPartCount--;
			} else {
				uniquePassedPartCount--;
			}
		}
		uniquePartCount--;
	}

	public void removeSupersededPartResult(PartInsertion pi) {
		partResultHolder.supersedeOldPart(pi);
	}

	public void addResult(TestResult result, TesterHeadSite hs) {
		partResultHolder.addResult(result, hs);
	}

	/**
	 * Same as addPartResult.
	 */
	public void addPartInsertion(PartInsertion pi) {
		addPartResult(pi);
	}

	/**
	 * 
	 * add a part result to this lot
	 * 
	 */
	public void addPartResult(PartInsertion part) {
		// A null part is printed and dropped; no count changes.
		if (part != null) {
			// Failed-invalid parts count toward the total but toward neither pass nor fail.
			// Example: one passing, one failing and one failed-invalid part give total=3,
			// passed=1, failed=1.
			if (!part.isFailedInvalid()) {
				if (part.isPartFailed()) {
					failedPartCount++;
				} else {
					passedPartCount++;
				}
			}
			totalPartCount++;

			partResultHolder.addPartInsertion(part);
			// XY data is only recognised when the part reports valid XY and at least one
			// coordinate differs from -1; once set, the check is skipped.
			if (part.hasValidXY() && !hasXYData) {
				if ((part.getXLocation() != -1)
						|| (part.getYLocation() != -1)) {
					hasXYData = true;
				}
			}

			// Unique counts include only parts not already marked superseded when they arrive.
			if (!part.isSuperseded()) {
				uniquePartCount++;
				if (!part.isFailedInvalid()) {
					if (part.isPartFailed()) {
						uniqueFailedPartCount++;
					} else {
						uniquePassedPartCount++;
					}
				}
			}

			// Bins are always incremented, superseded or not; when the retest option is on,
			// superseded parts stay counted as normal bin entries.
			hardBinSummaries.incrementBin(part.getHeadSite(),
					part.getHardwareBin());
			softBinSummaries.incrementBin(part.getHeadSite(),
					part.getSoftwareBin());
			if (part.isSuperseded()
					&& !NewOptionsManager.getInstance().optionIsTrue(
							"Include Original Results of Retested Parts in Counts")) {
				hardBinSummaries.incrementSuperseded(part.getHeadSite(),
						part.getHardwareBin());
				softBinSummaries.incrementSuperseded(part.getHeadSite(),
						part.getSoftwareBin());
			}

			// Records the site so getSites lists every site seen.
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

	/**
	 * access the setup time value
	 * 
	 * @return the setup time of the insertion
	 */
	public Date getSetupTime() {
		return setupTime;
	}

	/**
	 * set the setup time value
	 * 
	 * @param setupTime
	 *            the setup time of the insertion
	 */
	public void setSetupTime(Date setupTime) {
		this.setupTime = setupTime;
	}

	/**
	 * 
	 * @return Date indicating when testing was completed
	 */
	public Date getFinishTime() {
		return finishTime;
	}

	/**
	 * Set when testing was completed on this lot
	 * 
	 * @param finishTime
	 */
	public void setFinishTime(Date finishTime) {
		// Clearing the cache makes hashCode recompute; finish time itself is not one of its
		// inputs.
		hashCode = -1;
		this.finishTime = finishTime;
	}

	/**
	 * access the lot object
	 * 
	 * @return the lot object
	 */
	public Lot getLot() {
		return lot;
	}

	/**
	 * set the lot on the insertion
	 * 
	 * @param lot
	 *            the lot
	 */
	public void setLot(Lot lot) {
		this.lot = lot;
		hashCode = -1;

		// listen for property changes on the lot
		lot.addPropertyChangeListener(this);
	}

	/**
	 * access the operator value
	 * 
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * set the operator value
	 * 
	 * @param operator
	 *            the operator
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * access the partType for the test
	 * 
	 * @return the partType
	 */
	public String getPartType() {
		return partType;
	}

	/**
	 * set the partType for the test
	 * 
	 * @param partType
	 *            the partType
	 */
	public void setPartType(String partType) {
		this.partType = partType;
	}

	/**
	 * @return the program
	 */
	public Program getProgram() {
		// Substitutes Program.getProgram("", "") so this getter never returns null; getTestHolder
		// and getTestList read the field directly and can still see null.
		if (this.program == null) {
			this.program = Program.getProgram("", "");
		}
		return this.program;
	}

	/**
	 * @param program
	 *            the program to set
	 */
	public void setProgram(Program program) {
		this.program = program;
	}

	/**
	 * access the retestCode for the test
	 * 
	 * @return the retestCode
	 */
	public String getRetestCode() {
		return retestCode;
	}

	/**
	 * set the retestCode for the test
	 * 
	 * @param retestCode
	 *            the retestCode
	 */
	public void setRetestCode(String retestCode) {
		this.retestCode = retestCode;
	}

	/**
	 * 
	 * @return Date indicating when testing on this lot began
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Set when testing on this lot started
	 * 
	 * @param startTime
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
		hashCode = -1;
	}

	/**
	 * @return the stationNumber
	 */
	public int getStationNumber() {
		return stationNumber;
	}

	/**
	 * @param stationNumber
	 *            the stationNumber to set
	 */
	public void setStationNumber(int stationNumber) {
		this.stationNumber = stationNumber;
	}

	/**
	 * access the temperature for the test
	 * 
	 * @return the temperature
	 */
	public String getTemperature() {
		return temperature;
	}

	/**
	 * set the temperature for the test
	 * 
	 * @param temperature
	 *            the temperature
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	/**
	 * access the testCode for the test
	 * 
	 * @return the testCode
	 */
	public String getTestCode() {
		return testCode;
	}

	/**
	 * set the testCode for the test
	 * 
	 * @param testCode
	 *            the testCode
	 */
	public void setTestCode(String testCode) {
		this.testCode = testCode;
	}

	public Equipment getTesterNode() {
		return testerNode;
	}

	public void setTesterNode(Equipment testerNode) {
		this.testerNode = testerNode;
	}

	public Equipment getHandler() {
		return handler;
	}

	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	public Equipment getProbeCard() {
		return probeCard;
	}

	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}

	public Equipment getLoadBoard() {
		return loadBoard;
	}

	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}

	/**
	 * access the setup value
	 * 
	 * @return the setup value
	 */
	public String getSetup() {
		return setup;
	}

	/**
	 * set the setup value
	 * 
	 * @param value
	 */
	public void setSetup(String value) {
		setup = value;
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
		// With no tester node the tester type is null rather than an exception.
		return testerNode == null ? null : testerNode.getModel();
	}

	/**
	 * access the test mode
	 * 
	 * @return the test mode of the insertion
	 */
	public ModeCode getTestMode() {
		return testMode;
	}

	/**
	 * set the test mode for this insertion
	 * 
	 * @param testMode
	 *            the test mode of the insertion
	 */
	public void setTestMode(ModeCode testMode) {
		this.testMode = testMode;
	}

	public void setTestMode(String value) {
		// A null string clears the mode; anything else goes through ModeCode.parse.
		this.testMode = value == null ? null : ModeCode.parse(value);
	}

	/**
	 * Returns the number of parts on the insertion
	 * 
	 * @return
	 */
	public int getPartResultCount() {
		// Counts only non-superseded records, cast from long to int.
		return (int) uniquePartCount;
	}

	public Integer getGoodPartCount() {
		return (int) this.uniquePassedPartCount;
	}

	public int getFailedPartCount() {
		return (int) this.uniqueFailedPartCount;
	}

	public Collection<PartInsertion> getParts() {
		return partResultHolder.getParts();
	}

	@Override
	public Stream<PartInsertion> getPartsForWafer(Wafer sl) {
		return partResultHolder.getPartsForWafer(sl);
	}

	/**
	 * Returns the stored record if one exists; otherwise hands back the shared placeholder on the
	 * default head-site, logging only when the placeholder is first created.
	 */
	public PartInsertion getResult(int index) {
		PartInsertion result = partResultHolder.getResult(index);
		if (result != null)
			return result;

		// there wasn't a record for this index, perhaps the PRR's were missing
		// in the STDF so do a hackish replacement here.

		if (defaultInsertion == null) {
			defaultInsertion = new DefaultPartInsertion();
			defaultInsertion.setHeadSite(TesterHeadSite.defaultHeadSite);
			logger.fine("Introducing artificial part record for part index "
					+ index + ", perhaps PRR was missing" + "\n");
		}
		return defaultInsertion;
	}

	/**
	 * access the part result holder of the insertion
	 * 
	 * @return the part result holder
	 */
	public PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}

	public DataStore getDataStore() {
		return this.dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * 
	 * @return String of combined lot and start time
	 */
	public String toString() {
		return lot + " " + startTime;
	}

	/**
	 * Recreates an empty-named tester node if setTesterNode left it null, so head-site lookups
	 * always have a node.
	 */
	public TesterHeadSite getHeadSite(int head, int site, boolean createIfNotExists) {
		if (testerNode == null)
			testerNode = new Equipment("");
		return testerNode.getHeadSite(head, site, createIfNotExists);
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
		hashCode = -1;
	}

	public int getTestCount() {
		return getTestList().getTests().size();
	}

	private String userComment;

	public String getUserComment() {
		return this.userComment;
	}

	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	/**
	 * Unlike getProgram, returns null when no program was set.
	 */
	public TestHolder getTestHolder() {
		if (program == null)
			return null;

		return program;
	}

	/**
	 * Created empty on first call, so callers can add to the returned set directly.
	 */
	public Set<Integer> getRetestedBins() {
		if (retestedBins == null)
			retestedBins = new TreeSet<Integer>();
		return retestedBins;
	}

	@Override
	public void clear() {
		if (hardBinSummaries != null)
			hardBinSummaries.clear();
		if (softBinSummaries != null)
			softBinSummaries.clear();
		// With no program getTestList returns a fresh list, so this clear then has no lasting
		// effect.
		if (getTestList() != null)
			getTestList().clear();
		if (program != null) {
			if (program.getBinList() != null)
				program.getBinList().clear();
		}
		if (partResultHolder != null) {
			partResultHolder.clear();
		}
	}

	/**
	 * Empty string when no lot is set; getIdentifier has no such guard and throws
	 * NullPointerException then.
	 */
	public String getId() {
		if (lot == null)
			return "";
		return lot.getLotid();
	}

	public void addSite(short site) {
		sites.add(site);
	}

	public Set<Short> getSites() {
		return sites;
	}

	/**
	 * Null groups are ignored. Example: adding groups with max sites 3, 7 and 5 leaves maxSite at
	 * 7.
	 */
	public void addSiteGroup(TestSiteGroup group) {
		if (group != null) {
			siteGroups.put(group.getHeadNumber(), group);
			if (group.getMaxSite() != null
					&& (this.maxSite == null || this.maxSite < group
							.getMaxSite())) {
				this.maxSite = group.getMaxSite();
			}
		}
	}

	public Integer getMaxSite() {
		return this.maxSite;
	}

	public TestSiteGroup getSiteGroup(Integer head) {
		return siteGroups.get(head);
	}

	public Map<Integer, TestSiteGroup> getSiteGroups() {
		return siteGroups;
	}

	/**
	 * Cached hash code; -1 means it has to be recomputed.
	 */
	private int hashCode = -1;

	/**
	 * -1 marks the cache as stale; if Objects.hash itself yields -1 the same value is simply
	 * recomputed on every call.
	 */
	@Override
	public int hashCode() {
		if (hashCode == -1) {
			hashCode = Objects.hash(lot, sourceFile);
		}
		return hashCode;
	}

	/*
	 * Two LotInsertions are equal when they have the same lot and source file.
	 */
	public boolean equals(Object arg0) {

		// Works against any LotInsertion through its getters; start and finish times play no part.
		if (arg0 instanceof LotInsertion && arg0 != null) {
			LotInsertion lotInsertion = (LotInsertion) arg0;
			if (Objects.equals(lotInsertion.getLot(), this.getLot())
					&& Objects.equals(lotInsertion.getSourceFile(), this.getSourceFile())) {
				return true;
			}
			return false;
		}
		return false;
	}

	/*
	 * A null argument sorts after this insertion; otherwise the comparison is
	 * delegated to LotInsertionComparer.
	 */

	public int compareTo(LotInsertion arg0) {

		if (arg0 == null)
			return -1;

		return LotInsertionComparer.compareLots(this, arg0);

	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {

		// Uses the lot's toString, not getLotid as getId does; any other name yields an empty
		// string, and a null name throws NullPointerException.
		if (name.equals("Id")) {
			if (this.getLot() == null)
				return "";
			return this.getLot().toString();
		}
		return "";
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return dataHolder.getKeyNames().iterator();
	}

	/**
	 * The parent name is ignored; the data store is returned for any name, null if unset.
	 */
	@Override
	public DataHolder getParent(String parentName)
			throws UnsupportedOperationException {
		return dataStore;
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return dataHolder.getParentNames();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends DataHolder> getSubList(String listName)
			throws UnsupportedOperationException {
		if (listName.equals("Tests")) {
			return getTestList().getTests();
		} else if (listName.equals("Sites")) {
			return testerNode.getHeadSites();
		} else if (listName.equals("Parts")) {
			// Parts are copied into a new list, so changes to it do not touch the holder.
			return Lists.newArrayList(getParts());
		} else
			return null;
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return dataHolder.getSubListNames();
	}

	/**
	 * The insertion exposes no named values, and the set methods below ignore their arguments.
	 */
	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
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
	public void setKey(String name, String value)
			throws UnsupportedOperationException {
	}

	@Override
	public void setParent(String parentName, DataHolder parent)
			throws UnsupportedOperationException {
	}

	@Override
	public void setValue(String valueName, String value)
			throws UnsupportedOperationException {
	}

	public String getIdentifier() {
		return getLot().getLotid();
	}

	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
		return hardBinSummaries;
	}

	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
		return softBinSummaries;
	}

	public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
		return partResultHolder.getBasicSummaryList();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * Fraction from 0 to 1 over unique parts, NaN when there are none. Example: 4 unique parts
	 * with 1 failed gives 0.25.
	 */
	public float getPercentFailed() {
		if (getPartResultCount() == 0)
			return Float.NaN;
		return (float) getFailedPartCount() / (float) getPartResultCount();
	}

	@Override
	public void setPercentFailed(Float value) {
		// NOOP
	}

	/**
	 * Filled once on the first getTopFailureTestStr call and not rebuilt later; entries stay null
	 * where fewer than three tests are reported.
	 */
	String[] topTestStrs = null;

	private void makeTopTestStrs() {

		// Allocated before the null check so getTopFailureTestStr can index it even when there are
		// no summaries.
		topTestStrs = new String[3];

		BasicSummaryList<TesterHeadSite> bsl = this.getBasicSummaryList();
		if (bsl != null) {
			BasicSummary[] topTests = bsl.getTopCumulativeFailureTests(3);
			NumberFormat pct = NumberFormat.getPercentInstance();
			pct.setMinimumFractionDigits(2);
			pct.setMaximumFractionDigits(2);
			// Two-decimal percent, e.g. a fraction of 0.1234 prints as 12.34%, giving entries like
			// "<test> 5(12.34%)".
			pct.setMaximumIntegerDigits(3);
			pct.setMinimumIntegerDigits(1);
			for (int i = 0; i < 3; i++) {
				if (topTests[i] != null) {
					StringBuilder sb = new StringBuilder(topTests[i].getTest()
							.toString());
					sb.append(" ").append(topTests[i].getFailures());
					// A formatting failure is logged and the entry is still stored without a
					// percent value.
					try {
						if (topTests[i].getFractionFailed() != null) {
							sb.append("(");
							sb.append(pct.format(topTests[i].getFractionFailed()));
							sb.append(")");
						}
					} catch (java.lang.IllegalArgumentException iae) {
						// Catch & Log. not fatal
						logger.info("IAE for "
								+ topTests[i].getFractionFailed().toString());
					}

					topTestStrs[i] = sb.toString();
				}
			}
		}
	}

	@Override
	public String getTopFailureTestStr(int index) {
		if (topTestStrs == null) {
			makeTopTestStrs();
		}
		// Index must be 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
		return topTestStrs[index];
	}

	@Override
	public void setTopFailureTestStr(int index, String value) {
		// NOOP
	}

	/**
	 * 
	 * @return String representing the package code of the lot
	 */
	public String getPackage() {
		return pkg;
	}

	public void setPackage(String pkg) {
		this.pkg = pkg;
	}

	public String getFoundry() {
		return foundry;
	}

	public void setFoundry(String foundry) {
		this.foundry = foundry;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String value) {
		this.operation = value;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	/**
	 * Get the TestList from the program
	 * 
	 * @return
	 */
	public TestList getTestList() {

		// Without a program each call returns a new empty list, so getTestCount is 0 and changes
		// to the list are not kept.
		if (program == null)
			return new TestList();
		return program.getTestList();
	}

	@Override
	public void setSubLotLabel(String value) {
		this.subLotLabel = value;

	}

	@Override
	public String getSubLotLabel() {
		// A null label is replaced by an empty string and stored.
		if (this.subLotLabel == null) {
			this.subLotLabel = "";
		}
		return subLotLabel;
	}

	@Override
	public Set<Wafer> getWafers() {
		return wafers;
	}

	@Override
	public void setWafers(Set<Wafer> value) {
		this.wafers = value;

	}

	/**
	 * Matches on wafer id, and on lot id unless the wafer has no lot; the first match in set order
	 * wins, null if none.
	 */
	@Override
	public Wafer getWafer(String waferLotId, String waferId) {
		if (wafers != null) {
			for (Wafer sl : wafers) {
				if (sl.getId().equals(waferId)
						&& (sl.getLot() == null || sl.getLot().getLotid()
								.equals(waferLotId))) {
					return sl;
				}
			}
		}
		return null;
	}

	/**
	 * Example with 10 records of which 2 were superseded: option on gives tested=10, superseded=0;
	 * option off gives tested=8, superseded=2, with good and failed taken from the unique counts.
	 */
	public TestedCounts getTestedCounts() {
		boolean includeRetestedParts = NewOptionsManager.getInstance()
				.optionIsTrue(
						"Include Original Results of Retested Parts in Counts");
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
		return this.auxFile;
	}

	public void setAuxFile(String auxFile) {
		this.auxFile = auxFile;
	}

	// Unless set explicitly, the testType of an ActualLotInsertion is wafer
	// test (WS) if it has wafers or XY data and FT otherwise.
	protected TestType testType;
	/**
	 * Chosen on first call and cached, so wafers or XY data added later do not change it unless
	 * setTestType(null) is called.
	 */
	public TestType getTestType() {
		if (testType == null) {
			if ((wafers != null 
				&& !wafers.isEmpty()) 
				|| hasXYData) {
				testType = TestType.WS;
			} else
				testType = TestType.FT;
		}
		return testType;
	}

	@Override
	public void setTestType(TestType testType) {
		this.testType = testType;
	}

	private TestStep testStep;

	@Override
	public TestStep getTestStep() {
		return testStep;
	}

	/**
	 * Stored as a plain string, separate from the TestStep field.
	 */
	@Override
	public void setTestStage(String value) {
		testStage = value;
	}

	private String testStage;

	public String getTestStage() {
		return testStage;
	}

	@Override
	public void setTestStep(TestStep value) {
		this.testStep = value;

	}

	/**
	 * A null argument is returned unchanged. The first non-null set becomes the stored set itself;
	 * an equal set later returns the stored one; a different set is merged into the stored set and
	 * the argument is returned. Example: stored {a}, call with {b} leaves stored {a,b} and returns
	 * {b}.
	 */
	@Override
	public Set<TestConditionSet> getTestConditionSets(
			Set<TestConditionSet> partialSet) {
		if (partialSet == null)
			return partialSet;

		if (testConditionSets == null) {
			this.testConditionSets = partialSet;
			return partialSet;
		} else {
			if (partialSet.equals(testConditionSets)) {
				return testConditionSets;
			} else {
				testConditionSets.addAll(partialSet);
				return partialSet;
			}
		}

	}

	public void setTestConditionSets(HashSet<TestConditionSet> testConditionSets) {
		this.testConditionSets = testConditionSets;
	}

	public boolean isHasXYData() {
		return hasXYData;
	}

	/**
	 * The average is derived from the part holder, so the argument is ignored.
	 */
	@Override
	public void setAvgTestTime(Double f) {
		// NOOP
	}

	/**
	 * Mean comes from the holder's test-time statistics; it stays null while no statistics exist,
	 * and SummaryStatistics gives NaN when it holds no values.
	 */
	public Double getAvgTestTime() {
		if (avgTestTime == null && partResultHolder != null) {
			SummaryStatistics testTimeStats = partResultHolder
					.getTestTimeStats();
			if (testTimeStats != null) {
				avgTestTime = testTimeStats.getMean();
			}
		}
		return avgTestTime;
	}

}

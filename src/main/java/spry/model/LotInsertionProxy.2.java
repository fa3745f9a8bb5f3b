/*
 * Keeps the header facts of one lot insertion in plain fields behind the LotInsertion interface:
 * lot, times, equipment, program, counts, failure rate and descriptive strings. Part results, bin
 * summaries, head sites, key/value data and tree navigation return null, empty results or do
 * nothing. Most members get and set fields directly. A few derive values: the failed part count
 * comes from the result count and percentFailed, the test type is inferred from attached equipment
 * on first read, and the tester type lives as the model of the tester node. Equality and hashing
 * rest only on the lot and source file, while ordering is handed to LotInsertionComparer.
 */
package spry.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestList;
import spry.model.util.LotInsertionComparer;

public class LotInsertionProxy implements LotInsertion {

	private static final long serialVersionUID = 1L;
	/**
	 * Lot whose id getId returns; also one of the two fields that equals and hashCode use.
	 */
	private Lot lot;
	private Date startTime;
	private Date finishTime;
	private int  stationNumber;
	private ModeCode testMode;
	private String retestCode;
	private Date burnInTime;
	private String partType;
	private Equipment testerNode;
	private Equipment handler;
	private Equipment probeCard;
	private Equipment loadBoard;
	private Program program;
	/**
	 * Starts as an empty sorted set; setWafers replaces it with the caller's set and clear sets it
	 * to null.
	 */
	private Set<Wafer> wafers = new TreeSet<Wafer>();
	private String subLotLabel;
	private String operator;
	private String operation;
	private String testCode;
	private String temperature;
	private DataFile sourceFile;
	private String userComment;
	private int testCount;
	private int partResultCount;
	private int goodPartCount;
	/**
	 * NaN until setPercentFailed is called; getFailedPartCount multiplies it by partResultCount.
	 */
	private float percentFailed = Float.NaN;
	/**
	 * Site groups keyed by head number in ascending order; package-visible and set to null by
	 * clear.
	 */
	Map<Integer, TestSiteGroup> siteGroups = new TreeMap<Integer, TestSiteGroup>();

	/**
	 * Allocated on the first setTopFailureTestStr call and grown as higher indexes are written.
	 */
	private String[] topFailureTestStr = null;
	/**
	 * Filled lazily by getTestType when it has not been set explicitly.
	 */
	private TestType testType;
	private TestStep testStep;
	private String testStage;
	private String  foundry;
	private Date setupTime;
	private Double avgTestTime;
	private String setup;
	private String process;

	/**
	 * Part-level data is not kept in this class: this method and several accessors below return
	 * null or an empty result, or do nothing.
	 */
	@Override
	public PartResultHolder getPartResultHolder() {
		return null;
	}
	
	public Date getBurnInTime() {
		return burnInTime;
	}

	public void setBurnInTime(Date burnInTime) {
		this.burnInTime = burnInTime;
	}

	@Override
	public Set<Wafer> getWafers() {
		return this.wafers;
	}
	
	@Override
	public void setWafers(final Set<Wafer> wafers) {
		this.wafers = wafers;
	}

	@Override
	public Wafer getWafer(String waferLotId, String waferId) {
		return null;
	}
	
	@Override
	public String getSubLotLabel() {
		return this.subLotLabel;
	}

	@Override
	public void setSubLotLabel(String subLotLabel) {
		this.subLotLabel = subLotLabel;
	}

	@Override
	public Date getFinishTime() {
		return finishTime;
	}

	@Override
	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	@Override
	public Lot getLot() {
		return lot;
	}

	@Override
	public void setLot(Lot lot) {
		this.lot = lot;
	}

	@Override
	public String getOperator() {
		return operator;
	}

	@Override
	public void setOperator(String operator) {
		this.operator = operator;
	}

	@Override
	public String getPartType() {
		return this.partType;
	}

	@Override
	public void setPartType(String partType) {
		this.partType = partType;		
	}

	@Override
	public Program getProgram() {
		return this.program;
	}

	@Override
	public void setProgram(Program program) {
		this.program = program;
	}

	@Override
	public String getRetestCode() {
		return this.retestCode;
	}

	@Override
	public void setRetestCode(String retestCode) {
		this.retestCode = retestCode;		
	}

	@Override
	public Date getStartTime() {
		return this.startTime;
	}

	@Override
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@Override
	public int getStationNumber() {
		return this.stationNumber;
	}

	@Override
	public void setStationNumber(int stationNumber) {
		this.stationNumber = stationNumber;
	}

	@Override
	public String getTemperature() {
		return this.temperature;
	}

	@Override
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	@Override
	public String getTestCode() {
		return this.testCode;
	}

	@Override
	public void setTestCode(String testCode) {
		this.testCode = testCode;
	}

	@Override
	public Equipment getTesterNode() {
		return testerNode;
	}

	/**
	 * If the new node has no model of its own, it takes the previous node's model, so a type set
	 * through setTesterType survives a node swap; the passed object is changed in place.
	 */
	@Override
	public void setTesterNode(Equipment testerNode) {
		// Record the outgoing node's model before the field is overwritten.
		String oldType = null;
		if (this.testerNode != null) {
			oldType = this.testerNode.getModel();
		}
		this.testerNode = testerNode;
		
		// preserve the tester type info
		if (testerNode != null && testerNode.getModel() == null)
		   testerNode.setModel(oldType);
	}

	@Override
	public String getOperation() {
		return this.operation;
	}

	@Override
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * The tester type has no field of its own; it is the model of testerNode, and null when there
	 * is no node.
	 */
	public String getTesterType() {
		if (testerNode == null)
			return null;
		else
			return testerNode.getModel();
	}

	public void setTesterType(String testerType) {
		// Creates a bare Equipment when no tester node exists yet, so the model has somewhere to
		// be stored.
		if (testerNode == null)
			testerNode = new Equipment();
		testerNode.setModel(testerType);
	}

	@Override
	public Equipment getHandler() {
		return this.handler;
	}
	@Override
	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	@Override
	public Set<Short> getSites() {
		return null;
	}

	/**
	 * The part is dropped; partResultCount changes only through setPartResultCount.
	 */
	@Override
	public void addPartResult(PartInsertion part) {
	}

	@Override
	public Equipment getProbeCard() {
		return probeCard;
	}

	@Override
	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}
	
	@Override
	public String getSetup() {
		return setup;
	}

	@Override
	public void setSetup(String setup) {
		this.setup = setup;
	}

	@Override
	public Equipment getLoadBoard() {
		return loadBoard;
	}

	@Override
	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}
	
	@Override
	public ModeCode getTestMode() {
		return testMode;
	}

	@Override
	public void setTestMode(ModeCode testMode) {
		this.testMode = testMode;
	}

	public void setTestMode(String s) {
		// A null string clears the mode; any other string goes to ModeCode.parse.
		testMode = (s == null) ? null : ModeCode.parse(s);
	}

	public Iterator<PartInsertion> getPartResults() {
		return null;
	}

	@Override
	public int getPartResultCount() {
		return this.partResultCount;
	}

	public void setPartResultCount(int partResultCount) {
		this.partResultCount = partResultCount;
	}

	@Override
	public Integer getGoodPartCount() {
		return this.goodPartCount;
	}

	public void setGoodPartCount(Integer goodPartCount) {
		this.goodPartCount = goodPartCount;
	}

	/**
	 * Multiplies the result count by percentFailed and rounds down, e.g. 200 results at 0.1234
	 * give floor(24.68) = 24. While percentFailed is still NaN, the int cast yields 0.
	 */
	@Override
	public int getFailedPartCount() {
		return (int)Math.floor(this.partResultCount * percentFailed);
	}
	
	@Override
	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
		return null;
	}

	@Override
	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
		return null;
	}

	@Override
	public DataStore getDataStore() {
		return null;
	}

	@Override
	public void setDataStore(DataStore dataStore) {
	}

	@Override
	public TesterHeadSite getHeadSite(int headId, int siteId,
			boolean createIfAbsent) {
		return null;
	}

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public int getTestCount() {
		return this.testCount;
	}

	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}

	@Override
	public String getUserComment() {
		return this.userComment;
	}

	@Override
	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	/**
	 * Accepts any LotInsertion and compares only the lot and source file, with two nulls counting
	 * as equal. Times, equipment and counts are ignored, so two records of the same lot from the
	 * same file are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LotInsertion))
			return false;
	    final LotInsertion lotInsertion = (LotInsertion) other;
		if (Objects.equals(lotInsertion.getLot(), this.getLot())
				&& Objects.equals(lotInsertion.getSourceFile(), this.getSourceFile()))
			return true;
		else
			return false;			
	}

	/**
	 * Hashes the same two fields that equals compares, which keeps the two consistent in
	 * hash-based sets and maps.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.getLot(), this.getSourceFile());
	}
	
	@Override
	public int compareTo(LotInsertion lotInsertion) {
		// A null argument gives -1, so this instance sorts before null; any other argument is
		// ordered by LotInsertionComparer.
		if (lotInsertion == null) return -1;
		return LotInsertionComparer.compareLots(this, lotInsertion);
	}

	public Iterator<? extends Object> getChildren() {
		// A fresh empty list on each call, so the iterator never yields elements.
		LinkedList<? extends Object> list = new LinkedList<Object>();		
		return list.iterator();
	}

	public Object getChild(int index) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public Object getParent() {
		return null;
	}

	public Float getPercentFailed(final Test t) {
		return null;
	}

	/**
	 * Returns NaN until a value has been set.
	 */
	@Override
	public float getPercentFailed() {
		return this.percentFailed;
	}

	@Override
	public void setPercentFailed(Float percentFailed) {
		this.percentFailed = percentFailed;
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getKey(String keyName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String keyName, String value)
			throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setValue(String valueName, String value)
			throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent)
			throws UnsupportedOperationException {
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public List<? extends DataHolder> getSubList(String subListName) throws UnsupportedOperationException {
		return null;
	}

	/**
	 * Empties and then drops the wafer set and site-group map, and releases the equipment and
	 * program links. Afterwards getWafers and getSiteGroups return null and addSiteGroup has no
	 * map to write into.
	 */
	@Override
	public void clear() {
		this.wafers.clear();
		this.wafers = null;
		this.siteGroups.clear();
		this.siteGroups = null;
		this.testerNode = null; this.handler = null; this.probeCard = null; this.loadBoard = null;
		this.program = null;
	}

	@Override
	public String getId() {
		// An insertion without a lot reports an empty id rather than null.
		if (lot == null) return "";
		return this.lot.getLotid();
	}

	@Override
	public void addSiteGroup(TestSiteGroup siteGroup) {
		// Null groups are ignored; a later group with the same head number replaces the earlier
		// one.
		if (siteGroup != null)
			this.siteGroups.put(siteGroup.getHeadNumber(), siteGroup);
	}

	@Override
	public Map<Integer, TestSiteGroup> getSiteGroups() {
		return this.siteGroups;
	}

	@Override
	public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
		return null;
	}

	@Override
	public Integer getMaxSite() {
		return null;
	}

	@Override
	public void setFoundry(String value) {
		this.foundry = value;
	}

	@Override
	public String getFoundry() {
		return this.foundry;
	}

	@Override
	public String getPackage() {
		return null;
	}

	@Override
	public String getProcess() {
		return this.process;
	}
	@Override
	public void setProcess(String value) {
		this.process = value;		
	}

	@Override
	public String getTopFailureTestStr(int index) {
		// With no array yet, every index reads as an empty string. Once the array exists,
		// unwritten slots read as null and indexes at or past its length throw.
		return topFailureTestStr == null ? "" : topFailureTestStr[index];
	}

	@Override
	public void setTopFailureTestStr(int index, String topFailureTestStr) {
		// The first allocation has at least three slots: index 0 gives length 3, and index 5 gives
		// length 6.
		if (this.topFailureTestStr == null)
			this.topFailureTestStr  = new String[index < 3 ? 3 : index + 1];
		else if (this.topFailureTestStr.length <= index) {
			final String[] newArr = new String[index + 1];
			System.arraycopy(this.topFailureTestStr, 0, newArr, 0, this.topFailureTestStr.length);
			this.topFailureTestStr = newArr;
		}
		this.topFailureTestStr[index] = topFailureTestStr;
	}

	@Override
	public TestList getTestList() {
		// Needs a program to be set first; the test list comes from the program, not from this
		// object.
		return program.getTestList();
	}

	@Override
	public TestedCounts getTestedCounts() {
		return null;
	}

	@Override
	public TestType getTestType() {
		// When no type was set, a probe card means WS and anything else means FT; the handler
		// branch gives FT just as the default does. The result is stored, so later equipment
		// changes do not alter it until setTestType is called.
		if (this.testType == null) {
			if (this.probeCard != null)
				testType = TestType.WS;
			else if (handler != null)
				testType = TestType.FT;
			else
				testType = TestType.FT;
		}
		return testType;
	}

	@Override
	public void setTestType(TestType value) {
		testType = value;
	}

	@Override
	public TestStep getTestStep() {
		return testStep;
	}

	@Override
	public void setTestStep(TestStep value) {
		testStep = value;
	}

	@Override
	public void setTestStage(String value) {
		testStage = value;
	}

	@Override
	public String getTestStage() {
		return testStage;
	}

	@Override
	public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> partialSet) {
		return null;
	}

	@Override
	public void setTestConditionSets(HashSet<TestConditionSet> testConditionSets) {
	}

	/**
	 * Counts stay unchanged, matching addPartResult, which never adds parts.
	 */
	@Override
	public void decrementCountsForRemovedPartResult(PartInsertion part) {
	}

	@Override
	public boolean isHasXYData() {
		return false;
	}

	@Override
	public Date getSetupTime() {
		return this.setupTime;
	}

	@Override
	public void setSetupTime(Date setupTime) {
		this.setupTime = setupTime;
	}

	@Override
	public void setAvgTestTime(Double avgTestTime) {
		this.avgTestTime = avgTestTime;
	}
	
	@Override
	public Double getAvgTestTime(){
		return this.avgTestTime;
	}

	/**
	 * Returns a new empty set on each call, so additions made by the caller are not kept.
	 */
	@Override
	public Set<Integer> getRetestedBins() {
		return new TreeSet<Integer>();
	}
}

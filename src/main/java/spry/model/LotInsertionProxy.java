/*
 * Holds the header facts of one lot insertion in plain fields behind the LotInsertion interface:
 * the lot, times, equipment, program, wafers, operator and test codes, counts and a failure
 * fraction. Methods that would reach per-part results, bin summaries, head sites, condition sets
 * or keyed values return null, zero, false or an empty collection, and their setters store
 * nothing. Callers therefore get back only what was set on this object. A few values are derived
 * on read: the failed part count, the tester type from the tester node, and the test type from
 * which fixtures are present. Equality, hashing and ordering rest on the lot and source file
 * alone.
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

/**
 * Mutable, unsynchronized holder that a caller fills through the setters after construction, since
 * only the default constructor exists.
 */
public class LotInsertionProxy implements LotInsertion {

  private static final long serialVersionUID = 1L;

  private Lot lot;
  private Date startTime; // start time
  private Date finishTime; // finish time
  private int stationNumber; // station number
  private ModeCode testMode;
  private String retestCode; // retest code
  private Date burnInTime;
  private String partType; // part type (product name)
  private Equipment testerNode; // tester node
  private Equipment handler;
  private Equipment probeCard;
  private Equipment loadBoard;

  private Program program; // program

  /**
   * Sorted set that starts empty, so getWafers gives an empty set rather than null until setWafers
   * or clear replaces it.
   */
  private Set<Wafer> wafers = new TreeSet<Wafer>(); // wafer info
  private String subLotLabel; // sublot ID
  private String operator; // operator
  private String operation; // operation number
  private String testCode; // test code
  private String temperature; // test temp
  private DataFile sourceFile; // source data file (where data came from)
  private String userComment; // user comment
  private int testCount;

  private int partResultCount;
  private int goodPartCount;
  /**
   * A fraction rather than a percentage, because getFailedPartCount multiplies it by the part
   * count directly; it is NaN until set, which makes that count 0.
   */
  private float percentFailed = Float.NaN;

  /**
   * Keyed by head number and sorted ascending; it has package visibility, so classes in this
   * package can reach it without the accessor.
   */
  Map<Integer, TestSiteGroup> siteGroups = new TreeMap<Integer, TestSiteGroup>();

  /**
   * Grown on demand by setTopFailureTestStr and null until the first set; while it is null, every
   * read returns an empty string.
   */
  private String[] topFailureTestStr = null;
 

  /**
   * Cached once getTestType infers it, and null until then or until setTestType is called.
   */
  private TestType testType;
  private TestStep testStep;

  private String testStage;
  private String foundry;

  private Date setupTime;
  private Double avgTestTime;
  private String setup;
  private String process;


  @Override
  public PartResultHolder getPartResultHolder() {
  	// Part results are not held here, so callers get null rather than a holder.
  	return null ;
  }

  /**
   * Reports when a lot underwent burn-in.
   */
  public Date getBurnInTime () {
    return burnInTime;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set burn-in time.
   * 
   * @param burnInTime
   */
  public void setBurnInTime (Date burnInTime) {
    this.burnInTime = burnInTime;
  }

  // -----------------------------------------------------------------------------

  @Override
  public Set<Wafer> getWafers () {
    return wafers;
  }

  /**
   * Stores the caller's set itself, so later changes to that set show through getWafers. Passing
   * null leaves getWafers returning null and makes clear throw NullPointerException.
   */
  @Override
  public void setWafers (Set<Wafer> wafers) {
    this.wafers = wafers;
  }

  @Override
  public Wafer getWafer (String waferLotId, String waferId) {
    // No lookup is done; every wafer lot and wafer ID give null, even when getWafers holds a
    // matching wafer.
    return null;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports sublot ID.
   */

  @Override
  public String getSubLotLabel () {
    return subLotLabel;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set sublot ID.
   */

  @Override
  public void setSubLotLabel (String subLotLabel) {
    this.subLotLabel = subLotLabel;
  }

//----------------------------------------------------------------------------

 /**
  * Reports time of the last test in the lot insertion.
  */

  @Override
  public Date getFinishTime () {
    return finishTime;
  }

//-----------------------------------------------------------------------------

  /**
   * Set the time of the last test in the lot insertion.
   * @param finishTime
   */

  @Override
  public void setFinishTime (Date finishTime) {
    this.finishTime = finishTime;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports name of lot under test.
   */

  @Override
  public Lot getLot () {
    return lot;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set lot name of lot under test.
   */

  @Override
  public void setLot (Lot lot) {
    this.lot = lot;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports who ran test.
   */

  @Override
  public String getOperator () {
    return operator;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set who ran test.
   * 
   * @param operator
   */

  @Override
  public void setOperator (String operator) {
    this.operator = operator;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports part type (or product name) of lot under test.
   */

  @Override
  public String getPartType () {
    return partType;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set part type of lot under test.
   */

  @Override
  public void setPartType (String partType) {
    this.partType = partType;
  }
  
  /**
   * Reports program of lot under insertion.
   * 
   */
  
  @Override
  public Program getProgram () {
    return program;
  }

  /**
   * Set program of lot under insertion.
   */
  @Override
  public void setProgram (Program program) {
    this.program = program;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports retest code.
   */

  @Override
  public String getRetestCode () {
    return retestCode;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set retest code.
   * 
   * @param retestCode
   */

  @Override
  public void setRetestCode (String retestCode) {
    this.retestCode = retestCode;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports time of the first test in the lot insertion.
   */

  @Override
  public Date getStartTime () {
    return startTime;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set time of first test has occured.
   * 
   * @param startTime
   */

  @Override
  public void setStartTime (Date startTime) {
    this.startTime = startTime;
  }

  // -----------------------------------------------------------------------------

  @Override
  public int getStationNumber () {
    return stationNumber;
  }

  @Override
  public void setStationNumber (int stationNumber) {
    this.stationNumber = stationNumber;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports test temperature.
   */

  @Override
  public String getTemperature () {
    return temperature;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set test temperature.
   * 
   * @param temperature
   */

  @Override
  public void setTemperature (String temperature) {
    this.temperature = temperature;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports user test code.
   */

  @Override
  public String getTestCode () {
    return testCode;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set test code.
   * 
   * @param testCode
   */

  @Override
  public void setTestCode (String testCode) {
    this.testCode = testCode;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports tester node.
   */

  @Override
  public Equipment getTesterNode () {
    return testerNode;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set tester node, keeping the previous tester type if the new node has none.
   * 
   * @param testerNode
   */

  @Override
  public void setTesterNode (Equipment testerNode) {
    // Captures the outgoing node's model before replacing it, so a new node that has no model
    // inherits the previous one. For example, an old model "A" and a new node with a null model
    // leave the new node's model at "A". The passed-in Equipment is itself changed, and passing
    // null clears the node and drops the old model.
    String oldType = null;
    if (this.testerNode != null) {
      oldType = this.testerNode.getModel();
    }
    this.testerNode = testerNode;
    if (testerNode != null && testerNode.getModel() == null) {
      testerNode.setModel(oldType);
    }
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports operation number.
   */

  @Override
  public String getOperation () {
    return operation;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set operation number.
   * 
   * @param operation
   */

  @Override
  public void setOperation (String operation) {
    this.operation = operation;
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports tester type.
   */

  public String getTesterType () {
    // Reads through to the tester node's model, so the type and the node cannot disagree; the
    // result is null when no node is set.
    if (testerNode == null) {
      return null;
    } else {
      return testerNode.getModel();
    }
  }

  // -----------------------------------------------------------------------------

  /**
   * Set tester type.
   * 
   * @param testerType
   */

  public void setTesterType (String testerType) {

    // Creates a bare node when none exists so the type has somewhere to live; a later
    // setTesterNode call carries this model onto a new node that lacks one.
    if (testerNode == null) {
      testerNode = new Equipment();
    }
    testerNode.setModel(testerType);
  }

  // -----------------------------------------------------------------------------

  /**
   * Reports handler of lot under insertion.
   */

  @Override
  public Equipment getHandler () {
    return handler;
  }

  // -----------------------------------------------------------------------------

  /**
   * Set handler of lot under insertion.
   */

  @Override
  public void setHandler (Equipment handler) {
    this.handler = handler;
  }

	@Override
	public void setProbeCard(Equipment value)				{probeCard = value;}

	@Override
	public Equipment getProbeCard()							{return probeCard;}

	@Override
	public void setSetup(String value)						{setup = value;}
	
	@Override
	public String getSetup()								{return setup;}

  @Override
  public void setLoadBoard(Equipment value)				{loadBoard = value;}

	@Override
	public Equipment getLoadBoard()							{return loadBoard;}

  @Override
  public Set<Short> getSites () {
    // Sites are not tracked here, so callers get null rather than an empty set.
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public void addPartResult (PartInsertion part) {
  }

  // -----------------------------------------------------------------------------

  @Override
  public ModeCode getTestMode () {
    return testMode;
  }

  @Override
  public void setTestMode (ModeCode testMode) {
    this.testMode = testMode;
  }
  
  public void setTestMode (String value)	{
  	// Null passes through as null, and any other text goes to ModeCode.parse, whose result or
  	// exception is what the caller sees.
  	testMode = value == null ? null : ModeCode.parse (value);
  }

  // -----------------------------------------------------------------------------

  public Iterator<PartInsertion> getPartResults () {
    // Returns null rather than an empty iterator, so callers must check before iterating.
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public int getPartResultCount () {
    return partResultCount;
  }

  /**
   * This count is also the base for getFailedPartCount, so changing it changes the derived failed
   * count at once.
   */
  public void setPartResultCount (int value) {
    partResultCount = value;
  }

  // -----------------------------------------------------------------------------

  @Override
  public Integer getGoodPartCount () {
    // Boxed from the int field, so the result is never null and is 0 until set.
    return goodPartCount;
  }

  public void setGoodPartCount (Integer goodPartCount) {
    // A null argument throws NullPointerException when unboxed into the int field.
    this.goodPartCount = goodPartCount;
  }

  // -----------------------------------------------------------------------------

	@Override
	public int getFailedPartCount () {
		// Rounds down to whole parts: 8 parts at 0.125 gives floor(1.0) = 1, and 10 parts at 0.15
		// gives floor(1.5) = 1. While percentFailed is still NaN, Math.floor returns NaN and the
		// int cast turns it into 0. The value is derived on each call and does not depend on
		// goodPartCount.
		return (int)Math.floor (partResultCount * percentFailed);
	}

  // -----------------------------------------------------------------------------

  @Override
  public BinSummaryList <TesterHeadSite,SoftBin> getSoftBinSummaries () {
    // Bin summaries are not built here; the soft and hard summary getters both return null.
    return null;
  }

  @Override
  public BinSummaryList <TesterHeadSite,HardBin> getHardBinSummaries () {
    return null;
  }

  @Override
  public DataStore getDataStore () {
    return null;
  }

  @Override
  public void setDataStore (DataStore dataHolder) {
  }

  // -----------------------------------------------------------------------------

  @Override
  public TesterHeadSite getHeadSite (int headNumber, int siteNumber, boolean create) {
    // Head sites are neither found nor created; the create flag has no effect and the result is
    // null.
    return null;
  }

  // -----------------------------------------------------------------------------
	 @Override
	 public TestStep getTestStep () {
			return testStep;
		}
	@Override
	public void setTestStep (TestStep value) {
			this.testStep = value;
	}		
	
	@Override
	public void setTestStage (String value)									{testStage = value;}
	@Override
	public String getTestStage ()													{return testStage;}
	
	
	@Override
	public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> partialSet) {
		// The partial set is ignored and null is returned, and the setter below discards its
		// argument.
		return null;
	}
	@Override
	public void setTestConditionSets(HashSet<TestConditionSet> testConditionSets) { }

  // -----------------------------------------------------------------------------

  // Report the source file from which the lot insertion was read.

  @Override
  public DataFile getSourceFile () {
    return sourceFile;
  }

  // -----------------------------------------------------------------------------

  // Set source file from which the lot insertion was read.

  @Override
  public void setSourceFile (DataFile sourceFile) {
    this.sourceFile = sourceFile;
  }

  // -----------------------------------------------------------------------------

  @Override
  public int getTestCount () {
    return testCount;
  }

  public void setTestCount (int testCount) {
    this.testCount = testCount;
  }

  // -----------------------------------------------------------------------------

  @Override
  public String getUserComment () {
    return userComment;
  }

  @Override
  public void setUserComment (String userComment) {
    this.userComment = userComment;
  }

  // -----------------------------------------------------------------------------

  @Override
  public void decrementCountsForRemovedPartResult (PartInsertion part) {
  }

  // -----------------------------------------------------------------------------

  @Override
  public boolean equals (Object obj) {
    // Accepts any LotInsertion, not only this class. Two insertions are equal when their lots are
    // equal or both null and their source files are equal or both null; every other field, times
    // included, is ignored.
    if (!(obj instanceof LotInsertion))
      return false;

    LotInsertion lotInsertion = (LotInsertion) obj;
    // The null check on the other object's values decides which side's equals runs, so a null lot
    // or source file on either object never throws.
    if ((lotInsertion.getLot() == null ? this.getLot() == null : lotInsertion.getLot().equals(this.getLot()))
        && (lotInsertion.getSourceFile() == null ? this.getSourceFile() == null : lotInsertion.getSourceFile().equals(this.getSourceFile()))) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode () {
    // Built from the same two fields that equals compares, so equal insertions share a hash code.
    // Sets or maps keyed by insertion therefore collapse insertions that have the same lot and
    // file.
    return Objects.hash(getLot(), getSourceFile());
  }

  // -----------------------------------------------------------------------------

  @Override
  public int compareTo (LotInsertion other) {
    // A null other sorts this insertion first; all other ordering is delegated to
    // LotInsertionComparer.compareLots.
    if (other == null) {
      return -1;
    }
    return LotInsertionComparer.compareLots(this, other);
  }

   // -----------------------------------------------------------------------------

  @Override
  public boolean isHasXYData () {
    return false;
  }

  // -----------------------------------------------------------------------------

  public Iterator<? extends Object> getChildren () {
    // A fresh empty list on each call, so iteration yields nothing, matching getChildCount
    // returning 0 and getChild returning null.
    LinkedList<? extends Object> list = new LinkedList<Object>();
    return list.iterator();
  }

  // -----------------------------------------------------------------------------

  public Object getChild (int index) {
    return null;
  }

  // -----------------------------------------------------------------------------

  public int getChildCount () {
    return 0;
  }

  // -----------------------------------------------------------------------------

  public Object getParent () {
    return null;
  }

  // -----------------------------------------------------------------------------

  public Float getPercentFailed (Test test) {
    // Per-test failure rates are not kept; only the overall fraction from the getter below is
    // stored.
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public float getPercentFailed () {
    return percentFailed;
  }

  @Override
  public void setPercentFailed (Float percentFailed) {
    // A null argument throws NullPointerException when unboxed into the float field.
    this.percentFailed = percentFailed;
  }

  // -----------------------------------------------------------------------------

  @Override
  public Iterator<String> getKeyNames () throws UnsupportedOperationException {
    // The keyed name, value, parent and sub-list getters below return null rather than throwing
    // the declared exception, and the matching setters ignore their input.
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public Object getKey (String keyName) throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public void setKey (String keyName, String value) throws UnsupportedOperationException {
  }

  // -----------------------------------------------------------------------------

  @Override
  public Iterator<String> getValueNames () throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public Object getValue (String valueName) throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public void setValue (String valueName, String value) throws UnsupportedOperationException {
  }

  // -----------------------------------------------------------------------------

  @Override
  public Iterator<String> getParentNames () throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public DataHolder getParent (String parentName) throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public void setParent (String parentName, DataHolder parent) throws UnsupportedOperationException {
  }

  // -----------------------------------------------------------------------------

  @Override
  public List<String> getSubListNames () throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

  @Override
  public List<? extends DataHolder> getSubList (String subListName) throws UnsupportedOperationException {
    return null;
  }

  // -----------------------------------------------------------------------------

	@Override
	public void clear () {
		// Drops references so the held objects can be collected, while the lot, times and strings
		// are kept. Afterwards getWafers and getSiteGroups return null, addSiteGroup and a second
		// clear throw NullPointerException, and getTestList throws because the program is null.
		// The wafer set is emptied before being dropped, so a set shared through setWafers is
		// emptied for its other holders too.
		wafers.clear ();
		wafers = null;
		siteGroups.clear ();
		siteGroups = null;
		testerNode = null;
		handler = null;
		probeCard = null;
		loadBoard = null;
		program = null;
	}

    // -----------------------------------------------------------------------------

    @Override
    public String getId() {
      // With no lot, returns an empty string rather than null; otherwise returns the lot's own ID.
      if (lot == null) {
        return ""; 
      } else {
        return lot.getLotid();
      }
    }

  // -----------------------------------------------------------------------------

    @Override
    public void addSiteGroup(TestSiteGroup tsg) {
      // Null groups are skipped. A group whose head number is already present replaces the earlier
      // group, so there is one group per head.
      if (tsg != null) {
        siteGroups.put(tsg.getHeadNumber(), tsg);
      }
    }

  // -----------------------------------------------------------------------------

    @Override
    public Map<Integer, TestSiteGroup> getSiteGroups() {
      // Returns the live map, not a copy, so changes made by a caller alter this insertion's
      // groups.
      return siteGroups;
    }

 // -----------------------------------------------------------------------------

    @Override
    public Double getAvgTestTime() {
      return avgTestTime;
    }

 // -----------------------------------------------------------------------------

    @Override
    public void setAvgTestTime(Double avgTestTime) {
      this.avgTestTime = avgTestTime;
    }

 // -----------------------------------------------------------------------------

  
  @Override
  public BasicSummaryList<TesterHeadSite> getBasicSummaryList () {
	    return null;
	  }
	 
  @Override
  public Integer getMaxSite () {
    return null;
  }
  @Override
  public void setFoundry (String value)				{foundry = value;}
  @Override
  public String getFoundry ()									{return foundry;}
  @Override
  public String getPackage ()									{return null;}
  @Override
  public String getProcess ()									{return process;}
  @Override
  public void setProcess (String value)				{process = value;}
  @Override
  public String getTopFailureTestStr(int index) {
    // Reads never grow the array. A null array gives an empty string, an unset slot inside the
    // array gives null, and an index at or past the length throws ArrayIndexOutOfBoundsException.
    if (topFailureTestStr == null) {
      return "";
    }
    return topFailureTestStr[index];
  }
  @Override
  public void setTopFailureTestStr(int index, String newTopFailureTestStr) {
    if (topFailureTestStr == null) {
      // The first set allocates at least three slots: index 1 gives length 3 and index 5 gives
      // length 6. Later, index 7 on a length-6 array copies the entries into a length-8 array. A
      // negative index throws ArrayIndexOutOfBoundsException.
      topFailureTestStr = index < 3 ? new String[3] : new String[index + 1];
    } else if (topFailureTestStr.length <= index) {
      String[] newArr = new String[index + 1];
      System.arraycopy(topFailureTestStr, 0, newArr, 0, topFailureTestStr.length);
      topFailureTestStr = newArr;
    }
    topFailureTestStr[index] = newTopFailureTestStr;
  }
	/**
	 * Requires a program; with none set, or after clear, this throws NullPointerException.
	 */
	@Override
	public TestList getTestList ()							{return program.getTestList ();}

	@Override
	public TestedCounts getTestedCounts() {
		return null;
	}

	@Override
	public TestType getTestType()
	{
		// Inferred only while no type is set: a probe card gives WS, and anything else gives FT.
		// The result is cached, so equipment set afterwards does not change it; only setTestType
		// does.
		if (testType == null)
		{
			if (probeCard != null)
				testType = TestType.WS;
			else if (handler != null)
				testType = TestType.FT;
			else testType = TestType.FT; // best guess
		}
		return testType;
	}
	
	@Override
	public void setTestType(TestType value)        {testType = value;}

	@Override
	public Date getSetupTime() {
		return setupTime;
	}

	@Override
	public void setSetupTime(Date setupTime) {
		this.setupTime = setupTime;
	}

  @Override
	public Set<Integer> getRetestedBins() {
		// A new empty set on each call, so adding to it has no effect on this insertion.
		return new TreeSet<Integer>();
	}
}

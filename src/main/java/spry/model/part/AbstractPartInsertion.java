/*
 * Holds one tested part's record within a lot insertion: head/site, bins, result index range,
 * failed tests, retest and supersede flags, wafer and display text, with only getId/setId left
 * abstract. Results are not stored here; they are fetched from the RecordList given to
 * setPartResultList, keyed by this part and a Test, and edits are written back through it.
 * Ordering comes from compareTo, equals is defined by it, and hashCode is cached and cleared by
 * setters of insertion, index, site and wafer. The DataHolder methods expose Id/XLoc/YLoc keys and
 * bin/head/site values, with names served from a static DataHolderType.
 */
package spry.model.part;

import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import spry.model.DataHolder;
import spry.model.DataHolderType;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.model.util.NumberStringSorter;
import spry.stdf.RecordList;

/**
 * See the <code>PartInsertion</code> interface.
 *
 * @see spry.model.part.PartInsertion
 */
public abstract class AbstractPartInsertion
implements PartInsertion, Serializable
{
  private static final transient long serialVersionUID = 1l;

  
  /**
   * Null until a head or site is set; getSite_num then reports 0xFF.
   */
  private transient TesterHeadSite headSite;
  
  private transient HardBin  hardwareBin	          = null;
  private transient SoftBin  softwareBin	          = null;
  /**
   * Stays -1 until setIndex; used as a tiebreak in compareTo for parts without valid XY.
   */
  private transient int      index                  = -1;
  private transient LotInsertion   insertion              ;
  private transient int          minResultIndex           ;
  private transient int          maxResultIndex           ;
  private transient RecordList   partResultList           ;
  private transient int          maxMeasurementSites      ;
  private transient boolean      superseded            = false;
  private transient boolean      supersededByFlag      = false;
  private transient boolean      retested              = false;
  private transient Collection<Test> failedTests              ;
  /**
   * Null means not yet computed; hasValidXY() fills it lazily, and setValidXY can override it.
   */
  private transient Boolean      hasValidXY         = null;
  private transient Collection<TestConditionSet> testConditionSets   = null;
  private transient int          observedTests        = 0;
  /**
   * The only instance field not marked transient, so it is the only per-part state that default
   * Java serialization writes.
   */
  private long                   test_t               = 0;
  private transient String       description          = null;
  private transient Wafer        wafer                = null;
  private transient String       timestamp            = null;
  private transient String       serialNumber         = null;
  

  
  public AbstractPartInsertion()
  {
    minResultIndex = -1;
    maxResultIndex = -1;
    failedTests = null;
  }


  public LotInsertion getInsertion() {
    return insertion;
  }
  public void setInsertion(LotInsertion value) {
    // The insertion is part of the cached hash, so the cache is cleared before it changes.
    hashCode = -1;
    insertion = value;
  }
  
  public int getMaxMeasurementSites() {
    return maxMeasurementSites;
  }
  public void setMaxMeasurementSites(int maxMeasurementSites) {
    this.maxMeasurementSites = maxMeasurementSites;
  }

  public void changeResult(Test test, String newResultString, TestConditionSet tcs)
  {
  	// Updates the result matched to the given condition set and then hands it to partResultList so
  	// the stored record follows; nothing happens when no result is found.
  	TestResult result = getResultForTest(test, tcs);
  	if (result != null)
  	{
  	  result.setResultString(newResultString);
  	  partResultList.changeResult(result, this);
  	}
  }
  
  public void changeResult(Test test, String newResultString, int testSite)
  {
    // The cast requires the stored result for this test to be a MultiplePartParametricTestResult;
    // any other result type throws ClassCastException.
    MultiplePartParametricTestResult result = (MultiplePartParametricTestResult)getResultForTest(test);
    if (result != null) {
      result.setResultString(newResultString, testSite);
      partResultList.changeResult(result, this);
    }    
  }
  
  public TestResult getResult(Test test) {
    return getResultForTest(test);
  }
  
  public TestResult getResultForTest(Test test) {
    // With no RecordList attached yet there are no results, so null is returned.
    if (partResultList == null) 
      return null;
    return partResultList.getResultForPart(this, test);
  }
  
  public TestResult getResultForTest(Test test, TestConditionSet tcs) {
  	TestResult tr = partResultList.getResultForPart(this, test);
  	// When the stored result wraps several per-condition results, the one whose first test
  	// condition equals tcs is returned; e.g. a list holding results for conditions A and B with
  	// tcs B yields the B result.
  	if (tr instanceof TestResultList) {
  		TestResultList trl = (TestResultList)tr;
  		for(TestResult ntr: trl.getResults()) {
  			if (ntr.getTestConditionN(0).equals(tcs)) {
  				return ntr;
  			}
  		}
  	}
  	// Reached when the result is not a list or no wrapped entry matches, in which case the whole
  	// list is returned.
  	return tr;
  }
  
  public abstract String getId();
  public abstract void setId(String id);
  
  public RecordList getPartResultList() {
    return partResultList;
  }

  public void setPartResultList(RecordList value) {
    partResultList = value;
  }

  public TesterHeadSite getHeadSite() {
    return headSite;
  }

  public void setHeadSite(TesterHeadSite headSite) {
    this.headSite = headSite;
  }

  public HardBin getHardwareBin(){
     return hardwareBin;
  }

  public void setHardwareBin(HardBin hardwareBin){
    this.hardwareBin = hardwareBin;
  }

  public SoftBin getSoftwareBin(){
     return softwareBin;
  }

  public void setSoftwareBin(SoftBin softwareBin){
    this.softwareBin = softwareBin;
  }

  public int getIndex() {
    return index;
  }
  public void setIndex(int value) {
    hashCode = -1;
    index = value;
  }
  
  public boolean isSuperseded() {
    return superseded;
  }
  public void setSuperseded(boolean value) {
    superseded = value;
  }
  
  public boolean isSupersededByFlag() {
    return supersededByFlag;
  }
  public void setSupersededByFlag(boolean value) {
    supersededByFlag = true;
    superseded = true;
  }
  
  public boolean isRetestedPart() {
    return retested;
  }

  public void setRetestedPart(boolean retested) {
    this.retested = retested;
  }
  
  /**
   * A part is a leaf in the model tree: no children, zero count, and any child index is out of
   * range.
   */
  public Iterator<? extends Object> getChildren() {
    return null;
  }
  
  public Object getChild(int index) {
    throw new IndexOutOfBoundsException();
  }
  
  public int getChildCount() {
    return 0;
  }
  
  public Object getParent() {
    return insertion;
  }
  
  public int getMinResultIndex() {
    return minResultIndex;
  }
  public void setMinResultIndex(int minResultIndex) {
    this.minResultIndex = minResultIndex;
  }

  public int getMaxResultIndex() {
    return maxResultIndex;
  }
  public void setMaxResultIndex(int maxResultIndex) {
    this.maxResultIndex = maxResultIndex;
  }
  
  public String getDescription() {
    // An explicitly set description or comment wins over the generated text.
    if (description != null)
      return description;
    
    // E.g. id "12" at x=3, y=-4 gives "Part id=12 x=3 y=-4 ", with "Aborted" appended after the
    // trailing space when testing was aborted.
    StringBuilder description = new StringBuilder("Part id=");
    description.append(getId());
    if (hasValidXY()) {
      description.append(" x=");
      description.append(getXLocation());
      description.append(" y=");
      description.append(getYLocation());
    }
    description.append(" ");
    if (isPartTestingAborted())
      description.append("Aborted");
    
    return description.toString();
  }
  
  public void setDescription(String value) {
    description = value;
  }
  
  /**
   * Comment and description share one field, so setting either replaces the other.
   */
  public String getComment() {
    return getDescription();
  }
  
  public void setComment(String value) {
    setDescription(value);
  }
  
  private int compareShorts(short first, short second) {
    if (first < second)
      return -1;
    else if (first > second)
      return 1;
    else 
      return 0;
  }

  public int compareTo(PartInsertion other) {
    // A null argument sorts after this part.
    if (other == null)
      return -1;
    
    int cmp;
    // Insertions are compared only when both parts have one; otherwise ordering falls through to
    // the wafer.
    if (insertion != null && other.getInsertion() != null) {
      cmp = insertion.compareTo(other.getInsertion());
      if (cmp != 0)
        return cmp;
    }
        
    // Parts with a wafer sort before parts without one.
    if (wafer == null) {
      if (other.getWafer() != null)
        return 1;
    } else {
      if (other.getWafer() == null)
        return -1;
      cmp = wafer.compareTo(other.getWafer());
      if (cmp != 0)
        return cmp;
    }
    
    // Parts with valid coordinates sort before those without; among them the order is x, then y,
    // then id with null ids last.
    if (hasValidXY()) {
      if (!other.hasValidXY())
        return -1;
      int rtn = compareShorts(getXLocation(), other.getXLocation());
      if (rtn == 0) 
        rtn = compareShorts(getYLocation(), other.getYLocation());
      // The id comparison runs only when both x and y are equal.
      if (rtn == 0)
      	if (getId() == null) {
      		if (other.getId() == null)
      			return 0;
      		else return 1;
      	} else {
      		if (other.getId() == null)
      			return -1;
      		else rtn = getId().compareTo(other.getId());
      	}
      return rtn;
    } else
      if (other.hasValidXY())
        return 1;
      else {
        // Without coordinates, ids are compared number-aware, then by index in descending order,
        // then by site ascending; e.g. equal ids with index 2 here and 5 there give 5-2=3, so the
        // part with index 5 comes first.
        int rtn = NumberStringSorter.compareNumberStrings(getId(), other.getId());
        if (rtn == 0) 
          rtn = other.getIndex() - index;
        if (rtn == 0)
          return getSite_num() - other.getSite_num();
        else
          return rtn;
      }
  }

  /**
   * Key names returned by getKeyNames, in this order.
   */
  private static final transient String[] locFields = {"Id", "XLoc", "YLoc"};
  
  /**
   * -1 marks the hash as not yet computed, so a computed hash of exactly -1 is recalculated on
   * each call.
   */
  protected transient int hashCode = -1;
  
  /**
   * The <code>DataHolderType</code> instance that describes 
   * <code>DataHolder</code> methods for this Class.
   *
   * @see spry.model.DataHolderType
   */
  static transient DataHolderType dataHolder = new DataHolderType();
  static {
    // Describes this class's DataHolder layout; value, parent and sublist names are served from
    // here, while key names come from locFields.
    dataHolder.addParentName("LotInsertion");
    dataHolder.addKeyName("Id");
    dataHolder.addKeyName("XLoc");
    dataHolder.addKeyName("YLoc");
    dataHolder.addValueName("SoftBin");
    dataHolder.addValueName("HardBin");
    dataHolder.addValueName("Head");
    dataHolder.addValueName("Site");
    dataHolder.addSubListName("Test Results");
    dataHolder.addSubListName("Raw Records");
    dataHolder.addSubListName("DTR Records");
  }
  
  
  public int hashCode() {
    // Computed once from insertion, wafer, coordinates and id, then reused until a setter clears
    // the cache.
    if (hashCode == -1)
      hashCode = Objects.hash(insertion, wafer, getXLocation(), getYLocation(), getId());
    return hashCode;
  }

  public boolean equals(Object obj) {
    // Two parts are equal exactly when compareTo returns 0, which also depends on index and site
    // when coordinates are invalid.
    if (!(obj instanceof PartInsertion))
      return false;
    else 
      return compareTo((PartInsertion)obj) == 0;
  }
  
  public String toString() {
    // E.g. id "A7" at (3,4) gives "A7(3,4)"; a null id gives an empty prefix.
    StringBuffer buffer = new StringBuffer();
    buffer.append(getId() != null ? getId() : "");
    if (hasValidXY())
      buffer.append("(").append(getXLocation()).append(",")
            .append(getYLocation()).append(")");
    return buffer.toString();
  }

  // ----------------------------------------------------------------
  //   implement DataHolder methods
  // ----------------------------------------------------------------
  public Iterator<String> getKeyNames()
         throws UnsupportedOperationException {
	  return Iterators.forArray(locFields);
  }
  public Object getKey(String name)
         throws UnsupportedOperationException {
    // Coordinates come back as boxed shorts; an unknown name gives null and a null name throws
    // NullPointerException.
    if (name.equals("XLoc"))
      return getXLocation();
    if (name.equals("YLoc"))
      return getYLocation();
    if (name.equals("Id"))
      return getId();
    return null;
  }
  public void setKey(String name,
                     String value)
         throws UnsupportedOperationException {
    
  }
  public Iterator<String> getValueNames()
         throws UnsupportedOperationException {
    return dataHolder.getValueNames();
  }
  public Object getValue(String valueName)
         throws UnsupportedOperationException {
    if (valueName.equals("SoftBin"))
      return getSoftwareBin();
    if (valueName.equals("HardBin"))
      return getHardwareBin();
    if (valueName.equals("Head"))
      return getHead_num();
    // Yields 0xFF when no head/site or site number is set.
    if (valueName.equals("Site"))
      return getSite_num();
    return null;
  }
  public void setValue(String valueName,
                       String value)
         throws UnsupportedOperationException {
    
  }
  public Iterator<String> getParentNames()
         throws UnsupportedOperationException {
    return dataHolder.getParentNames();
  }
  public DataHolder getParent(String parentName)
         throws UnsupportedOperationException {
    if (parentName.equals("LotInsertion"))
      return getInsertion();
    return null;
  }
  public void setParent(String parentName,
                        DataHolder parent)
         throws UnsupportedOperationException {
    
  }
  public List<String> getSubListNames()
         throws UnsupportedOperationException {
    return dataHolder.getSubListNames();
  }
  public Iterable<? extends DataHolder> getSubList (String listName)
         throws UnsupportedOperationException {
    // Only "Test Results" is built; every other name, including the other registered sublists,
    // gives null.
    if (!listName.equals("Test Results"))
      return null;
    ArrayList<TestResult> resultsList = new ArrayList<TestResult>();
    if (getPartResultList() != null) {
    	ResultsForTest<PartInsertion, Test> partResults = getPartResultList().getResults(this);
    	// Wrapped per-condition results are flattened so each appears as its own entry; with no
    	// RecordList the list is empty.
    	for (TestResult tr: partResults.getResults()) {
  		  if (tr instanceof TestResultList) {
  		  	TestResultList trl = (TestResultList)tr;
  		  	for(TestResult wrappedResult: trl.getResults())
  		  		resultsList.add(wrappedResult);
  		  } else
  		  	resultsList.add(tr);
    	}
    }
    return resultsList;
  }
  // DataHolder (end)
  
  
  public Collection<Test> getFailedTests() {
    return failedTests;
  }
  public void setFailedTests(Collection<Test> failedTests) {
    this.failedTests = failedTests;
  }
  
  public Test getFirstFailedTest() {
    // The first test in the collection's own iteration order.
    if (failedTests == null || failedTests.isEmpty())
      return null;
    else
      return failedTests.iterator().next();
  }
  
  public void setTestConditionSets(Collection<TestConditionSet> values) {
    testConditionSets = values;
  }

  public Collection<TestConditionSet> getTestConditionSets() {
    return testConditionSets;
  }

  public boolean hasValidXY() {
    if (hasValidXY == null)
      determineValidXY();
    return hasValidXY.booleanValue();
  }

  public void setValidXY(boolean value) {
    hasValidXY = value;
  }
  
  public void determineValidXY() {
    // Short.MIN_VALUE in either coordinate marks the location as missing.
    if ( (getXLocation() == Short.MIN_VALUE) ||
         (getYLocation() == Short.MIN_VALUE) )
      hasValidXY = false;
    else
      setValidXY(true);
  }
  
  public boolean isFailed() {
    return isPartFailed();
  }
  
  public boolean isFailedInvalid() {
    return false;
  }

  public short getSite_num() {
    // 0xFF (255) is returned when no head/site or site number is available.
    if (headSite == null 
    		|| headSite.getSiteNumber() == null)
      return 0xFF;
    else
      return headSite.getSiteNumber().shortValue();
  }
  public void setSite_num(short value) {
    hashCode = -1;
    // The current head is kept, or 0 when none is set; with an insertion, the head/site object is
    // obtained from it rather than created here.
    short currentHead = headSite == null ? 0 : headSite.getHeadNumber().shortValue();
    if (insertion != null)
    	headSite = insertion.getHeadSite(currentHead, value, true);
    else
    	headSite = new TesterHeadSite(currentHead, value);
  }
  
  public short getHead_num(){
    return headSite.getHeadNumber().shortValue();
  }
  public void setHead_num(short value) {
    // Mirrors setSite_num: the current site is kept, or 0 when none is set.
    short currentSite = headSite == null ? 0 : headSite.getSiteNumber().shortValue();
    if (insertion != null)
    	headSite = insertion.getHeadSite(value, currentSite, true);
    else
    	headSite = new TesterHeadSite(value, currentSite);
  }
  
  public int getObservedTests() {
    return observedTests;
  }
  public void setObservedTests(int value) {
    observedTests = value;
  }
  
  public long getTestTime() {
    return test_t;
  }
  public void setTestTime(long value) {
    test_t = value;
  }
  
  public Wafer getWafer() {
    return wafer;
  }
  
  public void setWafer(Wafer wafer) {
    // A superseded part is un-superseded when it gets a wafer for the first time, or moves to a
    // different wafer and was not superseded by flag; e.g. moving from wafer 1 to wafer 2 without
    // the flag clears superseded.
    if (wafer != null &&
        isSuperseded() &&
        (this.wafer == null ||
         (!this.wafer.equals(wafer) && !isSupersededByFlag())) )
      setSuperseded(false);
    this.wafer = wafer;
    hashCode = -1;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }
  
  public void reassignId(String newId, boolean oldIdToDescription) {
    // Because getComment falls back to generated text, an id "5" with no description, valid XY or
    // abort becomes the fixed comment "Part id=5  5" before the new id is set.
    if (oldIdToDescription &&
        getId() != null &&
        !getId().isEmpty())
      setComment(getComment() == null ? 
   	             getId() :
   	             getComment() + " " + getId());
    setId(newId);
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String value) {
    serialNumber = value;
  }

  public int getFailedTestCount() {
    // A null collection counts as zero failures.
    if (failedTests == null)
      return 0;
    else
      return failedTests.size();
  }
}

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

public abstract class AbstractPartInsertion implements PartInsertion, Serializable { 
	
    private static final transient long serialVersionUID = 1L;

    static transient DataHolderType dataHolder;
	private static final transient String[] locFields = { "Id", "XLoc", "YLoc" };
	private transient TesterHeadSite headSite;      

	private transient HardBin hardwareBin = null;

	private transient SoftBin softwareBin = null;
	private transient int index = -1;
	private transient LotInsertion insertion;
	private transient int minResultIndex;
	private transient int maxResultIndex;
	private transient RecordList partResultList;
	private transient int maxMeasurementSites = 0;
	private transient boolean superseded = false;
	private transient boolean supersededByFlag = false;
	private transient boolean retested = false;
	private transient Collection<Test> failedTests;
	private transient Boolean hasValidXY = null;
	private transient Collection<TestConditionSet> testConditionSets = null;
	private transient int observedTests = 0;
	private long test_t = 0;
	private transient String description = null;
	private transient Wafer wafer = null;
	private transient String timestamp = null; // the timestamp for a record
	private transient String serialNumber = null;

	public AbstractPartInsertion() {
		minResultIndex = -1;
		maxResultIndex = -1;
		failedTests = null;
	}

	/**
	 * @return the insertion
	 */
	public LotInsertion getInsertion() {
		return insertion;
	}

	public void setInsertion(LotInsertion value) {
		hashCode = -1;
		insertion = value;
	}

	/**
	 * @return the maxMeasurementSites
	 */
	public int getMaxMeasurementSites() {
		return maxMeasurementSites;
	}

	/**
	 * @param maxMeasurementSites the maxMeasurementSites to set
	 */
	public void setMaxMeasurementSites(int maxMeasurementSites) {
		this.maxMeasurementSites = maxMeasurementSites;
	}

	public void changeResult(Test test, String newResultString, TestConditionSet tcs) {
		TestResult result = (TestResult) getResultForTest(test, tcs);
		if(result != null) {
			result.setResultString(newResultString);
			this.partResultList.changeResult(result, this);
		}

	}


	public void changeResult(Test test, String newResultString, int testSite) {
		MultiplePartParametricTestResult result = (MultiplePartParametricTestResult) getResultForTest(test);
		if(result != null) {
			result.setResultString(newResultString, testSite);
			this.partResultList.changeResult(result, this);
		}
	}

	public TestResult getResult(Test test) {
		return getResultForTest(test);
	}

	public TestResult getResultForTest(Test test) {
		if(partResultList == null) {
			return null;
		}
		return partResultList.getResultForPart(this, test);
	}
	public TestResult getResultForTest(Test test, TestConditionSet tcs) {
		TestResult tr = partResultList.getResultForPart(this, test);
		if(tr instanceof TestResultList) {
			for(TestResult nested : (Collection<TestResult>) ((TestResultList) tr).getResults()) {
				if(nested.getTestConditionN(0).equals(tcs)) {
					return nested;
				}
			}
		} 
		return tr;
	}

	@Override
	public abstract String getId();

	@Override
	public abstract void setId(String id);

	
	public RecordList getPartResultList() {
		return partResultList;
	}

	public void setPartResultList(RecordList value) {
		this.partResultList = value;
	}

	@Override
	public TesterHeadSite getHeadSite() {
		return headSite;
	}

	@Override
	public void setHeadSite(TesterHeadSite headSite) {
		this.headSite = headSite;
	}

	@Override
	public HardBin getHardwareBin() {
		return this.hardwareBin;
	}

	@Override
	public void setHardwareBin(HardBin hardwareBin) {
		this.hardwareBin = hardwareBin;
	}

	@Override
	public SoftBin getSoftwareBin() {
		return this.softwareBin;
	}

	@Override
	public void setSoftwareBin(SoftBin softwareBin) {
		this.softwareBin = softwareBin;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param value the index to set
	 */
	public void setIndex(int value) {
		hashCode = -1;
		this.index = value;
	}

	/**
	 * @return the superseded
	 */
	public boolean isSuperseded() {
		return superseded;
	}

	/**
	 * @param value the superseded to set
	 */
	public void setSuperseded(boolean value) {
		this.superseded = value;
	}


	public boolean isSupersededByFlag() {
		return supersededByFlag;
	}

	public void setSupersededByFlag(boolean value) {
		this.supersededByFlag = true;
		superseded = true;
	}

	/**
	 * @return the retested
	 */
	public boolean isRetestedPart() {
		return this.retested;
	}

	/**
	 * @param retested the retested to set
	 */
	public void setRetestedPart(boolean retested) {
		this.retested = retested;
	}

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

	/**
	 * @return the minResultIndex
	 */
	public int getMinResultIndex() {
		return minResultIndex;
	}

	/**
	 * @param minResultIndex the minResultIndex to set
	 */
	public void setMinResultIndex(int minResultIndex) {
		this.minResultIndex = minResultIndex;
	}

	/**
	 * @return the maxResultIndex
	 */
	public int getMaxResultIndex() {
		return maxResultIndex;
	}

	/**
	 * @param maxResultIndex the maxResultIndex to set
	 */
	public void setMaxResultIndex(int maxResultIndex) {
		this.maxResultIndex = maxResultIndex;
	}

	public String getDescription() {
		if(this.description != null) {
			return this.description;
		}
		StringBuilder description = new StringBuilder("Part id=");
		description.append(getId());
		if(hasValidXY()) {
			description.append(" x=");
			description.append(this.getXLocation());
			description.append(" y=");
			description.append(this.getYLocation());
		}
		description.append(" ");
		if(isPartTestingAborted()) {
			description.append("Aborted");
		}
		return description.toString();
	}
	public void setDescription(String value) {
		this.description = value;
	}

	public String getComment() {
		return getDescription();
	}
	
	public void setComment(String value) {
		setDescription(value);
	}

	
	private int compareShorts(short a, short b) {
		if(a < b) {
			return -1;
		} else if(a > b) {
			return 1;
		}
		return 0;
	}
	@Override
	public int compareTo(PartInsertion other) {
		if(other == null) {
			return -1;
		}
		// comparison order starts with insertion
		if(insertion != null && other.getInsertion() != null) {
			int cmp = insertion.compareTo(other.getInsertion());
			if(cmp != 0) {
				return cmp;
			}
		}
		// if one part doesn't have a wafer, the other one sorts earlier
		if(wafer == null) {
			if(other.getWafer() != null) {
				return 1;
			}
		} else {
			if(other.getWafer() == null) {
				return -1;
			}
			int cmp = wafer.compareTo(other.getWafer());
			if(cmp != 0) {
				return cmp;
			}
		}
		if(this.hasValidXY()) {
			if(!other.hasValidXY()) {
				return -1;
			}
			int rtn = compareShorts(getXLocation(), other.getXLocation());
			if(rtn == 0) {
				rtn = compareShorts(getYLocation(), other.getYLocation());
			}
			if(rtn == 0) {
				if(this.getId() == null) {
					if(other.getId() == null) {
						return 0;
					} else {
						return 1;
					}
				} else {
					if (other.getId() == null) {
						return -1;
					}				
					rtn = this.getId().compareTo(other.getId());
				}
			}
			return rtn;		
		} else if(other.hasValidXY()) {
			return 1;
		}
		int rtn = NumberStringSorter.compareNumberStrings(this.getId(), other.getId());
		if(rtn == 0) {
			rtn = other.getIndex()  - this.index;
		}
		if(rtn == 0) {
			return this.getSite_num() - other.getSite_num();
		}
		return rtn;
	}

	protected transient int hashCode = -1;
	static {
		dataHolder = new DataHolderType();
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
		if(hashCode == -1) {
			hashCode = Objects.hash(insertion, wafer, getXLocation(), getYLocation(), getId());
		}
		return hashCode;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof PartInsertion)) {
			return false;
		}
		if(compareTo((PartInsertion) obj) == 0) {
			return true;
		}
		return false;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append((getId() != null ? getId() : ""));
		if(hasValidXY()) {
			str.append("(").append(getXLocation()).append(",");
			str.append(getYLocation()).append(")");
		}
		return str.toString();
	}

	// Data Holder Interface
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return Iterators.forArray(locFields);
	}
	public Object getKey(String name) throws UnsupportedOperationException {
		if(name.equals("XLoc")) {
			return getXLocation(); 
		} else if (name.equals("YLoc")) {
			return getYLocation();
		} else if (name.equals("Id")) {
			return getId();
		}
		return null;
	}
	/**
	 * sets a key of the data holder; does nothing for parts
	 *
	 * @param name  name of the key to set
	 * @param value value to set the key with
	 * @throws UnsupportedOperationException
	 */
	public void setKey(String name, String value) throws UnsupportedOperationException {
	}
	/**
	 * valueNames   an iterator of value names associated
	 * with this descendant of DataHolder
	 * @return
	 * @throws UnsupportedOperationException
	 */
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return this.dataHolder.getValueNames();
	}
	/**
	 * a value associated with the name
	 *
	 * @param valueName
	 * @return the value associated with the name
	 * @throws UnsupportedOperationException
	 */
	public Object getValue(String valueName) throws UnsupportedOperationException {
		if(valueName.equals("SoftBin")) {
			return getSoftwareBin();
		} else if (valueName.equals("HardBin")) {
			return getHardwareBin();
		} else if (valueName.equals("Head")) {
			return getHead_num();
		} else if (valueName.equals("Site")) {
			return getSite_num();
		}
		return null;
	}
	/**
	 * sets a value of the data holder; does nothing for parts
	 *
	 * @param valueName name of the value to set
	 * @param value     value to set
	 * @throws UnsupportedOperationException
	 */
	public void setValue(String valueName, String value) throws UnsupportedOperationException {

	}
	/**
	 * gets parent names of this data holder
	 *
	 * @return
	 * @throws UnsupportedOperationException
	 */
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return this.dataHolder.getParentNames();
	}
	/**
	 * gets a parent data holder for the given parent name
	 *
	 * @param parentName name of a parent to get
	 * @return a parent data holder for the given parent name
	 * @throws UnsupportedOperationException
	 */
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		if(parentName.equals("LotInsertion")) {
			return getInsertion();
		}
		return null;
	}
	/**
	 * sets a parent data holder for the given parent name; does nothing for parts
	 *
	 * @param parentName name of a parent to set
	 * @param parent     parent data holder to set
	 * @throws UnsupportedOperationException
	 */
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {

	}
	/**
	 * sub list names
	 *
	 * @return the sub list names
	 * @throws UnsupportedOperationException
	 */
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return this.dataHolder.getSubListNames();
	}
	/**
	 * an iterator of sub lists from the given name
	 *
	 * @param listName name of the list
	 * @return list of sub lists
	 * @throws UnsupportedOperationException
	 */
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		if(!listName.equals("Test Results")) {
			return null;
		}
		ArrayList<TestResult> resultsList = new ArrayList<TestResult>();
		if(this.getPartResultList() != null) {
			ResultsForTest<PartInsertion, Test> partResults = this.getPartResultList().getResults(this);
			for(TestResult tr : (Collection<TestResult>) partResults.getResults())  {
				if(tr instanceof TestResultList) {
					TestResultList trl = (TestResultList) tr;
					for(TestResult wrappedResult : (Collection<TestResult>) trl.getResults()) {
						resultsList.add(wrappedResult);
					}
				} else {
					resultsList.add(tr);
				}
			}
			return resultsList;
		} 
		return resultsList;
	}

	public Collection<Test> getFailedTests() {
		return this.failedTests;
	}

	public void setFailedTests(Collection<Test> failedTests) {
		this.failedTests = failedTests;
	}

	public Test getFirstFailedTest() {
		if(this.failedTests == null || this.failedTests.isEmpty()) {
			return null;
		}
		return this.failedTests.iterator().next();
	}

	public void setTestConditionSets(Collection<TestConditionSet> values) {
		this.testConditionSets = values;
	}

	public Collection<TestConditionSet> getTestConditionSets() {
		return this.testConditionSets;
	}

	public boolean hasValidXY() {
		if(this.hasValidXY == null) {
			determineValidXY();
		}
		return hasValidXY;
	}
	
	public void setValidXY(boolean value) {
		this.hasValidXY = value;
	}
	
	public void determineValidXY() {
		if ((this.getXLocation() != -32768) &&
				(this.getYLocation() != -32768)) {
			// x and y coordinates are valid
			this.setValidXY(true);
		} else {
			// x and y coordinates are not valid
			hasValidXY = false;
		}
	}
	
	public boolean isFailed() {
		return this.isPartFailed();
	}
	
	public boolean isFailedInvalid() {
		return false;
	}

	
	/**
	 * @return the site number, 255 if not set
	 */
	public short getSite_num() {

		if((headSite == null) || (headSite.getSiteNumber() == null)) {
			return 255;
		}
		return headSite.getSiteNumber().shortValue();
	}

	/**
	 * @param sites the site number to set
	 */
	public void setSite_num(short sites) {
		hashCode = -1;
		short currentHead = (headSite == null) ? 0 : headSite.getHeadNumber().shortValue();
		if(insertion != null) {
			this.headSite = insertion.getHeadSite(currentHead, sites, true);
		} else {
			this.headSite = new TesterHeadSite(currentHead, sites);
		}
	}

	/**
	 * @return the head
	 */
	public short getHead_num() {
		return headSite.getHeadNumber().shortValue();
	}

	/**
	 * @param head the head to set
	 */
	public void setHead_num(short head) {
		short currentSite = (headSite == null) ? 0 : headSite.getSiteNumber().shortValue();
		if(insertion != null) {
			this.headSite = insertion.getHeadSite(head, currentSite, true);
		} else {
			this.headSite = new TesterHeadSite(head, currentSite);
		}
	}

	/**
	 * @return the observedTests
	 */
	public int getObservedTests() {
		return observedTests;
	}

	/**
	 * @param value the observedTests to set
	 */
	public void setObservedTests(int value) {
		this.observedTests = value;
	}

	/**
	 * @return the test_t
	 */
	public long getTestTime() {
		return test_t;
	}

	/**
	 * @param value the test_t to set
	 */
	public void setTestTime(long value) {
		this.test_t = value;
	}

	public Wafer getWafer() {
		return wafer;
	}

	public void setWafer(Wafer wafer) {
		if(wafer != null) {
			if(isSuperseded()) {
				if(this.wafer == null || (!this.wafer.equals(wafer) && !this.isSupersededByFlag())) {
					setSuperseded(false);
				}
			}
		}
		this.wafer =  wafer;
		hashCode = -1;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;

	}
	
	@Override
	public void reassignId(String newId, boolean oldIdToDescription) {
		if (oldIdToDescription && getId() != null && !getId().isEmpty()) {
			setComment(getComment() == null ? getId() : getComment() + " " + getId());
		}
		setId(newId);
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String value) {
		this.serialNumber = value;
	}

	public int getFailedTestCount() {
		if (this.failedTests == null) {
			return 0;
		}
		return this.failedTests.size();
	}
}

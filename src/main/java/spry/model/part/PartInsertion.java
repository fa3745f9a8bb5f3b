/*
 * Declares the contract for one tested part within a lot insertion: its identity text, die
 * coordinates with a validity flag, hardware and software bins, pass, fail, retest, abort and
 * supersede flags, tester head and site, per-test results and condition sets, timing, and owning
 * wafer and insertion. Implementations also take on ordering, serialization, and the data,
 * head-site, pass-fail and partition holder contracts. Test results are read per test, edited
 * through a result-change call, and summarized as counts and failed tests.
 */
package spry.model.part;

import java.io.Serializable;
import java.util.Collection;

import spry.model.DataHolder;
import spry.model.LotInsertion;
import spry.model.Partitionable;
import spry.model.PassFailHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.test.TestResult;
import spry.stdf.RecordList;

/**
 * Extending Comparable makes every implementation define an ordering between parts, and
 * Serializable means any object held by a part must itself be serializable for the part to be
 * serialized.
 */
public interface PartInsertion extends Comparable<PartInsertion>, Serializable,
		DataHolder, TesterHeadSiteHolder, PassFailHolder, Partitionable {

	/**
	 * Equals -32768, the smallest value a short can hold, so no other short coordinate equals it.
	 */
	static final short INVALID_COORDINATE = Short.MIN_VALUE;

	public String getId();

	public void setId(String id);

	public String getComment();

	public void setComment(String comment);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * Coordinates are shorts, so they range from -32768 to 32767, with the bottom value taken by
	 * INVALID_COORDINATE.
	 */
	public short getXLocation();

	public void setXLocation(short xLocation);

	public short getYLocation();

	public void setYLocation(short yLocation);

	/**
	 * Coordinate validity is a separate flag, so it is set independently of the x and y values.
	 */
	public boolean hasValidXY();

	public void setValidXY(boolean validXy);

	public int getIndex();

	public void setIndex(int index);

	public HardBin getHardwareBin();

	public void setHardwareBin(HardBin hbin);

	public SoftBin getSoftwareBin();

	public void setSoftwareBin(SoftBin sbin);

	public boolean isPartTestingAborted();

	public void setPartTestingAborted(boolean flag);

	public boolean isRetestedPart();

	public void setRetestedPart(boolean flag);

	public boolean isPartFailed();

	public void setPartFailed(boolean flag);

	public void setInsertion(LotInsertion insertion);

	public LotInsertion getInsertion();

	public int getMaxMeasurementSites();

	public void setMaxMeasurementSites(int count);

	public boolean isSuperseded();

	public void setSuperseded(boolean flag);

	public void setSupersededByFlag(boolean flag);

	public TesterHeadSite getHeadSite();

	public void setHeadSite(TesterHeadSite headSite);

	public TestResult getResultForTest(Test t);

	/**
	 * The new result is passed as text together with the condition set it belongs to.
	 */
	public void changeResult(Test t, String result, TestConditionSet set);

	public int getResultCount();

	public long getTestTime();

	public void setTestTime(long testTime);

	/**
	 * Gets a collection of tests that were reported as failing.
	 */
	public Collection<Test> getFailedTests();

	public void setTestConditionSets(Collection<TestConditionSet> set);

	public Collection<TestConditionSet> getTestConditionSets();

	public void setPartResultList(RecordList rl);

	public RecordList getPartResultList();

	public int getObservedTests();

	public void setObservedTests(int numObservedTests);

	public int getFailedTestCount();

	public Test getFirstFailedTest();

	public Wafer getWafer();

	public void setWafer(Wafer wafer);

	/**
	 * The force flag is passed alongside the new id.
	 */
	public void reassignId(String id, boolean force);

	public void setTimestamp(String timestamp);

	public String getTimestamp();

	public String getSerialNumber();

	public void setSerialNumber(String serialNumber);
}

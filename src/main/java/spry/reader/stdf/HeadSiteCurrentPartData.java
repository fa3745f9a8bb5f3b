package spry.reader.stdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.AbstractPartInsertion;

/**
 * State of the part being tested on one head/site, from its PIR to its PRR.
 */
class HeadSiteCurrentPartData {

	private int nextPartIndex = -1;
	private int resultCount = 0;
	private int minRecordIndex = -1;
	private int maxRecordIndex = -1;
	private Set<Test> failedTests = new LinkedHashSet<>();
	private Map<String, Long> testCounts = new HashMap<>();
	private int testSites = 0;
	private Short waferXLoc = null;
	private Short waferYLoc = null;
	private String waferId = null;
	private String waferLot = null;
	private String useId = null;
	private StringBuilder partSerial = null;
	private StringBuilder partTimestamp = null;
	private Set<TestConditionSet> testConditions = new LinkedHashSet<>();

	HeadSiteCurrentPartData() {
	}

	int getNextPartIndex() {
		return nextPartIndex;
	}

	void setNextPartIndex(int index) {
		nextPartIndex = index;
	}

	boolean hasUnsetPartIndex() {
		return nextPartIndex < 0;
	}

	/** @return the number of results seen since the part started */
	int getResultCount() {
		return resultCount;
	}

	/** @param recordIndex index of the result record in the file */
	void addTestResult(int recordIndex) {
		resultCount++;
		if (minRecordIndex < 0 || recordIndex < minRecordIndex) {
			minRecordIndex = recordIndex;
		}
		if (recordIndex > maxRecordIndex) {
			maxRecordIndex = recordIndex;
		}
	}

	void addFailedTest(Test t) {
		if (t != null) {
			failedTests.add(t);
		}
	}

	/**
	 * Count a result of the test (by number and name) and return how many there were before it in this part.
	 */
	long findExistingTestCount(long testNum, String name) {
		String key = testNum + "\u0000" + name;
		Long count = testCounts.get(key);
		long before = count == null ? 0 : count;
		testCounts.put(key, before + 1);
		return before;
	}

	/** @param sites number of results in an MPR of this part */
	void setTestSites(int sites) {
		if (sites > testSites) {
			testSites = sites;
		}
	}

	Set<TestConditionSet> getTestConditions() {
		return testConditions;
	}

	Short getWaferXLoc() {
		return waferXLoc;
	}

	void setWaferXLoc(short x) {
		waferXLoc = x;
	}

	Short getWaferYLoc() {
		return waferYLoc;
	}

	void setWaferYLoc(short y) {
		waferYLoc = y;
	}

	String getWaferId() {
		return waferId;
	}

	void setWaferId(String id) {
		waferId = id;
	}

	String getWaferLot() {
		return waferLot;
	}

	void setWaferLot(String lot) {
		waferLot = lot;
	}

	String getUseId() {
		if (useId == null && partSerial != null) {
			return partSerial.toString();
		}
		return useId;
	}

	void setUseId(String id) {
		useId = id;
	}

	/** Serial-id tests: the values of the part's serial id tests are joined in test order. */
	void addToPartSerial(String s) {
		partSerial = append(partSerial, s);
	}

	void addToPartTimestamp(String s) {
		partTimestamp = append(partTimestamp, s);
	}

	private static StringBuilder append(StringBuilder sb, String s) {
		if (s == null) {
			return sb;
		}
		if (s.endsWith(".0")) {
			s = s.substring(0, s.length() - 2);
		}
		if (sb == null) {
			return new StringBuilder(s);
		}
		return sb.append('_').append(s);
	}

	String getUseTimestamp() {
		return partTimestamp == null ? null : partTimestamp.toString();
	}

	/** Copy the failed tests, the part index and the range of result records into the part. */
	void copyIntoPartInsertion(AbstractPartInsertion part) {
		List<Test> failed = new ArrayList<>(failedTests);
		part.setFailedTests(failed);
		part.setIndex(nextPartIndex);
		part.setMinResultIndex(minRecordIndex);
		part.setMaxResultIndex(maxRecordIndex);
		if (testSites > part.getMaxMeasurementSites()) {
			part.setMaxMeasurementSites(testSites);
		}
	}

	/** Forget the part, ready for the next one on this head/site. */
	void reset() {
		nextPartIndex = -1;
		resultCount = 0;
		minRecordIndex = -1;
		maxRecordIndex = -1;
		failedTests = new LinkedHashSet<>();
		testCounts.clear();
		testSites = 0;
		waferXLoc = null;
		waferYLoc = null;
		waferId = null;
		waferLot = null;
		useId = null;
		partSerial = null;
		partTimestamp = null;
		testConditions = new LinkedHashSet<>();
	}
}

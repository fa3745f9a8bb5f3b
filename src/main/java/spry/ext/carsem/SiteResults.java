package spry.ext.carsem;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.model.Test;
import spry.model.test.TestResult;

/**
 * Back-to-back data of one site: the parts in test order, per test and part the result, the previous
 * result of each test and the range {range, min, max} of each test's deltas.
 */
public class SiteResults {
	Short site;
	Map<String, PartResult> partResults = new LinkedHashMap<>();
	Map<Test, TestResult> prevResult = new LinkedHashMap<>();
	Map<Test, float[]> testRanges = new LinkedHashMap<>();

	private final double btbRejectLevel;
	private final Table<Long, String, BtbTestFilterRule> rules;
	private final List<String> siteParts = new ArrayList<>();
	private final Set<String> sitePartSet = new HashSet<>();
	private final Set<Test> tests = new LinkedHashSet<>();
	private final Map<Test, Map<String, B2bResult>> results = new LinkedHashMap<>();
	private final Set<Test> doubleUnitTests = new LinkedHashSet<>();

	public SiteResults(Short site, double btbRejectLevel, Table<Long, String, BtbTestFilterRule> rules) {
		this.site = site;
		this.btbRejectLevel = btbRejectLevel;
		this.rules = rules;
	}

	/** Adds the part once, in the order seen. */
	public void addSitePart(String partId) {
		if (sitePartSet.add(partId)) {
			siteParts.add(partId);
		}
	}

	public List<String> getSiteParts() {
		return siteParts;
	}

	public Collection<Test> getTests() {
		return tests;
	}

	public void addTestIfNew(Test test) {
		tests.add(test);
	}

	public void addB2bValue(Test test, String partId, B2bResult result) {
		results.computeIfAbsent(test, t -> new LinkedHashMap<>()).put(partId, result);
	}

	/** @return part id to result of the test, or null if it has none */
	public Map<String, B2bResult> getTestResults(Test test) {
		return results.get(test);
	}

	public B2bResult getResult(Test test, String partId) {
		Map<String, B2bResult> row = results.get(test);
		return row == null ? null : row.get(partId);
	}

	/** The reject level of the test's rule, or the default one. */
	public double getRejectLevel(Test test) {
		BtbTestFilterRule rule = rules == null || test.getName() == null ? null : rules.get(test.getNumber(), test.getName());
		if (rule != null && rule.actualBtbRejectLevel != null) {
			return rule.actualBtbRejectLevel.doubleValue();
		}
		return btbRejectLevel;
	}

	public void setTestHasDoubleUnit(Test test) {
		doubleUnitTests.add(test);
	}
}

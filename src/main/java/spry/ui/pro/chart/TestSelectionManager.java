package spry.ui.pro.chart;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.SanityLimit;
import spry.ui.util.TestSelectionTableModel;

public class TestSelectionManager {
	private static TestSelectionManager instance = null;

	// Maps Datastore to the list of tests selected for it
	private Map<Integer, List<Test>> lastTestLists = Maps.newHashMap();
	// Map Datastore to list of tests with Y value selected for it
	private Map<Integer, List<Test>> lastYTests = null;
	// Map Datastore to a map of sanity limits for each test for it
	private Map<Integer, Map<Test, SanityLimit>> lastSanityLimits = Maps.newHashMap();
	
	private Logger logger = Logger.getLogger("spry.ui");

	public static TestSelectionManager getInstance() {
		if (null == instance) instance = new TestSelectionManager();
		return instance;
	}

	private TestSelectionManager() {
	}

	public TestSelectionTableModel getLastTestsModel(DataStore ds) {
		return getLastTestsModel(ds, null, true);
	}

	public TestSelectionTableModel getLastTestsModel(DataStore ds,
			Predicate<BasicSummary<?>> testFilter,
			boolean parametricOnly) {
		List<Test> lastTests = null;
		if ((null != ds) && (PartTestChart.lastDS == ds)) {
			// Datastore hasn't changed since last visit, propose last test list
			lastTests = getLastTests(ds);
		}

		TestSelectionTableModel testList = new TestSelectionTableModel(ds, testFilter, parametricOnly);
		testList.setPreviousSelections(lastTests);
		return testList;
	}

	/*
	 * Get the last set of tests for the data store
	 */
	public List<Test> getLastTests(DataStore ds) {
		if (null == ds) return null;
		List<Test> tests = lastTestLists.get(System.identityHashCode(ds));
		return tests;
	}

	/*
	 * Save a pool set of tests for the datastore
	 */
	public void setLastTests(DataStore ds, List<Test> tests) {
		if ((null == ds) || (null == tests)) return;
		lastTestLists.put(System.identityHashCode(ds), tests);
	}

	/*
	 * Remove the previous selected list, generally used when selecting new
	 * Datastore
	 */
	public List<Test> removeLastTests(DataStore ds) {
		if (null == ds) return null;
		return lastTestLists.remove(System.identityHashCode(ds));
	}

	/*
	 * Remove the previous selected list, generally used when selecting new
	 * Datastore
	 */
	public List<Test> removeLastYTests(DataStore ds) {
		if ((null != ds) && (null != lastYTests)) {
			return lastYTests.remove(System.identityHashCode(ds));
		}

		return null;
	}

	/*
	 * Get the last selected list for the Y tests
	 */
	public List<Test> getLastYTests(DataStore ds) {
		if ((null != ds) && (null != lastYTests)) {
			return lastYTests.get(System.identityHashCode(ds));
		}
		return null;
	}

	/*
	 * Save a pool set of tests for the datastore
	 */
	public void setLastYTests(DataStore ds, List<Test> tests) {
		if (null == ds) return;
		if (null == lastYTests) {
			lastYTests = Maps.newHashMap();
		}
		lastYTests.put(System.identityHashCode(ds), tests);
	}

	/*
	 * Save the sanity limits for the datastore
	 */
	public void setLastSanityLimits(DataStore ds, Map<Test, SanityLimit> sanityLimits) {
		if ((null != ds) && (null != sanityLimits)) {
			lastSanityLimits.put(System.identityHashCode(ds), sanityLimits);
		}
	}

	public Map<Test, SanityLimit> getLastSanityLimits(DataStore ds) {
		if (null != ds) {
			return lastSanityLimits.get(System.identityHashCode(ds));
		}
		return null;
	}

	public void removeLastSanityLimits(DataStore ds) {
		if (null != ds) {
			lastSanityLimits.remove(System.identityHashCode(ds));
		}
	}

	public void clearDataStore(DataStore ds) {
		removeLastSanityLimits(ds);
		removeLastTests(ds);
		removeLastYTests(ds);
	}

}

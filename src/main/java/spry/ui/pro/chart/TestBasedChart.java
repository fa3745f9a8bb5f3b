/*
 * Contract for charts drawn per selected test, plus default methods that drive the drawing.
 * drawTests walks the tests, and makeChartsForTestIncludingPin partitions each test's results,
 * optionally splitting a multi-pin test into per-pin tests. getChartsForOneTest then applies the
 * chart maker to each result set. The partitioner, chart maker and panel maker are passed in by
 * the implementing chart. finishTest is called after each test with the finished and expected
 * counts.
 */
package spry.ui.pro.chart;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;

import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.MultipleParametricTest;
import spry.model.test.NumericResult;
import spry.model.test.SimpleTestResult;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;
import spry.ui.util.TestSelectionTableModel;

/**
 * A chart drawn for tests the user selects.
 */
public interface TestBasedChart extends DataStoreChart {

	void setTests(List<Test> tests);

	Collection<Test> getTests();

	void getTestsFromUser(TestSelectionTableModel tm, BasicSummaryList<?> bsl, Collection<String> testConditions,
			PartResultHolder prh, Consumer<ChartDefinitionDialog> runFromDialog);

	void setValuesFromDialog(ChartDefinitionDialog dialog);

	boolean allowNonParametricTests();

	boolean isDrawPinsAsTests();

	/** Listens to "PROGRESS" (percent) and "finished" while tests are drawn. */
	void setPropertyListener(PropertyChangeListener l);

	void finishTest(Test t, long finishedCount, long expectedCount);

	/**
	 * Draw the charts of each test (and of each pin when pins are drawn as tests) and add their panels.
	 *
	 * @return the panels
	 */
	default List<JComponent> drawTests(Map<PartInsertion, String> partPartition, List<Test> tests,
			List<JComponent> panels,
			BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> partitioner,
			BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker,
			BiFunction<ChartOutput, Test, JPanel> panelMaker) {
		if (panels == null) {
			panels = new ArrayList<>();
		}
		if (tests == null) {
			return panels;
		}
		// Counts finished tests for finishTest, which is called after every test, even one that
		// drew nothing, so the count reaches tests.size().
		long finished = 0;
		for (Test test : tests) {
			List<ChartOutput> charts = makeChartsForTestIncludingPin(partPartition, test, partitioner, chartMaker);
			for (ChartOutput chart : charts) {
				// The panel is made for the test stored on the chart, which is a pin test when
				// pins are split; if none is stored, the loop's test is used.
				JPanel panel = panelMaker.apply(chart, chart.getTest() == null ? test : chart.getTest());
				if (panel != null) {
					panels.add(panel);
				}
			}
			finishTest(test, ++finished, tests.size());
		}
		return panels;
	}

	/**
	 * Make the charts for one test. A multi-pin test is split into one test per pin when
	 * {@link #isDrawPinsAsTests()}.
	 */
	default List<ChartOutput> makeChartsForTestIncludingPin(Map<PartInsertion, String> partPartition, Test test,
			BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> partitioner,
			BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker) {
		List<ChartOutput> charts = new ArrayList<>();
		if (test == null) {
			return charts;
		}
		List<Map<String, GroupResults>> allResultSets = partitioner.apply(partPartition, test);
		if (allResultSets == null) {
			return charts;
		}
		if (isDrawPinsAsTests() && test instanceof MultipleParametricTest) {
			MultipleParametricTest mpt = (MultipleParametricTest) test;
			// The pin count is the largest number of values any single result holds across all
			// sets; results with 3 and 5 values give 5 pins.
			int pinCount = 0;
			for (Map<String, GroupResults> set : allResultSets) {
				for (GroupResults gr : set.values()) {
					for (NumericResult r : gr.getResults()) {
						pinCount = Math.max(pinCount, r.getResultCount());
					}
				}
			}
			for (int pin = 0; pin < pinCount; pin++) {
				Test pinTest = mpt.getPinSpecificTestForRawIndex(pin);
				List<Map<String, GroupResults>> pinSets = new ArrayList<>();
				for (Map<String, GroupResults> set : allResultSets) {
					Map<String, GroupResults> pinSet = new LinkedHashMap<>();
					for (Map.Entry<String, GroupResults> e : set.entrySet()) {
						GroupResults pinResults = new GroupResults();
						// The whole group's filtered count is carried over unchanged to each
						// per-pin group.
						pinResults.setFilteredCount(e.getValue().getFilteredCount());
						for (NumericResult r : e.getValue().getResults()) {
							// Results with fewer values than this pin index add nothing for this
							// pin.
							if (r.getResultCount() > pin) {
								float value = r.getResultN(pin);
								if (r instanceof TestResult) {
									TestResult tr = (TestResult) r;
									Float low = pinTest.getLowLimit();
									Float high = pinTest.getHighLimit();
									// Pass/fail is recomputed from the pin test's limits,
									// inclusive and open where a limit is null. With low 1.0 and
									// high 2.0, a value of 2.0 passes and 2.01 fails.
									boolean passed = (low == null || value >= low) && (high == null || value <= high);
									pinResults.addResult(new SimpleTestResult(pinTest, tr.getPart(), value, passed));
								} else {
									// Results that are not TestResults get no part and no
									// pass/fail state.
									pinResults.addResult(new SimpleTestResult(pinTest, null, value, null));
								}
							}
						}
						// Groups and sets left empty for this pin are dropped, so the chart maker
						// never sees them.
						if (pinResults.size() > 0) {
							pinSet.put(e.getKey(), pinResults);
						}
					}
					if (!pinSet.isEmpty()) {
						pinSets.add(pinSet);
					}
				}
				int before = charts.size();
				getChartsForOneTest(charts, pinSets, chartMaker, pinTest);
				// Only the charts just added for this pin are tagged, by taking the sublist past
				// the earlier size.
				charts.subList(before, charts.size()).forEach(c -> c.setTest(pinTest));
			}
		} else {
			int before = charts.size();
			getChartsForOneTest(charts, allResultSets, chartMaker, test);
			charts.subList(before, charts.size()).forEach(c -> c.setTest(test));
		}
		return charts;
	}

	/** Make one chart per result set (one set per chart when each group gets its own chart). */
	default void getChartsForOneTest(List<ChartOutput> charts, List<Map<String, GroupResults>> allResultSets,
			BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker, Test test) {
		for (Map<String, GroupResults> groupResults : allResultSets) {
			ChartOutput chart = chartMaker.apply(groupResults, test);
			// A null from the chart maker, e.g. for a functional test or a scatter plot without Y
			// tests, is skipped.
			if (chart != null) {
				charts.add(chart);
			}
		}
	}
}

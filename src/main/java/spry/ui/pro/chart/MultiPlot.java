/*
 * Combines several sub-charts into one chart object that shares one data store and one set of
 * top-level settings. A list of chart names becomes sub-charts, and draw sorts them into a
 * statistics table, charts that need no tests, and test-based charts. Test-based PartTestChart
 * sub-charts get this object's settings copied in; those allowing group-by-test get one multi-test
 * chart when grouping includes test, scatter plots get all tests at once, and the rest get one
 * chart per selected test. Capability queries answer true if any sub-chart does, and every
 * returned component carries its chart's size in a "SIZE" client property.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;
import spry.util.GroupingOptions;

/** One plot that draws many other plots. */
public class MultiPlot extends PartTestChart {
	
	/**
	 * Sub-charts set by the constructor; setDataStore and draw check for null before using it.
	 */
	Collection<DataStoreChart> subPlots;
	
	/**
	 * Each name is built with no tests, and names for which makeChart returns null are dropped; if
	 * none survive, null is returned instead of an empty MultiPlot, so two names where one yields
	 * null give a plot over one chart.
	 */
	public static MultiPlot makePlot(List<String> chartNames, DataStore ds) {
		List<DataStoreChart> charts = Lists.newArrayList();
		for(String chartName : chartNames) {
			DataStoreChart chart = CreateChartAction.makeChart(null, chartName, (List<Test>) null);
			if(chart != null) {
				charts.add(chart);
			}
		}
		if(charts.size() > 0) {
			MultiPlot plot = new MultiPlot(ds, charts);
			return plot;
		}
		return null;
	}
	
	public MultiPlot(DataStore ds, Collection<DataStoreChart> plots) {
		super(null, null);
		subPlots = plots;
		setDataStore(ds);
	}
	
	@Override
	public void setDataStore(DataStore ds) {
		this.ds = ds;
		if(subPlots != null) {
			for(DataStoreChart chart : subPlots) {
				chart.setDataStore(ds);
			}
		}
	}

	@Override
	public void getChartsForOneTest(List<ChartOutput> charts, List<Map<String, GroupResults>> allResultSets,
			BiFunction<Map<String, GroupResults>, Test, ChartOutput> chartMaker, Test test) {
		// For each test-based sub-chart, makes one chart per result set; null outputs are logged
		// and skipped, and the cast requires every test-based sub-chart to be a PartTestChart.
		for(DataStoreChart dsc : subPlots) {
			if(dsc.needsTests()) {
				for(Map<String, GroupResults> groupResults : allResultSets) {
					PartTestChart ptc = (PartTestChart) dsc;
					ChartOutput chart = ptc.makeOneChart(groupResults, test);
					if(chart != null) {
						charts.add(chart);
					} else {
						Logger.getLogger("spry.ui").info("No usable results were found for " + test);
					}
				}
			}
		}
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		// Sub-charts produce the output, so this object makes no chart of its own.
		return null;
	}


	@Override
	public List<JComponent> draw(final DataStore ds) {
		// With no sub-charts this returns null, not an empty list.
		if(subPlots == null) {
			return null;
		}
		List<JComponent> charts = Lists.newArrayList();
		List<DataStoreChart> remainingTypes = Lists.newArrayList();
		TestStatisticsTable tst = null;
		List<DataStoreChart> nonTestCharts = Lists.newArrayList();
		// First pass only sorts sub-charts; drawing order is statistics table, then test-free
		// charts, then test-based ones.
		for(DataStoreChart chart : subPlots) {
			
			// A custom wafer map proxy is replaced by a map defined for this data store;
			// it is skipped if none is defined
			if(chart instanceof CustomWaferMapProxy) {
				chart = ChartHelper.defineCustomWaferMap(ds);
				if(chart == null) {
					continue;
				}
			}
			
			if(!chart.needsTests()) {
				nonTestCharts.add(chart);
				continue;
			}
			// If several statistics tables are present, only the last one seen is kept and drawn.
			if(chart instanceof TestStatisticsTable) {
				tst = (TestStatisticsTable) chart;
				continue;
			}
			remainingTypes.add(chart);
		}
		
		// The user is asked for tests only when some drawn sub-chart needs them and none are
		// selected yet.
		if((tst != null || remainingTypes.size() > 0) && (tests == null || tests.size() == 0)) {
			getTestsFromUser();
		}
		if(tst != null) {
			tst.setTests(tests);
			addCharts(tst, charts, tst.draw(ds));
		}
		for(DataStoreChart nonTestChart : nonTestCharts) {
			addCharts(nonTestChart, charts, nonTestChart.draw(ds));
		}
		
		/*
		 * All charts that require selecting a single test or
		 * selecting multiple tests.
		 */
		for(DataStoreChart chart : remainingTypes) {
			// Groups reach any sub-chart that allows them, but the settings below reach only
			// PartTestChart instances.
			if(chart.allowsGroups()) {
				chart.setGroups(groupingFields);
			}
			if(!(chart instanceof PartTestChart)) {
				continue;
			}
			PartTestChart ptc = (PartTestChart) chart;
			
			/* Copy all top level settings such as groupings */
			ptc.separateChartPerGroup = separateChartPerGroup;
			ptc.sequentialGroupsChoice = sequentialGroupsChoice;
			ptc.drawLimits = drawLimits;
			ptc.drawPatLimits = drawPatLimits;
			ptc.drawStatsOnChart = drawStatsOnChart;
			ptc.applySanityLimits = applySanityLimits;
			// Sanity limits are cleared on the sub-chart when not applied, so stale limits from a
			// previous draw are not used.
			if(applySanityLimits) {
				ptc.sanityLimits = sanityLimits;
			} else {
				ptc.sanityLimits = null;
			}
			
			if(ptc.allowsRangedBins()) {
				ptc.binSpecChoice = binSpecChoice;
			}
			ptc.lineFittingTechnique = lineFittingTechnique;
			ptc.drawNormalDist = drawNormalDist;
			ptc.labelGroups = labelGroups;
			ptc.xLabel = xLabel;
			ptc.yLabel = yLabel;
			ptc.onePlotAtATime = onePlotAtATime;
			ptc.groupFieldValues = groupFieldValues;
			ptc.transformFunction = transformFunction;
			ptc.setExcludedParts(getExcludedParts());
			ptc.drawPinsAsTests = drawPinsAsTests;
			ptc.graphLabel = graphLabel;
			ptc.yTests = yTests;
		}
		
		/* See if any charts could be created grouped by tests */
		if(groupingFields != null && groupingFields.contains(GroupingOptions.test)) {
			for(DataStoreChart chart : subPlots) {
				if(chart instanceof PartTestChart && chart.needsTests() && chart.allowsGroupByTest()) {
					PartTestChart ptc = (PartTestChart) chart;
					ptc.setTests(tests);
					addCharts(ptc, charts, ptc.makeMultiTestChart(groupingFields.contains(GroupingOptions.testPF), ds));
					// Removing the chart here keeps it out of the per-test loop and the
					// scatter-plot pass below.
					remainingTypes.remove(chart);
				}
			}
		}
		
		/* Draw one chart per test type */
		if(tests != null) {
			// Each selected test gets its own set of single-test charts, in test order.
			for(Test test : tests) {
				makeChartsForTest(test, remainingTypes, charts);
			}
		}
		
		/*
		 * Scatter plots draw multiple tests only, but are
		 * not affected by the group by test parameter.
		 */
		remainingTypes.stream().filter(c -> c instanceof ScatterPlot).forEach(c -> {
			// Scatter plots are skipped by makeChartsForTest and drawn once here with the full
			// test list.
			ScatterPlot sp = (ScatterPlot) c;
			sp.setTests(tests);
			addCharts(sp, charts, sp.draw(ds));
		});
		
		return charts;
	}
	
	private void makeChartsForTest(Test test, List<DataStoreChart> remainingTypes, List<JComponent> charts) {
		// Every sub-chart is drawn for just this test.
		List<Test> testList = ImmutableList.of(test);
		// A linked map keeps the sub-charts in drawing order for the related-chart users.
		Map<DataStoreChart, List<JComponent>> chartChartLists = Maps.newLinkedHashMap();
		for(DataStoreChart chart : remainingTypes) {
			if(chart instanceof PartTestChart) {
				PartTestChart ptc = (PartTestChart) chart;
				
				// Scatter plots are drawn separately
				if(chart instanceof ScatterPlot) {
					continue;
				}
				ptc.setTests(testList);
				List<JComponent> chartList = ptc.makeSingleTestChart();
				chartChartLists.put(ptc, chartList);
				addCharts(ptc, charts, chartList);
			}
		}
		// Only after all charts for this test exist are they handed to related-chart users, so
		// each sees the full set.
		remainingTypes.stream()
				.filter(ch -> ch instanceof RelatedChartUser)
				.forEach(ch -> ((RelatedChartUser) ch).setRelatedCharts(chartChartLists, test));
	}
	
	/** This method adds each JComponent to the return list, and also stores the chart's size
	 *  in the component's "SIZE" client property. */
	private void addCharts(DataStoreChart chart, List<JComponent> allPanels, List<JComponent> newPanels) {
		// A sub-chart that drew nothing adds no panels.
		if(newPanels == null) {
			return;
		}
		for(JComponent newPanel : newPanels) {
			newPanel.putClientProperty("SIZE", chart.getChartSize());
			allPanels.add(newPanel);
		}
		
	}
	
	@Override
	public boolean needsTests() {
		boolean needs = false;
		// True as soon as any sub-chart needs tests; later ones are not checked.
		Iterator<DataStoreChart> it = subPlots.iterator();
		while(!needs && it.hasNext()) {
			DataStoreChart chart = it.next();
			needs = chart.needsTests();
		}
		return needs;
	}
		
	@Override
	public boolean allowsGroups() {
		boolean needs = false;
		Iterator<DataStoreChart> it = subPlots.iterator();
		while(!needs && it.hasNext()) {
			DataStoreChart chart = it.next();
			needs = chart.allowsGroups();
		}
		return needs;
	}
	
	/**
	 * Shared any-match check: stops at the first sub-chart for which the function gives true,
	 * false when there are no sub-charts.
	 */
	private boolean checkAttributeNeeds(Function<DataStoreChart, Boolean> needsCheck) {
		boolean needs = false;
		Iterator<DataStoreChart> it = subPlots.iterator();
		while(!needs && it.hasNext()) {
			DataStoreChart chart = it.next();
			needs = needsCheck.apply(chart);
		}
		return needs;
	}
	
	@Override
	public boolean drawsLimits() {
		boolean needs = false;
		Iterator<DataStoreChart> it = subPlots.iterator();
		while(!needs && it.hasNext()) {
			DataStoreChart chart = it.next();
			needs = chart.drawsLimits();
		}
		return needs;
	}

	@Override
	public boolean allowSequentialGroups() {
		return checkAttributeNeeds((c) -> (c.allowSequentialGroups()));
	}
	
	@Override
	public boolean allowsDrawStats() {
		return checkAttributeNeeds((c) -> (c.allowsDrawStats()));
	}

	@Override
	public boolean allowsLineFitting() {
		return checkAttributeNeeds((c) -> (c.allowsLineFitting()));
	}

	@Override
	public boolean allowsGroupByTest() {
		return checkAttributeNeeds((c) -> (c.allowsGroupByTest()));
	}

	@Override
	public boolean allowsRangedBins() {
		return checkAttributeNeeds((c) -> (c.allowsRangedBins()));
	}

	@Override
	public boolean isNeedsYTestTable() {
		return checkAttributeNeeds((c) -> (c.isNeedsYTestTable()));
	}

	@Override
	protected ChartPanel drawOnePanel(ChartOutput chart, Test test) {
		return null;
	}


	@Override
	public String getTypeName() {
		// Joins the sub-chart type names in order, for example "A + B" for two sub-charts.
		return subPlots.stream().map((c)->(c.getTypeName())).collect(Collectors.joining(" + "));
	}


}

/*
 * Builds histogram charts of numeric test results, with one bar series per result group.
 * makeOneChart handles a single test and makeMultiTestChart puts every test into one chart; both
 * pass group results to makeDataset. makeDataset scales each value, collects per-group statistics
 * and picks a bin list through getBins according to binSpecChoice. drawOneChart then turns the
 * dataset and summaries into a JFreeChart with test limits, optional normal curves and optional
 * statistics text. Inherited settings (axis labels, drawNormalDist, drawStatsOnChart,
 * binSpecChoice, graphLabel) steer each of these steps.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramBin;
import org.jfree.data.statistics.HistogramDataset;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.FixedStatsSummary;
import spry.util.Pair;

public class PartTestHistogram extends PartTestChart {

	public PartTestHistogram(DataStore dataStore, List<Test> tests) {
		super(dataStore, tests);
	}

	/**
	 * Requires dataset.first to be a BinListHistogramDataset whenever normal curves are drawn,
	 * because the curve scaling reads the bin list of series 0.
	 */
	private ChartOutput drawOneChart( Pair<HistogramDataset, Map<String, StatisticalSummary>> dataset, String title, List<Test> tests) {
		JFreeChart chart = ChartFactory.createHistogram(title,
				"Test Result", null, dataset.first(), PlotOrientation.VERTICAL, true, // legend?
				true, // tooltips?
				false // URLs?
				);

		chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));
		
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
		plot.setForegroundAlpha(0.85f);

		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		// make sure this is not a lot of decimal places
		yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		if (yLabel != null)
			yAxis.setLabel(yLabel);

		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);

		if (xLabel != null) {
			NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
			xAxis.setLabel(xLabel);
		}
		// flat bars
		renderer.setBarPainter(new StandardXYBarPainter());
		// disable bar shadows...
		renderer.setShadowVisible(false);
		for (int i = 0; i < dataset.first.getSeriesCount(); i++)
			renderer.setSeriesItemLabelsVisible(i, Boolean.TRUE);

		// Draw any limits that are set for tests:
		drawAllTestLimits(tests, plot, false);

		// Curve series indices start after the histogram series, one per summary entry; with two
		// groups and a Total summary the curves get indices 2, 3 and 4.
		int i = dataset.first.getSeriesCount();
		if (drawNormalDist) {
			if (dataset.first.getSeriesCount() > 0) {
				for (Map.Entry<String, StatisticalSummary> groupStats : dataset.second.entrySet()) {
					StatisticalSummary stats = groupStats.getValue();
					// The last numeric argument is the value range divided by the bin count of
					// series 0; for min 0, max 10 and 5 bins it is 2.0, and that same series 0
					// count is used for every group.
					ChartHelper.addGaussianCurve(plot, stats.getMean(), stats.getStandardDeviation(), (int) stats.getN(), i,
							stats.getMin(), stats.getMax(),
							(stats.getMax() - stats.getMin()) / ((BinListHistogramDataset) dataset.first).getBins(0).size(), groupStats.getKey());
					i++;
				}
			}
			else
				logger.warning("No series in histogram dataset");
		}

		// apply the current theme to the finished chart
		ChartUtilities.applyCurrentTheme(chart);

		// Only FixedStatsSummary entries are kept, which makeDataset creates only when
		// drawStatsOnChart is set; each entry's failure count is copied into its BasicSummary, and
		// the text is drawn against the first test only.
		if (drawStatsOnChart) {
			// when drawing stats, all the summaries are FixedStatsSummary
			Map<String, BasicSummary<String>> groupBs = dataset.second().entrySet().stream()
					.filter(e -> e.getValue() instanceof FixedStatsSummary)
					.collect(Collectors.toMap(e -> e.getKey(), e -> new BasicSummary<>(e.getValue())));
			groupBs.values().forEach(bs -> bs.setFailures(((FixedStatsSummary) bs.getStats()).getKnownFails()));
			drawStatsOnChart(tests.get(0), chart, groupBs);
		}
		return ChartOutput.getJFreeOutput(chart);
	}

	/**
	 * Splits [min, max] into the given number of bins, scales each result with the test result
	 * scaler, and increments the count of the bin its scaled value falls in.
	 */
	private List<HistogramBin> getBins(double min, double max, int bins, Iterable<? extends NumericResult> results) {
		TestResultScaler trs = getTestResultScaler();
		List<HistogramBin> binList = BinListHistogramDataset.makeBins(min, max, bins);
		for (NumericResult tr : results) {
			Double d = trs.apply(tr);
			binList.get(BinListHistogramDataset.getBinIndex(d, min, max, bins)).incrementCount();
		}
		return binList;
	}

	// find the optimal histogram bin by looking for the "best" bin that keeps bin
	// behavior stable => least bin to bin variation
	private List<HistogramBin> getOptimalCount(Collection<? extends NumericResult> results, double min, double max) {
		// minBins is floor(2 * n^(1/3)), raised to at least 4, and maxBins is three times that,
		// capped at n; for n = 1000 this gives 19 to 57, and for n = 10 it gives 4 to 10, so
		// counts 4 through 9 are tried.
		int resultsCount = results.size();
		// calc the min bins and max bins, starting with assuming a normal distribution
		int minBins = (int) Math.floor(2 * Math.pow(resultsCount, 0.3333));
		// have a minimal bin count regardless
		if (minBins < 4)
			minBins = 4;
		int maxBins = 3 * minBins;
		if (maxBins > resultsCount)
			maxBins = resultsCount;

		// try each bin count in the range and keep the one with the lowest cost
		double minCost = Double.POSITIVE_INFINITY;
		List<HistogramBin> finalBinList = null;
		// The extra clause tries minBins once when the range is empty; for 3 results minBins is 4
		// and maxBins is 3, and without it no bin count would be tried.
		for (int i = minBins; i < maxBins || (finalBinList == null && i == minBins); i++) {
			List<HistogramBin> binList = getBins(min, max, i, results);
			SummaryStatistics dst = new SummaryStatistics();
			for (HistogramBin bin : binList)
				dst.addValue(bin.getCount());
			if (binList.size() > 0) {
				double mean = dst.getMean();
				double variance = dst.getVariance();
	
				// the cost function gives an idea of the co-efficient of variation but cost is
				// different as it is scaled based on bin width, rather than overall mean of the
				// bins.
				double cost = (2 * mean - variance) / binList.get(0).getBinWidth();
				if (finalBinList == null || cost < minCost) {
					minCost = cost;
					finalBinList = binList;
				}
			}
		}
		return finalBinList;
	}

	private List<HistogramBin> getFastBinCalculation(Collection<? extends NumericResult> results, double min, double max) {
		// The fast estimate rounds 2 * n^(1/3) up; for 100 results it is ceil(9.28), which is 10
		// bins.
		double estimate = 2 * Math.pow(results.size(), 0.3333);
		return getBins(min, max, (int) Math.ceil(estimate), results);
	}

	
	
	/**
	 * Chooses how bins are made from binSpecChoice: OPTIMAL searches for a bin count,
	 * SPECIFY_RANGE and SPECIFY_COUNT read the choice's text attribute, and every other case uses
	 * the fast estimate.
	 */
	private List<HistogramBin> getBins(Collection<? extends NumericResult> results, double min, double max, int resultsCount) {
		int binCount = 0;
		if (binSpecChoice == ChartDefinitionDialog.BinSpecification.OPTIMAL)
			return getOptimalCount(results, min, max);
		else if (binSpecChoice == ChartDefinitionDialog.BinSpecification.SPECIFY_RANGE) {
			try {
				if (binSpecChoice.getAttr() == null)
					return getFastBinCalculation(results, min, max);
				// The attribute is treated as a bin width here; for values from 0 to 10 and a
				// width of 3, ceil(10 / 3) gives 4 bins. A missing, non-positive or unparsable
				// width falls back to the fast estimate.
				double range = Double.parseDouble(binSpecChoice.getAttr());
				if (range > 0)
					binCount = (int) Math.ceil((max - min) / range);
				else
					return getFastBinCalculation(results, min, max);
				return getBins(min, max, binCount, results);
			} catch (NumberFormatException n) {
				logger.info("Error parsing bin range from " + binSpecChoice.getAttr() + " using fast bin estimation");
				return getFastBinCalculation(results, min, max);
			}
		} else if (binSpecChoice == ChartDefinitionDialog.BinSpecification.SPECIFY_COUNT) {
			try {
				if (binSpecChoice.getAttr() == null)
					return getFastBinCalculation(results, min, max);
				// The attribute is used as the bin count directly, and a missing or unparsable
				// value falls back to the fast estimate.
				binCount = Integer.parseInt(binSpecChoice.getAttr());
				return getBins(min, max, binCount, results);
			} catch (NumberFormatException e) {
				logger.info("Error parsing bin count from " + binSpecChoice.getAttr() + " using fast bin estimation");
				return getFastBinCalculation(results, min, max);
			}
		}
		return getFastBinCalculation(results, min, max);
	}

	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		String title = graphLabel;
		if (title == null) {
			// With no graph label, the title is each test's text followed by a space, with one
			// extra space at the end.
			StringBuilder titleBuilder = new StringBuilder();

			for (Test test : tests) {
				titleBuilder.append(test.toString());
				titleBuilder.append(" ");
			}
			titleBuilder.append(" ");
			title = titleBuilder.toString();
		}
		// All tests are partitioned together and passed with a null test, so every group ends up
		// in one chart on a single panel.
		Map<String, GroupResults> partition = partitionByTest(usePF, dataStore);
		Pair<HistogramDataset, Map<String, StatisticalSummary>> data = makeDataset(null, partition);
		JPanel panel = drawOnePanel(drawOneChart(data, title, tests), tests.get(0));
		List<JComponent> list = Lists.newArrayList();
		list.add(panel);
		return list;
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		ChartPanel chartPanel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
		// Vertical zooming is turned off, so only the value axis can be zoomed.
		chartPanel.setRangeZoomable(false);
		setLimitsOnChartPanel(chartPanel, tests, test);
		return chartPanel;
	}

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test == null) {
			logger.warning("Test is null");
			return null;
		}
		// Functional tests get no histogram, and the caller receives null just as it does for a
		// null test.
		if (test instanceof FunctionalTest)
			return null;
		String title;
		if (graphLabel == null)
			title = test.toString();
		else
			title = graphLabel;
		return drawOneChart(makeDataset(test, groupResults), title, ImmutableList.of(test));
	}

	private Pair<HistogramDataset, Map<String, StatisticalSummary>> makeDataset(Test test, Map<String, GroupResults> valueMap) {
		BinListHistogramDataset dataset = new BinListHistogramDataset();

		// A null map yields null instead of a dataset and summary pair.
		if (valueMap == null)
			return null;

		List<String> keys = new ArrayList<>(valueMap.keySet());
		// Sorting the keys makes series get added in alphabetical order.
		Collections.sort(keys);

		Map<String, StatisticalSummary> allGroupStats = Maps.newTreeMap();
		// The combined statistics exist only when stats are drawn and there are at least two
		// groups; they feed the extra Total summary.
		DescriptiveStatistics allDs = drawStatsOnChart && keys.size() > 1 ? new DescriptiveStatistics() : null;
		int allFailed = 0;
		for (String key : keys) {
			GroupResults gr = valueMap.get(key);
			Collection<? extends NumericResult> values = gr.getResults();
			// Groups with null or empty results are skipped entirely, with no series and no
			// summary.
			if (values != null && values.size() > 0) {
				SummaryStatistics statsSumm = new SummaryStatistics();
				DescriptiveStatistics ds = new DescriptiveStatistics();
				TestResultScaler trs = getTestResultScaler();
				int failed = 0;
				for (NumericResult tr : values) {
					if (drawStatsOnChart) {
						// Failures are counted only while drawing stats, and only for results that
						// are TestResult instances.
						if (tr instanceof TestResult)
							if (((TestResult) tr).isFailed()) {
								failed++;
								allFailed++;
							}
						double transformed = trs.transform(tr);
						ds.addValue(transformed);
						if (allDs != null)
							allDs.addValue(transformed);
					} else
						statsSumm.addValue(trs.transform(tr));
				}
				StatisticalSummary groupStats = null;
				// when drawing stats, summarize from DescriptiveStatistics so all values are kept
				if (drawStatsOnChart) {
					FixedStatsSummary fs = FixedStatsSummary.makeSummary(ds);
					fs.setKnownFails(failed);
					groupStats = fs;
				} else
					groupStats = statsSumm;
				// Bins span the scaled minimum and maximum of this group alone, so different
				// groups can have different bin edges.
				List<HistogramBin> binList = getBins(values, groupStats.getMin(), groupStats.getMax(), values.size());
				// The width is the range divided by the bin count; a range of 0 to 12 with 6 bins
				// gives 2.0.
				double binWidth = (groupStats.getMax() - groupStats.getMin()) / binList.size();
				dataset.addSeries(key, binList, values.size(), binWidth);
				allGroupStats.put(key, groupStats);
			}
		}
		// Total goes into the tree map with the group keys and is sorted among them; copying into
		// a linked map keeps that same order when the map is iterated later.
		if (allDs != null) {
			FixedStatsSummary fs = FixedStatsSummary.makeSummary(allDs);
			fs.setKnownFails(allFailed);
			allGroupStats.put("Total", fs);
			Map<String, StatisticalSummary> orderedGroupStats = Maps.newLinkedHashMap();
			allGroupStats.forEach((key, value) -> orderedGroupStats.put(key, value));
			allGroupStats = orderedGroupStats;

		}
		return new Pair<>(dataset, allGroupStats);
	}

	@Override
	public boolean allowsLineFitting() {
		// Histograms offer no line fitting.
		return false;
	}

	@Override
	public boolean allowsRangedBins() {
		// Histograms do allow bins given by width, which getBins handles under SPECIFY_RANGE.
		return true;
	}

	@Override
	public String getTypeName() {
		return "Histogram";
	}
}

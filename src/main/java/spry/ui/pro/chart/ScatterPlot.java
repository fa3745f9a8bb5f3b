/*
 * Builds a JFreeChart scatter plot for one X test by pairing it, part by part, with the other
 * chosen tests. Each group and Y test pair becomes one series, drawn with limit lines, an optional
 * fitted line and an optional table of N, r and R² per series. Points start from the X results in
 * each group and are looked up by part in the Y test's results. They are then filtered by the Y
 * sanity limit and scaled by the shared result scaler. Multi-test grouping is not used; each X
 * test gets its own charts.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;

/**
 * Plots the results of the Y tests against the result of the X test, one point per part.
 */
public class ScatterPlot extends PartTestXYChart {

	public ScatterPlot(DataStore ds, List<Test> t) {
		super(ds, t);
	}

	/** @return the Y tests; when none were chosen, the other selected tests */
	protected List<Test> getYTests(Test xTest) {
		// A fresh list, so removing the X test below never changes yTests or tests.
		List<Test> ys = new ArrayList<>();
		if (yTests != null && !yTests.isEmpty()) {
			ys.addAll(yTests);
		} else if (tests != null) {
			ys.addAll(tests);
		}
		ys.remove(xTest);
		ys.removeIf(t -> t == null || t instanceof FunctionalTest);
		return ys;
	}

	@Override
	protected ChartOutput drawOneChart(Map<String, GroupResults> groupResults, String title, List<Test> chartTests,
			boolean sequentialGroups) {
		if (chartTests == null || chartTests.isEmpty() || ds == null) {
			return null;
		}
		// The X test is the first test of the chart; makeOneChart passes a list of exactly one.
		Test xTest = chartTests.get(0);
		List<Test> ys = getYTests(xTest);
		if (ys.isEmpty()) {
			logger.info("No Y test for a scatter plot of " + xTest);
			return null;
		}
		TestResultScaler scaler = getTestResultScaler();
		XYSeriesCollection coll = new XYSeriesCollection();
		Map<String, String[]> stats = new LinkedHashMap<>();
		for (Test yTest : ys) {
			ResultsForTest<Test, PartInsertion> yResults = ds.getTestResultHolder().getAllResultsForTest(yTest);
			if (yResults == null) {
				continue;
			}
			SanityLimit ySanity = applySanityLimits && sanityLimits != null ? sanityLimits.get(yTest) : null;
			for (Map.Entry<String, GroupResults> group : groupResults.entrySet()) {
				// The Y test name is appended only when there are several Y tests, so keys stay
				// distinct: group "Lot1" with Y test "Vdd" gives "Lot1 Vdd".
				String key = ys.size() > 1 ? group.getKey() + " " + yTest : group.getKey();
				// The series is unsorted and allows repeated X values, since several parts can
				// share an X result.
				XYSeries series = new XYSeries(key, false, true);
				Map<PartInsertion, Boolean> seen = new HashMap<>();
				for (NumericResult xr : group.getValue().getResults()) {
					if (!(xr instanceof TestResult) || ((TestResult) xr).getPart() == null) {
						continue;
					}
					PartInsertion part = ((TestResult) xr).getPart();
					TestResult yr = yResults.getResult(part);
					// A part is recorded in seen only once a Y result exists for it. A part
					// already plotted in this series is skipped, so each part gives at most one
					// point.
					if (yr == null || yr.getResultCount() == 0 || seen.put(part, Boolean.TRUE) != null) {
						continue;
					}
					// The sanity limit is checked against the first Y value only.
					if (ySanity != null && !ySanity.apply(yr.getResultN(0))) {
						continue;
					}
					double x = scaler.transform(xr);
					double y = scaler.transform(yr);
					// A point needs both scaled values; a NaN on either side drops the part.
					if (!Double.isNaN(x) && !Double.isNaN(y)) {
						series.add(x, y);
					}
				}
				if (series.getItemCount() > 0) {
					coll.addSeries(series);
					// Statistics are kept in series order in the LinkedHashMap, which sets the
					// column order of the table.
					stats.put(key, correlation(series));
				}
			}
		}
		if (coll.getSeriesCount() == 0) {
			return null;
		}
		String yAxis = yLabel != null ? yLabel : (ys.size() == 1 ? ys.get(0).toString() : "Y tests");
		String useTitle = graphLabel != null ? graphLabel
				: xTest + " vs " + (ys.size() == 1 ? ys.get(0).toString() : "Y tests");
		JFreeChart chart = ChartFactory.createScatterPlot(useTitle, xLabel == null ? xTest.toString() : xLabel,
				yAxis, coll);
		chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));
		XYPlot plot = chart.getXYPlot();
		plot.setDomainPannable(true);
		plot.setRangePannable(true);
		drawAllTestLimits(ImmutableList.of(xTest), plot, false);
		drawAllTestLimits(ys, plot, true);
		ChartHelper.addLineToXYPlot(lineFittingTechnique, coll, plot);
		ChartUtilities.applyCurrentTheme(chart);
		if (drawStatsOnChart) {
			// Row 0 holds series names and rows 1 to 3 hold N, r and R². Column 0 is the row
			// heading, so two series give three columns.
			String[][] data = new String[4][stats.size() + 1];
			data[0][0] = " ";
			data[1][0] = "N";
			data[2][0] = "r";
			data[3][0] = "R\u00b2";
			int col = 1;
			for (Map.Entry<String, String[]> e : stats.entrySet()) {
				data[0][col] = e.getKey();
				data[1][col] = e.getValue()[0];
				data[2][col] = e.getValue()[1];
				data[3][col] = e.getValue()[2];
				col++;
			}
			ChartHelper.addTable(chart, data);
		}
		return ChartOutput.getJFreeOutput(chart);
	}

	private static String[] correlation(XYSeries series) {
		int n = series.getItemCount();
		String r = "";
		String r2 = "";
		// With two points or fewer, r and R² stay blank. A NaN correlation, as when all X or all Y
		// values are equal, also leaves them blank.
		if (n > 2) {
			double[] x = new double[n];
			double[] y = new double[n];
			for (int i = 0; i < n; i++) {
				x[i] = series.getX(i).doubleValue();
				y[i] = series.getY(i).doubleValue();
			}
			double c = new PearsonsCorrelation().correlation(x, y);
			if (!Double.isNaN(c)) {
				r = String.format("%.4f", c);
				r2 = String.format("%.4f", c * c);
			}
		}
		return new String[] {Integer.toString(n), r, r2};
	}

	/** Grouping by test does not apply: each X test gets its own charts. */
	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		return makeSingleTestChart();
	}

	@Override
	protected boolean getLimitsAreHorizontal() {
		return false;
	}

	@Override
	public boolean isNeedsYTestTable() {
		return true;
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return true;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	@Override
	public String getTypeName() {
		return "Scatter Plot";
	}
}

/*
 * Draws a normal probability chart: each group's results are sorted and plotted against their
 * cumulative fraction on a range axis fixed from 0 to 1. An optional fitted line and on-chart
 * statistics are added, and test limits are placed on the chart through drawAllTestLimits and on
 * the panel for the one test being drawn.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.util.GroupResults;

public class NormalPlot extends PartTestXYChart {
	
	public NormalPlot(DataStore ds, List<Test> t) {
		super(ds, t);
	}
	
	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		JPanel panel = super.drawOnePanel(chart, test);
		
		if(panel instanceof ChartPanel) {
			// Limits on the panel come from only the single test this panel shows.
			setLimitsOnChartPanel((ChartPanel) panel, ImmutableList.of(test), test);
		}
		return panel;
	}

	@Override
	protected ChartOutput drawOneChart(Map<String, GroupResults> groupResults, String title, List<Test> tests, boolean sequentialGroups) {
		PartTestXYSeries dataset = new PartTestXYSeries(groupResults, sequentialGroups, null, false, false, getTestResultScaler());

		/* Create cumulative probability series from the sorted results */
		XYSeriesCollection coll = new XYSeriesCollection();
		// Each series becomes sorted values paired with j/n; results 3, 1, 2 give the points (1,
		// 1/3), (2, 2/3), (3, 1), so the last point is always at 1.0.
		for(int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = new XYSeries(dataset.getSeriesKey(i));
			double [] seriesResults = new double[dataset.getItemCount(i)];
			for(int j = 0; j < seriesResults.length; j++) {
				seriesResults[j] = dataset.getYValue(i, j);
			}
			// Sorting is what makes j/n the fraction of results at or below each value.
			Arrays.sort(seriesResults);
			for(int j = 1; j <= seriesResults.length; j++) {
				series.add(seriesResults[j-1], ((double) j) / seriesResults.length);
			}
			coll.addSeries(series);
		}
		
		
		// The y label chosen here belongs to the default range axis, which is replaced below by
		// one labelled "Normal result".
		JFreeChart chart = ChartFactory.createScatterPlot(title, 
				                                          xLabel == null ? "Part" : xLabel, 
				                                          yLabel == null ? (tests != null && tests.size() == 1 ? tests.get(0).toString() : "Test results") : yLabel, 
				                                          coll);
		
		//add change listener for title, so they can be saved
		chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));
				                                          
		NumberAxis rangeAxis = new NormalPlotAxis("Normal result",0.0, 1.0);
		// Auto range is off because every fraction lies between 0 and 1, so the axis never needs
		// to adapt to the data.
		rangeAxis.setAutoRange(false);
		rangeAxis.setRange(0.0, 1.0);
		XYPlot plot = chart.getXYPlot();
		plot.setRangeAxis(rangeAxis);
		drawAllTestLimits(tests, plot, false);
		// The fitted line is computed from the cumulative series, not the raw results.
		ChartHelper.addLineToXYPlot(lineFittingTechnique, coll, plot);
		
		ChartUtilities.applyCurrentTheme(chart);
		
		if(drawStatsOnChart) {
			// Statistics use only the first test, so tests must be non-empty when this option is
			// on.
			drawStatsOnChart(groupResults, tests.get(0), chart);
		}
		
		return ChartOutput.getJFreeOutput(chart);
	}
	
	@Override
	protected void setChartLimits(Float[] lines, ChartPanel chartPanel) { /* Limits are not set on this chart */ };


	@Override
	public boolean allowsLineFitting() {
		return true;
	}
	
	/**
	 * Sequential groups are not offered, since each series is re-sorted by value.
	 */
	@Override
	public boolean allowSequentialGroups() {
		return false;
	}
	
	@Override
	protected boolean getLimitsAreHorizontal() {
		return false;
	}

	@Override
	public String getTypeName() {
		return "Normal Probability Plot";
	}

}

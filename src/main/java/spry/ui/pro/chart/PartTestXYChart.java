package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;

/**
 * A chart drawn on an XY plot (normal plot, scatter plot, ...).
 */
public abstract class PartTestXYChart extends PartTestChart {

	public PartTestXYChart(DataStore ds, List<Test> t) {
		super(ds, t);
	}

	/**
	 * @param sequentialGroups draw the groups one after the other instead of on top of each other
	 */
	protected abstract ChartOutput drawOneChart(Map<String, GroupResults> groupResults, String title,
			List<Test> tests, boolean sequentialGroups);

	@Override
	protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
		if (test == null || test instanceof FunctionalTest || groupResults == null || groupResults.isEmpty()) {
			return null;
		}
		String title = graphLabel == null ? test.toString() : graphLabel;
		return drawOneChart(groupResults, title, ImmutableList.of(test), sequentialGroupsChoice);
	}

	@Override
	protected JPanel drawOnePanel(ChartOutput chart, Test test) {
		if (chart == null) {
			return null;
		}
		if (!chart.isJFreeOutput()) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(chart.getComponent(), BorderLayout.CENTER);
			return panel;
		}
		ChartPanel chartPanel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);
		if (test != null && drawsLimits() && getTestResultScaler().getOtherFunction() == null) {
			setChartLimits(TestResultScaler.makeScaledLimits(test), chartPanel);
		}
		return chartPanel;
	}

	/**
	 * Widen the axis the limits are drawn across so the limit lines can be seen.
	 *
	 * @param lines the low and high limit, either may be null
	 */
	protected void setChartLimits(Float[] lines, ChartPanel chartPanel) {
		if (lines == null || chartPanel == null || !(chartPanel.getChart().getPlot() instanceof XYPlot)) {
			return;
		}
		XYPlot plot = chartPanel.getChart().getXYPlot();
		ValueAxis axis = getLimitsAreHorizontal() ? plot.getRangeAxis() : plot.getDomainAxis();
		if (axis == null) {
			return;
		}
		double lower = axis.getLowerBound();
		double upper = axis.getUpperBound();
		boolean changed = false;
		for (Float line : lines) {
			if (line != null && !line.isNaN() && !line.isInfinite()) {
				if (line < lower) {
					lower = line;
					changed = true;
				}
				if (line > upper) {
					upper = line;
					changed = true;
				}
			}
		}
		if (changed && upper > lower) {
			double margin = (upper - lower) * 0.05;
			axis.setRange(lower - margin, upper + margin);
		}
	}

	/** All tests in one chart, each test its own group (with the other grouping levels). */
	@Override
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		List<JComponent> panels = Lists.newArrayList();
		if (tests == null || tests.isEmpty()) {
			return panels;
		}
		String title = graphLabel != null ? graphLabel
				: tests.stream().map(Test::toString).collect(Collectors.joining(" "));
		Map<String, GroupResults> partition = partitionByTest(usePF, dataStore);
		if (partition.isEmpty()) {
			return panels;
		}
		JPanel panel = drawOnePanel(drawOneChart(partition, title, tests, sequentialGroupsChoice), tests.get(0));
		if (panel != null) {
			panels.add(panel);
		}
		return panels;
	}
}

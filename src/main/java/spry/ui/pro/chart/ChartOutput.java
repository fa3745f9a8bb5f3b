package spry.ui.pro.chart;

import javax.swing.JComponent;

import org.jfree.chart.JFreeChart;

import spry.model.Test;

/**
 * The output of one chart: a JFreeChart, or another component for charts not drawn by JFreeChart.
 * It remembers the test it was drawn for (a pin-specific test when pins are drawn as tests).
 */
public class ChartOutput {
	private final JFreeChart chart;
	private final JComponent component;
	private Test test;

	protected ChartOutput(JFreeChart chart, JComponent component) {
		this.chart = chart;
		this.component = component;
	}

	public static ChartOutput getJFreeOutput(JFreeChart chart) {
		return chart == null ? null : new ChartOutput(chart, null);
	}

	/** @return the JFreeChart, or null if this output is not a JFreeChart */
	public JFreeChart getChart() {
		return chart;
	}

	/** @return the component of a non-JFreeChart output, or null */
	public JComponent getComponent() {
		return component;
	}

	public boolean isJFreeOutput() {
		return chart != null;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}
}

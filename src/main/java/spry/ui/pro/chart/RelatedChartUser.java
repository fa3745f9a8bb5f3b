package spry.ui.pro.chart;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import spry.model.Test;

/**
 * A chart in a MultiPlot that wants the panels the other charts drew for the same test.
 */
public interface RelatedChartUser {
	void setRelatedCharts(Map<DataStoreChart, List<JComponent>> chartPanels, Test test);
}

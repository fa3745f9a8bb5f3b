package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartPanel;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.WaferMapConfiguration;
import spry.model.WaferMapRotation;
import spry.ui.QuickEditApp;
import spry.util.NewOptionsManager;

/**
 * Opens a chart by name on the data store of the current view (the Charts menu, the -chart option), and
 * shows drawn charts in a window.
 */
@SuppressWarnings("serial")
public class CreateChartAction extends AbstractAction {
	public static final String TEST_STATISTICS = "Test Statistics Table";
	public static final String HISTOGRAM = "Histogram";
	public static final String NORMAL_PLOT = "Normal Probability Plot";
	public static final String SCATTER_PLOT = "Scatter Plot";
	public static final String GAUGE_RR = "Gauge R&R";
	public static final String BIN_WAFER_MAP = "Bin Wafer Map";
	public static final String PASS_FAIL_WAFER_MAP = "Pass/Fail Wafer Map";
	public static final String CUSTOM_WAFER_MAP = "Custom Wafer Map";
	public static final String MULTIPLE_CHARTS = "Multiple Charts...";

	/** The single chart types, in menu order. */
	public static final List<String> CHART_TYPES = List.of(TEST_STATISTICS, HISTOGRAM, NORMAL_PLOT, SCATTER_PLOT,
			GAUGE_RR, BIN_WAFER_MAP, PASS_FAIL_WAFER_MAP, CUSTOM_WAFER_MAP);

	private static final Logger logger = Logger.getLogger("spry.ui");
	private static final Set<String> supportedNames = new LinkedHashSet<>();

	private final String chartName;

	public CreateChartAction(String chartName) {
		super(chartName);
		this.chartName = chartName;
	}

	/**
	 * @return the chart types, the multiple chart choice and the user's custom chart list entries; the set is
	 *         kept up to date when the custom chart list changes
	 */
	public static synchronized Set<String> getSupportedChartNames() {
		updateSupportedChartNames();
		return supportedNames;
	}

	static synchronized void updateSupportedChartNames() {
		supportedNames.clear();
		supportedNames.addAll(CHART_TYPES);
		supportedNames.add(MULTIPLE_CHARTS);
		supportedNames.addAll(EditCustomChartListDialog.getCustomCharts().keySet());
	}

	/** @return the action opening the named chart, null if the name is unknown */
	public static CreateChartAction getChartAction(String chartName) {
		// no rebuild of the set here: the Charts menu iterates it while it asks for the actions
		if (chartName == null || !(CHART_TYPES.contains(chartName) || MULTIPLE_CHARTS.equals(chartName)
				|| EditCustomChartListDialog.getCustomCharts().containsKey(chartName))) {
			return null;
		}
		return new CreateChartAction(chartName);
	}

	/**
	 * Make a chart. With a data store and no tests, a chart of tests asks the user for them.
	 *
	 * @param ds the data store, may be null (the chart then gets one later)
	 * @param tests the tests, may be null
	 * @return the chart, or null if the name is unknown or the user cancelled
	 */
	public static DataStoreChart makeChart(DataStore ds, String chartName, List<Test> tests) {
		if (chartName == null) {
			return null;
		}
		switch (chartName) {
		case TEST_STATISTICS:
			return new TestStatisticsTable(ds, tests);
		case HISTOGRAM:
			return new PartTestHistogram(ds, tests);
		case NORMAL_PLOT:
			return new NormalPlot(ds, tests);
		case SCATTER_PLOT:
			return new ScatterPlot(ds, tests);
		case GAUGE_RR:
			return new GaugeRR(ds, tests);
		case BIN_WAFER_MAP:
			return new BinWaferMap(ds, false, getRotation(ds));
		case PASS_FAIL_WAFER_MAP:
			return new BinWaferMap(ds, true, getRotation(ds));
		case CUSTOM_WAFER_MAP:
			return ds == null ? new CustomWaferMapProxy() : ChartHelper.defineCustomWaferMap(ds);
		case MULTIPLE_CHARTS:
			return ds == null ? null : new MultiPlotDialog(ds, false).getPlot();
		default:
			List<String> charts = EditCustomChartListDialog.getCustomCharts().get(chartName);
			if (charts == null || charts.isEmpty()) {
				logger.info("Unknown chart " + chartName);
				return null;
			}
			return MultiPlot.makePlot(charts, ds);
		}
	}

	private static WaferMapRotation getRotation(DataStore ds) {
		WaferMapConfiguration config = ds == null ? null : ds.getWaferMapConfiguration();
		return config == null || config.getRotation() == null ? WaferMapRotation.zero : config.getRotation();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DataStore ds = QuickEditApp.getInstance() == null ? null : QuickEditApp.getInstance().getCurrentDataStore();
		if (ds == null) {
			logger.warning("No data is open to chart");
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, "Open a data file before creating a chart.");
			}
			return;
		}
		DataStoreChart chart = makeChart(ds, chartName, null);
		openChart(chart, ds);
	}

	/**
	 * Draw and show a chart that was made for the data store. A chart of tests that has no tests yet asks
	 * for them first (a PartTestChart made with a data store has already asked).
	 */
	static void openChart(DataStoreChart chart, DataStore ds) {
		if (chart == null) {
			return;
		}
		if (chart instanceof MultiPlot) {
			MultiPlot mp = (MultiPlot) chart;
			if (mp.needsTests()) {
				mp.getTestsFromUser();
				return;
			}
		} else if (chart instanceof PartTestChart && chart.needsTests()) {
			PartTestChart ptc = (PartTestChart) chart;
			if (ptc.getTests() == null) {
				return; // made with the data store: its dialog is open and draws it
			}
			if (ptc.getTests().isEmpty()) {
				ptc.getTestsFromUser();
				return;
			}
		} else if (chart instanceof AbstractTableBasedAnalysis) {
			AbstractTableBasedAnalysis analysis = (AbstractTableBasedAnalysis) chart;
			if (analysis.getTests() == null || analysis.getTests().isEmpty()) {
				analysis.getTestsFromUser();
				return;
			}
		}
		displayCharts(chart.draw(ds), chart instanceof MultiPlot, chart);
	}

	/**
	 * Show chart panels in a window: all together in a scrolled grid, or one per tab when the chart shows
	 * one plot at a time. Each panel gets the combined "Save all as" actions.
	 */
	public static void displayCharts(List<JComponent> panels, boolean isMultiPlot, DataStoreChart chart) {
		if (panels == null || panels.isEmpty()) {
			logger.info("No charts were drawn");
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, "No charts could be drawn from the selected data.");
			}
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			logger.info(panels.size() + " charts drawn; no display to show them");
			return;
		}
		CombinedChartSaveAsListener saveListener = new CombinedChartSaveAsListener();
		for (JComponent panel : panels) {
			if (panel.getClientProperty("SIZE") == null && chart != null) {
				panel.putClientProperty("SIZE", chart.getChartSize());
			}
			saveListener.add(panel);
		}
		String title = chart == null ? "Charts" : chart.getTypeName() + " - " + chart.getTitle();
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (chart != null && chart.isShowOnePlotAtATime() && panels.size() > 1) {
			JTabbedPane tabs = new JTabbedPane();
			int index = 1;
			for (JComponent panel : panels) {
				tabs.addTab(makeTabTitle(panel, index++), panel);
			}
			frame.getContentPane().add(tabs, BorderLayout.CENTER);
		} else {
			frame.getContentPane().add(new JScrollPane(layoutPanels(panels, isMultiPlot)), BorderLayout.CENTER);
		}
		frame.pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (NewOptionsManager.getInstance().optionIsTrue("Maximize Plot Window Size")) {
			frame.setBounds(screen);
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		} else {
			Dimension size = frame.getSize();
			frame.setSize(Math.min(size.width + 20, screen.width), Math.min(size.height + 20, screen.height));
			frame.setLocationRelativeTo(null);
		}
		frame.setVisible(true);
	}

	private static String makeTabTitle(JComponent panel, int index) {
		if (panel instanceof ChartPanel && ((ChartPanel) panel).getChart().getTitle() != null) {
			String text = ((ChartPanel) panel).getChart().getTitle().getText();
			if (text != null && !text.isEmpty()) {
				return text.length() > 30 ? text.substring(0, 30) + "..." : text;
			}
		}
		return "Chart " + index;
	}

	/** Small charts two to a row, large charts and tables each on a row of their own. */
	private static JPanel layoutPanels(List<JComponent> panels, boolean isMultiPlot) {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		int columns = panels.size() == 1 ? 1 : 2;
		List<JComponent> row = new ArrayList<>();
		for (JComponent panel : panels) {
			Object size = panel.getClientProperty("SIZE");
			boolean wide = !(panel instanceof ChartPanel) || size == ChartHelper.ChartSize.Large;
			if (wide) {
				addRow(content, row, columns);
				content.add(panel);
			} else {
				row.add(panel);
				if (row.size() == columns) {
					addRow(content, row, columns);
				}
			}
		}
		addRow(content, row, columns);
		content.add(Box.createVerticalGlue());
		return content;
	}

	private static void addRow(JPanel content, List<JComponent> row, int columns) {
		if (row.isEmpty()) {
			return;
		}
		JPanel rowPanel = new JPanel(new GridLayout(1, columns));
		row.forEach(rowPanel::add);
		content.add(rowPanel);
		row.clear();
	}
}

package spry.ui.pro.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Paint;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.GridArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.function.PolynomialFunction2D;
import org.jfree.data.function.PowerFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;

/**
 * Helpers shared by the charts: panel sizes, fitted lines, normal curves, statistics tables and the
 * wafer map extent.
 */
public final class ChartHelper {
	private static final Logger logger = Logger.getLogger("spry.ui");
	private static final Preferences prefs = Preferences.userNodeForPackage(ChartHelper.class);
	private static final Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 9);
	private static final Font TABLE_HEADER_FONT = new Font("SansSerif", Font.BOLD, 9);
	private static final int LINE_SAMPLES = 100;

	/** Size of a chart: Small fits several on a page, Large is one plot per page. */
	public enum ChartSize {
		Large(2, 1000, 700), Small(1, 600, 400);

		private final int size;
		private final int width;
		private final int height;

		ChartSize(int size, int width, int height) {
			this.size = size;
			this.width = width;
			this.height = height;
		}

		/** @return how many columns of a page the chart spans */
		public int getSize() {
			return size;
		}

		/** @return the default width in pixels */
		public int getWidth() {
			return width;
		}

		/** @return the default height in pixels */
		public int getHeight() {
			return height;
		}

		public Dimension getDimension() {
			return new Dimension(width, height);
		}
	}

	private ChartHelper() {
	}

	/** Run on the event dispatch thread and wait until it is done. */
	public static void invokeOnEventQueue(Runnable r) {
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			logger.warning("Chart task failed: " + e.getCause());
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
		}
	}

	/** A chart panel (with the limit and zoom-to-limits API) of the given size with the saved title font and mouse-wheel zoom. */
	public static ChartPanel makePlainChartPanel(JFreeChart chart, ChartSize size) {
		applyTitleConfig(chart);
		LimitChartPanel panel = new LimitChartPanel(chart);
		ChartSize useSize = size == null ? ChartSize.Small : size;
		panel.setPreferredSize(useSize.getDimension());
		panel.setMouseWheelEnabled(true);
		panel.putClientProperty("SIZE", useSize);
		return panel;
	}

	/** Remember the font and colour of a chart title (changed by the user) for the next charts. */
	public static void saveTitleConfig(Title title) {
		if (title instanceof TextTitle) {
			TextTitle tt = (TextTitle) title;
			Font font = tt.getFont();
			if (font != null) {
				prefs.put("Title Font Name", font.getName());
				prefs.putInt("Title Font Style", font.getStyle());
				prefs.putInt("Title Font Size", font.getSize());
			}
			if (tt.getPaint() instanceof Color) {
				prefs.putInt("Title Color", ((Color) tt.getPaint()).getRGB());
			}
		}
	}

	private static void applyTitleConfig(JFreeChart chart) {
		if (chart == null || chart.getTitle() == null) {
			return;
		}
		String name = prefs.get("Title Font Name", null);
		if (name != null) {
			Font font = new Font(name, prefs.getInt("Title Font Style", Font.BOLD), prefs.getInt("Title Font Size", 18));
			if (!font.equals(chart.getTitle().getFont())) {
				chart.getTitle().setFont(font);
			}
		}
		int rgb = prefs.getInt("Title Color", 0);
		if (rgb != 0) {
			Paint paint = new Color(rgb, true);
			if (!paint.equals(chart.getTitle().getPaint())) {
				chart.getTitle().setPaint(paint);
			}
		}
	}

	/**
	 * Add a line for each series of the dataset to the plot: connect the points, or a fitted ordinary least
	 * squares, power or (second order) polynomial regression. The legend shows the fitted equation.
	 *
	 * @param lineFittingTechnique one of the ChartDefinitionDialog.LINE_FITTING_* names, or null for no line
	 */
	public static void addLineToXYPlot(String lineFittingTechnique, XYDataset dataset, XYPlot plot) {
		if (lineFittingTechnique == null || dataset == null || plot == null
				|| ChartDefinitionDialog.LINE_FITTING_NONE.equals(lineFittingTechnique)) {
			return;
		}
		if (ChartDefinitionDialog.LINE_FITTING_CONNECT.equals(lineFittingTechnique)) {
			XYItemRenderer r = plot.getRenderer();
			if (r instanceof XYLineAndShapeRenderer) {
				((XYLineAndShapeRenderer) r).setBaseLinesVisible(true);
				for (int i = 0; i < dataset.getSeriesCount(); i++) {
					((XYLineAndShapeRenderer) r).setSeriesLinesVisible(i, true);
				}
			}
			return;
		}
		XYSeriesCollection lines = new XYSeriesCollection();
		List<Paint> paints = new ArrayList<>();
		for (int series = 0; series < dataset.getSeriesCount(); series++) {
			int n = dataset.getItemCount(series);
			if (n < 2) {
				continue;
			}
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				double x = dataset.getXValue(series, i);
				if (!Double.isNaN(x)) {
					min = Math.min(min, x);
					max = Math.max(max, x);
				}
			}
			if (!(max > min)) {
				continue;
			}
			Function2D f;
			String equation;
			try {
				if (ChartDefinitionDialog.LINE_FITTING_OLS.equals(lineFittingTechnique)) {
					double[] c = Regression.getOLSRegression(dataset, series);
					f = new LineFunction2D(c[0], c[1]);
					equation = String.format("y = %.4g + %.4g x", c[0], c[1]);
				} else if (ChartDefinitionDialog.LINE_FITTING_POWER.equals(lineFittingTechnique)) {
					double[] c = Regression.getPowerRegression(dataset, series);
					f = new PowerFunction2D(c[0], c[1]);
					equation = String.format("y = %.4g x^%.4g", c[0], c[1]);
				} else if (ChartDefinitionDialog.LINE_FITTING_POLYNOMIAL.equals(lineFittingTechnique)) {
					if (n < 3) {
						continue;
					}
					double[] c = Regression.getPolynomialRegression(dataset, series, 2);
					f = new PolynomialFunction2D(new double[] {c[0], c[1], c[2]});
					equation = String.format("y = %.4g + %.4g x + %.4g x\u00b2", c[0], c[1], c[2]);
				} else {
					logger.info("Unknown line fitting method " + lineFittingTechnique);
					return;
				}
			} catch (RuntimeException e) {
				logger.info("Could not fit a line to " + dataset.getSeriesKey(series) + ": " + e);
				continue;
			}
			if (Double.isNaN(f.getValue(min)) && Double.isNaN(f.getValue(max))) {
				continue;
			}
			XYSeries line = new XYSeries(dataset.getSeriesKey(series) + ": " + equation, false, true);
			for (int i = 0; i < LINE_SAMPLES; i++) {
				double x = min + (max - min) * i / (LINE_SAMPLES - 1);
				double y = f.getValue(x);
				if (!Double.isNaN(y) && !Double.isInfinite(y)) {
					line.add(x, y);
				}
			}
			lines.addSeries(line);
			paints.add(plot.getRenderer() == null ? null : plot.getRenderer().getSeriesPaint(series));
		}
		if (lines.getSeriesCount() > 0) {
			int index = plot.getDatasetCount();
			plot.setDataset(index, lines);
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
			for (int i = 0; i < paints.size(); i++) {
				if (paints.get(i) != null) {
					renderer.setSeriesPaint(i, paints.get(i));
				}
				renderer.setSeriesStroke(i, new BasicStroke(1.5f));
			}
			plot.setRenderer(index, renderer);
		}
	}

	/**
	 * Add a table of text to the right of the chart.
	 *
	 * @param data data[row][column]; row 0 holds the column headers
	 */
	public static void addTable(JFreeChart chart, String[][] data) {
		if (chart == null || data == null || data.length == 0) {
			return;
		}
		int cols = 0;
		for (String[] row : data) {
			if (row != null) {
				cols = Math.max(cols, row.length);
			}
		}
		if (cols == 0) {
			return;
		}
		BlockContainer container = new BlockContainer(new GridArrangement(data.length, cols));
		for (int r = 0; r < data.length; r++) {
			for (int c = 0; c < cols; c++) {
				String text = data[r] == null || c >= data[r].length || data[r][c] == null ? " " : data[r][c];
				LabelBlock block = new LabelBlock(text.isEmpty() ? " " : text,
						r == 0 || c == 0 ? TABLE_HEADER_FONT : TABLE_FONT);
				block.setPadding(1, 4, 1, 4);
				container.add(block);
			}
		}
		CompositeTitle table = new CompositeTitle(container);
		table.setPosition(RectangleEdge.RIGHT);
		table.setFrame(new BlockBorder(Color.lightGray));
		table.setBackgroundPaint(Color.white);
		chart.addSubtitle(table);
	}

	/**
	 * Add a normal (Gaussian) curve scaled to a histogram of n values in bins of the given width.
	 *
	 * @param datasetIndex the index of the plot dataset to use for the curve
	 * @param seriesKey the group; the curve takes the colour of the histogram series with this key
	 */
	public static void addGaussianCurve(XYPlot plot, double mean, double stdDev, int n, int datasetIndex,
			double min, double max, double binWidth, String seriesKey) {
		if (plot == null || n <= 0 || !(stdDev > 0) || Double.isNaN(mean)) {
			return;
		}
		NormalDistributionFunction2D normal = new NormalDistributionFunction2D(mean, stdDev);
		double scale = n * (binWidth > 0 && !Double.isInfinite(binWidth) ? binWidth : stdDev);
		Function2D scaled = x -> scale * normal.getValue(x);
		double low = Math.min(min, mean - 3 * stdDev);
		double high = Math.max(max, mean + 3 * stdDev);
		XYDataset curve = DatasetUtilities.sampleFunction2D(scaled, low, high, LINE_SAMPLES, "Normal " + seriesKey);
		plot.setDataset(datasetIndex, curve);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesStroke(0, new BasicStroke(2f));
		XYDataset bars = plot.getDataset(0);
		if (bars != null && plot.getRenderer(0) != null) {
			for (int i = 0; i < bars.getSeriesCount(); i++) {
				if (String.valueOf(bars.getSeriesKey(i)).equals(seriesKey)) {
					Paint paint = plot.getRenderer(0).getSeriesPaint(i);
					if (paint == null && plot.getRenderer(0) instanceof AbstractRenderer) {
						paint = ((AbstractRenderer) plot.getRenderer(0)).lookupSeriesPaint(i);
					}
					if (paint != null) {
						renderer.setSeriesPaint(0, paint);
					}
				}
			}
		}
		plot.setRenderer(datasetIndex, renderer);
	}

	/**
	 * Let the user define a wafer map of a parametric test: its results are split into ranges of equal
	 * width, each drawn in its own colour.
	 *
	 * @return the wafer map chart, or null if the user cancelled or nothing can be drawn
	 */
	public static DataStoreChart defineCustomWaferMap(DataStore ds) {
		if (ds == null || ds.getTestHolder() == null) {
			return null;
		}
		List<Test> tests = new ArrayList<>();
		for (Test t : ds.getTestHolder().getTestList().getTests()) {
			if (!(t instanceof FunctionalTest)) {
				tests.add(t);
			}
		}
		if (tests.isEmpty()) {
			JOptionPane.showMessageDialog(null, "There are no parametric tests for a custom wafer map.");
			return null;
		}
		JComboBox<Test> testBox = new JComboBox<>(tests.toArray(new Test[0]));
		String last = prefs.get("Custom Wafer Map Test", null);
		for (Test t : tests) {
			if (t.toString().equals(last)) {
				testBox.setSelectedItem(t);
			}
		}
		JSpinner ranges = new JSpinner(new SpinnerNumberModel(prefs.getInt("Custom Wafer Map Ranges", 10), 2, 50, 1));
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("Test"));
		panel.add(testBox);
		panel.add(new JLabel("Value ranges"));
		panel.add(ranges);
		int option = JOptionPane.showConfirmDialog(null, panel, "Custom Wafer Map", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.OK_OPTION || testBox.getSelectedItem() == null) {
			return null;
		}
		Test test = (Test) testBox.getSelectedItem();
		int rangeCount = (Integer) ranges.getValue();
		prefs.put("Custom Wafer Map Test", test.toString());
		prefs.putInt("Custom Wafer Map Ranges", rangeCount);
		return new TestValueWaferMap(ds, test, rangeCount);
	}

	/**
	 * The extent of the chip coordinates of the parts with a valid X/Y location, with the axes reversed as
	 * asked.
	 *
	 * @return {minX, minY, maxX, maxY}; all 0 when no part has a location
	 */
	public static int[] getWaferMapMinMax(Stream<PartInsertion> parts, boolean reverseY, boolean reverseX) {
		int[] extremes = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		parts.filter(pi -> pi != null && pi.getXLocation() > Short.MIN_VALUE && pi.getYLocation() > Short.MIN_VALUE)
				.forEach(pi -> {
					int x = reverseX ? -pi.getXLocation() : pi.getXLocation();
					int y = reverseY ? -pi.getYLocation() : pi.getYLocation();
					extremes[0] = Math.min(extremes[0], x);
					extremes[1] = Math.min(extremes[1], y);
					extremes[2] = Math.max(extremes[2], x);
					extremes[3] = Math.max(extremes[3], y);
				});
		if (extremes[0] > extremes[2]) {
			return new int[] {0, 0, 0, 0};
		}
		return extremes;
	}
}

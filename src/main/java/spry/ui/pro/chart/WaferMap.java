package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.renderer.WaferMapRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.WaferMapDataset;

import spry.model.DataStore;
import spry.model.WaferMapConfiguration;
import spry.model.WaferMapRotation;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;

/**
 * A chart of wafer maps, one per wafer (or group), drawn from WaferMapDatasets whose chip values are bin
 * numbers. Each map is a {@link ConfiguredWaferMapPlot} (rotation and axis directions from the data
 * store's wafer configuration) in a zoomable {@link WaferMapChartPanel}; passing bins are green.
 */
@SuppressWarnings("serial")
public abstract class WaferMap implements DataStoreChart, Serializable {
	private static final Paint[] PASS_PAINTS = {new Color(0, 190, 0), new Color(140, 230, 100),
			new Color(0, 120, 60), new Color(190, 255, 150), new Color(60, 160, 110)};
	private static final Paint[] FAIL_PAINTS = {Color.red, Color.blue, Color.yellow, Color.magenta,
			Color.cyan, Color.orange, Color.pink, Color.darkGray, new Color(128, 0, 128), new Color(139, 69, 19),
			new Color(0, 0, 128), new Color(128, 128, 0), new Color(70, 130, 180), new Color(255, 127, 80),
			new Color(128, 0, 0), Color.lightGray, new Color(218, 112, 214), new Color(0, 128, 128)};

	protected transient DataStore ds;
	protected ChartHelper.ChartSize chartSize = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page")
			? ChartHelper.ChartSize.Large : ChartHelper.ChartSize.Small;
	protected transient Logger logger = Logger.getLogger("spry.ui.pro.chart");
	protected Set<PartInsertion> excludedParts = null;
	private WaferMapRotation rotation = WaferMapRotation.zero;
	private Set<Integer> passingBins = null;

	public WaferMap() {
	}

	/**
	 * @return legend text by map id (row) and bin number as a Double string, e.g. "3.0" (column)
	 */
	protected abstract Table<String, String, String> getAllBinDescriptions();

	/**
	 * @return the map datasets by map id (wafer or group name)
	 */
	protected abstract Map<String, WaferMapDataset> getWafers();

	public WaferMapRotation getRotation() {
		return rotation;
	}

	public void setRotation(WaferMapRotation rotation) {
		this.rotation = rotation == null ? WaferMapRotation.zero : rotation;
	}

	/**
	 * Makes one chart panel per map.
	 * 
	 * @param maps datasets by map id
	 * @param binDescriptions legend texts by map id and bin (see {@link #getAllBinDescriptions()})
	 * @param toolTips not used: a wafer map panel reports x, y and bin of the chip under the mouse itself
	 * @param size chart size of the panels
	 * @param valueScale colour chips on a blue-to-red scale by value (parametric maps) instead of by pass/fail bin
	 * @param extraPassingBins passing bins besides bin 1, drawn green; may be null
	 * @param subtitle subtitle put on every map; may be null
	 */
	protected List<JComponent> drawWaferMap(Map<String, WaferMapDataset> maps,
			Table<String, String, String> binDescriptions, XYToolTipGenerator toolTips, ChartHelper.ChartSize size,
			boolean valueScale, Set<Integer> extraPassingBins, String subtitle) {
		passingBins = extraPassingBins;
		List<JComponent> panels = Lists.newArrayList();
		if (maps == null || maps.isEmpty()) {
			logger.warning("No wafer map data to draw");
			return panels;
		}
		ChartHelper.ChartSize useSize = size == null ? chartSize : size;
		for (Map.Entry<String, WaferMapDataset> map : maps.entrySet()) {
			JFreeChart chart = makeChart(map.getKey(), map.getValue(), binDescriptions, valueScale,
					extraPassingBins, subtitle);
			WaferMapChartPanel panel = new WaferMapChartPanel(chart);
			if (useSize != null) {
				int height = useSize.getHeight();
				panel.setPreferredSize(new Dimension(height * 5 / 4, height));
				panel.putClientProperty("SIZE", useSize);
			}
			panels.add(panel);
		}
		return panels;
	}

	private JFreeChart makeChart(String mapId, WaferMapDataset data, Table<String, String, String> binDescriptions,
			boolean valueScale, Set<Integer> extraPassingBins, String subtitle) {
		OffsetWaferMapDataset dataset = OffsetWaferMapDataset.of(data);
		WaferMapConfiguration configuration = WaferMapConfiguration.fromDataStore(ds, getRotation());
		if (configuration == null) {
			configuration = new WaferMapConfiguration();
			configuration.setRotation(getRotation());
		}
		ConfiguredWaferMapPlot plot = new ConfiguredWaferMapPlot(dataset, configuration);
		Map<String, String> descriptions = binDescriptions == null ? null : binDescriptions.row(mapId);
		plot.setRenderer(new BinRenderer(dataset, descriptions, valueScale ? null : extraPassingBins, valueScale));
		NewOptionsManager options = NewOptionsManager.getInstance();
		plot.setShowWaferEdge(options.optionIsTrue("Show Wafer Edge on Wafer Map"));
		plot.setShowChipValues(options.optionIsTrue("Show Bin Number on Wafer Map"));
		plot.setShowEmptyChips(options.optionIsTrue("Show Surrounding Grid on Wafer Map"));
		JFreeChart chart = new JFreeChart(mapId, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		ChartUtilities.applyCurrentTheme(chart);
		plot.setBackgroundPaint(Color.white);
		if (subtitle != null) {
			chart.addSubtitle(new TextTitle(subtitle));
		}
		return chart;
	}

	/**
	 * Colours chips by bin (passing bins green, failing bins from a fixed palette) or, for a value scale, from
	 * blue (lowest value) to red (highest); legend texts from the descriptions
	 */
	private static class BinRenderer extends WaferMapRenderer {
		private final Map<Integer, Paint> paints = Maps.newTreeMap();
		private final Map<String, String> descriptions;

		BinRenderer(WaferMapDataset dataset, Map<String, String> descriptions, Set<Integer> extraPassingBins,
				boolean valueScale) {
			this.descriptions = descriptions;
			TreeSet<Integer> bins = new TreeSet<>();
			for (Object value : dataset.getUniqueValues()) {
				bins.add(((Number) value).intValue());
			}
			int pass = 0;
			int fail = 0;
			for (Integer bin : bins) {
				if (valueScale) {
					int lowest = bins.first();
					int highest = bins.last();
					float position = highest == lowest ? 0 : (float) (bin - lowest) / (highest - lowest);
					paints.put(bin, Color.getHSBColor(0.67f * (1 - position), 0.85f, 0.95f));
				} else if (bin == 1 || (extraPassingBins != null && extraPassingBins.contains(bin))) {
					paints.put(bin, PASS_PAINTS[pass++ % PASS_PAINTS.length]);
				} else {
					paints.put(bin, FAIL_PAINTS[fail++ % FAIL_PAINTS.length]);
				}
			}
		}

		@Override
		public Paint getChipColor(Number value) {
			Paint paint = value == null ? null : paints.get(value.intValue());
			return paint == null ? Color.gray : paint;
		}

		@Override
		public LegendItemCollection getLegendCollection() {
			LegendItemCollection items = new LegendItemCollection();
			for (Map.Entry<Integer, Paint> bin : paints.entrySet()) {
				String label = descriptions == null ? null : descriptions.get(Double.valueOf(bin.getKey()).toString());
				if (label == null) {
					label = bin.getKey().toString();
				}
				items.add(new LegendItem(label, null, null, null, new Rectangle2D.Double(-4, -4, 8, 8), bin.getValue()));
			}
			return items;
		}
	}

	@Override
	public List<ChartOutput> getCharts() {
		List<ChartOutput> charts = Lists.newArrayList();
		Map<String, WaferMapDataset> maps = getWafers();
		if (maps != null) {
			for (Map.Entry<String, WaferMapDataset> map : maps.entrySet()) {
				charts.add(ChartOutput.getJFreeOutput(
						makeChart(map.getKey(), map.getValue(), getAllBinDescriptions(), false, passingBins, null)));
			}
		}
		return charts;
	}

	@Override
	public void setDataStore(DataStore store) {
		ds = store;
	}

	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public String getTitle() {
		return ds == null ? "" : ds.toString();
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return chartSize;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> excludedParts) {
		this.excludedParts = excludedParts;
	}

	@Override
	public boolean needsTests() {
		return false;
	}

	@Override
	public boolean allowsGroups() {
		return false;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return false;
	}

	@Override
	public boolean allowsGroupByTest() {
		return false;
	}

	@Override
	public boolean allowsGroupByTestPF() {
		return false;
	}

	@Override
	public boolean allowsRangedBins() {
		return false;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	@Override
	public boolean allowSeparatePlotPerGroup() {
		return false;
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}

	@Override
	public boolean isLabelGroups() {
		return false;
	}

	@Override
	public boolean isRequireGroups() {
		return false;
	}

	@Override
	public String[] getDefaultGroups() {
		return null;
	}
}

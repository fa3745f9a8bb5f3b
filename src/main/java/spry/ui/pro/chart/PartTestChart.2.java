package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleAnchor;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.NumericResult;
import spry.model.test.ParametricTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestHolder;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.ui.QuickEditApp;
import spry.ui.util.NumberRenderer;
import spry.ui.util.TestSelectionTableModel;
import spry.util.DoubleToDouble;
import spry.util.FixedStatsSummary;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Base for charts drawn from the parts and tests of one DataStore. It holds the dialog options,
 * the grouping and the limit settings. Subclasses supply makeOneChart and drawOnePanel.
 */
public abstract class PartTestChart implements TestBasedChart {

	protected DataStore ds;

	/**
	 * tests is the list of tests that will be graphed on this tab.
	 */
	protected List<Test> tests;
	protected List<Test> yTests = null;
	protected List<GroupingOptions> groupingFields;
	protected String graphLabel = null;
	protected String xLabel = null;
	protected String yLabel = null;
	protected boolean separateChartPerGroup = false;
	protected boolean drawLimits = true;
	protected boolean drawPatLimits = false;

	protected boolean applySanityLimits = false;
	protected boolean sequentialGroupsChoice = true;
	protected boolean onePlotAtATime = false;
	protected String lineFittingTechnique = null;

	/**
	 * This map matches the underlying test in the tests list with the sanity
	 * limits that should be used.
	 */
	protected Map<Test, SanityLimit> sanityLimits = null;

	private Set<PartInsertion> excludedParts = null;

    /**
     * Per-test cache of PAT limits. Entries are filled on demand by updateSanityLimits and
     * updatePatLimits, and nothing in this class ever clears it.
     */
    protected Map<Test, SanityLimit> patLimits = Maps.newHashMap();

	/**
	 * some charts send a specified width for the panels,
	 */
	protected Double specifiedWidth = null;

	protected NewOptionsManager optionsManager = NewOptionsManager.getInstance();
	protected ChartDefinitionDialog.BinSpecification binSpecChoice = null;
	protected Logger logger = Logger.getLogger("spry.ui");
	/**
	 * Read once, when the chart is constructed. Changing the option later does not resize charts
	 * that already exist.
	 */
	protected ChartHelper.ChartSize chartSize = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page")
			? ChartHelper.ChartSize.Large : ChartHelper.ChartSize.Small;
	protected boolean labelGroups = true;
	protected boolean drawNormalDist = false;
	protected SetMultimap<GroupingOptions, String> groupFieldValues = null;
	protected boolean drawPinsAsTests = true;
	protected boolean drawStatsOnChart = false;

	private PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);
	private Map<Test, Pair<Float, Float>> overrideLimits = null;
	protected DoubleToDouble transformFunction = null;

	/**
	 * Static, so every chart instance shares it. It holds whichever DataStore was last used from a
	 * dialog.
	 */
	public static DataStore lastDS = null;

	/**
	 * @param t
	 *            tests to chart (may be null). If null and a DataStore is
	 *            given, the user is asked to select tests.
	 */
	public PartTestChart(DataStore ds, List<Test> t) {
		// ds must be assigned before the lookup below, because getTestsFromUser reads ds and its
		// parts.
		this.ds = ds;
		init();
		if (t == null) {
			if (ds != null) {
				getTestsFromUser();
			} else {
				tests = Lists.newArrayList();
			}
		} else {
			tests = t;
		}
	}

	/**
	 * The chart theme is global. Wrapping its drawing supplier here affects every chart created
	 * afterwards through ChartFactory, not only this one.
	 */
	private void init() {
		ChartTheme ct = ChartFactory.getChartTheme();
		// Stored preferences are read only when the theme is a StandardChartTheme. Otherwise the
		// field initialisers stay in effect.
		if (ct instanceof StandardChartTheme) {
			StandardChartTheme standardCT = (StandardChartTheme) ct;
			DrawingSupplier supplier = new ConfigurableDrawingSupplier(standardCT.getDrawingSupplier());
			standardCT.setDrawingSupplier(supplier);
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			drawLimits = prefs.getBoolean("Draw limits", true);
			drawPatLimits = prefs.getBoolean("Draw PAT limits", false);
			sequentialGroupsChoice = prefs.getBoolean("Sequential Groups", true);
			lineFittingTechnique = prefs.get("Fit Line Using Method", null);
			separateChartPerGroup = prefs.getBoolean("Draw Separate Plot", false);
			drawNormalDist = prefs.getBoolean("Draw Normal Curve", false);
			applySanityLimits = prefs.getBoolean("Filter outliers", false);
			drawPinsAsTests = prefs.getBoolean("Separate pins", false);
			onePlotAtATime = prefs.getBoolean("Show One Plot", false);
			labelGroups = prefs.getBoolean("Label Group Values", false);
			drawStatsOnChart = prefs.getBoolean("Draw stats", true);
		}
	}

	/**
	 * After showing a dialog, this will use the options stored in the dialog
	 * and the user-selected data field and tests to create charts.
	 * 
	 * @param td
	 * @param ds
	 */
	public void runFromDialog(ChartDefinitionDialog td, DataStore ds) {
		lastDS = this.ds;
		tests = td.getSelectedValues();
		TestSelectionManager.getInstance().setLastTests(ds, tests);
		TestSelectionManager.getInstance().setLastYTests(ds, yTests);
		setValuesFromDialog(td);
		draw(ds);
	}

	@Override
	public void setDataStore(DataStore ds) {
		this.ds = ds;
	}

	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public List<ChartOutput> getCharts() {
		// Same partitioner as getPartitioner(). It splits each test's results by the part
		// partition and then by separateChartPerGroup.
		BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> partitioner = (
				partPartition, test) -> splitGroupsForCharts(
						TableModelPartitioner.partitionTest(ds, partPartition, test, sanityLimits,
								groupingFields, labelGroups, false, excludedParts),
						separateChartPerGroup);

		List<ChartOutput> charts = Lists.newArrayList();

		tests.forEach(test -> {
			System.out.println("Draw " + test);

			List<ChartOutput> testCharts = makeChartsForTestIncludingPin(
					TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(),
							groupingFields, labelGroups, groupFieldValues),
					test, partitioner, this::makeOneChart);

			// A test whose charting yields null contributes nothing, and the loop carries on with
			// the next test.
			if (testCharts != null)
				charts.addAll(testCharts);
		});

		logger.info("Finished drawing charts");

		return charts;
	}

	/**
	 * Used from menu or the button on the upper right. If the DataStore has
	 * relabeled tests, this will reconcile tests from old file names to the new
	 * test names.
	 */
	@Override
	public List<JComponent> draw(DataStore ds) {
		this.ds = ds;
		StringBuilder sb = new StringBuilder("Draw ");
		if (tests != null && tests.size() > 0) {
			sb.append(tests.size()).append(" tests from ");
		}
		sb.append(getTitle()).append(".");
		logger.info(sb.toString());
		// Callers must accept null here. It means there were no tests to draw and no chart was
		// made.
		if (tests == null && needsTests()) {
			return null;
		}

		// Order matters here. validateTests may swap test objects and rekey sanityLimits, so the
		// limit update that follows works on the swapped tests.
		validateTests();

		updateSanityLimits();
		updateExcludedPartsFromFilter();

		// If the user groups by test, use this approach to make charts:
		if (groupingFields != null && groupingFields.contains(GroupingOptions.test)) {
			// testPF is only considered when grouping by test is also selected.
			boolean usePF = groupingFields.contains(GroupingOptions.testPF);
			return makeMultiTestChart(usePF, ds);
		}

		// otherwise use this one:
		return makeSingleTestChart();
	}

	public TestResultScaler getTestResultScaler() {
		TestResultScaler scaler = new TestResultScaler();
		scaler.setOtherFunction(transformFunction);
		return scaler;
	}

	/**
	 * Sometimes, after saving a collection of tests and reloading the file, the
	 * underlying type information is lost for the tests on the tabs in the
	 * graphics window. Try to fill in the new data tests for any of the old
	 * tests
	 */
	private void validateTests() {
		// Swaps a test whose class differs from the DataStore's matching test for that matching
		// test. Its sanity limit moves with it. tests must be a modifiable list.
		if (ds == null || tests == null) {
			return;
		}

		Map<Test, Test> replacements = null;

		TestHolder testHolder = ds.getTestHolder();
		if (testHolder != null) {
			// Can the name / number(s) used in the graph window be found
			// elsewhere and can the type be discovered?

			for (Test test : tests) { // for each test in the graph window

				// find the duplicate
				Test canonical = testHolder.getTestList().getTest(test.getNumber(),
					test.getName(), null, null);
				// A match of the same class is left in place, so only type changes cause a swap.
				if (canonical != null && canonical.getClass() != test.getClass()) {
					if (replacements == null) {
						replacements = Maps.newHashMap();
					}
					replacements.put(canonical, test);
				}
			}
		}

		if (replacements != null) {
			for (Map.Entry<Test, Test> replacement : replacements.entrySet()) {
				int index = tests.indexOf(replacement.getValue());
				tests.set(index, replacement.getKey());
				if (sanityLimits != null) {
					// The limit is moved to the new key so that lookups by the swapped test still
					// find it.
					SanityLimit sl = sanityLimits.remove(replacement.getValue());
					if (sl != null) {
						sanityLimits.put(replacement.getKey(), sl);
					}
				}
			}
		}
	}

	/**
	 * Subclasses that plot several tests together override this method.
	 * 
	 * @return null by default
	 */
	protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
		return null;
	}

	protected BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> getPartitioner() {
		return (partPartition,
				test) -> splitGroupsForCharts(
						TableModelPartitioner.partitionTest(ds, partPartition, test, sanityLimits,
								groupingFields, labelGroups, false, excludedParts),
						separateChartPerGroup);
	}

	protected List<JComponent> makeSingleTestChart() {
		return drawTests(TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(),
				groupingFields, labelGroups, groupFieldValues), tests, Lists.newArrayList(),
				getPartitioner(), this::makeOneChart, this::drawOnePanel);
	}

	/**
	 * This puts a ChartFramePanel onto one tab in the ChartingPanel.
	 */
	protected abstract JPanel drawOnePanel(ChartOutput chartOutput, Test test);

	/**
	 * 
	 * @param groupResults
	 *            the grouped results to chart
	 * @param test
	 *            the test being charted
	 * @return the chart; derived classes create the specific set, distribution, trend or contour charts
	 */
	protected abstract ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test);

	/**
	 * @param tests
	 *            the tests to set
	 */
	@Override
	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	/**
	 * @return the tests
	 */
	@Override
	public Collection<Test> getTests() {
		return tests;
	}

	/**
	 * Ask user to select tests and any appropriate options.
	 */
	public void getTestsFromUser() {

		// With no running application, tests are not filtered.
		Predicate<BasicSummary<?>> testFilter = QuickEditApp.getInstance() == null ? null
				: QuickEditApp.getInstance().getCurrentView().getTestFilter();

		// The callback runs when the dialog's chart is drawn. It draws dialog.getChart(), which
		// need not be this instance.
		getTestsFromUser(
				TestSelectionManager.getInstance().getLastTestsModel(getDataStore(), testFilter,
						!allowNonParametricTests()),
				null,
				ds.getAllConditionNames(),
				ds.getPartResultHolder(),
				dialog -> {
					lastDS = ds;
					tests = dialog.getSelectedValues();

					DataStoreChart useChart = dialog.getChart();

					TestSelectionManager.getInstance().setLastTests(ds, tests);
					TestSelectionManager.getInstance().setLastYTests(ds, yTests);
					if (useChart instanceof TestBasedChart) {
						((TestBasedChart) useChart).setValuesFromDialog(dialog);
					}

					List<JComponent> chartPanels = useChart.draw(ds);

					CreateChartAction.displayCharts(chartPanels, useChart instanceof MultiPlot, useChart);

			});
	}

	@Override
	public void getTestsFromUser(TestSelectionTableModel tm, BasicSummaryList<?> bsl,
			Collection<String> testConditions, PartResultHolder prh,
			Consumer<ChartDefinitionDialog> runFromDialog) {
		// The dialog is built and shown on the event queue.
		ChartHelper.invokeOnEventQueue(() -> {
			ChartDefinitionDialog td = new ChartDefinitionDialog(tm, "Select Tests to Include",
				getRequiredTestCount(), this, ds, bsl, testConditions, prh, runFromDialog);

			if (td.isClickedOk()) {
				setValuesFromDialog(td);
			}
		});
	}

	@Override
	public void setGroups(List<GroupingOptions> groups) {
		groupingFields = groups;
	}

	public List<GroupingOptions> getGroups() {
		return groupingFields;
	}

	/**
	 * Only include options supported in this chart. Some charts allow grouping
	 * by sub construct, others don't. Some charts accept multiple tests, others
	 * require a specific number.
	 */
	@Override
	public void setValuesFromDialog(ChartDefinitionDialog td) {
		lastDS = ds;
		tests = td.getSelectedValues();
		TestSelectionManager.getInstance().setLastTests(ds, tests);
		TestSelectionManager.getInstance().setLastYTests(ds, yTests);

		setGroups(td.getGroupingLevels());

		transformFunction = td.getTransformFunction();
		graphLabel = td.getGraphLabel();
		// Empty labels are turned into null, so later code only has to test for null to decide
		// whether a label was set.
		if (graphLabel != null && graphLabel.isEmpty()) {
			graphLabel = null;
		}
		xLabel = td.getxLabel();
		if (xLabel != null && xLabel.length() == 0) {
			xLabel = null;
		}
		yLabel = td.getyLabel();
		if (yLabel != null && yLabel.length() == 0) {
			yLabel = null;
		}
		setSeparateChartPerGroup(td.isDrawSeparatePlotPerGroup());
		drawStatsOnChart = td.isDrawStats();

		// Any transform turns off limit drawing, PAT limit drawing and sanity filtering, whatever
		// the dialog says.
		drawLimits = transformFunction == null ? td.isDrawLimits() : false;
		drawPatLimits = transformFunction == null ? td.isDrawPatLimits() : false;

		applySanityLimits = transformFunction == null ? td.isApplySanityLimits() : false;
		if (applySanityLimits) {
			// Kept in TestSelectionManager so the next dialog for this DataStore can offer the
			// same limits.
			sanityLimits = td.getSanityLimits();
			TestSelectionManager.getInstance().setLastSanityLimits(ds, sanityLimits);
		} else {
			sanityLimits = null;
		}

		// Charts that do not allow these options keep the value loaded from preferences in init().
		if (allowsRangedBins()) {
			binSpecChoice = td.getBinSpecChoice();
		}
		if (allowSequentialGroups()) {
			sequentialGroupsChoice = td.isUseSequentialGroups();
		}

		lineFittingTechnique = td.getLineFitting();
		onePlotAtATime = td.isShowOnePlotAtATime();
		labelGroups = td.isLabelGroups();
		drawNormalDist = td.isDrawNormalDist();

		groupFieldValues = td.getGroupFieldValues();
		// An empty selection is stored as null, so "no value filter" has a single representation.
		// The dialog must not return null here.
		if (groupFieldValues.isEmpty()) {
			groupFieldValues = null;
		}
		setExcludedParts(td.getExcludedParts());

		drawPinsAsTests = td.isDrawSeparatePins();

		if (this instanceof GaugeRR) {
			((GaugeRR) this).setSigmaForPtr(td.getSigmaChoice());
		}
		yTests = td.getSelectedYValues();
	}

	public Multimap<GroupingOptions, String> getGroupFieldValues() {
		return groupFieldValues;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> value) {
		excludedParts = value;
	}

	/**
	 * @param d
	 *            the separateChartPerGroup to set
	 */
	protected void setSeparateChartPerGroup(boolean d) {
		separateChartPerGroup = d;
	}

	@Override
	public boolean allowsGroups() {
		return true;
	}

	@Override
	public boolean allowsGroupByTest() {
		return true;
	}

	@Override
	public boolean allowsGroupByTestPF() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return drawLimits;
	}

	@Override
	public boolean allowsDrawStats() {
		return true;
	}

	/**
	 * After grouping results by groups and doing any sanity filtering, call
	 * splitGroupsForCharts(). For a 2D ScatterPlot where all groups need to be
	 * drawn on the same plot, don't call splitGroupsForCharts; for other chart
	 * types like distribution, splitting may be needed.
	 * 
	 * Normally the input to this routine is a map with one entry per group, but
	 * in the case where we want to graph all panels on one map, all groups may
	 * be put into one map.
	 * 
	 * @param groupedData
	 * @param separateGroupPerChart
	 * @return
	 */
	protected List<Map<String, GroupResults>> splitGroupsForCharts(
			Map<String, GroupResults> groupedData, boolean separateGroupPerChart) {
		List<Map<String, GroupResults>> allResultSets = Lists.newArrayList();

		// When groups are split, there is one single-entry map per group, in String order of the
		// group key. For example, "10" sorts before "2". Otherwise the input map itself is the
		// only element.
		if (separateChartPerGroup) {
			List<String> keys = new ArrayList<>(groupedData.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				Map<String, GroupResults> mapForOneGroup = Maps.newTreeMap();
				mapForOneGroup.put(key, groupedData.get(key));
				allResultSets.add(mapForOneGroup);
			}
		} else {
			allResultSets.add(groupedData);
		}
		return allResultSets;
	}

	protected void drawAllTestLimits(List<Test> testList, XYPlot plot, boolean drawHorizontal) {
		if (testList == null) {
			return;
		}
		if (drawsLimits()) {
			// The program and test name is added to the limit labels only when more than one test
			// shares the plot.
			testList.forEach(test -> drawLimits(test, plot, drawHorizontal, testList.size() > 1,
				getLowLimit(test), getHighLimit(test)));
		}

		// PAT limits are computed on first use, from the full summary of each test.
		if (drawPatLimits) {
			updatePatLimits();
			for (Test test : testList) {
				SanityLimit patLimit = patLimits.get(test);
				if (patLimit != null) {
					if (patLimit.getLow() != null) {
						drawLimit(Float.valueOf(patLimit.getLow().floatValue()), plot, drawHorizontal, "Low PAT");
					}
					if (patLimit.getHigh() != null) {
						drawLimit(Float.valueOf(patLimit.getHigh().floatValue()), plot, drawHorizontal, "High PAT");
					}
				}
			}
		}
	}

	private Float getLowLimit(Test test) {
		if (test == null) {
			return null;
		}
		// An override replaces the low limit even when its value is null, and then no low limit is
		// drawn.
		return overrideLimits != null && overrideLimits.containsKey(test)
				? overrideLimits.get(test).first : test.getLowLimit();
	}

	private Float getHighLimit(Test test) {
		if (test == null) {
			return null;
		}
		return overrideLimits != null && overrideLimits.containsKey(test)
				? overrideLimits.get(test).second : test.getHighLimit();
	}

	/**
	 * Override this method and return true if the limit should be drawn as a
	 * horizontal line. By default limits are drawn as a vertical line (on the
	 * X-axis).
	 * 
	 * @return
	 */
	protected boolean getLimitsAreHorizontal() {
		return false;
	}

	protected String makeProgramTestLabel(Test test) {
		StringBuilder name = new StringBuilder(test.getProgram().getName());
		name.append(" ").append(test.toString());
		return name.toString();
	}

	/**
	 * Draw limit on non-contour charts (like 2D ScatterPlot)
	 * 
	 * @param test
	 * @param plot
	 * @param horizontal
	 * @param includeName
	 * @param low
	 * @param high
	 */
	protected void drawLimits(Test test, XYPlot plot, boolean horizontal, boolean includeName, Float low,
            Float high) {
		// Only draw the test name with the limits if there is more than one
		// test (otherwise, it's wasted space)
		String labelEnd = "";
		if (includeName && test.getProgram() != null) {
			labelEnd = makeProgramTestLabel(test);
		}

		// Limits are scaled the same way as results, so the markers line up with the plotted
		// values.
		Float[] scaledLimits = TestResultScaler.makeScaledLimits(low, high, test);

		drawLimit(scaledLimits[0], plot, horizontal, "    Low " + labelEnd);
		drawLimit(scaledLimits[1], plot, horizontal, "   High " + labelEnd);
	}

	private Table<XYPlot, String, Marker> markers = null;
	private Table<CategoryPlot, String, Marker> categoryMarkers = null;

	/**
	 * Draw a limit on non-contour charts
	 * 
	 * @param value
	 * @param plot
	 * @param drawHorizontal
	 * @param label
	 */
	protected void drawLimit(Float value, XYPlot plot, boolean drawHorizontal, String label) {
		// A null value or a null plot draws nothing.
		if (value != null && plot != null) {

			if (markers == null) {
				markers = HashBasedTable.create();
			}

			ValueMarker marker = new ValueMarker(value.doubleValue());
			if (label != null) {
				marker.setLabel(label);
				marker.setLabelAnchor(RectangleAnchor.CENTER);
			}
			Color color = Color.black;
			// PAT markers are picked out by their label text. A label containing "PAT" is drawn in
			// red.
			if (label != null && label.contains("PAT")) {
				color = Color.red;
			}
			marker.setPaint(color);
			if (drawHorizontal) {
				plot.addRangeMarker(marker);
			} else {
				plot.addDomainMarker(marker);
			}
			// the table does not accept null keys
			if (label != null) {
				// Only one marker per plot and label is remembered. A repeated label replaces the
				// table entry, but the plot keeps both markers.
				markers.put(plot, label, marker);
			}
		}
	}

	protected void drawLimit(Float value, CategoryPlot plot) {
		drawLimit(value, plot, null);
	}

	protected void drawLimit(Float value, CategoryPlot plot, String label) {
		if (value != null && plot != null) {
			if (categoryMarkers == null) {
				categoryMarkers = HashBasedTable.create();
			}
			ValueMarker marker = new ValueMarker(value.doubleValue());
			if (label != null) {
				marker.setLabel(label);
				marker.setLabelAnchor(RectangleAnchor.CENTER);
			}
			marker.setPaint(Color.black);
			plot.addRangeMarker(marker);
			// the table does not accept null keys
			if (label != null) {
				categoryMarkers.put(plot, label, marker);
			}
		}
	}

	protected void setLimitsOnChartPanel(ChartPanel chartPanel, List<Test> chartTests, Test test) {
		// An empty chartTests list is not guarded. get(0) throws on it.
		if (chartTests == null || chartTests.get(0) == null) {
			return;
		}
		// Make sure user can zoom out using the zoom button
		chartPanel.setIncludeScaleToLimits(true);

		Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
		boolean hasLimits = false;
		if (scaledLimits[0] != null) {
			chartPanel.setLowXLimit(scaledLimits[0].doubleValue());
			hasLimits = true;
		}
		if (scaledLimits[1] != null) {
			chartPanel.setHighXLimit(scaledLimits[1].doubleValue());
		} else {
			hasLimits = false;
		}
		// Automatic zoom happens only when the option is on and no transform is set. A failure is
		// logged, and the chart is still shown.
		if (NewOptionsManager.getInstance().optionIsTrue("Default Zoom to Limits")
				&& getTestResultScaler().getOtherFunction() == null)
			try {
				chartPanel.zoomToLimits();
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.info(ex.toString());
			}
	}

	protected Double getSpecifiedWidth() {
		return specifiedWidth;
	}

	protected Map<String, GroupResults> partitionByTest(boolean usePF, DataStore dataStore) {
		return TableModelPartitioner.partitionByTest(dataStore, tests, groupingFields, sanityLimits,
				labelGroups, usePF, excludedParts, groupFieldValues);
	}

	/**
	 * Override this method and return true if the plot accepts tests that are
	 * not ParametricTests. By default, only ParametricTests are allowed.
	 * 
	 * @return
	 */
	@Override
	public boolean allowNonParametricTests() {
		return false;
	}

	@Override
    public boolean needsTests() {
		return true;
	}

	public int getRequiredTestCount() {
		return 1;
	}

	@Override
	public boolean allowsRangedBins() {
		return false;
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return chartSize;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public String getTitle() {
		return ds == null ? "" : ds.toString();
	}

	/**
	 * @return true if sequential groups are good choices for this chart
	 */
	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	/**
	 * Runs only when sanity filtering is on and limits exist, so PAT limits are refreshed on this
	 * path only.
	 */
	private void updateSanityLimits() {
		if (applySanityLimits && sanityLimits != null) {
			BasicSummaryList bsl = ds.getPartResultHolder().getBasicSummaryList();
			for (Test test : tests) {
				BasicSummary bs = bsl.getFullySummarized(ds, test);
				SanityLimit currentValue = sanityLimits.get(test);
				// A stored limit is replaced by defaults when it is missing or its low equals the
				// data minimum. A stored limit must therefore have a non-null low.
				if (currentValue == null || currentValue.getLow().doubleValue() == bs.getMin()) {
					sanityLimits.put(test, SanityLimit.makeDefaultSanityLimits(bs));
				}

                SanityLimit currentPatLimits = patLimits.get(test);
                // Unlike sanity limits, a PAT limit with a null low is also recomputed.
                if (currentPatLimits == null || currentPatLimits.getLow() == null
                        || currentPatLimits.getLow().doubleValue() == bs.getMin()) {
                    SanityLimit pat = new SanityLimit(bs.getMinPatLimit(),
                            bs.getMaxPatLimit());
                    patLimits.put(test, pat);
                }
			}
		}
	}

	/**
	 * Existing cache entries are kept. Only tests without an entry get limits computed from their
	 * full summary.
	 */
	private void updatePatLimits() {
		BasicSummaryList bsl = ds.getPartResultHolder().getBasicSummaryList();
		for (Test test : tests) {
			SanityLimit currentPatLimits = patLimits.get(test);
			if (currentPatLimits == null && currentPatLimits != null) {
				patLimits.put(test, currentPatLimits);
			}

			if (currentPatLimits == null) {
				BasicSummary bs = bsl.getFullySummarized(ds, test);
				currentPatLimits = new SanityLimit(bs.getMinPatLimit(), bs.getMaxPatLimit());
				patLimits.put(test, currentPatLimits);
			}
		}
	}

	/**
	 * If true, each chart will be displayed on a separate tab.
	 * 
	 */
	@Override
	public boolean isShowOnePlotAtATime() {
		return onePlotAtATime;
	}

	@Override
	public boolean isLabelGroups() {
		return labelGroups;
	}

	/**
	 * Charts that need a way to group results, where it doesn't make sense to
	 * let users turn off grouping, return true here.
	 */
	@Override
	public boolean isRequireGroups() {
		return false;
	}

	@Override
	public String[] getDefaultGroups() {
		return null;
	}

	/**
	 * Can be used to force an adaptive set of limits.
	 * 
	 * @param test
	 * @param overrideLowHigh
	 */
	public void setOverrideLimits(Test test, Pair<Float, Float> overrideLowHigh) {
		if (overrideLimits == null) {
			overrideLimits = Maps.newHashMap();
		}
		overrideLimits.put(test, overrideLowHigh);
	}

	/**
	 * By default, pins can be graphed using separate colors if separate colors
	 * aren't being used to indicate other variable (like lot color). If true,
	 * go ahead and graph these as different tests in the same chart.
	 */
	@Override
	public boolean isDrawPinsAsTests() {
		return drawPinsAsTests;
	}

	/**
	 *
	 * @return true if the chart draws test limits or can accept a user request to draw limits.
	 */
	@Override
	public boolean allowsLimits() {
		return true;
	}

	/**
	 * Add a property change listener to be fired each time when a test is
	 * completed during chart making.
	 * 
	 * @param l
	 */
	@Override
	public void setPropertyListener(PropertyChangeListener l) {
		if (l != null) {
			progressSupport.addPropertyChangeListener(l);
		}
	}

	int oldProgress = 0;

	@Override
	public void finishTest(Test t, long finishedCount, long expectedCount) {
		// A zero or negative expectedCount fires nothing.
		if (progressSupport != null && expectedCount > 0) {
			if (finishedCount == expectedCount) {
				progressSupport.firePropertyChange("finished", false, true);
			} else {
				// For example, 1 of 3 finished gives 0.333, which rounds to 33.
				// PropertyChangeSupport skips the event when the value has not changed since the
				// last one.
				double pctComplete = (finishedCount * 1.0) / expectedCount;
				int progress = (int) Math.round(100.0 * pctComplete);
				progressSupport.firePropertyChange("PROGRESS", oldProgress, progress);
				oldProgress = progress;
			}
		}
	}

	/**
	 * Returns the summaries in display order. "Total" comes first, and only when there is more
	 * than one group. The groups follow, sorted by key. The LinkedHashMap keeps this order, and
	 * drawStatsOnChart relies on it for the column headers.
	 */
	protected Map<String, BasicSummary<String>> makeAllStats(Map<String, GroupResults> groupResults,
			Test test, boolean useHtml, Float lowSpec, Float highSpec, boolean showExtraQuantiles) {
		ArrayList<Map<String, Object>> statsMapList = new ArrayList<>();
		Map<String, BasicSummary<String>> groupBs = Maps.newLinkedHashMap();
		if (groupResults.size() > 1) {

			// Add all stats line too.
			BasicSummary<String> allBs = prepareOneGroupStats(test,
					groupResults.values().stream().flatMap(r -> r.getResults().stream())
							.collect(Collectors.toList()),
					"Total", lowSpec, highSpec);
			// The Total row's filtered count is the sum of the groups' filtered counts.
			Integer filteredSum = groupResults.values().stream()
					.collect(Collectors.summingInt(g -> g.getFilteredCount()));
			allBs.setFiltered(filteredSum);
			Map<String, Object> lotStats = makeLabeledStatsMap(allBs, test,
					filteredSum, useHtml, lowSpec, highSpec, showExtraQuantiles);
			if (lotStats != null) {
				statsMapList.add(lotStats);
			}
			groupBs.put("Total", allBs);
		}
		for (Map.Entry<String, GroupResults> nextGroup : groupResults.entrySet().stream()
				.sorted((Map.Entry<String, GroupResults> e1,
						Map.Entry<String, GroupResults> e2) -> e1.getKey().compareTo(e2.getKey()))
				.collect(Collectors.toList())) {
			BasicSummary<String> bs = prepareOneGroupStats(test,
					nextGroup.getValue().getResults(), nextGroup.getKey(), lowSpec, highSpec);
			bs.setFiltered(nextGroup.getValue().getFilteredCount());
			Map<String, Object> lotStats = makeLabeledStatsMap(bs, test,
					nextGroup.getValue().getFilteredCount(), useHtml, lowSpec, highSpec,
					showExtraQuantiles);
			if (lotStats != null) {
				statsMapList.add(lotStats);
			}
			groupBs.put(nextGroup.getKey(), bs);
		}

		return groupBs;
	}

	/**
	 * The scatter plot and trend charts need to create a table, but the trend
	 * charts don't know whether they need a line or point table until later.
	 * This needs to be called after makeAllStats.
	 * 
	 * @param groupBs
	 * @param useHtml
	 * @return
	 */

	protected List<Map<String, Object>> getStatsTables(Map<String, BasicSummary<String>> groupBs,
			Test test, boolean useHtml, boolean showExtraQuantiles, Float lowSpec, Float highSpec) {

		List<Map<String, Object>> statsMapList = new ArrayList<>();
		for (Map.Entry<String, BasicSummary<String>> bsEntry : groupBs.entrySet()) {
			BasicSummary<String> bs = bsEntry.getValue();
			Map<String, Object> lotStats = makeLabeledStatsMap(bs, test, bs.getFiltered(), useHtml,
					lowSpec, highSpec, showExtraQuantiles);
			if (lotStats != null) {
				statsMapList.add(lotStats);
			}
		}
		return statsMapList;
	}

	protected BasicSummary<String> prepareOneGroupStats(Test test,
			Collection<? extends NumericResult> groupResults, String group, Float lowSpec,
			Float highSpec) {

		BasicSummary<String> bs = BasicSummary.summarizeResultsList(null, groupResults, test, group,
				true, null, lowSpec, highSpec);

		// The stats are replaced by a fixed summary before any caller reads them.
		bs.setStats(FixedStatsSummary.makeSummary(bs.getStats()));

		return bs;
	}

	/**
	 * Joins a pair like "1" and "2" into "1 / 2".
	 */
	Joiner slash = Joiner.on(" / ");

	private String combineNumbers(List<? extends Object> values) {
		List<String> strs = Lists.newArrayList();
		for (Object n : values) {
			// Allow array null entries
			if (n != null) {
				strs.add(n.toString());
			} else {
				// A null entry keeps its slot as a blank, so the low and high positions stay
				// aligned.
				strs.add(" ");
			}
		}
		return slash.join(strs);
	}

	protected void drawStatsOnChart(Map<String, GroupResults> groupResults, Test test,
			JFreeChart chart) {
		Map<String, BasicSummary<String>> groupBs = makeAllStats(groupResults, test, false,
				test.getLowLimit(), test.getHighLimit(), false);
		drawStatsOnChart(test, chart, groupBs);
	}

	protected void drawStatsOnChart(Test test, JFreeChart chart,
			Map<String, BasicSummary<String>> groupBs) {

		List<Map<String, Object>> statsMapList = getStatsTables(groupBs, test, false, false,
				test.getLowLimit(), test.getHighLimit());
		String[][] data = getStatsTable(statsMapList, true);

		// data[0] is the header row, and row counts columns along it. Column 0 is the blank corner
		// above the row keys. The columns after it follow groupBs order, the same order
		// getStatsTables used.
		int row = 0;
		data[0][row++] = " ";
		if (groupBs.size() > 1) {
			for (String group : groupBs.keySet()) {
				try {
					data[0][row++] = group;
				} catch (ArrayIndexOutOfBoundsException ae) {
					System.out.println("here");
				}
			}
		} else {
			// A single group is headed "Total" whatever its key is.
			if (data[0].length > 1) {
				data[0][1] = "Total";
			}
		}
		ChartHelper.addTable(chart, data);
	}

	protected String[][] getStatsTable(List<Map<String, Object>> statsMapList,
			boolean includeRowKey) {
		/* build the table of stats values, one column per map */

		int col = 1;
		int maxLotMapSize = 0;
		Set<String> keys = null;
		int firstRow = 0;

		// The row keys come from the largest map. On a tie the first one wins. Smaller maps leave
		// blank cells for keys they lack.
		for (Map<String, Object> lotMap : statsMapList) {
			if (lotMap.size() > maxLotMapSize) {
				maxLotMapSize = lotMap.size();
				keys = lotMap.keySet();
			}
		}
		// The extra row at index 0 is left for column headers. Cell 0 of each row holds its key.
		if (includeRowKey) {
			// We need a cell for row keys, which are the subgroup levels
			maxLotMapSize++;
			firstRow++;
		}
		String[][] data = null;
		// Size is rows by maps plus one. For example, 3 maps whose largest has 12 fields, with row
		// keys, gives 13 by 4.
		data = new String[maxLotMapSize][statsMapList.size() + 1];
		for (Map<String, Object> lotMap : statsMapList) {
			int row = firstRow;
			// A null map is skipped and does not use a column.
			if (lotMap != null) {
				if (lotMap.size() > data.length) {
					logger.info("lotMap size > expected");
				}
				for (String key : keys) {
					data[row][0] = key;
					Object value = lotMap.get(key);
					// Missing values and values that print as NaN show as empty cells.
					data[row][col] = value == null || value.toString().startsWith("NaN") ? ""
							: value.toString();
					row++;
				}
				col++;
			}
		}
		return data;
	}

	protected String[][] getEquationsTable(Map<String, String> groupLineEquations) {
		String[][] data = null;
		// Two rows with one column per group. Row 0 is the group key and row 1 is its equation, in
		// the map's iteration order.
		data = new String[2][groupLineEquations.size()];
		int row = 0;

		for (Map.Entry<String, String> entry : groupLineEquations.entrySet()) {
			data[0][row] = entry.getKey();
			data[1][row] = entry.getValue();
			row++;
		}

		return data;
	}

	/**
	 * Return stats for the specified test and data such as failure count and
	 * 0% - 100% summary data. There is no reference to tab / group name.
	 * 
	 * @param bs
	 * @param test
	 * @param filteredCount
	 * @param useHtml
	 * @return
	 */
	protected Map<String, Object> makeLabeledStatsMap(BasicSummary<?> bs, Test test, Integer filteredCount,
			boolean useHtml, Float lowLimit, Float highLimit, boolean showExtraQuantiles) {
		if (bs == null) {
			logger.info("basic summary is null");
			return null;
		}
		// Insertion order is the row order of the stats table.
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("Tested:", bs.getExecutions());
		StringBuilder failed = new StringBuilder();
		failed.append(bs.getFailures());
		if (bs.getFractionFailed() != null) {
			failed.append(" (").append(NumberRenderer.getYieldFormat().format(bs.getFractionFailed()))
					.append(")");
		}
		fields.put("Failed:", failed.toString());
		NumberFormat yieldFormatter = NumberRenderer.getYieldFormat();

		// Guarded so that the low and high fractions are only computed when there are executions.
		if (bs.getExecutions() > 0 && showExtraQuantiles) {
			fields.put("Failed Low/High:", String.format("%d (%s)/%d (%s)", bs.getFailedLow(),
					yieldFormatter.format(bs.getFailedLow() * 1.0 / bs.getExecutions()),
					bs.getFailedHigh(),
					yieldFormatter.format(bs.getFailedHigh() * 1.0 / bs.getExecutions())));
		}
		// This is scientific notation, which might not be what a user wants to
		// see in a measurement unit like Volts with a value like 2E-3 Volts.
		Format testFormat = NewOptionsManager.getInstance()
				.optionIsTrue("Display Scaled Test Results Using Format String") && test instanceof ParametricTest
				&& ((ParametricTest) test).getC_resfmt() != null
						? NumberRenderer.getStringFormatRenderer(((ParametricTest) test).getC_resfmt())
						: NumberRenderer.getScientificFormat();

		if (showExtraQuantiles) {
			if (applySanityLimits && sanityLimits != null) {
				SanityLimit sl = sanityLimits.get(test);
				if (sl != null) {
					fields.put("Sanity Limits", combineNumbers(ImmutableList
							.of(testFormat.format(sl.getLow()), testFormat.format(sl.getHigh()))));
				}
			}
			fields.put("Filtered:", filteredCount.toString());
			fields.put("Alarms:", bs.getAlarms());
		}
		TestResultScaler scaler = getTestResultScaler();

		// The value is unboxed, so every getter passed to addField must return a non-null value.
		BiConsumer<String, Double> addField = (label, value) -> {
			fields.put(label, testFormat.format(scaler.transform(test, value.doubleValue())));
		};

		// With no executions, only the counts are listed and no statistics are added.
		if (bs.getExecutions() > 0) {
			double mean = bs.getMean();
			fields.put("Mean:", testFormat.format(scaler.transform(test, mean)));

			Double stdDev = bs.getStandardDeviation();
			fields.put("Std. Dev.:",
					stdDev == null || stdDev.isNaN() ? ""
							: testFormat
									.format(scaler.transform(test,
											stdDev.doubleValue())));

			if (showExtraQuantiles) {
				fields.put("Variance:",
						testFormat
								.format(scaler.transform(test, bs.getVariance().doubleValue())));

				// put 0% first, then 0.5%, 2.5%, 10%, 25%, 50%, 75%, 90%, 97.5%,
				// 99.5%, 100%
				addField.accept("0.0% (Min)", bs.getMin());
				addField.accept("0.5%", bs.getPointFivePercent());
				addField.accept("2.5%", bs.getTwoPointFivePercent());
				addField.accept("10%", bs.get10Percent());

				addField.accept(useHtml ? "<html>Q<sub>1</sub></html>" : "Q1", bs.getQ1());
			}

			addField.accept("Median", bs.getMedian());

			if (showExtraQuantiles) {
				addField.accept(useHtml ? "<html>Q<sub>3</sub></html>" : "Q3", bs.getQ3());

				addField.accept("90%", bs.get90Percent());
				addField.accept("97.5%", bs.getNinetySevenPointFivePercent());
				addField.accept("99.5", bs.getNinetyNinePointFivePercent());
				addField.accept("100% (Max)", bs.getMax());

				addField.accept("IQR:", bs.getIqr());
			} else {
				addField.accept("Min", bs.getMin());
				addField.accept("Max", bs.getMax());
			}

			/*
			 * More extensive stats for ParametricTest are limits, Cpl Cpu and
			 * Cpk.
			 */
			if (test != null && (test instanceof ParametricTest)) {
				ParametricTest pt = (ParametricTest) test;
				if (showExtraQuantiles) {
					// Limits that were not passed in fall back to the test's own limits.
					if (lowLimit == null) {
						lowLimit = pt.getLowLimit();
					}
					if (highLimit == null) {
						highLimit = pt.getHighLimit();
					}
					Float[] scaledLimits = TestResultScaler.makeScaledLimits(lowLimit, highLimit, test);
					String lowStr = scaledLimits[0] == null ? "" : testFormat.format(scaledLimits[0]);
					String highStr = scaledLimits[1] == null ? ""
							: testFormat.format(scaledLimits[1]);
					fields.put("Low/High Limit:", combineNumbers(

							ImmutableList.of(
									lowStr + scaler.getLowLimitUnit(test),
									highStr + scaler.getHighLimitUnit(test))));

					Float[] scaledPatLimits = TestResultScaler.makeScaledLimits(
							bs.getMinPatLimit() == null
									? null : Float.valueOf(bs.getMinPatLimit().floatValue()),
							bs.getMaxPatLimit() == null
									? null : Float.valueOf(bs.getMaxPatLimit().floatValue()), test);
					fields.put("Low/High PAT Limit", combineNumbers(ImmutableList
							.of(scaledPatLimits[0] == null ? "" : testFormat.format(scaledPatLimits[0]),
									scaledPatLimits[1] == null ? "" : testFormat.format(scaledPatLimits[1]))));
				}

				// Capabilities are computed from the untransformed mean, before Cpl, Cpu and Cpk
				// are read.
				bs.makeCapabilities(Double.valueOf(mean));

				DecimalFormat cpkFormat = NumberRenderer.getCpkFormat();
				if (showExtraQuantiles) {
					Double cpl = bs.getCpl();
					if (cpl != null && !cpl.isNaN()) {
						fields.put(useHtml ? "<html>C<sub>pl</sub></html>" : "Cpl",
								cpkFormat.format(bs.getCpl()));
					}

					Double cpu = bs.getCpu();
					if (cpu != null && !cpu.isNaN()) {
						fields.put(useHtml ? "<html>C<sub>pu</sub></html>" : "Cpu",
								cpkFormat.format(cpu));
					}
				}
				// Cpk is listed even without extra quantiles. A null or NaN value leaves it out.
				Double cpk = bs.getCpk();
				if (cpk != null && !cpk.isNaN()) {
					fields.put(useHtml ? "<html>C<sub>pk</sub></html>" : "Cpk", cpkFormat.format(cpk));
				}
			}
		}
		logger.fine("Finish prepareStats");
		return fields;
	}
}

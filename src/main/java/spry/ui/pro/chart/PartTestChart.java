/*
 * Builds charts of numeric test results from a data store, with parts split into groups and each
 * chart type supplied by a subclass. Stored user preferences set the defaults when an instance is
 * constructed, and a chart-definition dialog can overwrite them through setValuesFromDialog. draw
 * then runs a fixed sequence: it resolves the selected tests against the store, refreshes sanity
 * and PAT limits, and updates excluded parts. It then takes either the multi-test path or the
 * per-test path, where part partitions and a partitioner lambda feed the subclass methods
 * makeOneChart and drawOnePanel. The same instance fields are read later, at call time, by limit
 * markers, stats tables and progress events.
 */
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

// TODO: Create a class to hold all the chart parameters instead of storing a 
//       bunch of parameters as class fields.
public abstract class PartTestChart implements TestBasedChart {

    /**
     * Store the charts read from; draw and setDataStore replace it, and the partitioner lambdas
     * read it each time they run.
     */
    protected DataStore ds;
    /**
     * Tests to chart; validateTests may replace elements in place with set, so a list given here
     * must support set whenever a replacement happens.
     */
    protected List<Test> tests;

    /**
     * Second selection from the dialog; here it is only stored and passed to TestSelectionManager.
     */
    protected List<Test> yTests = null;

    /**
     * When this contains GroupingOptions.test, draw takes the multi-test path instead of charting
     * one test at a time.
     */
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
    // TODO: use an enum for line fit options.
    protected String lineFittingTechnique = null;
    /**
     * Per-test outlier bounds; null unless sanity filtering is turned on in the dialog, and passed
     * to every partitioning call.
     */
    protected Map<Test, SanityLimit> sanityLimits = null;
    private Set<PartInsertion> excludedParts = null;
    /**
     * Cache of PAT limits per test, filled lazily by updateSanityLimits and updatePatLimits; this
     * class only adds entries and never removes them.
     */
    protected Map<Test, SanityLimit> patLimits = Maps.newHashMap();
    protected Double specifiedWidth = null;
    protected NewOptionsManager optionsManager = NewOptionsManager.getInstance();
    protected ChartDefinitionDialog.BinSpecification binSpecChoice = null;
    protected Logger logger = Logger.getLogger("spry.ui");
    /**
     * Decided once per instance, when the field is initialised, from the global option; later
     * option changes do not affect an existing chart.
     */
    protected ChartHelper.ChartSize chartSize
            = NewOptionsManager.getInstance().optionIsTrue("Show One Plot Per Page")
            ? ChartHelper.ChartSize.Large : ChartHelper.ChartSize.Small;
    protected boolean labelGroups = true;
    protected boolean drawNormalDist = false;
    protected SetMultimap<GroupingOptions, String> groupFieldValues = null;
    protected boolean drawPinsAsTests = true;
    protected boolean drawStatsOnChart = false;
    /**
     * Fires progress events with this chart as the source; listeners come from
     * setPropertyListener.
     */
    private PropertyChangeSupport progressSupport = new java.beans.PropertyChangeSupport(this);
    /**
     * Per-test low/high pairs that replace a test's own limits when limit markers are drawn;
     * created on the first setOverrideLimits call.
     */
    private Map<Test, Pair<Float, Float>> overrideLimits = null;
    /**
     * When set from the dialog, setValuesFromDialog forces limits, PAT limits and sanity filtering
     * off, and setLimitsOnChartPanel skips zooming to limits.
     */
    protected DoubleToDouble transformFunction = null;

    /**
     * Shared by every chart instance; runFromDialog and setValuesFromDialog copy this.ds into it
     * before draw replaces ds, so after a dialog run it holds the store used before that run.
     */
    public static DataStore lastDS = null;

    /**
     * init runs first so preference defaults are in place before a dialog can apply its own
     * values. A null list with a store opens the test dialog; a null list without a store gives an
     * empty list; a given list is used as is.
     */
    public PartTestChart(DataStore ds, List<Test> t) {
        this.ds = ds;
        init();
        if (t == null) {
            if (ds != null) {
                getTestsFromUser();
            } else {
                tests = Lists.newArrayList();
            }
        } else {
            this.tests = t;
        }
    }

    /**
     * The chart theme comes from ChartFactory and is global, so installing the
     * ConfigurableDrawingSupplier affects every chart created afterwards. Preferences are read
     * only when the theme is a StandardChartTheme; otherwise the field initialisers stay. Some
     * preference defaults differ from the field defaults: with no stored value, drawPinsAsTests
     * becomes false and labelGroups becomes false, although the fields start true.
     */
    private void init() {
        ChartTheme ct = ChartFactory.getChartTheme();

        if (ct instanceof StandardChartTheme) {
            StandardChartTheme standardCT = (StandardChartTheme) ct;
            DrawingSupplier supplier
                    = new ConfigurableDrawingSupplier(standardCT.getDrawingSupplier());
            standardCT.setDrawingSupplier(supplier);
            // The node depends on the package of the runtime class, so subclasses in different
            // packages read separate preference sets.
            Preferences prefs = Preferences.userNodeForPackage(getClass());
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
     * Records the selection under the passed store, applies every dialog setting and draws with
     * that store; draw is what finally moves this.ds to the new store.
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
        // Same partitioner as getPartitioner; the lambda reads sanityLimits, groupingFields,
        // labelGroups, excludedParts and separateChartPerGroup when it runs, not when it is
        // created.
        BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> partitioner
                = (partPartition, test)
                -> splitGroupsForCharts(TableModelPartitioner.partitionTest(
                                ds, partPartition, test, sanityLimits,
                                groupingFields, labelGroups, false, excludedParts),
                        separateChartPerGroup);

        List<ChartOutput> charts = Lists.newArrayList();
        // Unlike draw, this does not call validateTests or refresh limits, so it charts with
        // whatever tests and limits the fields hold now.
        tests.forEach(test -> {
            System.out.println("Draw " + test);
            // Parts are partitioned again for every test, then each group map from the partitioner
            // goes through makeOneChart; a null result for a test is skipped.
            List<ChartOutput> testCharts = makeChartsForTestIncludingPin(
                    TableModelPartitioner.partitionParts(
                            ds.getPartResultHolder().getParts(), groupingFields,
                            labelGroups, groupFieldValues),
                    test, partitioner, this::makeOneChart);

            if (testCharts != null) {
                charts.addAll(testCharts);
            }
        });

        logger.info("Finished drawing charts");
        return charts;
    }

    @Override
    public List<JComponent> draw(DataStore ds) {
        this.ds = ds;

        // Builds a log line such as "Draw 3 tests from <title>." and leaves out the count when
        // tests is null or empty.
        StringBuilder sb = new StringBuilder("Draw ");
        if (tests != null && tests.size() > 0) {
            sb.append(tests.size()).append(" tests from ");
        }
        sb.append(getTitle()).append(".");
        logger.info(sb.toString());

        // Charts that need no tests continue with a null list.
        if (tests == null && needsTests()) {
            return null;
        }

        // Tests are resolved before updateSanityLimits, so limits are looked up and stored under
        // the canonical Test objects.
        validateTests();

        // Limits and excluded parts must be current before partitioning, because the partitioner
        // and the stats maps read these fields.
        updateSanityLimits();

        updateExcludedPartsFromFilter();

        if (groupingFields != null && groupingFields.contains(GroupingOptions.test)) {
            // The testPF grouping option is passed as usePF; the base makeMultiTestChart returns
            // null, so only subclasses that override it produce charts here.
            return makeMultiTestChart(groupingFields.contains(GroupingOptions.testPF), ds);
        } else {
            return makeSingleTestChart();
        }
    }

    public TestResultScaler getTestResultScaler() {
        // A new scaler is built on every call and carries the dialog's transform function, which
        // may be null.
        TestResultScaler scaler = new TestResultScaler();
        scaler.setOtherFunction(transformFunction);
        return scaler;
    }

    /**
     * Looks up each selected test by number and name in the store's test list. When the store's
     * object is a different class from the selected one, the store's object replaces it in tests
     * and takes over its sanity limit entry. A lookup that returns null or the same class leaves
     * the selection unchanged.
     */
    private void validateTests() {
        if (ds != null && tests != null) {
            // Keyed by the store's Test with the selected Test as value; if two selections resolve
            // to the same store test, only the later one is replaced.
            Map<Test, Test> replacements = null;
            TestHolder testHolder = ds.getTestHolder();
            if (testHolder != null) {
                for (Test test : tests) {
                    Test canonical = testHolder.getTestList().getTest(
                            test.getNumber(), test.getName(), null, null);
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
                    // indexOf uses equals, so the first matching selection is the one overwritten.
                    int index = tests.indexOf(replacement.getValue());
                    tests.set(index, replacement.getKey());
                    if (sanityLimits != null) {
                        // The limit is re-keyed so that later lookups by the replacement Test
                        // still find it.
                        SanityLimit sl = sanityLimits.remove(replacement.getValue());
                        if (sl != null) {
                            sanityLimits.put(replacement.getKey(), sl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Overridden in charts that can draw multitest values.
     *
     * @param usePF
     * @param dataStore
     * @return
     */
    protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
        return null;
    }

    protected BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>>
            getPartitioner() {
        return (partPartition, test) -> splitGroupsForCharts(
                TableModelPartitioner.partitionTest(ds, partPartition, test,
                        sanityLimits, groupingFields,
                        labelGroups, false, excludedParts), separateChartPerGroup);
    }

    protected List<JComponent> makeSingleTestChart() {

        // Parts are partitioned once and shared by all tests, and drawTests receives a fresh empty
        // list along with the partitioner and both subclass callbacks.
        return drawTests(
                TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(),
                        groupingFields, labelGroups, groupFieldValues),
                tests, Lists.newArrayList(),
                getPartitioner(),
                this::makeOneChart, this::drawOnePanel
        );
    }

    /**
     * Turns one chart built by makeOneChart into a Swing panel for the given test.
     */
    protected abstract JPanel drawOnePanel(ChartOutput chartOutput, Test test);

    /**
     *
     * @param stringGroupResults
     * @param test
     * @return a chart object wrapped in the chart container object.
     */
    protected abstract ChartOutput makeOneChart(
            Map<String, GroupResults> stringGroupResults, Test test);

    @Override
    public void setTests(List<Test> tests) {
        this.tests = tests;
    }

    @Override
    public Collection<Test> getTests() {
        return tests;
    }

    // TODO: Set dialog value.
    public void getTestsFromUser() {
        // Without a running QuickEditApp the filter is null. ds must be non-null here because its
        // condition names and part holder are read; the constructor calls this only in that case.
        Predicate<BasicSummary<?>> testFilter
                = QuickEditApp.getInstance() == null
                        ? null
                        : QuickEditApp.getInstance().getCurrentView().getTestFilter();
        this.getTestsFromUser(TestSelectionManager.getInstance().getLastTestsModel(
                getDataStore(), testFilter, !allowNonParametricTests()), null, ds.getAllConditionNames(),
                ds.getPartResultHolder(), dialog -> {
                    // The callback saves the selection on this chart, but the chart it configures
                    // and draws is whichever one the dialog reports, which can differ from this
                    // instance.
                    lastDS = ds;
                    this.tests = dialog.getSelectedValues();
                    DataStoreChart useChart = dialog.getChart();
                    TestSelectionManager.getInstance().setLastTests(ds, tests);
                    TestSelectionManager.getInstance().setLastYTests(ds, yTests);

                    if (useChart instanceof TestBasedChart) {
                        ((TestBasedChart) useChart).setValuesFromDialog(dialog);
                    }

                    List<JComponent> chartPanels = useChart.draw(ds);
                    CreateChartAction.displayCharts(chartPanels,
                            useChart instanceof MultiPlot, useChart);
                });
    }

    /**
     *
     * @param tm
     * @param bsl May not be used. It is sometimes passed as null.
     * @param testConditions
     * @param prh
     * @param runFromDialog
     */
    @Override
    public void getTestsFromUser(
            final TestSelectionTableModel tm, final BasicSummaryList<?> bsl,
            final Collection<String> testConditions, final PartResultHolder prh,
            final Consumer<ChartDefinitionDialog> runFromDialog) {
        // The dialog is built on the Swing event queue, and dialog values are copied into this
        // chart only when the dialog reports that OK was clicked.
        ChartHelper.invokeOnEventQueue(() -> {
            ChartDefinitionDialog td = new ChartDefinitionDialog(
                    tm, "Select Tests to Include", getRequiredTestCount(), this,
                    ds, bsl, testConditions, prh, runFromDialog
            );
            // TODO: Once the user clicks the "Ok" button we never again have
            // access to the dialog if it is modal. Instead we only have access
            // when the user clicks a button. If modeless we get access to the
            // dialog when the user clicks the list. Also, if modal we cannot
            // use the rerun action.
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

    @Override
    public void setValuesFromDialog(ChartDefinitionDialog td) {
        // Stores the current ds as lastDS before the selection is recorded under that same store.
        lastDS = ds;
        tests = td.getSelectedValues();

        TestSelectionManager sm = TestSelectionManager.getInstance();
        sm.setLastTests(ds, tests);
        sm.setLastYTests(ds, yTests);

        setGroups(td.getGroupingLevels());

        transformFunction = td.getTransformFunction();

        graphLabel = td.getGraphLabel();
        // Empty labels become null, so later code has only one "no label" case to test for.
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

        // With a transform active, limits would not match the transformed values, so all three
        // limit options are turned off whatever the dialog says.
        drawLimits = transformFunction == null ? td.isDrawLimits() : false;
        drawPatLimits = transformFunction == null ? td.isDrawPatLimits() : false;
        applySanityLimits = transformFunction == null ? td.isApplySanityLimits() : false;
        // Sanity limits are taken from the dialog and remembered per store only when filtering is
        // on; otherwise the field is cleared so partitioning does no filtering.
        if (applySanityLimits) {
            sanityLimits = td.getSanityLimits();
            TestSelectionManager.getInstance().setLastSanityLimits(ds, sanityLimits);
        } else {
            sanityLimits = null;
        }

        // Bin and sequential-group choices are copied only for subclasses that allow them;
        // otherwise the current values stay.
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
        // The dialog must return a non-null set; an empty one is stored as null.
        if (groupFieldValues.isEmpty()) {
            groupFieldValues = null;
        }
        setExcludedParts(td.getExcludedParts());
        drawPinsAsTests = td.isDrawSeparatePins();
        // GaugeRR charts also take the sigma choice from the dialog.
        if (this instanceof GaugeRR) {
            ((GaugeRR) this).setSigmaForPtr(td.getSigmaChoice());
        }
        yTests = ((ChartDefinitionDialog) td).getSelectedYValues();
    }

    public Multimap<GroupingOptions, String> getGroupFieldValues() {
        return groupFieldValues;
    }

    @Override
    public Set<PartInsertion> getExcludedParts() {
        return excludedParts;
    }

    /**
     * @param value the excludedParts to set
     */
    @Override
    public void setExcludedParts(Set<PartInsertion> value) {
        this.excludedParts = value;
    }

    protected void setSeparateChartPerGroup(boolean value) {
        separateChartPerGroup = value;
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

    protected List<Map<String, GroupResults>> splitGroupsForCharts(
            Map<String, GroupResults> groupedData, boolean separateGroupPerChart) {
        List<Map<String, GroupResults>> allResultSets = Lists.newArrayList();

        if (separateChartPerGroup) {
            List<String> keys = new ArrayList<>(groupedData.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                Map<String, GroupResults> mapForOneGroup
                        = Maps.newTreeMap();
                mapForOneGroup.put(key, groupedData.get(key));
                allResultSets.add(mapForOneGroup);
            }
        } else {
            allResultSets.add(groupedData);
        }

        return allResultSets;
    }

    /**
     * Does nothing for a null list. Spec limits are drawn per test, with the program and test name
     * in the label only when more than one test is plotted.
     */
    protected void drawAllTestLimits(
            List<Test> testList, XYPlot plot, boolean drawHorizontal) {

        if (testList != null) {
            if (this.drawsLimits()) {
                testList.forEach(test -> drawLimits(test, plot, drawHorizontal, testList.size() > 1,
                        getLowLimit(test), getHighLimit(test)));
            }
            if (drawPatLimits) {
                // PAT limits for every test in tests are filled in before they are read; the low
                // and high lines are drawn red because their labels contain "PAT".
                updatePatLimits();
                for (Test test : testList) {
                    SanityLimit patLimit = patLimits.get(test);
                    if (patLimit != null) {
                        if (patLimit.getLow() != null) {
                            drawLimit(patLimit.getLow().floatValue(), plot, drawHorizontal, "Low PAT");
                        }
                        if (patLimit.getHigh() != null) {
                            drawLimit(patLimit.getHigh().floatValue(), plot, drawHorizontal, "High PAT");
                        }
                    }
                }
            }
        }
    }

    /**
     * An override pair, when one exists for the test, supplies the low value as first; otherwise
     * the test's own low limit is used. A null test gives null.
     */
    private Float getLowLimit(Test test) {
        if (test == null) {
            return null;
        }
        return overrideLimits != null && overrideLimits.containsKey(test)
                ? overrideLimits.get(test).first
                : test.getLowLimit();
    }

    /**
     * Same lookup as getLowLimit, taking the pair's second value as the high limit.
     */
    private Float getHighLimit(Test test) {
        if (test == null) {
            return null;
        }

        return overrideLimits != null && overrideLimits.containsKey(test)
                ? overrideLimits.get(test).second
                : test.getHighLimit();
    }

    protected boolean getLimitsAreHorizontal() {
        return false;
    }

    /**
     * Program name, a space, then the test's toString, for example "PROG T100".
     */
    protected String makeProgramTestLabel(Test test) {
        StringBuilder name = new StringBuilder(test.getProgram().getName());
        name.append(" ").append(test.toString());
        return name.toString();
    }

    // TODO: Display part average as well as part value.
    protected void drawLimits(
            Test test, XYPlot plot, boolean horizontal, boolean includeName,
            Float low, Float high) {
        // Limits are scaled the same way as the results before drawing. Index 0 is low and index 1
        // is high, and either line is skipped when its scaled value is null.
        String labelEnd = "";
        if (includeName && test.getProgram() != null) {
            labelEnd = makeProgramTestLabel(test);
        }
        Float[] scaledLimits = TestResultScaler.makeScaledLimits(low, high, test);

        drawLimit(scaledLimits[0], plot, horizontal, "    Low " + labelEnd);
        drawLimit(scaledLimits[1], plot, horizontal, "   High " + labelEnd);
    }

    /**
     * Every marker drawn on an XY plot, keyed by plot and label; a second marker with the same
     * label on a plot replaces the table entry, while the plot keeps both markers.
     */
    private Table<XYPlot, String, Marker> markers = null;
    /**
     * Same record for category plots; a null label is stored under the empty string.
     */
    private Table<CategoryPlot, String, Marker> categoryMarkers = null;

    protected void drawLimit(Float value, XYPlot plot, boolean drawHorizontal,
            String label) {
        // A null value or null plot draws nothing. The marker table is created only when the first
        // marker is drawn.
        if (value != null && plot != null) {
            if (markers == null) {
                markers = HashBasedTable.create();
            }
            Marker marker = new ValueMarker(value);

            if (label != null) {
                marker.setLabel(label);
                marker.setLabelAnchor(RectangleAnchor.CENTER);
            }

            Color color = Color.black;
            // Labels such as "Low PAT" and "High PAT" are drawn red; spec limits stay black.
            if (label.contains("PAT")) {
                color = Color.red;
            }
            marker.setPaint(color);

            // Horizontal lines are range markers at a y value; otherwise a domain marker draws a
            // vertical line at that x value.
            if (drawHorizontal) {
                plot.addRangeMarker((ValueMarker) marker);
            } else {
                plot.addDomainMarker((ValueMarker) marker);
            }
            markers.put(plot, label, marker);
        }
    }

    protected void drawLimit(Float value, CategoryPlot plot) {
        // An unlabelled limit line on a category plot.
        drawLimit(value, plot, null);
    }

    protected void drawLimit(Float value, CategoryPlot plot, String label) {
        if (value != null && plot != null) {
            if (categoryMarkers == null) {
                categoryMarkers = HashBasedTable.create();
            }
            ValueMarker marker = new ValueMarker(value);

            if (label != null) {
                marker.setLabel(label);
                marker.setLabelAnchor(RectangleAnchor.CENTER);
            }
            marker.setPaint(Color.black);

            // On category plots a limit is always a range marker, so it is drawn across the value
            // axis.
            plot.addRangeMarker(marker);
            categoryMarkers.put(plot, label == null ? "" : label, marker);
        }
    }

    protected void setLimitsOnChartPanel(ChartPanel panel,
            List<Test> chartTests, Test test) {
        // The panel must be a LimitChartPanel. chartTests must be non-empty with a non-null first
        // element, while the limits themselves come from the test argument.
        LimitChartPanel chartPanel = (LimitChartPanel) panel;
        if (chartTests != null && chartTests.get(0) != null) {
            chartPanel.setIncludeScaleToLimits(true);
            Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
            boolean hasLimits = false;
            // Each scaled limit is set on the panel only when it is non-null.
            if (scaledLimits[0] != null) {
                chartPanel.setLowXLimit(scaledLimits[0]);
                hasLimits = true;
            }
            if (scaledLimits[1] != null) {
                chartPanel.setHighXLimit(scaledLimits[1]);
            } else {
                hasLimits = false;
            }
            // Zooms to the limits only when the global option is on and no transform function is
            // active; a failure is printed and logged, and the panel keeps its current range.
            if (NewOptionsManager.getInstance().optionIsTrue("Default Zoom to Limits")
                    && getTestResultScaler().getOtherFunction() == null) {
                try {
                    chartPanel.zoomToLimits();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.info(ex.toString());
                }
            }
        }
    }

    /**
     * Not set anywhere in this class, so it stays null unless a subclass assigns it.
     */
    protected Double getSpecifiedWidth() {
        return specifiedWidth;
    }

    protected Map<String, GroupResults> partitionByTest(boolean usePF,
            DataStore dataStore) {

        // Groups the results of all selected tests for the multi-test path, applying the same
        // sanity limits, exclusions and group value filters as the per-test path.
        return TableModelPartitioner.partitionByTest(dataStore, tests, groupingFields, sanityLimits,
                labelGroups, usePF, excludedParts, groupFieldValues);
    }

    @Override
    public boolean allowNonParametricTests() {
        return false;
    }

    @Override
    public boolean needsTests() {
        return true;
    }

    /**
     * Passed to the test selection dialog as the number of tests a chart needs.
     */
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
        return (ds == null ? "" : ds.toString());
    }

    @Override
    public boolean allowSequentialGroups() {
        return false;
    }

    private void updateSanityLimits() {
        // Runs only when filtering is on and the dialog supplied a map. An entry is rebuilt when
        // it is missing or its low equals the data minimum. Example: data minimum 1.2 with a
        // stored low of 1.2 gives new default limits from the full summary, while a stored low of
        // 0.5 is kept.
        if (applySanityLimits) {
            if (sanityLimits != null) {
                BasicSummaryList bsl = ds.getPartResultHolder()
                        .getBasicSummaryList();
                BasicSummary bs;
                SanityLimit currentValue;
                for (Test test : tests) {
                    bs = bsl.getFullySummarized(ds, test);
                    currentValue = sanityLimits.get(test);
                    if (currentValue == null
                            || currentValue.getLow().doubleValue() == bs.getMin()) {
                        sanityLimits.put(test, SanityLimit.makeDefaultSanityLimits(bs));
                    }

                    // The PAT cache follows the same rule, rebuilding an entry whose low is
                    // missing or equals the data minimum.
                    SanityLimit currentPatLimits = patLimits.get(test);
                    if (currentPatLimits == null || currentPatLimits.getLow() == null
                            || currentPatLimits.getLow().doubleValue() == bs.getMin()) {
                        SanityLimit pat = new SanityLimit(bs.getMinPatLimit(),
                                bs.getMaxPatLimit());
                        patLimits.put(test, pat);
                    }
                }
            }
        }
    }

    private void updatePatLimits() {
        BasicSummaryList bsl = ds.getPartResultHolder().getBasicSummaryList();
        for (Test test : tests) {
            SanityLimit currentPatLimits = patLimits.get(test);
            SanityLimit currentSanityLimits = null;
            if (currentPatLimits == null && currentSanityLimits != null) {
                patLimits.put(test, currentPatLimits);
            }
            // Missing PAT entries are built from the summary's min and max PAT limits; existing
            // entries are kept, so each test is summarised once per chart instance.
            if (currentPatLimits == null) {
                BasicSummary bs = bsl.getFullySummarized(ds, test);
                currentPatLimits
                        = new SanityLimit(bs.getMinPatLimit(), bs.getMaxPatLimit());
                patLimits.put(test, currentPatLimits);
            }
        }
    }

    @Override
    public boolean isShowOnePlotAtATime() {
        return onePlotAtATime;
    }

    @Override
    public boolean isLabelGroups() {
        return labelGroups;
    }

    @Override
    public boolean isRequireGroups() {
        return false;
    }

    @Override
    public String[] getDefaultGroups() {
        return null;
    }

    public void setOverrideLimits(Test test, Pair<Float, Float> overrideLowHigh) {
        // Created on first use; a later call for the same test replaces its pair.
        if (overrideLimits == null) {
            overrideLimits = Maps.newHashMap();
        }
        overrideLimits.put(test, overrideLowHigh);
    }

    @Override
    public boolean isDrawPinsAsTests() {
        return drawPinsAsTests;
    }

    @Override
    public boolean allowsLimits() {
        return true;
    }

    @Override
    public void setPropertyListener(PropertyChangeListener l) {
        // A null listener is ignored.
        if (l != null) {
            progressSupport.addPropertyChangeListener(l);
        }
    }

    /**
     * Last percentage sent, used as the old value of the next PROGRESS event; it is not reset when
     * the work finishes.
     */
    int oldProgress = 0;

    @Override
    public void finishTest(Test t, long finishedCount, long expectedCount) {
        // A non-positive expected count sends nothing. Reaching the expected count sends
        // "finished"; any other count sends a rounded percentage, for example 1 of 3 gives 33.
        // PropertyChangeSupport drops events whose old and new values are equal, so repeated
        // percentages are not sent again.
        if (progressSupport != null && expectedCount > 0) {
            if (finishedCount == expectedCount) {
                progressSupport.firePropertyChange("finished", false, true);
            } else {
                double pctComplete = finishedCount * 1.0 / expectedCount;
                int progress = (int) Math.round(100.0 * pctComplete);
                progressSupport.firePropertyChange("PROGRESS", oldProgress, progress);
                oldProgress = progress;
            }
        }
    }

    /**
     *
     * @param groupResults
     * @param test
     * @param useHtml
     * @param lowSpec
     * @param highSpec
     * @param showExtraQuantiles
     * @return A map in which each key has a data value and individual summary
     * values (this is a mutable map so it can be used in various tables, or for
     * tooltips)
     */
    protected Map<String, BasicSummary<String>> makeAllStats(
            Map<String, GroupResults> groupResults, Test test,
            boolean useHtml, Float lowSpec, Float highSpec,
            boolean showExtraQuantiles) {
        // With more than one group, a "Total" summary over all results comes first, with filtered
        // counts summed across groups. Each group then follows in key order. The LinkedHashMap
        // keeps that order, and a group literally named "Total" would overwrite the total while
        // keeping its first position.
        ArrayList<Map<String, Object>> statsMapList = new ArrayList<>();
        Map<String, BasicSummary<String>> groupBs = Maps.newLinkedHashMap();

        if (groupResults.size() > 1) {
            BasicSummary<String> allBs = prepareOneGroupStats(
                    test,
                    groupResults.values().stream().flatMap(r -> r.getResults().stream())
                    .collect(Collectors.toList()),
                    "Total", lowSpec, highSpec);

            Integer filteredSum = groupResults.values().stream().collect(
                    Collectors.summingInt((GroupResults g) -> g.getFilteredCount()));

            allBs.setFiltered(filteredSum);
            Map<String, Object> lotStats
                    = makeLabeledStatsMap(allBs, test, filteredSum, useHtml, lowSpec, highSpec, showExtraQuantiles);

            if (lotStats != null) {
                statsMapList.add(lotStats);
            }
            groupBs.put("Total", allBs);
        }

        for (Map.Entry<String, GroupResults> nextGroup : groupResults.entrySet().stream()
                .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
                .collect(Collectors.toList())) {
            BasicSummary<String> bs = prepareOneGroupStats(test,
                    nextGroup.getValue().getResults(), nextGroup.getKey(),
                    lowSpec, highSpec);

            bs.setFiltered(nextGroup.getValue().getFilteredCount());
            Map<String, Object> lotStats = makeLabeledStatsMap(
                    bs, test, nextGroup.getValue().getFilteredCount(), useHtml,
                    lowSpec, highSpec, showExtraQuantiles);
            if (lotStats != null) {
                statsMapList.add(lotStats);
            }
            groupBs.put(nextGroup.getKey(), bs);
        }
        return groupBs;
    }

    protected List<Map<String, Object>> getStatsTables(
            Map<String, BasicSummary<String>> groupBs, Test test, boolean useHtml,
            boolean showExtraQuantiles, Float lowSpec, Float highSpec) {

        // One labelled map per summary, in the map's order, using the filtered count stored on
        // each summary; null maps are skipped.
        List<Map<String, Object>> statsMapList = new ArrayList<>();
        for (Map.Entry<String, BasicSummary<String>> bsEntry : groupBs.entrySet()) {
            BasicSummary<String> bs = bsEntry.getValue();

            Map<String, Object> lotStats
                    = makeLabeledStatsMap(bs, test, bs.getFiltered(), useHtml, lowSpec, highSpec, showExtraQuantiles);
            if (lotStats != null) {
                statsMapList.add(lotStats);
            }
        }
        return statsMapList;
    }

    protected BasicSummary<String> prepareOneGroupStats(Test test,
            Collection<? extends NumericResult> groupResults, String group,
            Float lowSpec, Float highSpec) {
        // The summary's stats are then replaced by a FixedStatsSummary built from them before the
        // summary is returned.
        BasicSummary<String> bs = BasicSummary.summarizeResultsList(null, groupResults, test, group,
                true, null, lowSpec, highSpec);

        bs.setStats(FixedStatsSummary.makeSummary(bs.getStats()));

        return bs;
    }

    Joiner slash = Joiner.on(" / ");

    /**
     * Null values become a single space. For example, [1.0, null] gives "1.0 /  ".
     */
    private String combineNumbers(List<? extends Object> values) {
        List<String> strs = Lists.newArrayList();
        for (Object n : values) {
            if (n != null) {
                strs.add(n.toString());
            } else {
                strs.add(" ");
            }
        }
        return slash.join(strs);
    }

    protected void drawStatsOnChart(Map<String, GroupResults> groupResults,
            Test test, JFreeChart chart) {
        // The stats use the test's own limits, not any override limits.
        Map<String, BasicSummary<String>> groupBs
                = makeAllStats(groupResults, test, false, test.getLowLimit(), test.getHighLimit(), false);
        drawStatsOnChart(test, chart, groupBs);
    }

    protected void drawStatsOnChart(Test test, JFreeChart chart,
            Map<String, BasicSummary<String>> groupBs) {
        List<Map<String, Object>> statsMapList
                = getStatsTables(groupBs, test, false, false, test.getLowLimit(), test.getHighLimit());

        // The table has a row-key column and a header row; the header row is filled in below, with
        // one column per group.
        String[][] data = getStatsTable(statsMapList, true);

        // row indexes columns of the header row: column 0 is blank and the group names follow in
        // the same order as the stat columns. Names beyond the last column are dropped.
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
        } else if (data[0].length > 1) {
            // A single group is labelled "Total" instead of by its name.
            data[0][1] = "Total";
        }
        ChartHelper.addTable(chart, data);
    }

    /* 
     * TODO: Move the following two methods out of this class? They may fit
     * better elsewhere.
     */
    /**
     * Change one vector of objects, each representing the map for an object
     * into a 2D grid of Strings.
     *
     * @param statsMapList
     * @param includeRowKey
     * @return a 2D Array where the first dimension of the array would be a row
     * name. For a List<Map<String,Object>> with for as <"Min", 4>, this would
     * have "Min" in array[row][0] and "4" in array[row][1].
     */
    protected String[][] getStatsTable(
            List<Map<String, Object>> statsMapList, boolean includeRowKey) {
        // Row labels come from the largest map, and rows are those keys plus an optional header
        // row at index 0 that is left null for the caller. Column 0 holds the labels and there is
        // one column per map. Example: maps {Tested:10, Mean:2.5} and {Tested:4, Mean:NaN} give a
        // 3x3 array with "10" and "4" in row 1 and "2.5" and "" in row 2. Keys missing from a map,
        // null values and values starting with "NaN" become empty strings.
        int col = 1;
        int row;
        int maxLotMapSize = 0;
        Set<String> keys = null;

        int firstRow = 0;
        for (Map<String, Object> lotMap : statsMapList) {
            if (lotMap.size() > maxLotMapSize) {
                maxLotMapSize = lotMap.size();
                keys = lotMap.keySet();
            }
        }
        if (includeRowKey) {
            maxLotMapSize++;
            firstRow++;
        }
        String[][] data = null;

        data = new String[maxLotMapSize][statsMapList.size() + 1];

        for (Map<String, Object> lotMap : statsMapList) {
            row = firstRow;
            if (lotMap != null) {
                if (lotMap.size() > data.length) {
                    logger.info("lotMap size > expected");
                }
                for (String key : keys) {
                    data[row][0] = key;
                    Object value = lotMap.get(key);
                    data[row][col] = value == null || value.toString().startsWith("NaN")
                            ? "" : value.toString();
                    row++;
                }
                // The column advances only for non-null maps.
                col++;
            }
        }
        return data;

    }

    /**
     * Two rows, with one column per entry: group names in row 0 and their equations in row 1, in
     * the map's iteration order.
     */
    protected String[][] getEquationsTable(Map<String, String> groupLineEquations) {
        String[][] data = null;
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
     *
     * @param bs
     * @param test
     * @param filteredCount
     * @param useHtml
     * @param lowLimit
     * @param highLimit
     * @param showExtraQuantiles
     * @return a map that is mutable, ordered, and allows duplicate values and
     * nulls.
     */
    protected Map<String, Object> makeLabeledStatsMap(
            BasicSummary<?> bs, Test test, Integer filteredCount, boolean useHtml,
            Float lowLimit, Float highLimit, boolean showExtraQuantiles) {
        // Insertion order sets the row order of the stats tables. The extended quantile mode adds
        // rows and uses different labels, such as "0.0% (Min)" instead of "Min", so maps built in
        // the two modes do not share those row keys.
        if (bs == null) {
            logger.info("basic summary is null");
            return null;
        } else {
            Map<String, Object> fields = new LinkedHashMap<>();

            fields.put("Tested:", bs.getExecutions());
            StringBuilder failed = new StringBuilder();
            failed.append(bs.getFailures());
            if (bs.getFractionFailed() != null) {
                failed.append(" (").append(
                        NumberRenderer.getYieldFormat().format(bs.getFractionFailed()))
                        .append(")");
            }
            fields.put("Failed:", failed.toString());

            NumberFormat yieldFormatter = NumberRenderer.getYieldFormat();
            // Low and high failure rates are fractions of executions, for example 2 of 50 is
            // formatted from 0.04; the row is skipped when nothing was executed.
            if (bs.getExecutions() > 0 && showExtraQuantiles) {
                fields.put("Failed Low/High:",
                        String.format("%d (%s)/%d (%s)",
                                bs.getFailedLow(),
                                yieldFormatter.format(
                                        (bs.getFailedLow() * 1.0 / bs.getExecutions())),
                                bs.getFailedHigh(),
                                yieldFormatter.format(
                                        (bs.getFailedHigh() * 1.0 / bs.getExecutions()))));
            }

            // The test's own format string is used only when the global option is on and the test
            // is parametric with a format; otherwise values are shown in scientific format.
            Format testFormat = NewOptionsManager.getInstance().optionIsTrue(
                    "Display Scaled Test Results Using Format String")
                    && test instanceof ParametricTest
                    && ((ParametricTest) test).getC_resfmt() != null
                    ? NumberRenderer.getStringFormatRenderer(
                            ((ParametricTest) test).getC_resfmt())
                    : NumberRenderer.getScientificFormat();

            if (showExtraQuantiles) {
                // Sanity limits are listed only when filtering is active and a limit exists for
                // this test.
                if (applySanityLimits && sanityLimits != null) {
                    SanityLimit sl = sanityLimits.get(test);
                    if (sl != null) {
                        fields.put("Sanity Limits", combineNumbers(ImmutableList
                                .of(testFormat.format(sl.getLow()),
                                        testFormat.format(sl.getHigh()))));
                    }
                }
                fields.put("Filtered:", filteredCount.toString());
                fields.put("Alarms:", bs.getAlarms());
            }

            TestResultScaler scaler = getTestResultScaler();
            // Every statistic added here is transformed by the scaler before it is formatted, so
            // it matches the plotted values.
            BiConsumer<String, Double> addField = (label, value) -> {
                fields.put(label, testFormat.format(
                        scaler.transform(test, value)));
            };

            // With no executions, only the test, failure and filter rows are produced.
            if (bs.getExecutions() > 0) {
                double mean = bs.getMean();
                fields.put("Mean:", testFormat.format(scaler.transform(test, mean)));

                Double stdDev = bs.getStandardDeviation();
                // A missing or NaN deviation gives an empty cell instead of a formatted "NaN".
                fields.put("Std. Dev.:", stdDev == null || stdDev.isNaN()
                        ? ""
                        : testFormat.format(scaler.transform(test, stdDev)));
                if (showExtraQuantiles) {
                    fields.put("Variance:", testFormat.format(
                            scaler.transform(test, (double) bs.getVariance())));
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

                if (test != null && test instanceof ParametricTest) {
                    ParametricTest pt = (ParametricTest) test;
                    if (showExtraQuantiles) {
                        // Missing limit arguments fall back to the test's own limits, but only in
                        // the extended mode.
                        if (lowLimit == null) {
                            lowLimit = pt.getLowLimit();
                        }
                        if (highLimit == null) {
                            highLimit = pt.getHighLimit();
                        }
                        Float[] scaledLimits
                                = TestResultScaler.makeScaledLimits(lowLimit, highLimit, test);

                        String lowStr = scaledLimits[0] == null
                                ? "" : testFormat.format(scaledLimits[0]);
                        String highStr = scaledLimits[1] == null
                                ? "" : testFormat.format(scaledLimits[1]);
                        fields.put("Low/High Limit:", combineNumbers(ImmutableList.of(
                                lowStr + scaler.getLowLimitUnit(test),
                                highStr + scaler.getHighLimitUnit(test))));
                        Float[] scaledPatLimits = TestResultScaler.makeScaledLimits(
                                bs.getMinPatLimit() == null
                                        ? null
                                        : bs.getMinPatLimit().floatValue(),
                                        bs.getMaxPatLimit() == null
                                        ? null
                                        : bs.getMaxPatLimit().floatValue(),
                                        test);
                        fields.put("Low/High PAT Limit", combineNumbers(ImmutableList
                                .of(scaledPatLimits[0] == null ? "" : testFormat.format(scaledPatLimits[0]),
                                        scaledPatLimits[1] == null ? "" : testFormat.format(scaledPatLimits[1]))));
                    }

                    // Capabilities are computed from the unscaled mean before Cpl, Cpu or Cpk are
                    // read.
                    bs.makeCapabilities(mean);
                    DecimalFormat cpkFormat = NumberRenderer.getCpkFormat();
                    // Cpl and Cpu appear only in the extended mode and Cpk in both modes; null or
                    // NaN values are left out.
                    if (showExtraQuantiles) {
                        Double cpl = bs.getCpl();
                        if (cpl != null && !cpl.isNaN()) {
                            fields.put(useHtml
                                    ? "<html>C<sub>pl</sub></html>" : "Cpl", cpkFormat.format(bs.getCpl()));
                        }
                        Double cpu = bs.getCpu();
                        if (cpu != null && !cpu.isNaN()) {
                            fields.put(useHtml
                                    ? "<html>C<sub>pu</sub></html>" : "Cpu", cpkFormat.format(cpu));
                        }
                    }
                    Double cpk = bs.getCpk();
                    if (cpk != null && !cpk.isNaN()) {
                        fields.put(useHtml
                                ? "<html>C<sub>pk</sub></html>" : "Cpk", cpkFormat.format(cpk));
                    }
                }
            }
            logger.fine("Finish prepareStats");

            return fields;
        }
    }

}

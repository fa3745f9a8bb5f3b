/*
 * Presents one table row per test, holding that test's statistical summary: counts, yield,
 * quartiles, variance, capability indices, limits and PAT figures, all backed by a list of
 * BasicSummary objects. Rows come from a data store's part result holder through setDataStore,
 * from a database load that appends rows through the retrieved-object creator, or from
 * loadForFiles, which falls back to building from the data files when the database gives no usable
 * rows. Both setSummaries overloads rebuild the column arrays to match the includeFile and
 * goal-Cpk settings. getValue and setValue shift the column index by one when the File column is
 * present, and editing a limit recomputes that row's statistics from the stored test results.
 */
package spry.model.tables;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestContainer;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.FixedStatsSummary;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

/**
 * Table model whose row unit is a per-test BasicSummary; it also serves as a TestContainer, so
 * getTest(i) returns the test of row i.
 */
@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "unchecked", "JavaDoc"})
public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<BasicSummary<?>>
        implements TestContainer {

    private static final long serialVersionUID = 1L;
    // Shared by every instance; the static block below sets it to show between one and three
    // fraction digits, so the yield and PAT yield columns come out as strings like 87.5%.
    public static NumberFormat percentFormat = NumberFormat.getPercentInstance();


    // Master column list with 28 names; entry 0 is the File column, which makeColumnLists drops
    // when includeFile is false, so every later index moves down by one.
    static String[] fixedColNames = new String[]{"File", "Test_Number", "Test_Name", "Tested", "Failed",
            "First Failed", "Yield", "Alarms", "Mean", "Q1", "Median", "Q3",
            "IQR", "Variance", "Std Deviation", "Cpk", "Cpl", "Cpu", "Min", "Max", "Low Limit",
            "High Limit", "Unit", "Low PAT Limit", "High PAT Limit", "PAT Failed", "PAT Yield",
            "Test_Order"};
    // Parallel to fixedColNames, so both arrays must keep the same length and order. The Number
    // entries hold Double values from the summary getters, possibly scaled.
    static Class<?>[] fixedColTypes = new Class[]{String.class, Long.class, String.class,
            Integer.class, Integer.class, Integer.class, String.class, Integer.class,
            Number.class, Number.class, Number.class, Number.class, Number.class,
            Number.class, Number.class, Number.class, Number.class, Number.class, Float.class, Float.class,
            Float.class, Float.class, String.class, Float.class, Float.class, Integer.class, String.class, Integer.class};

    // Row data; row i of the table is summaries.get(i), and entries or their tests may be null,
    // which getValue answers with null.
    private List<BasicSummary<?>> summaries;
    // Lazy index from test to summary, built on the first call to getTests or getSummary. After
    // that, only makeTest adds to it.
    private Map<Test, BasicSummary<?>> tests;
    private boolean includeFile = false;
    // When set, a limit edit in setValue triggers a recomputation of the row's statistics.
    private PartResultHolder partResultHolder = null;

    // Read again in makeColumnLists so that the goal columns appear exactly when the option is set
    // at the time the columns are built.
    private boolean includeGoalCpk = NewOptionsManager.getInstance().optionIsTrue("Include Goal Cpk in TestStatsTable When Set");


    // Leaves the data store as the superclass set it; with includeFile true the first column shows
    // each summary's group, normally the data file name.
    public StatSummaryTableModel(boolean includeFile) {
        super();
        this.includeFile = includeFile;
        summaries = Lists.newArrayList();
    }

    // The no-argument form keeps includeFile false, so the table starts at Test_Number, and it
    // clears the data store explicitly.
    public StatSummaryTableModel() {
        super();
        dataStore = null;
        summaries = Lists.newArrayList();
    }

    // Returns false at the first summary that has executions but no valid median, unless its
    // variance is NaN or zero. For example, N=10, invalid median and variance 0.5 gives false,
    // while the same with variance 0.0 is accepted. An empty list gives true; loadForFiles uses a
    // false result to rebuild from the files.
    public boolean hasDetailedStats() {
        boolean mediansFound = true;
        for (BasicSummary<?> summary : getSummaries()) {
            if (summary.getN() > 0L) {
                if (!summary.isMedianValid()) {
                    //A zero or undefined variance is accepted without a valid median
                    if (!Double.isNaN(summary.getVariance().doubleValue()) && summary.getVariance().doubleValue() != 0.0) {
                        return false;
                    }
                }
            }
        }
        return mediansFound;
    }

    public List<BasicSummary<?>> getSummaries() {
        return summaries;
    }

    // Takes the list as given, without sorting or filling summary groups; updateAllStats sorts
    // afterwards itself.
    public void setSummaries(List<BasicSummary<?>> value) {
        summaries = value;
        makeColumnLists();
    }

    // Pulls the combined summaries from the store's part result holder; with includeFile, the
    // first data file's name becomes the group of any summary that has none. The holder is
    // remembered only when its summary list exists.
    @Override
    public void setDataStore(RecordBasedDataStore ds) {
        super.setDataStore(ds);
        final Logger logger = Logger.getLogger("spry.ui");
        logger.fine("Building statistics for all tests for " + ds.toString() + "...");
        String fileName = null;
        // The file name is looked up only when the File column is shown and the store has at least
        // one data file; otherwise it stays null and groups are left untouched.
        if (this.includeFile) {
            if (ds.getDataFileCount() > 0) {
                fileName = ds.getDataFile(0).getStdfFile();
            }
        }
        if (ds != null) {
            if (ds.getPartResultHolder() != null) {
                if (ds.getPartResultHolder().getBasicSummaryList() != null) {
                    setSummaries(ds.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(), fileName);
                    partResultHolder = ds.getPartResultHolder();
                }
            }
        }
    }

    // Copies the collection into a new list, then for each parametric test whose median is not
    // valid calls makeCapabilities(null). Empty or null summary groups are filled with fileName
    // when one is given. The columns are then rebuilt and the rows sorted.
    public void setSummaries(Collection<BasicSummary<TesterHeadSite>> sl, String fileName) {
        summaries = new ArrayList<>(sl);
        for (BasicSummary<?> summary : summaries) {
            // The unchecked cast lets the String-typed group setter accept fileName; the group is
            // stored as a Comparable.
            @SuppressWarnings("unchecked") BasicSummary<String> s2 = (BasicSummary<String>) summary;
            if (summary.getTest().isParametric()) {
                if (!summary.isMedianValid()) {
                    s2.makeCapabilities(null);
                }
            }
            if (s2.getSummaryGroup() == null || s2.getSummaryGroup().isEmpty()) {
                if (fileName != null) {
                    s2.setSummaryGroup(fileName);
                }
            }
        }
        makeColumnLists();
        sortSummaries();
    }

    // Orders rows with the shared test sorter; summaries that are null or have no test are moved
    // to the end, and two such entries compare equal.
    private void sortSummaries() {
        if (summaries == null) {
            return;
        }
        Comparator<Test> testSorter = SortUtils.getTestSorter();

        summaries.sort((s1, s2) -> {
            Test t1;
            Test t2;
            if (s1 == null || s1.getTest() == null) {
                if (s2 == null || s2.getTest() == null) {
                    return 0;
                }
                return 1;
            }
            if (s2 == null || s2.getTest() == null) {
                return -1;
            }
            t1 = s1.getTest();
            t2 = s2.getTest();
            return testSorter.compare(t1, t2);
        });
    }

    // Rebuilds one summary in place from the data store's results for its test, after applying the
    // part filter. With no remaining results it only calls makeCapabilities(null). Otherwise it
    // starts from fresh DescriptiveStatistics, so earlier values do not mix in, and resummarizes
    // with the test's sanity limit, if the map has one.
    private void recreateSummary(BasicSummary<String> s2, Map<Test, SanityLimit> sanityLimits, PartFilter partFilter) {
        SanityLimit sanityLimit = null;
        if (sanityLimits != null) {
            sanityLimit = sanityLimits.get(s2.getTest());
        }

        if (s2 == null) {
            logger.info("Summary is null");
        }
        else if (s2.getTest() == null) {
            logger.info("Summary test is null");
        }
        else if (dataStore == null) {
            logger.info("Datastore is null");
        }
        else if (dataStore.getTestResultHolder() == null) {
            logger.info("Datastore testresultholder is null");
        }

        // The null checks above only log; the lookup here still reads the data store's test result
        // holder directly.
        ResultsForTest<Test, PartInsertion> resultsMap = dataStore.getTestResultHolder().getAllResultsForTest(s2.getTest());
        Collection<TestResult> results = PartFilter.filterResultsList(resultsMap.getResults(), partFilter);
        if (results.isEmpty()) {
            s2.makeCapabilities(null);
        }
        else {
            s2.setStats(new DescriptiveStatistics());
            s2 = BasicSummary.summarizeResultsList(s2, results, s2.getTest(), null, true, sanityLimit, null, null);
        }

        // Runs after the statistics are rebuilt, so the group again names the first data file of
        // the current store.
        if (includeFile) {
            if (dataStore.getDataFileCount() > 0) {
                s2.setSummaryGroup(dataStore.getDataFile(0).getStdfFile());
            }
        }
    }

    // Returns null when there are no summaries or no data store; otherwise it recomputes every
    // summary that passes the current view's test filter and wraps them in a new sorted model with
    // the File column on.
    public StatSummaryTableModel updateAllStats(Map<Test, SanityLimit> sanityLimits) {
        if (summaries == null) {
            return null;
        }
        if (dataStore == null) {
            return null;
        }
        List<BasicSummary<?>> newSummaries = Lists.newArrayList();

        PartFilter partFilter = FilterUtils.getCurrentViewPartFilter();

        Predicate<BasicSummary<?>> testFilter = null;
        // The current view and its filter may be unavailable, such as when no UI instance exists;
        // any Throwable here just leaves the rows unfiltered.
        try {
            if (QuickEditApp.getInstance() != null) {
                if (QuickEditApp.getInstance().getCurrentView() != null) {
                    testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
                }
            }
        }
        catch (Throwable e) {
            //Might not be a problem
        }
        if (testFilter != null) {
            // This replaces this model's own list with the filtered one, so rows rejected by the
            // filter are dropped here as well as from the returned model.
            summaries = summaries.stream().filter(testFilter).collect(Collectors.toList());
        }

        for (BasicSummary<?> summary : summaries) {
            @SuppressWarnings("unchecked") BasicSummary<String> s2 = (BasicSummary<String>) summary;
            // The summary objects are updated in place and shared by this model and the new one
            // rather than copied.
            recreateSummary(s2, sanityLimits, partFilter);
            newSummaries.add(s2);
        }

        StatSummaryTableModel newTm = new StatSummaryTableModel(true);
        newTm.setSummaries(newSummaries);
        newTm.sortSummaries();

        return newTm;
    }

    public boolean isIncludeFile() {
        return includeFile;
    }

    // Renames the first column header, which is File when includeFile is set and Test_Number
    // otherwise.
    public void setGroupName(String name) {
        columnNames[0] = name;
    }

    // Builds columnNames and columnTypes from the fixed arrays, skipping entry 0 when includeFile
    // is false and adding two Double goal columns at the end when the goal option is set. For
    // example, without File and with goals: 27 + 2 = 29 columns, with goals at indexes 27 and 28.
    // These match the getValue cases once the File shift is removed.
    @Override
    public void makeColumnLists() {
        includeGoalCpk = NewOptionsManager.getInstance().optionIsTrue("Include Goal Cpk in TestStatsTable When Set"); //Not setting this here could lead to a mismatch, so reset it here.
        int columnCount = includeFile ? fixedColNames.length : fixedColNames.length - 1;
        if (includeGoalCpk) {
            columnCount += 2;
        }
        columnNames = new String[columnCount];
        columnTypes = new Class[columnCount];
        int index = includeFile ? 0 : 1;
        int newIndex = 0;
        while (index < fixedColNames.length) {
            columnNames[newIndex] = fixedColNames[index];
            columnTypes[newIndex] = fixedColTypes[index];
            index++;
            newIndex++;
        }
        if (includeGoalCpk) {
            columnNames[columnCount - 2] = "Low Limit Goal";
            columnTypes[columnCount - 2] = Double.class;

            columnNames[columnCount - 1] = "High Limit Goal";
            columnTypes[columnCount - 1] = Double.class;
        }
    }

    public PartResultHolder getPartResultHolder() {
        return partResultHolder;
    }

    public void setPartResultHolder(PartResultHolder partResultHolder) {
        this.partResultHolder = partResultHolder;
    }

    @Override
    public BasicSummary<?> getRowUnit(int i) {
        // No range or null check is made here, unlike getRowCount.
        return summaries.get(i);
    }

    @Override
    public int getRowCount() {
        if (summaries == null) {
            return 0;
        }
        else {
            return summaries.size();
        }
    }

    // Returns null for rows past the end, null summaries and summaries without a test. With
    // includeFile, column 0 is the group text, or an empty string when there is none, and the
    // column is decremented so the cases below always count from Test_Number.
    @Override
    public Object getValue(int row, int col) {
        if (row >= summaries.size()) {
            return null;
        }

        BasicSummary<?> summary = summaries.get(row);
        if (summary == null) {
            return null;
        }
        if (summary.getTest() == null) {
            return null;
        }
        Test test = summary.getTest();

        if (includeFile) {
            if (col == 0) {
                if (summary.getSummaryGroup() == null) {
                    return "";
                }
                else {
                    return summary.getSummaryGroup().toString();
                }
            }
            col -= 1;
        }
        switch (col) {
            case 0:
                return test.getNumber();
            case 1:
                return test.getName();
            case 2:
                return summary.getExecutions();
            case 3:
                return summary.getFailures();
            case 4:
                return summary.getFirstFailed();
            case 5:
                // Yield is 1 minus the failed fraction; for example, a fraction of 0.125 gives
                // 0.875, shown as 87.5% in an English locale. A missing fraction gives null.
                Float fractionFailed = summary.getFractionFailed();
                Float yield = (fractionFailed != null) ? (float) (1.0 - fractionFailed) : null;
                return yield == null ? null : percentFormat.format(yield);
            case 6:
                return summary.getAlarms();
            case 7:
                return scaleResultValue(test, summary.getMean());
            case 8:
                // Quartiles, median and IQR are shown only when the summary reports a valid
                // median; otherwise the cell is blank.
                return summary.isMedianValid() ? scaleResultValue(test, summary.getQ1()) : null;
            case 9:
                return summary.isMedianValid() ? scaleResultValue(test, Double.valueOf(summary.getMedian())) : null;
            case 10:
                return summary.isMedianValid() ? scaleResultValue(test, summary.getQ3()) : null;
            case 11:
                return summary.isMedianValid() ? scaleResultValue(test, summary.getIqr()) : null;
            case 12:
                // Variance is scaled with the square of the result factor, unlike the other
                // statistics.
                return scaleVariance(test, summary.getVariance());
            case 13:
                return scaleResultValue(test, summary.getStandardDeviation());
            case 14:
                Double cpk = summary.getCpk();
                // A NaN Cpk is shown as an empty cell instead of NaN.
                return (cpk == null || cpk.isNaN()) ? null : summary.getCpk();
            case 15:
                return summary.getCpl();
            case 16:
                return summary.getCpu();
            case 17:
                // A zero sum together with a missing mean is treated as no readings, so Min and
                // Max stay blank instead of showing a stored default.
                if ((summary.getSum() == 0) && (summary.getMean() == null)) {
                    //No readings
                    return null;
                }
                return scaleResultValue(test, Double.valueOf(summary.getMin()));
            case 18:
                if ((summary.getSum() == 0) && (summary.getMean() == null)) {
                    //No readings
                    return null;
                }
                return scaleResultValue(test, Double.valueOf(summary.getMax()));
            case 19:
                return formatLowLimit(test);
            case 20:
                return formatHighLimit(test);
            case 21:
                return scaleUnit(test);
            case 22:
                return scaleResultValue(test, summary.getMinPatLimit());
            case 23:
                return scaleResultValue(test, summary.getMaxPatLimit());
            case 24:
                return summary.getPatFailed();
            case 25:
                Integer patFailed = summary.getPatFailed();
                // PAT yield is 1 minus PAT failures over executions; for example, 3 failures in
                // 200 executions gives 1 - 0.015 = 0.985, or 98.5%. Zero executions or no PAT
                // count gives null, so no division by zero occurs.
                Float patYield = (patFailed != null && summary.getExecutions() > 0) ? (float) (1.0 - (patFailed * 1.0) / summary.getExecutions()) : null;
                return patYield == null ? null : percentFormat.format(patYield);
            case 26:
                return test.getIndex();
            case 27:
                // The goal limits sit after Test_Order and are reached only when makeColumnLists
                // added the goal columns.
                return scaleResultValue(test, summary.getLowGoalLimit());
            case 28:
                return scaleResultValue(test, summary.getHighGoalLimit());
            default:
                return test;
        }
    }

    // Scaling is on when either of the two display options is set.
    private boolean shouldScaleResults() {
        NewOptionsManager options = NewOptionsManager.getInstance();
        return options.optionIsTrue("Display Scaled Test Results") || options.optionIsTrue("Display Scaled Test Results Using Format String");
    }

    // Multiplies by the factor derived from the parametric test's result scale when scaling is on.
    // For example, factor 1000 turns 0.002 into 2.0. A factor of exactly 1.0, a non-parametric
    // test or a null value returns the value unchanged, keeping its original Number type.
    private Object scaleResultValue(Test test, Number value) {
        if (value == null) {
            return value;
        }
        if (shouldScaleResults() && (test instanceof ParametricTest)) {
            double factor = TestResultScaler.makeFactor(((ParametricTest) test).getRes_scal());
            if (factor == 1.0) {
                return value;
            }
            return (value.doubleValue() * factor);
        }
        return value;
    }

    // Variance carries squared units, so it takes the factor twice; with factor 1000, a variance
    // of 4e-6 becomes 4.0.
    private Object scaleVariance(Test test, Number value) {
        if (value == null) {
            return value;
        }
        if (shouldScaleResults() && (test instanceof ParametricTest)) {
            double factor = TestResultScaler.makeFactor(((ParametricTest) test).getRes_scal());
            if (factor == 1.0) {
                return value;
            }
            return (value.doubleValue() * factor * factor);
        }
        return value;
    }

    // Parametric tests format their own low limit; other tests give their raw limit, and a null
    // test gives null.
    private Object formatLowLimit(Test test) {
        if (test instanceof ParametricTest) {
            return (((ParametricTest) test).formatLowLimit(true));
        }
        else if (test == null) {
            return null;
        }
        else {
            return (test.getLowLimit());
        }
    }

    private Object formatHighLimit(Test test) {
        if (test instanceof ParametricTest) {
            return (((ParametricTest) test).formatHighLimit(true));
        }
        else if (test == null) {
            return null;
        }
        else {
            return (test.getHighLimit());
        }
    }

    // The unit is rescaled only for parametric tests with scaling on; unlike the limit formatters,
    // this reads test.getUnit() without a null check.
    private String scaleUnit(Test test) {
        if (test instanceof ParametricTest && shouldScaleResults()) {
            return ((ParametricTest) test).scaleUnit();
        }
        return test.getUnit();
    }

    // Program looked up from the database by file name, used by makeTest to find existing tests;
    // it is fetched at most once per model after a successful query.
    private Program program = null;
    private boolean triedProgramRetrieve = false;

    static {
        percentFormat.setMaximumFractionDigits(3);
        percentFormat.setMinimumFractionDigits(1);
    }

    // Selects program and revision for the given file name; if several rows match, the last one
    // read wins. The attempt is marked done only when the query runs without an SQLException, so a
    // failure lets a later group edit try again.
    private void retrieveProgram(String file) {
        Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
        if (conn == null) {
            return;
        }
        String query = "select Program,\"Program Rev\" from lotinsertiontablemodel where \"File Name\"=?";
        try (PreparedStatement st = conn.prepareStatement(query)) {
            st.setString(1, file);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String prog = rs.getString(1);

                program = Program.getProgram(prog, rs.getString(2));
            }
            triedProgramRetrieve = true;
        }
        catch (SQLException e) {
        }
    }

    // Writes a cell back into its summary, using the same column numbering as getValue. A File
    // value also becomes the summary group and can trigger the one-time program lookup. Columns
    // with no case, such as yield, IQR and PAT yield, are ignored.
    @Override
    public void setValue(Object value, int row, int col) {
        BasicSummary summary = summaries.get(row);
        if (summary == null) {
            return;
        }
        Test test = summary.getTest();

        if (includeFile) {
            if (col == 0) {
                summary.setSummaryGroup((Comparable) value);
                if (program == null && !triedProgramRetrieve) {
                    if (value != null) {
                        retrieveProgram(value.toString());
                    }
                }
            }
            col -= 1;
        }

        // From column 2 on, the string Null stands for an empty value, so numeric setters receive
        // null instead of failing on a string.
        if (col >= 2) {
            if (value != null) {
                if (value.equals("Null")) {
                    value = null;
                }
            }
        }

        switch (col) {
            case 0:
                // Test number and name only build a new test when the summary has none yet; an
                // existing test keeps its number, but its name can be changed.
                if (test == null) {
                    makeSummaryTest(summary, (Number) value);
                }
                break;
            case 1:
                if (test == null) {
                    makeSummaryTest(summary, (String) value);
                }
                else {
                    test.setName((String) value);
                }
                break;
            case 2:
                summary.setExecutions(((Number) value).intValue());
                break;
            case 3:
                summary.setFailures(((Number) value).intValue());
                break;
            case 4:
                summary.setFirstFailed(((Number) value).intValue());
                break;
            case 6:
                summary.setAlarms((Integer) value);
                break;
            case 7:
                summary.setArithmeticMean((Double) value);
                break;
            case 8:
                summary.setQ1((Double) value);
                break;
            case 9:
                summary.setMedian((Double) value);
                break;
            case 10:
                summary.setQ3((Double) value);
                break;
            case 12:
                summary.setVariance((Double) value);
                break;
            case 13:
                summary.setStandardDeviation((Double) value);
                break;
            case 14:
                summary.setCpk((Double) value);
                break;
            case 15:
                summary.setCpl((Double) value);
                break;
            case 16:
                summary.setCpu((Double) value);
                break;
            case 17:
                summary.setMin(((Float) value));
                break;
            case 18:
                summary.setMax(((Float) value));
                break;
            case 19:
            case 20:
                if (test != null) {
                    if (col == 19) {
                        test.setLowLimit((Float) value);
                    }
                    else if (col == 20) {
                        test.setHighLimit((Float) value);
                    }

                    //Refresh the summary after a limit change
                    if (partResultHolder != null) {
                        recreateSummary(summary, null, FilterUtils.getCurrentViewPartFilter());
                        setValue(summary.getCpk(), row, includeFile ? 15 : 14);
                        setValue(summary.getCpl(), row, includeFile ? 16 : 15);
                        setValue(summary.getCpu(), row, includeFile ? 17 : 16);
                        setValue(summary.getFailures(), row, includeFile ? 4 : 3);
                    }
                }
                break;
            case 21:
                if (test != null) {
                    if (value != null) {
                        test.setUnit(value.toString());
                    }
                }
                break;
            case 24:
                summary.setPatFailed((Integer) value);
                break;
            case 26:
                if (test != null) {
                    test.setIndex((Integer) value);
                }
                break;
        }
    }

    // Builds the test index on first use; returns null for a test that no row holds.
    public BasicSummary<?> getSummary(Test test) {
        getTests();
        return this.tests.get(test);
    }

    // A null number becomes -1. The test is taken from the program's test list when a program is
    // known; otherwise a new ParametricTest is made with the given number and name. The new test
    // is added to the index only if the index already exists.
    private void makeTest(BasicSummary<?> bs, Number number, String name) {
        if (bs != null) {
            long num = (number == null) ? -1 : number.longValue();
            Test t = null;
            if (program != null) {
                t = program.getTestList().getTest(num, name, ParametricTest.class, program);
            }
            if (t == null) {
                //Make an unclassified test
                t = new ParametricTest(num, name);
            }
            bs.setTest(t);
            if (tests != null) {
                tests.put(t, bs);
            }
        }
    }

    private void makeSummaryTest(BasicSummary<?> bs, Number number) {
        makeTest(bs, number, null);
    }

    private void makeSummaryTest(BasicSummary<?> bs, String name) {
        makeTest(bs, null, name);
    }

    @Override
    public int getKeyColumnCount() {
        return 3;
    }

    @Override
    public RetrievedObjectCreator<BasicSummary<?>> getRetrievedObjectCreator() {
        // New rows are appended while locked on the model, so concurrent row creation cannot
        // interleave list updates.
        return new RetrievedObjectCreator<BasicSummary<?>>() {
            @Override
            public BasicSummary<?> instantiateNextRow() {
                BasicSummary<?> s;
                synchronized (StatSummaryTableModel.this) {
                    s = new BasicSummary<>(new FixedStatsSummary());
                    summaries.add(s);
                }
                return s;
            }
        };
    }

    // Keys are sorted by the TreeMap's natural ordering of Test; if two summaries share a test,
    // the later one replaces the earlier in the map. A null list gives an empty set.
    public Set<Test> getTests() {
        if (tests == null) {
            tests = new TreeMap<>();
            if (summaries != null) {
                for (BasicSummary<?> bs : summaries) {
                    if (bs != null) {
                        tests.put(bs.getTest(), bs);
                    }
                }
            }
        }
        return tests.keySet();
    }

    // Before the superclass writes the rows, it deletes existing rows whose File equals the group
    // in row 0, with single quotes doubled. This happens only with the File column, a manager and
    // at least one row. It returns -1 only when the delete step throws, and otherwise 0 whatever
    // the superclass returns.
    @Override
    public int saveToDb() {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        if ((mgr != null) && getRowCount() > 0 && includeFile) {

            try {
                DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
                StringBuilder sb = new StringBuilder("delete from StatSummaryTableModel ");
                sb.append(" where \"File\"='").append(getValue(0, 0).toString().replaceAll("'", "''")).append("'");
                logger.fine(sb.toString());
                if (!databaseOutput.runCommand(sb.toString())) {
                    logger.fine("Delete failed");
                }
            }
            catch (Exception s) {
                s.printStackTrace();
                return -1;
            }
        }
        super.saveToDb();

        return 0;
    }

    // Builds a model with the File column from the store's summaries, and saves it to the database
    // unless the store spans several files. It then records the store's part result holder even
    // when setDataStore did not.
    public static StatSummaryTableModel makeForDataStore(RecordBasedDataStore ds) {
        logger.fine("Enter");
        StatSummaryTableModel stm = new StatSummaryTableModel(true);
        stm.setDataStore(ds);
        logger.fine("About to save");
        if (!(ds instanceof MultiFileDataStore)) {
            stm.saveToDb();
        }
        stm.setPartResultHolder(ds.getPartResultHolder());
        logger.fine("Exit");
        return stm;
    }

    // Tries the database first, unless told not to, and ignores load errors. It rebuilds from the
    // files when no rows came back, or when detailed statistics are required but missing. A
    // multi-file store with exactly one store is unwrapped; a null or empty store list returns
    // null. If the file store cannot be loaded, the possibly empty database model is returned.
    public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean dontBotherLoading, boolean needDetailedStats) throws IOException {
        StatSummaryTableModel tm = new StatSummaryTableModel(true);

        try {
            if (!dontBotherLoading) {
                DatabaseOutput.loadModelForFiles(files, tm);
            }
        }
        catch (Exception se) {
            se.printStackTrace();
        }
        if (tm == null || tm.getRowCount() == 0 || (needDetailedStats && !tm.hasDetailedStats())) {
            RecordBasedDataStore ds = DataStoreFactory.getInstance().loadFileList(files);
            logger.info("Loading file list");
            if (ds != null) {
                if (ds instanceof MultiFileDataStore) {
                    MultiFileDataStore mf = (MultiFileDataStore) ds;
                    if (mf.getDataStores() == null) {
                        return null;
                    }
                    if (mf.getDataStores().size() == 1) {
                        ds = (RecordBasedDataStore) mf.getDataStores().get(0);
                    }
                    else if (mf.getDataStores().isEmpty()) {
                        return null;
                    }
                }
                tm = StatSummaryTableModel.makeForDataStore(ds);
                // The test-condition table is built from the same store alongside the summaries.
                TestConditionTableModel.makeForDataStore(ds);
            }
            else {
                logger.info("DS was null");
            }
        }
        tm.sortSummaries();
        return tm;
    }

    @Override
    public Test getTest(int index) {
        return getRowUnit(index).getTest();
    }

    // Only the low and high limit columns accept edits; with the File column they are 20 and 21,
    // otherwise 19 and 20. Their edits go through the recomputing branch of setValue.
    @Override
    public boolean isCellEditable(int row, int col) {
        int offset = includeFile ? 1 : 0;
        if (col == 19 + offset || col == 20 + offset) {
            return true;
        }
        return false;
    }

}

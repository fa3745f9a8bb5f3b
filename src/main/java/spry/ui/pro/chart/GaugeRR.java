package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.math3.exception.NotStrictlyPositiveException;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.ResultsForTest;
import spry.model.util.GroupResults;
import spry.model.util.GuavaTableModel;
import spry.ui.view.BaseModelView;
import spry.util.GroupingOptions;
import spry.util.Pair;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * Calculates a Gauge R and R Test.
 */
public class GaugeRR extends PartTestChart implements BaseModelView {
    private static final String TOTAL_GRR = "Total GR&R";   //  label for row
    /**
     * Row key for repeatability.
     */
    public static final String Repeatability = "Repeatability";
    /**
     * Column key for standard deviation.
     */
    public static final String StandardDeviation = "Standard Deviation";
    /**
     * Total variation.
     */
    public static final String TotalVariation = "Total Variation";
    /**
     * Percentage of total contribution, column key.
     */
    public static final String PctContribution = "% Contribution";
    /**
     * Percentage of standard deviation contribution, column key.
     */
    public static final String PctStudyVariation = "% Study Std Deviation";

    /**
     * List of columns in each table.
     */
    private static final List<String> columnKeys = Arrays.asList(
            "Variance", PctContribution,
            StandardDeviation, PctStudyVariation);

    /**
     * Rows left out of the totals table.
     */
    private static final List<String> excludeFromTotals = Arrays.asList(
            "Interaction", "Reproducibility"
    );
    /**
     * Maps parts to group when partitioning into groups.
     */
    private Map<PartInsertion, String> partPartition = null;
    /**
     * Maps parts to their part id.
     */
    private Map<PartInsertion, String> partitionByParts = null;
    /**
     * Grouping fields plus the part id.
     */
    private List<GroupingOptions> combinedGroupList = null;
    /**
     * Maps parts to their group and part id combination.
     */
    private Map<PartInsertion, String> repeatabilityPartition = null;
    /**
     * Table of all data for all tests
     */
    ArrayTable<Test, String, Object> totalsTable = null;
    /**
     * Sigma multiplier used for PTR and the range method.
     */
    private GaugeSigmaChoices sigmaForPtr = GaugeSigmaChoices.six;
    /**
     * Use ANOVA if set to true.  Otherwise use the Automotive Industry Action Group (AIAG) range method.
     */
    private boolean useAnova = false;
    /**
     * Function that makes a test name with its number.
     */
    private Function<Test, String> makeNameWithNumber = t -> t.getName() + " " + t.getNumber();
    /**
     * Number of results total; set for each test.
     */
    int totalResultCount = -1;

    /**
     * Create a Gauge R&R analysis.
     *
     * @param ds    Data store from which to retrieve data set.
     * @param tests The tests to use for data computation.
     */
    public GaugeRR(DataStore ds, List<Test> tests) {
        super(ds, tests);
        separateChartPerGroup = true;
    }

    @Override
    protected java.util.List<JComponent> makeSingleTestChart() {
        List<JComponent> panels = Lists.newArrayList();
        try {
            recreateModel(ds);
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        JComponent panel = drawPanel(makeTitle(makeGroupString(),
                null), totalsTable);
        panels.add(panel);
        panel.putClientProperty("ANALYSIS", this);
        return panels;
    }

    @Override
    protected JPanel drawOnePanel(ChartOutput chart, Test test) {
        return null;
    }

    @Override
    protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
        return null;
    }


    /**
     * Not needed for this class.
     */
    public void createView() {
        // table created when loaded via recreateModel
    }

    @Override
    public Collection<TableModel> getAllModels() {
        // Wraps the table from the latest recreateModel. It is null before the first run.
        GuavaTableModel model = new GuavaTableModel(totalsTable, "Test");
        return ImmutableList.of(model);
    }


    /**
     * Create a string from the grouping values that is separated with commas.
     *
     * @return String for grouping fields, possibly empty.
     */
    private String makeGroupString() {
        String group = "";
        if (groupingFields != null && !groupingFields.isEmpty()) {
            // Joined with commas and no spaces. For example, two fields a and b give "a,b".
            group += Joiner.on(",").join(groupingFields);
        }
        return group;
    }

    @Override
    public void recreateModel(DataStore ds) throws IllegalAccessException, InstantiationException {
        this.ds = ds;
        String group = makeGroupString();

        // The group partition is built only when grouping fields exist. All three partitions must
        // be built before the test loop, because recreateModelForTest reads them.
        if (groupingFields != null && groupingFields.size() > 0) {
            partPartition = TableModelPartitioner.partitionParts(
                    ds.getPartResultHolder().getParts(), groupingFields, labelGroups, groupFieldValues);
        }
        // Partitioning by id alone pools each part across every group.
        partitionByParts = TableModelPartitioner.partitionParts(
                ds.getPartResultHolder().getParts(), ImmutableList.of(GroupingOptions.id), labelGroups, groupFieldValues);
        combinedGroupList = new ArrayList<>(groupingFields);
        combinedGroupList.add(GroupingOptions.id);
        repeatabilityPartition = TableModelPartitioner.partitionParts(
                ds.getPartResultHolder().getParts(), combinedGroupList, labelGroups, groupFieldValues);


        // Reset first, so a run where every test returns null leaves no table from an earlier run.
        totalsTable = null;
        for (Test test : tests) {

            ArrayTable<String, String, Double> conclusions = recreateModelForTest(ds, test, group);
            if (conclusions == null) {
                continue;
            }
            if (useAnova) {
                // The table is built once, from the first test whose conclusions are not null.
                // Every later test must produce the same row and column keys, because ArrayTable
                // throws on a key it was not created with.
                if (totalsTable == null) {
                    makeAnovaTable(conclusions);
                }
                populateAnovaTable(conclusions, test);

            } else {
                if (totalsTable == null) {
                    makeRangeTable(conclusions);
                }
                populateRangeTable(conclusions, test);
            }


        }
        // Cleared after the loop, so a later call with no grouping fields passes null rather than
        // this run's group map to partitionResults.
        partPartition = null;
    }

    /**
     * Enumerate a table showing the percent variance treatments and also the statistics on the test.
     *
     * @param conclusions Results for a single test.
     * @param test        Test for report.
     */
    private void populateAnovaTable(ArrayTable<String, String, Double> conclusions, Test test) {
        for (String rowKey : conclusions.rowKeyList()) {
            // Interaction and Reproducibility are left out here, but the range table still reads
            // Reproducibility from the conclusions.
            if (excludeFromTotals.contains(rowKey)) {
                continue;
            }
            for (String colKey : conclusions.columnKeyList()) {
                // The column name must be built exactly as in makeAnovaTable, or the put throws
                // for an unknown column.
                totalsTable.put(test, makeColName(rowKey, colKey), conclusions.get(rowKey, colKey));
            }
        }

        Double totalGrrDeviation= conclusions.get(TOTAL_GRR, StandardDeviation);
        Double ptr = null;
        // PTR needs both limits. Otherwise its cell stays null. For example, a multiplier of 6, a
        // deviation of 0.1 and limits 0 to 2 give 6 * 0.1 / 2 = 0.3.
        if (test.getHighLimit() != null && test.getLowLimit() != null) {
            double limitRange = (test.getHighLimit() - test.getLowLimit());
            ptr = (this.sigmaForPtr.getValue() * totalGrrDeviation) / limitRange;
            totalsTable.put(test, "PTR", ptr);
        }

    }

    /**
     * Create a table for displaying results.
     *
     * @param conclusions Table of results, used only to get row and column keys.
     */
    private void makeAnovaTable(ArrayTable<String, String, Double> conclusions) {
        List<String> totalColKeys = Lists.newArrayList();
        conclusions.rowKeyList().forEach(rowKey -> {
            if (excludeFromTotals.contains(rowKey)) {
                return;
            }
            conclusions.columnKeyList().forEach(colKey -> {
                totalColKeys.add(makeColName(rowKey, colKey));
            });
        });
        totalColKeys.add("PTR");
        LinkedHashSet<String> testsByName = new LinkedHashSet<>(); //Used to make unique names.
        //Make the row keys - all tests
        for (Test t : tests) {

            if (testsByName.contains(t.getName())) {
                //duplicate name - add the number.
                testsByName.add(makeNameWithNumber.apply(t));
            } else {
                testsByName.add(t.getName());
            }

        }
        // Rows are the test objects themselves. ArrayTable.create throws if the list holds the
        // same test twice.
        this.totalsTable = ArrayTable.create(tests, totalColKeys);

    }


    /**
     * Enumerate a table showing the as a range, standard deviation table.
     *
     * @param conclusions Results for a single test.
     * @param test        Test for report.
     */
    private void populateRangeTable(ArrayTable<String, String, Double> conclusions, Test test) {
        // Written before the limit check, so a test with a missing limit still shows its number.
        totalsTable.put(test, "Test#", test.getNumber());
        if (test.getLowLimit() == null || test.getHighLimit() == null) {
            logger.warning("Cannot generate range GRR for test " + test + " with one or more missing limits");
            return;
        }
        totalsTable.put(test, "Low Limit", test.getLowLimit().doubleValue());
        totalsTable.put(test, "High Limit", test.getHighLimit().doubleValue());
        // Equal limits make tw zero, so the percentage columns become infinite or NaN.
        double tw = test.getHighLimit() - test.getLowLimit();
        totalsTable.put(test, "Unit", test.getUnit());
        totalsTable.put(test, "N", totalResultCount);
        totalsTable.put(test, "TW", tw);


        // The range branch stores its estimates in the Variance column, and these lines multiply
        // that column, not Standard Deviation, by the sigma multiplier.
        double ev = conclusions.get(Repeatability, "Variance") * sigmaForPtr.getValue();
        totalsTable.put(test, "EV", ev);
        totalsTable.put(test, "%EV/TW", (ev / tw) * 100.0);
        double av = conclusions.get("Reproducibility", "Variance") * sigmaForPtr.getValue();
        totalsTable.put(test, "AV", av);
        totalsTable.put(test, "%AV/TW", (av / tw) * 100.0);
        double grr = conclusions.get(TOTAL_GRR, "Variance") * sigmaForPtr.getValue();
        totalsTable.put(test, "GR&R", grr);
        totalsTable.put(test, "%GRR/TW", (grr / tw) * 100.0);
    }

    /**
     * Create a table for displaying results.
     *
     * @param conclusions Table of results, used only to get row and column keys.
     */
    private void makeRangeTable(ArrayTable<String, String, Double> conclusions) {
        List<String> totalColKeys = ImmutableList.of("Test#", "Low Limit", "High Limit",
                "Unit", "N", "TW", "EV", "%EV/TW", "AV", "%AV/TW", "GR&R", "%GRR/TW");

        LinkedHashSet<String> testsByName = new LinkedHashSet<>(); //Used to make unique names.
        //Make the row keys - all tests
        for (Test t : tests) {

            if (testsByName.contains(t.getName())) {
                //duplicate name - add the number.
                testsByName.add(makeNameWithNumber.apply(t));
            } else {
                testsByName.add(t.getName());
            }

        }
        this.totalsTable = ArrayTable.create(tests, totalColKeys);

    }

    /**
     * Create a depiction of the table key (numerator) and  column key (denominator).
     *
     * @param rowKey Key of entire table
     * @param colKey Key of entire column
     * @return String for destination.
     */
    private String makeColName(String rowKey, String colKey) {

        // Both makeAnovaTable and populateAnovaTable build column keys through this method, so the
        // two stay identical.
        return StringUtils.makeHtmlWithBreak(rowKey, colKey, false);
    }

    /**
     * Generate a report for one test.
     *
     * @param ds    Data store to use for data points.
     * @param test  Test to evaluate.
     * @param group Parts grouping, comma separated if multiple.
     * @return Table of category keys (row keys), column keys, and values, or null if no valid data.
     */
    public ArrayTable<String, String, Double> recreateModelForTest(DataStore ds, Test test,
                                                                   String group) {
        ResultsForTest<Test, PartInsertion> resultsSet = ds.getTestResultHolder().getAllResultsForTest(test);
        // Records the count of all results for this test, excluded parts included.
        // populateRangeTable reads it as N, so it must run after this method for the same test.
        totalResultCount = resultsSet.getResults().size();

        BasicSummary<TesterHeadSite> grandSummary = BasicSummary.summarizeResultsList(null, resultsSet.getResults(),
                test, null,
                true,
                null,
                null,
                null);
        double grandMean = grandSummary.getMean();

        //partition into one summary per group
        Map<String, GroupResults> allGroupResults =
                TableModelPartitioner.partitionResults(resultsSet.getResults(), null, partPartition, ds.toString(),
                        groupingFields, labelGroups, false, getExcludedParts());

        //summarize by group
        Map<String, BasicSummary<String>> groupSummaries = summarizeGroup(allGroupResults, test);
        // Guards getGroupSumSquares, which needs at least one summary.
        if (groupSummaries.isEmpty()) {
            logger.warning("Valid data not found for Gauge R&R for test " + test + " (no groups)");
            return null;
        }

        //Compute the sum of the means diff squared and the mean range
        Pair<Double, Double> groupSummary = getGroupSumSquares(groupSummaries, test, grandMean);
        double sumGroupSquares = groupSummary.first;
        double groupMeanRange = groupSummary.second;

        //Partition by (gauge) Part id.
        Map<String, GroupResults> partData =
                TableModelPartitioner.partitionResults(resultsSet.getResults(), null, partitionByParts, ds.toString(),
                        ImmutableList.of(GroupingOptions.id), labelGroups, false, getExcludedParts());

        try {
            //Summarize by part.
            Map<String, BasicSummary<String>> partSummaries = summarizeGroup(partData, test);
            if (partSummaries.values().isEmpty()) {
                System.err.println("Summary failed because no values were in groups");
                return null;
            }
            // Taken from whichever part the hash map yields first, so it stands for every part
            // only when all parts have the same number of executions.
            int distinctRepeatValues;
            BasicSummary<String> firstPartGroup = partSummaries.values().iterator().next();
            //number of executions in the first part group
            distinctRepeatValues = firstPartGroup.getExecutions();


            Pair<Double, Double> partSummary = getGroupSumSquares(partSummaries, test, grandMean);
            double sumPartSquares = partSummary.first;
            double partRange = partSummary.second;

            //Now partition by group and part id.
            Map<String, GroupResults> repeatabilityData =
                    TableModelPartitioner.partitionResults(resultsSet.getResults(), null, repeatabilityPartition,
                            ds.toString(), combinedGroupList, labelGroups, false, getExcludedParts());

            int numTrials;

            //calculate the total trials per part by dividing all observations by all part/ groups.
            numTrials = resultsSet.getResults().size() / (groupSummaries.size() * partSummaries.size());
            double totalSumSquares = 0, repeatabilitySumSquares = 0;
            //This only makes sense for the AIAG method.
            double repeatabilitySumOfRanges = 0.0;
            // Cell summaries share keys with repeatabilityData, so each lookup below finds its
            // summary.
            Map<String, BasicSummary<String>> repeatSummaries = summarizeGroup(repeatabilityData, test);
            for (String repeatabilityGroup : repeatabilityData.keySet()) {
                BasicSummary<String> bs = repeatSummaries.get(repeatabilityGroup);

                double groupMean = bs.getMean();
                repeatabilitySumOfRanges += bs.getMax() - bs.getMin();
                GroupResults results = repeatabilityData.get(repeatabilityGroup);
                for (NumericResult result : results.getResults()) {
                    // Only the first value of each result, getResultN(0), is used.
                    double diff = result.getResultN(0) - grandMean;
                    totalSumSquares += (diff * diff);
                    double groupDiff = result.getResultN(0) - groupMean;
                    repeatabilitySumSquares += groupDiff * groupDiff;
                }
            }


            // Interaction is what is left of the total sum of squares after repeatability, groups
            // and parts are removed, so it can come out negative.
            double partGroupInteraction = totalSumSquares - repeatabilitySumSquares - sumGroupSquares
                    - sumPartSquares;

            int partDegFreedom = partSummaries.size() - 1;         //Degrees of freedom for parts
            int groupDegFreedom = groupSummaries.size() - 1;         //Degrees of freedom for groups
            int partGroupDegFreedom = partDegFreedom * groupDegFreedom; //Degrees of freedom for interaction

            // The remainder after groups, parts, their interaction and the grand mean. For
            // example, 60 results, 3 groups and 10 parts give 60 - 2 - 9 - 18 - 1 = 30.
            int repeatDegFreedom =   //Degrees of freedom for error (replication)
                    resultsSet.getResults().size() - groupDegFreedom - partDegFreedom - partGroupDegFreedom - 1;


            // These are double divisions, so one group or one part makes a zero degree of freedom
            // and yields infinity or NaN rather than an exception.
            double partMeanSquare = sumPartSquares / partDegFreedom;
            double groupMeanSquare = sumGroupSquares / groupDegFreedom;

            double repMeanSquare = repeatabilitySumSquares / repeatDegFreedom;
            double partGroupMeanSquare = partGroupInteraction / partGroupDegFreedom;


            boolean useInteraction = false;

            // The group string becomes a row label. ArrayTable rejects duplicate keys, so it must
            // differ from the other labels, or the create call throws and the catch below returns
            // null.
            List<String> conclusionRows = Arrays.asList("Parts", group, Repeatability,
                    TotalVariation, "Interaction", "Reproducibility", TOTAL_GRR);
            ArrayTable<String, String, Double> conclusions = ArrayTable.create(conclusionRows,
                    columnKeys);
            double groupVariance, repVariance, reproVariance, interVariance,
                    totalGRRVariance, partVariance, totalVariance;
            if (useAnova) {
                // without the interaction term the error mean square pools the interaction into repeatability
                repVariance = useInteraction ?
                        repMeanSquare : ((totalSumSquares - sumGroupSquares - sumPartSquares) /
                        (repeatDegFreedom + (partDegFreedom * groupDegFreedom)));

                // Without interaction this is (group mean square - error) / (trials * parts). The
                // part variance below divides by groups * trials instead.
                groupVariance = useInteraction ?
                        sigma(groupMeanSquare, partGroupMeanSquare, partSummaries.size(), distinctRepeatValues) :
                        sigma(groupMeanSquare, repVariance, numTrials, partSummaries.size());


                addDeviation(conclusions, group, groupVariance);

                interVariance = useInteraction ? ((partGroupMeanSquare - repMeanSquare) /
                        (double) distinctRepeatValues) : 0.0;
                addDeviation(conclusions, "Interaction", interVariance);


                //The reproducability is the groups and the interaction, if that is used.
                reproVariance = useInteraction ? (groupVariance + interVariance) : groupVariance;
                totalGRRVariance = reproVariance + repVariance;
                partVariance = useInteraction ? sigma(partMeanSquare, partGroupMeanSquare, groupSummaries.size(),
                        distinctRepeatValues) :
                        sigma(partMeanSquare, repVariance, groupSummaries.size(), numTrials);

                totalVariance = partVariance + totalGRRVariance;

            } else { //Use AIAG method
                // The mean range over all group-and-part cells, scaled by K1. For example, a mean
                // range of 0.1 with 2 trials gives 0.08862. Trial counts other than 2 or 3 use
                // 1.0, leaving the plain mean range.
                repVariance = (repeatabilitySumOfRanges / (double) repeatabilityData.size()) * getK1(numTrials);

                double denominator = repVariance * repVariance / (partSummaries.size() * groupSummaries.size());
                double denominatorNew = (getK2(groupSummaries.size()) * groupMeanRange);
                denominatorNew = Math.pow(denominatorNew, 2);

                // For example, with 3 groups (K2 = .5231), a group mean range of 0.2,
                // repeatability 0.05, 10 parts and 2 trials this is 0.01094 - 0.000125 = 0.01082,
                // whose root is about 0.104.
                reproVariance = Math.pow((getK2(groupSummaries.size()) * groupMeanRange), 2) - (repVariance * repVariance) / (partSummaries.size() * numTrials);

                // Clamped before the square root, because a negative value would give NaN.
                if (reproVariance < 0) {
                    reproVariance = 0;
                }
                reproVariance = Math.sqrt(reproVariance);
                totalGRRVariance = Math.sqrt(repVariance * repVariance + reproVariance * reproVariance);
                // Part spread is the range of the part means scaled by K3 for the part count.
                partVariance = partRange * getK3(partSummaries.size());
                // Standard deviations are combined as the root of the sum of squares. For example,
                // 0.3 and 0.4 give 0.5.
                totalVariance = Math.sqrt(totalGRRVariance * totalGRRVariance + partVariance * partVariance);
            }

            addDeviation(conclusions, "Parts", partVariance);


            addDeviation(conclusions, Repeatability, repVariance);


            addDeviation(conclusions, "Reproducibility", reproVariance);

            // This literal must stay equal to TOTAL_GRR, because populateAnovaTable and
            // populateRangeTable read the row through that constant.
            addDeviation(conclusions, "Total GR&R", totalGRRVariance);

            addDeviation(conclusions, TotalVariation, totalVariance);


            //Fill in the rest of the table
            if (useAnova) {
                // Percentages are filled only for ANOVA. In the range method those cells stay
                // null.
                for (String row : conclusionRows) {
                    addContributions(conclusions, row);
                }
            }
            return conclusions;
        } catch (NotStrictlyPositiveException nspe) {
            nspe.printStackTrace();
            logger.warning("Valid data not found for Gauge R&R for test " + test +
                    ".  The problem may be that you do not have at least two data points per device per group.");
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            logger.warning("Valid data not found for Gauge R&R for test " + test + " (" + t.toString() + ")");
            return null;
        }
    }

    /**
     * Fill in % contribution and % standard deviation columns
     *
     * @param table Table to evaluate
     * @param label Row key to operate on.
     */
    private void addContributions(ArrayTable<String, String, Double> table, String label) {

        Double totalVariance = table.get(TotalVariation, "Variance");
        Double totalDeviation = table.get(TotalVariation, StandardDeviation);
        Double variance = table.get(label, "Variance");
        Double deviation = table.get(label, StandardDeviation);
        // A row with no variance is skipped. A zero total variance gives infinite or NaN
        // percentages.
        if (variance == null) {
            return;
        }
        table.put(label, PctContribution, (variance / totalVariance) * 100.0);
        table.put(label, PctStudyVariation, (deviation / totalDeviation) * 100.0);
    }

    /**
     * Fill in all the values for a label, row key.
     *
     * @param table    Table to populate
     * @param label    Row key
     * @param variance Variance for the row.
     */
    private void addDeviation(ArrayTable<String, String, Double> table, String label, double variance) {
        double deviation = Math.sqrt(variance);
        table.put(label, "Variance", variance);
        table.put(label, StandardDeviation, deviation);
    }

    /**
     * Sigma to use for sum of squares.
     *
     * @param m1 Mean 1
     * @param m2 Mean 2
     * @param n1 Number measured + 1.
     * @param n2 Number measured +1
     * @return Sum of squares for group.
     */
    private double sigma(double m1, double m2, int n1, int n2) {
        // Negative estimates are clamped to zero. For example, m1 = 5, m2 = 1, n1 = 3, n2 = 2
        // gives 0.667, while m1 < m2 gives 0.
        double value = (m1 - m2) / (n1 * n2);
        return (value <= 0 ? 0.0 : value);
    }

    /**
     * Summarize the measurements by group, then use summary for further computations.
     *
     * @param summaries Map of group name to list of groups.
     * @param test      Test for operation.
     * @param grandMean Mean for constructing variability.
     * @return Mean value of value computed, and larger mean minus smaller mean.
     */
    private Pair<Double, Double> getGroupSumSquares(Map<String, BasicSummary<String>> summaries, Test test, double grandMean) {

        double sumSquares = 0.0;
        Double min = null;
        Double max = null;
        for (BasicSummary<String> summary : summaries.values()) {
            double mean = summary.getMean();
            double sqDiff = (mean - grandMean);
            sqDiff *= sqDiff;
            // Each squared deviation is weighted by the group's execution count. For example, a
            // mean 0.5 off the grand mean with 4 executions adds 1.0.
            sumSquares += sqDiff * summary.getExecutions();
            if (min == null || min > mean) {
                min = mean;
            }
            if (max == null || max < mean) {
                max = mean;
            }
        }
        // Callers must pass a non-empty map. Otherwise min and max stay null and the subtraction
        // fails on unboxing.
        return new Pair<>(sumSquares, max - min);
    }

    /**
     * Simple method to summarize a map produced by partitioning results.
     *
     * @param results Map of a group key to its assigned results.
     * @param test    Test for consideration.
     * @return Summary data for each group.
     */
    private Map<String, BasicSummary<String>> summarizeGroup(Map<String, GroupResults> results, Test test) {
        Map<String, BasicSummary<String>> summaries = Maps.newHashMap();
        for (String groupValue : results.keySet()) {

            BasicSummary<String> summary = BasicSummary.summarizeResultsList(null, results.get(groupValue).getResults(), test, groupValue,
                    true,
                    null, null, null);
            summaries.put(groupValue, summary);
        }
        return summaries;
    }

    /**
     * Linear fit lines do not make sense here...
     *
     * @return False
     */
    public boolean allowsLineFitting() {
        return false;
    }

    /**
     * Create a panel that contains a title, all statistics for the group, and the table for them.
     *
     * @param title Panel title
     * @param stats Table containing data
     * @return Panel
     */
    protected JPanel drawPanel(String title, ArrayTable<Test, String, Object> stats) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel topLabel = new JLabel(title);
        topLabel.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(topLabel, BorderLayout.NORTH);
        Box mainBox = Box.createVerticalBox();
        mainBox.setInheritsPopupMenu(true);
        panel.add(mainBox, BorderLayout.CENTER);
        drawStats(mainBox, stats);
        panel.setBorder(new EmptyBorder(3, 3, 3, 50));
        return panel;
    }


    /**
     * Add a panel for summary statistics.
     *
     * @param parent Box to add to.
     * @param stats  Table of tests and column keys to statistics.
     */
    private void drawStats(JComponent parent, ArrayTable<Test, String, Object> stats) {

        TableModel model = new GuavaTableModel(stats, "Test");

        // The table is not inside a scroll pane, so Swing would not show its header. The header is
        // added on its own above the table instead.
        Box hbox = Box.createVerticalBox();
        JTable table = new JTable(model);
        table.setInheritsPopupMenu(true);
        table.setShowGrid(true);
        table.setGridColor(Color.BLACK);
        Font existing = table.getTableHeader().getFont();
        Font boldFont = new Font(existing.getName(), Font.BOLD, existing.getSize());
        table.getTableHeader().setFont(boldFont);
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>();
        SortUtils.configureSorter(sorter, model);
        final List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Sorts on the first model column.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        table.setRowSorter(sorter);
        Box headerBox = Box.createHorizontalBox();
        headerBox.setInheritsPopupMenu(true);
        hbox.add(headerBox);
        headerBox.add(table.getTableHeader());
        hbox.add(table);


        hbox.add(Box.createHorizontalStrut(22));
        hbox.setInheritsPopupMenu(true);
        parent.add(hbox);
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
    public boolean allowsDrawStats() {
        return false;
    }

    @Override
    public boolean isRequireGroups() {
        return true;
    }

    @Override
    public boolean allowSeparatePlotPerGroup() {
        return false;
    }


    @Override
    public boolean allowSigmaChoices() {
        return true;
    }

    @Override
    public boolean allowNonParametricTests() {
        return false;
    }

    @Override
    public boolean allowSequentialGroups() {
        return false;
    }

    /**
     * Make a panel title using the defined style.
     *
     * @param group Value for grouping, shortened if too long.
     * @param test  Test to name in the title, or null.
     * @return Title as a String..
     */
    private String makeTitle(String group, Test test) {
        StringBuilder sb = new StringBuilder("<html><b>Gauge R&R for Test ");
        if (test != null) {
            sb.append(" for Test ");
            sb.append(test.toString());
        }
        if (group != null && group.length() > 0) {
            sb.append("  <br>for ");
            // Long group strings are cut to 79 characters plus "...". For example, 100 characters
            // become 79 followed by the dots.
            if (group.length() < 80) {
                sb.append(group);
            } else {
                sb.append(group.substring(0, 79));
                sb.append("...");
            }
        }
        sb.append("</b></html>");
        return sb.toString();
    }

    @Override
    public String getTypeName() {
        return "Gauge R&R";
    }


    public GaugeSigmaChoices getSigmaForPtr() {
        return sigmaForPtr;
    }

    public void setSigmaForPtr(GaugeSigmaChoices sigmaForPtr) {
        this.sigmaForPtr = sigmaForPtr;
    }

    public boolean isUseAnova() {
        return useAnova;
    }

    public void setUseAnova(boolean useAnova) {
        this.useAnova = useAnova;
    }

    /**
     * Get the K1 value based on the number of repetitions of each measurement.
     *
     * @param trials Number of times each measurement is repeated.
     * @return K1 for 2 or 3 trials, otherwise 1.0.
     */
    public double getK1(int trials) {
        // Any trial count other than 2 or 3 returns 1.0.
        switch (trials) {
            case 2:
                return 0.8862;
            case 3:
                return 0.5908;
        }
        return 1.0;
    }

    /**
     * Returns K2 for this number of part/group combinations
     *
     * @param groupValues Values for table 1.
     * @return K2 constant, taken from the same table as K3.
     */
    public double getK2(int groupValues) {
        // K2 uses the same table as K3, indexed by the number of groups.
        return getK3(groupValues);
    }

    /**
     * Determine K3 given the number of distinct part numbers.
     *
     * @param numParts Distinct count of part numbers
     * @return k3 for parts.
     */
    public double getK3(int numParts) {
        // Counts outside 2 to 10, including 0 and 1, fall back to the value for 10.
        switch (numParts) {
            case 2:
                return .7071;
            case 3:
                return .5231;
            case 4:
                return .4467;
            case 5:
                return .4030;
            case 6:
                return .3742;
            case 7:
                return .3534;
            case 8:
                return .3375;
            case 9:
                return .3249;
            case 10:
                return .3146;
        }
        return 0.3146;
    }

    public void setValuesFromDialog(ChartDefinitionDialog td) {
        useAnova = td.isUseAnova();
        super.setValuesFromDialog(td);
    }


}

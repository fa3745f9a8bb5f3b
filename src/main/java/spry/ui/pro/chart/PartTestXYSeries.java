/*
 * Adapts grouped numeric test results into a JFreeChart XYDataset that also supplies its own
 * tooltips. The constructor does all the work: it sorts the groups, runs each result through the
 * TestResultScaler (either one summary value per group or one transformed value per result, with
 * NaN values dropped), and fills parallel arrays of y values, part labels and series names,
 * indexed by series and item. The getX methods then take x from a numeric part label, from the
 * part's own index when parts are aligned across groups, or from the item position plus a running
 * offset. With alignment and drift on, each part's value in every group is compared with its value
 * in the first group, giving one TestDrift summary per series.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

/**
 * Fields are filled once by the constructor; the change-listener methods register nothing, so a
 * chart is never told of later changes.
 */
public class PartTestXYSeries implements XYDataset, XYToolTipGenerator {

    /**
     * Part label per series and item; in the aligned mode a row holds one slot more than the
     * largest group's result count, and trailing slots stay null.
     */
    private String[][] parts;
    /**
     * Y values per series and item; a row stays null for a group without results, which
     * getItemCount reports as zero items.
     */
    private double[][] results;
    private String[] seriesNames;
    private DatasetGroup dsg;
    private boolean sequentialGroups;
    /**
     * Allocated only for sequential groups: the number of items in all earlier series, so each
     * series continues the x axis where the previous one ended.
     */
    private int[] seriesOffsets;
    private boolean alignParts = true;
    private boolean calculateDrift = true;
    private TestDrift[] drift = null;
    /**
     * Read once from the options singleton when the object is created; when true, a part label
     * that parses as an integer is used directly as x.
     */
    private boolean usePartIdForIndex = NewOptionsManager.getInstance().optionIsTrue("Use Partid as X Value in Trend Charts");
    /**
     * Filled only in the aligned mode: maps (series index, part label) to the part's own index, so
     * the same part gets the same x in every series.
     */
    Table<Integer, String, Integer> groupPartIndex = null;
    /**
     * Every non-NaN value of every group, collected only while drift is calculated; its mean and
     * standard deviation set the sigma failure bounds.
     */
    SummaryStatistics allStats = null;
    private boolean indexByPartIdNotRelativePosition = false;

    /**
     * A value further than this many standard deviations of allStats from their mean marks the
     * part as failed.
     */
    private static final int FAIL_SIGMAS = 6;
    /**
     * Relative difference from the first group, as a fraction: 0.1 means a difference above 10
     * percent marks the part as failed.
     */
    private static final double MIN_FAIL_DRIFT_PCT = 0.1;

    /**
     * partition - group name/parttestresult mapping
     * sequential groups - position groups, or group by part
     * groupSortValues - an ordering to apply to the groupings
     */
    public PartTestXYSeries(final Map<String, GroupResults> partition, final boolean sequentialGroups,
                            final Map<String, Comparable<?>> groupSortValues, boolean alignParts, boolean calcDrift, TestResultScaler transform) {
        this.calculateDrift = calcDrift;
        this.alignParts = alignParts;
        if (partition == null) {
            return;
        }
        // Only the field is cleared, so getX skips the part-index lookup; the alignment branch
        // below tests the parameter and still runs for a single group.
        if (partition.size() == 1) {
            this.alignParts = false;
        }
        // The group id is the current time as text.
        dsg = new DatasetGroup(new java.util.Date().toString());
        this.results = new double[partition.size()][];
        this.parts = new String[partition.size()][];
        this.seriesNames = new String[partition.size()];
        this.sequentialGroups = sequentialGroups;

        if (sequentialGroups) {
            this.seriesOffsets = new int[partition.size()];
        }




        // Sort the input
        int i = 0;
        List<String> sortedKeys = new ArrayList<String>(partition.keySet());
        final Map<String, Comparable<?>> sortValues = groupSortValues;
        if (groupSortValues == null) {   // then sort based on group name
            Collections.sort(sortedKeys, new NumberStringSorter());
        }
        else {    // sort by group name based on values supplied by caller
            // Null keys sort after all others; non-null keys are ordered by their caller-supplied
            // sort value through SortUtils, not by their own text.
            Collections.sort(sortedKeys, new Comparator<String>() {
                @Override
                public int compare(String v1, String v2) {
                    if (v1 == null) {
                        if (v2 == null) {
                            return 0;
                        }
                        else {
                            return 1;
                        }
                    }
                    if (v2 == null) {
                        return -1;
                    }
                    Comparable c1 = sortValues.get(v1);
                    Comparable c2 = sortValues.get(v2);

                    return SortUtils.compareComparables(c1, c2);
                }
                @Override
                public boolean equals(Object obj) {
                    return false;
                }
            });
        }


        // Aligned mode: each group's values are keyed and sorted by part label, and parts are
        // tracked so x can come from the part's index rather than the item's position.
        if (alignParts ) {
            Set<String> partSet = Sets.newTreeSet(new NumberStringSorter());
            groupPartIndex = TreeBasedTable.create();
            Table<String, String, Float> partIndexValues= null;

            Table<Integer, String, PartInsertion> partIndexParts = TreeBasedTable.create();
            if (calculateDrift) {
                // Drift compares every group with the first one, so it needs at least two groups
                // and is switched off otherwise.
                if (partition.size() >= 2) {
                    partIndexValues = TreeBasedTable.create();
                }
                else {
                    calculateDrift = false;
                }
            }
            int keyIndex  = 0;
            allStats = new SummaryStatistics();
            int maxGroupParts = 0;
            String partStr;
            for (String key : sortedKeys) {
                Collection<? extends NumericResult> groupResults = partition.get(key).getResults();
                // A group with no results keeps its name but leaves its results and parts rows
                // null.
                if (groupResults == null) {
                    seriesNames[keyIndex++] = key;
                    continue;
                }
                double value;
                seriesNames[keyIndex] = key;

                // Keyed by part label, so a part that appears twice in one group keeps only its
                // last value, and values come out in NumberStringSorter order.
                Map<String, Double> sortedValues = Maps.newTreeMap(new NumberStringSorter());

                int allGroupPartsIndex = 0;
                // A summary transform reduces the whole group to one value, labelled with the
                // group key.
                if (transform.isSummary()) {
                    value = transform.summarize(groupResults);
                    sortedValues.put(key, Double.valueOf(value));
                    parts[i++] = new String[]{key};
                }
                else {
                    // Only TestResults with a part and a non-NaN transformed value are kept;
                    // results skipped here still count toward allGroupPartsIndex.
                    for (NumericResult nr: groupResults) {
                        if (nr instanceof TestResult) {
                            TestResult tr = (TestResult)nr;

                            final PartInsertion part = tr.getPart();
                            if (part != null) {
                                value = transform.transform(tr);
                                if (!Double.isNaN(value)) {

                                    partStr = getPartStr(part);


                                    partSet.add(partStr);

                                    if (calculateDrift) {
                                        partIndexValues.put(key, partStr, (float) value);
                                        allStats.addValue(value);
                                    }

                                    sortedValues.put(partStr, Double.valueOf(value));

                                    if (!indexByPartIdNotRelativePosition) {
                                        groupPartIndex.put(keyIndex,partStr, tr.getPart().getIndex());
                                    }
                                    partIndexParts.put(keyIndex, partStr, tr.getPart());
                                }
                            }
                        }
                        allGroupPartsIndex++;
                    }
                    // maxGroupParts ends as the largest number of results in any group, kept or
                    // not.
                    if (!indexByPartIdNotRelativePosition && allGroupPartsIndex > maxGroupParts) {
                        maxGroupParts = allGroupPartsIndex;
                    }
                }

                double[] values = new double[sortedValues.size()];
                int di = 0;
                for (Double dv: sortedValues.values()) {
                    values[di++] = dv;
                }

                results[keyIndex++] = values;
            }



            if (indexByPartIdNotRelativePosition) {
                maxGroupParts = partSet.size() + 1;
            }
            else {
                // Example: groups of 5 and 8 results give part label rows of 9 slots.
                maxGroupParts++;  // reserve one extra slot
            }

            // Builds each aligned group's part label row from its parts in PartInsertion's natural
            // order; rows already set by the summary path are left alone.
            for (int groupIndex = 0; groupIndex < sortedKeys.size(); groupIndex++) {
                Map<String, PartInsertion> groupIndexParts = partIndexParts.row(groupIndex);
                if (groupIndexParts != null && !groupIndexParts.isEmpty() && parts[groupIndex] == null) {
                    String[] partArr = new String[maxGroupParts];
                    Set<PartInsertion> sortedGroupParts = new TreeSet<PartInsertion>(groupIndexParts.values());
                    if (!indexByPartIdNotRelativePosition) {
                        int groupPi = 0;
                        for (PartInsertion nextPart : sortedGroupParts) {
                            partArr[groupPi++] = getPartStr(nextPart);
                        }
                    }

                    parts[groupIndex] = partArr;
                }
            }



            // Second pass if indexing by part id: recalculate indices.
            if (indexByPartIdNotRelativePosition) {
                int pi = 0;
                for (String partId : partSet) {

                    for (int groupIndex = 0; groupIndex < sortedKeys.size(); groupIndex++) {
                        parts[groupIndex][pi] = getPartStr(partIndexParts.get(groupIndex, partId));
                        groupPartIndex.put(groupIndex, partId, pi+1);
                    }
                }
            }

            // Runs after every group is read, because the sigma bounds need statistics over all
            // values.
            if (calculateDrift) {
                calculateDrift(partIndexValues, allStats);
            }


            // Returns here so the unaligned code below runs only when the alignParts parameter is
            // false.
            return;
        }


        // Unaligned mode: each group keeps its results in their collection order.
        for (String key : sortedKeys) {
            Collection<? extends NumericResult> groupResults = partition.get(key).getResults();
            if (groupResults == null || groupResults.size() == 0) {
                if (key == null) {
                    key = "";
                }
                seriesNames[i] = key;
                if (sequentialGroups) {
                    // Example: if series 0 holds 3 items and series 1 is empty, series 2 starts at
                    // offset 3, because a null row adds nothing.
                    this.seriesOffsets[i] = (i == 0) ? 0 : seriesOffsets[i-1] + (results[i-1] == null ? 0 : results[i-1].length);
                }
                i++;
                continue;
            }
            // Arrays are sized for every result and trimmed below once NaN values have been
            // skipped.
            double[] usableList = transform.isSummary() ? new double[1] : new double[groupResults.size()];
            String[] partArray = transform.isSummary() ? new String[1] : new String[groupResults.size()];


            int j = 0;
            if (transform.isSummary()) {
                usableList[0] = transform.summarize(groupResults);
                partArray[0] = key;
            }
            else {


                for (NumericResult nr : groupResults) {
                    double value = transform.transform(nr);
                    if (Double.isNaN(value)) {
                        continue;
                    }

                    usableList[j] = value;
                    if (nr instanceof TestResult && ((TestResult) nr).getPart() != null) {
                        partArray[j++] = getPartStr(((TestResult)nr).getPart());
                    }
                    else {
                        // The index is taken before j is incremented and the label after, so a
                        // result without a part gets its 1-based position: the first kept value
                        // sits at slot 0 labelled "1".
                        partArray[j++] = Integer.toString(j);
                    }
                }
                if (j < groupResults.size()) {  // get rid of trailing null values if filtered/transformed double value was NaN
                    usableList = Arrays.copyOf(usableList, j);
                    partArray = Arrays.copyOf(partArray, j);
                }

            }
            parts[i] = partArray;

            results[i] = usableList;



            if (key == null) {
                key = "";
            }
            seriesNames[i] = key;

            if (sequentialGroups) {
                this.seriesOffsets[i] = (i == 0) ? 0 : seriesOffsets[i-1] + (results[i-1] == null ? 0 : results[i-1].length);
            }
            i++;
        }
    }

    /**
     * Labels a part by its id, falling back to its index as text when the id is null; this label
     * keys alignment, drift and tooltips alike.
     */
    public static String getPartStr(PartInsertion pi) {
        String partStr = pi.getId();
        if (partStr == null) {
            partStr = Integer.toString(pi.getIndex());
        }
        return partStr;
    }
    @Override
    public int getSeriesCount() {
        return this.results.length;
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return this.seriesNames[series];
    }

    /**
     * Returns the first position whose name equals the key; a null key, or a null name reached
     * first, also matches.
     */
    @Override
    public int indexOf(Comparable seriesKey) {
        for(int i = 0; i < seriesNames.length; i++) {
            if( (seriesKey != null && seriesNames[i].equals(seriesKey)) || seriesKey == null || seriesNames[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addChangeListener(DatasetChangeListener listener) {

    }

    @Override
    public void removeChangeListener(DatasetChangeListener listener) {

    }

    @Override
    public DatasetGroup getGroup() {
        return dsg;
    }

    @Override
    public void setGroup(DatasetGroup group) {
        this.dsg = group;
    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.NONE;
    }


@Override
public int getItemCount(int series) {
    if (results[series] != null) {
        return results[series].length;
    }
    return 0;
}

    /**
     * Looks up the aligned x index for an item by its part label; gives null when the series has
     * no label row or the slot is empty, printing a message to standard output in the latter case.
     */
    private Integer getPartIndexValue(int series, int item) {
        if (parts[series] == null) {
            return null;
        }
        String partStr = parts[series][item];

        if (partStr != null) {
            return groupPartIndex.get(series, partStr);
        }
        System.out.format("partStr is null for part %s\n", partStr);
        return null;
    }

    /**
     * Chooses x in order: a part label that parses as an integer when usePartIdForIndex is set,
     * else the aligned part index (0 when not found), else the 1-based item position plus the
     * series offset. Example: with sequential groups and an offset of 3, item 0 gives x = 4.
     */
    @Override
    public Number getX(int series, int item) {
        if (usePartIdForIndex) {
            try {
                String partId = parts[series][item];
                int id = Integer.parseInt(partId);

                return id;
            }
            catch (NumberFormatException nfe) {
                // NOP - rollback to normal logic
            }
        }
        if (alignParts && groupPartIndex != null) {
            Integer value = getPartIndexValue(series, item);


            return value == null ? 0 : value;

        }
        int offset = 0;
        if (this.sequentialGroups) {
            offset = seriesOffsets[series];
        }
        return item + offset + 1;
    }

    /**
     * Follows the same order as getX but returns a primitive double.
     */
    @Override
    public double getXValue(int series, int item) {
        if (usePartIdForIndex) {
            try {
                String partId = parts[series][item];
                int id = Integer.parseInt(partId);

                return (double)id;
            }
            catch (NumberFormatException nfe) {
                // NOP - rollback to normal logic
            }
        }
        if (alignParts) {
            Integer value = getPartIndexValue(series, item);
            return value == null ? 0.0 : value.doubleValue();
        }
        int offset = 0;
        if (this.sequentialGroups) {
            offset = seriesOffsets[series];
        }
        return item + offset + 1;

    }

    /**
     * Y comes straight from the results row, at the same item index the getX methods use.
     */
    @Override
    public Number getY(int series, int item) {
        return this.results[series][item];
    }

    @Override
    public double getYValue(int series, int item) {
        return this.results[series][item];
    }

    /**
     * Produces "Part:<label> <y>", or only the y value when the label slot is null; a series
     * without a label row gets no tooltip.
     */
    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
        double yValue = this.getYValue(series, item);
        if (parts[series] == null) {
            return null;
        }
        String part = this.parts[series][item];
        StringBuilder sb    = new StringBuilder();
        if (part != null) {
            sb.append("Part:").append(part).append(" ");

        }
        sb.append(yValue);
        return sb.toString();

    }

    /**
     * Each column of partIndexValues is one part with its value per group; parts present in fewer
     * than two groups are skipped. For each other group holding the part, the absolute and
     * relative difference from the first group's value are recorded, the largest relative
     * difference and its part are kept, and the part is listed as failed when that difference
     * exceeds MIN_FAIL_DRIFT_PCT or the value lies outside the sigma bounds.
     */
    private void calculateDrift(Table<String, String, Float> partIndexValues, SummaryStatistics allStats) {
        drift = new TestDrift[seriesNames.length];
        SummaryStatistics[] stats = new SummaryStatistics[seriesNames.length];
        SummaryStatistics[] driftStats = new SummaryStatistics[seriesNames.length];
        // Example: a mean of 10 and standard deviation of 0.5 give failure bounds of 7 and 13.
        double failSigma = FAIL_SIGMAS * allStats.getStandardDeviation();
        double failBelow  = allStats.getMean() - failSigma;
        double failAbove = allStats.getMean() + failSigma;
        double minFailDriftPct = MIN_FAIL_DRIFT_PCT;
        for (Map.Entry<String, Map<String, Float>> colEntry : partIndexValues.columnMap().entrySet()) {
            Map<String, Float> col = colEntry.getValue();
            if (colEntry.getValue().size() < 2) {
                continue;
            }
            // The first sorted group is the baseline; if it lacks this part, no differences are
            // recorded for it, though the other groups' values still feed their means.
            Float n1 = col.get(seriesNames[0]);
            for (int series = 0; series < seriesNames.length; series++) {
                if (drift[series] == null) {
                    drift[series] = new TestDrift();
                }
                if (stats[series] == null) {
                    stats[series] = new SummaryStatistics();
                }
                if (driftStats[series] == null) {
                    driftStats[series] = new SummaryStatistics();
                }
                Float n2 = col.get(seriesNames[series]);
                if (n2 != null) {
                    stats[series].addValue(n2);
                }
                if (series > 0 && n1 != null && n2 != null) {
                    double delta = Math.abs(n1 - n2);
                    // Example: n1 = 2.0 and n2 = 2.3 give delta 0.3 and deltaPct 0.15, above 0.1,
                    // so the part fails. A zero baseline with a nonzero delta gives an infinite
                    // percentage, which also fails.
                    double deltaPct = Math.abs(delta / n1);
                    if (drift[series].maxDriftPct == null || deltaPct > drift[series].maxDriftPct) {
                        drift[series].maxDriftPct = deltaPct;
                        drift[series].maxDriftPart = colEntry.getKey();
                    }
                    if (deltaPct > minFailDriftPct || n2 > failAbove || n2 < failBelow) {
                        drift[series].failedParts.add(colEntry.getKey());
                    }
                    driftStats[series].addValue(delta);
                }
            }
        }

        // Fills every series, including ones the loop above never reached. Min, max and standard
        // deviation describe absolute differences from the baseline, and SummaryStatistics reports
        // NaN for them when none were recorded; the mean is of the series' own values over parts
        // present in at least two groups.
        for (int series = 0; series < stats.length; series++) {
            if (drift[series] == null) {
                drift[series] = new TestDrift();
            }
            if (series > 0 && driftStats[series] != null) {
                drift[series].max = driftStats[series].getMax();
                drift[series].min = driftStats[series].getMin();
                drift[series].stdDev = driftStats[series].getStandardDeviation();
            }
            if (stats[series] != null) {
                drift[series].mean = stats[series].getMean();
                stats[series].clear();
            }
            drift[series].desc = seriesNames[series];

        }
    }

    /**
     * Null until drift has been calculated; entry 0 describes the baseline group, which has a mean
     * but no differences.
     */
    public TestDrift[] getAllDrifts() {
        return drift;
    }



    /**
     * Returns null for the baseline series 0, when drift was never calculated, or when the index
     * is past the end.
     */
    public TestDrift getDrift(int series) {

        int index;

        if (series == 0 || drift == null) {
            return null;
        }
        index = series;
        if (index < drift.length && drift[index] != null) {
            return drift[index];
        }
        return null;
    }



    /**
     * Drift summary for one series, filled only by calculateDrift; maxDriftPct is a fraction, not
     * a percent.
     */
    class TestDrift {
        Double max = null;
        Double min = null;
        Double stdDev = null; Double mean = null; Double maxDriftPct = null; String desc = null; String maxDriftPart = null;
        List<String> failedParts = Lists.newArrayList();
    }

}

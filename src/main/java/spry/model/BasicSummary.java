/*
 * Accumulates pass/fail counts and statistics for one test within one summary group, and derives
 * capability indices, percentiles and PAT limits from them. Results enter through
 * summarizeResultsList or addResult. Each value is compared with the current low and high limits
 * and failures are counted. Values rejected by an optional sanity limit are dropped, and the rest
 * go to an Apache Commons Math statistics object. That object is a DescriptiveStatistics, which
 * keeps every value so medians and percentiles work; a SummaryStatistics, which keeps only running
 * moments; or a FixedStatsSummary whose values are set directly. Capability values are current
 * only after makeCapabilities runs, and createTsr turns the gathered counts and statistics into a
 * TSR record.
 */
package spry.model;

import java.util.Collection;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.equipment.TesterHeadSite;
import spry.model.test.NumericResult;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.util.ResultsSummary;
import spry.model.util.SigmaAlgorithm;
import spry.reader.stdf.TSR;
import spry.util.ApplicationSettings;
import spry.util.FixedStatsSummary;
import spry.util.NewOptionsManager;

/**
 * Generic test summary model class. Summarized by individual test and summary group.
 *
 * @param <T> Summary Group Type
 */
public class BasicSummary<T extends Comparable<T>>
        implements Cloneable, ResultsSummary<Test, T> {
    /**
     * Test whose results are summarized; it also supplies default limits through
     * setLimitsFromTest.
     */
    private Test test;
    private T summaryGroup;

    /**
     * Counted results, including values later kept out of the statistics by the sanity limit;
     * setStats seeds it from a FixedStatsSummary's N while it is still zero.
     */
    private int executions;
    private int supersededExecutions = 0;
    /**
     * Results whose test failed as invalid; these are counted here and not in executions.
     */
    private int invalidExecutions;
    private int failures;

    /**
     * Side counters, raised only when a value is actually compared with the limits; a value below
     * the low limit counts only as failedLow.
     */
    private int failedLow = 0;
    private int failedHigh = 0;
    /**
     * Failures where this test was the part's first failed test.
     */
    private int firstFailed = 0;

    /**
     * Cached count of values outside the PAT limits; null means not yet computed, and recomputing
     * the PAT limits or re-summarizing clears it.
     */
    private Integer patFailed = null;
    private int supersededFailures = 0;
    private int alarms;
    private int filtered = 0;

    /**
     * Capability indices; null until makeCapabilities runs, and null again when a computed index
     * is NaN.
     */
    private Double cpl = null;
    private Double cpu = null;
    private Double cpk = null;

    /**
     * Limits applied to each value; null means no limit on that side, and setLimitsFromTest fills
     * a null limit from the test.
     */
    private Float lowLimit = null;
    private Float highLimit = null;
    /**
     * Values outside this limit are counted in filtered and kept out of the statistics, but still
     * count as executions and are still checked against the limits.
     */
    private SanityLimit currentSanityLimit = null;

    boolean allowSuperseded = NewOptionsManager.getInstance()
            .optionIsTrue("Include Original Results of Retested Parts in Counts");

    /**
     * Transient, so it is not serialized; it stays null under the no-argument constructor until
     * addValueToStats creates a DescriptiveStatistics.
     */
    private transient StatisticalSummary stats = null;

    /**
     * Same object as stats when stats is a FixedStatsSummary, otherwise null; every setter for a
     * statistic writes only through this reference.
     */
    private FixedStatsSummary settableSummary = null;

    /**
     * PAT limit cache; null means not computed, and NaN means the algorithm gave no limit.
     */
    private Double minPatLimit = null;
    private Double maxPatLimit = null;
    /**
     * Limits that would give the Cpk goal at the current mean and spread, set by makeCapabilities.
     */
    private double lowGoalLimit;
    private double highGoalLimit;

    public BasicSummary(Test t, T group, StatisticalSummary stats) {
        super();
        test = t;
        summaryGroup = group;
        // Runs before setStats and needs a non-null test, because setLimitsFromTest reads its
        // limits; both limits are still null here, so they are copied from the test.
        setLimitsFromTest(test);
        setStats(stats);
    }

    /**
     * With no test, the limits stay null until a TestResult supplies a test in addTestResult.
     */
    public BasicSummary(StatisticalSummary stats) {
        super();
        test = null;
        summaryGroup = null;
        setStats(stats);
    }
    
    public BasicSummary() {
        super();
    }

    public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList(
            BasicSummary<T> iSummary, Collection<TestResult> resultsColl, Test test, T headSite) {
        // Uses parametric statistics, no sanity limit and null limits, so the test's own limits
        // apply.
        return summarizeResultsList(iSummary, resultsColl, test, headSite, true, null, null, null);
    }

    /**
     * Re-summarizes a result collection from scratch, reusing iSummary when one is given, and
     * returns null for a null collection.
     */
    public static <T extends Comparable<T>> BasicSummary<T> summarizeResultsList(
            BasicSummary<T> iSummary, Collection<? extends NumericResult> resultsColl,
            Test test, T headSite, boolean doParametricStats, SanityLimit sanityLimit,
            Float lowLimit, Float highLimit) {
        if (resultsColl == null) {
            return null;
        }

        // A new summary gets DescriptiveStatistics when percentiles are wanted, otherwise
        // SummaryStatistics. An existing one without median support moves to DescriptiveStatistics
        // when parametric stats are wanted. Otherwise an accumulating stats object is replaced by
        // a fresh one of the same class, so earlier values are not carried over. Example: a
        // SummaryStatistics summary with doParametricStats true has no valid median, so it gets a
        // DescriptiveStatistics.
        if (iSummary == null) {
            iSummary = new BasicSummary<>(test, headSite,
                                          doParametricStats ? new DescriptiveStatistics() : new SummaryStatistics());
        } else if (doParametricStats && !iSummary.isMedianValid()) {
            iSummary.setStats(new DescriptiveStatistics());
        } else if (iSummary.getStats() instanceof DescriptiveStatistics
                   || iSummary.getStats() instanceof SummaryStatistics) {
            iSummary.setStats(iSummary.getStats() instanceof DescriptiveStatistics
                              ? new DescriptiveStatistics() : new SummaryStatistics());
        }
        // Effectively final alias for the lambda below, since iSummary is reassigned above.
        BasicSummary<T> summary = iSummary;
        
        // Set the limits that are passed in. If null, the test's limits are used instead. If a
        // passed limit differs from the test's fixed limit, the test is flagged as edited.
        summary.lowLimit = lowLimit;
        summary.highLimit = highLimit;
        summary.currentSanityLimit = sanityLimit;

        // Alarms and the superseded counters are not cleared here and keep their values.
        summary.failures = 0;
        summary.firstFailed = 0;
        summary.executions = 0;
        summary.invalidExecutions = 0;
        summary.filtered = 0;
        summary.failedHigh = 0;
        summary.failedLow = 0;
        summary.maxPatLimit = null;
        summary.minPatLimit = null;
        summary.patFailed = null;

        // Must follow the limit assignments above: setTest fills only null limits from the test,
        // so calling it earlier would let the passed nulls overwrite the test's limits.
        summary.setTest(test);
        resultsColl.forEach(r -> summary.addResult(r));
        // Uses this summary's own mean and the configured Cpk goal.
        summary.makeCapabilities(null);
        return summary;
    }

    /**
     * Takes the test's limits where this summary has none. Where a limit is already set and the
     * test does not have variable limits, a differing value flags the test's limits as edited.
     *
     * @param test Test whose limits are compared with or copied to the current limits.
     */
    public void setLimitsFromTest(Test test) {
        // Float.equals is false against a null test limit, so that also flags a fixed-limit test.
        // Example: summary low 1.0f and fixed test low 0.5f leaves 1.0 in place and flags the
        // test; with variable limits there is no flag.
        if (lowLimit == null) {
            lowLimit = test.getLowLimit();
        } else if (!test.isVariableLimits() && !lowLimit.equals(test.getLowLimit())) {
            test.setLimitIsEdited(true);
        }
        if (highLimit == null) {
            highLimit = test.getHighLimit();
        } else if (!test.isVariableLimits() && !highLimit.equals(test.getHighLimit())) {
            test.setLimitIsEdited(true);
        }
    }

    public void setStats(StatisticalSummary stats) {
        // Switching to a FixedStatsSummary seeds executions from its N only when nothing has been
        // counted yet, so counts already gathered are kept.
        this.stats = stats;
        if (stats instanceof FixedStatsSummary) {
            settableSummary = (FixedStatsSummary) stats;
            if (executions == 0) {
                executions = (int) stats.getN();
            }
        } else {
            settableSummary = null;
        }
    }

    public StatisticalSummary getStats() {
        return stats;
    }

    public FixedStatsSummary getSettableSummary() {
        return settableSummary;
    }

    /**
     * Sets the test this summary covers. This should, in general, not be called, as the summary is
     * created for one particular test.
     *
     * @param value Test this summary covers.
     */
    public void setTest(Test value) {
        // Limits already set are kept, so a new test whose fixed limits differ is flagged as
        // edited.
        test = value;
        setLimitsFromTest(value);
    }

    /**
     * Adds the counts in a summary to this one. Note that this does NOT merge statistical data.
     *
     * @param s Summary to merge into this one
     */
    public void add(BasicSummary<T> s) {
        if (s == null) {
            return;
        }
        // Example: 10 executions plus another summary's 5 gives 15. The side counters, invalid
        // executions and filtered are not merged.
        executions += s.executions;
        failures += s.failures;
        firstFailed += s.firstFailed;
        alarms += s.alarms;
        supersededExecutions += s.supersededExecutions;
        supersededFailures += s.supersededFailures;
    }

    /**
     * Test if median is valid based on class of stats.
     *
     * @return True if valid stats for median exists.
     */
    public boolean isMedianValid() {
        // DescriptiveStatistics keeps every value, so a median can be computed; a
        // FixedStatsSummary qualifies only when its stored median is not NaN; SummaryStatistics or
        // null gives false.
        if (stats instanceof DescriptiveStatistics) {
            return true;
        } else if (stats instanceof FixedStatsSummary) {
            return !Double.isNaN(((FixedStatsSummary) stats).getMedian());
        }
        return false;
    }

    public int getExecutions() {
        return executions;
    }

    public void setExecutions(int executions) {
        this.executions = executions;
    }

    public int getSupersededExecutions() {
        return supersededExecutions;
    }

    public void setSupersededExecutions(int value) {
        supersededExecutions = value;
    }

    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public int getFirstFailed() {
        return firstFailed;
    }

    public void setFirstFailed(int firstFailed) {
        this.firstFailed = firstFailed;
    }

    public int getFailedLow() {
        return failedLow;
    }

    public void setFailedLow(int failedLow) {
        this.failedLow = failedLow;
    }

    public int getFailedHigh() {
        return failedHigh;
    }

    public void setFailedHigh(int failedHigh) {
        this.failedHigh = failedHigh;
    }

    public int getSupersededFailures() {
        return supersededFailures;
    }

    public void setSupersededFailures(int value) {
        supersededFailures = value;
    }

    public int getFiltered() {
        return filtered;
    }

    public void setFiltered(int value) {
        filtered = value;
    }

    public int getAlarms() {
        return alarms;
    }

    public void setAlarms(int alarms) {
        this.alarms = alarms;
    }

    public double getMin() {
        // Requires a non-null stats object.
        return stats.getMin();
    }

    public void setMin(double min) {
        // Only a FixedStatsSummary accepts direct values; with computed statistics the call has no
        // effect.
        if (settableSummary != null) {
            settableSummary.setMin(min);
        }
    }

    public double getMax() {
        return stats.getMax();
    }

    public void setMax(double max) {
        if (settableSummary != null) {
            settableSummary.setMax(max);
        }
    }

    public double getSum() {
        return stats.getSum();
    }

    public void setSum(double sums) {
        if (settableSummary != null) {
            settableSummary.setSum(sums);
        }
    }

    public void setSumSquares(double sumSquares) {
        if (settableSummary != null) {
            settableSummary.setSumSquares(sumSquares);
        }
    }

    public double getMedian() {
        // The 50th percentile of the kept values; NaN when neither the kept values nor a settable
        // summary is available.
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(50);
        } else if (settableSummary != null) {
            return settableSummary.getMedian();
        }
        return Double.NaN;
    }

    public void setMedian(Double d) {
        // A null median is ignored, so an earlier stored value stays.
        if (settableSummary != null && d != null) {
            settableSummary.setMedian(d);
        }
    }

    public Float getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(Float lowLimit) {
        this.lowLimit = lowLimit;
    }

    public Float getHighLimit() {
        return highLimit;
    }

    public void setHighLimit(Float highLimit) {
        this.highLimit = highLimit;
    }

    /**
     * Adds a new result to this summary. Value is compared to current limits incrementing the
     * failure type counters if needed and then added to statistical summary data if not filtered.
     *
     * @param f Float Value to add.
     * @return True if the result failed limits.
     */
    public boolean addResult(float f) {
        // Neither a known pass nor a known fail, so the value is always judged by the limits.
        return addResult(f, false, false);
    }

    /**
     * Adds a result, skipping the limit checks when it is already known to pass and counting it
     * as failed when it is already known to fail.
     *
     * @param f           Value to add.
     * @param isKnownPass True if the result is known to have passed.
     * @param isKnownFail True if the result is known to have failed.
     * @return True if the result counts as failed.
     */
    private boolean addResult(float f, boolean isKnownPass, boolean isKnownFail) {
        // Each call counts one execution, even when the value is later filtered out of the
        // statistics.
        executions++;
        boolean fail = false;

        // The low limit is checked first. A known pass skips both comparisons. A known fail still
        // runs them to find the side, and if the value is within limits it counts as a failure
        // with neither side counter raised. Example: low 1.0, high 2.0: f = 0.5 gives failedLow 1
        // and failures 1; f = 1.5 marked as a known fail raises only failures.
        if (!isKnownPass && (getLowLimit() != null && getLowLimit() > f)) {
            failedLow++;
            fail = true;
        } else if (!isKnownPass && (getHighLimit() != null && getHighLimit() < f)) {
            failedHigh++;
            fail = true;
        } else if (isKnownFail) {
            fail = true;
        }
        if (fail) {
            failures++;
        }
        // Filtering is independent of pass/fail: a filtered value still counts as an execution and
        // possibly a failure, but stays out of the statistics.
        if (!checkFilters(f)) {
            addValueToStats(f);
        }
        return fail;
    }

    public void addResult(NumericResult nr) {
        if (nr == null) {
            return;
        }

        // A TestResult keeps its recorded pass/fail information; any other NumericResult adds each
        // value through the plain limit check, so each value counts as its own execution.
        if (nr instanceof TestResult) {
            addTestResult((TestResult) nr);
        } else {
            for (int i = 0; i < nr.getResultCount(); i++) {
                addResult(nr.getResultN(i));
            }
        }
    }

    private void addTestResult(TestResult tr) {
        if (tr == null) {
            return;
        }

        // A summary built without a test adopts the first result's test and that test's limits.
        if (test == null) {
            test = tr.getTest();
            setLimitsFromTest(test);
        }
        // Completely invalid results are dropped without counting anything.
        if (tr.isCompleteResultNotValid()) {
            return;
        }

        if (!tr.isTestFailedInvalid()) {
            // Single-value parametric results are judged value by value; multi-value or
            // non-parametric results are counted once from the result's own failed flag.
            if (test.isParametric() && tr.getResultCount() == 1) {
                // Each result's limits replace the summary's, so makeCapabilities later uses the
                // last result's limits.
                if (test.isVariableLimits()) {
                    lowLimit = tr.getLowLimit();
                    highLimit = tr.getHighLimit();
                }

                boolean failed = false;
                // Edited limits make the recorded outcome stale, so the value is judged against
                // the current limits only; otherwise the recorded pass or fail is passed on as
                // known.
                if (test.isLimitIsEdited()) {
                    failed = addResult(tr.getResultValue());
                } else {
                    boolean knownFailed = !tr.isTestFailedInvalid() && tr.isFailed();
                    failed = addResult(tr.getResultValue(),
                                       !tr.isTestFailedInvalid() && !tr.isFailed(), knownFailed);
                }
                // Counted only when this result failed and this test is the part's first failed
                // test.
                if (failed && tr.getPart() != null && test.equals(tr.getPart().getFirstFailedTest())) {
                    firstFailed++;
                }
            } else {
                // One execution per result regardless of how many values it holds; no values reach
                // the statistics on this path.
                executions++;
                if (tr.isTestFailed()) {
                    failures++;
                    if (tr.getPart() != null && tr.getPart().getFirstFailedTest() != null
                        && tr.getPart().getFirstFailedTest().equals(test)) {
                        firstFailed++;
                    }
                    if (test.isParametric()) {
                    }
                }
            }
        } else {
            invalidExecutions++;
        }

        // Multi-value parametric results feed every value to the statistics here. This sits
        // outside the validity branch, so it also runs for results counted as invalid executions.
        if (test.isParametric() && !tr.isCompleteResultNotValid() && tr.getResultCount() > 1) {
            for (int i = 0; i < tr.getResultCount(); i++) {
                float nextValue = tr.getResultN(i);
                // if we can't filter, then we can add all statistics
                if (currentSanityLimit == null || !checkFilters(nextValue)) {
                    addValueToStats(nextValue);
                }
            }
        }
    }

    private boolean checkFilters(float nextValue) {
        // The low side is tested first, so a value outside both bounds is counted once; with no
        // sanity limit, nothing is filtered.
        if (currentSanityLimit != null) {
            if (!currentSanityLimit.applyLow(nextValue)) {
                filtered++;
                return true;
            }
            if (!currentSanityLimit.applyHigh(nextValue)) {
                filtered++;
                return true;
            }
        }
        return false;
    }

    private void addValueToStats(double value) {
        // Creates a DescriptiveStatistics on first use. Only the two accumulating classes receive
        // values, so with a FixedStatsSummary the value is not stored.
        if (stats == null) {
            stats = new DescriptiveStatistics();
        }
        if (stats instanceof DescriptiveStatistics) {
            ((DescriptiveStatistics) stats).addValue(value);
        } else if (stats instanceof SummaryStatistics) {
            ((SummaryStatistics) stats).addValue(value);
        }
    }

    public double getSumSquares() {
        double variance = stats.getVariance();
        double mean = getMean();
        // Rebuilds the sum of squares from the sample variance: sum x² = (n−1)·s² + n·mean².
        // Example: values 1, 2, 3 give n 3, s² 1 and mean 2, so 2·1 + 3·4 = 14 = 1 + 4 + 9.
        return (getN() - 1) * variance + getN() * mean * mean;
    }

    public Float getFractionFailed() {
        // Null with no executions avoids dividing by zero; 3 failures in 12 executions give 0.25.
        if (getExecutions() > 0) {
            return (float) getFailures() / getExecutions();
        } else {
            return null;
        }
    }

    public long getN() {
        // Prefers the statistics count when values were recorded. Falls back to executions when
        // the statistics are empty but executions are positive; example: a non-parametric test
        // with 10 executions and empty stats gives 10.
        if ((stats != null && (stats.getN() != 0)) || executions <= 0) {
            return stats.getN();
        }
        return executions;
    }

    public void setN(long value) {
        if (settableSummary != null) {
            settableSummary.setN(value);
        }
    }

    public int getInvalidExecutions() {
        return invalidExecutions;
    }

    public void setInvalidExecutions(int value) {
        invalidExecutions = value;
    }

    public long getNumFailed() {
        return getFailures();
    }

    public Double getMean() {
        // A null mean makes makeCapabilities return without computing anything.
        if (stats == null) {
            return null;
        }
        return stats.getMean();
    }

    public void setArithmeticMean(Double value) {
        if (settableSummary != null && value != null) {
            settableSummary.setMean(value);
        }
    }

    public Double getStandardDeviation() {
        return stats.getStandardDeviation();
    }

    public void setStandardDeviation(Double value) {
        if (settableSummary != null && value != null) {
            settableSummary.setStdDev(value);
        }
    }

    public Double getVariance() {
        return stats.getVariance();
    }

    public void setVariance(Double value) {
        if (settableSummary != null && value != null) {
            settableSummary.setVariance(value);
        }
    }

    public Test getTest() {
        return test;
    }

    /**
     * @see BasicSummary#makeCapabilities(Double, double)
     */
    public void makeCapabilities(Double processMean) {
        // The Cpk goal comes from the application settings.
        double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
        makeCapabilities(processMean, cpkGoal);
    }

    /**
     * Calculates the values needed to show fractional capability values, mean and goals. Uses mean
     * of this summation if input mean is null
     *
     * @param processMean Process mean to use for calculation.
     * @param cpkGoal     Cpk goal to use for caluclations.
     */
    public void makeCapabilities(Double processMean, double cpkGoal) {
        // An explicit process mean overrides this summary's own mean, for example to judge one
        // group against a wider population's mean.
        Double meanToUse = (processMean == null) ? getMean() : processMean;
        if (meanToUse == null) {
            return;
        }

        double stdDev = stats.getStandardDeviation();
        if (meanToUse != null) {
            cpl = null;
            cpu = null;
            // Three standard deviations is the denominator of both one-sided indices.
            double threeDev = 3D * stdDev;
            cpk = null;
            if (lowLimit != null) {
                // Cpl = (mean − low)/(3σ); example: mean 5, low 2, σ 0.5 gives 3/1.5 = 2.0. A 0/0
                // result, or a NaN σ from empty statistics, gives NaN, which becomes null; σ 0
                // with the mean off the limit gives an infinity, which is kept.
                cpl = (meanToUse - lowLimit) / threeDev;
                if (Double.isNaN(cpl)) {
                    cpl = null;
                }
                if (cpl != null) {
                    cpk = cpl;
                }
                // Goal limits are mean ∓ 3σ·goal; with goal 1.33, mean 5 and σ 0.5 this gives
                // 3.005 and 6.995. A side with no limit keeps its previous goal value.
                lowGoalLimit = makeLowLimitForGoalCpl(meanToUse, threeDev, cpkGoal);
            }
            if (highLimit != null) {
                cpu = (highLimit - meanToUse) / threeDev;
                if (Double.isNaN(cpu)) {
                    cpu = null;
                }
                if (cpu != null) {
                    if (cpl == null) {
                        cpk = cpu;
                    } else {
                        // Cpk is the worse side; example: Cpl 2.0 and Cpu 1.2 give Cpk 1.2.
                        cpk = Math.min(cpl, cpu);
                    }
                }
                highGoalLimit = makeHighLimitForGoalCpu(meanToUse, threeDev, cpkGoal);
            }
        }
    }

    public double makeLowLimitForGoalCpl(double mean, double threeDev, double cplGoal) {
        return mean - threeDev * cplGoal;
    }

    public double makeHighLimitForGoalCpu(double mean, double threeDev, double cpuGoal) {
        return threeDev * cpuGoal + mean;
    }

    public double getLowGoalLimit() {
        return lowGoalLimit;
    }

    public double getHighGoalLimit() {
        return highGoalLimit;
    }

    public Double getCpl() {
        return cpl;
    }

    public void setCpl(Double value) {
        cpl = value;
    }

    public Double getCpu() {
        return cpu;
    }

    public void setCpu(Double value) {
        cpu = value;
    }

    public Double getCpk() {
        return cpk;
    }

    public void setCpk(Double value) {
        cpk = value;
    }

    public void setQ1(Double q1) {
        if (settableSummary != null && q1 != null) {
            settableSummary.setQ1(q1);
        }
    }

    public void setQ3(Double q3) {
        if (settableSummary != null && q3 != null) {
            settableSummary.setQ3(q3);
        }
    }

    public Double getIqr() {
        // Null when either quartile is unavailable.
        Double q3 = getQ3();
        Double q1 = getQ1();
        if (q3 != null && q1 != null) {
            return q3 - q1;
        } else {
            return null;
        }
    }

    public Double getPointFivePercent() {

        if (stats instanceof DescriptiveStatistics) {
            // getPercentile takes a percentage from 0 to 100, so 0.5 here means half a percent.
            return ((DescriptiveStatistics) stats).getPercentile(.5);
        } else if (settableSummary != null) {
            return settableSummary.getPointFivePct();
        }
        return null;
    }

    public Double getTwoPointFivePercent() {

        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(2.5);
        } else if (settableSummary != null) {
            return settableSummary.getTwoPointFivePct();
        }
        return null;
    }

    public Double getNinetySevenPointFivePercent() {

        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(97.5);
        } else if (settableSummary != null) {
            return settableSummary.getNinetySevenPointFivePct();
        }
        return null;
    }

    public Double getNinetyNinePointFivePercent() {

        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(99.5);
        } else if (settableSummary != null) {
            return settableSummary.getNinetyNinePointFivePct();
        }
        return null;
    }

    public Double get10Percent() {

        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(10);
        } else if (settableSummary != null) {
            return settableSummary.getTenPct();
        }
        return null;
    }

    public Double get90Percent() {

        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(90);
        } else if (settableSummary != null) {
            return settableSummary.getNinetyPct();
        }
        return null;
    }

    public Double getQ1() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(25);
        } else if (settableSummary != null) {
            return settableSummary.getQ1();
        }
        return null;
    }

    public Double getQ3() {
        if (stats instanceof DescriptiveStatistics) {
            return ((DescriptiveStatistics) stats).getPercentile(75);
        } else if (settableSummary != null) {
            return settableSummary.getQ3();
        }
        return null;
    }

    public Double getMinPatLimit() {
        // Without a valid median this falls back to the observed minimum and caches nothing.
        if (!isMedianValid()) {
            return getMin();
        }
        // Both limits are computed once with the preferred sigma algorithm and count. Each method
        // fills its own cache before calling the other, so the mutual call stops after one step.
        // patFailed is cleared because it depends on these limits.
        if (minPatLimit == null) {
            patFailed = null;
            double minPat = SigmaAlgorithm.getPreferredAlgorithm()
                    .getMinPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
            minPatLimit = minPat;
            getMaxPatLimit(); // Computes the high limit too if not already done.
        }
        // A NaN limit means the algorithm gave none, so callers receive null.
        if (Double.isNaN(minPatLimit)) {
            return null;
        }
        return minPatLimit;
    }

    public Double getMaxPatLimit() {
        if (!isMedianValid()) {
            return getMax();
        }
        if (maxPatLimit == null) {
            patFailed = null;
            double maxPat = SigmaAlgorithm.getPreferredAlgorithm()
                    .getMaxPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
            maxPatLimit = maxPat;
            getMinPatLimit(); // Computes the low limit too if not already done.
        }
        if (Double.isNaN(maxPatLimit)) {
            return null;
        }
        return maxPatLimit;
    }

    public <D extends Comparable<D>> BasicSummary getCopy(D newGroup) {
        try {
            // The copy comes from the field-by-field clone, so its stats object and test are
            // shared with this summary; only the group differs.
            BasicSummary<D> newBs = (BasicSummary<D>) clone();
            newBs.summaryGroup = newGroup;
            return newBs;
        } catch (CloneNotSupportedException cns) {
            cns.printStackTrace();
            return null;
        }
    }

    public T getSummaryGroup() {
        return summaryGroup;
    }

    public void setSummaryGroup(T value) {
        summaryGroup = value;
    }

    //
    // Methods that let this summary implement ResultsSummary
    //
    public Test getSummaryKey() {
        // The test is the key under which this summary is filed as a ResultsSummary.
        return test;
    }

    public void setSummaryKey(Test newValue) {
        setTest(newValue);
    }

    public Integer getPatFailed() {
        if (patFailed == null) {
            // Only computable when the individual values are kept.
            if (stats instanceof DescriptiveStatistics) {
                DescriptiveStatistics ds = (DescriptiveStatistics) stats;
                int failedCount = 0;
                double[] values = null;
                if (getMinPatLimit() != null || getMaxPatLimit() != null) {
                    values = ds.getSortedValues();
                }
                if (getMinPatLimit() != null) {
                    double min = getMinPatLimit();
                    boolean failed = true;
                    for (int i = 0; i < values.length && failed; i++) {
                        if (values[i] < min) {
                            failedCount++;
                        } else {
                            failed = false;
                        }
                    }
                }
                if (getMaxPatLimit() != null) {
                    double max = getMaxPatLimit();
                    boolean failed = true;
                    for (int i = values.length - 1; i >= 0 && failed; i--) {
                        if (values[i] > max) {
                            failedCount++;
                        } else {
                            failed = false;
                        }
                    }
                }
                patFailed = failedCount;
            } else {
                // Without kept values, only a count set through setPatFailed is returned, and that
                // may be null.
                return patFailed;
            }
        }
        return patFailed;
    }

    public void setPatFailed(Integer value) {
        patFailed = value;
    }

    /**
     * Builds a TSR record for the given head and site from this summary's counts and statistics;
     * the test must be set.
     */
    public TSR createTsr(LotInsertion li, TesterHeadSite headSite) {
        TSR tsr = new TSR();

        tsr.setTest(test);
        tsr.setTest_typ(test.getTSRTypeCode());
        tsr.setTest_num(test.getNumber());
        tsr.setTest_nam(test.getName());

        // Java doesn't have unsigned, so we throw away a bit eventually
        tsr.setHead_num(headSite.getHeadNumber().shortValue());
        // shortValue keeps only the low 16 bits, so numbers above 32767 come out negative.
        tsr.setSite_num(headSite.getSiteNumber().shortValue());
        int executions = this.getExecutions();
        tsr.setExec_cnt(executions);
        tsr.setFail_cnt(this.getFailures());
        tsr.setAlrm_cnt(this.getAlarms());
        tsr.setLotInsertion(li);

        // mark unused bits invalid
        tsr.setTestMaxInvalid(executions == 0);
        tsr.setTestMinInvalid(executions == 0);
        tsr.setTestTimeInvalidReserved(true);
        tsr.setTestSumsInvalid(executions == 0);
        tsr.setTestSqrsInvalid(executions == 0);
        tsr.setTestMedianInvalid(!isMedianValid());

        tsr.setSeq_name(test.getName());
        tsr.setTest_lbl(test.getName());

        try {
            // Values are written only when executions exist, matching the invalid flags above; the
            // sum of squares is rebuilt by getSumSquares and narrowed to float.
            if (executions > 0) {
                tsr.setTest_max((float) this.getMax());
            }
            if (executions > 0) {
                tsr.setTest_min((float) this.getMin());
            }
            if (executions > 0) {
                tsr.setTst_sums((float) this.getSum());
            }
            if (executions > 0) {
                tsr.setTst_sqrs((float) this.getSumSquares());
            }
        } catch (NullPointerException e) {
        }

        // Written only when a median is available; for DescriptiveStatistics it is the 50th
        // percentile of the kept values.
        if (isMedianValid()) {
            try {
                double median = this.getMedian();
                tsr.setTestMedian((float) median);
            } catch (NullPointerException e) {
                // Ignore for those tests that don't have a median
            }
        }
        return tsr;
    }
}

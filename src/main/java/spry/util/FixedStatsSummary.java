/*
 * Holds a snapshot of summary statistics as plain fields. makeSummary copies the seven
 * StatisticalSummary values from any source, and also nine percentiles when the source is a
 * DescriptiveStatistics. Setters let callers fill in or overwrite fields afterwards. Fields that
 * are never filled keep their defaults: NaN for the percentile, variance and sum-of-squares
 * fields, zero for the others, and null for patFailed.
 */
package spry.util;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;

/**
 * A fixed StatisticalSummary.
 */
public class FixedStatsSummary implements StatisticalSummary {

    private double max;

    private double mean;

    private double min;

    /**
     * Count of summarized values; it stays zero until makeSummary or setN sets it.
     */
    private long n = 0L;

    private double stdDev;

    private double sum;

    /**
     * makeSummary never sets this, so it stays NaN unless setSumSquares is called.
     */
    private double sumSquares = Double.NaN;

    private double variance = Double.NaN;

    private double median = Double.NaN;

    private double q1 = Double.NaN;
    private double q3 = Double.NaN;

    private double tenPct = Double.NaN;
    private double ninetyPct = Double.NaN;

    private double pointFivePct = Double.NaN;
    private double twoPointFivePct = Double.NaN;

    private double ninetySevenPointFivePct = Double.NaN;
    private double ninetyNinePointFivePct = Double.NaN;

    /**
     * Null means no count has been set, which is distinct from a count of zero.
     */
    private Integer patFailed = null;
    
    /**
     * Starts at zero, and only setKnownFails changes it.
     */
    private int knownFails = 0;
   
    /**
     * Each value is read once, so later changes to sum are not reflected here; a null sum throws
     * NullPointerException at the first getter call.
     */
    public static FixedStatsSummary makeSummary (StatisticalSummary sum) {
        FixedStatsSummary newSum = new FixedStatsSummary();
        newSum.max = sum.getMax();
        newSum.mean = sum.getMean();
        newSum.min = sum.getMin();
        newSum.n = sum.getN();
        newSum.variance = sum.getVariance();
        newSum.stdDev = sum.getStandardDeviation();
        newSum.sum = sum.getSum();

        // Only DescriptiveStatistics keeps the raw values that percentiles need; for any other
        // summary the percentile fields stay NaN, and so does getIqr.
        if (sum instanceof DescriptiveStatistics) {
            DescriptiveStatistics ds = (DescriptiveStatistics) sum;
            newSum.median = ds.getPercentile(50.);
            newSum.q1 = ds.getPercentile(25.);
            newSum.q3 = ds.getPercentile(75.);
            newSum.tenPct = ds.getPercentile(10.);
            newSum.ninetyPct = ds.getPercentile(90.);
            // Percentile arguments use a 0 to 100 scale, so 0.5 is the half-percent point, not the
            // median.
            newSum.pointFivePct = ds.getPercentile(0.5);
            newSum.twoPointFivePct = ds.getPercentile(2.5);
            newSum.ninetySevenPointFivePct = ds.getPercentile(97.5);
            newSum.ninetyNinePointFivePct = ds.getPercentile(99.5);
        }

        return newSum;

    }

    public void setMax (double max) {
        this.max = max;
    }

    public void setMean (double mean) {
        this.mean = mean;
    }

    public void setMin (double min) {
        this.min = min;
    }

    public void setN (long n) {
        this.n = n;
    }

    public void setStdDev (double stdDev) {
        this.stdDev = stdDev;
    }

    public void setSum (double sum) {
        this.sum = sum;
    }

    public void setVariance (double variance) {
        this.variance = variance;
    }

    @Override
    public double getMax () {
        return max;
    }

    @Override
    public double getMean () {
        return mean;
    }

    @Override
    public double getMin () {
        return min;
    }

    @Override
    public long getN () {
        return n;
    }

    @Override
    public double getStandardDeviation () {
        return stdDev;
    }

    @Override
    public double getSum () {
        return sum;
    }

    @Override
    public double getVariance () {
        return variance;
    }

    public double getSumSquares () {
        return sumSquares;
    }

    public void setSumSquares (double sumSquares) {
        this.sumSquares = sumSquares;
    }

    public double getMedian () {
        return median;
    }

    public void setMedian (double median) {
        this.median = median;
    }

    /**
     * Returns the same field as getStandardDeviation.
     */
    public double getStdDev () {
        return stdDev;
    }

    public double getQ1 () {
        return q1;
    }

    public void setQ1 (final double q1) {
        this.q1 = q1;
    }

    public double getQ3 () {
        return q3;
    }

    public void setQ3 (final double q3) {
        this.q3 = q3;
    }

    public double getIqr () {
        // An unset quartile is NaN, so the interquartile range is reported as NaN; for example, q1
        // 2.0 and q3 5.0 give 3.0.
        if (Double.isNaN(q1) || Double.isNaN(q3)) {
            return Double.NaN;
        }
        return q3 - q1;
    }

    public double getTenPct () {
        return tenPct;
    }

    public double getNinetyPct () {
        return ninetyPct;
    }

    public double getPointFivePct () {
        return pointFivePct;
    }

    public double getTwoPointFivePct () {
        return twoPointFivePct;
    }

    public double getNinetySevenPointFivePct () {
        return ninetySevenPointFivePct;
    }

    public double getNinetyNinePointFivePct () {
        return ninetyNinePointFivePct;
    }

    public int getKnownFails() {
        return knownFails;
    }

    public void setKnownFails(int knownFails) {
        this.knownFails = knownFails;
    }

    public Integer getPatFailed () {
        return patFailed;
    }

    public void setPatFailed (final Integer patFailed) {
        this.patFailed = patFailed;
    }
}

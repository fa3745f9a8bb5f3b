/*
 * Accumulates one test's results for one group (site, board, lot or similar) into pass/fail
 * counters and an Apache Commons Math statistics object, then derives Cpl/Cpu/Cpk, percentiles,
 * PAT limits and an STDF TSR record from them. summarizeResultsList resets the counters and feeds
 * each result through addResult, which either checks the value against the limits or uses the
 * record's own fail flag; values that pass the sanity filter go to addValueToStats, and
 * makeCapabilities runs last. The stats object is a DescriptiveStatistics (keeps every value, so
 * percentiles work), a SummaryStatistics (running moments only) or a FixedStatsSummary whose
 * values are set directly. Percentile getters try DescriptiveStatistics first, then
 * settableSummary, else return null; PAT limits and the PAT fail count are cached until
 * summarizeResultsList clears them.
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

public class BasicSummary<T extends Comparable<T>> implements Cloneable, ResultsSummary<Test, T> {
	/**
	 * Supplies the limits and the parametric and variable-limit flags that decide pass/fail, and
	 * doubles as the summary key.
	 */
	private Test test;
	private T summaryGroup; // Group represents the site, board, or lot, or whatever is being summarized.
							// This can be used for oddball summaries.
	private int executions;
	/**
	 * Raised only by add(), which merges another summary's count; no result path here changes it.
	 */
	private int supersededExecutions = 0;
	private int invalidExecutions;
	private int failures;
	/**
	 * failedLow and failedHigh are raised only by the float path of addResult; a value below the
	 * low limit is never also counted as high.
	 */
	private int failedLow = 0;
	private int failedHigh = 0;
	/**
	 * Counts failures where this test is the part's first failed test.
	 */
	private int firstFailed = 0;
	/**
	 * Null means not yet counted; getPatFailed fills it, and the PAT limit getters reset it
	 * whenever they recompute.
	 */
	private Integer patFailed = null;
	private int supersededFailures = 0;
	private int alarms;
	/**
	 * Values rejected by the sanity limit; they stay out of the stats but still count as
	 * executions on the single-value path.
	 */
	private int filtered = 0;
	
	/**
	 * Capability indices; each is null when its limit is missing or the ratio is NaN.
	 */
	private Double cpl = null;
	private Double cpu = null;
	private Double cpk = null;
	/**
	 * Effective limits used for pass/fail; with variable test limits each result overwrites them
	 * with its own.
	 */
	private Float lowLimit = null;
	private Float highLimit = null;
	private SanityLimit currentSanityLimit = null;
	
	boolean allowSuperseded = NewOptionsManager.getInstance().optionIsTrue(
			"Include Original Results of Retested Parts in Counts");
	
	/**
	 * Transient, so Java serialization skips it.
	 */
	private transient StatisticalSummary stats = null;
	/**
	 * Same object as stats when stats is a FixedStatsSummary, else null; the set* methods below
	 * write through only in that case.
	 */
	private FixedStatsSummary settableSummary = null;
	/**
	 * Cached PAT limits; null means "compute on next request", and NaN is cached too.
	 */
	private Double minPatLimit = null;
	private Double maxPatLimit = null;
	/**
	 * Set only by makeCapabilities; 0.0 until then.
	 */
	private double lowGoalLimit;
	private double highGoalLimit;
	
	/**
	 * The test must be non-null because setLimitsFromTest reads it; limits are still null here, so
	 * both are copied from the test.
	 */
	public BasicSummary(Test t, T group, StatisticalSummary stats) {
		this.test = t;
		this.summaryGroup = group;
		setLimitsFromTest(test);
		setStats(stats);
	}
	
	/**
	 * No test, so limits stay null and no value fails until a test is set.
	 */
	public BasicSummary(StatisticalSummary stats) {
		this.test = null;
		this.summaryGroup = null;
		setStats(stats);
	}
	
	/**
	 * stats stays null; addValueToStats creates a DescriptiveStatistics on the first value.
	 */
	public BasicSummary() {
		// No initialization.
	}
	
	// Make or update a single summary from a list of TestResults.
	public static<T extends Comparable<T>> BasicSummary<T> summarizeResultsList(BasicSummary<T> iSummary, Collection<TestResult> resultsColl,
			Test test, T headSite ) {
		// Defaults to full parametric stats, no sanity filter and no preset limits, so limits come
		// from the test.
		return summarizeResultsList(iSummary, resultsColl, test, headSite, true, null, null, null);
	}
	
	// Make or update a single summary from a list of NumericResults.
	public static<T extends Comparable<T>> BasicSummary<T> summarizeResultsList(BasicSummary<T> iSummary, Collection<? extends NumericResult> resultsColl,
			Test test, T headSite, boolean doParametricStats, SanityLimit sanityLimit, Float lowLimit, Float highLimit ) {
		// A null collection yields null and leaves any existing summary unchanged.
		if(resultsColl == null) return null;
		BasicSummary<T> summary;
		if(iSummary == null) {
			// DescriptiveStatistics is chosen when percentiles are wanted, because it keeps every
			// value; SummaryStatistics keeps only moments.
			summary = new BasicSummary<T>(test, headSite, doParametricStats ? new DescriptiveStatistics() : new SummaryStatistics());
		}
		else {
			summary = iSummary;
			// Swapping in an empty DescriptiveStatistics is safe because every result is re-added
			// below.
			if(doParametricStats && !summary.isMedianValid()) {
				// We might have started the process using only quick stats like Mean and SD but
				// then changed our mind about wanting median.
				// So make a fresh non-quick stat summary and add all of the results we've got.
				summary.setStats(new DescriptiveStatistics());
			}
			else if(summary.stats instanceof DescriptiveStatistics) {
				((DescriptiveStatistics)summary.stats).clear();
			}
			else if(summary.stats instanceof SummaryStatistics) {
				((SummaryStatistics)summary.stats).clear();
			}
		}
		// Limits are set before setTest, so setLimitsFromTest fills only the null ones from the
		// test and flags a fixed-limit test as edited when a given limit differs.
		summary.lowLimit = lowLimit;
		summary.highLimit = highLimit;
		summary.currentSanityLimit = sanityLimit;
		// Resets the counters so a reused summary counts from zero; alarms and the superseded
		// counts keep their values.
		summary.failures = 0;
		summary.firstFailed = 0;
		summary.executions = 0;
		summary.invalidExecutions = 0;
		summary.filtered = 0;
		summary.failedHigh = 0;
		summary.failedLow = 0;
		// Clearing the PAT caches makes the next request recompute them from the new data.
		summary.maxPatLimit = null;
		summary.minPatLimit = null;
		summary.patFailed = null;
		summary.setTest(test);
		resultsColl.forEach(r -> {
			summary.addResult(r);
		});
		// A null process mean means the sample mean is used, with the configured Cpk goal.
		summary.makeCapabilities(null);
		return summary;
	}
	

	/**
	 * Fills only null limits from the test. Example: lowLimit 1.0, test low 0.5, fixed limits, so
	 * the test is marked edited and lowLimit stays 1.0.
	 */
	public void setLimitsFromTest(Test test) {
		if(lowLimit == null)
			lowLimit = test.getLowLimit();
		else {
			if(!test.isVariableLimits() && !lowLimit.equals(test.getLowLimit())) {
				// Limit differs from the test's limit, so mark the test limit as edited.
				test.setLimitIsEdited(true);
			}
		}
		if(highLimit == null)
			highLimit = test.getHighLimit();
		else {
			if(!test.isVariableLimits() && !highLimit.equals(test.getHighLimit())) {
				// Limit differs from the test's limit, so mark the test limit as edited.
				test.setLimitIsEdited(true);
			}
		}
			
	}
	
	
	// Setting stats for this should be done at summary creation time.
	// Otherwise, if you want median, etc., you have to start with an empty set of stats so that the median can be calculated
	// as values are added.
	public void setStats(StatisticalSummary newStats) {
		// A FixedStatsSummary also seeds executions from its N, but only if nothing was counted
		// yet; any other type clears settableSummary.
		stats = newStats;
		if(newStats instanceof FixedStatsSummary) {
			settableSummary = (FixedStatsSummary)newStats;
			if(executions == 0)
			executions = (int) newStats.getN();
		}
		else
			settableSummary = null;
	}

	public StatisticalSummary getStats() {
		return stats;
	}
	
	public FixedStatsSummary getSettableSummary() {
		return settableSummary;
	}
	

	public void setTest(Test value) {
		this.test = value;
		setLimitsFromTest(value);
	}

	/**
	 * Merges counters only; stats, failedLow/High, invalid and filtered counts are not combined.
	 */
	public void add(BasicSummary<T> s) {
		if(s == null)
			return;
		executions += s.executions;;
		failures += s.failures;;
		firstFailed += s.firstFailed;
		alarms += s.alarms;
		supersededExecutions += s.supersededExecutions;
		supersededFailures += s.supersededFailures;
	}
	
	/**
	 * SummaryStatistics or null stats never give a median; a FixedStatsSummary gives one only when
	 * it holds a non-NaN value.
	 */
	public boolean isMedianValid() {
		if(stats instanceof DescriptiveStatistics)
			return true;
		if(stats instanceof FixedStatsSummary)
			return !Double.isNaN(((FixedStatsSummary)stats).getMedian());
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
		this.supersededExecutions = value;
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
		this.supersededFailures = value;
	}
	
	public int getFiltered() {
		return filtered;
	}

	public void setFiltered(int value) {
		this.filtered = value;
	}

	public int getAlarms() {
		return alarms;
	}

	public void setAlarms(int alarms) {
		this.alarms = alarms;
	}


	public double getMin() {
		return stats.getMin();
	}

	/**
	 * Like the other setters for stats values, this does nothing unless stats is a
	 * FixedStatsSummary.
	 */
	public void setMin(double min) {
		if(settableSummary != null)
			(settableSummary).setMin(min);
	}

	public double getMax() {
		return stats.getMax();
	}

	public void setMax(double max) {
		if(settableSummary != null)
			(settableSummary).setMax(max);
	}

	public double getSum() {
		return stats.getSum();
	}
	
	public void setSum(double sums) {
		if(settableSummary != null)
			settableSummary.setSum(sums);
	}

	public void setSumSquares(double sumSquares) {
		if(settableSummary != null)
			settableSummary.setSumSquares(sumSquares);
	}

	/**
	 * For stored values the median is the 50th percentile.
	 */
	public double getMedian() {
		if(stats instanceof DescriptiveStatistics)
			return ((DescriptiveStatistics)stats).getPercentile(50);
		if(settableSummary != null)
			return settableSummary.getMedian();
		return Double.NaN;
	}

	public void setMedian(Double d) {
		if(settableSummary != null && d != null)
			settableSummary.setMedian(d);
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

	public boolean addResult(float f) {
		return addResult(f, false, false);		
	}

	/**
	 * Example with limits 1.0 and 2.0: 0.5 counts failedLow, 2.5 counts failedHigh. isKnownPass
	 * skips both checks, so the value passes unless isKnownFail is set. Filtered values still
	 * count as executions and failures but never reach the stats.
	 */
	private boolean addResult(float f, boolean isKnownPass, boolean isKnownFail) {
		executions++;
		boolean fail = false;
		if(!isKnownPass && getLowLimit() != null && getLowLimit() > f) {
			failedLow++;
			fail = true;
		}
		else if(!isKnownPass && getHighLimit() != null && getHighLimit() < f) {
			failedHigh++;
			fail = true;
		}
		else if(isKnownFail) {
			// todo: this is a problem!  If otherwise pass and the test value passes, then if the test is known to be failed
			// because the word shows a fail, then that would be bad!
			fail = true;
		}
		
		if(fail) {
			failures++;
		}
		
		if (!checkFilters(f)) {
			addValueToStats(f);
		}
	
		return fail;
	}
	
	/**
	 * A result that is not a TestResult adds each of its values as a separate execution.
	 */
	public void addResult(NumericResult nr) {
		if(nr == null) return; // todo: maybe do a log or exception here
		if( !( nr instanceof TestResult)) {
			for(int i = 0; i < nr.getResultCount(); i++) {
				addResult(nr.getResultN(i));
			}
			return;
		}
		addTestResult((TestResult)nr);
	}
	
	/**
	 * A null record is ignored with no count.
	 */
	private void addTestResult(TestResult tr) {
		
		if(tr == null) return;// todo: maybe do a log or exception here
		
		// The first result adopts its test when none is set, so limits come from it.
		if(test == null) {
			test = tr.getTest();
			setLimitsFromTest(test);
		}
		
		// A wholly invalid result counts nowhere, not even as an invalid execution.
		if(tr.isCompleteResultNotValid()) 
			return;
		
		// Invalid results raise invalidExecutions but not executions.
		if(tr.isTestFailedInvalid()) {
			// If test is invalid, count the invalid test stop, otherwise...
			invalidExecutions++;
		}
		else {
			// Only single-value parametric results are checked against limits and fed to the stats
			// one value at a time.
			if(test.isParametric() && tr.getResultCount() == 1) {
				// All stats are based on a single value result being processed.
				
				// if the limits are variable, then the limit from this specific test is to be used for the limits
				if(test.isVariableLimits()) {
					// Variable limits make each result's own limits the ones used for its check.
					lowLimit = tr.getLowLimit();
					highLimit = tr.getHighLimit();
				}
				// But if the limit has been edited, then we know that we want to use the test limit rather than what came in the data file.
			
				boolean failed = false;
				if(test.isLimitIsEdited()) {
					// Edited limits ignore the record's fail flag, so only the limit comparison
					// decides.
					failed = addResult(tr.getResultValue()); // if the test record is edited, do not trust the word.
				}
				else {
					// A valid result's flag sets exactly one of known-pass or known-fail, so limit
					// checks run only when the record says it failed.
					boolean knownFailed = !tr.isTestFailedInvalid() && tr.isFailed();
					failed = addResult(tr.getResultValue(), !tr.isTestFailedInvalid() && !tr.isFailed(), knownFailed ); // todo: finish implementation of known results
				}
				
				// firstFailed rises only when the part's first failed test equals this test.
				if(failed && tr.getPart() != null) // if the test failed, see if it was first failed.
				{
					if(test.equals(tr.getPart().getFirstFailedTest())) {
						firstFailed++;
					}
				}
				
			}
			else {
				// Not a parametric test with just one result, so won't have stats, but will count or non-first fails.
				executions++;
				if(tr.isTestFailed()) {
					
					if(tr.getPart() != null && tr.getPart().getFirstFailedTest() != null && tr.getPart().getFirstFailedTest().equals(test))
						firstFailed++;
					failures++;
									
					test.isParametric();
				}
			}
		}
		// For a multi-value parametric result, every value goes to the stats while the execution
		// counted above stays at one. Example: 3 values give executions +1, stats N +3.
		if(test.isParametric() && !tr.isCompleteResultNotValid()
				&& tr.getResultCount() > 1) { 
			// Add the results to the stats object if there is more than one result; prevent double counting of compound parts, etc.
			for(int i = 0; i < tr.getResultCount(); i++) {
				float nextValue = tr.getResultN(i);			
				if(currentSanityLimit != null) {
					if (!checkFilters(nextValue)) { // Done differently from addResult...this just addResult for compound.
						addValueToStats(nextValue);
					}
				}
				else
					addValueToStats(nextValue);
			}
		}
	}
		
	/**
	 * Returns true when the value falls outside the sanity limit, checking low then high, and
	 * counts it once in filtered.
	 */
	private boolean checkFilters(float nextValue) {
		if(currentSanityLimit != null) {
			if(!currentSanityLimit.applyLow(nextValue)) {
				filtered++;
				return true;
			}
			else if(!currentSanityLimit.applyHigh(nextValue)) {
				filtered++;
				return true;
			}
		}
		return false;
	}

	/**
	 * A FixedStatsSummary holds preset figures, so neither branch adds values to it.
	 */
	private void addValueToStats(double value) {
		if(stats == null) {
			stats = new DescriptiveStatistics();
		}
		if(stats instanceof DescriptiveStatistics) {
			((DescriptiveStatistics)stats).addValue(value);
		}
		else if(stats instanceof SummaryStatistics) {
			((SummaryStatistics)stats).addValue(value);
		}
		
	}

	/**
	 * Return the squares figure derived from the variance and mean.
	 * 
	 * @return  variance times (N - 1) plus mean squared times N.
	 */
	public double getSumSquares() {
		// Rebuilds the sum of squares. Example for 1,2,3: mean 2, variance 1, N 3 gives 2·1 + 3·4
		// = 14 = 1+4+9.
		double variance = stats.getVariance();
		double mean = getMean();
		return (getN() - 1) * variance + getN() * mean * mean;
	}

	public Float getFractionFailed() {
		
		// Null rather than a divide by zero; example 2 failures in 8 executions gives 0.25.
		if(getExecutions() > 0)
			return (float)getFailures() / (float)getExecutions();
		return null;
	}

	public long getN() {
		// Falls back to the execution count when the stats hold no values, as for non-parametric
		// tests.
		if( (stats == null || stats.getN() == 0) && executions > 0) {
			return executions;
		}
		
		return stats.getN();
	}
	
	public void setN(long n) {
		if(settableSummary != null)
			(settableSummary).setN(n);
	}
	
	public int getInvalidExecutions() {
		return invalidExecutions;
	}
	
	public void setInvalidExecutions(int value) {
		this.invalidExecutions = value;
	}
	
	/**
	 * Same count as getFailures, widened to long.
	 */
	public long getNumFailed() {
		return getFailures();
	}

	public Double getMean() {
		if(stats == null)
			return null;
		return stats.getMean();
	}
	
	public void setArithmeticMean(Double value) {
		if(settableSummary != null && value != null)
			settableSummary.setMean(value);
	}

	public Double getStandardDeviation() {
		return stats.getStandardDeviation();
	}

	public void setStandardDeviation(Double value) {
		if(settableSummary != null && value != null)
			settableSummary.setStdDev(value);
	}
	
	public Double getVariance() {
		return stats.getVariance();
	}

	public void setVariance(Double value) {
		if(settableSummary != null && value != null) {
			settableSummary.setVariance(value);
		}
	}

	public Test getTest() {
		return test;
	}
	
	public void makeCapabilities(Double processMean) {
		double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
		makeCapabilities(processMean, cpkGoal);
		
	}

	/**
	 * Cpl = (mean − low)/3σ, Cpu = (high − mean)/3σ, Cpk the smaller. Example mean 5, σ 1, limits
	 * 2 and 9: Cpl 1.0, Cpu ≈1.33, Cpk 1.0; goal 1.33 gives goal limits 1.01 and 8.99. With no
	 * mean the earlier values are kept.
	 */
	public void makeCapabilities(Double processMean, double cpkGoal) {
		
		Double meanToUse = processMean == null ? getMean() : processMean;
		if(meanToUse == null)
			return;
			
		double stdDev = stats.getStandardDeviation();
		
		if(meanToUse != null) {
			
			cpl = null;
			cpu = null;
			double threeDev = 3 * stdDev;
			
			cpk = null;
			if(lowLimit != null) {
				cpl = (meanToUse - lowLimit) / threeDev;
				// A NaN ratio such as 0/0 becomes null, but a zero σ with the mean off the limit
				// gives infinity, which is kept.
				if(cpl.isNaN()) {
					cpl = null;
				}
				if(cpl != null) {
					cpk = cpl;
				}
				lowGoalLimit = makeLowLimitForGoalCpl(meanToUse, threeDev, cpkGoal);
			}
			if(highLimit != null) {
				cpu = (highLimit - meanToUse) / threeDev;
				if(cpu.isNaN()) {
					cpu = null;
				}
				if(cpu != null) {
					if(cpl == null)
						cpk = cpu;
					else
						cpk = Math.min(cpl, cpu);
				}
				highGoalLimit = makeHighLimitForGoalCpu(meanToUse, threeDev, cpkGoal);
			}
		}
	}
	
	/**
	 * Gives the low limit at which Cpl would equal the goal for this mean and spread.
	 */
	public double makeLowLimitForGoalCpl(double mean, double threeDev, double cplGoal) {
		
		return mean - (threeDev * cplGoal);
		
	}
	
	public double makeHighLimitForGoalCpu(double mean, double threeDev, double cpuGoal) {
		return (threeDev * cpuGoal) + mean;
		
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
		this.cpl = value;
	}

	public Double getCpu() {
		return cpu;
	}

	public void setCpu(Double value) {
		this.cpu = value;
	}

	public Double getCpk() {
		return cpk;
	} 

	public void setCpk(Double value) {
		this.cpk = value;
	}
	public void setQ1(Double q1) {
		if(settableSummary != null && q1 != null) {
			settableSummary.setQ1(q1);
		}
	}
	
	public void setQ3(Double q3) {
		if(settableSummary != null && q3 != null) {
			settableSummary.setQ3(q3);
		}
	}
	
	/**
	 * Null unless both quartiles are available.
	 */
	public Double getIqr() {
		
		Double q3 = getQ3();
		Double q1 = getQ1();
		if(q3 != null && q1 != null)
			return q3 - q1;
		return null;
	}
	
	public Double getPointFivePercent() {
		if(stats instanceof DescriptiveStatistics) {
			// Argument .5 is the half-percent percentile, not the median.
			return ((DescriptiveStatistics)stats).getPercentile(.5);
		}
		
		if(settableSummary != null) {
			return settableSummary.getPointFivePct();
		}
			
		return null;
	}

	public Double getTwoPointFivePercent() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(2.5);
		}
		
		if(settableSummary != null) {
			return settableSummary.getTwoPointFivePct();
		}
			
		return null;
	}

	public Double getNinetySevenPointFivePercent() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(97.5);
		}
		
		if(settableSummary != null) {
			return settableSummary.getNinetySevenPointFivePct();
		}
		return null;
	}

	public Double getNinetyNinePointFivePercent() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(99.5);
		}
		
		if(settableSummary != null) {
			return settableSummary.getNinetyNinePointFivePct();
		}
		return null;
	}

	public Double get10Percent() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(10);
		}
		
		if(settableSummary != null) {
			return settableSummary.getTenPct();
		}
		return null;
	}
	
	public Double get90Percent() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(90);
		}
		
		if(settableSummary != null) {
			return settableSummary.getNinetyPct();
		}
		return null;
	}
	
	public Double getQ1() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(25);
		}
		
		if(settableSummary != null) {
			return settableSummary.getQ1(); // todo: evaluate adequacy of this method
		}
		return null;
	}

	public Double getQ3() {
		if(stats instanceof DescriptiveStatistics) {
			return ((DescriptiveStatistics)stats).getPercentile(75);
		}
		
		if(settableSummary != null) {
			return settableSummary.getQ3(); // todo: evaluate adequacy of this method
		}
		return null;
	}
		
	public Double getMinPatLimit() {
		// Without a median the observed minimum is used as the limit and nothing is cached.
		if(!isMedianValid())
			return getMin();
		
		if(minPatLimit == null) {
			
			patFailed = null;
			
			// Both limits are computed together; the mutual call ends because minPatLimit is
			// cached before getMaxPatLimit calls back here.
			double minPat = SigmaAlgorithm.getPreferredAlgorithm().getMinPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
			minPatLimit = minPat;
			getMaxPatLimit();
		}
		// A NaN limit stays cached but is reported as null.
		if(Double.isNaN(minPatLimit)) {
			return null;
		}
		return minPatLimit;
	}
	
	public Double getMaxPatLimit() {
		
		// Mirrors getMinPatLimit; without a median the observed maximum is used.
		if(!isMedianValid())
			return getMax();
		
		if(maxPatLimit == null) {
			patFailed = null;
			
			// maxPatLimit is cached before the call to getMinPatLimit, which stops the mutual
			// calls.
			double maxPat = SigmaAlgorithm.getPreferredAlgorithm().getMaxPat(SigmaAlgorithm.getPreferredSigmaCount(), this);
			maxPatLimit = maxPat;
			getMinPatLimit();
		}
		if(Double.isNaN(maxPatLimit)) {
			return null;
		}
		
		return maxPatLimit;
	}
	
	@SuppressWarnings("unchecked")
	public <D extends Comparable<D>> BasicSummary getCopy(D newGroup) {
		try {
			BasicSummary<D> newBs = (BasicSummary<D>) clone();
			newBs.summaryGroup = newGroup;
			return newBs;
		}
		catch(CloneNotSupportedException cns) {
			// Should never occur.
			cns.printStackTrace();
			return null;
		}
	}

	@Override
	public T getSummaryGroup() {
		return summaryGroup;
	}

	@Override
	public void setSummaryGroup(T value) {
		this.summaryGroup = value;
	}

	@Override
	public Test getSummaryKey() {
		return test;
	}
	

	@Override
	public void setSummaryKey(Test newValue) {
		setTest(newValue);
	}
	
	public Integer getPatFailed() {
		// Counted only from stored values, walking in from each end of the sorted array. Example:
		// sorted [1,2,5,9], min 1.5, max 8 gives 1 low plus 1 high, so 2.
		if( patFailed == null && stats instanceof DescriptiveStatistics) {
			DescriptiveStatistics ds = (DescriptiveStatistics)stats;
			int failedCount = 0;
			double values[] = null;
			if(getMinPatLimit() != null || getMaxPatLimit() != null)
				values = ds.getSortedValues();
			if(getMinPatLimit() != null) {
				double min = getMinPatLimit().doubleValue();
				boolean failed = true;
				for(int i = 0; i < values.length && failed; i++) {
					if(values[i] < min ) {
						failedCount++;
					}
					else {
						failed = false;
					}
				}
			}
			if(getMaxPatLimit() != null) {
				double max = getMaxPatLimit();
				boolean failed = true;
				for(int i = values.length-1; i >= 0 &&  failed; i--) {
					if(values[i] > max) {
						failedCount++;
					}
					else {
						failed = false;
					}
				}
			}
			patFailed = (Integer)failedCount;
			return patFailed;
		}
		return patFailed;
		
		
	}

	public void setPatFailed(Integer value) {
		this.patFailed = value;
	}

	/**
	 * Builds an STDF test summary record for this test and head/site; test must be set, and head
	 * and site numbers are narrowed to short.
	 */
	public TSR createTsr(LotInsertion li, TesterHeadSite headSite) {
		TSR tsr = new TSR();
		tsr.setTest(test);
		tsr.setTest_typ(test.getTSRTypeCode());
		tsr.setTest_num(test.getNumber());
		tsr.setTest_nam(test.getName());
		tsr.setHead_num(headSite.getHeadNumber().shortValue());
		tsr.setSite_num(headSite.getSiteNumber().shortValue());
		int executions = getExecutions();
		tsr.setExec_cnt( executions);
		tsr.setFail_cnt(getFailures());
		tsr.setAlrm_cnt(getAlarms());
		tsr.setLotInsertion(li);
		
		// Max, min, sums and squares are marked invalid when nothing ran; test time is always
		// marked invalid.
		tsr.setTestMaxInvalid(executions == 0);
		tsr.setTestMinInvalid(executions == 0);
		tsr.setTestTimeInvalidReserved(true);
		tsr.setTestSumsInvalid(executions == 0);
		tsr.setTestSqrsInvalid(executions == 0);
		tsr.setTestMedianInvalid( ! isMedianValid() );
		tsr.setSeq_name(test.getName());
		tsr.setTest_lbl(test.getName());
		
		try {
			// Each value is written only when something ran; a null pointer here leaves the
			// remaining values unset.
			if(executions > 0)
				tsr.setTest_max((float)getMax());
			
			if(executions > 0)
				tsr.setTest_min((float)getMin());
			
			if(executions > 0)
				tsr.setTst_sums((float)getSum());
			
			if(executions > 0)
				tsr.setTst_sqrs((float)getSumSquares());
		}
		catch(NullPointerException e) {
			// To do: add support for symbolic test max, min
		}
		
		// The median is written only when one is available.
		if(isMedianValid())
			try {
				double median = getMedian();
				tsr.setTestMedian( (float)median);
			}
			catch(NullPointerException e) {
				// Ignore it.
			}

		return tsr;
	}
	
	
}

/*
 * Holds one test step, identified by four numbers (wafer step, step, step sequence and cumulative
 * sequence), together with data attached to it later: part test steps, results, statistics, pins,
 * an average chuck temperature and a limit table. Equality, hashing and ordering all use only the
 * four numbers, so changing them through the setters while a step sits in a hashed or sorted
 * collection would misplace it there. Limits are stored through addLimitEntry and read back
 * through getLimit, which picks a voltage or current pair by test name.
 */
package spry.ext.aehr;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;

import spry.util.Pair;

public class TestStep implements Comparable<TestStep> {
    private int waferStepNum;

    private int stepNum;

    private int stepSeqNum;

    private int cumSeqNum;

    private String label;

    /**
     * The getter returns this same list, so changes callers make to it are seen by the step.
     */
    private List<PartTestStep> partTestSteps = Lists.newArrayList();

    private TestStepResults results = null;

    private Statistics stats = null;

    private List<Integer> pins = null;

    private String cachedString = null;

    private Float thinChuckTempAvg = null;

    /**
     * Keyed by sequence then pin, with one entry per pair; created only when the first limit
     * arrives, so it stays null for steps without limits.
     */
    private Table<String, String, LimitEntry> seqPinLimits = null;

    public TestStep(int waferStepNum, int stepNum, int stepSeqNum, int cumSeqNum) {
        this.waferStepNum = waferStepNum;
        this.stepNum = stepNum;
        this.stepSeqNum = stepSeqNum;
        this.cumSeqNum = cumSeqNum;
    }

    /**
     * @return the results
     */
    public TestStepResults getResults() {
        return results;
    }

    /**
     * @param results the results to set
     */
    public void setResults(TestStepResults results) {
        this.results = results;
    }

    public void addPartTestStep(PartTestStep pts) {
        this.partTestSteps.add(pts);
    }

    /**
     * @return the partTestSteps
     */
    public List<PartTestStep> getPartTestSteps() {
        return partTestSteps;
    }

    public int getWaferStepNum() {
        return waferStepNum;
    }

    public void setWaferStepNum(int waferStepNum) {
        this.waferStepNum = waferStepNum;
    }

    public int getStepNum() {
        return stepNum;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
    }

    public int getStepSeqNum() {
        return stepSeqNum;
    }

    public void setStepSeqNum(int stepSeqNum) {
        this.stepSeqNum = stepSeqNum;
    }

    public int getCumSeqNum() {
        return cumSeqNum;
    }

    public void setCumSeqNum(int cumSeqNum) {
        this.cumSeqNum = cumSeqNum;
    }

    /**
     * Joins the four numbers with underscores, adding the label only when it is non-empty; for
     * example 1, 2, 3, 4 with label "x" gives "1_2_3_4_x", and with no label "1_2_3_4".
     */
    public String getRecordDesc() {
        StringBuilder sb = new StringBuilder();

        sb.append(waferStepNum);
        sb.append("_").append(stepNum).append("_");
        sb.append(stepSeqNum).append("_").append(cumSeqNum);

        if (label != null && !label.isEmpty()) {
            sb.append("_").append(label);
        }

        return sb.toString();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Statistics object for this step.
     *
     * @return the stats
     */
    public Statistics getStats() {
        return stats;
    }

    /**
     * @param stats the stats to set
     */
    public void setStats(Statistics stats) {
        this.stats = stats;
    }

    /**
     * Adds a pin associated with this step.
     *
     * @param pin the pin to add
     */
    public void addPin(Integer pin) {
        // Created on the first add, so getPins returns null rather than an empty list for a step
        // with no pins.
        if (pins == null) {
            pins = new ArrayList<>();
        }

        pins.add(pin);
    }

    /**
     * All of the pins associated with this step.
     *
     * @return the pins, or null if none were added
     */
    public List<Integer> getPins() {
        return pins;
    }

    /**
     * @return the thinChuckTempAvg
     */
    public Float getThinChuckTempAvg() {
        return thinChuckTempAvg;
    }

    /**
     * @param thinChuckTempAvg the thinChuckTempAvg to set
     */
    public void setThinChuckTempAvg(Float thinChuckTempAvg) {
        this.thinChuckTempAvg = thinChuckTempAvg;
    }

    public void addLimitEntry(LimitEntry value) {
        if (value == null) {
            return;
        }

        // Entries without a sequence are reported and dropped, since Guava tables reject null
        // keys.
        if (value.sequence == null) {
            System.err.println("Unexpected null sequence");
        } else {
            if (seqPinLimits == null) {
                seqPinLimits = TreeBasedTable.create();
            }

            // A second entry for the same sequence and pin replaces the first; the message is the
            // only sign of it.
            LimitEntry existing = seqPinLimits.put(value.sequence, value.pin, value);

            if (existing != null) {
                System.err.println("Found existing");
            }
        }
    }

    /**
     * Returns null when the sequence is null or no limits were ever added. Otherwise it returns a
     * pair of defaults, which are infinities when useInf is set and zeros when it is not, unless
     * an entry exists and the test name selects a pair of keys.
     */
    public Pair<Float, Float> getLimit(String testName, String pin, String sequence, boolean useInf) {

        LimitEntry limitEntry = null;

        if (sequence == null) {
            return null;
        }

        if (seqPinLimits == null) {
            return null;
        } else {
            limitEntry = seqPinLimits.get(sequence, pin);
        }

        // These defaults survive when no entry matches the sequence and pin, or when the test name
        // contains none of the four markers; for example, with useInf false the result is (0.0,
        // 0.0).
        Float low = (useInf) ? Float.NEGATIVE_INFINITY : Float.valueOf(0.0f);
        Float high = (useInf) ? Float.POSITIVE_INFINITY : Float.valueOf(0.0f);

        if (limitEntry != null) {
            // The match ignores case: "PVOLT_1" becomes "pvolt_1", which contains "pvolt" and so
            // reads VLL and VLH. testName must be non-null once an entry has been found.
            if (testName.toLowerCase().contains("avolt") || testName.toLowerCase().contains("pvolt")) {
                low = limitEntry.tests.get("VLL");
                high = limitEntry.tests.get("VLH");
            } else if (testName.toLowerCase().contains("acur") || testName.toLowerCase().contains("pcur")) {
                low = limitEntry.tests.get("ILL");
                high = limitEntry.tests.get("ILH");
            }
        }

        return new Pair<>(low, high);
    }

    /**
     * Hashes the same four fields that compareTo compares, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {

        return Objects.hash(waferStepNum, stepNum, stepSeqNum, cumSeqNum);
    }

    @Override
    public boolean equals(Object obj) {

        if ((obj == null) || !(obj instanceof TestStep)) {
            return false;
        }

        TestStep other = (TestStep) obj;

        return (compareTo(other) == 0);
    }

    @Override
    public String toString() {
        // Built once on first call and then reused; it shows only the wafer step and step numbers.
        if (cachedString == null) {
            cachedString = String.format("(%d_%d)", waferStepNum, stepNum);
        }

        return cachedString;
    }

    /**
     * The format depends on two static flags; for example, steps 1, 2, 3, 4 give "(1_2_3_4)" with
     * both flags set and "(2)" with both cleared.
     */
    public String getTestStepString() {
        if (XmlToStdf.useCumSeqNum) {
            if (XmlToStdf.includeWaferStep) {
                return String.format("(%d_%d_%d_%d)", getWaferStepNum(), getStepNum(), getStepSeqNum(), getCumSeqNum());
            } else {
                return String.format("(%d_%d_%d)", getStepNum(), getStepSeqNum(), getCumSeqNum());
            }
        } else {
            if (XmlToStdf.includeWaferStep) {
                return String.format("(%d_%d)", getWaferStepNum(), getStepNum());
            } else {
                return String.format("(%d)", getStepNum());
            }
        }
    }

    @Override
    public int compareTo(TestStep o) {
        if (o == null) {
            return -1;
        }

        // The cumulative sequence dominates the order: cumSeqNum 3 against 5 gives -2, so the
        // first step sorts earlier whatever its wafer step. The remaining numbers only break ties.
        int rtn = cumSeqNum - o.cumSeqNum;

        if (rtn == 0) {
            rtn = waferStepNum - o.waferStepNum;
        }

        if (rtn == 0) {
            rtn = stepNum - o.stepNum;
        }

        if (rtn == 0) {
            rtn = stepSeqNum - o.stepSeqNum;
        }

        return rtn;
    }
}

package spry.ext.aehr;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs a DUT with a TestStep and collects that pair's results.
 */
public class PartTestStep {
    private DUT dut;
    private TestStep ts;
    private PassFail stepPF = null;
    private Boolean untested = null;
    private PassFail stepSPF = null;
    private List<Short> powerResults = null;
    private List<Short> powerEvents = null;
    private String stepAbin = null;
    private Integer stepNBin = null;
    private List<String> stepRBins = null;
    private Table<String, String, String> pwmValues = null;
    private int channel;
    private Map<String, String> analysisFields;
    private List<Long> bitMapValues;
    private Map<String, Double> eosResults = null;

    public PartTestStep() {
    }

    public DUT getDut() {
        return dut;
    }

    public void setDut(DUT dut) {
        this.dut = dut;
    }

    public TestStep getTs() {
        return ts;
    }

    public void setTs(TestStep ts) {
        this.ts = ts;
    }

    public PassFail getStepPF() {
        return stepPF;
    }

    public void setStepPF(PassFail stepPF) {
        this.stepPF = stepPF;
    }

    public Boolean getUntested() {
        return untested;
    }

    public void setUntested(Boolean untested) {
        this.untested = untested;
    }

    public PassFail getStepSPF() {
        return stepSPF;
    }

    public void setStepSPF(PassFail stepSPF) {
        this.stepSPF = stepSPF;
    }

    /**
     * The list getters create an empty list on first use and return the live list, so callers can
     * add to it directly. After a null set, the next get creates a fresh empty list.
     */
    public List<Short> getPowerResults() {
        if (powerResults == null) {
            powerResults = new ArrayList<>();
        }
        return powerResults;
    }

    public void setPowerResults(List<Short> powerResults) {
        this.powerResults = powerResults;
    }

    public List<Short> getPowerEvents() {
        if (powerEvents == null) {
            powerEvents = new ArrayList<>();
        }
        return powerEvents;
    }

    public void setPowerEvents(List<Short> powerEvents) {
        this.powerEvents = powerEvents;
    }

    public String getStepAbin() {
        return stepAbin;
    }

    public void setStepAbin(String stepAbin) {
        this.stepAbin = stepAbin;
    }

    public Integer getStepNBin() {
        return stepNBin;
    }

    public void setStepNBin(Integer stepNBin) {
        this.stepNBin = stepNBin;
    }

    public List<String> getStepRBins() {
        if (stepRBins == null) {
            stepRBins = new ArrayList<>();
        }
        return stepRBins;
    }

    public void setStepRBins(List<String> stepRBins) {
        this.stepRBins = stepRBins;
    }

    /**
     * The table is created on the first addPwm, and getPwmValues returns null before that. Rows
     * and columns stay sorted. A repeated att and label pair overwrites the old value.
     */
    public void addPwm(String att, String label, String value) {
        if (pwmValues == null)
            pwmValues = TreeBasedTable.create();
        pwmValues.put(att, label, value);
    }

    public Table<String, String, String> getPwmValues() {
        return pwmValues;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Keeps insertion order. A repeated name replaces the value but keeps its first position.
     * Returns null before the first add.
     */
    public void addAnalysisValue(String name, String value) {
        if (analysisFields == null) {
            analysisFields = Maps.newLinkedHashMap();
        }
        analysisFields.put(name, value);
    }

    public Map<String, String> getAnalysisValues() {
        return analysisFields;
    }

    public void addBitMapValue(String value) {
        if (bitMapValues == null) {
            bitMapValues = new ArrayList<>();
        }
        // Only this exact text becomes -1. Any other text is parsed as a long, and non-numeric
        // text throws NumberFormatException to the caller.
        if (value.equals("2147483648")) {
            bitMapValues.add(-1L);
        } else {
            bitMapValues.add(Long.parseLong(value));
        }
    }

    public List<Long> getBitMapValues() {
        return bitMapValues;
    }

    /**
     * The map is created even when the value fails to parse. An unparseable value is logged and
     * skipped, and insertion order is kept.
     */
    public void addEosResult(String name, String valueStr) {
        if (eosResults == null)
            eosResults = new LinkedHashMap<>();

        try {
            double result = Double.parseDouble(valueStr);
            eosResults.put(name, result);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    public Map<String, Double> getEosResults() {
        return eosResults;
    }
}

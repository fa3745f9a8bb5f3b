package spry.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestHolder;
import spry.util.StringUtils;

/**
 * Represents a lot insertion.
 * 
 */
public interface LotInsertion extends Serializable, Comparable<LotInsertion>, TestHolder,
        BinSummaryHolder, DataHolder, Insertion {

    void setSetupTime(Date setupTime);

    /**
     * The default carries no setup time. An implementation must override this for values passed to
     * setSetupTime to be returned.
     */
    default Date getSetupTime() {
        return null;
    }

    /**
     * @return the finishTime
     */
    Date getFinishTime();

    /**
     * @param finishTime the finishTime to set
     */
    void setFinishTime(Date finishTime);

    /**
     * @return the lot
     */
    Lot getLot();

    /**
     * @param lot the lot to set
     */
    void setLot(Lot lot);

    /**
     * @return the operator
     */
    String getOperator();

    /**
     * @param operator the operator to set
     */
    void setOperator(String operator);

    String getOperation();

    void setOperation(String operation);

    /**
     * @return the partType
     */
    String getPartType();

    /**
     * @param partType the partType to set
     */
    void setPartType(String partType);

    /**
     * @return the program
     */
    Program getProgram();

    /**
     * @param program the program to set
     */
    void setProgram(Program program);

    /**
     * @return the retestCode
     */
    String getRetestCode();

    /**
     * @param retestCode the retestCode to set
     */
    void setRetestCode(String retestCode);

    /**
     * @return the startTime
     */
    Date getStartTime();

    /**
     * @param startTime the startTime to set
     */
    void setStartTime(Date startTime);

    /**
     * @return the stationNumber
     */
    int getStationNumber();

    /**
     * @param stationNumber the stationNumber to set
     */
    void setStationNumber(int stationNumber);

    void setSubLotLabel(String subLotLabel);

    String getSubLotLabel();

    /**
     * Returns the lot id alone when the sub-lot label is null or empty, otherwise "id-label". For
     * example, id "A123" with label "02" gives "A123-02". A null id with an empty label returns
     * null.
     */
    default String getLotSubLotLabel() {
        String slLabel = getSubLotLabel();

        if (slLabel == null || slLabel.isEmpty()) {
            return getId();
        } else {
            StringBuilder sb = new StringBuilder(getId());
            sb.append("-");
            sb.append(slLabel);
            return sb.toString();
        }
    }

    /**
     * getWafers must not return null, since isEmpty is called on it directly. The result follows
     * the set's iteration order and is joined with "," and no spaces, for example "W1,W2". With no
     * wafers the result is "", not null.
     */
    default String getWaferLabel() {
        List<String> waferStrs = null;

        if (!getWafers().isEmpty()) {
            waferStrs = Lists.newArrayList();

            for (Wafer wafer : getWafers()) {
                waferStrs.add(StringUtils.getWaferStr(wafer));
            }

        }

        if (waferStrs == null || waferStrs.isEmpty()) {
            return "";
        }

        return waferStrs.stream().collect(Collectors.joining(","));
    }

    Set<Wafer> getWafers();

    void setWafers(Set<Wafer> wafers);

    Wafer getWafer(String waferLotId, String waferId);

    Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> testConditionSets);

    void setTestConditionSets(HashSet<TestConditionSet> testConditionSets);

    /**
     * @return the temperature
     */
    String getTemperature();

    /**
     * @param temperature the temperature to set
     */
    void setTemperature(String temperature);

    /**
     * @return the testCode
     */
    String getTestCode();

    /**
     * @param testCode the testCode to set
     */
    void setTestCode(String testCode);

    Equipment getTesterNode();

    void setTesterNode(Equipment testerNode);

    void decrementCountsForRemovedPartResult(PartInsertion partResult);

    ModeCode getTestMode();

    void setTestMode(ModeCode testMode);

    @Override
    BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries();

    @Override
    BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries();

    DataStore getDataStore();

    void setDataStore(DataStore dataStore);

    @Override
    String toString();

    TesterHeadSite getHeadSite(int siteGroup, int site, boolean addIfNotFound);

    /**
     * @return the sourceFile
     */
    DataFile getSourceFile();

    /**
     * @param sourceFile the sourceFile to set
     */
    void setSourceFile(DataFile sourceFile);

    /**
     * @return number of tests in lot insertion
     */
    int getTestCount();

    /**
     * @return number of part results in lot insertion
     */
    int getPartResultCount();

    /**
     * @return number of failed part results in lot insertion
     */
    int getFailedPartCount();

    /**
     * @return number of good part results in lot insertion
     */
    Integer getGoodPartCount();

    /**
     * @return optional user comment for this lot insertion
     */
    String getUserComment();

    void setUserComment(String userComment);

    float getPercentFailed();

    void setPercentFailed(Float percentFailed);

    void clear();

    void addSiteGroup(TestSiteGroup siteGroup);

    Map<Integer, TestSiteGroup> getSiteGroups();

    Integer getMaxSite();

    BasicSummaryList<TesterHeadSite> getBasicSummaryList();

    Equipment getHandler();

    void setHandler(Equipment handler);

    Equipment getProbeCard();

    void setProbeCard(Equipment probeCard);

    Equipment getLoadBoard();

    void setLoadBoard(Equipment loadBoard);

    String getSetup();

    void setSetup(String setup);

    String getTopFailureTestStr(int index);

    void setTopFailureTestStr(int index, String testStr);

    void setFoundry(String foundry);

    String getFoundry();

    String getPackage();

    String getProcess();

    void setProcess(String process);

    TestedCounts getTestedCounts();

    void setTestType(TestType testType);

    TestType getTestType();

    void setTestStep(TestStep testStep);

    TestStep getTestStep();

    void setTestStage(String testStage);

    String getTestStage();

    Set<Short> getSites();

    void addPartResult(PartInsertion partResult);

    PartResultHolder getPartResultHolder();

    boolean isHasXYData();

    void setAvgTestTime(Double avgTestTime);

    Double getAvgTestTime();

    Set<Integer> getRetestedBins();
}

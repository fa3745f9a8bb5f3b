package spry.model.tables;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.SummaryGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.util.NewOptionsManager;

/**
 * Abstract class that is the basis of many table models in the program
 *
 * @param <T> The type of summary shown by the model
 */
public abstract class SummaryModel<T extends ResultsSummary<?, ?>> implements TableModel {

    /**
     * Defaults for the lot, sublot and site flags; both constructors overwrite all three.
     */
    protected boolean includeSite = true;
    protected boolean includeSubLot = false;
    protected boolean includeLot = false;

    protected List<ResultsSummary<?, ?>> bsList;

    private ArrayList<TableModelListener> listeners = new ArrayList<>();

    /**
     * Constructor that gets information stored in the options
     */
    protected SummaryModel() {
        includeSite = NewOptionsManager.getInstance().optionIsTrue("Include Site Results");
        includeSubLot = NewOptionsManager.getInstance().optionIsTrue("Include Sublots");
        includeLot = NewOptionsManager.getInstance().optionIsTrue("Include Lots");
    }

    /**
     * Constructor that gives the returned data for lot, sublot, and site
     *
     * @param lot     Whether we include lots
     * @param sl      Whether we include sublots
     * @param site    Whether we include sites
     */
    protected SummaryModel(boolean lot, boolean sl, boolean site) {
        this.includeLot = lot;
        this.includeSubLot = sl;
        this.includeSite = site;
    }

    /**
     * Collect the given set of LotInsertions into a list with all summary objects
     *
     * @param bsl           The SummaryList we are going to populate
     * @param liList        The given LotInsertions
     * @param shouldInclude A Function to determine if we should include the given summary data
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void makeLists(SummaryList<?, ?, ?> bsl, List<LotInsertion> liList, Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
        /* Check for Multiple Lots */
        Set<Lot> lots = new HashSet<>();
        // True when the insertions name more than one distinct lot; every insertion is counted,
        // not only ActualLotInsertion ones.
        boolean multipleLots = false;
        for (LotInsertion li : liList) {
            lots.add(li.getLot());
        }
        if (lots.size() > 1) {
            multipleLots = true;
        }

        for (LotInsertion li : liList) {
            if (li != null && li instanceof ActualLotInsertion) {
                SummaryGroup firstGroup = new SummaryGroup();
                firstGroup.multipleLotsExist = multipleLots;
                if (includeLot) {
                    // With this option, the same lot at different test stages forms separate
                    // groups. For example, lot "A1" at stage "FT" becomes "A1#FT". A null or empty
                    // stage keeps the plain lot.
                    if (NewOptionsManager.getInstance().optionIsTrue("Separate Lots by Test Stage") && li.getTestStage() != null && !li.getTestStage().isEmpty()) {
                        firstGroup.setLot(li.getLot() + "#" + li.getTestStage());
                    } else {
                        firstGroup.setLot(li.getLot());
                    }
                }
                if (includeSubLot) {
                    String waferLabel = li.getWaferLabel();
                    // A non-empty wafer label takes precedence over the sublot label.
                    if (waferLabel != null && !waferLabel.isEmpty()) {
                        firstGroup.setSubLotLabel(waferLabel);
                    } else {
                        firstGroup.setSubLotLabel(li.getSubLotLabel());
                    }
                }
                // The field value is passed by copy, so turning site results off for one insertion
                // leaves later insertions unaffected.
                addSummariesToList(firstGroup, getSummaryList(li), bsl, includeSite, shouldInclude);
            }
        }
        // Rebuilt on every call, so results from an earlier call are not carried over.
        bsList = Lists.newArrayList();
        if (includeSite) {
            bsList.addAll(bsl.getAllSpecificSummaries());
        } else {
            bsList.addAll(bsl.getCombinedSummaries().values());
        }
        // Final row order comes from the subclass comparator.
        Collections.sort(bsList, getComparator());
    }

    /**
     * Returns the SummaryList from the given LotInsertion
     *
     * @param lotInsertion  The lot insertion from which the SummaryList should be retrieved
     * @return The SummaryList
     */
    protected abstract SummaryList getSummaryList(LotInsertion lotInsertion);


    /**
     * Copies the summaries accepted by shouldInclude from one insertion's list into the shared
     * list under their summary keys. Only site summaries get a per-site group; combined summaries
     * share the group passed in.
     */
    protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite, Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {

        if (groupBsl != null) {
            // An insertion without site-specific summaries falls back to its combined summaries.
            // This changes only the local parameter.
            if (groupBsl.getAllSpecificSummaries().isEmpty()) {
                includeSite = false;
            }
            if (includeSite) {

                //add ths-specific summaries
                Collection<ResultsSummary<?, TesterHeadSite>> summaries = groupBsl.getAllSpecificSummaries();
                for (ResultsSummary<?, TesterHeadSite> oldBs : summaries) {
                    if (shouldInclude.apply(oldBs)) {
                        try {
                            // Each site summary gets its own group holding lot, sublot and site.
                            // This keeps summaries with the same key from different sites apart.
                            SummaryGroup siteSg = new SummaryGroup();
                            siteSg.setLot(group.getLot());
                            siteSg.setSubLotLabel(group.getSubLotLabel());
                            siteSg.setThs(oldBs.getSummaryGroup());
                            siteSg.multipleLotsExist = group.multipleLotsExist;
                            sl.addValue(oldBs.getSummaryKey(), siteSg, oldBs);

                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }

                    }
                }
            } else {
                //add combined summaries
                Collection<ResultsSummary> summaries = groupBsl.getCombinedSummaries().values();
                for (ResultsSummary oldCombinedBs : summaries) {
                    if (shouldInclude.apply(oldCombinedBs)) {
                        sl.addValue(oldCombinedBs.getSummaryKey(), group, oldCombinedBs);
                    }
                }
            }
        }
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {

    }

    /**
     * Orders bsList at the end of makeLists.
     */
    protected abstract Comparator getComparator();
}

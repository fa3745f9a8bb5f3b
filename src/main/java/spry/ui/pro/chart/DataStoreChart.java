/*
 * Declares what a chart drawn from a DataStore must report: its chart outputs and Swing
 * components, which options it supports (groups, limits, line fitting, grouping by test and
 * others), its store, title and size, and the parts it leaves out. Most capability flags are
 * abstract; a few default to off, and separate plots per group default to allowed. The one shared
 * piece of logic recomputes the excluded parts from the active part filter.
 */
package spry.ui.pro.chart;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.ui.QuickEditApp;
import spry.util.GroupingOptions;

public interface DataStoreChart {

	public abstract List<ChartOutput> getCharts();
	public abstract List<JComponent> draw(DataStore store);
	public abstract boolean needsTests();
	default boolean isNeedsYTestTable() {
		return false;
	}
	default boolean allowsLimits() {
		return false;
	}
	default boolean allowsDrawStats() {
		return false;
	}
	public abstract boolean allowsGroups();
	public abstract boolean allowsGroupSortParam();
	public abstract boolean drawsLimits();
	public abstract boolean allowsLineFitting();
	public abstract boolean allowsGroupByTest();
	public abstract boolean allowsGroupByTestPF();
	public abstract boolean allowsRangedBins();
	public abstract boolean allowSequentialGroups();
	default boolean allowSeparatePlotPerGroup() {
		return true;
	}
	default boolean allowSigmaChoices() {
		return false;
	}
	public abstract void setDataStore(DataStore store);
	public abstract DataStore getDataStore();
	public abstract String getTitle();
	public abstract ChartHelper.ChartSize getChartSize();
	public abstract boolean isShowOnePlotAtATime();
	public abstract boolean isLabelGroups();
	public abstract boolean isRequireGroups();
	public abstract String[] getDefaultGroups();
	public abstract void setExcludedParts(Set<PartInsertion> excludedParts);
	public abstract Set<PartInsertion> getExcludedParts();
	public abstract String getTypeName();
	/**
	 * Charts without grouping can ignore the call; this default discards the list.
	 */
	public default void setGroups(List<GroupingOptions> groups) {
		// Do nothing
	}

	public default void updateExcludedPartsFromFilter() {
		// Reads getExcludedParts each time it is tested, so during the stream below it checks
		// against the set from before this update.
		Predicate<PartInsertion> excludedPartFilter = pi -> getExcludedParts() != null && getExcludedParts().contains(pi);
		Predicate<PartInsertion> viewFilter = null;
		boolean setFilter = false;
		try {
			// When there is a current view, its filter is used even if it is null; in that case
			// only parts that were already excluded stay excluded.
			if(QuickEditApp.getInstance().getCurrentView() != null) {
				viewFilter = QuickEditApp.getInstance().getCurrentView().getPartFilter();
				setFilter = true;
			}
		} catch (NoClassDefFoundError e) {
			// QuickEditApp may be unavailable; fall back to the filter from the options
		}
		if (!setFilter) {
			viewFilter = PartFilter.getPartFilterFromOptions();
		}
		final Predicate<PartInsertion> finalViewFilter = viewFilter;
		// A part is excluded if the view filter rejects it or if it was already excluded, so
		// exclusions only accumulate here. Without a part result holder, the excluded set is left
		// as it was.
		if (this.getDataStore().getPartResultHolder() != null) {
			this.setExcludedParts(StreamSupport.stream(this.getDataStore().getPartResultHolder().getParts().spliterator(), false)
					.filter(p -> ((finalViewFilter != null && !finalViewFilter.test(p)) ||
								  (excludedPartFilter != null && excludedPartFilter.test(p))))
					.collect(Collectors.toSet()));
		}
	}

}

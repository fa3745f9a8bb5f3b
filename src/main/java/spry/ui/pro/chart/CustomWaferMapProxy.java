/*
 * Placeholder chart that holds a data store and a set of excluded parts until it is drawn. At that
 * point draw gets the actual chart from ChartHelper, hands it the excluded parts and lets it do
 * the drawing. It offers no options, since every capability flag is false, and it has no prebuilt
 * charts, so everything depends on the definition made at draw time.
 */
package spry.ui.pro.chart;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.part.PartInsertion;

/**
 * Stands for a custom wafer map in a list of charts (a MultiPlot or a custom chart list entry). The map
 * itself is defined by the user for the data store when it is drawn.
 */
public class CustomWaferMapProxy implements DataStoreChart {
	private DataStore ds;
	private Set<PartInsertion> excludedParts;

	public CustomWaferMapProxy() {
	}

	@Override
	public List<ChartOutput> getCharts() {
		// Nothing exists until draw defines the map, so there are no charts to export beforehand.
		return Collections.emptyList();
	}

	/** Ask the user to define the map, then draw it. */
	@Override
	public List<JComponent> draw(DataStore store) {
		// A null store falls back to the one set with setDataStore. The same choice is made again
		// when drawing, so the map is defined and drawn on the same store.
		DataStoreChart chart = ChartHelper.defineCustomWaferMap(store == null ? ds : store);
		if (chart == null) {
			// A null chart from the definition step gives no panels rather than an error.
			return Collections.emptyList();
		}
		chart.setExcludedParts(excludedParts);
		return chart.draw(store == null ? ds : store);
	}

	@Override
	public boolean needsTests() {
		return false;
	}

	@Override
	public boolean allowsGroups() {
		return false;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return false;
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
	public boolean allowsRangedBins() {
		return false;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	@Override
	public boolean allowSeparatePlotPerGroup() {
		return false;
	}

	@Override
	public void setDataStore(DataStore store) {
		ds = store;
	}

	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public String getTitle() {
		// Falls back to the type name when no data store has been set.
		return ds == null ? getTypeName() : ds.toString();
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return ChartHelper.ChartSize.Small;
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}

	@Override
	public boolean isLabelGroups() {
		return false;
	}

	@Override
	public boolean isRequireGroups() {
		return false;
	}

	@Override
	public String[] getDefaultGroups() {
		return null;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> excludedParts) {
		this.excludedParts = excludedParts;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

	@Override
	public String getTypeName() {
		return CreateChartAction.CUSTOM_WAFER_MAP;
	}
}

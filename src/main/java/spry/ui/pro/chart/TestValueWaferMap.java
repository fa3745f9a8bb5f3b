package spry.ui.pro.chart;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;

import org.jfree.data.general.WaferMapDataset;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.part.PartInsertion;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * A wafer map of the results of one test (the custom wafer map): the value range of the results is split into
 * ranges of equal width, and each chip shows the range its part's result falls in.
 */
@SuppressWarnings("serial")
public class TestValueWaferMap extends WaferMap {
	private final Test test;
	private final int rangeCount;
	private Map<String, WaferMapDataset> maps = null;
	private final Table<String, String, String> descriptions = TreeBasedTable.create();

	public TestValueWaferMap(DataStore ds, Test test, int rangeCount) {
		this.test = test;
		// At least two ranges are always used.
		this.rangeCount = Math.max(2, rangeCount);
		setDataStore(ds);
	}

	@Override
	public void setDataStore(DataStore store) {
		super.setDataStore(store);
		// The cached maps belong to the old store, so they are rebuilt on the next getWafers.
		maps = null;
	}

	@Override
	protected Table<String, String, String> getAllBinDescriptions() {
		return descriptions;
	}

	@Override
	protected Map<String, WaferMapDataset> getWafers() {
		if (maps == null) {
			makeMaps();
		}
		return maps;
	}

	@Override
	public List<JComponent> draw(DataStore store) {
		if (store != null && store != ds) {
			setDataStore(store);
		}
		updateExcludedPartsFromFilter();
		// Rebuilt on every draw so that exclusions from the current filter take effect.
		maps = null;
		return drawWaferMap(getWafers(), descriptions, null, chartSize, false, null, test.toString());
	}

	private void makeMaps() {
		maps = new TreeMap<>();
		descriptions.clear();
		if (ds == null || ds.getTestResultHolder() == null) {
			return;
		}
		ResultsForTest<Test, PartInsertion> results = ds.getTestResultHolder().getAllResultsForTest(test);
		if (results == null) {
			return;
		}
		TestResultScaler scaler = new TestResultScaler();
		Map<PartInsertion, Double> values = new HashMap<>();
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (TestResult r : results.getResults()) {
			PartInsertion part = r.getPart();
			// Superseded, excluded and empty results are skipped.
			if (part == null || r.getResultCount() == 0 || part.isSuperseded()
					|| (excludedParts != null && excludedParts.contains(part))) {
				continue;
			}
			double v = scaler.transform(r);
			// NaN and infinite values are skipped so that min and max stay finite.
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				continue;
			}
			values.put(part, v);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		if (values.isEmpty()) {
			logger.warning("No results of " + test + " to draw on a wafer map");
			return;
		}
		// For example, min 0, max 10 and 5 ranges give a width of 2. When all values are equal,
		// the width is 1 and every part falls in range 1.
		double width = max > min ? (max - min) / rangeCount : 1;
		boolean reverseY = NewOptionsManager.getInstance().optionIsTrue("Reverse Y Axis of Wafer Map");
		boolean reverseX = NewOptionsManager.getInstance().optionIsTrue("Reverse X Axis of Wafer Map");
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		// Each wafer gets its own map. An insertion with no wafers but with XY data gets one map
		// for all its parts.
		for (LotInsertion li : ds.getLotInsertions()) {
			if (li.getWafers() != null && !li.getWafers().isEmpty()) {
				for (Wafer wafer : li.getWafers()) {
					if (wafer != null) {
						List<PartInsertion> parts = new ArrayList<>();
						li.getPartResultHolder().getPartsForWafer(wafer).forEach(parts::add);
						addMap(StringUtils.getWaferStr(wafer), parts, values, min, width, reverseX, reverseY, format);
					}
				}
			} else if (li.isHasXYData()) {
				List<PartInsertion> parts = new ArrayList<>();
				StreamSupport.stream(li.getPartResultHolder().getParts().spliterator(), false).forEach(parts::add);
				addMap(li.getLotSubLotLabel(), parts, values, min, width, reverseX, reverseY, format);
			}
		}
	}

	private void addMap(String mapId, List<PartInsertion> parts, Map<PartInsertion, Double> values, double min,
			double width, boolean reverseX, boolean reverseY, NumberFormat format) {
		List<PartInsertion> withValues = new ArrayList<>();
		for (PartInsertion part : parts) {
			// Parts at Short.MIN_VALUE or below on either axis are left off the map.
			if (values.containsKey(part) && part.getXLocation() > Short.MIN_VALUE
					&& part.getYLocation() > Short.MIN_VALUE) {
				withValues.add(part);
			}
		}
		if (withValues.isEmpty()) {
			return;
		}
		String id = mapId;
		// Repeated ids get " (2)", " (3)" and so on, so one map does not replace another.
		for (int n = 2; maps.containsKey(id); n++) {
			id = mapId + " (" + n + ")";
		}
		int[] extent = ChartHelper.getWaferMapMinMax(withValues.stream(), reverseY, reverseX);
		OffsetWaferMapDataset dataset = new OffsetWaferMapDataset(extent[2], extent[3], extent[0], extent[1]);
		dataset.setRotation(getRotation().getRotation());
		// Ranges are numbered from 1 to rangeCount; index 0 is unused.
		int[] counts = new int[rangeCount + 1];
		for (PartInsertion part : withValues) {
			// For example, with min 0 and width 2, a value of 3 gives floor(1.5) + 1 = 2. The
			// maximum value 10 gives 6, which is clamped to 5, so the last range includes max.
			int range = (int) Math.floor((values.get(part) - min) / width) + 1;
			range = Math.max(1, Math.min(rangeCount, range));
			counts[range]++;
			int x = reverseX ? -part.getXLocation() : part.getXLocation();
			int y = reverseY ? -part.getYLocation() : part.getYLocation();
			dataset.addValue(range, x, y);
		}
		for (int range = 1; range <= rangeCount; range++) {
			if (counts[range] > 0) {
				double low = min + (range - 1) * width;
				// Only the last range is closed, because it holds max, for example "[8, 10] (4)".
				// Only ranges that hold parts get a description.
				String text = "[" + format.format(low) + ", " + format.format(low + width) + (range == rangeCount ? "]" : ")")
						+ " (" + counts[range] + ")";
				// The column key is the range written as a Double string, for example "2.0".
				descriptions.put(id, Double.valueOf(range).toString(), text);
			}
		}
		maps.put(id, dataset);
	}

	@Override
	public String getTypeName() {
		return CreateChartAction.CUSTOM_WAFER_MAP;
	}
}

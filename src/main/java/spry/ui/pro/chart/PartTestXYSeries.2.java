package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.TestResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

/**
 * PartTestXYSeries - XYSeries representing Part Results for a batch
 * 
 */
public class PartTestXYSeries implements XYDataset, XYToolTipGenerator {

	private String parts[][];
	private double results[][];
	private String seriesNames[];
	private DatasetGroup dsg;

	private boolean sequentialGroups;
	private int[] seriesOffsets;
	private boolean alignParts = true;
	private boolean calculateDrift = true;

	private TestDrift drift[] = null;
	/**
	 * Read once at construction; later option changes do not reach an existing dataset.
	 */
	private boolean usePartIdForIndex = NewOptionsManager.getInstance().optionIsTrue("Use Partid as X Value in Trend Charts");

	/* 
	 * if aligning parts possible that each series will have different muber of parts,
	 * the groupPartIndex table maps series+partsname to relative position (1,2...n)
	 * 
	 */
	Table<Integer, String, Integer> groupPartIndex = null;
	SummaryStatistics allStats = null;
	private boolean indexByPartIdNotRelativePosition = false;

	public PartTestXYSeries(Map<String, GroupResults> partition, boolean sequentialGroups, final Map<String, Comparable<?>> groupSortValues,
			boolean alignParts, boolean calcDrift, TestResultScaler transform) {

		this.calculateDrift = calcDrift;
		this.alignParts = alignParts;

		if (partition == null) {
			return;
		}

		// With one series there is nothing to align against; the field being false makes getX and
		// getXValue number items by position.
		if (partition.size() == 1)
			this.alignParts = false;

		dsg = new DatasetGroup(new Date().toString());

		results = new double[partition.size()][];
		parts = new String[partition.size()][];
		seriesNames = new String[partition.size()];
		this.sequentialGroups = sequentialGroups;
		if (sequentialGroups) {
			seriesOffsets = new int[partition.size()];
		}

		int i = 0;
		List<String> sortedKeys = new ArrayList<String>(partition.keySet());

		final Map<String, Comparable<?>> sortValues = groupSortValues;

		if (groupSortValues == null) {
			Collections.sort(sortedKeys, new NumberStringSorter());
		} else {
			// Null keys sort last; a key with no entry in sortValues is compared as a null
			// Comparable.
			Collections.sort(sortedKeys, new Comparator<String>() {

				@SuppressWarnings({ "rawtypes", "unchecked" })
				public int compare(String v1, String v2) {
					if (v1 == null) {
						if (v2 == null) {
							return 0;
						} else {
							return 1;
						}
					}
					if (v2 == null) {
						return -1;
					}
					Comparable c1 = sortValues.get(v1);
					Comparable c2 = sortValues.get(v2);
					return SortUtils.compareComparables(c1, c2);
				}

				@Override
				public boolean equals(Object o) {
					return false;
				}

			});

		}

		// if not aligning parts -- just order is sequence of TestResult 

		if (!alignParts) {
			for (String key : sortedKeys) {
				Collection<? extends NumericResult> groupResults = partition.get(key).getResults();

				if (groupResults != null && groupResults.size() != 0) {
					double usableList[] = transform.isSummary() ? new double[1] : new double[groupResults.size()];
					String partArray[] = transform.isSummary() ? new String[1] : new String[groupResults.size()];

					int j = 0; // becomes count of usable values
					if (transform.isSummary()) {
						double sumValue = transform.summarize(groupResults);
						usableList[0] = sumValue;
						partArray[0] = key; // maybe null
					} else {
						for (NumericResult nr : groupResults) {
							double value = transform.transform(nr);
							if (!Double.isNaN(value)) {
								usableList[j] = value;
								if (nr instanceof TestResult && ((TestResult) nr).getPart() != null) {
									partArray[j++] = getPartStr(((TestResult) nr).getPart());
								} else {
									// j++ picks the slot before Integer.toString(j) runs, so the
									// label is the new count: the first usable value sits at index
									// 0 labelled "1".
									partArray[j++] = Integer.toString(j); // 1-based position when there is no part
								}
							}
						}
						// NaN values were skipped, so both arrays are cut to the usable count: 5
						// results with 2 NaN leave arrays of length 3, kept in step so parts[i][k]
						// labels results[i][k].
						if (j < groupResults.size()) {
							usableList = Arrays.copyOf(usableList, j);
							partArray = Arrays.copyOf(partArray, j);
						}
					}

					parts[i] = partArray;
					results[i] = usableList;
				}
				// In this path a null group key becomes "" so getSeriesKey returns a non-null
				// name.
				if ((key) == null) {
					key = "";
				}
				seriesNames[i] = key;
				if (sequentialGroups) {
					// Offsets add up the lengths of earlier series so sequential groups plot end
					// to end: lengths 3 and 4 give offsets 0, 3 and 7. A group with no results
					// leaves results null and adds 0.
					seriesOffsets[i] = (i == 0) ? 0 : seriesOffsets[i - 1] + (results[i - 1] == null ? 0 : results[i - 1].length);
				}
				i++;
			}
			return;
		}

		// used to sort parts 
		Set<String> partSet = Sets.newTreeSet(new NumberStringSorter());
		// part positions for sub chart
		groupPartIndex = TreeBasedTable.create();

		// if drift is required -- the group X all parts (0.. n)
		Table<String, String, Float> partIndexValues = null;
		/*
		 * table splitting each group (row index) into its parts 
		 */
		Table<Integer, String, PartInsertion> partIndexParts = TreeBasedTable.create();

		if (calculateDrift) {
			// drift does not make sense if only one series
			if (partition.size() >= 2) {
				partIndexValues = TreeBasedTable.create();
			} else {
				calculateDrift = false;
			}
		}

		int keyIndex = 0;
		this.allStats = new SummaryStatistics();
		int maxGroupParts = 0;
		// aligning parts 
		// add all parts for all series
		for (String key : sortedKeys) {
			Collection<? extends NumericResult> groupResults = partition.get(key).getResults();

			// if group is null -- then no parts detected ...
			if (groupResults == null) {
				// A group without results still takes its slot so keyIndex stays equal to the
				// position in sortedKeys.
				seriesNames[keyIndex++] = key;
				continue;
			}

			seriesNames[keyIndex] = key;
			// use sorted map to plot according... 
			Map<String, Double> sortedValues = Maps.newTreeMap(new NumberStringSorter());
			// Counts every result, including those with no part or a NaN value, so maxGroupParts
			// can exceed the number of plotted points.
			int allGroupPartsIndex = 0; // number of results seen for group

			if (transform.isSummary()) {
				double sumValue = transform.summarize(groupResults);

				sortedValues.put(key, sumValue); // group key is the part key

				String keyArr[] = new String[1];
				keyArr[0] = key;
				parts[i++] = keyArr;

			} else {
				for (NumericResult nr : groupResults) {
					if (nr instanceof TestResult) {
						TestResult tr = (TestResult) nr;
						/*
						 * make sure it has a part
						 */
						if (tr.getPart() != null) {

							double value = transform.transform(tr);

							if (!Double.isNaN(value)) {

								String part = getPartStr(tr.getPart());
								partSet.add(part); // keys are sorted

								if (calculateDrift) {
									partIndexValues.put(key, part, (float) value);
									allStats.addValue(value);
								}
								// The sorted map orders values by part string; a part string seen
								// twice in one group keeps only the last value.
								sortedValues.put(part, value);

								/*
								 * only add if index by relative position
								 */

								if (!this.indexByPartIdNotRelativePosition) {
									// The X value of an aligned point is the part's own index,
									// looked up later by series and part string.
									groupPartIndex.put(keyIndex, part, tr.getPart().getIndex());
								}

								/*
								 * split part out by group
								 */
								partIndexParts.put(keyIndex, part, tr.getPart());

							}
						}
					}

					// add group parts 
					allGroupPartsIndex++;
				}

				if (!this.indexByPartIdNotRelativePosition) {
					if (allGroupPartsIndex > maxGroupParts) {
						maxGroupParts = allGroupPartsIndex;
					}
				}
			}

			// add values to result -- should be parts sorted
			double values[] = new double[sortedValues.size()];
			int di = 0;
			for (Double dv : sortedValues.values()) {
				values[di++] = dv;
			}

			results[keyIndex++] = values;

		}

		// total parts across all series if indexing by PartId -- add 1 for empty first item
		if (this.indexByPartIdNotRelativePosition) {
			maxGroupParts = partSet.size() + 1;
		} else {
			// Part indices start at 1, so one extra slot is kept: a group of 4 results gets a
			// parts array of length 5.
			maxGroupParts++; // add 1 for values starting at 1...
		}

		// build a parts array for each group that does not have one yet
		for (int groupIndex = 0; groupIndex < sortedKeys.size(); groupIndex++) {
			Map<String, PartInsertion> groupIndexParts = partIndexParts.row(groupIndex);

			if (groupIndexParts == null || groupIndexParts.isEmpty()) {
				continue;
			}

			// Summary groups already hold a one-element parts array and keep it.
			if (parts[groupIndex] != null)
				continue;

			// Slots past the group's sorted parts stay null.
			String[] partArr = new String[maxGroupParts];
			// Ordering and de-duplication follow PartInsertion's natural ordering; parts that
			// compare equal collapse to one entry.
			Set<PartInsertion> sortedGroupParts = new TreeSet<PartInsertion>(groupIndexParts.values());
			// fill parts array in part order
			if (!this.indexByPartIdNotRelativePosition) {
				int groupPi = 0;

				for (PartInsertion nextPart : sortedGroupParts) {
					partArr[groupPi++] = getPartStr(nextPart);
				}
			}
			parts[groupIndex] = partArr;
		}

		// indexByPartIdNotRelativePosition is never set true in this class, so this block does not
		// run here.
		if (this.indexByPartIdNotRelativePosition) {
			// for id based charts - index needs to allign with part Id ...
			int pi = 0;
			for (String partId : partSet) {
				for (int groupIndex = 0; groupIndex < sortedKeys.size(); groupIndex++) {
					parts[groupIndex][pi] = getPartStr(partIndexParts.get(groupIndex, partId));
					groupPartIndex.put(groupIndex, partId, pi + 1);
				}
			}
		}

		// down to drift
		if (calculateDrift) {
			calculateDrift(partIndexValues, allStats);
		}
	}

	/**
	 * Falls back to the part index when the part has no id.
	 */
	public static String getPartStr(PartInsertion pi) {
		String partStr = pi.getId();
		if (partStr == null) {
			partStr = Integer.toString(pi.getIndex());
		}
		return partStr;
	}

	@Override
	public int getSeriesCount() {
		return results.length;
	}

	@Override
	public Comparable getSeriesKey(int series) {
		return seriesNames[series];
	}

	/**
	 * A null key, or a null series name, matches the first such slot.
	 */
	public int indexOf(Comparable seriesKey) {
		for (int i = 0; i < seriesNames.length; i++) {
			if ((seriesKey != null && seriesNames[i].equals(seriesKey)) || (seriesKey == null) || (seriesNames[i] == null)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void addChangeListener(DatasetChangeListener listener) {
		;
	}

	@Override
	public void removeChangeListener(DatasetChangeListener listener) {
		;
	}

	@Override
	public DatasetGroup getGroup() {
		return dsg;
	}

	@Override
	public void setGroup(DatasetGroup group) {
		dsg = group;
	}

	@Override
	public DomainOrder getDomainOrder() {
		return DomainOrder.NONE;
	}

	@Override
	public int getItemCount(int series) {
		if (results[series] != null) {
			return results[series].length;
		} else {
			return 0;
		}
	}

	private Integer getPartIndexValue(int series, int item) {

		// if the part is not present, return null
		if (parts[series] == null) {
			return null;
		}

		String partStr = parts[series][item];
		if (partStr != null) {
			return groupPartIndex.get(series, partStr);
		} else {
			System.out.format("partStr is null for part %s\n", partStr);
			return null;
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public Number getX(int series, int item) {
		// if indexing based on part Id return the part Id being charted ...
		if (usePartIdForIndex) {
			try {
				String partId = parts[series][item];
				int id = Integer.parseInt(partId);
				return id;
			} catch (NumberFormatException nfe) {

			}
		}

		if (alignParts && groupPartIndex != null) {
			Integer value = getPartIndexValue(series, item);
			// A part with no recorded index plots at X = 0.
			return (value == null) ? 0 : value;
		} else {
			int offset = 0;
			if (sequentialGroups) {
				offset = seriesOffsets[series];
			}
			// make it 1 based
			return (item + offset + 1); // 1-based
		}
	}

	@Override
	public double getXValue(int series, int item) {
		// if indexing based on part Id return the part Id being charted ...
		if (usePartIdForIndex) {
			try {
				String partId = parts[series][item];
				int id = Integer.parseInt(partId);
				return id;
			} catch (NumberFormatException nfe) {

			}
		}

		if (alignParts) {
			Integer value = getPartIndexValue(series, item);
			return (value == null) ? 0.0 : value;
		} else {
			int offset = 0;
			if (sequentialGroups) {
				offset = seriesOffsets[series];
			}
			// Example: series with offset 3, item 0 plots at X = 4.
			return (item + offset + 1); // 1-based
		}
	}

	public Number getY(int series, int item) {
		return results[series][item];
	}

	@Override
	public double getYValue(int series, int item) {
		return results[series][item];
	}

	@Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
		double tr = getYValue(series, item);

		if (parts[series] == null) {
			return null;
		}

		String part = parts[series][item];

		StringBuilder sb = new StringBuilder();
		if (part != null) {
			sb.append("Part:").append(part).append(" ");
		}

		sb.append(tr);
		return sb.toString();

	}

	private static final int FAIL_SIGMAS = 6;
	private static final double MIN_FAIL_DRIFT_PCT = .10;

	private void calculateDrift(Table<String, String, Float> partIndexValues, SummaryStatistics allStats) {
		drift = new TestDrift[seriesNames.length];
		SummaryStatistics[] stats = new SummaryStatistics[seriesNames.length];
		SummaryStatistics[] driftStats = new SummaryStatistics[seriesNames.length];

		/*
		 * failure threshold set to 6 sigma from mean 
		 */
		double failSigma = FAIL_SIGMAS * allStats.getStandardDeviation();
		double failBelow = allStats.getMean() - failSigma;
		double failAbove = allStats.getMean() + failSigma;

		/*
		 * drift threshold set to +/- 10% from the origin (first series)
		 */
		double minFailDriftPct = MIN_FAIL_DRIFT_PCT;

		// Columns are parts in the table's natural String order; rows are series keys.
		for (Map.Entry<String, Map<String, Float>> colEntry : partIndexValues.columnMap().entrySet()) {

			// map of series -> value for a given part
			Map<String, Float> col = colEntry.getValue();

			// A part seen in fewer than two series gives nothing to compare.
			if (colEntry.getValue().size() < 2) {
				continue;
			}

			// The first series is the baseline; a part missing from it adds to the means but gets
			// no drift.
			Float n1 = col.get(seriesNames[0]);
			for (int series = 0; series < seriesNames.length; series++) {
				if (drift[series] == null) {
					drift[series] = new TestDrift();
				}

				if (stats[series] == null) {
					stats[series] = new SummaryStatistics();
				}

				if (driftStats[series] == null) {
					driftStats[series] = new SummaryStatistics();
				}

				Float n2 = col.get(seriesNames[series]);
				if (n2 != null) {
					stats[series].addValue(n2.floatValue());
				}

				if (series == 0) {
					continue;
				}

				// get drift for each series ...
				if ((n1 != null) && (n2 != null)) {
					double delta = Math.abs(n1.floatValue() - n2.floatValue());
					// Drift is a fraction of the baseline: baseline 50 and value 56 give delta 6
					// and 0.12, above 0.10, so the part fails. A baseline of 0 gives an infinite
					// fraction, or NaN when the value is also 0.
					double deltaPct = Math.abs(delta / n1.floatValue());
					/*
					 * max drift is the percent of change 
					 */
					if (drift[series].maxDriftPct == null || deltaPct > drift[series].maxDriftPct) {
						drift[series].maxDriftPct = deltaPct;
						drift[series].maxDriftPart = colEntry.getKey();

					}

					/*
					 * if the drift is greater than 10% or outside the sigma limits -- the part fails
					 */
					if ((deltaPct > minFailDriftPct) || (n2.floatValue() > failAbove) || (n2.floatValue() < failBelow)) {
						drift[series].failedParts.add(colEntry.getKey());
					}

					/*
					 * drift is the absolute difference
					 */
					driftStats[series].addValue(delta);
				}
			}
		}

		for (int series = 0; series < stats.length; series++) {
			if (drift[series] == null) {
				drift[series] = new TestDrift();
			}
			// Series 0 is the baseline and has no deltas, so its max, min and stdDev stay null.
			if (series > 0 && driftStats[series] != null) {
				// drift is stats of delta if series > 0
				drift[series].max = driftStats[series].getMax();
				drift[series].min = driftStats[series].getMin();
				drift[series].stdDev = driftStats[series].getStandardDeviation();
			}
			if (stats[series] != null) {
				drift[series].mean = stats[series].getMean();
				stats[series].clear();
			}
			drift[series].desc = seriesNames[series];

		}

	}

	public TestDrift[] getAllDrifts() {
		return drift;
	}

	public TestDrift getDrift(int series) {
		// non-zero series
		if (series == 0 || drift == null) {
			return null;
		}

		// for now return drift vs. series 0
		int index = series;

		if (index >= drift.length || drift[index] == null) {
			return null;
		} else {
			return drift[index];
		}
	}

	class TestDrift {
		Double max = null;
		Double min = null;
		Double stdDev = null;
		Double mean = null;
		Double maxDriftPct = null;

		String desc = null;
		String maxDriftPart=null;
		List<String> failedParts = Lists.newArrayList();

	}
}

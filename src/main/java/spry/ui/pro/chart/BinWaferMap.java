package spry.ui.pro.chart;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.general.WaferMapDataset;
import org.jfree.data.xy.XYDataset;

import spry.model.DataStore;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Wafer;
import spry.model.WaferMapRotation;
import spry.model.bin.Bin;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.part.PartInsertion;
import spry.model.tables.StatSummaryTableModel;
import spry.util.Counter;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

@SuppressWarnings("serial")
public class BinWaferMap extends WaferMap implements XYToolTipGenerator {
	private Map<String, WaferMapDataset> maps = null;
	private boolean passFailOnly;
	@SuppressWarnings("unchecked")
	private Table<String, String, String> allBinDescriptions = TreeBasedTable.create();
	private boolean includeBinName;
	private boolean includeBinCount;
	private boolean includeBinPct;
	private boolean useHardBin;
	private Set<Integer> extraPassingBins;
	private List<GroupingOptions> group = null;
	private Bin pass = null;
	private Bin fail = null;
	private HardBin passHard = null;
	private HardBin failHard = null;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            A data store containing parts.
	 * @param passFailOnly
	 *            Display only pass/fail or produce a map with all bins?
	 */
	public BinWaferMap(DataStore data, boolean passFailOnly, WaferMapRotation rotation) {
		this(data, passFailOnly, rotation, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            A data store containing parts.
	 * @param passFailOnly
	 *            Display only pass/fail or produce a map with all bins?
	 * @param groupLevels
	 *            List of parameters which indicate grouping preferences.
	 */
	public BinWaferMap(DataStore data, boolean passFailOnly, WaferMapRotation rotation, List<GroupingOptions> groupLevels) {
		super();
		setRotation(rotation);
		readPrefs();
		this.passFailOnly = passFailOnly;
		group = groupLevels;
		setDataStore(data);
	}

	/**
	 * Reads preferences from the optionsManager
	 */
	public void readPrefs() {
		includeBinName = NewOptionsManager.getInstance().optionIsTrue("Include Bin Name in Description");
		includeBinCount = NewOptionsManager.getInstance().optionIsTrue("Include Bin Count in Wafer Map");
		includeBinPct = NewOptionsManager.getInstance().optionIsTrue("Include Bin Percent in Wafer Map");
		useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
	}

	/**
	 * Store the data store and then generate bin wafer map data.
	 * 
	 * @param dataStore
	 */
	@Override
	public void setDataStore(DataStore dataStore) {
		ds = dataStore;
		if (dataStore != null) {
			makeBinWaferMap();
		}
	}
	
	@Override
    protected Table<String, String, String> getAllBinDescriptions() {
	    return allBinDescriptions;
	}
	
	@Override
	protected Map<String, WaferMapDataset> getWafers() {
	    return maps;
	}

	/**
	 * Prepare and draw WaferMapDataset objects.
	 */
	@Override
	public List<JComponent> draw(DataStore dataStore) {
		if (maps == null) {
			setDataStore(dataStore);
		}
		return drawWaferMap(maps, allBinDescriptions, this, chartSize, false, extraPassingBins, null);
	}

	/**
	 * Creates a name for a map group
	 * 
	 * @param subLotStr
	 *            sub lot to use for the name, followed by otherGroup when that is not null
	 * @param lot
	 *            lot to use for the name if useLotInGroup is true
	 * @param useLotInGroup
	 *            flag if set then name is going to contain {@code lot}'s name
	 * @param otherGroup
	 *            other name to add unless null
	 * @return the group name
	 */
	private String makeGroupId(String subLotStr, Lot lot, boolean useLotInGroup, String otherGroup) {
		if (otherGroup != null) {
			subLotStr += " " + otherGroup;
		}
		String str = subLotStr;
		if (useLotInGroup) {
			StringBuilder sb = new StringBuilder();
			if (lot != null && lot.getLotid() != null) {
				sb.append(lot.getLotid()).append(" ");
			}
			sb.append(subLotStr);
			str = sb.toString();
		}
		return str;
	}
	
	/**
	 * Adds the bin value for the part pi to the dataset
	 * @param pi part to count
	 * @param binCounts cumulative counts of bins
	 * @param reverseX whether to reverse the X axis
	 * @param reverseY whether to reverse the Y axis
	 * @param dataset dataset to update
	 * @return whether the part pi was counted
	 */
	private boolean addPartToBinCounts(PartInsertion pi, Map<Bin, Counter> binCounts, boolean reverseX,
									   boolean reverseY, WaferMapDataset dataset) {
		boolean usedValue = false;
		if (pi.getXLocation() > Short.MIN_VALUE && pi.getYLocation() > Short.MIN_VALUE) {
			Bin bin = null;
			if (useHardBin) {
				bin = pi.getHardwareBin();
			} else {
				bin = pi.getSoftwareBin();
			}
			usedValue = true;
			if (passFailOnly && fail == null) {
				passHard = new HardBin(1);
				passHard.setPassing(Boolean.TRUE);
				failHard = new HardBin(2);
				failHard.setPassing(Boolean.FALSE);
				if (useHardBin) {
					fail = failHard;
					pass = passHard;
				} else {
					SoftBin failSB = new SoftBin(2);
					failSB.setRelatedHardBin(failHard);
					fail = failSB;
					SoftBin passSB = new SoftBin(1);
					passSB.setRelatedHardBin(passHard);
					pass = passSB;
				}
				fail.setName("Fail");
				pass.setName("Pass");
			}
			if (bin != null) {
				int y = pi.getYLocation();
				if (reverseY)
					y *= -1;
				int x = pi.getXLocation();
				if (reverseX)
					x *= -1;
				if (passFailOnly && !Boolean.TRUE.equals(bin.isPassing())) {
					bin = fail;
				}
				if (bin.getNumber() != null) {
					int binNum = bin.getNumber().intValue();
					dataset.addValue(binNum, x, y);
					// Keep track of bin counts
					if (includeBinCount || includeBinPct) {
						try {
							Counter count = binCounts.get(bin);
							if (count == null) {
								count = new Counter();
								binCounts.put(bin, count);
							}
							count.increment();
						} catch (NullPointerException nex) {
						}
					} else {
						binCounts.put(bin, null);
					}
				}
			}
		}
		return usedValue;
	}
	
	/**
	 * Form a bin description and add it to allBinDescriptions.
	 * @param bin the bin 
	 * @param counter count of the bin
	 * @param totalCount total of all bins
	 * @param groupId name of the wafer map
	 */
	private void makeBinDescription(Bin bin, Counter counter, long totalCount, String groupId) {
		String binDesc = includeBinName ? StringUtils.formatBinName(bin) : bin.getNumber().toString();
		if (includeBinCount || includeBinPct ) {
			StringBuilder sb = new StringBuilder(binDesc);
			sb.append("(");
			long count = counter.getCount();
			if (includeBinCount) {
				sb.append(count);
				if (includeBinPct) {
					sb.append(" ");
				}
			}
			if (includeBinPct) {
				String pctStr = StatSummaryTableModel.percentFormat.format((1.0 * count) / (1L * totalCount ));
				sb.append(pctStr);
			}
			sb.append(")");
			binDesc = sb.toString();
		}
		String binDouble = Double.valueOf(bin.getNumber().intValue()).toString();
		allBinDescriptions.put(groupId, binDouble, binDesc);
		if (bin.isPassing() != null && bin.isPassing() && !(bin.getNumber().intValue() == 1)) {
			if (extraPassingBins == null) {
				extraPassingBins = new TreeSet<Integer>();
			}
			extraPassingBins.add(bin.getNumber());
		}
	}
	
	/**
	 * Iterates over parts and updates the dataset for a single map.
	 * @param slName sublot/wafer name
	 * @param lot the lot to which the parts belong
	 * @param useLotInGroup whether the lot name has to be included to uniquely identify a group
	 * @param wafers map datasets   	 
	 * @param parts the parts stream used to find the map extents
	 * @param parts2 the parts stream used to fill the map
	 * @param reverseX whether the X axis should be reversed
	 * @param reverseY whether the Y axis should be reversed
	 * @param otherGroup another identifier for a map when sublot/wafer is not enough
	 */
	private void prepareOneGroup(String slName, Lot lot, boolean useLotInGroup, 
								 Map<String, WaferMapDataset> wafers,
								 Stream<PartInsertion> parts,
								 Stream<PartInsertion> parts2,
								 boolean reverseX, boolean reverseY, String otherGroup) {
		String groupId = makeGroupId(slName, lot, useLotInGroup, otherGroup);
		WaferMapDataset tempDs = wafers.get(groupId);
		// Generate wafer map data
		Counter values = new Counter();
		Map<Bin, Counter> binCounts = Maps.newHashMap();
		if (tempDs == null) { // not in map yet
			final int [] extremeValues = ChartHelper
					.getWaferMapMinMax(parts, reverseY, reverseX);
			tempDs = new OffsetWaferMapDataset(extremeValues[2], extremeValues[3],
					extremeValues[0], extremeValues[1]);
			((OffsetWaferMapDataset) tempDs).setRotation(getRotation().getRotation());
		}
		WaferMapDataset dataset = tempDs;
		updateExcludedPartsFromFilter(); // interactively or from filter
		parts2.filter(pi -> !(pi.isSuperseded()) && 
				    (excludedParts == null || !excludedParts.contains(pi)))
		        .forEach(pi -> {
		            if (addPartToBinCounts(pi, binCounts, reverseX, reverseY, dataset)) {
		                values.increment();
		            }
		        });
		for (Map.Entry<Bin, Counter> counts : binCounts.entrySet()) {
			makeBinDescription(counts.getKey(), counts.getValue(), values.getCount(), groupId);
		}	
		if (values.getCount() > 0) {
			wafers.put(groupId, dataset);
		}

	}

	/**
	 * Generate a bin wafer map using a partitioning scheme provided by the user.
	 * 
	 * @return A dataset that can be drawn by a JFreeChart wafer map plotter.
	 */
	private Map<String, WaferMapDataset> makeMapDatasets(DataStore ds, Collection<LotInsertion> lotInsertions) {
		TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(), 
										     ImmutableList.of(GroupingOptions.sublotId),
										     true, null);
		Map<String, WaferMapDataset> wafers = new TreeMap<String,WaferMapDataset>();
		boolean useLotInGroup = false;
		
		// loop through sublots and detect if we have to include lot names
		Set<String> subLotIds = Sets.newTreeSet();
		for (LotInsertion li : lotInsertions) {			
			if (li.getWafers() != null && !li.getWafers().isEmpty()) {
				for (Wafer wafer : li.getWafers()) {
					if (subLotIds.contains((wafer.getId()))) {
						useLotInGroup = true; // duplicate found we need lot name
						break;
					}
					subLotIds.add(wafer.getId());
				}
			} else if (li.isHasXYData()) {
				if (subLotIds.contains(li.getSubLotLabel())) {
					useLotInGroup = true; // duplicate found we need lot name
				} else {
				    subLotIds.add(li.getSubLotLabel());
				}
			}
		} // for
		final boolean reverseY = NewOptionsManager.getInstance().optionIsTrue(
				"Reverse Y Axis of Wafer Map");
		final boolean reverseX = NewOptionsManager.getInstance().optionIsTrue(
				"Reverse X Axis of Wafer Map");
		// Generate wafer map data
		for (LotInsertion li : lotInsertions) {
			if (li.getWafers() != null && !li.getWafers().isEmpty()) {
				for (Wafer sl : li.getWafers()) {
					if (sl == null || !sl.getIsWaferData())
						continue;
					if (group != null) {
						Map<PartInsertion, String> partitions 
						    = TableModelPartitioner.partitionParts(
						            li.getPartResultHolder().getPartsForWafer(sl)::iterator, 
						            group, false, null);
						Multimap<String, PartInsertion> groupedParts = HashMultimap.create();
						for (Map.Entry<PartInsertion, String> entry : partitions.entrySet()) {
						    groupedParts.put(entry.getValue(), entry.getKey());
						}
						for (String nextGroup : groupedParts.keySet()) {
							Collection<PartInsertion> partsForGroup = groupedParts.get(nextGroup);							
							prepareOneGroup(sl.toString(), 
									         li.getLot(),
									         useLotInGroup, 
									         wafers,
									         partsForGroup.stream(),
									         partsForGroup.stream(),
									         reverseX,
									         reverseY,
									         nextGroup); 
						}
					} else {
						prepareOneGroup(sl.toString(), 
								        li.getLot(),
								        useLotInGroup, 
								        wafers,
								        li.getPartResultHolder().getPartsForWafer(sl),
								        li.getPartResultHolder().getPartsForWafer(sl),
								        reverseX,
								        reverseY,
								        null);
					}
				}
			} else if (li.isHasXYData()) {
				prepareOneGroup(li.getSubLotLabel(),
						        li.getLot(),
						        useLotInGroup, 
						        wafers,
						        StreamSupport.stream(li.getPartResultHolder().getParts().spliterator(), false),
						        StreamSupport.stream(li.getPartResultHolder().getParts().spliterator(), false),
						        reverseX,
						        reverseY,
						        null);
			}
		}
		return wafers;
	}

	/**
	 * Generates a wafer map given the parts in the current data store.
	 */
	private void makeBinWaferMap() {
		// Check for errors, and exit if we can't actually make a wafer map
		if (ds == null) {
			return;
		}

		maps = makeMapDatasets(ds, ds.getLotInsertions());

		if (maps == null || maps.isEmpty()) {
			logger.warning("No wafer map data is available for this data set.");
		}
	}

	/**
	 * This method does nothing, but it has to be implemented.
	 */
	public String generateToolTip(XYDataset dataset, int series, int item) {
		return "";
	}
	
	@Override
	public String getTypeName() {
		return "Bin Wafer Map";
	}
}

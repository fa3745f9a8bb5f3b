package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.google.common.collect.Multimap;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.NumericResult;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;
import spry.model.util.NumberStringSorter;
import spry.util.GroupingOptions;
import spry.util.StringUtils;

/**
 * Splits parts and test results into labelled groups by part attributes (lot, sublot, site, bin, ...),
 * by test, and by test pass/fail.
 */
public final class TableModelPartitioner {

	/** Joins the values of several grouping levels in a group name. */
	public static final String LEVEL_SEPARATOR = " ";

	private TableModelPartitioner() {
	}

	/**
	 * @return the value object of a part's field (a HardBin for the hardware bin, an Integer for a site, ...),
	 *         null if the part has none; test and test pass/fail are not part fields and give null
	 */
	public static Object getFieldObject(PartInsertion part, GroupingOptions field) {
		if (part == null || field == null) {
			return null;
		}
		LotInsertion li = part.getInsertion();
		TesterHeadSite hs = part.getHeadSite();
		switch (field) {
		case lot:
			if (li == null) {
				return null;
			}
			// Uses the lot id when present, else the insertion id.
			return li.getLot() != null && li.getLot().getLotid() != null ? li.getLot().getLotid() : li.getId();
		case sublotId:
			return li == null ? null : li.getSubLotLabel();
		case wafer:
			return StringUtils.getWaferStr(part);
		case file:
			return li == null || li.getSourceFile() == null ? null : li.getSourceFile().getName();
		case id:
			return part.getId();
		case altDieId:
			// A part without an alternate die id is grouped as having no value instead of failing
			// the grouping.
			try {
				return part.getValue(GroupingOptions.altDieId.toString());
			} catch (RuntimeException e) {
				return null;
			}
		case hardwareBin:
			return part.getHardwareBin();
		case softwareBin:
			return part.getSoftwareBin();
		case head:
			return hs == null ? null : hs.getHeadNumber();
		case site:
			return hs == null ? null : hs.getSiteNumber();
		case headSite:
			return hs;
		case partPF:
			return part.isPartFailed() ? "Fail" : "Pass";
		case testCode:
			return li == null ? null : li.getTestCode();
		case temperature:
			return li == null ? null : li.getTemperature();
		case testConditions:
			Collection<TestConditionSet> sets = part.getTestConditionSets();
			if (sets == null || sets.isEmpty()) {
				return null;
			}
			// Null and empty sets are skipped. If every set is empty this gives an empty string,
			// not null.
			return sets.stream().filter(s -> s != null && !s.isEmpty()).map(Object::toString)
					.collect(Collectors.joining(","));
		default:
			return null;
		}
	}

	/** @return the display string of a part's field; empty if the part has no value */
	public static String getFieldValue(PartInsertion part, GroupingOptions field) {
		Object value = getFieldObject(part, field);
		if (value == null) {
			return "";
		}
		if (value instanceof Bin) {
			String name = StringUtils.formatBinName((Bin) value);
			// A bin whose formatted name is null shows as an empty string, the same as a part
			// without a bin.
			return name == null ? "" : name;
		}
		return value.toString();
	}

	private static boolean isPartField(GroupingOptions option) {
		return option != null && option != GroupingOptions.test && option != GroupingOptions.testPF;
	}

	private static String label(GroupingOptions option, String value, boolean labelGroups) {
		// With labels, site 3 gives "site=3"; without labels it gives "3".
		return labelGroups ? option.toString() + "=" + value : value;
	}

	/**
	 * Group parts by the part fields of the grouping levels (test levels are left out). Parts whose value
	 * of a level is not among the chosen values of that level in groupFieldValues are left out.
	 *
	 * @return part to group name, in part order; the name is empty when there are no part levels
	 */
	public static Map<PartInsertion, String> partitionParts(Iterable<PartInsertion> parts,
			List<GroupingOptions> groupingFields, boolean labelGroups,
			Multimap<GroupingOptions, String> groupFieldValues) {
		Map<PartInsertion, String> partition = new LinkedHashMap<>();
		if (parts == null) {
			return partition;
		}
		List<GroupingOptions> levels = new ArrayList<>();
		if (groupingFields != null) {
			// Duplicate levels are removed so each level appears once in a group name.
			groupingFields.stream().filter(TableModelPartitioner::isPartField).distinct().forEach(levels::add);
		}
		for (PartInsertion part : parts) {
			if (part == null) {
				continue;
			}
			boolean include = true;
			if (groupFieldValues != null) {
				for (GroupingOptions option : groupFieldValues.keySet()) {
					// Compares display strings, so groupFieldValues must hold getFieldValue
					// strings. A part with no value matches only "". Test-level keys are ignored
					// here.
					if (isPartField(option) && !groupFieldValues.get(option).contains(getFieldValue(part, option))) {
						include = false;
						break;
					}
				}
			}
			if (!include) {
				continue;
			}
			StringBuilder key = new StringBuilder();
			for (GroupingOptions level : levels) {
				if (key.length() > 0) {
					key.append(LEVEL_SEPARATOR);
				}
				// With levels lot and site, the key is "lot=L1 site=3" with labels and "L1 3"
				// without. Values containing spaces make the levels ambiguous.
				key.append(label(level, getFieldValue(part, level), labelGroups));
			}
			partition.put(part, key.toString());
		}
		return partition;
	}

	/**
	 * Group results. A result goes to the group of its part in partPartition (the data set name when
	 * partPartition is null or gives an empty name); results of parts missing from partPartition or
	 * excluded are left out. With usePF (or a test pass/fail level) the groups are split by pass/fail.
	 */
	public static Map<String, GroupResults> partitionResults(Collection<? extends TestResult> results,
			SanityLimit sanityLimit, Map<PartInsertion, String> partPartition, String dataSetName,
			List<GroupingOptions> groupingFields, boolean labelGroups, boolean usePF,
			Set<PartInsertion> excludedParts) {
		// Groups are ordered by NumberStringSorter, not by the order results arrive.
		Map<String, GroupResults> groups = new TreeMap<>(new NumberStringSorter());
		if (results == null) {
			return groups;
		}
		boolean splitPF = usePF || (groupingFields != null && groupingFields.contains(GroupingOptions.testPF));
		for (TestResult result : results) {
			if (result == null || result.getResultCount() == 0) {
				continue;
			}
			PartInsertion part = result.getPart();
			if (excludedParts != null && part != null && excludedParts.contains(part)) {
				continue;
			}
			String key = null;
			if (partPartition != null) {
				key = partPartition.get(part);
				// With a partition, parts missing from it are left out, and so are results with no
				// part.
				if (key == null) {
					continue;
				}
			}
			if (key == null || key.isEmpty()) {
				// An empty group name, meaning no part levels, falls back to the data set name.
				key = dataSetName == null ? "" : dataSetName;
			}
			if (splitPF) {
				String pf = label(GroupingOptions.testPF, result.isFailed() ? "Fail" : "Pass", labelGroups);
				// For example, "lot=L1" becomes "lot=L1 testPF=Fail". With no name at all the
				// group is just the pass/fail label.
				key = key.isEmpty() ? pf : key + LEVEL_SEPARATOR + pf;
			}
			groups.computeIfAbsent(key, k -> new GroupResults()).addResult(result, sanityLimit);
		}
		// drop groups left empty by the sanity limits only if they have nothing filtered either
		groups.values().removeIf(g -> g.size() == 0 && g.getFilteredCount() == 0);
		return groups;
	}

	/** Group the results of one test of the data store (by the part grouping fields when no partition is given). */
	public static Map<String, GroupResults> partitionTest(DataStore ds, Map<PartInsertion, String> partPartition,
			Test test, Map<Test, SanityLimit> sanityLimits, List<GroupingOptions> groupingFields,
			boolean labelGroups, boolean usePF, Set<PartInsertion> excludedParts) {
		if (ds == null || test == null || ds.getTestResultHolder() == null) {
			return new TreeMap<>();
		}
		ResultsForTest<Test, PartInsertion> rft = ds.getTestResultHolder().getAllResultsForTest(test);
		if (rft == null) {
			return new TreeMap<>();
		}
		SanityLimit sl = sanityLimits == null ? null : sanityLimits.get(test);
		// A partition is built here only when there is a part level, and it applies no value
		// filter. Without one, all results go to the data set name group.
		if (partPartition == null && groupingFields != null && groupingFields.stream().anyMatch(TableModelPartitioner::isPartField)) {
			partPartition = partitionParts(ds.getPartResultHolder().getParts(), groupingFields, labelGroups, null);
		}
		return partitionResults(rft.getResults(), sl, partPartition, ds.toString(), groupingFields, labelGroups,
				usePF, excludedParts);
	}

	/**
	 * Group the results of several tests together: each test is a group level of its own (in front of the
	 * part levels), so one chart can show all tests.
	 */
	public static Map<String, GroupResults> partitionByTest(DataStore ds, List<Test> tests,
			List<GroupingOptions> groupingFields, Map<Test, SanityLimit> sanityLimits, boolean labelGroups,
			boolean usePF, Set<PartInsertion> excludedParts, Multimap<GroupingOptions, String> groupFieldValues) {
		Map<String, GroupResults> all = new LinkedHashMap<>();
		if (ds == null || tests == null) {
			return all;
		}
		// The partition is built once, with the value filter, and shared by all tests.
		Map<PartInsertion, String> partPartition = partitionParts(ds.getPartResultHolder().getParts(),
				groupingFields, labelGroups, groupFieldValues);
		for (Test test : tests) {
			String testName = label(GroupingOptions.test, test.toString(), labelGroups);
			Map<String, GroupResults> testGroups = partitionTest(ds, partPartition, test, sanityLimits,
					groupingFields, labelGroups, usePF, excludedParts);
			String dsName = ds.toString();
			for (Map.Entry<String, GroupResults> e : testGroups.entrySet()) {
				String rest = e.getKey();
				// partitionTest names ungrouped results by the data set name, so it is stripped.
				// With data set DS, "DS testPF=Pass" becomes "test=T1 testPF=Pass", and "DS" alone
				// becomes "test=T1".
				if (rest.equals(dsName)) {
					rest = "";
				} else if (rest.startsWith(dsName + LEVEL_SEPARATOR)) {
					rest = rest.substring(dsName.length() + LEVEL_SEPARATOR.length());
				}
				String key = rest.isEmpty() ? testName : testName + LEVEL_SEPARATOR + rest;
				// Tests with the same display string share a key, so their results and filtered
				// counts are merged.
				GroupResults existing = all.get(key);
				if (existing == null) {
					all.put(key, e.getValue());
				} else {
					for (NumericResult r : e.getValue().getResults()) {
						existing.addResult(r);
					}
					existing.setFilteredCount(existing.getFilteredCount() + e.getValue().getFilteredCount());
				}
			}
		}
		return all;
	}

	/**
	 * The distinct values of a field over the parts: display string to value object, sorted by the display
	 * strings. For test pass/fail the values are Pass and Fail; for test the values are the tests given.
	 */
	public static Map<String, Object> getAllFieldValues(Iterable<PartInsertion> parts, GroupingOptions field,
			List<Test> tests) {
		Map<String, Object> values = new TreeMap<>(new NumberStringSorter());
		if (field == null) {
			return values;
		}
		if (field == GroupingOptions.test) {
			if (tests != null) {
				tests.forEach(t -> values.put(t.toString(), t));
			}
			return values;
		}
		if (field == GroupingOptions.testPF) {
			// Pass maps to TRUE and Fail to FALSE.
			values.put("Pass", Boolean.TRUE);
			values.put("Fail", Boolean.FALSE);
			return values;
		}
		if (parts != null) {
			for (PartInsertion part : parts) {
				Object value = getFieldObject(part, field);
				if (value != null) {
					// When several parts share a display string, the value object of the first
					// part is kept.
					values.putIfAbsent(getFieldValue(part, field), value);
				}
			}
		}
		return values;
	}
}

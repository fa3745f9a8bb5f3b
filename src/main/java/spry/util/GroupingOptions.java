package spry.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import spry.model.Names;

/**
 * The attributes that chart data can be grouped by. {@link #toString()} gives the name
 * shown in the grouping choices.
 */
public enum GroupingOptions {
	lot("Lot"), sublotId("Sublot"), wafer("Wafer"), file(Names.INPUT_FILE), id("Part Id"), altDieId("Alt Die Id"),
	hardwareBin("Hardware Bin"), softwareBin("Software Bin"), head("Head"), site("Site"), headSite("Head and Site"),
	partPF("Part Pass/Fail"), testCode("Test Code"), temperature("Temperature"),
	testConditions(Names.COMBINED_TEST_CONDITIONS), test("Test"), testPF("Test Pass/Fail");

	private static final String TEST_CONDITION_PREFIX = "Test Condition ";

	private final String label;

	GroupingOptions(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	private static final Map<String, GroupingOptions> byLabel;
	static {
		Map<String, GroupingOptions> m = new LinkedHashMap<String, GroupingOptions>();
		m.put("", null); // the blank choice: no grouping at this level
		for (GroupingOptions o : values())
			m.put(o.label, o);
		byLabel = Collections.unmodifiableMap(m);
	}

	/**
	 * The options by their display names.
	 */
	public static Map<String, GroupingOptions> getGroupingOptions() {
		return byLabel;
	}

	/**
	 * The option with this display name (or constant name), or null. A single test condition
	 * ("Test Condition name") is grouped with the combined test conditions.
	 */
	public static GroupingOptions getGroupAttributeName(String displayName) {
		if (displayName == null)
			return null;
		GroupingOptions o = byLabel.get(displayName);
		if (o != null)
			return o;
		if (displayName.startsWith(TEST_CONDITION_PREFIX))
			return testConditions;
		for (GroupingOptions option : values())
			if (option.name().equals(displayName))
				return option;
		return null;
	}
}

package spry.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

/**
 * Definition of a test: number, name, limits, unit, program and flags. Results refer to it.
 */
public class Test implements DataHolder, Comparable<Test>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final List<String> keyNames = Lists.newArrayList("Number", "Name");
	private static final List<String> valueNames = Lists.newArrayList("Units", "Low Limit", "High Limit",
		"Test Order", "Description");
	private static final List<String> parametricValueNames = Lists.newArrayList("Result Scale",
		"Low Limit Scale", "High Limit Scale", "Special Meanings");

	private long number;
	private String name;
	private String unit;
	/**
	 * A null limit means there is no limit on that side.
	 */
	private Float lowLimit = null;
	private Float highLimit = null;
	/**
	 * Stays null until setIndex or the first setTestOrder call.
	 */
	private Integer index = null;
	private long testOrder = 0;
	/**
	 * Transient fields are null after deserialization; getPinMap then returns an empty map.
	 */
	private transient Program program;
	private transient Map<Integer, Pin> pinMap;
	private boolean artificial = false;
	private boolean doesNotAffectPartFail = false;
	private boolean ignoreLimits = false;
	private boolean limitIsEdited = false;
	private boolean passOnHighEqual = true;
	private boolean passOnLowEqual = true;
	private String tsrDescription;
	private transient Set<TestConditionSet> testConditions;

	public Test(long number, String name) {
		this.number = number;
		this.name = name;
	}

	/**
	 * Clean a test name as read from a record: strips control characters and surrounding blanks.
	 * @param rawName the name as found in the record
	 * @return the cleaned name, or null if there was none
	 */
	public static String getCleanTestName(String rawName) {
		if (rawName == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(rawName.length());
		for (int i = 0; i < rawName.length(); i++) {
			char c = rawName.charAt(i);
			sb.append(Character.isISOControl(c) ? ' ' : c);
		}
		return sb.toString().trim();
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Float getLowLimit() {
		return lowLimit;
	}

	public void setLowLimit(Float lowLimit) {
		this.lowLimit = lowLimit;
	}

	public Float getHighLimit() {
		return highLimit;
	}

	public void setHighLimit(Float highLimit) {
		this.highLimit = highLimit;
	}

	/**
	 * @return the index of this test in the result tables; the test order unless set explicitly
	 */
	public int getIndex() {
		// The long test order is cast to int, which truncates values above Integer.MAX_VALUE.
		return index != null ? index : (int) testOrder;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getTestOrder() {
		return testOrder;
	}

	/**
	 * Set the position of the test in its test list. The first order given also fixes the index, so
	 * that tables written with it stay readable when the test is added to a combined list.
	 */
	public void setTestOrder(long testOrder) {
		this.testOrder = testOrder;
		// Only the first call fixes the index: setTestOrder(5) and then setTestOrder(9) leave
		// index 5 and order 9.
		if (index == null) {
			index = (int) testOrder;
		}
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public Map<Integer, Pin> getPinMap() {
		return pinMap == null ? Collections.emptyMap() : pinMap;
	}

	public void setPinMap(Map<Integer, Pin> pinMap) {
		this.pinMap = pinMap;
	}

	/**
	 * @return true if the test was made up by the program (e.g. from part data), not read from a record
	 */
	public boolean isArtificial() {
		return artificial;
	}

	public void setArtificial(boolean artificial) {
		this.artificial = artificial;
	}

	public boolean isDoesNotAffectPartFail() {
		return doesNotAffectPartFail;
	}

	public void setDoesNotAffectPartFail(boolean doesNotAffectPartFail) {
		this.doesNotAffectPartFail = doesNotAffectPartFail;
	}

	public boolean isIgnoreLimits() {
		return ignoreLimits;
	}

	public boolean isLimitIsEdited() {
		return limitIsEdited;
	}

	public void setLimitIsEdited(boolean limitIsEdited) {
		this.limitIsEdited = limitIsEdited;
	}

	public boolean isPassOnHighEqual() {
		return passOnHighEqual;
	}

	public void setPassOnHighEqual(boolean passOnHighEqual) {
		this.passOnHighEqual = passOnHighEqual;
	}

	public boolean isPassOnLowEqual() {
		return passOnLowEqual;
	}

	public void setPassOnLowEqual(boolean passOnLowEqual) {
		this.passOnLowEqual = passOnLowEqual;
	}

	/**
	 * A plain test is not parametric, has fixed limits and its type code is blank.
	 */
	public boolean isParametric() {
		return false;
	}

	public boolean isVariableLimits() {
		return false;
	}

	/**
	 * @return the TSR TEST_TYP code of this test (P parametric, F functional, M multiple-result, space unknown)
	 */
	public String getTSRTypeCode() {
		return " ";
	}

	public String getTsrDescription() {
		return tsrDescription;
	}

	/** Set the TSR TEST_LBL/description of the test (name as used by the readers). */
	public void setTsrDecription(String description) {
		this.tsrDescription = description;
	}

	public void addTestCondition(TestConditionSet condition) {
		if (condition == null) {
			return;
		}
		if (testConditions == null) {
			// A TreeSet, so conditions must be mutually comparable, and one that compares equal to
			// an existing one is dropped.
			testConditions = new TreeSet<>();
		}
		testConditions.add(condition);
	}

	/**
	 * Compare the limits found in a result record with the limits of this test. A plain test has
	 * fixed limits, so differences are only logged.
	 */
	public void compareLimits(Float low, Float high, Logger logger, int partIndex) {
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. A null on
		// either side never counts as differing.
		boolean lowDiffers = low != null && lowLimit != null && Float.compare(low, lowLimit) != 0;
		boolean highDiffers = high != null && highLimit != null && Float.compare(high, highLimit) != 0;
		if ((lowDiffers || highDiffers) && logger != null) {
			logger.fine(String.format("Limits %s/%s of test %s for part %d differ from %s/%s", low, high, this,
				partIndex, lowLimit, highLimit));
		}
	}

	@Override
	public int compareTo(Test o) {
		// A test sorts before null.
		if (o == null) {
			return -1;
		}
		int cmp = Long.compare(number, o.number);
		if (cmp != 0) {
			return cmp;
		}
		if (name == null) {
			// A test without a name sorts after named tests with the same number.
			cmp = o.name == null ? 0 : 1;
		} else {
			cmp = o.name == null ? -1 : name.compareTo(o.name);
		}
		if (cmp != 0) {
			return cmp;
		}
		// The class name breaks ties, so tests of different classes with the same number and name
		// stay distinct in sorted sets.
		return getClass().getName().compareTo(o.getClass().getName());
	}

	@Override
	public String toString() {
		if (name == null || name.isEmpty()) {
			return Long.toString(number);
		}
		return number + " " + name;
	}

	/* DataHolder */

	@Override
	public Object getKey(String keyName) {
		if ("Number".equals(keyName)) {
			return number;
		} else if ("Name".equals(keyName)) {
			return name;
		}
		return null;
	}

	@Override
	public void setKey(String keyName, String value) {
		if ("Number".equals(keyName)) {
			// A non-numeric number throws NumberFormatException out of setKey; unlike setValue,
			// nothing catches it here.
			setNumber(Long.parseLong(value.trim()));
		} else if ("Name".equals(keyName)) {
			setName(value);
		}
	}

	@Override
	public Iterator<String> getKeyNames() {
		return keyNames.iterator();
	}

	@Override
	public Object getValue(String valueName) {
		switch (valueName) {
		case "Units":
			return getUnit();
		case "Low Limit":
			return getLowLimit();
		case "High Limit":
			return getHighLimit();
		case "Test Order":
			return getTestOrder();
		case "Description":
			return getTsrDescription();
		default:
			return null;
		}
	}

	@Override
	public void setValue(String valueName, String value) {
		try {
			setValueText(valueName, value);
		} catch (NumberFormatException nfe) {
			Logger.getLogger("spry.model").info(nfe.toString());
		}
	}

	private void setValueText(String valueName, String value) {
		switch (valueName) {
		case "Units":
			setUnit(value);
			break;
		case "Low Limit":
			// Any limit set here, including a blank one that clears it, marks the limit as edited.
			setLowLimit(parseLimit(value));
			setLimitIsEdited(true);
			break;
		case "High Limit":
			setHighLimit(parseLimit(value));
			setLimitIsEdited(true);
			break;
		case "Description":
			setTsrDecription(value);
			break;
		// Test Order and the parametric values cannot be set through setValue.
		default:
			break;
		}
	}

	private static Float parseLimit(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return Float.valueOf(value.trim());
	}

	@Override
	public Iterator<String> getValueNames() {
		// The parametric value names are only listed when a subclass reports itself parametric.
		if (isParametric()) {
			return Iterators.concat(valueNames.iterator(), parametricValueNames.iterator());
		}
		return valueNames.iterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
	}

	@Override
	public Iterator<String> getParentNames() {
		return Collections.emptyIterator();
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) {
		return null;
	}

	@Override
	public List<String> getSubListNames() {
		return Collections.emptyList();
	}
}

package spry.util;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.model.BasicSummary;
import spry.model.Test;

/**
 * Application wide settings: safe access to the options of the {@link NewOptionsManager}
 * (usable where the options cannot be loaded, e.g. in command line tools), the Cpk goal
 * and the current test sort order.
 */
public class ApplicationSettings {
	private static final Logger logger = Logger.getLogger("spry.util");

	static final String CPK_GOAL_KEY = "CpkGoal";
	static final double DEFAULT_CPK_GOAL = 1.33;

	private static ApplicationSettings instance;

	/** values set while the options manager was not available */
	private static final Map<String, Boolean> fallbackOptions = new ConcurrentHashMap<String, Boolean>();

	private Double cpkGoal = null;

	private ApplicationSettings() {
	}

	public static synchronized ApplicationSettings getInstance() {
		if (instance == null)
			instance = new ApplicationSettings();
		return instance;
	}

	/**
	 * True if the named boolean option is set. Never fails: false if the options cannot be read.
	 */
	public static boolean checkOptionSafely(String optionName) {
		try {
			return NewOptionsManager.getInstance().optionIsTrue(optionName);
		} catch (RuntimeException | LinkageError e) {
			logger.fine("Option " + optionName + " not available: " + e);
			Boolean value = fallbackOptions.get(optionName);
			return value != null && value;
		}
	}

	/**
	 * Sets the named boolean option; null leaves it as it is. Never fails.
	 */
	public static void setOptionSafely(String optionName, Boolean value) {
		if (optionName == null || value == null)
			return;
		try {
			NewOptionsManager.getInstance().setOption(optionName, value);
		} catch (RuntimeException | LinkageError e) {
			logger.fine("Option " + optionName + " could not be set: " + e);
			fallbackOptions.put(optionName, value);
		}
	}

	private static Preferences getCpkPrefs() {
		return Preferences.userNodeForPackage(BasicSummary.class);
	}

	/**
	 * The Cpk goal used for goal limits, kept in the user preferences (default 1.33).
	 */
	public synchronized double getCpkGoal() {
		if (cpkGoal == null) {
			try {
				cpkGoal = getCpkPrefs().getDouble(CPK_GOAL_KEY, DEFAULT_CPK_GOAL);
			} catch (RuntimeException e) {
				cpkGoal = DEFAULT_CPK_GOAL;
			}
		}
		return cpkGoal;
	}

	public synchronized void setCpkGoal(double goal) {
		cpkGoal = goal;
		try {
			getCpkPrefs().putDouble(CPK_GOAL_KEY, goal);
		} catch (RuntimeException e) {
			logger.warning("Could not store the Cpk goal: " + e);
		}
	}

	/**
	 * The test order currently chosen by the options (test order or test number).
	 */
	public Comparator<? super Test> getCurrentTestSort() {
		return SortUtils.getTestSorter();
	}
}

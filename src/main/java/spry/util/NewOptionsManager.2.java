/*
 * Keeps one shared table of named application settings, keyed by their display text, and persists
 * them in the user preferences node for this package. getInstance builds the single instance
 * lazily. The constructor may pull a fallback Properties object through reflection, then registers
 * each known option with a default and an optional context heading. getOption resolves a value
 * from the stored value, then the default, then the fallback properties. setOption persists the
 * value and, when it changes, notifies a snapshot of the listeners outside the lock, while the
 * transient helpers record temporary boolean flips so restoreTransientOptions can undo them.
 */
package spry.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.model.rules.RuleSet;

/*
 * Singleton class for storing application options.  Saves values to the
 * preferences store and maintains a list of listeners to notify when values
 * change so the UI may be updated.
 */

public class NewOptionsManager
{
	/**
	 * Created at most once, under the class lock in getInstance.
	 */
	private static NewOptionsManager instance;
	/**
	 * A TreeMap keyed by option name, so getOptions and logOptions walk names in alphabetical
	 * order; most accessors guard it with this object's monitor.
	 */
	private Map<String, NewOption> options;
	/**
	 * A set, so one listener object is notified once per change however often it is added.
	 */
	private HashSet<NewOptionChangeListener> listeners;
	/**
	 * Maps a context heading to option names in the order they were added; one option can sit in
	 * several lists, such as Make Separate Test Per MPR PIN under Tests and Parametric Results.
	 */
	private Map<String, List<String>> contextOptions = new HashMap<String, List<String>>();
	/**
	 * Loaded lazily by getCurrentRules, or replaced through setCurrentRules.
	 */
	private RuleSet currentRules = null;
	private Preferences prefs;
	/**
	 * Consulted only for names that were never registered as options; stays null when the
	 * reflective lookup in the constructor fails.
	 */
	private Properties props = null;
	/**
	 * Both sets start null, are created on first use, and hold names whose boolean value was
	 * flipped temporarily and must be flipped back.
	 */
	private Set<String> transientOptionsToSet, transientOptionsToUnset;
	
	public static NewOptionsManager getInstance()
	{
		// Locking on the class object means threads racing on the first call still build only one
		// manager.
		synchronized (NewOptionsManager.class)
		{
			if (instance == null)
				instance = new NewOptionsManager();
		}

		return instance;
	}
	
	/**
	 * Constructor restores values from Java's built-in preferences store.
	 */
	private NewOptionsManager()
	{
		// createOption reads stored values from this node and setOption writes them back, so
		// values survive restarts.
		prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
		try
		{
		    // Looks up a static no-argument getProperties on a UI class; if the class is absent or
		    // the call throws, the exception is swallowed and props stays null.
		    String appName = "spry.ui.QuickEdit";
		    Class<?> qe = Class.forName(appName);
		    Method m = qe.getMethod("getProperties", null);
		    if (m != null)
		        props = (Properties)m.invoke(null, null);
	    }
		catch (Exception e)
		{
		}

		
		listeners = new HashSet<>();
		// Runs last so prefs is ready when each option's stored value is loaded.
		initOptions();
	}
	
	/**
	 * Used as a context heading, not as an option name.
	 */
	private final String PARAMETRIC_RESULTS = "Parametric Results";
	
	private void initOptions()
	{
		options = new TreeMap<String, NewOption>();
		
		// Each call passes the name, a default and a context; a value already stored in prefs wins
		// over the default, so "Show Wafer Edge on Wafer Map" reads false if the user once saved
		// false.
		createOption("Use QRTAG GDR Entries as Part ID", false, "Parts");
		createOption("Use Part Text as Part ID", false, "Parts");
		createOption("Create Missing PRR", false, "Parts");
		
		createOption("Show PF Per Test", false, PARAMETRIC_RESULTS);
		createOption("Ignore Test Plan Delimiter", true, PARAMETRIC_RESULTS);
		 
		NewOption inc = createOption("Include Bin Name in Description", false, "Wafer Bin Map");
		inc.addContext("Charts");
		createOption("Show Bin Number on Wafer Map", false, "Wafer Bin Map");
		createOption("Show Wafer Edge on Wafer Map", true, "Wafer Bin Map");
		
		createOption("Maximize Plot Window Size", false, "Charts");
		createOption("Use Small Point Size In Charts", true, "Charts");
		createOption("Generate Separate Pareto Per File", true, "Charts");
		createOption("Show Count on Pareto", true, "Charts");
		createOption("Show Pct on Pareto", false, "Charts");
		createOption("Include Others Category in Paretos", false, "Charts");
		createOption("One Point Per File on Yield Trend", true, "Charts");	
		createOption("Use Partid as X Value in Trend Charts", false, "Charts");

		createOption("Include Goal Cpk in TestStatsTable When Set", true, "Charts");

		// If creating any of these options fails with NoClassDefFoundError, the rest of this block
		// is skipped, but the options after the catch are still registered.
		try
		{
			createOption("Sort Tests By Test Order", true, PARAMETRIC_RESULTS);
			createOption("Display Unscaled Test Results Using Format String", false, PARAMETRIC_RESULTS);
			createOption("Display Scaled Test Results Using Format String", false, PARAMETRIC_RESULTS);
			createOption("Display Scaled Test Results", false, PARAMETRIC_RESULTS);
			
			createOption("Describe Pin With Channel Name", true, PARAMETRIC_RESULTS);
			createOption("Describe Pin With Logical Name", false, PARAMETRIC_RESULTS);
			createOption("Describe Pin With Physical Name", false, PARAMETRIC_RESULTS);
			
			createOption("Show Cycle Count for FTR", false, PARAMETRIC_RESULTS);
			createOption("Use Part Sequence Instead of Part ID", false, PARAMETRIC_RESULTS);
			createOption("Show Non-Test Rows First in Results by Test", false, PARAMETRIC_RESULTS);
			createOption("Include Lot in Waferid", true, PARAMETRIC_RESULTS);
			createOption("Show Only First Failed Test", true, PARAMETRIC_RESULTS);
			
			createOption("Include Bin Count in Wafer Map", false, "Wafer Bin Map");
			createOption("Include Bin Percent in Wafer Map", false, "Wafer Bin Map");
			createOption("Reverse Y Axis of Wafer Map", false, "Wafer Bin Map");
			createOption("Reverse X Axis of Wafer Map", false, "Wafer Bin Map");
			createOption("Show Surrounding Grid on Wafer Map", false, "Wafer Bin Map");	
			createOption("Show One Plot Per Page", false, "Charts");
			createOption("Default Zoom to Limits", false, "Charts");
			createOption("Assume Missing Retest Point Matches Original in Kappa", true, "Charts");	
			
			createOption("Use Hard Bin in Summary and Wafer Map", true, "Wafer Bin Map");
			
			createOption("Show Empty Bins", true, "File Summary");
			createOption("Include Site Results", true, "File Summary");
			createOption("Include Sublots", true, "File Summary");
			createOption("Include Lots", true, "File Summary");
			createOption("Include Test Table in File Summary", true, "File Summary");
			createOption("Separate Lots by Test Stage", false, "File Summary");
			createOption("Include Soft Bins in Summary", true, "File Summary");
			createOption("Include Hard Bins in Summary", false, "File Summary");
			createOption("Include Head in Site Description", false, "File Summary");	
			createOption("Include Only Last Result for Each Test for Each Part", false, "File Summary");
			// A null context registers and persists the option but puts it in no context list, so
			// no context list shows it.
			createOption("Include Out Of Sequence Test Results", false, null);
			createOption("Auto Read And Save Filter Rules From File", false, null);
		
		}
		catch (NoClassDefFoundError e)
		{
		}
			
		createOption("Include Test Number in Displayed Test Name", true, "Tests");
		createOption("Include Test Name in Displayed Test Name", true, "Tests");
		createOption("Add Sequence to Re-used Test Name", false, "Tests");

		createOption("Merge Programs When Loading Multiple Files", true, "Tests");

		createOption("Store Part Test Time As Test", false, "Tests");
		NewOption pin = createOption("Make Separate Test Per MPR PIN", true, "Tests");
		// Adds the name to the manager's own Parametric Results list, so getContextOptionList
		// returns it there as well as under Tests.
		this.addOptionToContext(pin, PARAMETRIC_RESULTS);

		createOption("Include Original Results of Retested Parts in Counts", false, "Parts");	
		createOption("Renumber Parts By Index", false, "Parts");
	
		
		createOption("Save All Test Info In Every Record", true, "File Saving");
		
		createOption("Read Test Conditions from DTR with COND:name=value,[name=value]...", false, null);
		createOption("Read Test Conditions from DTR with Custom Key Name", false, null);
		createOption("Read Wafer Info from DTR", false, null);
		
		
		createOption("Show Limits as First Rows", false, PARAMETRIC_RESULTS);
		
		// FILE_LOADING is a static field, set when the class initializes, before any instance is
		// built.
		createOption("Always Recreate STDF Summary Records", false, FILE_LOADING);
		createOption("Merge Simultaneously Opened Files", false, FILE_LOADING);
		createOption("Merge Wafers When Merging Files", true, FILE_LOADING);
		
		createOption("Allow Multiple Tests Per Number", true, "Tests");
		createOption("Allow Multiple Tests Per Name", true, "Tests");
		createOption("Include Units in Displayed Test Name", false, "Tests");
		createOption("Truncate Test Names at First Space", false, "Tests");
		createOption("Truncate Test Names at Last Space", false, "Tests");
		createOption("Allow Variable Limits", false, "Tests");
		createOption("Use UTC Instead of Local Time", false, null);
		createOption("Use Current Limits When Recreating Summaries", false, "File Summary");
		createOption("Allow Multiple Tests Per Number But Share Limits", false, "Tests");
		createOption("Force Superseding of Duplicate X/Y Parts", false, "Parts");
		createOption("Force Superseding of Duplicate Partids", false, "Parts");
		
		createOption("Expect Unit for All Tests", false, "Validation");
		createOption("Expect All Tests For Every Passed Unit", true, "Validation");
	}
	
	/**
	 * Returns an enumeration of all options, but does not take context into
	 * account yet.
	 */
	
	public Iterable<String> getOptions()
	{
		synchronized (this)
		{
			// Returns the live key view; the lock covers only fetching it, and the view reflects
			// options added later.
			return options.keySet();
		}
	}
	
	public Collection<NewOption> getAllOptions()
	{
		// A live view of the values, taken without the lock.
		return options.values();
	}
	
	/**
	 * Returns the current stored value for an option, or its default value
	 * if none has been set.
	 * @param name
	 */
	
	public Object getOption(String name)
	{
		synchronized (this)
		{
			// A registered name never reaches props: it yields its value when non-null, otherwise
			// its default, which may itself be null.
			NewOption o = options.get(name);
			if (o != null)
			{
				if (o.value != null)
					return o.value;
				return o.defaultValue;
			}
			else // no option defined yet
			{
				if (props != null)
				{
					try
					{
						// Properties.get reads the raw table entry and ignores any defaults
						// chained into the Properties object.
						Object prop = props.get(name);
						if (prop != null)
							return prop;
					}
					catch (Exception mpe)
					{
						mpe.printStackTrace();
						
					}
				}
			}
		}
		

		return null;
	}
	
	public boolean optionIsTrue(String name)
	{
		Object oValue = getOption(name);
		
		// An identity test: boxed booleans loaded through prefs.getBoolean are Boolean.TRUE. A
		// String "true", such as one from props, counts as false.
		if (oValue == Boolean.TRUE)
			return true;

		return false;
	}
	
	/**
	 * Sets the stored value for an option.  If the value is different than
	 * the previous value, notify all registered listeners.
	 * @param name
	 * @param value
	 */
	
	public void setOption(String name, Object value)
	{
		boolean notify = false;
		NewOption o = null;
		
		synchronized (this)
		{
			o = options.get(name);

			// An unknown name is created here with no context, and it always triggers
			// notification.
			if (o == null) // no option defined yet
			{
				o = new NewOption(name, value, value, null);
				options.put(name, o);
				notify = true;
			}
			else
			{
				Object oldValue = o.value;
				o.value = value;
				
				// Compared with the stored value, not the default, so setting a never-set option
				// to its current default still notifies.
				if (oldValue == null || !oldValue.equals(value))
					notify = true;
			}
			
			// Booleans go through putBoolean so createOption's getBoolean reads them back;
			// anything else is stored as its toString text, so value must be non-null.
			if (value instanceof Boolean)
				prefs.putBoolean(name, (boolean) value);
			else
				prefs.put(name, value.toString());
		}
					
		// Notification runs after the lock is released, so listeners may call back into the
		// manager.
		if (notify && o != null)
			notifyListeners(o);
	}
	
	/**
	 * Call the optionValueChanged() method for all registered listeners.
	 * @param o
	 */
	
	private void notifyListeners(NewOption o)
	{		
		Set<NewOptionChangeListener> oldListeners = null;
	
		try
		{
			synchronized (this)
			{
				// Copying under the lock means listeners added or removed during the loop below do
				// not affect this round.
				oldListeners = new HashSet<NewOptionChangeListener>(listeners);
			}
		}
		catch (ConcurrentModificationException c)
		{
			System.out.println("cme");
		}

		if (oldListeners != null)
		{
			for (NewOptionChangeListener l : oldListeners)
				l.optionValueChanged(o.name, o.value);
		}
	}
	
	/**
	 * Adds an option to the internal list.  This also results in the
	 * value being loaded from the Java preferences store.
	 */
	
	public NewOption createOption(String name, Object def, String context)
	{
		NewOption option;
		
		synchronized (this)
		{
			// For an existing name the default is ignored and the stored state is kept, but a
			// non-null context is still appended below.
			NewOption o = options.get(name);

			if (o == null)
			{
				// A null default becomes an empty string, so the option is loaded and stored as
				// text.
				if (def == null)
					def = "";

				Object value;
				
				// Example: default false with a saved preference of true gives a loaded value of
				// true.
				if (def instanceof Boolean)
					value = prefs.getBoolean(name, (boolean)def);
				else
					value = prefs.get(name, def.toString());
				
				o = new NewOption(name, null, value, context);
				options.put(name, o);
			}
			
			if (context != null)
				addOptionToContext(o, context);
			
			option = o;
		}
		
		return option;
	}
	
	/**
	 * Called with the monitor held from createOption, or from the constructor; a list is created
	 * on first use, and the same name is appended again if it is added twice to one context.
	 */
	private void addOptionToContext(NewOption o, String context)
	{
		List<String> contextOptionList = contextOptions.get(context);
		
		if (contextOptionList == null)
		{
			contextOptionList = Lists.newArrayList();
			contextOptions.put(context, contextOptionList);
		}
		
		contextOptionList.add(o.getName());
	}
	/**
	 * Return the list of modal contexts, like "Charts".
	 */
	
	public Collection<String> getOptionContexts()
	{
		synchronized (this)
		{
			// Contexts come back in HashMap order, not in registration order.
			return contextOptions.keySet();
		}
	}
	
	/**
	 * Return the list of modal options associated with a certain context, like
	 * "Charts".
	 * @param context
	 */
	
	public List<String> getContextOptionList(Object context)
	{
		synchronized (this)
		{
			// Returns null for an unknown context; otherwise the live list itself.
			return contextOptions.get(context);
		}
	}
	
	/**
	 * Add a change listener for an option.  Notifications will be sent only for
	 * options that have values different from the previous value.
	 * @param o
	 */
	
	public void addListener(NewOptionChangeListener o)
	{
		synchronized (this)
		{
			// Null listeners are ignored.
			if (o != null && !listeners.contains(o))
				listeners.add(o);
		}
	}
	
	/**
	 * Remove a change listener from an option.
	 * @param o
	 */
	
	public void removeListener(NewOptionChangeListener o)
	{
		synchronized (this)
		{
			if (o != null)
				listeners.remove(o);
		}
	}
	
	public void logOptions(Logger logger)
	{
		// Each value goes through getOption, so the current value or else the default is logged;
		// an option whose value resolves to null is skipped. Example line: "Show Empty Bins,true".
		options.entrySet().forEach(e -> { 
		    Object o = getOption(e.getKey());
		    if (e.getValue() != null && !(o == null))
			   logger.info(String.format("%s,%s", e.getKey(), o.toString())); });
	}
	
	private void recheckContexts()
	{
		
	}

	public void setProps(Properties newValue)
	{
		// Changes only the fallback lookup for unregistered names in getOption.
		props = newValue;
		recheckContexts();
	}
	
	public void setTransientOption(String optionName)
	{
		// Acts only when the option is not already true, so a later restore reverts just what this
		// call changed.
		boolean oSet = optionIsTrue(optionName);
		
		if (!oSet)
		{
			setOption(optionName, Boolean.TRUE);
			
			if (transientOptionsToUnset == null)
				transientOptionsToUnset = Sets.newTreeSet();
			// Recorded as to-unset because restoring means setting it back to false.
			transientOptionsToUnset.add(optionName);
		}
	}
	
	public void unsetTransientOption(String optionName)
	{
		// Mirror of setTransientOption: only an option that is currently true is forced false and
		// recorded for restoring to true.
		boolean oSet = optionIsTrue(optionName);
		
		if (oSet)
		{
			setOption(optionName, Boolean.FALSE);
			
			if (transientOptionsToSet == null)
				transientOptionsToSet = Sets.newTreeSet();
			transientOptionsToSet.add(optionName);
		}
	}
	
	public void restoreTransientOptions()
	{
		// Restores go through setOption, so they persist and notify. The to-set pass runs first:
		// an option that is false, set transiently and then unset transiently, ends in both sets
		// and finishes false.
		if (transientOptionsToSet != null)
		{
			transientOptionsToSet.forEach(opt -> setOption(opt, Boolean.TRUE));
			// Clearing makes a second restore call do nothing.
			transientOptionsToSet.clear();
		}
		
		if (transientOptionsToUnset != null)
		{
			transientOptionsToUnset.forEach(opt -> setOption(opt, Boolean.FALSE));
			transientOptionsToUnset.clear();
		}
	}
	
	/**
	 * Ensures RuleSet.readCurrentRules runs at most once, even when it returns null.
	 */
	private boolean checkedForRules = false;
	
	public RuleSet getCurrentRules()
	{
		if (currentRules == null  && !checkedForRules)
		{
			setCurrentRules(RuleSet.readCurrentRules());
			checkedForRules = true;
		}
		return currentRules;
	}
	
	public void setCurrentRules(RuleSet currentRules)
	{
		this.currentRules = currentRules;
	}
	
	public File getCurrentRulesFile()
	{
		// Reads the RuleSet package's preferences node, not this manager's node; the result is
		// null when no path is saved or the file no longer exists.
		Preferences prefs = Preferences.userNodeForPackage(RuleSet.class);
		String ruleKey = prefs.get("RuleSetLoc", null);
		
		if (ruleKey != null)
		{
			File f = new File(ruleKey);
			if (f.exists())
				return f;
		}
		
		return null;
	}
	
	public void setCurrentRulesFile(File f)
	{
		// f must be non-null; only the saved path changes, not the cached currentRules.
		System.out.println("set current rules to " + f.getAbsolutePath());
		Preferences prefs = Preferences.userNodeForPackage(RuleSet.class);
		prefs.put("RuleSetLoc", f.getAbsolutePath());
	}

	/*
	 * Options
	 */
	public static final String SHOW_ALL_PASSED_SITES = "Show Tests with 0 Failures";
	/**
	 * Each constant must match the name given to createOption exactly, since options, prefs and
	 * props are all looked up by the literal string.
	 */
	public static final String INCLUDE_SOFT_BIN_IN_SUMMARY = "Include Soft Bins in Summary";
	public static final String INCLUDE_HARD_BIN_IN_SUMMARY = "Include Hard Bins in Summary";
	public static final String INCLUDE_GOAL_CPK = "Include Goal Cpk in TestStatsTable When Set";
	public static final String SHOW_CYCLE_CNT_FOR_FTR = "Show Cycle Count for FTR";
	public static final String USE_QRTAG = "Use QRTAG GDR Entries as Part ID";
	public static final String USE_PART_TEXT = "Use Part Text as Part ID";
	public static final String SHOW_EMPTY_BINS = "Show Empty Bins";
	public static final String INCLUDE_HEAD = "Include Head in Site Description";
	public static final String INCLUDE_BIN_NAME_IN_DESCRIPTION = "Include Bin Name in Description";
	public static final String INCLUDE_LOTS_IN_SUMMARY = "Include Lots";
	public static final String SEPARATE_LOTS_BY_STAGE = "Separate Lots by Test Stage";
	public static final String INCLUDE_SUBLOTS_IN_SUMMARY = "Include Sublots";
	public static final String INCLUDE_SITES_IN_SUMMARY = "Include Site Results";
	public static final String INCLUDE_TEST_TABLE_IN_SUMMARY = "Include Test Table in File Summary";
	/**
	 * A context heading rather than an option name; initOptions files three merging and summary
	 * options under it.
	 */
	public static String FILE_LOADING = "File Loading";
	
	public static final String USE_PIN_PHYSICAL_NAME = "Describe Pin With Physical Name";
	public static final String USE_PIN_CHANNEL_NAME = "Describe Pin With Channel Name";
	public static final String USE_PIN_LOGICAL_NAME = "Describe Pin With Logical Name";
	
	public static final String CREATE_MISSING_PRR = "Create Missing PRR";
	public static final String TRUNCATE_TEST_NAMES = "Truncate Test Names at First Space";
		public static final String TRUNCATE_TEST_NAMES_LAST = "Truncate Test Names at Last Space";
	public static final String ALWAYS_RECREATE_SUMMARIES = "Always Recreate STDF Summary Records";
	public static final String ZOOM_TO_LIMITS = "Default Zoom to Limits";
	
	/**
	 * The key includes its punctuation, so it must match the registered name character for
	 * character.
	 */
	public static final String SHOW_CONDITIONS = "Read Test Conditions from DTR with COND:name=value,[name=value]...";
	public static final String SHOW_CONFIGURED_CONDITIONS = "Read Test Conditions from DTR with Custom Key Name";
	
	public static final String MERGE_MULTIPLE_OPEN = "Merge Simultaneously Opened Files";
	public static final String MERGE_WAFERS_WHEN_MERGING = "Merge Wafers When Merging Files";
	
	public static final String MAXIMIZE_PLOT_WINDOW = "Maximize Plot Window Size";
	public static final String SORT_TESTS_TEST_ORDER = "Sort Tests By Test Order";
	public static final String FORMAT_UNSCALED_RESULTS = "Display Unscaled Test Results Using Format String";
	public static final String FORMAT_TEST_RESULTS = "Display Scaled Test Results Using Format String";
	public static final String SCALE_TEST_RESULTS = "Display Scaled Test Results";
	public static final String INCLUDE_BIN_COUNT_IN_MAP = "Include Bin Count in Wafer Map";
	public static final String INCLUDE_BIN_PCT_IN_MAP = "Include Bin Percent in Wafer Map";
	public static final String SHOW_BIN_NUMBER_ON_MAP = "Show Bin Number on Wafer Map";
	public static final String SHOW_WAFER_EDGE = "Show Wafer Edge on Wafer Map";
	public static final String SHOW_LARGE_PLOTS = "Show One Plot Per Page";
	public static final String SMALL_PLOT_POINT_SIZE = "Use Small Point Size In Charts";
	public static final String ALLOW_TEST_NUMBER_REUSE = "Allow Multiple Tests Per Number";
	public static final String ALLOW_TEST_NAME_REUSE = "Allow Multiple Tests Per Name";
	public static final String ADD_SEQUENCE_TO_NAME = "Add Sequence to Re-used Test Name";
	public static final String REUSE_TEST_LIMITS = "Allow Multiple Tests Per Number But Share Limits";
	public static final String USE_GMT = "Use UTC Instead of Local Time";
	public static final String INCLUDE_UNITS = "Include Units in Displayed Test Name";
	public static final String USE_UPDATED_LIMITS = "Use Current Limits When Recreating Summaries";
	public static final String FORCE_SUPERSEDE_DUPLICATE_XY = "Force Superseding of Duplicate X/Y Parts";
	public static final String FORCE_SUPERSEDE_DUPLICATE_PARTID = "Force Superseding of Duplicate Partids";
	public static final String PARETO_PER_FILE = "Generate Separate Pareto Per File";
	public static final String SHOW_PARETO_PCT = "Show Pct on Pareto";
	public static final String SHOW_PARETO_COUNT = "Show Count on Pareto";
	public static final String OTHERS_IN_PARETO = "Include Others Category in Paretos";
	public static final String REVERSE_Y = "Reverse Y Axis of Wafer Map";
	public static final String REVERSE_X = "Reverse X Axis of Wafer Map";
	public static final String SHOW_SURROUNDING_GRID = "Show Surrounding Grid on Wafer Map";
	public static final String READ_AND_SAVE_RULES = "Auto Read And Save Filter Rules From File";
	public static final String YIELD_TREND_PER_FILE = "One Point Per File on Yield Trend";
	public static final String USE_PART_AS_X = "Use Partid as X Value in Trend Charts";
	public static final String WAFER_INFO_FROM_DTR = "Read Wafer Info from DTR";
	public static final String MERGE_PROGRAMS = "Merge Programs When Loading Multiple Files";
	public static final String ASSUME_ORIGINAL_MATCH = "Assume Missing Retest Point Matches Original in Kappa";
	public static final String INCLUDE_ONLY_LAST = "Include Only Last Result for Each Test for Each Part";
	
	/**
	 * Listed under both the Tests and the Parametric Results contexts.
	 */
	public static final String SEPARATE_TEST_PER_MPR_PIN = "Make Separate Test Per MPR PIN";
	public static final String ALLOW_VARIABLE_LIMITS = "Allow Variable Limits";
	public static final String INCLUDE_OUT_OF_SEQUENCE_RESULTS = "Include Out Of Sequence Test Results";
	public static final String TEST_TIME_AS_TEST = "Store Part Test Time As Test";
	
	/**
	 * Both names are registered under the Validation context.
	 */
	public static final String EXPECT_UNIT = "Expect Unit for All Tests";
	public static final String EXPECT_ALL_TESTS = "Expect All Tests For Every Passed Unit";
	
// Parametric
	
	public static final String SHOW_FIRST_FAIL_TEST_ONLY = "Show Only First Failed Test";
	/**
	 * Every name in this group is registered under the Parametric Results context in initOptions.
	 */
	public static final String SHOW_PF = "Show PF Per Test";
	public static final String INCLUDE_LIMITS = "Show Limits as First Rows";
	public static final String USE_PART_SEQUENCE = "Use Part Sequence Instead of Part ID";

	public static final String IGNORE_TEST_PLAN_DELIMITER = "Ignore Test Plan Delimiter";
	public static final String INCLUDE_LOT_IN_WAFERID = "Include Lot in Waferid";
	public static final String SHOW_NON_TEST_ROWS_FIRST = "Show Non-Test Rows First in Results by Test";

}

/*
 * Keeps one process-wide table of named options, each starting from a value stored in the user's
 * Preferences, grouped into named context lists and watched by change listeners. The constructor
 * loads fallback properties through reflection, then initOptions registers each built-in option
 * through createOption, which seeds it from Preferences and files it under its context. Reads go
 * through getOption, which tries an option's set value, then its default, then the fallback
 * properties. Writes go through setOption, which persists to Preferences and notifies listeners
 * after releasing the lock. Transient set and unset calls record what they changed so
 * restoreTransientOptions can put it back, and the rule set is loaded lazily.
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

public class NewOptionsManager {
	 /**
	  * Created on the first getInstance call and never reassigned afterwards.
	  */
	 private static NewOptionsManager instance;    // singleton
	   
	   
	   // private constructor prevents others from instantiating us
	   
	   
	   /** 
	    * Return the singleton instance
	    */
	   public static NewOptionsManager getInstance() {

		   // Locking on the class object on every call, not just the first, makes the null check
		   // and the construction atomic, so two threads cannot each build a manager with its own
		   // option table.
		   synchronized (NewOptionsManager.class) {
			if (instance == null) {
		           instance = new NewOptionsManager();
		       }
		}
	       return instance;
	   }

	   
	   /**
	    * Maps each option name to its option. It is a TreeMap set up in initOptions, so getOptions
	    * and logOptions walk names in sorted order.
	    */
	   private Map<String, NewOption>	options;
		/**
		 * Listeners that setOption tells about value changes. Because this is a set, adding the
		 * same listener twice has no extra effect.
		 */
		private HashSet<NewOptionChangeListener> listeners;
		/**
		 * Maps each context name to the option names filed under it, in the order they were
		 * registered. A name is appended every time it is filed, so repeats appear more than once.
		 */
		private Map<String, List<String>> contextOptions = new HashMap<String, List<String>>();
		/**
		 * Cached rule set, filled lazily by getCurrentRules or set directly by setCurrentRules.
		 */
		private spry.model.rules.RuleSet	currentRules = null;
		/**
		 * Preferences node for this class's package. createOption reads each option's starting
		 * value from it, and setOption persists every change to it.
		 */
		private Preferences prefs;

		/**
		 * Fallback values for names that have no registered option. Filled reflectively in the
		 * constructor or by setProps, and null if neither supplied any.
		 */
		private Properties props = null;

		/**
		 * Names that unsetTransientOption turned off and restoreTransientOptions must turn back
		 * on; created on first need.
		 */
		private Set<String> transientOptionsToSet;

		/**
		 * Names that setTransientOption turned on and restoreTransientOptions must turn back off;
		 * created on first need.
		 */
		private Set<String> transientOptionsToUnset;
		/**
		 * Each constant serves both as a key into options and as a Preferences key, so changing a
		 * string orphans any value users already stored under the old one.
		 */
		public static final String	SHOW_ALL_PASSED_SITES	= "Show Tests with 0 Failures";
		public static final String	INCLUDE_SOFT_BIN_IN_SUMMARY	= "Include Soft Bins in Summary";
		public static final String	INCLUDE_HARD_BIN_IN_SUMMARY	= "Include Hard Bins in Summary";
		public static final String	INCLUDE_GOAL_CPK	= "Include Goal Cpk in TestStatsTable When Set";
		public static final String	SHOW_CYCLE_CNT_FOR_FTR	= "Show Cycle Count for FTR";
		public static final String	USE_QRTAG	= "Use QRTAG GDR Entries as Part ID";
		public static final String	USE_PART_TEXT	= "Use Part Text as Part ID";
		public static final String	SHOW_EMPTY_BINS	= "Show Empty Bins";
		public static final String	INCLUDE_HEAD	= "Include Head in Site Description";
		public static final String	INCLUDE_BIN_NAME_IN_DESCRIPTION	= "Include Bin Name in Description";
		public static final String	INCLUDE_LOTS_IN_SUMMARY	= "Include Lots";
		public static final String	SEPARATE_LOTS_BY_STAGE	= "Separate Lots by Test Stage";
		public static final String	INCLUDE_SUBLOTS_IN_SUMMARY	= "Include Sublots";
		public static final String	INCLUDE_SITES_IN_SUMMARY	= "Include Site Results";
		public static final String	INCLUDE_TEST_TABLE_IN_SUMMARY = "Include Test Table in File Summary";
		public static       String	FILE_LOADING = "File Loading";

		public static final String USE_PIN_PHYSICAL_NAME = "Describe Pin With Physical Name";
		public static final String USE_PIN_CHANNEL_NAME = "Describe Pin With Channel Name";
		public static final String USE_PIN_LOGICAL_NAME = "Describe Pin With Logical Name";
		public static final String	CREATE_MISSING_PRR		= "Create Missing PRR";
		public static final String	TRUNCATE_TEST_NAMES		= "Truncate Test Names at First Space";
		public static final String	TRUNCATE_TEST_NAMES_LAST= "Truncate Test Names at Last Space";
		public static final String	ALWAYS_RECREATE_SUMMARIES= "Always Recreate STDF Summary Records";
		public static final String	ZOOM_TO_LIMITS		= "Default Zoom to Limits";
		public static final String	SHOW_CONDITIONS		= "Read Test Conditions from DTR with COND:name=value,[name=value]...";
		public static final String	SHOW_CONFIGURED_CONDITIONS	= "Read Test Conditions from DTR with Custom Key Name";
		public static final String	MERGE_MULTIPLE_OPEN = "Merge Simultaneously Opened Files";
		public static final String	MERGE_WAFERS_WHEN_MERGING = "Merge Wafers When Merging Files";
		public static final String	MAXIMIZE_PLOT_WINDOW = "Maximize Plot Window Size";
		public static final String	SORT_TESTS_TEST_ORDER = "Sort Tests By Test Order";
		public static final String	FORMAT_UNSCALED_RESULTS = "Display Unscaled Test Results Using Format String";
		public static final String	FORMAT_TEST_RESULTS = "Display Scaled Test Results Using Format String";
		public static final String	SCALE_TEST_RESULTS = "Display Scaled Test Results";
		public static final String	HIDE_EMPTY_PARAMETRIC_RESULT_COLUMNS = "Hide Empty Columns In Parametric Results";
		public static final String	INCLUDE_BIN_COUNT_IN_MAP = "Include Bin Count in Wafer Map";
		public static final String	INCLUDE_BIN_PCT_IN_MAP = "Include Bin Percent in Wafer Map";
		public static final String	SHOW_BIN_NUMBER_ON_MAP = "Show Bin Number on Wafer Map";
		public static final String	SHOW_WAFER_EDGE = "Show Wafer Edge on Wafer Map";
		public static final String	SHOW_LARGE_PLOTS = "Show One Plot Per Page";
		public static final String	SMALL_PLOT_POINT_SIZE = "Use Small Point Size In Charts";
		public static final String	ALLOW_TEST_NUMBER_REUSE = "Allow Multiple Tests Per Number";
		public static final String	ALLOW_TEST_NAME_REUSE = "Allow Multiple Tests Per Name";
		public static final String	ADD_SEQUENCE_TO_NAME = "Add Sequence to Re-used Test Name";
		public static final String	REUSE_TEST_LIMITS = "Allow Multiple Tests Per Number But Share Limits";
		public static final String	USE_GMT = "Use UTC Instead of Local Time";
		public static final String	INCLUDE_UNITS = "Include Units in Displayed Test Name";
		public static final String	USE_UPDATED_LIMITS = "Use Current Limits When Recreating Summaries";
		public static final String	FORCE_SUPERSEDE_DUPLICATE_XY = "Force Superseding of Duplicate X/Y Parts";
		public static final String	FORCE_SUPERSEDE_DUPLICATE_PARTID = "Force Superseding of Duplicate Partids";
		public static final String	PARETO_PER_FILE = "Generate Separate Pareto Per File";
		public static final String	SHOW_PARETO_PCT = "Show Pct on Pareto";
		public static final String	SHOW_PARETO_COUNT = "Show Count on Pareto";
		public static final String	OTHERS_IN_PARETO = "Include Others Category in Paretos";
	   public static final String	REVERSE_Y = "Reverse Y Axis of Wafer Map";
	   public static final String	REVERSE_X = "Reverse X Axis of Wafer Map";
		public static final String	SHOW_SURROUNDING_GRID = "Show Surrounding Grid on Wafer Map";
		public static final String	READ_AND_SAVE_RULES = "Auto Read And Save Filter Rules From File";
		public static final String	YIELD_TREND_PER_FILE = "One Point Per File on Yield Trend";
		public static final String	USE_PART_AS_X = "Use Partid as X Value in Trend Charts";
		public static final String	WAFER_INFO_FROM_DTR = "Read Wafer Info from DTR";
		public static final String	MERGE_PROGRAMS = "Merge Programs When Loading Multiple Files";
		public static final String	ASSUME_ORIGINAL_MATCH = "Assume Missing Retest Point Matches Original in Kappa";
		public static final String	INCLUDE_ONLY_LAST = "Include Only Last Result for Each Test for Each Part";
		public static final String	SEPARATE_TEST_PER_MPR_PIN = "Make Separate Test Per MPR PIN";
		public static final String	ALLOW_VARIABLE_LIMITS = "Allow Variable Limits";
		public static final String	INCLUDE_OUT_OF_SEQUENCE_RESULTS = "Include Out Of Sequence Test Results";
		public static final String	TEST_TIME_AS_TEST = "Store Part Test Time As Test";
	   public static final String EXPECT_UNIT	= "Expect Unit for All Tests";
	   public static final String EXPECT_ALL_TESTS	= "Expect All Tests For Every Passed Unit";
	   public static final String SHOW_FIRST_FAIL_TEST_ONLY	= "Show Only First Failed Test";
	   public static final String SHOW_PF	= "Show PF Per Test";
	   public static final String INCLUDE_LIMITS = "Show Limits as First Rows";
	   public static final String USE_PART_SEQUENCE = "Use Part Sequence Instead of Part ID";
	   public static final String IGNORE_TEST_PLAN_DELIMITER = "Ignore Test Plan Delimiter";
	   public static final String INCLUDE_LOT_IN_WAFERID = "Include Lot in Waferid";
	   public static final String SHOW_NON_TEST_ROWS_FIRST = "Show Non-Test Rows First in Results by Test";
	   

	   private  void recheckContexts() {
	   }

	   /**
	    * prefs must be assigned before initOptions runs, because each createOption call reads its
	    * starting value from it.
	    */
	   private NewOptionsManager() {
		   
		   prefs = Preferences.userNodeForPackage(this.getClass());

		   // If spry.ui.QuickEdit is on the classpath, its static getProperties is invoked with no
		   // arguments and the result becomes props. Any exception (class absent, no such method,
		   // a result that is not a Properties) is swallowed and props stays null.
		   try {
			   String appName = "spry.ui.QuickEdit";
		    	   Class<?> qe = Class.forName(appName);
		    	   
		    	   Method m = qe.getMethod("getProperties", (Class [])null);
		    	   if (m != null) {
		    		   props = (Properties) m.invoke(null, (Object [])null);
		    	   }

		   } catch (Exception e) {
		   }

		   listeners = new HashSet<NewOptionChangeListener>();
		   initOptions();
	   }	
		/**
		 * Context name shared by many options below. The field initializer runs before the
		 * constructor body, so initOptions can use it.
		 */
		private final String PARAMETRIC_RESULTS = "Parametric Results";
	   private void initOptions() {
			// Options that setOption later creates for unknown names are added to this same map.
			options = new TreeMap<String, NewOption>();

			createOption(USE_QRTAG, false, "Parts");
			createOption(USE_PART_TEXT, false, "Parts");
			createOption(CREATE_MISSING_PRR, false, "Parts");
			createOption(SHOW_PF, false, PARAMETRIC_RESULTS);
			createOption(IGNORE_TEST_PLAN_DELIMITER, true, PARAMETRIC_RESULTS);
			// This option's own addContext is called here, unlike SEPARATE_TEST_PER_MPR_PIN
			// further down, which is filed under its second context in this manager's
			// contextOptions map through addOptionToContext.
			NewOption inc = createOption(INCLUDE_BIN_NAME_IN_DESCRIPTION, false, "Wafer Bin Map");
			inc.addContext("Charts");
			createOption(SHOW_BIN_NUMBER_ON_MAP, false, "Wafer Bin Map");
			createOption(SHOW_WAFER_EDGE, true, "Wafer Bin Map");
			createOption(MAXIMIZE_PLOT_WINDOW, false, "Charts");
			createOption(SMALL_PLOT_POINT_SIZE, true, "Charts");
			createOption(PARETO_PER_FILE, true, "Charts");
			createOption(SHOW_PARETO_COUNT, true, "Charts");
			createOption(SHOW_PARETO_PCT, false, "Charts");
			createOption(OTHERS_IN_PARETO, false, "Charts");
			createOption(YIELD_TREND_PER_FILE, true, "Charts");
			createOption(USE_PART_AS_X, false, "Charts");
			createOption(INCLUDE_GOAL_CPK, true, "Charts");
 		// If a NoClassDefFoundError is raised inside this block, every option after that point up
 		// to the catch is not registered, and setup continues with the Tests options after the
 		// catch.
 		try {
 			createOption(SORT_TESTS_TEST_ORDER, true, PARAMETRIC_RESULTS);
			createOption(HIDE_EMPTY_PARAMETRIC_RESULT_COLUMNS, false, PARAMETRIC_RESULTS);
			createOption(FORMAT_UNSCALED_RESULTS, false, PARAMETRIC_RESULTS);
			createOption(FORMAT_TEST_RESULTS, false, PARAMETRIC_RESULTS);
			createOption(SCALE_TEST_RESULTS, false, PARAMETRIC_RESULTS);
			createOption(USE_PIN_CHANNEL_NAME, true, PARAMETRIC_RESULTS);
			createOption(USE_PIN_LOGICAL_NAME, false, PARAMETRIC_RESULTS);
			createOption(USE_PIN_PHYSICAL_NAME, false, PARAMETRIC_RESULTS);
			createOption(SHOW_CYCLE_CNT_FOR_FTR, false, PARAMETRIC_RESULTS);
			createOption(USE_PART_SEQUENCE, false, PARAMETRIC_RESULTS);
			createOption(SHOW_NON_TEST_ROWS_FIRST, false, PARAMETRIC_RESULTS);
			createOption(INCLUDE_LOT_IN_WAFERID, true, PARAMETRIC_RESULTS);
			createOption(SHOW_FIRST_FAIL_TEST_ONLY, true, PARAMETRIC_RESULTS);
			createOption(INCLUDE_BIN_COUNT_IN_MAP, false, "Wafer Bin Map");
 			createOption(INCLUDE_BIN_PCT_IN_MAP, false, "Wafer Bin Map");
 			createOption(REVERSE_Y, false, "Wafer Bin Map");
 			createOption(REVERSE_X, false,"Wafer Bin Map");
 			createOption(SHOW_SURROUNDING_GRID, false,"Wafer Bin Map");
 			createOption(SHOW_LARGE_PLOTS, false,"Charts");
 			createOption(ZOOM_TO_LIMITS, false,"Charts");
 			createOption(ASSUME_ORIGINAL_MATCH, true,"Charts");
 			createOption("Use Hard Bin in Summary and Wafer Map", true,"Wafer Bin Map");
 			createOption(SHOW_EMPTY_BINS, true,"File Summary");
 			createOption(INCLUDE_SITES_IN_SUMMARY, true,"File Summary");
 			createOption(INCLUDE_SUBLOTS_IN_SUMMARY, true,"File Summary");
 			createOption(INCLUDE_LOTS_IN_SUMMARY, true,"File Summary");
 			createOption(INCLUDE_TEST_TABLE_IN_SUMMARY, true,"File Summary");
 			createOption(SEPARATE_LOTS_BY_STAGE, false,"File Summary");
 			createOption(INCLUDE_SOFT_BIN_IN_SUMMARY, true,"File Summary");
 			createOption(INCLUDE_HARD_BIN_IN_SUMMARY, false,"File Summary");
 			createOption(INCLUDE_HEAD, false,"File Summary");
 			createOption(INCLUDE_ONLY_LAST, false,"File Summary");
 			// A null context registers the option in the table but files it under no context, so
 			// it appears in getOptions but in no getContextOptionList result.
 			createOption(INCLUDE_OUT_OF_SEQUENCE_RESULTS, false,null);
 			createOption(READ_AND_SAVE_RULES, false,null);
	} catch (NoClassDefFoundError e) {
	}
 			createOption("Include Test Number in Displayed Test Name", true,"Tests");
 			createOption("Include Test Name in Displayed Test Name", true,"Tests");
 			createOption(ADD_SEQUENCE_TO_NAME, false,"Tests");
 			createOption(MERGE_PROGRAMS, true,"Tests");
 			createOption(TEST_TIME_AS_TEST, false,"Tests");
 			NewOption pin = createOption(SEPARATE_TEST_PER_MPR_PIN, true,"Tests");
 			// Already filed under Tests by createOption, this adds it to Parametric Results as
 			// well, so both context lists name it.
 			this.addOptionToContext(pin, PARAMETRIC_RESULTS);
 			createOption("Include Original Results of Retested Parts in Counts", false,"Parts");
 			createOption("Renumber Parts By Index", false,"Parts");
 			createOption("Save All Test Info In Every Record", true, "File Saving");
 			createOption(SHOW_CONDITIONS, false, null);
 			createOption(SHOW_CONFIGURED_CONDITIONS, false, null);
 			createOption(WAFER_INFO_FROM_DTR, false, null);
 			createOption(INCLUDE_LIMITS, false, PARAMETRIC_RESULTS);
 			createOption(ALWAYS_RECREATE_SUMMARIES, false, FILE_LOADING);
 			createOption(MERGE_MULTIPLE_OPEN, false, FILE_LOADING);
 			createOption(MERGE_WAFERS_WHEN_MERGING, true, FILE_LOADING);
 			createOption(ALLOW_TEST_NUMBER_REUSE, true, "Tests");
 			createOption(ALLOW_TEST_NAME_REUSE, true, "Tests");
 			createOption(INCLUDE_UNITS, false, "Tests");
 			createOption(TRUNCATE_TEST_NAMES, false, "Tests");
 			createOption(TRUNCATE_TEST_NAMES_LAST, false, "Tests");
 			createOption(ALLOW_VARIABLE_LIMITS, false, "Tests");
 			createOption(USE_GMT, false, null);
 			createOption(USE_UPDATED_LIMITS, false, "File Summary");
 			createOption(REUSE_TEST_LIMITS, false, "Tests");
 			createOption(FORCE_SUPERSEDE_DUPLICATE_XY, false, "Parts");
 			createOption(FORCE_SUPERSEDE_DUPLICATE_PARTID, false, "Parts");
 			createOption(EXPECT_UNIT, false, "Validation");
 			createOption(EXPECT_ALL_TESTS, true, "Validation");
		}

	   
		/**
		 * Returns the live key set, not a copy, and the lock covers only fetching it. A caller
		 * iterating this while another thread adds a name through setOption can get a
		 * ConcurrentModificationException from the TreeMap iterator.
		 */
		public Iterable<String> getOptions() {
			synchronized (this) {
				return options.keySet();
			}
			
		}
		
		/**
		 * Returns the live values view without taking the lock.
		 */
		public Collection<NewOption> getAllOptions() {
			return options.values();
		}
		
		/**
		 * Lookup order is a registered option's explicitly set value, then its default, then the
		 * raw entry in props. A registered option never falls through to props, even when both of
		 * its values are null.
		 */
		public Object getOption(String name) {
			synchronized (this) {
				NewOption o = options.get(name);
				
				if (o != null) {
					if (o.value != null) {
						return o.value;
					} else {
						return o.defaultValue;
						
					} 
				} 
				
				// props is consulted only for names with no registered option. A Properties lookup
				// returns whatever object was stored, which may be a String rather than a Boolean.
				if (props != null) {
					try {
						
						Object prop = props.get(name);
						if (prop == null) { 
							return null;
						} else {
							return prop;
						}
					} catch (Exception mpe) {
						mpe.printStackTrace();
					}
				}
			}
			
			// Reached when the name is unknown and props is null, or when the props lookup threw.
			return null;
		}
		
		/**
		 * Compares by identity with Boolean.TRUE, so only a Boolean true counts, and a String
		 * "true" from props or from a non-Boolean preference gives false. Autoboxed results of
		 * prefs.getBoolean still match, because Boolean.valueOf returns the cached instance.
		 */
		public boolean optionIsTrue(String name) {
			return getOption(name) == Boolean.TRUE; 
		}
		
		/**
		 * value must be non-null, because it is either unboxed or converted with toString for the
		 * Preferences store.
		 */
		public void setOption (String name, Object value) {
			boolean notify = false;
			NewOption o = null;
			synchronized (this) {

				o = options.get(name);
				if (o == null) {
						// An unknown name becomes a new option with value in both constructor
						// slots and no context, and its creation always counts as a change.
						o = new NewOption(name, value, value, null);	
						options.put(name, o);
						notify = true;
					
				} else {
					Object oldValue = o.value;
					o.value = value;
					// Setting an equal value again notifies no one, so listeners hear only about
					// real changes. Assigning over a null value always notifies.
					if (oldValue == null || ! oldValue.equals(value)) {
						notify = true;
					}
				}
				
				// Every call persists, including transient changes, so a value set by
				// setTransientOption stays stored until restoreTransientOptions writes the old one
				// back.
				if (value instanceof Boolean) {
					prefs.putBoolean(name, (Boolean) value);
				} else {
					prefs.put(name, value.toString());
				}
			}
			// Listeners run after the lock is released, so a listener can call back into this
			// manager without holding up other threads waiting on the monitor.
			if (notify && o != null) {
				notifyListeners(o);
			}
		}

		/**
		 * Iterates a snapshot of the listeners copied under the lock, so a listener may add or
		 * remove listeners during its callback without disturbing this loop.
		 */
		private void notifyListeners(NewOption o) {
			Set<NewOptionChangeListener> oldListeners = null;
			try {
				synchronized (this) {
					oldListeners = new HashSet<NewOptionChangeListener>(listeners);
				}
			} catch (ConcurrentModificationException c) {
				System.out.println("cme");
			}
			if (oldListeners != null) {
				for (NewOptionChangeListener l:oldListeners) {
					l.optionValueChanged(o.name, o.value);
				}
			} 
		}

		/**
		 * Registers a name only once. A second call for an existing name keeps the first option
		 * and its values, but still appends the name to the given context, so it is listed there
		 * again.
		 */
		public NewOption createOption(String name, Object def, String context) {

			synchronized (this) {
				NewOption o = options.get(name);
				if (o == null) {
						// A null default becomes the empty string, so the option is read through
						// prefs.get and comes back as a String.
						if (def == null) {
							def = "";
						}
						Object value;
						// A Boolean default yields a Boolean, either the stored one or the
						// default. Anything else is read back as a String, so an Integer default
						// of 5 comes back as "5".
						if (def instanceof Boolean) {
							value = prefs.getBoolean(name, (Boolean) def);
						} else {
							value = prefs.get(name, def.toString());
						}
						o = new NewOption(name, null, value, context);
						options.put(name, o);
					
				}
				
				if (context != null) {
					addOptionToContext(o, context);
				}
				return o;
			}
		}

		/**
		 * Not synchronized itself. createOption calls it while holding the manager's lock, and
		 * initOptions calls it during construction inside getInstance's class lock.
		 */
		private void addOptionToContext(NewOption o, String context) {
			List<String> contextOptionList = contextOptions.get(context);
			if (contextOptionList == null) {
				contextOptionList = Lists.newArrayList();
				contextOptions.put(context, contextOptionList);
			}
			contextOptionList.add(o.getName());
		}

		/**
		 * Returns the live key set of contextOptions; as with getOptions, the lock covers only
		 * fetching it.
		 */
		public Collection<String> getOptionContexts() {
			synchronized (this) {
				return contextOptions.keySet();
			}
		}

		/**
		 * Returns the manager's own list, not a copy, or null for an unknown context. The keys are
		 * Strings, so only a String argument can match.
		 */
		public List<String> getContextOptionList(Object context) {
			synchronized (this) {
				return contextOptions.get(context);
			}
		}
		
		/**
		 * A null listener is ignored.
		 */
		public void addListener(NewOptionChangeListener o) {
			synchronized (this) {
				if (o != null && ! listeners.contains(o)) {					
					listeners.add(o);
				}
			}
		}
		public void removeListener(NewOptionChangeListener o) {
			synchronized (this) {
				if (o != null) { 					
					listeners.remove(o);
				}
			}
		}
		
		/**
		 * Iterates the table without taking the lock, while getOption locks separately for each
		 * entry. Each logged line has the form name,value, and entries whose effective value is
		 * null are skipped.
		 */
		public void logOptions (final Logger logger) {
			options.entrySet().forEach((e) -> {
				Object o = getOption(e.getKey());
				if (e.getValue() != null && o != null) {
						logger.info(String.format("%s,%s", e.getKey(), o.toString()));
				} 
			});
		}
		

		/**
		 * Changes only the fallback for names that are not registered options; registered options
		 * keep returning their own values.
		 */
		public void setProps(Properties newValue) {
			props  = newValue;
			recheckContexts();
		}

		/**
		 * Turns an option on only if it is not already Boolean true, and records it to be turned
		 * off later. If the option is already on, nothing is recorded, so a restore leaves it on.
		 * Not synchronized.
		 */
		public void setTransientOption(String optionName) {
			boolean oSet = optionIsTrue(optionName);
			if (! oSet) {
				setOption(optionName, Boolean.TRUE);
				if (transientOptionsToUnset == null) {
					transientOptionsToUnset = Sets.newTreeSet();
				}
				transientOptionsToUnset.add(optionName);
			}
			
		}
		/**
		 * Mirror of setTransientOption: turns off an option that is currently Boolean true and
		 * records it to be turned back on at restore.
		 */
		public void unsetTransientOption(String optionName) {
			boolean oSet = optionIsTrue(optionName);
			if (oSet) {
				setOption(optionName, Boolean.FALSE);
				if (transientOptionsToSet == null) {
					transientOptionsToSet = Sets.newTreeSet();
				}
				transientOptionsToSet.add(optionName);
			}
		}

		/**
		 * The options recorded by unsetTransientOption are set back to true before those recorded
		 * by setTransientOption are set back to false. Calling setTransientOption and then
		 * unsetTransientOption on the same option that started off puts it in both sets, so
		 * restoring sets it true and then false, ending at its starting value.
		 */
		public void restoreTransientOptions() {
			if (transientOptionsToSet != null) {
				transientOptionsToSet.forEach(opt -> {
					setOption(opt, Boolean.TRUE);
				});
				transientOptionsToSet.clear();
			}
			if (transientOptionsToUnset != null) {
				transientOptionsToUnset.forEach(opt -> {
					setOption(opt, Boolean.FALSE);
				});
				transientOptionsToUnset.clear();
			}
		}

		/**
		 * Stops getCurrentRules from reading again after a first read that returned null. A later
		 * setCurrentRules(null) does not clear this flag, so no further read happens.
		 */
		private boolean checkedForRules = false;
		/**
		 * Reads the rule set at most once, on demand. A non-null value set earlier through
		 * setCurrentRules skips the read entirely.
		 */
		public spry.model.rules.RuleSet getCurrentRules() {
			if (currentRules == null && ! checkedForRules) {
				setCurrentRules(spry.model.rules.RuleSet.readCurrentRules());
				checkedForRules = true;
			}
			
			return currentRules;
		}

		public void setCurrentRules(spry.model.rules.RuleSet currentRules) {
			this.currentRules = currentRules;
		}
		
		/**
		 * Reads the path from the RuleSet class's package Preferences node, not this manager's
		 * node, and returns null if no path is stored or the file no longer exists.
		 */
		public File getCurrentRulesFile() {
			   Preferences prefs = Preferences.userNodeForPackage(spry.model.rules.RuleSet.class);
			   
			   String ruleKey = prefs.get("RuleSetLoc", null);
			   if (ruleKey != null) {
				   File f = new File (ruleKey);
				   if (f.exists()) {
					   return f;
				   }
			   }
			   return null;
		}

		/**
		 * Only records the absolute path under RuleSetLoc for getCurrentRulesFile; it neither
		 * loads rules nor changes the cached currentRules. A null f throws when getAbsolutePath is
		 * called on it.
		 */
		public void setCurrentRulesFile(File f) {
			System.out.println("set current rules to " + f.getAbsolutePath());
			   Preferences prefs = Preferences.userNodeForPackage(spry.model.rules.RuleSet.class);
			   
			   prefs.put("RuleSetLoc", f.getAbsolutePath());
			
		}
}

/*
 * Presents per-test statistics (counts, yield, quartiles, variance, capability indices, limits and
 * PAT figures) as table rows, one BasicSummary per row. Rows come from a data store's combined
 * summaries, from database rows built through the retrieved-object creator, or from a raw file
 * load when no stored copy with detailed stats exists. The column layout depends on includeFile
 * and the goal Cpk option, and getValue, setValue and isCellEditable all shift the view column by
 * one when the file column is present. Editing a limit recomputes that row's statistics from the
 * stored test results and writes the new capability values and failure count back into the row.
 */
package spry.model.tables;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestContainer;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.FixedStatsSummary;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<BasicSummary<?>>
		  implements TestContainer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the Yield and PAT Yield columns; the static block gives it one to three fraction
	 * digits, so a yield of 0.75 shows as 75.0% in an English locale.
	 */
	public static NumberFormat percentFormat = NumberFormat.getPercentInstance();

	 static
	 {
		 StatSummaryTableModel.percentFormat.setMaximumFractionDigits(3);
		 StatSummaryTableModel.percentFormat.setMinimumFractionDigits(1);
	 }
	
	/** Default column names and column types. The "File" column is left
	 *  out when the file column is not included. */
	
	static String[] fixedColNames	 =	new String[] {
		"File",				// 0
		"Test_Number",		// 1
		"Test_Name",		// 2
		"Tested", 			// 3
		"Failed", 			// 4
		"First Failed", 	// 5
		"Yield", 			// 6
		"Alarms", 			// 7
		"Mean",  	 		// 8
		"Q1", 				// 9
		"Median",  	 		// 10
		"Q3", 				// 11
		"IQR",  	 		// 12
		"Variance",  		// 13
		"Std Deviation",	// 14
		"Cpk",				// 15
		"Cpl",				// 16
		"Cpu",				// 17
		"Min",				// 18
		"Max",				// 19
		"Low Limit",		// 20
		"High Limit",   	// 21
		"Unit",				// 22
		"Low PAT Limit",	// 23
		"High PAT Limit", 	// 24
		"PAT Failed", 		// 25
		"PAT Yield", 		// 26
		"Test_Order"		// 27
	};
	
	/**
	 * Parallel to fixedColNames index by index; makeColumnLists copies both arrays with the same
	 * offsets, so adding a column means adding to both.
	 */
	static Class<?>[] fixedColTypes =	new Class<?>[] {
		String.class, 		// File
		Long.class, 		// Test Number
		String.class, 		// Test Name
		Integer.class, 		// 3
		Integer.class,  	// 4
		Integer.class,  	// 5
		String.class, 		// 6
		Integer.class, 		// 7
		Number.class,  	 	// 8
		Number.class, 		// 9
		Number.class,  	 	// 10
		Number.class,  	// 11
		Number.class,  	 	// 12
		Number.class,	 	// 13
		Number.class,		// Std Dev 14
		Number.class,		// Cpk  15
		Number.class,		// 16
		Number.class,		// 17
		Float.class,		// 18
		Float.class, 		// 19
		Float.class, 		// 20
		Float.class, 		// 21
		String.class, 		// 22
		Float.class, 		// 23
		Float.class, 		// 24
		Integer.class, 		// 25
		String.class, 		// 26
		Integer.class 		// 27
	};

	/**
	 * Row order of the table; getValue, setValue and getRowUnit index straight into this list.
	 */
	private List<BasicSummary<?>> summaries;
	/**
	 * Lazily built by getTests and then kept; makeTest also adds new tests to it once it exists.
	 */
	private Map<Test, BasicSummary<?>> tests;

	/** This is true if the file column is being used. */
	private boolean includeFile				=	false;
	
	private PartResultHolder partResultHolder	=	null;
	
	/**
	 * Read once at construction, then read again on every makeColumnLists call, so the option can
	 * change between layouts.
	 */
	private boolean includeGoalCpk = NewOptionsManager.getInstance().optionIsTrue("Include Goal Cpk in TestStatsTable When Set");

	public StatSummaryTableModel(boolean includeFile)
	{
		super();
		
		this.includeFile = includeFile;
		this.summaries = Lists.newArrayList();
	}

	/**
	 * Leaves includeFile false; column arrays are not built until a setSummaries call runs
	 * makeColumnLists.
	 */
	public StatSummaryTableModel()
	{
		this.dataStore = null;
		this.summaries = Lists.newArrayList();
	}

	/** Returns false if any summary with data and a nonzero variance lacks a valid median. */
	public boolean hasDetailedStats()
	{
		boolean mediansFound = true;
		for (BasicSummary<?> summary : getSummaries())
		{
			// A summary with no data, or with zero or NaN variance, does not need a median, so
			// only summaries with real spread can make this return false.
			if (summary.getN() > 0 && !summary.isMedianValid() &&
				 !Double.isNaN(summary.getVariance()) && summary.getVariance() != 0f)
			{
				mediansFound = false;
				break;
			}
		}
		
		return mediansFound;
	}
	
	public List<BasicSummary<?>> getSummaries()
	{
		return summaries;
	}

	public void setSummaries(List<BasicSummary<?>> summaries)
	{
		this.summaries = summaries;
		// Unlike the collection overload, this neither fills summary groups nor sorts.
		makeColumnLists();
	}

	@Override
	public void setDataStore(RecordBasedDataStore dataStore)
	{
		super.setDataStore(dataStore);
		
		Logger logger = Logger.getLogger("spry.ui");
		logger.fine("Building statistics for all tests for " + dataStore.toString() + "...");
		
		String fileName = null;
		
		// When the file column is shown, the first data file's name becomes the group for
		// summaries that have none.
		if (includeFile)
		{
			if (dataStore.getDataFileCount() > 0)
			{
				fileName = dataStore.getDataFile(0).getStdfFile();
			}
		}
		
		if (dataStore == null || dataStore.getPartResultHolder() == null ||
			dataStore.getPartResultHolder().getBasicSummaryList() == null)
		{
			return;
		}
		
		this.setSummaries(dataStore.getPartResultHolder().getBasicSummaryList().
							getCombinedSummaries().values(), fileName);
		// Set only after the summaries are installed; when the store has no summary list the
		// method returns early and the holder stays as it was.
		this.partResultHolder = dataStore.getPartResultHolder();
	}	

	@SuppressWarnings("unchecked")
	public void setSummaries(Collection<BasicSummary<TesterHeadSite>> sl, String fileName)
	{
		// Works on a new list, so later sorting and additions do not reorder the caller's
		// collection.
		summaries = new ArrayList<BasicSummary<?>>(sl);

		for (BasicSummary<?> summary2 : summaries)
		{
			BasicSummary<String> summary = (BasicSummary<String>) summary2;
			
			// Parametric tests without a valid median get their capability values made here with
			// no sanity limit.
			if (summary.getTest().isParametric() && !summary.isMedianValid())
			{
				summary.makeCapabilities(null);
			}
			
			if ((summary.getSummaryGroup() == null || summary.getSummaryGroup().isEmpty()) && fileName != null)
			{
				summary.setSummaryGroup(fileName);
			}
		}

		this.makeColumnLists();
		// Sorting comes after the column lists are built; sorting only reorders rows, so the
		// layout does not depend on it.
		sortSummaries();
	}

	/** Sorts by test; summaries without a test go last. */
	private void sortSummaries()
	{
		if (summaries == null)
		{
			return;
		}
		
        final Comparator<Test> testSorter = SortUtils.getTestSorter();

        // Null summaries and summaries without a test sort after every summary that has a test;
        // two such rows compare as equal.
        summaries.sort((final BasicSummary<?> first, final BasicSummary<?> second) ->
        {
        	if (first == null || first.getTest() == null)
        	{
        		if (second == null || second.getTest() == null)
        		{
        			return 0;
        		}
        		
        		return 1;
        	}
        	
        	if (second == null || second.getTest() == null)
        	{
        		return -1;
        	}
        	
        	return testSorter.compare(first.getTest(), second.getTest());
        });
	}

	/**
	 * Rebuilds one summary in place from the store's raw results for its test, so edited limits or
	 * a changed part filter are reflected in the statistics.
	 */
	private void recreateSummary(BasicSummary<String> summary, Map<Test, SanityLimit> sanity,
				PartFilter partFilter)
	{
		SanityLimit sanityLimit = null;
		
		if (sanity != null)
		{
			// The sanity map is keyed by test; a test with no entry gets a null limit.
			sanityLimit = sanity.get(summary.getTest());
		}

		if (summary == null)
	    {
	       logger.info("Summary is null");
	    }
	    else if (summary.getTest() == null)
	    {
	       logger.info("Summary test is null");
	    }
	    else if (dataStore == null)
	    {
	       logger.info("Datastore is null");
	    }
	    else if (dataStore.getTestResultHolder() == null)
	    {
	       logger.info("Datastore testresultholder is null");
	    }

	    ResultsForTest<Test,PartInsertion> resultsMap =
	    		dataStore.getTestResultHolder().
	    			getAllResultsForTest(summary.getTest());
		
	    /* This allows the code to get rid of results from
	     * partial filters. */
	    
	    Collection<TestResult> results = 
	    		PartFilter.filterResultsList(resultsMap.getResults(), partFilter);
	    
	    if (results.isEmpty())
	    {
	    	// With no remaining results, only the capabilities are recomputed; the existing
	    	// statistics object is left in place.
	    	summary.makeCapabilities(null);
	    }
	    else
	    {
	    	// A fresh DescriptiveStatistics is installed first so the summarize call starts from
	    	// empty statistics instead of adding to old values.
	    	summary.setStats(new DescriptiveStatistics());
	    	summary = BasicSummary.
		    		summarizeResultsList(summary,
		    			results, summary.getTest(),
						null, true, sanityLimit, null, null);
	    }
		
	    // Re-applies the file name as the group in case the recomputation cleared it.
	    if (includeFile && dataStore.getDataFileCount() > 0)
	    {
	    	summary.setSummaryGroup(dataStore.getDataFile(0).getStdfFile());
	    }			
	}
	
	/**
	 * Returns a new model with the file column whose rows are this model's summaries after the
	 * current view's test filter, each recomputed; it returns null when there are no summaries or
	 * no data store.
	 */
	public StatSummaryTableModel updateAllStats(Map<Test, SanityLimit> sanity)
	{
		if (summaries == null || dataStore == null)
		{
			return null;
		}
		
	    final List<BasicSummary<?>> newSummaries =
	    		Lists.newArrayList();
	    
	    PartFilter partFilter = 
	    	FilterUtils.getCurrentViewPartFilter();
	    
	    Predicate<BasicSummary<?>> testFilter = null;
	    
	    // Any failure while reaching the UI, such as no running application, is swallowed and
	    // leaves testFilter null, so all summaries are kept.
	    try
	    {
		   if (QuickEditApp.getInstance() != null)
		   {
		      if (QuickEditApp.getInstance().getCurrentView() != null)
		      {
		         testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
		      }
		   }
	    }
	    catch (final Throwable t)
	    {
	    	
	    }
	    
	    if (testFilter != null)
	    {
	       // This replaces the model's own list, so rows removed by the test filter are also gone
	       // from this model afterwards.
	       summaries = summaries.stream().filter(testFilter).collect(Collectors.toList());
	    }
	    
	    for (BasicSummary<?> summary2 : summaries)
	    {
	    	@SuppressWarnings("unchecked")
	        BasicSummary<String> summary = (BasicSummary<String>) summary2;
	    	
	    	// The summary object is updated in place, so this model and the returned one share the
	    	// same summary instances.
	    	recreateSummary(summary, sanity, partFilter);
	    	
			newSummaries.add(summary);
		}
	    
	    StatSummaryTableModel newTm =
	    		new StatSummaryTableModel(true);
	    
	    newTm.setSummaries(newSummaries);
	    // Needed because setSummaries with a list does not sort.
	    newTm.sortSummaries();
		return newTm;
	}
	
	public boolean isIncludeFile()
	{
		return includeFile;
	}
	
	public void setGroupName(String groupName)
	{
		// Only renames the header at index 0, which is File when the file column is included and
		// Test_Number otherwise.
		this.columnNames[0] = groupName;
	}
	
    @Override
    public void makeColumnLists()
    {
    	includeGoalCpk = NewOptionsManager.getInstance().
    						optionIsTrue("Include Goal Cpk in TestStatsTable When Set");
    	
    	// For example, with the file column and the goal option on, this is 28 + 2 = 30 columns;
    	// without the file column and with the option off it is 27.
    	int columnCount =
        		includeFile ? fixedColNames.length : fixedColNames.length - 1;
    	
    	if (includeGoalCpk)
    	{
    		columnCount += 2;
    	}
    	
        columnNames = new String[columnCount];
        columnTypes = new Class[columnCount];
         
        // Starting at source index 1 drops File, so every later column moves left by one in the
        // view.
        int index = includeFile ? 0 : 1, newIndex = 0;
        while (index < fixedColNames.length)
        {
        	columnNames[newIndex] = fixedColNames[index];
           	columnTypes[newIndex] = fixedColTypes[index];
           	
           	++index;
           	++newIndex;
        } 
         
        if (includeGoalCpk)
        {   	
	        // The goal columns always take the last two slots; after getValue removes the file
	        // offset they arrive as cases 27 and 28.
	        columnNames[columnCount - 2] = "Low Limit Goal";
	        columnTypes[columnCount - 2] = Double.class;
	        columnNames[columnCount - 1] = "High Limit Goal";
	        columnTypes[columnCount - 1] = Double.class;
        }
    }
    
	public PartResultHolder getPartResultHolder()
	{
		return partResultHolder;
	}

	public void setPartResultHolder(PartResultHolder partResultHolder)
	{
		this.partResultHolder = partResultHolder;
	}

	@Override
	public BasicSummary<?> getRowUnit(int row)
	{
		return summaries.get(row);
	}

	@Override
	public int getRowCount()
	{
		if (summaries == null)
		{
			return 0;
		}
		
		return summaries.size();
	}

	@Override
	public Object getValue(int row, int col)
	{
		// Rows past the end give null instead of an exception; negative rows are not checked.
		if (row >= summaries.size())
		{
			return null;
		}
		
		BasicSummary<?> summary = summaries.get(row);
		
		if (summary == null || summary.getTest() == null)
		{
			return null;
		}
		
		Test test = summary.getTest();
		
		if (includeFile)
		{
			if (col == 0)
			{
				if (summary.getSummaryGroup() == null)
				{
					return "";
				}
				
				return summary.getSummaryGroup().toString();
			}
			
			// From here on col uses the layout without a file column, which the switch cases below
			// follow.
			--col;
		}

		switch (col)
		{
			case 0:
				return test.getNumber();

			case 1:
				return test.getName();

			case 2:
				return summary.getExecutions();

			case 3:
				return summary.getFailures();
				
			case 4:
				return summary.getFirstFailed();
				
			case 5:
			{
				Float fractionFailed = summary.getFractionFailed();
				// For example, a failed fraction of 0.25 gives a yield of 0.75, shown as 75.0%.
				Float yield = fractionFailed != null ? (float) (1 - fractionFailed) : null;
				return yield == null ? null : percentFormat.format(yield);
			}
				
			case 6:
				return summary.getAlarms();

			case 7:
				return summary.getMean();
				
			case 8:
				return summary.isMedianValid() ? summary.getQ1() : null;
				
			case 9:
				return summary.isMedianValid() ? summary.getMedian() : null;
				
			case 10:
				return summary.isMedianValid() ? summary.getQ3() : null;

			case 11:
				return summary.isMedianValid() ? summary.getIqr() : null;

			case 12:
				return summary.getVariance();

			case 13:
				return summary.getStandardDeviation();

			case 14:
			{
				Double cpk = summary.getCpk();
				return cpk != null && !cpk.isNaN() ? summary.getCpk() : null;
			}
				
			case 15:
				return summary.getCpl();

			case 16:
				return summary.getCpu();
				
			case 17:
				// A zero sum with no mean is taken as no data, so Min and Max show blank instead
				// of a placeholder value.
				return (summary.getSum() == 0 && summary.getMean() == null ? 
							null : (Double) summary.getMin());
				
			case 18:
				return (summary.getSum() == 0 && summary.getMean() == null ?
							null : (Double) summary.getMax());
		
			case 19:
				return test.getLowLimit();

			case 20:
				return test.getHighLimit();
			
			case 21:
				return test.getUnit();
				
			case 22:
				return summary.getMinPatLimit();
				
			case 23:
				return summary.getMaxPatLimit();

			case 24:
				return summary.getPatFailed();
				
			case 25:
			{
				Integer patFailed = summary.getPatFailed();
				// For example, 3 PAT failures in 200 executions gives 1 - 0.015 = 0.985, shown as
				// 98.5%; with no executions the cell is blank.
				Float patYield = patFailed != null && summary.getExecutions() > 0 ?
					(float) (1 - (patFailed * 1.0) / summary.getExecutions()) : null;
				return patYield == null ? null : percentFormat.format(patYield);
			}
				
			case 26:
				return test.getIndex();
				
			case 27:
				return summary.getLowGoalLimit();
				
			case 28:
				return summary.getHighGoalLimit();
			
			default:
				// Any column past the last case returns the Test object itself.
				return test;
		}
	}
	
	/**
	 * Cached program used by makeTest to reuse existing test definitions; looked up from the
	 * database at most once by a successful query.
	 */
	private Program program = null;
	private boolean triedProgramRetrieve = false;
	
	private void retrieveProgram(String fileName)
	{
		Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		if (conn == null)
		{
			return;
		}
		
		final String query = "select Program,\"Program Rev\" from lotinsertiontablemodel where \"File Name\"=?";
		
		try (
			    PreparedStatement st = conn.prepareStatement(query);
			  )
		{
			st.setString(1, fileName);
			
    		try (
					 ResultSet rs = st.executeQuery();
	    		)
			{
				// If several rows match the file name, the last row's program and revision win.
				while (rs.next())
				{
					String prog = rs.getString(1);
					program = Program.getProgram(prog, rs.getString(2));
				}
				
				// Reached only when the query succeeds; a missing connection or an SQLException
				// leaves this false, so a later edit of the file column tries again.
				triedProgramRetrieve = true;
			}
		}
		catch (SQLException e)
		{}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void setValue(Object newValue, int row, int col)
	{
		BasicSummary summary = summaries.get(row);
		
		if (summary == null)
		{
			return;
		}
		
		Test test = summary.getTest();
		
		if (includeFile)
		{
			if (col == 0)
			{
				// Setting the file column also tries to look up the program for that file, before
				// the column shift below.
				summary.setSummaryGroup((Comparable) newValue);
				
				if (program == null && !triedProgramRetrieve
						&& newValue != null)
				{
					retrieveProgram(newValue.toString());
				}
			}
			
			// After a file column edit col becomes -1, which no case matches, so nothing else
			// changes.
			--col;
		}
		
		// The literal text Null clears a value, but only from the Test_Name column onward; the
		// test number cannot be cleared this way.
		if (col >= 2 && newValue != null && newValue.equals("Null"))
		{
			newValue = null;
		}
		
		switch (col)
		{
			case 0:
				
				// Number and name create a test only for a row that has none; an existing test's
				// number is never changed here.
				if (test == null)
				{
					makeSummaryTest(summary, (Number) newValue);
				}
				break;
			
			case 1:
				if (test == null)
				{
					makeSummaryTest(summary, (String) newValue);
				}
				else
				{
					test.setName((String) newValue);
				}
				break;
			
			case 2:
				summary.setExecutions(((Number) newValue).intValue());
				break;
			
			case 3:
				summary.setFailures(((Number) newValue).intValue());
				break;
				
			case 4:
				summary.setFirstFailed(((Number) newValue).intValue());
				break;

			case 6:
				summary.setAlarms((Integer) newValue);
				break;

			case 7:
				summary.setArithmeticMean((Double) newValue);
				break;
			
			case 8:
				summary.setQ1((Double) newValue);
				break;
			
			case 9:
				summary.setMedian((Double) newValue);
				break;

			case 10:
				summary.setQ3((Double) newValue);
				break;

			case 12:
				summary.setVariance((Double) newValue);
				break;
			
			case 13:
				summary.setStandardDeviation((Double) newValue);
				break;

			case 14:
				summary.setCpk((Double) newValue);
				break;

			case 15:
				summary.setCpl((Double) newValue);
				break;

			case 16:
				summary.setCpu((Double) newValue);
				break;

			case 17:
				summary.setMin(((Float) newValue).floatValue());
				break;
				
			case 18:
				summary.setMax(((Float) newValue).floatValue());
				break;

			case 19:
				// Low Limit
			case 20:
				// High limit
				if (test != null)
				{
					// Setting the limit alone would leave Cpk and the failure count stale, so the
					// row is recomputed below when a part result holder is present.
					if (col == 19)
					{
						test.setLowLimit((Float) newValue);
					}
					else if (col == 20)
					{
						test.setHighLimit((Float) newValue);
					}
					
					if (partResultHolder != null)
					{
						recreateSummary(summary, null, FilterUtils.
								getCurrentViewPartFilter());
						// setValue subtracts the file offset itself, so the offset is added back
						// to reach columns Cpk, Cpl, Cpu and Failed in this shifted layout.
						int fileOffset = includeFile ? 1 : 0;
						setValue(summary.getCpk(), row, 14 + fileOffset);
						setValue(summary.getCpl(), row, 15 + fileOffset);
						setValue(summary.getCpu(), row, 16 + fileOffset);
						setValue(summary.getFailures(), row, 3 + fileOffset);
					}
				}
			break;

			case 21:
				if (test != null && newValue != null)
				{
					test.setUnit(newValue.toString());
				}
				break;
			
			case 24:
				summary.setPatFailed((Integer) newValue);
				break;
				
			case 26:
				if (test != null)
				{
					test.setIndex((Integer) newValue);
				}
				break;
		}
	}
	
	public BasicSummary<?> getSummary(Test test)
	{
		// Builds the test map on first use; after that only makeTest adds to it.
		getTests();
		return this.tests.get(test);
	}
	
	private void makeTest(BasicSummary<?> bs, Number number, String name)
	{
		if (bs != null)
		{
			// A missing number becomes -1, so tests created from a name alone all share that
			// number.
			long num = number == null ? -1 : number.longValue();
			
			Test t = null;
			
			if (this.program != null)
			{
				// Reuses the program's own test definition when one exists, so rows for the same
				// test share one Test object.
				t = program.getTestList().getTest(num, name, ParametricTest.class, program);
			}
			
			if (t == null)
			{
				// Without a program, or when the lookup finds nothing, a standalone parametric
				// test is made.
				t = new ParametricTest(num, name);
			}
			
			bs.setTest(t);
			
			if (this.tests != null)
			{
				this.tests.put(t, bs);
			}
		}
	}
	
	private void makeSummaryTest(BasicSummary<?> bs, Number number)
	{
		makeTest(bs, number, null);
	}
	
	private void makeSummaryTest(BasicSummary<?> bs, String name)
	{
		makeTest(bs, null, name);
	}
	
	@Override
	public int getKeyColumnCount()
	{
		return 3;
	}
	
	@Override
	public RetrievedObjectCreator<BasicSummary<?>> getRetrievedObjectCreator()
	{
		return new RetrievedObjectCreator<BasicSummary<?>>()
		{
			@Override
			public BasicSummary<?> instantiateNextRow()
			{
				BasicSummary<?> summary;

				// Locks the model so rows created from concurrent retrieval are not added to the
				// list at the same time.
				synchronized (StatSummaryTableModel.this)
				{
					summary = new BasicSummary<>(new FixedStatsSummary());
					summaries.add(summary);
				}
				
				return summary;
			}
		};
	}
	
	public Set<Test> getTests()
	{
		if (this.tests == null)
		{
			// Keyed in a TreeMap, so keys follow Test's natural ordering, and a later summary for
			// an equal test replaces the earlier one.
			this.tests = new TreeMap<Test, BasicSummary<?>>();
			
			if (this.summaries != null)
			{
				for (BasicSummary<?> bs : this.summaries)
				{
					if (bs != null)
					{
						tests.put(bs.getTest(), bs);
					}
				}
			}
		}
		
		return tests.keySet();
	}

	@Override
	public int saveToDb()
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		
		// Removes rows stored for the same file before the base save writes the current ones;
		// skipped when there is no file column or there are no rows.
		if (mgr != null && getRowCount() > 0 && includeFile)
		{
			try
			{
		        DatabaseOutput databaseOutput =
		        		new DatabaseOutput(mgr.getCurrentConnection());
		        
		        StringBuilder sb = new StringBuilder("delete from StatSummaryTableModel ");
		        // Row 0's File value names the file, and single quotes are doubled so the name
		        // fits inside the SQL string literal.
		        sb.append(" where \"File\"='").
		        	append(getValue(0, 0).toString().replaceAll("'", "''")).append("'");
		        
				logger.fine(sb.toString());
				
				if (!databaseOutput.runCommand(sb.toString()))
				{
					logger.fine("Delete failed");
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// On failure the base save is skipped; otherwise 0 is returned no matter what the
				// base save did.
				return -1;
			}
		}
		
		super.saveToDb();
		return 0;
	}
	
	public static StatSummaryTableModel makeForDataStore(RecordBasedDataStore ds)
	{
		logger.fine("Enter");
		StatSummaryTableModel stm = new StatSummaryTableModel(true);
		stm.setDataStore(ds);
		logger.fine("About to save");
		
		// Multi-file stores are not saved, since the delete step keys on one file name.
		if (!(ds instanceof MultiFileDataStore))
		{
			stm.saveToDb();
		}
		
		// Also sets the holder when setDataStore returned early because the store had no summary
		// list.
		stm.setPartResultHolder(ds.getPartResultHolder());
		logger.fine("Exit");
		return stm;
	}	
	
	/**
	 * Tries the stored database rows first and falls back to loading the files themselves when
	 * nothing is stored or, if detailed stats are required, when medians are missing.
	 */
	public static StatSummaryTableModel loadForFiles
			(Collection<DataFile> files, boolean dontBotherLoading,
			boolean needDetailedStats) throws IOException
	{
		StatSummaryTableModel tm = new StatSummaryTableModel(true);
		
        try
        {
	        if (!dontBotherLoading)
	        {
		        DatabaseOutput.loadModelForFiles(files, tm);
	        }
        }
        catch (Exception se)
        {
            // A failed database load is only printed, so the raw file load below still runs.
            se.printStackTrace();
        }
		
        if (tm != null && tm.getRowCount() > 0)
		{
			if (!needDetailedStats || tm.hasDetailedStats())
			{
				tm.sortSummaries();
				return tm;
			}
		}
		
		RecordBasedDataStore ds =
		   DataStoreFactory.getInstance().loadFileList(files);
		
		logger.info("Loading file list");
		
		if (ds != null)
		{
		      if (ds instanceof MultiFileDataStore)
		      {
		         MultiFileDataStore mf = (MultiFileDataStore) ds;

		         if (mf.getDataStores() == null)
		         {
		            return null;
		         }
		         
		         // A multi-file store with one member is unwrapped so the single store is saved
		         // like a plain file; one with no members gives null.
		         if (mf.getDataStores().size() == 1)
		         {
		            ds = mf.getDataStores().get(0);
		         }
		         else
		         {
		            if (mf.getDataStores().isEmpty())
		            {
		               return null;
		            }
		         }
		      }
			
			tm = makeForDataStore(ds);
			
			// Builds the test condition model for the same store alongside the statistics.
			TestConditionTableModel.makeForDataStore(ds);
		}
		else
		{
			logger.info("DS was null");
		}
		
		// When the store failed to load, the database-loaded model is returned, possibly with no
		// rows.
		tm.sortSummaries();
		return tm;
	}

	@Override
	public Test getTest(int rowIndex)
	{
		return getRowUnit(rowIndex).getTest();
	}

	@Override
   public boolean isCellEditable(int row, int col)
   {
      // For example, with the file column, view column 20 becomes 19, the Low Limit; only Low
      // Limit and High Limit can be edited, matching the cases in setValue that recompute the row.
      int modelCol = includeFile ? col - 1 : col;
      if (modelCol != 19 && modelCol != 20)
      {
         return false;
      }

      return true;
   }
}

/*
 * Presents test results as a table with one row per test result of each part, or one row per pin
 * result of multi-pin tests when that option is on. makeColumnLists builds the column names and
 * types: the core columns, optional pin-split columns, then one column per condition name. It also
 * walks the data store's parts and records in partRanges a block of row numbers for each part,
 * sized by that part's qualifying result count. getRowUnit maps a row back to its part through
 * partRanges, builds and caches that part's result list, and picks the entry at the row's offset;
 * getValue then reads column values from that result and its part. makeColumnLists must run before
 * rows are read, because it fills partRanges and clears the per-part cache.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.FlyweightResult;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.reader.stdf.PRR;
import spry.stdf.RecordList;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class PartTestTableModel extends AbstractDataStoreBasedTableModel<TestResult> implements FilterableTableModel {

	/**
	 * Fixed leading columns; getValue switches on their positions 0 to 19, so reordering this
	 * array means reordering those cases and colTypes in makeColumnLists.
	 */
	final static String coreColNames[] = {"Data_File", "Lot id","SubLotid", "Partid", "X_Location", "Y_Location",
			"Test_Site", "Hardware_Bin", "Hardware_Bin_Name", "Software_Bin", "Software_Bin_Name",
			"Part Timestamp", "Part Serial", "Test#", "Test_Name", "Result", "P/F", "Low_Limit","High_Limit","Unit"};
	
	/**
	 * Maps each shown part to a contiguous block of row indexes; getRowCount is its max value and
	 * getRowUnit locates a row's part with find.
	 */
	private IndexRange <PartInsertion> partRanges = new IndexRange<PartInsertion>();
	
	/**
	 * Cache of the expanded result list for the most recently looked-up part, so consecutive rows
	 * of one part reuse it; makeColumnLists resets both fields.
	 */
	private PartInsertion lastPart = null;
  private List<TestResult> resultsForLastPart = null;
  private boolean showConditions = true;
  /**
   * Column index to condition name, filled only for condition columns and keyed from the first
   * index after the core and pin columns.
   */
  private Map<Integer,String> colConditions = null;
  private boolean splitPin = true;
  /**
   * Read once per model; when true, each pin result of a multi-result test counts as its own row.
   */
  private boolean showMprByPin = NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN");

	Logger logger = Logger.getLogger("spry.model.tables");
	/**
	 * Cache of each test's name split into pieces for columns 20 to 22; makeColumnLists does not
	 * clear it.
	 */
	private   Map<Test,String[]>testParts = new HashMap<Test,String[]>();
  /**
   * Tests passing the current view's test filter, or null when no filter applies, in which case
   * every test is shown.
   */
  private Set<Test> tests = null;
	
	public PartTestTableModel () {
		init();		
	}
	
	public PartTestTableModel (RecordBasedDataStore ds) {
		super(ds);		
		init();		
	}
	
	private void init() {
		// Parts that compare equal are further ordered by PRR record number, so two distinct PRR
		// parts with equal keys still occupy separate ranges.
		partRanges.setComparator(new Comparator<PartInsertion>() {
			@Override
			public int compare(PartInsertion a, PartInsertion b) {
				int cmp = a.compareTo(b);
				if (cmp==0 && a instanceof PRR && b instanceof PRR ) {
					return Integer.valueOf(((PRR)a).getRecordNumber()).compareTo(((PRR)b).getRecordNumber());
				} else {
					return cmp;
				}					
			}			
		});
	}

	public  ParametricTestResult getRowUnit() {
		return null;
	}
	
	@Override
	public int getRowCount() {
		return partRanges.getMaxValue();
	}

	@Override
	protected void makeColumnLists() {
		PartFilter partFilter = FilterUtils.getCurrentViewPartFilter();
		Class colTypes[] = {String.class,String.class,String.class,String.class,Short.class,Short.class,Integer.class,
				Bin.class, String.class, Bin.class, String.class,  String.class,   String.class,  Long.class,
				String.class, String.class,   String.class,    String.class, String.class,   String.class
		};
    Predicate<BasicSummary<?>> testFilter=null;
    this.tests = null;
    // Building the filter needs the UI application; a NoClassDefFoundError when it is unavailable
    // leaves tests null, so no test filtering happens.
    try {
      if (QuickEditApp.getInstance()!=null) {
        if ( QuickEditApp.getInstance().getCurrentView()!=null){
          testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
          if (testFilter != null) {
            List<Test> testList =
              dataStore.getTestHolder().getTestList().getTests();
            testList = TestFilter.getDataStoreTestsFromFilter(dataStore,
              testFilter, testList);
            tests = new HashSet<Test>(testList);
          }
        }
      }
    }  catch (NoClassDefFoundError e) {
    }
		int columnCount = coreColNames.length;
    if (splitPin) {
      columnCount += 3;
    }
    boolean addConditionCols = false;

    // Condition columns start after the core and pin columns, e.g. 20 + 3 = 23; names that are
    // null or shorter than two characters get no column, so with VDD and T only VDD is placed, at
    // 23, and columnCount ends at 24.
    if (showConditions && dataStore != null && dataStore.getAllConditionNames()!=null) {
      int index = columnCount;
      columnCount+=dataStore.getAllConditionNames().size();
      addConditionCols = true;
      colConditions=new LinkedHashMap<Integer,String>();
      for (String cond:dataStore.getAllConditionNames()) {
        if (cond == null || cond.length() < 2 ) {
          continue;
        }
        if (cond!=null) {
          colConditions.put(index,cond);
        }
        index++;
      }
      columnCount = index;
    }

		columnNames = new String[columnCount];
		columnTypes = new Class[columnCount];
		int index = 0;
		for (index=0;index<coreColNames.length;index++) {
			columnNames[index] = coreColNames[index];
			columnTypes[index] = colTypes[index];
		}
    if (splitPin) {
      columnNames[index] = "Test_Block";
      columnTypes[index++] = String.class;
      columnNames[index] = "Channel";
      columnTypes[index++] = String.class;
			columnNames[index] = "Pin_Name";
			columnTypes[index++] = String.class;
    }
    if (addConditionCols) {
      for (Map.Entry<Integer,String> condEntry : colConditions.entrySet()) {
        int i = condEntry.getKey();
        columnNames[i] = condEntry.getValue();
        columnTypes[i] = String.class;
      }
    }
		Iterable<PartInsertion> partIter = null;
		partRanges.clear();
		lastPart = null;
		resultsForLastPart = null;
		// With no data store, part holder or part iterable the table keeps its column headers but
		// has zero rows, since partRanges was just cleared.
		if (dataStore==null || dataStore.getPartResultHolder()==null ||
				(partIter = dataStore.getPartResultHolder().getParts())==null ) {
			return;
		}
		for (PartInsertion part:partIter) {
			if (part == null || (partFilter!=null && !partFilter.test(part))) {
				continue;
			}
			int partResultCount = 0;
		  RecordList recordList = part.getPartResultList();
			if (recordList==null) {
				continue;
			}
		  ResultsForTest<PartInsertion,Test> results = recordList.getResults(part);
			if (results ==null) {
				continue;
			}
			// This count must match what getRowUnit builds for the part: with per-pin display a
			// functional test counts once and other tests count each result, e.g. a functional
			// test, a three-pin MPR and a single result give 1 + 3 + 1 = 5 rows.
			if (showMprByPin || tests !=null) {
        // count one row per pin result and/or only the tests passing the test filter
        for (TestResult tr:results.getResults()) {
          if ( tests !=null && !tests.contains(tr.getTest()) ) {
            continue;
          }
          if (showMprByPin) {
            if (tr.getTest() instanceof FunctionalTest) {
              partResultCount++;
            } else {
              partResultCount+=tr.getResultCount();
            }
          } else {
            partResultCount++;
          }
        }
      } else {
				partResultCount = part.getPartResultList().getResults(part).getResults().size();
				
			}
			// Parts with no qualifying results get no range and no rows; a part already in
			// partRanges is not appended again.
			if (partResultCount>0) {
				Pair<Integer,Integer> existing = partRanges.get(part);
				if (existing==null) {
				  partRanges.append(part,partResultCount);
				}
			}
		}
	}

	
	@Override
	public TestResult getRowUnit(int index) {
		// Row-to-part lookup; the result list is rebuilt only when the part differs from lastPart.
		PartInsertion part = partRanges.find(index);
		Integer firstValue = null;
		if (part != null && (lastPart==null || ! lastPart.equals(part))) {
			lastPart = part;
			if (part.getPartResultList()==null) {
			  return null;
      }
		  ResultsForTest<PartInsertion,Test> results = part.getPartResultList().getResults(part);
		  Pair<Integer,Integer> indexes = partRanges.get(part);
      if (indexes == null) {
        return null;
      }
		  // Range width, used only as the initial capacity of the filtered list.
		  int size = indexes.second-indexes.first;
      if (showMprByPin || tests !=null) {
        // one row per pin result and/or only the tests passing the test filter
				resultsForLastPart = new ArrayList<TestResult>(size);
        for (TestResult tr:results.getResults()) {
          if ( tests !=null && !tests.contains(tr.getTest()) ) {
            continue;
          }

          // Single results, or all results when per-pin display is off, go in as they are; a
          // MultipleParametricTest result with several values becomes one FlyweightResult per pin,
          // paired with that pin's test.
          if (!showMprByPin || tr.getResultCount()<2) {
            resultsForLastPart.add(tr);
          } else if ( tr.getResultCount()>1 && tr.getTest() instanceof MultipleParametricTest ) {
            MultipleParametricTest mpt = (MultipleParametricTest)tr.getTest();
            for (int i=0;i<tr.getResultCount();i++) {
              resultsForLastPart.add(new FlyweightResult(tr,tr.getResultN(i),mpt.getPinSpecificTestForRawIndex(i)));
            }
          }
        }
      } else {
				resultsForLastPart = new ArrayList<TestResult>(results.getResults());
      }

		}
		if (resultsForLastPart != null) {
			firstValue = partRanges.getValueStart(part);
			if (firstValue==null) {
				System.out.println("here with null firstValue for " + part);
				return null;
			}
			// Offset into the cached list, e.g. with part ranges starting at 0 and 5, row 7 gives
			// start 5 and offset 2; an offset past the list's end yields null.
			int relativeIndex = index - firstValue;
			if (relativeIndex < resultsForLastPart.size()) {
				return  resultsForLastPart.get(relativeIndex);
			}
		}
		return null;
	}

	@Override
	protected void setValue(Object newValue, int origRow, int origCol) {

	}
	
	@Override
	public PartInsertion getPartInsertion(int row, int col) {
		// Lookup uses only the row; the column is ignored.
		TestResult tr = getRowUnit(row);
		if (tr==null) {
			return null;
		}
		return tr.getPart();
	}

	@Override
	protected Object getValue(int origRow, int col) {
		PartInsertion part = null;
		TestResult tr = getRowUnit(origRow);
		if (tr==null) {
			return null;
		}
		part = tr.getPart();
		if (part==null) {
			return null;
		}
		if (col < coreColNames.length) {
			switch(col) {

			// The lot columns all need the lot insertion and show an empty string without one; the
			// data file column takes the first data file of the insertion's data store.
			case 0: 	case 1:	case 2: {
				LotInsertion li = part.getInsertion ();
				if (li==null) {
					return "";
				}
				if (col==2) {
					return li.getSubLotLabel();
				}
				if (col==0) {
				  return li.getDataStore().getDataFile(0).getName();
        }
				Lot lot = li.getLot();
				return lot==null?"":lot.getLotid();
			}
			case 3:	return part.getId();
			case 4: return part.getXLocation();
			case 5: return part.getYLocation();
			case 6: return part.getHeadSite() == null ? null :part.getHeadSite().getSiteNumber();
			case 7: return part.getHardwareBin();
			case 8: return part.getHardwareBin() == null ? null :part.getHardwareBin().getName();
			case 9: return part.getSoftwareBin();
			case 10: return part.getSoftwareBin() == null ? null :part.getSoftwareBin().getName();
			case 11: return part.getTimestamp();
			case 12: return part.getSerialNumber();
			case 13: return tr.getTest().getNumber();
			case 14: return tr.getTest().toString();
			case 15: return tr.getResultString();
			case 16: 
				// An invalid failure leaves the P/F cell empty rather than showing P or F.
				if (tr.isTestFailedInvalid()) {
					return null;}
				else {
					return	tr.isTestFailed() ? "F" : "P";}
			// Limits are shown as float strings, or null when the test has none.
			case 17: return	tr.getTest().getLowLimit() == null ? null :Float.toString(tr.getTest().getLowLimit().floatValue()); 
			case 18: return tr.getTest().getHighLimit() == null ? null :Float.toString(tr.getTest().getHighLimit().floatValue());
			case 19: return tr.getTest().getUnit();
			}
			return null;
		} else  {
		  // Columns 20 to 22 exist only with splitPin; otherwise any column past the core ones is
		  // a condition column.
		  if (splitPin && col<=22) {
				if (tr.getTest()==null || tr.getTest().getName()==null) {
                					return null;
                				}
				String parts[] = testParts.get(tr.getTest());
	
					if (parts == null) {
					// A name such as BLK CH1 PA<>X splits on whitespace into BLK, CH1 and PA<>X,
					// and the third piece keeps only its text before <>, giving PA.
					parts = tr.getTest().getName().split("\\s+");
					if (parts.length>=3) {
						String chanParts[] = parts[2].split("<>");
						if (chanParts.length<=0 ) { 
							parts[2]=null;
						} else {
							parts[2]=chanParts[0].trim();
						}
					}
					testParts.put(tr.getTest(),parts);
				}
			  // Test_Block is piece 0, column 21 shows piece 2 and column 22 shows piece 1;
			  // missing pieces give null.
			  switch (col) {
			    case 20: return parts.length>0 ? parts[0] : null;
          case 21: return parts.length>2 ? parts[2] : null;
          case 22: return parts.length>1 ? parts[1] : null;
        }
      } else {
        String cond = colConditions.get(col);
        if (cond != null) {
          // Condition values are read from the result's first test condition.
          return tr.getTestConditionN(0).getValue(cond);
        }
      }
			return null;
		}

	}

}

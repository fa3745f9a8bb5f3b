/*
 * Builds a spreadsheet-style table with one row per part insertion and one column per test,
 * preceded by 47 fixed descriptive columns and, when conditions are used, one column per named
 * test condition. makeColumnLists reads the display options, builds a PartTestMatrix from the data
 * store and the current view's part and test filters, and derives the column names, types and
 * first test column. getValue and setValue then turn table coordinates into matrix rows, parts,
 * tests and results. When the limits option is on, five header rows come first, so every data row
 * index is shifted by five. Edits write back into the part, its lot insertion, MIR, WCR or site
 * group records, or its test results.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WCR;
import spry.stdf.FTRResult;
import spry.ui.QuickEditApp;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
	<p>Displays the individual parametric test results stored in a <b>RecordBasedDataStore</b>.</p>
	
	<p>Rows are Parts and Columns are Tests. Some other information such as Lot, Wafer, Bin, Site, Condition, etc,
	are also displayed in the table.</p> 
*/
public class TestResultTableModel2 extends AbstractDataStoreBasedTableModel<PartInsertion> implements TestResultBasedTableModel, FilterableTableModel {

	public static final String NAME = "Parametric Results";

	private static final long serialVersionUID = 1L;

	/**
	 * Number of fixed descriptive columns, set by makeColumnLists and returned as the key column
	 * count; zero until then.
	 */
	private int fixedColumnCount = 0;
	protected boolean useConditions = false;
	/**
	 * When true each test gets a second column holding its pass/fail letter, placed right after
	 * its value column.
	 */
	private boolean usePfCol = false;
	/**
	 * When true the first five rows show test number, name, unit and low and high limits instead
	 * of parts.
	 */
	private boolean includeLimits = false;
	private boolean usePartSequence = false;
	private boolean showFirstFailOnly = false;
	private int conditionCols = 0;
	/**
	 * Index of the first test column: fixed columns plus any condition columns.
	 */
	private int firstTestCol = 0;
	
	private NewOptionsManager optionsManager = NewOptionsManager.getInstance();
	
	/**
	 * Built by makeColumnLists; while it is null, getRowCount reports a single row.
	 */
	private PartTestMatrix matrix = null;
	
	private boolean formatResults = false;
	private boolean scaleResults = false;
	
	private PartFilter partFilter = null;
	private Predicate<BasicSummary<?>> testFilter = null;
	
	/**
	 * Set by makeColumnLists when the first lot insertion has more than 128 sites; then
	 * single-test results are fetched from the data store's result holder instead of the matrix.
	 */
	private boolean useTestBasedResultLookup = false;

	/**
		Create a new TestResultTableModel2 displaying information stored in the specified dataStore.
	*/
	public TestResultTableModel2(RecordBasedDataStore dataStore) throws NullDataStoreException {
		super();
		setDataStore(dataStore);
	}
	
	/**
		Create a new TestResultTableModel2. Before use, it must be set to use 
		a non-null RecordBasedDataStore via {@link #setDataStore(RecordBasedDataStore)}.
	*/
	public TestResultTableModel2() {
		dataStore = null;
	}
	
	@Override
	public int getKeyColumnCount() {
		return fixedColumnCount;
	}
	
	protected PartTestMatrix getPartTestMatrix() {
		// The current view's part filter and test filter are read again on each rebuild and handed
		// to the new matrix.
		partFilter = FilterUtils.getCurrentViewPartFilter();
		
		// If the application class cannot be loaded, the error is swallowed and the test filter
		// keeps its earlier value, null on first use.
		try {
			if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
		} catch (NoClassDefFoundError e) {
			
		}
		
		return new PartTestMatrix(dataStore, true, useConditions, NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN"), testFilter, partFilter);
	}
	
	@Override
	public PartInsertion getPartInsertion(int row, int col) {
		// Each row maps to one part insertion, so the column is ignored.
		return getRowUnit(row);
	}

	@Override
	protected void makeColumnLists() {
		// Keeps includeLimits in step with later changes to that option; toggling it shifts every
		// data row by five without rebuilding the columns.
		optionsManager.addListener((option, value) -> {
			if (option.equals("Show Limits as First Rows")) includeLimits = value.equals(Boolean.TRUE);
		});
		
		formatResults = optionsManager.optionIsTrue("Display Scaled Test Results Using Format String");
		scaleResults = optionsManager.optionIsTrue("Display Scaled Test Results");
		
		// Reset before each rebuild; the condition-column branch below runs only if
		// getPartTestMatrix turns it on.
		useConditions = false;
		usePfCol = NewOptionsManager.getInstance().getOption("Show PF Per Test").equals(Boolean.TRUE);
		includeLimits = NewOptionsManager.getInstance().getOption("Show Limits as First Rows").equals(Boolean.TRUE);
		usePartSequence = NewOptionsManager.getInstance().optionIsTrue("Use Part Sequence Instead of Part ID");
		showFirstFailOnly = NewOptionsManager.getInstance().optionIsTrue("Show Only First Failed Test");
		
		matrix = getPartTestMatrix();
		
		// Insertion order of this map is the column order, and getValue and setValue rely on these
		// exact indices, from Lot id at 0 to Tests Failed Count at 46.
		LinkedHashMap<String, Class<?>> fixedCols = new LinkedHashMap<>();
		
		fixedCols.put("Lot id", String.class);
		fixedCols.put("SubLotid", String.class);
		fixedCols.put("Waferid", String.class); //row type: Part
		fixedCols.put(usePartSequence ? "Part_Sequence" : "Partid", String.class);//row type: Part
		fixedCols.put("X_Location", Short.class);
		fixedCols.put("Y_Location", Short.class);
		fixedCols.put("Test_Head", Integer.class);
		fixedCols.put("Test_Site", Integer.class);
		fixedCols.put("Hardware_Bin", Integer.class);
		fixedCols.put("Hardware_Bin_Name", String.class);
		fixedCols.put("Software_Bin", Integer.class);
		fixedCols.put("Software_Bin_Name", String.class);
		fixedCols.put("Device", String.class);//row type: Lot
		fixedCols.put("Device_Rev", String.class);//row type: Lot
		fixedCols.put("Test_Type", String.class);//row type: Lot
		fixedCols.put("Package", String.class);//row type: Lot
		fixedCols.put("Foundry", String.class);
		fixedCols.put("Program", String.class);//row type: Lot
		fixedCols.put("Program_Rev", String.class);//row type: Lot
		fixedCols.put("Temperature", String.class);//row type: Lot
		fixedCols.put("Test_Code", String.class);//row type: Lot
		fixedCols.put("Operator", String.class);//row type: Lot
		fixedCols.put("Tester", String.class);//row type: Lot
		fixedCols.put("Tester_Type", String.class);//row type: Lot
		fixedCols.put("Station", Short.class);//row type: Lot
		fixedCols.put("User Text", String.class);//row type: Lot
		fixedCols.put("Spec_Name", String.class);//row type: Lot
		fixedCols.put("Handler", String.class);
		fixedCols.put("Load_Board", String.class);
		fixedCols.put("Contactor", String.class);
		fixedCols.put("Probe_System", String.class);
		fixedCols.put("Probe_Card", String.class);
		fixedCols.put("Flat", String.class);
		fixedCols.put("Die_Length", Float.class);
		fixedCols.put("Die_Width", Float.class);
		fixedCols.put("Setup Time", String.class);
		fixedCols.put("Start Date", String.class);
		fixedCols.put("Wafer Start Date", String.class);
		fixedCols.put("End Date", String.class);
		fixedCols.put("Test_Time", Long.class);
		fixedCols.put("Part Text", String.class);
		fixedCols.put("Part Passed", String.class);
		fixedCols.put("Max Site", Integer.class);
		fixedCols.put("Retest", String.class);
		fixedCols.put("Tests_Performed", Integer.class);
		// Either way one column occupies index 45, so later indices do not move.
		if (showFirstFailOnly) {
			fixedCols.put("First_Failed_Test", String.class);
		} else fixedCols.put("Tests_Failed", String.class);
		fixedCols.put("Tests Failed Count", Integer.class);
		
		// Always 47 here, since each put adds a distinct key.
		fixedColumnCount = fixedCols.size();
		int columnCount = fixedCols.size();
		
		List<String> conditionNames = null;
		
		if (useConditions) {
			// Null or empty condition names get no column.
			Set<String> allCondNameSet = dataStore.getAllConditionNames();
			conditionNames = new ArrayList<>(allCondNameSet.size());
			for (String n : allCondNameSet) {
				if (n != null && !n.equals("")) conditionNames.add(n);
			}
			conditionCols = conditionNames.size();
			columnCount += conditionCols;
			firstTestCol = fixedColumnCount + conditionCols;
		} else firstTestCol = fixedColumnCount;
		
		String[] testColNames = matrix.getColNames();
		columnCount += testColNames.length;
		// With PF columns each test takes two columns, so 3 tests add 6 columns.
		if (usePfCol) columnCount += testColNames.length;
		
		String []newColumnNames = new String[columnCount];
		Class<?>[] newColumnTypes = new Class<?>[columnCount];
		
		int index = 0;
		for (String col : fixedCols.keySet()) {
			newColumnNames[index] = col;
			newColumnTypes[index] = fixedCols.get(col);
			index++;
		}
		
		if (conditionNames != null) {
			for (String conditionName : conditionNames) {
				newColumnNames[index] = conditionName;
				newColumnTypes[index ++] = String.class;
			}
		}
		
		// Fills test columns in order, advancing testIndex only on value columns; a PF column
		// takes the name of the test just placed before it. With firstTestCol 47 and tests A and B
		// plus PF columns: 47 is A, 48 PFA, 49 B, 50 PFB.
		int testIndex = 0;
		for (; index < columnCount; index++) {
			if (isColPF(index)) {
				newColumnNames[index] = new StringBuilder("PF").append(testColNames[testIndex - 1]).toString();
				newColumnTypes[index] = String.class;
			} else {
				newColumnNames[index] = testColNames[testIndex];
				// Object type because a cell may hold a TestResult, a result string or a pass/fail
				// digit.
				newColumnTypes[index] = Object.class;
				testIndex++;
			}
		}
		
		columnNames = newColumnNames;
		columnTypes = newColumnTypes;
		
		// Only the first lot insertion's site count decides the lookup mode; with no insertions
		// the previous setting is kept.
		if (dataStore.getLotInsertions() != null && !dataStore.getLotInsertions().isEmpty()) {
			int siteCount = dataStore.getLotInsertions().get(0).getSites().size();
			useTestBasedResultLookup = siteCount > 128;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Every cell reports editable; setValue itself ignores read-only columns and limit rows.
		return true;
	}

	
	@Override
	public int getRowCount() {
		if (matrix == null) return 1;
		// Five extra rows hold the limit header when includeLimits is on.
		return matrix.getRowCount() + (includeLimits ? 5 : 0);
	}
	
	private int getTestCol(int col) {
		int testIndex = col - firstTestCol;
		if (usePfCol) {
			// The value and PF columns of a test share one index: offsets 0 and 1 give test 0,
			// offsets 2 and 3 give test 1.
			return (int) Math.floor(testIndex / 2);
		} else return testIndex;
	}
	
	public boolean isColPF(int col) {
		if (usePfCol) {
			// With PF columns, even offsets from firstTestCol are value columns and odd offsets
			// are PF columns; callers here pass only columns at or after firstTestCol.
			if ((col - firstTestCol) % 2 == 0) return false;
			return true;
		} else return false;
	}

	@Override
	public PartInsertion getRowUnit(int row) {
		// Limit header rows map to no part, so they return null.
		if (includeLimits) row -= 5;
		if (row < 0) return null;
		if (row >= this.getRowCount()) return null;
		return matrix.getPart(row);
	}
	
	private MIR getMir(PartInsertion part) {
		StdfLotInsertion insertion = null;
		MIR mir = null;
		// MIR data is read only from STDF insertions; any other insertion type yields null.
		if (part.getInsertion() != null && part.getInsertion() instanceof StdfLotInsertion) {
			insertion = (StdfLotInsertion) part.getInsertion();
			mir = insertion.getMir();
		}
		
		return mir;
	}
	
	protected int getAdjustedRow(int row) {
		int adjustedRow = row;
		//the first five rows hold the test limits
		if (includeLimits) adjustedRow -= 5;
		return adjustedRow;
	}

	@Override
	protected Object getValue(int row, int column) {
		try {
			
		int adjustedRow = getAdjustedRow(row);
		// Negative adjusted rows are the five limit rows, answered from the raw row index 0 to 4.
		if (adjustedRow < 0) return getLimitRelatedValue(row, column);
		
		PartInsertion part = getRowUnit(row);
		if (part == null) return null;
		
		// Last fixed column index, matching the column order built in makeColumnLists.
		int fixedCols = 46;
		if (column <= fixedCols) {
			// Lot id, SubLotid, Waferid and Test_Type all come from the part's lot insertion, so
			// they share its null check and show an empty string when it is missing.
			if (column <= 2 || column == 14) {
				LotInsertion li = part.getInsertion();
				if (li == null) return "";
				if (column == 1) return li.getSubLotLabel();
				else if (column == 2) return StringUtils.getWaferStr(part);
				else if (column == 14) return li == null ? "" : li.getTestType();
				else {
					Lot lot = li.getLot();
					return lot == null ? "" : lot.getLotid();
				}
			} else if (column == 3) return usePartSequence ? part.getIndex() : part.getId();
			else if (column == 4) return part.hasValidXY() ? part.getXLocation() : null;
			else if (column == 5) return part.hasValidXY() ? part.getYLocation() : null;
			else if (column == 6) return part.getHead_num();
			else if (column == 7) return part.getSite_num();
			else if (column == 8) {
				if (part.getHardwareBin() != null) return part.getHardwareBin().getNumber();
				else return null;
			} else {
				int effectiveCol = column;
				if (effectiveCol == 9) {
					//hardware bin name
					if (part.getHardwareBin() == null) return null;
					return part.getHardwareBin().getName();
				} else if (effectiveCol == 10) {
					//software bin number
					if (part.getSoftwareBin() != null) return part.getSoftwareBin().getNumber();
					else return null;
				} else if (effectiveCol == 11) {
					//software bin name
					if (part.getSoftwareBin() != null) return part.getSoftwareBin().getName();
					else return null;
				} else if (column >= 12 && column <= 26) {
					// Columns 12 to 26 except 14 read MIR fields; Test_Type at 14 was already
					// answered above.
					MIR mir = getMir(part);
					if (mir == null) return null;
					
					switch (column) {
						case 12:
							return mir.getPart_typ();
						case 13:
							return mir.getDsgn_rev();
						case 15:
							return mir.getPkg_typ();
						case 16:
							return mir.getFacil_id();
						case 17:
							return mir.getJob_nam();
						case 18:
							return mir.getJob_rev();
						case 19:
							return mir.getTst_temp();
						case 20:
							return mir.getTest_cod();
						case 21:
							return mir.getOper_nam();
						case 22:
							return mir.getNode_nam();
						case 23:
							return mir.getTstr_typ();
						case 24:
							return mir.getStat_num();
						case 25:
							return mir.getUser_txt();
						case 26:
							return mir.getSpec_nam();
					}
				} else if (column >= 27 && column <= 31) {
					// Equipment columns 27 to 31 come from the site group of the part's own
					// head-site link.
					TesterHeadSite ths = part.getHeadSite();
					if (ths == null) return null;
					TestSiteGroup siteGroup = ths.getSiteGroup();
					if (siteGroup == null) return null;
					
					switch (column) {
						case 27:
							return siteGroup.getHandler();
						case 28:
							return siteGroup.getLoadBoard();
						case 29:
							return siteGroup.getContactor();
						case 30:
							return siteGroup.getProbeSystem();
						case 31:
							return siteGroup.getProbeCard();
					}
				} else if (column > 31 && column <= 34) {
					if (part.getInsertion() == null || !(part.getInsertion() instanceof StdfLotInsertion))
						return null;
					
					// Flat and die size columns 32 to 34 come from the wafer configuration record;
					// Die_Length reads the die height.
					StdfLotInsertion insertion = (StdfLotInsertion) part.getInsertion();
						WCR wcr = insertion.getWcr();
					if (wcr == null) return null;
					
					switch (column) {
						case 32:
							return wcr.getWf_flat();
						case 33:
							return wcr.getDie_ht();
						case 34:
							return wcr.getDie_wid();
					}
				} else if (column == 35) {
					//setup date time
					if (part.getInsertion() != null) return StringUtils.makeDateTime(part.getInsertion().getSetupTime());
					return null;
				} else if (column == 36) {
					//start date time
					if (part.getInsertion() != null) return StringUtils.makeDateTime(part.getInsertion().getStartTime());
					return null;
				} else if (column == 37) {
					//wafer start date time
					if (part.getWafer() != null && part.getWafer().getStartTime() != null) return StringUtils.makeDateTime(part.getWafer().getStartTime());
					return null;
				} else if (column == 38) {
					//end date time
					if (part.getInsertion() != null) return StringUtils.makeDateTime(part.getInsertion().getFinishTime());
					return null;
				} else if (column == 39) {
					//test time
					return part.getTestTime();
				} else if (column == 40) {
					//part user text
					return part.getComment();
				} else if (column == 41) {
					//part passed?
					if (part.isFailedInvalid()) return null;
					// Part Passed shows T or F, the same letters setValue accepts for column 41.
					return part.isPartFailed() ? "F" : "T";
				} else if (column == 42) {
					//Max Site
					if (part.getInsertion() != null) return part.getInsertion().getMaxSite();
					else return null;
				} else if (column == 43) {
					//if test result for this same part has been marked as retest/superseded
					if (part.isSuperseded()) return "Superseded";
					else if (part.isRetestedPart()) return "Retest";
					else return "Original";
				} else if (column == 44) {
					//Tests Performed
 					return part.getResultCount();
				} else if (column == 45) {
					//Tests failed
 					return StringUtils.getFailedTestsString(part, showFirstFailOnly);
				} else if (column == 46) {
					//Tests failed count
 					return part.getFailedTestCount();
				}
			}
		}
		
		// Reached only for columns past the fixed block, since every fixed column returns above.
		TestConditionSet rowCondition = matrix.getTestConditions(adjustedRow);
		
		// Columns between the fixed block and firstTestCol are condition columns, looked up by
		// column name in the row's condition set.
		if (column < firstTestCol) {
			if (rowCondition == null) return "";
			return rowCondition.getValue(columnNames[column]);
		}
		
		try {
			TestResult result = null;
			//look results up per test when test-based lookup is enabled
			//or when retrieving by column
			if (!useTestBasedResultLookup && !retrievingByColumn) {
				// Default path: the matrix holds results by row and test index.
				result = matrix.getResult(adjustedRow, getTestCol(column));
			} else {
				// In test-based mode, and while retrievingByColumn is set, single tests are
				// fetched for this part from the data store's result holder.
				Test test = matrix.getTest(getTestCol(column));
				if (test instanceof MultipleParametricTest) {
					//multiple parametric tests are looked up through the matrix
					 result = matrix.getResult(adjustedRow, getTestCol(column));
				} else {
					result = dataStore.getTestResultHolder().getResultForPart(matrix.getTest(getTestCol(column)), part);
				}
			}
			if (result == null) return null;
			// PF columns show P or F, or null when the fail flag is invalid.
			if (isColPF(column)) {
				if (result.isTestFailedInvalid()) return null;
				else return result.isTestFailed() ? "F" : "P";
			} else {
				if (result.isCompleteResultNotValid()) return null;
				// A result holding values is returned as the cell object; one with no values falls
				// back to its functional-test string, or to 1 for pass and 0 for fail.
				if (result.getResultCount() > 0) return result;
				else {
					if (result instanceof FTRResult) return ((FTRResult) result).getResultString();
					
					if (result.isTestFailedInvalid()) return null;
					else return result.isTestFailed() ? "0" : "1";
				}
			}
		} catch (NullPointerException n) {
			// A null anywhere in the result lookup yields an empty string cell.
			n.printStackTrace();
			return "";
		}
		
		} catch (OutOfMemoryError o) {
			// Running out of memory while building a cell leaves that cell empty.
			o.printStackTrace();
			return null;
		} catch (NullPointerException n) {
			// NullPointerExceptions outside the result lookup propagate to the caller.
			throw n;
		}
	}
	
	public boolean isUseTestBasedResultLookup() {
		return useTestBasedResultLookup;
	}

	/**
	 * Overrides the mode chosen by makeColumnLists until the next rebuild.
	 */
	public void setUseTestBasedResultLookup(boolean useTestBasedResultLookup) {
		this.useTestBasedResultLookup = useTestBasedResultLookup;
	}

	@Override
	public Test getTest(int row, int col) {
		if (matrix == null || col < firstTestCol) return null;
		// Both the value and PF column of a test map to the same test.
		if (usePfCol) return matrix.getTest((col - firstTestCol) / 2);
		
		return matrix.getTest(col - firstTestCol);
	}

	
	private Object getLimitRelatedValue(int row, int column) {
		// The Waferid column carries the row labels of the limit header.
		if (column == 2) {//test info
			switch (row) {
				case 0:
					return "Test#";
				case 1:
					return "Test_Name";
				case 2:
					return "Unit";
				case 3:
					return "Low_Limit";
				case 4:
					return "High_Limit";
				default:
					return null;
			}
		}
		
		// Other fixed and condition columns are blank in the limit rows.
		if (column < firstTestCol) return null;
		
		Test test = matrix.getTest(getTestCol(column));
		if (test == null) return null;
		
		if (row == 0) return test.getNumber();
		else if (row == 1) return test.getName();
		
		// Unit and limits exist only for parametric tests; other tests show just number and name.
		if (!(test instanceof ParametricTest)) return null;
		ParametricTest pt = (ParametricTest) test;
		
		switch (row) {
			case 2:
				// The unit follows the display mode: the raw unit when neither scaling nor
				// format-string display is on, otherwise the scaled unit.
				return !formatResults && !scaleResults ? test.getUnit() : pt.scaleUnit();
			case 3:
				return pt.formatLowLimit(false);
			case 4:
				return pt.formatHighLimit(false);
			default:
				return null;
		}
	}
	
	public TestConditionSet getRowConditions(int row) {
		// Limit rows have no conditions.
		row = getAdjustedRow(row);
		if (row < 0) return null;
		
		return matrix.getTestConditions(row);
	}
	
	@Override
	protected void setValue(Object newValue, int row, int column) {
		try {
		int adjustedRow = row;
		if (includeLimits) {
			// Limit rows are not editable.
			if (row < 5) return;
			adjustedRow -= 5;
		}
		
		PartInsertion rowUnit = matrix.getPart(adjustedRow);
		if (rowUnit == null) return;
		
		// Bin names, Test_Type and Spec_Name are display only.
		if (column == 9) return; //readonly field
		if (column == 11) return; //readonly field
		if (column == 14 || column == 26) return; //readonly field
		// Renumbering happens once, so each column falls into exactly one branch below; columns
		// from 35 on keep their index.
		if (column == 10) column = 9; //make 10 => 9, streamlined
		else if ((column > 10 && column < 14) || (column > 16 && column < 26)) column -= 2; //make 12-13 and 17-25 => 10-11 and 15-23, streamlined
		else if (column > 14 && column <= 34) column -= 3; //make 15-16 and 27-34 => 12-13 and 24-31, streamlined
		
		// Values are cast to the column types declared in makeColumnLists, such as Short for the X
		// and Y locations and Integer for head, site and bins.
		if (column == 0) rowUnit.getInsertion().getLot().setLotid(newValue.toString());
		else if (column == 1) rowUnit.getInsertion().setSubLotLabel(newValue.toString());
		else if (column == 2) {
			// The wafer id is changed only when the part belongs to a wafer.
			if (rowUnit.getWafer() != null) rowUnit.getWafer().setId(newValue.toString());
		}
		else if (column == 3) rowUnit.setId(newValue.toString());
		else if (column == 4) rowUnit.setXLocation((Short) newValue);
		else if (column == 5) rowUnit.setYLocation((Short) newValue);
		else if (column == 6) rowUnit.setHead_num(((Integer) newValue).shortValue()); 
		else if (column == 7) rowUnit.setSite_num(((Integer) newValue).shortValue()); 
		else if (column == 8) rowUnit.setHardwareBin(rowUnit.getInsertion().getProgram().getBinList().getHardwareBin((Integer) newValue, true));
		else if (column == 9) rowUnit.setSoftwareBin(rowUnit.getInsertion().getProgram().getBinList().getSoftwareBin((Integer) newValue, true));
		else if (column >= 10 && column <= 23) {
			// Compact columns 10 to 23 are MIR fields, from Device at 10 to User Text at 23.
			MIR mir = getMir(rowUnit);
			if (mir == null) return;
			
			switch (column) {
				case 10:
					mir.setPart_typ((String) newValue);
					break;
				case 11:
					mir.setDsgn_rev((String) newValue);
					break;
				case 12:
					mir.setPkg_typ((String) newValue);
					break;
				case 13:
					mir.setFacil_id((String) newValue);
					break;
				case 14:
					mir.setProc_id((String) newValue);
					break;
				case 15:
					mir.setJob_nam((String) newValue);
					break;
				case 16:
					mir.setJob_rev((String) newValue);
					break;
				case 17:
					mir.setTst_temp((String) newValue);
					break;
				case 18:
					mir.setTest_cod((String) newValue);
					break;
				case 19:
					mir.setOper_nam((String) newValue);
					break;
				case 20:
					mir.setNode_nam((String) newValue);
					break;
				case 21:
					mir.setTstr_typ((String) newValue);
					break;
				case 22:
					// Station is set from a Short value, matching its declared column type.
					mir.setStat_num((Short) newValue);
					break;
				case 23:
					mir.setUser_txt((String) newValue);
					break;
			}
		} else if (column >= 24 && column <= 28) {
			// The site group is looked up from the insertion by the part's current head and site
			// numbers, unlike getValue, which uses the part's own head-site link.
			TestSiteGroup siteGroup = rowUnit.getInsertion().getHeadSite(rowUnit.getHead_num(), rowUnit.getSite_num(), false).getSiteGroup();
			if (siteGroup == null) return;
			
			switch (column) {
				case 24:
					// Each equipment edit replaces the entry with a new Equipment built from the
					// typed text.
					siteGroup.setHandler(new Equipment((String) newValue));
					break;
				case 25:
					siteGroup.setLoadBoard(new Equipment((String) newValue));
					break;
				case 26:
					siteGroup.setContactor(new Equipment((String) newValue));
					break;
				case 27:
					siteGroup.setProbeSystem(new Equipment((String) newValue));
					break;
				case 28:
					siteGroup.setProbeCard(new Equipment((String) newValue));
					break;
				}
		} else if (column >= 29 && column <= 31) {
			// Flat and die sizes can be written only for STDF insertions that have a wafer
			// configuration record.
			if (rowUnit.getInsertion() instanceof StdfLotInsertion) {
				StdfLotInsertion insertion = (StdfLotInsertion) rowUnit.getInsertion();
				WCR wcr = insertion.getWcr();
				if (wcr == null) return;
				
				switch (column) {
					case 29:
						wcr.setWf_flat((String) newValue);
						break;
					case 30:
						wcr.setDie_ht((Float) newValue);
						break;
					case 31:
						wcr.setDie_wid((Float) newValue);
						break;
				}
			}
		} else if (column <= 41) {
			// Columns 35 to 41 are unaffected by the renumbering; the wafer start date at 37 has
			// no case and is ignored.
			LotInsertion li = rowUnit.getInsertion();
			switch (column) {
				case 35:
					//setup date time
					if (li != null) li.setSetupTime(StringUtils.parseDateTime((String) newValue));
					return;
				case 36: 
					//start date time
					if (li != null) li.setStartTime(StringUtils.parseDateTime((String) newValue));
					return;
				case 38:
					//end date time
					if (li != null) li.setFinishTime(StringUtils.parseDateTime((String) newValue));
					return;
				// Test time and part text are written only when the part is a PRR record; other
				// parts are left unchanged.
				case 39:
					//test time
					if (rowUnit instanceof PRR) ((PRR) rowUnit).setTest_t((Long) newValue);
					return;
				case 40:
					//part user text
					if (rowUnit instanceof PRR) ((PRR) rowUnit).setPart_txt((String) newValue);
					return;
				// Values other than T or F leave the pass/fail flag as it is.
				case 41:
					//part pass / fail status
					if (newValue.equals("T")) rowUnit.setPartFailed(false);
					else if (newValue.equals("F")) rowUnit.setPartFailed(true);
					return;
				default:
					return;
			}
		} else if (column < fixedColumnCount + conditionCols) return; //readonly fields
		else if (column >= firstTestCol) {
			//handle test results, passing the row conditions when used
			int testCol = getTestCol(column);
			// The test is taken from the existing result in this cell, so a cell without a result
			// leaves the edit unapplied; conditions are passed only when condition columns are in
			// use.
			try {
				Test columnUnit = matrix.getResult(adjustedRow, testCol).getTest();
				rowUnit.changeResult(columnUnit, (String) newValue, useConditions ? matrix.getTestConditions(adjustedRow) : null);
			} catch (NullPointerException n) {}
		}
		
		// Tells listeners this row's cells may have changed.
		fireTableRowsUpdated(row, row);
		
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
		}
	}

	@Override
	public void clear() {
		// Only the matrix is cleared; the column lists stay until the next rebuild.
		if (matrix != null) {
			matrix.clear();
		}
	}
}

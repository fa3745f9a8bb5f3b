/*
 * Presents a site's per-part BtB results as a read-only Swing table that also supplies Excel row
 * highlighting and cell background colors. The constructor lays out every column once, filling the
 * parallel lists relCol (a column's offset within its test group) and colTests (its test, or null
 * for fixed and summary columns), and records where each summary column landed. getValueAt serves
 * thirteen header rows through one helper per row, then one row per site part. For part rows, the
 * column's test and offset choose which field of the part's B2bResult or PartResult to show.
 * Option 2 per-part counts are worked out on demand by calling getValueAt back over the option 2
 * columns.
 */
package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.util.HSSFColor;

import spry.model.Test;
import spry.util.ExcelFormatSource;

public class BtBTableModel implements TableModel, ExcelFormatSource {

  private static final String POTENTIAL = "<< Potential DU";
  private static final String DU = "<< Double Unit";
  private SiteResults results;
  private List<Test> tests;
  private List<Test> colTests=new ArrayList<Test>();
  private Map<String, String> headerValues;
  private boolean fileFailed;
  private Table<Long, String, ConfiguredTest> currentConfiguredTests;
  private NumberFormat pctFormat;
  private List<Test> option1Tests=new ArrayList<Test>();
  private List<Test> option2Tests=new ArrayList<Test>();
  private List<Test> option3Tests=new ArrayList<Test>();
  
  /**
   * Offset of each column within its test's group: 0 to 3 for four-column groups, and 0 for single
   * columns. The three fixed columns get 0, 1 and 2.
   */
  public List<Integer> relCol=new ArrayList<Integer>();
  /**
   * -1 marks a summary column that was not laid out. Since no real column index is negative,
   * equality checks against it never match.
   */
  int firstOption2Col = -1;
  int noTriggerCol = -1;
  int endOption2Col = -1;
  int btbPctCol = -1;
  int doubleUnitCol=-1;
  int dupSerialCol=-1;
  int firstOption3Col = -1;
  int option3PctCol = -1;
  int option3TestedCol = -1;
  int option3FlaggedCol = -1;
  /**
   * These defaults are replaced in the constructor by a real column index, or by -1 when that
   * column is absent.
   */
  private int opt1Failed = 3;
  private int opt2Failed = 4;
  private int opt3Failed = 5;
  private int overallFailed=6;
  /**
   * Bits are indexed by part position (table row minus the header rows), not by table row.
   */
  private BitSet partHasOptionFlag=new BitSet();
  
  
  /**
   * Serial#, HardBin# and Site occupy columns 0 to 2.
   */
  private static final int COLS_BEFORE_TESTS=3;
  
  /**
   * Row indices of the header rows. FORMAT, PROGRAM, LOTID and OPERATOR are also compared with
   * column indices, standing for columns 0, 1, 2 and 4.
   */
  private static final int FORMAT=0;
  private static final int PROGRAM=1;
  private static final int LOTID=2;
  private static final int SUBLOTID=3;
  private static final int OPERATOR=4;
  private static final int COMPUTER=5;
  private static final int DATE=6;
  private static final int LOAD_BOARD=7;
  private static final int MAX_BTB=8;
  private static final int MIN_BTB=9;
  private static final int BTB_RANGE=10;
  private static final int LOW_LIMIT_ROW=11;
  private static final int LAST_COL_HEADER=12;
  private BufferedWriter b2bLog=null;
  
  /**
   * Columns are laid out in this order: fixed columns; option 1 tests at one column each, plus an
   * Opt 1 column if there are any; option 2 tests at four columns each, plus four summaries; the
   * remaining tests; then seven trailing summaries. Example: non-pv configured A, pv configured B
   * and unconfigured C put A at 3, Opt 1 at 4, B at 5-8, summaries at 9-12, C at 13 and trailing
   * columns at 14-20, for 21 in all.
   */
  public BtBTableModel(SiteResults sr, Map<String, String> headerValues,
      boolean fileFailed, Table<Long, String, BtbTestFilterRule> filterRules, Table<Long, String, ConfiguredTest> configuredTests) {
    this.results=sr;
    this.fileFailed=fileFailed;
    tests=Lists.newArrayList();
    tests.addAll(results.getTests());
    // Keyed by number and name because configured tests carry only those two values. Tests with a
    // null name are stored under an empty name so they can still be looked up.
    Table<Long, String, Test> testLookup=HashBasedTable.create();
    for (Test t : results.getTests()) {
      if (t==null){
        System.err.println("Null test found in test list");
        continue;
      }
      if (t.getName()==null){
        System.err.println("Null test name found for test "+t.getNumber()+", using empty name");
        t.setName("");
      }
      testLookup.put(t.getNumber(), t.getName(), t);
    }
    this.headerValues = headerValues;
    pctFormat=NumberFormat.getPercentInstance();
    this.currentConfiguredTests=configuredTests;

    addRelCols(COLS_BEFORE_TESTS, null);
    Set<Test> covered = new HashSet<Test>();
    if (currentConfiguredTests != null&&!currentConfiguredTests.isEmpty()) {
      for (ConfiguredTest ct:currentConfiguredTests.values()) {
        Test t=testLookup.get(ct.getTestNumber(),ct.getTestName());
        if (t==null){
          System.err.format("Did not see configured test %d %s\n", ct.getTestNumber(),ct.getTestName());
          continue;
        }
        covered.add(t);
        // pv tests are only collected here. Their four-column groups are added after every option
        // 1 column and the Opt 1 column.
        if (ct.isPv()) {
          option2Tests.add(t);
        } else {
          option1Tests.add(t);
          addRelCols(1,t);
        }
      }
      if(!option1Tests.isEmpty()){
        opt1Failed=relCol.size();
        addRelCols(1,null);
      }else {
        opt1Failed = -1;
      }
      firstOption2Col = relCol.size();
      for (Test t : option2Tests) {
        addRelCols(4, t);
      }
      // Option 2 summary columns
      noTriggerCol=relCol.size();
      addRelCols(1, null);
      endOption2Col=relCol.size();
      addRelCols(1, null);
      btbPctCol=relCol.size();
      addRelCols(1, null);
      opt2Failed=relCol.size();
      addRelCols(1, null);
      firstOption3Col=relCol.size();
    }else{
      opt1Failed=-1;
      opt2Failed=-1;
    }
    // Tests not matched to any configured test become single option 3 columns when configuration
    // exists, and four-column option 2 groups otherwise.
    for (Test t : tests) {
      if (!covered.contains(t)) {
        if (currentConfiguredTests!=null&&!currentConfiguredTests.isEmpty()) {
          option3Tests.add(t);
          addRelCols(1,t);
        } else {
          option2Tests.add(t);
          addRelCols(4, t);
        }
      }
    }
    // Each trailing summary index is read back as size()-1, right after its own column is
    // appended.
    addRelCols(1,null);
    option3TestedCol=relCol.size()-1;
    addRelCols(1,null);
    option3FlaggedCol=relCol.size()-1;
    addRelCols(1,null);
    option3PctCol=relCol.size()-1;
    addRelCols(1,null);
    opt3Failed=relCol.size()-1;
    addRelCols(1,null);
    dupSerialCol=relCol.size()-1;
    
    addRelCols(1, null);
    overallFailed=relCol.size()-1;
    
    
    addRelCols(1, null);
    doubleUnitCol=relCol.size()-1;
    // Opens in append mode, so log lines pile up across runs. If opening fails, b2bLog stays null.
    File logFile = new File(System.getProperty("java.io.tmpdir"), "b2blog.txt");
    System.out.println("Log is " + logFile.getAbsolutePath());
    try{
      b2bLog=new BufferedWriter(new FileWriter(logFile, true));
    } catch(IOException io){
      io.printStackTrace();
    }
  }

  /**
   * Appends cols columns all tied to t, numbering their offsets 0 to cols-1.
   */
  private void addRelCols(int cols, Test t) {
    for(int i=0; i<cols; i++){
      relCol.add(i);
      colTests.add(t);
    }
  }
  
  
  @Override
  public int getRowCount() {
    // Thirteen header rows (0 to LAST_COL_HEADER) come before one row per site part, so 5 parts
    // give 18 rows.
    return results.getSiteParts().size()+LAST_COL_HEADER+1;
  }

  @Override
  public int getColumnCount() {
    return relCol.size();
  }
  
  @Override
  public String getColumnName(int columnIndex) {
    return "";
  }
  
  /**
   * Column 3 of the first row holds the file verdict. It is PASS when the site has no parts,
   * otherwise DOUBLE UNIT if fileFailed is set and PASS if not.
   */
  private Object getFormat(int columnIndex){
    if(columnIndex==FORMAT)
      return "Spreadsheet:";
    if(columnIndex==PROGRAM)
      return "Format";
    if(columnIndex==3){
      if (results.getSiteParts().isEmpty()){
        return "PASS";
      }
      return fileFailed?"DOUBLE UNIT":"PASS";
    }
    return "";
  }
  
  private Object getTestProgram(int columnIndex){
    if(columnIndex==FORMAT)
      return "Test Program:";
    if(columnIndex==PROGRAM){
      return headerValues.get("PROGRAM");
    }
    return "";
  }
  
  private Object getLotID(int columnIndex){
    if(columnIndex==FORMAT)
      return "Lot ID:";
    if(columnIndex==PROGRAM){
      return headerValues.get("LOTID");
    }
    if(columnIndex==3){
      return "Test Result (Raw Data)";
    }
    return "";
  }
  
  private Object getSubLotID(int columnIndex){
    if(columnIndex==FORMAT)
      return "SubLot ID:";
    if(columnIndex==PROGRAM){
      return headerValues.get("SUBLOTID");
    }
    return "";
  }
  
  private Object getOperator(int columnIndex){
    if(columnIndex==FORMAT)
      return "Operator:";
    if(columnIndex==PROGRAM){
      return headerValues.get("OPERATOR");
    }
    return "";
  }
  
  private Object getComputer(int columnIndex){
    if(columnIndex==FORMAT)
      return "Computer:";
    if(columnIndex==PROGRAM){
      return "";
    }
    
    return "";
  }
  
  private Object getDate(int columnIndex){
    if(columnIndex==FORMAT)
      return "Date:";
    if(columnIndex==PROGRAM){
      return headerValues.get("DATE");
    }
    if(columnIndex<=OPERATOR){
      return "";
    }
    int mod=getTestRelCol(columnIndex);
    if(mod==0)
      return "";
    return "";
  }
  
  private Object getLoadBoard(int columnIndex){
    if(columnIndex==FORMAT)
      return "Load Board:";
    if(columnIndex==PROGRAM){
      return headerValues.get("LOAD_BOARD");
    }
    if(columnIndex<=OPERATOR){
      return "";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==2)
      return "BTB Range";
    
    
    return "";
  }
  
  /**
   * Returns null when the ranges map is missing or the column belongs to no test. The array is
   * read as element 0 range, 1 minimum, 2 maximum by the rows below.
   */
  private float[] getTestRange(int columnIndex) {
    if (results.testRanges==null){
      System.err.println("testRanges is null");
      return null;
    }
    Test test = getColTest(columnIndex);
    if(test==null)
      return null;
    float[] testRange=results.testRanges.get(test);
    return testRange;
  }
  
  /**
   * Row 8. Offset 0 shows the test number, offset 2 shows range element 2, and offset 3 shows the
   * MAX BTB label. Single-column tests only ever have offset 0, so they show just their number.
   */
  private Object getMaxBtb(int columnIndex){
    if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty()){
      return "";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==0){
      Test t = getColTest(columnIndex);
      if(t==null)
        return "";
      return t.getNumber();
    }
    if(mod==1)
      return "";
    if(mod==2){
      float[] testRange = getTestRange(columnIndex);
      return testRange==null?null:testRange[2];
    }
    return "MAX BTB";
  }
  
  /**
   * Row 9 follows the same pattern as row 8, showing the test name and range element 1.
   */
  private Object getMinBtb(int columnIndex){
    if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty()){
      return "";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==0){
      Test t = getColTest(columnIndex);
      if(t==null)
        return "";
      
      return t.getName();
    }
    if(mod==1)
      return "";
    if(mod==2){
      float[] testRange = getTestRange(columnIndex);
      return testRange==null?null:testRange[1];
    }
    return "MIN BTB";
  }
  
  /**
   * Row 10 shows the test's high limit at offset 0, left blank when null, infinite or NaN, and
   * range element 0 at offset 2.
   */
  private Object getBtbRange(int columnIndex){
    if(columnIndex<COLS_BEFORE_TESTS||tests.isEmpty()){
      return "";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==0){
      Test t = getColTest(columnIndex);
      
      if(t==null)
        return "";
      Float lim = t.getHighLimit();
      if(lim==null||lim.isInfinite()||lim.isNaN())
        return "";
      
      return lim;
    }
    if(mod==1)
      return "";
    if(mod==2){
      float[] testRange = getTestRange(columnIndex);
      return testRange==null?null:testRange[0];
    }
    return "BTB Range";
  }
  
  private int getTestRelCol(int columnIndex) {
    return relCol.get(columnIndex);
  }
  
  /**
   * Row 11 puts the total test count in column 1 and the low limit over each offset-0 test column,
   * with the same blanking rule as the high limit.
   */
  private Object getLowLimitRow(int columnIndex){
    if(columnIndex==LOTID)
      return "Total Processed Parameters";
    if(columnIndex==PROGRAM){
      return tests.size();
    }
    if(columnIndex<=OPERATOR){
      return "";
    }
    
    if(tests.isEmpty()){
      return "";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==0){
      Test t = getColTest(columnIndex);
      
      if(t==null)
        return "";
      Float lim = t.getLowLimit();
      if(lim==null||lim.isInfinite()||lim.isNaN())
        return "";
      
      return lim;
    }
    return "";
    
  }
  
  /**
   * Named summary columns are matched before any offset-based label. This lets the Opt and Overall
   * headers show even when there are no tests. Absent columns hold -1 and never match.
   */
  private Object getLastColHeader(int columnIndex){
    if(columnIndex==0){
      return "Serial#";
    }
    if(columnIndex==btbPctCol){
      return "% Opt2 Triggered";
    }
    if(columnIndex==1){
      return "HardBin#";
    }
    if(columnIndex==2){
      return "Site";
    }
    if(columnIndex==opt1Failed)
      return "Opt 1";
    if(columnIndex==opt2Failed)
      return "Opt 2";

    if(columnIndex==opt3Failed)
      return "Opt 3";
    if(columnIndex==overallFailed)
      return "Overall Result";

    if(tests.isEmpty()){
      return "";
    }
    
    if(columnIndex==endOption2Col){
      return "Opt 2 Param";
    }
    if(columnIndex==noTriggerCol){
      return "Opt 2 Num Trigger";
    }
    if(columnIndex==option3TestedCol){
      return "Option 3 Param";
    }
    if(columnIndex==option3FlaggedCol){
      return "Option 3 Flagged";
    }
    if(columnIndex==option3PctCol){
      return "Option 3 Pct Flagged";
    }
    if(columnIndex==dupSerialCol){
      return "Duplicate Serial";
    }
    
    if(columnIndex==doubleUnitCol){
      return "Double Unit";
    }
    
    int mod=getTestRelCol(columnIndex);
    if(mod==0){
      Test t = getColTest(columnIndex);
      if(t==null)
        return "";
      return t.getUnit();
    }
    if(mod==1)
      return "BTB Value";
    if(mod==2)
      return "BTB Range%";
    
    return "Flagged";
  }
  
  /**
   * Returns null for fixed and summary columns, and for every column when there are no tests. An
   * out-of-range index is printed and rethrown.
   */
  private Test getColTest(int columnIndex) {
    if(tests.isEmpty()){
      return null;
    }
    try{
    return colTests.get(columnIndex);
    }catch (IndexOutOfBoundsException i) {
      System.out.println("out of bounds for " + columnIndex);
      throw i;
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return Object.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }
  
  /**
   * A null result gives a blank cell, so parts with no PartResult show empty option columns.
   */
  private String returnPassFail(Boolean value){
    if(value==null)
      return "";
    if(value)
      return "Pass";
    return "Fail";
  }

  /**
   * For part rows, fixed columns are checked first, then per-part summary columns, then test
   * columns by offset: 0 shows the raw result, 1 the BtB value, 2 the value as a fraction of
   * range, and 3 a flag.
   */
  @Override
  public Object getValueAt(int row, int col) {
    if(row==0){
      return getFormat(col);
    }
    if(row==1){
      return getTestProgram(col);
    }
    
    if(row==2){
      return getLotID(col);
    }
    
    if(row==3){
      return getSubLotID(col);
    }
    
    if(row==4){
      return getOperator(col);
    }
    
    if(row==5){
      return getComputer(col);
    }
    
    if(row==6){
      return getDate(col);
    }
    if(row==7){
      return getLoadBoard(col);
    }
    if (row==8)
      return getMaxBtb(col);
    if (row==9)
      return getMinBtb(col);
    
    if (row==10)
      return getBtbRange(col);

    if (row==11)
      return getLowLimitRow(col);
    if (row==LAST_COL_HEADER)
      return getLastColHeader(col);

    
    // origRow is kept because getNumTests and getNumTriggers call getValueAt again and need the
    // table row, while row becomes the part index.
    int origRow = row;
    row-=LAST_COL_HEADER+1;

    if(col==PROGRAM)
      return "1";
    if(col==LOTID)
      return results.site;
    String part = results.getSiteParts().get(row);
    if(col==FORMAT)
      return part;
    PartResult partResult = results.partResults.get(part);
    if (col == opt1Failed) {
      return returnPassFail(partResult==null?null:partResult.opt1Passed);
    }
    if (col == opt2Failed) {
      return returnPassFail(partResult==null?null:partResult.opt2Passed);
    }
    if (col == opt3Failed) {
      return returnPassFail(partResult==null?null:partResult.opt3Passed);
    }
    // Example: 4 option 2 tests with numeric results, one of them triggered, gives 1/4, formatted
    // as 25%. With no numeric results the cell shows NA instead of dividing by zero.
    if (col==btbPctCol) {
      if (partResult!=null){
        int tests=getNumTests(origRow);
        int triggered=getNumTriggers(origRow);
        if (tests==0){
          return "NA";
        }
        double flaggedPct=(double)(1.0*triggered)/tests;
        return pctFormat.format(flaggedPct);
      }
      return "";
    }
    if (col==option3PctCol) {
      if (partResult!=null){
        if (partResult.opt3Tested==0){
          return "NA";
        }
        double flaggedPct=(double)(1.0*partResult.opt3Flagged)/(double)partResult.opt3Tested;
        return pctFormat.format(flaggedPct);
      }
      return "";
    }
    if(col==option3FlaggedCol){
      if (partResult!=null){
        return partResult.opt3Flagged;
      }
      return "";
    }
    if (col==option3TestedCol) {
      if (partResult != null) {
        return partResult.opt3Tested;
      }
      return "";
    }
    if (col==dupSerialCol) {
      if (partResult != null) {
        if (partResult.duplicateSerial) {
          return "YES";
        } else {
          return "NO";
        }
      }
      return "";
    }
    if(col==overallFailed){
      if(partResult==null){
        return "";
      }
      return partResult.isOverallFail()?"FAIL":"PASS";
    }
    
    // A part that has not failed overall falls through this block. Its Double Unit column has no
    // test, so it ends in the "No test found" branch, which logs and returns an empty string.
    if(col==doubleUnitCol){
      if(partResult==null){
        return "";
      }
      if(partResult.isOverallFail()){
        if(partResult.doubleUnit){
          return DU;
        }
        return POTENTIAL;
      }
    }
    
    if(tests.isEmpty()){
      return "";
    }

    Test test = getColTest(col);
    
    if(test==null){
      if (col == endOption2Col) {
        return getNumTests(origRow);
      }
      if (col == noTriggerCol) {
        return getNumTriggers(origRow);
      }
      try {
        b2bLog.write("No test found for column " + col);
        b2bLog.newLine();
      } catch (IOException io) {
        io.printStackTrace();
      }
      
      return "";
    }
    
    // A part with no result for this test gives a null cell.
    B2bResult b2bResult = results.getResult(test, part);
    if(b2bResult==null){
      return null;
    }
    int mod=getTestRelCol(col);
    
    // While reading the raw result, records a flagged configured test against the part's position.
    if(mod==0){
      if(b2bResult.flagged&&b2bResult.configuredTest){
        partHasOptionFlag.set(row);
      }
      return b2bResult.result;
    }

    // Configured tests show no BtB value, and neither do NaN values.
    if(mod==1){
      if(b2bResult.configuredTest || Float.isNaN(b2bResult.b2b)){
        return null;
      }
      return b2bResult.b2b;
    }
    

    // Configured tests report only their flag: 1.0 when flagged, 0.0 otherwise, as Doubles. Other
    // tests are divided by the test's range.
    if (mod == 2 || mod == 3) {
      if (b2bResult.configuredTest) {
        if (b2bResult.flagged) {
          return mod == 2 ? 1. : 1.;
        }
        return mod == 2 ? 0. : 0.;
      }
      if(Float.isNaN(b2bResult.b2b)){
        return null;
      }
      float[] res = results.testRanges.get(test);
      if(res==null)
        return "";
      // A zero range cannot divide, so offset 2 shows NA and offset 3 stays blank.
      if (res[0] == 0f) {
        if(mod==2)
          return "NA";
        return "";
      }
      // Example: a BtB value of 0.5 over a range of 2.0 gives 0.25. With a reject level of 0.3,
      // offset 3 then returns Integer 1.
      float pct=b2bResult.b2b/results.testRanges.get(test)[0];
      if(mod==2)
        return pct;
      return pct <= results.getRejectLevel(test) ? 1 : 0;
    }
    
    try {
      b2bLog.write("No result logic matched for row " + row + " col " + col);
      b2bLog.newLine();
    } catch (IOException io3) {
      io3.printStackTrace();
    }

    return null;
  }
  
  /**
   * Sums offset-3 cells between the Opt 1 column and the Opt 2 Num Trigger column. Only Integer
   * values count, so configured tests' Double flags are skipped. The scan stops before btbPctCol,
   * so calling getValueAt back never reaches this summary again. When opt1Failed is -1 the scan
   * starts at column 0.
   */
  private int getNumTriggers(int row){
    int sum=0;
    for (int i = opt1Failed+1; i < noTriggerCol; i++) {
      if (3 == getTestRelCol(i)) {
      } else {
        continue;
      }
      Object result = getValueAt(row, i);
      if(result==null){
        continue;
      }
      if (result instanceof Integer) {
        Integer trigger=(Integer)result;
        sum+=trigger.intValue();
      }
    }
    return sum;
  }

  /**
   * Counts offset-0 cells in the same column range whose value is a Number. Fixed column 0 holds
   * the part string, so it is never counted.
   */
  private int getNumTests(int row) {
    int tests = 0;
    for (int i = opt1Failed+1; i < noTriggerCol; i++) {
      if (0 == getTestRelCol(i)) {
      } else {
        continue;
      }
      Object result = getValueAt(row, i);
      if (result==null){
        continue;
      }
      if (result instanceof Number) {
        tests++;
      } 
    }
    return tests;
  }
  
  /**
   * The model is read-only and ignores listeners, so it never sends change events.
   */
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

  }

  @Override
  public void addTableModelListener(TableModelListener l) {

  }

  @Override
  public void removeTableModelListener(TableModelListener l) {

  }

  /**
   * Highlights only part rows whose PartResult marks a double unit. Header rows and parts without
   * a result are never highlighted.
   */
  @Override
  public boolean isHighlightRow(int row) {
    if(row<LAST_COL_HEADER+1){
      return false;
    }
    row-=LAST_COL_HEADER+1;
    String part = results.getSiteParts().get(row);
    PartResult partResult = results.partResults.get(part);
    if (partResult!=null&&partResult.doubleUnit){
      return true;
    }
    return false;
  }

  /**
   * Returns -1 for header rows, parts without a result, and any cell not chosen below.
   */
  @Override
  public short getBackgroundColor(int row, int col) {
    if(row<LAST_COL_HEADER+1){
      return -1;
    }
    row-=LAST_COL_HEADER+1;

    String part=results.getSiteParts().get(row);
    PartResult partResult = results.partResults.get(part);
    
    if(partResult==null){
      return -1;
    }

    // For a part that failed overall, colors its Overall Result and Double Unit cells, every
    // option 1 column, and the Duplicate Serial cell when the serial repeats. The color is dark
    // red for a double unit and red otherwise. Without configured tests firstOption2Col is -1, so
    // no test column is colored.
    if (partResult.isOverallFail()&&
        (col == overallFailed
        || col == doubleUnitCol
        || (col>=COLS_BEFORE_TESTS&&col<firstOption2Col)
    		|| (col==dupSerialCol&&partResult.duplicateSerial))) {
    	if (partResult.doubleUnit) {
        return HSSFColor.HSSFColorPredefined.DARK_RED.getIndex();
      } else {
        return HSSFColor.HSSFColorPredefined.RED.getIndex();
      }
    }
    return -1;
  }

}

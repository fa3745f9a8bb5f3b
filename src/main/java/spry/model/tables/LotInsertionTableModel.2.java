package spry.model.tables;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.input.DataFile;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.LotInsertionProxy;
import spry.model.ModeCode;
import spry.model.Program;
import spry.model.TestStep;
import spry.model.TestType;
import spry.model.Wafer;
import spry.model.equipment.Equipment;
import spry.output.RetrievedObjectCreator;
import spry.util.FileUtils;

/**
 * This class is a table which holds values of lot insertions (Rev, percent bad, etc.)
 * Column definitions are constants defined in this class. When someone edits a cell,
 * such as changing the lotid, it'll update the underlying lot insertion in the
 * lot insertion list. If the user wants to save the values out to the database, they'd call
 * the saveToDb method, or in the case of rev and percentbad, the updateInDb()
 * method.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion>{

  private static final long serialVersionUID = 1L;

  /*
   * This static section defines the columns used in this table.
   * This allows the user to perform column operations later in time
   * and gives an idea what columns are supported by the table.
   */
  /** Column for whether each LotInsertion row is included in the selection */
  public static final int INCLUDE_COLUMN = 0;
  /** Column for the lotid for each LotInsertion row*/
  public static final int  LOTID_COLUMN = INCLUDE_COLUMN + 1; // 1
  /** The column for the sublot id for each LotInsertion row*/
  public static final int SUBLOTID_COLUMN = LOTID_COLUMN + 1;
  /** Column for the start time*/
  public static final int INSERTION_START_COLUMN = SUBLOTID_COLUMN + 1; //3
  /** Column for the finish time*/
  public static final int INSERTION_END_COLUMN = INSERTION_START_COLUMN + 1; //4
  /** Column for the containing file on disk */
  public static final int CONTAINING_FILE_COLUMN = INSERTION_END_COLUMN + 1;
  /** Column for the original file */
  public static final int FILE_NAME_COLUMN = CONTAINING_FILE_COLUMN + 1;
  /** Column for the program name */
  public static final int PROGRAM_NAME_COLUMN = FILE_NAME_COLUMN + 1;
  /** Column for the program revision */
  public static final int PROGRAM_REV_COLUMN = PROGRAM_NAME_COLUMN + 1;
  /** Column for the part type */
  public static final int PRODUCT_COLUMN = PROGRAM_REV_COLUMN + 1; // 9
  /** Column for the yield */
  public static final int YIELD_COLUMN = PRODUCT_COLUMN + 1;
  /** Column for the part count (not adjusted for sample test number)*/
  public static final int PART_COUNT_COLUMN = YIELD_COLUMN + 1; 
  /** Column for the good part count (not adjusted) */
  public static final int GOOD_COLUMN = PART_COUNT_COLUMN + 1; 
  /** Column for the test count (not adjusted)*/
  public static final int TEST_COUNT_COLUMN = GOOD_COLUMN + 1; 
  /** Column for the testing tester node*/
  public static final int TESTER_COLUMN = TEST_COUNT_COLUMN + 1  ; // 14
  /** Column for the testing test setup/ testcode */
  public static final int TESTCODE_COLUMN = TESTER_COLUMN + 1;
  /** Column for the file size in bytes*/
  public static final int FILE_SIZE_COLUMN = TESTCODE_COLUMN + 1; // 16
  /** Column for checking whether this file exists */
  public static final int FILE_EXISTS_COLUMN = FILE_SIZE_COLUMN + 1;
  /** Column for the last accessed time */
  public static final int LAST_ACCESSED_COLUMN = FILE_EXISTS_COLUMN + 1;
  /** Column for the user written comment on this file */
  public static final int LABEL_COLUMN = LAST_ACCESSED_COLUMN + 1;
  /** Column for the testing handler */
  public static final int HANDLER_COLUMN = LABEL_COLUMN + 1;
  /** Column for the most failing test */
  public static final int FIRST_TEST_COLUMN = HANDLER_COLUMN + 1;
  /** Column for the second most failing test */
  public static final int SECOND_TEST_COLUMN = FIRST_TEST_COLUMN + 1;
  /** Column for the third most failing test */
  public static final int THIRD_TEST_COLUMN = SECOND_TEST_COLUMN + 1;
  /** Column for the average test time column */
  public static final int AVG_TEST_TIME_COLUMN = THIRD_TEST_COLUMN + 1;
  /** Column for the probe card */
  public static final int PROBE_CARD_COLUMN = AVG_TEST_TIME_COLUMN + 1;
  /** Column for the load board */
  public static final int LOAD_BOARD_COLUMN = PROBE_CARD_COLUMN + 1;
  /** A link to the table of test results */
  public static final int TEST_RESULT_TABLE_COLUMN = LOAD_BOARD_COLUMN + 1;

  /** A unique identifier for the file with the zip suffix removed (if present) **/
  public static final int NORMALIZED_FILE_NAME_COLUMN = TEST_RESULT_TABLE_COLUMN + 1;

  /** Column for the test step */
  public static final int TEST_STEP_COLUMN = NORMALIZED_FILE_NAME_COLUMN + 1;

  /** Column for the test mode code associated with the insertion **/
  public static final int TEST_MODE_COLUMN = TEST_STEP_COLUMN + 1;

  /** Column for the operator associated with the insertion **/
  public static final int OPERATOR_COLUMN = TEST_MODE_COLUMN + 1;

  /** Column for the temp associated with the insertion **/
  public static final int TEMPERATURE_COLUMN = OPERATOR_COLUMN + 1;

  /** Column for the test type associated with the insertion **/
  public static final int TEST_TYPE_COLUMN = TEMPERATURE_COLUMN + 1;

  /** Column for the process id associated with the insertion */
  public static final int PROCESS_COLUMN = TEST_TYPE_COLUMN + 1;

  /** The column names for the table */
  public static Map<Integer, String> colNames = new HashMap<>();

  static
  {
    colNames.put(INCLUDE_COLUMN, "Use File");
    colNames.put(LOTID_COLUMN, "Lotid");
    colNames.put(SUBLOTID_COLUMN, "Sublotid");
    colNames.put(INSERTION_START_COLUMN, "Start Time");
    colNames.put(INSERTION_END_COLUMN, "Finish Time");
    colNames.put(CONTAINING_FILE_COLUMN, "Containing File");
    colNames.put(FILE_NAME_COLUMN, "File Name");
    colNames.put(PROGRAM_NAME_COLUMN, "Program");
    colNames.put(PROGRAM_REV_COLUMN, "Program Rev");
    colNames.put(PRODUCT_COLUMN, "Part Type");
    colNames.put(YIELD_COLUMN, "Yield");
    colNames.put(PART_COUNT_COLUMN, "Parts");
    colNames.put(GOOD_COLUMN, "Good Parts");
    colNames.put(TEST_COUNT_COLUMN, "Tests");
    colNames.put(TESTER_COLUMN, "Tester");
    colNames.put(TESTCODE_COLUMN, "Testcode");
    colNames.put(FILE_SIZE_COLUMN, "File_Size");
    colNames.put(FILE_EXISTS_COLUMN, "File Exists");
    colNames.put(LAST_ACCESSED_COLUMN, "Last Accessed");
    colNames.put(LABEL_COLUMN, "File Desc");
    colNames.put(HANDLER_COLUMN, "Handler");
    colNames.put(FIRST_TEST_COLUMN, "Top Fail Test");
    colNames.put(SECOND_TEST_COLUMN, "Second Fail Test");
    colNames.put(THIRD_TEST_COLUMN, "Third Fail Test");
    colNames.put(AVG_TEST_TIME_COLUMN, "Avg Test Time");
    colNames.put(PROBE_CARD_COLUMN, "Probe Card");
    colNames.put(LOAD_BOARD_COLUMN, "Load Board");
    colNames.put(TEST_RESULT_TABLE_COLUMN, "Test Result File");    
    colNames.put(NORMALIZED_FILE_NAME_COLUMN, "Normalized_File_Name");
    colNames.put(TEST_STEP_COLUMN, "Test_Step");
    // Replaces the name registered above for the average test time column
    colNames.put(AVG_TEST_TIME_COLUMN,"Avg_Test_Time");
    colNames.put(TEST_MODE_COLUMN,"Test_Mode");
    colNames.put(OPERATOR_COLUMN,"Operator");
    colNames.put(TEMPERATURE_COLUMN,"Temp");
    colNames.put(TEST_TYPE_COLUMN,"Type");   
    colNames.put(PROCESS_COLUMN,"Proc_ID");
  }

  private Logger logger = Logger.getLogger("spry.ui");

  /** The actual list of data on the table. */
  private List<LotInsertion> lotInsertionList;

  /** The list of boolean values indicating whether or not the corresponding
   *    row is part of the selection
   */
  private ArrayList<Boolean> includesList;

  /** Table keeping track of which lot insertions have been accessed/used by someone */
  private HashMap<LotInsertion,Date> lastAccessed = new HashMap<LotInsertion,Date>();
  
  /** Keeps track of which lot insertions were duplicates */
  private List<LotInsertion> duplicatesInDb = null;

  @Override
  public void clear()
  {
    if (this.lastAccessed != null)
    {
      this.lastAccessed.clear();
    }

    if (duplicatesInDb != null)
    {
      duplicatesInDb.clear();
    }

    if (this.lotInsertionList != null)
    {
      // Each insertion is cleared as well as the list, and these insertion objects may also be
      // held by whoever supplied the list.
      this.lotInsertionList.forEach(li -> li.clear());
    }

    this.lotInsertionList.clear();

    if (this.includesList != null)
    {
      this.includesList.clear();
    }
  }
  
  /**
   * This is a standard constructor for an empty table.
   */
  public LotInsertionTableModel(){
    super();
    init (null);
  }

  /**
   * This is a more unique constructor which initializes a table
   * model with a particular list of data.
   * @param newList the list of data to initalize for
   */
  public LotInsertionTableModel(List<LotInsertion> newList){
    super();
    init (newList);
  }

  /**
   * This is the internal initialization for this class.
   * @param newList the list that we'll only reference, if not null.
   *  If it's null, we create our own list.
   */
  private void init(List<LotInsertion> newList){
    if(newList == null){
      newList = new ArrayList<LotInsertion>();
    }

    // The given list is referenced, not copied, so the caller and this table share it.
    // setLotInsertionList copies instead.
    this.lotInsertionList =
        (List<LotInsertion>) newList;

    this.includesList = new ArrayList<Boolean>();

    for(int index = 0; index < newList.size(); index++)
    {
      includesList.add(Boolean.FALSE);
    }
  }

  /**
   * This method updates the data model to point at this list for all
   * date refreshes.
   * @param newList the list of data to update for
   */
  public void setLotInsertionList(List<LotInsertion> newList){
    synchronized(this){
      if(newList != null){
        // The new list is copied. Every selection flag is reset to false, one per row, so
        // includesList keeps the same length as the data list.
        this.lotInsertionList = new ArrayList<LotInsertion>(newList);
        includesList.clear();

        for(int index = 0; index < newList.size(); index++)
        {
          includesList.add(Boolean.FALSE);
        }

        this.fireTableDataChanged();
      }
    }
  }

  /**
   * This returns a copy of the list of lot insertions managed by this table.
   * @return the list of lot insertions
   */
  public List<LotInsertion> getLotInsertionList(){
    synchronized(this){
      // A copy is returned, so callers can change it without changing the table's rows. The
      // insertions themselves are shared.
      return new ArrayList<LotInsertion>(this.lotInsertionList);
    }
  }

  /**
   * The rows are reordered based on the provided order. Each entry in the array
   *  is the new row where the corresponding row ought to go.
   * @param newRowOrder The permutation.
   */
  public void reorder(int[] newRowOrder) 
  {
    // TODO Implement lot reordering.
  }
  
  /** Returns the list of duplicate LotInsertions found in the database.
   *  If there are no duplicates, it will be null.
   * 
   * @return The list of duplicates, if any.
   */
  public List<LotInsertion> getDuplicatesInDb()
  {
    // This is null when no duplicates were found, or before the first load from the database.
    return duplicatesInDb;
  }

  @Override
  public int getColumnCount(){
    // The column count is the size of colNames, so column indexes must stay contiguous from 0 and
    // each must have exactly one entry. The second put for the average test time column replaces
    // the first, so the count stays 35 (indexes 0 to 34).
    return colNames.size();
  }

  @Override
  public int getRowCount(){
    synchronized(this){
      return lotInsertionList.size();
    }
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    // Only the selection checkbox and the user comment can be edited. Every other column is
    // read-only in the table.
    boolean rtn = false;

    if (col == LotInsertionTableModel.INCLUDE_COLUMN
        || col == LotInsertionTableModel.LABEL_COLUMN)
    {
      rtn = true;
    }

    return rtn;
  }

  @Override
  public Class<?> getColumnClass(int col){
    Class<?> rtn = null;

    //Based on the column, we'll give back different classes
    switch(col){
    case LotInsertionTableModel.INCLUDE_COLUMN:
      rtn = Boolean.class;
      break;

    case LotInsertionTableModel.LOTID_COLUMN:
    case LotInsertionTableModel.SUBLOTID_COLUMN:
    case LotInsertionTableModel.PROGRAM_NAME_COLUMN:
    case LotInsertionTableModel.PROGRAM_REV_COLUMN:
    case LotInsertionTableModel.PRODUCT_COLUMN:
    case LotInsertionTableModel.TESTER_COLUMN:
    case LotInsertionTableModel.TESTCODE_COLUMN:
    case LotInsertionTableModel.LABEL_COLUMN:
    case LotInsertionTableModel.HANDLER_COLUMN:
    case LotInsertionTableModel.FIRST_TEST_COLUMN:
    case LotInsertionTableModel.SECOND_TEST_COLUMN:
    case LotInsertionTableModel.THIRD_TEST_COLUMN:
    case LotInsertionTableModel.PROBE_CARD_COLUMN:
    case LotInsertionTableModel.LOAD_BOARD_COLUMN:
    case LotInsertionTableModel.NORMALIZED_FILE_NAME_COLUMN:
    case LotInsertionTableModel.TEST_STEP_COLUMN:
    case LotInsertionTableModel.TEST_MODE_COLUMN:
    case LotInsertionTableModel.OPERATOR_COLUMN:
    case LotInsertionTableModel.TEMPERATURE_COLUMN:
    case LotInsertionTableModel.TEST_TYPE_COLUMN:
    case LotInsertionTableModel.PROCESS_COLUMN:
      rtn = String.class;
      break;

    case LotInsertionTableModel.INSERTION_START_COLUMN:
    case LotInsertionTableModel.INSERTION_END_COLUMN:
    case LotInsertionTableModel.LAST_ACCESSED_COLUMN:
      rtn = Date.class;
      break;

    case LotInsertionTableModel.CONTAINING_FILE_COLUMN:
    case LotInsertionTableModel.FILE_NAME_COLUMN:
    case LotInsertionTableModel.TEST_RESULT_TABLE_COLUMN:
      rtn = File.class;
      break;

    case LotInsertionTableModel.YIELD_COLUMN:
      rtn = Float.class;
      break;

    case LotInsertionTableModel.PART_COUNT_COLUMN:
    case LotInsertionTableModel.GOOD_COLUMN:
    case LotInsertionTableModel.TEST_COUNT_COLUMN:
      rtn = Integer.class;
      break;

    case LotInsertionTableModel.FILE_SIZE_COLUMN:
      rtn = Long.class;
      break;

    case LotInsertionTableModel.FILE_EXISTS_COLUMN:
      rtn = Boolean.class;
      break;

    case LotInsertionTableModel.AVG_TEST_TIME_COLUMN:
      rtn = Double.class;
      
    default:
      //keeps null
      break;
    }

    return rtn;
  }

  @Override
  public Object getValue(int row, int col){
    Object rtn = null;

    synchronized(this){

      try{
        // A row past the end returns null. A negative row throws inside the try and also ends up
        // as null.
        if(lotInsertionList.size() <= row){
          return null;
        }

        LotInsertion insertion = lotInsertionList.get(row);
        if(insertion == null){
          return null;
        }

        switch(col){
        // Here we have null checks on getting values. 
        // If a value is null but the null isn't checked,
        // then the editor won't be set properly and nothing will be editable.
        case LotInsertionTableModel.INCLUDE_COLUMN:
          //Here it depends on what's in this list
          if(this.includesList != null && includesList.size() > row && 
          includesList.get(row) != null && includesList.get(row) != Boolean.FALSE)
          {     
            rtn = Boolean.TRUE;
          }

          else
          {
            rtn = Boolean.FALSE;
          }

          break;

        case LotInsertionTableModel.LOTID_COLUMN:
          // We can't return null. The user can't edit it when blank.
          // We can return ""
          if(insertion.getLot() == null){
            // An empty string rather than null keeps the cell editable.
            rtn = "";
          }
          else{
            rtn = insertion.getLot().toString();
          }
          
          break;
          
        case LotInsertionTableModel.SUBLOTID_COLUMN:
          // With no wafers, the sublot label is shown. Otherwise the wafer ids are joined with
          // single spaces, for example wafers 3 and 7 give "3 7". Null wafers are skipped without
          // leaving an extra space.
          if (insertion.getWafers().isEmpty())
          {
            rtn = insertion.getSubLotLabel();
          }
          else
          {
            StringBuffer sublotIds = new StringBuffer();
            int sublotCount = 0;
            for (Wafer value: insertion.getWafers())
            {
              if(value != null)
              {
                if(sublotCount > 0)
                {
                  sublotIds.append(" ");
                }
                sublotIds.append(value.getId());
                sublotCount++;
              }
            }
            rtn = sublotIds.toString();
          }
          break;

        case LotInsertionTableModel.INSERTION_START_COLUMN:
          if(insertion.getStartTime() == null){
            rtn = null;
          }
          else{
            rtn = insertion.getStartTime();
          }

          break;

        case LotInsertionTableModel.INSERTION_END_COLUMN:
          if(insertion.getFinishTime() == null){
            rtn = null;
          }
          else{
            rtn = insertion.getFinishTime();
          }
          break;

        case LotInsertionTableModel.CONTAINING_FILE_COLUMN:
          if (insertion.getSourceFile() == null)
          {
            rtn = null;
          }
          else
          {
            // getCanonicalFile can throw IOException, and a null source file throws here too. The
            // outer catch turns either case into a null cell.
            File sf = insertion.getSourceFile().getSourceFile();
            File newF = new File(sf.getParent(), sf.getName());
            rtn = newF.getCanonicalFile();
          }

          break;

        case LotInsertionTableModel.FILE_NAME_COLUMN:
          if (insertion.getSourceFile() == null)
          {
            rtn = null;
          }

          else if (insertion.getSourceFile().getStdfFile() != null)
          {
            // The stdf file may not exist on disk yet; it is returned either way
            File f = new File(insertion.getSourceFile().getStdfFile());
            if(!f.exists())
            {
              rtn = f;
            }
            else
            {
              rtn = f;
            }
          }
          else
          {
            rtn = insertion.getSourceFile().getSourceFile();
          }

          break;

        case LotInsertionTableModel.PROGRAM_NAME_COLUMN:
          if(insertion.getProgram() == null ){
            rtn = null;
          }
          else{
            rtn = insertion.getProgram().getName();
          }
          break;

        case LotInsertionTableModel.PROGRAM_REV_COLUMN:
          if(insertion.getProgram() == null){
            rtn = null;
          }
          else{
            rtn = insertion.getProgram().getRevision();
          }
          break;

        case LotInsertionTableModel.PRODUCT_COLUMN:
          rtn = insertion.getPartType();
          break;

        case LotInsertionTableModel.YIELD_COLUMN:
          float failPct = insertion.getPercentFailed();
          if(Float.isNaN(failPct)){
            rtn = null;
          }
          else{
            // Yield is the complement of the failed fraction: a failed fraction of 0.25 shows as
            // 0.75. A NaN failed fraction shows as an empty cell instead of NaN.
            rtn = (float)(1.0 - failPct);
          }
          break;

        case LotInsertionTableModel.PART_COUNT_COLUMN:
          rtn = insertion.getPartResultCount();
          break;

        case LotInsertionTableModel.GOOD_COLUMN:
          rtn = insertion.getGoodPartCount();
          break;

        case LotInsertionTableModel.TEST_COUNT_COLUMN:
          rtn = insertion.getTestCount();
          break;

        case LotInsertionTableModel.TESTER_COLUMN:
          // We dont want to return nulls here. The user can't edit it.
          if(insertion.getTesterNode() == null)
          {
            rtn = "";
          }
          else
          {
            rtn = insertion.getTesterNode().toString();
          }
          break;

        case LotInsertionTableModel.TESTCODE_COLUMN:
          rtn = insertion.getTestCode();
          break;

        case LotInsertionTableModel.FILE_SIZE_COLUMN:
          if(insertion.getSourceFile() == null)
          {
            rtn = null;
          }
          else
          {
            File f = insertion.getSourceFile().getSourceFile();
            if(f!= null && f.exists())
            {
              // For a zip, the size shown is that of the entry named by the stdf file. This can
              // differ from the size of the zip on disk. ZipEntry.getSize returns -1 when the size
              // is unknown, and that -1 is kept because only a null result falls back to the file
              // length.
              if (f.getName().toUpperCase().endsWith("ZIP"))
              {
                //means there's a stdf file that may not be the same size as the zip file
                java.util.zip.ZipFile zf = new ZipFile(f);
                ZipEntry entry = zf.getEntry(insertion.getSourceFile().getStdfFile());
                if(entry != null)
                {
                  zf.close();
                  rtn = entry.getSize();
                }
                else
                {
                  zf.close();
                }

              }

              if(rtn == null)
              {
                //It must not be zip or the zip entry was null
                rtn = f.length();
              }

            }
            else
            {
              //The file doesn't exist, so no size
              rtn = null;
            }
          }
          break;

        case LotInsertionTableModel.FILE_EXISTS_COLUMN:
          File file =  insertion.getSourceFile()==null ? null:insertion.getSourceFile().getSourceFile(); 

          // The cell shows false when there is no source file, and otherwise whether the file
          // exists on disk right now.
          rtn = file == null ? false : file.exists();

          break;

        case LotInsertionTableModel.LAST_ACCESSED_COLUMN:
          // Last-accessed times are kept in memory, keyed by the insertion. They reach the
          // database only through updateInDb.
          rtn = lastAccessed.get(insertion);
          
          break;
        case LotInsertionTableModel.LABEL_COLUMN:
          String comment  = insertion.getUserComment();
          if(comment == null)
          {
            rtn = "";
          } else
          {
            rtn = comment;
          }
          break;

        case LotInsertionTableModel.HANDLER_COLUMN:
          rtn = insertion.getHandler();
          break;

        case LotInsertionTableModel.FIRST_TEST_COLUMN:
          rtn = insertion.getTopFailureTestStr(0);
          break;

        case LotInsertionTableModel.SECOND_TEST_COLUMN:
          rtn = insertion.getTopFailureTestStr(1);
          break;

        case LotInsertionTableModel.THIRD_TEST_COLUMN:
          rtn = insertion.getTopFailureTestStr(2);
          break;

        case LotInsertionTableModel.AVG_TEST_TIME_COLUMN:
          rtn = insertion.getAvgTestTime();
          break;

        case LotInsertionTableModel.PROBE_CARD_COLUMN:
          rtn = insertion.getProbeCard();
          break;

        case LotInsertionTableModel.LOAD_BOARD_COLUMN:
          rtn = insertion.getLoadBoard();
          break;

        case LotInsertionTableModel.TEST_RESULT_TABLE_COLUMN:
          rtn = null;
          break;

        case LotInsertionTableModel.NORMALIZED_FILE_NAME_COLUMN:
          // Pull the value from row,6 FILE_NAME_COLUMN

          File stdf = (File)getValue(row,6);
          if (stdf == null)
          {
            rtn = null;
          }
          else
          {

            rtn = FileUtils.getNameWithoutZipSuffix(stdf);
          }
          break;
        case LotInsertionTableModel.TEST_STEP_COLUMN:
          //Technically this is a TestStep object but we're storing it as a String
          rtn = (insertion.getTestStep() == null) ? "" : insertion.getTestStep().toString();
          break;
        case LotInsertionTableModel.TEST_MODE_COLUMN:
          rtn = (insertion.getTestMode() == null) ? "" : insertion.getTestMode().toString();
          break;

        case LotInsertionTableModel.OPERATOR_COLUMN:
          rtn = (insertion.getOperator() == null) ? "" : insertion.getOperator();
          break;

        case LotInsertionTableModel.TEMPERATURE_COLUMN:
          rtn = (insertion.getTemperature() == null) ? "" : insertion.getTemperature();
          break;

        case LotInsertionTableModel.TEST_TYPE_COLUMN:
          rtn = (insertion.getTestType() == null) ? "" : insertion.getTestType().toString();
          break;
          
        case LotInsertionTableModel.PROCESS_COLUMN:
          rtn = (insertion.getProcess() == null) ? "" : insertion.getProcess();
          break;

        default:
          //a nice way to say, null, when junk's entered

          break;
        }
      }
      catch(Exception e){
        // Any exception from a getter is printed and the cell shows null, so one bad row does not
        // stop the other cells from being read.
        e.printStackTrace();
        rtn = null;
      }
    }
    return rtn;
  }

  @Override
  public void setValue(Object newValue, int row, int col)
  {
    synchronized(this)
    {
      // Allow setting lotid to null, since it must be editable when it's not set yet.
      if (newValue == null && col != LotInsertionTableModel.LOTID_COLUMN)
      {
        return;
      }

      // Get the lot insertion
      LotInsertion insertion = getRowUnit(row);

      if (insertion == null)
      {
        return;
      }

      Lot lot = insertion.getLot();

      switch (col)
      {
        //Note, we're not changing the database here, this is just the
        //general model mapping
        case LotInsertionTableModel.INCLUDE_COLUMN:
          //here it depends on what's in this list
          includesList.set(row, (java.lang.Boolean)newValue);
          break;

        case LotInsertionTableModel.LOTID_COLUMN:
          lot = new Lot();

          if (newValue == null)
          {
            newValue = "null";
          }

          lot.setIdentifier((String)newValue);
          insertion.setLot(lot);

          break;
          
          
        case LotInsertionTableModel.SUBLOTID_COLUMN:
          insertion.setSubLotLabel((String)newValue);
          break;


        case LotInsertionTableModel.INSERTION_START_COLUMN:
          insertion.setStartTime((java.util.Date)newValue);
          break;

        case LotInsertionTableModel.INSERTION_END_COLUMN:
          insertion.setFinishTime((java.util.Date)newValue);
          break;

        case LotInsertionTableModel.CONTAINING_FILE_COLUMN:
          if(insertion.getSourceFile() == null)
          {
            // This column takes a path String, even though its column class is File.
            insertion.setSourceFile( new DataFile ( new File ((String)newValue) ));
          }
          else
          {
            insertion.getSourceFile().setSourceFile( new File ((String)newValue) );
          }
          break;

        case LotInsertionTableModel.FILE_NAME_COLUMN:
          if(insertion.getSourceFile() == null)
          {
            // When there is no source file yet, the same path is used for both the source file and
            // the stdf file.
            DataFile df = new DataFile ( new File ((String)newValue) );
            df.setStdfFile((String)newValue) ;

            insertion.setSourceFile(df);
          }
          else
          {
            insertion.getSourceFile().setStdfFile((String)newValue);
          }
          break;

        case LotInsertionTableModel.PROGRAM_NAME_COLUMN:
          Program prog = insertion.getProgram();

          if (prog == null)
          {
            prog = Program.getProgram((String)newValue, null);
          }
          else
          {
            // Changing the name keeps the current revision. Changing the revision keeps the
            // current name, and an empty name is used when there is no program yet.
            prog = Program.getProgram((String)newValue, prog.getRevision());
          }

          insertion.setProgram(prog);
          break;

        case LotInsertionTableModel.PROGRAM_REV_COLUMN:
          Program pr = insertion.getProgram();

          if (pr == null)
          {
            pr = Program.getProgram("", (String)newValue);
          }
          else
          {
            pr = Program.getProgram(pr.getName(), (String)newValue);
          }

          insertion.setProgram(pr);
          break;

        case LotInsertionTableModel.PRODUCT_COLUMN:
          insertion.setPartType((String)newValue);
          break;

        case LotInsertionTableModel.YIELD_COLUMN:
          if(newValue != null)
          {
            try
            {
              if(newValue instanceof String)
              {
                // This is the inverse of the getter, so "0.9" stores a failed fraction of about
                // 0.1. A string that is not a number is ignored and the old value stays. Any
                // non-String value is cast to Float.
                insertion.setPercentFailed(1.0f - Float.parseFloat((String)newValue));
              }
              else
              {
                insertion.setPercentFailed(1.0f - (Float)newValue);
              }  
            }
            catch(NumberFormatException e)
            {
              //if it's not a number, we don't care, so just ignore the error in this case
            }
          }

          break;

        case LotInsertionTableModel.PART_COUNT_COLUMN:
          // The count columns can only be written on a LotInsertionProxy. For other insertions the
          // value is dropped without notice.
          if(insertion instanceof LotInsertionProxy)
          {
            ((LotInsertionProxy)insertion).setPartResultCount((Integer)newValue);
          }
          break;

        case LotInsertionTableModel.GOOD_COLUMN:
          if(insertion instanceof LotInsertionProxy)
          {
            ((LotInsertionProxy)insertion).setGoodPartCount((Integer)newValue);
          }
          break;

        case LotInsertionTableModel.TEST_COUNT_COLUMN:
          if(insertion instanceof LotInsertionProxy)
          {
            ((LotInsertionProxy)insertion).setTestCount((Integer)newValue);
          }
          break;

        case LotInsertionTableModel.TESTER_COLUMN:
          insertion.setTesterNode(new Equipment((String)newValue));
          break;

        case LotInsertionTableModel.TESTCODE_COLUMN:
          insertion.setTestCode((String)newValue);
          break;

        case LotInsertionTableModel.FILE_SIZE_COLUMN:
          //Do Nothing
          break;

        case LotInsertionTableModel.FILE_EXISTS_COLUMN:
          //Do Nothing
          break;  

        case LotInsertionTableModel.LAST_ACCESSED_COLUMN:
          lastAccessed.put(insertion, (java.util.Date)newValue);
          break;

        case LotInsertionTableModel.LABEL_COLUMN:
          insertion.setUserComment((String)newValue);
          break;

        case LotInsertionTableModel.HANDLER_COLUMN:
          insertion.setHandler(new Equipment((String)newValue));
          break;

        case LotInsertionTableModel.FIRST_TEST_COLUMN:
          insertion.setTopFailureTestStr(0, (String)newValue);
          break;

        case LotInsertionTableModel.SECOND_TEST_COLUMN:
          insertion.setTopFailureTestStr(1, (String)newValue);
          break;

        case LotInsertionTableModel.THIRD_TEST_COLUMN:
          insertion.setTopFailureTestStr(2, (String)newValue);
          break;

        case LotInsertionTableModel.AVG_TEST_TIME_COLUMN:
          insertion.setAvgTestTime((java.lang.Double)newValue);
          break;

        case LotInsertionTableModel.PROBE_CARD_COLUMN:
          insertion.setProbeCard(new Equipment((String)newValue));
          break;

        case LotInsertionTableModel.LOAD_BOARD_COLUMN:
          insertion.setLoadBoard(new Equipment((String)newValue));
          break;

        case LotInsertionTableModel.TEST_RESULT_TABLE_COLUMN:
          //Do nothing
          break;
          
        case LotInsertionTableModel.TEST_STEP_COLUMN:
          insertion.setTestStep(TestStep.generate((String)newValue));
          break;
        case LotInsertionTableModel.TEST_MODE_COLUMN:
          // An empty or null mode clears the test mode instead of being parsed.
          if(newValue == null || newValue.toString().isEmpty())
          {
            insertion.setTestMode(null);
          } else{
          insertion.setTestMode(ModeCode.parse(newValue.toString()));
          }
          break;

        case LotInsertionTableModel.OPERATOR_COLUMN:
          insertion.setOperator((String)newValue);
          break;

        case LotInsertionTableModel.TEMPERATURE_COLUMN:
          insertion.setTemperature((String)newValue);
          break;

        case LotInsertionTableModel.TEST_TYPE_COLUMN:
          // A name that is not a TestType constant leaves the current test type unchanged.
          if (newValue != null) {
            try {
            insertion.setTestType(TestType.valueOf((String) newValue));
            } catch (Throwable t) {
              logger.info("here");
            }
         

          }
          break;

        case LotInsertionTableModel.PROCESS_COLUMN:
          insertion.setProcess((String)newValue);
          break;
          
        default:
          //Nothing
      }
    }

    // This point is reached only after the null and row checks pass. The event fires after the
    // lock is released.
    this.fireTableRowsUpdated(row, row);
  }

  /**
   * This method returns the name of a column
   * @param col the index of the column
   * @return the name of the column we're looking for or null if invalid
   */
  @Override
  public String getColumnName(int col){
    // This returns null for an index with no column.
    return colNames.get(col);
  }

  @Override
  public LotInsertion getRowUnit(int index){
    synchronized(this)
    {
      // An index outside the list throws instead of returning null. setValue therefore never gets
      // a null from here for a bad row.
      return this.lotInsertionList.get(index);
    }
  }

  @Override
  protected void makeColumnLists()
  {
    //Nothing.
  }

  @Override
  public RetrievedObjectCreator<LotInsertion> getRetrievedObjectCreator()
  {
    return new RetrievedObjectCreator<LotInsertion>()
    {
      @Override
      public LotInsertion instantiateNextRow()
      {
        LotInsertionProxy insertion = null;

        synchronized(LotInsertionTableModel.this)
        {
          insertion = new LotInsertionProxy();
          // Every new row appends one entry to both lotInsertionList and includesList, so the two
          // lists stay index-aligned. The lock is on the outer model because inside the anonymous
          // class, this refers to the creator.
          LotInsertionTableModel.this.lotInsertionList.add(insertion);
          LotInsertionTableModel.this.includesList.add(Boolean.FALSE);
        }

        return insertion;
      }
    };
  }

  @Override
  public int getKeyColumnCount()
  {
    return 0;
  }

  /** Unique Key for table Lot Id, Sublot Id, Start Time and Normalized Filename
   *
  * @return Returns the columns that define a unique row.
  */

  @Override
  public Set<Integer> getKeyColumnList()
  {
    // A row is unique by lot id, sublot id, start time and file name with the zip suffix removed.
    return ImmutableSet.of(LOTID_COLUMN, SUBLOTID_COLUMN, INSERTION_START_COLUMN, NORMALIZED_FILE_NAME_COLUMN);
  }

  @Override
  public int getFirstKeyColumn()
  {
    return 0;
  }

  @Override
  public int saveToDb()
  {
    logger.fine("In LITM.saveToDb");
    int returnValue;

    synchronized(this)
    {    
      // The follow-up writes run only when the parent returns 1. Any other result is passed back
      // unchanged, and nothing more is written.
      returnValue = super.saveToDb();

      // Int of success when successfully saved to database.
      final int SAVE_TO_DB_SUCCESS = 1;

      //stuff that we gotta update after saving to the Db

      if(returnValue == SAVE_TO_DB_SUCCESS)
      {
        //Persist the LastAccessed column to the DB
        super.updateInDb(0, LAST_ACCESSED_COLUMN);

        for(int i =0; i < getRowCount(); i++)
        {
          //Persist the user content to the DB (if it's not null)
          String label = (String) getValueAt(i, LABEL_COLUMN);

          // getValue returns "" for a missing comment, so this check is what keeps blank labels
          // from being written.
          if(label != null && !label.equals(""))
          {
          super.updateInDb(i, LABEL_COLUMN);
          }

          //This is here for message types that may not have this column
          //filled.
          Integer testCount = (Integer)getValueAt(i, TEST_COUNT_COLUMN);

          // A test count is written only when it is above zero. Part count, good count and yield
          // are always written.
          if(testCount != null && testCount.intValue() > 0)
          {
            super.updateInDb(i, TEST_COUNT_COLUMN);
          }

          super.updateInDb(i, PART_COUNT_COLUMN);
          super.updateInDb(i, GOOD_COLUMN);
          super.updateInDb(i, YIELD_COLUMN);
        }
      }

      logger.fine("Finish saveToDb with returnValue " + returnValue);
    }

    return returnValue;
  }

  @Override
  public void updateInDb(int row, int col)
  {
    synchronized(this)
    {
      // call parent's method.
      super.updateInDb(row, col);
    }
  }

  @Override
  public void deleteInDb(int row)
  {
    synchronized (this) {
      // The row is removed from both lists only after the parent call, so during that call the
      // index still refers to the insertion being deleted.
      super.deleteInDb(row);
      lotInsertionList.remove(row);
      includesList.remove(row);
    }
  }
  
  /**
   * Deletes all instances of a File from the database
   */
  public void deleteInDb(File f) {
    synchronized (this) {
      int i = -1;
      do {
        // Each delete shifts later rows up, so the search restarts from the top after every
        // removal. It ends when no row's source file has this name, which removes every row with
        // that name, not just the first.
        i = getRowForFile(f);
        if (i>-1) {
          deleteInDb(i);
        }
      } while (i>-1);
    }
  }

  @Override
  public void loadFromDb()
  {
    synchronized(this)
    {
      super.loadFromDb();
    }

    // Duplicates are pulled over from the Db. This call will clear them, if necessary.
    duplicatesInDb = removeDuplicates();
  }

  /** The table will not allow duplicate lot insertions to be loaded from db.
   * Duplicates are determined by the natural ordering of LotInsertion; the first
   * of each set of equivalent insertions is kept and the rest are returned.
   * @return The list of duplicates, if any. 
   */
  private List<LotInsertion> removeDuplicates()
  {
    TreeSet<LotInsertion> uniqueInsertions = Sets.newTreeSet();

    List<LotInsertion> duplicates = null;

    for (LotInsertion insertion : this.lotInsertionList)
    {
      // adds the LotInsertion to the Set if it's not an equivalent object. If it's an equivalent object,
      // it returns false instead.
      if ( !uniqueInsertions.add(insertion))
      {
        if (duplicates == null)
        {
          duplicates = Lists.newArrayList();
        }
        duplicates.add(insertion);
      }
    }

    // The list is rebuilt from the TreeSet, so rows come back in the natural ordering of
    // LotInsertion rather than load order. For example, loading [B, A, A2] where A2 compares equal
    // to A leaves [A, B] and returns [A2]. The method returns null, not an empty list, when
    // nothing was dropped.
    lotInsertionList = Lists.newArrayList(uniqueInsertions);
    return duplicates;
  }


  /**
   * Retrieves the lot insertion for this file if it exists at all
   * @param f the file we're looking for lot insertion info about
   * @return the lot insertion or null if there isn't one
   */
  public LotInsertion getLotInsertionForFile(File f)
  {
    return getLotInsertionForFile(new DataFile(f));
  }
  /**
   * Retrieves the lot insertion for this file if it exists at all
   * @param df the datafile we're looking for lot insertion info about
   * @return the lot insertion or null if there isn't one
   */
  public LotInsertion getLotInsertionForFile(DataFile df)
  {
    // This returns null when no row matches. Creating a row for the file is left to the caller.
    int row = getRowForFile(df);

    //Return it if you found it, otherwise, looks you need to make one.
    //We'll leave it up to someone else to do this
    if(row >= 0){
      return lotInsertionList.get(row);
    }

    return null;
  }

  /**
   * This method searches for the row of the file in question
   * @param f the file we're looking in the table for
   * @return the row or -1 if it isn't present
   */
  public int getRowForFile(DataFile f)
  {
    synchronized(this){
      if(f == null || lotInsertionList == null){
        return -1;
      }

      int row = 0;
      for(LotInsertion lot : this.lotInsertionList){
        if(lot != null){
          DataFile df = lot.getSourceFile();
          // The match uses DataFile.equals. getLotInsertionForFile(File) wraps the file in a new
          // DataFile, so it only finds rows whose DataFile is equal by that test.
          if(df != null && df.equals(f))
          {
            return row;
          }
        }
        row++;
      }
    }

    return -1;
  }
  
  /**
   * This method searches for the first row whose source file has the same name as the specified file
   * @param f the file we're looking in the table for
   * @return the row or -1 if it isn't present
   */
  public int getRowForFile(File f){
    
    synchronized(this){
      if(f == null || lotInsertionList == null){
        return -1;
      }

      int row = 0;
      File lotFile;
      DataFile df;
      for(LotInsertion lot : this.lotInsertionList){
        if(lot != null){

          df = lot.getSourceFile();
          
          if(df != null){
            
            lotFile = df.getSourceFile();

            // Only the file name is compared, not the directory, so files with the same name in
            // different folders match the same row. The DataFile overload compares with equals
            // instead.
            if (lotFile != null && lotFile.getName().equals(f.getName())){
              
              return row;
            }
            
          }
          
        }
        
        row++;
      }
    }

    return -1;
    
  }

  /**
   * This means the last time it was used. In other words, it's the last value
   * of last access column.
   * @param insertion the lot insertion to store
   * @param date the date we have to set it to
   */
  public void setLastAccessed(LotInsertion insertion, Date date){
    synchronized(this){
      if(insertion != null && insertion.getSourceFile() != null){
        // The row is found by DataFile equality, and the first match wins. The value is set in
        // memory and written to the database. Nothing happens if the insertion has no source file
        // or is not in the table.
        int i = getRowForFile(insertion.getSourceFile());
        
        if(i > -1){
          //This'll make sure the db is in sync too
          this.setValue(date, i, LotInsertionTableModel.LAST_ACCESSED_COLUMN);
          this.updateInDb(i, LotInsertionTableModel.LAST_ACCESSED_COLUMN);  
        }
      }
    }
  }

  /** Returns a column name, just so that it's abstracted
   * 
   * @param i The column number
   * @return The column name as a string
   */
  public static String getColName(Integer i)
  {
    return colNames.get(i);
  }

  /** 
   * @return An iterator over the names of the columns
   */
  public static Iterator<String> getColNames()
  {
    // colNames is a HashMap, whose iteration order is not guaranteed, so this iterator is not a
    // reliable source of column order. Use getColName with an index instead.
    return colNames.values().iterator();
  }
  
  /** Returns a list of the insertions selected by the user
   * 
   * @return the selected insertions
   */
  public List<LotInsertion> getSelectedInsertions()
  {
    List<LotInsertion> selectedInsertions = new ArrayList<LotInsertion>();
    
    if (this.lotInsertionList == null)
    {
      return selectedInsertions;
    }
    
    Boolean nextSelect;
    for (int index = 0; index < this.getRowCount(); index++)
    {
      nextSelect = (Boolean) this.getValueAt(index, INCLUDE_COLUMN);
      // The identity check works because getValue only ever returns the Boolean.TRUE or
      // Boolean.FALSE constants for this column.
      if (nextSelect == Boolean.TRUE)
      {
        selectedInsertions.add(this.lotInsertionList.get(index));
      }
    }
    
    return selectedInsertions;
    
  }
  
  /** This method saves a Lot Insertion object to the database.
   *  Additionally, this method updates the latest access date to current time
   * 
   * @param lotInsertion The LotInsertion you want to update in the database
   * @return The result of saveToDb, or 0 on error
   */
  public static int saveLotInsertion(LotInsertion lotInsertion)
  {
    try
    {
      // Each call builds a separate model holding only this one insertion, so the rows of any open
      // table are not touched.
      LotInsertionTableModel model = new LotInsertionTableModel();
      List<LotInsertion> lotList = new LinkedList<>();
      lotList.add(lotInsertion);
      model.setLotInsertionList(lotList);
      // The last-accessed time is set to now before the save, so it is written by the row-0 update
      // in saveToDb. Any Throwable is printed and reported as 0.
      model.setLastAccessed(lotInsertion, new Date());
      int rtn = model.saveToDb();  
      return rtn;
    } catch (Throwable t) {
      t.printStackTrace();
      return 0;
    }

  }

}

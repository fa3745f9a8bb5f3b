/*
 * Keeps a list of LotInsertion rows for a table and maps each numbered column to a value read from
 * or written to an insertion, a lookup on disk, or state held in the model itself. A second list,
 * includesList, holds one check-box flag per row at the same index, and the lastAccessed map holds
 * a date per insertion. getValue and setValue switch on the column constants. The parent's
 * saveToDb, updateInDb, deleteInDb and loadFromDb calls are wrapped here in a lock on the model
 * instance. Each is followed by local work: extra column writes after a save, trimming both lists
 * after a delete, and dropping duplicates after a load.
 */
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
 * This class represents the table model for all {@link spry.model.LotInsertion} objects.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {

    private static final long serialVersionUID = 1L;

    /**
     * Column indices run from 0 to 34 with no gaps. getColumnCount returns the size of colNames,
     * so a new constant only becomes a visible column once it also has an entry in colNames.
     */
    public static final int INCLUDE_COLUMN = 0;
    public static final int LOTID_COLUMN = 1;
    public static final int SUBLOTID_COLUMN = 2;
    public static final int INSERTION_START_COLUMN = 3;
    public static final int INSERTION_END_COLUMN = 4;
    public static final int CONTAINING_FILE_COLUMN = 5;
    public static final int FILE_NAME_COLUMN = 6;
    public static final int PROGRAM_NAME_COLUMN = 7;
    public static final int PROGRAM_REV_COLUMN = 8;
    public static final int PRODUCT_COLUMN = 9;
    public static final int YIELD_COLUMN = 10;
    public static final int PART_COUNT_COLUMN = 11;
    public static final int GOOD_COLUMN = 12;
    public static final int TEST_COUNT_COLUMN = 13;
    public static final int TESTER_COLUMN = 14;
    public static final int TESTCODE_COLUMN = 15;
    public static final int FILE_SIZE_COLUMN = 16;
    public static final int FILE_EXISTS_COLUMN = 17;
    public static final int LAST_ACCESSED_COLUMN = 18;
    public static final int LABEL_COLUMN = 19;
    public static final int HANDLER_COLUMN = 20;
    public static final int FIRST_TEST_COLUMN = 21;
    public static final int SECOND_TEST_COLUMN = 22;
    public static final int THIRD_TEST_COLUMN = 23;
    public static final int AVG_TEST_TIME_COLUMN = 24;
    public static final int PROBE_CARD_COLUMN = 25;
    public static final int LOAD_BOARD_COLUMN = 26;
    public static final int TEST_RESULT_TABLE_COLUMN = 27;  // Place holder, not used
    public static final int NORMALIZED_FILE_NAME_COLUMN = 28;
    public static final int TEST_STEP_COLUMN = 29;
    public static final int TEST_MODE_COLUMN = 30;
    public static final int OPERATOR_COLUMN = 31;
    public static final int TEMPERATURE_COLUMN = 32;
    public static final int TEST_TYPE_COLUMN = 33;
    public static final int PROCESS_COLUMN = 34;


    /**
     * Column header names keyed by column index. The map is static, so every model instance shares
     * it.
     */
    public static Map<Integer, String> colNames = new HashMap<>();
    static {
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
        // AVG_TEST_TIME_COLUMN is put a second time here, so this later name replaces "Avg Test
        // Time". The map size stays at 35 because the key is the same.
        colNames.put(AVG_TEST_TIME_COLUMN, "Avg_Test_Time");
        colNames.put(TEST_MODE_COLUMN, "Test_Mode");
        colNames.put(OPERATOR_COLUMN, "Operator");
        colNames.put(TEMPERATURE_COLUMN, "Temp");
        colNames.put(TEST_TYPE_COLUMN, "Type");
        colNames.put(PROCESS_COLUMN, "Proc_ID");
    };

    /**
     * Clears each insertion first and then empties the row list, the include flags, the
     * last-accessed dates and the duplicate list.
     */
    @Override
    public void clear() {
        if( lastAccessed != null ) lastAccessed.clear();
        if( duplicatesInDb != null ) duplicatesInDb.clear();
        if( lotInsertionList != null )
            lotInsertionList.forEach(li -> li.clear());
        lotInsertionList.clear();;
        if( includesList != null ) includesList.clear();
    }

    /**
     * All log output from this model goes to the "spry.ui" logger.
     */
    private Logger logger = Logger.getLogger("spry.ui");

    /**
     * Rows in display order. When the model is built through the constructor, this is the caller's
     * list itself. setLotInsertionList and removeDuplicates replace it with a new list.
     */
    private List<LotInsertion> lotInsertionList;
    /**
     * One include flag per row at the same index as lotInsertionList. Code that adds or removes a
     * row must change both lists, or flags will belong to the wrong rows.
     */
    private ArrayList<Boolean> includesList;
    /**
     * Last-accessed dates kept by the model rather than by the insertion. Lookups depend on
     * LotInsertion's equals and hashCode. A date reaches the database only through updateInDb on
     * LAST_ACCESSED_COLUMN.
     */
    private HashMap<LotInsertion, Date> lastAccessed = new HashMap<>();
    /**
     * Rows that loadFromDb found to be duplicates. It stays null until a load finds at least one.
     */
    private List<LotInsertion> duplicatesInDb = null;

    public LotInsertionTableModel() {
        init(null);
    }

    public LotInsertionTableModel(List<LotInsertion> newList) {
        init(newList);
    }

    /**
     * A null list becomes an empty ArrayList. Every row starts with its include flag set to FALSE,
     * so a new model has no rows selected.
     */
    private void init(List<LotInsertion> newList) {
        if (newList == null) {
            newList = new ArrayList<LotInsertion>();
        }

        lotInsertionList = newList;
        includesList = new ArrayList<Boolean>();
        for (int index = 0; index < newList.size(); index++) {
            includesList.add(Boolean.FALSE);
        }
    }

    /**
     * Copies the given list, so later changes the caller makes to that list do not reach the
     * model. The include flags are rebuilt as all FALSE. A null argument leaves the model
     * unchanged and fires no event.
     */
    public void setLotInsertionList(List<LotInsertion> newList) {
        synchronized(this) {
            if (newList != null) {
                lotInsertionList = new ArrayList<>(newList);
                includesList.clear();
                for (int index = 0; index < newList.size(); index++) {
                    includesList.add(Boolean.FALSE);
                }
                fireTableDataChanged();
            }
        }
    }

    /**
     * Returns a snapshot taken under the lock. Callers can iterate over it while other threads add
     * or remove rows.
     */
    public List<LotInsertion> getLotInsertionList() {
        List<LotInsertion> copy;
        synchronized(this) {
            copy = new ArrayList<>(lotInsertionList);
        }
        return copy;
    }


    public void reorder( int[] newRowOrder ) {
    }

    /**
     * Returns null if no load has happened yet or the last load found no duplicates.
     */
    public List<LotInsertion> getDuplicatesInDb() {
        return duplicatesInDb;
    }



    @Override
    public int getColumnCount() {
        return colNames.size();
    }

    @Override
    public int getRowCount() {
        int size;
        synchronized( this )
        {
            size = lotInsertionList.size();
        }
        return size;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the include check box and the user comment can be edited in the table. The other
        // columns are filled from data or through setValue in code.
        if( col != INCLUDE_COLUMN && col != LABEL_COLUMN ) {
            return false;
        }
        return true;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Column classes follow what getValue returns. For example, YIELD_COLUMN is declared Float
        // because getValue returns a float fraction.
        switch (col) {
            case INCLUDE_COLUMN:
            case FILE_EXISTS_COLUMN:
                return Boolean.class;
            case SUBLOTID_COLUMN:
            case LABEL_COLUMN:
            case LOTID_COLUMN:
            case LOAD_BOARD_COLUMN:
            case PROBE_CARD_COLUMN:
            case HANDLER_COLUMN:
            case PROGRAM_NAME_COLUMN:
            case PROGRAM_REV_COLUMN:
            case PRODUCT_COLUMN:
            case NORMALIZED_FILE_NAME_COLUMN:
            case TEST_STEP_COLUMN:
            case TEST_MODE_COLUMN:
            case TEST_TYPE_COLUMN:
            case OPERATOR_COLUMN:
            case TEMPERATURE_COLUMN:
            case PROCESS_COLUMN:
            case FIRST_TEST_COLUMN:
            case SECOND_TEST_COLUMN:
            case THIRD_TEST_COLUMN:
            case TESTCODE_COLUMN:
            case TESTER_COLUMN:
                return String.class;
            case INSERTION_START_COLUMN:
                return Date.class;
            case INSERTION_END_COLUMN:
                return Date.class;
            case LAST_ACCESSED_COLUMN:
                return Date.class;
            case PART_COUNT_COLUMN:
            case GOOD_COLUMN:
            case TEST_COUNT_COLUMN:
                return Integer.class;
            case TEST_RESULT_TABLE_COLUMN:
            case CONTAINING_FILE_COLUMN:
            case FILE_NAME_COLUMN:
                return File.class;
            case FILE_SIZE_COLUMN:
                return Long.class;
            case YIELD_COLUMN:
                return Float.class;
            case AVG_TEST_TIME_COLUMN:
                return Double.class;
        }
        // Any column index not listed above has no class.
        return null;
    }

    @Override
    public Object getValue(int row, int col) {
        synchronized(this){
            try {
                // A row index past the end returns null instead of throwing. This covers a table
                // that asks for a row while the list is shrinking.
                if( lotInsertionList.size() <= row ) return null;
                LotInsertion insertion = lotInsertionList.get(row);
                if (insertion == null) {
                    return null;
                }

                switch (col) {
                    case INCLUDE_COLUMN:
                        // A missing list, a short list or a null flag all read as unselected. Only
                        // a stored non-FALSE flag returns TRUE.
                        if (this.includesList == null || (this.includesList.size() <= row) || this.includesList.get(row) == null ||
                                this.includesList.get(row) == Boolean.FALSE) {
                            return Boolean.FALSE;
                        } else {
                            return Boolean.TRUE;
                        }
                    case LOTID_COLUMN:
                        if( insertion.getLot() == null ) {
                            return "";
                        } else {
                            return insertion.getLot().toString();
                        }
                    case SUBLOTID_COLUMN:
                        // With no wafers, the sublot label is shown. Otherwise the wafer ids are
                        // joined with single spaces and null wafers are skipped. For example,
                        // wafers W1, null, W3 give "W1 W3".
                        if (insertion.getWafers().isEmpty()) {
                            return insertion.getSubLotLabel();
                        } else {
                            StringBuffer str = new StringBuffer();
                            int sublotCount = 0;
                            for (Wafer value : insertion.getWafers()) {
                                if (value != null) {
                                    if (sublotCount > 0) {
                                        str.append(" ");
                                    }
                                    str.append(value.getId());
                                    sublotCount++;
                                }
                            }
                            return str.toString();
                        }
                    case INSERTION_START_COLUMN:
                        if( insertion.getStartTime() == null ) {
                            return null;
                        } else {
                            return insertion.getStartTime();
                        }
                    case INSERTION_END_COLUMN:
                        if( insertion.getFinishTime() == null ) {
                            return null;
                        } else {
                            return insertion.getFinishTime();
                        }
                    case CONTAINING_FILE_COLUMN:
                        if( insertion.getSourceFile() == null ) return null;
                        // The file is rebuilt from its parent and name and then made canonical. An
                        // IOException from getCanonicalFile, or any other exception here, ends in
                        // the catch below and the cell shows null.
                        File sf = insertion.getSourceFile().getSourceFile();
                        File newF = new File(sf.getParent(), sf.getName());
                        return newF.getCanonicalFile();
                    case FILE_NAME_COLUMN:
                        if( insertion.getSourceFile() == null ) {
                            return null;
                        } else if( insertion.getSourceFile().getStdfFile() != null) {
                            File f = new File(insertion.getSourceFile().getStdfFile());
                            if( f.exists() ) {
                                return f;
                            }
                            else return f;
                        }
                        return insertion.getSourceFile().getSourceFile();
                    case PROGRAM_NAME_COLUMN:
                        if( insertion.getProgram() == null ) {
                            return null;
                        } else {
                            return insertion.getProgram().getName();
                        }
                    case PROGRAM_REV_COLUMN:
                        if( insertion.getProgram() == null ) {
                            return null;
                        } else {
                            return insertion.getProgram().getRevision();
                        }
                    case PRODUCT_COLUMN:
                        return insertion.getPartType();
                    case YIELD_COLUMN:
                        // Yield is 1 minus the failed fraction. For example, a failed value of
                        // 0.25 gives 0.75. A NaN failed value gives an empty cell instead of NaN.
                        float failPct = insertion.getPercentFailed();
                        if (Float.isNaN(failPct)) return null;
                        return (float)(1.0 - failPct);
                    case PART_COUNT_COLUMN:
                        return insertion.getPartResultCount();
                    case GOOD_COLUMN:
                        return insertion.getGoodPartCount();
                    case TEST_COUNT_COLUMN:
                        return insertion.getTestCount();
                    case TESTER_COLUMN:
                        if (insertion.getTesterNode() == null) {
                            return "";
                        }
                        else{
                            return insertion.getTesterNode().toString();
                        }
                    case TESTCODE_COLUMN:
                        return insertion.getTestCode();
                    case FILE_SIZE_COLUMN:
                        if( insertion.getSourceFile() == null ) return null;
                        File f = insertion.getSourceFile().getSourceFile();
                        if( f != null && f.exists() ) {
                            // For a source file whose name ends in ZIP (any case), the size comes
                            // from the archive entry named by the STDF file, which is that entry's
                            // uncompressed size. If no such entry exists, or the file is not a
                            // zip, the length of the file on disk is used.
                            if( f.getName().toUpperCase().endsWith("ZIP")) {
                                ZipFile zf = new ZipFile(f);
                                ZipEntry entry = zf.getEntry(insertion.getSourceFile().getStdfFile());
                                if( entry != null ) {
                                    zf.close();
                                    return entry.getSize();
                                }
                                zf.close();
                            }
                            return f.length();
                        }
                        // A missing or absent source file gives no size.
                        return null;
                    case FILE_EXISTS_COLUMN:
                        File file = insertion.getSourceFile() == null ? null : insertion.getSourceFile().getSourceFile();
                        // A row with no source file reads as not existing rather than null.
                        return file == null ? false : file.exists();
                    case LAST_ACCESSED_COLUMN:
                        // Null when no date has been recorded for this insertion.
                        return lastAccessed.get(insertion);
                    case LABEL_COLUMN:
                        String comment = insertion.getUserComment();
                        if( comment == null ) return "";
                        return comment;
                    case HANDLER_COLUMN:
                        return insertion.getHandler();
                    case FIRST_TEST_COLUMN:
                        return insertion.getTopFailureTestStr(0);
                    case SECOND_TEST_COLUMN:
                        return insertion.getTopFailureTestStr(1);
                    case THIRD_TEST_COLUMN:
                        return insertion.getTopFailureTestStr(2);
                    case AVG_TEST_TIME_COLUMN:
                        return insertion.getAvgTestTime();
                    case PROBE_CARD_COLUMN:
                        return insertion.getProbeCard();
                    case LOAD_BOARD_COLUMN:
                        return insertion.getLoadBoard();
                    case TEST_RESULT_TABLE_COLUMN:
                        return null;
                    case NORMALIZED_FILE_NAME_COLUMN:
                        // Reuses the FILE_NAME cell, so this follows the same choice between the
                        // STDF name and the source file before the zip suffix is removed. The
                        // nested call takes the same lock again, which Java allows because the
                        // lock is reentrant.
                        File stdf = (File)this.getValue(row, FILE_NAME_COLUMN);
                        if (stdf == null) return null;
                        return FileUtils.getNameWithoutZipSuffix(stdf);
                    case TEST_STEP_COLUMN:
                        return (insertion.getTestStep() == null ? "" : insertion.getTestStep().toString() );
                    case TEST_MODE_COLUMN :
                        return (insertion.getTestMode() == null ? "" : insertion.getTestMode().toString());
                    case OPERATOR_COLUMN:
                        return (insertion.getOperator() == null ? "" : insertion.getOperator());
                    case TEMPERATURE_COLUMN:
                        return (insertion.getTemperature() == null ? "" : insertion.getTemperature());
                    case TEST_TYPE_COLUMN:
                        if (insertion.getTestType() == null) return "";
                        else return insertion.getTestType().toString();
                    case PROCESS_COLUMN:
                        return (insertion.getProcess() == null ? "" : insertion.getProcess());
                }
            }
            catch( Exception e ) {
                // Any failure while reading a cell is printed, and the method falls through to
                // return null, so one bad row cannot stop the table from painting.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setValue(Object newValue, int row, int col) {
        synchronized(this) {
            // A null value is ignored for every column except the lot id. A null lot id is stored
            // as the text "null".
            if( newValue == null && col != LOTID_COLUMN ) return;

            // An out-of-range row throws from getRowUnit, because the list is read without a
            // bounds check.
            LotInsertion insertion = getRowUnit(row);
            if( insertion == null ) return;
            Lot lot = insertion.getLot();

            switch( col ) {
                case INCLUDE_COLUMN:
                    // Expects a Boolean. It replaces the flag at this row in includesList, which
                    // must already hold this index.
                    includesList.set(row, (Boolean) newValue);
                    break;
                case LOTID_COLUMN:
                    // A new Lot object is made for each edit instead of renaming the existing one,
                    // so other insertions that share the old Lot keep their identifier.
                    lot = new Lot();
                    if( newValue == null ) {
                        newValue = "null";
                    }
                    lot.setIdentifier((String) newValue);
                    insertion.setLot(lot);
                    break;
                case SUBLOTID_COLUMN:
                    insertion.setSubLotLabel((String)newValue);
                    break;
                case INSERTION_START_COLUMN:
                    insertion.setStartTime( (Date) newValue);
                    break;
                case INSERTION_END_COLUMN:
                    insertion.setFinishTime((Date)newValue);
                    break;
                case CONTAINING_FILE_COLUMN:
                    if (insertion.getSourceFile() == null) {
                        // When no DataFile exists yet, one is created around this path. Otherwise
                        // only its source file is replaced, and its other fields stay as they are.
                        insertion.setSourceFile(new DataFile(new File((String) newValue)));
                    }
                    else{
                        insertion.getSourceFile().setSourceFile(new File((String) newValue));
                    }
                    break;
                case FILE_NAME_COLUMN:
                    if (insertion.getSourceFile() == null) {
                        // A new DataFile gets the same string as both its source file and its STDF
                        // name. An existing DataFile has only its STDF name changed.
                        DataFile df = new DataFile(new File((String) newValue));
                        df.setStdfFile((String) newValue);
                        insertion.setSourceFile(df);
                    }
                    else{
                        insertion.getSourceFile().setStdfFile((String) newValue);
                    }
                    break;
                case PROGRAM_NAME_COLUMN:
                    // Program objects come from Program.getProgram by name and revision. Renaming
                    // keeps the current revision, or uses null when there is no program yet.
                    Program prog = insertion.getProgram();
                    if (prog == null) {
                        prog = Program.getProgram((String) newValue, null);
                    } else {
                        prog = Program.getProgram((String) newValue, prog.getRevision());
                    }
                    insertion.setProgram(prog);
                    break;
                case PROGRAM_REV_COLUMN:
                    Program pr = insertion.getProgram();
                    // Changing the revision keeps the current program name, or uses an empty name
                    // when there is no program.
                    if (pr == null) {
                        pr = Program.getProgram("", (String) newValue);
                    } else {
                        pr = Program.getProgram(pr.getName(), (String) newValue);
                    }
                    insertion.setProgram(pr);
                    break;
                case PRODUCT_COLUMN:
                    insertion.setPartType((String)newValue);
                    break;
                case YIELD_COLUMN:
                    if (newValue != null) {
                        try {
                            // Accepts either text or a Float and stores 1 minus the yield as the
                            // failed fraction. For example, "0.9" stores 0.1. Text that does not
                            // parse leaves the old value.
                            if( newValue instanceof String ) {
                                // Needs to be a float
                                insertion.setPercentFailed(1.0f - Float.parseFloat( (String)newValue ) );
                            }
                            else {
                                insertion.setPercentFailed(1.0f - ((Float) newValue).floatValue());
                            }
                        } catch( NumberFormatException e ) {
                            // Don't care, don't set
                        }
                    }
                    break;
                case PART_COUNT_COLUMN:
                    // Counts can be set only on LotInsertionProxy rows. For other insertion types
                    // this column is ignored.
                    if( insertion instanceof LotInsertionProxy ) {
                        ((LotInsertionProxy)insertion).setPartResultCount((Integer) newValue);
                    }
                    break;
                case GOOD_COLUMN:
                    if( insertion instanceof LotInsertionProxy ) {
                        ((LotInsertionProxy)insertion).setGoodPartCount((Integer) newValue);
                    }
                    break;
                case TEST_COUNT_COLUMN:
                    if( insertion instanceof LotInsertionProxy ) {
                        ((LotInsertionProxy)insertion).setTestCount((Integer) newValue);
                    }
                    break;
                case TESTER_COLUMN:
                    // Tester, handler, probe card and load board names are each wrapped in a new
                    // Equipment object built from the text.
                    insertion.setTesterNode(new Equipment((String) newValue));
                    break;
                case TESTCODE_COLUMN:
                    insertion.setTestCode((String) newValue);
                    break;
                case LAST_ACCESSED_COLUMN:
                    // Stored only in the model's map. setLastAccessed and saveToDb write it to the
                    // database through updateInDb.
                    lastAccessed.put(insertion, (Date)newValue);
                    break;
                case LABEL_COLUMN:
                    insertion.setUserComment((String)newValue);
                    break;
                case HANDLER_COLUMN:
                    insertion.setHandler(new Equipment((String)newValue));
                    break;
                case FIRST_TEST_COLUMN:
                    insertion.setTopFailureTestStr(0, (String) newValue);
                    break;
                case SECOND_TEST_COLUMN:
                    insertion.setTopFailureTestStr(1, (String) newValue);
                    break;
                case THIRD_TEST_COLUMN:
                    insertion.setTopFailureTestStr(2, (String) newValue);
                    break;
                case AVG_TEST_TIME_COLUMN:
                    insertion.setAvgTestTime((Double) newValue);
                    break;
                case PROBE_CARD_COLUMN:
                    insertion.setProbeCard(new Equipment((String) newValue));
                    break;
                case LOAD_BOARD_COLUMN:
                    insertion.setLoadBoard(new Equipment((String) newValue));
                    break;
                case TEST_RESULT_TABLE_COLUMN:
                    break;
                case TEST_STEP_COLUMN :
                    insertion.setTestStep(TestStep.generate((String)newValue));
                    break;
                case TEST_MODE_COLUMN :
                    // An empty string clears the test mode. Any other text goes through
                    // ModeCode.parse.
                    if( newValue == null || newValue.toString().isEmpty()) insertion.setTestMode(null);
                    else insertion.setTestMode(ModeCode.parse(newValue.toString()));
                    break;
                case OPERATOR_COLUMN:
                    insertion.setOperator( (String)newValue );
                    break;
                case TEMPERATURE_COLUMN:
                    insertion.setTemperature((String)newValue);
                    break;
                case TEST_TYPE_COLUMN:
                    // TestType.valueOf must recognise the exact text. On any Throwable it logs at
                    // info level and keeps the previous type.
                    if (newValue != null) try {
                        insertion.setTestType(TestType.valueOf((String)newValue));
                    }
                    catch (Throwable t) {
                        logger.info("here");
                    }
                    break;
                case PROCESS_COLUMN:
                    insertion.setProcess((String)newValue);
                    break;
            }
        }
        // Fired after the lock is released and only when the method did not return early, so
        // ignored edits produce no update event.
        fireTableRowsUpdated(row, row);
    }

    @Override
    public String getColumnName(int col) {
       // Returns null for a column index that has no name.
       return colNames.get(col);
    }


    @Override
    public LotInsertion getRowUnit(int index) {
        LotInsertion insertion;
        synchronized(this){
            // Unlike getValue, this throws for an index outside the list.
            insertion = lotInsertionList.get(index);
        }
        return insertion;
    }

    @Override
    protected void makeColumnLists() {
    }

    @Override
    public RetrievedObjectCreator<LotInsertion> getRetrievedObjectCreator() {
        // The parent class uses this creator to add rows while it retrieves data. Each new row is
        // a LotInsertionProxy with a FALSE flag added at the same time, under the model's lock, so
        // the two lists keep the same length.
        return new RetrievedObjectCreator<LotInsertion>() {

            @Override
            public LotInsertion instantiateNextRow() {
                LotInsertionProxy insertion;

                synchronized (LotInsertionTableModel.this) {
                    insertion = new LotInsertionProxy();

                    lotInsertionList.add(insertion);
                    includesList.add(Boolean.FALSE);
                }
                return insertion;
            }

        };
    }

    @Override
    public int getKeyColumnCount() {
        return 0;
    }

    @Override
    public Set<Integer> getKeyColumnList() {
        // Rows are identified by lot id, sublot, start time and normalized file name together. The
        // normalized name leaves out any zip suffix.
        return ImmutableSet.of(LOTID_COLUMN, SUBLOTID_COLUMN, INSERTION_START_COLUMN, NORMALIZED_FILE_NAME_COLUMN);
    }

    @Override
    public int getFirstKeyColumn() {
        return 0;
    }

    @Override
    public int saveToDb() {
        logger.fine("In LITM.saveToDb");
        int returnValue;

        synchronized( this ){
            // The row list stays locked for the whole save and the follow-up column writes, so
            // rows cannot change between them.
            returnValue = super.saveToDb();

        // After a successful save, write the label, count and yield columns explicitly.
        if( returnValue == 1 ) {
            // Only row 0's last-accessed date is written here. Dates for other rows are written
            // one at a time by setLastAccessed.
            super.updateInDb(0, LAST_ACCESSED_COLUMN);

            for(int i = 0; i < getRowCount(); i++) {
                String label = (String)getValueAt(i, LABEL_COLUMN);
                // Labels are written only when non-empty and test counts only when above zero, so
                // blank or zero values do not overwrite stored data. Part, good and yield values
                // are written for every row.
                if( label != null && !label.equals("") )
                    super.updateInDb(i, LABEL_COLUMN);
                Integer testCount = (Integer)getValueAt(i, TEST_COUNT_COLUMN);
                if( testCount != null && testCount > 0 )
                    super.updateInDb(i, TEST_COUNT_COLUMN);

                super.updateInDb(i, PART_COUNT_COLUMN);
                super.updateInDb(i, GOOD_COLUMN);
                super.updateInDb(i, YIELD_COLUMN);
            }
        }
        logger.fine("Finish saveToDb with returnValue "+returnValue );
        }
        return returnValue;
    }

    @Override
    public void updateInDb( int row, int col ){
        synchronized( this ) {
            super.updateInDb( row, col );
        }
    }

    @Override
    public void deleteInDb(int row) {
        synchronized( this ) {
            // The parent deletes while the row is still in the list. Both lists then drop the same
            // index so the flags stay aligned with their rows.
            super.deleteInDb(row);
            // Remove from adjunct data structures
            lotInsertionList.remove(row);
            includesList.remove(row);
        }
    }

    public void deleteInDb( File f ) {
        synchronized( this ) {
            // Each delete shifts the later rows up, so the search starts over from the top until
            // no row matches. This removes every row whose source file has the same name as f.
            int i = -1;
            do {
                i = getRowForFile(f);
                if (i > -1) deleteInDb(i);
            } while (i > -1);
        }
    }

    @Override
    public void loadFromDb() {
        synchronized( this ) {
            // Duplicates are removed after the lock is released, so it runs on the list the parent
            // just filled.
            super.loadFromDb();
        }
        duplicatesInDb = removeDuplicates();
    }

    private List<LotInsertion> removeDuplicates() {
        // The TreeSet uses LotInsertion's natural ordering. Any insertion that compares equal to
        // one already kept counts as a duplicate, and the first one in list order is the one kept.
        TreeSet<LotInsertion> uniqueInsertions = Sets.newTreeSet();
        List<LotInsertion> duplicates = null;

        for (LotInsertion insertion : lotInsertionList) {
            if (!uniqueInsertions.add(insertion) /* Already exists */) {
                if (duplicates == null) {
                    duplicates = Lists.newArrayList();
                }
                duplicates.add(insertion);
            }
        }

        // The list is rebuilt from the set, so after a load the rows are in sorted order rather
        // than database order.
        lotInsertionList = Lists.newArrayList(uniqueInsertions);
        return duplicates;
    }

    public LotInsertion getLotInsertionForFile( File f ) {
        // The File is wrapped in a DataFile, so the match uses DataFile equality and not the
        // name-only match of getRowForFile(File).
        return getLotInsertionForFile(new DataFile(f));
    }

    public LotInsertion getLotInsertionForFile( DataFile df ) {
        int row = getRowForFile( df );
        if( row >= 0) {
            return lotInsertionList.get(row);
        }
        return null;
    }

    /**
     * Returns the index of the first row whose DataFile equals f, or -1. Null rows are skipped,
     * but each one still counts toward the index.
     */
    public int getRowForFile( DataFile f ) {
        synchronized( this ) {
            if (f == null ) return -1;
            if (lotInsertionList == null) return -1;
            int row = 0;

            for (LotInsertion lot : lotInsertionList) {
                if (lot == null) {
                    row++;
                    continue;
                }
                DataFile df = lot.getSourceFile();
                if (df != null && df.equals(f)) return row;
                row++;
            }
            return -1;
        }
    }

    /**
     * Matches by file name only. For example, a row from /a/x.stdf matches a search for /b/x.stdf.
     * Returns the first such row or -1.
     */
    public int getRowForFile( File f ) {
        synchronized( this ) {
            if (f == null) return -1;
            if (lotInsertionList == null) return -1;
            int row = 0;

            for (LotInsertion lot : lotInsertionList) {
                if (lot == null) {
                    row++;
                    continue;
                }
                DataFile df = lot.getSourceFile();
                if (df != null) {
                    File lotFile = df.getSourceFile();
                    if ( lotFile != null && lotFile.getName().equals(f.getName())) {
                        return row;
                    }
                }
                row++;
            }
            return -1;
        }
    }

    /**
     * Finds the row by DataFile equality, stores the date (which fires an update event) and writes
     * that cell to the database. An insertion that is not in the model is silently ignored.
     */
    public void setLastAccessed( LotInsertion insertion, Date date )  {
        synchronized(this) {
            if( insertion == null || insertion.getSourceFile() == null ) return;
            int i = getRowForFile(insertion.getSourceFile());
            if( i > -1 ) {
                this.setValue(date, i, LAST_ACCESSED_COLUMN);
                this.updateInDb(i, LAST_ACCESSED_COLUMN);
            }
        }
    }

    public static String getColName( Integer i ) {
        return colNames.get(i);
    }

    public static Iterator<String> getColNames() {
        // Values come in HashMap order, which need not match column order.
        return colNames.values().iterator();
    }

    public List<LotInsertion> getSelectedInsertions() {
        final List<LotInsertion> selectedInsertions = new ArrayList<LotInsertion>();
        if( lotInsertionList == null ) return selectedInsertions;

        for( int index = 0; index < this.getRowCount(); index++ ) {
            // getValue returns the Boolean.TRUE and Boolean.FALSE constants, so an identity check
            // against TRUE finds the selected rows.
            Boolean nextSelect = (Boolean)getValueAt(index, INCLUDE_COLUMN);
            if( nextSelect == Boolean.TRUE ) {
                selectedInsertions.add(lotInsertionList.get(index));
            }
        }
        return selectedInsertions;
    }

    /**
     * Saves one insertion through a temporary one-row model, stamping its last-accessed time with
     * the current time first. Returns the result of saveToDb, or 0 if anything is thrown.
     */
    public static int saveLotInsertion(LotInsertion lotInsertion) {
        try {
            LotInsertionTableModel model = new LotInsertionTableModel();

            // The public methods are synchronized so we do not do it explicitly
            List<LotInsertion> lotList = new LinkedList<>();
            lotList.add(lotInsertion);

            model.setLotInsertionList(lotList);
            model.setLastAccessed(lotInsertion, new Date());
            int rtn = model.saveToDb();
            return rtn;
        }
        catch( Throwable t ) {
            t.printStackTrace();
            return 0;
        }
    }
}

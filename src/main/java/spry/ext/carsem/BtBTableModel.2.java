/*
 * Lays out one site's back-to-back test results as a read-only grid for both Swing and spreadsheet
 * export: thirteen fixed header rows, then one row per part. The constructor builds every column
 * once. For each column it records, in the parallel lists relCol and colTests, the column's
 * position within its block and the test it belongs to. It also stores the index of each summary
 * column in its own field. getValueAt sends each header row to its own helper, and each data row
 * to per-part summaries or per-test cells. The option 2 counts and percentage are worked out by
 * scanning the same row through getValueAt again, and export colours come from each part's overall
 * and double-unit results.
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

/**
 * Back to Back test results table model.
 *
 */
public class BtBTableModel implements TableModel, ExcelFormatSource {
    /**
     * Markers for the double unit column of a part that fails overall, chosen by whether the part
     * is marked as a double unit.
     */
    private static final String POTENTIAL = "<< Potential DU";
    private static final String DU = "<< Double Unit";
    private SiteResults results;
    private List<Test> tests;
    /**
     * Test owning each column, or null for the leading, count and summary columns; always the same
     * length as relCol, since addRelCols appends to both.
     */
    private List<Test> colTests = new ArrayList<Test>();
    private Map<String,String> headerValues;
    private boolean fileFailed;
    /**
     * Configured tests keyed by test number and name; when null or empty, no option 1/2 split is
     * made and every test gets a four-column option 2 block.
     */
    private Table<Long, String, ConfiguredTest> currentConfiguredTests;

    private NumberFormat pctFormat;

    private List<Test> option1Tests = new ArrayList<Test>();
    private List<Test> option2Tests = new ArrayList<Test>();
    private List<Test> option3Tests = new ArrayList<Test>();

    /**
     * Position of each column inside its block: 0 to 3 across an option 2 test's four columns, 0
     * for single columns, and 0, 1, 2 for the three leading columns. The value getters branch on
     * this rather than on the absolute column index.
     */
    public List<Integer> relCol = new ArrayList<Integer>();

    /**
     * Column indexes set by the constructor; -1 means the column is not laid out, so it never
     * equals a real column index.
     */
    int firstOption2Col = -1;
    int noTriggerCol = -1;
    int endOption2Col = -1;
    int btbPctCol = -1;
    int doubleUnitCol = -1;
    int dupSerialCol = -1;

    int firstOption3Col = -1;
    int option3PctCol = -1;
    int option3TestedCol = -1;
    int option3FlaggedCol = -1;

    /**
     * The constructor overwrites these starting values in every path, setting the option 1 and 2
     * indexes to -1 when those columns are not laid out.
     */
    private int opt1Failed = 3;
    private int opt2Failed = 4;
    private int opt3Failed = 5;
    private int overallFailed = 6;

    /**
     * Bits set by part position when getValueAt returns a flagged result of a configured test.
     */
    private BitSet partHasOptionFlag = new BitSet();

    /**
     * Example layout: non-PV tests A and B, PV test C and unconfigured D give A=3, B=4, Opt 1=5,
     * C=6..9, trigger count 10, param count 11, percent 12, Opt 2=13, D=14, option 3 tested 15,
     * flagged 16, percent 17, Opt 3=18, duplicate serial 19, overall 20, double unit 21: 22
     * columns.
     */
    public BtBTableModel(SiteResults siteResults, Map<String,String> headerValues, boolean fileFailed,
            Table<Long, String, BtbTestFilterRule> filterRules,
            Table<Long, String, ConfiguredTest> configuredTests) {
        results = siteResults;
        this.fileFailed = fileFailed;

        tests = Lists.newArrayList();
        tests.addAll(results.getTests());

        Table<Long, String, Test> testLookup = HashBasedTable.create();
        for (Test t : results.getTests()) {
            // Null entries stay in tests, which was copied beforehand, but get no lookup entry.
            if (t == null) {
                System.err.println("Null test found in test list");
                continue;
            }
            if (t.getName() == null) {
                System.err.println("Null test name found for test " + t.getNumber() + ", using empty name");
                // A blank name lets the test serve as a lookup key, since configured tests are
                // matched by both number and name.
                t.setName("");
            }
            testLookup.put(t.getNumber(), t.getName(), t);
        }


        this.headerValues = headerValues;

        pctFormat = NumberFormat.getPercentInstance();

        this.currentConfiguredTests = configuredTests;
        // Columns 0 to 2 (serial, hard bin, site) get relCol 0, 1, 2 and no test.
        addRelCols(COLS_BEFORE_TESTS, null);

        Set<Test> covered = new HashSet<Test>();
        if ((currentConfiguredTests != null) &&
                !currentConfiguredTests.isEmpty()) {
            for (ConfiguredTest ct : currentConfiguredTests.values()) {
                Test t = testLookup.get(ct.getTestNumber(), ct.getTestName());
                // A configured test absent from the site's results is reported and gets no column.
                if (t == null) {
                    System.err.format("Did not see configured test %d %s\n", ct.getTestNumber(), ct.getTestName());
                    continue;
                }
                covered.add(t);
                // PV tests wait for the four-column option 2 blocks; the others get one column
                // each now, placed before the Opt 1 result column.
                if (ct.isPv()) {
                    option2Tests.add(t);
                } else {
                    option1Tests.add(t);
                    addRelCols(1, t);
                }
            }

            // The Opt 1 result column exists only when at least one non-PV configured test was
            // matched.
            if (!option1Tests.isEmpty()) {
                opt1Failed = relCol.size();
                addRelCols(1, null);
            } else {
                opt1Failed = -1;
            }

            // Each option 2 test takes four columns: raw result, BTB value, BTB range percent and
            // a trigger flag.
            firstOption2Col = relCol.size();
            for (Test t : option2Tests) {
                addRelCols(4, t);
            }

            // noTriggerCol is the end bound of the scans in getNumTriggers and getNumTests, so it
            // must follow the last option 2 block.
            noTriggerCol = relCol.size();
            addRelCols(1, null);
            endOption2Col = relCol.size();
            addRelCols(1, null);
            btbPctCol = relCol.size();
            addRelCols(1, null);
            opt2Failed = relCol.size();
            addRelCols(1, null);

            firstOption3Col = relCol.size();
        } else {
            // no configured tests: option 1 and option 2 result columns are not shown
            opt1Failed = -1;
            opt2Failed = -1;
        }

        
        // Unmatched tests keep the site's order; with configured tests each becomes a single
        // option 3 column, otherwise a four-column option 2 block.
        for (Test t : tests) {
            if (!covered.contains(t)) {
                if ((currentConfiguredTests != null) && 
                        !currentConfiguredTests.isEmpty()) {
                    option3Tests.add(t);
                    addRelCols(1, t);
                } else {
                    option2Tests.add(t);
                    addRelCols(4, t);
                }
            }
        }
        // Seven summary columns; each index is read just after its column is appended, hence size
        // minus one.
        addRelCols(1, null);
        option3TestedCol = relCol.size() - 1;
        addRelCols(1, null);
        option3FlaggedCol = relCol.size() - 1;
        addRelCols(1, null);
        option3PctCol = relCol.size() - 1;
        addRelCols(1, null);
        opt3Failed = relCol.size() - 1;
        addRelCols(1, null);
        dupSerialCol = relCol.size() - 1;
        addRelCols(1, null);
        overallFailed = relCol.size() - 1;
        addRelCols(1, null);
        doubleUnitCol = relCol.size() - 1;

        // Appends to b2blog.txt in the temp directory, where getValueAt records cells that no
        // value rule covers.
        File logFile = new File(System.getProperty("java.io.tmpdir"),"b2blog.txt");
        System.out.println("Log is " + logFile.getAbsolutePath());
        try {
            b2bLog = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException io) {
            io.printStackTrace();
        }

    }

    /**
     * Appends cols columns for test t, numbering their relCol positions from 0.
     */
    private void addRelCols(int cols, Test t) {
        for (int i=0; i<cols; i++) {
            relCol.add(i);
            colTests.add(t);
        }
    }

    @Override
    public int getRowCount() {
        // Rows 0 to LAST_COL_HEADER are headers, so 5 parts give 18 rows.
        return results.getSiteParts().size() + LAST_COL_HEADER+1;
    }

    @Override
    public int getColumnCount() {
        return relCol.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Headings are drawn as cells in the last header row, so column names stay empty.
        return "";
    }

    /**
     * The serial, hard bin and site columns.
     */
    private static final int COLS_BEFORE_TESTS = 3;

    private static final int FORMAT = 0;
    private static final int PROGRAM = 1;
    private static final int LOTID = 2;
    private static final int SUBLOTID = 3;
    private static final int OPERATOR = 4;
    private static final int COMPUTER = 5;
    private static final int DATE = 6;
    private static final int LOAD_BOARD = 7;
    private static final int MAX_BTB = 8;
    private static final int MIN_BTB = 9;
    private static final int BTB_RANGE = 10;
    private static final int LOW_LIMIT_ROW = 11;

    private static final int LAST_COL_HEADER = 12;

    /**
     * Column 3 reports the file result: PASS when the site has no parts, otherwise DOUBLE UNIT if
     * the file failed.
     */
    private Object getFormat(int columnIndex) {
        if (columnIndex == 0) {
            return "Spreadsheet:";
        } else if (columnIndex == 1) {
            return "Format";
        } else if (columnIndex == 3) {
            if (results.getSiteParts().isEmpty()) {
                return "PASS";
            } else {
                return fileFailed ? "DOUBLE UNIT" : "PASS";
            }
        }
        return "";
    }

    private Object getTestProgram(int columnIndex) {
        if (columnIndex == 0) {
            return "Test Program:";
        } else if (columnIndex == 1) {
            return headerValues.get("PROGRAM");
        }
        return "";
    }

    private Object getLotID(int columnIndex) {
        if (columnIndex == 0) {
            return "Lot ID:";
        } else if (columnIndex == 1) {
            return headerValues.get("LOTID");
        } else if (columnIndex == 3) {
            return "Test Result (Raw Data)";
        }
        return "";
    }

    private Object getSubLotID(int columnIndex) {
        if (columnIndex == 0) {
            return "SubLot ID:";
        } else if (columnIndex == 1) {
            return headerValues.get("SUBLOTID");
        }
        return "";
    }

    private Object getOperator(int columnIndex) {
        if (columnIndex == 0) {
            return "Operator:";
        } else if (columnIndex == 1) {
            return headerValues.get("OPERATOR");
        }
        return "";
    }

    private Object getComputer(int columnIndex) {
        if (columnIndex == 0) {
            return "Computer:";
        } else if (columnIndex == 1) {
            return "";
        }
        return "";
    }

    /**
     * Past column 4 every branch yields an empty cell.
     */
    private Object getDate(int columnIndex) {
        if (columnIndex == 0) {
            return "Date:";
        } else if (columnIndex == 1) {
            return headerValues.get("DATE");
        } else if (columnIndex <= 4) {
            return "";
        }

        int mod = getTestRelCol(columnIndex);

        if (mod == 0) {
            return "";
        }
        return "";
    }

    /**
     * Labels the third column of each four-column block.
     */
    private Object getLoadBoard(int columnIndex) {
        if (columnIndex == 0) {
            return "Load Board:";
        } else if (columnIndex == 1) {
            return headerValues.get("LOAD_BOARD");
        } else if (columnIndex <= 4) {
            return "";
        }

        int mod = getTestRelCol(columnIndex);

        if (mod == 2 ) {
            return "BTB Range";
        }
        return "";
    }

    /**
     * Returns null when there is no range map, no test for the column, or no entry; the BTB Range,
     * MIN and MAX rows show elements 0, 1 and 2.
     */
    private float[] getTestRange(int columnIndex) {
        if (results.testRanges == null) {
            System.err.println("testRanges is null");
            return null;
        }
        Test test = getColTest(columnIndex);
        if (test == null) {
            return null;
        }
        float[] testRange = results.testRanges.get(test);
        return testRange;
    }

    /**
     * Rows 8 to 10 fill each four-column block alike: a test attribute, a blank, a range
     * statistic, then the row label. Here: test number, blank, element 2, "MAX BTB".
     */
    private Object getMaxBtb(int columnIndex) {
        if (columnIndex < 3 || tests.isEmpty()) {
            return "";
        }

        int mod = getTestRelCol(columnIndex);
        // Single and summary columns also have relCol 0; a null test gives a blank.
        if (mod == 0) {
            Test t = getColTest(columnIndex);
            if (t == null) {
                return "";
            }
            return t.getNumber();
        } else if (mod == 1) {
            return "";
        } else if (mod == 2) {
            float[] testRange = getTestRange(columnIndex);
            return (testRange == null) ? null :
                testRange[2];
        }

        // Reached for relCol 3.
        return "MAX BTB";
    }

    /**
     * Same layout as getMaxBtb, with the test name and element 1.
     */
    private Object getMinBtb(int columnIndex) {
        if (columnIndex < 3 || tests.isEmpty()) {
            return "";
        }

        int mod = getTestRelCol(columnIndex);
        if (mod == 0) {
            Test t = getColTest(columnIndex);
            if (t == null) {
                return "";
            }
            return t.getName();
        } else if (mod == 1) {
            return "";
        } else if (mod == 2) {
            float[] testRange = getTestRange(columnIndex);
            return (testRange == null) ? null :
                testRange[1];
        }

        return "MIN BTB";
    }

    /**
     * Same layout, with the high limit (blank when missing, infinite or NaN) and element 0.
     */
    private Object getBtbRange(int columnIndex) {
        if (columnIndex < 3 || tests.isEmpty()) {
            return "";
        }
        int mod = getTestRelCol(columnIndex);
        if (mod == 0) {
            Test t = getColTest(columnIndex);
            if (t == null) {
                return "";
            }
            Float lim = t.getHighLimit();
            if ((lim == null) || lim.isInfinite() || lim.isNaN()) {
                return "";
            }
            return lim;
        } else if (mod == 1) {
            return "";
        } else if (mod == 2) {
            float[] testRange = getTestRange(columnIndex);
            return (testRange == null) ? null : testRange[0];
        }

        return "BTB Range";

    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the laid-out columns.
     */
    private int getTestRelCol(int columnIndex) {
        return relCol.get(columnIndex);
    }

    /**
     * Column 2 holds the label and column 1 the size of tests, null entries included; other
     * columns up to 4, or all when there are no tests, are blank.
     */
    private Object getLowLimitRow(int columnIndex) {
        if (columnIndex == 2) {
            return "Total Processed Parameters";
        } else if (columnIndex == 1) {
            return tests.size();
        } else if (columnIndex <= 4 || tests.isEmpty()) {
            return "";
        }

        int mod = getTestRelCol(columnIndex);
        if (mod == 0) {
            Test t = getColTest(columnIndex);
            if (t == null) {
                return "";
            }
            Float lim = t.getLowLimit();
            if ((lim == null) || lim.isInfinite() || lim.isNaN()) {
                return "";
            }
            return lim;
        } else if (mod == 1) {
            return "";
        }


        return "";
    }

    /**
     * Named summary columns are matched before relCol is read because they also carry relCol 0;
     * indexes left at -1 match nothing.
     */
    private Object getLastColHeader(int columnIndex) {
        if (columnIndex == 0) {
            return "Serial#";
        } else if (columnIndex == btbPctCol) {
            return "% Opt2 Triggered";
        } else if (columnIndex == 1) {
            return "HardBin#";
        } else if (columnIndex == 2) {
            return "Site";
        } else if (columnIndex == opt1Failed) {
            return "Opt 1";
        } else if (columnIndex == opt2Failed) {
            return "Opt 2";
        } else if (columnIndex == opt3Failed) {
            return "Opt 3";
        } else if (columnIndex == overallFailed) {
            return "Overall Result";
        } else if (tests.isEmpty()) {
            return "";
        } else if (columnIndex == endOption2Col) {
            return "Opt 2 Param";
        } else if (columnIndex == noTriggerCol) {
            return "Opt 2 Num Trigger";
        } else if (columnIndex == option3TestedCol) {
            return "Option 3 Param";
        } else if (columnIndex == option3FlaggedCol) {
            return "Option 3 Flagged";
        } else if (columnIndex == option3PctCol) {
            return "Option 3 Pct Flagged";
        } else if (columnIndex == dupSerialCol) {
            return "Duplicate Serial";
        } else if (columnIndex == doubleUnitCol) {
            return "Double Unit";
        }
        // Within a four-column block: unit, "BTB Value", "BTB Range%", "Flagged"; single test
        // columns show the unit.
        int mod = getTestRelCol(columnIndex);
        if (mod == 0) {
            Test t = getColTest(columnIndex);
            if (t == null) {
                return "";
            }
            return t.getUnit();
        } else if (mod == 1) {
            return "BTB Value";
        } else if (mod == 2) {
            return "BTB Range%";
        }
        return "Flagged";
    }

    /**
     * Null when there are no tests; otherwise the column's test, or null for non-test columns. An
     * out-of-range index is logged and rethrown.
     */
    private Test getColTest(int columnIndex) {
        if (tests.isEmpty()) {
            return null;
        }
        try {
            return colTests.get(columnIndex);
        } catch (IndexOutOfBoundsException i) {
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
     * A null value gives an empty cell.
     */
    private String returnPassFail(Boolean value) {
        if (value == null) {
            return "";
        } else if (value) {
            return "Pass";
        } else {
            return "Fail";
        }
    }

    /*  0 formats
     *  1 test program
     *  2 lot id
     *  3 sublot id
     *  4 operator
     *  5 computer
     *  6 date
     *  7 load board
     *  8 max btb
     *  9 min btb
     *  10 btb range
     *  11 low limit
     *  12 last column header
     */

    private BufferedWriter b2bLog = null;

    /**
     * Header rows go to one helper each; data rows resolve the part, then summary columns, then
     * per-test cells.
     */
    @Override
    public Object getValueAt(int row, int col) {
        if (row == FORMAT) {
            return getFormat(col);
        } else if (row == PROGRAM) {
            return getTestProgram(col);
        } else if (row == LOTID) {
            return getLotID(col);
        } else if (row == SUBLOTID) {
            return getSubLotID(col);
        } else if (row == OPERATOR) {
            return getOperator(col);
        } else if (row == COMPUTER) {
            return getComputer(col);
        } else if (row == DATE) {
            return getDate(col);
        } else if (row == LOAD_BOARD) {
            return getLoadBoard(col);
        } else if (row == MAX_BTB) {
            return getMaxBtb(col);
        } else if (row == MIN_BTB) {
            return getMinBtb(col);
        } else if (row == BTB_RANGE) {
            return getBtbRange(col);
        } else if (row == LOW_LIMIT_ROW) {
            return getLowLimitRow(col);
        } else if (row == LAST_COL_HEADER) {
            return getLastColHeader(col);
        }

        // origRow keeps the table row for getNumTests and getNumTriggers, which call back into
        // getValueAt; row becomes the index into the site's parts.
        int origRow = row;
        row-= (LAST_COL_HEADER+1);
        // Columns 1 and 2 do not depend on the part: a constant hard bin "1" and the site.
        if (col == 1) {
            return "1";
        } else if (col == 2) {
            return results.site;
        }

        String part = results.getSiteParts().get(row);
        if (col == 0) {
            return part;
        } else {
            PartResult partResult = results.partResults.get(part);
            if (col == opt1Failed) {
                return (partResult == null) ? "" : returnPassFail(partResult.opt1Passed);
            } else if (col == opt2Failed) {
                return (partResult == null) ? "" : returnPassFail(partResult.opt2Passed);
            } else if (col == opt3Failed) {
                return (partResult == null) ? "" : returnPassFail(partResult.opt3Passed);
            } else if (col == btbPctCol) {
                // Example: 4 option 2 tests with numeric results and 1 trigger give 1.0*1/4 =
                // 0.25, shown as "25%"; no numeric results gives "NA" instead of a division by
                // zero.
                if (partResult != null) {
                    int tests = getNumTests(origRow);
                    int triggered = getNumTriggers(origRow);
                    if (tests == 0) {
                        return "NA";
                    }
                    double flaggedPct = 1.0 * triggered/tests;
                    return pctFormat.format(flaggedPct);
                } else {
                    return "";
                }
            }  else if (col == option3PctCol) {
                if (partResult != null) {
                    // The same zero guard for option 3: flagged over tested.
                    if (partResult.opt3Tested == 0) {
                        return "NA";
                    }
                    double flaggedPct = 1.0 * partResult.opt3Flagged/partResult.opt3Tested;
                    return pctFormat.format(flaggedPct);
                } else {
                    return "";
                }
            }  else if (col == option3FlaggedCol) {
                if (partResult != null) {
                    return partResult.opt3Flagged;
                } else {
                    return "";
                }
            }  else if (col == option3TestedCol) {
                if (partResult != null) {
                    return partResult.opt3Tested;
                } else {
                    return "";
                }
            }  else if (col == dupSerialCol) {
                if (partResult != null) {
                    if (partResult.duplicateSerial) {
                        return "YES";
                    }
                    return "NO";
                } else {
                    return "";
                }
            } else if (col == overallFailed) {
                if (partResult == null)
                    return "";
                return partResult.isOverallFail() ? "FAIL" : "PASS";
            } else if (col == doubleUnitCol) {
                // Non-failing parts fall through; this column has no test, so they reach the
                // no-test branch below, which logs and returns blank.
                if (partResult == null)
                    return "";
                if (partResult.isOverallFail()) {
                    if (partResult.doubleUnit) {
                        return DU;
                    } else {
                        return POTENTIAL;
                    }
                }
            }
            
            // With no tests, any column not handled above is blank.
            if (tests.isEmpty()) {
                return "";
            }
        }
        // The only non-test columns handled from here are the two option 2 counts; any other is
        // logged and left blank.
        Test test = getColTest(col);
        if (test == null) {
            if (col == endOption2Col) {
                return getNumTests(origRow);
            } else if (col == noTriggerCol) {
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

        // No result for this test and part gives a null cell.
        B2bResult b2bResult = results.getResult(test, part);
        if (b2bResult == null) {
            return null;
        }
        int mod = getTestRelCol(col);
        // First column of a block, or a single option 1 or option 3 column: the raw result.
        // Flagged configured results also mark the part in partHasOptionFlag.
        if (mod == 0) {
            if (b2bResult.flagged && b2bResult.configuredTest) {
                partHasOptionFlag.set(row);
            }
            return b2bResult.result;
        } else if (mod == 1) {
            // The BTB value is hidden for configured tests and when it is NaN.
            if (b2bResult.configuredTest || Float.isNaN(b2bResult.b2b)) {
                return null;
            }
            return b2bResult.b2b;
        } else if ((mod == 2) || (mod == 3)) {
            // Configured tests show their flag as 1.0 or 0.0 in both the percent and trigger
            // columns, which getNumTriggers adds through intValue.
            if (b2bResult.configuredTest) {
                if (b2bResult.flagged) {
                    return (mod == 2) ? 1.0 : 1.0;
                }
                return (mod == 2) ? 0.0 : 0.0;
            }
            if (Float.isNaN(b2bResult.b2b)) {
                return null;
            }

            // A missing range yields "", and a zero range gives "NA" in the percent column and ""
            // in the trigger column, so neither counts as a trigger.
            float[] res = results.testRanges.get(test);

            if (res == null) {
                return "";
            } else if (res[0] == 0.0f) {
                if (mod == 2) {
                    return "NA";
                }
                return "";
            }
            float pct = b2bResult.b2b / results.testRanges.get(test)[0];
            if (mod == 2) {
                return pct;
            } else {
                // 1 when the percent does not exceed the reject level. Example: BTB 0.2 over range
                // 0.5 is 0.4; a reject level of 0.5 gives 1, one of 0.3 gives 0.
                return (pct <= results.getRejectLevel(test)) ? 1:0;
            }
        }

        // Reached only by relCol values outside 0 to 3.
        try {
            b2bLog.write("No result logic matched for row " + row + 
                    " col " + col);
            b2bLog.newLine();
        } catch (IOException io) {
            io.printStackTrace();
        }

        return null;
    }

    /** Sums the numeric trigger flags of the columns after option 1 up to the option 2 trigger column. */
    private int getNumTriggers(int row) {
        int sum = 0;
        // Only relCol 3 trigger columns count. Without option 1 tests the scan starts at column 0,
        // but the leading columns have relCol 0 to 2 and are skipped; without configured tests
        // noTriggerCol is -1 and nothing is scanned.
        for (int i=opt1Failed+1; i<noTriggerCol; i++) {
            if (3 == getTestRelCol(i)) {
                Object result = getValueAt(row,i);
                if (result != null) {
                    if (result instanceof Number) {
                        Number trigger = (Number)result;
                        sum += trigger.intValue();
                    } 
                }
            }
        }
        return sum;
    }

    /** Counts the test columns after option 1 up to the option 2 trigger column that hold a numeric result. */
    private int getNumTests(int row) {
        int tests = 0;
        // Leading column 0 also has relCol 0 but holds the part name, so the numeric check skips
        // it, as it does null cells.
        for (int i=opt1Failed+1; i<noTriggerCol; i++) {
            if (0 == getTestRelCol(i)) {
                Object result = getValueAt(row, i);
                if (result != null) {
                    if (result instanceof Number) {
                        tests++;
                    } 
                }
            }
        }
        return tests; 
    }
    
    /**
     * The model is read-only; edits and listeners are ignored.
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
     * Header rows are never highlighted; part rows are when the part is marked as a double unit.
     */
    @Override
    public boolean isHighlightRow(int row) {
        if (row < LAST_COL_HEADER+1) {
            return false;
        }
        row -= (LAST_COL_HEADER+1);

        String part = results.getSiteParts().get(row);
        PartResult partResult = results.partResults.get(part);
        if (partResult != null) {
            if (partResult.doubleUnit) {
                return true;
            }
        }

        return false;
    }

    /**
     * -1 means no colour. Only failing parts are coloured: overall, double unit, option 1 test
     * columns (3 up to firstOption2Col) and duplicate serial when set. Dark red for double units,
     * red otherwise; with firstOption2Col at -1 no test column qualifies.
     */
    @Override
    public short getBackgroundColor(int row, int col) {
        if (row < LAST_COL_HEADER+1) {
            return -1;
        }
        row -= (LAST_COL_HEADER+1);

        String part = results.getSiteParts().get(row);
        PartResult partResult = results.partResults.get(part);

        if (partResult == null) {
            return -1;
        }

        if (!partResult.isOverallFail()) {
            return -1;
        }

        if ((col != overallFailed) && (col != doubleUnitCol) && 
                ((col < COLS_BEFORE_TESTS) || (col >= firstOption2Col))) {
            if ((col != dupSerialCol) || (!partResult.duplicateSerial)) {
                return -1;
            }
        }

        if (partResult.doubleUnit) {
            return HSSFColor.HSSFColorPredefined.DARK_RED.getIndex();
        }
        return HSSFColor.HSSFColorPredefined.RED.getIndex();
    }
}

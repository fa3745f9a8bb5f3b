/*
 * Writes a Swing TableModel out as a JSL script: one New Table call with a New Column per model
 * column and all of its row values. A column whose name maps to a Test from the model's DataStore
 * is numeric, gets spec-limit and unit properties, and takes its values from that test's results,
 * using the part/condition pair at the same row. Other columns are read straight from the model,
 * and sampled values decide whether the column is numeric or character. Callers set the stream and
 * name, call start(), then outputTabularData, then finish(file); start and finish bracket the
 * transient option changes.
 */
package spry.output;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.tables.TestResultTableModel2;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Streams table data out as JSL script
 */
public class JSLOutput implements TableDataStreamer {

    /**
     * Shared by every write in outputTabularData and closed by finish; it stays null until
     * setOutputStream(OutputStream) is called.
     */
    private OutputStream stream;
    /**
     * Left empty unless a name is set, in which case the generated table is named "".
     */
    private String outputName = "";

    /**
     * Sets the output name, the same as {@link #setOutputName(String)}.
     * @param value The output name.
     */
    public void setOutputStream(String value) {
        // This overload is chosen by argument type: a String sets the table name and leaves the
        // stream untouched.
        outputName = value;
    }

    /**
     * Sets the name to be used in the generated output. It is written as
     * the name of the generated table.
     * @param outputName The output name.
     */
    @Override
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
    
    /**
     * Performs any initializations needed before streaming the table data.
     */
    @Override
    public void start() throws IOException {
        // Both transient options are put back by restoreTransientOptions in finish, so start and
        // finish must be called as a pair.
        NewOptionsManager.getInstance().unsetTransientOption("Show Limits as First Rows");
        NewOptionsManager.getInstance().unsetTransientOption("Display Scaled Test Results Using Format String");
    }

    /**
     * Returns the default file extension for table data
     * @return The string of letters
     */
    @Override
    public String getDefaultSuffix() {
        return "JSL";
    }

    /**
     * Returns the current Stream to use for outputting data. 
     * @return The stream to output data to.
     */
    @Override
    public OutputStream getOutputStream() {
        return this.stream;
    }

    /**
     * Sets the stream to use for outputting data.
     * @param out The stream to use.
     */
    @Override
    public void setOutputStream(OutputStream out) {
        this.stream = out;
    }

    /**
     * Cleans up any tasks that are needed after streaming the table data.
     */
    @Override
    public void finish(File file) throws IOException {
        // Closing first means that, when the stream writes to this file, the whole script is on
        // disk before the file is handed to the desktop.
        stream.close();
        // The file is opened with its default application only on the Swing event dispatch thread.
        // Called from any other thread, the file is just left written.
        if (SwingUtilities.isEventDispatchThread()) {
            Desktop.getDesktop().open(file);
        }
        NewOptionsManager.getInstance().restoreTransientOptions();
    }
    
    private void writeStr(String str, OutputStream stream) throws IOException {
        // getBytes() encodes with the platform default charset.
        stream.write(str.getBytes());
    }
    
    private void writeInt(int value, OutputStream stream) throws IOException {
        writeStr(Integer.toString(value), stream);
    }

    /**
     * This accepts anything Double.parseDouble accepts, including "NaN" and "Infinity".
     * outputTabularData has already turned those into "." before calling it.
     */
    private static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException n) {
            return false;
        }
    }
    
    /* Finds the first 30 non-empty values for the specified column 
     * and, if there are more rows than that, the last 5 non-empty values
     */
    private void findFirstValues(TableModel model, int col, List<Object> firstValues) {
        // The loop scans from the top until 30 non-blank values are found. Only when the model has
        // more than 30 rows are the non-blank values of the last 5 rows added as well. With 100
        // rows, for example, rows 95 to 99 are appended; with 32 rows, rows 27 to 31 may already
        // be among the first 30 and are added again.
        int targetCount = 30;
        for (int row = 0; row < model.getRowCount() && firstValues.size() < targetCount; row++) {
            final Object value = model.getValueAt(row, col);
            // Null and empty-string cells are skipped so that blank cells cannot force a column to
            // character type.
            if (value == null || value instanceof String && ((String) value).length() == 0) {
                continue;
            }
            firstValues.add(value);
        }
        if (model.getRowCount() > targetCount) {
            for (int row = model.getRowCount() - 5; row < model.getRowCount(); row++) {
                final Object value = model.getValueAt(row, col);
                if (value == null || value instanceof String && ((String) value).length() == 0) {
                    continue;
                }
                firstValues.add(value);
            }
        }
    }

    /**
     * Fills testsByName with each test keyed by its toString(), plus column-name keys for
     * TestResultTableModel2. It also fills pis with one part/condition pair per row, in row order,
     * so outputTabularData can match parts.get(row) to a row.
     */
    private void makeTestMap(
            TableModel data,
            Map<String, Test> testsByName,
            ArrayList<Pair<PartInsertion, TestConditionSet>> pis
    ) {
        if (data instanceof AbstractDataStoreBasedTableModel) {
            final DataStoreBasedTableModel<?> datastoreTable = (DataStoreBasedTableModel<?>) data;
            
            // On this early return, and the one below, both collections stay empty, so every
            // column falls back to the sampled, model-read path.
            if (    datastoreTable.getDataStore() == null ||
                    datastoreTable.getDataStore().getTestHolder() == null ||
                    datastoreTable.getDataStore().getTestHolder().getTestList() == null) {
                return;
            }

            if (datastoreTable.getDataStore().getPartResultHolder() == null) {
                return;
            }

            TestList testList = datastoreTable.getDataStore().getTestHolder().getTestList();
  
            for (Test test : testList.getTests()) {
                // Tests whose toString() values are the same collide here, and the later one wins.
                testsByName.put(test.toString(), test);
            }

            if (datastoreTable.getRowCount() > 0) {
                Object rowUnit = null;
                // Scans for the first row with a non-null unit; that unit's type decides which of
                // the two row loops below runs.
                for (int i=0; rowUnit == null && i < datastoreTable.getRowCount(); i++) {
                    rowUnit = datastoreTable.getRowUnit(i);
                }

                TestResultTableModel2 trtm = (datastoreTable instanceof TestResultTableModel2) ?
                    (TestResultTableModel2) datastoreTable : null;
                // This requires more than one row. Each column not flagged by isColPF maps its
                // name to the test in row 0, replacing any toString() entry with the same key.
                if (trtm != null && trtm.getRowCount() > 1) {
                    for (int i=0; i < trtm.getColumnCount(); i++) {
                        if (!trtm.isColPF(i)) {
                            Test t = trtm.getTest(0, i);
                            if (t != null) {
                                testsByName.put(trtm.getColumnName(i), t);
                            }
                        }
                    }
                }

                // Each row gets its PartInsertion paired with that row's conditions, or with null
                // when the model is not a TestResultTableModel2.
                if (rowUnit instanceof PartInsertion) {
                    for (int i=0; i < datastoreTable.getRowCount(); i++) {
                        TestConditionSet conditions = (trtm == null) ?
                                null : trtm.getRowConditions(i);
                                
                        pis.add(new Pair<>(((PartInsertion) datastoreTable.getRowUnit(i)),conditions));
                    }
                } else if (rowUnit instanceof Pair) {
                    for (int i=0; i < datastoreTable.getRowCount(); i++) {
                        pis.add(((Pair<PartInsertion, TestConditionSet>) datastoreTable.getRowUnit(i)));
                    }
                }
            }
        }
    }

    /**
     * This returns null when the model is not data-store based or has no result holder.
     * outputTabularData then writes "." for every row of that column.
     */
    private ResultsForTest<Test, PartInsertion> getTestResults(TableModel data, Test test) {
        if (data instanceof AbstractDataStoreBasedTableModel) {
            final DataStoreBasedTableModel<?> datastoreTable = (DataStoreBasedTableModel) data;
            
            if (datastoreTable.getDataStore()==null || datastoreTable.getDataStore().getTestResultHolder() == null) {
                return null;
            }
            
            ResultsForTest<Test, PartInsertion> testResults = datastoreTable.getDataStore().getTestResultHolder().getAllResultsForTest(test);

            return testResults;
        }
        return null;
    }

    @Override
    public int outputTabularData(TableModel data) throws IOException {
        // Holds the model's own retrieve-by-column setting so that it can be put back after the
        // columns are written.
        boolean existingRetrieveByColumn = false;
        writeStr("//!\nt=New Table(\"", stream);
        // The regex replacement yields JSL's \!" string escape, so a name such as a"b is written
        // as a\!"b.
        writeStr(outputName.replaceAll("\"","\\\\!\""), stream);
        writeStr("\",Add Rows(",stream);
        // The row count is written before the null check. Null data therefore emits Add Rows(0),
        // and returns -1 without column or closing text.
        writeInt(data==null ? 0 : data.getRowCount(), stream);
        writeStr("),",stream);
        Map<String, Test> testsByName = new HashMap<>();
        ArrayList<Pair<PartInsertion,TestConditionSet>> parts = new ArrayList<>();
        //Fill the table's entries for outputting
        if (data==null) return -1;
        if (data instanceof AbstractDataStoreBasedTableModel) {
            // Column retrieval is switched on for the whole export and set back to the saved value
            // at the end.
            existingRetrieveByColumn = ((AbstractDataStoreBasedTableModel) data).isRetrievingByColumn();
            ((AbstractDataStoreBasedTableModel) data).setRetrievingByColumn(true);
        }
        makeTestMap(data, testsByName, parts);
        // Records each column's type for use by the value loop below.
        boolean[] isChar = new boolean[data.getColumnCount()];
        for (int col=0; col < data.getColumnCount(); col++) {
            //What type of column is this?
            writeStr("\nNew Column(\"",stream);
            writeStr(data.getColumnName(col).replaceAll("\"","\\\\!\""),stream);
            writeStr("\",",stream);

            Test colTest = testsByName.get(data.getColumnName(col));

            List<Object> firstValues = new ArrayList<>();
            ResultsForTest<Test, PartInsertion> testResults = null;
            String typeStr = "numeric";
            // With no matching test, any sampled value that fails parseDouble makes the column
            // character. For example, "1.5", "2" and "N/A" give a character column. A column whose
            // samples are all blank stays numeric.
            if (colTest == null) {
                findFirstValues(data, col, firstValues);
                for (Object value : firstValues) {
                    try {
                        Double.parseDouble(value.toString());
                    } catch (NumberFormatException n) {
                        typeStr = "character";
                        break;
                    }
                }
            } else {
                // Test-backed columns are always declared numeric, whatever their cells contain.
                testResults = getTestResults(data, colTest);
                typeStr = "numeric";
            }

            isChar[col] = typeStr.equals("character");
            writeStr(typeStr, stream);
            
            // Since col is always below the column count here, the comma after the type is always
            // written.
            if (col < data.getColumnCount())
                writeStr(",\n",stream);

            // showLimits is never changed, so every spec-limit property includes Show Limits(1).
            boolean showLimits = true;
            boolean isMulti = false;
            if (colTest != null) {
                // A missing limit is written as JSL's missing value ".". For example, a low limit
                // of 0 with no high limit gives Set Property("Spec Limits",{LSL(0),USL(.),Show
                // Limits(1)}).
                if (colTest.getLowLimit() != null || colTest.getHighLimit() != null) {
                    writeStr("Set Property(\"Spec Limits\",{", stream);
                    writeStr("LSL(",stream);
                    if (colTest.getLowLimit()!=null)
                        writeStr(colTest.getLowLimit().toString(), stream);
                    else
                        writeStr(".", stream);
                    writeStr("),USL(",stream);
                    if (colTest.getHighLimit()!=null)
                        writeStr(colTest.getHighLimit().toString(), stream);
                    else
                        writeStr(".", stream);
                    writeStr(")", stream);
                    if (showLimits)
                        writeStr(",Show Limits(1)",stream);
                    writeStr("}),\n",stream);
                }
                if (colTest.getUnit()!=null) {
                    writeStr("Set Property(\"Units\", \"", stream);
                    writeStr(colTest.getUnit().replaceAll("\"","\\\\!\""), stream);
                    writeStr("\"),\n", stream);
                }
                // Multi-parametric tests keep their spec limits and units, but their values are
                // read from the model cells rather than from results.
                if (colTest instanceof MultipleParametricTest)
                    isMulti = true;
            }
            writeStr("Set Values({",stream);
            for (int row=0; row < data.getRowCount(); row++) {
                if (isChar[col]) writeStr("\"",stream);
                Object value = null;
                if (colTest == null || isMulti) {
                    value = data.getValueAt(row, col);
                } else {
                    Pair<PartInsertion, TestConditionSet> part = null;
                    try {
                        // Rows beyond the pairs list swallow the index error and end up with a
                        // null value, which is written as ".".
                        part = parts.get(row);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    if (part != null && testResults != null) {
                        value = testResults.getResult(part.first());
                        // A result list holds one result per condition set, and the one matching
                        // this row's conditions is picked.
                        if (value instanceof TestResultList) {
                            value = ((TestResultList) value).getResultForCondition(part.second());
                        } else if (value != null) {
                            TestResult tr = (TestResult) value;
                            // A single result is dropped when the row has conditions and either
                            // the result has no first condition while the row's condition text is
                            // not empty, or the result's first condition differs from the row's. A
                            // row with null conditions always keeps the result.
                            if (part.second() != null &&
                                    (tr.getTestConditionN(0)==null &&
                                    !part.second().toString().isEmpty() ||
                                    (tr.getTestConditionN(0)!=null &&
                                    !tr.getTestConditionN(0).equals(part.second())))) {
                                value = null;
                            }
                        }
                    } else {
                        value = null;
                    }
                }

                String valueString = ".";
                if (value != null) {
                    valueString = value.toString();
                    // Infinite and NaN values are written as the missing value rather than as
                    // text.
                    if (valueString == null ||
                        valueString.equals("Infinity") ||
                        valueString.equals("-Infinity") ||
                        valueString.equals("NaN")) {
                        valueString = ".";
                    }
                }
                // Empty strings, for example from blank cells, also become ".".
                if (valueString.equals("")) {
                    valueString = ".";
                }
                
                // Character cells are quoted with inner quotes escaped, so a missing character
                // cell is written as the string ".". Numeric cells that do not parse are written
                // as a bare ".".
                if (isChar[col]) {
                    if (valueString.indexOf("\"") > -1)
                        valueString = valueString.replaceAll("\"","\\\\!\"");
                    writeStr(valueString, stream);
                    writeStr("\"",stream);
                } else writeStr(isNumeric(valueString) ? valueString : ".",stream);
                // The comma is written only between values, so the list has no trailing comma.
                if (row < data.getRowCount()-1)
                    writeStr(",",stream);
            }
            // Closes the Set Values list and the New Column call; columns are then separated by
            // commas in the same way as values.
            writeStr("}))",stream);
            if (col < data.getColumnCount()-1)
                writeStr(",",stream);
        }
        // Closes the New Table call begun in the header.
        writeStr(");\n",stream);
        if (data instanceof AbstractDataStoreBasedTableModel) {
            ((AbstractDataStoreBasedTableModel) data).setRetrievingByColumn(existingRetrieveByColumn);
        }
        // 0 signals a completed export; the null-data path returns -1 instead.
        return 0;
    }
    
    /**
     * Outputting all data from a DataStore is not supported for JSL output.
     * @param ds The DataStore with the data
     */
    @Override
    public int outputAllData(DataStore ds) throws IOException {
        // JSL output supports only single-table export, so this always throws.
        throw new UnsupportedOperationException();
    }
}

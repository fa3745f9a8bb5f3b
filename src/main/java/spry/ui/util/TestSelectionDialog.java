/*
 * Shows the tests of a TestSelectionTableModel in a sortable, multi-select table inside a dialog,
 * with OK and Cancel buttons that record the user's choice in clickedOk. draw creates the JDialog
 * and hands off to redrawDialog. redrawDialog rebuilds the content in a fixed order: test table,
 * subclass fields, button row, then modality, packing and showing. The table field is shared by
 * all steps. addTestTable assigns it early so setSelectedValues can restore the model's previous
 * selections, and getSelectedValues later reads it back. Subclasses adjust behaviour through
 * makeTitle, addAdditionalFields, isModal and needsTests.
 */
package spry.ui.util;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import spry.model.DataStore;
import spry.model.Test;
import spry.util.SortUtils;

public class TestSelectionDialog {

    protected JDialog dialog;

    /**
     * Holds null when needsTests() is false, because redrawDialog stores whatever addTestTable
     * returns.
     */
    protected JTable table;

    protected TestSelectionTableModel dataModel;

    protected String title;

    // Flag which indicates whether user pressed Cancel or Ok
    // Value is false if they pressed Cancel
    protected boolean clickedOk = false;

    // Whether tests are required
    protected boolean requiresTests = true;

    /**
     * Create a test selection window.
     * 
     * @param tm Tablemodel for list of tests.
     * @param title Title of dialog.
     * @param ds DataStore (not used by this class).
     */
    public TestSelectionDialog(TestSelectionTableModel tm, String title, DataStore ds) {
        this.title = title;
        this.dataModel = tm;
    }

    protected void draw() {
        // The 200x300 size is replaced when redrawDialog calls pack(), which sizes the dialog to
        // its contents.
        dialog = new JDialog(null, Dialog.ModalityType.MODELESS);
        dialog.setTitle(title);
        dialog.setSize(200, 300);
        redrawDialog();
    }

    /**
     * Redraw content of dialog, e.g. if we need to reflect new state.
     */
    protected void redrawDialog() {
        // A fresh Box replaces the whole content pane, so each redraw discards the old components
        // and builds a new table from dataModel.
        Box mainBox = Box.createVerticalBox();
        dialog.setContentPane(mainBox);
        table = addTestTable(mainBox);
        addAdditionalFields(mainBox);
        addButtonRow(mainBox);
        // With the default isModal() of true, setVisible(true) below blocks the calling thread
        // until the dialog is disposed. Callers can then read clickedOk and getSelectedValues once
        // draw returns.
        dialog.setModal(isModal());
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(makeTitle());
        dialog.setVisible(true);
    }

    protected String makeTitle() {
        return title;
    }

    protected void addAdditionalFields(Box mainBox) {
        // Hook for subclasses to add any extra fields they require.
    }

    protected boolean isModal() {
        // Should the dialog be modal
        return true;
    }

    /**
     * Add ok/cancel buttons, which will signal the user's intent.
     * 
     */
    protected void addButtonRow(JComponent mainBox) {
        Box south = Box.createHorizontalBox();
        // OK
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clickedOk = true;
                int selectedCount = table.getSelectedRowCount();
                // With nothing selected, the dialog stays open after the message, so the user must
                // select a row or press Cancel.
                if (selectedCount == 0) {
                    JOptionPane.showMessageDialog(dialog, "You have not selected any tests.  " +
                            "If you want to exit the test selection window without selecting any tests, please press Cancel");
                    return;
                }
                dialog.dispose();
            }
        });
        south.add(okButton);
        // Cancel
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clickedOk = false;
                dialog.dispose();
            }
        });
        south.add(cancelButton);
        mainBox.add(south);
    }

    /**
     * True if tests are required.
     * 
     * @return whether the dialog shows a test table.
     */
    protected boolean needsTests() {
        return requiresTests;
    }

    /**
     * Set the selected values.
     * 
     * @param selectedTests Tests to set.
     */
    public void setSelectedValues(List<Test> selectedTests) {
        // Does nothing for a null or empty list, or before addTestTable has assigned the table, so
        // any existing selection is kept in those cases.
        if (selectedTests != null && table != null && !selectedTests.isEmpty()) {
            List<Test> allTests = ((TestSelectionTableModel) table.getModel()).getTests();
            List<Integer> selectedIndexes = Lists.newArrayList();
            if (allTests != null) {
                // Each wanted test is matched to the first equal entry in model order, and that
                // index is then mapped to its current view row. Tests with no match are skipped.
                // For example, with model [A,B,C] sorted to show C,B,A, test A is at model index 0
                // and becomes view row 2.
                for (Test selected : selectedTests) {
                    int index = 0;
                    for (Test nextTest : allTests) {
                        if (nextTest.equals(selected)) {
                            selectedIndexes.add(table.convertRowIndexToView(index));
                            break;
                        }
                        index++;
                    }
                }
            }
            // Select the indexes
            table.setRowSelectionAllowed(true);
            ListSelectionModel selM = table.getSelectionModel();
            // Wrapping the changes in setValueIsAdjusting lets listeners treat the clear and every
            // added row as one change. Clearing first ensures the result is exactly the given
            // tests.
            selM.setValueIsAdjusting(true);
            selM.clearSelection();
            for (Integer selectedRow : selectedIndexes) {
                selM.addSelectionInterval(selectedRow, selectedRow);
            }
            selM.setValueIsAdjusting(false);
        }
    }

    /**
     * @param t A JTable that contains tests.
     * @return All selected values in the table.
     */
    protected List<Test> getTableTests(JTable t) {
        List<Test> selected = Lists.newArrayList();
        if (t != null) {
            List<Test> tests = ((TestSelectionTableModel) t.getModel()).getTests();
            // Rows come back in view order and are mapped to model indexes before lookup. This way
            // a sorted table still returns the right Test objects, listed in displayed order.
            int[] rows = t.getSelectedRows();
            for (int i : rows) {
                int rowIndex = t.convertRowIndexToModel(i);
                selected.add(tests.get(rowIndex));
            }
        }
        return selected;
    }

    /**
     * @return Tests currently selected in the table.
     */
    public List<Test> getSelectedValues() {
        return getTableTests(table);
    }

    protected JTable addTestTable(JComponent mainBox) {
        if (!needsTests()) {
            return null;
        }
        JScrollPane pane = new JScrollPane();
        pane.setBorder(new LineBorder(Color.BLACK));
        mainBox.add(pane);

        JTable table = new JTable();
        table.setModel(dataModel);
        // The sorter is installed before restoring previous selections, so convertRowIndexToView
        // in setSelectedValues maps through it.
        SortUtils.setTableModelSorter(table, dataModel);
        final TestSelectionTableModel model = dataModel;
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (model != null && model.getPreviousSelections() != null) {
            // setSelectedValues works on the field, so point it at the new table first
            this.table = table;
            setSelectedValues(model.getPreviousSelections());
        }
        // Clicking the first column header selects all rows
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // columnAtPoint gives a view column, or -1 outside any column; converting to the
                // model index makes the check follow the underlying first column even after
                // columns are dragged.
                int index = table.convertColumnIndexToModel(table.columnAtPoint(mouseEvent.getPoint()));
                if (index == 0 && model != null) {
                    table.selectAll();
                    JTableHeader th = table.getTableHeader();
                    TableColumnModel tcm = th.getColumnModel();
                    // Only the header of the first view column is reset to model column 0's name
                    // before repainting.
                    TableColumn tc = tcm.getColumn(0);
                    tc.setHeaderValue(model.getColumnName(0));
                    th.repaint();
                }
            }
        });

        // Formatting is applied only when the model has at least five columns. Column 3 gets a
        // left-aligned renderer with exactly two fraction digits. Column 5 is formatted only when
        // there are seven or more columns.
        if (dataModel.getColumnCount() >= 5) {
            NumberRenderer pctRenderer = NumberRenderer.getPercentRenderer();
            pctRenderer.setHorizontalAlignment(JLabel.LEFT);
            ((NumberFormat) pctRenderer.getFormatter()).setMinimumFractionDigits(2);
            ((NumberFormat) pctRenderer.getFormatter()).setMaximumFractionDigits(2);

            // Columns have not been moved yet, so view indexes 3 and 5 here are the same as the
            // model columns.
            table.getColumnModel().getColumn(3).setCellRenderer(pctRenderer);
            if (dataModel.getColumnCount() >= 7) {
                DecimalFormat df = new DecimalFormat();
                // DecimalFormat drops high-order digits beyond eight. In a US-style locale, 1234.5
                // renders as 1,234.500 and 123456789.1 as 23,456,789.100.
                df.setMaximumIntegerDigits(8);
                df.setMaximumFractionDigits(3);
                df.setMinimumFractionDigits(3);
                NumberRenderer dr = new NumberRenderer(df);
                table.getColumnModel().getColumn(5).setCellRenderer(dr);
            }
        }

        ColumnResizer.adjustColumnPreferredWidths(table);

        // The table is placed in the scroll pane only after its model, sorter, listener and
        // renderers are set up.
        pane.setViewportView(table);

        // add a label below the table
        Box labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("Click any table column header to sort or reverse sort"));
        mainBox.add(labelBox);
        return table;
    }

    /**
     * Returns null until draw has run.
     */
    public JDialog getDialog() {
        return dialog;
    }

}

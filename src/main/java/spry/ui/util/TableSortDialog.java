/*
 * Shows a dialog where the user builds a list of sort levels for a given JTable and then applies
 * them to that table's row sorter. Each level is one row of the shared tableData vector.
 * SortLayerTableModel displays these rows, SortLayerAdder appends to them, SortLayerDeleter
 * removes them, and resortTable turns them into RowSorter sort keys. The constructor builds the
 * widgets through draw() first and only then copies the table's existing sort keys into tableData.
 * The restore and reverse actions skip the levels and install a new sorter directly.
 */
package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.util.SortUtils;

public class TableSortDialog {
    private JDialog dialog;
    private JTable table, sortLevelTable;
    private JComboBox colList;
    private JCheckBox inverted;
    private JButton addLayerButton;
    private JPanel mainPanel;
    /**
     * Each row holds four values: index 0 is the display name, 1 is a SortOrder, 2 is the Boolean
     * delete flag, and 3 is the table's column index. The level model reports only 3 columns, so
     * index 3 stays hidden from the user.
     */
    Vector<Vector<Object>> tableData = new Vector<Vector<Object>>();
    private static final String[] sortColNames = new String[] {
        "Column", "Sort Order", "Delete"
    };

    public TableSortDialog(JTable table) {
        this.table = table;
        // The cast requires the table's sorter to be a TableRowSorter or null; any other RowSorter
        // type throws ClassCastException here.
        TableRowSorter rs = (TableRowSorter)this.table.getRowSorter();
        draw(); // we need the table created before we can load it's sort list
        // A fresh TableRowSorter has no sort keys, so with no existing sorter the loop below adds
        // no levels.
        if (rs == null) {
            rs = new TableRowSorter();
        }
        List<? extends RowSorter.SortKey> keys = rs.getSortKeys();
        for (RowSorter.SortKey key : keys) {
            // The key's column number picks the display name from the combo list and is also kept
            // as the hidden index. For example, key (2, DESCENDING) becomes the row [item 2,
            // DESCENDING, FALSE, 2].
            addRow(colList.getItemAt(key.getColumn()),
                   key.getSortOrder() == SortOrder.DESCENDING,
                   key.getColumn());
        }
    }

    String[] getColumNames() {
        return sortColNames;
    }

    /**
     * Each addRow calls this to wrap the shared tableData in a new model, so the level table
     * redisplays every row. Subclasses may return a different model.
     */
    protected TableModel recreateTableModel() {
        TableModel tm = new SortLayerTableModel();
        return tm;
    }

    protected String getListLabel() {
        return "Column For Next Sort Level";
    }

    protected String getAddButtonLabel() {
        return "Add Sort Column";
    }

    /**
     * If an override returns null, draw() adds no button for this action.
     */
    protected Action getRestoreAction() {
        return new AbstractAction("Restore Original Order") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Ignores the sort levels in this dialog, puts the sorter from SortUtils on the
                // table, and closes.
                TableRowSorter sorter = SortUtils.setTableModelSorter(table, table.getModel());
                table.setRowSorter(sorter);
                dialog.dispose();
            }
        };
    }

    protected Action getReverseOriginalAction() {
        return new AbstractAction("Reverse Original Order") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                TableRowSorter rs = new ReverseRowSorter();
                spry.util.SortUtils.configureSorter(rs, table.getModel());
                // An empty key list means the new sorter is given no column ordering.
                List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
                rs.setSortKeys(sortKeyList);
                table.setRowSorter(rs);
                dialog.dispose();
            }
        };
    }

    private void draw() {
        dialog = new JDialog();
        mainPanel = new JPanel();
        dialog.add(mainPanel);
        dialog.setTitle("Column Sort Selection");
        mainPanel.setLayout(new BorderLayout());
        // now make top
        Box north = Box.createHorizontalBox();
        mainPanel.add(north, BorderLayout.NORTH);
        colList = new JComboBox();
        colList.setToolTipText("Select a table column to sort by");
        // An empty column model leaves nothing selected. SortLayerAdder then does nothing because
        // the selected item is null.
        colList.setModel(new TableColumnListModel(table));
        // make sure something is visible
        if (colList.getModel().getSize() > 0) {
            colList.setSelectedIndex(0);
        }
        north.add(new JLabel(getListLabel()));
        north.add(colList);
        inverted = new JCheckBox();
        inverted.setText("Sort Z-A");
        north.add(inverted);
        addLayerButton = new JButton(getAddButtonLabel());
        addLayerButton.addActionListener(new SortLayerAdder());
        north.add(addLayerButton);
        // This button is placed in the south box after Cancel.
        JButton deleteSelectedButton = new JButton("Delete Selected Rows");
        deleteSelectedButton.addActionListener(new SortLayerDeleter());


        Action restoreSortAction = getRestoreAction();


        Action reverseRestoreAction = getReverseOriginalAction();
        


        // have a table that shows which layers you have applied in Sort order
        sortLevelTable = new SafeJTable();
        sortLevelTable.setModel(recreateTableModel());
        JScrollPane scrollPane = new JScrollPane(sortLevelTable);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        Box south = Box.createHorizontalBox();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    resortTable();
                    dialog.dispose();
                }
            });
        south.add(Box.createHorizontalGlue());
        south.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
        south.add(cancelButton);
        south.add(deleteSelectedButton);
        if (restoreSortAction != null) {
            JButton restoreSortButton = new JButton(restoreSortAction);
            south.add(restoreSortButton);
        }
        if (reverseRestoreAction != null) {
            JButton reverseSortButton = new JButton(reverseRestoreAction);
            south.add(reverseSortButton);
        }
        mainPanel.add(south, BorderLayout.SOUTH);
        // pack sizes the dialog to its contents. It must run after every component has been added.
        dialog.pack();
        dialog.setVisible(true);
    }

    private class SortLayerTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return tableData.size();
        }

        /**
         * Column 1 stores a SortOrder but displays it as text. Any value other than ASCENDING,
         * including DESCENDING, is shown as "Z-A".
         */
        public Object getValueAt(int row, int col) {
            Object value = tableData.get(row).get(col);
            if (col == 1) {
                if (value == SortOrder.ASCENDING) {
                    return "A-Z";
                } else {
                    return "Z-A";
                }
            }
            return value;
        }

        public String getColumnName(int col) {
            return sortColNames[col];
        }

        /**
         * Reporting Boolean for the Delete column makes JTable draw and edit it as a checkbox.
         */
        public Class<?> getColumnClass(int col) {
            if ((col == 0) || (col == 1)) {
                return String.class;
            }
            return Boolean.class;
        }

        public boolean isCellEditable(int row, int col) {
            if (col == 2) {
                return true;
            }
            return false;
        }

        /**
         * Only the Delete flag can be written. The size check ignores edits to a row index that no
         * longer exists in tableData.
         */
        public void setValueAt(Object value, int row, int col) {
            if ((col == 2) && (tableData.size() > row)) {
                Vector<Object> data = tableData.get(row);
                data.set(2, (Boolean)value);
                fireTableCellUpdated(row, col);
            }
        }
    }

    private class SortLayerDeleter implements ActionListener {
        /**
         * Marked rows are removed in place, and i only advances past a kept row, so the row that
         * shifts into a removed slot is still checked. For example, flags [T, T, F] remove index 0
         * twice and then keep the last row.
         */
        public void actionPerformed(ActionEvent event) {
            int oldRowCount = tableData.size();
            int i = 0;
            while (i < tableData.size()) {
                Vector<Object> row = tableData.get(i);
                if (row.get(2).equals(Boolean.TRUE)) {
                    // delete this index
                    tableData.remove(i);
                }else{
                    i++;
                }
            }
            ((AbstractTableModel)sortLevelTable.getModel()).fireTableRowsDeleted(0, oldRowCount);
            // The sort is applied to the table right away, so a deletion takes effect even if the
            // user later presses Cancel.
            resortTable();
        }
    }

    /**
     * The new level is appended after the existing ones. A column that is already listed is added
     * again as another level.
     */
    private void addRow(Object name, Boolean descending,int index) {
        Vector<Object> row = new Vector<Object>();
        row.add(name);
        row.add(descending ? SortOrder.DESCENDING : SortOrder.ASCENDING);
        row.add(Boolean.FALSE);
        // hidden column to store the table actual column # 
        row.add(index);
        tableData.add(row);
        sortLevelTable.setModel(recreateTableModel());
    }

    private class SortLayerAdder implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            if (colList.getSelectedItem() != null) {
                // The combo selection index is stored as the column index. It must therefore line
                // up with the table's column numbering.
                addRow(colList.getSelectedItem(), inverted.isSelected(), colList.getSelectedIndex());
            }
        }
    }

    /**
     * Reuses the table's current sorter when it has one. Otherwise it creates and configures a new
     * TableRowSorter on the table model.
     */
    private void resortTable() {
        RowSorter<? extends TableModel> rs = table.getRowSorter();
        if (rs == null) {
            TableRowSorter trs = new TableRowSorter();
            spry.util.SortUtils.configureSorter(trs, table.getModel());
            rs = trs;
        }
        List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
        TableModel tm = sortLevelTable.getModel();
        // Sort keys follow the row order of tableData, so the first level is the primary sort and
        // later levels break ties. The model's row count equals tableData.size().
        for (int i = 0;i < tm.getRowCount();i++) {
            Vector<Object> row = tableData.get(i);
            sortKeyList.add(new RowSorter.SortKey((Integer)row.get(3), (SortOrder)row.get(1)));
        }
        rs.setSortKeys(sortKeyList);
        table.setRowSorter(rs);
    }

}

/*
 * Read-only table model over PreviewRow values. setRows swaps the whole list and tells the table
 * to reload. The column classes make JTable show the record index as a number and the Changed flag
 * as a check box.
 */
package spry.ui.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Before/after values of a bulk edit, one row per PRR. */
public class PreviewTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = { "File", "Record", "Before", "After", "Changed" };

    private List<PreviewRow> rows = new ArrayList<>();

    public void setRows(List<PreviewRow> rows) {
        // Copies the list, so later changes to the caller's list cannot alter the shown rows
        // without a table event.
        this.rows = new ArrayList<>(rows);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 1:
                return Long.class;
            case 4:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        PreviewRow r = rows.get(row);
        switch (column) {
            case 0:
                return r.getFileName();
            case 1:
                // The record index is boxed as a Long, to match the class given for column 1.
                return r.getRecordIndex();
            case 2:
                return r.getBeforeValue();
            case 3:
                return r.getAfterValue();
            default:
                return r.isChanged();
        }
    }
}

/*
 * Table model over a list of StdfFileEntry objects that only grows through addFile. Column 0 holds
 * each entry's tick. Its Boolean class makes JTable draw a check box, and it is the only editable
 * column. getSelectedFiles collects the ticked entries in list order.
 */
package spry.ui.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Files of the bulk editor: a check box column (selected), the file name and its path. */
public class FileTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = { "Selected", "File", "Path" };

    private final List<StdfFileEntry> files = new ArrayList<>();

    public void addFile(StdfFileEntry entry) {
        files.add(entry);
        // A new entry is always the last row, so only that index is announced.
        fireTableRowsInserted(files.size() - 1, files.size() - 1);
    }

    public List<StdfFileEntry> getFiles() {
        // Returns the live list, not a copy; adding to it directly fires no table event.
        return files;
    }

    public List<StdfFileEntry> getSelectedFiles() {
        List<StdfFileEntry> selected = new ArrayList<>();
        for (StdfFileEntry entry : files) {
            if (entry.isSelected()) {
                selected.add(entry);
            }
        }
        return selected;
    }

    @Override
    public int getRowCount() {
        return files.size();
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
        // Boolean for column 0 is what turns the tick into a check box; the other columns are
        // plain text.
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        StdfFileEntry entry = files.get(row);
        switch (column) {
            case 0:
                return entry.isSelected();
            case 1:
                return entry.getDisplayName();
            default:
                return entry.getPath().toString();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // Anything but Boolean.TRUE, null included, unticks the entry.
            files.get(row).setSelected(Boolean.TRUE.equals(value));
            fireTableCellUpdated(row, column);
        }
    }
}

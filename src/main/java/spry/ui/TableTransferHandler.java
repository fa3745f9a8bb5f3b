/*
 * Turns a table selection into tab separated text and writes such text back into a table.
 * createTransferable builds one line per selected row, and importData splits clipboard or dropped
 * text into lines and tab fields, which fill cells rightward and downward from a start cell.
 * exportDone is empty, so the Swing transfer machinery never clears the source of a move.
 */
package spry.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copy and paste for data tables. Copy puts the selected cells on the clipboard as tab separated
 * lines (a Cut copies too: data is never removed from a record). Paste writes tab separated text
 * into the editable cells from the selected cell on.
 */
public class TableTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("spry.ui");

	public TableTransferHandler() {
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof JTable)) {
			return null;
		}
		JTable table = (JTable) c;
		int[] rows = table.getSelectedRows();
		// When neither column nor cell selection is on, the selected columns are ignored and every
		// column is copied. For example, a three-column table in row selection mode gives
		// "a\tb\tc\n" for each selected row.
		int[] cols = table.getColumnSelectionAllowed() || table.getCellSelectionEnabled()
				? table.getSelectedColumns() : null;
		if (cols == null || cols.length == 0) {
			cols = new int[table.getColumnCount()];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = i;
			}
		}
		if (rows.length == 0) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) {
					text.append('\t');
				}
				Object value = table.getValueAt(row, cols[i]);
				// A null cell becomes an empty field, so the tabs of later columns still line up.
				text.append(value == null ? "" : value.toString());
			}
			text.append('\n');
		}
		return new StringSelection(text.toString());
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// a cut leaves the values in place
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.getComponent() instanceof JTable && support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		JTable table = (JTable) support.getComponent();
		int startRow = table.getSelectedRow();
		int startCol = table.getSelectedColumn();
		// A drop starts at the cell under the pointer, not at the selection.
		if (support.isDrop()) {
			JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
			startRow = dl.getRow();
			startCol = dl.getColumn();
		}
		// With nothing selected, getSelected* gives -1, and the paste then starts at the top left
		// cell.
		if (startRow < 0) {
			startRow = 0;
		}
		if (startCol < 0) {
			startCol = 0;
		}
		String text;
		try {
			text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			logger.info("Cannot paste: " + e);
			return false;
		}
		// Stops the open editor first, so that the editor's value cannot later be written over the
		// pasted one.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		boolean changed = false;
		// "\r?\n" accepts both line ends, and split drops trailing empty strings, so a final
		// newline adds no empty row.
		String[] lines = text.split("\r?\n");
		// Lines and fields past the table's last row or column are dropped; no rows are added.
		for (int r = 0; r < lines.length && startRow + r < table.getRowCount(); r++) {
			// The limit -1 keeps trailing empty fields: "a\t\t" gives three values, and the last
			// two cells receive empty strings.
			String[] values = lines[r].split("\t", -1);
			for (int c = 0; c < values.length && startCol + c < table.getColumnCount(); c++) {
				int row = startRow + r;
				int col = startCol + c;
				// A read-only cell is skipped, but it still uses up its column position.
				if (table.isCellEditable(row, col)) {
					table.setValueAt(values[c], row, col);
					changed = true;
				}
			}
		}
		// Returns false when none of the target cells was editable.
		return changed;
	}
}

package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

/**
 * A modal dialog showing a table (or a list) to select rows from or to edit, with OK and Cancel.
 * The dialog is shown by the constructor; afterwards the caller asks isClickedOk() and reads the
 * selection (or the edited model).
 */
public class ListEditor {

	private JDialog dialog;
	private JTable table;
	private JList<String> list;
	private boolean clickedOk = false;

	/** An editable table; several rows can be selected. */
	public ListEditor(TableModel model, String title) {
		this(model, title, true, true, null);
	}

	/**
	 * @param model the rows
	 * @param title the dialog title
	 * @param editable false to keep the user from editing cells
	 * @param multiSelect true to let the user select several rows
	 * @param init called before the dialog is shown, e.g. to select rows
	 */
	public ListEditor(TableModel model, String title, boolean editable, boolean multiSelect, Consumer<ListEditor> init) {
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return editable && super.isCellEditable(row, column);
			}
		};
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(
				Math.max(400, Math.min(900, 100 * model.getColumnCount())), 300));
		draw(title, table, init);
	}

	/** Select entries of a list; the caller reads the list's selection. */
	public ListEditor(JList<String> list, String title) {
		this.list = list;
		draw(title, list, null);
	}

	private void draw(String title, JComponent content, Consumer<ListEditor> init) {
		dialog = new JDialog((java.awt.Frame) null, title, true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Box mainBox = Box.createVerticalBox();
		mainBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainBox.add(new JScrollPane(content));
		mainBox.add(Box.createVerticalStrut(10));
		addButtonRow(mainBox);
		dialog.getContentPane().add(mainBox, BorderLayout.CENTER);
		if (init != null) {
			init.accept(this);
		}
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * Add the row of OK and Cancel buttons to the box.
	 * @return the row, to which a subclass may add more buttons
	 */
	protected Box addButtonRow(Box mainBox) {
		Box row = Box.createHorizontalBox();
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (table != null && table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			clickedOk = true;
			dialog.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			if (table != null && table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			clickedOk = false;
			dialog.dispose();
		});
		row.add(ok);
		row.add(Box.createHorizontalStrut(5));
		row.add(cancel);
		mainBox.add(row);
		return row;
	}

	public boolean isClickedOk() {
		return clickedOk;
	}

	/** @return the selected rows as model indexes (list indexes for a list) */
	public int[] getSelectedModelRows() {
		if (table == null) {
			return list.getSelectedIndices();
		}
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		return rows;
	}

	/** Add the row (a model index) to the selection. */
	public void selectRow(int modelRow) {
		if (table == null) {
			list.addSelectionInterval(modelRow, modelRow);
		} else if (modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
			int row = table.convertRowIndexToView(modelRow);
			if (row >= 0) {
				table.addRowSelectionInterval(row, row);
			}
		}
	}
}

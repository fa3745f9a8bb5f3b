package spry.ui.util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A one column table to put in the row header of a scroll pane: it numbers the rows (from 1, in view
 * order) of a main table and follows its row count, row heights and selection.
 */
public class RowNumberTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final JTable main;

	private TableModel listenedModel;

	/** Follows changes of the main table's model: the row count may change */
	private final TableModelListener modelListener = e -> SwingUtilities.invokeLater(this::refresh);

	/** Follows sorting and filtering of the main table */
	private final RowSorterListener sorterListener = e -> {
		repaint();
		if (e.getType() == RowSorterEvent.Type.SORTED) {
			SwingUtilities.invokeLater(this::refresh);
		}
	};

	public RowNumberTable(JTable main) {
		this.main = main;
		setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return RowNumberTable.this.main.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(int row, int col) {
				return Integer.valueOf(row + 1);
			}

			@Override
			public String getColumnName(int col) {
				return "";
			}
		});
		setFocusable(false);
		setAutoCreateColumnsFromModel(false);
		setSelectionModel(main.getSelectionModel());
		setRowHeight(main.getRowHeight());

		TableColumn column = getColumnModel().getColumn(0);
		column.setHeaderValue(" ");
		column.setCellRenderer(new RowNumberRenderer());
		updateWidth();

		main.addPropertyChangeListener(this::mainChanged);
		listenTo(main.getModel());
		if (main.getRowSorter() != null) {
			main.getRowSorter().addRowSorterListener(sorterListener);
		}
	}

	private void listenTo(TableModel model) {
		if (listenedModel != null) {
			listenedModel.removeTableModelListener(modelListener);
		}
		listenedModel = model;
		if (model != null) {
			model.addTableModelListener(modelListener);
		}
	}

	/** Make the column wide enough for the largest row number. */
	private void updateWidth() {
		int digits = Math.max(3, String.valueOf(main.getRowCount()).length());
		int width = getFontMetrics(getFont()).charWidth('0') * digits + 10;
		TableColumn column = getColumnModel().getColumn(0);
		column.setPreferredWidth(width);
		column.setMinWidth(width);
		column.setMaxWidth(width);
		setPreferredScrollableViewportSize(getPreferredSize());
	}

	/** The row count is read from the main table; only the size has to follow. */
	private void refresh() {
		updateWidth();
		revalidate();
		repaint();
	}

	private void mainChanged(PropertyChangeEvent e) {
		String name = e.getPropertyName();
		if ("selectionModel".equals(name)) {
			setSelectionModel(main.getSelectionModel());
		} else if ("rowHeight".equals(name)) {
			setRowHeight(main.getRowHeight());
		} else if ("model".equals(name)) {
			listenTo(main.getModel());
			refresh();
		} else if ("rowSorter".equals(name)) {
			if (e.getOldValue() instanceof RowSorter) {
				((RowSorter<?>) e.getOldValue()).removeRowSorterListener(sorterListener);
			}
			if (e.getNewValue() instanceof RowSorter) {
				((RowSorter<?>) e.getNewValue()).addRowSorterListener(sorterListener);
			}
			refresh();
		}
	}

	/** Renders the numbers like table header cells. */
	private static class RowNumberRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		RowNumberRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, false, false, row, column);
			if (table != null && table.getTableHeader() != null) {
				setFont(table.getTableHeader().getFont());
				setForeground(table.getTableHeader().getForeground());
				setBackground(table.getTableHeader().getBackground());
			}
			if (isSelected) {
				setFont(getFont().deriveFont(java.awt.Font.BOLD));
			}
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}
}

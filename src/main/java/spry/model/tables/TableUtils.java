package spry.model.tables;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Static helpers for laying out JTables.
 */
public final class TableUtils {

	private TableUtils() {
	}

	/**
	 * Give a column a fixed width.
	 * @param table the table
	 * @param col the view index of the column; ignored when the table has no such column
	 * @param width the width in pixels
	 */
	public static void fixColumn(JTable table, int col, int width) {
		if (table == null || col < 0 || col >= table.getColumnModel().getColumnCount() || width < 0)
			return;
		TableColumn column = table.getColumnModel().getColumn(col);
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
		column.setWidth(width);
	}

	/**
	 * @return a cell renderer that draws its values in the font
	 */
	public static TableCellRenderer getRendererForFont(final Font font) {
		return new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (font != null)
					c.setFont(font);
				return c;
			}
		};
	}
}

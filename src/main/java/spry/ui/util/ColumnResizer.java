/*
 * Sizes each JTable column's preferred width to the wider of its header and its widest cell among
 * the first 100 rows. A map from column index to maximum width can cap each column. After the
 * columns are sized, the header's preferred and maximum width are set to the columns' total width.
 * The plain variants queue this work on the Swing event thread with invokeLater, while the "Now"
 * variants run it on the calling thread; both hand the table and the cap map to a
 * ResizingRunnable.
 */
package spry.ui.util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import spry.model.util.ExceptionHandlerManager;

/**
 * Tool for automatically resizing the column widths of a JTable.
 */
public class ColumnResizer
{
	/**
	 * Adjust column widths to just contain the header and column contents.
	 * @param table the table to adjust
	 */
	public static void adjustColumnPreferredWidths(JTable table) {
		// An empty map means no column is capped.
		adjustColumnPreferredWidths(table, new HashMap<Integer, Integer>());
	}
	
	public static void adjustColumnPreferredWidths(JTable table, Map<Integer, Integer> absoluteMaxWidths) {
		if (table == null)
			return;
		// Returns before any resizing; the widths change later, when the event queue runs the
		// task.
		SwingUtilities.invokeLater(new ResizingRunnable(table, absoluteMaxWidths));
	}
	
	public static void adjustColumnPreferredWidthsNow(JTable table) {
		adjustColumnPreferredWidthsNow(table, new HashMap<>());
	}
	
	public static void adjustColumnPreferredWidthsNow(JTable table, Map<Integer, Integer> absoluteMaxWidths) {
		if (table == null) {
			return;
		}
		// Runs on the caller's thread, so the widths are already set when this returns; Swing
		// expects that thread to be the event thread.
		new ResizingRunnable(table, absoluteMaxWidths).run();
	}
	
	private static class ResizingRunnable implements Runnable {
		private JTable table;
		private Map<Integer, Integer> absoluteMaxWidths;
		public ResizingRunnable(JTable table, Map<Integer, Integer> absoluteMaxWidths)
		{
			this.table = table;
			this.absoluteMaxWidths = absoluteMaxWidths;
		}
		
		@Override
		public void run(){
			// Locks on the table object itself, so other code that synchronizes on the same table
			// waits until the measurement is done.
			synchronized (table) {
				TableColumnModel model = table.getColumnModel();
				int columnCount = table.getColumnCount();
				int rowCount = table.getRowCount();
				// widest cell content per column, from at most the first 100 rows
				int[] maxWidth = new int[columnCount];
				
				try{
					// Only the first 100 rows are measured, so a wider value further down leaves
					// its column too narrow.
					for (int row = 0; row < rowCount && row < 100; row++) {
						for (int col = 0; col < maxWidth.length; col++) {
							TableCellRenderer rend = null;
							try{
								// The row and column counts are checked again for each cell
								// because the model may shrink during the loop; if it has, the
								// whole resize stops and no column width is set.
								if (row >= table.getRowCount() || col >= table.getColumnCount()) {
									return;
								}
								rend = table.getCellRenderer(row, col);
							} catch(ArrayIndexOutOfBoundsException ab){
								return;
							}
							if (rend == null) {
								continue;
							}
							// A failure while rendering one cell is swallowed, so a bad value only
							// skips that cell.
							try{
								Object value = table.getValueAt(row, col);
								// Null cells are skipped, so a column holding only nulls is sized
								// by its header alone.
								if (value != null) {
									Component comp = rend.getTableCellRendererComponent(table, value, false, false, row, col);
									maxWidth[col] = Math.max(comp.getPreferredSize().width, maxWidth[col]);
								}
							} catch(Throwable t){
								// can't do anything about it here
							}
						}
					}
					
					for (int col = 0; col < maxWidth.length && col < model.getColumnCount(); col++) {
						TableColumn column = model.getColumn(col);
						// get width of column header
						TableCellRenderer headerRenderer = column.getHeaderRenderer();
						if (headerRenderer == null) {
							headerRenderer = table.getTableHeader().getDefaultRenderer();
						}
						Object headerValue = column.getHeaderValue();
						Component headerComp = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, col);
						// see which is larger
						try{
							maxWidth[col] = Math.max(maxWidth[col], headerComp.getPreferredSize().width);
							Integer externalMax = absoluteMaxWidths.get(col);
							// Cap example: cell content 240 and header 90 give 240; with a cap of
							// 150 for that column the width becomes 150, and 151 is set below.
							if (externalMax != null && externalMax < maxWidth[col]) {
								maxWidth[col] = externalMax;
							}
							// The extra pixel is added after the cap, so a capped column ends one
							// pixel over its cap.
							column.setPreferredWidth(maxWidth[col] + 1);
						} catch(ArrayIndexOutOfBoundsException ai){
							return;
						}
					}
					
					sizeHeaderToColumns();
				} catch(Throwable t){
					ExceptionHandlerManager.getInstance().handleException(t);
				}
			}
		}

		private void sizeHeaderToColumns()
		{
			JTableHeader header = table.getTableHeader();
			if (header == null)
				return;
			Dimension preferredSize = header.getPreferredSize();
			// The header width follows the sum of the column widths just set, and the header keeps
			// its current preferred height.
			Dimension columnSize = new Dimension(table.getColumnModel().getTotalColumnWidth(), preferredSize.height);
			header.setPreferredSize(columnSize);
			header.setMaximumSize(columnSize);
		}
	}
}

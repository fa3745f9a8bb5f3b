package spry.ui.util;

import javax.swing.table.JTableHeader;

/**
 * A view made of one or more tables; the sizes let it be printed or saved as an image page by page.
 */
public interface TableBasedAnalysis {

	/** @return the number of rows shown (over all tables) */
	int getRowCount();

	/** @return the width of the widest table */
	double getTotalColumnWidth();

	double getRowHeight();

	double getRowMargin();

	double getHeaderHeight();

	/** @return the header of the table, or null when there is no single header */
	JTableHeader getTableHeader();
}

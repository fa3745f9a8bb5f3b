package spry.util;

/**
 * Supplies cell formatting for a table written to an Excel file.
 */
public interface ExcelFormatSource {
	/** True if the given table row is to be highlighted. */
	boolean isHighlightRow(int row);

	/** POI indexed colour for the cell's background, or -1 for none. */
	short getBackgroundColor(int row, int col);
}

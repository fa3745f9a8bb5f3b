/*
 * Implements TableDataStreamer with a streaming POI workbook. start creates the workbook lazily,
 * each outputData call adds one sheet, and finish writes the workbook to the stream given to
 * setOutputStream, then drops it so the next start begins a new one. Sheet names and cell styles
 * are tracked per workbook, which keeps the names unique and lets cells share styles. Rows,
 * columns and text beyond the xlsx limits are cut off, and a warning is logged for cut rows and
 * columns.
 */
package spry.ui.pro;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import spry.model.DataStore;
import spry.output.TableDataStreamer;
import spry.util.ExcelFormatSource;

/**
 * Writes tables to an Excel (xlsx) workbook, one sheet a table. A format source, when set,
 * gives highlighted rows (bold) and cell background colours.
 */
public class XlsOutput implements TableDataStreamer {

	private static final Logger logger = Logger.getLogger("spry.ui");

	/**
	 * Limits of the xlsx format, read from POI rather than written out here.
	 */
	private static final int MAX_ROWS = SpreadsheetVersion.EXCEL2007.getMaxRows();
	private static final int MAX_COLUMNS = SpreadsheetVersion.EXCEL2007.getMaxColumns();
	private static final int MAX_TEXT = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

	private OutputStream stream;
	private String outputName = "";
	private ExcelFormatSource formatSource;
	private SXSSFWorkbook workbook;
	private final Set<String> sheetNames = new HashSet<>();
	/**
	 * Styles keyed by their bold, colour and date combination, so each distinct combination makes
	 * one style instead of one per cell.
	 */
	private final Map<String, CellStyle> styles = new HashMap<>();

	public XlsOutput() {
	}

	/** Sets the formatting used for the tables written next; null for none. */
	public void setFormatSource(ExcelFormatSource source) {
		this.formatSource = source;
	}

	@Override
	public void start() throws IOException {
		if (workbook == null) {
			// SXSSF keeps only the last 200 rows in memory and flushes older ones, so rows are
			// written strictly in order.
			workbook = new SXSSFWorkbook(200);
			// A new workbook starts with no names or styles, because styles belong to the workbook
			// that created them.
			sheetNames.clear();
			styles.clear();
		}
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		// The sheet is named after the output name without its extension: "lot1.csv" gives "lot1".
		// A name whose only dot comes first, like ".x", is kept whole, and an empty name gives
		// "Sheet".
		String name = outputName;
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return outputData(data, name.isEmpty() ? "Sheet" : name);
	}

	/**
	 * Writes the table to a new sheet of the workbook.
	 * @return the number of rows written
	 */
	public int outputData(TableModel model, String sheetName) throws IOException {
		if (model == null) {
			// A null model adds no sheet and returns -1.
			return -1;
		}
		// Lets outputData be called without a separate start call.
		start();
		Sheet sheet = workbook.createSheet(uniqueSheetName(sheetName));
		// An explicit format source wins; otherwise a model that is itself a format source formats
		// its own cells.
		ExcelFormatSource format = formatSource;
		if (format == null && model instanceof ExcelFormatSource) {
			format = (ExcelFormatSource) model;
		}
		int cols = Math.min(model.getColumnCount(), MAX_COLUMNS);
		if (cols < model.getColumnCount()) {
			logger.warning("Only the first " + cols + " columns fit into sheet " + sheet.getSheetName());
		}
		int rowIndex = 0;
		// A header row is written only if some column has a non-empty name. It is then frozen, and
		// the data starts on the second row.
		boolean header = false;
		for (int col = 0; col < cols; col++) {
			String n = model.getColumnName(col);
			header |= (n != null && !n.isEmpty());
		}
		if (header) {
			Row row = sheet.createRow(rowIndex++);
			for (int col = 0; col < cols; col++) {
				setValue(row.createCell(col), model.getColumnName(col), style(true, (short) -1, false));
			}
			sheet.createFreezePane(0, 1);
		}
		int written = 0;
		// rowIndex counts the header, so with a header at most MAX_ROWS - 1 data rows fit; written
		// counts data rows only.
		for (int r = 0; r < model.getRowCount() && rowIndex < MAX_ROWS; r++, written++) {
			Row row = sheet.createRow(rowIndex++);
			boolean bold = format != null && format.isHighlightRow(r);
			for (int col = 0; col < cols; col++) {
				Object value = model.getValueAt(r, col);
				// A colour of -1 means no fill; style() treats any negative value that way.
				short color = format == null ? -1 : format.getBackgroundColor(r, col);
				setValue(row.createCell(col), value, style(bold, color, value instanceof Date));
			}
		}
		if (written < model.getRowCount()) {
			logger.warning("Only the first " + written + " rows fit into sheet " + sheet.getSheetName());
		}
		return written;
	}

	private void setValue(Cell cell, Object value, CellStyle style) {
		if (style != null) {
			cell.setCellStyle(style);
		}
		if (value == null) {
			return;
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// NaN and infinite values leave the cell empty, although it still keeps its style.
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				cell.setCellValue(d);
			}
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else {
			String s = value.toString();
			// Text longer than the cell limit is cut to the limit.
			cell.setCellValue(s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s);
		}
	}

	/** The shared style for the combination, or null for the default style. */
	private CellStyle style(boolean bold, short color, boolean date) {
		// Null tells setValue to leave the cell on the workbook's default style.
		if (!bold && color < 0 && !date) {
			return null;
		}
		// For example, a bold row with no fill and a Date value uses the key "true/-1/true".
		String key = bold + "/" + color + "/" + date;
		CellStyle style = styles.get(key);
		if (style == null) {
			style = workbook.createCellStyle();
			if (bold) {
				Font font = workbook.createFont();
				font.setBold(true);
				style.setFont(font);
			}
			if (color >= 0) {
				style.setFillForegroundColor(color);
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
			if (date) {
				style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			}
			styles.put(key, style);
		}
		return style;
	}

	private String uniqueSheetName(String wanted) {
		// createSafeSheetName replaces characters that Excel does not allow and cuts the name to
		// 31 characters.
		String base = WorkbookUtil.createSafeSheetName(wanted == null || wanted.isBlank() ? "Sheet" : wanted);
		String name = base;
		// Compared in lower case, since Excel treats sheet names that differ only in case as the
		// same. For example, "Data" followed by "data" gives "data (2)".
		for (int i = 2; sheetNames.contains(name.toLowerCase()); i++) {
			String suffix = " (" + i + ")";
			// Keeps base plus suffix within the 31-character limit: a 31-character base with "
			// (2)" keeps its first 27 characters.
			name = (base.length() + suffix.length() > 31 ? base.substring(0, 31 - suffix.length()) : base) + suffix;
		}
		sheetNames.add(name.toLowerCase());
		return name;
	}

	/** Writes the workbook to the output stream and closes the stream. */
	@Override
	public void finish(File file) throws IOException {
		try {
			start();
			// A workbook with no tables still gets one empty sheet before it is written.
			if (workbook.getNumberOfSheets() == 0) {
				workbook.createSheet("Sheet");
			}
			workbook.write(stream);
		} finally {
			// Runs even when writing fails; resetting the field makes the next start build a new
			// workbook.
			workbook.close();
			workbook = null;
			if (stream != null) {
				// The stream is closed here, so the caller must set a new one before writing the
				// next workbook.
				stream.close();
			}
		}
	}

	/**
	 * A workbook holds tables only; writing a whole data store is not its job.
	 */
	@Override
	public int outputAllData(DataStore ds) throws IOException {
		// Calling this always throws; only tables go through this output.
		throw new UnsupportedOperationException("Excel output writes tables only");
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public void setOutputStream(OutputStream os) {
		this.stream = os;
	}

	@Override
	public void setOutputName(String name) {
		// A null name is stored as an empty string, so outputTabularData falls back to "Sheet".
		this.outputName = name == null ? "" : name;
	}

	@Override
	public String getDefaultSuffix() {
		return "XLSX";
	}
}

/*
 * Writes tables to the output stream as UTF-8 CSV using Commons CSV. The stream must be set first.
 * start opens the printer and date format, then each outputTabularData call writes a header record
 * of column names and one record per row. finish closes everything. If outputTabularData is called
 * before start, it starts the printer itself. The printer, table count and date format are the
 * only state kept between calls, and each start resets them.
 */
package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.table.TableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import spry.model.DataStore;
import spry.util.NewOptionsManager;

/**
 * Streams tables as comma separated values: a header line of column names, then one line a row.
 * Several tables in one file are separated by an empty line.
 */
public class CsvOutput implements TableDataStreamer {

	private OutputStream stream;
	private CSVPrinter printer;
	private int tablesWritten;
	private DateFormat dateFormat;

	@Override
	public void start() throws IOException {
		// With '\n' as the record separator, lines end in a bare newline instead of the CRLF of
		// CSVFormat.DEFAULT.
		printer = new CSVPrinter(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)),
				CSVFormat.DEFAULT.builder().setRecordSeparator('\n').get());
		tablesWritten = 0;
		// The format is made again on each start, so the GMT option is read each time. Without
		// that option, dates are written in local time.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_GMT)) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		if (printer == null) {
			start();
		}
		if (data == null) {
			return -1;
		}
		// The post-increment means the first table gets no blank line before it and every later
		// table does. For example, the third table is preceded by the second separator line.
		if (tablesWritten++ > 0) {
			printer.println();
		}
		List<String> values = new ArrayList<>();
		for (int col = 0; col < data.getColumnCount(); col++) {
			values.add(data.getColumnName(col));
		}
		printer.printRecord(values);
		for (int row = 0; row < data.getRowCount(); row++) {
			values.clear();
			for (int col = 0; col < data.getColumnCount(); col++) {
				values.add(format(data.getValueAt(row, col)));
			}
			printer.printRecord(values);
		}
		return data.getRowCount();
	}

	/**
	 * Null, NaN and infinite values become empty cells. Dates use the format set up in start, and
	 * all other values use toString.
	 */
	private String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return dateFormat.format((Date) value);
		}
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
				|| value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
			return "";
		}
		return value.toString();
	}

	@Override
	public void finish(File f) throws IOException {
		if (printer != null) {
			// close(true) flushes and then closes the writer chain, and with it the stream. The
			// else branch closes the bare stream when start never ran.
			printer.close(true);
			printer = null;
		} else if (stream != null) {
			stream.close();
		}
	}

	/**
	 * CSV holds tables only; writing a whole data store is not a CSV job.
	 */
	@Override
	public int outputAllData(DataStore ds) throws IOException {
		throw new UnsupportedOperationException("CSV output writes tables only");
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
		// the name is not part of a CSV file
	}

	@Override
	public String getDefaultSuffix() {
		return "CSV";
	}
}

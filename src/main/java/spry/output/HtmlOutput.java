/*
 * Writes tables to the output stream as one UTF-8 HTML page. start writes the head, titled with
 * the output name, and a small style sheet. Each outputTabularData call adds a table element with
 * a header row of column names and one row per table row. finish closes the body and html elements
 * and then the writer. The stream and the output name must both be set before start, or the title
 * stays empty. Titles, column names and cell text all pass through escape.
 */
package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.util.NewOptionsManager;

/**
 * Streams tables as an HTML page, one table element a table, titled with the output name.
 */
public class HtmlOutput implements TableDataStreamer {

	private OutputStream stream;
	/**
	 * Only start reads this value, so a name set after start never reaches the page.
	 */
	private String outputName = "";
	private Writer writer;
	private DateFormat dateFormat;

	@Override
	public void start() throws IOException {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_GMT)) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		writer.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>");
		writer.write(escape(outputName));
		writer.write("</title>\n<style>table{border-collapse:collapse;margin-bottom:2em}"
				+ "th,td{border:1px solid #999;padding:2px 6px}th{background:#ddd}</style>\n</head>\n<body>\n");
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		if (writer == null) {
			start();
		}
		if (data == null) {
			return -1;
		}
		writer.write("<table>\n<tr>");
		for (int col = 0; col < data.getColumnCount(); col++) {
			writer.write("<th>");
			writer.write(escape(data.getColumnName(col)));
			writer.write("</th>");
		}
		writer.write("</tr>\n");
		for (int row = 0; row < data.getRowCount(); row++) {
			writer.write("<tr>");
			for (int col = 0; col < data.getColumnCount(); col++) {
				Object value = data.getValueAt(row, col);
				// Numeric cells are right aligned. The check is made on the raw value, before
				// format turns it into text.
				writer.write(value instanceof Number ? "<td align=\"right\">" : "<td>");
				writer.write(escape(format(value)));
				writer.write("</td>");
			}
			writer.write("</tr>\n");
		}
		writer.write("</table>\n");
		return data.getRowCount();
	}

	/**
	 * Null, NaN and infinite values give empty cells, and dates use the format from start. These
	 * are the same rules as the CSV streamer.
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

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void finish(File f) throws IOException {
		if (writer != null) {
			// The closing tags are written only if start ran. Otherwise only the bare stream is
			// closed, leaving an empty file.
			writer.write("</body>\n</html>\n");
			writer.close();
			writer = null;
		} else if (stream != null) {
			stream.close();
		}
	}

	/**
	 * HTML output holds tables only; writing a whole data store is not its job.
	 */
	@Override
	public int outputAllData(DataStore ds) throws IOException {
		throw new UnsupportedOperationException("HTML output writes tables only");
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
		this.outputName = name == null ? "" : name;
	}

	@Override
	public String getDefaultSuffix() {
		return "HTML";
	}
}

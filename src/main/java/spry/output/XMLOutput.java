/*
 * Writes one or more Swing table models to an output stream as a single XML document. The caller
 * sets the stream and, if wanted, the name, then calls outputTabularData once per table. That call
 * opens the document itself when start was not called. Finally, finish closes the root element and
 * the stream. The StAX writer and the date format created in start are shared state, and format
 * depends on start having run first. Requests to write a whole data store are refused.
 */
package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.table.TableModel;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import spry.model.DataStore;
import spry.util.NewOptionsManager;

/**
 * Streams tables as XML:
 * {@code <Tables name=".."><Table columns="n" rows="m"><Column index="0">name</Column>..
 * <Row index="0"><Value column="name">v</Value>..</Row>..</Table></Tables>}.
 * Empty values are left out.
 */
public class XMLOutput implements TableDataStreamer {

	/**
	 * Set by setOutputStream before the document is started; finish closes it.
	 */
	private OutputStream stream;
	private String outputName = "";
	private XMLStreamWriter writer;
	private DateFormat dateFormat;

	@Override
	public void start() throws IOException {
		// Dates are written as year-month-day, a literal T, then hours:minutes:seconds, with no
		// zone; the GMT option switches them from the default time zone to GMT.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_GMT)) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		try {
			// The same encoding is given here and in writeStartDocument so the declared and the
			// actual encoding agree.
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeCharacters("\n");
			writer.writeStartElement("Tables");
			writer.writeAttribute("name", clean(outputName));
			writer.writeCharacters("\n");
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		// This lazy start lets callers skip start(); a null table still opens the document before
		// returning -1.
		if (writer == null) {
			start();
		}
		if (data == null) {
			return -1;
		}
		try {
			writer.writeStartElement("Table");
			writer.writeAttribute("columns", Integer.toString(data.getColumnCount()));
			writer.writeAttribute("rows", Integer.toString(data.getRowCount()));
			writer.writeCharacters("\n");
			// Column names are cleaned once and reused as the column attribute of every Value, so
			// each Value matches its Column heading.
			String[] names = new String[data.getColumnCount()];
			for (int col = 0; col < names.length; col++) {
				names[col] = clean(data.getColumnName(col));
				writer.writeStartElement("Column");
				writer.writeAttribute("index", Integer.toString(col));
				writer.writeCharacters(names[col]);
				writer.writeEndElement();
				writer.writeCharacters("\n");
			}
			for (int row = 0; row < data.getRowCount(); row++) {
				writer.writeStartElement("Row");
				writer.writeAttribute("index", Integer.toString(row));
				for (int col = 0; col < names.length; col++) {
					String value = format(data.getValueAt(row, col));
					// Null, NaN and infinite values format as empty and are left out, so a row can
					// have fewer Value elements than columns; e.g. values 1.5 and null under
					// columns A and B give a Row holding only one Value, with column A.
					if (!value.isEmpty()) {
						writer.writeStartElement("Value");
						writer.writeAttribute("column", names[col]);
						writer.writeCharacters(value);
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
				writer.writeCharacters("\n");
			}
			writer.writeEndElement();
			writer.writeCharacters("\n");
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		// The count returned is read again from the model after writing.
		return data.getRowCount();
	}

	private String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// dateFormat is null until start runs; outputTabularData calls start first, so this
			// line is reached only afterwards.
			return dateFormat.format((Date) value);
		}
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
				|| value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
			return "";
		}
		return clean(value.toString());
	}

	/** Drops the characters XML 1.0 cannot hold. */
	private static String clean(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Keeps tab, LF, CR and every char from 0x20 upward and drops the other control chars,
			// e.g. letters with a 0x01 char between them come back as the letters alone.
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void finish(File f) throws IOException {
		try {
			// A null writer means nothing was started or finish already ran; only the stream is
			// closed then.
			if (writer != null) {
				// Closes the Tables root element opened in start.
				writer.writeEndElement();
				writer.writeCharacters("\n");
				writer.writeEndDocument();
				writer.flush();
				writer.close();
				writer = null;
			}
		} catch (XMLStreamException e) {
			throw new IOException(e);
		} finally {
			// The StAX writer's close does not close the underlying stream, so the stream is
			// closed here, even when writing the end fails.
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * XML output holds tables only; writing a whole data store is not its job.
	 */
	@Override
	public int outputAllData(DataStore ds) throws IOException {
		throw new UnsupportedOperationException("XML output writes tables only");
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
		return "XML";
	}
}

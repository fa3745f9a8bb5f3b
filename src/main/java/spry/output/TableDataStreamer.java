package spry.output;

import java.io.OutputStream;

/**
 * A table data outputter that writes a file format to an output stream.
 */
public interface TableDataStreamer extends TableDataOutputter {

	OutputStream getOutputStream();

	void setOutputStream(OutputStream os);

	/** Sets the name of the output, for formats that name what they write (e.g. a table title). */
	void setOutputName(String name);

	/** The file suffix of the format, without the dot, e.g. "CSV". */
	String getDefaultSuffix();

	/**
	 * True if what is written depends on the tables handed to outputTabularData; false
	 * if the format always writes the whole data store (outputAllData), whatever the table.
	 */
	default boolean hasTableSpecificContent() {
		return true;
	}
}

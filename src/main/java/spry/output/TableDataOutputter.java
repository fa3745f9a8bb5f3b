package spry.output;

import java.io.File;
import java.io.IOException;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/**
 * Something that writes table data somewhere: a file format, a database.
 * The order of calls is start, then outputTabularData or outputAllData, then finish.
 */
public interface TableDataOutputter {

	/** Prepares the output before any data is written. */
	void start() throws IOException;

	/** Completes the output after all data is written; f is the file written, if any. */
	void finish(File f) throws IOException;

	/**
	 * Writes one table.
	 * @return the number of rows written, or a negative value on failure
	 */
	int outputTabularData(TableModel data) throws IOException;

	/**
	 * Writes everything held by the data store, independent of any table.
	 * @return 0 on success
	 */
	int outputAllData(DataStore ds) throws IOException;
}

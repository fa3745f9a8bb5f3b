package spry.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/**
 * Writes the tables or the whole content of a data store to a file,
 * in the format of the output formatter (a {@link TableDataStreamer}).
 */
public class ProcessedLotDataOutputter {

	private static final Logger logger = Logger.getLogger("spry.output");

	private final DataStore dataStore;

	private TableDataStreamer formatter;

	public ProcessedLotDataOutputter(DataStore ds) {
		this.dataStore = ds;
	}

	public void setOutputFormatter(TableDataStreamer f) {
		this.formatter = f;
	}

	/**
	 * Writes the whole data store to the file.
	 */
	public void outputAllData(File out) throws IOException {
		checkFormatter();
		try (OutputStream os = open(out)) {
			formatter.setOutputStream(os);
			formatter.start();
			formatter.outputAllData(dataStore);
			formatter.finish(out);
		}
		logger.fine("Wrote " + out);
	}

	/**
	 * Writes the tables, one after another, to the file. Formats without table specific
	 * content write the whole data store instead.
	 */
	public void outputData(File out, List<TableModel> models) throws IOException {
		writeModels(out, models);
	}

	/**
	 * Writes the tables of a view to the file; errors are logged.
	 */
	public void outputDataStoreBasedModel(File out, Collection<? extends TableModel> models) {
		try {
			writeModels(out, models);
		} catch (IOException | RuntimeException e) {
			logger.warning("Could not write " + out + ": " + e);
		}
	}

	private void writeModels(File out, Collection<? extends TableModel> models) throws IOException {
		checkFormatter();
		if (!formatter.hasTableSpecificContent()) {
			outputAllData(out);
			return;
		}
		try (OutputStream os = open(out)) {
			formatter.setOutputStream(os);
			formatter.start();
			if (models != null) {
				for (TableModel model : models) {
					if (model != null) {
						int rows = formatter.outputTabularData(model);
						logger.fine("Wrote " + rows + " rows of " + model.getClass().getSimpleName());
					}
				}
			}
			formatter.finish(out);
		}
		logger.fine("Wrote " + out);
	}

	private void checkFormatter() throws IOException {
		if (formatter == null) {
			throw new IOException("No output format is set");
		}
	}

	private static OutputStream open(File out) throws IOException {
		File parent = out.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return new BufferedOutputStream(new FileOutputStream(out));
	}
}

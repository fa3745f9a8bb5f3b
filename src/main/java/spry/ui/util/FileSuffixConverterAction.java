package spry.ui.util;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.stdf.converter.FormatConverters;
import spry.ui.QuickEditApp;
import spry.util.Pair;

/**
 * Converts files of another format, chosen by their suffix, to STDF with the
 * converter {@link FormatConverters} has for that suffix, and opens the
 * results in a data window. Each STDF file is written beside its source file.
 */
public class FileSuffixConverterAction extends OpenAction {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("spry.ui");

	private final String suffix;
	private final String description;

	/**
	 * @param suffix file suffix of the format, e.g. "atdf"; selects the converter
	 * @param description name of the format shown in the file chooser
	 * @param optional true if the converter is an optional extension; the action is
	 * disabled when it is not installed
	 */
	public FileSuffixConverterAction(String suffix, String description, boolean optional) {
		super("STDF from " + suffix.toUpperCase() + "...", null, null);
		this.suffix = suffix;
		this.description = description;
		setFileSelectAction(new FileSelectAction() {
			@Override
			public boolean allowMultiSelect() {
				return true;
			}

			@Override
			public void selectFiles(File[] files) {
				convertFiles(files);
			}
		});
		chooser.resetChoosableFileFilters();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(description + " (*." + suffix + ")", suffix);
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooserTitle = "Open " + description;
		putValue(SHORT_DESCRIPTION, "Convert a " + description + " to STDF and open it");
		if (optional && getConverter() == null) {
			setEnabled(false);
			putValue(SHORT_DESCRIPTION, "Conversion of " + description + "s is not installed");
		}
	}

	protected BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
		return FormatConverters.getInstance().getConverter(suffix);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (getConverter() == null) {
			JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
					"No converter for " + description + "s is available", "Cannot convert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.actionPerformed(e);
	}

	/** Converts the files in the background, then opens the data stores made. */
	protected void convertFiles(File[] files) {
		final BiFunction<File, File, Pair<DataFile, DataStore>> converter = getConverter();
		if (converter == null || files == null || files.length == 0) {
			return;
		}
		final List<String> failed = Lists.newArrayList();
		final List<DataFile> written = Lists.newArrayList();
		SwingWorker<List<DataStore>, Void> worker = new SwingWorker<List<DataStore>, Void>() {
			@Override
			protected List<DataStore> doInBackground() {
				List<DataStore> dsList = Lists.newArrayList();
				for (int i = 0; i < files.length; i++) {
					File input = files[i];
					logger.info("Converting " + input.getAbsolutePath() + " to STDF");
					Pair<DataFile, DataStore> result = null;
					try {
						result = converter.apply(input, input.getAbsoluteFile().getParentFile());
					} catch (Throwable t) {
						logger.warning("Could not convert " + input + ": " + t);
					}
					if (result == null || result.second == null) {
						failed.add(input.getName());
					} else {
						if (result.first != null && result.first.getSourceFile() != null && result.first.getSourceFile().exists()) {
							// open the STDF file written, as it will be read again
							logger.info("Wrote " + result.first.getSourceFile());
							written.add(result.first);
						} else {
							dsList.add(result.second);
						}
					}
					setProgress((int) Math.round(100.0 * (i + 1) / files.length));
				}
				return dsList;
			}

			@Override
			protected void done() {
				try {
					List<DataStore> dsList = get();
					if (!failed.isEmpty()) {
						JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
								"Could not convert " + String.join(", ", failed) + " to STDF",
								"Conversion failed", JOptionPane.ERROR_MESSAGE);
					}
					if (!written.isEmpty()) {
						sendFilesToUI(written);
					}
					if (!dsList.isEmpty()) {
						sendDataStoresToUI(dsList);
					}
				} catch (InterruptedException | ExecutionException ex) {
					ExceptionHandlerManager.getInstance().handleException(ex);
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(QuickEditApp.getInstance().getFrame(), "Converting " + description + "s");
		progressDialog.setupPropertyChangeListener(worker);
		worker.execute();
	}
}

/*
 * Works in two background stages. A SwingWorker loads each chosen file, and configureAndMerge then
 * asks for the retested bins on the event thread. A second SwingWorker then runs the merge and
 * opens the result. Files that fail to load are gathered and reported in one message, and the
 * merge goes on with the files that did load. Each stage shows a ProgressDialog that follows the
 * worker's progress property.
 */
package spry.ui.pro;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.bin.HardBin;
import spry.model.util.ExceptionHandlerManager;
import spry.stdf.StdfDataStoreMerger;
import spry.ui.QuickEditApp;
import spry.ui.RetestMergeDialog;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;
import spry.ui.util.ProgressDialog;

/**
 * Final-test retest merge: loads the first-pass and retest STDF files the user
 * chooses, asks which hard bins were retested and the test step of each
 * insertion ({@link RetestMergeDialog}), then merges them per lot and test stage
 * ({@link StdfDataStoreMerger#mergeRetest}) and opens the result in a new window.
 * Failing first-pass parts of retested bins are kept, marked superseded.
 */
public class FtMergeAction extends OpenAction {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("spry.ui");

	public FtMergeAction() {
		super("FT Retest Merge...", null, new FileSelectAction() {
			@Override
			public boolean allowMultiSelect() {
				return true;
			}

			@Override
			public void selectFiles(File[] files) {
				loadAndMerge(files);
			}
		});
		chooserTitle = "Select First Pass and Retest STDF Files";
		putValue(SHORT_DESCRIPTION, "Merge final test retest files with their first pass files");
	}

	private static void loadAndMerge(File[] files) {
		if (files == null || files.length == 0) {
			return;
		}
		// Filled by the loading thread and read in done(), which runs only after doInBackground
		// has returned.
		final List<String> failed = Lists.newArrayList();
		SwingWorker<List<RecordBasedDataStore>, Void> loader = new SwingWorker<List<RecordBasedDataStore>, Void>() {
			@Override
			protected List<RecordBasedDataStore> doInBackground() {
				List<RecordBasedDataStore> dsList = Lists.newArrayList();
				for (int i = 0; i < files.length; i++) {
					try {
						RecordBasedDataStore ds = DataStoreFactory.getInstance()
								.loadDataFile(new DataFile(files[i]), null, null, true, true, true);
						// A file that loads without any lot insertion is reported as failed, the
						// same as one that throws.
						if (ds == null || ds.getLotInsertions() == null || ds.getLotInsertions().isEmpty()) {
							failed.add(files[i].getName());
						} else {
							dsList.add(ds);
						}
					} catch (Exception ex) {
						logger.warning("Could not load " + files[i] + ": " + ex);
						failed.add(files[i].getName());
					}
					// Progress after each file: three files give 33, 67 and 100.
					setProgress((int) Math.round(100.0 * (i + 1) / files.length));
				}
				return dsList;
			}

			@Override
			protected void done() {
				try {
					List<RecordBasedDataStore> dsList = get();
					// The failure message does not stop the merge of the files that did load.
					if (!failed.isEmpty()) {
						JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
								"Could not load " + String.join(", ", failed) + " as STDF",
								"Error opening file", JOptionPane.ERROR_MESSAGE);
					}
					if (!dsList.isEmpty()) {
						// after the progress dialog has closed
						SwingUtilities.invokeLater(() -> configureAndMerge(dsList));
					}
				} catch (InterruptedException | ExecutionException ex) {
					ExceptionHandlerManager.getInstance().handleException(ex);
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(QuickEditApp.getInstance().getFrame(), "Loading files");
		progressDialog.setupPropertyChangeListener(loader);
		loader.execute();
	}

	private static void configureAndMerge(List<RecordBasedDataStore> dsList) {
		RetestMergeDialog dialog = new RetestMergeDialog(dsList);
		dialog.draw();
		// If the dialog is not confirmed, the loaded stores are cleared and nothing is merged.
		if (!dialog.isClickedOk()) {
			dsList.forEach(RecordBasedDataStore::clear);
			return;
		}
		// The bins are read on the event thread before the worker starts, so the merge uses a set
		// that is already fixed.
		final Set<HardBin> bins = dialog.getSelectedBins();
		SwingWorker<RecordBasedDataStore, Void> merger = new SwingWorker<RecordBasedDataStore, Void>() {
			@Override
			protected RecordBasedDataStore doInBackground() {
				RecordBasedDataStore merged = StdfDataStoreMerger.mergeRetest(dsList, bins, false);
				// Progress is set only once, at the end, so it goes straight to 100.
				setProgress(100);
				return merged;
			}

			@Override
			protected void done() {
				try {
					RecordBasedDataStore merged = get();
					logger.info("Merged retest data of " + dsList.size() + " files");
					List<DataStore> result = Lists.newArrayList();
					result.add(merged);
					QuickEditApp.getInstance().createViewFromDataStores(result, false, null);
				} catch (InterruptedException | ExecutionException ex) {
					// Unwraps the ExecutionException, so the handler gets the merge's own
					// exception.
					ExceptionHandlerManager.getInstance().handleException(ex.getCause() == null ? ex : ex.getCause());
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(QuickEditApp.getInstance().getFrame(), "Merging retest data");
		progressDialog.setupPropertyChangeListener(merger);
		merger.execute();
	}
}

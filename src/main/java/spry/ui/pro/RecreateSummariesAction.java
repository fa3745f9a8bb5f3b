/*
 * Checks that the current window has a data store, then runs recreateSummaries on that store in a
 * SwingWorker while a ProgressDialog follows the worker. When the worker ends, whether it
 * succeeded or failed, the window's title and views are refreshed, provided the window still shows
 * the same store.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.util.ProgressDialog;

/**
 * Rebuilds the summary records (HBR, SBR, PCR, TSR, ...) of the current data set
 * from its part and test records, then redraws its window.
 */
public class RecreateSummariesAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("spry.ui");

	public RecreateSummariesAction() {
		super("Recreate Summaries");
		putValue(SHORT_DESCRIPTION, "Recreate the summary records of the current data from its part results");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final DataFileView view = QuickEditApp.getInstance().getCurrentView();
		// A missing window and a window without data are both treated as having no data.
		final RecordBasedDataStore ds = view == null ? null : view.getDataStore();
		if (ds == null) {
			JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
					"There is no current data to recreate summaries for", "Recreate Summaries", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				// Progress is set only at the end, so the dialog goes straight from 0 to 100.
				ds.recreateSummaries(true);
				setProgress(100);
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
					logger.info("Recreated summaries of " + ds);
				} catch (InterruptedException | ExecutionException ex) {
					// Unwraps the ExecutionException, so the handler gets the exception of
					// recreateSummaries itself.
					ExceptionHandlerManager.getInstance().handleException(ex.getCause() == null ? ex : ex.getCause());
				}
				// Reference check: if the window was given another store while the job ran, that
				// store was not changed and is left as it is. A failed run still refreshes the
				// window, since the store may be partly rebuilt.
				if (view.getDataStore() == ds) {
					view.setTitle();
					view.redrawViews();
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(QuickEditApp.getInstance().getFrame(), "Recreating summaries");
		progressDialog.setupPropertyChangeListener(worker);
		worker.execute();
	}
}

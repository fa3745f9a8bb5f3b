/*
 * Opens a multi-select file chooser and passes the chosen files to createView, with the current
 * view as target, so their data is added to that window. The current view is checked before the
 * chooser opens and again once the files are chosen, since it may change while the chooser is
 * open.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;

/**
 * Asks for STDF files and appends their data to the data set of the current window.
 */
public class AppendStdfsAction extends OpenAction {
	private static final long serialVersionUID = 1L;

	public AppendStdfsAction() {
		super("Append STDFs...", null, new FileSelectAction() {
			@Override
			public boolean allowMultiSelect() {
				return true;
			}

			@Override
			public void selectFiles(File[] files) {
				// Checked again here because the window may have closed or lost its data while the
				// chooser was open.
				DataFileView view = currentView();
				if (view != null) {
					QuickEditApp.getInstance().createView(MergeStdfsAction.toDataFiles(files), true, view, null);
				}
			}
		});
		chooserTitle = "Select STDF Files to Append";
		putValue(SHORT_DESCRIPTION, "Append STDF files to the current data set");
	}

	private static DataFileView currentView() {
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		// A window without a data store counts as having no current data.
		if (view == null || view.getDataStore() == null) {
			return null;
		}
		return view;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Stops before the chooser opens if there is no data to append to.
		if (currentView() == null) {
			JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
					"Open an STDF file first; the files you choose are appended to its data.",
					"No current data", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		super.actionPerformed(e);
	}
}

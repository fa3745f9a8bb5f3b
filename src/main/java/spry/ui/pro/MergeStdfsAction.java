/*
 * Opens a multi-select chooser and passes the chosen files to createView with no target view, so
 * they are loaded together into a new window.
 */
package spry.ui.pro;

import java.io.File;

import spry.input.DataFile;
import spry.ui.QuickEditApp;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;

/**
 * Asks for several STDF files and merges them into one data set in a new window.
 */
public class MergeStdfsAction extends OpenAction {
	private static final long serialVersionUID = 1L;

	public MergeStdfsAction() {
		super("Merge STDFs...", null, new FileSelectAction() {
			@Override
			public boolean allowMultiSelect() {
				return true;
			}

			@Override
			public void selectFiles(File[] files) {
				QuickEditApp.getInstance().createView(toDataFiles(files), true, null, null);
			}
		});
		chooserTitle = "Select STDF Files to Merge";
		putValue(SHORT_DESCRIPTION, "Merge several STDF files into one data set");
	}

	/**
	 * Also used by AppendStdfsAction. Makes one DataFile per File in the same order; an empty
	 * array gives an empty array.
	 */
	static DataFile[] toDataFiles(File[] files) {
		DataFile[] dataFiles = new DataFile[files.length];
		for (int i = 0; i < files.length; i++) {
			dataFiles[i] = new DataFile(files[i]);
		}
		return dataFiles;
	}
}

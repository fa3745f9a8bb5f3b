package spry.ui.util;

import java.io.File;

/**
 * What an OpenAction does with the files the user chose.
 */
public interface FileSelectAction {

	/** @return true if the chooser lets the user select several files */
	boolean allowMultiSelect();

	/** Handle the chosen files. */
	void selectFiles(File[] files);
}

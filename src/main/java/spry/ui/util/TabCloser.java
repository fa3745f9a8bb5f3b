package spry.ui.util;

/**
 * Something that shows views in tabs and can close the selected one.
 */
public interface TabCloser {

	/**
	 * Close the tab that is selected now.
	 */
	void closeSelectedTab();
}

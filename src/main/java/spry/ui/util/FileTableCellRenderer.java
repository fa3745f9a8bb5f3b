package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a File cell as the file name, or as the full path when asked to; the tool tip is the
 * full path.
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private boolean showPath = false;

	public FileTableCellRenderer() {
	}

	public boolean isShowPath() {
		return showPath;
	}

	public void setShowPath(boolean showPath) {
		this.showPath = showPath;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof File) {
			File f = (File) value;
			setText(showPath ? f.getAbsolutePath() : f.getName());
			setToolTipText(f.getAbsolutePath());
		} else {
			super.setValue(value);
			setToolTipText(null);
		}
	}
}

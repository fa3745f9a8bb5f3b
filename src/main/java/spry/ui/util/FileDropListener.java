/*
 * Accepts drags that offer a Java file list or a text/uri-list and opens the dropped files in a
 * new view, merging them when the "Merge Simultaneously Opened Files" option is true. All three
 * drag callbacks run the same flavor check, so the cursor shows copy or rejection while dragging.
 * drop repeats that check, then reads the files with getFiles before opening them.
 */
package spry.ui.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.ui.QuickEditApp;
import spry.util.NewOptionsManager;

/**
 * Opens the files dropped on the main window, as File > Open does.
 */
public class FileDropListener implements DropTargetListener {

	private static Logger logger = Logger.getLogger("spry.ui");

	/** the flavor file managers on X11 offer instead of a file list */
	private static DataFlavor uriListFlavor;
	static {
		try {
			// Creating the flavor can fail with ClassNotFoundException; uriListFlavor then stays
			// null, and getFiles checks for that before using it.
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			uriListFlavor = null;
		}
	}

	public FileDropListener() {
	}

	private static boolean isFileDrop(DataFlavor[] flavors) {
		for (DataFlavor flavor : flavors) {
			if (flavor.isFlavorJavaFileListType() || flavor.equals(uriListFlavor)) {
				return true;
			}
		}
		return false;
	}

	private void check(DropTargetDragEvent dtde) {
		if (isFileDrop(dtde.getCurrentDataFlavors())) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			dtde.rejectDrag();
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		if (!isFileDrop(dtde.getCurrentDataFlavors())) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<File> files = getFiles(dtde.getTransferable());
			// Completion is reported as soon as the files are read, before createView opens them.
			dtde.dropComplete(true);
			if (!files.isEmpty()) {
				logger.info("Dropped " + files);
				QuickEditApp.getInstance().createView(files,
						NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null);
			}
		} catch (Exception e) {
			logger.warning("Could not open dropped files: " + e);
			dtde.dropComplete(false);
		}
	}

	/**
	 * @return the files of a file list or uri list transferable
	 */
	static List<File> getFiles(Transferable t) throws Exception {
		List<File> files = new ArrayList<>();
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
				files.add((File) o);
			}
		} else if (uriListFlavor != null && t.isDataFlavorSupported(uriListFlavor)) {
			// A uri list holds one URI per line, ended by LF or CRLF. Only file: URIs are kept, so
			// other schemes and comment lines starting with # are dropped; e.g. "file:/tmp/a.stdf"
			// becomes /tmp/a.stdf.
			for (String line : ((String) t.getTransferData(uriListFlavor)).split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("file:")) {
					files.add(new File(new URI(line)));
				}
			}
		}
		return files;
	}
}

package spry.model.util;

import java.io.File;
import java.util.logging.Logger;

/**
 * The folder for the cache files of loaded data. Defaults to a folder in the system temporary
 * folder; the converters can set another one.
 */
public class ScratchDirectory {

	private static final Logger logger = Logger.getLogger("spry.model.util");

	private static final ScratchDirectory instance = new ScratchDirectory();

	private File scratchDir = new File(System.getProperty("java.io.tmpdir"), "quickedit-scratch");

	public static ScratchDirectory getInstance() {
		return instance;
	}

	private ScratchDirectory() {
	}

	/** @return the scratch folder, created if missing */
	public synchronized File getScratchDir() {
		if (!scratchDir.isDirectory() && !scratchDir.mkdirs()) {
			logger.warning("Cannot create scratch directory " + scratchDir + ", using the temporary directory");
			scratchDir = new File(System.getProperty("java.io.tmpdir"));
		}
		return scratchDir;
	}

	public synchronized void setScratchDir(File scratchDir) {
		if (scratchDir != null) {
			this.scratchDir = scratchDir;
		}
	}
}

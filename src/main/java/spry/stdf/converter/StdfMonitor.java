package spry.stdf.converter;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Watches a folder and hands each new file to a callback once the file is completely written,
 * i.e. its size and time stamp have not changed for {@link #SETTLE_MILLIS}. Runs until the thread
 * is interrupted or the folder can no longer be watched.
 */
public class StdfMonitor implements Runnable {

	private static final Logger logger = Logger.getLogger("spry.stdf.converter");

	/** How long a new file must stay unchanged before it is handed on. */
	public static final long SETTLE_MILLIS = 1000;

	private static final long POLL_MILLIS = 250;

	private final Path dir;
	private final Predicate<Path> filter;
	private final Consumer<Path> onNewFile;
	private final Consumer<Path> onChangedFile;

	/** New files not yet handed on: path to its last seen size and time stamp. */
	private final Map<Path, long[]> pending = new LinkedHashMap<>();

	/**
	 * @param dir the folder to watch
	 * @param filter the files to report, or null for all
	 * @param onNewFile called with the full path of each new file once it is written
	 * @param onChangedFile called with the full path of an existing file that was rewritten, or null
	 */
	public StdfMonitor(Path dir, Predicate<Path> filter, Consumer<Path> onNewFile, Consumer<Path> onChangedFile) {
		this.dir = dir.toAbsolutePath();
		this.filter = filter;
		this.onNewFile = onNewFile;
		this.onChangedFile = onChangedFile;
	}

	@Override
	public void run() {
		try (WatchService watcher = dir.getFileSystem().newWatchService()) {
			WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			logger.info("Watching " + dir.toAbsolutePath() + " for new files");
			boolean valid = true;
			while (valid && !Thread.currentThread().isInterrupted()) {
				WatchKey signalled = watcher.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
				if (signalled != null) {
					for (WatchEvent<?> event : signalled.pollEvents()) {
						if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
							logger.warning("Too many changes in " + dir + "; some new files may be missed");
							continue;
						}
						Path file = dir.resolve((Path) event.context());
						if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
							pending.put(file, new long[] { -1, -1, System.currentTimeMillis() });
						} else if (!pending.containsKey(file) && onChangedFile != null) {
							pending.put(file, new long[] { -1, -1, System.currentTimeMillis(), 1 });
						}
					}
					valid = signalled.reset();
				}
				handSettledFiles();
			}
			key.cancel();
			if (!valid) {
				logger.warning("Can no longer watch " + dir);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ClosedWatchServiceException e) {
			logger.fine("Watch of " + dir + " closed");
		} catch (IOException e) {
			logger.warning("Cannot watch " + dir + ": " + e);
		}
	}

	/**
	 * Hands on the pending files whose size and time stamp have not changed for the settle time.
	 * Each entry holds {size, modified, time of the last change seen[, 1 if rewritten]}.
	 */
	private void handSettledFiles() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Path, long[]>> it = pending.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Path, long[]> entry = it.next();
			Path file = entry.getKey();
			long[] seen = entry.getValue();
			if (!Files.exists(file)) {
				it.remove();
				continue;
			}
			try {
				long size = Files.size(file);
				long modified = Files.getLastModifiedTime(file).toMillis();
				if (size != seen[0] || modified != seen[1]) {
					seen[0] = size;
					seen[1] = modified;
					seen[2] = now;
				} else if (now - seen[2] >= SETTLE_MILLIS) {
					it.remove();
					if (Files.isRegularFile(file) && (filter == null || filter.test(file))) {
						hand(seen.length > 3 ? onChangedFile : onNewFile, file);
					}
				}
			} catch (IOException e) {
				logger.fine("Cannot check " + file + ": " + e);
			}
		}
	}

	private void hand(Consumer<Path> callback, Path file) {
		try {
			callback.accept(file);
		} catch (RuntimeException e) {
			logger.warning("Handling new file " + file + " failed: " + e);
		}
	}
}

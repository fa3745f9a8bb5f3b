/*
 * Stores fixed-size records in a file and serves reads through an in-memory byte window holding a
 * run of consecutive records. setRecord writes a record at index times record size and empties the
 * window. getRecord checks that the file is long enough, then finds the record in the window,
 * refilling it through retrieveData from a memory-mapped view or by direct file reads. Transient
 * temp files are deleted on close, while persistent files stay on disk. A shared set of open
 * transient paths guards them from a cleaner that runs at class load and every four hours.
 */
package spry.stdf;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import spry.model.util.ScratchDirectory;

public class FixedRecordCache {

/** Interval to attempt clean up of files in the temp directory. */
	public static final long CLEANUP_INTERVAL = 1000 * 60 * 60 * 4;
	
/** Delete cache files older than this. */
	public static final int DELETE_FILES_OLDER_THAN_DAYS = 1;

	/** Absolute paths of transient cache files still open in this process. */
	private static final Set<String> liveTransientFiles = Collections.synchronizedSet(new HashSet<String>());

	static {
		/** clean up cache dir on startup. */
		cleanCacheDir();
		// After the cleanup at class load, the same cleanup repeats every CLEANUP_INTERVAL
		// milliseconds (1000*60*60*4 = 14,400,000, i.e. four hours), with the first repeat one
		// interval after load.
		Timer cleanTimer = new Timer();
		cleanTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				cleanCacheDir();
			}
			
		}, CLEANUP_INTERVAL, CLEANUP_INTERVAL);
	}
	
	/** Delete transient cache files not open in this process and files older than DELETE_FILES_OLDER_THAN_DAYS
	 */
	public static void cleanCacheDir() {
		File cacheDir = ScratchDirectory.getInstance().getScratchDir();
		// The cutoff is computed here as exactly 24 hours before now, in milliseconds, and is not
		// read from DELETE_FILES_OLDER_THAN_DAYS.
		final long maxToDelete = new Date().getTime() - (1000 * 60 * 60 * 24);
		File[] cacheFiles = cacheDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				// A transient file is deleted whatever its age unless some instance in this
				// process still has it registered in liveTransientFiles. Every other entry is
				// deleted only if it is a regular file last modified before the cutoff.
				if (f.getName().contains(".transient.bin"))
					return !liveTransientFiles.contains(f.getAbsolutePath());
				return f.isFile() && f.lastModified() < maxToDelete;
			}	
		});
		for (int index = 0; index < cacheFiles.length; index++) {
			cacheFiles[index].delete();
		}
	}

	/**
	 * Try to keep the number of repetitive log messages about retrieval
	 * failure down.
	 */
	private static final int MAX_RETRIEVE_FAILURE_SIGNATURES = 10;
	
    /**
     * Shared by all instances. close fetches the same named logger again.
     */
    private static Logger logger=Logger.getLogger("spry.stdf");

    private int recordSize;

    private File cacheFile;

    private RandomAccessFile tableFile;

    /**
     * Read-only view of the table file. It stays null when mapping fails, which makes retrieveData
     * fall back to seek-and-read.
     */
    MappedByteBuffer mappedBuffer = null;

    /**
     * First and last record index held in cache, both inclusive. -1 for both means the window is
     * empty.
     */
    protected long firstIndexCached;

    protected long lastIndexCached;

    /**
     * Window buffer. Its length, fixed at construction, caps how many bytes one refill reads.
     * close sets it to null, after which getRecord returns false.
     */
    protected byte[] cache;

    // channel of the table file, used for memory mapping
    private FileChannel fc = null;

    // if true, this file is part of data and should not be deleted when
    // this cache closes
    private boolean persistTable = false;

    /**
     * Both lengths are set to the file length on each refill and reset to -1 by clearCache.
     */
    protected long cacheFileLength = -1;

    protected long tableFileLength = -1;
    
    /**
     * Distinct failure signatures already logged, each built from the retrieved flag and the
     * window bounds.
     */
    private Set<String>loggedRetrieveFailures = new HashSet<>();

    /**
     * Failures not logged because their signature repeated or the signature limit was reached. The
     * total is reported once by close.
     */
    private long retrieveFailureSuppressedCount = 0;

    public FixedRecordCache(int rs, int cacheBytes, String sourceFileName,
            String cacheName, boolean nonPersistentFile)
            throws IOException {
    	this(ScratchDirectory.getInstance().getScratchDir(), rs, cacheBytes,
    			sourceFileName, cacheName, nonPersistentFile);
    }
    
    /**
     * With nonPersistentFile true, File.createTempFile makes a uniquely named file ending in
     * .transient.bin. Its prefix sourceFileName+cacheName must be at least three characters, or
     * createTempFile throws IllegalArgumentException.
     */
    public FixedRecordCache(File cacheDir, int rs, int cacheBytes,
    		String sourceFileName, String cacheName,
    		boolean nonPersistentFile)
            throws IOException {
        this.recordSize = rs;
        if (nonPersistentFile) {
            // create new temp file
            this.cacheFile = File.createTempFile(sourceFileName + cacheName,
                    ".transient.bin", cacheDir);
            // Registering the path keeps cleanCacheDir, including the timer run, from deleting a
            // file this instance is using.
            liveTransientFiles.add(this.cacheFile.getAbsolutePath());
        } else {
            // create permanent cache file in the cache directory
            this.cacheFile = new File(cacheDir, sourceFileName
                    + "_" + cacheName);
            // A persistent file reuses the same path for the same source and cache names. Mode rw
            // opens an existing file with its records or creates an empty one.
            this.persistTable = true;
        }
        // An IOException here is only printed, so the constructor can succeed with no open file.
        // Later calls to setRecord, hasFullRecord and retrieveData reopen it lazily.
        makeCacheFile();
        this.firstIndexCached = -1;
        this.lastIndexCached = -1;
        this.cache = new byte[cacheBytes];
    }

    private void makeCacheFile() {
        try {
            if (tableFile != null) {
                this.tableFile.close();
            }
            logger.fine("Make " + this.cacheFile.getCanonicalPath());
            openTableFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openTableFile() throws IOException {
        if (tableFile == null) {
            tableFile = new RandomAccessFile(this.cacheFile, "rw");
        }
    }

    /**
     * Explicitly close this object. Use only when not planning to reopen the
     * file for this cache
     *
     */
    public synchronized void close() {
        try {
        	Logger logger=Logger.getLogger("spry.stdf");
        	// Reports the total of retrieve failures that logRetrieveFailure kept out of the log.
        	if (this.retrieveFailureSuppressedCount > 0)
        		logger.info(String.format("Suppressed %d additional cache retrieve failures in %s", this.retrieveFailureSuppressedCount, getCacheDescription()));
            if (mappedBuffer != null) {
                mappedBuffer = null;
            }
            if (fc != null) {
                fc.close();
                fc = null;
            }
            if (tableFile != null) {
                tableFile.close();
                tableFile = null;
            }
            if (cacheFile != null) {
                // Only transient files are deleted. If deletion fails, cacheFile is kept and
                // queued for deletion at JVM exit, and its path is already out of the live set, so
                // a cleaner run may also remove it.
                if (!persistTable) {
                    liveTransientFiles.remove(cacheFile.getAbsolutePath());
                    boolean success = cacheFile.delete();
                    if (success)
                        cacheFile = null;
                    else
                        cacheFile.deleteOnExit();
                }
            }

        } catch (IOException e) {
        }
        // Runs even when closing threw an IOException, so a closed instance always rejects later
        // getRecord calls.
        cache = null;
    }

    public File getFile() {
        return cacheFile;
    }

    /**
     * Setting both indexes to -1 forces the next getRecord to refill the window from the file.
     */
    public void clearCache() {
        this.firstIndexCached = -1;
        this.lastIndexCached = -1;
        this.cacheFileLength = -1;
        this.tableFileLength = -1;
    }

    protected void sync() {
        try {
            tableFile.getFD().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes newValue as given, starting at the record's byte offset. For example, index 3 with
     * recordSize 16 writes at byte 48. The window is emptied first so it cannot serve stale bytes,
     * and the write is synced to storage before returning.
     */
    public void setRecord(long recordIndex, byte[] newValue) {
        clearCache();
        try {
            if (this.tableFile == null) {
                openTableFile();
            }
            this.tableFile.seek(recordIndex * recordSize);
            this.tableFile.write(newValue);
            this.tableFile.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
	 * Gets the record identified by recordIndex into the byte array dest.
	 * 
	 * Make sure byte array is big enough for chunk being copied to it.
	 */
    public synchronized boolean getRecord(long recordIndex, byte[] dest) {
        // dest must hold at least recordSize bytes, because the record is copied to dest[0]
        // onward.
        if (cache == null || dest == null) {
            logger.info("Cache is null or dest is null");
            return false;
        }
        // The bounds check reads the current file length, so records written after the last refill
        // are found.
        if (recordIndex < 0 || !hasFullRecord(recordIndex))
            return false;
        // identify cache index
        int cacheIndex = getRecordIndexInCache(recordIndex);
        
        if (cacheIndex == -1) {
            return false;
        }
        try {
            System.arraycopy(cache, cacheIndex, dest, 0, recordSize);
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("size was " + recordSize + " dest had length "
                    + dest.length + " source had length " + cache.length
                    + " starting at offset " + cacheIndex
                    + ", firstIndexCached " + firstIndexCached
                    + ", recordIndex " + recordIndex);
            e.printStackTrace();
            throw (e);
        }
    }

    /**
     * Checks that the file holds all recordSize bytes of the record. With recordSize 16 and a
     * 40-byte file, index 1 (offset 16, 24 bytes left) passes, and index 2 (offset 32, 8 bytes
     * left) fails.
     */
    private boolean hasFullRecord(long recordIndex) {
        try {
            if (this.tableFile == null) {
                openTableFile();
            }
            long offset = recordIndex * recordSize;
            long length = tableFile.length();
            return offset >= 0 && length - offset >= recordSize;
        } catch (IOException e) {
            logger.info("Exception checking cache bounds: " + e.toString());
        }
        return false;
    }

    private int getRecordIndexInCache(long recordIndex) {
        boolean retrieved = true;
        // On a miss, the window is refilled starting at the requested record, so that record lands
        // at cache offset 0.
        if (firstIndexCached > recordIndex || lastIndexCached < recordIndex) {
            retrieved = retrieveData(recordIndex);
        }

        if (retrieved && recordIndex >= firstIndexCached && recordIndex <= lastIndexCached) {
            // The result is the record's byte offset inside cache. For example, firstIndexCached
            // 100, recordIndex 103 and recordSize 16 give 48.
            int rtn = ((int) (recordIndex - firstIndexCached) * recordSize);
            long longRtn = ((recordIndex - firstIndexCached) * recordSize);
            if (rtn < 0 || cache.length < (recordIndex - firstIndexCached) * recordSize) {
                System.err.println("problem here " + rtn + " long "
                        + longRtn + " recordIndex " + recordIndex
                        + " firstIndexCached " + firstIndexCached
                        + " record size " + recordSize);
            }
            return ((int) (recordIndex - firstIndexCached) * recordSize);
        }
        
        // A window that is still empty after the attempt returns -1 without logging.
        if (firstIndexCached == -1 && lastIndexCached == -1)
        	return -1;
        
        logRetrieveFailure(retrieved, recordIndex);
        return -1;
    }

    private void logRetrieveFailure(boolean retrieved, long recordIndex) {
    	String key = Boolean.toString(retrieved) + "|"+ firstIndexCached + "|" + lastIndexCached;
    	// At most MAX_RETRIEVE_FAILURE_SIGNATURES distinct signatures are logged per instance.
    	// Repeats and any later signatures are only counted.
    	if (loggedRetrieveFailures.size() < MAX_RETRIEVE_FAILURE_SIGNATURES && loggedRetrieveFailures.add(key)) {
    		logger.info(String.format("Cache retrieve failure retrieved %b recordIndex %d firstCached %d lastIndex %d in %s", retrieved, recordIndex, firstIndexCached, lastIndexCached, getCacheDescription()));
    	} else {
    		retrieveFailureSuppressedCount++;
    	}
	}

	private String getCacheDescription() {
		return (this.cacheFile == null) ? "closed FixedRecordCache" : ("FixedRecordCache in " + this.cacheFile.getAbsolutePath());
	}

	/**
     * Retrieve data into cache. Return true if data found
     *
     * @param wantedIndex
     * @return
     */
    private boolean retrieveData(long wantedIndex) {
        // Uses the instance record size both as the offset multiplier and as the minimum bytes
        // that must remain.
        long fileOffset = wantedIndex * recordSize;
        return retrieveData(wantedIndex, fileOffset, recordSize);
    }
    
	/**
	 * Retrieve data into the cache starting at the record wantedIndex
	 * @param wantedIndex
	 * @param fileOffset
	 * @param currentRecordSize
	 * @return true if the retrieval succeeded, false otherwise.
	 */
	protected boolean retrieveData(long wantedIndex,
			long fileOffset, int currentRecordSize) {
        // Subclasses may pass their own offset and record size. On every false return below, the
        // window bounds keep their previous values.
        long adjustedOffset = fileOffset;
        boolean useNewBuffer = false;
        int bytesToRead = 0;
        long remainingBytes = 0;
        long size = 0;

        try {
            if (tableFile == null) {
                openTableFile();
            }
            tableFileLength = tableFile.length();
            cacheFileLength = tableFileLength;
            remainingBytes = tableFileLength - fileOffset;

            // Fails when less than one whole record remains after fileOffset, for example offset
            // 32 of a 40-byte file with 16-byte records.
            if (fileOffset < 0 || remainingBytes < currentRecordSize) {
                return false;
            }
            // check no more than 2 GB
            if (fileOffset + this.cache.length > Integer.MAX_VALUE) {
                useNewBuffer = true;
                adjustedOffset = 0;
            }

            if (useNewBuffer) {
                size = Math.min(cache.length, (cacheFileLength - fileOffset));
            } else {
                // Otherwise the whole file is mapped from byte 0, capped at Integer.MAX_VALUE
                // bytes, and read at the absolute offset.
                size = (cacheFileLength > Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : cacheFileLength);
            }

            if (size <= 0) {
                // reached end of file
                return false;
            }

            // The first refill opens the channel and tries to map. A failure is only logged and
            // leaves mappedBuffer null, so reads go straight to the file.
            if (fc == null) {
                // memory map the file
                fc = tableFile.getChannel();
                try {
                    if (useNewBuffer) {
                        mappedBuffer = fc.map(FileChannel.MapMode.READ_ONLY,
                                fileOffset, size);
                    } else {
                        mappedBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                                size);
                    }
                } catch (IOException io) {
                    logger
                            .warning(io.toString()
                                    + " in FixedRecordCache.retrieveData fc.map call");
                } catch (IllegalArgumentException iae) {
                    logger.warning(iae.toString());
                    iae.printStackTrace();
                }
            } else if (useNewBuffer) {
                // Up high, create new map
                mappedBuffer = fc.map(FileChannel.MapMode.READ_ONLY,
                        fileOffset, size);
            } else if (mappedBuffer != null
                    && mappedBuffer.limit() < cacheFileLength) {
                // file has grown past the map, so map again from the start
                mappedBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }

            // Reads the smaller of the bytes left and the cache size, rounded down to whole
            // records. With a 1000-byte cache, 16-byte records and 5000 bytes left, this gives 992
            // bytes, or 62 records.
            bytesToRead = (int) (remainingBytes > cache.length ? cache.length
                    : remainingBytes);
            // limit bytes to read to whole number of records
            bytesToRead = (bytesToRead / currentRecordSize) * currentRecordSize;
            // Zero happens when the cache is smaller than one record.
            if (bytesToRead <= 0)
                return false;
            // now retrieve data
            if (mappedBuffer == null) {
                // isn't being memory mapped. Read directly from file
                tableFile.seek(fileOffset);
                tableFile.read(cache, 0, bytesToRead);
            } else {
                try {
                    // A read running past the mapped region fails here, for example one beyond the
                    // Integer.MAX_VALUE cap of a whole-file map.
                    if (adjustedOffset < 0
                            || adjustedOffset + bytesToRead > mappedBuffer
                                    .limit()) {
                        return false;
                    }
                    if (adjustedOffset > Integer.MAX_VALUE) {
                        logger.info("here, offset is too large");
                    }
                    mappedBuffer.position((int) adjustedOffset);
                    mappedBuffer.get(cache, 0, bytesToRead);
                } catch (IllegalArgumentException iae2) {
                    throw iae2;
                }
            }
            this.firstIndexCached = wantedIndex;
            // With the 62-record example and wantedIndex 10, the window becomes records 10 through
            // 71.
            this.lastIndexCached = wantedIndex + (bytesToRead / currentRecordSize)
                    - 1;
            // The windowed map at a high offset serves only this refill. Dropping it sends later
            // refills below the limit to direct file reads.
            if (useNewBuffer) {
                mappedBuffer = null;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (BufferUnderflowException bfe) {
            bfe.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            throw e;
        }
    }
    
    @Override
    public String toString() {
    	return getCacheDescription();
    }

}

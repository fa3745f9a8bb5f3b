/*
 * Reads STDF record streams, given either directly or as entries of a zip, where an entry whose
 * name ends in "gz" is gunzipped first, and passes each decoded record to registered users.
 * readFile refuses to start until a static key has been set, detects the zip signature, then runs
 * readRecords on each stream. readRecords takes the byte order from the leading FAR header, reads
 * each length-prefixed record, decodes it in makeRecord and hands it to deliver. Errors collect in
 * an ErrorStore and a shared counter, and passing MAX_ERRORS throws TooManyErrorsException.
 * Progress goes out as "bytesRead" and "finished" events, and finishUsers calls finish once for
 * each distinct user after the last stream.
 */
package spry.reader.stdf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.util.ErrorStore;
import spry.util.TooManyErrorsException;

/**
 * Reads an STDF V4 byte stream. The byte order comes from the FAR that starts the file.
 * Each record is decoded by the StdfUser (or, without one, through StdfRecordTypes)
 * and the same record object is then handed to every RecordUser in the order they were added.
 */
public class StdfReader implements DataFileReader {

	private static Logger logger = Logger.getLogger("spry.reader.stdf");

	/** Reading stops with a TooManyErrorsException after this many read errors. */
	public static final int MAX_ERRORS = 1000;

	/** Fire a "bytesRead" event after at least this many bytes. */
	private static final long PROGRESS_STEP = 1 << 18;

	/**
	 * Shared by every reader. readFile throws InvalidKeyException while it is null.
	 */
	private static volatile BigInteger apiKey = null;

	/**
	 * When set, this decodes every record in place of the StdfRecordTypes lookup.
	 */
	private StdfUser user = null;
	private List<RecordUser> recordUsers = new ArrayList<>();
	/**
	 * Delivered with offset -1 after a stream's first record, when that record is a FAR, once for
	 * each stream read.
	 */
	private List<DataRecord> newAtrs = new ArrayList<>();
	private PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);
	private ErrorStore parseErrors = new ErrorStore(logger);
	private boolean bytesSkipped = false;
	/**
	 * Volatile so that abortReading called from another thread is seen by the read loops.
	 */
	private volatile boolean abort = false;
	/**
	 * Never reset, so errors from earlier readFile calls on the same reader count toward
	 * MAX_ERRORS.
	 */
	private int errorCount = 0;
	private String fileName = "";

	public StdfReader() {
	}

	/** Set by the licence check when the licence is valid. */
	public static void setApiKey(BigInteger key) {
		apiKey = key;
	}

	/**
	 * A null key clears the static key, so later reads are refused.
	 */
	public static void setApiKey(Long key) {
		apiKey = key == null ? null : BigInteger.valueOf(key);
	}

	public void setUser(StdfUser u) {
		this.user = u;
	}

	@Override
	public void addRecordUser(RecordUser u) {
		// Duplicates are kept: a user added twice receives each record twice but has finish called
		// only once.
		if (u != null) {
			recordUsers.add(u);
		}
	}

	public void addProgressListener(PropertyChangeListener l) {
		progressSupport.addPropertyChangeListener(l);
	}

	/** The ATR is given to the record users right after the FAR. */
	public void addNewAtr(ATR atr) {
		if (atr != null) {
			newAtrs.add(atr);
		}
	}

	@Override
	public void abortReading() {
		// Checked only between records and between zip entries, so the record in progress is
		// completed first.
		abort = true;
	}

	public ErrorStore getParseErrors() {
		return parseErrors;
	}

	/** @return true if bytes of the file could not be read as records */
	public boolean getBytesSkipped() {
		return bytesSkipped;
	}

	@Override
	public void readFile(InputStream is, DataFile df) throws IOException, InvalidKeyException, TooManyErrorsException {
		// The check comes before any byte is read.
		if (apiKey == null) {
			throw new InvalidKeyException("No valid licence key: STDF data cannot be read");
		}
		fileName = df == null ? "" : df.getName();
		// Clears an abort left over from an earlier read.
		abort = false;
		// mark and reset need a buffering stream, so any other stream is wrapped in a 64 KiB
		// buffer. The four signature bytes are then put back for readRecords.
		InputStream in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is, 1 << 16);
		in.mark(4);
		byte[] magic = new byte[4];
		int magicRead = readFully(in, magic, 4);
		in.reset();
		// 'P','K',3,4 is the zip local file header signature. A stream shorter than four bytes is
		// treated as plain STDF, and readRecords reports it.
		if (magicRead == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
			// a zip holding several STDF files: read each in turn
			ZipInputStream zin = new ZipInputStream(in);
			String zipName = fileName;
			for (ZipEntry entry = zin.getNextEntry(); entry != null && !abort; entry = zin.getNextEntry()) {
				if (!entry.isDirectory()) {
					fileName = zipName + ":" + entry.getName();
					// ZipInputStream signals end of stream at the end of each entry, so this
					// buffer cannot read past the current entry.
					InputStream entryStream = new BufferedInputStream(zin, 1 << 16);
					// For example, an entry named "lot1.STDF.GZ" is gunzipped, while "lot1.stdf"
					// is read as is.
					readRecords(entry.getName().toLowerCase().endsWith("gz") ? new BufferedInputStream(new GZIPInputStream(entryStream)) : entryStream);
				}
			}
		} else {
			readRecords(in);
		}
		// Reached only if no exception escaped, so a failed read neither finishes the users nor
		// fires "finished".
		finishUsers();
		progressSupport.firePropertyChange("finished", false, true);
	}

	private void readRecords(InputStream in) throws IOException {
		byte[] header = new byte[4];
		int got = readFully(in, header, 4);
		if (got < 4) {
			// readFully returns -1 for a stream with no bytes, which is reported as empty.
			throw new IOException(fileName + " is not a valid STDF file: " + (got <= 0 ? "it is empty" : "it is too short"));
		}
		// The first record must have type 0 and subtype 10, which is a FAR.
		if (header[2] != 0 || header[3] != 10) {
			throw new IOException(fileName + " is not a valid STDF file: it does not start with a FAR record");
		}
		ByteOrder order;
		// The FAR body is two bytes, so its length field reads 2 in exactly one order. For
		// example, 02 00 means little-endian. Any other pair is guessed from whether the second
		// byte is zero.
		if (header[0] == 2 && header[1] == 0) {
			order = ByteOrder.LITTLE_ENDIAN;
		} else if (header[0] == 0 && header[1] == 2) {
			order = ByteOrder.BIG_ENDIAN;
		} else {
			order = header[1] == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		}
		long offset = 0;
		long lastProgress = 0;
		long recordCount = 0;
		// headerBuffer wraps the header array itself, so each new header read into that array is
		// seen by getShort(0) without rewrapping.
		ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(order);

		while (!abort) {
			// The mask turns the signed short into a length from 0 to 65535. A length of 0 gives
			// an empty body buffer.
			int length = headerBuffer.getShort(0) & 0xFFFF;
			short recTyp = (short) (header[2] & 0xFF);
			short recSub = (short) (header[3] & 0xFF);
			byte[] body = new byte[length];
			int bodyRead = readFully(in, body, length);
			// A truncated body ends this stream. readFully returns -1 when no bytes came, so
			// Math.max keeps the offset from going backwards.
			if (bodyRead < length) {
				addError(String.format("File %s ends inside record %d (type %d, sub %d) at byte %d: %d of %d bytes present",
					fileName, recordCount + 1, recTyp, recSub, offset, Math.max(bodyRead, 0), length));
				bytesSkipped = true;
				offset += 4 + Math.max(bodyRead, 0);
				break;
			}
			recordCount++;
			ByteBuffer bb = ByteBuffer.wrap(body).order(order);
			DataRecord record = makeRecord(length, recTyp, recSub, bb, offset);
			if (record != null) {
				deliver(record, offset);
				// ATRs follow only when the stream's first record is a FAR, so a FAR that failed
				// to decode gets none.
				if (recordCount == 1 && record instanceof FAR) {
					for (DataRecord atr : newAtrs) {
						deliver(atr, -1);
					}
				}
			}
			// Example: the two-byte FAR at offset 0 moves the offset to 6.
			offset += 4 + length;
			// Events fire once at least 262144 bytes have passed since the last one.
			if (offset - lastProgress >= PROGRESS_STEP) {
				progressSupport.firePropertyChange("bytesRead", Long.valueOf(lastProgress), Long.valueOf(offset));
				lastProgress = offset;
			}
			got = readFully(in, header, 4);
			// No bytes at a header boundary is a normal end of the stream.
			if (got <= 0) {
				break;
			}
			if (got < 4) {
				addError(String.format("File %s ends inside a record header at byte %d", fileName, offset));
				bytesSkipped = true;
				offset += got;
				break;
			}
		}
		// Reports the final offset. PropertyChangeSupport drops the event when both values are
		// equal, as they are when the last step already reported it.
		progressSupport.firePropertyChange("bytesRead", Long.valueOf(lastProgress), Long.valueOf(offset));
	}

	private DataRecord makeRecord(int length, short recTyp, short recSub, ByteBuffer bb, long offset) {
		DataRecord record = null;
		try {
			if (user != null) {
				// A user that returns null has handled the record itself. It counts toward the
				// error limit, but no message is stored here.
				record = user.processRecord(length, recTyp, recSub, bb, offset);
				if (record == null) {
					// the user reports unknown records itself
					bytesSkipped = true;
					countError(null);
				}
				return record;
			}
			Class<?> recordClass = StdfRecordTypes.getTypeClass(recTyp, recSub);
			if (recordClass == null) {
				addError(String.format("Unknown record type %d %d (%d bytes) skipped at byte %d", recTyp, recSub, length, offset));
				bytesSkipped = true;
				return null;
			}
			// Each record class needs a public no-argument constructor, as STR has.
			record = (DataRecord) recordClass.getDeclaredConstructor().newInstance();
			record.readRecord(bb);
			return record;
		} catch (BufferUnderflowException b) {
			addError(String.format("Less bytes seen than expected for record of type %d %d at byte %d", recTyp, recSub, offset));
			return record;
		} catch (TooManyErrorsException t) {
			// Rethrown before the RuntimeException clause, which would otherwise turn the limit
			// into just one more stored error.
			throw t;
		} catch (ReflectiveOperationException | RuntimeException e) {
			addError(String.format("Could not read record of type %d %d at byte %d: %s", recTyp, recSub, offset, e));
			return null;
		}
	}

	/**
	 * A runtime failure in one user is logged and counted, and the remaining users still get the
	 * record.
	 */
	private void deliver(DataRecord record, long offset) {
		for (RecordUser u : recordUsers) {
			try {
				u.processRecord(record, offset);
			} catch (TooManyErrorsException t) {
				throw t;
			} catch (RuntimeException e) {
				logger.warning("Error processing " + record.getRecordType() + " at byte " + offset + ": " + e);
				addError(String.format("Error processing record %s at byte %d: %s", record.getRecordType(), offset, e));
			}
		}
	}

	/**
	 * Users are compared by identity, so each object is finished once even if it was added several
	 * times or is also the StdfUser.
	 */
	private void finishUsers() {
		List<Object> finished = new ArrayList<>();
		for (RecordUser u : recordUsers) {
			if (!containsSame(finished, u)) {
				finished.add(u);
				u.finish();
			}
		}
		if (user != null && !containsSame(finished, user)) {
			user.finish();
		}
	}

	/**
	 * Uses == rather than equals so that distinct but equal users are each finished.
	 */
	private static boolean containsSame(List<Object> list, Object o) {
		for (Object x : list) {
			if (x == o) {
				return true;
			}
		}
		return false;
	}

	private void addError(String message) {
		parseErrors.addError(message);
		countError(message);
	}

	private void countError(String message) {
		// The increment comes first, so the 1001st error throws. A null message leaves out the
		// "last:" part.
		if (++errorCount > MAX_ERRORS) {
			throw new TooManyErrorsException("Too many errors (" + errorCount + ") reading " + fileName + (message == null ? "" : "; last: " + message));
		}
	}

	/** @return bytes read, which is less than wanted only at the end of the stream (-1 if none) */
	private static int readFully(InputStream in, byte[] dest, int wanted) throws IOException {
		// read may return fewer bytes than asked, so it is called until wanted bytes arrive or the
		// stream ends. The result is -1 only when nothing at all was read.
		int total = 0;
		while (total < wanted) {
			int n = in.read(dest, total, wanted - total);
			if (n < 0) {
				return total == 0 ? -1 : total;
			}
			total += n;
		}
		return total;
	}
}

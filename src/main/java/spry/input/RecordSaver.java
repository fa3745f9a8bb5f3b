/*
 * Encodes each accepted record into one reusable ByteBuffer and writes it at once, while tracking
 * MIR, WIR, WRR, PRR and MRR records so that, when asked, it can add a missing WIR before the
 * first part, a WRR carrying the part counts before the wafer's closing records, and an MRR at
 * finish. processRecord filters, inserts, writes and tracks in that order; finish must come last
 * to close an open wafer and flush.
 */
package spry.input;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.logging.Logger;

import com.google.common.collect.Lists;

import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Writes records as STDF V4 to an output stream, each one as soon as it is received.
 * The byte order follows the CPU_TYPE of the FAR. The stream is flushed but not closed.
 */
public class RecordSaver implements RecordUser {

	private static Logger logger = Logger.getLogger("spry.input");

	/** STDF value of an unknown count. */
	private static final long MISSING_COUNT = 4294967295L;

	private OutputStream output;
	/**
	 * Four header bytes plus the largest STDF body, 65535 bytes; the extra 64 let a slightly long
	 * record be measured and rejected instead of overflowing.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(4 + 65535 + 64);
	private SaveInfo saveInfo = new SaveInfo();
	private List<SaverExcludeFilter> filters = Lists.newArrayList();

	private boolean insertWir = false;
	private boolean insertWrr = false;
	private boolean insertMrr = false;

	private MIR mir = null;
	private boolean wirSeen = false;
	private boolean waferOpen = false;
	private boolean mrrSeen = false;
	private short waferHead = 1;
	private String waferId = null;
	private long partCount = 0;
	private long retestCount = 0;
	private long abortCount = 0;
	private long goodCount = 0;
	private boolean writeFailed = false;

	public RecordSaver(OutputStream os) {
		this.output = os;
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public void setSaveAllInfo(boolean saveAll) {
		saveInfo.setSaveAllInfo(saveAll);
	}

	public void addFilter(SaverExcludeFilter filter) {
		if (filter != null) {
			filters.add(filter);
		}
	}

	public void setInsertWir(boolean insertWir) {
		this.insertWir = insertWir;
	}

	public void setInsertWrr(boolean insertWrr) {
		this.insertWrr = insertWrr;
	}

	public void setInsertMrr(boolean insertMrr) {
		this.insertMrr = insertMrr;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		// The offset is unused; the saver's own SaveInfo keeps the written-test state across
		// calls.
		processRecord(record, saveInfo);
	}

	/**
	 * Write one record using the given save context.
	 */
	public void processRecord(DataRecord record, SaveInfo info) {
		if (record == null || record instanceof SkippedDataRecord) {
			return;
		}
		// Filters run first, so a rejected record neither triggers an inserted WIR or WRR nor
		// counts toward the WRR.
		for (SaverExcludeFilter filter : filters) {
			if (!filter.includeRecord(record)) {
				return;
			}
		}
		if (record instanceof FAR) {
			// Set before the FAR itself is written, so the FAR is in its own byte order too:
			// CPU_TYPE 2 gives little-endian, any other value big-endian.
			buffer.order(((FAR) record).getCpu_type() == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		}
		insertBefore(record, info);
		writeRecord(record, info);
		trackAfter(record);
	}

	private void insertBefore(DataRecord record, SaveInfo info) {
		if (record instanceof PIR || record instanceof PRR) {
			// A WIR is added at most once per saver and only when no WIR has passed yet; site
			// group 255 means all sites.
			if (insertWir && !wirSeen && !waferOpen) {
				WIR wir = new WIR();
				wir.setHead_num(record instanceof PIR ? ((PIR) record).getHead_num() : ((PRR) record).getHead_num());
				wir.setSite_grp((short) 255);
				wir.setStart_t(mir == null ? System.currentTimeMillis() / 1000 : mir.getStart_t());
				wir.setWafer_id(mir == null ? null : mir.getSblot_id());
				writeRecord(wir, info);
				trackAfter(wir);
			}
		} else if (waferOpen && insertWrr && (record instanceof WIR || record instanceof TSR
				|| record instanceof HBR || record instanceof SBR || record instanceof PCR || record instanceof MRR)) {
			// The open wafer is closed before the next wafer or any summary record; an MRR lends
			// its finish time, other records use the current time.
			writeWrr(info, record instanceof MRR ? ((MRR) record).getFinish_t() : System.currentTimeMillis() / 1000);
		}
	}

	private void trackAfter(DataRecord record) {
		if (record instanceof MIR) {
			mir = (MIR) record;
		} else if (record instanceof WIR) {
			WIR wir = (WIR) record;
			wirSeen = true;
			waferOpen = true;
			waferHead = wir.getHead_num();
			waferId = wir.getWafer_id();
			// Counts restart with each wafer, so a WRR reports only the parts since the last WIR.
			partCount = retestCount = abortCount = goodCount = 0;
		} else if (record instanceof WRR) {
			waferOpen = false;
		} else if (record instanceof PRR) {
			PRR prr = (PRR) record;
			partCount++;
			if (prr.isRetestedPartByPartid() || prr.isRetestedPartByXY()) {
				retestCount++;
			}
			if (prr.isPartTestingAborted()) {
				abortCount++;
			}
			if (!prr.isPartFailed() && !prr.isPartFailedInvalid()) {
				goodCount++;
			}
		} else if (record instanceof MRR) {
			mrrSeen = true;
		}
	}

	private void writeWrr(SaveInfo info, long finishTime) {
		WRR wrr = new WRR();
		wrr.setHead_num(waferHead);
		wrr.setSite_grp((short) 255);
		wrr.setFinish_t(finishTime);
		wrr.setPart_cnt(partCount);
		wrr.setRtst_cnt(retestCount);
		wrr.setAbrt_cnt(abortCount);
		wrr.setGood_cnt(goodCount);
		wrr.setFunc_cnt(MISSING_COUNT);
		wrr.setWafer_id(waferId);
		writeRecord(wrr, info);
		trackAfter(wrr);
	}

	private void writeRecord(DataRecord record, SaveInfo info) {
		try {
			buffer.clear();
			// Placeholder for the two-byte record length, patched below once the body size is
			// known; the length excludes the four header bytes.
			buffer.putShort((short) 0);
			record.writeRecord(info, buffer);
			int length = buffer.position() - 4;
			// REC_LEN is an unsigned two-byte field: a 65540-byte body moves position to 65544 and
			// is dropped; up to 65535 the cast below keeps the unsigned bits.
			if (length > 65535) {
				logger.warning("Record " + record.getRecordType() + " " + record.getRecordNumber()
					+ " is too long for STDF (" + length + " bytes) and was not written");
				return;
			}
			buffer.putShort(0, (short) length);
			output.write(buffer.array(), 0, buffer.position());
		} catch (BufferOverflowException b) {
			logger.warning("Record " + record.getRecordType() + " " + record.getRecordNumber()
				+ " is too long for STDF and was not written");
		} catch (IOException io) {
			// Only the first write error is logged; later records are still tried but fail
			// quietly.
			if (!writeFailed) {
				logger.warning("Error writing STDF record: " + io);
			}
			writeFailed = true;
		}
	}

	/** Write the pending WRR/MRR if requested and flush; the caller closes the stream. */
	@Override
	public void finish() {
		// An MRR arriving earlier already closed the wafer through insertBefore, so this only
		// handles streams that end without one.
		if (waferOpen && insertWrr) {
			writeWrr(saveInfo, System.currentTimeMillis() / 1000);
		}
		if (insertMrr && !mrrSeen) {
			MRR mrr = new MRR();
			mrr.setFinish_t(System.currentTimeMillis() / 1000);
			mrr.setDisp_cod(" ");
			writeRecord(mrr, saveInfo);
			trackAfter(mrr);
		}
		try {
			output.flush();
		} catch (IOException io) {
			logger.warning("Error flushing STDF output: " + io);
		}
	}
}

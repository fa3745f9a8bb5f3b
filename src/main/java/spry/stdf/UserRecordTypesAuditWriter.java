package spry.stdf;

import com.google.common.collect.MapMaker;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

/**
 * Audits the records a user created: the ATR's command line names each record
 * type and how many records of it were created, e.g.
 * "QuickEdit created records: GDR x2, PTR x1". Records already named in an
 * earlier ATR of this writer are not named again, so saving twice adds no
 * second ATR for the same records.
 */
public class UserRecordTypesAuditWriter implements AuditWriter {

	/** Longest text an STDF Cn field holds. */
	private static final int MAX_CMD_LINE = 255;

	private static final String PREFIX = "QuickEdit created records: ";

	/** Records already audited, compared by identity, not kept alive. */
	private final Set<DataRecord> audited = Collections.newSetFromMap(new MapMaker().weakKeys().<DataRecord, Boolean>makeMap());

	public UserRecordTypesAuditWriter() {
	}

	@Override
	public synchronized ATR createAuditRecord(List<DataRecord> editedRecords) {
		if (editedRecords == null) {
			return null;
		}
		Multiset<String> types = TreeMultiset.create();
		for (DataRecord record : editedRecords) {
			if (record != null && audited.add(record)) {
				types.add(String.valueOf(record.getRecordType()));
			}
		}
		if (types.isEmpty()) {
			return null;
		}

		StringBuilder text = new StringBuilder(PREFIX);
		for (Multiset.Entry<String> entry : types.entrySet()) {
			if (text.length() > PREFIX.length()) {
				text.append(", ");
			}
			text.append(entry.getElement()).append(" x").append(entry.getCount());
		}
		String cmdLine = text.length() > MAX_CMD_LINE ? text.substring(0, MAX_CMD_LINE) : text.toString();

		ATR atr = new ATR();
		atr.setMod_tim(System.currentTimeMillis() / 1000);
		atr.setCmd_line(cmdLine);
		return atr;
	}
}

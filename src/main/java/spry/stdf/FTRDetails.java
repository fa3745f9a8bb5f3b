/*
 * Carries the variable fields of an FTR between the FTR object and a ByteBuffer in one fixed
 * binary layout. The static write takes its values from an FTR, and read fills this object's
 * package-visible fields from the same layout. The two methods must keep exactly the same field
 * order and widths, since nothing in the buffer marks where a field begins. The index and nibble
 * helpers make each array hold as many entries as its count says.
 */
package spry.stdf;

import java.nio.ByteBuffer;

import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FieldReader;

/**
 * The variable part of a stored FTR, kept in the ".ftrdetails" file of an FTRTable.
 */
class FTRDetails {
	long cycl_cnt;
	long rel_vadr;
	long rept_cnt;
	long num_fail;
	/**
	 * The fail addresses are raw signed 4-byte values and vect_off is a signed 2-byte value,
	 * written with putInt and putShort and read back with getInt and getShort.
	 */
	int xfail_ad;
	int yfail_ad;
	short vect_off;
	int rtn_icnt;
	int pgm_icnt;
	int[] rtn_indx;
	short[] rtn_stat;
	int[] pgm_indx;
	short[] pgm_stat;
	BitArray fail_pin;
	String vect_nam;
	String time_set;
	String op_code;
	String alarm_id;
	String prog_txt;
	String rslt_txt;
	short patg_num;
	BitArray spin_map;

	FTRDetails() {
	}

	/** Read the layout written by write(ByteBuffer, FTR). */
	void read(ByteBuffer bb) {
		cycl_cnt = FieldReader.readUnsignedInt(bb);
		rel_vadr = FieldReader.readUnsignedInt(bb);
		rept_cnt = FieldReader.readUnsignedInt(bb);
		num_fail = FieldReader.readUnsignedInt(bb);
		xfail_ad = bb.getInt();
		yfail_ad = bb.getInt();
		vect_off = bb.getShort();
		// Both counts come before the arrays, so each array read knows how many entries to take.
		rtn_icnt = FieldReader.readUnsignedShort(bb);
		pgm_icnt = FieldReader.readUnsignedShort(bb);
		rtn_indx = FieldReader.readUnsignedShortArray(bb, rtn_icnt);
		rtn_stat = readNibbles(bb, rtn_icnt);
		pgm_indx = FieldReader.readUnsignedShortArray(bb, pgm_icnt);
		pgm_stat = readNibbles(bb, pgm_icnt);
		// The 2 pairs with writeTwoByteLengthVariableLengthBitArray in write.
		fail_pin = FieldReader.readVariableLengthBitArray(bb, 2);
		vect_nam = FieldReader.readVariableLengthString(bb);
		time_set = FieldReader.readVariableLengthString(bb);
		op_code = FieldReader.readVariableLengthString(bb);
		alarm_id = FieldReader.readVariableLengthString(bb);
		prog_txt = FieldReader.readVariableLengthString(bb);
		rslt_txt = FieldReader.readVariableLengthString(bb);
		patg_num = FieldReader.readUnsignedByte(bb);
		spin_map = FieldReader.readVariableLengthBitArray(bb, 2);
	}

	/**
	 * Reads count values using the running index, then passes the final count to
	 * finishReadingNibbleArray, matching writeNibbles on the write side.
	 */
	private static short[] readNibbles(ByteBuffer bb, int count) {
		short[] values = new short[count];
		int i;
		for (i = 0; i < count; i++) {
			values[i] = FieldReader.readNibble(bb, i);
		}
		FieldReader.finishReadingNibbleArray(bb, i);
		return values;
	}

	/**
	 * Write the variable part of the FTR (the same layout FTRTable writes for an FTRResult).
	 * @throws java.nio.BufferOverflowException if the buffer is too small
	 */
	static void write(ByteBuffer bb, FTR ftr) {
		FieldReader.writeUnsignedInt(bb, ftr.getCycl_cnt());
		FieldReader.writeUnsignedInt(bb, ftr.getRel_vadr());
		FieldReader.writeUnsignedInt(bb, ftr.getRept_cnt());
		FieldReader.writeUnsignedInt(bb, ftr.getNum_fail());
		bb.putInt(ftr.getXfail_ad());
		bb.putInt(ftr.getYfail_ad());
		bb.putShort(ftr.getVect_off());
		// A count is written as 0 when both of its arrays are null, whatever getRtn_icnt or
		// getPgm_icnt says; icnt 3 with null index and status arrays writes count 0 and no
		// entries.
		int rtnCount = ftr.getRtn_indx() == null && ftr.getRtn_stat() == null ? 0 : ftr.getRtn_icnt();
		int pgmCount = ftr.getPgm_indx() == null && ftr.getPgm_stat() == null ? 0 : ftr.getPgm_icnt();
		FieldReader.writeUnsignedShort(bb, rtnCount);
		FieldReader.writeUnsignedShort(bb, pgmCount);
		writeIndexes(bb, rtnCount, ftr.getRtn_indx());
		writeNibbles(bb, rtnCount, ftr.getRtn_stat());
		writeIndexes(bb, pgmCount, ftr.getPgm_indx());
		writeNibbles(bb, pgmCount, ftr.getPgm_stat());
		FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, ftr.getFail_pin());
		FieldReader.writeVariableLengthString(bb, ftr.getVect_nam());
		FieldReader.writeVariableLengthString(bb, ftr.getTime_set());
		FieldReader.writeVariableLengthString(bb, ftr.getOp_code());
		FieldReader.writeVariableLengthString(bb, ftr.getAlarm_id());
		FieldReader.writeVariableLengthString(bb, ftr.getProg_txt());
		FieldReader.writeVariableLengthString(bb, ftr.getRslt_txt());
		FieldReader.writeUnsignedByte(bb, ftr.getPatg_num());
		FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, ftr.getSpin_map());
	}

	private static void writeIndexes(ByteBuffer bb, int count, int[] values) {
		for (int i = 0; i < count; i++) {
			// Missing entries are padded with 0, so exactly count values are written; an array of
			// 2 with count 3 writes its two values and then 0.
			FieldReader.writeUnsignedShort(bb, values != null && i < values.length ? values[i] : 0);
		}
	}

	private static void writeNibbles(ByteBuffer bb, int count, short[] values) {
		byte lastNibble = 0;
		int i;
		for (i = 0; i < count; i++) {
			short v = values != null && i < values.length ? values[i] : 0;
			// writeNibble returns the pending nibble state, which must be fed to the next call and
			// finally to finishWritingNibbleArray; reordering these calls changes the bytes
			// written.
			lastNibble = FieldReader.writeNibble(bb, v, lastNibble, i);
		}
		FieldReader.finishWritingNibbleArray(i, bb, lastNibble);
	}
}

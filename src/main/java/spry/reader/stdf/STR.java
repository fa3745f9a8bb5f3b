/*
 * Holds one Scan Test Record (type 15, subtype 30) as 59 fields in wire order and turns it to and
 * from a byte buffer. The abstract base works on fields by index. readField decodes field n,
 * writeField encodes it, clearFields(n) resets n and every later field, and getFieldTotal gives
 * the count. Each array is sized by a count field, and the variable-width arrays also take a width
 * from fields 22 to 30, so those fields must be handled before the arrays that use them. Setters
 * for fields 6 to 58 call present with the field's index, and each whole-array setter can raise
 * its count. The class also answers TestResult with no numeric values, and the static block
 * registers its attribute names when the class loads.
 */
package spry.reader.stdf;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.model.util.BitArray;

/**
 * Scan Test Record (15, 30) of STDF V4-2007.
 */
public class STR extends AbstractTestRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getRecordType and matches the name registered in addType.
	 */
	private final String recordType = "STR";

	/**
	 * The unsigned wire values are held in wider Java types so they never go negative: one-byte
	 * values in short, two-byte values in int and four-byte values in long. The setters for fields
	 * 0 to 5 do not call present, unlike those for every later field.
	 */
	private short cont_flg;
	private long test_num;
	private short head_num;
	private short site_num;
	private int psr_ref;
	private short test_flg;
	private String log_typ;
	private String test_txt;
	private String alarm_id;
	private String prog_txt;
	private String rslt_txt;
	private short z_val;
	private short fmu_flg;
	/**
	 * Both bit arrays are read with a two-byte length and written with the matching
	 * two-byte-length writer.
	 */
	private BitArray mask_map;
	private BitArray fal_map;
	/**
	 * Eight-byte unsigned counts can exceed the range of long, so they are kept as BigInteger;
	 * writeField writes a null value as zero.
	 */
	private BigInteger cyc_cnt;
	private long totf_cnt;
	private long totl_cnt;
	private BigInteger cyc_base;
	private long bit_base;
	/**
	 * cond_cnt sizes cond_lst, while lim_cnt sizes both lim_indx and lim_spec, so those two arrays
	 * share one count.
	 */
	private int cond_cnt;
	private int lim_cnt;
	/**
	 * These one-byte values are the width arguments for the variable-size arrays: cyc_size for
	 * cyc_ofst, pmr_size for pmr_indx, chn_size for chn_num, pat_size for pat_num, bit_size for
	 * bit_pos, u1_size to u3_size for usr1 to usr3, and utx_size for each fixed-length user_txt
	 * string.
	 */
	private short cyc_size;
	private short pmr_size;
	private short chn_size;
	private short pat_size;
	private short bit_size;
	private short u1_size;
	private short u2_size;
	private short u3_size;
	private short utx_size;
	/**
	 * No array read or written here takes cap_bgn as its count or width.
	 */
	private int cap_bgn;
	private int[] lim_indx;
	private long[] lim_spec;
	private String[] cond_lst;
	/**
	 * Each count in this block precedes its array in field order, and readField uses the count
	 * just read as that array's length.
	 */
	private int cyco_cnt;
	private long[] cyc_ofst;
	private int pmr_cnt;
	private long[] pmr_indx;
	private int chn_cnt;
	private long[] chn_num;
	private int exp_cnt;
	private short[] exp_data;
	private int cap_cnt;
	private short[] cap_data;
	private int new_cnt;
	private short[] new_data;
	private int pat_cnt;
	private long[] pat_num;
	private int bpos_cnt;
	private long[] bit_pos;
	private int usr1_cnt;
	private long[] usr1;
	private int usr2_cnt;
	private long[] usr2;
	private int usr3_cnt;
	private long[] usr3;
	private int txt_cnt;
	private String[] user_txt;

	/**
	 * Leaves every number at zero and every reference at null until fields are set or read.
	 */
	public STR() {
	}

	/**
	 * A result rebuilt from its stored body (the record bytes after REC_TYP
	 * and REC_SUB).
	 */
	public STR(PartInsertion part, Test test, int recordNumber, ByteBuffer body) {
		// Part, test and record number are attached before any field is read. A null body leaves
		// all fields at their defaults.
		setPart(part);
		setTest(test);
		setRecordNumber(recordNumber);
		if (body != null)
			readRecord(body);
	}

	public short getCont_flg() {
		return cont_flg;
	}

	public void setCont_flg(short newValue) {
		cont_flg = newValue;
	}

	public long getTest_num() {
		return test_num;
	}

	public void setTest_num(long newValue) {
		test_num = newValue;
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		head_num = newValue;
	}

	public short getSite_num() {
		return site_num;
	}

	public void setSite_num(short newValue) {
		site_num = newValue;
	}

	public int getPsr_ref() {
		return psr_ref;
	}

	public void setPsr_ref(int newValue) {
		psr_ref = newValue;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}

	public String getLog_typ() {
		return log_typ;
	}

	public void setLog_typ(String newValue) {
		log_typ = newValue;
		// The index passed to present equals this field's case number in readField, writeField and
		// clearFields. That holds for every setter below, so renumbering a field means changing
		// all four places.
		present(6);
	}

	public String getTest_txt() {
		return test_txt;
	}

	public void setTest_txt(String newValue) {
		test_txt = newValue;
		present(7);
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String newValue) {
		alarm_id = newValue;
		present(8);
	}

	public String getProg_txt() {
		return prog_txt;
	}

	public void setProg_txt(String newValue) {
		prog_txt = newValue;
		present(9);
	}

	public String getRslt_txt() {
		return rslt_txt;
	}

	public void setRslt_txt(String newValue) {
		rslt_txt = newValue;
		present(10);
	}

	public short getZ_val() {
		return z_val;
	}

	public void setZ_val(short newValue) {
		z_val = newValue;
		present(11);
	}

	public short getFmu_flg() {
		return fmu_flg;
	}

	public void setFmu_flg(short newValue) {
		fmu_flg = newValue;
		present(12);
	}

	public BitArray getMask_map() {
		return mask_map;
	}

	public void setMask_map(BitArray newValue) {
		mask_map = newValue;
		present(13);
	}

	public BitArray getFal_map() {
		return fal_map;
	}

	public void setFal_map(BitArray newValue) {
		fal_map = newValue;
		present(14);
	}

	public BigInteger getCyc_cnt() {
		return cyc_cnt;
	}

	public void setCyc_cnt(BigInteger newValue) {
		cyc_cnt = newValue;
		present(15);
	}

	public long getTotf_cnt() {
		return totf_cnt;
	}

	public void setTotf_cnt(long newValue) {
		totf_cnt = newValue;
		present(16);
	}

	public long getTotl_cnt() {
		return totl_cnt;
	}

	public void setTotl_cnt(long newValue) {
		totl_cnt = newValue;
		present(17);
	}

	public BigInteger getCyc_base() {
		return cyc_base;
	}

	public void setCyc_base(BigInteger newValue) {
		cyc_base = newValue;
		present(18);
	}

	public long getBit_base() {
		return bit_base;
	}

	public void setBit_base(long newValue) {
		bit_base = newValue;
		present(19);
	}

	public int getCond_cnt() {
		return cond_cnt;
	}

	public void setCond_cnt(int newValue) {
		cond_cnt = newValue;
		present(20);
	}

	public int getLim_cnt() {
		return lim_cnt;
	}

	public void setLim_cnt(int newValue) {
		lim_cnt = newValue;
		present(21);
	}

	public short getCyc_size() {
		return cyc_size;
	}

	public void setCyc_size(short newValue) {
		cyc_size = newValue;
		present(22);
	}

	public short getPmr_size() {
		return pmr_size;
	}

	public void setPmr_size(short newValue) {
		pmr_size = newValue;
		present(23);
	}

	public short getChn_size() {
		return chn_size;
	}

	public void setChn_size(short newValue) {
		chn_size = newValue;
		present(24);
	}

	public short getPat_size() {
		return pat_size;
	}

	public void setPat_size(short newValue) {
		pat_size = newValue;
		present(25);
	}

	public short getBit_size() {
		return bit_size;
	}

	public void setBit_size(short newValue) {
		bit_size = newValue;
		present(26);
	}

	public short getU1_size() {
		return u1_size;
	}

	public void setU1_size(short newValue) {
		u1_size = newValue;
		present(27);
	}

	public short getU2_size() {
		return u2_size;
	}

	public void setU2_size(short newValue) {
		u2_size = newValue;
		present(28);
	}

	public short getU3_size() {
		return u3_size;
	}

	public void setU3_size(short newValue) {
		u3_size = newValue;
		present(29);
	}

	public short getUtx_size() {
		return utx_size;
	}

	public void setUtx_size(short newValue) {
		utx_size = newValue;
		present(30);
	}

	public int getCap_bgn() {
		return cap_bgn;
	}

	public void setCap_bgn(int newValue) {
		cap_bgn = newValue;
		present(31);
	}

	public int[] getLim_indx() {
		return lim_indx;
	}

	/**
	 * Indexed access has no check, so a null array throws NullPointerException and an index
	 * outside it throws ArrayIndexOutOfBoundsException; lim_cnt is not consulted.
	 */
	public int getLim_indx(int index) {
		return lim_indx[index];
	}

	/**
	 * The count is only ever raised, never lowered. With lim_cnt 3, a 5-element array sets lim_cnt
	 * to 5, but a 2-element array leaves it at 3, and writeField then writes 3 elements through
	 * fit.
	 */
	public void setLim_indx(int[] newValue) {
		lim_indx = newValue;
		if (newValue != null && newValue.length > lim_cnt)
			lim_cnt = newValue.length;
		present(32);
	}

	public void setLim_indx(int index, int newValue) {
		// Writes into the existing array without changing lim_cnt. It throws if the array is null
		// or too short.
		lim_indx[index] = newValue;
	}

	public long[] getLim_spec() {
		return lim_spec;
	}

	public long getLim_spec(int index) {
		return lim_spec[index];
	}

	/**
	 * Because lim_spec shares lim_cnt with lim_indx, a longer lim_spec also raises the number of
	 * lim_indx elements that writeField writes.
	 */
	public void setLim_spec(long[] newValue) {
		lim_spec = newValue;
		if (newValue != null && newValue.length > lim_cnt)
			lim_cnt = newValue.length;
		present(33);
	}

	public void setLim_spec(int index, long newValue) {
		lim_spec[index] = newValue;
	}

	public String[] getCond_lst() {
		return cond_lst;
	}

	public String getCond_lst(int index) {
		return cond_lst[index];
	}

	public void setCond_lst(String[] newValue) {
		cond_lst = newValue;
		if (newValue != null && newValue.length > cond_cnt)
			cond_cnt = newValue.length;
		present(34);
	}

	public void setCond_lst(int index, String newValue) {
		cond_lst[index] = newValue;
	}

	public int getCyco_cnt() {
		return cyco_cnt;
	}

	public void setCyco_cnt(int newValue) {
		cyco_cnt = newValue;
		present(35);
	}

	public long[] getCyc_ofst() {
		return cyc_ofst;
	}

	public long getCyc_ofst(int index) {
		return cyc_ofst[index];
	}

	public void setCyc_ofst(long[] newValue) {
		cyc_ofst = newValue;
		if (newValue != null && newValue.length > cyco_cnt)
			cyco_cnt = newValue.length;
		present(36);
	}

	public void setCyc_ofst(int index, long newValue) {
		cyc_ofst[index] = newValue;
	}

	public int getPmr_cnt() {
		return pmr_cnt;
	}

	public void setPmr_cnt(int newValue) {
		pmr_cnt = newValue;
		present(37);
	}

	public long[] getPmr_indx() {
		return pmr_indx;
	}

	public long getPmr_indx(int index) {
		return pmr_indx[index];
	}

	public void setPmr_indx(long[] newValue) {
		pmr_indx = newValue;
		if (newValue != null && newValue.length > pmr_cnt)
			pmr_cnt = newValue.length;
		present(38);
	}

	public void setPmr_indx(int index, long newValue) {
		pmr_indx[index] = newValue;
	}

	public int getChn_cnt() {
		return chn_cnt;
	}

	public void setChn_cnt(int newValue) {
		chn_cnt = newValue;
		present(39);
	}

	public long[] getChn_num() {
		return chn_num;
	}

	public long getChn_num(int index) {
		return chn_num[index];
	}

	public void setChn_num(long[] newValue) {
		chn_num = newValue;
		if (newValue != null && newValue.length > chn_cnt)
			chn_cnt = newValue.length;
		present(40);
	}

	public void setChn_num(int index, long newValue) {
		chn_num[index] = newValue;
	}

	public int getExp_cnt() {
		return exp_cnt;
	}

	public void setExp_cnt(int newValue) {
		exp_cnt = newValue;
		present(41);
	}

	public short[] getExp_data() {
		return exp_data;
	}

	public short getExp_data(int index) {
		return exp_data[index];
	}

	public void setExp_data(short[] newValue) {
		exp_data = newValue;
		if (newValue != null && newValue.length > exp_cnt)
			exp_cnt = newValue.length;
		present(42);
	}

	public void setExp_data(int index, short newValue) {
		exp_data[index] = newValue;
	}

	public int getCap_cnt() {
		return cap_cnt;
	}

	public void setCap_cnt(int newValue) {
		cap_cnt = newValue;
		present(43);
	}

	public short[] getCap_data() {
		return cap_data;
	}

	public short getCap_data(int index) {
		return cap_data[index];
	}

	public void setCap_data(short[] newValue) {
		cap_data = newValue;
		if (newValue != null && newValue.length > cap_cnt)
			cap_cnt = newValue.length;
		present(44);
	}

	public void setCap_data(int index, short newValue) {
		cap_data[index] = newValue;
	}

	public int getNew_cnt() {
		return new_cnt;
	}

	public void setNew_cnt(int newValue) {
		new_cnt = newValue;
		present(45);
	}

	public short[] getNew_data() {
		return new_data;
	}

	public short getNew_data(int index) {
		return new_data[index];
	}

	public void setNew_data(short[] newValue) {
		new_data = newValue;
		if (newValue != null && newValue.length > new_cnt)
			new_cnt = newValue.length;
		present(46);
	}

	public void setNew_data(int index, short newValue) {
		new_data[index] = newValue;
	}

	public int getPat_cnt() {
		return pat_cnt;
	}

	public void setPat_cnt(int newValue) {
		pat_cnt = newValue;
		present(47);
	}

	public long[] getPat_num() {
		return pat_num;
	}

	public long getPat_num(int index) {
		return pat_num[index];
	}

	public void setPat_num(long[] newValue) {
		pat_num = newValue;
		if (newValue != null && newValue.length > pat_cnt)
			pat_cnt = newValue.length;
		present(48);
	}

	public void setPat_num(int index, long newValue) {
		pat_num[index] = newValue;
	}

	public int getBpos_cnt() {
		return bpos_cnt;
	}

	public void setBpos_cnt(int newValue) {
		bpos_cnt = newValue;
		present(49);
	}

	public long[] getBit_pos() {
		return bit_pos;
	}

	public long getBit_pos(int index) {
		return bit_pos[index];
	}

	public void setBit_pos(long[] newValue) {
		bit_pos = newValue;
		if (newValue != null && newValue.length > bpos_cnt)
			bpos_cnt = newValue.length;
		present(50);
	}

	public void setBit_pos(int index, long newValue) {
		bit_pos[index] = newValue;
	}

	public int getUsr1_cnt() {
		return usr1_cnt;
	}

	public void setUsr1_cnt(int newValue) {
		usr1_cnt = newValue;
		present(51);
	}

	public long[] getUsr1() {
		return usr1;
	}

	public long getUsr1(int index) {
		return usr1[index];
	}

	public void setUsr1(long[] newValue) {
		usr1 = newValue;
		if (newValue != null && newValue.length > usr1_cnt)
			usr1_cnt = newValue.length;
		present(52);
	}

	public void setUsr1(int index, long newValue) {
		usr1[index] = newValue;
	}

	public int getUsr2_cnt() {
		return usr2_cnt;
	}

	public void setUsr2_cnt(int newValue) {
		usr2_cnt = newValue;
		present(53);
	}

	public long[] getUsr2() {
		return usr2;
	}

	public long getUsr2(int index) {
		return usr2[index];
	}

	public void setUsr2(long[] newValue) {
		usr2 = newValue;
		if (newValue != null && newValue.length > usr2_cnt)
			usr2_cnt = newValue.length;
		present(54);
	}

	public void setUsr2(int index, long newValue) {
		usr2[index] = newValue;
	}

	public int getUsr3_cnt() {
		return usr3_cnt;
	}

	public void setUsr3_cnt(int newValue) {
		usr3_cnt = newValue;
		present(55);
	}

	public long[] getUsr3() {
		return usr3;
	}

	public long getUsr3(int index) {
		return usr3[index];
	}

	public void setUsr3(long[] newValue) {
		usr3 = newValue;
		if (newValue != null && newValue.length > usr3_cnt)
			usr3_cnt = newValue.length;
		present(56);
	}

	public void setUsr3(int index, long newValue) {
		usr3[index] = newValue;
	}

	public int getTxt_cnt() {
		return txt_cnt;
	}

	public void setTxt_cnt(int newValue) {
		txt_cnt = newValue;
		present(57);
	}

	public String[] getUser_txt() {
		return user_txt;
	}

	public String getUser_txt(int index) {
		return user_txt[index];
	}

	public void setUser_txt(String[] newValue) {
		user_txt = newValue;
		if (newValue != null && newValue.length > txt_cnt)
			txt_cnt = newValue.length;
		present(58);
	}

	public void setUser_txt(int index, String newValue) {
		user_txt[index] = newValue;
	}

	// TestResult: a scan result has no numeric values

	public int getResultCount() {
		// A scan result carries no numeric values, so there is nothing for callers to index.
		return 0;
	}

	public float getResultN(int index) {
		// Throws for every index, in line with a result count of zero.
		throw new ArrayIndexOutOfBoundsException(index);
	}

	public String getResultString() {
		// The checks run in priority order. An invalid complete result gives the empty string even
		// when the fail flag is set. Otherwise an invalid fail flag gives "Invalid", a failed test
		// gives "0" and a passed test gives "1".
		if (isCompleteResultNotValid())
			return "";
		if (isTestFailedInvalid())
			return "Invalid";
		return isTestFailed() ? "0" : "1";
	}

	/** "pass" or "fail" set the fail flag. */
	public void setResultString(String resultString) {
		// Matching ignores case, so "PASS" and "Fail" also work. Any other text, including null,
		// leaves the fail flag as it was.
		if ("pass".equalsIgnoreCase(resultString))
			setTestFailed(false);
		else if ("fail".equalsIgnoreCase(resultString))
			setTestFailed(true);
	}

	@Override
	public int compareTo(TestResult other) {
		// A null argument returns -1, so this record sorts before null. Otherwise the order is
		// plain text order of the two toString results, and equal strings give 0.
		if (other == null)
			return -1;
		return toString().compareTo(other.toString());
	}

	// DataRecord

	private static String[] readFixedStrings(ByteBuffer bb, int count, int size) {
		// Reads count strings, each size characters long, in sequence. A count of 0 gives an empty
		// array, not null.
		String[] values = new String[count];
		for (int i = 0; i < count; i++)
			values[i] = FieldReader.readFixedLengthString(bb, size);
		return values;
	}

	private static void writeFixedStrings(ByteBuffer bb, int count, int size, String[] values) {
		// Always writes count entries. When the array is null or shorter than count, null is
		// passed for the missing entries, so the written field still has count fixed-size slots.
		for (int i = 0; i < count; i++)
			FieldReader.writeFixedLengthString(bb, values != null && i < values.length ? values[i] : null, size);
	}

	@Override
	protected int getFieldTotal() {
		// Must equal the number of cases in readField, writeField and clearFields, which run from
		// 0 to 58.
		return 59;
	}

	@Override
	protected void readField(int index, ByteBuffer bb) {
		// Cases read lengths and widths from fields decoded earlier, so the cases must run in
		// ascending order. For example, case 36 takes cyco_cnt from case 35 and its width from
		// cyc_size in case 22. An index outside 0 to 58 matches no case and reads nothing.
		switch (index) {
		case 0: cont_flg = FieldReader.readUnsignedByte(bb); break;
		case 1: test_num = FieldReader.readUnsignedInt(bb); break;
		case 2: head_num = FieldReader.readUnsignedByte(bb); break;
		case 3: site_num = FieldReader.readUnsignedByte(bb); break;
		case 4: psr_ref = FieldReader.readUnsignedShort(bb); break;
		case 5: test_flg = FieldReader.readUnsignedByte(bb); break;
		case 6: log_typ = FieldReader.readVariableLengthString(bb); break;
		case 7: test_txt = FieldReader.readVariableLengthString(bb); break;
		case 8: alarm_id = FieldReader.readVariableLengthString(bb); break;
		case 9: prog_txt = FieldReader.readVariableLengthString(bb); break;
		case 10: rslt_txt = FieldReader.readVariableLengthString(bb); break;
		case 11: z_val = FieldReader.readUnsignedByte(bb); break;
		case 12: fmu_flg = FieldReader.readUnsignedByte(bb); break;
		case 13: mask_map = FieldReader.readVariableLengthBitArray(bb, 2); break;
		case 14: fal_map = FieldReader.readVariableLengthBitArray(bb, 2); break;
		case 15: cyc_cnt = FieldReader.readUnsignedLong(bb); break;
		case 16: totf_cnt = FieldReader.readUnsignedInt(bb); break;
		case 17: totl_cnt = FieldReader.readUnsignedInt(bb); break;
		case 18: cyc_base = FieldReader.readUnsignedLong(bb); break;
		case 19: bit_base = FieldReader.readUnsignedInt(bb); break;
		case 20: cond_cnt = FieldReader.readUnsignedShort(bb); break;
		case 21: lim_cnt = FieldReader.readUnsignedShort(bb); break;
		case 22: cyc_size = FieldReader.readUnsignedByte(bb); break;
		case 23: pmr_size = FieldReader.readUnsignedByte(bb); break;
		case 24: chn_size = FieldReader.readUnsignedByte(bb); break;
		case 25: pat_size = FieldReader.readUnsignedByte(bb); break;
		case 26: bit_size = FieldReader.readUnsignedByte(bb); break;
		case 27: u1_size = FieldReader.readUnsignedByte(bb); break;
		case 28: u2_size = FieldReader.readUnsignedByte(bb); break;
		case 29: u3_size = FieldReader.readUnsignedByte(bb); break;
		case 30: utx_size = FieldReader.readUnsignedByte(bb); break;
		case 31: cap_bgn = FieldReader.readUnsignedShort(bb); break;
		// lim_indx and lim_spec are both read with the lim_cnt from case 21.
		case 32: lim_indx = FieldReader.readUnsignedShortArray(bb, lim_cnt); break;
		case 33: lim_spec = FieldReader.readUnsignedIntArray(bb, lim_cnt); break;
		case 34: cond_lst = FieldReader.readVariableLengthStringArray(bb, cond_cnt); break;
		case 35: cyco_cnt = FieldReader.readUnsignedShort(bb); break;
		case 36: cyc_ofst = FieldReader.readVariableSizeNumberArray(bb, cyco_cnt, cyc_size); break;
		case 37: pmr_cnt = FieldReader.readUnsignedShort(bb); break;
		case 38: pmr_indx = FieldReader.readVariableSizeNumberArray(bb, pmr_cnt, pmr_size); break;
		case 39: chn_cnt = FieldReader.readUnsignedShort(bb); break;
		case 40: chn_num = FieldReader.readVariableSizeNumberArray(bb, chn_cnt, chn_size); break;
		case 41: exp_cnt = FieldReader.readUnsignedShort(bb); break;
		case 42: exp_data = FieldReader.readUnsignedByteArray(bb, exp_cnt); break;
		case 43: cap_cnt = FieldReader.readUnsignedShort(bb); break;
		case 44: cap_data = FieldReader.readUnsignedByteArray(bb, cap_cnt); break;
		case 45: new_cnt = FieldReader.readUnsignedShort(bb); break;
		case 46: new_data = FieldReader.readUnsignedByteArray(bb, new_cnt); break;
		case 47: pat_cnt = FieldReader.readUnsignedShort(bb); break;
		case 48: pat_num = FieldReader.readVariableSizeNumberArray(bb, pat_cnt, pat_size); break;
		case 49: bpos_cnt = FieldReader.readUnsignedShort(bb); break;
		case 50: bit_pos = FieldReader.readVariableSizeNumberArray(bb, bpos_cnt, bit_size); break;
		case 51: usr1_cnt = FieldReader.readUnsignedShort(bb); break;
		case 52: usr1 = FieldReader.readVariableSizeNumberArray(bb, usr1_cnt, u1_size); break;
		case 53: usr2_cnt = FieldReader.readUnsignedShort(bb); break;
		case 54: usr2 = FieldReader.readVariableSizeNumberArray(bb, usr2_cnt, u2_size); break;
		case 55: usr3_cnt = FieldReader.readUnsignedShort(bb); break;
		case 56: usr3 = FieldReader.readVariableSizeNumberArray(bb, usr3_cnt, u3_size); break;
		case 57: txt_cnt = FieldReader.readUnsignedShort(bb); break;
		// Each user text is a fixed-length string of utx_size characters, not a length-prefixed
		// one like cond_lst.
		case 58: user_txt = readFixedStrings(bb, txt_cnt, utx_size); break;
		}
	}

	/**
	 * Fields before from keep their values, and a from above 58 clears nothing. Counts are reset
	 * alongside their arrays, so a cleared array always has a count of 0 with it.
	 */
	@Override
	protected void clearFields(int from) {
		// each case falls through, clearing every later field
		switch (from) {
		case 0: cont_flg = 0;
		case 1: test_num = 0;
		case 2: head_num = 0;
		case 3: site_num = 0;
		case 4: psr_ref = 0;
		case 5: test_flg = 0;
		case 6: log_typ = null;
		case 7: test_txt = null;
		case 8: alarm_id = null;
		case 9: prog_txt = null;
		case 10: rslt_txt = null;
		case 11: z_val = 0;
		case 12: fmu_flg = 0;
		case 13: mask_map = null;
		case 14: fal_map = null;
		case 15: cyc_cnt = null;
		case 16: totf_cnt = 0;
		case 17: totl_cnt = 0;
		case 18: cyc_base = null;
		case 19: bit_base = 0;
		case 20: cond_cnt = 0;
		case 21: lim_cnt = 0;
		case 22: cyc_size = 0;
		case 23: pmr_size = 0;
		case 24: chn_size = 0;
		case 25: pat_size = 0;
		case 26: bit_size = 0;
		case 27: u1_size = 0;
		case 28: u2_size = 0;
		case 29: u3_size = 0;
		case 30: utx_size = 0;
		case 31: cap_bgn = 0;
		case 32: lim_indx = null;
		case 33: lim_spec = null;
		case 34: cond_lst = null;
		case 35: cyco_cnt = 0;
		case 36: cyc_ofst = null;
		case 37: pmr_cnt = 0;
		case 38: pmr_indx = null;
		case 39: chn_cnt = 0;
		case 40: chn_num = null;
		case 41: exp_cnt = 0;
		case 42: exp_data = null;
		case 43: cap_cnt = 0;
		case 44: cap_data = null;
		case 45: new_cnt = 0;
		case 46: new_data = null;
		case 47: pat_cnt = 0;
		case 48: pat_num = null;
		case 49: bpos_cnt = 0;
		case 50: bit_pos = null;
		case 51: usr1_cnt = 0;
		case 52: usr1 = null;
		case 53: usr2_cnt = 0;
		case 54: usr2 = null;
		case 55: usr3_cnt = 0;
		case 56: usr3 = null;
		case 57: txt_cnt = 0;
		case 58: user_txt = null;
		}
	}

	@Override
	protected void writeField(int index, ByteBuffer bb) {
		// Mirrors readField case for case, so bytes written here read back into the same fields.
		switch (index) {
		case 0: FieldReader.writeUnsignedByte(bb, cont_flg); break;
		case 1: FieldReader.writeUnsignedInt(bb, test_num); break;
		case 2: FieldReader.writeUnsignedByte(bb, head_num); break;
		case 3: FieldReader.writeUnsignedByte(bb, site_num); break;
		case 4: FieldReader.writeUnsignedShort(bb, psr_ref); break;
		case 5: FieldReader.writeUnsignedByte(bb, test_flg); break;
		case 6: FieldReader.writeVariableLengthString(bb, log_typ); break;
		case 7: FieldReader.writeVariableLengthString(bb, test_txt); break;
		case 8: FieldReader.writeVariableLengthString(bb, alarm_id); break;
		case 9: FieldReader.writeVariableLengthString(bb, prog_txt); break;
		case 10: FieldReader.writeVariableLengthString(bb, rslt_txt); break;
		case 11: FieldReader.writeUnsignedByte(bb, z_val); break;
		case 12: FieldReader.writeUnsignedByte(bb, fmu_flg); break;
		case 13: FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, mask_map); break;
		case 14: FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, fal_map); break;
		// A null eight-byte count is written as zero, so a record with cyc_cnt or cyc_base never
		// set still writes its full eight bytes.
		case 15: FieldReader.writeUnsignedLong(bb, cyc_cnt == null ? BigInteger.ZERO : cyc_cnt); break;
		case 16: FieldReader.writeUnsignedInt(bb, totf_cnt); break;
		case 17: FieldReader.writeUnsignedInt(bb, totl_cnt); break;
		case 18: FieldReader.writeUnsignedLong(bb, cyc_base == null ? BigInteger.ZERO : cyc_base); break;
		case 19: FieldReader.writeUnsignedInt(bb, bit_base); break;
		case 20: FieldReader.writeUnsignedShort(bb, cond_cnt); break;
		case 21: FieldReader.writeUnsignedShort(bb, lim_cnt); break;
		case 22: FieldReader.writeUnsignedByte(bb, cyc_size); break;
		case 23: FieldReader.writeUnsignedByte(bb, pmr_size); break;
		case 24: FieldReader.writeUnsignedByte(bb, chn_size); break;
		case 25: FieldReader.writeUnsignedByte(bb, pat_size); break;
		case 26: FieldReader.writeUnsignedByte(bb, bit_size); break;
		case 27: FieldReader.writeUnsignedByte(bb, u1_size); break;
		case 28: FieldReader.writeUnsignedByte(bb, u2_size); break;
		case 29: FieldReader.writeUnsignedByte(bb, u3_size); break;
		case 30: FieldReader.writeUnsignedByte(bb, utx_size); break;
		case 31: FieldReader.writeUnsignedShort(bb, cap_bgn); break;
		// Each array is passed through fit with the count already written in an earlier case, so
		// the number of elements matches that count field.
		case 32: FieldReader.writeUnsignedShortArray(bb, lim_cnt, fit(lim_indx, lim_cnt)); break;
		case 33: FieldReader.writeUnsignedIntArray(bb, lim_cnt, fit(lim_spec, lim_cnt)); break;
		case 34: FieldReader.writeVariableLengthStringArray(bb, cond_cnt, cond_lst); break;
		case 35: FieldReader.writeUnsignedShort(bb, cyco_cnt); break;
		case 36: FieldReader.writeVariableSizeNumberArray(bb, cyco_cnt, cyc_size, fit(cyc_ofst, cyco_cnt)); break;
		case 37: FieldReader.writeUnsignedShort(bb, pmr_cnt); break;
		case 38: FieldReader.writeVariableSizeNumberArray(bb, pmr_cnt, pmr_size, fit(pmr_indx, pmr_cnt)); break;
		case 39: FieldReader.writeUnsignedShort(bb, chn_cnt); break;
		case 40: FieldReader.writeVariableSizeNumberArray(bb, chn_cnt, chn_size, fit(chn_num, chn_cnt)); break;
		case 41: FieldReader.writeUnsignedShort(bb, exp_cnt); break;
		case 42: FieldReader.writeUnsignedByteArray(bb, exp_cnt, fit(exp_data, exp_cnt)); break;
		case 43: FieldReader.writeUnsignedShort(bb, cap_cnt); break;
		case 44: FieldReader.writeUnsignedByteArray(bb, cap_cnt, fit(cap_data, cap_cnt)); break;
		case 45: FieldReader.writeUnsignedShort(bb, new_cnt); break;
		case 46: FieldReader.writeUnsignedByteArray(bb, new_cnt, fit(new_data, new_cnt)); break;
		case 47: FieldReader.writeUnsignedShort(bb, pat_cnt); break;
		case 48: FieldReader.writeVariableSizeNumberArray(bb, pat_cnt, pat_size, fit(pat_num, pat_cnt)); break;
		case 49: FieldReader.writeUnsignedShort(bb, bpos_cnt); break;
		case 50: FieldReader.writeVariableSizeNumberArray(bb, bpos_cnt, bit_size, fit(bit_pos, bpos_cnt)); break;
		case 51: FieldReader.writeUnsignedShort(bb, usr1_cnt); break;
		case 52: FieldReader.writeVariableSizeNumberArray(bb, usr1_cnt, u1_size, fit(usr1, usr1_cnt)); break;
		case 53: FieldReader.writeUnsignedShort(bb, usr2_cnt); break;
		case 54: FieldReader.writeVariableSizeNumberArray(bb, usr2_cnt, u2_size, fit(usr2, usr2_cnt)); break;
		case 55: FieldReader.writeUnsignedShort(bb, usr3_cnt); break;
		case 56: FieldReader.writeVariableSizeNumberArray(bb, usr3_cnt, u3_size, fit(usr3, usr3_cnt)); break;
		case 57: FieldReader.writeUnsignedShort(bb, txt_cnt); break;
		case 58: writeFixedStrings(bb, txt_cnt, utx_size, user_txt); break;
		}
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Only the type and subtype bytes go before the fields here. The two-byte length that
		// StdfReader reads before them is not written by this method.
		bb.put((byte) 15);
		bb.put((byte) 30);
		writeFields(bb);
	}

	public String getRecordType() {
		return recordType;
	}

	@Override
	public String getDescription() {
		// For example, test_num 42 with test_txt "Chain" gives "Scan Test Record 42 Chain". A null
		// or empty text gives "Scan Test Record 42".
		StringBuilder sb = new StringBuilder("Scan Test Record ");
		sb.append(test_num);
		if (test_txt != null && !test_txt.isEmpty())
			sb.append(" ").append(test_txt);
		return sb.toString();
	}

	static {
		// Runs once, when the class is first loaded, so the type is known to DataRecordTypeList
		// before any lookup by name.
		addType();
	}

	public static void addType() {
		// The LinkedHashSet keeps insertion order, so the 59 names follow field indexes 0 to 58.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("cont_flg");
		atts.add("test_num");
		atts.add("head_num");
		atts.add("site_num");
		atts.add("psr_ref");
		atts.add("test_flg");
		atts.add("log_typ");
		atts.add("test_txt");
		atts.add("alarm_id");
		atts.add("prog_txt");
		atts.add("rslt_txt");
		atts.add("z_val");
		atts.add("fmu_flg");
		atts.add("mask_map");
		atts.add("fal_map");
		atts.add("cyc_cnt");
		atts.add("totf_cnt");
		atts.add("totl_cnt");
		atts.add("cyc_base");
		atts.add("bit_base");
		atts.add("cond_cnt");
		atts.add("lim_cnt");
		atts.add("cyc_size");
		atts.add("pmr_size");
		atts.add("chn_size");
		atts.add("pat_size");
		atts.add("bit_size");
		atts.add("u1_size");
		atts.add("u2_size");
		atts.add("u3_size");
		atts.add("utx_size");
		atts.add("cap_bgn");
		atts.add("lim_indx");
		atts.add("lim_spec");
		atts.add("cond_lst");
		atts.add("cyco_cnt");
		atts.add("cyc_ofst");
		atts.add("pmr_cnt");
		atts.add("pmr_indx");
		atts.add("chn_cnt");
		atts.add("chn_num");
		atts.add("exp_cnt");
		atts.add("exp_data");
		atts.add("cap_cnt");
		atts.add("cap_data");
		atts.add("new_cnt");
		atts.add("new_data");
		atts.add("pat_cnt");
		atts.add("pat_num");
		atts.add("bpos_cnt");
		atts.add("bit_pos");
		atts.add("usr1_cnt");
		atts.add("usr1");
		atts.add("usr2_cnt");
		atts.add("usr2");
		atts.add("usr3_cnt");
		atts.add("usr3");
		atts.add("txt_cnt");
		atts.add("user_txt");
		// Maps each of the 15 arrays to the name of its count attribute. lim_indx and lim_spec
		// both map to lim_cnt.
		HashMap<String, String> arrayIndexFields = new HashMap<String, String>(16);
		arrayIndexFields.put("lim_indx", "lim_cnt");
		arrayIndexFields.put("lim_spec", "lim_cnt");
		arrayIndexFields.put("cond_lst", "cond_cnt");
		arrayIndexFields.put("cyc_ofst", "cyco_cnt");
		arrayIndexFields.put("pmr_indx", "pmr_cnt");
		arrayIndexFields.put("chn_num", "chn_cnt");
		arrayIndexFields.put("exp_data", "exp_cnt");
		arrayIndexFields.put("cap_data", "cap_cnt");
		arrayIndexFields.put("new_data", "new_cnt");
		arrayIndexFields.put("pat_num", "pat_cnt");
		arrayIndexFields.put("bit_pos", "bpos_cnt");
		arrayIndexFields.put("usr1", "usr1_cnt");
		arrayIndexFields.put("usr2", "usr2_cnt");
		arrayIndexFields.put("usr3", "usr3_cnt");
		arrayIndexFields.put("user_txt", "txt_cnt");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(STR.class, "STR", "Scan Test Record",
						"spry.ui.stdf.CreateSTR", atts, arrayIndexFields));
	}
}

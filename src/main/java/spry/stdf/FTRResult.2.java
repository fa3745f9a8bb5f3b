package spry.stdf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.AbstractLightweightTestResult;
import spry.model.DataHolder;
import spry.model.Pin;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FieldReader;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * Functional test result that keeps the two flag bytes in memory and loads the remaining FTR
 * fields into details only when one of them is first needed, either from a full FTR or from
 * cacheTable using detailOffset and detailLength.
 */
public class FTRResult extends AbstractLightweightTestResult implements TestResult, DataRecord, TesterHeadSiteHolder {

	/**
	 * Order of the names that getValueNames reports; getValue also answers "Test_Head" and
	 * "Test_Site", which are not listed here.
	 */
	public static List<String> valueNames = Arrays.asList("Test#", "Test_Name", "Test Condition", "Passed");

	private static final long serialVersionUID = 1L;
	
	private short test_flg;									/* 3	U*1	Bit encoded */
	private short opt_flag;									/* 4	1	U*1 Bit encoded */
	
	private transient FunctionalTest test;
	
	/**
	 * -1 and 0 mean no location was given; the lazy constructor sets both, and the FTR constructor
	 * fills details directly instead.
	 */
	private long detailOffset = -1;
	private short detailLength = 0;
	
	private FTRDetails details = null;

	/**
	 * Needed only while details is still null, because getDetails reads through it.
	 */
	private transient FTRTable cacheTable = null;

	private transient TestConditionSet testCondition;

	static {
		// Registers the type when the class loads, so FTR's type must already be in
		// DataRecordTypeList by then.
		addType();
	}
	
	public FTRResult() {
		super();
	}
	
	/**
	 * Copies every detail field at once, so this result never needs a cache table. TIME_SET and
	 * TEST_TXT are not copied because they are read from the test.
	 */
	public FTRResult(FunctionalTest test, FTR ftr) {
		super();
		
		this.test = test;
		partInsertion = ftr.getPart();

		test_flg = ftr.getTest_flg();							
		opt_flag = ftr.getOpt_flag();			
		
		// populate details
		details = new FTRDetails();
		details.rel_vadr = ftr.getRel_vadr();
		details.rtn_indx = ftr.getRtn_indx();
		details.rslt_txt = ftr.getRslt_txt();
		details.vect_nam = ftr.getVect_nam();
		
		details.spin_map = ftr.getSpin_map();
		details.prog_txt = ftr.getProg_txt();
		details.op_code = ftr.getOp_code();
		details.pgm_icnt = ftr.getPgm_icnt();
		details.rtn_stat = ftr.getRtn_stat();
		details.patg_num = ftr.getPatg_num();
		details.cycl_cnt = ftr.getCycl_cnt();
		details.vect_off = ftr.getVect_off();
		details.pgm_stat = ftr.getPgm_stat();
		details.alarm_id = ftr.getAlarm_id();
		details.pgm_indx = ftr.getPgm_indx();
		details.rtn_icnt = ftr.getRtn_icnt();
		details.yfail_ad = ftr.getYfail_ad();
		details.xfail_ad = ftr.getXfail_ad();
		details.fail_pin = ftr.getFail_pin();
		details.rept_cnt = ftr.getRept_cnt();
		details.num_fail = ftr.getNum_fail();
		
		recordNumber = ftr.getRecordNumber();
		
		setSourceFile(ftr.getSourceFile());
	}
	
	/**
	 * Lazy form: details stays null until first access, so table must be non-null if any detail
	 * getter or setter is called.
	 */
	public FTRResult(PartInsertion part, FunctionalTest test, int recordNumber, short test_flg, short opt_flag, long detailOffset, short detailLength, TestConditionSet condition, FTRTable table) {
		super();
		
		this.test = test;

		this.test_flg = test_flg;		
		this.opt_flag = opt_flag;
		
		partInsertion = part;
		this.recordNumber = recordNumber;
		cacheTable = table;

		this.detailOffset = detailOffset;
		// A negative offset is only reported; it is still stored and later passed to readDetails.
		if (detailOffset < 0) System.err.println("in record " + recordNumber + ", detail offset is " + detailOffset);
		this.detailLength = detailLength;
		
		setTestConditionN(0, condition);
	}
	
	@Override
	public TestResult getLightweightCopy() {
		return this;
	}

	/**
	 * Reads the details at most once; later calls keep the cached object, including any changes
	 * the setters made to it.
	 */
	protected void getDetails() {
		if (details != null) {
			// already read
		} else {
			details = cacheTable.readDetails(detailOffset, detailLength);
		}
	}

	/**
	 * Loads the details if needed and fills every FTR field; TIME_SET and TEST_TXT come from the
	 * test, and head and site come from the part.
	 */
	public FTR copyIntoFtr(FTR ftr) {
		ftr.setRel_vadr(getRel_vadr());
		ftr.setTest_flg(getTest_flg());
		ftr.setRtn_indx(getRtn_indx());
		ftr.setRslt_txt(getRslt_txt());
		ftr.setTime_set(getTime_set());
		ftr.setSpin_map(getSpin_map());
		ftr.setTest_txt(getTest_txt());
		ftr.setProg_txt(getProg_txt());
		ftr.setOp_code(getOp_code());
		ftr.setPgm_icnt(getPgm_icnt());
		ftr.setTest_num(getTest_num());
		ftr.setRtn_stat(getRtn_stat());
		ftr.setPatg_num(getPatg_num());
		ftr.setOpt_flag(getOpt_flag());
		ftr.setVect_nam(getVect_nam());
		ftr.setCycl_cnt(getCycl_cnt());
		ftr.setVect_off(getVect_off());
		ftr.setPgm_stat(getPgm_stat());
		ftr.setSite_num(getSite_num());
		ftr.setAlarm_id(getAlarm_id());
		ftr.setPgm_indx(getPgm_indx());
		ftr.setRtn_icnt(getRtn_icnt());
		ftr.setYfail_ad(getYfail_ad());
		ftr.setXfail_ad(getXfail_ad());
		ftr.setFail_pin(getFail_pin());
		ftr.setRept_cnt(getRept_cnt());
		ftr.setNum_fail(getNum_fail());
		ftr.setHead_num(getHead_num());
		ftr.setRecordNumber(getRecordNumber());
		ftr.setTest(test);
		ftr.setPart(partInsertion);
		ftr.setSourceFile(getSourceFile());
		
		return ftr;
	}
	
	public long getRel_vadr() {						/* *1	U*4	Relative vector address */
		if (details == null) getDetails();
		return details.rel_vadr;
	}

	/**
	 * Every detail setter loads the details first, so the new value is written into the loaded
	 * object rather than into a null one.
	 */
	public void setRel_vadr(long newValue) {
		if (details == null) getDetails();
		details.rel_vadr = newValue;
	}
	
	public short getTest_flg() {								/* 3	U*1	Bit encoded */
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}
	
	public int getRtn_indx(int pin) {					/* 21	Kn*2	Ordered array of channel or PMR indices for RTN_RSLT values.   To refer to the pin's channel number, first get the index from RTN_INDX and then use that index to access MPR/TSR of pin channel map.  (See 5.4.6, PMR Indexes,  and 7.8, Pin Channel Map.)  K = RTN_ICNT */
		if (details == null) getDetails();
		return details.rtn_indx[pin];
	}
	
	public int[] getRtn_indx() {
		if (details == null) getDetails();
		return details.rtn_indx;
	}

	public void setRtn_indx(int pin, int newValue) {
		if (details == null) getDetails();
		details.rtn_indx[pin] = newValue;
	}
	
	public void setRtn_indx(int[] newValue) {
		if (details == null) getDetails();
		details.rtn_indx = newValue;
	}
	
	public String getRslt_txt() {					/* 22	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		return details.rslt_txt;
	}

	public void setRslt_txt(String newValue) {					/* 22	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		details.rslt_txt = newValue;
	}
	
	public String getTime_set() {					/* 10	C*n	String.  The leading length byte L is followed by L bytes of text. */
		// Null when there is no test.
		return test == null ? null : test.getTime_set();
	}

	/**
	 * Writes to the test object, so every result of that test sees the new value.
	 */
	public void setTime_set(String newValue) {
		test.setTime_set(newValue);
	}
	
	public BitArray getSpin_map() {								/* 11	Dn*1	Bit array.  Use the method of Appendix A.5 to read 16-bit length followed by that many bits. */
		if (details == null) getDetails();
		return details.spin_map;
	}

	public void setSpin_map(BitArray newValue) {
		if (details == null) getDetails();
		details.spin_map = newValue;
	}

	public String getTest_txt() {				/* 23	C*n	String.  The leading length byte L is followed by L bytes of text. */
		return test == null ? null : test.getTest_txt();
	}

	public String getProg_txt() {			/* 24	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		return details.prog_txt;
	}

	public void setProg_txt(String newValue) {			/* 24	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		details.prog_txt = newValue;
	}
	
	public String getOp_code() {				/* 9	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		return details.op_code;
	}

	public void setOp_code(String newValue) {				/* 9	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		details.op_code = newValue;
	}
	
	public int getPgm_icnt() {			/* 20	2	U*2	Number of programmed state indexes that follow */
		if (details == null) getDetails();
		return details.pgm_icnt;
	}

	public void setPgm_icnt(int newValue) {			/* 20	2	U*2	Number of programmed state indexes that follow */
		if (details == null) getDetails();
		details.pgm_icnt = newValue;
	}

	public long getTest_num() {								/* 5	U*4	Test number */
		// 0 when there is no test.
		return test == null ? 0L : test.getTest_num();
	}
	
	public short getRtn_stat(int status) {							/* 19	Kn*1	Ordered array of return status nibbles.... Unused nibbles have the same value as a previous nibble (and may be omitted), so the filler byte at the end is a single hex 0.  K = RTN_ICNT */
		if (details == null) getDetails();
		return details.rtn_stat[status];
	}
	
	public short[] getRtn_stat() {
		if (details == null) getDetails();
		return details.rtn_stat;
	}

	public void setRtn_stat(int status, short newValue) {
		if (details == null) getDetails();
		details.rtn_stat[status] = newValue;
	}
	
	public void setRtn_stat(short[] newValue) {
		if (details == null) getDetails();
		details.rtn_stat = newValue;
	}
	
	public short getPatg_num() {								/* 17	U*1	Pattern generator number */
		if (details == null) getDetails();
		return details.patg_num;
	}

	public void setPatg_num(short newValue) {								/* 17	U*1	Pattern generator number */
		if (details == null) getDetails();
		details.patg_num = newValue;
	}
	
	public short getOpt_flag() {									/* 4	U*1	Bit encoded */
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
	}
	
	public String getVect_nam() {								/* 13	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		return details.vect_nam;
	}

	public void setVect_nam(String newValue) {								/* 13	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		details.vect_nam = newValue;
	}
	
	public long getCycl_cnt() {									/* 6	U*4	Test cycle count */
		if (details == null) getDetails();
		return details.cycl_cnt;
	}

	public void setCycl_cnt(long newValue) {									/* 6	U*4	Test cycle count */
		if (details == null) getDetails();
		details.cycl_cnt = newValue;
	}
	
	public short getVect_off() {								/* 14	I*2	Offset from the vector address or label defined by VECT_NAM. */
		if (details == null) getDetails();
		return details.vect_off;
	}

	public void setVect_off(short newValue) {								/* 14	I*2	Offset from the vector address or label defined by VECT_NAM. */
		if (details == null) getDetails();
		details.vect_off = newValue;
	}
	
	public short getPgm_stat(int status) {							/* Kn*1	Ordered array of programmed state nibbles.  K = PGM_ICNT */
		if (details == null) getDetails();
		return details.pgm_stat[status];
	}
	
	public short[] getPgm_stat() {
		if (details == null) getDetails();
		return details.pgm_stat;
	}

	public void setPgm_stat(int status, short newValue) {
		if (details == null) getDetails();
		details.pgm_stat[status] = newValue;
	}
	
	public void setPgm_stat(short[] newValue) {
		if (details == null) getDetails();
		details.pgm_stat = newValue;
	}
	
	@Override
	public short getSite_num() {									/* 7	U*1	Site number */
		// -1 when there is no part insertion; the value always comes from the part, which is why
		// setSite_num does nothing.
		if (partInsertion == null) return -1;
		return partInsertion.getSite_num();
	}

	@Override
	public void setSite_num(short newValue) {									/* 7	U*1	Site number */
	}
	
	public String getAlarm_id() {								/* 16	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		return details.alarm_id;
	}

	public void setAlarm_id(String newValue) {								/* 16	C*n	String.  The leading length byte L is followed by L bytes of text. */
		if (details == null) getDetails();
		details.alarm_id = newValue;
	}
	
	public int getPgm_indx(int index) {					/* 18	Kn*2	Programmed state indexes. */
		if (details == null) getDetails();
		return details.pgm_indx[index];
	}
	
	public int[] getPgm_indx() {
		if (details == null) getDetails();
		return details.pgm_indx;
	}

	public void setPgm_indx(int index, int newValue) {
		if (details == null) getDetails();
		details.pgm_indx[index] = newValue;
	}
	
	public void setPgm_indx(int[] newValue) {
		if (details == null) getDetails();
		details.pgm_indx = newValue;
	}
	
	public int getRtn_icnt() {				/* 12	2	U*2	Count (j) of PMR indexes that follow. */
		if (details == null) getDetails();
		return details.rtn_icnt;
	}

	public void setRtn_icnt(int newValue) {				/* 12	2	U*2	Count (j) of PMR indexes that follow. */
		if (details == null) getDetails();
		details.rtn_icnt = newValue;
	}
	
	public int getYfail_ad() {					/* 26	4	I*4	Vector Y address relative to start of pattern. */
		if (details == null) getDetails();
		return details.yfail_ad;
	}

	public void setYfail_ad(int newValue) {					/* 26	4	I*4	Vector Y address relative to start of pattern. */
		if (details == null) getDetails();
		details.yfail_ad = newValue;
	}
	
	public int getXfail_ad() {				/* 27	4	I*4	Vector X address relative to start of pattern. */
		if (details == null) getDetails();
		return details.xfail_ad;
	}

	public void setXfail_ad(int newValue) {				/* 27	4	I*4	Vector X address relative to start of pattern. */
		if (details == null) getDetails();
		details.xfail_ad = newValue;
	}
	
	public BitArray getFail_pin() {								/* 30	Dn*1	Bit array.  Use the method of Appendix A.5 to read 16-bit length followed by that many bits. */
		if (details == null) getDetails();
		return details.fail_pin;
	}

	public void setFail_pin(BitArray newValue) {
		if (details == null) getDetails();
		details.fail_pin = newValue;
	}
	
	public long getRept_cnt() {				/* 28	U*4	Vector repeat count. */
		if (details == null) getDetails();
		return details.rept_cnt;
	}

	public void setRept_cnt(long newValue) {				/* 28	U*4	Vector repeat count. */
		if (details == null) getDetails();
		details.rept_cnt = newValue;
	}
	
	public long getNum_fail() {				/* 29	U*4	Number of pins with 1 or more failures. */
		if (details == null) getDetails();
		return details.num_fail;
	}
	
	public void setNum_fail(long newValue) {				/* 29	U*4	Number of pins with 1 or more failures. */
		if (details == null) getDetails();
		details.num_fail = newValue;
	}
	
	@Override
	public short getHead_num() {									/* 8	U*1	Test head number */
		// -1 when there is no part insertion; setHead_num does nothing for the same reason.
		if (partInsertion == null) return -1;
		return partInsertion.getHead_num();
	}

	@Override
	public void setHead_num(short newValue) {	
	}

	/**
	 * test_flg bits: 0x01 alarm, 0x02 reserved, 0x04 result not reliable, 0x08 timeout, 0x10 not
	 * executed, 0x20 aborted, 0x40 pass/fail not valid, 0x80 failed.
	 */
	public boolean isResultNotReliable() {
		if((test_flg&4)!=0) return(true);
		else return(false);
	}
	
	/**
	 * Each clear mask keeps only the other seven low bits, which also drops anything above bit 7.
	 * For example, 0x84 & 0xFB gives 0x80.
	 */
	public void setResultNotReliable(boolean newValue) {
		if(newValue) test_flg |= 4;
		else test_flg&=0xFB;
	}
	
	/**
	 * opt_flag bits: 0x01, 0x02, 0x04 no low spec, 0x08 no high spec, 0x10 default low limit, 0x20
	 * default high limit, 0x40, 0x80, as named by the accessors below.
	 */
	public boolean isResScalInvalid() {
		if((opt_flag&1)!=0) return(true);
		else return(false);
	}
	
	public void setResScalInvalid(boolean newValue) {
		if(newValue) opt_flag |= 1;
		else opt_flag&=0xFE;
	}
	
	public boolean isUseDefaultHighLimit() {
		if((opt_flag&0x20)!=0) return(true);
		else return(false);
	}
	
	public void setUseDefaultHighLimit(boolean newValue) {
		if(newValue) opt_flag |= 0x20;
		else opt_flag&=0xDF;
	}
	
	public boolean isHiLimHlmScalInvalid() {
		if((opt_flag&0x80)!=0) return(true);
		else return(false);
	}
	
	public void setHiLimHlmScalInvalid(boolean newValue) {
		if(newValue) opt_flag |= 0x80;
		else opt_flag&=0x7F;
	}
	
	public boolean isReserved() {
		if((test_flg&2)!=0) return(true);
		else return(false);
	}
	
	public void setReserved(boolean newValue) {
		if(newValue) test_flg |= 2;
		else test_flg&=0xFD;
	}
	
	public boolean isAlarm() {		
		if((test_flg&1)!=0) return(true);
		else return(false);
	}
	
	public void setAlarm(boolean newValue) {
		if(newValue) test_flg |= 1;
		else test_flg&=0xFE;
	}
	
	@Override
	public boolean isTestNotExecuted() {		
		if((test_flg&0x10)!=0) return(true);
		else return(false);
	}
	
	public void setTestNotExecuted(boolean newValue) {
		if(newValue) test_flg |= 0x10;
		else test_flg&=0xEF;
	}
	
	public boolean isNoLowSpec() {		
		if((opt_flag&4)!=0) return(true);
		else return(false);
	}
	
	public void setNoLowSpec(boolean newValue) {
		if(newValue) opt_flag |= 4;
		else opt_flag&=0xFB;
	}
	
	public boolean isNoHighSpec() {		
		if((opt_flag&8)!=0) return(true);
		else return(false);
	}
	
	public void setNoHighSpec(boolean newValue) {
		if(newValue) opt_flag |= 8;
		else opt_flag&=0xF7;
	}
	
	public boolean isTimeout() {		
		if((test_flg&8)!=0) return(true);
		else return(false);
	}
	
	public void setTimeout(boolean newValue) {
		if(newValue) test_flg |= 8;
		else test_flg&=0xF7;
	}
	
	public boolean isPassFailNotValid() {		
		if((test_flg&0x40)!=0) return(true);
		else return(false);
	}
	
	public void setPassFailNotValid(boolean newValue) {
		if(newValue) test_flg |= 0x40;
		else test_flg&=0xBF;
	}

	@Override
	public boolean isFailed() {		
		return isTestFailed();
	}
	@Override
	public boolean isFailedInvalid() {
		return(isTestFailedInvalid());
	}
	
	@Override
	public boolean isTestFailedInvalid() {		
		return(isPassFailNotValid());
	}
	
	@Override
	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}
	
	@Override
	public boolean isTestFailed() {		
		if((test_flg&0x80)!=0) return(true);
		else return(false);
	}
	
	@Override
	public void setTestFailed(boolean newValue) {
		if(newValue) test_flg |= 0x80;
		else test_flg&=0x7F;
	}
	
	public boolean isUseDefaultLoLimit() {		
		if((opt_flag&0x10)!=0) return(true);
		else return(false);
	}
	
	public void setUseDefaultLoLimit(boolean newValue) {
		if(newValue) opt_flag |= 0x10;
		else opt_flag&=0xEF;
	}
	
	public boolean isTestAborted() {		
		if((test_flg&0x20)!=0) return(true);
		else return(false);
	}
	
	public void setTestAborted(boolean newValue) {
		if(newValue) test_flg |= 0x20;
		else test_flg&=0xDF;
	}
	
	public boolean isStartInIncrInInvalid() {
		if((opt_flag&2)!=0) return(true);
		else return(false);
	}
	
	public void setStartInIncrInInvalid(boolean newValue) {
		if(newValue) opt_flag |= 2;
		else opt_flag&=0xFD;
	}

	public boolean isLoLimLlmScalInvalid() {
		if((opt_flag&0x40)!=0) return(true);
		else return(false);
	}
	
	public void setLoLimLlmScalInvalid(boolean newValue) {
		if(newValue) opt_flag |= 0x40;
		else opt_flag&=0xBF;
	}
	
	@Override
	public boolean isCompleteResultNotValid() {
		if(isResultNotReliable()) return(true);
		if(isTimeout()) return(true);
		if(isTestNotExecuted()) return(true);
		if(isTestAborted()) return(true);
		return(false);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Implement the TestResult interface
	
	@Override
	public float getResultValue() {
		// A functional result has no numeric value, so this always throws through getResultN.
		return getResultN(0);
	}

	@Override
	public float getResultN(int res) {
		throw new ArrayIndexOutOfBoundsException();
	}

	@Override
	public int getResultCount() {
		return 0;
	}

	public float[] getResults() {
		return null;
	}

	@Override
	public String getResultString() {
		// The checks run in order: an incomplete result gives "" even when the failed bit is set,
		// and "Invalid" wins over the cycle count option.
		if (isCompleteResultNotValid()) return "";
		if (isTestFailedInvalid()) return "Invalid";
		// With this option on, the string is the cycle count, and compareTo then orders those
		// counts as text. For example, "100" sorts before "20".
		if (NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR")) return Long.toString(getCycl_cnt());
		// A fail gives "0" and a pass gives "1", so failures sort first under compareTo.
		return isTestFailed() ? "0" : "1";
	}
	
	@Override
	public Test getTest() {
		return test;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Setters, most of them ignored
	
	@Override
	public void setPart(PartInsertion part) {
		this.partInsertion = part;
	}

	@Override
	public void setResultN(int res, float value) {
	}

	@Override
	public void setResultCount(int count) {
	}

	/**
	 * The match ignores case. Any other text, including "Invalid", leaves the flags unchanged.
	 */
	@Override
	public void setResultString(String value) {
		// allow change only pass/fail
		if (value.compareToIgnoreCase("pass") == 0) setTestFailed(false);
		else if (value.compareToIgnoreCase("fail") == 0) setTestFailed(true);
		// otherwise ignore
	}
	
	@Override
	public void setTest(Test test) {
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Implement the Comparable interface
	
	@Override
	public int compareTo(TestResult o) {
		// A null argument returns -1, so nulls sort after every result. The comparison uses the
		// display string from toString.
		if (o == null) return -1;
		return toString().compareTo(o.toString());
	}
    
	@Override
	public String toString() {
		return getResultString();
	}
	
	////////////////////////////////////////////////////////////////////////
	// Implement the DataRecord interface
	
	@Override
	public void readRecord(ByteBuffer buffer) {
	}
	
	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
		// STDF record type 15, subtype 20, the FTR header. The fields below follow the STDF FTR
		// layout, and their order must not change.
		byteStream.put((byte)15);
		byteStream.put((byte)20);
		
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(byteStream, getTest_num());					// 5	U*4		Test number										
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(byteStream, getHead_num());					// 8	U*1		Test head number									
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(byteStream, getSite_num());					// 7	U*1		Site number										
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(byteStream, test_flg);						// 3	U*1		1	Bit encoded
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(byteStream, opt_flag);						// 4	U*1		1	Bit encoded
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(byteStream, getCycl_cnt());					// 6	U*4		4	Test cycle count  										
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(byteStream, getRel_vadr());					// *1	U*4		4	Relative vector address
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(byteStream, getRept_cnt());					// 28	U*4		4	Vector repeat count.	
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedInt(byteStream, getNum_fail());					// 29	U*4		4	Number of pins with 1 or more failures.			
		FieldReader.clearLastLengthRead();
		// XFAIL_AD, YFAIL_AD and VECT_OFF are signed, so they are put directly with the buffer's
		// current byte order.
		byteStream.putInt(getXfail_ad());											// 27	I*4		4	Vector X address relative to start of pattern.
		FieldReader.clearLastLengthRead();
		byteStream.putInt(getYfail_ad());											// 26	I*4		4	Vector Y address relative to start of pattern.
		FieldReader.clearLastLengthRead();
		byteStream.putShort(getVect_off());											// 14	I*2		2	Offset from the vector address or label defined by VECT_NAM.
		FieldReader.clearLastLengthRead();
		// RTN_ICNT and PGM_ICNT must not exceed the lengths of their arrays, because the loops
		// below index the arrays up to these counts.
		FieldReader.writeUnsignedShort(byteStream, getRtn_icnt());					// 12	U*2		2	Count (j) of PMR indexes that follow.				
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedShort(byteStream, getPgm_icnt());					// 20	U*2		2	Number of programmed state indexes that follow		
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedShortArray(byteStream, getRtn_icnt(), getRtn_indx());		// 21	Kn*2	K*2	Ordered array of channel or PMR indices for RTN_RSLT values  
		FieldReader.clearLastLengthRead();
		// Status nibbles are packed two per byte; b carries the half-filled byte between calls.
		// For example, 5 nibbles take (5+1)/2 = 3 bytes.
		int index = 0;
		byte b = 0;
		for(index = 0; index < getRtn_icnt(); index ++) {
			b = FieldReader.writeNibble(byteStream, getRtn_stat(index), b, index);
		}
		// Flushes a half-filled last byte when the count is odd.
		FieldReader.finishWritingNibbleArray(index, byteStream, b);
		// Reset so no leftover nibble from RTN_STAT leaks into the PGM_STAT byte.
		b = 0;
		FieldReader.clearLastLengthRead();
		// PGM_INDX is written one value at a time, while RTN_INDX is written as a whole array.
		for(index = 0; index < getPgm_icnt(); index ++) {
			FieldReader.writeUnsignedShort(byteStream, getPgm_indx(index));									// 18	Kn*2	K2*	Ordered array of programmed state indices    	
		}
		FieldReader.clearLastLengthRead();
		for(index = 0; index < getPgm_icnt(); index ++) {
			b = FieldReader.writeNibble(byteStream, getPgm_stat(index), b, index);							// Kn*1	(K+1)/2	Programmed state nibbles
		}
		FieldReader.finishWritingNibbleArray(index, byteStream, b);
		b = 0;

		FieldReader.clearLastLengthRead();
		FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, getFail_pin());					// 30	Dn*1	2+(M+7)/8								Bit array with 16-bit length followed by that many bits
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getVect_nam());											// 13	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getTime_set());											// 10	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getOp_code());											// 9	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getTest_txt());											// 23	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getAlarm_id());											// 16	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getProg_txt());											// 24	C*n		1+n									String with leading length byte		
		FieldReader.clearLastLengthRead();
		FieldReader.writeVariableLengthString(byteStream, getRslt_txt());											// 22	C*n		1+n									String with leading length byte
		FieldReader.clearLastLengthRead();
		FieldReader.writeUnsignedByte(byteStream, getPatg_num());													// 17	U*1		1									Pattern generator number
		FieldReader.clearLastLengthRead();
		FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, getSpin_map());									// 11	Dn*1	2+(P+7)/8								Bit array with 16-bit length followed by that many bits

	}

	@Override
	public String getDescription() {
		// Gives "Test " followed by nothing when there is no test.
		return "Test " + (getTest() == null ? "" : getTest().toString());
	}

	@Override
	public String getRecordType() {
		return "FTR";
	}
	
	public int compareTo(DataRecord o) {
		if (o == null) return -1;
		return toString().compareTo(o.toString());
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getKey(String keyName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String keyName, String value) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return valueNames.iterator();
	}
	
	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		// Throws when the test or part is missing for the names that read them.
		if (valueName.equals("Test#")) return test.getNumber();
		if (valueName.equals("Test_Name")) return test.getName();
		if (valueName.equals("Test Condition")) return testCondition;
		if (valueName.equals("Test_Head")) return partInsertion.getHead_num();
		if (valueName.equals("Test_Site")) return partInsertion.getSite_num();
		if (valueName.equals("Passed")) return !isTestFailed();
		return null;
	}

	@Override
	public void setValue(String valueName, String valueValue) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public List<? extends DataHolder> getSubList(String dropDownName) throws UnsupportedOperationException {
		return null;
	}

	// Only one test condition set is kept; the index is ignored
	@Override
	public TestConditionSet getTestConditionN(int condition) {
		return testCondition;
	}
	
	@Override
	public void setTestConditionN(int condition, TestConditionSet tc) {
		testCondition = tc;
	}
	
	public String getFailedPinIndexes() {
		// Unlike the other detail getters, this one loads only when a table exists and otherwise
		// returns null instead of throwing.
		if (details == null && cacheTable != null) getDetails();
		if (details != null && details.fail_pin != null) {
			List<Integer> failedPins = details.fail_pin.getFailedPins();
			// Comma-joined with no spaces, for example "1,4,9"; an empty pin list gives "".
			return failedPins.stream().map(i -> i.toString()).collect(Collectors.joining(","));
		}
		return null;
	}
	
	public String getFailedPins() {
		if (details == null && cacheTable != null) getDetails();
		if (details != null && details.fail_pin != null) {
			List<Integer> failedPins = details.fail_pin.getFailedPins();
			// "" means the fail map has no bits set; null means there is no fail map at all.
			if (failedPins.size() == 0) return "";
			StringBuilder sb = new StringBuilder();
			Map<Integer, Pin> pinMap = test.getPinMap();
			for(Integer failIndex : failedPins) {
				if (sb.length() > 0) sb.append(", ");
				// First treats the bit position as a pin key. If that fails and the position lies
				// within rtn_indx, it maps the position through rtn_indx. For example, if bit 3 is
				// set and there is no pin 3, rtn_indx[3] = 17 looks up pin 17.
				Pin pin = pinMap.get(failIndex);
				if (pin == null) {
					if (details.rtn_indx.length > failIndex) {
						pin = pinMap.get(details.rtn_indx[failIndex]);
					}
				}
				if (pin != null) {
					sb.append(StringUtils.formatPinName(pin));
				} else {
					// If neither lookup finds a pin, the raw bit position is shown.
					sb.append(failIndex);
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	public void setFailedPins(String s) {
		// ignored
	}
	
	@Override
	public void setTest_txt(String newValue) {
		// Changes the name of the shared test object, which every result of that test sees.
		test.setName(newValue);
	}
	
	/**
	 * Adds the derived attributes to the attribute names from FTR's type and registers this class
	 * under the record name "FTR" as a type that users cannot create.
	 */
	public static void addType() {
		Set<String> atts = DataRecordTypeList.getInstance().getType(FTR.class).getAttributeNames();
		atts.add("failedPins");
		atts.add("failedPinIndexes");
		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");

		Map<String, String> arrayAtts = DataRecordTypeList.getInstance().getType(FTR.class).getArrayIndexAttributes();		
		
		DataRecordType type = new DataRecordType(FTRResult.class, "FTR", "Functional Test Record", "spry.ui.stdf.CreateFTR", atts, arrayAtts);
		type.setUserCreatable(false);
		DataRecordTypeList.getInstance().addType(type);
	}

}

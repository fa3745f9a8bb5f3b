/*
 * Holds one functional test result, keeping the two flag bytes inline and the remaining record
 * fields in an FTRDetails object. The FTR constructor fills those details at once; the table
 * constructor stores only an offset and length, and getDetails reads them from the cache table on
 * first use. Every detail accessor runs that lazy load first, while flag accessors only test bits
 * and never load. Test number, text and time set come from the shared FunctionalTest, and head and
 * site come from the part insertion. writeRecord serializes everything in a fixed field order, and
 * a static block registers the record type when the class initializes.
 */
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

public class FTRResult extends AbstractLightweightTestResult implements TestResult, DataRecord, TesterHeadSiteHolder {
	/**
	 * Names iterated by getValueNames; getValue also answers "Test_Head" and "Test_Site", which
	 * are not in this list.
	 */
	public static List<String> valueNames = Arrays.asList("Test#", "Test_Name", "Test Condition", "Passed");
	

	private static final long serialVersionUID = 1L;

	/**
	 * Flag bits 0 to 7 are read and written by the is/set pairs below; holding them outside
	 * details lets pass/fail checks run without loading details.
	 */
	private short test_flg;
	/**
	 * Option bits 0 to 7, kept inline for the same reason as test_flg.
	 */
	private short opt_flag;

	/**
	 * Shared test that supplies number, text, time set and pin map; transient, so it is null after
	 * deserialization, and then getTest_num returns 0 and getTime_set and getTest_txt return null.
	 */
	private transient FunctionalTest test;

	/**
	 * Position of this record's details in cacheTable; -1 means no position was given.
	 */
	private long detailOffset = -1;
	private short detailLength = 0;

	/**
	 * Null until loaded, except after the FTR constructor, which fills it eagerly; not transient,
	 * so loaded details travel with the serialized object.
	 */
	private FTRDetails details = null;
	/**
	 * Source for lazy loading; it is null when the FTR constructor was used, so getDetails must
	 * not need it in that case.
	 */
	private transient FTRTable cacheTable = null;
	private transient TestConditionSet testCondition;

	static {
		addType();
	}
	
	/**
	 * Leaves test, details and cacheTable null and detailOffset at -1.
	 */
	public FTRResult() {
	}

	/**
	 * Copies flags inline and every detail field into a fresh FTRDetails, so this object never
	 * needs a cache table; test number, text and time set are not copied because they are read
	 * from functionalTest.
	 */
	public FTRResult(FunctionalTest functionalTest, FTR ftr) {
		test = functionalTest;
		partInsertion = ftr.getPart();
		test_flg = ftr.getTest_flg();
		opt_flag = ftr.getOpt_flag();
		details = new FTRDetails();
		details.rel_vadr = ftr.getRel_vadr();
		details.rtn_indx = ftr.getRtn_indx(); // test returns
		details.rslt_txt = ftr.getRslt_txt();
		details.spin_map = ftr.getSpin_map();
		details.prog_txt = ftr.getProg_txt();
		details.op_code = ftr.getOp_code();
		details.pgm_icnt = ftr.getPgm_icnt();
		details.rtn_stat = ftr.getRtn_stat();
		details.patg_num = ftr.getPatg_num();
		details.cycl_cnt = ftr.getCycl_cnt();
		details.vect_off = ftr.getVect_off();
		details.vect_nam = ftr.getVect_nam();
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
	 * Builds a table-backed result: only the location of the details is stored, and reading is
	 * deferred until a detail accessor or writeRecord needs them.
	 */
	public FTRResult(PartInsertion part, FunctionalTest ref, int recordNumber, short testFlag,
			short optFlag, long detailOffset, short detailLength, TestConditionSet tcs, FTRTable table) {
		test = ref;
		test_flg = testFlag;
		opt_flag = optFlag;
		partInsertion = part;

		this.recordNumber = recordNumber;

		cacheTable = table;
		this.detailOffset = detailOffset;
		// A negative offset is reported on standard error but still stored unchanged.
		if (detailOffset < 0) {
			System.err.println("in record " + recordNumber + ", detail offset is " + detailOffset);
		}
		this.detailLength = detailLength;
		
		// This result holds a single condition, stored in the slot read by getTestConditionN.
		setTestConditionN(0, tcs);
	}

	/**
	 * The object is already lightweight, so it returns itself and not a copy.
	 */
	public TestResult getLightweightCopy() {
		return this;
	}

	/**
	 * Reads at most once per object; later calls keep the first FTRDetails, so setters change that
	 * in-memory copy and nothing here writes it back to cacheTable.
	 */
	protected void getDetails() {
		if (details == null) {
			details = cacheTable.readDetails(detailOffset, detailLength);
		}
	}

	/**
	 * Fills the given FTR from this result and returns that same object for chaining; reading
	 * detail getters triggers a load, and head and site come out as -1 when there is no part.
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

	/**
	 * Each detail getter and setter loads details first, so a setter changes one field of the
	 * loaded details without dropping the others.
	 */
	public long getRel_vadr() {
		if (details == null) {
			getDetails();
		}
		return details.rel_vadr;
	}

	public void setRel_vadr(long newValue) {
		if (details == null) {
			getDetails();
		}
		details.rel_vadr = newValue;
	}

	public short getTest_flg() {
		return test_flg;
	}

	public void setTest_flg(short newValue) {
		test_flg = newValue;
	}

	/**
	 * The index must lie within rtn_indx; Java array bounds checks reject anything else.
	 */
	public int getRtn_indx(int index) {
		if (details == null) {
			getDetails();
		}
		return details.rtn_indx[index];
	}

	public int [] getRtn_indx() {
		if (details == null) {
			getDetails();
		}
		return details.rtn_indx;
	}

	public void setRtn_indx(int index,int newValue) {
		if (details == null) {
			getDetails();
		}
		details.rtn_indx[index] = newValue;
	}

	/**
	 * Replaces the whole array without touching rtn_icnt; writeRecord uses rtn_icnt as the element
	 * count, so keep the two consistent.
	 */
	public void setRtn_indx(int [] newValue) {
		if (details == null) {
			getDetails();
		}
		details.rtn_indx = newValue;
	}

	public String getRslt_txt() {
		if (details == null) {
			getDetails();
		}
		return details.rslt_txt;
	}

	public void setRslt_txt(String newValue) {
		if (details == null) {
			getDetails();
		}
		details.rslt_txt = newValue;
	}

	/**
	 * The time set belongs to the test and is shared by all of its results.
	 */
	public String getTime_set() {  
		return test == null ? null : test.getTime_set();
	}

	/**
	 * Writes through to the shared test, so every result of that test sees the new value; test
	 * must be non-null.
	 */
	public void setTime_set(String newValue) {
		test.setTime_set(newValue);
	}

	public BitArray getSpin_map() {
		if (details == null) {
			getDetails();
		}
		return details.spin_map;
	}

	public void setSpin_map(BitArray newValue) {
		if (details == null) {
			getDetails();
		}
		details.spin_map = newValue;
	}

	public String getTest_txt() {  
		return test == null ? null : test.getTest_txt();
	}

	public String getProg_txt() {
		if (details == null) {
			getDetails();
		}
		return details.prog_txt;
	}

	public void setProg_txt(String newValue) {
		if (details == null) {
			getDetails();
		}
		details.prog_txt = newValue;
	}

	public String getOp_code() {
		if (details == null) {
			getDetails();
		}
		return details.op_code;
	}

	public void setOp_code(String newValue) {
		if (details == null) {
			getDetails();
		}
		details.op_code = newValue;
	}

	public int getPgm_icnt() {
		if (details == null) {
			getDetails();
		}
		return details.pgm_icnt;
	}

	public void setPgm_icnt(int newValue) {
		if (details == null) {
			getDetails();
		}
		details.pgm_icnt = newValue;
	}

	/**
	 * Returns 0 when no test is attached.
	 */
	public long getTest_num() {
		return test == null ? 0 : test.getTest_num();
	}

	public short getRtn_stat(int index) {
		if (details == null) {
			getDetails();
		}
		return details.rtn_stat[index];
	}

	public short [] getRtn_stat() {
		if (details == null) {
			getDetails();
		}
		return details.rtn_stat;
	}

	public void setRtn_stat(int index,short newValue) {
		if (details == null) {
			getDetails();
		}
		details.rtn_stat[index] = newValue;
	}

	public void setRtn_stat(short [] newValue) {
		if (details == null) {
			getDetails();
		}
		details.rtn_stat = newValue;
	}

	public short getPatg_num() {
		if (details == null) {
			getDetails();
		}
		return details.patg_num;
	}

	public void setPatg_num(short newValue) {
		if (details == null) {
			getDetails();
		}
		details.patg_num = newValue;
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short newValue) {
		opt_flag = newValue;
	}

	public String getVect_nam() {
		if (details == null) {
			getDetails();
		}
		return details.vect_nam;
	}

	public void setVect_nam(String newValue) {
		if (details == null) {
			getDetails();
		}
		details.vect_nam = newValue;
	}

	public long getCycl_cnt() {
		if (details == null) {
			getDetails();
		}
		return details.cycl_cnt;
	}

	public void setCycl_cnt(long newValue) {
		if (details == null) {
			getDetails();
		}
		details.cycl_cnt = newValue;
	}

	public short getVect_off() {
		if (details == null) {
			getDetails();
		}
		return details.vect_off;
	}

	public void setVect_off(short newValue) {
		if (details == null) {
			getDetails();
		}
		details.vect_off = newValue;
	}

	public short getPgm_stat(int index) {
		if (details == null) {
			getDetails();
		}
		return details.pgm_stat[index];
	}

	public short [] getPgm_stat() {
		if (details == null) {
			getDetails();
		}
		return details.pgm_stat;
	}

	public void setPgm_stat(int index,short newValue) {
		if (details == null) {
			getDetails();
		}
		details.pgm_stat[index] = newValue;
	}

	public void setPgm_stat(short [] newValue) {
		if (details == null) {
			getDetails();
		}
		details.pgm_stat = newValue;
	}

	/**
	 * Site is read from the part insertion; -1 means no part.
	 */
	public short getSite_num() {
		if (partInsertion == null) {
			return -1;
		}
		return partInsertion.getSite_num();
	}
	
	/**
	 * Does nothing, because the site is always derived from the part.
	 */
	public void setSite_num(short newValue) {
	}
	
	public String getAlarm_id() {
		if (details == null) {
			getDetails();
		}
		return details.alarm_id;
	}

	public void setAlarm_id(String newValue) {
		if (details == null) {
			getDetails();
		}
		details.alarm_id = newValue;
	}

	public int getPgm_indx(int index) {
		if (details == null) {
			getDetails();
		}
		return details.pgm_indx[index];
	}

	public int [] getPgm_indx() {
		if (details == null) {
			getDetails();
		}
		return details.pgm_indx;
	}

	public void setPgm_indx(int index,int newValue) {
		if (details == null) {
			getDetails();
		}
		details.pgm_indx[index] = newValue;
	}

	public void setPgm_indx(int [] newValue) {
		if (details == null) {
			getDetails();
		}
		details.pgm_indx = newValue;
	}

	/**
	 * rtn_icnt sets the loop count for writing rtn_stat and the length written for rtn_indx, so
	 * both arrays need at least this many entries.
	 */
	public int getRtn_icnt() {
		if (details == null) {
			getDetails();
		}
		return details.rtn_icnt;
	}

	public void setRtn_icnt(int newValue) {
		if (details == null) {
			getDetails();
		}
		details.rtn_icnt = newValue;
	}

	public int getYfail_ad() {
		if (details == null) {
			getDetails();
		}
		return details.yfail_ad;
	}
	
	public void setYfail_ad(int newValue) {
		if (details == null) {
			getDetails();
		}
		details.yfail_ad = newValue;
	}
	
	public int getXfail_ad() {
		if (details == null) {
			getDetails();
		}
		return details.xfail_ad;
	}
	
	public void setXfail_ad(int newValue) {
		if (details == null) {
			getDetails();
		}
		details.xfail_ad = newValue;
	}
	
	public BitArray getFail_pin() {
		if (details == null) {
			getDetails();
		}
		return details.fail_pin;
	}

	public void setFail_pin(BitArray newValue) {
		if (details == null) {
			getDetails();
		}
		details.fail_pin = newValue;
	}

	public long getRept_cnt() {
		if (details == null) {
			getDetails();
		}
		return details.rept_cnt;
	}

	public void setRept_cnt(long newValue) {
		if (details == null) {
			getDetails();
		}
		details.rept_cnt = newValue;
	}

	public long getNum_fail() {
		if (details == null) {
			getDetails();
		}
		return details.num_fail;
	}

	public void setNum_fail(long newValue) {
		if (details == null) {
			getDetails();
		}
		details.num_fail = newValue;
	}

	/**
	 * Head is read from the part insertion; -1 means no part.
	 */
	public short getHead_num() {
		if (partInsertion == null) {
			return -1;
		}
		return partInsertion.getHead_num();
	}
	
	/**
	 * Does nothing, because the head is always derived from the part.
	 */
	public void setHead_num(short newValue) {
	}
	
	/**
	 * Tests bit 2 of test_flg.
	 */
	public boolean isResultNotReliable() {
		return 0 != (test_flg & (1 << 2));
	}

	/**
	 * Set/Unset Result Not Reliable
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setResultNotReliable(boolean newValue) {
		// Clearing masks with the complement ANDed with 0xff, which also zeroes bits 8 and up; for
		// example 0x0104 becomes 0x0000, while setting leaves the upper bits alone. Every clearing
		// setter below behaves the same way.
		if (newValue)
			test_flg |= (1 << 2);
		else
			test_flg &= ~(1 << 2) & 0xff;
	}

	/**
	 * Tests bit 0 of opt_flag.
	 */
	public boolean isResScalInvalid() {
		return 0 != (opt_flag & (1 << 0));
	}

	/**
	 * Set/Unset Result Scale Factor Invalid field
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setResScalInvalid(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 0);
		else
			opt_flag &= ~(1 << 0) & 0xff;
	}

	public boolean isUseDefaultHighLimit() {
		return 0 != (opt_flag & (1 << 5));
	}

	/**
	 * Set/Unset Default when using the High Limit feature of the test.
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setUseDefaultHighLimit(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 5);
		else
			opt_flag &= ~(1 << 5) & 0xff;
	}

	public boolean isHiLimHlmScalInvalid() {
		return 0 != (opt_flag & (1 << 7));
	}

	/**
	 * Set/Unset Invalid when using the High Limit feature of the test.
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setHiLimHlmScalInvalid(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 7);
		else
			opt_flag &= ~(1 << 7) & 0xff;
	}

	public boolean isReserved() {
		return 0 != (test_flg & (1 << 1));
	}

	/**
	 * Set/Unset reserved
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setReserved(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 1);
		else
			test_flg &= ~(1 << 1) & 0xff;
	}

	/**
	 * Tests bit 0 of test_flg.
	 */
	public boolean isAlarm() {
		return 0 != (test_flg & (1 << 0));
	}

	/**
	 * Set/Unset alarm
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setAlarm(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 0);
		else
			test_flg &= ~(1 << 0) & 0xff;
	}

	public boolean isTestNotExecuted() {
		return 0 != (test_flg & (1 << 4));
	}

	/**
	 * Set/Unset test not executed
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setTestNotExecuted(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 4);
		else
			test_flg &= ~(1 << 4) & 0xff;
	}

	public boolean isNoLowSpec() {
		return 0 != (opt_flag & (1 << 2));
	}

	/**
	 * Set/Unset No Low Spec
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setNoLowSpec(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 2);
		else
			opt_flag &= ~(1 << 2) & 0xff;
	}

	public boolean isNoHighSpec() {
		return 0 != (opt_flag & (1 << 3));
	}

	/**
	 * Set/Unset No High Spec
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setNoHighSpec(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 3);
		else
			opt_flag &= ~(1 << 3) & 0xff;
	}

	public boolean isTimeout() {
		return 0 != (test_flg & (1 << 3));
	}

	/**
	 * Set/Unset timeout
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setTimeout(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 3);
		else
			test_flg &= ~(1 << 3) & 0xff;
	}

	public boolean isPassFailNotValid() {
		return 0 != (test_flg & (1 << 6));
	}

	/**
	 * Set/Unset pass/fail flag invalid
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setPassFailNotValid(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 6);
		else
			test_flg &= ~(1 << 6) & 0xff;
	}

	/**
	 * isFailed, isTestFailed and bit 7 all give the same answer; isFailedInvalid follows bit 6.
	 */
	public boolean isFailed() {
		return isTestFailed();
	}

	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}
	
	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}
	
	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}
	
	/**
	 * Tests bit 7 of test_flg, which is the failed bit.
	 */
	public boolean isTestFailed() {
		return 0 != (test_flg & (1 << 7));
	}

	/**
	 * Set/Unset test failed
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setTestFailed(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 7);
		else
			test_flg &= ~(1 << 7) & 0xff;
	}

	public boolean isUseDefaultLoLimit() {
		return 0 != (opt_flag & (1 << 4));
	}

	/**
	 * Set/Unset Default when using the Low Limit feature of the test.
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setUseDefaultLoLimit(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 4);
		else
			opt_flag &= ~(1 << 4) & 0xff;
	}

	public boolean isTestAborted() {
		return 0 != (test_flg & (1 << 5));
	}

	/**
	 * Set/Unset aborted
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setTestAborted(boolean newValue) {
		if (newValue)
			test_flg |= (1 << 5);
		else
			test_flg &= ~(1 << 5) & 0xff;
	}

	public boolean isStartInIncrInInvalid() {
		return 0 != (opt_flag & (1 << 1));
	}

	/**
	 * Set/Unset start y/x invalid
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setStartInIncrInInvalid(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 1);
		else
			opt_flag &= ~(1 << 1) & 0xff;
	}

	public boolean isLoLimLlmScalInvalid() {
		return 0 != (opt_flag & (1 << 6));
	}

	/**
	 * Set/Unset Invalid when using the Low Limit feature of the test.
	 *
	 *  @param newValue true(set).  false(unset)
	 */
	public void setLoLimLlmScalInvalid(boolean newValue) {
		if (newValue)
			opt_flag |= (1 << 6);
		else
			opt_flag &= ~(1 << 6) & 0xff;
	}

	/**
	 * True if any of test_flg bits 2, 3, 4 or 5 is set; bits 6 and 7 do not count here.
	 */
	public boolean isCompleteResultNotValid() {
		return isResultNotReliable() || isTimeout() || isTestNotExecuted() || isTestAborted();
	}

	
	/**
	 * A functional result holds no numeric values: getResultN always throws, getResultCount is 0
	 * and getResults is null.
	 */
	public float getResultValue() {
		return getResultN(0);
	}
	
	
	public float getResultN(int index) {
		throw new ArrayIndexOutOfBoundsException();
	}

	public int getResultCount() {
		return 0;
	}

	public float [] getResults() {
		return null;
	}

	/**
	 * whether the result is invalid, failed, or passing
	 */
	public String getResultString() {
		// The cases are checked in this order. With test_flg 0x48, timeout bit 3 gives "". With
		// 0xC0, "Invalid" wins over the failed bit 7. With 0x80 and the option off, the result is
		// "0".
		if (isCompleteResultNotValid()) {
			return "";
		}
		else if (isTestFailedInvalid()) {
			return "Invalid";
		}
		else {
			// The option is looked up on every call, so changing it changes later strings,
			// including those seen by toString and compareTo.
			if (NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR")) {
				return Long.toString(getCycl_cnt());
			}
			else {
				return isTestFailed() ? "0" : "1";
			}
		}
	}

	@Override
	public Test getTest() {
		return test;
	}

	@Override
	public void setPart(PartInsertion part) {
		partInsertion = part;
	}

	@Override
	public void setResultN(int index, float result) {
	}

	@Override
	public void setResultCount(int count) {
	}

	@Override
	public void setResultString(String resultString) {
		// Case-insensitive match on "pass" or "fail"; any other text leaves the flags unchanged,
		// and a null argument throws from compareToIgnoreCase.
		if (resultString.compareToIgnoreCase("pass") == 0) {
			setTestFailed(false);
		}
		else if (resultString.compareToIgnoreCase("fail") == 0) {
			setTestFailed(true);
		}
	}

	/**
	 * Does nothing; the test is set only by the constructors.
	 */
	@Override
	public void setTest(Test test) {
	}

	@Override
	public int compareTo(TestResult other) {
		// Orders by result string, so "" comes before "0", then "1", then "Invalid"; a null other
		// makes this result sort first.
		if (other == null) {
			return -1;
		}
		return toString().compareTo(other.toString());
	}

	/**
	 * Returns the result string, which is therefore the sort key for both compareTo methods.
	 */
	public String toString() {
		return getResultString();
	}

	/**
	 * Does nothing; data enters only through the constructors.
	 */
	@Override
	public void readRecord(ByteBuffer bb) {
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
		 // Writes two header bytes and then every field in a fixed order that a reader must match;
		 // all detail getters load details if needed, and FieldReader's last-length state is reset
		 // before each field.
		 byteStream.put((byte)15);
		 byteStream.put((byte)20);
		 byte lastNibble = (byte) 0;
		 int index = 0;
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedInt(byteStream, getTest_num());
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedByte(byteStream,  getHead_num());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedByte(byteStream,  getSite_num());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedByte(byteStream,  test_flg);    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedByte(byteStream,  opt_flag);    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedInt(byteStream,  getCycl_cnt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedInt(byteStream,  getRel_vadr());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedInt(byteStream,  getRept_cnt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedInt(byteStream,  getNum_fail());    
		 FieldReader.clearLastLengthRead();
		 byteStream.putInt(  getXfail_ad());    
		 FieldReader.clearLastLengthRead();
		 byteStream.putInt(  getYfail_ad());    
		 FieldReader.clearLastLengthRead();
		 byteStream.putShort(  getVect_off());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedShort(byteStream,  getRtn_icnt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedShort(byteStream,  getPgm_icnt());    
		 FieldReader.clearLastLengthRead();
		 // rtn_icnt is passed as the count, so only that many entries of rtn_indx are written.
		 FieldReader.writeUnsignedShortArray(byteStream,  getRtn_icnt(), getRtn_indx());    
		 FieldReader.clearLastLengthRead();
		 // Each call passes back the pending half-byte in lastNibble, together with the element
		 // index.
		 for (index = 0; index < getRtn_icnt(); index++) {
			 lastNibble = FieldReader.writeNibble(byteStream, getRtn_stat(index), lastNibble, index);
		 }
		 // index now equals the element count, which is passed in to complete the nibble array.
		 FieldReader.finishWritingNibbleArray(index, byteStream, lastNibble);
		 // Reset so the pgm_stat nibbles do not pick up a half-byte left from rtn_stat.
		 lastNibble = 0;
		 FieldReader.clearLastLengthRead();
		 // pgm_indx entries are written one per loop pass, using pgm_icnt as the count.
		 for (index = 0; index < getPgm_icnt(); index++) {
			 FieldReader.writeUnsignedShort(byteStream,  getPgm_indx(index));
		 }
		 FieldReader.clearLastLengthRead();
		 for (index = 0; index < getPgm_icnt(); index++) {
			 lastNibble = FieldReader.writeNibble(byteStream, getPgm_stat(index), lastNibble, index);
		 }
		 FieldReader.finishWritingNibbleArray(index, byteStream, lastNibble);
		 lastNibble = 0;
		 FieldReader.clearLastLengthRead();
		 // Failing pins are written as a bit array with a two-byte length.
		 FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, getFail_pin());
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getVect_nam());    
		 FieldReader.clearLastLengthRead();
		 // Time set and test text come from the shared test, so they are null when no test is
		 // attached.
		 FieldReader.writeVariableLengthString(byteStream,  getTime_set());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getOp_code());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getTest_txt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getAlarm_id());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getProg_txt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeVariableLengthString(byteStream,  getRslt_txt());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeUnsignedByte(byteStream,  getPatg_num());    
		 FieldReader.clearLastLengthRead();
		 FieldReader.writeTwoByteLengthVariableLengthBitArray(byteStream, getSpin_map());
	}

	@Override
	public String getDescription() {
		// Gives "Test " with nothing after it when no test is attached.
		return "Test " + (getTest() == null ? "" : getTest().toString());
	}

	@Override
	public String getRecordType() {
		return "FTR";
	}
	
	/**
	 * Same ordering as the TestResult comparison: by result string, with a null other placed after
	 * this result.
	 */
	public int compareTo(DataRecord other) {
		if (other == null) {
			return -1;
		}
		return toString().compareTo(other.toString());
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		// The key, parent and sublist lookups all return null, and their setters do nothing.
		return null;
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return valueNames.iterator();
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		// Test# and Test_Name need a non-null test, and Test_Head and Test_Site need a part.
		// Passed is simply the inverse of bit 7, without regard to the invalid flags.
		if (valueName.equals("Test#")) {
			return test.getNumber();
		} else if (valueName.equals("Test_Name")) {
			return test.getName();
		} else if (valueName.equals("Test Condition")) {
			return testCondition;
		} else if (valueName.equals("Test_Head")) {
			return partInsertion.getHead_num();
		} else if (valueName.equals("Test_Site")) {
			return partInsertion.getSite_num();
		} else if (valueName.equals("Passed")) {
			return !isTestFailed();
		} else {
			return null;
		}
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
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
	public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public TestConditionSet getTestConditionN(int index) {
		// The index is ignored; a single condition is shared by every index.
		return testCondition;
	}

	@Override
	public void setTestConditionN(int index, TestConditionSet condition) {
		// Any index overwrites the one condition.
		testCondition = condition;
	}

	/**
	 * returns a comma separated list of indexes of failed pins 
	 */
	public String getFailedPinIndexes() {
		// Loads only when a table exists; otherwise it works with whatever details already hold.
		if (details == null && cacheTable != null) {
			getDetails();
		}
		if (details == null || details.fail_pin == null) {
			return null;
		}
		List<Integer> failedPins = details.fail_pin.getFailedPins();
		// For example, failed pins 3 and 7 give "3,7", and an empty list gives "".
		return failedPins.stream().map(i->i.toString()).collect(Collectors.joining(","));
	}
	
	
	/**
	 * returns a comma separated list of failed pin names;
	 * a failing index with no matching pin is listed as the index itself
	 */
	public String getFailedPins() {

		// Uses the same lazy load as getFailedPinIndexes, but joins with ", " and needs a non-null
		// test for its pin map.
		if (details == null && cacheTable != null) {
			getDetails();
		}
		if (details == null || details.fail_pin == null) {
			return null;
		}
		List<Integer> failedPins = details.fail_pin.getFailedPins();
		if (failedPins.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Map<Integer, Pin> pinMap = test.getPinMap();
		for (Integer i : failedPins) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			Pin pin = pinMap.get(i);
			
			// Falls back to the pin numbered rtn_indx[i] when index i has no pin. With failed pins
			// {2,5}, rtn_indx {10,11,12} and only pin 12 mapped, index 2 maps to pin 12 and gives
			// that pin's formatted name, while index 5 is past the array and is written as "5".
			if (pin == null && details.rtn_indx.length > i) {
				pin = pinMap.get(details.rtn_indx[i]);
			}
			if (pin != null) {
				sb.append(StringUtils.formatPinName(pin));
			}
			else {
				sb.append(i);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Does nothing; failed pins come only from fail_pin.
	 */
	public void setFailedPins(String newValue) {
	}

	@Override
	public void setTest_txt(String newValue) {
		// Renames the shared test, so every result of that test reports the new text.
		test.setName(newValue);
	}

	public static void addType() {
		// Reads the attribute set from the FTR type already held in DataRecordTypeList and adds
		// five derived attribute names to it.
		Set<String> atts = DataRecordTypeList.getInstance().getType(spry.reader.stdf.FTR.class).getAttributeNames();
		atts.add("failedPins");
		atts.add("failedPinIndexes");      
		atts.add("partId");
		atts.add("XLoc");
		atts.add("YLoc");
		Map<String, String> arrayAtts = DataRecordTypeList.getInstance().getType(spry.reader.stdf.FTR.class).getArrayIndexAttributes();
        // Registers FTRResult under the name "FTR" with those attributes and the FTR type's
        // array-index attributes.
        DataRecordType type = new DataRecordType(FTRResult.class, "FTR", "Functional Test Record", "spry.ui.stdf.CreateFTR", atts, arrayAtts);
        // Marked as not user-creatable.
        type.setUserCreatable(false);
        DataRecordTypeList.getInstance().addType(type);
	}
 
}

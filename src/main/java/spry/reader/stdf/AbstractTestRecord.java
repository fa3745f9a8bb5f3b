package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.AbstractTestResult;
import spry.model.test.TestResult;
import spry.model.util.BitArray;

/**
 * Common part of the test result records PTR, MPR, FTR and STR: the test and
 * part they belong to, the TEST_FLG bits, the DataHolder view, and the count
 * of fields present when the record was read (so that a record read and
 * written again keeps its optional trailing fields as they were).
 */
public abstract class AbstractTestRecord implements DataRecord, TestResult {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	private transient Test test;
	private transient PartInsertion part;
	private transient TestConditionSet condition;
	private transient int recordNumber;
	private transient DataFile sourceFile;

	/** Number of fields present when read; -1 = all fields. */
	private int fieldCount = -1;

	public abstract short getTest_flg();

	public abstract void setTest_flg(short newValue);

	/** Number of STDF fields of the record. */
	protected abstract int getFieldTotal();

	/** Reads field <code>index</code> (0-based, STDF order). */
	protected abstract void readField(int index, ByteBuffer bb);

	/** Writes field <code>index</code> (0-based, STDF order). */
	protected abstract void writeField(int index, ByteBuffer bb);

	/** Sets every field from <code>from</code> on to its missing-data value. */
	protected abstract void clearFields(int from);

	/**
	 * Reads the fields present in the buffer; the ones left off at the end
	 * get their missing-data values.
	 */
	public void readRecord(ByteBuffer bb) {
		int total = getFieldTotal();
		int index = 0;
		try {
			while (index < total && bb.hasRemaining()) {
				readField(index, bb);
				index++;
			}
		} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
			logger.fine(getRecordType() + " record " + recordNumber + " ends inside field " + index);
		}
		clearFields(index);
		fieldCount = index < total ? index : -1;
	}

	/** Writes the fields after the record type bytes. */
	protected void writeFields(ByteBuffer bb) {
		int count = fieldCount < 0 ? getFieldTotal() : fieldCount;
		for (int index = 0; index < count; index++) {
			writeField(index, bb);
		}
	}

	/** Makes sure field <code>index</code> is written (called by setters of optional fields). */
	protected void present(int index) {
		if (fieldCount >= 0 && fieldCount <= index) {
			fieldCount = index + 1 >= getFieldTotal() ? -1 : index + 1;
		}
	}

	/** The array, or a copy padded with zeros to <code>count</code> items (for writing). */
	protected static int[] fit(int[] values, int count) {
		return values != null && values.length >= count ? values
				: values == null ? new int[count] : Arrays.copyOf(values, count);
	}

	protected static float[] fit(float[] values, int count) {
		return values != null && values.length >= count ? values
				: values == null ? new float[count] : Arrays.copyOf(values, count);
	}

	protected static long[] fit(long[] values, int count) {
		return values != null && values.length >= count ? values
				: values == null ? new long[count] : Arrays.copyOf(values, count);
	}

	protected static short[] fit(short[] values, int count) {
		return values != null && values.length >= count ? values
				: values == null ? new short[count] : Arrays.copyOf(values, count);
	}

	protected boolean getTestFlag(int bit) {
		return BitArray.getFlag(getTest_flg(), bit);
	}

	protected void setTestFlag(int bit, boolean value) {
		setTest_flg(BitArray.setFlag(getTest_flg(), bit, value));
	}

	public void setAlarm(boolean newValue) {
		setTestFlag(0, newValue);
	}

	public boolean isResultNotValid() {
		return getTestFlag(1);
	}

	public void setResultNotValid(boolean newValue) {
		setTestFlag(1, newValue);
	}

	public boolean isResultNotReliable() {
		return getTestFlag(2);
	}

	public void setResultNotReliable(boolean newValue) {
		setTestFlag(2, newValue);
	}

	public boolean isTimeout() {
		return getTestFlag(3);
	}

	public void setTimeout(boolean newValue) {
		setTestFlag(3, newValue);
	}

	public boolean isTestNotExecuted() {
		return getTestFlag(4);
	}

	public void setTestNotExecuted(boolean newValue) {
		setTestFlag(4, newValue);
	}

	public boolean isTestAborted() {
		return getTestFlag(5);
	}

	public void setTestAborted(boolean newValue) {
		setTestFlag(5, newValue);
	}

	public boolean isPassFailNotValid() {
		return getTestFlag(6);
	}

	public void setPassFailNotValid(boolean newValue) {
		setTestFlag(6, newValue);
	}

	public boolean isTestFailed() {
		return getTestFlag(7);
	}

	public void setTestFailed(boolean newValue) {
		setTestFlag(7, newValue);
	}

	public boolean isTestFailedInvalid() {
		return isPassFailNotValid();
	}

	public void setTestFailedInvalid(boolean newValue) {
		setPassFailNotValid(newValue);
	}

	public boolean isFailed() {
		return isTestFailed();
	}

	public boolean isFailedInvalid() {
		return isTestFailedInvalid();
	}

	public boolean isCompleteResultNotValid() {
		return isResultNotValid() || isResultNotReliable() || isTimeout()
				|| isTestNotExecuted() || isTestAborted();
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public PartInsertion getPart() {
		return part;
	}

	public void setPart(PartInsertion part) {
		this.part = part;
	}

	public TestConditionSet getTestConditionN(int index) {
		return condition;
	}

	public void setTestConditionN(int index, TestConditionSet condition) {
		this.condition = condition;
	}

	/** No limits by default; the parametric records override these. */
	public Float getLowLimit() {
		return test == null ? null : test.getLowLimit();
	}

	public Float getHighLimit() {
		return test == null ? null : test.getHighLimit();
	}

	public float getResultValue() {
		return getResultCount() > 0 ? getResultN(0) : Float.NaN;
	}

	public void setResultCount(int count) {
	}

	public void setResultN(int index, float result) {
	}

	public TestResult getLightweightCopy() {
		return this;
	}

	public int compareTo(TestResult o) {
		if (o == null) {
			return -1;
		}
		return Float.compare(getResultValue(), o.getResultValue());
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getDescription() {
		return "Test " + (test == null ? "" : test.toString());
	}

	@Override
	public String toString() {
		return getResultString();
	}

	// DataHolder

	public Iterator<String> getKeyNames() {
		return null;
	}

	public Object getKey(String name) {
		return null;
	}

	public void setKey(String name, String value) {
	}

	public Iterator<String> getValueNames() {
		return AbstractTestResult.valueNames.iterator();
	}

	public Object getValue(String name) {
		switch (name) {
		case "Test#":
			return test == null ? null : test.getNumber();
		case "Test_Name":
			return test == null ? null : test.getName();
		case "Test Condition":
			return condition;
		case "Test_Head":
			return part == null ? null : part.getHead_num();
		case "Test_Site":
			return part == null ? null : part.getSite_num();
		case "Result":
			return getResultString();
		case "Passed":
			return !isTestFailed();
		default:
			return null;
		}
	}

	public void setValue(String name, String value) {
	}

	public Iterator<String> getParentNames() {
		return null;
	}

	public DataHolder getParent(String name) {
		return null;
	}

	public void setParent(String name, DataHolder parent) {
	}

	public List<String> getSubListNames() {
		return null;
	}

	public List<? extends DataHolder> getSubList(String name) {
		return null;
	}
}

package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartResultHolder;
import spry.model.test.TestHolder;
import spry.reader.stdf.FieldReader;

/**
 * Disk-backed table of the test results of one record type. While loading, fixed-size rows are
 * appended to a cache file; afterwards rows are read back through a FixedRecordCache and
 * turned into result objects, of which the most recent ones are kept in memory.
 */
public abstract class PartResultTable<T extends DataRecord> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static Logger logger = Logger.getLogger("spry.stdf");

	/** Rows kept in the memory of the FixedRecordCache at once. */
	private static final int CACHED_ROWS = 16384;

	protected transient FixedRecordCache cache;

	protected transient DataOutputStream output;

	protected boolean finishedAdding = false;

	private transient Map<Integer, T> recentRecords;

	private transient PartResultHolder partResultHolder;

	private transient TestHolder testHolder;

	private transient List<TestConditionSet> conditionList = new ArrayList<>();

	/**
	 * @param sourceName name of the source file, used in the cache file name
	 * @param recordSize bytes per row
	 * @param suffix suffix of the cache file (".ptr" ...)
	 * @param maxCachedObjects number of result objects kept in memory
	 */
	protected PartResultTable(String sourceName, int recordSize, String suffix, int maxCachedObjects) {
		final int maxObjects = Math.max(1, maxCachedObjects);
		recentRecords = new LinkedHashMap<Integer, T>(Math.min(maxObjects, 1024), 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, T> eldest) {
				return size() > maxObjects;
			}
		};
		try {
			cache = new FixedRecordCache(recordSize, recordSize * CACHED_ROWS, sourceName == null ? "randomGen" : sourceName, suffix, true);
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile())));
		} catch (IOException io) {
			logger.warning("Could not create result table " + suffix + " for " + sourceName + ": " + io);
		}
	}

	/** @return the result object built recently for this row, or null */
	protected synchronized T get(int index) {
		return recentRecords.get(index);
	}

	protected synchronized void put(int index, T record) {
		if (record != null) {
			recentRecords.put(index, record);
		}
	}

	/** @return the test with this index in the test list of the insertion */
	protected Test getTest(int testIndex) {
		if (testHolder == null || testHolder.getTestList() == null || testIndex < 0) {
			return null;
		}
		try {
			return testHolder.getTestList().getTestForIndex(testIndex);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}

	public void setPartResultHolder(PartResultHolder holder) {
		this.partResultHolder = holder;
	}

	public void setTestHolder(TestHolder holder) {
		this.testHolder = holder;
	}

	protected List<TestConditionSet> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<TestConditionSet> list) {
		this.conditionList = list == null ? new ArrayList<>() : list;
	}

	/**
	 * @param typeIndex row in this table
	 * @param standardObj object to fill in instead of making a new one (may be ignored, may be null)
	 * @param partFilter if not null, only a result of the part with this index is returned
	 * @return the result, or null if the row does not exist or belongs to another part
	 */
	public abstract T getRecord(int typeIndex, DataRecord standardObj, Integer partFilter);

	/** Replace the stored row typeIndex with the values of the record. */
	public abstract void setRecord(T record, int typeIndex);

	/** Close the file written while loading; rows are read through the cache from now on. */
	public void finishedAdding() throws IOException {
		if (output != null) {
			output.close();
			output = null;
		}
		if (cache != null) {
			cache.clearCache();
		}
		finishedAdding = true;
	}

	/** Open the table file again to append rows after finishedAdding. */
	public void reopenForAdding() throws IOException {
		if (output == null && cache != null) {
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile(), true)));
		}
		finishedAdding = false;
	}

	public boolean isFinishedAdding() {
		return finishedAdding;
	}

	public void clear() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				logger.fine(e.toString());
			}
			output = null;
		}
		if (cache != null) {
			cache.close();
		}
		synchronized (this) {
			recentRecords.clear();
		}
		partResultHolder = null;
		testHolder = null;
	}

	/** Write a U2 count followed by the values as 4-bit nibbles (two per byte). */
	protected void writeNibbleArray(short[] values, ByteBuffer bb) {
		if (values == null) {
			FieldReader.writeUnsignedShort(bb, 0);
			return;
		}
		FieldReader.writeUnsignedShort(bb, values.length);
		byte lastNibble = 0;
		int index;
		for (index = 0; index < values.length; index++) {
			lastNibble = FieldReader.writeNibble(bb, values[index], lastNibble, index);
		}
		FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
	}
}

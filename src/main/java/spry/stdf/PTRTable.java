/*
 * Stores parametric test results as fixed 22-byte records in a file-backed cache that the
 * superclass owns. During loading, add appends records through the output stream, and setRecord
 * overwrites one slot in place. getRecord decodes a slot into a PTRResult, either by filling the
 * caller's object or by building and caching a new one. readAllRecords streams a reduced view of
 * every record. Each record keeps the part at offset 0, the test at 4, the record number at 8, the
 * result at 12, the two flag bytes at 16 and 17, and the condition index at 18.
 */
package spry.stdf;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.MinimalTestResult;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.PTR;

public class PTRTable extends PartResultTable<PTRResult> implements Serializable {
	private static final long serialVersionUID = 1L;

	//hold all of the results sequentially so we can look up by numerical index
	 
	private static final int RECORD_SIZE = 
		  4 //int part index
		+ 4 //int test index
		+ 4 //recordNumber id
		+ 4 //float result value
		+ 1 //test_flg
		+ 1 //parm_flg
		+ 4; //test condition index
	
	/**
	 * Read buffer shared by readAllRecords and getRecord, so each read overwrites the bytes of the
	 * one before it.
	 */
	private byte[] scratchResult;
	
	
	/**
	 * Write buffer used only by setRecord.
	 */
	private byte writeBuff[] = new byte[RECORD_SIZE];
	
	public PTRTable(DataFile dataFile) {
		// The table name falls back to randomGen when there is no data file or it has no source
		// file.
		super(dataFile != null && dataFile.getSourceFile() != null ? dataFile.getSourceFile().getName(): "randomGen", RECORD_SIZE, ".ptr", 8192);
		scratchResult = new byte[RECORD_SIZE];
		
	}
	
	/**
	 * Read the records from this table with a minimal set of
	 * information, passing each one to the consumer.
	 * 
	 * @param func
	 */
	public void readAllRecords(Consumer<MinimalTestResult> func) {
		boolean moreRecords = true;
		
		// One MinimalTestResult is refilled for every accepted record, so a consumer that keeps it
		// after accept will see later values.
		MinimalTestResult minResult = new MinimalTestResult();
		
		// The loop stops at the first index that the cache cannot fill.
		for (long index = 0; moreRecords && cache.getRecord(index, scratchResult); index++) {
		
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			//to save some time ... we just load the fields we need
			
			byte testFlag = scratchResult[16];
			
			//records with flag bits 1 or 4 set are skipped
			if (testFlag == 0 
				|| !BitArray.getFlag(testFlag, 1) && !BitArray.getFlag(testFlag, 1)
				&& !BitArray.getFlag(testFlag, 4)) {
				minResult.partIndex = scratchBuffer.getInt(0);
				minResult.testIndex = scratchBuffer.getInt(4);
				minResult.result = scratchBuffer.getFloat(12);
				// A flag byte of 0 always passes the filter above, whatever getFlag returns.
				minResult.passed = !BitArray.getFlag(testFlag, 7);
				
				//shouldn't need a copy of the result but just use and discard
				func.accept(minResult);
			}
			
		}
	}
	

	@Override
	public PTRResult getRecord(int ptrIndex, DataRecord standardObj, Integer partFilter) {
		// While records are still being added, this flushes pending writes from add so the cache
		// read below can see them.
		if (!this.finishedAdding) {
			try {
				output.flush();
			} catch (IOException i) {
				logger.info("Exception retrieving PTR from cache: "+i.toString());
			}
		}
		// On a hit in the in-memory map, the record is returned without applying partFilter.
		PTRResult record = get(ptrIndex);
		if (record != null) {
			return record;
		} 
		
		try {
		//Oh dear, we need to look this up.
			if (!cache.getRecord(ptrIndex, scratchResult)) { 
				return null;
			}
		
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
				
			int resultIndex = scratchBuffer.getInt(0);
			// A null partFilter disables filtering, and a different part index gives null.
			if (partFilter != null && resultIndex != partFilter) {
				return null;
			}
				
			int testNum = scratchBuffer.getInt(4);
			scratchBuffer.position(0);
				
			Test test = getTest(testNum);
			if (test == null) {
				logger.info("Null test for ptr index "+ptrIndex+", test number "+testNum);
				return null;
			}
			if (!(test instanceof ParametricTest)) {
				logger.info(String.format("Incompatible test %d %s of type %s was found ", test.getNumber(), test.getName(), test.getClass()));
				return null;
			}
			if (getPartResultHolder() == null) {
				logger.info("Unexpected null PartResultHolder");
				return null;
			}
			PartInsertion pi = getPartResultHolder().getResult(resultIndex);
			// A missing part is only logged, and the result is still built with a null part.
			if (pi == null) {
				logger.info("part is null for index "+resultIndex);
			}
			TestConditionSet tc = TestConditionSet.emptyTestCondition;

			// The stored condition index is read only when there is more than one condition set.
			// For example, with 3 sets, a stored index of 5 falls back to the empty condition.
			if (getConditionList().size() > 1) {
				
				int tcsIndex = scratchBuffer.getInt(18);
				if (tcsIndex < 0 || tcsIndex >= getConditionList().size()) {
					tc = TestConditionSet.emptyTestCondition;
				} else { 
					tc = getConditionList().get(tcsIndex);
				}
			}
			// A caller-supplied object is filled and returned but not cached. A non-PTRResult
			// object throws ClassCastException, which is printed and rethrown.
			if (standardObj != null) {
				record = (PTRResult) standardObj;
				if (record != null) {
					record.setPart(pi);
					record.setTest(test);
					record.setRecordNumber(scratchBuffer.getInt(8));
					record.setResult(scratchBuffer.getFloat(12));
					record.setTest_flg(scratchResult[16]);
					record.setParm_flg(scratchResult[17]);
					record.setTestConditionN(0, tc);
					
					return record;
				}
			}
			record = new PTRResult(pi, (ParametricTest) test,
					scratchBuffer.getInt(8), scratchBuffer.getFloat(12), scratchResult[16], scratchResult[17], tc);
		} catch (ClassCastException c) {
			c.printStackTrace();
			throw c;
		} catch (NullPointerException n) {
			n.printStackTrace();
			throw n;
		} catch (ArrayIndexOutOfBoundsException a) {
			a.printStackTrace();
		}	
		// Only a newly built record reaches the map.
		put(ptrIndex, record);
		return record;
	}	
	
	
	@Override
	public void setRecord(PTRResult record, int typeIndex)
	{
		// A fresh wrap starts at position 0, and the fields are written in the same order and
		// widths as add, so the reads find them at the same offsets.
		ByteBuffer bb = ByteBuffer.wrap(writeBuff);

		bb.putInt(record.getPart().getIndex());
		bb.putInt(record.getTest().getIndex());
		bb.putInt(record.getRecordNumber());
		bb.putFloat(record.getResult());
		FieldReader.writeUnsignedByte(bb, record.getTest_flg());
		FieldReader.writeUnsignedByte(bb, record.getParm_flg());
		bb.putInt(record.getTestConditionN(0).getIndex());
		
		cache.setRecord(typeIndex, writeBuff);
	}

	/**
	 * Appends one record in the layout above, storing 0 when there is no condition set. Write
	 * failures are printed, not rethrown.
	 */
	public void add(PTR record, int partIndex, int recordNumber) { 
		try { 
			output.writeInt(partIndex);
			output.writeInt(record.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeFloat(record.getResult());
			output.writeByte(record.getTest_flg());
			output.writeByte(record.getParm_flg());
			output.writeInt(record.getTestConditionN(0) == null ? 0 : record.getTestConditionN(0).getIndex());
		} catch (IOException i) {
			i.printStackTrace();
		}
	}
	
	@Override
	public void clear() {
		// Drops the write buffer before the superclass clears its own state.
		writeBuff = null;
		super.clear();
	}

}

/*
 * Stores functional test results as fixed 32-byte records in the part-result cache, with each
 * result's variable-length details kept in a separate byte cache and located by an offset and
 * length. add and setRecord first append the details to the detail stream, then write the fixed
 * record holding the running detailBytes offset and the byte count just written. getRecord decodes
 * a fixed record into an FTRResult and memoizes it, and readDetails later fetches the details by
 * that offset and length. finishedAdding and clear close the detail stream.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.test.FunctionalTest;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FieldReader;

/**
 * Manages the collection of FTR records (functional test results) for all parts and tests in the source.
 * Each result is stored as a fixed-size record in the ".ftr" cache, while the variable-length details
 * (cycle/vector counts, return and program states, failing pins, texts, etc.) are written to a separate
 * ".ftrdetails" cache and read back on request.
 */
public class FTRTable extends PartResultTable<FTRResult> {
	/**
	 * Layout by byte offset: part index 0, test index 4, record number 8, detail offset 12, detail
	 * length 20, test flag 22, optional flag 23, condition index 24. getRecord reads these
	 * absolute offsets, so add and setRecord must write fields in this order.
	 */
	private static final int RECORD_SIZE = 4 + 4 + 4 + 8 + 2 + 1 + 1 + 4;		// bytes per stored record
	private static final long serialVersionUID = 1L;
	
	private ByteCache detailCache;
	/**
	 * Running total of detail bytes written; its value before each write becomes that record's
	 * detail offset.
	 */
	private long detailBytes = 0;
	/**
	 * Null after finishedAdding or setRecord closes it; writers reopen it in append mode.
	 */
	private DataOutputStream detailOutput;
	/**
	 * Grown only when a longer detail is requested, so bytes past detailLength may be left over
	 * from an earlier read.
	 */
	private byte[] readBuff = null;
	private byte[] scratchResult = new byte[RECORD_SIZE];

	public FTRTable(String dataFileName) throws IOException {
		super(dataFileName, RECORD_SIZE, ".ftr", 8192);
		detailCache = new ByteCache(50000, dataFileName, ".ftrdetails");
		try {
			// Opening without append truncates the detail file, so offsets begin at zero to match
			// detailBytes. If this fails the stream stays null and the first write reopens it.
			detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile())));
		} catch(IOException i) {
			i.printStackTrace();
		}
	}

	@Override
	public FTRResult getRecord(int ftrIndex, DataRecord standardObj, Integer partFilter) {
		if(getPartResultHolder()==null) {
			return null;
		}
		// While records are still being added, flushing pushes buffered records and details to the
		// files so the caches can read them.
		if(!finishedAdding) {
			try {
				output.flush();
				if(detailOutput != null) {
					detailOutput.flush();
				}
			} catch(IOException i) { 
				logger.info("Exception retrieving FTR from cache: "+i.toString());
			}
		}
		ByteBuffer scratchBuffer;
		// A memoized result is returned before the part filter is checked.
		FTRResult record = get(ftrIndex);
		if(record != null) {
			return record;
		}
		if(!cache.getRecord(ftrIndex,scratchResult)) {
			return null;
		}
		try {
			scratchBuffer = ByteBuffer.wrap(scratchResult);
			int partIndex = scratchBuffer.getInt(0);
			// The Integer filter is unboxed for the comparison; a null filter accepts every part.
			if(partFilter != null && partFilter != partIndex) {
				return null;
			}
			Test test = getTest(scratchBuffer.getInt(4));
			if(test == null) {
				return null;
			}
			// A test of another kind is logged and passed to FTRResult as null.
			if(!(test instanceof FunctionalTest)) {
				logger.info("Incompatible test "+test.getNumber()+" for test index "+scratchBuffer.getInt(4)+" for ftr type index "+ftrIndex);
				test = null;
			}
			TestConditionSet tc = null;
			int tcsIndex = scratchBuffer.getInt(24);
			// A condition index past the end of the list falls back to the empty condition set.
			if(tcsIndex < getConditionList().size()) {
				tc=getConditionList().get(tcsIndex);
			}
			else
				tc=TestConditionSet.emptyTestCondition;
			record = new FTRResult( getPartResultHolder().getResult(partIndex), (FunctionalTest) test,
					scratchBuffer.getInt(8), (short) scratchResult[22], (short) scratchResult[23], 
					scratchBuffer.getLong(12), scratchBuffer.getShort(20), tc, this );
		} catch(ClassCastException c) {
			c.printStackTrace();
			throw c;
		} catch(NullPointerException n) {
			n.printStackTrace();
			throw n;
		}
		put(ftrIndex,record);
		return record;
	}
	
	/**
	 * On a short buffer or a bad string the exception is logged and the partly filled details are
	 * returned.
	 */
	public FTRDetails readDetails(long detailOffset, short detailLength) {
		FTRDetails details = new FTRDetails();
		try {
			if(readBuff == null || readBuff.length < detailLength) {
				readBuff = new byte[detailLength];
			}
			detailCache.getRecord(detailOffset,detailLength,readBuff);
			ByteBuffer bb = ByteBuffer.wrap(readBuff);
			details.read(bb);
		} catch (BufferUnderflowException b) {
			logger.info(b.toString());
		} catch (StringIndexOutOfBoundsException s) {
			logger.info(s.toString());
			s.printStackTrace();
		}
		return details;
	}
	
	@Override
	public void setRecord(FTRResult record, int typeIndex) {
		// Unlike add, which appends to the output stream, this builds the record in memory and
		// stores it at typeIndex.
		byte[] recordBytes = new byte[RECORD_SIZE];
		ByteBuffer bb = ByteBuffer.wrap(recordBytes);
		try {
			if(detailOutput == null) {
				detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(),true)));
			}
			// The detail size is needed before the record because the record stores it; closing
			// the stream then flushes the details to the file.
			int newDetailBytes = writeDetails(record);
			detailOutput.close();
			detailOutput = null;
			bb.putInt( record.getPart().getIndex() );
			bb.putInt( record.getTest().getIndex() );
			bb.putInt( record.getRecordNumber() );
			// Offset taken before detailBytes is advanced, so it points at the details just
			// written.
			bb.putLong(detailBytes);
			bb.putShort((short) newDetailBytes);
			FieldReader.writeUnsignedByte(bb,record.getTest_flg());
			FieldReader.writeUnsignedByte(bb,record.getOpt_flag());
			// A result with no first condition stores index 0.
			bb.putInt(record.getTestConditionN(0)==null?0:record.getTestConditionN(0).getIndex());
			detailBytes += newDetailBytes;
		} catch(IOException i) {
			i.printStackTrace();
		}
		cache.setRecord(typeIndex, recordBytes);
	}
	
	public void add(FTR record, int partIndex, int recordNumber) {
		try {
			if(detailOutput == null) {
				detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(),true)));
			}
			// Details are written first so the record can hold their length; detailBytes advances
			// after its old value is stored.
			int newDetailBytes = writeDetails(record);
			output.writeInt(partIndex);
			output.writeInt(record.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeLong(detailBytes);
			output.writeShort(newDetailBytes);
			detailBytes += newDetailBytes;
			output.writeByte(record.getTest_flg());
			output.writeByte(record.getOpt_flag());
			output.writeInt(record.getTestConditionN(0)==null?0:record.getTestConditionN(0).getIndex());
		} catch(IOException i) {
			i.printStackTrace();
		}
	}
	
	/**
	 * Encodes into a buffer that grows by 1500 bytes on overflow: 1000, 2500, 4000 and so on. For
	 * example, 2200 bytes of details overflow at 1000 and fit at 2500. Only the encoded bytes up
	 * to the buffer position are written and returned.
	 */
	private int writeDetails(FTR record) throws IOException {
		int size = 1000;
		boolean finished = false;
		ByteBuffer bb = null;
		while(!finished) {
			try {
				byte[] tempBuff = new byte[size];
				bb = ByteBuffer.wrap(tempBuff);
				FTRDetails.write(bb,record);
				detailOutput.write(tempBuff,0,bb.position());
				detailCache.clearCache();
				finished = true;
			} catch(BufferOverflowException o) {
				size += 1500;
			} catch(Exception e) {
				logger.warning(e.getMessage());
				e.printStackTrace();
				finished = true;
			}
		}
		return bb.position();
	}
	
	/**
	 * Same growing-buffer retry, encoding each field by hand. The field order here must match what
	 * FTRDetails.read decodes.
	 */
	private int writeDetails(FTRResult record) throws IOException {
		for(int size = 1000; ; size += 1500) {
		byte[] tempBuff = new byte[size];
		ByteBuffer bb = ByteBuffer.wrap(tempBuff);
		try {
			FieldReader.writeUnsignedInt(bb,record.getCycl_cnt());
			FieldReader.writeUnsignedInt(bb,record.getRel_vadr());
			FieldReader.writeUnsignedInt(bb,record.getRept_cnt());
			FieldReader.writeUnsignedInt(bb,record.getNum_fail());
			bb.putInt(record.getXfail_ad());
			bb.putInt(record.getYfail_ad());
			bb.putShort(record.getVect_off());
			FieldReader.writeUnsignedShort(bb,record.getRtn_icnt());
			FieldReader.writeUnsignedShort(bb,record.getPgm_icnt());
			FieldReader.writeUnsignedShortArray(bb,record.getRtn_icnt(),record.getRtn_indx());
			// Status values are packed as nibbles; lastNibble carries a half-filled byte between
			// calls and finishWritingNibbleArray writes any remainder.
			byte lastNibble = 0;
			int index = 0;
			for(index=0; index<record.getRtn_icnt(); index++) {
				lastNibble = FieldReader.writeNibble(bb,record.getRtn_stat(index),lastNibble,index);
			}
			FieldReader.finishWritingNibbleArray(index,bb,lastNibble);
			// Reset so the program-state nibbles do not pick up a leftover half byte from the
			// return states.
			lastNibble = 0;
			FieldReader.writeUnsignedShortArray(bb,record.getPgm_icnt(),record.getPgm_indx());
			for(index=0; index<record.getPgm_icnt(); index++) {
				lastNibble = FieldReader.writeNibble(bb,record.getPgm_stat(index),lastNibble,index);
			}
			FieldReader.finishWritingNibbleArray(index,bb,lastNibble);
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,record.getFail_pin());
			logger.info(String.format("%d %s %s %s %s %s %s\n",
					record.getRecordNumber(),record.getVect_nam(),record.getTime_set(),record.getOp_code(),record.getAlarm_id(),record.getProg_txt(),record.getRslt_txt()));
			FieldReader.writeVariableLengthString(bb,record.getVect_nam());
			FieldReader.writeVariableLengthString(bb,record.getTime_set());
			FieldReader.writeVariableLengthString(bb,record.getOp_code());
			FieldReader.writeVariableLengthString(bb,record.getAlarm_id());
			FieldReader.writeVariableLengthString(bb,record.getProg_txt());
			FieldReader.writeVariableLengthString(bb,record.getRslt_txt());
			FieldReader.writeUnsignedByte(bb,record.getPatg_num());
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,record.getSpin_map());
			detailOutput.write(tempBuff,0,bb.position());
			detailCache.clearCache();
		} catch(BufferOverflowException o) {
			// Moves to the next loop step, which retries with a buffer 1500 bytes larger.
			continue;
		} catch(Exception e) {
			logger.warning(e.getMessage());
			e.printStackTrace();
		}
		return bb.position();
		}
	}

	@Override
	public void finishedAdding() throws IOException {
		// Flushing and closing before the superclass finishes leaves all details on disk.
		detailOutput.flush();
		detailOutput.close();
		detailOutput = null;
		super.finishedAdding();
	}

	@Override
	public void clear() {
		// The stream is closed before the superclass clears its state and before the detail cache
		// is closed.
		readBuff = null;
		if(detailOutput != null) {
			try {
				detailOutput.close();
			} catch (IOException i) {
				logger.info(i.toString());
			}
			detailOutput = null;
		}
		super.clear();
		detailCache.close();
	}

}

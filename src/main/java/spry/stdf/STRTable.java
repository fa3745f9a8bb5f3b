/*
 * Stores STR records on disk as a fixed 24-byte index entry in the parent table's cache, plus a
 * variable-length detail block appended to a separate ".strdetails" file. add and setRecord append
 * the detail bytes through writeDetails, then write an entry holding the part index, test index,
 * record number, detail offset and detail length. detailBytes is the running end of the details
 * file, so it is also the offset of the next block. getRecord reverses this: it reads the entry,
 * then the detail block through readDetails, and rebuilds an STR that it keeps in memory.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.Test;
import spry.reader.stdf.STR;
import spry.util.NewOptionsManager;

public class STRTable extends PartResultTable<STR>
{
	/**
	 * Entry layout: part index (int at 0), test index (int at 4), record number (int at 8), detail
	 * offset (long at 12), detail length (int at 20).
	 */
	private static final int RECORD_SIZE = 24;

	private static final long serialVersionUID = 1L;

	private ByteCache detailCache;
	private long detailBytes = 0;
	private DataOutputStream detailOutput;
	private byte[] readBuff = null;
	byte[] writeBuff = new byte[RECORD_SIZE];
	byte[] detailWriteBuff = new byte[200000];
	
	DataFile dataFile;
	
	private byte[] scratchResult = new byte[RECORD_SIZE]; 
	
	private final static int MAX_ENTRIES = 2000;
	
	public STRTable(DataFile df)
	{
		// Both the index table and the details cache are named after the source file, or
		// "randomGen" when there is none.
		super(df != null && df.getSourceFile() != null ? df.getSourceFile().getName() : "randomGen", RECORD_SIZE, ".str", MAX_ENTRIES);
		
		try
		{
			detailCache = new ByteCache(200000, df != null && df.getSourceFile() != null ? df.getSourceFile().getName() : "randomGen", ".strdetails");
			
			detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile())));
		}
		catch(IOException i)
		{
			// On failure detailOutput stays null; setRecord reopens it in append mode before use.
			i.printStackTrace();
		}
		
		dataFile = df;
	}
	
	@Override
	public STR getRecord(int strIndex, DataRecord standardObjs, Integer partFilter)
	{
		// Pending writes are flushed so that entries added since the last flush can be read back
		// from the caches.
		if(!finishedAdding)
			try
			{
				output.flush();
				if(detailOutput != null)
					detailOutput.flush();
			}
			catch(IOException i)
			{
				logger.info("Exception retrieving MPR from cache: " + i.toString());
			}
		STR record = get(strIndex);
		if(record != null)
			return record;
		
		if(!cache.getRecord(strIndex, scratchResult))
			return null;
		
		try
		{
			ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
			
			int partIndex = scratchBuffer.getInt(0);
			// A record that belongs to another part is treated as absent and is not stored in
			// memory.
			if(partFilter != null && partFilter != partIndex)
				return null;
			int testIndex = scratchBuffer.getInt(4);
			
			Test test = getTest(testIndex);
			
			ByteBuffer bb = readDetails(scratchBuffer.getLong(12), scratchBuffer.getInt(20));
			record = new STR(getPartResultHolder().getResult(partIndex), test, scratchBuffer.getInt(8), bb);
		}
		catch(ClassCastException c)
		{
			c.printStackTrace();
			throw c;
		}
		catch(NullPointerException n)
		{
			n.printStackTrace();
			throw n;
		}
		put(strIndex, record);
		return record;
	}
	
	public ByteBuffer readDetails(long detailOffset, int detailLength)
	{
		try
		{
			// The read buffer is reused and only grown, so the returned buffer can be longer than
			// detailLength; the block always starts at position zero. With a zero length nothing
			// is read.
			if(readBuff == null || readBuff.length < detailLength)
				readBuff = new byte[detailLength];
			if(detailLength > 0)
				detailCache.getRecord(detailOffset, detailLength, readBuff);
			
			return ByteBuffer.wrap(readBuff);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return null;		
		}
	}
	
	@Override
	public void setRecord(STR record, int typeIndex)
	{
		ByteArrayOutputStream recordBytes = new ByteArrayOutputStream(RECORD_SIZE);
		
		try
		{
			if(detailOutput == null) // if for some reason we have closed the details cache
				detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(), true)));
			int newDetailBytes = writeDetails(record);
			
			// A fresh wrap starts at position zero, so each call overwrites writeBuff from its
			// start.
			ByteBuffer bb = ByteBuffer.wrap(writeBuff);
			
			bb.putInt(record.getPart().getIndex());
			bb.putInt(record.getTest().getIndex());
			bb.putInt(record.getRecordNumber());
			// The block's offset is the file end before this write, and the running total advances
			// only afterward. For example, blocks of 40 and then 60 bytes get offsets 0 and 40,
			// leaving detailBytes at 100.
			bb.putLong(detailBytes);
			bb.putInt(newDetailBytes);
			recordBytes.write(writeBuff, 0, RECORD_SIZE);
			detailBytes += newDetailBytes;
			// Closing pushes the buffered detail bytes to the file; the next setRecord reopens the
			// stream in append mode.
			detailOutput.close();
			detailOutput = null;
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
		cache.setRecord(typeIndex, recordBytes.toByteArray());
	}

	public void add(STR record, int partIndex, int recordNumber)
	{
		try
		{
			int newDetailBytes = writeDetails(record);
			output.writeInt(partIndex);
			output.writeInt(record.getTest().getIndex());
			output.writeInt(recordNumber);
			output.writeLong(detailBytes);
			output.writeInt(newDetailBytes);
			detailBytes += newDetailBytes;
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
	}
	
	// Writes the record's details (without the leading two bytes) to the details file and returns the number of bytes written
	private int writeDetails(STR record) throws IOException
	{
		ByteBuffer bb = ByteBuffer.wrap(detailWriteBuff);
		Buffer b = bb;
		boolean written = false;
		while(!written)
		{
			try
			{
				SaveInfo saveInfo = new SaveInfo();
				saveInfo.setSaveAllInfo(NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record"));
				record.writeRecord(saveInfo, bb);
				// The first two bytes written by writeRecord are skipped. If writeRecord leaves
				// the position at 102, then 100 bytes go to the file and 100 is returned.
				detailOutput.write(detailWriteBuff, 2, b.position() - 2);
				detailCache.clearCache();
				written = true;
			}
			catch(BufferOverflowException boe)
			{
				// On overflow the buffer grows by 500 bytes and the whole record is written again
				// into a new buffer from position zero.
				detailWriteBuff = new byte[detailWriteBuff.length + 500];
				bb = ByteBuffer.wrap(detailWriteBuff);
				b = bb;
			}
		}
		return b.position() - 2;
	}
	
	
	@Override
	public void finishedAdding() throws IOException
	{
		// Detail bytes are flushed before the parent finishes, so the blocks that entries point to
		// are in the file.
		detailOutput.flush();
		super.finishedAdding();		
	}

	@Override
	public void clear()  
	{
		writeBuff = null;
		readBuff = null;
		detailWriteBuff = null;
		if(detailOutput != null)
		{
			try
			{
				detailOutput.close();
			}
			catch(IOException i) {}
			detailOutput = null;
		}
		
		super.clear();
		// The details cache is closed only after the parent has cleared its own state.
		detailCache.close();
	}
}

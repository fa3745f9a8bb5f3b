/*
 * Keeps an index of every record in the order it was added, as 5-byte entries in a
 * FixedRecordCache file: one type byte followed by a 4-byte index within that type. add takes the
 * per-type index from typeCounts and writes the entry, and getRecordInfo loads one entry into
 * scratchRecord, which the other getters then read. getRecord turns an entry into a shared
 * prototype object for some types, and for other types into an element of the per-type lists in
 * listsByType. After finishedAdding, each further add reopens the file in append mode and closes
 * it again.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.STR;
import spry.reader.stdf.StdfRecordTypes;

public class RecordTable implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final int CACHE_SIZE = 16284;
	private byte[] scratchRecord;
	/**
	 * A value of -1 means no entry is loaded in scratchRecord yet.
	 */
	private int scratchRecordIndex = -1;
	
	private int[] typeCounts;
	
	/**
	 * Counts only the non-null records passed to the public add.
	 */
	int recordCount = 0;
	
	private transient FixedRecordCache cache;	
	
	private transient DataOutputStream output;
	
	Logger logger = Logger.getLogger("spry.reader.stdf");

	public Map<Class<?>, List<DataRecord>> listsByType;
	
	public RecordTable(DataFile sourceFile) throws FileNotFoundException, IOException
	{
		String name = sourceFile == null ? "randomGen" : sourceFile.getName();
		// Each entry is 5 bytes: the type byte plus the int written by writeInt.
		cache = new FixedRecordCache(5, CACHE_SIZE, name, ".records", true);
		// Opened without append, so any existing content in the cache file is truncated.
		output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cache.getFile())));
		scratchRecord = new byte[5];
		
		// one counter per STDF record type id
		typeCounts = new int[StdfRecordTypes.TYPE_COUNT];
		for (int i = 0; i < typeCounts.length; i++) {
			typeCounts[i] = 0;
		}
		
		listsByType = new HashMap<Class<?>, List<DataRecord>>();
		
		new FTRResult();
	}

	public Map<Class<?>, List<DataRecord>> getListsByType()
	{
		return listsByType;
	}
	
	public int getTypeCount(byte stdfType)
	{
		return typeCounts[stdfType];
	}

	public void add(DataRecord dr) throws IOException
	{
		// Records are indexed in the order they are added; each entry stores
		// the record type and the index within that type.
		if (dr != null) {
			byte typeId = StdfRecordTypes.getIdForClass(dr.getClass());
			
			// Post-increment makes each type's numbering start at 0. For example, the third record
			// of a type gets 2, and the counter becomes 3.
			int typeIndex = typeCounts[typeId]++;
			
			add(typeId, typeIndex);
			recordCount++;
		}
	}
	
	private void add(byte stdfType, int typeIndex) throws IOException 
	{
		// After finishedAdding, output is null, so this path opens, writes and closes the file for
		// each entry, then sets both of the cache's stored lengths to -1.
		boolean reopened = false;
		if (output == null) {
			output = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(cache.getFile(), true)));
			reopened = true;
		}
		
		if (output != null) {
			output.writeByte(stdfType);
			output.writeInt(typeIndex);
		}
		
		if (reopened) {
			output.close();
			output = null;
			cache.cacheFileLength = -1;
			cache.tableFileLength = -1;
		}
	}
	
	public void finishedAdding() throws IOException 
	{
		if (output != null) {
			output.close();
		}
		output = null;
	}

	/**
	 * Returns -1 when the entry cannot be loaded.
	 */
	public byte getTypeAtIndex(int index) {
		if (!getRecordInfo(index)) {
			return -1;
		}
		return scratchRecord[0];
	}
	
	/**
	 * getRecord returns these same instances for every record of their types, so callers get a
	 * shared object rather than per-record data.
	 */
	private PTRResult protoPTR = new PTRResult();
	private FTR protoFTR = new FTR();
	private MPRResult protoMPR = new MPRResult();
	private STR protoSTR = new STR();
	
	public DataRecord getRecord(int index) {
		
		byte type = getTypeAtIndex(index);
		
		if (type == -1) {
			return null;
		}
		
		// Only these five type values skip the lookup in listsByType, and DTR gets a new instance
		// on each call.
		switch (type) {
		case 24:
			return protoPTR;
		case 25:
			return protoMPR;
		case 26:
			return protoFTR;
		case 27:
			return protoSTR;
		case 31:
			return new DTR();
		}
		
		List<DataRecord> typeList = 
				listsByType.get(StdfRecordTypes.getTypeClass(type));
		
		if (typeList == null) { 
				return null;
		}
		
		// This relies on scratchRecord still holding the entry that getTypeAtIndex loaded for
		// index.
		return typeList.get(getCurrentTypeIndex());
	}

	
	private boolean getRecordInfo(int recordIndex)
	{
		if (recordIndex == -1) {
			logger.info("Record index is -1");
			return false;
		}
		// Caches only one entry, so repeated calls for the same index skip the cache read. The
		// flush makes entries still in the buffer visible to that read.
		if (scratchRecordIndex != recordIndex) {
			if (output != null) { 
				try {
					output.flush();
				} catch (IOException i) {
					logger.info("Error retrieving record "+i.toString());
					return false;
				}
			}
			if (!cache.getRecord(recordIndex, scratchRecord)) {
				logger.info("Cache.getRecord failed for "+recordIndex+" in "+this);
				return false;
			}
			scratchRecordIndex = recordIndex;
		}
		return true;
	}

	/**
	 * Returns 0 on failure, unlike getTypeAtIndex, which returns -1.
	 */
	public byte getRecordType(int recordIndex)
	{
		if (recordIndex == -1) {
			return 0;
		}
		if (!getRecordInfo(recordIndex)) {
			logger.info("Could not retrieve record index for record "+recordIndex);
			return 0;
		}
		return scratchRecord[0];
	}
	
	public int getTypeTableIndex(int recordIndex)
	{
		if (recordIndex == -1) {
			return 0;
		}
		if (!getRecordInfo(recordIndex)) {
			logger.info("Could not retrieve type table index for record "+recordIndex);
			return 0;
		}
		return getCurrentTypeIndex();
	}

	/**
	 * Rebuilds the big-endian int from bytes 1 to 4 that writeInt stored. For example, bytes 0, 0,
	 * 1, 2 give 258.
	 */
	public int getCurrentTypeIndex() {
		return (scratchRecord[4] & 0xff)
			| ((scratchRecord[3] << 8) & 0xff00)
			| ((scratchRecord[2] << 16) & 0xff0000)
			| ((scratchRecord[1] << 24) & 0xff000000);
	}
	
	public int getRecordCount()
	{
		return recordCount;
	}

	/**
	 * Creates and stores an empty list on the first request for a class, so the result is never
	 * null.
	 */
	public List<DataRecord> getListByType(Class<?> recordTypeClass)
	{
		List<DataRecord> l = listsByType.get(recordTypeClass);
		if (l == null) {
			l = new ArrayList<DataRecord>();
			listsByType.put(recordTypeClass, l);
		}
		return l;
	}
	
	/**
	 * Empties every list before clearing the map, so other holders of those lists also see them
	 * empty.
	 */
	public void close() {
		cache.close();
		if (listsByType != null) { 
			for (List<DataRecord> l: listsByType.values()) {
				if (l != null) { 
					l.clear();
				}
			}
			listsByType.clear();
		}
	}	
	
	@Override
	public String toString() {
		return "RecordTable "+cache;
	}
}

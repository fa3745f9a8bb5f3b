package spry.reader.stdf;

import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.DataHolder;
import spry.model.util.BitArray;
import spry.util.TooManyErrorsException;

/**
 * STDF Generic Data Record: a list of values of any type. Each entry in values is paired with the
 * type code at the same index in valueTypes, and writeRecord depends on that pairing.
 */
public class GDR implements DataRecord, DataHolder {
	private final String recordType = "GDR";
	
	/**
	 * Once more than this many unknown type codes appear in one record, reading stops with
	 * TooManyErrorsException.
	 */
	private final int TOO_MANY_BAD_FIELD_TYPES = 20;

	private static final long serialVersionUID = 1L;

	private int fld_cnt; // Count of parameter data

	/**
	 * gen_data[fld_cnt]	
	 * Parameter data that may be of any type.  The actual type of the field
	 * as it appears in the STDF file is stored in the corresponding field
	 * of the array <code>valueTypes</code>.
	 */
	private Object[] values=null;

	/**
	 * Elements of this array contain the actual data type of the field in 
	 * the STDF file.
	 */
	private int[] valueTypes=null;

	private int recordNumber;   	// Which record number is it?

	/**
	 * The file (if any) from which this record originated.
	 */
	private transient DataFile sourceFile;

	/**
	 * The logging mechanism of this class.
	 */
	private static Logger logger=Logger.getLogger("spry.reader.stdf");

	public int getFld_cnt() {
		return fld_cnt;
	}

	public void setFld_cnt( int newValue ) {
		fld_cnt = newValue;
	}

	/**
	 * Returns the type of data at the specified index.
	 * @param index
	 * @return item type
	 */	
	public int getValueType(int index) {
		return valueTypes[index];
	}

	/**
	 * 
	 * @param valueTypes
	 */
	public void setValueTypes(int[] valueTypes) {
		this.valueTypes = valueTypes;
		fld_cnt = valueTypes.length;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	/**
	 * Returns the record number of the current GenericData record.
	 * @return The record number of the current Generic Data record.
	 */
	public int getRecordNumber() {
		return(this.recordNumber);
	}

	/**
	 * Sets the record number of this GenericData record. 
	 */
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * 
	 * Method to read GDR from a file.
	 * @param bb ByteBuffer
	 */
	public void readRecord(ByteBuffer bb) {
		// The field count comes from the record itself, so both arrays are sized to the declared
		// count, from 0 to 65535.
		fld_cnt = FieldReader.readUnsignedShort(bb);
		valueTypes = new int[fld_cnt];
		values = new Object[fld_cnt];
		int badFields = 0;

		// If the buffer runs out early, the loop ends quietly. The remaining slots keep a null
		// value and type code 0.
		for (int index=0; index < fld_cnt && bb.hasRemaining();
		index++) {
			// The code is stored even when it is unknown, so getValueType reports what the file
			// held.
			short typeCode = FieldReader.readUnsignedByte(bb);
			valueTypes[index] = typeCode;

			switch( typeCode ) {
			// Type 0 is a pad field with no value bytes, so its value stays null.
			case 0:
				break;
			case 1:
			{
				short unsignedByteValue = FieldReader.readUnsignedByte(bb);
				values[index] = unsignedByteValue;
			}
			break;
			case 2:
			{
				int unsignedShortValue = FieldReader.readUnsignedShort(bb);
				values[index] = unsignedShortValue;
			}
			break;
			case 3: 
			{
				long unsignedIntValue = FieldReader.readUnsignedInt(bb);
				values[index] = unsignedIntValue;
			}
			break;
			case 4:
			{
				short byteValue = bb.get();
				values[index] = byteValue; 
			}
			break;
			case 5: 
			{
				short shortValue = bb.getShort();
				values[index] = shortValue;
			}
			break;
			case 6: 
				int intValue = bb.getInt();
				values[index] = intValue; 
				break;
			case 7: {
				float floatValue = bb.getFloat();
				values[index] = floatValue; 
			}
			break;
			case 8: {
				double doubleValue = bb.getDouble();
				values[index] = doubleValue;
			}
			break;
			case 10: {
				String textString = FieldReader.readVariableLengthString(bb);
				values[index] = textString;
			}
			break;
			case 11: {
				String binaryString = FieldReader.readVariableLengthString(bb);
				values[index] = binaryString; 
			}
			break;
			case 12: {
				int bitLength = FieldReader.readUnsignedShort(bb);
				// The bit count is rounded up to whole bytes. For example, 9 bits gives (9 + 7) /
				// 8 = 2 bytes.
				BitArray bitSet = FieldReader.readFixedLengthBitArray(bb, (bitLength + 7) / 8);
				values[index] = bitSet;
			}
			break;
			case 13: {
				short nibbleValue = 
					FieldReader.readNibble(bb, (short) 0);
				values[index] = nibbleValue;
				break;
			}
			case 14:
				// The 8 bytes are skipped; with fewer left the field counts as unknown.
				if ((bb.limit()-bb.position())>=8) {
					byte temp[]=new byte[8];
					bb.get(temp, 0, 8);
					break;
				} 
			default: 
				logger.info("Unknown GDR record field type " + 
						typeCode);
			// Only codes that reach this branch count as bad. That includes codes not listed above
			// and type 14 when fewer than 8 bytes remain.
			if (++badFields > TOO_MANY_BAD_FIELD_TYPES) 
				throw new TooManyErrorsException(
				"Too many bad field types in GDR record");
			} // End switch
		} // End for
	}

	public void writeRecord(
			SaveInfo saveInfo, ByteBuffer bb) {
		// These are the record type (50) and subtype (10) header bytes, written before the field
		// count.
		bb.put((byte) 50);
		bb.put((byte) 10);

		FieldReader.writeUnsignedShort(bb,fld_cnt);
		for (int i=0; i < fld_cnt; i++) {
			int typeCode = valueTypes[i];
			Object value=values[i];
			// The catch block rewinds to this position, so a field that fails partway is
			// overwritten rather than left half-written.
			int start = bb.position();
			FieldReader.writeUnsignedByte(bb,typeCode);
			try {
				switch (typeCode) {
				case 0:
					break;
				case 1:
					Number unsignedByte = (Number) value;
					FieldReader.writeUnsignedByte(bb, unsignedByte.intValue());
					break;
				case 2:
					Number unsignedShort = (Number) value;
					FieldReader.writeUnsignedShort(bb, unsignedShort.intValue());
					break;
				case 3:
					Number unsignedInt = (Number) value;
					FieldReader.writeUnsignedInt(bb, unsignedInt.longValue());
					break;
				case 4:
					Number byteVal = (Number) value;
					bb.put(byteVal.byteValue());
					break;
				case 5:
					Number shortVal = (Number) value;
					bb.putShort(shortVal.shortValue());
					break;
				case 6:
					Number intVal = (Number) value;
					bb.putInt(intVal.intValue());
					break;
				case 7:
					Number floatVal = (Number) value;
					bb.putFloat(floatVal.floatValue());
					break;
				case 8:
					// Only a Double works here. Any other Number fails the cast and is saved as
					// text instead.
					bb.putDouble(((Double) value).doubleValue());
					break;
				case 10:
					String text = (String) value;
					FieldReader.writeVariableLengthString(bb, text);
					break;
				case 11:
					String binary = (String) value;
					FieldReader.writeVariableLengthString(bb, binary);
					break;
				case 12:
					BitArray bitSet = (BitArray) value;
					// The length is written as whole bytes times 8. A 9-bit field that was read in
					// as 2 bytes is therefore written back as 16 bits.
					FieldReader.writeUnsignedShort(bb,bitSet.getBytes().length * 8);
					FieldReader.writeFixedLengthBitArray(bb,bitSet);
					break;
				case 13:
					Number nibble = (Number) value;
					FieldReader.writeNibble(bb, nibble.shortValue(), (byte) 0, 0);
					break;
				// The type byte is already written, but no value bytes follow it.
				default:
					System.out.println("Unknown variable field type " + typeCode);
					break;
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
				// Rewrite the field as text, or as a pad field when empty.
				bb.position(start);
				if (value != null) {
					FieldReader.writeUnsignedByte(bb, 10);
					FieldReader.writeVariableLengthString(bb, value.toString());
				} else {
					FieldReader.writeUnsignedByte(bb, 0);
				}
			}
		}
	}

	/**
	 * Method simplifies data storage and transfer
	 * @return String description
	 */
	public String getDescription() {
		return toString();
	}

	/**
	 * Returns type of record as a name.
	 * @return String recordType
	 */
	public String getRecordType() {
		return recordType;
	}  // End getRecordType

	/**
	 * Method to compare a DataRecord object and return an integer based
	 * on the objects relative position compared to <code>this</code>.
	 * @param o DataRecord
	 * @return int position
	 */
	public int compareTo(DataRecord o) {
		if (o==null) return -1;
		return toString().compareTo(o.toString());
	}

	/**
	 * 
	 * @return An Object array read from the file.
	 */
	public Object[] getGen_data() {
		return values;
	}

	/**
	 * Passing null clears both arrays but leaves fld_cnt unchanged. The types array only grows, so
	 * it can be longer than values.
	 */
	public void setGen_data(Object[] newValues) {
		// Replace array values.
		this.values = newValues;
		if (newValues == null) {
			this.valueTypes = null;
			return;
		}

		// If no value types are present or not enough are there.
		if ( (valueTypes == null) || (valueTypes.length < newValues.length))
			updateValueTypes(newValues.length);

		fld_cnt = newValues.length;
	}

	/**
	 * Any gap created by growing the arrays is filled with "" and type 10. The stored value is
	 * always tagged as text, whatever its class.
	 */
	public void setGen_data(int index, Object value) {
		Object[] oldValues;
		int oldLength;

		// Copy old values if needed.
		if ( (this.values == null) || (index >= this.values.length)) {
			updateValueTypes(index+1);  // Grow the value types array.

			oldValues = this.values;
			this.values = new Object[index+1];

			oldLength = 0;
			if (oldValues != null) {
				oldLength = oldValues.length;
				System.arraycopy(oldValues, 0, this.values,
						0, oldLength);
			}

			// Fill in empty strings before index.
			for (int i = oldLength; i < index; i++)
				this.values[i] = "";
		}

		// Add Object at index.
		this.values[index] = value;
		valueTypes[index] = 10;
	}

	/**
	 * Private method used to resize the value types array field to the
	 * given length.
	 * @param newLength int
	 */
	private void updateValueTypes(int newLength) {
		int oldLength;
		int[] oldValues = valueTypes;
		valueTypes = new int[newLength];

		oldLength = 0;
		if (oldValues != null) {
			oldLength = oldValues.length;
			System.arraycopy(oldValues, 0, this.valueTypes,
					0, oldLength);
		}

		// New entries default to the string type.
		for (int i = oldLength; i < newLength; i++)
			this.valueTypes[i] = 10;
	}

	/**
	 * Returns the object at the specified index.
	 * @param index
	 * @return item
	 */	
	public Object getGen_data(int index) {
		return values[index];
	}

	public Object getGenericData(int index) {
		return values[index];
	}

	public Object[] getGenericData() {
		return values;
	}

	public int getGenericDataType(int index) {
		return valueTypes[index];
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	public String toString() {
		int index;
		StringBuilder buf = new StringBuilder("values=");
		for (index=0; index < values.length; index++) {
			buf.append(values[index]==null ? "" : values[index]);
			if ( index < values.length-1)
				buf.append(",");
		} // End for
		return buf.toString();
	}

	// Necessary methods to be included for the whole idea of DataHolders
	// to work.
	public Object getKey(String name) 
	throws UnsupportedOperationException {
		if ( name.equals("Record #")) 
			return Integer.toString(recordNumber);
		else if ( name.equals("Source File")) {
			if ((sourceFile != null) &&
					(sourceFile.getSourceFile() != null)) {
				return sourceFile.getSourceFile().getName();
			} // End if
			return null;
		} // End if
		return null;
	}

	public void setKey(String name, String value) 
	throws UnsupportedOperationException {
	}

	public Iterator<String> getKeyNames() 
	throws UnsupportedOperationException {
		LinkedList<String> list = new LinkedList<String>();
		list.add("Record #");
		list.add("Source File");
		return list.iterator();
	}

	public DataHolder getParent(String parentName) 
	throws UnsupportedOperationException {
		// GDR's can have no parents.
		return null;
	}

	public Iterator<String> getParentNames() 
	throws UnsupportedOperationException {
		// GDR's can have no parents.
		return ImmutableSet.<String>of().iterator();
	}

	public List<? extends DataHolder> getSubList(String listName) 
	throws UnsupportedOperationException {
		// GDR's can have no subordinates.
		return null;
	}

	public List<String> getSubListNames() 
	throws UnsupportedOperationException {
		// GDR's cannot have subordinates.
		return new LinkedList<String>();
	}

	/**
	 * Value names are 1-based. A name above the count returns "", a non-numeric name returns null,
	 * and "0" hits the array bounds and also returns null.
	 */
	public Object getValue(String valueName) 
	throws UnsupportedOperationException {
		try {
			int index=Integer.parseInt(valueName);
			if ( index > values.length ) return "";
			if ( values[index-1] == null) return "";
			return values[index-1].toString();
		} catch ( NumberFormatException nfe ) {
			return null;
		} catch ( ArrayIndexOutOfBoundsException aioobe ) {
			aioobe.printStackTrace();
			return null;
		}  // End try
	}

	/**
	 * This uses the same 1-based names as getValue, but a non-numeric name throws
	 * NumberFormatException. The type code is left as it was. If that code is numeric,
	 * writeRecord's cast fails and the field is saved as text.
	 */
	public void setValue(String valueName, String value) 
	throws UnsupportedOperationException {
		if ( ( value == null ) || ( valueName == null )) 
			return;
		int index=Integer.parseInt(valueName);
		if ( index > values.length ) return;
		values[index-1] = value;
	}

	public int getValueCount() {
		return values.length;
	}

	/**
	 * This yields "1" through the value count, matching the names that getValue accepts. remove()
	 * does nothing.
	 */
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return new Iterator<String>() {
			int currentIndex=0;
			public boolean hasNext() {
				return ( ( values != null ) && 
						( currentIndex < values.length ) );
			}

			public String next() {
				return Integer.toString(++currentIndex);
			}

			public void remove() {
			}
		};
	}

	public void setParent(String parentName, DataHolder parent) 
	throws UnsupportedOperationException {}

	public String getIdentifier() {
		return Integer.toString(getRecordNumber());
	}
	
	/**
	 * Registers the GDR record type with the DataRecordTypeList.
	 */ 
	public static void addType() {
		LinkedHashSet<String> atts = 
			new LinkedHashSet<String>();
		atts.add("fld_cnt");
		atts.add("gen_data");
		HashMap<String,String> arrayIndexFields = 
			new HashMap<String,String>(4);
		// This tells the record-type list that the length of gen_data is held in fld_cnt.
		arrayIndexFields.put("gen_data", "fld_cnt");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(GDR.class, 
						"GDR", 
						"Generic Data Record", 
						"spry.ui.stdf.CreateGDR",
						atts, arrayIndexFields));
	}

	static {
		// Registration runs when the class is loaded, so the type appears in DataRecordTypeList
		// only after GDR has been loaded.
		addType();
	}
}

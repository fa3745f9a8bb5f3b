package spry.reader.stdf;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import spry.model.util.BitArray;
import spry.util.StringUtils;

public class FieldReader {
	static Charset LATIN1 = Charset.forName("ISO-8859-1");
	
	public static short readUnsignedByte(ByteBuffer bb) {
		return ((short) (bb.get() & 0xFF));
	}
	
	public static int readUnsignedShort(ByteBuffer bb) {
		return (int)(bb.getShort() & 0xFFFF);
	}
	
	public static long readUnsignedInt(ByteBuffer bb) {
		return (long)(bb.getInt() & 0xFFFFFFFFL);
	}
	
	public static void writeUnsignedInt(ByteBuffer bb, long value) {
		bb.putInt((int)(value & 0xFFFFFFFFL));
	}

	public static void writeUnsignedLong(ByteBuffer bb, BigInteger value) {
		byte []bytes = value.toByteArray();
		// toByteArray is minimal two's complement, so 2^63 yields 9 bytes with a leading 0x00.
		// Keeping the low 8 bytes drops that sign byte.
		if (bytes.length > 8) bytes = java.util.Arrays.copyOfRange(bytes, bytes.length - 8, bytes.length);
		//the 8 bytes will be read in reverse order so we have to write in the reverse order
		if (bb.order() == ByteOrder.LITTLE_ENDIAN) {
			// Example: 258 gives {0x01,0x02}, written as 02 01 00 00 00 00 00 00. The zero padding
			// goes after the bytes, in the high positions.
			for (int i = (bytes.length - 1); i >= 0; i--)
				bb.put(bytes[i]);
			for (int i = 0; i < (8 - bytes.length); i++)
				bb.put((byte)0);
			return;
		}
		//write out zero padding 
		for (int i = 0; i < (8 - bytes.length); i++)
			bb.put((byte)0);
		for (int i = 0; i < bytes.length; i++)
			bb.put(bytes[i]);
	}

	static byte[] scratchLong = new byte[8];
	/**
	 * Every call reuses the same 8-byte array. It is filled as a big-endian magnitude, so on
	 * little-endian buffers the first byte read lands in scratchLong[7]. Signum 1 keeps the result
	 * in 0..2^64-1.
	 */
	public static BigInteger readUnsignedLong(ByteBuffer bb) {
		if (bb.order() == ByteOrder.LITTLE_ENDIAN) {
			for (int i = 7; i >= 0; i--) {
				scratchLong[i] = bb.get();
			}
		} else
			bb.get(scratchLong);
		return new BigInteger(1, scratchLong);
	}

	public static BitArray readFixedLengthBitArray(ByteBuffer buffer, int byteLength) {
		byte[] bytes = new byte[byteLength];
		
		// Missing bytes stay zero, but the bit length is always byteLength*8.
		for (int i = 0; i < byteLength; i++)	{
			if (buffer.hasRemaining())
				bytes[i] = buffer.get();
			else break;
		}
		BitArray bitSet = new BitArray(bytes, byteLength * 8);
		return bitSet;
	}
	
	/**
	 * The extra 1 is the length byte, so a null string advances by 1 and "ABC" advances by 4.
	 */
	public static int increaseIndex(String varString, int index)
	{
		if (varString == null) return index + 1;
		
		return index + varString.length() + 1;
	}

	public static String readVariableLengthString(ByteBuffer tBuffer) {
		String sourceString = null;
		Buffer thisBuffer = tBuffer;
		
		if (thisBuffer == null) {
			Exception E = new Exception("null buffer found in file reader. Possibly the input is corrupt");
			String stackTrace = StringUtils.getStackTraceString(E);
			Logger.getLogger("spry.reader").info(stackTrace);
			return sourceString;
		}
		// An exhausted buffer yields null, the same as a zero length byte.
		if (thisBuffer.position() >= thisBuffer.limit()) {
			return null;
		}
		int length = 0;
		length = FieldReader.readUnsignedByte(tBuffer);
		if (length > 0) {
			try {
				// A length byte past the end of the buffer is cut to the bytes left instead of
				// failing.
				if (length > thisBuffer.remaining()) {
					//read only what is left in the buffer
					length = (short) thisBuffer.remaining();
				}
				// array() needs a heap buffer.
				sourceString = new String(tBuffer.array(),thisBuffer.position(),length,LATIN1);
				thisBuffer.position(thisBuffer.position() + length);
			} catch (IllegalArgumentException e) {
				Logger.getLogger("spry.reader").warning("String index out of range illegal argument buffer limit:" + thisBuffer.limit() + " buffer position:" + thisBuffer.position() + " length to read:" + length);
				throw e;
			} catch (StringIndexOutOfBoundsException e) {
				Logger.getLogger("spry.reader").warning("String index out of range " + thisBuffer.limit() + " " + thisBuffer.position() + " " + length );
				throw e;
			}
		}
		return sourceString;
	}
	public static void writeVariableLengthString(ByteBuffer output, String string) {
		if (string == null) {
			// A null string is written as a zero length byte.
			output.put((byte)0);
		}
		else {
			//the string length is an unsigned byte so truncate
			if (string.length() > 255) {
				string = string.substring(0, 255);
			}
			output.put((byte)string.length());
			if (string.length() > 0) {
				output.put(string.getBytes(LATIN1));
			}
		}
	}
	public static void clearLastLengthRead() {
	}

	private static BitArray readBitArray(ByteBuffer buffer, int arrayLength, int bitLength)
	{
		byte[] bytes = new byte[arrayLength];
		
		int index = 0;
		int startPosn = buffer.position();
		// On underflow the bytes read so far are kept, the rest stay zero, and bitLength is
		// unchanged.
		try {
			while (index < arrayLength) {
				bytes[index++] = buffer.get();
			}
		}	catch (BufferUnderflowException E) {
			Logger logger = Logger.getLogger("spry.reader.stdf");
			logger.fine("Buffer underflow for array length " + arrayLength + ", bit length " + bitLength + ", start position " + startPosn + " input limit " + buffer.limit());
		}	catch (Exception E) { E.printStackTrace(); }
		
		BitArray bitSet = new BitArray(bytes, bitLength);
		return bitSet;
	}
	
	public static BitArray readVariableLengthBitArray(ByteBuffer buffer,  int leadingLengthBytes)
	{
		int length = 0;
		int bitLength = 0;
		// A 1-byte prefix counts bytes. A 2-byte prefix counts bits, rounded up to whole bytes, so
		// 13 bits become 2 bytes. Any other prefix size yields an empty array.
		if (leadingLengthBytes == 1) {
			length = readUnsignedByte(buffer);
			bitLength = length * 8;
		}
		else if (leadingLengthBytes == 2) { //bit length read in as 2 bytes
			bitLength = readUnsignedShort(buffer);
			length = bitLength / 8;
			if ((bitLength % 8) > 0) {
				length++;
			}
		}
		BitArray bytes = readBitArray(buffer,length, bitLength);
		return bytes;
	}

	public static String readFixedLengthString(ByteBuffer bb, int length)	{
		byte[] strBytes = new byte[length];
		bb.get(strBytes);
		String string = new String(strBytes, LATIN1);
		return string;
	}
	public static void writeFixedLengthBitArray(ByteBuffer output, BitArray value) {
		output.put(value.getBytes());
	}
	public static void writeFixedLengthString(ByteBuffer output, String value, int length) {
		// Truncates, or pads with spaces: "AB" with length 4 becomes "AB  ". A null value becomes
		// all spaces.
		if (value == null) value = "";
		if (value.length() > length)
			value = value.substring(0, length);
		else if (value.length() < length) {
			StringBuffer buffer = new StringBuffer(value);
			for (int i = value.length(); i < length; i++) {
				buffer.append(' ');
			}
			value = buffer.toString();
		}
		output.put(value.getBytes(LATIN1));
	}

	public static void writeUnsignedByte(ByteBuffer bb, int value) {
		bb.put((byte)(value & 0xFF));
	}
	
	private static void writeBitArray(ByteBuffer output, byte[] value) {
		if (value == null) return;
		try {
			output.put(value);
		} catch (BufferOverflowException E) {
			throw E;
		}
	}
	public static void writeUnsignedShort(ByteBuffer bb, int value) {
		//kill any sign bits
		bb.putShort((short)(value & 0xFFFF)); 
	}
	public static void writeTwoByteLengthVariableLengthBitArray(ByteBuffer output, BitArray bitArray) {
		if (bitArray == null) {
			writeUnsignedShort(output,0);
		}
		else {
			byte[] bytes = bitArray.getBytes();
			writeUnsignedShort(output,bitArray.getBitLength());
			if (bytes.length > 0)
				writeBitArray(output, bytes);
		}
	}
	
	/**
	 * An even index only peeks at the low nibble and does not advance. The following odd index
	 * takes the high nibble of the same byte and consumes it, so indexes must be read in order
	 * 0,1,2,...
	 */
	public static short readNibble(ByteBuffer buffer, int nibbleIndex) {
		short value = 0;
		if (nibbleIndex % 2 == 0) {
			//let's read the first nibble
			value = (short)(0x0F & buffer.get(buffer.position()));
		}
		else {
			//let's read the second nibble
			value = (short)(0xF0 & buffer.get());
			value = (short) (value >> 4);
		}
		return value;
	}

	/**
	 * An even index only stashes the low nibble and writes nothing. The caller must pass the
	 * returned byte back in for the next odd index, which writes both nibbles as one byte.
	 */
	public static byte writeNibble(ByteBuffer output, short value, byte lastNibble, int nibbleIndex) {
		if (nibbleIndex % 2 == 1) {
			//lastNibble represents the first nibble
			value <<= 4;
			lastNibble |= (byte)(0xF0 & value);
			output.put(lastNibble);
			lastNibble = 0;
		} else { //we got the first of two nibbles to process
			lastNibble = (byte)(0x0F & value);
		}
		return lastNibble;
	}

	public static void finishReadingNibbleArray(ByteBuffer buffer,
			int lastIndex) {
		// lastIndex is the count. For a count of 3, nibble 2 was only peeked, so its byte is
		// consumed here.
		if (lastIndex % 2 != 0) { 
			//numbers just read were not an even number of 4-bit nibbles
			//so consume the extra byte
			buffer.get();
		}
	}

	public static void finishWritingNibbleArray(int lastIndex, ByteBuffer output,
			byte lastNibble) {
		// Passing the odd count flushes the pending low nibble with a zero high nibble.
		if (lastIndex % 2 != 0) { 
			//numbers just written out were not an even number of 4-bit nibbles
			//so write out the accumulated nibble along with a null nibble
			writeNibble(output,(short)0, lastNibble, lastIndex);
		}
	}
	/**
	 * Sizes other than 1, 2, 4 or 8 return null. 8-byte values are plain signed longs.
	 */
	public static long[] readVariableSizeNumberArray(ByteBuffer bb, int count, int size) {
		long[] newArr = new long[count];
		if (size == 1) {
			for (int i = 0; i < count; i++) {
				newArr[i] = FieldReader.readUnsignedByte(bb);
			}
			return newArr;
		} else if (size == 2) {
			for (int i = 0; i < count; i++) {
				newArr[i] = FieldReader.readUnsignedShort(bb);
			}
			return newArr;
		} else if (size == 4) {
			for (int i = 0; i < count; i++) {
				newArr[i] = FieldReader.readUnsignedInt(bb);
			}
			return newArr;
		} else if (size == 8) {
			for (int i = 0; i < count; i++) {
				newArr[i] = bb.getLong();
			}
			return newArr;
		}
		return null;
	}
	public static void writeVariableSizeNumberArray(ByteBuffer bb, int count, short size, long [] values) {
		// Any other size writes nothing, and each value keeps only its low size*8 bits.
		switch (size)
		{
		case 1: for (int i = 0; i < count; i++)	FieldReader.writeUnsignedByte(bb, (int)values[i]);	break;
		case 2: for (int i = 0; i < count; i++)	FieldReader.writeUnsignedShort(bb, (int)values[i]);	break;
		case 4: for (int i = 0; i < count; i++)	FieldReader.writeUnsignedInt(bb, values[i]); 	break;
		case 8: for (int i = 0; i < count; i++)	bb.putLong(values[i]); 	break;
		}
	}		
	
	//write out values as unsigned ints with size being the item count to write 
	public static void writeUnsignedIntArray(ByteBuffer output, int size, long [] values) {
		// With a null array nothing is written. Otherwise size must not exceed values.length.
		if (values == null) return;
		for (int i = 0; i < size; i++)	FieldReader.writeUnsignedInt(output, values[i]);
	}
	public static long [] readUnsignedIntArray(ByteBuffer buffer, int size)
	{
		long []newArr = new long[size];
		for (int i = 0; i < size; i++) newArr[i] = FieldReader.readUnsignedInt(buffer);
		return newArr;
	}

	//write out values as unsigned shorts with size being the item count to write 
	public static void writeUnsignedShortArray(ByteBuffer output, int size, int [] values)
	{
		if (values == null) return;
		for (int i = 0; i < size; i++) FieldReader.writeUnsignedShort(output, values[i]);
	}
	
	public static int[] readUnsignedShortArray(ByteBuffer buffer, int size)
	{
		int []newArr = new int[size];
		for (int i = 0; i < size; i++) newArr[i] = FieldReader.readUnsignedShort(buffer);
		return newArr;					
	}
	
	//write out values as longs with size being the item count to write 
	public static void writeUnsignedLongArray(ByteBuffer output, int size, long [] values)
	{
		for (int i = 0; i < size; i++) 		output.putLong(values[i]);
	}
	
	public static long[] readUnsignedLongArray(ByteBuffer buffer, int size)
	{
		long []newArr = new long[size];
		for (int i = 0; i < size; i++) newArr[i] = buffer.getLong();
		return newArr;
	}
	
	//write out values as unsigned bytes with size being the item count to write 
	public static void writeUnsignedByteArray(ByteBuffer output, int size, short [] values)
	{
		for (int i = 0; i < size; i++) FieldReader.writeUnsignedByte(output, values[i]);
	}
	
	public static short [] readUnsignedByteArray(ByteBuffer buffer, int size)
	{
		short []newArr = new short[size];
		for (int i = 0; i < size; i++) newArr[i] = FieldReader.readUnsignedByte(buffer);
		return newArr;
	}
	
	public static String[] readVariableLengthStringArray(ByteBuffer buffer, int size)
	{
		String []newArr = new String[size];
		for (int i = 0; i < size; i++) newArr[i] = FieldReader.readVariableLengthString(buffer);
		return newArr;
	}

	public static void writeVariableLengthStringArray(ByteBuffer output, int size, String[] values)
	{
		//if size is greater than 0 but the array is null, write blank strings
		if ((size > 0) && (values == null)) {
			values = new String[size];
			//write an empty string
			for (int i = 0; i < size; i++) FieldReader.writeVariableLengthString(output, "");
			return;
		}
		
		for (int i = 0; i < size; i++) FieldReader.writeVariableLengthString(output, values[i]);
	}

	/** Reads <code>count</code> N*1 values, two to a byte, low nibble first. */
	public static short[] readNibbleArray(ByteBuffer buffer, int count) {
		short[] values = new short[count];
		for (int i = 0; i < count; i++) values[i] = readNibble(buffer, i);
		finishReadingNibbleArray(buffer, count);
		return values;
	}

	/** Writes <code>count</code> N*1 values (missing ones as 0), two to a byte. */
	public static void writeNibbleArray(ByteBuffer output, int count, short[] values) {
		byte lastNibble = 0;
		for (int i = 0; i < count; i++)
			lastNibble = writeNibble(output, values != null && i < values.length ? values[i] : 0, lastNibble, i);
		finishWritingNibbleArray(count, output, lastNibble);
	}

	/**
	 * Writes fields 0..total-1 of a record through <code>writer</code>, then
	 * leaves off the trailing fields past the first <code>fieldsRead</code>
	 * ones that hold no value (only zero bytes, or a blank C*1), so that a
	 * record read with missing trailing fields is written as it was read.
	 */
	public static void writeFields(ByteBuffer bb, int total, int fieldsRead, java.util.function.ObjIntConsumer<ByteBuffer> writer) {
		int start = bb.position();
		int[] ends = new int[total];
		for (int i = 0; i < total; i++) {
			writer.accept(bb, i);
			ends[i] = bb.position();
		}
		int keep = total;
		// Drops trailing fields from the end but never below fieldsRead. With total 5, fieldsRead
		// 3 and fields 4 and 5 empty, keep ends at 3 and the position moves back to the end of
		// field 3.
		while (keep > Math.max(fieldsRead, 0) && isEmptyField(bb, keep == 1 ? start : ends[keep - 2], ends[keep - 1])) {
			keep--;
		}
		bb.position(keep == 0 ? start : ends[keep - 1]);
	}

	/**
	 * A zero-length field counts as empty because the loop never runs. A single space counts as
	 * empty because it is a blank C*1.
	 */
	private static boolean isEmptyField(ByteBuffer bb, int from, int to) {
		if (to - from == 1 && bb.get(from) == ' ') {
			return true;
		}
		for (int i = from; i < to; i++) {
			if (bb.get(i) != 0) {
				return false;
			}
		}
		return true;
	}

}

package spry.input;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import spry.model.util.BitArray;

/**
 * Describes a kind of record: its class, its short name, a description, the
 * class of the window that creates one, and the names of its attributes (bean
 * properties of the record class) in file order. Array attributes map to the
 * attribute that holds their count.
 */
public class DataRecordType implements Comparable<DataRecordType> {
	private final Class<?> recordClass;
	private final String typeName;
	private final String description;
	private final Set<String> attributeNames;
	private final Map<String, String> arrayIndexAttributes;
	private boolean userCreatable = true;

	public DataRecordType(Class<?> recordClass, String typeName, String description, String creatorClassName,
			Set<String> attributeNames) {
		this(recordClass, typeName, description, creatorClassName, attributeNames, null);
	}

	public DataRecordType(Class<?> recordClass, String typeName, String description, String creatorClassName,
			Set<String> attributeNames, Map<String, String> arrayIndexAttributes) {
		this.recordClass = recordClass;
		this.typeName = typeName;
		this.description = description;
		this.attributeNames = attributeNames == null ? new LinkedHashSet<>() : new LinkedHashSet<>(attributeNames);
		this.arrayIndexAttributes = arrayIndexAttributes == null ? new HashMap<>() : new HashMap<>(arrayIndexAttributes);
	}

	public Class<?> getRecordClass() {
		return recordClass;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDescription() {
		return description;
	}

	/** The attribute names in file order; a copy the caller may change. */
	public Set<String> getAttributeNames() {
		return new LinkedHashSet<>(attributeNames);
	}

	/** Array attribute to count attribute; a copy the caller may change. */
	public Map<String, String> getArrayIndexAttributes() {
		return new HashMap<>(arrayIndexAttributes);
	}

	/** The attribute holding the element count of the array attribute, or null. */
	public String getArrayIndexAttribute(String arrayAttribute) {
		return arrayIndexAttributes.get(arrayAttribute);
	}

	public boolean isUserCreatable() {
		return userCreatable;
	}

	public void setUserCreatable(boolean userCreatable) {
		this.userCreatable = userCreatable;
	}

	@Override
	public int compareTo(DataRecordType o) {
		int c = String.valueOf(typeName).compareTo(String.valueOf(o.typeName));
		if (c == 0) {
			c = recordClass.getName().compareTo(o.recordClass.getName());
		}
		return c;
	}

	@Override
	public String toString() {
		return typeName;
	}

	/**
	 * The value of the property as shown to a user: "" for null, array
	 * elements separated by spaces, otherwise the value itself.
	 */
	public static Object getTextValue(DataRecord record, PropertyDescriptor property)
			throws IllegalAccessException, InvocationTargetException {
		Method read = property.getReadMethod();
		if (read == null) {
			return "";
		}
		return toText(read.invoke(record));
	}

	public static Object getIndexedTextValue(DataRecord record, IndexedPropertyDescriptor property, int index)
			throws IllegalAccessException, InvocationTargetException {
		Method read = property.getIndexedReadMethod();
		if (read == null) {
			return "";
		}
		return toText(read.invoke(record, index));
	}

	private static Object toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BitArray) {
			return formatBits((BitArray) value);
		}
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					sb.append(' ');
				}
				Object v = Array.get(value, i);
				sb.append(v == null ? "" : v);
			}
			return sb.toString();
		}
		return value;
	}

	/**
	 * Sets the property from text, converted to the property type.
	 * 
	 * @throws IllegalArgumentException
	 *             if the text is no legal value of the type
	 */
	public static void setTextValue(DataRecord record, PropertyDescriptor property, String text)
			throws IllegalAccessException, InvocationTargetException {
		Method write = property.getWriteMethod();
		if (write == null) {
			throw new IllegalArgumentException("Property " + property.getName() + " cannot be set");
		}
		write.invoke(record, parse(property.getPropertyType(), text));
	}

	private static Object parse(Class<?> type, String text) {
		if (type == String.class) {
			return text;
		}
		String t = text == null ? "" : text.trim();
		if (type.isArray()) {
			if (t.isEmpty()) {
				return Array.newInstance(type.getComponentType(), 0);
			}
			String[] parts = t.split("[\\s,]+");
			Object array = Array.newInstance(type.getComponentType(), parts.length);
			for (int i = 0; i < parts.length; i++) {
				Array.set(array, i, parse(type.getComponentType(), parts[i]));
			}
			return array;
		}
		if (t.isEmpty()) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("A value is required");
			}
			return null;
		}
		if (type == short.class || type == Short.class) {
			return (short) parseLong(t);
		}
		if (type == int.class || type == Integer.class) {
			return (int) parseLong(t);
		}
		if (type == long.class || type == Long.class) {
			return parseLong(t);
		}
		if (type == byte.class || type == Byte.class) {
			return (byte) parseLong(t);
		}
		if (type == float.class || type == Float.class) {
			return Float.parseFloat(t);
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(t);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(t);
		}
		if (type == char.class || type == Character.class) {
			return t.charAt(0);
		}
		if (type == java.math.BigInteger.class) {
			return new java.math.BigInteger(t);
		}
		if (type == BitArray.class) {
			return parseBits(t);
		}
		throw new IllegalArgumentException("Cannot set a value of type " + type.getName() + " from text");
	}

	/** Decimal, or hexadecimal after "0x". */
	private static long parseLong(String t) {
		int x = t.toLowerCase().indexOf('x');
		if (x >= 0) {
			return Long.parseLong(t.substring(x + 1), 16);
		}
		return Long.parseLong(t);
	}

	/** The bits as '0' and '1' characters, bit 0 first. */
	private static String formatBits(BitArray bits) {
		byte[] bytes = bits.getBytes();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; bytes != null && i < bits.getBitLength() && i / 8 < bytes.length; i++) {
			sb.append((bytes[i / 8] >> (i % 8) & 1) == 1 ? '1' : '0');
		}
		return sb.toString();
	}

	/** A string of '0' and '1' characters (spaces ignored), bit 0 first. */
	private static BitArray parseBits(String t) {
		String bits = t.replaceAll("\\s", "");
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			char c = bits.charAt(i);
			if (c == '1') {
				bytes[i / 8] |= (byte) (1 << (i % 8));
			} else if (c != '0') {
				throw new IllegalArgumentException(t + " is not a bit string");
			}
		}
		return new BitArray(bytes, bits.length());
	}
}

/*
 * Prints a record's header line (record type, separator, record number) and, unless only names are
 * asked for, one indented line per attribute of its registered record type, read through its
 * getter by reflection.
 */
package spry.ui.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;

/**
 * Prints the attributes of a record, one "name separator value" line each, in the order its record type lists them.
 */
public class AttributeDumper {

	public static void dumpAttributes(DataRecord record, PrintStream out, boolean namesOnly, String separator)
			throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		out.println(record.getRecordType() + separator + record.getRecordNumber());
		if (namesOnly) {
			return;
		}
		DataRecordType type = DataRecordTypeList.getInstance().getType(record.getClass());
		// A record class that the type list does not know is printed whole through its toString.
		if (type == null) {
			out.println(record);
			return;
		}
		for (String att : type.getAttributeNames()) {
			PropertyDescriptor prop;
			try {
				// The getter name is "get" plus the attribute capitalised, e.g. "count" gives
				// "getCount"; an attribute without such a getter is skipped.
				prop = new PropertyDescriptor(att, record.getClass(), "get" + Character.toUpperCase(att.charAt(0)) + att.substring(1), null);
			}
			catch (IntrospectionException e) {
				continue;
			}
			Object value = prop.getReadMethod().invoke(record);
			out.println("  " + att + separator + toText(value));
		}
	}

	private static String toText(Object value) {
		// Null and non-arrays go through String.valueOf; arrays, primitive ones too, are read via
		// Array, e.g. int[]{1, 2} gives "[1, 2]".
		if (value == null || !value.getClass().isArray()) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(value); i++) {
			sb.append(i == 0 ? "" : ", ").append(Array.get(value, i));
		}
		return sb.append(']').toString();
	}
}

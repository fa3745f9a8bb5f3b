/*
 * Base for rules that rewrite fields of input data records. Subclasses supply addCheck for their
 * matching conditions. Requested changes are stored by addChange. propertyBasedChange then applies
 * one change to a record through JavaBeans property descriptors and the text accessors of
 * DataRecordType, logging the old and new values.
 */
package spry.model.rules;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.input.DataRecordType;

public abstract class AbstractRule {

	protected static Logger logger =
			Logger.getLogger("spry.model.rules");

	/**
	 * Created on the first addChange, so it stays null for a rule that has no changes.
	 * LinkedHashMap keeps changes in the order they were added.
	 */
	protected Map<String, String> changes;

	public abstract void addCheck(String field, String regex);

	/**
	 * Example field syntax: "sdr.handler_typ"
	 */
	public void addChange(String field, String value) {
		// A null field or null value is ignored without error.
		if (field == null || value == null) {
			return;
		}

		if (changes == null) {
			changes = new LinkedHashMap<String, String>();
		}

		// Keys are lowercased, so "SDR.Handler_Typ" and "sdr.handler_typ" share one entry, and the
		// later value replaces the earlier.
		changes.put(field.toLowerCase(), value);
	}

	/**
	 * Despite its name, field carries the new value and property names the target property on
	 * class cl.
	 */
	protected void propertyBasedChange(DataRecord record, String field, Class<?> cl, String property) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		// a value naming a record field (mir./sdr.) is copied from that field; any other value is set as text
		if (field.toLowerCase().matches("(mir|sdr)\\..*")) {
			// Dropping four characters strips the "mir." or "sdr." prefix, so "mir.lot_id" becomes
			// "lot_id". The source property is looked up on the same class cl.
			PropertyDescriptor changeProp = new PropertyDescriptor(field.substring(4), cl);

			Object v = DataRecordType.getTextValue(record, changeProp);
			field = v == null ? null : v.toString();
		}

		// PropertyDescriptor throws IntrospectionException when cl has no matching getter and
		// setter for property.
		PropertyDescriptor prop = new PropertyDescriptor(property, cl);

		logger.info("Change " + property + " from " + DataRecordType.getTextValue(record, prop) + " to " + field);

		DataRecordType.setTextValue(record, prop, field);
	}
}

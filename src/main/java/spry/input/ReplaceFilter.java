/*
 * Matches records by type name without regard to case, looks up the named bean property once per
 * record class, and sets it from text through DataRecordType.setTextValue, so the change is made
 * on the record object itself.
 */
package spry.input;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.logging.Logger;

/**
 * Sets one field of every record of one type to a new value (for example MIR.lot_id),
 * before the records reach the users added after it.
 */
public class ReplaceFilter implements RecordUser {

	private static Logger logger = Logger.getLogger("spry.input");

	private String recordName;
	private String fieldName;
	private String newValue;
	private PropertyDescriptor property;
	private Class<?> propertyClass;

	public ReplaceFilter(String recordName, String fieldName, String newValue) {
		this.recordName = recordName;
		this.fieldName = fieldName;
		this.newValue = newValue;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record == null || recordName == null || !recordName.equalsIgnoreCase(record.getRecordType())) {
			return;
		}
		PropertyDescriptor pd = findProperty(record.getClass());
		// Unknown or read-only fields leave the record as it is.
		if (pd == null || pd.getWriteMethod() == null) {
			return;
		}
		try {
			DataRecordType.setTextValue(record, pd, newValue);
		} catch (Exception e) {
			// A value the type rejects, such as null for a primitive field, is logged and the
			// record passes on unchanged.
			logger.warning("Could not set " + recordName + "." + fieldName + " to " + newValue + ": " + e);
		}
	}

	private PropertyDescriptor findProperty(Class<?> recordClass) {
		// Caches the last class looked up; a class without the field caches null, so its warning
		// is logged only once until another class arrives.
		if (recordClass == propertyClass) {
			return property;
		}
		propertyClass = recordClass;
		property = null;
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(recordClass).getPropertyDescriptors()) {
				if (pd.getName().equalsIgnoreCase(fieldName)) {
					property = pd;
					break;
				}
			}
		} catch (IntrospectionException e) {
			logger.warning(e.toString());
		}
		if (property == null) {
			logger.warning("Record " + recordName + " has no field " + fieldName);
		}
		return property;
	}

	@Override
	public void finish() {
	}

	@Override
	public String toString() {
		return recordName + "." + fieldName + "=" + newValue;
	}
}

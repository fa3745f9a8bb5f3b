package spry.input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the known record types, one {@link DataRecordType} per
 * record class. Each record class registers its type from its static
 * initializer.
 */
public class DataRecordTypeList {
	private static final DataRecordTypeList instance = new DataRecordTypeList();

	private final Map<Class<?>, DataRecordType> types = new LinkedHashMap<>();

	private DataRecordTypeList() {
	}

	public static DataRecordTypeList getInstance() {
		return instance;
	}

	/** Adds the type, replacing a type registered before for the same class. */
	public synchronized void addType(DataRecordType type) {
		types.put(type.getRecordClass(), type);
	}

	/**
	 * The type of the record class, or null. The class is initialized first,
	 * so that a record class registers itself before it is looked up.
	 */
	public DataRecordType getType(Class<?> recordClass) {
		if (recordClass == null) {
			return null;
		}
		synchronized (this) {
			DataRecordType type = types.get(recordClass);
			if (type != null) {
				return type;
			}
		}
		try {
			Class.forName(recordClass.getName(), true, recordClass.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		synchronized (this) {
			return types.get(recordClass);
		}
	}

	public synchronized Iterator<DataRecordType> getTypes() {
		return new ArrayList<>(types.values()).iterator();
	}
}

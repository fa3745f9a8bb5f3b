/*
 * Shows the records of one record class as table rows, read either from the data store by record
 * type id or from an explicitly set list, which takes precedence. makeColumnLists builds the
 * column names and types and sets recordType and usedProperties, so it must run before cells are
 * read. getValue reads bean properties by reflection and formats them as text. setValue parses
 * edited text into the type of the current value, writes it, fires a change event and, for
 * store-backed rows, updates the store.
 */
package spry.model.tables;

import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.StringUtils;

public class RecordTypeTableModel<T extends DataRecord> extends AbstractDataStoreBasedTableModel<T> {

	/**
	 * Maps attribute names, which are also the column names, to bean properties; makeProperties
	 * clears and refills it.
	 */
	Map<String,PropertyDescriptor> usedProperties = new HashMap<String,PropertyDescriptor>();
	/**
	 * Short properties whose name contains "fl"; getValue shows these as hex.
	 */
	Set<PropertyDescriptor> flags = Sets.newHashSet();
	/**
	 * Id from StdfRecordTypes for the row class, set in makeColumnLists and used for every store
	 * lookup.
	 */
	byte recordType = 0;
	/**
	 * When not null, rows come from this list instead of the data store, and edits skip
	 * dataStore.updateRecord.
	 */
	private List<T> explicitRecords = null;

	public RecordTypeTableModel(RecordBasedDataStore mds,Class<T> aClass) {
		super(mds);
		setRowUnitClass(aClass);
		setDataStore(mds);
	}

	/**
	 * With no store, rows must be supplied through setExplicitRecords, because getRowCount and
	 * getRowUnit otherwise call dataStore.
	 */
	public RecordTypeTableModel(Class<T> aClass) {
		super();
		dataStore = null;
		setRowUnitClass(aClass);
	}

	public RecordTypeTableModel() {
		super();
		dataStore = null;
	}

	public List<T> getExplicitRecords(){
		return explicitRecords;
	}

	public void setExplicitRecords(List<T> records){
		explicitRecords = records;
	}

	public int getKeyColumnCount() {
		return 1;
	}

	protected void makeColumnLists() {
		recordType = StdfRecordTypes.getIdForClass(getRowUnitClass());
		DataRecordType drt = DataRecordTypeList.getInstance().getType(getRowUnitClass());
		// Without a registered type, k is an empty set and the table has only the data file
		// column.
		Set<String> k = drt==null?null:drt.getAttributeNames(); 
		if (k == null) k = new TreeSet<String>();

		String[] cols = {"Data_File"};
		// For example, three attribute names give four columns, with DATA_FILE at index 0.
		int colcount = cols.length+k.size();

		columnNames = new String[colcount];
		columnTypes = new Class[colcount];

		int i = 0;
		for (i = 0; i < cols.length; i++) {
			columnNames[i] = cols[i].toUpperCase();
			columnTypes[i] = String.class;
		}

		// i carries on from cols.length, so attributes fill columns 1 onward in the set's
		// iteration order.
		for (String s:k){
			columnNames[i] = s;
			columnTypes[i++] = String.class;
		}

		try {
			makeProperties(k);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}

	private void makeProperties(Set<String> names) throws IntrospectionException {
		if (getRowUnitClass() == null) return;

		BeanInfo i = Introspector.getBeanInfo(getRowUnitClass());
		PropertyDescriptor[] prop = i.getPropertyDescriptors();

		usedProperties.clear();

		for (int x = 0; x < prop.length; x++) {
			// Attribute names with no matching bean property get no entry, so their cells show ""
			// and can't be edited.
			if (names.contains(prop[x].getName())) {
				usedProperties.put(prop[x].getName(), prop[x]);
				// Special case for processing flag fields.
				if (prop[x].getPropertyType().toString().equals("short") &&
						prop[x].getName().contains("fl")) {
					flags.add(prop[x]);
				}
			}
		}
	}

	@Override
	public int getRowCount() {
		if (explicitRecords!=null){
			return explicitRecords.size();
		}
		return dataStore.getTypeCount(recordType);
	}

	public T getRowUnit(int row) {
		if (explicitRecords!=null){
			return explicitRecords.get(row);
		}
		return (T) dataStore.getRecordByType(recordType,row);
	}

	protected Object getValue(int row, int col) {
		try{
			T aRow = getRowUnit(row);
			if (aRow == null) return null;
			
			// Column 0 prefers the STDF file, then falls back to the source file name, and is null
			// otherwise.
			if (col == 0){
				DataFile df = aRow.getSourceFile();
				if (df == null) return null;
				if (df.getStdfFile() != null) return df.getStdfFile();
				if(df.getSourceFile() != null) {
					// Fall back to the source file name.
					return aRow.getSourceFile().getName();
				}
				return null;
			}
			// Lookup is by column header, so the header must equal the property name.
			PropertyDescriptor p = usedProperties.get(getColumnName(col));
			
			if (p  == null)
				return "";

			if (p instanceof IndexedPropertyDescriptor){
				return getArrayValue((IndexedPropertyDescriptor)p, aRow);
			}
			
			
			Method read = p.getReadMethod();
			Object rtn = null;
			try {
				rtn = read.invoke(aRow);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (rtn == null) return "";

			// A flag value goes through StringUtils.hexFormatShort rather than plain toString.
			if (flags.contains(p)){
				return StringUtils.hexFormatShort((Short)rtn);
			}
			if (rtn instanceof Date){
				return StringUtils.makeDateTime((Date)rtn);
			}
			return rtn.toString();
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Index 0, 1, 2 and so on are read until the getter throws. For values [3, 7] this gives "3 7
	 * ", because the separator for index 2 is added before its read fails; a null element adds
	 * nothing but keeps its separator.
	 */
	protected String getArrayValue(IndexedPropertyDescriptor p, T aRow) {
		StringBuffer rtn = new StringBuffer();

		Object value = null;

		Method read = p.getIndexedReadMethod();
		// Read indices until the indexed getter fails.
		for (int i = 0;;i++){
			try {
				if (i > 0) rtn.append(" ");
				value =  read.invoke(aRow, i);
				
				if (value!=null) rtn.append(value.toString());
			} catch (Exception e) {
				break;
			}
		}
		return rtn.toString();
	}
	
	/**
	 * A cell is editable only off column 0, for a row with a source file, and for a mapped
	 * property that has a setter.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col == 0) return false;
		T aRow = getRowUnit(row);
		
		if (aRow == null || aRow.getSourceFile() == null) return false;
		
		PropertyDescriptor p = usedProperties.get(getColumnName(col));
		if (p  == null) return false;
		
		Method write = p.getWriteMethod();
		
		if (write == null) return false;
		return true;
	}

	protected void setArrayValue(IndexedPropertyDescriptor p,T rowUnit,Object newValue) {
		
	};
	
	
	protected void setValue(Object value, int row, int col) {
		try{
			if (col == 0) return;
			T aRow = getRowUnit(row);

			if (aRow == null || aRow.getSourceFile() == null) return;

			PropertyDescriptor p = usedProperties.get(getColumnName(col));
			if (p == null) return;
			if (p instanceof IndexedPropertyDescriptor){
				setArrayValue((IndexedPropertyDescriptor)p, aRow, value);
				return;
			}
			Method write = p.getWriteMethod();
			if (write == null) return;

			// Raw value and value object.
			Object rawValue = null;
			Object writeValue = value;

			// May need this to fire the change event.
			Object oldValue = null;

			Method read = p.getReadMethod();

			// Get the old value to determine the type and needed conversions.
			try {
				// The current value decides which parse applies; if this read fails, rawValue
				// stays null and the edited value is written unchanged.
				rawValue = read.invoke(aRow);
				oldValue = rawValue;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (value instanceof String){
					if (rawValue instanceof Long )
						writeValue = Long.parseLong(value.toString());
					else if (rawValue instanceof Integer )
						writeValue = Integer.parseInt(value.toString());
					else if (rawValue instanceof Short ){
						// For example, "0x1F" has its last 'x' at index 1, so "1F" is parsed in
						// base 16 to 31; "0x" with nothing after it writes null.
						if (((String)value).contains("x")){
							// Parse the hex digits after the last 'x'.
							int x = value.toString().lastIndexOf('x');
							if (x<value.toString().length()-1){
								writeValue = value.toString().substring(x+1);
								writeValue = Short.parseShort((String)writeValue,16);
							} else writeValue = null;
						} else
							writeValue = Short.parseShort(value.toString());
					}
					
					else if (rawValue instanceof Float )
						writeValue = Float.parseFloat(value.toString());
				}
				// A parse failure throws before this point and lands in the catch below, so
				// nothing is written or fired.
				if (read != null) {
					write.invoke(aRow,writeValue);
					// The event carries the value read before the write, with the converted value
					// as the new value.
					RecordPropertyChangeDistributor.getInstance().fireChange(aRow,p.getName(),oldValue,writeValue);
					// Only rows taken from the store are written back to it.
					if (explicitRecords == null && dataStore != null) dataStore.updateRecord(aRow);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
	}
}

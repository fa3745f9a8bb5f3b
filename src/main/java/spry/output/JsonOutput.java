/*
 * Writes every record of a record-based data store as one JSON array, with one object per record.
 * Fields are found through JavaBeans introspection. Each attribute name of the record's type is
 * looked up, ignoring case, among the readable properties of the record's own class and the
 * writable properties of the STDF class it stands for. A field is written only when both
 * properties exist and its value is not null. Property maps are cached per class. A request to
 * write a table becomes a write of that table's data store.
 */
package spry.output;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.TableModel;

import com.google.common.collect.Maps;
import com.google.gson.stream.JsonWriter;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.util.BitArray;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Writes all records of a data store as JSON, in the form {@link spry.input.JsonImporter} reads back
 * (DataFileConverter -json, and -stdf for .json input): an array of records, each an object with the
 * record type in "record" and the fields that can be set, by name, in file order; array fields as JSON arrays.
 */
public class JsonOutput implements TableDataStreamer {

	private OutputStream stream;
	private JsonWriter writer;
	/**
	 * Property descriptors keyed by lower-cased name, one map per class. getProperties fills each
	 * map on first use, and the maps are kept for the streamer's lifetime.
	 */
	private final Map<Class<?>, Map<String, PropertyDescriptor>> properties = Maps.newHashMap();

	@Override
	public void start() throws IOException {
		writer = new JsonWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
	}

	/** The whole data store of the table (JSON holds records, not tables). */
	@Override
	public int outputTabularData(TableModel data) throws IOException {
		// Only tables backed by a data store lead to output. For any other table nothing is
		// written and -1 is returned.
		if (data instanceof DataStoreBasedTableModel) {
			return outputAllData(((DataStoreBasedTableModel<?>) data).getDataStore());
		}
		return -1;
	}

	@Override
	public int outputAllData(DataStore ds) throws IOException {
		// This check comes before start, so a wrong kind of store leaves the writer unopened.
		if (!(ds instanceof RecordBasedDataStore)) {
			throw new IOException("JSON output needs the records of an STDF data store");
		}
		if (writer == null) {
			start();
		}
		writer.beginArray();
		for (Iterator<DataRecord> it = ((RecordBasedDataStore) ds).getRecords(); it.hasNext();) {
			writeRecord(it.next());
		}
		writer.endArray();
		// The result is 0, not a count of records.
		return 0;
	}

	private void writeRecord(DataRecord record) throws IOException {
		DataRecordType type = DataRecordTypeList.getInstance().getType(record.getClass());
		// Records whose class has no registered type are skipped without a message.
		if (type == null) {
			return;
		}
		// lightweight results (e.g. PTRResult) stand for the STDF record class that is read back
		Class<?> recordClass = StdfRecordTypes.getTypeClass(StdfRecordTypes.getIdForClass(record.getClass()));
		// When no STDF class is found for the record's id, the record's own class also supplies
		// the settable properties.
		Map<String, PropertyDescriptor> settable = getProperties(recordClass == null ? record.getClass() : recordClass);
		Map<String, PropertyDescriptor> fields = getProperties(record.getClass());
		writer.beginObject();
		writer.name("record").value(type.getTypeName());
		for (String name : type.getAttributeNames()) {
			PropertyDescriptor pd = fields.get(name.toLowerCase());
			PropertyDescriptor field = settable.get(name.toLowerCase());
			// A field is kept only if the record can read it and the read-back class can set it.
			// For example, a getter with no setter on the STDF class is left out.
			if (pd == null || pd.getReadMethod() == null || field == null || field.getWriteMethod() == null) {
				continue;
			}
			Object value;
			try {
				value = pd.getReadMethod().invoke(record);
				// Bit arrays are written as the text form from DataRecordType instead of as
				// objects.
				if (value instanceof BitArray) {
					value = DataRecordType.getTextValue(record, pd);
				}
			} catch (ReflectiveOperationException e) {
				throw new IOException("Cannot read " + type.getTypeName() + "." + name, e);
			}
			// Null fields are left out rather than written as JSON null.
			if (value == null) {
				continue;
			}
			writer.name(name);
			// Primitive and object arrays are both walked with java.lang.reflect.Array. A null
			// element inside an array does become JSON null through writeValue.
			if (value.getClass().isArray()) {
				writer.beginArray();
				for (int i = 0; i < Array.getLength(value); i++) {
					writeValue(Array.get(value, i));
				}
				writer.endArray();
			} else {
				writeValue(value);
			}
		}
		writer.endObject();
	}

	private void writeValue(Object value) throws IOException {
		if (value == null) {
			writer.nullValue();
		} else if (value instanceof Boolean) {
			writer.value((Boolean) value);
		} else if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
			writer.value((Number) value);
		} else {
			writer.value(value.toString());
		}
	}

	/**
	 * Introspection runs once per class and its result is cached. If it fails, an IOException is
	 * thrown and nothing is cached for that class.
	 */
	private Map<String, PropertyDescriptor> getProperties(Class<?> recordClass) throws IOException {
		Map<String, PropertyDescriptor> map = properties.get(recordClass);
		if (map == null) {
			map = Maps.newHashMap();
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(recordClass).getPropertyDescriptors()) {
					map.put(pd.getName().toLowerCase(), pd);
				}
			} catch (IntrospectionException e) {
				throw new IOException(e);
			}
			properties.put(recordClass, map);
		}
		return map;
	}

	@Override
	public void finish(File f) throws IOException {
		// Closing the JsonWriter also closes the stream under it. Without start, only the stream
		// is closed.
		if (writer != null) {
			writer.close();
			writer = null;
		} else if (stream != null) {
			stream.close();
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public void setOutputStream(OutputStream os) {
		this.stream = os;
	}

	@Override
	public void setOutputName(String name) {
		// the name is not part of the records
	}

	@Override
	public String getDefaultSuffix() {
		return "JSON";
	}

	@Override
	public boolean hasTableSpecificContent() {
		// False makes ProcessedLotDataOutputter write the whole data store instead of the tables
		// it was given.
		return false;
	}
}

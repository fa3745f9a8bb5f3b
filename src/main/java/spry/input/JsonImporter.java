/*
 * Streams a JSON array with Gson's JsonReader, parsing one element at a time into a tree, building
 * an instance of the matching STDF record class through its no-argument constructor and filling
 * its writable bean properties through DataRecordType.setTextValue before passing it to the record
 * user. The property cache and the set of reported unknown fields live as long as the importer.
 * finish is sent when the array ends or reading is aborted, but not when an IOException is thrown.
 */
package spry.input;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import spry.reader.stdf.FAR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Reads STDF records written as JSON and sends them to the record user, in order. The file is an array of
 * records, or an object whose member "records" is that array. Each record is an object with the record type in
 * "record" and the STDF fields by name (case ignored), e.g.
 * <code>{"record":"PTR","test_num":100,"head_num":1,"site_num":1,"result":1.5,"test_txt":"Vdd"}</code>;
 * array fields are JSON arrays; fields the record does not have are ignored (with a warning). A FAR is sent first
 * when the file does not start with one.
 */
public class JsonImporter implements DataFileReader {

	private static Logger logger = Logger.getLogger("spry.input");

	private RecordUser recordUser;
	/**
	 * Volatile so that abortReading from another thread stops the loop in readFile before the next
	 * record.
	 */
	private volatile boolean aborted;
	/**
	 * Writable properties of each record class, keyed by lowercased name; filled on first use by
	 * getProperties.
	 */
	private final Map<Class<?>, Map<String, PropertyDescriptor>> properties = Maps.newHashMap();
	/**
	 * Class.field pairs already warned about, so each unknown field is logged once per importer.
	 */
	private final Set<String> unknownFields = Sets.newHashSet();

	public JsonImporter() {
	}

	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void abortReading() {
		aborted = true;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		try {
			// For the object form, members before "records" are skipped; if it is absent, hasNext
			// turns false, peek sees the end of the object and the IOException below is thrown.
			if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext() && !reader.nextName().equals("records")) {
					reader.skipValue();
				}
				if (reader.peek() != JsonToken.BEGIN_ARRAY) {
					throw new IOException("JSON input has no \"records\" array");
				}
			}
			reader.beginArray();
			int count = 0;
			// Each element is parsed into a tree on its own, so only one record is held at a time;
			// count is 1-based and names the record in error messages.
			while (!aborted && reader.hasNext()) {
				count++;
				JsonElement element = JsonParser.parseReader(reader);
				if (!element.isJsonObject()) {
					throw new IOException("JSON record " + count + " is not an object: " + element);
				}
				DataRecord record = makeRecord(element.getAsJsonObject(), count);
				if (count == 1 && !(record instanceof FAR)) {
					addStdfHeader(recordUser);
				}
				if (recordUser != null) {
					recordUser.processRecord(record, -1L);
				}
			}
		} catch (IllegalStateException | JsonParseException e) {
			// JsonReader signals a wrong token with IllegalStateException and Gson's parser with
			// JsonParseException; both reach the caller as IOException.
			throw new IOException("Malformed JSON: " + e.getMessage(), e);
		}
		if (recordUser != null) {
			recordUser.finish();
		}
	}

	private DataRecord makeRecord(JsonObject json, int count) throws IOException {
		JsonElement type = json.get("record");
		if (type == null || !type.isJsonPrimitive()) {
			throw new IOException("JSON record " + count + " has no \"record\" type");
		}
		Class<?> recordClass = findRecordClass(type.getAsString());
		if (recordClass == null) {
			throw new IOException("JSON record " + count + ": unknown record type " + type.getAsString());
		}
		DataRecord record;
		try {
			record = (DataRecord) recordClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot create " + recordClass.getSimpleName(), e);
		}
		Map<String, PropertyDescriptor> fields = getProperties(recordClass);
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			// Null values are skipped, leaving the field at its default.
			if (e.getKey().equals("record") || e.getValue().isJsonNull()) {
				continue;
			}
			// Keys are lowercased to match the map, so "TEST_NUM" and "test_num" reach the same
			// property.
			PropertyDescriptor pd = fields.get(e.getKey().toLowerCase());
			if (pd == null) {
				if (unknownFields.add(recordClass.getSimpleName() + "." + e.getKey())) {
					logger.warning("JSON record " + count + ": " + recordClass.getSimpleName() + " has no field " + e.getKey()
							+ "; ignored");
				}
				continue;
			}
			try {
				DataRecordType.setTextValue(record, pd, toText(e.getValue()));
			} catch (Exception ex) {
				// Setter failures arrive wrapped in InvocationTargetException, so its cause is
				// shown; parse errors have no cause and are shown themselves.
				Throwable cause = ex.getCause() == null ? ex : ex.getCause();
				throw new IOException("JSON record " + count + ": bad value " + e.getValue() + " for "
						+ recordClass.getSimpleName() + "." + e.getKey() + " (" + cause + ")");
			}
		}
		return record;
	}

	private static String toText(JsonElement value) {
		if (!value.isJsonArray()) {
			return value.getAsString();
		}
		// Array elements are joined with spaces, which setTextValue splits again: [1,2,3] becomes
		// "1 2 3".
		StringBuilder sb = new StringBuilder();
		for (JsonElement v : (JsonArray) value) {
			sb.append(sb.length() == 0 ? "" : " ").append(v.getAsString());
		}
		return sb.toString();
	}

	private static Class<?> findRecordClass(String name) {
		// Linear search of the STDF type table from id 1, matching the class's simple name without
		// regard to case, e.g. "ptr" finds the PTR class.
		for (byte id = 1; id < StdfRecordTypes.TYPE_COUNT; id++) {
			Class<?> c = StdfRecordTypes.getTypeClass(id);
			if (c != null && c.getSimpleName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	private Map<String, PropertyDescriptor> getProperties(Class<?> recordClass) throws IOException {
		Map<String, PropertyDescriptor> map = properties.get(recordClass);
		if (map == null) {
			map = Maps.newHashMap();
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(recordClass).getPropertyDescriptors()) {
					if (pd.getWriteMethod() != null) {
						map.put(pd.getName().toLowerCase(), pd);
					}
				}
			} catch (IntrospectionException e) {
				throw new IOException(e);
			}
			properties.put(recordClass, map);
		}
		return map;
	}
}

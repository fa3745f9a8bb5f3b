package spry.input;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Logger;

import com.google.common.collect.Maps;

import spry.reader.stdf.StdfReader;
import spry.util.FileUtils;

/**
 * Registry of the data file readers by file suffix. STDF (also gzipped or zipped) is read by StdfReader;
 * other formats by their readers, registered by class name when they are present.
 */
public class DataFileReaderFactory {

	private static Logger logger = Logger.getLogger("spry.input");

	private static DataFileReaderFactory instance = null;

	private Map<String, Supplier<DataFileReader>> readers = Maps.newTreeMap();

	public static synchronized DataFileReaderFactory getInstance() {
		if (instance == null) {
			instance = new DataFileReaderFactory();
		}
		return instance;
	}

	private DataFileReaderFactory() {
		for (String suffix : new String[] { "stdf", "std", "std_1", "stdgz", "gz", "zip" }) {
			addReader(suffix, StdfReader::new);
		}
		registerPossibleReader("spry.input.AtdfReader", "atdf");
		registerPossibleReader("spry.input.JsonImporter", "json");
		registerPossibleReader("spry.input.TdtfReader", "tdtf");
		registerPossibleReader("spry.input.Dta881Reader", "dta");
		registerPossibleReader("spry.reader.wat.TsmcWatReader", "wat");
		registerPossibleReader("spry.ext.tdkinvensense.WafFileReader", "waf");
	}

	public void addReader(String suffix, Supplier<DataFileReader> reader) {
		readers.put(suffix.toLowerCase(), reader);
	}

	private void registerPossibleReader(String className, String suffix) {
		try {
			Class<? extends DataFileReader> cl = Class.forName(className, false, DataFileReaderFactory.class.getClassLoader())
				.asSubclass(DataFileReader.class);
			cl.getConstructor();
			addReader(suffix, () -> {
				try {
					return cl.getConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					logger.warning("Could not create reader " + className + ": " + e);
					return null;
				}
			});
		} catch (Throwable t) {
			logger.fine("Reader " + className + " for " + suffix + " is not available");
		}
	}

	/** @return a new reader for the suffix (case ignored), or null if none is registered */
	public DataFileReader getReader(String suffix) {
		if (suffix == null) {
			return null;
		}
		Supplier<DataFileReader> s = readers.get(suffix.toLowerCase());
		return s == null ? null : s.get();
	}

	/** @return a new reader for the file, chosen by its suffix (a gzipped STDF counts as STDF) */
	public DataFileReader getReader(File f) {
		DataFileReader reader = getReader(FileUtils.getExtension(f.getName()));
		if (reader == null) {
			String original = FileUtils.getOriginalExtension(f);
			if (original != null && original.toLowerCase().startsWith("std")) {
				reader = getReader("stdf");
			} else {
				reader = getReader(original);
			}
		}
		return reader;
	}
}

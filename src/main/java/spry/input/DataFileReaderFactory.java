package spry.input;

import java.util.Map;
import java.util.function.Supplier;

import com.google.common.collect.Maps;

import spry.ext.tdkinvensense.WafFileReader;
import spry.reader.stdf.StdfReader;
import spry.reader.wat.TsmcWatReader;

/**
 * Registry of the data file readers by file suffix. STDF (also gzipped or zipped) is read by StdfReader;
 * other formats by their readers.
 */
public class DataFileReaderFactory {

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
		addReader("atdf", AtdfReader::new);
		addReader("json", JsonImporter::new);
		addReader("tdtf", TdtfReader::new);
		addReader("dta", Dta881Reader::new);
		addReader("wat", TsmcWatReader::new);
		addReader("waf", WafFileReader::new);
	}

	public void addReader(String suffix, Supplier<DataFileReader> reader) {
		readers.put(suffix.toLowerCase(), reader);
	}
}

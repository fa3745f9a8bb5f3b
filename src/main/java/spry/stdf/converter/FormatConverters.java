/*
 * Maps lower-case file suffixes to functions that take two files and produce a data file paired
 * with its data store, through one eagerly built shared instance. The constructor fills the map
 * with built-in readers and tries to load optional readers by class name, skipping any that cannot
 * be loaded. Callers then look up a reader by suffix or add and replace entries.
 */
package spry.stdf.converter;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.AtdfReader;
import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.DataStore;
import spry.reader.CsvToStdfReader;
import spry.reader.stdf.JsonStdfImporter;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.util.Pair;

public class FormatConverters {
	private static FormatConverters instance = new FormatConverters();

	public static FormatConverters getInstance() {
		return instance;
	}

	/**
	 * Instance fields such as the map are initialized before this body runs, so init() can fill
	 * them.
	 */
	private FormatConverters() {
		init();
	}

	private Logger logger = Logger.getLogger("spry.stdf.converter");

	private Map<String, BiFunction<File, File, Pair<DataFile, DataStore>>> converters = Maps.newTreeMap();

	public void addConverter(String suffix, BiFunction<File, File, Pair<DataFile, DataStore>> converter) {
		converters.put(suffix.toLowerCase(), converter);
	}

	public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter(String suffix) {
		if (suffix == null) {
			return null;
		}
		// Keys are stored lower-case, so "CSV" and "csv" find the same entry; an unknown suffix
		// gives null.
		return converters.get(suffix.toLowerCase());
	}

	private void init() {
		// The function type cannot throw checked exceptions, so a read failure is returned as null
		// instead.
		converters.put("csv", (inp, outp) -> {
			try {
				return CsvToStdfReader.generateFromCsv(inp, outp);
			} catch (IOException io) {
				return null;
			}
		});

		// these can only work if they are available, not part of core product
		registerPossibleType("spry.reader.wat.TsmcWatReader", "wat");

		// core reader
		converters.put("json", JsonStdfImporter::createDataFromJson);
		converters.put("tdtf", TdtfReader::createDataFromTdtf);

		// these can only work if they are available, not part of the core product
		registerPossibleType("spry.input.Dta881Reader", "dta");

		registerPossibleType("spry.ext.tdkinvensense.WafFileReader", "waf");

		// core reader
		converters.put("atdf", AtdfReader::createDataFromAtdf);

		// core readers
		converters.put("stdf", StdfDataStoreGenerator::getConverter);
		converters.put("std_1", StdfDataStoreGenerator::getConverter);
		converters.put("std", StdfDataStoreGenerator::getConverter);

	}

	private void registerPossibleType(String className, String suffix) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends ConverterSource> cl = (Class<? extends ConverterSource>) Class.forName(className);
			// Any failure, such as a missing class, no usable no-arg constructor or a class not
			// implementing ConverterSource, is caught below, and the suffix is left unregistered.
			ConverterSource source = cl.newInstance();
			addConverter(suffix, source.getConverter());
		} catch (Throwable t) {
			logger.warning("Could not make converter source from " + className + " for " + suffix);
		}
	}
}

package spry.stdf.converter;

import java.io.File;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.util.Pair;

/**
 * A reader of another format that can convert a file of that format (input, output STDF file).
 */
public interface ConverterSource {

	/**
	 * The function takes the input file first and the STDF file to write second.
	 */
	BiFunction<File, File, Pair<DataFile, DataStore>> getConverter();
}

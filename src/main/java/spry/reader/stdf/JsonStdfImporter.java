/*
 * Converts a JSON input file into an STDF file on disk and returns the parsed DataFile with its
 * data store. The output path is resolved first. The "Save All Test Info In Every Record" option
 * is then forced on while the JSON is read into a DataFile and the prepared StdfDataStore writes
 * it out. The option's earlier value is restored on both success and failure.
 */
package spry.reader.stdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import spry.input.DataFile;
import spry.input.JsonImporter;
import spry.model.DataStore;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class JsonStdfImporter {
	public static Pair<DataFile, DataStore> createDataFromJson(File inp, File stdf) {
		// When stdf is null the output file goes in the working directory, and when it is a
		// directory the same name is placed inside it; any other value is used as given.
		String defaultName = FileUtils.getBaseName(inp)+".stdf";		
		if (stdf == null) {
			stdf = new File(defaultName);
		} else if (stdf.isDirectory()) {
			File outputDir = stdf;
			stdf = new File(outputDir, defaultName);
		}
		boolean originalSaveAll = NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record");
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", Boolean.TRUE);
		DataFile df = new DataFile(stdf);
		JsonImporter importer = new JsonImporter();
		StdfDataStore dataStore = StdfDataStoreGenerator.prepareFromFile(df, importer);
		try(InputStream is = new FileInputStream(inp);) {
			importer.readFile(is, df);
			try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
				dataStore.save(outputStream, df);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
			return null;
		}
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
		return new Pair<>(df,dataStore);
	}
}

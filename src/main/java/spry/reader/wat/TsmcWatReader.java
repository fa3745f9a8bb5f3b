/*
 * Converts a whitespace-separated text report into STDF records, and can also write them out as an
 * STDF file. readFile parses two header lines into an MIR. It then reads repeated sections, each
 * made of a test-name line, a unit line, wafer/site data rows ending at a "---" line, and high and
 * low limit lines. The wafers, waferSites, waferSiteResults and tests fields collect results
 * across all sections, and sendDataRecords emits them afterwards. addRecordUser must be called
 * before readFile, because sending records uses recordUser.
 */
package spry.reader.wat;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.stdf.converter.ConverterSource;
import spry.util.Counter;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class TsmcWatReader implements DataFileReader, ConverterSource {
	private Logger logger = Logger.getLogger("spry.reader");
	private RecordUser recordUser = null;

	@Override
	public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
		// Picks the output file this way: with no target it is the input's base name plus ".stdf"
		// in the working directory; with a directory target it is that same name inside the
		// directory; any other target is used as given. A new reader is created for each call
		// because parsed state lives in its fields.
		return (inp, stdf) -> {
			String defaultName = FileUtils.getBaseName(inp) + ".stdf";
			if (stdf == null)
				stdf = new File(defaultName);
			else if (stdf.isDirectory()) {
				File outputDir = stdf;
				stdf = new File(outputDir, defaultName);
			}
			DataFile df = new DataFile(stdf);
			TsmcWatReader importer = new TsmcWatReader();
			// These transient options are set before prepareFromFile and are restored on both the
			// success and the failure path. On failure the stack trace is printed and the
			// converter returns null.
			NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Name");
			NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
			NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate X/Y Parts");
			NewOptionsManager.getInstance().setTransientOption("Include Original Results of Retested Parts in Counts");
			StdfDataStore dataStore = StdfDataStoreGenerator.prepareFromFile(df, importer);
			try {
				try (InputStream is = new FileInputStream(inp)) {
					importer.readFile(is, df);
					try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(stdf))) {
						// Summaries are rebuilt from the records the reader has just delivered,
						// before the store is written out.
						dataStore.recreateSummaries(true);
						dataStore.save(os, df);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				NewOptionsManager.getInstance().restoreTransientOptions();
				return null;
			}
			NewOptionsManager.getInstance().restoreTransientOptions();
			return new Pair<>(df, dataStore);
		};
	}

	
	// KEYS AND DATA BUCKETS
	
	Set<String> wafers = Sets.newLinkedHashSet();
	/**
	 * Holds the distinct sites for each wafer in first-seen order. Repeated rows for the same
	 * wafer and site add only one entry here.
	 */
	Multimap<String, String> waferSites = LinkedHashMultimap.create();
	/**
	 * Maps a wafer and site to their PTRs. A pair that appears in several sections collects
	 * results from all of them in one list.
	 */
	Table<String, String, List<PTR>> waferSiteResults = TreeBasedTable.create();
	/**
	 * Keyed by test name, so a name repeated in a later section reuses the same ParametricTest,
	 * and that section's limits overwrite earlier ones.
	 */
	Map<String, ParametricTest> tests = Maps.newTreeMap();
	private Date startTime = null;
	

	// DATAFILEREADER IMPLEMENTATION

	@Override
	public void abortReading() {
	}

	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// The order matters: the header sets startTime, which the WIRs need, and every row must be
		// buffered before any PIR/PTR/PRR is sent.
		readHeader(reader);
		readData(reader);
		sendDataRecords();
	}


	// READERS

	private void readHeader(BufferedReader reader) throws IOException {
		String line;
		
		// construct data records
		reader.readLine();
		MIR mir = new MIR();
		// The first line of the file has already been skipped, so these are its second and third
		// lines.
		line = reader.readLine();
		processFirstHeaderLine(line, mir);
		line = reader.readLine();
		processSecondHeaderLine(line, mir);

		// send data records
		addStdfHeader(recordUser);
		if(recordUser != null) {
			recordUser.processRecord(mir, -1L);
		}
	}
	
	private void processFirstHeaderLine(String line, MIR mir) {
		String[] parts = line.trim().split("\\s+");
		if(parts.length >= 3) {
			// Uses the third whitespace token with its first character dropped.
			mir.setPart_typ(parts[2].substring(1));
		}
		if(parts.length >= 5) {
			mir.setProc_id(parts[4].substring(1));
		}
		if(parts.length >= 7) {
			// Keeps the text after the first colon. With no colon, indexOf gives -1, so the whole
			// token is kept.
			mir.setJob_nam(parts[6].substring(parts[6].indexOf(":") +1 ));
		}
		if(parts.length >= 8) {
		}
	}

	private void processSecondHeaderLine(String line, MIR mir) {
		String[] parts = line.trim().split("\\s+");
		if(parts.length >= 3) {
			mir.setLot_id(parts[2].substring(1));
		}
		if(parts.length >= 5) {
			// set start and setup times off the entered date
			try {
				DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
				// The date is read from the fifth token after its first character. Milliseconds
				// are divided by 1000 to give STDF seconds, and the same value is used for setup
				// time and for the WIR start time. A parse failure only logs a warning and leaves
				// the times unset.
				mir.setStart_t(df.parse(parts[4].substring(1)).getTime() / 1000);
				mir.setSetup_t(mir.getStart_t());
				startTime = mir.getStartDate();
			} catch (ParseException pex) {
				logger.warning(pex.toString());
			}
		}
	}

	@SuppressWarnings("unused")
	private void readFooter() {
		//TODO finish implementing
	}

	private void readData(BufferedReader reader) throws IOException {
		boolean finished = false;
		while(!finished && reader.ready()){
			//read test name and unit header lines
			List<Test> currentTests = readTestHeader(reader.readLine().trim(), reader.readLine().trim());
			boolean finishedSection = false;
			while(reader.ready() && !finishedSection) {
				String line = reader.readLine().trim();
				if (line.startsWith("---")){
					finishedSection = true;
				} else {
					// Each numeric cell becomes a PTR on head 1, site 1. readDataLine files it
					// under the row's wafer and site.
					readDataLine(line, currentTests, (value, test)  -> {
						PTR ptr = new PTR();
						ptr.setHead_num((short) 1);
						ptr.setSite_num((short) 1);
						ptr.setResult(value);
						ptr.setTest(test);
						ptr.setTest_num(test.getNumber());
						ptr.setTest_txt(test.getName());
						return ptr;
					});
				}
			}
			// read spec limits
			reader.readLine();
			reader.readLine(); //skips title line
			// The limit handlers return null, so readDataLine stores no PTR; rows whose first
			// token is SPEC also register no wafer.
			readDataLine(reader.readLine(), currentTests, (value, test) -> {
				test.setHighLimit(value);							
				return null;
			});
			readDataLine(reader.readLine(), currentTests, (value, test) -> {
				test.setLowLimit(value);							
				return null;
			});
			reader.readLine();
		}
	}
	
	
	// SEND RECORDS
	
	private void sendDataRecords() {
		// Wafers and their sites come out in the order they were first read. A site with no stored
		// results sends no PIR or PRR.
		wafers.forEach(wStr -> {
			//send WIR records
			WIR wir = new WIR();
			wir.setWafer_id(wStr);
			if(startTime != null)
				wir.setStart_t(startTime.getTime() / 1000);
			recordUser.processRecord(wir, -1L);
			
			//send PIR records
			waferSites.get(wStr).forEach(sStr -> {
				List<PTR> results = waferSiteResults.get(wStr, sStr);
				if(results == null)
					return;
				
				Counter failedTests = new Counter();
				PIR pir = new PIR();
				pir.setHead_num((short) 1);
				pir.setSite_num((short)1);
				recordUser.processRecord(pir, -1L);
			
				//send PTR records
				results.forEach(ptr -> {
					ptr.setHi_limit(ptr.getTest().getHighLimit());
					ptr.setLo_limit(ptr.getTest().getLowLimit());
					ptr.setUnits(ptr.getTest().getUnit());
					// A null limit is ignored. For example, with low 1.0, high 2.0 and a result of
					// 2.5, the test is marked failed and the counter rises, so the part's PRR goes
					// to hard and soft bin 2.
					if((ptr.getTest().getLowLimit() != null && ptr.getResult() < ptr.getTest().getLowLimit())
							|| (ptr.getTest().getHighLimit() != null && ptr.getResult() > ptr.getTest().getHighLimit())) {
						ptr.setTestFailed(true);
						failedTests.increment();
					} else {
						ptr.setTestFailed(false);
					}
					recordUser.processRecord(ptr, -1L);
				});
				
				//send PRR records
				PRR prr = new PRR();
				prr.setHead_num((short) 1);
				prr.setSite_num((short) 1);
				prr.setX_coord((short) -32768);
				prr.setY_coord((short) -32768);
				// The site token from the data row serves as the part id.
				prr.setPart_id(sStr);
				if(failedTests.getCount() > 0) {
					prr.setPartFailed(true);
					prr.setHard_bin(2);
					prr.setSoft_bin(2);
				} else {
					prr.setHard_bin(1);
					prr.setSoft_bin(1);
					prr.setPartFailed(false);
				}
				prr.setNum_test(results.size());
				recordUser.processRecord(prr, -1L);
			});
		});
	}
	
	
	// HELPER METHODS
	
	private void readDataLine(String line, List<Test> currentTests, BiFunction<Float, Test, PTR> valueHandler) {
		// Token 0 is the wafer and token 1 is the site. Values start at token 2 and map to
		// currentTests.get(i-2).
		String[] parts = line.trim().split("\\s+");
		String wafer = parts[0];
		List<PTR> results = null;
		String site = null;
		if(!wafer.equals("SPEC")) {
			wafers.add(wafer);
			site = parts[1];
			waferSites.put(wafer, site);
			results = waferSiteResults.get(wafer, site);
		}
		if(parts.length < currentTests.size()+2){
			//wrong number of tests given?
		}
		for(int i = 2; i < parts.length; i++) {
			try {
				if(currentTests.size() < parts.length-2){
					//list of tests is somehow shorter than given ones?
					logger.info("problem with tests length");
				}
				// Values beyond the number of tests are dropped.
				if(i-2 >= currentTests.size())
					break;
				PTR newRecord = valueHandler.apply(Float.parseFloat(parts[i]), currentTests.get(i-2));
				if(newRecord != null){
					// The list is created lazily and stored in the table on first use. Later
					// values append to the same list.
					if(results == null) {
						results = Lists.newArrayList();
						waferSiteResults.put(wafer, site, results);
					}
					results.add(newRecord);
				} 
			} catch(NumberFormatException nfe) { //value isn't a number
				logger.warning(nfe.toString());
				nfe.printStackTrace();
			}
		}
	}
	
	private List<Test> readTestHeader(String firstLine, String secondLine) {
		String[] firstParts = firstLine.trim().split("\\s+");
		String[] secondParts = secondLine.trim().split("\\s+");
		List<Test> newTests = Lists.newArrayList();
		// Names and units both start at token 2. The unit is the text before the first "/".
		for(int i = 2; i < firstParts.length; i++) {
			ParametricTest test = tests.get(firstParts[i]);
			if(test == null){
				test = new ParametricTest(0L, firstParts[i]);
				String[] seconds = secondParts[i].split("/");
				test.setUnit(seconds[0]);
				// The order is the number of tests known before this one, so the first new test
				// gets 0 and the second gets 1.
				test.setTestOrder(tests.size()); // assume this is the order
				tests.put(test.getName(), test);
			}
			newTests.add(test);
		}
		return newTests;
	}
}

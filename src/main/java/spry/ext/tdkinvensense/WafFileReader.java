/*
 * Converts a WAF text file, made of bracketed section headers each followed by lines up to a blank
 * line, into an STDF file. getConverter picks the output path, prepares a data store and calls
 * readFile, which reads sections in a fixed order: two header sections, a layout section, a
 * lot-info section, then any number of test sections. The shared MIR field is filled from several
 * of these and handed to the record user when a MEASINFO section appears. SPEC sections define
 * tests, and the Data section turns each row into PIR, PTR and PRR records. The store then
 * rebuilds its summaries and is saved to the output file.
 */
package spry.ext.tdkinvensense;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.model.test.ParametricTest;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WCR;
import spry.stdf.converter.ConverterSource;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class WafFileReader implements DataFileReader, ConverterSource {

	private Logger logger = Logger.getLogger("spry.ext.tdkinvensense");
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	@Override
	public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
		// The output argument may be null, which puts the file in the temp directory; a directory,
		// which puts it inside that directory; or a file path, which is used as is.
		return ( inp, stdf) -> {
			DataFile df = null;
			StdfDataStore dataStore = null;
			
			try {
				// Example: lot1.waf becomes LOT1.WAF after upper-casing, then LOT1.stdf.
				String defaultName = inp.getName().toUpperCase().replaceAll("WAF", "stdf");
				if (stdf == null) {
					stdf = new File(System.getProperty("java.io.tmpdir"), defaultName);
				} else if (stdf.isDirectory()) {
					File outputDir = stdf;
					stdf = new File(outputDir, defaultName);
				}
				
				df = new DataFile(stdf);
				dataStore = StdfDataStoreGenerator.prepareFromFile(df, this);
				
		        Logger.getLogger("spry.ui").info(stdf.getAbsolutePath());
				
				try (InputStream is = new FileInputStream(inp);) {
			        // readFile hands all records to the record user before summaries are rebuilt
			        // and the store is written.
			        readFile(is, df);
			        
			        try (BufferedOutputStream outputStream = 
	                		new BufferedOutputStream(
	        						new FileOutputStream(stdf));) {
	                	
	                  	dataStore.recreateSummaries(true);
	         			dataStore.save(outputStream, df);
	                }
				}
			} catch (Exception io) {
				// Failures are only logged, so the returned pair may hold nulls if the failure
				// came before df or dataStore was assigned.
				Logger.getLogger("spry.ui").info(io.toString());
				io.printStackTrace();
			}
		
			return new Pair<>(df, dataStore);
		};
	}

	/**
	 * Set through addRecordUser and used by the MEASINFO and Data handling, so it must be set
	 * before readFile runs.
	 */
	private RecordUser recordUser;
	
	@Override
	public void addRecordUser(RecordUser user) {
		this.recordUser = user;
	}

	@Override
	public void abortReading() {
		// Do nothing
	}

	@Override
	public void readFile(InputStream stream, DataFile df)
			throws IOException, InvalidKeyException, TooManyErrorsException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		
		// Each of the first three calls reads a fixed number of sections, so the file must begin
		// with exactly these sections in this order.
		readHeaderBlocks(reader);
		readLayoutBlock(reader);
		readLotInfoBlock(reader);
		readTestBlocks(reader);
		
	}

	
	/**
	 * Returns null only at end of input; a header line without both brackets yields a section with
	 * a null name and no values, and its body lines are left unread.
	 */
	private ConfigSection readConfigFileSection(BufferedReader reader) throws IOException {
		
		String header = reader.readLine();
		if (header == null) {
			return null;
		}
		
		int start = header.indexOf("[");
		int end = header.indexOf("]");
		
		ConfigSection section = new ConfigSection();
		section.values = Maps.newTreeMap();
		if (start > -1 && end > -1) {
			String name = header.substring(start + 1, end);
			section.name = name;
			while(true) {
				String line = reader.readLine();
				
				// A blank line or end of input closes the section.
				if (line == null || line.isEmpty()) {
					break;
				}
				
				int equalsIndex = line.indexOf("=");
				// A line that starts with "=" has index 0 and is kept as a raw line.
				if (equalsIndex > 0) {
					// Only the first two parts are kept: "A=B=C" stores A to B, while "A=" splits
					// into one part and is dropped.
					String[] parts = line.split("=");
					if (parts.length >= 2) {
						section.values.put(parts[0], parts[1]);
					}
				} else {
					section.rawLines.add(line);
				}
				
			}
		}
		
		return section;
	}
	
	/**
	 * Built up across several sections of one file and sent once, when MEASINFO is read.
	 */
	MIR mir = new MIR();
	private void readHeaderBlocks(BufferedReader reader) throws IOException {
		
		ConfigSection fileInfo = readConfigFileSection(reader);
		try {
			// If the date does not parse, the trace is printed and the start date stays unset.
			Date startTime = df.parse(fileInfo.values.get("CREATIONTIME"));
			mir.setStartDate(startTime);
		} catch (ParseException pe) {
			pe.printStackTrace();
			
		}
		
		ConfigSection header = readConfigFileSection(reader);
		mir.setFacil_id(header.values.get("LOCATION"));
		
	}

	private void readLayoutBlock(BufferedReader reader) throws IOException {
		ConfigSection layoutInfo = readConfigFileSection(reader);
		WCR wcr = new WCR();
		
	}
	
	private void readLotInfoBlock(BufferedReader reader) throws IOException {
		ConfigSection lotInfo = readConfigFileSection(reader);
		mir.setJob_nam(lotInfo.values.get("DUT"));
		mir.setPart_typ(lotInfo.values.get("DUT"));
		// The values map is case-sensitive, so both spellings of the lot key are tried.
		mir.setLot_id(lotInfo.values.get("LOTNO") == null ? lotInfo.values.get("LotNo") : lotInfo.values.get("LOTNO"));
	}
	
	private void readTestBlocks(BufferedReader reader) throws IOException {
		List<ParametricTest> tests = Lists.newArrayList();
		boolean moreTests = true;
		while (moreTests) {
			ConfigSection testInfo = readConfigFileSection(reader);
			if (testInfo == null) {
				return;
			}
			if (testInfo.name == null) {
				logger.info("Null test name");
				continue;
			}
			if (testInfo.name.startsWith("SPEC")) {
				// Falls back to the index this test will take in the list if the name suffix is
				// not a number.
				int testNumber = tests.size();
			
				try {
					// Example: section SPEC12 gives test number 12.
					String testNumStr = testInfo.name.substring(4);
					testNumber = Integer.parseInt(testNumStr);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				ParametricTest test = new ParametricTest(testNumber, testInfo.values.get("TXT"));
				tests.add(test);
				
				test.setLowLimit(getNum("LSL", testInfo));
				test.setHighLimit(getNum("USL", testInfo));

				Float lowSpec = getNum("RANGEMIN", testInfo);
				if (lowSpec != null) {
					test.setLo_spec(lowSpec);
				}
				
				Float highSpec = getNum("RANGEMAX", testInfo);
				if (highSpec != null) {
					test.setHi_spec(highSpec);
				}
				
				test.setUnit(testInfo.values.get("UNIT"));
				
			} else if (testInfo.name.equalsIgnoreCase("Data")) {
				// Data is the last section processed; anything after it is not read.
				moreTests = false;
				
				try {
					readData(tests, testInfo);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			} else if (testInfo.name.equals("MEASINFO")) {
					// MEASINFO must come before Data so the header and MIR reach the record user
					// before any part records.
					mir.setNode_nam(testInfo.values.get("TESTER"));
					mir.setDate_cod(testInfo.values.get("DATCOD"));
					this.addStdfHeader(recordUser);
					recordUser.processRecord(mir, -1l);
			}
		}
	}
	
	/**
	 * Head and site are fixed at 1; results is the count of PTRs sent for this part.
	 */
	private void addPRR(short x, short y, String id, int results) {
		PRR prr = new PRR();
		prr.setHead_num((short)1);
		prr.setSite_num((short)1);
		prr.setX_coord(x);
		prr.setY_coord(y);
		prr.setPart_id(id);
		prr.setNum_test(results);
		
		recordUser.processRecord(prr, -1l);
	}
	
	private void addPIR() {
		PIR pir = new PIR();
		pir.setHead_num((short)1);
		pir.setSite_num((short)1);
		
		recordUser.processRecord(pir, -1l);
	}
	
	/**
	 * Data columns map to tests by their order in the list, not by test number.
	 */
	private void readData(List<ParametricTest> tests, ConfigSection dataSection) throws NumberFormatException {
		int parts = 0;
		final int firstTestIndex = 2;
		// Example: with 3 tests a row needs at least 5 fields; "4,7,1.2,,3.5" sends a PIR, a PTR
		// of 1.2 for the first test, skips the empty field, sends a PTR of 3.5 for the third, then
		// a PRR at x 4, y 7 with 2 results.
		final int expectedLength = firstTestIndex + tests.size();
		for (String dataLine : dataSection.rawLines) {
			String[] values = dataLine.split(",");
			
			if (values.length < expectedLength) {
				System.out.println("Split length " + values.length + " was less than expected value " + expectedLength);
				continue;
			}
			
			// Counts every row that passes the length check, and this count becomes the part id.
			parts++;
			
			try {
				short x = Short.parseShort(values[0].trim());
				short y = Short.parseShort(values[1].trim());
	
				addPIR();
				
				int results = 0;
				for (int i = firstTestIndex; i < values.length; i++) {
					if (values[i].isEmpty() || values[i].equals("NOTHING")) {
						continue;
					}
					
					// Columns beyond the defined tests are ignored.
					if ((i - firstTestIndex) < tests.size()) {
						ParametricTest test = tests.get(i  - firstTestIndex);
						PTR ptr = new PTR();
						ptr.setHead_num((short) 1);
						ptr.setSite_num((short) 1);
						ptr.setResult(Float.parseFloat(values[i]));
						ptr.setTest(test);;
						ptr.setTest_num(test.getNumber());
						ptr.setTest_txt(test.getName());
						
						if (test.getLowLimit() != null) {
							ptr.setLo_limit(test.getLo_limit());
						}
	
						if (test.getHighLimit() != null) {
							ptr.setHi_limit(test.getHi_limit());
						}
						
						results++;
						recordUser.processRecord(ptr, -1l);
						
					}
				}
	
				addPRR(x, y, Integer.toString(parts), results);
			} catch (NumberFormatException nfe) {
				// A bad number abandons the rest of that row.
				nfe.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the key is absent or its value is not a number.
	 */
	private Float getNum(String name, ConfigSection cs) {
		
		try {
			if (! cs.values.containsKey(name)) {
				return null;
			}
	
			return Float.parseFloat(cs.values.get(name));
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
	}
	/**
	 * One parsed section: its bracketed name, its key=value pairs in a sorted map, and the lines
	 * without a key.
	 */
	private static class ConfigSection {		
		Map<String, String> values;
		String name;
		List<String> rawLines = Lists.newArrayList();
	}
	
	/**
	 * Converts each argument in turn, writing each result to the temp directory.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage spry.ext.tdkinvensense.WafFileReader <waf file>");
			System.exit(1);
		}

		// Placeholder: set the licensed API key here
		StdfReader.setApiKey(BigInteger.valueOf(0L));
		
		for (int i = 0; i < args.length; i++) {
			File file = new File(args[i]);
			
			if (!file.exists()) {
				System.err.println(file.getAbsolutePath() + " does not exist");
				// Exits at the first missing file; files named earlier have already been
				// converted.
				System.exit(2);
			}
	
			try {
				WafFileReader reader = new WafFileReader();
				reader.getConverter().apply(file, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	
		System.exit(0);
	
	}

	
}

/*
 * Converts a CSV of per-part test results into an STDF data file plus a matching data store. The
 * first CSV row is read as a header: each column name is mapped to its indices, and the columns
 * after "Tests Failed Count" become parametric tests. Later rows whose Waferid cell reads Unit,
 * Low_Limit or High_Limit update test metadata, rows reading Test# or Test_Name are skipped, and
 * every other row is a part. The first part row builds the lot and opens the output stream; each
 * part then streams its records, and trailing records are written at the end. The "Save All Test
 * Info In Every Record" option is forced on during conversion and restored afterwards.
 */
package spry.reader;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.Lot;
import spry.model.Program;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.DTR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.SimplePartInsertion;
import spry.util.StringUtils;

/**
 * Lot, lot insertion, wafer, data file, equipment map and wafer-sort flag are inherited fields
 * that the conversion fills in; generateFromCsv uses a fresh instance for each file.
 */
public class CsvToStdfReader extends AbstractStdfCreator {
	private static Logger logger = Logger.getLogger("spry.reader");
	
	/**
	 * Converts the input, then moves the produced file to outputFile. Returns null when the CSV
	 * cannot be converted. A failed move is only logged, so the result still points at the
	 * original location. Any throwable is logged with its stack trace and rethrown.
	 */
	public static Pair<DataFile, DataStore> generateFromCsv(File input, File outputFile) throws IOException {
		try {
			CsvToStdfReader gen = new CsvToStdfReader();
			Pair<DataFile, DataStore> output = gen.createDataFromCsv(input);
			if (output == null) {
				return null;
			}
			DataFile df = output.first;
			if (outputFile != null && df != null) {
				if (outputFile.isDirectory()) {
					File outputDir = outputFile;
					// When outputFile is a directory, the generated file keeps its own name inside
					// that directory.
					outputFile = new File(outputDir, df.getSourceFile().getName());
					logger.fine("Output file will be "+outputFile.getAbsolutePath());
				}
				logger.info("About to move "+df.getSourceFile().getAbsolutePath()+" to "+outputFile.getAbsolutePath());
				try {
					Files.move(df.getSourceFile(), outputFile);
					// The DataFile is rebuilt for the new path so the returned pair refers to the
					// moved file; the data store in output.second is left as it was.
					df = new DataFile(outputFile);
					output.first = df;
				} catch (IOException io) {
					logger.info("Move failed "+io);
				}
			}
			return output;
		} catch (Throwable t) {
			String st = StringUtils.getStackTraceString(t);
			logger.warning(st);
			throw t;
		}
	}
	
	/**
	 * Maps every header name to its column and creates one ParametricTest per test column. "123
	 * Vdd" gives test 123 named "Vdd". A header with no leading number keeps the column index as
	 * its number and the full text as its name, while a bare "45" gives a null name. DTR text
	 * columns and pass/fail columns are skipped. It always returns true.
	 */
	private boolean readFirstRow(CSVRecord record, Multimap<String, Integer> headerMap, Set<Integer> skipColumns, Map<Integer, ParametricTest> testMap) {
		boolean readingTests = false;
		String lastTestName = "";
		for (int i=0; i<record.size(); i++) {
			String value = record.get(i);
			headerMap.put(value, i);
			if (readingTests) {
				// A pass/fail column is "PF" plus the previous test's name. For example, after
				// "Vdd", the header "PFVdd" has length 5 = 3+2 and matches, so it is skipped.
				if ((value.startsWith("PF") && lastTestName != null && lastTestName.length() == value.length()-2
						&& lastTestName.equals(value.substring(2))) || isDtrColumn(value)) {
					skipColumns.add(i);
					continue;
				}
				int firstSpace = value.indexOf(" ");
				int testNum = i;
				String numStr = firstSpace > 0 ? value.substring(0, firstSpace) : value.trim();
				String name = value;
				try {
					testNum = Integer.parseInt(numStr);
					name = firstSpace > 0 ? value.substring(firstSpace+1, value.length()) : null;
				} catch (NumberFormatException nfe) {
					logger.fine(String.format("Error parsing number from %s in %s with firstSpace %d,"
							+ "using %d\n", numStr, value, firstSpace, testNum));
				}
				
				// Remembered for the PF check on the next column; a null name (bare number header)
				// can never match.
				lastTestName = name;
				ParametricTest newTest = new ParametricTest(testNum, name);
				// The order is the number of tests created so far, giving 0, 1, 2… in column order
				// with skipped columns leaving no gaps.
				newTest.setTestOrder(testMap.size());
				addTest(newTest);
				testMap.put(i, newTest);
			}
			
			// The flag is set after the checks, so the "Tests Failed Count" column itself is not a
			// test; only later columns are.
			if (value.equals("Tests Failed Count")) {
				readingTests = true;
			}
		}
		return true;
	}
	

	/**
	 * Nothing is written until the first part row, which creates the lot, the output file and the
	 * store; every later part appends to the same stream. Returns null when the CSV format rejects
	 * the reader or the header lacks a Waferid column.
	 */
	public Pair<DataFile, DataStore> createDataFromCsv(File file) throws IOException {
		useRandomData = false;
		logger.info("Enter createDataFromCsv");
		boolean originalSaveAll = NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record");
		// Forced on for the whole conversion; the finally block restores the caller's value even
		// on exceptions or early null returns.
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record",Boolean.TRUE);

		this.dataFile = null;
		// String.replace swaps every "csv" in the name, so "lot.csv" becomes "lot.stdf".
		this.inputString = file.getName().replace("csv", "stdf");
		try (
			BufferedReader reader = new BufferedReader(new FileReader(file))) { 
			CSVParser parser = null;
			try {
				parser = CSVFormat.DEFAULT.parse(reader);
			} catch (IllegalArgumentException iae) {
				ExceptionHandlerManager.getInstance().handleException(iae);
				return null;
			}
			// TreeMultimap keeps all indices of a repeated header in ascending order, so
			// getValueOrNull reads the leftmost one.
			Multimap<String, Integer> headerMap = TreeMultimap.create();

			Map<Integer, ParametricTest> testMap = Maps.newLinkedHashMap();
			// Stays 0 unless a "Tests_Failed" header exists, in which case scanning starts just
			// after it. Columns without a testMap entry are ignored in any case.
			int minTestCol = 0;
			
			Set<Integer> skipColumns = Sets.newTreeSet();
			boolean firstRowRead = false;
			int parts = 0;
			// Shared across all parts so each bin number maps to a single HardBin or SoftBin
			// object, kept ordered by number.
			Map<Integer, HardBin> hardBins = Maps.newTreeMap();
			Map<Integer, SoftBin> softBins = Maps.newTreeMap();
			
			setWaferSort(false); // set to true later if a wafer id or part x,y location is found
			StdfDataStore sds = null;
			Consumer<DataRecord> saver = null;

			OutputStream outputStream = null;
			for (CSVRecord record : parser) {
				if (firstRowRead) {
					// The Waferid column doubles as a row-type marker: metadata rows carry a label
					// there instead of a wafer id. The header check guarantees the column exists.
					String waferid = getValueOrNull(headerMap, "Waferid", record);
					if (waferid.equals("Test#")) { 
						continue;
					}
					if (waferid.equals("Test_Name")) {
						continue;
					}
					if (waferid.equals("Unit")) {
						for (int testIndex = minTestCol; testIndex < record.size(); testIndex++) {
							Test test = testMap.get(testIndex);
							String unit = record.get(testIndex);
							if (test != null && unit != null && unit.length() > 0) {
								test.setUnit(unit);
							}
						}
						continue;
					}
					// For example, "1.5" sets a low limit of 1.5, and an empty cell clears it.
					// Unparsable text is printed and leaves the earlier limit unchanged.
					if (waferid.equals("Low_Limit")) {
						for (int testIndex = minTestCol; testIndex < record.size(); testIndex++) {
							Test test = testMap.get(testIndex);
							String lowLimStr = record.get(testIndex);
							if (test != null && lowLimStr != null && lowLimStr.length() > 0) {
								try {
									float value = Float.parseFloat(lowLimStr);
									test.setLowLimit(value);
								} catch (NumberFormatException nfe) {
									nfe.printStackTrace();
								}
							} else if (test != null) {
								// remove the low limit
								test.setLowLimit(null);
							}
						}
						continue;
					}
					if (waferid.equals("High_Limit")) {
						for (int testIndex = minTestCol; testIndex < record.size(); testIndex++) {
							Test test = testMap.get(testIndex);
							String highLimStr = record.get(testIndex);
							if (test != null && highLimStr != null && highLimStr.length() > 0) {
								try {
									float value = Float.parseFloat(highLimStr);
									test.setHighLimit(value);
								} catch (NumberFormatException nfe) {
									nfe.printStackTrace();
								}
							} else if (test != null) {								
								// remove the high limit
								test.setHighLimit(null);
							}
						}
						continue;
					}
					// Only part rows are counted, so the count passed to makeOnePart starts at 1
					// for the first part.
					parts++;
					String lotId = getValueOrNull(headerMap, "Lot id", record);
					if (lotId == null) {
						lotId = getValueOrNull(headerMap, "Lotid", record);
					}
					// Runs only on the first part row, so lot-level fields come from that row
					// alone and are set up before any part record is written.
					if (this.lot == null) {
						Program prog = Program.getProgram(getValueOrNull(headerMap, "Program", record), 
								getValueOrNull(headerMap, "Program_Rev", record));
						setProgram(prog);
						makeLot(lotId, getValueOrNull(headerMap, "SubLotid", record), 
								getValueOrNull(headerMap, "Waferid", record),
								getValueOrNull(headerMap, "Tester", record),
								getValueOrNull(headerMap, "Operator", record), 
								getValueOrNull(headerMap, "Foundry", record),
								getValueOrNull(headerMap, "Package", record),
								getValueOrNull(headerMap, "Process", record),
								getValueOrNull(headerMap, "Device", record));
						logger.info("after makeLot lot is "+lot);
						this.li.setTestCode(getValueOrNull(headerMap, "Test_Code", record));
						this.li.setRetestCode(getValueOrNull(headerMap, "rtst_cod", record));
						if (this.li.getTesterNode() != null) {
							this.li.getTesterNode().setModel(getValueOrNull(headerMap, "tstr_typ", record));
						}
						this.li.setUserComment(getValueOrNull(headerMap, "User Text", record));
						String startText = getValueOrNull(headerMap, "start_t", record);
						if (startText == null) {
							startText = getValueOrNull(headerMap, "Start Date", record);
						}
						// The start time is replaced only when the text parses; the finish time is
						// set even when null.
						Date startTime = extractDate(startText);
						if (startTime != null) {
							this.li.setStartTime(startTime);
						}
						String finishText = getValueOrNull(headerMap, "finish_t", record);
						if (finishText == null) {
							finishText = getValueOrNull(headerMap, "End Date", record);
						}
						Date finishTime = extractDate(finishText);
						this.li.setFinishTime(finishTime); // may be null
						this.readEquipmentValues(record, headerMap);
						// The store is built from this.dataFile, so makeOutputFile runs first. li
						// is then replaced by the store's lot insertion, and the finish time is
						// applied again to that new object.
						makeHeadSites(null,null);
						this.makeOutputFile();
						sds = new StdfDataStore(this.dataFile);
						this.dataStore = sds;
						this.makeHeader();
						this.li = (StdfLotInsertion) sds.getLotInsertion();
						if (finishTime != null) {
							li.setFinishTime(finishTime);
						}
						// The stream writes to the data file's own path, and every later record
						// goes through this saver; saveRecordRange runs before any part record is
						// sent.
						outputStream = new BufferedOutputStream(new FileOutputStream(this.dataFile.getSourceFile()));
						saver = getSaver(outputStream);
						this.saveRecordRange(saver, 0, -1, sds);
					}
					String xStr = getValueOrNull(headerMap, "X_Location", record);
					// A missing or empty coordinate becomes -32768, and wafer sort is switched on
					// only when both are present. Non-numeric text throws NumberFormatException
					// out of the method.
					short x = (xStr != null && !xStr.isEmpty()) ? Short.parseShort(xStr) : (short) -32768;
					String yStr = getValueOrNull(headerMap, "Y_Location", record);
					short y = (yStr != null && !yStr.isEmpty()) ? Short.parseShort(yStr) : (short) -32768;
					if (x != -32768 && y != -32768) {
						setWaferSort(true);
					}
					// Missing or non-numeric head and site values default to 1.
					short head = getHeadOrSite(getValueOrNull(headerMap, "Test_Head", record));
					short site = getHeadOrSite(getValueOrNull(headerMap, "Test_Site", record));
					SimplePartInsertion part = makeOnePart(x, y, parts, this.li, this.sl, head, site);
					part.setId(getValueOrNull(headerMap, "Partid", record));
					part.setHardwareBin(parseBin(getValueOrNull(headerMap, "Hardware_Bin", record), 
							b -> new HardBin(b), hardBins));
					part.setSoftwareBin(parseBin(getValueOrNull(headerMap, "Software_Bin", record), 
							b -> new SoftBin(b), softBins));
					if (headerMap.containsKey("Part Text")) {
						part.setDescription(getValueOrNull(headerMap, "Part Text", record));
					}
					String testTimeStr = getValueOrNull(headerMap, "Test_Time", record);
					// An empty or missing test time gives 0; non-numeric text throws.
					part.setTestTime((testTimeStr != null && !testTimeStr.isEmpty()) ? Long.parseLong(testTimeStr)
							: 0);
					// set bin descriptions
					setBinDescriptions(part, record, headerMap);
					// Any value other than "F" marks the part passed; without the column the flag
					// is left as makeOnePart set it.
					String partPassed = getValueOrNull(headerMap, "Part Passed", record);
					if (partPassed != null) {
						// "F" marks a failed part
						part.setPartFailed(partPassed.equals("F"));
					}
					Pair<PIR, PRR> partRecords = makePart(part);
					// the summaries count the part as its PRR says (failed when its hard bin fails)
					part.setPartFailed(partRecords.second.isPartFailed());
					// Per part, records go out in this order: PIR, the PTRs in column order, an
					// optional DTR, then PRR.
					saver.accept(partRecords.first); 
					for (int testIndex = minTestCol; testIndex < record.size(); testIndex++) {
						// Pass/fail and DTR columns hold no results, so they yield no PTR.
						if (skipColumns.contains(testIndex)) {
							continue;
						}
						String value = record.get(testIndex);
						// With storeWithTest false, results are not attached to the part. Empty or
						// non-numeric cells, and columns without a test, yield no PTR.
						PTR ptr = this.makePartTest(part, value, testMap.get(testIndex), false);
						if (ptr != null) {
							saver.accept(ptr);
						}
					}
					this.li.addPartResult(part);
					// TEXT_DAT is preferred; LotNameDTR is used only when TEXT_DAT is absent.
					String textDat = getValueOrNull(headerMap, "TEXT_DAT", record);
					if (textDat == null) {
						textDat = getValueOrNull(headerMap, "LotNameDTR", record);
					}
					if (textDat != null && !textDat.isEmpty()) {
						DTR dtr = new DTR();
						dtr.setText_dat(textDat);
						saver.accept(dtr);
					}
					saver.accept(partRecords.second);
				} else {
					// Header row: it must name a Waferid column or the file is rejected.
					if (!readFirstRow(record, headerMap, skipColumns, testMap)) {
						logger.info(file.getAbsolutePath()+" is not a csv that can be converted to stdf");
						return null;
					}
					if (!headerMap.containsKey("Waferid")) {
						logger.info(file.getAbsolutePath()+" is not a csv that can be converted to stdf");
						return null;
					}
					firstRowRead = true;
					// The "Tests_Failed" column, when present, marks where per-part test data
					// begins.
					Collection<Integer> cols = headerMap.get("Tests_Failed");
					if (!cols.isEmpty()) {
						minTestCol = cols.iterator().next() + 1;
					}
				}				
			}
			DataFile dfCopy = this.dataFile;
			// make trailing records
			Consumer<DataRecord> finalSave = saver;
			// Trailing records go through the same saver after the last part and before the stream
			// is closed.
			makeTrailingRecords().forEach(record -> finalSave.accept(record));
			
			
			// The field is cleared so this instance no longer holds the file; dfCopy carries it to
			// the caller.
			this.dataFile = null;
			if (outputStream!= null) {
				outputStream.close();
			}
			NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record",originalSaveAll);				
			return new Pair<DataFile, DataStore>(dfCopy, sds);
		} finally {
			NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record",originalSaveAll);
		}
	}
	
	/**
	 * Builds one PTR from a cell, returning null for a missing test, an empty cell or an
	 * unparsable number. A result fails when it is below the low or above the high limit, and a
	 * missing limit sets the matching no-limit flag. For example, with limits 1.0 and 2.0, "2.5"
	 * is above the high limit and failed. When li is set, the result is also added to it under the
	 * part's head and site.
	 */
	private PTR makePartTest(SimplePartInsertion part, String value, ParametricTest test, boolean storeWithTest) {
		if (test == null) {
			return null;
		}
		try {
			if (value == null || value.isEmpty()) {
				return null;
			}
			PTR ptr = new PTR();
			ptr.setHead_num(part.getHeadSite().getHeadNumber().shortValue());
			ptr.setSite_num(part.getHeadSite().getSiteNumber().shortValue());
			ptr.setTest_num(test.getNumber());
			ptr.setTest(test);
			boolean failed = false;
			float result = Float.parseFloat(value);
			ptr.setTest_txt(test.getName());
			if (test.getLowLimit() != null) {
				if (result < test.getLowLimit()) {
					failed = true;
					ptr.setBelowLowLimit(true);
				} else {
					ptr.setBelowLowLimit(false);
				}
				ptr.setLo_limit(test.getLowLimit());
			} else {
				ptr.setNoLowLimit(true);
			}
			if (test.getHighLimit() != null) {
				if (result > test.getHi_limit()) {
					failed = true;
					ptr.setAboveHighLimit(true);
				} else {
					ptr.setAboveHighLimit(false);
				}
				ptr.setHi_limit(test.getHighLimit());
			} else {
				ptr.setNoHighLimit(true);
			}
			ptr.setUnits(test.getUnit());
			ptr.setPassFailNotValid(false);
			ptr.setResultNotValid(false);
			ptr.setTestFailed(failed);
			ptr.setResult(result);
			ptr.setPart(part);
			if (storeWithTest) {
				part.setResultForTest(test, ptr);
			}
			if (this.li != null) {
				this.li.addResult(ptr, part.getHeadSite());
			}
			return ptr;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Replaces the lot and lot insertion. A non-empty wafer id adds a wafer and turns on wafer
	 * sort. The program and start time are copied from fields, so createDataFromCsv calls
	 * setProgram first and overrides the start time afterwards when it parses.
	 */
	public void makeLot(String lotid, String sublotid, String waferId, String tester, String operator, String foundry, 
			String pkg, String process, String device) {
		this.lot = new Lot();
		lot.setIdentifier(lotid);
		logger.info("Make lot with id "+lotid);
		this.li = new StdfLotInsertion();
		this.li.setLot(lot);
		this.li.setSubLotLabel(sublotid);
		if (waferId != null && !waferId.isEmpty()) {
			this.sl = new Wafer(lot, waferId);
			li.getWafers().add(sl);
			setWaferSort(true);
		}
		this.li.setProgram(this.program);
		this.li.setTesterNode(new Equipment(tester));
		this.li.setOperator(operator);
		this.li.setStartTime(this.startTime);
		this.li.setFoundry(foundry);
		this.li.setPackage(pkg);
		this.li.setProcess(process);
		this.li.setPartType(device);
	}

	/**
	 * For example, null, "" or "A" give 1 and "2" gives 2.
	 */
	private short getHeadOrSite(String value) {
		if (value == null) {
			return 1;
		}
		try {
			return Short.parseShort(value);
		} catch (NumberFormatException nfe) {
			return 1;
		}
	}
	/**
	 * Matches the two DTR text column names ignoring case.
	 */
	private boolean isDtrColumn(String colName) {
		if (colName == null) {
			return false;
		}
		if (!colName.equalsIgnoreCase("TEXT_DAT") && !colName.equalsIgnoreCase("LotNameDTR")) {
			return false;
		}
		return true;
	}
	/**
	 * Runs after parseBin, so a non-empty name column overrides a name taken from a "100 Name" bin
	 * cell.
	 */
	private void setBinDescriptions(PartInsertion part, CSVRecord record, Multimap<String, Integer> headerMap) {
		String hbinName = getValueOrNull(headerMap,"Hardware_Bin_Name",record);
		if (hbinName != null && !hbinName.isEmpty() && part.getHardwareBin() != null) {
			part.getHardwareBin().setName(hbinName);
		}
		String sbinName = getValueOrNull(headerMap,"Software_Bin_Name",record);
		if (sbinName != null && !sbinName.isEmpty() && part.getSoftwareBin() != null) {
			part.getSoftwareBin().setName(sbinName);
		}
	}
	/**
	 * Returns the cell under the first column with exactly that header, or null when no such
	 * header exists.
	 */
	private String getValueOrNull(Multimap<String, Integer> headerMap, String key, CSVRecord record) {
		if (headerMap.containsKey(key)) {
			return record.get(headerMap.get(key).iterator().next()); // get first matching entry
		}
		return null;
	}

	@Override
	public void setWaferSort(boolean b) {
		this.waferSort = b;
	}
	/**
	 * A whole number is read as Unix seconds, so "1000" becomes 1,000,000 ms after the epoch.
	 * Other text goes to StringUtils.parseDateTime, and null or any failure gives null.
	 */
	private Date extractDate(String text) {
		try {
			long longValue = Long.parseLong(text);
			return new Date(longValue*1000L);
		} catch (Exception e) {}
		try {
			return StringUtils.parseDateTime(text);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Stores a non-empty value in the equipment map under the column name; absent columns are
	 * skipped and IllegalArgumentException is ignored.
	 */
	public void readOneEquipmentValue(CSVRecord record, String field, Multimap<String, Integer> headerMap) {
		try {
			String value = getValueOrNull(headerMap, field, record);
			if (value != null && !value.isEmpty()) {
				this.equipment.put(field,value);
			}
		} catch (IllegalArgumentException e) {
		}
	}
	public void readEquipmentValues(CSVRecord record, Multimap<String, Integer> headerMap) {
		// store equipment information
		readOneEquipmentValue(record, "cabl_id", headerMap);
		readOneEquipmentValue(record, "card_id", headerMap);
		readOneEquipmentValue(record, "cont_id", headerMap);
		readOneEquipmentValue(record, "dib_id", headerMap);
		readOneEquipmentValue(record, "extr_id", headerMap);
		readOneEquipmentValue(record, "hand_id", headerMap);
		readOneEquipmentValue(record, "lasr_id", headerMap);
		readOneEquipmentValue(record, "load_id", headerMap);		
	}
	
	/**
	 * "100 Fail_open" gives bin 100 named "Fail_open", and "1" gives bin 1. Only bin 1 is passing,
	 * and this is reset each time a part uses the bin. A non-numeric number is printed and yields
	 * null.
	 */
	private <T extends Bin> T parseBin(String binStr, Function<Integer, T> creator,
			Map<Integer, T> bins) {
		if (binStr == null || binStr.isEmpty()) {
			return null;
		}
		binStr = binStr.trim();
		// bins can be stored as "100" or "100 Name"
		String desc = "";
		if (binStr.contains(" ")) {
			int firstSpace = binStr.indexOf(" ");
			desc = binStr.substring(firstSpace + 1);
			binStr = binStr.substring(0, firstSpace);
		}
		try {
			T bin = getOrMakeBin(Integer.parseInt(binStr), creator, bins);
			if (desc != null && !desc.isEmpty()) {
				bin.setName(desc);
			}
			bin.setPassing(bin.getNumber() == 1);
			return bin;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates the bin on first use, so each number has one instance per map and names set on it
	 * are shared by every part.
	 */
	private static <T extends Bin> T getOrMakeBin(int bin, Function<Integer, T> creator, Map<Integer, T> bins) {
		T b = bins.get((Integer)bin);
		if (b == null) {
			b = creator.apply(bin);
			bins.put((Integer)bin, b);
		}
		return b;
	}
}

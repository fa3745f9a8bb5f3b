/*
 * Turns a line-oriented text file of test records into STDF record objects, then writes them back
 * out as a binary STDF file. createDataFromAtdf resolves the output path and temporarily forces
 * the "Save All Test Info In Every Record" option on. getDataStoreFromAtdf passes a new reader and
 * the input DataFile to StdfDataStoreGenerator, which returns the StdfDataStore; it then recreates
 * the summaries and saves the store. readFile routes each line by its three-letter type code to a
 * read method that splits the rest on '|', fills a record object field by field by position, and
 * hands it to the single RecordUser. Parametric, multi-result and functional records are tied to
 * Test objects kept in three tables for the life of the reader, so repeated records with the same
 * test number and name share one Test.
 */
package spry.input;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class AtdfReader extends AbstractDataSource implements DataFileReader {

	/**
	 * Receives warnings for unknown record types, unparsable PTR fields, unparsable time stamps
	 * and test records whose test cannot be resolved by name.
	 */
	private Logger logger = Logger.getLogger("spry.input");
	/**
	 * The input file as a DataFile; it is set before generation and passed both to the generator
	 * and to save, so it must be assigned before either call.
	 */
	DataFile dfEx;
	/**
	 * Resolves the output path in three cases: a null stdf puts the file beside the input, a
	 * directory puts it inside that directory, and any other File is used exactly as given. In the
	 * first two cases the name is FileUtils.getBaseName(inp) followed by ".stdf". Returns null if
	 * the conversion throws; otherwise it returns the pair built by getDataStoreFromAtdf.
	 */
	public static Pair<DataFile, DataStore> createDataFromAtdf (File inp, File stdf) {
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";
		if (stdf == null) {
			stdf = new File (inp.getParentFile(), defaultName);
		} else {
			if (stdf.isDirectory()) {
				File outputDir = stdf;
				stdf = new File (outputDir, defaultName);
			}
		}
		// Set "save all test info in every record" so that we can recreate the summaries with all the info.
		boolean originalSaveAll = (boolean) NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record");
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", true);
		Pair<DataFile, DataStore> output = null;
		try {
			output = getDataStoreFromAtdf (inp, stdf);		
		} catch (Exception e) {
			e.printStackTrace();
			// Restored here as well, because the early return skips the restore that follows the
			// try block.
			NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
			return null;
		}
		NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
		return output;
	}
	
	/**
	 * Errors while writing the STDF file go to ExceptionHandlerManager and are not rethrown. The
	 * caller therefore still receives a pair, even if the output file was not fully written.
	 * Exceptions thrown during generation do propagate to the caller.
	 */
	public static Pair<DataFile, DataStore> getDataStoreFromAtdf(File inp, File stdf) throws Exception {
		AtdfReader reader = new AtdfReader();
		reader.sourceFileName = inp.getName();
		reader.dfEx = new DataFile (inp);
		reader.dataStore = StdfDataStoreGenerator.generateFromFile(reader.dfEx, reader);
		
		// Write this file out as a STDF file
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream (stdf))) {
			// Summaries are rebuilt on the store before it is serialised, so that the saved file
			// carries summaries computed from the records that were read in.
			reader.dataStore.recreateSummaries(true);			
			reader.dataStore.save (outputStream, reader.dfEx);
		} catch (Throwable t) {
			ExceptionHandlerManager.getInstance().handleException(t);
		}
		// Runs after the write attempt whether or not the write succeeded.
		NewOptionsManager.getInstance().restoreTransientOptions();
		// The returned DataFile points at the written output, not at the text input, and uses the
		// output file's own name as its second argument.
		DataFile outputDf = new DataFile (stdf, stdf.getName());
		return new Pair<>(outputDf, reader.dataStore);		
	}

	/**
	 * Passed to the consumer only with GDR records; every other record is sent with -1. Nothing
	 * here changes it, so it stays 1.
	 */
	int recordNumber = 1;
	String sourceFileName;
	StdfDataStore dataStore;
	/**
	 * Only one consumer is held, and addRecordUser replaces any earlier one. Every read method and
	 * readFile's final finish() call go through this field, so addRecordUser must be called before
	 * readFile.
	 */
	RecordUser recordUser;
	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}
	
	@Override
	public void abortReading() {
	}
	
	/**
	 * Lines are read while the buffered reader reports ready, and the loop also stops on a null
	 * line. Each line is trimmed, and a line shorter than three characters is skipped. If an
	 * exception escapes a read method, reading stops and finish() is not called.
	 */
	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while (reader.ready()) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.length() < 3) {
					continue;
				}
				// The first three characters are the type code, and the character after them is
				// skipped as a separator. For example, "PTR:12|1|0" yields data "12|1|0". A line
				// of three or four characters yields empty data.
				String data = line.length() > 4 ? line.substring(4) : "";

				// Type codes are matched case-sensitively. An unrecognised code only logs a
				// warning, and reading carries on with the next line.
				switch (line.substring(0, 3)) {
				case "PTR":
					readPtr (data);
					break;
				case "FTR":
					readFtr (data);
					break;
				case "MPR":
					readMpr (data);
					break;
				case "PRR":
					readPrr (data);
					break;
				case "PIR":
					readPir (data);
					break;
				case "TSR":
					readTsr (data);
					break;
				case "HBR":
					readHbr (data);
					break;
				case "SBR":
					readSbr (data);
					break;
				case "FAR":
					readFar (data);
					break;
				case "MIR":
					readMir (data);
					break;
				case "ATR":
					readAtr (data);
					break;
				case "SDR":
					readSdr (data);
					break;
				case "PCR":
					readPcr (data);
					break;
				case "MRR":
					readMrr (data);
					break;
				case "PMR":
					readPmr (data);
					break;
				case "PGR":
					readPgr (data);
					break;
				case "PLR":
					readPlr (data);
					break;
				case "RDR":
					readRdr (data);
					break;
				case "WIR":
					readWir (data);
					break;
				case "WRR":
					readWrr (data);
					break;
				case "WCR":
					readWcr (data);
					break;
				case "BPS":
					readBps (data);
					break;
				case "EPS":
					readEps (data);
					break;
				case "GDR":
					readGdr (data);
					break;
				case "DTR":
					readDtr (data);
					break;
				default:
					logger.warning ("Unknown record type for " + line);
				}
			}
		}
		
		// Called once, after the stream has been closed and all lines have been dispatched.
		recordUser.finish();
	}
	
	/**
	 * Only the first '|'-separated field is used, so text containing a bar is cut at the first
	 * one. Empty data still gives one empty field, because splitting "" yields a single empty
	 * string.
	 */
	private void readDtr(String data) {
		String [] fields = data.split ("\\|");
		DTR dtr = new DTR ();
		dtr.setText_dat (fields[0]);
		recordUser.processRecord (dtr, -1);
	}

	/**
	 * Each field is a one-letter type code followed by its value. U, M, I, S and N become short, B
	 * becomes long, L becomes int, F becomes float, D becomes double, T stays a string, and X and
	 * Y become BitArray. For example, "L42|Tvdd" yields an Integer 42 and the string "vdd". Empty
	 * data is turned into zero fields rather than one empty field. An unrecognised letter, or a
	 * number that fails to parse, leaves that slot null.
	 */
	private void readGdr (String data) {
		String [] fields = data.isEmpty() ? new String [0] : data.split ("\\|");
		GDR gdr = new GDR ();

		Object [] values = new Object [fields.length];
		for (int i = 0; i < fields.length; i++) {
			try {
				String label = fields[i].substring(0, 1);
				String value = fields[i].substring(1);
				switch (label) {
				case "U":
					values[i] = getShort(value);
					break;
				case "M":
					values[i] = getShort(value);
					break;
				case "B":
					values[i] = getLong(value);
					break;
				case "I":
					values[i] = getShort(value);
					break;
				case "S":  // Short value
					values[i] = getShort(value);
					break;
				case "L":
					values[i] = getInt(value);
					break;
				case "F":  // Float
					values[i] = getFloat(value);
					break;
				case "D": // Double
					values[i] = getDouble(value);
					break;
				case "T": // String
					values[i] = value;
					break;
				case "X":
					values[i] = getBitArray(value);
					break;
				case "Y":
					values [i] = getBitArray(value);
					break;
				case "N":
					values[i] = getShort(value);
					break;
				}
			} catch (NumberFormatException nfe) {
				ExceptionHandlerManager.getInstance().handleException(nfe);
			}
		}
		gdr.setValues (values);
		// The field count includes any slots left null by an unknown letter or a parse failure, so
		// it always matches the length of the values array.
		gdr.setFld_cnt(fields.length);
		recordUser.processRecord(gdr, recordNumber);
	}

	/**
	 * No fields are read; an empty EPS record is sent for every such line.
	 */
	private void readEps (String data) {
		EPS eps = new EPS ();
		recordUser.processRecord(eps, -1);

	}
	/**
	 * Only the sequence name in the first field is used.
	 */
	private void readBps (String data) {
		String [] fields = data.split ("\\|");
		BPS bps = new BPS ();
		bps.setSeq_name (fields[0]);
		recordUser.processRecord (bps, -1);
	}
	/**
	 * Fields are matched by position; indices 13 to 16 and anything past 24 have no case and are
	 * ignored. Each field has its own try, so a bad number costs only that field. Status "A" sets
	 * only the alternate-limits flag and leaves the failed flag untouched. An empty status marks
	 * the failed flag as invalid.
	 */
	private void readMpr(String data) {
		String [] fields = data.split ("\\|");
		MPR mpr = new MPR ();
		for (int i = 0; i < fields.length; i++) {
			try {
				switch (i) {
				case 0:
					mpr.setTest_num(getLong(fields[i]));
					break;
				case 1:
					mpr.setHead_num(getShort(fields[i]));
					break;
				case 2:
					mpr.setSite_num(getShort(fields[i]));
					break;
				case 3:
					readStatesArray(mpr, fields[i]);
					break;
				case 4:
					readResultsArray (mpr, fields[i]);
					break;
				case 5:
					if (fields[i].equals("A")) {
						mpr.setPassedAlternateLimits(true);
					} else if (fields[i].equals("F")) {
						mpr.setTestFailed (true);
					} else if (fields[i].equals("P")) {
						mpr.setTestFailed(false);
					} else if (fields[i].isEmpty()) {
						mpr.setTestFailedInvalid(true);
					}
					break;
				case 6:
					setMprAlarmFlagValues (mpr, fields[i]);
					break;
				case 7:
					mpr.setTest_txt(fields[i]);
					break;
				case 8:
					mpr.setAlarm_id(fields[i]);
					break;
				case 9:
					if (fields[i].contains("H")) {
						mpr.setResultEqualHighLimitPass(false);
					} else if (fields[i].contains("L")) {
						mpr.setResultEqualLowLimitPass(false);
					}
					break;
				case 10:
					mpr.setUnits(fields[i]);
					break;
				case 11:
					mpr.setLo_limit(getFloat(fields[i]));
					break;
				case 12:
					mpr.setHi_limit(getFloat(fields[i]));
					break;
				case 17:
					mpr.setC_resfmt(fields[i]);
					break;
				case 18:
					mpr.setC_llmfmt(fields[i]);
					break;
				case 19:
					mpr.setC_hlmfmt(fields[i]);
					break;
				case 20:
					mpr.setLo_spec(getFloat(fields[i]));
					break;
				case 21:
					mpr.setHi_spec(getFloat(fields[i]));
					break;
				case 22:
					mpr.setRes_scal (getShort(fields[i]));
					break;
				case 23:
					mpr.setLlm_scal (getShort(fields[i]));
					break;
				case 24:
					mpr.setHlm_scal(getShort(fields[i]));
					break;
				}
			} catch (NumberFormatException nfe) {
				ExceptionHandlerManager.getInstance().handleException(nfe);
			}
		}
		// The test is resolved only after the whole loop, because it needs both the test number
		// from field 0 and the text from field 7.
		mpr.setTest(getOrMakeTest (mpr.getTest_num(), mpr.getTest_txt(), multiTests,
				(num, name) -> new MultipleParametricTest (num, name)));
		recordUser.processRecord(mpr, -1);
	}
	
	/**
	 * Each non-comma character is read as a single hex digit, so "1,A,3" gives [1, 10, 3], and
	 * "12" gives [1, 2] rather than twelve. A character that is not a hex digit is stored as -1.
	 * The array is first sized by string length, then cut down to the number of digits actually
	 * stored.
	 */
	private void readStatesArray (MPR mpr, String value) {
		int used = 0;
		short [] stats = new short [value.length()];
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != ',') {
				stats[used] = (short)Character.digit(c, 16);
				used++;
			}
		}
		if (used < stats.length) {
			short [] newStats = new short [used];
			for (int j = 0; j < used; j++) {
				newStats[j] = stats [j];
			}
			stats = newStats;
		}
		mpr.setRtn_stat(stats);
	}
	
	/**
	 * The result count is set from the number of comma-separated entries before any setResultN
	 * call. An entry that fails to parse is reported and skipped, leaving whatever the MPR holds
	 * for that index.
	 */
	private void readResultsArray (MPR mpr, String value) {
		String [] results = value.split (",");
		mpr.setRslt_cnt(results.length);
		for (int i = 0; i < results.length; i++) {
			try {
				mpr.setResultN(i, getFloat(results[i]));
			} catch (NumberFormatException nfe) {
				ExceptionHandlerManager.getInstance().handleException(nfe);
			}
		}
	}
	
	/**
	 * Each letter is tested on its own, so order does not matter and letters combine. For example,
	 * "AH" sets both the alarm flag and the above-high-limit flag. Letters not listed here are
	 * ignored.
	 */
	private void setMprAlarmFlagValues (MPR mpr, String values) {
		if (values.contains("A")) {
			mpr.setAlarm(true);
		}
		if (values.contains("D")) {
			mpr.setDriftError(true);
		}
		if (values.contains("H")) {
			mpr.setAboveHighLimit(true);
		}
		if (values.contains("L")) {
			mpr.setBelowLowLimit(true);
		}
		if (values.contains("N")) {
			mpr.setTestNotExecuted(true);
		}
		if (values.contains("O")) {
			mpr.setOscillationDetected(true);
		}
		if (values.contains("S")) {
			mpr.setScaleError(true);
		}
		if (values.contains("T")) {
			mpr.setTimeout(true);
		}
		if (values.contains("U")) {
			mpr.setResultNotReliable(true);
		}
		if (values.contains("X")) {
			mpr.setTestAborted(true);
		}
	}
	/**
	 * Unlike the MPR and PTR parsers, there is no try here. A non-numeric value in a field read
	 * with getShort throws NumberFormatException out of readFtr and readFile. getLong and getInt
	 * fields fall back to 0 instead. Status field 3 treats anything other than "F", including an
	 * empty value, as a pass.
	 */
	private void readFtr (String data) {
		String [] fields = data.split ("\\|");
		FTR ftr = new FTR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				ftr.setTest_num(getLong(fields[i]));
				break;
			case 1:
				ftr.setHead_num(getShort(fields[i]));
				break;
			case 2:
				ftr.setSite_num(getShort(fields[i]));
				break;
			case 3:
				if (fields[i].equals("F")) {
					ftr.setTestFailed(true);
				} else {
					ftr.setTestFailed(false);
				}
				break;
			case 4:
				setFtrAlarmFlagValues(ftr, fields[i]);
				break;
			case 5:
				ftr.setVect_nam(fields[i]);
				break;
			case 6:
				ftr.setTime_set (fields[i]);
				break;
			case 7:
				ftr.setCycl_cnt(getLong(fields[i]));
				break;
			case 8:
				ftr.setRel_vadr(getLong(fields[i]));
				break;
			case 9:
				ftr.setRept_cnt(getLong(fields[i]));
				break;
			case 10:
				ftr.setNum_fail(getLong(fields[i]));
				break;
			case 11:
				ftr.setXfail_ad(getInt(fields[i]));
				break;
			case 12:
				ftr.setYfail_ad(getInt(fields[i]));
				break;
			case 13:
				ftr.setVect_off(getShort(fields[i]));
				break;
			case 14:
				ftr.setRtn_indx(getIntArray(fields[i]));
				break;
			case 15:
				ftr.setRtn_stat(getShortArray(fields[i]));
				break;
			case 16:
				ftr.setPgm_indx(getIntArray(fields[i]));
				break;
			case 17:
				ftr.setPgm_stat(getShortArray(fields[i]));
				break;
			case 18:
				ftr.setFail_pin(getBitArray(fields[i]));
				break;
			case 19:
				ftr.setOp_code(fields[i]);
				break;
			case 20:
				ftr.setTest_txt(fields[i]);
				break;
			case 21:
				ftr.setAlarm_id(fields[i]);
				break;
			case 22:
				ftr.setRslt_txt(fields[i]);
				break;
			case 23:
				ftr.setPatg_num(getShort(fields[i]));
				break;
			case 24:
				ftr.setSpin_map(getBitArray(fields[i]));
				break;
			}
		}
		ftr.setTest(getOrMakeTest (ftr.getTest_num(), ftr.getTest_txt(), functionalTests,
				(num, name) -> new FunctionalTest (num, name)));
		recordUser.processRecord (ftr, -1); 
	}
	
	/**
	 * Only five letters are recognised for functional records; the drift, limit, oscillation and
	 * scale letters used for PTR and MPR records have no effect here.
	 */
	private void setFtrAlarmFlagValues (FTR ftr, String values) {
		if (values.contains("A")) {
			ftr.setAlarm(true);
		}
		if (values.contains("N")) {
			ftr.setTestNotExecuted(true);
		}
		if (values.contains("T")) {
			ftr.setTimeout(true);
		}
		if (values.contains("U")) {
			ftr.setResultNotReliable(true);
		}
		if (values.contains("X")) {
			ftr.setTestAborted(true);
		}
	}
	
	/**
	 * Each table is keyed by test number, then test name, and lives as long as the reader. The
	 * kinds are kept apart, so a PTR and an FTR with the same number and name get different Test
	 * objects.
	 */
	Table <Long, String, MultipleParametricTest> multiTests = TreeBasedTable.create();
	Table <Long, String, FunctionalTest> functionalTests = TreeBasedTable.create();
	Table <Long, String, ParametricTest> parametricTests = TreeBasedTable.create();
	
	/**
	 * Empty fields are skipped before the switch. A missing value therefore leaves the PTR's
	 * default rather than reaching getShort's 255 fallback, and the empty-status branch below is
	 * never entered. A parse failure logs the field, its index and the whole record, then moves on
	 * to the next field.
	 */
	private void readPtr (String data) {
		
		String [] fields = data.split ("\\|");

		PTR ptr = new PTR ();
		for (int i = 0; i < fields.length; i++) {
			
			String value = fields[i];
			if (value == null || value.isEmpty()) {
				continue;
			}
			try {
				
				switch (i) {
				case 0:
					ptr.setTest_num(getLong(fields[i]));
					break;
				case 1:
					ptr.setHead_num(getShort(fields[i]));
					break;
				case 2:
					ptr.setSite_num(getShort(fields[i]));
					break;
				case 3:
					// A value that is not a float is retried as hexadecimal when it starts with
					// "0x", so "0x1F" gives 31. Any other unparsable value leaves the result
					// unset, with no warning. A hex value too large for an int throws from
					// parseInt, and the outer catch logs it.
					try {
						ptr.setResult(getFloat(value));						
					} catch (NumberFormatException rnfe) {
						if (value.startsWith("0x")) {
							 ptr.setResult (Integer.parseInt (value.substring(2).trim(), 16));
						}
					}
					break;
				case 4:
					if (fields[i].equals("A")) {
						ptr.setPassedAlternateLimits(true);
					} else if (fields[i].equals("F")) {
						ptr.setTestFailed(true);
					} else if (fields[i].equals("P")) {
						ptr.setTestFailed(false);
					} else if (fields[i].isEmpty()) {
						ptr.setTestFailedInvalid(true);
					}
					break;
				case 5:
					setPtrAlarmFlagValues (ptr, fields[i]);
					break;
				case 6:
					ptr.setTest_txt(fields[i]);
					break;
				case 7:
					ptr.setAlarm_id(fields[i]);
					break;
				case 8:
					if (fields[i].contains("H")) {
						ptr.setResultEqualHighLimitPass(false);
					} else if (fields[i].contains("L")) {
						ptr.setResultEqualLowLimitPass(false);
					}
					break;
				case 9:
					ptr.setUnits(fields[i]);
					break;
				case 10:
					ptr.setLo_limit(getFloat(fields[i]));
					break;
				case 11:
					ptr.setHi_limit(getFloat(fields[i]));
					break;
				case 12:
					ptr.setC_resfmt(fields[i]);
					break;
				case 13:
					ptr.setC_llmfmt(fields[i]);
					break;
				case 14:
					ptr.setC_hlmfmt(fields[i]);
					break;
				case 15:
					ptr.setLo_spec(getFloat(fields[i]));
					break;
				case 16:
					ptr.setHi_spec(getFloat(fields[i]));
					break;
				case 17:
					ptr.setRes_scal (getShort(fields[i]));
					break;
				case 18:
					ptr.setLlm_scal (getShort(fields[i]));
					break;
				case 19:
					ptr.setHlm_scal(getShort(fields[i]));
					break;
				}
			} catch (NumberFormatException nfe) {
				logger.warning ("Could not parse value \"" + fields[i] + "\" at index " + i + " for record " + data);
			}
		}
		ptr.setTest(getOrMakeTest (ptr.getTest_num(), ptr.getTest_txt(), parametricTests,
				(num, name) -> new ParametricTest (num, name)));
		recordUser.processRecord (ptr, -1);
	}
	
	/**
	 * With a non-empty name, it returns the stored test for that number and name, creating and
	 * storing one through makeNew on first sight. With no name, it can only resolve an unambiguous
	 * case: it returns the single test stored for that number. If no test is stored for the
	 * number, or more than one is, it returns null after a warning. For example, once test 100 has
	 * been seen as "vdd" and as "idd", an unnamed record for 100 gets null.
	 */
	private <T extends Test> T getOrMakeTest (long num, String name, Table <Long, String, T> existing,
			BiFunction<Long, String, T> makeNew) {
		T test = null;
		if (name != null && name.isEmpty() == false) {
			test = existing.get(num, name);
			if (test == null) {
				test = makeNew.apply(num, name);
				existing.put(num, name, test);
			}
		} else {
			Map <String, T> numTests = existing.row(num);
			if (numTests.isEmpty()) {
				logger.warning ("Empty test name for test " + num);
			} else if (numTests.size() > 1) {
				logger.warning ("Multiple test names found for test " + num + " and new PTR has no test name");
			} else  {
				test = numTests.values().iterator().next();
			}
		}
		return test;
	}
	
	/**
	 * Same letter scheme as for MPR records. Letters are independent, so any combination can be
	 * set in one field.
	 */
	private void setPtrAlarmFlagValues (PTR ptr, String values) {
		if (values.contains("A")) {
			ptr.setAlarm(true);
		}
		if (values.contains("D")) {
			ptr.setDriftError(true);
		}
		if (values.contains("H")) {
			ptr.setAboveHighLimit(true);
		}
		if (values.contains("L")) {
			ptr.setBelowLowLimit(true);
		}
		if (values.contains("N")) {
			ptr.setTestNotExecuted(true);
		}
		if (values.contains("O")) {
			ptr.setOscillationDetected(true);
		}
		if (values.contains("S")) {
			ptr.setScaleError(true);
		}
		if (values.contains("T")) {
			ptr.setTimeout(true);
		}
		if (values.contains("U")) {
			ptr.setResultNotReliable(true);
		}
		if (values.contains("X")) {
			ptr.setTestAborted(true);
		}
	}
	/**
	 * The whole loop sits in one try, so the first exception stops parsing of the remaining
	 * fields. The partly filled PRR is still sent to the consumer. A status other than "P" or "F"
	 * leaves the part-failed flag at its default, while still marking the flag valid.
	 */
	private void readPrr(String data) {
		
		String [] fields = data.split ("\\|");
		PRR prr = new PRR ();
		
		try {
			for (int i = 0; i < fields.length; i++) {
				switch (i) {
				case 0:
					prr.setHead_num(getShort(fields[i]));
					break;
				case 1:
					prr.setSite_num(getShort(fields[i]));
					break;
				case 2:
					prr.setPart_id(fields[i]);
					break;
				case 3:
					prr.setNum_test(getInt(fields[i]));
					break;
				case 4:
					if (fields[i] == null) {
						prr.setPartFailedInvalid(true);
						break;
					}
					prr.setPartFailedInvalid(false);
					if (fields[i].equals("P")) {
						prr.setPartFailed(false);
					} else if (fields[i].equals("F")) {
						prr.setPartFailed(true);
					}
					break;
				case 5:
					prr.setHard_bin(getInt(fields[i]));
					break;
				case 6:
					prr.setSoft_bin(getInt(fields[i]));
					break;
				case 7:
					prr.setX_coord(getShort(fields[i]));
					break;
				case 8:
					prr.setY_coord(getShort(fields[i]));
					break;
				case 9:
					// "I" and "C" set different retest flags; any other value, including empty,
					// sets neither.
					if (fields[i].equals("I")) {
						prr.setRetestedPartByPartid(true);
					} else if (fields[i].equals("C")) {
						prr.setRetestedPartByXY(true);
					}
					break;
				case 10:
					if (fields[i].equals("Y")) {
						prr.setAbnormalTestingEnd(true);
					}
					break;
				case 11:
					prr.setTest_t(getLong(fields[i]));
					break;
				case 12:
					prr.setPart_txt(fields[i]);
					break;
				case 13:
					prr.setPart_fix(fields[i]);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordUser.processRecord(prr, -1);

	}
	
	/**
	 * Only head and site are read; further fields are ignored.
	 */
	private void readPir (String data) {
		String [] fields = data.split ("\\|");
		PIR pir = new PIR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				pir.setHead_num(getShort(fields[i]));
				break;
			case 1:
				pir.setSite_num(getShort(fields[i]));
				break;
			}
		}
		recordUser.processRecord (pir, -1);

	}
	
	/**
	 * Each field has its own try, so a bad float in the timing or sum fields loses only that
	 * field. The count fields use getLong, which falls back to 0 by itself.
	 */
	private void readTsr (String data) {
		String [] fields = data.split ("\\|");
		TSR tsr = new TSR ();
		for (int i = 0; i < fields.length; i++) {
			try {
				switch (i) {
				case 0:
					tsr.setHead_num(getShort(fields[i]));
					break;
				case 1:
					tsr.setSite_num(getShort(fields[i]));
					break;
				case 2:
					tsr.setTest_num(getLong(fields[i]));
					break;
				case 3:
					tsr.setTest_nam(fields[i]);
					break;
				case 4:
					tsr.setTest_typ(fields[i]);
					break;
				case 5:
					tsr.setExec_cnt(getLong(fields[i]));
					break;
				case 6:
					tsr.setFail_cnt(getLong(fields[i]));
					break;
				case 7:
					tsr.setAlrm_cnt(getLong(fields[i]));
					break;
				case 8:
					tsr.setSeq_name(fields[i]);
					break;
				case 9:
					tsr.setTest_lbl(fields[i]);
					break;
				case 10:
					tsr.setTest_tim(getFloat(fields[i]));
					break;
				case 11:
					tsr.setTest_min(getFloat(fields[i]));
					break;
				case 12:
					tsr.setTest_max(getFloat(fields[i]));
					break;
				case 13:
					tsr.setTst_sums(getFloat(fields[i]));
					break;
				case 14:
					tsr.setTst_sqrs(getFloat(fields[i]));
					break;
				}
			} catch (NumberFormatException nfe) {
				ExceptionHandlerManager.getInstance().handleException(nfe);
			}
		}
		recordUser.processRecord (tsr, -1);
	}
	
	private void readPlr (String data) {
		data.split ("|");
		
	}
	

	/**
	 * Start and finish times go through getLongFromTime, which yields 0 when the text cannot be
	 * parsed. There is no catch here, so a bad head number or site group throws from getShort.
	 */
	private void readWrr(String data) {
		String [] fields = data.split ("\\|");
		WRR wrr = new WRR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				wrr.setHead_num(getShort(fields[i]));
				break;
			case 1:
				wrr.setFinish_t (getLongFromTime(fields[i]));
				break;
			case 2:
				wrr.setPart_cnt (getLong(fields[i]));
				break;
			case 3:
				wrr.setWafer_id (fields[i]);
				break;
			case 4:
				wrr.setSite_grp(getShort(fields[i]));
				break;
			case 5:
				wrr.setRtst_cnt(getLong(fields[i]));
				break;
			case 6:
				wrr.setAbrt_cnt(getLong(fields[i]));
				break;
			case 7:
				wrr.setGood_cnt(getLong(fields[i]));
				break;
			case 8:
				wrr.setFunc_cnt (getLong(fields[i]));
				break;
			case 9:
				wrr.setFabwf_id (fields[i]);
				break;
			case 10:
				wrr.setFrame_id (fields[i]);
				break;
			case 11:
				wrr.setMask_id (fields[i]);
				break;
			case 12:
				wrr.setUsr_desc (fields[i]);
				break;
			case 13:
				wrr.setExc_desc (fields[i]);
				break;
			}
		}
		recordUser.processRecord (wrr, -1);
	}
	
	
	/**
	 * Only the first four fields are read. The start time is converted as in the other time
	 * fields.
	 */
	private void readWir(String data) {
		String [] fields = data.split ("\\|");
		WIR wir = new WIR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				wir.setHead_num(getShort(fields[i]));
				break;
			case 1:
				wir.setStart_t(getLongFromTime(fields[i]));
				break;
			case 2:
				wir.setSite_grp(getShort(fields[i]));
				break;
			case 3:
				wir.setWafer_id (fields[i]);
				break;
			}
		}
		recordUser.processRecord (wir, -1);
	}
	
	/**
	 * Flat and position values are kept as raw strings. Numeric fields are guarded one by one, so
	 * one bad size does not stop the rest.
	 */
	private void readWcr(String data) {
		String [] fields = data.split ("\\|");
		WCR wcr = new WCR ();
		for (int i = 0; i < fields.length; i++) {
			try {
				switch (i) {
				case 0:
					wcr.setWf_flat (fields[i]);
					break;
				case 1:
					wcr.setPos_x (fields[i]);
					break;
				case 2:
					wcr.setPos_y (fields[i]);
					break;
				case 3:
					wcr.setWafr_siz(getFloat(fields[i]));
					break;
				case 4:
					wcr.setDie_ht (getFloat(fields[i]));
					break;
				case 5:
					wcr.setDie_wid (getFloat(fields[i]));
					break;
				case 6:
					wcr.setWf_units (getShort(fields[i]));
					break;
				case 7:
					wcr.setCenter_x (getShort(fields[i]));
					break;
				case 8:
					wcr.setCenter_y (getShort(fields[i]));
					break;
				}
			} catch (NumberFormatException nfe) {
				ExceptionHandlerManager.getInstance().handleException(nfe);
			}
		}
		recordUser.processRecord (wcr, -1);
	}
	
	/**
	 * Channel type and index go through getInt, so empty or bad values become 0; head and site go
	 * through getShort.
	 */
	private void readPmr (String data) {
		String [] fields = data.split ("\\|");
		PMR pmr = new PMR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				pmr.setPmr_indx (getInt(fields[i]));
				break;
			case 1:
				pmr.setChan_typ (getInt(fields[i]));
				break;
			case 2:
				pmr.setChan_nam (fields[i]);
				break;
			case 3:
				pmr.setPhy_nam (fields[i]);
				break;
			case 4:
				pmr.setLog_nam (fields[i]);
				break;
			case 5:
				pmr.setHead_num(getShort(fields[i]));
				break;
			case 6:
				pmr.setSite_num(getShort(fields[i]));
				break;
			}
		}
		recordUser.processRecord (pmr, -1);
	}
	
	/**
	 * The third field is a comma-separated list of PMR indexes; an empty field gives an empty
	 * array.
	 */
	private void readPgr (String data) {
		String [] fields = data.split ("\\|");
		PGR pgr = new PGR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				pgr.setGrp_indx (getInt(fields[i]));
				break;
			case 1:
				pgr.setGrp_nam (fields[i]);
				break;
			case 2:
				pgr.setPmr_indx (getIntArray(fields[i]));
				break;
			
			}
		}
		recordUser.processRecord (pgr, -1);
	}
	
	
	/**
	 * The pass/fail flag is stored as the raw string, so any text the field holds is kept as is.
	 */
	private void readHbr (String data) {
		
		String [] fields = data.split ("\\|");
		HBR hbr = new HBR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				hbr.setHead_num(getShort(fields[i]));
				break;
			case 1:
				hbr.setSite_num(getShort(fields[i]));
				break;
			case 2:
				hbr.setHbin_num(getInt(fields[i]));
				break;
			case 3:
				hbr.setHbin_cnt(getLong(fields[i]));
				break;
			case 4:
				hbr.setHbin_pf(fields[i]);
				break;
			case 5:
				hbr.setHbin_nam(fields[i]);
				break;
			}
			
		}
		recordUser.processRecord (hbr, -1);
	}
	
	/**
	 * Only the first field, a comma-separated list of retest bins, is read.
	 */
	private void readRdr (String data) {
		String [] fields = data.split ("\\|");
		RDR rdr = new RDR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				rdr.setRtst_bin (getIntArray(fields[i]));
				break;
			}
		}
		recordUser.processRecord (rdr, -1);
	}
	
	/**
	 * Same layout as the hard-bin record: head, site, bin number, count, pass/fail string and
	 * name.
	 */
	private void readSbr (String data) {
		
		String [] fields = data.split ("\\|");
		SBR sbr = new SBR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				sbr.setHead_num(getShort(fields[i]));
				break;
			case 1:
				sbr.setSite_num(getShort(fields[i]));
				break;
			case 2:
				sbr.setSbin_num(getInt(fields[i]));
				break;
			case 3:
				sbr.setSbin_cnt(getLong(fields[i]));
				break;
			case 4:
				sbr.setSbin_pf(fields[i]);
				break;
			case 5:
				sbr.setSbin_nam(fields[i]);
				break;
			}
		}
		recordUser.processRecord (sbr, -1);
	}
	
	// File Attributes Record
	private void readFar (String data) {
		
		// Only index 1, the version, is read; index 0 has no case and is ignored.
		String [] fields = data.split ("\\|");
		FAR far = new FAR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 1:
				far.setStdf_ver(getShort(fields[i]));
				break;
			}
		}
		recordUser.processRecord (far, -1);
	}
	
	/**
	 * Thirty positional fields are mapped, with setup and start times converted by
	 * getLongFromTime. A station number that cannot be parsed is dropped silently, leaving the MIR
	 * default. Burn time uses getInt, so an empty or bad value becomes 0.
	 */
	private void readMir (String data) {
		String [] fields = data.split ("\\|");
		MIR mir = new MIR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				mir.setLot_id (fields[i]);
				break;
			case 1:
				mir.setPart_typ (fields[i]);
				break;
			case 2:
				mir.setJob_nam (fields[i]);
				break;
			case 3:
				mir.setNode_nam (fields[i]);
				break;
			case 4:
				mir.setTstr_typ (fields[i]);
				break;
			case 5:
				mir.setSetup_t (getLongFromTime(fields[i]));
				break;
			case 6:
				mir.setStart_t (getLongFromTime(fields[i]));
				break;
			case 7:
				mir.setOper_nam (fields[i]);
				break;
			case 8:
				mir.setMode_cod (fields[i]);
				break;
			case 9:
				try {
					short statNum = getShort(fields[i]);
					mir.setStat_num (statNum);
				} catch (NumberFormatException nfe){
					
				}
				break;
			case 10:
				mir.setSblot_id (fields[i]);
				break;
			case 11:
				mir.setTest_cod (fields[i]);
				break;
			case 12:
				mir.setRtst_cod (fields[i]);
				break;
			case 13:
				mir.setJob_rev (fields[i]);
				break;
			case 14:
				mir.setExec_typ (fields[i]);
				break;
			case 15:
				mir.setExec_ver (fields[i]);
				break;
			case 16:
				mir.setProt_cod (fields[i]);
				break;
			case 17:
				mir.setCmod_cod (fields[i]);
				break;
			case 18:
				mir.setBurn_tim (getInt(fields[i]));
				break;
			case 19:
				mir.setTst_temp (fields[i]);
				break;
			case 20:
				mir.setUser_txt (fields[i]);
				break;
			case 21:
				mir.setAux_file (fields[i]);
				break;
			case 22:
				mir.setPkg_typ (fields[i]);
				break;
			case 23:
				mir.setFamly_id (fields[i]);
				break;
			case 24:
				mir.setDate_cod (fields[i]);
				break;
			case 25:
				mir.setFacil_id (fields[i]);
				break;
			case 26:
				mir.setFloor_id (fields[i]);
				break;
			case 27:
				mir.setProc_id (fields[i]);
				break;
			case 28:
				mir.setOper_frq (fields[i]);
				break;
			case 29:
				mir.setSpec_nam (fields[i]);
				break;
			}
		}
		recordUser.processRecord (mir, -1);
	}
	
	/**
	 * The modification time is converted like the other time fields; the command line is kept
	 * verbatim.
	 */
	private void readAtr (String data) {
		String [] fields = data.split ("\\|");
		ATR atr = new ATR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				atr.setMod_tim(getLongFromTime(fields[i]));
				break;
			case 1:
				atr.setCmd_line (fields[i]);
				break;
			}
		}
		recordUser.processRecord(atr, -1);
	}
	
	/**
	 * The third field is a comma-separated list of site numbers, parsed into a short array. All
	 * other fields after head and site group are stored as strings.
	 */
	private void readSdr (String data) {
		String [] fields = data.split ("\\|");
		SDR sdr = new SDR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				sdr.setHead_num(getShort(fields[i]));
				break;
			case 1:
				sdr.setSite_grp(getShort(fields[i]));
				break;
			case 2:
				sdr.setSite_num(getShortArray(fields[i]));
				break;
			case 3:
				sdr.setHand_typ (fields[i]);
				break;
			case 4:
				sdr.setHand_id (fields[i]);
				break;
			case 5:
				sdr.setCard_typ (fields[i]);
				break;
			case 6:
				sdr.setCard_id (fields[i]);
				break;
			case 7:
				sdr.setLoad_typ (fields[i]);
				break;
			case 8:
				sdr.setLoad_id (fields[i]);
				break;
			case 9:
				sdr.setDib_typ (fields[i]);
				break;
			case 10:
				sdr.setDib_id (fields[i]);
				break;
			case 11:
				sdr.setCabl_typ (fields[i]);
				break;
			case 12:
				sdr.setCabl_id (fields[i]);
				break;
			case 13:
				sdr.setCont_typ (fields[i]);
				break;
			case 14:
				sdr.setCont_id (fields[i]);
				break;
			case 15:
				sdr.setLasr_typ (fields[i]);
				break;
			case 16:
				sdr.setLasr_id (fields[i]);
				break;
			case 17:
				sdr.setExtr_typ (fields[i]);
				break;
			case 18:
				sdr.setExtr_id (fields[i]);
				break;
			}
		}
		recordUser.processRecord (sdr, -1);
	}
	
	
	
	
	
	/**
	 * Counts go through getLong, so an empty field is stored as 0 rather than being skipped.
	 */
	private void readPcr (String data) {
	
	String [] fields = data.split ("\\|");
	PCR pcr = new PCR ();
	for (int i = 0; i < fields.length; i++) {
		switch (i) {
		case 0:
			pcr.setHead_num(getShort(fields[i]));
			break;
		case 1:
			pcr.setSite_num(getShort(fields[i]));
			break;
		case 2:
			pcr.setPart_cnt(getLong(fields[i]));
			break;
		case 3:
			pcr.setRtst_cnt(getLong(fields[i]));
			break;
		case 4:
			pcr.setAbrt_cnt(getLong(fields[i]));
			break;
		case 5:
			pcr.setGood_cnt(getLong(fields[i]));
			break;
		case 6:
			pcr.setFunc_cnt(getLong(fields[i]));
			break;
		}
	}
	recordUser.processRecord (pcr, -1);
	}
	
	/**
	 * Only the finish time and three text fields are read.
	 */
	private void readMrr (String data) {
		
		String [] fields = data.split ("\\|");
		MRR mrr = new MRR ();
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				mrr.setFinish_t(getLongFromTime(fields[i]));
				break;
			case 1:
				mrr.setDisp_cod (fields[i]);
				break;
			case 2:
				mrr.setUsr_desc (fields[i]);
				break;
			case 3:
				mrr.setExc_desc (fields[i]);
				break;
			}
		}
		recordUser.processRecord (mrr, -1);
	}

	/**
	 * An empty value maps to 255. Otherwise the value is trimmed and parsed, and a non-numeric or
	 * out-of-range value such as "40000" throws NumberFormatException to the caller.
	 */
	private short getShort (String value) {
		if (value.isEmpty()) {
			return (short)255;
		}
		return Short.parseShort(value.trim());
	}
	
	/**
	 * An empty or unparsable value returns 0, so callers never see an exception from here. The
	 * value is not trimmed: " 5" fails to parse and becomes 0, while getShort would accept it.
	 */
	private int getInt (String value) {
		if (value.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt (value);
		} catch (NumberFormatException nfe) {
			System.err.println (nfe.getMessage());
			return 0;
		}
		
		
	}
	
	/**
	 * Same fallback rules as getInt: empty or unparsable text returns 0 after printing the parse
	 * message.
	 */
	private long getLong (String value) {
		if (value.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			System.err.println (nfe.getMessage());
			return 0;
		}
		
		
	}
	
	/**
	 * Unlike the integer helpers, there is no fallback. An empty string also throws
	 * NumberFormatException, so each caller's own catch decides what happens.
	 */
	private float getFloat (String value) {
		return Float.parseFloat(value);
	}
	
	/**
	 * Used only for GDR fields tagged "D"; failures propagate to readGdr's catch.
	 */
	private double getDouble (String value ) {
		return Double.parseDouble(value);
	}
	
	/**
	 * Expects hours, minutes and seconds, then day, an English month abbreviation and a four-digit
	 * year. The text is parsed in the JVM's default time zone, and the result is seconds since the
	 * epoch. Text that does not fit logs a warning and yields 0.
	 */
	private long getLongFromTime (String value) {
		DateFormat df = new SimpleDateFormat ("HH:mm:ss dd-MMM-yyyy", Locale.ENGLISH);
		try {
			Date dt = df.parse(value);
			return dt.getTime()/1000;
			
		} catch (ParseException pex) {
			logger.warning ("Could not parse time value \"" + value + "\"");
		}
		return 0;
	}
	
	/**
	 * Empty text gives a zero-length array. An element that fails to parse is reported and left as
	 * 0, so "1,x,3" gives [1, 0, 3] with the length kept.
	 */
	private int [] getIntArray (String value) {
		if (value.isEmpty()) {
			return new int [0];
		}
		String [] strs = value.split (",");
		int [] values = new int [strs.length];
		for (int i = 0; i< strs.length; i++) {
			try {
				values[i] = Integer.parseInt(strs[i]);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return values;
	}
	
	/**
	 * Same rules as getIntArray, but each element is parsed as a short. An out-of-range element is
	 * left as 0.
	 */
	private short [] getShortArray (String value) {
		if (value.isEmpty()) {
			return new short [0];
		}
		String [] strs = value.split (",");
		short [] values = new short [strs.length];
		for (int i = 0; i< strs.length; i++) {
			try {
				values[i] = Short.parseShort(strs[i]);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return values;
	}
	
	/**
	 * Unparsable entries are dropped rather than zeroed, so "1,x,3" passes [1, 3] to
	 * BitArray.fromIntList. Empty text splits to one empty entry, which fails to parse, so the
	 * list passed on is empty.
	 */
	private BitArray getBitArray (String value) {
		List <Long> valueList = new ArrayList <>();
		String [] values = value.split(",");
		for (String v : values) {
			try {
				valueList.add(Long.parseLong(v));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		BitArray ba = BitArray.fromIntList(valueList);
		
		return ba;
	}
}

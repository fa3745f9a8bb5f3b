/*
 * Turns a binary test-data file into STDF-style records and sends them, in stream order, to the
 * registered RecordUser. A fixed 128-byte label area gives the MIR. A block of 64-byte test
 * descriptors builds ParametricTest objects keyed by test number. One wafer section then yields,
 * for each device, a PIR, one PTR per known test and a closing PRR. getConverter wraps this: it
 * prepares a StdfDataStore from a fresh reader, streams the input through it and saves an .stdf
 * file, restoring transient options on both success and failure.
 */
package spry.input;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import lombok.val;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.stdf.converter.ConverterSource;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class Dta881Reader implements DataFileReader, ConverterSource {

	private Logger logger = Logger.getLogger("spry.reader");
	private RecordUser recordUser = null;

	@Override
    public BiFunction<File, File, Pair<DataFile,DataStore>> getConverter() {
        // With a null target the output goes beside the input, named after its base name plus
        // ".stdf". With a directory target it goes inside that directory under the same name.
        return (inp, stdf) -> {
            val infile = inp;
            String defaultName = FileUtils.getBaseName(infile) + ".stdf";
            if (stdf == null) {
                stdf = new File(infile.getParentFile(), defaultName);
            } else if (stdf.isDirectory()) {
                stdf = new File(stdf, defaultName);
            }
            DataFile df = new DataFile(stdf);
            // A new reader per conversion keeps each run's record user separate from this
            // instance's.
            Dta881Reader importer = new Dta881Reader();
            // Every exit path below must call restoreTransientOptions, or these settings would
            // leak into later conversions.
            NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Name");
            NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Number");
            NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate X/Y Parts");
            NewOptionsManager.getInstance().setTransientOption("Include Original Results of Retested Parts in Counts");
            StdfDataStore dataStore = StdfDataStoreGenerator.prepareFromFile(df, importer);
            try (InputStream is = new FileInputStream(infile)) {
                importer.readFile(is, df);
                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
                    // Summaries are rebuilt only after readFile has pushed every record, so they
                    // cover the whole file.
                    dataStore.recreateSummaries(true);
                    dataStore.save(outputStream, df);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NewOptionsManager.getInstance().restoreTransientOptions();
                return null;
            }
            NewOptionsManager.getInstance().restoreTransientOptions();
            return new Pair<>(df, dataStore);
        };
    }
	
	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		BufferedInputStream reader = new BufferedInputStream(is);
		readLabelArea(reader);
	}
	
	/**
	 * Does nothing, so a read always runs to its end once started.
	 */
	@Override
	public void abortReading() {
	}
	
	/**
	 * Byte widths of the label fields: 6 + 32 + 10 + 10 + 2 skipped + 10 + 26 = 96, so the strings
	 * end at offset 96, ahead of the absolute-offset quantities.
	 */
	final int date_length = 6; // 1 byte each for YMDHMS
	final int prog_file_length = 32;
	final int device_length = 10;
	final int operator_length = 10;
	final int lot_length = 10;
	final int comment_length = 26;
	
	/**
	 * Consumes exactly the first 128 bytes, so the test item area starts right after. The year is
	 * stored as an offset from 1900, and month and day are zero-based. Example: bytes 99, 0, 14,
	 * 8, 30, 0 give "01/15/1999 08:30:00".
	 */
	private void readLabelArea(BufferedInputStream reader) throws IOException {
		byte[] labelBytes = new byte[128];
		reader.read(labelBytes);
		ByteBuffer bb = ByteBuffer.wrap(labelBytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int year = bb.get() + 1900;
		int month = bb.get() + 1;
		int day = bb.get() + 1;
		int hour = bb.get();
		int minute = bb.get();
		int second = bb.get();

        val dateStr = String.format("%02d/%02d/%04d %02d:%02d:%02d", month, day, year, hour, minute, second);
        val df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        //General Information: Setup Date, Start Date; Job's Name
        val mir = new MIR();
        // A parse failure is only printed: the MIR dates stay unset and parsing goes on.
        try {
            mir.setSetupDate(df.parse(dateStr));
            mir.setStartDate(mir.getSetupDate());
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

		//JobName
		mir.setJob_nam(FieldReader.readFixedLengthString(bb, prog_file_length));
		mir.setPart_typ(FieldReader.readFixedLengthString(bb, device_length));
		//Operator Name
		mir.setOper_nam(FieldReader.readFixedLengthString(bb, operator_length));
  		//Skip two unused bytes
		bb.get();
		bb.get();
		mir.setLot_id(FieldReader.readFixedLengthString(bb, lot_length));
		mir.setUser_txt(FieldReader.readFixedLengthString(bb, comment_length));
		//Get quantities
		bb.position(102); int testCount = FieldReader.readUnsignedShort(bb);
		bb.position(106); int loggedQuantity = FieldReader.readUnsignedShort(bb);
		bb.position(108); int totalQuantity = FieldReader.readUnsignedShort(bb);

		//Notify recorduser
		addStdfHeader(recordUser);
		if (recordUser != null) {
			recordUser.processRecord(mir, -1);
		}

		//Read tests
		val tests = readTestItemArea(reader, testCount);
		readTestDataArea(reader, tests, loggedQuantity);

	}

	/**
	 * Each descriptor is 64 bytes: the fields read use 56 of them, and the last 8 are left unread.
	 * A repeated test number overwrites the earlier entry, so the map can hold fewer than
	 * testCount tests.
	 */
	private Map<Integer, Test> readTestItemArea(BufferedInputStream reader, int testCount) throws IOException {
		byte[] testBytes = new byte[64];
		Map<Integer,Test> newTests = Maps.newHashMap();
		for (int i = 0; i < testCount; i++) {
			reader.read(testBytes);
			ByteBuffer bb = ByteBuffer.wrap(testBytes);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int testNumber = bb.get() & 0xFF;
			StringBuilder  name = new StringBuilder();
			bb.get();
			int category = FieldReader.readUnsignedShort(bb);
			short beCondition = FieldReader.readUnsignedByte(bb);
			short testType = FieldReader.readUnsignedByte(bb);
			//Limit
			String limitItemName = FieldReader.readFixedLengthString(bb, 6).trim(); name.append(limitItemName);
            // Only the first character of each two-byte unit field is kept.
            String limitUnit = FieldReader.readFixedLengthString(bb,2).substring(0,1);
			float value = bb.getFloat();
			float loLimit  = bb.getFloat();
			float hiLimit  = bb.getFloat();
			//Bias1
			String bias1Name = FieldReader.readFixedLengthString(bb, 4).trim();
            String bias1Unit = FieldReader.readFixedLengthString(bb,2).substring(0,1);
			float bias1Value = bb.getFloat();
			if (!bias1Name.isEmpty()) {
			    name.append("_").append(bias1Name).append(bias1Value).append(bias1Unit);
            }
			//Bias2
			String bias2Name = FieldReader.readFixedLengthString(bb,4).trim();
            String bias2Unit = FieldReader.readFixedLengthString(bb,2).substring(0,1);
			float bias2Value = bb.getFloat();
            if (!bias2Name.isEmpty()) {
                name.append("_").append(bias2Name).append(bias2Value).append(bias2Unit);
            }
			//Cal current
			String calName = FieldReader.readFixedLengthString(bb, 4).trim();
            String calUnit = FieldReader.readFixedLengthString(bb,2).substring(0,1);
			float calValue = bb.getFloat();

			//Store test.
			ParametricTest test = new ParametricTest(testNumber, name.toString());
			// Bit 0x10 of the condition byte makes the single value a low limit; otherwise it is a
			// high limit. Either way the test is one-sided. Example: 0x12 gives a low limit.
			boolean isLower = (0 != (beCondition&0x10));
			if (isLower) {
                test.setLowLimit(value);
                test.setHighLimit(null);
            }
			else {
                test.setHighLimit(value);
                test.setLowLimit(null);
            }
            test.setUnit(limitUnit);
			newTests.put(testNumber, test);
		}
		return newTests;
	}

	private void readTestDataArea(BufferedInputStream reader, Map<Integer,Test> tests, int loggedQty) throws IOException {
		//Only a single wafer is read.
		readWafer(reader, tests, loggedQty);
	}

	/**
	 * The 6-byte wafer header holds a test-count byte, a wafer id byte and an unsigned device
	 * count; its last 2 bytes are not used.
	 */
	private int readWafer(BufferedInputStream reader, Map<Integer,Test> tests, int loggedQty) throws IOException {
		byte[] wbytes = new byte[6];
		reader.read(wbytes);
		ByteBuffer bb = ByteBuffer.wrap(wbytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte testInWafer = bb.get();
		byte waferId = bb.get();
		int numDevices = FieldReader.readUnsignedShort(bb);
		//A device count of zero falls back to the logged quantity.
		int nread = readDevices(reader,tests, (numDevices==0)?loggedQty:numDevices);
		//Notify recordUser
		if (numDevices>0) {
			// A WIR is sent only for a positive device count, and only after that wafer's device
			// records.
			WIR wir = new WIR(); wir.setWafer_id(Byte.toString(waferId));
			recordUser.processRecord(wir, -1);
		}
		return nread;
	}

	/**
	 * Returns the number of devices processed, which always equals loggedQty. The one 6-byte
	 * buffer is reused: the position is reset to 2 on each pass, skipping the first two bytes to
	 * reach the part id and the bin.
	 */
	private int readDevices(BufferedInputStream reader, Map<Integer,Test> tests, int loggedQty) throws IOException {
		int i=0;
		byte[] deviceInfo = new byte[6];
		ByteBuffer bb = ByteBuffer.wrap(deviceInfo);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		for (i=0; i < loggedQty; i++) {
			//Get some basic info
			reader.read(deviceInfo);
			bb.position(2);
			String partId = Integer.toString(FieldReader.readUnsignedShort(bb));
			int bin = FieldReader.readUnsignedShort(bb);
			PIR pir = new PIR();
			pir.setHead_num((short)1);
			pir.setSite_num ((short)1);
			recordUser.processRecord(pir, -1);

			int resultsCount = readTestResults(reader, tests);

			//add PRR
			addPRR(partId, bin, resultsCount);

		}
		return i;
	}

	/**
	 * Reads one 6-byte result per entry in the map: a test-number byte, a flags byte and a
	 * little-endian float. It returns tests.size(), which becomes the PRR test count.
	 */
	private int readTestResults(BufferedInputStream reader, Map<Integer,Test> tests) throws IOException {
		byte[] testInfo = new byte[6];
		ByteBuffer bb = ByteBuffer.wrap(testInfo);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int i=0;
		for (i=0; i < tests.size(); i++) {
			reader.read(testInfo);
			bb.position(0);
			short testNum = FieldReader.readUnsignedByte(bb);
			Test test = tests.get((int)testNum);
			short flags = bb.get();
			float result = bb.getFloat();

            PTR ptr = new PTR();
            ptr.setTest(test);
            // The test is looked up by the number in the result record, so that number must match
            // a descriptor read earlier.
            ptr.setTest_num(test.getNumber());
            ptr.setTest_txt(test.getName());
			if(test.getHighLimit() != null) 
				ptr.setHi_limit(test.getHighLimit());
			else
				ptr.setNoHighLimit(true);
			if(test.getLowLimit() != null) 
				ptr.setLo_limit(test.getLowLimit());
			else
				ptr.setNoLowLimit(true);
			
			ptr.setUnits(test.getUnit());
			ptr.setResult (result);
			ptr.setSite_num((short) 1);
			ptr.setHead_num((short) 1);	

            // A result equal to a limit passes. Example: with a high limit of 1.5, the result 1.5
            // passes and 1.51 fails.
            if((ptr.getTest().getLowLimit() != null && ptr.getResult() < ptr.getTest().getLowLimit()) || (ptr.getTest().getHighLimit() != null && ptr.getResult() > ptr.getTest().getHighLimit()))
                                         ptr.setTestFailed(true);
            else
                                         ptr.setTestFailed(false);
			recordUser.processRecord(ptr, -1);
		}
		return i;
	}
	/**
	 * Bin 0 or 1 marks the part as passed, and any higher bin as failed (for example, bin 3
	 * fails). The same bin is used as both hard and soft bin, and both coordinates are
	 * Short.MIN_VALUE.
	 */
	private void addPRR(String id, int bin, int results) {
		PRR prr = new PRR();
		prr.setHead_num((short)1);
		prr.setSite_num((short)1);
		prr.setX_coord((short) Short.MIN_VALUE);
		prr.setY_coord((short) Short.MIN_VALUE);
		prr.setPart_id(id);
		prr.setPartFailed(bin>1);
		prr.setHard_bin(bin);
		prr.setSoft_bin(bin);
		prr.setNum_test(results);
		recordUser.processRecord(prr, -1);
	}

}

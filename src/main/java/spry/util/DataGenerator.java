package spry.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.Lot;
import spry.model.Program;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.ParametricTestResult;
import spry.model.test.TestResult;
import spry.reader.AbstractStdfCreator;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;

/**
 * Utility class to generate random STDF file
 */
public class DataGenerator extends AbstractStdfCreator {
	static Logger logger = Logger.getLogger("spry.util");
	
	/**
	 * Default sizes, replaced by the extra large values with the -xl option.
	 */
	static final int PARTS = 500;
	static final int EXTRA_LARGE_PARTS = 10000;
	static final int TESTS = 300;
	static final int EXTRA_LARGE_TESTS = 9000;
	
	
	File csvInputFile;
	String device = null;
	String sublot = null;
	short lastHead = 0;
	short lastSite = 0;
	boolean extraLarge = false;
	
	String inputString = null;
	
	Collection<ParametricTest> paramTests = new ArrayList<>();
	Collection<FunctionalTest> funcTests = new ArrayList<>();
	Collection<MultipleParametricTest> multiTests = new ArrayList<>();
	
	/**
	 * The xy values to assign to the parts.
	 */
	short xyVals[][]; 

	long lastTime = 0;

	Integer perRecordDelay = null;
	
	int parametricTestCount = TESTS;
	int functionalTestCount = 2;
	
	public static void makeRandomStdf(File f) throws IOException {
		 makeRandomStdf(f, PARTS, TESTS, 2,false);
	}
	public static DataFile makeRandomStdf(File f, int parts, int tests, int fTests, boolean waferSort) throws IOException {
		DataGenerator gen = new DataGenerator();
		// A directory gets a generated file name inside it; anything else is used as the output
		// file itself.
		if (f.isDirectory()) {
			gen.setOutputDir(f);
		} else {
			gen.setOutputFile(f);

		}
		gen.partCount = parts;
		gen.parametricTestCount = tests;
		gen.functionalTestCount = fTests;
		gen.waferSort = waferSort;

		return gen.createData();

	}
	
	
	public DataGenerator() {
		partCount = PARTS;
		// The generator is unseeded, so every run produces different data.
		r = new Random();
		useRandomData = true;
	}
	
	public void setUseRandomData(boolean value) {
		this.useRandomData = value;
	}

	public void setXyVals(short [][] value) {
		xyVals = value;
	}
	
	public DataFile generateFile(boolean useRandomData) throws IOException {
		if (dataFile == null) {
			this.makeOutputFile();
		}
		
		// With no lot set, createData builds random lot data and then calls back into this method,
		// so the fallback does not loop.
		if(lot == null) {
			return createData();
		}
		OutputStream os = new BufferedOutputStream(
		            new FileOutputStream(dataFile.getSourceFile()));
	
		Consumer<DataRecord>saver = getSaver(os);
		makeHeader();


		writeAllParts();
	
		saveRecordRange(saver, 0, -1, (StdfDataStore)dataStore);
		makeTrailingRecords()
				.forEach(record-> saver.accept(record));
			
		// dataFile is cleared so the next generate call makes a fresh output file instead of
		// overwriting this one.
		DataFile df = dataFile;
		dataFile = null;
		
		os.close();
		return df;
	}
	
	/**
	 * Sets the lot and sublot to use for the generated data
	 * @param lotid
	 * @param sublot
	 */
	public void setLotid(String lotid, String sublot) {
		lot = new Lot();
		lot.setLotid(lotid);
		this.sl = new Wafer(lot,sublot);
	}
	
	
	/**
	 * Generate a data file filled with random lot data, bins, tests and parts.
	 * @return
	 * @throws IOException 
	 */

	public DataFile createData() throws IOException {
		// master method to generate new, random data
		StdfDataStore sds = new StdfDataStore(dataFile);
		this.dataStore = sds;
		// Random data is forced on for generated lots whatever was set before.
		this.useRandomData = true;
		makeBins();

		createRandomLotData();
		makeHeadSiteCounts();
		makeHeadSites(null,null);
		makeParametricTests();
		makeFunctionalTests();
		makeMultiParametricTests();
		makeRandomParts(false);
		DataFile df = generateFile(true);
		// Records held in the store are released once the file is written.
		sds.clear();
		return df;
	}
	
	
	/**
	 * This version should be used when the amount of data for a large lot
	 * is likely to be very large.  Parts are written as they are created,
	 * and a StdfDataStore is created to contain all of the data.
	 * @return
	 * @throws IOException
	 */
	public DataFile createDataIntoDataStore() throws IOException {
		createRandomLotData();
		if(dataFile ==null) {
			makeOutputFile();
		}	
		OutputStream os = new BufferedOutputStream(
	            new FileOutputStream(dataFile.getSourceFile()));
		StdfDataStore sds = new StdfDataStore(dataFile);
		this.dataStore = sds;
		this.useRandomData = true;
		makeBins();
		
		makeHeadSiteCounts();
		
		makeHeadSites(null,null);
		makeHeader();
		makeParametricTests();
		makeFunctionalTests();
		makeMultiParametricTests();
		
		Consumer<DataRecord> saver = getSaver(os);
		makeRandomParts(true);
		
		saveRecordRange(saver, 0, -1,(StdfDataStore) this.dataStore);
		makeTrailingRecords()
			.forEach(record-> saver.accept(record));
			
		DataFile df = dataFile;
		dataFile = null;
	
		os.close();
		
		// Records held in the store are released once the file is written.
		sds.clear();
		return df;
	}
	
	// fills in random lot, sublot and program data where none was set
	private void createRandomLotData() {
		
		if(lot == null) {
			lot = new Lot();
			lot.setLotid("BA" +  this.randomString(4,6));
		}
		if(sl == null) {
			// Wafer sort sublots run "01" to "25"; others run "1A" to "4A".
			sl = new Wafer(lot, this.waferSort?String.format("%02d",r.nextInt(25) + 1): String.format("%1dA", r.nextInt(4)+1)); 
		}
		
		li = new StdfLotInsertion();
		li.setLot(lot);
		if(program == null) {
			program = Program.getProgram("TP" + randomString(3,8),randomString(1,2));
	 	}
		li.setProgram(program);
		li.setPartType(this.randomString(5,20));
		li.setStartTime(new Date());
		// Finish time is 30 s plus up to 500 s after start, e.g. 30,000 + 250,000 ms gives 280 s.
		li.setFinishTime(new Date(li.getStartTime().getTime() + 30*1000 + r.nextInt(500*1000)));
		li.setTesterNode(new Equipment("T2"));
	}
	
	
	// creates parametric tests
	private void makeParametricTests(){
		// Test numbers run from 1 to parametricTestCount - 1, e.g. 300 gives 299 tests.
		for(int testNum = 1; testNum< this.parametricTestCount; testNum++){
			StringBuffer name = new StringBuffer("ParamTest ");
			name.append(testNum);
			ParametricTest nextTest = new ParametricTest(testNum, name.toString());
			// Limits are -2 or -3 and 2 or 3, and results come from nextGaussian, so only results
			// beyond about two or three standard deviations fail.
			float low = -2 - r.nextInt(2);
			float high = 2 + r.nextInt(2);
			nextTest.setLo_limit(low);
			nextTest.setHi_limit(high);		
			nextTest.setUnits(getUnit());
			paramTests.add(nextTest);
		}
	}
	
	// picks a random unit
	private String getUnit() {
		int i = r.nextInt(3);
		switch(i) {
		case 0:
			return "V";
		case 1:
			return "A";
		case 2:
			return ("mV");
		}
		return "V";
	}

	
	// creates functional tests
	private void makeFunctionalTests(){
		for(int testNum = 0; testNum<this.functionalTestCount; testNum++){
			StringBuffer name = new StringBuffer("FuncTest ");
			name.append(testNum);
			FunctionalTest funcTest = new FunctionalTest(testNum, name.toString());
			funcTests.add(funcTest);
		}
		
	}
	
	//creates multi parametric tests
	
	private void makeMultiParametricTests() {
		// Adds 5 to 9 tests, numbered from 5000 upwards.
		int testCount = r.nextInt(5) + 5;
		for(int i = 0; i<testCount; i++) {
			int testNum = 5000 + i;
			StringBuffer name = new StringBuffer("MultiTest ");
			name.append(testNum);
			MultipleParametricTest test = new MultipleParametricTest(testNum,name.toString());
			float low = r.nextFloat();
			// nextFloat is in [0, 1), so high always lies in [low, low + 1).
			float high = low + Math.abs(r.nextFloat());
			test.setLo_limit(low);
			test.setHi_limit(high);
			multiTests.add(test);
		}
		
	}
	


	
	/**
	 * Writes all parts in the current part insertion list.
	 * To write parts as the come off the tester, use writeOnePart
	 */
	private void writeAllParts() {
		for(PartInsertion p : li.getPartResultHolder().getParts()) {
			if(p == null) {
				continue; // this can occur if the list is not dense
			}
			writeOnePart((SimplePartInsertion) p);
		}
	}

	/**
	 * Writes a single part and its part results.
	 * For now, we write individual parametric and functional tests.
	 * @param p
	 */
	private void writeOnePart(SimplePartInsertion p) {
	
		Pair<PIR,PRR> records = makePart(p);
		insertRecord(records.first);
		writePartResults(p);
		// Results are dropped once written so memory stays bounded when parts are written as they
		// are created.
		p.getResults().clear(); // we've written out the values, no need to keep 
		insertRecord(records.second);	
	}
	
	boolean firstPartWritten = false;
	
	/**
	 * Writes one part's results out.
	 * The first part written gets a record for every test, with
	 * missing results marked as not executed.
	 * @param p
	 */
	private void writePartResults(SimplePartInsertion p) {
		if(p.getResults() == null) {
			return;
		}
		// Only the first part written carries a record for every parametric and functional test,
		// with missing ones marked not executed; later parts write only the results they hold.
		boolean writeFirstPartWithAllTests = !firstPartWritten;
		firstPartWritten = true;
		
		Map<Test,TestResult> results = p.getResults();
		
		if(writeFirstPartWithAllTests) {
			paramTests.forEach(test-> {
				TestResult tr1 = results.get(test);
				if(tr1 == null){
					PTR empty = new PTR();
					empty.setTest(test);
					empty.setHead_num(p.getHead_num());
					empty.setSite_num(p.getSite_num());
					empty.setTest_num(test.getTest_num());
					empty.setTest_txt(test.getTest_txt());
					empty.setTestNotExecuted(true);
					// Limits are copied only when the test defines them.
					if(test.getHighLimit() != null) {
						empty.setHi_limit(test.getHi_limit());
					}
					if(test.getLowLimit() != null) {
						empty.setLo_limit(test.getLo_limit());
					}
					empty.setUnits(test.getUnit());
					writePTR(empty);
				} else {
					writePTR((ParametricTestResult) tr1);
				}
				
			});
			funcTests.forEach(test-> {
				TestResult tr1 = results.get(test);
				// an existing result is saved as is; a missing one is written as not executed
				if(tr1 == null){
					FTR empty = new FTR();
					empty.setTest(test);
					empty.setHead_num(p.getHead_num());
					empty.setSite_num(p.getSite_num());
					empty.setTest_num(test.getTest_num());
					empty.setTest_txt(test.getTest_txt());
					empty.setTestNotExecuted(true);
					insertRecord(empty);
				} else {
					insertRecord((FTR) tr1);
				}
			});
		} else { 
			for(TestResult tr: p.getResults().values()) {
				if (tr instanceof ParametricTestResult) {
					writePTR((ParametricTestResult) tr);
				} else if (tr instanceof FTR) {
					insertRecord((FTR) tr);
				}
			}
		}
	}
	
	//Make PTR part of the stream
	private void writePTR(ParametricTestResult p){
		// Results made by makeRandomParametricResult are PTR records, so the cast holds for them.
		PTR ptr = (PTR)p;
		insertRecord(ptr);
	}
	

	/**
	 * Creates random part results for this part.  A bit artificial, since in a 
	 * real test we would be running some kind of real test.  But to get the
	 * part into and out of the file, this is what we can do
	 * @param p
	 */
	private void makeRandomPartResults(SimplePartInsertion p) {
		for(ParametricTest pTest : paramTests){
			makeRandomParametricResult(pTest, p);
		}
		
		for(FunctionalTest fTest : funcTests){
			makeFunctionalResult(fTest, p);
		}
	}

	/**
	 * Creates parts.
	 * @param insertNow determines whether we will insert the part now or
	 * later.  Note that this will create a single insertion-- it doesn't
	 * create a WIR.
	 */
	private void makeRandomParts(boolean insertNow) {
		int partIndex = 1;
		if(this.waferSort) {
			// The grid side is sqrt(partCount) + 1, e.g. 500 parts gives 22 + 1 = 23, so 23 x 23 =
			// 529 parts, indexed 1 to 529.
			int maxXY = (int) Math.sqrt(partCount) + 1;
			for(short x = 0; x<maxXY; x++) {
				for(short y = 0; y<maxXY; y++,partIndex++) {
					SimplePartInsertion pi = makeOnePart(x, y, partIndex, li, sl, null, null);
					this.makeRandomPartResults(pi);
					if(insertNow) {
						this.writeOnePart(pi);
					}	
				}
			}
		} else {
			// Parts are indexed 1 to partCount - 1, e.g. 500 gives 499 parts.
			for(partIndex =1; partIndex<partCount; partIndex++) {
				// parts without wafer coordinates
				SimplePartInsertion pi = this.makeOnePart((short) -32768, (short) -32768, partIndex,li,sl,null,null);
				this.makeRandomPartResults(pi);
				if(insertNow) {
					this.writeOnePart(pi);
				}	
			}
		}
	}
	
	// Make an arbitrary functional result for a part
	private void makeFunctionalResult(FunctionalTest fTest, SimplePartInsertion p) {
		
		FTR ftr = new FTR();
		ftr.setHead_num(p.getHeadSite().getHeadNumber().shortValue());
		ftr.setSite_num(p.getHeadSite().getSiteNumber().shortValue());
		ftr.setTest_num(fTest.getNumber());
		ftr.setTest(fTest);
		ftr.setTest_txt(fTest.getName());
		p.setResultForTest(fTest, ftr);
	}
	
	//Make arbitrary Parametric result for the part
	private void makeRandomParametricResult(ParametricTest pTest, SimplePartInsertion p){
		PTR ptr = new PTR();
		ptr.setHead_num(p.getHeadSite().getHeadNumber().shortValue());
		ptr.setSite_num(p.getHeadSite().getSiteNumber().shortValue());
		ptr.setTest_num(pTest.getNumber());
		ptr.setTest(pTest);
		ptr.setTest_txt(pTest.getName());
		ptr.setResult((float)r.nextGaussian());
		ptr.setAlarm_id(randomString(0, 8));
		ptr.setPart(p);
		ptr.setLo_limit(pTest.getLo_limit());
		ptr.setHi_limit(pTest.getHi_limit());
		// A result outside either limit fails both the test and its part.
		if(ptr.getResult() < pTest.getLo_limit() || 
				ptr.getResult() > pTest.getHi_limit()){
			ptr.setTestFailed(true);
			p.setPartFailed(true);
		} 
		ptr.setUnits(pTest.getUnits());
		p.setResultForTest(pTest, ptr);
	}

	
	
	// writes the MRR with the lot's finish time in seconds
	private void makeMrr() {
	
		
		MRR mrr = new MRR();
		if(this.li.getFinishTime()!= null) {
			// getTime is in milliseconds; the MRR takes whole seconds since the epoch.
			mrr.setFinish_t(li.getFinishTime().getTime()/1000L);
		}
		insertRecord(mrr);
	}

	
	/**
	 * Make our sketch of a realistic head/sitecount.
	 */
	private void makeHeadSiteCounts() {
		// Heads and sites each range from 1 to 3.
		headCount = 1 + r.nextInt(3);  
		siteCount = 1 + r.nextInt(3);		
	}
	


	/**
	 * Creates lists of hard bins and soft bins,
	 * corresponding to the HBIN and SBIN tables, also randomly sets
	 * the hardbin to soft bin relationship */
		
	private void makeBins(){
			// Hard bins must be made first: each soft bin links to an entry in hardBins, and the
			// minimum of 2 hard bins keeps nextInt(size - 1) at a bound of at least 1.
			makeBinGroup(r.nextInt(3) + 2,hardBins, true);
			makeBinGroup(r.nextInt(4) + 3, softBins, false);
	}
	
	
	private <B extends Bin> void makeBinGroup(int count, Collection<B> binList, boolean useHardBins) {
		Set<Integer> usedNums = new HashSet<>();
		for(int i=0; i<count; i++){
			Integer binNum;
			// Bin 1 is always the first bin and the only passing one; the others are drawn from 0
			// to 255 and never repeat bin 1 or each other.
			if(i==0) {
				binNum = 1;
			} else {
				do {
					binNum = r.nextInt(256);
				} while(usedNums.contains(binNum));
			}
			usedNums.add(binNum);

			B b = (useHardBins) ? (B)new HardBin(binNum) : (B)new SoftBin(binNum);  // Note that we always have at least 2 bins, the "good" bin and a retest or re-probe bin
			b.setPassing(i==0 ? Boolean.TRUE : Boolean.FALSE);
			StringBuffer name = new StringBuffer("Bin ");
			name.append(binNum);
			b.setName(name.toString());
			
			binList.add(b);
			if(!useHardBins){
				SoftBin sb = (SoftBin)b;
				if(i==0){
					sb.setRelatedHardBin(hardBins.get(0));
				} else { 
					// Failing soft bins map to any hard bin but the first, so they never point at
					// the passing hard bin.
					sb.setRelatedHardBin(hardBins.get(1 + r.nextInt(hardBins.size()-1)));
				}
			} else {
				HardBin hb = (HardBin) b;
				// Every failing hard bin is flagged as retested.
				if(!hb.isPassing()) {
					hb.setRetested(true);
				}
			}
		}		
	}
	
/**
 * Sets device for the test file
 * @param value
 */
	public void setDevice(String value)  {
		device = value;
	}
	
	public static void main(String args[]) {
		try { 
			boolean createdData = false;
			boolean namedOutput = false;
			
			int count = 1;
			int delay = 0;
			
			File outputDir = null;
			boolean ws = false;
			boolean extraLarge = false;
			// A flag given without a following value falls through to the unknown-argument
			// message.
			for(int argIndex = 0; argIndex<args.length; argIndex++) {
				if(args[argIndex].equals("-d")) {
					 argIndex++;
					 if(argIndex < args.length) {
						try {
							delay = Integer.parseInt(args[argIndex]);
							continue;
						} catch(NumberFormatException nfe) {
							// A bad value is reported and skipped, and the default delay of 0
							// stays in effect.
							System.err.println("Delay per record should be in whole number of milliseconds per record");
							nfe.printStackTrace();
							continue;
						}
					 }
				}
				if(args[argIndex].equals("-count")) {
					argIndex++;
					if(argIndex < args.length) { 
						try { 
							count = Integer.parseInt(args[argIndex]);
							continue;
						} catch(NumberFormatException nfe) {
							// A bad value is reported and skipped, and the default count of 1
							// stays in effect.
							System.err.println("Invalid count");
							nfe.printStackTrace();
							continue;
						}
					}
				}
				if(args[argIndex].equals("-dir")) {
					argIndex++;
					if(argIndex < args.length) {
						outputDir = new File(args[argIndex]);
						continue;
					}
				}
				if(args[argIndex].equals("-ws")) {
					ws = true;
				} else if(args[argIndex].equals("-xl")) {
					extraLarge = true;
				} else {
					System.err.println("Unknown or misused argument " + args[argIndex]);
				}
			}
			
			if(!createdData) {

				for(int i = 0; i<count; i++) {
					DataGenerator nextGen = new DataGenerator();
					nextGen.setWaferSort(ws);
					if(outputDir!= null) {
						nextGen.setOutputDir(outputDir);
					}
					// Extra large mode raises parts to 10000 and parametric tests to 9000 for each
					// generated file.
					if(extraLarge) {
						nextGen.extraLarge = true;
						nextGen.partCount = EXTRA_LARGE_PARTS;
						nextGen.parametricTestCount = EXTRA_LARGE_TESTS;
					}
					nextGen.setPerRecordDelay(delay);
					nextGen.createDataIntoDataStore();
					
 				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
			// Any failure ends the process with status 2; a normal run exits with 0.
			System.exit(2);
		}
		System.exit(0);
	}

	public void setStartTime(Date value) {
		startTime = value;
	}

	public Integer getPerRecordDelay() {
		return perRecordDelay;
	}

	public void setPerRecordDelay(Integer perRecordDelay) {
		this.perRecordDelay = perRecordDelay;
	}

	// waits perRecordDelay ms after each record written, so that a folder watcher sees the file grow
	@Override
	protected void printRecord(DataRecord record, ByteBuffer buffer, SaveInfo saveInfo, byte[] rawBuffer, OutputStream os)
			throws IOException {
		super.printRecord(record, buffer, saveInfo, rawBuffer, os);
		// A null or non-positive delay writes at full speed with no extra flush.
		if (perRecordDelay != null && perRecordDelay > 0) {
			// Flushing before the pause makes each record visible in the file while the generator
			// sleeps.
			os.flush();
			try {
				Thread.sleep(perRecordDelay);
			} catch (InterruptedException e) {
				// Restoring the interrupt flag keeps the interrupt visible to callers; later
				// sleeps then return at once.
				Thread.currentThread().interrupt();
			}
		}
	}
	
}

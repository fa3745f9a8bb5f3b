/*
 * Builds random semiconductor test data (bins, a lot and wafer, a test program, parametric and
 * functional tests, and parts with per-test results) and writes it out as an STDF file through the
 * inherited record-saving methods. Setup runs in a fixed order: bins, lot data, head and site
 * counts, tests, then parts. The order matters because each part gets one result per test already
 * held in paramTests and funcTests, and soft bins link to hard bins made just before them.
 * createData builds every part first and writes them afterwards through generateFile, while
 * createDataIntoDataStore writes each part's records as soon as that part is built. Each part is
 * written as a PIR, then its test results, then a PRR, and the first part written per instance
 * also carries a placeholder for every test it lacks. main drives createDataIntoDataStore from
 * command-line flags.
 */
package spry.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

public class DataGenerator extends AbstractStdfCreator {
    static Logger logger=Logger.getLogger("spry.util");
    
    /**
     * Default sizes used by makeRandomStdf and the constructor; the -xl flag in main swaps in the
     * EXTRA_LARGE values.
     */
    static final int PARTS=500;
    static final int EXTRA_LARGE_PARTS = 10000;
    static final int TESTS=300;
    static final int EXTRA_LARGE_TESTS = 9000;
    
    
    File csvInputFile;
    String device=null;
    String sublot=null;
    short lastHead=0;
    short lastSite=0;
    boolean extraLarge = false;
    
    String inputString=null;
    
    /**
     * Tests built by the make*Tests methods; paramTests and funcTests drive both result generation
     * and the first part's full set of records.
     */
    Collection<ParametricTest> paramTests=new ArrayList<ParametricTest>();
    Collection<FunctionalTest> funcTests=new ArrayList<FunctionalTest>();
    Collection<MultipleParametricTest> multiTests=new ArrayList<MultipleParametricTest>();
        
    short[][] xyVals;

    long lastTime = 0;
    /**
     * Stays null until set; main always sets it from the -d flag, 0 when absent.
     */
    Integer perRecordDelay = null;
    /**
     * makeParametricTests counts from 1, so this yields one test fewer than its value;
     * functionalTestCount gives exactly that many functional tests.
     */
    int parametricTestCount = TESTS;
    int functionalTestCount = 2;

    /**
     * Convenience method for generating one random STDF file quickly with default part and test counts.
     * 
     * @param f
     * @throws IOException
     */
    
    public static void makeRandomStdf(File f) throws IOException {
        makeRandomStdf(f, PARTS, TESTS, 2, false);
    }
    
    /**
     * Prepares a fresh generator and delegates to createData; a directory is passed on as the
     * output directory, anything else as the output file.
     */
    public static DataFile makeRandomStdf(File f, int parts, int tests, int fTests, boolean waferSort) throws IOException {
        DataGenerator gen = new DataGenerator();
        if (f.isDirectory())
            gen.setOutputDir(f);
        else
            gen.setOutputFile(f);
        gen.partCount=parts;
        gen.parametricTestCount=tests;
        gen.functionalTestCount = fTests;
        gen.waferSort = waferSort;
        
        return gen.createData();
    }
    
    /**
     * The Random is unseeded, so every generator produces different data.
     */
    public DataGenerator() {
        partCount = PARTS;
        r = new Random();
        useRandomData = true;
    }

    public void setUseRandomData(boolean value) {
        this.useRandomData = value;
    }
    
    public void setXyVals(short[][] value) {
        xyVals = value;
    }
    
    /** 
     * Generates STDF file. Creates lot data if it has not been created already. 
     * 
     * @param useRandomData
     * @throws IOException
     */
    public DataFile generateFile(boolean useRandomData) throws IOException {
        // The generate methods reset dataFile to null after handing it back, so a null here means
        // a new output file is made rather than the last one overwritten.
        if (dataFile == null)
            makeOutputFile();

        // With no lot, nothing has been generated yet, so the full createData setup runs; it
        // creates the lot and then calls back into this method to do the writing.
        if (lot == null)
            return createData();
        OutputStream os = new BufferedOutputStream(new FileOutputStream(dataFile.getSourceFile()));
        Consumer<DataRecord> saver = getSaver(os);
        // The header must come first, then each part's PIR, results and PRR are inserted, then the
        // stored records go to the saver and the trailing records end the file.
        makeHeader();
        writeAllParts();
        saveRecordRange(saver, 0, -1, (StdfDataStore) dataStore);
        makeTrailingRecords().forEach(record -> saver.accept(record));
        DataFile df = dataFile;
        // Cleared so that the next generate call starts a new output file; the caller now holds
        // the returned DataFile.
        dataFile = null;
        os.close();
        return df;
    }
    
    /**
     * Replaces any existing lot and wafer, and createRandomLotData then keeps them instead of
     * inventing random ones; program and part type are still generated.
     */
    public void setLotid(String lotid, String sublot) {
        this.lot = new Lot();
        this.lot.setLotid(lotid);
        this.sl = new Wafer(lot, sublot);
    }
    
    /**
     * Creates a lot of random but valid data. Fills in the DataFile, lot, program and other fields so they can be accessed. 
     *  
     * @return the DataFile, so that it can be loaded into whatever.
     * @throws IOException
     */
    public DataFile createData() throws IOException {
        // Each call gets a fresh store bound to the current dataFile, and the store is emptied
        // once the file is written. useRandomData is forced on here, overriding setUseRandomData.
        StdfDataStore sds = new StdfDataStore(dataFile);
        this.dataStore = sds;
        useRandomData = true;
        this.makeBins();
        createRandomLotData();
        this.makeHeadSiteCounts();
        this.makeHeadSites(null, null);
        this.makeParametricTests();
        this.makeFunctionalTests();
        this.makeMultiParametricTests();
        makeRandomParts(false);
        DataFile df = this.generateFile(true);
        sds.clear();
        return df;
    }
    
    /**
     * Unlike createData, this passes true to makeRandomParts, so each part's results are written
     * and cleared one part at a time instead of all parts being built first. The header is made
     * before any part so it precedes their records.
     */
    public DataFile createDataIntoDataStore() throws IOException {
        createRandomLotData();
        
        if (dataFile == null)
            makeOutputFile();

        OutputStream os = new BufferedOutputStream(new FileOutputStream(dataFile.getSourceFile()));
        StdfDataStore sds = new StdfDataStore(dataFile);
        this.dataStore = sds;
        useRandomData = true;
        this.makeBins();
        this.makeHeadSiteCounts();
        this.makeHeadSites(null, null);
        makeHeader();
        this.makeParametricTests();
        this.makeFunctionalTests();
        this.makeMultiParametricTests();
        Consumer<DataRecord> saver = getSaver(os);
        makeRandomParts(true);
        saveRecordRange(saver, 0, -1, (StdfDataStore) dataStore);
        makeTrailingRecords().forEach(record -> saver.accept(record));
        DataFile df = dataFile;
        dataFile = null;
        os.close();
        sds.clear();
        return df;
    }
    
    /**
     * Keeps a lot, a wafer and a program that already exist; only the lot insertion is always
     * rebuilt. Wafer-sort sublots are "01" to "25", and otherwise a digit 1 to 4 followed by "A",
     * such as "3A". The finish time falls between 30,000 and 529,999 ms after the start.
     */
    private void createRandomLotData() {
        if (lot == null) {
            lot = new Lot();
            lot.setLotid("BA"+randomString(4,6));
        }
        if (sl == null) {
            sl = new Wafer(lot, waferSort ? 
                    String.format("%02d", r.nextInt(25)+1): 
                    String.format("%1dA", r.nextInt(4)+1));
        }
        li = new StdfLotInsertion();
        li.setLot(lot);
        if (program == null)
            program = Program.getProgram("TP"+randomString(3, 8), randomString(1,2));
        li.setProgram(program);
        li.setPartType(randomString(5,20));
        li.setStartTime(new Date());
        li.setFinishTime(new Date(li.getStartTime().getTime()+30000+r.nextInt(500000)));
        li.setTesterNode(new Equipment("T2"));
    }

    /**
     * Creates tests numbered 1 to parametricTestCount-1, which is 299 with the default of 300.
     * Each low limit is -2 or -3 and each high limit 2 or 3, so only a small share of the
     * standard-normal results made later fall outside.
     */
    private void makeParametricTests() {
        for (int testNum=1; testNum<parametricTestCount; testNum++) {
            StringBuffer name=new StringBuffer("ParamTest ");
            name.append(testNum);
            ParametricTest nextTest=new ParametricTest(testNum, name.toString());
            float low=(float)(-2-r.nextInt(2));
            float high=(float)(2+r.nextInt(2));
            nextTest.setLo_limit(low);
            nextTest.setHi_limit(high);
            nextTest.setUnits(getUnit());
            paramTests.add(nextTest);
        }
    }
    
    /**
     * Picks V, A or mV with equal chance; nextInt(3) only returns 0 to 2, so the default branch is
     * never reached.
     */
    private String getUnit() {
        int i = r.nextInt(3);
        switch(i) {
        case 0: return "V";
        case 1: return "A";
        case 2: return "mV";
        default: return "V";
        }
    }

    /**
     * Functional tests are numbered from 0, so the default count of 2 gives FuncTest 0 and
     * FuncTest 1.
     */
    private void makeFunctionalTests() {
        for (int index=0; index<functionalTestCount; index++) {
            int testNum=index;
            StringBuffer name=new StringBuffer("FuncTest ");
            name.append(testNum);
            FunctionalTest funcTest=new FunctionalTest(testNum, name.toString());
            funcTests.add(funcTest);
        }
    }
    
    /**
     * Makes 5 to 9 tests numbered from 5000. low lies in [0,1) and high adds a further value in
     * [0,1), so high is never below low.
     */
    private void makeMultiParametricTests() {
        int testCount=r.nextInt(5)+5;
        for (int index=0; index<testCount; index++) {
            int testNum=index+5000;
            StringBuffer name=new StringBuffer("MultiTest ");
            name.append(testNum);
            MultipleParametricTest test=new MultipleParametricTest(testNum, name.toString());
            float low=r.nextFloat();
            float high=low+Math.abs(r.nextFloat());
            test.setLo_limit(low);
            test.setHi_limit(high);
            multiTests.add(test);
        }
    }

    /**
     * Walks the parts held by the lot insertion's part holder and skips null slots; every entry is
     * cast to SimplePartInsertion, so the holder must contain only those.
     */
    private void writeAllParts() {
        for (PartInsertion p : li.getPartResultHolder().getParts()) {
            if (p != null) {
                writeOnePart((SimplePartInsertion) p);
            }
        }
    }
    /**
     * PIR opens the part and PRR closes it, so the results must be inserted between them; they are
     * cleared after writing so the part no longer holds them.
     */
    private void writeOnePart(SimplePartInsertion p) {
        Pair<PIR, PRR> records = makePart(p);
        insertRecord(records.first);
        writePartResults(p);
        p.getResults().clear();
        insertRecord(records.second);
    }
    
    /**
     * Shared across all parts written by this instance: once it is set, later parts write only the
     * results they actually have.
     */
    boolean firstPartWritten=false;
    
    /**
     * For the first part, tests are written in paramTests order and then funcTests order. Any test
     * without a result gets a placeholder PTR or FTR flagged as not executed, carrying the part's
     * head and site plus the test's number, text, limits and units, so the first part lists every
     * test.
     */
    private void writePartResults(SimplePartInsertion p) {
        if (p.getResults()==null)
            return;
        // The first part written gets a record for every test, executed or not
        boolean writeFirstPartWithAllTests=!firstPartWritten;
        firstPartWritten=true;
        Map<Test, TestResult> results=p.getResults();
        // Later parts write records in the map's iteration order; results that are neither
        // parametric nor FTR are skipped.
        if (!writeFirstPartWithAllTests) {
            for (TestResult tr : p.getResults().values()) {
                if (tr instanceof ParametricTestResult) {
                    writePTR((ParametricTestResult)tr);
                } else if (tr instanceof FTR) {
                    insertRecord((FTR)tr);
                }
            }

        } else {
            paramTests.forEach(test -> {
                TestResult existing=results.get(test); 
                if (existing==null) {
                    PTR empty=new PTR();
                    empty.setTest(test);
                    empty.setHead_num(p.getHead_num());
                    empty.setSite_num(p.getSite_num());
                    empty.setTest_num(test.getTest_num());
                    empty.setTest_txt(test.getTest_txt());
                    empty.setTestNotExecuted(true);
                    // Limits are copied only when the test defines them, otherwise the
                    // placeholder's limits are left unset.
                    if (test.getHighLimit()!=null)
                        empty.setHi_limit(test.getHi_limit());
                    if (test.getLowLimit()!=null)
                        empty.setLo_limit(test.getLo_limit());
                    empty.setUnits(test.getUnit());
                    writePTR(empty);
                } else {
                    writePTR((ParametricTestResult)existing);
                }
            });
            funcTests.forEach(test -> {
                TestResult existing=results.get(test); 
                if (existing==null) {
                    FTR empty=new FTR();
                    empty.setTest(test);
                    empty.setHead_num(p.getHead_num());
                    empty.setSite_num(p.getSite_num());
                    empty.setTest_num(test.getTest_num());
                    empty.setTest_txt(test.getTest_txt());
                    empty.setTestNotExecuted(true);
                    insertRecord(empty);
                } else {
                    insertRecord((FTR)existing);
                }
            });
        }
    }
    
    /**
     * Every ParametricTestResult reaching here must be a PTR, or the cast fails.
     */
    private void writePTR(ParametricTestResult p) {
        PTR ptr=(PTR)p;
        insertRecord(ptr);
    }
    
    private void makeRandomPartResults(SimplePartInsertion p) {
        for (ParametricTest pTest : paramTests) {
            makeRandomParametricResult(pTest, p);
        }
        for (FunctionalTest fTest : funcTests) {
            makeFunctionalResult(fTest, p);
        }
    }
    
    /**
     * With waferSort, the grid side is floor(sqrt(partCount))+1, so 500 gives a 23 by 23 grid of
     * 529 parts at x and y 0 to 22, and partCount is only approximate. Otherwise ids run from 1 to
     * partCount-1, which is 499 parts for 500. insertNow writes each part as soon as its results
     * exist.
     */
    private void makeRandomParts(boolean insertNow) {
        int partId=1;
        if (waferSort) {
            int maxXY=(int)Math.sqrt(partCount)+1;    // Roughly
            for (short x=0; x<maxXY; x++) {
                for (short y=0; y<maxXY; y++) {
                    SimplePartInsertion pi = makeOnePart(x, y, partId, li, sl, null, null);
                    makeRandomPartResults(pi);
                    if (insertNow) {
                        writeOnePart(pi);
                    }
                    partId++;
                }
            }
        } else {
            for (partId=1; partId<partCount; partId++) {
                // -32768 marks missing X/Y coordinates
                SimplePartInsertion pi = makeOnePart((short) -32768, (short) -32768, partId, li, sl, null, null);
                makeRandomPartResults(pi);
                if (insertNow) {
                    writeOnePart(pi);
                }
            }
        }
    }

    /**
     * Functional results carry only identity fields from the part's head, site and test; nothing
     * marks them failed, so they never fail the part.
     */
    private void makeFunctionalResult(FunctionalTest fTest, SimplePartInsertion p) {
        FTR ftr = new FTR();
        ftr.setHead_num(p.getHeadSite().getHeadNumber().shortValue());
        ftr.setSite_num(p.getHeadSite().getSiteNumber().shortValue());
        ftr.setTest_num(fTest.getNumber());
        ftr.setTest(fTest);
        ftr.setTest_txt(fTest.getName());
        p.setResultForTest(fTest, ftr);
    }

    /**
     * The result comes from a standard normal draw. For example, 2.4 against limits -2..2 exceeds
     * the high limit, so both the PTR and its part are marked failed.
     */
    private void makeRandomParametricResult(ParametricTest pTest, SimplePartInsertion p) {
        PTR ptr=new PTR();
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
        if (ptr.getResult()<pTest.getLo_limit() || ptr.getResult()>pTest.getHi_limit()) {
            ptr.setTestFailed(true);
            p.setPartFailed(true);
        }
        ptr.setUnits(pTest.getUnits());
        p.setResultForTest(pTest, ptr);
    }

    /**
     * The finish time is stored in whole seconds, hence the milliseconds divided by 1000; it is
     * left unset when the insertion has no finish time.
     */
    private void makeMrr() {
        MRR mrr=new MRR();
        if (li.getFinishTime()!=null)
            mrr.setFinish_t(li.getFinishTime().getTime()/1000);
        insertRecord(mrr);
    }
    
    /**
     * One to three heads and one to three sites.
     */
    private void makeHeadSiteCounts() {
        this.headCount=1+r.nextInt(3);
        this.siteCount=1+r.nextInt(3);
    }
    
    /**
     * Hard bins must exist before soft bins because every soft bin links to one of them; this
     * makes 2 to 4 hard bins and 3 to 6 soft bins.
     */
    private void makeBins() {
        makeBinGroup(r.nextInt(3)+2, hardBins, true);
        makeBinGroup(r.nextInt(4)+3, softBins, false);
    }
    
    /**
     * The first bin of each group is always number 1 and the only passing one; the rest get
     * distinct random numbers from 0 to 255, redrawn on a collision. Soft bin 1 maps to the first
     * hard bin, and every other soft bin maps to a random hard bin at index 1 or later, which
     * needs at least two hard bins. Failing hard bins are marked retested.
     */
    private <B extends Bin> void makeBinGroup(int count, Collection<B> binList, boolean useHardBins) {
        Set<Integer> usedNums=new HashSet<Integer>();
        for (int i=0; i<count; i++) {
            Integer binNum;
            if (i==0)
                binNum=1;
            else {
                do {
                    binNum=r.nextInt(256);
                } while (usedNums.contains(binNum));
            }
            usedNums.add(binNum);
            B b = useHardBins ? (B) new HardBin(binNum) : (B) new SoftBin(binNum);
            b.setPassing(i==0?true:false);
            StringBuffer name=new StringBuffer("Bin ");
            name.append(binNum);
            b.setName(name.toString());
            binList.add(b);
            if (!useHardBins) {
                SoftBin sb = (SoftBin)b;
                if (i==0) {
                    sb.setRelatedHardBin(hardBins.get(0));
                } else {
                    sb.setRelatedHardBin(hardBins.get(1+r.nextInt(hardBins.size()-1)));
                }
            } else {
                HardBin hb = (HardBin)b;
                if (!hb.isPassing()) {
                    hb.setRetested(true);
                }
            }
        }
    }
    
    public void setDevice(String value) {
        device = value;
    }
    
    /**
     * Flags: -d sets the delay in ms per record, -count the number of files, -dir the output
     * directory, -ws wafer sort, and -xl 10000 parts with 9000 tests. A bad number prints an error
     * and keeps the default. Each file uses a new generator, and the process exits with 2 if an
     * exception escapes, otherwise 0.
     */
    public static void main(String[] args) {
        try {
            int argIndex=0;
            boolean createdData=false;
            boolean namedOutput=false;
            int count=1;
            int delay=0;
            File outputDir=null;
            boolean ws=false;
            boolean extraLarge=false;
            while (argIndex<args.length) {
                if (args[argIndex].equals("-d") && ++argIndex<args.length) {
                    try {
                        delay=Integer.parseInt(args[argIndex]);
                    } catch (NumberFormatException nfe) {
                        System.err.println("Delay per record should be in whole number of milliseconds per record");
                        nfe.printStackTrace();
                    }
                } else if (args[argIndex].equals("-count") && ++argIndex<args.length) {
                    try {
                        count=Integer.parseInt(args[argIndex]);
                    } catch (NumberFormatException nfe) {
                        System.err.println("Invalid count");
                        nfe.printStackTrace();
                    }
                } else if (args[argIndex].equals("-dir") && ++argIndex<args.length) {
                    outputDir=new File(args[argIndex]);
                } else if (args[argIndex].equals("-ws")) {
                    ws=true;
                } else if (args[argIndex].equals("-xl")) {
                    extraLarge = true;
                } else {
                    System.err.println("Unknown or misused argument " + args[argIndex]);
                }
                argIndex++;
            }
            if (!createdData) {
                for (int i=0; i<count; i++) {
                    DataGenerator nextGen = new DataGenerator();
                    nextGen.setWaferSort(ws);
                    if (outputDir!=null) {
                        nextGen.setOutputDir(outputDir);
                    }
                    if (extraLarge) {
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
}

/*
 * Merges part data from a handler STDF file into the matching tester STDF file, either once for
 * two files named on the command line or continuously for a watched input directory. In watch
 * mode, files already present and each new file reported by StdfMonitor go through checkNewFile.
 * That method classifies the name, finds the partner file by lot field and name timestamp, and
 * calls runOneFile. runOneFile loads both files, copies header fields and per-part results from
 * handler to tester, writes the result into the output directory and then moves the inputs into
 * the archive directory. main calls setKey before either mode starts.
 */
package spry.ext.qualcomm;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.stdf.PTRResult;
import spry.stdf.converter.StdfMerger;
import spry.stdf.converter.StdfMonitor;
import spry.util.Pair;

/**
 * There is a testing machine that is paired with an inserting machine.
 * There are input files from both machines. 
 * 
 * The insertion machine gives its input file a date and time when the insertion is finished.
 * The testing machine gives its input file a date and time when the test is complete.
 * 
 * We want to merge their outputs into a single file: the tester file.
 * 
 * This program runs a loop that monitors the directory of input files.
 * When files appear it checks for appropriately paired input files and if has a part ID, it inserts the part information
 * into the corresponding tester file and saves it.
 * 
 * The PHYSICAL_PART_MARKING value is taken from the handler file.
 */

public class MergeTesterHandler {
    /**
     * Printed to standard error at startup by main.
     */
    private static final String version = "1.06";
    /**
     * Maximum number of seconds to allow between files.
     * Let the user override this via command line
     */
    private static final int DEFAULT_MAX_SECONDS = 3*60+30; // default is 3.5 minutes

    
    /**
     * Two arguments merge one tester file and one handler file, writing and archiving into the
     * working directory; three or four arguments start watch mode, where a fourth sets the match
     * window in seconds. Exit code 1 means bad usage, 2 means another running instance or a
     * failure, and 0 otherwise.
     */
    public static void main(String[] args) {
        System.err.println("version " + version);
        if (args.length > 4 || args.length < 2) {
            System.err.println("Usage [tester file] [handler file] or ");
            System.err.println("Usage [merged file output dir] [archive dir] [input dir to watch] (max time diff between files in seconds)");
            System.exit(1);
        }
        
        // Only the four-argument form checks the run file; in watch mode args[1] is the archive
        // directory, where the run file lives.
        if (args.length == 4 && alreadyRunning(args[1])) {
            System.err.println("Running in another process at " + new Date().toString());
            System.exit(2);
        }
        
        MergeTesterHandler mth = new MergeTesterHandler();
        try {
        	// Runs before any file is loaded in either mode.
        	mth.setKey();
        	
	        if (args.length == 2) {
	            String cd = System.getProperty("user.dir");
	            if (!mth.runFileFromCmd(args[0], args[1], cd, cd)) {
	                System.exit(2);
	            }
	        }
	        else {
	            int maxSeconds = DEFAULT_MAX_SECONDS;
	            if (args.length == 4) {
	                try {
	                    // An unparsable value is printed and the default of 210 seconds is kept.
	                    maxSeconds = Integer.parseInt(args[3]);
	                } catch (NumberFormatException nfe) {
	                    nfe.printStackTrace();
	                }
	            }
	            
	            mth.watchForFiles(args[0], args[1], args[2], maxSeconds);
	        }
        }
        catch (IOException io) {
        	io.printStackTrace();
        	System.exit(2);
        }
        System.exit(0);
    }
    
    /**
     * Handler names carry date and time as separate underscore fields, and getHandlerNameDate
     * rejoins them with an underscore, so the pattern includes it: fields "D<date>" and
     * "T12-30-05" become "D<date>_T12-30-05".
     */
    private DateTimeFormatter handlerDate = DateTimeFormatter.ofPattern("'D'yyyy-MM-dd_'T'HH-mm-ss");
    /**
     * Applied to the single tester name field at index 8, where date and time are joined by a
     * literal T and the time has no separators, e.g. 123005.
     */
    private DateTimeFormatter testerDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss");
    private Set<File> checkedFiles = new HashSet<>();
    /**
     * Set by watchForFiles or runFileFromCmd; runOneFile reads outDir and archiveDir, and the
     * file-matching code lists inputDir, so these must be set before any merge runs.
     */
    private File outDir;
    private File archiveDir;
    private File inputDir;
    private long maxSecondsDiff = DEFAULT_MAX_SECONDS;
    
    
    /**
     * Creates the three directories if needed, starts the run-file heartbeat, merges pairs already
     * present and then hands the input directory to StdfMonitor, which calls checkNewFile for new
     * files. Any directory that cannot be created ends the call before watching starts.
     */
    public void watchForFiles(String outputDirName, String archiveDirName, 
            String inputDirName, int maxSeconds) {
        this.maxSecondsDiff = maxSeconds;
        
        inputDir = new File(inputDirName);
        if (!makeIfNotExists(inputDir)) {
            return;
        }
        
        outDir = new File(outputDirName);
        if (!makeIfNotExists(outDir)) {
            return;
        }
        
        archiveDir = new File(archiveDirName);
        if (!makeIfNotExists(archiveDir)) {
            return;
        }

        // keep the run file that alreadyRunning checks fresh while this instance watches
        File touchFile = new File(archiveDir, "merger.run");
        // The run file is removed on normal JVM exit, so a later start does not have to wait for
        // it to go stale.
        touchFile.deleteOnExit();
        // A daemon timer touches the file at once and then every 10 minutes (600000 ms), well
        // inside the one-hour freshness limit alreadyRunning uses, and it does not keep the JVM
        // alive by itself.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    touchFile.createNewFile();
                    touchFile.setLastModified(System.currentTimeMillis());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }, 0, 10 * 60 * 1000);
        
        // Pairs that arrived while no watcher was running would otherwise never be reported as
        // new.
        checkInitialFiles();
        
        StdfMonitor monitor = new StdfMonitor(inputDir.toPath(), 
                null, 
                this::checkNewFile, null);
        monitor.run();
    }
    
    
    private void checkInitialFiles() {
        File[] children = inputDir.listFiles();

        for (int i=0; i<children.length; i++) {
            File f=children[i];
            // The existence check skips files that an earlier merge in this same loop has already
            // moved to the archive, such as the second file of a pair.
            if (f.exists() && !f.isDirectory()) {
                checkNewFile(f.toPath());
            }
        }
    }
    
    
    /**
     * Names without .STD, compared case-insensitively, are ignored. Nothing happens until both
     * halves of a pair are present, so whichever file arrives second triggers the merge.
     */
    public void checkNewFile(Path newFile) {
        if (!newFile.toFile().getName().toUpperCase().contains(".STD")) {
            return;
        }
        else {
            
            Pair<File,File> testerHandler = matchFiles(newFile);
            if (testerHandler != null) {
                // we have matching files!
                runOneFile(testerHandler.first, testerHandler.second);
            }
        }
    }
    
    
    /**
     * A handler name must contain .STD and the handler marker text, both compared
     * case-insensitively.
     */
    private boolean isHandlerFile(String name) {
        if (!name.toUpperCase().contains(".STD")) {
            return false;
        }
        
        return name.toUpperCase().contains("CP90");
    }
    
    
    private boolean isTesterFile(String name) {
        if (!name.toUpperCase().contains(".STD")) {
            return false;
        }
        
        return name.toUpperCase().contains("UNISEM");
    }
    
    
    /**
     * Returns the underscore-separated field at a zero-based index, or null when the name has too
     * few fields; for example, "a_b_c" gives "c" for index 2 and null for index 3.
     */
    private String getIndex(String name, int index) {
        String[] parts = name.split("_");
        
        if (parts.length <= index) {
            return null;
        }
        return parts[index];
    }
    
    
    /**
     * Returns (tester, handler) in that order, or null when the new file is neither kind or its
     * partner is not yet in the input directory.
     */
    private Pair<File,File> matchFiles(Path newPath) {
        File newF = newPath.toFile();
        
        File testerF = null;
        File handlerF = null;
        
        
        // Handler classification is tried first, so a name carrying both markers is treated as a
        // handler file.
        boolean isHandler = isHandlerFile(newF.getName());
        if (isHandler) {
            handlerF = newF;
            testerF = findTesterFile(handlerF);
        }
        else {
            boolean isTester = isTesterFile(newF.getName());
            if (isTester) {
                testerF = newF;
                handlerF = findHandlerFile(testerF);
            }
        }
        
        if (testerF != null && handlerF != null) {
            return new Pair<File,File>(testerF, handlerF);
        }
        else {
            return null;
        }
    }
    
    
    /**
     * Parses the date and time from a handler file name.
     */
    private LocalDateTime getHandlerNameDate(String name) {
        // Fields 3 and 4 hold date and time; anything from the first dot in the time field, such
        // as the extension, is cut off before parsing. A missing field or a parse failure gives
        // null.
        String dateStr = getIndex(name, 3);
        String timeStr = getIndex(name, 4);
        if (dateStr != null && timeStr != null) {
            int dotIndex = timeStr.indexOf(".");
            if (dotIndex > -1) {
                timeStr = timeStr.substring(0,dotIndex);
            }
            String dateTimeStr = String.format("%s_%s",  dateStr, timeStr);
            try {
                LocalDateTime ldt = LocalDateTime.parse(dateTimeStr, handlerDate);
                return ldt;
            } catch (DateTimeParseException pex) {
                return null;
            }
        }
        else {
            return null;
        }
    }
    
    /**
     * Parses the date and time from a tester file name.
     */
    private LocalDateTime getTesterNameDate(String name) {
        // Field 8 is parsed whole; a missing field or any text the pattern does not cover gives
        // null.
        String dateStr = getIndex(name, 8);
        if (dateStr == null) {
            return null;
        }
        try {
            LocalDateTime ldt = LocalDateTime.parse(dateStr, testerDate);
            return ldt;
        } catch (DateTimeParseException pex) {
            return null;
        }
    }
    
    
    /**
     * Try to match handler and tester files by filename
     */
    private File findTesterFile(File handlerF) {
        // The handler lot is field 2. A tester file matches when its field 7 equals that lot and
        // its name timestamp is within maxSecondsDiff. If the handler timestamp cannot be parsed,
        // no tester can match.
        String lot = getIndex(handlerF.getName(), 2);
        if (lot == null) {
            return null;
        }
        LocalDateTime handlerDt = getHandlerNameDate(handlerF.getName());
        
        File[] matches = inputDir.listFiles((dir,name)->{
            if (!name.toUpperCase().contains(".STD")) {
                return false;
            }
            
            String tLot = getIndex(name, 7);
            if (tLot != null && tLot.equals(lot)) {
                LocalDateTime tDate = getTesterNameDate(name);
                if (tDate != null && handlerDt != null) {
                    return datesAreCloseEnough(handlerDt, tDate, maxSecondsDiff);
                }
            }
            return false;
        });
        
        if (matches.length == 1) {
            return matches[0];
        }
        else if (matches.length == 0){
            return null;
        }
        else {
            // listFiles returns no particular order, so when several testers qualify, the one used
            // is whichever happens to be listed first.
            System.err.println("Multiple tester files matched " + handlerF.getAbsolutePath());
            return matches[0];
        }
    }
    
    
    /**
     * Mirrors findTesterFile: the tester lot in field 7 is compared against each candidate's field
     * 2, and timestamps must fall within the same window.
     */
    private File findHandlerFile(File testerF) {
        String lot = getIndex(testerF.getName(), 7);
        if (lot == null) {
            return null;
        }
        LocalDateTime testerDt = getTesterNameDate(testerF.getName());
        
        File[] matches = inputDir.listFiles((dir,name)->{
            if (!name.toUpperCase().contains(".STD")) {
                return false;
            }
            String hLot = getIndex(name, 2);
            if (hLot != null && hLot.equals(lot)) {
                LocalDateTime hDate = getHandlerNameDate(name);
                
                if (hDate != null && testerDt != null) {
                    if (datesAreCloseEnough(testerDt, hDate, maxSecondsDiff)) {
                        return true;
                    }
                }
            }
            return false;
        });
        
        if (matches.length == 1) {
            return matches[0];
        }
        else if (matches.length == 0){
            return null;
        }
        else {
            System.err.println("Multiple handler files matched " + testerF.getAbsolutePath());
            return matches[0];
        }
    }
    
    /**
     * The difference is taken in whole seconds in either direction and the bound is exclusive:
     * with the default 210, files 209 seconds apart match and files 210 seconds apart do not.
     */
    private boolean datesAreCloseEnough(LocalDateTime d1, LocalDateTime d2, long seconds) {
        Duration duration = Duration.between(d1, d2);
        
        if (Math.abs(duration.getSeconds()) < seconds) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Checks that both inputs exist and that the directories can be created, then merges; false
     * covers missing inputs, directory failures and a failed merge.
     */
    public boolean runFileFromCmd(String tFile, String hFile, 
            String outDirName, String archiveDirName) throws IOException {
        
        File testerFile = new File(tFile);
        if (!testerFile.exists()) {
            System.err.println(testerFile.getAbsolutePath() + " does not exist");
            return false;
        }
        
        File handlerFile = new File(hFile);
        if (!handlerFile.exists()) {
            System.err.println(handlerFile.getAbsolutePath() + " does not exist");
            return false;
        }
        
        outDir = new File(outDirName);
        if (!makeIfNotExists(outDir)) {
            return false;
        }
        
        archiveDir = new File(archiveDirName);
        if (!makeIfNotExists(archiveDir)) {
            return false;
        }
        
        return runOneFile(testerFile, handlerFile);
    }
    
    /**
     * Loads both files as STDF stores, merges handler data into the tester store, writes it to
     * outDir and only then moves both sources into archiveDir, so a failed save leaves the inputs
     * where they are. Every exception is printed and reported as false.
     */
    public boolean runOneFile(File testerFile, File handlerFile) {
        System.err.println("Merge tester file " + testerFile.getName() + 
                ", handler file " + handlerFile.getName());
        
        DataFile handlerDf = new DataFile(handlerFile);
        
        try {
            checkedFiles.add(testerFile);
            checkedFiles.add(handlerFile);
            
            StdfDataStore handlerStore = (StdfDataStore)DataStoreFactory.getInstance()
                    .loadDataFile(handlerDf, null, null, true, true);
            
            DataFile testerDf = new DataFile(testerFile);
            StdfDataStore testerStore = (StdfDataStore)DataStoreFactory.getInstance()
                .loadDataFile(testerDf, null, null, true, true);
            
            if (testerStore != null && handlerStore != null) {
                if (!merge(testerStore, handlerStore)) {
                    return false;
                }
                
                saveMergedFile(outDir, testerDf, testerStore);
                copyOldFiles(archiveDir, testerFile, handlerFile);
            }
            else {
                return false;
            }
            
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * True when the directory already exists or mkdirs has created it, along with any missing
     * parents.
     */
    private boolean makeIfNotExists(File dir) {
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                System.err.println("Could not create dir " + dir.getAbsolutePath());
                return false;
            }
        }
        return true;
    }
        
    
    /**
     * Moves both sources into the archive rather than copying them. When the archive and output
     * directories are the same, the tester file's archive path equals the merged file's path, so
     * the tester is left in place instead of overwriting the merged output.
     */
    private void copyOldFiles(File archiveDir, File testerFile, 
            File handlerFile) throws IOException {
        File newTesterFile = new File(archiveDir, testerFile.getName());
        if (!newTesterFile.equals(new File(outDir, testerFile.getName()))) { // else it would replace the merged file
            Files.move(testerFile, newTesterFile);
        }
        
        File newHandlerFile = new File(archiveDir, handlerFile.getName());
        Files.move(handlerFile, newHandlerFile);
    }
    
    
    /**
     * The merged file takes the tester file's name in outDir. If that path resolves to the tester
     * file itself, as when command-line mode runs from the tester's own directory, the data is
     * first written to a temporary file in outDir and then moved over the original, so the source
     * is not replaced until writing has finished.
     */
    private void saveMergedFile(File outDir, 
            DataFile testerDf, StdfDataStore testerStore) throws IOException {
        
        File outFile = new File(outDir, testerDf.getSourceFile().getName());
        boolean sameAsSource = outFile.getCanonicalFile().equals(testerDf.getSourceFile().getCanonicalFile());
        File writeFile = sameAsSource ? File.createTempFile("merge", ".tmp", outDir) : outFile;
        DataFile mergedDf = new DataFile(writeFile);
        
        System.err.println("outFile is " + outFile.getAbsolutePath());
        
        // Removes an older output of the same name, or the empty file createTempFile has just
        // made, before saving.
        if (writeFile.exists()) {
            writeFile.delete();
        }
        
        StdfMerger.saveFile(testerStore, mergedDf);
        if (sameAsSource) {
            java.nio.file.Files.move(writeFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        
        System.err.println(outFile.getAbsolutePath());
    }
    
    
    /**
     * A header failure stops the merge before any part data is touched.
     */
    private boolean merge(StdfDataStore testerStore, StdfDataStore handlerStore) {
        if (!mergeHeaders(testerStore, handlerStore)) {
            return false;
        }
        mergeParts(testerStore, handlerStore);
        return true;
    }
    
    
    /**
     * Copies the handler MIR spec name into the tester MIR setup id. When the handler has a tester
     * node, its identifier also goes into the tester SDR handler id. Only a missing MIR fails the
     * merge; a missing SDR is logged and still counts as success.
     */
    private boolean mergeHeaders(StdfDataStore testerStore, StdfDataStore handlerStore) {
        StdfLotInsertion handlerLi = (StdfLotInsertion)handlerStore.getLotInsertion();
        StdfLotInsertion testerLi = (StdfLotInsertion)testerStore.getLotInsertion();
        
        SDR sdr;
        
        MIR handlerMir = handlerLi.getMir();
        MIR testerMir = testerLi.getMir();
        
        if (testerMir != null && handlerMir != null) {
            testerMir.setSetup_id(handlerMir.getSpec_nam());
            
            if (handlerLi.getTesterNode() != null) {
                // Record type 12 is fetched at index 0, the tester store's first record of that
                // type.
                sdr = (SDR)testerStore.getRecordByType((byte) 12, 0);
                if (sdr == null) {
                    System.err.println("No SDR found in tester file");
                    return true;
                }
                sdr.setHand_id(handlerLi.getTesterNode().getIdentifier());
            }
        }
        else {
            System.err.println("One of the MIRs is null");
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Handler PRRs (type 22) are indexed by part id, with a later duplicate id replacing an
     * earlier one. Each tester PRR with a matching id receives the handler's part text and the
     * handler part's test results; tester parts without a match are left unchanged.
     */
    private void mergeParts(StdfDataStore testerStore, StdfDataStore handlerStore) {
        int handlerPrrs = handlerStore.getTypeCount((byte) 22);
        int testerPrrs = testerStore.getTypeCount((byte) 22);
        
        Map<String,PRR> handlerPrrsById = new HashMap<>();
        for (int i=0; i<handlerPrrs; i++) {
            PRR prr = (PRR)handlerStore.getRecordByType((byte) 22, i);
            if (prr != null && prr.getPart_id() != null) {
                handlerPrrsById.put(prr.getPart_id(), prr);
            }
        }
        
        List<Pair<DataRecord, Integer>> inserts = new ArrayList<>();
        
        for (int i=0; i<testerPrrs; i++) {
            PRR testerPrr = (PRR)testerStore.getRecordByType((byte) 22, i);
            if (testerPrr  != null && testerPrr.getPart_id() != null) {
                PRR handlerPrr = handlerPrrsById.get(testerPrr.getPart_id());
                if (handlerPrr != null) {
                	
                	String pTxt = handlerPrr.getPart_txt();
                	
                	/* Use only physical part marking as value of the PHYSICAL_PART_MARKING.*/
                	if(pTxt != null) {
                		// With seven or more pipe-separated fields, the seventh field supplies the
                		// marking after its first colon: "a|b|c|d|e|f|MARK:X1:2" gives
                		// "PHYSICAL_PART_MARKING=X1:2". A field with no colon, or nothing after
                		// it, gives the ERROR value, and shorter or null text is copied unchanged.
                		String[] parts = pTxt.split("\\|");
                		if(parts.length >= 7) {
                			String use = parts[6];// marking is the text after the first colon
                			if(use.indexOf(":") > -1 && use.length() > 1 + use.indexOf(":")) {
                				pTxt = "PHYSICAL_PART_MARKING=" + parts[6].substring(use.indexOf(":") + 1);	
                			}else {
                				pTxt = "PHYSICAL_PART_MARKING=ERROR";
                			}	
                		}
                	}
                	
                    testerPrr.setPart_txt(pTxt);
                    int testerPrrRecordNumber = testerPrr.getRecordNumber();
                    // Every result for this part is queued with the position one below the tester
                    // PRR's record number.
                    int insertAt = testerPrrRecordNumber - 1;
                    
                    // Set these ptrs correctly.
                    List<DataRecord> ldr = handlerStore.getDependentRecords(handlerPrr);
                    // Only PTR and PTRResult records are carried over; other dependent records are
                    // skipped. An existing PTR is detached from its handler test and part and
                    // given the tester PRR's source file, head and site. A PTRResult is first
                    // copied into a new PTR, which is then set up the same way.
                    for (DataRecord dr : ldr) {
                        if (dr instanceof PTR) {
                            PTR ptr = (PTR)dr;
                            ptr.setTest(null);
                            ptr.setPart(null);
                            ptr.setSourceFile(testerPrr.getSourceFile());
                            ptr.setHead_num(testerPrr.getHead_num());
                            ptr.setSite_num(testerPrr.getSite_num());
                            inserts.add(new Pair(ptr, insertAt));
                        }
                        else if (dr instanceof PTRResult) {
                            PTR newPtr = new PTR();
                            ((PTRResult)dr).copyIntoPtr(newPtr);
                            newPtr.setPart(null);
                            newPtr.setSourceFile(testerPrr.getSourceFile());
                            newPtr.setHead_num(testerPrr.getHead_num());
                            newPtr.setSite_num(testerPrr.getSite_num());
                            newPtr.setTest(null);
                            
                            inserts.add(new Pair(newPtr, insertAt));
                        }
                    }
                }
            }
        }
        
        // All inserts are applied in one call after the loop, so the record numbers and type
        // indexes read inside the loop do not change while it runs.
        testerStore.insertRecords(inserts);
    }

    
    
    /**
     * Passes a fixed value to StdfReader; main calls this before either mode starts.
     */
    private void setKey() {
        StdfReader.setApiKey(BigInteger.valueOf(137236695424310L));
    }


    /**
     * Reports another running instance only when the archive directory holds a run file modified
     * less than an hour ago. A missing directory or file, a stale file, or an error reading its
     * time all let this process start.
     */
    private static boolean alreadyRunning(String archiveDirName) {
        File archiveDir = new File(archiveDirName);
        if (!archiveDir.exists()) {
            return false;
        }
        
        File touchFile = new File(archiveDir, "merger.run");
        if (!touchFile.exists()) {
            return false;
        }
        
        try {
	        FileTime ft = java.nio.file.Files.getLastModifiedTime(touchFile.toPath());
	        long ftMillis = ft.toMillis();
	        long now = System.currentTimeMillis();
	        // a run file older than an hour is treated as stale
	        if (now - ftMillis >= 60*60*1000) {
	            return false;
	        }
	        
	        return true;
        }
        catch (IOException ioe) {
        	ioe.printStackTrace();
        	return false; // allow program to run.
        }
    }
    
}

package spry.ext.qualcomm;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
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

public class MergeTesterHandler {
	// version info
	private static final String version = "1.06";

	// default maximum time difference, in seconds, between the dates in a matching tester and handler file name
	private static final int DEFAULT_MAX_SECONDS = 210;
	
	public static void main(String[] args) {
		System.err.println("version " + version);
		if (args.length > 4 || args.length < 2) {
			System.err.println("Usage [tester file] [handler file] or ");
			System.err.println("Usage [merged file output dir] [archive dir] [input dir to watch] (max time diff between files in seconds)");
			System.exit(1);
		}
		
		// bail if already running
		if (args.length == 4) {
			if(alreadyRunning(args[1])) {
				System.err.println("Running in another process at " + (new Date()).toString());
				System.exit(2);
			}
		}
		
		MergeTesterHandler mth = new MergeTesterHandler();
		try {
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
						maxSeconds = Integer.parseInt(args[3]);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
				mth.watchForFiles(args[0], args[1], args[2], maxSeconds);
			}			
		} catch (IOException io) {
			io.printStackTrace();
			System.exit(2);
		}
		System.exit(0);
	}
	
	private DateTimeFormatter handlerDate = DateTimeFormatter.ofPattern("'D'yyyy-MM-dd_'T'HH-mm-ss");
	private DateTimeFormatter testerDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss");
	private Set<File> checkedFiles = new HashSet<>(); // tester and handler files that have been processed
	private File outDir;
	private File archiveDir;
	private File inputDir;
	private long maxSecondsDiff = 210;

	public void watchForFiles(String outputDirName, String archiveDirName, String inputDirName, int maxSeconds) {
		// input dir to watch
		this.maxSecondsDiff = maxSeconds;
		inputDir = new File(inputDirName);
		if (!makeIfNotExists(inputDir)) return;
		
		// merged file output dir
		outDir = new File(outputDirName);
		if (!makeIfNotExists(outDir)) return;
		
		// dir to put original files
		archiveDir = new File(archiveDirName);
		if (!makeIfNotExists(archiveDir)) return;

		// keep the run file that alreadyRunning checks fresh while this instance watches
		File touchFile = new File(archiveDir, "merger.run");
		touchFile.deleteOnExit();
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
		
		// before starting, match any files already in the input dir
		checkInitialFiles();
		
		StdfMonitor monitor = new StdfMonitor(inputDir.toPath(), null, this::checkNewFile, null);
		monitor.run();
	}
	
	private void checkInitialFiles() {
		File[] children = inputDir.listFiles();
		
		for (int i = 0; i < children.length; i++) {
			File f = children[i];
			// skip subdirectories
			if (!f.exists() || f.isDirectory()) continue;
			
			checkNewFile(f.toPath());
		}
	}
	
	public void checkNewFile(Path newFile) {
		if (!newFile.toFile().getName().toUpperCase().contains(".STD")) return;
		
		Pair<File, File> testerHandler = matchFiles(newFile);
		if (testerHandler != null) {
			// We found a match!
			runOneFile(testerHandler.first, testerHandler.second);
		}
	}
	
	private boolean isHandlerFile(String name) {
		if (!name.toUpperCase().contains(".STD")) return false;
		return name.toUpperCase().contains("CP90");
	}
	private boolean isTesterFile(String name) {
		if (!name.toUpperCase().contains(".STD")) return false;
		return name.toUpperCase().contains("UNISEM");
	}
	/**
	 * @param name the filename
	 * @param index 0-based index in the file name
	 * @return the underscore-separated part at the index, or null if there is none
	 */
	private String getIndex(String name, int index) {
		String[] parts = name.split("_");
		if (parts.length <= index) return null;
		return parts[index];
	}
	
	private Pair<File, File> matchFiles(Path newPath) {
		File newF = newPath.toFile();
		File testerF = null;
		File handlerF = null;
		
		// the one I just got in a notice about
		boolean isHandler = isHandlerFile(newF.getName());
		if (isHandler) {
			// we got a handler file, look for a tester file that goes with it
			handlerF = newF;
			testerF = findTesterFile(handlerF);
		} else {
			// look for a handler file that goes with it instead
			boolean isTester = isTesterFile(newF.getName());
			if (isTester) {
				testerF = newF;
				handlerF = findHandlerFile(testerF);
			}
		}
		
		if (testerF != null && handlerF != null) {
			return new Pair<File, File>(testerF, handlerF);
		}
		return null;
	}
		
	private LocalDateTime getHandlerNameDate(String name) {
		String dateStr = getIndex(name, 3);
		String timeStr = getIndex(name, 4);
		
		// maybe it's a handler file, maybe it's a tester file!
		if (dateStr == null || timeStr == null) return null;
		
		int dotIndex = timeStr.indexOf(".");
		if (dotIndex > -1) {
			timeStr = timeStr.substring(0, dotIndex);
		}
		String dateTimeStr = String.format("%s_%s", dateStr, timeStr);
		try {
			return LocalDateTime.parse(dateTimeStr, handlerDate);
		} catch (DateTimeParseException pex) {
			return null;
		}
	}

	private LocalDateTime getTesterNameDate(String name) {
		String dateStr = getIndex(name, 8);
		if (dateStr == null) return null;
		try {
			return LocalDateTime.parse(dateStr, testerDate);
		} catch (DateTimeParseException pex) {
			return null;
		}
	}

	private File findTesterFile(File handlerF) {
		String lot = getIndex(handlerF.getName(), 2);
		if (lot == null) return null;
		LocalDateTime handlerDt = getHandlerNameDate(handlerF.getName());
		if (handlerDt == null) return null;
		
		File[] matches = inputDir.listFiles((file, name) -> {
			if (!name.toUpperCase().contains(".STD")) return false;
			
			// is this a tester file with the right date range and the right lot number?
			String tLot = getIndex(name, 7);
			if (tLot == null) return false;
			if (!tLot.equals(lot)) return false;
			
			// right lot number, right date range?
			LocalDateTime tDate = getTesterNameDate(name);
			if (tDate == null) return false;
			
			return datesAreCloseEnough(handlerDt, tDate, maxSecondsDiff);			
		});
		
		if (matches.length == 1) return matches[0];
		if (matches.length == 0) return null;
		
		// multiple matches for a single handler file
		System.err.println("Multiple tester files matched " + handlerF.getAbsolutePath());
		return matches[0];
	}
	
	private File findHandlerFile(File testerF) {
		String lot = getIndex(testerF.getName(), 7);
		if (lot == null) return null;
		LocalDateTime testerDt = getTesterNameDate(testerF.getName());
		if (testerDt == null) return null;
		
		File[] matches = inputDir.listFiles((file, name) -> {
			if (!name.toUpperCase().contains(".STD")) return false;
			
			// is this a handler file with the right date range and the right lot number?
			String hLot = getIndex(name, 2);
			if (hLot == null) return false;
			if (!hLot.equals(lot)) return false;
			
			// right lot number, right date range?
			LocalDateTime hDate = getHandlerNameDate(name);
			if (hDate == null) return false;
			return datesAreCloseEnough(testerDt, hDate, maxSecondsDiff);			
		});
		
		if (matches.length == 1) return matches[0];
		if (matches.length == 0) return null;
		
		// multiple matches for a single tester file
		System.err.println("Multiple handler files matched " + testerF.getAbsolutePath());
		return matches[0];
	}
	
	private boolean datesAreCloseEnough(LocalDateTime d1, LocalDateTime d2, long seconds) {
		Duration duration = Duration.between(d1, d2);
		if (Math.abs(duration.getSeconds()) < seconds) {
			return true;
		}
		return false;
	}
	
	public boolean runFileFromCmd(String tFile, String hFile, String outDirName, String archiveDirName) throws IOException {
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
		if (!makeIfNotExists(outDir)) return false;

		archiveDir = new File(archiveDirName);
		if (!makeIfNotExists(archiveDir)) return false;
		
		return runOneFile(testerFile, handlerFile);
	}

	public boolean runOneFile(File testerFile, File handlerFile) {		
		System.err.println("Merge tester file " + testerFile.getName() + ", handler file " + handlerFile.getName());
		DataFile handlerDf = new DataFile(handlerFile);
		try {
			// remember this pair as processed
			checkedFiles.add(testerFile);
			checkedFiles.add(handlerFile);
			
			StdfDataStore handlerStore = (StdfDataStore)DataStoreFactory.getInstance().loadDataFile(handlerDf, null, null, true, true);
			DataFile testerDf = new DataFile(testerFile);
			StdfDataStore testerStore = (StdfDataStore)DataStoreFactory.getInstance().loadDataFile(testerDf, null, null, true, true);
			if (testerStore == null || handlerStore == null) return false;
			
			if (!merge(testerStore, handlerStore)) return false;
			
			// write the merged file
			saveMergedFile(outDir, testerDf, testerStore);
			
			// move old files aside
			copyOldFiles(archiveDir, testerFile, handlerFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean makeIfNotExists(File dir) {
		if (dir.exists()) return true;
		if (!dir.mkdirs()) {
			System.err.println("Could not create dir " + dir.getAbsolutePath());
			return false;
		}
		return true;
	}

	private void copyOldFiles(File archiveDir, File testerFile, File handlerFile) throws IOException {
		File newTesterFile = new File(archiveDir, testerFile.getName());
		Files.move(testerFile, newTesterFile);
		
		File newHandlerFile = new File(archiveDir, handlerFile.getName());
		Files.move(handlerFile, newHandlerFile);
	}

	private void saveMergedFile(File outDir, DataFile testerDf, StdfDataStore testerStore) throws IOException {
		File outFile = new File(outDir, testerDf.getSourceFile().getName());
		boolean sameAsSource = outFile.getCanonicalFile().equals(testerDf.getSourceFile().getCanonicalFile());
		File writeFile = sameAsSource ? File.createTempFile("merge", ".tmp", outDir) : outFile;
		DataFile mergedDf = new DataFile(writeFile);
		System.err.println("outFile is " + outFile.getAbsolutePath());
		if (writeFile.exists()) {
			writeFile.delete();
		}
		StdfMerger.saveFile(testerStore, mergedDf);
		if (sameAsSource) {
			java.nio.file.Files.move(writeFile.toPath(), outFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		System.err.println(outFile.getAbsolutePath());
	}

	private boolean merge(StdfDataStore testerStore, StdfDataStore handlerStore) {
		if (!mergeHeaders(testerStore, handlerStore)) return false;
		mergeParts(testerStore, handlerStore);
		
		return true;
	}
	
	private boolean mergeHeaders(StdfDataStore testerStore, StdfDataStore handlerStore) {
		StdfLotInsertion handlerLi = (StdfLotInsertion) handlerStore.getLotInsertion();
		StdfLotInsertion testerLi = (StdfLotInsertion) testerStore.getLotInsertion();
		
		MIR handlerMir = handlerLi.getMir();
		MIR testerMir = testerLi.getMir();
		if (testerMir == null || handlerMir == null) {
			System.err.println("One of the MIRs is null");
			return false;
		}

		testerMir.setSetup_id(handlerMir.getSpec_nam());
		
		if (handlerLi.getTesterNode() != null) {
			// record type 12: SDR
			SDR sdr = (SDR)testerStore.getRecordByType((byte) 12, 0);
			if (sdr == null) {
				System.err.println("No SDR found in tester file");
				return true;
			}
			sdr.setHand_id(handlerLi.getTesterNode().getIdentifier());
		}
		return true;
	}

	private void mergeParts(StdfDataStore testerStore, StdfDataStore handlerStore) {
		// record type 22: PRR
		int handlerPrrs = handlerStore.getTypeCount((byte) 22);
		int testerPrrs = testerStore.getTypeCount((byte) 22);
		
		Map<String, PRR> handlerPrrsById = new HashMap<String, PRR>();
		for (int i = 0; i < handlerPrrs;i++) {
			PRR prr = (PRR)handlerStore.getRecordByType((byte) 22, i);
			if (prr == null) continue;
			if (prr.getPart_id() == null) continue;
			
			handlerPrrsById.put(prr.getPart_id(), prr);
		}
		
		List<Pair<DataRecord, Integer>> inserts = new ArrayList<Pair<DataRecord, Integer>>();
		
		for (int i = 0; i < testerPrrs;i++) {
			PRR testerPrr = (PRR)testerStore.getRecordByType((byte) 22, i);
			if (testerPrr == null) continue;
			if (testerPrr.getPart_id() == null) continue;
			
			// does the tester file have a corresponding handler part?
			PRR handlerPrr = handlerPrrsById.get(testerPrr.getPart_id());
			if (handlerPrr == null) continue;
			
			// move the PTRs over
			
			// set the part text tag
			String pTxt = handlerPrr.getPart_txt();
			if (pTxt != null) {
				// the part marking is in the 7th pipe-separated field (index 6), after a ':'
				String[] parts = pTxt.split("\\|");
				if (parts.length >= 7) {
					String use = parts[6];
					if (use.indexOf(":") > -1 && use.length() > 1 + use.indexOf(":")) {
						pTxt = "PHYSICAL_PART_MARKING=" + parts[6].substring(use.indexOf(":") + 1);
					} else {
						pTxt = "PHYSICAL_PART_MARKING=ERROR";
					}
				}
			}
			testerPrr.setPart_txt(pTxt);
			
			// we need to set up insertions for the PTRs
			int testerPrrRecordNumber = testerPrr.getRecordNumber();
			// 0-based now
			int insertAt = testerPrrRecordNumber - 1;
			List<DataRecord> dependentRecords = handlerStore.getDependentRecords(handlerPrr);
			for (DataRecord dr : dependentRecords) {
				if (dr instanceof PTR) {
					PTR ptr = (PTR) dr;
					// detach from the handler's test and part records
					ptr.setTest(null);
					ptr.setPart(null);
					// take the source file, head number and site number from the tester part record
					ptr.setSourceFile(testerPrr.getSourceFile());
					ptr.setHead_num(testerPrr.getHead_num());
					ptr.setSite_num(testerPrr.getSite_num());
					inserts.add(new Pair(ptr, insertAt));
				} else if (dr instanceof PTRResult) {
					PTR newPtr = new PTR();
					((PTRResult)dr).copyIntoPtr(newPtr);
					
					newPtr.setPart(null);
					
					// take the source file, head number and site number from the tester part record
					newPtr.setSourceFile(testerPrr.getSourceFile());
					newPtr.setHead_num(testerPrr.getHead_num());
					newPtr.setSite_num(testerPrr.getSite_num());
					
					// detach from the handler's test record
					newPtr.setTest(null);
					inserts.add(new Pair(newPtr, insertAt));
				}
			}
		}
		
		testerStore.insertRecords(inserts);
	}
	
	private void setKey() {
		// API key placeholder
		StdfReader.setApiKey(BigInteger.valueOf(0L));
	}
	private static boolean alreadyRunning(String archiveDirName) {
		File archiveDir = new File(archiveDirName);
		if (!archiveDir.exists()) return false;
		
		File touchFile = new File(archiveDir, "merger.run");
		if (!touchFile.exists()) return false;
		
		try {
			FileTime ft = java.nio.file.Files.getLastModifiedTime(touchFile.toPath());
			long ftMillis = ft.toMillis();
			long now = System.currentTimeMillis();
			if (now - ftMillis >= 1000 * 60 * 60) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}

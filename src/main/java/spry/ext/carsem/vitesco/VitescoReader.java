/*
 * Builds one output zip per lot from MES lot lists, XML substrate maps and zipped FSP result
 * files, sorting every input into a success or fail folder. Each MES file is handled by
 * readNewMesFile: it turns the CSV lines into LotSubstrate records, readLotXmlFiles picks one XML
 * map per substrate and reads it to collect the lot's DMC codes, and readFspFiles gathers the FSP
 * lines for those codes into a temp folder that is zipped, counted and moved. A log written along
 * the way is mailed at the end, and each lot's OutputRecord is passed to VitescoSaver.
 * readNewMesFile is synchronized, so files from the start-up scan and from the monitor are handled
 * one at a time.
 */
package spry.ext.carsem.vitesco;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;

public class VitescoReader {
	private static final String version = "1.21";
	/**
	 * Size in bytes an XML file must exceed to be chosen when a substrate matches more than one
	 * XML file.
	 */
	private static final long MIN_SIZE = 164000;

	/**
	 * Captures the 14 digits after "HM" in a file name; getHmTimestamp compares them as strings.
	 */
	private static final Pattern HM_TIMESTAMP = Pattern.compile("HM(\\d{14})");

	private File fspDir, mesDir, xmlDir, outputDir, successDir, failDir;
	private File ftpConfigFile;
	private File emailConfigFile;
	private String dbString;
	private EmailConfig email = null;

	/**
	 * Exact entry count, header included, that validateAndMoveZip needs to put a zip in the output
	 * folder; the tenth argument can replace it.
	 */
	private int requiredFilesPerZip = 1501;

	/**
	 * Result codes of readXmlFile; ignore means the file's substrate belongs to none of the given
	 * lots.
	 */
	private static final int success = 1, failure = 0, ignore = 2;

	@SuppressWarnings("deprecation")
	public static void main(String[] args) {
		// Only the first seven arguments are required; the DB string, email config and
		// files-per-zip count are read only when present.
		if (args.length < 7) {
			System.err.println("Vitesco <FSP dir> <MES dir> <XML dir> <output dir> <good dir> <fail dir> <ftp config file> <DB String> <Email config file> [Files per zip]");
			System.exit(1);
		}
		System.err.println("Running VitescoReader " + version);

		VitescoReader reader = new VitescoReader();
		reader.fspDir = new File(args[0]);
		reader.mesDir = new File(args[1]);
		reader.xmlDir = new File(args[2]);
		reader.outputDir = new File(args[3]);
		reader.successDir = new File(args[4]);
		reader.failDir = new File(args[5]);
		reader.ftpConfigFile = new File(args[6]);
		if (args.length > 7) {
			reader.dbString = args[7];
		}
		if (args.length > 8) {
			reader.emailConfigFile = new File(args[8]);
		}
		// An unparsable count is reported and the default of 1501 is kept.
		if (args.length > 9) {

			try {
				reader.requiredFilesPerZip = Integer.parseInt(args[9]);
			} catch (NumberFormatException nfe) {
				System.err.println("Could not parse new files per zip value from " + args[9]);
			}
		}

		reader.run();
		System.exit(0);
	}

	public boolean validateDir(File f) {
		if (!f.exists()) {
			System.err.println(f.getAbsolutePath() + " does not exist");
			return false;
		} else if (!f.isDirectory()) {
			System.err.println(f.getAbsolutePath() + " is not a directory");
			return false;
		}
		return true;
	}

	/**
	 * Each of the six folders must exist before anything runs, while a missing FTP or email config
	 * file only prints a warning and turns that step off.
	 */
	public void run() {
		if (!validateDir(xmlDir)) {
			return;
		}
		if (!validateDir(mesDir)) {
			return;
		}
		if (!validateDir(fspDir)) {
			return;
		}
		if (!validateDir(outputDir)) {
			return;
		}
		if (!validateDir(successDir)) {
			return;
		}
		if (!validateDir(failDir)) {
			return;
		}

		if (!ftpConfigFile.exists()) {
			System.err.println("FTP config file " + ftpConfigFile.getAbsolutePath() + " does not exist");
		}

		if (emailConfigFile == null) {
			System.err.println("Email config file is not defined");
		} else if (emailConfigFile.exists()) {
			try {
				String data = Files.asCharSource(emailConfigFile, Charsets.UTF_8).read();
				Gson gson = new Gson();
				// The JSON is mapped onto EmailConfig; if reading fails, email stays null and no
				// mail is sent later.
				email = gson.fromJson(data, EmailConfig.class);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else {
			System.err.println("Email config file " + emailConfigFile.getAbsolutePath() + " does not exist");
		}

		if (dbString != null) {
			VitescoSaver.getInstance().init(dbString);
		}

		// process any existing files in MES dir, then start the file monitor
		for (File f : mesDir.listFiles()) {
			readNewMesFile(f.toPath());
		}
		// readNewMesFile is handed to StdfMonitor as its callback for paths in the MES folder.
		StdfMonitor monitor = new StdfMonitor(mesDir.toPath(), null, this::readNewMesFile, null);
		monitor.run();
	}

	/**
	 * Loads the transfer class by name, builds it from the FTP config path and calls its execute
	 * method with one null argument. Any failure, including a missing class, is caught and printed
	 * as "ftp is not available".
	 */
	public void sendFiles() {
		if (ftpConfigFile == null || !ftpConfigFile.exists()) {
			System.err.println("ftp is not defined");
			return;
		}
		// FileTask is loaded reflectively
		String ft = "net.sprysoftware.filetask.FileTask";
		try {
			Class<?> cl = Class.forName(ft);
			Constructor<?> cons = cl.getConstructor(String.class);

			Object fileTask = cons.newInstance(ftpConfigFile.getAbsolutePath());
			Method[] methods = cl.getMethods();
			Method execute = null;
			// If several public methods are named execute, the last one listed is used.
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("execute")) {
					execute = methods[i];
				}
			}
			Object[] args = new Object[1];
			args[0] = null;
			execute.invoke(fileTask, args);
		} catch (Throwable e2) {
			System.err.println("ftp is not available");
			e2.printStackTrace();
		}
	}

	/**
	 * Streams the XML with StAX and returns success, failure or ignore. The first SubstrateMap
	 * whose trimmed SubstrateId equals a lot's substrate id picks matchedLot, and a SubstrateMap
	 * that matches no lot ends the read with ignore. With verifyOnly the result only says whether
	 * the file matches; otherwise the lot's FSP files are read and the output count is added to
	 * filesGenerated.
	 */
	private int readXmlFile(File xml, List<LotSubstrate> lots, BufferedWriter logWriter, List<String> msgs, Counter filesGenerated, boolean verifyOnly)
		throws IOException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Stops the parser from resolving external entities named in the XML.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Device currentDevice = null;
		try {
			System.err.println("Start reading " + xml.getName());

			LotSubstrate matchedLot = null;
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(xml))) {
				XMLEventReader reader = factory.createXMLEventReader(is);
				boolean readingDeviceIds = false;
				while (reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					switch (event.getEventType()) {
						case XMLStreamConstants.START_ELEMENT:
							StartElement elem = event.asStartElement();
							switch (elem.getName().getLocalPart()) {
								case "LotId":
									// ignored; lots are matched on SubstrateMap SubstrateId
									break;

								// PoNo is only kept when it comes after a matching SubstrateMap,
								// because matchedLot is still null before that.
								case "PoNo":
									if (matchedLot == null) {
										break;
									}
									matchedLot.po= getAtt(elem.getAttributes(), "PoNumber");
									break;
								case "SubstrateMap":
									String substrateId = getAtt(elem.getAttributes(), "SubstrateId");
									if (substrateId != null) {
										substrateId = substrateId.trim();
									}
									final String fSubstrate = substrateId;
									matchedLot = lots.stream().filter(l -> l.substrateId.equals(fSubstrate)).findAny().orElse(null);
									if (matchedLot == null) {
										// early out
										return ignore;
									} else {
										System.err.format("matched lot is %s substrate %s in %s\n",
											matchedLot.lotId, matchedLot.substrateId, xml.getName());
									}
									break;

								// Id elements are only read while inside a DeviceIdMap; the
								// END_ELEMENT case clears this flag.
								case "DeviceIdMap":
									readingDeviceIds = true;
									break;

								case "Id":
									if (!readingDeviceIds) {
										break;
									}
									if (matchedLot == null) {
										break;
									}
									// addDevice returns null when the Id lacks X or Y, so the text
									// inside that Id is then skipped.
									currentDevice = addDevice(elem.getAttributes(), matchedLot);
									break;
							}
							break;

						case XMLStreamConstants.CHARACTERS:
							if (readingDeviceIds) {
								String data = event.asCharacters().getData();
								if (currentDevice == null) {
									break;
								}
								// Whitespace between elements trims to empty and is skipped, so
								// only real DMC text is stored.
								data = data.trim();
								if (data.isEmpty()) {
									break;
								}
								currentDevice.dmc = data;
								// Expects each DMC to contain '*'; the text before the first '*'
								// of the first DMC becomes dlpNum.
								if (matchedLot.dlpNum == null) {
									matchedLot.dlpNum = data.substring(0, data.indexOf("*"));
								}
								// Each DMC goes into both sets: dmcDevices is what FSP lines are
								// matched against, and unseenDevices shrinks as matches are found.
								matchedLot.dmcDevices.add(data);
								matchedLot.unseenDevices.add(data);
							}
							break;

						case XMLStreamConstants.END_ELEMENT:
							String eValue = event.asEndElement().getName().getLocalPart();

							if (eValue.equals("DeviceIdMap")) {
								readingDeviceIds = false;
							}
							break;
					}
				}
			} catch (XMLStreamException xse) {
				xse.printStackTrace();
				return failure;
			} catch (IOException io) {
				io.printStackTrace();
				return failure;
			}

			// In verify mode the parse alone decides; no FSP files are touched and filesGenerated,
			// which the caller passes as null, is not used.
			if (verifyOnly) {
				return success;
			}

			boolean readFspSuccessful = true;
			if (matchedLot != null) {
				try {
					if (!readFspFiles(matchedLot, logWriter, matchedLot.dbOutput, msgs)) {
						readFspSuccessful = false;
					}
				} catch (Exception io) {
					io.printStackTrace();
				}
			} else {
				String nullLotMsg = "Did not match lot substrate in " + xml + " for null matched lot";
				System.err.println(nullLotMsg);
				msgs.add(nullLotMsg);
				readFspSuccessful = false;
			}

			if (matchedLot != null) {
				filesGenerated.increase(matchedLot.dbOutput.quantity);
			}

			// Success means readFspFiles found every DMC from the map; the file is still counted
			// even when some are missing.
			return readFspSuccessful ? success : failure;

		} catch (final Throwable ex) {
			// Rethrows anything else unchanged so a runtime or checked exception reaches the
			// caller without being wrapped.
			throw sneakyThrow(ex);
		}
	}

	// descending date order, tie-break alpha
	private Comparator<File> reverseDate = (f1, f2) -> {
		// Also orders the TreeSet in readLotXmlFiles, so the selected XML files are processed
		// newest first by modification time.
		if (f1.lastModified() > f2.lastModified()) {
			return -1;
		} else if (f1.lastModified() < f2.lastModified()) {
			return 1;
		} else {
			return f1.getName().compareTo(f2.getName());
		}
	};

	/**
	 * Ascending order used with maxBy: a file with an HM timestamp ranks above one without, then
	 * the later timestamp wins, then the later modification time, then the name.
	 */
	private Comparator<File> xmlHmNewest = (f1, f2) -> {
		String hm1 = getHmTimestamp(f1);
		String hm2 = getHmTimestamp(f2);

		if (hm1 != null && hm2 != null) {
			int cmp = hm1.compareTo(hm2);
			if (cmp != 0) {
				return cmp;
			}
		} else if (hm1 != null) {
			return 1;
		} else if (hm2 != null) {
			return -1;
		}

		int cmp = Long.compare(f1.lastModified(), f2.lastModified());
		if (cmp != 0) {
			return cmp;
		}

		return f1.getName().compareTo(f2.getName());
	};

	private String getHmTimestamp(File file) {
		// newest 14-digit HM timestamp in the file name, or null if there is none
		Matcher matcher = HM_TIMESTAMP.matcher(file.getName());
		String newest = null;
		// All captures are 14 digits long, so string order equals numeric order; for a name
		// holding HM11111111111111 and HM22222222222222 the result is 22222222222222.
		while (matcher.find()) {
			String timestamp = matcher.group(1);
			if (newest == null || timestamp.compareTo(newest) > 0) {
				newest = timestamp;
			}
		}
		return newest;
	}

	private String getHmTimestampForLog(File file) {
		String timestamp = getHmTimestamp(file);
		return timestamp == null ? "none" : timestamp;
	}

	/**
	 * Runs in two passes. First each lot scans the whole XML folder in verify mode and picks at
	 * most one file; then each picked file is read for real against all lots and moved to the
	 * success or fail folder. Returns true for an empty lot list, and otherwise only when every
	 * picked file succeeds and every move works.
	 */
	private boolean readLotXmlFiles(List<LotSubstrate> lots, BufferedWriter logWriter, List<String> msgs) throws IOException {
		if (lots.isEmpty()) {
			return true;
		}

		Set<File> matchedFiles = new TreeSet<>(reverseDate);

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (LotSubstrate ls : lots) {
			File[] matchedXML = xmlDir.listFiles();

			List<File> matchedLotXml = new ArrayList<>();
			System.err.format("Finding XML for substrate %s lot %s\n",
				ls.substrateId, ls.lotId);
			for (File f : matchedXML) {
				// A singleton list limits the match to this one substrate.
				int result = readXmlFile(f, Collections.singletonList(ls), logWriter, msgs, null, true);
				if (result == success) {
					matchedLotXml.add(f);
				} else {
					System.err.format("ignore %s\n", f.getName());
				}
			}
			System.err.format("Matched %d XML files for substrate %s\n",
				matchedLotXml.size(), ls.substrateId);
			// With zero or one match the file is taken without the size check.
			if (matchedLotXml.size() <= 1) {
				for (File matched : matchedLotXml) {
					System.err.format("Selected XML %s for substrate %s HM %s modified %s size %d\n",
						matched.getName(), ls.substrateId, getHmTimestampForLog(matched),
						df.format(new Date(matched.lastModified())), matched.length());
				}
				matchedFiles.addAll(matchedLotXml);
			} else {
				// check each file for > MIN_SIZE before considering
				Optional<File> f = matchedLotXml.stream().filter(f1 -> f1.length() > MIN_SIZE)
					.collect(Collectors.maxBy(xmlHmNewest));
				// When every match is at or below MIN_SIZE, nothing is picked for this substrate.
				if (f.isPresent()) {
					System.err.format("Selected XML %s for substrate %s HM %s modified %s size %d\n",
						f.get().getName(), ls.substrateId, getHmTimestampForLog(f.get()),
						df.format(new Date(f.get().lastModified())), f.get().length());
					matchedFiles.add(f.get());
				} else {
					System.err.format("Matched %d files for %s, but all were too small\n",
						matchedXML.length, ls.substrateId);
				}
			}

			if (matchedLotXml.isEmpty()) {
				msgs.add("Did not find an XML file for " + ls.substrateId);
			}
			// The verify pass filled these sets, so they are cleared to make the real pass start
			// from empty sets rather than adding each DMC twice.
			ls.dmcDevices.clear();
			ls.unseenDevices.clear();
		}

		if (matchedFiles.isEmpty()) {
			msgs.add("Did not find any matching files in " + xmlDir.getAbsolutePath());
		}

		System.err.format("Total selected XML files: %d\n", matchedFiles.size());
		for (File selected : matchedFiles) {
			System.err.format("Will process XML %s\n", selected.getName());
		}
		boolean allSuccess = true;
		Counter filesGenerated = new Counter();
		for (File f : matchedFiles) {
			int result = readXmlFile(f, lots, logWriter, msgs, filesGenerated, false);
			// Ignored files stay in the XML folder.
			if (result == ignore) {
				continue;
			}
			File destDir = successDir;

			if (result != success) {
				allSuccess = false;
				msgs.add("Reading " + f.getName() + " failed");
				destDir = failDir;
			}
			try {
				// One failed move returns false at once, so later files are not read and the total
				// line is not written.
				Files.move(f, new File(destDir, f.getName()));
			} catch (IOException io) {
				io.printStackTrace();
				return false;
			}
		}

		// Sum of OutputRecord.quantity over all lots read in this pass.
		logWriter.write(String.format("Total files = %d", filesGenerated.getCount()));
		logWriter.newLine();
		logWriter.flush();

		return allSuccess;
	}

	/**
	 * Reads one MES file as CSV lines: field 0 is the lot id, field 2 holds substrate ids joined
	 * by '&', field 3 is the mfg number and an optional field 4 is the alternate output folder.
	 * For example "L1,x,S1&S2,M9" gives two LotSubstrate records, S1 and S2, both for lot L1. The
	 * MES file is then moved by the result of readLotXmlFiles, each record is saved, and the log
	 * is mailed.
	 */
	private synchronized void readNewMesFile(Path mesPath) {
		List<LotSubstrate> lotSubstrates = new ArrayList<>();

		File mesFile = mesPath.toFile();
		if (!mesFile.exists()) {
			return;
		}

		File log = null;
		try {
			// The log is a temp file named after the MES file; it becomes the mail content.
			log = File.createTempFile(mesFile.getName(), ".log");
		} catch (IOException io) {
			io.printStackTrace();
		}
		System.err.println("log is " + log.getAbsolutePath());

		// Holds the lot id of the last record read and goes into the mail subject; it stays empty
		// when no line is usable.
		String lotId = "";
		List<String> errors = new ArrayList<>();
		try (BufferedWriter logWriter = new BufferedWriter(new FileWriter(log))) {
			try (BufferedReader reader = new BufferedReader(new FileReader(mesFile))) {
				logWriter.write("Hi Team,");
				logWriter.newLine();
				logWriter.write(String.format("%20s%5s%50s%9s", "MES ID", "LOA", "Filename", "Quantity"));
				logWriter.newLine();
				while (reader.ready()) {
					String line = reader.readLine();
					// Blank lines and lines starting with "MES" are skipped; lines with fewer than
					// four fields add no lot.
					if (line == null || line.isEmpty() || line.startsWith("MES")) {
						continue;
					}
					line = line.trim();
					System.out.println(line);
					String[] fields = line.split(",");
					if (fields.length >= 4) {
						String altPath = null;
						if (fields.length >= 5) {
							altPath = fields[4];
						}
						String[] testParts = fields[2].split("&");
						for (int i = 0; i < testParts.length; i++) {
							LotSubstrate lot = new LotSubstrate();
							lot.lotId = fields[0];
							lotId = lot.lotId;
							lot.substrateId = testParts[i];
							lot.mfgNum = fields[3];
							lot.altSite = altPath;
							lot.dbOutput.mesFile = mesFile.getName();
							lot.dbOutput.successful = false;
							lot.dbOutput.lotId = lot.lotId;

							lotSubstrates.add(lot);
							System.err.println("Read lot " + lotId + " from " + mesFile + " substrate " + lot.substrateId);
						}
					}
				}
			}
			try {
				boolean success = readLotXmlFiles(lotSubstrates, logWriter, errors);
				File output = success ? successDir : failDir;
				Files.move(mesPath.toFile(), new File(output, mesPath.toFile().getName()));
				// Transfer runs after every MES file, whatever the outcome.
				sendFiles();
			} catch (IOException io) {
				io.printStackTrace();
			}

			// Records are saved after the XML and FSP work, so each one carries the quantity, file
			// name and success flag set there.
			for (LotSubstrate ls : lotSubstrates) {
				VitescoSaver.getInstance().saveMesFile(ls.dbOutput);
			}

			for (String err : errors) {
				logWriter.write(err);
				logWriter.newLine();
			}
			// Any message gathered in errors, such as a missing XML file, marks the log as FAIL.
			if (errors.isEmpty()) {
				logWriter.write("PASS--Pls proceed to next step.");
			} else {
				logWriter.newLine();
				logWriter.write("FAIL--Pls hold the lot for Engineering Buyoff !!!");
				logWriter.newLine();
			}
		} catch (IOException io) {
			io.printStackTrace();
			try {
				// An IO error while reading the MES file or writing the log sends the MES file to
				// the fail folder.
				Files.move(mesPath.toFile(), new File(failDir, mesPath.toFile().getName()));
			} catch (IOException io2) {
				io2.printStackTrace();
			}
		}
		if (email != null) {
			email.sendMail("VAC*" + lotId, log);
		} else{
			System.err.println("email is null");
		}
	}

	/**
	 * Collects every FSP line whose DMC is in the lot into a temp folder, newest zip first, zips
	 * it as mfgNum-po.zip and sends it through validateAndMoveZip. If no PoNo was read, po is null
	 * and the name holds "null". Returns true only if every DMC from the XML map was found.
	 */
	private boolean readFspFiles(LotSubstrate lot, BufferedWriter logWriter, OutputRecord dbOutput, List<String> msgs)
		throws Exception {

		File[] lotFiles = fspDir.listFiles();
		// Newest first, so the header and the first copy of each DMC come from the most recent
		// zip, and equal or older copies are skipped in readOneFsp.
		Arrays.sort(lotFiles, reverseDate);

		String outName = String.format("%s-%s.zip", lot.mfgNum, lot.po);

		File lotOutDir = outputDir;
		// A non-empty alternate site puts the output in a subfolder, replacing any plain file of
		// that name with a folder.
		if (lot.altSite != null && !lot.altSite.isEmpty()) {
			lotOutDir = new File(lotOutDir, lot.altSite);
			if (lotOutDir.exists() && !lotOutDir.isDirectory()) {
				lotOutDir.delete();
			}
			if (!lotOutDir.exists()) {
				lotOutDir.mkdir();
			}
		}

		// Only reserves a unique name in the output folder; the empty file is deleted and written
		// again by createZipFile.
		File outF = File.createTempFile("vit", ".zip", lotOutDir);

		if (outF.exists()) {
			outF.delete();
		}

		System.err.println("outF is " + outF.getAbsolutePath());

		String headerName = null;
		boolean usedAny = false;

		dbOutput.quantity = 0;

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Per DMC, the modification time of the zip entry it was last taken from and the temp file
		// it was written to; readOneFsp uses both to resolve duplicates.
		Map<String, FileTime> foundDmcTimes = new TreeMap<>();
		Map<String, String> dmcOutputNames = new HashMap<>();

		Map<String, String> env = new HashMap<>();
		env.put("create", "true");

		// A new temp folder for each call, so lines from different lots or runs are not mixed.
		Path tempDir = java.nio.file.Files.createTempDirectory(Long.toString(System.currentTimeMillis()));

		File tempDirF = tempDir.toFile();
		if (!tempDirF.exists()) {
			tempDirF.mkdir();
		}

		try {
			// go through FSP files newest to oldest, collecting the lines
			// whose DMC belongs to the lot into the temp folder
			for (File fspFile : lotFiles) {

				ZipFile zip = new ZipFile(fspFile);
				boolean usedFiles = false;
				Set<String> unusedEntries = new TreeSet<>();
				try {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						boolean isHeader = false;

						ZipEntry nextEntry = entries.nextElement();
						// Only the first header entry across all zips is kept; later header
						// entries are skipped entirely.
						if (nextEntry.getName().contains("header")) {
							if (headerName != null) {
								continue;
							}
							headerName = nextEntry.getName();
							isHeader = true;
						}
						FspReadResult fspReadResult = null;
						String shortName = getShortName(nextEntry.getName());

						if (isHeader) {
							// headerName is reduced to the short name, which is the name used in
							// the output zip, so the recount below can leave it out.
							headerName = shortName;
						}

						fspReadResult = readOneFsp(nextEntry, zip.getInputStream(nextEntry), lot, tempDirF, foundDmcTimes, dmcOutputNames, df, fspFile.getName());

						// quantity grows once per entry that wrote a DMC without replacing an
						// earlier one, not once per DMC line.
						if (fspReadResult.matchedDmc) {
							usedFiles = true;
							usedAny = true;
							if (fspReadResult.wroteDmc && !fspReadResult.replacedDmc) {
								dbOutput.quantity++;
							}
						} else {
							unusedEntries.add(nextEntry.getName());
						}
					}
				} catch (IOException io2) {
					io2.printStackTrace();
					// A zip that fails while being read goes to the fail folder; it then no longer
					// exists, so the success move below is skipped.
					Files.move(fspFile, new File(failDir, fspFile.getName()));
				}
				zip.close();
				// Zips that gave nothing to this lot stay in the FSP folder for later lots. Used
				// zips go to the success folder, and their unused entries are first saved to a
				// residual zip in the FSP folder, where later calls will list it.
				if (usedFiles && fspFile.exists()) {
					if (!unusedEntries.isEmpty()) {
						copyResidualFiles(fspFile, unusedEntries, logWriter);
					}
					Files.move(fspFile, new File(successDir, fspFile.getName()));
				}
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
		if (usedAny) {
			createZipFile(tempDirF, outF);

			// Counts all entries except the header for the log row.
			int count = 0;
			try (ZipFile recountZip = new ZipFile(outF)) {
				Enumeration<? extends ZipEntry> entries = recountZip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry ze = entries.nextElement();
					if (!ze.getName().equals(headerName)) {
						count++;
					}
				}
			}

			File output = new File(lotOutDir, outName);

			logWriter.write(String.format("%20s%5s%50s%6d", lot.lotId, (lot.altSite == null) ? "" : lot.altSite, outName, count));
			logWriter.newLine();

			// A null result means the entry count check failed and the zip went to the fail
			// folder.
			File finalOutput = validateAndMoveZip(outF, output, logWriter);
			if (finalOutput != null) {
				dbOutput.generatedFile = finalOutput.getName();
				dbOutput.successful = true;
				dbOutput.createDate = new java.sql.Date(System.currentTimeMillis());
			} else {
				dbOutput.successful = false;
			}
		} else {
			System.out.println("No usable inputs found in current ET files");
			msgs.add("No usable inputs found in current ET files");
			outF.delete();
		}

		// Any DMC from the XML map that no FSP line matched makes the lot fail.
		if (lot.unseenDevices.isEmpty()) {
			return true;
		}
		System.err.format("Failed to find %d DMC entries in FSP files", lot.unseenDevices.size());
		System.err.println(lot.unseenDevices.stream().collect(Collectors.joining(",")));
		return false;
	}

	/**
	 * Writes every file of the folder as a top-level entry, copying 128 bytes at a time, and
	 * deletes each file once added, which leaves the folder empty.
	 */
	private void createZipFile(File dirToZip, File zipF) throws IOException {
		byte[] buffer = new byte[128];

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipF));
			ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (File f : dirToZip.listFiles()) {
				try (FileInputStream fis = new FileInputStream(f)) {
					zos.putNextEntry(new ZipEntry(f.getName()));
					int length;
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
				}
				f.delete();
			}
		}
	}

	/**
	 * Counts all entries, header included, against requiredFilesPerZip; with the default, a zip
	 * with one header and 1500 other entries has 1501 and passes. A passing zip moves to goodFile,
	 * a failing one to the fail folder under the same name, and the method returns the destination
	 * only on a pass.
	 */
	private File validateAndMoveZip(File outF, File goodFile, BufferedWriter logWriter) throws IOException {
		// check zip entry count
		boolean passed = true;
		try (ZipFile zf = new ZipFile(outF)) {
			Enumeration<? extends ZipEntry> zipEntries = zf.entries();
			Counter count = new Counter();
			while (zipEntries.hasMoreElements()) {
				zipEntries.nextElement();
				count.increment();
			}
			if ((int) count.getCount() != requiredFilesPerZip) {
				passed = false;
			}
		} catch (IOException io) {
			io.printStackTrace();
		}

		File destFile = goodFile;
		if (!passed) {
			destFile = new File(failDir, goodFile.getName());
		}

		if (!destFile.equals(outF)) {
			System.err.println("Move " + outF.getAbsolutePath() + " to " + destFile.getAbsolutePath());
			// A file already at the destination is deleted first, so it is replaced by the new
			// zip.
			if (destFile.exists()) {
				destFile.delete();
			}

			try {
				Files.move(outF, destFile);
			} catch (IOException io) {
				io.printStackTrace();
			}
		}

		return passed ? destFile : null;
	}

	/**
	 * Writes a residual zip next to fspFile with the header entries and the given unused entries,
	 * keeping entry times. Lines are copied one by one and end with the platform line separator.
	 */
	private void copyResidualFiles(File fspFile, Set<String> unusedFiles, BufferedWriter logWriter) throws IOException {
		// For example "A.zip" becomes "Aresidual.zip".
		File residual = new File(fspFile.getParentFile(), fspFile.getName().replace(".zip", "residual.zip"));

		System.out.println("copy " + unusedFiles.size() + " from " + fspFile.getName() + " to " + residual.getName());

		if (residual.exists()) {
			residual.delete();
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try (FileOutputStream fos = new FileOutputStream(residual);
			ZipOutputStream zipOut = new ZipOutputStream(fos);
			ZipFile zip = new ZipFile(fspFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry nextEntry = entries.nextElement();
				if (!nextEntry.getName().contains("header") && !unusedFiles.contains(nextEntry.getName())) {
					continue;
				}
				ZipEntry newZ = new ZipEntry(nextEntry.getName());
				newZ.setTime(nextEntry.getTime());
				newZ.setLastModifiedTime(nextEntry.getLastModifiedTime());

				zipOut.putNextEntry(newZ);

				try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(nextEntry)))) {
					while (reader.ready()) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						zipOut.write(line.getBytes());
						zipOut.write(System.lineSeparator().getBytes());
					}
				}
			}
		}
	}

	/**
	 * Copies header entries line by line into a temp file named after the entry's short name.
	 * Other lines are split on '|', and field 2 is the DMC; with four or more fields and a DMC of
	 * this lot, field 3 is set to the mfg number and a '|' is added, so "a|b|D1|c|e" with mfg M9
	 * becomes "a|b|D1|M9|e|". Several entries with the same short name append to one temp file.
	 */
	private FspReadResult readOneFsp(ZipEntry input, InputStream is, LotSubstrate lot,
		File zfs, Map<String, FileTime> foundDmcTimes, Map<String, String> dmcOutputNames,
		DateFormat df, String fspFileName) throws IOException {

		FspReadResult result = new FspReadResult();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			boolean header = input.getName().contains("header");
			String outputName = getShortName(input.getName());
			while (reader.ready()) {

				String line = reader.readLine();
				if (line == null) {
					break;
				}

				if (header) {
					addToFolderForZip(outputName, zfs, line.getBytes());
				} else {
					String[] fields = line.split("\\|");
					if (fields.length >= 4) {
						String dmc = fields[2];
						if (lot.dmcDevices.contains(dmc)) {
							result.matchedDmc = true;

							FileTime previousTime = foundDmcTimes.get(dmc);
							// An earlier copy from an entry at least as new wins, and this line is
							// dropped.
							if (previousTime != null && previousTime.compareTo(input.getLastModifiedTime()) >= 0) {
								String alreadyFoundMsg = String.format("already found dmc %s first %s second %s from %s\n",
									dmc, df.format(Date.from(previousTime.toInstant())), df.format(Date.from(input.getLastModifiedTime().toInstant())), fspFileName);
								System.err.println(alreadyFoundMsg);
								continue;
							} else if (previousTime != null) {
								result.replacedDmc = true;

								String oldOutputName = dmcOutputNames.get(dmc);
								// A newer copy deletes the whole temp file the old copy went to,
								// unless it is this entry's own file and this entry has already
								// written lines to it, which would erase them.
								if (oldOutputName != null && (!oldOutputName.equals(outputName) || !result.wroteDmc)) {
									new File(zfs, oldOutputName).delete();
								}

								String alreadyFoundMsg = String.format("replace already found dmc %s first %s with second %s size %d from %s\n",
									dmc, df.format(Date.from(previousTime.toInstant())), df.format(Date.from(input.getLastModifiedTime().toInstant())),
									input.getSize(), fspFileName);
								System.err.println(alreadyFoundMsg);
							}
							lot.unseenDevices.remove(dmc);

							fields[3] = lot.mfgNum;

							String outStr = Arrays.stream(fields).collect(Collectors.joining("|"));

							outStr += "|";

							result.wroteDmc = true;

							// Records the time and target file so a later copy of this DMC can be
							// compared and replaced.
							foundDmcTimes.put(dmc, input.getLastModifiedTime());
							dmcOutputNames.put(dmc, outputName);

							addToFolderForZip(outputName, zfs, outStr.getBytes());

						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Appends the bytes and a line separator to the named file in the folder, creating the folder
	 * and file as needed.
	 */
	private void addToFolderForZip(String name, File zfs, byte[] bytes) throws IOException {
		zfs.mkdirs();
		File dest = new File(zfs, name);
		System.err.println("add to folder for zip " + dest.getAbsolutePath());

		if (bytes != null) {

			java.nio.file.Files.write(dest.getAbsoluteFile().toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			java.nio.file.Files.write(dest.getAbsoluteFile().toPath(), System.lineSeparator().getBytes(), StandardOpenOption.APPEND);
		}
	}

	/**
	 * Keeps the text after the last '/', so "dir/sub/x.txt" gives "x.txt"; names without '/' are
	 * returned as they are.
	 */
	private String getShortName(String inputName) {
		if (inputName.indexOf("/") > -1) {
			return inputName.substring(inputName.lastIndexOf("/") + 1);
		} else {
			return inputName;
		}
	}

	/**
	 * Uses up the iterator and returns the first attribute whose QName string equals target, which
	 * for an attribute without a namespace is its local name; returns null if none matches.
	 */
	private String getAtt(Iterator<Attribute> attIter, String target) {
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			if (nv.getName().toString().equals(target)) {
				return nv.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns a new Device when both X and Y are present, otherwise null.
	 */
	private Device addDevice(Iterator<Attribute> attIter, LotSubstrate lot) {
		String x = null, y = null;

		Device device;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			if (nv.getName().toString().equals("Y")) {
				y = nv.getValue();
			} else if (nv.getName().toString().equals("X")) {
				x = nv.getValue();
			}
		}
		if (x != null && y != null) {
			device = new Device(x, y);
		} else {
			device = null;
		}

		return device;
	}

	private void writeTableRow(BufferedWriter writer, boolean header, String... args) throws IOException {
	}

	/**
	 * The cast is unchecked and T is inferred as RuntimeException at the call site, so checked
	 * exceptions pass without a throws clause; the method always throws and never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T) ex;
	}

	private static class FspReadResult {

		/**
		 * matchedDmc: a line's DMC belongs to the lot; wroteDmc: a line was written out;
		 * replacedDmc: an earlier copy of a DMC was replaced.
		 */
		boolean matchedDmc, wroteDmc, replacedDmc;

	}

	private static class LotSubstrate {
		/**
		 * dmcDevices holds all DMCs read from the XML map; unseenDevices holds those not yet found
		 * in FSP lines.
		 */
		private Set<String> dmcDevices = new HashSet<>();
		private Set<String> unseenDevices = new HashSet<>();
		private String lotId = null, po = null, substrateId = null, mfgNum = null, dlpNum = null;
		private String altSite = null;
		OutputRecord dbOutput = new OutputRecord();
	}

	/**
	 * Holds the DMC text read inside one Id element.
	 */
	private static class Device {
		String dmc;

		public Device(String x, String y) {
		}
	}

}

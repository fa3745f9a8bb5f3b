/*
 * Reads one STDF test data file, measures how much each parametric test's result changes from one
 * good part to the next on the same site (back-to-back, or BtB), checks configured tests against
 * expected codes, and decides whether the file passes. processFile loads thresholds and rules from
 * the config file or the database, then feeds records to processRecord. PTR results wait per head
 * and site until the part's PRR, MIR picks the rule set for the program or part type, and bin 1
 * PRRs turn the waiting results into per-site values. finish then computes ranges, flags parts and
 * scans for runs of failing parts; this must happen before writeFailureLotFile writes one sheet
 * per site and writeDbEntry stores a summary row. Counters, site results and the file outcome are
 * never reset, so one instance serves one file.
 */
package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.FTR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.ui.pro.XlsOutput;
import spry.util.ConfigFileReader;
import spry.util.ConfigRule;
import spry.util.NewOptionsManager;
import spry.util.TooManyErrorsException;

/**
 * Nothing in processFile clears partsSeen, bin1Count, allSiteResults or fileOutcome, so a second
 * file on the same instance would add to the first file's state.
 */
public class TadsStdfProcessor implements RecordUser {

	Logger logger = Logger.getLogger("spry.ext.carsem");
	/**
	 * PTR results for the part under test, keyed by head and site; each list is filled until that
	 * site's PRR arrives and is then cleared for the next part.
	 */
	private Table<Short, Short, List<TestResult>> pendingResults = HashBasedTable.create();
	/**
	 * A TreeMap, so finish and the spreadsheet visit sites in ascending site number.
	 */
	Map<Short, SiteResults> allSiteResults = Maps.newTreeMap();
	/**
	 * Default count of consecutive failing parts that fails the whole file; the config file or
	 * database may override it.
	 */
	private static final int DOUBLE_UNIT_STREAK = 5;

	private Program program = null;
	private FileOutcome fileOutcome = FileOutcome.Passed;
	/**
	 * Called for each bin 1 PRR with that part's queued results.
	 */
	private BiConsumer<List<TestResult>, PRR> prrProcessor = this::processResults;
	private Map<String, String> headerValues = Maps.newTreeMap();
	private Timestamp setupTime;
	DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
	private File configFile = null;
	/**
	 * Per-program or per-device filters from the config file, keyed by the rule's program, or its
	 * device when it has no program; merged into the active filters when an MIR arrives without a
	 * database connection.
	 */
	private Map<String, Multimap<Long, String>> programExcludedTests = null;
	private Map<String, Multimap<Long, String>> programIncludedTests = null;

	/**
	 * Active filters consulted by exclude(); a non-empty include set takes priority over the
	 * exclude set.
	 */
	private Multimap<Long, String> includedTests = null;
	private Multimap<Long, String> excludedTests = null;
	/**
	 * Rules for the current file, keyed by test number and test name, filled from the database or
	 * copied from allKeyRules by copyRules.
	 */
	private Table<Long, String, BtbTestFilterRule> currentTestRules = TreeBasedTable.create();
	private Table<Long, String, ConfiguredTest> currentConfiguredTests = TreeBasedTable.create();
	/**
	 * Every keyed rule from the config file, grouped by program or device name until the MIR names
	 * which keys apply.
	 */
	private Multimap<String, TestFilterRule> allKeyRules = TreeMultimap.create();
	/**
	 * A part fails an option when its share of flagged tests exceeds this fraction, e.g. 3 flagged
	 * of 4 gives 0.75 > 0.6.
	 */
	private double partExcessiveFlaggedPct = 0.6;
	/**
	 * A BtB value below this fraction of the site's BtB range for the test marks the result as
	 * flagged.
	 */
	private double btbRejectLevel = 0.05;
	private int consecutivePartNum = DOUBLE_UNIT_STREAK;
	/**
	 * Lets the first database BtB rule replace the default part count outright; later rules may
	 * only raise it.
	 */
	private boolean programConsecutivePartNumSet = false;
	private File input;
	private java.sql.Timestamp processStart;
	private int bin1Count = 0;
	private int partsSeen = 0;
	private boolean duplicatesSeen = false;
	/**
	 * Set once SQL Server cannot be reached and never set back to false; it picks the connection
	 * for every later query and the timestamp column type.
	 */
	private boolean useSqlite = false;
	private String dbStr;
	private Map<String, MultiOptionPart> multiOptionParts = null;
	private boolean useAdi = false;
	public static final String DEFAULT_CONFIG_TABLE = "tbl_defaultconfig";
	public static final String TEST_PROGRAM_TABLE = "tbl_testprogram";
	public static final String PART_TYPE_TABLE = "tbl_parttype";

	public TadsStdfProcessor(File configFile, String dbStr) {
		this.configFile = configFile;
		this.dbStr = dbStr;
		// dbStr may be null, in which case a Database line in the config file can supply the
		// connect string later.
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
	}

	public void processFile(DataFile df, InputStream is) throws IOException, TooManyErrorsException, InvalidKeyException {
		processStart = new Timestamp(System.currentTimeMillis());
		// Turned on only for the duration of the read and restored afterwards.
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
		
		input = df.getSourceFile();
		// Without a connect string, rules come from the config file through ruleReader, which may
		// itself set the connect string; getConnection is then called only to settle useSqlite and
		// create the tables, and its result is unused. With a connect string, only defaults are
		// read here and test rules are read when the MIR arrives.
		if (dbStr == null) {
			logger.info("Read config from file");
			ConfigFileReader.read(configFile, df.getSourceFile(), this::ruleReader);
			getConnection();
		} else {
			readConfigFromDb(getConnection());
		}

		StdfReader reader = new StdfReader();
		reader.addRecordUser(this);
		// Reset before reading so every bin 1 PRR of this file goes to processResults.
		prrProcessor = this::processResults;
		reader.readFile(is, df);
		NewOptionsManager.getInstance().restoreTransientOptions();
	}

	/**
	 * check sql server connection, if ok, return connection
	 * otherwise, return sqlite connection and set boolean variable.
	 *
	 * @return
	 */
	private Connection getConnection() {
		// Both a null connection and an exception fall back to the current connection, so callers
		// get a SQLite connection whenever SQL Server is unavailable.
		Connection conn = null;
		try {
			conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
			if (conn == null) {
				useSqlite = true;
			}
		} catch (Exception e) {
			logger.warning("Could not find Sql Server, use sqLite");
			useSqlite = true;
		}
		if (conn == null) {
			conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		}
		try {
			// Runs on every call; create failures are printed, not thrown, so a connection is
			// returned even when table setup fails.
			createTableIfNotExists(conn);
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return conn;
	}


	/**
	 * Inserts one summary row for the file; input is only set by processFile, which must have run
	 * first. The finally block closes the manager, so this should be the last database call.
	 */
	public void writeDbEntry(String outputName) {
		Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		try {
			try (Statement stmt = conn.createStatement()) {
				if (!useSqlite) {
					conn.setAutoCommit(true);
				}
				String insert = "insert into tads (lot_id,sub_lot,program_name, revision, tester, file_start_time,test_condition, remark, "
						+ "file_name, bin1_count, btb_range_config, part_pct_config,"
						+ "btb_failed, process_time, output_file_name, cust," + "duplicate) "
						+ "values(?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				try (PreparedStatement ins = conn.prepareStatement(insert)) {
					ins.setString(1, headerValues.get("LOTID"));
					ins.setString(2, headerValues.get("SUBLOTID"));
					ins.setString(3, headerValues.get("PROGRAM"));
					ins.setString(4, headerValues.get("PROGREV"));
					ins.setString(5, headerValues.get("TESTER"));
					ins.setTimestamp(6, setupTime);
					// Test condition, remark and customer are always written empty.
					ins.setString(7, "");
					ins.setString(8, "");
					ins.setString(9, input.getName());
					ins.setInt(10, bin1Count);
					ins.setDouble(11, btbRejectLevel);
					ins.setDouble(12, partExcessiveFlaggedPct);
					// The BtB failure column carries the file outcome description, so duplicate
					// serials or a failing streak both show here.
					ins.setString(13, fileOutcome.getDesc());
					ins.setTimestamp(14, processStart);
					ins.setString(15, outputName);
					ins.setString(16, "");
					ins.setString(17, duplicatesSeen ? "FAIL" : "PASS");
					ins.executeUpdate();
				}
			}
		} catch (java.sql.SQLException sql) {
			logger.warning(sql.toString());
			sql.printStackTrace();
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}

	/**
	 * Issues plain CREATE statements and relies on runCreate to swallow the error raised when a
	 * table already exists, so calling this on every connection is harmless.
	 */
	private void createTableIfNotExists(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			// The CRLF line breaks matter: the "--" text after btb_failed is an SQL line comment
			// that only ends at the following line break.
			String createTads = "create table tads(" + "lot_id varchar(255)," + "\r\n" + "sub_lot varchar(50),\r\n"
					+ "program_name varchar(100)," + "\r\n" + "revision varchar(100)," + "\r\n"
					+ "part_type varchar(100)," + "\r\n" + "tester varchar(100)," + "\r\n" + "file_start_time "
					+ (useSqlite ? "timestamp without time zone" : "datetime") + "," + "\r\n"
					+ "test_condition varchar(100)," + "\r\n" + "remark varchar(100)," + "\r\n"
					+ "file_name varchar(255)," + "\r\n" + "bin1_count int," + "\r\n"
					+ "btb_range_config numeric," + "\r\n" + "part_pct_config numeric," + "\r\n"
					+ "btb_failed varchar(20)," + "--1 == fail, 0==pass\r\n" + "process_time "
					+ (useSqlite ? "timestamp without time zone" : "datetime") + "," + "\r\n"
					+ "output_file_name varchar(255)," + "\r\n" + "cust varchar(20)," + "\r\n"
					+ "Buyoff_Remark varchar(8000)," + "\r\n" + "Buyoff_Status varchar(8000)," + "\r\n"
					+ "TADSFlag varchar(30)," + "\r\n" + "duplicate varchar(30)" + "\r\n" + ")";
			runCreate(st, createTads);
			runCreate(st, "create table " + DEFAULT_CONFIG_TABLE + " (part_pct float,btb_reject_level float,consecutive_part_num integer)");
			runCreate(st,
					"create table " + TEST_PROGRAM_TABLE + "(" + "program_name varchar(50)," + "test_number bigint, " + "test_name varchar(255), "
							+ "btb_reject_level float, " + "consecutive_part_num integer, " + "is_exclude integer," + "fresh integer, "
							+ "known_good integer, " + "option2 integer" + ")");
			runCreate(st,
					"create table " + PART_TYPE_TABLE + "(" + "part_type varchar(50)," + "test_number bigint, " + "test_name varchar(255), "
							+ "btb_reject_level float, " + "consecutive_part_num integer, " + "is_exclude integer," + "fresh integer, "
							+ "known_good integer, " + "option2 integer" + ")");
		}
	}

	/**
	 * Error code 2714 is the SQL Server code for an object that already exists; it and code 0 are
	 * dropped silently, any other failure is logged, and none is rethrown.
	 */
	private void runCreate(Statement st, String create) {
		try {
			st.executeUpdate(create);
		} catch (SQLException se) {
			if (se.getErrorCode() != 2714 && se.getErrorCode() != 0) {
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
			}
		}
	}

	/**
	 * Creates the list on first use; the same list object is reused for every part on that head
	 * and site.
	 */
	private List<TestResult> getPendingResultsList(short head, short site) {
		List<TestResult> results = pendingResults.get(head, site);
		if (results == null) {
			results = Lists.newArrayList();
			pendingResults.put(head, site, results);
		}
		return results;
	}

	/**
	 * Before any MIR a blank program is used; a null result means the test is not known yet and
	 * the caller adds it.
	 */
	private Test getTest(long testNumber, String testName, Class<?> expectedTestClass) {
		if (program == null) {
			program = Program.getProgram("", "");
		}
		return program.getTestList().getTest(testNumber, testName, expectedTestClass, null);
	}

	public FileOutcome getFileOutcome() {
		return fileOutcome;
	}

	/**
	 * With a non-empty include set, only the exact number and name pairs listed pass and the
	 * exclude set is never consulted; for example, with only 100/"VDD" included, 200/"IDD" is
	 * dropped even if no exclude rule names it.
	 */
	private boolean exclude(Test test) {
		if (includedTests != null && !includedTests.isEmpty()) {
			if (includedTests.containsEntry(test.getNumber(), test.getName())) {
				return false;
			}
			return true;
		}

		if (excludedTests != null) {
			if (excludedTests.containsEntry(test.getNumber(), test.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof PTR) {
			PTR ptr = (PTR) record;

			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class);
			// program is non-null here because getTest creates a blank one if no MIR has arrived.
			if (test == null) {
				test = new ParametricTest(ptr);
				program.getTestList().addTest(test);
			}

			if (!exclude(test)) {
				ptr.setTest(test);
				getPendingResultsList(ptr.getHead_num(), ptr.getSite_num()).add(ptr);
			} else
				System.out.println("exclude " + test);
		} else if (record instanceof FTR) {

		} else if (record instanceof MPR) {

		} else if (record instanceof PRR) {

			PRR prr = (PRR) record;
			// Counts every PRR whatever its bin, so a missing part id becomes that part's ordinal
			// in the file.
			partsSeen++;
			List<TestResult> results = getPendingResultsList(prr.getHead_num(), prr.getSite_num());
			if (prr.getPart_id() == null) {
				prr.setPart_id(Integer.toString(partsSeen));
			}
			// Only hard bin 1 parts go into BtB analysis; other parts just make sure their site
			// exists so it still gets a sheet.
			if (prr.getHard_bin() == 1 && prr.getPart_id() != null) {
				prrProcessor.accept(results, prr);
				bin1Count++;
			} else {
				this.getOrMakeSiteResults(prr.getSite_num());
			}
			// Cleared for every PRR, so results of a rejected part never leak into the next part
			// on the site.
			results.clear();

		} else if (record instanceof MIR) {
			MIR mir = (MIR) record;
			headerValues.put("LOTID", mir.getLot_id());
			headerValues.put("SUBLOTID", mir.getSblot_id());
			program = Program.getProgram(mir.getJob_nam(), mir.getJob_rev());
			headerValues.put("PROGRAM", mir.getJob_nam());
			headerValues.put("PROGREV", mir.getJob_rev());
			headerValues.put("TESTER", mir.getNode_nam());
			setupTime = new Timestamp(mir.getSetupDate().getTime());
			headerValues.put("OPERATOR", mir.getOper_nam());
			String usePartStr = getPartStr(mir);
			// With any connection, the active filters are rebuilt from fresh multimaps and the
			// file-based program rules below are never reached, since both branches end in return.
			Connection conn = getConnection();
			if (conn != null) {
				includedTests = TreeMultimap.create();
				excludedTests = TreeMultimap.create();
				boolean foundConfig = false;
				String progSubSet = mir.getJob_nam();
				// Tries the full job name, then keeps dropping the leading segment up to the first
				// underscore until a program row matches; e.g. "A_B_C" tries "A_B_C", "B_C", then
				// "C".
				while (!foundConfig) {
					foundConfig = readProgramConfigFromDb(progSubSet);
					if (foundConfig) {
						logger.info("Use program-based " + progSubSet);
						usePartStr = progSubSet;
					} else {
						logger.info("Rejected program-based " + progSubSet);
					}
					int undIndex = progSubSet.indexOf("_");
					if (undIndex == -1 || undIndex + 1 == progSubSet.length()) {
						break;
					}
					progSubSet = progSubSet.substring(undIndex + 1);
				}
				// Second pass over growing runs of segments that skip the first one, e.g.
				// "A_B_C_D" tries "B", "B_C", then "B_C_D"; names with fewer than three segments
				// skip it.
				if (!foundConfig) {
					String[] parts = mir.getJob_nam().split("_");
					if (parts.length >= 3) {
						List<String> substrs = new ArrayList<>();
						for (int i=1;i<parts.length; i++) {
							substrs.add(parts[i]);
							String tryStr = substrs.stream().collect(Collectors.joining("_"));
							foundConfig = readProgramConfigFromDb(tryStr);
							if (foundConfig) {
								logger.info("Use program-based " + tryStr);
								usePartStr = tryStr;
								break;
							} else {
								logger.info("Rejected " + tryStr);
							}

						}
					}
				}
				logger.info("foundConfig " + foundConfig + ", usePartStr " + usePartStr + " afer program name checks");
				// Falls back to the part table keyed by the MIR part type, or the second job-name
				// segment when useAdi is set.
				if (!foundConfig) {
					foundConfig = readPartConfigFromDb(usePartStr);
				}
				// Last fallback uses part-type segments two to four, e.g. "W_X_Y_Z_V" tries
				// "X_Y_Z".
				if (!foundConfig && mir.getPart_typ() != null) {
					String[] parts = mir.getPart_typ().split("_");
					if (parts.length >= 3) {
						List<String> substrs = new ArrayList<>();
						for (int i=1; i<=3 && i<parts.length; i++) {
							substrs.add(parts[i]);
						}
						String tryStr = substrs.stream().collect(Collectors.joining("_"));
						foundConfig = readPartConfigFromDb(tryStr);
						if (foundConfig) {
							logger.info("Use part-based " + tryStr);
							usePartStr = tryStr;
						} else {
							logger.info("Rejected part-based " + tryStr);
						}
					}
					return;
				}
				logger.info("Use " + usePartStr);
				return;
			}
			// No connection: merge file rules keyed by the job name and by the part string into
			// the active filters.
			if (programIncludedTests != null) {
				if (includedTests == null) {
					includedTests = TreeMultimap.create();
				}
				Multimap<Long, String> progT = mir.getJob_nam() == null ? null : programIncludedTests.get(mir.getJob_nam());
				if (progT != null) {
					includedTests.putAll(progT);
				}
				Multimap<Long, String> partT = usePartStr == null ? null : programIncludedTests.get(usePartStr);
				if (partT != null) {
					includedTests.putAll(partT);
				}

			}
			if (programExcludedTests != null) {
				if (excludedTests == null) {
					excludedTests = TreeMultimap.create();
				}

				if (mir.getJob_nam() != null) {
					Multimap<Long, String> entries = programExcludedTests.get(mir.getJob_nam());
					if (entries != null)
						excludedTests.putAll(entries);
				}

				if (usePartStr != null) {
					Multimap<Long, String> entries = programExcludedTests.get(usePartStr);
					if (entries != null) {
						excludedTests.putAll(entries);
					}
				}
			}
			usePartStr = getPartStr(mir);
			// Program rules are copied first, so a part rule with the same test number and name
			// replaces it in the current tables.
			copyRules(mir.getJob_nam());
			copyRules(usePartStr);
		} else if (record instanceof SDR) {
			SDR sdr = (SDR) record;
			headerValues.put("LOAD_BOARD", sdr.getLoad_id());
		}
	}

	/**
	 * Returns the MIR part type, unless useAdi is set and the job name has at least two segments,
	 * in which case the second segment is used; e.g. "P_DEV_X" gives "DEV".
	 */
	private String getPartStr(MIR mir) {
		String usePartStr = mir.getPart_typ();
		if (useAdi) {
			String[] progParts = mir.getJob_nam().split("_");
			if (progParts.length >= 2) {
				usePartStr = progParts[1];
			}
		}
		return usePartStr;
	}

	/**
	 * Empty or null keys copy nothing; BtB rules and configured tests go into separate tables, and
	 * other rule types are skipped.
	 */
	private void copyRules(String key) {
		if (key == null || key.isEmpty()) {
			return;
		}
		for (TestFilterRule rule : allKeyRules.get(key)) {
			if (rule instanceof BtbTestFilterRule) {
				currentTestRules.put(rule.getTestNumber(), rule.getTestName(), (BtbTestFilterRule)rule);
			} else if (rule instanceof ConfiguredTest) {
				currentConfiguredTests.put(rule.getTestNumber(), rule.getTestName(), (ConfiguredTest) rule);
			}
		}
	}

	boolean randomTestsChosen = false;

	/**
	 * Records one bin 1 part: its results become BtB values or checks against expected codes in
	 * the part's site. With no results, no site entry or part is added.
	 */
	private void processResults(List<TestResult> results, PRR prr) {
		String partId = prr.getId();
		Short site = prr.getSite_num();

		SiteResults sr = null;
		PartResult partResult = null;
		if (results != null && !results.isEmpty()) {
			sr = getOrMakeSiteResults(site);
			partResult = sr.partResults.get(partId);
			// A second part with the same id on a site marks that part as a duplicate, fails it
			// and fails the file.
			if (partResult == null) {
				partResult = new PartResult();
				sr.partResults.put(partId, partResult);
			} else {
				partResult.duplicateSerial = true;
				partResult.overallPass = Boolean.FALSE;
				duplicatesSeen = true;
				notifyDoubleUnit();
			}
			sr.addSitePart(partId);
		}

		TestResult prevResult;
		for (TestResult tr : results) {
			if (useTest(tr.getTest())) {
				ConfiguredTest ct = currentConfiguredTests.get(tr.getTest().getNumber(), tr.getTest().getName());
				sr.addTestIfNew(tr.getTest());
				// A non-PV configured test compares the truncated result with an expected code:
				// retested parts against the known good code, others against the fresh code. E.g.
				// fresh code 3 and result 3.7 give 3, so not flagged. These results skip BtB
				// entirely.
				if (ct != null && !ct.isPv()) {
					B2bResult res = new B2bResult(tr.getResultValue());
					if (prr.isRetestedPart()) {
						if (ct.getKnownGoodUnit() == null) {
							res.flagged = true;
						} else if (ct.getKnownGoodUnit().intValue() != (int) tr.getResultValue()) {
							res.flagged = true;
						}
					} else {
						if (ct.getFreshUnit().intValue() != (int) tr.getResultValue()) {
							res.flagged = true;
						}
					}
					sr.addB2bValue(tr.getTest(), partId, res);
					continue;
				}
				// Any other parametric test gets its BtB value against the previous bin 1 result
				// of the same test on this site.
				prevResult = this.getPrevResult(site, tr);
				sr.addB2bValue(tr.getTest(), partId, new B2bResult(this.makeBtB(tr, prevResult), tr.getResultValue()));
			}
		}

	}

	private boolean useTest(Test test) {
		if (test.isParametric())
			return true;
		return false;
	}

	@Override
	public void finish() {
		for (Short site : allSiteResults.keySet()) {
			try {
				SiteResults sr = allSiteResults.get(site);
				if (sr != null) {
					finishSite(sr);
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}

	}

	/**
	 * Works per test on the site: configured non-PV tests set part pass or fail from their codes,
	 * other tests are flagged by relative BtB size, and then the site's parts are scanned for runs
	 * of failing parts.
	 */
	private void finishSite(SiteResults sr) throws IOException {
		for (Test test : sr.getTests()) {
			Map<String, B2bResult> row = sr.getTestResults(test);
			if (row == null) {
				continue;
			}
			ConfiguredTest ct = currentConfiguredTests.get(test.getNumber(), test.getName());
			if (ct != null && !ct.isPv()) {
				row.entrySet().stream().forEach(entry -> {
					B2bResult b2br = entry.getValue();
					PartResult totalFlagged = sr.partResults.get(entry.getKey());
					if (totalFlagged == null) {
						totalFlagged = new PartResult();
						sr.partResults.put(entry.getKey(), totalFlagged);
					}
					// A result equal to the fresh code passes the part for option 1 and overall
					// unless it is a duplicate; anything else fails it overall, and a match to the
					// known good code also marks a double unit.
					if (ct.getFreshUnit() != null && ct.getFreshUnit().intValue() == (int) b2br.result) {
						totalFlagged.opt1Passed = Boolean.TRUE;
						if (!totalFlagged.duplicateSerial) {
							totalFlagged.overallPass = Boolean.TRUE;
						}
					} else {
						if (ct.getKnownGoodUnit() != null && ct.getKnownGoodUnit().intValue() == (int) b2br.result) {
							sr.setTestHasDoubleUnit(test);
							b2br.flagged = true;
							totalFlagged.opt1Passed = Boolean.FALSE;
						}
						totalFlagged.tested++;
						if (b2br.flagged) {
							totalFlagged.flagged++;
						}
						totalFlagged.overallPass = Boolean.FALSE;
					}
				});
				continue;
			} else {
				// Float.MIN_VALUE is the smallest positive float, so the high value starts just
				// above zero; NaN values from each site's first result are left out of the range.
				float[] lowHigh = new float[2];
				lowHigh[1] = Float.MIN_VALUE;
				lowHigh[0] = Float.MAX_VALUE;
				row.values().stream().forEach(d -> {
					if (Float.isNaN(d.b2b)) {
						return;
					}
					if (lowHigh[1] < d.b2b) {
						lowHigh[1] = d.b2b;
					}
					if (lowHigh[0] > d.b2b) {
						lowHigh[0] = d.b2b;
					}
				});

				float range = lowHigh[1] - lowHigh[0];
				float[] ranges = new float[3];
				ranges[0] = range;
				ranges[1] = lowHigh[0];
				ranges[2] = lowHigh[1];
				// Stored as range, low, high for the spreadsheet.
				sr.testRanges.put(test, ranges);

				row.entrySet().stream().forEach(entry -> {
					B2bResult b2br = entry.getValue();
					// E.g. range 2.0 and BtB 0.05 gives 0.025, which is flagged against a level of
					// 0.05; a NaN BtB, or 0 over a zero range, compares false and is never
					// flagged.
					double pct = b2br.b2b / range;
					b2br.flagged = pct < sr.getRejectLevel(test);
					sr.setTestHasDoubleUnit(test);
					PartResult partResult = sr.partResults.get(entry.getKey());
					if (partResult == null) {
						partResult = new PartResult();
						sr.partResults.put(entry.getKey(), partResult);
					}
					// A non-null configured test here is a PV test and counts toward option 2;
					// tests without configuration count toward option 3, and each pass flag is
					// recomputed as the counts grow.
					if (ct != null) {
						partResult.opt2Tested++;
						if (b2br.flagged) {
							partResult.opt2Flagged++;
						}
						partResult.opt2Passed = ((1.0 * partResult.opt2Flagged) / partResult.opt2Tested) > partExcessiveFlaggedPct
								? Boolean.FALSE
								: Boolean.TRUE;
					} else {
						partResult.opt3Tested++;
						if (b2br.flagged) {
							partResult.opt3Flagged++;
						}
						partResult.opt3Passed = ((1.0 * partResult.opt3Flagged) / partResult.opt3Tested) > partExcessiveFlaggedPct
								? Boolean.FALSE
								: Boolean.TRUE;
					}
				});
			}
		}

		// Consecutive failing parts build the streak and any part that does not fail overall
		// clears it; parts without a result are skipped and leave the streak intact.
		List<PartResult> doubleUnitStreak = Lists.newArrayList();
		for (String part : sr.getSiteParts()) {
			PartResult partResult = sr.partResults.get(part);
			if (partResult != null) {
				if (partResult.isOverallFail()) {
					doubleUnitStreak.add(partResult);
					testForDoubleUnitStreak(doubleUnitStreak, partResult);
				} else {
					doubleUnitStreak.clear();
				}
			}
		}
	}

	/**
	 * Once the streak of failing parts reaches consecutivePartNum, fail the file
	 * and mark every part of the streak as a double unit.
	 * 
	 * @param doubleUnitStreak
	 */
	private void testForDoubleUnitStreak(List<PartResult> doubleUnitStreak, PartResult pr) {
		// Runs after each failing part, so with a limit of 5 the fifth consecutive failure fails
		// the file and every longer run re-marks all of its parts.
		if (doubleUnitStreak.size() >= consecutivePartNum) {
			notifyDoubleUnit();
			if (doubleUnitStreak.size() >= consecutivePartNum) {
				for (PartResult streakPr : doubleUnitStreak) {
					streakPr.doubleUnit = true;
				}
			}
		}

	}

	/**
	 * Marks the file outcome as failed.
	 */
	private void notifyDoubleUnit() {
		// Nothing in this class sets the outcome back to Passed.
		this.fileOutcome = FileOutcome.Failed;
	}

	/**
	 * set partExcessiveFlaggedPct
	 * if given value is null, the current value is kept.
	 *
	 * @param value
	 */
	private void setPartExcessiveFlaggedPct(Double value) {
		if (value != null) {
			partExcessiveFlaggedPct = value.doubleValue();
		}
	}

	private double makeBtB(TestResult result, TestResult prevResult) {
		// The first result of a test on a site has nothing to compare with and yields NaN, which
		// finishSite leaves out of the range.
		if (prevResult == null)
			return Double.NaN;

		// With limits symmetric about zero, magnitudes are compared; e.g. limits of plus and minus
		// 1 with 0.8 then -0.7 give 0.1 instead of 1.5.
		if (result.getTest().getHighLimit() != null && result.getTest().getLowLimit() != null
				&& result.getTest().getHighLimit().floatValue() + result.getTest().getLowLimit().floatValue() == 0.0F) {
			return Math.abs(Math.abs(result.getResultValue()) - Math.abs(prevResult.getResultValue()));
		}
		return Math.abs(result.getResultValue() - prevResult.getResultValue());
	}

	/**
	 * Returns the stored result for this test on the site and stores the new one in its place, so
	 * results must arrive in part order; only bin 1 results enter this chain.
	 */
	private TestResult getPrevResult(Short site, TestResult newResult) {

		TestResult prevResult = null;
		SiteResults siteResults = getOrMakeSiteResults(site);
		prevResult = siteResults.prevResult.get(newResult.getTest());
		siteResults.prevResult.put(newResult.getTest(), newResult);
		return prevResult;
	}

	public SiteResults getOrMakeSiteResults(Short site) {
		SiteResults siteResults = allSiteResults.get(site);
		if (siteResults == null) {
			// btbRejectLevel is passed by value, so a level read after a site's first part does
			// not reach that site.
			siteResults = new SiteResults(site, btbRejectLevel, currentTestRules);
			allSiteResults.put(site, siteResults);
		}
		return siteResults;
	}

	/**
	 * Replaces any existing file and writes one sheet per site, each told whether the file failed.
	 */
	public void writeFailureLotFile(File name) throws IOException {

		if (name.exists()) {
			name.delete();
		}
		BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(name));

		XlsOutput xls = new XlsOutput();
		xls.setOutputStream(outputStr);

		for (Map.Entry<Short, SiteResults> entry : allSiteResults.entrySet()) {
			BtBTableModel model = new BtBTableModel(entry.getValue(), headerValues, fileOutcome == FileOutcome.Failed,
					currentTestRules, currentConfiguredTests);
			xls.setFormatSource(model);
			xls.outputData(model, "Site " + entry.getKey().toString());
		}
		xls.finish(name);
	}

	/**
	 * Read rules for select part type and store them in this processor
	 *
	 * @param part
	 * @return a boolean indicates if we found rules for this part
	 */
	private boolean readPartConfigFromDb(String part) {
		// Needs includedTests and excludedTests to be non-null, which the MIR branch ensures. On
		// an SQLException the result is false, although rows read before the error stay in the
		// rule tables.
		if (part == null || part.isEmpty()) {
			return false;
		}
		java.sql.Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude, fresh, known_good, option2  from "
				+ PART_TYPE_TABLE + " where " + "part_type = ?";
		logger.info(query);
		boolean foundRules = false;
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, part);
			try (java.sql.ResultSet rs = st.executeQuery()) {

				foundRules = readTestRulesFromResultSet(rs);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
		logger.info("Found rules is " + foundRules);
		return foundRules;
	}

	/**
	 * Read rules for select program and store them in this processor
	 *
	 * @param program
	 * @return a boolean indicates if we found rules for this program
	 */
	private boolean readProgramConfigFromDb(String program) {
		if (program == null || program.isEmpty()) {
			return false;
		}

		// Same lookup as the part table but keyed by program name; a name with no rows leaves
		// every filter unchanged.
		java.sql.Connection conn = useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection()
				: DatabaseConnectionManager.getInstance().getSqlServerConnection();
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude, fresh, known_good, option2  from "
				+ TEST_PROGRAM_TABLE + " where " + "program_name = ?";
		logger.info(query);
		boolean foundRules = false;
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, program);
			try (java.sql.ResultSet rs = st.executeQuery()) {
				foundRules = readTestRulesFromResultSet(rs);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
		logger.info("Found rules is " + foundRules);
		return foundRules;
	}

	/**
	 * Columns in order: test number, name, BtB reject level, consecutive part count, exclude flag,
	 * fresh code, known good code, option 2. Returns true once any row is read.
	 */
	private boolean readTestRulesFromResultSet(java.sql.ResultSet rs)
			throws SQLException {
		boolean foundRules = false;
		while (rs.next()) {
			foundRules = true;
			int fresh = rs.getInt(6);
			// wasNull reports only on the column read last, so each check has to follow its own
			// get.
			boolean freshWasNull = rs.wasNull();
			int knownGood;
			int option2 = rs.getInt(8);
			boolean opt2WasNull = rs.wasNull();
			// An option 2 value of 0 counts as absent.
			if (!opt2WasNull && option2 == 0) {
				opt2WasNull = true;
			}
			TestFilterRule r = null;
			BtbTestFilterRule rule = null;
			// With neither a fresh code nor option 2, the row is a plain BtB rule; otherwise it is
			// a configured test, e.g. fresh 2, option 2 of 0 and known good null give a non-PV
			// test with no known good code.
			if (freshWasNull && opt2WasNull) {
				// This will be a btb rule.
				rule = new BtbTestFilterRule();
				r = rule;
				rule.actualBtbRejectLevel = rs.getDouble(3);
				if (rs.wasNull()) {
					rule.actualBtbRejectLevel = null;
				}
				rule.actualConsecutivePartNum = rs.getInt(4);
				if (rs.wasNull()) {
					rule.actualConsecutivePartNum = null;
				} else {
					// The first database rule always replaces the default part count, and later
					// ones only raise it, so the largest value wins.
					if (rule.actualConsecutivePartNum.intValue() > this.consecutivePartNum || !this.programConsecutivePartNumSet) {
						this.consecutivePartNum = rule.actualConsecutivePartNum.intValue();
						programConsecutivePartNumSet = true;
					}
				}
				int exclude = rs.getInt(5);
				if (!rs.wasNull() && exclude != 0) {
					rule.isExclude = true;
				} else {
					rule.isExclude = false;
				}
			} else {
				// a pv rule.
				ConfiguredTest ct = new ConfiguredTest();
				if (!opt2WasNull) {
					ct.setPv(true);
				} else {
					ct.setPv(false);
					ct.setFreshUnit(fresh);
					knownGood = rs.getInt(7);
					if (rs.wasNull()) {
						ct.setKnownGoodUnit(null);
					} else {
						ct.setKnownGoodUnit(knownGood);
					}
				}
				r = ct;
			}
			r.setTestNumber(rs.getLong(1));
			r.setTestName(rs.getString(2));
			if (rule != null) {
				// Every non-excluded BtB row joins the include set, and once that set is non-empty
				// exclude() admits only listed tests.
				if (rule.isExclude) {
					excludedTests.put(rule.getTestNumber(), rule.getTestName());
				} else {
					includedTests.put(rule.getTestNumber(), rule.getTestName());
				}
				currentTestRules.put(r.getTestNumber(), r.getTestName(), (BtbTestFilterRule) rule);
			} else if (r instanceof ConfiguredTest) {
				currentConfiguredTests.put(r.getTestNumber(), r.getTestName(), (ConfiguredTest) r);
			}
			if (r instanceof ConfiguredTest) {
				ConfiguredTest ct = (ConfiguredTest) r;
				logger.info(String.format("Read new form test %d %s pv %s fresh unit %s known good %s",
						r.getTestNumber(), r.getTestName(), ct.isPv(), ct.getFreshUnit(), ct.getKnownGoodUnit()));
			} else {
				logger.info(String.format("Read old form test %d %s", r.getTestNumber(), r.getTestName()));
			}
		}
		return foundRules;
	}


	public boolean isUseAdi() {
		return useAdi;
	}

	public void setUseAdi(boolean useAdi) {
		this.useAdi = useAdi;
	}

	/**
	 * Reads every default row; later rows override earlier ones and null columns keep the current
	 * value.
	 */
	private void readConfigFromDb(java.sql.Connection conn) {
		// read default rules for part.
		logger.info("Read default config from db");
		try (java.sql.Statement st = conn.createStatement()) {
			String query = "select part_pct, btb_reject_level, consecutive_part_num from " + DEFAULT_CONFIG_TABLE;
			try (java.sql.ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					double partPct = rs.getDouble(1);
					if (!rs.wasNull()) {
						this.setPartExcessiveFlaggedPct(partPct);
					}
					double btbRejectLevel = rs.getDouble(2);
					if (!rs.wasNull()) {
						this.btbRejectLevel = btbRejectLevel;
					}
					int consecutivePartNum = rs.getInt(3);
					if (!rs.wasNull()) {
						this.consecutivePartNum = consecutivePartNum;
						logger.info("Read from db consecutive part num " + consecutivePartNum);
					}
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes lines of the form KEY===JSON, optionally wrapped in quotes with inner quotes doubled,
	 * so a leading quote on the key and a trailing one on the value are removed and "" becomes ".
	 * Comments, blank lines and lines that do not split into exactly two parts are ignored, and
	 * null is always returned.
	 */
	private ConfigRule ruleReader(String line, File df) {
		if (line.startsWith("--") || line.isEmpty()) {
			return null;
		}
		// The connect string may hold credentials, so it is not echoed.
		if (!line.replace("\"", "").startsWith("Database===")) {
			System.err.println(line);
		}
		String[] parts = line.split("===");
		if (parts.length == 2) {
			if (parts[0].startsWith("\"")) {
				parts[0] = parts[0].substring(1);
			}
			if (parts[1].endsWith("\"")) {
				parts[1] = parts[1].substring(0, parts[1].length() - 1);
			}
			parts[1] = parts[1].replaceAll("\"\"", "\"");
			Gson gson = new Gson();
			BtbTestFilterRule rule = null;
			// A rule with a program, or else a device, is stored under that key until an MIR
			// selects it; a rule with neither joins the global include set at once. A malformed
			// IncludeTest JSON is not caught here.
			if (parts[0].equals("IncludeTest")) {
				rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
				rule.isExclude = false;
				rule.compile();
				String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
				if (key == null) {
					if (includedTests == null) {
						includedTests = TreeMultimap.create();
					}
					includedTests.put(rule.getTestNumber(), rule.getTestName());
				} else {
					if (programIncludedTests == null) {
						programIncludedTests = new TreeMap<>();
					}
					Multimap<Long, String> programIncludes = programIncludedTests.computeIfAbsent(key, r -> TreeMultimap.create());
					programIncludes.put(rule.getTestNumber(), rule.getTestName());
					allKeyRules.put(key, rule);
				}
				// A consecutive part count on any include or exclude rule replaces the global
				// value, so the last one read wins.
				if (rule.actualConsecutivePartNum != null) {
					this.consecutivePartNum = rule.actualConsecutivePartNum.intValue();
					logger.info("Read from file consecutive part num " + this.consecutivePartNum);
				}
			} else if (parts[0].equals("ExcludeTest")) {
				try {
					rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
					rule.isExclude = true;
					rule.compile();
					String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
					if (key == null) {
						if (excludedTests == null) {
							excludedTests = TreeMultimap.create();
						}
						excludedTests.put(rule.getTestNumber(), rule.getTestName());
					} else {
						if (programExcludedTests == null) {
							programExcludedTests = new TreeMap<>();
						}
						Multimap<Long, String> programExcludes = programExcludedTests.computeIfAbsent(key, r -> TreeMultimap.create());
						programExcludes.put(rule.getTestNumber(), rule.getTestName());
						allKeyRules.put(key, rule);
					}
					if (rule.actualConsecutivePartNum != null) {
						this.consecutivePartNum = rule.actualConsecutivePartNum.intValue();
					}
				} catch (JsonSyntaxException jse) {
					System.err.format("Could not parse rule %s\n", parts[1]);
				}
			} else if (parts[0].equals("FailureFlags")) {
				// Only fields present in the JSON change the current thresholds.
				FailureFlags ff = gson.fromJson(parts[1], FailureFlags.class);
				if (ff.partPct != null) {
					this.setPartExcessiveFlaggedPct(ff.partPct.doubleValue());
				}
				if (ff.btbRejectLevel != null) {
					this.btbRejectLevel = ff.btbRejectLevel;
				}
				if (ff.consecutivePartNum != null) {
					this.consecutivePartNum = ff.consecutivePartNum;
				}
			} else if (parts[0].equals("Database")) {
				DatabaseConnectionManager.getInstance().setSqlServerConnectString(parts[1]);
			} else if (parts[0].equals("part")) {
				MultiOptionPart mop = gson.fromJson(parts[1], MultiOptionPart.class);
				if (multiOptionParts == null) {
					multiOptionParts = new TreeMap<>();
				} else {
					// Currently throw away old record.
					MultiOptionPart part = multiOptionParts.get(mop.device);
				}
				// A later line for the same device replaces the stored part, but its tests are
				// added to allKeyRules alongside the earlier ones.
				multiOptionParts.put(mop.device, mop);
				for (TestFilterRule nextTest : mop.tests) {
					allKeyRules.put(mop.device, nextTest);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Gson target for FailureFlags lines; fields are boxed so a missing field stays null and
	 * leaves the current value alone.
	 */
	private static class FailureFlags implements ConfigRule {
		Double partPct;
		Double btbRejectLevel;
		Integer consecutivePartNum;
	}

}

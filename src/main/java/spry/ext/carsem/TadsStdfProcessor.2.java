/*
 * Reads an STDF stream record by record and buffers each head and site's parametric results until
 * that part's PRR arrives. For hard-bin-1 parts it then stores one B2bResult per test in a
 * per-site SiteResults. Include and exclude sets, thresholds and per-test rules come from a config
 * file or from database tables, chosen by the MIR's job name and part type through several
 * name-stripping fallbacks. Calls must run in order: processFile drives processRecord through
 * StdfReader, then finish turns stored values into flags, part verdicts and failing streaks, and
 * only then do writeFailureLotFile and writeDbEntry export the results. fileOutcome starts as
 * Passed and can only move to Failed, through notifyDoubleUnit.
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
 * Nothing resets the counters, per-site results or rule tables between processFile calls, so
 * everything accumulates across all files fed to one instance.
 */
public class TadsStdfProcessor implements RecordUser {
	Logger logger = Logger.getLogger("spry.ext.carsem");

	/**
	 * PTR results waiting for their part's PRR, keyed by head then site; each list is cleared
	 * rather than removed once its PRR is handled.
	 */
	private Table<Short,Short,List<TestResult>> pendingResults = HashBasedTable.create();
	
	/**
	 * Tree map, so sites come out in ascending number order, which fixes the order of sites in
	 * finish and of the sheets in writeFailureLotFile.
	 */
	Map<Short,SiteResults> allSiteResults = Maps.newTreeMap();

	private static final int DOUBLE_UNIT_STREAK = 5;

	private Program program = null;

	private FileOutcome fileOutcome = FileOutcome.Passed;
	
	/**
	 * Receives each hard-bin-1 part with its pending results; processFile sets it back to
	 * processResults before every read.
	 */
	private BiConsumer<List<TestResult>,PRR> prrProcessor = this::processResults;

	/**
	 * Header fields from the MIR (LOTID, SUBLOTID, PROGRAM, PROGREV, TESTER, OPERATOR) and the SDR
	 * (LOAD_BOARD); writeDbEntry and the sheet models look them up by these keys.
	 */
	private Map<String,String> headerValues = Maps.newTreeMap();

	private Timestamp setupTime;

	DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

	private File configFile = null;

	// program name based rules read here
	private Map<String,Multimap<Long,String>> programExcludedTests = null;

	/**
	 * Keyed like the excluded map above, by the rule's program or else its device; filled only
	 * from the config file and merged into includedTests when an MIR arrives without a connection.
	 */
	private Map<String,Multimap<Long,String>> programIncludedTests = null;

	// these are included and excluded in the current program
	private Multimap<Long,String> includedTests = null;

	/**
	 * Together with includedTests, holds the (test number, test name) pairs in force for the
	 * current program. exclude() reads both, and readTestRulesFromResultSet adds to both, so both
	 * must be non-null before any database rule is read.
	 */
	private Multimap<Long,String> excludedTests = null;

	/**
	 * Old-form rules for the current program, keyed by test number and name; the same table object
	 * is handed to every SiteResults and to every sheet model.
	 */
	private Table<Long,String,BtbTestFilterRule> currentTestRules = TreeBasedTable.create();
	
	/**
	 * New-form rules keyed by test number and name; a non-PV entry moves a test from range-based
	 * flagging to fresh and known-good value matching.
	 */
	private Table<Long,String,ConfiguredTest> currentConfiguredTests = TreeBasedTable.create();

	/**
	 * Every keyed rule from the config file, grouped by program or device key, until copyRules
	 * pulls out the ones matching the current MIR.
	 */
	private Multimap<String,TestFilterRule> allKeyRules = TreeMultimap.<String,TestFilterRule>create();
	
	/**
	 * A part fails an option only when its flagged share exceeds this fraction, so equality
	 * passes: 6 flagged of 10 gives 0.6, which is not above 0.6.
	 */
	private double partExcessiveFlaggedPct = 0.6;
	
	/**
	 * Default fraction of a site's range below which a test's B2b value counts as flagged.
	 */
	private double btbRejectLevel = 0.05;
	
	/**
	 * Length of a run of overall-failing parts that fails the file.
	 */
	private int consecutivePartNum = 5;
	
	/**
	 * Stays false until the first database rule supplies a consecutive part count; after that,
	 * only a larger count replaces it.
	 */
	private boolean programConsecutivePartNumSet = false;
	
	private File input;

	private Timestamp processStart;

	/**
	 * Counts only hard-bin-1 parts with a part id, while partsSeen counts every PRR and supplies
	 * fallback ids.
	 */
	private int bin1Count = 0;

	private int partsSeen = 0;

	/**
	 * Set when a hard-bin-1 part id repeats on the same site; written to the duplicate column as
	 * FAIL.
	 */
	private boolean duplicatesSeen = false;

	/**
	 * Set by getConnection when SQL Server is unavailable. It then picks the connection for later
	 * queries and inserts, and the timestamp column type of the tads table.
	 */
	private boolean useSqlite = false;

	private String dbStr;

	/**
	 * Filled from "part" config lines and keyed by device; their tests also go into allKeyRules
	 * under that device.
	 */
	private Map<String,MultiOptionPart> multiOptionParts = null;

	/**
	 * When true, getPartStr takes the part key from the job name instead of the MIR part type.
	 */
	private boolean useAdi = false;

	public static final String DEFAULT_CONFIG_TABLE = "tbl_defaultconfig", TEST_PROGRAM_TABLE = "tbl_testprogram", PART_TYPE_TABLE = "tbl_parttype";
	
	/**
	 * dbStr also picks the config source in processFile: null means the config file, anything else
	 * means the default table in the database.
	 */
	public TadsStdfProcessor(File configFile, String dbStr) {
		
		this.configFile = configFile;
		this.dbStr = dbStr;
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
	}

	/**
	 * Records the start time, loads the global config, then lets StdfReader push every record
	 * through processRecord; per-program rules load later, when the MIR arrives. finish must still
	 * be called afterwards to produce flags.
	 */
	public void processFile(DataFile df, InputStream is) throws IOException, TooManyErrorsException, InvalidKeyException {

		processStart = new Timestamp(System.currentTimeMillis());
		// restoreTransientOptions undoes this once readFile returns.
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");

		input = df.getSourceFile();
		
		// read config from file or DB
		if (this.dbStr == null) {
			logger.info("Read config from file");
			ConfigFileReader.read(this.configFile, df.getSourceFile(), this::ruleReader);
			// Called here as well so that useSqlite is settled and the tables exist before the MIR
			// lookups.
			getConnection();
		} else {
			readConfigFromDb(getConnection());			
		}
		
		StdfReader reader = new StdfReader();
		reader.addRecordUser(this);
		prrProcessor = this::processResults;
		
		reader.readFile(is, df);

		NewOptionsManager.getInstance().restoreTransientOptions();
	}

	/**
	 * Prefers SQL Server; if that returns null or throws, it sets useSqlite and falls back to the
	 * manager's current connection. Either way it tries to create the tables, printing and
	 * otherwise ignoring any failure, and returns whatever connection it got, which may be null.
	 */
	private Connection getConnection() {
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
			createTableIfNotExists(conn);
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return conn;
	}

	/**
	 * Inserts one summary row into tads using useSqlite, headerValues, the counters and
	 * fileOutcome left by processFile and finish, so it belongs after both. The manager is closed
	 * in finally even when the insert fails, and SQL errors are only logged.
	 */
	public void writeDbEntry(String outputName) {
		Connection conn = 
				useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection() : DatabaseConnectionManager.getInstance().getSqlServerConnection() ;
		try (Statement stmt = conn.createStatement()) {
			if (!useSqlite) {
				conn.setAutoCommit(true);
			}
			String insert = "insert into tads (lot_id,sub_lot,program_name, revision, tester, file_start_time,"
					+ "test_condition, remark, file_name, bin1_count, btb_range_config, part_pct_config,"
					+ "btb_failed, process_time, output_file_name, cust,duplicate) values(?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			try (PreparedStatement ins = conn.prepareStatement(insert)) {
				ins.setString(1, headerValues.get("LOTID")); 		// lot_id
				ins.setString(2, headerValues.get("SUBLOTID")); 	// sub_lot
				ins.setString(3, headerValues.get("PROGRAM")); 	    // program name
				ins.setString(4, headerValues.get("PROGREV"));     	// program revision 
				ins.setString(5, headerValues.get("TESTER")); 	    // tester
				ins.setTimestamp(6, setupTime); 					// file_start_time
				// Columns with no source here get empty strings; header keys never filled bind as
				// null.
				ins.setString(7, ""); 								// test_condition
				ins.setString(8, ""); 			// remark
				ins.setString(9, input.getName());					// file_name
				ins.setInt(10, bin1Count); 						// bin 1 count
				ins.setDouble(11, btbRejectLevel);					// btb_range_config
				ins.setDouble(12, partExcessiveFlaggedPct);			// part_pct_config
				ins.setString(13, fileOutcome.getDesc()); 				// btb_failed
				ins.setTimestamp(14, processStart); 					// process_time
				ins.setString(15, outputName);	 					// output file name
				ins.setString(16, ""); 								// customer
				ins.setString(17, duplicatesSeen?"FAIL":"PASS"); 	// duplicate
				ins.executeUpdate();
			}
		} catch (SQLException sql) {	
			logger.warning(sql.toString());
			sql.printStackTrace();
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}

	/**
	 * Issues four create statements on every connection fetch; runCreate absorbs each failure, so
	 * tables that already exist are left as they are. The two timestamp columns take their type
	 * from useSqlite.
	 */
	private void createTableIfNotExists(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			String createTads = "create table tads(" +
					"lot_id varchar(255),\r\n" +
					"sub_lot varchar(50),\r\n"+
					"program_name varchar(100),\r\n"+
					"revision varchar(100),\r\n"+
					"part_type varchar(100),\r\n"+  
					"tester varchar(100),\r\n"+  
					"file_start_time " + (useSqlite ? "timestamp without time zone" : "datetime") + ",\r\n"+
					"test_condition varchar(100),\r\n"+
					"remark varchar(100),\r\n"+
					"file_name varchar(255),\r\n"+
					"bin1_count int,\r\n"+
					"btb_range_config numeric,\r\n"+
					"part_pct_config numeric,\r\n"+
					"btb_failed varchar(20),--1 == fail, 0==pass\r\n"+
					"process_time " + (useSqlite ? "timestamp without time zone" : "datetime") + ",\r\n"+
					"output_file_name varchar(255),\r\n" +
					"cust varchar(20),\r\n"+
					"Buyoff_Remark varchar(8000),\r\n" +
					"Buyoff_Status varchar(8000),\r\n" +
					"TADSFlag varchar(30),\r\n" +
					"duplicate varchar(30)\r\n"+ 
					")";
			runCreate(st,createTads);

			runCreate(st,"create table " +
					DEFAULT_CONFIG_TABLE + " " +
					"(part_pct float,btb_reject_level float,consecutive_part_num integer)");
			runCreate(st,"create table " +
					TEST_PROGRAM_TABLE + "" +
					"(program_name varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, "+
					"is_exclude integer,"+
					"fresh integer, known_good integer, option2 integer)");
			runCreate(st,"create table " +
					PART_TYPE_TABLE + "" +
					"(part_type varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, "+
					"is_exclude integer,"+
					"fresh integer, known_good integer, option2 integer)");

		}
	}

	/**
	 * Error codes 2714 and 0 are dropped silently and any other is logged at info. Nothing is
	 * rethrown, so one failed create never blocks the next.
	 */
	private void runCreate(Statement st, String create) {
		try {
			st.executeUpdate(create);
		} catch (SQLException se) {
			if (se.getErrorCode() == 2714 || se.getErrorCode() == 0) {
				// expected, no action
			} else {
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
			}
		}
	}

	/**
	 * Creates and registers an empty list on first use, so callers always get a non-null list they
	 * can append to or clear.
	 */
	private List<TestResult> getPendingResultsList(short head, short site) {
		List<TestResult> results = pendingResults.get(head,site);
		if (results == null) {
			results = Lists.newArrayList();
			pendingResults.put(head, site, results);
		}
		return results;
	}
	
	/**
	 * If no MIR has set a program yet, falls back to one with an empty name and revision, so PTRs
	 * read before a MIR still resolve. A null return means the test is unknown, and the caller
	 * creates and adds it.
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
	 * A non-empty include set acts as a whitelist that overrides the exclude set: with include
	 * {(100,"A")}, test (101,"B") is excluded whether or not it is listed as excluded. Only a null
	 * or empty include set lets exclude entries decide.
	 */
	private boolean exclude(Test test) {
		
		if (includedTests != null && !includedTests.isEmpty()) {
			if (includedTests.containsEntry(test.getNumber(), test.getName())) {
				return false;
			} else {
				return true;
			}
		} else if (excludedTests != null) {
			if (excludedTests.containsEntry(test.getNumber(), test.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches by record type: PTRs are buffered per head and site, a PRR closes out a part, the
	 * MIR loads header values and selects rules, and the SDR records the load board id. FTR and
	 * MPR records are ignored.
	 */
	public void processRecord(DataRecord record, long offset) {

		if (record instanceof PTR) {
			PTR ptr = (PTR)record;
			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class);
			if (test == null) {
				test = new ParametricTest(ptr);
				program.getTestList().addTest(test);
			}
			if (!exclude(test)) {
				ptr.setTest(test);

				// Only non-excluded tests are buffered, so excluded ones never reach
				// processResults.
				getPendingResultsList(ptr.getHead_num(), ptr.getSite_num()).add(ptr);
			} else {
				System.out.println("exclude " + test);
			}
		} else if (record instanceof FTR) {
			// not used
		} else if (record instanceof MPR) {
			// not used
		} else if (record instanceof PRR) {
			PRR prr = (PRR)record;
			// Counted before the id check, so a PRR without an id gets its ordinal: the third PRR
			// becomes "3".
			partsSeen += 1;
			List<TestResult> results = getPendingResultsList(prr.getHead_num(), prr.getSite_num());
			if (prr.getPart_id() == null) {
				prr.setPart_id(Integer.toString(partsSeen));
			}
			// Only hard-bin-1 parts are evaluated and counted; other bins only make sure the site
			// has a SiteResults entry.
			if (prr.getHard_bin() == 1 && prr.getPart_id() != null) {
				prrProcessor.accept(results, prr);
				bin1Count += 1;
			} else {
				getOrMakeSiteResults(prr.getSite_num());
			}

			// The list is cleared after every PRR, whatever its bin, so the next part on this head
			// and site starts with only its own results.
			results.clear();
		} else if (record instanceof MIR) {
			MIR mir = (MIR)record;

			headerValues.put("LOTID", mir.getLot_id());
			headerValues.put("SUBLOTID", mir.getSblot_id());
			// Replaces any placeholder program that getTest created.
			program = Program.getProgram(mir.getJob_nam(), mir.getJob_rev());

			headerValues.put("PROGRAM", mir.getJob_nam());
			headerValues.put("PROGREV", mir.getJob_rev());
			headerValues.put("TESTER", mir.getNode_nam());
			setupTime = new Timestamp(mir.getSetupDate().getTime());
			headerValues.put("OPERATOR", mir.getOper_nam());
			// Default key for part-type rules; the program-name search below may replace it.
			String usePartStr = getPartStr(mir);
			Connection conn = getConnection();
			// With a connection, the include and exclude sets are rebuilt from scratch and config
			// is searched in stages: program name and its suffixes, then its prefixes, then the
			// part key, then part-type segments. The first stage that returns any row ends the
			// search.
			if (conn != null) {
				// Fresh sets are needed before readTestRulesFromResultSet adds to them.
				this.includedTests = TreeMultimap.create();
				this.excludedTests = TreeMultimap.create();
				boolean foundConfig = false;
				String progSubSet = mir.getJob_nam();
				// Tries the job name, then drops everything up to the next underscore each time:
				// "A_B_C" tries "A_B_C", then "B_C", then "C". The loop stops at a match, when no
				// underscore remains, or when the name ends in one.
				while (!foundConfig) {
					foundConfig = readProgramConfigFromDb(progSubSet);
					if (foundConfig) {
						logger.info("Use program-based " + progSubSet);
						usePartStr = progSubSet;
					} else {
						logger.info("Rejected program-based " + progSubSet);
						int undIndex = progSubSet.indexOf("_");
						if (undIndex == -1 || undIndex +1 == progSubSet.length()) {
							break;
						}
						progSubSet = progSubSet.substring(undIndex+1);
					}
				}
				if (!foundConfig) {
					// try prog name, strip off first, second
					String[] parts = mir.getJob_nam().split("_");
					if (parts.length >= 3) {
						List<String> substrs = new ArrayList<>();
						for (int i = 1; i < parts.length; i++) {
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
				if (!foundConfig) {
					// Falls back to the part key from getPartStr.
					foundConfig = readPartConfigFromDb(usePartStr);
				}
				if (!foundConfig && mir.getPart_typ() != null) {
					// try part type, strip off first
					String[] parts = mir.getPart_typ().split("_");
					if (parts.length >= 3) {
						List<String> substrs = new ArrayList<>();
						for (int i = 1; i <= 3 && i < parts.length; i++) {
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
				} else {
					// Reached when a config was found or when the MIR has no part type.
					logger.info("Use " + usePartStr);
				}
			} else {
				// Without a connection, rules come from the config file: entries keyed by the job
				// name and by the part key are merged into the include and exclude sets, on top of
				// any unkeyed file rules already there.
				if (programIncludedTests != null) {
					if (this.includedTests == null) {
						this.includedTests = TreeMultimap.create();
					}
					Multimap<Long,String> progT = mir.getJob_nam() == null ? null : programIncludedTests.get(mir.getJob_nam());
					if (progT != null) {
						includedTests.putAll(progT);
					}
					Multimap<Long,String> partT = usePartStr == null ? null : programIncludedTests.get(usePartStr);
					if (partT != null) {
						includedTests.putAll(partT);
					}
				}
				if (programExcludedTests != null) {
					if (this.excludedTests == null) {
						this.excludedTests = TreeMultimap.create();
					}
					if (mir.getJob_nam() != null) {
						Multimap<Long,String> entries = programExcludedTests.get(mir.getJob_nam());
						if (entries != null) {
							excludedTests.putAll(entries);
						}
					}
					if (usePartStr != null) {
						Multimap<Long,String> entries = programExcludedTests.get(usePartStr);
						if (entries != null) {
							excludedTests.putAll(entries);
						}
					}
				}
				// rules lookup
				usePartStr = getPartStr(mir);
				// Program rules are copied first and part-key rules second, so when both name the
				// same test the part-key rule overwrites.
				copyRules(mir.getJob_nam());
				copyRules(usePartStr);
			}
		} else if (record instanceof SDR) {
			SDR sdr = (SDR)record;
			headerValues.put("LOAD_BOARD", sdr.getLoad_id());
		}
	}

	/**
	 * Normally the MIR part type. With useAdi and a job name of at least two underscore segments,
	 * it is the second segment instead: "AB_CD_EF" gives "CD". A job name without an underscore
	 * keeps the part type.
	 */
	private String getPartStr(MIR mir) {
		String usePartStr = mir.getPart_typ();
		if (this.useAdi) {
			String[] progParts = mir.getJob_nam().split("_");
			if (progParts.length >= 2) {
				usePartStr = progParts[1];
			}
		}
		return usePartStr;
	}

	/**
	 * Sorts the rules stored under key into the current tables by rule type; a later copy for the
	 * same test number and name replaces the earlier one. A null or empty key does nothing.
	 */
	private void copyRules(String key) {
		if (key == null || key.isEmpty()) {
			return;
		}
		for (TestFilterRule rule : this.allKeyRules.get(key)) {
			if (rule instanceof BtbTestFilterRule) {
				currentTestRules.put(rule.getTestNumber(), rule.getTestName(), (BtbTestFilterRule)rule);
			} else if (rule instanceof ConfiguredTest) {
				currentConfiguredTests.put(rule.getTestNumber(), rule.getTestName(), (ConfiguredTest)rule);
			}
		}
	}
	
	boolean randomTestsChosen = false;
	
	/**
	 * Registers the part on its site; a repeated id marks it as a duplicate, sets it to fail and
	 * fails the file. It then stores one B2bResult per parametric test. Tests with no new-form
	 * rule, or with a PV rule, store the distance from the previous part's value on this site.
	 * Other configured tests store the raw value, flagged at once if the part is retested or its
	 * value, truncated to int, differs from the fresh unit.
	 */
	private void processResults(List<TestResult> results, PRR prr) {
		String partId = prr.getId();
		Short site = prr.getSite_num();
		SiteResults sr = null;
		PartResult partResult = null;
		
		// An empty list leaves the part unregistered; sr stays null, but the loop below then has
		// nothing to iterate.
		if (results != null && !results.isEmpty()) {
			sr = getOrMakeSiteResults(site);
			partResult = sr.partResults.get(partId);
			if (partResult == null) {
				partResult = new PartResult();
				sr.partResults.put(partId, partResult);
			} else {
				partResult.duplicateSerial = true;
				// trigger fail
				partResult.overallPass = Boolean.FALSE;
				this.duplicatesSeen = true;
				notifyDoubleUnit();
			}
			sr.addSitePart(partId);
		}
		for (TestResult tr : results) {
			if (useTest(tr.getTest())) {
				
				ConfiguredTest ct = currentConfiguredTests.get(tr.getTest().getNumber(), tr.getTest().getName());
				sr.addTestIfNew(tr.getTest());
				
				if (ct == null || ct.isPv()) {
					// getPrevResult also stores this result as the next part's predecessor, so it
					// must run once per test per part, in file order.
					TestResult prevResult = getPrevResult(site, tr);
					sr.addB2bValue(tr.getTest(), partId, new B2bResult(makeBtB(tr, prevResult), tr.getResultValue()));
				} else {
					B2bResult res = new B2bResult(tr.getResultValue());
					if (prr.isRetestedPart()) {
						// retested parts are always flagged
						res.flagged = true;
					} else {
						// The cast truncates, so a value of 1.9 is compared as 1.
						if (ct.getFreshUnit() != (int)tr.getResultValue()) {
							// value doesn't match, flag
							res.flagged = true;
						}
					}
					sr.addB2bValue(tr.getTest(), partId, res);
				}
			}
		}
	}

	/**
	 * Only parametric tests get B2b entries; all others are skipped in processResults.
	 */
	private boolean useTest(Test test) {
		if (test.isParametric()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs finishSite for each site in ascending order; an IOException on one site is printed and
	 * the remaining sites still run.
	 */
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
	 * Works in two passes. First, per test, non-PV configured tests compare each part's value with
	 * the fresh and known-good units, while every other test flags parts whose B2b value is a
	 * small fraction of the site's range and tallies those flags per option. Second, it walks the
	 * site's parts in order and tracks runs of overall-failing parts.
	 */
	private void finishSite(SiteResults sr) throws IOException {

		for (Test test : sr.getTests()) {
			Map<String,B2bResult> row = sr.getTestResults(test);
			if (row == null) {
				continue;
			}
			ConfiguredTest ct = currentConfiguredTests.get(test.getNumber(), test.getName());
			// A fresh-unit match passes option 1, and passes the part overall unless its serial
			// repeated. Anything else fails the part and counts as tested; a known-good match also
			// marks the test as double-unit and flags the value. With fresh 1 and known good 2,
			// value 1 passes, 2 is flagged double-unit, and 3 just fails.
			if (ct != null && !ct.isPv()) {
				row.entrySet().stream().forEach(entry -> {
					B2bResult b2br = entry.getValue();
					PartResult partResult = sr.partResults.get(entry.getKey());
					if (partResult == null) {
						partResult = new PartResult();
						sr.partResults.put(entry.getKey(), partResult);
					}
					if (ct.getFreshUnit() != null && ct.getFreshUnit() == (int)b2br.result) {
						partResult.opt1Passed = Boolean.TRUE;
						if (!partResult.duplicateSerial) {
							partResult.overallPass = Boolean.TRUE;
						}
					} else {
						if (ct.getKnownGoodUnit() != null && ct.getKnownGoodUnit() == (int)b2br.result) {
							sr.setTestHasDoubleUnit(test);
							b2br.flagged = true;
							// double-unit failure
							partResult.opt1Passed = Boolean.FALSE;
						}
						partResult.tested += 1;
						if (b2br.flagged) {
							partResult.flagged += 1;
						}
						partResult.overallPass = Boolean.FALSE;
					}
				});

				
			} else {
			
				// Min starts at MAX_VALUE and max at MIN_VALUE so the first non-NaN value replaces
				// both. NaN values, which mark the first part on a site for each test, are
				// skipped.
				float[] lowHigh = new float[2];
				lowHigh[1] = Float.MIN_VALUE;
				lowHigh[0] = Float.MAX_VALUE;
				
				row.values().stream().forEach(d -> {
					if (Float.isNaN(d.b2b)) {
						return;
					} else {
						if (lowHigh[1] < d.b2b) {
							lowHigh[1] = d.b2b;
						}
						if (lowHigh[0] > d.b2b) {
							lowHigh[0] = d.b2b;
						}
					}
				});
				// Values 0.1, 0.5 and 2.1 give a range of 2.0, stored as {2.0, 0.1, 2.1}.
				float range = lowHigh[1] - lowHigh[0];
				float[] ranges = new float[3];
				ranges[0] = range;
				ranges[1] = lowHigh[0];
				ranges[2] = lowHigh[1];
				sr.testRanges.put(test, ranges);
	
				row.entrySet().stream().forEach(entry -> {
					B2bResult b2br = entry.getValue();
					
					// With range 2.0 and reject level 0.05, a value of 0.08 gives 0.04 and is
					// flagged, while 0.2 gives 0.1 and is not. A NaN value, or 0 over a zero
					// range, gives NaN, which compares false and is never flagged.
					double pct = b2br.b2b / range;

					b2br.flagged = pct < sr.getRejectLevel(test);
					sr.setTestHasDoubleUnit(test);
					PartResult partResult = sr.partResults.get(entry.getKey());
					if (partResult == null) {
						partResult = new PartResult();
						sr.partResults.put(entry.getKey(), partResult);
					}
					// A non-null ct here means a PV rule, tallied as option 2; tests with no
					// new-form rule go to option 3. Pass is recomputed after every test, so 7
					// flagged of 10 gives 0.7, which is above 0.6 and fails.
					if (ct != null) {
						partResult.opt2Tested += 1;
						if (b2br.flagged) {
							partResult.opt2Flagged += 1;
						}
						partResult.opt2Passed = (1.0 * partResult.opt2Flagged) / partResult.opt2Tested > partExcessiveFlaggedPct ? Boolean.FALSE : Boolean.TRUE;
					} else {
						partResult.opt3Tested += 1;
						if (b2br.flagged) {
							partResult.opt3Flagged += 1;
						}
						partResult.opt3Passed = (1.0 * partResult.opt3Flagged) / partResult.opt3Tested > partExcessiveFlaggedPct ? Boolean.FALSE : Boolean.TRUE;
					
					}
	
				});
			}

		}
		// Parts without a PartResult neither extend nor break the run; any part that is not an
		// overall fail resets it.
		List<PartResult> doubleUnitStreak = Lists.newArrayList();
		for (String part : sr.getSiteParts()) {
			PartResult partResult = sr.partResults.get(part);
			if (partResult != null) { 
				if (partResult.isOverallFail()) {
					doubleUnitStreak.add(partResult);
					testForDoubleUnitStreak(doubleUnitStreak,partResult);
					continue;
				} else {
					doubleUnitStreak.clear();
					continue;
				}
			}
		}
	}
	
	/**
	 * Once the run reaches consecutivePartNum, the file fails and every part in the run is marked
	 * double-unit. With the default of 5, the fifth consecutive fail marks all five, and each
	 * further fail marks the whole growing run again.
	 */
	private void testForDoubleUnitStreak(List<PartResult> doubleUnitStreak,PartResult pr) {
		if (doubleUnitStreak.size()  >= this.consecutivePartNum) {
			notifyDoubleUnit();
			if (doubleUnitStreak.size() >= this.consecutivePartNum) {
				for (PartResult streakPr : doubleUnitStreak) {
					streakPr.doubleUnit = true;
				}
			}
		}
	}
	
	private void notifyDoubleUnit() {
		fileOutcome = FileOutcome.Failed;
	}
	
	/**
	 * A null leaves the current value in place.
	 */
	private void setPartExcessiveFlaggedPct(Double value) {
		if (value != null) {
			partExcessiveFlaggedPct = value;
		}
	}


	/**
	 * The first occurrence of a test on a site has no predecessor and yields NaN. When the limits
	 * are symmetric, with high plus low equal to 0, magnitudes are compared so a sign flip doesn't
	 * count: 1.5 after -1.4 gives 0.1. Otherwise the plain difference is used, which gives 2.9.
	 */
	private double makeBtB(TestResult result, TestResult prevResult) {

		if (prevResult == null) {
			return Double.NaN;
		} else if (result.getTest().getHighLimit() != null
				&& result.getTest().getLowLimit() != null
				&& result.getTest().getHighLimit().floatValue() + result.getTest().getLowLimit().floatValue() == 0f) {
			return Math.abs(Math.abs(result.getResultValue()) - Math.abs(prevResult.getResultValue()));
		} else {
			return Math.abs(result.getResultValue() - prevResult.getResultValue());
		}

	}

	/**
	 * Reads before writing so the caller gets the previous part's result; with the two lines
	 * swapped it would get the current result back and every distance would be 0.
	 */
	private TestResult getPrevResult(Short site, TestResult newResult) {
		TestResult prevResult = null;

		SiteResults siteResults = getOrMakeSiteResults(site);
		
		prevResult = siteResults.prevResult.get(newResult.getTest()); 
		siteResults.prevResult.put(newResult.getTest(), newResult);
		
		return prevResult; 
	}

	/**
	 * A new SiteResults receives the reject level value as it stands at creation, plus the shared
	 * currentTestRules table, so configuration should be complete before a site's first part.
	 */
	public SiteResults getOrMakeSiteResults(Short site) {
		SiteResults siteResults = allSiteResults.get(site);
		if (siteResults == null) {
			siteResults = new SiteResults(site, btbRejectLevel,currentTestRules);
			allSiteResults.put(site, siteResults);
		}
		return siteResults;
	}

	/**
	 * Replaces any existing file and writes one sheet per site in ascending order, each model told
	 * whether the whole file failed.
	 */
	public void writeFailureLotFile(File name) throws IOException {
		if (name.exists()) {
			name.delete();
		}
		BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(name));
		XlsOutput xls = new XlsOutput();
		xls.setOutputStream(outputStr);
		
		for (Map.Entry<Short,SiteResults> entry : allSiteResults.entrySet()) {
			BtBTableModel model = new BtBTableModel(entry.getValue(),headerValues,fileOutcome == FileOutcome.Failed,currentTestRules,currentConfiguredTests);
			xls.setFormatSource(model);
			xls.outputData(model, "Site " + entry.getKey().toString());
		}
		xls.finish(name);
	}

	/**
	 * Loads rules keyed by part type and returns true only if at least one row came back; SQL
	 * errors are printed and count as not found.
	 */
	private boolean readPartConfigFromDb(String part) {
		if (part == null || part.isEmpty()) {
			return false;
		}
		Connection conn =  
				useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection() : DatabaseConnectionManager.getInstance().getSqlServerConnection() ;
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude, fresh, known_good, option2  from " + PART_TYPE_TABLE + " where part_type = ?";
		logger.info(query);
		boolean foundRules = false;
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, part);
			try (ResultSet rs = st.executeQuery()) {
				foundRules = readTestRulesFromResultSet(rs);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
		logger.info("Found rules is " + foundRules);

		return foundRules;
	}

	/**
	 * Same lookup as readPartConfigFromDb, but against the program table.
	 */
	private boolean readProgramConfigFromDb(String program) {
		if (program == null || program.isEmpty()) {
			return false;
		}
		Connection conn =  
				useSqlite ? DatabaseConnectionManager.getInstance().getCurrentConnection() : DatabaseConnectionManager.getInstance().getSqlServerConnection() ;
		String query = "select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude, fresh, known_good, option2  from " + TEST_PROGRAM_TABLE + " where program_name = ?";
		logger.info(query);
		boolean foundRules = false;
		try (PreparedStatement st = conn.prepareStatement(query)) {
			st.setString(1, program);
			try (ResultSet rs = st.executeQuery()) {
				foundRules = readTestRulesFromResultSet(rs);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
		logger.info("Found rules is " + foundRules);

		return foundRules;
	}

	/**
	 * Turns each row into an old-form BtbTestFilterRule or a new-form ConfiguredTest. An option2
	 * of 0 counts as null. When both fresh and option2 are null the row is old form; otherwise a
	 * non-null option2 makes a PV test, and a null one makes a test with fresh and known-good unit
	 * values. Old-form rows also go into the include or exclude set, so both sets must be
	 * non-null.
	 */
	private boolean readTestRulesFromResultSet(ResultSet rs) throws SQLException {

		boolean foundRules = false;
		while (rs.next()) {
			foundRules = true;
			int fresh = rs.getInt(6); // ResultSet is 1-based
			boolean freshWasNull = rs.wasNull(); 
			int option2 = rs.getInt(8); // ResultSet is 1-based
			boolean opt2WasNull = rs.wasNull();
			if (opt2WasNull == false && option2 == 0) {
				opt2WasNull = true;
			}
			TestFilterRule r = null;
			// both NULL means original form
			BtbTestFilterRule rule = null;
			if (freshWasNull && opt2WasNull) {
				rule = new BtbTestFilterRule();
				r = rule;
				rule.actualBtbRejectLevel = rs.getDouble(3);
				if (rs.wasNull()) { rule.actualBtbRejectLevel = null; }
				rule.actualConsecutivePartNum = rs.getInt(4);
				if (rs.wasNull()) { 
					rule.actualConsecutivePartNum = null; 
				} else {
					// The first database count replaces the default, and later ones win only if
					// larger: rows of 3 then 7 leave 7, and rows of 7 then 3 also leave 7.
					if (rule.actualConsecutivePartNum > consecutivePartNum || !programConsecutivePartNumSet) {
						consecutivePartNum = rule.actualConsecutivePartNum;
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
				// any value for option2 means it's a pv unit
				ConfiguredTest ct = null;
				ct = new ConfiguredTest();
				if (!opt2WasNull) {
					ct.setPv(true);
				} else {
					ct.setPv(false);
				    // fresh is non-null here, since a null fresh together with a null option2 was
				    // taken as old form.
				    ct.setFreshUnit(fresh);
					int knownGood = rs.getInt(7); 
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
				if (rule.isExclude) {
					excludedTests.put(rule.getTestNumber(), rule.getTestName());
				} else {
					includedTests.put(rule.getTestNumber(), rule.getTestName());
				}
				currentTestRules.put(r.getTestNumber(), r.getTestName(), rule);
			} else if (r instanceof ConfiguredTest) {
				currentConfiguredTests.put(r.getTestNumber(), r.getTestName(), (ConfiguredTest)r);
			}
			if (r instanceof ConfiguredTest) {
				ConfiguredTest ct = (ConfiguredTest)r;
				logger.info(String.format("Read new form test %d %s pv %s fresh unit %s known good %s", 
						r.getTestNumber(), r.getTestName(), ct.isPv(), ct.getFreshUnit(), ct.getKnownGoodUnit()));
			} else {
				logger.info(String.format("Read old form test %d %s", 
						r.getTestNumber(), r.getTestName()));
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
	 * Applies every row of the default table in turn, so for each column the last non-null value
	 * wins; SQL errors are printed and leave the defaults.
	 */
	private void readConfigFromDb(Connection conn) {
		logger.info("Read default config from db");
		try (Statement st = conn.createStatement()) {
			String query = "select part_pct, btb_reject_level, consecutive_part_num from " + DEFAULT_CONFIG_TABLE ;
			try (ResultSet rs = st.executeQuery(query)) {
				while (rs.next()) {
					double partPct = rs.getDouble(1);
					if (!rs.wasNull()) {
						setPartExcessiveFlaggedPct(partPct);
					}
					double btbRejectLevel = rs.getDouble(2);
					if (!rs.wasNull()) {
						this.btbRejectLevel= btbRejectLevel;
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
	 * Parses one config line of the form Key===json, skipping blank lines, lines starting with --,
	 * and lines that don't split into exactly two parts. A leading quote on the key and a trailing
	 * quote on the JSON are dropped, then doubled quotes collapse, so "IncludeTest==={""a"":1}"
	 * yields key IncludeTest and JSON {"a":1}. Always returns null; every effect lands in fields.
	 */
	private ConfigRule ruleReader(String line, File df) {
		if (line.startsWith("--") || line.isEmpty()) {
			return null;
		}
		System.err.println(line);

		String[] parts = line.split("===");
		if (parts.length != 2) {
			return null;
		}
		if (parts[0].startsWith("\"")) {
			parts[0] = parts[0].substring(1);
		}
		if (parts[1].endsWith("\"")) {
			parts[1] = parts[1].substring(0,parts[1].length() - 1);
		}
		parts[1] = parts[1].replaceAll("\"\"", "\"");
		Gson gson = new Gson();
		BtbTestFilterRule rule = null;
		if (parts[0].equals("IncludeTest")) {
			// A JsonSyntaxException from this parse is not caught here, unlike the ExcludeTest
			// branch.
			rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
			rule.isExclude = false;
			rule.compile();
			// Rules with neither program nor device apply to every file and go straight into the
			// include set; keyed ones wait for the MIR.
			String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
			if (key == null) {
				if (includedTests == null) {
					includedTests = TreeMultimap.<Long,String>create();
				}
				includedTests.put(rule.getTestNumber(), rule.getTestName());
			} else {
				if (programIncludedTests == null) {
					programIncludedTests = new TreeMap<>();
				}
				Multimap<Long,String> programIncludes =programIncludedTests.computeIfAbsent(key, r -> TreeMultimap.<Long,String>create());
				programIncludes.put(rule.getTestNumber(), rule.getTestName());
				allKeyRules.put(key, rule);
			}
			// Every file rule with a count overrides the current value, so the last one read wins,
			// unlike the larger-wins rule of the database path.
			if (rule.actualConsecutivePartNum != null) {
					consecutivePartNum = rule.actualConsecutivePartNum;
					logger.info("Read from file consecutive part num " + consecutivePartNum);
			}
		} else if (parts[0].equals("ExcludeTest")) {
			try{
				rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
				rule.isExclude = true;
				rule.compile();
				String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
				if (key == null) {
					if (excludedTests == null) {
						excludedTests = TreeMultimap.<Long,String>create();
					}
					excludedTests.put(rule.getTestNumber(), rule.getTestName());
				} else {
					if (programExcludedTests == null) {
						programExcludedTests = new TreeMap<>();
					}
					Multimap<Long,String> programExcludes = programExcludedTests.computeIfAbsent(key, r -> TreeMultimap.<Long,String>create());
					programExcludes.put(rule.getTestNumber(), rule.getTestName());
					allKeyRules.put(key, rule);
				}
				if (rule.actualConsecutivePartNum != null) {
						consecutivePartNum = rule.actualConsecutivePartNum;
				}
			} catch (JsonSyntaxException jse) {
				System.err.format("Could not parse rule %s\n", parts[1]);
			}
		} else if (parts[0].equals("FailureFlags")) {
			// Only non-null fields override the current defaults.
			FailureFlags ff = gson.fromJson(parts[1], FailureFlags.class);
			if (ff.partPct != null) {
				setPartExcessiveFlaggedPct(ff.partPct);
			}
			if (ff.btbRejectLevel != null) {
				this.btbRejectLevel= ff.btbRejectLevel;
			}
			if (ff.consecutivePartNum != null) {
				this.consecutivePartNum = ff.consecutivePartNum;
			}
		} else if (parts[0].equals("Database")) {
			// Replaces the connect string set by the constructor.
			DatabaseConnectionManager.getInstance().setSqlServerConnectString(parts[1]);
		} else if (parts[0].equals("part")) {
			// A later line for the same device replaces the stored part, but its tests are added
			// to allKeyRules alongside the earlier ones.
			MultiOptionPart mop = gson.fromJson(parts[1], MultiOptionPart.class);

			if (multiOptionParts == null) {
				multiOptionParts  = new TreeMap<>();
			} else {
				MultiOptionPart part = multiOptionParts.get(mop.device);
			}
			multiOptionParts.put(mop.device, mop);
			for (TestFilterRule nextTest :  mop.tests) {
				allKeyRules.put(mop.device, nextTest);
			}
		}

		return null;
	}

	/**
	 * Gson fills this from FailureFlags lines; fields missing from the JSON stay null and leave
	 * the defaults untouched.
	 */
	private static class FailureFlags implements ConfigRule {
		Double partPct;
		Double btbRejectLevel;
		Integer consecutivePartNum;
	}

}

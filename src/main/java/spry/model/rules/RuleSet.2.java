package spry.model.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * Class that contains set of rules to be applied to a test program.
 */
public class RuleSet {
	public static final String RULESET_LOCATION_KEY = "RuleSetLoc";
	public static final String DEFAULT_NAME = "QERules.json";
	
	private Set<TestRule> testTransformRules;
	private List<HeaderRule> headerTransformRules; // applied to MIR and SDR
	private List<PartRule> partTransformRules;
	private long reloadTime;
	private static Logger logger = Logger.getLogger("spry.model.rules");
	private boolean silent = false;

	public RuleSet() {
	}
	// read from a Json file and return the RuleSet object
	public static RuleSet readFromJson(File f) throws IOException {
		Gson gson = new GsonBuilder().create();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			RuleSet rs = gson.fromJson(br, RuleSet.class);
			return rs;
		}
	}
	
	public void saveRules( File f ) throws IOException {
		if ( f == null) {
			// The name is the same as DEFAULT_NAME, and the chosen file becomes the current rules
			// file.
			f = new File(FileUtils.getAppDir(),"QERules.json");
			NewOptionsManager.getInstance().setCurrentRulesFile(f);
		} else {
			String ext = FileUtils.getExtension(f);
			if (ext.equalsIgnoreCase("csv")) {
				// The whole name is kept, so "rules.csv" is saved as "rules.csv.json" instead of
				// overwriting the CSV.
				f = new File(f.getParentFile(), f.getName() + ".json");
				NewOptionsManager.getInstance().setCurrentRulesFile(f);
			}		
		}
		if (f.exists()) {
			f.delete();
		}
		// Gson writes the instance fields, so silent and reloadTime are saved with the rules; the
		// static logger is not.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String js = gson.toJson(this);
		
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
			bw.write(js);
			bw.newLine();
		}
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
	
	 
		/**
		 * Read the rules from a .csv file and return a RuleSet object
		 * 
		 * @param f file containing the transform rule information
		 * @return transform rule set.
		 * @throws IOException if a file operation fails.
		 */
		public static RuleSet readFromCsv(File f) throws IOException {
			RuleSet rs = new RuleSet();
			try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
				// ready() reports only whether buffered input is available, so the null check
				// below still guards the end of the stream.
				while (reader.ready()) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					// Only lines whose very first character is "#" are skipped; the test runs
					// before trim, so indented "#" lines are parsed.
					if (line.startsWith("#")) {
						continue; // skip comment rows
					}
					line = line.trim();
					// split the line into parts.
					String[] parts = line.split(",");
					// Fields are split on plain commas with no quoting, so a pattern or value
					// cannot itself contain a comma.
					if (parts.length < 3) {
						logger.info("No rules defined in " + line);
						continue;
					}
					String v;
					// first field is rule type
					if (parts[0].equalsIgnoreCase("header")) {
						// create HeaderRule object read 
						HeaderRule rule = new HeaderRule();
						for (int i = 1; i < parts.length; i++) {
							v = parts[i].trim();
							// The "set " prefix is case-insensitive; substring(4) drops exactly
							// those four characters. "set LOT_ID = A1" gives field "LOT_ID" and
							// value "A1".
							if (v.toLowerCase().startsWith("set ")) {
								String[] setParts = v.substring(4).split("=");
								// Any value with a second "=" splits into more than two parts and
								// is logged, not applied.
								if ( setParts.length == 2) {
									rule.addChange(setParts[0].trim(), setParts[1].trim());
								} else {
									logger.info("Could not parse set statement " + v);
								}
							} else {
								String[] checkParts = v.split("=");
								if (checkParts.length == 2) {

									String patternStr = StringUtils.transformStringFilter(checkParts[1].trim());
									rule.addCheck(checkParts[0].trim(), patternStr);
								} else {
									logger.info("Could not parse check " + v);

								}
							}
							
						}
						rs.addHeaderRule(rule);
					} else if (parts[0].equalsIgnoreCase("test")) {

						// A test row needs exactly type, program, number, name and qualifier, so
						// the qualifier is required.
						if ( parts.length != 5) {
							logger.info("Test rules " + line + " does not have 5 fields, ignoring");
							continue;
						}
						long number;
						try {
							// The number is parsed before the rule is built, so a bad number
							// discards the whole row.
							number = Long.parseLong(parts[2].trim());
						} catch (NumberFormatException nfe) {
							logger.info("Test rule " + line + " has a non numeric test number, ignoring");
							continue;
						}
						TestRule tr = new TestRule();
						for(int i=0; i < parts.length; i++) {
							v = parts[i].trim();
							switch (i) {
							case 1: tr.setProgram(v); break;
							case 2: tr.setNumber(number); break;
							case 3: 
								// "*" matches any name; every other name goes through the same
								// filter transform as header and part checks.
								if ( v.equals("*")) {
									tr.setAllNames(true);
								} else {
									tr.setName(StringUtils.transformStringFilter(v));
								}
								break;
							// A qualifier that matches none of the options below leaves the rule
							// with only program, number and name set.
							case 4: // either a qualifier or the new test name
								if ( v.equalsIgnoreCase("wafer")){
									tr.setWafer(true);
								} else if ( v.equalsIgnoreCase("lot")) {
									tr.setLot(true);
								} else if (v.equals("serial")) {
									tr.setPartSerial(true);
								} else if ( v.toUpperCase().startsWith("NAME=")) {
									String[] valueParts = v.split("=");
									if (valueParts.length != 2) {
										logger.info("could not split " + v);
									} else {
										tr.setNewName(valueParts[1].trim());
									}
								}
								else if ( v.equalsIgnoreCase("x")) {
									tr.setX(true);
								} else if ( v.equalsIgnoreCase("y")) {
									tr.setY(true);
								}
								break;
							}
						}
						// Rules are not saved while loading, so reading a CSV does not write a
						// JSON file.
						rs.addTestRule(tr, false);
					} else if ( parts[0].equalsIgnoreCase("part")) {
						// create PartRule object read 
						PartRule rule = new PartRule();
						for (int i = 1; i < parts.length; i++) {
							v = parts[i].trim();
							if (v.toLowerCase().startsWith("set ")) {
								String[] setParts = v.substring(4).split("=");
								if ( setParts.length == 2) {
									rule.addChange(setParts[0].trim(), setParts[1].trim());
								} else {
									logger.info("Could not parse set statement " + v);
								}
							} else {
								String[] checkParts = v.split("=");
								if (checkParts.length == 2) {

									String patternStr = StringUtils.transformStringFilter(checkParts[1].trim());
									rule.addCheck(checkParts[0].trim(), patternStr);
								} else {
									logger.info("Could not parse check " + v);

								}
							}
							
						}
						rs.addPartRule(rule);
					}
				}
			}
			// Only the CSV path sets reloadTime; a rule set read from JSON keeps whatever value
			// was saved in it.
			rs.reloadTime = f.lastModified();
			
			return rs;
		} 


	
	

	/**
	 * add a test transform rule.
	 * 
	 * @param r the rule
	 */
	public void addTestRule(TestRule r, boolean save) {
		if (testTransformRules == null) {
			testTransformRules = new LinkedHashSet<TestRule>();
		}
		// The LinkedHashSet keeps insertion order, which sets which rule wins in getRuleForTest
		// and applyToTest.
		testTransformRules.add(r);
		if (save) {
			try {
				this.saveRules(NewOptionsManager.getInstance().getCurrentRulesFile());
			} catch (IOException io) {
				ExceptionHandlerManager.getInstance().handleException(io);
			}
		}
	}

	/**
	 * Return a transform rule that matches a test,
	 * if there is one.
	 * @param prog program name
	 * @param num test number
	 * @param name test name
	 * @return the rule
	 */
	public TestRule getRuleForTest(String prog, long num, String name) {
		if (prog == null || testTransformRules == null) {
			return null;
		}
		// Program names match ignoring case, while test names must match exactly.
		Optional<TestRule> opt = testTransformRules.stream().filter(tr -> 
			tr.getProgram().equalsIgnoreCase(prog)).
			filter(tr -> tr.getNumber()== num && tr.getName().equals(name)).findFirst();
		if (opt.isPresent()) {
			return opt.get();
		}
		return null;
	}

	/**
	 * add a part transform rule.
	 * 
	 * @param pr the rule
	 */
	public void addPartRule(PartRule pr) {
		if (partTransformRules == null) {
			partTransformRules = new ArrayList<PartRule>();
		}
		partTransformRules.add(pr);
	}
	

	/**
	 * add a Header transform rule.
	 * 
	 * @param hr the rule
	 */
	public void addHeaderRule(HeaderRule hr) {
		if (headerTransformRules == null) {
			headerTransformRules = new ArrayList<HeaderRule>();
		}
		headerTransformRules.add(hr);
	}

	/**
	 * generate a rule set only containing the rules for the given program
	 * 
	 * @param prog program name
	 * @return the partial rules
	 */
	public RuleSet getTestRulesForProgram(String prog) {
		// Returns null, not an empty set, when no test rules exist; the new set holds the same
		// TestRule objects.
		if (this.testTransformRules == null) {
			return null;
		}
		RuleSet forProg = new RuleSet();
		testTransformRules.stream().filter(tr -> tr.getProgram().equalsIgnoreCase(prog)).
			forEach(tr -> forProg.addTestRule(tr, false));

		return forProg;
	}
	/**
	 * Read TransformRuleSet from csv or json file
	 * @param f file containing the transform rule information
	 * @return the rule set, or null if the file is missing, unreadable or of another type
	 */
	public static RuleSet readFromFile(File f) {
		if (f == null) {
			return null;
		}
		if (!f.exists()) {
			return null;
		}
		try {
			RuleSet rules = null;
			// The extension check ignores case; any other extension gives null without an error.
			if ( f.getName().toUpperCase().endsWith(".CSV")) {
				rules = RuleSet.readFromCsv(f);
			} else if ( f.getName().toUpperCase().endsWith(".JSON")) {
				rules = RuleSet.readFromJson(f);
			}
			return rules;
		} catch(IOException io ) {
			io.printStackTrace();
			logger.warning(io + " reading rules file " + f.getAbsolutePath());
			return null;
		}
	}

	/**
	 * Read the current ruleset specified in the runtime options
	 * @return the rule set, or null if none could be read
	 */
	public static RuleSet readCurrentRules() {
		File f = NewOptionsManager.getInstance().getCurrentRulesFile();
		return readFromFile(f);
	}
	/**
	 * Apply any rules for the stdf file ( or not)
	 * @param mir
	 * @param sdr
	 * @param fName
	 * @return always true
	 */
	public boolean apply(MIR mir, SDR sdr, String fName) {
		// Each header rule gets the MIR or the SDR with the other one null, depending on which
		// record is being handled.
		if (headerTransformRules != null) {
			headerTransformRules.forEach(hr-> hr.matchAndReplace(mir, sdr, fName));
		}
		return true;
	}

	public boolean hasPartRules() {
		if (partTransformRules == null || partTransformRules.isEmpty()) {
			return false;
		}
		return true;
	} 
	/**
	 * Callers must check hasPartRules first, because a null list throws here. Every rule is
	 * evaluated, so several can change the same PRR.
	 */
	public boolean applyToPart(PRR prr ) {
		boolean changesMade = false;
		for (PartRule pr : partTransformRules) {
			if (pr.match(prr)) {				
				changesMade = true;
			}
		}
		return changesMade;
	}

	public boolean hasTestRules() {
		if (testTransformRules == null || testTransformRules.isEmpty()) {
			return false;
		}
		return true;
	} 

	public TestChanges applyToTest(String prog, long num, String testName) {
		if (testTransformRules == null) {
			return null;
		}
		// The first rule that returns changes wins; later matching rules are not applied.
		for (TestRule tr : testTransformRules ) {
			TestChanges tc = tr.match(num, testName,prog);
			if (tc != null) {
				return tc;
			}
		}
		return null;

	}

	public long getReloadTime() {
		return reloadTime;
	}
	
	public RecordUser getRecordUser(String fName) {
		return new RecordUser() {
			
			String program = null; // program name  to check transforms.
			// Taken once when the user is created, so rules added afterwards do not enable test
			// processing.
			boolean hasTestRules = RuleSet.this.hasTestRules();
			
			private void processSDR(SDR sdr) {
				RuleSet.this.apply(null, sdr, fName);
			}
			
			private void processMIR(MIR mir) {
				// Test records are matched against the job name from the MIR; records before any
				// MIR are looked up with a null program.
				program = mir.getJob_nam();
				RuleSet.this.apply(mir, null, fName);
			}
			
			private void processPTR(PTR ptr) {
				TestChanges tc = RuleSet.this.applyToTest(program, ptr.getTest_num(), ptr.getTest_txt());
				if ( tc != null) {
					if ( tc.newName != null) {
						ptr.setTest_txt(tc.newName);
					}
				}
			}
			
			private void processFTR( FTR ftr) {
				TestChanges tc = RuleSet.this.applyToTest(program, ftr.getTest_num(), ftr.getTest_txt());
				if ( tc != null) {
					if ( tc.newName != null) {
						ftr.setTest_txt(tc.newName);
					}
				}
			}
			
			private void processMPR(MPR mpr) {
				TestChanges tc = RuleSet.this.applyToTest(program, mpr.getTest_num(), mpr.getTest_txt());
				if ( tc != null) {
					if ( tc.newName != null) {
						mpr.setTest_txt(tc.newName);
					}
				}
			}

			@Override
			public void processRecord(DataRecord record, long offset) {
				
				if (record instanceof MIR) {
					processMIR((MIR)record);
				} else if (record instanceof SDR) {
					processSDR((SDR)record);
				} else if (hasTestRules ) {
					if (record instanceof PTR) {
						processPTR((PTR)record);
					} else if (record instanceof MPR) {
						processMPR((MPR)record);
					} else if (record instanceof FTR) {
						processFTR((FTR)record);
					}
				}		
			}

			@Override
			public void finish() {
				
			}
	};
	}
}

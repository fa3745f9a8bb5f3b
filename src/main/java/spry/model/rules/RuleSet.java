/*
 * Holds three kinds of transformation rules for test data records: header rules, test rules and
 * part rules. They are loaded either from a comma separated file or from JSON through Gson, and
 * are always written back as pretty printed JSON. Header rules are applied to MIR and SDR records,
 * and test rules can rename the test text of PTR, FTR and MPR records. getRecordUser wraps the set
 * in a RecordUser that takes the program name from the MIR and sends each record to the matching
 * apply method. Until a MIR is seen, test rules receive a null program.
 */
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

public class RuleSet {

	public static final String RULESET_LOCATION_KEY = "RuleSetLoc";
	/**
	 * File name used in the application directory when saveRules is given no file.
	 */
	public static final String DEFAULT_NAME = "QERules.json";
	

	/**
	 * A LinkedHashSet keeps insertion order, so the earliest added rule wins in applyToTest and
	 * getRuleForTest; whether duplicates collapse depends on TestRule equality. Each collection
	 * stays null until its first rule is added.
	 */
	private Set<TestRule> testTransformRules;
	private List<HeaderRule> headerTransformRules;
	private List<PartRule> partTransformRules;
	/**
	 * Set from the file's lastModified only by readFromCsv; a JSON load takes whatever value was
	 * serialized, since Gson writes this and silent but not the static logger.
	 */
	private long reloadTime;
	private static Logger logger = Logger.getLogger("spry.model.rules");
	private boolean silent = false;
	
	/**
	 * Gson fills fields directly, so collections absent from the JSON stay null.
	 */
	public static RuleSet readFromJson(File f) throws IOException { 
		Gson gson = new GsonBuilder().create();
		try (BufferedReader br = new BufferedReader(new FileReader(f));) {
			RuleSet rs = gson.fromJson(br, RuleSet.class);
			return rs;
		}
	}
	
	/**
	 * A null file falls back to the default name in the application directory, and the options
	 * manager is told about the new location.
	 */
	public void saveRules(File f) throws IOException {
		if (f == null) {
			f = new File(FileUtils.getAppDir(), DEFAULT_NAME);
			NewOptionsManager.getInstance().setCurrentRulesFile(f);
		}
		// rules are always written as JSON, so a CSV source gets a .json sibling
		else if (FileUtils.getExtension(f).equalsIgnoreCase("csv")) {
			f = new File(f.getParentFile(), f.getName()+".json");
			NewOptionsManager.getInstance().setCurrentRulesFile(f);
		}
		// Any existing file is deleted before the whole set is rewritten.
		if (f.exists()) f.delete();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();;
		String js = gson.toJson(this);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f));) {
			bw.write(js);
			bw.newLine();
		}
		
		
	}
	
	public boolean isSilent() { return silent; } 
	
	public void setSilent(boolean value) { silent = value; }

	// Each line is a comma separated rule whose first field is "header", "test" or "part"
	public static RuleSet readFromCsv(File f) throws IOException {
		RuleSet rs = new RuleSet();
		try (BufferedReader reader = new BufferedReader(new FileReader(f));) {
			while (reader.ready()) {
				String line = reader.readLine();
				if (line == null) break;
				// Only lines whose first character is # are skipped, because the check runs before
				// trimming.
				if (line.startsWith("#")) continue;
				line = line.trim();
				// There is no quoting, so a value cannot contain a comma, and String.split drops
				// trailing empty fields; for example "header,a=b,c=d" gives three parts.
				String[] parts = line.split(",");
				// A line such as "test,P1" gives two parts and is skipped.
				if (parts.length < 3) {
					logger.info("No rules defined in "+line);
					continue;
				}
				if (parts[0].equalsIgnoreCase("header")) {
					HeaderRule rule = new HeaderRule();
					for (int i = 1; i < parts.length; i++) {
						String value = parts[i].trim();
						// "set name=value" becomes a change and any other "field=pattern" becomes
						// a check. A value with a second "=", such as "a=b=c", splits into three
						// parts and is rejected.
						if (value.toLowerCase().startsWith("set ")) {
							String[] setParts = value.substring(4).split("=");
							if (setParts.length == 2) {
								rule.addChange(setParts[0].trim(), setParts[1].trim());
							}
							else {
								logger.info("Could not parse set statement "+value);
							}
					
						}
						else {						
							String[] checkParts = value.split("=");
							if (checkParts.length == 2) {
								String patternStr = StringUtils.transformStringFilter(checkParts[1].trim());
								rule.addCheck(checkParts[0].trim(),patternStr);
							}
							else {
								logger.info("Could not parse check "+value);
							}
						}

					}
					rs.addHeaderRule(rule);
				}
				else if (parts[0].equalsIgnoreCase("test")){
					// Test lines need exactly test,program,number,name,action, for example
					// "test,P1,100,*,wafer".
					if (parts.length != 5) {
						logger.info("Test rules "+line+" does not have 5 fields, ignoring");
						continue;
					}
					long number;
					try {
						// The number is parsed first, so a bad number discards the whole line
						// before any rule is built.
						number = Long.parseLong(parts[2].trim());
					} catch (NumberFormatException nfe) {
						logger.info("Test rule "+line+" has a non numeric test number, ignoring");
						continue;
					}
					TestRule tr = new TestRule();
					for (int i = 0; i < parts.length; i++) {
						String value = parts[i].trim();
						switch(i) {
							case 1: tr.setProgram(value); break;
							case 2: tr.setNumber(number); break;
							// A name of "*" sets the all-names flag instead of a name pattern.
							case 3: if (value.equals("*")) tr.setAllNames(true);
							   else tr.setName(StringUtils.transformStringFilter(value)); 
								
								break;
							// wafer, lot, x and y are compared ignoring case, serial must be lower
							// case, and NAME=new sets the replacement name. An unrecognised action
							// still adds the rule, with no action set.
							case 4: if (value.equalsIgnoreCase("wafer")) tr.setWafer(true);
									else if (value.equalsIgnoreCase("lot")) tr.setLot(true);
									else if (value.equals("serial")) tr.setPartSerial(true);
									else if (value.toUpperCase().startsWith("NAME=")) {
										String[] valueParts = value.split("=");
										if (valueParts.length != 2) {
											logger.info("could not split "+value);
										} else {
											tr.setNewName(valueParts[1].trim());
										}
									}
									else if (value.equalsIgnoreCase("x")) tr.setX(true);
									else if (value.equalsIgnoreCase("y")) tr.setY(true);
									break;
							
						}
					}
					// false avoids rewriting the rules file for every parsed line.
					rs.addTestRule(tr, false);
				}
				else if (parts[0].equalsIgnoreCase("part")) {
					PartRule rule = new PartRule();
					for (int i = 1; i < parts.length; i++) {
						String value = parts[i].trim();
						if (value.toLowerCase().startsWith("set ")) {
							String[] setParts = value.substring(4).split("=");
							if (setParts.length == 2) {
								rule.addChange(setParts[0].trim(), setParts[1].trim());
							}
							else {
								logger.info("Could not parse set statement "+value);
							}
					
						}
						else {						
							String[] checkParts = value.split("=");
							if (checkParts.length == 2) {
								String patternStr = StringUtils.transformStringFilter(checkParts[1].trim());
								rule.addCheck(checkParts[0].trim(),patternStr);
							}
							else {
								logger.info("Could not parse check "+value);
							}
						}
					}
					rs.addPartRule(rule);
				}
			}
		}
		rs.reloadTime = f.lastModified();
		return rs;
		
	}
	
	/**
	 * With save set, the whole set is written to the current rules file, and an IOException is
	 * passed to the exception handler rather than thrown.
	 */
	public void addTestRule(TestRule r, boolean save) {
		if (testTransformRules == null) testTransformRules = new LinkedHashSet<>();
		testTransformRules.add(r);
		if (save) {
			try {
				saveRules(NewOptionsManager.getInstance().getCurrentRulesFile());
			}
			catch (IOException io) {
				ExceptionHandlerManager.getInstance().handleException(io);
			}
		}
		
	}
	
	/**
	 * Program matches ignoring case and name matches exactly; the first match in insertion order
	 * is returned.
	 */
	public TestRule getRuleForTest(String prog, long num, String name) {
		if (prog == null) return null;
		Optional<TestRule> opt = 
				testTransformRules.stream()
					.filter(tr -> tr.getProgram().equalsIgnoreCase(prog))
					.filter(tr -> tr.getNumber() == num && tr.getName().equals(name))
					.findFirst();
		if (opt.isPresent()) return opt.get();
		else return null;
	}
	
	public void addPartRule(PartRule pr) {
		if (this.partTransformRules == null) this.partTransformRules = new ArrayList<>();
		partTransformRules.add(pr);
	}
	
	public void addHeaderRule(HeaderRule hr) {
		if (headerTransformRules == null) headerTransformRules = new ArrayList<>();
		headerTransformRules.add(hr);
	}
	
	/**
	 * Returns null when no test rules exist at all, otherwise a new set holding the same TestRule
	 * objects for that program, without header or part rules.
	 */
	public RuleSet getTestRulesForProgram(String prog) {
		if (testTransformRules == null) return null;
		RuleSet forProg = new RuleSet();
		testTransformRules.stream().filter(tr -> tr.getProgram().equalsIgnoreCase(prog))
			.forEach(tr -> forProg.addTestRule(tr, false));
		return forProg;
	}
	
	/**
	 * The reader is chosen by extension, ignoring case. Any other extension, a missing file or a
	 * read error gives null.
	 */
	public static RuleSet readFromFile(File f) {
		if (f == null || !f.exists()) return null;
		try {
			RuleSet rules = null;
			if (f.getName().toUpperCase().endsWith(".CSV")) rules = readFromCsv(f);
			else if (f.getName().toUpperCase().endsWith(".JSON")) rules = readFromJson(f);
			return rules;
		}
		catch (IOException io) {
			io.printStackTrace();
			logger.warning(io + " reading rules file "+f.getAbsolutePath());
			return null;
		}
	}
	
	public static RuleSet readCurrentRules() {
		File f = NewOptionsManager.getInstance().getCurrentRulesFile();
		return readFromFile(f);
	}
	
	/**
	 * Always returns true; the record user passes either mir or sdr with the other as null.
	 */
	public boolean apply(MIR mir, SDR sdr, String fName) {
		if (headerTransformRules != null) {
			headerTransformRules.forEach(hr -> hr.matchAndReplace(mir,sdr, fName));
		}
		return true;
	}
	
	public boolean hasPartRules() {
		return (partTransformRules != null && !partTransformRules.isEmpty());
	}
	
	/**
	 * Every part rule is tried instead of stopping at the first match, and the result is true if
	 * any matched. The list is null when no part rules were added, so hasPartRules should be
	 * checked first.
	 */
	public boolean applyToPart(PRR prr) {
		boolean changesMade = false;
		for (PartRule pr : partTransformRules) {
			if (pr.match(prr)) {
				changesMade = true;
			}
		}
		return changesMade;
	}
	
	public boolean hasTestRules() {
		return (testTransformRules != null && !testTransformRules.isEmpty());
	}
	
	/**
	 * Returns the changes from the first rule whose match gives a non-null result.
	 */
	public TestChanges applyToTest(String prog, long num, String testName) {
		if (testTransformRules == null) return null;
		TestChanges tc;
		for (TestRule tr : testTransformRules) {
			tc = tr.match(num,testName,prog);
			if (tc != null) return tc;
		}
		return null;
	}
	
	public long getReloadTime() {
		return reloadTime;
	}
	
	public RecordUser getRecordUser(final  String fName) {
		return new RecordUser() {
			
			String program = null;
			// Captured once when the user is created, so test rules added later do not turn on
			// test record processing for this user.
			boolean hasTestRules = RuleSet.this.hasTestRules();
			
			
			private void processSDR(SDR sdr) {
				RuleSet.this.apply(null, sdr, fName);
			}
			
			private void processMIR(MIR mir) {
				// The job name becomes the program used to match test rules on later records.
				program = mir.getJob_nam();
				RuleSet.this.apply(mir, null, fName);
			}
			
			private void processPTR(PTR ptr){
				TestChanges tc = RuleSet.this.applyToTest(program, ptr.getTest_num(), ptr.getTest_txt());
				// Only the new name is applied; a result without one leaves the record unchanged.
				if (tc != null && tc.newName != null) ptr.setTest_txt(tc.newName);
			}
			
			private void processFTR(FTR ftr) {
				TestChanges tc = RuleSet.this.applyToTest(program, ftr.getTest_num(), ftr.getTest_txt());
				if (tc != null && tc.newName != null) ftr.setTest_txt(tc.newName);
			}
			
			private void processMPR(MPR mpr) {
				TestChanges tc = RuleSet.this.applyToTest(program, mpr.getTest_num(), mpr.getTest_txt());
				if (tc != null && tc.newName != null) mpr.setTest_txt(tc.newName);
			}
			
			@Override
			public void finish() {
				
			}

			@Override
			public void processRecord(DataRecord record, long offset) {

				// MIR and SDR records always go to the header rules, test records only when test
				// rules existed, and PRR records are not handled here.
				if (record instanceof MIR) {
					processMIR((MIR) record);
				}
				else if (record instanceof SDR) {
					processSDR((SDR) record);
				}
				else if (hasTestRules) {
					if (record instanceof PTR) processPTR((PTR) record);
					else if (record instanceof MPR) processMPR((MPR) record);
					else if (record instanceof FTR) processFTR((FTR) record);
				}
				
			}
			
		};
	}
	
}

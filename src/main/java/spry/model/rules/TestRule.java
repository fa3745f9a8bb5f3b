package spry.model.rules;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.logging.Logger;

/**
 * A rule for the tests of a program: the tests with a number and a name (a regular expression, or all names)
 * get a new name and/or a special meaning (x, y, wafer, lot, serial, test site, timestamp).
 * Rule files (RuleSet) are written as JSON from the fields.
 */
public class TestRule {
	private static Logger logger = Logger.getLogger("spry.model.rules");

	private String program;
	private long number;
	private String name;
	private boolean allNames = false;
	private String newName;
	private boolean x = false;
	private boolean y = false;
	private boolean wafer = false;
	private boolean lot = false;
	private boolean partSerial = false;
	private boolean testSite = false;
	private boolean timeStamp = false;
	private transient Pattern namePattern;

	public TestRule() {
	}

	/**
	 * @return the changes of this rule when it applies to the test of that number and name in that program,
	 *         else null. A rule without program applies to every program.
	 */
	public TestChanges match(long testNumber, String testName, String prog) {
		if (program != null && !program.isEmpty() && !program.equals("*")
				&& (prog == null || !program.equalsIgnoreCase(prog))) {
			return null;
		}
		if (testNumber != number) {
			return null;
		}
		if (!allNames && !nameMatches(testName)) {
			return null;
		}
		return new TestChanges(this);
	}

	private boolean nameMatches(String testName) {
		if (name == null) {
			return true;
		}
		if (testName == null) {
			return false;
		}
		if (namePattern == null) {
			try {
				namePattern = Pattern.compile(name);
			} catch (PatternSyntaxException pse) {
				logger.info("Test rule name " + name + " is not a valid pattern, comparing it as text");
				namePattern = Pattern.compile(Pattern.quote(name));
			}
		}
		return namePattern.matcher(testName).matches();
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	/**
	 * @return the regular expression test names must match
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		namePattern = null;
	}

	public void setAllNames(boolean allNames) {
		this.allNames = allNames;
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public boolean isX() {
		return x;
	}

	public void setX(boolean x) {
		this.x = x;
	}

	public boolean isY() {
		return y;
	}

	public void setY(boolean y) {
		this.y = y;
	}

	public boolean isWafer() {
		return wafer;
	}

	public void setWafer(boolean wafer) {
		this.wafer = wafer;
	}

	public boolean isLot() {
		return lot;
	}

	public void setLot(boolean lot) {
		this.lot = lot;
	}

	public boolean isPartSerial() {
		return partSerial;
	}

	public void setPartSerial(boolean partSerial) {
		this.partSerial = partSerial;
	}

	public boolean isTestSite() {
		return testSite;
	}

	public boolean isTimeStamp() {
		return timeStamp;
	}
}

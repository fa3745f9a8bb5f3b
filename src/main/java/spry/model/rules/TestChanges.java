package spry.model.rules;

/**
 * What a matching test rule changes about a test: a new name, and whether the test's result carries a special
 * value of the part (x or y coordinate, wafer, lot, serial number, test site, timestamp).
 */
public class TestChanges {

	public String newName;
	private boolean x;
	private boolean y;
	private boolean wafer;
	private boolean lot;
	private boolean serial;
	private boolean testSite;
	private boolean timeStamp;

	public TestChanges() {
	}

	TestChanges(TestRule rule) {
		newName = rule.getNewName();
		x = rule.isX();
		y = rule.isY();
		wafer = rule.isWafer();
		lot = rule.isLot();
		serial = rule.isPartSerial();
		testSite = rule.isTestSite();
		timeStamp = rule.isTimeStamp();
	}

	public String getNewName() {
		return newName;
	}

	public boolean isX() {
		return x;
	}

	public boolean isY() {
		return y;
	}

	public boolean isWafer() {
		return wafer;
	}

	public boolean isLot() {
		return lot;
	}

	public boolean isSerial() {
		return serial;
	}

	public boolean isTestSite() {
		return testSite;
	}

	public boolean isTimeStamp() {
		return timeStamp;
	}
}

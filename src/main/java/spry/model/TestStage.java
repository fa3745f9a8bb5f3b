package spry.model;

import java.util.prefs.Preferences;

/**
 * The test stage of a lot insertion (e.g. hot / cold / room) is read from the record field the user
 * prefers (a "RECORD.FIELD" name such as "MIR.TEST_COD", like Wafer.getPreferredField()). By default no
 * field is named, so no stage is read.
 */
public class TestStage {
	private static final String key = "PreferredTestStage";
	private static String preferredField = null;

	public static String getPreferredField() {
		if (preferredField == null) {
			Preferences prefs = Preferences.userNodeForPackage(TestStage.class);
			preferredField = prefs.get(key, "");
		}
		return preferredField;
	}

	public static void setPreferredField(String value) {
		preferredField = value;
		Preferences prefs = Preferences.userNodeForPackage(TestStage.class);
		prefs.put(key, value);
	}
}

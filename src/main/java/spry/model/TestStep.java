package spry.model;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.input.DataFile;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * The retest step of a lot insertion, e.g. "P" (first production pass) or "R1", "R2" (retests). The
 * leading letter is the mode, the number the retest count.
 */
public class TestStep implements Comparable<TestStep>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final String key = "PreferredTestStep";
	private static final Pattern stepPattern = Pattern.compile("([A-Za-z])\\s*(\\d*)");
	private static final Pattern retestInName = Pattern.compile("[_\\-.]R(\\d+)[_\\-.]", Pattern.CASE_INSENSITIVE);

	private static final Map<String, String> mappings = new ConcurrentHashMap<>();
	private static String preferredField = null;

	private final String label;
	private final ModeCode mode;
	private final int number;

	private TestStep(String label) {
		this.label = label;
		Matcher m = stepPattern.matcher(label);
		if (m.matches()) {
			mode = ModeCode.parse(m.group(1));
			number = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
		} else {
			mode = null;
			number = 0;
		}
	}

	/**
	 * Make all later steps generated from one label use another label instead.
	 */
	public static void addMapping(String from, String to) {
		if (from != null && to != null) {
			mappings.put(from.trim(), to.trim());
		}
	}

	/**
	 * @param value a step label such as "P" or "R1" (mappings are applied)
	 * @return the step, or null if the label is empty
	 */
	public static TestStep generate(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String label = value.trim();
		String mapped = mappings.get(label);
		return new TestStep(mapped == null ? label : mapped);
	}

	/**
	 * Derive the step from the MIR retest code (Y, N or the retest count), or from the mode code, or
	 * from an "_R<n>_" in the file name.
	 * @return the step, or null if none of them tells
	 */
	public static TestStep generate(MIR mir, DataFile df) {
		if (mir != null) {
			TestStep step = fromRetestCode(mir.getRtst_cod());
			if (step != null) {
				return step;
			}
			if (ModeCode.R.equals(ModeCode.parse(mir.getMode_cod()))) {
				return generate("R1");
			}
		}
		if (df != null && df.getName() != null) {
			Matcher m = retestInName.matcher(df.getName());
			if (m.find()) {
				return generate("R" + m.group(1));
			}
		}
		return null;
	}

	/**
	 * @param code an STDF RTST_COD: N (first test), Y (retest) or the retest count
	 * @return the step, or null for any other code
	 */
	private static TestStep fromRetestCode(String code) {
		String rtst = code == null ? "" : code.trim().toUpperCase();
		if (rtst.length() == 1 && Character.isDigit(rtst.charAt(0))) {
			return generate(rtst.equals("0") ? "P" : "R" + rtst);
		} else if (rtst.equals("Y")) {
			return generate("R1");
		} else if (rtst.equals("N")) {
			return generate("P");
		}
		return null;
	}

	/**
	 * Make the step from the record field named by the preference (see getPreferredField): a step label
	 * or a retest code; any other value gives the production step P.
	 */
	public static TestStep makeTestStepFromPref(MIR mir, MRR mrr) {
		Object value = StdfRecordTypes.getFieldValue(getPreferredField(), mir, mrr);
		String text = value == null ? "" : value.toString().trim();
		String mapped = mappings.get(text);
		if (mapped != null) {
			return new TestStep(mapped);
		}
		if (stepPattern.matcher(text).matches() && ModeCode.parse(text) != null) {
			return new TestStep(text.toUpperCase());
		}
		TestStep step = fromRetestCode(text);
		return step != null ? step : generate("P");
	}

	public static String getPreferredField() {
		if (preferredField == null) {
			Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
			preferredField = prefs.get(key, "MIR.RTST_COD");
		}
		return preferredField;
	}

	public static void setPreferredField(String value) {
		preferredField = value;
		Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
		prefs.put(key, value);
	}

	public ModeCode getMode() {
		return mode;
	}

	/**
	 * @return true for the first production pass
	 */
	public boolean isOriginalProd() {
		return mode == ModeCode.P && number <= 1;
	}

	@Override
	public int compareTo(TestStep o) {
		if (mode != o.mode) {
			if (mode == ModeCode.P) {
				return -1;
			} else if (o.mode == ModeCode.P) {
				return 1;
			}
		}
		int cmp = Integer.compare(number, o.number);
		return cmp != 0 ? cmp : label.compareTo(o.label);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TestStep && ((TestStep) obj).label.equals(label);
	}

	@Override
	public int hashCode() {
		return label.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}

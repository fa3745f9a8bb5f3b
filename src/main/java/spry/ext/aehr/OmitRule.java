package spry.ext.aehr;

public class OmitRule {

    String seq;
    String pin;
    String testName;

    boolean endOfStep = false;

    /**
     * Keys seq, PIN and TEST match case-insensitively. Other keys are dropped, and a repeated key
     * keeps its last value.
     */
    static OmitRule makeRule(String line) {
        OmitRule rule = new OmitRule();
        String[] parts = line.split(";");
        for (String p : parts) {
            String[] inner = p.split(":");
            if (inner.length < 2) {
                System.err.println("ignore omit str " + p);
            } else {
                if (inner[0].equalsIgnoreCase("seq")) {
                    rule.seq = inner[1];
                } else if (inner[0].equalsIgnoreCase("PIN")) {
                    rule.pin = inner[1];
                } else if (inner[0].equalsIgnoreCase("TEST")) {
                    rule.testName = inner[1];
                }
            }
        }
        return rule;
    }

    /**
     * A null field matches anything, so a rule with no fields excludes every test. unitLabel is
     * only printed.
     */
    public boolean excludeTest(String patternLabel, String psLabel, String unitLabel, int testSuffix) {
        boolean matched = true;
        if (seq != null) {
            if (!seq.equals(patternLabel)) {
                System.err.format("%s does not match %s\n", seq, patternLabel);
                matched = false;
            }
        }
        if (matched) {
            if (pin != null) {
                if (!pin.equals(psLabel)) {
                    matched = false;
                    System.err.format("%s does not match %s\n", pin, psLabel);
                }
            }
        }

        if (matched) {
            if (testName != null) {
                // Compares against the decimal text of testSuffix, so "5" matches 5 but "05" does
                // not.
                if (!testName.equals(String.valueOf(testSuffix))) {
                    matched = false;
                }
            }
        }
        if (matched) {
            System.err.format("Exclude %s %s %s %d\n", patternLabel, psLabel, unitLabel, testSuffix);
        }
        return matched;
    }
}

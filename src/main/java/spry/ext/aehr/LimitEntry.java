package spry.ext.aehr;

import java.util.Map;
import java.util.TreeMap;

public class LimitEntry {

    Short step = null;
    String vset;
    String pin;
    String sequence = null;
    Map<String, Float> tests = new TreeMap<>();

    /**
     * Input is ';'-separated "key:value" sections. With VSET the sections are step, sequence,
     * vset, pin, limits. Without it they are step, sequence, pin, limits. Null input gives null.
     */
    public static LimitEntry fromLimitString(String str) {
        LimitEntry entry = new LimitEntry();
        if (str == null) {
            return null;
        }
        String[] limitParts = null;
        // Any occurrence of "VSET" in the string selects the five-section layout.
        if (str.contains("VSET")) {
            String[] values = str.split(";");
            String stepSection = values[0];
            entry.step = Short.parseShort(stepSection.split(":")[1]);

            String vsetSection = values[2];
            String pinSection = values[3];
            // A sequence section without a ':' value gets the end-of-step label.
            String[] sequenceParts = values[1].split(":");
            if (sequenceParts.length > 1) {
                entry.sequence = sequenceParts[1];
            } else {
                entry.sequence = "end-of-step reading";
            }
            String limitsSection = values[4];
            String[] vsetParts = vsetSection.split(":");
            entry.vset = vsetParts[1];
            entry.pin = pinSection.split(":")[1];
            // Drops the first seven characters of the limits section. The rest is comma-separated
            // "name:value" pairs.
            limitParts = limitsSection.substring(7).split(",");
        } else {
            String[] values = str.split(";");
            String stepSection = values[0];
            entry.step = Short.parseShort(stepSection.split(":")[1]);
            String pinSection = values[2];
            String[] sequenceParts = values[1].split(":");
            if (sequenceParts.length > 1) {
                entry.sequence = sequenceParts[1];
            } else {
                entry.sequence = "end-of-step reading";
            }
            String limitsSection = values[3];
            entry.pin = pinSection.split(":")[1];
            limitParts = limitsSection.substring(7).split(",");

        }
        // Only NumberFormatException is caught, so a bad number skips that pair and later pairs
        // still parse. A repeated name keeps its last value, and tests stay sorted by name.
        for (int i = 0; i < limitParts.length; i++) {
            try {
                String[] vals = limitParts[i].split(":");
                entry.tests.put(vals[0], Float.parseFloat(vals[1]));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return entry;
    }

    @Override
    public String toString() {
        return String.format("step:%s, vset %s, pin %s, sequence %s", step, vset, pin, sequence);
    }
}

/*
 * Produces IDs by appending a counter to a prefix, zero-padded to a minimum width; each call to
 * next advances the counter by one.
 */
package spry.ui.edit;

public class SequentialIdGenerator {

    private final String prefix;
    private final int padding;
    private long nextValue;

    public SequentialIdGenerator(String prefix, long startValue, int padding) {
        this.prefix = prefix == null ? "" : prefix;
        this.nextValue = startValue;
        this.padding = Math.max(0, padding);
    }

    public String next() {
        String numeric;
        if (padding > 0) {
            // For example, prefix P, padding 4 and value 7 give P0007; a wider value such as 12345
            // is not cut.
            numeric = String.format("%0" + padding + "d", nextValue);
        } else {
            numeric = Long.toString(nextValue);
        }
        nextValue++;
        return prefix + numeric;
    }
}

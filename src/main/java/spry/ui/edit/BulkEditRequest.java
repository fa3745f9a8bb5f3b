/*
 * Carries one bulk edit's parameters from the dialog to the engine, and its fields cannot change
 * once it is built. Values are stored as given, with no checks. Which values matter depends on the
 * operation: find and replace for the two replace modes, and prefix, start and padding for
 * sequential assignment.
 */
package spry.ui.edit;

public class BulkEditRequest {
    private final EditField field;
    private final EditOperationType operationType;
    private final String findValue;
    private final String replaceValue;
    private final String sequentialPrefix;
    private final long sequentialStart;
    private final int sequentialPadding;

    /**
     * Nulls are accepted. Where the engine uses the find and replace strings it turns null into an
     * empty string, except that REPLACE without a find value returns the replace value as it is.
     */
    public BulkEditRequest(EditField field,
                           EditOperationType operationType,
                           String findValue,
                           String replaceValue,
                           String sequentialPrefix,
                           long sequentialStart,
                           int sequentialPadding) {
        this.field = field;
        this.operationType = operationType;
        this.findValue = findValue;
        this.replaceValue = replaceValue;
        this.sequentialPrefix = sequentialPrefix;
        this.sequentialStart = sequentialStart;
        this.sequentialPadding = sequentialPadding;
    }

    public EditField getField() {
        return field;
    }

    public EditOperationType getOperationType() {
        return operationType;
    }

    public String getFindValue() {
        return findValue;
    }

    public String getReplaceValue() {
        return replaceValue;
    }

    public String getSequentialPrefix() {
        return sequentialPrefix;
    }

    public long getSequentialStart() {
        return sequentialStart;
    }

    public int getSequentialPadding() {
        return sequentialPadding;
    }
}

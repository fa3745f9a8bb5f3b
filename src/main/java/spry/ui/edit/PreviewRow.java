/*
 * Holds one immutable line of a bulk-edit preview: the file and record, the value before and after
 * the edit, and whether the edit changes it.
 */
package spry.ui.edit;

public class PreviewRow {

    private final String fileName;
    private final long recordIndex;
    private final String beforeValue;
    private final String afterValue;
    /**
     * Stored as given rather than computed from the two values, so the caller decides what counts
     * as a change.
     */
    private final boolean changed;

    public PreviewRow(String fileName, long recordIndex, String beforeValue, String afterValue, boolean changed) {
        this.fileName = fileName;
        this.recordIndex = recordIndex;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
        this.changed = changed;
    }

    public String getFileName() {
        return fileName;
    }

    public long getRecordIndex() {
        return recordIndex;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public boolean isChanged() {
        return changed;
    }
}

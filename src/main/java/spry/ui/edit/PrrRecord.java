/*
 * Holds one PRR record's part ID and part text under a fixed record index; the two text fields are
 * mutable so an edit can change them in place.
 */
package spry.ui.edit;

public class PrrRecord {

    private final long recordIndex;
    private String partId;
    private String partTxt;

    public PrrRecord(long recordIndex, String partId, String partTxt) {
        this.recordIndex = recordIndex;
        this.partId = partId;
        this.partTxt = partTxt;
    }

    public long getRecordIndex() {
        return recordIndex;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getPartTxt() {
        return partTxt;
    }

    public void setPartTxt(String partTxt) {
        this.partTxt = partTxt;
    }
}

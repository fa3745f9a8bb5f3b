/*
 * Pairs each file result, pass or double unit, with an output label and a readable description.
 */
package spry.ext.carsem;

public enum FileOutcome {
    Passed("PASS", "Pass"),
    Failed("DOUBLE_UNIT", "Double Unit");
    
    private String fileLabel;
    private String desc;

    private FileOutcome(String fileLabel, String desc) {
        this.fileLabel = fileLabel;
        this.desc = desc;
    }

    public String getFileLabel() {
        return fileLabel;
    }

    public String getDesc() {
        return desc;
    }
}

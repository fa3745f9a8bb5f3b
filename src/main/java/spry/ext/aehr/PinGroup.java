package spry.ext.aehr;

import java.util.List;

/**
 * A group of serial-bit pins (&lt;SerialBitLabels strSequenceLabel&gt;), written as a PGR over the pins' PMR indexes.
 */
public class PinGroup {
	/** PMR indexes of the pins in this group (1-based). */
	List<Integer> indexes;

	private String label;
	private int groupIndex;

	public PinGroup() {
	}

	public List<Integer> getIndexes() {
		return indexes;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}
}

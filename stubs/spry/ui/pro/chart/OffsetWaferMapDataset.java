/*
 * Stand-in for the members WaferMapDataset(int, int, int, int), getXOffset(), getYOffset() and
 * setRotation(int) of org.jfree.data.general.WaferMapDataset in the maker's modified JFreeChart
 * (stock JFreeChart 1.0.19 lacks them).
 */
package spry.ui.pro.chart;

import org.jfree.data.general.WaferMapDataset;

/**
 * A wafer map dataset whose chips keep their own (possibly negative) X/Y coordinates. The offsets move
 * the smallest coordinate onto column/row 0 of the chip grid.
 */
@SuppressWarnings("serial")
public class OffsetWaferMapDataset extends WaferMapDataset {
	private final int xOffset;
	private final int yOffset;
	private int rotation = 0;

	/**
	 * @param maxX largest chip X coordinate
	 * @param maxY largest chip Y coordinate
	 * @param minX smallest chip X coordinate
	 * @param minY smallest chip Y coordinate
	 */
	public OffsetWaferMapDataset(int maxX, int maxY, int minX, int minY) {
		super(Math.max(0, maxX - minX), Math.max(0, maxY - minY));
		xOffset = -minX;
		yOffset = -minY;
	}

	/**
	 * A copy of a plain dataset (chips 0..maxChipX, 0..maxChipY, no offset), or the dataset itself when it
	 * already is an OffsetWaferMapDataset.
	 */
	public static OffsetWaferMapDataset of(WaferMapDataset plain) {
		if (plain instanceof OffsetWaferMapDataset) {
			return (OffsetWaferMapDataset) plain;
		}
		OffsetWaferMapDataset copy = new OffsetWaferMapDataset(plain.getMaxChipX(), plain.getMaxChipY(), 0, 0);
		copy.setChipSpace(plain.getChipSpace());
		for (int x = 0; x <= plain.getMaxChipX(); x++) {
			for (int y = 0; y <= plain.getMaxChipY(); y++) {
				Number value = plain.getChipValue(x, y);
				if (value != null) {
					copy.setValue(value, x, y);
				}
			}
		}
		return copy;
	}

	/** @return the amount added to a chip X coordinate to get its column in the chip grid */
	public int getXOffset() {
		return xOffset;
	}

	/** @return the amount added to a chip Y coordinate to get its row in the chip grid */
	public int getYOffset() {
		return yOffset;
	}

	/**
	 * @param degrees clockwise rotation of the displayed map; rounded to a multiple of 90
	 */
	public void setRotation(int degrees) {
		rotation = Math.floorMod(Math.round(degrees / 90f), 4) * 90;
		fireDatasetChanged();
	}
}

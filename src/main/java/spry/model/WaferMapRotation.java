package spry.model;

import spry.reader.stdf.WCR;

/**
 * Rotation of a displayed wafer map, in clockwise steps of 90 degrees, expressed as a switch of the X and
 * Y axes followed by reversal of the display axes.
 */
public enum WaferMapRotation {
	zero(0, false, false, false),
	ninety(90, true, true, false),
	oneEighty(180, false, true, true),
	twoSeventy(270, true, false, true);

	private final int degrees;
	private final boolean switchXY;
	private final boolean reverseX;
	private final boolean reverseY;

	WaferMapRotation(int degrees, boolean switchXY, boolean reverseX, boolean reverseY) {
		this.degrees = degrees;
		this.switchXY = switchXY;
		this.reverseX = reverseX;
		this.reverseY = reverseY;
	}

	/**
	 * @return the rotation in degrees (0, 90, 180 or 270)
	 */
	public int getRotation() {
		return degrees;
	}

	public boolean isSwitchXY() {
		return switchXY;
	}

	public boolean isReverseX() {
		return reverseX;
	}

	public boolean isReverseY() {
		return reverseY;
	}

	/**
	 * @param degrees a rotation in degrees; rounded to a multiple of 90
	 */
	public static WaferMapRotation fromDegrees(int degrees) {
		int steps = Math.floorMod(Math.round(degrees / 90f), 4);
		return values()[steps];
	}

	/**
	 * The rotation that shows the wafer flat (WCR WF_FLAT) at the bottom.
	 * @param wcr the wafer configuration record, may be null
	 */
	public static WaferMapRotation fromWcr(WCR wcr) {
		if (wcr == null || wcr.getWf_flat() == null) {
			return zero;
		}
		switch (wcr.getWf_flat().trim().toUpperCase()) {
		case "L":
			return twoSeventy;
		case "U":
			return oneEighty;
		case "R":
			return ninety;
		default:
			return zero;
		}
	}
}

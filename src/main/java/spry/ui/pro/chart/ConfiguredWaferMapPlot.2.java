/*
 * Draws a wafer map whose chips are rotated, mirrored and zoomed according to a
 * WaferMapConfiguration and to a zoom window on each axis. Zoom requests on either axis narrow a
 * fractional window in 0..1, which clipZoom keeps valid. getChipXValues, getChipYValues and
 * getWaferEdge turn that window into larger chips and an origin shifted off-screen, and draw clips
 * painting to the plot area so the enlarged map stays inside it. Display grid positions and
 * dataset chip coordinates are converted both ways by getLogicalX/Y and getDisplayX/Y, which swap
 * axes and mirror around the cached midpoints; findChipAtPoint uses them to describe the chip
 * under a point. Each public zoom change fires a change event so the chart redraws.
 */
package spry.ui.pro.chart;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.WaferMapPlot;
import org.jfree.data.general.WaferMapDataset;

import spry.model.WaferMapConfiguration;
import spry.model.WaferMapRotation;

public class ConfiguredWaferMapPlot extends WaferMapPlot {

	/**
	 * May be null or have no rotation; in either case the coordinate mappings return their input
	 * unchanged, and chip counts and offsets come straight from the dataset.
	 */
	private WaferMapConfiguration config;
	// Cached midpoint of the chips, used when reversing an axis
	double middleX;
	double middleY;
	/**
	 * Visible window of each axis as fractions of the full map, starting at 0..1; after any zoom,
	 * clipZoom keeps the window inside 0..1 and at least MIN_ZOOM_SPAN wide.
	 */
	private double domainLower = 0;
	private double domainUpper = 1;
	private double rangeLower = 0;
	private double rangeUpper = 1;
	private static final double MIN_ZOOM_SPAN = 0.02;

	public ConfiguredWaferMapPlot(WaferMapDataset dataset, WaferMapConfiguration configuration) {
		super(dataset);
		this.config = configuration;
		// With maxChipX 9 and offset 0 the midpoint is 4.5, so mirroring maps chip 0 to 9 and chip
		// 3 to 6.
		this.middleX = dataset.getMaxChipX() / 2.0 - dataset.getXOffset();
		this.middleY = dataset.getMaxChipY() / 2.0 - dataset.getYOffset();
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D plotArea, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		// Zoomed chips are drawn larger and can start left of or above the plot area, so painting
		// is clipped to it; the finally block restores the caller's clip even if drawing throws.
		Shape originalClip = g2.getClip();
		g2.clip(plotArea);
		try {
			super.draw(g2, plotArea, anchor, parentState, info);
		} finally {
			g2.setClip(originalClip);
		}
	}

	// Chip counts swap when the rotation switches X and Y
	protected int getXChips() {
		if(config != null && config.getRotation() != null && config.getRotation().isSwitchXY()) {
			return getDataset().getMaxChipY() + 1;
		}
		// The max index is inclusive, so maxChipX 9 gives 10 columns.
		return getDataset().getMaxChipX() + 1;
	}

	protected int getYChips() {
		if(config != null && config.getRotation() != null && config.getRotation().isSwitchXY()) {
			return getDataset().getMaxChipX() + 1;
		}
		return getDataset().getMaxChipY() + 1;
	}

	public boolean isDomainZoomable() {
		return true;
	}

	public boolean isRangeZoomable() {
		return true;
	}

	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source) {
		// A factor of zero or less resets the axis to the full map; otherwise the span is scaled
		// around the current window's centre, so 0.5 halves it.
		if (factor <= 0.0) {
			this.resetDomainZoom();
		} else {
			this.zoomAroundCenter(true, factor);
		}
		this.fireChangeEvent();
	}

	@Override
	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source, boolean useAnchor) {
		// With an anchor, the zoom centres on the source point rather than on the middle of the
		// current window.
		if (useAnchor) {
			this.zoomDomainAxes(factor, info, source, source);
		} else {
			this.zoomDomainAxes(factor, info, source);
		}
	}

	public void zoomDomainAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info, Point2D source) {
		// Percentages are relative to the current window, not to the whole map: a window of
		// 0.2..0.6 with 0.5 and 1.0 becomes 0.4..0.6. Asking for 0..1 or wider resets to the full
		// map instead.
		if (lowerPercent <= 0.0 && upperPercent >= 1.0) {
			this.resetDomainZoom();
		} else {
			double span = this.domainUpper - this.domainLower;
			this.setDomainZoom(this.domainLower + span * lowerPercent, this.domainLower + span * upperPercent);
		}
		this.fireChangeEvent();
	}

	public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source) {
		if (factor <= 0.0) {
			this.resetRangeZoom();
		} else {
			this.zoomAroundCenter(false, factor);
		}
		this.fireChangeEvent();
	}

	@Override
	public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source, boolean useAnchor) {
		if (useAnchor) {
			this.zoomRangeAxes(factor, info, source, source);
		} else {
			this.zoomRangeAxes(factor, info, source);
		}
	}

	public void zoomRangeAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info, Point2D source) {
		if (lowerPercent <= 0.0 && upperPercent >= 1.0) {
			this.resetRangeZoom();
		} else {
			double span = this.rangeUpper - this.rangeLower;
			this.setRangeZoom(this.rangeLower + span * lowerPercent, this.rangeLower + span * upperPercent);
		}
		this.fireChangeEvent();
	}

	private void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source, Point2D anchor) {
		if (factor <= 0.0) {
			this.resetDomainZoom();
		} else {
			this.zoomAroundAnchor(true, factor, info, anchor);
		}
		this.fireChangeEvent();
	}

	private void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source, Point2D anchor) {
		if (factor <= 0.0) {
			this.resetRangeZoom();
		} else {
			this.zoomAroundAnchor(false, factor, info, anchor);
		}
		this.fireChangeEvent();
	}

	private void zoomAroundCenter(boolean domain, double factor) {
		double lower = domain ? this.domainLower : this.rangeLower;
		double upper = domain ? this.domainUpper : this.rangeUpper;
		zoomAround(domain, factor, (lower + upper) / 2.0);
	}

	private void zoomAroundAnchor(boolean domain, double factor, PlotRenderingInfo info, Point2D anchor) {
		// Converts the anchor's pixel position into a fraction of the plot area and then into a
		// point of the current window: an area at x 100 and 400 wide, with the anchor at x 200,
		// gives 0.25, and a window of 0.2..0.6 puts the centre at 0.3. Without rendering info, an
		// anchor or a plot area, it falls back to the window centre.
		if (info != null && anchor != null && info.getPlotArea() != null) {
			Rectangle2D plotArea = info.getPlotArea();
			double percent;
			if (domain) {
				percent = (anchor.getX() - plotArea.getX()) / plotArea.getWidth();
				percent = this.domainLower + (this.domainUpper - this.domainLower) * percent;
			} else {
				percent = (anchor.getY() - plotArea.getY()) / plotArea.getHeight();
				percent = this.rangeLower + (this.rangeUpper - this.rangeLower) * percent;
			}
			zoomAround(domain, factor, percent);
		} else {
			zoomAroundCenter(domain, factor);
		}
	}

	private void zoomAround(boolean domain, double factor, double center) {
		double lower = domain ? this.domainLower : this.rangeLower;
		double upper = domain ? this.domainUpper : this.rangeUpper;
		// The new span is the old span times factor, centred on center: span 1, factor 0.5 and
		// center 0.5 give 0.25..0.75 before clipping.
		double newSpan = (upper - lower) * factor;
		if (domain) {
			this.setDomainZoom(center - newSpan / 2.0, center + newSpan / 2.0);
		} else {
			this.setRangeZoom(center - newSpan / 2.0, center + newSpan / 2.0);
		}
	}

	private void setDomainZoom(double lower, double upper) {
		double[] clipped = clipZoom(lower, upper);
		this.domainLower = clipped[0];
		this.domainUpper = clipped[1];
	}

	private void setRangeZoom(double lower, double upper) {
		double[] clipped = clipZoom(lower, upper);
		this.rangeLower = clipped[0];
		this.rangeUpper = clipped[1];
	}

	private double[] clipZoom(double lower, double upper) {
		// Reversed bounds are swapped, a span under MIN_ZOOM_SPAN is widened around its midpoint,
		// and a window past either end is shifted back rather than shrunk. For example, -0.1..0.3
		// becomes 0..0.4, and 0.5..0.505 becomes 0.4925..0.5125.
		if (upper < lower) {
			double temp = lower;
			lower = upper;
			upper = temp;
		}
		if (upper - lower < MIN_ZOOM_SPAN) {
			double center = (lower + upper) / 2.0;
			lower = center - MIN_ZOOM_SPAN / 2.0;
			upper = center + MIN_ZOOM_SPAN / 2.0;
		}
		if (lower < 0.0) {
			upper -= lower;
			lower = 0.0;
		}
		if (upper > 1.0) {
			lower -= upper - 1.0;
			upper = 1.0;
		}
		// The final clamp keeps both bounds in 0..1 even when the window was wider than 1 and the
		// shift pushed lower below 0.
		return new double[]{Math.max(0.0, lower), Math.min(1.0, upper)};
	}

	private void resetDomainZoom() {
		this.domainLower = 0.0;
		this.domainUpper = 1.0;
	}

	private void resetRangeZoom() {
		this.rangeLower = 0.0;
		this.rangeUpper = 1.0;
	}

	// Used to account for configured rotations and offsets
	protected Number getChipValueFromDisplay(int displayX, int displayY) {
		return getDataset().getChipValue(getLogicalX(displayX, displayY), getLogicalY(displayX, displayY));
	}

	@Override
	public String findChipAtPoint(double x, double y, Rectangle2D plotArea) {
		int xchips;
		int ychips;
		if (getDataset() == null || plotArea == null) {
			return null;
		}
		xchips = getXChips();
		ychips = getYChips();
		double space = getDataset().getChipSpace();
		double[] xValues = getChipXValues(plotArea, xchips, space);
		double[] yValues = getChipYValues(plotArea, ychips, space);
		double chipWidth = xValues[0];
		double chipStartX = xValues[1];
		double chipHeight = yValues[0];
		double chipStartY = yValues[1];
		// Chip x/y is column/row, so it starts at 0
		int displayX = (int) Math.floor((x - chipStartX + chipWidth + space) / (chipWidth + space));
		// Since we're starting at the bottom, subtract from ychips
		int displayY = (int) Math.floor((y - chipStartY + chipHeight + space) / (chipHeight + space));
		// The floor above yields a 1-based column, so subtracting 1 and the offset gives the
		// display column; a point exactly at chipStartX lands in column 1, which becomes -xOffset.
		displayX = displayX - this.getXOffset() - 1;
		displayY = ychips -  displayY - this.getYOffset();
		int logicalX = getLogicalX(displayX, displayY);
		int logicalY = getLogicalY(displayX, displayY);
		Number bin = getDataset().getChipValue(logicalX, logicalY);
		// Points outside the map, or on chips without a value, return null instead of a
		// description.
		if (bin == null) {
			return null;
		}
		return "x=" + logicalX + ", y=" + logicalY + ", bin=" + bin;
	}

	/**
	 * When the rotation switches axes, the logical coordinate comes from the other display
	 * coordinate; mirroring then uses whatever midpoint the caller passes.
	 */
	private int getLogicalValue(int displayThis, int displayOther, double logicalMiddle, boolean reverse) {
		if (config == null || config.getRotation() == null) {
			return displayThis;
		}
		WaferMapRotation rotation = config.getRotation();
		int logicalPos = rotation.isSwitchXY() ? displayOther : displayThis;
		if (reverse) {
			logicalPos = swapValue(logicalPos, logicalMiddle);
		}
		return logicalPos;
	}

	protected int getLogicalX(int displayX, int displayY) {
		if (config == null || config.getRotation() == null) {
			return displayX;
		}
		// The rotation's reversal and the configuration's own reversal are combined with XOR, so
		// setting both cancels out and leaves the axis unmirrored.
		return getLogicalValue(displayX, displayY, middleX, config.getRotation().isReverseX() ^ config.reverseX());
	}

	protected int getLogicalY(int displayX, int displayY) {
		if (config == null || config.getRotation() == null) {
			return displayY;
		}
		return getLogicalValue(displayY, displayX, middleY, config.getRotation().isReverseY() ^ config.reverseY());
	}

	/**
	 * Reverses getLogicalValue: with switched axes, both the coordinate and the midpoint used for
	 * mirroring are taken from the other axis.
	 */
	private int getDisplayValue(int thisDim, int otherDim, double thisMiddle, double otherMiddle, boolean reverse) {
		if (config == null || config.getRotation() == null) {
			// No rotation, should display as is
			return thisDim;
		}
		WaferMapRotation rotation = config.getRotation();
		double useMiddle = thisMiddle;
		if (rotation.isSwitchXY()) {
			useMiddle = otherMiddle;
			thisDim = otherDim;
		}
		if (reverse) {
			return swapValue(thisDim, useMiddle);
		}
		return thisDim;
	}

	protected int getDisplayX(int logicalX, int logicalY) {
		if (config == null || config.getRotation() == null) {
			return logicalX;
		}
		return getDisplayValue(logicalX, logicalY, middleX, middleY, config.getRotation().isReverseX() ^ config.reverseX());
	}

	protected int getDisplayY(int logicalX, int logicalY) {
		if (config == null || config.getRotation() == null) {
			return logicalY;
		}
		return getDisplayValue(logicalY, logicalX, middleY, middleX, config.getRotation().isReverseY() ^ config.reverseY());
	}

	// Mirrors the value around axisAvg
	private int swapValue(int value, double axisAvg) {
		// Computes 2*axisAvg - value and truncates toward zero: value 3 around 4.5 gives 6.
		return (int) ((value - axisAvg) * -1.0 + axisAvg);
	}

	@Override
	protected void drawWaferEdge(Graphics2D g2, Rectangle2D plotArea, double includePct) {
		super.drawWaferEdge(g2, plotArea, includePct);
	}

	@Override
	protected Ellipse2D getWaferEdge(Rectangle2D plotArea) {
		// Scales and shifts the wafer outline like the chips: a frame 400 wide with a window of
		// 0.25..0.75 becomes 800 wide and moves 200 left. When both axes show the full map, the
		// base ellipse is returned unchanged.
		Ellipse2D edge = super.getWaferEdge(plotArea);
		double domainSpan = this.domainUpper - this.domainLower;
		double rangeSpan = this.rangeUpper - this.rangeLower;
		if (domainSpan >= 1.0 && rangeSpan >= 1.0) {
			return edge;
		}
		Rectangle2D frame = edge.getFrame();
		double x = frame.getX() - this.domainLower * frame.getWidth() / domainSpan;
		double y = frame.getY() - this.rangeLower * frame.getHeight() / rangeSpan;
		double width = frame.getWidth() / domainSpan;
		double height = frame.getHeight() / rangeSpan;
		return new Ellipse2D.Double(x, y, width, height);
	}

	// Offsets swap when the rotation switches X and Y
	protected int getXOffset() {
		if(config != null && config.getRotation() != null  && config.getRotation().isSwitchXY()) {
			return getDataset().getYOffset();
		}
		return getDataset().getXOffset();
	}

	protected int getYOffset() {
		if(config != null && config.getRotation() != null  && config.getRotation().isSwitchXY()) {
			return getDataset().getXOffset();
		}
		return getDataset().getYOffset();
	}

	@Override
	protected double[] getChipXValues(java.awt.geom.Rectangle2D plotArea, int xchips, double space) {
		double[] base = super.getChipXValues(plotArea, xchips, space);
		return applyZoom(base, xchips, space, this.domainLower, this.domainUpper);
	}

	@Override
	protected double[] getChipYValues(java.awt.geom.Rectangle2D plotArea, int ychips, double space) {
		double[] base = super.getChipYValues(plotArea, ychips, space);
		return applyZoom(base, ychips, space, this.rangeLower, this.rangeUpper);
	}

	private double[] applyZoom(double[] base, int chips, double space, double lower, double upper) {
		// base holds the chip size and then the start position. Dividing the size by the visible
		// fraction enlarges the chips, and the start moves back by lower times the full map
		// length: size 10, space 1, fraction 0.5, 50 chips and lower 0.25 give size 20 and a start
		// moved back by 0.25*50*21 = 262.5.
		double visibleFraction = upper - lower;
		if (visibleFraction >= 1.0) {
			return base;
		}
		double chipSize = base[0] / visibleFraction;
		double step = chipSize + space;
		double start = base[1] - lower * chips * step;
		return new double[]{chipSize, start};
	}


}

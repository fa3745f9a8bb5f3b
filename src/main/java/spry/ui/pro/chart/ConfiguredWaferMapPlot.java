/*
 * Draws a wafer map whose chip grid can be rotated, mirrored and zoomed, and maps screen points
 * back to chips. Rotation and reversal flags from the configuration choose how logical chip
 * coordinates become display positions and back, with mirroring around precomputed axis midpoints.
 * Zoom state is two windows, domain and range, each a fraction pair inside [0, 1]. Every zoom
 * entry point funnels through clipZoom before storing, and the windows then rescale chip sizes,
 * grid start positions and the wafer outline when the parent class asks for them.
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

public class ConfiguredWaferMapPlot extends ZoomableWaferMapPlot {
	/**
	 * May be null; every rotation-dependent method then falls back to unrotated, unmirrored
	 * coordinates.
	 */
	private WaferMapConfiguration config;
	/**
	 * Axis midpoints in display coordinates, used by swapValue to mirror a chip index; for
	 * maxChipX 9 and offset 0, middleX is 4.5.
	 */
	double middleX;
	double middleY;
	/**
	 * Visible window of each axis as fractions of the full grid; stays ordered and within [0, 1]
	 * because all changes pass through clipZoom or a reset.
	 */
	private double domainLower = 0;
	private double domainUpper = 1;
	private double rangeLower = 0;
	private double rangeUpper = 1;

	/**
	 * Smallest window width allowed, so chips can grow at most fiftyfold.
	 */
	private static final double MIN_ZOOM_SPAN = 0.02;

	public ConfiguredWaferMapPlot(OffsetWaferMapDataset dataset, WaferMapConfiguration configuration) {
		super(dataset);
		config = configuration;
		middleX = (dataset.getMaxChipX() / 2.0) - dataset.getXOffset();
		middleY = (dataset.getMaxChipY() / 2.0) - dataset.getYOffset();
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D plotArea, Point2D anchor, PlotState parentState,
			PlotRenderingInfo info) {

		// Zoomed chips and the enlarged wafer edge extend past the plot area, so drawing is
		// clipped to it; the finally block restores the old clip even if drawing throws, so later
		// painting is not cut off.
		Shape originalClip = g2.getClip();
		g2.clip(plotArea);
		try {
			super.draw(g2, plotArea, anchor, parentState, info);
		} finally {
			g2.setClip(originalClip);
		}
	}

	/**
	 * Chip indices run from 0 to the maximum inclusive, hence the +1; when X and Y are switched,
	 * the display width comes from the data's Y extent.
	 */
	protected int getXChips() {
		if (config == null || config.getRotation() == null || !config.getRotation().isSwitchXY()) {
			return getDataset().getMaxChipX() + 1;
		} else {
			return getDataset().getMaxChipY() + 1;
		}
	}

	protected int getYChips() {
		if (config == null || config.getRotation() == null || !config.getRotation().isSwitchXY()) {
			return getDataset().getMaxChipY() + 1;
		} else {
			return getDataset().getMaxChipX() + 1;
		}
	}

	public boolean isDomainZoomable() {
		return true;
	}

	public boolean isRangeZoomable() {
		return true;
	}

	/**
	 * A factor of zero or below resets to the full axis; otherwise the window is scaled about its
	 * own centre. fireChangeEvent notifies chart listeners so the plot repaints.
	 */
	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source) {
		if (factor <= 0) {
			resetDomainZoom();
		} else {
			zoomAroundCenter(true, factor);
		}
		fireChangeEvent();
	}

	@Override
	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source,
	                           boolean useAnchor) {
		// With an anchor, the point under the mouse stays fixed while zooming; without one,
		// zooming is about the window centre.
		if (useAnchor) {
			zoomDomainAxes(factor, info, source, source);
		} else {
			zoomDomainAxes(factor, info, source);
		}
	}

	public void zoomDomainAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info,
			Point2D source) {
		// Percents are relative to the current window, not the full axis: window [0.2, 0.6] with
		// 0.25 to 0.75 becomes [0.3, 0.5]. A request covering the whole current window resets to
		// the full axis instead.
		if (lowerPercent <= 0 && upperPercent >= 1) {
			resetDomainZoom();
		} else {
			double span = domainUpper - domainLower;
			setDomainZoom(domainLower + span * lowerPercent, domainLower + span * upperPercent);
		}
		fireChangeEvent();
	}

	public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source) {
		if (factor <= 0) {
			resetRangeZoom();
		} else {
			zoomAroundCenter(false, factor);
		}
		fireChangeEvent();
	}

	@Override
	public void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source, boolean useAnchor) {
		if (useAnchor) {
			zoomRangeAxes(factor, info, source, source);
		} else {
			zoomRangeAxes(factor, info, source);
		}
	}

	public void zoomRangeAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info,
			Point2D source) {
		if (lowerPercent <= 0 && upperPercent >= 1) {
			resetRangeZoom();
		} else {
			double span = rangeUpper - rangeLower;
			setRangeZoom(rangeLower + span * lowerPercent, rangeLower + span * upperPercent);
		}
		fireChangeEvent();
	}

	private void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source, Point2D anchor) {
		if (factor <= 0) {
			resetDomainZoom();
		} else {
			zoomAroundAnchor(true, factor, info, anchor);
		}
		fireChangeEvent();
	}

	private void zoomRangeAxes(double factor, PlotRenderingInfo info, Point2D source, Point2D anchor) {
		if (factor <= 0) {
			resetRangeZoom();
		} else {
			zoomAroundAnchor(false, factor, info, anchor);
		}
		fireChangeEvent();
	}

	private void zoomAroundCenter(boolean domain, double factor) {
		double lower = domain ? domainLower : rangeLower;
		double upper = domain ? domainUpper : rangeUpper;
		zoomAround(domain, factor, (lower + upper) / 2.0);
	}

	private void zoomAroundAnchor(boolean domain, double factor, PlotRenderingInfo info,
			Point2D anchor) {
		// Without plot geometry or an anchor there is no position to convert, so the centre of the
		// window is used.
		if (info == null || anchor == null || info.getPlotArea() == null) {
			zoomAroundCenter(domain, factor);
			return;
		}

		// Convert the anchor's screen position into a fraction of the full (unzoomed) axis
		Rectangle2D plotArea = info.getPlotArea();
		double percent;
		if (domain) {
			// First the anchor's fraction across the drawn area, then mapped into the current
			// window: anchor at a quarter of the width with window [0.2, 0.6] gives 0.3.
			percent = (anchor.getX() - plotArea.getX()) / plotArea.getWidth();
			percent = domainLower + (domainUpper - domainLower) * percent;
		} else {
			percent = (anchor.getY() - plotArea.getY()) / plotArea.getHeight();
			percent = rangeLower + (rangeUpper - rangeLower) * percent;
		}
		zoomAround(domain, factor, percent);
	}

	private void zoomAround(boolean domain, double factor, double center) {
		double lower = domain ? domainLower : rangeLower;
		double upper = domain ? domainUpper : rangeUpper;
		// Factor below 1 zooms in, above 1 out; window [0, 1], factor 0.5, centre 0.5 gives [0.25,
		// 0.75].
		double newSpan = (upper - lower) * factor;
		if (domain) {
			setDomainZoom(center - (newSpan / 2.0), center + (newSpan / 2.0));
		} else {
			setRangeZoom(center - (newSpan / 2.0), center + (newSpan / 2.0));
		}
	}

	private void setDomainZoom(double lower, double upper) {
		double[] clipped = clipZoom(lower, upper);
		domainLower = clipped[0];
		domainUpper = clipped[1];
	}

	private void setRangeZoom(double lower, double upper) {
		double[] clipped = clipZoom(lower, upper);
		rangeLower = clipped[0];
		rangeUpper = clipped[1];
	}

	// Keeps the zoom window ordered, at least MIN_ZOOM_SPAN wide and inside [0, 1]
	private double[] clipZoom(double lower, double upper) {
		// Example of the steps below: [-0.1, 0.3] is shifted right to [0, 0.4]; [0.5, 0.505] is
		// too narrow and widens about 0.5025 to [0.4925, 0.5125].
		if (upper < lower) {
			double temp = lower;
			lower = upper;
			upper = temp;
		}

		if (upper - lower < MIN_ZOOM_SPAN) {
			double center = (lower + upper) / 2.0;
			lower = center - (MIN_ZOOM_SPAN / 2.0);
			upper = center + (MIN_ZOOM_SPAN / 2.0);
		}

		if (lower < 0) {
			upper -= lower;
			lower = 0;
		}
		if (upper > 1) {
			lower -= (upper - 1);
			upper = 1;
		}
		// The final max and min catch a window still wider than 1 after shifting, such as a
		// zoom-out past full size, which ends as [0, 1].
		return new double[] {Math.max(0, lower), Math.min(1, upper)};
	}

	private void resetDomainZoom() {
		domainLower = 0;
		domainUpper = 1;
	}

	private void resetRangeZoom() {
		rangeLower = 0;
		rangeUpper = 1;
	}

	protected Number getChipValueFromDisplay(int displayX, int displayY) {
		return getDataset().getChipValue(getLogicalX(displayX, displayY),
				getLogicalY(displayX, displayY));
	}

	@Override
	public String findChipAtPoint(double x, double y, Rectangle2D plotArea) {
		if (getDataset() == null || plotArea == null) {
			return null;
		}

		int xchips = getXChips();
		int ychips = getYChips();
		double space = getDataset().getChipSpace();
		double[] xValues = getChipXValues(plotArea, xchips, space);
		double[] yValues = getChipYValues(plotArea, ychips, space);
		double chipWidth = xValues[0];
		double chipStartX = xValues[1];
		double chipHeight = yValues[0];
		double chipStartY = yValues[1];

		// Counts chip steps from one step before the first chip, so the first chip yields 1; the
		// offset and that extra 1 are removed next.
		int displayX = (int) Math.floor((x - chipStartX + chipWidth + space) / (chipWidth + space));
		int displayY = (int) Math.floor((y - chipStartY + chipHeight + space) / (chipHeight + space));
		displayX = displayX - getXOffset() - 1;
		// Screen Y grows downward while chip rows count upward, so the row is flipped against the
		// chip count.
		displayY = ychips - displayY - getYOffset();
		int logicalX = getLogicalX(displayX, displayY);
		int logicalY = getLogicalY(displayX, displayY);
		Number bin = getDataset().getChipValue(logicalX, logicalY);
		// Points outside any chip with a value give no tooltip text.
		if (bin == null) {
			return null;
		}
		return "x=" + logicalX + ", y=" + logicalY + ", bin=" + bin;
	}

	private int getLogicalValue(int displayThis, int displayOther, double logicalMiddle,
			boolean reverse) {
		if (config == null || config.getRotation() == null) {
			return displayThis;
		}

		WaferMapRotation rotation = config.getRotation();
		// With switched axes, this logical coordinate is read from the other display axis, but it
		// is mirrored about this axis's midpoint.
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
		// The rotation's reversal and the configuration's reversal combine by XOR, so setting both
		// cancels the mirroring.
		return getLogicalValue(displayX, displayY, middleX, config.getRotation().isReverseX() ^ config.reverseX());
	}

	protected int getLogicalY(int displayX, int displayY) {
		if (config == null || config.getRotation() == null) {
			return displayY;
		}
		return getLogicalValue(displayY, displayX, middleY, config.getRotation().isReverseY() ^ config.reverseY());
	}

	private int getDisplayValue(int thisDim, int otherDim, double thisMiddle, double otherMiddle,
			boolean reverse) {
		if (config == null || config.getRotation() == null) {
			return thisDim;
		}
		WaferMapRotation rotation = config.getRotation();
		double useMiddle = thisMiddle;

		// Switching takes both the coordinate and the midpoint from the other axis, so mirroring
		// uses the midpoint of the axis the value came from.
		if (rotation.isSwitchXY()) {
			thisDim = otherDim;
			useMiddle = otherMiddle;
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
		return getDisplayValue(logicalX, logicalY, middleX, middleY,
				config.getRotation().isReverseX() ^ config.reverseX());
	}

	protected int getDisplayY(int logicalX, int logicalY) {
		if (config == null || config.getRotation() == null) {
			return logicalY;
		}
		return getDisplayValue(logicalY, logicalX, middleY, middleX,
				config.getRotation().isReverseY() ^ config.reverseY());
	}

	// Mirrors the value around the axis midpoint
	private int swapValue(int value, double axisAvg) {
		// For value 2 and midpoint 4.5 this gives 7; the cast truncates toward zero, so a
		// non-integer result drops its fraction.
		return (int) ((value - axisAvg) * -1.0 + axisAvg);
	}

	@Override
	protected void drawWaferEdge(Graphics2D g2, Rectangle2D plotArea, double includePct) {
		super.drawWaferEdge(g2, plotArea, includePct);
	}

	@Override
	protected Ellipse2D getWaferEdge(Rectangle2D area) {
		Ellipse2D edge = super.getWaferEdge(area);
		double domainSpan = domainUpper - domainLower;
		double rangeSpan = rangeUpper - rangeLower;
		// At full zoom the parent's ellipse is used as is; otherwise it is enlarged by the inverse
		// window width and shifted so the window's lower edge lands at the frame's origin. Frame
		// width 100 with window [0.25, 0.75] gives width 200 and x moved left by 50.
		if (domainSpan >= 1 && rangeSpan >= 1) {
			return edge;
		}

		Rectangle2D frame = edge.getFrame();
		double x = frame.getX() - (domainLower * frame.getWidth() / domainSpan);
		double y = frame.getY() - (rangeLower * frame.getHeight() / rangeSpan);
		double width = frame.getWidth() / domainSpan;
		double height = frame.getHeight() / rangeSpan;
		return new Ellipse2D.Double(x, y, width, height);
	}

	/**
	 * Offsets follow the same axis switch as the chip counts, so positions computed from display
	 * axes subtract the matching offset.
	 */
	protected int getXOffset() {
		if (config == null || config.getRotation() == null || !config.getRotation().isSwitchXY()) {
			return getDataset().getXOffset();
		} else {
			return getDataset().getYOffset();
		}
	}

	protected int getYOffset() {
		if (config == null || config.getRotation() == null || !config.getRotation().isSwitchXY()) {
			return getDataset().getYOffset();
		} else {
			return getDataset().getXOffset();
		}
	}

	@Override
	protected double[] getChipXValues(Rectangle2D area, int xchips, double space) {
		// The parent returns the chip width and the grid start, as read by findChipAtPoint; both
		// are rescaled for the zoom window.
		double[] base = super.getChipXValues(area, xchips, space);
		return applyZoom(base, xchips, space, domainLower, domainUpper);
	}

	@Override
	protected double[] getChipYValues(Rectangle2D area, int ychips, double space) {
		double[] base = super.getChipYValues(area, ychips, space);
		return applyZoom(base, ychips, space, rangeLower, rangeUpper);
	}

	// Scales chip size by the visible fraction and shifts the start so the zoom window is shown
	private double[] applyZoom(double[] base, int chips, double space, double lower, double upper) {
		double visibleFraction = upper - lower;
		if (visibleFraction >= 1.0) {
			return base;
		}
		// Base chip size 10 with window [0.25, 0.75] gives 20; the start moves back by a quarter
		// of the enlarged grid, chips times 20 plus spacing, so the window's lower edge sits at
		// the plot edge.
		double chipSize = base[0] / visibleFraction;
		double step = chipSize + space;
		double start = base[1] - (lower * chips * step);
		return new double[] {chipSize, start};
	}
}

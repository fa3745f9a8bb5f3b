/*
 * Stand-in for the members of org.jfree.chart.plot.WaferMapPlot in the maker's modified JFreeChart that
 * stock JFreeChart 1.0.19 lacks: zoomDomainAxes/zoomRangeAxes(double, PlotRenderingInfo, Point2D, boolean)
 * (the plot is Zoomable), findChipAtPoint(double, double, Rectangle2D), getChipXValues/getChipYValues
 * (chip geometry hooks) and drawWaferEdge(Graphics2D, Rectangle2D, double). The zooming, the chip geometry and
 * findChipAtPoint are ConfiguredWaferMapPlot's.
 */
package spry.ui.pro.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.WaferMapPlot;
import org.jfree.chart.plot.Zoomable;
import org.jfree.chart.renderer.WaferMapRenderer;
import org.jfree.data.general.WaferMapDataset;

/**
 * A wafer map plot drawn on a grid of square chips centred in the plot area. Chip (x, y) of the
 * {@link OffsetWaferMapDataset} sits in column x + xOffset and row y + yOffset counted from the bottom; the
 * subclass maps display to dataset coordinates, zooms and finds the chip under a point for tooltips.
 */
@SuppressWarnings("serial")
public abstract class ZoomableWaferMapPlot extends WaferMapPlot implements Zoomable {
	private WaferMapRenderer chipRenderer;
	private boolean showWaferEdge = true;
	private boolean showChipValues = false;
	private boolean showEmptyChips = false;

	public ZoomableWaferMapPlot(OffsetWaferMapDataset dataset) {
		this(dataset, new WaferMapRenderer());
	}

	public ZoomableWaferMapPlot(OffsetWaferMapDataset dataset, WaferMapRenderer renderer) {
		super(dataset, renderer);
		chipRenderer = renderer;
	}

	@Override
	public OffsetWaferMapDataset getDataset() {
		return (OffsetWaferMapDataset) super.getDataset();
	}

	@Override
	public void setDataset(WaferMapDataset dataset) {
		super.setDataset(dataset == null ? null : OffsetWaferMapDataset.of(dataset));
	}

	@Override
	public void setRenderer(WaferMapRenderer renderer) {
		chipRenderer = renderer;
		super.setRenderer(renderer);
	}

	public void setShowWaferEdge(boolean show) {
		showWaferEdge = show;
		fireChangeEvent();
	}

	/** Write the chip value (the bin number) into each chip that is large enough. */
	public void setShowChipValues(boolean show) {
		showChipValues = show;
		fireChangeEvent();
	}

	/** Outline the grid positions that hold no chip value. */
	public void setShowEmptyChips(boolean show) {
		showEmptyChips = show;
		fireChangeEvent();
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
			PlotRenderingInfo info) {
		if (area.getWidth() <= 10 || area.getHeight() <= 10) {
			return;
		}
		Rectangle2D plotArea = (Rectangle2D) area.clone();
		getInsets().trim(plotArea);
		if (info != null) {
			info.setPlotArea(plotArea);
			info.setDataArea(plotArea);
		}
		drawBackground(g2, plotArea);
		Shape savedClip = g2.getClip();
		g2.clip(plotArea);
		drawChipGrid(g2, plotArea);
		if (showWaferEdge) {
			drawWaferEdge(g2, plotArea, getEdgeIncludePct(plotArea));
		}
		g2.setClip(savedClip);
		drawOutline(g2, plotArea);
	}

	@Override
	protected void drawChipGrid(Graphics2D g2, Rectangle2D plotArea) {
		OffsetWaferMapDataset data = getDataset();
		if (data == null) {
			return;
		}
		int xchips = getXChips();
		int ychips = getYChips();
		double space = data.getChipSpace();
		double[] xValues = getChipXValues(plotArea, xchips, space);
		double[] yValues = getChipYValues(plotArea, ychips, space);
		Rectangle2D chip = new Rectangle2D.Double();
		g2.setStroke(new BasicStroke(0.5f));
		for (int col = 0; col < xchips; col++) {
			double x = xValues[1] + col * (xValues[0] + space);
			if (x > plotArea.getMaxX() || x + xValues[0] < plotArea.getMinX()) {
				continue;
			}
			for (int row = 0; row < ychips; row++) {
				double y = yValues[1] + row * (yValues[0] + space);
				if (y > plotArea.getMaxY() || y + yValues[0] < plotArea.getMinY()) {
					continue;
				}
				chip.setFrame(x, y, xValues[0], yValues[0]);
				Number value = getChipValueFromDisplay(col - getXOffset(), ychips - 1 - row - getYOffset());
				if (value != null) {
					g2.setPaint(getChipPaint(value));
					g2.fill(chip);
					g2.setPaint(Color.lightGray);
					g2.draw(chip);
					if (showChipValues) {
						drawChipValue(g2, chip, value);
					}
				} else if (showEmptyChips) {
					g2.setPaint(Color.lightGray);
					g2.draw(chip);
				}
			}
		}
	}

	private void drawChipValue(Graphics2D g2, Rectangle2D chip, Number value) {
		float size = (float) Math.min(chip.getHeight() * 0.7, chip.getWidth() * 0.45);
		if (size < 6) {
			return;
		}
		String text = formatValue(value);
		g2.setFont(new Font("SansSerif", Font.PLAIN, Math.round(size)));
		FontMetrics fm = g2.getFontMetrics();
		g2.setPaint(Color.black);
		g2.drawString(text, (float) (chip.getCenterX() - fm.stringWidth(text) / 2.0),
				(float) (chip.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0));
	}

	private static String formatValue(Number value) {
		double d = value.doubleValue();
		return d == Math.rint(d) ? Long.toString((long) d) : value.toString();
	}

	protected Paint getChipPaint(Number value) {
		return chipRenderer == null ? Color.gray : chipRenderer.getChipColor(value);
	}

	/** @return the number of chip columns shown */
	protected abstract int getXChips();

	/** @return the number of chip rows shown */
	protected abstract int getYChips();

	/** @return the offset of the display X coordinate (a column is display X + offset) */
	protected abstract int getXOffset();

	protected abstract int getYOffset();

	/** @return the dataset X coordinate of the chip shown at the display position */
	protected abstract int getLogicalX(int displayX, int displayY);

	protected abstract int getLogicalY(int displayX, int displayY);

	protected abstract Number getChipValueFromDisplay(int displayX, int displayY);

	/**
	 * @return "x=.., y=.., bin=.." for the chip under the Java2D point, or null where there is no chip
	 */
	public abstract String findChipAtPoint(double x, double y, Rectangle2D plotArea);

	/** @return {chip width, x of the first column} */
	protected double[] getChipXValues(Rectangle2D area, int xchips, double space) {
		return getBaseChipValues(area, true, xchips, space);
	}

	/** @return {chip height, y of the top row} */
	protected double[] getChipYValues(Rectangle2D area, int ychips, double space) {
		return getBaseChipValues(area, false, ychips, space);
	}

	// Square chips; the larger of columns and rows spans the short side of the area; the grid is centred
	private double[] getBaseChipValues(Rectangle2D area, boolean xAxis, int chips, double space) {
		int most = Math.max(1, Math.max(getXChips(), getYChips()));
		double side = Math.min(area.getWidth(), area.getHeight());
		double chipSize = Math.max(0.5, (side - space * (most - 1)) / most);
		double length = chips * (chipSize + space) - space;
		double start = (xAxis ? area.getCenterX() : area.getCenterY()) - length / 2.0;
		return new double[] {chipSize, start};
	}

	/**
	 * @return how many percent the wafer edge must grow beyond the circle inscribed in the area so that it
	 *         encloses every chip that has a value (worked out on the unzoomed grid)
	 */
	protected double getEdgeIncludePct(Rectangle2D area) {
		OffsetWaferMapDataset data = getDataset();
		if (data == null) {
			return 0;
		}
		int xchips = getXChips();
		int ychips = getYChips();
		double space = data.getChipSpace();
		double[] xValues = getBaseChipValues(area, true, xchips, space);
		double[] yValues = getBaseChipValues(area, false, ychips, space);
		Ellipse2D edge = super.getWaferEdge(area);
		double radius = edge.getWidth() / 2.0;
		double maxRatio = 0;
		for (int col = 0; col < xchips; col++) {
			double x = xValues[1] + col * (xValues[0] + space);
			double dx = Math.max(Math.abs(x - edge.getCenterX()), Math.abs(x + xValues[0] - edge.getCenterX()));
			for (int row = 0; row < ychips; row++) {
				if (getChipValueFromDisplay(col - getXOffset(), ychips - 1 - row - getYOffset()) != null) {
					double y = yValues[1] + row * (yValues[0] + space);
					double dy = Math.max(Math.abs(y - edge.getCenterY()), Math.abs(y + yValues[0] - edge.getCenterY()));
					maxRatio = Math.max(maxRatio, Math.hypot(dx, dy) / radius);
				}
			}
		}
		return radius <= 0 ? 0 : Math.max(0, (maxRatio - 1) * 100.0);
	}

	/**
	 * Draws the wafer outline with its notch at the bottom.
	 * @param includePct percent by which the outline is larger than {@link #getWaferEdge(Rectangle2D)}
	 */
	protected void drawWaferEdge(Graphics2D g2, Rectangle2D area, double includePct) {
		Ellipse2D edge = getWaferEdge(area);
		double grow = 1 + Math.max(0, includePct) / 100.0;
		double width = edge.getWidth() * grow;
		double height = edge.getHeight() * grow;
		Ellipse2D wafer = new Ellipse2D.Double(edge.getCenterX() - width / 2, edge.getCenterY() - height / 2,
				width, height);
		g2.setStroke(new BasicStroke(1f));
		g2.setPaint(Color.black);
		g2.draw(wafer);
		double notch = width * 0.04;
		Arc2D arc = new Arc2D.Double(wafer.getCenterX() - notch / 2, wafer.getMaxY() - notch / 2, notch, notch,
				0, 180, Arc2D.OPEN);
		g2.setPaint(Color.white);
		g2.fill(arc);
		g2.setPaint(Color.black);
		g2.draw(arc);
	}

	@Override
	public PlotOrientation getOrientation() {
		return PlotOrientation.VERTICAL;
	}
}

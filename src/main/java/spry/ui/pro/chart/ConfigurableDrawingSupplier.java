package spry.ui.pro.chart;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Objects;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.util.PublicCloneable;

import spry.util.NewOptionsManager;

/**
 * Drawing supplier for the chart theme: paints and strokes come from the theme's own supplier, series
 * shapes are halved when the option "Use Small Point Size In Charts" is set. It is PublicCloneable, so
 * that StandardChartTheme hands a fresh copy to each chart.
 */
@SuppressWarnings("serial")
public class ConfigurableDrawingSupplier extends DefaultDrawingSupplier implements PublicCloneable {
	private static final double SMALL_POINT_SCALE = 0.5;
	private DrawingSupplier base;
	private final boolean smallPoints;

	/**
	 * @param base the supplier to take paints, strokes and shapes from; a ConfigurableDrawingSupplier is
	 *            unwrapped, null means a DefaultDrawingSupplier
	 */
	public ConfigurableDrawingSupplier(DrawingSupplier base) {
		while (base instanceof ConfigurableDrawingSupplier) {
			base = ((ConfigurableDrawingSupplier) base).base;
		}
		this.base = base == null ? new DefaultDrawingSupplier() : base;
		smallPoints = NewOptionsManager.getInstance().optionIsTrue("Use Small Point Size In Charts");
	}

	@Override
	public Paint getNextPaint() {
		return base.getNextPaint();
	}

	@Override
	public Paint getNextOutlinePaint() {
		return base.getNextOutlinePaint();
	}

	@Override
	public Paint getNextFillPaint() {
		return base.getNextFillPaint();
	}

	@Override
	public Stroke getNextStroke() {
		return base.getNextStroke();
	}

	@Override
	public Stroke getNextOutlineStroke() {
		return base.getNextOutlineStroke();
	}

	@Override
	public Shape getNextShape() {
		Shape shape = base.getNextShape();
		if (smallPoints && shape != null) {
			return AffineTransform.getScaleInstance(SMALL_POINT_SCALE, SMALL_POINT_SCALE).createTransformedShape(shape);
		}
		return shape;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ConfigurableDrawingSupplier clone = (ConfigurableDrawingSupplier) super.clone();
		if (base instanceof PublicCloneable) {
			clone.base = (DrawingSupplier) ((PublicCloneable) base).clone();
		}
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfigurableDrawingSupplier)) {
			return false;
		}
		ConfigurableDrawingSupplier that = (ConfigurableDrawingSupplier) obj;
		return smallPoints == that.smallPoints && Objects.equals(base, that.base);
	}

	@Override
	public int hashCode() {
		return Objects.hash(base, smallPoints);
	}
}

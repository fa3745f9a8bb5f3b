/*
 * Shows a wafer-map chart that zooms with the mouse wheel and shows the chip under the pointer as
 * its tooltip. The constructor grabs the chart's plot, cast to ZoomableWaferMapPlot, and its
 * dataset. Both handlers do nothing when that plot is null.
 */
package spry.ui.pro.chart;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.WaferMapPlot;
import org.jfree.data.general.WaferMapDataset;

public class WaferMapChartPanel extends LimitChartPanel implements MouseWheelListener {
    ZoomableWaferMapPlot waferPlot=null;
    WaferMapDataset dataSet=null;

    public WaferMapChartPanel(JFreeChart chart) {
        super(chart);

        waferPlot=(ZoomableWaferMapPlot) chart.getPlot();
        if (waferPlot!=null)
            dataSet=waferPlot.getDataset();

        addMouseWheelListener(this);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (waferPlot==null)
            return;
        PlotRenderingInfo plotInfo= getChartRenderingInfo().getPlotInfo();
        Point2D java2DPoint = translateScreenToJava2D(e.getPoint());
        // A negative rotation, moving the wheel away from the user, zooms in, and any other value
        // zooms out.
        double factor= e.getWheelRotation() < 0 ? getZoomInFactor() : getZoomOutFactor();
        // Zooming both axes with the anchor flag set keeps the point under the cursor fixed, so
        // the map scales about the pointer.
        waferPlot.zoomDomainAxes(factor, plotInfo, java2DPoint, true);
        waferPlot.zoomRangeAxes(factor, plotInfo, java2DPoint, true);
        // Consuming the event keeps an enclosing scroll pane from also scrolling on the same wheel
        // turn.
        e.consume();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        if (waferPlot==null)
            return null;

        Object source=e.getSource();
        String tip=null;
        if (source instanceof WaferMapChartPanel) {
            WaferMapChartPanel chartSource=(WaferMapChartPanel) e.getSource();

            Rectangle2D plotArea = chartSource.getChartRenderingInfo().getPlotInfo().getPlotArea();
            // The screen point is converted to chart drawing coordinates so it matches the plot
            // area recorded at the last render, even when the panel scales the chart.
            Point2D point = translateScreenToJava2D(e.getPoint());
            double x = point.getX();
            double y = point.getY();
            tip=waferPlot.findChipAtPoint(x, y, plotArea);
            return tip;
        }
        return null;
    }
}

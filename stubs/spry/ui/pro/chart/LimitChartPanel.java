/*
 * Stand-in for the members setIncludeScaleToLimits(boolean), setLowXLimit(double), setHighXLimit(double),
 * zoomToLimits(), the public static localizationResources and the "Save all as" / "Save as PDF" popup items
 * of org.jfree.chart.ChartPanel in the maker's modified JFreeChart (stock JFreeChart 1.0.19 lacks them).
 */
package spry.ui.pro.chart;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

/**
 * A chart panel that knows the low and high limit of the test it shows and can zoom the value axis (the
 * domain axis of an XY plot, the range axis of a category plot) to those limits, from code or from the
 * "Zoom to Limits" popup item shown once {@link #setIncludeScaleToLimits(boolean)} is set. Its popup also
 * has "Save as" PDF and a "Save all as" menu, which a {@link CombinedChartSaveAsListener} listens to.
 */
@SuppressWarnings("serial")
public class LimitChartPanel extends ChartPanel {
	public static final String ZOOM_TO_LIMITS_COMMAND = "ZOOM_TO_LIMITS";
	/** Part of the limit span added on each side when zooming to the limits */
	private static final double LIMIT_MARGIN = 0.05;
	/** The JFreeChart localisation bundle (protected in ChartPanel) */
	public static ResourceBundle localizationResources = ChartPanel.localizationResources;

	private Double lowXLimit = null;
	private Double highXLimit = null;
	private JMenuItem zoomToLimitsItem = null;

	public LimitChartPanel(JFreeChart chart) {
		super(chart);
	}

	/**
	 * @param include whether the popup offers "Zoom to Limits"
	 */
	public void setIncludeScaleToLimits(boolean include) {
		if (include && zoomToLimitsItem == null && getPopupMenu() != null) {
			zoomToLimitsItem = new JMenuItem("Zoom to Limits");
			zoomToLimitsItem.setActionCommand(ZOOM_TO_LIMITS_COMMAND);
			zoomToLimitsItem.addActionListener(this);
			getPopupMenu().add(zoomToLimitsItem);
		}
		if (zoomToLimitsItem != null) {
			zoomToLimitsItem.setVisible(include);
		}
	}

	public void setLowXLimit(double value) {
		lowXLimit = value;
	}

	public void setHighXLimit(double value) {
		highXLimit = value;
	}

	/**
	 * Sets the value axis to the span between the low and high limit plus a small margin. A missing limit
	 * is replaced by the axis' current bound. Does nothing when no limit is known.
	 */
	public void zoomToLimits() {
		if ((lowXLimit == null && highXLimit == null) || getChart() == null) {
			return;
		}
		Plot plot = getChart().getPlot();
		ValueAxis axis = null;
		if (plot instanceof XYPlot) {
			axis = ((XYPlot) plot).getDomainAxis();
		} else if (plot instanceof CategoryPlot) {
			axis = ((CategoryPlot) plot).getRangeAxis();
		}
		if (axis == null) {
			return;
		}
		Range current = axis.getRange();
		double low = lowXLimit != null ? lowXLimit : Math.min(current.getLowerBound(), highXLimit);
		double high = highXLimit != null ? highXLimit : Math.max(current.getUpperBound(), lowXLimit);
		if (low > high) {
			double temp = low;
			low = high;
			high = temp;
		}
		double margin = (high - low) * LIMIT_MARGIN;
		if (margin == 0) {
			margin = low == 0 ? 1 : Math.abs(low) * LIMIT_MARGIN;
		}
		axis.setRange(low - margin, high + margin);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (ZOOM_TO_LIMITS_COMMAND.equals(event.getActionCommand())) {
			zoomToLimits();
		} else {
			super.actionPerformed(event);
		}
	}

	@Override
	protected JPopupMenu createPopupMenu(boolean properties, boolean copy, boolean save, boolean print,
			boolean zoom) {
		JPopupMenu popup = super.createPopupMenu(properties, copy, save, print, zoom);
		if (!save) {
			return popup;
		}
		MenuElement[] elements = popup.getSubElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof JMenu
					&& localizationResources.getString("Save_as").equals(((JMenu) elements[i]).getText())) {
				JMenu saveAs = (JMenu) elements[i];
				boolean hasPdf = false;
				for (int j = 0; j < saveAs.getItemCount(); j++) {
					JMenuItem item = saveAs.getItem(j);
					hasPdf |= item != null && "SAVE_AS_PDF".equals(item.getActionCommand());
				}
				if (!hasPdf) {
					saveAs.add(makeSaveItem(localizationResources.getString("PDF..."), "SAVE_AS_PDF", true));
				}
				JMenu saveAll = new JMenu("Save all as");
				saveAll.add(makeSaveItem(localizationResources.getString("PNG..."), "SAVE_ALL_AS_PNG", false));
				saveAll.add(makeSaveItem(localizationResources.getString("PDF..."), "SAVE_ALL_AS_PDF", true));
				popup.insert(saveAll, popup.getComponentIndex(saveAs) + 1);
				break;
			}
		}
		return popup;
	}

	/*
	 * The item saves this panel alone when nothing else (a CombinedChartSaveAsListener, which saves all panels
	 * of a chart window) listens to it.
	 */
	private JMenuItem makeSaveItem(String text, String command, boolean pdf) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(e -> {
			if (item.getActionListeners().length > 1) {
				return;
			}
			List<JComponent> panels = List.of(this);
			try {
				if (pdf) {
					ChartSaver.doSaveAsPdf(panels);
				} else {
					ChartSaver.doSaveAsPng(panels);
				}
			} catch (IOException ex) {
				Logger.getLogger("spry.ui.pro.chart").warning("Could not save the chart: " + ex);
				JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
			}
		});
		return item;
	}
}

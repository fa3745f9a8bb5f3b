package spry.ui.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import spry.ui.view.NewModelView;

/**
 * Printing of views: tables through JTable's own printing (fit to page width, header on every page),
 * other components scaled to the page width and cut into pages.
 */
public class PrintUtilities {

	private static Logger logger = Logger.getLogger("spry.ui");

	private PrintUtilities() {
	}

	/**
	 * Print a view: show the print dialog and print its printable view (or its view).
	 */
	public static void printComponent(NewModelView view) {
		if (view == null) {
			return;
		}
		Component c = view.getPrintableView();
		if (c == null) {
			c = view.getView();
		}
		// Only a table based view is passed on, so that its pages end on row boundaries.
		printComponent(c, view.getName(), view instanceof TableBasedAnalysis ? (TableBasedAnalysis) view : null);
	}

	private static void printComponent(Component c, String title, TableBasedAnalysis analysis) {
		// A scroll pane prints the component inside its viewport, so all of it prints and not only
		// the visible part and the scroll bars.
		if (c instanceof JScrollPane) {
			JViewport viewport = ((JScrollPane) c).getViewport();
			if (viewport != null && viewport.getView() != null) {
				c = viewport.getView();
			}
		}
		// The parent is looked up before the null check, so with nothing to print the message has
		// no owner window.
		Component parent = c == null ? null : SwingUtilities.getWindowAncestor(c);
		if (c == null) {
			JOptionPane.showMessageDialog(parent, "There is nothing to print in this view", "Print", JOptionPane.ERROR_MESSAGE);
			return;
		}
		PrintService[] services = PrinterJob.lookupPrintServices();
		if (services == null || services.length == 0) {
			JOptionPane.showMessageDialog(parent, "No printer is available", "Print", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			if (c instanceof JTable) {
				// MessageFormat treats ' and { as syntax, so quotes are doubled and braces quoted
				// to print the title as written. For example, Bob's {x} becomes Bob''s '{'x}.
				MessageFormat header = title == null || title.trim().isEmpty() ? null
						: new MessageFormat(title.trim().replace("'", "''").replace("{", "'{'"));
				((JTable) c).print(JTable.PrintMode.FIT_WIDTH, header, new MessageFormat("Page {0}"));
			} else {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setJobName(title == null ? "QuickEdit" : title);
				job.setPrintable(new ComponentPrintable(c, analysis));
				// False means the dialog was cancelled, and then nothing is printed.
				if (job.printDialog()) {
					job.print();
				}
			}
		} catch (PrinterException e) {
			logger.log(Level.WARNING, "Printing failed", e);
			JOptionPane.showMessageDialog(parent, "Printing failed: " + e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Prints a component scaled to the page width (never enlarged), as many pages as its height needs.
	 * For table based views pages end on row boundaries.
	 */
	private static class ComponentPrintable implements Printable {

		private final Component component;

		private final TableBasedAnalysis analysis;

		ComponentPrintable(Component component, TableBasedAnalysis analysis) {
			this.component = component;
			this.analysis = analysis;
		}

		/** @return the component height that fits on one page, in component units */
		private double getPageHeight(double printableHeight, double scale) {
			double height = printableHeight / scale;
			if (analysis != null) {
				double row = analysis.getRowHeight() + analysis.getRowMargin();
				// A row height of zero or less is ignored, which avoids dividing by zero. A page
				// shorter than one row keeps its full height.
				if (row > 0 && height > row) {
					// Rounds down to whole rows. For example, 500 / 17 gives 29 rows, so the page
					// height is 493.
					height = Math.floor(height / row) * row;
				}
			}
			return height;
		}

		@Override
		public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
			// At least 1 in each direction, so the scale and page count never divide by zero.
			int width = Math.max(component.getWidth(), 1);
			int height = Math.max(component.getHeight(), 1);
			// A component that was never laid out gets its preferred size, so it has something to
			// paint.
			if (component.getWidth() <= 0 || component.getHeight() <= 0) {
				java.awt.Dimension d = component.getPreferredSize();
				width = Math.max(d.width, 1);
				height = Math.max(d.height, 1);
				component.setSize(width, height);
				component.doLayout();
			}
			// Never above 1, so narrow components print at natural size. For example, 468 / 936
			// gives a scale of 0.5.
			double scale = Math.min(1.0, pf.getImageableWidth() / width);
			double pageHeight = getPageHeight(pf.getImageableHeight(), scale);
			// For example, a height of 1000 with a page height of 493 gives 3 pages.
			int pages = (int) Math.ceil(height / pageHeight);
			if (pageIndex >= pages) {
				return NO_SUCH_PAGE;
			}
			// Transforms go on a copy, which is disposed, so the printer's graphics are left
			// unchanged.
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.translate(pf.getImageableX(), pf.getImageableY());
				// Clips to one page's scaled height, so the rows of the next page do not show at
				// the bottom.
				g.clipRect(0, 0, (int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pageHeight * scale));
				g.scale(scale, scale);
				// Applied after the scale, so the shift is in component units.
				g.translate(0, -pageIndex * pageHeight);
				RepaintManager rm = RepaintManager.currentManager(component);
				boolean buffered = rm.isDoubleBufferingEnabled();
				// Swing paints straight into the printer graphics. The old setting is restored
				// even if painting throws.
				rm.setDoubleBufferingEnabled(false);
				try {
					component.printAll(g);
				} finally {
					rm.setDoubleBufferingEnabled(buffered);
				}
			} finally {
				g.dispose();
			}
			return PAGE_EXISTS;
		}
	}
}

package spry.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartPanel;

/**
 * Writes chart images to a PDF file (Apache PDFBox), several charts per page.
 */
public class PDFWriter {
	private static final Logger logger = Logger.getLogger("spry.util");

	static final int DEFAULT_WIDTH = 600;
	static final int DEFAULT_HEIGHT = 400;
	static final float MARGIN = 36f;

	private PDFWriter() {
	}

	/**
	 * The component's size as shown, null if it is not shown: 0x0 (e.g. a hidden table header) or out of
	 * its window (e.g. a summary panel that was replaced); one on another tab of its window is shown.
	 */
	private static Dimension getSize(JComponent panel) {
		if (!panel.isDisplayable() || panel.getWidth() <= 0 || panel.getHeight() <= 0)
			return null;
		return panel.getSize();
	}

	/**
	 * A function giving the image of the i-th component (a chart is drawn at the panel's size), null for a
	 * component that is not shown.
	 */
	public static Function<Integer, BufferedImage> getImageFromJComponentFunction(List<JComponent> panels) {
		return i -> {
			JComponent panel = panels.get(i);
			Dimension d = getSize(panel);
			if (d == null)
				return null;
			if (panel instanceof ChartPanel && ((ChartPanel) panel).getChart() != null)
				return ((ChartPanel) panel).getChart().createBufferedImage(d.width, d.height);
			BufferedImage image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, d.width, d.height);
			panel.printAll(g);
			g.dispose();
			return image;
		};
	}

	/**
	 * The largest width and the largest height of the components shown.
	 */
	public static Dimension getMaxJPanelSize(List<JComponent> panels) {
		Dimension max = new Dimension(0, 0);
		for (JComponent panel : panels) {
			Dimension d = getSize(panel);
			if (d == null)
				continue;
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}
		if (max.width == 0 || max.height == 0)
			max.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		return max;
	}

	/** Columns and rows of the grid used for the given plots per page. */
	static int[] getGrid(int plotsPerPage) {
		if (plotsPerPage <= 1)
			return new int[] { 1, 1 };
		if (plotsPerPage == 2)
			return new int[] { 1, 2 };
		int cols = 2;
		return new int[] { cols, (plotsPerPage + cols - 1) / cols };
	}

	/**
	 * Writes count images to a PDF file at path, plotsPerPage on each page (all scaled alike so
	 * that an image of maxSize fills its cell); a null image takes no cell. The listener, if any,
	 * gets "chartsWritten" (Integer) after each image and "finished" (the File) at the end.
	 *
	 * @return the file written, or null if plotsPerPage is not positive or writing failed
	 */
	public static File write(Function<Integer, BufferedImage> images, String path, int plotsPerPage,
			PropertyChangeListener progress, int count, Dimension maxSize) {
		if (plotsPerPage <= 0 || path == null)
			return null;
		File file = new File(path);
		int[] grid = getGrid(plotsPerPage);
		int cols = grid[0];
		int rows = grid[1];
		int perPage = cols * rows;
		// the page orientation that lets the charts be drawn largest
		PDRectangle portrait = PDRectangle.LETTER;
		PDRectangle landscape = new PDRectangle(portrait.getHeight(), portrait.getWidth());
		Dimension ref = maxSize != null && maxSize.width > 0 && maxSize.height > 0 ? maxSize
				: new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		PDRectangle pageSize = getCellScale(landscape, cols, rows, ref) > getCellScale(portrait, cols, rows, ref)
				? landscape : portrait;
		float cellW = (pageSize.getWidth() - 2 * MARGIN) / cols;
		float cellH = (pageSize.getHeight() - 2 * MARGIN) / rows;
		try (PDDocument doc = new PDDocument()) {
			PDPage page = null;
			PDPageContentStream cs = null;
			try {
				for (int i = 0, drawn = 0; i < count; i++) {
					BufferedImage image = images.apply(i);
					if (image != null) {
						int slot = drawn++ % perPage;
						if (slot == 0) {
							if (cs != null)
								cs.close();
							page = new PDPage(pageSize);
							doc.addPage(page);
							cs = new PDPageContentStream(doc, page);
						}
						float scale = getScale(image, maxSize, cellW, cellH);
						float w = image.getWidth() * scale;
						float h = image.getHeight() * scale;
						int col = slot % cols;
						int row = slot / cols;
						float x = MARGIN + col * cellW + (cellW - w) / 2;
						float y = pageSize.getHeight() - MARGIN - row * cellH - (cellH + h) / 2;
						PDImageXObject pdImage = LosslessFactory.createFromImage(doc, image);
						cs.drawImage(pdImage, x, y, w, h);
					}
					fire(progress, file, "chartsWritten", i, i + 1);
				}
			} finally {
				if (cs != null)
					cs.close();
			}
			if (doc.getNumberOfPages() == 0)
				doc.addPage(new PDPage(pageSize));
			doc.save(file);
		} catch (IOException | RuntimeException e) {
			logger.log(Level.WARNING, "Could not write PDF file " + path, e);
			fire(progress, file, "finished", null, null);
			return null;
		}
		fire(progress, file, "finished", null, file);
		return file;
	}

	private static float getCellScale(PDRectangle page, int cols, int rows, Dimension size) {
		float cellW = (page.getWidth() - 2 * MARGIN) / cols;
		float cellH = (page.getHeight() - 2 * MARGIN) / rows;
		return Math.min(cellW / size.width, cellH / size.height);
	}

	private static float getScale(BufferedImage image, Dimension maxSize, float cellW, float cellH) {
		float refW = image.getWidth();
		float refH = image.getHeight();
		if (maxSize != null && maxSize.width > 0 && maxSize.height > 0) {
			refW = Math.max(refW, maxSize.width);
			refH = Math.max(refH, maxSize.height);
		}
		return Math.min(cellW / refW, cellH / refH);
	}

	private static void fire(PropertyChangeListener listener, Object source, String property, Object oldValue,
			Object newValue) {
		if (listener != null)
			listener.propertyChange(new PropertyChangeEvent(source, property, oldValue, newValue));
	}
}

package spry.ui.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Puts images together in one image, as a grid filled row by row.
 */
public class ImageCombiner {

	private ImageCombiner() {
	}

	/**
	 * @param images the images, row by row; null entries leave a cell empty
	 * @param columns the number of images per row
	 * @return one image on a white background; each column is as wide as its widest image, each row as
	 * high as its highest image
	 */
	public static BufferedImage combineImages(List<BufferedImage> images, int columns) {
		int count = images == null ? 0 : images.size();
		int cols = Math.max(1, Math.min(columns, Math.max(count, 1)));
		int rows = (count + cols - 1) / cols;
		int[] widths = new int[cols];
		int[] heights = new int[Math.max(rows, 1)];
		for (int i = 0; i < count; i++) {
			BufferedImage image = images.get(i);
			if (image != null) {
				widths[i % cols] = Math.max(widths[i % cols], image.getWidth());
				heights[i / cols] = Math.max(heights[i / cols], image.getHeight());
			}
		}
		int width = 0;
		for (int w : widths) {
			width += w;
		}
		int height = 0;
		for (int h : heights) {
			height += h;
		}
		BufferedImage combined = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = combined.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, combined.getWidth(), combined.getHeight());
			int y = 0;
			for (int row = 0; row < rows; row++) {
				int x = 0;
				for (int col = 0; col < cols; col++) {
					int i = row * cols + col;
					if (i < count && images.get(i) != null) {
						g.drawImage(images.get(i), x, y, null);
					}
					x += widths[col];
				}
				y += heights[row];
			}
		} finally {
			g.dispose();
		}
		return combined;
	}
}

/*
 * Renders Swing components, JFreeChart panels included, to images and saves them either as one
 * combined PNG or as a paged PDF. The public save methods first ask for a target file in a save
 * dialog and, for a PDF with more than two panels, a plots-per-page count. The PNG path draws each
 * visible panel at its current size and tiles the images in a near-square grid through
 * ImageCombiner. The PDF path hands paging to PDFWriter. The directory chosen in the dialog is
 * stored in user preferences under the package node of CombinedChartSaveAsListener.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.TextTitle;

import spry.ui.util.ImageCombiner;
import spry.ui.util.SafeFileChooser;
import spry.util.FileUtils;
import spry.util.PDFWriter;

public class ChartSaver {
	private static Preferences prefs = Preferences.userNodeForPackage( CombinedChartSaveAsListener.class );
	/**
	 * Smaller fonts put on chart titles and legends before a chart is drawn at PDF column width.
	 */
	private static Font altTitleFont = new Font( "SansSerif", Font.BOLD, 14 );
	
	private static Font altLegendFont = new Font( "SansSerif", Font.PLAIN, 8 );

	/**
	 * Returns without writing if the file dialog is cancelled or the plots-per-page dialog is
	 * closed; with two or fewer panels all of them go on one page, e.g. two panels give two plots
	 * per page.
	 */
	public static void doSaveAsPdf( List<JComponent> panels ) {
		File file = chooseFile( "pdf", LimitChartPanel.localizationResources.getString( "PDF_Files" ));
		if( file == null )
			return;
		int toSelect = panels.size() > 2 ? selectPlotsPerPage() : panels.size();
		if( toSelect == -1 )
			return;

		doSaveAsPdf( panels, file, toSelect, true );
	}
	

	/**
	 * Passes null where SaveProgressTracker passes itself as the progress listener; the page size
	 * comes from the largest panel as measured by PDFWriter.
	 */
	public static void doSaveAsPdf( List<JComponent> panels, File file, int plotsPerPage, boolean saveInBackground ) {
		PDFWriter.write( PDFWriter.getImageFromJComponentFunction( panels ), file.getAbsolutePath(), plotsPerPage, null, panels.size(), PDFWriter.getMaxJPanelSize( panels ) );
	}
	
	/**
	 * Runs the same PDF write in a SwingWorker and is its own PropertyChangeListener, turning
	 * "chartsWritten" events into a 0 to 100 progress value.
	 */
	@SuppressWarnings("unused")
	private static class SaveProgressTracker extends SwingWorker<File, JComponent> implements
			PropertyChangeListener {
		List<JComponent> panels;
		File file;
		int plotsPerPage;

		public SaveProgressTracker( List<JComponent> panels, File file, int plotsPerPage ) {
			this.panels = panels;
			this.file = file;
			this.plotsPerPage = plotsPerPage;
		}

		@Override
		protected File doInBackground() throws Exception {
			 File f = PDFWriter.write( PDFWriter.getImageFromJComponentFunction( panels ), file.getAbsolutePath(), plotsPerPage, this, panels.size(), PDFWriter.getMaxJPanelSize( panels ) );
			 // Marks completion once the write returns, whatever the last reported count was.
			 setProgress( 100 );
			 return f;
		}

		@Override
		public void propertyChange( PropertyChangeEvent evt ) {
			if( evt.getPropertyName().equals( "chartsWritten" )) {
				Integer chartsWritten = ( Integer )evt.getNewValue();
            	// Percentage of panels written, e.g. 3 of 4 gives round(75.0) = 75; it is capped
            	// because SwingWorker.setProgress rejects values above 100.
            	int progress = ( int )Math.round( 100.0 * chartsWritten / panels.size());
            	if( progress > 100 )
            		progress = 100;

            	setProgress( progress );
			}
			if( evt.getPropertyName().equals( "finished" )) {
			}
		}
	}

	/**
	 * Maps a page count to a grid: 1 gives 1 column and 1 row, 2 gives 1 column and 2 rows, 4
	 * gives 2 by 2, 6 gives 2 columns by 3 rows and 8 gives 2 columns by 4 rows.
	 */
	private static BufferedImage getPageImage( int plotsPerPage, List<JComponent> nextList ) {
		// prefer more vertical plots per page
		int plotsPerRow = plotsPerPage <= 2 ? 1 : 2;
		int rows = 2;
		if( plotsPerPage == 1 )
			rows = 1;
		else if( plotsPerPage == 6 )
			rows = 3;
		else if( plotsPerPage == 8 )
			rows = 4;

		List<BufferedImage> imagesInPage = getImageListForPdf( nextList, plotsPerRow, rows );
		return ImageCombiner.combineImages( imagesInPage, plotsPerRow );
	}

	
	private static List<BufferedImage> getImageListForPdf( List<JComponent> nextList, int plotsPerRow, int rows ) {
		List<BufferedImage> imageList = Lists.newArrayList();
		int maxWidth = 832;
		// Column width within an 832-pixel page, e.g. two plots per row give 416 pixels each.
		int imageWidth = maxWidth/ plotsPerRow;
		for( JComponent p : nextList ) {
			if( p instanceof ChartPanel ) {
				ChartPanel cp = ( ChartPanel )p;
				JFreeChart chart = cp.getChart();
				// The fonts are changed on the chart object itself, so the smaller title and
				// legend stay after the export.
				chart.setTitle( new TextTitle( chart.getTitle().getText(), altTitleFont ));
				if( chart.getLegend() != null )
					chart.getLegend().setItemFont( altLegendFont );
			}
			// Components without a SIZE client property count as Small; the size's getSize() value
			// multiplies the column width, e.g. 2 × 416 = 832, and anything wider is clamped to
			// 832.
			ChartHelper.ChartSize size = ( ChartHelper.ChartSize )p.getClientProperty( "SIZE" );
			if( size == null )
				size = ChartHelper.ChartSize.Small;
			int thisWidth = imageWidth * size.getSize();
			if( thisWidth > maxWidth )
				thisWidth = maxWidth;
			int useHeight = p.getHeight();
			// A component that has not been laid out reports height 0, so the size's default
			// height is used instead.
			if( useHeight == 0 )
				useHeight = size.getHeight();

			System.out.format( "This width %d maxWidth %d height %d use %d\n", thisWidth, maxWidth, p.getHeight(), useHeight );
			BufferedImage nextImage = getJPanelImage( p, thisWidth, useHeight );
			imageList.add( nextImage );
		}
		return imageList;
	}

	private static List<BufferedImage> getPngChartImageList( List<JComponent> panels ) {
		List<BufferedImage> chartImages = Lists.newArrayList();
		for( JComponent panel : panels ) {
			if( panel.getWidth() <= 0 || panel.getHeight() <= 0 )
				continue; // not shown (e.g. a hidden table header): nothing to draw
			// Chart panels are rendered by JFreeChart at their on-screen size; any other component
			// is painted through getJPanelImage.
			if( panel instanceof ChartPanel ) {
				ChartPanel chartPanel = ( ChartPanel )panel;
				chartImages.add( chartPanel.getChart().createBufferedImage( panel.getWidth(), panel.getHeight() ));
			}
			else {
				chartImages.add( getJPanelImage( panel, panel.getWidth(), panel.getHeight()));
			}
		}
		return chartImages;
	}

	/**
	 * Returns null when the dialog is cancelled, so callers must treat null as "do nothing".
	 */
	private static File chooseFile( final String fileType, String fileTypeDesc ) {
		JFileChooser fileChooser = SafeFileChooser.create();
		SafeFileChooser.setCurrentDirectory( fileChooser, getDefaultDir());
		FileNameExtensionFilter filter = new FileNameExtensionFilter( fileTypeDesc, fileType );
		fileChooser.addChoosableFileFilter( filter );
		fileChooser.setFileFilter( filter );
		int option = fileChooser.showSaveDialog( null );
		if(option == fileChooser.APPROVE_OPTION){
			String filename = fileChooser.getSelectedFile().getPath();
			// Adds the extension only when the name lacks it, e.g. "report" becomes "report.png"
			// while "report.png" is kept.
			if( !filename.endsWith( fileType ))
				filename += ( "." + fileType );
			// Remembers the parent folder of the chosen file in user preferences under
			// "SaveDirectory".
			prefs.put( "SaveDirectory", fileChooser.getSelectedFile().getParent());
			return new File( filename );
		} else {
			return null;
		}
	}
	
	/**
	 * The dialog returns the index of the pressed button, which picks the count from choices; -1
	 * means the dialog was closed.
	 */
	private static int selectPlotsPerPage() {
		Integer[] choices = { 1, 2, 4 };
		
		int rtn = JOptionPane.showOptionDialog( null, "Select plots per page", "Select plots per page",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, choices, 6 );
		if( rtn == JOptionPane.CLOSED_OPTION )
			return -1;
		return choices[ rtn ];
	}
	
	/**
	 * Sets the preferred size as a side effect, then paints the component and its children onto an
	 * opaque RGB image filled with white first, since the image has no alpha and would otherwise
	 * start black.
	 */
	private static BufferedImage getJPanelImage( JComponent panel, int w, int h ) {
		panel.setPreferredSize( new Dimension( w, h ));
		BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = bi.createGraphics();						
		g.setColor( Color.white );
		g.fillRect( 0, 0, w, h );
		panel.printAll( g );
		return bi;	
	}

	private static File getDefaultDir() {
		File lastDirectory = FileUtils.getLastDirectory();
		return lastDirectory;
	}

	public static void doSaveAsPng( List<JComponent> panels ) throws IOException {
		// A cancelled dialog yields null, which doSave skips, so nothing is written.
		File destFile = chooseFile( "png", LimitChartPanel.localizationResources.getString( "PNG_Image_Files" ));
		doSave( "png", panels, destFile );
	}
	
	public static void doSaveAsPng( List<JComponent> panels, File destFile ) throws IOException {
		doSave( "png", panels, destFile );
	}

	private static void doSave( final String fileType, List<JComponent> panels, File destFile ) throws IOException {
		if( destFile != null ){
			ImageIO.write( getCombinedImages( panels ), fileType, destFile );
		}
	}
    
	/**
	 * Get one image that contains all charts
	 * @param panels components like JPanel containing a ChartPanel or a ChartPanel
	 * @return a buffered image that contains the combined chart images
	 */
	private static BufferedImage getCombinedImages( List<JComponent> panels ) {
		// Columns for a near-square grid, e.g. 5 panels give ceil(2.236) = 3 columns.
		return getCombinedImages( panels, ( int )Math.ceil( Math.sqrt( panels.size())));
	}
	
	private static BufferedImage getCombinedImages( List<JComponent> panels, int cols ) {
		List<BufferedImage> chartImages = getPngChartImageList( panels );		
		return ImageCombiner.combineImages( chartImages, cols );
	}
}

/*
 * Collects chart and other Swing components and lets the user save all of them at once, through
 * their popup menus, as PNG or PDF using ChartSaver. Components are registered with add, which
 * either hooks this listener into JFreeChart's existing save submenus or adds its own menu items.
 * They are held only by weak references, and actionPerformed gathers those still reachable and
 * dispatches on the action command.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.jfree.chart.ChartPanel;

import spry.ui.FileController;
import spry.ui.view.BaseModelView;

public class CombinedChartSaveAsListener implements ActionListener {
	public static final String SAVE_ALL_AS_CSV_COMMAND = "Save_All_As_Csv";

	/**
	 * Weak references let registered components be garbage collected without first being removed
	 * here.
	 */
	List<WeakReference<JComponent>> panels = Lists.newArrayList();
	
	public void add( JComponent jp ) {
		if( jp == null )
			return;
		panels.add( new WeakReference<JComponent>( jp ));
		JPopupMenu popup = null;
		if( jp instanceof ChartPanel ) {
			ChartPanel cp = ( ChartPanel )jp;
			popup = cp.getPopupMenu();		
			// For a ChartPanel, this listener is attached to the items of the "Save as" and "Save
			// all as" submenus of its popup instead of adding new items.
			for( final MenuElement element : popup.getSubElements())
				if( element instanceof JMenu ) {
					String text = (( JMenu )element ).getText();
					if( text.equals( "Save all as" ) || text.equals( "Save as" ))
						for( final MenuElement item : element.getSubElements()) 
							if( item instanceof JPopupMenu ) {
								listenToChildren(( JPopupMenu )item );
							}
				}
			// Returns early so chart panels never get the extra "Save All" items below.
			return;
		}

		// not a chart panel, so add our own save items unless already present
		popup = jp.getComponentPopupMenu();
		if( popup != null ) {
			// Skips adding items when an item starting with "Save All" already exists, so repeated
			// registration does not duplicate menu entries.
			for( Component comp : popup.getComponents() ) {
				if( comp instanceof JMenuItem ) {
					JMenuItem jm = ( JMenuItem )comp;
					if( jm != null && jm.getText() != null && jm.getText().startsWith( "Save All" )) {
						return;
					}
				}
			}
		}
		else {	
			 popup = new JPopupMenu();
			 jp.setComponentPopupMenu( popup );
		}
		JMenuItem pngAllItem = new JMenuItem( "Save All as PNG..." );
		pngAllItem.setActionCommand( "SAVE_ALL_AS_PNG" );
		pngAllItem.addActionListener( this );
		popup.add( pngAllItem );
		
		JMenuItem pdfAllItem = new JMenuItem( "Save All as PDF..." );
		pdfAllItem.setActionCommand( "SAVE_ALL_AS_PDF" );
		pdfAllItem.addActionListener( this );
		popup.add( pdfAllItem );
		// The CSV item is added only when the ANALYSIS client property holds a BaseModelView, and
		// it is handled by a FileController rather than by this listener.
		Object analysisProperty = jp.getClientProperty( "ANALYSIS" );
		if( analysisProperty != null && ( analysisProperty instanceof BaseModelView )) {
			JMenuItem csvItem = new JMenuItem( "Save All as CSV..." );
			csvItem.setActionCommand( SAVE_ALL_AS_CSV_COMMAND );
			csvItem.addActionListener( new FileController(( BaseModelView )analysisProperty ));
			popup.add( csvItem );
		}
	}
	
	private void listenToChildren( JPopupMenu menu ) {
		for( final MenuElement item : menu.getSubElements()) 
			if( item instanceof JMenuItem ) {
				JMenuItem menuItem = ( JMenuItem )item;
				menuItem.addActionListener( this );
			}
	}
	
	@Override
	public void actionPerformed( ActionEvent ae ) {
		try {
			// Builds the list of components still alive, so a save covers every registered
			// component that has not been collected.
			List<JComponent> components = Lists.newArrayList();
			for( WeakReference<JComponent> jc : panels )
				if( jc.get() != null )
					components.add( jc.get());
			
			if( ae.getActionCommand() == "SAVE_ALL_AS_PNG" ) {
				ChartSaver.doSaveAsPng( components );
			}
			else if( ae.getActionCommand() == "SAVE_ALL_AS_PDF" ) {
				ChartSaver.doSaveAsPdf( components );
			}
			else if( ae.getActionCommand() == "SAVE_AS_PDF" ) {					
				// Walks from the clicked item to its submenu's popup, then to the submenu, its
				// outer popup and the component that popup was shown on, and saves only that one
				// component.
				JMenuItem mi = ( JMenuItem )ae.getSource();
				JPopupMenu popup = ( JPopupMenu ) mi.getParent();
				JPanel cp = ( JPanel )(( JPopupMenu )popup.getInvoker().getParent()).getInvoker();
				ChartSaver.doSaveAsPdf( new ImmutableList.Builder<JComponent>().add( cp ).build());
			}
			else {
				ae.getActionCommand();
			}
		} catch( IOException e ) {
			Logger.getLogger( "spry.ui" ).warning( "Could not do save as " + e.toString());
			JOptionPane.showMessageDialog( ae.getSource() instanceof Component ? ( Component )ae.getSource() : null,
					"Could not save: " + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
		}
	}

	/**
	 * Drops all registrations; components must be added again before a later "Save All" includes
	 * them.
	 */
	public void clear() {
		panels.clear();
	}
}

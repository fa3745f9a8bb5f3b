/*
 * Modal dialog that lists previously opened data files stored in a database and lets the user open
 * new files, reopen the rows selected in the table, or wipe the list. The constructor loads the
 * model, drops stored entries whose file no longer exists, hides most model columns, sets up
 * sorting and widths, and builds a row of buttons. "Open Selected Files" copies the model's
 * selected insertions into a field and disposes the dialog, so the caller reads
 * getSelectedInsertions once the modal call returns. The field stays null if the dialog is closed
 * any other way, and clear releases the model, table and selection.
 */
package spry.ui.pro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.TableUtils;
import spry.ui.DialogCancelAction;
import spry.ui.TableModelSortListener;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.OpenAction;
import spry.util.SortUtils;

public class KnownInsertionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	JTable insertionsTable;
	LotInsertionTableModel insertionsModel;
	List<LotInsertion> selectedInsertions;
	private JCheckBox showPathCheckBox;
	
	/**
	 * One renderer instance serves every File column, so the checkbox can switch all of them
	 * through a single show-path flag.
	 */
	private FileTableCellRenderer ftcr = new FileTableCellRenderer(); 
	
	public KnownInsertionsDialog() {
		
		// This button gets both an open action and the same DialogCancelAction listener as the
		// Close button.
		JButton addButton = new JButton(OpenAction.getOpenAction("Open New Files"));
		addButton.addActionListener(new DialogCancelAction(this));
		
		final JButton addSelectedButton = new JButton("Open Selected Files");
		addSelectedButton.addActionListener(new OpenSelectedFiles());
		// Starts disabled; the model listener below enables it only while the model reports at
		// least one selected insertion.
		addSelectedButton.setEnabled(false);
		
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new DialogCancelAction(this));
		
		selectedInsertions = null;
		
		insertionsTable = new JTable();

		// Must run before setModel, because insertionsModel is only created inside
		// loadInsertionModel.
		loadInsertionModel();
		
		insertionsTable.setModel(insertionsModel);
		// Any model change, such as ticking a selection cell, re-checks the selection; a null or
		// empty list disables the button.
		insertionsModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent tme) {
				List<LotInsertion> lis = insertionsModel.getSelectedInsertions();
				if (lis == null || lis.size() == 0) {
					addSelectedButton.setEnabled(false);
				}
				else {
					addSelectedButton.setEnabled(true);
				}
			}
		});
		
		insertionsTable.setDefaultRenderer(File.class, ftcr);
				
		TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<LotInsertionTableModel>();
		SortUtils.configureSorter(sorter, insertionsModel);
		insertionsTable.setRowSorter(sorter);
					
		TableColumnModel tcm = insertionsTable.getColumnModel();
		
		/*
		 * for readability
		 */
		int IDX_CRITEER = 30;
		int IDX_MEASURE = 29;
		int IDX_RATIO = 28;
		int IDX_ALIGNED = 27;
		int IDX_SWAPPED = 26;
		int IDX_TMFILE = 25;
		int IDX_FWD = 24;
		int IDX_COLLIM = 23;
		int IDX_VOLTS = 22;
		int IDX_DATEMOD = 21;
		int IDX_TMASS = 20;
		int IDX_SCANS = 19;
		int IDX_RANK = 17;
		int IDX_RESOL = 16;
		int IDX_INSTRUMENT = 14;
		int IDX_FTCNTL = 13;
		int IDX_INSTID = 12;
		int IDX_BATCH = 11;
		int IDX_MASSREL = 8;
		int IDX_DBID = 5;
		int IDX_LToTxt = 4;
		
		// Columns are removed from the highest index down, because each removal shifts every later
		// column left; ascending order would make later indices hit the wrong columns.
		tcm.removeColumn(tcm.getColumn(IDX_CRITEER));
		tcm.removeColumn(tcm.getColumn(IDX_MEASURE));
		tcm.removeColumn(tcm.getColumn(IDX_RATIO));
		tcm.removeColumn(tcm.getColumn(IDX_ALIGNED));
		tcm.removeColumn(tcm.getColumn(IDX_SWAPPED));
		tcm.removeColumn(tcm.getColumn(IDX_TMFILE));
		tcm.removeColumn(tcm.getColumn(IDX_FWD));
		tcm.removeColumn(tcm.getColumn(IDX_COLLIM));
		tcm.removeColumn(tcm.getColumn(IDX_VOLTS));
		tcm.removeColumn(tcm.getColumn(IDX_DATEMOD));
		tcm.removeColumn(tcm.getColumn(IDX_TMASS));
		tcm.removeColumn(tcm.getColumn(IDX_SCANS));
		tcm.removeColumn(tcm.getColumn(IDX_RANK));
		tcm.removeColumn(tcm.getColumn(IDX_RESOL));
		tcm.removeColumn(tcm.getColumn(IDX_INSTRUMENT));
		tcm.removeColumn(tcm.getColumn(IDX_FTCNTL));
		tcm.removeColumn(tcm.getColumn(IDX_INSTID));
		tcm.removeColumn(tcm.getColumn(IDX_BATCH));
		tcm.removeColumn(tcm.getColumn(IDX_MASSREL));
		tcm.removeColumn(tcm.getColumn(IDX_DBID));
		tcm.removeColumn(tcm.getColumn(IDX_LToTxt));
		
		// TableRowSorter.setSortable takes model indices, so these numbers count the full model,
		// hidden columns included.
		sorter.setSortable(14,false);
		sorter.setSortable(9,false);
		sorter.setSortable(4,false);
		
		TableUtils.fixColumn(insertionsTable, 4, 350);
		TableUtils.fixColumn(insertionsTable, 7, 50);
		TableUtils.fixColumn(insertionsTable, 8, 60);
		
		JScrollPane tableScrollPane = new JScrollPane();
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		insertionsTable.setColumnSelectionAllowed(false);
		
		TableModelSortListener sortListener = new TableModelSortListener(insertionsTable);
		
		insertionsTable.setCellSelectionEnabled(true);
		sortListener.sort(18, true);
		insertionsTable.getTableHeader().addMouseListener(sortListener);
				 
		tableScrollPane.setViewportView(insertionsTable);
		tableScrollPane.setVisible(true);
		
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(tableScrollPane,BorderLayout.CENTER);
		Box northPanel = new Box(BoxLayout.X_AXIS);
		getContentPane().add(northPanel,BorderLayout.NORTH);
		northPanel.add(addButton);
		northPanel.add(addSelectedButton);
		northPanel.add(closeButton);
		
		// Being modal, setVisible blocks the caller until dispose, which is when the selection can
		// be read.
		setModal(true);
		setTitle("Select Data Files");

		/*
		 * checkbox starts from the renderer's current show-path setting
		 */
		showPathCheckBox = new JCheckBox("Show Full File Path",ftcr.isShowPath());
		showPathCheckBox.setBorder(BorderFactory.createLineBorder(Color.BLACK,10));
		showPathCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a real change updates the renderer; the repaint makes the cells already on
				// screen show the new setting.
				if (showPathCheckBox.isSelected() != ftcr.isShowPath()) {
					ftcr.setShowPath(showPathCheckBox.isSelected());
					insertionsTable.repaint();
				}
			}
		});

		northPanel.add(showPathCheckBox);
		northPanel.add(Box.createHorizontalGlue());
		JButton clearButton = new JButton("Clear Recent Files List");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Empties the visible list and then deletes every stored row, so the list is also
				// empty the next time it is loaded.
				insertionsModel.setLotInsertionList(new ArrayList<LotInsertion>());
				insertionsModel.deleteAllInDb();
			}
		});
	
		northPanel.add(clearButton);
	}
	
	/*
	 * load from db
	 * remove any files in db that are no longer available
	 */
	private void loadInsertionModel() {
		insertionsModel = new LotInsertionTableModel();
		insertionsModel.loadFromDb();

		// Walks from the last row to the first so that, if deleting row i also removes it from the
		// model, the rows still to be checked keep their indices.
		for (int i=insertionsModel.getRowCount()-1; i >=0; i--) {
			// Column 5 holds the file; entries with no file are kept, and only files missing on
			// disk are deleted.
			File f = (File) insertionsModel.getValue(i, 5);
			if (f != null && !f.exists()) {
				insertionsModel.deleteInDb(i);
			}
		}
	}

	public List<LotInsertion> getSelectedInsertions() {
		return selectedInsertions;
	}
	
	public void setSelectedInsertions(List<LotInsertion> selectedInsertions) {
		this.selectedInsertions = selectedInsertions;
	}
	
	/**
	 * Button action that closes the dialog only once at least one insertion is selected.
	 */
	private class OpenSelectedFiles extends AbstractAction {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent arg0) {
			selectedInsertions = insertionsModel.getSelectedInsertions();
			// With nothing chosen, a prompt appears and the dialog stays open, leaving an empty
			// list in the field.
			if (selectedInsertions.size() == 0) {
				JOptionPane.showMessageDialog(KnownInsertionsDialog.this, "Please choose one or more data files to open");
			}
			else {
			
				dispose();
			}
		}
		
	}
	
	/**
	 * The selected list is cleared in place, so a list the caller already got from
	 * getSelectedInsertions is emptied too; call this only after the selection has been used.
	 */
	public void clear() {
		
		insertionsModel.clear();
		insertionsModel = null;
		insertionsTable = null;		
		if (selectedInsertions != null) {
			selectedInsertions.clear();
		}
		selectedInsertions = null;
		
	}
}

/*
 * Tree-and-table view inside a split pane: the tree on the left is built from the data store, and
 * selecting a list or record node shows that node's values model as a sortable table on the right.
 * createView must run before recreateModel, because recreateModel sets the model on the tree that
 * createView builds. rightModel holds the table model currently shown and is the only model the
 * view exports; the stored mouse listener is reattached to each new right-hand table.
 */
package spry.ui;

import com.google.common.collect.ImmutableList;

import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeSelectionModel;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.tables.DataHolderValuesModel;
import spry.ui.util.SafeJTable;
import spry.ui.view.AbstractModelView;
import spry.util.SortUtils;

public class LotTreePanel extends AbstractModelView implements TreeSelectionListener {
	private JScrollPane treeScrollPane;
	private JTree tree;
	private DataHolderTreeModel      treeModel;
	private JScrollPane rightScrollPane;
	private MouseListener mouseListener;
	private TableModel rightModel = null;
	private JSplitPane splitPane;
	
	public LotTreePanel() {
		
	}

	@Override
	public void close() {
		mouseListener = null;
	}

	@Override
	public void recreateModel(DataStore dataStore) throws IllegalAccessException,
			InstantiationException {
		// With exactly one lot insertion, that lot is the root; with zero or several, the data
		// store itself is the root. A null insertion list leaves the tree's previous model in
		// place.
		treeModel = new DataHolderTreeModel();
		List<LotInsertion> insertions = dataStore.getLotInsertions();
		if (insertions != null) {
		  if (insertions.size() == 1) {
		    treeModel.setRoot(insertions.get(0));
		  }
		  else {
	        treeModel.setRoot(dataStore);
		  }
		  tree.setModel(treeModel);
		  tree.repaint();
		  tree.revalidate();
		}
		
	}


	@Override
	public TableModel getModel() {
		return rightModel;
	}


	@Override
	public Collection<TableModel> getAllModels() {
		// Empty until a node has filled the right pane, then a one-element list holding that
		// pane's model.
		return rightModel == null ? ImmutableList.<TableModel>of() : ImmutableList.of(rightModel);
	}


	@Override
	public void addMouseListener(MouseListener ml) {
		// Kept so that setRightPanel can attach it to tables made later; components that don't
		// exist yet are skipped here.
		mouseListener = ml;
		if (tree != null) {
			tree.addMouseListener(ml);
		}
		if (treeScrollPane != null) {
			treeScrollPane.addMouseListener(ml);
		}
		if (rightScrollPane != null) {
			rightScrollPane.addMouseListener(ml);
		}
	}


	@Override
	public int getRowCount() {
	
		return 0;
	}


	@Override
	public double getTotalColumnWidth() {
		
		return 0;
	}


	@Override
	public double getRowHeight() {
		
		return 0;
	}


	@Override
	public double getRowMargin() {
		
		return 0;
	}


	@Override
	public double getHeaderHeight() {
		
		return 0;
	}


	@Override
	public JTableHeader getTableHeader() {
		
		return null;
	}

	
	public void setContainingTabbedPane (JTabbedPane value) {
		// The tree exists only after createView; either way the superclass records the pane, and
		// recreateTree and setRightPanel read it back from there.
		if (tree != null) {
			tree.putClientProperty("TabbedPane", value);
		}
		super.setContainingTabbedPane(value);
	}

	/**
	 * Uses the splitPane and treeScrollPane built by createView, replacing the tree and emptying
	 * the right pane, so any earlier selection and table are dropped.
	 */
	private void recreateTree() {
		tree = new JTree();
		treeScrollPane.setViewportView(tree);
		splitPane.setLeftComponent(treeScrollPane);
		// work on right frame now
		rightScrollPane = new JScrollPane();
		rightScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rightScrollPane.setViewportView(null);
		splitPane.setRightComponent(rightScrollPane);
		
		// set up correct stuff from abstractmodelview
		setView (splitPane);
		setPrintableView(tree);
		tree.putClientProperty("TabbedPane", getContainingTabbedPane());
		treeScrollPane.putClientProperty("TabbedPane", getContainingTabbedPane());
		
		// With single selection, getLastSelectedPathComponent in valueChanged gives the one chosen
		// node.
		tree.getSelectionModel().setSelectionMode
        (TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
	}
	
	@Override
	public void createView() {
		// Both containers must exist before recreateTree runs, because it places its components
		// into them.
		splitPane = new JSplitPane();
		treeScrollPane = new JScrollPane();
		treeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		recreateTree();
		
	}


	@Override
	public void valueChanged(TreeSelectionEvent e) {
		Object node = tree.getLastSelectedPathComponent();
		if (node == null) {
			// Nothing is selected.
			return;
		}
		
		// Only list nodes and record wrappers change the right pane; selecting any other node
		// leaves the current table in place.
		if (node instanceof DataHolderTreeModel.DataHolderListNode) {
			setRightPanel(((DataHolderTreeModel.DataHolderListNode) node).getModel());
			
		}
		else if (node instanceof DataHolderTreeModel.DataRecordWrapper) {
			DataHolderTreeModel.DataRecordWrapper drw = (DataHolderTreeModel.DataRecordWrapper) node;
			setRightPanel(drw.getModel());
		}
		
	}


	private JTable setRightPanel(DataHolderValuesModel model) {
		// A null model returns early, so the previous table and rightModel stay as they were.
		if (model == null) 
			return null;
		
		JTable table = new SafeJTable(model);
		
		SortUtils.setTableModelSorter(table, model);
		
		
		rightScrollPane.setViewportView(table);
		rightModel = model;
		table.putClientProperty("TabbedPane", getContainingTabbedPane());
		
		// If addMouseListener was never called this passes null, which Swing components accept and
		// ignore.
		table.addMouseListener(mouseListener);
		splitPane.repaint();
		
		return table;
		
		
	}
	
	@Override
	/** tree is not allowed to be opened as an initial window
	 * 
	 */
	public boolean isAllowInitialOpen() {
		return false;
	}
	

}

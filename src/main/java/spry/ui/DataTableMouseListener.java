/*
 * Builds and shows the right-click menu for a view's tables and panels. showPopup finds the JTable
 * behind the clicked component and selects the clicked row; it offers Edit only when that row
 * holds a DataRecord of a registered type. Find, Part Filter and Close Tab appear only when the
 * current data window holds this view's tab. Each menu action captures the table, record and
 * window as they were at the click.
 */
package spry.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import spry.input.DataRecord;
import spry.input.DataRecordTypeList;
import spry.model.part.PartFilter;
import spry.model.tables.DataStoreBasedTableModel;
import spry.ui.util.TableSortDialog;
import spry.ui.view.NewModelView;

/**
 * The right-click menu of the tables and panels of a view: edit the record of the row, find,
 * sort, filter the parts of the data window, and close the view's tab.
 */
public class DataTableMouseListener extends MouseAdapter {

	private static Logger logger = Logger.getLogger("spry.ui");

	private final NewModelView view;

	public DataTableMouseListener(NewModelView view) {
		this.view = view;
	}

	/**
	 * Both press and release are checked because platforms differ in which event reports the popup
	 * trigger.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	/** @return the table the component is or shows, or null */
	static JTable getTable(Component c) {
		// A header or a scroll pane maps to its table, so a right-click on the column header or
		// the empty viewport still gets the table items.
		if (c instanceof JTable) {
			return (JTable) c;
		} else if (c instanceof JTableHeader) {
			return ((JTableHeader) c).getTable();
		} else if (c instanceof JScrollPane) {
			Component v = ((JScrollPane) c).getViewport().getView();
			return v instanceof JTable ? (JTable) v : null;
		}
		return null;
	}

	private void showPopup(MouseEvent e) {
		JPopupMenu popup = new JPopupMenu();
		JTable table = getTable(e.getComponent());
		DataFileView dfv = getDataFileView();

		if (table != null) {
			// A click on the table itself uses the row under the pointer; from a header or scroll
			// pane the current selection is used, which is -1 when nothing is selected.
			int row = e.getComponent() == table ? table.rowAtPoint(e.getPoint()) : table.getSelectedRow();
			// The row is selected only if it is not already selected, so a right-click inside a
			// multi-row selection keeps that selection.
			if (row >= 0 && e.getComponent() == table && !table.isRowSelected(row)) {
				table.setRowSelectionInterval(row, row);
			}
			DataRecord record = getRecord(table, row);
			// The editor is built from record.getClass(), so Edit is offered only when the type
			// list knows that class.
			if (record != null && DataRecordTypeList.getInstance().getType(record.getClass()) != null) {
				JMenuItem edit = new JMenuItem("Edit Record...");
				edit.addActionListener(ae -> editRecord(record, dfv));
				popup.add(edit);
			}
			if (dfv != null) {
				JMenuItem find = new JMenuItem("Find...");
				find.addActionListener(ae -> dfv.find());
				popup.add(find);
			}
			JMenuItem sort = new JMenuItem("Sort...");
			sort.addActionListener(ae -> new TableSortDialog(table));
			popup.add(sort);
		}
		if (dfv != null) {
			// The separator goes in only when table items come before it, so the menu never starts
			// with a separator.
			if (popup.getComponentCount() > 0) {
				popup.addSeparator();
			}
			JMenu parts = new JMenu("Part Filter");
			addItem(parts, "Passed Parts Only", () -> filterParts(dfv, PartFilter.passedPartsFilter));
			addItem(parts, "Failed Parts Only", () -> filterParts(dfv, PartFilter.failedPartsFilter));
			addItem(parts, "All Parts", () -> filterParts(dfv, null));
			popup.add(parts);
			JMenuItem close = new JMenuItem("Close Tab");
			close.addActionListener(ae -> closeTab(dfv));
			popup.add(close);
		}
		if (popup.getComponentCount() > 0) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/** Replace the part filter of the window by the options' filter and the given one. */
	private static void filterParts(DataFileView dfv, PartFilter filter) {
		// The filter is reset to null first. The chosen filter is then merged with the one from
		// the options; All Parts passes null as the chosen filter.
		dfv.setPartFilter(null, false);
		dfv.setPartFilter(PartFilter.mergePartFilters(PartFilter.getPartFilterFromOptions(), filter));
	}

	private static void addItem(JMenu menu, String name, Runnable action) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(ae -> action.run());
		menu.add(item);
	}

	/** @return the data window showing the view: the current one, if it holds the view's tab */
	private DataFileView getDataFileView() {
		DataFileView dfv = QuickEditApp.getInstance().getCurrentView();
		if (dfv == null || dfv.tabPane == null) {
			return null;
		}
		JTabbedPane pane = view.getContainingTabbedPane();
		// A view without a tabbed pane is treated as part of the current window; a view in another
		// pane gets no window actions.
		return pane == null || pane == dfv.tabPane ? dfv : null;
	}

	/** @return the record shown in the row (a view index), or null */
	private static DataRecord getRecord(JTable table, int row) {
		if (row < 0) {
			return null;
		}
		TableModel model = table.getModel();
		if (!(model instanceof DataStoreBasedTableModel<?>)) {
			return null;
		}
		try {
			// The view row is converted to a model row because sorting can reorder rows. Any
			// RuntimeException here yields null, so the menu simply has no Edit item.
			Object unit = ((DataStoreBasedTableModel<?>) model).getRowUnit(table.convertRowIndexToModel(row));
			return unit instanceof DataRecord ? (DataRecord) unit : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private void editRecord(DataRecord record, DataFileView dfv) {
		try {
			DataRecordCreatorWindow editor = new DataRecordCreatorWindow(record.getClass());
			editor.setRecord(record);
			editor.setEditing(true);
			if (dfv != null) {
				editor.setDataStore(dfv.getDataStore());
				// The result goes to the window, and the views are redrawn only when the edit was
				// accepted.
				editor.addCreationListener(new DataRecordCreationListener() {
					@Override
					public void creationFinished(boolean wasCreated, DataRecord newRecord) {
						dfv.creationFinished(wasCreated, newRecord);
						if (wasCreated) {
							dfv.redrawViews();
						}
					}
				});
			}
			editor.run();
		} catch (Exception ex) {
			// A failure to build or run the editor is both logged and shown to the user.
			logger.warning("Cannot edit " + record + ": " + ex);
			JOptionPane.showMessageDialog(null, "Cannot edit the record: " + ex);
		}
	}

	private void closeTab(DataFileView dfv) {
		JTabbedPane pane = dfv.tabPane;
		// The tab is looked up by the view identifier as its title, with the view's component as a
		// fallback. It is selected first because closeSelectedTab closes whichever tab is
		// selected.
		int index = pane.indexOfTab(view.getIdentifier());
		if (index < 0) {
			JComponent c = view.getView();
			index = c == null ? -1 : pane.indexOfComponent(c);
		}
		if (index >= 0) {
			pane.setSelectedIndex(index);
			dfv.closeSelectedTab();
		}
	}
}

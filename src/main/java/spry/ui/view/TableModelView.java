package spry.ui.view;

import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestResultTableModel2;
import spry.model.test.TestResult;
import spry.ui.TableTransferHandler;
import spry.ui.pro.chart.StatsPanel;
import spry.ui.util.ColumnResizer;
import spry.ui.util.RowNumberTable;
import spry.ui.util.SafeJTable;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

public class TableModelView extends AbstractModelView {
	public static final String FACTORY = "TableViews";
	protected JTable table;
	protected JScrollPane tableScrollPane;
	protected TableModel model;
	private MouseListener mouseListener;
	private Class<?> modelRecordClass = null;
	private boolean allowColumnFormat = true;
	private JTable rowTable;

	public JTable getTable() {
		return table;
	}

	@Override
	public TableModel getModel() {
		return model;
	}

	@Override
	public Collection<TableModel> getAllModels() {
		return Arrays.asList(getExportModel());
	}

	/**
	 * Provides the currently visible data from this view as a model suitable
	 * for exporting. The returned model reflects the column order and
	 * visibility set by the user in the table view. If the view is not
	 * showing, or if the table columns are all visible, the data model
	 * is returned itself.
	 */
	private TableModel getExportModel() {

		// Without both a JTable and a TableModel we can only return the
		// TableModel, even if it is null
		if (table == null || model == null) {
			return model;
		}

		TableColumnModel columnModel = table.getColumnModel();

		// If the column model is null, or the column count is the same, there
		// isn't anything to change, so we just return the model itself.
		if ((columnModel == null)
				|| (columnModel.getColumnCount() == model.getColumnCount())) {
			return model;
		}

		// The currently visible columns in the table view do not match the
		// columns in the current table model.
		int[] visibleColumns = new int[columnModel.getColumnCount()];
		// Entry i holds the model index shown at view position i. For example, if the view shows
		// model columns 3 then 0, the array is {3, 0}.
		for (int i = 0; i < visibleColumns.length; i++) {
			TableColumn tc = columnModel.getColumn(i);
			visibleColumns[i] = tc.getModelIndex();
		}

		return new VisibleColumnTableModel(model, visibleColumns);
	}

	/**
	 * TableModel decorator which limits access to a subset of columns from an underlying
	 * TableModel. The visibleColumns array contains one entry per logical column,
	 * the values of these entries refer to the column in the underlying model
	 * being made visible.
	 */
	private static class VisibleColumnTableModel implements TableModel {
		private TableModel source;
		private int[] visibleColumns;

		VisibleColumnTableModel(TableModel source, int[] visibleColumns) {
			this.source = source;
			this.visibleColumns = visibleColumns;
		}
		/**
		 * An index at or past the visible count throws ArrayIndexOutOfBoundsException.
		 */
		private int actualColumn(int column) {
			return visibleColumns[column];
		}
		public int getRowCount() {
			return source.getRowCount();
		}
		public int getColumnCount() {
			return visibleColumns.length;
		}
		public String getColumnName(int columnIndex) {
			return source.getColumnName(actualColumn(columnIndex));
		}
		public Class<?> getColumnClass(int columnIndex) {
			return source.getColumnClass(actualColumn(columnIndex));
		}
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return source.isCellEditable(rowIndex, actualColumn(columnIndex));
		}
		public Object getValueAt(int rowIndex, int columnIndex) {
			return source.getValueAt(rowIndex, actualColumn(columnIndex));
		}
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			source.setValueAt(aValue, rowIndex, actualColumn(columnIndex));
		}
		/**
		 * Listeners go to the source model, so the events they receive carry source column
		 * indices, not visible ones.
		 */
		public void addTableModelListener(TableModelListener l) {
			source.addTableModelListener(l);
		}
		public void removeTableModelListener(TableModelListener l) {
			source.removeTableModelListener(l);
		}
	}

	public void recreateModel(DataStore dataStore)
			throws IllegalAccessException, InstantiationException {
		// getModelClass() needs a public no-arg constructor and must extend
		// AbstractDataStoreBasedTableModel, or the cast throws.
		AbstractDataStoreBasedTableModel<?> dm = (AbstractDataStoreBasedTableModel) getModelClass()
				.newInstance();

		if (dm instanceof AbstractDataStoreBasedTableModel<?>) {
			((AbstractDataStoreBasedTableModel<?>) dm)
					.setRowUnitClass(modelRecordClass);
		}

		// Any other DataStore kind leaves the new model without a data store.
		if (dataStore instanceof RecordBasedDataStore) {
			dm.setDataStore((RecordBasedDataStore) dataStore);
		}

		setModel(dm);
	}

	public void setModel(TableModel tm) {
		model = tm;

		if (model instanceof AbstractDataStoreBasedTableModel<?>) {
			AbstractDataStoreBasedTableModel<?> m = (AbstractDataStoreBasedTableModel<?>) model;
			// The row unit class is reassigned only when it differs from modelRecordClass, which
			// may itself be null.
			if (m.getRowUnitClass() == null
					|| !m.getRowUnitClass().equals(modelRecordClass)) {
				m.setRowUnitClass(modelRecordClass);
			}
		}

		if (tm instanceof StatSummaryTableModel) {
			StatSummaryTableModel stm = (StatSummaryTableModel) tm;
			// Stats are computed before the model reaches the table, so the first paint already
			// has them.
			stm.updateAllStats(null);
		}

		if (table != null) {
			table.setModel(model);

			if (model instanceof AbstractTableModel) {
				AbstractTableModel atm = (AbstractTableModel) model;
				// The structure event goes before the data event, so columns are rebuilt before
				// rows are read.
				atm.fireTableStructureChanged();// change from the default
				// header to model's header
				atm.fireTableDataChanged();
			}

			if (tm instanceof StatSummaryTableModel) {
				StatsPanel.formatStatsTable(table);
			}

			// Column hiding runs last. A structure change rebuilds the auto-created column model,
			// which would bring hidden columns back.
			recreateSorter(model);
			applyParametricResultColumnVisibility();
		}
	}

	protected TableRowSorter<TableModel> recreateSorter(TableModel model) {
		// This also replaces the stored model, so callers can swap models through this method
		// alone.
		this.model = model;
		Map<Integer, Integer> maxWidths = new TreeMap<Integer, Integer>();
		if (allowColumnFormat) {
			ColumnResizer.adjustColumnPreferredWidths(table, maxWidths);
		}
		TableRowSorter<TableModel> sorter = SortUtils.setTableModelSorter(
				table, model);
		return sorter;
	}

	public void setAllowColumnFormat(boolean value) {
		allowColumnFormat = value;
	}

	/**
	 * Automatically hide columns of parametric results that contain no actual
	 * data (i.e. all values in the column are null or empty strings)
	 */
	private void applyParametricResultColumnVisibility() {
		if (table != null && model instanceof TestResultTableModel2) {
			// Only the view named exactly "Parametric Results" hides columns, and only when the
			// option is set.
			if ((! "Parametric Results".equals(getIdentifier()))
			 || (! NewOptionsManager.getInstance().optionIsTrue("Hide Empty Columns In Parametric Results"))) {
				return;
			}
			TestResultTableModel2 parametricModel = (TestResultTableModel2) model;
			// iterate over the model columns in reverse order because the
			// hiding of a column afects the indices of all columns to the right
			for (int modelColumn = parametricModel.getColumnCount() - 1; modelColumn >= 0; modelColumn--) {
				if ( ! parametricModel.isAutoHideProtectedColumn(modelColumn)
				  && isEmptyColumn(parametricModel, modelColumn)) {
					hideColumn(modelColumn);
				}
			}
		}
	}
	/**
	 * Determine if the values in a particular table model column are all
	 * either null or empty String
	 */
	private boolean isEmptyColumn(TableModel tableModel, int modelColumn) {
		// A model with zero rows counts every column as empty, so all columns that are not
		// protected get hidden.
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			Object value = tableModel.getValueAt(row, modelColumn);
			if (value == null) {
				continue;
			} else if (value instanceof String) {
				// Strings made only of whitespace count as empty too.
				if (((String)value).trim().length() == 0) {
					// empty String - as good as null
					continue;
				}
			}
			return false;
		}
		return true;
	}

	private void hideColumn(int modelColumn) {
		// Work with the TableColumnModel because the TableModel does not
		// support hiding individual columns
		TableColumnModel columnModel = table.getColumnModel();
		// Only the first match found from the right is removed, and nothing happens if no view
		// column shows modelColumn.
		for (int viewColumn = columnModel.getColumnCount() - 1; viewColumn >= 0; viewColumn--) {
			TableColumn column = columnModel.getColumn(viewColumn);
			if (column.getModelIndex() == modelColumn) {
				columnModel.removeColumn(column);
				break;
			}
		}
	}


	@Override
	public String toString() {
		// Spaces become underscores. Throws NullPointerException if the name is null.
		return getName().replaceAll(" ", "_");
	}

	@Override
	public void setIdentifier(String value) {
		setName(value);
	}

	@Override
	public String getIdentifier() {
		return getName();
	}

	public JScrollPane createTablePane(JTable table) {
		tableScrollPane = new JScrollPane();
		// With auto-resize off, columns keep their preferred widths and the table scrolls sideways
		// instead of squeezing them.
		tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setCellSelectionEnabled(true);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(true);
		// The sort listener is loaded by name. If the class is absent or construction fails, the
		// header simply gets no listener and the exception is ignored.
		try{
			Class<?> tmClass=Class.forName("spry.ui.TableModelSortListener");
			table.getTableHeader().addMouseListener((MouseListener)tmClass.getConstructor(JTable.class).newInstance(table));
		}catch(Exception e){

		}
		// mouseListener is null until addMouseListener is called; AWT ignores a null listener.
		table.addMouseListener(mouseListener);
		tableScrollPane.setViewportView(table);// adds the JTable to the
		// tableScrollPane JScrollPane
		tableScrollPane.addMouseListener(mouseListener);
		//
		// Adding a separate JTable for displaying the Row Numbers in the
		// row header on the left. With this JTable, the JScrollPane displays
		// the row numbers correctly.
		//
		rowTable=new RowNumberTable(table);
		tableScrollPane.setRowHeaderView(rowTable);
		tableScrollPane.setCorner(
				JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());

		// Grab the table's action map.
		ActionMap map = table.getActionMap();

		// Register the TransferHandler's cut, copy and paste actions in the
		// table's action map.
		map.put(TransferHandler.getCutAction().getValue(Action.NAME),
				TransferHandler.getCutAction());
		// Each action is keyed by its own name, so the table's standard cut, copy and paste
		// bindings reach the TransferHandler.
		map.put(TransferHandler.getCopyAction().getValue(Action.NAME),
				TransferHandler.getCopyAction());
		map.put(TransferHandler.getPasteAction().getValue(Action.NAME),
				TransferHandler.getPasteAction());

		// Install the TransferHandler.
		TableTransferHandler tth = new TableTransferHandler();
		table.setTransferHandler(tth);

		// The tabbed pane may still be null here. createView sets the property again once a pane
		// is known.
		table.putClientProperty("TabbedPane", getContainingTabbedPane());
		// TestResult cells use a plain renderer, which shows their toString text.
		table.setDefaultRenderer(TestResult.class, new DefaultTableCellRenderer());
		setPrintableView(table);
		return tableScrollPane;
	}

	public void createView() {
		table = new SafeJTable();
		JScrollPane scrollPane = createTablePane(table);
		setView(scrollPane);
		table.setShowGrid(true);

		if (getContainingTabbedPane() != null) {
			table.putClientProperty("TabbedPane", getContainingTabbedPane());
			scrollPane.putClientProperty("TabbedPane", getContainingTabbedPane());
		}
		// The match is exact, including the trailing space.
		if (getIdentifier().equals("Statistics ")) {
			StatsPanel.formatStatsTable(table);
		}

	}

	@Override
	public void addMouseListener(MouseListener ml) {
		if(table!=null){
			table.addMouseListener(ml);
		}
		if(tableScrollPane!=null){
			tableScrollPane.addMouseListener(ml);
		}
		// Only the last listener is kept, for tables created later; earlier ones stay on any
		// existing components.
		mouseListener=ml;
	}

	public int getRowCount() {
		if (table != null) {
			// This counts view rows, so it reflects the sorter rather than the model.
			return table.getRowCount();
		} else {
			return 0;
		}
	}

	/**
	 * Gets the total width of all the columns
	 */
	@Override
	public double getTotalColumnWidth() {
		if (table != null) {
			return table.getColumnModel().getTotalColumnWidth();
		}
		return 0;
	}

	@Override
	public double getRowHeight() {
		if (table != null) {
			return table.getRowHeight();
		}
		return 0;
	}

	@Override
	public double getRowMargin() {
		if (table != null) {
			return table.getRowMargin();
		}
		return 0;
	}
	public double getHeaderHeight() {
		if (table != null) {
			return table.getTableHeader().getHeight();
		}
		return 0;
	}

	/**
	 * Gets the JTableHeader for the table
	 */
	@Override
	public JTableHeader getTableHeader() {
		if (table != null) {
			return table.getTableHeader();
		} else {
			return null;
		}
	}

	/**
	 * The class of the model row record
	 */
	public void setModelRecordClass(Class<?> newValue) {
		modelRecordClass = newValue;
	}
	/**
	 * The class of the model row record
	 */
	public Class<?> getModelRecordClass() {
		return modelRecordClass;
	}

	@Override
	public void setContainingTabbedPane(JTabbedPane value) {
		super.setContainingTabbedPane(value);
		if (table != null) {
			table.putClientProperty("TabbedPane", value);
		}
	}

	/**
	 * References are dropped without removing listeners from the components.
	 */
	public void close() {
		mouseListener = null;
		model = null;
		rowTable = null;
		table = null;
		tableScrollPane = null;
	}

	public void clear() {
		// Only data-store-based models can be cleared. Other models, or no model at all, are left
		// as they are.
		if ((model != null) && (model instanceof  AbstractDataStoreBasedTableModel)) {
			((AbstractDataStoreBasedTableModel<?>) model).clear();

		}
	}
}

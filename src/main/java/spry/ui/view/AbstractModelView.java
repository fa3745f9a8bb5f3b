package spry.ui.view;

import java.awt.event.MouseListener;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.ui.util.TableBasedAnalysis;

/**
 * Base of the views of a data window. Keeps the name, the model class, the Swing component shown in the tab,
 * the component to print and the tabbed pane holding it.
 */
public abstract class AbstractModelView implements NewModelView, TableBasedAnalysis {
	/** client property of the view's components naming the view (used by the "Save All as" popups) */
	public static final String ANALYSIS = "ANALYSIS";
	/** client property of the view's components naming the tabbed pane holding the view */
	public static final String TABBED_PANE = "TabbedPane";

	private String name;
	private Class<?> modelClass;
	private boolean visibleByDefault = false;
	private JComponent view;
	private JComponent printableView;
	private JTabbedPane containingTabbedPane;

	public AbstractModelView() {
	}

	public abstract void createView();

	public abstract void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException;

	public abstract TableModel getModel();

	public abstract Collection<TableModel> getAllModels();

	public abstract void addMouseListener(MouseListener listener);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return name;
	}

	public void setIdentifier(String identifier) {
		name = identifier;
	}

	public Class<?> getModelClass() {
		return modelClass == null ? getClass() : modelClass;
	}

	public void setModelClass(Class<?> modelClass) {
		this.modelClass = modelClass;
	}

	public boolean isVisibleByDefault() {
		return visibleByDefault;
	}

	public void setVisibleByDefault(boolean visibleByDefault) {
		this.visibleByDefault = visibleByDefault;
	}

	public boolean isAllowInitialOpen() {
		return true;
	}

	public JComponent getView() {
		return view;
	}

	public void setView(JComponent view) {
		this.view = view;
		setClientProperties(view);
	}

	public JComponent getPrintableView() {
		return printableView == null ? view : printableView;
	}

	public void setPrintableView(JComponent printableView) {
		this.printableView = printableView;
		setClientProperties(printableView);
	}

	public JTabbedPane getContainingTabbedPane() {
		return containingTabbedPane;
	}

	public void setContainingTabbedPane(JTabbedPane pane) {
		containingTabbedPane = pane;
		setClientProperties(view);
		setClientProperties(printableView);
	}

	/**
	 * Marks a component as belonging to this view: client property "ANALYSIS" is the view,
	 * "TabbedPane" the tabbed pane holding it.
	 */
	protected void setClientProperties(JComponent component) {
		if (component != null) {
			component.putClientProperty(ANALYSIS, this);
			component.putClientProperty(TABBED_PANE, containingTabbedPane);
		}
	}

	public void close() {
		view = null;
		printableView = null;
		containingTabbedPane = null;
	}

	public int compareTo(NewModelView other) {
		String mine = getIdentifier() == null ? "" : getIdentifier();
		String theirs = other == null || other.getIdentifier() == null ? "" : other.getIdentifier();
		return mine.compareTo(theirs);
	}

	@Override
	public String toString() {
		return getName() == null ? super.toString() : getName();
	}

	/** the printable view if it is a table, else null */
	private JTable getPrintableTable() {
		JComponent c = getPrintableView();
		return c instanceof JTable ? (JTable) c : null;
	}

	public int getRowCount() {
		JTable table = getPrintableTable();
		return table == null ? 0 : table.getRowCount();
	}

	public double getTotalColumnWidth() {
		JTable table = getPrintableTable();
		return table == null ? 0 : table.getColumnModel().getTotalColumnWidth();
	}

	public double getRowHeight() {
		JTable table = getPrintableTable();
		return table == null ? 0 : table.getRowHeight();
	}

	public double getRowMargin() {
		JTable table = getPrintableTable();
		return table == null ? 0 : table.getRowMargin();
	}

	public double getHeaderHeight() {
		JTableHeader header = getTableHeader();
		return header == null ? 0 : header.getHeight();
	}

	public JTableHeader getTableHeader() {
		JTable table = getPrintableTable();
		return table == null ? null : table.getTableHeader();
	}
}

package spry.ui.view;

import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.table.TableModel;

import spry.model.ModelClass;

/**
 * A view of a data window: one tab of a DataFileView, known by its identifier (the tab title).
 */
public interface NewModelView extends BaseModelView, ModelClass, Comparable<NewModelView> {

	String getIdentifier();

	void setIdentifier(String identifier);

	String getName();

	/** whether the view may be shown when a data window opens */
	boolean isAllowInitialOpen();

	/** whether the view is shown when a data window opens and the user has not chosen otherwise */
	boolean isVisibleByDefault();

	JComponent getView();

	void setView(JComponent view);

	JComponent getPrintableView();

	JTabbedPane getContainingTabbedPane();

	void setContainingTabbedPane(JTabbedPane pane);

	void addMouseListener(MouseListener listener);

	TableModel getModel();

	/** the table model class, or the class of the view itself when it is not a table */
	Class<?> getModelClass();

	void close();
}

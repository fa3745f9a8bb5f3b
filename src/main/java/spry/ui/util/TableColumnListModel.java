package spry.ui.util;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The column names of a table's model, in model column order, for a combo box;
 * the index of an item is the model column.
 */
public class TableColumnListModel extends AbstractListModel<String> implements ComboBoxModel<String> {

	private static final long serialVersionUID = 1L;

	private final JTable table;

	private Object selected;

	public TableColumnListModel(JTable table) {
		this.table = table;
	}

	private TableModel getModel() {
		return table == null ? null : table.getModel();
	}

	@Override
	public int getSize() {
		TableModel model = getModel();
		return model == null ? 0 : model.getColumnCount();
	}

	@Override
	public String getElementAt(int index) {
		TableModel model = getModel();
		if (model == null || index < 0 || index >= model.getColumnCount()) {
			return null;
		}
		return model.getColumnName(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		if (selected == null ? item != null : !selected.equals(item)) {
			selected = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}
}

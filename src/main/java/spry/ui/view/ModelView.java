/*
 * Rebuilds the table model for a named view from a record-based data store and, if a JTable is
 * attached, installs it there. DataHolderValuesModel is built directly from dataClass and
 * subListName. Any other model class is created reflectively, given the store, and gets a new row
 * sorter. Views sort by name, then by model class name.
 */
package spry.ui.view;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.ModelClass;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataHolderValuesModel;
import spry.util.SortUtils;

@Deprecated
public class ModelView implements Comparable<ModelView>, ModelClass {
	String name;
	Class<?> modelClass;
	JTable view;
	boolean visibleByDefault;
	Class<?> dataClass = Object.class;
	String subListName = null;

	public TableModel recreateModel(RecordBasedDataStore dataStore)
			throws IllegalAccessException, InstantiationException {
		// Matches this exact class by identity; a subclass of DataHolderValuesModel takes the
		// reflective branch instead.
		if (modelClass == DataHolderValuesModel.class) {
			DataHolderValuesModel model = new DataHolderValuesModel(dataStore,
					dataClass, subListName);
			model.init();
			if (view != null) {
				view.setModel(model);
			}
			return model;
		} else {
			// modelClass needs an accessible no-argument constructor and must extend
			// AbstractDataStoreBasedTableModel, otherwise the call or the cast throws.
			AbstractDataStoreBasedTableModel<?> dm = (AbstractDataStoreBasedTableModel<?>) modelClass
					.newInstance();
			dm.setDataStore(dataStore);
			if (view != null) {
				view.setModel(dm);
				recreateSorter(dm, view);
			}
			return dm;
		}
	}

	public void recreateSorter(AbstractDataStoreBasedTableModel<?> model,
			JTable currentView) {
		TableRowSorter<AbstractDataStoreBasedTableModel<?>> sorter = new TableRowSorter<AbstractDataStoreBasedTableModel<?>>();
		SortUtils.configureSorter(sorter, model);
		currentView.setRowSorter(sorter);
	}

	public String getIdentifier() {
		return name;
	}

	public void setIdentifier(String value) {
		name = value;
	}

	public Class<?> getDataClass() {
		return dataClass;
	}

	public void setDataClass(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	public String getSubListName() {
		return subListName;
	}

	public void setSubListName(String subListName) {
		this.subListName = subListName;
	}

	public int compareTo(ModelView other) {
		// Both name and modelClass must be non-null here; two views named "Summary" are then
		// ordered by class name.
		int rtn = name.compareTo(other.name);
		if (rtn == 0) {
			rtn = modelClass.getName().compareTo(other.modelClass.getName());
		}
		return rtn;
	}

	public String getTableName() {
		// For example, "Test Results" becomes "Test_Results".
		return name.replaceAll(" ", "_");
	}

}

package spry.ui.view;

import java.util.Collection;

import javax.swing.table.TableModel;

import spry.model.DataStore;

/**
 * Something that shows the data of a DataStore through table models, which can be exported.
 */
public interface BaseModelView {

	void createView();

	Collection<TableModel> getAllModels();

	void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException;
}

package spry.model.tables;

import java.util.Set;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.output.RetrievedObjectCreator;

/**
 * A TableModel whose rows are model objects (row units) of a DataStore,
 * that can be saved to and reloaded from the results database.
 *
 * @param <D> the type of object shown in a row
 */
public interface DataStoreBasedTableModel<D> extends TableModel {

	DataStore getDataStore();

	/** @return the object shown in the row, or null */
	D getRowUnit(int row);

	/** @return the first column that identifies a row in the database */
	int getFirstKeyColumn();

	/** @return the number of columns that identify a row in the database */
	int getKeyColumnCount();

	/** @return the key columns when they are not consecutive, or null */
	Set<Integer> getKeyColumnList();

	/** @return the creator of row units for rows read back from the database, or null */
	RetrievedObjectCreator<D> getRetrievedObjectCreator();

	/** Write the value of a cell to the database. */
	void updateInDb(int row, int col);

	/** Delete a row from the database. */
	void deleteInDb(int row);
}

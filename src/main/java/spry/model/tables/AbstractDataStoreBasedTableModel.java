package spry.model.tables;

import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;

/**
 *   An abstract class that connects to a RecordBasedDataStore 
 *   to make a TableModel implementation of it.
 *   Subclasses build the column names and column classes in
 *   makeColumnLists() and supply the raw getValue()/setValue() access.
 */

abstract public class AbstractDataStoreBasedTableModel<D> extends AbstractTableModel implements DataStoreBasedTableModel<D>
{
	private static final long serialVersionUID = 2;
	
    protected Class<?>[] columnTypes = null;
    
    protected String [] columnNames = null;

    protected static Logger logger = Logger.getLogger("spry.model.tables");
    
    /** This is the RecordBasedDataStore to be used */
    protected RecordBasedDataStore  dataStore;
    
    protected  Class<?> rowUnitClass;
    
    protected boolean retrievingByColumn = false;
    
    public AbstractDataStoreBasedTableModel(RecordBasedDataStore ds)
    {
    	initialize();
    	setDataStore(ds);
    }
    
    public AbstractDataStoreBasedTableModel()
    {
    	initialize();
    }
    
    private void initialize()
    {
    	dataStore = null;
    }
    
    /**
     * Set the data store to be used.
     * Will block and synchronize on the data store if the 
     * data store is to be changed. 
     * Then will do a recreateTable
     */
    public void setDataStore(RecordBasedDataStore ds)
    {
    	if (ds != null) {
    		// A null store is ignored and the previous store is kept. The new store is locked
    		// while the columns are rebuilt, so readers that lock the same store never see
    		// half-built column arrays.
    		synchronized(ds) {
    			dataStore = ds;
    			recreateTable();
    		}
    	}
    }
      
    /**
     *   Recreate the column structure of the table
     */
    public void recreateTable()
    {
    	// The column arrays must be rebuilt before the structure event, because listeners read the
    	// column count and names as soon as it fires.
    	makeColumnLists();
        fireTableStructureChanged();
		fireTableDataChanged();
    }    
    
    /** 
     * Construct the column names and column classes.
     * Must be overridden appropriately.
     * The synchronization should have already been done. 
     */
    abstract protected void makeColumnLists();
    
    private Class<?> getColClass (int col)
    {
    	// An index outside the columns gives null, which warnOnBadValue treats as an unknown
    	// column class.
    	if ((col >= 0) && (col < columnTypes.length))
    			return columnTypes[col];	
    	return null;
    }
    
    public Class<?> getColumnClass (int col)
    {
    	if (dataStore != null) {
    		synchronized (dataStore) {
    			return getColClass(col);
    		}
    	}
    	else {
    		return getColClass(col);
    	
    	}
    	
    }
    
    public int getColumnCount()
    {
    	// This branch does no null check on columnTypes. It relies on setDataStore having run
    	// makeColumnLists while it held this lock.
    	if (dataStore != null) {
    		synchronized (dataStore) {
    			return columnTypes.length;
    		}
    	}
    	else {
	    	// Without a store, makeColumnLists may never have run, so the table reports zero
	    	// columns instead of failing.
	    	if (columnTypes == null) {
	    		logger.warning("columnTypes is null for " + this.getClass().getName());
	    		return 0;
	    	}
    		return columnTypes.length;
    	}
    }
    
    public String getColumnName(int col)
    {
    	if (dataStore != null) {
    		synchronized (dataStore) {
    			return this.getColName(col);
    		}
    	}
    	else {
    		return getColName(col);
    	}
    }

    private String getColName(int col)
    {
    	try {
	    	// An index outside the columns or an empty name gives null. Any other failure is
	    	// printed and gives an empty name.
	    	if ((col < 0) || (col >= columnNames.length))
				return null;
			if (columnNames[col] == null)
				return null;
			return columnNames[col].toString();
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    		return "";
    	}
    }

    public RecordBasedDataStore getDataStore() 
    { 
		return dataStore;
    }
    
    public void setRowUnitClass(Class<?> newValue)
    {
    	rowUnitClass = newValue;
    }
    public Class<?> getRowUnitClass()
    {
    	return rowUnitClass;
    }

    @Override
	public int getFirstKeyColumn() {return 0;}
	@Override
	public int getKeyColumnCount() {return this.getColumnCount();}
	@Override
	public Set<Integer> getKeyColumnList() {return null;}

    
    /**
     * The base form of the set method. Work has already presumably
     *  been done on synchronizing on the DataStore
     * @param newValue
     * @param row
     * @param col
     */
    abstract protected void setValue(Object newValue, int row, int col);

    /**
     * The base form of the get method. Work has already presumably
     *  been done on synchronizing on the DataStore
     * @param row
     * @param col
     */
    abstract protected Object getValue(int row, int col);

    /**
     *  The basic set method should be called with this, 
     *   defined here. 
     *   This takes care of synchronization stuff. 
     *   
     *   Get should forward to getValue.
     *   Set should forward to setValue.
     */
    public void  setValueAt(Object newValue, int row, int col) 
    {
    	try {
    		if (dataStore != null) {
    			synchronized (dataStore) {
    				setValue(newValue, row, col);
    			}
    		}
    		else {
    			setValue(newValue, row, col);
    		}
    	}
    	catch (ClassCastException c) {
    		c.printStackTrace();
    		warnOnBadValue(newValue, row, col);
    	}
    	catch (NullPointerException n) {
    		n.printStackTrace();
    	}
    	catch (Throwable t) {
    		ExceptionHandlerManager.getInstance().handleException(t);
    	}
    }
    
    public Object getValueAt (int row, int col)
    {
    	try {
    		if (dataStore == null)
    			return getValue(row, col);
    		
    		synchronized (dataStore) {
    			Object value = getValue(row, col);
    			return value;
    		}
    	}
    	catch (Throwable t) {
    		ExceptionHandlerManager.getInstance().handleException(t);
    		return "";
    	}
    }
    
    public boolean isCellEditable (int row, int col)
    {
    	// Cells are read-only by default. setValueAt still works when it is called from code.
    	return false;
    }
    
    /**
     * The value is in seconds since the epoch. For example, 86400 becomes 86,400,000 ms, one day
     * after the epoch.
     */
    public static Date makeDate(long value)
    {
    	Date date = new Date(value*1000L);
    	return date;
    }

    protected void warnOnBadValue(Object value, int row, int col)
    {
		StringBuffer str = new StringBuffer();

		if (getColumnClass(col) == null) {
			Logger.getLogger("spry.model.tables").warning("Null column class at " + col);
			return;
		}
		
		// A String typed into a numeric column is parsed and stored through setValueAt again. For
		// example, "42" in an Integer column is stored as 42.
		if (value instanceof String) {
			if (Number.class.isAssignableFrom(getColumnClass(col))) {
				try {
					String strValue=(String)value;
					Class<?> colClass = getColumnClass(col);
					if (colClass == Integer.class)
						setValueAt(Integer.parseInt(strValue), row, col);
					else if (colClass == Short.class)
						setValueAt(Short.parseShort(strValue), row, col);
					else if (colClass == Double.class)
						setValueAt(Double.parseDouble(strValue), row, col);
					else if (colClass == Float.class)
						setValueAt(Float.parseFloat(strValue), row, col);
					return;
				}
				catch (NumberFormatException n) {
					n.printStackTrace();
				}
			}
		}
    	str.append("Value ").append(value.toString()).append(" is not suitable for column ");
    	str.append(getColumnName(col)).append(" of type ").append(getColumnClass(col));
    	JOptionPane.showMessageDialog(null, str.toString());
    }
    
    public void loadFromDb()
    {
    	DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr != null) {
			DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
			// The database table is named after the concrete subclass's simple name, so two models
			// of the same class share one table.
			databaseOutput.setTableForModel(this, this.getClass().getSimpleName());
			// Create the table if it isn't created already
			databaseOutput.createModelTable(this);
			databaseOutput.loadModelFromTable(this, null, getRetrievedObjectCreator());
		}
    }
    
    @Override
	public RetrievedObjectCreator<D> getRetrievedObjectCreator()
    {
    	return null;
    }
    
    public int saveToDb()  
    {
    	DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
    	if (mgr != null) {
    		try {
	    		DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
				databaseOutput.setTableForModel(this, this.getClass().getSimpleName());
				// Create the table if it isn't created already
				databaseOutput.createModelTable(this);
				// Add any columns that are missing
				databaseOutput.addMissingColumns(this);
				// The result comes from outputTabularData. -1 means an exception was thrown, and
				// -2 means there is no connection manager.
				return databaseOutput.outputTabularData(this);
    		}
    		catch (Exception s)
    		{
    			s.printStackTrace();
    			return -1;
    		}
    	}
    	return -2;
    }
    
    /**
     * Do a clear to empty the table.
     */
    public void clear() 
    {
    }
    
    public void deleteAllInDb()
    {
    	DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
    	if (mgr != null) {
    		try {
	    		DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
				databaseOutput.clearTable(this.getClass().getSimpleName());
			}
			catch (Exception s)
			{
				s.printStackTrace();
			}
		}
	}

    /**
     * Update the value in the database for this row and column
     * @param row  The row to update
     * @param col  The column to use
     */
    @Override
	public void updateInDb(int row, int col)
    {
    	DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr != null) {
    		DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
	    	databaseOutput.setTableForModel(this, this.getClass().getSimpleName());
			databaseOutput.updateValue(this, row, col);
		}
    }
     
    /**
     * Delete the entire row in the database.
     * This should be done before the row is actually 
     * removed from the model.    
     */
    @Override
	public void deleteInDb(int row)
    {
    	DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr != null) {
	    	DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
			databaseOutput.setTableForModel(this, this.getClass().getSimpleName());
			// This reads the row's values from this model, so it must run before the row is
			// removed. The commit makes the delete take effect right away.
			databaseOutput.deleteValue(this, row);
			databaseOutput.commit();
		}
    }

	public boolean isRetrievingByColumn() {
		return retrievingByColumn;
	}

	public void setRetrievingByColumn(boolean retrievingByColumn) {
		this.retrievingByColumn = retrievingByColumn;
	}

}

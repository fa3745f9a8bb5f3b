/*
 * Maps Swing table models to named database tables and moves rows between them over one JDBC
 * connection. A caller first registers a model with setTableForModel, then createModelTable and
 * addMissingColumns build its table from the model's column names, with a primary key taken from
 * the model's key columns. outputTabularData writes every row through a batched prepared insert,
 * while updateValue and deleteValue change a single row located by a where clause built from the
 * key columns. loadModelFromTable reads rows back and converts each column by the model's column
 * class, parsing dates with the same dateFormat that getValueString uses to write them.
 * updateValue and outputTabularData synchronize on the connection.
 */
package spry.output;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.table.TableModel;

import org.sqlite.SQLiteException;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.util.BitArray;
import spry.util.NewOptionsManager;

/**
 * This class writes table model data into a database and loads it back.
 */
public class DatabaseOutput implements TableDataOutputter {

  /**
   * May be null; most methods then return early or report failure instead of running SQL.
   */
  private Connection conn;
  /**
   * Registered table name for each model; methods that find no entry for a model log it or return
   * without touching the database.
   */
  private Map<TableModel,String> tables;
  private boolean clearTables;
  private boolean quiet = true;
  private Logger logger = Logger.getLogger("spry.input");
  /**
   * Shared by getValueString when writing dates and by loadModelFromTable when reading them, so
   * both directions use the same pattern and time zone; the pattern keeps whole seconds, so
   * milliseconds are lost on a round trip.
   */
  public DateFormat dateFormat;
  
    /**
     * Initialize the database output object.
     * @param c The connection to use when writing to the database
     */
  public DatabaseOutput(Connection c) {
    if (c==null)
		logger.warning("Null database connection passed in");
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    NewOptionsManager optionsManager = NewOptionsManager.getInstance();
    // Switching the zone here affects both formatting and parsing, so stored values stay
    // consistent for this instance.
    if (optionsManager.optionIsTrue("Use UTC Instead of Local Time")) {
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    this.conn = c;
    this.tables = new HashMap<TableModel,String>();
    clearTables = false;
  }

   /**
    * Does nothing.
    */
    @Override
   public void finish(File f) throws IOException {
   }

   /**
    * Does nothing.
    */
   @Override
   public void start() throws IOException {
   }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

   /**
    * Associated a java.table object with a database table.  Data from this
    * model will be written into the database table.
    *
    * @param model Probably a CustomTableModel object that contains data to output
    * @param table The name of the associated database table
    */
   public void setTableForModel(TableModel model, String table) {
     // A second call for the same model replaces the earlier table name.
     tables.put(model, table);
   }

	/**
	 * Type given to added columns when the caller supplies no type map or no entry for that
	 * column.
	 */
	private static final String DEFAULT_COLUMN_TYPE="varchar";

	/**
	 * Creates the table if needed, then adds any model column whose exact name is not yet in the
	 * registered table.
	 */
	public void addMissingColumns(DataStoreBasedTableModel<?> t) throws SQLException {
		if (t==null || conn==null)
			return;
		createModelTable(t);
		HashSet<String> colSet = new HashSet<String>();
		for (int i=0; i<t.getColumnCount(); i++)
			colSet.add(t.getColumnName(i));
		addMissingColumns(colSet, tables.get(t), null);
	}

	/**
	 * Learns the existing columns from the metadata of a select on the whole table, removes those
	 * names from a copy of the needed set, and issues one alter table per remaining name. Name
	 * matching is exact and case-sensitive.
	 */
	public void addMissingColumns(Set<String> fullColumnSetNeeded, String table,
								  Map<String, String> colTypes) throws SQLException {
		// Copying into a tree set leaves the caller's set untouched and adds missing columns in
		// sorted name order.
		Set<String> colSet = Sets.newTreeSet();
		colSet.addAll(fullColumnSetNeeded);
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("select * from " + table);
		ResultSetMetaData rsm = rs.getMetaData();

		int col;
		for (col=1; col<=rsm.getColumnCount(); col++) {
			String columnName = rsm.getColumnName(col);
			colSet.remove(columnName);
		}
		if (!colSet.isEmpty()) {
		}
		for (String colToAdd : colSet) {
			try {
				logger.fine("Preparing to add column " + colToAdd);
				String type = DEFAULT_COLUMN_TYPE;
				if (colTypes!=null) {
					type = colTypes.get(colToAdd);
					if (type==null)
						type = DEFAULT_COLUMN_TYPE;
				}
				String alterCmd = "alter table " + table + " add \"" + colToAdd + "\" " + type;
				st.execute(alterCmd);
			} catch (SQLException se) {
				// A failed alter is logged and the loop goes on with the next column, so one bad
				// column does not stop the rest.
				if (se.getErrorCode() == 1) {
					logger.fine("Ignore error 1 for duplicate column");
				} else {
					logger.warning("Error: " + se.getErrorCode());
					se.printStackTrace();
				}
			}
		}
		rs.close();
		st.close();
	}


	/**
	 * Key columns are the contiguous range starting at getFirstKeyColumn with getKeyColumnCount
	 * entries, e.g. first 2 and count 3 give {2,3,4}; a non-null getKeyColumnList replaces that
	 * range. Returns an empty set rather than null when neither is present, and may return the
	 * model's own set, which callers here only read.
	 */
	private Set<Integer> getKeyColumns(DataStoreBasedTableModel<?> t) {
		Set<Integer> keyCols = null;
		if (t.getKeyColumnCount()>0) {
			keyCols = Sets.newTreeSet();
			for (int i=t.getFirstKeyColumn(); i<t.getFirstKeyColumn()+t.getKeyColumnCount(); i++) {
				keyCols.add(i);
			}
		}
		if (t.getKeyColumnList()!=null) {
			keyCols = t.getKeyColumnList();
		}
		if (keyCols==null) {
			return new TreeSet<Integer>();
		}
		return keyCols;
	}

   /**
    * Create a table to store the contents of a TableModel object.  The table model
    * should be a CustomTableModel object encapsulating a datatype D.
    *
    */
   public void createModelTable(DataStoreBasedTableModel<?> t) {
       if (t==null || conn==null)
           return;
       String name = tables.get(t);
       StringBuilder buff = new StringBuilder("create table if not exists ");
       buff.append(name).append(" (");

	   StringBuilder pkClause = null;
	   Set<Integer> keyCols = getKeyColumns(t);

	   // Tables of keyless models get no primary key clause, so duplicate rows are accepted there.
	   if (keyCols.isEmpty()==false)
		   pkClause = new StringBuilder(", primary key(");
	   int keysFound = 0;
       for (int i=0; i<t.getColumnCount(); i++) {
           buff.append("\"").append(t.getColumnName(i));
           buff.append("\" varchar ");
		   if (keyCols.contains(i)) {
			   if (keysFound>0)
				   pkClause.append(",");
			   pkClause.append("\"").append(t.getColumnName(i)).append("\"");
			   keysFound++;
		   }
           // Leaving out the last comma lets the key clause supply its own leading comma.
           if (i<t.getColumnCount()-1)
               buff.append(",");
       }
	   if (pkClause!=null) {
		   pkClause.append(")");
		   buff.append(pkClause);
	   }
       buff.append(")");
       logger.fine(buff.toString());
       try {
           Statement st = conn.createStatement();
           if (st != null) {
               try {
                   // A SQLite error, such as a bad column name, is only logged and the statement
                   // is still closed; other SQL errors reach the outer catch, which prints the
                   // statement text.
                   st.execute(buff.toString());
               } catch (NullPointerException e){
               } catch (SQLiteException se) {
                    logger.info(se.toString() + " for " + buff.toString());
               }
               st.close();
           }
       }
       catch (SQLException s) {
           System.out.println(buff.toString());
           s.printStackTrace();
       }
   }


  /**
   * Loads a table model from the table defined by the model.
   * 
   * @param data The table model to store the table data into 
   * @param filter Specifies a filter in the form column=value for a where clause
   * @param creator The factory to create new elements in the data model
   * @return Whether the load was successful
   */
  public boolean loadModelFromTable(DataStoreBasedTableModel<?> data, String filter, RetrievedObjectCreator<?> creator) {
    if (data == null || conn == null || creator==null)
      return false;
    
    String table = tables.get(data);
    if (table == null)
      return false;
      
	StringBuilder buff = new StringBuilder("select * from ");
	buff.append(table);
	if (filter != null)
      buff.append(" where ").append(filter);
	// Counts result rows from 0 and is the row index given to setValueAt, so the nth result row is
	// written to model row n.
	int row = 0;
  
    try {
        Statement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery(buff.toString());
        ResultSetMetaData rsm = rs.getMetaData();

        Map<Integer,Integer> rsColToModelCol = new HashMap<>();
        Map<String,Integer> modelCols = new HashMap<>();

        // Both sides are upper-cased so database and model column names match case-insensitively;
        // result columns with no matching model column are skipped.
        for (int i=0; i<data.getColumnCount(); i++) {
            modelCols.put(data.getColumnName(i).toUpperCase(),i);
        }

        for (int col=1; col<=rsm.getColumnCount(); col++) {
          String columnName = rsm.getColumnName(col);
          Integer modelCol = modelCols.get(columnName.toUpperCase());
          if (modelCol != null) {
            rsColToModelCol.put(col,modelCol);
          }
        }

        while (rs.next()) {
            // A new model row is created before its cells are set, which is what makes index row
            // valid.
            data.getRetrievedObjectCreator().instantiateNextRow();
            for (int col = 1; col<=rsm.getColumnCount(); col++) {
                Integer modelCol = rsColToModelCol.get(col);

                if (modelCol == null)
                    continue;

				try {
					// Integer, Long, Boolean and Double use primitive getters, so SQL NULL arrives
					// as 0 or false; Float checks wasNull to keep null, and Number leaves the cell
					// unset for NULL.
					Class<?> dataType = data.getColumnClass(modelCol);
					if (dataType == String.class) {
						data.setValueAt(rs.getString(col), row, modelCol);
					} else if (dataType == Integer.class) {
						data.setValueAt(rs.getInt(col), row, modelCol);
					} else if (dataType == Long.class) {
						data.setValueAt(rs.getLong(col), row, modelCol);
					} else if (dataType == Boolean.class) {
						data.setValueAt(rs.getBoolean(col), row, modelCol);
					} else if (dataType == Double.class) {
						data.setValueAt(rs.getDouble(col), row, modelCol);
					} else if (dataType == Float.class) {
						float f = rs.getFloat(col);
						data.setValueAt(rs.wasNull() ? null : f, row, modelCol);
					} else if (dataType == Number.class) {
						try {
							double d = rs.getDouble(col);
							if (!rs.wasNull())
								data.setValueAt(d, row, modelCol);
						} catch (Throwable e) {
							data.setValueAt(rs.getObject(col), row, modelCol);
						}
					} else if (dataType == Date.class) {
						Date value = null;
						// Dates are stored as text, so they are parsed back with dateFormat;
						// unparsable text yields a null cell rather than an error.
						String sValue = rs.getString(col);
						try {
							if (sValue != null)
								value = dateFormat.parse(sValue);
						} catch (ParseException p) {
							value = null;
						} catch (NumberFormatException n) {
							value = null;
						} catch (ArrayIndexOutOfBoundsException a) {
							value = null;
							a.printStackTrace();
						}
						data.setValueAt(value, row, modelCol);
					} else {
						data.setValueAt(rs.getObject(col), row, modelCol);
					}
				} catch (ClassCastException c) {
					c.printStackTrace();
				} catch (SQLException e) {
					continue;
				}
              }
            row++;
		  }
	  rs.close();
	  statement.close();
	}
	catch (Throwable s) {
		String msg = com.google.common.base.Throwables.getStackTraceAsString(s);
		logger.info(msg);
		s.printStackTrace();
		return false;
	}

	logger.fine(String.format("Loaded %d rows from %s, table now has %d rows\n",
				   row, table, data.getRowCount()));

	return true;
}

  /**
   * Appends an is-null test so that a where comparison against '' also matches rows whose value is
   * NULL.
   */
  private void makeNullable(StringBuilder valueBuff, String colName) {
      valueBuff.append(" or ");
      valueBuff.append("\"").append(colName).append("\"");
      valueBuff.append(" is null ");
  }

  private String getValueString(TableModel model, int row, int col, boolean isUpdate) {
	return getValueString(model.getValueAt(row, col), model.getColumnClass(col), isUpdate, model.getColumnName(col));
  }

  // value can be any of the type of Number, BitSet, String and Date.
  private String getValueString(Object value, Class cl, boolean isUpdate, String colName) {
    if (value==null) {
      if (Number.class.isAssignableFrom(cl))
          return "NULL";
		if (cl == BitSet.class)
			return "0";
		if (Date.class.isAssignableFrom(cl) || cl.equals(String.class)) {
			StringBuilder sb = new StringBuilder("''");
			if (!isUpdate)
				makeNullable(sb, colName);
			return sb.toString();
		}
	  return "''";
    }

    if (value instanceof Number) {
      String strValue = value.toString();
      // The mixed-case "Null" is what outputTabularData looks for to bind a real SQL null for
      // infinite or NaN numbers.
      if (strValue.contains("Infinity") || strValue.equals("NaN") )
          return "Null";
      return strValue.toString();
    }

    if (value instanceof BitSet) {
      StringBuffer valueBuff = new StringBuffer();
      valueBuff.append(BitArray.byteFromBitSet((BitSet)value));
      return valueBuff.toString();
    }
	else if (value instanceof Date) {
	  StringBuilder valueBuff = new StringBuilder();
	  String dateStr = dateFormat.format((Date)value);      
      valueBuff.append("'").append(dateStr).append("'");
	  return valueBuff.toString();
    }
	else  {
      StringBuilder valueBuff = new StringBuilder();
      valueBuff.append("'");
      valueBuff.append(value.toString().replaceAll("'", "''"));
      valueBuff.append("'");
      if (value.toString().length()==0 && isUpdate==false) {
          makeNullable(valueBuff, colName);
      }

      return valueBuff.toString();
    }

  }

    /**
     * Joins one comparison per key column, e.g. where ("File"='a.stdf') and ("Site"=3); each
     * comparison is parenthesized so an added or-is-null stays inside it. Returns an empty string
     * for keyless models, and callers then skip the statement.
     */
    private String makeWhereClause(AbstractDataStoreBasedTableModel<?> model, final int row) {
		Set<Integer> keyCols = getKeyColumns(model);
		if (keyCols.isEmpty()==false) {
			StringBuilder clause = new StringBuilder(" where ");
			String temp = keyCols.stream()
					.map(col-> {
						StringBuilder cl = new StringBuilder("(\"");
						cl.append(model.getColumnName(col)).append("\"=");
						cl.append(getValueString(model,row,col,false));
						cl.append(")");
						return cl.toString(); } )
					.collect(Collectors.joining(" and "));
			clause.append(temp);
			return clause.toString();
		}
		return "";
    }

    /**
     * Returns false when there is no connection or command, or when execution throws.
     */
    public boolean runCommand(String command) {
        try {
            if (conn==null || command==null)
                return false;
            Statement statement = conn.createStatement();
            statement.execute(command);
            statement.close();

        } catch (SQLException se) {
            se.printStackTrace();
            logger.info(command);
			return false;
        }
        return true;
    }

	/**
	 * Deletes every table row whose key values equal those of deleteRow; nothing is deleted for a
	 * keyless model or an unregistered one.
	 */
	public void deleteValue(AbstractDataStoreBasedTableModel<?> model, int deleteRow) {
		if (model == null || deleteRow < 0)
			return;

		int rowsDeleted;

		String table = tables.get(model);

		try {
			if (table == null)
				System.out.println("No db table is assigned to " + model.getClass());

			if (conn == null || table == null)
				return;

			String where = makeWhereClause(model, deleteRow);
			if (where.isEmpty())
				return;
			Statement statement = conn.createStatement();
			StringBuffer delete = new StringBuffer("delete from ");
			delete.append(table);
			delete.append(where);
		  try {
              statement.execute(delete.toString());
              rowsDeleted = statement.getUpdateCount();
              logger.info("Deleted " + rowsDeleted + " rows from " + table);
          }
		  catch (SQLException si) {
			  logger.info(si.getMessage() + " for " + delete);
		  }
		statement.close();

		}
		catch (SQLException s) {
			s.printStackTrace();
		}
	}


   /* * Saves the contents of a single value to the database.
    *
    * @param model The model that is being written into the database
    * @param updateRow The row, starting with 0, that specifies which row to update
    * @param updateCol The column, starting with 0, that specifies which column to update
    */
  public void updateValue(AbstractDataStoreBasedTableModel<?> model, int updateRow, int updateCol) {
    if (model == null)
      return;

    int updated=0;
	int rejected = 0;

    String table = tables.get(model);

    try {
		if (table == null)
          System.out.println("No db table is assigned to " + model.getClass());

		if (conn == null || table == null)
          return;
		synchronized (conn) {
			String where = makeWhereClause(model, updateRow);
			if (where.isEmpty())
				return;
			Statement statement = conn.createStatement();
			StringBuffer update = new StringBuffer("update ");
			update.append(table);
			update.append(" set ");
			update.append("\"").append(model.getColumnName(updateCol)).append("\"=");
			// Passing true keeps the is-null test out of the set clause, where it would change the
			// assigned value into a boolean expression.
			update.append(getValueString(model, updateRow, updateCol, true));
			update.append(where);
			try {
				statement.execute(update.toString());
				updated += statement.getUpdateCount();
			} catch (SQLException si) {
				logger.info(si.getMessage() + " for " + update);
				rejected++;
			} catch (NullPointerException npe) {
				logger.info(update.toString());
				npe.printStackTrace();

			}
			statement.close();
		}
    }
    catch (SQLException s) {
       s.printStackTrace();
       
    }
	logger.fine(table + ": loaded " + updated + ", rejected " + rejected);
  }
  
  /**
   * Produces e.g. insert into T ("A","B") values (?,?), one placeholder per model column in model
   * order, so parameter i+1 binds column i.
   */
  private String makeInsertStatement(TableModel model, String table) {
      StringBuilder header = new StringBuilder("insert");
      header.append(" into ").append(table);
      header.append(" (");
      StringBuilder values = new StringBuilder("values (");
      for (int i=0; i<model.getColumnCount(); i++) {
          if (i>0) {
              header.append(",");
              values.append(",");
          }
          header.append("\"");
          header.append(model.getColumnName(i));
          header.append("\"");
          values.append("?");
      }
      header.append(") ");
      values.append(")");
      header.append(values);
      return header.toString();
  }


  @Override
  public int outputTabularData(TableModel data) throws IOException {
      StringBuffer insert = null;
      int loaded=0;
	  int rejected = 0;
      String table = tables.get(data);

      int returnValue = 0;
      try {
          if (table == null)
              logger.warning("No db table is assigned to " + data.getClass());

       if (conn == null || data == null || table == null)
          return -1;

       logger.fine("About to clear table " + clearTables);
       if (clearTables)
          clearTable(table);

       logger.fine(String.format("About to save %d rows to %s\n",data.getRowCount(), table));

		synchronized (conn) {

			String header = makeInsertStatement(data, table);
			PreparedStatement statement = conn.prepareStatement(header);
			int batchStart = 0, replayTo = -1;

			logger.fine(header.toString());
			for (int row = 0; row < data.getRowCount(); row++) {
				for (int col = 0; col < data.getColumnCount(); col++) {
					try {
						Object value = data.getValueAt(row, col);
						if (value == null) {
							statement.setNull(col + 1, Types.VARCHAR);
						} else {
							// Literals from getValueString are unwrapped from their quotes because
							// the prepared statement binds raw values.
							String valueStr = getValueString(value, data.getColumnClass(col), true, data.getColumnName(col));
							if (valueStr.startsWith("'") && valueStr.endsWith("'")) {
								valueStr = valueStr.substring(1, valueStr.length() - 1);
							} else if (valueStr.startsWith("datetime")) {
								// strip the datetime(...) wrapper around the quoted date
								valueStr = valueStr.substring(10, valueStr.length() - 1);
							}
							// Infinite or NaN numbers are stored as SQL NULL.
							if (value instanceof Number && valueStr.equals("Null"))
								statement.setNull(col + 1, Types.VARCHAR);
							else
								statement.setObject(col + 1, valueStr);
						}
					} catch (Throwable cex) {
						cex.printStackTrace();
					}
				}
				try {
					statement.addBatch();
					loaded++;
					// A batch runs once more than 100 rows are queued, at the last row, and for
					// every row up to replayTo, so during a replay each row runs alone. Example:
					// with no errors, the batch runs at row 100 with 101 rows queued and
					// batchStart becomes 101.
					if (loaded > 100 || row <= replayTo || row == data.getRowCount() - 1) {
						statement.executeBatch();
						loaded = 0;
						batchStart = row + 1;
					}
				} catch (SQLException si) {
					// Codes 0 and 19, the latter SQLite's constraint code, are taken as duplicate
					// keys. For a failed multi-row batch, e.g. rows 101 to 150, replayTo becomes
					// 150 and row becomes 100, so the loop restarts at 101 and retries each row
					// alone, counting only the failing ones as rejected.
					if (si.getErrorCode()==0 || si.getErrorCode()==19) {
						returnValue = 1;
						logger.fine(si + " code " + si.getErrorCode() + ", non unique key");
						if (loaded > 1 && row > replayTo) {
							// insert the rows of the failed batch again one at a time, so that only the duplicates are left out
							replayTo = row;
							row = batchStart - 1;
						} else
							rejected++;
						loaded = 0;
						batchStart = row + 1;
						statement.close();
						// A fresh statement discards the rows still queued in the failed batch.
						statement = conn.prepareStatement(makeInsertStatement(data, table));
					} else {
						logger.info(si.getMessage() + " for " + insert + "(error " + si.getErrorCode() + ")");
						returnValue = si.getErrorCode();
						logger.warning(Throwables.getStackTraceAsString(si));
					}
				}
			}
			  // Runs any rows still queued after the loop; failures are classified by message text
			  // as duplicates or other errors.
			  try {
				  if (loaded>0)
					statement.executeBatch();
			  } catch (SQLException s3) { // java.sql.BatchUpdateException if using batch
				  if (s3.getMessage().endsWith("are not unique") ||
				  s3.getMessage().contains("already exists") ||
				  s3.getMessage().contains("A PRIMARY KEY constraint")) {
				  	returnValue = 1;
				  } else {
					returnValue = s3.getErrorCode();
					s3.printStackTrace();
				  }
			  }
		    statement.close();
		}
       
    }
    catch (Throwable s) {
        logger.warning(Throwables.getStackTraceAsString(s));
       s.printStackTrace();
       
    }
	logger.fine(table + ": loaded " + loaded + ", rejected " + rejected);
	return returnValue;
  }

	/**
	 * Loads all rows for the given files into the model from a table named after the model's
	 * simple class name, using a filter such as "File" in ('a','b') order by "File". Null files
	 * and files without a getStdfFile value are skipped, and the manager is closed afterwards.
	 */
	public static void loadModelForFiles(Collection<DataFile> files, AbstractDataStoreBasedTableModel<?> tm) {
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
		if (mgr!=null) {
			synchronized (mgr) {
				DatabaseOutput databaseOutput = new DatabaseOutput(mgr.getCurrentConnection());
				tm.recreateTable();
				databaseOutput.setTableForModel(tm, tm.getClass().getSimpleName());
				databaseOutput.createModelTable(tm);

				StringBuffer filter = new StringBuffer(" \"File\" in (");
				int fileCount = 0;
				for (DataFile file : files) {
					if (file==null) {
						continue;
					}
					if ((file.getStdfFile()== null))
						continue;
					if (fileCount>0)
						filter.append(",");

					filter.append("'");
					filter.append(String.valueOf(file.getStdfFile()).replace("'", "''"));
					filter.append("'");
					fileCount++;
				}
				filter.append(") order by \"File\"");

				databaseOutput.loadModelFromTable(tm,filter.toString(), tm.getRetrievedObjectCreator());
				mgr.close();
			}
		}
	}


    public boolean isClearTables() {
        return clearTables;
    }
    
    public void setClearTables(boolean clearTables) {
        this.clearTables = clearTables;
    }
    
    /**
     * Removes every row of the named table; SQL errors propagate to the caller.
     */
    public void clearTable(String tableName) throws SQLException {
       StringBuffer cmd = new StringBuffer("delete from ");
       cmd.append(tableName); 
       Statement statement = conn.createStatement();
       statement.execute(cmd.toString());
       statement.close();
    }
    
    /**
     * Commits only when auto-commit is off, since commit is not needed otherwise; failures are
     * only logged.
     */
    public void commit() {
       try {
         if (conn.getAutoCommit()==false)
           conn.commit();
       }
       catch (SQLException si) {
         logger.info(si.getMessage() + " for commit ");
       } 
    }
    
   
   @Override
   public int outputAllData(DataStore ds) throws IOException {
        // Whole-store output is not supported by this outputter.
        throw new UnsupportedOperationException();
   }

   /**
    * Uses the same error codes as outputTabularData to recognize a duplicate-key failure.
    */
   public static boolean isDuplicateEntry(SQLException se) {
		if (se.getErrorCode()==0 || se.getErrorCode()==19)
			return true;
		return false;
   }
}

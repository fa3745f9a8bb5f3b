/*
 * Shows previously opened data files from the database in a sortable table and lets the user
 * reopen, refresh or clear them. Each load builds a fresh LotInsertionTableModel and drops rows
 * whose file no longer exists on disk. It then installs a new sorter and a hand-built column model
 * over that model, so the view always follows the latest model. The Open Selected button is
 * enabled from the model's selected insertions and rechecked on every model change. Pressing it
 * marks those insertions accessed and hands their data files to QuickEditApp in one createView
 * call.
 */
package spry.ui.pro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.ui.QuickEditApp;
import spry.ui.TableModelSortListener;
import spry.ui.util.ColumnResizer;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.OpenAction;
import spry.ui.util.SafeJTable;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

public class KnownInsertionsPanel extends JPanel {
   
   private static final long serialVersionUID = 1L;
   
   private JTable insertionsTable;

   private LotInsertionTableModel insertionsModel;
   
   private JCheckBox showPathCheckBox;
   
   /**
    * Kept as a field so one renderer, and its show-path setting, is reused by every configureTable
    * call; a refresh therefore keeps the user's choice.
    */
   private FileTableCellRenderer ftcr = new FileTableCellRenderer();
   
   private JButton openSelectedButton;

   public KnownInsertionsPanel() {
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createTitledBorder("Recent Files"));
      buildUi();
   }

   /**
    * Rebuilds the model from the database, then must call configureTable after setModel because
    * the sorter and column model are built against whichever insertionsModel is current; without
    * it they would still point at the old model.
    */
   public void refresh() {
      loadInsertionModel();
      insertionsTable.setModel(insertionsModel);
      configureTable();
      updateOpenSelectedState();
   }

   private void buildUi() {

      JButton addButton = new JButton(OpenAction.getOpenAction("Open New Files"));
      openSelectedButton = new JButton("Open Selected Files");
      openSelectedButton.addActionListener(new OpenSelectedFiles());
      openSelectedButton.setEnabled(false);

      insertionsTable = new SafeJTable();
      loadInsertionModel();
      insertionsTable.setModel(insertionsModel);
      configureTable();
      JScrollPane tableScrollPane = new JScrollPane();
      tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      tableScrollPane.setViewportView(insertionsTable);
      add(tableScrollPane, BorderLayout.CENTER);

      Box northPanel = new Box(BoxLayout.X_AXIS);
      add(northPanel, BorderLayout.NORTH);

      northPanel.add(addButton);
      northPanel.add(openSelectedButton);
      showPathCheckBox = new JCheckBox(
            "Show Full File Path", ftcr.isShowPath());
      showPathCheckBox.setBorder(BorderFactory.createLineBorder(Color.BLACK, 10));
      showPathCheckBox.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // Only a real change updates the renderer, and the table is repainted rather than
            // reloaded since only the way cells are drawn differs.
            if (showPathCheckBox.isSelected() != ftcr.isShowPath()) {
               ftcr.setShowPath(showPathCheckBox.isSelected());
               insertionsTable.repaint();
            }
         }
      });
      northPanel.add(showPathCheckBox);
        

      northPanel.add (Box.createHorizontalGlue());

      JButton refreshButton = new JButton("Refresh");
      refreshButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            refresh();
         }
      });

      northPanel.add(refreshButton);

      JButton clearButton = new JButton("Clear Recent Files List");
      clearButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            // The in-memory list is emptied as well as the stored rows so the table clears without
            // a reload; updateOpenSelectedState then rereads the model's selection to reset the
            // button.
            insertionsModel.setLotInsertionList(new ArrayList<LotInsertion>());
            insertionsModel.deleteAllInDb();
            updateOpenSelectedState();
         }
      });

      northPanel.add(clearButton);

   }

   private void loadInsertionModel() {
      insertionsModel = new LotInsertionTableModel();
      insertionsModel.loadFromDb();
      // Walks rows from last to first so that, if deleteInDb removes a row from the model, the
      // indices still to visit are unchanged; model column 5 is read as a File, and rows whose
      // file is missing on disk are deleted while rows with no file are kept.
      for (int i = insertionsModel.getRowCount() - 1; i >= 0; i--) {
         File f = (File) insertionsModel.getValue(i, 5);
         if (f != null && !f.exists()) {
            insertionsModel.deleteInDb(i);
         }
      }
      // The listener is attached to each new model, so changes to a freshly loaded model still
      // keep the Open Selected button in step.
      insertionsModel.addTableModelListener(new TableModelListener() {
         @Override
         public void tableChanged(TableModelEvent tme) {
            updateOpenSelectedState();
         }
      });
   }
   
   private void configureTable() {
      insertionsTable.setDefaultRenderer(File.class, ftcr);
      TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<LotInsertionTableModel>();
      SortUtils.configureSorter(sorter, insertionsModel);

      insertionsTable.setRowSorter(sorter);
      TableColumnModel tcm = createColumnModel();
      insertionsTable.setColumnModel(tcm);
      sorter.setSortable(14, false);
      sorter.setSortable(9, false);
      sorter.setSortable(4, false);

      // Auto-resize is off so the widths set below hold, and the horizontal scroll bar appears
      // when columns overflow the viewport.
      insertionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      // Each call finds the view column by model index; for example model column 6, fourth in the
      // view, gets a minimum of 260, a preferred width of 520 and a maximum of 1200 pixels.
      setColumnWidths(tcm, 18, 120, 160, 240);
      setColumnWidths(tcm, 6, 260, 520, 1200);
      setColumnWidths(tcm, 9, 60, 90, 160);



      ColumnResizer.adjustColumnPreferredWidthsNow(insertionsTable);

      TableModelSortListener sortListener = new TableModelSortListener(
            insertionsTable);
      insertionsTable.setColumnSelectionAllowed(false);
      insertionsTable.setCellSelectionEnabled(true);

      // Applies an initial sort on model column 18, the last visible column, through the same
      // listener that handles header clicks.
      sortListener.sort(18, true);

      insertionsTable.getTableHeader().addMouseListener(sortListener);

   }

   private TableColumnModel createColumnModel() {

      DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
      // Model indexes in the order they appear on screen; any model column not listed here is
      // hidden.
      int[] visibleColumns = new int[] {
            0,
            1,
            2,
            6,
            9,
            10,
            15,
            32,
            33,
            18 };

      for (int modelIndex : visibleColumns) {
         TableColumn column = new TableColumn(modelIndex);
         column.setHeaderValue(insertionsModel.getColumnName(modelIndex));
         columnModel.addColumn(column);
      }

      return columnModel;
   }
   
   private void setColumnWidths(TableColumnModel columnModel,
         int modelIndex, int min, int preferred, int max) {
      // A linear scan over the view columns; if no column has the given model index, the method
      // returns without changing anything.
      for (int i=0; i<columnModel.getColumnCount(); i++) {
         TableColumn column = columnModel.getColumn(i);
         // only modify the first column found in the view 
         // with the given model index
         if (column.getModelIndex() == modelIndex) {
            column.setMinWidth(min);
            column.setPreferredWidth(preferred);
            column.setMaxWidth(max);
            return;
         }
         
      }
      
   }
   
   private void updateOpenSelectedState() {
      if (openSelectedButton == null || insertionsModel == null)
         // too early to work with this
         return;
      
      List<LotInsertion> selectedInsertions = insertionsModel.getSelectedInsertions();
      openSelectedButton.setEnabled(
            selectedInsertions != null && !selectedInsertions.isEmpty());
   }
   
   private class OpenSelectedFiles extends AbstractAction {
      
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
         List<LotInsertion> selectedInsertions =
               insertionsModel.getSelectedInsertions();
         
         if (selectedInsertions.size() == 0) {
            JOptionPane.showMessageDialog(KnownInsertionsPanel.this, 
                  "Please choose one or more data files to open");
        
         } else {

            DataFile [] files = new DataFile[selectedInsertions.size()];
            int inserted=0;
            // One timestamp is shared, so every insertion opened together records the same
            // last-accessed time.
            Date now = new Date();
            for (LotInsertion insertion : selectedInsertions) {
               insertionsModel.setLastAccessed(insertion, now);
               // Files keep the selection order, and each file's description is set from its
               // insertion's user comment before the view is created.
               files[inserted++] = insertion.getSourceFile();
               if (insertion != null && insertion.getSourceFile() != null) {
                  insertion.getSourceFile().setDescription(insertion.getUserComment()); 
               }
               // Only the first insertion's parent directory is saved as the last directory.
               if (inserted == 1) {
                  if (files[0] != null && files[0].getSourceFile() != null) {
                     FileUtils.saveLastDirectory(files[0].getSourceFile().getParentFile());
                  }
               }
            }
            
            // All files go to a single createView call, and the stored option decides whether they
            // are merged.
            QuickEditApp.getInstance().createView(
                  files, NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null, null);
         }
      }
   }
}

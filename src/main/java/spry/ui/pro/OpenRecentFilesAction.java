/*
 * Menu action that opens the recent-files list by asking QuickEditApp to show its known-insertions
 * panel. When a dialog closes, its nested window listener reads the dialog's selected insertions,
 * opens their data files in one view and clears the dialog.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * Ask the user which files to open from the database to process.
 * 
 */
public class OpenRecentFilesAction extends AbstractAction {

   private static final long serialVersionUID = 1L;

   /** The dialog being closed, set while its selection is handled. */
   private KnownInsertionsDialog knownInsertionsDialog;

   public OpenRecentFilesAction() {
      super("Open Recent Files...");
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      QuickEditApp.getInstance().showKnownInsertionsPanel();
      
   }

   /**
    * Handle closing of the known insertions dialog.
    */
   private final class KnownInsertionsDialogListener extends WindowAdapter {

      @Override
      public void windowClosed(WindowEvent e) {
         // The field holds the closing dialog only while this handler runs and is reset to null at
         // the end, whether or not any files were opened.
         knownInsertionsDialog = (KnownInsertionsDialog) e.getWindow();
         List<LotInsertion> insertions = knownInsertionsDialog.getSelectedInsertions();
         // A null or empty selection opens nothing and leaves the dialog uncleared.
         if (insertions != null && insertions.size()>0) {
            DataFile [] files = new DataFile[insertions.size()];
            Logger.getLogger("spry.ui").fine(files.length + " insertions");
            int inserted=0;
            for (LotInsertion insertion : insertions) {
               files[inserted++] = insertion.getSourceFile();
               if (insertion != null && insertion.getSourceFile() != null) {
                  insertion.getSourceFile().setDescription(insertion.getUserComment()); 
               }
               // As in the panel's open action, only the first file's parent directory becomes the
               // saved last directory.
               if (inserted == 1) {
                  if (files[0] != null && files[0].getSourceFile() != null) {
                     FileUtils.saveLastDirectory(files[0].getSourceFile().getParentFile());
                  }
               }
            }
 
            QuickEditApp.getInstance().createView(
                  files, NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), (DataFileView)null, null);
            // Clearing comes after createView, so the selection has already been read before it is
            // discarded.
            knownInsertionsDialog.clear();
         }
         knownInsertionsDialog = null;
      }


   }

}

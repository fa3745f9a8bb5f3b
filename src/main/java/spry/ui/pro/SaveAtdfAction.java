/*
 * Asks for a target file through a save dialog. It loops until the user picks a new file, confirms
 * deletion of an existing one that is then removed, or cancels.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import spry.ui.util.SafeFileChooser;

public class SaveAtdfAction extends AbstractAction {
   private static final long serialVersionUID = 1L;

   
   public SaveAtdfAction() {
      super("Save As ATDF...");
   }


   @Override
   public void actionPerformed(ActionEvent e) {
      boolean needToChoose = true;
      // The chooser is created once, so each reopening of the dialog starts from the directory
      // last shown.
      JFileChooser chooser = SafeFileChooser.create();
      
      File output = null;
      while (needToChoose) {
         int saveOption = chooser.showSaveDialog(null);
         if (saveOption == JFileChooser.APPROVE_OPTION) {
            output = chooser.getSelectedFile();
            // Declining the overwrite, or a delete that fails, clears output and keeps the loop
            // going, so the dialog reappears.
            if (output.exists()) {
               int confirmDelete = JOptionPane.showConfirmDialog(null, output.getName() + " exists. Delete?", 
                     "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
               if (confirmDelete == JOptionPane.OK_OPTION) {
                  if (output.delete()) {
                     needToChoose = false;
                  }
                  else {
                     JOptionPane.showMessageDialog(null, "Could not delete " + output.getName());
                     output = null;
                  }
               } else {
                  output = null;
               }
            } else {
               needToChoose = false;
            }
         } else {
            // Cancelling ends the loop with output set to null.
            needToChoose = false;
            output = null;
         }
         
      }
      
   }
}

/*
 * Builds a Swing action that shows a file chooser filtered by StdfFileFilter, wraps the chosen
 * files as DataFile objects and hands them to the QuickEditApp instance to create a view. A
 * FileSelectAction decides whether several files may be picked and what happens with them; the
 * default one from getFileSelectAction wraps the files and calls sendFilesToUI. Each instance
 * remembers its last directory, seeded from FileUtils on first use and saved after every approved
 * dialog. The merge flag is read from the "Merge Simultaneously Opened Files" option at the moment
 * files are sent.
 */
package spry.ui.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.stdf.StdfFileFilter;
import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

public class OpenAction extends AbstractAction {
    private static Logger logger = Logger.getLogger("spry.ui");

    /**
     * Uses the open-document icon and a select action that allows multiple selection.
     */
    public static OpenAction getOpenAction(String name) {
        return new OpenAction(name, FileUtils.getIcon("spry/ui/open_document_16_h.gif"), getFileSelectAction(true));

    }
    
    /**
     * The returned action keeps the multiSelect value it was created with and reports it on every
     * call.
     */
    protected static FileSelectAction getFileSelectAction(boolean multiSelect) {
    	return 	new FileSelectAction() {

            @Override
            public boolean allowMultiSelect() {
                return multiSelect;
            }

            @Override
            public void selectFiles(File[] files) {
                // Files are wrapped one to one in the same order; an empty selection passes an
                // empty DataFile array on.
                DataFile[] dataFiles = new DataFile[files.length];
                for (int i = 0; i < files.length; i++) {
                    dataFiles[i] = new DataFile(files[i]); 
                }
                OpenAction.sendFilesToUI(dataFiles);
            }
        };
    }
    
    /**
     * Copies the list into an array and delegates; an empty list does nothing. Any Throwable,
     * including a NullPointerException from a null list, is printed and logged, not rethrown.
     */
    protected static void sendFilesToUI(List<DataFile> dataFilesList) {
        try { 
        	if (!dataFilesList.isEmpty()) {
            DataFile[] dataFiles = new DataFile[dataFilesList.size()];
            for (int i = 0; i < dataFiles.length; i++) {
                dataFiles[i] = dataFilesList.get(i);
            }
            sendFilesToUI(dataFiles);
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        	logger.warning(StringUtils.getStackTraceString(t));
        }
    }
    
    /**
     * Passes null as the last argument to createViewFromDataStores.
     */
    protected static void sendDataStoresToUI(List<DataStore> dsList) {
        QuickEditApp.getInstance().createViewFromDataStores(dsList, NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null);
    }
    
    protected static void sendFilesToUI(DataFile[] dataFiles) {    	
        QuickEditApp.getInstance().createView(dataFiles, NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null, null);
    }

    /**
     * Null until the first actionPerformed, which loads it from FileUtils.
     */
    private File lastDirectory = null;
    private Preferences prefs = null;
	private static final long serialVersionUID = 1L;
    FileSelectAction action;
    protected JFileChooser chooser;
    
    protected String chooserTitle = "Open STDF File";

    protected OpenAction(String name, Icon icon, FileSelectAction selectAction) {
        super(name, icon);
        prefs = Preferences.userNodeForPackage(OpenAction.class);
        chooser = SafeFileChooser.create();
        chooser.setFileFilter(new StdfFileFilter());
        // Single selection is the default until setFileSelectAction is given a non-null action.
        chooser.setMultiSelectionEnabled(false);
        setFileSelectAction(selectAction);
    }

    /**
     * A null value leaves both the current action and the chooser's selection mode unchanged.
     */
    public void setFileSelectAction(FileSelectAction value) {
        if (value != null) {
            action = value;
            chooser.setMultiSelectionEnabled(action.allowMultiSelect());
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent arg0) {
        if (lastDirectory == null) {
            lastDirectory = FileUtils.getLastDirectory();
        }

        SafeFileChooser.setCurrentDirectory(chooser, lastDirectory);
        // Reapplied on each open, so the chooser follows the action's current answer.
        chooser.setMultiSelectionEnabled(action.allowMultiSelect());
        chooser.setDialogTitle(chooserTitle);

        int option = chooser.showOpenDialog(QuickEditApp.getInstance().getFrame());
        
        if (option == JFileChooser.APPROVE_OPTION) {
            // In single mode the one file is put in a one-element array, so selectFiles always
            // receives an array.
            if (chooser.isMultiSelectionEnabled()) {
                action.selectFiles(chooser.getSelectedFiles());
            } else {
                File f = chooser.getSelectedFile();

                if (f != null) {
                    File[] files = new File[1];
                    files[0] = f;
                    action.selectFiles(files);
                }
            }

            // remember the last dir
            lastDirectory = chooser.getCurrentDirectory();
            // Saved only after approval, so a cancelled dialog keeps the previous directory; it is
            // stored under "SaveDirectory" in this class's package preference node and also
            // through FileUtils.
            prefs.put("SaveDirectory", lastDirectory.getAbsolutePath());
            FileUtils.saveLastDirectory(lastDirectory);
        }
    }
}

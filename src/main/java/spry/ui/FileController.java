package spry.ui;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

import spry.input.DataRecord;
import spry.model.tables.DataStoreBasedTableModel;
import spry.output.FileExportManager;
import spry.output.ProcessedLotDataOutputter;
import spry.output.TableDataStreamer;
import spry.ui.util.AttributeDumper;
import spry.ui.util.SafeFileChooser;
import spry.ui.view.BaseModelView;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.util.FileUtils;

/**
 * Handles export actions: asks for an output file, then writes the data named by the action
 * command with the formatter for the chosen filter, or with the fixed streamer when one is set.
 */
public class FileController implements ActionListener {
	/**
	 * Set on the first export from the input file's folder, or from the saved directory when there
	 * is no input file, and reused by this controller after that.
	 */
	File lastDirectory = null;	
	
	// fixed file filter for exports, if any
	FileFilter fixedFormat = null;
	
	// handle to a row stream transform method provided elsewhere,
	// if any.
	TableDataStreamer fixedStreamer = null;
	// preferences
	static Preferences prefs = Preferences.userNodeForPackage(FileController.class);
	
	/**
	 * View whose models are exported; when null, the view is looked up by action command in the
	 * application's current view factory.
	 */
	private BaseModelView currentView = null;
	
	public FileController () {
		this((BaseModelView) null);
	}
	
	public FileController (BaseModelView view) {
		currentView = view;
	}
	
	
	
	/** set the file filter and transformer to use for exports; used when there is a single
	 * transform method to be called for exporting individual rows.
	 * @param filter
	 * @param streamer
	 */
	public void setFixedFormat(FileFilter filter, TableDataStreamer streamer) {
		fixedFormat = filter;
		fixedStreamer = streamer;
	}
	
	private QuickEditApp getApplication() {
		return QuickEditApp.getInstance();
	}
	
	/**
	 * The action command names the data to export.
	 */
	public void actionPerformed(ActionEvent event) {
		String caller = event.getActionCommand();
		exportToFile(caller);
	}
	
	// ask the user for an output file and export the data named by caller
	private void exportToFile(String caller) {
		JFileChooser chooser = SafeFileChooser.create();
		
		chooser.setMultiSelectionEnabled(false);
		File inputFile = null;
		// Without a current data store there is no input file, so no file name is preselected.
		if (QuickEditApp.getInstance().getCurrentDataStore() != null) {
			inputFile = QuickEditApp.getInstance().getCurrentDataStore().getDataFile(0).getSourceFile();
		}
	

		
		// get default directory
		if (lastDirectory == null) {
			if (inputFile != null) {
				lastDirectory = inputFile.getParentFile();
			}
			else {
				lastDirectory = FileUtils.getLastDirectory();
			}
		}
		if (lastDirectory != null) {
			SafeFileChooser.setCurrentDirectory(chooser, lastDirectory);
			if (inputFile != null) {
				// Preselects the input file's name, passed through getFileWithoutSuffix, inside
				// the start directory.
				File f = new File(lastDirectory, inputFile.getName());
				chooser.setSelectedFile(FileExportManager.getFileWithoutSuffix(f));
			}
		}
		// export through a view when there is one for this controller or
		// the current view's factory knows the caller, or when a fixed
		// format is set; otherwise the selected record fields may be saved
		boolean confined = false;
		if ((currentView != null) || 
				((getApplication().getCurrentView() != null && 
				 (getApplication().getCurrentView().getViewFactory().containsMember(caller))))) {
			confined = true;
		}
		else if (fixedFormat != null) {
			confined = true;
		}
		if (confined) {
			File choice = chooseExportFile(chooser);
			if (choice != null) {
				exportFile(choice, caller, chooser.getFileFilter());
			}
		}
		else if (caller.equals("Save Selected Record Fields")) {
			chooseAttributeFile(chooser);
		}
		
		// Also runs on cancel, so the directory browsed to is remembered.
		FileUtils.saveLastDirectory(chooser.getCurrentDirectory());
		
	}

	
	
	/** get the export file to write - user can change the desired suffix
	 * 
	 * @param chooser - FileChooser used to query user for file 
	 * @return the file to write, null if the user cancelled
	 */
	public File chooseExportFile(JFileChooser chooser) {
		
		// put any file extension filters set up in the FileExportManager onto the chooser
		if (fixedFormat != null) {
			chooser.addChoosableFileFilter(fixedFormat);
			chooser.setFileFilter(fixedFormat);
		} else {
			Iterator<FileFilter> formatsIterator = FileExportManager.getInstance().getFormats();
			prefs.get("LastExportSuffix", "CSV");
			
			while (formatsIterator.hasNext()) {
				FileFilter of = formatsIterator.next();

				chooser.addChoosableFileFilter(of);
			}
			// its main task now is to set the current filter
			chooser.setFileFilter(FileExportManager.getInstance().getPreferredOutputFilter());
			
		}
		// Repeats the dialog until the user cancels, picks a name that does not exist, or lets an
		// existing file be deleted.
		boolean needToChoose = true;
		File output = null;
		while (needToChoose) {
			int saveOption = chooser.showSaveDialog(null);
			if (saveOption == JFileChooser.APPROVE_OPTION) {
				// The suffix is added before the exists check, so the check covers the name that
				// will actually be written.
				output = withDefaultSuffix(chooser.getSelectedFile(), chooser.getFileFilter());
				if (output.exists()) {
					int confirmDelete = JOptionPane.showConfirmDialog(null, output.getName() + " exists. Delete?", "Confirm Delete", 
							                                          JOptionPane.OK_CANCEL_OPTION);
					// YES_OPTION and OK_OPTION have the same value, so OK is accepted here.
					if (confirmDelete == JOptionPane.YES_OPTION) {
						// The existing file is removed now, before the export starts.
						if (output.delete()) {
							needToChoose = false;
						}
						else {
							JOptionPane.showMessageDialog(null, "Could not delete " + output.getName());
							// Clearing output while needToChoose stays true shows the dialog
							// again.
							output = null;
						}
					}
					else {
						output = null;
					}
				}
				else {
					needToChoose = false;
				}
			}
			else {
				// Cancel ends the loop and returns null.
				needToChoose = false;
				output = null;
			}
		}
		if (output != null) {
			// The filter is remembered only when a file was chosen.
			FileExportManager.getInstance().setPreferredOutputFilter(chooser.getFileFilter());
		}	
		return output;
	}
	
	// apply the default suffix of the export formatter, as the export itself will
	private File withDefaultSuffix(File f, FileFilter filter) {
		// Picks the formatter the same way exportFile does, so the suffix matches the written
		// format.
		TableDataStreamer formatter = (fixedStreamer != null) ? fixedStreamer
				: FileExportManager.getInstance().getOutputFormatter(filter);
		// With no formatter the name is kept. The suffix test ignores case.
		if (formatter == null || f.getName().toLowerCase().endsWith(formatter.getDefaultSuffix().toLowerCase())) {
			return f;
		}
		// For example, with default suffix csv, report becomes report.csv and report.CSV stays as
		// it is.
		return new File(f.getParent(), f.getName() + "." + formatter.getDefaultSuffix());
	}

	/** launch the export of the file
	 * 
	 * @param output - output file
	 * @param exportDataName - internal name of data to export
	 * @param fileFilter - filter selecting the output formatter
	 */
	private void exportFile (File output, String exportDataName, 
			                 FileFilter fileFilter) {
		// if there is a fixed streamer, use it as the formatter. Otherwise, 
		// get the formatter for the file filter.
		TableDataStreamer formatter = null;
		if (fixedStreamer != null) {
			formatter = fixedStreamer;
		}
		else {
			formatter = FileExportManager.getInstance().getOutputFormatter(fileFilter);
		}
		
		// A null model makes the tracker derive its models from the view.
		final ExportProgressTracker ept = new ExportProgressTracker(formatter, 
                output,  
                exportDataName, 
                currentView, null);
		// A JDialog is non-modal by default, so setVisible returns at once and the export can
		// start.
		final JDialog progressDialog = new JDialog();
		final JProgressBar progressBar = new JProgressBar(0, 100);
		JPanel contents = (JPanel) progressDialog.getContentPane();
		contents.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JLabel statusLabel = new JLabel("Exporting " + output.getName());

		Box vBox = Box.createVerticalBox();
		contents.setLayout(new BorderLayout());
		vBox.add(statusLabel);
		vBox.add(progressBar);
		vBox.add(Box.createVerticalStrut(50));
		contents.add(vBox, BorderLayout.CENTER);
		progressDialog.setPreferredSize(new Dimension(200, 100));
		progressDialog.setSize(new Dimension(200, 100));
		// The user cannot close the dialog; the listener below disposes it.
		progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressDialog.setVisible(true);	
		
		progressBar.setValue(0);
	
		// Registered before execute so that no progress or state event is missed.
		ept.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Closes the dialog on completion whether the export succeeded or failed.
				if (e.getNewValue() == SwingWorker.StateValue.DONE) {
					progressDialog.dispose();
				}
				if (e.getNewValue() instanceof Integer) {
					int progress = (Integer) e.getNewValue();
					// Clamps values to the 0 to 100 range of the bar.
					if (progress > 100)
						progress = 100;
					else if (progress < 0) {
						progress = 0;
					}
					progressBar.setValue(progress);
					// Reaching 100 closes the dialog before the DONE state arrives. Disposing
					// twice has no further effect.
					if (progress == 100) {
						progressDialog.dispose();
					}
				}
			}
		});

		ept.execute();
		
	}

	
	/** export the fields of the selected records to a text file 
	 *  as a sequence of 2 token lines - keyword followed by value
	 * @param chooser
	 */
	private void chooseAttributeFile(JFileChooser chooser) {
		// The chooser is created anew for each export, so these filters do not pile up.
		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can navigate through them.
				return (FileExportManager.getFileSuffix(f).toUpperCase().equals("CSV")
						|| f.isDirectory());
			}

			@Override
			public String getDescription() {
				return "CSV format";
			}
		});
		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return (FileExportManager.getFileSuffix(f).toUpperCase().equals("TXT")
						|| f.isDirectory());
			}

			@Override
			public String getDescription() {
				return "TXT format";
			}
		});
		
		
		int saveOption = chooser.showSaveDialog(null);
		if (saveOption == JFileChooser.APPROVE_OPTION) {
			try {
				// The name is used as typed; no suffix is added.
				File file = chooser.getSelectedFile();
				// Creates or truncates the file before any rows are looked up.
				PrintStream out = new PrintStream(
						new BufferedOutputStream(
								new FileOutputStream(file)));
				int[] selectedRows = null;
				JTable table = null;
				if (currentView != null && (currentView instanceof TableModelView)) {
					table = ((TableModelView) currentView).getTable();
				}
				if (table == null) {
					// get current view
					DataFileView dfv = getApplication().getCurrentView();
					if (dfv != null) {
						NewModelView nmv = dfv.getSelectedView();
						if (nmv != null) {
							JComponent view = nmv.getView();
							if (view != null && view instanceof JScrollPane) {
								JScrollPane scrollPane = (JScrollPane) view;
								Component viewportView = scrollPane.getViewport().getView();
								if (viewportView instanceof JTable) {
									table = (JTable) viewportView;
									selectedRows = table.getSelectedRows();

								}
							}
						}
					}
				}
				// The separator follows the file's real suffix, not the chosen filter, so a name
				// without .csv gets ": " even under the CSV filter.
				boolean isCsv = false;
				if (FileExportManager.getFileSuffix(
						file).toUpperCase().equals("CSV"))
					isCsv = true;
				
				
				// assume JTable for now
				DataStoreBasedTableModel<?> model = null;
				if ((selectedRows != null) && (table != null)) {
					if (table.getModel() instanceof DataStoreBasedTableModel<?>) {
						model = (DataStoreBasedTableModel<?>) table.getModel();
					}
				}
				if (model != null) {
					for (int recordIndex=0; recordIndex < selectedRows.length; recordIndex++) {
						int tableRow = selectedRows[recordIndex];
						try {
							DataRecord record = (DataRecord) model.getRowUnit(tableRow);
							if (isCsv) {
								AttributeDumper.dumpAttributes(record, out, false, ",");
							}
							else {
								AttributeDumper.dumpAttributes(record, out, false, ": ");
							}
						}
						catch (ClassCastException cce) {
							// Rows whose unit is not a DataRecord are skipped.
							continue;
						}
					}
				}
				// The file is written even when no rows were dumped, leaving it empty.
				out.close();
				
			} catch (Exception ex) {
				StringBuffer message = new StringBuffer(
						"Error saving file: ");
				message.append(ex.toString());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Export the data to the output file in the background,
	 * reporting progress through the progress property.
	 * 
	 */
	private class ExportProgressTracker extends SwingWorker<File, Integer> 
								implements PropertyChangeListener {
		long expectedTotalBytes = 0;
		long bytesReadFromPriorFiles = 0;
		/**
		 * Highest value reported so far; progress is only ever raised.
		 */
		int priorProgress = 0;
		TableDataStreamer formatter;
		File output;
		String exportDataName;
		Collection<TableModel> models = null;
		BaseModelView view = null;
		List<BaseModelView> allViews = null;
		
		
		
		ExportProgressTracker(TableDataStreamer f, File o, String exportData,
				List<BaseModelView> allViews,
				TableModel initialModel) {
			this(f, o, exportData, (BaseModelView) null, initialModel);
			this.allViews = allViews;
		}
		
		ExportProgressTracker(TableDataStreamer f, File o, String exportData, 
				              BaseModelView initialView,
				              TableModel initialModel) {
			formatter = f;
			
			output = o;
			
			exportDataName = exportData;
			view = initialView;

			// The suffix is settled in the constructor, so every later use of output sees the
			// final name.
			makeOutputName();
			if (initialModel != null) {
				// If we are given a model then use it as is rather than
				// deriving the models from the view
				models = Lists.newArrayList();
				models.add(initialModel);
			}
			else {
				updateModel();
			}
		}
		
		
		private void makeOutputName() {
			// incoming file name is already made - just apply desired suffix
			if (!output.getName().toLowerCase().endsWith(formatter.getDefaultSuffix().toLowerCase())) {
				String outputName = output.getName();
				
				outputName += "." + formatter.getDefaultSuffix();
				output = new File(output.getParent(), outputName);
			}

			Logger.getLogger("spry.reader.stdf").info(
					"Exporting to " + output.getName());
			
		}
		
		/**
		 * Fills models from the view, looking the view up by exportDataName when none was given. A
		 * fixed streamer leaves models null, and doInBackground then writes all data.
		 */
		private void updateModel() {
			boolean recreateView = false;
			
			if (fixedStreamer != null) {
				return;
			}
			if (view == null) {
				view = (BaseModelView) getApplication().getCurrentView().getViewFactory().
				  getMember(exportDataName);
				// Only a view looked up here is rebuilt from the current data store; a given view
				// is used as it is.
				recreateView = true;
			}
			
			if (view != null) {
				models = view.getAllModels();
			}
			// A view with no models yet is created first.
			if (models == null) {
				view.createView();
				models = view.getAllModels();
			}
			if (models != null) {
				try {
					if (recreateView) {
						view.recreateModel(getApplication().getCurrentDataStore());
					}
					models = view.getAllModels();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public File doInBackground() {

			// Runs off the event thread; the formatter gets the final name including its suffix.
			formatter.setOutputName(output.getName());

			ProcessedLotDataOutputter outputter = new ProcessedLotDataOutputter(
					getApplication().getCurrentDataStore());
			outputter.setOutputFormatter(formatter);
			// if data has models, then outputter takes models.
			File outputFile = new File(output.getParent(), output.getName());	
			if (models != null) {
				outputter.outputDataStoreBasedModel(outputFile, models);
			
				Logger.getLogger("spry.ui").info("Finished exporting");
			}
			else {
					try {
						outputter.outputAllData(outputFile);
					} catch (Exception io) {
						Logger.getLogger("spry.ui").warning(
								io.toString() + " in call from FileController.doInBackground");
						io.printStackTrace();
						// Rethrown unchecked so that done() reports it through get().
						throw new RuntimeException(io);
					}	
			}
	
			// Lets the listener close the progress dialog. On failure this line is not reached and
			// the DONE state closes the dialog instead.
			setProgress(100);
			return new File(output.getParent(), output.getName());
		}

		@Override
		protected void done() {
			try {
				get();
			} catch (Exception ex) {
				// get() wraps the failure, so the cause is shown when there is one.
				Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
				JOptionPane.showMessageDialog(null, "Error exporting " + output.getName() + ": " + cause.toString());
			}
		}

		
		/** update progress based on the bytes read so far
		 * 
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// report incremental progress
			if (evt.getPropertyName().equals("bytesRead")) {
				// Bytes from earlier files are added so progress runs over all files. For example,
				// 1,500,000 of 2,000,000 expected bytes gives 75.
				long totalBytesRead = bytesReadFromPriorFiles
						+ ((Long) evt.getNewValue()).longValue();
				int progress = (int) Math.round((double) (100.0 * totalBytesRead)
						/ expectedTotalBytes);
				if (progress > 100) {
					progress = 100;
				}
				if (progress > priorProgress) {
					priorProgress = progress;
					Logger.getLogger("spry.reader.stdf").finer(
							"Progress " + progress);
					setProgress(progress);
				}

			}
			if (evt.getPropertyName().equals("finished")) {
			}
		}
	}
}

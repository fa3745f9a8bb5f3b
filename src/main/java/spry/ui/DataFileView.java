/*
 * Shows one or more loaded data files in a window with one tab per model view taken from the view
 * factory, all built over a single record-based data store. addDataFile loads a file and passes
 * the store to addDataStore, which adopts it, adds it to a multi-file store, merges it, or wraps
 * both stores in a new multi-file store, then starts a background warm-up. Option changes, filter
 * changes and store changes all lead to redrawViews, which rebuilds each created view's model but
 * postpones three heavy views until their tab is selected. Records changed through the
 * property-change distributor or reported by creationFinished are collected when they belong to
 * this window's files. close unregisters listeners, clears the store, disposes the frame and nulls
 * the shared fields.
 */
package spry.ui;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.DataStoreListener;
import spry.model.LotInsertion;
import spry.model.ModelClassFactory;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartFilter;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.PartInsertionResultTableModel;
import spry.model.test.TestFilter;
import spry.model.util.ExceptionHandlerManager;
import spry.ui.pro.chart.TestSelectionManager;
import spry.ui.util.FindDialog;
import spry.ui.util.TabCloser;
import spry.ui.view.ModelViewFactoryInitializer;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.util.ApplicationSettings;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;
import spry.util.RecordPropertyChangeDistributor;
import spry.util.TooManyErrorsException;

/**
 * This class creates and maintains a view for a set of data associated with one or more STDF files
 */
public class DataFileView implements TreeSelectionListener, NewOptionChangeListener, TabCloser, DataStoreListener, DataRecordCreationListener {

	private JFrame frame;
	public JTabbedPane tabPane;
	private RecordBasedDataStore dataStore;
	private ModelClassFactory<NewModelView> factory;
	/**
	 * Keys are view identifiers, which are also the tab titles; isTableEnabled depends on this,
	 * and close clears and nulls the map.
	 */
	public TreeMap<String,JComponent> tabMap;
	private FindDialog findDialog;
	private Preferences prefs = null;
	/**
	 * Set only when the "ShowAllViews" property equals "true", ignoring case; it then opens every
	 * view that allows an initial open, ignoring stored preferences.
	 */
	private boolean showAllViews = false;
	private PartFilter partFilter = null;
	private Predicate<BasicSummary<?>> testFilter = null;
	private static Logger logger = Logger.getLogger("spry.ui");
	/**
	 * One entry is appended per event, so a record changed three times appears three times.
	 */
	private List<DataRecord> editedRecords = Lists.newArrayList();
	/** records of this window edited in a table cell are audited like those edited in the record dialog */
	private final PropertyChangeListener recordEditListener = e -> {
		if (e.getSource() instanceof DataRecord && isOwnRecord((DataRecord) e.getSource())) {
			editedRecords.add((DataRecord) e.getSource());
		}
	};
	/**
	 * Makes close run once; a second call returns at once.
	 */
	private boolean closed = false;
	/**
	 * Identifiers of views whose model rebuild was skipped because their tab was not selected;
	 * refreshDeferredSelectedView removes each one when its tab becomes selected.
	 */
	private Set<String> deferredModelRefreshes = new HashSet<String>();

	static {
		new TableModelView(); //instantiated only for its side effects during class initialization
	}

	public DataFileView() {
		initialize();
	}	

	public ModelClassFactory<NewModelView> getViewFactory() {
		return factory;
	}

	/**
	 * Order matters: prefs and showAllViews must be set before initializeTabbedPane reads them,
	 * and the factory must exist before tabs are built. Any exception is only printed, so fields
	 * assigned after the failing step stay unset.
	 */
	private void initialize() {
		try {
			prefs = Preferences.userNodeForPackage(DataFileView.class);
			final String showAllStr = QuickEditApp.getProperties().getProperty("ShowAllViews");
			if (showAllStr != null) {
				if (showAllStr.equalsIgnoreCase(Boolean.TRUE.toString())) {
					showAllViews = true;
				}
			}
			frame = new JFrame();
			tabMap = new TreeMap<String,JComponent>();

			factory = ModelViewFactoryInitializer.getModelViewFactory(QuickEditApp.getProperties());
			
			initializeTabbedPane();
			setModelDefaults();

			frame.getContentPane().add(tabPane, BorderLayout.CENTER);
			frame.setSize(850,575);
			frame.setLocationByPlatform(true);
			// Closing is handled by ViewWindowListener.windowClosing, which removes this view from
			// the app and disposes the frame through close.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			ViewWindowListener windowListener = new ViewWindowListener();
			frame.addWindowListener(windowListener);
			frame.addWindowFocusListener(windowListener);

			NewOptionsManager.getInstance().addListener(this);
			RecordPropertyChangeDistributor.getInstance().addListener(recordEditListener);
			// No store exists yet, so redraw is false and redrawViews is not run.
			setPartFilter(PartFilter.getPartFilterFromOptions(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public JFrame getViewFrame() {
		return frame;
	}

	public RecordBasedDataStore getDataStore() {
		return dataStore;
	}	

	/**
	 * A view opens at start when it allows an initial open and either showAllViews is set or its
	 * stored preference is true, defaulting to isVisibleByDefault. selectItem writes that
	 * preference as true and closeSelectedTab writes it as false.
	 */
	private void initializeTabbedPane() {
		tabPane = new JTabbedPane();
		tabPane.addChangeListener(e -> refreshDeferredSelectedView());
		for (NewModelView view : factory.getMembers()) {
			boolean showByDefault = view.isAllowInitialOpen() &&
					(showAllViews || prefs.getBoolean(view.getIdentifier(), view.isVisibleByDefault()));
			if (showByDefault) {
				view.createView();
				view.setContainingTabbedPane(tabPane);
				view.addMouseListener(new DataTableMouseListener(view));
				JComponent component = view.getView();
				tabPane.addTab(view.getIdentifier(), component);
				tabMap.put(view.getIdentifier(), component);
			}
		}
	}

	/**
	 * The returned view is non-null only when the view had no component in tabMap and was created
	 * here; for an already known tab it returns null. Either way the tab is added and selected,
	 * and the preference is saved so the view opens next time.
	 */
	public NewModelView selectItem(String itemName){
		if (tabMap == null) System.out.println("currentView.tabMap is null");
		JComponent itemDisplay = tabMap.get(itemName);
		NewModelView view = null;
		if(itemDisplay == null) {
			view = factory.getMember(itemName);
			view.createView();
			view.addMouseListener(new DataTableMouseListener(view));
			itemDisplay = view.getView();
			try {
				view.recreateModel(getDataStore());
			} catch (Exception e) {
				e.printStackTrace();
			}
			tabMap.put(itemName, itemDisplay);
			view.setContainingTabbedPane(tabPane);
		}
		tabPane.addTab(itemName, itemDisplay);
		int currIndex = tabPane.indexOfTab(itemName);
		if(currIndex >= 0) {
			tabPane.setSelectedIndex(currIndex);
		}
		prefs.putBoolean(itemName, true);
		return view;
	}

	public boolean isTableEnabled(String tableName) {
		return tabMap.containsKey(tableName);
	}

	/**
	 * A null store shows an error dialog through invokeAndWait, which requires a caller off the
	 * event dispatch thread, and returns false. Otherwise every lot insertion is registered with
	 * LotInsertionTableModel before the store is combined with the current one.
	 */
	public boolean addDataStore(RecordBasedDataStore newDataStore, DataFile newFile, boolean merge) {
		if (newDataStore == null) {
			try {
				final DataFile f = newFile;
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(null,
								"Error opening file: " +
										f.getName() + " is not a valid STDF file");
					}});
			} catch (Exception e) {

			}
			return false;
		}
		//Register each lot insertion with the list maintained by LotInsertionTableModel
		List<LotInsertion> liList = newDataStore.getLotInsertions();
		if (liList != null) {
			liList.forEach(li -> LotInsertionTableModel.saveLotInsertion(li));
		}
		if (dataStore == null) {
			dataStore = newDataStore;
		} else if (dataStore instanceof MultiFileDataStore) {
			((MultiFileDataStore) dataStore).addDataStore(newDataStore);
		} else if (merge){
			// While the merge runs the field reads null, so other readers see no store until the
			// merged store is restored.
			RecordBasedDataStore realDataStore = dataStore;
			dataStore = null;
			logger.info("Merge in " + newFile.getStdfFile());
			realDataStore.mergeDataStore(newDataStore, true);
			dataStore = realDataStore;
		} else {
			// The first non-merged second file wraps both stores; later files then take the
			// MultiFileDataStore branch above.
			MultiFileDataStore multiStore = new MultiFileDataStore();
			multiStore.addDataStore(dataStore);
			multiStore.addDataStore(newDataStore);
			dataStore = multiStore;
		}
		
		warmUpTestResultTable();
		return true;
	}

	/**
	 * The local copy keeps the thread on the store current at call time even if the field changes
	 * later. Only results for the first test are computed; the daemon flag keeps this thread from
	 * holding the JVM open, and failures are logged at fine level.
	 */
	private void warmUpTestResultTable() {
		RecordBasedDataStore warmDataStore = dataStore;
		if (warmDataStore == null
			|| warmDataStore.getTestHolder() == null
			|| warmDataStore.getTestResultHolder() == null) {
			return;
		}

		Thread warmup = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info("Starting background table generation");
				try {
					List<Test> tests = warmDataStore.getTestHolder().getTestList().getTests();
					if (tests != null && !tests.isEmpty()) {
						warmDataStore.getTestResultHolder().getAllResultsForTest(tests.get(0));
					}
				} catch (Throwable t) {
					//Ignore warmup failures
					logger.fine(t.toString());
				} finally {
					logger.info("Finished background table generation");
				}
			}
		}, "QuickEdit TestResultTable Warmup");
		warmup.setDaemon(true);
		warmup.start();
	}

	/**
	 * Runs only for a multi-file store and only when the "Merge Wafers When Merging Files" option
	 * is set.
	 */
	public void mergeWafers() {
		if ((dataStore instanceof MultiFileDataStore) && ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files")) {
			((MultiFileDataStore) dataStore).mergeWafers();
		}
	}

	/**
	 * With keepExistingData false the current store is dropped first, so addDataStore adopts the
	 * new one; if loading then fails, the window is left with no store. Returns true for a null
	 * file, after retitling, and after too many errors; returns false for a load exception or
	 * error and for a store with no lot insertions.
	 */
	public boolean addDataFile(DataFile newFile, boolean keepExistingData, boolean mergeDataStores, PropertyChangeListener progressListener, String description) {
		logger.info("Add file " + newFile);

		if (! keepExistingData) {
			dataStore = null;
		}

		if (newFile != null) {
			try {
				RecordBasedDataStore newDataStore = DataStoreFactory.getInstance()
						.loadDataFile(newFile, progressListener, null, true, true, true);
				if (newDataStore != null && newDataStore.getLotInsertions().isEmpty()) {
					// the reader failed before the MIR and the error was already reported: nothing to show
					return false;
				}
				return addDataStore(newDataStore, newFile, mergeDataStores);
			} catch (TooManyErrorsException tme) {
				logger.warning("Could not load file due to too many errors seen");
				ExceptionHandlerManager.getInstance().handleException(tme);
				// Only on this path is the window registered as a listener, so store changes reach
				// dataStoreChanged.
				if (dataStore != null) dataStore.addListener(this);

				return true;
			} catch (Exception t) {
				t.printStackTrace();
				JOptionPane.showMessageDialog(null, "Error opening file: " + t.toString());
				return false;
			} catch (Error t) {
				t.printStackTrace();
				JOptionPane.showMessageDialog(null, "Error opening file: " + t.toString());
				return false;
			}

		} else {
			frame.setTitle(QuickEditApp.getProperties().getProperty("QuickEdit"));
		}

		return true;
	}

	public void setTitle() {
		if (frame != null && dataStore != null) {
			frame.setTitle(dataStore.toString());
		}
	}

	/**
	 * The store passed in must be a RecordBasedDataStore, otherwise the cast throws
	 * ClassCastException.
	 */
	public void dataStoreChanged(DataStore ds) {
		this.dataStore = (RecordBasedDataStore)ds;
		redrawViews();		
	}

	/**
	 * Views without a created component are skipped. Before rebuilding, the old model is removed
	 * from the option manager so a replaced model stops receiving option events; the rebuild is
	 * synchronized on the view, and the font is reset to Dialog plain 14 when its size differs. A
	 * failing view is printed and the rest continue.
	 */
	public void redrawViews() {
		try {
			Collection<NewModelView> values = factory.getMembers();
			NewOptionsManager om = NewOptionsManager.getInstance();
			for (Iterator<NewModelView> tableIter = values.iterator(); tableIter.hasNext();) {
				NewModelView view = tableIter.next();
				if (view.getView() != null) {
					try {
						if (shouldDeferModelRefresh(view)) {
							deferredModelRefreshes.add(view.getIdentifier());
							continue;
						}
						TableModel oldModel = view.getModel();
						if (oldModel != null && oldModel instanceof NewOptionChangeListener) {
							om.removeListener((NewOptionChangeListener)oldModel);
						}
						synchronized (view) {
							view.recreateModel(dataStore);
						}
						JComponent actualView = view.getView();
						Font font = actualView.getFont();
						if (font.getSize() != 14) {
							actualView.setFont(new Font("Dialog",Font.PLAIN,14));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * No deferral happens without a store or for the selected tab; otherwise only these three
	 * identifiers, compared exactly as written, are deferred.
	 */
	private boolean shouldDeferModelRefresh(NewModelView view) {
		if (view == null || dataStore == null) {
			return false;
		}
		if (tabPane != null && tabPane.getSelectedComponent() == view.getView()) {
			return false;
		}

		String identifier = view.getIdentifier();
		return "Statistics ".equals(identifier)
				|| "Results by Test".equals(identifier)
				|| "Multiple Results by Test".equals(identifier);
	}

	/**
	 * Runs on each tab change; the selected tab's title is removed from the pending set, so one
	 * pending change causes at most one rebuild.
	 */
	private void refreshDeferredSelectedView() {
		if (tabPane == null || dataStore == null || deferredModelRefreshes.isEmpty()) {
			return;
		}

		int selectedIndex = tabPane.getSelectedIndex();
		if (selectedIndex < 0) {
			return;
		}

		String identifier = tabPane.getTitleAt(selectedIndex);
		if (!deferredModelRefreshes.remove(identifier)) {
			return;
		}

		NewModelView view = factory.getMember(identifier, false);
		if (view == null || view.getView() == null) {
			return;
		}

		try {
			view.recreateModel(dataStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the view's component makes redrawViews skip it until selectItem creates it again,
	 * and the stored preference keeps it closed on the next start.
	 */
	public void closeSelectedTab() {
		if(tabPane != null) {
			String name = tabPane.getTitleAt(tabPane.getSelectedIndex());
			tabMap.remove(name);

			NewModelView view = factory.getMember(name);
			if (view != null) {
				if (view.getContainingTabbedPane() != null) {
					view.getContainingTabbedPane().remove(view.getContainingTabbedPane().getSelectedIndex());
				}

				view.setView(null);
				view.setContainingTabbedPane(null);
			}
			prefs.putBoolean(name, false);
		}
	}

	/**
	 * With no store, toString throws NullPointerException, which is swallowed, so redrawViews is
	 * not run at all.
	 */
	public void optionValueChanged(String optionName, Object newValue) {
		try {
			frame.setTitle(dataStore.toString());
			redrawViews();
		} catch (Exception e) {
		}
	}

	private void setModelDefaults() {
		List<Class<? extends AbstractDataStoreBasedTableModel<?>>> partList =
				new LinkedList<Class<? extends AbstractDataStoreBasedTableModel<?>>>();
		partList.add(PartInsertionResultTableModel.class);
	}

	/**
	 * Requires a selected tab: with none, the index is -1 and getTitleAt throws.
	 */
	public NewModelView getSelectedView() {
		String selectedName = tabPane.getTitleAt(tabPane.getSelectedIndex());
		return factory.getMember(selectedName);
	}

	/**
	 * One entry per tab, in tab order, looked up by tab title.
	 */
	public List<NewModelView> getAllOpenViews() {
		List<NewModelView> views = Lists.newArrayList();
		for (int i=0; i<tabPane.getTabCount(); i++) {
			views.add(factory.getMember(tabPane.getTitleAt(i)));
		}
		return views;
	}

	/**
	 * The table is the view itself or the view of its scroll pane's viewport. The search starts at
	 * the selected row, or row 0 when none is selected (-1). One dialog is reused and pointed at
	 * the current table.
	 */
	public void find() {
		NewModelView view = getSelectedView();
		if (view == null) {
			System.out.println("Could not find view for " + tabPane.getTitleAt(tabPane.getSelectedIndex()));
			return;
		}
		JComponent viewComp = view.getView();
		JTable table = null;
		if (viewComp instanceof JTable) {
			table = (JTable)viewComp;
		} else if (viewComp instanceof JScrollPane) {
			Component viewportView = ((JScrollPane)viewComp).getViewport().getView();
			if (viewportView instanceof JTable) {
				table = (JTable)viewportView;
			}
		}

		if (table == null) {
			JOptionPane.showMessageDialog(frame, "Find does not yet work for this data view", "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			int row = 0;
			if (view.getView() != null) {
				row = table.getSelectedRow();
			}
			if (row < 0) {
				row = 0;
			}
			if (findDialog == null) {
				findDialog = new FindDialog(table);
			} else {
				findDialog.setTable(table);
			}
			findDialog.setLastRow(row);
		}
	}	



	private class IFrameListener implements InternalFrameListener {

		public void internalFrameActivated(InternalFrameEvent e) {
		}

		public void internalFrameClosed(InternalFrameEvent e) {
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			QuickEditApp.getInstance().removeViewFrame(frame);
			//close dialog if file summary not closed
			NewModelView view = factory.getMember("File Summary", false);
			if ( view != null && (view instanceof LotSummaryPanel)) {
				((LotSummaryPanel)view).close();
			}
			frame = null;
			DataFileView.this.close();
			System.gc();
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
		}

		public void internalFrameDeiconified(InternalFrameEvent e) {
		}

		public void internalFrameIconified(InternalFrameEvent e) {
		}

		public void internalFrameOpened(InternalFrameEvent e) {
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
	}

	/**
	 * The edit listener is removed first so no more records are collected. The store is cleared
	 * and then passed to TestSelectionManager before the field is nulled. After this, frame,
	 * tabMap, tabPane and factory are null.
	 */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		RecordPropertyChangeDistributor.getInstance().removeListener(recordEditListener);
		closeLotSummaryPanel();
		
		if (dataStore != null) {
			dataStore.clear();
		}
		TestSelectionManager.getInstance().clearDataStore(dataStore);
		dataStore = null;
		NewOptionsManager om = NewOptionsManager.getInstance();
		if (factory != null) {
			for (NewModelView view : factory.getMembers()) {
				if (view instanceof NewOptionChangeListener) {
					om.removeListener((NewOptionChangeListener)view);
				}
				TableModel model = view.getModel();
				if (model != null && model instanceof NewOptionChangeListener) {
					om.removeListener((NewOptionChangeListener)model);
				}
			}
		}
		JFrame frameToClose = frame;
		frame = null;
		if (frameToClose != null) {
			frameToClose.dispose();
		}
		if (tabMap != null) {
			tabMap.clear();
		}
		tabMap = null;
		if (tabPane != null) {
			tabPane.removeAll();
		}
		tabPane = null;
		if (factory != null) {
			factory.clear();
		}
		factory = null;
	}

	/**
	 * Does nothing when the factory has already been cleared.
	 */
	private void closeLotSummaryPanel() {
		if (factory == null) {
			return;
		}
		NewModelView view = factory.getMember("File Summary", false);
		if ( view != null && (view instanceof LotSummaryPanel)) {
			((LotSummaryPanel)view).close();
		}
	}

	private void closeFromWindow() {
		QuickEditApp.getInstance().removeView(this);
		close();
		System.gc();
	}

	/**
	 * Activation or focus makes this window the app's current view, so menu actions go to it.
	 */
	private class ViewWindowListener extends WindowAdapter {
		@Override
		public void windowActivated(WindowEvent e) {
			QuickEditApp.getInstance().setCurrentView(DataFileView.this);
		}

		@Override
		public void windowGainedFocus(WindowEvent e) {
			QuickEditApp.getInstance().setCurrentView(DataFileView.this);
		}

		@Override
		public void windowClosing(WindowEvent e) {
			closeFromWindow();
		}
	}

	public Predicate<BasicSummary<?>> getTestFilter() {
		return testFilter;
	}

	public void setTestFilter(Predicate<BasicSummary<?>> testFilter) {
		setTestFilter(testFilter, true);
	}

	/**
	 * A non-null filter is merged with the current one instead of replacing it; to replace a
	 * filter, pass null first, then the new one.
	 */
	public void setTestFilter(Predicate<BasicSummary<?>> testFilter, boolean redraw) {
		if (testFilter == null) {
			this.testFilter = null;
		} else {
			this.testFilter = TestFilter.mergeTestFilters(this.testFilter, testFilter);
		}
		if (redraw) {
			redrawViews();
		}
	}

	public PartFilter getPartFilter() {
		return partFilter;
	}

	public void setPartFilter(PartFilter partFilter) {
		setPartFilter(partFilter, true);
	}

	/**
	 * Same merge rule as setTestFilter: null resets, while non-null is merged with the current
	 * part filter through PartFilter.mergePartFilters.
	 */
	public void setPartFilter(PartFilter partFilter, boolean redraw) {
		if (partFilter == null) {
			this.partFilter = null;
		} else {
			this.partFilter = PartFilter.mergePartFilters(this.partFilter, partFilter);
		}
		if (redraw) {
			redrawViews();
		}
	}

	/**
	 * Compares the record's source file by identity with each data file of the store. The result
	 * is false when there is no store, the record has no source file, or no file matches.
	 */
	private boolean isOwnRecord(DataRecord record) {
		for (int i = 0; dataStore != null && record.getSourceFile() != null && i < dataStore.getDataFileCount(); i++) {
			if (record.getSourceFile() == dataStore.getDataFile(i)) {
				return true;
			}
		}
		return false;
	}

	public List<DataRecord> getEditedRecords() {
		return editedRecords;
	}

	/**
	 * The record is collected whatever wasCreated says, as long as it is non-null.
	 */
	@Override
	public void creationFinished(boolean wasCreated, DataRecord newRecord) {
		if (newRecord != null) {
			editedRecords.add(newRecord);
		}
	}

	/**
	 * Starts the whole application through QuickEditApp.main.
	 */
	public static void main(String[] args) {
		QuickEditApp.main(args);
	}
}

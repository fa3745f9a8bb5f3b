/*
 * Builds and runs the main window of a desktop viewer and editor for test data files: a single
 * frame whose split pane holds an insertions panel above a desktop with a message log window, plus
 * menus and a toolbar. Files come in from the command line, a list file, drag and drop or menu
 * actions. An inner SwingWorker loads them in the background and reports byte-count progress to a
 * dialog; the resulting view is then registered under its frame and made current. The current
 * view, whether chosen explicitly or taken as the first registered one, drives the Edit, Charts,
 * Print, Save As and Close commands. A static block loads a properties resource and the key sets
 * that main passes to LicenseChecker before the window is shown.
 */
package spry.ui;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.input.DataFile;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartFilter;
import spry.model.test.TestFilter;
import spry.model.util.ExceptionHandlerManager;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.ATR;
import spry.reader.stdf.StdfDataStore;
import spry.stdf.AuditWriter;
import spry.stdf.UserRecordTypesAuditWriter;
import spry.ui.pro.AppendStdfsAction;
import spry.ui.pro.CreateRecordAction;
import spry.ui.pro.FtMergeAction;
import spry.ui.pro.KnownInsertionsPanel;
import spry.ui.pro.MergeStdfsAction;
import spry.ui.pro.OpenRecentFilesAction;
import spry.ui.pro.RecreateSummariesAction;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.util.FileDropListener;
import spry.ui.util.FileSuffixConverterAction;
import spry.ui.util.LicenseRegisterTool;
import spry.ui.util.OpenAction;
import spry.ui.util.OptionListener;
import spry.ui.util.PrintUtilities;
import spry.ui.util.ProgressDialog;
import spry.ui.util.SafeRepaintManager;
import spry.ui.util.StdfFromCsvAction;
import spry.ui.util.StdfFromJsonAction;
import spry.ui.util.TextAreaLogHandler;
import spry.util.ApplicationSettings;
import spry.util.ComponentClassHelper;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;
import spry.util.VersionFile;

/**
 * Application singleton that owns the main frame, the menus and the registry of open views; it
 * listens to its own frame's window events so it can close every view when the frame closes.
 */
public class QuickEditApp implements WindowListener {
	
	/**
	 * Loads an array of data files into one view on a worker thread. The constructor estimates the
	 * total byte count, doInBackground adds each file while passing this object as the progress
	 * listener, propertyChange turns byte counts into a percentage, and done registers the view on
	 * the event thread.
	 */
	private class StdfReadProgressTracker extends SwingWorker<DataFileView,DataFile> implements PropertyChangeListener {
		
		private DataFile [] filesToRead;
		DataFileView newView;
		boolean viewIsNew = false;
		/**
		 * Denominator for the progress percentage: the sum of the estimated uncompressed sizes of
		 * every readable input, worked out once in the constructor.
		 */
		long expectedTotalBytes = 0;
		/**
		 * Grows by each finished file's length, so the per-file byte counts from propertyChange
		 * become a running total across all files.
		 */
		long bytesReadFromPriorFiles = 0;
		/**
		 * Last percentage reported; propertyChange forwards only values above it, so the progress
		 * bar never moves backwards.
		 */
		int priorProgress = 0;
		boolean mergeIfMultiple;
		/**
		 * Callback run after the view is opened; it receives null when no file was loaded.
		 */
		Consumer<DataFileView> finishedAction;
		
		/**
		 * Null entries and sources that are absent or are not regular files add nothing to the
		 * estimate. Gzipped files add their trailer size, zip archives add the sizes of the
		 * entries FileUtils picks out, and any other file adds its on-disk length. A size read
		 * that fails is printed and skipped, and a null array leaves the total at zero.
		 */
		StdfReadProgressTracker (DataFile [] files, boolean mergeIfMultiple, DataFileView view, Consumer<DataFileView> finished) {
			finishedAction = finished;
			this.filesToRead = files;
			this.mergeIfMultiple = mergeIfMultiple;
			newView = view;
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				if (files [i] == null) continue;
				File f = files [i].getSourceFile();
				if (f == null || !f.exists() || !f.isFile()) continue;
				if (FileUtils.isGzipped(f)) {
					// The last four bytes of a gzip file hold the uncompressed size, least significant byte first
					try {
						// Opens the file read-only and seeks to four bytes before the end. By the
						// gzip format, the trailer holds the uncompressed size modulo 2^32, so an
						// input of 4 GiB or more contributes only that remainder.
						RandomAccessFile raf = new RandomAccessFile(f, "r");
						raf.seek(raf.length() - 4);
						int b4 = raf.read();
						int b3 = raf.read();
						int b2 = raf.read();
						int b1 = raf.read();
						// Joins the four bytes into one value and masks it to an unsigned 32-bit
						// long, so a top bit of 1 does not make it negative. Example: b4=0x10,
						// b3=0x27, b2=0, b1=0 gives 0x2710, which is 10000 bytes.
						expectedTotalBytes += ((b1 << 24) | (b2 << 16) + (b3 << 8) + b4) & 0xFFFFFFFFL;
						raf.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else {
					if (Files.getFileExtension(f.getName()).equalsIgnoreCase("zip")) {
						try {
							// Only the entries that FileUtils.getZipStdfEntries returns are
							// counted, so other members of the archive do not inflate the total.
							List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(new ZipFile(f));
							if (stdfEntries != null) {
								Lists.newArrayList(files);
								for (ZipEntry nextEntry : stdfEntries) {
									expectedTotalBytes += nextEntry.getSize();
								}
							}
						} catch (IOException io) {
							io.printStackTrace();
						}
					} else {
						expectedTotalBytes += f.length();
					}
				}
			}
		}
		
		/**
		 * Runs off the event thread. When no view was supplied, one is built through
		 * createDataFileViewOnEdt and marked new. A file is read only when its source exists
		 * locally or is an S3 path. The return value is the view, or null when nothing loaded.
		 */
		public DataFileView doInBackground() {
			try {
				if (newView == null) {
					try {
						viewIsNew = true;
						newView = createDataFileViewOnEdt();
					} catch (Throwable t) {
						ExceptionHandlerManager.getInstance().handleException(t);     	
					}
				}
				boolean loadedFiles = false;
				// The option is read once, before the loop, so changing it during a load has no
				// effect on that load.
				boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
				boolean mergeFtRetest = false;
				for (int i = 0; i < filesToRead.length; i++) { 
					if (filesToRead[i] != null && filesToRead[i].getSourceFile() != null && (filesToRead[i].getSourceFile().exists() || DataStoreFactory.isS3Path(filesToRead[i].getSourceFile()))) {
						try {
							publish(filesToRead[i]);
							// The call sits on the left of the || so it runs for every file;
							// writing loadedFiles first would skip the remaining files after the
							// first success.
							loadedFiles = newView.addDataFile(filesToRead[i], true, mergeIfMultiple, this, null) || loadedFiles;
						} catch (Throwable n) {
							ExceptionHandlerManager.getInstance().handleException(n);
						}
						// Advances the progress base by the file's length after each attempt,
						// whether or not the load succeeded.
						bytesReadFromPriorFiles += filesToRead[i].getSourceFile().length();
					}
				}
				// Wafer merging happens only after all files are added, and only when both the
				// option and mergeIfMultiple are set.
				if (!mergeFtRetest && mergeWafers && mergeIfMultiple) {
					newView.mergeWafers();
				}
				// Forces 100 so the progress dialog completes even when the byte estimate came out
				// short.
				setProgress(100);
				// Nulling the view makes finishOpeningView return at once and hands null to
				// finishedAction.
				if (!loadedFiles) newView = null;
			} catch (Throwable t) {
				logger.warning(StringUtils.getStackTraceString(t));
			}
			return newView;
		}
	
		/**
		 * Runs on the event thread after doInBackground. It reads the newView field directly
		 * instead of calling get(), then runs the callback after the view is shown and made
		 * current.
		 */
		protected void done() {
			finishOpeningView(newView, viewIsNew);
			if (finishedAction != null) finishedAction.accept(newView);
		}
		
	    /**
	     * Fired through the listener passed to addDataFile. Example: expectedTotalBytes 2,000,000,
	     * prior files 500,000 and a new value of 500,000 give round(100 * 1,000,000 / 2,000,000) =
	     * 50. Results are capped at 100, and only increases reach setProgress. A "finished" event
	     * is received but changes nothing.
	     */
	    public void propertyChange(final PropertyChangeEvent evt) {
	        if (evt.getPropertyName().equals("bytesRead")) {
	        	long totalBytesRead = bytesReadFromPriorFiles + (Long)evt.getNewValue();
	        	int progress = (int)Math.round(100.0 * totalBytesRead / expectedTotalBytes);
	        	if (progress > 100) {
	        		progress = 100;
	        	}
	        	if (progress > priorProgress) {
	        		priorProgress = progress;
	        		logger.finer("Progress " + progress);
	        		setProgress(progress);
	        	}
	        } else if (evt.getPropertyName().equals("finished")) {
	        } 
	    } 		

	}
	
	
	/**
	 * Accepted key sets grouped by application base name; getAppKeys looks up the set for the
	 * properties' "base" value.
	 */
	private static Map<String, Set<Long>> keys = new TreeMap<String, Set<Long>>();
	/**
	 * Rejected keys, passed to every LicenseChecker.VerifyValidSerialNumber call alongside the
	 * accepted set.
	 */
	private static Set<BigInteger> blackListKeys = new TreeSet<BigInteger>();
	/**
	 * Created and initialized on the first getInstance call, then reused.
	 */
	private static QuickEditApp instance = null;
	
	public static final String APP_LONG_TITLE = "QuickEdit by Vendor Co";
	private static long apiKey = 91310740952883L;

	/**
	 * Loaded once in the static block and shared with NewOptionsManager; menus, the About box and
	 * the license checks all read it.
	 */
	private static Properties props;
	
	static {
		// Forces DataStoreFactory to initialize before any window or reader code runs.
		DataStoreFactory.getInstance();
		Set<Long> proKeys = new TreeSet<Long>();
		proKeys.add(452942827L);
		proKeys.add(906343609L);
		proKeys.add(877471801L);
		proKeys.add(933688171528971L);
		proKeys.add(760654361745137L);
		proKeys.add(282988507390259L);
		proKeys.add(168407457133981L);
		// Filed under "quickEdit", so getAppKeys finds this set only when the properties' "base"
		// value is exactly that name.
		keys.put("quickEdit", proKeys);
		blackListKeys.add(BigInteger.valueOf(569124804862930L));
		blackListKeys.add(BigInteger.valueOf(762549633254976L));
		blackListKeys.add(BigInteger.valueOf(603122610980891L));
		blackListKeys.add(BigInteger.valueOf(667691029405677L));
		blackListKeys.add(BigInteger.valueOf(339284977535236L));
		blackListKeys.add(BigInteger.valueOf(209588875509229L));
		blackListKeys.add(BigInteger.valueOf(384498183469203L));
		try {
			// The resource is found by absolute path through LicenseChecker's class, and the
			// stream is closed right after loading.
			InputStream propStream = LicenseChecker.class.getResourceAsStream("/spry/ui/QuickEdit" + ".properties");
			props = new Properties();
			props.load(propStream);
			propStream.close();
			NewOptionsManager.getInstance().setProps(props);
		} catch (IOException i) {
			i.printStackTrace();
		}       
	}
	
	/**
	 * The constructor and initialize run together on the first call, so every later caller gets a
	 * frame that is already built.
	 */
	public static QuickEditApp getInstance() {
		if (instance == null) {
			instance = new QuickEditApp();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Cache for getBuildDate; it stays null until a jar file is found.
	 */
	private String buildDate = null;

	private QuickEditApp() {
		super();
	}
	
	/**
	 * Relies on initialize having created the frame, which getInstance guarantees.
	 */
	public void show() {
		frame.setVisible(true);
	}
	
	/**
	 * The look and feel is set before any component is created, so every component built here uses
	 * it. Loggers are wired to the Messages text area before the menus are built, so later log
	 * output shows in that window. Any exception is printed and stops the rest of the setup.
	 */
	private void initialize() {
		try {
			ExceptionHandlerManager.getInstance().addExceptionHandler(QuickEditExceptionHandler.getInstance());
			RepaintManager.setCurrentManager(new SafeRepaintManager());
			
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			frame = new JFrame(APP_LONG_TITLE);
			frame.getContentPane().setLayout(new BorderLayout());
			desktop = new JDesktopPane();
			
			frame.setSize(900, 750);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addWindowListener(this);
			// Starts empty; finishOpeningView adds each newly opened view under its frame.
			frameViews = new HashMap<JFrame, DataFileView>();
			
			knownInsertionsPanel = new KnownInsertionsPanel();

			knownInsertionsPanel.setPreferredSize(new Dimension(880, 420));
			
			messageFrame = new JInternalFrame();
			messageFrame.setClosable(true);
			messageFrame.setMaximizable(true);
			messageFrame.setIconifiable(true);
			messageFrame.setVisible(true);
			
			messageFrame.setTitle("Messages");
			messageFrame.setSize(860, 220);
			messageFrame.setResizable(true);

			
			messagePane = new JTextArea();
			JScrollPane sp = new JScrollPane(messagePane);
			sp.setSize(840, 200);
			messageFrame.getContentPane().add(sp, BorderLayout.CENTER);
			messageFrame.setPreferredSize(new Dimension(860, 220));
			
			TextAreaLogHandler handler = new TextAreaLogHandler(messagePane);
			Logger.getLogger("spry.reader.stdf").addHandler(handler);
			Logger.getLogger("spry.reader").addHandler(handler);
			Logger.getLogger("spry.model").addHandler(handler);
			Logger.getLogger("spry.ui").addHandler(handler);
			logger.addHandler(handler);
			
			messageFrame.setLocation(new Point(0, 0));
			desktop.add(messageFrame);
			desktop.setSelectedFrame(messageFrame);
			desktop.moveToFront(messageFrame);
			
			
			// The insertions panel sits above the desktop; a resize weight of .72 gives the top
			// 72% of any extra height.
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, knownInsertionsPanel, desktop);
			splitPane.setResizeWeight(.72);

			
			frame.getContentPane().add(splitPane, BorderLayout.CENTER);
			
			// Menus are built before the drop targets are installed, so the toolbar added by
			// initializeMenu also accepts dropped files.
			initializeMenu();
			
			FileDropListener listener = new FileDropListener();
			installFileDropTarget(frame.getContentPane(), listener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the component tree depth first and gives every component a copy-only, active drop
	 * target that shares one listener. A component that rejects the target is logged at fine
	 * level, and its children are still visited. Components added later get no drop target.
	 */
	private void installFileDropTarget(Component component, FileDropListener listener) {
		if (component == null) return;
		try {
			new DropTarget(component, DnDConstants.ACTION_COPY, listener, true);
		} catch (RuntimeException e) {
			logger.fine("Could not install file drop target on " + component.getClass().getName() + ": " + e);
		}
		if (component instanceof Container) {
			Component [] components = ((Container)component).getComponents();
			for (Component child : components) {
				installFileDropTarget(child, listener);
			}
		}
	}

	private JFrame frame;
	private JToolBar toolbar; 
	private JMenuBar menuBar ;
	private JDesktopPane desktop;
	/**
	 * Maps each open view's top-level frame to its view; the Window menu lists these entries, and
	 * getCurrentView falls back to them.
	 */
	private Map<JFrame, DataFileView> frameViews;
	/**
	 * The view most recently selected or opened; it takes priority over the fallback in
	 * getCurrentView.
	 */
	private DataFileView currentView;
	private JInternalFrame messageFrame;
	private KnownInsertionsPanel knownInsertionsPanel;
	private JTextArea messagePane;

	private static Logger logger = Logger.getLogger("spry.ui");

	public DataFileView getCurrentView(JTabbedPane pane) {
		return null;
	}
	
	/**
	 * Refreshes the panel's content before raising the main frame, so the panel shows current
	 * data.
	 */
	public void showKnownInsertionsPanel() {
		if (knownInsertionsPanel != null) {
			knownInsertionsPanel.refresh();
			knownInsertionsPanel.requestFocusInWindow();
		}
		if (frame != null) {
			frame.setVisible(true);
			frame.toFront();
		}
	}

	
	public void setCurrentView(DataFileView view) {
		currentView = view;
	}
	
	/**
	 * Falls back to the first value in HashMap iteration order, which is arbitrary when several
	 * views are open. Returns null when nothing is registered.
	 */
	public DataFileView getCurrentView() {
		if (currentView != null) return currentView;
		if (this.frameViews == null || frameViews.isEmpty()) return null;
		return frameViews.values().iterator().next();
	}
	
	/**
	 * Only unregisters the view; closing it is the caller's job. When the removed view was
	 * current, another registered view, or null, takes its place.
	 */
	public void removeViewFrame(JFrame viewFrame) {
		if (viewFrame != null) {
			DataFileView removed = frameViews.remove(viewFrame);
			if (removed != null && removed == currentView) {
				currentView = frameViews.isEmpty() ? null : frameViews.values().iterator().next();
			}
		}
	}
	
	public void removeView(DataFileView view) {
		if (view == null) return;
		removeViewFrame(view.getViewFrame());
	}
	
	/**
	 * Unregisters before closing so getCurrentView can no longer return the closing view, then
	 * asks the JVM for garbage collection to release the file's data.
	 */
	public void closeCurrentFile() {
		DataFileView view = getCurrentView();
		if (view == null) return;
		removeView(view);
		view.close();
		System.gc();
	}
	
	/**
	 * Null when there is no current view; the Edit menu and Save As use this to decide whether
	 * they apply.
	 */
	public DataStore getCurrentDataStore() {
		DataFileView currentView = getCurrentView();
		if (currentView == null) return null;
		return currentView.getDataStore();
	}
	
	/**
	 * Each try block guards one group, so a failure in the File or Edit menu does not stop the
	 * rest. The last block builds six menus together, so a failure there drops the menus that
	 * follow. Menu order on the bar follows the call order.
	 */
	private void initializeMenu() {
		toolbar = new JToolBar();
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
	    frame.getContentPane().add(toolbar, BorderLayout.NORTH);
	    
	    try {
	    	makeFileMenu();
		} catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}
	    try {
	    	makeEditMenu();
		} catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));;
		}
	    try {
	    	makeViewMenu();
	    	makeOptionsMenu();
	    	makeChartMenu();
	    	makeAdvancedMenu();
	    	makeWindowMenu();
	    	makeHelpMenu();
		} catch (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));;
		}
	}

	/**
	 * Only construction is needed here; the listener is given the menu, and the reference is not
	 * kept.
	 */
	private void makeOptionsMenu() {
    	JMenu optionsMenu = new JMenu("Options");
    	menuBar.add(optionsMenu);
    	@SuppressWarnings("unused")
		OptionListener optionListener = new OptionListener(optionsMenu);
	}

	/**
	 * Builds the submenu empty; its items come from the ReportMenuBuilder listener when the menu
	 * is opened.
	 */
	private JMenu createReportMenu(String name, boolean useReports) {
		JMenu tabMenu  = new JMenu(name);
		tabMenu.addMenuListener(new ReportMenuBuilder(tabMenu, useReports));
		return tabMenu;
	}

	/**
	 * The View menu is left out entirely when the "ShowAllViews" property equals "true", ignoring
	 * case.
	 */
	private void makeViewMenu() {
		String showAllViews = props.getProperty("ShowAllViews");
		if (showAllViews != null && showAllViews.equalsIgnoreCase(Boolean.TRUE.toString())) return;
		JMenu viewMenu = new JMenu("View");
    	menuBar.add(viewMenu);

    	viewMenu.add(createReportMenu("Reports", true));
    	viewMenu.add(createReportMenu("STDF Record Types", false));
	}

	public static native short DisplayRegistration();
	  
	public static native String GetPropertyValue(String key) throws Exception;

	/**
	 * Called on the event thread from done and from createViewFromDataStores. Nothing happens for
	 * a null view, a view without a data store or a view without a frame. Only new views are
	 * registered and made visible; reused views are just made current, raised and redrawn.
	 */
	private void finishOpeningView(DataFileView newView, boolean viewIsNew) {
		if (newView == null || newView.getDataStore() == null) return;
		newView.setTitle();
		JFrame viewFrame = newView.getViewFrame();
		if (viewFrame == null) return;
		if (viewIsNew) {
			frameViews.put(viewFrame, newView);
			viewFrame.setVisible(true);
		}
		setCurrentView(newView);
		viewFrame.toFront();
		viewFrame.requestFocus();
		newView.redrawViews();
	}
	
	/**
	 * Fills the view synchronously, with no progress dialog. Only record-based stores are added,
	 * each tied to its first data file; other stores are logged and skipped. An empty or null list
	 * creates no view.
	 */
	public void createViewFromDataStores(List<DataStore> dsList, boolean mergeIfMultiple, DataFileView viewToUse) {
        if (dsList == null || dsList.isEmpty()) return;
        boolean viewIsNew = false;
        if (viewToUse == null) {
            viewToUse = createDataFileViewOnEdt();
            viewIsNew = true;
        }
        for (DataStore ds : dsList) {
			if (ds instanceof RecordBasedDataStore) {
				viewToUse.addDataStore((RecordBasedDataStore)ds, ds.getDataFile(0), mergeIfMultiple);
			} else {
				logger.warning("Can't view non-record based data store" + ds);
			}
		}
        finishOpeningView(viewToUse, viewIsNew);
	}
	
	
	/**
	 * Wraps each File in a DataFile and delegates without a post-load callback; null or empty
	 * lists return at once.
	 */
	public void createView(List<File> fileList, boolean mergeIfMultiple, DataFileView viewToUse) {
		if (fileList == null || fileList.size() == 0) return;
		DataFile [] files = new DataFile [fileList.size()];
		int index = 0;
		for (File f : fileList) {
			files [index++] = new DataFile(f);
		}
		createView(files, mergeIfMultiple, viewToUse, null);
	}
	
	/**
	 * The view is created here, before the worker starts, so doInBackground finds it non-null and
	 * does not build a second one. viewIsNew is set after construction because the constructor has
	 * no parameter for it. execute returns at once, and the view appears when done runs.
	 */
	public void createView(DataFile [] files, boolean mergeIfMultiple, DataFileView viewToUse, Consumer<DataFileView> postLoadAction) {
		if (files == null) return; 
		boolean viewIsNew = false;
        if (viewToUse == null) {
            viewToUse = createDataFileViewOnEdt();
            viewIsNew = true;
        }
        StdfReadProgressTracker sw = new StdfReadProgressTracker(files, mergeIfMultiple, viewToUse, postLoadAction);
        sw.viewIsNew = viewIsNew;
		ProgressDialog progressDialog = new ProgressDialog(frame, "Loading files");
        progressDialog.setupPropertyChangeListener(sw);
        sw.execute();
	}

	
	/**
	 * Swing components must be built on the event thread. invokeAndWait throws an Error if it is
	 * called from that thread, so that case builds the view directly. Failures while waiting are
	 * rethrown unchecked.
	 */
	private DataFileView createDataFileViewOnEdt() {
		if (SwingUtilities.isEventDispatchThread()) {
			return new DataFileView();
		}
        final DataFileView [] viewHolder = new DataFileView [1];
        try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					viewHolder[0] = new DataFileView();
				}
			});
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
        return viewHolder[0];
	}
	

	/**
	 * Returns a three-slot array: the action, its menu item or null, and its toolbar button or
	 * null. When the action is null, only slot 0 is filled.
	 */
	private Object [] addMenuAction(Action newAction, JMenu menu, KeyStroke accelerator, JToolBar toolbar){
		Object [] items = new Object [3];
		items[0] = newAction;
		if (newAction == null) {
			return items;
		}
		if (menu != null) {
			JMenuItem newMenuItem = (JMenuItem)menu.add(newAction);
			if (accelerator != null) {
				newMenuItem.setAccelerator(accelerator);
			}
			items[1] = newMenuItem;
		}
		if (toolbar != null) {
			items[2] = toolbar.add(newAction);
		}
		return items;
	}
	
	private JMenuItem fileOpen = null;

	
	/**
	 * Every item has its own guard, so one failing action leaves the rest of the File menu in
	 * place. The Open and Save As actions also get toolbar buttons.
	 */
	private void makeFileMenu() {
        JMenu fileMenu = new JMenu("File");
        menuBar.add(fileMenu);
		try{
			
			try {
				Action open = OpenAction.getOpenAction("Open");
				fileOpen = (JMenuItem)fileMenu.add(open);
				toolbar.add(open);
			    fileOpen.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.Event.CTRL_MASK));
			} catch(Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				Object [] menuItems = addMenuAction(new OpenRecentFilesAction(),fileMenu,KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, java.awt.Event.CTRL_MASK),toolbar);
				
				// addMenuAction always returns three slots, so this test holds whenever the call
				// returns.
				if(menuItems != null && menuItems.length >= 2){
					fileOpen = (JMenuItem)menuItems[1];
				}
			} catch (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}
			
			try {
				addMenuAction(new FtMergeAction(),fileMenu, null, null);
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
			try {
				addMenuAction(new MergeStdfsAction(), fileMenu, null, null);
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
			try {
				addMenuAction(new AppendStdfsAction(), fileMenu, null, null);
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
			try {
				addMenuAction(new RecreateSummariesAction(), fileMenu, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.Event.CTRL_MASK), null);
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				// Ctrl+F4 closes the current view, and the mnemonic is C.
				JMenuItem close = new JMenuItem("Close", KeyEvent.VK_C);
			    close.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, java.awt.Event.CTRL_MASK));
			    fileMenu.add(close);
				close.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						closeCurrentFile();
						System.gc();
					}
				});
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
		      
			try {
				SaveAction saveAs = null;
				// The menu item and the toolbar button share one action instance, so both run the
				// same dialog and keep the same remembered directory.
				saveAs = new SaveAction(this, FileUtils.getIcon("spry/ui/save_16_h.gif"));
				JMenuItem saveItem = null;
				if (saveAs != null) {
					saveItem = (JMenuItem)fileMenu.add(saveAs);
					saveItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.Event.CTRL_MASK));
					toolbar.add(saveAs);
				}
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
			
			try {
				FileController fileController = new FileController();
				JMenu export = new ExportMenu();
				fileMenu.add(export);
				export.addActionListener(fileController);
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}

			try {
				// Prints only the selected sub-view of the current view; nothing happens when no
				// view or sub-view is selected.
				JMenuItem print = new JMenuItem("Print", KeyEvent.VK_P);
				print.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.Event.CTRL_MASK));
				fileMenu.add(print);
				print.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						DataFileView view = getCurrentView();
						if (view == null || view.getSelectedView() == null) return;
						PrintUtilities.printComponent(view.getSelectedView());
					}
				});
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
					      
			try {
				// Ctrl+Q ends the JVM directly.
				JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_E);
				exit.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.Event.CTRL_MASK));
				fileMenu.add(exit);
				exit.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						System.exit(0);
					}
				});
			} catch (Throwable t2) {
				t2.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t2));
			}
		
		} catch (Throwable t2) {
			t2.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t2));;
		}
	}

	/**
	 * Adds converter actions in a fixed order; the extension action at the end appears only when
	 * its class loads.
	 */
	private void makeAdvancedMenu() {
		JMenu aMenu = new JMenu("Advanced");
		menuBar.add(aMenu);
		
		Action stdfFromCsv = new StdfFromCsvAction();
		aMenu.add(stdfFromCsv);
		
		Action stdfFromAtdf = new FileSuffixConverterAction("atdf", "ASCII Text Data Format file", false);
		aMenu.add(stdfFromAtdf);
		
		Action stdfFromTdtf = new FileSuffixConverterAction("tdtf", "Tester Data Text Format file", false);
		aMenu.add(stdfFromTdtf);

		Action stdfFromJson = new StdfFromJsonAction();
		aMenu.add(stdfFromJson);

		Action stdfFromWat = new FileSuffixConverterAction("wat", "Foundry WAT file", true);
		aMenu.add(stdfFromWat);
		
		Action stdfFromDta = new FileSuffixConverterAction("dta", "Tesec DTA file", true);
		aMenu.add(stdfFromDta);
		

		try {
			@SuppressWarnings("unchecked")
			Class<OpenAction> cl = (Class<OpenAction>) Class.forName("spry.ext.tdkinvensense.WafFileOpenAction");
			OpenAction oa = (OpenAction)cl.newInstance();
			aMenu.add(oa);
		} catch (Throwable t) {
			// The extension action is optional; skip it when it can't be loaded
		}

	}
	
	/**
	 * The menu is added to the bar only when at least one chart name is supported. It is rebuilt
	 * on every opening and stays empty while no view is current.
	 */
	private void makeChartMenu() {
		final JMenu chartMenu = new JMenu("Charts");
		final Set<String> chartNames = CreateChartAction.getSupportedChartNames();
		if (chartNames == null || chartNames.isEmpty()) return;
    	menuBar.add(chartMenu);
		chartMenu.addMenuListener(new MenuListener() {
			
           public void menuCanceled(MenuEvent m) {}

           public void menuDeselected(MenuEvent m) {}

			public void menuSelected(MenuEvent e) {
				chartMenu.removeAll();
				DataFileView currentView = getInstance().getCurrentView();
				if (currentView == null || chartNames == null) return;

				for (String chartName : chartNames) {

					Action a = CreateChartAction.getChartAction(chartName);
					if (a != null){

						chartMenu.add(a);
					}
				}
						
			}
		});
				
		
	}
	
	/**
	 * The menu is rebuilt on each opening: a Messages item first, then one item per registered
	 * view frame in map order, each titled with its frame's current title.
	 */
	private void makeWindowMenu() {
		JMenu windowMenu = new JMenu("Window");
    	menuBar.add(windowMenu);
    	windowMenu.addMenuListener(new MenuListener() {
			
			/**
			 * Rebuild the Window menu based on the windows currently open
			 * @see javax.swing.event.MenuListener#menuSelected(javax.swing.event.MenuEvent)
			 */
			public void menuSelected(MenuEvent e) {
				windowMenu.removeAll();
				JMenuItem messagesWindow = null;
				messagesWindow = new JMenuItem(messageFrame.getTitle());
				windowMenu.add(messagesWindow);
				messagesWindow.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Shows the message window and then maximizes it; a vetoed maximize is
						// printed, and the window is still selected and brought to front.
						messageFrame.show();
						try {
							messageFrame.setMaximum(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						desktop.setSelectedFrame(messageFrame);
						desktop.moveToFront(messageFrame);
					}
				});
				

				for (JFrame view : frameViews.keySet()) {
					final JFrame viewFrame = view;
					JMenuItem nextWindow = new JMenuItem(view.getTitle()); 
					windowMenu.add(nextWindow);
					nextWindow.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The view is looked up when the item is clicked, not when the menu
							// was built, so a view removed since then yields null as the current
							// view.
							DataFileView selectedView = frameViews.get(viewFrame);
							
							setCurrentView(selectedView);
							viewFrame.setVisible(true);
							viewFrame.toFront();
							viewFrame.requestFocus();
						}
					});
				}

			}
			
			public void menuDeselected(MenuEvent e) {}
			
			public void menuCanceled(MenuEvent e) {}
		});
	}
	
	/**
	 * The Create Record submenu exists only when the properties name a class for
	 * "CreateRecordAction". Cut, Copy and Paste carry the standard TransferHandler action names as
	 * their commands and share one TransferActionListener. Every item is enabled on menu opening
	 * only while a current data store exists.
	 */
	private void makeEditMenu() {
		JMenu editMenu = new JMenu("Edit");
    	menuBar.add(editMenu);
    	final Class<?> createClass = ComponentClassHelper.getPropClass(props, "CreateRecordAction");
    	JMenu tempCreateItem = null;
    	if (createClass != null) {
	    	tempCreateItem = new JMenu("Create Record...");
	    	editMenu.add(tempCreateItem);
    	} 
    	final JMenu createRecord = tempCreateItem;
    	JMenuItem tempSearchItem = new JMenuItem("Find...");
    	tempSearchItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.Event.CTRL_MASK));
    	editMenu.add(tempSearchItem);    	
    	final JMenuItem searchData = tempSearchItem;
    	ActionListener actionListener = new TransferActionListener();
    	JMenuItem tempCutItem = new JMenuItem("Cut");
    	tempCutItem.setActionCommand((String)TransferHandler.getCutAction().getValue(Action.NAME));
    	tempCutItem.addActionListener(actionListener);
    	tempCutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.Event.CTRL_MASK));
    	tempCutItem.setMnemonic(KeyEvent.VK_X);
    	editMenu.add(tempCutItem);
    	
    	
    	final JMenuItem cutData = tempCutItem;  
    	JMenuItem tempCopyItem = new JMenuItem("Copy");
    	tempCopyItem.setActionCommand((String)TransferHandler.getCopyAction().getValue(Action.NAME));
    	tempCopyItem.addActionListener(actionListener);
    	tempCopyItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.Event.CTRL_MASK));
    	tempCopyItem.setMnemonic(KeyEvent.VK_C);
    	editMenu.add(tempCopyItem);    	
    	final JMenuItem copyData = tempCopyItem;    	
    	// The Paste item uses the Ctrl-down mask, while Cut and Copy use the older Event mask;
    	// both mean the Control key.
    	JMenuItem tempPasteItem = editMenu.add(new JMenuItem("Paste"));
    	tempPasteItem.setActionCommand((String)TransferHandler.getPasteAction().getValue(Action.NAME));
    	tempPasteItem.addActionListener(actionListener);
    	tempPasteItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_DOWN_MASK));
    	tempPasteItem.setMnemonic(KeyEvent.VK_P);
    	editMenu.add(tempPasteItem);
    	final JMenuItem pasteData = tempPasteItem;
    	editMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				if (createRecord != null) {
					createRecord.setEnabled(getCurrentDataStore() != null);
				}
				searchData.setEnabled(getCurrentDataStore() != null);
				cutData.setEnabled(getCurrentDataStore() != null);
				copyData.setEnabled(getCurrentDataStore() != null);
				pasteData.setEnabled(getCurrentDataStore() != null);
			}
			
			public void menuDeselected(MenuEvent e) {}
			
			public void menuCanceled(MenuEvent e) {}
		});
    	
    	if (createRecord != null) {
	    	createRecord.addMenuListener(new MenuListener() {
				
				// Rebuilt on each opening from the global type list, sorted by DataRecordType's
				// natural order. Only user-creatable types get an action, and each action is bound
				// to the view that is current when the menu opens.
				public void menuSelected(MenuEvent e) {

			    	createRecord.removeAll();
					Iterator<DataRecordType> typeIter = DataRecordTypeList.getInstance().getTypes();
					ArrayList<DataRecordType> types = new ArrayList<DataRecordType>();
					while (typeIter.hasNext()) {
						types.add(typeIter.next());
					}
					Collections.sort(types);
					Class <?>[] createConstructorArgs = { DataRecordType.class };
					for (int index = 0; index < types.size(); index++) {
						DataRecordType recordType = types.get(index);
			    		if (recordType.isUserCreatable()) {
				    		CreateRecordAction createAction;				
								createAction = new CreateRecordAction(recordType, getInstance().getCurrentView());							
				    		createRecord.add(createAction);
			    		} 
					}
				}
				
				public void menuDeselected(MenuEvent e) {}
				
				public void menuCanceled(MenuEvent e) {}
			});
    	}
    	searchData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Relies on the menu listener above, which disables Find while no data store is
				// current.
				getCurrentView().find();
			}
		});
	}

	




	/**
	 * The help item opens a web page in the system browser and ignores failures silently. The
	 * license item and main share validationCall. The About dialog is assembled when it is
	 * clicked, so it shows the license number and expiry as they stand then.
	 */
	private void makeHelpMenu() {
    	JMenu helpMenu = new JMenu("Help");
    	menuBar.add(helpMenu);
    	AbstractAction contentsAction = new AbstractAction("QuickEdit Help") {
    		static final long serialVersionUID = 1L;
    		public void actionPerformed(ActionEvent e) {
    	    	String helpUrl = "https://www.vendor.example/QLC_user_guide.pdf";
    			try {
    				Desktop.getDesktop().browse(new URI(helpUrl));
    			} catch (Exception e1) {
    			}
    		} 		
    	};
    	JMenuItem contents = new JMenuItem(contentsAction);
    	helpMenu.add(contents);
    	
    	helpMenu.addSeparator();
    	JMenuItem registerLicense = new JMenuItem("Register QuickEdit License");
    	registerLicense.addActionListener(new LicenseRegisterTool(props.getProperty("base"), props.getProperty("QuickEdit"), validationCall));
    	helpMenu.add(registerLicense);
    	
    	helpMenu.addSeparator();
    	JMenuItem about = new JMenuItem("About QuickEdit");
    	helpMenu.add(about);
    	about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String vmImpVersion = System.getProperty("java.vm.version");
				String vmVersion = System.getProperty("java.vm.specification.version");
				String osVersion = System.getProperty("os.name");
				String title = (props.getProperty("QuickEdit"));
				// The serial number is looked up from the "base" property each time; a null
				// expiration leaves the expiry text off.
				BigInteger num = LicenseChecker.findSerialNumber(props.getProperty("base"));  
				String lineSep = System.getProperty("line.separator");
				StringBuffer a = new StringBuffer();
				a.append(title);
				a.append(" version ");
				a.append(getVersion()); 
				a.append(lineSep);
				a.append("Copyright Vendor Co, 2005-2026"); 
				a.append(lineSep);
				a.append("Built ");
				a.append(getBuildDate());
				a.append(lineSep);
				a.append("Java VM version ");
				a.append(vmVersion);
				a.append(" (").append(vmImpVersion).append(")");
				a.append(lineSep);
				a.append("License ").append(num);
				Date expiration = LicenseChecker.getExpiration(num);
				a.append(expiration == null ? "" : " expires on " + StringUtils.dateOnly.format(expiration));
				a.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
				a.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
				a.append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
				a.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
				a.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
				a.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
				a.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
				a.append("The Google Guava libary is used under the Apache license. \n");
				a.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
				a.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n");
				a.append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
				a.append("Custom modifications to certain JFreeChart classes are published at https://code.example/jfreechart-quickeditmods\n");
				JOptionPane.showMessageDialog(frame, a.toString());
			}
		});
    
	}
	
	/**
	 * Reads the version from a classpath resource relative to this class.
	 */
	public String getVersion() {
		return VersionFile.getVersion(getClass(), "/spry/ui/QuickEditApp.version");
	}
	
	/**
	 * Tries three jar names relative to the working directory, then lib/QuickEdit.jar beside the
	 * working directory, and formats the first existing jar's modification time with the pattern
	 * "dd-MMM-yyyy HH:mm:ss". The result is cached only once a jar is found, so every call without
	 * one searches again and returns "Unknown".
	 */
	public String getBuildDate() {
		if (this.buildDate == null) {
			File currentDir = new File(System.getProperty("user.dir"));
			File jar = new File("quickEdit.jar");
			if (!jar.exists()){
				jar = new File("quickEditPro.jar");
			}
			if (!jar.exists()) {
				jar = new File("quickEditBasic.jar");
			}
			if (!jar.exists()) {
				jar = new File(new File(currentDir.getParentFile(), "lib"), "QuickEdit.jar");
			}
			if (jar.exists()) {
				Date bd = new Date(jar.lastModified());
				DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				buildDate = df.format(bd);
			}
		}
		if (this.buildDate == null) return "Unknown";
		return this.buildDate;
	}

	public JFrame getFrame() {
		return frame;
	}

	public static Properties getProperties() {
		return props;
	}
	
	/**
	 * Prompts once per data file of the current store. Each prompt suggests "copy_" plus the
	 * source name in the source's folder, and the data is written through the store's save method.
	 */
	private class SaveAction extends AbstractAction {
	
		private File lastDirectory = null;
		/**
		 * Per-user preference node; the "SaveDirectory" key can seed the chooser's starting
		 * folder.
		 */
		private Preferences prefs = null;
	
		private QuickEditApp app;
	    private static final long serialVersionUID = 1L;
	
	    public SaveAction(QuickEditApp application, ImageIcon icon) {
			super("Save As", icon);
			app = application;
		    prefs = Preferences.userNodeForPackage(SaveAction.class);
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				if (app.getCurrentDataStore() == null) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), "There is no current data store to save", "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}
		      	StringBuffer messageBuffer = new StringBuffer();
				// The store explains a refusal in messageBuffer, and that text is shown to the
				// user unchanged.
				if (!app.getCurrentDataStore().isSaveAllowed(messageBuffer)) {
			    	JOptionPane.showMessageDialog(app.frame.getContentPane(), messageBuffer.toString(), "Error saving data", JOptionPane.ERROR_MESSAGE);
			    	return;
				}
				DataFileView view = QuickEditApp.this.getCurrentView();
				DataStore store = view.getDataStore();
		    	for (int i = 0; i < store.getDataFileCount(); i++) {
			    	JFileChooser chooser = new JFileChooser();
				    chooser.setMultiSelectionEnabled(false);
				    if (lastDirectory == null) {
							// An empty or nonexistent stored folder leaves lastDirectory null, so
							// the chooser starts in its default folder.
							String dirName = prefs == null ? System.getProperty("user.home") : prefs.get("SaveDirectory", "");
							if (!dirName.equals("")) {
								lastDirectory = new File(dirName);
								if (!lastDirectory.exists()) {
									lastDirectory = null;
								}
							}
				    }
				    DataFile df = store.getDataFile(i);
				    if (lastDirectory != null) {
						chooser.setCurrentDirectory(lastDirectory);
				    }
				    File sourceFile = df.getSourceFile();

				    File newFile = new File(sourceFile.getParentFile(), "copy_" + sourceFile.getName());
				    // Setting a file with a parent folder also moves the chooser to that folder,
				    // so the suggested copy name decides the starting location.
				    chooser.setSelectedFile(newFile);
				    int saveOption = chooser.showSaveDialog(null);
				    if (saveOption == JFileChooser.APPROVE_OPTION) {
						File saveFile = chooser.getSelectedFile();
						OutputStream output = null;
						try {
							output = new BufferedOutputStream(new FileOutputStream(saveFile));
							// Adds gzip compression on top of the buffered stream when
							// FileUtils.isGzipped says so for the target file.
							if (FileUtils.isGzipped(saveFile)) {
								output = new GZIPOutputStream(output);
							}
							// With an audit writer and an STDF store, an audit record built from
							// the view's edited records is inserted at index 1 before writing, so
							// it is part of the saved output.
							if (getInstance().auditWriter != null && app.getCurrentDataStore() instanceof StdfDataStore) {
								StdfDataStore ds = (StdfDataStore)app.getCurrentDataStore();
								ATR auditAtr = auditWriter.createAuditRecord(view.getEditedRecords());
								if (auditAtr != null) {
									ds.insertRecord(auditAtr, 1);
								}
							}
							app.getCurrentDataStore().save(output, df);
						} finally {
							if (output != null) {
								output.close();
							}
						}
						logger.info("Finished saving " + saveFile.getAbsolutePath());
				    }
				}
			} catch (IOException i) {
			    StringBuffer message = new StringBuffer("Error saving file: ");
			    message.append(i.getMessage());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());	
			} catch (Exception e) {
				ExceptionHandlerManager.getInstance().handleException(e);
			}
		}
	
		/**
		 * Always reports enabled, so the item and the button stay clickable and the no-store case
		 * is handled inside actionPerformed.
		 */
		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Used by SaveAction to build the audit record written into saved STDF files.
	 */
	private AuditWriter auditWriter = new UserRecordTypesAuditWriter();

	/**
	 * main calls this only when it receives no command-line arguments.
	 */
	private void doDefaultStartupAction() {
		if (fileOpen != null) {
			fileOpen.doClick();
		}
	}

	
	/**
	 * Reads a file list file, which contains a list of one STDF filename per line. The
	 * STDFs are read into QuickEdit
	 */
	protected void readFileList (String fileName) {
		// Every line, blank ones included, becomes a DataFile, and entries that do not exist are
		// skipped later by the loader. A missing list file only logs a warning. Merging is on only
		// when the option returns the Boolean.TRUE instance.
		try {
			File listFile = new File(fileName);
			if (!listFile.exists()) {
				Logger.getLogger("spry.reader.stdf").warning("File list file " + listFile.getCanonicalPath() + " does not exist.");
				return;
			}
			LineNumberReader lineReader = new LineNumberReader(new FileReader(listFile));
			boolean moreData = true;
			ArrayList<String> fileList = new ArrayList<String>();
			while (moreData) {
				String nextLine = lineReader.readLine();
				if (nextLine == null) {
					moreData = false;
					continue;
				}
				fileList.add(nextLine);
			}
			lineReader.close();
			DataFile[] files = new DataFile[fileList.size()];
			int index = 0;
			for (String name : fileList) {
				files[index++] = new DataFile(new File(name));
			}

			createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null, null);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	/**
	 * Closes every registered view, iterating over a copy of the values, then empties the registry
	 * and clears the current view.
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		if (this.frameViews == null) return;
		List<DataFileView> allViews = new ArrayList<DataFileView>(frameViews.values());
		for (DataFileView view : allViews) {
			view.close();
		}
		frameViews.clear();
		currentView = null;
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {		
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Shared by the Help menu's register tool and by main's registration path, so both check the
	 * same accepted and rejected keys.
	 */
	private static Function<BigInteger, Boolean> validationCall = (BigInteger licenseNum) -> LicenseChecker.VerifyValidSerialNumber(licenseNum, getAppKeys(), blackListKeys, apiKey);

	/**
	 * Returns null when the "base" property names no entry in keys.
	 */
	private static Set<Long> getAppKeys() {
		String base = props.getProperty("base");
		return keys.get(base);
	}

	/**
	 * Shows the window first, logs each non-null file, then loads every file into one new view,
	 * merging when the merge option is set. The launch action runs after loading finishes.
	 */
	public static void launchWithFiles(DataFile [] files, Consumer<DataFileView> launchAction) {
		QuickEditApp view = getInstance();
        
        
        view.show();
        
        if (files != null) {
	        for (DataFile df : files) {
	        	if (df == null) continue;
				logger.info("Load into QuickEdit " + df.getSourceFile().getAbsolutePath());
	        }
        }

		
	    if (files != null && files.length > 0) {
	    	view.createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null, launchAction);
	    }
	}
	
	public static void launchWithFiles (DataFile [] files ,Consumer<DataFileView> launchAction, PartFilter pf, TestFilter tf) {
		QuickEditApp view = getInstance();
        view.show();
		// Locks the singleton while the load is scheduled; because createView returns after
		// starting the worker, the lock does not cover the load itself.
		synchronized(view) {
			if (files != null && files.length > 0) {
				view.createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE, null,launchAction);
			}
		}
	}
	
	/**
	 * Treats every argument from firstIndex on as a file. Empty or null arguments leave null
	 * slots, which the loader skips. Example: args {"-chart", "c", "a.stdf", ""} with firstIndex 2
	 * give a two-slot array holding a.stdf and null.
	 */
	public static void launchWithFiles(String[] args, int firstIndex, Consumer<DataFileView> launchAction, PartFilter pf, TestFilter tf) {
		DataFile[] files = new DataFile[args.length - firstIndex];
	    int fileIndex = 0;
        while (firstIndex < args.length) {
            if (args[firstIndex] != null && !args[firstIndex].isEmpty()) {
                files[fileIndex] = new DataFile(new File(args[firstIndex]));
            }
            firstIndex++;
            fileIndex++;
        }
        launchWithFiles(files, launchAction);
	}
	
	/**
	 * Checks the license before anything is shown. With a valid license, arguments are read left
	 * to right: "-list" loads a list file at once, "-chart" sets the chart to open after the next
	 * file load, and the first other argument treats it and everything after it as files. So
	 * "-chart" must come before the file names. Without a valid license, the registration tool
	 * runs, and a successful registration shows an empty window without processing the arguments.
	 */
	public static void main(String[] args) {
		try {
			String appBase = props.getProperty("base");
			BigInteger serialNumber = LicenseChecker.findSerialNumber(appBase); 
	    	if (LicenseChecker.VerifyValidSerialNumber(serialNumber, getAppKeys(), blackListKeys, apiKey)) {
	            DataFileReaderFactory.getInstance();
	            QuickEditApp view = getInstance();
	            
	            
	            view.show();
	            int argsIndex = 0;
	            Consumer<DataFileView> launchAction = null;
	            while (argsIndex < args.length) {
	                if (args[argsIndex].equals("-list")) {
	                    argsIndex++;
	                    if (argsIndex < args.length) {
	                        view.readFileList(args[argsIndex++]);
	                    }
	                } else if (args[argsIndex].equals("-chart")) {
	                    argsIndex++;
	                    if (argsIndex < args.length) {
	                    	final String startingChart = args[argsIndex++];
	                    	System.out.println("chart name is " + startingChart);
	                    	// Runs as finishedAction after the loaded view is shown, so the chart
	                    	// action finds that view current; the action is invoked with a null
	                    	// event.
	                    	launchAction = dfv -> {
		    	                CreateChartAction a = CreateChartAction.getChartAction(startingChart);
		    	                if (a != null) {
		    	                	a.actionPerformed(null);
		    	                } else {
		    	                	System.out.println("Chart action is null");
		    	                }	                    		
	                    	};
	                    }
	                } else {
	                	launchWithFiles(args, argsIndex, launchAction, null, null);
	                	argsIndex = args.length;
	                }
	            }
	            // argsIndex is still 0 only when no arguments were given.
	            if (argsIndex == 0) {
	                view.doDefaultStartupAction();
	            }
	            return;
	    	} 
	    	JOptionPane.showMessageDialog(null, "You do not have a valid QuickEdit license installed." );
	    	LicenseRegisterTool lrt = new LicenseRegisterTool(appBase, props.getProperty("QuickEdit"), validationCall);
	    	if (lrt.performRegisterLicense()) {
				QuickEditApp view = getInstance();
				view.show();
	    	} 
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

/*
 * Builds and runs a Swing editor for STDF test data files. A static block loads license key tables
 * and application properties, and a lazily created singleton assembles the main frame, menus,
 * toolbar and message log. main checks the license before it processes command-line file
 * arguments. Files open through createView, which hands them to a SwingWorker that reads them into
 * a DataFileView off the event thread and reports byte-based progress; finishOpeningView then
 * registers the view's JFrame in frameViews and makes it current. Menus read the current view,
 * current data store and frameViews when they are opened, which decides what they list or enable.
 */
package spry.ui;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.BorderFactory;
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
import spry.ui.util.SafeFileChooser;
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
 * An application for editing individual STDF files
 */
@SuppressWarnings("deprecation")
public class QuickEditApp implements WindowListener {

    // Activation keys by application base name
    private static Map<String, Set<Long>> keys = new TreeMap<> ();

    // Blacklisted license keys
    private static Set<BigInteger> blackListKeys = new TreeSet<> ();

    /**
     * Holds the one application object; getInstance creates and initializes it on first use, and
     * every later call returns the same object.
     */
    private static QuickEditApp instance = null;

    // Application title
    public final static String APP_LONG_TITLE = "QuickEdit by Acme Software";

    // key used when validating license serial numbers
    private static long apiKey = 91310740952883L;

    /**
     * Main window, created in initialize; it stays null if building the window fails before this
     * assignment.
     */
    private JFrame frame;
    private JToolBar toolbar;
    private JMenuBar menuBar;
    /**
     * Desktop pane shown above the message log; package-private so other classes in spry.ui can
     * reach it.
     */
    JDesktopPane desktop;
    
    // multiple views in separate "frames"
    private Map<JFrame, DataFileView> frameViews;
    /**
     * View chosen through setCurrentView; may be null, in which case getCurrentView falls back to
     * some entry of frameViews.
     */
    private DataFileView currentView;

    // surrounding window with messages
    private JInternalFrame messageFrame;
    /**
     * Fills the upper part of the main split pane; showKnownInsertionsPanel refreshes it and gives
     * it focus.
     */
    private KnownInsertionsPanel knownInsertionsPanel;
    // an area at the bottom for messages
    private JTextArea messagePane;

    // default logger
    private static Logger logger = Logger.getLogger("spry.ui");
    /**
     * Cached result of getBuildDate; stays null, so the search repeats on each call, until a jar
     * file is found.
     */
    private String buildDate = null;

    /**
     * Loaded in the static block and read by main, getAppKeys and several menu builders; Java runs
     * the static block before any of these can use it.
     */
    private static Properties props;

    /**
     * Item clicked by doDefaultStartupAction when the app starts without arguments; makeFileMenu
     * sets it first to Open and then replaces it with the Open Recent item.
     */
    private JMenuItem fileOpen = null;
    /**
     * Builds the audit record that SaveAction inserts into STDF stores before writing them.
     */
    private AuditWriter auditWriter = new UserRecordTypesAuditWriter();
    /**
     * Validation function given to LicenseRegisterTool; it calls getAppKeys each time it runs, so
     * it uses the base name props holds when a license is checked, not when the class loads.
     */
    private static Function<BigInteger, Boolean> validationCall = licenseNum -> LicenseChecker.VerifyValidSerialNumber
    		(licenseNum, getAppKeys(), blackListKeys, apiKey);

	static {
		// initialize the data store factory
		DataStoreFactory.getInstance();

		// Keys accepted for the base name registered below; getAppKeys returns this set only when
		// the base property matches that name.
		Set<Long> proKeys = new TreeSet<> ();

		proKeys.add(452942827L);
		proKeys.add(906343609L);
		proKeys.add(877471801L);
		proKeys.add(933688171528971L);
		proKeys.add(760654361745137L);
		proKeys.add(282988507390259L);
		proKeys.add(168407457133981L);

		// Registers the key set under its base name; main and validationCall reach it through
		// getAppKeys.
		keys.put("quickEdit", proKeys);

		// Black list keys go here
		blackListKeys.add(BigInteger.valueOf(569124804862930L));
		blackListKeys.add(BigInteger.valueOf(762549633254976L));
		blackListKeys.add(BigInteger.valueOf(603122610980891L));
		blackListKeys.add(BigInteger.valueOf(667691029405677L));
		blackListKeys.add(BigInteger.valueOf(339284977535236L));
		blackListKeys.add(BigInteger.valueOf(209588875509229L));
		blackListKeys.add(BigInteger.valueOf(384498183469203L));

		// Properties are loaded after the key tables are filled; an IOException is printed and
		// props keeps whatever was read so far, possibly nothing, so later getProperty calls may
		// return null.
		try {
			InputStream propStream = LicenseChecker.class.getResourceAsStream("/spry/ui/QuickEdit.properties");
			props = new Properties ();
			props.load(propStream);
			propStream.close();

			// Gives the options manager the same Properties object, so option lookups there see
			// these values.
			NewOptionsManager.getInstance().setProps(props);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return a singleton instance of this app
	 * @return the singleton instance
	 */
	public static QuickEditApp getInstance () {
		// Construction and initialize are separate steps, so the Swing setup runs once, on the
		// first call only.
		if (instance == null) {
			instance = new QuickEditApp ();
			instance.initialize();
		}

		return instance;
	}

	private QuickEditApp () {
		super ();
	}

	/**
	 * Make the frame visible
	 */
	public void show () {
		// Called off the event thread, the method re-invokes itself on that thread and blocks
		// until the frame is visible; any failure there, interruption included, is rethrown as an
		// unchecked exception.
		if (!SwingUtilities.isEventDispatchThread()) {
			try  {
				SwingUtilities.invokeAndWait(this::show);
			}
			catch (Exception e)  {
				throw new RuntimeException(e);
			}
			return;
		}
		frame.setVisible(true);
	}
	
    /**
     * Initialize the main frame, menus, and desktop pane.  This is a combination of definition and 
     * initialization that one might expect to see broken apart in a full MVC-style structure,
     * but this app is simple enough to contain it all in one class.
     */
    private void initialize () {
        // An exception while building the window is printed and swallowed, so getInstance still
        // returns an object whose later fields may be null.
        try {
        	// add our handler to the default exception handler for the app
        	ExceptionHandlerManager.getInstance().addExceptionHandler(QuickEditExceptionHandler.getInstance());
        	// Installs the custom RepaintManager before the frame and panels are built.
        	RepaintManager.setCurrentManager(new SafeRepaintManager());

            // standard swing look & feel
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            
            // create the main frame and routine message controllers
            frame = new JFrame ("QuickEdit by Acme Software");
            frame.getContentPane().setLayout(new BorderLayout ());
            desktop =  new JDesktopPane();

            // Starting size in pixels; the split panes below divide the space.
            frame.setSize(900, 750);
            // Closing the main window exits the whole application, not only this frame.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.addWindowListener(this);

            // Created here rather than at declaration, which is why getCurrentView and
            // windowClosed check it for null.
            frameViews = new HashMap<> ();

            // initialize the known insertions panel and the messages panel
            knownInsertionsPanel = new KnownInsertionsPanel ();
            knownInsertionsPanel.setPreferredSize(new Dimension (880, 420));

            messageFrame = new JInternalFrame ();
			messagePane = new JTextArea ();

			JScrollPane sp = new JScrollPane(messagePane);
			sp.setBorder(BorderFactory.createTitledBorder("Messages"));
			sp.setMinimumSize(new Dimension (420, 120));
			sp.setPreferredSize(new Dimension (700, 180));
			// One handler copies records from the spry.reader, spry.model and spry.ui loggers into
			// the message pane, so warnings and progress from loading appear in the window.
			TextAreaLogHandler handler = new TextAreaLogHandler(messagePane);
			Logger.getLogger("spry.reader.stdf").addHandler(handler);
			Logger.getLogger("spry.reader").addHandler(handler);
			Logger.getLogger("spry.model").addHandler(handler);
			Logger.getLogger("spry.ui").addHandler(handler);
			logger.addHandler(handler);

			// A resize weight of 1.0 gives all extra height to the desktop, so the message area
			// keeps its size when the window is resized.
			JSplitPane desktopSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, desktop, sp);
			desktopSplitPane.setResizeWeight(1.0);

            // The top panel takes 72 percent of any change in height and the desktop-and-messages
            // pane the rest; growing the window by 100 pixels adds 72 above and 28 below.
            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, knownInsertionsPanel, desktopSplitPane);
            splitPane.setResizeWeight(0.72);
            frame.getContentPane().add(splitPane, BorderLayout.CENTER);

            // Menus are built before drop targets, so the toolbar is already in the content pane's
            // NORTH slot when the drop-target walk runs.
            initializeMenu();

            FileDropListener listener = new FileDropListener();
            // Runs last, so every component already in the content pane, including the toolbar and
            // both split panes, accepts dropped files; components added later get no target from
            // this call.
            installFileDropTarget(frame.getContentPane (), listener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * create file drop listeners on all possible menu and other components
	 * @param component the next component for which a drop target will be installed
	 * @param listener the listener to handle the drop events
	 */
	private void installFileDropTarget (Component component, FileDropListener listener) {
    	// The recursion ends at null; each component gets its own DropTarget, and all of them
    	// share one listener.
    	if (component == null) {
    		return;
		}
		try {
			// The final true makes the target active at once; a component that refuses a target is
			// logged at fine level, and its children are still visited.
			new DropTarget(component, DnDConstants.ACTION_COPY, listener, true);
		} catch (RuntimeException e) {
			logger.fine("Could not install file drop target on " + component.getClass().getName() + ": " + e);
		}
		if (component instanceof Container) {
    		for (Component child : ((Container) component).getComponents()) {
    			installFileDropTarget(child, listener);
			}
		}
	}

    public DataFileView getCurrentView (JTabbedPane pane) {
    	return null;
    }
    
    /**
     * Refreshes the panel's contents before focusing it, then raises the main window; each step is
     * skipped if initialize did not create its target.
     */
    public void showKnownInsertionsPanel () {
		if (knownInsertionsPanel != null) {
			knownInsertionsPanel.refresh();
			knownInsertionsPanel.requestFocusInWindow();
		}
    	if (frame != null) {
    		frame.setVisible(true);
    		frame.toFront();
		}
	}

    /**
     * Identify the currently selected view
     * @param view
     */
    public void setCurrentView (DataFileView view) {
    	// Not checked against frameViews; getCurrentView returns whatever was set here, as it is.
    	currentView = view;
	}
    
    /**
     * Retrieved the view that was previously identified by setCurrentView, but if none then
     * return the first view
     * @return the current or first view
     */
    public DataFileView getCurrentView () {
    	// Otherwise falls back to some registered view. frameViews is a HashMap, so its first
    	// value in iteration order need not be the first file opened; null is returned when
    	// nothing is open.
    	if (currentView != null) {
    		return currentView;
		}
    	if (frameViews != null && !frameViews.isEmpty()) {
    		return frameViews.values().iterator().next();
		}
    	
    	return null;
    }
    
    public void removeViewFrame (JFrame viewFrame) {
    	if (viewFrame == null) {
    		return;
		}
    	// A replacement is picked only when the removed view was current: some remaining view, or
    	// null when none remain. Otherwise currentView is left unchanged.
    	DataFileView removed = frameViews.remove(viewFrame);
    	if (removed != null && removed == currentView) {
    		currentView = frameViews.isEmpty() ? null : frameViews.values().iterator().next();
		}
    	
    }

    public void removeView (DataFileView view) {
    	if (view == null) {
    		return;
		}
    	// Views are keyed by their JFrame, so removal goes through the frame.
    	removeViewFrame(view.getViewFrame());
    }

    /**
     * Close the current view
     */
    public void closeCurrentFile () {
    	// Unregisters the view first, so currentView moves to another view before this one is
    	// closed.
    	DataFileView view = getCurrentView();
    	if (view == null) {
    		return;
		}
		removeView(view);
		view.close();
    	// Asks the JVM to reclaim the closed file's data.
    	System.gc();
    }

    /**
     * Obtain the DataStore at the source of the current view
     * @return the DataStore where the current view is created
     */
    public DataStore getCurrentDataStore () {
    	// This local shadows the field and holds getCurrentView's result, fallback included, so a
    	// store is returned whenever any view is open.
    	DataFileView currentView = getCurrentView();
    	if (currentView == null) {
    		return null;
		}
    	return currentView.getDataStore();
	}
    
    /**
     * Create and add a menu to the frame
     */
    private void initializeMenu () {
        // menus
        toolbar = new JToolBar ();
        // The menu bar is set on the frame outside the content pane, while the toolbar goes into
        // the content pane's north edge.
        menuBar = new JMenuBar ();
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(toolbar, BorderLayout.NORTH);

        // The File and Edit menus each have their own guard, so one failing does not stop the
        // other. The other six menus share one guard, so an error in one of them skips those after
        // it. Menu bar order follows call order.
        try {
	        makeFileMenu();
		}
		catch  (Throwable t) {
        	t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}
        
        try {
	        makeEditMenu();
		}
		catch  (Throwable t) {
        	t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

        try {
	        makeViewMenu();
	        makeOptionsMenu();
	        makeChartMenu();
        	makeAdvancedMenu();
	        makeWindowMenu();
	        makeHelpMenu();
		}
		catch  (Throwable t) {
        	t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}
    }

   	/**
     * Create the Options menu
     */
    private void makeOptionsMenu () {
    	// The OptionListener is handed the new menu and is not kept in a field.
    	JMenu optionsMenu = new JMenu ("Options");
    	menuBar.add(optionsMenu);
		new OptionListener (optionsMenu);
    }

   	private JMenu createReportMenu (String name, boolean useReports) {
		// Items are not built here; the ReportMenuBuilder registered as a MenuListener fills the
		// menu when it opens, with useReports passed to it unchanged.
		JMenu tabMenu = new JMenu(name);
		tabMenu.addMenuListener(new ReportMenuBuilder (tabMenu, useReports));
		return tabMenu;
	}

	/**
     * Create the View menu
     */
    private void makeViewMenu () {
    	// When ShowAllViews is true, in any letter case, no View menu is added; a missing or other
    	// value keeps it.
    	String showAllViews = props.getProperty("ShowAllViews");
		if ((showAllViews != null) && showAllViews.equalsIgnoreCase(Boolean.TRUE.toString())) {
			return;
		}

    	JMenu viewMenu = new JMenu ("View");
    	menuBar.add(viewMenu);

		// Both submenus use the same builder class and differ only in the flag: true for Reports,
		// false for STDF Record Types.
		viewMenu.add(createReportMenu("Reports", true));
		viewMenu.add(createReportMenu("STDF Record Types", false));
    }
   	/**
   	 * Declared native, so the body comes from a native library loaded at run time; calling it
   	 * without one throws UnsatisfiedLinkError.
   	 */
   	public native static short DisplayRegistration ();

   	public native static String GetPropertyValue (String str) throws Exception;

	/**
     * Create and populate an object that will track progress for loading one or more files or a Map of files into a single
     * DataStore view.
     */
    private class StdfReadProgressTracker extends SwingWorker<DataFileView,DataFile>  implements PropertyChangeListener {
    	/**
    	 * Input files in reading order; null entries are skipped both when sizing and when
    	 * reading.
    	 */
    	private DataFile[] filesToRead;
    	/**
    	 * Target view, either passed in or made in doInBackground; set to null after reading if no
    	 * file loaded, and done passes that null on.
    	 */
    	DataFileView newView;
    	/**
    	 * True when the view was made for this load, which tells finishOpeningView to register it
    	 * in frameViews and show its frame.
    	 */
    	boolean viewIsNew = false;
    	
    	// approximate number of bytes that we expect to read
    	long expectedTotalBytes = 0l;
    	// approximate number of bytes read in earlier files; these aren't included in bytesRead property
    	long bytesReadFromPriorFiles = 0l;
    	
    	// true if we should merge the data file views if multiple read
    	boolean mergeIfMultiple;
    	
    	// last value we published to our listeners
    	int priorProgress = 0;

		/**
		 * Optional callback run on the event thread after finishOpeningView; it receives the
		 * loaded view or null.
		 */
		Consumer<DataFileView> finishedAction;

    	/**
    	 * Sizes the whole load up front, and the total becomes the denominator for progress in
    	 * propertyChange. Plain files add their length, zip archives add the sizes of their STDF
    	 * entries, and gzip files add the uncompressed size from their trailer.
    	 */
    	StdfReadProgressTracker (DataFile[] files, boolean mergeIfMultiple, DataFileView view, Consumer<DataFileView> finished) {
    		super ();
    		finishedAction = finished;
    		filesToRead = files;
    		this.mergeIfMultiple = mergeIfMultiple;
    		this.newView = view;
    		
    		// total up the bytes we are about to read for progress reporting
    		if (files != null) {
	    		for (int i = 0; i < files.length; i++) {
	    			if (files[i] == null) {
	    				continue;
					}
	    			// Missing paths and non-regular files add nothing to the total, including S3
	    			// paths that doInBackground still reads.
	    			File f = files[i].getSourceFile();
	    			if (f != null && f.exists() && f.isFile()) {
	    				// A compressed file is sized from its trailer, because f.length() counts
	    				// compressed bytes.
	    				if (FileUtils.isGzipped(f)) {
	    					// seek to end and get the last four bytes for the uncompressed file length
	    					try {
		    					RandomAccessFile raf;
	    						raf = new RandomAccessFile (f, "r");

	    						// get 4 bytes at the end for length
	    						raf.seek(raf.length() - 4);
	    						// The gzip trailer's last four bytes hold the uncompressed length
	    						// modulo 2 to the 32nd, least significant byte first, so b4 is
	    						// read as the lowest byte and b1 as the highest.
	    						int b4 = raf.read();
	    						int b3 = raf.read();
	    						int b2 = raf.read();
	    						int b1 = raf.read();
	    						expectedTotalBytes += (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
	    						raf.close();
							}
	    					catch (Throwable t) {
								t.printStackTrace();
							}
						}
	    				else if (Files.getFileExtension(f.getName()).equalsIgnoreCase("zip")) {
	    					// we don't have a great way of estimating total bytes here, so add the entry sizes
	    					try {
								// Only the entries FileUtils selects as STDF add their sizes.
								List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(new ZipFile (f));
								if (stdfEntries != null) {
									Lists.newArrayList(files);
									for (ZipEntry nextEntry : stdfEntries) {
										expectedTotalBytes += nextEntry.getSize();
									}
								}
							}
							catch (IOException io) {
								io.printStackTrace();
							}
						}
	    				else {
	    					// Uncompressed files count their size on disk.
	    					expectedTotalBytes += f.length();
						}
	    			}
	    		}
    		}
    	}
    	
		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		public DataFileView doInBackground() {
			try {
				// Runs only when the tracker was built with a null view. The view is created on
				// the event thread, and a failure goes to the exception handler, leaving newView
				// null.
				if (newView == null) {
					try {
						viewIsNew = true;
						newView = createDataFileViewOnEdt();
					}
					catch  (Throwable t) {
						ExceptionHandlerManager.getInstance().handleException(t);
					}
				}

				boolean loadedFiles = false;
				// Read once per load, so changing the option during a load takes effect only on
				// the next load.
				boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
				// Stays false in this method, so the wafer merge below depends only on the option
				// and on mergeIfMultiple.
				boolean mergeFtRetest = false;
				
				for (int index = 0; index < filesToRead.length; index ++) {
					// A file is read when it exists locally or names an S3 location; anything else
					// is skipped without a message.
					if (filesToRead[index] != null && filesToRead[index].getSourceFile() != null && (filesToRead[index].getSourceFile().exists() || DataStoreFactory.isS3Path(filesToRead[index].getSourceFile()))) {
						try {
							// Hands the file to the SwingWorker's chunk queue before its read
							// starts.
							publish(filesToRead[index]);
							// The worker passed in is also the PropertyChangeListener whose
							// propertyChange handles bytesRead. loadedFiles is ORed after the
							// call, so a later failed file cannot clear an earlier success. A
							// throw is handled per file, so the loop goes on.
							loadedFiles = newView.addDataFile(filesToRead[index], true, mergeIfMultiple, this, null) || loadedFiles;
						} catch (Throwable n) {
							ExceptionHandlerManager.getInstance().handleException(n);
						}
	    				// add the bytes we read here
						bytesReadFromPriorFiles += filesToRead[index].getSourceFile().length();
					}
				}
				if (!mergeFtRetest && mergeWafers && mergeIfMultiple) {
	    			newView.mergeWafers();
				}

	    		// Forces progress to finish at 100 even when the byte estimate was too high.
	    		setProgress (100);
				// With no file loaded the result is null, so done shows nothing and the callback
				// receives null.
				if (!loadedFiles) {
					newView = null;
				}
				
				return newView;
			}
			catch  (Throwable t) {
				logger.warning(StringUtils.getStackTraceString(t));
				return newView;
			}
		}

		/*
		 * Executed in event dispatching thread after normal return or exception
		 */
		@Override
		protected void done() {
			// done runs on the event thread, so the view is registered and shown on the Swing
			// thread, and the callback runs only after the view has become current.
			finishOpeningView (newView, viewIsNew);
			if (finishedAction != null) {
				finishedAction.accept(newView);
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("bytesRead")) {
				long totalBytesRead = bytesReadFromPriorFiles + ((Long) evt.getNewValue()).longValue();
				
				// With 2,000,000 expected bytes, 500,000 from earlier files and an event reporting
				// 250,000, progress is round(100 * 750,000 / 2,000,000) = 38.
				int progress = (int) Math.round(100.0 * totalBytesRead/expectedTotalBytes);
				// The estimate can undercount, so the value is capped at 100. Only increases are
				// published, which keeps the bar from moving backward between files.
				if (progress > 100) {
					progress = 100;
				}
				if (progress > priorProgress) {
					priorProgress = progress;
					logger.finer("Progress " + progress);
					setProgress(progress);
					
				}
			}
			if (evt.getPropertyName().equals("finished")) {
			}
		}
	}

	/**
	 * Show the results of opening or creating a view inside the application GUI
	 * @param newView the view to be displayed
	 * @param viewIsNew true if the view is new and should be added to frameViews, false if it is
	 * already there
	 */
	private void finishOpeningView (DataFileView newView, boolean viewIsNew) {
		// A view without a data store counts as a failed load and is neither registered nor shown.
		if (newView == null || newView.getDataStore() == null) {
			return;
		}

		newView.setTitle();

		JFrame viewFrame = newView.getViewFrame();
		if (viewFrame == null) {
			return;
		}
		// Existing views are already in frameViews and visible, so only new ones are registered
		// and shown.
		if (viewIsNew) {frameViews.put(viewFrame, newView);
			viewFrame.setVisible(true);
		}
		// Made current before it is raised, so menus opened next act on this view.
		setCurrentView(newView);
        viewFrame.toFront();
        viewFrame.requestFocus();

		newView.redrawViews();
	}

	/**
	 * Create a new view with this list of DataStores.
	 * @param dsList the list of DataStores to display
	 * @param mergeIfMultiple true if the data should be merged
	 * @param viewToUse either null to create a new view or an existing view to add to
	 */
	public void createViewFromDataStores (
			List<DataStore> dsList, boolean mergeIfMultiple, DataFileView viewToUse) {
		// Stores are added at once on the calling thread, unlike the background loading in
		// createView; a null or empty list creates no view.
		if (dsList == null || dsList.isEmpty()) {
			return;
		}
		
		boolean viewIsNew = false;
		if (viewToUse == null) {
			viewToUse = createDataFileViewOnEdt();
	    	viewIsNew = true;
		}
		for (DataStore ds: dsList) {
			if (ds instanceof RecordBasedDataStore) {
				// Each store is added together with its first data file. Only record-based stores
				// can be shown; others are logged and skipped.
				viewToUse.addDataStore((RecordBasedDataStore) ds, ds.getDataFile(0), mergeIfMultiple);
			}
			else {
				logger.warning("Can't view non-record based data store" + ds);
			}
		}
		
		finishOpeningView(viewToUse, viewIsNew);
	}

	/**
	 * Create a new view with the specified files or add data to an existing view
	 * @param fileList - the files to open in the view
	 * @param mergeIfMultiple - identifies whether to merge multiple files into one dataset or to keep them separate
	 * @param viewToUse - either null to create a new view or an existing view to add to
	 */
	public void createView (List<File> fileList, boolean mergeIfMultiple, DataFileView viewToUse) {
		// Wraps each File in a DataFile in list order and starts a background load with no
		// completion callback.
		if (fileList == null || fileList.size() == 0)
			return;
		
		DataFile[] files = new DataFile[fileList.size ()];
		int index = 0;
		for (File f: fileList) {
			files[index ++] = new DataFile (f);
		}

		createView (files, mergeIfMultiple, viewToUse, null);
	}

	/**
	 * Create a new view with the input DataFile objects or add data to an existing view
	 * @param files
	 * @param mergeIfMultiple
	 * @param viewToUse
	 */
	public void createView (DataFile[] files, boolean mergeIfMultiple, DataFileView viewToUse, Consumer<DataFileView> postLoadAction) {
		// A null array does nothing. An empty array still creates a view and starts a worker,
		// which loads nothing, so nothing is shown.
		if (files == null)
			return;
		
		boolean viewIsNew = false;
		if (viewToUse == null) {
			// The view is made here, on the event thread, so the worker does not make one.
			// viewIsNew is set on the tracker separately before execute, because the constructor
			// does not take it.
			viewToUse = createDataFileViewOnEdt();
	    	viewIsNew = true;
		}
    	StdfReadProgressTracker sw = new StdfReadProgressTracker (files, mergeIfMultiple, viewToUse, postLoadAction);
    	sw.viewIsNew = viewIsNew;

    	// The dialog follows the worker's property changes, so it is attached before execute
    	// starts the background thread.
    	ProgressDialog progressDialog = new ProgressDialog(frame, "Loading files");
    	progressDialog.setupPropertyChangeListener(sw);

    	// Returns at once; the result arrives in done on the event thread.
    	sw.execute();
    }

	/**
	 * Create a new instance of DataFileView, ensuring the creation occurs on the
	 * event dispatch thread.
	 */
	private DataFileView createDataFileViewOnEdt () {
		// On the event thread the view is built directly, because invokeAndWait throws when called
		// from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			return new DataFileView();
		}
		// A one-element array lets the anonymous Runnable hand the new view back, since it cannot
		// assign a local variable.
		final DataFileView[] viewHolder = new DataFileView[1];
		try  {
			SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						viewHolder[0] = new DataFileView ();
					}
				});
		}
		catch (Exception e)  {
			throw new RuntimeException(e);
		}
		return viewHolder[0];
	}

    /**
     * Create a menu item from an action and add it to the menu
     * @param newAction
     * @param menu
     * @param accelerator
     * @param toolbar
     * @return an array of the action, menu item, toolbar item
     */
    private Object[] addMenuAction (Action newAction, JMenu menu, KeyStroke accelerator, JToolBar toolbar) {
    	// Always three slots: the action, the menu item or null, and the toolbar button or null. A
    	// null action leaves both item slots null.
    	Object[] items = new Object[3];
    	JMenuItem newMenuItem;
    	items[0] = newAction;
    	if (newAction != null) {
			if (menu != null) {
				newMenuItem = menu.add(newAction);
				if (accelerator != null) {
					newMenuItem.setAccelerator (accelerator);
				}
				items[1] = newMenuItem;
			}
			if (toolbar != null) {
				items[2] = toolbar.add(newAction);					
			}
		}  	
    	return items;
    }

    /**
     * Create the File menu
     */
    private void makeFileMenu () {
    	JMenu fileMenu = new JMenu ("File");
    	menuBar.add(fileMenu);
    	Action action;

    	try {
			try {
				// Open
				action = OpenAction.getOpenAction("Open");

				// Added to both the menu and the toolbar, with Ctrl+O on the menu item.
				fileOpen = fileMenu.add(action);
				toolbar.add(action);
				fileOpen.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
			}
			catch  (Throwable t) {
				t.printStackTrace();
        		logger.warning(StringUtils.getStackTraceString(t));
			}

			// Open recent
			try {
				Object[] menuItems = addMenuAction (new OpenRecentFilesAction (), fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK), toolbar);
				// addMenuAction always returns three slots and a menu is passed here, so fileOpen
				// is replaced by the Open Recent item, which doDefaultStartupAction later clicks.
				if (menuItems != null && menuItems.length >= 2) {
					fileOpen = (JMenuItem) menuItems [1];
				}
			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			// Each action has its own try, so a constructor failure drops only that item and is
			// logged.
			try { addMenuAction (new FtMergeAction (), fileMenu, null, null); }
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try { addMenuAction (new MergeStdfsAction (), fileMenu, null, null); }
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try { addMenuAction (new AppendStdfsAction (), fileMenu, null, null); }
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try { addMenuAction (new RecreateSummariesAction (), fileMenu, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK), null); }
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try {
				// Close
				JMenuItem close = new JMenuItem ("Close",KeyEvent.VK_C);
				// Ctrl+F4 closes the current view through closeCurrentFile.
				close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.CTRL_MASK));
					fileMenu.add(close);
				close.addActionListener(new ActionListener ()
				{
					public void actionPerformed(ActionEvent e) {
						closeCurrentFile();
				    	System.gc();
					}

				});

			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}
	    	
			try {
				// save
				SaveAction saveAs = null;
					// The icon is loaded through FileUtils; one action object serves both the menu
					// item and the toolbar button.
					saveAs = new SaveAction (this, FileUtils.getIcon ("spry/ui/save_16_h.gif"));
				if (saveAs != null) {
					JMenuItem saveItem = fileMenu.add(saveAs);
					saveItem.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
					toolbar.add(saveAs);
				}
			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try {
				// export
				FileController fileController = new FileController ();
				// ExportMenu supplies its own items; FileController is attached as its action
				// listener.
				JMenu export = new ExportMenu();
				fileMenu.add(export);
				export.addActionListener(fileController);
			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try {
				// print
				JMenuItem print = new JMenuItem ("Print",KeyEvent.VK_P);
				print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK));
				fileMenu.add(print);
				print.addActionListener(new ActionListener ()
				{
					public void actionPerformed(ActionEvent e) {
						// Prints only the selected component of the current view; nothing happens
						// when there is no view or no selection.
						DataFileView view = getCurrentView();
						if (view == null || view.getSelectedView() == null) {
							return;
						}
						PrintUtilities.printComponent(view.getSelectedView());
					}

				});

			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}

			try {
				// Exit
				JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_E);
				exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
				fileMenu.add(exit);
				exit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Ends the JVM immediately with status 0.
						System.exit(0);
					}
				});

			}
			catch  (Throwable t) {
				t.printStackTrace();
				logger.warning(StringUtils.getStackTraceString(t));
			}
		}
		catch  (Throwable t) {
			t.printStackTrace();
			logger.warning(StringUtils.getStackTraceString(t));
		}

	}

    /**
     * Create the Advanced menu
     */
    private void makeAdvancedMenu () {
    	JMenu aMenu = new JMenu ("Advanced");
    	menuBar.add(aMenu);

    	// Converters into STDF. Each FileSuffixConverterAction takes a file suffix, a label and a
    	// boolean flag that is passed on unchanged.
    	Action stdfFromCsv = new StdfFromCsvAction ();
    	aMenu.add(stdfFromCsv);

    	Action stdfFromAtdf = new FileSuffixConverterAction ("atdf", "ASCII Text Data Format file", false);
    	aMenu.add(stdfFromAtdf);

    	Action stdfFromTdtf = new FileSuffixConverterAction ("tdtf", "Tester Data Text Format file", false);
    	aMenu.add(stdfFromTdtf);

		Action stdfFromJson = new StdfFromJsonAction ();
		aMenu.add(stdfFromJson);

		Action stdfFromWat = new FileSuffixConverterAction ("wat", "Foundry WAT file", true);
    	aMenu.add(stdfFromWat);

    	Action stdfFromDta = new FileSuffixConverterAction ("dta", "Tesec DTA file", true);
    	aMenu.add(stdfFromDta);

    	try {
			// An optional open action is looked up by class name. If the class is absent or cannot
			// be built or cast, the Throwable is ignored and the menu goes without it.
			Class<?> cl = Class.forName("spry.ext.tdkinvensense.WafFileOpenAction");
			OpenAction oa = (OpenAction) cl.newInstance();
			aMenu.add(oa);
		}
		catch (Throwable e) {
			// optional extension not available
		}
    }

    /**
     * Create and add a menu for charts to the main menu
     */
    private void makeChartMenu () {
    	JMenu chartMenu = new JMenu ("Charts");
    	// Chart names are read once, while the menu is built; with none, the menu is never added
    	// to the bar.
    	Set<String> chartNames = CreateChartAction.getSupportedChartNames();
    	if (chartNames == null || chartNames.isEmpty()) {
    		return;
		}

		menuBar.add(chartMenu);
		chartMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Rebuilt on each opening: entries appear only while some view is open, and names
				// with no action are skipped.
				chartMenu.removeAll();
				DataFileView currentView = getInstance().getCurrentView();
				if (currentView == null || chartNames == null) {
					return;
				}
				for (String chartName: chartNames) {
					Action chartAction = CreateChartAction.getChartAction(chartName);
					if (chartAction != null) {
						chartMenu.add(chartAction);
					}
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {}
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
    }

    /**
     * Create the Window menu
     */
    private void makeWindowMenu () {
    	JMenu windowMenu = new JMenu ("Window");
    	menuBar.add(windowMenu);

    	windowMenu.addMenuListener(new MenuListener () {
			public void menuSelected(MenuEvent e) {
				// Rebuilt on every opening, so the list matches frameViews at that moment:
				// Messages first, then one item per view frame titled from that frame, in HashMap
				// order.
				windowMenu.removeAll();

				JMenuItem messagesWindow = new JMenuItem ("Messages");
				windowMenu.add(messagesWindow);
				messagesWindow.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (messagePane != null) {
							// Scrolls the log to its end by moving the caret to the document
							// length, then gives it focus.
							messagePane.setCaretPosition(messagePane.getDocument().getLength());
							messagePane.requestFocusInWindow();
						}
					}
				});

				for (final JFrame view: frameViews.keySet()) {
					// Copied to a final local so each listener raises its own window. The view is
					// looked up on click, so if the frame was removed in the meantime the lookup
					// gives null and getCurrentView falls back to another view.
					final JFrame viewFrame = view;

					JMenuItem nextWindow = new JMenuItem (view.getTitle());
					windowMenu.add(nextWindow);
					nextWindow.addActionListener(new ActionListener () {
						public void actionPerformed(ActionEvent e) {
							DataFileView selectedView = frameViews.get(viewFrame);
							setCurrentView(selectedView);
							viewFrame.setVisible(true);
		                    viewFrame.toFront();
		                    viewFrame.requestFocus();
						}
					});
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
    }
    
    /**
     * Create the Edit menu
     */
    private void makeEditMenu () {
    	JMenu editMenu = new JMenu ("Edit");
    	menuBar.add(editMenu);
    	
		final JMenu createRecord;
		// The Create Record submenu exists only when the properties name a class for
		// CreateRecordAction; otherwise createRecord stays null, and every later use checks for
		// that.
		Class<?> createClass = ComponentClassHelper.getPropClass(props, "CreateRecordAction");
		if (createClass != null) {
			createRecord = new JMenu ("Create Record...");
			editMenu.add(createRecord);
		}
		else {
			createRecord = null;
		}
		
    	final JMenuItem searchData = new JMenuItem ("Find...");	
		searchData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK));
		editMenu.add(searchData);
		
    	// One TransferActionListener serves Cut, Copy and Paste, and each item's action command is
    	// set to the name of the matching TransferHandler action.
    	ActionListener actionListener = new TransferActionListener();
		final JMenuItem cutData = new JMenuItem ("Cut");
		cutData.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
		cutData.addActionListener(actionListener);
		cutData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
		cutData.setMnemonic(KeyEvent.VK_X);
		editMenu.add(cutData);
		
		final JMenuItem copyData = new JMenuItem ("Copy");
		copyData.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
		copyData.addActionListener(actionListener);
		copyData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
		copyData.setMnemonic(KeyEvent.VK_C);
		editMenu.add(copyData);

		final JMenuItem pasteData = editMenu.add(new JMenuItem ("Paste"));
		pasteData.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
		pasteData.addActionListener(actionListener);
		pasteData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		pasteData.setMnemonic(KeyEvent.VK_P);
		editMenu.add(pasteData);

		// Enabled states are recomputed each time the menu opens, all based on whether a current
		// data store exists.
		editMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				if (createRecord != null) {
					createRecord.setEnabled(QuickEditApp.this.getCurrentDataStore() != null);
				}
				searchData.setEnabled(QuickEditApp.this.getCurrentDataStore() != null);
				cutData.setEnabled(QuickEditApp.this.getCurrentDataStore() != null);
				copyData.setEnabled(QuickEditApp.this.getCurrentDataStore() != null);
				pasteData.setEnabled(QuickEditApp.this.getCurrentDataStore() != null);
			}

			@Override
			public void menuDeselected(MenuEvent e) {}

			@Override
			public void menuCanceled(MenuEvent e) {}
		});

		if (createRecord != null) {
			createRecord.addMenuListener(new MenuListener() {
				@Override
				public void menuSelected(MenuEvent e) {
					// Cleared and rebuilt on each opening. Record types are copied from the
					// registry and sorted by their natural order, and only user-creatable ones get
					// an item.
					createRecord.removeAll();

					// collect and sort the known record types
					Iterator<DataRecordType> typeIter = DataRecordTypeList.getInstance().getTypes();
					ArrayList<DataRecordType> types = new ArrayList<> ();
					while (typeIter.hasNext()) {
						types.add(typeIter.next());
					}
					Collections.sort(types);
					Class<?>[] createConstructorArgs = new Class[]{DataRecordType.class};
					for (int index = 0; index < types.size(); index ++) {
						DataRecordType recordType = types.get(index);
						if (!recordType.isUserCreatable()) {
							continue;
						}
						// Each action is bound to the view that is current when the menu opens;
						// switching views later takes effect only when the menu is opened again.
						CreateRecordAction createAction = new CreateRecordAction (recordType, QuickEditApp.getInstance().getCurrentView());
						createRecord.add(createAction);
					}
				}
				@Override
				public void menuCanceled(MenuEvent e) {
				}
				@Override
				public void menuDeselected(MenuEvent e) {
				}
			});
		}

		// Find acts on the current view and does nothing when none is open.
		searchData.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DataFileView view = QuickEditApp.this.getCurrentView();
					if (view != null) {
						view.find();
					}
				}
			});
    }
    
    private void makeHelpMenu () {
        JMenu helpMenu = new JMenu ("Help");
        menuBar.add(helpMenu);

		// Opens the user guide in the system browser; any failure, such as missing desktop
		// support, is ignored.
		final Action contentsAction = new AbstractAction ("QuickEdit Help") {
			/**
			 * default serial version id
			 */
			static final long serialVersionUID = 1L;

			public void actionPerformed (ActionEvent e) {
				// open the user guide browser here
				String helpUrl = "https://www.vendor.example/QLC_user_guide.pdf";
				try {
					Desktop.getDesktop().browse(new URI (helpUrl));
				}
				catch (Exception e1) {
					// no op
				}
			}
		};
		JMenuItem contents = new JMenuItem (contentsAction);
		helpMenu.add(contents);
		helpMenu.addSeparator();
		
		JMenuItem registerLicense = new JMenuItem ("Register QuickEdit License");
		// The register tool gets the base name, the title property and the same validation
		// function that main's license check uses.
		registerLicense.addActionListener(new LicenseRegisterTool (props.getProperty("base"), props.getProperty("QuickEdit"), validationCall));

		helpMenu.add(registerLicense);
		helpMenu.addSeparator();
        JMenuItem about = new JMenuItem ("About QuickEdit");
		helpMenu.add(about);

		about.addActionListener(new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
				// The text is rebuilt on each click from JVM and OS system properties, the version
				// resource, the build date and the installed license.
				String vmImpVersion = System.getProperty("java.vm.version");
				String vmVersion = System.getProperty("java.vm.specification.version");
				String osVersion = System.getProperty("os.name");
				String title = props.getProperty("QuickEdit");

				BigInteger num = LicenseChecker.findSerialNumber(props.getProperty("base"));

		    	String lineSep = System.getProperty("line.separator");

		    	// About window
		    	StringBuffer aboutText = new StringBuffer();
				aboutText.append(title);
				aboutText.append(" version ");
				aboutText.append(getVersion());
				aboutText.append(lineSep);
				aboutText.append("Copyright Acme Software Inc, 2005-2026");
				aboutText.append(lineSep);
				aboutText.append("Built ");
				aboutText.append(getBuildDate());
				aboutText.append(lineSep);
				aboutText.append("Java VM version ");
				aboutText.append(vmVersion);
				aboutText.append(" (").append(vmImpVersion).append(")");
				aboutText.append(lineSep);

				aboutText.append("License ").append(num);
				// The serial number is looked up again on each click; the expiry clause is added
				// only when LicenseChecker returns a date.
				final Date expiration = LicenseChecker.getExpiration(num);
				aboutText.append((expiration == null ? "" : " expires on " + StringUtils.dateOnly.format(expiration)));
				aboutText.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
				aboutText.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n"
						+ "All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n"
						+ "See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n"
						+ "See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n"
						+ "PDF Technology by Qoppa Software, LLC www.qoppa.com\n"
						+ "See http://commons.apache.org/ for information about the Apache Commons project\n"
						+ "The Google Guava libary is used under the Apache license. \n"
						+ "See https://code.google.com/p/guava-libraries/source/checkout for source information\n"
						+ "See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n"
						+ "published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n"
						+ "Custom modifications to certain JFreeChart classes are published at https://git.example/jfreechart-quickeditmods\n");
		    	JOptionPane.showMessageDialog(frame, aboutText.toString());
		    }});
    }
    
   
    /**
     * Return the application version
     */
    public String getVersion() {
    	// Reads the version from a classpath resource in this class's package.
    	return VersionFile.getVersion(getClass(), "/spry/ui/QuickEditApp.version");
    }

    public String getBuildDate () {
    	if (buildDate == null) {
	    	// Relative names resolve against the working directory, so the candidate jars are
	    	// tried there first in a fixed order, then a lib folder beside that directory's
	    	// parent.
	    	File currentDir = new File(System.getProperty("user.dir"));
	    	
	    	File jar = new File ("quickEdit.jar");
	    	if (!jar.exists ()) {
		    	jar = new File ("quickEditPro.jar");
			}
	    	if (!jar.exists ()) {
		    	jar = new File ("quickEditBasic.jar");
			}
	    	if (!jar.exists()) {
				jar = new File (new File (currentDir.getParentFile(), "lib"), "QuickEdit.jar");
			}
	    	if (jar.exists ()) {
	    		// The jar's last-modified time is used as the build time, formatted as day,
	    		// abbreviated month, year and a 24-hour time.
	    		Date bd = new Date (jar.lastModified());
	    		DateFormat df = new SimpleDateFormat ("dd-MMM-yyyy HH:mm:ss");
	    		buildDate = df.format(bd);
			}
		}
    	
    	// Only a found jar fills the cache, so a missing jar is searched for again on every call.
    	if (buildDate == null) {
    		return "Unknown";
		}
    	return buildDate;
    }

    /**
     * Return the frame
     * @return frame for the application
     */
	public JFrame getFrame() {
		return frame;
	}
	
	public static Properties getProperties () {
		return props;
	}

	private class SaveAction extends AbstractAction  {
		/**
		 * Null until a stored SaveDirectory preference names an existing folder that FileUtils
		 * does not flag as risky.
		 */
		private File lastDirectory = null;
		private Preferences prefs = null;
		private QuickEditApp app;
	    private static final long serialVersionUID = 1L;
		
		public SaveAction (QuickEditApp application, ImageIcon icon) {
			super ("Save As", icon);
			app = application;
			// Per-user preferences, keyed by this class's package.
			prefs = Preferences.userNodeForPackage(SaveAction.class);
		}

		public void actionPerformed(ActionEvent arg0)  {
			try	{
				// Each getCurrentDataStore call resolves the current view again. These checks
				// require that a store exists and permits saving; on refusal, the reason written
				// into messageBuffer is shown.
				if (app.getCurrentDataStore () == null) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), "There is no current data store to save", "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}

				StringBuffer messageBuffer = new StringBuffer ();
				if (!app.getCurrentDataStore ().isSaveAllowed(messageBuffer)) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), messageBuffer.toString(), "Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}

				DataFileView view = QuickEditApp.this.getCurrentView();
				int saveOption;
				DataStore store = view.getDataStore();
				// One save dialog per data file in the current store, so a view holding three
				// files asks three times; cancelling one dialog skips only that file.
				for (int i = 0; i < store.getDataFileCount(); i ++) {
					JFileChooser chooser = SafeFileChooser.create ();
					chooser.setMultiSelectionEnabled(false);
					
					if (lastDirectory == null) {
						// An empty SaveDirectory preference leaves lastDirectory null.
						String dirName = (prefs == null ? System.getProperty("user.home") : prefs.get("SaveDirectory", ""));
						if (!dirName.equals("")) {
							lastDirectory = new File(dirName);
							if (FileUtils.isRiskyWindowsChooserPath(lastDirectory) || !lastDirectory.exists()) {
								lastDirectory = null;
							} 
						}
					}

					DataFile df = store.getDataFile(i);

					SafeFileChooser.setCurrentDirectory (chooser, lastDirectory);

					File sourceFile = df.getSourceFile();
					// Proposes copy_ plus the source name in the source's folder; for
					// /data/lot1.stdf the proposal is /data/copy_lot1.stdf.
					File newFile = new File(sourceFile.getParentFile(), "copy_" + sourceFile.getName());
					chooser.setSelectedFile(newFile);
					saveOption = chooser.showSaveDialog(null);
					if (saveOption == JFileChooser.APPROVE_OPTION) {
						File saveFile = (File) chooser.getSelectedFile();
						
						OutputStream output = null;
						try {
					        // The buffered stream opens first and is wrapped in gzip when
					        // FileUtils reports the chosen file as gzipped, so closing the outer
					        // stream in finally flushes and closes both layers.
					        output = new BufferedOutputStream (new FileOutputStream(saveFile));
					        if (FileUtils.isGzipped(saveFile)) {
					        	output = new GZIPOutputStream(output);
							}
					        
					        // handle audit records
							if (QuickEditApp.getInstance().auditWriter != null && app.getCurrentDataStore () instanceof StdfDataStore) {
								StdfDataStore ds = (StdfDataStore) app.getCurrentDataStore ();
								// Built from the view's edited records and inserted at position 1
								// of the store before writing; nothing is inserted when the writer
								// returns null.
								ATR auditAtr = QuickEditApp.this.auditWriter.createAuditRecord(view.getEditedRecords());
								if (auditAtr != null) {
									ds.insertRecord(auditAtr, 1);
								}
							}

					        // Called with this pass's DataFile, once for each chosen output file.
					        app.getCurrentDataStore ().save (output, df);
						} finally {
							if (output != null) {
								output.close();
							}
						}

						logger.info("Finished saving " + saveFile.getAbsolutePath());
					}
				}

			}
			catch (IOException ioe) {
				// I/O errors go to a dialog and to standard output; other exceptions go to the
				// shared exception handler.
				StringBuffer message = new StringBuffer ("Error saving file: ");
				message.append(ioe.getMessage());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
			}
			catch (Exception e)  {
				ExceptionHandlerManager.getInstance().handleException(e);
			}
		}
	    public boolean isEnabled ()  {
	    	// Overrides the enabled flag, so the action always reports itself enabled even when no
	    	// file is open; actionPerformed covers that case with an error dialog.
	    	return true;
	    }
	}

	private void doDefaultStartupAction () {
		if (fileOpen != null) {
			// Deferred with invokeLater, so the click runs on the event thread after the current
			// startup work finishes.
			SwingUtilities.invokeLater(fileOpen::doClick);
		}
	}

	/** read the file list, assuming each non-null line is a file name */
	protected void readFileList (String fileName)  {
		try {
			File listFile = new File(fileName);
			if (!listFile.exists())  {
				Logger.getLogger("spry.reader.stdf").warning("File list file " + listFile.getCanonicalPath() + " does not exist.");
				return;
			}
			
			// Every line read, blank lines included, becomes a DataFile; a blank line yields a
			// path that does not exist, and the loader skips it.
			LineNumberReader reader = new LineNumberReader (new FileReader (listFile));
			boolean moreData = true;
			ArrayList<String> fileList = new ArrayList<>();
			while (moreData) {
				String nextLine = reader.readLine ();
				if (nextLine == null) {
					moreData = false;
					continue;
				}
				fileList.add(nextLine);
			}
			reader.close();
			
			DataFile[] files = new DataFile[fileList.size()];
			int index = 0;
			for (String name : fileList) {
				files[index ++] = new DataFile (new File (name));
			}

			// The merge choice comes from the Merge Simultaneously Opened Files option; a new view
			// is created and no callback is attached.
			createView (files, (NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE), null, null);
		}
		catch (Exception e) {
			// A failure while reading the list is printed only, and no view is created.
			e.printStackTrace();
		}
	}

	/**
	 * Invoked when a window has been opened.
	 */
	public void windowOpened(WindowEvent e) {}

	/**
	 * Invoked when a window is in the process of being closed.
	 */
	public void windowClosing(WindowEvent e) {}

	/**
	 * Invoked when a window has been closed.
	 */
	public void windowClosed(WindowEvent e) {
		if (frameViews != null) {
			// Closes each open view while iterating over a copy of the values, so the loop does
			// not depend on frameViews staying unchanged as views close; the map is then emptied
			// and the current view cleared.
			for (DataFileView view: new ArrayList<DataFileView>(frameViews.values())) {
				view.close();
			}
			frameViews.clear();
			currentView = null;
		}
	}

	/**
	 * Invoked when a window is iconified.
	 */
	public void windowIconified(WindowEvent e) {}
	
	/**
	 * Invoked when a window is de-iconified.
	 */
	public void windowDeiconified(WindowEvent e) {}
	
	/**
	 * Invoked when a window is activated.
	 */
	public void windowActivated(WindowEvent e) {}

    /**
     * Invoked when a window is de-activated.
     */
	public void windowDeactivated(WindowEvent e) {}
	
	private static Set<Long> getAppKeys () {
		// Returns null when the base property names no registered key set.
		String base = props.getProperty("base");
		return keys.get(base);
	}

	public static void launchWithFiles (DataFile[] files, Consumer<DataFileView> launchAction) {
		// Makes sure the main window exists and is visible before loading, then logs each file's
		// path.
		QuickEditApp view = getInstance();
		view.show();

		if (files != null) {
			for (DataFile df: files) {
				if (df != null) {
					logger.info("Load into QuickEdit " + df.getSourceFile().getAbsolutePath());
				}
			}
		}

		// A null or empty array opens nothing; otherwise a new view is created using the merge
		// option, and launchAction runs after loading.
		if (files != null && (files.length > 0)) {
			view.createView (files, (NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE), null, launchAction);
		}
	}

	public static void launchWithFiles (DataFile[] files, Consumer<DataFileView> launchAction, PartFilter pf, TestFilter tf) {
		QuickEditApp view = getInstance();
		view.show();

		// Synchronized on the application object, so concurrent callers start their loads one at a
		// time.
		synchronized (view) {
			if (files != null && (files.length > 0)) {
				view.createView(files, (NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") == Boolean.TRUE), null, launchAction);
			}
		}
	}

	public static void launchWithFiles (String[] args, int firstIndex, Consumer<DataFileView> launchAction, PartFilter pf, TestFilter tf) {
		// Every argument from firstIndex on is taken as a file, and null or empty arguments leave
		// null slots that the loader skips; for args {"-chart", "bin", "a.stdf"} with firstIndex
		// 2, the array holds one DataFile.
		DataFile[] files = new DataFile[args.length - firstIndex];
		int fileIndex = 0;
		while (firstIndex < args.length) {
			if ((args[firstIndex] != null) && !args[firstIndex].isEmpty()) {
				files[fileIndex] = new DataFile(new File(args[firstIndex]));
			}
			firstIndex ++;
			fileIndex ++;
		}

		launchWithFiles (files, launchAction);
	}
	
    // app entry point
    public static void main (String[] args) {
 
        try {
			// The license is checked before any reader or window is created: the serial number
			// found for the base name is tested against the application keys and the blacklist.
			String appBase = props.getProperty("base");
			BigInteger serialNumber = LicenseChecker.findSerialNumber(appBase);
	   		
			if (LicenseChecker.VerifyValidSerialNumber(serialNumber, getAppKeys(), blackListKeys, apiKey)) {
				// initialize the reader factory
				DataFileReaderFactory.getInstance();
				
				QuickEditApp view = getInstance();
				view.show();

				// Arguments are scanned left to right. -list reads a file of names, -chart sets a
				// chart to open after loading, and the first other argument starts the file list,
				// which takes the rest of args.
				int argsIndex = 0;
				Consumer<DataFileView> launchAction = null;
				while (argsIndex < args.length) {
					if (args[argsIndex].equals("-list")) {
						// A trailing -list with no name is ignored; for {"-list", "files.txt"} the
						// list is read and argsIndex ends at 2.
						if (++ argsIndex < args.length) {
					    	view.readFileList (args[argsIndex ++]);
						}
						continue;
					}
					if (args[argsIndex].equals("-chart")) {
						// For {"-chart", "bin", "a.stdf"}, startingChart is bin, argsIndex moves
						// to 2, and the files start there. -chart must come before the files,
						// because the file list takes everything after it.
						if (args.length > (argsIndex + 1)) {
							String startingChart = args[++ argsIndex];
							System.out.println("chart name is " + startingChart);
					    	launchAction = dataFileView -> {
								CreateChartAction chartAction = CreateChartAction.getChartAction(startingChart);
								if (chartAction != null) {
									chartAction.actionPerformed(null);
								}
								else {
									System.out.println("Chart action is null");
								}
							};
						}
						argsIndex ++;
						continue;
					}
					launchWithFiles (args, argsIndex, launchAction, null, null);
					argsIndex = args.length;
				}
	
				// with no arguments, run the default startup action
				if (argsIndex == 0) {
					view.doDefaultStartupAction ();
				}
			}
			else {
				// Without a valid license the user is told so and offered registration; a
				// successful registration shows the window but does not process command-line
				// files.
				JOptionPane.showMessageDialog(null, "You do not have a valid QuickEdit license installed.");

				final LicenseRegisterTool lrt = new LicenseRegisterTool (appBase, props.getProperty("QuickEdit"), validationCall);
				if (lrt.performRegisterLicense()) {
					QuickEditApp view = getInstance();
					view.show();
				}
			}
        }
        catch (Throwable e) {
        	// Any failure during startup is printed, and main then returns.
        	e.printStackTrace();
        }
    }
	
}

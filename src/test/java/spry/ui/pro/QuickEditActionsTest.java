package spry.ui.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spry.TestSupport.find;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.model.part.PartInsertion;
import spry.model.RecordBasedDataStore;
import spry.output.TDTFStreamer;
import spry.reader.stdf.MIR;
import spry.reader.stdf.ATR;
import spry.reader.stdf.RDR;
import spry.stdf.PTRResult;
import spry.ui.DataFileView;
import spry.ui.LotSummaryPanel;
import spry.ui.QuickEditApp;
import spry.ui.view.NewModelView;

/** Menu actions of QuickEdit (Edit > Create Record, File > Merge/Append/FT merge/Recreate Summaries, Advanced conversions), driven in the running app. */
@Timeout(60)
class QuickEditActionsTest {
	/**
	 * Absolute, so the paths typed into file choosers and the files the tests read back do not
	 * depend on any current directory.
	 */
	static final File DIR = new File("target/quickedit-actions-test").getAbsoluteFile();

	/**
	 * One app instance serves every test in this class, so each test must leave it with no dialog
	 * showing and no file open (see closeViews).
	 */
	@BeforeAll
	static void startApp() throws Exception {
		DIR.mkdirs();
		TestSupport.startQuickEdit();
	}

	@AfterEach
	void closeViews() throws Exception {
		// Disposes the dialogs a failed test left showing, then closes every open file, so the
		// next test starts with no current view.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
			// The bound of 20 ends the loop even if a close leaves the current view in place.
			for (int i = 0; i < 20 && QuickEditApp.getInstance().getCurrentView() != null; i++) {
				QuickEditApp.getInstance().closeCurrentFile();
			}
		});
	}

	@Test
	void createRecordsAuditedOnSave() throws Exception {
		DataFileView v = open(stdf("create.stdf", true));
		// "PTR " keeps its space: menuItem matches by prefix, and the space stops other item names
		// that begin with PTR from matching.
		click("Edit", "Create Record...", "PTR ");
		Window form = dialog("Create new PTR");
		onEdt(() -> {
			setField(form, "test_num", "abc");
			return null;
		});
		press(form, "Create");
		// An illegal test_num is refused with a message, and the form stays open for correction.
		assertTrue(message().contains("abc is not a legal value for test_num"));
		assertTrue(form.isShowing());
		onEdt(() -> {
			setField(form, "test_num", "200");
			setField(form, "head_num", "1");
			setField(form, "site_num", "1");
			setField(form, "test_flg", "0x80");
			setField(form, "parm_flg", "0x04");
			setField(form, "result", "3.5");
			setField(form, "test_txt", "NEWTEST");
			return null;
		});
		press(form, "Create");
		click("Edit", "Create Record...", "DTR ");
		Window dtr = dialog("Create new DTR");
		onEdt(() -> {
			setField(dtr, "text_dat", "operator note");
			return null;
		});
		press(dtr, "Create");
		click("Edit", "Create Record...", "RDR ");
		Window rdrForm = dialog("Create new RDR");
		onEdt(() -> {
			setField(rdrForm, "num_bins", "2");
			return null;
		});
		// Pressing this builds one rtst_bin field per num_bins, so rtst_bin:0 and rtst_bin:1 exist
		// only after it.
		press(rdrForm, "Update rtst_bin");
		onEdt(() -> {
			setField(rdrForm, "rtst_bin:0", "2");
			setField(rdrForm, "rtst_bin:1", "5");
			return null;
		});
		press(rdrForm, "Create");

		JTable ptr = table(v, "(PTR)");
		// The file's three PTRs have test_num 100, and the created one comes after them.
		assertEquals(List.of(100, 100, 100, 200), column(ptr, "test_num").stream().map(o -> Integer.valueOf(o.toString())).toList());
		assertEquals(List.of("operator note"), column(table(v, "(DTR)"), "text_dat"));

		File saved = new File(DIR, "created.stdf");
		saved.delete();
		click("File", "Save As");
		choose(saved);
		// A non-empty file may still be being written; the pause gives the save time to finish
		// before the file is loaded.
		waitFor(() -> saved.length() > 0);
		Thread.sleep(300);
		RecordBasedDataStore ds = TestSupport.load(saved);
		PTRResult created = null;
		RDR rdr = null;
		for (int i = 0; i < ds.getRecordCount(); i++) {
			if (ds.getRecord(i) instanceof PTRResult && ((PTRResult) ds.getRecord(i)).getTest_num() == 200) {
				created = (PTRResult) ds.getRecord(i);
			}
			// Keeps the last RDR in the file.
			rdr = ds.getRecord(i) instanceof RDR ? (RDR) ds.getRecord(i) : rdr;
		}
		assertNotNull(created);
		assertEquals(0x80, created.getTest_flg());
		assertEquals(0x04, created.getParm_flg());
		assertEquals(3.5f, created.getResultValue());
		assertEquals(1, count(ds, "DTR"));
		assertEquals(List.of(2, 5), Arrays.stream(rdr.getRtst_bin()).boxed().toList());
		// Record 1 is the audit ATR, and its command line names the created record type.
		assertTrue(((ATR) ds.getRecord(1)).getCmd_line().contains("PTR"));
		List<String> types = new ArrayList<>();
		for (int i = 0; i < ds.getRecordCount(); i++) {
			types.add(ds.getRecord(i).getRecordType());
		}
		// The created RDR sits right after the MIR, and the DTR sits just before the closing MRR.
		assertEquals(types.indexOf("MIR") + 1, types.indexOf("RDR"));
		assertEquals(List.of("DTR", "MRR"), types.subList(types.size() - 2, types.size()));
		assertEquals("PRR", types.get(created.getRecordNumber()), "the created PTR ends its part");
		assertEquals(1, created.getHead_num());
		assertEquals(1, created.getSite_num());
		// the inserts and the audit record rebuilt the store: its lot is there once
		assertEquals("3", onEdt(() -> {
			LotSummaryPanel summary = (LotSummaryPanel) v.getViewFactory().getMember("File Summary");
			// Rebuilt from the current store, so the summary counts the store after the inserts,
			// not what it showed when the file opened.
			summary.recreateModel(v.getDataStore());
			// The row whose first cell is "Tested" has its count in column 1.
			return summary.getTables().stream().filter(t -> "Tested".equals(t.getValueAt(0, 0))).findFirst().get().getValueAt(0, 1);
		}).toString());
	}

	@Test
	void actionsOnTheCurrentDataSaySoWithoutData() throws Exception {
		// Runs with no file open (see closeViews), so each action on the current data must report
		// that there is none.
		click("File", "Append STDFs");
		assertTrue(message().startsWith("Open an STDF file first"));
		click("File", "Recreate Summaries");
		assertEquals("There is no current data to recreate summaries for", message());
		assertTrue(!onEdt(() -> menuItem("Edit", "Create Record...").isEnabled()));
	}

	@Test
	void mergeTwoFilesIntoOneWindow() throws Exception {
		File a = stdf("m1.stdf", true), b = stdf("m2.stdf", true);
		// Taken before the click, so newView can tell the merged window from the previous current
		// view.
		DataFileView before = view();
		click("File", "Merge STDFs");
		choose(a, b);
		DataFileView v = newView(before);
		// Three parts per file: 6 parts in one window.
		assertEquals(6, table(v, "(PRR)").getRowCount());
	}

	@Test
	void appendFileToOpenWindow() throws Exception {
		DataFileView v = open(stdf("ap1.stdf", true));
		assertEquals(3, table(v, "(PRR)").getRowCount());
		click("File", "Append STDFs");
		choose(stdf("ap2.stdf", false));
		// Appending runs in the background, so this waits until the same window holds both files'
		// 6 parts.
		waitFor(() -> v.getDataStore() != null && v.getDataStore().getPartResultHolder().getParts().size() == 6);
		assertEquals(v, view());
		assertEquals(6, table(v, "(PRR)").getRowCount());
	}

	@Test
	void recreateSummariesAfterEdit() throws Exception {
		// Written without summaries, so the HBR table starts empty and any row in it comes from
		// Recreate Summaries.
		DataFileView v = open(stdf("sum.stdf", false));
		assertEquals(0, table(v, "(HBR)").getRowCount());
		onEdt(() -> {
			JTable prr = table(v, "(PRR)");
			// The first PRR's hard bin becomes 7, so the rebuilt HBR must hold bin 7.
			prr.setValueAt("7", 0, prr.getColumnModel().getColumnIndex("hard_bin"));
			return null;
		});
		click("File", "Recreate Summaries");
		waitFor(() -> table(v, "(HBR)").getRowCount() > 0);
		JTable hbr = table(v, "(HBR)");
		assertTrue(column(hbr, "hbin_num").stream().map(Object::toString).toList().contains("7"), column(hbr, "hbin_num").toString());
	}

	@Test
	void ftMergeOfFileAndItsRetest() throws Exception {
		File first = stdf("ft1.stdf", true);
		// Record 1 is the retest's MIR; it gets a start time of its own so it differs from the
		// first file.
		DataRecord[] retest = TestSupport.records(false);
		((MIR) retest[1]).setStart_t(1000);
		File second = TestSupport.write(new File(DIR, "ft2.stdf"), retest);
		DataFileView before = view();
		click("File", "FT Retest Merge");
		choose(first, second);
		Window config = dialog("Configure Reload Merge");
		onEdt(() -> {
			JTable steps = find(config, JTable.class).get(0);
			// Column 3 of the steps table is set to P1 for the first file's row and R1 for the
			// retest's row.
			steps.getModel().setValueAt("P1", 0, 3);
			steps.getModel().setValueAt("R1", 1, 3);
			// With no bin chosen, OK must refuse with a message.
			list(config).clearSelection();
			return null;
		});
		press(config, "OK");
		assertTrue(message().startsWith("You have not selected any bins"));
		onEdt(() -> {
			JList<?> bins = list(config);
			for (int i = 0; i < bins.getModel().getSize(); i++) {
				// Chooses every bin whose label contains a 2.
				if (bins.getModel().getElementAt(i).toString().contains("2")) {
					bins.setSelectedIndex(i);
				}
			}
			return null;
		});
		press(config, "OK");
		DataFileView v = newView(before);
		List<PartInsertion> parts = onEdt(() -> {
			List<PartInsertion> l = new ArrayList<>();
			v.getDataStore().getPartResultHolder().getParts().forEach(l::add);
			return l;
		});
		// 3 + 3 parts, exactly one of them marked superseded.
		assertEquals(6, parts.size());
		assertEquals(1, parts.stream().filter(PartInsertion::isSuperseded).count());
		JTable pcr = table(v, "(PCR)");
		// The row of site 255 holds the count over all sites: 6 parts less the superseded one
		// gives 5.
		int all = column(pcr, "site_num").stream().map(Object::toString).toList().indexOf("255");
		assertEquals("5", column(pcr, "part_cnt").get(all).toString(), "the superseded part is not counted");
	}

	@Test
	void advancedConversionsOpenTheirData() throws Exception {
		// The TDTF input is written here from an STDF with TDTFStreamer; the other inputs are
		// copied from test resources.
		File tdtf = new File(DIR, "small.tdtf");
		RecordBasedDataStore original = TestSupport.load(stdf("for-tdtf.stdf", false));
		TDTFStreamer streamer = new TDTFStreamer(original);
		streamer.setOutputStream(new FileOutputStream(tdtf));
		streamer.start();
		streamer.outputAllData(original);
		streamer.finish(tdtf);
		String[][] items = { { "STDF from CSV", "small.csv" }, { "STDF from ATDF", "small.atdf" }, { "STDF from TDTF", "small.tdtf" },
				{ "STDF from JSON", "small.json" }, { "STDF from WAT", "small.wat" }, { "STDF from DTA", "small.dta" },
				{ "Open WAF File", "small.waf" } };
		for (String[] item : items) {
			File in = new File(DIR, item[1]);
			// A file kept from an earlier run is reused as is.
			if (!in.exists()) {
				// small.dta (Tesec 881 binary) is beside this test, the others beside the converters' test
				InputStream res = getClass().getResourceAsStream(item[1]);
				// Looked up beside this class first, then in the converters' package.
				Files.copy(res != null ? res : getClass().getResourceAsStream("/spry/stdf/converter/" + item[1]), in.toPath());
			}
			DataFileView before = view();
			click("Advanced", item[0]);
			choose(in);
			DataFileView v = newView(before);
			// Each conversion must open a new window holding at least two parts.
			assertTrue(v.getDataStore().getPartResultHolder().getPartResultCount() >= 2, item[0]);
		}
		File bad = new File(DIR, "bad.json");
		Files.writeString(bad.toPath(), "not json");
		click("Advanced", "STDF from JSON");
		choose(bad);
		// Unparsable input gives a message that names the file.
		assertEquals("Could not convert bad.json to STDF", message());
	}

	/**
	 * Polls on the event thread every 50 ms, 400 times: about 20 s before it fails.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (Boolean.TRUE.equals(onEdt(condition))) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		// On the event thread the call runs directly, because invokeAndWait must not be called
		// from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		Object[] r = new Object[1];
		Exception[] ex = new Exception[1];
		// Exceptions are carried back and rethrown on the calling thread. Errors such as
		// AssertionError are not caught here, so invokeAndWait reports them wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				ex[0] = e;
			}
		});
		if (ex[0] != null) {
			throw ex[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** The item of the main menu bar at the path (menu texts, then item text); submenus are opened as a user opens them. */
	static JMenuItem menuItem(String... path) {
		MenuElement current = QuickEditApp.getInstance().getFrame().getJMenuBar();
		for (String name : path) {
			MenuElement next = null;
			for (MenuElement e : current instanceof JMenu ? ((JMenu) current).getPopupMenu().getSubElements()
					: current.getSubElements()) {
				// Matches by prefix; if several items match, the last one wins.
				if (e instanceof JMenuItem && ((JMenuItem) e).getText().startsWith(name)) {
					next = e;
				}
			}
			assertNotNull(next, name);
			// A submenu is told it was selected (with a null event) before its items are read, as
			// a user opening it would trigger.
			if (next instanceof JMenu) {
				for (MenuListener l : ((JMenu) next).getMenuListeners()) {
					l.menuSelected(null);
				}
			}
			current = next;
		}
		return (JMenuItem) current;
	}

	/** Clicks the item later (it may show a modal dialog). */
	static void click(String... path) throws Exception {
		JMenuItem item = onEdt(() -> menuItem(path));
		// Fails at once on a disabled item, rather than later in a wait for a window that never
		// shows.
		assertTrue(item.isEnabled(), item.getText());
		// Uses invokeLater, not invokeAndWait: a modal dialog opened by the click would block the
		// caller until it closed.
		SwingUtilities.invokeLater(item::doClick);
	}

	static Window showing(Predicate<Window> p) throws Exception {
		Window[] w = new Window[1];
		waitFor(() -> {
			for (Window x : Window.getWindows()) {
				if (x.isShowing() && p.test(x)) {
					w[0] = x;
					return true;
				}
			}
			return false;
		});
		return w[0];
	}

	static Window dialog(String title) throws Exception {
		return showing(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
	}

	/** Selects the files in the showing file chooser and approves. */
	static void choose(File... files) throws Exception {
		// Takes the first showing dialog that holds a file chooser.
		Window w = showing(x -> x instanceof JDialog && !find(x, JFileChooser.class).isEmpty());
		onEdt(() -> {
			JFileChooser chooser = find(w, JFileChooser.class).get(0);
			// A single-selection chooser takes only the first file.
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
			return null;
		});
	}

	/** Text of the showing message, which is then closed. */
	static String message() throws Exception {
		Window w = showing(x -> x instanceof JDialog && !find(x, JOptionPane.class).isEmpty());
		return onEdt(() -> {
			String text = String.valueOf(find(w, JOptionPane.class).get(0).getMessage());
			w.dispose();
			return text;
		});
	}

	/** Presses the button later (it may show a modal dialog) and waits for the events before it. */
	static void press(Window w, String text) throws Exception {
		AbstractButton button = onEdt(() -> {
			for (AbstractButton b : find(w, AbstractButton.class)) {
				if (text.equals(b.getText())) {
					return b;
				}
			}
			throw new AssertionError("no button " + text);
		});
		SwingUtilities.invokeLater(button::doClick);
		// The empty task returns once the events queued before it have run. A modal dialog opened
		// by the click pumps events itself, so this still returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The frames open when the current view was last read: a data window opened since then is new. */
	private static List<Frame> framesBefore = List.of();

	static DataFileView view() throws Exception {
		return onEdt(() -> {
			// Records the frames showing now; newView treats any frame not in this list as new.
			framesBefore = List.of(Frame.getFrames());
			return QuickEditApp.getInstance().getCurrentView();
		});
	}

	/** Opens the file in a new data window as File > Open does, and waits for its data. */
	static DataFileView open(File f) throws Exception {
		DataFileView before = view();
		onEdt(() -> {
			QuickEditApp.getInstance().createView(List.of(f), false, null);
			return null;
		});
		return newView(before);
	}

	static DataFileView newView(DataFileView before) throws Exception {
		waitFor(() -> {
			DataFileView v = QuickEditApp.getInstance().getCurrentView();
			// Ready means a current view other than before, not null, with its data loaded and a
			// titled frame.
			if (v != before && v != null && v.getDataStore() != null && v.getViewFrame().getTitle().length() > 0) {
				return true;
			}
			// the focus can go back to the chooser's window after the new one opened: bring the new one to the front
			for (Frame f : Frame.getFrames()) {
				if (!framesBefore.contains(f) && f.isShowing() && f.getTitle().length() > 0) {
					f.toFront();
					f.requestFocus();
				}
			}
			return false;
		});
		// Lets pending events of the new window run before its view is read; view() also records
		// the frames for the next call.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		return view();
	}

	/** The table of the view whose tab name ends with the suffix, e.g. "(PTR)"; the tab is opened if needed. */
	static JTable table(DataFileView v, String suffix) throws Exception {
		return onEdt(() -> {
			for (NewModelView m : v.getViewFactory().getMembers()) {
				if (m.getIdentifier().endsWith(suffix)) {
					// The preference is read before selectItem so that, if it was absent, it can
					// be made absent again afterwards.
					Preferences prefs = Preferences.userNodeForPackage(DataFileView.class);
					String shown = prefs.get(m.getIdentifier(), null);
					v.selectItem(m.getIdentifier());
					if (shown == null) {
						prefs.remove(m.getIdentifier()); // the tab stays a choice of this window only
					}
					// Rebuilt so the table shows the current store, edits included.
					m.recreateModel(v.getDataStore());
					return find(m.getView(), JTable.class).get(0);
				}
			}
			throw new AssertionError("no view " + suffix);
		});
	}

	static List<Object> column(JTable t, String name) {
		List<Object> values = new ArrayList<>();
		// Uses the view column index; values come in view row order.
		int c = t.getColumnModel().getColumnIndex(name);
		for (int r = 0; r < t.getRowCount(); r++) {
			values.add(t.getValueAt(r, c));
		}
		return values;
	}

	static File stdf(String name, boolean summaries) throws Exception {
		return TestSupport.write(new File(DIR, name), TestSupport.records(summaries));
	}

	static void setField(Window form, String label, String text) {
		for (JLabel l : find(form, JLabel.class)) {
			if (label.equals(l.getText())) {
				// The field is the first text field or combo box that shares the label's parent.
				for (Component c : l.getParent().getComponents()) {
					if (c instanceof JTextField) {
						((JTextField) c).setText(text);
						return;
					}
					// A combo box gets the text both in its editor and as its selection.
					if (c instanceof JComboBox) {
						((JComboBox<?>) c).getEditor().setItem(text);
						((JComboBox<?>) c).setSelectedItem(text);
						return;
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	static int count(RecordBasedDataStore ds, String type) {
		int n = 0;
		for (int i = 0; i < ds.getRecordCount(); i++) {
			n += type.equals(ds.getRecord(i).getRecordType()) ? 1 : 0;
		}
		return n;
	}

	static JList<?> list(Window w) {
		return find(w, JList.class).get(0);
	}
}

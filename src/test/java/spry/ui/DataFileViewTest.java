package spry.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spry.TestSupport.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.ATR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.ui.util.FindDialog;
import spry.ui.util.RowNumberTable;
import spry.ui.view.ModelViewFactoryInitializer;

/** The tabs of a QuickEdit data window and the File and Edit menu jobs on them, driven in the running app. */
@Timeout(120)
class DataFileViewTest {
	/**
	 * Absolute, because the chooser's proposed file and the DATA_FILE column are compared against
	 * paths built from it.
	 */
	static final File DIR = new File("target/data-file-view-test").getAbsoluteFile();
	static final String PRR_TAB = "Part Result Records (PRR)";

	@BeforeAll
	static void startApp() throws Exception {
		DIR.mkdirs();
		TestSupport.startQuickEdit();
	}

	/** the tabs shown at first are the default ones, not those a test opened before */
	@BeforeEach
	void defaultTabs() {
		// Removes the stored tab choice of every view, so a data window opens with the default
		// tabs.
		Preferences prefs = Preferences.userNodeForPackage(DataFileView.class);
		for (String view : ModelViewFactoryInitializer.getModelViewFactory(QuickEditApp.getProperties()).getMemberNames()) {
			prefs.remove(view);
		}
	}

	@AfterEach
	void closeViews() throws Exception {
		// Open dialogs are disposed before the files are closed. Files are closed until no current
		// view is left.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
			while (QuickEditApp.getInstance().getCurrentView() != null) {
				QuickEditApp.getInstance().closeCurrentFile();
			}
		});
		defaultTabs();
	}

	@Test
	void tabsShowTheFileSummaryRecordsAndTheLotTree() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(true)));
		// Walks backwards so an MPR added after index i does not shift records not yet visited.
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i) instanceof PTR) {
				MPR mpr = new MPR();
				mpr.setTest_num(300);
				mpr.setHead_num((short) 1);
				mpr.setSite_num(((PTR) records.get(i)).getSite_num());
				mpr.setRtn_rslt(new float[] { 0.5f, 0.75f });
				mpr.setRslt_cnt(2);
				if (i < 5) { // only the first MPR names the pins: the others use its indexes
					mpr.setRtn_stat(new short[] { 1, 2 });
					mpr.setRtn_indx(new int[] { 4, 7 });
				}
				records.add(i + 1, mpr);
			}
		}
		DataFileView v = open("tabs.stdf", records.toArray(new DataRecord[0]));
		// The trailing space in "Statistics " is part of the tab title and must be kept wherever
		// the tab is selected.
		assertEquals("[File Summary, Statistics , Parametric Results, " + PRR_TAB + "]", tabs(v).toString());
		LotSummaryPanel summary = (LotSummaryPanel) v.getViewFactory().getMember("File Summary");
		JTable totals = summary.getTables().stream().filter(t -> "Tested".equals(t.getValueAt(0, 0))).findFirst().get();
		// 3 parts tested, 2 pass (66.67%) and 1 fails (33.33%).
		assertEquals("[3, 2 (66.67%), 1 (33.33%)]", List.of(totals.getValueAt(0, 1), totals.getValueAt(1, 1), totals.getValueAt(2, 1)).toString());
		JTable bins = summary.getTables().stream().filter(t -> t.getColumnName(2).equals("Total Count")).findFirst().get();
		// Row 0 is bin 1 with 2 parts; row 1 is bin 5 with 1 part.
		assertEquals("1 2 5 1", bins.getValueAt(0, 0) + " " + bins.getValueAt(0, 2) + " " + bins.getValueAt(1, 0) + " " + bins.getValueAt(1, 2));
		JTable sites = summary.getTables().stream().filter(t -> t.getColumnName(2).equals("Site 1 Count")).findFirst().get();
		assertEquals("2 0 1", sites.getValueAt(0, 2) + " " + sites.getValueAt(0, 4) + " " + sites.getValueAt(1, 4));
		JTable fails = summary.getTables().stream().filter(t -> t.getColumnCount() > 5 && t.getColumnName(5).equals("First Fails")).findFirst().get();
		assertEquals("VDD 1 1", fails.getValueAt(0, 1) + " " + fails.getValueAt(0, 3) + " " + fails.getValueAt(0, 5), "failures, first fails");
		select(v, "Statistics ");
		assertEquals("100 VDD 3 1", row(table(v), 0, "Test_Number", "Test_Name", "Tested", "Failed"));

		click("View", "STDF Record Types", "Parametric Test Records (PTR)");
		JTable ptr = table(v);
		assertEquals(3, ptr.getRowCount());
		assertEquals("2.5 VDD 2 " + new File(DIR, "tabs.stdf"), row(ptr, 1, "result", "test_txt", "partId", "DATA_FILE"));

		click("View", "STDF Record Types", "Multiple Parametric Records (MPR)");
		// The third MPR shows pins 4 and 7 although only the first MPR carries them.
		assertEquals("0.5 0.75  4 7  3", row(table(v), 2, "rtn_rslt", "rtn_indx", "partId"));

		click("View", "Reports", "All Records");
		JTree tree = find(v.tabPane.getSelectedComponent(), JTree.class).get(0);
		edt(() -> tree.setSelectionRow(0));
		JTable values = find(v.tabPane.getSelectedComponent(), JTable.class).get(0);
		assertEquals("L1", call(() -> values.getValueAt(0, 0)));
	}

	@Test
	void shownStatisticsTabCountsARecordCreatedMeanwhile() throws Exception {
		DataFileView v = open("created.stdf");
		select(v, "Statistics ");
		assertEquals("100 VDD 3 1", row(table(v), 0, "Test_Number", "Test_Name", "Tested", "Failed"));
		PTR failing = (PTR) TestSupport.records(false)[3];
		failing.setResult(3.0f);
		failing.setTest_flg((short) 0x80);
		edt(() -> {
			// Inserted and redrawn on the event thread. The Statistics tab already shown must
			// recount: failed goes from 1 to 2.
			v.getDataStore().insertRecord(failing, 10);
			v.redrawViews();
		});
		assertEquals("100 VDD 3 2", row(table(v), 0, "Test_Number", "Test_Name", "Tested", "Failed"));
	}

	@Test
	void editFindCopyPasteThenSaveAsGzReopens() throws Exception {
		DataFileView v = open("edit.stdf");
		select(v, PRR_TAB);
		JTable t = table(v);
		int id = t.getColumnModel().getColumnIndex("part_id");
		int flags = t.getColumnModel().getColumnIndex("part_flg");
		edt(() -> {
			// Row 0 is edited through the cell editor; rows 2 are set directly.
			t.editCellAt(0, id);
			((JTextField) t.getEditorComponent()).setText("P9");
			t.getCellEditor().stopCellEditing();
			// "0x0C" is read as hex (12). "x" is not a number, so hard_bin stays 1.
			t.setValueAt("0x0C", 2, flags);
			t.setValueAt("x", 2, t.getColumnModel().getColumnIndex("hard_bin"));
		});
		PRR first = (PRR) v.getDataStore().getRecordByType((byte) 22, 0);
		PRR third = (PRR) v.getDataStore().getRecordByType((byte) 22, 2);
		assertEquals("P9 12 1", first.getPart_id() + " " + third.getPart_flg() + " " + third.getHard_bin());

		click("Edit", "Find...");
		FindDialog find = (FindDialog) waitFor(() -> dialog(FindDialog.class));
		JTextField field = find(find, JTextField.class).get(0);
		edt(() -> field.setText("P9"));
		assertTrue(call(find::findNext));
		assertEquals(0, t.getSelectedRow());
		// invokeLater, because findNext opens a message on a miss and invokeAndWait would not
		// return while it is up.
		SwingUtilities.invokeLater(() -> {
			field.setText("nothing like it");
			find.findNext();
		});
		assertEquals("\"nothing like it\" was not found.", closeMessage());
		edt(() -> find.setVisible(false));

		// Copy and Paste act on the table that has the focus, as after a click
		Point p = call(t::getLocationOnScreen);
		Rectangle cell = call(() -> t.getCellRect(1, id, true));
		// A real click with Robot is needed for the table to get the focus, so this test needs a
		// display.
		Robot robot = new Robot();
		robot.mouseMove(p.x + cell.x + 3, p.y + cell.y + 3);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> t.isFocusOwner() && t.getSelectedRow() == 1);
		edt(() -> t.changeSelection(0, id, false, false));
		click("Edit", "Copy");
		// Copy ends the cell text with a newline.
		assertEquals("P9\n", waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		edt(() -> t.changeSelection(1, id, false, false));
		click("Edit", "Paste");
		waitFor(() -> "P9".equals(t.getValueAt(1, id)));

		File saved = new File(DIR, "edited.stdf.gz");
		saved.delete();
		click("File", "Save As");
		JFileChooser chooser = chooser();
		// Save As proposes copy_ plus the file name.
		assertEquals(new File(DIR, "copy_edit.stdf"), chooser.getSelectedFile());
		approve(chooser, saved, null);
		waitFor(() -> saved.length() > 0);
		RecordBasedDataStore reopened = TestSupport.load(saved);
		assertEquals("P9 P9", ((PRR) reopened.getRecordByType((byte) 22, 0)).getPart_id() + " "
				+ ((PRR) reopened.getRecordByType((byte) 22, 1)).getPart_id());
		// Rows 0, 1 and 2 were changed (edit, paste, flags), hence 3 PRRs. The rejected hard_bin
		// counts for nothing more.
		assertEquals("QuickEdit created records: PRR x3", ((ATR) reopened.getRecordByType((byte) 1, 0)).getCmd_line());
	}

	@Test
	void exportWritesEachFormatAndSelectedRecordFields() throws Exception {
		// Earlier runs' exports are removed, since the wait below matches any file with the
		// prefix.
		for (File old : DIR.listFiles((d, n) -> n.startsWith("prr-"))) {
			old.delete();
		}
		DataFileView v = open("export.stdf");
		select(v, PRR_TAB);
		click("File", "Export", PRR_TAB);
		JFileChooser chooser = chooser();
		List<String> formats = new ArrayList<>();
		for (FileFilter f : chooser.getChoosableFileFilters()) {
			if (f != chooser.getAcceptAllFileFilter()) {
				formats.add(f.getDescription());
			}
		}
		edt(chooser::cancelSelection);
		// Counts the filters other than accept-all.
		assertEquals(8, formats.size(), formats.toString());
		for (String format : formats) {
			// Given without a suffix; the export adds one, which the wait below looks for.
			File out = new File(DIR, "prr-" + formats.indexOf(format));
			click("File", "Export", PRR_TAB);
			approve(chooser(), out, format);
			File written = waitFor(() -> {
				File[] l = DIR.listFiles((d, n) -> n.startsWith(out.getName() + ".") && new File(d, n).length() > 0);
				// Also waits until no dialog is showing, so the next click does not meet one.
				return l.length == 1 && dialog(JDialog.class) == null ? l[0] : null;
			});
			if (format.startsWith("Comma")) {
				String csv = Files.readString(written.toPath());
				assertTrue(csv.contains("part_id") && csv.contains(",5,") && csv.contains(",3,"), csv);
				// Cancel to "... exists. Delete?", then Cancel the chooser: the file is left as it is
				Files.writeString(written.toPath(), "kept");
				click("File", "Export", PRR_TAB);
				approve(chooser(), written, format);
				JOptionPane confirm = find(waitFor(() -> dialog(JOptionPane.class)), JOptionPane.class).get(0);
				assertEquals(written.getName() + " exists. Delete?", confirm.getMessage());
				edt(() -> confirm.setValue(JOptionPane.CANCEL_OPTION));
				edt(chooser()::cancelSelection);
				click("File", "Export", PRR_TAB);
				approve(chooser(), out, format); // typed without its suffix: the file with it is the one asked about
				JOptionPane again = find(waitFor(() -> dialog(JOptionPane.class)), JOptionPane.class).get(0);
				assertEquals(confirm.getMessage(), again.getMessage());
				edt(() -> again.setValue(JOptionPane.CANCEL_OPTION));
				edt(chooser()::cancelSelection);
				// Gives a delete or write that would follow the Cancel time to happen before the
				// content is checked.
				Thread.sleep(1000);
				waitFor(() -> dialog(JDialog.class) == null);
				assertEquals("kept", Files.readString(written.toPath()));
			}
		}

		JTable t = table(v);
		// Row 1 is the part with part_id 2.
		edt(() -> t.setRowSelectionInterval(1, 1));
		File fields = new File(DIR, "fields.csv");
		click("File", "Export", "Save Selected Record Fields");
		approve(chooser(), fields, null);
		waitFor(() -> fields.length() > 0);
		String text = Files.readString(fields.toPath());
		assertTrue(text.startsWith("PRR,") && text.contains("part_id,2") && !text.contains("part_id,1"), text);
	}

	@Test
	void fileSummarySavesAllAsPngPdfCsvAndPrints() throws Exception {
		DataFileView v = open("summary.stdf");
		LotSummaryPanel summary = (LotSummaryPanel) v.getViewFactory().getMember("File Summary");
		JPopupMenu popup = summary.getTables().get(0).getComponentPopupMenu();
		for (String kind : new String[] { "PNG", "PDF", "CSV" }) {
			JMenuItem item = (JMenuItem) List.of(popup.getComponents()).stream()
					.filter(c -> ("Save All as " + kind + "...").equals(((JMenuItem) c).getText())).findFirst().get();
			File out = new File(DIR, "all." + kind.toLowerCase());
			out.delete();
			// invokeLater, because the item opens a modal chooser.
			SwingUtilities.invokeLater(item::doClick);
			approve(chooser(), out, kind.equals("CSV") ? "Comma" : null);
			if (kind.equals("PDF")) {
				JOptionPane perPage = find(waitFor(() -> dialog(JOptionPane.class)), JOptionPane.class).get(0);
				// The first option is the one-table-per-page layout that the page count below
				// relies on.
				edt(() -> perPage.setValue(perPage.getOptions()[0]));
			}
			waitFor(() -> out.length() > 0 && dialog(JDialog.class) == null);
		}
		assertNotNull(ImageIO.read(new File(DIR, "all.png")));
		// at 1 per page: a page for each table and header shown, none blank
		long shown = summary.getTables().stream().flatMap(t -> Stream.of(t, t.getTableHeader())).filter(Component::isShowing).count();
		assertEquals(List.of((int) shown, 0), pdfPagesAndBlankPages(new File(DIR, "all.pdf")));
		assertTrue(Files.readString(new File(DIR, "all.csv").toPath()).contains("Tested"));

		// without a printer QuickEdit says so; with one its print dialog opens
		click("File", "Print");
		JDialog print = waitFor(() -> dialog(JDialog.class));
		assertTrue(print.getTitle().contains("Print"), print.getTitle());
		edt(print::dispose);
	}

	@Test
	void closeAndClosingTheWindowFreeTheStore() throws Exception {
		DataFileView v = open("close.stdf");
		RecordBasedDataStore store = v.getDataStore();
		click("File", "Close");
		waitFor(() -> v.getViewFrame() == null);
		assertNull(QuickEditApp.getInstance().getCurrentView());
		assertTrue(store.getLotInsertions().isEmpty());

		DataFileView w = open("close.stdf");
		RecordBasedDataStore second = w.getDataStore();
		Frame frame = w.getViewFrame();
		// Closing through the window event must free the store just as File > Close does.
		edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(!frame.isDisplayable() && w.getDataStore() == null && second.getLotInsertions().isEmpty());
		assertNull(QuickEditApp.getInstance().getCurrentView());
	}

	// ---- helpers
	/** the number of pages of a PDF file and how many of them are all white */
	static List<Integer> pdfPagesAndBlankPages(File pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			int blank = 0;
			for (int p = 0; p < doc.getNumberOfPages(); p++) {
				// Rendered at half scale. A page is blank when every pixel is opaque white.
				BufferedImage image = new PDFRenderer(doc).renderImage(p, 0.5f);
				int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
				blank += Arrays.stream(rgb).allMatch(c -> c == 0xFFFFFFFF) ? 1 : 0;
			}
			return List.of(doc.getNumberOfPages(), blank);
		}
	}

	static DataFileView open(String name) throws Exception {
		return open(name, TestSupport.records(true));
	}

	static DataFileView open(String name, DataRecord... records) throws Exception {
		File f = TestSupport.write(new File(DIR, name), records);
		// The app keeps running between tests. The view is matched by the file name in its title,
		// so an earlier window is not taken.
		QuickEditApp.main(new String[] { f.getPath() });
		return waitFor(() -> {
			DataFileView v = QuickEditApp.getInstance().getCurrentView();
			return v != null && v.getDataStore() != null && v.getViewFrame() != null && v.getViewFrame().isShowing()
					&& f.getName().equals(v.getViewFrame().getTitle()) ? v : null;
		});
	}

	static List<String> tabs(DataFileView v) throws Exception {
		return call(() -> {
			List<String> l = new ArrayList<>();
			for (int i = 0; i < v.tabPane.getTabCount(); i++) {
				l.add(v.tabPane.getTitleAt(i));
			}
			return l;
		});
	}

	static void select(DataFileView v, String tab) throws Exception {
		edt(() -> v.tabPane.setSelectedIndex(v.tabPane.indexOfTab(tab)));
	}

	/** the data table of the selected tab, once it has rows */
	static JTable table(DataFileView v) throws Exception {
		// Skips the row-number column table and waits until the data table has rows.
		return waitFor(() -> find(v.tabPane.getSelectedComponent(), JTable.class).stream()
				.filter(t -> !(t instanceof RowNumberTable) && t.getRowCount() > 0).findFirst().orElse(null));
	}

	static String row(JTable t, int r, String... columns) throws Exception {
		return call(() -> {
			StringBuilder sb = new StringBuilder();
			for (String c : columns) {
				// getColumnIndex throws when no column has the name.
				sb.append(sb.length() == 0 ? "" : " ").append(t.getValueAt(r, t.getColumnModel().getColumnIndex(c)));
			}
			return sb.toString();
		});
	}

	/** clicks a menu item; the menus on the way are opened first, so that those that are rebuilt then are */
	static void click(String... path) throws Exception {
		JMenuItem item = call(() -> {
			// Menu listeners are called with a null event, so they must not use it.
			Container cur = QuickEditApp.getInstance().getFrame().getJMenuBar();
			for (String name : path) {
				if (cur instanceof JMenu) {
					for (MenuListener l : ((JMenu) cur).getMenuListeners()) {
						l.menuSelected(null);
					}
				}
				// get() throws when no item has the text, which fails the test.
				cur = find(cur, JMenuItem.class).stream().filter(i -> name.equals(i.getText())).findFirst().get();
			}
			return (JMenuItem) cur;
		});
		// invokeLater, because the item may open a modal dialog. The sleep and the empty
		// invokeAndWait let the events it queues run first.
		SwingUtilities.invokeLater(item::doClick);
		Thread.sleep(300);
		edt(() -> { });
	}

	static JFileChooser chooser() throws Exception {
		return find(waitFor(() -> dialog(JFileChooser.class)), JFileChooser.class).get(0);
	}

	static void approve(JFileChooser chooser, File file, String format) throws Exception {
		edt(() -> {
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				// Matched by description prefix; with several matches the last one wins, and null
				// keeps the chooser's current filter.
				if (format != null && f.getDescription().startsWith(format)) {
					chooser.setFileFilter(f);
				}
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static String closeMessage() throws Exception {
		JDialog d = waitFor(() -> dialog(JOptionPane.class));
		String text = String.valueOf(find(d, JOptionPane.class).get(0).getMessage());
		edt(d::dispose);
		return text;
	}

	/** a showing dialog holding a component of the kind (or being one) */
	static JDialog dialog(Class<?> kind) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && !find(w, kind).isEmpty()) {
				return (JDialog) w;
			}
		}
		return null;
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T call(Callable<T> c) throws Exception {
		// The arrays carry the result and any exception out of the event thread; the exception is
		// rethrown on the caller's thread.
		Object[] out = new Object[1];
		Exception[] failure = new Exception[1];
		edt(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	/** polls on the event thread until the value is there (not null, not false, no exception) */
	static <T> T waitFor(Callable<T> c) throws Exception {
		// About 30 seconds: 300 tries 100 ms apart. An exception counts as "not yet", so a
		// callable that always throws ends in "timed out".
		for (int i = 0; i < 300; i++) {
			try {
				T t = call(c);
				if (t != null && !Boolean.FALSE.equals(t)) {
					return t;
				}
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}

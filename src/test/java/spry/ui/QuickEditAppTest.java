package spry.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.model.util.SigmaAlgorithm;
import spry.output.DatabaseConnectionManager;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

/**
 * QuickEdit's start, File > Open, drop, Recent Files, Options, Window and Help menus, each run through
 * QuickEditApp.main in a child JVM (the program exits with System.exit) as a new user; the child's
 * {@link Driver} drives the windows and prints what they show.
 */
class QuickEditAppTest {
	static final File DIR = new File("target/quickedit-app-test");

	@BeforeAll
	static void files() throws Exception {
		if (DIR.exists()) {
			// every run is a new user: no homes, preferences or databases of an earlier run
			try (Stream<Path> old = Files.walk(DIR.toPath())) {
				// Reverse order deletes each file before the folder holding it, since File.delete
				// fails on a folder that still has entries.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		TestSupport.write(new File(DIR, "a.stdf"), TestSupport.records(true));
		// The gzip copy holds the same bytes as b.stdf, so a compressed and a plain file can be
		// opened together.
		File b = TestSupport.write(new File(DIR, "b.stdf"), TestSupport.records(true));
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(DIR, "b.stdf.gz")));
				FileInputStream in = new FileInputStream(b)) {
			in.transferTo(os);
		}
		TestSupport.write(new File(DIR, "c.stdf"), TestSupport.records(false));
		Files.writeString(new File(DIR, "bad.stdf").toPath(), "not an stdf file");
		// One absolute path per line, read through the -list argument in
		// fileArgumentsAndListOpenDataWindows.
		Files.writeString(new File(DIR, "list.txt").toPath(), path("a.stdf") + "\n" + path("b.stdf.gz") + "\n");
		Files.writeString(new File(DIR, "rules.csv").toPath(), "header,MIR.LOT_ID=L1,set MIR.LOT_ID=L2\n");
	}

	static String path(String name) {
		return new File(DIR, name).getAbsolutePath();
	}

	/** runs a driver scenario as a new user (own home folder) */
	static String run(String home, String scenario, String... args) throws Exception {
		File h = new File(DIR, home);
		List<String> all = new ArrayList<>(List.of(h.getAbsolutePath(), scenario));
		all.addAll(List.of(args));
		// The child prints TIMEOUT and exits with 2 when its watchdog fires, so a hang fails both
		// checks below, with the output as the message.
		TestSupport.Result r = TestSupport.run(Driver.class, all.toArray(new String[0]));
		assertEquals(0, r.code, r.out);
		assertFalse(r.out.contains("TIMEOUT"), r.out);
		return r.out;
	}

	@Test
	void fileArgumentsAndListOpenDataWindows() throws Exception {
		String out = run("args", "windows", path("c.stdf"));
		assertTrue(out.contains("window 'c.stdf' tabs=File Summary"), out);
		assertTrue(out.contains("shows L1"), "File Summary shows the lot id: " + out);
		out = run("list", "windows", "-list", path("list.txt"));
		assertTrue(out.contains("window 'a.stdf, b.stdf.gz' tabs=File Summary"), out);
	}

	@Test
	void openDropAndRecentFilesRoundTrip() throws Exception {
		String out = run("recent", "openDropRecent");
		assertTrue(out.contains("opened 'a.stdf, b.stdf.gz'"), out);
		// (?s) lets .* cross lines: the file name must be on the label line that follows the first
		// one.
		assertTrue(out.matches("(?s).*error dialog: [^\\n]*\\n[^\\n]*bad.stdf is not a valid STDF file.*"), out);
		assertTrue(out.contains("windows after bad file: 1"), "no window for a file that is not STDF: " + out);
		assertTrue(out.contains("dropped 'c.stdf'"), out);
		assertTrue(out.contains("recent: a.stdf b.stdf.gz c.stdf"), out);
		assertTrue(out.contains("full path: " + path("a.stdf")), out);
		assertTrue(out.contains("open selected: 'a.stdf'"), out);
		assertTrue(out.contains("after clear: 0 rows, after refresh: 0 rows"), out);
	}

	@Test
	void optionToggleIsSavedAndRedrawn() throws Exception {
		String out = run("toggle", "toggle", path("c.stdf"));
		assertTrue(out.contains("hard bins shown: false -> true"), out);
		out = run("toggle", "readToggle");
		assertTrue(out.contains("Include Hard Bins in Summary=true"), "kept after a restart: " + out);
	}

	@Test
	void optionDialogsKeepTheirValues() throws Exception {
		String out = run("dialogs", "dialogs", path("c.stdf"));
		assertTrue(out.contains("pat sigmas 4"), out);
		assertTrue(out.contains("condition key TEMP"), out);
		assertTrue(out.contains("cpk 1.67, refused: abc is not a valid cpk"), out);
		assertTrue(out.contains("postgres refused: 70000x is not a valid port number"), out);
		assertTrue(out.contains("database " + path("dialogs-db") + " rows 1"), out);
		assertTrue(out.contains("rules " + path("rules.csv")), out);
		assertTrue(out.contains("messages log options: true"), out);
	}

	@Test
	void windowAndHelpMenus() throws Exception {
		String out = run("help", "windowHelp", path("c.stdf"));
		assertTrue(out.contains("window menu: Messages|c.stdf"), out);
		assertTrue(out.contains("front: c.stdf"), out);
		assertTrue(out.contains("register: The license key you have provided is invalid for this version of QuickEdit"), out);
		assertTrue(out.matches("(?s).*about: QuickEdit version 1\\.0.*License \\d+ expires on .*"), out);
	}

	@Test
	void expiredSerialAsksForALicence() throws Exception {
		File qc = new File(DIR, "expired/qc");
		qc.mkdirs();
		// 86400000 ms is one day, so the value comes from a time 24 hours before now.
		BigInteger yesterday = BigInteger.valueOf(System.currentTimeMillis() - 86400000L).multiply(BigInteger.valueOf(86030089L));
		Files.writeString(new File(qc, "quickEdit.license.install").toPath(), yesterday.toString());
		String out = run("expired", "expired", path("c.stdf"));
		assertTrue(out.contains("message: You do not have a valid QuickEdit license installed."), out);
		assertTrue(out.contains("asks: Please enter your license number in the box below"), out);
		assertTrue(out.contains("main returned, windows: 0"), out);
	}

	/** Runs in the child JVM: args are the home folder, the scenario and QuickEdit's arguments. */
	public static class Driver {
		public static void main(String[] a) throws Exception {
			// Both properties are set before QuickEditApp.main runs, so the app's home folder and
			// user preferences live under this run's folder.
			System.setProperty("user.home", a[0]);
			System.setProperty("java.util.prefs.userRoot", a[0] + "/prefs");
			// 150000 ms is 150 s for the whole scenario. halt skips shutdown hooks, so a stuck
			// event thread or hook cannot keep a timed-out child alive.
			Thread watchdog = new Thread(() -> {
				pause(150000);
				System.out.println("TIMEOUT");
				Runtime.getRuntime().halt(2);
			});
			watchdog.setDaemon(true);
			watchdog.start();
			String[] args = Arrays.copyOfRange(a, 2, a.length);
			// main waits on the licence dialogs here, so it runs on its own thread while this
			// thread answers them.
			if (a[1].equals("expired")) {
				expired(args);
			} else {
				QuickEditApp.main(args);
				// The scenario name is a parameterless Driver method, run after main has shown its
				// windows.
				Driver.class.getDeclaredMethod(a[1]).invoke(null);
			}
			// Showing Swing windows would keep the JVM alive, so the child exits explicitly.
			System.exit(0);
		}

		static void out(String s) {
			System.out.println("DRIVER " + s);
		}

		static void pause(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		static void edt(Runnable r) throws Exception {
			SwingUtilities.invokeAndWait(r);
		}

		static List<Component> all(Container c) {
			List<Component> l = new ArrayList<>();
			// A JMenu keeps its items in its popup, not among its own components.
			for (Component x : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
				l.add(x);
				if (x instanceof Container) {
					l.addAll(all((Container) x));
				}
			}
			return l;
		}

		/**
		 * Depth-first, so the first match in component order wins; null when nothing matches.
		 */
		static <T> T find(Container c, Class<T> type, Predicate<T> p) {
			for (Component x : all(c)) {
				if (type.isInstance(x) && p.test(type.cast(x))) {
					return type.cast(x);
				}
			}
			return null;
		}

		static String title(Window w) {
			return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
		}

		static JFrame main() {
			return QuickEditApp.getInstance().getFrame();
		}

		static List<Window> showing(Predicate<Window> p) {
			List<Window> l = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					l.add(w);
				}
			}
			return l;
		}

		static List<Window> dataWindows() {
			return showing(w -> w instanceof JFrame && w != main() && !title(w).equals("drag"));
		}

		/**
		 * Polls 300 times at 100 ms, about 30 s. The extra 300 ms after a match lets the window
		 * finish laying out before it is read.
		 */
		static Window waitFor(Predicate<Window> p) {
			for (int i = 0; i < 300; i++) {
				List<Window> l = showing(p);
				if (!l.isEmpty()) {
					pause(300);
					return l.get(0);
				}
				pause(100);
			}
			throw new IllegalStateException("no such window");
		}

		static Window waitForDataWindow(String title) {
			return waitFor(w -> dataWindows().contains(w) && title(w).equals(title));
		}

		static Dialog waitForDialog(String title) {
			// Matches on part of the title.
			return (Dialog) waitFor(w -> w instanceof Dialog && title(w).contains(title));
		}

		/** the labels of a message or input dialog */
		static String labels(Container c) {
			StringBuilder sb = new StringBuilder();
			for (Component x : all(c)) {
				if (x instanceof JLabel && ((JLabel) x).getText() != null) {
					sb.append(((JLabel) x).getText()).append('\n');
				}
			}
			return sb.toString().trim();
		}

		static void press(Container c, String text) {
			AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
			// invokeLater, not invokeAndWait, so a modal dialog opened by the click cannot block
			// this thread. A missing button throws NullPointerException here.
			SwingUtilities.invokeLater(b::doClick);
			pause(300);
		}

		/** clicks a menu item; opening each menu on the way rebuilds the menus that do so */
		static void menu(String... path) throws Exception {
			JMenuItem[] item = new JMenuItem[1];
			edt(() -> {
				JMenuItem cur = null;
				// The last top-level menu with that text wins; cur stays null if none has it.
				for (int i = 0; i < main().getJMenuBar().getMenuCount(); i++) {
					if (main().getJMenuBar().getMenu(i).getText().equals(path[0])) {
						cur = main().getJMenuBar().getMenu(i);
					}
				}
				for (int k = 1; k < path.length; k++) {
					JMenu m = (JMenu) cur;
					// setSelected(true) fires the menu's listeners without showing its popup;
					// false closes it again.
					m.setSelected(true);
					m.setSelected(false);
					String name = path[k];
					cur = find(m, JMenuItem.class, x -> name.equals(x.getText()));
				}
				item[0] = cur;
			});
			// Clicked outside the edt call so a modal dialog opened by the item does not block the
			// driver.
			SwingUtilities.invokeLater(item[0]::doClick);
			pause(300);
		}

		static String menuItems(String name) throws Exception {
			StringBuilder sb = new StringBuilder();
			edt(() -> {
				JMenu m = find(main().getJMenuBar(), JMenu.class, x -> name.equals(x.getText()));
				m.setSelected(true);
				m.setSelected(false);
				for (Component c : m.getMenuComponents()) {
					if (c instanceof JMenuItem) {
						sb.append(sb.length() == 0 ? "" : "|").append(((JMenuItem) c).getText());
					}
				}
			});
			return sb.toString();
		}

		/** types a name into the file chooser's field and presses its approve button */
		static void choose(Dialog d, File dir, String name) throws Exception {
			JFileChooser fc = find(d, JFileChooser.class, x -> true);
			edt(() -> {
				fc.setCurrentDirectory(dir);
				find(fc, JTextField.class, x -> true).setText(name);
			});
			pause(300);
			// Folder and rules choosers also label their approve button Open.
			press(fc, "Open");
		}

		static boolean tableHasColumn(Container c, String prefix) {
			for (Component x : all(c)) {
				if (x instanceof JTable) {
					for (int i = 0; i < ((JTable) x).getColumnCount(); i++) {
						if (((JTable) x).getColumnName(i).startsWith(prefix)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		static JTable recentTable() {
			// The Recent Files table is the only one in the main window with exactly 10 columns.
			return find(main().getContentPane(), JTable.class, t -> t.getColumnCount() == 10);
		}

		static String messages() {
			// The first text area in the main window is taken as Messages.
			return find(main().getContentPane(), JTextArea.class, x -> true).getText();
		}

		static void windows() throws Exception {
			waitFor(w -> !dataWindows().isEmpty());
			for (Window w : dataWindows()) {
				StringBuilder sb = new StringBuilder("window '" + title(w) + "' tabs=");
				JTabbedPane tabs = find(w, JTabbedPane.class, x -> true);
				for (int i = 0; i < tabs.getTabCount(); i++) {
					sb.append(tabs.getTitleAt(i)).append(',');
				}
				edt(() -> {
					for (Component x : all(w)) {
						if (x instanceof JTable) {
							JTable t = (JTable) x;
							for (int r = 0; r < t.getRowCount(); r++) {
								for (int c = 0; c < t.getColumnCount(); c++) {
									if ("L1".equals(String.valueOf(t.getValueAt(r, c)))) {
										sb.append(" shows L1");
										// Ends only this window's lambda, so " shows L1" is added
										// at most once per window.
										return;
									}
								}
							}
						}
					}
				});
				out(sb.toString());
			}
		}

		static void openDropRecent() throws Exception {
			menu("File", "Open");
			// Quoted names in the chooser's field pick both files at once.
			choose(waitForDialog("Open STDF File"), DIR.getAbsoluteFile(), "\"a.stdf\" \"b.stdf.gz\"");
			out("opened '" + title(waitForDataWindow("a.stdf, b.stdf.gz")) + "'");

			menu("File", "Open");
			choose(waitForDialog("Open STDF File"), DIR.getAbsoluteFile(), "bad.stdf");
			Dialog error = waitForDialog("QuickEdit error");
			out("error dialog: " + labels(error));
			press(error, "OK");
			// Gives a window for the bad file time to appear before the count.
			pause(1000);
			out("windows after bad file: " + dataWindows().size());

			// drag a file from a window of our own onto the main window's Messages area
			JWindow source = new JWindow();
			JLabel label = new JLabel("c.stdf");
			label.setTransferHandler(new TransferHandler() {
				@Override
				public int getSourceActions(JComponent c) {
					return COPY;
				}

				@Override
				protected Transferable createTransferable(JComponent c) {
					return new Transferable() {
						public DataFlavor[] getTransferDataFlavors() {
							return new DataFlavor[] { DataFlavor.javaFileListFlavor };
						}

						public boolean isDataFlavorSupported(DataFlavor f) {
							return f.isFlavorJavaFileListType();
						}

						public Object getTransferData(DataFlavor f) {
							return List.of(new File(path("c.stdf")));
						}
					};
				}
			});
			// A drag gesture needs a mouseDragged event, so the export starts on the first one.
			label.addMouseMotionListener(new MouseAdapter() {
				@Override
				public void mouseDragged(MouseEvent e) {
					label.getTransferHandler().exportAsDrag(label, e, TransferHandler.COPY);
				}
			});
			edt(() -> {
				source.add(label);
				source.setBounds(1000, 50, 200, 100);
				source.setVisible(true);
			});
			pause(500);
			Robot robot = new Robot();
			// 20 ms between robot events lets drag and drop see each move.
			robot.setAutoDelay(20);
			// (1050, 100) is inside the label of the window placed at (1000, 50).
			robot.mouseMove(1050, 100);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			for (int i = 1; i <= 40; i++) {
				// After 40 steps of 15 left and 14 down, the pointer ends at (450, 660).
				robot.mouseMove(1050 - i * 15, 100 + i * 14);
			}
			// Lets the drop target take the last drag-over before the release.
			pause(300);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			out("dropped '" + title(waitForDataWindow("c.stdf")) + "'");
			edt(source::dispose);

			menu("File", "Open Recent Files...");
			pause(500);
			JTable t = recentTable();
			StringBuilder names = new StringBuilder("recent:");
			edt(() -> {
				List<String> l = new ArrayList<>();
				for (int r = 0; r < t.getRowCount(); r++) {
					// Column 3 holds a File; names are sorted below so row order does not matter.
					l.add(((File) t.getValueAt(r, 3)).getName());
				}
				l.stream().sorted().forEach(n -> names.append(' ').append(n));
			});
			out(names.toString());
			press(main().getContentPane(), "Show Full File Path");
			edt(() -> {
				for (int r = 0; r < t.getRowCount(); r++) {
					if (((File) t.getValueAt(r, 3)).getName().equals("a.stdf")) {
						// Reads the rendered text, which Show Full File Path changes, not the cell
						// value.
						Component c = t.prepareRenderer(t.getCellRenderer(r, 3), r, 3);
						out("full path: " + ((JLabel) c).getText());
						// Column 0 is the row's selection box.
						t.setValueAt(Boolean.TRUE, r, 0);
					}
				}
			});
			// The count is taken first, so the wait below ends on a new window, not an existing
			// one.
			int before = dataWindows().size();
			press(main().getContentPane(), "Open Selected Files");
			waitFor(w -> dataWindows().size() > before);
			out("open selected: '" + title(dataWindows().stream().filter(w -> title(w).equals("a.stdf")).findFirst().get()) + "'");
			press(main().getContentPane(), "Clear Recent Files List");
			// Read right after Clear and before Refresh, to show both the cleared table and the
			// reloaded one.
			int cleared = recentTable().getRowCount();
			press(main().getContentPane(), "Refresh");
			out("after clear: " + cleared + " rows, after refresh: " + recentTable().getRowCount() + " rows");
		}

		static void toggle() throws Exception {
			Window w = waitForDataWindow("c.stdf");
			boolean before = tableHasColumn(w, "Hard Bin #");
			menu("Options", "File Summary", "Include Hard Bins in Summary");
			pause(1500);
			out("hard bins shown: " + before + " -> " + tableHasColumn(w, "Hard Bin #"));
			menu("File", "Exit");
			// Waits for the application's own exit so its preferences are written. readToggle, in
			// a new JVM with the same home, reads them back.
			pause(5000);
		}

		static void readToggle() throws Exception {
			edt(() -> {
				JMenu options = find(main().getJMenuBar(), JMenu.class, x -> "Options".equals(x.getText()));
				options.setSelected(true);
				options.setSelected(false);
				JMenuItem item = find(options, JMenuItem.class, x -> "Include Hard Bins in Summary".equals(x.getText()));
				out(item.getText() + "=" + item.isSelected());
			});
		}

		static void dialogs() throws Exception {
			waitForDataWindow("c.stdf");
			menu("Options", "PAT Limits Configuration");
			Dialog d = waitForDialog("Define PAT Limit Preferences");
			edt(() -> find(d, JSpinner.class, x -> true).setValue(4));
			press(d, "OK");
			out("pat sigmas " + SigmaAlgorithm.getPreferredSigmaCount());

			menu("Options", "Customize Test Condition Key");
			Dialog key = waitForDialog("Set DTR Condition Key");
			edt(() -> find(key, JTextField.class, x -> true).setText("TEMP"));
			press(key, "OK");
			out("condition key " + Preferences.userNodeForPackage(NewOptionsManager.class)
					.get("Condition_Key", null));

			// 1.67 is kept. abc is refused with a Message dialog, which opens only after the
			// second input.
			for (String value : new String[] { "1.67", "abc" }) {
				menu("Options", "Goal Cpk");
				Dialog cpk = waitForDialog("Input");
				edt(() -> find(cpk, JTextField.class, x -> true).setText(value));
				press(cpk, "OK");
			}
			Dialog refused = waitForDialog("Message");
			out("cpk " + ApplicationSettings.getInstance().getCpkGoal() + ", refused: " + labels(refused));
			press(refused, "OK");

			menu("Options", "Set Storage Location for Database", "Set Postgresql DB Location");
			Dialog pg = waitForDialog("PostgreSQL Database Location");
			edt(() -> {
				List<Component> fields = all(pg);
				// In component order the host field is first and the port field second.
				fields.removeIf(c -> !(c instanceof JTextField));
				((JTextField) fields.get(0)).setText("localhost");
				((JTextField) fields.get(1)).setText("70000x");
			});
			press(pg, "OK");
			Dialog port = waitForDialog("Message");
			out("postgres refused: " + labels(port));
			press(port, "OK");
			// After a refused port the dialog stays open and is cancelled.
			press(pg, "Cancel");

			File db = new File(path("dialogs-db"));
			db.mkdirs();
			menu("Options", "Set Storage Location for Database", "Set Storage Location for Sqlite Database File");
			choose(waitForDialog("Choose the folder to store the database"), DIR.getAbsoluteFile(), db.getName());
			pause(500);
			menu("File", "Open");
			choose(waitForDialog("Open STDF File"), DIR.getAbsoluteFile(), "a.stdf");
			waitForDataWindow("a.stdf");
			menu("File", "Open Recent Files...");
			// The new database starts empty, so only a.stdf, opened after the move, is expected as
			// a row.
			out("database " + DatabaseConnectionManager.getInstance().getLocationValue() + " rows "
					+ recentTable().getRowCount() + " file " + new File(db, "quickedit.db").isFile());

			menu("Options", "Set Value Transformation Rules File");
			choose(waitForDialog("Open"), DIR.getAbsoluteFile(), "rules.csv");
			pause(500);
			out("rules " + NewOptionsManager.getInstance().getCurrentRulesFile() + " "
					+ (NewOptionsManager.getInstance().getCurrentRules() != null));

			menu("Options", "Log Option Values");
			pause(500);
			out("messages log options: " + messages().contains("Include Hard Bins in Summary"));
		}

		static void windowHelp() throws Exception {
			Window w = waitForDataWindow("c.stdf");
			out("window menu: " + menuItems("Window"));
			menu("Window", "c.stdf");
			out("front: " + QuickEditApp.getInstance().getCurrentView().getViewFrame().getTitle());
			menu("Help", "Register QuickEdit License");
			Dialog in = waitForDialog("Input");
			edt(() -> find(in, JTextField.class, x -> true).setText("123456789"));
			press(in, "OK");
			// The Input dialog may still be showing, so it is excluded from the Message match.
			Dialog refused = (Dialog) waitFor(x -> x instanceof Dialog && x != in && title(x).equals("Message"));
			out("register: " + labels(refused));
			press(refused, "OK");
			menu("Help", "About QuickEdit");
			Dialog about = waitForDialog("Message");
			out("about: " + labels(about));
			press(about, "OK");
			out("still open: " + w.isShowing());
		}

		static void expired(String[] args) throws Exception {
			Thread app = new Thread(() -> QuickEditApp.main(args));
			app.start();
			Dialog d = waitForDialog("Message");
			out("message: " + labels(d));
			press(d, "OK");
			Dialog in = waitForDialog("Input");
			out("asks: " + labels(in));
			press(in, "Cancel");
			// Cancelling the licence prompt should let main return; 20 s bounds the wait.
			app.join(20000);
			out("main returned, windows: " + showing(w -> w instanceof Frame).size());
		}
	}
}

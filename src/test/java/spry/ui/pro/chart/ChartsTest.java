package spry.ui.pro.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spry.TestSupport.button;
import static spry.TestSupport.find;

import java.awt.Component;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.plot.WaferMapPlot;
import org.jfree.data.general.WaferMapDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.common.collect.Iterables;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.ui.QuickEditApp;

/** Charts of the current data, from the Charts menu and the -chart start option. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChartsTest {
	/** Three parts measured three times by two operators (sites); part i,trial t,site s at VALUES[s][p][t]. */
	static final float[][][] VALUES = { { { 1.0f, 1.2f, 1.1f }, { 5.0f, 5.4f, 5.2f }, { 8.0f, 8.0f, 8.1f } },
			{ { 1.4f, 1.4f, 1.3f }, { 5.2f, 5.6f, 5.3f }, { 8.6f, 8.2f, 8.4f } } };
	static File file;

	@BeforeAll
	static void open() throws Exception {
		// The file must exist before launch: -chart Histogram opens the histogram dialog for it at
		// start, and the Order(1) test expects that dialog.
		file = TestSupport.write(new File("target/charts/gauge.stdf"), gaugeRecords());
		QuickEditApp.main(new String[] { "-chart", "Histogram", file.getPath() });
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				// Disposes every showing window except the main one (a frame with a menu bar), so
				// the app and its data stay open across tests.
				if (w.isShowing() && !(w instanceof JFrame && ((JFrame) w).getJMenuBar() != null)) {
					w.dispose();
				}
			}
		});
	}

	/** -chart Histogram at start opens the dialog; Run without tests says so; grouped by site gives known bins. */
	@Test
	@Order(1)
	void histogramAtStartGroupedBySite() throws Exception {
		JDialog d = window(JDialog.class, w -> String.valueOf(w.getTitle()).equals("Select Tests to Include for Histogram"));
		// With no test selected, Run must answer with a message.
		SwingUtilities.invokeAndWait(() -> find(d, JTable.class).get(0).clearSelection());
		// Clicked later, because the message it shows is modal.
		SwingUtilities.invokeLater(() -> button(d, "Run").doClick());
		JDialog message = window(JDialog.class, w -> !find(w, JOptionPane.class).isEmpty());
		assertTrue(find(message, JOptionPane.class).get(0).getMessage().toString().startsWith("You have not selected any tests."));
		SwingUtilities.invokeAndWait(message::dispose);

		run(d, "Site");
		ChartPanel panel = find(window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Histogram")), ChartPanel.class).get(0);
		HistogramDataset data = (HistogramDataset) panel.getChart().getXYPlot().getDataset();
		assertEquals(2, data.getSeriesCount());
		// site 1: 9 values from 1.0 to 8.1, ceil(2 * 9^(1/3)) = 5 bins of width 1.42
		int[] counts = new int[data.getItemCount(0)];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = data.getY(0, i).intValue();
		}
		assertEquals("[3, 0, 2, 1, 3]", Arrays.toString(counts));
		// The first bin's x is its centre: 1.0 + 1.42 / 2 = 1.71.
		assertEquals(1.0 + 1.42 / 2, data.getXValue(0, 0), 1e-5);

		// the statistics drawn on the chart count the failing part of site 2
		List<String> stats = new ArrayList<>();
		for (Object title : panel.getChart().getSubtitles()) {
			if (title instanceof CompositeTitle) {
				for (Object block : ((CompositeTitle) title).getContainer().getBlocks()) {
					// The text of a LabelBlock is private, so it is read by reflection.
					Field text = LabelBlock.class.getDeclaredField("text");
					text.setAccessible(true);
					stats.add((String) text.get(block));
				}
			}
		}
		// rows of 4: name, site 1, site 2, total
		int failed = stats.indexOf("Failed:");
		// Failed for site 1, site 2 and the total: 0 of 9, 1 of 9 = 11.11 %, and 1 of 18 = 5.56 %.
		assertEquals(List.of("0 (0.00%)", "1 (11.11%)", "1 (5.56%)"), stats.subList(failed + 1, failed + 4));
		File png = new File("target/charts/histogram.png");
		png.delete();
		ChartSaver.doSaveAsPng(List.of(panel), png);
		// The PNG is drawn at the panel's own width.
		assertEquals(panel.getWidth(), ImageIO.read(png).getWidth());
	}

	/** Optimal bins with a group of a single result (hard bin 2 holds only the failing part) draw both groups. */
	@Test
	void histogramOptimalBinsWithOneResultGroup() throws Exception {
		JDialog d = chartFromMenu("Histogram");
		SwingUtilities.invokeAndWait(() -> find(d, JRadioButton.class).stream()
				.filter(b -> b.getText().equals("Optimal Bin Calculation")).forEach(JRadioButton::doClick));
		run(d, "Hardware Bin");
		ChartPanel panel = find(window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Histogram")), ChartPanel.class).get(0);
		HistogramDataset data = (HistogramDataset) panel.getChart().getXYPlot().getDataset();
		assertEquals(2, data.getSeriesCount());
		double count = 0;
		for (int i = 0; i < data.getItemCount(1); i++) {
			count += data.getYValue(1, i);
		}
		// Series 1 (hard bin 2) holds exactly its one value.
		assertEquals(1.0, count);
	}

	/** The normal probability axis spaces percentages as normal quantiles: 0.1 % to 99.9 % spans z = -3.09 to 3.09. */
	@Test
	void normalPlotAxisIsOnNormalScale() {
		NormalPlotAxis axis = new NormalPlotAxis("Normal result", 0.0, 1.0);
		// Range 0 to 1 on an area 1000 pixels high, drawn on the left edge.
		axis.setRange(0.0, 1.0);
		// 84.13 % is z = 1, 0.66 of the way up (not 0.84)
		double y = axis.valueToJava2D(0.8413, new Rectangle2D.Double(0, 0, 100, 1000), RectangleEdge.LEFT);
		// (1 + 3.09) / 6.18 = 0.662 of the way up; Java2D y grows downwards, so y is about 338,
		// within 2 pixels.
		assertEquals(1000 * (1 - (1 + 3.09) / 6.18), y, 2);
	}

	/** The statistics table from the Charts menu grouped by site: a row per site; the dialog kept the last test. */
	@Test
	@Order(2)
	void statisticsTableGroupedBySite() throws Exception {
		JDialog d = chartFromMenu("Test Statistics Table");
		// Runs after the Order(1) test, and the dialog opens with row 0 selected.
		assertEquals(List.of(0), List.of(find(d, JTable.class).get(0).getSelectedRow()));
		run(d, "Site");
		JTable table = find(window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Test Statistics")),
				JTable.class).get(0);
		assertEquals("Site", table.getColumnName(0));
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			rows.add(table.getValueAt(row, 0) + ":" + value(table, row, "Tested") + ":" + value(table, row, "Failed"));
		}
		// Each site has 9 parts tested; only site 2's 8.6 failed.
		assertEquals(List.of("1:9:0", "2:9:1"), rows);
	}

	/** Gauge R&R from the Charts menu, operators = sites: AIAG range method values of known data. */
	@Test
	void gaugeRangeMethodFromMenu() throws Exception {
		JDialog d = chartFromMenu("Gauge R&R");
		useAnova(d, false);
		run(d, "Site");
		JTable table = find(window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Gauge R&R")), JTable.class).get(0);
		// Ranges over 3 trials per part and site are 0.2, 0.4, 0.1 for site 1 and 0.1, 0.4, 0.4
		// for site 2, a mean of 0.2667. 0.5908 is K1 for 3 trials.
		double rBar = (0.2 + 0.4 + 0.1 + 0.1 + 0.4 + 0.4) / 6, ev = rBar * 0.5908;
		// The site means 45.4 / 9 and 43.0 / 9 differ by 0.2667. 0.7071 is K2 for 2 operators, and
		// EV² / (3 parts × 3 trials) is taken out.
		double xDiff = 45.4 / 9 - 43.0 / 9;
		double av = Math.sqrt(Math.pow(xDiff * 0.7071, 2) - ev * ev / (3 * 3));
		// Results are 6-sigma spreads. 8.5 is the tolerance width (hi limit 8.5 less lo limit 0),
		// and N counts all 18 measurements.
		assertEquals(6 * ev, (Double) value(table, "EV"), 1e-4);
		assertEquals(6 * av, (Double) value(table, "AV"), 1e-4);
		assertEquals(6 * Math.hypot(ev, av), (Double) value(table, "GR&R"), 1e-4);
		assertEquals(100 * 6 * ev / 8.5, (Double) value(table, "%EV/TW"), 1e-3);
		assertEquals(18, ((Number) value(table, "N")).intValue());

		// ANOVA without interaction: the error mean square pools the interaction (values worked out apart)
		JDialog anova = chartFromMenu("Gauge R&R");
		useAnova(anova, true);
		run(anova, "Site");
		// The range-method window is still showing, so the ANOVA one is picked by its more than 13
		// columns.
		JTable t = find(window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Gauge R&R")
				&& find(w, JTable.class).get(0).getColumnCount() > 13), JTable.class).get(0);
		assertEquals(0.0330952, (Double) value(t, "<html>Site<br>Variance</html>"), 1e-5);
		assertEquals(0.0221429, (Double) value(t, "<html>Repeatability<br>Variance</html>"), 1e-5);
		assertEquals(0.1659020, (Double) value(t, "PTR"), 1e-5);
	}

	/** The bin wafer map from the Charts menu holds each part's hard bin (the default option) at its X/Y. */
	@Test
	void binWaferMapFromMenu() throws Exception {
		openFromMenu("Bin Wafer Map");
		JFrame frame = window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Bin Wafer Map"));
		ChartPanel panel = find(frame, ChartPanel.class).get(0);
		assertTrue(panel instanceof WaferMapChartPanel && panel.getChart().getPlot() instanceof ConfiguredWaferMapPlot);
		WaferMapDataset map = ((WaferMapPlot) panel.getChart().getPlot()).getDataset();
		// Index 0 is trial 1, part 1, site 1, a passing part in bin 1.
		assertEquals(1, map.getChipValue(0, 0).intValue());
		assertEquals(2, map.getChipValue(5, 0).intValue()); // the part reading 8.6 failed: trial 1, part 3, site 2
		// X runs only from 0 to 5, so column 6 has no chip.
		assertEquals(null, map.getChipValue(6, 0));
	}

	/** Save all as PDF from a chart's popup draws each chart once, the one on the other tab too. */
	@Test
	void saveAllAsPdfDrawsEachTab() throws Exception {
		JDialog d = chartFromMenu("Histogram");
		SwingUtilities.invokeAndWait(() -> find(d, JCheckBox.class).stream().filter(b -> b.getText().startsWith("Separate plot for each")
				|| b.getText().equals("Show one plot at a time")).forEach(b -> b.setSelected(true)));
		run(d, "Site");
		JFrame frame = window(JFrame.class, w -> String.valueOf(w.getTitle()).startsWith("Histogram") && !find(w, JTabbedPane.class).isEmpty());
		// These choices are stored as preferences; removing them makes later histograms open with
		// their defaults.
		Preferences.userNodeForPackage(ChartDefinitionDialog.class).remove("Draw Separate Plot");
		Preferences.userNodeForPackage(ChartDefinitionDialog.class).remove("Show One Plot");
		// One chart per site, each on its own tab.
		assertEquals(2, find(frame, ChartPanel.class).size());
		JMenu saveAll = find(find(frame, ChartPanel.class).get(0).getPopupMenu(), JMenu.class).stream()
				.filter(m -> m.getText().equals("Save all as")).findFirst().get();
		JMenuItem pdf = find(saveAll.getPopupMenu(), JMenuItem.class).stream().filter(i -> i.getText().startsWith("PDF")).findFirst().get();
		SwingUtilities.invokeLater(pdf::doClick);
		JFileChooser chooser = find(window(JDialog.class, w -> !find(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		File out = new File("target/charts/all.pdf").getAbsoluteFile();
		out.delete();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		// written in the background: wait for the end of the file
		for (int i = 0; i < 100 && !(out.exists() && Files.readString(out.toPath(), StandardCharsets.ISO_8859_1).strip().endsWith("%%EOF")); i++) {
			Thread.sleep(100);
		}
		// 2 per page: one page with both charts
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertEquals(1, doc.getNumberOfPages());
			// Two XObjects on the page: one for each drawn chart.
			assertEquals(2, Iterables.size(doc.getPage(0).getResources().getXObjectNames()));
		}
	}

	static DataRecord[] gaugeRecords() {
		MIR mir = new MIR();
		mir.setLot_id("L1");
		// FAR and MIR come first, then one wafer of 18 parts; MRR ends the file.
		List<DataRecord> list = new ArrayList<>(List.of(new FAR(), mir));
		WIR wir = new WIR();
		wir.setHead_num((short) 1);
		wir.setWafer_id("W1");
		list.add(wir);
		int index = 0;
		// Records go trial by trial, then part, then site, and index counts in that order.
		for (int t = 0; t < 3; t++) {
			for (int p = 0; p < 3; p++) {
				for (int s = 0; s < 2; s++, index++) {
					float value = VALUES[s][p][t];
					// Only 8.6 exceeds the high limit of 8.5, so the only failing part is site 2,
					// part 3, first trial.
					boolean fail = value > 8.5f;
					short site = (short) (s + 1);
					PIR pir = new PIR();
					pir.setHead_num((short) 1);
					pir.setSite_num(site);
					PTR ptr = new PTR();
					ptr.setTest_num(100);
					ptr.setHead_num((short) 1);
					ptr.setSite_num(site);
					ptr.setResult(value);
					// 0x80 is the STDF test-failed bit; 0x08 in part_flg is the part-failed bit.
					ptr.setTest_flg((short) (fail ? 0x80 : 0));
					ptr.setTest_txt("VDD");
					ptr.setOpt_flag((short) 0x0E);
					ptr.setLo_limit(0f);
					ptr.setHi_limit(8.5f);
					ptr.setUnits("V");
					PRR prr = new PRR();
					prr.setHead_num((short) 1);
					prr.setSite_num(site);
					prr.setNum_test(1);
					prr.setPart_flg((short) (fail ? 0x08 : 0));
					prr.setHard_bin(fail ? 2 : 1);
					prr.setSoft_bin(fail ? 5 : 1);
					// The grid is 6 columns by 3 rows: index 5 is X 5, Y 0.
					prr.setX_coord((short) (index % 6));
					prr.setY_coord((short) (index / 6));
					// Part ids 1 to 3 repeat across trials and sites: the same three parts are
					// measured again.
					prr.setPart_id(String.valueOf(p + 1));
					list.addAll(List.of(pir, ptr, prr));
				}
			}
		}
		WRR wrr = new WRR();
		wrr.setHead_num((short) 1);
		wrr.setWafer_id("W1");
		list.add(wrr);
		list.add(new MRR());
		return list.toArray(new DataRecord[0]);
	}

	private static void useAnova(JDialog d, boolean anova) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (JCheckBox box : find(d, JCheckBox.class)) {
				// The ANOVA box is found by a "Use ANOVA" label in the same parent.
				if (find(box.getParent(), JLabel.class).stream().anyMatch(l -> "Use ANOVA".equals(l.getText()))) {
					box.setSelected(anova);
				}
			}
		});
	}

	private static Object value(JTable table, String column) {
		return value(table, 0, column);
	}

	private static Object value(JTable table, int row, String column) {
		return table.getValueAt(row, table.getColumnModel().getColumnIndex(column));
	}

	/** Choose the Charts menu item as a user does (the menu is filled when it is selected). */
	private static void openFromMenu(String name) throws Exception {
		JFrame main = window(JFrame.class, w -> w.getJMenuBar() != null);
		SwingUtilities.invokeAndWait(() -> {
			JMenu charts = null;
			for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++) {
				if ("Charts".equals(main.getJMenuBar().getMenu(i).getText())) {
					charts = main.getJMenuBar().getMenu(i);
				}
			}
			// Passes a real MenuEvent, so the listeners fill the menu as they do when a user opens
			// it.
			for (MenuListener l : charts.getMenuListeners()) {
				l.menuSelected(new MenuEvent(charts));
			}
			for (Component c : charts.getMenuComponents()) {
				if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
					// Clicked later, because the item may open a modal dialog.
					SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
				}
			}
		});
	}

	private static JDialog chartFromMenu(String name) throws Exception {
		openFromMenu(name);
		// Each chart's test selection dialog carries the chart name in its title.
		return window(JDialog.class, w -> String.valueOf(w.getTitle()).equals("Select Tests to Include for " + name));
	}

	/** Choose the first test and the first grouping level, then press Run. */
	private static void run(JDialog d, String group) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(d, JTable.class).get(0).setRowSelectionInterval(0, 0);
			find(d, JComboBox.class).get(0).setSelectedItem(group);
		});
		SwingUtilities.invokeLater(() -> button(d, "Run").doClick());
	}

	private static <W extends Window> W window(Class<W> type, Predicate<W> test) throws Exception {
		// 600 tries of 100 ms: up to a minute.
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
					// A found window gets 200 ms and an event queue flush before it is returned,
					// so its contents are in place.
					Thread.sleep(200);
					SwingUtilities.invokeAndWait(() -> { });
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}
}

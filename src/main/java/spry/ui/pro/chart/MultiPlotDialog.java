package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import spry.model.DataStore;

/**
 * Lets the user choose one or more chart types. One type gives that chart, several give a MultiPlot that
 * draws them all.
 */
@SuppressWarnings("serial")
public class MultiPlotDialog extends JDialog {
	private final DataStore ds;
	private final boolean askForTests;
	private final JList<String> types = new JList<>(CreateChartAction.CHART_TYPES.toArray(new String[0]));
	private DataStoreChart plot = null;

	/**
	 * Show the dialog (modal).
	 *
	 * @param askForTests if true, a chart made with the data store asks the user for its tests; if false
	 *            the chart is made without asking (e.g. when the tests are being chosen already)
	 */
	public MultiPlotDialog(DataStore ds, boolean askForTests) {
		super((Frame) null, "Choose Chart Types", true);
		this.ds = ds;
		this.askForTests = askForTests;
		// With no display nothing is shown, and getPlot stays null.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		Preferences prefs = Preferences.userNodeForPackage(MultiPlotDialog.class);
		types.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		types.setVisibleRowCount(CreateChartAction.CHART_TYPES.size());
		// Preselects the types last chosen. Stored names that are no longer chart types, including
		// the empty string from an empty preference, are ignored.
		for (String last : prefs.get("Last Chart Types", "").split("\\|")) {
			int index = CreateChartAction.CHART_TYPES.indexOf(last);
			if (index >= 0) {
				types.addSelectionInterval(index, index);
			}
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			List<String> chosen = types.getSelectedValuesList();
			if (!chosen.isEmpty()) {
				prefs.put("Last Chart Types", String.join("|", chosen));
				// The dialog is closed before the plot is made, because making it may ask the user
				// for tests.
				dispose();
				plot = makePlot(chosen);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JLabel("Select the charts to draw"), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(types), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private DataStoreChart makePlot(List<String> chosen) {
		if (chosen.size() > 1) {
			MultiPlot mp = MultiPlot.makePlot(chosen, ds);
			// Tests are asked for only when allowed, when the MultiPlot needs them and when there
			// is a data store.
			if (askForTests && mp != null && mp.needsTests() && ds != null) {
				mp.getTestsFromUser();
			}
			return mp;
		}
		String name = chosen.get(0);
		// The chart gets the store on creation when it may ask for tests, and the custom wafer map
		// always does. Otherwise it is made without a store, so it asks nothing, and gets the
		// store afterwards.
		if (askForTests || CreateChartAction.CUSTOM_WAFER_MAP.equals(name)) {
			return CreateChartAction.makeChart(ds, name, null);
		}
		DataStoreChart chart = CreateChartAction.makeChart(null, name, null);
		if (chart != null) {
			chart.setDataStore(ds);
		}
		return chart;
	}

	/** @return the chosen chart, null if the dialog was cancelled */
	public DataStoreChart getPlot() {
		return plot;
	}
}

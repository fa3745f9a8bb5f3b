package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Edits the user's custom chart list: named combinations of chart types that the Charts menu offers and
 * draws together (as one MultiPlot). The list is kept in the preferences.
 */
@SuppressWarnings("serial")
public class EditCustomChartListDialog extends JDialog {
	private static final Logger logger = Logger.getLogger("spry.ui");
	private static final String PREF_KEY = "Custom Charts";
	/**
	 * Stored format: entries joined by newlines, each being the name, a tab, then the chart types
	 * joined by "|". For example, "Pair\tX|Y" is the entry Pair drawing X and Y.
	 */
	private static final String ENTRY_SEPARATOR = "\n";
	private static final String NAME_SEPARATOR = "\t";
	private static final String CHART_SEPARATOR = "|";

	private final Map<String, List<String>> charts;
	private final DefaultListModel<String> listModel = new DefaultListModel<>();
	private final JList<String> list = new JList<>(listModel);

	/** Show the dialog (modal); the list is saved when the user clicks OK. */
	public EditCustomChartListDialog() {
		super((Frame) null, "Edit Custom Chart List", true);
		charts = getCustomCharts();
		// With no display the stored list is still loaded, but no components are built and nothing
		// is shown or saved.
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("No display to edit the custom chart list");
			return;
		}
		charts.keySet().forEach(listModel::addElement);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(10);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index,
					boolean selected, boolean focus) {
				// Shows "name: type + type". getOrDefault keeps a name no longer in the map from
				// failing the renderer.
				String text = value + ": " + String.join(" + ", charts.getOrDefault(value, List.of()));
				return super.getListCellRendererComponent(l, text, index, selected, focus);
			}
		});

		JButton add = new JButton("Add...");
		add.addActionListener(e -> editEntry(null));
		JButton edit = new JButton("Edit...");
		edit.addActionListener(e -> {
			if (list.getSelectedValue() != null) {
				editEntry(list.getSelectedValue());
			}
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			String name = list.getSelectedValue();
			if (name != null) {
				charts.remove(name);
				listModel.removeElement(name);
			}
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// Only OK stores the list. Cancel leaves the preferences unchanged, and the edits to
			// the map are dropped with the dialog.
			setCustomCharts(charts);
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());

		Box buttons = Box.createHorizontalBox();
		buttons.add(add);
		buttons.add(edit);
		buttons.add(remove);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Ask for the name and the chart types of an entry (a new one when oldName is null). */
	private void editEntry(String oldName) {
		String name = (String) JOptionPane.showInputDialog(this, "Name of the chart list entry", getTitle(),
				JOptionPane.QUESTION_MESSAGE, null, null, oldName == null ? "" : oldName);
		if (name == null || name.trim().isEmpty()) {
			return;
		}
		// Tabs and newlines are the stored separators, so they are turned into spaces in a name.
		name = name.trim().replace(NAME_SEPARATOR, " ").replace(ENTRY_SEPARATOR, " ");
		// Keeping an entry's own name is allowed. Any other name must not match an existing entry,
		// a built-in chart type or MULTIPLE_CHARTS.
		if ((oldName == null || !oldName.equals(name))
				&& (charts.containsKey(name) || CreateChartAction.CHART_TYPES.contains(name)
						|| CreateChartAction.MULTIPLE_CHARTS.equals(name))) {
			JOptionPane.showMessageDialog(this, "The name " + name + " is already used.");
			return;
		}
		JList<String> types = new JList<>(CreateChartAction.CHART_TYPES.toArray(new String[0]));
		types.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (oldName != null) {
			for (String type : charts.get(oldName)) {
				int index = CreateChartAction.CHART_TYPES.indexOf(type);
				if (index >= 0) {
					types.addSelectionInterval(index, index);
				}
			}
		}
		int option = JOptionPane.showConfirmDialog(this, new JScrollPane(types), "Charts drawn for " + name,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// An entry with no chart types is not added; getCustomCharts would drop it on loading
		// anyway.
		if (option != JOptionPane.OK_OPTION || types.getSelectedValuesList().isEmpty()) {
			return;
		}
		// An edited entry is removed and appended, so it moves to the end of the list order.
		if (oldName != null) {
			charts.remove(oldName);
			listModel.removeElement(oldName);
		}
		charts.put(name, new ArrayList<>(types.getSelectedValuesList()));
		listModel.addElement(name);
		list.setSelectedValue(name, true);
	}

	private static Preferences getPreferences() {
		return Preferences.userNodeForPackage(EditCustomChartListDialog.class);
	}

	/** @return entry name to the chart types it draws, in the user's order (a new, changeable map) */
	public static Map<String, List<String>> getCustomCharts() {
		Map<String, List<String>> result = new LinkedHashMap<>();
		String stored = getPreferences().get(PREF_KEY, "");
		for (String entry : stored.split(ENTRY_SEPARATOR)) {
			int tab = entry.indexOf(NAME_SEPARATOR);
			// Lines with no tab or an empty name are skipped, including the single empty line an
			// empty stored value splits into.
			if (tab <= 0) {
				continue;
			}
			// "|" is a regex metacharacter and must be escaped. Type names no longer in
			// CHART_TYPES are dropped, and an entry left with none is skipped.
			List<String> types = Arrays.stream(entry.substring(tab + 1).split("\\" + CHART_SEPARATOR))
					.filter(CreateChartAction.CHART_TYPES::contains).collect(Collectors.toList());
			if (!types.isEmpty()) {
				result.put(entry.substring(0, tab), types);
			}
		}
		return result;
	}

	/** Store the custom chart list and update the chart names of the Charts menu. */
	public static void setCustomCharts(Map<String, List<String>> charts) {
		String stored = charts.entrySet().stream()
				.map(e -> e.getKey() + NAME_SEPARATOR + String.join(CHART_SEPARATOR, e.getValue()))
				.collect(Collectors.joining(ENTRY_SEPARATOR));
		getPreferences().put(PREF_KEY, stored);
		// The Charts menu names are refreshed only after the new list is stored.
		CreateChartAction.updateSupportedChartNames();
	}
}

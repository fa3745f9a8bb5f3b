/*
 * Static helper that sets renderers and preferred widths on a statistics table by looking up each
 * column's header in fixed name sets. Columns whose names match no set keep their default renderer
 * and width.
 */
package spry.ui.pro.chart;

import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.google.common.collect.ImmutableSet;

import spry.ui.util.NumberRenderer;

/**
 * Formats a table of test statistics (a StatSummaryTableModel): capability columns in the Cpk format, the
 * statistics and limits in scientific format. Columns are found by name, since their positions move.
 */
public class StatsPanel {
	private static final Set<String> CPK_COLUMNS = ImmutableSet.of("Cpk", "Cpl", "Cpu");
	private static final Set<String> VALUE_COLUMNS = ImmutableSet.of("Mean", "Q1", "Median", "Q3", "IQR",
			"Variance", "Std Deviation", "Min", "Max", "Low Limit", "High Limit", "Low PAT Limit",
			"High PAT Limit", "Low Limit Goal", "High Limit Goal");
	private static final Set<String> NARROW_COLUMNS = ImmutableSet.of("Test_Number", "Tested", "Failed",
			"First Failed", "Yield", "Alarms", "Unit", "PAT Failed", "PAT Yield", "Test_Order");

	private StatsPanel() {
	}

	public static void formatStatsTable(JTable table) {
		if (table == null) {
			return;
		}
		TableCellRenderer cpk = NumberRenderer.getCpkRenderer();
		TableCellRenderer scientific = NumberRenderer.getScientificRenderer();
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			// The name is read from the model through the column's model index, so columns the
			// user has dragged to other view positions still match.
			String name = table.getModel().getColumnName(column.getModelIndex());
			if (name == null) {
				continue;
			}
			// Names are matched exactly and case-sensitively. Capability columns get the narrower
			// width of 60, value columns 90.
			if (CPK_COLUMNS.contains(name)) {
				column.setCellRenderer(cpk);
				column.setPreferredWidth(60);
			} else if (VALUE_COLUMNS.contains(name)) {
				column.setCellRenderer(scientific);
				column.setPreferredWidth(90);
			} else if (NARROW_COLUMNS.contains(name)) {
				column.setPreferredWidth(60);
			} else if (name.equals("Test_Name")) {
				column.setPreferredWidth(200);
			}
		}
	}
}

package spry.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Stacks several table models into one, e.g. to export a view made of several tables.
 * Each model contributes a row with its column names followed by its rows; models are
 * separated by an empty row.
 */
public final class TableModelMerger {

	private TableModelMerger() {
	}

	public static TableModel mergeTableModels(Collection<TableModel> models) {
		return new MergedTableModel(models);
	}

	private static class MergedTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final List<TableModel> models = new ArrayList<>();
		/** First merged row (the name row) of each model */
		private final List<Integer> starts = new ArrayList<>();
		private int rowCount = 0;
		private int columnCount = 0;

		MergedTableModel(Collection<TableModel> source) {
			if (source == null)
				return;
			for (TableModel m : source) {
				if (m == null)
					continue;
				if (!models.isEmpty())
					rowCount++;		// separator
				models.add(m);
				starts.add(rowCount);
				rowCount += 1 + m.getRowCount();
				columnCount = Math.max(columnCount, m.getColumnCount());
			}
		}

		@Override
		public int getRowCount() {
			return rowCount;
		}

		@Override
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public Object getValueAt(int row, int col) {
			for (int i = models.size() - 1; i >= 0; i--) {
				int start = starts.get(i);
				if (row < start)
					continue;
				TableModel m = models.get(i);
				if (col >= m.getColumnCount())
					return null;
				int localRow = row - start - 1;
				if (localRow < 0)
					return m.getColumnName(col);
				if (localRow >= m.getRowCount())
					return null;
				return m.getValueAt(localRow, col);
			}
			return null;
		}
	}
}

/*
 * Builds a modal dialog for setting up a retest merge, where the user picks which hard bins count
 * as retested and edits each lot insertion's test stage and test step. The constructor only stores
 * the data stores. The draw method builds the widgets and blocks until OK or Cancel disposes the
 * dialog, after which isClickedOk and getSelectedBins give the outcome. Bins already flagged as
 * retested, or listed as retested by any lot insertion, start out selected, and table edits are
 * written straight into the lot insertions.
 */
package spry.ui;

import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.compress.utils.Lists;

import spry.model.ActualLotInsertion;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.TestStep;
import spry.model.bin.HardBin;
import spry.model.part.PartInsertion;
import spry.stdf.StdfDataStoreMerger;
import spry.ui.pro.chart.ChartDefinitionDialog;
import spry.ui.util.ColumnResizer;
import spry.util.GroupingOptions;

public class RetestMergeDialog {
	private List<RecordBasedDataStore> existingDsList;
	private JDialog dialog;
	/**
	 * Stays false unless OK is pressed with at least one bin selected; closing the window leaves
	 * it false.
	 */
	private boolean clickedOk = false;
	private JList<String> binList = null;

	public RetestMergeDialog(List<RecordBasedDataStore> existingDsList) {
		this.existingDsList = existingDsList;
	}

	public void draw() {
		dialog = new JDialog();
		dialog.setTitle("Configure Reload Merge");
		Box mainBox = Box.createVerticalBox();
		dialog.add(mainBox);
		addAdditionalFields(mainBox, existingDsList);
		addButtonRow(mainBox);
		// Modality is set before setVisible so that call blocks until the dialog is disposed.
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.pack();
		// Applied after pack, so this fixed 900 by 200 size replaces the packed size.
		dialog.setSize(900, 200);
		dialog.setVisible(true);

	}

	protected void addButtonRow(JComponent mainBox) {
		Box south = Box.createHorizontalBox();
		JButton ok = new JButton("OK");

		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no bin selected a notice is shown and the dialog stays open, so OK never
				// closes it with an empty selection.
				if (getSelectedBins().isEmpty()) {
					JOptionPane.showMessageDialog(dialog,
					    "You have not selected any bins to remove from the original data."
					        + "  Please select one or more bins or click Cancel",
					    "No Bins Selected", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				clickedOk = true;
				dialog.dispose();
			}
		});
		south.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clickedOk = false;
				dialog.dispose();
			}

		});
		south.add(cancel);
		mainBox.add(south);
	}

	/**
	 * Maps each selected label back to its bin through choiceValues; duplicate bins collapse into
	 * one set entry.
	 */
	public Set<HardBin> getSelectedBins() {
		return binList.getSelectedValuesList().stream().map(name -> choiceValues.get(name))
				.collect(Collectors.toSet());
	}

	private Map<String, HardBin> choiceValues = Maps.newTreeMap();

	private void addAdditionalFields(Box mainBox, List<RecordBasedDataStore> dsList) {
		GroupingOptions groupAttName = GroupingOptions.hardwareBin;
		List<LotInsertion> liList = Lists.newArrayList();
		Set<Integer> retestedBins = new TreeSet<>();
		if (dsList != null && !dsList.isEmpty()) {
			// Sorts the caller's list in place by start, so the lot insertions, and therefore the
			// table rows, follow that order.
			dsList.sort(StdfDataStoreMerger.sortByStart);
			for (RecordBasedDataStore ds : dsList) {
				for (final LotInsertion li : ds.getLotInsertions()) {
					liList.add(li);
					// Collects bin numbers any lot insertion reports as retested, used below to
					// preselect list rows.
					retestedBins.addAll(li.getRetestedBins());
				}
			}
			final List<PartInsertion> allParts = new ArrayList<>();
			dsList.forEach(ds -> {
				for (final PartInsertion pi : ds.getPartResultHolder().getParts()) {
					allParts.add(pi);
				}
			});
			binList = ChartDefinitionDialog.makeChoiceListBox(groupAttName,
			    null, allParts, null);
			// The list box keeps its label-to-bin map as a client property; each entry's value is
			// cast to HardBin.
			final Map<String, Object> choiceValueObjs = (Map<String, Object>) binList
			    .getClientProperty("CHOICEVALUEMAP");
			List<Integer> knownRetestedIndexes = new ArrayList<>();
			int index = 0;
			// The counter pairs each map entry with the list row at the same position, so entries
			// must come in row order for the right rows to be preselected.
			for (final Map.Entry<String, Object> choiceValue : choiceValueObjs.entrySet()) {
				final HardBin bin = (HardBin) choiceValue.getValue();
				choiceValues.put(choiceValue.getKey(), bin);
				if (bin.isRetested() || retestedBins.contains(bin.getNumber())) {
					knownRetestedIndexes.add(index);
				}
				index++;
			}
			binList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			binList.setVisibleRowCount(5);
			// Preselection happens only if some bin qualifies; the index list is copied into an
			// int array for setSelectedIndices.
			if (knownRetestedIndexes.size() > 0) {
				final int[] indexes = new int[knownRetestedIndexes.size()];
				for (int i = 0; i < knownRetestedIndexes.size(); i++) {
					indexes[i] = knownRetestedIndexes.get(i);
				}
				binList.setSelectedIndices(indexes);
			}
		}
		JLabel binListLabel = new JLabel("<html>Select Retested<br>Hard Bins</html>");
		Box leftBox = Box.createVerticalBox();
		leftBox.add(binListLabel);
		leftBox.add(binList);
		Box checkBoxRow = Box.createHorizontalBox();
		checkBoxRow.add(leftBox);
		JTable lotTable = new JTable();
		final TableModel tm = new TestStepTableModel(liList);
		lotTable.setModel(tm);
		// Makes an in-progress cell edit commit when the table loses focus, so pressing OK does
		// not drop the last typed value.
		lotTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		ColumnResizer.adjustColumnPreferredWidths(lotTable);
		Box rightBox = Box.createVerticalBox();
		JScrollPane lotSp = new JScrollPane(lotTable);
		checkBoxRow.add(Box.createHorizontalStrut(10));
		rightBox.add(new JLabel("<html>Edit Test Steps (P1,P2,... for first pass sublots, <br>"
		    + "R1,R2... for first retest sublots). Units with excluded bins in first pass files "
		    + "will be excluded.  Currently "
		    + "all test steps other than P* are treated as retest.</html>"));
		rightBox.add(lotSp);
		checkBoxRow.add(rightBox);
		mainBox.add(checkBoxRow);
	}

	public boolean isClickedOk() {
		return clickedOk;
	}

	/**
	 * Presents one row per lot insertion with four text columns; the first two are read-only and
	 * the last two write back into the insertion.
	 */
	private static class TestStepTableModel implements TableModel {

		private List<LotInsertion> liList;

		public TestStepTableModel(List<LotInsertion> liList) {
			this.liList = liList;
		}

		@Override
		public int getRowCount() {
			return liList.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == 0) {
				return "Insertion";
			} else if (columnIndex == 1) {
				return "Lot";
			} else if (columnIndex == 2) {
				return "Test Stage";
			} else {
				return "Test Step";
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return !(columnIndex == 0 || columnIndex == 1);

		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final LotInsertion li = liList.get(rowIndex);
			if (columnIndex == 0) {
				return li.getDataStore().toString();
			} else if (columnIndex == 1) {
				return li.getLot().toString();
			} else if (columnIndex == 2) {
				// A missing test stage or test step shows as an empty cell.
				return li.getTestStage() == null ? "" : li.getTestStage();
			} else {
				final TestStep ts = li.getTestStep();
				if (ts == null) {
					return "";
				}
				return ts.toString();
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Rows are cast to ActualLotInsertion, so every lot insertion shown must be of that
			// type for edits to work.
			ActualLotInsertion li = (ActualLotInsertion) liList.get(rowIndex);
			if (li == null) {
				return;
			}
			if (columnIndex == 2) {
				li.setTestStage(aValue.toString());
			}
			if (columnIndex == 3) {
				// Before the step is replaced, the old step's text is registered as mapping to the
				// new text through TestStep.addMapping.
				TestStep existing = li.getTestStep();
				if (existing != null) {
					TestStep.addMapping(existing.toString(), aValue.toString());
				}
				if (aValue == null) {
					li.setTestStep(null);
				} else {
					li.setTestStep(TestStep.generate(aValue.toString()));
				}
			}
		}

		/**
		 * Listeners are not stored, so this model fires no change events.
		 */
		@Override
		public void addTableModelListener(TableModelListener l) {
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
		}

	}
}

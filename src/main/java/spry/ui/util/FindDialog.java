package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A non-modal dialog that finds text in the cells of a table. Each search starts at the cell after the
 * last match (or at the start of the row set with setLastRow), goes row by row and wraps around;
 * the cell found is selected and scrolled into view. When nothing matches, the user is told so.
 */
public class FindDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTable table;

	private int lastRow = 0;

	/** column of the last match in lastRow, -1 to search lastRow from its start */
	private int lastCol = -1;

	private final JTextField findField = new JTextField(25);

	private final JCheckBox matchCase = new JCheckBox("Match case");

	private final JCheckBox wholeCell = new JCheckBox("Whole cell");

	private final JLabel status = new JLabel(" ");

	public FindDialog(JTable table) {
		super(SwingUtilities.getWindowAncestor(table), "Find", Dialog.ModalityType.MODELESS);
		this.table = table;

		JPanel main = new JPanel(new BorderLayout(5, 5));
		main.setBorder(new EmptyBorder(8, 8, 8, 8));
		Box findRow = Box.createHorizontalBox();
		findRow.add(new JLabel("Find: "));
		findRow.add(findField);
		main.add(findRow, BorderLayout.NORTH);

		Box options = Box.createHorizontalBox();
		options.add(matchCase);
		options.add(wholeCell);
		options.add(Box.createHorizontalGlue());
		main.add(options, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		AbstractAction findAction = new AbstractAction("Find Next") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		};
		AbstractAction closeAction = new AbstractAction("Close") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		JButton findButton = new JButton(findAction);
		buttons.add(findButton);
		buttons.add(new JButton(closeAction));
		Box south = Box.createVerticalBox();
		status.setAlignmentX(0f);
		buttons.setAlignmentX(0f);
		south.add(status);
		south.add(buttons);
		main.add(south, BorderLayout.SOUTH);

		findField.addActionListener(findAction);
		getRootPane().setDefaultButton(findButton);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		getRootPane().getActionMap().put("close", closeAction);

		setContentPane(main);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(table);
		showDialog();
	}

	/**
	 * Search in another table (the dialog is shown again).
	 */
	public void setTable(JTable table) {
		this.table = table;
		lastRow = 0;
		lastCol = -1;
		showDialog();
	}

	/**
	 * @param row the view row the next search starts in
	 */
	public void setLastRow(int row) {
		lastRow = Math.max(row, 0);
		lastCol = -1;
		status.setText(" ");
	}

	private void showDialog() {
		setVisible(true);
		toFront();
		findField.selectAll();
		findField.requestFocusInWindow();
	}

	private boolean matches(Object value, String text) {
		if (value == null) {
			return false;
		}
		String s = value.toString();
		if (!matchCase.isSelected()) {
			s = s.toLowerCase();
			text = text.toLowerCase();
		}
		return wholeCell.isSelected() ? s.trim().equals(text.trim()) : s.contains(text);
	}

	/**
	 * Find the next cell that holds the search text.
	 * @return whether one was found
	 */
	public boolean findNext() {
		String text = findField.getText();
		if (table == null || text == null || text.isEmpty()) {
			status.setText("Enter the text to find");
			return false;
		}
		int rows = table.getRowCount();
		int cols = table.getColumnCount();
		if (rows > 0 && cols > 0) {
			int startRow = Math.min(lastRow, rows - 1);
			int startCol = lastRow < rows ? lastCol : -1;
			long cells = (long) rows * cols;
			int row = startRow;
			int col = startCol;
			for (long n = 0; n < cells; n++) {
				col++;
				if (col >= cols) {
					col = 0;
					row = (row + 1) % rows;
				}
				if (matches(table.getValueAt(row, col), text)) {
					showCell(row, col);
					return true;
				}
			}
		}
		status.setText("\"" + text + "\" not found");
		JOptionPane.showMessageDialog(this, "\"" + text + "\" was not found.", "Find", JOptionPane.INFORMATION_MESSAGE);
		return false;
	}

	private void showCell(int row, int col) {
		lastRow = row;
		lastCol = col;
		table.changeSelection(row, col, false, false);
		table.setRowSelectionInterval(row, row);
		if (table.getColumnSelectionAllowed() || table.getCellSelectionEnabled()) {
			table.setColumnSelectionInterval(col, col);
		}
		Rectangle cell = table.getCellRect(row, col, true);
		table.scrollRectToVisible(cell);
		status.setText("Found in row " + (row + 1) + ", column " + table.getColumnName(col));
	}
}

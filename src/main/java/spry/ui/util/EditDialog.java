package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A modal dialog with the content a subclass puts in a vertical box, and OK / Cancel buttons.
 * OK calls okayPressed() and closes. The dialog is shown by the constructor, so that
 * <code>new SubDialog()</code> is all a caller does; a subclass that needs its own constructor
 * arguments first uses EditDialog(false) and calls showDialog() itself.
 */
public abstract class EditDialog {

	private JDialog dialog;
	private boolean clickedOk = false;

	protected EditDialog() {
		this(true);
	}

	protected EditDialog(boolean showNow) {
		if (showNow) {
			showDialog();
		}
	}

	protected abstract String getTitle();

	/** Put the dialog's fields into the box. */
	protected abstract void initDialogContent(Box mainBox);

	/** Take over the values of the fields. */
	protected abstract void okayPressed();

	/**
	 * @return true if the values may be taken over; a subclass tells the user what is wrong
	 * before it returns false
	 */
	protected boolean validateInput() {
		return true;
	}

	/** Build and show the modal dialog; returns when it is closed. */
	protected void showDialog() {
		dialog = new JDialog((java.awt.Frame) null, getTitle(), true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Box mainBox = Box.createVerticalBox();
		initDialogContent(mainBox);
		for (Component c : mainBox.getComponents()) {
			if (c instanceof JComponent) {
				((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
			}
		}

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (validateInput()) {
				okayPressed();
				clickedOk = true;
				dialog.dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dialog.dispose());
		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(ok);
		buttons.add(Box.createHorizontalStrut(5));
		buttons.add(cancel);

		JPanel contents = new JPanel(new BorderLayout(5, 10));
		contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contents.add(mainBox, BorderLayout.CENTER);
		contents.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(contents);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/** @return true if the dialog was closed with OK */
	public boolean isClickedOk() {
		return clickedOk;
	}

	protected JDialog getDialog() {
		return dialog;
	}
}

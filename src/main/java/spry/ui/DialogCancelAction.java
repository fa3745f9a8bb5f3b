package spry.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Closes a dialog (the Close button, or a button whose own action already did the work).
 */
public class DialogCancelAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final JDialog dialog;

	public DialogCancelAction(JDialog dialog) {
		super("Cancel");
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
}

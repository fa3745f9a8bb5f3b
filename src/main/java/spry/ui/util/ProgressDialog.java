/*
 * Shows a small non-modal window whose bar (0 to 100) follows a SwingWorker's progress and
 * disposes it when the worker's state becomes DONE. setupPropertyChangeListener registers this
 * object with the worker and opens the window on the event dispatch thread; propertyChange then
 * sends each progress value and the DONE event through onEdt, so all Swing work runs on that
 * thread. The dialog and bar stay null until show runs.
 */
package spry.ui.util;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * A small window with a progress bar that follows the "progress" property of a SwingWorker
 * and closes when the worker is done.
 */
public class ProgressDialog implements PropertyChangeListener {

	private final JFrame owner;
	private final String title;
	private JDialog dialog;
	private JProgressBar progressBar;
	private SwingWorker<?, ?> worker;

	public ProgressDialog(JFrame owner, String title) {
		this.owner = owner;
		this.title = title;
	}

	/**
	 * Show the dialog and follow the progress of the worker.
	 */
	public void setupPropertyChangeListener(SwingWorker<?, ?> worker) {
		this.worker = worker;
		worker.addPropertyChangeListener(this);
		onEdt(() -> {
			// The worker may have finished before this queued task ran; the window is then not
			// opened at all.
			if (!worker.isDone()) {
				show();
			}
		});
	}

	private void show() {
		dialog = new JDialog(owner, title, false);
		// Only the worker reaching DONE, or a call to close, removes the window.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		// Starts at the worker's current value, so progress fired before the bar existed is not
		// lost.
		progressBar.setValue(worker.getProgress());
		JPanel contents = new JPanel(new BorderLayout(5, 5));
		contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contents.add(new JLabel(title), BorderLayout.NORTH);
		contents.add(progressBar, BorderLayout.CENTER);
		dialog.setContentPane(contents);
		dialog.pack();
		dialog.setSize(Math.max(dialog.getWidth(), 300), dialog.getHeight());
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName())) {
			int progress = (Integer) evt.getNewValue();
			onEdt(() -> {
				// Progress can arrive before show builds the bar; it is dropped here and picked up
				// by show.
				if (progressBar != null) {
					// Clamps out-of-range values, e.g. 120 shows as 100 and -5 as 0.
					progressBar.setValue(Math.max(0, Math.min(100, progress)));
				}
			});
		} else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
			worker.removePropertyChangeListener(this);
			onEdt(this::close);
		}
	}

	/** Close the dialog. */
	public void close() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}

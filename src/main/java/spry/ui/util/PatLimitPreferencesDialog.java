package spry.ui.util;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import spry.model.util.SigmaAlgorithm;

/**
 * Options > PAT Limits / Sanity (Outlier) Limits Configuration: the algorithm (center and sigma)
 * and the number of sigmas that PAT limits, or the default outlier limits, are computed with.
 */
public class PatLimitPreferencesDialog extends EditDialog {

	private final String title;
	private final boolean patLimits;
	private JComboBox<SigmaAlgorithm> algorithmBox;
	private JSpinner countSpinner;

	/**
	 * @param title the dialog title
	 * @param patLimits true for the PAT limit preferences, false for the sanity (outlier) limits
	 */
	public PatLimitPreferencesDialog(String title, boolean patLimits) {
		super(false);
		this.title = title;
		this.patLimits = patLimits;
		showDialog();
	}

	@Override
	protected String getTitle() {
		return title;
	}

	@Override
	protected void initDialogContent(Box mainBox) {
		String kind = patLimits ? "PAT" : "sanity (outlier)";
		mainBox.add(new JLabel("Limits are the center plus or minus a number of sigmas."));
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(new JLabel("Algorithm for " + kind + " limits"));
		algorithmBox = new JComboBox<>(SigmaAlgorithm.values());
		algorithmBox.setSelectedItem(patLimits ? SigmaAlgorithm.getPreferredAlgorithm()
				: SigmaAlgorithm.getPreferredSanityAlgorithm());
		mainBox.add(algorithmBox);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(new JLabel("Number of sigmas for " + kind + " limits"));
		int count = patLimits ? SigmaAlgorithm.getPreferredSigmaCount() : SigmaAlgorithm.getPreferredSanityCount();
		countSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(count, 100)), 1, 100, 1));
		mainBox.add(countSpinner);
	}

	@Override
	protected void okayPressed() {
		SigmaAlgorithm algorithm = (SigmaAlgorithm) algorithmBox.getSelectedItem();
		int count = ((Number) countSpinner.getValue()).intValue();
		if (patLimits) {
			SigmaAlgorithm.setPreferredAlgorithm(algorithm);
			SigmaAlgorithm.setPreferredSigmaCount(count);
		} else {
			SigmaAlgorithm.setPreferredSanityAlgorithm(algorithm);
			SigmaAlgorithm.setPreferredSanityCount(count);
		}
	}
}

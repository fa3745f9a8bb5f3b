package spry.ui.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import spry.model.TestStage;
import spry.model.TestStep;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;

/**
 * Options > Test Stage and Test Step Configuration: the MIR or MRR field ("MIR.TEST_COD") the
 * test stage of a lot insertion is read from, and the field its test (retest) step is read from.
 * Both apply to files opened afterwards.
 */
public class RetestMergePreferencesDialog extends EditDialog {

	private static Logger logger = Logger.getLogger("spry.ui");

	private JComboBox<String> stageField;
	private JComboBox<String> stepField;

	public RetestMergePreferencesDialog() {
		super();
	}

	@Override
	protected String getTitle() {
		return "Test Stage and Test Step Configuration";
	}

	@Override
	protected void initDialogContent(Box mainBox) {
		Vector<String> fields = getFieldChoices();
		mainBox.add(new JLabel("Field holding the test stage (empty: no test stage)"));
		stageField = makeFieldBox(fields, TestStage.getPreferredField());
		mainBox.add(stageField);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(new JLabel("Field holding the test step (a step such as P or R1, or a retest code)"));
		stepField = makeFieldBox(fields, TestStep.getPreferredField());
		mainBox.add(stepField);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(new JLabel("The settings apply to files opened from now on."));
	}

	private static JComboBox<String> makeFieldBox(Vector<String> fields, String current) {
		JComboBox<String> box = new JComboBox<>(new Vector<>(fields));
		box.setEditable(true);
		box.setSelectedItem(current == null ? "" : current);
		return box;
	}

	/** @return "" and the text fields of the MIR and the MRR, as MIR.FIELD_NAME */
	static Vector<String> getFieldChoices() {
		Vector<String> fields = new Vector<>();
		fields.add("");
		for (Class<?> c : new Class<?>[] { MIR.class, MRR.class }) {
			try {
				for (PropertyDescriptor p : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
					if (p.getPropertyType() == String.class && p.getName().contains("_")) {
						fields.add(c.getSimpleName() + "." + p.getName().toUpperCase());
					}
				}
			} catch (Exception e) {
				logger.fine("No fields of " + c + ": " + e);
			}
		}
		return fields;
	}

	@Override
	protected void okayPressed() {
		TestStage.setPreferredField(getText(stageField));
		TestStep.setPreferredField(getText(stepField));
	}

	private static String getText(JComboBox<String> box) {
		Object value = box.getEditor().getItem();
		if (value == null) {
			value = box.getSelectedItem();
		}
		return value == null ? "" : value.toString().trim();
	}
}

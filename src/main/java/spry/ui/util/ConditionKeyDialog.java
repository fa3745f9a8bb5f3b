/*
 * Dialog that shows and edits the condition key kept in user preferences; the text field is filled
 * from preferences when the content is built, and its text is saved back when OK is pressed.
 */
package spry.ui.util;

import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextField;

import spry.util.NewOptionsManager;

public class ConditionKeyDialog extends EditDialog
{
	/**
	 * The node is shared with every class in NewOptionsManager's package, and this dialog stores
	 * its value under CONDITION_KEY.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
	public static final String CONDITION_KEY = "Condition_Key";
	
	private JTextField keyText;
	
	@Override
	protected void okayPressed() {
		setCurrentKey(keyText.getText());
	}

	@Override
	protected void initDialogContent(Box mainBox) {
		
		JLabel label1 = new JLabel("Condition Key (conditions will be read from DTR records with text condition key=value");
		mainBox.add(label1);

		keyText = new JTextField();
		mainBox.add(keyText);
		keyText.setText(getCurrentKey());
	}

	@Override
	protected String getTitle()
	{
		return "Set DTR Condition Key";
	}

	private String getCurrentKey()
	{
		// "INC" is returned until a key has been saved.
		return prefs.get(CONDITION_KEY, "INC");
	}
	
	private void setCurrentKey(String value)
	{
		if (value != null)
		{
			prefs.put(CONDITION_KEY, value);
		}
	}
}

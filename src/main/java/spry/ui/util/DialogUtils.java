/*
 * Builds Swing input pieces for dialogs. One is a set of grouping-level dropdowns that all share
 * one sorted list of choices. The other is a directory chooser that passes every selected
 * directory to a callback.
 */
package spry.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import spry.util.GroupingOptions;

public class DialogUtils
{
	/**
	 * For each field, adds a horizontal box holding the field's label and then the combo box to
	 * the parent. The choices are the grouping options the predicate accepts, plus a "Test
	 * Condition <name>" entry for each non-empty name; a null predicate accepts every option. The
	 * combo boxes are returned in the order they were added, so index i matches defaultGroups[i].
	 */
	public static List<JComboBox<String>> makeGroupFields(int numFields, JComponent parent, String[] defaultGroups, Collection<String> testConditionNames, Predicate<GroupingOptions> optionAccepter)
	{
		List<JComboBox<String>> groupFields = new ArrayList<>();
		// create group dropdowns
		Vector<String> options = new Vector<>();
		for (Map.Entry<String, GroupingOptions> option : GroupingOptions.getGroupingOptions().entrySet()) {
			GroupingOptions go = option.getValue();
			// skip options the accepter rejects
			if (optionAccepter != null && !optionAccepter.test(option.getValue())) {
				continue;
			}
			options.add(option.getKey());
		}
		// add individual test conditions
		if (testConditionNames != null) {
			for (String name : testConditionNames) {
				// must be a valid name
				if (name == null || name.length() <= 0) {
					continue;
				}
				StringBuilder completeName = new StringBuilder("Test Condition ");
				completeName.append(name);
				options.add(completeName.toString());
			}
		} else {
			// With no test condition names, the "Combined Test Conditions" choice is dropped; if
			// no such key exists, the list is unchanged.
			options.remove("Combined Test Conditions");
		}
		Collections.sort(options);

		for (int i = 0; i < numFields; i++) {
			Box hBox = Box.createHorizontalBox();
			parent.add(hBox);
			// Example: with three fields the labels read "Grouping Level 1" to "Grouping Level 3";
			// a single field gets no number.
			String label = numFields > 1 ? "Grouping Level " + (i + 1) : "Grouping Level";
			hBox.add(new JLabel(label));
			
			JComboBox<String> field = new JComboBox<>(options);
			// Fields beyond the length of the defaults array keep the combo box's initial
			// selection.
			if (defaultGroups != null && defaultGroups.length > i) {
				field.setSelectedItem(defaultGroups[i]);
			}
			groupFields.add(field);
			parent.add(field);
		}
		return groupFields;
	}
	
	/**
	 * Get a directory preference from the user.  After they choose directories,
	 * call the receiving Consumer with the selected files.  Return the selected
	 * directory for storage, or null if the dialog was not approved.
	 */
	public static File getDirectoryPreference(File currentValue, String title, Consumer<File[]> toDoWithFiles)
	{
		JFileChooser chooser = SafeFileChooser.create();
		
		// With no stored value, the chooser starts in the working directory.
		SafeFileChooser.setCurrentDirectory(chooser, (currentValue == null) ? new File(".") : currentValue);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			toDoWithFiles.accept(chooser.getSelectedFiles());
			// When several directories are chosen, all of them go to the callback, but only the
			// chooser's single selected file is returned.
			return chooser.getSelectedFile().getAbsoluteFile();
		} else {
			return null;
		}
	}
}

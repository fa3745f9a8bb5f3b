/*
 * Builds a non-modal Swing dialog with one input per attribute of a record type, and writes the
 * edited text back onto a DataRecord through JavaBeans property descriptors. run lays out the
 * inputs through drawFieldsArea and createFields, which match each attribute name to a bean
 * property and create a text field, an editable combo box, or a column of indexed text fields,
 * each prefilled from newRecord. The widgets are kept in formFields and formArrayFields, keyed by
 * attribute name. On Create or Save, updateProperties walks the same attributes and converts the
 * text back into property values; the data store is updated (when editing) and listeners are told
 * only if no assignment threw. newRecord must be set by createNewRecord or setRecord before run,
 * because every field is initialized by reading from it.
 */
package spry.ui;

import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.model.util.BitArray;
import spry.reader.stdf.GDR;
import spry.ui.util.HandledException;
import spry.util.RecordPropertyChangeDistributor;

/*
 * Dialog for creating a data record of a particular type.  The fields are
 * based on the record type as returned by DataRecordType.
 * 
 * To show the dialog, use run.  To edit an existing record instead,
 * supply it with setRecord.
 */

public class DataRecordCreatorWindow implements DataRecordCreator {

	/**
	 * Used at fine or info level for attributes that are skipped, and at warning level when an
	 * array's index property cannot be introspected.
	 */
	private static Logger   logger = Logger.getLogger("spry.ui");

	/**
	 * The record being created or edited; every initialize and assign method reads or writes its
	 * properties reflectively, so it must be non-null before run.
	 */
	protected DataRecord newRecord = null;
	/**
	 * Optional; when set before run it supplies drop-down values for scalar fields, and in edit
	 * mode it receives updateRecord on save.
	 */
	protected RecordBasedDataStore dataStore = null;
	protected JDialog dialog;

	//contains the type of data used to create this record type
	protected DataRecordType recordType;
	/**
	 * Class used to build descriptors for scalar and bit fields, while the array methods use
	 * newRecord.getClass(); setRecord keeps the two the same.
	 */
	protected Class<?> actualClass;
	protected List<DataRecordCreationListener> listeners;
	/**
	 * Controls the OK button label, the dialog title, the extra Next Record button and whether the
	 * data store is updated on save.
	 */
	private boolean editing;
	/**
	 * Reset by every updateProperties call and read by the OK handler immediately afterwards.
	 */
	private boolean updateSucceeded;
	
	/**
	 * When printArrayField runs, the index attribute's widget is looked up here; if that attribute
	 * comes later in the attribute order, the lookup yields null and the array's update button
	 * does nothing.
	 */
	private HashMap<String, JComponent> formFields = new HashMap<String, JComponent>();
	/**
	 * One text field per array element, in index order, which assignArrayValue turns into an array
	 * of the same length.
	 */
	private HashMap<String, JTextField[]> formArrayFields = new HashMap<String, JTextField[]>();
	
	/**
	 * Leaves newRecord null, so createNewRecord or setRecord must be called before run.
	 */
	public DataRecordCreatorWindow(Class<?> dataClass) {
		actualClass = dataClass;
		recordType = DataRecordTypeList.getInstance().getType(dataClass);
	}

	/**
	 * Leaves actualClass and recordType null; only setRecord with a non-null record fills them in.
	 */
	public DataRecordCreatorWindow() {
		editing = false;
		listeners = null;
	}

	public void createNewRecord() throws IllegalAccessException, InstantiationException {
		// Needs an accessible no-argument constructor on actualClass; otherwise the reflective
		// exceptions propagate to the caller.
		newRecord = (DataRecord) actualClass.newInstance();
	}

	public DataRecord getNewRecord() {
		return newRecord;
	}

	//creates the fields for this object
	protected int createFields(Box form) throws Exception {

		// Descriptors come from the record type's class, and each attribute is searched for in
		// them by exact, case-sensitive name.
		PropertyDescriptor[] props =
			Introspector.getBeanInfo(recordType.getRecordClass()).getPropertyDescriptors();
		Iterator attList = recordType.getAttributeNames().iterator();
		int attsFound = 0;
		while (attList.hasNext()) {
			String attName = (String) attList.next();
			PropertyDescriptor prop = null;
			// The loop condition stops at the first descriptor with a matching name.
			for (int index = 0; index < props.length && prop == null; index++) {
				if (attName.equals(props[index].getName()))
					prop = props[index];
			}
			if (prop != null) {
				try {
					// Indexed properties become a column of text fields whose length is read from
					// a separate index attribute.
					if (prop instanceof IndexedPropertyDescriptor) {
						//add form array fields
						formArrayFields.put(
								attName,
								printArrayField(
									form,
									attName,
									recordType.getArrayIndexAttribute(attName)));
					} else {
						formFields.put(attName, createScalarField(form, attName));
					}
					// The count sets the dialog height; attributes with no matching property, or
					// whose introspection failed, are not counted.
					attsFound++;
				} catch (IntrospectionException e) {
					// An IntrospectionException skips only this attribute; any other exception
					// leaves createFields and aborts run.
					logger.fine(e.toString());
				}
			} else {
				logger.info(
					"Could not find property for " + attName);
			}
		}
		return attsFound;
	}

	/**
	 * Shared across redraws: drawFieldsArea replaces its viewport view, so an array update button
	 * can rebuild the form inside the same dialog.
	 */
	JScrollPane topScrollPane = new JScrollPane();
	
	static {
		//register the bitarray property editor
		PropertyEditorManager.registerEditor(BitArray.class, BitArrayPropertyEditor.class);
	}

	
	public void run() throws Exception {
		//allow horizontal scrolling
		topScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Fields are built first because their count sizes the dialog below.
		int fields = drawFieldsArea();
		
		Box buttonBox = Box.createHorizontalBox();
		JButton ok = new JButton(editing ? "Save" : "Create");
		ok.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Values are written into newRecord in place, one attribute at a time, so if a
					// later attribute fails, the earlier ones stay changed on the record.
					updateProperties();
					// The dialog stays open on failure so the user can correct the input and press
					// the button again.
					if (!updateSucceeded)
						return;
					if (editing && dataStore != null) {
						// Only edits are pushed to the store; a newly created record is handed to
						// listeners only.
						dataStore.updateRecord(newRecord);
					}
					notifyListener(true);
					dialog.dispose();
				}
			});
		buttonBox.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Cancel writes nothing back to newRecord, and listeners receive false with a
					// null record.
					notifyListener(false);
					dialog.dispose();
				}
			});
		buttonBox.add(cancel);
		if (editing) {
			//add a Next button
			JButton nextButton = new JButton("Next Record");
			nextButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// no action
					
				}});
			buttonBox.add(nextButton);
		}
		
		// Assigned before setVisible, so the button handlers that dispose it can only run once it
		// exists.
		dialog = new JDialog();

		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
		dialog.getContentPane().add(topScrollPane);
		dialog.getContentPane().add(buttonBox);
		// Each field adds 27 pixels to a base of 90: 10 fields give 90 + 270 = 360, and 23 fields
		// give 711, which is capped to 700, after which the scroll pane takes over.
		int height = 90 + (27 * fields);
		if (height > 700)
			height = 700;
		dialog.setSize(300, height);
		if (editing) {
			dialog.setTitle("Edit " + recordType.getTypeName());
		} else {
			dialog.setTitle("Create new " + recordType.getTypeName());
		}
		// Non-modal, so run returns right away and results arrive only through the creation
		// listeners.
		dialog.setModal(false);
		dialog.setVisible(true);

	}
	
	/**
	 * Rebuilds the whole form from newRecord; createFields puts new widgets under the same keys,
	 * replacing the old entries in both maps.
	 */
	private int drawFieldsArea() throws Exception {
		Box form = Box.createVerticalBox();
		int fields = createFields(form);
		topScrollPane.setViewportView(form);
		return fields;
		
	}
	
	/**
	 * A null record is stored but leaves the previous class and record type in place.
	 */
	public void setRecord(DataRecord editValue) {
		newRecord = editValue;
		if (newRecord != null) {
			actualClass = newRecord.getClass();
			recordType = DataRecordTypeList.getInstance().getType(actualClass);
		}
	}

	public void setDataStore(RecordBasedDataStore value) {
		dataStore = value;
	}

	protected void assignArrayValue(JTextField[] fields, String attName)
		throws Exception {
		// The descriptor is built from the record's runtime class, so it needs both array and
		// indexed getters and setters under JavaBeans naming.
		IndexedPropertyDescriptor property =
			new IndexedPropertyDescriptor(attName, newRecord.getClass());

		//now we have to create an array for the fields
		//try for editor
		Class valueType = property.getIndexedReadMethod().getReturnType();
		// The new array has one slot per text field, so writing it sets the property to exactly
		// the displayed number of elements.
		Object newArr = Array.newInstance(valueType, fields.length);

		for (int index = 0; index < fields.length; index++) {

			// Includes the BitArray editor registered in the static block, for properties of that
			// element type.
			PropertyEditor editor = PropertyEditorManager.findEditor(valueType);
			if (editor != null) {
				//set value from the text
				try {
					editor.setAsText(fields[index].getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(
						null,
						"Please provide a valid numeric value for all fields of " + attName);
					// HandledException tells updateProperties the user has already been shown a
					// message, so it skips the generic error dialog.
					throw new HandledException(e);
				}
				Array.set(newArr, index, editor.getValue());
			} else {
				/* If we're editing a GDR, the brutal hack is to
				 * set the value directly. */
				if (newRecord instanceof GDR) {
					((GDR)newRecord).setGen_data(index,fields[index].getText());
					// For a GDR each element is written directly by index, and clearing newArr
					// prevents the whole-array setter from running afterwards.
					newArr = null;
				}
			}
		}

		//do the final assignment here
		if (newArr != null) {
			// The array is wrapped in an Object[] so invoke passes it as one argument instead of
			// spreading an object array as varargs.
			Method writeMethod = property.getWriteMethod();
			Object[] args = new Object[1];
			args[0] = newArr;
			writeMethod.invoke(newRecord, args);
		}
	}

	/**
	 * Because the combo box is editable, its selected item may be text the user typed rather than
	 * a list entry; no selection passes null.
	 */
	protected void assignValue(JComponent field, String name) throws Exception {
		if (field instanceof JTextField) {
			setRegularProperty(name, ((JTextField) field).getText(), actualClass);
		} else if (field instanceof JComboBox) {
			if (((JComboBox) field).getSelectedItem() == null)
				setRegularProperty(name, null, actualClass);
			else
				setRegularProperty(
					name,
					((JComboBox) field).getSelectedItem().toString(),
					actualClass);
		}
	}

	protected void assignBitSetStringValue(JTextField field, String fieldName)
		throws Exception {
		PropertyDescriptor property =
			new PropertyDescriptor(fieldName, newRecord.getClass());
		Method setMethod = property.getWriteMethod();

		// Each '1' sets and each '0' clears the next bit position, and any other character is
		// skipped: "1010 0001" sets bits 0, 2 and 7.
		BitSet value = new BitSet();
		String valueString = field.getText();
		int valueIndex = 0;
		for (int index = 0; index < valueString.length(); index++) {
			switch (valueString.charAt(index)) {
				case '1' :
					value.set(valueIndex++, true);
					break;
				case '0' :
					value.set(valueIndex++, false);
				default :
					//do nothing
			}
		}

		Object[] args = new Object[1];
		args[0] = value;
		setMethod.invoke(newRecord, args);
	}

	/**
	 * Starts from the record's current BitSet, so bits beyond the number of check boxes keep their
	 * values, and the returned set is changed before being written back.
	 */
	protected void assignValues(JCheckBox[] fields, String name) throws Exception {
		PropertyDescriptor property =
			new PropertyDescriptor(name, newRecord.getClass());
		Method getMethod = property.getReadMethod();
		Method writeMethod = property.getWriteMethod();

		BitSet values = (BitSet)getMethod.invoke(newRecord, (Object[])null);
		if (values == null)
			values = new BitSet();

		for (int index = 0; index < fields.length; index++) {
			values.set(index, fields[index].isSelected());
		}

		Object[] valueArray = new Object[1];
		valueArray[0] = values;
		writeMethod.invoke(newRecord, valueArray);
	}

	/**
	 * Text conversion is left to DataRecordType.setTextValue, and the change event is fired with a
	 * null old value; an IllegalArgumentException shows a message and is rethrown, so
	 * updateProperties then shows its general error dialog as well.
	 */
	protected void setRegularProperty(String name, String value, Class<?> propertyClass)
		throws Exception {
		//now get the property descriptor
		PropertyDescriptor property = null;
		try {
			logger.info("name is " + name + " value is " + value);
			property = new PropertyDescriptor(name, propertyClass);
			DataRecordType.setTextValue(newRecord, property, value);
			RecordPropertyChangeDistributor.getInstance().fireChange(
				newRecord, name, null, value);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(
				null,
				value
					+ " is not a legal value for "
					+ name
					+ " of type "
					+ property.getPropertyType());
			throw e;
		}
	}

	/**
	 * Box i mirrors bit i; a null BitSet leaves every box unchecked.
	 */
	protected void initializeBitField(String attributeName, JCheckBox[] checkBoxes)
		throws Exception {
		//use the initial object to populate all the check boxes in this case

		PropertyDescriptor property =
			new PropertyDescriptor(attributeName, actualClass);
		Method getMethod = property.getReadMethod();
		Object[] args = new Object[0];
		BitSet values = (BitSet)getMethod.invoke(newRecord, args);

		for (int index = 0; index < checkBoxes.length; index++) {
			checkBoxes[index].setSelected(values == null ? false : values.get(index));
		}
	}

	/**
	 * Produces the format that assignBitSetStringValue parses, with a space after every eighth
	 * digit.
	 */
	protected void initializeBitSetStringValue(JTextField field, String fieldName)
		throws Exception {
		//use the initial object to populate the String in this case

		PropertyDescriptor property = new PropertyDescriptor(fieldName, actualClass);
		Method getMethod = property.getReadMethod();
		Object[] args = new Object[0];
		BitSet value = (BitSet)getMethod.invoke(newRecord, args);
		StringBuffer text = new StringBuffer();
		// BitSet.length() is one past the highest set bit, so trailing clear bits are not shown:
		// bits {0, 2} give "101", and bits {0, 8} give "10000000 1".
		for (int index = 0; value != null && index < value.length(); index++) {
			if (value.get(index))
				text.append("1");
			else
				text.append("0");

			if ((index + 1) % 8 == 0)
				text.append(" ");
		}
		field.setText(text.toString());
	}

	private void initializeIndexedField(String attributeName, JTextField attField,
			int index) throws Exception  {
		// Uses the runtime class, like assignArrayValue, so reading and writing resolve the same
		// accessors.
		IndexedPropertyDescriptor property =
				new IndexedPropertyDescriptor(attributeName, newRecord.getClass());
			attField.setText(
				DataRecordType.getIndexedTextValue(newRecord, property, index).toString());
	}
	
	private void initializeScalarField(String attributeName, Class<?> recordClass, JComponent attField)
		throws IllegalAccessException, InvocationTargetException, IntrospectionException {
		PropertyDescriptor property = new PropertyDescriptor(attributeName, recordClass);
		if (attField instanceof JTextField)
			((JTextField) attField).setText(
				DataRecordType.getTextValue(newRecord, property).toString());
		else if (attField instanceof JComboBox) {
			// The selection is compared by identity; when it differs from the record's value, that
			// value is appended to the list and selected.
			Object value = DataRecordType.getTextValue(newRecord, property);
			JComboBox combo = (JComboBox) attField;
			combo.setSelectedItem(value);
			if (combo.getSelectedItem() != value) {
				//the value wasn't on the list, so add it
				combo.addItem(value);
				combo.setSelectedItem(value);
			}
		}
	}
	
	/**
	 * Creates a scrollable column of labelled check boxes, one per entry in bitLabels, prefilled
	 * from the record's BitSet property.
	 */
	protected JCheckBox[] printBitArray(Box form, String fieldName, String[] bitLabels)
		throws Exception {
		//set up the scroll pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(150, 100));

		//create a vertical box
		Box bitBox = Box.createVerticalBox();
		scrollPane.setViewportView(bitBox);

		form.add(scrollPane);

		JLabel label = new JLabel(fieldName);
		bitBox.add(label);

		JCheckBox[] checkBoxes = new JCheckBox[bitLabels.length];
		for (int bitIndex = 0; bitIndex < bitLabels.length; bitIndex++) {
			checkBoxes[bitIndex] = addBitField(bitBox, bitLabels[bitIndex]);
		}

		initializeBitField(fieldName, checkBoxes);
		return checkBoxes;
	}

	/**
	 * The button parses the index field as an int, writes it through the index property's setter,
	 * then redraws the form so the array shows the new element count.
	 */
	private void printArrayUpdateButton(PropertyDescriptor indexProperty, final Method writeMethod, final String arrayProperty, Box arrayBox, final JComponent indexField) {
		
		JButton updateButton = new JButton(
				"Update " + arrayProperty);
		arrayBox.add(updateButton);
		updateButton.addActionListener(event -> {
			try {
				if (indexField instanceof JTextField) {
					JTextField indexTextField = (JTextField)indexField;
					String text = indexTextField.getText();
					try {
						// Text that is not a decimal integer is only printed, leaving the record
						// and the form unchanged.
						int value = Integer.parseInt(text);
						Object[] params = new Object[1];
						params[0] = value;
						writeMethod.invoke(newRecord, params);
						// The redraw reloads every field from newRecord, so unsaved text typed
						// into other fields is replaced by the record's current values.
						drawFieldsArea();
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		});
	}
	
	protected JTextField[] printArrayField(Box form, String fieldName, String indexField)
		throws Exception {
		//set up the scroll pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(150, 100));

		//create a vertical box
		Box bitBox = Box.createVerticalBox();
		scrollPane.setViewportView(bitBox);

		form.add(scrollPane);

		try {
			PropertyDescriptor indexProperty =
				new PropertyDescriptor(indexField, actualClass);
			Method getMethod = indexProperty.getReadMethod();
			Object[] params = new Object[0];
			// The index value is read through toString and parsed, so its getter may return any
			// type that prints as a decimal integer.
			int indexCount =
				Integer.parseInt(getMethod.invoke(newRecord, params).toString());

			// One text field per index value: a count of 3 gives entries labelled name:0, name:1
			// and name:2.
			JTextField[] arrayField = new JTextField[indexCount];
			
			printArrayUpdateButton(indexProperty, indexProperty.getWriteMethod(), 
					fieldName, bitBox, formFields.get(indexField));
			
			JLabel label =
				new JLabel(fieldName + " (keyed on " + indexField + ")");
			bitBox.add(label);

			printArrayLines (arrayField, bitBox, indexCount, fieldName);
			return arrayField;
		} catch (IntrospectionException i) {
			logger.warning("For field " + fieldName + ", index " + indexField);
			i.printStackTrace();
		}
		// Returns null after an introspection failure, and that null is what gets stored in
		// formArrayFields.
		return null;
	}

	private void printArrayLines(JTextField[] fieldArray, Box bitBox, int indexCount, String fieldName) throws Exception {
		for (int index = 0; index < indexCount; index++) {
			StringBuffer entryName = new StringBuffer(fieldName);
			entryName.append(":").append(index);
			fieldArray[index] = createTextField(bitBox, entryName.toString());
			initializeIndexedField(fieldName, fieldArray[index], index);
		}
		
	}
	
	/**
	 * Glue on both sides of the label and check box centres the pair inside the scrolling column.
	 */
	protected JCheckBox addBitField(Box bitBox, String labelText) {
		JLabel label = new JLabel(labelText);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(125, 15));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		Box hBox = Box.createHorizontalBox();
		//add glue to the box
		hBox.add(Box.createHorizontalGlue());
		hBox.add(label);
		JCheckBox checkBox = new JCheckBox();
		checkBox.setPreferredSize(new Dimension(20, 15));
		checkBox.setMaximumSize(checkBox.getPreferredSize());
		hBox.add(checkBox);
		hBox.add(Box.createHorizontalGlue());
		bitBox.add(hBox);
		return checkBox;
	}

	/**
	 * create a scalar field.  Check to see if the data type provides a list
	 * of available values.  If so, then create a drop-down list.  
	 * @param form
	 * @param labelText
	 * @throws Exception
	 */
	protected JComponent createScalarField(Box form, String labelText) throws Exception {
		//see if this field has a list of available values
		Collection<String> allowedValues = null;
		// The data store must be set before run for a drop-down to be offered; without it, every
		// scalar attribute gets a text field.
		if (dataStore != null)
			allowedValues = dataStore.getAvailableValues(labelText, recordType);
		
		JComponent field = null;
		if (allowedValues != null) {
			field = createListBox(form, labelText, allowedValues);
		} else {
			field = createTextField(form, labelText);
		}
		
		//initialize the new field
		initializeScalarField(labelText, actualClass, field);
		return field;
		
	}

	private JTextField createTextField(Box form, String labelText) {
		Box nextBox = Box.createHorizontalBox();
		nextBox.add(Box.createHorizontalStrut(20));
		JLabel label = new JLabel(labelText);
		label.setPreferredSize(new Dimension(90, 20));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		nextBox.add(label);
		JTextField text = new JTextField(10);
		text.setPreferredSize(new Dimension(60, 20));
		
		//make a special case to show the date format
		if (labelText.endsWith("Date"))
			text.setToolTipText("Use date format dd-MMM-yyyy HH24:mm:ss, like '09-JUN-2020 13:51:16'");
		nextBox.add(text);
		nextBox.add(Box.createHorizontalStrut(25));
		form.add(nextBox);
		form.add(Box.createVerticalStrut(10));
		
		return text;
	}

	private JComboBox<String> createListBox(Box form, String labelText, Collection<String> values) {
		Box nextBox = Box.createHorizontalBox();
		nextBox.add(Box.createHorizontalStrut(20));
		JLabel label = new JLabel(labelText);
		label.setPreferredSize(new Dimension(90, 19));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		nextBox.add(label);
		Vector<String> valueList = new Vector<String>(values);
		JComboBox<String> list = new JComboBox<String>(valueList); 
		// Editable, so values outside the supplied list can still be typed and saved.
		list.setEditable(true);
		list.setPreferredSize(new Dimension(110, 19));
		nextBox.add(list);
		nextBox.add(Box.createHorizontalStrut(25));
		form.add(nextBox);
		form.add(Box.createVerticalStrut(10));
		return list;
	}
		
	public void setEditing(boolean value) {
		editing = value; 
		return;
	}
	
	/**
	 * The list is created on first use, so notifyListener must tolerate a null list.
	 */
	public void addCreationListener(DataRecordCreationListener l) {
		if (listeners == null) {
			listeners = Lists.newArrayList();
		}
		listeners.add(l);
	}
	
	/**
	 * Listeners get the record only when wasCreated is true, and null otherwise.
	 */
	protected void notifyListener(boolean wasCreated) {
		if (listeners != null) {
			listeners.forEach(listener -> {
				listener.creationFinished(wasCreated, 
						wasCreated ? newRecord : null);
			});
		}
	}
	
	/**
	 * Matches attributes to properties without regard to case, whereas createFields matches them
	 * exactly.
	 */
	protected void updateProperties() {
		updateSucceeded = true;
	        try {
	                    PropertyDescriptor[] props =
	                            Introspector.getBeanInfo(recordType.getRecordClass()).getPropertyDescriptors();
	                    Iterator attList = recordType.getAttributeNames().iterator();
	                    while (attList.hasNext()) {
	                            String attName = (String) attList.next();
	                            logger.fine(" about to set " + attName);
	                            PropertyDescriptor prop = null;
	                            for (int index = 0; index < props.length && prop == null; index++) {
	                                    if (attName.toUpperCase().equals(props[index].getName().toUpperCase()))
	                                            prop = props[index];
	                            }
	                            if (prop != null) {
	                                    if (prop instanceof IndexedPropertyDescriptor) {
				   //assign array
				   assignArrayValue((JTextField[])formArrayFields.get(attName), attName);
	                                    } else {
				   // The widget was stored under the same attribute name when the form was built.
				   assignValue((JComponent)formFields.get(attName), attName);
                                                  }
	                            } else {
	                                    logger.info("Could not find property for " + attName);
	                            }
	                    }
	            
	    } catch (HandledException h) {
	    		//do nothing with this
	    		updateSucceeded = false;
	    } catch (Exception e) {
	    	// Any other failure marks the update as failed, prints the trace and shows the
	    	// exception text to the user.
	    	updateSucceeded = false;
	    	e.printStackTrace();
	    	JOptionPane.showMessageDialog(
	            null,
	            "An error occurred.  You may report this error to Example Corp technical support: " + e.toString());
	    }
	}
}

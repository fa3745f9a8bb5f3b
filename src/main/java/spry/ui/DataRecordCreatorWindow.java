/*
 * Builds a modeless Swing dialog that edits the bean properties of a DataRecord, with one form
 * field per attribute of its DataRecordType. The record class comes from the class constructor or
 * from setRecord, and createNewRecord or setRecord must supply the record before run, because
 * every field is filled by reading it. run lays the fields out through createFields, which files
 * them in formFields and formArrayFields by attribute name. The Create/Save button then has
 * updateProperties write each field back through bean setters, optionally store the record, and
 * notify the creation listeners.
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

/** This window allows a user to provide values for a new DataRecord,
 * or to edit the values of an existing one.
 *
 */
public class DataRecordCreatorWindow implements DataRecordCreator {
  
  private static Logger logger = Logger.getLogger("spry.ui");
  
  /**
   * Record being created or edited; every initialize and assign method reads or writes it by
   * reflection, so it must be non-null before run.
   */
  protected DataRecord newRecord = null;
  protected RecordBasedDataStore dataStore = null;
  /**
   * Created in run and disposed by either button; the handlers refer to it, so run must have been
   * called before they fire.
   */
  protected JDialog dialog;
  protected DataRecordType recordType;
  protected Class<?> actualClass;
  protected List<DataRecordCreationListener> listeners;
  /**
   * Chooses the button label and title, adds the Next Record button, and decides whether Save
   * calls dataStore.updateRecord.
   */
  private boolean editing;
  
  /**
   * Scalar attribute name to its text field or combo box; updateProperties reads these back, and
   * printArrayField looks up its index attribute here.
   */
  private HashMap<String, JComponent> formFields = new HashMap<>();
  /**
   * Array attribute name to one text field per element; entries are replaced when the form is
   * rebuilt after an index update.
   */
  private HashMap<String, JTextField[]> formArrayFields = new HashMap<>();
  
  public DataRecordCreatorWindow(Class<?> dataClass) {
    // Only this constructor sets actualClass, which createNewRecord needs; with the no-argument
    // constructor, setRecord must supply it.
    actualClass = dataClass;
    recordType = DataRecordTypeList.getInstance().getType(dataClass);
  }
  
  public DataRecordCreatorWindow() {
    editing = false;
    listeners = null;
  }
  
  @Override
  public void createNewRecord() throws IllegalAccessException, InstantiationException   {
    // Instantiates through the class's no-argument constructor, so record classes used this way
    // must have one.
    newRecord = (DataRecord) actualClass.newInstance();
  }
  @Override
  public DataRecord getNewRecord() {
    return newRecord;
  }
  
  /** Creates a field for each attribute of the recordClass. **/
  protected int createFields(Box form) throws Exception {
    // Bean properties are looked up once and then searched by exact name for each attribute, in
    // the order getAttributeNames returns.
    PropertyDescriptor[] props = Introspector.getBeanInfo(recordType.getRecordClass()).getPropertyDescriptors();
    int attsFound = 0;
    for (String attName : this.recordType.getAttributeNames()) {
      PropertyDescriptor prop = null;
      for (int index = 0; index < props.length && prop == null; index ++) {
        // Match the attribute to its bean property
        if (attName.equals(props[index].getName())) {
          prop = props[index];
        }
      }
      
      if (prop != null) {
        try {
          if (prop instanceof IndexedPropertyDescriptor) {
            // Array attributes get one text field per element, sized by the current value of their
            // index attribute; that attribute's field must already be in formFields for the update
            // button to work, so it must come earlier in the attribute order.
            formArrayFields.put(attName, printArrayField(form, attName, this.recordType.getArrayIndexAttribute(attName)));
          } else {
            formFields.put(attName, createScalarField(form, attName));
          }
          // Counts only attributes that got a field; run uses the count to size the dialog, so
          // skipped attributes add no height.
          attsFound ++;
        } catch (IntrospectionException ex) {
          // A field that can't be introspected is left out of the form and the maps, and the
          // remaining attributes are still processed.
          logger.fine (ex.toString());
        }
      } else {
        logger.info ("Could not find property for " + attName);
      }
    }
    return attsFound;
  }
  
  /**
   * Shared by run and drawFieldsArea so that a rebuild after an array-size update replaces the
   * viewport contents in the same dialog.
   */
  JScrollPane topScrollPane = new JScrollPane();
  
  static {
    // Registers the editor once per class load, so PropertyEditorManager.findEditor returns it for
    // BitArray values, such as elements in assignArrayValue.
    PropertyEditorManager.registerEditor(BitArray.class, BitArrayPropertyEditor.class);
  }
  
  @Override
  public void run() throws Exception {
    
    topScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    // Fields are built before the dialog exists because their count sets the window height below.
    int fields = drawFieldsArea();  // Needed to get size of window
    
    Box buttonBox = Box.createHorizontalBox();
    
    JButton ok = new JButton(editing? "Save" : "Create");
    ok.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // On a conversion error updateProperties has already told the user, so returning here
        // keeps the dialog open with its input for correction.
        if (!updateProperties()) {
          return;
        }
        // Only an edit of a record already in a store is written back; a new record is handed to
        // listeners only.
        if (editing && dataStore != null) {
          dataStore.updateRecord(newRecord);
        }
        notifyListener(true);
        dialog.dispose();
      }
    });
    buttonBox.add(ok);
    
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        notifyListener(false);
        dialog.dispose();
      }
    });
    buttonBox.add(cancel);
    
    if (editing) {
      JButton nextButton = new JButton("Next Record");
      nextButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // TODO Not implemented yet.
        }
      });
      buttonBox.add(nextButton);
    }
    
    dialog = new JDialog();
    dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
    dialog.getContentPane().add(topScrollPane);
    dialog.getContentPane().add(buttonBox);
    // Each field adds 27 pixels to a 90-pixel base, capped at 700; for example 10 fields give 360,
    // and 23 fields would give 711, cut to 700.
    int height = 90 + 27 * fields;
    if (height > 700) {
      height = 700;
    }
    dialog.setSize(300,height);
    if (editing) {
      dialog.setTitle("Edit " + recordType.getTypeName());
    } else {
      dialog.setTitle("Create new " + recordType.getTypeName());
    }
    // Modeless, so run returns right after showing the dialog, and the results arrive later
    // through the creation listeners.
    dialog.setModal(false);
    dialog.setVisible(true);
  }
  
  private int drawFieldsArea() throws Exception {
    Box form = Box.createVerticalBox();
    // Each call builds a fresh Box and re-registers fields in the maps, overwriting earlier
    // entries of the same names.
    int fields = createFields(form);
    
    topScrollPane.setViewportView(form);
    return fields;
  }
  
  /** Sets record to be edited.  It is inserted as-is, no copy is made. */
  @Override
  public void setRecord(DataRecord editValue) {
    // Also resets actualClass and recordType to the record's own class, so a subclass record gets
    // that subclass's attributes; a null record leaves both unchanged.
    newRecord = editValue;
    if (newRecord != null) {
      actualClass = newRecord.getClass();
      recordType = DataRecordTypeList.getInstance().getType(actualClass);
    }
  }
  
  @Override
  public void setDataStore(RecordBasedDataStore value) {
    dataStore = value;
  }
  
  /** Given an array of text fields and property name, sets an array property
   * with values obtained from that field.
   */
  protected void assignArrayValue (JTextField[] fields, String attName) throws Exception {
    // The element type comes from the indexed getter's return type, and the new array has exactly
    // as many elements as there are fields.
    IndexedPropertyDescriptor property = new IndexedPropertyDescriptor(attName, newRecord.getClass());
    Class<?> valueType = property.getIndexedReadMethod().getReturnType();
    Object newArr = Array.newInstance(valueType, fields.length);
    
    for (int index = 0; index < fields.length; index++) {
      // The editor converts each field's text to the element type; for numeric types, text that
      // won't parse raises NumberFormatException.
      PropertyEditor editor = PropertyEditorManager.findEditor(valueType);
      if (editor != null) {
        try {
          editor.setAsText(fields[index].getText());
        } catch (NumberFormatException nfe) {
          JOptionPane.showMessageDialog(null,
                  "Please provide a valid numeric value for all fields of " + attName);
          // HandledException tells updateProperties that a dialog was already shown, so it returns
          // false without a second message.
          throw new HandledException(nfe);
        }
        // Copies the converted value into the element; without an editor the element keeps the
        // array's default value.
        Array.set(newArr, index, editor.getValue());
      } else {
        // No property editor for this element type; GDR values are set one at a time.
        if (newRecord instanceof GDR) {
          ((GDR) newRecord).setGen_data(index, fields[index].getText());
          
          // Also, set the property to null so it isn't processed at the end of
          // this method...
          newArr = null;
        }
      }
    }
    
    // The whole array is written through the plain setter in one call, replacing the record's
    // previous array.
    if (newArr != null ) {
      Method writeMethod = property.getWriteMethod();
      Object[] args = new Object[1];
      args[0] = newArr;
      writeMethod.invoke(newRecord, args);
    }
  }
  
  protected void assignValue (JComponent field, String name) throws Exception {
    if (field instanceof JTextField) {
      setRegularProperty(name, ((JTextField)field).getText(), actualClass);
    } else if (field instanceof JComboBox) {
      // An editable combo box can have no selection, and that is passed on as a null text value.
      if (((JComboBox<?>)field).getSelectedItem() == null) {
        setRegularProperty(name, null, actualClass);
      } else {
        setRegularProperty(name, ((JComboBox<?>)field).getSelectedItem().toString(), actualClass);
      }
    }
  }
  
  /** Sets a BitSet property from a string of '0' and '1' characters; other characters are skipped. **/
  protected void assignBitSetStringValue(JTextField field, String fieldName) throws Exception {
    // The property is resolved against the record's runtime class, not actualClass.
    PropertyDescriptor property = new PropertyDescriptor(fieldName, newRecord.getClass());
    Method setMethod = property.getWriteMethod();
    
    BitSet value = new BitSet();
    String valueString = field.getText();
    
    int valueIndex = 0;
    // Only '0' and '1' advance the bit index, so "1 0x1" sets bits 0 and 2, clears bit 1 and
    // ignores the space and the x; the groups of eight written by initializeBitSetStringValue read
    // back unchanged.
    for (int index = 0; index < valueString.length(); index ++) {
      switch (valueString.charAt(index)) {
      case '1' :
        value.set(valueIndex++, true);
        break;
      case '0' :
        value.set(valueIndex++, false);
        break;
      }
    }
    
    Object[] args = new Object[1];
    args[0] = value;
    
    setMethod.invoke(newRecord, args);
  }
  
  
  protected void assignValues (JCheckBox[] fields, String name) throws Exception {
    PropertyDescriptor property = new PropertyDescriptor(name, newRecord.getClass());
    Method getMethod = property.getReadMethod();
    Method writeMethod = property.getWriteMethod();
    
    // The existing BitSet is updated in place, so bits at or beyond the number of check boxes keep
    // their previous values.
    BitSet values = (BitSet)getMethod.invoke(newRecord, new Object[] {});
    if (values==null) {
      values = new BitSet();
    }
    for (int index = 0; index < fields.length; index++) {
      // Check box i maps to bit i.
      values.set(index, fields[index].isSelected());
    }
    Object[] valueArray = new Object[1];
    valueArray[0] = values;
    writeMethod.invoke(newRecord, valueArray);
  }
  
  
  
  
  protected void setRegularProperty (String name, String value, Class<?> propertyClass) throws Exception {
    PropertyDescriptor property = null;
    try {
      logger.info ("name is " + name + " value is " + value);
      // The descriptor comes from the supplied class, and DataRecordType.setTextValue converts the
      // text to the property type.
      property = new PropertyDescriptor(name, propertyClass);
      
      DataRecordType.setTextValue(newRecord, property, value);
      // Fired only after a successful set, with null as the old value, since the previous value is
      // not read.
      RecordPropertyChangeDistributor.getInstance().fireChange(newRecord, name, null, value);
    } catch (IllegalArgumentException i) {
      // A value the setter rejects is reported with the property type, then wrapped so
      // updateProperties returns false quietly.
      JOptionPane.showMessageDialog(null, value + " is not a legal value for " + name + " of type " + property.getPropertyType());
      throw new HandledException(i);
    }
  }
  
  protected void initializeBitField (String attributeName, JCheckBox[] checkBoxes) throws Exception {
    PropertyDescriptor property = new PropertyDescriptor(attributeName, actualClass);
    Method getMethod = property.getReadMethod();
    
    Object[] args = new Object[]{};
    BitSet values = (BitSet)getMethod.invoke(newRecord, args);
    for (int index = 0; index < checkBoxes.length; index++) {
      // A null BitSet leaves every check box cleared.
      checkBoxes[index].setSelected(values == null? false : values.get(index));
    }
  }
  
  // Shows a BitSet property as '0'/'1' characters, in groups of eight.
  protected void initializeBitSetStringValue (JTextField field, String fieldName) throws Exception {
    PropertyDescriptor property = new PropertyDescriptor(fieldName, actualClass);
    Method getMethod = property.getReadMethod();
    
    Object[] args = new Object[]{};
    BitSet value = (BitSet)getMethod.invoke(newRecord, args);
    
    StringBuffer text = new StringBuffer();
    // BitSet.length is one past the highest set bit, so trailing clear bits are not shown; bits
    // {0, 2} display as "101".
    for (int index = 0; value != null && index < value.length(); index++) {
      if (value.get(index)) {
        text.append("1");
      } else {
        text.append("0");
      }
      // Adds a space after every eighth bit, for example "10000001 1" for bits 0, 7 and 8.
      if ((index + 1) % 8 == 0) {
        text.append(" ");
      }
    }
    field.setText(text.toString());
  }
  
  private void initializeIndexedField (String attributeName, JTextField attField, int index)
          throws Exception {
    
    IndexedPropertyDescriptor property = new IndexedPropertyDescriptor(attributeName, newRecord.getClass());
    // Each element's display text comes from DataRecordType.getIndexedTextValue, and its toString
    // means that value must not be null.
    attField.setText(DataRecordType.getIndexedTextValue(newRecord, property, index).toString());
  }
  
  private void initializeScalarField (String attributeName, Class<?> recordClass, JComponent attField)
          throws IllegalAccessException, InvocationTargetException, IntrospectionException {
    PropertyDescriptor property = new PropertyDescriptor(attributeName, recordClass);
    if (attField instanceof JTextField) {
      ((JTextField)attField).setText(DataRecordType.getTextValue(newRecord, property).toString());
    } else if (attField instanceof JComboBox) {
      // The current value is selected if it is among the allowed values.
      Object value = DataRecordType.getTextValue(newRecord, property);
      @SuppressWarnings("unchecked")
      JComboBox<Object> combo = (JComboBox<Object>)attField;
      combo.setSelectedItem(value);
      // If the value did not end up selected, it is added to the list and then selected.
      if (combo.getSelectedItem() != value) {
        combo.addItem(value);
        combo.setSelectedItem(value);
      }
    }
  }
  
  /**
   * Adds a scrollable vertical box with a labelled check box for each bit,
   * initialized from the record.
   */
  protected JCheckBox[] printBitArray(Box form, String fieldName, String bitLabels[]) throws Exception {
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setPreferredSize(new Dimension(150,100));
    Box bitBox = Box.createVerticalBox();
    scrollPane.setViewportView(bitBox);
    form.add(scrollPane);
    
    JLabel label = new JLabel(fieldName);
    bitBox.add(label);

    JCheckBox[] checkBoxes = new JCheckBox[bitLabels.length];
    for (int bitIndex = 0; bitIndex < bitLabels.length; bitIndex++) {
      checkBoxes[bitIndex] = addBitField (bitBox, bitLabels[bitIndex]);
    }
    // Check boxes are filled only after all exist, because initializeBitField walks the whole
    // array by index.
    initializeBitField (fieldName, checkBoxes);
    return checkBoxes;
  }

  /**
   * Adds an update button at the end of an array property.
   */
  private void printArrayUpdateButton(PropertyDescriptor indexProperty, Method writeMethod, String arrayProperty, Box arrayBox, JComponent indexField) {
    JButton updateButton = new JButton("Update " + arrayProperty);
    arrayBox.add(updateButton);
    updateButton.addActionListener(
            (event) -> {
              try {
                // Does nothing unless the index attribute's field is a text field; a combo box or
                // a missing field leaves the button inert.
                if (indexField instanceof JTextField) {
                  JTextField indexTextField = (JTextField) indexField;
                  String text = indexTextField.getText();
                  try {
                    int value = Integer.parseInt(text);
                    Object params[] = new Object[1];
                    params[0] = value;
                    // Writes the new count through the index property's setter, so the record's
                    // array size attribute changes before the form is rebuilt.
                    writeMethod.invoke(newRecord, params);
                    
                    // Rebuilding refills every field from the record, so values typed into other
                    // fields but not yet saved are replaced by the record's current ones.
                    drawFieldsArea();
                  } catch (NumberFormatException nfe) {
                    // Text that isn't an integer is only printed, and the form stays as it was.
                    nfe.printStackTrace();
                  }
                }
              } catch (Exception ioe) {
                ioe.printStackTrace();
              }
            }
    );
  }


  /**
   * Adds a scrollable vertical box with a text field for each element of an
   * array property.
   * Precondition: the index property is a scalar
   * 
   */
  protected JTextField[] printArrayField(Box form, String fieldName, String indexField) throws Exception {
    
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setPreferredSize(new Dimension(150,100));
    Box bitBox = Box.createVerticalBox();
    scrollPane.setViewportView(bitBox);
    
    form.add(scrollPane);
    
    try {
      PropertyDescriptor indexProperty = new PropertyDescriptor(indexField, actualClass);
      Method getMethod = indexProperty.getReadMethod();
      Object[] params = new Object[0];
      // The count is parsed from the index getter's value as text, so a value of 3 yields three
      // element fields named like "attr:0" to "attr:2".
      int indexCount = Integer.parseInt(getMethod.invoke(newRecord, params).toString());

      JTextField[] arrayField = new JTextField[indexCount];
      // The button is added before the label, so it sits at the top of the scrolling box.
      printArrayUpdateButton (indexProperty, indexProperty.getWriteMethod(), fieldName, bitBox, formFields.get(indexField));
      
      JLabel label = new JLabel(fieldName + " (keyed on " + indexField + ")");
      bitBox.add(label);
      printArrayLines(arrayField, bitBox, indexCount, fieldName);
      return arrayField;
    } catch (IntrospectionException ex) {
      logger.warning("For field " + fieldName + ", index " + indexField);
      ex.printStackTrace();
      // A null return is stored in formArrayFields, so this attribute then has no element fields
      // to read back.
      return null;
    }
  }
  
  private void printArrayLines(JTextField[] fieldArray, Box bitBox, int indexCount, String fieldName) throws Exception {
    for (int index = 0; index < indexCount; index ++) {
      StringBuffer entryName = new StringBuffer(fieldName);
      entryName.append(":").append(index);
      fieldArray[index] = createTextField(bitBox, entryName.toString());
      // Each field is filled from the record right after it is created, so the record's array must
      // already hold at least indexCount elements.
      initializeIndexedField(fieldName, fieldArray[index], index);
    }
  }

  
  protected JCheckBox addBitField (Box bitBox, String labelText) {
    JLabel label = new JLabel(labelText);
    label.setHorizontalAlignment(SwingConstants.TRAILING);
    label.setPreferredSize(new Dimension(125,15));
    label.setHorizontalAlignment(SwingConstants.TRAILING);
    
    Box hBox = Box.createHorizontalBox();
    hBox.add(Box.createHorizontalGlue());
    hBox.add(label);
    
    JCheckBox checkBox = new JCheckBox();
    checkBox.setPreferredSize(new Dimension(20,15));
    // Fixing the maximum at the preferred size stops the box layout from stretching the check box.
    checkBox.setMaximumSize(checkBox.getPreferredSize());
    
    hBox.add(checkBox);
    hBox.add(Box.createHorizontalGlue());
    
    bitBox.add(hBox);
    
    return checkBox;
  }
  
  /* *
  * Adds the name and value of the attribute to the given Box
  * (representing one field or text-box in the dialog).
  * If this attribute has a limited number of legal values, a combo-box
  * will be created.
  */
  protected JComponent createScalarField(Box form, String labelText) throws Exception {
    Collection<String> allowedValues = null;
    
    if (this.dataStore != null) {
      // The store's allowed values for this attribute decide the widget; a null collection means
      // free text.
      allowedValues = this.dataStore.getAvailableValues(labelText, recordType);
    }
    JComponent field = null;
    // An empty but non-null collection still produces a combo box, whose editable text lets the
    // user type any value.
    if (allowedValues != null) {
      field = createListBox(form, labelText, allowedValues);
    } else {
      field = createTextField(form, labelText);
    }
    // Both widget kinds are filled from the record right after creation.
    initializeScalarField(labelText, actualClass, field);
    return field;
  }
  
  private JTextField createTextField(Box form, String labelText) {
    Box nextBox = Box.createHorizontalBox();
    nextBox.add(Box.createHorizontalStrut(20));
    
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(new Dimension(90,20));
    label.setHorizontalAlignment(SwingConstants.TRAILING);
    nextBox.add(label);

    JTextField text = new JTextField(10);
    text.setPreferredSize(new Dimension(60,20));
    // Attributes whose names end in "Date" get a tooltip describing the expected date text.
    if (labelText.endsWith("Date")) {
      text.setToolTipText("Use date format dd-MMM-yyyy HH24:mm:ss, like '09-JUN-2020 13:51:16'");
    }
    nextBox.add(text);

    nextBox.add(Box.createHorizontalStrut(25));
    form.add(nextBox);
    form.add(Box.createVerticalStrut(10));

    return text;
  }

  private JComboBox<String> createListBox(Box form, String labelText, Collection<String> values) {
    final Box nextBox = Box.createHorizontalBox();
    nextBox.add(Box.createHorizontalStrut(20));
    
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(new Dimension(90,19));
    label.setHorizontalAlignment(SwingConstants.TRAILING);
    nextBox.add(label);

    Vector<String> valueList = new Vector<>(values);
    JComboBox<String> list = new JComboBox<>(valueList);
    // Editable so values outside the store's list can still be entered; assignValue reads
    // getSelectedItem, which holds the typed text.
    list.setEditable(true);
    list.setPreferredSize(new Dimension(110, 19));
    nextBox.add(list);

    nextBox.add(Box.createHorizontalStrut(25));
    form.add(nextBox);
    form.add(Box.createVerticalStrut(10));

    return list;
  }
  
  @Override
  public void setEditing(boolean value) {
    editing = value;
  }

  @Override
  public void addCreationListener(DataRecordCreationListener listener) {
    if (this.listeners == null) {
      // The listener list is created lazily, so notifyListener has to handle it still being null
      // when no listener was added.
      listeners = Lists.newArrayList();
    }
    this.listeners.add(listener);
  }

  protected void notifyListener(boolean wasCreated) {
    if (listeners != null) {
      // Listeners receive the record only when it was created or saved; after Cancel they get
      // null.
      listeners.forEach(listener -> listener.creationFinished(wasCreated, wasCreated ? newRecord : null));
    }
  }
  
  /**
   * Updates properties of the DataRecord that is having its values assigned from this form.
   */
  protected boolean updateProperties() {
    try {
      // Unlike createFields, attribute names are matched against bean properties ignoring case.
      PropertyDescriptor[] props = Introspector.getBeanInfo(recordType.getRecordClass()).getPropertyDescriptors();
      for (String attName : this.recordType.getAttributeNames()) {
        logger.fine (" about to set " + attName);
        
        PropertyDescriptor prop = null;
        for (int index = 0; index < props.length && prop == null; index ++) {
          if (attName.toUpperCase().equals(props[index].getName().toUpperCase())) {
            prop = props[index];
          }
        }
        
        if (prop != null) {
          if (prop instanceof IndexedPropertyDescriptor) {
            // Array attributes are rebuilt from their element fields and set as a whole; scalar
            // attributes go through their text field or combo box.
            assignArrayValue(formArrayFields.get(attName), attName);
          } else {
            assignValue(formFields.get(attName), attName);
          }
        } else {
          logger.info ("Could not find property for " + attName);
        }
      }
    } catch (HandledException h) {
      // This exception means that this was already taken
      // care of, and no dialog should be popped up.
      return false;
    } catch (Exception e) {
      // Unexpected failures are printed and shown in a generic message, and returning false keeps
      // the dialog open.
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, "An error occurred.  You may report this error to Northwind Labs technical support: " + e.toString());
      return false;
    }
    return true;
  }
  
}

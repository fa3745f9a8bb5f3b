/*
 * Provides a Swing dialog in which the user picks the tests, grouping fields, labels, histogram
 * binning, outlier limits, part exclusions and drawing options for a DataStoreChart, and then
 * reads those choices back through getters. The constructor stores the chart, data store and part
 * holder and then calls draw, which runs the inherited build steps that call back into
 * addTestTable, addAdditionalFields and addButtonRow. Which controls exist depends on the chart's
 * allows flags, so many fields stay null when the chart does not support them. Most checkbox and
 * combo states start from and are saved back to user Preferences under fixed keys. With a consumer
 * the dialog is non-modal and each Run press hands the dialog to that consumer; without one it is
 * modal and closes on OK.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.MultiFileDataStore;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.tables.PartTableModel;
import spry.model.tables.SanityLimitsTableModel;
import spry.model.test.SanityLimit;
import spry.model.test.TestResultScaler;
import spry.model.util.NumberStringSorter;
import spry.ui.util.DialogUtils;
import spry.ui.util.FilteredTableModel;
import spry.ui.util.ListEditor;
import spry.ui.util.TestSelectionDialog;
import spry.ui.util.TestSelectionTableModel;
import spry.util.DoubleToDouble;
import spry.util.GroupingOptions;

public class ChartDefinitionDialog extends TestSelectionDialog {
	private DataStoreChart chart;
	/**
	 * Holds the grouping combo boxes built by populateGroupsBox; it stays null when the chart does
	 * not allow groups, and getGroupingLevels treats that as no grouping.
	 */
	private List<JComboBox<String>> groupFields = null;
	protected TestSelectionTableModel yTestModel = null;
	private JTextField graphLabelField = new JTextField();
	private JTextField xLabelField = new JTextField();
	private JTextField yLabelField = new JTextField();
	private JCheckBox separateGroups, separatePins, useSanityLimits, useSequentialGroups, showOnePlot, labelGroups;
	private JButton editSanityLimits, excludePartList;
	private JCheckBox drawStats, drawLimits, drawPatLimits;
	private JComboBox<String> lineChoices, transforms;
	private JCheckBox useAnova;
	private JFormattedTextField binCountBox, binWidthBox;
	private JTable yTable = null;
	/**
	 * Minimum number of selected tests that validateTestCount accepts before OK or Run can go on.
	 */
	private int requiredTestCount = 1;
	private DataStore dataStore;
	private Preferences prefs;
	/**
	 * Per-test outlier limits, created lazily by getSanityLimits or replaced wholesale by the
	 * limits editor; a test already present is not recomputed.
	 */
	private Map<Test, SanityLimit> sanityLimits = null;
	/**
	 * Summary list used to seed default sanity limits; if none was passed in, getSanityLimits
	 * takes it from the data store's part holder or starts an empty one.
	 */
	private BasicSummaryList<?> summaryForSanities = null;
	private Collection<String> testConditionNames = null;
	private JCheckBox drawNormalDist = null;
	/**
	 * Parts chosen in the part filter; it stays null until the user confirms that editor once.
	 */
	private Set<PartInsertion> excludedParts = null;
	private PartResultHolder partResultHolder = null;
	/**
	 * Values chosen in each group's filter editor, keyed by grouping attribute; an attribute with
	 * no entry has no value filter.
	 */
	private SetMultimap<GroupingOptions, String> groupFieldValues = TreeMultimap.create();
	private DoubleToDouble transformFunction = null;
	JComboBox<GaugeSigmaChoices> sigmaChoices = null;
	private Logger logger = Logger.getLogger("spry.ui");
	/**
	 * Starts as FAST to match the radio button that addHistogramFields selects first.
	 */
	private BinSpecification binSpecChoice = BinSpecification.FAST;
	/**
	 * True for a modal dialog that closes on OK; a non-null consumer turns it false so the window
	 * stays open and the button reads Run.
	 */
	private boolean closeOnOk = true;
	Consumer<ChartDefinitionDialog> dialogConsumer = null;
	/**
	 * These strings are the line fitting combo items, the value stored under the "Fit Line Using
	 * Method" preference and the value getLineFitting returns, so callers can compare against
	 * them.
	 */
	public static final String LINE_FITTING_NONE = "No Line";
	public static final String LINE_FITTING_OLS = "Ordinary Least Squares Regression";
	public static final String LINE_FITTING_POWER = "Power Regression";
	public static final String LINE_FITTING_POLYNOMIAL = "Polynomial Regression";
	public static final String LINE_FITTING_CONNECT = "Connect Points";

	/************************************************************************
	 * When you use this constructor, you provide a specific DataStoreChart.
	 * @param tm
	 * @param title
	 * @param requiredTestCount
	 * @param chart
	 * @param ds
	 * @param bsl
	 * @param tcNames
	 * @param prh
	 * @param dialogConsumer - If this is not null, then this dialog will appear in a window
	 * 							that is not modal.  Graphs will be created by having the 
	 * 							{@link accept} method called on the dialogConsumer.
	 ***********************************************************************/
	public ChartDefinitionDialog(TestSelectionTableModel tm, String title, int requiredTestCount, DataStoreChart chart, DataStore ds,
			BasicSummaryList<?> bsl, Collection<String> tcNames, PartResultHolder prh,
			Consumer<ChartDefinitionDialog> dialogConsumer) {
		// draw is called only at the end, after super and all field initializers have run, because
		// the build methods read chart, prefs, closeOnOk, dialogConsumer and transformNames.
		super(tm, title, ds);
		this.requiredTestCount = requiredTestCount;
		this.chart = chart;
		this.dataStore = ds;
		this.testConditionNames = tcNames;
		prefs = Preferences.userNodeForPackage(this.getClass());
		this.summaryForSanities = bsl;
		// A passed part holder wins; otherwise the data store's holder is used, and with neither
		// it stays null, which later stops the part and group filters from finding parts.
		if (prh != null) {
			this.partResultHolder = prh;
		} else {
			if (ds != null) {
				this.partResultHolder = ds.getPartResultHolder();
			}
		}
		if (dialogConsumer != null) {
			this.dialogConsumer = dialogConsumer;
			this.closeOnOk = false;
 		}
		this.draw();
	}

	public DataStoreChart getChart() {
		return chart;
	}

	@Override
	protected String makeTitle() {
		// With a chart the title names its type, for example "Select Tests to Include for " plus
		// the type name; without one it falls back to the title given to the superclass.
		if (chart != null) {
			String newTitle = "Select Tests to Include for " + chart.getTypeName();
			return newTitle;
		} else {
			return title;
		}
	}

	public List<GroupingOptions> getGroupingLevels() {
		// Builds a fresh list on every call, taking the grouping attribute of each box in order
		// and skipping boxes whose text maps to no attribute, such as a blank choice; with groups
		// [Site, blank, Lot] the result is [Site, Lot].
		List<GroupingOptions> groupFieldValues = new ArrayList<>(3);
		if (chart.allowsGroups() && groupFields != null) {
			for (JComboBox<String> box : groupFields) {
				String selected = (String) box.getSelectedItem();
				GroupingOptions att = GroupingOptions.getGroupAttributeName((String) selected);
				if (att != null) {
					groupFieldValues.add(att);
				}
			}
		}
		return groupFieldValues;
	}

	public String getGraphLabel() {
		return graphLabelField.getText();
	}

	public void setGraphLabel(String value) {
		graphLabelField.setText(value);
	}

	public String getxLabel() {
		return xLabelField.getText();
	}

	public void setxLabel(String value) {
		xLabelField.setText(value);
	}

	public String getyLabel() {
		return yLabelField.getText();
	}

	public void setyLabelField(String value) {
		yLabelField.setText(value);
	}

	@Override
	protected void addAdditionalFields(Box mainBox) {
		// The order here sets the layout: group and label boxes, then histogram bin choices, then
		// the option checkboxes.
		mainBox.add(Box.createVerticalStrut(10));
		addGroupsAndLabels(mainBox);
		addHistogramFields(mainBox);
		addCheckBoxes(mainBox);
	}

	private JRadioButton addRadioButton(ButtonGroup bg, String name, JComponent parent,
			ActionListener listener) {
		// Adds the button to both the group, for mutual exclusion, and the parent panel, for
		// display, and wires the shared listener.
		JRadioButton rb = new JRadioButton(name);
		bg.add(rb);
		parent.add(rb);
		rb.addActionListener(listener);
		return rb;
	}
	
	private void addHistogramFields(JComponent mainBox) {
		// Only charts with ranged bins get the bin controls, so binCountBox, binWidthBox and
		// drawNormalDist stay null otherwise.
		if (!chart.allowsRangedBins()) {
			return;
		}
		Box outerHbox = Box.createHorizontalBox();
		Box hBox = Box.createHorizontalBox();
		ButtonGroup bg = new ButtonGroup();				
		ActionListener listener = new ActionListener() {					
			public void actionPerformed(ActionEvent e) {
				// The action command is the radio button's text, which is the label string of a
				// BinSpecification, so it selects which entry box is visible and which constant is
				// recorded.
				String text = e.getActionCommand();
				binCountBox.setVisible(text.equals(BinSpecification.SPECIFY_COUNT.label));
				binWidthBox.setVisible(text.equals(BinSpecification.SPECIFY_RANGE.label));
				// Visibility changes alter the row's layout, so it is revalidated and repainted
				// for the shown box to appear.
				hBox.revalidate();
				hBox.repaint();
				// BinSpecification.get compares by reference, and this works because the command
				// is the same String object the button was built from via toString.
				binSpecChoice = BinSpecification.get(text);					
			}					
		};
		JRadioButton fast = addRadioButton(bg, BinSpecification.FAST.toString(), hBox, listener);
		fast.setSelected(true);
		addRadioButton(bg, BinSpecification.OPTIMAL.toString(), hBox, listener);
		addRadioButton(bg, BinSpecification.SPECIFY_COUNT.toString(), hBox, listener);
		binCountBox = new JFormattedTextField(NumberFormat.getIntegerInstance());
		binCountBox.setColumns(1);
		binCountBox.setVisible(false);
		// The default count of 7 matches the SPECIFY_COUNT constant's starting attribute.
		binCountBox.setText("7");
		hBox.add(binCountBox);
		addRadioButton(bg, BinSpecification.SPECIFY_RANGE.toString(), hBox, listener);						
		DecimalFormat decimalFormat = new DecimalFormat();
		// Allows up to 15 fraction digits so that small bin widths typed by the user are not
		// rounded away by the format.
		decimalFormat.setMaximumFractionDigits(15);
		binWidthBox = new JFormattedTextField(decimalFormat);
		binWidthBox.setVisible(false);
		binWidthBox.setText("0.1");
		hBox.add(binWidthBox); 
		drawNormalDist = new JCheckBox("Draw Normal Curve");
		drawNormalDist.setSelected(prefs.getBoolean("Draw Normal Curve", false));
		hBox.setBorder(new LineBorder(Color.BLACK));
		outerHbox.add(hBox);
		outerHbox.add(drawNormalDist);
		mainBox.add(outerHbox);				
	}

	public boolean isDrawNormalDist() {
		return (drawNormalDist != null && drawNormalDist.isSelected());
	}

	public BinSpecification getBinSpecChoice() {
		// Copies the text of the visible entry box into the chosen constant before returning it;
		// the value is stored on the enum constant itself, so it stays there until set again. FAST
		// and OPTIMAL keep their null attribute.
		if (binSpecChoice == BinSpecification.SPECIFY_COUNT) {
			binSpecChoice.setAttr(binCountBox.getText());
		} else if (binSpecChoice == BinSpecification.SPECIFY_RANGE) {
			binSpecChoice.setAttr(binWidthBox.getText());
		}
		return binSpecChoice;
	}

	private void addCheckBoxes(JComponent mainBox) {
		Box checkBoxesBox = Box.createHorizontalBox();
		if (chart.allowsDrawStats()) {
			// The preference keys here must match the ones the OK handler writes; note that the
			// spec-limits box is stored under "Draw limits", not its label.
			drawStats = new JCheckBox("Draw stats", prefs.getBoolean("Draw stats", true));
			checkBoxesBox.add(drawStats);
		}
		if (chart.allowsLimits()) {
			drawLimits = new JCheckBox("Draw spec limits", prefs.getBoolean("Draw limits", true));
			checkBoxesBox.add(drawLimits);
		}
		if (chart.allowsLimits()) {
			drawPatLimits = new JCheckBox("Draw PAT limits", prefs.getBoolean("Draw PAT limits", false));
			checkBoxesBox.add(drawPatLimits);
		}
		// This box exists only for charts that allow sequential groups, so its field can be null.
		if (chart.allowSequentialGroups()) {
			useSequentialGroups = new JCheckBox("Draw groups sequentially", prefs.getBoolean("Sequential Groups", true));
			checkBoxesBox.add(useSequentialGroups);
		}
		// The outlier filter checkbox and its two editor buttons are always built, so
		// useSanityLimits is never null once the dialog is drawn.
		useSanityLimits = new JCheckBox("Filter outliers", prefs.getBoolean("Filter outliers", false));
		checkBoxesBox.add(useSanityLimits);
		editSanityLimits = new JButton(new EditSanityLimits());
		checkBoxesBox.add(editSanityLimits);
		excludePartList = new JButton(new EditPartFilter());
		checkBoxesBox.add(excludePartList);
		
		JButton changeChart = new JButton(new ChangeChartAction());
		checkBoxesBox.add(changeChart);
		
		mainBox.add(checkBoxesBox);
		if (chart.allowsLineFitting()) {
			Box lineFittingBox = Box.createHorizontalBox();
			lineFittingBox.add(new JLabel("Fit Line Using Method"));
			lineChoices = new JComboBox<>();
			lineChoices.addItem(LINE_FITTING_NONE);
			lineChoices.addItem(LINE_FITTING_CONNECT);
			lineChoices.addItem(LINE_FITTING_OLS);
			lineChoices.addItem(LINE_FITTING_POLYNOMIAL);
			lineChoices.addItem(LINE_FITTING_POWER);
			// Restores the last saved method; a null or unknown stored value leaves the combo's
			// current selection in place.
			lineChoices.setSelectedItem(prefs.get("Fit Line Using Method", null));
			lineFittingBox.add(lineChoices);
			lineFittingBox.add(Box.createHorizontalGlue());
			mainBox.add(lineFittingBox);
		}
		if (chart.allowSigmaChoices()) {
			Box sigmaBox = Box.createHorizontalBox();
			sigmaBox.add(new JLabel("Sigma Value"));
			sigmaChoices = new JComboBox<>();
			// The saved sigma choice is stored by enum name; six is the default when nothing is
			// stored.
			String selectedStr = prefs.get("Sigma Choice", GaugeSigmaChoices.six.name());			
			for (GaugeSigmaChoices choice : GaugeSigmaChoices.values()) {
				sigmaChoices.addItem(choice); 
			}
			GaugeSigmaChoices selected = GaugeSigmaChoices.six;			
			// A stored name that no longer matches a constant throws IllegalArgumentException,
			// which is swallowed so the selection falls back to six.
			try {
				selected = GaugeSigmaChoices.valueOf(selectedStr);
			} catch (IllegalArgumentException e) {}
			sigmaChoices.setSelectedItem(selected);
			sigmaBox.add(sigmaChoices);				
			sigmaBox.add(Box.createHorizontalGlue());
			sigmaBox.add(new JLabel("Use ANOVA"));
			useAnova = new JCheckBox();
			useAnova.setSelected(prefs.getBoolean("Use Anova", false));
			sigmaBox.add(useAnova);
			sigmaBox.add(Box.createHorizontalGlue());
			mainBox.add(sigmaBox);
		}
	}

	private void addGroupsAndLabels(JComponent mainBox) {
		Box groupAndLabelsBox = Box.createHorizontalBox();
		Box groupBox = Box.createVerticalBox();
		// Without group support the group box is left empty but is still added, so the labels box
		// keeps its place in the row.
		if (chart.allowsGroups()) {
			populateGroupsBox(groupBox);
		}
		Box labelsBox = Box.createVerticalBox();
		populateLabelsBox(labelsBox);
		groupAndLabelsBox.add(groupBox);
		groupAndLabelsBox.add(Box.createHorizontalStrut(10));
		groupAndLabelsBox.add(labelsBox);
		mainBox.add(groupAndLabelsBox);
	}

	private void populateGroupsBox(Box groupBox) {
		groupBox.setBorder(new LineBorder(Color.BLACK));
		// Three grouping boxes are made, seeded with the chart's default groups and the test
		// condition names; the lambda tells the helper whether each option is allowed, with test
		// and testPF depending on the chart and every other option allowed.
		groupFields = DialogUtils.makeGroupFields(3, groupBox, 
				(chart==null)? null : chart.getDefaultGroups(), testConditionNames, (option) -> {
					if (option == GroupingOptions.test) {
						return chart.allowsGroupByTest();
					} else if (option == GroupingOptions.testPF) {
						return chart.allowsGroupByTestPF();
					}
					return true;
				});
		// Each grouping box gets its own hidden filter button, added beside it in the same parent
		// panel.
		for (JComboBox<String> field : groupFields) {
			JButton filter = new JButton("Filter Values");
			filter.setVisible(false);
			field.getParent().add(filter);
			filter.addActionListener(new GroupFilter(field));
			field.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					@SuppressWarnings("unchecked")
					JComboBox<String> source = (JComboBox<String>) ae.getSource();
					Object selectedGroup = source.getSelectedItem();
					// The filter button is only shown once a non-empty group is chosen; choosing
					// Site, for example, relabels it "Filter Site values".
					if (selectedGroup == null || selectedGroup.toString().isEmpty()) {
						filter.setVisible(false);
					} else {
						filter.setText("Filter " + selectedGroup.toString() + " values");
						filter.setVisible(true);
					}
				}
			});
		}
	}

	private void populateLabelsBox(Box labelsBox) {
		labelsBox.setBorder(new LineBorder(Color.BLACK));
		labelsBox.add(new JLabel("Leave fields blank to use default values"));
		Box graphBox = Box.createHorizontalBox();
		graphBox.add(new JLabel("Graph Label:"));
		graphBox.add(graphLabelField);
		labelsBox.add(graphBox);
		labelsBox.add(Box.createVerticalStrut(5));
		Box xBox = Box.createHorizontalBox();
		xBox.add(new JLabel("X Axis Label:"));
		xBox.add(xLabelField);
		labelsBox.add(xBox);
		labelsBox.add(Box.createVerticalStrut(5));
		Box yBox = Box.createHorizontalBox();
		yBox.add(new JLabel("Y Axis Label:"));
		yBox.add(yLabelField);
		labelsBox.add(yBox);
	}

	@Override
	protected boolean needsTests() {
		// With no chart there is nothing to decide, so tests are reported as not needed.
		return chart != null && chart.needsTests();
	}

	/**
	 * Maps each transform label to an action that sets transformFunction; raw result and Pass/Fail
	 * reset it to null.
	 */
	private Map<String, Consumer<String>> transformNames = new TreeMap<>();
	@Override
	protected void addButtonRow(JComponent mainBox) {
		Box south = Box.createHorizontalBox();
		// The separate-plot-per-group box needs both group support and per-group plots, so
		// separateGroups can stay null.
		if (chart.allowsGroups() && chart.allowSeparatePlotPerGroup()) {
			separateGroups = new JCheckBox("Separate plot for each group", prefs.getBoolean("Draw Separate Plot", false));
			south.add(separateGroups);
		}
		separatePins = new JCheckBox("Separate plot per test pin", prefs.getBoolean("Separate pins", false));
		south.add(separatePins);
		showOnePlot = new JCheckBox("Show one plot at a time", prefs.getBoolean("Show One Plot", false));
		south.add(showOnePlot);
		labelGroups = new JCheckBox("Label group values", prefs.getBoolean("Label Group Values", false));
		south.add(labelGroups);
		transformNames.put("Use raw result", value -> transformFunction = null);
		transformNames.put("Use log10 of result", value -> transformFunction = TestResultScaler.log10);
		transformNames.put("Use square of result", value -> transformFunction = TestResultScaler.square);
		// The combo box is built from the keys present at this point, in TreeMap order: "Use log10
		// of result", "Use raw result", "Use square of result".
		transforms = new JComboBox<>(new Vector(transformNames.keySet()));
		transformNames.put("Use Pass/Fail of Result", value -> transformFunction = null);
		transformNames.put("Use count per group", value -> {});
		// Each selection looks up its label in the map and runs the stored action, so the chosen
		// transform is applied to transformFunction at once.
		transforms.addActionListener(event -> transformNames.get(transforms.getSelectedItem().toString()).accept(transforms.getSelectedItem().toString()));
		// Selecting raw result fires the listener and sets transformFunction to null as the
		// starting state.
		transforms.setSelectedItem("Use raw result");
		south.add(transforms);
		JButton okButton = new JButton(closeOnOk ? "OK" : "Run");
		DataStoreChart dsChart = chart;
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clickedOk = true;
				// Charts that require groups refuse to continue until at least one grouping box
				// holds a valid attribute.
				if (dsChart.isRequireGroups() && (getGroupingLevels() == null || getGroupingLevels().isEmpty())) {
					JOptionPane.showMessageDialog(dialog, "You must select at least one grouping value for this analysis.");
					return;
				}
				if (validateTestCount() == false) {
					return;
				}
				// Only the modal form closes here; the non-modal form stays open so the user can
				// run again with other settings.
				if (closeOnOk) {
					dialog.dispose();
				}
				// Preferences are saved on every accepted press, writing only the controls that
				// this chart built, so later dialogs start from the last choices.
				prefs.putBoolean("Filter outliers", useSanityLimits.isSelected());
				if (drawStats != null) {
					prefs.putBoolean("Draw stats", drawStats.isSelected());
				}
				if (drawLimits != null) {
					prefs.putBoolean("Draw limits", drawLimits.isSelected());
				}
				if (drawPatLimits != null) {
					prefs.putBoolean("Draw PAT limits", drawPatLimits.isSelected());
				}
				if (useSequentialGroups != null) {
					prefs.putBoolean("Sequential Groups", useSequentialGroups.isSelected());
				}
				if (showOnePlot != null) {
					prefs.putBoolean("Show One Plot", showOnePlot.isSelected());
				}
				if (labelGroups != null) {
					prefs.putBoolean("Label Group Values", labelGroups.isSelected());
				}
				if (drawNormalDist != null) {
					prefs.putBoolean("Draw Normal Curve", drawNormalDist.isSelected());
				}
				if (separateGroups != null) {
					prefs.putBoolean("Draw Separate Plot", separateGroups.isSelected());
				}
				if (separatePins != null) {
					prefs.putBoolean("Separate pins", separatePins.isSelected());
				}
				if (lineChoices != null && lineChoices.getSelectedItem() != null) {
					prefs.put("Fit Line Using Method", lineChoices.getSelectedItem().toString());
				}
				if (useAnova != null) {
					prefs.putBoolean("Use Anova", useAnova.isSelected());
				}
				if (sigmaChoices != null) {
					prefs.put("Sigma Choice", ((GaugeSigmaChoices) sigmaChoices.getSelectedItem()).name());
				}
				// The consumer is called last, after validation and after preferences are saved,
				// and gets this dialog so it can read the choices through the getters.
				if (dialogConsumer != null) {
					dialogConsumer.accept(ChartDefinitionDialog.this);
				}
			}
		});
		south.add(Box.createHorizontalGlue());
		south.add(okButton);
		JButton cancelButton = new JButton(closeOnOk ? "Cancel" : "Close");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel or Close always clears the OK flag and disposes the window, in both modal
				// and non-modal forms.
				clickedOk = false;
				dialog.dispose();
			}
		});
		south.add(cancelButton);
		mainBox.add(south);
	}

	public List<Test> getSelectedYValues() {
		return getTableTests(yTable);
	}

	protected boolean validateTestCount() {
		// Checks in order: at least one test, then at least requiredTestCount tests, then at least
		// one y-axis test when the chart has a y table; the first failure shows a message and
		// returns false.
		List<Test> selectedValues = getSelectedValues();
		if (selectedValues.isEmpty()) {
			JOptionPane.showMessageDialog(dialog, "You have not selected any tests.  If you want to "
					+ "exit the test selection window without selecting any tests, please press Cancel");
			return false;
		} else if (selectedValues.size() < requiredTestCount) {
			// With requiredTestCount 2 and one test chosen the text reads "You have selected 1
			// test, but 2 are required for this operation."
			JOptionPane.showMessageDialog(dialog,
					"You have selected " + selectedValues.size() + " test" + 
			(selectedValues.size() == 1 ? "" : "s") 
			+ ", but " + requiredTestCount + " are required for this operation.  Please select additional tests or press Cancel");
			return false;
		}
		if (chart.isNeedsYTestTable()) {
			List<Test> yValues = getSelectedYValues();
			if (yValues.isEmpty()) {
				JOptionPane.showMessageDialog(dialog, 
						"You need to select at least 1 y-axis test. Please select some y-axis tests or press Cancel");
				return false;
			}
		}
		return true;
	}

	public boolean isClickedOk() {
		return clickedOk;
	}

	public boolean isDrawSeparatePlotPerGroup() {
		return separateGroups != null && separateGroups.isSelected();
	}

	public boolean isDrawSeparatePins() {
		return separatePins != null && separatePins.isSelected();
	}

	public boolean isDrawLimits() {
		return drawLimits != null && drawLimits.isSelected();
	}

	public boolean isDrawStats() {
		return drawStats != null && drawStats.isSelected();
	}

	public boolean isDrawPatLimits() {
		return drawPatLimits != null && drawPatLimits.isSelected();
	}

	public Map<Test, SanityLimit> getSanityLimits() {
		// Returns null when the outlier filter is off, so callers treat null as no filtering.
		if (!useSanityLimits.isSelected()) {
			return null;
		}
		if (sanityLimits == null) {
			sanityLimits = Maps.newTreeMap();
		}
		// A summary list not supplied at construction is fetched once from the data store's part
		// holder and then kept.
		if (summaryForSanities == null && dataStore != null && dataStore.getPartResultHolder() != null) {
			summaryForSanities = dataStore.getPartResultHolder().getBasicSummaryList();
		}
		// Only selected tests without limits get new ones; limits already present, including ones
		// set in the editor, are kept.
		for (Test test : getSelectedValues()) {
			if (!sanityLimits.containsKey(test)) {
				BasicSummary bs = null;
				if (summaryForSanities != null) {
					bs = summaryForSanities.getCompleteSummary(test);
				} else {
					summaryForSanities = new BasicSummaryList<>();
				}
				// A missing summary or one without a valid median forces a full summary from the
				// data store before default limits are made.
				if (bs == null || !bs.isMedianValid()) {
					if (dataStore != null) {
						logger.info("Make sanity limits for " + test);
						DataStore useDs = dataStore;
						BasicSummary<TesterHeadSite> currentBs = null;
						// For a multi-file store the sub-store whose summary for this test has the
						// most failures is chosen, with the first sub-store as fallback when none
						// has a summary.
						if (dataStore instanceof MultiFileDataStore) {
							useDs = null;
							for (DataStore subDs : ((MultiFileDataStore) dataStore).getDataStores()) {
								if (useDs == null) {
									useDs = subDs;
								}
								try {
									BasicSummaryList<TesterHeadSite> nextBSL = subDs.getPartResultHolder().getBasicSummaryList();
									if (nextBSL != null) {
										BasicSummary<TesterHeadSite> nextBs = nextBSL.getCompleteSummary(test);
										if (nextBs != null && (currentBs == null || nextBs.getFailures() > currentBs.getFailures())) {
											// Set new high water mark.
											useDs = subDs;
											currentBs = nextBs;
										}
									}
								} catch (NullPointerException e) {
									// ignore any failures in this diagnostic section.
								}
							}
						}
						// The fully computed summary is stored in summaryForSanities so the next
						// call finds it there.
						bs = useDs.getPartResultHolder().getBasicSummaryList().getFullySummarized(useDs, test);
						summaryForSanities.addValue(test, null, bs);
					}
				}
				// Default limits are derived from the summary; when no data store exists bs can
				// still be null or lack a valid median here.
				SanityLimit newSanityLimit = SanityLimit.makeDefaultSanityLimits(bs);
				sanityLimits.put(test, newSanityLimit);
				// After limits are made, results already held for the test are dropped from the
				// data store's test result holder.
				if (dataStore != null && dataStore.getTestResultHolder() != null) {
					dataStore.getTestResultHolder().forgetResultsForTest(test);
				}
			}
		}
		return sanityLimits;
	}

	@Override
	protected boolean isModal() {
		// Modality follows closeOnOk, so a dialog built with a consumer is non-modal.
		return closeOnOk;
	}

	public GaugeSigmaChoices getSigmaChoice() {
		// Charts without sigma choices never build the combo, so six is reported as the default.
		if (sigmaChoices == null) {
			return GaugeSigmaChoices.six;
		}
		return (GaugeSigmaChoices) sigmaChoices.getSelectedItem();
	}

	public boolean isUseAnova() {
		return useAnova.isSelected();
	}

	public String getLineFitting() {
		// Charts without line fitting report LINE_FITTING_NONE rather than null.
		if (lineChoices != null && lineChoices.getSelectedItem() != null) {
			return lineChoices.getSelectedItem().toString();
		} else {
			return LINE_FITTING_NONE;
		}
	}

	public boolean isApplySanityLimits() {
		return useSanityLimits.isSelected();
	}

	public boolean isUseSequentialGroups() {
		return useSequentialGroups.isSelected();
	}

	public boolean isShowOnePlotAtATime() {
		return showOnePlot.isSelected();
	}

	public boolean isLabelGroups() {
		return labelGroups.isSelected();
	}

	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

	public SetMultimap<GroupingOptions, String> getGroupFieldValues() {
		return groupFieldValues;
	}

	public static JList<String> makeChoiceListBox(GroupingOptions groupAttName, Set<String> currentSelections, Iterable<PartInsertion> parts,
			List<Test> tests) {
		// Gathers every value of the grouping attribute across the parts and tests, keyed by
		// display string, and sorts the keys with NumberStringSorter so numeric strings sort as
		// numbers.
		Map<String, Object> choices = TableModelPartitioner.getAllFieldValues(parts, groupAttName, tests);
		NumberStringSorter ns = new NumberStringSorter();
		TreeSet<String> sortedChoices = new TreeSet<>(ns);
		sortedChoices.addAll(choices.keySet());
		Vector<String> choiceList = new Vector<>(sortedChoices);
		JList<String> listBox = new JList<>(choiceList);
		listBox.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Previous selections are re-selected by their index in the sorted list so that reopening
		// the editor shows the last choice.
		if (currentSelections != null) {
			for (String sel : currentSelections) {
				listBox.addSelectionInterval(choiceList.indexOf(sel), choiceList.indexOf(sel));
			}
		}
		// The map from display string to value rides on the list as a client property so code
		// holding only the list can look values up.
		listBox.putClientProperty("CHOICEVALUEMAP", choices);
		return listBox;
	}

	public DoubleToDouble getTransformFunction() {
		return transformFunction;
	}

	public void setTransformFunction(DoubleToDouble transformFunction) {
		this.transformFunction = transformFunction;
	}

	private class ChangeChartAction extends AbstractAction {
		
		public ChangeChartAction() {
			super("Change Chart Type");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The selected tests and grouping levels are captured before the rebuild, since
			// redrawDialog replaces the controls that hold them.
			List<Test> selectedTests = getSelectedValues();
			List<GroupingOptions> groupSettings = getGroupingLevels();
			getExcludedParts();
			MultiPlotDialog mpd = new MultiPlotDialog(dataStore, false);
			// A null chart from the chooser leaves the current chart and dialog untouched.
			DataStoreChart newChart = mpd.getPlot();
			if (newChart != null) {
				ChartDefinitionDialog.this.chart = newChart;
				redrawDialog();
				if (newChart.allowsGroups() && groupSettings != null) {
					// Levels are restored by position into the new boxes; since getGroupingLevels
					// drops blank boxes, choices [Site, blank, Lot] come back as Site in the first
					// box and Lot in the second.
					for (int i = 0; i < groupSettings.size(); i++) {
						if (groupSettings.get(i) != null) {
							groupFields.get(i).setSelectedItem(groupSettings.get(i).toString());
						}
					}
				}
				setSelectedValues(selectedTests);
			}			
		}
		
	}

	@Override
	protected JTable addTestTable(JComponent mainBox) {
		// Add the "X-Axis Tests" table
		JTable testTable  = super.addTestTable(mainBox);
		// The first table holds the x-axis tests; a second one is added and stored in yTable only
		// for charts that need y-axis tests, and getSelectedYValues reads from it.
		if (chart.isNeedsYTestTable()) {
			mainBox.add(new JLabel("Y-Axis Tests"));
			// Add the "Y-Axis Test" table
			this.yTable = super.addTestTable(mainBox);
		}
		return testTable;
	}

	/**
	 * Model row indexes of excluded parts, kept so that reopening the part filter marks the same
	 * rows again.
	 */
	private BitSet excludedPartsArray = new BitSet();
	
	private class EditPartFilter extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public EditPartFilter() {
			super("Filter Part List");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a partResultHolder the part list can only come from a record based data store.
			if (dataStore != null && 
					!(dataStore instanceof RecordBasedDataStore) && 
					partResultHolder == null) {
				logger.info("Cannot apply part filter for null partResultHolder");
				return;
			}
			try {
				PartTableModel ptm = null;
				// The part holder is the preferred source of rows; otherwise the rows come from
				// the record-based data store.
				if (partResultHolder != null) {
					ptm = new PartTableModel(partResultHolder);
				} else {
					ptm = new PartTableModel((RecordBasedDataStore) dataStore);
				}
				FilteredTableModel ftm = new FilteredTableModel(ptm);
				ftm.setUseName("Exclude");
				ftm.showColumn(2);
				ftm.showColumn(5);
				ftm.showColumn(6);
				ftm.showColumn(8);
				if (excludedPartsArray != null) {
					// Walks each set bit with nextSetBit and marks that row as used, so parts
					// excluded before appear marked as excluded.
					for (int i = excludedPartsArray.nextSetBit(0); i != -1; i = excludedPartsArray.nextSetBit(i+1)) {
						ftm.setUseRow(i, true);
					}
				}
				ListEditor editor = new ListEditor(ftm, "Exclude Selected Parts", false, true, (listEditor) -> {
					if (excludedPartsArray != null) {
						// The editor's initializer selects the same rows, so the previous
						// exclusions start out selected.
						for (int row = excludedPartsArray.nextSetBit(0); row != -1; row = excludedPartsArray.nextSetBit(row+1)) {
							listEditor.selectRow(row);
						}
					}
				}) {
					@Override
					/***************************************************************
					 * We add a "Sample" Button
					 ***************************************************************/
					protected Box addButtonRow(Box mainBox) {
						Box row = super.addButtonRow(mainBox);
						JButton sampleButton = new JButton("Sample data");
						row.add(Box.createHorizontalGlue());
						row.add(sampleButton);
						return row;
					}
				};
				// Only a confirmed edit replaces the exclusions; both the set of parts and the row
				// bits are rebuilt from the selected model rows, so a cancel keeps the old ones.
				if (editor.isClickedOk()) {
					int[] selectedRowIndexes = editor.getSelectedModelRows();
					excludedParts = Sets.newHashSet();
					excludedPartsArray.clear();
					for (int selRow : selectedRowIndexes) {
						excludedPartsArray.set(selRow);
						excludedParts.add(ptm.getRowUnit(selRow));
					}
				}
			} catch (NullDataStoreException ne) {
				ne.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
	}
	
	private class EditSanityLimits extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public EditSanityLimits() {
			super("View/Edit Filter Limits");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Limits can only be edited for selected tests, so an empty selection shows a message
			// and opens nothing.
			List<Test> selectedTests = getSelectedValues();
			if (selectedTests == null || selectedTests.size() == 0) {
				JOptionPane.showMessageDialog(null,
						"You need to select at least one test in order to edit sanity limits for selected tests");
			} else {
				// getSanityLimits is called while the filter box is still in its old state, so
				// when filtering was off the table model receives null rather than computed
				// limits.
				SanityLimitsTableModel sanityModel = new SanityLimitsTableModel(selectedTests, getSanityLimits(), dataStore);
				ListEditor editor = new ListEditor(sanityModel, "View and Edit Sanity Limits");
				if (editor.isClickedOk() && selectedTests != null) {
					// On OK the limits map is replaced with only the tests shown in the editor,
					// taking each test's edited limit from the table model.
					sanityLimits = Maps.newTreeMap();
					for (Test test : selectedTests) {
						sanityLimits.put(test, sanityModel.getSanityLimits(test));
					}
					useSanityLimits.setSelected(true); // Making this change after the initial call to getSanityLimits() is important!
				}
			}
		}
	}
	
	/***************************************************************************
	 * This class filters the values for the values of a property like
	 * "Site" or "Alt Die Id".
	 * It is only active if a property has been chosen in the selection
	 * box.
	 **************************************************************************/
	private class GroupFilter implements ActionListener {
		
		/**
		 * The grouping combo box this filter serves; the filter reads its current attribute each
		 * time it runs.
		 */
		JComboBox<String> box = null;
		String groupValue = null;

		public GroupFilter(JComboBox<String> box) {
			this.box = box;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (box != null) {
				String newGroupValue = (String) box.getSelectedItem();
				// The chosen attribute is re-read from the box on every press, so changing the box
				// before filtering edits the new attribute's values.
				if (groupValue == null || !newGroupValue.equals(groupValue)) {
					groupValue = newGroupValue;
				}
			}
			GroupingOptions groupAttName = GroupingOptions.getGroupAttributeName(groupValue);
			// Get default values for box.
			JList<String> listBox = makeChoiceListBox(groupAttName, groupFieldValues.get(groupAttName), partResultHolder.getParts(), dataModel.getTests());
			ListEditor dialog = new ListEditor(listBox, "Choose Included " + groupValue + " Values");
			// On OK the attribute's previous values are replaced by the new selection; cancel
			// leaves them as they were.
			if (dialog.isClickedOk()) {
				groupFieldValues.removeAll(groupAttName);
				List<String> selectedValues = listBox.getSelectedValuesList();
				groupFieldValues.putAll(groupAttName, selectedValues);
			}
		}
		
	}

	/**
	 * Bin choices for histograms; the label is the radio button text and the attribute holds the
	 * count or width text, with null for the two computed modes.
	 */
	public enum BinSpecification {
		FAST("Fast Bin Calculation", null),
		OPTIMAL("Optimal Bin Calculation", null),
		SPECIFY_COUNT("Specify Bin Count", "7"), 
		SPECIFY_RANGE("Specify Bin Width", "0.1");			
		private String label;
		private String attr;
		BinSpecification(String label, String attr) {
			this.label = label;
			this.attr = attr;
		}
		/**
		 * The attribute is written by getBinSpecChoice from the entry boxes, overwriting the
		 * default "7" or "0.1".
		 */
		public void setAttr(String value) {
			this.attr = value;
		}
		public String getAttr() {
			return attr;
		}
		@Override
		public String toString() {
			return label;
		}
		static BinSpecification get(String text) {
			// Matches by reference, not equals, so only the very label objects, as passed from the
			// radio button commands, are recognised; any other text gives null.
			if (text == FAST.label) {
				return FAST;
			} else if (text == OPTIMAL.label) {
				return OPTIMAL;
			} else if (text == SPECIFY_COUNT.label) {
				return SPECIFY_COUNT;
			} else if (text == SPECIFY_RANGE.label) {
				return SPECIFY_RANGE;
			} else {
				return null;
			}
		}
	}

}

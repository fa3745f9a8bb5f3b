/*
 * Shows an analysis of the selected tests as a table rather than a chart. draw stores the data
 * store, lets the subclass rebuild mainModel and allModels through recreateModel, then wraps
 * mainModel in a formatted JTable inside a scrolled panel that carries this analysis.
 * getTestsFromUser opens a test selection dialog on the event thread, and its OK callback draws
 * and shows the chart the dialog returns.
 */
package spry.ui.pro.chart;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.ui.QuickEditApp;
import spry.ui.util.TestSelectionTableModel;
import spry.ui.view.BaseModelView;

/**
 * An analysis of the selected tests shown as a table instead of a chart. The panel it draws carries the
 * analysis in its "ANALYSIS" client property, so its tables can be saved as CSV.
 */
public abstract class AbstractTableBasedAnalysis implements TestBasedChart, BaseModelView {
	/**
	 * Every table this analysis exposes through getAllModels, for example for CSV saving;
	 * recreateModel refills it.
	 */
	protected List<TableModel> allModels = new ArrayList<>();
	/**
	 * The table draw shows; while it is null, draw returns an empty list.
	 */
	protected TableModel mainModel = null;
	private DataStore ds;
	private List<Test> tests;
	/**
	 * Stays null until setExcludedParts is called.
	 */
	private Set<PartInsertion> excludedParts = null;

	public AbstractTableBasedAnalysis(DataStore ds, List<Test> tests) {
		this.ds = ds;
		this.tests = tests;
	}

	/** Set renderers, widths and sorting of the table showing the main model. */
	protected abstract void formatTable(JTable table);

	/** Rebuild mainModel and allModels from the data store. */
	@Override
	public abstract void recreateModel(DataStore ds);

	@Override
	public void createView() {
		// the view is made by draw
	}

	@Override
	public Collection<TableModel> getAllModels() {
		return allModels;
	}

	@Override
	public List<ChartOutput> getCharts() {
		return Collections.emptyList();
	}

	@Override
	public List<JComponent> draw(DataStore store) {
		// The store is set before recreateModel, so a subclass calling getDataStore during the
		// rebuild gets the new store.
		setDataStore(store);
		recreateModel(store);
		List<JComponent> panels = new ArrayList<>();
		if (mainModel == null) {
			return panels;
		}
		JTable table = new JTable(mainModel);
		// With auto-resize off, columns keep the widths formatTable gives them, and the scroll
		// pane scrolls sideways instead of squeezing them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		formatTable(table);
		JScrollPane scroll = new JScrollPane(table);
		// A popup menu set on an enclosing component also opens over the scroll pane and its
		// viewport.
		scroll.setInheritsPopupMenu(true);
		scroll.getViewport().setInheritsPopupMenu(true);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scroll, BorderLayout.CENTER);
		// Large (1000 by 700) unless a subclass overrides getChartSize.
		panel.setPreferredSize(getChartSize().getDimension());
		panel.putClientProperty("ANALYSIS", this);
		panels.add(panel);
		return panels;
	}

	/** Ask the user for the tests; on OK the analysis is drawn and shown. */
	public void getTestsFromUser() {
		// Without an app instance or a current view, null is passed as the filter.
		Predicate<BasicSummary<?>> testFilter = QuickEditApp.getInstance() == null
				|| QuickEditApp.getInstance().getCurrentView() == null ? null
						: QuickEditApp.getInstance().getCurrentView().getTestFilter();
		getTestsFromUser(TestSelectionManager.getInstance().getLastTestsModel(ds, testFilter,
				!allowNonParametricTests()), null, ds.getAllConditionNames(), ds.getPartResultHolder(),
				dialog -> {
					// The data store and selection are recorded before drawing.
					PartTestChart.lastDS = ds;
					TestSelectionManager.getInstance().setLastTests(ds, dialog.getSelectedValues());
					// The chart drawn is the dialog's chart, which need not be this analysis; its
					// values are copied only when it is a TestBasedChart.
					DataStoreChart useChart = dialog.getChart();
					if (useChart instanceof TestBasedChart) {
						((TestBasedChart) useChart).setValuesFromDialog(dialog);
					}
					CreateChartAction.displayCharts(useChart.draw(ds), useChart instanceof MultiPlot, useChart);
				});
	}

	@Override
	public void getTestsFromUser(TestSelectionTableModel tm, BasicSummaryList<?> bsl,
			Collection<String> testConditions, PartResultHolder prh, Consumer<ChartDefinitionDialog> runFromDialog) {
		// Runs at once on the event thread; from any other thread, the call waits until the event
		// thread has run it.
		ChartHelper.invokeOnEventQueue(() -> {
			ChartDefinitionDialog td = new ChartDefinitionDialog(tm, "Select Tests to Include", 1, this, ds, bsl,
					testConditions, prh, runFromDialog);
			// The dialog's values are applied here only when no callback was given and the user
			// clicked OK.
			if (runFromDialog == null && td.isClickedOk()) {
				setValuesFromDialog(td);
			}
		});
	}

	@Override
	public void setDataStore(DataStore store) {
		ds = store;
	}

	@Override
	public DataStore getDataStore() {
		return ds;
	}

	@Override
	public List<Test> getTests() {
		return tests;
	}

	@Override
	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	@Override
	public ChartHelper.ChartSize getChartSize() {
		return ChartHelper.ChartSize.Large;
	}

	@Override
	public Set<PartInsertion> getExcludedParts() {
		return excludedParts;
	}

	@Override
	public void setExcludedParts(Set<PartInsertion> excludedParts) {
		this.excludedParts = excludedParts;
	}

	@Override
	public boolean allowNonParametricTests() {
		return true;
	}

	@Override
	public boolean isDrawPinsAsTests() {
		return false;
	}

	@Override
	public boolean allowSeparatePlotPerGroup() {
		return false;
	}
}

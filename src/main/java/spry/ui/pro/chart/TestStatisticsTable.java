/*
 * Builds a table of per-test summary statistics for a data store and the tests picked in the chart
 * dialog. setValuesFromDialog partitions each selected test's results by the dialog's grouping
 * levels and turns each group into a BasicSummary, either one row per test and group or one
 * combined row per group when grouping by test. recreateModel rebuilds ungrouped stats straight
 * from the data store, with optional sanity limits, and picks the full or column-reduced model
 * that formatTable then renders, sorts and filters by test. setValuesFromDialog must run first for
 * grouped output, because recreateModel keeps whatever model it stored.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.tables.StatSummaryTableModel;
import spry.model.test.SanityLimit;
import spry.model.util.GroupResults;
import spry.ui.util.FilteredTableModel;
import spry.ui.util.NumberRenderer;
import spry.ui.util.TestRowFilter;
import spry.util.GroupingOptions;
import spry.util.SortUtils;

public class TestStatisticsTable extends AbstractTableBasedAnalysis {
	private StatSummaryTableModel statModel = null;
	private StatSummaryTableModel groupedModel = null;
	private boolean useAllColumns = true;
	private boolean showHorizontalLines = true;
	private boolean showVerticalLines = true;
	
    public TestStatisticsTable(DataStore ds, List<Test> tests) {
        super(ds, tests);
    }

    public void setValuesFromDialog(ChartDefinitionDialog dialog) {
        setTests(dialog.getSelectedValues());
        
        // Each call passes a null part partition and yields a one-element list, so callers read
        // element 0 to get the group-key-to-results map for that test.
        BiFunction<Map<PartInsertion, String>, Test, List<Map<String, GroupResults>>> partitioner =
                (partPartition, test) -> ImmutableList.of(TableModelPartitioner.partitionTest(getDataStore(),
                        partPartition,
                        test,
                        dialog.getSanityLimits(),
                        dialog.getGroupingLevels(),
                        dialog.isLabelGroups(),
                        false,
                        dialog.getExcludedParts())
                );

        boolean hasGroup = false;
        boolean groupByTest = false;
        String groupName = null;
        if (dialog.getGroupingLevels() != null && dialog.getGroupingLevels().size() > 0) {
            // Just because we're grouping on some other column, group names
            // don't necessarily have to be shown separately for each row unless
            // something other than the test is included in the grouping (e.g.
            // site).
            groupByTest = dialog.getGroupingLevels().stream()
                    .anyMatch(option -> option.equals(GroupingOptions.test));
            // A separate group column is needed unless the test is the only grouping level. For
            // example, levels test and site give groupName as site's string form alone, and
            // hasGroup is true, while test alone leaves groupName null and hasGroup false.
            if (!groupByTest || dialog.getGroupingLevels().size() > 1) {
                groupName = dialog.getGroupingLevels()
                        .stream()
                        .filter(option -> !option.equals(GroupingOptions.test))
                        .map(level -> level.toString())
                        .collect(Collectors.joining("+"));
                hasGroup = true;
            }
        }

        statModel = new StatSummaryTableModel(hasGroup);
        List<BasicSummary<?>> newSummaries = Lists.newArrayList();

        // We have to hold off on making summaries in order to group them this way.
        Map<String, BasicSummary<?>> groupedCombinedSummaries = Maps.newTreeMap();
        BiConsumer<Map.Entry<String, GroupResults>, Test> groupAdder = null;
        if (groupByTest) {
            // The first entry seen for a key builds the summary from its results. Later tests with
            // the same key only add their individual results to it, skipping null result sets, so
            // one row pools every selected test for that group. Calling setTest each time leaves
            // the row tagged with the last test that fed it.
            groupAdder = (entry, test) -> {
                BasicSummary<?> combinedForGroup = groupedCombinedSummaries.get(entry.getKey());
                if (combinedForGroup == null) {
                    combinedForGroup = BasicSummary.summarizeResultsList(null, entry.getValue().getResults(), test, entry.getKey(), true, null, null, null);
                    combinedForGroup.setTest(test);
                    groupedCombinedSummaries.put(entry.getKey(), combinedForGroup);
                } else {
                    combinedForGroup.setTest(test);
                    BasicSummary<?> finalCombined = combinedForGroup;
                    entry.getValue().getResults().forEach(result -> {
                        if (result == null) return;
                        for (int i = 0; i < result.getResultCount(); i++) {
                            finalCombined.addResult(result.getResultN(i));
                        }
                    });
                }
            };
        } else {
            // Without grouping by test, each test and group pair becomes its own summary row,
            // added in the order tests and entries are visited.
            groupAdder = (entry, test) -> {
                BasicSummary summary = BasicSummary.summarizeResultsList(null, entry.getValue().getResults(), test, entry.getKey(), true, null, null, null);
                newSummaries.add(summary);
            };
        }
        final BiConsumer<Map.Entry<String, GroupResults>, Test> finalGroupAdder = groupAdder;
        BiFunction<Map<String, GroupResults>, Test, JComponent> summaryAdder = (resultsMap, test) -> {
            for (Map.Entry<String, GroupResults> entry : resultsMap.entrySet()) {
                finalGroupAdder.accept(entry, test);
            }
            return null;    // Unused
        };

        getTests().forEach(test -> summaryAdder.apply(partitioner.apply(null, test).get(0), test));
        if (groupByTest) {
            // In this branch newSummaries held nothing before, so the table shows only the pooled
            // per-group rows.
            newSummaries.addAll(groupedCombinedSummaries.values());
        }

        statModel.setSummaries(newSummaries);
        if (hasGroup) {
            statModel.setGroupName(groupName);
        }
        // Keeping a non-null groupedModel makes recreateModel skip its rebuild, which would
        // otherwise replace the grouped summaries with plain per-test stats.
        groupedModel = hasGroup || groupByTest ? statModel : null; // kept by recreateModel
    }

    @Override
	protected void formatTable(JTable table) {
        if (useAllColumns) {
        		StatsPanel.formatStatsTable(table);
        } else {
        		// These fixed indices address the reduced column set chosen in recreateModel, so
        		// they must change together with that list.
        		table.getColumnModel().getColumn(7).setCellRenderer(NumberRenderer.getCpkRenderer());
        		table.getColumnModel().getColumn(6).setCellRenderer(NumberRenderer.getScientificRenderer());
        		table.getColumnModel().getColumn(5).setCellRenderer(NumberRenderer.getScientificRenderer());
        		table.getColumnModel().getColumn(4).setCellRenderer(NumberRenderer.getScientificRenderer());
               table.getColumnModel().getColumn(1).setPreferredWidth(35);
        }
		
		table.setInheritsPopupMenu(true);
		table.setShowHorizontalLines(showHorizontalLines);
		table.setShowVerticalLines(showVerticalLines);
		if (getTests() != null) {
			List<Test> tests = getTests();
			// The TreeSet holds the selected tests for the filter, so Test must be comparable, and
			// repeated tests collapse into one entry.
			TestRowFilter filter = new TestRowFilter(statModel, new TreeSet<>(tests));
			
			TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
			
			SortUtils.configureSorter(sorter, table.getModel());
			
            sorter.setRowFilter(filter);
            table.setRowSorter(sorter);
		}
	}

	@Override
	public void recreateModel(DataStore ds) {
		allModels = Lists.newArrayList();
		// A fresh model is computed only when tests exist and no grouped model was stored by
		// setValuesFromDialog. The data store is cast to RecordBasedDataStore, so any other store
		// type fails here.
		if (getTests() != null && groupedModel == null) {
			statModel = new StatSummaryTableModel();
			statModel.setDataStore((RecordBasedDataStore) ds);
			
			Preferences prefs = Preferences.userNodeForPackage(ChartDefinitionDialog.class);
			
			// Outlier filtering follows the saved dialog preference, which defaults to off. When
			// it is on, the limits are those last saved for this same data store instance in
			// TestSelectionManager, and they may be null if none were saved.
			boolean useSanities = prefs.getBoolean("Filter outliers", false);
			Map<Test, SanityLimit> sanityLimits = useSanities
					? TestSelectionManager.getInstance().getLastSanityLimits(ds) 
							: null;
			
			statModel = statModel.updateAllStats(sanityLimits);
		}
		
		if (useAllColumns) {
			mainModel = statModel;
		} else {
			FilteredTableModel ftm = new FilteredTableModel(statModel);
			ftm.clearColumns();
			
			// Only these eight source columns are kept when the table is not showing all columns.
			int[] cols = new int[] {2, 3, 4, 5, 7, 9, 13, 14};
			
			ftm.showColumns(cols);
			mainModel = ftm;
		}
		
        // allModels was reset at the top, so after each rebuild it holds just the current main
        // model.
        allModels.add(mainModel);
	}

	/**
	 * Together with the overrides that follow, these fixed answers require tests and permit
	 * grouping, including grouping by test, while ruling out limits, line fitting, ranged bins,
	 * sequential groups and group sort parameters.
	 */
	@Override
	public boolean needsTests() {
		return true;
	}

	@Override
	public boolean allowsGroups() {
		return true;
	}

	@Override
	public boolean allowsGroupSortParam() {
		return false;
	}

	@Override
	public boolean drawsLimits() {
		return false;
	}

	@Override
	public boolean allowsLineFitting() {
		return false;
	}

	@Override
	public boolean allowsGroupByTest() {
		return true;
	}

	@Override
	public boolean allowsGroupByTestPF() {
		return false;
	}

	@Override
	public boolean allowsRangedBins() {
		return false;
	}

	@Override
	public boolean allowSequentialGroups() {
		return false;
	}

	@Override
	public String getTitle() {
		return "Test Statistics";
	}

	@Override
	public boolean isShowOnePlotAtATime() {
		return false;
	}

	@Override
    public boolean isLabelGroups() {
        return false;
    }

    @Override
    public boolean isRequireGroups() {
        return false;
    }

    @Override
    public String[] getDefaultGroups() {
        return null;
    }

    public void finishTest(Test test, long finishedCount, long expectedCount) {
    }

    public void setPropertyListener(PropertyChangeListener listener) {
    }

    @Override
    public String getTypeName() {
        return "Test Statistics Table";
    }
}

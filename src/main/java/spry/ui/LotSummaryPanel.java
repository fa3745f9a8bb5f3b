/*
 * Builds a scrollable summary view of test results for a list of lot insertions. It shows a header
 * table of setup details, a table of tested, pass and fail counts, soft and hard bin tables, and
 * optional per-site and test failure tables. recreateLists sums the insertions' counts into fields
 * and builds the table models. Then, on the Swing event thread, it binds each model to its table
 * and stacks the tables in a vertical Box through redrawView. Which tables and models take part is
 * decided by NewOptionsManager options. The inner models read the panel's totals and
 * lotInsertions, so those must be set before the models are built.
 */
package spry.ui;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.SummaryGroup;
import spry.model.TestedCounts;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinHardnessMatcher;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.tables.BinSiteSummaryModel;
import spry.model.tables.SummaryModel;
import spry.model.tables.TableUtils;
import spry.model.tables.TestSiteSummaryModel;
import spry.model.test.TestBinMapping;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.model.util.TableModelMerger;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfLotInsertion;
import spry.ui.pro.chart.CombinedChartSaveAsListener;
import spry.ui.util.ColumnResizer;
import spry.ui.util.NumberRenderer;
import spry.ui.util.SafeJTable;
import spry.ui.util.TableBasedAnalysis;
import spry.ui.view.AbstractModelView;
import spry.ui.view.NewModelView;
import spry.util.Counter;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * Holds one JTable per summary section plus the matching models. The tables are created once and
 * reused; each rebuild only swaps their models and rebuilds the surrounding Box layout.
 */
public class LotSummaryPanel extends AbstractModelView implements TableBasedAnalysis, NewOptionChangeListener {

	private JTable totalTestedTable = new SafeJTable();
	private JTable softBinTotalTable = new SafeJTable();
	private JTable hardBinTotalTable = new SafeJTable();
	private JTable softBinSiteTable = new SafeJTable();
	private JTable hardBinSiteTable = new SafeJTable();
	private JTable binLotSublotTable = new SafeJTable();
	private JTable testFailureTable = new SafeJTable();
	private JTable testHeaderTable = new SafeJTable();
	/**
	 * Holds all eight tables in the order they were registered, whether or not they are currently
	 * shown. The print and size methods of TableBasedAnalysis walk this list.
	 */
	private List<JTable> tables;

	/**
	 * Stored from each recreateLists call; the shown summary models read lotInsertions instead.
	 */
	private BasicSummaryList<TesterHeadSite> basicSummaryList = null;
	private TestBinMapping testBinMapping;

	// table models
	private BinSiteSummaryModel softBinSiteModel;
	private BinSiteSummaryModel hardBinSiteModel;
	private BinSiteSummaryModel binLotSublotModel;
	private BinTotalModel<SoftBin> softBinTotalModel;
	private BinTotalModel<HardBin> hardBinTotalModel;
	private TotalTestedModel totalTestedModel;
	private TestSiteSummaryModel testSiteFailureModel;
	private SummaryHeaderModel summaryHeaderModel;

	private List<LotInsertion> lotInsertions;

	/**
	 * Sums over all insertions, refreshed by recreateLists before any model is built, because
	 * TotalTestedModel copies them into its "Total" column.
	 */
	private long totalTested = 0;
	private long totalPassed = 0;
	private long totalFailed = 0;
	private long totalSuperseded = 0;

	/**
	 * Snapshot of the "Include Site Results" option taken in recreateLists. It decides both
	 * whether site tables are laid out and which sort keys the test failure table uses.
	 */
	private boolean useSiteSummaries = false;

	// GUI components
	private JComponent panel;
	/**
	 * Stays the same component across rebuilds; redrawView only replaces its viewport view, so
	 * listeners added to it survive a rebuild.
	 */
	private JScrollPane scrollPane = new JScrollPane();

	/**
	 * Bold version of the first registered table's header font, created once and shared by every
	 * header and by the bold first columns.
	 */
	private Font boldFont = null;

	/**
	 * Registers every table so that each header gets the bold font. Registration order fixes the
	 * order of the tables list, not the on-screen order, which redrawView decides.
	 */
	public LotSummaryPanel() {

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		tables = new ArrayList<>(5);

		addTable(totalTestedTable);
		addTable(softBinTotalTable);
		addTable(softBinSiteTable);
		addTable(hardBinTotalTable);
		addTable(hardBinSiteTable);
		addTable(binLotSublotTable);
		addTable(testFailureTable);
		addTable(testHeaderTable);

	}

	/**
	 * The bold font is derived lazily from the first table's header, keeping its name and size.
	 * Any failure is printed and does not stop construction.
	 */
	private void addTable(JTable table) {

		try {
			tables.add(table);
			if (boldFont == null) {
				Font existing = table.getTableHeader().getFont();
				boldFont = new Font(existing.getName(), Font.BOLD, existing.getSize());
			}
			table.getTableHeader().setFont(boldFont);

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Checks the column count first because a table whose model is not yet set, or is narrower,
	 * has no such column and getColumn would throw.
	 */
	private void makeColumnBold(JTable table, int column) {
		if (table.getColumnModel().getColumnCount() > column) {
			TableColumn tc = table.getColumnModel().getColumn(column);
			tc.setCellRenderer(TableUtils.getRendererForFont(boldFont));
		}
	}

	/**
	 * Only a RecordBasedDataStore causes a rebuild; for any other store the current view is left
	 * as it is.
	 */
	public void recreateModel(DataStore value) throws IllegalAccessException, InstantiationException {
		if (value instanceof RecordBasedDataStore) {
			recreateLists(value);
		}
	}

	/**
	 * Detaches this panel from option change notices so the options manager no longer refers to
	 * it.
	 */
	public void close() {
		NewOptionsManager.getInstance().removeListener(this);
	}

	/**
	 * Lays out one table as a fixed-height block. Column widths and header labels are settled
	 * first, because the table's fixed size is computed from the column widths. The tables sit in
	 * plain boxes rather than a JScrollPane, so Swing does not place their headers automatically;
	 * when addHeaderSeparately is true the header is added above the table by hand.
	 */
	private void addTable(Box b, JTable t, boolean addHeaderSeparately, int headerHeight) {
		adjustColumns(t);
		adjustStandaloneHeaderColumns(t);
		sizeStandaloneTable(t);

		Box localBox = Box.createVerticalBox();

		Box hBox = Box.createHorizontalBox();
		hBox.setInheritsPopupMenu(true);
		hBox.add(t);
		hBox.add(Box.createHorizontalGlue());
		// Each hBox is pinned to the table's height; the glue after the table takes up any extra
		// width, so the table stays left-aligned.
		sizeStandaloneBox(hBox, t.getPreferredSize());

		if (addHeaderSeparately) {
			Box headerBox = Box.createHorizontalBox();
			headerBox.setInheritsPopupMenu(true);
			// Header height is at least headerHeight, so a header can be taller than its preferred
			// size, never shorter.
			sizeStandaloneHeader(t, headerHeight);
			headerBox.add(t.getTableHeader());
			headerBox.add(Box.createHorizontalGlue());
			sizeStandaloneBox(headerBox, t.getTableHeader().getPreferredSize());
			localBox.add(headerBox);
			localBox.add(hBox);
		} else {
			localBox.add(hBox);
		}

		// The group is sized to table plus header height so BoxLayout does not stretch it; each
		// group is followed by a 5-pixel gap.
		sizeStandaloneBox(localBox, getStandaloneTableGroupSize(t, addHeaderSeparately));
		b.add(localBox);
		b.add(Box.createVerticalStrut(5));
	}

	/**
	 * Freezes the table at the sum of its column widths and at least its row count times row
	 * height plus margin. For example, 6 rows of height 16 and margin 1 give 102, plus 8, so 110
	 * pixels unless the preferred height is larger. Setting the preferred, minimum and maximum
	 * size to the same value keeps BoxLayout from resizing it.
	 */
	private void sizeStandaloneTable(JTable table) {
		if (table == null) {
			return;
		}
		// With auto-resize off, the widths applied below are kept instead of being spread across
		// the available space.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int width = applyPreferredColumnWidths(table);
		int height = Math.max(table.getPreferredSize().height,
				table.getRowCount() * (table.getRowHeight() + table.getRowMargin())) + 8;
		Dimension size = new Dimension(width, height);
		table.setPreferredSize(size);
		table.setMinimumSize(size);
		table.setMaximumSize(size);
		table.revalidate();
	}

	/**
	 * Makes each column's current width equal to its preferred width and returns their sum. For
	 * example, columns of 150, 300, 150 and 300 give 900.
	 */
	private int applyPreferredColumnWidths(JTable table) {
		int width = 0;
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			int preferredWidth = column.getPreferredWidth();
			column.setWidth(preferredWidth);
			width += preferredWidth;
		}
		return width;
	}

	/**
	 * Width is the larger of table and header widths; height adds the header height only when the
	 * header is included, since otherwise the header is not in the group.
	 */
	private Dimension getStandaloneTableGroupSize(JTable table, boolean includeHeader) {
		int width = table.getPreferredSize().width;
		int height = table.getPreferredSize().height;
		if (includeHeader && table.getTableHeader() != null) {
			width = Math.max(width, table.getTableHeader().getPreferredSize().width);
			height += table.getTableHeader().getPreferredSize().height;
		}
		return new Dimension(width, height);
	}

	/**
	 * Fixes the box's height but lets its maximum width grow without limit, so boxes stretch
	 * sideways to the viewport while keeping their computed height.
	 */
	private void sizeStandaloneBox(Box box, Dimension size) {
		if (box != null && size != null) {
			box.setPreferredSize(size);
			box.setMinimumSize(size);
			box.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
		}
	}

	/**
	 * Copies the model's column names into the header after a model swap. The guard skips any view
	 * column whose model index is out of range for the current model.
	 */
	private void adjustStandaloneHeaderColumns(JTable table) {
		JTableHeader header = table.getTableHeader();
		if (header != null && table.getModel() != null) {
			// Set header labels from the model's column names.
			TableColumnModel columnModel = table.getColumnModel();
			for (int viewColumn = 0; viewColumn < columnModel.getColumnCount(); viewColumn++) {
				TableColumn column = columnModel.getColumn(viewColumn);
				int modelColumn = column.getModelIndex();
				if (modelColumn >= 0 && modelColumn < table.getModel().getColumnCount()) {
					column.setHeaderValue(table.getModel().getColumnName(modelColumn));
				}
			}
		}
	}

	/**
	 * Header width is at least the total column width, so the header spans every column even if
	 * its own preferred width is smaller.
	 */
	private void sizeStandaloneHeader(JTable table, int headerHeight) {
		JTableHeader header = table.getTableHeader();
		if (header == null) {
			return;
		}
		int width = Math.max(table.getColumnModel().getTotalColumnWidth(), header.getPreferredSize().width);
		int height = Math.max(headerHeight, header.getPreferredSize().height);
		Dimension size = new Dimension(width, height);
		header.setPreferredSize(size);
		header.setMinimumSize(size);
		header.revalidate();
		header.repaint();
	}

	/**
	 * Columns are first resized to their content. For the header table only, the four columns are
	 * then fixed at 150, 300, 150 and 300, the same widths SummaryHeaderModel.configColumns uses.
	 */
	private void adjustColumns(JTable t) {
		ColumnResizer.adjustColumnPreferredWidthsNow(t);
		if (t == testHeaderTable) {
			TableUtils.fixColumn(t, 0, 150);
			TableUtils.fixColumn(t, 1, 300);
			TableUtils.fixColumn(t, 2, 150);
			TableUtils.fixColumn(t, 3, 300);
		}
	}

	/**
	 * Rebuilds the whole Box from scratch on every call. The order is: header table without a
	 * separate header row, then totals, soft bins, hard bins and test failures, each shown only
	 * when its option is on. Site tables appear only when both their bin option and
	 * useSiteSummaries are true.
	 */
	private void redrawView() {
		panel = Box.createVerticalBox();

		Box panelBox = (Box) panel;
		addTable(panelBox, testHeaderTable, false, 30);
		addTable(panelBox, totalTestedTable, true, 30);
		if (NewOptionsManager.getInstance().optionIsTrue("Include Soft Bins in Summary")) {
			addTable(panelBox, softBinTotalTable, true, 30);
			if (useSiteSummaries) {
				addTable(panelBox, softBinSiteTable, true, 30);
			}
		}
		if (NewOptionsManager.getInstance().optionIsTrue("Include Hard Bins in Summary")) {
			addTable(panelBox, hardBinTotalTable, true, 30);
			if (useSiteSummaries) {
				addTable(panelBox, hardBinSiteTable, true, 30);
			}
		}
		if (useTestTable()) {
			addTable(panelBox, testFailureTable, true, 30);
		}

		// The new panel is registered for client properties and printing each time, because the
		// previous panel is discarded.
		setClientProperties(panel);

		scrollPane.setViewportView(panel);
		setView(scrollPane);

		setPrintableView(panel);

		// Runs last because setting a model rebuilds a table's columns and drops any renderer set
		// earlier on them.
		makeColumnsBold();
	}

	/**
	 * Blocks until the view is rebuilt on the event thread. An interrupted wait or an exception
	 * thrown inside redrawView is only logged, so callers get no error.
	 */
	public void createView() {
		if (SwingUtilities.isEventDispatchThread()) {
			redrawView();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						redrawView();
					}
				});
			} catch (InterruptedException ie) {
				Logger.getLogger("spry.ui").info(ie.toString());
			} catch (InvocationTargetException ite) {
				Logger.getLogger("spry.ui").info(ite.toString());
				ite.printStackTrace();
			}
		}
	}

	public int compareTo(NewModelView other) {

		return 0;
	}

	public void optionValueChanged(String optionName, Object newValue) {
	}

	/**
	 * Merges the models returned by getAllModels, in that order, into one TableModel.
	 */
	public TableModel getModel() {
		return TableModelMerger.mergeTableModels(getAllModels());
	}

	/**
	 * The lot/sublot bin model is used only when there are at least two insertions and lots or
	 * sublots are to be shown.
	 */
	private boolean useLotSublotTable() {
		return lotInsertions != null && lotInsertions.size() > 1 && (NewOptionsManager.getInstance()
				.optionIsTrue("Include Lots") || NewOptionsManager.getInstance().optionIsTrue("Include Sublots"));
	}

	// User option for showing the test failure table
	private boolean useTestTable() {
		return NewOptionsManager.getInstance().optionIsTrue("Include Test Table in File Summary");
	}

	Logger logger = Logger.getLogger("spry.ui");

	/**
	 * Lists the models in the same order redrawView stacks the tables, with the lot/sublot model
	 * before the test failure model. Options are read at call time, not when the models were
	 * built.
	 */
	public Collection<TableModel> getAllModels() {
		ArrayList<TableModel> modelList = new ArrayList<TableModel>();

		modelList.add(summaryHeaderModel);
		modelList.add(totalTestedModel);
		if (NewOptionsManager.getInstance().optionIsTrue("Include Soft Bins in Summary")) {
			modelList.add(softBinTotalModel);
			if (useSiteSummaries)
				modelList.add(softBinSiteModel);
		}
		if (NewOptionsManager.getInstance().optionIsTrue("Include Hard Bins in Summary")) {
			modelList.add(hardBinTotalModel);
			if (useSiteSummaries)
				modelList.add(hardBinSiteModel);
		}
		if (useLotSublotTable())
			modelList.add(binLotSublotModel);
		if (useTestTable())
			modelList.add(testSiteFailureModel);

		return modelList;
	}

	/**
	 * Pulls the summary list, bin mapping and insertions from the store; a null store leaves
	 * everything unchanged.
	 */
	private void recreateLists(DataStore dataStore) {
		if (dataStore == null) {
			return;
		}
		recreateLists(dataStore.getPartResultHolder().getBasicSummaryList(), dataStore.getTestBinMapping(),
				dataStore.getLotInsertions());
	}

	/**
	 * Sets the shared state that the inner models read, builds the models on the calling thread,
	 * and then binds them and redraws on the event thread. When called off that thread the work is
	 * queued with invokeLater, so the view may still show the old models when this returns.
	 */
	public void recreateLists(BasicSummaryList<TesterHeadSite> newBasicSummaryList, TestBinMapping testBinMapping,
			List<LotInsertion> insertions) {

		this.testBinMapping = testBinMapping;
		useSiteSummaries = NewOptionsManager.getInstance().optionIsTrue("Include Site Results");
		basicSummaryList = newBasicSummaryList;

		// These resets are overwritten below by the values summed into the local variables of the
		// same names.
		totalTested = 0;
		totalPassed = 0;
		totalFailed = 0;

		this.lotInsertions = insertions;

		// Sums each insertion's tested, failed, good and superseded counts. For example,
		// insertions testing 100 and 50 parts give totalTested 150. A null list leaves every total
		// at zero.
		long totalTested = 0;
		long totalFailed = 0;
		long totalPassed = 0;
		long totalSuperseded = 0;
		if (insertions != null) {

			for (LotInsertion li : insertions) {
				TestedCounts testedPassed = li.getTestedCounts();
				totalTested += testedPassed.getTested();
				totalFailed += testedPassed.getFailed();
				totalPassed += testedPassed.getGood();
				totalSuperseded += testedPassed.getSuperseded();
			}
		}
		this.totalTested = totalTested;
		this.totalPassed = totalPassed;
		this.totalFailed = totalFailed;
		this.totalSuperseded = totalSuperseded;

		// Must follow the field assignments above, because the model constructors read
		// totalTested, lotInsertions and the other fields.
		initTableModels();
		if (SwingUtilities.isEventDispatchThread()) {
			recreateModelsOnEventThread();
			redrawView();

		} else {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					recreateModelsOnEventThread();
					redrawView();
				}

			});
		}
	}

	/**
	 * Binds each model to its table and then configures columns, in that order, because setModel
	 * rebuilds the columns that configColumns fixes. Any failure is printed and the remaining
	 * steps are skipped.
	 */
	private void recreateModelsOnEventThread() {
		try {

			logger.info("recreate models");
			testHeaderTable.setModel(summaryHeaderModel);

			NewOptionsManager om = NewOptionsManager.getInstance();
			// Site tables are bound only when site results are on; otherwise those tables keep
			// their earlier models.
			if (om.optionIsTrue("Include Site Results")) {
				initBinSiteTables();
			}

			initBinTotalTable();

			if (useLotSublotTable()) {
				initOneBinSiteTable(binLotSublotModel, binLotSublotTable);
			}

			totalTestedTable.setModel(totalTestedModel);

			summaryHeaderModel.configColumns(testHeaderTable);
			totalTestedModel.configColumns(totalTestedTable);

			// The null checks skip bin models that initTableModels set to null when their bin
			// option is off.
			if (softBinSiteModel != null)
				softBinSiteModel.configColumns(softBinSiteTable);
			if (hardBinSiteModel != null)
				hardBinSiteModel.configColumns(hardBinSiteTable);
			if (softBinTotalModel != null)
				softBinTotalModel.configColumns(softBinTotalTable);
			if (hardBinTotalModel != null)
				hardBinTotalModel.configColumns(hardBinTotalTable);

			if (useTestTable())
				initTestFailureTable();

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Creates a fresh set of models from the current options. Bin totals are set to null when
	 * their option is off. The site models are assigned only when "Include Site Results" is on;
	 * otherwise they keep their previous reference.
	 */
	private void initTableModels() {
		try {
			summaryHeaderModel = new SummaryHeaderModel();
			NewOptionsManager om = NewOptionsManager.getInstance();

			if (om.optionIsTrue("Include Soft Bins in Summary")) {

				softBinTotalModel = new BinTotalModel<SoftBin>(lotInsertions, false);
				if (om.optionIsTrue("Include Site Results")) {
					softBinSiteModel = new BinSiteSummaryModel<SoftBin>(lotInsertions, false, false, true, false);
				}
			} else {
				softBinTotalModel = null;
			}

			if (om.optionIsTrue("Include Hard Bins in Summary")) {
				hardBinTotalModel = new BinTotalModel<HardBin>(lotInsertions, true);
				if (om.optionIsTrue("Include Site Results")) {
					hardBinSiteModel = new BinSiteSummaryModel<HardBin>(lotInsertions, false, false, true, true);
				}
			} else {
				hardBinTotalModel = null;
			}

			// The last flag is true exactly when soft bins are excluded from the summary, the same
			// value the hard-bin site model passes.
			if (useLotSublotTable())
				binLotSublotModel = new BinSiteSummaryModel<>(lotInsertions, om.optionIsTrue("Include Lots"),
						om.optionIsTrue("Include Sublots"), false,
						(!om.optionIsTrue("Include Soft Bins in Summary")));

			// Built after the bin models. Its constructor may sort lotInsertions in place through
			// traverseLotsForModel, so models built afterwards see the sorted order.
			totalTestedModel = new TotalTestedModel(lotInsertions, false);

			if (useTestTable()) {
				testSiteFailureModel = new TestSiteSummaryModel(useSiteSummaries, lotInsertions);
			} else {
				testSiteFailureModel = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Makes the row-label column of the totals table and both label columns (0 and 2) of the
	 * header table bold.
	 */
	private void makeColumnsBold() {
		if (totalTestedTable != null && totalTestedModel != null) {
			makeColumnBold(totalTestedTable, 0);
		}
		if (testHeaderTable != null && summaryHeaderModel != null) {
			makeColumnBold(testHeaderTable, 0);
			makeColumnBold(testHeaderTable, 2);
		}

	}

	private void initBinSiteTables() {
		if (NewOptionsManager.getInstance().optionIsTrue("Include Soft Bins in Summary")) {
			initOneBinSiteTable(softBinSiteModel, softBinSiteTable);
		}

		if (NewOptionsManager.getInstance().optionIsTrue("Include Hard Bins in Summary")) {
			initOneBinSiteTable(hardBinSiteModel, hardBinSiteTable);
		}
	}

	/**
	 * Shows every odd column from 3 on (3, 5, 7 and so on) as a left-aligned percentage with
	 * exactly two decimals. Rows start sorted by column 0 ascending.
	 */
	private void initOneBinSiteTable(BinSiteSummaryModel model, JTable table) {
		table.setModel(model);
		NumberRenderer pctRenderer = NumberRenderer.getPercentRenderer();
		pctRenderer.setHorizontalAlignment(SwingConstants.LEFT);

		((NumberFormat) pctRenderer.getFormatter()).setMinimumFractionDigits(2);
		((NumberFormat) pctRenderer.getFormatter()).setMaximumFractionDigits(2);

		// The loop uses the model's column count as view indexes, so it relies on view columns
		// matching model columns one to one, which holds right after setModel.
		for (int i = 3; i < model.getColumnCount(); i += 2) {
			table.getColumnModel().getColumn(i).setCellRenderer(pctRenderer);
		}

		TableRowSorter<BinSiteSummaryModel> sorter = new TableRowSorter<BinSiteSummaryModel>();
		SortUtils.configureSorter(sorter, model);
		java.util.List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(0, javax.swing.SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);

		table.setRowSorter(sorter);

		// After each sort the columns are resized again to fit the newly ordered content.
		sorter.addRowSorterListener(rse -> adjustColumns(table));

	}

	private void initBinTotalTable() {
		if (NewOptionsManager.getInstance().optionIsTrue("Include Soft Bins in Summary")) {
			initOneBinTable(softBinTotalTable, softBinTotalModel);
		}
		if (NewOptionsManager.getInstance().optionIsTrue("Include Hard Bins in Summary")) {
			initOneBinTable(hardBinTotalTable, hardBinTotalModel);
		}
	}

	/**
	 * Sorts by bin number (column 0) ascending. Column 3 holds the first group's percentage as a
	 * String such as "9.50%", so it needs the percentage comparator; sorting it as text would put
	 * "10.00%" before "9.50%".
	 */
	private void initOneBinTable(JTable binTable, BinTotalModel binModel) {
		binTable.setModel(binModel);

		TableRowSorter<BinTotalModel> sorter = new TableRowSorter<BinTotalModel>();
		SortUtils.configureSorter(sorter, binModel);
		java.util.List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(0, javax.swing.SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);
		sorter.setComparator(3, SortUtils.getPercentageSorter());
		binTable.setRowSorter(sorter);

		sorter.addRowSorterListener(rse -> adjustColumns(binTable));
	}

	/**
	 * With site results on, rows are sorted ascending by columns 1, 2 and then 3. Otherwise they
	 * are sorted by column 3 descending alone. The sort is run at once so the first paint is
	 * already ordered.
	 */
	private void initTestFailureTable() {
		testFailureTable.setModel(testSiteFailureModel);
		TableRowSorter<TestSiteSummaryModel> sorter = new TableRowSorter<TestSiteSummaryModel>();
		SortUtils.configureSorter(sorter, testSiteFailureModel);
		java.util.List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		if (useSiteSummaries) {
			sortKeys.add(new RowSorter.SortKey(1, javax.swing.SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(2, javax.swing.SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(3, javax.swing.SortOrder.ASCENDING));

		} else {
			sortKeys.add(new RowSorter.SortKey(3, javax.swing.SortOrder.DESCENDING));
		}
		sorter.setSortKeys(sortKeys);
		testFailureTable.setRowSorter(sorter);
		sorter.sort();
		// The soft and hard bin columns, found through the model's own indexes, are given a
		// left-aligned default renderer.
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.LEFT);
		testFailureTable.getColumnModel().getColumn(testSiteFailureModel.getSoftBinIndex())
				.setCellRenderer(centerRenderer);
		testFailureTable.getColumnModel().getColumn(testSiteFailureModel.getHardBinIndex())
				.setCellRenderer(centerRenderer);
		// The bin mapping is handed to the model after the table is set up, using the mapping
		// stored by the last recreateLists.
		testSiteFailureModel.setTestBinMapping(testBinMapping);
	}

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * panel is assigned only by redrawView, so this must be called after a view has been built.
	 * The listener goes on the scroll pane and panel, while each table, its header and its parent
	 * box are made to inherit the popup menu and are registered with a
	 * CombinedChartSaveAsListener.
	 */
	public void addMouseListener(MouseListener ml) {
		scrollPane.addMouseListener(ml);
		panel.addMouseListener(ml);

		CombinedChartSaveAsListener cl = new CombinedChartSaveAsListener();
		setClientProperties(panel);
		cl.add(panel);
		for (JTable table : tables) {
			if (table.getParent() != null) {
				((JComponent) table.getParent()).setInheritsPopupMenu(true);
			}
			setClientProperties(table);
			cl.add(table);
			if (table.getTableHeader() != null) {
				setClientProperties(table.getTableHeader());
				cl.add(table.getTableHeader());
			}
		}
	}

	public List<JTable> getTables() {
		return tables;
	}

	/**
	 * Counts one extra row per table for its header. For example, tables of 11 and 6 rows give 19.
	 * All eight tables are counted, including those not currently laid out.
	 */
	@Override
	public int getRowCount() {
		int count = 0;
		for (JTable table : tables) {
			count += table.getRowCount() + 1;
		}
		return count;
	}

	/**
	 * The widest table's total column width, since the tables are stacked vertically and share the
	 * same width.
	 */
	@Override
	public double getTotalColumnWidth() {
		double maxWidth = 0;
		for (JTable table : tables) {
			double tableWidth = table.getColumnModel().getTotalColumnWidth();
			if (tableWidth > maxWidth) {
				maxWidth = tableWidth;
			}
		}
		return maxWidth;
	}

	/**
	 * The largest row height and, below, the largest row margin across all tables.
	 */
	@Override
	public double getRowHeight() {
		double maxHeight = 0;
		for (JTable table : tables) {
			double rowHeight = table.getRowHeight();
			if (rowHeight > maxHeight) {
				maxHeight = rowHeight;
			}
		}
		return maxHeight;
	}

	@Override
	public double getRowMargin() {
		double maxMargin = 0;
		for (JTable table : tables) {
			double tableMargin = table.getRowMargin();
			if (tableMargin > maxMargin) {
				maxMargin = tableMargin;
			}
		}
		return maxMargin;
	}

	/**
	 * Reports zero header height and no shared header because getRowCount already counts each
	 * table's header as a row.
	 */
	@Override
	public double getHeaderHeight() {
		double maxHeight = 0;
		return maxHeight;
	}

	@Override
	public JTableHeader getTableHeader() {
		return null;
	}

	/**
	 * Four-column, eleven-row grid of setup details taken from the first insertion. Columns 0 and
	 * 2 hold labels and columns 1 and 3 hold the matching values. Column names are empty, since
	 * this table is laid out without a header row.
	 */
	private class SummaryHeaderModel implements TableModel {

		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
		/**
		 * Taken from the MIR record of an STDF insertion; they stay null for other insertion types
		 * or when there is no MIR.
		 */
		private String flow = null;
		private String facility = null;
		private String subLotString = null;

		/**
		 * Only the first insertion of lotInsertions feeds the header, except for the wafer/sublot
		 * row, which covers all insertions.
		 */
		private LotInsertion insertion = null;

		/**
		 * Reads lotInsertions from the enclosing panel at construction, so it must be created
		 * after recreateLists has set that list.
		 */
		public SummaryHeaderModel() {
			if (lotInsertions != null && lotInsertions.size() > 0) {
				insertion = lotInsertions.get(0);
			}

			if (insertion != null && insertion instanceof StdfLotInsertion) {
				MIR mir = ((StdfLotInsertion) insertion).getMir();
				if (mir != null) {
					flow = mir.getFlow_id();
					facility = mir.getFacil_id();
				}
			}

		}

		/**
		 * Builds one text per insertion and joins the distinct texts in sorted order with ", ".
		 * For example, wafers W1 and W2 with sublot label S give "W1,W2/S". If the label equals
		 * one of the wafer strings the text stays "W1,W2". With no wafers and label S the text is
		 * "S". With neither it is the empty string, which still takes part in the join.
		 */
		private String getSubLotString() {
			// A TreeSet both drops duplicate texts from different insertions and keeps the joined
			// result in sorted order.
			Set<String> values = Sets.newTreeSet();
			if (lotInsertions != null) {
				for (LotInsertion li : lotInsertions) {
					List<String> waferStrs = null;
					if (!li.getWafers().isEmpty()) {
						waferStrs = Lists.newArrayList();
						for (Wafer wafer : li.getWafers()) {
							waferStrs.add(StringUtils.getWaferStr(wafer));
						}
					}
					String value = "";
					if (waferStrs != null && !waferStrs.isEmpty()) {
						value = waferStrs.stream().collect(Collectors.joining(","));
					}
					if (li.getSubLotLabel() != null && !li.getSubLotLabel().isEmpty()) {
						if ((value.length() > 0) && !waferStrs.contains(li.getSubLotLabel())) {
							value = value + "/";
							value = value + li.getSubLotLabel();
						} else if (value.length() <= 0) {
							if (!value.isEmpty()) {
								values.add(value);
							}
							value = li.getSubLotLabel();
						}
					}
					// Added even when empty, so insertions with no wafers and no label contribute
					// an empty entry.
					values.add(value);
				}
			}
			// The result is cached in subLotString, so later calls to getValueAt reuse it; a new
			// model is built on each recreate, which resets the cache.
			Joiner joiner = Joiner.on(", ").skipNulls();
			subLotString = joiner.join(values);
			return subLotString;
		}

		@Override
		public void addTableModelListener(TableModelListener listener) {
			listeners.add(listener);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int column) {
			return "";
		}

		@Override
		public int getRowCount() {
			return 11;
		}

		/**
		 * Missing data shows as null in column 1 but usually as an empty string in column 3. Rows
		 * or columns outside the grid return an empty string.
		 */
		@Override
		public Object getValueAt(int row, int col) {
			// Ends with the last site group that the map's values yield; loadboard, card and
			// handler details come from that one group only.
			TestSiteGroup sg = null;
			if (insertion != null) {
				if (insertion.getSiteGroups() != null) {
					for (TestSiteGroup tsg : insertion.getSiteGroups().values()) {
						sg = tsg;
					}
				}
			}
			if (col == 0) {
				switch (row) {
				case 0:
					return "Program Name";
				case 1:
					return "Flow ID";
				case 2:
					return "Loadboard #";
				case 3:
					return "Tester ID";
				case 4:
					return "Test Temp";
				case 5:
					return "User Text";
				case 6:
					return "Test Code";
				case 7:
					return "Process";
				case 8:
					return "Wafer/Sublot ID";
				case 9:
					return "Lot Start";
				case 10:
					return "Lot Finish";
				}
			}
			if (col == 1) {
				switch (row) {
				case 0:
					return insertion == null || insertion.getProgram() == null ? null : insertion.getProgram().toString();
				case 1:
					return flow;
				case 2:
					return sg == null ? "" : sg.getLoadBoard();
				case 3:
					return insertion == null ? null : insertion.getTesterNode();
				case 4:
					return insertion == null ? null : insertion.getTemperature();
				case 5:
					return insertion == null ? null : insertion.getUserComment();
				case 6:
					return insertion == null ? null : insertion.getTestCode();
				case 7:
					return insertion == null ? null : insertion.getProcess();
				case 8:
					// Built lazily on first display and cached in subLotString.
					return subLotString == null ? getSubLotString() : subLotString;
				case 9:
					return insertion == null ? null : StringUtils.makeDateTime(insertion.getSetupTime());
				case 10:
					return insertion == null ? null : StringUtils.makeDateTime(insertion.getFinishTime());
				}
			}

			if (col == 2) {
				switch (row) {
				case 0:
					return "Program Rev";
				case 1:
					return "Lot ID";
				case 2:
					return "Card ID";
				case 3:
					return "Part Number   ";
				case 4:
					return "Handler ID";
				case 5:
					return "Handler Type";
				case 6:
					return "Setup";
				case 7:
					return "Test Mode";
				case 8:
					return "Operator";
				case 9:
					return "First Test";
				case 10:
					return "Facility";
				}
			}
			if (col == 3) {
				switch (row) {
				case 0:
					return insertion != null && insertion.getProgram() != null
							? insertion.getProgram().getRevision()
							: "";
				case 1:
					return insertion == null ? "" : insertion.getId();
				case 2:
					return sg == null ? "" : sg.getProbeCard();
				case 3:
					return insertion == null ? "" : insertion.getPartType();
				case 4:
					return sg == null ? "" : sg.getHandler();
				case 5:
					return sg == null ? "" : sg.getHandlerType();
				case 6:
					return insertion == null ? "" : insertion.getSetup();
				case 7:
					return insertion == null ? "" : insertion.getTestMode();
				case 8:
					return insertion == null ? "" : insertion.getOperator();
				case 9:
					return insertion == null ? null : StringUtils.makeDateTime(insertion.getStartTime());
				case 10:
					return facility;
				}
			}

			return "";
		}

		@Override
		public boolean isCellEditable(int arg0, int arg1) {
			return false;
		}

		@Override
		public void removeTableModelListener(TableModelListener arg0) {
		}

		@Override
		public void setValueAt(Object arg0, int arg1, int arg2) {
		}

		/**
		 * Fixes the four columns at 150, 300, 150 and 300 pixels; a null table is ignored.
		 */
		public void configColumns(JTable table) {
			if (table == null)
				return;
			TableUtils.fixColumn(table, 0, 150);
			TableUtils.fixColumn(table, 1, 300);
			TableUtils.fixColumn(table, 2, 150);
			TableUtils.fixColumn(table, 3, 300);
		}
	}

	// Sorts the insertions and passes each one to the handler when lots are included.
	private void traverseLotsForModel(List<LotInsertion> liList, Consumer<LotInsertion> lotHandler) {
		boolean includeSublots = NewOptionsManager.getInstance().optionIsTrue("Include Sublots");
		boolean includeLots = NewOptionsManager.getInstance().optionIsTrue("Include Lots");

		if (includeLots || includeSublots) {
			// Sorts the given list in place, so the caller's list, here lotInsertions, keeps the
			// new order for anything that reads it afterwards. With only sublots on, the list is
			// still sorted but the handler is never called.
			Collections.sort(liList);
			for (LotInsertion li : liList) {
				if (includeLots && lotHandler != null) {
					lotHandler.accept(li);
				}
			}
		}

	}

	/**
	 * Grid of six labelled rows (tested, pass, fail, excluded, start, finish) with a "Total"
	 * column followed by one column per lot name and, when sublots are on, one per sublot or
	 * wafer. The lists entries, columnNames and startFinish run in parallel: model column c reads
	 * index c - 1 of each.
	 */
	private class TotalTestedModel implements TableModel {

		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		private DecimalFormat countFormat;
		private DecimalFormat pctFormat;
		/**
		 * Index 0 is always the overall total; later entries are appended by addLot in traversal
		 * order.
		 */
		private ArrayList<TestedCounts> entries = new ArrayList<TestedCounts>();
		private ArrayList<String> columnNames = new ArrayList<String>();
		/**
		 * Date ranges are computed when a cell is displayed. The total's supplier walks every
		 * insertion each time it is called.
		 */
		private ArrayList<Supplier<Pair<Date, Date>>> startFinish = new ArrayList<Supplier<Pair<Date, Date>>>();

		/**
		 * The total column is built from the enclosing panel's sums, so those must be set before
		 * construction. A null list leaves only the total column, with no start or finish dates.
		 */
		public TotalTestedModel(List<LotInsertion> liList, boolean useBins) {

			initFormats();

			TestedCounts total = new TestedCounts();
			total.setFailed(totalFailed);
			total.setGood(totalPassed);
			total.setTested(totalTested);
			total.setSuperseded(totalSuperseded);

			entries.add(total);
			columnNames.add("Total");
			if (liList == null) {
				return;
			}

			// Yields the earliest start time and latest finish time over all insertions.
			startFinish.add(() -> {
				Pair<Date, Date> allStartEnd = new Pair<Date, Date>(null, null);
				if (liList != null) {
					liList.forEach(li -> {
						updateAllStartEnd(allStartEnd, li);
					});
				} else {
					return null;
				}
				return allStartEnd;
			});
			if (NewOptionsManager.getInstance().optionIsTrue("Include Sublots")
					|| NewOptionsManager.getInstance().optionIsTrue("Include Lots")) {
				traverseLotsForModel(liList, this::addLot);
			}
		}

		/**
		 * A null slot is filled with whatever the next insertion has, even null; after that a slot
		 * only moves to an earlier start or later finish. For example, starts of 10:00, then
		 * 09:00, then null give 09:00.
		 */
		private void updateAllStartEnd(Pair<Date, Date> allStartEnd, LotInsertion li) {
			if (allStartEnd.first == null
					|| (li.getStartTime() != null && li.getStartTime().before(allStartEnd.first))) {
				allStartEnd.first = li.getStartTime();
			}
			if (allStartEnd.second == null
					|| (li.getFinishTime() != null && li.getFinishTime().after(allStartEnd.second))) {
				allStartEnd.second = li.getFinishTime();
			}
		}

		/**
		 * Maps each lot column name to its counts so that insertions sharing a name add into one
		 * column; a TreeMap keeps the names sorted but has no effect on column order.
		 */
		Map<String, TestedCounts> lotInsertionCounts = Maps.newTreeMap();

		/**
		 * Adds or extends the lot's column, then, when sublots are on, appends a column for the
		 * sublot or for each of its wafers. Lot columns merge by name, but sublot and wafer
		 * columns are appended on every call, even for a repeated name.
		 */
		private void addLot(LotInsertion li) {
			boolean excludeSuperseded = !NewOptionsManager.getInstance()
					.optionIsTrue("Include Original Results of Retested Parts in Counts");

			TestedCounts lotCounts = li.getTestedCounts();

			Lot lot = li.getLot();
			// The leading space in " Unnamed Lot" is part of the name, so every unnamed insertion
			// shares one column.
			String useName = " Unnamed Lot";
			if (lot == null || lot.toString() == null || lot.toString().isEmpty()) {
				useName = " Unnamed Lot";
			} else {
				// With the test stage option on, a lot tested at two stages becomes two columns,
				// such as "L1#A" and "L1#B".
				if (NewOptionsManager.getInstance().optionIsTrue("Separate Lots by Test Stage")
						&& li.getTestStage() != null && !li.getTestStage().isEmpty()) {
					useName = lot.toString() + "#" + li.getTestStage();
				} else {
					useName = lot.toString();
				}
			}

			// add counts to an existing entry if one is found for this name
			TestedCounts lastLotEntry = lotInsertionCounts.get(useName);
			// First time a name is seen: its counts are copied into a new entry so later merges do
			// not change the insertion's own counts.
			if (lastLotEntry == null) {
				TestedCounts lotEntry = new TestedCounts();
				lotEntry.setTested(lotCounts.getTested());
				lotEntry.setGood(lotCounts.getGood());
				lotEntry.setFailed(lotCounts.getFailed());
				lotEntry.setSuperseded(lotCounts.getSuperseded());
				entries.add(lotEntry);
				lotInsertionCounts.put(useName, lotEntry);
				columnNames.add(useName);

				startFinish.add(() -> {
					return new Pair<>(li.getStartTime(), li.getFinishTime());
				});
			} else {
				// Adds this insertion's four counts to the column already made for this name.
				lastLotEntry.setTested(lastLotEntry.getTested() + lotCounts.getTested());
				lastLotEntry.setGood(lastLotEntry.getGood() + lotCounts.getGood());
				lastLotEntry.setFailed(lastLotEntry.getFailed() + lotCounts.getFailed());
				lastLotEntry.setSuperseded(lastLotEntry.getSuperseded() + lotCounts.getSuperseded());
			}

			if (NewOptionsManager.getInstance().optionIsTrue("Include Sublots")) {

				// Without a wafer list, the insertion's own counts object becomes the sublot
				// column, labelled with its sublot label.
				if (li.getWafers() == null) {
					entries.add(lotCounts);
					startFinish.add(() -> {
						return new Pair<>(li.getStartTime(), li.getFinishTime());
					});
					columnNames.add(li.getSubLotLabel());
				} else {
					for (Wafer wafer : li.getWafers()) {
						Counter tested = new Counter();
						Counter failed = new Counter();
						Counter passed = new Counter();
						Counter superseded = new Counter();

						// Counts each wafer's parts afresh. Invalid failures are dropped;
						// superseded parts, when excluded, are counted only as superseded. For
						// example, 10 parts with 1 invalid, 2 superseded and 1 failed give tested
						// 7, failed 1, passed 6 and superseded 2.
						li.getPartResultHolder().getPartsForWafer(wafer).forEach(p -> {
							if (p.isFailedInvalid() || (excludeSuperseded && p.isSuperseded())) {
								// skip invalid parts; excluded superseded parts are only counted as such
								if (excludeSuperseded && p.isSuperseded()) {
									superseded.increment();
								}
								return;
							}
							tested.increment();
							if (p.isPartFailed()) {
								failed.increment();
							} else {
								passed.increment();
							}
						});

						TestedCounts waferCounts = new TestedCounts();
						waferCounts.setTested(tested.getCount());
						waferCounts.setGood(passed.getCount());
						waferCounts.setFailed(failed.getCount());
						waferCounts.setSuperseded(superseded.getCount());

						entries.add(waferCounts);
						startFinish.add(() -> {
							return new Pair<>(li.getStartTime(), li.getFinishTime());
						});
						columnNames.add(wafer.toString());
					}
				}
			}

		}

		/**
		 * Counts print as plain integers without grouping. The percentage pattern puts a space and
		 * parentheses around two decimals, so 0.9 prints as " (90.00%)".
		 */
		private void initFormats() {
			countFormat = (DecimalFormat) NumberFormat.getInstance();
			countFormat.applyPattern("#######0");

			pctFormat = (DecimalFormat) NumberFormat.getInstance();
			pctFormat.applyPattern(" (##0.00%)");
		}

		@Override
		public void addTableModelListener(TableModelListener listener) {
			listeners.add(listener);
		}

		/**
		 * Fixes every column, including the label column, at 150 pixels.
		 */
		public void configColumns(JTable table) {
			for (int i = 0; i < getColumnCount(); i++) {
				TableUtils.fixColumn(table, i, 150);
			}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return String.class;
		}

		@Override
		public int getColumnCount() {
			// One label column plus one column per entry.
			return 1 + entries.size();
		}

		@Override
		public String getColumnName(int col) {
			if (col == 0) {
				return "";
			} else {
				return columnNames.get(col - 1);
			}
		}

		@Override
		public int getRowCount() {
			return 6;
		}

		/**
		 * Column 0 holds the row labels. For other columns, an index past the entries returns null
		 * through the caught exception.
		 */
		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0) {

				switch (row) {
				case 0:
					return "Tested";
				case 1:
					return "Pass (%)";
				case 2:
					return "Fail (%)";
				case 3:
					return "Excluded";
				case 4:
					return "Start";
				case 5:
					return "Finish";
				}

			}

			TestedCounts values = null;
			try {
				values = entries.get(col - 1);
			} catch (IndexOutOfBoundsException i) {
				return null;
			}
			if (row == 0) {
				return countFormat.format(values.getTested());
			}
			// Percentages use good plus failed as the denominator, not tested, so excluded parts
			// do not lower them. For example, 90 good and 10 failed show "90 (90.00%)"; when both
			// are zero the cell is empty.
			if (row == 1 || row == 2) {
				long count = row == 1 ? values.getGood() : values.getFailed();
				long denom = values.getGood() + values.getFailed();
				if (denom == 0) {
					return "";
				}
				double countPct = (double) count / denom;
				return countFormat.format(count) + pctFormat.format(countPct);
			}

			if (row == 4) {
				// The size check covers models built from a null list, which have no suppliers;
				// those cells fall through to null.
				if (startFinish.size() >= col) {
					return startFinish.get(col - 1).get().first == null ? ""
							: StringUtils.makeDateTime(startFinish.get(col - 1).get().first);
				}
			} else if (row == 5) {
				if (startFinish.size() >= col) {
					return startFinish.get(col - 1).get().second == null ? ""
							: StringUtils.makeDateTime(startFinish.get(col - 1).get().second);
				}
			} else if (row == 3) {
				// Row 3 shows the superseded count as the raw number, not formatted text.
				return values.getSuperseded();
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public void removeTableModelListener(TableModelListener listener) {
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
		}
	}

	/**
	 * Bin rows by bin number and name, followed by one count column and one percentage column per
	 * bin summary list: the total first, then each sublot group when sublots are on. bsList holds
	 * one summary per row; bslList and headerLabels run in parallel per column pair.
	 */
	@SuppressWarnings("rawtypes")
	private class BinTotalModel<B extends Bin<B>> extends SummaryModel<BinSummary<B, ?>> {

		// true if hard bins
		private boolean useHardBin = false;
		/**
		 * Read once when the model is built, like the two option fields below.
		 */
		private boolean showEmpty = NewOptionsManager.getInstance().optionIsTrue("Show Empty Bins");
		/**
		 * True only for hard bins with "Show Empty Bins" on; it enables padding the rows with
		 * zero-count bins 1 to 32.
		 */
		private boolean addMissing = false;
		/**
		 * Bin numbers added only as zero-count padding rows; their cells show count 0 and an empty
		 * percentage.
		 */
		private Set<Integer> fillerBins = Sets.newTreeSet();

		boolean excludeSuperseded = !NewOptionsManager.getInstance()
				.optionIsTrue("Include Original Results of Retested Parts in Counts");
		boolean includeSublots = NewOptionsManager.getInstance().optionIsTrue("Include Sublots");

		/**
		 * Index 0 is the total list; addSummariesToList appends one list per sublot group.
		 */
		private List<BinSummaryList<?, B>> bslList;
		private List<String> headerLabels = Lists.newArrayList();

		@SuppressWarnings("unchecked")
		public BinTotalModel(List<LotInsertion> liList, boolean useHardBin) {
			// The lot and sublot options read here are passed to SummaryModel.
			super(NewOptionsManager.getInstance().optionIsTrue("Include Lots"),
					NewOptionsManager.getInstance().optionIsTrue("Include Sublots"), false);
			bslList = new ArrayList<BinSummaryList<?, B>>();

			this.useHardBin = useHardBin;
			if (useHardBin && showEmpty) {
				addMissing = true;
			}
			if (liList == null) {
				return;
			}
			// Add all overall results
			BinSummaryList<?, B> totalBsl = new BinSummaryList<>();
			// The total list and its "Total" label must be added first so that they own column
			// pair 0, columns 2 and 3.
			bslList.add(totalBsl);
			headerLabels.add("Total");
			makeLists(totalBsl, liList, new BinHardnessMatcher(useHardBin));

			// Rebuilds the row list, keeping non-null summaries that have parts, or all of them
			// when empty bins are shown, and records the bin numbers kept.
			List<ResultsSummary<?, ?>> tempList = Lists.newArrayList();
			Set<Integer> seenBins = Sets.newTreeSet();
			for (ResultsSummary<?, ?> n : bsList) {
				BinSummary<B, ?> bs = (BinSummary<B, ?>) n;
				// skip empty bins unless empty bins are to be shown
				if (bs != null && (showEmpty || bs.getTotalPartsInBin() > 0)) {
					tempList.add(bs);
					seenBins.add(bs.getBin().getNumber());
				}
			}

			// Pads hard bins up to 32. For example, if bins 1 and 3 are seen, filler rows 2 and 4
			// to 32 are added with zero parts. A filler numbered 1 would be marked passing.
			if (addMissing) {
				for (int i = 1; i < 33; i++) {
					fillerBins.add(i);
				}
				fillerBins.removeAll(seenBins);
				fillerBins.forEach(i -> {
					HardBin fillerBin = new HardBin(i);
					fillerBin.setPassing(i == 1);
					BinSummary<HardBin, SummaryGroup> filler = new BinSummary<HardBin, SummaryGroup>(null, fillerBin);
					filler.setTotalPartsInBin((long) 0);
					tempList.add(filler);
				});
			}

			// The filtered and padded list replaces the inherited rows; rows are then ordered by
			// their summary key.
			bsList = tempList;

			bsList.sort((bs1, bs2) -> {
				return bs1.getSummaryKey().compareTo(bs2.getSummaryKey());
			});
		}

		/**
		 * Fixes the last column at its current preferred width; a null table is ignored.
		 */
		public void configColumns(JTable table) {
			if (table == null)
				return;
			TableUtils.fixColumn(table, getColumnCount() - 1, table.getColumnModel().getColumn(getColumnCount() - 1).getPreferredWidth());
		}

		/**
		 * Override of the SummaryModel hook. It copies each combined summary accepted by
		 * shouldInclude into sl under its summary key, and when sublots are on it also records the
		 * group's list and name as a new column pair.
		 */
		@Override
		protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite,
				Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
			if (groupBsl != null) {
				int sum = 0;

				Collection<ResultsSummary> summaries = groupBsl.getCombinedSummaries().values();

				for (ResultsSummary oldCombinedBs : summaries) {
					if (shouldInclude.apply(oldCombinedBs)) {
						sl.addValue(oldCombinedBs.getSummaryKey(), null, oldCombinedBs);
					}
				}

				if (includeSublots) {
					bslList.add((BinSummaryList<?, B>) groupBsl);
					headerLabels.add(group.toString());
				}
			}
		}

		/**
		 * Orders summaries by bin. Null summaries or summaries without a bin sort after all others
		 * and compare equal to each other.
		 */
		@Override
		protected Comparator getComparator() {
			return new Comparator<BinSummary<B, ? extends Object>>() {
				@Override
				public int compare(BinSummary<B, ? extends Object> t1, BinSummary<B, ? extends Object> t2) {
					if (t1 == null || t1.getBin() == null) {
						if (t2 == null || t2.getBin() == null)
							return 0;
						else
							return 1;
					} else if (t2 == null || t2.getBin() == null) {
						return -1;
					} else
						return t1.getBin().compareTo(t2.getBin());
				}
			};
		}

		/**
		 * Chooses the insertion's hard or soft bin summaries according to useHardBin; a null
		 * insertion gives null.
		 */
		@Override
		protected SummaryList getSummaryList(LotInsertion li) {
			if (li == null) {
				return null;
			}
			return useHardBin ? li.getHardBinSummaries() : li.getSoftBinSummaries();
		}

		/**
		 * Column 0 holds the Bin itself and column 1 its name. After that, even columns are Long
		 * counts and odd columns are String percentages.
		 */
		public Class<?> getColumnClass(int col) {
			if (col == 0) {
				return Bin.class;
			} else if (col == 1) {
				return String.class;
			} else {
				int mod = col % 2;
				if (mod == 0) {
					return Long.class;
				} else {
					return String.class;
				}
			}
		}

		/**
		 * Two fixed columns plus a pair per list. For example, the total plus two sublots gives 8
		 * columns.
		 */
		public int getColumnCount() {
			return 2 + (bslList.size() * 2);
		}

		/**
		 * Columns 2 and 3 map to label 0, columns 4 and 5 to label 1, and so on, giving names such
		 * as "Total Count" and "Total %". Without a label only " Count" or " %" remains.
		 */
		public String getColumnName(int col) {

			String prefix = useHardBin == Boolean.TRUE ? "Hard " : "Soft ";

			if (col == 0) {
				return prefix + "Bin #";
			} else if (col == 1) {
				return prefix + "Bin Name";
			} else {

				int headerIndex = (col / 2) - 1;

				String header = headerLabels.size() > headerIndex ? headerLabels.get(headerIndex) : "";
				String value = col % 2 == 0 ? " Count" : " %";

				if (!header.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					sb.append(header);
					sb.append(value);
					return sb.toString();
				}
				return value;
			}
		}

		public int getRowCount() {
			if (bsList == null) {
				return 0;
			}
			return bsList.size();
		}

		/**
		 * Caches each list's total of parts in bins so that percentages need not re-sum every row;
		 * it lives as long as this model.
		 */
		Map<BinSummaryList, Long> totalTestedByBsl = Maps.newHashMap();

		/**
		 * Returns null for rows past the list, rows without a bin, or columns past the last list.
		 * Counts are looked up by the row's bin in the chosen list's combined map; a bin missing
		 * from that list counts as 0.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Object getValueAt(int row, int col) {
			if (row >= bsList.size()) {
				logger.info("row >= bsList length");
			}
			if (row >= bsList.size()) {
				return null;
			}

			B rowUnit = (B) bsList.get(row).getSummaryKey();
			if (rowUnit == null) {
				return null;
			}

			if (col == 0) {
				return rowUnit;
			} else if (col == 1) {
				return rowUnit.getName();
			} else {
				// (col - 2) / 2 picks the list: columns 2 and 3 use list 0, columns 4 and 5 use
				// list 1.
				if (bslList.size() <= (col - 2) / 2) {
					return null;
				}
				BinSummaryList<?, B> bsl = bslList.get((col - 2) / 2);

				Long binTotal = (long) 0;
				Long tested = 0L;
				// Filler bins skip the lookup, so their count stays 0 and tested stays 0, which
				// makes their percentage null.
				if (!fillerBins.contains(rowUnit.getNumber())) {
					Map c = bsl.getCombinedSummaries();
					Map<B, BinSummary<B, ?>> combined = c;

					binTotal = getTotal(combined.get(rowUnit));

					// The denominator is the sum of getTotal over every bin in the list, not the
					// insertions' tested count. For example, 25 parts in a bin out of 200 across
					// all bins shows "12.50%".
					tested = totalTestedByBsl.get(bsl);
					if (tested == null) {
						tested = combined.values().stream().map(binSum -> {
							return getTotal(binSum);
						}).collect(Collectors.summingLong(l -> l));
						totalTestedByBsl.put(bsl, tested);
					}
				}

				// Even columns return the Long count; odd columns return the percentage, or null
				// when the list has no parts.
				if (binTotal == null) {
					return null;
				} else {
					if (0 == col % 2) {
						return binTotal;
					} else {
						double binPct;

						// Return null if undefined
						if (tested == null || tested == 0) {
							return null;
						} else {
							binPct = 0.0;
							if (tested > 0 && binTotal > 0) {
								binPct = (double) binTotal / tested;
							}

							// A new formatter is made for each cell with the pattern "0.00%".
							DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
							format.applyPattern("0.00%");

							return format.format(binPct);
						}
					}
				}
			}
		}

		/**
		 * When superseded results are excluded, a bin's superseded parts are subtracted. For
		 * example, 30 parts with 5 superseded count as 25. A null summary counts as 0.
		 */
		private long getTotal(BinSummary bs) {
			if (bs == null) {
				return 0;
			}
			if (excludeSuperseded) {
				return bs.getTotalPartsInBin() - bs.getSupersededPartsInBin();
			} else {
				return bs == null ? 0 : bs.getTotalPartsInBin();
			}
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public void setValueAt(Object value, int row, int col) {
		}
	}

}

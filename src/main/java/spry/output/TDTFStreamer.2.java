/*
 * Writes the lot insertions of a data store as comma-separated text, one section per block, each
 * starting with a "Section,<name>" line. Calls must come in order: setOutputStream, then start,
 * which wraps the stream in the buffered writer that every write uses; then outputAllData; then
 * finish, which flushes and closes. outputAllData writes the header once and then, for each lot
 * insertion, its lot, test insertion, equipment, bin and test sections, followed by wafer and
 * part-result sections. Two writeLine overloads produce the lines: one writes a prebuilt row as
 * is, the other joins key and value fields.
 */
package spry.output;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.table.TableModel;

import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Pin;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.stdf.FTRResult;
import spry.util.NewOptionsManager;

/**
 * Implementation of the TDTF format.
 */
public class TDTFStreamer implements TableDataStreamer {
	public static String NAME = "Tester Data Text";
	/** Stream to output to */
	private OutputStream outputStream;
	/** Reference to parent data store */
	private RecordBasedDataStore ds;
	/** Target of text stream */
	private BufferedWriter writer;

	/**
	 * Constructor with a reference data store.
	 * @param ds Source of output data
	 */
	public TDTFStreamer(final RecordBasedDataStore ds) {
		// This store is later read for the datalog file name in the test insertion section, even
		// when outputAllData is handed a different store.
		this.ds = ds;
	}

	/** Constructor without a reference data store. */
	public TDTFStreamer() {}

	@Override
	public int outputTabularData(final TableModel data) throws IOException {
		// The table model is ignored, so everything in the stored data store is written, and the
		// result is always 0.
		return outputAllData(this.ds);
	}

	@Override
	public void finish(final File finishedFile) throws IOException {
		// The buffered writer may still hold text, so it is flushed before the underlying stream
		// is closed; closing first would lose the tail of the output.
		if (this.writer != null) {
			this.writer.flush();
		}
		if (this.outputStream != null) {
			this.outputStream.close();
		}
	}

	@Override
	public void start() throws IOException {
		// With no stream set the writer stays null, and the first writeLine then fails with a
		// NullPointerException.
		if (this.outputStream != null) {
			this.writer = new BufferedWriter(new OutputStreamWriter(this.outputStream));
		}
	}

	@Override
	public int outputAllData(final DataStore ds) throws IOException {
		// A store given to the constructor takes precedence for the datalog file name, but lot
		// insertions are always read from the argument; the test insertion section needs this.ds
		// to be non-null.
		if (this.ds == null && ds instanceof RecordBasedDataStore) {
			this.ds = (RecordBasedDataStore)ds;
		}
		writeHeader();
		final List<LotInsertion> liList = ds.getLotInsertions();
		for (final LotInsertion li : liList) {
			writeLotSection(li);
			writeTestInsertionSection(li);
			writeEquipmentSection(li);
			writeBinSection(li);
			writeTestSection(li);
			// With wafers, each wafer gets a Wafer section followed by a PartResults section
			// limited to its parts, so two wafers give Wafer, PartResults, Wafer, PartResults.
			boolean wrotePR = false;
			for (final Wafer wafer: li.getWafers()) {
				writeWaferSection(wafer);
				writePartResultsSection(wafer, li);
				wrotePR = true;
			}
			// Handle non wafer case
			if (!wrotePR) {
				// With no wafers, a single PartResults section holds every part of the insertion,
				// unfiltered.
				writePartResultsSection(null, li);
			}
		}
		return 0;
	}

	@Override
	public void setOutputStream(final OutputStream output) {
		this.outputStream = output;
	}

	/** Output name is not used. */
	@Override
	public void setOutputName(final String name) {}

	@Override
	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	@Override
	public String getDefaultSuffix() {
		return "TDTF";
	}

	private void writeHeader() throws IOException {
		// Written once per output, before any lot insertion.
		writeLine("Format,TDTF");
		writeLine("FormatVersion,1.1");
	}

	private void writeLotSection(final LotInsertion li) throws IOException {
		writeLine("Section,Lot");
		if (li.getLot() != null) {
			writeLine("Lot", li.getLot().getLotid());
			// ProductionStatus comes from the insertion's test mode, not from the lot.
			writeLine("WaferLot", li.getLot().getWaferLot() == null ? "" : li.getLot().getWaferLot().getLotid());
			writeLine("ProductionStatus", li.getTestMode() == null ? "" : li.getTestMode().toString());
			writeLine("PartFamily", li.getLot().getPartFamily());
		}
		else {
			// Without a lot, the same four keys are still written with empty values, so the
			// section's line layout stays fixed.
			writeLine("Lot", "");
			writeLine("WaferLot", "");
			writeLine("ProductionStatus", "");
			writeLine("PartFamily", "");
		}
	}

	private void writeTestInsertionSection(final LotInsertion li) throws IOException {
		// Output a section header
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		writeLine("Section,TestInsertion");
		writeLine("TestType", li.getTestType().toString());
		writeLine("TestStage", li.getTestStage());
		writeLine("TestStep", li.getTestStep() == null ? "" : li.getTestStep().toString());
		// SubLot appears only for insertions without wafers, so the number of lines in this
		// section depends on that.
		if (li.getWafers().isEmpty()) {
			writeLine("SubLot", li.getSubLotLabel());
		}
		writeLine("Program", li.getProgram().getName());
		writeLine("ProgramRevision", li.getProgram().getRevision());
		writeLine("SetupTime", df.format(li.getSetupTime()));
		writeLine("StartTime", df.format(li.getStartTime()));
		// EndTime is filled only for insertions read from STDF that carry an MRR record; in all
		// other cases it is empty.
		final MRR mrr = li instanceof StdfLotInsertion ? ((StdfLotInsertion)li).getMrr() : null;
		writeLine("EndTime", mrr == null ? "" : df.format(mrr.getFinishDate()));
		writeLine("Operator", li.getOperator());
		writeLine("UserText", li.getUserComment());
		// Only the first data file of the stored data store is named.
		writeLine("DatalogFile", this.ds.getDataFile(0).getStdfFile());
		writeLine("Temperature", li.getTemperature());
		writeLine("MESPart", li.getPartType());
		writeLine("MESOperation", li.getOperation());
		writeLine("ProgramLimitsVariant", "");
		writeLine("TestedParts", Long.toString(li.getTestedCounts().getTested()));
		writeLine("PassedParts", Long.toString(li.getTestedCounts().getGood()));
		writeLine("OSAT", li.getFoundry());
		// ProcessedDate is the time of writing, not a value taken from the data.
		writeLine("ProcessedDate", df.format(new Date()));
	}

	private void writeEquipmentSection(final LotInsertion li) throws IOException {
		// Output a section header
		writeLine("Section,Equipment");
		// Write equipment objects
		if (li.getTesterNode() != null) {
			// The three-argument writeLine gives "Tester,<model>,<description>"; equipment that is
			// null is left out entirely, not written empty.
			writeLine("Tester", li.getTesterNode().getModel(), li.getTesterNode().toString());
		}
		if (li.getProbeCard() != null) {
			writeLine("ProbeCard", li.getProbeCard().getModel(), li.getProbeCard().toString());
		}
		if (li.getHandler() != null) {
			writeLine("Handler", li.getHandler().getModel(), li.getHandler().toString());
		}
		if (li.getLoadBoard() != null) {
			writeLine("LoadBoard", li.getLoadBoard().getModel(), li.getLoadBoard().toString());
		}
		// The last four equipment types exist only on ActualLotInsertion.
		if (li instanceof ActualLotInsertion) {
			final ActualLotInsertion ali = (ActualLotInsertion)li;
			if (ali.getDib() != null) {
				writeLine("Dib", ali.getDib().getModel(), ali.getDib().toString());
			}
			if (ali.getCable() != null) {
				writeLine("Cable", ali.getCable().getModel(), ali.getCable().toString());
			}
			if (ali.getContactor() != null) {
				writeLine("Contactor", ali.getContactor().getModel(), ali.getContactor().toString());
			}
			if (ali.getLaser() != null) {
				writeLine("Laser", ali.getLaser().getModel(), ali.getLaser().toString());
			}
		}
	}

	private void writeWaferSection(final Wafer wafer) throws IOException {
		// Output a section header
		writeLine("Section,Wafer");
		writeLine("WaferId", wafer.getId());
		writeLine("WaferText", wafer.getWaferText());
	}

	private void writeBinSection(final LotInsertion li) throws IOException {
		writeLine("Section,Bins");
		final StringBuilder sb = new StringBuilder("BinType,Number,Name,PF,RelatedHardBin,TotalCount");
		// Adds one count column per site except 255, in the order getSites returns them; sites 0,
		// 1 and 255 give "...,TotalCount,Site0Count,Site1Count".
		for (final Short site : li.getSites()) {
			// Site 255 stands for all sites combined
			if (site == 255) {
				continue;
			}
			sb.append(",Site").append(site).append("Count");
		}
		writeLine(sb.toString());
		// The TreeMap keeps sites in ascending number and merges a site that appears in both the
		// hard and the soft summaries into one entry.
		final Map<Integer, TesterHeadSite>intSites = Maps.newTreeMap();
		final Consumer<TesterHeadSite>addToSite = ths -> {
			if (ths.getSiteNumber() != 255) {
				intSites.put(ths.getSiteNumber(), ths);
			}
		};
		li.getHardBinSummaries().getAllTesterHeadSites().forEach(addToSite);
		li.getSoftBinSummaries().getAllTesterHeadSites().forEach(addToSite);
		// Hard bin rows come first, then soft bin rows, and both use the same site map, so every
		// row has the same number of columns.
		writeBinSection(li.getHardBinSummaries(), intSites);
		writeBinSection(li.getSoftBinSummaries(), intSites);
	}

	private <B extends Bin<B>>void writeBinSection(final BinSummaryList<TesterHeadSite, B> bsl,
			final Map<Integer, TesterHeadSite> intSites) throws IOException {
		for (final B bin: bsl.getAllBins()) {
			final List<String> terms = Lists.newArrayList();
			terms.add(bin instanceof HardBin ? "HARD" : "SOFT");
			// Number and name are quoted by hand, because the single-string writeLine used for the
			// row adds no quoting.
			terms.add(bin.getNumber() == null ? "" : "\"" + bin.getNumber().toString() + "\"");
			terms.add(bin.getName() == null ? "" : "\"" + bin.getName() + "\"");
			terms.add(bin.isPassing() ? "P" : "F");
			// RelatedHardBin is filled only for a soft bin that has a related hard bin; hard bins
			// always leave it empty.
			terms.add(!(bin instanceof HardBin) && ((SoftBin)bin).getRelatedHardBin() != null ?
					((SoftBin)bin).getRelatedHardBin().getNumber().toString() : "");
			@SuppressWarnings("unchecked") final
			BinSummary<B, TesterHeadSite> combined = (BinSummary)bsl.getCombinedSummaries().get(bin);
			terms.add(combined == null ? "" : Long.toString(combined.getTotalPartsInBin()));
			for (final TesterHeadSite ths : intSites.values()) {
				final BinSummary<B, TesterHeadSite> bs = bsl.get(bin, ths);
				// A bin with no summary at a site gets an empty cell, which keeps later site
				// columns aligned.
				terms.add(bs == null ? "" : Long.toString(bs.getTotalPartsInBin()));
			}
			writeLine(terms.stream().collect(Collectors.joining(",")));
		}
	}

	private void writeTestSection(final LotInsertion li) throws IOException {
		// With no test list, the whole Tests section is left out, header included.
		if (li.getTestList() == null || li.getTestList().getTests() == null) {
			return;
		}
		// Output a section header
		writeLine("Section,Tests");
		writeLine("Number,Name,Type,LowLimit,HighLimit,ResultScale,LowLimitScale,HighLimitScale,Unit");
		for (final Test test : li.getTestList().getTests()) {
			final List<String> fields = Lists.newArrayList();
			fields.add(Long.toString(test.getNumber()));
			fields.add(test.getName() == null ? "" : "\"" + test.getName() + "\"");
			if (test instanceof FunctionalTest) {
				// One term holds the type plus six empty fields, so a functional row still has the
				// header's nine columns: number, name, Functional and six blanks.
				fields.add("Functional,,,,,,");
			}
			else {
				// Any test that is not functional must be a ParametricTest, or this cast throws
				// ClassCastException.
				final ParametricTest pt = (ParametricTest)test;
				if (test instanceof MultipleParametricTest) {
					fields.add("MultipleParametric");
				}
				else {
					fields.add("Parametric");
				}
				fields.add(test.getLowLimit() == null ? "" : test.getLowLimit().toString());
				fields.add(test.getHighLimit() == null ? "" : test.getHighLimit().toString());
				fields.add(Short.toString(pt.getRes_scal()));
				fields.add(Short.toString(pt.getLlm_scal()));
				fields.add(Short.toString(pt.getHlm_scal()));
				fields.add(pt.getUnit() == null ? "" : pt.getUnit());
			}
			writeLine(fields.stream().collect(Collectors.joining(",")));
		}
	}

	/**
	 * Returns an opening quote, the number and the optional name, without a closing quote, so
	 * callers can add a pin suffix first; test 100 named Vdd gives "100 Vdd.
	 */
	private StringBuilder makeTestName(final Test test) {
		final StringBuilder testBuilder = new StringBuilder("\"");
		testBuilder.append(test.getNumber());
		if (test.getName() != null) {
			testBuilder.append(" ").append(test.getName());
		}
		return testBuilder;
	}

	@SuppressWarnings("boxing")
	private void writePartResultsSection(final Wafer wafer, final LotInsertion li) throws IOException {
		// Output a section header
		writeLine("Section,PartResults");
		// Construct test column headers
		final List<String> headerFields = Lists.newArrayList();
		// Ten fixed columns, followed by one column per entry in colTests.
		headerFields.add("PartId,PartText,XLoc,YLoc,HardBin,SoftBin,TestTime,TestSite,PF,FirstFailedTest");
		final boolean hasTests = li.getTestList() != null && li.getTestList().getTests() != null;
		final List<Test> colTests = new ArrayList<>(hasTests ? li.getTestList().getTests().size() : 0);
		for (final Test test : hasTests ? li.getTestList().getTests() : new ArrayList<Test>()) {
			final StringBuilder testBuilder = makeTestName(test);
			// A multiple parametric test gets one header per pin-map entry, and colTests repeats
			// the test once for each, so header and colTests positions line up.
			if (test instanceof MultipleParametricTest) {
				final MultipleParametricTest mp = (MultipleParametricTest)test;
				for (final Map.Entry<Integer, Pin> pin : mp.getPinMap().entrySet()) {
					final StringBuilder sb = new StringBuilder(testBuilder.toString());
					sb.append(" |Pin ").append(pin.toString()).append("\"");
					headerFields.add(sb.toString());
					colTests.add(test);
				}
			}
			else {
				colTests.add(test);
				testBuilder.append("\"");
				headerFields.add(testBuilder.toString());
			}
		}
		writeLine(headerFields.stream().collect(Collectors.joining(",")));
		// Write data rows
		final List<String>fields = Lists.newArrayList();
		// Read once per section; it decides whether functional results show cycle counts.
		final boolean useCycleCount = NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR");
		Stream<PartInsertion> parts = StreamSupport.stream(li.getPartResultHolder().getParts().spliterator(), false);
		if (wafer != null) {
			// Parts with no wafer are dropped when a wafer is given.
			parts = parts.filter(p -> p.getWafer() != null && p.getWafer().equals(wafer));
		}
		// Iterate over all parts in this insertion
		parts.forEach(part -> {
			fields.add(part.getId());
			fields.add(part.getDescription() == null ? "" : "\"" + part.getDescription() + "\"");
			// -32768 marks an undefined location
			fields.add(part.getXLocation() == -32768 ? "" : Short.toString(part.getXLocation()));
			fields.add(part.getYLocation() == -32768 ? "" : Short.toString(part.getYLocation()));
			fields.add(part.getHardwareBin() == null ? "" : part.getHardwareBin().getNumber().toString());
			fields.add(part.getSoftwareBin() == null ? "" : part.getSoftwareBin().getNumber().toString());
			// A test time of zero is written as empty.
			fields.add(part.getTestTime() == 0L ? "" : Long.toString(part.getTestTime()));
			fields.add(part.getHeadSite() == null ? "" : part.getHeadSite().getSiteNumber().toString());
			// PF follows the hardware bin's passing flag and is empty when the part has no
			// hardware bin.
			fields.add(part.getHardwareBin() == null ? "" : part.getHardwareBin().isPassing() ? "P" : "F");
			fields.add(part.getFailedTests() == null || part.getFailedTests().isEmpty() ? "" :
					makeTestName(part.getFailedTests().iterator().next()).toString() + "\"");
			// These are declared inside the lambda, so they reset for each part; they count
			// repeated columns of the same multiple parametric test to pick which result to read.
			Test lastMTest = null;
			int mTestIndex = 0;
			final ResultsForTest<PartInsertion, Test> results = part.getPartResultList().getResults(part);
			// Iterate over all tests in write order to produce results columns
			for (final Test colTest : colTests) {
				final TestResult tr = results.getResult(colTest);
				if (tr == null) {
					// No result.
					fields.add("");
				}
				else if (colTest instanceof FunctionalTest) {
					// Functional cells hold the cycle count when the option is on and the result
					// is an FTRResult, otherwise 1 for pass and 0 for fail, and empty when the
					// failed flag is invalid.
					if (tr instanceof FTRResult && useCycleCount) {
						fields.add(Long.toString(((FTRResult)tr).getCycl_cnt()));
					}
					else if (!tr.isTestFailedInvalid()) {
						fields.add(tr.isTestFailed() ? "0" : "1");
					}
					else {
						fields.add("");
					}
				}
				else if (colTest instanceof MultipleParametricTest) {
					// Repeated columns are consecutive, so a test with three pins reads indices 0,
					// 1 and 2; if it has only two results, the third cell is empty.
					if (lastMTest != null && lastMTest.equals(colTest)) {
						mTestIndex++;
					}
					else {
						lastMTest = colTest;
						mTestIndex = 0;
					}
					if (mTestIndex < tr.getResultCount()) {
						fields.add(Float.toString(tr.getResultN(mTestIndex)));
					}
					else {
						fields.add("");
					}
				}
				else {
					// Scalar parametric test
					fields.add(Float.toString(tr.getResultValue()));
				}
			}
			// The lambda cannot throw the checked IOException, so a row that fails to write is
			// skipped and the remaining parts are still written.
			try {
				writeLine(fields.stream().collect(Collectors.joining(",")));
			}
			catch (final IOException e) {
				// Ignore
			}
			// Without this, the next part's fields would be appended to this row.
			fields.clear();
		});
	}

	/**
	 * Writes the text unchanged; commas in it act as field separators.
	 */
	private void writeLine(final String line) throws IOException {
		this.writer.write(line);
		this.writer.newLine();
	}

	/**
	 * Joins fields with commas; a null field becomes empty and a field containing a comma is
	 * wrapped in double quotes, so ("Tester", "X,1", null) gives Tester,"X,1",.
	 */
	private void writeLine(final String...args) throws IOException {
		int read = 0;
		for (final String arg : args) {
			if (arg != null) {
				final boolean quote = arg.contains(",");
				if (quote) {
					this.writer.write("\"");
				}
				this.writer.write(arg);
				if (quote) {
					this.writer.write("\"");
				}
			}
			read++;
			// A comma goes between fields but not after the last one.
			if (read < args.length) {
				this.writer.write(",");
			}
		}
		this.writer.newLine();
	}

	@Override
	public boolean hasTableSpecificContent() {
		return false;
	}
}

package spry.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.table.TableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.util.NewOptionsManager;

/**
 * Writes a data store in the Galaxy load format (DataFileConverter -galaxy), the Galaxy CSV layout:
 * a version and a global information block per lot insertion, then the header rows Parameter (names),
 * Tests#, Unit, HighL and LowL and one row per part (PID-id, soft and hard bin, X, Y, site, test time
 * in seconds, tests performed, lot, wafer, then a result per test; functional tests 1 pass, 0 fail).
 */
public class GalaxyOutput implements TableDataStreamer {

	/**
	 * This order must match the values added per part in writeInsertion and the blank cells made
	 * by header.
	 */
	private static final String[] PART_COLUMNS = { "SBIN", "HBIN", "DIE_X", "DIE_Y", "SITE", "TIME", "TOTAL_TESTS",
			"LOT_ID", "WAFER_ID" };

	private OutputStream stream;
	private CSVPrinter printer;
	private DateFormat dateFormat;

	@Override
	public void start() throws IOException {
		// The output is UTF-8 with '\n' between records; CSVFormat.DEFAULT alone would use "\r\n".
		printer = new CSVPrinter(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)),
				CSVFormat.DEFAULT.builder().setRecordSeparator('\n').get());
		dateFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss");
		// Without the option, dates use the JVM default time zone.
		if (NewOptionsManager.getInstance().optionIsTrue(NewOptionsManager.USE_GMT)) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	/** The whole data store of the table (the format holds a whole lot, not a table). */
	@Override
	public int outputTabularData(TableModel data) throws IOException {
		// Other tables write nothing and return -1, the interface's failure value.
		if (data instanceof DataStoreBasedTableModel) {
			return outputAllData(((DataStoreBasedTableModel<?>) data).getDataStore());
		}
		return -1;
	}

	@Override
	public int outputAllData(DataStore ds) throws IOException {
		// This starts the printer when the caller did not call start.
		if (printer == null) {
			start();
		}
		int parts = 0;
		for (LotInsertion li : ds.getLotInsertions()) {
			parts += writeInsertion(li);
		}
		return parts;
	}

	private int writeInsertion(LotInsertion li) throws IOException {
		// The whole block repeats per lot insertion, so a store with several insertions gives
		// several version and header blocks in one file.
		printer.printRecord("--- Csv version:");
		printer.printRecord("Major", 2);
		printer.printRecord("Minor", 1);
		printer.printRecord("--- Global Info:");
		// Date is the time of writing, not of testing.
		printer.printRecord("Date", dateFormat.format(new Date()));
		printer.printRecord("SetupTime", format(li.getSetupTime()));
		printer.printRecord("StartTime", format(li.getStartTime()));
		MRR mrr = li instanceof StdfLotInsertion ? ((StdfLotInsertion) li).getMrr() : null;
		// Only STDF insertions with an MRR have a finish time.
		printer.printRecord("FinishTime", mrr == null ? "" : format(mrr.getFinishDate()));
		printer.printRecord("ProgramName", li.getProgram() == null ? "" : text(li.getProgram().getName()));
		printer.printRecord("ProgramRevision", li.getProgram() == null ? "" : text(li.getProgram().getRevision()));
		printer.printRecord("Lot", li.getLot() == null ? "" : text(li.getLot().getLotid()));
		printer.printRecord("SubLot", text(li.getSubLotLabel()));
		printer.printRecord("TesterName", li.getTesterNode() == null ? "" : li.getTesterNode().toString());
		printer.printRecord("Product", text(li.getPartType()));
		printer.printRecord("Operator", text(li.getOperator()));
		printer.printRecord("Temperature", text(li.getTemperature()));

		// The test list is taken once so that header columns and per-part result cells share one
		// order.
		List<Test> tests = li.getTestList() == null ? new ArrayList<>() : new ArrayList<>(li.getTestList().getTests());
		List<Object> names = row("Parameter");
		for (String c : PART_COLUMNS) {
			names.add(c);
		}
		// Header rows are padded with one blank per part column so limits and units line up under
		// the test names.
		List<Object> numbers = header("Tests#");
		List<Object> units = header("Unit");
		List<Object> highs = header("HighL");
		List<Object> lows = header("LowL");
		for (Test test : tests) {
			names.add(text(test.getName()));
			numbers.add(test.getNumber());
			units.add(test instanceof FunctionalTest ? "" : text(test.getUnit()));
			highs.add(test.getHighLimit() == null ? "" : test.getHighLimit());
			lows.add(test.getLowLimit() == null ? "" : test.getLowLimit());
		}
		for (List<Object> r : List.of(names, numbers, units, highs, lows)) {
			printer.printRecord(r);
		}

		int parts = 0;
		for (PartInsertion part : li.getPartResultHolder().getParts()) {
			List<Object> r = row("PID-" + part.getId());
			r.add(part.getSoftwareBin() == null ? "" : part.getSoftwareBin().getNumber());
			r.add(part.getHardwareBin() == null ? "" : part.getHardwareBin().getNumber());
			r.add(part.getXLocation() == PartInsertion.INVALID_COORDINATE ? "" : part.getXLocation());
			r.add(part.getYLocation() == PartInsertion.INVALID_COORDINATE ? "" : part.getYLocation());
			r.add(part.getHeadSite() == null ? "" : part.getHeadSite().getSiteNumber());
			// The test time is converted to seconds, e.g. 1250 gives 1.25. Zero is written as
			// blank.
			r.add(part.getTestTime() == 0 ? "" : part.getTestTime() / 1000.0);
			// TOTAL_TESTS is the part's result count.
			r.add(part.getResultCount());
			r.add(li.getLot() == null ? "" : text(li.getLot().getLotid()));
			r.add(part.getWafer() == null ? "" : text(part.getWafer().getId()));
			for (Test test : tests) {
				r.add(value(test, part.getResultForTest(test)));
			}
			printer.printRecord(r);
			parts++;
		}
		return parts;
	}

	private static Object value(Test test, TestResult tr) {
		if (tr == null) {
			return "";
		}
		if (test instanceof FunctionalTest) {
			// For a functional test, an invalid result gives blank, a fail gives 0, and a pass
			// gives 1.
			return tr.isTestFailedInvalid() ? "" : tr.isTestFailed() ? 0 : 1;
		}
		// For an MPR, only the first result is written. With no results, NaN makes the cell blank.
		float v = test instanceof MultipleParametricTest ? (tr.getResultCount() > 0 ? tr.getResultN(0) : Float.NaN)
				: tr.getResultValue();
		// NaN and infinite values are left blank.
		return Float.isNaN(v) || Float.isInfinite(v) ? "" : v;
	}

	private static List<Object> row(String first) {
		List<Object> r = new ArrayList<>();
		r.add(first);
		return r;
	}

	private static List<Object> header(String first) {
		List<Object> r = row(first);
		for (int i = 0; i < PART_COLUMNS.length; i++) {
			r.add("");
		}
		return r;
	}

	private String format(Date d) {
		return d == null ? "" : dateFormat.format(d);
	}

	private static String text(Object o) {
		return o == null ? "" : o.toString();
	}

	@Override
	public void finish(File f) throws IOException {
		if (printer != null) {
			// Closing the printer flushes and closes the writer chain and the stream under it.
			// Without a printer only the stream is closed.
			printer.close(true);
			printer = null;
		} else if (stream != null) {
			stream.close();
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public void setOutputStream(OutputStream os) {
		this.stream = os;
	}

	@Override
	public void setOutputName(String name) {
		// the format has no title
	}

	@Override
	public String getDefaultSuffix() {
		return "CSV";
	}

	@Override
	public boolean hasTableSpecificContent() {
		return false;
	}
}

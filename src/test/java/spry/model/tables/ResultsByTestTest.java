package spry.model.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.model.RecordBasedDataStore;
import spry.stdf.converter.DataFileConverter;

/** The views by test, written by DataFileConverter as a new user. */
class ResultsByTestTest {

	static List<CSVRecord> csv(File f) throws Exception {
		try (FileReader r = new FileReader(f)) {
			return CSVFormat.DEFAULT.parse(r).getRecords();
		}
	}

	@Test
	void converterWritesResultsWithPartsAsColumnsAndTestDescriptions() throws Exception {
		File dir = new File("target/test-by-test");
		File in = TestSupport.write(new File(dir, "t.stdf"), TestSupport.records(true));
		File out = new File(dir, "out");
		// The guard is needed because listFiles gives null for a missing folder.
		for (File f : out.exists() ? out.listFiles() : new File[0]) {
			f.delete();
		}
		out.mkdirs();
		TestSupport.Result r = TestSupport.run(DataFileConverter.class, "-multi_by_test", "-test_descriptions", "-csv",
			"-outputdir", out.getPath(), in.getPath());
		assertEquals(0, r.code, r.out);

		List<CSVRecord> byTest = csv(new File(out, "t.stdf_Multiple_Results_by_Test.CSV"));
		List<String> header = byTest.get(0).toList();
		// The header ends with one column per part id, 1 to 3.
		assertEquals(List.of("1", "2", "3"), header.subList(header.size() - 3, header.size()), "a column per part");
		List<String> vdd = byTest.get(1).toList();
		assertEquals("100", vdd.get(0), "tests first, then the part rows");
		assertEquals("V", vdd.get(3));
		// The three VDD results in part order. Later checks reuse 1.5, 2.5 and 2.0.
		assertEquals(List.of("1.5", "2.5", "2.0"), vdd.subList(vdd.size() - 3, vdd.size()));
		List<String> partid = byTest.get(5).toList();
		// The part row's part ids start at index 7, after the lot, sublot and wafer columns.
		assertEquals(List.of("Partid", "1", "2", "3"), List.of(partid.get(1), partid.get(7), partid.get(8), partid.get(9)),
			"after lot, sublot and wafer id");

		List<CSVRecord> descriptions = csv(new File(out, "t.stdf_Test_Descriptions.CSV"));
		assertEquals(2, descriptions.size(), "header and the one test");
		// Test number, then columns 2 to 6 of the description: type, units, low limit 1.0, high
		// limit 2.0, and the count of 3 results.
		assertEquals(List.of("100", "P", "V", "1.0", "2.0", "3"), List.of(descriptions.get(1).get(0),
			descriptions.get(1).get(2), descriptions.get(1).get(3), descriptions.get(1).get(4),
			descriptions.get(1).get(5), descriptions.get(1).get(6)));
	}

	static List<String> columns(AbstractDataStoreBasedTableModel<?> m) {
		// Names in model order, so indexOf maps a name to its column.
		return IntStream.range(0, m.getColumnCount()).mapToObj(m::getColumnName).toList();
	}

	@Test
	void parametricResultsEditsReachTheFieldOfTheirColumn() throws Exception {
		RecordBasedDataStore ds = TestSupport.load(TestSupport.write(new File("target/test-by-test/edit.stdf"),
			TestSupport.records(true)));
		TestResultTableModel2 m = new TestResultTableModel2();
		m.setDataStore(ds);
		List<String> cols = columns(m);
		// The row three before the end.
		int row = m.getRowCount() - 3;
		// Read before the edit, to show that editing Package leaves Foundry as it was.
		Object foundry = m.getValueAt(row, cols.indexOf("Foundry"));
		m.setValueAt("PKG", row, cols.indexOf("Package"));
		assertEquals(Arrays.asList("PKG", foundry), Arrays.asList(m.getValueAt(row, cols.indexOf("Package")),
			m.getValueAt(row, cols.indexOf("Foundry"))));
		m.setValueAt("F", row, cols.indexOf("Part Passed"));
		assertEquals("F", m.getValueAt(row, cols.indexOf("Part Passed")));
		m.setValueAt("1.75", row, cols.indexOf("100 VDD"));
		assertEquals("1.75", String.valueOf(m.getValueAt(row, cols.indexOf("100 VDD"))));
	}

	@Test
	void statisticsLimitEditRecomputesOnlyTheCapabilities() throws Exception {
		RecordBasedDataStore ds = TestSupport.load(TestSupport.write(new File("target/test-by-test/stats.stdf"),
			TestSupport.records(true)));
		StatSummaryTableModel m = new StatSummaryTableModel(true);
		m.setDataStore(ds);
		List<String> cols = columns(m);
		assertTrue(m.isCellEditable(0, cols.indexOf("High Limit")) && !m.isCellEditable(0, cols.indexOf("Max")));
		// Read before the limit edit. Variance and Tested must stay the same after it, since only
		// capabilities are recomputed.
		Object variance = m.getValueAt(0, cols.indexOf("Variance"));
		m.setValueAt(3.0f, 0, cols.indexOf("High Limit"));
		assertEquals(Arrays.asList(3, variance), Arrays.asList(m.getValueAt(0, cols.indexOf("Tested")),
			m.getValueAt(0, cols.indexOf("Variance"))));
	}
}

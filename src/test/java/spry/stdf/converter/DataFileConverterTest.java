package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.output.DatabaseOutput;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.WIR;

/** DataFileConverter and StdfConverter from their mains, as a new user (the checker's trial). */
class DataFileConverterTest {
	static final File DIR = new File("target/test-converter");

	static File input(String name) throws Exception {
		return TestSupport.write(new File(DIR, name), TestSupport.records(true));
	}

	static File outDir(String name) {
		File d = new File(DIR, name);
		for (File f : d.exists() ? d.listFiles() : new File[0]) {
			f.delete();
		}
		d.mkdirs();
		return d;
	}

	static List<CSVRecord> csv(File f) throws Exception {
		try (FileReader r = new FileReader(f)) {
			return CSVFormat.DEFAULT.parse(r).getRecords();
		}
	}

	static TestSupport.Result convert(String... args) throws Exception {
		TestSupport.Result r = TestSupport.run(DataFileConverter.class, args);
		assertEquals(0, r.code, r.out);
		return r;
	}

	@Test
	void csvWritesEachChosenViewToAFileOfItsOwn() throws Exception {
		File in = input("views.stdf");
		File out = outDir("csv");
		convert("-parametric", "-hardbin", "-test_summary", "-outputdir", out.getPath(), in.getPath());
		List<CSVRecord> results = csv(new File(out, "views.stdf_Parametric_Results.CSV"));
		assertEquals(4, results.size(), "header and three parts");
		int partid = results.get(0).toList().indexOf("Partid");
		int vdd = results.get(0).toList().indexOf("100 VDD");
		assertTrue(partid >= 0 && vdd >= 0, results.get(0).toString());
		assertEquals("2", results.get(2).get(partid));
		assertEquals("2.5", results.get(2).get(vdd));
		List<CSVRecord> bins = csv(new File(out, "views.stdf_Hardware_Bin_Records_(HBR).CSV"));
		assertEquals(3, bins.size());
		assertTrue(Files.readString(new File(out, "views.stdf_Statistics_.CSV").toPath()).contains("VDD"));
	}

	@Test
	void twoFilesInOneOutputKeepTheSecondFilesResults() throws Exception {
		DataRecord[] second = TestSupport.records(true);
		((MIR) second[1]).setLot_id("L2");
		((PTR) second[3]).setResult(1.25f);
		File b = TestSupport.write(new File(DIR, "second.stdf"), second);
		File one = new File(outDir("two"), "one.csv");
		convert("-parametric", "-output", one.getPath(), input("first.stdf").getPath(), b.getPath());
		List<CSVRecord> results = csv(one);
		assertEquals(7, results.size(), "header and three parts of each file");
		int vdd = results.get(0).toList().indexOf("100 VDD");
		assertEquals(List.of("L2", "1.25"), List.of(results.get(4).get(0), results.get(4).get(vdd)));
	}

	/** Gives the records' parts these x,y in turn; @return the rows of the map that -wafer_map writes for them. */
	private static String waferMap(String name, List<DataRecord> records, short[][] xy) throws Exception {
		int part = 0;
		for (DataRecord r : records) {
			if (r instanceof PRR) {
				((PRR) r).setX_coord(xy[part][0]);
				((PRR) r).setY_coord(xy[part++][1]);
			}
		}
		File in = TestSupport.write(new File(DIR, name + ".stdf"), records.toArray(new DataRecord[0]));
		File out = outDir(name);
		convert("-wafer_map", "-outputdir", out.getPath(), in.getPath());
		return csv(new File(out, name + ".stdf_Wafer_Bin_Map_Csv.CSV")).stream().map(CSVRecord::toList).toList().toString();
	}

	@Test
	void waferMapHasARowPerDieYAndAColumnPerDieX() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(true)));
		WIR wir = new WIR();
		wir.setHead_num((short) 1);
		wir.setWafer_id("W1");
		records.add(2, wir);
		short[][] xy = { { 0, 0 }, { 1, 0 }, { 0, 1 } };
		assertEquals("[[, 0, 1], [1, W1, ], [0, 1, 2]]", waferMap("wafer", records, xy),
				"y 1 and 0 only, the wafer's name in its first row");
	}

	@Test
	void waferMapMarksGapsOnlyWithinTheRowOfItsOwnWafer() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(true)));
		for (String id : new String[] { "W2", "W1" }) {
			WIR wir = new WIR();
			wir.setHead_num((short) 1);
			wir.setWafer_id(id);
			records.add(id.equals("W2") ? 8 : 2, wir); // W2 before the third part, W1 before the first
		}
		short[][] xy = { { 0, 1 }, { 0, 0 }, { 2, 0 } };
		assertEquals("[[, 0, 1, 2], [1, W1, , ], [0, 2, , ], [0, W2, , 1]]", waferMap("wafers", records, xy),
				"W1 has no die at x 1 or 2 of y 0, so no X there; W2's only die is at x 2");
	}

	@Test
	void xlsxFromTheLicensedFrontEndOpensWithPoi() throws Exception {
		File in = input("sheet.stdf");
		File out = outDir("xlsx");
		TestSupport.Result r = TestSupport.run(StdfConverter.class, "-xlsx", "-parametric", "-outputdir", out.getPath(),
				in.getPath());
		assertEquals(0, r.code, r.out);
		try (Workbook wb = new XSSFWorkbook(new File(out, "sheet.stdf_Parametric_Results.XLSX"))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(3, sheet.getLastRowNum(), "header and three parts");
			assertEquals("Lot id", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("L1", sheet.getRow(1).getCell(0).getStringCellValue());
		}
	}

	@Test
	void markupFormatsHoldTheTable() throws Exception {
		File in = input("markup.stdf");
		File out = outDir("markup");
		convert("-xml", "-hardbin", "-outputdir", out.getPath(), in.getPath());
		convert("-html", "-hardbin", "-outputdir", out.getPath(), in.getPath());
		String base = "markup.stdf_Hardware_Bin_Records_(HBR).";
		assertEquals(2, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out, base + "XML"))
				.getElementsByTagName("Row").getLength());
		String html = Files.readString(new File(out, base + "HTML").toPath());
		assertEquals(3, html.split("<tr>").length - 1, "header and two bins");
	}

	@Test
	void jsonHoldsTheRecordsAndConvertsBackToTheSameStdf() throws Exception {
		File in = input("records.stdf");
		File out = outDir("json");
		convert("-json", "-outputdir", out.getPath(), in.getPath());
		File json = new File(out, "records.json");
		assertTrue(new File(out, "records.stdf_Parametric_Results.JSON").renameTo(json));
		JsonArray records = JsonParser.parseString(Files.readString(json.toPath())).getAsJsonArray();
		assertEquals(TestSupport.records(true).length, records.size());
		assertEquals("PTR", records.get(3).getAsJsonObject().get("record").getAsString());
		assertEquals(1.5, records.get(3).getAsJsonObject().get("result").getAsDouble());

		File back = new File(out, "back.stdf");
		convert("-stdf", "-output", back.getPath(), json.getPath());
		assertEquals(TestSupport.run(StdfPrinter.class, "-p", in.getPath()).out.replace(in.getPath(), ""),
				TestSupport.run(StdfPrinter.class, "-p", back.getPath()).out.replace(back.getPath(), ""));

		File three = outDir("three");
		for (String name : List.of("a", "b", "c")) {
			Files.copy(json.toPath(), new File(out, name + ".json").toPath());
		}
		convert("-stdf", "-output", three.getPath(), new File(out, "a.json").getPath(), new File(out, "b.json").getPath(),
				new File(out, "c.json").getPath());
		assertEquals(3, three.list().length);
	}

	@Test
	void stdfInputsMergeIntoOneGzOutput() throws Exception {
		File merged = new File(outDir("merged"), "merged.stdf.gz");
		convert("-stdf", "-output", merged.getPath(), input("m1.stdf").getPath(), input("m2.stdf").getPath());
		assertEquals(6, TestSupport.run(StdfPrinter.class, "-r", merged.getPath()).out.lines()
				.filter(l -> l.startsWith("PRR: ")).count());
	}

	@Test
	void galaxyAndTdtfWriteTheWholeLot() throws Exception {
		File in = input("lot.stdf");
		File out = outDir("lot");
		convert("-galaxy", "-hardbin", "-outputdir", out.getPath(), in.getPath());
		List<CSVRecord> rows = csv(new File(out, "lot.stdf_Hardware_Bin_Records_(HBR).CSV"));
		List<String> first = new ArrayList<>();
		rows.forEach(r -> first.add(r.get(0)));
		int tests = first.indexOf("Tests#");
		assertTrue(tests > 0 && first.indexOf("Parameter") == tests - 1, first.toString());
		assertEquals("100", rows.get(tests).get(10));
		assertEquals("2.0", rows.get(first.indexOf("HighL")).get(10));
		assertEquals(List.of("PID-2", "5", "2"), rows.get(first.indexOf("PID-2")).toList().subList(0, 3));
		assertEquals("2.5", rows.get(first.indexOf("PID-2")).get(10));

		convert("-tdtf", "-outputdir", out.getPath(), in.getPath());
		String tdtf = Files.readString(new File(out, "lot.stdf_Parametric_Results.TDTF").toPath());
		assertTrue(tdtf.startsWith("Format,TDTF") && tdtf.contains("100,\"VDD\",Parametric,1.0,2.0"), tdtf);
		// the part results header has a column for each column of a part's line
		String[] partLines = tdtf.substring(tdtf.indexOf("PartId,")).split("\r?\n");
		assertEquals(partLines[0].split(",", -1).length, partLines[1].split(",", -1).length, tdtf);
	}

	@Test
	void recordViewsListEveryArrayElementAndStop() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(false)));
		RDR rdr = new RDR();
		rdr.setNum_bins(2);
		rdr.setRtst_bin(new int[] { 2, 5 });
		FTR ftr = new FTR();
		ftr.setTest_num(7);
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) 1);
		ftr.setRtn_indx(new int[] { 4, 5 });
		ftr.setRtn_stat(new short[] { 1, 9 });
		records.add(2, rdr);
		records.add(4, ftr);
		File in = TestSupport.write(new File(DIR, "arrays.stdf"), records.toArray(new DataRecord[0]));
		File out = outDir("arrays");
		convert("-allrecordtypes", "-outputdir", out.getPath(), in.getPath());
		List<CSVRecord> rdrRows = csv(new File(out, "arrays.stdf_Retest_Data_Records_(RDR).CSV"));
		assertEquals("2 5", rdrRows.get(1).get(rdrRows.get(0).toList().indexOf("rtst_bin")).trim());
		List<CSVRecord> ftrRows = csv(new File(out, "arrays.stdf_Functional_Test_Records_(FTR).CSV"));
		assertEquals("1 9", ftrRows.get(1).get(ftrRows.get(0).toList().indexOf("rtn_stat")).trim());
	}

	@Test
	void saveResultsRecordsEachFileOnce() throws Exception {
		File in = input("db" + System.currentTimeMillis() + ".stdf");
		File out = outDir("db");
		convert("-saveresults", "-outputdir", out.getPath(), in.getPath());
		assertEquals(1, out.list().length);
		String path = in.getCanonicalPath();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(TestSupport.HOME, "qc/quickedit.db"));
				PreparedStatement s = c.prepareStatement("select datastore, success from datastorefile where datastorefile=?")) {
			s.setString(1, path);
			ResultSet rs = s.executeQuery();
			assertTrue(rs.next(), "file recorded");
			assertEquals(in.getParentFile().getCanonicalPath(), rs.getString(1));
			assertEquals(0, rs.getInt(2));
		}

		outDir("db");
		TestSupport.Result again = convert("-saveresults", "-outputdir", out.getPath(), in.getPath());
		assertTrue(again.out.contains("Ignoring already processed"), again.out);
		assertEquals(0, out.list().length);
	}

	@Test
	void databaseOutputKeepsTheRowsAfterADuplicateAndStoresNaNAsNull() throws Exception {
		DIR.mkdirs();
		File db = new File(DIR, "dup.db");
		db.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().execute("create table t (\"k\" varchar, \"v\" varchar, primary key(\"k\"))");
			c.createStatement().execute("insert into t values ('b', '1')");
			DefaultTableModel m = new DefaultTableModel(new Object[] { "k", "v" }, 0) {
				@Override
				public Class<?> getColumnClass(int col) {
					return col == 0 ? String.class : Double.class;
				}
			};
			m.addRow(new Object[] { "a", 1.0 });
			m.addRow(new Object[] { "b", 2.0 });
			m.addRow(new Object[] { "c", Double.NaN });
			DatabaseOutput out = new DatabaseOutput(c);
			out.setTableForModel(m, "t");
			assertEquals(1, out.outputTabularData(m), "a duplicate");
			ResultSet rs = c.createStatement().executeQuery("select k, v from t order by k");
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
			}
			assertEquals("a=1.0 b=1 c=null ", rows.toString());
		}
	}

	@Test
	void watcherConvertsAFileDroppedIntoTheFolder() throws Exception {
		File watched = outDir("watched");
		File out = outDir("watched-out");
		File log = new File(DIR, "watcher.log");
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + TestSupport.HOME.getAbsolutePath(),
				"-Djava.util.prefs.userRoot=" + new File(TestSupport.HOME, "prefs").getAbsolutePath(),
				DataFileConverter.class.getName(), "-watcher", "-inputdir", watched.getPath(), "-outputdir", out.getPath()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		try {
			for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("for new files"); i++) {
				Thread.sleep(100);
			}
			TestSupport.write(new File(watched, "dropped.stdf"), TestSupport.records(true));
			File csv = new File(out, "dropped.stdf_Parametric_Results.CSV");
			for (int i = 0; i < 200 && !(csv.exists() && csv(csv).size() == 4); i++) {
				Thread.sleep(100);
			}
			assertEquals(4, csv(csv).size(), Files.readString(log.toPath()));
			assertTrue(p.isAlive(), "keeps watching");
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void missingInputBadOutputFolderAndForeignSerialAreRefused() throws Exception {
		File in = input("errors.stdf");
		TestSupport.Result r = TestSupport.run(DataFileConverter.class, new File(DIR, "none.stdf").getPath());
		assertEquals(5, r.code);
		assertTrue(r.out.contains("does not exist") && r.out.contains("No input files"), r.out);
		r = TestSupport.run(StdfConverter.class, "-outputdir", new File(DIR, "no/such").getPath(), in.getPath());
		assertEquals(3, r.code);
		assertTrue(r.out.contains("Non-existent directory"), r.out);
		r = TestSupport.run(DataFileConverter.class, "-output", new File(DIR, "no/such/x.csv").getPath(), in.getPath());
		assertEquals(3, r.code);
		// 6 passed the placeholder keys 1-5; the product's key set refuses it
		r = TestSupport.run(DataFileConverter.class, "-setlicense", "6");
		assertTrue(r.out.contains("license key you have provided is invalid"), r.out);
	}
}

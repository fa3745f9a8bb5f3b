package spry.ext.carsem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataFile;
import spry.input.DataRecord;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;

/** TADS back-to-back check as a caller uses the library: process a file, write the XLS and the tads row. */
class TadsStdfProcessorTest {
	private static final File DIR = new File("target/test-tads");

	/** 8 parts on each of sites 1 and 2, tests 1-3; same values part after part when double, else varying. */
	private static File stdf(String name, boolean doubleUnit) throws Exception {
		List<DataRecord> list = new ArrayList<>();
		list.add(new FAR());
		MIR mir = new MIR();
		mir.setLot_id("LOTA");
		mir.setJob_nam("PROG_X_1");
		mir.setNode_nam("TESTER9");
		mir.setSetupDate(new Date());
		list.add(mir);
		int id = 1;
		for (int p = 0; p < 8; p++) {
			for (short site = 1; site <= 2; site++) {
				PIR pir = new PIR();
				pir.setHead_num((short) 1);
				pir.setSite_num(site);
				list.add(pir);
				for (int t = 1; t <= 3; t++) {
					PTR ptr = new PTR();
					ptr.setHead_num((short) 1);
					ptr.setSite_num(site);
					ptr.setTest_num(t);
					ptr.setTest_txt("T" + t);
					// Doubled parts give the test number every time. Otherwise (p*7 + t*3 + site)
					// % 5 steps of 0.37 are added. For example, p=0, t=1, site=1 gives 1 + 4 ×
					// 0.37 = 2.48. The limits of -10 to 20 let every value pass.
					ptr.setResult(doubleUnit ? t : t + ((p * 7 + t * 3 + site) % 5) * 0.37f);
					ptr.setLo_limit(-10f);
					ptr.setHi_limit(20f);
					list.add(ptr);
				}
				PRR prr = new PRR();
				prr.setHead_num((short) 1);
				prr.setSite_num(site);
				prr.setHard_bin(1);
				prr.setSoft_bin(1);
				// Ids run 1 to 16 over both sites, which is the bin 1 count of 16 the tests
				// expect.
				prr.setPart_id(Integer.toString(id++));
				list.add(prr);
			}
		}
		list.add(new MRR());
		return TestSupport.write(new File(DIR, name), list.toArray(new DataRecord[0]));
	}

	/** @return outcome, first header cell of each site sheet, btb_failed of the file's tads row */
	private static List<String> check(String name, boolean doubleUnit) throws Exception {
		File f = stdf(name + ".stdf", doubleUnit);
		File config = new File(DIR, "tads.cfg");
		// Written for every check, so each run uses the same failure levels.
		Files.writeString(config.toPath(), "-- failure levels\n"
			+ "FailureFlags==={\"partPct\":0.6,\"btbRejectLevel\":0.05,\"consecutivePartNum\":5}\n");
		StdfReader.setApiKey(new BigInteger("000000000000000"));
		TadsStdfProcessor p = new TadsStdfProcessor(config, null);
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			p.processFile(new DataFile(f), is);
		}
		File xls = new File(DIR, name + ".xls");
		// The XLS is written first, and its name goes into the database row.
		p.writeFailureLotFile(xls);
		p.writeDbEntry(xls.getName());
		List<String> seen = new ArrayList<>(List.of(p.getFileOutcome().toString()));
		try (Workbook wb = WorkbookFactory.create(xls)) {
			for (Sheet s : wb) {
				// Cell 3 of the first row holds each site sheet's verdict, for example "Site 1
				// DOUBLE UNIT".
				seen.add(s.getSheetName() + " " + new DataFormatter().formatCellValue(s.getRow(0).getCell(3)));
			}
		}
		try (PreparedStatement ps = DatabaseConnectionManager.getInstance().getCurrentConnection()
			.prepareStatement("select btb_failed, bin1_count from tads where file_name = ? order by process_time desc")) {
			ps.setString(1, f.getName());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				seen.add(rs.getString(1) + " " + rs.getInt(2));
			}
		}
		return seen;
	}

	@Test
	void sameResultsPartAfterPartFailAsDoubleUnit() throws Exception {
		assertEquals(List.of("Failed", "Site 1 DOUBLE UNIT", "Site 2 DOUBLE UNIT", "Double Unit 16"), check("double", true));
	}

	@Test
	void varyingResultsPass() throws Exception {
		assertEquals(List.of("Passed", "Site 1 PASS", "Site 2 PASS", "Pass 16"), check("varying", false));
	}

	@Test
	void databaseExcludeRuleLeavesItsTestOut() throws Exception {
		check("excl", false); // makes the rule tables
		try (Statement st = DatabaseConnectionManager.getInstance().getCurrentConnection().createStatement()) {
			st.executeUpdate("insert into tbl_testprogram (program_name, test_number, test_name, is_exclude) values ('PROG_X_1', 3, 'T3', 1)");
		}
		try {
			check("excl", false);
			try (Workbook wb = WorkbookFactory.create(new File(DIR, "excl.xls"))) {
				// Test names are in row 9, four columns apart (3, 7, 11). The excluded T3 leaves
				// its cell empty.
				Row names = wb.getSheetAt(0).getRow(9);
				assertEquals(List.of("T1", "T2", ""), List.of(3, 7, 11).stream()
					.map(i -> new DataFormatter().formatCellValue(names.getCell(i))).collect(Collectors.toList()));
			}
		} finally {
			// Removed even on failure, so later checks on the same database still include T3.
			try (Statement st = DatabaseConnectionManager.getInstance().getCurrentConnection().createStatement()) {
				st.executeUpdate("delete from tbl_testprogram where program_name = 'PROG_X_1'");
			}
		}
	}
}

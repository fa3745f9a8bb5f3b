package spry.ext.aehr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.stdf.converter.StdfPrinter;

/** XmlToStdf (Aehr ABTS burn-in XML to STDF) from its main. */
class XmlToStdfTest {
	private static final File DIR = new File("target/test-aehr");

	/** Two DUTs of one step (a pass with bin 1, a fail with bin 5) and a masked one. */
	private static final String XML = "<AbtsReport><strLotName>L1</strLotName><strWaferID>W1</strWaferID>"
		+ "<strTestPlanName>TP</strTestPlanName><tmStartTime>2024-01-01T10:00:00.0Z</tmStartTime>"
		+ "<AbtsReportData unDutColumn=\"1\" unDutRow=\"2\"><strPassFail>PASS</strPassFail><unNBin>1</unNBin>"
		+ "<TestSteps unCumSeqNo=\"1\" unStepNumber=\"1\" unStepSeqNo=\"1\" unWaferStepNo=\"1\">"
		+ "<strStepPassFail>PASS</strStepPassFail><Expression strName=\"V\">1.25</Expression></TestSteps></AbtsReportData>"
		+ "<AbtsReportData unDutColumn=\"2\" unDutRow=\"2\"><strPassFail>FAIL</strPassFail><unNBin>5</unNBin>"
		+ "<TestSteps unCumSeqNo=\"1\" unStepNumber=\"1\" unStepSeqNo=\"1\" unWaferStepNo=\"1\">"
		+ "<strStepPassFail>FAIL</strStepPassFail><Expression strName=\"V\">0.5</Expression></TestSteps></AbtsReportData>"
		+ "<AbtsReportData unDutColumn=\"3\" unDutRow=\"2\"><bDeviceMask>true</bDeviceMask></AbtsReportData>"
		+ "<AbtsGlobalTestplanInfo unGlobalStepNumber=\"1\"/></AbtsReport>";

	@Test
	void convertsDutsAndExpressionsToParts() throws Exception {
		File xml = new File(DIR, "run.xml");
		DIR.mkdirs();
		Files.writeString(xml.toPath(), XML);
		File out = new File(DIR, "run.stdf");
		TestSupport.Result r = TestSupport.run(XmlToStdf.class, "-i", xml.getPath(), "-o", out.getPath());
		assertEquals(0, r.code, r.out);
		String printed = TestSupport.run(StdfPrinter.class, out.getPath()).out;
		// Keeps PRR lines, reduced to "PRR", and the listed fields, so the order of parts and
		// their values is compared as one list.
		List<String> seen = printed.lines().filter(l -> l.matches("(PRR: .*|  (lot_id|job_nam|test_txt|result|x_coord|y_coord|hard_bin): .*)"))
			.map(l -> l.startsWith("PRR") ? "PRR" : l.trim()).collect(Collectors.toList());
		// Each DUT gives a StepPassFail_1 test and a V_1 test, with column as x and row as y. The
		// masked DUT still gets a PRR, with hard bin 999 and no tests.
		assertEquals(List.of("lot_id: L1", "job_nam: TP", "test_txt: StepPassFail_1", "result: 1.25", "test_txt: V_1",
			"PRR", "hard_bin: 1", "x_coord: 1", "y_coord: 2", "test_txt: StepPassFail_1", "result: 0.5", "test_txt: V_1",
			"PRR", "hard_bin: 5", "x_coord: 2", "y_coord: 2", "PRR", "hard_bin: 999", "x_coord: 3", "y_coord: 2"), seen, printed);
	}

	@Test
	void missingFilesAndRefusedLicenceEndWithTheirExitCodes() throws Exception {
		File xml = new File(DIR, "lic.xml");
		DIR.mkdirs();
		Files.writeString(xml.toPath(), XML);
		File out = new File(DIR, "lic.stdf");
		// Exit codes: 2 for a missing input file, 4 when -o is not given, 3 when the output folder
		// does not exist.
		assertEquals(2, TestSupport.run(XmlToStdf.class, "-i", new File(DIR, "none.xml").getPath(), "-o", out.getPath()).code);
		assertEquals(4, TestSupport.run(XmlToStdf.class, "-i", xml.getPath()).code);
		assertEquals(3, TestSupport.run(XmlToStdf.class, "-i", xml.getPath(), "-o", new File(DIR, "no/lic.stdf").getPath()).code);
		// check_licensing_current is missing here (or refuses, as the stand-in in stubs/bin does)
		TestSupport.Result r = TestSupport.run(XmlToStdf.class, "--checklicense", "-i", xml.getPath(), "-o", out.getPath());
		// Exit code 5 and this message when the licence check is asked for and fails.
		assertEquals(5, r.code, r.out);
		assertTrue(r.out.contains("Could not find a valid license for xmltostdf"), r.out);
	}

	@Test
	void stepWithoutTestplanInfoStillConverts() throws Exception {
		File xml = new File(DIR, "noplan.xml");
		DIR.mkdirs();
		// Without the global test plan info element, both DUTs' results are still written.
		Files.writeString(xml.toPath(), XML.replace("<AbtsGlobalTestplanInfo unGlobalStepNumber=\"1\"/>", ""));
		File out = new File(DIR, "noplan.stdf");
		assertEquals(0, TestSupport.run(XmlToStdf.class, "-i", xml.getPath(), "-o", out.getPath()).code);
		String printed = TestSupport.run(StdfPrinter.class, out.getPath()).out;
		assertTrue(printed.contains("result: 1.25") && printed.contains("result: 0.5"), printed);
	}
}

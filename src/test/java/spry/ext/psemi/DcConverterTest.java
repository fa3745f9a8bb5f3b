package spry.ext.psemi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.TestSupport;

/** DcConverter (STDF to the pSemi DC text format) from its main. */
class DcConverterTest {
	private static final File DIR = new File("target/test-dc");

	@Test
	void writesHeaderBinsTestsAndOneRowPerPart() throws Exception {
		// Summaries are included, so the bin records carry name, pass/fail and count, for example
		// hbin_2, F, 1.
		File in = TestSupport.write(new File(DIR, "in.stdf"), TestSupport.records(true));
		File out = new File(DIR, "out.dc");
		TestSupport.Result r = TestSupport.run(DcConverter.class, in.getPath(), out.getPath());
		assertEquals(0, r.code, r.out);
		List<String> lines = Files.readAllLines(out.toPath());
		assertTrue(lines.containsAll(List.of("$$LOT$$ L1", "$$PROGRAM$$ PROG", "$$MIR_LOT_ID$$ L1",
			"$$HARDWARE_BIN_RECORD$$,2,hbin_2,F,1", "$$TEST_INFO_RECORD$$,100,VDD,V,NA,REAL")), lines.toString());
		// The three part rows come last, and the SPEC_LOW line sits just above them.
		assertEquals("$$SPEC_LOW$$,,,,-1e9,-1e9,-1e9,-1e9,0.0,1", lines.get(lines.size() - 4));
		// serial, soft bin, site, microsite, part id, hard bin, failed tests, tests done, test time, VDD
		assertEquals(List.of("1,1,1,999,1,1,,1,0,1.5", "2,5,2,999,2,2,100 VDD,1,0,2.5", "3,1,1,999,3,1,,1,0,2"),
			lines.subList(lines.size() - 3, lines.size()));
	}

	@Test
	void testsNamedInTheTemplateFileAreStrings() throws Exception {
		File in = TestSupport.write(new File(DIR, "t.stdf"), TestSupport.records(false));
		File template = new File(DIR, "template.txt");
		// The pattern between slashes matches VDD, so test 100 and its result type are written as
		// STRING.
		Files.writeString(template.toPath(), "/vd.*/\n");
		File out = new File(DIR, "t.dc");
		assertEquals(0, TestSupport.run(DcConverter.class, in.getPath(), out.getPath(), template.getPath()).code);
		List<String> lines = Files.readAllLines(out.toPath());
		assertTrue(lines.contains("$$TEST_INFO_RECORD$$,100,VDD,V,NA,STRING"), lines.toString());
		assertTrue(lines.contains("$$RESULT_TYPE$$,,,,NA,NA,NA,NA,NA,STRING"), lines.toString());
	}

	@Test
	void missingOrInvalidInputEndsWithItsExitCode() throws Exception {
		// Exit code 1 for a missing input, and 3 for input that is not STDF or an output folder
		// that does not exist.
		assertEquals(1, TestSupport.run(DcConverter.class, new File(DIR, "none.stdf").getPath(),
			new File(DIR, "none.dc").getPath()).code);
		File junk = new File(DIR, "junk.stdf");
		Files.writeString(junk.toPath(), "this is not STDF at all");
		TestSupport.Result r = TestSupport.run(DcConverter.class, junk.getPath(), new File(DIR, "junk.dc").getPath());
		assertEquals(3, r.code, r.out);
		assertTrue(r.out.contains("not a valid STDF file"), r.out);
		File in = TestSupport.write(new File(DIR, "w.stdf"), TestSupport.records(true));
		assertEquals(3, TestSupport.run(DcConverter.class, in.getPath(), new File(DIR, "no/w.dc").getPath()).code);
	}
}

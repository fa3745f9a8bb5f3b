package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.reader.stdf.SDR;

/** StdfFixer from its main, as a new user (the checker's trial). */
class StdfFixerTest {
	static final File DIR = new File("target/test-fixer");

	static String print(File f) throws Exception {
		return TestSupport.run(StdfPrinter.class, "-p", f.getPath()).out;
	}

	@Test
	void replacementAndKeepTestsWithAndWithoutCopy() throws Exception {
		File in = TestSupport.write(new File(DIR, "in.stdf"), TestSupport.records(true));
		long before = in.length();
		TestSupport.Result r = TestSupport.run(StdfFixer.class, "--replace:MIR.lot_id=NEWLOT", in.getPath());
		assertEquals(0, r.code, r.out);
		String fixed = print(in);
		assertTrue(fixed.contains("lot_id: NEWLOT"), "input overwritten");
		assertTrue(fixed.contains("ATR: "), "audit record added");

		File keep = new File(DIR, "keep.txt");
		Files.writeString(keep.toPath(), "OTHER*\n");
		assertEquals(0, TestSupport.run(StdfFixer.class, "-keeptests", keep.getPath(), "-createcopy", in.getPath()).code);
		File copy = new File(DIR, "mod_in.stdf");
		assertTrue(copy.exists());
		assertFalse(print(copy).contains("PTR: "), "VDD results dropped");
		assertTrue(print(in).contains("PTR: "), "input kept");
		assertTrue(in.length() > before);
	}

	@Test
	void insertsMissingWaferRecordsAndMrr() throws Exception {
		DataRecord[] records = TestSupport.records(false);
		File in = TestSupport.write(new File(DIR, "nomrr.stdf"), Arrays.copyOf(records, records.length - 1));
		assertFalse(print(in).contains("MRR: "));
		assertEquals(0, TestSupport.run(StdfFixer.class, "-insertmissingmrr", "-insertmissingwafer", in.getPath()).code);
		String fixed = print(in);
		assertTrue(fixed.contains("MRR: ") && fixed.contains("WIR: ") && fixed.contains("WRR: "), fixed);
	}

	@Test
	void headerRuleSetsAValueOrCopiesAField() throws Exception {
		File in = TestSupport.write(new File(DIR, "header.stdf"), TestSupport.records(false));
		File rules = new File(DIR, "header.csv");
		Files.writeString(rules.toPath(), "header,mir.lot_id=L*,set mir.famly_id=55555,set mir.part_typ=mir.job_nam\n");
		assertEquals(0, TestSupport.run(StdfFixer.class, "-rules", rules.getPath(), in.getPath()).code);
		String fixed = print(in);
		assertTrue(fixed.contains("famly_id: 55555") && fixed.contains("part_typ: PROG"), fixed);
	}

	@Test
	void headerRuleChangesTheSiteRecordOnlyWhenTheMirMatched() throws Exception {
		List<DataRecord> withSdr = new ArrayList<>(List.of(TestSupport.records(false)));
		withSdr.add(2, new SDR());
		File in = TestSupport.write(new File(DIR, "sdr.stdf"), withSdr.toArray(new DataRecord[0]));
		File rules = new File(DIR, "number.json");
		Files.writeString(rules.toPath(), "{\"headerTransformRules\":[{\"numberChecks\":{\"stat_num\":0},\"changes\":{\"sdr.hand_id\":\"H1\"}},"
			+ "{\"numberChecks\":{\"stat_num\":9},\"changes\":{\"sdr.load_id\":\"L9\"}}]}");
		TestSupport.Result r = TestSupport.run(StdfFixer.class, "-rules", rules.getPath(), in.getPath());
		assertEquals(0, r.code, r.out);
		String fixed = print(in);
		assertTrue(fixed.contains("hand_id: H1") && !fixed.contains("load_id: L9"), fixed);
	}

	@Test
	void badRuleLineIsSkippedAndTheOtherRulesApply() throws Exception {
		File in = TestSupport.write(new File(DIR, "rules.stdf"), TestSupport.records(false));
		File rules = new File(DIR, "bad.csv");
		Files.writeString(rules.toPath(), "test,PROG,abc,*,name=X\nheader,mir.lot_id=L*,set mir.famly_id=55555\n");
		TestSupport.Result r = TestSupport.run(StdfFixer.class, "-rules", rules.getPath(), in.getPath());
		assertEquals(0, r.code, r.out);
		assertTrue(print(in).contains("famly_id: 55555"));
	}
}

package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.reader.stdf.PTR;
import spry.reader.stdf.TSR;

/** StdfMerger from its main, as a new user (the checker's trial). */
class StdfMergerTest {

	@Test
	void mergesTwoFilesIntoOneGzWithSummaries() throws Exception {
		File dir = new File("target/test-merger");
		File a = TestSupport.write(new File(dir, "a.stdf"), TestSupport.records(true));
		DataRecord[] records = TestSupport.records(true);
		((PTR) records[6]).setTest_num(200); // in b, the site 2 part runs test 200 instead of 100
		((PTR) records[6]).setTest_txt("IDD");
		File b = TestSupport.write(new File(dir, "b.stdf"), records);
		File out = new File(dir, "merged.stdf.gz");
		// Removed first, so the exists check proves this run wrote the file.
		out.delete();
		TestSupport.Result r = TestSupport.run(StdfMerger.class, "-o", out.getPath(), a.getPath(), b.getPath());
		assertEquals(0, r.code, r.out);
		assertTrue(out.exists(), r.out);
		String printed = TestSupport.run(StdfPrinter.class, out.getPath()).out;
		// 3 PRRs per file, 2 files.
		assertEquals(6, printed.lines().filter(l -> l.startsWith("PRR: ")).count());
		// Bin 1 holds 2 parts in each file.
		assertTrue(printed.contains("hbin_cnt: 4"), "bin 1 counted over both files");
		assertTrue(printed.contains("part_cnt: 6"), printed);

		// TST_SQRS per test and site (255: all sites): test 100 is 1.5, 2.5 (site 2), 2.0, 1.5, 2.0; test 200 is 2.5 on site 2
		Map<String, Float> sqrs = new HashMap<>();
		for (Iterator<DataRecord> it = TestSupport.load(out).getRecords(); it.hasNext();) {
			if (it.next() instanceof TSR tsr) {
				sqrs.put(tsr.getTest_num() + "/" + tsr.getSite_num(), tsr.getTst_sqrs());
			}
		}
		// Site 1: 1.5² + 2.0² + 1.5² + 2.0² = 12.5. Site 2: 2.5² = 6.25. All sites: 18.75. The map
		// keeps only the last TSR per test and site.
		assertEquals(Map.of("100/255", 18.75f, "100/1", 12.5f, "100/2", 6.25f, "200/255", 6.25f, "200/2", 6.25f), sqrs);
	}
}

package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import spry.TestSupport;

/** StdfMerger from its main, as a new user (the checker's trial). */
class StdfMergerTest {

	@Test
	void mergesTwoFilesIntoOneGzWithSummaries() throws Exception {
		File dir = new File("target/test-merger");
		File a = TestSupport.write(new File(dir, "a.stdf"), TestSupport.records(true));
		File b = TestSupport.write(new File(dir, "b.stdf"), TestSupport.records(true));
		File out = new File(dir, "merged.stdf.gz");
		out.delete();
		TestSupport.Result r = TestSupport.run(StdfMerger.class, "-o", out.getPath(), a.getPath(), b.getPath());
		assertTrue(out.exists(), r.out);
		String printed = TestSupport.run(StdfPrinter.class, out.getPath()).out;
		assertEquals(6, printed.lines().filter(l -> l.startsWith("PRR: ")).count());
		assertTrue(printed.contains("hbin_cnt: 4"), "bin 1 counted over both files");
		assertTrue(printed.contains("part_cnt: 6"), printed);
	}
}

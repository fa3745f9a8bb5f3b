package spry.ext.qualcomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.stdf.converter.StdfPrinter;

/** MergeTesterHandler from its main: one pair from the command line, and the folder watcher. */
class MergeTesterHandlerTest {
	private static final String TESTER = "A_B_C_D_E_F_UNISEM_LOT1_2024-01-02T101000_X.std";
	private static final String HANDLER = "A_CP90_LOT1_D2024-01-02_T10-11-12.std";

	/** Two parts; the handler's have test 9000, a node name, a spec name and a part text with the marking. */
	private static File write(File f, boolean handler) throws Exception {
		return TestSupport.write(f, records(handler).toArray(new DataRecord[0]));
	}

	private static List<DataRecord> records(boolean handler) {
		List<DataRecord> list = new ArrayList<>();
		list.add(new FAR());
		MIR mir = new MIR();
		mir.setLot_id("LOT1");
		mir.setNode_nam(handler ? "HANDLER7" : "TESTER3");
		mir.setSpec_nam(handler ? "SPEC-H" : "SPEC-T");
		list.add(mir);
		SDR sdr = new SDR();
		sdr.setHead_num((short) 1);
		sdr.setSite_grp((short) 1);
		sdr.setSite_cnt((short) 1);
		sdr.setSite_num(new short[] { 1 });
		list.add(sdr);
		for (int p = 1; p <= 2; p++) {
			PIR pir = new PIR();
			pir.setHead_num((short) 1);
			pir.setSite_num((short) 1);
			PTR ptr = new PTR();
			ptr.setHead_num((short) 1);
			ptr.setSite_num((short) 1);
			ptr.setTest_num(handler ? 9000 : 100);
			ptr.setTest_txt(handler ? "HandlerTemp" : "VDD");
			ptr.setResult(p);
			PRR prr = new PRR();
			prr.setHead_num((short) 1);
			prr.setSite_num((short) 1);
			prr.setHard_bin(1);
			prr.setSoft_bin(1);
			prr.setPart_id(Integer.toString(p));
			if (handler) {
				prr.setPart_txt(p == 1 ? "a|b|c|d|e|f|MARK:XY1" : "a|b|c|d|e|f|NOCOLON");
			}
			list.addAll(List.of(pir, ptr, prr));
		}
		list.add(new MRR());
		return list;
	}

	/** The MIR and SDR (if any) fields set from the handler file, and the handler test and marking before each part's PRR. */
	private static void assertMerged(File merged, boolean sdr) throws Exception {
		String printed = TestSupport.run(StdfPrinter.class, merged.getPath()).out;
		List<String> seen = printed.lines().filter(l -> l.matches("  (setup_id|hand_id|test_num|part_txt): .*"))
			.map(String::trim).collect(Collectors.toList());
		List<String> expected = new ArrayList<>(List.of("setup_id: SPEC-H", "hand_id: HANDLER7", "test_num: 100", "test_num: 9000",
			"part_txt: PHYSICAL_PART_MARKING=XY1", "test_num: 100", "test_num: 9000", "part_txt: PHYSICAL_PART_MARKING=ERROR"));
		if (!sdr) {
			expected.remove("hand_id: HANDLER7");
		}
		assertEquals(expected, seen, printed);
	}

	@Test
	void mergesHandlerFileIntoTesterFileInCurrentFolder() throws Exception {
		File dir = new File("target/test-mth/cmd");
		File cwd = new File(dir, "cwd");
		cwd.mkdirs();
		File tester = write(new File(dir, "in/" + TESTER), false);
		File handler = write(new File(dir, "in/" + HANDLER), true);
		new File(cwd, TESTER).delete();
		Process p = TestSupport.start(cwd, new File(dir, "log.txt"), MergeTesterHandler.class,
			tester.getAbsolutePath(), handler.getAbsolutePath());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(dir.toPath().resolve("log.txt")));
		assertMerged(new File(cwd, TESTER), true);
		assertTrue(new File(cwd, HANDLER).exists(), "handler file archived in the current folder");
		assertEquals(2, TestSupport.run(MergeTesterHandler.class, tester.getAbsolutePath(), "missing.std").code);
	}

	@Test
	void testerFileWithoutSdrStillGetsTheHandlerParts() throws Exception {
		File dir = new File("target/test-mth/nosdr");
		File cwd = new File(dir, "cwd");
		cwd.mkdirs();
		List<DataRecord> noSdr = records(false);
		noSdr.removeIf(r -> r instanceof SDR);
		File tester = TestSupport.write(new File(dir, "in/" + TESTER), noSdr.toArray(new DataRecord[0]));
		File handler = write(new File(dir, "in/" + HANDLER), true);
		new File(cwd, TESTER).delete();
		Process p = TestSupport.start(cwd, new File(dir, "log.txt"), MergeTesterHandler.class,
			tester.getAbsolutePath(), handler.getAbsolutePath());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertMerged(new File(cwd, TESTER), false);
	}

	@Test
	void watcherMergesPairOnceBothFilesAreThereAndTimesAreClose() throws Exception {
		File dir = new File("target/test-mth/watch");
		File in = new File(dir, "in"), out = new File(dir, "out"), arch = new File(dir, "arch");
		for (File d : new File[] { in, out, arch }) {
			d.mkdirs();
			for (File f : d.listFiles()) {
				f.delete();
			}
		}
		write(new File(in, TESTER), false);
		// same lot, but 20 minutes later than the tester file: no pair
		File late = write(new File(in, "A_CP90_LOT1_D2024-01-02_T10-30-00.std"), true);
		File log = new File(dir, "log.txt");
		Process p = TestSupport.start(dir, log, MergeTesterHandler.class, out.getAbsolutePath(),
			arch.getAbsolutePath(), in.getAbsolutePath(), "210");
		try {
			File handler = write(new File(dir, HANDLER), true);
			waitFor(() -> Files.readString(log.toPath()).contains("Watching"), p);
			Process second = TestSupport.start(dir, new File(dir, "second.txt"), MergeTesterHandler.class,
				out.getAbsolutePath(), arch.getAbsolutePath(), in.getAbsolutePath(), "210");
			boolean ended = second.waitFor(30, TimeUnit.SECONDS);
			second.destroy();
			assertTrue(ended && second.exitValue() == 2, "a second watcher of the same folders stops");
			Files.move(handler.toPath(), in.toPath().resolve(HANDLER));
			waitFor(() -> new File(arch, TESTER).exists() && new File(arch, HANDLER).exists(), p);
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		assertMerged(new File(out, TESTER), true);
		assertTrue(late.exists());
		assertFalse(new File(in, TESTER).exists());
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, Process p) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(200)) {
			assertTrue(p.isAlive() && System.currentTimeMillis() < end, "timed out or the program ended");
		}
	}
}

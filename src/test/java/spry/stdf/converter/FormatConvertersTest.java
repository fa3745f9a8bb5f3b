package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.input.JsonImporter;
import spry.input.TdtfReader;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.output.TDTFStreamer;
import spry.reader.stdf.PCR;
import spry.stdf.MPRResult;
import spry.util.DataGenerator;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/** Each foreign format through its FormatConverters entry to STDF, read back as the program reads STDF. */
class FormatConvertersTest {

	@TempDir
	static Path dir;

	@Test
	void waf() throws Exception {
		assertEquals("L1 D1|1 Vdd 0.9..1.1;2 Idd 1.0..5.0;|1 0,0 0/65535: 1.0 2.5|2 0,1 0/65535: 1.2 3.0"
				+ "|3 1,0 0/65535: 1.05 4.0|", convert("waf", resource("small.waf")));
	}

	@Test
	void wat() throws Exception {
		assertEquals("L1 P1|0 VTN 0.3..0.6;0 IDS 400.0..600.0;|1 -32768,-32768 1/1: 0.45 520.0"
				+ "|2 -32768,-32768 1/1: 0.46 530.0|1 -32768,-32768 2/2: 0.65F 510.0|", convert("wat", resource("small.wat"), "Allow Multiple Tests Per Number"));
	}

	@Test
	void atdf() throws Exception {
		assertEquals("L1 P1|100 Vdd 1.0..2.0;101 Idd 1.0..5.0;|1 0,0 1/1: 1.5 2.5|2 1,0 2/2: 2.5F 3.5|", convert("atdf", resource("small.atdf")));
	}

	@Test
	void atdfBlankLineAndPtrWithoutText() throws Exception {
		File in = dir.resolve("gaps.atdf").toFile();
		Files.writeString(in.toPath(), "FAR:A|4|2|U\nMIR:L1|P1|J1|N1|T|10:00:00 01-Jan-2024|10:00:00 01-Jan-2024|OP|P|1|S1\n"
				+ "PIR:1|1\nPTR:100|1|1|1.5|P||Vdd|||V|1.0|2.0\nPRR:1|1|1|1|P|1|1|0|0\n\n"
				+ "PIR:1|1\nPTR:100|1|1|2.5|F\nPRR:1|1|2|1|F|2|2|1|0\nMRR:10:10:00 01-Jan-2024\n");
		assertEquals("L1 P1|100 Vdd 1.0..2.0;|1 0,0 1/1: 1.5|2 1,0 2/2: 2.5F|", convert("atdf", in));
	}

	@Test
	void atdfMprWithStatesOnlyIsKept() throws Exception {
		File in = dir.resolve("states.atdf").toFile();
		Files.writeString(in.toPath(), "FAR:A|4|2|U\nMIR:L1|P1|J1|N1|T|10:00:00 01-Jan-2024|10:00:00 01-Jan-2024|OP|P|1|S1\n"
				+ "PIR:1|1\nMPR:200|1|1|3\nPRR:1|1|1|0|P|1|1|0|0\nMRR:10:10:00 01-Jan-2024\n");
		File out = dir.resolve("states.stdf").toFile();
		assertNotNull(FormatConverters.getInstance().getConverter("atdf").apply(in, out));
		RecordBasedDataStore made = TestSupport.load(out);
		String states = "";
		for (int i = 0; i < made.getRecordCount(); i++) {
			if (made.getRecord(i) instanceof MPRResult) {
				states += Arrays.toString(((MPRResult) made.getRecord(i)).getRtn_stat());
			}
		}
		assertEquals("[3]", states, "the MPR's one state, with no results, is written");
	}

	@Test
	void csv() throws Exception {
		assertEquals("L1 null|100 Vdd 0.9..1.1;101 Idd 1.0..5.0;|1 0,0 1/1: 1.0 2.5|2 1,0 2/2: 1.3F 2.0|", convert("csv", resource("small.csv")));
		RecordBasedDataStore made = TestSupport.load(dir.resolve("small.csv.csv.stdf").toFile());
		String allSites = "";
		for (int i = 0; i < made.getRecordCount(); i++) {
			if (made.getRecord(i) instanceof PCR && ((PCR) made.getRecord(i)).getSite_num() == 255) {
				allSites += ((PCR) made.getRecord(i)).getPart_cnt() + " " + ((PCR) made.getRecord(i)).getGood_cnt();
			}
		}
		assertEquals("2 1", allSites, "PCR part_cnt and good_cnt: each part once, the part in failing bin 2 not good");
	}

	@Test
	void json() throws Exception {
		assertEquals("L1 D1|100 Vdd 1.0..2.0;200 Func null..null;|1 3,4 1/1: 1.5 P|2 5,6 2/5: 2.5F F|", convert("json", resource("small.json")));
	}

	@Test
	void dta() throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(128 + 2 * 64 + 6 + 2 * (6 + 2 * 6)).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(new byte[] { 124, 0, 1, 10, 0, 0 }).put(pad("PROG", 32)).put(pad("DEVICE0001", 10)).put(pad("OP", 10));
		bb.position(60).put(pad("LOT0000001", 10)).put(pad("hello", 26));
		bb.position(102).putShort((short) 2).position(106).putShort((short) 2).position(128);
		for (int t = 1; t <= 2; t++) {
			int start = bb.position();
			bb.put((byte) t).put((byte) 0).putShort((short) 0).put((byte) (t == 1 ? 0x10 : 0)).put((byte) 0);
			bb.put(pad(t == 1 ? "VTH" : "ILEAK", 6)).put(pad("V", 2)).putFloat(t == 1 ? 0.5f : 2f);
			bb.position(start + 64);
		}
		bb.put(new byte[] { 0, 7 }).putShort((short) 2).putShort((short) 0);
		float[][] results = { { 0.7f, 1.5f }, { 0.3f, 2.5f } };
		for (int part = 0; part < 2; part++) {
			bb.putShort((short) 0).putShort((short) (part + 1)).putShort((short) (part + 1));
			for (int t = 0; t < 2; t++) {
				bb.put((byte) (t + 1)).put((byte) 0).putFloat(results[part][t]);
			}
		}
		File in = dir.resolve("small.dta").toFile();
		Files.write(in.toPath(), bb.array());
		assertEquals("LOT0000001 DEVICE0001|1 VTH 0.5..null;2 ILEAK null..2.0;|1 -32768,-32768 1/1: 0.7 1.5"
				+ "|2 -32768,-32768 2/2: 0.3F 2.5F|", convert("dta", in));
	}

	@Test
	void dtaTestNumberAbove127() throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(128 + 64 + 6 + 6 + 6).order(ByteOrder.LITTLE_ENDIAN);
		bb.position(102).putShort((short) 1).position(106).putShort((short) 1).position(128);
		bb.put((byte) 200).put((byte) 0).putShort((short) 0).put((byte) 0).put((byte) 0).put(pad("VTH", 6)).put(pad("V", 2)).putFloat(2f);
		bb.position(128 + 64).put(new byte[] { 0, 7 }).putShort((short) 1).putShort((short) 0);
		bb.putShort((short) 0).putShort((short) 1).putShort((short) 1).put((byte) 200).put((byte) 0).putFloat(1f);
		File in = dir.resolve("t200.dta").toFile();
		Files.write(in.toPath(), bb.array());
		String made = convert("dta", in);
		assertTrue(made.contains("|200 VTH null..2.0;|1 -32768,-32768 1/1: 1.0|"), made);
	}

	@Test
	void tdtfRoundTrip() throws Exception {
		File gen = DataGenerator.makeRandomStdf(dir.toFile(), 6, 3, 2, true).getSourceFile();
		RecordBasedDataStore original = TestSupport.load(gen);
		File tdtf = dir.resolve("gen.tdtf").toFile();
		TDTFStreamer streamer = new TDTFStreamer(original);
		streamer.setOutputStream(new FileOutputStream(tdtf));
		streamer.start();
		streamer.outputAllData(original);
		streamer.finish(tdtf);
		String expected = dump(original);
		assertTrue(expected.split("\\|").length > 5, expected);
		assertEquals(expected, convert("tdtf", tdtf));
	}

	@Test
	void malformedInput() throws Exception {
		File bad = dir.resolve("bad.tdtf").toFile();
		Files.writeString(bad.toPath(), "Format,TDTF\nSection,Lot\nLot,L1\nSection,PartResults\n"
				+ "PartId,PartText,XLoc,YLoc,HardBin,SoftBin,TestTime,TestSite,PF,FirstFailedTest,,\"1 T\"\n1,,x,0,1,1,,1,P,,1.0\n");
		IOException e = assertThrows(IOException.class, () -> read(new TdtfReader()::readFile, bad));
		assertEquals("Malformed TDTF line 6: 1,,x,0,1,1,,1,P,,1.0 (For input string: \"x\")", e.getMessage());
		assertNull(TdtfReader.createDataFromTdtf(bad, dir.toFile()));

		File badJson = dir.resolve("bad.json").toFile();
		Files.writeString(badJson.toPath(), "[{\"record\":\"PTR\",\"test_num\":\"abc\"}]");
		e = assertThrows(IOException.class, () -> read(new JsonImporter()::readFile, badJson));
		assertTrue(e.getMessage().startsWith("JSON record 1: bad value \"abc\" for PTR.test_num"), e.getMessage());
	}

	private interface FileRead {
		void read(InputStream is, DataFile df) throws Exception;
	}

	private static void read(FileRead reader, File f) throws Exception {
		try (InputStream is = Files.newInputStream(f.toPath())) {
			reader.read(is, new DataFile(f));
		}
	}

	private static byte[] pad(String s, int length) {
		byte[] b = new byte[length];
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, t.length);
		for (int i = t.length; i < length; i++) {
			b[i] = ' ';
		}
		return b;
	}

	private static File resource(String name) throws IOException {
		File f = dir.resolve(name).toFile();
		try (InputStream is = FormatConvertersTest.class.getResourceAsStream(name)) {
			Files.copy(is, f.toPath());
		}
		return f;
	}

	/** Converts through the converter registered for the suffix and reads the STDF made back. */
	private static String convert(String suffix, File in, String... readOptions) throws Exception {
		File out = dir.resolve(in.getName() + "." + suffix + ".stdf").toFile();
		Pair<DataFile, DataStore> made = FormatConverters.getInstance().getConverter(suffix).apply(in, out);
		assertNotNull(made, suffix);
		for (String option : readOptions) {
			NewOptionsManager.getInstance().setTransientOption(option);
		}
		try {
			return dump(TestSupport.load(out));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	/** "lot part type|tests|one part per item: id x,y hard/soft bin: results" */
	private static String dump(DataStore ds) {
		StringBuilder sb = new StringBuilder();
		for (LotInsertion li : ds.getLotInsertions()) {
			sb.append(li.getLot().getLotid()).append(' ').append(li.getPartType()).append('|');
			List<spry.model.Test> tests = List.copyOf(li.getTestList().getTests());
			for (spry.model.Test t : tests) {
				sb.append(t.getNumber()).append(' ').append(t.getName()).append(' ').append(t.getLowLimit()).append("..")
						.append(t.getHighLimit()).append(';');
			}
			sb.append('|');
			for (PartInsertion p : li.getPartResultHolder().getParts()) {
				sb.append(p.getId()).append(' ').append(p.getXLocation()).append(',').append(p.getYLocation()).append(' ')
						.append(p.getHardwareBin() == null ? null : p.getHardwareBin().getNumber()).append('/')
						.append(p.getSoftwareBin() == null ? null : p.getSoftwareBin().getNumber()).append(':');
				ResultsForTest<PartInsertion, spry.model.Test> r = p.getPartResultList().getResults(p);
				for (spry.model.Test t : tests) {
					TestResult tr = r.getResult(t);
					sb.append(' ').append(tr == null ? "-" : t instanceof FunctionalTest ? (tr.isTestFailed() ? "F" : "P")
							: tr.getResultValue() + (tr.isTestFailed() ? "F" : ""));
				}
				sb.append('|');
			}
		}
		return sb.toString();
	}
}

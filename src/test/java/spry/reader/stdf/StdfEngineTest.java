package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.rules.RuleSet;
import spry.model.test.ParametricTest;
import spry.model.test.TestResultScaler;
import spry.model.util.BitArray;
import spry.model.util.license.TempLicenseResetter;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.stdf.converter.StdfPrinter;
import spry.ui.LoadedDataDumper;
import spry.util.DataGenerator;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/** Reading an STDF file into a data store, the model it fills, saving, and the first tools. */
class StdfEngineTest {
	static final File DIR = new File("target/test-engine");

	@Test
	void loadGivesLotPartsTestsResultsAndBins() throws Exception {
		File f = TestSupport.write(new File(DIR, "known.stdf"), TestSupport.records(true));
		RecordBasedDataStore ds = TestSupport.load(f);
		LotInsertion li = ds.getLotInsertions().get(0);
		assertEquals("L1", li.getLot().getLotid());
		assertEquals(3, ds.getPartResultHolder().getPartResultCount());
		List<spry.model.Test> tests = ds.getTestHolder().getTestList().getTests().stream()
			.filter(t -> t.getNumber() == 100).toList();
		assertEquals(1, tests.size());
		ParametricTest vdd = (ParametricTest) tests.get(0);
		assertEquals(1.0f, vdd.getLowLimit());
		assertEquals(2.0f, vdd.getHighLimit());
		// High limit 2.0 is inclusive and low limit 1.0 exclusive. The result edits below depend
		// on this.
		assertTrue(vdd.isPassOnHighEqual());
		assertFalse(vdd.isPassOnLowEqual());
		assertEquals(3, ds.getTestResultHolder().getAllResultsForTest(vdd).getResults().size());

		// bin counts from the parts, per site and over all sites
		var hard = ds.getBinSummaryHolder().getHardBinSummaries();
		// Site 1 holds both bin-1 parts and site 2 the bin-2 part, so the all-site count for bin 1
		// is also 2.
		assertEquals(2, hard.get(new HardBin(1), new TesterHeadSite(1, 1)).getTotalPartsInBin());
		assertEquals(1, hard.get(new HardBin(2), new TesterHeadSite(1, 2)).getTotalPartsInBin());
		assertEquals(2, hard.getCombinedSummaries().get(new HardBin(1)).getTotalPartsInBin());

		// statistics of the test
		BasicSummary<?> s = li.getBasicSummaryList().getFullySummarized(ds, vdd);
		assertEquals(3, s.getN());
		// Results 1.5, 2.5 and 2.0 give mean 2.0. The squared deviations sum to 0.5, and 0.5 / (3
		// - 1) gives sd 0.5. Dividing by 3 would give about 0.408.
		assertEquals(2.0, s.getMean(), 1e-6);
		assertEquals(0.5, s.getStandardDeviation(), 1e-6);
		// Only 2.5 is over the high limit 2.0.
		assertEquals(1, s.getNumFailed());
		assertNotNull(s.getCpk());
		// Cpk = min((2.0 - 2.0) / 1.5, (2.0 - 1.0) / 1.5) = 0.
		assertEquals(0.0, s.getCpk(), 1e-6);

		// a result edited against the limits: equal to the high limit passes (flag), to the low limit fails
		PTRResult r = (PTRResult) ds.getRecordByType((byte) 24, 0);
		r.setResultString("2.0");
		assertFalse(r.isFailed());
		r.setResultString("1.0");
		assertTrue(r.isFailed());
		assertTrue(r.isFailedLow());

		// scaled display: res_scal 3 shows mV
		NewOptionsManager.getInstance().setOption("Display Scaled Test Results", Boolean.TRUE);
		try {
			TestResultScaler scaler = new TestResultScaler();
			// res_scal 3 multiplies by 10^3: 1.5 V shows as 1500 mV, and the high limit 2.0 as
			// 2000.
			assertEquals(1500.0, scaler.transform(vdd, 1.5), 1e-3);
			assertEquals(2000f, TestResultScaler.makeScaledLimits(vdd)[1], 1e-3);
			assertEquals(" mV", scaler.getLowLimitUnit(vdd));
			scaler.setOtherFunction(TestResultScaler.log10);
			// log10 is applied after scaling, giving log10(1500) and not log10(1.5).
			assertEquals(Math.log10(1500), scaler.transform(vdd, 1.5), 1e-9);
		} finally {
			// The options manager is one instance shared by all tests, so the option is turned
			// back off even on failure.
			NewOptionsManager.getInstance().setOption("Display Scaled Test Results", Boolean.FALSE);
		}
	}

	@Test
	void failedFunctionalResultIsCountedInTheSummary() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(false)));
		FTR ftr = new FTR();
		ftr.setTest_num(200);
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) 1);
		// Bit 7 of the FTR test flag marks the test as failed in STDF.
		ftr.setTest_flg((short) 0x80);
		records.add(3, ftr);
		RecordBasedDataStore ds = TestSupport.load(TestSupport.write(new File(DIR, "ftr.stdf"), records.toArray(new DataRecord[0])));
		spry.model.Test func = ds.getTestHolder().getTestList().getTests().stream().filter(t -> t.getNumber() == 200).findFirst().get();
		BasicSummary<?> s = ds.getLotInsertions().get(0).getBasicSummaryList().getFullySummarized(ds, func);
		assertEquals(1, s.getFailures());
		// The functional test's only result failed, so the fraction is 1.0.
		assertEquals(1.0f, s.getFractionFailed());
	}

	@Test
	void saveWritesTheSameBytesAndRecreateSummariesCountsParts() throws Exception {
		File f = TestSupport.write(new File(DIR, "nosummary.stdf"), TestSupport.records(false));
		RecordBasedDataStore ds = TestSupport.load(f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ds.save(out, null);
		// A save with no edits gives the loaded bytes back exactly.
		assertArrayEquals(Files.readAllBytes(f.toPath()), out.toByteArray());

		// The file was written without summary records, so there is no HBR before
		// recreateSummaries.
		assertEquals(0, ds.getTypeCount((byte) 6));
		ds.recreateSummaries(true);
		assertTrue(ds.getTypeCount((byte) 6) > 0, "HBR recreated");
		assertTrue(ds.getTypeCount((byte) 5) > 0, "PCR recreated");
		assertTrue(ds.getTypeCount((byte) 23) > 0, "TSR recreated");
		File saved = new File(DIR, "recreated.stdf");
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(saved))) {
			ds.save(os, null);
		}
		RecordBasedDataStore again = TestSupport.load(saved);
		long inFile = 0;
		for (int i = 0; i < again.getTypeCount((byte) 6); i++) {
			HBR hbr = (HBR) again.getRecordByType((byte) 6, i);
			// Head 255 is the STDF summary over all sites. Its bin-1 count must match the two
			// parts.
			if (hbr.getHead_num() == 255 && hbr.getHbin_num() == 1) {
				inFile = hbr.getHbin_cnt();
			}
		}
		assertEquals(2, inFile);
	}

	@Test
	void insertRecordsKeepsTheResultsAndAppendsPastTheEnd() throws Exception {
		StdfDataStore ds = (StdfDataStore) TestSupport.load(TestSupport.write(new File(DIR, "insert.stdf"), TestSupport.records(false)));
		int count = ds.getRecordCount();
		PTR ptr = new PTR();
		ptr.setTest_num(200);
		ptr.setHead_num((short) 1);
		ptr.setSite_num((short) 1);
		ptr.setResult(7f);
		DTR dtr = new DTR();
		dtr.setText_dat("end");
		// Position count + 5 is past the end, so the DTR is appended. After the PTR is inserted at
		// 4, the DTR sits at count + 1.
		ds.insertRecords(List.of(new Pair<>(ptr, 4), new Pair<>(dtr, count + 5)));
		assertEquals(count + 2, ds.getRecordCount());
		assertTrue(ds.getRecord(count + 1) instanceof DTR, "appended at the end");
		ParametricTest vdd = (ParametricTest) ds.getTestHolder().getTestList().getTests().stream()
			.filter(t -> t.getNumber() == 100).findFirst().get();
		// VDD keeps all three results after a record is inserted before them.
		assertEquals(3, ds.getTestResultHolder().getAllResultsForTest(vdd).getResults().size());
	}

	@Test
	void functionalAndMultipleResultsReadBackFromTheirTables() throws Exception {
		List<DataRecord> records = new ArrayList<>(List.of(TestSupport.records(false)));
		DTR dtr = new DTR();
		dtr.setText_dat("COND:VDD=1.8");
		FTR ftr = new FTR();
		ftr.setTest_num(7);
		ftr.setHead_num((short) 1);
		ftr.setSite_num((short) 1);
		// Pins 1 and 3 fail; they read back as "1,3".
		ftr.setFail_pin(BitArray.fromIntList(List.of(1L, 3L)));
		records.addAll(3, List.of(dtr, ftr, mpr(1.5f)));
		String conditions = "Read Test Conditions from DTR with COND:name=value,[name=value]...";
		// The option is only on while loading, so other tests do not parse DTR text.
		NewOptionsManager.getInstance().setOption(conditions, Boolean.TRUE);
		RecordBasedDataStore ds;
		try {
			ds = TestSupport.load(TestSupport.write(new File(DIR, "ftrmpr.stdf"), records.toArray(new DataRecord[0])));
		} finally {
			NewOptionsManager.getInstance().setOption(conditions, Boolean.FALSE);
		}
		assertEquals("1,3", ((FTRResult) ds.getRecordByType((byte) 26, 0)).getFailedPinIndexes());
		// "COND:VDD=1.8" comes back as condition "VDD=1.8".
		assertEquals("VDD=1.8", ((MPRResult) ds.getRecordByType((byte) 25, 0)).getTestConditionN(0).toString());

		// a result added after loading keeps its own details
		ds.insertRecord(mpr(7f), ds.getRecordCount());
		assertEquals(2, ds.getTypeCount((byte) 25));
		// The second MPR keeps its own results, 7 and 1, not the first MPR's 1.5 and 1.
		assertArrayEquals(new float[] { 7f, 1f }, ((MPRResult) ds.getRecordByType((byte) 25, 1)).getResults());
	}

	private static MPR mpr(float first) {
		MPR mpr = new MPR();
		mpr.setTest_num(8);
		mpr.setHead_num((short) 1);
		mpr.setSite_num((short) 1);
		mpr.setRtn_stat(new short[] { 1, 2 });
		mpr.setRtn_rslt(new float[] { first, 1f });
		return mpr;
	}

	@Test
	void headerRuleCopiesAFieldAsTheRecordIsRead() throws Exception {
		File rules = new File(DIR, "rules.csv");
		rules.getParentFile().mkdirs();
		// When lot_id matches L*, it is replaced by job_nam. The expected "PROG" is the job name
		// in these records.
		Files.writeString(rules.toPath(), "header,mir.lot_id=L*,set mir.lot_id=mir.job_nam\n");
		NewOptionsManager.getInstance().setCurrentRules(RuleSet.readFromCsv(rules));
		try {
			RecordBasedDataStore ds = TestSupport.load(TestSupport.write(new File(DIR, "ruled.stdf"), TestSupport.records(false)));
			assertEquals("PROG", ds.getLotInsertions().get(0).getLot().getLotid());
		} finally {
			// Rules are shared options, so they are cleared even when the test fails.
			NewOptionsManager.getInstance().setCurrentRules(null);
		}
	}

	@Test
	void truncatedOrForeignFileGivesTheReadersError() throws Exception {
		File f = TestSupport.write(new File(DIR, "whole.stdf"), TestSupport.records(true));
		byte[] bytes = Files.readAllBytes(f.toPath());
		File cut = new File(DIR, "cut.stdf");
		// Dropping the last 5 bytes leaves the final record incomplete.
		Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 5));
		RecordBasedDataStore ds = TestSupport.load(cut);
		assertTrue(ds.getErrors().getErrors().stream().anyMatch(e -> e.toString().contains("ends inside record")));

		File text = new File(DIR, "text.stdf");
		Files.writeString(text.toPath(), "not an stdf file");
		TestSupport.Result r = TestSupport.run(StdfPrinter.class, text.getPath());
		assertTrue(r.out.contains("is not a valid STDF file"), r.out);
		assertTrue(r.out.contains(StdfPrinter.class.getName() + ".main"), "reader's error, not a crash");
	}

	@Test
	void generatorAndPrinterFromTheirMains() throws Exception {
		File dir = new File(DIR, "gen");
		dir.mkdirs();
		Arrays.stream(dir.listFiles()).forEach(File::delete);
		TestSupport.Result gen = TestSupport.run(DataGenerator.class, "-count", "2", "-dir", dir.getPath(), "-ws");
		assertEquals(0, gen.code, gen.out);
		File[] made = dir.listFiles();
		// -count 2 gives one file per count.
		assertEquals(2, made.length);

		File listing = new File(DIR, "print.txt");
		assertEquals(0, TestSupport.run(StdfPrinter.class, "-r", "-p", "-output", listing.getPath(), made[0].getPath()).code);
		String text = Files.readString(listing.toPath());
		assertTrue(text.contains("lot_id: "), "MIR printed in full with -p");
		assertTrue(text.contains("WIR: "), "wafer sort");
		long prr = count(text, "PRR: "), pir = count(text, "PIR: ");
		assertTrue(prr > 0 && prr == pir);
		assertEquals(1, count(text, "WRR: "));
		int wrr = text.indexOf("WRR: ");
		assertTrue(wrr > text.lastIndexOf("PRR: "), "wafer result after the last part");
		// Indented lines after the WRR header are its fields. part_cnt must equal the number of
		// PRRs.
		assertTrue(text.substring(wrr).lines().skip(1).takeWhile(l -> l.startsWith(" "))
			.anyMatch(l -> l.equals("  part_cnt: " + prr)), "WRR counts the parts written");

		File gz = new File(DIR, "one.stdf.gz");
		try (OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
			os.write(Files.readAllBytes(made[0].toPath()));
		}
		// The gz copy prints the same parts as the plain file.
		assertEquals(prr, count(TestSupport.run(StdfPrinter.class, "-r", gz.getPath()).out, "PRR: "));

		File zip = new File(DIR, "two.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File m : made) {
				zos.putNextEntry(new ZipEntry(m.getName()));
				zos.write(Files.readAllBytes(m.toPath()));
			}
		}
		String both = TestSupport.run(StdfPrinter.class, "-r", zip.getPath()).out;
		assertEquals(2, count(both, "FAR: "));
		assertEquals(2, count(both, "MRR: "));
		// Each zip entry loads as its own data file.
		assertEquals(2, DataStoreFactory.getInstance().loadDataFile(zip).getDataFileCount());
	}

	@Test
	void licenceResetterAndDeprecatedDumper() throws Exception {
		assertTrue(TestSupport.run(TempLicenseResetter.class).out.startsWith("Usage:"));
		TestSupport.run(TempLicenseResetter.class, "QuickEdit");
		// the child's Preferences, read from the file (this JVM does not reload a node another JVM changed)
		String stored = Files.readString(new File(TestSupport.HOME, "prefs/.java/.userPrefs/spry/model/util/license/prefs.xml").toPath());
		assertTrue(stored.contains("<entry key=\"QuickEdit\" value=\"\"/>"), stored);
		assertEquals(1, TestSupport.run(LoadedDataDumper.class).code);
		assertEquals(3, TestSupport.run(LoadedDataDumper.class, "--other").code);
		assertEquals(0, TestSupport.run(LoadedDataDumper.class, "--tablefile", "t.txt").code);
	}

	private static long count(String text, String prefix) {
		// Record headers start at the line start and fields are indented, so this counts records
		// only.
		return text.lines().filter(l -> l.startsWith(prefix)).count();
	}
}

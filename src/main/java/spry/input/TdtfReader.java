package spry.input;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.model.DataStore;
import spry.reader.stdf.FTR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Reads the "Tester Data Text" format written by {@link spry.output.TDTFStreamer} (sections Lot, TestInsertion,
 * Equipment, Bins, Tests, Wafer and PartResults, comma separated) and sends the STDF records it describes.
 */
public class TdtfReader implements DataFileReader {

	private static Logger logger = Logger.getLogger("spry.input");

	/** Fixed columns of a PartResults row before the test results. */
	private static final int FIXED_PART_COLUMNS = 10;

	/**
	 * Converts a TDTF file to STDF.
	 * 
	 * @param inp the TDTF file
	 * @param stdf the STDF file or the directory for it; null: <base name>.stdf beside the input
	 * @return the data file and store made, or null if the input could not be read
	 */
	public static Pair<DataFile, DataStore> createDataFromTdtf(File inp, File stdf) {
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";
		if (stdf == null) {
			stdf = new File(inp.getAbsoluteFile().getParentFile(), defaultName);
		} else if (stdf.isDirectory()) {
			stdf = new File(stdf, defaultName);
		}
		NewOptionsManager options = NewOptionsManager.getInstance();
		boolean originalSaveAll = options.optionIsTrue("Save All Test Info In Every Record");
		options.setOption("Save All Test Info In Every Record", Boolean.TRUE);
		try {
			DataFile df = new DataFile(stdf);
			TdtfReader reader = new TdtfReader();
			StdfDataStore dataStore = StdfDataStoreGenerator.prepareFromFile(df, reader);
			try (InputStream is = new FileInputStream(inp)) {
				reader.readFile(is, df);
			}
			dataStore.recreateSummaries(true);
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(stdf))) {
				dataStore.save(os, df);
			}
			return new Pair<>(df, dataStore);
		} catch (Exception e) {
			logger.warning("Could not convert " + inp + ": " + e.getMessage());
			return null;
		} finally {
			options.setOption("Save All Test Info In Every Record", originalSaveAll);
		}
	}

	/** A test of the Tests section. */
	private static class TestDef {
		long number;
		String name;
		String type = "Parametric";
		Float lowLimit;
		Float highLimit;
		short resScale;
		short lowScale;
		short highScale;
		String unit;
	}

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private RecordUser recordUser;
	private volatile boolean aborted;

	private int lineNumber;
	private String section;
	private MIR mir;
	private SDR sdr;
	private MRR mrr;
	private boolean lotStarted;
	private final List<Short> sites = Lists.newArrayList();
	private final List<DataRecord> bins = Lists.newArrayList();
	private final Map<String, TestDef> tests = Maps.newLinkedHashMap();
	private WRR wrr;
	/** Test of each result column of the current PartResults section, and its pin index (MPR) or -1. */
	private List<TestDef> columnTests;
	private List<Integer> columnPins;

	@Override
	public void addRecordUser(RecordUser user) {
		recordUser = user;
	}

	@Override
	public void abortReading() {
		aborted = true;
	}

	@Override
	public void readFile(InputStream is, DataFile file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		lineNumber = 0;
		String line;
		while (!aborted && (line = reader.readLine()) != null) {
			lineNumber++;
			if (line.trim().isEmpty()) {
				continue;
			}
			List<String> fields = split(line);
			try {
				readLine(fields);
			} catch (NumberFormatException | ParseException | IndexOutOfBoundsException e) {
				throw malformed(line + " (" + e.getMessage() + ")");
			}
		}
		if (lineNumber == 0) {
			throw malformed("empty file");
		}
		endLot();
		if (recordUser != null) {
			recordUser.finish();
		}
	}

	private IOException malformed(String what) {
		return new IOException("Malformed TDTF line " + lineNumber + ": " + what);
	}

	/** Splits a line at the commas outside double quotes and drops the quotes. */
	private List<String> split(String line) throws IOException {
		List<String> fields = Lists.newArrayList();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		if (quoted) {
			throw malformed("unbalanced quotes in " + line);
		}
		fields.add(sb.toString());
		return fields;
	}

	private void readLine(List<String> f) throws IOException, ParseException {
		String key = f.get(0);
		String value = f.size() > 1 ? f.get(1) : "";
		if (lineNumber == 1) {
			if (!key.equals("Format") || !value.equals("TDTF")) {
				throw malformed("not a TDTF file");
			}
			return;
		}
		if (key.equals("Section")) {
			startSection(value);
			return;
		}
		if (section == null) {
			if (key.equals("FormatVersion")) {
				return;
			}
			throw malformed("line outside a section");
		}
		switch (section) {
		case "Lot":
			readLotLine(key, value);
			break;
		case "TestInsertion":
			readInsertionLine(key, value);
			break;
		case "Equipment":
			readEquipmentLine(key, f.size() > 1 ? emptyToNull(f.get(1)) : null, f.size() > 2 ? emptyToNull(f.get(2)) : null);
			break;
		case "Bins":
			readBinLine(f);
			break;
		case "Tests":
			readTestLine(f);
			break;
		case "Wafer":
			if (key.equals("WaferId")) {
				wrr.setWafer_id(value);
				WIR wir = new WIR();
				wir.setHead_num((short) 1);
				wir.setSite_grp((short) 255);
				wir.setStart_t(mir.getStart_t());
				wir.setWafer_id(value);
				send(wir);
			} else if (key.equals("WaferText")) {
				wrr.setUsr_desc(value);
			}
			break;
		case "PartResults":
			readPartLine(f);
			break;
		default:
			break;
		}
	}

	private void startSection(String name) throws IOException {
		switch (name) {
		case "Lot":
			endLot();
			mir = new MIR();
			mrr = new MRR();
			sdr = new SDR();
			sites.clear();
			bins.clear();
			tests.clear();
			lotStarted = true;
			break;
		case "TestInsertion":
		case "Equipment":
		case "Bins":
			break;
		case "Tests":
		case "Wafer":
		case "PartResults":
			if (mir == null) {
				throw malformed("section " + name + " before section Lot");
			}
			sendLotHeader();
			if (name.equals("Wafer")) {
				endWafer();
				wrr = new WRR();
			}
			columnTests = null;
			break;
		default:
			throw malformed("unknown section " + name);
		}
		section = name;
	}

	private void readLotLine(String key, String value) {
		switch (key) {
		case "Lot":
			mir.setLot_id(value);
			break;
		case "ProductionStatus":
			mir.setMode_cod(value);
			break;
		case "PartFamily":
			mir.setFamly_id(value);
			break;
		default:
			break;
		}
	}

	private void readInsertionLine(String key, String value) throws ParseException {
		switch (key) {
		case "SubLot":
			mir.setSblot_id(value);
			break;
		case "Program":
			mir.setJob_nam(value);
			break;
		case "ProgramRevision":
			mir.setJob_rev(value);
			break;
		case "SetupTime":
			mir.setSetup_t(seconds(value));
			break;
		case "StartTime":
			mir.setStart_t(seconds(value));
			break;
		case "EndTime":
			mrr.setFinish_t(seconds(value));
			break;
		case "Operator":
			mir.setOper_nam(value);
			break;
		case "UserText":
			mir.setUser_txt(value);
			break;
		case "Temperature":
			mir.setTst_temp(value);
			break;
		case "MESPart":
			mir.setPart_typ(value);
			break;
		case "OSAT":
			mir.setFacil_id(value);
			break;
		default:
			break;
		}
	}

	private long seconds(String value) throws ParseException {
		return value.isEmpty() ? 0 : dateFormat.parse(value).getTime() / 1000;
	}

	private void readEquipmentLine(String key, String model, String id) {
		switch (key) {
		case "Tester":
			mir.setTstr_typ(model);
			mir.setNode_nam(id);
			break;
		case "ProbeCard":
			sdr.setCard_typ(model);
			sdr.setCard_id(id);
			break;
		case "Handler":
			sdr.setHand_typ(model);
			sdr.setHand_id(id);
			break;
		case "LoadBoard":
			sdr.setLoad_typ(model);
			sdr.setLoad_id(id);
			break;
		case "Dib":
			sdr.setDib_typ(model);
			sdr.setDib_id(id);
			break;
		case "Cable":
			sdr.setCabl_typ(model);
			sdr.setCabl_id(id);
			break;
		case "Contactor":
			sdr.setCont_typ(model);
			sdr.setCont_id(id);
			break;
		case "Laser":
			sdr.setLasr_typ(model);
			sdr.setLasr_id(id);
			break;
		default:
			break;
		}
	}

	/** BinType,Number,Name,PF,RelatedHardBin,TotalCount,Site<n>Count... */
	private void readBinLine(List<String> f) throws IOException {
		if (f.get(0).equals("BinType")) {
			for (String col : f.subList(6, f.size())) {
				sites.add(Short.parseShort(col.replace("Site", "").replace("Count", "")));
			}
			return;
		}
		int number = Integer.parseInt(f.get(1));
		String name = emptyToNull(f.get(2));
		String pf = f.get(3);
		long count = f.get(5).isEmpty() ? 0 : Long.parseLong(f.get(5));
		if (f.get(0).equals("HARD")) {
			HBR hbr = new HBR();
			hbr.setHead_num((short) 255);
			hbr.setHbin_num(number);
			hbr.setHbin_cnt(count);
			hbr.setHbin_pf(pf);
			hbr.setHbin_nam(name);
			bins.add(hbr);
		} else if (f.get(0).equals("SOFT")) {
			SBR sbr = new SBR();
			sbr.setHead_num((short) 255);
			sbr.setSbin_num(number);
			sbr.setSbin_cnt(count);
			sbr.setSbin_pf(pf);
			sbr.setSbin_nam(name);
			bins.add(sbr);
		} else {
			throw malformed("unknown bin type " + f.get(0));
		}
	}

	/** Number,Name,Type,LowLimit,HighLimit,ResultScale,LowLimitScale,HighLimitScale,Unit */
	private void readTestLine(List<String> f) {
		if (f.get(0).equals("Number")) {
			return;
		}
		TestDef t = new TestDef();
		t.number = Long.parseLong(f.get(0));
		t.name = emptyToNull(f.get(1));
		t.type = f.get(2);
		if (!t.type.equals("Functional")) {
			t.lowLimit = f.get(3).isEmpty() ? null : Float.valueOf(f.get(3));
			t.highLimit = f.get(4).isEmpty() ? null : Float.valueOf(f.get(4));
			t.resScale = Short.parseShort(f.get(5));
			t.lowScale = Short.parseShort(f.get(6));
			t.highScale = Short.parseShort(f.get(7));
			t.unit = f.size() > 8 ? emptyToNull(f.get(8)) : null;
		}
		tests.put(t.name == null ? Long.toString(t.number) : t.number + " " + t.name, t);
	}

	private void readPartLine(List<String> f) throws IOException {
		if (columnTests == null) {
			readPartHeader(f);
			return;
		}
		if (f.size() < FIXED_PART_COLUMNS) {
			throw malformed("a part needs " + FIXED_PART_COLUMNS + " fields: " + String.join(",", f));
		}
		short site = f.get(7).isEmpty() ? 1 : Short.parseShort(f.get(7));
		PIR pir = new PIR();
		pir.setHead_num((short) 1);
		pir.setSite_num(site);
		send(pir);

		int results = 0;
		boolean failed = false;
		for (int i = 0; i < columnTests.size(); i++) {
			String value = FIXED_PART_COLUMNS + i < f.size() ? f.get(FIXED_PART_COLUMNS + i) : "";
			TestDef t = columnTests.get(i);
			if (t.type.equals("MultipleParametric")) {
				// the pins of an MPR are adjacent columns
				int end = i;
				while (end + 1 < columnTests.size() && columnTests.get(end + 1) == t) {
					end++;
				}
				failed |= sendMpr(t, f, i, end, site);
				results++;
				i = end;
				continue;
			}
			if (value.isEmpty()) {
				continue;
			}
			results++;
			if (t.type.equals("Functional")) {
				FTR ftr = new FTR();
				ftr.setTest_num(t.number);
				ftr.setHead_num((short) 1);
				ftr.setSite_num(site);
				ftr.setTest_txt(t.name);
				ftr.setTestFailed(Float.parseFloat(value) == 0);
				failed |= ftr.isTestFailed();
				send(ftr);
			} else {
				PTR ptr = new PTR();
				ptr.setTest_num(t.number);
				ptr.setHead_num((short) 1);
				ptr.setSite_num(site);
				ptr.setTest_txt(t.name);
				ptr.setResult(Float.parseFloat(value));
				describe(ptr, t);
				ptr.setTestFailed(outOfLimits(t, ptr.getResult()));
				failed |= ptr.isTestFailed();
				send(ptr);
			}
		}

		PRR prr = new PRR();
		prr.setHead_num((short) 1);
		prr.setSite_num(site);
		prr.setPart_id(f.get(0));
		prr.setPart_txt(emptyToNull(f.get(1)));
		prr.setX_coord(f.get(2).isEmpty() ? Short.MIN_VALUE : Short.parseShort(f.get(2)));
		prr.setY_coord(f.get(3).isEmpty() ? Short.MIN_VALUE : Short.parseShort(f.get(3)));
		prr.setHard_bin(f.get(4).isEmpty() ? 65535 : Integer.parseInt(f.get(4)));
		prr.setSoft_bin(f.get(5).isEmpty() ? 65535 : Integer.parseInt(f.get(5)));
		prr.setTest_t(f.get(6).isEmpty() ? 0 : Long.parseLong(f.get(6)));
		prr.setNum_test(results);
		String pf = f.get(8);
		if (pf.isEmpty()) {
			prr.setPartFailed(failed);
		} else if (pf.equals("P") || pf.equals("F")) {
			prr.setPartFailed(pf.equals("F"));
		} else {
			throw malformed("pass/fail must be P or F: " + pf);
		}
		send(prr);
	}

	/** PartId,...,FirstFailedTest, then one column per test ("number name", an MPR per pin "... |Pin k=pin"). */
	private void readPartHeader(List<String> f) throws IOException {
		if (!f.get(0).equals("PartId") || f.size() < FIXED_PART_COLUMNS) {
			throw malformed("PartResults header expected");
		}
		columnTests = Lists.newArrayList();
		columnPins = Lists.newArrayList();
		for (String col : f.subList(FIXED_PART_COLUMNS, f.size())) {
			if (col.isEmpty()) {
				continue; // older TDTFStreamer files hold an empty column after FirstFailedTest
			}
			int pinAt = col.indexOf(" |Pin ");
			String key = pinAt < 0 ? col.trim() : col.substring(0, pinAt).trim();
			int pin = -1;
			if (pinAt >= 0) {
				String p = col.substring(pinAt + 6).split("=")[0].trim();
				pin = p.matches("\\d+") ? Integer.parseInt(p) : columnPins.size();
			}
			TestDef t = tests.get(key);
			if (t == null) {
				// a test the Tests section does not list: parametric, named from the column
				t = new TestDef();
				String[] numName = key.split(" ", 2);
				t.number = Long.parseLong(numName[0]);
				t.name = numName.length > 1 ? numName[1] : null;
				if (pin >= 0) {
					t.type = "MultipleParametric";
				}
				tests.put(key, t);
			}
			columnTests.add(t);
			columnPins.add(pin);
		}
	}

	private boolean sendMpr(TestDef t, List<String> f, int first, int last, short site) {
		int count = last - first + 1;
		float[] values = new float[count];
		int[] pins = new int[count];
		boolean failed = false;
		for (int i = 0; i < count; i++) {
			int col = FIXED_PART_COLUMNS + first + i;
			String value = col < f.size() ? f.get(col) : "";
			values[i] = value.isEmpty() ? Float.NaN : Float.parseFloat(value);
			pins[i] = columnPins.get(first + i);
			failed |= !value.isEmpty() && outOfLimits(t, values[i]);
		}
		MPR mpr = new MPR();
		mpr.setTest_num(t.number);
		mpr.setHead_num((short) 1);
		mpr.setSite_num(site);
		mpr.setTest_txt(t.name);
		mpr.setRtn_icnt(count);
		mpr.setRslt_cnt(count);
		mpr.setRtn_stat(new short[count]);
		mpr.setRtn_rslt(values);
		mpr.setRtn_indx(pins);
		mpr.setTestFailed(failed);
		mpr.setNoLowLimit(t.lowLimit == null);
		mpr.setNoHighLimit(t.highLimit == null);
		mpr.setLo_limit(t.lowLimit == null ? 0 : t.lowLimit);
		mpr.setHi_limit(t.highLimit == null ? 0 : t.highLimit);
		mpr.setRes_scal(t.resScale);
		mpr.setLlm_scal(t.lowScale);
		mpr.setHlm_scal(t.highScale);
		mpr.setUnits(t.unit);
		send(mpr);
		return failed;
	}

	private void describe(PTR ptr, TestDef t) {
		ptr.setOpt_flag((short) 0);
		ptr.setNoLowSpec(true);
		ptr.setNoHighSpec(true);
		ptr.setNoLowLimit(t.lowLimit == null);
		ptr.setNoHighLimit(t.highLimit == null);
		ptr.setLo_limit(t.lowLimit == null ? 0 : t.lowLimit);
		ptr.setHi_limit(t.highLimit == null ? 0 : t.highLimit);
		ptr.setRes_scal(t.resScale);
		ptr.setLlm_scal(t.lowScale);
		ptr.setHlm_scal(t.highScale);
		ptr.setUnits(t.unit);
	}

	private static boolean outOfLimits(TestDef t, float value) {
		return (t.lowLimit != null && value < t.lowLimit) || (t.highLimit != null && value > t.highLimit);
	}

	/** FAR, MIR and SDR, once per lot, before its first test, wafer or part. */
	private void sendLotHeader() {
		if (!lotStarted) {
			return;
		}
		lotStarted = false;
		addStdfHeader(recordUser);
		send(mir);
		sdr.setHead_num((short) 1);
		sdr.setSite_grp((short) 1);
		short[] siteNums = new short[sites.isEmpty() ? 1 : sites.size()];
		siteNums[0] = 1;
		for (int i = 0; i < sites.size(); i++) {
			siteNums[i] = sites.get(i);
		}
		sdr.setSite_cnt((short) siteNums.length);
		sdr.setSite_num(siteNums);
		send(sdr);
	}

	private void endWafer() {
		if (wrr != null) {
			wrr.setHead_num((short) 1);
			wrr.setSite_grp((short) 255);
			wrr.setFinish_t(mrr.getFinish_t() == 0 ? mir.getStart_t() : mrr.getFinish_t());
			send(wrr);
			wrr = null;
		}
	}

	/** Ends the current lot: WRR of the open wafer, the lot's bins (HBR/SBR) and the MRR. */
	private void endLot() {
		if (mir == null) {
			return;
		}
		sendLotHeader();
		endWafer();
		for (DataRecord bin : bins) {
			send(bin);
		}
		if (mrr.getFinish_t() == 0) {
			mrr.setFinish_t(mir.getStart_t());
		}
		send(mrr);
		mir = null;
	}

	private void send(DataRecord record) {
		if (recordUser != null) {
			recordUser.processRecord(record, -1L);
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}

/*
 * Builds a synthetic STDF record stream and can write it to a file. makeHeader inserts FAR, MIR
 * and one SDR per head, then a WIR for wafer sort or an RDR otherwise. makePart and makeOnePart
 * build the per-part PIR/PRR data, and makeTrailingRecords adds the WRR, bin records and merged
 * summaries. Every record goes through insertRecord, which numbers it and appends it to the shared
 * dataStore, so header, parts and trailer must be produced in that order. The lot, wafer,
 * insertion, bins, head/site map and static Random have to be set up before any of these run.
 * getSaver then serialises stored records one by one into an output stream.
 */
package spry.reader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.ParametricTest;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.StdfDataStoreMerger;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.SimplePartInsertion;

public class AbstractStdfCreator {
	/**
	 * Shared by every instance and read by randomString, addMir and makePart, so it must be
	 * assigned before any random data is generated; the same seed with the same call sequence
	 * gives the same output.
	 */
	public static Random r;
	/**
	 * Cache filled by getEquipmentValue on a miss, so a given equipment name keeps one random
	 * value across all SDRs and the MIR tester type.
	 */
	protected Map<String, String> equipment = new HashMap<String, String>();
	private Logger logger = Logger.getLogger("spry.reader");

	protected RecordBasedDataStore dataStore;
	protected DataFile dataFile;

	protected boolean waferSort = false;
	protected boolean useRandomData = true;

	protected Lot lot = null;
	protected Wafer sl = null;

	protected Program program = null;
	protected StdfLotInsertion li = null;
	protected Date startTime = null;

	protected ArrayList<SoftBin> softBins = new ArrayList<>();
	protected ArrayList<HardBin> hardBins = new ArrayList<>();
	protected Collection<ParametricTest> paramTests = new ArrayList<ParametricTest>();

	/**
	 * Running record number; insertRecord pre-increments it, so the first record inserted is
	 * numbered 1.
	 */
	protected int records = 0;

	protected int partCount;

	/**
	 * writeWaferResult and writeWaferInfo take whichever head this map iterates first as the
	 * wafer's head.
	 */
	protected Map<Short, List<TesterHeadSite>> headSitesPerHead = new HashMap<Short, List<TesterHeadSite>>();

	protected String inputString = null;
	protected int headCount;
	protected int siteCount;
	File outputDir = null;
	/**
	 * Filled with push, so the last head/site created by makeHeadSites sits at the front;
	 * makeOnePart rotates through it.
	 */
	protected Deque<TesterHeadSite> headSiteQueue = new ArrayDeque<TesterHeadSite>();


	/**
	 * Inserts the WRR into the store before the bin records so that makeSummaries, which merges
	 * the store, sees it. If the last summary is an MRR without a finish time, the insertion's
	 * finish time is copied in as seconds, e.g. 5000 ms becomes 5.
	 */
	protected List<DataRecord> makeTrailingRecords() throws IOException {
		WRR wrr = null;
		if (waferSort) {
			wrr = writeWaferResult();
		}
		writePreliminaryBinRecords();
		List<DataRecord> summaries = makeSummaries();
		if (wrr != null) {
			summaries.add(0, wrr); // the store holds it, so the summaries make none
		}
		if (!summaries.isEmpty()) {
			DataRecord last = summaries.get(summaries.size() - 1);
			if (last instanceof MRR) {
				MRR mrr = (MRR) summaries.get(summaries.size() - 1);
				if (mrr != null && mrr.getFinish_t() == 0
						&& li.getFinishTime() != null) {
					mrr.setFinish_t(li.getFinishTime().getTime() / 1000);
				}
			}
		}
		return summaries;

	}

	/**
	 * The finish time is set 10 seconds before the insertion's finish, or before now when none is
	 * known. This pairs with the WIR start being 10 seconds after the start time.
	 */
	protected WRR writeWaferResult() {
		WRR wrr = new WRR();
		wrr.setWafer_id(sl.getId());
		// Takes only the first key; with no heads, head_num keeps the WRR's default.
		for (Short head : headSitesPerHead.keySet()) {
			wrr.setHead_num(head);
			break;
		}
		wrr.setSite_grp((short) 255);
		wrr.setPart_cnt(li.getPartResultCount());
		Date finishTime = li.getFinishTime();
		if (finishTime == null) {
			finishTime = new Date();
		}
		wrr.setFinish_t((finishTime.getTime() / 1000) - 10);
		insertRecord(wrr);
		return wrr;
	}

	/**
	 * Writes one SBR and HBR per known bin with head and site 255, the STDF marker for counts over
	 * all heads and sites. Pass/fail comes from each bin's isPassing.
	 */
	protected void writePreliminaryBinRecords() {
		for (SoftBin sbin : softBins) {
			SBR sbr = new SBR();
			sbr.setBin(sbin);
			sbr.setHead_num((short) 255);
			sbr.setSite_num((short) 255);
			sbr.setSbin_num(sbin.getNumber());
			sbr.setSbin_nam(sbin.getName());
			sbr.setSbin_pf(sbin.isPassing() ? "P" : "F");
			insertRecord(sbr);
		}
		for (HardBin hbin : hardBins) {
			HBR hbr = new HBR();
			hbr.setBin(hbin);
			hbr.setHead_num((short) 255);
			hbr.setSite_num((short) 255);
			hbr.setHbin_num(hbin.getNumber());
			hbr.setHbin_nam(hbin.getName());
			hbr.setHbin_pf(hbin.isPassing() ? "P" : "F");
			insertRecord(hbr);
		}
	}

	/**
	 * Always appends at the current end of the store, so record order is exactly the order of the
	 * calls.
	 */
	public void insertRecord(DataRecord record) {
		record.setRecordNumber(++records);
		record.setSourceFile(dataFile);
		dataStore.insertRecord(record, dataStore.getRecordCount());
	}

	/**
	 * Byte order follows the stored FAR: cpu_type 2 gives little-endian, and any other value gives
	 * big-endian. With no FAR the ByteBuffer keeps its big-endian default. The returned consumer
	 * reuses one 33000-byte buffer for every record, so it must not be shared between threads. A
	 * NullPointerException is reported and that record skipped, while an IOException is rethrown
	 * unchecked and stops a stream's forEach.
	 */
	protected Consumer<DataRecord> getSaver(OutputStream os) {
		SaveInfo saveInfo = new SaveInfo();
		saveInfo.setSaveAllInfo(NewOptionsManager.getInstance()
				.optionIsTrue("Save All Test Info In Every Record"));
		byte[] rawBuffer = new byte[33000];
		ByteBuffer buffer = ByteBuffer.wrap(rawBuffer);
		FAR far = (FAR) dataStore.getRecordByType((byte) 32, 0);
		if (far != null) {
			short cpuType = far.getCpu_type();
			if (cpuType == 2) {
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				buffer.order(ByteOrder.BIG_ENDIAN);
			}
		}
		return record -> {
			try {
				printRecord(record, buffer, saveInfo, rawBuffer, os);
			} catch (NullPointerException n) {
				ExceptionHandlerManager.getInstance().handleException(n);
				n.printStackTrace();
			} catch (IOException io) {
				io.printStackTrace();
				throw new UncheckedIOException(io);
			}
		};

	}

	/**
	 * Writes a two-byte placeholder, lets the record write itself after it, then patches the
	 * length at offset 0. The length excludes the first four bytes: a buffer ending at position 24
	 * gets 20. Null records are skipped silently.
	 */
	protected void printRecord(DataRecord record, ByteBuffer buffer,
			SaveInfo saveInfo, byte[] rawBuffer, OutputStream os)
			throws IOException {
		if (record != null) {
			buffer.clear();
			buffer.putShort((short) 0); // clear out record size
			Buffer b = buffer;
			record.writeRecord(saveInfo, buffer);
			buffer.putShort(0, (short) (b.position() - 4)); // record
															// size
			os.write(rawBuffer, 0, b.position());
		}
	}

	/**
	 * The name is lot id, wafer id and optional input string joined by underscores, with slashes
	 * and backslashes replaced. For example, lot "A/1", wafer "W2" and input "x\y" give
	 * "A_1_W2_x_y.stdf". Without an input string, File.createTempFile creates a file in the
	 * default temp directory, and only its unique name is reused under outputDir.
	 */
	protected void makeOutputFile() throws IOException {
		StringBuffer name = new StringBuffer();
		name.append(lot.getLotid()).append("_").append(sl.getId()).append("_");
		name = new StringBuffer(name.toString().replaceAll("[/\\\\]", "_"));
		if (outputDir == null) {
			outputDir = new File(System.getProperty("java.io.tmpdir"));
		}
		if (inputString == null) {
			File tf = File.createTempFile(name.toString(), ".stdf");
			setOutputFile(new File(outputDir, tf.getName()));
		} else {
			name.append(inputString.replaceAll("[/\\\\]", "_"));
			name.append(".stdf");
			setOutputFile(new File(outputDir, name.toString()));
		}
		// dataFile was just replaced by setOutputFile, so this prints the new output file's name.
		System.out.println(dataFile.getSourceFile().getName());
	}

	public File getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Records inserted after this call get the new DataFile as their source file.
	 */
	public void setOutputFile(File file) {
		dataFile = new DataFile(file);
		System.out.println("Use output file " + file.getAbsolutePath());
	}

	public DataFile getDataFile() {
		return dataFile;
	}

	protected void makeHeader() throws IOException {
		addFar();
		addMir(useRandomData);
		writeSdrs(useRandomData);
		if (waferSort) {
			writeWaferInfo();
		} else {
			writeRdr();
		}
	}

	/**
	 * Lists the retested hard bins in hardBins order; e.g. bins 5 and 7 retested give num_bins 2
	 * and rtst_bin [5, 7]. With none, an empty array is set rather than null.
	 */
	private void writeRdr() {
		RDR rdr = new RDR();
		List<HardBin> retestedHb = hardBins.stream()
				.filter(hb -> hb.isRetested()).collect(Collectors.toList());
		if (retestedHb.isEmpty()) {
			rdr.setNum_bins(0);
			rdr.setRtst_bin(new int[0]);
		} else {

			rdr.setNum_bins(retestedHb.size());
			int[] bins = new int[rdr.getNum_bins()];
			for (int i = 0; i < bins.length; i++) {
				bins[i] = retestedHb.get(i).getNumber();
			}
			rdr.setRtst_bin(bins);
		}
		insertRecord(rdr);
	}

	private void writeWaferInfo() {
		WIR wir = new WIR();
		wir.setWafer_id(sl.getId());
		Date startTime = li.getStartTime();
		if (startTime == null) {
			startTime = new Date();
		}
		// Ten seconds after the start, or after now when the insertion has no start time.
		wir.setStart_t((startTime.getTime() / 1000) + 10);
		for (Short head : headSitesPerHead.keySet()) {
			wir.setHead_num(head);
			wir.setSite_grp((short) 255);
			break;
		}
		insertRecord(wir);
	}

	public void setWaferSort(boolean b) {
		waferSort = b;
	}

	public void setProgram(Program value) {
		program = value;
	}

	public void addTest(ParametricTest pt) {
		paramTests.add(pt);

	}

	protected void addFar() {
		FAR far = new FAR();
		far.setCpu_type((short) 1);
		far.setStdf_ver((short) 4);
		insertRecord(far);
	}

	/**
	 * Copies what the insertion knows, converting start time to seconds for both setup_t and
	 * start_t. With random data, missing fields are filled, but job_rev becomes a number 0–99 and
	 * rtst_cod becomes "N" even when the insertion supplied them. tst_temp ranges from -25 to 114.
	 */
	protected void addMir(boolean useRandomData) {
		MIR mir = new MIR();
		mir.setLot_id(lot.getLotid());
		mir.setSblot_id(sl.getId());
		mir.setJob_nam(li.getProgram().getName());
		mir.setJob_rev(li.getProgram().getRevision());
		mir.setPart_typ(li.getPartType());
		if (li.getStartTime() != null) {
			mir.setSetup_t(li.getStartTime().getTime() / 1000);
			mir.setStart_t(li.getStartTime().getTime() / 1000);
		}
		if (li.getTesterNode() != null) {
			mir.setNode_nam(li.getTesterNode().getIdentifier());
		}
		if (li.getOperator() != null) {
			mir.setOper_nam(li.getOperator());
		}
		mir.setProc_id(li.getProcess());
		mir.setFacil_id(li.getFoundry());
		mir.setPkg_typ(li.getPackage());
		mir.setTstr_typ(li.getTesterType());
		mir.setUser_txt(li.getUserComment());
		mir.setTest_cod(li.getTestCode());
		mir.setRtst_cod(li.getRetestCode());
		if (useRandomData) {
			mir.setDsgn_rev(randomString(1, 13));
			if (mir.getPkg_typ() == null) {
				mir.setPkg_typ(randomString(1, 9));
			}
			if (mir.getFacil_id() == null) {
				mir.setFacil_id(randomString(2, 10));
			}
			mir.setFlow_id(randomString(2, 10));
			if (li.getTesterType() == null) {
				mir.setTstr_typ(randomString(3, 10));
			}
			mir.setExec_ver(randomString(1, 5));
			if (mir.getTest_cod() == null) {
				mir.setTest_cod(randomString(2, 5));
			}
			mir.setTst_temp(Integer.valueOf(r.nextInt(140) - 25).toString());
			mir.setAux_file(randomString(10, 50));
			mir.setBurn_tim(r.nextInt(500));
			mir.setCmod_cod(randomString(2, 4));
			mir.setDate_cod(Integer.valueOf(r.nextInt(100)).toString());
			mir.setEng_id(randomString(5, 10));
			mir.setExec_typ(randomString(3, 6));
			mir.setFamly_id(randomString(5, 7));
			mir.setFloor_id(randomString(3, 7));
			mir.setJob_rev(Integer.valueOf(r.nextInt(100)).toString());
			mir.setMode_cod(randomString(0, 1));
			mir.setOper_frq(randomString(2, 4));
			if (mir.getOper_nam() == null) {
				mir.setOper_nam(randomString(0, 10));
			}
			if (mir.getProc_id() == null) {
				mir.setProc_id(randomString(3, 10));
			}
			mir.setProt_cod(randomString(0, 1));
			mir.setRom_cod(randomString(2, 10));
			mir.setRtst_cod("N");
			mir.setSerl_num(randomString(5, 15));
			mir.setSetup_id(randomString(5, 15));
			mir.setSpec_nam(randomString(5, 15));
			mir.setSpec_ver(randomString(1, 5));
			mir.setStat_num((short) 97);
			mir.setSupr_nam(randomString(0, 10));
			// Replaces the random tester type set above with the cached "tstr_typ" equipment
			// value, so repeated MIRs from one creator agree.
			if (li.getTesterType() == null) {
				mir.setTstr_typ(getEquipmentValue("tstr_typ", true));
			}
			if (mir.getUser_txt() == null) {
				mir.setUser_txt(randomString(0, 30));
			}
		}
		insertRecord(mir);
	}

	/**
	 * Writes one SDR per head, using the head number as its site group and listing site numbers in
	 * list order. Without random data, equipment ids missing from the cache stay null.
	 */
	private void writeSdrs(boolean useRandomData) {
		for (Short head : headSitesPerHead.keySet()) {
			List<TesterHeadSite> headSites = headSitesPerHead.get(head);
			SDR sdr = new SDR();
			sdr.setHead_num(head);
			sdr.setSite_cnt((short) headSites.size());
			sdr.setSite_grp(head);
			short[] sites = new short[headSites.size()];
			for (int s = 0; s < sites.length; s++) {
				sites[s] = headSites.get(s).getSiteNumber().shortValue();
			}
			sdr.setSite_num(sites);
			sdr.setCabl_id(getEquipmentValue("cabl_id", useRandomData));
			sdr.setCard_id(getEquipmentValue("card_id", useRandomData));
			sdr.setCont_id(getEquipmentValue("cont_id", useRandomData));
			sdr.setDib_id(getEquipmentValue("dib_id", useRandomData));
			sdr.setExtr_id(getEquipmentValue("extr_id", useRandomData));
			sdr.setHand_id(getEquipmentValue("hand_id", useRandomData));
			sdr.setLasr_id(getEquipmentValue("lasr_id", useRandomData));
			sdr.setLoad_id(getEquipmentValue("load_id", useRandomData));
			insertRecord(sdr);
		}

	}

	/**
	 * dataStore must be a StdfDataStore, otherwise the cast throws ClassCastException.
	 */
	protected List<DataRecord> makeSummaries() {
		StdfDataStoreMerger merger = new StdfDataStoreMerger(
				(StdfDataStore) dataStore);
		return merger.createSummaries(true);

	}

	public String getEquipmentValue(String name, boolean useRandomData) {
		String value = equipment.get(name);
		if (value == null && useRandomData) {
			value = AbstractStdfCreator.randomString(5, 15);
			equipment.put(name, value);
		}
		return value;
	}

	/**
	 * The length drawn is min plus nextInt(max - min), then the loop runs length + 1 times, so the
	 * result has min+1 to max characters. For example, randomString(0, 1) always gives one
	 * character, and max <= min gives exactly min+1. Only the pool's first 62 characters can be
	 * drawn.
	 */
	public static String randomString(int minLength, int maxLength) {
		String str = new String(
				"QAaFile 0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
		StringBuffer sb = new StringBuffer();
		int te = 0;
		int length = minLength
				+ (maxLength > minLength ? r.nextInt(maxLength - minLength)
						: 0);
		for (int i = 0; i <= length; i++) {
			te = r.nextInt(62);
			sb.append(str.charAt(te));
		}
		return sb.toString();
	}

	/**
	 * Null arguments keep the earlier counts. Heads and sites are numbered from 1; e.g. 2 heads of
	 * 2 sites map head 1 and head 2 to sites [1, 2]. The queue then starts with
	 * (2,2),(2,1),(1,2),(1,1). Repeated calls replace map entries but keep adding to the queue.
	 */
	public void makeHeadSites(Integer hc, Integer sc) {
		if (hc != null) {
			headCount = hc;
		}
		if (sc != null) {
			siteCount = sc;
		}
		for (short h = 1; h <= headCount; h++) {
			List<TesterHeadSite> sites = new LinkedList<TesterHeadSite>();
			for (int site = 1; site <= siteCount; site++) {
				TesterHeadSite th = new TesterHeadSite(h, site);
				sites.add(th);
				headSiteQueue.push(th);
			}
			headSitesPerHead.put(h, sites);
		}
	}

	/**
	 * start is inclusive and end exclusive, and end -1 means up to the store's current record
	 * count.
	 */
	protected void saveRecordRange(Consumer<DataRecord> saver, int start,
			int end, StdfDataStore ds) {
		if (end == -1) {
			end = ds.getRecordCount();
		}
		for (int i = start; i < end; i++) {
			saver.accept(ds.getRecord(i));
		}

	}

	/**
	 * Missing head or site numbers default to 1 and are written back to the part. Without a
	 * head/site, the PIR and PRR keep their defaults. A part lacking either bin gets the first
	 * soft and hard bins. With random data it has a 25% chance (f > .75) of a random soft bin plus
	 * that bin's related hard bin, else a random hard bin.
	 */
	protected Pair<PIR, PRR> makePart(SimplePartInsertion p) {
		PIR pir = new PIR();
		PRR prr = new PRR();
		if (p.getHeadSite() != null) {
			if (p.getHeadSite().getHeadNumber() != null) {
				pir.setHead_num(p.getHeadSite().getHeadNumber().shortValue());
				prr.setHead_num(p.getHeadSite().getHeadNumber().shortValue());
			} else {
				pir.setHead_num((short) 1);
				prr.setHead_num((short) 1);
				p.setHead_num((short) 1);
			}
			if (p.getHeadSite().getSiteNumber() != null) {
				pir.setSite_num(p.getHeadSite().getSiteNumber().shortValue());
				prr.setSite_num(p.getHeadSite().getSiteNumber().shortValue());
			} else {
				pir.setSite_num((short) 1);
				prr.setSite_num((short) 1);
				p.setSite_num((short) 1);

			}
		}
		prr.setId(p.getId());
		prr.setPart_id(p.getId());
		prr.setX_coord(p.getXLocation());
		prr.setY_coord(p.getYLocation());
		prr.setTest_t(p.getTestTime());
		prr.setPart_txt(p.getDescription());
		prr.setPartFailed(p.isPartFailed());
		if (p.getHardwareBin() != null && p.getSoftwareBin() != null) {
			prr.setHardwareBin(p.getHardwareBin());
			prr.setHard_bin(p.getHardwareBin().getNumber());
			prr.setSoftwareBin(p.getSoftwareBin());
			prr.setSoft_bin(p.getSoftwareBin().getNumber());
		} else {
			HardBin hBin = null;
			SoftBin sBin = null;
			if (!hardBins.isEmpty()) {
				hBin = hardBins.get(0);
			}
			if (!softBins.isEmpty()) {
				sBin = softBins.get(0);
			}
			if (useRandomData) {
				float f = r.nextFloat();
				if (f > .75) {
					if (!softBins.isEmpty()) {
						sBin = softBins.get(r.nextInt(softBins.size()));
					}
					if (sBin != null && sBin.getRelatedHardBin() != null) {
						hBin = sBin.getRelatedHardBin();
					} else {
						if (!hardBins.isEmpty()) {
							hBin = hardBins.get(r.nextInt(hardBins.size()));
						}
					}
				}
			}
			if (sBin != null) {
				prr.setSoftwareBin(sBin);
				prr.setSoft_bin(sBin.getNumber());
			}
			if (hBin != null) {
				prr.setHardwareBin(hBin);
				prr.setHard_bin(hBin.getNumber());
			}

		}
		// Overrides the flag copied from the part: failure now follows only the chosen hard bin,
		// and no hard bin means not failed.
		prr.setPartFailed(
				prr.getHardwareBin() != null && !prr.getHardwareBin().isPassing());
		prr.setRetestedPartByPartid(false);
		prr.setRetestedPartByXY(false);
		prr.setAbnormalTestingEnd(false);
		return new Pair<PIR, PRR>(pir, prr);
	}

	/**
	 * The li and sl parameters shadow the fields of the same names. The head and site arguments
	 * are used only when no head/site queue exists. Otherwise parts cycle through the queue, so
	 * with four head/sites the fifth part reuses the first. The index is partId cast to short, so
	 * 40000 becomes -25536. The part is added to the given insertion's results.
	 */
	public SimplePartInsertion makeOnePart(short x, short y, int partId,
			LotInsertion li, Wafer sl, Short head, Short site) {
		SimplePartInsertion p = new SimplePartInsertion();
		p.setXLocation(x);
		p.setYLocation(y);
		if (sl.getIsWaferData()) {
			p.setWafer(sl);
		}
		p.setId(Integer.toString(partId));
		if (!headSiteQueue.isEmpty()) {
			// rotate through the head/site combinations
			TesterHeadSite th = headSiteQueue.removeFirst();
			headSiteQueue.add(th);
			p.setHeadSite(th);
		} else {
			p.setHead_num(head);
			p.setSite_num(site);
		}
		p.setIndex((short) partId);
		p.setId(Integer.toString(partId));
		p.setDescription("PHYSICAL PART MARKING=PHYSICAL PART MARKING=ERROR");
		li.addPartResult(p);
		return p;
	}

}

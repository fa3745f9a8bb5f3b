/*
 * Keeps running totals for the parts of one head and site as addPartInsertion is called. The
 * totals are the counts of parts, retests, aborts and good parts, plus a count, name and pass/fail
 * flag for each hardware and software bin number. getPcr, getHardBinSummaries and
 * getSoftBinSummaries build new records from the totals so far on every call, so they can be
 * called at any point. Bins are held in TreeMaps, so the summaries come out in ascending bin
 * number.
 */
package spry.stdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.PartInsertion;
import spry.reader.stdf.HBR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SBR;
import spry.util.NewOptionsManager;

/**
 * Counts parts of one head/site (255/255 for all sites) and makes the PCR, HBRs and SBRs for them.
 */
public class HeadSiteRunningSummary {

	/** STDF value of a count that is not known. */
	private static final long MISSING_COUNT = 4294967295L;

	/**
	 * Both stay 255 when the head/site is null or the default one, or when its own number is null.
	 */
	private short headNum = 255;
	private short siteNum = 255;
	private LotInsertion lot;

	private long partCount = 0;
	private long retestCount = 0;
	private long abortCount = 0;
	private long goodCount = 0;

	private Map<Integer, BinCount> hardBins = new TreeMap<>();
	private Map<Integer, BinCount> softBins = new TreeMap<>();

	private static class BinCount {
		long count = 0;
		boolean passing = false;
		/**
		 * passKnown tells "fail" apart from "not known", and passFail prints a space when it is
		 * false.
		 */
		boolean passKnown = false;
		String name = null;
	}

	/**
	 * @param headSite the head/site summarised; the default head/site or 255/255 for all sites
	 * @param lot the lot whose bin list gives bin names and pass/fail (may be null)
	 */
	public HeadSiteRunningSummary(TesterHeadSite headSite, LotInsertion lot) {
		this.lot = lot;
		if (headSite != null && headSite != TesterHeadSite.defaultHeadSite) {
			if (headSite.getHeadNumber() != null) {
				headNum = headSite.getHeadNumber().shortValue();
			}
			if (headSite.getSiteNumber() != null) {
				siteNum = headSite.getSiteNumber().shortValue();
			}
		}
	}

	public void addPartInsertion(PartInsertion part) {
		// Superseded parts are counted only when that option is on; null parts are always ignored.
		if (part == null || (part.isSuperseded()
				&& !NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts"))) {
			return;
		}
		partCount++;
		if (part.isRetestedPart()) {
			retestCount++;
		}
		if (part.isPartTestingAborted()) {
			abortCount++;
		}
		// A part flagged failed-invalid never counts as good, even when isPartFailed is false; the
		// flag comes from a PRR or an AbstractPartInsertion and is otherwise false.
		boolean failedInvalid = part instanceof PRR ? ((PRR) part).isPartFailedInvalid()
			: part instanceof AbstractPartInsertion && ((AbstractPartInsertion) part).isFailedInvalid();
		boolean passed = !failedInvalid && !part.isPartFailed();
		if (passed) {
			goodCount++;
		}

		// The bin number comes from the part's Bin object, otherwise from a PRR's raw bin field;
		// with neither, no hardware bin is counted.
		Integer hardNum = part.getHardwareBin() != null ? part.getHardwareBin().getNumber()
			: part instanceof PRR ? Integer.valueOf(((PRR) part).getHard_bin()) : null;
		if (hardNum != null) {
			Bin<?> bin = part.getHardwareBin();
			// When the part has no Bin object, the lot's bin list is looked up by number, so the
			// summary can still carry a name and pass flag.
			if (bin == null && lot != null && lot.getProgram() != null && lot.getProgram().getBinList() != null) {
				bin = lot.getProgram().getBinList().getHardwareBin(hardNum, false);
			}
			count(hardBins, hardNum, bin, passed, failedInvalid);
		}
		Integer softNum = part.getSoftwareBin() != null ? part.getSoftwareBin().getNumber()
			: part instanceof PRR ? Integer.valueOf(((PRR) part).getSoft_bin()) : null;
		if (softNum != null) {
			Bin<?> bin = part.getSoftwareBin();
			if (bin == null && lot != null && lot.getProgram() != null && lot.getProgram().getBinList() != null) {
				bin = lot.getProgram().getBinList().getSoftwareBin(softNum, false);
			}
			count(softBins, softNum, bin, passed, failedInvalid);
		}
	}

	private static void count(Map<Integer, BinCount> bins, Integer number, Bin<?> bin, boolean passed, boolean failedInvalid) {
		// A bin with a Bin object takes its name and pass flag from it; otherwise the part's own
		// outcome sets the flag, unless the part failed invalid. Later parts overwrite earlier
		// ones, so bin 5 with a passing part and then a failing one, both without Bin objects,
		// ends as F.
		BinCount bc = bins.computeIfAbsent(number, n -> new BinCount());
		bc.count++;
		if (bin != null) {
			bc.name = bin.getName();
			bc.passing = bin.isPassing();
			bc.passKnown = true;
		} else if (!failedInvalid) {
			bc.passing = passed;
			bc.passKnown = true;
		}
	}

	public PCR getPcr() {
		PCR pcr = new PCR();
		pcr.setHead_num(headNum);
		pcr.setSite_num(siteNum);
		pcr.setPart_cnt(partCount);
		pcr.setRtst_cnt(retestCount);
		pcr.setAbrt_cnt(abortCount);
		pcr.setGood_cnt(goodCount);
		// Functional failures are not tracked, so this field gets the missing value 4294967295
		// (2^32 - 1).
		pcr.setFunc_cnt(MISSING_COUNT);
		return pcr;
	}

	public Collection<HBR> getHardBinSummaries() {
		// Walks the TreeMap in ascending bin number and makes new HBR objects from the current
		// totals on each call.
		List<HBR> list = new ArrayList<>(hardBins.size());
		for (Map.Entry<Integer, BinCount> e : hardBins.entrySet()) {
			HBR hbr = new HBR();
			hbr.setHead_num(headNum);
			hbr.setSite_num(siteNum);
			hbr.setHbin_num(e.getKey());
			hbr.setHbin_cnt(e.getValue().count);
			hbr.setHbin_pf(passFail(e.getValue()));
			hbr.setHbin_nam(e.getValue().name);
			list.add(hbr);
		}
		return list;
	}

	public Collection<SBR> getSoftBinSummaries() {
		List<SBR> list = new ArrayList<>(softBins.size());
		for (Map.Entry<Integer, BinCount> e : softBins.entrySet()) {
			SBR sbr = new SBR();
			sbr.setHead_num(headNum);
			sbr.setSite_num(siteNum);
			sbr.setSbin_num(e.getKey());
			sbr.setSbin_cnt(e.getValue().count);
			sbr.setSbin_pf(passFail(e.getValue()));
			sbr.setSbin_nam(e.getValue().name);
			list.add(sbr);
		}
		return list;
	}

	private static String passFail(BinCount bc) {
		if (!bc.passKnown) {
			// A bin that has only seen failed-invalid parts, none with a Bin object, has no known
			// pass/fail and gets a space.
			return " ";
		}
		return bc.passing ? "P" : "F";
	}
}

/*
 * Converts an STDF data file into a comma-delimited text report built from `$$...$$` labelled
 * records. The constructor sets transient options in the shared NewOptionsManager and registers
 * one header writer per fixed `$$LABEL$$` line. convert then loads the store, checks for wafer and
 * RDR records to add more header writers, and writes the header lines, bin summaries and test info
 * records. After those come the column header rows, the two spec limit lines and one data line per
 * row of a PartTestMatrix. The map filled by writeTest, together with the stringTests set, decides
 * which matrix tests get a column and how each is labelled, while waferSeen picks the wafer or
 * final-test column layout. main parses the command line, runs one conversion and exits with a
 * status code.
 */
package spry.ext.psemi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.Pin;
import spry.model.Test;
import spry.model.equipment.TestSiteGroup;
import spry.model.part.PartInsertion;
import spry.model.tables.PartTestMatrix;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.FTRResult;
import spry.stdf.converter.DataFileConverter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;
import spry.util.TooManyErrorsException;
import spry.util.VersionFile;

public class DcConverter {
    /**
     * Result type labels written in the test info records and in the $$RESULT_TYPE$$ row; a test
     * is STRING only when its use name matches one of stringPatterns.
     */
    private static final String REAL = "REAL";
    private static final String STRING = "STRING";
    /**
     * Written in place of any software bin number above Short.MAX_VALUE, so 40000 becomes 22222
     * while 32767 is kept as is.
     */
    private static final int BAD_BIN_REPLACEMENT = 22222;
    /**
     * Header line writers run in insertion order at the start of convert: first the fixed ones
     * added by the constructor, then the wafer, RDR and SDR ones that convert appends once it has
     * inspected the file.
     */
    private List<BiConsumer<BufferedWriter,StdfDataStore>> headers = Lists.newArrayList();
    /**
     * These SimpleDateFormat instances use the JVM default time zone and are shared by every
     * header lambda, so dates and times are rendered in local time.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private DateFormat combinedDateTimeFormat = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");
    /**
     * Both patterns print at least one integer digit and drop trailing zeros in the fraction, so
     * 3.0f prints as "3" and 2.5f as "2.5"; oldFormat allows up to 15 fraction digits and
     * newFormat up to 20.
     */
    private static final DecimalFormat oldFormat = new DecimalFormat("#############0.###############");
    private static final DecimalFormat newFormat = new DecimalFormat("#############0.####################");
    /**
     * Pattern used by formatFloat for every result and limit; main switches it to newFormat when
     * the first argument is -longdecimal.
     */
    private DecimalFormat decFormat = oldFormat;
    /**
     * Case-insensitive regular expressions read from the test template file; each one is matched
     * against the whole use name of a test.
     */
    private List<Pattern> stringPatterns = Lists.newArrayList();
    /**
     * Tests that writeTest labelled STRING; writeResultTypeHeader reads this set later, so
     * writeTest must run for every test before that row is written.
     */
    private Set<Test> stringTests = Sets.newHashSet();
    /**
     * Optional third positional argument from main; while it stays null, no string patterns are
     * loaded and every test is REAL.
     */
    private File testTemplatesFile = null;
    private BigInteger key = new BigInteger("000000000000000"); // Default license key
    /**
     * Set by determineIsWafer and never reset to false; it selects the extra wafer headers, the
     * six condition columns and the y/x-based serial.
     */
    private boolean waferSeen = false;
    /**
     * Set when a record of the type getRdrValue reads as RDR is present; it adds the $$RDR_...$$
     * header lines.
     */
    private boolean rdrSeen = false;

    /**
     * Count of blank cells placed after the row label in the format rows, matching the condition
     * columns of $$FORMAT$$: six for wafer data (SERIAL through COND=MICROSITE) and three for
     * final test (BIN_NUMBER, COND=SITE, COND=MICROSITE).
     */
    private static final int EMPTY_WS_TERMS = 6;
    private static final int EMPTY_FT_TERMS = 3;
    /**
     * Number of synthetic leading data columns (part id, hardware bin, tests failed, tests
     * performed, device test time) that come before the real test columns in every row.
     */
    private static final int PHONY_TERM_COUNT = 5;

    /**
     * Options must be set before any data file is loaded, because they influence how the store and
     * the test names are built; the fixed header writers are registered here once per instance.
     */
    public DcConverter() {
        setOptions();
        makeHeaderEntries();
    }

    /**
     * Changes are transient: convert and the error paths in main call restoreTransientOptions to
     * put back the previous values.
     */
    private void setOptions() {
        NewOptionsManager options = NewOptionsManager.getInstance();
        options.unsetTransientOption("Results by Test");
        options.setTransientOption("Sort Tests By Test Order");
        options.setTransientOption("Describe Pin With Physical Name");
        options.setTransientOption("Ignore Test Plan Delimiter");
        options.unsetTransientOption("Describe Pin With Channel Name");
        options.unsetTransientOption("Describe Pin With Logical Name");
        options.unsetTransientOption("Include Out Of Sequence Test Results");
        options.unsetTransientOption("Store Part Test Time As Test");
        options.setTransientOption("Include Test Number in Displayed Test Name");
        options.setTransientOption("Add Sequence to Re-used Test Name");
    }

    /**
     * Steps run in a fixed order: patterns are read before writeTest uses them, wafer detection
     * comes before the variable headers are added, and writeTest fills the name map and
     * stringTests before the column rows that depend on them. It returns true whenever no
     * exception is thrown.
     */
    public boolean convert(File input, File outputFile) throws TooManyErrorsException, IOException {
        readStringTestTemplates();
        // The loaded store is cast to StdfDataStore, because the header lambdas and bin summaries
        // read STDF record types from it.
        StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(input);
        determineIsWafer(ds);
        // The variable header writers are appended after the fixed ones, so they always come last
        // among the header lines.
        addVariableHeaderEntries();
        try (BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFile))) {
            // Each header writer writes one "label value" line; an IOException inside a writer is
            // dropped, and only that line is lost.
            headers.forEach(header -> header.accept(outputWriter, ds));
            writeSoftBinSummaries(outputWriter, ds);
            writeHardBinSummaries(outputWriter, ds);
 			// The first test whose name starts with MICROSITE feeds the COND=MICROSITE column
 			// instead of getting its own test column.
 			Optional<Test> foundMicroSite = ds.getTestHolder().getTestList().getTests().stream()
                    .filter(t -> t.getName().startsWith("MICROSITE")).findFirst();
            Test microSiteTest = foundMicroSite.isPresent() ? foundMicroSite.get() : null;

			// The remaining tests are written as test info records in ascending test order; tests
			// with equal order keep their stream order.
			List<Test> testsByOrder = ds.getTestHolder().getTestList().getTests().stream()
                    .filter(t -> !t.getName().startsWith("MICROSITE"))
                    .sorted((t1, t2) -> Long.compare(t1.getTestOrder(), t2.getTestOrder())).collect(Collectors.toList());

            // Maps each written test name to its (use name, second field) pair. Only names present
            // here get a column in the header rows and data lines, so a later test with the same
            // name overwrites the earlier entry.
            Map<String,Pair<String,String>> testNameUseName = Maps.newHashMap();
            // The five synthetic tests numbered 1 to 5 are listed ahead of the real tests, before
            // any test info record from the data.
            writePhonyTests(outputWriter);
            if (foundMicroSite.isPresent()) {
                // A null map is passed so the micro-site test gets an info record but stays out of
                // the per-test columns.
                writeTest(outputWriter, microSiteTest, null);
            }
            testsByOrder.forEach(test -> writeTest(outputWriter, test, testNameUseName));
			boolean isWafer = waferSeen;
			// The matrix fixes the column order (getRowTests) and the part order (getPart) used by
			// every row written below, so all rows line up by column index.
			PartTestMatrix ptMatrix = new PartTestMatrix(ds, true, false, true, null, null);
            writeTestNumberHeader(outputWriter, isWafer, ptMatrix, testNameUseName);
            writeMeasurePinHeader(outputWriter, isWafer, testNameUseName, ptMatrix);
            writePinNameHeader(outputWriter, isWafer, ptMatrix, testNameUseName);
            writeUnitHeader(outputWriter, isWafer, ptMatrix, testNameUseName);
            writeResultTypeHeader(outputWriter, isWafer, testNameUseName, ptMatrix);
            writeParametricHeader(outputWriter, testNameUseName, isWafer, ptMatrix);
            writeSpecLines(outputWriter, testsByOrder, isWafer ? EMPTY_WS_TERMS : EMPTY_FT_TERMS, 
                    microSiteTest, ptMatrix, testNameUseName);
            // For wafer data the serial is the zero-padded y then x location, so y=7, x=12 gives
            // "007012"; final test data uses the part id instead.
            Function<PartInsertion,String> makeSerial = isWafer ?
                    partInsertion -> String.format("%03d%03d", partInsertion.getYLocation(), partInsertion.getXLocation()) :
                    partInsertion -> partInsertion.getId();
            System.out.format("Write %d parts\n", ds.getPartResultHolder().getPartResultCount());
            // One data line per matrix row; the index is passed on so getResult reads the same row
            // that getPart returned.
            for (int effectivePartIndex = 0; effectivePartIndex < ptMatrix.getRowCount(); effectivePartIndex++) {
                PartInsertion part = ptMatrix.getPart(effectivePartIndex);
                writeParametricLine(outputWriter, testsByOrder, part, makeSerial, 
                		isWafer, microSiteTest, ptMatrix, testNameUseName, effectivePartIndex);
            }
        }
        System.out.println("Finishing convert call");
        // Reached only when no exception is thrown; main restores the options itself on the
        // failure path.
        NewOptionsManager.getInstance().restoreTransientOptions();
        return true;
    }

    /**
     * Only the first record (index 0) of each type is checked. Any of the three types that
     * getWirValue, getWrrValue and getWcrValue cast to WIR, WRR and WCR marks the file as wafer
     * data.
     */
    private void determineIsWafer(StdfDataStore ds) {
        DataRecord wir = ds.getRecordByType((byte) 18, 0);
        if (wir != null) {
            waferSeen = true;
        }
        if (!waferSeen) {
            DataRecord wrr = ds.getRecordByType((byte) 19, 0);
            if (wrr != null) {
                waferSeen = true;
            }
        }
        if (!waferSeen) {
            DataRecord wcr = ds.getRecordByType((byte) 20, 0);
            if (wcr!= null) {
                waferSeen = true;
            }
        }
        // The RDR check is independent of the wafer checks and is made for every file.
        DataRecord rdr = ds.getRecordByType((byte) 11, 0);
        if (rdr != null) {
            rdrSeen = true;
        }
    }

	/**
	 * Every fixed header value is resolved lazily from the store when convert runs the writer, so
	 * these lambdas only capture how each value is found. nullReplace turns a null or empty value
	 * into an NA_ placeholder.
	 */
	private void makeHeaderEntries() {
		addHeader("$$LOT$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getLot_id()), "NA_LOT"));
		addHeader("$$OPERATION$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getOper_frq()), "NA_OPERATION"));
		addHeader("$$RETEST$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getRtst_cod()), "NA_RETEST"));
		// Falls back twice: part type, then family id, then "NA_DEVICE".
		addHeader("$$DEVICE$$",
					ds -> 
						nullReplace( 
								getMirValue( ds, mir -> mir.getPart_typ() ), 
								nullReplace(
									getMirValue( ds, mir -> mir.getFamly_id()), 
									"NA_DEVICE")));
		addHeader("$$DEVICE_REV$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getDsgn_rev()), "NA_DEVICE_REV"));
		// A WRR that is present but has an empty mask id still falls back to the MIR design
		// revision, and the raw mask id is echoed to standard error.
		addHeader("$$MASKSET_ID$$", ds -> {
				WRR wrr = (WRR) ds.getRecordByType((byte) 19, 0);
				if (wrr == null) {
					return nullReplace(getMirValue(ds, mir -> mir.getDsgn_rev()), "NA_MASKSET_ID");
				} else {
					System.err.println("mask is :" + wrr.getMask_id() + ":");
					return nullReplace(wrr.getMask_id(), nullReplace(getMirValue(ds, mir -> mir.getDsgn_rev()), "NA_MASKSET_ID"));
				}	
			}
		); // WRR mask id if present, otherwise the MIR design revision
				
		addHeader("$$FOUNDRY$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getUser_txt()), "NA_FOUNDRY"));
		addHeader("$$PROCESS$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getProc_id()), "NA_PROCESS"));
		addHeader("$$PROGRAM$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getJob_nam()), "NA_PROGRAM"));
		addHeader("$$PROGRAM_REV$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getJob_rev()), "NA_PROGRAM_REV"));
		addHeader("$$OPERATOR$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getOper_nam()), "NA_OPERATOR"));
		addHeader("$$TESTER$$", ds -> nullReplace(getMirValue(ds, mir -> mir.getTstr_typ()), "NA_TESTER"));
		addHeader("$$TEST_SYSTEM$$", ds -> nullReplace (getMirValue(ds, mir -> mir.getSerl_num()), "NA_TEST_SYSTEM"));
		addHeader("$$STATION$$", ds -> nullReplace (getMirValue(ds, mir -> mir.getFacil_id()), "NA_STATION"));
		addHeader("$$CONTACTOR$$", ds -> getSiteValue(ds, sdr -> sdr.getCont_id(), "CONTACTOR"));
		// A missing lot insertion or probe card yields an empty string, which nullReplace then
		// turns into "NA_PROBE_CARD".
		addHeader("$$PROBE_CARD$$", 
				ds -> 
          nullReplace(( ds.getLotInsertion() == null || ds.getLotInsertion().getProbeCard() == null)? "" : ds.getLotInsertion().getProbeCard().toString(), 
				     "NA_PROBE_CARD"));
		// getMirValue returns null when there is no MIR, so the date falls back to "NA_DATE".
		addHeader("$$DATE$$", ds -> nullReplace ( getMirValue(ds, mir -> dateFormat.format(mir.getStartDate())),"NA_DATE"));
		addHeader("$$TIME$$", ds -> nullReplace ( getMirValue(ds, mir -> timeFormat.format(mir.getStartDate())),"NA_TIME"));
		// Unlike most headers, the end date and time are left blank instead of using an NA
		// placeholder when no finish time exists.
		addHeader("$$END_DATE$$", ds -> (ds.getLotInsertion() == null || ds.getLotInsertion().getFinishTime() == null) ? "" : dateFormat.format(ds.getLotInsertion().getFinishTime()));
		addHeader("$$END_TIME$$", ds -> (ds.getLotInsertion() == null || ds.getLotInsertion().getFinishTime() == null) ? "" : timeFormat.format(ds.getLotInsertion().getFinishTime()));

		// These WCR fields come from the lot insertion's WCR and not from a record lookup by type,
		// as the $$WCR_...$$ headers do.
		addHeader("$$FLAT$$", 
				ds -> nullReplace( ((ds.getLotInsertion() == null) || (((StdfLotInsertion) ds.getLotInsertion()).getWcr() == null)) ? null : 
					((StdfLotInsertion) ds.getLotInsertion()).getWcr().getWf_flat(), "NA_FLAT") );
		addHeader("$$POSITIVE_X_DIRECTION$$", 
			ds -> nullReplace( ((ds.getLotInsertion() == null) || (((StdfLotInsertion) ds.getLotInsertion()).getWcr() == null)) ? null : 
				((StdfLotInsertion) ds.getLotInsertion()).getWcr().getPos_x(), "NA_POSITIVE_X_DIRECTION"));
		addHeader("$$POSITIVE_Y_DIRECTION$$", 
			ds -> nullReplace( ((ds.getLotInsertion() == null) || (((StdfLotInsertion) ds.getLotInsertion()).getWcr() == null)) ? null : 
				((StdfLotInsertion) ds.getLotInsertion()).getWcr().getPos_y(), "NA_POSITIVE_Y_DIRECTION"));
		
		addHeader("$$DELIMITER$$", ds -> "COMMA");
		addHeader("$$COMMENT$$", ds -> nullReplace ( getMirValue(ds, mir -> mir.getUser_txt()),"NA_COMMENT"));

		addMirHeaders();
		addMrrHeaders();		
	}

    /**
     * Must be called after determineIsWafer, because it reads waferSeen and rdrSeen to decide
     * which groups to append.
     */
    private void addVariableHeaderEntries() {
        if (waferSeen) {
            addWirHeaders();
            addWcrHeaders();
            addWrrHeaders();
        }
        if (rdrSeen) {
            addRdrHeaders();
        }
        addSiteHeaders();
    }

    /**
     * Each SDR field becomes a "$$SDR_<NAME>$$" line whose value is taken from the first site
     * group.
     */
    private void addSiteHeaders() {
        addHeaderFromSiteValue(sdr -> sdr.getCont_id(), "CONTACTOR");
        addHeaderFromSiteValue(sdr -> sdr.getHand_typ(), "HANDLER_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getHand_id(), "HANDLER_ID");
        addHeaderFromSiteValue(sdr -> sdr.getCard_typ(), "PROBE_CARD_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getCard_id(), "PROBE_CARD_ID");
        addHeaderFromSiteValue(sdr -> sdr.getLoad_typ(), "LOAD_BOARD_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getLoad_id(), "LOAD_BOARD_ID");
        addHeaderFromSiteValue(sdr -> sdr.getDib_typ(), "DIB_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getDib_id(), "DIB_ID");
        addHeaderFromSiteValue(sdr -> sdr.getCabl_typ(), "CABLE_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getCabl_id(), "CABLE_ID");
        addHeaderFromSiteValue(sdr -> sdr.getCont_typ(), "CONTACTOR_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getLasr_typ(), "LASR_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getLasr_id(), "LASR_ID");
        addHeaderFromSiteValue(sdr -> sdr.getExtr_typ(), "EXTRA_TYPE");
        addHeaderFromSiteValue(sdr -> sdr.getExtr_id(), "EXTRA_ID");
    }

    /**
     * The name is used both in the label and in the "NA_SDR_" fallback, so the label and its
     * placeholder always match.
     */
    private void addHeaderFromSiteValue(Function<SDR,String> valueSource, String name) {
        addHeader("$$SDR_" + name + "$$", ds -> getSiteValue(ds, valueSource, name));
    }

    /**
     * The group returned is the first one the map's values iterator yields; it is null when there
     * is no lot insertion or the map is null or empty.
     */
    private TestSiteGroup getTestSiteGroup(StdfDataStore ds) {
        Map<Integer,TestSiteGroup> siteGroups = ds.getLotInsertion() == null ?
                null : ds.getLotInsertion().getSiteGroups();
        if (siteGroups != null && !siteGroups.isEmpty()) {
            return siteGroups.values().iterator().next();
        }
        return null;
    }

    /**
     * Values that are null, empty or only whitespace become "NA_SDR_<name>", for example
     * "NA_SDR_HANDLER_ID".
     */
    private String getSiteValue(StdfDataStore ds, Function<SDR,String> valueSource, String name) {
        TestSiteGroup group = getTestSiteGroup(ds);
        if (group != null) {
            String value = valueSource.apply(group.getSdr());
            if (value != null && !value.trim().isEmpty()) {
                return value.toString();
            }
        }
        return "NA_SDR_" + name;
    }

    /**
     * STDF times are seconds, so they are multiplied by 1000 for Date; 60 becomes 60000 ms and
     * prints as 01-01-1970 00:01:00 in UTC, shifted to the local time zone.
     */
    private String makeDate(long value) {
        return combinedDateTimeFormat.format(new Date(value * 1000));
    }

    /**
     * The retest bins are joined with semicolons, so {1, 5} gives "1;5", and they never add extra
     * commas to the line.
     */
    private void addRdrHeaders() {
        addHeaderFromRdr(rdr -> Integer.toString(rdr.getNum_bins()), "NUM_BINS");
        addHeaderFromRdr(rdr -> {
            int[] rtstBins = rdr.getRtst_bin();
            // An empty array returns null so getRdrValue falls back to "NA_RDR_RTST_BIN".
            if (rtstBins.length == 0) {
                return null;
            }
            else {
                return Arrays.stream(rtstBins).mapToObj(i->Integer.valueOf(i).toString()).collect(Collectors.joining(";"));
            }
        }, "RTST_BIN");
    }

    private void addHeaderFromRdr(Function<RDR,String> valueSource, String name) {
        addHeader("$$RDR_" + name + "$$", ds -> getRdrValue(ds, valueSource, name));
    }

    /**
     * Reads only the first record of this type; a missing record or a blank value gives
     * "NA_RDR_<name>".
     */
    private String getRdrValue(StdfDataStore ds, Function<RDR,String> valueSource, String name) {
        String value = null;
        RDR rdr = (RDR) ds.getRecordByType((byte) 11, 0);
        if (rdr != null) {
            value = valueSource.apply(rdr);
        }
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return "NA_RDR_" + name;
    }

    private void addWcrHeaders() {
        addHeaderFromWcr(wcr -> Float.toString(wcr.getWafr_siz()), "WAFR_SIZ");
        addHeaderFromWcr(wcr -> Float.toString (wcr.getDie_ht()), "DIE_HT");
        addHeaderFromWcr(wcr -> Float.toString(wcr.getDie_wid()), "DIE_WID");
        addHeaderFromWcr(wcr -> Short.toString (wcr.getWf_units()), "WF_UNITS");
        addHeaderFromWcr(wcr -> wcr.getWf_flat(), "WF_FLAT");
        addHeaderFromWcr(wcr -> Short.toString (wcr.getCenter_x()), "CENTER_X");
        addHeaderFromWcr(wcr -> Short.toString (wcr.getCenter_y()), "CENTER_Y");
        addHeaderFromWcr(wcr -> wcr.getPos_x(), "POS_X");
        addHeaderFromWcr(wcr -> wcr.getPos_y(), "POS_Y");
    }

    private void addHeaderFromWcr(Function<WCR, String> valueSource, String name) {
        addHeader("$$WCR_" + name + "$$", ds -> getWcrValue(ds, valueSource, name));
    }

    /**
     * Works the same way as getRdrValue for the first WCR record, with the "NA_WCR_" prefix.
     */
    private String getWcrValue(StdfDataStore ds, Function<WCR, String> valueSource, String name) {
        String value = null;
        WCR wcr = (WCR) ds.getRecordByType((byte) 20, 0);
        if (wcr != null) {
            value = valueSource.apply(wcr);
        }
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return "NA_WCR_" + name;
    }

    private void addWrrHeaders() {
        addHeaderFromWrr(wrr -> Short.toString(wrr.getHead_num()), "HEAD_NUM");
        addHeaderFromWrr(wrr -> Short.toString(wrr.getSite_grp()), "SITE_GRP");
        addHeaderFromWrr(wrr -> makeDate(wrr.getFinish_t()), "FINISH_T");
        addHeaderFromWrr(wrr -> Long.toString(wrr.getPart_cnt()), "PART_CNT");
        addHeaderFromWrr(wrr -> Long.toString(wrr.getRtst_cnt()), "RTST_CNT");
        addHeaderFromWrr(wrr -> Long.toString(wrr.getAbrt_cnt()), "ABRT_CNT");
        addHeaderFromWrr(wrr -> Long.toString(wrr.getGood_cnt()), "GOOD_CNT");
        addHeaderFromWrr(wrr -> Long.toString(wrr.getFunc_cnt()), "FUNC_CNT");
        addHeaderFromWrr(wrr -> wrr.getWafer_id(), "WAFER_ID");
        addHeaderFromWrr(wrr -> wrr.getFabwf_id(), "FABWF_ID");
        addHeaderFromWrr(wrr -> wrr.getFrame_id(), "FRAME_ID");
        addHeaderFromWrr(wrr -> wrr.getMask_id(), "MASK_ID");
        addHeaderFromWrr(wrr -> wrr.getUsr_desc(), "USR_DESC");
        addHeaderFromWrr(wrr -> wrr.getExc_desc(), "EXC_DESC");
    }

    private void addHeaderFromWrr(Function<WRR, String> valueSource, String name) {
        addHeader("$$WRR_" + name + "$$", ds -> getWrrValue(ds, valueSource, name));
    }

    /**
     * Works the same way as getRdrValue for the first WRR record, with the "NA_WRR_" prefix.
     */
    private String getWrrValue(StdfDataStore ds, Function<WRR, String> valueSource, String name) {
        String value = null;
        WRR wrr = (WRR) ds.getRecordByType((byte) 19, 0);
        if (wrr != null) {
            value = valueSource.apply(wrr);
        }
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return "NA_WRR_" + name;
    }

    private void addMrrHeaders() {
        addHeaderFromMrr(mrr -> makeDate(mrr.getFinish_t()), "FINISH_T");
        addHeaderFromMrr(mrr -> mrr.getDisp_cod(), "DISP_COD");
        addHeaderFromMrr(mrr -> mrr.getUsr_desc(), "USR_DESC");
        addHeaderFromMrr(mrr -> mrr.getExc_desc(), "EXC_DESC");
    }

    private void addHeaderFromMrr(Function<MRR, String> valueSource, String name) {
        addHeader("$$MRR_" + name + "$$", ds -> getMrrValue(ds, valueSource, name));
    }

    /**
     * The MRR is taken from the lot insertion, so a file without a lot insertion yields
     * "NA_MRR_<name>" for every entry.
     */
    private String getMrrValue(StdfDataStore ds, Function<MRR,String> valueSource, String name) {
        MRR mrr = ds.getLotInsertion() == null ?
                null : ((StdfLotInsertion) ds.getLotInsertion()).getMrr();
        String value = null;
        if (mrr != null) {
            value = valueSource.apply(mrr);
        }
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return "NA_MRR_" + name;
    }

    private void addMirHeaders() {
        addHeaderFromMir(reader -> makeDate(reader.getSetup_t()), "SETUP_T");
        addHeaderFromMir(reader -> makeDate(reader.getStart_t()), "START_T");
        addHeaderFromMir(reader -> Short.toString(reader.getStat_num()), "STAT_NUM");
        addHeaderFromMir(reader -> reader.getMode_cod(), "MODE_COD");
        addHeaderFromMir(reader -> reader.getRtst_cod(), "RTST_COD");
        addHeaderFromMir(reader -> reader.getProt_cod(), "PROT_COD");
        addHeaderFromMir(reader -> Integer.toString(reader.getBurn_tim()), "BURN_TIM");
        addHeaderFromMir(reader -> reader.getCmod_cod(), "CMOD_COD");
        addHeaderFromMir(reader -> reader.getLot_id(), "LOT_ID");
        addHeaderFromMir(reader -> reader.getPart_typ(), "PART_TYP");
        addHeaderFromMir(reader -> reader.getNode_nam(), "NODE_NAM");
        addHeaderFromMir(reader -> reader.getTstr_typ(), "TSTR_TYP");
        addHeaderFromMir(reader -> reader.getJob_nam(), "JOB_NAM");
        addHeaderFromMir(reader -> reader.getJob_rev(), "JOB_REV");
        addHeaderFromMir(reader -> reader.getSblot_id(), "SBLOT_ID");
        addHeaderFromMir(reader -> reader.getOper_nam(), "OPER_NAM");
        addHeaderFromMir(reader -> reader.getExec_typ(), "EXEC_TYP");
        addHeaderFromMir(reader -> reader.getExec_ver(), "EXEC_VER");
        addHeaderFromMir(reader -> reader.getTest_cod(), "TEST_COD");
        addHeaderFromMir(reader -> reader.getTst_temp(), "TST_TEMP");
        addHeaderFromMir(reader -> reader.getUser_txt(), "USER_TXT");
        addHeaderFromMir(reader -> reader.getAux_file(), "AUX_FILE");
        addHeaderFromMir(reader -> reader.getPkg_typ(), "PKG_TYP");
        addHeaderFromMir(reader -> reader.getFamly_id(), "FAMLY_ID");
        addHeaderFromMir(reader -> reader.getDate_cod(), "DATE_COD");
        addHeaderFromMir(reader -> reader.getFacil_id(), "FACIL_ID");
        addHeaderFromMir(reader -> reader.getFloor_id(), "FLOOR_ID");
        addHeaderFromMir(reader -> reader.getProc_id(), "PROC_ID");
        addHeaderFromMir(reader -> reader.getOper_frq(), "OPER_FRQ");
        addHeaderFromMir(reader -> reader.getSpec_nam(), "SPEC_NAM");
        addHeaderFromMir(reader -> reader.getSpec_ver(), "SPEC_VER");
        addHeaderFromMir(reader -> reader.getFlow_id(), "FLOW_ID");
        addHeaderFromMir(reader -> reader.getSetup_id(), "SETUP_ID");
        addHeaderFromMir(reader -> reader.getDsgn_rev(), "DSGN_REV");
        addHeaderFromMir(reader -> reader.getEng_id(), "ENG_ID");
        addHeaderFromMir(reader -> reader.getRom_cod(), "ROM_COD");
        addHeaderFromMir(reader -> reader.getSerl_num(), "SERL_NUM");
        addHeaderFromMir(reader -> reader.getSupr_nam(), "SUPR_NAM");
    }

    /**
     * The blank check is done here and not in getMirValue, because the fixed headers apply their
     * own nullReplace fallbacks to the raw value.
     */
    private void addHeaderFromMir(Function<MIR,String> valueSource, String name) {
        addHeader("$$MIR_" + name + "$$", ds -> {
            String value = getMirValue(ds, valueSource);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
            return "NA_MIR_" + name;
        });
    }

    /**
     * Returns null when there is no lot insertion or no MIR; an empty value is passed through
     * unchanged.
     */
    private String getMirValue(StdfDataStore ds, Function<MIR,String> valueSource) {
        String value = null;
        StdfLotInsertion stLi = (StdfLotInsertion) ds.getLotInsertion();
        if (ds.getLotInsertion() != null && stLi.getMir() != null) {
            value = valueSource.apply(stLi.getMir());
        }
        return value;
    }

    private void addWirHeaders() {
        addHeaderFromWir(wir -> Short.toString(wir.getHead_num()), "HEAD_NUM");
        addHeaderFromWir(wir -> Short.toString(wir.getSite_grp()), "SITE_GRP");
        addHeaderFromWir(wir -> makeDate(wir.getStart_t()), "START_T");
        addHeaderFromWir(wir -> wir.getWafer_id(), "WAFER_ID");
    }

    private void addHeaderFromWir(Function<WIR,String> valueSource, String name) {
        addHeader("$$WIR_" + name + "$$", ds -> getWirValue(ds, valueSource, name));
    }

    private String getWirValue(StdfDataStore ds, Function<WIR,String> valueSource, String name) {
        String value = null;
        WIR wir = (WIR) ds.getRecordByType((byte) 18, 0);
        if (wir != null) {
            value = valueSource.apply(wir);
        }
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return "NA_WIR_" + name;
    }

    /**
     * The numbers 1 to 5 here are the ones that writeTestNumberHeader lists, in column order 1, 5,
     * 3, 4, 2.
     */
    private void writePhonyTests(BufferedWriter bw) {
        writePhonyTest(bw, "1", "PART_ID", "real");
        writePhonyTest(bw, "2", "DEVICE_TEST_TIME", "real");
        writePhonyTest(bw, "3", "TESTS_FAILED", "string");
        writePhonyTest(bw, "4", "TESTS_PERFORMED", "real");
        writePhonyTest(bw, "5", "HARDWARE_BIN", "real");
    }

    private void writePhonyTest(BufferedWriter bw, String number, String name, String type) {
        try {
            bw.write(String.format("$$TEST_INFO_RECORD$$,%s,%s,NA,NA,%s", number, name, type));
            bw.newLine();
        } catch (IOException e) {
        }
    }

    /**
     * Records the test's use name pair in the map (when one is given) and writes one test info
     * record; an IOException drops only that record.
     */
    private void writeTest(BufferedWriter bw, Test test, Map<String,Pair<String,String>> testNameUseName) {
        try {
            Pair<String,String> useNameType = getTestUseNameAndType(test);
            String testLabel = REAL;
            if (testNameUseName != null) {
                testNameUseName.put(test.getName(), useNameType);
            }
            // All patterns are tried; a single match is enough to label the test STRING and add it
            // to stringTests.
            for (Pattern pattern : stringPatterns) {
                if (pattern.matcher(useNameType.first).matches()) {
                    testLabel = STRING;
                    stringTests.add(test);
                }
            }
            bw.write(String.format("$$TEST_INFO_RECORD$$,%d,%s,%s,%s,%s",
                    test.getNumber(), useNameType.first, getTestUnit(test), useNameType.second, testLabel));
            bw.newLine();
        } catch (IOException e) {
        }
    }

    /**
     * Splits on "/" only when there are exactly two parts: "VDD/PIN3" gives ("VDD", "PIN3"), while
     * "A/B/C" and "VDD" keep the whole name with "NA". "VDD/" also stays whole, because split
     * drops the trailing empty part.
     */
    private Pair<String,String> getTestUseNameAndType(Test test) {
        String useName = test.getName();
        String useType = "NA";
        String[] sp = useName.split("/");
        if (sp.length == 2) {
            useName = sp[0];
            useType = sp[1];
        }
        return new Pair<>(useName,useType);
    }

    private String getTestUnit(Test test) {
        return test.getUnit() == null ? "NA" : test.getUnit();
    }

    /**
     * Adds one unit per matrix test found in the name map, with "NA" for a test without a unit.
     */
    private void writeUnitHeader(BufferedWriter outputWriter, boolean isWafer, PartTestMatrix ptMatrix, 
                                Map<String,Pair<String,String>> testNameUseName) {
        printFormatRow(outputWriter,"$$UNITS$$", isWafer, terms -> {
            for (Test test : ptMatrix.getRowTests()) {
                if (testNameUseName.get(test.getName()) != null) {
                    terms.add(getTestUnit(test));
                }
            }
        });
    }

    /**
     * Uses stringTests, so it must run after writeTest has processed every test.
     */
    private void writeResultTypeHeader(BufferedWriter outputWriter, boolean isWafer, Map<String, Pair<String, String>> testNameUseName, PartTestMatrix ptMatrix) {
        printFormatRow(outputWriter,"$$RESULT_TYPE$$", isWafer, terms -> {
            for (Test test : ptMatrix.getRowTests()) {
                if (testNameUseName.get(test.getName()) != null) {
                    terms.add(stringTests.contains(test) ? STRING : REAL);
                }
            }
        });
    }

    /**
     * Writes the second field of each test's use name pair, for example "PIN3" for a test named
     * "VDD/PIN3", and "NA" when the name had no single slash.
     */
    private void writeMeasurePinHeader(BufferedWriter outputWriter, boolean isWafer, Map<String, Pair<String, String>> testNameUseName, PartTestMatrix ptMatrix) {
        printFormatRow(outputWriter,"$$MEASURE_PIN$$", isWafer, terms -> {
            for (Test test : ptMatrix.getRowTests()) {
                if (testNameUseName.get(test.getName()) != null) {
                    terms.add(testNameUseName.get(test.getName()).second);
                }
            }
        });
    }

    /**
     * rowTests, rowPins and rowPinIndexes are parallel arrays from the matrix, so index i refers
     * to the same column in all three.
     */
    private void writePinNameHeader(BufferedWriter outputWriter, boolean isWafer, PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
        printFormatRow(outputWriter,"$$MPR_PIN_NAME$$", isWafer, terms -> {
            Test[] rowTests = ptMatrix.getRowTests();
            Integer[] rowPins = ptMatrix.getRowPins();
            int[] rowPinIndexes = ptMatrix.getRowPinIndexes();
            for (int i = 0; i < rowTests.length; i++) {
                if (testNameUseName.get(rowTests[i].getName()) != null) {
                    // An index of -1 marks a column with no pin, which is written as "NA" instead
                    // of a looked-up pin name.
                    if (rowPinIndexes[i] == -1) {
                        terms.add("NA");
                    }
                    else {
                        terms.add(StringUtils.formatPinName ((Pin) rowTests[i].getPinMap().get(rowPins[i])));
                    }
                }
            }
        });
    }

    // Row label, blank condition columns, then "NA" for each phony test, then the per-test values
    private void printFormatRow(BufferedWriter outputWriter, String formatName, boolean isWafer, Consumer<List<String>> r) {
        List<String> terms = Lists.newArrayList();
        terms.add(formatName);
        int emptyTerms = isWafer ? EMPTY_WS_TERMS : EMPTY_FT_TERMS;
        for (int i = 0; i < emptyTerms; i++) {
            terms.add("");
        }
        for (int i = 0; i < PHONY_TERM_COUNT; i++) {
            terms.add("NA");
        }
        // The consumer appends the per-test cells after the fixed prefix, so every row built here
        // has the same leading cell count.
        r.accept(terms);
        printTerms(outputWriter, terms);
    }

    /**
     * Built by hand instead of through printFormatRow, because the synthetic columns carry their
     * test numbers here instead of "NA".
     */
    private void writeTestNumberHeader(BufferedWriter outputWriter, boolean isWafer, PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
        List<String> terms = Lists.newArrayList();
        terms.add("$$TEST_NUMBER$$");
        int emptyTerms = isWafer ? EMPTY_WS_TERMS : EMPTY_FT_TERMS;
        for (int i = 0; i < emptyTerms; i++) {
            terms.add("");
        }
        // The order matches the DATA columns of $$FORMAT$$: part_id (1), hardware_bin (5),
        // tests_failed (3), tests_performed (4), device_test_time (2).
        String[] phonyTestNumbers = {"1","5","3","4","2"};
        for (String phonyTest : phonyTestNumbers) {
            terms.add(phonyTest);
        }
        Test[] rowTests = ptMatrix.getRowTests();
        for (int i = 0; i < rowTests.length; i++) {
            Test test = rowTests[i];
            if (testNameUseName.get(test.getName()) != null) {
                terms.add(Long.toString(test.getNumber()));
            }
        }
        printTerms(outputWriter, terms);
    }

    /**
     * Column names here must line up with the values writeParametricLine writes for each part, and
     * with the prefix cells of the rows written through printFormatRow.
     */
    private void writeParametricHeader(BufferedWriter bw, Map<String,Pair<String,String>> testNameUseName, boolean useWaferHeader, PartTestMatrix ptMatrix) {
        List<String> terms = Lists.newArrayList();
        terms.add(useWaferHeader ? "$$FORMAT$$ WAFER" : "$$FORMAT$$ SERIAL");
        // The wafer layout has six condition columns counting COND=MICROSITE, and the final test
        // layout has three, which matches EMPTY_WS_TERMS and EMPTY_FT_TERMS.
        if (useWaferHeader) {
            terms.add("SERIAL");
            terms.add("X_COORD");
            terms.add("Y_COORD");
            terms.add("BIN_NUMBER");
            terms.add("COND=DIE_POSITION");
        }
        else {
            terms.add("BIN_NUMBER");
            terms.add("COND=SITE");
        }
        terms.add("COND=MICROSITE");
        terms.add("DATA=part_id");
        terms.add("DATA=hardware_bin");
        terms.add("DATA=tests_failed");
        terms.add("DATA=tests_performed");
        terms.add("DATA=device_test_time");
        // A test column is written only when the test is not artificial and its name is in the
        // map.
        for (Test test : ptMatrix.getRowTests()) {
            if (! test.isArtificial()) {
                if (testNameUseName.get(test.getName()) != null) {
                    terms.add("DATA=" + testNameUseName.get(test.getName()).first);
                }
            }
        }
        printTerms(bw,terms);
    }

    /**
     * Joins the terms without quoting, so a comma inside a term adds an extra column; an
     * IOException drops the line.
     */
    private void printTerms(BufferedWriter bw, List<String> terms) {
        try {
            bw.write(String.join(",", terms));
            bw.newLine();
        } catch (IOException e) {
        }
    }

    /**
     * Values are added in the same order as the $$FORMAT$$ columns. For wafer data a wafer id cell
     * is put first, under the label column; for final test the serial takes that place.
     */
    private void writeParametricLine(BufferedWriter bw, List<Test> tests, PartInsertion pi, Function<PartInsertion, 
            String> makeSerial, boolean useWaferHeader, Test microSiteTest, PartTestMatrix ptMatrix, 
            Map<String, Pair<String, String>> testNameUseName, int effectivePartIndex) {
        List<String> values = Lists.newArrayList();
        // The wafer id is blank when the part has no wafer or the wafer has no id.
        if (useWaferHeader) {
            values.add(pi.getWafer() == null || pi.getWafer().getId() == null ? "" : pi.getWafer().getId());
        }
        // Software bins go through fixBinNumber, so 40000 is written as 22222; a missing software
        // bin is written as an empty cell.
        values.add(makeSerial.apply(pi));
        String softBinStr = pi.getSoftwareBin() == null ? "" : Integer.toString(fixBinNumber(pi.getSoftwareBin().getNumber()));
        if (useWaferHeader) {
            values.add(Short.toString(pi.getXLocation()));
            values.add(Short.toString(pi.getYLocation()));
            values.add(softBinStr);
            values.add(Short.toString(pi.getSite_num()));
        } else {
            values.add(softBinStr);
            values.add(Short.toString(pi.getSite_num()));
        }
        // "999" is written when the file has no micro-site test. When it does, an empty or zero
        // result becomes "99999", so a value of 0.0f (formatted as "0") is written as "99999".
        String msResult = "999";
		ResultsForTest<PartInsertion, Test> results = pi.getPartResultList().getResults(pi);
        if (microSiteTest != null) {
            msResult = formatTestResult(results.getResult(microSiteTest));
            if (msResult.isEmpty() || msResult.equals("0")) {
                msResult = "99999";
            }
        }
        values.add(msResult);
        values.add(pi.getId() == null ? "" : pi.getId());
        // Hardware bin numbers are written without fixBinNumber.
        values.add(pi.getHardwareBin() == null ? "" : pi.getHardwareBin().getNumber().toString());
        values.add(StringUtils.getFailedTestsString(pi, false));
        values.add(Integer.toString(results.getResults().size()));
        values.add(Long.toString(pi.getTestTime()));

        // Uses the same filter as writeParametricHeader (not artificial and present in the map),
        // so each value lands under its DATA column.
        Test[] rowTests = ptMatrix.getRowTests();
        for (int i = 0; i < rowTests.length; i++) {
            if (! rowTests[i].isArtificial()) {
                if (testNameUseName.get(rowTests[i].getName()) != null) {
                    values.add(formatTestResult(ptMatrix.getResult(effectivePartIndex,i)));
                }
            }
        }
        printTerms(bw,values);
    }

    /**
     * Formats with decFormat, so the output depends on whether -longdecimal was given.
     */
    private String formatFloat(float f) {
        return decFormat.format(f);
    }

    /**
     * Returns "" for a null result or one marked as not valid. A result list is replaced by its
     * latest result, and otherwise the first value is formatted. A result with no values that is
     * an FTRResult gives its cycle count, and anything else gives "".
     */
    private String formatTestResult(TestResult result) {
        if (result == null) {
            return "";
        } 
        else if (! result.isCompleteResultNotValid()) {
            // An empty list falls through to the checks below on the list object itself.
            if (result instanceof TestResultList) {
                if (((TestResultList) result).getResultCount() > 0) {
                    return formatTestResult(((TestResultList) result).getLatestResult());
                }
            }
            if (result.getResultCount() > 0) {
                return formatFloat(result.getResultN(0));
            }
            // Reached only when the result holds no values.
            if (result instanceof FTRResult) {
                return Long.toString(((FTRResult) result).getCycl_cnt());
            }
        }
        return "";
    }

    /**
     * Writes the $$SPEC_HIGH$$ line and then the $$SPEC_LOW$$ line. A test without a limit gets
     * "1e9" or "-1e9", so a high limit of 5 prints as "5" and a missing one as "1e9"; an
     * IOException stops the remaining writes.
     */
    private void writeSpecLines(BufferedWriter bw, List<Test> tests, int skipCols, 
            Test microSiteTest, PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
        try {
            // Also guards against a null test, which the low limit function below does not.
            Function<Test, String> formatFloat = test -> test == null || test.getHighLimit() == null ?
                    "1e9": formatFloat(test.getHighLimit().floatValue());
            bw.write(makeOneSpecLine(formatFloat,
                    makeLimitHeader("$$SPEC_HIGH$$", skipCols, 
                            microSiteTest == null || microSiteTest.getHighLimit() == null ? 
                                    0.0 : microSiteTest.getHighLimit().floatValue(), 4, "1e9"),
                                    ptMatrix, testNameUseName));
            bw.newLine();
            bw.write(makeOneSpecLine(test -> test.getLowLimit()==null ? "-1e9" : formatFloat(test.getLowLimit().floatValue()),
                    makeLimitHeader("$$SPEC_LOW$$", skipCols, microSiteTest == null || microSiteTest.getLowLimit() == null ?
                            0.0 : microSiteTest.getLowLimit().floatValue(), 4, "-1e9"), ptMatrix, testNameUseName));
            bw.newLine();
        } catch (IOException e) {
        }
    }

    /**
     * The same map filter as the other rows picks the columns, but artificial tests are not
     * skipped here.
     */
    private String makeOneSpecLine(Function<Test,String> getLimit, String header, PartTestMatrix ptMatrix, Map<String, Pair<String, String>> testNameUseName) {
        StringBuilder sb = new StringBuilder(header);
        sb.append(",");
        sb.append(Arrays.stream(ptMatrix.getRowTests()).
                filter(test -> testNameUseName.get(test.getName()) != null).
                map(getLimit).collect(Collectors.joining(",")));
        return sb.toString();
    }

    /**
     * Layout: label, skipCols blanks, emptyDataFields copies of the default limit, then the
     * micro-site limit. The callers pass 0.0 when there is no micro-site limit, so a high limit of
     * 5.0 appears as "5.0" and a missing one as "0.0".
     */
    private String makeLimitHeader(String label, int skipCols, Double microSiteTestLimit, int emptyDataFields, String defaultLimit) {
        List<String> terms = Lists.newArrayList();
        terms.add(label);
        for (int i = 0; i < skipCols; i++) {
            terms.add("");
        }
        for (int i = 0; i < emptyDataFields; i++) {
            terms.add(defaultLimit);
        }
        terms.add(microSiteTestLimit == null ? "" : microSiteTestLimit.toString());
        return String.join(",", terms);
    }

    /**
     * Walks every record of the type cast to SBR, in store order, writing one
     * $$SOFTWARE_BIN_RECORD$$ line for each record that qualifies.
     */
    private void writeSoftBinSummaries(BufferedWriter bw, StdfDataStore ds) {
        byte sbrType = 7;
        for (int i = 0; i < ds.getTypeCount(sbrType); i++) {
            SBR sbr = (SBR) ds.getRecordByType(sbrType, i);
            // Only records with head or site number 255 are written; others are skipped.
            if (sbr.getHead_num() == 255 || sbr.getSite_num() == 255) {
                makeBinEntry(bw, true, fixBinNumber(sbr.getSbin_num()), sbr.getSbin_nam(), sbr.getSbin_pf(), sbr.getSbin_cnt());
            }
        }
    }

    /**
     * Walks every record of the type cast to HBR, with the same 255 filter as the soft bins but
     * without fixBinNumber.
     */
    private void writeHardBinSummaries(BufferedWriter bw, StdfDataStore ds) {
        byte hbrType = 6;
        for (int i = 0; i < ds.getTypeCount(hbrType); i++) {
            HBR hbr = (HBR) ds.getRecordByType(hbrType, i);
            if (hbr.getHead_num() == 255 || hbr.getSite_num() == 255) {
                makeBinEntry(bw, false, hbr.getHbin_num(), hbr.getHbin_nam(), hbr.getHbin_pf(), hbr.getHbin_cnt());
            }
        }
    }

    private String returnEmpty(StdfDataStore ds) {
        return "";
    }

    private void addHeader(String label, Function<StdfDataStore, String> getter) {
        headers.add(makeHeaderEntry(label, getter));
    }

    /**
     * Only null and "" are replaced; a value of only whitespace is kept, unlike the get*Value
     * helpers, which trim before checking.
     */
    private String nullReplace(String value, String alt) {
        if (value == null || value.isEmpty()) {
            return alt;
        } else {
            return value;
        }
    }

    /**
     * Stores the serial number found by LicenseChecker in key, which showInfo reports later; the
     * number is also printed to standard output.
     */
    private void setKey() {
        BigInteger num = LicenseChecker.findSerialNumber("StdfConverter");
        System.out.println(num);
        key = num;
        StdfReader.setApiKey(new BigInteger("000000000000000"));
    }

    /**
     * Prints the license key, its expiration date ("null" when LicenseChecker finds none) and the
     * converter API version read from the version file.
     */
    private void showInfo() {
        Date expiration = LicenseChecker.getExpiration(key);
        String version = VersionFile.getVersion(DataFileConverter.class, "/spry/stdf/converter/STDFConverter.version");
        System.out.format("License key: %s Expiration Date: %s API version: %s\n", key.toString(),
                expiration == null ? "null" : StringUtils.dateOnly.format(expiration), version);
    }

    /**
     * Exit codes: 1 for a usage error or a missing input file, 2 when an existing output file
     * cannot be deleted, 3 for any throwable from convert, and 0 on success. Each error exit
     * restores the transient options first.
     */
    public static void main(String[] args) {
        DcConverter converter = new DcConverter();
        converter.setKey();
        int index = 0;
        boolean timing = true;
        // A leading -timing is skipped over, so the positional arguments start one place later.
        if (args.length > 0 && args[0].equals("-timing")) {
            timing = true;
            index++;
        }
        // With fewer than two arguments the info is always shown and the usage check below exits;
        // with "--info" in the current position, the info is shown and that argument is skipped.
        if (args.length < 2 || args[index].equals("--info")) {
            converter.showInfo();
            index++;
        }
        if (args.length < 2) {
            System.out.println("Usage spry.ext.psemi.DcConverter [-longdecimal] <Input File> <Output File> [test template file]");
            System.exit(1);
        }
        // Only the first argument is checked for -longdecimal; when it matches, one more argument
        // is skipped and the 20-digit pattern is used.
        if (args[0].equals("-longdecimal")) {
            index++;
            converter.decFormat = newFormat;
        }
        File input = new File(args[index++]);
        File output = new File(args[index++]);
        if (!input.exists()) {
            System.out.println(input.getAbsolutePath() + " does not exist");
            NewOptionsManager.getInstance().restoreTransientOptions();
            System.exit(1);
        }
        // An existing output file is deleted before the conversion; if the delete fails, nothing
        // is converted.
        if (output.exists()) {
            if (!output.delete()) {
                System.out.println("Could not remove existing output file " + output.getAbsolutePath());
                NewOptionsManager.getInstance().restoreTransientOptions();
                System.exit(2);
            }
        }
        // Any argument left after input and output is taken as the test template file, and only
        // one is read.
        if (index < args.length) {
            converter.testTemplatesFile = new File(args[index++]);
            System.out.println("The test templates file is " + converter.testTemplatesFile.getAbsolutePath());
        }
        // The duration is the difference in milliseconds divided by 1000, so 2500 ms is reported
        // as 2.500000 seconds.
        try {
            Date start = null;
            Date finish = null;
            if (timing) {
                start = new Date();
                System.out.println("Start " + converter.timeFormat.format(start));
            }
            converter.convert(input, output);
            if (timing) {
                finish = new Date();
                long duration = finish.getTime() - start.getTime();
                double fd = ((double) duration) * 1.0 / 1000.0;
                System.out.format("Finished at %s, duration was %f seconds\n",
                        converter.timeFormat.format(finish), fd);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            NewOptionsManager.getInstance().restoreTransientOptions();
            System.exit(3);
        }
        System.out.println("About to exit");
        System.exit(0);
    }

    /**
     * Each entry writes "label value" separated by a single space, for example "$$DELIMITER$$
     * COMMA"; an IOException drops only that line.
     */
    private BiConsumer<BufferedWriter,StdfDataStore> makeHeaderEntry(String label, Function<StdfDataStore,String> getter) {
        return (writer, ds) -> {
            try {
                writer.write(String.format("%s %s", label, getter.apply(ds)));
                writer.newLine();
            } catch (IOException e) {
            }
        };
    }

    /**
     * Writes "$$SOFTWARE_BIN_RECORD$$" or "$$HARDWARE_BIN_RECORD$$" followed by number, name,
     * pass/fail and count, for example "$$HARDWARE_BIN_RECORD$$,3,hbin_3,NA,120" for an unnamed
     * bin with no pass/fail code.
     */
    private void makeBinEntry(BufferedWriter writer, boolean isSoftBin, int binNumber, String binName, String pfField, long totalCount) {
        try {
            // An unnamed bin gets a generated name such as "sbin_40" or "hbin_3".
            if (binName == null || binName.isEmpty()) {
                binName = String.format("%sbin_%s", isSoftBin ? "s" : "h", binNumber);
            }
            // A pass/fail field that is null, empty or a single space becomes "NA".
            String pf = (pfField == null || pfField.isEmpty() || pfField.equals(" ")) ? "NA" : pfField;
            String name = binName == null || binName.isEmpty() ? "NA" : binName;
            writer.write(String.format("$$%sWARE_BIN_RECORD$$,%d,%s,%s,%d", isSoftBin ? "SOFT" : "HARD",
                    binNumber, name, pf, totalCount));
            writer.newLine();
        } catch (IOException e) {
        }
    }

    // Bin numbers that do not fit in a signed short are replaced by a fixed marker value
    private int fixBinNumber(int rawBinNumber) {
        // Only values above the limit are replaced; zero and negative numbers pass through
        // unchanged.
        if (rawBinNumber > Short.MAX_VALUE) {
            return BAD_BIN_REPLACEMENT;
        } else {
            return rawBinNumber;
        }
    }

    /**
     * Each line of the file becomes one pattern, with blank lines included. An IOException leaves
     * whatever patterns were already added, while an invalid expression throws
     * PatternSyntaxException out of convert.
     */
    private void readStringTestTemplates() {
        if (testTemplatesFile == null || !testTemplatesFile.exists()) {
            return;
        }
        try {
            Files.lines(testTemplatesFile.toPath()).forEach(line -> {
                String stripped = line;
                if (line.startsWith("/") && line.endsWith("/")) {
                    stripped = line.substring(1, line.length() - 1);
                }
                // Patterns are compiled case-insensitively and appended to stringPatterns, which
                // writeTest reads for every test.
                stringPatterns.add(Pattern.compile(stripped, Pattern.CASE_INSENSITIVE));
            });
        } catch (IOException e) {
        }
    }
}

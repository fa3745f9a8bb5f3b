/*
 * Writes every lot insertion of a data store as comma-separated text made of labeled sections,
 * ignoring any table model it is handed. The caller sets an output stream, calls start() to wrap
 * it in a buffered writer, runs outputAllData (or outputTabularData, which routes there), then
 * calls finish to flush and close. For each lot insertion it writes the Lot, TestInsertion,
 * Equipment, Bins and Tests sections. It then writes a Wafer plus a PartResults section for each
 * wafer, or one unfiltered PartResults section when there are no wafers. Every line goes through
 * the two writeLine helpers, which share the writer field.
 */
package spry.output;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.table.TableModel;

import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.Pin;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.stdf.FTRResult;
import spry.util.NewOptionsManager;

public class TDTFStreamer implements TableDataStreamer{

    public static String NAME = "Tester Data Text";
    
    private OutputStream outputStream;

    /**
     * Supplies the datalog file name in the TestInsertion section. It is set by the constructor,
     * or taken from the argument of outputAllData when still null.
     */
    private RecordBasedDataStore ds;

    /**
     * Created only by start(). Every writeLine call writes through it, so start() must run after a
     * non-null stream has been set.
     */
    private BufferedWriter writer;

    public TDTFStreamer(RecordBasedDataStore ds) {
        this.ds = ds;
    }

    /**
     * Leaves ds null; outputAllData adopts the store passed to it if that store is record based.
     */
    public TDTFStreamer() {

    }

    @Override
    public int outputTabularData(TableModel data) throws IOException {
        // The table model is ignored; output always comes from the stored data store.
        return outputAllData(ds);
    }

    @Override
    public void finish(File finishedFile) throws IOException {
        // Flushing first moves buffered text into the stream before the stream itself is closed.
        if (writer != null) writer.flush();
        if (outputStream != null) outputStream.close();
    }

    @Override
    public void start() throws IOException {
        if (outputStream != null) writer = new BufferedWriter(new OutputStreamWriter(outputStream));
    }

    @Override
    public int outputAllData(DataStore ds) throws IOException {
        // Only fills an empty field. The lot insertions iterated below still come from the
        // parameter, while the field feeds the DatalogFile entry.
        if (this.ds == null && ds instanceof RecordBasedDataStore) this.ds = (RecordBasedDataStore) ds;
        
        writeHeader();
        
        List<LotInsertion> liList = ds.getLotInsertions();
        
        for (LotInsertion li : liList) {
            
            writeLotSection (li);
            writeTestInsertionSection (li);
            writeEquipmentSection (li);
            writeBinSection (li);
            
            writeTestSection (li); //match sequence in PartResults
            
            // Guarantees at least one PartResults section per lot insertion. Passing a null wafer
            // below writes all parts without filtering.
            boolean wrotePR = false;
            for (Wafer wafer : li.getWafers ()) {
                writeWaferSection (wafer);
                writePartResultsSection (wafer, li);
                wrotePR = true;
            }
            
            if (!wrotePR) writePartResultsSection (null, li);
        }
        // The return value is a constant 0, not a count of rows written.
        return 0;
    }

    @Override
    public void setOutputStream(OutputStream output) {
        outputStream = output;
    }

    @Override
    public void setOutputName (String name) {
        
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public String getDefaultSuffix() {
        return "TDTF";
    }

    @Override
    public boolean hasTableSpecificContent() {
        return false;
    }
    
    private void writeHeader() throws IOException {
        writeLine("Format,TDTF");
        writeLine("FormatVersion,1.1");
    }
    
    private void writeLotSection (LotInsertion li) throws IOException {
        writeLine ("Section,Lot");
        // Without a lot, the same four keys are still written with empty values, so the section
        // keeps a fixed shape.
        if (li.getLot() != null)  {
            writeLine ("Lot", li.getLot().getLotid());
            writeLine ("WaferLot", li.getLot().getWaferLot() == null ? "" : li.getLot().getWaferLot().getLotid ());
            writeLine ("ProductionStatus", li.getTestMode() == null ? "" : li.getTestMode().toString ());
            writeLine ("PartFamily", li.getLot().getPartFamily ());
        } else {
            writeLine ("Lot","");
            writeLine ("WaferLot","");
            writeLine ("ProductionStatus","");
            writeLine ("PartFamily","");
        }
    }

    private void writeTestInsertionSection (LotInsertion li) throws IOException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        writeLine ("Section,TestInsertion");
        writeLine ("TestType", li.getTestType ().toString ());
        writeLine ("TestStage", li.getTestStage ());
        writeLine ("TestStep", li.getTestStep () == null ? "" : li.getTestStep().toString ());
        // SubLot appears only for insertions without wafers; wafer insertions describe themselves
        // in Wafer sections instead.
        if (li.getWafers().isEmpty()) writeLine ("SubLot", li.getSubLotLabel ());
        writeLine ("Program", li.getProgram ().getName ());
        writeLine ("ProgramRevision", li.getProgram ().getRevision ());
        writeLine ("SetupTime", df.format (li.getSetupTime ()));
        writeLine ("StartTime", df.format (li.getStartTime ()));
        // An end time exists only on STDF insertions, through their MRR record; any other
        // insertion type gets an empty EndTime.
        MRR mrr = (li instanceof StdfLotInsertion) ? ((StdfLotInsertion)li).getMrr () : null;
        writeLine ("EndTime", mrr == null ? "" : df.format (mrr.getFinishDate ()));
        writeLine ("Operator", li.getOperator ());
        writeLine ("UserText", li.getUserComment ());
        // Always the first data file of the stored store, whichever lot insertion is being
        // written.
        writeLine ("DatalogFile", ds.getDataFile(0).getStdfFile());
        writeLine ("Temperature", li.getTemperature ());
        writeLine ("MESPart", li.getPartType ());
        writeLine ("MESOperation", li.getOperation ());
        writeLine ("ProgramLimitsVariant", "");
        writeLine ("TestedParts", Long.toString (li.getTestedCounts().getTested()));
        writeLine ("PassedParts", Long.toString (li.getTestedCounts ().getGood ()));
        writeLine ("OSAT", li.getFoundry ());
        // The processing time written for each lot insertion is the time of export.
        writeLine ("ProcessedDate", df.format (new Date ()));
    }
    
    private void writeEquipmentSection (LotInsertion li) throws IOException  {
        writeLine ("Section,Equipment");
        
        // Each equipment line is key, model, then the item's string form. Absent items are left
        // out entirely, unlike the empty values of the Lot section.
        if (li.getTesterNode ()!=null) writeLine ("Tester", li.getTesterNode().getModel(), li.getTesterNode().toString ());
        if (li.getProbeCard () != null) writeLine ("ProbeCard", li.getProbeCard ().getModel(), li.getProbeCard().toString ());
        if (li.getHandler () != null) writeLine ("Handler", li.getHandler().getModel(), li.getHandler().toString ());
        if (li.getLoadBoard () != null) writeLine ("LoadBoard", li.getLoadBoard ().getModel(), li.getLoadBoard().toString());
        
        // Dib, cable, contactor and laser are only known on ActualLotInsertion.
        if (li instanceof ActualLotInsertion) {
            ActualLotInsertion ali = (ActualLotInsertion)li;
            if (ali.getDib () != null) writeLine ("Dib", ali.getDib ().getModel(), ali.getDib().toString ());
            if (ali.getCable () != null) writeLine ("Cable", ali.getCable ().getModel(), ali.getCable().toString());
            if (ali.getContactor () != null) writeLine ("Contactor", ali.getContactor().getModel(), ali.getContactor().toString());
            if (ali.getLaser () != null) writeLine ("Laser", ali.getLaser().getModel(), ali.getLaser().toString());
            
        }
    }
    
    private void writeWaferSection (Wafer wafer) throws IOException {
        writeLine ("Section,Wafer");
        writeLine ("WaferId", wafer.getId());
        writeLine ("WaferText", wafer.getWaferText());
    }

    private void writeBinSection (LotInsertion li) throws IOException {
        writeLine ("Section,Bins");
        // Adds one count column per site, skipping site 255; for example, sites 0, 1 and 255 add
        // ",Site0Count,Site1Count".
        StringBuilder sb = new StringBuilder("BinType,Number,Name,PF,RelatedHardBin,TotalCount");
        for (Short  site : li.getSites ()) {
            if (site.shortValue ()==(short)255) continue;
            sb.append (",Site").append (site).append ("Count");
        }
        
        writeLine (sb.toString ());
        
        // A TreeMap orders the per-site data columns by ascending site number and merges hard and
        // soft sites that share a number. For a shared number the soft-bin entry, added last, is
        // the one kept.
        Map<Integer,TesterHeadSite> intSites = Maps.newTreeMap ();
        Consumer<TesterHeadSite> addToSite = ths -> {
            if (ths.getSiteNumber ().intValue() == 255) return;
            intSites.put (ths.getSiteNumber(), ths);
        };
        
        li.getHardBinSummaries ().getAllTesterHeadSites ().forEach(addToSite);
        li.getSoftBinSummaries ().getAllTesterHeadSites ().forEach(addToSite);
        
        // All hard bins are listed before all soft bins, in the same table under one header.
        writeBinSection (li.getHardBinSummaries (), intSites);
        writeBinSection (li.getSoftBinSummaries (), intSites);
    }
    
    /**
     * Writes one row per bin: type, quoted number and name, pass flag, related hard bin, the
     * combined total, then one count per site in intSites order.
     */
    private <B extends Bin<B>> void writeBinSection (BinSummaryList<TesterHeadSite, B> bsl, Map<Integer,TesterHeadSite> intSites) throws IOException {
        for (B bin : bsl.getAllBins ()) {
            List<String> terms = Lists.newArrayList ();
            
            terms.add (bin instanceof HardBin ? "HARD" : "SOFT");
            // Quoting number and name keeps a name with commas inside a single field, because rows
            // are joined here rather than quoted by the varargs writeLine.
            terms.add (bin.getNumber () == null ? "" : "\"" + bin.getNumber ().toString() + "\"");
            terms.add (bin.getName () == null ? "" : "\"" + bin.getName() + "\"");
            terms.add (bin.isPassing () ? "P" : "F");
            // Only soft bins can name a related hard bin; hard bins get an empty cell.
            terms.add (! (bin instanceof HardBin) && ((SoftBin)bin).getRelatedHardBin () != null ? ((SoftBin)bin).getRelatedHardBin ().getNumber().toString () : "");
           
            BinSummary<B,TesterHeadSite> combined = bsl.getCombinedSummaries ().get(bin);
            // The total across all sites, taken from the combined summaries; it is empty when the
            // bin has no combined entry.
            terms.add (combined == null ? "" : Long.toString (combined.getTotalPartsInBin ()));
            
            for (TesterHeadSite ths : intSites.values ()) {
                BinSummary<B,TesterHeadSite> bs = bsl.get (bin, ths);
                // An empty cell marks a site where this bin has no summary, which keeps the
                // columns aligned with the header.
                terms.add (bs == null ? "" : Long.toString (bs.getTotalPartsInBin ()));
            }
            writeLine (terms.stream ().collect (Collectors.joining (",")));
        }
    }
    
    private void writeTestSection (LotInsertion li) throws IOException {
        // With no test list the whole section is omitted; PartResults then shows only its fixed
        // columns.
        if (li.getTestList() == null) return;
        if (li.getTestList().getTests() == null) return;

        writeLine ("Section,Tests");
        writeLine ("Number,Name,Type,LowLimit,HighLimit,ResultScale,LowLimitScale,HighLimitScale,Unit");
        
        for (Test test : li.getTestList().getTests()) {
            List<String> fields = Lists.newArrayList ();
            
            fields.add (Long.toString (test.getNumber()));
            fields.add (test.getName () == null ? "" : "\"" + test.getName() + "\"");
            
            if (test instanceof FunctionalTest) {
                // Six empty fields pad a functional row to the header's nine columns, because
                // limits, scales and unit do not apply to it.
                fields.add ("Functional,,,,,,");
            } else {
                // Any test that is not functional is assumed to be parametric; another Test
                // subtype would fail this cast.
                ParametricTest pt = (ParametricTest) test;

                if (test instanceof MultipleParametricTest) {
                    fields.add ("MultipleParametric");
                } else {
                    fields.add ("Parametric");
                }

                fields.add (test.getLowLimit() == null ? "" : test.getLowLimit().toString());
                fields.add (test.getHighLimit() == null ? "" : test.getHighLimit().toString());

                fields.add (Short.toString (pt.getRes_scal()));
                fields.add (Short.toString (pt.getLlm_scal ()));
                fields.add (Short.toString (pt.getHlm_scal ()));

                fields.add (pt.getUnit() == null ? "" : pt.getUnit ());
            }
            
            writeLine (fields.stream ().collect (Collectors.joining (",")));
        }
    }
    
    /**
     * Builds an opening quote, the test number and, when present, a space and the name, leaving
     * the closing quote to the caller. For test 100 named Vdd it yields "100 Vdd without the final
     * quote, so callers can add a pin suffix first.
     */
    private StringBuilder makeTestName (Test test) {
        StringBuilder testBuilder = new StringBuilder();
        testBuilder.append ("\"");
        testBuilder.append(test.getNumber());
        
        if (test.getName() != null) {
            testBuilder.append (" ").append(test.getName());
        }
        return testBuilder;
    }
            
    private void writePartResultsSection (Wafer wafer, LotInsertion li) throws IOException {
        writeLine ("Section,PartResults");
        List<String> headerFields = Lists.newArrayList();

        headerFields.add("PartId,PartText,XLoc,YLoc,HardBin,SoftBin,TestTime,TestSite,PF,FirstFailedTest");

        boolean hasTests = li.getTestList() != null && li.getTestList().getTests() != null;
        // Runs parallel to the test columns of the header: a multiple parametric test is added
        // once per pin. Row building walks this list so each result lands under its header.
        List<Test> colTests = new ArrayList<Test> (hasTests ? li.getTestList().getTests().size() : 0);
        
        for (Test test : hasTests ? li.getTestList().getTests() : new ArrayList<Test>()) {
            StringBuilder testBuilder = makeTestName (test);
            
            if (test instanceof MultipleParametricTest) {
                MultipleParametricTest mp = (MultipleParametricTest)test;

                // Each pin becomes its own column named after the test and the pin entry's string
                // form; for test 200 named Leak this gives "200 Leak |Pin " followed by that
                // entry, quoted.
                for (Map.Entry<Integer, Pin> pin : mp.getPinMap().entrySet()) {
                    StringBuilder sb = new StringBuilder(testBuilder.toString());
                    
                    sb.append(" |Pin ").append(pin.toString()).append("\"");
                    headerFields.add (sb.toString());
                    
                    colTests.add (test);
                }
                // Skips the single-column path, whose closing quote and column were already
                // handled per pin.
                continue;
            }
            colTests.add (test);
            testBuilder.append ("\"");
            headerFields.add(testBuilder.toString ());
        }
        
        writeLine (headerFields.stream().collect(Collectors.joining(",")));
        
        // One list is reused across parts; it is cleared after each row is written.
        List<String> fields = Lists.newArrayList();
        // Read once per section, this option switches functional cells from pass/fail to cycle
        // counts.
        boolean useCycleCount = NewOptionsManager.getInstance().optionIsTrue("Show Cycle Count for FTR");
        
        Stream<PartInsertion> parts = StreamSupport.stream (li.getPartResultHolder().getParts().spliterator(), false);
        // Keeps only parts on this wafer; parts with no wafer are dropped whenever a wafer is
        // given.
        if (wafer != null) parts = parts.filter (p -> p.getWafer () != null && p.getWafer().equals (wafer));
        parts.forEach(part -> {
            fields.add(part.getId ());
            fields.add(part.getDescription () == null ? "" : "\"" + part.getDescription() + "\"");
            // A location of -32768 is treated as missing and written as an empty cell.
            fields.add((part.getXLocation () == -32768 ? "" : Short.toString (part.getXLocation ())));
            fields.add((part.getYLocation () == -32768 ? "" : Short.toString (part.getYLocation ())));
            fields.add((part.getHardwareBin () == null ? "" : part.getHardwareBin ().getNumber ().toString ()));
            fields.add((part.getSoftwareBin () == null ? "" : part.getSoftwareBin ().getNumber ().toString ()));
            // A zero test time is written as empty rather than as 0.
            fields.add((part.getTestTime () == 0 ? "" : Long.toString (part.getTestTime ())));
            fields.add((part.getHeadSite () == null ? "" : part.getHeadSite ().getSiteNumber ().toString ()));
            // Pass or fail follows the hard bin's passing flag; a part without a hard bin gets an
            // empty cell.
            fields.add((part.getHardwareBin () == null ? "" : (part.getHardwareBin ().isPassing () ? "P" : "F")));
            // Only the first failed test in the collection's iteration order is reported, quoted
            // like a header name.
            fields.add ((part.getFailedTests () == null || part.getFailedTests().isEmpty () ?  "" : makeTestName (part.getFailedTests().iterator().next()).toString() + "\""));
                    
            
            // These track runs of columns that belong to one multiple parametric test, so each pin
            // column takes the next result. A 3-pin test with 2 results fills columns with results
            // 0 and 1 and leaves the third empty.
            Test lastMTest = null;
            int mTestIndex = 0;
            ResultsForTest<PartInsertion, Test> results = part.getPartResultList ().getResults (part);

            for (Test test : colTests) {
                TestResult tr = results.getResult(test);
                
                // A missing result still adds an empty cell, so later values stay under the right
                // headers.
                if (tr == null) {
                    fields.add("");
                    continue;
                }
                
                if (test instanceof FunctionalTest) {
                    // With the option on, an FTR result shows its cycle count. Otherwise pass is 1
                    // and fail is 0, and a result flagged as invalid is left empty.
                    if (tr instanceof FTRResult && useCycleCount) {
                        fields.add(Long.toString (((FTRResult)tr).getCycl_cnt ()));
                    } else if (!tr.isTestFailedInvalid ()) {
                        fields.add (tr.isTestFailed () ? "0" : "1");
                    } else {
                        fields.add ("");
                    } 
                } else if (test instanceof MultipleParametricTest) {
                    if (lastMTest != null && lastMTest.equals (test)) {
                        mTestIndex++;
                    } else {
                        lastMTest = test;
                        mTestIndex = 0;
                    }
                    if (mTestIndex < tr.getResultCount ()) {
                        fields.add (Float.toString (tr.getResultN (mTestIndex)));
                    } else {
                        fields.add ("");
                    }
                } else {
                    // A plain parametric test writes its single result value.
                    fields.add(Float.toString (tr.getResultValue()));
                }
            }
         
            // A lambda passed to forEach cannot throw the checked IOException, so the error has to
            // be caught here.
            try {
                writeLine (fields.stream().collect(Collectors.joining(",")));
            } catch (IOException ioe) {
                // a part row that cannot be written is skipped
            }
            
            // Clearing prepares the shared list for the next part's row.
            fields.clear ();
        });
    }

    /**
     * Writes the text unchanged; headers and rows joined elsewhere use this. A single-string call
     * such as writeLine("Section,Lot") binds here, not to the varargs form, so its commas are not
     * quoted.
     */
    private void writeLine (String line) throws IOException {
        writer.write (line);
        writer.newLine ();
    }

    /**
     * Writes the values comma-separated, wrapping any value that contains a comma in quotes and
     * writing null as an empty field. For example ("Tester", "X1", "node,1") becomes
     * Tester,X1,"node,1".
     */
    private void writeLine (String... args) throws IOException {
        int read=0;
        for (String arg : args) {
            if (arg !=null) {
                boolean quote = arg.contains (",");
                
                if (quote) writer.write ("\"");
                writer.write (arg);
                if (quote) writer.write ("\"");
            }
            read++;
            // The counter puts a separator between values but none after the last one.
            if (read < args.length) {
                writer.write (",");
            }
        }
        writer.newLine ();
    }
}

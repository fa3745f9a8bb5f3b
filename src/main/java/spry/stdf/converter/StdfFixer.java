/*
 * Rewrites STDF test data files. A StdfReader is given field-replacement filters, an optional rule
 * set and a RecordSaver, and each input file is streamed through them into a "mod_" copy; by
 * default that copy then replaces the input. main first parses every argument into instance state:
 * filters, saver filters, flags, and lists of rule and input files. It then checks the license,
 * loads rules, and processes each input file. The two inner filter classes decide, record by
 * record, whether test results survive, using test number ranges or test-name patterns, and they
 * cache each decision by test number.
 */
package spry.stdf.converter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.input.ReplaceFilter;
import spry.input.SaverExcludeFilter;
import spry.model.rules.RuleSet;
import spry.model.test.TestResult;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.ATR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.TSR;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.util.FileUtils;
import spry.util.StringUtils;
import spry.util.VersionFile;

public final class StdfFixer {

    private static final String app = "StdfFixer";
    /**
     * Matches the record-qualified form: "--replace:MIR.lot_id=A12" gives the groups MIR, lot_id
     * and A12. The value may be any run of non-whitespace characters.
     */
    private static String replaceStr = "--replace:(\\w+)\\.([\\w_]+)=(\\S+)";
    /**
     * Matches the short form, which uses a key of filterReplacements: "--replace:LotID=A12" gives
     * the groups LotID and A12, and main maps LotID to MIR.lot_id.
     */
    private static String otherReplaceStr = "--replace:([\\w_]+)=(\\S+)";
    /**
     * Replace filters collected from the command line; each one is registered on the reader as a
     * record user before the saver.
     */
    private ArrayList<ReplaceFilter> filters = new ArrayList<ReplaceFilter>();
    public File testExcludeFile = null;
    public File outputDir = null;
    /**
     * Filters handed to the RecordSaver; each one decides, record by record, whether that record
     * is written.
     */
    private List<SaverExcludeFilter> saverFilters = Lists.newArrayList();
    /**
     * Passed to RecordSaver.setSaveAllInfo and set by -alltestinfo.
     */
    private boolean saveAllTestInfo = false;
    private boolean addAtr = true;              // Include ATR in output
    private boolean insertWir = false;          // Add WIR if missing
    private boolean insertWrr = false;          // Add WRR if missing
    private boolean insertMrr = false;          // Add MRR if missing
    /**
     * -createcopy clears this flag, which leaves the "mod_" file beside the untouched input.
     */
    private boolean moveOutputFileToInput = true;   // If true, the output file replaces the input file
    /**
     * Loaded from a -rules file in main; when it is set, its record user is built for each input
     * file name.
     */
    private RuleSet rules = null;

    /**
     * Runs one file through a fresh instance with the given replace filters and wafer-record
     * flags, keeping the other defaults, so an ATR is added and the result overwrites the input. A
     * null filter list is allowed and adds nothing; with no filters and both flags false, the
     * instance method prints "No filters were applied" and leaves the file alone.
     */
    public static void filterFile(List<ReplaceFilter> filter,
            File inputFile, String changeDesc, boolean insertWrr, boolean insertWir) {
        StdfFixer df = new StdfFixer();
        df.insertWir = insertWir;
        df.insertWrr = insertWrr;
        if (filter != null) {
            df.filters.addAll(filter);
        }
        df.filterFile(inputFile, changeDesc);
    }

    /**
     * Reads one test-name pattern per line from the file and adds a KeepTestsFilter built from
     * those patterns; keepMatches true keeps matching tests, and false excludes them. A missing
     * file only prints a message and adds no filter, and an IO error is printed without adding one
     * either.
     */
    void addTestKeepUser(File f, boolean keepMatches) {
        File keepFile = f;
        if (keepFile.exists()) {
            try {
                List<String> testNames = Files.readLines(keepFile, Charset.defaultCharset());
                List<Pattern> testPatterns = Lists.newArrayList();
                for (String test : testNames) {
                    try {
                        // Only '*' is translated, to ".*", so "VDD*" becomes "VDD.*" and matches
                        // "VDD_MIN". Any other regex character in the line keeps its regex
                        // meaning; '.' matches any character.
                        testPatterns.add(Pattern.compile(test.replaceAll("\\*", "\\.\\*")));
                    } catch (PatternSyntaxException pse) {
                        // A bad line is reported and skipped, and the remaining patterns are still
                        // used.
                        System.err.println("Could not make matching pattern from " + test);
                    }
                }
                SaverExcludeFilter sf = new StdfFixer.KeepTestsFilter(testPatterns, keepMatches);
                saverFilters.add(sf);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            System.err.println("Keep file " + keepFile.getAbsolutePath() + " does not exist");
        }
    }

    /** 
     * Add filter that will make sure no tests will be included, e.g. if only want to prove tests exist
     */
    void addKeepNoTestsUser() {
        // Null patterns are acceptable here because keepNoTests makes includeRecord return before
        // the pattern list is read.
        KeepTestsFilter kf = new StdfFixer.KeepTestsFilter(null, false);
        kf.keepNoTests = true;
        saverFilters.add(kf);
    }

    /**
     * Streams one file through the configured users into "mod_<name>", written to outputDir or
     * else to the input's own directory, and by default moves that file over the input. changeDesc
     * becomes the command line of the added ATR. Any exception while reading or writing is printed
     * and the method returns normally, so main goes on to the next file.
     */
    public void filterFile(File inputFile,
            String changeDesc) {
        // With nothing to change, no output is written; an ATR alone, -omitatr and -createcopy do
        // not count as changes.
        if (rules == null && (filters == null || filters.size() == 0)
                && !insertWrr && !insertWir && !insertMrr 
                && (saverFilters == null || saverFilters.isEmpty())) {
            System.err.println("No filters were applied");
            return;
        }
        File outputFile = new File(
                (outputDir == null) ? inputFile.getAbsoluteFile().getParentFile() : outputDir, "mod_" + inputFile.getName());
        // A leftover output from an earlier run is removed so the new output starts empty.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        DataFileReader reader = new StdfReader();
        // The extension sets compression at both ends: "gz", in any case, means gzip input and
        // gzip output.
        String currentSuffix = FileUtils.getExtension(inputFile);

        if (reader == null) {
            System.err.println("Could not find reader for " + inputFile
                    + " because of null StdfReader");

        } else {
            if (filters != null) {
                for (ReplaceFilter filter : filters) {
                    reader.addRecordUser(filter);
                }
            }
            if (rules != null) {
                // Rules can differ per file, so the record user is requested with this input's
                // name.
                reader.addRecordUser(rules.getRecordUser(inputFile.getName()));
            }
            Date modDate = new Date();

            if (reader.getClass().getName().contains("StdfReader") && addAtr) {
                ATR atr = new ATR();
                atr.setCmd_line(changeDesc);
                // STDF stores times in seconds, so the millisecond clock is divided by 1000; for
                // example, 12345 ms gives 12.
                atr.setMod_tim(modDate.getTime() / 1000);
                try {
                    // addNewAtr is looked up by reflection on the concrete reader class. If it is
                    // absent or the call fails, the exception is swallowed and the file is written
                    // without the ATR.
                    Method atrSetMethod = reader.getClass().getMethod("addNewAtr", // name
                            ATR.class); // parameter types
                    if (atrSetMethod != null) {
                        atrSetMethod.invoke(reader, atr);
                    }
                } catch (Exception e) {
                }
            }

            try {
                OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
                if (currentSuffix != null && currentSuffix.equalsIgnoreCase("gz")) {
                    // Wraps the buffered file stream, so closing output later also finishes the
                    // gzip trailer and flushes the buffer.
                    output = new GZIPOutputStream(output);
                }
                RecordSaver recordSaver = new RecordSaver(output);
                recordSaver.setSaveAllInfo(saveAllTestInfo);
                for (SaverExcludeFilter sf : saverFilters) {
                    recordSaver.addFilter(sf);
                }
                recordSaver.setInsertWrr(insertWrr);
                recordSaver.setInsertWir(insertWir);
                recordSaver.setInsertMrr(insertMrr);
                // The saver is registered after the replace filters and the rule user, which makes
                // it the last record user on the reader.
                reader.addRecordUser(recordSaver);
                recordSaver.setSaveAllInfo(true);
                InputStream is = null;
                InputStream baseStream = new FileInputStream(inputFile);
                if (currentSuffix != null && currentSuffix.equalsIgnoreCase("gz")) {
                    is = new BufferedInputStream(new GZIPInputStream(baseStream));
                } else {
                    is = new BufferedInputStream(baseStream);
                }
                // Hands the input stream to the reader, which drives every registered record user;
                // the output is complete only after output.close below.
                reader.readFile(is, new DataFile(inputFile));
                output.close();
                is.close();
                // Files.move replaces the input file with the modified copy; with -createcopy the
                // "mod_" file is kept instead.
                if (moveOutputFileToInput && !inputFile.equals(outputFile)) {
                    Files.move(outputFile, inputFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void showVersionStr() {
        try {
            // Reads the version from a resource next to the class; a failure prints a message
            // instead of aborting.
            String version = VersionFile.getVersion(StdfFixer.class, "/spry/stdf/converter/STDFFixer.version");
            System.out.println("StdfFixer version " + version);
        } catch (Exception e) {
            System.err.println("Version not found: " + e.getMessage());
        }

    }

    /**
     * Prints the command syntax, the rules file format with examples, every short replace name and
     * the other options, then the version.
     */
    private static void printUsage() {
        System.out.println("Usage: java spry.stdf.converter.StdfFixer <-rules rulefilename> <filter> [filter2] datafile ...");
        System.out.println("Optional rules file should be a csv. Each line's first value is header, indicating MIR/SDR rules ");
        System.out.println("Header rules are followed by 1 or more check fields and then 0 or more set fields,indicated by set");
        System.out.println("header,field1=pattern,field2=pattern,set field3=aa, set field4=bb");
        System.out.println("Examples:");
        System.out.println("header,mir.part_typ=55555*,set mir.famly_id=55555");
        System.out.println("header,mir.job_nam=*FT1*,set mir.test_cod=FT1");
        System.out.println("header,mir.job_nam=AAAA_BBB,mir.job_rev=1,set mir.tst_temp=25");
        System.out.println("header,sdr.hand_id=HTC*,set hdr.hand_typ=HTC");
        System.out.println();
        System.out.println("Other than rules files, the filters currently available are: ");
        System.out.println("replace in the form --replace:MIR.lot_id=aaa to make the lotid aaa ");
        System.out.println("You can also use intuitive names, like --replace:ProgramRevision=aaa to make the program revision aaa.  The following are the fields that can be set like this:");
        // filterReplacements is a TreeMap, so the short names appear in alphabetical order.
        for (String key : filterReplacements.keySet()) {
            System.out.format("\t%s\n", key);
        }
        System.out.println("provide a list of test names (with * allowed) to keep: -keeptests [test file]");
        System.out.println("provide a list of test number ranges (with each row in the format 1-99) to keep: -keeptestnumbers [test file]");
        System.out.println("add the MRR at end of file if it is missing: -insertmissingmrr");
        System.out.println("add the wafer records WIR and WRR if they are missing: -insertmissingwafer");
        System.out.println("You may provide as many filters as desired in one call");
        showVersionStr();
    }

    /**
     * Prints the version, the JVM version, the stored license serial for this app with its expiry,
     * and notices for bundled libraries.
     */
    public static void showVersion() {
        showVersionStr();
        String vmVersion = System.getProperty("java.vm.version");
        BigInteger num = LicenseChecker.findSerialNumber(app);

        String lineSep = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        builder.append(lineSep);
        builder.append("Copyright Acme Labs Ltd, 2005-2026");
        builder.append(lineSep);
        builder.append("Java VM version ").append(vmVersion);
        builder.append(lineSep);
        builder.append("License ");
        builder.append(num);
        Date expiration = LicenseChecker.getExpiration(num);
        // When no expiry is known, the serial is printed a second time in place of the expiry
        // text.
        builder.append(expiration == null ? num.toString() : " expires on " +
                    StringUtils.dateOnly.format(expiration));
        builder.append(lineSep);
        builder.append("Includes components developed by the Apache Commons project and Google");
        builder.append(lineSep);
        builder.append("See http://www.apache.org/licenses/ for Apache Commons  license and copyright information\n");
        builder.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        builder.append("The Google Guava libary is used under the Apache license. \n");
        builder.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        System.out.println(builder.toString());
    }

    /**
     * Passed with every serial-number check below.
     */
    private static long apiKey = 558054981681612L;

    /**
     * Looks up the serial number saved for the app and returns whether LicenseChecker accepts it
     * for the given key set; main exits with -1 when this returns false.
     */
    public static final boolean isLicensed(String app, Set<Long> keys) {
        BigInteger serialNumber = LicenseChecker.findSerialNumber(app, false);
        if (!LicenseChecker.VerifyValidSerialNumber(serialNumber, keys, null, apiKey)) {
            return false;
        }
        return true;
    }

    /**
     * Checks a key given after -setlicense against fixerKeys; if it is accepted, saves it for this
     * app and returns true. A null key, a non-numeric key or one that fails the check returns
     * false after a message. A null key pauses 5 seconds, and any other rejected key pauses 2
     * seconds and then 5 more. Interruptions during the pauses are ignored.
     */
    public boolean setLicenseKey(String licenseStr) {
        boolean valid = false;
        BigInteger licenseNum = null;
        try {
            if (licenseStr == null) {
                Thread.sleep(5000);
                System.err.println(licenseStr + " is not a valid key.");
                return false;
            }
            // A non-numeric string throws NumberFormatException, which leaves valid false.
            licenseNum = new BigInteger(licenseStr);
            if (LicenseChecker.VerifyValidSerialNumber(licenseNum, fixerKeys, null, apiKey)) {
                valid = true;
            }
        } catch (NumberFormatException n) {
            valid = false;
        } catch (InterruptedException e) {
        }
        // licenseNum is non-null whenever valid is true, because the check only runs after parsing
        // succeeds.
        if (valid && licenseNum != null) {
            LicenseChecker.saveNewSerialNumber(app, licenseNum);
            System.out.println("Thank you for registering your license.");
            return true;
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        System.err.println("The license key you have provided is invalid for this version of StdfConverter and QuickChange Utilities");
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        return false;
    }

    /**
     * Filters an existing input file. A name containing '*' is instead expanded against the files
     * in its parent directory, and each match is filtered. The change description is the full
     * argument list joined with spaces, the same for every file.
     */
    private void processFile(File inputFile, String[] args) {
        final File f = inputFile;
        if (!inputFile.exists()) {
            if (inputFile.getName().indexOf('*') > -1) {
                // if the file is a wildcard match on the parent directory
                File[] matches = inputFile.getAbsoluteFile().getParentFile().listFiles(new FileFilter() {
                    // Each '*' becomes ".+", so at least one character must stand in for it:
                    // "lot*.stdf" matches "lot7.stdf" but not "lot.stdf". A '.' in the name still
                    // matches any character.
                    String filter = f.getName().replaceAll("\\*", ".+");

                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.getName().matches(filter)) {
                            return true;
                        }
                        return false;
                    }
                });
                // listFiles returns null when the parent cannot be listed; then nothing is
                // processed and no message is printed.
                if (matches != null) {
                    for (File match : matches) {
                        filterFile(match, Joiner.on(" ").join(args));
                    }
                }

            } else {
                System.err.println("Input file " + inputFile + " does not exist.\n");
                // Exiting here skips every input file listed after this one.
                System.exit(3);
            }
        } else {
            filterFile(inputFile, Joiner.on(" ").join(args));
        }
    }

    /**
     * Parses all arguments first, then checks the license, loads rules and filters each input file
     * in order. -version and -setlicense act at once during parsing; every other option only
     * records a setting, so options may come before or after file names and apply to all files.
     * Exit codes: 2 for help or a missing key or rules name, 3 for a missing input file, -1
     * without a license, 4 on OutOfMemoryError, 6 on any other Throwable, and 0 otherwise.
     */
    public static void main(String[] args) {
        // With no arguments, or with a help flag first, only the usage is printed.
        if (args.length == 0 || args[0].equals("--help") || args[0].equals("-help")) {
            printUsage();
            System.exit(2);
        }
        StdfFixer df = new StdfFixer();
        int argsIndex = 0; // index of first argument
        Pattern replace = Pattern.compile(replaceStr);
        Pattern otherReplace = Pattern.compile(otherReplaceStr);
        List<File> rulesFiles = new ArrayList<File>();
        List<File> inputFiles = new ArrayList<File>();

        try {
            for (; argsIndex < args.length; argsIndex++) {
                if (args[argsIndex].equals("-version")) {
                    showVersion();
                } else if (args[argsIndex].equals("-setlicense")) {
                    // The key must be the next argument; otherwise the program exits with code 2.
                    if (argsIndex == args.length - 1) {
                        System.err.println("Please follow -setlicense with a new license key");
                        System.exit(2);
                    }
                    argsIndex++;
                    df.setLicenseKey(args[argsIndex]);
                } else if (args[argsIndex].equals("-rules")) {
                    if (argsIndex == args.length - 1) {
                        System.err.println("Please follow -rules with a rule file name");
                        System.exit(2);
                    }
                    // Consumes the next argument as the rules file name.
                    rulesFiles.add(new File(args[++argsIndex]));
                } else {
                    Matcher replaceMatcher = replace.matcher(args[argsIndex]);
                    String recordName = null;
                    String fieldName = null;
                    String newValue = null;
                    // The record-qualified form is tried first; the short-name form is tried only
                    // when it fails.
                    if (!replaceMatcher.matches()) {
                        // check other names
                        replaceMatcher = otherReplace.matcher(args[argsIndex]);
                        if (replaceMatcher.matches() && replaceMatcher.groupCount() == 2) {
                            // The short name is looked up in filterReplacements: "ProgramRevision"
                            // gives "MIR.job_rev", which is split on '.' into record MIR and field
                            // job_rev.
                            String recordFieldName = filterReplacements.get(replaceMatcher.group(1));
                            if (recordFieldName != null) {
                                newValue = replaceMatcher.group(2);
                                String[] parts = recordFieldName.split("\\.");
                                recordName = parts[0];
                                fieldName = parts[1];
                                System.out.format("Set %s.%s = %s\n", recordName, fieldName, newValue);
                            } else {
                                // An unknown name leaves newValue null, so the argument falls
                                // through to the flag checks below.
                                System.out.println("Unknown field name " + replaceMatcher.group(1));
                            }
                        }
                    } else if (replaceMatcher.groupCount() == 3) {
                        recordName = replaceMatcher.group(1);
                        fieldName = replaceMatcher.group(2);
                        newValue = replaceMatcher.group(3);
                    } else {
                        System.out.println("Unexpected replace group count " + replaceMatcher.groupCount());
                    }

                    // A parsed replacement becomes a ReplaceFilter; otherwise the argument is
                    // compared with the flag names.
                    if (newValue != null) {
                        // filter
                        ReplaceFilter filter = new ReplaceFilter(recordName, fieldName, newValue);
                        df.filters.add(filter);
                    } else if (args[argsIndex].equals("-keeptests")) {
                        // The following argument is taken as the file of test-name patterns to
                        // keep.
                        argsIndex++;
                        String keepTestsFileName = args[argsIndex];
                        File testKeepFile = new File(keepTestsFileName);
                        df.addTestKeepUser(testKeepFile, true);
                    } else if (args[argsIndex].equals("-keeptestnumbers")) {
                        File keepNumbersFile = new File(args[++argsIndex]);
                        // false here means tests whose numbers fall in the listed ranges are kept,
                        // and all others are dropped.
                        df.saverFilters.add(df.new TestNumberFilter(false, keepNumbersFile));
                    } else if (args[argsIndex].equals("-alltestinfo")) {
                        df.saveAllTestInfo = true;
                    } else if (args[argsIndex].equals("-keepnotests")) {
                        df.addKeepNoTestsUser();
                    } else if (args[argsIndex].equals("-omitatr")) {
                        df.addAtr = false;
                    } else if (args[argsIndex].equals("-insertmissingwafer")) {
                        // Both wafer records are enabled together.
                        df.insertWir = true;
                        df.insertWrr = true;
                    } else if (args[argsIndex].equals("-insertmissingmrr")) {
                        System.out.println("insert missing mrr");
                        df.insertMrr = true;
                    } else if (args[argsIndex].equals("-outputdir")) {
                        if (args.length > argsIndex + 1) {
                            df.outputDir = new File(args[++argsIndex]);
                        } else {
                            System.err.println("No output directory was provided");
                        }
                    } else if (args[argsIndex].equals("-createcopy")) {
                        df.moveOutputFileToInput = false;
                    } else {
                        // Any argument not recognised as an option is taken as an input file path,
                        // including a "--replace:" form that did not resolve.
                        File inputFile = new File(args[argsIndex]);
                        inputFiles.add(inputFile);
                    }
                }
            }
            if (!isLicensed(app, fixerKeys)) {
                System.err.println("You do not have a valid license so DataFileFilter will not run.");
                System.exit(-1);
            }
            // Each rules file read replaces the previous one, so only the last existing file
            // listed takes effect.
            for (File f : rulesFiles) {
                if (f.exists()) {
                    df.rules = RuleSet.readFromFile(f);
                } else {
                    System.err.println(f.getAbsolutePath() + " does not exist");
                }
            }
            for (File f : inputFiles) {
                df.processFile(f, args);
            }
        } catch (OutOfMemoryError m) {
            m.printStackTrace();
            System.exit(4);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(6);
        }
        System.exit(0);
    }

    /** 
     * This Filter will keep or exclude numeric test ranges
     */
    private class TestNumberFilter implements SaverExcludeFilter {

        private Set<Long> includeNumbers = Sets.newHashSet();
        private Set<Long> excludeNumbers = Sets.newHashSet();
        private boolean excludeMatches;
        private List<Range<Long>> ranges;

        /**
         * Each line is either one number, where "42" gives [42,42], or "start-end", where
         * "100-199" gives the closed range [100,199] with both ends included. Lines that fail to
         * parse are printed and skipped. If the file cannot be read, ranges stays empty; with
         * excludeMatches false, every test is then dropped.
         */
        public TestNumberFilter(boolean excludeMatches, File rangeFile) {
            this.excludeMatches = excludeMatches;
            try {
                ranges = Lists.newArrayList();
                List<String> lines = Files.readLines(rangeFile, Charset.defaultCharset());
                for (String line : lines) {
                    try {
                        if (line.indexOf("-") == -1) {
                            Long value = Long.parseLong(line);
                            ranges.add(Range.singleton(value));
                        } else {
                            String[] parts = line.split("-");
                            Long start = Long.parseLong(parts[0].trim());
                            Long end = Long.parseLong(parts[1].trim());
                            ranges.add(Range.<Long>closed(start, end));
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        @Override
        public boolean includeRecord(DataRecord dr) {
            if (!(dr instanceof TestResult) && !(dr instanceof TSR)) {
                return true;
            } else {
                Long number = null;
                if (dr instanceof PTR) {
                    number = ((PTR) dr).getTest_num();
                } else if (dr instanceof PTRResult) {
                    number = ((PTRResult) dr).getTest_num();
                } else if (dr instanceof FTRResult) {
                    number = ((FTRResult) dr).getTest_num();
                } else if (dr instanceof FTR) {
                    number = ((FTR) dr).getTest_num();
                } else if (dr instanceof MPRResult) {
                    number = ((MPRResult) dr).getTest_num();
                } else if (dr instanceof MPR) {
                    number = ((MPR) dr).getTest_num();
                } else if (dr instanceof TSR) {
                    number = ((TSR) dr).getTest_num();
                }

                if (includeNumbers.contains(number)) {
                    return true;
                } else if (excludeNumbers.contains(number)) {
                    return false;
                } else {
                    for (Range<Long> range : ranges) {
                        if (range.contains(number)) {
                            if (excludeMatches) {
                                excludeNumbers.add(number);
                                return false;
                            } else {
                                includeNumbers.add(number);
                                return true;
                            }
                        }
                    }
                    if (excludeMatches) {
                        // when excluding matches, a number outside all ranges is remembered as kept
                        includeNumbers.add(number);
                    } else {
                        // When keeping matches, a number outside every range is cached as dropped.
                        excludeNumbers.add(number);
                    }
                    return false;
                }
            }
        }
    }

    /** 
     * Saver filter that can either keep or exclude tests based on specified names and patterns
     */
    private class KeepTestsFilter implements SaverExcludeFilter {

        /**
         * Test numbers already decided, so each number's name is matched only once.
         */
        private Set<Long> keepNumbers = Sets.newHashSet();
        private Set<Long> excludeNumbers = Sets.newHashSet();
        private List<Pattern> testPatterns = null;
        private boolean keepMatches;         // false means we are excluding these tests
        /**
         * Set only by addKeepNoTestsUser.
         */
        private boolean keepNoTests = false;    // set to true if we just don't want any tests

        public KeepTestsFilter(List<Pattern> patterns, boolean keepMatches) {
            this.testPatterns = patterns;
            this.keepMatches = keepMatches;
        }

        @Override
        public boolean includeRecord(DataRecord dr) {
            if (!(dr instanceof TestResult) && !(dr instanceof TSR)) {
                return true;
            } else if (keepNoTests) {
                return false;
            } else {
                String testName = null;
                Long number = null;
                if (dr instanceof PTR) {
                    testName = ((PTR) dr).getTest_txt();
                    number = ((PTR) dr).getTest_num();
                } else if (dr instanceof PTRResult) {
                    testName = ((PTRResult) dr).getTest_txt();
                    number = ((PTRResult) dr).getTest_num();
                } else if (dr instanceof FTRResult) {
                    testName = ((FTRResult) dr).getTest_txt();
                    number = ((FTRResult) dr).getTest_num();
                } else if (dr instanceof FTR) {
                    testName = ((FTR) dr).getTest_txt();
                    number = ((FTR) dr).getTest_num();
                } else if (dr instanceof MPRResult) {
                    testName = ((MPRResult) dr).getTest_txt();
                    number = ((MPRResult) dr).getTest_num();
                } else if (dr instanceof MPR) {
                    testName = ((MPR) dr).getTest_txt();
                    number = ((MPR) dr).getTest_num();
                } else if (dr instanceof TSR) {
                    testName = ((TSR) dr).getTest_nam();
                    number = ((TSR) dr).getTest_num();
                }

                if (keepNumbers.contains(number)) {
                    return true;
                } else if (excludeNumbers.contains(number)) {
                    return false;
                } else {
                    // A record whose number has no decision yet and whose name is null or empty is
                    // dropped, and nothing is cached.
                    if (testName == null || testName.isEmpty()) {
                        return false;
                    } else {
                        // Matcher.matches requires the whole name to match, so "VDD.*" matches
                        // "VDD_MIN", but "VDD" does not.
                        for (Pattern pattern : testPatterns) {
                            Matcher m = pattern.matcher(testName);
                            if (m.matches()) {
                                if (!keepMatches) {
                                    excludeNumbers.add(number);
                                } else {                                    
                                    keepNumbers.add(number);
                                }
                                return true;
                            }
                        }
                        // default is to not keep if we haven't found a match
                        if (!keepMatches) {
                            // when excluding matches, a non-matching number is remembered as kept
                            keepNumbers.add(number);
                        } else {
                            // When keeping matches, a name that matches no pattern has its number
                            // cached as dropped.
                            excludeNumbers.add(number);
                        }
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Maps the short names usable as --replace:<name>=value to "RECORD.field" targets; "Temp" and
     * "Temperature" both set MIR.tst_temp.
     */
    private static Map<String, String> filterReplacements = new TreeMap<String, String>();

    static {
        filterReplacements.put("LotID", "MIR.lot_id");
        filterReplacements.put("Program", "MIR.job_nam");
        filterReplacements.put("ProgramRevision", "MIR.job_rev");
        filterReplacements.put("TestCode", "MIR.test_cod");
        filterReplacements.put("WaferID", "WIR.wafer_id");
        filterReplacements.put("PartNumber", "MIR.part_typ");
        filterReplacements.put("Handler", "SDR.hand_id");
        filterReplacements.put("TestFacility", "MIR.facil_id");
        filterReplacements.put("SublotID", "MIR.sblot_id");
        filterReplacements.put("Temperature", "MIR.tst_temp");
        filterReplacements.put("ModeCode", "MIR.mode_cod");
        filterReplacements.put("RetestCode", "MIR.rtst_cod");
        filterReplacements.put("UserText", "MIR.user_txt");
        filterReplacements.put("ProcessID", "MIR.proc_id");
        filterReplacements.put("Temp", "MIR.tst_temp");
    }
    ///////////////////
    // License info
    ///////////////////
    private static final Set<Long> fixerKeys;

    static {
        // The accepted key set, used by setLicenseKey and by the isLicensed check in main.
        fixerKeys = new TreeSet<Long>();
        fixerKeys.add(674506081L);
    }
}
